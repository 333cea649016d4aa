/*
 * Draws a row or column of equal cells, one per bitmap. Each cell gets the normal background, then
 * the selected background if it is the selected index, then its bitmap shrunk to fit 4/5 of the
 * cell and centred. Measurement sizes the view to exactly cover the cells so a scroll container
 * can scroll it. Changing the selected or hidden cell schedules a redraw.
 */
package com.baidu.input.ime.sublist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.baidu.SkinTheme;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;

public class SublistView extends View {
	public enum Orientation {
		VERTICAL, HORIZONTAL
	}

	private boolean colorFilterEnabled = false;

	/**
	 * selectIndex starts at 0, so the first cell shows as selected until it is set.
	 */
	private int selectIndex, hideIndex;// 选中的下标和隐藏的下标，隐藏为-1表示不隐藏
	public int itemWidth = 0, itemHeight = 0;// 每个Item的宽度和高度
	float maxItemWidth, maxItemHeight;// 每个图片最大的尺寸

	private Orientation orientation = Orientation.VERTICAL;
	private Bitmap normalBitmap, selectedBitmap;
	public ArrayList<String> texts;
	public ArrayList<Bitmap> bitmaps;

	private Paint paint;
	private Matrix mMatrix;
	// 调色矩阵
	float[] colorMatrix = new float[] { 0, 0, 0, 0, 0, // R
			0, 0, 0, 0, 0, // G
			0, 0, 0, 0, 0, // B
			0, 0, 0, 1, 0 // A
	};
	private int colorValue;
	private float[] matrixValues;

	public SublistView(Context context, Orientation style) {
		super(context);
		init(context, style);
	}

