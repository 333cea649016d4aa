/*
 * Installs a theme from an http download or from a local file, driven by the state field that
 * run() dispatches on. An http URL is saved under the theme directory by name, and the user is
 * asked first (state 39) if that file already exists. The download's status 10 then sets state 40
 * or 3. State 40 runs excute, which moves the file to its canonical name and either asks for
 * confirmation (state 37) or starts ThemeApplyTask. onUiEvent sets state 38, so that showResult
 * reports the outcome.
 */
package com.baidu;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.input.ImeThemeActivity;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.theme.ThemeEntry;

import java.io.File;
import java.net.URI;

public class ThemeInstaller extends AbsInstallDialog {
	private boolean showConfirm;
	private ThemeApplyTask themeTask;
	private String downloadUrl;
	private boolean startActivityAfter;
	private String localFilePath;
	private String name;
	private int resultCode;

	public ThemeInstaller(Context c, String url, String name,
			boolean startActivityAfter, boolean needConfirmDialog) {
		super(c);
		this.downloadUrl = url;
		this.name = name;
		this.startActivityAfter = startActivityAfter;
		this.showConfirm = needConfirmDialog;

		DeviceEnv.initDirectories(c);

		if (!ImeGlobals.isInitDone)// 输入法初始化完成前点击无效
		{
			Toast.makeText(c, R.string.ime_not_ready, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		String scheme = null;
		try {
			// An unparsable URL, or any scheme other than exactly "http", takes the local-file
			// branch.
			scheme = URI.create(url).getScheme();
		} catch (Exception ignored) {
		}
		if (scheme != null && scheme.equals("http")) {
			localFilePath = ResourceStrings2.fileNames[8]
					+ ResourceStrings2.fileNames[25] + fileNamePart(name)
					+ ResourceStrings2.suffixes[1];
			if (new File(localFilePath).exists()) {
				state = 39;
				buildAlert((byte) 40, c.getString(
						R.string.theme_exists_confirm), R.string.btn_overwrite, R.string.btn_cancel_2,
						0);
			} else
				downloadTheme();
		} else {
			localFilePath = decodeUrl(url.substring(url.indexOf('/')));
			state = 40;
			handler.post(this);
		}
	}

	private void excute() {

		String argument = localFilePath
				.substring(localFilePath.lastIndexOf('/') + 1);
		// The name comes from the theme's token when it is readable, otherwise from the file name
		// without its extension; for example, "/sdcard/blue.t" with no token gives "blue".
		String themeId = ThemeEntry.readToken(localFilePath, null);
		if (themeId != null)
			argument = fileNamePart(themeId);
		else if (argument.lastIndexOf('.') >= 0)
			argument = argument.substring(0, argument.lastIndexOf('.'));
		String tmp = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[25];
		String realpath = tmp + argument + ResourceStrings2.suffixes[1];
		String iniPath = tmp + argument + ResourceStrings2.suffixes[6];
		String themeName = ThemeEntry.readName(localFilePath, iniPath);
		if (themeName != null)
			name = themeName;
		else if (name == null)
			name = argument;
		// Copies the theme to tmp + argument + suffix 1 unless it is already there, so later steps
		// read one canonical path.
		if (!realpath.equals(localFilePath)) {
			byte[] content = FileHelper.readFile(localFilePath, localFilePath
					.startsWith(tmp));
			FileHelper.writeFile(realpath, content);
			localFilePath = realpath;
		}

		dismissProgress(true);

		if (showConfirm) {
			message = installerStrings[4] + "\n" + installerStrings[49];
			state = 37;
			buildAlert((byte) 51, message, R.string.btn_install, R.string.btn_cancel_2,
					0);
		} else
			extractTheme();

		// The notification manager is created and loaded on first use, before notifications of
		// type 18 for this theme are removed.
		if (ImeGlobals.notiManager == null) {
			ImeGlobals.notiManager = new NotiManager(context
					.getApplicationContext());
			ImeGlobals.notiManager.loadRecords();
		}
		ImeGlobals.notiManager.removeByType(18, 0,
				themeId);
	}

	private static String fileNamePart(String value) {
		// Null-safe last path segment.
		return value == null ? null : new File(value).getName();
	}

	private void downloadTheme() {
		progressStyleNeeded = true;
		buildProgress((byte) 51, ResourceStrings2
				.getInfoText((byte) 21));
		installTask = new FileDownloadRequest(this, (byte) 10, downloadUrl,
				localFilePath, false, true);
		installTask.setProgressEnabled(true);
		installTask.connect();
	}

	private void extractTheme() {
		if (ImeGlobals.imeService != null) {
			ImeGlobals.imeService.hideSoft(true);
		}
		buildProgress((byte) 51, ResourceStrings2
				.getInfoText((byte) 21));
		ThemeEntry entry = new ThemeEntry((byte) 4);
		entry.filePath = localFilePath;
		themeTask = new ThemeApplyTask(this, entry, context);
		themeTask.start();
	}

	private void showResult() {
		if (resultCode != 1) {
			int errorCode = themeTask.getError();
			String err;
			// Bit 0x10 of the task error selects string 46; any other error selects string 47.
			if ((errorCode & 0x10) != 0)
				err = installerStrings[46];
			else
				err = installerStrings[47];
			buildAlert((byte) 40, name + err, 0, 0, R.string.btn_confirm_ok);
		} else {
			Toast.makeText(context,
					context.getString(R.string.theme_applied_fmt, name),Toast.LENGTH_SHORT).show();
			if (startActivityAfter){
				Intent intent = new Intent(context, ImeThemeActivity.class);
				intent.putExtra("key", 0xBD28);
				intent.putExtra("index", 1);
				context.startActivity(intent);
			}
			finish();
		}
	}

	protected void onStatus(int status, String[] results) {
		if (status != 10)
			return;
		// Only status 10 matters: the literal "false" selects state 3, and anything else selects
		// state 40.
		state = (results[0].equals("false")) ? (byte) 3 : (byte) 40;
	}

	protected void onUiEvent(int type, int value) {
		resultCode = value;
		state = 38;
	}

	protected boolean isRetryAllowed(int type) {
		// Type -1 in state 39 confirms overwriting and downloads again; in state 37 it confirms
		// installing. Returns false after starting either one, and true otherwise.
		if (type == -1 && state == 39) {
			downloadTheme();
			return false;
		}
		if (type == -1 && state == 37) {
			extractTheme();
			return false;
		}
		return true;
	}

	public final void run() {
		if (!active)
			return;
		if (state == 37)
			extractTheme();
		else if (state == 38)
			showResult();
		else if (state == 40)
			excute();
		else
			super.run();
	}

	protected void onSkip() {
		// Removes the theme file at localFilePath before the base skip handling runs.
		File del = new File(this.localFilePath);
		if (del.exists())
			del.delete();
		super.onSkip();
	}
}
