/*
 * Installs a theme from a URL through a dialog driven by state codes. An http URL is downloaded
 * into the theme directory, after an overwrite confirmation if that file already exists. Any other
 * URL is treated as a local path and handled at once. Both routes reach state 40, where excute
 * reads the theme's token and name, copies the file to its canonical path, and then either asks
 * for confirmation (state 37) or starts ThemeApplyTask. onUiEvent records the theme type and moves
 * to SHOW_RESULT; run handles each state and passes the rest to the base class.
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

/**
 * Theme InstallTask.
 */
public class ThemeInstallTask extends AbsInstallDialog {

	public ThemeInstallTask(final Context p, final String url, final String themeName, final boolean clear, final boolean confirm) {
		super(p);
		this.url = url;
		this.name = themeName;
		showResult = clear;
		confirmFirst = confirm;
		DeviceEnv.initDirectories(p);
		// Until initialisation is complete nothing is attempted: a toast is shown and the dialog
		// finishes.
		if (ImeGlobals.isInitDone) {
			String sc = null;
			try {
				sc = URI.create(url).getScheme();
			} catch (Exception e) {
			}
			// Only the exact scheme "http" downloads; a URL that fails to parse leaves sc null and
			// takes the local branch.
			if (sc != null && sc.equals("http")) {
				// The target name is the last path segment of themeName plus a fixed suffix, so
				// two themes with the same base name share one file.
				localPath = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[31] + themeFileName(themeName) + ResourceStrings2.suffixes[11];
				final File file = new File(localPath);
				if (file.exists()) {
					state = 39;
					buildAlert((byte) 40, p.getString(R.string.cover_theme_confirm), R.string.confirm, R.string.cancel, 0);
				} else {
					startDownloadTask();
				}
			} else {
				localPath = url.substring(url.indexOf('/'));
				localPath = decodeUrl(localPath);
				state = 40;
				// Posting this runnable makes run() call excute through the SET_UP_THEME state.
				handler.post(this);
			}
		} else {
			Toast.makeText(p, R.string.init_error, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private String name;
	private String localPath;
	private String url;
	private boolean showResult;
	private boolean confirmFirst;
	private int themeType;

	private static String themeFileName(final String token) {
		return token == null ? null : new File(token).getName();
	}

	private void startDownloadTask() {
		progressStyleNeeded = true;
		buildProgress((byte) 51, ResourceStrings2.getInfoText((byte) 21));
		installTask = new FileDownloadRequest(this, (byte) 10, url, localPath, false, true);
		installTask.setProgressEnabled(true);
		installTask.connect();
	}

	@Override
	protected void onStatus(final int command, final String[] data) {
		if (command == 10) {
			// A first field of "false" moves to state 3; any other reply proceeds to setup.
			state = data[0].equals("false") ? (byte) 3 : (byte) 40;
		}
	}

	private void startThemeInstall() {
		if (ImeGlobals.imeService != null) {
			ImeGlobals.imeService.hideSoft(true);
		}
		buildProgress((byte) 51, ResourceStrings2.getInfoText((byte) 21));
		final ThemeEntry themeData = new ThemeEntry((byte) 2);
		themeData.filePath = localPath;
		new ThemeApplyTask(this, themeData, context).start();
	}

	@Override
	protected boolean isRetryAllowed(final int cmd) {
		// For cmd -1, state 39 starts the download of the confirmed overwrite and state 37 starts
		// the confirmed install, both returning false; every other case returns true.
		if (cmd == -1) {
			if (state == 39) {
				startDownloadTask();
				return false;
			}
			if (state == 37) {
				startThemeInstall();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onUiEvent(final int etype, final int data) {
		themeType = data;
		state = SHOW_RESULT;
	}

	/**
	 * A themeType other than 1 shows a result alert. Type 1 shows a success toast and then either
	 * opens the theme activity or, when no result screen is wanted, sets the sortMode bit and
	 * isAutoCorrect.
	 */
	private void showResult() {
		final int type = themeType;
		if (type != 1) {
			dismissProgress(true);
			buildAlert((byte) 40, name + installerStrings[46], 0, 0, R.string.ok);
			return;
		}

		if (name != null && type == 1) {
			Toast.makeText(context, context.getString(R.string.theme_success, name), Toast.LENGTH_SHORT).show();
		}
		if (showResult) {
			final Intent intent = new Intent(context, ImeThemeActivity.class);
			intent.putExtra("key", 48424);
			intent.putExtra("index", 2);
			context.startActivity(intent);
		} else {
			ImeGlobals.sortMode |= 0x2;
			ImeGlobals.isAutoCorrect = true;
		}
		finish();
	}

	private void excute() {
		final int pos = localPath.lastIndexOf('/');
		String token = localPath.substring(pos + 1);

		// A token stored in the theme file wins; otherwise the file name without its extension is
		// used. Either one is then cut to its last path segment.
		String tmp = ThemeEntry.readToken(localPath, null);
		if (tmp != null) {
			token = tmp;
		} else {
			if (token.lastIndexOf('.') >= 0) {
				token = token.substring(0, token.lastIndexOf('.'));
			}
		}
		token = themeFileName(token);

		final String base = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[31];
		final String path = base + token + ResourceStrings2.suffixes[11];
		final String icon = base + token + ResourceStrings2.suffixes[6];
		// readName also receives the icon path. When it finds no name, the constructor's name is
		// kept, or the token is used if that name is null.
		final String tName = ThemeEntry.readName(localPath, icon);
		if (tName != null) {
			name = tName;
		} else if (name == null) {
			name = token;
		}

		// A file not already at the canonical path is copied there and localPath follows it, so
		// later steps use the copy. The second readFile argument is true when the source lies
		// under the theme directory.
		if (!path.equals(localPath)) {
			byte[] data = FileHelper.readFile(localPath, localPath.startsWith(base));
			FileHelper.writeFile(path, data);
			localPath = path;
		}

		dismissProgress(true);

		if (confirmFirst) {
			message = installerStrings[4] + "\n" + installerStrings[49];
			state = 37;
			buildAlert((byte) 51, message, R.string.applying, R.string.cancel, 0);
		} else {
			startThemeInstall();
		}
		if (ImeGlobals.notiManager == null) {
			ImeGlobals.notiManager = new NotiManager(context.getApplicationContext());
			ImeGlobals.notiManager.loadRecords();
		}
		// Removes the type-19 notification that matches the token read from the file, which may be
		// null.
		ImeGlobals.notiManager.removeByType(19, 0, tmp);
	}

	@Override
	public void run() {
		if (!active) {
			return;
		} else if (state == 37) {
			startThemeInstall();
		} else if (state == SHOW_RESULT) {
			showResult();
		} else if (state == SET_UP_THEME) {
			excute();
		} else {
			super.run();
		}
	}

	private static final byte SET_UP_THEME = 40;
	private static final byte SHOW_RESULT = 38;

}
