/*
 * Posts a caller-supplied byte body to a fixed URI, with the reset status appended to the URL as
 * "sp". The reply goes through the base JSON status parser.
 */
package com.baidu;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * 通过Post方式上送数据
 */
public final class PostDataRequest extends NetworkRequest {
    private byte[] body;// 上送的数据

    /**
     * {@link UiCallback}
     * @param param 上送的数据
     */
    public PostDataRequest(UiCallback callback, byte[] param) {
        super(callback);
        body = param;
        requestUrl = ResourceStrings2.uriTable[13];
        requestUrl += ("sp=" + (int) ImeGlobals.resetStatus);
    }

    @Override
    protected final byte[] getPostBody() {
        return body;
    }
}
