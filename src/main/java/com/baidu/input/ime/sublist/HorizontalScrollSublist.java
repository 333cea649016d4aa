/*
 * Hosts one horizontal SublistView inside a horizontal scroll view and turns touches on it into
 * item indexes for the registered listeners. The child's touch listener stores the press point on
 * ACTION_DOWN. The click and long-click handlers that fire afterwards divide that x by the item
 * width to find the item. List data and the selected or hidden item are passed straight through to
 * the child.
 */
package com.baidu.input.ime.sublist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public class HorizontalScrollSublist extends HorizontalScrollView implements
		SublistListeners {
	private Context mContext;

	private SublistView sublistView;
	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;
	private TouchListener itemTouchListener;
	/**
	 * Last ACTION_DOWN point on the child, in content coordinates, so scrolling is already
	 * included.
	 */
	private int clickX, clickY;

	public HorizontalScrollSublist(Context context) {
		super(context);
		init(context);
	}

	public HorizontalScrollSublist(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalScrollSublist(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		sublistView = new SublistView(context, SublistView.Orientation.HORIZONTAL);
		sublistView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With itemWidth 100, a press at x 250 gives index 2; before setOnListInit the
				// width is zero and this integer division throws.
				int index = (int) (clickX / sublistView.itemWidth);
				setSelectIndex(index);
				if (itemClickListener != null)
					itemClickListener.onItemClick(index, sublistView.bitmaps);
			}
		});
		sublistView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int index = (int) (clickX / sublistView.itemWidth);
				// 震动
				Vibrator vibrator = (Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE);
				// Returning true consumes the long press, so no click follows it on release.
				vibrator.vibrate(50);
				if (itemLongClickListener != null)
					itemLongClickListener.onItemLongClick(index,
							sublistView.bitmaps);
				return true;
			}
		});

		sublistView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the child's own touch handling raise the click and
				// long-click; a listener that returns true on ACTION_DOWN suppresses them.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					clickX = (int) event.getX();
					clickY = (int) event.getY();
					return itemTouchListener != null
							&& itemTouchListener.onTouch(v, event);
				case MotionEvent.ACTION_MOVE:
					// Shifts x by the scroll offset so the listener sees viewport coordinates
					// rather than content coordinates.
					event.setLocation(event.getX() - getScrollX(),
							event.getY());
					return itemTouchListener != null
							&& itemTouchListener.onTouch(v, event);
				case MotionEvent.ACTION_UP:
					if (itemTouchListener != null)
						itemTouchListener.onTouch(v, event);
					break;
				}
				return false;
			}
		});

		// 所有渲染初始化完毕
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setBackgroundColor(0);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		addView(sublistView);

		// setOverScrollMode exists only from API level 9.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		// If this listener returns true, the scroll view does not scroll.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (itemTouchListener != null)
					return itemTouchListener.onTouch(v, event);
				return false;
			}
		});
	}

	public void getListClickCoordinate(int[] value) {
		value[0] = clickX;
		value[1] = clickY;
	}

	@Override
	public void requestLayout() {
		// Forwards to the child so a new list is re-measured; the null check covers calls before
		// init creates the child.
		super.requestLayout();
		if (sublistView != null)
			sublistView.requestLayout();
	}

	public void setHideIndex(int index) {
		sublistView.setHideIndex(index);
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(ItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	public void setOnItemToucheEventListener(TouchListener listener) {
		itemTouchListener = listener;
	}

	/**
	 * Neither step redraws or re-measures the child by itself.
	 */
	public void setOnListInit(Bitmap normal, Bitmap selected, int color,
			ArrayList<String> texts, ArrayList<Bitmap> bitmaps,
			int itemWidth, int itemHeight) {
		sublistView.setColors(normal, selected, color);
		sublistView.setListItem(texts, bitmaps, itemWidth, itemHeight);
	}

	public void setSelectIndex(int index) {
		sublistView.setSelectIndex(index);
	}

}
