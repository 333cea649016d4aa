/*
 * Lists the installed cells, one row each with a checkbox that turns a cell on or off in the
 * engine. Tapping a row stores the cell in selectedCell and asks the activity for a dialog that
 * has this adapter as its listener. The positive button runs a version check (type 7), and a "T"
 * reply starts a download (type 8). The negative button uninstalls the cell, and the neutral
 * button aborts both requests. Replies reach toUI, which handles them on the UI thread and ends
 * with an error alert unless a branch returns early. selectedCell, pendingCell and installingCell
 * each hold their own stage's cell, so a later tap doesn't change a step already under way.
 */
package com.baidu.input.layout.ciku.cell;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.baidu.FileDownloadRequest;
import com.baidu.UiCallback;
import com.baidu.VersionCheckRequest;
import com.baidu.input.ImeCellManActivity;
import com.baidu.input.R;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.UnsupportedEncodingException;

/**
 * The LocalCellAdapter is used by LocalCellView.
 * 
 */
public class LocalCellAdapter extends CellAdapter implements 
		DialogInterface.OnClickListener, UiCallback {
	/**
	 * Set by a row tap and read when that row's dialog button comes back through
	 * onClick(DialogInterface).
	 */
	private CellInfo selectedCell;
	/**
	 * Copied from selectedCell when the version check starts; the type 7 reply uses its version,
	 * guid and name to build the download.
	 */
	private CellInfo pendingCell;
	/**
	 * Copied from pendingCell when the download starts; its name is shown during install, and it
	 * is refreshed from the engine afterwards.
	 */
	private CellInfo installingCell;
	/**
	 * Both request fields are kept so the neutral dialog button can flag them aborted.
	 */
	private VersionCheckRequest verifyTask;
	private FileDownloadRequest downloadTask;

	public LocalCellAdapter(ImeCellManActivity activity, AbsListView listView) {
		super(activity, listView);
	}

	/**
	 * Shows a progress dialog with this adapter as its listener, then sends a version check for
	 * the selected cell's inner_ver and server_guid.
	 */
	private void confirmInstall() {
		getActivity().showProgress(getActivity().cellStrings[3],
				getActivity().cellStrings[11] + getActivity().cellStrings[19] +
					selectedCell.name,
				this);
		pendingCell = selectedCell;
		// Type byte 7 is the value toUI matches in its first case.
		verifyTask = new VersionCheckRequest(this, (byte) 7,
				selectedCell.inner_ver, selectedCell.server_guid);
		verifyTask.connect();
	}

	@Override
	protected void bindView(View view, CellInfo cell) {
		// The checkbox gets the same CellInfo as its row, so onClick(View) can find the cell from
		// either view.
		view.setTag(cell);
		((CheckBox) view).setChecked(cell.getEnabled());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Neutral flags both requests aborted whenever they exist, even one that has already
		// finished.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			confirmInstall();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// The uninstall closes and reopens the engine with the activity as context; the cell
			// is then removed from the list, and notifyDataSetChanged redraws it and recomputes
			// the background colour.
			CellManager.uninstallCell(getActivity(), selectedCell);
			getItems().remove(selectedCell);
			notifyDataSetChanged();
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			if (verifyTask != null) {
				verifyTask.setAborted(true);
			}
			if (downloadTask != null) {
				downloadTask.setAborted(true);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Rows and checkboxes both send clicks here with a CellInfo tag; instanceof tells them
		// apart.
		CellInfo cell = (CellInfo)v.getTag();

		if (cell == null) {
			return;
		}

		// toggleCell flips the flag in the engine and reads it back into cell, so the box shows
		// the engine's state rather than a guessed flip.
		if (v instanceof CheckBox) {
			CellManager.toggleCell(cell);
			((CheckBox) v).setChecked(cell.getEnabled());
		} else {
			// Kept for the dialog callback, which receives only the button, not the cell.
			selectedCell = cell;
			getActivity().alertCell(cell, this);
		}
	}
	
	@Override
	protected View createView() {
		// Create the enable switch.
		CheckBox selector = new CheckBox(getActivity());
		// Clicks on the box come back to onClick(View) through its CheckBox branch.
		selector.setOnClickListener(this);
		selector.setButtonDrawable(R.drawable.ime_cell_enabler);
		// Sizes scale with scaleX; for example, 1.5 gives 96 by 38 pixels (24 × 1.5 + 2).
		selector.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (64 * ImeGlobals.scaleX), (int) (24 * ImeGlobals.scaleX + 2)));
		return selector;
	}

	@Override
	public final void toUI(final int type, final String[] result) {
		// Handling is posted to the list view, so dialogs and the list are touched on the UI
		// thread.
		getListView().post(new Runnable() {
			@Override
			public void run() {
				// With a null string table nothing is shown, and no dialog is dismissed.
				if (getActivity().cellStrings == null) {
					return;
				}

				// Cases that break fill these three values for the alertError call at the end;
				// cases that return skip it.
				ImeCellManActivity activity;
				String title, content;

				switch (type) {
				case 7: {
					getActivity().dismissProgress();
					// A missing or short reply shows the generic string 16; any first element
					// other than "T" shows result[1] as the message.
					if (result == null || result.length < 2) {
						activity = getActivity();
						title = getActivity().cellStrings[3];
						content = getActivity().cellStrings[16];
					} else if (result[0].equals("T")) {
						// Valid content, start downloading.
						getActivity().showProgress(
								getActivity().cellStrings[10],
								getActivity().cellStrings[11] + getActivity().cellStrings[19] +
									pendingCell.name,
								LocalCellAdapter.this);

						// Download files.
						String filePath = ImeGlobals.dataDir +
								ResourceStrings2.fileNames[20];
						// The URL is the base followed by ver and wid; for example, inner_ver 3
						// and guid 120 give base + "ver=3&wid=120".
						StringBuilder strBuf = new StringBuilder(
								ResourceStrings2.uriTable[2]);

						// Build connection URI.
						strBuf.append("ver=").append(String.valueOf(pendingCell.inner_ver));
						strBuf.append('&').append("wid=").append(String.valueOf(pendingCell.server_guid));
						installingCell = pendingCell;
						// Type byte 8 routes the download result to the second case; the file
						// lands at dataDir + fileNames[20].
						downloadTask = new FileDownloadRequest(LocalCellAdapter.this,
								(byte) 8,
								strBuf.toString(), filePath, true, true);
						downloadTask.connect();
						// Returning skips the error alert while the download progress stays up.
						return;
					} else {
						activity = getActivity();
						title = getActivity().cellStrings[3];
						content = result[1];
					}
					break;
				}

				case 8: {
					getActivity().dismissProgress();
					
					// On success, result[1] is the path of the downloaded file.
					if (result == null || result.length < 2) {
						activity = getActivity();
						title = getActivity().cellStrings[3];
						content = getActivity().cellStrings[14];
					} else {
						// Read the downloaded cell file.
						String file = result[1];
						byte[] feed = FileHelper.readFile(file, false);

						// A missing file or one shorter than 5 bytes counts as a failed download.
						if (feed == null || feed.length < 5) {
							activity = getActivity();
							title = getActivity().cellStrings[3];
							content = getActivity().cellStrings[14];
						} else if (((feed[0] & 0xff) |
								((feed[1] & 0xff) << 8) |
								((feed[2] & 0xff) << 16) |
								((feed[3] & 0xff) << 24)) != 1953524066 &&
								((feed[0] & 0xff) |
								((feed[1] & 0xff) << 8) |
								((feed[2] & 0xff) << 16) |
								((feed[3] & 0xff) << 24)) != 2004051042) {
							// Unknown file header: the content is an error message.
							activity = getActivity();
							title = getActivity().cellStrings[3];
							content = getActivity().cellStrings[14];

							// Attempt UTF-8 decoding.
							for (int i = 0, length = feed.length - 1; i < length; ++i) {
								// Search for the inserted content.
								if (feed[i] == '|') {
									// Everything from two bytes past the first '|' is decoded as
									// UTF-8 to replace the default message; for "E|:bad", '|' is
									// at index 1, so decoding starts at 3 and gives "bad". With no
									// '|', string 14 stays.
									try {
										content = new String(feed, i + 2, feed.length - i - 2, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										// UTF-8 is always supported.
									}
									
									// Only the first '|' is used.
									break;
								}
							}
						} else{
							// Show install progress.
							getActivity().showProgress(
									getActivity().cellStrings[4],
									getActivity().cellStrings[15] + getActivity().cellStrings[19] +
										installingCell.name, LocalCellAdapter.this);
	
							// Find cell index.
							int cellId = CellManager.findCellId(file);
	
							// A negative id from installCell falls through to the install error,
							// strings 4 and 17.
							if (cellId >= 0) {
								CellInfo cell = CellManager.getCellById(cellId);
								// The notification manager is created and its records loaded on
								// first use here, before anything is removed.
								if (ImeGlobals.notiManager == null) {
									ImeGlobals.notiManager = new NotiManager(
											getActivity().getApplicationContext());
									ImeGlobals.notiManager.loadRecords();
								}
								
								// Remove notification according to guid.
								int sId = cell.server_guid;
								// Notifications of types 9 and 17 are removed, keyed by the
								// installed cell's server guid as a string.
								ImeGlobals.notiManager.removeByType(9,
										0, String.valueOf(sId));
								ImeGlobals.notiManager.removeByType(17,
										0, String.valueOf(sId));
	
								// Refresh the cell info.
								CellManager.refreshCell(installingCell);
								// Success closes the install progress and returns without an
								// alert.
								getActivity().dismissProgress();
								return;
							}

							activity = getActivity();
							title = getActivity().cellStrings[4];
							content = getActivity().cellStrings[17];
						}
					}
					break;
				}

				// Any other request type is ignored.
				default:
					return;
				}

				activity.alertError(title, content);
			}
		});
	}
}
