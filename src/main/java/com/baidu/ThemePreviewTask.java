/*
 * Renders a skin preview bitmap on a worker thread and keeps it in a static field for callers to
 * fetch. startPreview and the render loop share pendingRerun and previewing under the class lock.
 * Requests that arrive during a render only set pendingRerun, and the running task keeps
 * re-rendering until no new request has come. It then reports through the callback.
 */
package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.theme.ThemeEntry;

public class ThemePreviewTask extends BaseWorkerTask {
	private static Bitmap previewBitmap;
	private static boolean pendingRerun;
	private static boolean previewing;
	private static int previewResult;
	public final static String previewPath = ResourceStrings2.fileNames[39]+"preview.png";
	private ThemeEntry themeInfo;
	private Context mContext;

	private ThemePreviewTask(UiCallback2 callback_, ThemeEntry themeInfo, Context context) {
		super(callback_,102);
		this.themeInfo = themeInfo;
		this.mContext = context;
	}

	/**
	 * When idle, pendingRerun is set before start, so calls made before execute runs cannot start
	 * a second task.
	 */
	public final static synchronized void startPreview(UiCallback2 callback_, ThemeEntry themeInfo, Context context) {
		if (!pendingRerun && !previewing) {
			previewBitmap = null;
			pendingRerun = true;
			ThemePreviewTask task = new ThemePreviewTask(callback_, themeInfo, context);
			task.start();
		} else
			pendingRerun = true;
	}

	public static Bitmap getPreviewBitmap() {
		return previewBitmap;
	}

	public static void clearPreviewBitmap() {
		previewBitmap = null;
	}

	/**
	 * This shares the class lock with startPreview. A request therefore either sets pendingRerun
	 * before the loop ends, or finds previewing false and starts a new task.
	 */
	private static synchronized boolean continuePreview() {
		if (pendingRerun)
			return true;
		previewing = false;
		return false;
	}

	/**
	 * Clears pendingRerun for rejected input, so a later startPreview can start a task.
	 */
	private static synchronized int endRequest(int code) {
		pendingRerun = false;
		return code;
	}

	private final int generatePreview() {
		if (ImeGlobals.imeService!=null) ImeGlobals.imeService.cleanKeyMaps(true);
		SkinTheme.setSkin((byte)0, false);
		ImeGlobals.configFlags[42] = true;
		DeviceEnv.applyScreenConfig(mContext.getResources());
		SkinTheme.setSkin((byte)0, true);
	
		// sortMode is zeroed for the snapshot and then ORed with its earlier value. A null bitmap
		// gives result 2.
		byte before = ImeGlobals.sortMode;
		ImeGlobals.sortMode = 0;
		SkinTheme.skinStyle = themeInfo.kind;
		Bitmap b = SkinTheme.renderSnapshot();
		ImeGlobals.sortMode |= before;
		int result = b == null ? 2 : 0;
		previewBitmap = b;
		return result;
	}

	@Override
	protected final void execute() {
		int ret = 0;
		if (themeInfo == null || mContext == null)
			ret = endRequest(2);
		else if (themeInfo.kind != 2 && themeInfo.kind != 1 
				&& themeInfo.kind != 0)
			ret = endRequest(32);
		else {
			if (previewing)
				ret = 1;
			else {
				ImeGlobals.gramIndex++;
				do {
					synchronized (ThemePreviewTask.class) {
						pendingRerun = false;
						previewing = true;
					}
   try {
					ret = 64;
	                ret = generatePreview();
	   } catch(Exception e) {}
				} while (continuePreview());
				// sortMode gets bit 4 added when featureFlags slot 68 reads 0. Otherwise, or when
				// featureFlags is null, it becomes 3.
				ImeGlobals.sortMode = ImeGlobals.featureFlags != null && ImeGlobals.featureFlags.readByte(68) == 0 ?  (byte)(ImeGlobals.sortMode | 4) :  3;
				ImeGlobals.isAutoCorrect = true;
				ImeGlobals.isKeySoundOn = true;
				ImeGlobals.gramIndex--;
			}
		}
		previewResult = ret; 
		if (callback !=null) callback.toUI(taskType, ret == 0 ? 1 : 0);
	}

}
