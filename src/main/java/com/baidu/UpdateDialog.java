/*
 * Drives the update check and the download prompt. If an UpdateInstallTask is already busy, the
 * dialog finishes at once. Otherwise the constructor either shows the stored update notice, when
 * opened from a notification, or sends a version request behind a progress view. onStatus turns
 * the reply into a state: a complete, verified package opens screen 8 at once, and a reply flagged
 * in data[7] first requests a second file through PlGetGramVersion. Otherwise the state becomes
 * LVTASK_FAIL, and run then either starts the download directly or shows the prompt.
 * isRetryAllowed starts the download or repeats the version request, depending on the state.
 */
package com.baidu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.noti.NotiItem;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

import org.json.JSONObject;

/**
 * Update Dialog.
 */
public final class UpdateDialog extends AbsInstallDialog {

	public UpdateDialog(Context p, boolean isNotice, boolean autoInstall, String clvar) {
		super(p);

		DeviceEnv.initNetwork(p);
		if (UpdateInstallTask.isBusy) {
			finish();
			return;
		}
		this.autoInstall = autoInstall;
		this.fromNotice = isNotice;
		downloadInfo = new DownloadTask.TaskInfo();
		// downloadInfo describes the main package under libDir; newInfo describes a second file
		// under dataDir and is filled only by a command-67 reply.
		downloadInfo.path = ImeGlobals.libDir + ResourceStrings2.fileNames[13];
		newInfo = new DownloadTask.TaskInfo();
		newInfo.path = ImeGlobals.dataDir + ResourceStrings2.prefixTable[13];
		if (isNotice) {
			// Opening from a notice forces autoInstall, so once the version reply arrives run
			// starts the download without a second prompt.
			this.autoInstall = true;
			showNotice();
			return;
		}

		installTask = new VersionCheckRequest(this, (byte) 5, ImeGlobals.pendingCode, 0);
		installTask.connect();
		buildProgress((byte) 12, installerStrings[13]);
	}

	/**
	 * Only details is used, with each literal backslash-n turned into a line break; head and p are
	 * ignored.
	 */
	private final String buildMessage(String head, String details, Context p) {
		StringBuffer sb = new StringBuffer();
		sb.append(details.replace("\\n", "\n"));
		return sb.toString();
	}

	private boolean fromNotice;
	private boolean autoInstall;

	private NotiItem notice = null;
	private CheckBox confirmBox;

	private void showNotice() {
		if (ImeGlobals.notiManager == null) {
			finish();
			return;
		}
		notice = ImeGlobals.notiManager.getFirstOfType(16);
		if (notice == null) {
			finish();
			return;
		}
		state = START_DOWNLOAD_FILE;

		LayoutInflater factory2 = ((Activity) context).getLayoutInflater();
		final View content = factory2.inflate(R.layout.update_notice, null);
		try {
			final JSONObject jItem = new JSONObject(notice.jsonData);
			message = buildMessage(jItem.optString(NotiItem.keyNames[26]), jItem.optString(NotiItem.keyNames[27]), context);
			final TextView txt = (TextView) content.findViewById(R.id.bubble);
			txt.setText(message);
			txt.setTextSize(17.0F);
		} catch (Exception e) {
		}
		RelativeLayout item = (RelativeLayout) content.findViewById(R.id.checkbox);
		// At upgradeStatus 3 the checkbox row is hidden and confirmBox stays null, so onDismiss
		// records nothing.
		if (ImeGlobals.upgradeStatus == 3) {
			item.setVisibility(View.GONE);
		} else {
			item.setVisibility(View.VISIBLE);
			confirmBox = (CheckBox) content.findViewById(R.id.item);
		}

		final String updNow = context.getString(R.string.upgrade) + context.getString(R.string.updateNow);
		showAlert(updNow, null, content, R.string.updateNow, R.string.cancel, 0);
	}

	private DownloadTask.TaskInfo downloadInfo;
	private DownloadTask.TaskInfo newInfo;

	private void startDownload() {
		// The download runs in an UpdateInstallTask kept in ImeGlobals.uiHelper and given the
		// application context, not the dialog's; the dialog then finishes straight away.
		ImeGlobals.uiHelper = new UpdateInstallTask(downloadInfo, newInfo, context.getApplicationContext());
		ImeGlobals.uiHelper.start();
		finish();
	}

