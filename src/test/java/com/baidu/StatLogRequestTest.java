package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.input.ImeService;
import com.baidu.input.TestHost;
import com.baidu.input.pub.DeviceEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Usage reports to the stat address (uriTable[7]) with the device parameters. */
@RunWith(RobolectricTestRunner.class)
public class StatLogRequestTest {

    @Before
    public void startTheService() {
        TestHost.signApp();
        ReflectionHelpers.setStaticField(NetworkRequest.class, "appContext", null);
        Robolectric.buildService(ImeService.class).create();
    }

    @Test
    public void aDailyUsageReportGoesOutOnceADayWithTheDeviceParameters() throws Exception {
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/json", "{\"status\":\"0\",\"msg\":\"\"}".getBytes()))) {
            DeviceEnv.reportDailyUsage((byte) 1, (short) 1848);
            NetTestServer.Request sent = server.next("/stat/log", 10);
            assertNotNull(sent);
            assertEquals("GET", sent.method);
            String query = sent.uri.substring(sent.uri.indexOf('?') + 1);
            assertTrue(query, query.startsWith("type=1&"));
            for (String name : new String[] {"ua=", "uc=", "cuid=", "cfrom=", "from=", "rid="}) {
                assertTrue(name + " in " + query, query.contains("&" + name));
            }
            // ua, uc and cuid are the device's values in Base64
            for (String name : new String[] {"ua", "uc", "cuid"}) {
                String value = new String(java.util.Base64.getDecoder().decode(query.replaceAll(".*&" + name + "=([^&]*).*", "$1")));
                assertTrue(name + "=" + value, value.matches(name.equals("ua") ? "bd_\\d+_\\d+_.+" : ".+") && !value.contains("null"));
            }

            DeviceEnv.reportDailyUsage((byte) 1, (short) 1848);
            assertNull(server.next("/stat/log", 2));
        }
    }

    @Test
    public void anArgumentGoesOutUrlEncodedAfterTheType() throws Exception {
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/json", "{\"status\":\"0\",\"msg\":\"\"}".getBytes()))) {
            new StatLogRequest((byte) 7, "a b&c").connect();
            NetTestServer.Request sent = server.next("/stat/log", 10);
            assertNotNull(sent);
            assertTrue(sent.uri, sent.uri.startsWith("/stat/log?type=7&arg=a+b%26c&env=2&cen=ua_cuid_uc&ua="));
        }
    }
}
