/*
 * Fills store rows, each with a TextView download button. ci_count is the marker: zero or less
 * shows an enabled download button, and a positive count shows it as downloaded and disabled.
 * updateCounts sets each row's count from installed cells with the same server guid. A button
 * click starts ImeUpdateActivity with type 6, the row's link from the author field, and its name.
 */
package com.baidu.input.layout.ciku.cell;

import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.input.ImeCellManActivity;
import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.R;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ImeGlobals;

/**
 * The StoreCellAdapter is used by StoreCellView.
 * 
 */
public class StoreCellAdapter extends CellAdapter {
	public StoreCellAdapter(ImeCellManActivity activity, AbsListView listView) {
		super(activity, listView);
	}

	@Override
	protected void bindView(View view, CellInfo cell) {
		view.setTag(cell);
		
		TextView downloadButton = (TextView)view;
		// Store rows start with no count, so a row only shows as downloaded after updateCounts
		// finds a local match with words.
		if (cell.ci_count <= 0) {
			downloadButton.setEnabled(true);
			downloadButton.setText(R.string.ime_cell_store_download);
			downloadButton.setTextColor(0xFFEBEBED);
			downloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ime_cell_download_up, 0, 0, 0);
		} else {
			downloadButton.setEnabled(false);
			downloadButton.setText(R.string.ime_cell_store_downloaded);
			downloadButton.setTextColor(0xFF8C8C8C);
			downloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ime_cell_downloaded_up, 0, 0, 0);
		}
	}
	
	public final void updateCounts(CellInfo[] readies) {
		// Each row is reset to 0 first, then given the count of any installed cell with the same
		// server_guid; a null array leaves every row at 0, and with several matches the last wins.
		for (int i = 0, length = getCount(); i < length; ++i) {
			CellInfo info = getCellInfo(i);
			info.ci_count = 0;

			// Find matching local installation.
			for (int j = 0; readies != null && j < readies.length; ++j) {
				if (info.server_guid == readies[j].server_guid) {
					info.ci_count = readies[j].ci_count;
				}
			}
		}

		// Notify update.
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		CellInfo cell = (CellInfo)v.getTag();

		if (cell == null) {
			return;
		}

		// Row views also have this listener and a CellInfo tag; the instanceof test limits the
		// download to TextView clicks.
		if (v instanceof TextView) {
			ImeCellManActivity.keepAlive = true;
			Intent intent = new Intent();
			intent.putExtra("type", (byte) 6);
			// StoreCellView fills author with domain plus dlink, so this is the full download
			// link.
			intent.putExtra("dlink", cell.author);
			intent.putExtra("name", cell.name);
			intent.setClass(getActivity(), ImeUpdateActivity.class);
			// Request code 12 identifies this launch to the activity's result handler.
			getActivity().startActivityForResult(intent, 12);
		}
	}
	
	@Override
	protected View createView() {
		// Create the download button.
		TextView downloader = new TextView(getActivity());
		downloader.setOnClickListener(this);
		downloader.setBackgroundResource(R.drawable.ime_cell_store_downloader);
		downloader.setGravity(Gravity.CENTER);
		downloader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		// Left padding of 6 × scaleX offsets the text from the left-hand compound icon set in
		// bindView.
		downloader.setPadding((int) (6 * ImeGlobals.scaleX), 0, 0, 0);
		downloader.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (64 * ImeGlobals.scaleX), (int) (24 * ImeGlobals.scaleX + 2)));
		return downloader;
	}
}
