package com.wellelor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

    private static Activity typeAndLogin(String phone, String password) {
        Activity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginAccountET)).setText(phone);
        ((EditText) activity.findViewById(R.id.loginPasswordET)).setText(password);
        activity.findViewById(R.id.loginSubmitBT).performClick();
        return activity;
    }

    @Test
    public void aLoginPostsTheCheckToTheUserApiAndKeepsTheAccountOnSuccess() throws Exception {
        try (UserApiServer server = new UserApiServer().answer(200, "{\"State\":true,\"Data\":\"\",\"Msg\":\"登录成功\"}")) {
            Activity activity = typeAndLogin("13800138000", "abc123");
            UserApiServer.waitFor(activity::isFinishing);

            assertEquals("http://service.example:8003/Api", server.targets.get(0));
            JsonObject request = new Gson().fromJson(server.bodies.get(0), JsonObject.class);
            assertEquals("Check", request.get("Mode").getAsString());
            JsonObject param = new Gson().fromJson(request.get("Param").getAsString(), JsonObject.class);
            assertEquals("13800138000", param.get("UserId").getAsString());
            assertEquals("abc123", param.get("Passwd").getAsString());
            assertTrue(activity.isFinishing());
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
            assertEquals("13800138000", UserSettings.getUserInfo(activity).getUserId());
        }
    }

    @Test
    public void aRefusedOrFailedLoginShowsWhyAndStaysOpen() throws Exception {
        try (UserApiServer server = new UserApiServer().answer(200, "{\"State\":false,\"Msg\":\"密码错误\"}")) {
            Activity activity = typeAndLogin("13800138000", "abc123");
            UserApiServer.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            server.answer(500, "");
            activity.findViewById(R.id.loginSubmitBT).performClick();
            UserApiServer.waitFor(() -> server.bodies.size() == 2 && ShadowToast.shownToastCount() == 2);
            assertEquals("请求失败，请重试", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void aMalformedPhoneOrPasswordIsRefusedWithoutARequest() throws Exception {
        try (UserApiServer server = new UserApiServer()) {
            typeAndLogin("2380013800", "abc123");
            assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
            typeAndLogin("13800138000", "abc");
            assertEquals("请输入正确的密码", ShadowToast.getTextOfLatestToast());
            assertEquals(0, server.bodies.size());
        }
    }
}
