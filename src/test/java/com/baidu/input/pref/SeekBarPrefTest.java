package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPrefTest {

    @Test
    public void theKeySoundBarSetsTheVolumeTheKeyboardPlays() {
        ImeSubConfigActivity virtual = ImeSubConfigActivityTest.open(2, null);
        SeekBar bar = barOf(virtual, "KEYWAV");
        assertEquals(9, bar.getMax());

        bar.setProgress(6);

        ImeSettings.loadPreferences(virtual, ImeGlobals.isKeySoundOn);
        assertEquals(6, ImeSettings.keyWav);
    }

    private static SeekBar barOf(ImeSubConfigActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                View row = adapter.getView(i, null, list);
                return (SeekBar) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
            }
        }
        throw new AssertionError(key);
    }
}
