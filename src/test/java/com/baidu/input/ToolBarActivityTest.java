package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolBarActivityTest {

    private static ToolBarActivity openFromAdvancedSettings() {
        ImeSubConfigActivity advanced = ImeSubConfigActivityTest.open(7, null);
        ImeSubConfigActivityTest.click(advanced, "tool_bar");
        Intent intent = shadowOf(advanced).getNextStartedActivity();
        assertEquals(ToolBarActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ToolBarActivity.class, intent).setup().get();
    }

    @Test
    public void aPickedFunctionIsStoredUnderTheKeysTheKeyboardReads() {
        ToolBarActivity activity = openFromAdvancedSettings();
        Button first = activity.findViewById(R.id.btn_fun_1);

        first.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = activity.getSharedPreferences(
                activity.getPackageName() + "_preferences", 0);
        assertEquals(10, prefs.getInt(ToolBarActivity.functionOneKey, -1));
        assertEquals("打开剪贴板", prefs.getString(ToolBarActivity.functionOneNameKey, null));
        assertEquals("自定义功能1:打开剪贴板", first.getText().toString());
    }

    @Test
    public void eachUnsetSlotsDialogMarksTheFunctionTheKeyboardRuns() {
        ToolBarActivity activity = openFromAdvancedSettings();
        int[] ids = {R.id.btn_fun_1, R.id.btn_fun_2, R.id.btn_fun_3, R.id.btn_fun_4,
                R.id.btn_fun_5, R.id.btn_fun_6};
        // What KeyboardTouchHandler.runSwipeAction runs for a slot never set.
        int[] keyboardDefaults = {0, 3, 0, 0, 4, 0};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("slot " + (i + 1), keyboardDefaults[i],
                    dialog.getListView().getCheckedItemPosition());
            dialog.dismiss();
        }
    }
}
