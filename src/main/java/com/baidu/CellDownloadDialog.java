/*
 * Installs a cell file, either downloaded over HTTP(S) or read from a local path given as a URL.
 * The constructor may first ask the user to confirm, then startInstall either starts a
 * FileDownloadRequest or installs at once on the calling thread. For downloads, onStatus checks
 * the saved file and sets state 24, and run() then installs the cell, enables it and clears its
 * notifications. onFinish reports through the activity result whether that install succeeded,
 * using the enabled flag that run() sets.
 */
package com.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.input.R;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.net.URI;

public class CellDownloadDialog extends AbsInstallDialog {
	private String filePath;
	/**
	 * Set to 1 only after a successful install in run(); onFinish turns it into the boolean result
	 * extra.
	 */
	private int enabled = 0;
	private String cellName;

	public CellDownloadDialog(Context context, final String url,
			final String name) {
		super(context);
		File skinFile = new File(ImeGlobals.libDir + "Uz.bin");
		// When the library file exceeds this size the user must confirm before anything starts; a
		// missing file has length 0 and goes straight to startInstall.
		if (skinFile.length() > 7237632L) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.ime_name);
			builder.setMessage(installerStrings[85]);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.continue_download,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int id) {
							startInstall(url, name);
						}
					});
			// Cancel is routed to this dialog's own click handling, so no install begins.
			builder.setNegativeButton(R.string.cancel, this);
			alertDialog = builder.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		} else
			startInstall(url, name);
	}

	private void startInstall(String url, String name) {
		String scheme = null;
		// A malformed URL leaves scheme null, and the method then does nothing at all.
		try {
			URI uri = URI.create(url);
			scheme = uri.getScheme();
		} catch (Exception e) {
		}
		if (scheme != null) {
			if (scheme.equals("http") || scheme.equals("https")) {
				// Every download reuses the same fixed file in the data directory, which onStatus
				// and run() read back.
				filePath = ImeGlobals.dataDir
						+ ResourceStrings2.fileNames[20];
				cellName = name;
				buildProgress((byte) 27,
						name != null ? (installerStrings[28]
								+ installerStrings[29] + name)
								: installerStrings[28]);
				installTask = new FileDownloadRequest(this,
						(byte) 9, url, filePath, true, true);
				installTask.connect();
			} else {
				// Local file: install it directly
				ImeGlobals.initEngine(context);
				filePath = decodeUrl(url.substring(scheme.length() + 3));
				title = installerStrings[51];
				buildProgress(title, installerStrings[13]);
				// Runs on the calling thread; a negative id from installCell selects the failure
				// text.
				message = (ImeGlobals.core.installCell(filePath) < 0) ? installerStrings[10]
						: installerStrings[11];
				dismissProgress(true);
				showAlert(title + installerStrings[9], message, null, 0, 0,	R.string.ok);
			}
		}
	}

	@Override
	protected void onStatus(int type, String[] results) {
		if (type == 9) {
			message = null;
			// Stays true unless the file begins with one of the two accepted four-byte values, so
			// a null result or a file shorter than five bytes counts as a failure.
			boolean failed = true;
			if (results != null) {
				byte[] buffer = FileHelper.readFile(filePath, false);
				if (buffer != null && buffer.length >= 5) {
					// A valid cell file starts with a known magic; otherwise the
					// server's message follows the first '|'
					int flag = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8
							| (buffer[2] & 0xFF) << 16
							| (buffer[3] & 0xFF) << 24;
					if (flag == 0x74706962 || flag == 0x77736462) {
						failed = false;
					} else {
						// The loop leaves idx just past the first '|': for "E|bad" idx is 2 and
						// the message is "bad"; with no '|' idx equals len and the message stays
						// null.
						int len = buffer.length;
						int idx = 0;
						while (idx < len) {
							if (buffer[idx++] == 124)
								break;
						}
						if (idx < len) {
							try {
								message = new String(buffer, idx,
										buffer.length - idx, "UTF-8");
							} catch (Exception e) {
							}
						}
					}
				}
			}
			if (failed) {
				state = 0;
				// Falls back to a generic text when the server sent none.
				if (message == null)
					message = installerStrings[30];
			} else {
				state = 24;
			}
		}
	}

	@Override
	public void run() {
		if (!active)
			return;
		if (state == 24) {
			buildProgress((byte) 31,
					cellName != null ? (installerStrings[33]
							+ installerStrings[29] + cellName)
							: installerStrings[33]);
			// Moved off 24 before installing so a repeated run() falls through to super.run()
			// instead of installing twice.
			state = 1;
			int id = ImeGlobals.core.installCell(filePath);
			dismissProgress(true);
			if (id < 0) {
				buildAlert((byte) 31,
						installerStrings[32], 0, 0,	R.string.ok);
			} else {
				enabled = 1;
				StringBuilder sb = new StringBuilder(
						installerStrings[34]);
				if (cellName != null) {
					sb.append(installerStrings[29]);
					sb.append(cellName);
				}
				buildAlert((byte) 31, sb.toString()
						, 0, 0,	R.string.ok);
				CellInfo cell = new CellInfo();
				// The id from installCell is resolved to full cell info, whose own id is enabled
				// under the core lock and whose server guid identifies its notifications.
				ImeGlobals.core.PlCellGetinfoById(cell, id);
				synchronized (ImeGlobals.core) {
					ImeGlobals.core.PlCellEnable(cell.getID(),	true);
				}
				// The notification manager is created and loaded lazily the first time it is
				// needed.
				if (ImeGlobals.notiManager == null) {
					ImeGlobals.notiManager = new NotiManager(
							context.getApplicationContext());
					ImeGlobals.notiManager
							.loadRecords();
				}
				// Drops pending notification records of types 9 and 17 for this cell's server
				// guid.
				ImeGlobals.notiManager
						.removeByType(9, 0,
								String.valueOf(cell.server_guid));
				ImeGlobals.notiManager
						.removeByType(17, 0,
								String.valueOf(cell.server_guid));
			}
		} else {
			super.run();
		}
	}

	@Override
	protected void onFinish() {
		Intent mIntent = new Intent();
		// RESULT_OK is always sent; success is carried only by the result extra.
		boolean result = (1 == enabled);
		mIntent.putExtra("result", result);
		((Activity) context).setResult(android.app.Activity.RESULT_OK,
				mIntent);
	}
}
