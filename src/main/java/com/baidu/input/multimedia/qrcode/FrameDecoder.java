/*
 * Turns one camera preview frame into decoded text. It copies the luminance bytes of the central
 * region into opaque grey ARGB pixels and passes that buffer to the barcode decoder. It then
 * chooses between a GB2312 and a UTF-8 reading of the decoded bytes. On success it posts message 0
 * with the string to the handler; on failure it posts message 1 after 200 ms, which ScanHandler
 * answers by requesting another one-shot frame. clean() nulls the buffer, so any later frame
 * returns at once.
 */
package com.baidu.input.multimedia.qrcode;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.barcode;

public final class FrameDecoder implements Camera.PreviewCallback {

    private Handler handler;
    /**
     * Holds width*height pixels of the preview, is reused across frames and is replaced only by a
     * larger array.
     */
    private int[] pixelBuffer;
    private barcode decoder;

    public FrameDecoder(Handler handler1, Camera camera, Rect regionRect) {
        decoder = new barcode(); 
        handler = handler1;
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        pixelBuffer = new int[width * height];
    }

    public final void clean() {
        pixelBuffer = null;
    }

    public final void onPreviewFrame(byte[] data, Camera camera) {
        if (pixelBuffer == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        int total = width * height;
        // The preview size is read again per frame because it may differ from the size seen in the
        // constructor.
        if (total > pixelBuffer.length) {
            pixelBuffer = new int[total];
        }
        // border effect, only scan central square
        int ystart = height / 5;
        // Example: a 640x480 preview converts rows 96..383 and columns 128..511; pixels outside
        // keep what the buffer already held, which is zero in a freshly allocated array.
        int yend = height * 4 / 5;
        int xstart = width / 5;
        int xend = width * 4 / 5;
        int yindex;
        int index;
        for (int y = ystart; y < yend; y++) {
            yindex = y * width;
            for(int x = xstart; x < xend; x++) {
                index = x + yindex;
                // The first width*height bytes are taken as luminance, as in the default NV21
                // preview layout; each becomes an opaque grey pixel, e.g. b=0x80 gives 0xFF808080.
                int b = data[index] & 0xff;
                pixelBuffer[index] = 0xff000000 | ((b << 16) + (b << 8) + b);
            }
        }
        byte[] textbytes = new byte[1500];
        String result = null;
        byte[] strings;
        // The code treats a positive return as success, reads it as the byte count written to
        // textbytes and drops the final byte (size-1) when building strings.
        int size = decoder.decode(pixelBuffer, textbytes, width, height);
        if (size > 0) {
            try {
                String gb2312 = new String(textbytes, 0, size - 1, "GB2312");
                String utf8 = new String(textbytes, 0, size - 1, "UTF-8");
                strings = gb2312.getBytes("GB2312");
                int undecoded = 0;
                // Scores the GB2312 reading by re-encoding it. A byte above 160 starts a two-byte
                // character and skips its partner. A byte below 32, or '?' (the usual replacement
                // for unmappable characters), counts as undecoded.
                for(int i = 0; i < strings.length; i++) { // general consistency check
                    int code = strings[i]&0xff;
                    if(code > 160) {
                        if(code < 160 || code > 215) undecoded++;
                        i++; // double byte
                    }
                    else if(code >= 32 && code != '?') continue;
                    else undecoded++; // control code or undecoded character
                }

                strings=utf8.getBytes("GB2312");
                int undecoded1 = 0;
                for(int i = 0; i < strings.length; i++) { // general consistency check
                    int code = strings[i]&0xff;
                    if(code > 160) {
                        if(code < 160 || code > 215) undecoded1++;
                        i++; // double byte
                    }
                    else if(code >= 32 && code != '?') continue;
                    else undecoded1++; // control code or undecoded character
                }

                // use the one with lower number of undecoded characters
                result = undecoded >= undecoded1? utf8:gb2312; 
                // Ties go to the UTF-8 reading; the chosen text is trimmed and carriage returns
                // are removed.
                result = result.trim();
                result = result.replace("\r", "");
            } catch (Exception e) {
            }
            // If anything above threw, result stays null and message 0 still carries null to the
            // handler.
            Message message = handler.obtainMessage(0, result);
            message.sendToTarget();
            return;
        }
        else {
            Message message = handler.obtainMessage(1);
            handler.sendMessageDelayed(message, 200);
            return;
        }
    }
}
