/*
 * Supplies list rows from a private copy of the given records, showing each record's text in a
 * CheckedTextView. The row's checked state comes from the checked field, which starts true and is
 * not changed here, so every row is drawn checked.
 */
package com.wellelor.clip;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.wellelor.clip.beans.ClipRecordInterface;

import java.util.ArrayList;
import java.util.List;

public class ClipRecordAdapter extends BaseAdapter {

	private ArrayList<ClipRecordInterface> records = new ArrayList<ClipRecordInterface>();
	private boolean checked = true;
	private Context mContext;

	public ClipRecordAdapter(Context context, List<ClipRecordInterface> list) {
		mContext = context;
		// Copies the caller's list, so later changes to it are not seen here; a null list throws
		// from addAll.
		records.addAll(list);
	}

	/**
	 * Observers are not notified, so an attached list redraws only after notifyDataSetChanged.
	 */
	public void clear() {
		records.clear();
	}

	public ClipRecordInterface getRecord(int position) {
		// Positions at or past the end give null rather than throwing.
		if (records != null && records.size() > position) {
			return records.get(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		return (records != null) ? records.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getRecord(position);
	}

	@Override
	public long getItemId(int position) {
		if (records != null && records.size() > position) {
			return records.get(position).getId();
		}
		return -1L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view;
		if (convertView == null) {
			// The platform multiple-choice layout has a CheckedTextView as its root, which the
			// cast below depends on.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

		}
		// A recycled view of another type surfaces as IllegalStateException instead of a bare
		// ClassCastException.
		try {
			view = (CheckedTextView) convertView;
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		view.setText(getRecord(position).getText());
		view.setChecked(checked);

		return convertView;
	}
}
