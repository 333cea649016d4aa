/*
 * Lets the user pick which punctuation symbols are stored under one of two preference keys, chosen
 * by the boolean "type" extra, which defaults to true for the single list. onCreate reads the
 * saved symbol string, marks each named entry whose character from all_symbols appears in it, and
 * shows the entries as checkbox rows. Each tap flips that entry's flag, and save rebuilds the
 * string from all selected entries in list order, writing it back unless the result would be
 * empty.
 */
package com.baidu.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.baidu.ToastHelper;
import com.wellelor.lib.activity.BaseActivity;
import com.wellelor.lib.beans.MenuBean;
import com.wellelor.lib.utils.SPUtils;

import java.util.ArrayList;

public class SymbolSelectActivity extends BaseActivity {

    private ArrayList<MenuBean> menuItems = new ArrayList<>();
    /**
     * True picks the single_move key and its default string; false picks the double_move ones.
     */
    private boolean singleMode;
    /**
     * Parallel to menuItems: symbols[i] is the character for row i, and save relies on that index
     * match.
     */
    private char[] symbols;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_symbol);
        setTitle("符号选择");
        addBackListener();
        ListView listView = findViewById(R.id.lv_list);
        singleMode = getIntent().getBooleanExtra("type", true);
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The default is used only while the key is unset; e.g. the single default "。.，, " marks
        // the rows for those five characters, including the space.
        char[] chars = preferences.getString(singleMode ? "single_move_symbol_list_2" : "double_move_symbol_list_2",
                singleMode ? "。.，, " : "。.！!？?").toCharArray();
        String[] names = getResources().getStringArray(R.array.symbol_names);
        // The i-th name in the list belongs to the i-th character of this string
        symbols = getString(R.string.all_symbols).toCharArray();
        // The loop runs over names, so all_symbols must be at least as long as symbol_names for
        // symbols[i] to be in range.
        for (int i = 0; i < names.length; i++) {
            MenuBean bean = new MenuBean();
            bean.setTitle(names[i]);
            for (int j = 0; j < chars.length; j++) {
                if (symbols[i] == chars[j]) {
                    bean.setSelect(true);
                    break;
                }
            }
            menuItems.add(bean);
        }
        listView.setAdapter(new SymbolAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ViewHolder set in getView, so the visible checkbox is updated
                // directly without notifying the adapter.
                SymbolAdapter.ViewHolder holder = (SymbolAdapter.ViewHolder) view.getTag();
                menuItems.get(position).setSelect(!menuItems.get(position).isSelect());
                holder.checkBox.setChecked(menuItems.get(position).isSelect());
                // Saving on every tap keeps the stored string in step with the list.
                save();
            }
        });
    }

    /**
     * Characters follow list order, not tap order; e.g. selecting row 2 and then row 0 writes
     * symbols[0] followed by symbols[2].
     */
    private void save() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).isSelect()) {
                builder.append(symbols[i]);
            }
        }

        // An empty selection only shows a toast and leaves the previously stored string unchanged.
        if (TextUtils.isEmpty(builder.toString())) {
            ToastHelper.showToast(getActivity(), "请选择至少一个符号");
        } else {
            SPUtils.put(preferences, singleMode ? "single_move_symbol_list_2" : "double_move_symbol_list_2", builder.toString());
        }

    }

    class SymbolAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The holder caching the checkbox is stored as the view's tag, both for reuse here
                // and for the click listener.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_symbol, null);
                holder = new SymbolAdapter.ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.cb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MenuBean bean = (MenuBean) getItem(position);
            holder.checkBox.setText(bean.getTitle());
            holder.checkBox.setChecked(bean.isSelect());
            return convertView;
        }

        class ViewHolder {
            CheckBox checkBox;
        }
    }
}
