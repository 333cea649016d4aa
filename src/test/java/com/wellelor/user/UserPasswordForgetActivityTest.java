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

@RunWith(RobolectricTestRunner.class)
public class UserPasswordForgetActivityTest {

    @Test
    public void aForgottenPasswordIsResetWithTheCodeSentToThePhone() throws Exception {
        try (UserApiServer server = new UserApiServer().answer(200, "{\"State\":true,\"Msg\":\"ok\"}")) {
            Activity activity = Robolectric.buildActivity(UserPasswordForgetActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.userPasswordPhoneEt)).setText("13800138000");
            activity.findViewById(R.id.userPasswordGetVerificationBt).performClick();
            UserApiServer.waitFor(() -> server.bodies.size() == 1);
            JsonObject ask = new Gson().fromJson(server.bodies.get(0), JsonObject.class);
            assertEquals("VerificationCode", ask.get("Mode").getAsString());

            ((EditText) activity.findViewById(R.id.etCode)).setText("5678");
            ((EditText) activity.findViewById(R.id.userPasswordForgetFirstPasswordEt)).setText("xyz789");
            ((EditText) activity.findViewById(R.id.userPasswordForgetSecondPasswordEt)).setText("xyz789");
            activity.findViewById(R.id.userPasswordForgetBt).performClick();
            UserApiServer.waitFor(activity::isFinishing);

            JsonObject reset = new Gson().fromJson(server.bodies.get(1), JsonObject.class);
            assertEquals("ResetPasswd", reset.get("Mode").getAsString());
            JsonObject param = new Gson().fromJson(reset.get("Param").getAsString(), JsonObject.class);
            assertEquals("13800138000", param.get("UserId").getAsString());
            assertEquals("5678", param.get("Code").getAsString());
            assertEquals("xyz789", param.get("NewPasswd").getAsString());
            assertTrue(activity.isFinishing());
        }
    }
}
