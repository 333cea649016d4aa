/*
 * Downloads and installs an input-type data package chosen by viewId: 6 picks one list name and
 * file, and any other value picks another. The constructor starts a version check as a
 * SimpleNotifyTask under a TaskManager key. When that check reports state 3 while paused, onNotify
 * turns its results into a DownloadTask under the same key. When the download reports, the package
 * is unpacked into libDir for type 5 or copied otherwise, the engine is reinitialized on success,
 * and the downloaded file is deleted. ImeGlobals.isBusy and the type's active flag are set when
 * the check starts and are cleared by resetInstallState.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ZipEntryReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class InputTypeInstaller extends AbsInstallDialog implements
    DialogInterface.OnClickListener, Task.TaskCallback, Task.NotifyListener {

	private Task downloadTask;
	private String fileName;
	private String localPath;
	private String mName;
	private int key;
	private int inputTypeId = -1;

	public InputTypeInstaller(Context context, int viewId) {
		super(context);
		DeviceEnv.initDirectories(context);
		int version;
		if(viewId==6){
			
			mName = com.baidu.input.pub.ResourceStrings2.listItems[6];
			version=136;
			localPath =ImeGlobals.dataDir
					+ com.baidu.input.pub.ResourceStrings2.fileNames[19];
		}else{
			
			mName = com.baidu.input.pub.ResourceStrings2.listItems[5];
			version=170;
			localPath =ImeGlobals.dataDir
					+ com.baidu.input.pub.ResourceStrings2.fileNames[21];
		}
		
		// The key is built from kind 3 and the version, which is 136 for view 6 and 170 otherwise.
		key = TaskManager.makeKey((byte) 3, (short) version);
		Log.w("InputTypeInstaller", "InputTypeInstaller = "+version+"||"+key);
		// If a task already owns the key, nothing new starts and inputTypeId stays -1.
		if (!TaskManager.hasTask(key)) {
			ImeGlobals.isBusy = true;
			downloadTask = new SimpleNotifyTask();
			downloadTask.setListener(this);

			VersionCheckRequest resourceListGet = new VersionCheckRequest(
					downloadTask, (byte) 76, 0, viewId);
			((SimpleNotifyTask) downloadTask)
					.bind(resourceListGet, mName);
			downloadTask.attach(context, this, key, null);
			downloadTask.setTaskKey(key);
			inputTypeId = viewId;
			InputTypeManager.getInstance().setTypeActive(inputTypeId, true);
		}
		// finish() runs either way; the remaining work happens in the task callbacks below.
		finish();
	}

	private final int copyFile(String filename, String fileName) {
		boolean result = true;
		byte[] buf = new byte[2048];
		FileInputStream fin = null;
		FileOutputStream fout = null;
		int nbread;
		long nsize;
		try {
			fin = new FileInputStream(new File(filename));
			// A source whose available() count is 2^24 bytes (16 MiB) or more is refused; for
			// 20,000,000 bytes the shift gives 1.
			if ((fin.available() >> 24) > 0)
				result = false;
			else {
				fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				while ((nbread = fin.read(buf)) != -1)
					fout.write(buf, 0, nbread);
			}
		} catch (Exception e) {
			result = false;
		} finally {
			if (null != fin)
				try {
					fin.close();
				} catch (Exception ignored) {
				}
			if (null != fout)
				try {
					fout.close();
				} catch (Exception ignored) {
				}
		}

		File source = new File(filename);
		// The target is checked under ImeGlobals.libDir. An empty side or a length mismatch
		// counts as a failed copy.
		File target = new File(ImeGlobals.libDir + fileName);
		long sourceSize = source.length();
		nsize = target.length();
		if (nsize == 0 || sourceSize == 0 || nsize != sourceSize) {
			target.delete();
			result = false;// copy fail
		}
		// Returns 1 or 0, matching the success value 1 that onNotify tests.
		return result ? 1 : 0;
	}

	/**
	 * Extracts the two data files from the downloaded package.
	 * 
	 * @return 1 on success, -1 if the package cannot be read
	 */
	private int extractPackage() {
		ZipEntryReader reader = new ZipEntryReader();
		byte[] buf = FileHelper.readFile(localPath, false);
		if (buf == null)
			return -1;
		reader.source = new ByteArrayInputStream(buf);
		if (!reader.ready())
			return -1;
		// Two entries are written to libDir, each taken from reader.data right after its own
		// findEntry.
		reader.findEntry(com.baidu.input.pub.ResourceStrings2.fileNames[21]);
		FileHelper.writeFile(ImeGlobals.libDir
				+ com.baidu.input.pub.ResourceStrings2.fileNames[21], reader.data);
		reader.findEntry(com.baidu.input.pub.ResourceStrings2.fileNames[20]);
		FileHelper.writeFile(ImeGlobals.libDir
				+ com.baidu.input.pub.ResourceStrings2.fileNames[20], reader.data);
		reader.clean();
		return 1;
	}

	// ------------------TaskCallback-------------
	public Intent createIntent(Task task, int type) {
		// Only kind 3 for a task that is not paused gets an intent, and that intent is aimed at
		// this input type.
		if (type != 3)
			return null;
		if (task.isPaused()) {
			return null;
		}
		return ActivityIntents.createTaskIntent(this.context, this.inputTypeId);
	}

	public void fillDialog(Task task, ConfirmDialog dlg) {
		// Only the current task fills the dialog; the installer itself handles both buttons.
		if (task != downloadTask)
			return;
		dlg
				.showConfirmDialog(mName + "\n"
						+ context.getString(R.string.input_type_install_confirm),
						this);
	}

	// -------------OnClickListener----------------
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button cancels the download and clears the busy flags; the negative
		// button does nothing here.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			downloadTask.cancel();
			resetInstallState();
		}
	}

	// ------------NotifyListener------------------
	public boolean onNotify(Task task, int stateId) {
		// Only state 3 is handled, and every path returns true.
		if (stateId != 3)
			return true;
		// State 3 on a task that is not paused just clears the busy flags.
		if (!task.isPaused()) {
			resetInstallState();
			return true;
		}
		if (task instanceof SimpleNotifyTask) {
			SimpleNotifyTask notifyTask = (SimpleNotifyTask) task;
			// Results are read as the size in decimal, then the URL, then the MD5; a non-numeric
			// size throws NumberFormatException.
			String[] ver = notifyTask.getResults();
			DownloadTask.TaskInfo info = new DownloadTask.TaskInfo();
			info.path = localPath;
			info.size = Integer.valueOf(ver[0]).intValue();
			info.url = ver[1];
			info.md5 = ver[2];
			fileName = info.url;
			downloadTask = new DownloadTask();
			downloadTask.setListener(this);
			((DownloadTask) downloadTask).setInfo(info, mName);
			// The download reuses the key and the check task's notification.
			downloadTask.attach(context, this, key, task.getNotification());
			downloadTask.setTaskKey(key);
		}
		if (task instanceof DownloadTask) {
			String extension = "";
			int k;
			if (fileName != null && (k = fileName.lastIndexOf('.')) >= 0)
				extension = fileName.substring(k);
			int result = 0;
			// Type 5 unpacks two files into libDir; other types copy the single file.
			if(inputTypeId==5){
			
				result = extractPackage();
			}else{
			
				result = copyFile(localPath,ResourceStrings2.fileNames[19]) ;
			}
			if (result == 1) {
				// toastHandler belongs to the looper of the thread that built this installer, so
				// the toast is shown there.
				toastHandler.sendEmptyMessage(0);
				synchronized (ImeGlobals.core) {
					ImeGlobals.reinitEngine(context);
				}
			}
			Log.d("InputTypeInstaller", "onnotify download task");
			// The downloaded package is deleted whether or not installing it worked.
			File del = new File(this.localPath);
			if (del.exists())
				del.delete();

			task.detach();
			resetInstallState();
			return true;
		}
		return true;
	}

	/**
	 * Clears both flags that were set when the check task started.
	 */
	public void resetInstallState() {
		ImeGlobals.isBusy = false;
		InputTypeManager.getInstance().setTypeActive(inputTypeId, false);
	}

	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (context != null) {
				Toast
						.makeText(
								context,
								"\"" + mName + "\""
										+ context
												.getString(R.string.input_type_installed_suffix),
								Toast.LENGTH_SHORT).show();
			}
		}
	};
}
