package solvavo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.baidu.VoiceInputPanel;
import com.baidu.VoiceKeyboard;
import com.baidu.XunfeiRecognizer;
import com.baidu.input.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoyVoiceSelectTest {

    private static void pick(Activity activity, int button, int item) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * iFlytek and Cantonese picked here: the voice key runs the speech SDK (its stand-in) in
     * Cantonese, the panel goes from starting to listening, the session ends with nothing
     * recognized, and the voice key closes the panel.
     */
    @Test
    public void thePickedEngineAndLanguageAreTheOnesTheVoiceKeysSessionUses() {
        Activity activity = Robolectric.buildActivity(BoyVoiceSelect.class).setup().get();
        pick(activity, R.id.BT_VOICETYPE, 1);
        pick(activity, R.id.BT_VOICELANGUAGE, 1);
        VoiceKeyboard keyboard = new VoiceKeyboard();

        keyboard.pressVoiceKey();
        VoiceInputPanel panel = keyboard.panel();
        assertNotNull("the voice panel shows", panel);
        assertEquals(1, panel.state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("listening", 2, panel.state);

        Object recognizer = ReflectionHelpers.getField(keyboard.ime.imeController.inputSession, "recognizer");
        assertTrue(recognizer instanceof XunfeiRecognizer);
        Map<String, String> session = ReflectionHelpers.getField(ReflectionHelpers.getField(recognizer, "recognizer"), "params");
        assertEquals("cantonese", session.get("accent"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        keyboard.pressVoiceKey();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the voice panel closed", keyboard.panel());
    }
}
