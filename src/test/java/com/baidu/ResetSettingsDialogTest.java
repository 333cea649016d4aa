package com.baidu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.ime.ImeSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Restoring the default settings (ImeUpdateActivity type 13) after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class ResetSettingsDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aConfirmedResetRestoresDefaultsThatTheKeyboardCanReadBack() {
        ThemeInstallTaskTest.sdcardIn(tmp.getRoot());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0);
        prefs.edit().putBoolean("MOHU", true).putBoolean("JUZI", false).commit();

        Activity screen = Robolectric.buildActivity(ImeUpdateActivity.class,
                new Intent().putExtra("type", (byte) 13)).setup().get();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("MOHU", true));
        assertTrue(prefs.getBoolean("JUZI", false));
        assertTrue(screen.isFinishing());
        ImeSettings.loadPreferences(RuntimeEnvironment.getApplication(), true); // reads every key back by its type
    }

    @Test
    public void cancellingLeavesTheSettings() {
        ThemeInstallTaskTest.sdcardIn(tmp.getRoot());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0);
        prefs.edit().putBoolean("MOHU", true).commit();

        Robolectric.buildActivity(ImeUpdateActivity.class, new Intent().putExtra("type", (byte) 13)).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("MOHU", false));
    }
}
