package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImeSubConfigActivityTest {
    @org.junit.Rule public org.junit.rules.TemporaryFolder tmp = new org.junit.rules.TemporaryFolder();

    public static ImeSubConfigActivity open(int settype, String title) {
        Intent intent = new Intent().putExtra("settype", (byte) settype);
        if (title != null) {
            intent.putExtra("title", title);
        }
        ImeSubConfigActivity activity = Robolectric.buildActivity(ImeSubConfigActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row of the preference with this key in the screen's list, as a finger would. */
    public static void click(PreferenceActivity activity, String key) {
        Preference target = activity.findPreference(key);
        assertNotNull(key, target);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == target) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not a row of the screen");
    }

    @Test
    public void eachSettingsScreenTypeOpensWithItsPreferences() {
        String[][] screens = {
                {"1", "shuangpin"}, {"2", "SOFTH"}, {"3", "CANDSIZE"}, {"4", "voice_recognizer_v2"},
                {"5", "CELLMAN"}, {"6", "AUTOUP"}, {"7", "tool_bar"}, {"9", "HELP"},
                {"11", "expt5"}, {"12", "PHONEDN"}, {"13", "CIKUNETWORKSYN"}};
        for (String[] screen : screens) {
            ImeSubConfigActivity activity = open(Integer.parseInt(screen[0]), "t" + screen[0]);
            assertFalse("type " + screen[0], activity.isFinishing());
            assertEquals("t" + screen[0], activity.getTitle().toString());
            assertNotNull("type " + screen[0] + " shows " + screen[1], activity.findPreference(screen[1]));
        }
        assertTrue("type 8 has no screen", open(8, null).isFinishing());
    }

    @Test
    public void theUserWordImportAndTheResetAreTitledForWhatTheyOpen() {
        // with the storage card in, as the import needs it
        com.baidu.input.pub.ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        java.io.File card = tmp.getRoot();
        com.baidu.input.pub.ResourceStrings2.fileNames[7] = card.getPath() + "/baidu/";
        com.baidu.input.pub.ResourceStrings2.fileNames[8] = card.getPath() + "/baidu/ime/";
        com.baidu.input.pub.DeviceEnv.initDirectories(RuntimeEnvironment.getApplication());
        ImeSubConfigActivity backup = open(12, null);
        click(backup, "impt1");
        Intent next = shadowOf(backup).getNextStartedActivity();
        assertEquals(8, next.getByteExtra("type", (byte) 0));
        assertEquals(1, next.getByteExtra("restype", (byte) 0));
        assertEquals("导入用户词库", next.getCharSequenceExtra("name").toString());

        ImeSubConfigActivity home = open(0, null);
        click(home, "default_setting");
        assertEquals(13, shadowOf(home).getNextStartedActivity().getByteExtra("type", (byte) 0));
        assertEquals("恢复默认设置", home.findPreference("default_setting").getTitle().toString());
    }

    @Test
    public void aTickedBoxReachesTheSettingTheKeyboardReads() {
        ImeSubConfigActivity activity = open(1, null);
        ImeGlobals.isKeySoundOn = false;
        ImeGlobals.isAutoCorrect = false;

        click(activity, "shuangpin");

        assertTrue(((CheckBoxPreference) activity.findPreference("shuangpin")).isChecked());
        // What the keyboard does on its next input start: reload when the settings said so.
        assertTrue(ImeGlobals.isAutoCorrect);
        ImeSettings.loadPreferences(activity, ImeGlobals.isKeySoundOn);
        assertTrue(ImeSettings.doublePinyin);
    }

    @Test
    public void theNetworkDictionaryEntriesAskForSignInFirst() {
        ImeSubConfigActivity syn = open(13, null);
        String[][] entries = {{"CIKUNETWORKSYN", "9"}, {"CIKUNETWORKCLEAN", "10"}};
        for (String[] entry : entries) {
            click(syn, entry[0]);
            org.robolectric.shadows.ShadowActivity.IntentForResult login =
                    shadowOf(syn).getNextStartedActivityForResult();
            assertEquals(entry[0], ImeAccountActivity.class.getName(),
                    login.intent.getComponent().getClassName());
            assertEquals(Integer.parseInt(entry[1]), login.requestCode);
            assertEquals(1, login.intent.getByteExtra("type", (byte) 0));
            assertTrue("the screen waits for the answer", syn.returningFromSubScreen);
        }
    }

    @Test
    public void aUsersWordsSyncedFromOneInstallComeBackAtAnotherInstallsSync() throws Exception {
        try (com.baidu.StandIn server = new com.baidu.StandIn().point()) {
            ImeAccountActivityTest.signIn("lily", "secret1");
            java.io.File words = tmp.newFile("words.txt");
            java.nio.file.Files.write(words.toPath(), "同步词\ttongbuci\t5\n".getBytes("UTF-8"));
            ImeGlobals.core.importWords(words.getPath(), 0);
            ImeGlobals.featureFlags.writeLong((short) 2413, 0);
            click(open(13, null), "CIKUNETWORKSYN");
            TestHost.waitFor(() -> ImeGlobals.featureFlags.readLong((short) 2413) > 0);
            assertTrue("synced", ImeGlobals.featureFlags.readLong((short) 2413) > 0);

            // another install: its engine has none of the words
            ImeGlobals.core.PlDeleteUsWord("同步词".getBytes("UTF-8"), 0, true);
            assertEquals(0, ImeGlobals.core.PlFindUsWord("同步词", 1));
            click(open(13, null), "CIKUNETWORKSYN");
            TestHost.waitFor(() -> ImeGlobals.core.PlFindUsWord("同步词", 1) == 1);
            assertEquals(1, ImeGlobals.core.PlFindUsWord("同步词", 1));
        } finally {
            com.baidu.input.pub.ResourceStrings2.uriTable = null;   // the next test's table is the asset's
        }
    }

    @Test
    public void aSubScreenOpensTheNextAndStaysBehindItUnlessOpenedFromTheMenu() {
        org.robolectric.android.controller.ActivityController<ImeSubConfigActivity> ciku =
                Robolectric.buildActivity(ImeSubConfigActivity.class,
                        new Intent().putExtra("settype", (byte) 5)).setup();
        click(ciku.get(), "CIKUSYN");
        Intent next = shadowOf(ciku.get()).getNextStartedActivity();
        assertEquals(ImeSubConfigActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(13, next.getByteExtra("settype", (byte) 0));
        assertEquals("网络词库同步", next.getStringExtra("title"));
        assertFalse(next.getBooleanExtra("menulogo", true));
        ciku.pause().stop();
        assertFalse("kept for the way back", ciku.get().isFinishing());
        ciku.restart().resume().pause().stop();
        assertTrue("left for good", ciku.get().isFinishing());

        org.robolectric.android.controller.ActivityController<ImeSubConfigActivity> fromMenu =
                Robolectric.buildActivity(ImeSubConfigActivity.class, new Intent()
                        .putExtra("settype", (byte) 5).putExtra("menulogo", true)).setup();
        click(fromMenu.get(), "CIKUSYN");
        assertTrue(shadowOf(fromMenu.get()).getNextStartedActivity().getBooleanExtra("menulogo", false));
        fromMenu.pause().stop();
        assertTrue(fromMenu.get().isFinishing());
    }

    @Test
    public void theMoveCountDialogStoresOnlyWholeNumbers() {
        ImeSubConfigActivity advanced = open(7, null);
        android.content.SharedPreferences prefs = advanced.getSharedPreferences(
                advanced.getPackageName() + "_preferences", 0);
        String[] typed = {"15", "many"};
        for (String text : typed) {
            click(advanced, "single_move_char_count");
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.et_dialog_et)).setText(text);
            dialog.findViewById(R.id.et_dialog_btnConfirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(text, 15, prefs.getInt("single_move_char_count", 10));
        }
        assertEquals("请输入整数", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChosenKeySoundIsStoredAndNamedInItsTitle() {
        org.robolectric.android.controller.ActivityController<ImeSubConfigActivity> c =
                Robolectric.buildActivity(ImeSubConfigActivity.class,
                        new Intent().putExtra("settype", (byte) 7)).setup();
        ImeSubConfigActivity advanced = c.get();
        click(advanced, "sound_solution");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        c.windowFocusChanged(true);

        String[] names = advanced.getResources().getStringArray(R.array.sound_solution);
        assertEquals(advanced.getString(R.string.sound_solution, names[2]),
                advanced.findPreference("sound_solution").getTitle().toString());
        // SoundPlayer plays the set stored under this key.
        assertEquals("2", advanced.getSharedPreferences(advanced.getPackageName() + "_preferences", 0)
                .getString("sound_solution", null));
    }
}
