package com.baidu.input.layout.ciku.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.ImeCellManActivity;
import com.baidu.input.R;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;

/**
 * Base list adapter. Subclasses create and bind the control placed in each row's
 * ime_cell_item_view slot.
 */
public abstract class CellAdapter extends BaseAdapter implements View.OnClickListener {
	private ImeCellManActivity activity;
	private AbsListView listView;
	private ArrayList<CellInfo> items;
	
	public CellAdapter(ImeCellManActivity activity, AbsListView listView) {
		this.items = new ArrayList<CellInfo>();
		this.activity = activity;
		this.listView = listView;
	}

	/**
	 * Add a cell list.
	 * 
	 * @param adds
	 *            The list to be added.
	 * @param append
	 *            Whether added from bottom.
	 * @return The new total list size.
	 */
	public final int addCells(CellInfo[] adds, boolean append) {
		// With append false the list is replaced. A null array adds nothing, so (null, false)
		// clears it.
		if (!append) {
			items.clear();
		}
		
		for (int i = 0; adds != null && i < adds.length; i++) {
			items.add(adds[i]);
		}
		
		notifyDataSetChanged();
		return items.size();
	}
	
	protected abstract void bindView(View view, CellInfo cell);
	
	protected abstract View createView();

	/**
	 * Fetch the cell according to position.
	 * 
	 * @param position
	 *            The indexed position.
	 * @return The matching cell, or null if out of range.
	 */
	public final CellInfo getCellInfo(int position) {
		// An out-of-range index returns null instead of throwing.
		try {
			return items.get(position);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Get the item background by position.
	 * 
	 * @param position
	 *            The indexed position.
	 * @return The item background.
	 */
	public int getItemBackground(int position) {
		// Even rows use ime_content_0 and odd rows use ime_content_1.
		return (position % 2 == 0) ? R.drawable.ime_content_0 :
					R.drawable.ime_content_1;
	}
	
	/**
	 * Get the list background color for the given item count.
	 */
	public int getDividerColor(int position) {
		// Called with getCount(), not a row index: 3 items pick ime_list_bg_1 and 4 items pick
		// ime_list_bg_0.
		return (position % 2 == 0) ? R.color.ime_list_bg_0 :
					R.color.ime_list_bg_1;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getCellInfo(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = activity.getLayoutInflater().inflate(
					R.layout.ime_cell_list_item, null);
			// Every row has a fixed height of 66 scaled px.
			view.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) (66 * ImeGlobals.scaleX)));
		} else {
			view = convertView;
		}

		// Fill layout with respective cell data.
		final CellInfo cell = items.get(position);
		view.setBackgroundResource(getItemBackground(position));
		// The row and its custom control share one listener. Subclasses tell them apart by view
		// type and read the cell from the tag.
		view.setOnClickListener(this);
		view.setTag(cell);

		// Bind name and word counts.
		((TextView)view.findViewById(R.id.ime_cell_item_name)).setText(cell.name);
		((TextView)view.findViewById(R.id.ime_cell_item_ci_counts)).setText(cell.ci_count > 0 ?
			activity.cellStrings[8] + String.valueOf(cell.ci_count) :
			activity.cellStrings[4]);

		// Bind customized view.
		RelativeLayout varView = (RelativeLayout)view.findViewById(R.id.ime_cell_item_view);
		View mainView;
		
		// A recycled row keeps its custom child. It is detached and reused, so createView runs
		// only once per row view.
		if (varView.getChildCount() == 0) {
			// Create a new customized view.
			mainView = createView();
		} else {
			mainView = varView.getChildAt(0); 
			varView.removeAllViews();
		}
		
		bindView(mainView, cell);
		varView.addView(mainView);
		return view;
	}

	@Override
	public final void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		if (listView != null) {
			int color = listView.getResources().getColor(
					getDividerColor(getCount()));
			listView.setBackgroundColor(color);
			// The cache color hint matches the background so the scroll fade blends with it.
			listView.setCacheColorHint(color);
		}
	}
	
	/**
	 * Get the cell list.
	 * 
	 * @return The cell list.
	 */
	public final ArrayList<CellInfo> getItems() {
		// Returns the live list. Callers that change it must call notifyDataSetChanged.
		return items;
	}
	
	/**
	 * Get the Activity.
	 * 
	 * @return The Activity.
	 */
	public final ImeCellManActivity getActivity() {
		return activity;
	}

	/**
	 * Get the ListView.
	 * 
	 * @return The ListView.
	 */
	public final AbsListView getListView() {
		return listView;
	}
}
