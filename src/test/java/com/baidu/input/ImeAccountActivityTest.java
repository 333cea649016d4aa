package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.LoginShareEvent;
import com.baidu.ShareManager;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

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
}
