package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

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

    @Test
    public void aPartialThenTheFinalResultTypeTheFinalTextOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName engine = new ComponentName("org.example.speech", "org.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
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
