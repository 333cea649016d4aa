package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImeGuiderActivityTest {

    /** The guide as the launcher opens it while the IME is neither enabled nor the default. */
    private static ActivityController<ImeGuiderActivity> guide(String from) {
        ImeMainConfigActivityTest.grantDeclaredPermissions();
        ImeMainConfigActivityTest.setImeState(false, false);
        Intent launch = new Intent();
        if (from != null) {
            launch.putExtra("from", from);
        }
        ImeMainConfigActivity launcher = Robolectric.buildActivity(ImeMainConfigActivity.class, launch)
                .setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(ImeGuiderActivity.class, intent).setup();
    }

    @Test
    public void theGuideLeadsFromEnablingToSwitchingToHome() {
        ActivityController<ImeGuiderActivity> controller = guide(null);
        ImeGuiderActivity activity = controller.get();
        Button enable = activity.findViewById(R.id.guide_enable_btn);
        Button change = activity.findViewById(R.id.guide_switch_btn);
        Button home = activity.findViewById(R.id.guide_home_btn);
        assertTrue(enable.isEnabled());
        assertFalse(change.isEnabled());

        enable.performClick();
        assertEquals("android.settings.INPUT_METHOD_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the system settings with the IME enabled: the switch step is offered.
        ImeMainConfigActivityTest.setImeState(true, false);
        controller.windowFocusChanged(true);
        assertFalse(enable.isEnabled());
        assertTrue(change.isEnabled());
        assertFalse(home.isEnabled());

        // The IME made the default: both steps are done and home closes the guide.
        ImeMainConfigActivityTest.setImeState(true, true);
        controller.windowFocusChanged(true);
        assertFalse(change.isEnabled());
        assertTrue(home.isEnabled());
        home.performClick();
        Intent homeIntent = shadowOf(activity).getNextStartedActivity();
        assertTrue(homeIntent.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheGuideHalfWayPostsAReminderThatReopensTheLauncher() {
        ActivityController<ImeGuiderActivity> controller = guide("desk");
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Intent reopen = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent)
                .getSavedIntent();
        assertEquals(ImeMainConfigActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("desk", reopen.getStringExtra("launchFrom"));
        assertTrue(controller.get().isFinishing());
    }
}
