package com.wellelor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static JsonObject request(UserApiServer server, int index) {
        return new Gson().fromJson(server.bodies.get(index), JsonObject.class);
    }

    @Test
    public void aCodeIsAskedForThePhoneThenTheAccountIsRegisteredAndLoggedIn() throws Exception {
        try (UserApiServer server = new UserApiServer().answer(200, "{\"State\":true,\"Msg\":\"ok\"}")) {
            Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            type(activity, R.id.phone_number, "13800138000");
            Button code = activity.findViewById(R.id.code_btn);
            code.performClick();
            UserApiServer.waitFor(() -> server.bodies.size() == 1);
            assertEquals("VerificationCode", request(server, 0).get("Mode").getAsString());
            assertFalse(code.isEnabled());

            type(activity, R.id.verification_code, "1234");
            type(activity, R.id.password, "abc123");
            type(activity, R.id.confirm_pwd, "abc123");
            activity.findViewById(R.id.submit_btn).performClick();
            UserApiServer.waitFor(activity::isFinishing);

            assertEquals("Register", request(server, 1).get("Mode").getAsString());
            JsonObject param = new Gson().fromJson(request(server, 1).get("Param").getAsString(), JsonObject.class);
            assertEquals("13800138000", param.get("UserId").getAsString());
            assertEquals("1234", param.get("Code").getAsString());
            assertEquals("Check", request(server, 2).get("Mode").getAsString());
            assertEquals(100, shadowOf(activity).getResultCode());
            assertEquals("13800138000", UserSettings.getUserInfo(activity).getUserId());
        }
    }

    @Test
    public void aMismatchedShortOrCodelessPasswordIsRefusedBeforeAnyRequest() throws Exception {
        try (UserApiServer server = new UserApiServer()) {
            Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            type(activity, R.id.phone_number, "13800138000");
            type(activity, R.id.password, "abc123");
            type(activity, R.id.confirm_pwd, "abc124");
            activity.findViewById(R.id.submit_btn).performClick();
            assertEquals("密码不一致，请仔细检查", ShadowToast.getTextOfLatestToast());

            type(activity, R.id.password, "abc");
            type(activity, R.id.confirm_pwd, "abc");
            activity.findViewById(R.id.submit_btn).performClick();
            assertEquals("密码为6至12位的数字或者英文字母组成", ShadowToast.getTextOfLatestToast());

            type(activity, R.id.password, "abc123456789");
            type(activity, R.id.confirm_pwd, "abc123456789");
            activity.findViewById(R.id.submit_btn).performClick();
            assertEquals("验证码不可为空", ShadowToast.getTextOfLatestToast());

            type(activity, R.id.phone_number, "1380013800");
            activity.findViewById(R.id.code_btn).performClick();
            assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
            assertEquals(0, server.bodies.size());
            assertTrue(activity.findViewById(R.id.code_btn).isEnabled());
        }
    }
}
