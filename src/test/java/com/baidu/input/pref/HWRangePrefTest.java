package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.ime.ImeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HWRangePrefTest {

    private static AlertDialog openRangeDialog(ImeSubConfigActivity general) {
        ImeSubConfigActivityTest.click(general, "HASDASH"); // the range depends on it
        ImeSubConfigActivityTest.click(general, "HWR2");
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theChosenRangeReachesTheHandwritingSetting() {
        ImeSubConfigActivity general = ImeSubConfigActivityTest.open(1, null);
        AlertDialog dialog = openRangeDialog(general);
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(2); // drop punctuation, keep letters and digits
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ImeSettings.loadPreferences(general, true);
        assertEquals(0x07, ImeSettings.hwDashRange);
    }

    @Test
    public void aRangeWithNothingChosenIsNotSaved() {
        ImeSubConfigActivity general = ImeSubConfigActivityTest.open(1, null);
        AlertDialog dialog = openRangeDialog(general);
        for (int i = 0; i < 3; i++) {
            shadowOf(dialog).clickOnItem(i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        SharedPreferences prefs = general.getSharedPreferences(general.getPackageName() + "_preferences", 0);
        assertFalse(prefs.contains("HWDashRange"));
        // A message says why instead.
        assertEquals("请至少选择一项",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
