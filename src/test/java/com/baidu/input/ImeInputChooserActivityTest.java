package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.input.pref.StateSwitchView;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImeInputChooserActivityTest {

    @Test
    public void exactlyTwoTickedWaysAreSavedForThePortraitKeyboard() {
        ImeSubConfigActivity virtual = ImeSubConfigActivityTest.open(2, null);
        ImeSubConfigActivityTest.click(virtual, "PORTINPUT");
        Intent intent = shadowOf(virtual).getNextStartedActivity();
        assertEquals(ImeInputChooserActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("isLand", true));

        ImeInputChooserActivity activity = Robolectric.buildActivity(ImeInputChooserActivity.class, intent)
                .setup().get();
        View root = activity.findViewById(android.R.id.content);
        assertTrue(texts(root).contains("竖屏输入方式"));
        List<CheckBox> boxes = new ArrayList<>();
        collect(root, CheckBox.class, boxes);
        assertEquals(5, boxes.size());
        Button ok = activity.findViewById(1);
        int ticked = 0;
        for (CheckBox box : boxes) {
            ticked += box.isChecked() ? 1 : 0;
        }
        assertEquals("the stored defaults tick two ways", 2, ticked);
        assertTrue(ok.isEnabled());

        // A third way ticked: OK waits for exactly two.
        CheckBox third = boxes.get(2).isChecked() ? boxes.get(3) : boxes.get(2);
        third.performClick();
        assertFalse(ok.isEnabled());
        // Untick the first ticked one instead and save.
        for (CheckBox box : boxes) {
            if (box.isChecked() && box != third) {
                box.performClick();
                break;
            }
        }
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int index = boxes.indexOf(third);
        assertEquals(0x10, ImeGlobals.featureFlags.readByte(128 + index) & 0x10);
        int saved = 0;
        for (int i = 0; i < 5; i++) {
            saved += (ImeGlobals.featureFlags.readByte(128 + i) & 0x10) != 0 ? 1 : 0;
        }
        assertEquals(2, saved);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFlippedSwitchIsSavedAndShownAgain() {
        ImeSubConfigActivity virtual = ImeSubConfigActivityTest.open(2, null);
        ImeSubConfigActivityTest.click(virtual, "PORTINPUT");
        Intent intent = shadowOf(virtual).getNextStartedActivity();
        ImeInputChooserActivity first = Robolectric.buildActivity(ImeInputChooserActivity.class, intent)
                .setup().get();
        List<StateSwitchView> switches = new ArrayList<>();
        collect(first.findViewById(android.R.id.content), StateSwitchView.class, switches);
        List<CheckBox> boxes = new ArrayList<>();
        collect(first.findViewById(android.R.id.content), CheckBox.class, boxes);
        // A ticked row's switch is live; the rows with a switch come first.
        int row = 0;
        while (!boxes.get(row).isChecked()) {
            row++;
        }
        assertTrue(switches.get(row).isEnabled());
        int before = switches.get(row).getState();
        switches.get(row).performClick();
        first.findViewById(1).performClick();

        ImeInputChooserActivity again = Robolectric.buildActivity(ImeInputChooserActivity.class, intent)
                .setup().get();
        switches.clear();
        collect(again.findViewById(android.R.id.content), StateSwitchView.class, switches);
        assertEquals(1 - before, switches.get(row).getState());
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) {
            texts.add(v.getText().toString());
        }
        return texts;
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
