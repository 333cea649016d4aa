/*
 * Fetches a URL with the short 5 s timeout and hands the whole reply, decoded as UTF-8, to the
 * callback as a single string under the caller's request type.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;

/**
 * 以文本形式返回结果的请求
 *
 */
public final class TextRequest extends NetworkRequest {

    public TextRequest(UiCallback callback, byte op, String url) {
        super(callback);
        requestType = op;
        requestUrl = url;
        useLongTimeout = false;
    }

    @Override
    protected final void handleResponse(final byte[] data) throws UnsupportedEncodingException {
        String result = new String(data, "UTF-8");
        if (listener != null) {
            listener.toUI(requestType, new String[] { result });
        }
    }
}
