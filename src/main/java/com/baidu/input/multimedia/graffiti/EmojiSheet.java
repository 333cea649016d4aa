/*
 * Loads 100 emoji names and a sprite sheet whose cells are stacked vertically, and maps a cell
 * index to its pixel strip. The constructor loads the names before the sheet. After release
 * recycles the bitmap and drops the names, getSheet and getEmojiNames return null.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.baidu.BitmapLoader;
import com.baidu.input.pub.FileHelper;

public class EmojiSheet {
  private Context mContext;
  private int cellWidth;
  private int cellHeight;
  private String[] emojiNames;
  private Bitmap sheetBitmap;
  
  public EmojiSheet(Context context) {
    mContext = context;
    loadEmojiNames();
    loadSheet();
  }
  
  private void loadEmojiNames() {
    String batEmojiStrings[] = FileHelper.readStringList(mContext, "emoji");
    emojiNames = new String[100];
    // Entries 100 to 199 of the "emoji" list go into slots 0 to 99. A shorter list leaves the
    // remaining slots null, so a 150-entry list fills only slots 0 to 49.
    for(int t=100; t<200; t++)
    {
      if(t>=batEmojiStrings.length)
        break;
      emojiNames[t-100] = batEmojiStrings[t];
    }
  }
  
  private final void loadSheet() {
      sheetBitmap = BitmapLoader.loadEmojiBitmap(mContext);
      if (sheetBitmap != null) {
        cellWidth = sheetBitmap.getWidth();
        // The height is divided with integer division: a 2050-pixel sheet gives 20-pixel cells and
        // leaves 50 pixels unused. If loading returns null, both sizes stay 0.
        cellHeight = sheetBitmap.getHeight()/100;
      }
  }
  
  public final Rect getCellRect(int i) {
    // Index 3 with 20-pixel cells gives the rect (0, 60, width, 80). Index 100 and above give
    // null.
    if (i >= 100)
      return null;
    Rect rect = new Rect();
    rect.set(0, cellHeight * i, cellWidth, (i + 1) * cellHeight);
    return rect;
  }
  
  public final String[] getEmojiNames() {
    return emojiNames;
  }
  
  public final Bitmap getSheet() {
    return sheetBitmap;
  }
  
  public final void release() {
     if (sheetBitmap != null && !sheetBitmap.isRecycled()) {
       sheetBitmap.recycle();
       sheetBitmap = null;
     }
     if (emojiNames != null)
       emojiNames = null;
  }
}
