package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.input.ImeAccountActivity;
import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.ImeMainConfigActivityTest;
import com.baidu.input.ImeSubConfigActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountPrefTest {

    @Test
    public void signedOutTheAccountEntryOpensTheSignInForm() {
        ImeMainConfigActivityTest.grantDeclaredPermissions();
        ImeMainConfigActivityTest.setImeState(true, true);
        ImeMainConfigActivity home = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.suppressFinishOnStop = false;

        ImeSubConfigActivityTest.click(home, "account");

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ImeAccountActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getByteExtra("type", (byte) 0));
        assertTrue("home stays behind the form", home.suppressFinishOnStop);
    }
}
