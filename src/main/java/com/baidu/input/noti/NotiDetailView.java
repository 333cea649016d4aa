/*
 * Shows one notification item. load fills the title, the formatted timestamp and a WebView with
 * the item's content path, and sets the action button's label, icon and enabled state from the
 * item type. An action click goes through handleNotiAction, which builds a per-type Intent
 * (update, theme, version, upgrade, download or web) after network and initialization checks.
 * Delete asks for confirmation and removes the item from the global notification manager, and the
 * open button reloads the content. Links clicked inside the page are intercepted by pageClient and
 * routed by file suffix or opened in a screen. clean dismisses any dialog, stops the page and
 * calls the item's fire method.
 */
package com.baidu.input.noti;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.StatLogRequest;
import com.baidu.input.ImeNotiCenterActivity;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotiDetailView extends FrameLayout implements
        View.OnClickListener {
    /**
     * Item currently shown; set by load, read by the page client and the click handlers, and may
     * be null.
     */
    private NotiItem info;
    private TextView titleView;
    private TextView timeView;
    private WebView webView;
    private TextView errorView;
    private ImageView loadingView;
    private TextView actionView;
    private TextView deleteView;
    private TextView openView;
    /**
     * Holds the most recent dialog (delete confirmation or version message) so clean can dismiss
     * it.
     */
    private AlertDialog confirmDialog;
    private Animation loadingAnimation;

    private WebViewClient pageClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent it = null;
            String urlEncode = url;

            // For type 48 every link goes to createWebIntent with the item key and is never loaded
            // in place; true is returned even when no Intent was built, for example without
            // network.
            if (info != null && info.type == 48) {
                it = createWebIntent(url, info.key);
                if (it != null) {
                    getContext().startActivity(it);
                }
                return true;
            }
            try {
                // The decoded URL is used for suffix matching; if decoding fails the raw url is
                // kept.
                urlEncode = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Resolve the link by the suffix of its file name
            int pos = urlEncode.lastIndexOf("/");
            // Links with no '/' skip suffix matching and fall through to openScreen.
            String fileName = (pos >= 0 ? (String) urlEncode.subSequence(pos + 1, urlEncode.length()) : null);
            if (fileName != null) {
                // Suffix index 1 gives mode 18, 8 an update download, 11 mode 19 and 12 the
                // download intent; any other index leaves it null.
                byte type = ResourceStrings2.findSuffixIndex(urlEncode);
                switch (type) {
                case 1:
                    it = createUpdateOrThemeIntent(urlEncode, null, 18);
                    break;
                case 8:
                    it = createUpdateIntent(urlEncode);
                    break;
                case 11:
                    it = createUpdateOrThemeIntent(urlEncode, null, 19);
                    break;
                case 12:
                    it = createDownloadIntent();
                    break;
                }
            }

            // The static flag on ImeNotiCenterActivity is set before every launch here, as in
            // handleNotiAction.
            ImeNotiCenterActivity.suppressPauseCleanup = true;
            // A null Intent, from an unmatched suffix or a failed check that already toasted,
            // falls back to screen 30 with the original undecoded url.
            if (it == null) {
                ActivityIntents.openScreen(getContext(), (byte) 30,
                        url);
            } else {
                getContext().startActivity(it);
            }
            // Returning true keeps the WebView from loading the link itself.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On a load error the page is swapped for the error text and the spinner is stopped.
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.INVISIBLE);
        }
    };

    public NotiDetailView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout lay = (LinearLayout) inflater.inflate(
                R.layout.notiitemdetail, null);

        titleView = (TextView) lay.findViewById(R.id.title);
        timeView = (TextView) lay.findViewById(R.id.time);
        webView = (WebView) lay.findViewById(R.id.notiwebview);
        errorView = (TextView) lay.findViewById(R.id.error);
        loadingView = (ImageView) lay.findViewById(R.id.progress);
        deleteView = (TextView) lay.findViewById(R.id.noti_delete);
        openView = (TextView) lay.findViewById(R.id.noti_openbrowser);
        actionView = (TextView) lay.findViewById(R.id.noti_action);
        loadingAnimation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation);
        webView.setBackgroundColor(0xffebebed);
        deleteView.setOnClickListener(this);
        openView.setOnClickListener(this);
        actionView.setOnClickListener(this);

        WebSettings setting = webView.getSettings();
        setting.setDefaultTextEncodingName("UTF-8");
        // Cached copies are used when present, and the network is used only otherwise.
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        setting.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The interface named searchBoxJavaBridge_ is removed on API 11 and later.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        addView(lay);
    }

    /**
     * Builds and starts an Intent per item type; types 32 and 33 open a screen directly and build
     * none.
     */
    private void handleNotiAction(NotiItem info) {
        if (info == null) {
            return;
        }
        Intent it = null;
        switch (info.type) {

        case 9:
        case 17:
            // details may show a dialog and return false, in which case nothing is launched.
            if (details(info)) {
                it = createUpdateIntent(info.extraText);
            }
            break;

        case 11:
            it = createVersionIntent(info.version);
            break;

        case 12:
            it = createUpgradeIntent();
            break;

        case 16:
            it = createDownloadIntent();
            break;

        case 18:
        case 19:
            String des = null;
            try {
                // The name is read from jsonData under keyNames[25]; a parse failure leaves it
                // null.
                des = new JSONObject(info.jsonData).optString(NotiItem.keyNames[25], null);
            } catch (Exception e) {}

            it = createUpdateOrThemeIntent(info.extraText, des, info.type);
            break;

        case 32:
        case 33:
            showNotice(info.extraText);
            break;

        case 48:
            it = createWebIntent(info.extraText, info.key);
            break;
        default:
        }
        // Launches only when an Intent was built, tagging it with extra "key" 0xBD28.
        if (it != null) {
            ImeNotiCenterActivity.suppressPauseCleanup = true;
            it.putExtra("key", 0xBD28);
            getContext().startActivity(it);
        }
    }

    /**
     * Returns true when the action should go ahead. Type 9 proceeds only when a matching installed
     * cell is found; otherwise it shows table message 16. Type 17 proceeds when no match is found
     * and shows message 15 otherwise.
     */
    private boolean details(NotiItem item) {
        if (item == null) {
            return false;
        }
        AlertDialog.Builder title = null;
        switch (item.type) {
        case 9:
            // Every "w" is stripped before parsing, so a name of "w123" looks up id 123.
            int serverId = findInnerVersion(item.name.replace("w", ""));

            if (serverId >= 0) {
                return true;

            }
            title = new AlertDialog.Builder(getContext());
            title.setTitle(ResourceStrings2.defaultTable[14]);
            title.setMessage(ResourceStrings2.defaultTable[16]);
            title.setNeutralButton(R.string.ok, null);
            title.setCancelable(false);
            confirmDialog = title.create();
            confirmDialog.show();
            return false;
        case 17:
            String varInner = null;
            try {
                // optString without a default yields "" for a missing key, which fails to parse,
                // so findInnerVersion returns -1 and the action proceeds.
                varInner = new JSONObject(item.jsonData)
                        .optString(NotiItem.keyNames[20]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (varInner == null || (findInnerVersion(varInner) < 0)) {
                return true;
            }
            title = new AlertDialog.Builder(getContext());
            title.setTitle(ResourceStrings2.defaultTable[14]);
            title.setMessage(ResourceStrings2.defaultTable[15]);
            title.setNeutralButton(R.string.ok, null);
            title.setCancelable(false);
            confirmDialog = title.create();
            confirmDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Returns the inner version of the cell whose server_guid equals the parsed id, or -1 when the
     * text is not an integer or no cell matches.
     */
    private int findInnerVersion(String varInner) {
        int id = -1;
        try {
            id = Integer.valueOf(varInner);
        } catch (NumberFormatException e) {
            return -1;
        }
        int total = ImeGlobals.core.PlCellCount();
        // The array is sized from PlCellCount and pre-filled, and only the first count entries
        // returned by PlCellGetinfo are scanned.
        CellInfo[] info = new CellInfo[total];
        int i;
        for (i = 0; i < total; i++) {
            info[i] = new CellInfo();
        }
        int count;
        // The fill locks ImeGlobals.core, so other code synchronizing on that object cannot
        // interleave.
        synchronized (ImeGlobals.core) {
            count = ImeGlobals.core.PlCellGetinfo(info);
        }
        for (i = 0; i < count; i++) {
            if (info[i].server_guid == id) {
                return info[i].inner_ver;
            }
        }
        return -1;
    }

    /**
     * Requires network and initialization, each of which toasts on failure; the update activity
     * gets type 6 and the link.
     */
    private Intent createUpdateIntent(String url) {
        if (!checkNetworkAvailable()) {
            return null;
        }
        if (!checkFeatureEnabled()) {
            return null;
        }
        Intent it = new Intent();
        it.putExtra("type", (byte) 6);
        it.putExtra("dlink", url);
        it.setClass(getContext(), ImeUpdateActivity.class);
        return it;
    }

    private void showNotice(String msg) {
        ActivityIntents.openScreen(getContext(), (byte) 30, msg);
    }

    /**
     * An empty or null link opens the theme activity on tab 3 for mode 18 and tab 4 otherwise,
     * with refresh. A non-empty link opens the update activity with type 4 for mode 18 and 5
     * otherwise.
     */
    private Intent createUpdateOrThemeIntent(String link, String name,
            int mode) {
        if (!checkNetworkAvailable()) {
            return null;
        }
        if (!checkFeatureEnabled()) {
            return null;
        }
        Intent it = new Intent();
        if (link == null || link.equals("")) {
            it = new Intent(getContext(), ImeThemeActivity.class);
            if (mode == 18) {
                it.putExtra("index", 3);
            } else {
                it.putExtra("index", 4);
            }
            it.putExtra("refresh", true);
            return it;

        } else {
            it.setClass(getContext(), ImeUpdateActivity.class);
            it.putExtra("type",
                    (mode != 18 ?
                    (byte) 5 : (byte) 4));
            it.putExtra("name", name);
            it.putExtra("dlink", link);
            it.putExtra("exhibit", true);
        }
        return it;
    }

    private Intent createVersionIntent(int version) {
        if (!checkNetworkAvailable()) {
            return null;
        }
        return ActivityIntents.createUpdateIntent(getContext(),
                3, version, false);

    }

    private Intent createWebIntent(String url, int key) {
        if (!checkNetworkAvailable()) {
            return null;
        }
        return ActivityIntents.createDownloadIntent(getContext(), url, key);
    }

    private Intent createUpgradeIntent() {
        if (!checkNetworkAvailable()) {
            return null;
        }
        Intent it = new Intent(getContext(), ImeUpdateActivity.class);
        it.putExtra("type", (byte) 3);
        return it;

    }

    /**
     * If the file libDir plus fileNames[13] already exists, screen 8 is opened with its path and
     * null is returned; otherwise the update activity gets type 7 with auto.
     */
    private Intent createDownloadIntent() {
        if (!checkNetworkAvailable()) {
            return null;
        }
        String name = ImeGlobals.libDir + ResourceStrings2.fileNames[13];
        if (new File(name).exists()) {
            ActivityIntents.openScreen(getContext(),
                    (byte) 8, name);
            return null;
        }
        if (!checkNetworkAvailable()) {
            return null;
        }
        Intent it = new Intent();
        it.putExtra("type", (byte) 7);
        it.putExtra("auto", true);
        it.setClass(getContext(), ImeUpdateActivity.class);
        return it;

    }

    /**
     * Refreshes network state first; an upgradeStatus of 0 or less counts as offline.
     */
    private boolean checkNetworkAvailable() {
        DeviceEnv.initNetwork(getContext());
        if (ImeGlobals.upgradeStatus <= 0) {
            Toast.makeText(getContext(), R.string.no_network_tip,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Refreshes directories first; fails with a toast while isInitDone is false.
     */
    private boolean checkFeatureEnabled() {
        DeviceEnv.initDirectories(getContext());
        if (!ImeGlobals.isInitDone) {
            Toast.makeText(getContext(),
                    R.string.txt_view_resource_not_fetchable,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Dismisses any open dialog, stops loading and clears the cache including disk files, then
     * fires the item if one is loaded.
     */
    public void clean() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        webView.stopLoading();
        webView.clearCache(true);
        if (info != null) {
            info.fire();
        }
    }

    public NotiItem getInfo() {
        return info;
    }

    public void load(NotiItem item) {
        info = item;
        // A null item is stored, but the views keep showing the previous item.
        if (info == null) {
            return;
        }
        String epr = null;

        titleView.setText(info.title);
        // The pattern comes from defaultTable[13], and stamp is taken as milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(ResourceStrings2.defaultTable[13]);
        epr = sdf.format(new Date(info.stamp));
        timeView.setText(epr);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(pageClient);
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.INVISIBLE);

        if (info.contentPath != null && !info.contentPath.equals("")) {
            openView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(loadingAnimation);
            File f = new File(info.contentPath);

            String path = (f.exists() ? "file://" + info.contentPath : info.contentPath);
            webView.loadUrl(path);
        } else {
            // Without content the open button is hidden and the view is cleared.
            openView.setVisibility(View.INVISIBLE);
            webView.clearCache(false);
            webView.clearView();
        }

        // Only types 9, 32 and 33 with empty extraText disable the action.
        boolean enable = true;
        int icon = R.drawable.noti_action_download;
        switch (info.type) {
        case 9:
            epr = ResourceStrings2.defaultTable[4];
            if (info.extraText == null || info.extraText.equals("")) {
                enable = false;
            }
            break;
        case 11:
            epr = ResourceStrings2.defaultTable[5];
            break;
        case 12:
            epr = ResourceStrings2.defaultTable[6];
            break;
        case 16:
            File apk = new File(ImeGlobals.libDir + ResourceStrings2.fileNames[13]);
            if (apk.exists()) {
                icon = R.drawable.noti_action_ok;
                epr = ResourceStrings2.defaultTable[3];
            } else {
                epr = ResourceStrings2.defaultTable[5];
            }
            break;
        case 17:
        case 18:
        case 19:
        case 48:
            icon = R.drawable.icon_download;
            epr = ResourceStrings2.defaultTable[11];
            break;
        case 32:
        case 33:
            epr = ResourceStrings2.defaultTable[2];
            if (info.extraText == null || info.extraText.equals("")) {
                enable = false;
            }
            icon = R.drawable.icon_ok;
            break;
        // Unknown types get no icon and no label.
        default:
            icon = 0;
            epr = null;
        }

        actionView.setText(epr);
        actionView.setOnClickListener(this);
        actionView.setEnabled(enable);
        // A disabled button only arises for types 9, 32 and 33, which all keep a non-zero icon, so
        // d is non-null when its alpha is dimmed.
        Drawable d = (icon != 0 ? getContext().getResources().getDrawable(icon) : null);
        if (!enable) {
            d.setAlpha(0x33);
            actionView.setTextColor(0xffc0c0c0);
        } else {
            if (d != null) {
                d.setAlpha(0xff);
            }
            actionView.setTextColor(0xff434343);
        }
        actionView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        // Each load of a type 48 item sends a stat log carrying its version.
        if (info.type == 48) {
            new StatLogRequest((byte) 4,
                    String.valueOf(info.version)).connect();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.noti_action:
            handleNotiAction(info);
            break;
        case R.id.noti_delete:
            AlertDialog.Builder confirm = new AlertDialog.Builder(getContext());
            confirm.setTitle(R.string.ime_name);
            confirm.setMessage(ResourceStrings2.defaultTable[9]);
            confirm.setNegativeButton(R.string.cancel, null);
            confirm.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dia, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Finds the item by key, removes it and returns the activity to
                                // the list; the context is cast to ImeNotiCenterActivity.
                                int pos = ImeGlobals.notiManager
                                        .findKeyIndex(info.key);
                                ImeGlobals.notiManager.removeItem(pos);
                                ((ImeNotiCenterActivity) getContext())
                                        .showList();
                            }
                        }
                    });
            confirmDialog = confirm.create();
            confirmDialog.show();
            break;
        case R.id.noti_openbrowser:
            // Reloads the content the same way load does, but only when the network check passes.
            if (!checkNetworkAvailable()) {
                return;
            }
            errorView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(loadingAnimation);
            File f = new File(info.contentPath);
            String path = (f.exists() ? "file://" + info.contentPath : info.contentPath);
            webView.loadUrl(path);
        }
    }
}
