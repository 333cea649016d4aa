package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.input.pref.ListItemLayout;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.PhraseInfo;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job P: phrase groups and phrases are added, checked and deleted through the phrase screen. */
@RunWith(RobolectricTestRunner.class)
public class ImeMyPhraseActivityTest {
    private ImeMyPhraseActivity activity;

    @Before
    public void openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        ImeGlobals.core = null;
        ImeGlobals.initEngine(app);
        Intent intent = new Intent(app, ImeMyPhraseActivity.class).putExtra("key", 48424);
        activity = Robolectric.buildActivity(ImeMyPhraseActivity.class, intent).setup().get();
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText)
            out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Types the texts into the fields of the latest dialog, in order, and presses OK. */
    private static void fillAndConfirm(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++)
            fields.get(i).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    private int addGroupAndOpenIt(String name) {
        shadowOf(activity).clickMenuItem(11);
        fillAndConfirm(name);
        PhraseGPInfo group = activity.groupList.get(activity.groupList.size() - 1);
        activity.initPhraseList(group.group_id);
        return group.group_id;
    }

    private static int phraseCount(int groupId) {
        return ImeGlobals.core.PlPhraseGetCount(groupId);
    }

    @Test
    public void aGroupAndAPhraseAddedOnScreenAreKeptByTheEngine() {
        int groupId = addGroupAndOpenIt("work");
        assertEquals(1, ImeGlobals.core.PlPhraseGPGetCount());

        shadowOf(activity).clickMenuItem(21);
        fillAndConfirm("DZ", "No. 1 Road", "2");

        assertEquals(1, phraseCount(groupId));
        PhraseInfo phrase = new PhraseInfo();
        ImeGlobals.core.PlPhraseGetInfo(phrase, 0);
        assertEquals("dz", phrase.code);
        assertEquals("No. 1 Road", phrase.word);
        assertEquals(2, phrase.pos);
        ListView list = (ListView) shadowOf(activity).getContentView();
        assertEquals("dz=No. 1 Road", list.getAdapter().getItem(0));
    }

    @Test
    public void aPhraseTappedInTheListIsEditedInPlace() {
        int groupId = addGroupAndOpenIt("work");
        shadowOf(activity).clickMenuItem(21);
        fillAndConfirm("dz", "road", "0");
        ListView list = (ListView) shadowOf(activity).getContentView();

        list.performItemClick(null, 0, 0);
        fillAndConfirm("dz", "No. 2 Road", "3");

        assertEquals(1, phraseCount(groupId));
        PhraseInfo phrase = new PhraseInfo();
        ImeGlobals.core.PlPhraseGetInfo(phrase, 0);
        assertEquals("No. 2 Road", phrase.word);
        assertEquals(3, phrase.pos);
        assertEquals("dz=No. 2 Road", ((ListView) shadowOf(activity).getContentView()).getAdapter().getItem(0));
    }

    @Test
    public void badPhraseInputIsRefusedWithItsMessage() {
        int groupId = addGroupAndOpenIt("work");

        shadowOf(activity).clickMenuItem(21);
        fillAndConfirm("d-z", "road", "0");
        assertEquals(ImeMyPhraseActivity.menuLabels[16], latestMessage());

        shadowOf(activity).clickMenuItem(21);
        fillAndConfirm("dz", "", "0");
        assertEquals(ImeMyPhraseActivity.menuLabels[17], latestMessage());

        shadowOf(activity).clickMenuItem(21);
        fillAndConfirm("dz", "road", "0");
        shadowOf(activity).clickMenuItem(21);
        fillAndConfirm("dz", "road", "1");
        assertEquals(ImeMyPhraseActivity.menuLabels[33], latestMessage());
        assertEquals(1, phraseCount(groupId));
    }

    @Test
    public void aGroupNameOfMoreThanTenCharactersIsRefused() {
        shadowOf(activity).clickMenuItem(11);
        fillAndConfirm("abcdefghijk");
        assertEquals(ImeMyPhraseActivity.menuLabels[22], latestMessage());
        assertEquals(0, ImeGlobals.core.PlPhraseGPGetCount());
    }

    @Test
    public void aGroupRowOpensItsPhrasesSwitchesOffAndIsDeletedWithThem() {
        int groupId = addGroupAndOpenIt("work");
        shadowOf(activity).clickMenuItem(21);
        fillAndConfirm("dz", "road", "0");
        activity.initGroupList();
        android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
        ListItemLayout row = (ListItemLayout) rows.getChildAt(0);

        row.performClick();
        assertEquals("dz=road", ((ListView) shadowOf(activity).getContentView()).getAdapter().getItem(0));

        activity.initGroupList();
        rows = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
        ((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        PhraseGPInfo group = new PhraseGPInfo();
        ImeGlobals.core.PlPhraseGPGetInfo(group, 0);
        assertEquals(false, group.is_open);

        rows = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
        rows.getChildAt(0).performLongClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ImeGlobals.core.PlPhraseGPGetCount());
        assertEquals(0, phraseCount(groupId));
    }

    @Test
    public void checkedPhrasesAreDeletedFromTheDeleteList() {
        int groupId = addGroupAndOpenIt("work");
        for (String code : new String[] { "aa", "bb", "cc" }) {
            shadowOf(activity).clickMenuItem(21);
            fillAndConfirm(code, "word " + code, "0");
        }
        assertEquals(3, phraseCount(groupId));

        shadowOf(activity).clickMenuItem(22);
        ListView deleter = (ListView) shadowOf(activity).getContentView();
        deleter.setItemChecked(0, true);
        deleter.setItemChecked(2, true);
        activity.onPrepareOptionsMenu(new org.robolectric.fakes.RoboMenu(activity));
        shadowOf(activity).clickMenuItem(5);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(latestMessage().contains("2"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, phraseCount(groupId));
        PhraseInfo left = new PhraseInfo();
        ImeGlobals.core.PlPhraseGetInfo(left, 0);
        assertEquals("bb", left.code);
    }
}
