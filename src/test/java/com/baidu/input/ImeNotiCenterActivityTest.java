package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.input.noti.NotiItem;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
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
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/** The notice center: a refresh fetches the server's notices; a notification's key opens its notice. */
@RunWith(RobolectricTestRunner.class)
public class ImeNotiCenterActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void storageInATempFolder() {
        ResourceStrings2.loadStringTables(app, true);
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = tmp.getRoot().getPath() + "/baidu/ime/";
        ImeGlobals.notiManager = null;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static JSONObject notice(int key, String title) throws Exception {
        String[] k = NotiItem.keyNames;
        return new JSONObject().put(k[0], key).put(k[1], 32).put(k[2], 5).put(k[4], 1)
                .put(k[7], System.currentTimeMillis() + 3600_000L).put(k[8], "n" + key)
                .put(k[10], title + " text").put(k[11], title);
    }

    private void serve(String body) throws Exception {
        byte[] bytes = body.getBytes("UTF-8");
        for (int i = 0; ; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
                break;
            } catch (BindException busy) {
                if (i == 60) throw busy;
                Thread.sleep(500);
            }
        }
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    @Test
    public void aRefreshFetchesTheServersNoticesIntoTheList() throws Exception {
        com.baidu.NetworkRequest.setContext(app); // as the running keyboard's service has done
        NotiItem.loadKeys(app);
        serve(new JSONObject().put("list", new JSONArray().put(notice(5, "Weekly"))).toString());
        ImeNotiCenterActivity center = Robolectric.buildActivity(ImeNotiCenterActivity.class,
                new Intent().putExtra("key", 48424)).setup().get();

        center.onOptionsItemSelected(new RoboMenuItem(2));
        // the answer is read on the request's thread, then the screen closes its progress
        TestHost.waitFor(() -> ImeGlobals.notiManager.getCount() > 0
                && org.robolectric.util.ReflectionHelpers.getField(center, "progressDialog") == null);

        assertEquals(1, ImeGlobals.notiManager.getCount());
        assertEquals("Weekly", ImeGlobals.notiManager.getItem(0).title);
        assertFalse(center.isFinishing());
    }

    @Test
    public void aNotificationsKeyOpensItsNoticeAndBackGoesToTheList() throws Exception {
        DeviceEnv.initDirectories(app);
        ImeGlobals.initEngine(app);
        NotiItem.loadKeys(app);
        NotiManager stored = new NotiManager(app);
        stored.loadRecords();
        stored.importData(new JSONObject().put("list", new JSONArray().put(notice(9, "Hi"))).toString());

        ImeNotiCenterActivity center = Robolectric.buildActivity(ImeNotiCenterActivity.class,
                new Intent().putExtra("key", 48424).putExtra("notiKey", 9)).setup().get();
        assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.getField(center, "showingDetail"));

        assertTrue(center.onKeyDown(4, null));
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getField(center, "showingDetail"));
    }

    @Test
    public void aThemeNoticesActionInstallsTheThemeFromItsLink() throws Exception {
        DeviceEnv.initDirectories(app);
        ImeGlobals.initEngine(app);
        NotiItem.loadKeys(app);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        String link = ResourceStrings2.uriTable[29] + "blue01";
        JSONObject theme = notice(4, "New theme").put(NotiItem.keyNames[1], 19).put(NotiItem.keyNames[14], link)
                .put(NotiItem.keyNames[15], new JSONObject().put(NotiItem.keyNames[25], "blue01").toString());
        NotiManager stored = new NotiManager(app);
        stored.loadRecords();
        stored.importData(new JSONObject().put("list", new JSONArray().put(theme)).toString());

        ImeNotiCenterActivity center = Robolectric.buildActivity(ImeNotiCenterActivity.class,
                new Intent().putExtra("key", 48424).putExtra("notiKey", 4)).setup().get();
        center.findViewById(R.id.noti_action).performClick();

        Intent started = shadowOf(center).getNextStartedActivity();
        assertEquals(ImeUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getByteExtra("type", (byte) 0));
        assertEquals(link, started.getStringExtra("dlink"));
        assertEquals("blue01", started.getStringExtra("name"));
    }

    @Test
    public void unselectingOneOfAllNoticesUnchecksSelectAllAndKeepsTheRestSelected() throws Exception {
        DeviceEnv.initDirectories(app);
        ImeGlobals.initEngine(app);
        NotiItem.loadKeys(app);
        NotiManager stored = new NotiManager(app);
        stored.loadRecords();
        stored.importData(new JSONObject().put("list", new JSONArray().put(notice(1, "A")).put(notice(2, "B"))).toString());
        ImeNotiCenterActivity center = Robolectric.buildActivity(ImeNotiCenterActivity.class,
                new Intent().putExtra("key", 48424)).setup().get();
        assertEquals(2, ImeGlobals.notiManager.getCount());

        center.setSelect(true);
        android.widget.CheckBox all = center.findViewById(R.id.select_all);
        all.performClick();
        Object list = org.robolectric.util.ReflectionHelpers.getField(center, "listLayout");
        ((com.baidu.input.noti.NotificationListAdapter) org.robolectric.util.ReflectionHelpers.getField(list, "adapter"))
                .setSelection(0, false);

        assertFalse(all.isChecked());
        center.findViewById(R.id.notiitemdelete).performClick();
        assertEquals(1, ImeGlobals.notiManager.getCount());
    }
}
