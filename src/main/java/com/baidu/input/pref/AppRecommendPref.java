/*
 * A preference item that, when clicked, checks network access and then opens a screen with an app
 * recommendation URL. buildRecommendUrl combines a base address from ResourceStrings2.uriTable
 * with parameter names read from the notiparse table and with device and status values.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.baidu.input.R;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.Base64Encoder;

/**
 * 仅仅是帮助下载相关的应用程序；
 *
 */
final public class AppRecommendPref extends Preference {

    //第一步：得到Base的网址；
    private final String buildRecommendUrl() {
        // The table must hold at least 60 entries, since indices up to 59 are read.
        String[] tableStr = FileHelper.readCharTable(getContext(), "notiparse");
        //第二步：对基准的网址进行解析，对表格的字段编号要跟资源文件中保持一致；
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceStrings2.uriTable[31]);
        sb.append(tableStr[37]);
        sb.append('=');
        sb.append(ImeGlobals.pendingText);
        sb.append('&');
        sb.append(tableStr[38]);
        sb.append('=');
        // Model, manufacturer and a constant 0 are Base64-encoded, and enfield below lists exactly
        // these three parameter names separated by |.
        sb.append(Base64Encoder.B64Encode(Build.MODEL, "UTF-8"));
        sb.append('&');
        sb.append(tableStr[53]);
        sb.append('=');
        sb.append(Base64Encoder.B64Encode(Build.MANUFACTURER, "UTF-8"));
        sb.append('&');
        sb.append(tableStr[54]);
        sb.append('=');
        sb.append(Base64Encoder.B64Encode(String.valueOf(0), "UTF-8"));
        sb.append('&');
        sb.append(tableStr[58]);
        sb.append("=apk&");
        sb.append(tableStr[59]);
        sb.append("=3&");
        sb.append("sp=");
        sb.append((int) ImeGlobals.resetStatus);
        sb.append("&enfield=");
        sb.append(tableStr[38]).append('|').append(tableStr[53]).append('|').append(tableStr[54]);
        sb.append('&');
        // lastInput is appended unencoded as the final segment.
        sb.append(ImeGlobals.lastInput);
        return sb.toString();
    }

    public AppRecommendPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 点击后打开应用推荐页面；没有网络时给出提示。
     */
    @Override
    public final void onClick() {
        DeviceEnv.initNetwork(getContext());
        // upgradeStatus is read right after initNetwork. Zero or below shows the no-network toast,
        // and no URL is built.
        if (ImeGlobals.upgradeStatus <= 0) {
            Toast.makeText(getContext(), R.string.err_no_net, Toast.LENGTH_SHORT).show();
            return;
        }
        String sToUrl = buildRecommendUrl();
        ActivityIntents.openScreen(getContext(), (byte) 30, sToUrl);
    }
}
