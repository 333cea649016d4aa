package com.baidu.input.ime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImeSettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void settingsAsTheScreensLeaveThem() {
        app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        // The app's order: its folders first, so the settings file is this test's, not ./nullcfg.bin.
        DeviceEnv.initDirectories(app);
        DeviceEnv.initAppInfo(app);
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    @Test
    public void fuzzyPairsCountOnlyWhileFuzzyPinyinIsOn() {
        prefs.edit().putBoolean("MH3", true).putBoolean("MH11", true).putBoolean("MOHU", false).commit();
        ImeSettings.loadPreferences(app, true);
        assertArrayEquals(new byte[12], ImeSettings.fuzzyFlags);

        prefs.edit().putBoolean("MOHU", true).commit();
        ImeSettings.loadPreferences(app, true);
        byte[] expected = new byte[12];
        expected[3] = 1;
        expected[11] = 1;
        assertArrayEquals(expected, ImeSettings.fuzzyFlags);
    }

    @Test
    public void dependentSettingsFallBackWhileTheirSwitchIsOff() {
        prefs.edit().putBoolean("HASDASH", false).putInt("HWDashRange", 0x07)
                .putBoolean("PHRASE", false).putString("CPIDX", "5").commit();
        ImeSettings.loadPreferences(app, true);
        assertEquals(0, ImeSettings.hwDashRange);
        assertEquals(0, ImeSettings.cpIdx);

        prefs.edit().putBoolean("HASDASH", true).putBoolean("PHRASE", true).commit();
        ImeSettings.loadPreferences(app, true);
        assertEquals(0x07, ImeSettings.hwDashRange);
        assertEquals(5, ImeSettings.cpIdx);
    }

    @Test
    public void storedValuesAreMappedToWhatTheKeyboardUses() {
        prefs.edit().putInt("CANDSIZE", 3).putString("GBK", "1").putString("UPFREQ", "often")
                .putString("HWcolorIdx", "12").putBoolean("JUZI", true)
                .putBoolean("MIXENCH_SENTENCE", false).commit();
        ImeSettings.loadPreferences(app, true);
        assertEquals(26, ImeSettings.candidateSize);
        assertEquals(false, ImeSettings.useGbk);
        assertEquals(7, ImeSettings.upFreq);
        assertEquals(0, ImeSettings.hwColorIdx);
        assertEquals(false, ImeSettings.sentenceMixed);
    }
}
