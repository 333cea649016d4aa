/*
 * Hosts the emoji store page: a title bar with an exit button sits above a content area that shows
 * either the store list or the detail of one emoji pack. setMode swaps the shown child layout,
 * cleaning the old one and updating the new one. currentState records which mode is showing, and
 * setActive and getViewType read it. Both child layouts are built on first use and then reused.
 * Detail mode takes its resource from the store layout's current selection, so the store must have
 * been shown first.
 */
package com.baidu.input.layout.store.emoji;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.LayoutPage;
import com.baidu.input.ImeLayoutActivity;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input_by.R;

public final class EmojiPanelLayout extends LayoutPage implements View.OnClickListener {


  private LinearLayout rootView;
  private LinearLayout contentContainer;
  private AbsEmojiLayout currentLayout;
  private EmojiStoreLayout storeLayout;
  private EmojiDetailLayout detailLayout;
  private TextView titleView;

  // 1 = store list, 2 = emoji detail
  private int currentState = 1;

  public EmojiPanelLayout(final ImeLayoutActivity parent) {
    super(parent);
    ImeGlobals.featureFlags.incrementSecondaryShort((short) 202);
    ResourceStrings2.loadStringTables(parent, true);
    DeviceEnv.initDirectories(parent);
    DeviceEnv.applyScreenConfig(parent.getResources());
    DeviceEnv.initAppInfo(parent);
    DeviceEnv.buildStatParams(parent);
    ImeGlobals.initEngine(getActivity());
    ImeGlobals.featureFlags.writeBoolean(2153, false);

    rootView = new LinearLayout(parent, null);
    rootView.setOrientation(LinearLayout.VERTICAL);
    rootView.setBackgroundColor(0xFFEBEBED);
    final RelativeLayout barLayout = (RelativeLayout) LayoutInflater.from(parent)
        .inflate(R.layout.store_bar, null);
    barLayout.findViewById(R.id.exit).setOnClickListener(this);
    titleView = (TextView) barLayout.findViewById(R.id.page_title);
    rootView.addView(barLayout, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // The bar has wrap-content height and this container has zero height with weight 1, so it
    // fills whatever height the bar leaves.
    contentContainer = new LinearLayout(parent, null);
    rootView.addView(contentContainer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
  }

  @Override
  public void setActive(final boolean active) {
    // From the list, true opens the detail (2) and false gives 0, which finishes the activity.
    // From the detail, true stays and false falls back to the default 1, the list. The exit button
    // passes false, so it steps back one level.
    int targetState = 1;
    switch (currentState) {
      case 1:
        targetState = active ? 2 : 0;
        break;
      case 2:
        if (active) {
          targetState = 2;
        }
        break;

      default:
        break;
    }
    setMode(targetState);
  }

  @Override
  public void setMode(final int type) {
    // The container is emptied before the switch, so the finishing branch leaves nothing attached.
    contentContainer.removeAllViews();
    AbsEmojiLayout newLayout = null;
    switch (type) {
      case 1:
        titleView.setText(getActivity().getString(R.string.store));
        if (storeLayout == null) {
          storeLayout = new EmojiStoreLayout(this);
        }
        newLayout = storeLayout;
        break;
      case 2:
        ImeGlobals.featureFlags.incrementSecondaryShort((short) 204);
        // Needs storeLayout to exist and hold a selection; the pack's name becomes the title.
        final EmojiResource selected = storeLayout.getSelectedRes();
        titleView.setText(selected.name);
        if (detailLayout == null) {
          detailLayout = new EmojiDetailLayout(this);
        }
        detailLayout.setRes(selected);
        newLayout = detailLayout;
        break;
      default:
        getActivity().finish();
        return;
    }

    // If the same cached layout is chosen again, it is cleaned and then updated again.
    if (currentLayout != null) {
      currentLayout.clean();
    }
    currentState = type;
    currentLayout = newLayout;
    final LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    contentContainer.addView(currentLayout, paras);
    currentLayout.update();
  }

  @Override
  public void onClick(final View sender) {
    switch (sender.getId()) {
      case R.id.exit:
        setActive(false);
        return;
    }
  }

  @Override
  public void onHide() {
    // currentLayout stays set, so a later refresh or setMode still reaches it.
    if (currentLayout != null) {
      currentLayout.clean();
    }
  }

  @Override
  public View createView() {
    return rootView;
  }

  @Override
  public int getViewType() {
    // Holds 1 or 2 only, because mode 0 returns before currentState is assigned.
    return currentState;
  }

  @Override
  public void refresh() {
    if (currentLayout != null) {
      currentLayout.update();
    }
  }

}
