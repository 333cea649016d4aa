/*
 * Shows installed cells in a list that fills the view, with a fixed-size button pinned to the
 * bottom centre over it. update reloads every installed cell from the engine, replacing the rows,
 * and clean empties the list. Pressing the button calls DeviceEnv.initNetwork and then checks
 * upgradeStatus: zero or below shows an error, and anything above switches the activity with
 * initView(4, false).
 */
package com.baidu.input.layout.ciku.cell;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baidu.input.ImeCellManActivity;
import com.baidu.input.R;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;

public final class LocalCellView extends RelativeLayout implements View.OnClickListener {
	private ImeCellManActivity activity;
	private ListView cellList;
	private LocalCellAdapter adapter;
	private Button actionButton;
	
	
	/**
	 * Initialization
	 * 
	 * @param activity
	 *            The IME Activity.
	 */
	public LocalCellView(ImeCellManActivity activity) {
		super(activity);

		this.activity = activity;
		setGravity(Gravity.CENTER_HORIZONTAL);

		// Initialize UI components.
		cellList = new ListView(getContext());
		// The list fills the whole view, and the button is laid over its bottom edge.
		addView(cellList, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		actionButton = new Button(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (282 * ImeGlobals.scaleX),
				(int) (42 * ImeGlobals.scaleX));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The button is 42 × scaleX high with 12 × scaleX above and below, 66 × scaleX in all.
		params.setMargins(0, (int) (12 * ImeGlobals.scaleX), 0, (int) (12 * ImeGlobals.scaleX));
		addView(actionButton, params);

		adapter = new LocalCellAdapter(activity, cellList);

		// Setup ListView.
		cellList.setAdapter(adapter);
		cellList.setVerticalScrollBarEnabled(false);
		cellList.setDividerHeight(0);
		// The 66 × scaleX bottom padding equals the button plus its margins, so the last row can
		// scroll clear of the button.
		cellList.setPadding(0, 0, 0, (int) (66 * ImeGlobals.scaleX));

		// Setup button.
		actionButton.setTextColor(getResources().getColorStateList(
				R.color.ime_button_text_color));
		actionButton.setBackgroundResource(R.drawable.ime_middle_button_bg);
		actionButton.setText(this.activity.cellStrings[20]);
		actionButton.setOnClickListener(this);
	}

	/**
	 * Clean the LocalCellView.
	 */
	public void clean() {
		// A null array with append false just clears the rows.
		adapter.addCells(null, false);
	}

	@Override
	public final void onClick(View v) {
		if (v == actionButton) {
			DeviceEnv.initNetwork(getContext());
			// upgradeStatus is read only after initNetwork has been called.
			if (ImeGlobals.upgradeStatus <= 0) {
				activity.alertError(activity.cellStrings[3],
						activity.cellStrings[16]);
			} else {
				activity.initView(4, false);
			}
		}
	}

	/**
	 * Update all cells.
	 */
	public void update() {
		// Append false replaces every row with the engine's current set.
		adapter.addCells(CellManager.getAllCells(), false);
	}
}
