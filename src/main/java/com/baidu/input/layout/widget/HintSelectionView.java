/*
 * Draws a centred row of indicators, one per item, with the item at selectedIndex drawn by its own
 * drawable and size. setHint supplies both drawables, their sizes and the gap between them, while
 * setCount and setSelection request a redraw. onMeasure and onDraw compute the row's total size
 * from these same values.
 */
package com.baidu.input.layout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 容器控件，足够展示可选个数的指示
 */
public final class HintSelectionView extends View {
	private int count = 0;
	private int selectedIndex = 0;
	private Drawable selectedDrawable;
	private Drawable normalDrawable;
	/**
	 * Only width and height matter here; setHint stores them at origin 0,0 and onDraw moves them
	 * with offsetTo.
	 */
	private Rect selectedBounds = new Rect();
	private Rect normalBounds = new Rect();
	private Rect drawingRect = new Rect();
	private int hintSpacing;

	/**
	 * @param context
	 * @param attrs node attributes
	 */
	public HintSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		getDrawingRect(drawingRect);
		// Example: selected 20 wide, normal 10 wide, spacing 5 and count 4 give 20 + 30 + 15 = 65.
		int totalWidth = selectedBounds.width() + normalBounds.width() * (count - 1)
		+ hintSpacing * (count - 1);
		int totalHeight = (selectedBounds.height() > normalBounds.height() ?
				selectedBounds : normalBounds).height();
		// Centres the row; the start goes negative when the row is wider than the view.
		int startX = (drawingRect.width() - totalWidth) / 2;
		int startY = (drawingRect.height() - totalHeight) / 2;
		
		for (int i = 0; i < count; i++) {
			Rect bounds = i == selectedIndex ? selectedBounds : normalBounds;
			Drawable digit = i == selectedIndex ? selectedDrawable : normalDrawable;
			// One Rect object per kind is moved to each position in turn, so its offset is valid
			// only for the current draw.
			bounds.offsetTo(startX, startY);
			
			if (digit != null) {
				digit.setBounds(bounds);
				digit.draw(canvas);
			}

			// Advances by the width of the indicator just drawn, so the wider selected one shifts
			// everything after it.
			startX += bounds.width() + hintSpacing;
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int totalWidth = selectedBounds.width() + normalBounds.width() * (count - 1)
				+ hintSpacing * (count - 1);
		int totalHeight = (selectedBounds.height() > normalBounds.height() ?
				selectedBounds : normalBounds).height();

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
		// Any EXACTLY or AT_MOST size is used as given; only UNSPECIFIED falls back to the
		// computed row size.
		widthMeasureSpec = widthMode != MeasureSpec.UNSPECIFIED ? widthMeasureSpec
				: totalWidth;

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);
		heightMeasureSpec = heightMode != MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: totalHeight;

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * @param count, digit num
	 */
	public void setCount(int count) {
		this.count = count;
		// Layout is requested because the count changes the measured width.
		requestLayout();
		postInvalidate();
	}

	public void setHint(Drawable selectedDrawable, Drawable normalDrawable,
			Rect selectedBounds, Rect normalBounds, int hintSpacing) {
		this.selectedDrawable = selectedDrawable;
		this.normalDrawable = normalDrawable;
		// Only the sizes are copied, so the caller's Rects are left unmodified.
		this.selectedBounds.set(0, 0, selectedBounds.width(), selectedBounds.height());
		this.normalBounds.set(0, 0, normalBounds.width(), normalBounds.height());
		this.hintSpacing = hintSpacing;
	}

	/**
	 * @param index zero based
	 */
	public void setSelection(int index) {
		// An index outside 0..count-1 leaves every indicator drawn with the normal drawable.
		selectedIndex = index;
		postInvalidate();
	}
}
