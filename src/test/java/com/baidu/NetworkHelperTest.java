package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.baidu.input.TestHost;
import com.wellelor.network.client.RequestCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud text calls (cloud copy and paste) post a JSON object with the app's headers and read
 * the server's {code, message, data} answer. Here the call goes to the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Posts Mode 2 / Content text as the cloud copy does and waits (bounded) for the callback. */
    private String[] post(String answer, NetTestServer.Request[] sent) throws Exception {
        String[] result = new String[1];
        try (NetTestServer server = new NetTestServer((r, ex) ->
                NetTestServer.reply(ex, 200, "application/json; charset=utf-8", answer.getBytes("UTF-8")))) {
            Map<String, Object> params = new HashMap<>();
            params.put("Mode", 2);
            params.put("Content", "你好");
            NetworkHelper.request(app, "http://127.0.0.1:8765/UserStorage/Api/SetCloudTxtTransmit", params,
                    new RequestCallback<String>(app) {
                        @Override
                        public void onSuccess(String response, int code, String message) {
                            result[0] = "ok " + code + " " + response;
                        }

                        @Override
                        public void onFailure(Throwable e, int code, String message) {
                            result[0] = "failed " + code + " " + message;
                        }
                    });
            TestHost.waitFor(() -> result[0] != null);
            sent[0] = server.next("/UserStorage/", 1);
        }
        return result;
    }

    @Test
    public void aCallPostsItsDataAsJsonWithTheAppHeadersAndGetsTheData() throws Exception {
        NetTestServer.Request[] sent = new NetTestServer.Request[1];
        String[] result = post("{\"code\":200,\"message\":\"ok\",\"data\":\"stored\"}", sent);
        assertEquals("ok 200 stored", result[0]);
        assertNotNull(sent[0]);
        assertEquals("POST", sent[0].method);
        JSONObject body = new JSONObject(new String(sent[0].body, "UTF-8"));
        assertEquals(2, body.getInt("Mode"));
        assertEquals("你好", body.getString("Content"));
        assertEquals("android", sent[0].headers.getFirst("Baoyi-Platform"));
        assertEquals("Android", new JSONObject(sent[0].headers.getFirst("User-Agent")).getString("Platform"));
    }

    @Test
    public void aServerCodeOtherThanSuccessGivesItsMessage() throws Exception {
        String[] result = post("{\"code\":401,\"message\":\"请先登录\"}", new NetTestServer.Request[1]);
        assertEquals("failed 401 请先登录", result[0]);
    }
}
