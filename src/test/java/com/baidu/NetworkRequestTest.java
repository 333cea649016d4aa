package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules every request to the address table's server rests on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    @Before
    public void appContext() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        DeviceEnv.initAppInfo(app);
        // Each test has its own application (one process each on a device).
        ReflectionHelpers.setStaticField(NetworkRequest.class, "appContext", null);
        NetworkRequest.setContext(app);
    }

    @Test
    public void aServerErrorEndsTheRequestWithNoResult() throws Exception {
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 500, "text/plain", "busy".getBytes()))) {
            new TextRequest(replies, (byte) 70, ResourceStrings2.uriTable[21] + "1").connect();
            NetTestServer.Replies.Reply reply = replies.next(10);
            assertEquals(70, reply.type);
            assertNull(reply.results);
        }
    }

    @Test
    public void aPortalPageInPlaceOfTheAnswerIsTakenAsAFailure() throws Exception {
        StringBuilder page = new StringBuilder("<html><head><title>Sign in to the network</title></head><body>");
        while (page.length() < 400) {
            page.append("<p>Please sign in</p>");
        }
        page.append("</body></html>");
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "text/html", page.toString().getBytes()))) {
            new TextRequest(replies, (byte) 70, ResourceStrings2.uriTable[21] + "1").connect();
            assertNull(replies.next(10).results);
        }
    }

    @Test
    public void aServerThatNeverAnswersIsAskedOnceMoreAndThenGivenUp() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer server = new NetTestServer((r, ex) -> {
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        })) {
            try {
                new TextRequest(replies, (byte) 70, ResourceStrings2.uriTable[21] + "1").connect();
                assertNull(replies.next(15).results);
                assertNotNull(server.next("/cell/store", 1));
                assertNotNull(server.next("/cell/store", 1));
            } finally {
                release.countDown();
            }
        }
    }

    @Test
    public void aSizeRequestReportsTheLengthWithoutTheBody() throws Exception {
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/zip", new byte[4321]))) {
            new DirectUrlRequest(replies, ResourceStrings2.uriTable[10] + "noti/1.zip").connect();
            NetTestServer.Replies.Reply reply = replies.next(10);
            assertEquals(39, reply.type);
            assertArrayEquals(new String[] {"4321", null}, reply.results);
        }
    }

    @Test
    public void theCellVersionsGoToTheLogAddressAndItsStatusComesBack() throws Exception {
        NetTestServer.Replies replies = new NetTestServer.Replies();
        String[] answer = {"{\"status\":\"0\",\"msg\":\"recorded\"}"};
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/json", answer[0].getBytes()))) {
            new LogUploadTask(replies, 12, 34).connect();
            NetTestServer.Replies.Reply reply = replies.next(10);
            assertEquals(32, reply.type);
            assertArrayEquals(new String[] {"T", "recorded"}, reply.results);
            NetTestServer.Request sent = server.next("/stat/log", 1);
            assertTrue(sent.uri, sent.uri.startsWith("/stat/log?type=32&ver=12&wid=34&env=2&cen=ua_cuid_uc&ua="));

            answer[0] = "{\"status\":\"-1\",\"msg\":\"\"}";
            new LogUploadTask(replies, 12, 34).connect();
            assertArrayEquals(new String[] {"F"}, replies.next(10).results);
        }
    }

    @Test
    public void aDownloadIntoTheAppsFilesFolderLandsThere() throws Exception {
        byte[] apk = DownloadTaskTest.apk(3000);
        String path = ImeGlobals.libDir + ResourceStrings2.fileNames[13];
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/octet-stream", apk))) {
            new FileDownloadRequest(replies, (byte) 73, ResourceStrings2.uriTable[10] + "app.apk", path, false, false).connect();
            assertArrayEquals(new String[] {"true", path}, replies.next(10).results);
            assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()));
        }
    }

    @Test
    public void onAMobileNetworkWithAnApnProxyRequestsGoThroughTheProxy() throws Exception {
        // What DeviceEnv.initNetwork leaves for an APN with a proxy.
        ImeGlobals.proxy_ip = "127.0.0.1";
        ImeGlobals.proxy_port = 8765;
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer proxy = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "text/plain", "via proxy".getBytes()))) {
            new TextRequest(replies, (byte) 70, "http://127.0.0.1:9/list?page=1").connect();
            assertArrayEquals(new String[] {"via proxy"}, replies.next(10).results);
            NetTestServer.Request sent = proxy.next("", 1);
            assertTrue(sent.uri, sent.uri.startsWith("http://127.0.0.1:9/list?page=1&"));
        } finally {
            ImeGlobals.proxy_ip = null;
            ImeGlobals.proxy_port = 0;
        }
    }
}
