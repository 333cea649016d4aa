/*
 * Base item factory for list items whose image may still need downloading. loadBitmap shows the
 * image if it is cached or its file is complete. loadWithRetry also starts a FileDownloadRequest
 * once per item and then polls with message 101 on the main handler until the image loads or the
 * tick count runs out. Decoded bitmaps live in a weak map keyed by the path held in
 * itemData.mimeType. clean removes any polls still pending.
 */
package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.input.layout.widget.DownloadButton;

import java.io.File;
import java.util.WeakHashMap;

/**
 * list-item使用基础库.
 */
public abstract class ImageItemFactory extends ItemFactory implements UiCallback {

	public ImageItemFactory(Context context) {
		super(context);
	}

	/**
	 * Holds one row's view references together with the data item it currently shows; the handler
	 * and loadBitmap read imageView, progressBar and itemData.
	 */
	public class ItemHolder {
		public VersionedFileTask itemData;
		public ImageView imageView;
		public TextView[] textViews;

		public DownloadButton downloadButton;
		public ProgressBar progressBar;
		public ImageView iconView;
	}

	/**
	 * tick is the number of handler polls, where a negative value means no limit, and retry is the
	 * delay in milliseconds. Earlier polls for the same holder are removed first, so only one
	 * chain runs per holder.
	 */
	protected boolean loadWithRetry(ItemHolder item, int tick, int retry) {
		mHandler.removeMessages(101, item);
		final boolean bloaded = loadBitmap(item);

		if (!bloaded && item.itemData.etag != null && item.itemData.mimeType != null) {
			// The loaded flag keeps a second download from starting while one is pending;
			// loadBitmap clears it once the image shows.
			if (!item.itemData.loaded) {
				item.itemData.loaded = true;
				FileDownloadRequest cmd = new FileDownloadRequest(this, (byte) 34, item.itemData.etag, item.itemData.mimeType, false, true);
				cmd.connect();
			}
			mHandler.sendMessageDelayed(mHandler.obtainMessage(101, tick, retry, item), retry);
		}
		return bloaded;
	}

	@Override
	public void toUI(int status, String[] msg) {

	}

	private WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap();

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 101: {
					final ItemHolder item = (ItemHolder) msg.obj;
					int tick = msg.arg1;
					final int retry = msg.arg2;
					final boolean bloaded = loadBitmap(item);

					if (!bloaded) {
						// Example: tick 3 allows three handler attempts, counting down 3→2, 2→1,
						// then 1→0 stops. A negative tick never meets the first test and keeps
						// polling.
						if (tick >= 0 && --tick <= 0) {
							break;
						}
						mHandler.sendMessageDelayed(mHandler.obtainMessage(101, tick, retry, item), retry);
					}
					break;
				}
			}
		}
	};

	private boolean loadBitmap(ItemHolder item) {
		Bitmap img = bitmapCache.get(item.itemData.mimeType);
		boolean bloaded = img != null;

		if (!bloaded) {
			// The file counts as complete when version is 0 and the file is non-empty, or when
			// version is positive and equals the file length in bytes.
			int size = (int) (item.itemData.mimeType != null ? new File(item.itemData.mimeType).length() : 0);
			if (item.itemData.version == 0 && size > 0 || item.itemData.version > 0 && size == item.itemData.version) {
				bloaded = true;
			}
			if (bloaded) {
				img = BitmapFactory.decodeFile(item.itemData.mimeType);
				bitmapCache.put(item.itemData.mimeType, img);
			}
		}

		if (bloaded) {
			item.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			item.imageView.setImageBitmap(img);
			item.itemData.loaded = false;
		}

		if (item.progressBar != null) {
			item.progressBar.setVisibility(bloaded ? View.INVISIBLE : View.VISIBLE);
		}
		return bloaded;
	}

	@Override
	public void clean() {
		mHandler.removeMessages(101);
	}
}
