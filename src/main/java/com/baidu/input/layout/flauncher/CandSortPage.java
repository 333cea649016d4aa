package com.baidu.input.layout.flauncher;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.LayoutPage;
import com.baidu.input.ImeLayoutActivity;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ShortSettings;

/**
 * Orders the four movable entries of the candidate-bar launcher (function key 113). The order is
 * the one ImeGlobals.phraseSource keeps: each value is 0xf00 plus a ShortSettings.keyCodes
 * position, 0xf03 to 0xf06, and the entry's name is fl_selector line (position - 3). Tapping an
 * entry moves it to the top; the order is saved when the page is hidden.
 */
public final class CandSortPage extends LayoutPage implements AdapterView.OnItemClickListener {
  private ListView listView;
  private ArrayAdapter<String> adapter;
  private String[] names;
  private short[] order = new short[4];

  public CandSortPage(ImeLayoutActivity activity) {
    super(activity);
    if (ImeGlobals.phraseSource == null) {
      ImeGlobals.phraseSource = new ShortSettings();
      ImeGlobals.phraseSource.load();
    }
    names = FileHelper.readStringList(activity, "fl_selector");
  }

  @Override
  public int getViewType() {
    return 0;
  }

  @Override
  public View createView() {
    listView = new ListView(getActivity());
    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    refresh();
    return listView;
  }

  /**
   * Inactive closes the page; it is called on the back key.
   */
  @Override
  public void setActive(boolean active) {
    if (!active) {
      getActivity().finish();
    }
  }

  /**
   * mode is the row to show first.
   */
  @Override
  public void setMode(int mode) {
    if (listView != null && mode >= 0 && mode < order.length) {
      listView.setSelection(mode);
    }
  }

  @Override
  public void refresh() {
    short[] values = ImeGlobals.phraseSource.getValues();
    System.arraycopy(values, 0, order, 0, order.length);
    if (adapter == null) {
      return;
    }
    adapter.clear();
    for (int i = 0; i < order.length; i++) {
      adapter.add(labelOf(order[i]));
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onHide() {
    ImeGlobals.phraseSource.setValues(order);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (position <= 0 || position >= order.length) {
      return;
    }
    short moved = order[position];
    System.arraycopy(order, 0, order, 1, position);
    order[0] = moved;
    adapter.clear();
    for (int i = 0; i < order.length; i++) {
      adapter.add(labelOf(order[i]));
    }
    adapter.notifyDataSetChanged();
  }

  private String labelOf(short value) {
    int index = (value & 0xff) - 3;
    if (names != null && index >= 0 && index < names.length) {
      return names[index];
    }
    return String.valueOf(value & 0xff);
  }
}
