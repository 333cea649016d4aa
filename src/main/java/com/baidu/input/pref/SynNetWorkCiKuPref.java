/*
 * Syncs the user's word lists with a cloud service. A click with a stored account token sends an
 * auth request, and with no token it opens the login screen. The auth reply comes through toUI,
 * which on success posts step 2 to the handler. Step 2 exports the local word lists and starts a
 * dictionary request. Its reply posts step 3, which decodes the response file, imports the words,
 * saves the sync time and shows a result dialog. The handler, the current request and the two
 * export-state fields are shared across these steps.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.baidu.AuthRequest;
import com.baidu.CloudDictRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeAccountActivity;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.R;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.account.AccountStore;

/*
 **网络词库同步.
 */
public final class SynNetWorkCiKuPref extends AbsCustPref implements UiCallback {

	private String userToken;
	private String cikuFilePath;
	private SynNetWorkCiKuPref selfPref;

	private byte localCikuState;// 第一个词库文件状态 0-不存在 1-存在 2-过大
	private byte remoteCikuState;// 第二个词库文件状态 0-不存在 1-存在 2-过大

	public SynNetWorkCiKuPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefType = 10;
		selfPref = this;
		showCancelButton = true;
		// Step 3 reads the dictionary response from this file, and the file is deleted when the
		// server answers false.
		cikuFilePath = ImeGlobals.dataDir + ResourceStrings2.fileNames[47];
		// Shows the last sync time, if one is stored, as soon as the preference is built.
		refreshSummary();
	}

	/**
	 * 发送同步词库消息.
	 * 
	 * @param msgType
	 *            消息类型
	 */
	private void sendStep(int msgType) {
		// Queued messages are cleared first, so only the latest step runs. For example, posting 3
		// while 2 is still pending drops the 2.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler.sendEmptyMessage(msgType);
		}
	}

	/**
	 * 消息处理Handler.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				refreshSummary();
				break;
			case 2:
				// 已经登录
				buildProgress((byte) 31, ResourceStrings2.infoTexts[83]);
				// Any earlier request is flagged aborted before the new dictionary request
				// replaces it.
				cancelRequest();
				// Must run before connect, because it writes the export files and sets the size
				// states that parseCikuResponse reads later.
				checkLocalFiles();
				request = new CloudDictRequest(selfPref, userToken,
						(byte) 22, cikuFilePath);
				request.connect();
				break;
			case 3:
				parseCikuResponse();
				break;
			}
		};
	};

	/**
	 * 启动登录界面.
	 */
	private void handleLogin() {
		((ImeSubConfigActivity) context).returningFromSubScreen = true;
		// Opens the account screen with extra type 1 and request code 9. The surrounding casts
		// require the context to be an ImeSubConfigActivity.
		Intent login = new Intent();
		login.setClass(context, ImeAccountActivity.class);
		login.putExtra("type", (byte) 1);
		((ImeSubConfigActivity) context).startActivityForResult(login, 9);
	}

	/**
	 * 取消同步词库请求.
	 */
	private void cancelRequest() {
		if (request != null) {
			// Flags the running request as aborted and clears the field, so the next step can
			// create a fresh one.
			request.setAborted(true);
			request = null;
		}
	}

	/**
	 * 解析词库列表.
	 */
	private void parseCikuResponse() {
		// Only header slots 0, 2, 3, 5, 9, 10 and 11 are read below. Slot 0 must be 1 to proceed,
		// and slot 9 is in seconds, since it is multiplied by 1000.
		byte[] buff = FileHelper.readFile(cikuFilePath, true);
		int[] responeHeader = new int[12];
		String remoteVersion = CloudDictRequest.parseHeader(buff, responeHeader);
		StringBuffer result = new StringBuffer();
		// 判断服务器返回的数据结果是否得到词库本地文件之后才进行提示
		// 先进行文件校验
		if (1 == responeHeader[0]) {
			// A result of 0 imports the words from fileNames[2] into list 1. -4 is accepted but
			// imports nothing. Any other value ends in an error tip, and -2 has its own text.
			int ret = CloudDictRequest.decodeEntry(buff, responeHeader, true);
			if (ret == 0 || -4 == ret) {
				// 保存词库
				if (ret == 0) {
					ImeGlobals.core.importWords(ImeGlobals.dataDir
							+ ResourceStrings2.fileNames[2],
							1);
				}

				// ret is overwritten here, so once the first decode gave 0 or -4, the check below
				// depends only on this second decode.
				ret = CloudDictRequest.decodeEntry(buff, responeHeader, false);
				if (ret == 0) {
					ImeGlobals.core.importWords(ImeGlobals.dataDir
							+ ResourceStrings2.fileNames[3],
							2);
				}
			}

			if (ret == 0 || -4 == ret) {
				// The system-list tip needs slot 11 > 0 and slot 2 == 1. The user-list tip needs
				// slot 10 > 0, slot 3 == 1 and a non-empty version, and it takes priority.
				boolean sysCikuNew = responeHeader[11] > 0
						&& 1 == responeHeader[2];
				boolean userCikuNew = false;
				if (responeHeader[10] > 0 && 1 == responeHeader[3]
						&& remoteVersion != null && !remoteVersion.equals("")) {
					userCikuNew = true;
				}

				if (userCikuNew) {
					String userCikuTip;
					if (ImeSettings.cikuPcImport && 2 == responeHeader[5]) {
						userCikuTip = ResourceStrings2.infoTexts[78];
					} else {
						userCikuTip = ResourceStrings2.infoTexts[77];
					}

					// The first '$' becomes the count from slot 10 and the first '&' becomes the
					// remote version. For example, "got $ words, v&" with 12 and "3" gives "got 12
					// words, v3". The template must contain both marks, or deleteCharAt throws.
					int pos = userCikuTip.indexOf('$');
					result.append(userCikuTip);
					result.deleteCharAt(pos);
					result.insert(pos, responeHeader[10]);
					pos = result.indexOf("&");
					result.deleteCharAt(pos);
					result.insert(pos, remoteVersion);
				} else {
					result
							.append(sysCikuNew ? ResourceStrings2.infoTexts[79]
									: ResourceStrings2.infoTexts[80]);
				}

				// The server time from slot 9 and the local time are both stored in milliseconds.
				// refreshSummary shows the local one, and step 1 posted next refreshes it.
				long remoteTimeInMs = responeHeader[9] * 1000L;
				ImeGlobals.featureFlags.writeLong(
						(short) 2421, remoteTimeInMs);
				ImeGlobals.featureFlags.writeLong(
						(short) 2413, System
								.currentTimeMillis());
				sendStep(1);
			} else {
				// 添加出错提示信息
				String cikuAlert = -2 == ret ? ResourceStrings2.infoTexts[85]
						: ResourceStrings2.infoTexts[81];
				result.append(cikuAlert);
			}
		} else {
			String cikuAlert = ResourceStrings2.infoTexts[81];
			result.append(cikuAlert);
		}

		// 如果有词库过大，则告知用户
		if (localCikuState == 2 || remoteCikuState == 2) {
			// Appended whether or not the sync succeeded, whenever either export was over the size
			// limit.
			result.append(ResourceStrings2.infoTexts[84]);
		}

		// The result dialog is shown, then the two temporary word files are removed; every path
		// through this method reaches both steps.
		buildAlert((byte) 20, result.toString(), 0, 0,
				R.string.btn_confirm_ok);
		// 解析完成之后，删除临时文件
		FileHelper.delete(ImeGlobals.dataDir + ResourceStrings2.fileNames[2]);
		FileHelper.delete(ImeGlobals.dataDir + ResourceStrings2.fileNames[3]);
	}

	/**
	 * 上次更新时间.
	 */
	private void refreshSummary() {
		// Nothing is shown until a sync time is stored. The summary then reads as the label, the
		// date with year, a space and the time.
		long updateDate = ImeGlobals.featureFlags
				.readLong((short) 2413);
		if (updateDate > 0) {
			StringBuffer updateInfo = new StringBuffer(
					ResourceStrings2.infoTexts[82]);
			updateInfo.append(DateUtils.formatDateTime(context, updateDate,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR))
					.append(" ").append(
							DateUtils.formatDateTime(context, updateDate,
									DateUtils.FORMAT_SHOW_TIME));
			setSummary(updateInfo.toString());
		}
	}

	/**
	 * 确定用户词库导入的方式.
	 */
	private final void loadImportFlag() {
		// A missing key means true, the same default ImportModeAdapter uses.
		SharedPreferences pr = context.getSharedPreferences(context
				.getPackageName()
				+ "_preferences", Context.MODE_PRIVATE);
		if (pr != null) {
			ImeSettings.cikuPcImport = pr.getBoolean("CIKUPCIMPORT", true);
		}
	}
	
	private final boolean checkLocalFiles() {
		boolean hasEnglishFile = false;
		// 确定词库的导入方式
		loadImportFlag();

		// 检查第一个词库文件
		String filePath = ImeGlobals.dataDir + ResourceStrings2.fileNames[2];
		// exportWords returns the exported length. Over 50000 is too large (state 2) and the file
		// is deleted. 1 to 50000 keeps the file (state 1). 0 or less gives state 0 and deletes it.
		// For example, 60000 gives state 2.
		int fileLen = ImeGlobals.core.exportWords(filePath,
				(byte) 1);
		if (fileLen > 50000) {
			// 词库过大时，删除该文件
			localCikuState = 2;
			FileHelper.delete(filePath);
		} else {
			if (fileLen > 0) {
				localCikuState = 1;
				hasEnglishFile = true;
			} else {
				// 不存在本地词库时，删除该文件
				localCikuState = 0;
				FileHelper.delete(filePath);
			}
		}

		// 检查第二个词库文件
		filePath = ImeGlobals.dataDir + ResourceStrings2.fileNames[3];
		fileLen = ImeGlobals.core.exportWords(filePath,
				(byte) 2);

		// Returns true if either export was kept. For example, 0 bytes for the first list and 300
		// for the second gives true, while both too large gives false.
		if (fileLen <= 0) {
			// 不存在本地词库时，删除该文件
			FileHelper.delete(filePath);
			remoteCikuState = 0;
			return hasEnglishFile;
		}
		if (fileLen > 50000) {
			// 词库过大时，删除该文件
			FileHelper.delete(filePath);
			remoteCikuState = 2;
			return hasEnglishFile;
		} else {
			remoteCikuState = 1;
			return true;
		}
	}

	public final void excute() {
		// Unlike handleClick, this skips the auth request and goes straight to step 2 when a token
		// is stored. With no token it does nothing.
		userToken = AccountStore.readEntry((byte) 0);
		if (userToken != null) {
			sendStep(2);
		}
	}

	@Override
	protected final void handleClick() {
		userToken = AccountStore.readEntry((byte) 0);
		if (userToken == null) {
			handleLogin();
		} else {
			// The auth body is the form field bduss set to the stored token. The reply is handled
			// in toUI.
			buildProgress((byte) 22, ResourceStrings2.infoTexts[21]);
			StringBuffer content = new StringBuffer("bduss=");
			content.append(userToken);
			byte[] requestBody = content.toString().getBytes();
			cancelRequest();
			request = new AuthRequest(selfPref, (byte) 12,
					requestBody);
			request.connect();
		}
	}

	/**
	 * Any dialog button also cancels the running request and drops queued steps, so a closed
	 * dialog gets no further steps from this sync.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		cancelRequest();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	public final void toUI(int command, String[] info) {
		// A null or empty reply is treated as a network error.
		if (info == null || info.length == 0) {
			buildAlert((byte) 20, context
					.getString(R.string.network_error), 0, 0, R.string.btn_confirm_ok);
			return;
		}

		switch (command) {
		case 11:
		case 12:
			// For command 11, the returned account data is saved first, with info[3] becoming the
			// new token and stored entries 1 and 2 kept. Commands 11 and 12 both continue to step
			// 2.
			if (info[0].equals("true")) {
				if (command == 11) {
					String entryChange = AccountStore
							.readEntry((byte) 1);
					String currentPass = AccountStore
							.readEntry((byte) 2);
					AccountStore.saveLogin(info[3], entryChange, currentPass,
							info[1], info[2], true);
					userToken = info[3];
				}
				sendStep(2);
			} else {

				buildAlert((byte) 20, context
						.getString(R.string.ciku_syn_success), 0, 0, R.string.btn_confirm_ok);
			}
			break;
		case 22:
			// A "false" reply deletes the response file and shows the general failure tip. Any
			// other reply moves on to parsing in step 3.
			if (info[0].equals("false")) {
				FileHelper.delete(cikuFilePath);
				String cikuAlert = ResourceStrings2.infoTexts[81];
				buildAlert((byte) 20, cikuAlert, 0, 0,
						R.string.btn_confirm_ok);
			} else {
				sendStep(3);
			}
			break;
		default:
			break;
		}
	}
}
