/*
 * Draws a row of equal bars centred in a fixed width, one per page, and colours the bar at the
 * selected index differently. All sizes scale with ImeThemeActivity.density, and the start offset
 * is recomputed only when the count changes.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.baidu.input.ImeThemeActivity;

public final class PageFooterView extends View {

	private Rect itemRect;
	private int itemGap;
	private int itemWidth;
	private int itemHeight;
	private int count = 0;
	private int selection = 0;
	private int startPos;
	private int width;
	private Paint paint;

	public PageFooterView(Context context, int width) {
		super(context);

		this.width = width;
		itemWidth = (int) (34 * ImeThemeActivity.density);
		itemHeight = (int) (3 * ImeThemeActivity.density);
		itemGap = (int) (6 * ImeThemeActivity.density);

		itemRect = new Rect(0, 0, itemWidth, itemHeight);
		paint = new Paint();
	}

	/**
	 * Centres the row. With density 1, count 3 and width 320, the row spans 3*34 + 2*6 = 114 px,
	 * so startPos = (320 - 114) / 2 = 103.
	 */
	private final void updateStartPosition() {
		float totalWidth = itemWidth * count + itemGap * (count - 1);
		startPos = (int) ((width - totalWidth) / 2f);
	}

	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.translate(startPos, 0);

		for (int i = 0; i < count; i++) {
			paint.setColor(selection == i ? 0xFF54A2E7 : 0xFFB2B2B2);
			canvas.drawRect(itemRect, paint);
			// Each bar shifts the canvas by one bar plus one gap, so itemRect itself never has to
			// move.
			canvas.translate(itemWidth + itemGap, 0);
		}
	}

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, itemHeight);
	}

	public final void setCount(int count) {
		this.count = count;
		updateStartPosition();
		postInvalidate();
	}

	public final void setSelection(int selection) {
		this.selection = selection;
		postInvalidate();
	}
}
