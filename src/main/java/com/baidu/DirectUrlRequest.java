/*
 * Requests an arbitrary URL only for its content length, which NetworkRequest reports to the
 * callback as type 39.
 */
package com.baidu;

/** 获取URL文件大小的请求 */
public final class DirectUrlRequest extends NetworkRequest {

    /**
     * 构造函数
     * @param callback 回调接口
     * @param url 文件的URL
     */
    public DirectUrlRequest(UiCallback callback, String url) {
        super(callback);
        requestType = 101;
        requestUrl = url;
        setSizeOnly(true);
    }

}
