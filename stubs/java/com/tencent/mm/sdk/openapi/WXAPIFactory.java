/*
 * Stand-in for the chat app share SDK (com.tencent.mm.sdk.openapi). No other app is reached: the
 * API object records every request and response the app sends, so a share can be seen to carry
 * its text, image or emoji.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class WXAPIFactory {
    /** Extras of an intent from the chat app: the command type and the transaction. */
    static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
    static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new RecordingApi(appId);
    }

    /**
     * Sends nothing to another app. Requests and responses are kept in sentRequests and
     * sentResponses once an app id is registered; before that they are refused.
     */
    public static final class RecordingApi implements IWXAPI {
        public final List<BaseReq> sentRequests = new ArrayList<BaseReq>();
        public final List<BaseResp> sentResponses = new ArrayList<BaseResp>();
        private final String appId;
        private String registeredAppId;

        RecordingApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId == null || appId.length() == 0)
                return false;
            if (this.appId != null && this.appId.length() > 0 && !this.appId.equals(appId))
                return false;
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (registeredAppId == null || req == null)
                return false;
            sentRequests.add(req);
            return true;
        }

        @Override
        public boolean sendResp(BaseResp resp) {
            if (registeredAppId == null || resp == null)
                return false;
            sentResponses.add(resp);
            return true;
        }

        /** Hands a content request from the chat app to the handler; other intents are not its. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null)
                return false;
            Bundle extras = intent.getExtras();
            if (extras == null || extras.getInt(KEY_COMMAND_TYPE, 0) != GetMessageFromWX.TYPE)
                return false;
            handler.onReq(new GetMessageFromWX.Req(extras));
            return true;
        }
    }
}
