package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Skins (.bds) installed through ImeUpdateActivity type 4, here opened as a file. */
@RunWith(RobolectricTestRunner.class)
public class ThemeInstallerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void sdcardInATempFolder() {
        ThemeInstallTaskTest.sdcardIn(tmp.getRoot());
    }

    private static Intent view(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.putExtra("ask", false);
        return intent;
    }

    @Test
    public void aSkinFileIsCopiedAmongTheSkinsAndBecomesTheKeyboardsSkin() throws Exception {
        File file = ThemeInstallTaskTest.write(tmp.newFile("leaf" + ResourceStrings2.suffixes[1]),
                ThemeInstallTaskTest.themeZip("leaf3", "Leaf", "port/default.css", "key{}", "land/default.css", "key{}"));
        assertTrue(ThemeInstallTaskTest.start(view(file)).isFinishing());

        String installed = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[25] + "leaf3" + ResourceStrings2.suffixes[1];
        assertTrue(new File(installed).exists());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0);
        assertEquals(installed, prefs.getString("SKT1", null));
        assertEquals("Leaf", prefs.getString("SKT1_name", null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.theme_applied_fmt, "Leaf"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSkinWithoutItsStyleSheetIsRefusedWithAMessage() throws Exception {
        File file = ThemeInstallTaskTest.write(tmp.newFile("bare" + ResourceStrings2.suffixes[1]),
                ThemeInstallTaskTest.themeZip("bare1", "Bare", "port/key.png", "x"));
        org.robolectric.Robolectric.buildActivity(com.baidu.input.ImeUpdateActivity.class, view(file)).setup();
        ThemeInstallTaskTest.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Bare"));
    }
}
