/*
 * Hosts one of three list fragments in the frame layout and routes the toolbar buttons to
 * whichever one is shown, through the SelectableFragment interface. A switch widget picks the
 * fragment. Each fragment field is created on first use and kept, so switching back reuses the
 * same instance. Fragments report selection and load counts back through the listener callbacks,
 * and updateButtonStates turns those counts into button enablement. Search text is debounced by
 * 500 ms through mHandler before it reaches the shown fragment's filter method. The "type" intent
 * extra becomes the boolean each fragment gets through setTypeMode.
 */
package com.wellelor.clip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.ClipHistoryFragment;
import com.baidu.ClipPinnedFragment;
import com.baidu.ClipSnippetFragment;
import com.baidu.SelectableFragment;
import com.wellelor.clip.local.ClipDatabase;
import com.wellelor.clip.widget.SwitchButton;

public class ClipActivity extends Activity implements View.OnClickListener, SelectableFragment.SelectionListener {

	private Button clearAllButton, exportButton, selectAllButton, moveButton, copyButton, shareButton, deleteButton;
	private EditText searchInput;
	private ClipDatabase clipDatabase;
	private ClipHistoryFragment historyFragment;
	private ClipSnippetFragment snippetFragment;
	private ClipPinnedFragment pinnedFragment;
	/**
	 * Copied from the launching intent's "type" extra; any nonzero value switches every fragment
	 * into type mode.
	 */
	private int mType = 0;

	/**
	 * Last text seen by the search watcher, kept so repeated change events with identical text
	 * post no new filter.
	 */
	private String lastQuery = "";
	// Applies the search text to the visible fragment once typing has paused.
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				String text = (String) msg.obj;

				// Clear-all is offered only while no search is active, e.g. typing "ab" disables
				// it and emptying the box re-enables it.
				clearAllButton.setEnabled(text.length() == 0);

