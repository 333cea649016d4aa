/*
 * Asks whether to reset the data of installType; the message is infoTexts[53 + type - 1], so type
 * 1 shows entry 53. isRetryAllowed swaps the alert for a progress view and starts ResetDataTask.
 * onUiEvent then closes everything and writes 0 to feature flag 2421.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public class InstallConfirmDialog extends AbsInstallDialog {
	private int installType;

	public InstallConfirmDialog(Context c, byte type, String key) {
		super(c);
		context = c;
		installType = type;
		showAlert(key, ResourceStrings2.infoTexts[53 + installType - 1], null,
				R.string.btn_yes_ok, R.string.btn_no_cancel, 0);
	}

	protected boolean isRetryAllowed(final int param) {
		dismissAlert();
		showCancelButton = false;
		buildProgress(installerStrings[40],
				ResourceStrings2.infoTexts[27]);
		new ResetDataTask(this, context, installType).start();
		return false;
	}

	protected void onUiEvent(int type, int value) {
		dismissProgress(false);
		finish();
		ImeGlobals.featureFlags.writeLong((short) 2421, 0L);
	}
}
