/*
 * A base adapter for thumbnail grids that shares one background bitmap across instances and lets
 * subclasses defer per-item work. postDelayedMessage queues a delayed message on the UI thread
 * carrying a view and an index. When it fires, onItemReady is called with them. cancelMessages or
 * clean remove pending messages, for one view or all views.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

public abstract class ThumbnailAdapter extends BaseAdapter {

	protected Context mContext;
	protected int columnWidth = 100;
	protected int columnHeight = 80;

	/**
	 * Static, so it is decoded once for all adapters and kept until release() clears it.
	 */
	protected static Bitmap sharedBackground;

	public ThumbnailAdapter(Context context) {
		super();
		mContext = context;
		if (sharedBackground == null) {
			sharedBackground = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.nocontentbg);
		}
	}

	public static void release() {
		sharedBackground = null;
	}

	/**
	 * Created on the constructing thread's looper, so onItemReady runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x65:
				View view = (View) msg.obj;
				onItemReady(view, msg.arg1, msg.arg2);
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void postDelayedMessage(View view, int whatIndex, int arg2,
			int delay) {
		Message msg = mHandler.obtainMessage(0x65, whatIndex, 0, view);
		mHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Drops only the pending messages whose obj is this view, which suits views about to be
	 * reused.
	 */
	protected void cancelMessages(View view) {
		mHandler.removeMessages(0x65, view);
	}

	protected abstract void onItemReady(View view, int realId, int arg2);

	public void clean() {
		if (mHandler != null) {
			mHandler.removeMessages(0x65);
		}
	}

	/**
	 * count must be nonzero. Example: density 1.5 gives space 12; with screenWidth 480 and count
	 * 3, each column gets 156, minus 156/8=19 to give 137. That is rounded down to 120 wide and 96
	 * high.
	 */
	public void setColumnCount(int count) {
		int space = (int) (8 * ImeGlobals.screenDensity);
		int available = ImeThemeActivity.screenWidth - space;
		int unscaled = available / count;
		int calculated = unscaled - (unscaled > 8 * space ? unscaled / 8 : space);
		columnWidth = calculated / 20 * 20;
		columnHeight = (int) (0.8f * columnWidth);
	}
}
