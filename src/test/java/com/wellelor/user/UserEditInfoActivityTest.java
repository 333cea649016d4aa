package com.wellelor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserEditInfoActivityTest {

    @Test
    public void theEditedNicknameAndSexAreSentWithTheStoredAccount() throws Exception {
        UserCentreActivityTest.loggedIn();
        UserSettings.getUserInfo(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserEditInfoActivity.class)
                .putExtra("data", UserCentreActivityTest.USER);
        try (UserApiServer server = new UserApiServer().answer(200, "{\"State\":true,\"Msg\":\"修改成功\"}")) {
            Activity activity = Robolectric.buildActivity(UserEditInfoActivity.class, intent).setup().get();
            EditText nickname = activity.findViewById(R.id.userEditInfoNickNameEt);
            assertEquals("小明", nickname.getText().toString());
            assertTrue(((RadioButton) activity.findViewById(R.id.womanSexRb)).isChecked());

            nickname.setText("小红");
            ((RadioButton) activity.findViewById(R.id.manSexRb)).setChecked(true);
            activity.findViewById(R.id.userAccountManageLogoutBt).performClick();
            UserApiServer.waitFor(activity::isFinishing);

            JsonObject request = new Gson().fromJson(server.bodies.get(0), JsonObject.class);
            assertEquals("AlterUserInfo", request.get("Mode").getAsString());
            JsonObject param = new Gson().fromJson(request.get("Param").getAsString(), JsonObject.class);
            assertEquals("13800138000", param.get("UserId").getAsString());
            assertEquals("abc123", param.get("Passwd").getAsString());
            assertEquals("小红", param.get("NickName").getAsString());
            assertEquals("男", param.get("Sex").getAsString());
            assertTrue(activity.isFinishing());
        }
    }
}
