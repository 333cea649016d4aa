package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.baidu.input.multimedia.qrcode.ScanHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The QR scanner: a camera frame showing a QR code is decoded and its text handed to the QR result
 * screen (ImeMultiMediaActivity type 4).
 */
@RunWith(RobolectricTestRunner.class)
public class ImeCaptureActivityTest {

    /** An NV21 frame whose luminance plane shows the QR code of text in its middle. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        int left = (width - matrix.getWidth()) / 2, top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                if (matrix.get(x, y))
                    frame[(top + y) * width + left + x] = 0;
        return frame;
    }

    @Test
    public void aFrameWithAQrCodeOpensTheResultScreenWithItsText() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ImeCaptureActivity.class)
                .putExtra("key", 48424);
        ImeCaptureActivity capture = Robolectric.buildActivity(ImeCaptureActivity.class, start).setup().get();
        ScanHandler handler = ReflectionHelpers.getField(capture, "scanHandler");
        Camera camera = ReflectionHelpers.getField(handler, "camera");
        assertNotNull("the scanner opened the camera", camera);
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(qrFrame("hello QR 123", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(ImeMultiMediaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getByteExtra("type", (byte) 0));
        assertEquals("hello QR 123", new String(next.getByteArrayExtra("param")));
    }

    @Test
    public void noCodeWithinThirtySecondsOpensTheResultScreenEmpty() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ImeCaptureActivity.class)
                .putExtra("key", 48424).putExtra("again", true);
        ImeCaptureActivity capture = Robolectric.buildActivity(ImeCaptureActivity.class, start).setup().get();
        ScanHandler handler = ReflectionHelpers.getField(capture, "scanHandler");
        Camera camera = ReflectionHelpers.getField(handler, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));

        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(ImeMultiMediaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, next.getByteArrayExtra("param"));
        assertEquals(false, next.getBooleanExtra("init", true));
        assertEquals(true, shadowOf(camera).isReleased());
    }
}
