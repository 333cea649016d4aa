package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;

import com.baidu.LoginShareEvent;
import com.baidu.NetTestServer;
import com.baidu.ShareManager;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The account screen's sign-in through the shared sign-in service (type 67): its result for the caller. */
@RunWith(RobolectricTestRunner.class)
public class ImeAccountActivityTest {
    @After
    public void signOut() {
        ShareManager.getInstance().shareLogout(new LoginShareEvent());
    }

    private ShadowActivity signInScreen() {
        ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        // the settings screen that opens it has started the engine (and its cipher)
        com.baidu.input.pub.DeviceEnv.initDirectories(RuntimeEnvironment.getApplication());
        com.baidu.input.pub.ImeGlobals.initEngine(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(ImeAccountActivity.class,
                new Intent().putExtra("type", (byte) 67)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        return shadowOf(screen);
    }

    @Test
    public void withoutASignInTheScreenReportsFailure() {
        ShadowActivity screen = signInScreen();
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        assertFalse(screen.getResultIntent().getBooleanExtra("result", true));
    }

    /** The sign-in form as the account entry opens it, filled in and sent; the screen once answered. */
    public static Activity signIn(String user, String password) {
        ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        com.baidu.input.pub.DeviceEnv.initDirectories(RuntimeEnvironment.getApplication());
        com.baidu.input.pub.DeviceEnv.initAppInfo(RuntimeEnvironment.getApplication());
        com.baidu.input.pub.ImeGlobals.initEngine(RuntimeEnvironment.getApplication());
        com.baidu.NetworkRequest.setContext(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(ImeAccountActivity.class,
                new Intent().putExtra("type", (byte) 1)).setup().get();
        ((EditText) screen.findViewById(R.id.account_user_edit)).setText(user);
        ((EditText) screen.findViewById(R.id.account_pwd_edit)).setText(password);
        screen.findViewById(R.id.account_reg_btn).performClick();
        Object form = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(screen, "accountView"), "currentPage");
        TestHost.waitFor(() -> screen.isFinishing()
                || org.robolectric.util.ReflectionHelpers.getField(form, "errorMessage") != null);
        return screen;
    }

    @Test
    public void theStandInSignsInTheRightPasswordAndRefusesAWrongOneOnAFullWidthForm() throws Exception {
        try (com.baidu.StandIn server = new com.baidu.StandIn().point()) {
            Activity refused = signIn("lily", "secret2");
            assertFalse(refused.isFinishing());
            android.view.View form = refused.findViewById(R.id.account_user_edit);
            while (!(form.getParent() instanceof com.baidu.util.account.AccountView)) {
                form = (android.view.View) form.getParent();
            }
            assertTrue(form.getWidth() > 0);
            assertEquals(((android.view.View) form.getParent()).getWidth(), form.getWidth());

            Activity signedIn = signIn("lily", "secret1");
            assertTrue(shadowOf(signedIn).getResultIntent().getBooleanExtra("result", false));
        } finally {
            ResourceStrings2.uriTable = null;   // the next test's table is the asset's
        }
    }

    @Test
    public void theLoginFormPostsUserAndPasswordAndSignsIn() throws Exception {
        try (NetTestServer server = new NetTestServer((request, exchange) -> NetTestServer.reply(
                exchange, 200, "application/json",
                "{\"status\":0,\"baiduuid\":\"7\",\"bduss\":\"b\"}".getBytes(StandardCharsets.UTF_8)))) {
            Activity screen = signIn("lily", "secret1");
            NetTestServer.Request post = server.next("/account/auth", 10);
            assertNotNull(post);
            String body = new String(post.body, StandardCharsets.UTF_8);
            assertTrue(body, body.startsWith("user=") && body.contains("&pass=") && body.endsWith("&isphone=0"));
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("result", false));
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        }
    }
}
