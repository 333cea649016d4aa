/*
 * Runs a grammar-data update in the background through tasks with notifications. The constructor
 * starts a version check task unless a task under key 68 or 51 already exists. onNotify either
 * replaces that task with a DownloadTask when the server answers "T", or leaves a status text.
 * When the download ends it starts a DictInstallTask, whose result comes back through toUI.
 * downloadTask always refers to the latest task, which fillDialog and toUI rely on, and
 * ImeGlobals.isBusy stays set from construction until clearBusy.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.R;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

public class GramUpdateDialog extends AbsInstallDialog 
		implements DialogInterface.OnClickListener, Task.TaskCallback, Task.NotifyListener, UiCallback2 {
	private String savePath;
	private Task downloadTask;
	private String taskTitle;
	private int sourceId;
	
	public GramUpdateDialog(Context context, int source) {
		super(context);
		DeviceEnv.initNetwork (context);
		sourceId = source;
		// Guards against starting a second update while one is already registered under either
		// key.
		if (!TaskManager.hasTask (68) &&
				!TaskManager.hasTask (51)) {
			taskTitle = context.getString (R.string.gram_update);
			savePath = ImeGlobals.dataDir + ResourceStrings2.prefixTable[13];
			ImeGlobals.isBusy = true;
			int currentGramVersion = 0;
			// The installed version is read under the core lock and sent with the check.
			synchronized (ImeGlobals.core) {
				currentGramVersion = ImeGlobals.core.PlGetGramVersion ();
			}
			downloadTask = new SimpleNotifyTask ();
			downloadTask.setListener (this);
			downloadTask.attach (context, this, 68, null);
			((SimpleNotifyTask)downloadTask).bind (new VersionCheckRequest (downloadTask,
					(byte) 67, currentGramVersion, source), taskTitle);
			downloadTask.setTaskKey (68);
		}
		// Inside the update activity the dialog itself closes at once while the task keeps
		// running.
		if (context instanceof ImeUpdateActivity)
			finish ();
	}

	@Override
	public Intent createIntent (Task task, int taskID) {
		// Only notification 3 gets a tap intent, and none while the task is paused.
		if (taskID != 3)
			return null;
		if (task.isPaused ())
			return null;
		return ActivityIntents.createUpdateIntent (
				context, sourceId, -1, true);
	}
	
	@Override
	public void fillDialog (Task task, ConfirmDialog dialog) {
		// Ignores tasks that have since been replaced by a newer downloadTask.
		if (task != downloadTask)
			return;
		dialog.showConfirmDialog (context.getString (
				R.string.gram_notify) + "\n" + context.getString (
				R.string.inst_credit_local), this);
	}
	
	@Override
	public void onClick (DialogInterface di, int id) {
		if (id == DialogInterface.BUTTON_POSITIVE) {
			downloadTask.cancel ();
			clearBusy ();
		}
	}
	
	@Override
	public boolean onNotify (Task task, int taskID) {
		if (taskID != 3)
			return true;
		if (!task.isPaused ()) {
			clearBusy ();
			return true;
		}
		if (task instanceof SimpleNotifyTask) {
			SimpleNotifyTask info = (SimpleNotifyTask)task;
			String []results = info.getResults ();
			// Check results are read by position: "T" at 0, then URL, MD5 and size; a non-numeric
			// size throws from Integer.valueOf.
			if (results [0].equals ("T")) {
				DownloadTask.TaskInfo taskInfo = new DownloadTask.TaskInfo ();
				taskInfo.url = results [1];
				taskInfo.md5 = results [2];
				taskInfo.size = Integer.valueOf (results [3]);
				taskInfo.path = savePath;
				downloadTask = new DownloadTask ();
				downloadTask.setListener (this);
				((DownloadTask)downloadTask).setInfo (taskInfo, taskTitle);
				// The new task takes over the check's notification, so the user sees one entry.
				downloadTask.attach (context, this, 68, task.getNotification ());
				downloadTask.setTaskKey (68);
			}
			else {
				int currentGramVer = 0;
				synchronized (ImeGlobals.core) {
					currentGramVer = ImeGlobals.core.PlGetGramVersion ();
				}
				// Without an update, the text depends on whether any grammar version is installed.
				downloadTask.setStatusText (context.getString (currentGramVer > 0 ?
						R.string.old_gram_warn : R.string.wait_warn));
				clearBusy ();
			}
		}
		if (task instanceof DownloadTask) {
			(new DictInstallTask (this, 2, 8, savePath, context)).start ();
			// Returns false here, unlike the other paths, while the install continues separately.
			return false;
		}
		return true;
	}
	
	public void clearBusy () {
		ImeGlobals.isBusy = false;
	}

	@Override
	public void toUI (int eventArg, int ended) {
		if (eventArg == 2) {
			// Event 2 comes from the install step; the saved file is deleted and the busy flag
			// cleared in both outcomes.
			if (ended == 1) {
				if (ImeGlobals.notiManager == null) {
					ImeGlobals.notiManager = new NotiManager (
							context.getApplicationContext ());
					ImeGlobals.notiManager.loadRecords ();
				}
				ImeGlobals.notiManager.removeByType (11,
						0, null);
				downloadTask.setPaused (true);
				downloadTask.setStatusText (context.getString (R.string.cancel_warn));
			}
			else {
				downloadTask.setPaused (false);
			}
			downloadTask.updateNotification (3);
			File file = new File (savePath);
			if (file.exists ())
				file.delete ();
			clearBusy ();
		}
	}
}
