package com.wellelor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellelor.lib.utils.SPUtils;

import com.baidu.input.ImeService;
import com.baidu.input.TestHost;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import solvavo.CloudBackupTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class UserCentreActivityTest {

    static final String LOGIN = "{\"UserId\":\"13800138000\",\"Passwd\":\"abc123\",\"Mode\":1}";
    static final String USER = "{\"UserId\":\"13800138000\",\"NickName\":\"小明\",\"Sex\":\"女\"}";

    static void loggedIn() {
        SPUtils.put(RuntimeEnvironment.getApplication(), UserSettings.SHARED_USER, UserSettings.USER_INFO, LOGIN);
    }

    @Test
    public void theCentreShowsTheAccountTheServerReturnsAndHandsItToTheEditScreen() throws Exception {
        loggedIn();
        try (UserApiServer server = new UserApiServer().answer(200,
                new Gson().toJson(java.util.Map.of("State", true, "Data", USER, "Msg", "")))) {
            Activity activity = Robolectric.buildActivity(UserCentreActivity.class).setup().get();
            TextView nickname = activity.findViewById(R.id.nick_name);
            UserApiServer.waitFor(() -> nickname.getText().toString().contains("小明"));

            JsonObject request = new Gson().fromJson(server.bodies.get(0), JsonObject.class);
            assertEquals("GetUserInfo", request.get("Mode").getAsString());
            assertEquals("13800138000",
                    new Gson().fromJson(request.get("Param").getAsString(), JsonObject.class).get("UserId").getAsString());
            assertEquals("昵称：小明", nickname.getText().toString());
            assertEquals("性别：女", ((TextView) activity.findViewById(R.id.gender)).getText().toString());

            activity.findViewById(R.id.edit_info).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(UserEditInfoActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(USER, started.getStringExtra("data"));
        }
    }

    @Test
    public void aConfirmedLogoutForgetsTheStoredAccount() throws Exception {
        loggedIn();
        try (UserApiServer server = new UserApiServer().answer(500, "")) {
            Activity activity = Robolectric.buildActivity(UserCentreActivity.class).setup().get();
            UserApiServer.waitFor(() -> server.bodies.size() == 1);
            activity.findViewById(R.id.logout).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.confirm).performClick();

            assertTrue(activity.isFinishing());
            assertEquals("", RuntimeEnvironment.getApplication()
                    .getSharedPreferences(UserSettings.SHARED_USER, Context.MODE_PRIVATE)
                    .getString(UserSettings.USER_INFO, ""));
        }
    }

    @Test
    public void theCloudBackupButtonZipsTheKeyboardsUserWords() throws Exception {
        loggedIn();
        TestHost.signApp();
        Robolectric.buildService(ImeService.class).create();
        File words = new File(RuntimeEnvironment.getApplication().getCacheDir(), "words.txt");
        Files.write(words.toPath(), "备份词\tbeifenci\t5\n".getBytes(StandardCharsets.UTF_8));
        ImeGlobals.core.importWords(words.getPath(), 0);

        try (UserApiServer server = new UserApiServer().answer(500, "")) {
            Activity activity = Robolectric.buildActivity(UserCentreActivity.class).setup().get();
            activity.findViewById(R.id.cloud_backup).performClick();
        }

        try (ZipFile zip = new ZipFile(CloudBackupTask.BACKUP_PATH)) {
            ZipEntry entry = zip.getEntry("words1.txt");
            String saved = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_16LE);   // as the engine exports Chinese words
            assertTrue(saved.contains("备份词"));
        }
    }
}
