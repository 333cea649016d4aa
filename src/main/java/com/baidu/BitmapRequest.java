/*
 * Downloads an image whose URI is a base address (chosen by ImeGlobals.isSelectMode) plus a key,
 * and decodes it into a Bitmap held by the request. It then signals the callback with type 1 and
 * "true"; callers read the image with getBitmap and release it with clear.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.ByteArrayInputStream;

/** 配置位图文件请求 */
public final class BitmapRequest extends NetworkRequest {
    private Bitmap bitmap;

    public BitmapRequest(UiCallback callback, String key) {
        super(callback);
        requestType = 1;
        requestUrl = ResourceStrings2.uriTable[ImeGlobals.isSelectMode ? 35 : 28] + key;
    }

    /**
     * Recycles the held bitmap unless it is already recycled; getBitmap returns null afterwards.
     */
    public final void clear() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    @Override
    protected final void handleResponse(final byte[] data) {
        if (data != null && data.length > 0) {
            if (bitmap != null) {
                clear();
            }
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            if (listener != null) {
                listener.toUI(1, new String[] { "true" });
            }
        }
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }
}
