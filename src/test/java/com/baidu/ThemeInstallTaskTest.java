package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.TestHost;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Themes (.bdt) installed through ImeUpdateActivity type 5: downloaded, or opened as a file. */
@RunWith(RobolectricTestRunner.class)
public class ThemeInstallTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    /** The app's storage folder (/sdcard/baidu/) is a temp folder here. */
    @Before
    public void sdcardInATempFolder() {
        sdcardIn(tmp.getRoot());
        FileHelper.delete(ImeGlobals.libDir + "theme.token");
    }

    static void sdcardIn(File root) {
        ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        ResourceStrings2.fileNames[7] = root.getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = root.getPath() + "/baidu/ime/";
        ImeGlobals.libDir = RuntimeEnvironment.getApplication().getFilesDir().getPath() + '/';
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** A zip with the token and name entries the theme readers look for, and one picture. */
    static byte[] themeZip(String token, String name, String... more) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(ResourceStrings2.fileNames[46]));
            zip.write(token.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(ResourceStrings2.fileNames[45]));
            zip.write(("Name=" + name + "\n").getBytes("UTF-8"));
            for (int i = 0; i + 1 < more.length; i += 2) {
                zip.putNextEntry(new ZipEntry(more[i]));
                zip.write(more[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** Serves body at any path on 127.0.0.1:8765, waiting (bounded) while another run holds the port. */
    static HttpServer serve(byte[] body) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
                s.createContext("/", ex -> {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                });
                s.start();
                return s;
            } catch (BindException busy) {
                if (i == 60) throw busy;
                Thread.sleep(500);
            }
        }
    }

    /** Runs the main looper while the task's threads work, until done (TestHost.waitFor). */
    static void runUntil(BooleanSupplier done) throws Exception {
        TestHost.waitFor(done);
    }

    static Activity start(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(ImeUpdateActivity.class, intent).setup().get();
        runUntil(a::isFinishing);
        return a;
    }

    static File write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
        return file;
    }

    private String themes() {
        return ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[31];
    }

    private String success(String name) {
        return RuntimeEnvironment.getApplication().getString(R.string.theme_success, name);
    }

    @Test
    public void aDownloadedThemeIsUnpackedAndBecomesTheCurrentTheme() throws Exception {
        server = serve(themeZip("blue01", "Blue", "bg.png", "x"));
        Intent intent = new Intent();
        intent.putExtra("type", (byte) 5);
        intent.putExtra("dlink", ResourceStrings2.uriTable[29] + "blue01");
        intent.putExtra("name", "blue01");
        intent.putExtra("ask", false);
        assertTrue(start(intent).isFinishing());

        assertTrue(new File(themes() + "blue01" + ResourceStrings2.suffixes[11]).exists());
        assertEquals("blue01", new String(FileHelper.readFile(ImeGlobals.libDir + "theme.token", false)));
        assertEquals(success("Blue"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThemeFileOpenedFromAFileIsInstalledAsAThemeByItsSuffix() throws Exception {
        File file = write(tmp.newFile("red" + ResourceStrings2.suffixes[11]), themeZip("red02", "Red"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.putExtra("ask", false);
        assertTrue(start(intent).isFinishing());

        assertTrue(new File(themes() + "red02" + ResourceStrings2.suffixes[11]).exists());
        assertEquals("red02", new String(FileHelper.readFile(ImeGlobals.libDir + "theme.token", false)));
        assertEquals(success("Red"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileThatIsNotAThemeIsNotReportedAsInstalled() throws Exception {
        File file = write(tmp.newFile("junk" + ResourceStrings2.suffixes[11]), "not a zip".getBytes());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.putExtra("ask", false);
        start(intent);

        assertFalse(new File(ImeGlobals.libDir + "theme.token").exists());
        assertNotEquals(success("junk"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeTheStorageFolderExistsTheInstallEndsWithTheInitMessage() throws Exception {
        sdcardIn(new File(tmp.getRoot(), "missing/card"));
        Intent intent = new Intent();
        intent.putExtra("type", (byte) 5);
        intent.putExtra("dlink", ResourceStrings2.uriTable[29] + "blue01");
        assertTrue(start(intent).isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.init_error),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInstalledThemesNoticeIsTakenOffTheNoticeList() throws Exception {
        com.baidu.input.pub.DeviceEnv.initDirectories(RuntimeEnvironment.getApplication());
        ImeGlobals.initEngine(RuntimeEnvironment.getApplication());
        com.baidu.input.noti.NotiItem.loadKeys(RuntimeEnvironment.getApplication());
        String[] k = com.baidu.input.noti.NotiItem.keyNames;
        org.json.JSONObject notice = new org.json.JSONObject().put(k[0], 4).put(k[1], 19).put(k[2], 5)
                .put(k[7], System.currentTimeMillis() + 3600_000L).put(k[8], "n4").put(k[11], "New theme")
                .put(k[15], new org.json.JSONObject().put(k[25], "red02").toString());
        ImeGlobals.notiManager = new com.baidu.input.noti.NotiManager(RuntimeEnvironment.getApplication());
        ImeGlobals.notiManager.loadRecords();
        ImeGlobals.notiManager.importData(new org.json.JSONObject().put("list", new org.json.JSONArray().put(notice)).toString());
        assertEquals(1, ImeGlobals.notiManager.getCount());

        File file = write(tmp.newFile("red" + ResourceStrings2.suffixes[11]), themeZip("red02", "Red"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.putExtra("ask", false);
        start(intent);

        assertEquals(0, ImeGlobals.notiManager.getCount());
        ImeGlobals.notiManager = null;
    }
}
