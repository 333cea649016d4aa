/*
 * Keeps an in-memory list of notification items, persists it as one JSON line per item in a record
 * file, merges newly downloaded items into it and posts system notifications for them. Indexes 0
 * and 1 are reserved slots for the single type-16 and type-10 items, and listed items start at
 * index 2, kept in descending priority by insertByPriority. Public indexes are shifted by 2 to
 * hide the reserved slots. loadRecords runs once per manager before any save or update request.
 * importData merges, expires, trims, notifies and saves in that order, and while it runs the read
 * accessors return empty results.
 */
package com.baidu.input.noti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.DirectUrlRequest;
import com.baidu.FileDownloadRequest;
import com.baidu.UiCallback;
import com.baidu.input.R;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ImeNotiCenterActivity;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class NotiManager {
	public interface NotiHandler {
		public boolean handle(NotiItem item);
	}

	public interface NotiLock {
		void lockOn();

		void lockOff();
	}

	public interface DownloadListener { // 下载的回调
		void onDownloadSuccess(int num); // 下载成功

		void onDownloadFail(int num, String msg); // 下载失败
	}

	/**
	 * Set by every constructor from the string tables. Static helpers such as isCacheEntry depend
	 * on a constructor having run first.
	 */
	public static String baseDir;
	private static String recordPath;
	private static String cacheDir;
	/**
	 * Set after checkUpdate starts a request and cleared in downloadCallback, so only one update
	 * request is outstanding at a time.
	 */
	private static boolean downloading = false;

	// zip下载完之后调用，用于处理解压
	public static UiCallback unzipCallback = new UiCallback() {
		@Override
		public void toUI(int callbackType, String[] results) {
			switch (callbackType) {
			case 103:
				if (results == null || results.length == 0) {
					return;
				}
				if (!results[0].equals("true")) {
					// 更新失败！
					return;
				}
				String filePath = results[1];
				String ze = filePath.substring(0,
						filePath.lastIndexOf("."))
						+ ResourceStrings2.suffixes[6];
				int zipFileSize = (int) new File(filePath).length();
				String zipFileSizeStr = Integer.toString(zipFileSize);
				FileHelper.writeFile(ze, zipFileSizeStr.getBytes());
				String dstDir = filePath.substring(0,
						filePath.lastIndexOf('.'));
				FileHelper.unzip(filePath, dstDir);
				File zipFile = new File(filePath);
				zipFile.delete();
				System.gc();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * True only during importData. While it is set, getItem, findKeyIndex, getFirstOfType,
	 * countType, getTopText, getCount and countActive return null, -1 or 0.
	 */
	private static boolean busy;

	private NotificationManager notificationManager = null;

	private boolean loaded = false;
	private Context context = null;

	private DownloadListener downloadListener = null;
	private NotiLock lockListener = null;

	private String mErrorMessage = null;

	/**
	 * Clears both flags before the null-listener check, so a finished request always allows the
	 * next one. Type 102 with "success" and a count of 0 or more reports success with that count.
	 * A negative count reports failure with its negation, so {"success","-4"} gives code 4. Any
	 * other status gives -3, fewer than two results gives -2, and any other callback type gives
	 * -1.
	 */
	UiCallback downloadCallback = new UiCallback() {
		@Override
		public void toUI(int callbackType, String[] results) {
			ImeGlobals.isInitializing = false;
			downloading = false;
			if (downloadListener == null) {
				return;
			}
			switch (callbackType) {
			case 102:
				if (results == null || results.length < 2) {
					downloadListener
							.onDownloadFail(-2, mErrorMessage);
				} else {
					if (results[0].equals("success")) {
						int code = Integer.parseInt(results[1]);
						if (code >= 0) {
							downloadListener.onDownloadSuccess(code);
						} else {
							downloadListener.onDownloadFail(-code,
									mErrorMessage);
						}
					} else {
						downloadListener.onDownloadFail(-3,
								mErrorMessage);
					}
				}
				break;
			default:
				downloadListener.onDownloadFail(-1, mErrorMessage);
				break;
			}
		}
	};

	public NotiManager(Context ctx) {
		// The two null placeholders let set(0) and set(1) replace reserved items without index
		// errors.
		items.add(0, null);
		items.add(1, null);
		context = ctx;
		// The string table is loaded once and shared by all managers through the static field.
		if (ResourceStrings2.defaultTable == null) {
			ResourceStrings2.defaultTable = FileHelper
					.readStringList(context, "noticenter");
		}
		baseDir = ResourceStrings2.fileNames[8]
				+ ResourceStrings2.defaultTable[17] + "/";
		recordPath = baseDir
				+ ResourceStrings2.defaultTable[18];
		cacheDir = baseDir
				+ ResourceStrings2.defaultTable[19];
	}

	/**
	 * Always returns false, and does nothing for a null or empty zipUrl. It first fetches the
	 * remote size. On callback 39, results[0] is that size, which is compared with the stored size
	 * file (0 if there is none), and the zip is downloaded and unzipped again only if the two
	 * differ. Both paths must be direct entries of cacheDir.
	 */
	public NotiHandler downloadHandler = new NotiHandler() {
		@Override
		public boolean handle(final NotiItem item) {
			if (item.zipUrl == null) {
				return false;
			}
			if (item.zipUrl.equals("")) {
				return false;
			}

			UiCallback callback = new UiCallback() {
				@Override
				public void toUI(int callbackType, String[] results) {
					switch (callbackType) {
					case 39:
						if (results == null || results.length == 0) {
							return;
						}
						String ze = cacheDir + item.name + "_"
								+ item.version + "_" + item.stamp
								+ ResourceStrings2.suffixes[6];
						String fileName = cacheDir + item.name + "_"
								+ item.version + "_" + item.stamp
								+ ".zip";
						if (!isCacheEntry(ze) || !isCacheEntry(fileName)) {
							break;
						}
						int size = Integer.parseInt(results[0]);
						byte[] b = FileHelper.readFile(ze, false);
						int lastDownLoadFileSize = 0;
						if (b != null) {
							String lastSize = new String(b);
							lastDownLoadFileSize = Integer
									.parseInt(lastSize);
						}
						if (size != lastDownLoadFileSize) {
							new FileDownloadRequest(unzipCallback,
									(byte) 103, item.zipUrl, fileName,
									false, false).connect();
						}
						break;
					default:
						break;
					}
				}
			};
			new DirectUrlRequest(callback, item.zipUrl).connect();
			return false;
		}
	};

	/**
	 * Sets level to 0 so showNotifications skips the item, and cancels the system notification
	 * that uses the item key as its id. It returns true only on the first call for an item.
	 */
	public NotiHandler dismissHandler = new NotiHandler() {
		@Override
		public boolean handle(NotiItem item) {
			if (item.cancelled) {
				return false;
			}
			item.cancelled = true;
			item.level = 0;
			if (notificationManager != null) {
				notificationManager.cancel(item.key);
			}
			return true;
		}
	};

	/**
	 * Used for type 16 items. It also saves the records and stamps NotiData's last time with the
	 * current millis.
	 */
	public NotiHandler clearHandler = new NotiHandler() {
		@Override
		public boolean handle(NotiItem item) {
			if (item.cancelled) {
				return false;
			}
			item.cancelled = true;
			item.level = 0;
			if (notificationManager != null) {
				notificationManager.cancel(item.key);
			}
			saveRecords();

			NotiData.init(context);
			NotiData.setLastTime(System.currentTimeMillis());
			NotiData.releaseAll();
			return true;
		}
	};

	public NotiHandler extraHandler = null;

	
	private List<NotiItem> items = new ArrayList<NotiItem>();

	// the path must name an entry directly inside cacheDir
	private static boolean isCacheEntry(String path) {
		if (path == null || cacheDir == null) {
			return false;
		}
		try {
			File parent = new File(path).getCanonicalFile().getParentFile();
			File base = new File(cacheDir + "x").getCanonicalFile()
					.getParentFile();
			return parent != null && parent.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The defaults are applied first, so type 16 ends up with clearHandler in place of
	 * dismissHandler.
	 */
	private void applyHandlers(NotiItem item) {
		item.setDismissHandler(dismissHandler);
		item.setExtraHandler(extraHandler);
		item.setDownloadHandler(downloadHandler);

		switch (item.type) {
		case 16:
			item.setDismissHandler(clearHandler);
			break;
		default:
			break;
		}
	}

	/**
	 * Used while loading records. Listed types always go to index 2 regardless of priority.
	 * saveRecords writes from the last index to the first, so inserting each line at index 2
	 * rebuilds the saved order. Types not listed here return -1 and are dropped. A type-16 item is
	 * cancelled when autoUp is off.
	 */
	private int addItem(NotiItem item) {
		applyHandlers(item);

		switch (item.type) {
		case 16:
			if (!ImeSettings.autoUp) {
				item.cancelled = true;
				item.level = 0;
			}
			items.set(0, item);
			return 0;
		case 10:
			items.set(1, item);
			return 1;
		case 8:
		case 9:
		case 11:
		case 12:
		case 17:
		case 18:
		case 19:
		case 20:
		case 32:
		case 33:
		case 48:
			try {
				items.add(2, item);
				return 2;
			} catch (Exception e) {
				return -1;
			}
		default:
			break;
		}

		return -1;
	}

	/**
	 * Reserved types replace their slot and return 0 or 1. Unknown types return -1 and are not
	 * stored.
	 */
	private int insertByPriority(NotiItem item) {

		applyHandlers(item);

		switch (item.type) {
		case 16:
			if (!ImeSettings.autoUp) {
				item.cancelled = true;
				item.level = 0;
			}
			items.set(0, item);
			return 0;
		case 10:
			items.set(1, item);
			return 1;
		case 8:
		case 9:
		case 11:
		case 12:
		case 17:
		case 18:
		case 19:
		case 20:
		case 32:
		case 33:
		case 48:
			break;
		default:
			return -1;
		}

		// The new item goes before the first item with priority at or below its own, so it lands
		// ahead of equal-priority items. For example, with priorities [9,5,5] at indexes 2 to 4
		// and p=5, idx is 3. With no such item it is appended.
		int p = item.priority;
		int size = items.size();
		int idx = 2;
		for (; idx < size; idx++) {
			if (items.get(idx).priority <= p) {
				break;
			}
		}
		try {
			items.add(idx, item);
			return idx;
		} catch (Exception e) {
			return -1;
		}
	}

	// 限制一个文件夹内有多少节目
	private void enforceGroupLimit(NotiItem item) {
		if (item.groupLimit <= 0) {
			return;
		}
		if (item.groupKey == null) {
			return;
		}

		int count = 1;
		int size = items.size();
		for (int i = 2; i < size; i++) {
			NotiItem it = items.get(i);
			if (item.groupKey.equals(it.groupKey)) {
				if (count < item.groupLimit) {
					count++;
				} else {
					// this is to be removed
					removeAt(i);
					// removeAt shifts the later items down, so the index and bound are stepped
					// back to avoid skipping one.
					i--;
					size--;
				}
			}
		}
	}

	// 只是删除，不保存表
	private boolean removeAt(int idx) {
		NotiItem item = items.get(idx);
		if (item.contentPath != null && (!item.contentPath.equals(""))
				&& isCacheEntry(new File(item.contentPath).getParent())) {
			File file = new File(item.contentPath);
			if (file.exists()) {
				file.delete();
			}
			// For ".../cache/a_1_2/content.html", dir is ".../cache/a_1_2", and the size file name
			// follows unzipCallback's naming.
			String dir = item.contentPath.substring(0, item.contentPath
					.lastIndexOf(File.separatorChar));
			FileHelper.deletePath(dir);
			String ze = dir + ResourceStrings2.suffixes[6];
			File ZeFile = new File(ze);
			if (ZeFile.exists()) {
				ZeFile.delete();
			}
		}
		if (notificationManager != null) {
			notificationManager.cancel(item.key);
		}
		try {
			items.remove(item);
			return true;
		} catch (Exception e) {
			return false;

		}
	}

	// keep only the first 'leftOne' items after the two reserved slots
	private void trimTo(int leftOne) {
		if (leftOne <= 0) {
			return;
		}
		int p = leftOne + 2;

		while (items.size() > p) {
			removeAt(p);
		}
	}

	/**
	 * All cache paths share the base name name_version_stamp. Inline HTML is written to
	 * content.html in that directory, the item then points at it, and the HTML is dropped from
	 * memory. A zip is downloaded to the same base name with .zip, and unzipCallback unpacks it
	 * into that directory.
	 */
	private void prepareItem(NotiItem item) {
		if (!isCacheEntry(cacheDir + item.name + "_" + item.version + "_"
				+ item.stamp)) {
			return;
		}
		if (item.htmlContent != null && (!item.htmlContent.equals(""))) {
			// save html
			String dir = cacheDir + item.name + "_" + item.version
					+ "_" + item.stamp + "/";
			File file = new File(dir);
			if (!file.exists()) {
				boolean success = file.mkdir();
				if (!success) {
					return;
				}
			}

			String filePath = dir + "content.html";
			FileHelper.writeFile(filePath, item.htmlContent
					.getBytes());
			item.contentPath = filePath;
			item.htmlContent = null;
		}
		if (item.zipUrl != null && (!item.zipUrl.equals(""))) {
			// download and inflate file
			String fileName = cacheDir + item.name + "_" + item.version
					+ "_" + item.stamp + ".zip";
			new FileDownloadRequest(unzipCallback, (byte) 103,
					item.zipUrl, fileName, false, false).connect();
		}
	}

	/**
	 * Adds this batch's per-type counts to three stored counters: type 10 to 2151, type 16 to 2152
	 * and all other types to 2150.
	 */
	private void updateCounters(List<NotiItem> list) {
		if (list == null) {
			return;
		}

		// count all types including cancelled
		int n1 = ImeGlobals.featureFlags.readByte(2150);
		int n2 = ImeGlobals.featureFlags.readByte(2151);
		int n3 = ImeGlobals.featureFlags.readByte(2152);

		int size = list.size();
		for (int i = 0; i < size; i++) {
			NotiItem item = list.get(i);
			switch (item.type) {
			case 10:
				n2++;
				break;
			case 16:
				n3++;
				break;
			default:
				n1 ++;
				break;
			}
		}

		ImeGlobals.featureFlags.writeByte(2150, n1);
		ImeGlobals.featureFlags.writeByte(2151, n2);
		ImeGlobals.featureFlags.writeByte(2152, n3);
	}

	// delete all expired records; types 10 and 16 are fired instead
	private void expireItems(long ctime) { // ctime 也就是当前的Time
		if (ctime <= 0) {
			return;
		}

		int size = items.size();
		for (int i = 0; i < size; i++) {
			NotiItem item = items.get(i);
			if (item == null) {
				continue;
			}
			if (item.expireTime > ctime) {
				continue; // not an expired record
			}
			switch (item.type) {
			case 10:
			case 16:
				item.fire(); // 到期处理
				break;
			default:
				removeAt(i);
				i--;
				size--;
				break;
			
			} // switch
		} // for
	}

	/**
	 * Only listed items are posted. The key serves as both the notification id and the
	 * PendingIntent request code, so each item gets its own intent and reposting replaces the old
	 * notification. level is reset to 0 so a later call does not post the item again. Returns the
	 * number posted.
	 */
	public int showNotifications(int notiLevel, Context ctx) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE); // 获取通知管理器
		}

		int cnt = 0;
		int size = items.size();
		for (int i = 2; i < size; i++) { // 0 和 1 是保留位置
			NotiItem item = items.get(i);
			if (item.level >= notiLevel) { // 显示等级不低于 notiLevel 的节目
				Intent intent = new Intent(ctx, ImeNotiCenterActivity.class);
				intent.putExtra("key", 48424); 
				intent.putExtra("notiKey", item.key);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pIntent = PendingIntent.getActivity(ctx,
						item.key, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				Notification noti;
				
				noti = new Notification.Builder(ctx)
				.setContentTitle(item.title)
				.setContentText(item.content)
				.setContentIntent(pIntent)
				.setSmallIcon(R.drawable.ic_ime_logo)
				.build();
				noti.flags = Notification.FLAG_AUTO_CANCEL;

				NotificationManager notificationManager = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE); // 获取通知管理器
				if (notificationManager != null) {
					notificationManager.notify(item.key, noti);
				}
				item.level = 0;
				cnt++;
			}
		}
		return cnt;
	}

	/*
	 * ///////////////////////////////////////////////////////////////// /////
	 * public API 
	 */
	public void setDownloadListener(DownloadListener listener) {
		downloadListener = listener;
	}

	public void setLockListener(NotiLock lock) {
		lockListener = lock;
	}

	/**
	 * Returns null when NotiData has nothing to export, otherwise the data prefixed with "noti=".
	 */
	public String exportData(boolean global) {
		NotiData.init(context);
		String data = NotiData.exportString(global);
		NotiData.releaseAll();
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("noti=").append(data);
		return sb.toString();
	}

	// 导入数据会对数据做处理
	public int importData(String jsonData) {
		busy = true;
		if (lockListener != null) {
			lockListener.lockOn(); // 加锁
		}

		NotiData.init(context);
		List<NotiItem> list = new ArrayList<NotiItem>();
		int num = NotiData.parse(jsonData, list);// 解析数据到list中
		if (num < 0) {
			busy = false;
			NotiData.releaseAll();
			if (lockListener != null) {
				lockListener.lockOff();
			}
			return num;
		}

		// sort into notification center
		int cnt = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			NotiItem item = list.get(i);
			enforceGroupLimit(item);
			int idx = insertByPriority(item); // 根据节目的优先级插入表里
			if (idx >= 2) {
				cnt++;
				prepareItem(item);
			}
		}
		updateCounters(list);
		list.clear();
		expireItems(System.currentTimeMillis());
		trimTo(NotiData.maxCount);
		showNotifications(1, context);
		saveRecords();
		busy = false;
		NotiData.releaseAll();

		if (lockListener != null) {
			lockListener.lockOff(); // 解锁
		}
		return cnt;
	}

	/**
	 * Type 9 compares name after every "w" is removed from the item's name. Type 17 compares the
	 * item's category integer, as text, from its jsonData. Types 18 and 19 compare the action URL,
	 * and jsonData that fails to parse keeps the item. Any other type removes nothing. Records are
	 * saved only when something was removed. For type 11, the flag is cleared and the file deleted
	 * regardless.
	 */
	public void removeByType(int type, int status, String name) { // status参数没用
		if (lockListener != null) {
			lockListener.lockOn();
		}
		boolean needSave = false;
		int size = items.size();
		for (int i = 2; i < size; i++) {
			NotiItem item = items.get(i);
			if (type != item.type) {
				continue;
			}
			boolean remove = false;
			switch (type) {
			case 11:
				remove = true;
				break;
			case 9:
				remove = item.name.replace("w", "").equals(name);
				break;
			case 12:
				remove = true;
				break;
			case 17: {
				String category;
				try {
					JSONObject json = new JSONObject(
							item.jsonData);
					category = String
							.valueOf(json
									.optInt(NotiItem.keyNames[20]));
				} catch (Exception e) {
					break;
				}
				remove = category.equals(name);
				break;
			}
			case 18:
			case 19:
			{
				try {
					JSONObject json = new JSONObject(item.jsonData);
					if (json.has(NotiItem.keyNames[25])) {
						String actionUrl = json.optString(NotiItem.keyNames[25]);
						remove = actionUrl.equals(name);
					}
				} catch (Exception e) {}
				
			}
			}
			if (remove) {
				removeAt(i);
				i--;
				size--;
				needSave = true;
			}
		}
		if (needSave) {
			saveRecords();
		}

		// hack: type 11 clears flag 1913 and the notification file
		switch (type) {
		case 11:
			ImeGlobals.featureFlags.writeByte(1913, 0);
			FileHelper.delete(ImeGlobals.libDir
					+ "notification");
			break;
		default:
			break;
		}

		if (lockListener != null) {
			lockListener.lockOff();
		}
	}

	/**
	 * Takes a public index and does not save the records afterwards.
	 */
	public boolean removeItem(int index) {
		if (index < 0) {
			return false;
		}
		return removeAt(index + 2);
	}

	public NotiItem getItem(int index) {
		if (busy) {
			return null;
		}
		if (index < 0) {
			return null;
		}
		try {
			return items.get(index + 2);
		} catch (Exception e) {
			return null;
		}
	}

	public int findKeyIndex(int key) {
		if (busy) {
			return -1;
		}
		int size = items.size();
		// 这个循环是寻找key在Items里的位置的
		for (int i = 2; i < size; i++) {
			NotiItem item = items.get(i);
			if (item.key == key) {
				return i - 2;
			}
		}
		return -1;
	}

	/**
	 * Returns the reserved slot, which stays null until an item of that type has been added.
	 */
	public NotiItem getFirstOfType(int type) {
		if (busy) {
			return null;
		}
		switch (type) {
		case 16:
			return items.get(0);
		case 10:
			return items.get(1);
		default:
			return null;
		}
	}

	/**
	 * Unlike the other counters, this includes the reserved slots and skips null and cancelled
	 * entries.
	 */
	public int countType(int type) {
		if (busy) {
			return 0;
		}

		int cnt = 0;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			NotiItem item = items.get(i);
			if (item == null) {
				continue;
			}
			if (item.cancelled) {
				continue;
			}
			if (item.type == type) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Nothing is requested when loadRecords could not run because initialization is not done.
	 */
	public void checkUpdate(String propertString, boolean externalFinish) { 
		if (downloading) {
			return;
		}
		loadRecords();
		if (!loaded) {
			return;
		}
		new NotiRequest(downloadCallback, propertString, externalFinish)
		.connect();
		downloading = true;
	}

	/*
	 * ///////////////////////////////////////////////////////////////// /////
	 * local persistence 
	 */
  // 加载存储卡上的节目记录
	public void loadRecords() {
		DeviceEnv.initDirectories(context);
		if (!ImeGlobals.isInitDone) {
			return;
		}

		if (loaded) {
			return;
		}
		loaded = true;
		if (lockListener != null) {
			lockListener.lockOn();
		}
		File file;
		file = new File(baseDir);
		if (!file.exists()) {
			file.mkdir();
		}

		file = new File(cacheDir);
		if (!file.exists()) {
			file.mkdir();
		}

		NotiItem.loadKeys(context);
		try {
			file = new File(recordPath);
			if (file.exists() && file.canRead()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					NotiItem item = new NotiItem();
					item.parseJson(line);
					addItem(item);
				}// while
				reader.close();
			}
		} catch (Exception e) {
		}
		if (ImeGlobals.featureFlags.readByte(1834) == 1) {
			// flag 1834 set: fire the item in slot 0 and reset the flag
			NotiItem item = items.get(0);
			if (item != null) {
				item.fire();
			}
			ImeGlobals.featureFlags.writeByte(1834, 0);
			NotiData.init(context);
			NotiData.setLastTime(0);
			NotiData.releaseAll();
			System.gc();
		}
		if (lockListener != null) {
			lockListener.lockOff();
		}
	}
  // 存储节目记录
	public void saveRecords() {
		DeviceEnv.initDirectories(context);
		if (!ImeGlobals.isInitDone) {
			return;
		}

		loadRecords(); // MAKE SURE records has been loaded
		// 初始化时判断一下文件夹是否存在
		File file;
		file = new File(baseDir);
		if (!file.exists()) {
			file.mkdir();
		}

		file = new File(cacheDir);
		if (!file.exists()) {
			file.mkdir();
		}

		NotiItem.loadKeys(context);
		try {
			file = new File(recordPath);
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			int idx = items.size() - 1;
			NotiItem item;
			for (int i = idx; i >= 0; i--) {
				item = items.get(i);
				if (item == null) {
					continue;
				}
				String data = item.toJson();
				writer.write(data);
				writer.newLine();
			}// for
			writer.close();
		} catch (Exception e) {
		}
	}

	/*
	 * ///////////////////////////////////////////////////////////////// /////
	 * candidate text 
	 */

	public final CoreString getTopText() {
		if (busy) {
			return null;
		}

		int size = items.size();
		if (size <= 2) {
			return null;
		}

		CoreString ret = new CoreString();
		int numActive = countActive();

		ret.index = numActive == 0 ? -1 : -2;
		ret.value = ResourceStrings2.defaultTable[1];

		for (int i = 2; i < size; i++) {
			NotiItem item = items.get(i);
			if (numActive != 0 && item.cancelled) {
				continue;
			}
			if (numActive != 1 && item.priority < NotiItem.LIMIT_PRIORITY) {
				continue;
			}
			ret.index = item.key;
			ret.value = item.content;
			break;
		}

		return ret;
	}

	/**
	 * The count includes cancelled items, and the reserved slots are excluded.
	 */
	public int getCount() {
		if (busy) {
			return 0;
		}
		return items.size() - 2;
	}

	public int countActive() {
		if (busy) {
			return 0;
		}
		int cnt = 0;
		int size = items.size();
		for (int i = 2; i < size; i++) {
			NotiItem item = items.get(i);
			if (!item.cancelled) {
				cnt++;
			}
		}
		return cnt;
	}
}
