/*
 * Callback types for the sublist containers: click and long-click report the item index plus the
 * child's bitmap list, and the touch callback returns whether it consumed the event.
 */
package com.baidu.input.ime.sublist;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public interface SublistListeners {
	public interface ItemClickListener {
		void onItemClick(int index, ArrayList<Bitmap> list);
	}

	public interface ItemLongClickListener {
		void onItemLongClick(int index, ArrayList<Bitmap> list);
	}

	public interface TouchListener {
		boolean onTouch(View v, MotionEvent event);
	}
}
