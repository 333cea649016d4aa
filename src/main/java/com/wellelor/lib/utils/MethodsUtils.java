/*
 * Groups static helpers that take a Context. They kill background processes, read and write the
 * clipboard, read the device id and app version, and give a view a rounded, filled or stroked
 * background. The methods share no state, and each one looks up its system service or resources on
 * every call. The clipboard pair chooses between the framework ClipboardManager and the legacy
 * android.text one by SDK level.
 */
package com.wellelor.lib.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import com.baidu.ToastHelper;

import java.util.List;

public class MethodsUtils {
    /**
     * Kills background processes for every package in each running process ranked below visible.
     * This needs the KILL_BACKGROUND_PROCESSES permission.
     */
    public static void clearMomeny(Context mContext) {
        ActivityManager mActivityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> mRunningAppProcessInfoList = mActivityManager.getRunningAppProcesses();
        // A null list means nothing is killed.
        if (mRunningAppProcessInfoList != null) {
            for (int i = 0; i < mRunningAppProcessInfoList.size(); i++) {
                ActivityManager.RunningAppProcessInfo mRunningAppProcessInfo = mRunningAppProcessInfoList.get(i);
                // Larger importance values mean less important, so foreground and visible
                // processes are left running.
                if (mRunningAppProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    String[] mProcessNameStringList = mRunningAppProcessInfo.pkgList;
                    for (int j = 0; j < mProcessNameStringList.length; j++) {
                        mActivityManager.killBackgroundProcesses(
                                mProcessNameStringList[j]);
                    }
                }
            }
        }
    }

    /**
     * 获取剪切板的内容
     */
    public static String getClipBoardText(Context context) {
        // Above SDK 11, every clip item is joined with no separator and without trimming: items
        // "ab" and "cd" give "abcd". At 11 or below, the legacy text is returned trimmed. Both
        // paths return null when there is nothing to read.
        if (Build.VERSION.SDK_INT > 11) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboard.hasPrimaryClip()) {
                return null;
            } else {
                ClipData clipData = clipboard.getPrimaryClip();
                int count = clipData.getItemCount();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < count; i++) {
                    // coerceToText also gives a text form for URI or intent items, so non-text
                    // clips still add to the result.
                    sb.append(clipData.getItemAt(i).coerceToText(context));
                }
                return sb.toString();
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboard.hasText()) {
                return null;
            } else {
                return clipboard.getText().toString().trim();
            }
        }
    }

    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the READ_PHONE_STATE permission; the id can be null where the device reports none.
        String id = tm.getDeviceId();
        return id;
    }

    public static String getVersionCode(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Example: versionCode 42 becomes "42". An empty string means the package could not be
            // found.
            return packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // String concatenation turns a null versionName into the text "null".
            return packageInfo.versionName + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 设置剪切板
     */
    public static void setClipBoard(String clipBoard, Context context) {
        // Gets a handle to the clipboard service.
        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is plain text labelled "label"; the toast shows after either branch.
            ClipData clip = ClipData.newPlainText("label", clipBoard);

            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(clipBoard);
        }
        ToastHelper.showToast(context, "已复制到剪切板");
    }

    public static void setViewCorner(Context context, View view, int color, float cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();  //创建drawable
        // color is a color resource id, not a color value, and cornerRadius is in pixels. The new
        // drawable replaces the view's background.
        gradientDrawable.setColor(context.getResources().getColor(color));
        gradientDrawable.setCornerRadius(cornerRadius);
        view.setBackgroundDrawable(gradientDrawable);
    }

    public static void setViewCornerForRes(Context context, View view, int color, int cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();  //创建drawable
        gradientDrawable.setColor(context.getResources().getColor(color));
        // Here cornerRadius is a dimen resource id, resolved to pixels.
        gradientDrawable.setCornerRadius(context.getResources().getDimension(cornerRadius));
        view.setBackgroundDrawable(gradientDrawable);
    }

    public static void setViewCornerStroke(Context context, View view, int color, int stroke_width, int color_storke, float cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();  //创建drawable
        gradientDrawable.setColor(context.getResources().getColor(color));
        gradientDrawable.setCornerRadius(cornerRadius);
        // stroke_width is a dimen resource id cut to whole pixels, and color_storke is a color
        // resource id. cornerRadius stays in raw pixels.
        gradientDrawable.setStroke((int) context.getResources().getDimension(stroke_width), context.getResources().getColor(color_storke));
        view.setBackgroundDrawable(gradientDrawable);
    }
}
