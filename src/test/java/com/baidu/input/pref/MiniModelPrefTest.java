package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniModelPrefTest {

    @Test
    public void theMiniKeyboardChoiceIsStoredWhereTheKeyboardReadsIt() {
        ImeSubConfigActivity virtual = ImeSubConfigActivityTest.open(2, null);
        ImeGlobals.featureFlags.writeBoolean(70, false);
        ImeSubConfigActivityTest.click(virtual, "MINIMODEL");
        AlertDialog dialog = (AlertDialog) ((MiniModelPref) virtual.findPreference("MINIMODEL")).getDialog();
        SeekBar bar = dialog.findViewById(R.id.mmp_seekbar);
        assertTrue("off: the size waits", ((RadioButton) dialog.findViewById(R.id.mmp_off_radiobutton)).isChecked());
        assertFalse(bar.isEnabled());

        ((RadioButton) dialog.findViewById(R.id.mmp_left_radiobutton)).setChecked(true);
        assertTrue(bar.isEnabled());
        bar.setProgress(12);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ImeGlobals.featureFlags.readBoolean(70));
        assertEquals(-75, ImeGlobals.featureFlags.readByte(68));
        assertTrue("the keyboard reloads", ImeGlobals.isKeySoundOn);
    }
}
