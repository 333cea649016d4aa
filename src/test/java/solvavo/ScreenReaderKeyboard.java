package solvavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;

import com.baidu.VoiceKeyboard;
import com.baidu.input.ImeService;
import com.baidu.input.TestHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard shown on a text field while the companion screen reader (same signature, its
 * accessibility service on) runs, so the touch overlay covers the keyboard.
 */
final class ScreenReaderKeyboard {

    final ImeService ime;
    final EditText field;
    /** The keys the keyboard sends the field (key downs). */
    final List<Integer> keys = new ArrayList<Integer>();

    ScreenReaderKeyboard(String text, int cursor) {
        TestHost.signApp();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.wellelor.voiceback";
        companion.signatures = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).signatures;
        shadowOf(app.getPackageManager()).installPackage(companion);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getString(R.string.service_name) + "/.Service");

        VoiceKeyboard keyboard = VoiceKeyboard.focusedField();
        ime = keyboard.ime;
        field = keyboard.field;
        field.setText(text);
        field.setSelection(cursor);
        keyboard.startInput(field.getContext().getPackageName(), event -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                keys.add(event.getKeyCode());
            }
        });
        keyboard.showWindow();
        // The speech engine answers that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The field is tapped again: the keyboard view starts and its window shows. */
    void show() {
        ime.onStartInputView(ime.getCurrentInputEditorInfo(), false);
        ime.showWindow(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** What the keyboard has said since it started. */
    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }
}
