/*
 * Routes broadcasts for the input method. The "com.baidu.input.mm" action is turned into a pending
 * payload in ImeGlobals. Package added or changed events log the package data string. Any other
 * action asks the attached ImeService to save to its core, and does nothing when the receiver was
 * built without one.
 */
package com.baidu.input.pub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.UpdateDownloadDialog;
import com.baidu.input.ImeService;

public final class EventReceiver extends BroadcastReceiver
{
	private ImeService imeService;

	public EventReceiver()
	{
		// do nothing
	}

	public EventReceiver(ImeService imeService) {
		this.imeService = imeService;
	}

	private final void handleResult(Intent intent) {
        byte result = intent.getExtras().getByte("result", (byte)0);
        // This is set before the switch, so it changes even when the result code is then ignored.
        ImeGlobals.isLearning = intent.getExtras().getBoolean("oriChanged", false);
        String url = null;
        String verifyCode = null;
        String tilStr = null;
        String ttlNotice = null;
        String locationStr = null;
        String picPath = null;
        // Codes other than 0, 1 and 2 return without storing a payload.
        switch (result) {
            default:
                return;
            case 0:
                // Code 0 stores the literal text "false" as the url and leaves every other field
                // null.
                url = "false";
                break;
            case 1:
                // Code 1 needs a url extra; without it nothing is stored. Its other extras are
                // read with the keys exactly as written, including "ttl_notie".
                if (intent.getExtras().getString("url") != null) {
                    url = intent.getStringExtra("url");
                    verifyCode = intent.getStringExtra("verify_code");
                    tilStr = intent.getStringExtra("til_str");
                    ttlNotice = intent.getStringExtra("ttl_notie");
                } else {
                    return;
                }
                break;
            case 2:
                locationStr = intent.getStringExtra("location_str");
                picPath = intent.getStringExtra("pic_path");
                break;
        }
        ImeGlobals.setPendingPayload(result, url, verifyCode, tilStr, ttlNotice, picPath, locationStr);
    }

	@Override
	public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Any action other than "com.baidu.input.mm" and the two package events reaches the
            // save2Core branch.
            if (!action.equals("com.baidu.input.mm")) {
                if ((action.equals("android.intent.action.PACKAGE_ADDED"))
                        || (action.equals("android.intent.action.PACKAGE_CHANGED"))) {
                    String pkgName = intent.getDataString();
                    UpdateDownloadDialog.appendToLog(pkgName);
                } else if (imeService != null) {
                    imeService.save2Core(true);
                }
            } else {
                handleResult(intent);
            }
        }
    }
}
