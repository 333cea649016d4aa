/*
 * Shows the online skin store as a grid. requestData reuses a store.json list cached in the skin
 * directory when the file exists and ImeGlobals.lastHintTime is under five minutes old; otherwise
 * it downloads a fresh list, and toUI handles the result on the UI thread. parseStoreJson turns
 * each JSON row into a kind 4 ThemeEntry and hands them all to the adapter. A tap on a cell's
 * viewport stores the skin for getSkin and switches views, while a tap on its download part starts
 * a download.
 */
package com.baidu.input.theme;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.FileDownloadRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreSkinView extends AbsThemeView implements View.OnClickListener,
        UiCallback {
    private ThemeEntry selectedSkin;
    private GridView gridView;
    private OnlineThemeAdapter adapter;
    /**
     * Set once the list has been parsed, so a cached file is parsed only once and later calls just
     * refresh the adapter.
     */
    private boolean dataLoaded = false;

    public StoreSkinView(ImeThemeActivity context) {
        super(context);
    }

    /**
     * Compares canonical paths and adds a separator to the base, so "/a/s2/x" does not count as
     * inside "/a/s", and "/a/s/../t" resolves to "/a/t" and is rejected. Any I/O error gives
     * false.
     */
    private static boolean isInsideDir(String dir, String filePath) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A missing path or file, unreadable data or invalid JSON returns without touching the
     * adapter.
     */
    private void parseStoreJson(String path) {
        if (path == null) {
            return;
        }

        File resFile = new File(path);
        if (!resFile.exists()) {
            return;
        }

        String defaultSkinPicUri, defaultSkinUri, skinPath, picUri, sizeToK;
        JSONObject rows;
        try {
            byte[] buf = FileHelper.readFile(path, false);
            rows = new JSONObject(new String(buf, "UTF-8"));
        } catch (Exception e) {
            return;
        }

        // Without this object or its skin array, nothing is added.
        JSONObject data = rows.optJSONObject(ImeThemeActivity.themeParseStrings[29]);
        if (data == null) {
            return;
        }

        defaultSkinPicUri = data.optString(ImeThemeActivity.themeParseStrings[15]);
        defaultSkinUri = data.optString(ImeThemeActivity.themeParseStrings[16]);
        JSONArray skins = data.optJSONArray(ImeThemeActivity.themeParseStrings[30]);
        if (skins == null) {
            return;
        }

        skinPath = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[25];
        String suffix = ResourceStrings2.suffixes[1];
        int count = skins.length();
        // Skipped rows leave null slots here, and these are dropped before the list reaches the
        // adapter.
        ThemeEntry[] entries = new ThemeEntry[count];
        for (int i = 0; i < count; i++) {
            JSONObject oneRow = skins.optJSONObject(i);
            String size = oneRow.optString(ImeThemeActivity.themeParseStrings[22]);
            String themeId = oneRow.optString(ImeThemeActivity.themeParseStrings[23]);
            // Rows whose id would place the file outside the skin directory are skipped.
            if (!isInsideDir(skinPath, skinPath + themeId + suffix)) {
                continue;
            }
            // The size text must contain a 'K'. For "12.5K" the part before the last K is 12.5,
            // which is stored as 12.5 * 1000 = 12500.
            int end = size.lastIndexOf('K');
            if (end < 0) {
                continue;
            }
            sizeToK = size.substring(0, end);
            float sizeFloat = Float.parseFloat(sizeToK);
            final int number2 = 1000;
            float newSize = sizeFloat * number2;
            int sizeInt = (int) newSize;
            entries[i] = new ThemeEntry((byte) 4);
            entries[i].filePath = skinPath + themeId + suffix;
            // basePath, configPath and sizeClass are all derived from the file path through
            // ThemeEntry helpers.
            entries[i].basePath = ThemeEntry.stripExtension(entries[i].filePath);
            entries[i].configPath = ThemeEntry.toConfigPath(entries[i].filePath);
            entries[i].name = oneRow.optString(ImeThemeActivity.themeParseStrings[18]);
            entries[i].sizeClass = ThemeEntry.classifySize(entries[i].filePath);
            entries[i].size = sizeInt;
            entries[i].dataSize = oneRow.optInt(ImeThemeActivity.themeParseStrings[20]);
            // Description, author and page picture entries are row fields prefixed with the base
            // URIs read from the data object.
            entries[i].description = defaultSkinPicUri + oneRow.optString(ImeThemeActivity.themeParseStrings[21]);
            entries[i].author = defaultSkinPicUri + defaultSkinUri + oneRow.optString(ImeThemeActivity.themeParseStrings[19]);
            entries[i].version = oneRow.optInt(ImeThemeActivity.themeParseStrings[31]);
            entries[i].ratio = oneRow.optInt(ImeThemeActivity.themeParseStrings[32]);
            entries[i].previewName = oneRow.optString(ImeThemeActivity.themeParseStrings[33]);

            JSONArray pgFiles = oneRow.optJSONArray(ImeThemeActivity.themeParseStrings[34]);
            if (pgFiles != null) {
                entries[i].pageFiles = new ArrayList<String>();
                for (int j = 0; j < pgFiles.length(); j++) {
                    JSONObject obj = pgFiles.optJSONObject(j);
                    picUri = defaultSkinPicUri + defaultSkinUri + obj.optString(ImeThemeActivity.themeParseStrings[35]);
                    entries[i].pageFiles.add(picUri);
                }
            }
        }

        ArrayList<ThemeEntry> loaded = new ArrayList<ThemeEntry>(count);
        for (ThemeEntry entry : entries) {
            if (entry != null) {
                loaded.add(entry);
            }
        }
        adapter.addThemes(loaded.toArray(new ThemeEntry[loaded.size()]), true);
    }

    /**
     * Installs the theme with the flag true and refreshes the grid.
     */
    protected void checkDownload(ThemeEntry theme) {
        ThemeManager.indexOfLocalTheme(theme);
        installRes(theme, true);
        adapter.notifyDataSetChanged();
    }

    protected void checkInstall(ThemeEntry theme) {
    }

    public final void clean() {
        super.clean();
        adapter.clean();
        // Clears thumbnails of attached cells so that their bitmaps can be freed before gc.
        int childCount = gridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = gridView.getChildAt(i).findViewById(R.id.thumbnail);
            if (child != null) {
                ((ImageView) child).setImageDrawable(null);
            }
        }

        System.gc();
    }

    public final int getColomnNum() {
        // Two columns while ImeGlobals.isLocked is set, three otherwise.
        return ImeGlobals.isLocked ? 2 : 3;
    }

    public final ThemeEntry getSkin() {
        return selectedSkin;
    }

    protected void init() {
        gridView = new GridView(getContext(), null);
        int padding = (int) (8 * ImeThemeActivity.density);
        int vPadding = (int) (10 * ImeThemeActivity.density);
        gridView.setPadding(padding, vPadding, padding, vPadding);
        gridView.setFocusable(false);
        gridView.setVerticalScrollBarEnabled(false);
        adapter = new OnlineThemeAdapter(getContext(), this);
        gridView.setAdapter(adapter);
        gridView.setAnimationCacheEnabled(false);
        gridView.setBackgroundColor(0xFFDDDDDF);
        gridView.setCacheColorHint(0xFFDDDDDF);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        addView(gridView, layoutParams);
    }

    public void onClick(View view) {
        // Each clickable part must carry its cell position as an Integer tag.
        int pos = (Integer) view.getTag();
        switch (view.getId()) {
        case R.id.viewport:
            selectedSkin = adapter.getTheme(pos);
            ((ImeThemeActivity) getContext()).changeView(true);
            break;
        case R.id.download_port:
            downloadRes(adapter.getTheme(pos), false);
            break;
        default:
            break;
        }
    }

    public void requestData() {
        String url;
        File dir = new File(ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[25]);
        // The skin directory is created on demand, because the list file is written inside it.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        String urlLocation = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[25] + "store.json";
        long now = System.currentTimeMillis();
        long diff = now - ImeGlobals.lastHintTime;
        // a cached list younger than five minutes is reused
        final long maxAge = 300000L;
        // Example: with a cached file and lastHintTime 120000 ms ago, the cache is used; at 300000
        // ms or more, or with no file, a new download starts.
        if (new File(urlLocation).exists() && diff < maxAge) {
            if (!dataLoaded) {
                parseStoreJson(urlLocation);
                dataLoaded = true;
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            int fontType;
            // The density picks the value appended to the list URI: 1.5 gives 300, 0.75 gives 150,
            // and anything from 0.85 to 1.25 gives 200.
            if (ImeThemeActivity.density > 1.25) {
                fontType = 300;
            } else if (ImeThemeActivity.density < 0.85) {
                fontType = 150;
            } else {
                fontType = 200;
            }

            url = ResourceStrings2.uriTable[18] + fontType;
            ((ImeThemeActivity) getContext()).showProgressDialog((byte) 49, false, null);
            new FileDownloadRequest(this, (byte) 33, url, urlLocation, false, true).connect();
        }
    }

    /**
     * Download results arrive through UiCallback. The work is posted to the UI thread, and only
     * kind 33, the store list request, is handled there.
     */
    public void toUI(final int kind, final String[] args) {
        super.toUI(kind, args);
        post(new Runnable() {

            public void run() {
                if (kind != 33) {
                    return;
                }
                final byte FIRST = 1;
                ((ImeThemeActivity) getContext()).dismissProgress();
                // A null or empty result counts as failure: lastHintTime 0 forces a fresh download
                // next time, a toast is shown and changeView(false) is called.
                if (args == null || args.length == 0) {
                    ImeGlobals.lastHintTime = 0;
                    Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
                    ((ImeThemeActivity) getContext()).changeView(false);
                } else {
                    // On success args[1] holds the downloaded file's path, and stamping the time
                    // starts the five-minute cache window.
                    ImeGlobals.lastHintTime = System.currentTimeMillis();
                    parseStoreJson(args[FIRST]);
                    dataLoaded = true;
                }
            }
        });
    }

    public final void update() {
        super.update();
        // Columns are set on the grid and the adapter, and item states are refreshed, before
        // requestData may repopulate the list.
        int columnCount = getColumnNum();
        gridView.setNumColumns(columnCount);
        adapter.setColumnCount(columnCount);
        adapter.refreshStatus();
        requestData();
    }

}
