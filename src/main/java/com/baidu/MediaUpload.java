package com.baidu;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ResourceStrings2;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity argument is the screen the upload was started from; the result goes to the
 * callback only.
 *
 * Uploads one piece of media to the share server (uriTable[16]) as a multipart post and reports
 * to the callback with the media type: type 15 a location map and 16 a picture (JPEG bytes), 17 a
 * sound recording and the graffiti types a file. On success the callback gets { "true", url,
 * code, width }, otherwise { "false" } or null; a cancelled upload reports nothing.
 */
public final class MediaUpload extends NetworkRequest {
    private static final String BOUNDARY = "6261696475696D65";

    private final byte[] payload;
    private boolean cancelled;

    public MediaUpload(UiCallback callback, ImeMultiMediaActivity activity, byte type, byte[] data) {
        super(callback);
        this.requestType = type;
        this.multipart = true;
        requestUrl = buildUrl(type, true);
        payload = buildBody(data, true);
    }

    /**
     * The file at path is read when the request is built; hasImage marks a file that holds a
     * picture.
     */
    public MediaUpload(UiCallback callback, ImeMultiMediaActivity activity, byte type, String path,
            boolean hasImage) {
        super(callback);
        this.requestType = type;
        this.multipart = true;
        requestUrl = buildUrl(type, hasImage);
        payload = buildBody(FileHelper.readFile(path, false), hasImage || type != 17);
    }

    public static final boolean needsContext() {
        return isContextMissing();
    }

    /**
     * A cancelled upload is also aborted, so no result reaches the callback.
     */
    public final void setCancelled(boolean cancel) {
        cancelled = cancel;
        setAborted(cancel);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    private static final String buildUrl(byte type, boolean hasImage) {
        StringBuilder builder = new StringBuilder(ResourceStrings2.uriTable[16]);
        builder.append(builder.indexOf("?") < 0 ? '?' : '&');
        builder.append("type").append('=').append(type);
        builder.append('&').append("img").append('=').append(hasImage ? 1 : 0);
        return builder.toString();
    }

    private static final byte[] buildBody(byte[] data, boolean image) {
        if (data == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length + 256);
            StringBuilder builder = new StringBuilder();
            builder.append("--").append(BOUNDARY).append("\r\n")
                    .append("Content-Disposition: form-data;").append("name=\"").append("file")
                    .append("\";").append("filename=\"").append("file").append("\"")
                    .append("\r\n").append("Content-Type: ")
                    .append(image ? "image/jpeg" : "application/octet-stream").append("\r\n")
                    .append("\r\n");
            bos.write(builder.toString().getBytes());
            bos.write(data);
            bos.write(("\r\n" + "--" + BOUNDARY + "--" + "\r\n").getBytes());
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final byte[] getPostBody() {
        return payload;
    }

    @Override
    protected final void handleResponse(final byte[] data) throws UnsupportedEncodingException, JSONException {
        if (cancelled || listener == null)
            return;
        String[] result;
        JSONObject json = new JSONObject(new String(data, "utf-8"));
        int status = json.optInt("status", -1);
        String url = json.optString("url", null);
        if (status >= 0 && url != null) {
            result = new String[] { "true", url, json.optString("code", null),
                    json.optString("width", null) };
        } else {
            result = new String[] { "false" };
        }
        listener.toUI(requestType, result);
    }
}
