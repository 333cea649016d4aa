/*
 * Stand-in for the chat app share SDK (com.tencent.mm.sdk.openapi). No other app is reached: the
 * API object records every request and response the app sends, so a share can be seen to carry
 * its text, image or emoji.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** The image is kept as PNG bytes, taken when the object is made (the caller may recycle it later). */
public class WXImageObject implements IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            imageData = out.toByteArray();
        }
    }
}
