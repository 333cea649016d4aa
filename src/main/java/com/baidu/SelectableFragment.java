package com.baidu;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wellelor.clip.ClipRecordAdapter;
import com.wellelor.clip.beans.ClipRecordInterface;
import com.wellelor.clip.local.ClipDatabase;
import com.wellelor.lib.utils.MethodsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of clipboard records of one category whose rows can be checked; the toolbar actions of
 * ClipActivity act on the checked rows.
 */
public abstract class SelectableFragment extends Fragment {

	public interface SelectionListener {
		void onDataChange();

		void onItemChecked(int hasSelectedCount, int totalCount);

		void onItemLoaded(int totalCount);
	}

	protected ClipDatabase clipDatabase;
	private SelectionListener selectionListener;
	private boolean typeMode;
	private String filterText = "";
	private ListView listView;
	private ClipRecordAdapter adapter;

	/** The list this fragment shows. */
	protected abstract int getCategory();

	/** The list that moveSelected sends the checked records to. */
	protected abstract int getMoveCategory();

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	/**
	 * In type mode a tap on a record copies it to the clipboard and closes the screen, so the text
	 * can be pasted into the field being typed in.
	 */
	public void setTypeMode(boolean typeMode) {
		this.typeMode = typeMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (clipDatabase == null) {
			clipDatabase = new ClipDatabase(getActivity().getApplicationContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (typeMode) {
					listView.setItemChecked(position, false);
					MethodsUtils.setClipBoard(adapter.getRecord(position).getText(), getActivity());
					getActivity().finish();
					return;
				}
				notifyChecked();
			}
		});
		reload();
		return listView;
	}

	/**
	 * Shows only the records that contain the text; an empty text shows all.
	 */
	public void filter(String text) {
		filterText = text == null ? "" : text;
		reload();
	}

	public void clearSelectMap() {
		if (listView != null) {
			listView.clearChoices();
			listView.requestLayout();
		}
	}

	public void selectAll() {
		int total = adapter.getCount();
		boolean check = getCheckedRecords().size() < total;
		for (int i = 0; i < total; i++) {
			listView.setItemChecked(i, check);
		}
		notifyChecked();
	}

	public void copySelected() {
		MethodsUtils.setClipBoard(joinTexts(getCheckedRecords()), getActivity());
	}

	public void shareSelected() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, joinTexts(getCheckedRecords()));
		startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Writes the checked records into a text file in the app's external files folder.
	 */
	public void exportSelected() {
		Context context = getActivity();
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		File file = new File(dir, "clip_" + System.currentTimeMillis() + ".txt");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(joinTexts(getCheckedRecords()).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			ToastHelper.showToast(context, "已导出到" + file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			ToastHelper.showToast(context, "导出失败");
		}
	}

	public void delete() {
		clipDatabase.deleteClips(getCheckedIds());
		dataChanged();
	}

	public void moveSelected() {
		clipDatabase.moveClips(getCheckedIds(), getMoveCategory());
		dataChanged();
	}

	public void clearAll() {
		clipDatabase.clearClips(getCategory());
		dataChanged();
	}

	private void dataChanged() {
		if (selectionListener != null) {
			selectionListener.onDataChange();
		}
		reload();
	}

	private void reload() {
		if (listView == null) {
			return;
		}
		List<ClipRecordInterface> records = clipDatabase.getClips(getCategory(), filterText);
		adapter = new ClipRecordAdapter(getActivity(), records);
		listView.clearChoices();
		listView.setAdapter(adapter);
		if (selectionListener != null) {
			selectionListener.onItemLoaded(records.size());
		}
	}

	private void notifyChecked() {
		if (selectionListener != null) {
			selectionListener.onItemChecked(getCheckedRecords().size(), adapter.getCount());
		}
	}

	private List<ClipRecordInterface> getCheckedRecords() {
		List<ClipRecordInterface> checked = new ArrayList<ClipRecordInterface>();
		SparseBooleanArray positions = listView.getCheckedItemPositions();
		for (int i = 0; positions != null && i < positions.size(); i++) {
			if (positions.valueAt(i)) {
				ClipRecordInterface record = adapter.getRecord(positions.keyAt(i));
				if (record != null) {
					checked.add(record);
				}
			}
		}
		return checked;
	}

	private long[] getCheckedIds() {
		List<ClipRecordInterface> checked = getCheckedRecords();
		long[] ids = new long[checked.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = checked.get(i).getId();
		}
		return ids;
	}

	private static String joinTexts(List<ClipRecordInterface> records) {
		StringBuilder builder = new StringBuilder();
		for (ClipRecordInterface record : records) {
			if (builder.length() > 0) {
				builder.append('\n');
			}
			builder.append(record.getText());
		}
		return builder.toString();
	}
}
