/*
 * Builds a header bar from the ciku_tab_bar layout that shows either a home icon with its label or
 * a strip of three sub tabs, each with an indicator. Every clickable view carries an Integer tag,
 * and a click passes that tag to the owning activity's initView. setTab changes only which of
 * these views are visible.
 */
package com.baidu.input.layout.ciku;

import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.ImeCellManActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

public final class CikuTabLayout extends LinearLayout implements View.OnClickListener {
  /**
   * One indicator per sub tab; the indicator at index i belongs to the tab whose tag is i + 1.
   */
  View[] tabIndicators;
  private ImageView homeIcon;

  private TextView homeLabel;

  private LinearLayout subTabContainer;
  private ImeCellManActivity activity;
  
  public CikuTabLayout(ImeCellManActivity activity, AttributeSet attrs) {
    super(activity, attrs);
    
    this.activity = activity;

    RelativeLayout layout = (RelativeLayout) this.activity.getLayoutInflater().inflate(R.layout.ciku_tab_bar, null);

    
    homeIcon = (ImageView) layout.findViewById(R.id.home_icon);
    // The home icon shares tag 2 with the second sub tab, so a tap on either sends the same
    // position to initView.
    homeIcon.setTag(2);
    homeIcon.setOnClickListener(this);
    homeLabel = (TextView) layout.findViewById(R.id.home_label);
    
    subTabContainer = (LinearLayout) layout.findViewById(R.id.sub_tab_container);
    View tab1 = subTabContainer.findViewById(R.id.tab_1);
    View tab2 = subTabContainer.findViewById(R.id.tab_2);
    View tab3 = subTabContainer.findViewById(R.id.tab_3);
    tab1.setOnClickListener(this);
    tab2.setOnClickListener(this);
    tab3.setOnClickListener(this);
    
    tab1.setTag(1);
    tab2.setTag(2);
    tab3.setTag(3);
    tabIndicators = new View[3];
    tabIndicators[0] = tab1.findViewById(R.id.indicator);
    tabIndicators[1] = tab2.findViewById(R.id.indicator);
    tabIndicators[2] = tab3.findViewById(R.id.indicator);
    // All indicators start hidden until setTab marks one.
    tabIndicators[0].setVisibility(View.INVISIBLE);
    tabIndicators[1].setVisibility(View.INVISIBLE);
    tabIndicators[2].setVisibility(View.INVISIBLE);
    addView(layout);
    // The bar's height is 48 scaled by ImeGlobals.scaleX; the params are set after addView.
    layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int)(ImeGlobals.scaleX * 48)));
  }
  
  @Override
  public final void onClick(View view) {
    // The cast relies on every view registered as a listener here carrying an Integer tag, which
    // the constructor sets for all four.
    int position = ((Integer) view.getTag()).intValue();
    activity.initView(position, false);
  }

  public void setTab(int position) {
    // Values outside 1 to 4 leave the bar unchanged.
    if (position < 1 || position > 4) {
      return;
    }
    
    // Tab 4 shows the home header; tabs 1 to 3 show the sub tabs with one indicator
    if (position == 4) {
      subTabContainer.setVisibility(View.GONE);
      homeIcon.setVisibility(View.VISIBLE);
      homeLabel.setVisibility(View.VISIBLE);
    } else {
      homeIcon.setVisibility(View.GONE);
      homeLabel.setVisibility(View.GONE);
      subTabContainer.setVisibility(View.VISIBLE);
      tabIndicators[0].setVisibility(View.INVISIBLE);
      tabIndicators[1].setVisibility(View.INVISIBLE);
      tabIndicators[2].setVisibility(View.INVISIBLE);
      // For example, position 2 shows only tabIndicators[1].
      tabIndicators[position - 1].setVisibility(View.VISIBLE);
    }
  }
}
