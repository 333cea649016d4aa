/*
 * Checks the cell version through a dialog. If upgradeStatus is not positive, the constructor
 * shows a fixed alert. Otherwise it reads the current cell and system versions from the core and
 * starts a VersionCheckRequest behind a progress view. onStatus only records a new state, and
 * sometimes a message, from a request result. run turns that state into an alert and passes any
 * state it does not handle to super.run(). A "T" reply chains a LogUploadTask that reuses the same
 * version pair.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public class CellVersionDialog extends AbsInstallDialog {

	public CellVersionDialog(Context src) {
		super(src);

		DeviceEnv.initNetwork(src);
		// With no positive upgradeStatus no request is made: the state becomes 1 and the alert
		// offers only an acknowledge button.
		if (ImeGlobals.upgradeStatus > 0) {
			loadCellVersion();
			return;
		}
		state = 1;
		buildAlert((byte) 51, installerStrings[57], 0, 0, R.string.iknow);
	}

	private void loadCellVersion() {
		// Both versions are stored in fields so that onStatus can hand the same pair to
		// LogUploadTask.
		cellVersion = ImeGlobals.core.PlCellGetVer(1);
		sysVersion = ImeGlobals.core.PlCellGetSysVER();

		state = SENSE_CHECKING;
		buildProgress((byte) 51, ResourceStrings2.getInfoText((byte) 21));
		installTask = new VersionCheckRequest(this, (byte) 31, cellVersion, sysVersion);
		installTask.connect();
	}

	private int sysVersion;
	private int cellVersion;

	@Override
	protected final void onStatus(int cmd, String[] data) {
		switch (cmd) {
			case 32:
				state = SENSE_INSTALLED;
				break;
			case 31:
				// A first field of "T" continues with the log upload; any other reply makes
				// data[1] the text that run shows.
				if (data[0].equals("T")) {
					installTask = new LogUploadTask(this, cellVersion, sysVersion);
					installTask.connect();
				} else {
					state = NO_DET_CELL;
					message = data[1];
				}
				break;
		}
	}

	@Override
	public void run() {
		if (!active) {
			return;
		}
		switch (state) {
			case SENSE_INSTALLED:
				dismissProgress(true);
				state = 1;
				buildAlert((byte) 51, context.getString(R.string.isnot), 0, 0, R.string.iknow);
				// The shared notification manager is created and loaded on first use, so
				// removeByType works even if nothing created it earlier.
				if (ImeGlobals.notiManager == null) {
					ImeGlobals.notiManager = new NotiManager(context.getApplicationContext());
					ImeGlobals.notiManager.loadRecords();
				}
				ImeGlobals.notiManager.removeByType(12, 0, null);
				break;
			case NO_DET_CELL:
				dismissProgress(true);
				state = 1;
				buildAlert((byte) 51, message, 0, 0, R.string.iknow);
				break;
			default:
				super.run();
		}
	}

	private static final byte NO_DET_CELL = 29;
	private static final byte SENSE_CHECKING = 41;

	private static final byte SENSE_INSTALLED = 28;

}
