/*
 * Runs two FileDecodeTask stages in sequence and then shows one alert summarising both. onUiEvent
 * records each stage's result and sets state 21; run() then starts stage 2 after stage 1, or
 * builds the summary after stage 2.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.R;
import com.baidu.input.pub.ResourceStrings2;

public class UpdateCheckDialog extends AbsInstallDialog {
	/**
	 * Keeps stage 1's result until stage 2 finishes, when it chooses the first summary line.
	 */
	private int firstStageSize = 0;
	private int stage;
	private int stageResult;

	public UpdateCheckDialog(Context context) {
		super(context);
		title = installerStrings[17];
		buildProgress(title, installerStrings[18] + installerStrings[19]);
		(new FileDecodeTask(this, (byte) 1, ResourceStrings2.fileNames[8]
				+ ResourceStrings2.fileNames[5])).start();
	}

	@Override
	protected void onUiEvent(int stage, int stageResult) {
		state = 21;
		this.stage = stage;
		this.stageResult = stageResult;
	}

	@Override
	public void run() {
		if (!active)
			return;
		if (state == 21) {
			if (stage == 1) {
				firstStageSize = stageResult;
				title = installerStrings[17];
				buildProgress(title, installerStrings[18]
						+ installerStrings[20]);
				(new FileDecodeTask(this, (byte) 2,
						ResourceStrings2.fileNames[8]
								+ ResourceStrings2.fileNames[6])).start();
			} else if (stage == 2) {
				StringBuffer sb = new StringBuffer();
				sb.append(installerStrings[19]);
				// A result above zero picks the success text: for results 0 and 5 the first line
				// gets entry 22 and the second entry 21.
				sb.append(firstStageSize > 0 ? installerStrings[21]
						: installerStrings[22]);
				sb.append('\n');
				sb.append(installerStrings[20]);
				sb.append(stageResult > 0 ? installerStrings[21]
						: installerStrings[22]);
				showAlert(installerStrings[17], sb.toString(), null, 0, 0,
						R.string.ok);
			}
		} else {
			super.run();
		}
	}
}
