package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Voice input with a recognition service of the system picked as the engine: the voice key starts
 * it, and a partial result followed by the final one leaves the final text in the field once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemVoiceInputTest {

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /** A recognition service of the system, installed. */
    private static ComponentName installEngine() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName engine = new ComponentName("org.example.speech", "org.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return engine;
    }

    @Test
    public void anEnginePickedInTheSettingsWhileTheKeyboardRunsIsTheOneTheNextVoiceInputUses() throws Exception {
        ComponentName engine = installEngine();
        VoiceKeyboard keyboard = new VoiceKeyboard();
        // A first voice input with the engine as it comes (the built-in one), its panel closed by a touch off it.
        keyboard.pressVoiceKey();
        assertNotNull("the voice panel shows", keyboard.panel());
        long now = SystemClock.uptimeMillis();
        ImeGlobals.keymapPopup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ImeGlobals.keymapPopup.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the voice panel is closed", keyboard.panel());

        // 语音设置 → 语音识别引擎: the system's engine picked.
        ImeSubConfigActivity voice = ImeSubConfigActivityTest.open(4, null);
        ListPreference list = (ListPreference) voice.findPreference("voice_recognizer_v2");
        ImeSubConfigActivityTest.click(voice, "voice_recognizer_v2");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                Arrays.asList(list.getEntryValues()).indexOf(engine.getPackageName() + "/" + engine.getClassName()));
        shadowOf(Looper.getMainLooper()).idle();

        keyboard.pressVoiceKey();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("the picked engine listens", recognizer);
        shadowOf(recognizer).triggerOnResults(results("\u4f60\u597d"));
        assertEquals("\u4f60\u597d", keyboard.waitForText());
    }

    @Test
    public void aPartialThenTheFinalResultTypeTheFinalTextOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName engine = installEngine();
        // What the voice screen stores for the picked engine (SpeechRecognitionEnginePrefTest).
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("voice_recognizer_v2", engine.getPackageName() + "/" + engine.getClassName()).commit();
        VoiceKeyboard keyboard = new VoiceKeyboard();

        keyboard.pressVoiceKey();

        assertNotNull("the voice panel shows", keyboard.panel());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnPartialResults(results("\u4f60\u597d"));
        shadowOf(recognizer).triggerOnResults(results("\u4f60\u597d\u4e16\u754c"));
        assertEquals("\u4f60\u597d\u4e16\u754c", keyboard.waitForText());
    }
}
