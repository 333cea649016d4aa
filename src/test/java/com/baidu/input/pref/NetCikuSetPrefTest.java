package com.baidu.input.pref;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.R;
import com.baidu.input.ime.ImeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetCikuSetPrefTest {

    @Test
    public void theChosenImportModeReachesTheDictionarySetting() {
        ImeSubConfigActivity syn = ImeSubConfigActivityTest.open(13, null);
        ImeSubConfigActivityTest.click(syn, "CIKUNETSET");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) shadowOf(dialog).getView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RadioButton first = list.getChildAt(0).findViewById(R.id.importmode_radiobutton);
        assertTrue("the stored mode is marked", first.isChecked());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(first.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ImeSettings.loadPreferences(syn, true);
        assertFalse(ImeSettings.cikuPcImport);
    }
}
