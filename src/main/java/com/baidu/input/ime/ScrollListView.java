/*
 * A vertical scroll view holding one inner view that stacks bitmaps in equal-height rows,
 * highlights the selected row and reports taps to a listener. The inner view's touch listener
 * records the down position, and the click and long-click handlers divide it by cell height to get
 * the row. A long press vibrates and shows an image popup at a preset anchor and position. While
 * the popup shows, each move raises it one pixel and lifting the finger dismisses it.
 * setOnPopWindowInit and setOnListInit should run before touches arrive, since the handlers use
 * popup and cellHeight directly.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ScrollListView extends ScrollView {

	private Context mContext;
	private PopupWindow popup;
	private View anchorView;
	/**
	 * popupY is lowered by one on each move while the popup shows, and stays changed until
	 * setPopWindownAnchorView sets it again.
	 */
	private int popupX = 0;
	private int popupY = 0;

	/**
	 * Row highlighted by onDraw; an index past the last bitmap highlights nothing.
	 */
	private int selectIndex = 0;
	/**
	 * Position of the last down event, in barView coordinates.
	 */
	private int touchX;
	private int touchY;

	private BitmapBarView barView;
	private ItemClickListener itemClickListener;

	public interface ItemClickListener {

		public void onItemClick(int position, ArrayList<Bitmap> bitList);
	}

	public ScrollListView(Context context) {
		super(context);

		initView(context);
	}

	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	private void initView(Context context) {
		mContext = context;

		// The popup is anchored to this view until setPopWindownAnchorView picks another.
		anchorView = this;

		barView = new BitmapBarView(context);
		barView.setColors(Color.GRAY, Color.WHITE);

		barView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A tap while the popup shows only closes it. Otherwise the row under the last
				// down point is selected: touchY 130 with cellHeight 50 gives row 2. A cellHeight
				// of 0 makes the division throw.
				if (popup.isShowing()) {
					popup.dismiss();
				} else {
					int index = touchY/barView.cellHeight;
					setSelectIndex(index);
					if(itemClickListener!=null){
						itemClickListener.onItemClick(index, barView.bitmaps);
					}
				}
				
			}
		});
		barView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if (popup == null) {
					return false;
				}
				Vibrator vibrator = (Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
				setSelectIndex(touchY/barView.cellHeight);
				popup.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT,
						popupX, popupY);
				// Returns false, so the long press is not reported as consumed.
				return false;
			}
		});

		barView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the down position is kept; returning false lets click and long-click
				// detection go on.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = (int) event.getX();
					touchY = (int) event.getY();
				}
				return false;
			}
		});
		setScrollBarStyle(SCROLLBARS_OUTSIDE_INSET);
		setBackgroundColor(Color.TRANSPARENT);
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		addView(barView);

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					return false;
				case MotionEvent.ACTION_MOVE:
					// Consumes the move so the list does not scroll while the popup shows;
					// MATCH_PARENT is -1, which PopupWindow.update takes as keeping the current
					// size.
					if (popup.isShowing()) {
						popupY--;
						popup.update(popupX, popupY,
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						return true;
					}
					return false;
				case MotionEvent.ACTION_UP:
					if (popup.isShowing()) {
						popup.dismiss();

					}
					// Returns false, so the scroll view still handles the lift after the popup
					// closes.
					return false;
				default:
					return false;
				}

			}
		});

	}

	/**
	 * 设置选中一项时被调用的监听器
	 * */

	public void setOnItemClickListener(ItemClickListener itemClickListener) {
		
		this.itemClickListener = itemClickListener;
	}

	/**
	 * 设置列表的颜色和图片
	 * 
	 * @param backgroundColor
	 *            背景颜色
	 * @param barColor
	 *            条栏颜色
	 * @param bitList
	 *            图片列表
	 * @param cellWidth
	 *            每一项的宽度
	 * @param cellHeight
	 *            每一项的高度
	 * */
	public void setOnListInit(int backgroundColor, int barColor,
			ArrayList<Bitmap> bitList, int cellWidth, int cellHeight) {

		barView.setColors(backgroundColor, barColor);
		// Only stores the list and sizes; no layout or redraw is requested here.
		barView.setBitmaps(bitList, cellWidth, cellHeight);

	}

	/**
	 * pop窗口的初始化设置
	 * 
	 * @param bit
	 *            pop窗口中的图片
	 * @param backgroundColor
	 *            pop背景颜色
	 * @param width
	 *            pop的宽度
	 * @param height
	 *            pop的高度
	 * */
	public void setOnPopWindowInit(Bitmap bit, int backgroundColor, int width,
			int height) {
		ImageView imageView = new ImageView(mContext);
		imageView.setBackgroundColor(backgroundColor);
		imageView.setImageBitmap(bit);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

		// The popup is not focusable and is sized to exactly width by height.
		popup = new PopupWindow(imageView, width, height, false);
		popup.setContentView(imageView);
	}

	/**
	 * 定义长按的所在view及显示的x,y值
	 * 
	 * @param v
	 *            任意一个view
	 * @param x
	 *            显示的x值
	 * @param y
	 *            显示的y值
	 **/

	public void setPopWindownAnchorView(View v, int x, int y) {
		anchorView = v;
		popupX = x;
		this.popupY = y;
	}

	/**
	 * 设置选中项
	 * 
	 * @param selectIndex
	 *            要选中的的项
	 * */
	public void setSelectIndex(int selectIndex) {
		this.selectIndex = selectIndex;
		// postInvalidate lets this be called from any thread.
		barView.postInvalidate();
	}

	/**
	 * An inner class, so onDraw reads the outer selectIndex directly.
	 */
	private class BitmapBarView extends View {

		private Paint paint;
		private Rect drawRect;
		public ArrayList<Bitmap> bitmaps;
		private int barColor = Color.WHITE;
		private int cellWidth = 0;
		public int cellHeight = 0;

		public BitmapBarView(Context context) {
			super(context);
			initPaint(context);
		}

		private void initPaint(Context context) {
			paint = new Paint();
			paint.setColor(barColor);
			setBackgroundColor(Color.TRANSPARENT);
			drawRect = new Rect();
		}

		public void setColors(int backgroundColor, int barColor) {
			setBackgroundColor(backgroundColor);
			this.barColor = barColor;
			paint.setColor(barColor);
		}

		public void setBitmaps(ArrayList<Bitmap> bitList, int cellWidth,
				int cellHeight) {
			bitmaps = bitList;
			this.cellHeight = cellHeight;
			this.cellWidth = cellWidth;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Row i spans cellHeight*i to cellHeight*(i+1). The selected row is filled with
			// barColor, each bitmap is centred in its row, and a divider is drawn at the row
			// bottom. Example: cellHeight 50 with a 30-high bitmap in row 2 puts its top at 110.
			if (bitmaps == null) {
				super.onDraw(canvas);
				return;
			}

			for (int i = 0; i < bitmaps.size(); i++) {

				if (i == selectIndex) {
					canvas.drawRect(0, cellHeight * i, cellWidth,
							cellHeight * (i + 1), paint);
				}

				Bitmap bit = bitmaps.get(i);
				canvas.drawBitmap(bit, (cellWidth - bit.getWidth()) / 2,
						cellHeight * i + (cellHeight - bit.getHeight()) / 2,
						paint);
				canvas.drawLine(0, cellHeight * (i + 1), cellWidth, cellHeight
						* (i + 1), paint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Without data it uses the default measure; otherwise it ignores the parent's limits
			// and reports the full list height, so the scroll view can scroll over every row.
			if (bitmaps == null || cellHeight == 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			setMeasuredDimension(cellWidth, cellHeight * bitmaps.size());
		}

	}

}
