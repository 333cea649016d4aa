/*
 * Stand-in for the chat app share SDK (com.tencent.mm.sdk.openapi). No other app is reached: the
 * API object records every request and response the app sends, so a share can be seen to carry
 * its text, image or emoji.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/** The chat app asks for content (Req, read from the intent's extras); the app answers with Resp. */
public final class GetMessageFromWX {
    public static final int TYPE = 3;

    private GetMessageFromWX() {
    }

    public static class Req extends BaseReq {
        public Req(Bundle bundle) {
            if (bundle != null)
                fromBundle(bundle);
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
