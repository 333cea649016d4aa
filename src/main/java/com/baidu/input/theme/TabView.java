/*
 * Title bar for the theme screens with two modes: a back button with a title, or two labelled tabs
 * with indicators. Each setTab overload hides the other mode's views, and all clicks are forwarded
 * to the hosting ImeThemeActivity, so the context must be that activity.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;

public class TabView extends LinearLayout implements View.OnClickListener {
   private Context mContext;
   private ImageView backButton;
   private TextView titleText;
   private LinearLayout tabPair;
   private View tab1Container;
   private View tab2Container;
   private TextView tab1Label;
   private TextView tab2Label;
   private View tab1Indicator;
   private View tab2Indicator;

   public TabView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.mContext = context;
      LayoutInflater inflater = ((Activity)this.mContext).getLayoutInflater();
      // Inflated against this view for layout params but not attached, then added once the child
      // views are looked up.
      RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.theme_tab_view, this, false);
      ImageView back = (ImageView)layout.findViewById(R.id.tab_back);
      this.backButton = back;
      TextView title = (TextView)layout.findViewById(R.id.tab_title);
      this.titleText = title;
      LinearLayout pair = (LinearLayout)layout.findViewById(R.id.tab_pair);
      this.tabPair = pair;
      View container1 = layout.findViewById(R.id.tab_container_1);
      this.tab1Container = container1;
      View container2 = layout.findViewById(R.id.tab_container_2);
      this.tab2Container = container2;
      TextView label1 = (TextView)layout.findViewById(R.id.tab_label_1);
      this.tab1Label = label1;
      TextView label2 = (TextView)layout.findViewById(R.id.tab_label_2);
      this.tab2Label = label2;
      View indicator1 = layout.findViewById(R.id.tab_indicator_1);
      this.tab1Indicator = indicator1;
      View indicator2 = layout.findViewById(R.id.tab_indicator_2);
      this.tab2Indicator = indicator2;
      this.backButton.setOnClickListener(this);
      this.tab1Container.setOnClickListener(this);
      this.tab2Container.setOnClickListener(this);
      this.addView(layout);
   }

   /**
    * Single-title mode: the tab pair is hidden (8 is GONE) and the back button and title shown.
    */
   public void setTab(String title) {
      this.tabPair.setVisibility(8);
      this.backButton.setVisibility(0);
      this.titleText.setVisibility(0);
      this.titleText.setText(title);
   }

   /**
    * Both indicators are hidden first; selected 2 lights the first tab's indicator and 1 the
    * second's. Any other value leaves both hidden.
    */
   public void setTab(String label1, String label2, int selected) {
      this.backButton.setVisibility(8);
      this.titleText.setVisibility(8);
      this.tabPair.setVisibility(0);
      this.tab1Label.setText(label1);
      this.tab2Label.setText(label2);
      this.tab1Indicator.setVisibility(4);
      this.tab2Indicator.setVisibility(4);
      if(selected == 2) {
         this.tab1Indicator.setVisibility(0);
      }

      if(selected == 1) {
         this.tab2Indicator.setVisibility(0);
      }
   }

   @Override
   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.tab_back:
         ((ImeThemeActivity)this.mContext).changeView(false);
         return;
      case R.id.tab_container_1:
         ((ImeThemeActivity)this.mContext).handleTabClick(1);
         return;
      case R.id.tab_container_2:
         ((ImeThemeActivity)this.mContext).handleTabClick(2);
         return;
      default:
      }
   }
}
