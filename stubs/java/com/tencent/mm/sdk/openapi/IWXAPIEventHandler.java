/*
 * Stand-in for the chat app share SDK (com.tencent.mm.sdk.openapi). No other app is reached: the
 * API object records every request and response the app sends, so a share can be seen to carry
 * its text, image or emoji.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
