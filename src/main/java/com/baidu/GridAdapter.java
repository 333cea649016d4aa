/*
 * Pages a list of FileTask items into fixed-size grids. Each adapter position is one page of
 * rows*columns cells, built as a vertical LinearLayout of horizontal rows. The ItemFactory creates
 * and binds the cell views and is told the resulting cell width and height. setItemWidth and
 * setItemHeight derive the column and row counts from the available size unless setGridSize fixed
 * them. Cell views are cached as a View[] in each page's tag and reused when a page view is
 * recycled.
 */
package com.baidu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridAdapter<T extends FileTask> extends BaseAdapter {
	private Context mContext;

	private List<T> items;
	private ItemFactory itemFactory;

	public GridAdapter(Context context, ItemFactory adapter) {
		this(context, adapter, null);
	}

	public GridAdapter(Context context, ItemFactory adapter, List<T> items) {
		this.mContext = context;
		this.itemFactory = adapter;
		// A null list is replaced by an empty one, so items is never null; a list passed in is
		// kept and later changed in place by setItems.
		this.items = items == null ? new ArrayList<T>() : items;
	}

	/**
	 * Refreshes each item and attaches the listener to its task for cmdCode, skipping items that
	 * have none, then redraws.
	 */
	public void applyToAll(byte cmdCode, Task.NotifyListener l) {
		for (Iterator i = items.iterator(); i.hasNext();) {
			T td = (T) i.next();
			td.refreshState();
			Task tsh = td.getTask(cmdCode);
			if (tsh != null) {
				tsh.setListener(l);
			}
		}
		notifyDataSetChanged();
	}

	public void setItems(T[] item, boolean append) {
		// With append false the list is cleared first; a null array then leaves it empty and only
		// triggers a redraw.
		if (!append) {
			items.clear();
		}
		for (int i = 0; item != null && i < item.length; ++i) {
			items.add(item[i]);
		}
		notifyDataSetChanged();
	}

	/**
	 * getView compares this with LinearLayout.HORIZONTAL: that value fills a page row by row, any
	 * other value fills it column by column.
	 */
	private int orientation = 1;

	private boolean fixedGrid = false;
	private int columns = 1;
	private int rows = 1;
	private int colWidth = 0;
	private int rowHeight = 0;

	/**
	 * The allowed row and column counts; calcSpan picks the largest step whose multiple of the
	 * item span still fits.
	 */
	private static final int[] SPAN_STEPS = { 1, 2, 3, 4, 6 };

	/**
	 * Positive sizes fix the grid, anything else returns to a 1x1 grid that is sized
	 * automatically. Stored dimensions are reapplied so the factory hears the new cell size.
	 */
	public void setGridSize(int nrow, int ncol) {
		if (nrow > 0 && ncol > 0) {
			fixedGrid = true;
			rows = nrow;
			columns = ncol;
		} else {
			fixedGrid = false;
			rows = 1;
			columns = 1;
		}
		if (colWidth > 0) {
			setItemWidth(colWidth);
		}
		if (rowHeight > 0) {
			setItemHeight(rowHeight);
		}
	}

	/**
	 * Example: dim 500 and span 120 give 240, 360 and 480, which all fit, while 6*120=720 does
	 * not, so the result is 4. A dim or span that is not positive gives 1.
	 */
	private int calcSpan(int dim, int span) {
		int index = 0;

		if (dim <= 0) {
			return 1;
		} else if (span <= 0) {
			return 1;
		}
		for (; index < SPAN_STEPS.length - 1; ++index) {
			if (dim < SPAN_STEPS[index + 1] * span) {
				break;
			}
		}
		return SPAN_STEPS[index];
	}

	public void clean() {
		itemFactory.clean();
	}

	public void setItemWidth(int width) {
		colWidth = width;
		if (!fixedGrid) {
			columns = calcSpan(width, itemFactory.getColumnCount());
		}
		// columns is always at least 1, so this integer division never divides by zero.
		itemFactory.onColumnChanged(width / columns);
	}

	public void setItemHeight(int height) {
		rowHeight = height;
		if (!fixedGrid) {
			rows = calcSpan(height, itemFactory.getRowCount());
		}
		itemFactory.onRowChanged(height / rows);
	}

	@Override
	public int getCount() {
		// Ceiling division gives the page count: 7 items in a 2x2 grid give 7/4=1, and since 4<7
		// the count becomes 2. An empty list gives 0.
		int grids = rows * columns;
		int size = items.size();
		int count = size / grids;

		if (count * grids < size) {
			++count;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the page index itself, not a data item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View gridView, ViewGroup parent) {
		final int grids = rows * columns;
		LinearLayout lv;
		if (gridView == null) {
			lv = new LinearLayout(mContext);
			lv.setOrientation(LinearLayout.VERTICAL);
			lv.setGravity(Gravity.CENTER);
			lv.setFocusable(true);
		} else {
			lv = (LinearLayout) gridView;
			lv.removeAllViews();
		}
		View[] viewTag = (View[]) lv.getTag();
		View[] viewCache = null;
		// A tag array shorter than the current grid is replaced by a larger one, which keeps the
		// existing views at the same indices.
		if (viewTag == null || viewTag.length < grids) {
			viewCache = new View[grids];
		} else {
			viewCache = viewTag;
		}
		for (int i = 0; i < viewCache.length; ++i) {
			viewCache[i] = viewTag != null && i < viewTag.length ? viewTag[i] : null;
			if (viewCache[i] == null) {
				viewCache[i] = itemFactory.createItemView();
			}
			// Cached views are detached from the old row layouts that removeAllViews dropped,
			// because a view can have only one parent.
			if (viewCache[i].getParent() != null) {
				((ViewGroup) viewCache[i].getParent()).removeView(viewCache[i]);
			}
		}
		lv.setTag(viewCache);

		// With a known height each row gets rowHeight/rows pixels; otherwise the rows share the
		// height by weight. Column widths are handled the same way.
		LinearLayout.LayoutParams outParams = rowHeight > 0 ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, rowHeight / rows) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1);
		LinearLayout.LayoutParams inParams = colWidth > 0 ? new LinearLayout.LayoutParams(colWidth / columns, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		for (int i = 0; i < rows; ++i) {
			LinearLayout curRow = new LinearLayout(mContext);
			curRow.setOrientation(LinearLayout.HORIZONTAL);
			curRow.setGravity(Gravity.CENTER);
			for (int j = 0; j < columns; ++j) {
				// Example in a 2-row, 3-column page: row 1, column 0 is cell 3 when filling row by
				// row and cell 2*0+1=1 when filling column by column.
				int pos = orientation == LinearLayout.HORIZONTAL ? columns * i + j : rows * j + i;
				int indx = position * grids + pos;
				if (indx < items.size()) {
					itemFactory.bindView(viewCache[pos], items.get(indx));
					itemFactory.onItemBound(viewCache[pos], position);
					viewCache[pos].setVisibility(View.VISIBLE);
				} else {
					viewCache[pos].setVisibility(View.INVISIBLE);
				}
				curRow.addView(viewCache[pos], inParams);
			}
			lv.addView(curRow, outParams);
		}
		return lv;
	}
}
