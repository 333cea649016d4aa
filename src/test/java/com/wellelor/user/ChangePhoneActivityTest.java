package com.wellelor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangePhoneActivityTest {

    @Test
    public void aReplacedPhoneLogsTheAccountOutWithResult100() throws Exception {
        UserCentreActivityTest.loggedIn();
        UserSettings.getUserInfo(RuntimeEnvironment.getApplication());
        try (UserApiServer server = new UserApiServer().answer(200, "{\"State\":true,\"Msg\":\"ok\"}")) {
            Activity activity = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.phone_number)).setText("13900139000");
            activity.findViewById(R.id.code_btn).performClick();
            UserApiServer.waitFor(() -> server.bodies.size() == 1);
            ((EditText) activity.findViewById(R.id.verification_code)).setText("1234");
            ((EditText) activity.findViewById(R.id.password)).setText("abc123");
            activity.findViewById(R.id.submit_btn).performClick();
            UserApiServer.waitFor(activity::isFinishing);

            JsonObject replace = new Gson().fromJson(server.bodies.get(1), JsonObject.class);
            assertEquals("ReplacePhone", replace.get("Mode").getAsString());
            JsonObject param = new Gson().fromJson(replace.get("Param").getAsString(), JsonObject.class);
            assertEquals("13800138000", param.get("UserId").getAsString());
            assertEquals("13900139000", param.get("NewPhone").getAsString());
            assertEquals("1234", param.get("Code").getAsString());
            assertTrue(activity.isFinishing());
            assertEquals(100, shadowOf(activity).getResultCode());
            assertEquals("", RuntimeEnvironment.getApplication()
                    .getSharedPreferences(UserSettings.SHARED_USER, Context.MODE_PRIVATE)
                    .getString(UserSettings.USER_INFO, ""));
        }
    }
}
