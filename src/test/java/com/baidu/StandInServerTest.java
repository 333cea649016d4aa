package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.ImeMainConfigActivityTest;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.ImeThemeActivityTest;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.theme.OnlineThemeAdapter;
import com.baidu.input.theme.StoreSkinView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The skin store, the update and notice checks and voice input against the stand-in server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void storageAndTable() {
        ThemeInstallTaskTest.sdcardIn(tmp.getRoot());
        server.point();
        NetworkRequest.setContext(RuntimeEnvironment.getApplication());
        DeviceEnv.initAppInfo(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theSkinStoreListsTheHeldSkinAndItsDownloadIsInstalledAsTheKeyboardsSkin() throws Exception {
        ImeThemeActivity store = ImeThemeActivityTest.open(new Intent().putExtra("key", 48424).putExtra("index", 3));
        StoreSkinView view = (StoreSkinView) ReflectionHelpers.getField(store, "currentView");
        OnlineThemeAdapter adapter = ReflectionHelpers.getField(view, "adapter");
        ThemeInstallTaskTest.runUntil(() -> adapter.getCount() > 0);
        assertEquals(1, adapter.getCount());
        assertEquals("Green", adapter.getTheme(0).name);

        GridView grid = ReflectionHelpers.getField(view, "gridView");
        adapter.getView(0, null, grid).findViewById(R.id.download_port).performClick();
        ThemeInstallTaskTest.runUntil(() -> install(ShadowAlertDialog.getLatestAlertDialog()) != null);
        install(ShadowAlertDialog.getLatestAlertDialog()).performClick();

        String installed = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[25] + "green7" + ResourceStrings2.suffixes[1];
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0);
        // the install has ended once the view has taken its answer (pendingInstall cleared)
        ThemeInstallTaskTest.runUntil(() -> installed.equals(prefs.getString("SKT1", null))
                && ReflectionHelpers.getField(view, "pendingInstall") == null);
        assertEquals(installed, prefs.getString("SKT1", null));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("no error dialog over the installed skin", last.isShowing()
                && ResourceStrings2.infoTexts[42].contentEquals(shadowOf(last).getTitle()));
        assertEquals(new File("stubs/server/data/skin/green7.bds").length(), new File(installed).length());
        assertEquals("Green", prefs.getString("SKT1_name", null));
    }

    /** The install button of the skin preview, once the downloaded skin's preview shows. */
    private static View install(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) return null;
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        return button != null && ((TextView) button).getText().toString()
                .equals(RuntimeEnvironment.getApplication().getString(R.string.detail_theme_install)) ? button : null;
    }

    @Test
    public void theVoiceKeyWithTheBuiltInEngineTypesWhatTheServerHearsOnce() throws Exception {
        VoiceKeyboard.speakASecond();
        VoiceKeyboard keyboard = new VoiceKeyboard();
        server.point();
        try {
            keyboard.pressVoiceKey();

            assertNotNull("the voice panel shows", keyboard.panel());
            assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/voice.txt").toPath()),
                    StandardCharsets.UTF_8).trim(), keyboard.waitForText());
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void theLaunchersNoticeCheckStoresTheHeldNoticeAndPostsItInTheStatusBar() throws Exception {
        ImeMainConfigActivityTest.grantDeclaredPermissions();
        ImeMainConfigActivityTest.setImeState(true, true);
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ThemeInstallTaskTest.runUntil(() -> shadowOf(nm).getNotification(1) != null);
        assertNotNull("data/noti/welcome.json (key 1) is posted", shadowOf(nm).getNotification(1));
        assertEquals("\u6b22\u8fce", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());
    }

    @Test
    public void theHeldPackageNewerThanTheAppIsOfferedWithItsNotes() throws Exception {
        AlertDialog offer = UpdateDialogTest.theUpdateScreensAnswer();
        TextView text = shadowOf(offer).getView().findViewById(R.id.bubble);
        assertEquals("Faster typing", text.getText().toString());
        assertTrue(ImeGlobals.pendingCode < 99);
    }
}