				Fragment fragment = getFragmentManager().findFragmentById(R.id.frame_layout);
				if (fragment instanceof ClipHistoryFragment) {
					historyFragment.filter(text);
				} else if (fragment instanceof ClipPinnedFragment)
					pinnedFragment.filter(text);
				else if (fragment instanceof ClipSnippetFragment)
					snippetFragment.filter(text);
				break;
			default:
				break;
			}
		}
	};

	private void updateButtonStates(int hasSelectedCount, int totalCount) {
		// Example: 3 of 3 selected shows unselect_all. With 0 of 0 the label stays select_all,
		// because an empty list never counts as fully selected.
		selectAllButton.setText(totalCount > 0 && hasSelectedCount == totalCount ? R.string.unselect_all
				: R.string.select_all);

		if (totalCount > 0) {
			selectAllButton.setEnabled(true);
			// Even with items present, clear-all stays disabled while the search box holds text,
			// matching the rule in mHandler.
			clearAllButton.setEnabled(searchInput.getText().length() == 0);
		} else {
			clearAllButton.setEnabled(false);
			selectAllButton.setEnabled(false);
		}

		// Every action on a selection needs at least one checked item, so all five buttons follow
		// the same flag.
		final boolean hasSelected = (hasSelectedCount > 0);
		shareButton.setEnabled(hasSelected);
		copyButton.setEnabled(hasSelected);
		exportButton.setEnabled(hasSelected);
		deleteButton.setEnabled(hasSelected);
		moveButton.setEnabled(hasSelected);
	}

	/**
	 * Runs on every tab switch before the fragment is replaced. The null checks are needed because
	 * fragments are created only when their tab is first chosen.
	 */
	public void clearSelectMap(){
		if (historyFragment != null)
			historyFragment.clearSelectMap();
		if (snippetFragment != null)
			snippetFragment.clearSelectMap();
		if (pinnedFragment != null)
			pinnedFragment.clearSelectMap();
	}
	
	@Override
	public void onClick(View v) {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.frame_layout);
		// When the frame is empty or holds a fragment outside SelectableFragment, button clicks do
		// nothing.
		if (fragment instanceof SelectableFragment) {
			SelectableFragment selectableFragment = (SelectableFragment) fragment;
			switch (v.getId()) {
			case R.id.move_button:
				selectableFragment.moveSelected();
				break;
			case R.id.clear_button:
				selectableFragment.clearAll();
				break;
			case R.id.copy_button:
				selectableFragment.copySelected();
				break;
			case R.id.delete_button:
				selectableFragment.delete();
				break;
			case R.id.share_button:
				selectableFragment.shareSelected();
				break;
			case R.id.select_all_button:
				selectableFragment.selectAll();
				break;
			case R.id.export_button:
				selectableFragment.exportSelected();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip);
		final Intent intent = getIntent();
		mType = intent.getIntExtra("type", 0);

		searchInput = (EditText) findViewById(R.id.search_edit);

		clearAllButton = (Button) findViewById(R.id.clear_button);
		clearAllButton.setOnClickListener(this);
		selectAllButton = (Button) findViewById(R.id.select_all_button);
		selectAllButton.setOnClickListener(this);
		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
		exportButton = (Button) findViewById(R.id.export_button);
		exportButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
		copyButton = (Button) findViewById(R.id.copy_button);
		copyButton.setOnClickListener(this);
		moveButton = (Button) findViewById(R.id.move_button);
		moveButton.setOnClickListener(this);

		clipDatabase = new ClipDatabase(getApplicationContext());
		// After a configuration change the FragmentManager re-creates the fragment that was in the
		// frame. This lookup adopts that fragment instead of adding a second one, and re-points
		// its listener at this new activity instance.
		Fragment restoredFragment = getFragmentManager().findFragmentById(R.id.frame_layout);
		if (restoredFragment instanceof ClipPinnedFragment) {
			pinnedFragment = (ClipPinnedFragment) restoredFragment;
			pinnedFragment.setSelectionListener(this);
			pinnedFragment.setTypeMode((mType != 0));
		} else if (restoredFragment instanceof ClipSnippetFragment) {
			snippetFragment = (ClipSnippetFragment) restoredFragment;
			snippetFragment.setSelectionListener(this);
			snippetFragment.setTypeMode((mType != 0));
		} else {
			// Falls back to a fresh history fragment when the frame is empty or holds an
			// unrecognised fragment.
			historyFragment = (restoredFragment instanceof ClipHistoryFragment)
					? (ClipHistoryFragment) restoredFragment : new ClipHistoryFragment();

			historyFragment.setClipDatabase(clipDatabase);
			historyFragment.setSelectionListener(this);
			historyFragment.setTypeMode((mType != 0));

			// Only a newly created fragment is added, since adding one the manager already holds
			// throws IllegalStateException.
			if (historyFragment != restoredFragment) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.frame_layout, historyFragment);
				fragmentTransaction.show(historyFragment);
				fragmentTransaction.commit();
			}
		}

		final SwitchButton switchButton = (SwitchButton) findViewById(R.id.switchButton);
		switchButton.setOnChangeListener(new SwitchButton.OnChangeListener() {

			@Override
			public void onPositionChanged(int position) {

				clearSelectMap();
				FragmentTransaction fragmentTransaction;
				switch (position) {
				case 0:

					moveButton.setVisibility(View.VISIBLE);
					copyButton.setVisibility(View.VISIBLE);
					if (historyFragment == null) {
						historyFragment = new ClipHistoryFragment();
						historyFragment.setClipDatabase(clipDatabase);
						historyFragment.setSelectionListener(ClipActivity.this);
						historyFragment.setTypeMode(mType != 0);
					}
					fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.frame_layout, historyFragment);
					fragmentTransaction.commit();
					// Clearing the search fires the text watcher, so the newly shown fragment gets
					// an unfiltered list after the 500 ms delay, unless the box was already empty.
					searchInput.setText("");
					break;
				case 1:

					moveButton.setVisibility(View.VISIBLE);
					copyButton.setVisibility(View.GONE);
					if (pinnedFragment == null) {
						pinnedFragment = new ClipPinnedFragment();
						pinnedFragment.setSelectionListener(ClipActivity.this);
						pinnedFragment.setTypeMode(mType != 0);
					}
					fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.frame_layout, pinnedFragment);
					fragmentTransaction.commit();
					searchInput.setText("");
					break;
				case 2:

					copyButton.setVisibility(View.VISIBLE);
					moveButton.setVisibility(View.GONE);
					if (snippetFragment == null) {
						snippetFragment = new ClipSnippetFragment();
						snippetFragment.setSelectionListener(ClipActivity.this);
						snippetFragment.setTypeMode(mType != 0);
					}
					fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.frame_layout, snippetFragment);
					fragmentTransaction.commit();
					searchInput.setText("");
					break;

				default:
					break;
				}
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String query = searchInput.getText().toString();
				// Duplicate events are dropped, e.g. setText("") on an already empty box posts
				// nothing.
				if (query.equals(lastQuery)) {
					return;
				}
				lastQuery = query;

				// Removing the pending message restarts the 500 ms window, so typing "a" then "b"
				// within it yields a single filter call with "ab".
				if (mHandler.hasMessages(0)) {
					mHandler.removeMessages(0);
				}

				Message msg = new Message();
				msg.what = 0;
				msg.obj = query;
				mHandler.sendMessageDelayed(msg, 500);
			}
		});
	}

	@Override
	public void onDataChange() {
		// Emptying the search box makes the watcher post an unfiltered refresh, unless the box was
		// already empty.
		searchInput.setText("");
	}

	@Override
	public void onItemChecked(int hasSelectedCount, int totalCount) {
		updateButtonStates(hasSelectedCount, totalCount);
	}

	@Override
	public void onItemLoaded(int totalCount) {
		// A fresh load counts as nothing selected, so the action buttons are disabled and
		// select-all reads select_all.
		updateButtonStates(0, totalCount);
	}

}
