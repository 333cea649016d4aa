package com.wellelor.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.NetworkHelper;
import com.baidu.input.TestHost;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.wellelor.user.UserSettings;
import com.wellelor.user.bean.UserDetailsBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The cloud text client (ApiClient with its header interceptor) against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;
    private volatile Headers headers;
    private volatile String body;
    private volatile String reply;

    @Before
    public void startServer() throws Exception {
        // One client a process: the one a former test's application built is not this one's.
        org.robolectric.util.ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String header(String name) {
        for (Map.Entry<String, java.util.List<String>> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    private String[] call(Object data) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        final String[] result = new String[1];
        NetworkHelper.request(context, "http://127.0.0.1:" + server.getAddress().getPort()
                + "/UserStorage/Api/SetCloudTxtTransmit", data, new RequestCallback<String>(context) {
                    @Override
                    public void onSuccess(String response, int code, String message) {
                        result[0] = "ok " + code + " " + response + " " + message;
                    }

                    @Override
                    public void onFailure(Throwable e, int code, String message) {
                        result[0] = "failed " + code + " " + message;
                    }
                });
        TestHost.waitFor(() -> result[0] != null);
        return result;
    }

    @Test
    public void aCloudTextIsPostedAsJsonWithTheUsersHeadersAndItsReplyDataReturned() throws Exception {
        UserDetailsBean user = new Gson().fromJson("{\"UserId\":\"u1\",\"Token\":\"t1\"}", UserDetailsBean.class);
        UserSettings.saveUserDetails(RuntimeEnvironment.getApplication(), user);
        reply = "{\"code\":200,\"message\":\"已保存\",\"data\":\"云端文字\"}";

        String[] result = call(Map.of("Mode", 2, "Content", "你好"));

        assertEquals("ok 200 云端文字 已保存", result[0]);
        assertEquals("android", header("Baoyi-Platform"));
        assertEquals("u1", header("Baoyi-UID"));
        assertEquals("t1", header("Baoyi-Token"));
        assertEquals("application/json;charset=UTF-8", header("Content-Type").replace(" ", ""));
        JsonObject agent = new Gson().fromJson(header("User-Agent"), JsonObject.class);
        assertEquals("ReaderApp", agent.get("BaoYi").getAsString());
        JsonObject sent = new Gson().fromJson(body, JsonObject.class);
        assertEquals("你好", sent.get("Content").getAsString());
        assertEquals(2, sent.get("Mode").getAsInt());
    }

    @Test
    public void aRefusalOrAnUnreadableReplyIsAFailureWithItsMessage() throws Exception {
        reply = "{\"code\":401,\"message\":\"请先登录\"}";
        assertEquals("failed 401 请先登录", call(Map.of())[0]);

        reply = "{\"code\":200,\"message\":\"\",\"data\":{\"a\":1}}";
        assertEquals("failed 200 数据格式错误", call(Map.of())[0]);

        reply = "not json";
        assertTrue(call(Map.of())[0].startsWith("failed -1 "));
    }
}