	private void init(Context context, Orientation style) {
		paint = new Paint();
		setBackgroundColor(0);
		orientation = style;
		hideIndex = -1;
		mMatrix = new Matrix();
		// Row-order 3x3 values: slots 0 and 4 scale, and slots 2 and 5 translate.
		matrixValues = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		colorValue = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmaps == null) {
			super.onDraw(canvas);
			return;
		}
		switch (orientation) {
		case HORIZONTAL:
			for (int i = 0; i < bitmaps.size(); i++) {
				canvas.drawBitmap(normalBitmap, i * itemWidth, 0, null);
				if (i == selectIndex)
					canvas.drawBitmap(selectedBitmap, i * itemWidth, 0, null);
				if (i != hideIndex) {
					// 目标缩放
					Bitmap bitmap = bitmaps.get(i);
					if (bitmap == null)
						return;
					float w = bitmap.getWidth(), h = bitmap.getHeight();
					// A 100x60 cell limits icons to 80x48, so a 120x40 bitmap gives v 1.5 and
					// scale 0.667 and is drawn about 80x27, 10 px into the cell; smaller bitmaps
					// are never enlarged.
					float v = Math.max(w / maxItemWidth, h / maxItemHeight);
					float sc = 1.0f;
					if (v > 1) {
						sc = 1.0f / v;
					}
					matrixValues[0] = matrixValues[4] = sc;// 缩放
					matrixValues[2] = i * itemWidth + (itemWidth - w * sc) / 2.0f;// x
					matrixValues[5] = (itemHeight - h * sc) / 2.0f;// y
					mMatrix.setValues(matrixValues);
					// The tinted paint needs tinting on, a nonzero colour and text of at most one
					// character; the size check covers a text list shorter than the bitmap list.
					if (colorFilterEnabled && colorValue != 0
							&& i < texts.size() && texts.get(i).length() <= 1) {
						canvas.drawBitmap(bitmap, mMatrix, paint);
					} else {
						canvas.drawBitmap(bitmap, mMatrix, null);
					}
				}
			}
			// 绘制指示图标
			if (ImeGlobals.featureFlags.readBoolean(2153)) {
				Bitmap indicate = SkinTheme.loadPageBitmap((byte) 66);
				// Placed on the last cell, a quarter of its width left of the cell centre and
				// raised three quarters of its height above vertical centre.
				float x = (bitmaps.size() - 1) * itemWidth + itemWidth / 2
						- indicate.getWidth() / 4;
				float y = (itemHeight - indicate.getHeight()) / 2;
				canvas.drawBitmap(indicate, x,
						y - indicate.getHeight() * 3 / 4, null);
			}
			break;
		case VERTICAL:
			for (int i = 0; i < bitmaps.size(); i++) {
				canvas.drawBitmap(normalBitmap, 0, i * itemHeight, null);
				if (i == selectIndex)
					canvas.drawBitmap(selectedBitmap, 0, i * itemHeight, null);
				if (i != hideIndex) {
					// 目标缩放
					Bitmap bitmap = bitmaps.get(i);
					if (bitmap == null)
						return;
					float w = bitmap.getWidth(), h = bitmap.getHeight();
					float v = Math.max(w / maxItemWidth, h / maxItemHeight);
					float sc = 1.0f;
					if (v > 1) {
						sc = 1.0f / v;
					}
					matrixValues[0] = matrixValues[4] = sc;// 缩放
					// Same fit and centring as the horizontal case, stepping in y instead of x.
					matrixValues[2] = (itemWidth - w * sc) / 2.0f;// x
					matrixValues[5] = i * itemHeight + (itemHeight - h * sc)
							/ 2.0f;// y
					mMatrix.setValues(matrixValues);
					if (colorFilterEnabled && colorValue != 0
							&& i < texts.size() && texts.get(i).length() <= 1) {
						canvas.drawBitmap(bitmap, mMatrix, paint);
					} else {
						canvas.drawBitmap(bitmap, mMatrix, null);
					}
				}
			}
			if (ImeGlobals.featureFlags.readBoolean(2153)) {
				Bitmap indicate = SkinTheme.loadPageBitmap((byte) 66);
				float x = itemWidth / 2 - indicate.getWidth() / 4;
				float y = (bitmaps.size() - 1) * itemHeight
						+ (itemHeight - indicate.getHeight()) / 2;

				canvas.drawBitmap(indicate, x,
						y - indicate.getHeight() * 3 / 4, null);
			}
			break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Once items exist the parent's specs are ignored: 5 cells of 100x60 measure 500x60
		// horizontally or 100x302 vertically.
		if (bitmaps == null || itemHeight == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int resW = 0, resH = 0;
		switch (orientation) {
		case HORIZONTAL:
			resW = itemWidth * bitmaps.size();
			resH = itemHeight;
			break;
		case VERTICAL:
			resW = itemWidth;
			resH = itemHeight * bitmaps.size() + 2;
			break;
		default:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resW, resH);
	}

	/**
	 * 设置指定颜色的背景图片
	 */
	public void setColors(Bitmap normal, Bitmap selected, int color) {
		normalBitmap = normal;
		selectedBitmap = selected;
		if (colorFilterEnabled) {
			this.colorValue = color;
			// The multipliers stay zero and the R, G, B offsets take the colour's bytes, so pixels
			// become that solid colour with their alpha kept; 0xFF3366 gives offsets 255, 51 and
			// 102.
			colorMatrix[4] = colorValue >> 16 & 0xFF;
			colorMatrix[9] = colorValue >> 8 & 0xFF;
			colorMatrix[14] = colorValue & 0xFF;
			ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
					colorMatrix);
			paint.setColorFilter(colorFilter);
		}
	}

	public void setHideIndex(int index) {
		hideIndex = index;
		// postInvalidate may be called off the UI thread.
		postInvalidate();
	}

	public void setListItem(ArrayList<String> texts,
			ArrayList<Bitmap> bitmaps, int itemWidth, int itemHeight) {
		// Stores the references without copying them, and without redrawing or re-measuring.
		this.texts = texts;
		this.bitmaps = bitmaps;
		this.itemHeight = itemHeight;
		this.itemWidth = itemWidth;
		// Computed in int before widening to float, so a width of 99 gives 79.
		maxItemWidth = this.itemWidth * 4 / 5;
		maxItemHeight = this.itemHeight * 4 / 5;
	}

	public void setSelectIndex(int index) {
		selectIndex = index;
		postInvalidate();
	}
}
