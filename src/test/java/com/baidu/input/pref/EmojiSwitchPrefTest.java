package com.baidu.input.pref;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.ime.ImeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EmojiSwitchPrefTest {

    @Test
    public void theEmojiChoicesReachTheKeyboardsSwitches() {
        ImeSubConfigActivity virtual = ImeSubConfigActivityTest.open(2, null);
        ImeSubConfigActivityTest.click(virtual, "EMOJISWITCH");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0); // emoji while typing: on
        shadowOf(dialog).clickOnItem(1); // emoji among the associations: off
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ImeSettings.loadPreferences(virtual, true);
        assertTrue(ImeSettings.boolFlags[0]);
        assertFalse(ImeSettings.boolFlags[1]);
    }
}
