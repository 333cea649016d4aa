package com.baidu.input.pref;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.speech.RecognitionService;

import com.baidu.BaseRecognizer;
import com.baidu.RecognizerFactory;
import com.baidu.SystemRecognizer;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionEnginePrefTest {

    @Test
    public void anInstalledRecognizerPickedOnTheVoiceScreenIsTheOneVoiceInputUses() {
        ComponentName engine = new ComponentName("org.example.speech", "org.example.speech.Recognizer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(engine, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        ImeSubConfigActivity voice = ImeSubConfigActivityTest.open(4, null);
        ListPreference list = (ListPreference) voice.findPreference("voice_recognizer_v2");
        int index = Arrays.asList(list.getEntryValues()).indexOf(engine.getPackageName() + "/" + engine.getClassName());
        assertTrue("the installed engine is listed", index >= 0);
        ImeSubConfigActivityTest.click(voice, "voice_recognizer_v2");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();

        BaseRecognizer recognizer = RecognizerFactory.create(voice, null);
        assertTrue(recognizer instanceof SystemRecognizer);
    }
}
