package com.baidu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.wellelor.lib.beans.MenuBean;

import java.util.List;

/**
 * Rows of a checked menu: each MenuBean shows its title, checked when it is selected.
 */
public class CheckedMenuAdapter extends BaseAdapter {
	private Context mContext;
	private List<MenuBean> mMenuList;

	public CheckedMenuAdapter(Context context, List<MenuBean> menuList) {
		mContext = context;
		mMenuList = menuList;
	}

	@Override
	public int getCount() {
		return mMenuList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView itemView = (CheckedTextView) convertView;
		MenuBean bean = mMenuList.get(position);
		itemView.setText(bean.getTitle());
		itemView.setChecked(bean.isSelect());
		return convertView;
	}
}
