/*
 * A horizontally scrolling grid of theme preview thumbnails drawn directly on a canvas. update()
 * computes the cell geometry and syncs the clip list with ThemeManager's online themes. onDraw
 * then paints only the visible cells, decoding thumbnails lazily and recycling those far off
 * screen. Touch input drags the view or starts a Scroller fling. Every scrollTo passes through
 * clampScroll, which keeps the offset in range and reports edge state to the ScrollListener.
 * Clicks and long clicks are turned into clip indexes only when the finger barely moved and no
 * fling is running.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;
import java.util.List;

public class ThemeScrollView extends View implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Both thresholds scale with ImeGlobals.scaleX; the fling threshold is in pixels per second,
	 * the click slop in pixels.
	 */
	private static final int flingThreshold = (int) (160 * ImeGlobals.scaleX);
	private static final int clickSlop = (int) (6 * ImeGlobals.scaleX);

	private Scroller scroller;
	private VelocityTracker velocityTracker;

	private int pageWidth;
	private int lastX;
	private int lastY;

	private int startX;
	private int startY;

	/**
	 * Number of cells stacked in each vertical column; items fill column by column, so index =
	 * columnIndex * columns + cellInColumn.
	 */
	private int columns;
	/**
	 * How many clips away from the one being loaded a bitmap is recycled; set in update().
	 */
	private int preloadCount;
	/**
	 * Recomputed on each draw; while true, loadBitmap skips decoding so a fast fling draws
	 * placeholders.
	 */
	private boolean flinging = false;

	private int selection;

	private Rect drawingRect = new Rect();
	private Rect cellRect;
	private Rect imageRect;
	private Rect hitRect;
	private Rect placeholderRect;
	private Rect selectionMarkRect;
	private Rect tmpRect;

	private int cellWidth;
	private int cellHeight;
	private int totalWidth;
	private int totalHeight;

	private List<ClipItem> clips;
	private Bitmap placeholderBitmap;
	private Bitmap selectionMarkBitmap;
	private NinePatch framePatch;

	private ScrollListener listener;

	public interface ScrollListener {
		void onScrollToEnd(int where);

		void onClipClicked(int index);

		void onClipLongClicked(int index);
	}

	public ThemeScrollView(Context context) {
		super(context);
		this.scroller = new Scroller(context);

		cellRect = new Rect();
		imageRect = new Rect();
		hitRect = new Rect();
		placeholderRect = new Rect();
		selectionMarkRect = new Rect();
		tmpRect = new Rect();

		// The first two clips hold fixed resource images with needsDecode false, so they are never
		// recycled and update() never replaces them.
		clips = new ArrayList<ClipItem>();
		ClipItem item = new ClipItem();
		item.needsDecode = false;
		item.bitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.clip_back_online);
		clips.add(item);
		item = new ClipItem();
		item.needsDecode = false;
		item.bitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.clip_back);
		clips.add(item);

		if (placeholderBitmap == null)
			placeholderBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.preview_placeholder);
		if (selectionMarkBitmap == null)
			selectionMarkBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.text_checked);
		if (framePatch == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.preview_frame);
			framePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
		}

		setOnTouchListener(this);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	/**
	 * Maps a point in content coordinates to a clip index. With strict set, the point must also
	 * fall inside hitRect within its cell, else -1.
	 */
	private int indexAt(int clipX, int clipY, boolean strict) {
		int x = clipX - cellRect.left;
		int y = clipY - cellRect.top;
		int c = x / cellWidth;
		int r = y / cellHeight;
		if (strict) {
			x -= c * cellWidth;
			y -= r * cellHeight;
			if (!hitRect.contains(x, y))
				return -1;
		}
		return c * columns + r;
	}

	/**
	 * Edge codes passed to the listener: 0 inside the range, 1 at the start, 2 at the end, 3 when
	 * the content fits the page. Example: totalWidth 500 and pageWidth 300 give range 200; x=250
	 * returns 200 with edge 2, and x=-10 returns 0 with edge 1.
	 */
	private int clampScroll(int x) {
		int edge = 0;
		int scroll = 0;
		int range = totalWidth - pageWidth;
		if (range <= 0) {
			edge = 3;
		} else if (x >= range) {
			edge = 2;
			scroll = range;
		} else if (x <= 0) {
			edge = 1;
		} else {
			scroll = x;
		}
		// Stopping the scroller at either edge ends a fling there instead of letting it keep
		// pushing past the bounds.
		if (scroll == 0 || scroll == range)
			scroller.abortAnimation();
		if (listener != null)
			listener.onScrollToEnd(edge);
		return scroll;
	}

	private class ClipItem {
		public String path;
		public Bitmap bitmap;
		public boolean needsDecode = true;
	}

	/**
	 * Keeps roughly a window of decoded bitmaps around index by freeing the bitmaps exactly
	 * preloadCount away on each side as drawing moves.
	 */
	private Bitmap loadBitmap(int index) {
		// recycle
		recycleBitmap(index + preloadCount);
		recycleBitmap(index - preloadCount);
		// load
		int size = clips.size();
		if (index < 0 || index >= size)
			return null;
		Bitmap result = null;
		ClipItem item = clips.get(index);
		if (item.needsDecode) {
			if (item.bitmap == null && !flinging) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(item.path, options);
				// Sample size is the smaller of the two shrink ratios. Example: a 480x800 file
				// into a 60x60 image area gives ratios 8 and 13, so it decodes at 1/8. Files
				// smaller than the area give 0, which decodes at full size.
				int widthRatio = options.outWidth / imageRect.width();
				int heightRatio = options.outHeight / imageRect.height();
				options.inSampleSize = widthRatio < heightRatio ? widthRatio
						: heightRatio;
				options.inJustDecodeBounds = false;
				item.bitmap = BitmapFactory
						.decodeFile(item.path, options);
			}
			result = item.bitmap;
		} else {
			result = item.bitmap;
		}
		return result;
	}

	/**
	 * Only file-backed clips are freed; the two resource clips keep their bitmaps.
	 */
	private void recycleBitmap(int index) {
		int size = clips.size();
		if (index < 0 || index >= size)
			return;
		ClipItem item = clips.get(index);
		if (item.needsDecode && item.bitmap != null) {
			item.bitmap.recycle();
			item.bitmap = null;
		}
	}

	/**
	 * Frees every decoded thumbnail. A later draw decodes them again on demand because needsDecode
	 * stays true.
	 */
	public void clean() {
		int size = clips.size();
		for (int i = 0; i < size; ++i) {
			recycleBitmap(i);
		}
	}

	/**
	 * Moves the view along a running fling; scrollTo clamps each step.
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
		}
	}

	public int getSelection() {
		return selection;
	}

	public int getTotalHeight() {
		return totalHeight;
	}

	public int getTotalWidth() {
		return totalWidth;
	}

	public void onClick(View v) {
		if (listener != null)
			listener.onClipClicked(getClickedIndex());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		getDrawingRect(drawingRect);

		// begin and end bound the clips whose columns overlap the visible area, falling back to
		// the whole list when out of range.
		int size = clips.size();
		int begin = indexAt(drawingRect.left, cellRect.top, false);
		if (begin < 0 || begin >= size)
			begin = 0;
		int end = indexAt(drawingRect.right, cellRect.top
				+ cellHeight * (columns - 1), false);
		if (end < 0 || end >= size)
			end = size - 1;

		// determine flinging
		int velocityThreshold = flingThreshold * (flinging ? 6 : 8);
		// When lastKeyCode is at least 14, a running scroll counts as flinging only above a
		// velocity threshold. The threshold is lower once already flinging, so the state does not
		// flip rapidly. Otherwise any running scroll counts.
		if (ImeGlobals.lastKeyCode >= 14) {
			flinging = !scroller.isFinished() ? Math.abs(scroller
					.getCurrVelocity()) > velocityThreshold : false;
		} else {
			flinging = !scroller.isFinished();
		}

		// Drawing starts at the left edge of begin's column; the outer loop steps one column
		// right, the inner one steps down through its cells.
		int left = (begin / columns) * cellWidth;
		int top = 0;

		// paint
		for (int i = begin; i <= end;) {
			for (int j = 0; j < columns && i <= end; ++j, ++i, top += cellHeight) {
				tmpRect.set(hitRect);
				tmpRect.offset(left, top);
				Bitmap bitmap;
				// Cells outside the visible rect are skipped entirely, so their bitmaps are
				// neither drawn nor decoded.
				if (Rect.intersects(drawingRect, tmpRect)) {
					framePatch.draw(canvas, tmpRect);

					bitmap = loadBitmap(i);
					if (bitmap != null) {
						tmpRect.set(imageRect);
						tmpRect.offset(left, top);
					} else {
						tmpRect.set(placeholderRect);
						tmpRect.offset(left, top);
						bitmap = placeholderBitmap;
					}
					canvas.drawBitmap(bitmap, null, tmpRect, null);

					if (i == selection) {
						tmpRect.set(selectionMarkRect);
						tmpRect.offset(left, top);
						canvas.drawBitmap(selectionMarkBitmap, null, tmpRect,
								null);
					}
				}
			}
			left += cellWidth;
			top = 0;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The page width is only known after layout, so the current offset is re-clamped against
		// it here.
		if (changed) {
			pageWidth = r - l;
			scrollTo(getScrollX(), 0); // trigger clamp
		}
	}

	public boolean onLongClick(View v) {
		if (listener != null)
			listener.onClipLongClicked(getClickedIndex());
		return false;
	}

	/**
	 * Width takes totalWidth only when unconstrained. Height takes totalHeight when unconstrained
	 * or when an AT_MOST limit is larger; otherwise the given size is used.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width = widthMode == MeasureSpec.UNSPECIFIED ? totalWidth
				: widthSize;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int height = heightMode == MeasureSpec.UNSPECIFIED
				|| (heightMode == MeasureSpec.AT_MOST && heightSize > totalHeight) ? totalHeight
				: heightSize;
		setMeasuredDimension(width, height);
	}

	/**
	 * Returns -1 while a fling runs, when the finger moved more than clickSlop on either axis,
	 * when the point misses a cell's hitRect, or when the index is past the online theme count.
	 */
	private int getClickedIndex() {
		if (!scroller.isFinished())
			return -1;
		if (Math.abs(lastX - startX) > clickSlop)
			return -1;
		if (Math.abs(lastY - startY) > clickSlop)
			return -1;
		int i = indexAt(getScrollX() + lastX, lastY, true);
		if (i >= ThemeManager.getOnlineCount())
			return -1;
		return i;
	}

	public boolean onTouch(View v, MotionEvent ev) {
		// Calling the base handler keeps click and long-click detection working even though this
		// listener consumes every event.
		super.onTouchEvent(ev);
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = x;
			startY = y;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// lastX still holds the previous event's x here; it is updated after the switch.
			int deltaX = lastX - x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = -velocityTracker.getXVelocity();
			if (Math.abs(velocityX) > flingThreshold) {
				// The fling may run from -pageWidth to totalWidth, but computeScroll sends each
				// step through clampScroll, which stops it at the real edges.
				scroller.fling(getScrollX(), 0, (int) velocityX, 0, 0
						- pageWidth, totalWidth, 0, 0);
				postInvalidate();
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		default:
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	/**
	 * Scrolls by whole page widths; negative offsets go left, and the result is clamped.
	 */
	public void scrollPage(int toOffset) {
		scrollBy(pageWidth * toOffset, 0);
	}

	/**
	 * All scrolling, including the base class's scrollBy, funnels through here, so the offset is
	 * always clamped and the listener is always notified.
	 */
	@Override
	public void scrollTo(int x, int y) {
		int clamped = clampScroll(x);
		super.scrollTo(clamped, 0);
	}

	public void setListener(ScrollListener listener) {
		this.listener = listener;
	}

	public void setSelection(int index) {
		selection = index;
		postInvalidate();
	}

	/**
	 * Cell geometry in pixels. Example with ratio 1.5: content 72, shadow 4, frame 6 and vertical
	 * space 6 give cellWidth 92 and cellHeight 94 when unlocked. When locked the vertical space is
	 * 18 and cellHeight is 118.
	 */
	public final void update() {
		double ratio;
		int base;
		if (ImeGlobals.isGestureEnabled
				|| ImeGlobals.screenDensity < ImeGlobals.scaleX) {
			ratio = ImeGlobals.screenDensity;
			base = 48;
		} else {
			ratio = ImeGlobals.scaleX;
			base = 48;
		}
		int content = (int) (base * ratio);
		int shadow = (int) (3 * ratio);
		int frame = (int) (4 * ratio);
		int unlockedY = (int) (4 * ratio);
		int lockedY = (int) (12 * ratio);
		int verticalSpace = unlockedY;
		if (ImeGlobals.isLocked)
			verticalSpace = lockedY;
		cellWidth = 2 * frame + 2 * shadow + content;
		cellHeight = 2 * verticalSpace + 1 * shadow + 1 * frame + content;
		cellRect.set(0, 0, cellWidth, cellHeight);
		hitRect.set(frame, verticalSpace, cellWidth - frame, cellHeight
				- verticalSpace);
		imageRect.set(frame + shadow, verticalSpace + shadow, cellWidth
				- shadow - frame, cellHeight - frame - verticalSpace);
		// All cell rects are shifted down by the vertical space, so the grid sits below a top
		// margin.
		cellRect.offset(0, verticalSpace);
		hitRect.offset(0, verticalSpace);
		imageRect.offset(0, verticalSpace);
		selectionMarkRect.set(imageRect);
		selectionMarkRect.left = selectionMarkRect.right
				- selectionMarkBitmap.getWidth();
		selectionMarkRect.top = selectionMarkRect.bottom
				- selectionMarkBitmap.getHeight();
		placeholderRect.set(cellWidth / 2 - placeholderBitmap.getWidth() / 2,
				cellHeight / 2 - placeholderBitmap.getHeight() / 2, cellWidth
						/ 2 + placeholderBitmap.getWidth() / 2, cellHeight / 2
						+ placeholderBitmap.getHeight() / 2);
		placeholderRect.offset(0, verticalSpace);
		// place online items
		columns = ImeGlobals.isLocked ? 2 : 1;
		// Preloads the screen's worth of columns plus two, times the cells per column.
		preloadCount = (ImeThemeActivity.screenWidth / cellWidth + 2) * columns;
		totalHeight = 2 * verticalSpace + columns * cellHeight;
		int size = clips.size();
		int count = ThemeManager.getOnlineCount();
		int rows = count / columns + (count % columns == 0 ? 0 : 1);
		totalWidth = rows * cellWidth;
		int maximum = count > size ? count : size;
		String path;
		ClipItem item;
		// Walks downward from the larger of the old and new sizes and never touches indexes 0 and
		// 1. Extra clips are removed. New clips are inserted at the old size, so the descending
		// order ends up ascending. Example: size 2 and count 5 insert 4, then 3, then 2 at
		// position 2, giving [r0, r1, 2, 3, 4].
		for (int i = maximum - 1; i >= 2; --i) {
			if (i >= count) {
				clips.remove(i);
				continue;
			}
			path = ThemeManager.getOnlineTheme(i).filePath;
			if (i >= size) {
				item = new ClipItem();
				item.path = path;
				clips.add(size, item);
			} else {
				item = clips.get(i);
				// A changed path drops the old bitmap so the next draw decodes the new file.
				if (path != null && !path.equals(item.path)) {
					item.path = path;
					if (item.bitmap != null) {
						item.bitmap.recycle();
						item.bitmap = null;
					}
				}
			}
		}

		// adjust current position
		getDrawingRect(drawingRect);
		// After a content change, the view is pulled back so its right edge does not pass the new
		// total width.
		if (drawingRect.right > totalWidth) {
			int clamped = totalWidth - drawingRect.width();
			scrollTo(clamped, 0);
		} else {
			scrollTo(drawingRect.left, 0);
		}
	}
}
