package com.baidu;

import android.graphics.Bitmap;

import com.baidu.input.pub.ImeGlobals;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares a theme or skin: asks the share server (the url carries the theme's kind, name and
 * token) for the text to send, and writes the preview picture to sharePath as a PNG for the share
 * intent to attach. The callback gets request type 50 with { "success", text }, { "fail" } when
 * the server refuses or the picture cannot be written, and null when the request fails.
 */
public final class ShareImageTask extends NetworkRequest {
    /**
     * The picture of the last share, in the data folder so other apps can read it.
     */
    public static String sharePath = null;

    private Bitmap bitmap;

    public ShareImageTask(UiCallback callback, String url, Bitmap bitmap) {
        super(callback);
        requestType = 50;
        requestUrl = url;
        this.bitmap = bitmap;
    }

    @Override
    protected final void handleResponse(final byte[] data) throws UnsupportedEncodingException, JSONException {
        if (listener == null) {
            return;
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        int status = json.optInt("status", -1);
        String text = json.optString("msg", null);
        if (status < 0 || text == null || !savePicture()) {
            listener.toUI(requestType, new String[] { "fail" });
            return;
        }
        listener.toUI(requestType, new String[] { "success", text });
    }

    private final boolean savePicture() {
        if (bitmap == null || ImeGlobals.dataDir == null) {
            return false;
        }
        String path = ImeGlobals.dataDir + "share.png";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return false;
            }
            out.flush();
            sharePath = path;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
