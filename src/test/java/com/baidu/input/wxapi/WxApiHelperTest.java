package com.baidu.input.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.baidu.EmojiManager;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Emoji shared into the chat app through WxApiHelper, answering the chat app's request. */
@RunWith(RobolectricTestRunner.class)
public class WxApiHelperTest {
    private WXAPIFactory.RecordingApi api;

    @Before
    public void chatAppApiReady() {
        ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        WxApiHelper.api = null;
        WxApiHelper.init(RuntimeEnvironment.getApplication());
        api = (WXAPIFactory.RecordingApi) WxApiHelper.api;
    }

    /** The screen the chat app opened, with its request's transaction in the extras. */
    private static Activity askedBy(String transaction) {
        Intent intent = new Intent();
        intent.putExtra("_wxapi_basereq_transaction", transaction);
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    @Test
    public void aTextEmojiAnswersTheChatAppsRequestWithItsText() {
        new EmojiManager(RuntimeEnvironment.getApplication()).shareEmojiKey("(^_^)", askedBy("t42"));

        assertEquals(1, api.sentResponses.size());
        GetMessageFromWX.Resp resp = (GetMessageFromWX.Resp) api.sentResponses.get(0);
        assertEquals("t42", resp.transaction);
        assertEquals("(^_^)", ((WXTextObject) resp.message.mediaObject).text);
    }

    @Test
    public void anEmojiWhoseFilesAreMissingIsNotSent() {
        assertFalse(WxApiHelper.sendEmoji("/nonexistent/a.gif", "/nonexistent/a.png"));
        assertTrue(api.sentRequests.isEmpty());
        assertFalse(ImeGlobals.isLogged);
    }
}
