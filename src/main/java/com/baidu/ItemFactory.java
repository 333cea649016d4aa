/*
 * Abstract source of grid cell views for GridAdapter: it creates and binds views, reports the span
 * each cell needs per row and column, and receives the resulting cell size, while onItemBound and
 * clean do nothing by default.
 */
package com.baidu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class ItemFactory {
	protected Context context;
	protected LayoutInflater inflater;

	public ItemFactory(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public abstract void bindView(View view, FileTask data);

	public abstract int getRowCount();

	public abstract int getColumnCount();

	public abstract View createItemView();

	public abstract void onRowChanged(int rowHeight);

	public abstract void onColumnChanged(int colWidth);

	public void onItemBound(View layout, int page_no) {

	}

	public void clean() {
	}
}
