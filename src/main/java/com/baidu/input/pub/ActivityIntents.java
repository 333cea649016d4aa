/*
 * Builds and launches intents for the input method's own screens and for some system and external
 * screens. openScreen dispatches on a byte target code: most cases fill one shared intent with a
 * class or action and extras, then break to a common tail that sets flags and starts it, while a
 * few cases start their activity themselves and return early. When the caller is the ImeService,
 * the soft keyboard is hidden first, except for target 37, and target 4 only sends key event 84
 * through the service. The create methods only build ImeUpdateActivity intents for the caller to
 * start.
 */
package com.baidu.input.pub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.baidu.input.ImeCellManActivity;
import com.baidu.input.ImeCikuManActivity;
import com.baidu.input.ImeInputChooserActivity;
import com.baidu.input.ImeLayoutActivity;
import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.ImeNotiCenterActivity;
import com.baidu.input.ImeSearchActivity;
import com.baidu.input.ImeService;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.ImeUserExperienceActivity;

import com.baidu.input.R;
import java.io.File;

public final class ActivityIntents {
    /**
     * Builds an ImeUpdateActivity intent with type 1, copying requestKey to "from", actionKey to
     * "bi_ver" and updateConfig to "background"; the caller must start it. The flag set is applied
     * only when the context is not an Activity, so an Activity caller gets an intent with no
     * flags.
     */
    public static final Intent createUpdateIntent(Context context,
            int requestKey, int actionKey, boolean updateConfig) {
        Intent intent = new Intent(context, ImeUpdateActivity.class);
        intent.putExtra("key", 48424);
        intent.putExtra("type", (byte)1);
        intent.putExtra("from", requestKey);
        intent.putExtra("bi_ver", actionKey);
        intent.putExtra("background", updateConfig);
        if (!(context instanceof Activity)) {
            intent.setFlags(335544320);
        }
        return intent;
    }

