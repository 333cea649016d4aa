package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.R;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

/**
 * The settings' update check (IMEUPDATE: ImeUpdateActivity type 7): it asks uriTable[0] for a
 * new version, says so when there is none, and otherwise offers it, downloads it into the app's
 * files folder and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshApp() {
        ReflectionHelpers.setStaticField(NetworkRequest.class, "appContext", null);
        UpdateInstallTask.isBusy = false;
    }

    private static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static AlertDialog latestAlertWith(String text) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == null || !alert.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf(alert).getMessage();
        TextView bubble = alert.findViewById(R.id.bubble);
        boolean shows = (message != null && message.toString().equals(text))
                || (bubble != null && bubble.getText().toString().equals(text));
        return shows ? alert : null;
    }

    private void checkForUpdates() {
        Intent intent = new Intent(app, ImeUpdateActivity.class);
        intent.putExtra("type", (byte) 7);
        Robolectric.buildActivity(ImeUpdateActivity.class, intent).setup();
    }

    @Test
    public void aCheckThatFindsNoNewVersionSaysSo() throws Exception {
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/json", "{\"update\":\"N\"}".getBytes()))) {
            checkForUpdates();
            String latest = FileHelper.readStringList(app, "installer")[16];
            assertNotNull(waitFor(() -> latestAlertWith(latest)));
            NetTestServer.Request sent = server.next("/update/check", 1);
            assertEquals("POST", sent.method);
            assertTrue(sent.uri, sent.uri.contains("&vtype=1&wduver="));
            String body = new String(sent.body, "UTF-8");
            assertTrue(body, body.contains("&type=apk&") && body.contains("&version_code="));
        }
    }

    @Test
    public void aNewVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = DownloadTaskTest.apk(3000);
        String offer = "{\"update\":\"Y\",\"vercode\":\"99\",\"version\":\"9.9\","
                + "\"dlink\":\"http://127.0.0.1:8765/files/ime.apk\",\"token\":\"" + DownloadTaskTest.md5(apk)
                + "\",\"size\":\"3000\",\"summary\":\"Faster typing\",\"wdu_update\":\"N\"}";
        try (NetTestServer server = new NetTestServer((r, ex) -> {
            if (r.path().startsWith("/files/")) {
                NetTestServer.reply(ex, 200, "application/octet-stream", apk);
            } else {
                NetTestServer.reply(ex, 200, "application/json", offer.getBytes());
            }
        })) {
            checkForUpdates();
            AlertDialog offered = waitFor(() -> latestAlertWith("Faster typing"));
            assertNotNull(offered);
            offered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent install = waitFor(() -> {
                Intent started = shadowOf(app).getNextStartedActivity();
                return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
            });
            assertNotNull(install);
            File file = new File(ImeGlobals.libDir + ResourceStrings2.fileNames[13]);
            assertEquals(Uri.fromFile(file), install.getData());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        }
    }
}
