package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.R;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRecommendPrefTest {

    @Test
    public void recommendationsOpenTheServersPageOnlineAndSayWhyNotOffline() {
        ImeSubConfigActivity help = ImeSubConfigActivityTest.open(9, null);

        ImeSubConfigActivityTest.click(help, "APP_RECOMMAND");
        Intent page = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith(ResourceStrings2.uriTable[31]));
        assertTrue(page.getDataString(), page.getDataString().contains("&type=apk&ver=3&"));

        ConnectivityManager cm = (ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ImeSubConfigActivityTest.click(help, "APP_RECOMMAND");
        assertNull(shadowOf(help).getNextStartedActivity());
        assertEquals(help.getString(R.string.err_no_net), ShadowToast.getTextOfLatestToast());
    }
}
