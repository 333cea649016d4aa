/*
 * Stand-in for the chat app share SDK (com.tencent.mm.sdk.openapi). No other app is reached: the
 * API object records every request and response the app sends, so a share can be seen to carry
 * its text, image or emoji.
 */
package com.tencent.mm.sdk.openapi;

/** A message the app sends to the chat app; scene 0 is a chat session. */
public final class SendMessageToWX {
    public static final int TYPE = 2;

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
