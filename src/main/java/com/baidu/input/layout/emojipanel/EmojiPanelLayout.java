/*
 * Hosts the emoji panel screen: a scrolling tab bar of categories, a paged grid of emojis with
 * page dots, and title-bar buttons. loadCate runs on each attach: it reads category keys from the
 * shared EmojiManager, rebuilds or reuses the tab views, restores the last chosen category and
 * calls setCate. setCate builds that category's items and sizes the grid from per-category tables.
 * Clicks on tabs and cells all reach onClick, which tells them apart by the item's attachment and
 * either switches category or sends the emoji, saves its category and finishes the Activity.
 */
package com.baidu.input.layout.emojipanel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.BitmapLoader;
import com.baidu.EmojiManager;
import com.baidu.TextResources;
import com.baidu.GridAdapter;
import com.baidu.input.R;
import com.baidu.input.layout.widget.HintSelectionView;
import com.baidu.input.layout.widget.PageGalleryView;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.util.ArrayList;

public class EmojiPanelLayout extends FrameLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * These are the built-in tab icons, indexed by the single-digit category key, so keys 0 to 4
     * are valid.
     */
    private static final int[] tabIconIds = {
        R.drawable.emoji_categories_recent,
        R.drawable.emoji_categories_people,
        R.drawable.emoji_categories_nature,
        R.drawable.emoji_categories_sea,
        R.drawable.emoji_categories_clouds,
    };

    /**
     * The following tables are indexed by the type found in setCate: 0 to 3 for built-in
     * categories and 4 for every downloaded group.
     */
    private static final int[] tabColumns = { 6, 4, 2, 2, 4 };
    private static final int[] tabRows     = { 3, 3, 2, 2, 2 };
    private static final int[] cellWidthDp    = { 134, 134, 134, 150, 148 };
    private static final int[] cellHeightDp   = { 40, 60, 132, 113, 60 };
    private static final int[] cellPaddingDp  = { 40, 38, 61, 54, 60 };
    /**
     * This is the share of extra screen width, beyond 292dp, that is added to a cell's width.
     */
    private static final float[] cellWeight = { 0.0f, 0.25f, 0.5f, 0.3f, 0.0f };
    private static final ImageView.ScaleType[] scaleTypes = {
        ImageView.ScaleType.CENTER_INSIDE,
        ImageView.ScaleType.CENTER_INSIDE,
        ImageView.ScaleType.CENTER_INSIDE,
        ImageView.ScaleType.CENTER_INSIDE,
        ImageView.ScaleType.FIT_CENTER
    };
    private static final int[] backgroundIds = {
        0,
        R.drawable.emoji_key,
        R.drawable.emoji_key,
        R.drawable.emoji_key_ios,
        0
    };

    /**
     * The selected tab's ImageView. Its parent carries the selected background, and its item's uid
     * is restored on the next loadCate.
     */
    private View selectedView;
    private HintSelectionView hintView;
    private ImageView previewView;
    private LinearLayout tabContainer;
    private PageGalleryView pageGallery;

    private ArrayList<EmojiItem> cateItems;
    private ArrayList<View> tabViews;

    private TabAdapter tabAdapter;
    private GridAdapter<EmojiItem> tabPagerAdapter;

    private EmojiGridAdapter gridAdapter;
    private GridAdapter<EmojiItem> gridPagerAdapter;

    public EmojiPanelLayout(Context context) {
        super(context);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // A 6dp square for each page dot and a 10dp value, both passed to the hint view.
        int l = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
        int d = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        Rect r1 = new Rect(0, 0, l, l);

        addView(LayoutInflater.from(context).inflate(R.layout.emoji_panel, null));

        // setup views
        findViewById(R.id.btn_send_log_emoji).setOnClickListener(this);
        findViewById(R.id.btn_back_to_main).setOnClickListener(this);

        ImageView iv = (ImageView) findViewById(R.id.title_bar_logo);
        // The logo's alpha mask is drawn with a grey paint, giving a same-size silhouette tinted
        // 0xFFC9C9CB.
        Bitmap mSetImg1 = BitmapFactory.decodeResource(resources, R.drawable.emoji_logo);
        if (mSetImg1 != null) {
            Bitmap btmp = Bitmap.createBitmap(
                    mSetImg1.getWidth(),
                    mSetImg1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(btmp);
            Paint paint = new Paint();
            paint.setColor(0xFFC9C9CB);
            canvas.drawBitmap(mSetImg1.extractAlpha(), 0, 0, paint);
            canvas.save();
            canvas.restore();
            iv.setImageBitmap(btmp);
        }

        hintView = (HintSelectionView) findViewById(R.id.hint_view);
        hintView.setHint(
                resources.getDrawable(R.drawable.emoji_dot),
                resources.getDrawable(R.drawable.emoji_dot_selected),
                r1, r1, d);

        previewView = (ImageView) findViewById(R.id.emoji_preview);
        pageGallery = (PageGalleryView) findViewById(R.id.emoji_grid);
        pageGallery.setOnItemSelectedListener(this);
        tabContainer = (LinearLayout) findViewById(R.id.emoji_tab_container);

        // init data
        cateItems = new ArrayList<EmojiItem>();
        tabViews = new ArrayList<View>();
        tabAdapter = new TabAdapter(context, this);
        // The tab adapter is given cateItems itself; loadCate refills this same list before
        // reading the adapter's count.
        tabPagerAdapter = new GridAdapter<EmojiItem>(context, tabAdapter, cateItems);
        gridAdapter = new EmojiGridAdapter(context, this);
        // Both adapters take this layout as their click listener, so every tab and cell click
        // reaches onClick.
        gridPagerAdapter = new GridAdapter<EmojiItem>(context, gridAdapter);
        pageGallery.setAdapter(gridPagerAdapter);
    }

    /**
     * Fills the grid with one category's emojis and resizes it for that category. One-character
     * keys are built-in categories parsed as numbers, so a non-digit key throws. Longer keys are
     * downloaded groups, looked up through syncHelper.
     */
    private void setCate(String cate) {
        if (cate == null) {
            return;
        }
        EmojiItem[] emojiItems = null;
        if (cate.length() <= 1) {
            // Category 0 slices its icons from one shared bitmap held by cloudHelper, which is
            // created on first use.
            if (Integer.valueOf(cate) == 0) {
                if (ImeGlobals.cloudHelper == null) {
                    ImeGlobals.cloudHelper = new BitmapLoader(getContext().getApplicationContext());
                }
                Bitmap bitmap = ImeGlobals.cloudHelper.getBitmap();
                int count = ImeGlobals.cloudHelper.getIconCount();
                emojiItems = new EmojiItem[count];
                Rect rect = new Rect(0, 0, BitmapLoader.iconWidth, BitmapLoader.iconHeight);
                for (int i = 0; i < emojiItems.length; i++) {
                    emojiItems[i] = new EmojiItem(EmojiItem.TYPE_BITMAP, cate);
                    emojiItems[i].id = i;
                    emojiItems[i].localPath = cate + File.separatorChar + String.valueOf(i);
                    emojiItems[i].bitmap = bitmap;
                    // The icons are stacked vertically. Each item gets a copy of the rect, which
                    // then moves down one icon height; with 48px icons, item 2 covers rows 96 to
                    // 144.
                    emojiItems[i].rect = new Rect(rect);
                    emojiItems[i].attachment = EmojiItem.ATTACH_CAN_SEND;
                    rect.offset(0, BitmapLoader.iconHeight);
                }
            } else {
                String[] cates = null;
                // Categories 1 to 3 are text emojis, one per string of the loaded array, and
                // category 3 picks its array by screen scale. Any other digit leaves emojiItems
                // null.
                switch (Integer.valueOf(cate)) {
                case 1:
                    cates = TextResources.loadStringArray(getContext(), ResourceStrings2.fileNames[67]);
                    break;
                case 2:
                    cates = TextResources.loadStringArray(getContext(), ResourceStrings2.fileNames[59]);
                    break;
                case 3:
                    cates = TextResources.loadStringArray(getContext(),
                            ResourceStrings2.fileNames[ImeGlobals.scaleX < 1.5 ? 58 : 57]);
                    break;
                }
                if (cates != null) {
                    emojiItems = new EmojiItem[cates.length];
                    for (int i = 0; i < cates.length; i++) {
                        emojiItems[i] = new EmojiItem(EmojiItem.TYPE_STRING, cate);
                        emojiItems[i].id = i;
                        emojiItems[i].localPath = cates[i];
                        emojiItems[i].attachment = EmojiItem.ATTACH_CAN_SEND;
                    }
                }
            }
        } else {
            Pair<Integer, String>[] keys = ImeGlobals.syncHelper.getCandidateInfos(cate);
            if (keys != null) {
                emojiItems = new EmojiItem[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    // A first value of 0 marks a text emoji whose text is the second value; any
                    // other value marks an image file path.
                    if (keys[i].first.intValue() == 0) {
                        emojiItems[i] = new EmojiItem(EmojiItem.TYPE_STRING, cate);
                    } else {
                        emojiItems[i] = new EmojiItem(EmojiItem.TYPE_PATH, cate);
                    }
                    emojiItems[i].id = i;
                    emojiItems[i].localPath = keys[i].second;
                    emojiItems[i].attachment = EmojiItem.ATTACH_CAN_SEND;
                }
            }
        }

        // Built-in keys use their number as the table index, and all groups share index 4.
        int type = (cate.length() <= 1) ? Integer.valueOf(cate) : 4;

        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The page width is the screen width less 28dp.
        int gotHintWidth = dm.widthPixels - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm);
        // The tables are read crosswise: the page height comes from cellWidthDp, the cell width
        // from cellHeightDp and the cell height from cellPaddingDp.
        int gotHintHeight =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellWidthDp[type], dm);
        int gotPicWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellHeightDp[type], dm);
        int cellHeight =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellPaddingDp[type], dm);

        // Example at density 2 on a 1080px screen: the page width is 1024, 292dp is 584 and diff
        // is 440, so type 2 widens its 264px cell by 440 × 0.5 to 484.
        int diff = gotHintWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 292, dm);
        if (diff > 0) {
            gotPicWidth = (int) (gotPicWidth + diff * cellWeight[type]);
        }

        gridAdapter.setSize(gotPicWidth, cellHeight);
        gridAdapter.setBackgroundRes(backgroundIds[type]);
        gridAdapter.setScaleType(scaleTypes[type]);
        // Each page holds tabRows by tabColumns cells, for example 3 × 6 for category 0.
        gridPagerAdapter.setGridSize(tabRows[type], tabColumns[type]);
        gridPagerAdapter.setItemWidth(gotHintWidth);
        gridPagerAdapter.setItemHeight(gotHintHeight);
        gridPagerAdapter.setItems(emojiItems, false);
        // The dots are shown only when there is more than one page.
        hintView.setVisibility(gridPagerAdapter.getCount() > 1 ? VISIBLE : INVISIBLE);
        hintView.setCount(gridPagerAdapter.getCount());

        pageGallery.setSelection(0);
    }

    // load the categories and rebuild the tab bar
    public void loadCate() {
        // When the feature flag is set, a preview image is loaded from assets and scaled for the
        // screen density.
        if (ImeGlobals.featureFlags.readBoolean(2153)) {
            previewView.setVisibility(VISIBLE);

            float dpi2 = ImeGlobals.screenDensity;
            // The density is matched to a bucket, and the asset is scaled by density divided by
            // bucket, with ratios between 0.9 and 1.25 left at 1. For example, density 3.0 falls
            // in the 2.25 bucket and scales by 1.33, while density 1.5 gives exactly 1 and no
            // scaling.
            float dpi1 = dpi2 >= 2.0f ? 2.25f : dpi2 >= 1.5f ? 1.5f : dpi2 >= 1.0f ? 1.0f : 0.75f;//0.75,1,1.5,2.25
            float scaleRate = dpi2 / dpi1;
            if (scaleRate > 0.9f && scaleRate < 1.25f) {
                scaleRate = 1f;
            }

            String path  = FileHelper.densityDirFor(ImeGlobals.scaleX);
            // Any exception here, including a missing asset or a null decode reaching
            // createScaledBitmap, is caught and leaves the preview unchanged.
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(path + "66" + ResourceStrings2.suffixes[4]));
                if (scaleRate != 1f) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleRate), (int) (bitmap.getHeight() * scaleRate), true);
                }
                previewView.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
        } else {
            previewView.setImageBitmap(null);
            previewView.setVisibility(GONE);
        }

        // The manager is shared through ImeGlobals and created on first use. Groups are refreshed
        // and pending work is committed before the keys are read.
        if (ImeGlobals.syncHelper == null) {
            ImeGlobals.syncHelper = new EmojiManager(getContext().getApplicationContext());
        }
        ImeGlobals.syncHelper.refreshEmojiGroups();
        ImeGlobals.syncHelper.commitPending();

        // Without keys, the tab bar and grid keep their previous content.
        if (ImeGlobals.syncHelper.emojiKeys == null) {
            return;
        }
        cateItems.clear();
        for (int i = 0; i < ImeGlobals.syncHelper.emojiKeys.size(); i++) {
            EmojiItem emojiItem = null;
            String key = ImeGlobals.syncHelper.emojiKeys.get(i);
            // One-character keys are built-in tabs whose icon drawable is chosen by the key's
            // number; longer keys use the group's icon file.
            if (key.length() <= 1) {
                emojiItem = new EmojiItem(EmojiItem.TYPE_SYSTEM, key);
                emojiItem.id = tabIconIds[Integer.valueOf(key)];
            } else {
                emojiItem = new EmojiItem(EmojiItem.TYPE_PATH, key);
                emojiItem.localPath = ImeGlobals.syncHelper.getGroupIconPath(key);
            }
            // This marks the item as a tab, so onClick switches category instead of sending.
            emojiItem.attachment = EmojiItem.ATTACH_CAN_AUTHORITY;
            cateItems.add(emojiItem);
        }
        hintView.setVisibility(INVISIBLE);
        hintView.setCount(0);
        tabContainer.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        String lastKey;
        // If a tab is already selected, its uid is restored. Otherwise the last sent category
        // comes from preferences, with "0" as the default.
        if (selectedView != null) {
            EmojiItem item = (EmojiItem) selectedView.getTag();
            lastKey = item.uid;
            ((View) selectedView.getParent()).setBackgroundResource(0);
            selectedView = null;
        } else {
            SharedPreferences prefs = getContext().getSharedPreferences(
                    getContext().getPackageName() + "_preferences",
                    Context.MODE_PRIVATE);
            lastKey = prefs.getString("selectedEmoji", String.valueOf(0));
        }
        // Cached tab views are rebound in place, and new ones are created only beyond the cache's
        // end.
        for (int i = 0; i < tabPagerAdapter.getCount(); i++) {
            if (i < tabViews.size()) {
                tabPagerAdapter.getView(i, tabViews.get(i), null);
            } else {
                tabViews.add(tabPagerAdapter.getView(i, null, null));
            }
            tabContainer.addView(tabViews.get(i), lp);
            // The first tab is taken when nothing is selected yet, and a later tab matching
            // lastKey takes the selection over, so setCate may run twice. With no match, the first
            // tab stays selected.
            if (lastKey.equals(cateItems.get(i).uid) || selectedView == null) {
                if (selectedView != null) {
                    ((View) selectedView.getParent()).setBackgroundResource(0);
                }
                selectedView = tabViews.get(i).findViewById(R.id.emoji_tab_item);
                ((View) selectedView.getParent()).setBackgroundResource(R.drawable.emoji_key_selected);
                setCate(((EmojiItem) selectedView.getTag()).uid);
                // scroll to selected
                final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.emoji_tab);
                // This centres tab i using the adapter's tab width: with 112px tabs on a 1080px
                // screen, tab 5 gives 560 − 484 = 76.
                final int targetX = i * tabAdapter.getColumnCount()
                        - (getResources().getDisplayMetrics().widthPixels - tabAdapter.getColumnCount()) / 2;
                // The scroll is posted to run 200 ms later, after this rebuild returns.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                       scrollView.smoothScrollTo(targetX, 0);
                    }}, 200);
             }
        }
        // remove needless views from cache
       for (int i = tabViews.size() - 1; i >= tabPagerAdapter.getCount(); i--) {
            // Cached views beyond the current tab count are dropped, working from the end down.
            tabViews.remove(i);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Categories are reloaded on every attach.
        loadCate();
    }


    @Override
    public void onClick(View v) {
        // The casts below require the panel's context to be an Activity.
        switch (v.getId()) {
        case R.id.btn_send_log_emoji:
            ActivityIntents.openScreen(getContext(), (byte) 42, null);
            break;

        case R.id.emoji_tab_item: {
            EmojiItem item = (EmojiItem) v.getTag();
            // The inherited attachment must hold an Integer here, or the cast throws.
            if (EmojiItem.ATTACH_CAN_AUTHORITY == ((Integer) item.attachment).intValue()) {
                // tab click: show cate content
                setCate(item.uid);
                if (selectedView != null) {
                    ((View) selectedView.getParent()).setBackgroundResource(0);
                }
                ((View) v.getParent()).setBackgroundResource(R.drawable.emoji_key_selected);
                selectedView = v;
            } else if (EmojiItem.ATTACH_CAN_SEND == ((Integer) item.attachment).intValue()) {
                // send the emoji, remember its category and close the panel
                if (item.type == EmojiItem.TYPE_STRING) {
                    // Text emojis send their text, file emojis send the group uid and index, and
                    // sheet icons send their index.
                    ImeGlobals.syncHelper.shareEmojiKey(item.localPath, (Activity) getContext());
                } else if (item.type == EmojiItem.TYPE_PATH) {
                    ImeGlobals.syncHelper.sendEmojiToApp(item.uid, item.id, (Activity) getContext());
                } else if (item.type == EmojiItem.TYPE_BITMAP) {
                    ImeGlobals.syncHelper.sendTextEmoji(item.id, (Activity) getContext());
                }
                SharedPreferences prefs = getContext().getSharedPreferences(
                        getContext().getPackageName() + "_preferences",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The saved uid is what loadCate restores when no tab is selected; commit writes
                // it synchronously before finish.
                editor.putString("selectedEmoji", item.uid);
                editor.commit();
                ((Activity) getContext()).finish();
            }
            break;
        }
        case R.id.btn_back_to_main:
            ((Activity) getContext()).finish();
            break;
        }
    }

    /**
     * The position is the page index, which moves the matching dot.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // hint selection
        hintView.setSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // -1 is passed when no page is selected.
        hintView.setSelection(-1);
    }

}
