/*
 * Lists installed apps that accept a JPEG share, filtered and ranked by a small config, and
 * launches the one the user taps. buildConfigMap must run before loadTargets, which reads
 * configMap. loadTargets must run before the list asks for getCount, since targets starts as null.
 * loadTargets keeps only apps whose package or activity name is a config key, inserts them by
 * priority and appends a "more" entry. getView draws each entry, and onItemClick either sends
 * shareIntent straight to the chosen activity or opens the system chooser.
 */
package com.baidu.input.layout.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.input.R;
import com.baidu.input.pub.ResourceStrings2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareTargetAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
  Context mContext;

  List<ResolveInfo> resolveInfos;
  List<ShareTarget> targets;
  Intent shareIntent;
  PackageManager packageManager;
  ListView listView;
  HashMap<String, String> configMap;

  public ShareTargetAdapter(Context context, Intent intent, ListView view) {
    this.mContext = context;
    this.shareIntent = intent;
    this.listView = view;
  }

  /**
   * Returns the index of the first entry with a strictly higher priority, so a new entry goes
   * after any with equal priority and ties keep discovery order; for priorities 0, 2, 2, 5 and a
   * new 2 the result is 3.
   */
  private int findInsertIndex(byte priority) {
    for (int i = 0; i < targets.size(); ++i) {
      ShareTarget target = targets.get(i);
      if (target.getPriority() > priority) {
        return i;
      }
    }
    return targets.size(); //追加到尾部
  }

  @Override
  public int getCount() {
    return targets.size();
  }

  @Override
  public Object getItem(int position) {
    if (targets != null && position < targets.size())
      return targets.get(position);
    else
      return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    //convertView不为空时复用
    View v = convertView;
    if (v == null) {
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = inflater.inflate(R.layout.share_target_item, null);
    }

    ShareTarget target = (ShareTarget) getItem(position);
    if (target != null) {
      TextView descTextView = (TextView) v.findViewById(R.id.target);
      descTextView.setText(target.getDescription());

      ImageView iconImageView = (ImageView) v.findViewById(R.id.icon);
      iconImageView.setImageDrawable(target.getIcon());
    }
    return v;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Object object = getItem(position);
    if (object != null) {
      ShareTarget target = (ShareTarget) object;
      String packagename = target.getPackageName();
      String classname = target.getClassName();

      if (packagename != null && classname != null) {

        // For this one package, the extra wx_stay_text (default true) set to false strips both
        // text extras from shareIntent itself, so the removal also holds for any later launch from
        // this adapter.
        if (packagename.equals("com.tencent.mm")) {
          boolean staytext = shareIntent.getBooleanExtra("wx_stay_text", true);
          if (!staytext) {
            shareIntent.removeExtra("sms_body");
            shareIntent.removeExtra(Intent.EXTRA_TEXT);
          }
        }

        // The explicit component bypasses the system chooser; the cast then requires the context
        // to be an Activity, which is finished after the launch.
        shareIntent.setClassName(packagename, classname);
        mContext.startActivity(shareIntent);
        ((Activity) mContext).finish();
      } else {
        // The "more" entry has null package and class, so a fresh intent copying action, type and
        // extras is wrapped in a chooser titled shareTexts[7]; the host stays open here.
        Intent chooseIntent = new Intent();
        chooseIntent.setAction(shareIntent.getAction());
        chooseIntent.setType(shareIntent.getType());
        chooseIntent.putExtras(shareIntent.getExtras());
        mContext.startActivity(Intent.createChooser(chooseIntent, ResourceStrings2.shareTexts[7]));
      }
    }
  }

  public boolean loadTargets() {
    Intent intent = new Intent(Intent.ACTION_SEND, null);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setType("image/jpeg");

    // 获取所有intent的返回信息
    packageManager = mContext.getPackageManager();
    resolveInfos = packageManager.queryIntentActivities(intent, 0);
    // The list is created once and kept, so each further call appends to the entries already
    // loaded.
    if (targets == null) {
      targets = new ArrayList<ShareTarget>();
    }

    for (ResolveInfo info : resolveInfos) {
      String packageName = info.activityInfo.packageName;
      String className = info.activityInfo.name;
      if (configMap.containsKey(info.activityInfo.packageName) ||
              configMap.containsKey(info.activityInfo.name)) {
        // The package name's entry wins when both names are keys. Values have the form "<priority>
        // <label>" as written by buildConfigMap, so an entry built from index 3 gives priority 3
        // and the text after the space as label.
        String config = configMap.get(packageName);
        if (config == null) config = configMap.get(className);

        String[] tmp = config.split(" ");
        byte priority = Integer.valueOf(tmp[0]).byteValue();
        String description = tmp[1];

        int index = findInsertIndex(priority);
        ShareTarget target = new ShareTarget(packageName, className, description, info.loadIcon(packageManager), priority);

        if (targets.size() == 0) {
          targets.add(target);
        } else {
          targets.add(index, target);
        }
      }
    }

    // When no configured app is installed, false is returned and no "more" entry is added.
    if (targets.size() == 0) {
      return false;
    }
    //其它
    String description = ResourceStrings2.shareTexts[6];
    byte priority = 6;
    targets.add(new ShareTarget(null, null, description, mContext.getResources().getDrawable(R.drawable.share_more), priority));
    return true;
  }

  public void buildConfigMap() {
    configMap = new HashMap<String, String>();
    // Only shareTexts[0] to [5] are read; each must split into exactly two space-separated tokens,
    // key and label, and its index becomes the priority, so a key at index 2 maps to "2 <label>".
    // A repeated key keeps the later index.
    for (int i = 0; i <= 5; i++) {
      String[] text = ResourceStrings2.shareTexts[i].split(" ");
      if (text != null && text.length == 2) {
        //存储包名, <优先级:显示包名>
        configMap.put(text[0], 0 + i + " " + text[1]);
      }
    }
  }
}
