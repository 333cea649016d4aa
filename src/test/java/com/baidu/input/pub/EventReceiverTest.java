package com.baidu.input.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The multimedia screen's result broadcast (com.baidu.input.mm) as the keyboard takes it. */
@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void receiverRegisteredAsTheServiceDoes() {
        ImeGlobals.resetPendingState();
        ImeGlobals.hasPendingResult = false;
        app.registerReceiver(new EventReceiver(), new IntentFilter("com.baidu.input.mm"));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent.setAction("com.baidu.input.mm"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUploadedImagesLinkAndCodeWaitToBeTyped() {
        send(new Intent().putExtra("result", (byte) 1).putExtra("url", "http://127.0.0.1:8765/i/7")
                .putExtra("verify_code", " code 12").putExtra("til_str", "pic").putExtra("ttl_notie", "480px")
                .putExtra("oriChanged", true));

        assertTrue(ImeGlobals.hasPendingResult);
        assertTrue(ImeGlobals.isLearning);
        assertEquals(" code 12", ImeGlobals.pendingPrefix);
        assertEquals("480px", ImeGlobals.pendingSuffix);
        assertEquals("http://127.0.0.1:8765/i/7", ImeGlobals.takePendingPayload());
    }

    @Test
    public void aPictureResultHandsOverThePicturePath() {
        send(new Intent().putExtra("result", (byte) 2).putExtra("pic_path", "/sdcard/baidu/ime/mm/p.png"));

        assertTrue(ImeGlobals.hasPendingResult);
        assertEquals("/sdcard/baidu/ime/mm/p.png", ImeGlobals.takePendingPayload());
    }

    @Test
    public void aCancelledScreenLeavesTheFalseMarkAndALinkResultWithoutAUrlLeavesNothing() {
        send(new Intent().putExtra("result", (byte) 0));
        assertTrue(ImeGlobals.hasPendingResult);
        assertEquals("false", ImeGlobals.takePendingPayload());

        send(new Intent().putExtra("result", (byte) 1));
        assertFalse(ImeGlobals.hasPendingResult);
    }
}