    public static final void openScreen(Context context, byte targetId,
            String extra) {
        // True only when the caller is the ImeService itself; both the keyboard hide and the
        // target 4 key event depend on that cast.
        boolean hasParent = context instanceof ImeService;
        if (hasParent && targetId != (byte)37) {
            ((ImeService)context).hideSoft(true);
        }
        if (targetId == (byte)4) {
            if (hasParent) {
                ((ImeService)context).sendDownUpKeyEvents(84);
            }
            return;
        }
        Intent intent = new Intent();
        // External targets may have no handler; a failed start is then ignored.
        boolean ignoreStartFailure = false;
        switch (targetId) {
        case 1:
            intent.setClass(context, ImeCellManActivity.class);
            intent.putExtra("fromsetting", true);
            intent.putExtra("key", 48424);
            intent.putExtra("index", (byte)1);
            break;
        case 5:
            intent.setClass(context, ImeCikuManActivity.class);
            // extra must hold a decimal integer here; a null or non-numeric extra makes parseInt
            // throw before any activity starts.
            intent.putExtra("key", Integer.parseInt(extra));
            break;
        case 6:
            intent.setAction("android.settings.INPUT_METHOD_SETTINGS");
            ignoreStartFailure = true;
            break;
        case 9:
            intent.setClass(context, ImeThemeActivity.class);
            intent.putExtra("key", 48424);
            break;
        case 3:
            intent.setAction("android.intent.action.VIEW");
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("sms_body", extra);
            ignoreStartFailure = true;
            break;
        case 8:
            intent.setAction("android.intent.action.VIEW");
            // extra is taken as a file path and the file is not checked here, so a missing file
            // shows up only in the receiving screen, and a failed start is ignored.
            intent.setDataAndType(Uri.fromFile(new File(extra)),
                    "application/vnd.android.package-archive");
            ignoreStartFailure = true;
            break;
        case 2:
            intent.setClass(context, ImeMainConfigActivity.class);
            intent.putExtra("checkimestate", false);
            // This case sets its own flags and starts at once, so the common flag tail below is
            // skipped.
            intent.setFlags(268435456);
            context.startActivity(intent);
            return;
        case 7:
        case 30:
            // Targets 7 and 30 open extra as a URL. The intent is pinned to the first of two
            // packages found with a high enough versionCode (19 for the first, 26915240 for the
            // second). A lookup that throws counts as not found, and if neither matches, an
            // unpinned intent lets the system pick a handler.
            intent = null;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        "com.baidu.browser.apps", 0);
                if (pInfo != null && pInfo.versionCode >= 19) {
                    intent = new Intent();
                    intent.setPackage("com.baidu.browser.apps");
                }
            } catch (Exception e) {
                intent = null;
            }
            if (intent == null) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                            "bdmobile.android.app", 0);
                    if (pInfo != null && pInfo.versionCode >= 26915240) {
                        intent = new Intent();
                        intent.setPackage("bdmobile.android.app");
                    }
                } catch (Exception e) {
                }
            }
            if (intent == null) {
                intent = new Intent();
            }
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(extra), "text/html");
            // Only target 30 tolerates a failed start; for target 7 an exception from
            // startActivity reaches the caller.
            if ((byte)30 == targetId) {
                ignoreStartFailure = true;
            }
            break;
        case 37:
            intent.setClass(context, ImeUserExperienceActivity.class);
            intent.putExtra("key", (byte)8);
            intent.putExtra("from", extra);
            break;
        case 26:
            intent.setClass(context, ImeSearchActivity.class);
            intent.putExtra("type", (byte)1);
            ((Activity)context).startActivityForResult(intent, 1);
            return;
        case 34:
            intent.setClass(context, ImeInputChooserActivity.class);
            intent.addFlags(268435456);
            // isLocked selects the portrait title with isLand false; otherwise the landscape title
            // with isLand true.
            if (ImeGlobals.isLocked) {
                intent.putExtra("title", context.getString(R.string.input_type_port_title));
                intent.putExtra("isLand", false);
            } else {
                intent.putExtra("title", context.getString(R.string.input_type_land_title));
                intent.putExtra("isLand", true);
            }
            context.startActivity(intent);
            return;
        case 12:
            intent.setClass(context, ImeUpdateActivity.class);
            intent.putExtra("type", (byte)3);
            intent.putExtra("key", 48424);
            context.startActivity(intent);
            return;
        case 15:
            intent.setClass(context, ImeUpdateActivity.class);
            intent.putExtra("type", (byte)2);
            intent.putExtra("key", 48424);
            context.startActivity(intent);
            return;
        case 29:
            intent.setClass(context, ImeCellManActivity.class);
            intent.putExtra("key", 48424);
            intent.putExtra("index", (byte)1);
            break;
        case 11:
            intent.setClass(context, ImeSubConfigActivity.class);
            intent.putExtra("settype", (byte)2);
            break;
        case 14:
            intent.setClass(context, ImeCellManActivity.class);
            intent.putExtra("key", 48424);
            intent.putExtra("index", (byte)2);
            break;
        case 13:
            intent.setClass(context, ImeSubConfigActivity.class);
            intent.putExtra("settype", (byte)11);
            intent.putExtra("menulogo", true);
            break;
        case 32:
            intent.setClass(context, ImeSubConfigActivity.class);
            intent.putExtra("settype", (byte)12);
            if (extra != null) {
                intent.putExtra("title", extra);
            }
            break;
        case 31:
            intent.setClass(context, ImeSubConfigActivity.class);
            intent.putExtra("settype", (byte)13);
            if (extra != null) {
                intent.putExtra("title", extra);
            }
            break;
        case 27:
            // A lastKeyCode of 14 or more selects the Wi-Fi settings action; lower values select
            // the wireless settings action.
            String action = ImeGlobals.lastKeyCode >= 14
                    ? "android.settings.WIFI_SETTINGS"
                    : "android.settings.WIRELESS_SETTINGS";
            intent.setAction(action);
            ignoreStartFailure = true;
            break;
        case 33:
            intent.setClass(context, ImeNotiCenterActivity.class);
            intent.putExtra("key", 48424);
            int id = ImeGlobals.currentNotice != null
                    ? ImeGlobals.currentNotice.key : 0;
            // A missing notice or a non-positive key leaves notiKey out.
            if (id > 0) {
                intent.putExtra("notiKey", id);
            }
            break;
        case 35:
            intent.setClass(context, ImeUserExperienceActivity.class);
            intent.putExtra("key", (byte)3);
            intent.putExtra("khtype", (byte)1);
            break;
        case 36:
            intent.setClass(context, ImeUserExperienceActivity.class);
            intent.putExtra("key", (byte)4);
            break;
        case 42:
            intent.setClass(context, ImeLayoutActivity.class);
            intent.putExtra("key", 48424);
            intent.putExtra("type", 1);
            intent.putExtra("orientation", 1);
            intent.putExtra("storage", true);
            break;
        case 43:
            intent.setClass(context, ImeLayoutActivity.class);
            intent.putExtra("key", 48424);
            intent.putExtra("type", 2);
            intent.putExtra("orientation", 1);
            break;
        case 41:
            intent.setClass(context, ImeUserExperienceActivity.class);
            intent.putExtra("key", (byte)3);
            intent.putExtra("khtype", (byte)0);
            break;
        case 44:
            intent.setClass(context, ImeUserExperienceActivity.class);
            intent.putExtra("key", (byte)11);
            break;
        }
        // Common tail for every case that breaks out of the switch, including a target code no
        // case matches, which therefore starts an intent with no class or action. setFlags
        // replaces any flags set earlier and addFlags adds one more.
        intent.setFlags(268435456);
        intent.addFlags(134217728);
        // Only targets that set ignoreStartFailure have their start exception swallowed; for all
        // others it propagates to the caller.
        if (ignoreStartFailure) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
            }
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Builds a type 17 update intent carrying url in "dlink" and resId in "task_key"; unlike
     * createUpdateIntent it sets the flags whatever the context is.
     */
    public static final Intent createDownloadIntent(Context context,
            String url, int resId) {
        Intent intent = new Intent(context, ImeUpdateActivity.class);
        intent.putExtra("key", 48424);
        intent.putExtra("type", (byte)17);
        intent.putExtra("dlink", url);
        intent.putExtra("task_key", resId);
        intent.setFlags(335544320);
        return intent;
    }

    /**
     * Same as createDownloadIntent but with type 19 and no link, identified only by resId in
     * "task_key".
     */
    public static final Intent createTaskIntent(Context context, int resId) {
        Intent intent = new Intent(context, ImeUpdateActivity.class);
        intent.putExtra("key", 48424);
        intent.putExtra("type", (byte)19);
        intent.putExtra("task_key", resId);
        intent.setFlags(335544320);
        return intent;
    }
}
