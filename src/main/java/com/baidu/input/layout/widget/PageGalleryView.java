/*
 * Shows adapter items as full-width pages side by side and scrolls horizontally between them,
 * snapping to a page on release. Scroll X is the single source of position: onScrollChanged turns
 * it into a fractional page index, tells the listener when the rounded page changes, and calls
 * layoutChildren. layoutChildren attaches and lays out only the one or two pages the position
 * straddles. Page views live in a four-slot cache keyed by position modulo 4 and are reused as
 * convertView. dispatchTouchEvent follows the finger and cancels child touches once movement
 * passes 4 dp; on release, settle starts a Scroller animation that computeScroll drives to the
 * target page.
 */
package com.baidu.input.layout.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

/**
 * 左右翻页控件
 * NB: does not support vertical orientation.
 */
public class PageGalleryView extends AdapterView<BaseAdapter> {
	/**
	 * At most two adjacent pages are attached at once, and adjacent positions never share a slot
	 * modulo 4.
	 */
	private static final int CACHE_SLOT_NUM = 4;
	/**
	 * A release faster than this, converted to px/s, counts as a fling.
	 */
	private static final int SNAP_VELOCITY = 160; // dp/s

	private BaseAdapter adapter;
	private DataChangeObserver dataObserver;
	private int firstVisiblePage;
	private int lastVisiblePage;
	private int galleryWidth;
	private int galleryHeight;
	/**
	 * Set in onLayout; layoutChildren and onScrollChanged do nothing until both sizes are
	 * positive.
	 */
	private int pageWidth; // required, not include padding
	private int pageHeight; // required, not include padding
	private View[] pageViews = new View[CACHE_SLOT_NUM];
	/**
	 * Holds the adapter position each slot's view belongs to; -1 marks a slot whose view is
	 * unassigned.
	 */
	private int[] pagePositions = new int[CACHE_SLOT_NUM];
	private LayoutParams childLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
	private Scroller scroller;
	/**
	 * Fractional page index equal to scrollX / pageWidth, e.g. scrollX 450 with pageWidth 300
	 * gives 1.5.
	 */
	private float currentPosition = 0;
	private float downX, downY;
	private float lastX, lastY;
	private boolean dragging;
	private VelocityTracker velocityTracker;

	private OnItemSelectedListener itemSelectedListener;

	/**
	 * @param context
	 */
	public PageGalleryView(Context context) {
		super(context);
		scroller = new Scroller(context);
	}

	/**
	 * @param context
	 * @param attrs node attributes
	 */
	public PageGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	private void cachePage(int index, View pageView) {
		int slotIndex = slotIndex(index);
		pagePositions[slotIndex] = index;
		pageViews[slotIndex] = pageView;
	}

	private int slotIndex(int index) {
		// Positions 1 and 5 share slot 1, so caching page 5 evicts page 1.
		return index % CACHE_SLOT_NUM;
	}

	private View getCachedPage(int index) {
		int slotIndex = slotIndex(index);
		// The position check stops a view cached for another page sharing the slot from being
		// returned.
		return pagePositions[slotIndex] == index ? pageViews[slotIndex] : null;
	}

	private void layoutChildren() {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}

		if (pageWidth > 0 && pageHeight > 0) {
			// Example with 4 pages: position 1.5 gives pages 1..2, while position 2.0 gives 2..2;
			// both ends are clamped to the adapter range.
			int begPage = currentPosition > 0 ? (int) Math.floor(currentPosition) : 0;
			int endPage = currentPosition < adapter.getCount() - 1 ? (int) Math
					.ceil(currentPosition) : adapter.getCount() - 1;

			// Returns early when the visible range is unchanged; onLayout, setAdapter and the
			// observer set the range to -1 to force a full pass.
			if (begPage != firstVisiblePage || endPage != lastVisiblePage) {
				firstVisiblePage = begPage;
				lastVisiblePage = endPage;
			} else {
				return;
			}

			for (int i = 0; i < CACHE_SLOT_NUM; i++) {
				View pageView = pageViews[i];
				int pos = pagePositions[i];

				// clear invisible cache
				if (pageView != null && (pos < firstVisiblePage || pos > lastVisiblePage)) {
					if (pageView.getParent() != null) {
						removeViewInLayout(pageView);
					}
				}
			}
			for (int i = begPage; i <= endPage; i++) {
				View pageView = getCachedPage(i);
				if (pageView == null) {
					// The slot's current view, even one from another position, is handed to the
					// adapter as convertView.
					pageView = adapter.getView(i, pageViews[slotIndex(i)], this);
					cachePage(i, pageView);
				}

				if (pageView.getParent() == null) {
					addViewInLayout(pageView, -1, childLayoutParams);
				}
				// AT_MOST lets a page be smaller than the gallery; it is then centred inside its
				// page cell.
				pageView.measure(MeasureSpec.makeMeasureSpec(pageWidth,
						MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(pageHeight,
								MeasureSpec.AT_MOST));
				
				// Pages sit end to end at i * pageWidth and scrolling moves them, e.g. pageWidth
				// 300, measured 280 and i = 2 give left 610.
				int left = i * pageWidth + (pageWidth - pageView.getMeasuredWidth()) / 2;
				int top = (pageHeight - pageView.getMeasuredHeight()) / 2;
				pageView.layout(left, top, left + pageView.getMeasuredWidth(),
						top + pageView.getMeasuredHeight());
			}
		}
	}

