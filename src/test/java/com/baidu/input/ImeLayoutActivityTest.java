package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.baidu.GridAdapter;
import com.baidu.NetTestServer;
import com.baidu.input.layout.store.emoji.EmojiResource;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The emoji store (ImeLayoutActivity type 1, opened as the emoji panel's store key opens it). */
@RunWith(RobolectricTestRunner.class)
public class ImeLayoutActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PAGE = "{\"paging\":{\"page\":1,\"total\":1},\"files\":{\"prefix\":\"http://127.0.0.1:8765/emoji/\","
            + "\"cache\":\"e/\",\"list\":[{\"id\":11,\"name\":\"Cats\",\"path\":\"11.zip\",\"size\":2048,\"count\":24,"
            + "\"etag\":\"c11\",\"ver\":1,\"thumbs\":[\"t11\"]},{\"id\":12,\"name\":\"Dogs\",\"path\":\"12.zip\",\"size\":1024,"
            + "\"count\":16,\"etag\":\"d12\",\"ver\":1}]}}";

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The address table as shipped and the storage card in a temporary folder, as the settings leave them. */
    @Before
    public void theSettingsStarted() {
        ResourceStrings2.uriTable = null;
        Application app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = tmp.getRoot().getPath() + "/baidu/ime/";
        DeviceEnv.initDirectories(app);
        DeviceEnv.initAppInfo(app);
        ImeGlobals.initEngine(app);
        com.baidu.NetworkRequest.setContext(app);
    }

    @Test
    public void aPackOfTheStandInsStoreShowsItsCountDownloadsAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (com.baidu.StandIn standIn = new com.baidu.StandIn().point()) {
            ActivityIntents.openScreen(app, (byte) 42, null);
            Activity store = Robolectric.buildActivity(ImeLayoutActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            TestHost.waitFor(() -> store.findViewById(R.id.apply) != null);
            assertEquals("表情数：2", ((android.widget.TextView) store.findViewById(R.id.count)).getText().toString());

            View button = store.findViewById(R.id.apply);
            EmojiResource pack = (EmojiResource) button.getTag();
            button.performClick();
            TestHost.waitFor(() -> pack.state == 3);
            assertEquals(3, pack.state);
            assertTrue(new java.io.File(pack.dirPath, "1.png").exists());
        }
    }

    @Test
    public void theStoreListsThePacksTheServerOffers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (NetTestServer server = new NetTestServer((request, exchange) -> NetTestServer.reply(
                exchange, 200, "application/json", PAGE.getBytes(StandardCharsets.UTF_8)))) {
            ActivityIntents.openScreen(app, (byte) 42, null);
            Intent open = shadowOf(app).getNextStartedActivity();
            Activity store = Robolectric.buildActivity(ImeLayoutActivity.class, open).setup().get();
            assertNotNull(server.next("/emoji/store", 10));

            ListView list = findList(store.getWindow().getDecorView());
            GridAdapter<?> packs = (GridAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            List<EmojiResource> items = ReflectionHelpers.getField(packs, "items");
            long end = System.currentTimeMillis() + 10000;
            while (items.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, items.size());
            assertEquals("Cats", items.get(0).name);
            assertEquals("http://127.0.0.1:8765/emoji/11.zip", items.get(0).url);
            assertEquals("Dogs", items.get(1).name);
        }
    }
}
