package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImeMainConfigActivityTest {

    /** Every permission the app declares granted, as a user who said yes to all would. */
    public static void grantDeclaredPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The system's input-method state: this IME enabled or not, default or not. */
    public static void setImeState(boolean enabled, boolean isDefault) {
        Application app = RuntimeEnvironment.getApplication();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(enabled
                ? Collections.singletonList(new InputMethodInfo(app.getPackageName(),
                        "com.baidu.input.ImeService", "ime", null))
                : Collections.<InputMethodInfo>emptyList());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                isDefault ? app.getPackageName() + "/com.baidu.input.ImeService" : null);
    }

    @Test
    public void launcherOpensTheGuideWhileTheImeIsNotEnabled() {
        grantDeclaredPermissions();
        setImeState(false, false);

        ImeMainConfigActivity activity = Robolectric.buildActivity(ImeMainConfigActivity.class,
                new Intent().putExtra("from", "test")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ImeGuiderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("state", -1));
        assertEquals("test", next.getStringExtra("from"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherShowsTheSettingsHomeWhenTheImeIsTheDefault() {
        grantDeclaredPermissions();
        setImeState(true, true);

        ImeMainConfigActivity activity = Robolectric.buildActivity(ImeMainConfigActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findPreference("general_setting"));
        assertNotNull(activity.findPreference("ciku"));
    }

    @Test
    public void aHomeEntryOpensItsSubScreenWithTypeAndTitle() {
        grantDeclaredPermissions();
        setImeState(true, true);
        ImeMainConfigActivity activity = Robolectric.buildActivity(ImeMainConfigActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImeSubConfigActivityTest.click(activity, "virtual");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImeSubConfigActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getByteExtra("settype", (byte) -1));
        assertEquals("软键盘设置", next.getStringExtra("title"));
        // The screen stays behind the sub screen instead of finishing on its stop.
        assertTrue(activity.suppressFinishOnStop);
    }

    @Test
    public void theNoticeEntryOpensTheNoticeCenter() {
        grantDeclaredPermissions();
        setImeState(true, true);
        ImeMainConfigActivity activity = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImeSubConfigActivityTest.click(activity, "noti");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImeNotiCenterActivity.class.getName(), next.getComponent().getClassName());
        ImeNotiCenterActivity center = Robolectric.buildActivity(ImeNotiCenterActivity.class, next).setup().get();
        assertFalse(center.isFinishing());
        assertNotNull(center.findViewById(R.id.flipper));
    }

    @Test
    public void theHomeListsTheHardKeyboardScreenOnlyWithAKeyboard() {
        grantDeclaredPermissions();
        setImeState(true, true);
        RuntimeEnvironment.setQualifiers("+nokeys");
        ImeMainConfigActivity without = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        assertNull(without.findPreference("hard_keyboard"));

        RuntimeEnvironment.setQualifiers("+qwerty");
        ImeMainConfigActivity with = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        assertNotNull(with.findPreference("hard_keyboard"));
    }

    @Test
    public void theSettingsWaitForThePermissionAnswerAndCloseOnARefusal() {
        setImeState(true, true);
        ImeMainConfigActivity asked = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        Intent request = shadowOf(asked).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertNull("nothing is shown before the answer", asked.findPreference("general_setting"));

        int[] granted = new int[names.length];
        asked.onRequestPermissionsResult(1, names, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(asked.findPreference("general_setting"));

        ImeMainConfigActivity refused = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        int[] denied = new int[names.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        refused.onRequestPermissionsResult(1, names, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("拒绝权限"));
    }

    @Test
    public void theFirstStartMovesOldUserWordsIntoTheEngine() throws Exception {
        grantDeclaredPermissions();
        setImeState(true, true);
        Application app = RuntimeEnvironment.getApplication();
        java.io.File old = new java.io.File(app.getFilesDir(), "ue_old.bin");
        java.nio.file.Files.write(old.toPath(), "keyboard\nsettings\n".getBytes("US-ASCII"));
        // A first start: no flags kept in memory from an earlier screen of this process.
        com.baidu.input.pub.ImeGlobals.featureFlags = null;

        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(old.exists());
        assertEquals(0, com.baidu.input.pub.ImeGlobals.featureFlags.readByte(1835));
        assertTrue(com.baidu.input.pub.ImeGlobals.core.PlFindUsWord("settings", 20) > 0);
    }
}
