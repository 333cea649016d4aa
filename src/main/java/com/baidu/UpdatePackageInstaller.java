/*
 * Updates the input library file in one of two ways: a resumable FileDownloadRequest or, in silent
 * mode, a copy from another installed package with a matching signature. Callbacks from the
 * requests and the install task (onStatus, updateProgress, onUiEvent) only record a state code.
 * run() then acts on that code on the dialog's handler, so every step is a state change followed
 * by run(). tempFilePath, expectedSize and expectedMd5 are shared between the version check, the
 * download and its verification. A partial file left there is resumed, retried up to five times,
 * or deleted.
 */
package com.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.baidu.input.R;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public final class UpdatePackageInstaller extends AbsInstallDialog {
	private boolean assetCopied = false;
	private String targetUrl;
	/**
	 * Counts resumed attempts; run() case 42 increments it and onStatus allows at most five.
	 */
	private int retryCount = 0;
	private int expectedSize;
	private String expectedMd5;
	private String tempFilePath;

	public UpdatePackageInstaller(Context context, int gramVer,
			String url, boolean silently, int source) {
		super(context);
		boolean isAlreadyNewest = false;
		// A negative gramVer skips the version comparison and takes the global flag instead.
		if (gramVer >= 0) {
			synchronized (ImeGlobals.core) {
				isAlreadyNewest = gramVer <= ImeGlobals.core.PlGetGramVersion();
			}
		}
		else
			isAlreadyNewest = ImeGlobals.isGramUpdatable;
		// Silent mode never downloads: state 36 makes run() copy the file from another package.
		if (silently) {
			if (!isAlreadyNewest) {
				state = 36;
				buildProgress((byte) 51, installerStrings[13]);
				if (handler != null)
					handler.post(this);
			}
			else
				buildAlert((byte) 51, installerStrings[16], 0, 0,
						R.string.cancel);
			return;
		}
		tempFilePath = ImeGlobals.dataDir
				+ ResourceStrings2.prefixTable[13];
		// State 30 shows a retry option; isRetryAllowed then removes the library file and reloads
		// the engine.
		if (isAlreadyNewest) {
			state = 30;
			buildAlert((byte) 51, context
					.getString(R.string.inputlib_check_fail),
					R.string.inputlib_retry_download, R.string.cancel, 0);
			return;
		}
		if (ImeGlobals.upgradeStatus <= 0) {
			Toast.makeText(context, R.string.unknown_err, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		if (!ImeGlobals.isInitDone) {
			Toast.makeText(context, R.string.must_browser, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		// Cancels any background grammar task and its notification so only this installer writes
		// the file.
		TaskManager.cancelTask(68);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel (68);
		ImeGlobals.featureFlags.writeByte(1913, 0);
		FileHelper.delete(ImeGlobals.libDir + "notification");
		expectedMd5 = null;
		expectedSize = 0;
		// Without a URL, a version check supplies URL, MD5 and size before downloading; with one,
		// size and MD5 stay at 0 and null.
		if (url == null) {
			state = 31;
			buildProgress((byte) 51, ResourceStrings2
					.getInfoText((byte) 21));
			installTask = new VersionCheckRequest(this,
					(byte) 67, 0, source);
			installTask.connect();
		} else {
			startDownload(url, true);
		}
	}
	
	private void startDownload (String url, boolean overwrite) {
		installTask = new FileDownloadRequest(this, (byte) 68,
				url, tempFilePath, true, false);
		installTask.setProgressEnabled(true);
		
		// Resume from a partly downloaded file
		File file = new File (tempFilePath);
		if (file.exists ()) {
			installTask.setLocalFileTime (file
					.lastModified());
		}
		installTask.connect();
		state = 32;
		// Retries pass false and keep the current progress dialog; run() only rebuilds it when
		// posted here.
		if (overwrite && handler != null) {
			handler.post(this);
		}
	}
	
	private void copyPackageAssets() {
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> packages = manager.getInstalledPackages(0);
		if (packages == null)
			return;
		for (PackageInfo info : packages) {
			String packageName = info.applicationInfo.packageName;
			// Only the first installed package with that name prefix and the same signing
			// certificate is used.
			if (packageName
					.startsWith("com.baidu.input.core")
					&& manager.checkSignatures(context.getPackageName(),
							packageName) == PackageManager.SIGNATURE_MATCH) {
				Context mContext = null;
				try {
					mContext = context.createPackageContext(
									packageName,
									Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				if (mContext != null) {
					try {
						InputStream in = mContext
								.getAssets()
								.open(ResourceStrings2.prefixTable[13]);
						FileOutputStream out = context.openFileOutput(
										ResourceStrings2.prefixTable[13],
										Context.MODE_PRIVATE);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						in.close();
						out.close();
						// Set only after the whole asset has been copied; any failure leaves it
						// false.
						assetCopied = true;
					} catch (Exception e) {
					}
				}
				// The engine is reloaded even when copying failed.
				synchronized (ImeGlobals.core) {
					ImeGlobals.closeEngine();
					ImeGlobals.reinitEngine(context);
				}
				break;
			}
		}
	}
	
	@Override
	protected void onStatus (int kind, String[] results) {
		File file = new File (tempFilePath);
		switch (kind) {
		// 版本检查
		case 67:
			if (results [0].equals ("T")) {
				try {
					if (results [3] != null && !results [3].equals ("")) {
						expectedSize = Integer.valueOf(results [3]).intValue();
						// Resume bookkeeping: for an expected 2000 bytes with 500 already on disk,
						// baseProgress becomes 25; a file already at or over the size is deleted
						// and downloading restarts from 0.
						if (file.exists () && expectedSize > 0) {
							if (expectedSize <= file.length()) {
								if (file.exists ())
									file.delete ();
								baseProgress = 0;
							}
							else {
								baseProgress = (int) (file.length() * 100 / expectedSize);
							}
						}
					}
				} catch (Exception e) {
				}
				expectedMd5 = results [2];
				targetUrl = results [1];
				startDownload (targetUrl, true);
				return;
			}
			else {
				// No update is available: state 5 or 6 depending on the global flag, and any
				// partial file is discarded.
				state = ImeGlobals.isGramUpdatable ? (byte) 5 : (byte) 6;
			}
			if (file.exists ())
				file.delete ();
			break;
			
		// 下载事件
		case 68:
			if (results [0].equals ("true")) {
				// With expectedSize 0, as when a URL was passed in, any finished file goes
				// straight to the MD5 check.
				if (!file.exists() || file.length() >= expectedSize) {
					boolean md5Check = true;
					synchronized (ImeGlobals.core) {
						// The engine writes the file's MD5 into a 32-byte buffer, which hexEquals
						// compares with the expected text.
						byte []md5Array = new byte [32];
						ImeGlobals.core.PlCheckFileMD5 (tempFilePath, md5Array);
						md5Check = hexEquals (md5Array, expectedMd5);
					}
					if (!md5Check) {
						state = 3;
						if (file.exists ())
							file.delete ();
						break;
					}
					(new DictInstallTask (this, 2, 7, results [1], context)).start ();
					// State 33 switches the dialog to a spinner while DictInstallTask installs the
					// file.
					state = 33;
					break;
				}
				// Incomplete file: retry a limited number of times
				if (retryCount < 5) {
					// A short file is kept and resumed by run() case 42; after five retries, or
					// when the download failed, state 3 applies.
					state = 42;
					break;
				}
			}
			state = 3;
			break;
		}
	}
	
	@Override
	protected void updateProgress (String percent) {
		// A progress value of "-1" discards the partial file and restarts the whole download from
		// 0.
		if ("-1".equals (percent)) {
			new File (tempFilePath).delete ();
			if (installTask != null)
				installTask.setAborted (true);
			baseProgress = 0;
			startDownload (targetUrl, true);
		} else
			super.updateProgress (percent);
	}
	
	@Override
	protected void onUiEvent (int eventArg, int ended) {
		if (eventArg == 2) {
			// ended 1 gives the canceled message and clears type-11 notifications; any other value
			// gives the download-failure message.
			if (ended != 1) {
				state = 35;
			} else {
				state = 34;
				if (ImeGlobals.notiManager == null) {
					ImeGlobals.notiManager = new NotiManager (
							context.getApplicationContext());
					ImeGlobals.notiManager.loadRecords();
				}
				ImeGlobals.notiManager
						.removeByType(11, 0, null);
			}
			File file = new File(tempFilePath);
			if (file.exists())
				file.delete();
		}
	}

	@Override
	protected boolean isRetryAllowed (int result) {
		if (state == 30) {
			// Records the current grammar version in flag 60 before deleting the library file and
			// reloading the engine.
			File f = new File (ImeGlobals.libDir
					+ ResourceStrings2.prefixTable[13]);
			if (f.exists()) {
				int gramVer = ImeGlobals.core.PlGetGramVersion ();
				ImeGlobals.featureFlags.writeLong((short) 60, gramVer);
				f.delete ();
				synchronized (ImeGlobals.core) {
					ImeGlobals.closeEngine ();
					ImeGlobals.reinitEngine(context);
				}
			}
		}
		return true;
	}
	
	@Override
	public void run () {
		if (!active)
			return;
		switch (state) {
		case 32:
			dismissProgress(true);
			// The progress dialog is rebuilt in progress-bar style and set to the value reached so
			// far.
			progressStyleNeeded = true;
			buildProgress((byte) 51,
					ResourceStrings2.getInfoText((byte) 21));
			progressDialog.setProgress (progress);
			break;
			
		case 33:
			if (progressDialog != null) {
				progressDialog.setMessage (context.getString(R.string.wait));
				progressDialog.setProgressStyle(
						ProgressDialog.STYLE_SPINNER);
				// Hides the cancel button so the install step cannot be interrupted.
				progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setVisibility(View.GONE);
			}
			break;
		
		case 34:
			dismissProgress (true);
			// State is reset to 1 before the alert, so these cases run only once.
			state = 1;
			buildAlert ((byte) 51,
					context.getString (R.string.inputlib_canceled),
					0, 0, R.string.ok);
			break;
			
		case 35:
			dismissProgress (true);
			state = 1;
			buildAlert ((byte) 51,
					context.getString (R.string.inputlib_download_fail),
					0, 0, R.string.ok);
			break;
		
		case 36:
			copyPackageAssets ();
			dismissProgress (true);
			if (assetCopied)
				buildAlert ((byte) 51, installerStrings[84],
						0, 0, R.string.ok);
			else
				buildAlert ((byte) 51,
						context.getString (R.string.gram_update) +
						context.getString (R.string.inputlib_download_fail),
						0, 0, R.string.ok);
			break;
			
		case 42:
			++ retryCount;
			if (progressDialog != null) {
				// The displayed progress becomes the base for the resumed request.
				baseProgress = progressDialog.getProgress ();
			}
			startDownload (targetUrl, false);
			break;
			
		default:
			super.run ();
			break;
		}
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();
		// Only silent mode sets a result here, because case 36 leaves state unchanged: OK if the
		// asset was copied, otherwise canceled.
		if (state == 36)
			((Activity) context).setResult(assetCopied ? Activity.RESULT_OK
					: Activity.RESULT_CANCELED);
	}
}
