package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.baidu.NetworkRequest;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.theme.OnlineThemeAdapter;
import com.baidu.input.theme.SelectSkinView;
import com.baidu.input.theme.SelectThemeView;
import com.baidu.input.theme.StoreSkinView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/** The skin and theme screen: the tab named by the index extra, and the skin store's list. */
@RunWith(RobolectricTestRunner.class)
public class ImeThemeActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void storageInATempFolderAndTheKeyboardStarted() {
        ResourceStrings2.uriTable = null; // the address table as shipped, whatever an earlier test pointed it at
        ResourceStrings2.loadStringTables(app, true);
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = tmp.getRoot().getPath() + "/baidu/ime/";
        // what the keyboard's service has done at its start
        DeviceEnv.initDirectories(app);
        DeviceEnv.initAppInfo(app);
        ImeGlobals.initEngine(app);
        NetworkRequest.setContext(app);
        ImeGlobals.lastHintTime = 0;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private ImeThemeActivity open(int index) {
        return open(new Intent().putExtra("key", 48424).putExtra("index", index));
    }

    /** Starts the screen and waits, bounded, for the tab that its worker thread posts. */
    public static ImeThemeActivity open(Intent intent) {
        ImeThemeActivity a = Robolectric.buildActivity(ImeThemeActivity.class, intent).setup().get();
        // onStart loads on a worker thread, which then posts the tab's view
        TestHost.waitFor(() -> a.isFinishing() || ReflectionHelpers.getField(a, "currentView") != null);
        return a;
    }

    @Test
    public void theIndexOpensTheLocalSkinsOrTheThemesTab() {
        ImeThemeActivity skins = open(1);
        assertFalse(skins.isFinishing());
        assertTrue(ReflectionHelpers.getField(skins, "currentView") instanceof SelectSkinView);

        assertTrue(ReflectionHelpers.getField(open(2), "currentView") instanceof SelectThemeView);
    }

    @Test
    public void theSkinsTabShowsItsGridUnderA48dpBar() {
        ImeThemeActivity skins = open(1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        SelectSkinView view = (SelectSkinView) ReflectionHelpers.getField(skins, "currentView");
        android.widget.GridView grid = ReflectionHelpers.getField(view, "gridView");
        View bar = ReflectionHelpers.getField(skins, "tabView");

        assertEquals(Math.round(48 * skins.getResources().getDisplayMetrics().density), bar.getHeight());
        assertTrue(grid.getHeight() > 0);
        assertTrue(grid.getChildCount() > 0);
    }

    @Test
    public void aShareOfTheCurrentSkinReachesTheSharePage() throws Exception {
        try (com.baidu.StandIn standIn = new com.baidu.StandIn().point()) {
            ImeThemeActivity themes = open(2);
            themes.findViewById(R.id.button_skin_share).performClick();

            TestHost.waitFor(() -> org.robolectric.Shadows.shadowOf(themes).peekNextStartedActivity() != null);
            Intent share = org.robolectric.Shadows.shadowOf(themes).getNextStartedActivity();
            assertEquals(ImeUserExperienceActivity.class.getName(), share.getComponent().getClassName());
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            // the default skin has no token; its link is still one the server answers
            java.net.HttpURLConnection link = (java.net.HttpURLConnection)
                    new java.net.URL(text.substring(text.indexOf(standIn.base))).openConnection();
            assertEquals(200, link.getResponseCode());
        }
    }

    @Test
    public void theShareButtonOfAnInstalledSkinsPreviewSharesIt() throws Exception {
        java.io.File skins = new java.io.File(ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[25]);
        skins.mkdirs();
        java.nio.file.Files.write(new java.io.File(skins, "leaf" + ResourceStrings2.suffixes[1]).toPath(), new byte[] {1});
        com.baidu.input.theme.ThemeManager.release();   // the list is read anew, as at the app's start
        try (com.baidu.StandIn standIn = new com.baidu.StandIn().point()) {
            ImeThemeActivity skinsTab = open(1);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            SelectSkinView view = (SelectSkinView) ReflectionHelpers.getField(skinsTab, "currentView");
            android.widget.GridView grid = ReflectionHelpers.getField(view, "gridView");
            grid.getChildAt(1).performClick();
            android.app.AlertDialog preview = ReflectionHelpers.getField(view, "previewDialog");
            preview.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();

            TestHost.waitFor(() -> org.robolectric.Shadows.shadowOf(skinsTab).peekNextStartedActivity() != null);
            assertEquals(ImeUserExperienceActivity.class.getName(),
                    org.robolectric.Shadows.shadowOf(skinsTab).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aLaunchWithoutTheKeyClosesTheScreen() {
        assertTrue(Robolectric.buildActivity(ImeThemeActivity.class, new Intent().putExtra("index", 1))
                .setup().get().isFinishing());
    }

    @Test
    public void theSkinStoreListsTheSkinsTheServerOffers() throws Exception {
        JSONObject skin = new JSONObject().put("name", "Green").put("file", "green7").put("size", "12.5K");
        JSONObject data = new JSONObject().put("prefix", "http://127.0.0.1:8765/").put("path", "skin/")
                .put("skins", new JSONArray().put(skin));
        byte[] body = new JSONObject().put("data", data).toString().getBytes("UTF-8");
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException busy) {
                if (i == 60) throw busy;
                Thread.sleep(500);
            }
        }
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();

        ImeThemeActivity store = open(3);
        StoreSkinView view = (StoreSkinView) ReflectionHelpers.getField(store, "currentView");
        OnlineThemeAdapter adapter = ReflectionHelpers.getField(view, "adapter");
        TestHost.waitFor(() -> adapter.getCount() > 0);
        assertEquals(1, adapter.getCount());
        assertEquals("Green", adapter.getTheme(0).name);
        assertEquals(12500, adapter.getTheme(0).size);
    }
}
