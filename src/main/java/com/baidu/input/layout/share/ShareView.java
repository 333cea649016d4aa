/*
 * Shows the share panel: it inflates the frame, fills its list through a ShareTargetAdapter and
 * closes the host on cancel. The adapter's config map is built before its targets are loaded. When
 * no configured target is installed, the system chooser opens for the same intent and the host
 * activity is finished, though the list and cancel button are still set up.
 */
package com.baidu.input.layout.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.input.R;
import com.baidu.input.pub.ResourceStrings2;

public class ShareView extends LinearLayout implements View.OnClickListener {
  Context mContext;
  Intent intent;
  View contentView;

  public ShareView(Context context, Intent intent) {
    super(context);

    mContext = context;
    this.intent = intent;

    initView();
    setupContent();
  }

  private void initView() {
    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contentView = inflater.inflate(R.layout.share_frame, null);

    addView(contentView);
  }

  private void setupContent() {
    ListView shareList = (ListView) contentView.findViewById(R.id.share_list);
    ShareTargetAdapter adapter = new ShareTargetAdapter(mContext, intent, shareList);
    adapter.buildConfigMap();
    if (!adapter.loadTargets()) {
      mContext.startActivity(Intent.createChooser(intent, ResourceStrings2.shareTexts[7]));
      finishHost();
    }

    shareList.setAdapter(adapter);
    shareList.setOnItemClickListener(adapter);

    Button cancel = (Button) contentView.findViewById(R.id.btn_cancel);
    cancel.setOnClickListener(this);
  }

  /**
   * Does nothing when the context is not an Activity.
   */
  private void finishHost() {
    if (mContext instanceof Activity) {
      ((Activity) mContext).finish();
    }
  }

  @Override
  public void onClick(View v) {
    finishHost();
  }
}