	private void settle() {
		// Without a fast enough release, the target is simply the nearest page.
		int finalX = Math.round(currentPosition) * pageWidth;

		if (velocityTracker != null) {
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			float minVelocityThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					SNAP_VELOCITY, getResources().getDisplayMetrics());

			if (Math.abs(velocity) > minVelocityThreshold) {
				int maxX = adapter == null ? 0 : (adapter.getCount() - 1) * pageWidth;
				// The fling is used only to predict where a free fling would stop and is aborted
				// straight after. The prediction is clamped to the pair of pages around the
				// release point, so a fling moves at most one page: from 1.3, a predicted 3.8
				// becomes 2.
				scroller.fling(getScrollX(), 0, (int) -velocity, 0, 0, maxX, 0, 0);
				float finalPos = (float) scroller.getFinalX() / pageWidth;
				float begPos = currentPosition > 0 ? (float) Math.floor(currentPosition) : 0;
				float endPos = adapter == null ? 0 : currentPosition < adapter.getCount() - 1 ? (float) Math
						.ceil(currentPosition) : adapter.getCount() - 1;
				finalPos = finalPos > endPos ? endPos : finalPos < begPos ? begPos : finalPos;
				finalX = Math.round(finalPos) * pageWidth;
				scroller.abortAnimation();
			}
			velocityTracker.recycle();
			velocityTracker = null;
		}

		// The snap runs for 400 ms; computeScroll applies only its X value.
		scroller.startScroll(getScrollX(), getScrollY(), finalX - getScrollX(), getScrollY(),
				400);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Keeps redrawing in 10 ms steps until the scroller reports it has finished.
			postInvalidateDelayed(10);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each gesture gets a fresh tracker because settle recycles it on release.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// A new touch stops a running snap so that the page follows the finger.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Applies the last finger delta before choosing the page to snap to.
			int dx = (int) (lastX - ev.getX());
			scrollBy(dx, 0);
			settle();
			break;
		case MotionEvent.ACTION_MOVE:
			dx = (int) (lastX - ev.getX());
			scrollBy(dx, 0);
		default:
		}

		lastX = ev.getX();
		lastY = ev.getY();
		if (dragging) {
			return true;
		}

		// Once the finger moves over 4 dp from the down point, children receive this event as a
		// cancel, so a pressed child does not fire. Later events stop at the early return.
		if (Math.hypot(lastX - downX, lastY - downY) > TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics())) {
			dragging = true;
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}

		// dispatch to subviews
		super.dispatchTouchEvent(ev);

		// Reached for ACTION_UP only when the finger stayed within 4 dp, i.e. on a tap.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			requestLayout();
		}

		return true;
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		// Returns null when the rounded page is not in the cache.
		int currentPage = Math.round(currentPosition);
		return getCachedPage(currentPage);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The page size is the view size minus padding; resetting the range forces every page to
		// be laid out again.
		if (changed) {
			galleryWidth = right - left;
			galleryHeight = bottom - top;
			pageWidth = galleryWidth - getPaddingLeft() - getPaddingRight();
			pageHeight = galleryHeight - getPaddingTop() - getPaddingBottom();
			firstVisiblePage = -1;
			lastVisiblePage = -1;
			layoutChildren();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Skips work before the first layout so the division below never uses a zero width.
		if (pageWidth <= 0 || pageHeight <= 0) {
			return;
		}

		float position = (float) l / pageWidth;
		int current = Math.round(position);

		// Compares against the previous rounded page before updating, e.g. moving from 1.4 to 1.6
		// selects page 2. The id is the adapter item id, or the position when there is no adapter.
		if (current != Math.round(currentPosition) && itemSelectedListener != null) {
			itemSelectedListener.onItemSelected(this, getCachedPage(current), current, adapter == null ? current : adapter
					.getItemId(current));
		}

		currentPosition = position;
		layoutChildren();
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollTo(getScrollX() + x, 0);
	}

	@Override
	public void scrollTo(int x, int y) {
		// Example: 5 pages of width 300 give maxX 1200. With an empty adapter maxX is negative,
		// and the next check then clamps to 0.
		int maxX = 0;

		if (adapter != null) {
			maxX = (adapter.getCount() - 1) * pageWidth;
		}

		x = x > maxX ? maxX : x;
		x = x >= 0 ? x : 0;
		super.scrollTo(x, 0);
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		if (dataObserver != null && this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}

		this.adapter = adapter;

		// Cached views belong to the old adapter, so positions and views are both cleared.
		for (int i = 0; i < CACHE_SLOT_NUM; i++) {
			pagePositions[i] = -1;
			pageViews[i] = null;
		}
		firstVisiblePage = -1;
		lastVisiblePage = -1;
		removeAllViewsInLayout();

		if (dataObserver == null) {
			dataObserver = new DataChangeObserver();
		}
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(dataObserver);
		}
		layoutChildren();
		postInvalidate();
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	@Override
	public void setSelection(int position) {
		// Jumps without animation and relies on scrollTo to clamp the position.
		scrollTo(position * pageWidth, 0);
	}

	/**
	 * data change observer
	 */
	private class DataChangeObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// Views are kept while positions are forgotten: layoutChildren then detaches them all
			// and passes them back to getView as convertView.
			for (int i = 0; i < pagePositions.length; i++) {
				pagePositions[i] = -1;
			}
			firstVisiblePage = -1;
			lastVisiblePage = -1;
			layoutChildren();
			postInvalidate();
		}

		@Override
		public void onInvalidated() {
			for (int i = 0; i < pagePositions.length; i++) {
				pagePositions[i] = -1;
			}
			firstVisiblePage = -1;
			lastVisiblePage = -1;
			// Detaches every page and returns to the first page; the views stay in their slots for
			// reuse.
			removeAllViewsInLayout();
			scrollTo(0, 0);
		}
	}
}
