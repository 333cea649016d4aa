package solvavo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.baidu.RecognizerCallback;
import com.baidu.RecognizerFactory;
import com.baidu.XunfeiRecognizer;
import com.baidu.input.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class BoyVoiceSelectTest {

    private static void pick(Activity activity, int button, int item) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePickedEngineIsTheOneVoiceInputUsesAndTheLanguageIsKept() {
        Activity activity = Robolectric.buildActivity(BoyVoiceSelect.class).setup().get();
        pick(activity, R.id.BT_VOICETYPE, 1);
        pick(activity, R.id.BT_VOICELANGUAGE, 1);

        RecognizerCallback callback = (RecognizerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RecognizerCallback.class}, (proxy, method, args) -> null);
        assertTrue(RecognizerFactory.create(activity, callback) instanceof XunfeiRecognizer);
        assertEquals(1, activity.getSharedPreferences(BoyVoiceSelect.LANGUAGE_PREFS, Context.MODE_PRIVATE)
                .getInt("type", 0));
    }
}
