/*
 * Shows an online theme store as a type tab bar above a paged theme list, with a "load more"
 * footer. Tab clicks, the footer and update() all go through requestData, which shows a progress
 * dialog and starts a TextRequest; its reply comes back in toUI, is moved onto the view's thread
 * and is parsed by applyResponse into themes, paging and extra type names. pendingType and
 * pendingPage hold the request in flight until parsePaging commits them into currentType and
 * lastPage, which drive the tab indicators, the next page number and the first fetch. Dismissing
 * the progress dialog aborts the request through onDismiss.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.UiCallback;
import com.baidu.TextRequest;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreThemeView extends AbsThemeView implements DialogInterface.OnDismissListener, View.OnClickListener, UiCallback {
   private ListView themeList;
   private ThemeGridAdapter themeAdapter;
   /**
    * Alias of this, used inside the anonymous Runnable in toUI and passed as the owner to
    * TypeView.
    */
   private final StoreThemeView self = this;
   private View tabBar;
   private View indicator0;
   private View indicator1;
   private View indicator2;
   /**
    * typeNames and typeKeys are parallel lists: index i in both is the same type. Indices 0 to 2
    * come from resources in init; parseTypes fills and trims the rest.
    */
   private List<String> typeNames;
   private List<String> typeKeys;
   private int windowTop;
   private TypeView typePopup;
   /**
    * Type whose themes are listed; changes only when a reply with a paging object arrives, or is
    * reset to 0 when a request fails.
    */
   private int currentType;
   /**
    * 0 means nothing has loaded yet, which makes update() fetch page 1; otherwise it is the page
    * number the server last reported.
    */
   private int lastPage;
   /**
    * Type and page of the request in flight, kept until the reply is parsed so paging and
    * append-or-replace use the requested values.
    */
   private int pendingType;
   private int pendingPage;
   private TextRequest requestTask;
   private View loadMoreView;
   private TextView loadMoreText;

   public StoreThemeView(ImeThemeActivity activity) {
      super(activity);
   }

   @Override
   protected void init() {
      // 1 is LinearLayout.VERTICAL: the tab bar sits above the list.
      LinearLayout root = new LinearLayout(this.getContext());
      root.setOrientation(1);
      LayoutInflater inflater = ((Activity)this.getContext()).getLayoutInflater();
      this.tabBar = inflater.inflate(R.layout.store_type_tabs, null);
      LinearLayout typeTab0 = (LinearLayout)this.tabBar.findViewById(R.id.type_tab_0);
      typeTab0.setOnClickListener(this);
      LinearLayout typeTab1 = (LinearLayout)this.tabBar.findViewById(R.id.type_tab_1);
      typeTab1.setOnClickListener(this);
      LinearLayout typeTab2 = (LinearLayout)this.tabBar.findViewById(R.id.type_tab_2);
      typeTab2.setOnClickListener(this);
      this.indicator0 = this.tabBar.findViewById(R.id.type_indicator_0);
      this.indicator1 = this.tabBar.findViewById(R.id.type_indicator_1);
      this.indicator2 = this.tabBar.findViewById(R.id.type_indicator_2);
      // 4 is View.INVISIBLE, so hidden indicators still keep their space; updateTabIndicators
      // makes one of them visible.
      this.indicator0.setVisibility(4);
      this.indicator1.setVisibility(4);
      this.indicator2.setVisibility(4);
      LinearLayout.LayoutParams tabBarParams = new LinearLayout.LayoutParams(-1, -2);
      root.addView(this.tabBar, tabBarParams);
      this.themeList = new ListView(this.getContext());
      // Paddings are given in dp and scaled by screen density, e.g. density 2.0 gives 16 px
      // sideways and 20 px top and bottom.
      int horizontalPadding = (int)(8.0F * ImeThemeActivity.density);
      int verticalPadding = (int)(10.0F * ImeThemeActivity.density);
      this.themeList.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
      this.themeList.setDividerHeight(0);
      this.themeList.setVerticalScrollBarEnabled(false);
      // Background and cache color hint use the same value so the list's scrolling fade is drawn
      // in the list's own color.
      this.themeList.setBackgroundColor(-2236961);
      this.themeList.setCacheColorHint(-2236961);
      this.themeList.setFocusable(false);
      this.loadMoreView = inflater.inflate(R.layout.store_load_more, null);
      // 8 is View.GONE: the footer stays hidden until parsePaging sees more themes on the server
      // than are loaded.
      this.loadMoreView.setVisibility(8);
      this.loadMoreText = (TextView)this.loadMoreView.findViewById(R.id.load_more_text);
      this.loadMoreText.setTextColor(this.getResources().getColorStateList(R.color.load_more_text_color));
      this.loadMoreText.setBackgroundResource(R.drawable.store_load_more_bg);
      this.loadMoreText.setOnClickListener(this);
      // The footer is added before setAdapter, the order that older ListView versions require.
      this.themeList.addFooterView(this.loadMoreView);
      this.themeAdapter = new ThemeGridAdapter(this.getContext(), this);
      this.themeList.setAdapter(this.themeAdapter);
      LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -1);
      root.addView(this.themeList, listParams);
      RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(-1, -1);
      this.addView(root, rootParams);
      LinearLayout.LayoutParams selfParams = new LinearLayout.LayoutParams(-1, -1);
      this.setLayoutParams(selfParams);
      Resources resources = this.getContext().getResources();
      // Each add uses an explicit index equal to the current size, so the built-in types always
      // sit at 0, 1 and 2.
      this.typeNames = new ArrayList<>();
      List<String> nameList0 = this.typeNames;
      String typeName0 = resources.getString(R.string.theme_type_name_0);
      nameList0.add(0, typeName0);
      List<String> nameList1 = this.typeNames;
      String typeName1 = resources.getString(R.string.theme_type_name_1);
      nameList1.add(1, typeName1);
      List<String> nameList2 = this.typeNames;
      String typeName2 = resources.getString(R.string.theme_type_name_2);
      nameList2.add(2, typeName2);
      this.typeKeys = new ArrayList<>();
      List<String> keyList0 = this.typeKeys;
      String typeKey0 = resources.getString(R.string.theme_type_key_0);
      keyList0.add(0, typeKey0);
      List<String> keyList1 = this.typeKeys;
      String typeKey1 = resources.getString(R.string.theme_type_key_1);
      keyList1.add(1, typeKey1);
      List<String> keyList2 = this.typeKeys;
      String typeKey2 = resources.getString(R.string.theme_type_key_2);
      keyList2.add(2, typeKey2);
      // Starting at page 0 makes the first update() request page 1 of type 0.
      this.currentType = 0;
      this.lastPage = 0;
      this.updateTabIndicators();
   }

   /**
    * Builds the URL as uriTable[20] + type key + "&page=" + page, e.g. type 1, page 3 ends with
    * key1 + "&page=3", and starts it with request code 100, which toUI checks. This view is the
    * progress dialog's dismiss listener, so closing the dialog aborts the request. type must be a
    * valid index into typeKeys.
    */
   public void requestData(int type, int page) {
      ((ImeThemeActivity)this.getContext()).showProgressDialog((byte)30, true, this);
      List<String> keys = this.typeKeys;
      String typeKey = keys.get(type);
      StringBuilder urlBuilder = (new StringBuilder()).append(ResourceStrings2.uriTable[20]);
      StringBuilder withType = urlBuilder.append(typeKey);
      StringBuilder withPageParam = withType.append("&page=");
      int pageNumber = page;
      String url = withPageParam.append(pageNumber).toString();
      this.requestTask = new TextRequest(this, (byte)100, url);
      this.requestTask.connect();
      this.pendingType = type;
      this.pendingPage = page;
   }

   /**
    * Out-of-range indices and the type already shown are ignored. A new type always starts at page
    * 1, which makes parseThemes replace the list rather than append.
    */
   public void setType(int type) {
      if(type >= 0 && type < this.typeKeys.size() && type != this.currentType) {
         int newType = type;
         int firstPage = 1;
         this.requestData(newType, firstPage);
      }
   }

   /**
    * Marks the task aborted and drops the reference; requestData replaces it with a new task on
    * the next call.
    */
   protected void cancelRequest() {
      if(this.requestTask != null) {
         this.requestTask.setAborted(true);
         this.requestTask = null;
      }
   }

   @Override
   public void toUI(final int requestCode, final String[] results) {
      super.toUI(requestCode, results);
      this.post(new Runnable() {
         @Override
         public void run() {
            if(requestCode == 100) {
               // A null or empty result counts as failure: the progress is closed, a short toast
               // is shown, changeView(false) is called and type and page return to 0, so the next
               // update() starts again from page 1 of type 0.
               if(results != null && results.length != 0) {
                  self.applyResponse(results[0]);
                  // Runs after applyResponse because parsePaging may have just changed
                  // currentType.
                  self.updateTabIndicators();
                  ((ImeThemeActivity)StoreThemeView.this.getContext()).dismissProgress();
               } else {
                  ((ImeThemeActivity)StoreThemeView.this.getContext()).dismissProgress();
                  String message = ResourceStrings2.infoTexts[40];
                  Toast.makeText(StoreThemeView.this.getContext(), message, 0).show();
                  ((ImeThemeActivity)StoreThemeView.this.getContext()).changeView(false);
                  StoreThemeView.this.currentType = 0;
                  StoreThemeView.this.lastPage = 0;
               }
            }
         }
      });
   }

   @Override
   public void onClick(View view) {
      int position;
      ThemeEntry theme;
      switch(view.getId()) {
      case R.id.load_more_text:
         int type = this.currentType;
         // Load more asks for the page after the last one reported, e.g. lastPage 2 gives page 3,
         // which parseThemes appends because it is not page 1.
         int nextPage = this.lastPage + 1;
         this.requestData(type, nextPage);
         return;
      case R.id.viewport:
         position = ((Integer)view.getTag()).intValue();
         theme = this.themeAdapter.getTheme(position);
         this.downloadRes(theme, true);
         return;
      case R.id.download_port:
         position = ((Integer)view.getTag()).intValue();
         theme = this.themeAdapter.getTheme(position);
         this.downloadRes(theme, false);
         return;
      case R.id.type_tab_0:
         this.setType(0);
         return;
      case R.id.type_tab_1:
         this.setType(1);
         return;
      case R.id.type_tab_2:
         // The third tab opens the type popup. anchorX is the tab's horizontal center: tab left
         // plus its container's left plus half its width, e.g. 40 + 0 + 100/2 = 90. popupTop adds
         // the visible frame top, this view's parent's top and the tab bar's bottom, e.g. 50 + 0 +
         // 96 = 146. This view's parent must be a LinearLayout.
         Rect frame = new Rect();
         Window window = ((Activity)this.getContext()).getWindow();
         View decorView = window.getDecorView();
         decorView.getWindowVisibleDisplayFrame(frame);
         this.windowTop = frame.top;
         View tabContainer = (View)view.getParent();
         int viewLeft = view.getLeft();
         int containerLeft = tabContainer.getLeft();
         int left = viewLeft + containerLeft;
         int halfWidth = view.getWidth() / 2;
         int anchorX = left + halfWidth;
         LinearLayout parent = (LinearLayout)this.self.getParent();
         int statusTop = this.windowTop;
         int parentTop = parent.getTop();
         int top = statusTop + parentTop;
         View bar = this.tabBar;
         int barBottom = bar.getBottom();
         int popupTop = top + barBottom;
         Context context = this.getContext();
         StoreThemeView owner = this.self;
         int selectedType = this.currentType;
         List<String> names = this.typeNames;
         // A second tap while the popup is up closes it instead of building another one.
         if(this.typePopup != null && this.typePopup.showing && this.typePopup.isShown()) {
            this.typePopup.dismiss();
            return;
         }
         this.typePopup = new TypeView(context, owner, popupTop, selectedType, names, anchorX);

         TypeView popup = this.typePopup;
         ListView anchor = this.themeList;
         popup.show(anchor);
         return;
      default:
      }
   }

   /**
    * Unparseable text leaves all state unchanged; toUI still closes the progress dialog.
    * parseThemes must run before parsePaging, since the footer check compares the server total
    * with the adapter count including this page. Page 1 also scrolls back to the top.
    */
   private void applyResponse(String response) {
      JSONObject json;
      try {
         JSONObject parsed = new JSONObject(response);
         json = parsed;
      } catch (JSONException e) {
         return;
      }

      this.parseThemes(json);
      this.parsePaging(json);
      this.parseTypes(json);
      if(this.pendingPage == 1) {
         int firstPosition = 0;
         this.themeList.setSelection(firstPosition);
      }
   }

   /**
    * Reads the data object's URL prefix, path part and theme array. Each item's file path is
    * themeDir + file name + suffix. Items whose path falls outside themeDir are skipped and leave
    * a null slot in themes, removed before the adapter is filled.
    */
   private void parseThemes(JSONObject response) {
      if(response != null) {
         String dataKey = ImeThemeActivity.themeParseStrings[12];
         JSONObject data = response.optJSONObject(dataKey);
         if(data != null) {
            String prefixKey = ImeThemeActivity.themeParseStrings[15];
            String urlPrefix = data.optString(prefixKey);
            String pathKey = ImeThemeActivity.themeParseStrings[16];
            String pathPart = data.optString(pathKey);
            String listKey = ImeThemeActivity.themeParseStrings[17];
            JSONArray themeArray = data.optJSONArray(listKey);
            if(themeArray != null) {
               StringBuilder dirBuilder = (new StringBuilder()).append(ResourceStrings2.fileNames[8]);
               String subDir = ResourceStrings2.fileNames[31];
               StringBuilder fullDirBuilder = dirBuilder.append(subDir);
               String themeDir = fullDirBuilder.toString();
               String suffix = ResourceStrings2.suffixes[11];
               int count = themeArray.length();
               ThemeEntry[] themes = new ThemeEntry[count];
               int i = 0;

               while(i < count) {
                  JSONObject item = themeArray.optJSONObject(i);
                  String nameKey = ImeThemeActivity.themeParseStrings[18];
                  String themeName = item.optString(nameKey);
                  String detailKey = ImeThemeActivity.themeParseStrings[19];
                  String detailPath = item.optString(detailKey);
                  String dataSizeKey = ImeThemeActivity.themeParseStrings[20];
                  int dataSize = item.optInt(dataSizeKey);
                  String descKey = ImeThemeActivity.themeParseStrings[21];
                  String descPath = item.optString(descKey);
                  String sizeKey = ImeThemeActivity.themeParseStrings[22];
                  String sizeText = item.optString(sizeKey);
                  String fileKey = ImeThemeActivity.themeParseStrings[23];
                  String fileName = item.optString(fileKey);
                  if(!isInsideDir(themeDir, themeDir + fileName + suffix)) {
                     ++i;
                     continue;
                  }
                  // size text ends with a 'K' unit
                  int unitIndex = sizeText.lastIndexOf(75);
                  // Worked example: "12.5K" gives "12.5", 12.5 and size 12500 (×1000, not 1024).
                  // Text without a K is parsed whole; text that is not a number gives 0.
                  String sizeNumber = unitIndex >= 0 ? sizeText.substring(0, unitIndex) : sizeText;
                  float sizeKb;
                  try {
                     sizeKb = Float.parseFloat(sizeNumber);
                  } catch (NumberFormatException e) {
                     sizeKb = 0.0F;
                  }
                  int size = (int)(sizeKb * 1000.0F);
                  ThemeEntry entry = new ThemeEntry((byte)2);
                  themes[i] = entry;
                  themes[i].filePath = themeDir + fileName + suffix;
                  ThemeEntry target = themes[i];
                  String path = themes[i].filePath;
                  String basePath = ThemeEntry.stripExtension(path);
                  target.basePath = basePath;
                  themes[i].configPath = ThemeEntry.toConfigPath(themes[i].filePath);
                  themes[i].name = themeName;
                  themes[i].sizeClass = ThemeEntry.classifySize(themes[i].filePath);
                  themes[i].size = size;
                  themes[i].dataSize = dataSize;
                  // description is urlPrefix + descPath, while author is urlPrefix + pathPart +
                  // detailPath.
                  themes[i].description = urlPrefix + descPath;
                  ThemeEntry authorTarget = themes[i];
                  StringBuilder authorBuilder = new StringBuilder(urlPrefix);
                  String author = authorBuilder.append(pathPart).append(detailPath).toString();
                  authorTarget.author = author;
                  ++i;
               }

               // Packs the non-null entries, so skipped items leave no gaps in the adapter.
               List<ThemeEntry> entries = new ArrayList<>(count);
               for(ThemeEntry theme : themes) {
                  if(theme != null) {
                     entries.add(theme);
                  }
               }

               ThemeGridAdapter adapter = this.themeAdapter;
               // Page 1 replaces the adapter contents; any later page is appended.
               boolean append = this.pendingPage != 1;
               adapter.addThemes(entries.toArray(new ThemeEntry[entries.size()]), append);
            }
         }
      }
   }

   /**
    * Compares canonical paths, so ".." segments and links are resolved first, e.g. dir "/d/t" and
    * "/d/t/../x" gives "/d/x", which is outside. The added separator keeps "/d/t2/x" from matching
    * "/d/t". Any IOException counts as outside.
    */
   private static boolean isInsideDir(String dir, String path) {
      try {
         String base = new File(dir).getCanonicalPath();
         String target = new File(path).getCanonicalPath();
         return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Server types take indices 3 and up, in the order names() returns them, overwriting existing
    * slots or appending new ones. Slots past count + 3 are then removed, e.g. 5 server types
    * followed by a reply with 2 shrink both lists from 8 to 5. A reply without the types object
    * leaves the lists unchanged.
    */
   private void parseTypes(JSONObject response) {
      if(response != null) {
         String typesKey = ImeThemeActivity.themeParseStrings[10];
         JSONObject typeMap = response.optJSONObject(typesKey);
         if(typeMap != null) {
            JSONArray keys = typeMap.names();
            if(keys != null) {
               int count = keys.length();
               int i = 0;

               // the first three entries are the built-in types
               while(i < count) {
                  String key = keys.optString(i);
                  String typeName = typeMap.optString(key);
                  // In the else branch index always equals the list size, because slots are filled
                  // in order, so add() appends.
                  int index = i + 3;
                  int size = this.typeNames.size();
                  if(index < size) {
                     this.typeNames.set(index, typeName);
                     this.typeKeys.set(index, key);
                  } else {
                     this.typeNames.add(index, typeName);
                     this.typeKeys.add(index, key);
                  }

                  ++i;
               }

               int start = count + 3;
               int size = this.typeNames.size();

               while(start < size) {
                  List<String> nameList = this.typeNames;
                  nameList.remove(start);
                  List<String> keyList = this.typeKeys;
                  keyList.remove(start);
                  size = this.typeNames.size();
               }

            }
         }
      }
   }

   /**
    * Only a reply with a paging object commits pendingType and the reported page. The footer shows
    * when the server total exceeds what is loaded, e.g. total 45 with 40 loaded shows it and total
    * 40 hides it.
    */
   private void parsePaging(JSONObject response) {
      if(response != null) {
         String pagingKey = ImeThemeActivity.themeParseStrings[11];
         JSONObject paging = response.optJSONObject(pagingKey);
         if(paging != null) {
            int requestedType = this.pendingType;
            this.currentType = requestedType;
            String pageKey = ImeThemeActivity.themeParseStrings[13];
            int page = paging.optInt(pageKey);
            this.lastPage = page;
            String totalKey = ImeThemeActivity.themeParseStrings[14];
            int total = paging.optInt(totalKey);
            ThemeGridAdapter adapter = this.themeAdapter;
            int loaded = adapter.getThemeCount();
            int visibility;
            View footer;
            if(total > loaded) {
               footer = this.loadMoreView;
               visibility = 0;
            } else {
               footer = this.loadMoreView;
               int gone = 8;
               visibility = gone;
            }

            footer.setVisibility(visibility);
         }
      }
   }

   /**
    * Exactly one indicator is visible: types 0 and 1 have their own, and every other type,
    * including server types from index 3 up, lights indicator2 under the tab that opens the type
    * popup.
    */
   private void updateTabIndicators() {
      int type = this.currentType;
      switch(type) {
      case 0:
         this.indicator0.setVisibility(0);
         this.indicator1.setVisibility(4);
         break;
      case 1:
         this.indicator0.setVisibility(4);
         this.indicator1.setVisibility(0);
         break;
      default:
         this.indicator0.setVisibility(4);
         this.indicator1.setVisibility(4);
         this.indicator2.setVisibility(0);
         return;
      }

      this.indicator2.setVisibility(4);
   }

   @Override
   public void update() {
      super.update();
      ThemeGridAdapter adapter = this.themeAdapter;
      int columnNum = this.getColumnNum();
      adapter.setColumnCount(columnNum);
      this.themeAdapter.refreshStatus();
      if(this.lastPage == 0) {
         int type = this.currentType;
         int firstPage = 1;
         this.requestData(type, firstPage);
      }

      if(this.typePopup != null) {
         this.typePopup.dismiss();
         this.typePopup = null;
      }
   }

   @Override
   protected void checkDownload(ThemeEntry theme) {
      ThemeManager.indexOfOnlineTheme(theme);
      boolean install = true;
      this.installRes(theme, install);
      this.themeAdapter.notifyDataSetChanged();
   }

   @Override
   protected void checkInstall(ThemeEntry theme) {
      ((ImeThemeActivity)this.getContext()).changeView(false);
   }

   @Override
   public final int getColumnNum() {
      return super.getColumnNum() + 1;
   }

   @Override
   public final void clean() {
      super.clean();
      this.themeAdapter.clean();
      if(this.typePopup != null) {
         this.typePopup.dismiss();
         this.typePopup = null;
      }

      int childCount = this.themeList.getChildCount();
      int i = 0;

      while(i < childCount) {
         ListView list = this.themeList;
         View child = list.getChildAt(i);
         if(child instanceof LinearLayout) {
            LinearLayout row = (LinearLayout)child;
            int rowChildCount = row.getChildCount();
            int j = 0;

            while(true) {
               if(j >= rowChildCount) {
                  ++i;
                  break;
               }

               int iconId = R.id.thumbnail;
               ImageView icon = (ImageView)row.getChildAt(j).findViewById(iconId);
               if(icon != null) {
                  icon.setImageDrawable(null);
               }

               ++j;
            }
         } else {
            ++i;
         }
      }

      System.gc();
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      this.cancelRequest();
   }
}
