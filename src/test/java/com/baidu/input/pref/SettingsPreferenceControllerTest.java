package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.baidu.input.ImeCikuManActivity;
import com.baidu.input.ImeSpEditActivity;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceControllerTest {

    @Test
    public void anImportEntryOpensTheImportWithItsResourceType() {
        ImeSubConfigActivity ciku = ImeSubConfigActivityTest.open(5, null);
        ImeSubConfigActivityTest.click(ciku, "impt3");
        Intent imports = shadowOf(ciku).getNextStartedActivity();
        assertEquals(ImeUpdateActivity.class.getName(), imports.getComponent().getClassName());
        assertEquals(8, imports.getByteExtra("type", (byte) 0));
        assertEquals(3, imports.getByteExtra("restype", (byte) 0));
        assertEquals("导入英文词库", imports.getCharSequenceExtra("name").toString());
    }

    @Test
    public void aWordListEntryOpensItsCategory() {
        ImeSubConfigActivity ciku = ImeSubConfigActivityTest.open(5, null);
        PreferenceScreen list = (PreferenceScreen) ciku.findPreference("CIKULIST");
        ciku.onPreferenceTreeClick(list, ciku.findPreference("CIKULISTPREF20"));

        Intent intent = shadowOf(ciku).getNextStartedActivity();
        assertEquals(ImeCikuManActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(20, intent.getIntExtra("key", 0));
        // The list screen stays when the word screen covers it.
        assertTrue(ciku.returningFromSubScreen);
    }

    @Test
    public void selfLearningChangesOnlyWhenConfirmed() {
        ImeSubConfigActivity general = ImeSubConfigActivityTest.open(1, null);
        CheckBoxPreference box = (CheckBoxPreference) general.findPreference("zishiying");

        ImeSubConfigActivityTest.click(general, "zishiying");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("not on before the answer", box.isChecked());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isChecked());

        ImeSubConfigActivityTest.click(general, "zishiying");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isChecked());
        assertEquals(1, ImeSettings.ziShiYing);
    }

    @Test
    public void turningOffBothUpdateChecksStopsTheAutomaticUpdate() {
        ImeSubConfigActivity update = ImeSubConfigActivityTest.open(6, null);
        ImeGlobals.featureFlags.writeBoolean(2439, true);
        update.getSharedPreferences(update.getPackageName() + "_preferences", 0).edit()
                .putString("UPFREQ", "0").commit();

        ImeSubConfigActivityTest.click(update, "AUTOUP");

        assertFalse(((CheckBoxPreference) update.findPreference("AUTOUP")).isChecked());
        assertFalse(ImeGlobals.featureFlags.readBoolean(2439));
    }

    @Test
    public void theOwnSchemeEditorOpensOnlyOnceItsFileExists() {
        ImeSubConfigActivity general = ImeSubConfigActivityTest.open(1, null);
        ImeSubConfigActivityTest.click(general, "shuangpin");
        File own = new File(ImeGlobals.libDir + ResourceStrings2.pathTable[3]);
        own.delete();

        ImeSubConfigActivityTest.click(general, "spedit6");
        assertNull(shadowOf(general).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theShareEntryOffersTheRecommendationToTheChosenApp() {
        com.baidu.input.ImeMainConfigActivityTest.grantDeclaredPermissions();
        com.baidu.input.ImeMainConfigActivityTest.setImeState(true, true);
        com.baidu.input.ImeMainConfigActivity home = org.robolectric.Robolectric
                .buildActivity(com.baidu.input.ImeMainConfigActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImeSubConfigActivityTest.click(home, "COMMD");

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(ResourceStrings2.infoTexts[18], send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
