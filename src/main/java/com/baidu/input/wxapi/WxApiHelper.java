/*
 * Wraps the WeChat SDK for sending emoji messages and answering WeChat's requests with text,
 * images or emoji. init must run first: it loads the app id from resources once, creates the
 * shared API object once and registers the app. Each send or respond method re-registers,
 * returning false when the API is missing, then builds a WXMediaMessage and sends it. Responses
 * reuse the transaction id from the incoming request bundle, while sendEmoji makes a new one from
 * a timestamp.
 */
package com.baidu.input.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

public class WxApiHelper {
	
	public static IWXAPI api;
	private static String  APP_ID;
	public static Handler handler; 
	/**
	 * Clears the two ImeGlobals flags; sendEmoji sets isLogged to true.
	 */
	public static Runnable resetTask;
	/**
	 * A len of -1 means the whole file. Returns null for a null name, a missing file, a negative
	 * offset, a non-positive length or a range past the end, e.g. offset 90 with len 20 on a
	 * 100-byte file.
	 */
	private static final byte[] readFileBytes(String fileName, int offSet,
            int len) {
        if (fileName == null)return null; 
        File srcFile = new File(fileName);
        
        if (!srcFile.exists())return null;
        if (len == -1) { // whole file
            len = (int) srcFile.length();
        }
        if (offSet < 0 || len <= 0) {
            return null;
        }
		if  (!((offSet + len) <= (int) srcFile.length())) return null;
        RandomAccessFile srcRaf; 
        byte curPackData[] = new byte[len];
        try {
            srcRaf = new RandomAccessFile(fileName, "r");
        } catch (Exception e) {
            return null;
        }
        try {
            srcRaf.seek(offSet);
            srcRaf.readFully(curPackData);
            srcRaf.close();
        } catch (Exception e) {
            // a failed read still hands back the (possibly partly filled) buffer
            return curPackData;
        }
        return curPackData;
    }

	/**
	 * Handler and resetTask are rebuilt on every call, and new Handler() binds to the calling
	 * thread's Looper.
	 */
	public static final synchronized void init(Context context) {
		if (APP_ID == null) {
			Context appContext = context.getApplicationContext();
			APP_ID = appContext.getResources().getString(R.string.app_id);
		}
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, APP_ID, false);
		}
		handler = new Handler();
		resetTask = new Runnable() {
			@Override
			public void run() {
				ImeGlobals.isLogged = false;
				ImeGlobals.isCandidateShown = false;
			}
		};
		registerApp();
	}

	/**
	 * Every public send and respond method calls this first, so a null api makes them return false
	 * instead of failing.
	 */
	public static final boolean registerApp() {
		if (api != null) {
			return api.registerApp(APP_ID);
		}
		return false;
	}

	public static final boolean sendEmoji(String gifPath, String imgPath) {
		if (!registerApp()) {
			return false;
		}
		WXMediaMessage msg = buildEmojiMessage(gifPath, imgPath);
		if (msg == null) {
			return false;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("emoji");
		req.message     = msg;
		req.scene       = 0;
		api.sendReq(req);
		
		// Set only after the request is handed to the SDK.
		ImeGlobals.isLogged = true;
		return true;
	}

	/**
	 * Returns null unless both files exist. The whole image file becomes the thumbnail bytes; an
	 * empty image gives length 0, so readFileBytes returns null thumbData.
	 */
	private static WXMediaMessage buildEmojiMessage(String gifPath, String imgPath) {
		
		File gifFile = new File(gifPath);
		if (gifFile != null){
			if (!gifFile.exists()) return null;
		}
			
		File imgFile= new File(imgPath);
		if (imgFile != null){
			if (!imgFile.exists()) return null;
		}
		
		WXEmojiObject emoji = new WXEmojiObject();
		emoji.emojiPath = gifPath;
		
		WXMediaMessage wxMessge = new WXMediaMessage(emoji);
			
		File thumbFile = new File(imgPath);
		long len = thumbFile.length();
		wxMessge.thumbData = readFileBytes(imgPath, 0, (int)len);
		return wxMessge;
	}
	public static final boolean respondWithText(String msg, String desc,
			Bundle bundle) {
		if (!registerApp()) {
			return false;
		}

		WXTextObject  textObj = new WXTextObject();
		textObj.text = msg;
		WXMediaMessage msgMedia = new WXMediaMessage(textObj);
		msgMedia.description = desc;
		
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		// Taking the transaction from the incoming request lets WeChat pair this response with it.
		resp.transaction = getTransaction(bundle);
		resp.message = msgMedia;

		api.sendResp(resp);
		return true;
	}

	public static final boolean respondWithImage(Bitmap image, Bundle bundle) {
		if (!registerApp()) {
			return false;
		}

		WXImageObject imgObj = new WXImageObject(image);
		WXMediaMessage msgMedia = new WXMediaMessage();
		msgMedia.mediaObject = imgObj;

		// Only the 150×150 scaled copy is recycled here; the caller's bitmap is sent as the image
		// and left alone.
		Bitmap bmp = Bitmap.createScaledBitmap(image, 150, 150, true);
		byte[] bmpData = bmpToByteArray(bmp, true);
		msgMedia.thumbData = bmpData;
		bmp.recycle();

		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		resp.transaction = getTransaction(bundle);
		resp.message = msgMedia;
		api.sendResp(resp);
		return true;
	}
	private static String buildTransaction(final String type) {
		// Appends the current millisecond time, e.g. "emoji" becomes "emoji" plus the timestamp
		// digits; a null type gives the bare timestamp.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) :type + System.currentTimeMillis();
	}
	
	public static final boolean respondWithEmoji(String gifPath, String imgPath,
			Bundle bundle) {
		if (!registerApp()) {
			return false;
		}

		WXMediaMessage msg = buildEmojiMessage(gifPath, imgPath);
		if (msg == null){
			return false;
		}
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		resp.transaction = getTransaction(bundle);
		resp.message = msg;
		api.sendResp(resp);
		return true;
	}

	private static byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// The bitmap is recycled only after compress has written its pixels into the stream.
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (final Exception e) {
			;
		}

		return result;
	}

	private static String getTransaction(final Bundle bundle) {
		final GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
		return req.transaction;
	}

	/**
	 * Needs init first, since api is used here without the null check the other methods go
	 * through.
	 */
	public static final void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		api.handleIntent(intent, handler);
	}

}
