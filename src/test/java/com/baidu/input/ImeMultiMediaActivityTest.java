package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The multimedia screen: started with its "type" extra, it shows a media page and broadcasts
 * com.baidu.input.mm with the result, which pub/EventReceiver reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ImeMultiMediaActivityTest {

    static ImeMultiMediaActivity start(Intent intent) {
        ImeMultiMediaActivity activity = Robolectric.buildActivity(ImeMultiMediaActivity.class, intent).setup().get();
        // Its onDestroy ends the process, which here is the test JVM.
        activity.exitProcess = false;
        return activity;
    }

    static Intent lastMmBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.baidu.input.mm".equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /** The visible text views under root, in order, joined by '\n'. */
    static String shownText(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof Button)) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void qrResultShowsTheScannedTextAndItsPrimaryButtonSendsIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeMultiMediaActivity.class)
                .putExtra("type", (byte) 4).putExtra("param", "hello QR 123".getBytes())
                .putExtra("init", true);
        ImeMultiMediaActivity activity = start(intent);
        View page = activity.findViewById(R.id.media_view);
        assertTrue(shownText(page), shownText(page).contains("hello QR 123"));

        // The send button, which the QR page labels as its primary one.
        Button primary = activity.findViewById(R.id.mm_left_button);
        assertEquals(ImeMultiMediaActivity.strings[9], primary.getText().toString());
        primary.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = lastMmBroadcast();
        assertEquals(1, result.getByteExtra("result", (byte) 0));
        assertEquals("hello QR 123", result.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }
}
