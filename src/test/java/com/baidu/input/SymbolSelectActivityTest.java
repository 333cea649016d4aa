package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SymbolSelectActivityTest {

    @Test
    public void symbolsTickedForTheSingleFingerMoveAreStoredForTheKeyboard() {
        ImeSubConfigActivity advanced = ImeSubConfigActivityTest.open(7, null);
        // By default the screen offers the char-count pair; the symbol way shows the symbol pair.
        assertNull(advanced.findPreference("single_move_symbol"));
        ImeSubConfigActivityTest.click(advanced, "up_down_move_way");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(advanced.findPreference("single_move_symbol"));
        assertNull(advanced.findPreference("single_move_char_count"));

        ImeSubConfigActivityTest.click(advanced, "single_move_symbol");
        Intent intent = shadowOf(advanced).getNextStartedActivity();
        assertEquals(SymbolSelectActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("type", false));
        SymbolSelectActivity activity = Robolectric.buildActivity(SymbolSelectActivity.class, intent)
                .setup().get();

        ListView list = activity.findViewById(R.id.lv_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // Row 8 is the enumeration comma, not in the default set: tick it.
        list.performItemClick(list.getChildAt(8), 8, 8);
        assertTrue(((CheckBox) list.getChildAt(8).findViewById(R.id.cb)).isChecked());

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0);
        assertEquals("。.，,、", prefs.getString("single_move_symbol_list_2", null));
        assertEquals(0, prefs.getInt("up_down_move_way", -1));
    }
}
