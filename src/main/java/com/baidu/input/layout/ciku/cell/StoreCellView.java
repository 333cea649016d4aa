/*
 * Pages through the cells on offer from a server. requestData(n) shows a progress dialog and
 * fetches uriTable[21] + n as text. toUI parses the JSON reply on the UI thread: pageinfo decides
 * whether the footer "more" button shows, and celllist becomes CellInfo rows whose author holds
 * domain plus dlink. Page 1 replaces the rows and later pages append. Counts from installed cells
 * then mark downloaded rows. page holds the last page loaded, 0 meaning none, so update fetches
 * page 1 only once.
 */
package com.baidu.input.layout.ciku.cell;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.TextRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeCellManActivity;
import com.baidu.input.R;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The StoreCellView is used to display cells available from the server.
 * 
 */
public final class StoreCellView extends LinearLayout implements DialogInterface.OnClickListener,
		View.OnClickListener, UiCallback {
	/**
	 * 0 means no page loaded yet; it is set only after a reply parses.
	 */
	private int page = 0;
	private ImeCellManActivity activity;
	private ListView cellList;
	private StoreCellAdapter adapter;
	private View footerView;
	private TextView moreButton;
	/**
	 * Kept so any button on the progress dialog can abort the request.
	 */
	private TextRequest netTask;

	/**
	 * Initialization.
	 * 
	 * @param activity
	 *            The IME Activity.
	 */
	public StoreCellView(ImeCellManActivity activity) {
		super(activity);

		this.activity = activity;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// Initialize UI components.
		cellList = new ListView(activity);
		footerView = this.activity.getLayoutInflater().inflate(
				R.layout.ime_cell_store_btn, null);
		// Hidden until a reply reports more pages.
		footerView.setVisibility(View.GONE);
		moreButton = (TextView) footerView.findViewById(R.id.ime_cell_more_btn);
		moreButton.setTextColor(getResources().getColorStateList(
				R.color.ime_button_text_color));
		moreButton.setBackgroundResource(R.drawable.ime_middle_button_bg);
		moreButton.setText(this.activity.cellStrings[23]);
		moreButton.setOnClickListener(this);
		// The footer is added before setAdapter, which older ListView versions require.
		cellList.addFooterView(footerView);
		addView(cellList, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		adapter = new StoreCellAdapter(activity, cellList);

		// Setup ListView.
		cellList.setAdapter(adapter);
		cellList.setVerticalScrollBarEnabled(false);
		cellList.setDividerHeight(0);
		cellList.setPadding(0, 0, 0, (int) (12 * ImeGlobals.scaleX));
		
	}

	/**
	 * Clean the StoreCellView.
	 */
	public void clean() {
		// Resetting page makes the next update fetch page 1 again.
		page = 0;
		adapter.addCells(null, false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every dialog button aborts the running request.
		if (netTask != null) {
			netTask.setAborted(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == moreButton) {
			if (ImeGlobals.upgradeStatus <= 0) {
				activity.alertError(activity.cellStrings[3],
						activity.cellStrings[16]);
			} else {
				// Loads the page after the last one parsed.
				requestData(page + 1);
			}
		}
	}

	/**
	 * Load web data.
	 * 
	 * @param newPage
	 *            The new page to load.
	 */
	public void requestData(int newPage) {
		((ImeCellManActivity)getContext()).showProgress(activity.cellStrings[23],
				activity.cellStrings[23], this);

		// For example, newPage 2 gives uriTable[21] + "2".
		String url = ResourceStrings2.uriTable[21] + String.valueOf(newPage);
		// toUI ignores the type, so 70 only tags the request.
		netTask = new TextRequest(this, (byte) 70, url);
		netTask.connect();
	}

	@Override
	public void toUI(int __, final String[] result) {
		post(new Runnable() {
			@Override
			public void run() {
				activity.dismissProgress();

				// A null reply shows the generic error and leaves page and rows unchanged.
				if (result == null) {
					((ImeCellManActivity) getContext()).alertError(activity.cellStrings[3],
							activity.cellStrings[16]);
					return;
				}
				
				try {
					JSONObject jobj = new JSONObject(result[0]);

					// Read.
					JSONObject pageinfo = jobj.getJSONObject("pageinfo");
					int total = pageinfo.getInt("total");
					int current = pageinfo.getInt("current");

					// For example, current 3 of total 3 hides the more button.
					if (current == total) {
						footerView.setVisibility(View.GONE);
					} else {
						footerView.setVisibility(View.VISIBLE);
					}

					JSONObject cellinfo = jobj.getJSONObject("cellinfo");
					String domain = cellinfo.getString("domain");
					JSONArray celllist = cellinfo.getJSONArray("celllist");
					int length = celllist.length();
					CellInfo[] pools = new CellInfo[length];

					// Generate the entire pool list.
					for (int i = 0; i < length; i++) {
						JSONObject dictInfo = celllist.optJSONObject(i);
						pools[i] = new CellInfo();
						pools[i].server_guid = dictInfo.getInt("id");
						// Store rows get -1 as their local id.
						pools[i].client_guid = -1;
						pools[i].name = dictInfo.getString("name");
						// The domain is stored with the link so the adapter can pass a full link
						// when downloading.
						pools[i].author = domain + dictInfo.getString("dlink");
					}

					// Add list to end unless this is the first page.
					adapter.addCells(pools, current != 1);
					// Counts are reapplied to every row, old and new, after the page is added.
					adapter.updateCounts(CellManager.getAllCells());

					// Record current page.
					page = current;
				} catch (JSONException e) {
					// A malformed response is ignored.
				}
			}
		});
	}

	/**
	 * Update all cells.
	 */
	public void update() {
		// Counts are refreshed on every call, so rows also update after a download without
		// refetching.
		if (page == 0) {
			requestData(1);
		}
		adapter.updateCounts(CellManager.getAllCells());
	}
}
