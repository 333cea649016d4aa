/*
 * Parses two resource files one after the other and reports both outcomes. The constructor starts
 * FileParseTask mode 1. onUiEvent stores each result and sets state 20. After result type 1, run()
 * starts mode 2; after type 2, it shows a summary with one success or failure line per file.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ResourceStrings2;

public class ResourceUpdateDialog extends AbsInstallDialog {
	private int resultType;
	private int resultValue;
	private int savedResult = 0;

	public ResourceUpdateDialog(Context c) {
		super(c);
		title = installerStrings[23];
		buildProgress(title, installerStrings[24] + installerStrings[19]);
		new FileParseTask(this, (byte) 1, ResourceStrings2.fileNames[8]
				+ ResourceStrings2.fileNames[5], false).start();
	}

	protected void onUiEvent(int param, int value) {
		state = 20;
		resultType = param;
		resultValue = value;
	}

	public final void run() {
		if (!active)
			return;

		if (state == 20) {
			if (resultType == 1) {
				// The first result is kept because resultValue is overwritten by the second parse;
				// a positive value counts as success and selects string 25.
				savedResult = resultValue;
				title = installerStrings[23];
				buildProgress(title, installerStrings[24]
						+ installerStrings[20]);
				new FileParseTask(this, (byte) 2, ResourceStrings2.fileNames[8]
						+ ResourceStrings2.fileNames[6], false).start();
			} else if (resultType == 2) {
				int value = resultValue;
				StringBuffer sb = (new StringBuffer())
						.append(installerStrings[19])
						.append(
								savedResult > 0 ? installerStrings[25]
										: installerStrings[26]).append('\n')
						.append(installerStrings[20])
						.append(
								value > 0 ? installerStrings[25]
										: installerStrings[26]);
				showAlert(installerStrings[23], sb.toString(), null, 0, 0,
						R.string.btn_confirm_ok);
				dismissProgress(false);
			}
		} else
			super.run();
	}
}
