package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.baidu.input.ImeNotiCenterActivity;

import com.baidu.input.noti.NotiItem;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

/**
 * The background check for notices and updates (uriTable[8]) that the service starts as input
 * begins and the settings screen starts once.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storageCardInATempFolder() {
        ResourceStrings2.loadStringTables(app, true);
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = tmp.getRoot().getPath() + "/baidu/ime/";
        DeviceEnv.initDirectories(app);
        DeviceEnv.initAppInfo(app);
        ImeGlobals.initEngine(app);
        ReflectionHelpers.setStaticField(NetworkRequest.class, "appContext", null);
        NetworkRequest.setContext(app);
        ImeGlobals.notiManager = null;
    }

    static String answer(JSONObject... notices) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject n : notices) {
            list.put(n);
        }
        return new JSONObject().put("list", list).put("time", 1700000000000L).toString();
    }

    /** Runs the check the service starts and waits (bounded) until its answer is in. */
    private NetTestServer.Request check(String answer) throws Exception {
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/json", answer.getBytes("UTF-8")))) {
            new UpdateCheckTask(app, true).start();
            NetTestServer.Request sent = server.next("/noti/check", 10);
            for (int i = 0; i < 200 && (sent == null || ImeGlobals.isInitializing); i++) {
                Thread.sleep(25);
            }
            assertFalse(ImeGlobals.isInitializing);
            return sent;
        }
    }

    @Test
    public void aCheckThatFindsAnUpdateKeepsItsNotice() throws Exception {
        NotiItem.loadKeys(app);
        String[] k = NotiItem.keyNames;
        JSONObject update = new JSONObject().put(k[0], 5).put(k[1], 16).put(k[2], 5).put(k[4], 1)
                .put(k[7], System.currentTimeMillis() + 3600_000L).put(k[8], "up5")
                .put(k[11], "New version").put(k[15], new JSONObject().put(k[26], "9.9").put(k[27], "faster").toString());
        NetTestServer.Request sent = check(answer(update));

        assertNotNull(sent);
        assertEquals("POST", sent.method);
        assertTrue(sent.uri, sent.uri.matches("/noti/check\\?sp=\\d+&pm3=\\d+&ptime=-?\\d+&env=2&cen=ua_cuid_uc&ua=.*"));
        JSONObject body = new JSONObject(new String(sent.body, "UTF-8").substring("noti=".length()));
        assertEquals(1, body.getInt("global"));
        NotiItem found = ImeGlobals.notiManager.getFirstOfType(16);
        assertNotNull(found);
        assertEquals("New version", found.title);
    }

    @Test
    public void aNoticeFromTheCheckAppearsInTheStatusBar() throws Exception {
        NotiItem.loadKeys(app);
        String[] k = NotiItem.keyNames;
        check(answer(new JSONObject().put(k[0], 9).put(k[1], 32).put(k[2], 3).put(k[4], 1)
                .put(k[7], System.currentTimeMillis() + 3600_000L).put(k[8], "n9").put(k[11], "Hello")));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = Shadows.shadowOf(nm).getNotification(9);
        assertNotNull(posted);
        assertEquals("Hello", Shadows.shadowOf(posted).getContentTitle().toString());
        assertEquals(ImeNotiCenterActivity.class.getName(),
                Shadows.shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aCheckThatFindsNothingLeavesNoUpdateNotice() throws Exception {
        assertNotNull(check(answer()));
        assertNull(ImeGlobals.notiManager.getFirstOfType(16));
    }

    @Test
    public void withoutAStorageCardNoCheckIsMade() throws Exception {
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/missing/card/";
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/json", "{}".getBytes()))) {
            new UpdateCheckTask(app, true).start();
            assertNull(server.next("/noti/check", 3));
            assertFalse(ImeGlobals.isInitializing);
        }
    }
}