	/**
	 * A file larger than expected is deleted. A file of exactly the expected size is checked with
	 * the core's MD5 and deleted on a mismatch. A smaller or missing file is kept and reported as
	 * unverified.
	 */
	private boolean verifyFile() {
		final File tmp = new File(downloadInfo.path);
		if (tmp.length() > downloadInfo.size) {
			tmp.delete();
		} else if (tmp.length() == downloadInfo.size) {
			// check MD5
			boolean right;
			synchronized (ImeGlobals.core) {
				// A 32-byte buffer is filled by PlCheckFileMD5 and compared with the expected
				// digest by hexEquals; the lock serialises access to the shared core.
				byte[] ckSum = new byte[64 / 2];
				ImeGlobals.core.PlCheckFileMD5(downloadInfo.path, ckSum);
				right = hexEquals(ckSum, downloadInfo.md5);
			}
			if (!right) {
				tmp.delete();
				return right;
			}
			return right;
		}
		return false;
	}

	@Override
	protected final void onStatus(int command, String[] data) {
		switch (command) {
			case 67: {
				// Reply fields 1 to 3 give the second file's URL, checksum and size. Whatever the
				// reply, the state becomes LVTASK_FAIL, so run continues with the normal download
				// path.
				if (data[0].equals("T")) {
					newInfo.url = data[1];
					newInfo.md5 = data[2];
					newInfo.size = Integer.parseInt(data[3]);
				}
				state = LVTASK_FAIL;
				break;
			}
			case 5: {
				int i = 0;
				if (data != null) {
					for (; i < data.length; ++i) {
					}
				}
				// Fields used: [0] "Y" when an update exists, [2] head, [3] URL, [4] MD5, [5]
				// size, [6] details, and [7] "Y" to fetch the second file first. Any other first
				// field ends in END_DOWNLOAD_FILE. A non-numeric size throws NumberFormatException
				// out of this method.
				if (data == null || !"Y".equals(data[0])) {
					state = END_DOWNLOAD_FILE;
					break;
				}

				downloadInfo.url = data[3];
				downloadInfo.md5 = data[4];
				downloadInfo.size = Integer.parseInt(data[5]);
				message = buildMessage(data[2], data[6], context);

				// A complete, verified download skips downloading: notification 51 is cancelled
				// and screen 8 opens on the file.
				if (verifyFile()) {
					final NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					noti.cancel(51);
					ActivityIntents.openScreen(context, (byte) 8, downloadInfo.path);
					state = LVTASK_SUCC;
					return;
				} else if (data[7].equals("Y")) {
					int gVer;
					synchronized (ImeGlobals.core) {
						gVer = ImeGlobals.core.PlGetGramVersion();
					}
					state = FETCH_GRAM;
					installTask = new VersionCheckRequest(this, (byte) 67, gVer, 6);
					installTask.connect();
					return;
				}

				state = LVTASK_FAIL;
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected boolean isRetryAllowed(int cmd) {
		if (state == LVTASK_FAIL) {
			startDownload();
			return false;
		}
		if (state == START_DOWNLOAD_FILE) {
			installTask = new VersionCheckRequest(this, (byte) 5, ImeGlobals.pendingCode, 0);
			installTask.connect();
			buildProgress((byte) 12, installerStrings[13]);
			return false;
		}
		return true;
	}

	@Override
	protected void onSkip() {
		super.onSkip();
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Only for a notice with its checkbox shown: a checked box stores the notice version under
		// key 1883 in featureFlags.
		if (confirmBox != null && fromNotice) {
			if (confirmBox.isChecked() && notice != null) {
				// store the notice version in the settings
				ImeGlobals.featureFlags.writeShort(1883, notice.version);
			}
		}
		super.onDismiss(dialog);
	}

	@Override
	public void run() {
		if (!active) {
			return;
		}
		// LVTASK_FAIL either starts the download in auto-install mode or shows the prompt, which
		// reuses the notice layout with its checkbox row hidden.
		if (state == LVTASK_FAIL) {
			dismissProgress(false);
			if (autoInstall) {
				startDownload();
				return;
			}

			final View content = ((Activity) context).getLayoutInflater().inflate(R.layout.update_notice, null);
			final TextView txt = (TextView) content.findViewById(R.id.bubble);
			txt.setText(message);
			txt.setTextSize(17.0F);
			RelativeLayout item = (RelativeLayout) content.findViewById(R.id.checkbox);
			item.setVisibility(View.GONE);

			final String updNow = context.getString(R.string.upgrade) + context.getString(R.string.updateNow);
			showAlert(updNow, null, content, R.string.updateNow, R.string.cancel, 0);
			return;
		}
		super.run();
	}

	private static final byte START_DOWNLOAD_FILE = 0;

	private static final byte END_DOWNLOAD_FILE = 5;

	private static final byte LVTASK_FAIL = 25;

	private static final byte LVTASK_SUCC = 1;
	private static final byte FETCH_GRAM = 31;

}
