package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job D: the user words of one category are listed, and a chosen one is deleted from the engine. */
@RunWith(RobolectricTestRunner.class)
public class ImeCikuManActivityTest {

    @Before
    public void startEngine() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        ImeGlobals.core = null;
        ImeGlobals.initEngine(app);
    }

    private ImeCikuManActivity open(int category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeCikuManActivity.class)
                .putExtra("key", category);
        ImeCikuManActivity activity = Robolectric.buildActivity(ImeCikuManActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void anEnglishWordChosenFromTheListIsDeletedFromTheEngine() {
        ImeGlobals.core.PlAdjustEnWord("hello", 3);
        ImeGlobals.core.PlAdjustEnWord("world", 1);
        ImeGlobals.core.PlAdjustCnWordbyUni("\u4f60\u597d", "ni'hao", 1);

        ImeCikuManActivity activity = open(20);
        ListAdapter list = activity.getListAdapter();
        assertEquals(2, list.getCount());
        assertEquals("hello", list.getItem(0));

        activity.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("world", activity.getListAdapter().getItem(0));
        assertEquals(1, ImeGlobals.core.PlFindUsWord("", 20));
        assertEquals(1, ImeGlobals.core.PlFindUsWord("", 1));
    }

    @Test
    public void aChineseWordIsDeletedByItsEngineIndexAndTheListStaysAligned() {
        ImeGlobals.core.PlAdjustCnWordbyUni("\u4f60\u597d", "ni'hao", 1);
        ImeGlobals.core.PlAdjustCnWordbyUni("\u4e16\u754c", "shi'jie", 1);
        ImeGlobals.core.PlAdjustCnWordbyUni("\u670b\u53cb", "peng'you", 1);

        ImeCikuManActivity activity = open(1);
        assertEquals(3, activity.getListAdapter().getCount());
        activity.getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals("\u670b\u53cb", activity.getListAdapter().getItem(1));
        int left = ImeGlobals.core.PlFindUsWord("", 1);
        assertEquals(2, left);
        CoreString cs = new CoreString();
        ImeGlobals.core.PlGetStr(cs, 1, 100);
        assertEquals("\u670b\u53cb", cs.value);
    }

    @Test
    public void theDictionarySettingsListBothTheChineseAndTheEnglishWords() {
        ImeSubConfigActivity settings = ImeSubConfigActivityTest.open(5, null);
        android.preference.PreferenceScreen lists = (android.preference.PreferenceScreen) settings.findPreference("CIKULIST");
        java.util.Set<Integer> categories = new java.util.HashSet<>();
        for (int i = 0; i < lists.getPreferenceCount(); i++) {
            settings.onPreferenceTreeClick(lists, lists.getPreference(i));
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(ImeCikuManActivity.class.getName(), started.getComponent().getClassName());
            categories.add(started.getIntExtra("key", 0));
        }
        assertTrue(categories.toString(), categories.contains(20)); // the English words
        assertTrue(categories.toString(), categories.stream().anyMatch(c -> c != 0 && c != 20));
    }

    @Test
    public void aScreenOpenedWithoutACategoryCloses() {
        assertTrue(open(0).isFinishing());
    }
}
