package com.baidu.input.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.baidu.input.ImeNotiCenterActivity;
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
import org.robolectric.RuntimeEnvironment;

/** The notice list: items from the server's answer, their order, expiry, records and notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotiManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private NotiManager manager;

    @Before
    public void managerOnATempStorageFolder() {
        ResourceStrings2.loadStringTables(app, true);
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = tmp.getRoot().getPath() + "/baidu/ime/";
        com.baidu.input.pub.DeviceEnv.initDirectories(app);
        ImeGlobals.initEngine(app);
        NotiItem.loadKeys(app);
        manager = new NotiManager(app);
        manager.loadRecords();
    }

    /** One notice as the server sends it, in the record field names. */
    static JSONObject notice(int key, int type, int priority, String title, long expire) throws Exception {
        String[] k = NotiItem.keyNames;
        return new JSONObject().put(k[0], key).put(k[1], type).put(k[2], priority).put(k[4], 1)
                .put(k[7], expire).put(k[8], "n" + key).put(k[10], title + " text").put(k[11], title);
    }

    static String answer(JSONObject... notices) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject n : notices) list.put(n);
        return new JSONObject().put("list", list).toString();
    }

    private static final long LATER = System.currentTimeMillis() + 3600_000L;

    @Test
    public void noticesAreListedByPriorityAndKeptAcrossARestart() throws Exception {
        assertEquals(2, manager.importData(answer(notice(1, 32, 3, "low", LATER), notice(2, 48, 9, "high", LATER))));
        assertEquals("high", manager.getItem(0).title);

        NotiManager restarted = new NotiManager(app);
        restarted.loadRecords();
        assertEquals(2, restarted.getCount());
        assertEquals("high", restarted.getItem(0).title);
        assertEquals("low", restarted.getItem(1).title);
    }

    @Test
    public void anExpiredNoticeOrOneOfAnUnknownTypeIsDropped() throws Exception {
        manager.importData(answer(notice(1, 32, 3, "old", System.currentTimeMillis() - 1000),
                notice(2, 77, 3, "odd", LATER), notice(3, 33, 3, "new", LATER)));
        assertEquals(1, manager.getCount());
        assertEquals("new", manager.getItem(0).title);
    }

    @Test
    public void anImportedNoticeIsPostedOnceAndItsNotificationOpensTheNoticeCenterOnIt() throws Exception {
        manager.importData(answer(notice(7, 32, 3, "hello", LATER)));

        assertEquals(0, manager.showNotifications(1, app));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(7);
        assertNotNull(posted);
        assertEquals("hello", shadowOf(posted).getContentTitle().toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ImeNotiCenterActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(7, opens.getIntExtra("notiKey", -1));

        manager.removeItem(0);
        assertNull(shadowOf(nm).getNotification(7));
    }
}
