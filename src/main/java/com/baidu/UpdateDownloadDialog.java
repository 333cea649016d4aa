/*
 * Downloads an application package in the background and hands it to the system installer. The
 * constructor registers a SimpleNotifyTask for an update check and closes the dialog immediately.
 * onNotify then swaps in a DownloadTask built from the check results and, when that finishes, logs
 * a stat, starts the installer and detaches the task. ImeGlobals.isBusy is set while the task runs
 * and cleared by clearBusy; appendToLog is a separate static helper.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.input.R;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class UpdateDownloadDialog extends AbsInstallDialog implements
		DialogInterface.OnClickListener, Task.TaskCallback,
		Task.NotifyListener {
	private Task downloadTask;
	private String mName;
	private int key;
	private String downloadUrl;

	public UpdateDownloadDialog(Context context, String url, int taskKey) {
		super(context);
		DeviceEnv.initNetwork(context);
		downloadUrl = url;
		// Tasks are keyed by the given id combined with type 1, so only one check per id can be
		// registered at a time.
		key = TaskManager.makeKey((byte) 1, (short) taskKey);
		if (!TaskManager.hasTask(key)) {
			ImeGlobals.isBusy = true;
			downloadTask = new SimpleNotifyTask();
			downloadTask.setListener(this);
			((SimpleNotifyTask) downloadTask).bind(new UpdateCheckRequest(
					downloadTask, downloadUrl, 1), null);
			downloadTask.attach(context, this, key, null);
			downloadTask.setTaskKey(key);
		}
		// The dialog closes even when a task already exists; progress continues in the
		// notification.
		finish();
	}

	public static void appendToLog(String log) {
		// Lines are dropped silently when there is no cipher or no text, and write errors are
		// ignored.
		if (null == log || null == ImeGlobals.cipher) {
			return;
		}
		String encryLog = ImeGlobals.cipher.AESB64Encrypt(log, "UTF-8");
		try {
			File file = new File(ImeGlobals.libDir
					+ ResourceStrings2.fileNames[53]);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opened in append mode so each call adds one encrypted line.
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
			out.write(encryLog);
			out.newLine();
			out.close();
		} catch (Exception e) {
		}
	}

	@Override
	public Intent createIntent(Task task, int notifyID) {
		if (notifyID != 3) {
			return null;
		}
		if (task.isPaused()) {
			return null;
		}
		// The tap intent reopens this download for the same URL and key.
		return ActivityIntents.createDownloadIntent(context, downloadUrl, key);
	}

	@Override
	public void fillDialog(Task task, ConfirmDialog dialog) {
		if (task != downloadTask) {
			return;
		}
		dialog.showConfirmDialog(
				mName + "\n" + context.getString(R.string.inst_credit_local),
				this);
	}

	@Override
	public void onClick(DialogInterface di, int id) {
		if (id == DialogInterface.BUTTON_POSITIVE) {
			downloadTask.cancel();
			clearBusy();
		}
	}

	@Override
	public boolean onNotify(Task task, int notifyID) {
		if (notifyID != 3) {
			return true;
		}
		if (!task.isPaused()) {
			clearBusy();
			return true;
		}
		if (task instanceof SimpleNotifyTask) {
			SimpleNotifyTask info = (SimpleNotifyTask) task;
			String[] results = info.getResults();
			// Results here are ordered size, URL, MD5, name, unlike the grammar check; the file is
			// saved under the notification directory, named by the key.
			DownloadTask.TaskInfo taskInfo = new DownloadTask.TaskInfo();
			taskInfo.path = NotiManager.baseDir + key
					+ ResourceStrings2.suffixes[12];
			taskInfo.size = Integer.valueOf(results[0]);
			taskInfo.url = results[1];
			taskInfo.md5 = results[2];
			mName = results[3];
			downloadTask = new DownloadTask();
			downloadTask.setListener(this);
			((DownloadTask) downloadTask).setInfo(taskInfo, mName);
			downloadTask.attach(context, this, key, task.getNotification());
			downloadTask.setTaskKey(key);
		}
		if (task instanceof DownloadTask) {
			if (ImeGlobals.notiManager != null) {
				NotiItem item = ImeGlobals.notiManager
						.getItem(ImeGlobals.notiManager.findKeyIndex(key));
				if (item != null) {
					// Reports the version of the matching notification record, when one exists.
					new StatLogRequest((byte) 5, String
							.valueOf(item.version)).connect();
				}
			}
			if (ImeGlobals.imeService != null) {
				ImeGlobals.imeService.registerAppRec();
			}

			// Hand the downloaded package to the system installer
			File file = new File(((DownloadTask) task).getPath());
			Intent intent = new Intent();
			// The flag is needed because the context may not be an activity; the package MIME type
			// selects the system installer.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			task.detach();
			clearBusy();
		}
		return true;
	}

	public void clearBusy() {
		ImeGlobals.isBusy = false;
	}
}
