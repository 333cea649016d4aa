package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.R;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * An update offered by the notice centre: ImeUpdateActivity type 17 asks the given address for
 * the package (UpdateCheckRequest), DownloadTask fetches it into the notice folder, checks size and
 * MD5, and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final int TASK_KEY = 7;
    private Application app;
    private File target;

    @Before
    public void storageCardAndNoticeFolder() {
        app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        // The storage card, under the app's cache folder as the download rules expect of it.
        ResourceStrings2.fileNames[7] = ImeGlobals.dataDir + "sdcard/baidu/";
        ResourceStrings2.fileNames[8] = ImeGlobals.dataDir + "sdcard/baidu/ime/";
        ReflectionHelpers.setStaticField(NetworkRequest.class, "appContext", null);
        NetworkRequest.setContext(app);
        ImeGlobals.notiManager = new NotiManager(app);
        // The notice centre's folder, which its first load leaves on the card.
        new File(NotiManager.baseDir).mkdirs();
        target = new File(NotiManager.baseDir + TaskManager.makeKey((byte) 1, TASK_KEY)
                + ResourceStrings2.suffixes[12]);
    }

    static byte[] apk(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        return data;
    }

    static String md5(byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(data);
        return String.format("%032x", new BigInteger(1, d));
    }

    static String offer(byte[] apk, String md5) {
        return "{\"filesize\":\"" + apk.length + "\",\"dlink\":\"http://127.0.0.1:8765/files/app.apk\","
                + "\"token\":\"" + md5 + "\",\"name\":\"Update\"}";
    }

    /** Starts the download screen as the notice centre does and waits for the installer, or null. */
    private Intent downloadAndInstall(int seconds) throws Exception {
        Intent intent = ActivityIntents.createDownloadIntent(app, ResourceStrings2.uriTable[40], TASK_KEY);
        Robolectric.buildActivity(ImeUpdateActivity.class, intent).setup();
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                return started;
            }
            if (!TaskManager.hasTask(TaskManager.makeKey((byte) 1, TASK_KEY)) && i > 20) {
                return null;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void anOfferedUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        byte[] apk = apk(5000);
        String md5 = md5(apk);
        try (NetTestServer server = new NetTestServer((r, ex) -> {
            if (r.path().startsWith("/files/")) {
                NetTestServer.reply(ex, 200, "application/octet-stream", apk);
            } else {
                NetTestServer.reply(ex, 200, "application/json", offer(apk, md5).getBytes());
            }
        })) {
            Intent install = downloadAndInstall(15);
            assertNotNull(install);
            assertEquals(Uri.fromFile(target), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(apk, java.nio.file.Files.readAllBytes(target.toPath()));
            NetTestServer.Request check = server.next("/update/", 1);
            assertNotNull(check);
            assertTrue(check.uri, check.uri.contains("auto_check=1"));
        }
    }

    @Test
    public void aDownloadCutShortIsResumedFromWhereItStopped() throws Exception {
        byte[] apk = apk(5000);
        String md5 = md5(apk);
        try (NetTestServer server = new NetTestServer((r, ex) -> {
            if (r.path().startsWith("/files/")) {
                String range = r.headers.getFirst("RANGE");
                int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                // The first answer stops half way; the next one sends the rest.
                byte[] part = Arrays.copyOfRange(apk, from, from == 0 ? 2000 : apk.length);
                NetTestServer.reply(ex, from == 0 ? 200 : 206, "application/octet-stream", part);
            } else {
                NetTestServer.reply(ex, 200, "application/json", offer(apk, md5).getBytes());
            }
        })) {
            assertNotNull(downloadAndInstall(15));
            assertArrayEquals(apk, java.nio.file.Files.readAllBytes(target.toPath()));
            assertEquals("bytes=0-", server.next("/files/", 1).headers.getFirst("RANGE"));
            assertEquals("bytes=2000-", server.next("/files/", 1).headers.getFirst("RANGE"));
        }
    }

    @Test
    public void aPackageWhoseDigestDiffersIsNotInstalled() throws Exception {
        byte[] apk = apk(5000);
        String otherMd5 = md5(new byte[1]);
        try (NetTestServer server = new NetTestServer((r, ex) -> {
            if (r.path().startsWith("/files/")) {
                NetTestServer.reply(ex, 200, "application/octet-stream", apk);
            } else {
                NetTestServer.reply(ex, 200, "application/json", offer(apk, otherMd5).getBytes());
            }
        })) {
            assertNull(downloadAndInstall(15));
            int key = TaskManager.makeKey((byte) 1, TASK_KEY);
            assertFalse(TaskManager.hasTask(key));
            // The failure stays in the status bar; tapping it starts the download again.
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification failed = shadowOf(nm).getNotification(key);
            assertNotNull(failed);
            assertEquals(app.getString(R.string.download_failed), failed.tickerText.toString());
            Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
            assertEquals(ImeUpdateActivity.class.getName(), retry.getComponent().getClassName());
            assertEquals(17, retry.getByteExtra("type", (byte) 0));
        }
    }
}
