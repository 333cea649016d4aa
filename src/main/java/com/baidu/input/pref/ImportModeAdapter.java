/*
 * Supplies a list of import-mode choices, read from a string-array resource, to a list view with
 * one radio button per row. The checked row comes from selectedIndex. Whenever getView inflates a
 * new row, it resets selectedIndex from the stored CIKUPCIMPORT boolean, so a value given through
 * setSelectedIndex can be replaced at that point. Callers read the current choice back through
 * getSelectedIndex.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.R;
import com.baidu.input.pub.ResourceStrings2;

/**
 * 导入模式列表适配器.
 */
public class ImportModeAdapter extends BaseAdapter {
	/**
	 * 选中的项目，CIKUPCIMPORT 为 true 时为 0，否则为 1，未确定时为 -1.
	 */
	private int selectedIndex = -1;
	/**
	 * 列表项的显示名称.
	 */
	private String[] itemNames;
	private Context context;

	public ImportModeAdapter(Context ctx) {
		Resources res = ctx.getResources();
		itemNames = res.getStringArray(R.array.import_mode_names);
		context = ctx;
	}

	/**
	 * 设置选中的项目.
	 * 
	 * @param index
	 *            选中的项目
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public int getCount() {
		return itemNames.length;
	}

	public Object getItem(int position) {
		// Positions at or past the end of the name array yield null instead of an index error.
		if (position < itemNames.length) {
			return itemNames[position];
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 仅在新建视图时加载布局
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.import_mode_item, null);
			convertView = layout;

			// Only the first row gets the extra attach text, and only when its view is newly
			// inflated.
			if (position == 0) {
				TextView attachText = ((TextView) layout
						.findViewById(R.id.importmode_bdAttachText));
				attachText.setText(ResourceStrings2.infoTexts[92]);
			}
			// Reads the app's default preferences file, named as the package name plus
			// _preferences. A missing CIKUPCIMPORT key counts as true, which gives index 0.
			SharedPreferences pr = context.getSharedPreferences(context
					.getPackageName()
					+ "_preferences", Context.MODE_PRIVATE);
			if (pr != null) {
				boolean importModeBd = pr.getBoolean(
						"CIKUPCIMPORT", true);
				selectedIndex = importModeBd ? 0 : 1;
			}
		}
		// 显示相关资源
		TextView modeName = ((TextView) convertView
				.findViewById(R.id.importmode_name));
		modeName.setText(itemNames[position]);
		// 当前选中的项目
		RadioButton importRadio = ((RadioButton) convertView
				.findViewById(R.id.importmode_radiobutton));
		// A row is checked if it equals selectedIndex, or if nothing is chosen yet (-1) and it is
		// row 0. For example, index 1 checks only the second row.
		importRadio.setChecked(position == selectedIndex
				|| (selectedIndex == -1 && position == 0));
		return convertView;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
