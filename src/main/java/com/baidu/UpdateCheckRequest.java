/*
 * Builds an update-check URL that carries an auto_check parameter. It reports the JSON reply's
 * filesize, dlink, token and name fields, in that order, as type 72; missing fields become empty
 * strings.
 */
package com.baidu;

import org.json.JSONException;
import org.json.JSONObject;

/** 自动更新检查请求 */
public final class UpdateCheckRequest extends NetworkRequest {

    /**
     * {@link UiCallback}
     * @param callback
     * @param url
     * @param autoCheck 是否自动检查更新
     */
    public UpdateCheckRequest(UiCallback callback, String url, int autoCheck) {
        super(callback);
        requestType = 72;
        // With a null URL, requestUrl stays null.
        if (url == null) {
            return;
        }
        StringBuilder builder = new StringBuilder(url);
        // A separator is added only when the URL does not already end with one, e.g. "h/p" gives
        // "h/p?auto_check=1" and "h/p?a=2" gives "h/p?a=2&auto_check=1".
        if (!url.endsWith("?") && !url.endsWith("&")) {
            if (url.indexOf('?') >= 0) {
                builder.append('&');
            } else {
                builder.append('?');
            }
        }
        builder.append("auto_check=").append(autoCheck);
        requestUrl = builder.toString();
    }

    @Override
    protected final void handleResponse(final byte[] data) throws JSONException {
        if (listener == null) {
            return;
        }
        String[] result = null;
        String content = new String(data);
        JSONObject json = new JSONObject(content);
        result = new String[] { json.optString("filesize"), json.optString("dlink"), json.optString("token"),
                json.optString("name") };
        listener.toUI(requestType, result);
    }
}
