/*
 * Holds one share destination as values set once in the constructor: the app's package and
 * activity class, its label, icon and a priority byte. ShareTargetAdapter sorts entries by
 * priority, lowest first, and gives its extra "more" entry a null package and class.
 */
package com.baidu.input.layout.share;

import android.graphics.drawable.Drawable;

public class ShareTarget {

  private String packageName;
  private String className;
  private String description;
  private Drawable icon;
  private byte priority;

  public ShareTarget(String packageName, String className, String description, Drawable icon, byte priority) {
    this.packageName = packageName;
    this.className = className;
    this.description = description;
    this.icon = icon;
    this.priority = priority;
  }

  public String getDescription() {
    return description;
  }

  public Drawable getIcon() {
    return icon;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getClassName() {
    return className;
  }

  public byte getPriority() {
    return priority;
  }
}
