/*
 * Shows a titled list of MenuBean entries inside the GeneralDialog frame with the button bar
 * hidden, so tapping a row is how the user picks. The constructor copies the list and builds the
 * view at once. A caller then registers an ItemClickListener, which gets each row tap after the
 * dialog has been closed.
 */
package com.wellelor.lib.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.CheckedMenuAdapter;
import com.wellelor.lib.R;
import com.wellelor.lib.beans.MenuBean;
import com.wellelor.lib.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckedMenuDialog extends GeneralDialog {
    private Context mContext;
    private List<MenuBean> mMenuList = new ArrayList<>();
    private String mTitle;
	private ItemClickListener mMyOnItemClickListener;
	/**
	 * Taps are ignored while no ItemClickListener is set, and the dialog then stays open. The
	 * cancel() call also makes the base dismiss listener report onCancelClick, if a ClickListener
	 * was set.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mMyOnItemClickListener != null) {
				cancel();
				dismiss();
				mMyOnItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	};

	public CheckedMenuDialog(Context context, String title, List<MenuBean> menuList) {
        super(context);
        mContext = context;
        // Copies the entries so that later changes to the caller's list do not reach the adapter.
        mMenuList.addAll(menuList);
        mTitle = title;
        initView();
    }

    private void initView() {
        View conentView = LayoutInflater.from(mContext).inflate(R.layout.menu_dialog, null);

        ListView menuLV = (ListView) conentView.findViewById(R.id.menu_lv);
        // With 9 or more rows the content is capped at 400dp high at full width (-1 is
        // MATCH_PARENT). Shorter lists keep the layout's own height.
        if (mMenuList.size() >= 9) {
            conentView.setLayoutParams(new AbsListView.LayoutParams(-1,
                DensityUtils.dp2px(mContext, 400.0f)));
        }
        CheckedMenuAdapter adapterMenuLV = new CheckedMenuAdapter(mContext, mMenuList);
        menuLV.setOnItemClickListener(onItemClick);
        menuLV.setAdapter(adapterMenuLV);
        setTitle(mTitle);
        // hide the whole button bar
        setType(0);
        setContentView(conentView);
    }

	public void setMyOnItemClickListener(ItemClickListener listener) {
		mMyOnItemClickListener = listener;
	}

	public interface ItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
