package com.wellelor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserPasswordModifyActivityTest {

    private static Activity typeAndSubmit(String old, String fresh, String confirm) {
        Activity activity = Robolectric.buildActivity(UserPasswordModifyActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userPsaaModifyOriginalPasswordEt)).setText(old);
        ((EditText) activity.findViewById(R.id.userPsaaModifyNewPasswordEt)).setText(fresh);
        ((EditText) activity.findViewById(R.id.userPsaaModiConfPasswordEt)).setText(confirm);
        activity.findViewById(R.id.userAccountManageLogoutBt).performClick();
        return activity;
    }

    @Test
    public void aChangedPasswordIsSentThenUsedToLogInAgain() throws Exception {
        UserCentreActivityTest.loggedIn();
        UserSettings.getUserInfo(RuntimeEnvironment.getApplication());
        try (UserApiServer server = new UserApiServer().answer(200, "{\"State\":true,\"Msg\":\"ok\"}")) {
            Activity activity = typeAndSubmit("abc123", "xyz789", "xyz789");
            UserApiServer.waitFor(activity::isFinishing);

            JsonObject change = new Gson().fromJson(server.bodies.get(0), JsonObject.class);
            assertEquals("AlterPasswd", change.get("Mode").getAsString());
            JsonObject param = new Gson().fromJson(change.get("Param").getAsString(), JsonObject.class);
            assertEquals("abc123", param.get("OldPasswd").getAsString());
            assertEquals("xyz789", param.get("NewPasswd").getAsString());
            assertEquals("Check", new Gson().fromJson(server.bodies.get(1), JsonObject.class).get("Mode").getAsString());
            assertTrue(activity.isFinishing());
            assertEquals("xyz789", UserSettings.getUserInfo(activity).getPasswd());
        }
    }

    @Test
    public void anEmptyOrUnconfirmedPasswordIsRefused() throws Exception {
        try (UserApiServer server = new UserApiServer()) {
            typeAndSubmit("", "xyz789", "xyz789");
            assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());
            typeAndSubmit("abc123", "", "");
            assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
            typeAndSubmit("abc123", "xyz789", "xyz788");
            assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
            assertEquals(0, server.bodies.size());
        }
    }
}
