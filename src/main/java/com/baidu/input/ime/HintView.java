/*
 * Draws a popup that shows either one hint string or a horizontal bar of selectable characters,
 * sized and styled from skin frames read through ImeGlobals.settingsHolder. init must run first:
 * it reads the hint and bar frames, works out their vertical geometry, and calls computeLayout to
 * fill the hint rectangle. setHintStr or setBarChars then create the PopupWindow on first use,
 * switch barMode and set the text and sizes. updateWin places and shows the window, and draw
 * renders whichever mode is active. lockonCell maps a touch x to chosenIndex, which getChosenStr
 * reads back.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.KeyEntry;
import com.baidu.CharStyle;
import com.baidu.SkinHolder;
import com.baidu.SkinTheme;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.ImeGlobals;

public final class HintView extends View
{
  /**
   * Main hint frame: its endTime selects the background style and its startTime the text style,
   * and computeLayout reads its pivot and size.
   */
  private KeyEntry hintCell = null;
  /**
   * Optional frame drawn over the hint background, centred on the popup and shifted by hintOffsetX
   * and hintOffsetY.
   */
  private KeyEntry hintCellAux = null;
  private String hintStr;
  /**
   * Bottom base of the active mode; updateWin computes the window top as y - popupHeight + popupY.
   */
  private int popupY;
  private int barBaseTop;
  private int barBaseBottom;
  private int barTextSize;
  private int barColor;
  private int barChosenColor;
  private int bgColor;
  private int cellWidth;
  private int cellInnerHeight;
  /**
   * Bounds of the bar frame, read as left, top, right, bottom: indices 0 and 2 widen the bar, and
   * 1 and 3 trim the cell height.
   */
  private int[] barPadding;
  private Rect barRect;
  private int barOffsetY;
  /**
   * barChars and cellRects are both sized to cellCount by setBarChars.
   */
  private String[] barChars;
  private Rect[] cellRects;
  private Rect popupRect;
  private int cellCount;
  /**
   * Index into barChars; getChosenStr returns null when it is outside 0..cellCount-1.
   */
  private int chosenIndex;
  private Rect hintRect;
  private int hintBaseX;
  private int hintBaseWidth;
  private int hintBaseTop;
  private int hintBaseBottom;
  private int hintOffsetX;
  private int hintOffsetY;
  private int hintTextSize;
  private int hintColor;
  private int[] hintPadding;
  private PopupWindow popup;
  public int popupX;
  public int popupWidth;
  public int popupHeight;
  private Paint paint;
  /**
   * lowEndMode is set by init; when true, backgrounds are plain rounded rectangles and the text
   * uses one flat colour instead of skin styles.
   */
  private boolean barMode, hasHintEntry, lowEndMode;
  private SkinHolder candidates;

  /**
   * Fills rect with bgColor, then strokes it with the outline colour, both with a corner radius of
   * half ImeGlobals.capsState; the style is set back to FILL so later text is drawn filled.
   */
  private final void drawRoundBackground(Canvas canvas, Paint paint, Rect rect)
  {
    int j = ImeGlobals.capsState >> 1;
    RectF roundRect = new RectF(rect);
    paint.setColor(this.bgColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(roundRect, j, j, paint);
    paint.setColor(SkinTheme.settings.outlineX);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRoundRect(roundRect, j, j, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Centres the chosen cell on x, then widens the bounds to at least the outer cell edges or an
   * eighth of keyPosX in from each side. Example: keyPosX 800, cellWidth 40, 5 cells, chosenIndex
   * 2, x 400 gives 300..500; with cellRects[0].left at 300 the limits are 100 and 700, so 300..500
   * stays and each cell is 40 wide. Needs cellRects from setBarChars.
   */
  private final void updatePopupRect(int x)
  {
    if (popupRect == null)
      popupRect = new Rect();
    int j;
    popupRect.left = (x - chosenIndex * cellWidth - (cellWidth >> 1));
    popupRect.right = (popupRect.left + cellCount * cellWidth);
    if (cellRects[0].left < ImeGlobals.keyPosX >> 3)
      j = cellRects[0].left;
    else
      j = ImeGlobals.keyPosX >> 3;
    if (popupRect.left < j)
      popupRect.left = j;
    if (cellRects[(cellCount - 1)].right > ImeGlobals.keyPosX - (ImeGlobals.keyPosX >> 3))
      j = cellRects[(cellCount - 1)].right;
    else
      j = ImeGlobals.keyPosX - (ImeGlobals.keyPosX >> 3);
    if (popupRect.right > j)
      popupRect.right = j;
    popupRect.top = 0;
    popupRect.bottom = 20;
  }

  public final boolean isOn()
  {
    if (this.popup != null)
      return this.popup.isShowing();
    return false;
  }

  /**
   * Draws hint mode: the main frame's background, then the auxiliary frame unless lowEndMode, then
   * hintStr inside hintRect minus its top and bottom padding. Nothing is drawn when hintStr is
   * null or the text style gave size 0.
   */
  private final void drawHint(Canvas canvas)
  {
    if (this.hintStr == null)
      return;

    if (this.hintTextSize == 0)
      return;

    int offset = 0;

    Rect bufRect = new Rect();
    if (this.hintCell != null)
    {
      CharStyle ks = SkinTheme.skinManager.getEntry(this.hintCell.endTime);
      if (ks != null)
      {
        bufRect.set(this.hintRect);
        // Stretches the background to popupWidth, which setHintStr widens for long text.
        bufRect.right = popupWidth;
        if (this.lowEndMode)
          drawRoundBackground(canvas, paint, bufRect);
        else
          ks.drawWithState(canvas, paint, bufRect, false, (byte) 0);
      }
    }
    if ((this.hintCellAux != null) && (!this.lowEndMode))
    {
      CharStyle ks = SkinTheme.skinManager.getEntry(this.hintCellAux.endTime);
      if (ks != null)
      {
        // Centres the auxiliary frame on the popup middle plus hintOffsetX; its pivot supplies the
        // width and height.
        bufRect.left = ((popupWidth >> 1) + this.hintOffsetX - (this.hintCellAux.pivot[0] >> 1));
        bufRect.right = (bufRect.left + this.hintCellAux.pivot[0]);
        bufRect.top = this.hintOffsetY;
        bufRect.bottom = (this.hintOffsetY + this.hintCellAux.pivot[1]);
        ks.drawWithState(canvas, paint, bufRect, false, (byte) 0);
      }
    }

    bufRect.set(this.hintRect);
    bufRect.top += this.hintPadding[1];
    bufRect.bottom -= this.hintPadding[3];
    if (this.lowEndMode)
      paint.setColor(SkinTheme.settings.shadowAlpha);
    else
      paint.setColor(hintColor);
    // Baseline at the rect centre plus half the text size, less ImeGlobals.layoutType.
    int verticalOffset = bufRect.centerY() + (hintTextSize >> 1) - ImeGlobals.layoutType;
    // Single characters get an extra x offset from computeKeyWidth; longer strings stay at the
    // centre, since paint aligns text to CENTER.
    if (hintStr.length() == 1)
      offset = ImeGlobals.computeKeyWidth(hintTextSize, hintStr.charAt(0), false);
    canvas.drawText(hintStr, (popupWidth >> 1) + offset, verticalOffset, paint);
  }

  /**
   * Draws bar mode: the bar background over barRect, then the arrow frame unless lowEndMode, then
   * each cell's style and character. It returns early when the bar text style had size 0.
   */
  private final void drawBarCells(Canvas canvas)
  {
    int j;
    if (barTextSize == 0)
      return;

    Rect rect = new Rect();
    KeyEntry tempFrame = this.candidates.animation.getFrame(this.candidates.animation.barIndex);
    CharStyle ks;

    if (tempFrame != null)
    {
      ks = SkinTheme.skinManager.getEntry(tempFrame.endTime);
      if (ks != null)
      {
        rect.set(this.barRect);
        if (lowEndMode)
          drawRoundBackground(canvas, paint, rect);
        else
          ks.drawWithState(canvas, paint, rect, false, (byte) 0);
      }
    }
    if (!this.lowEndMode)
    {
      tempFrame = this.candidates.animation.getFrame(this.candidates.animation.barArrowIndex);
      if (tempFrame != null)
      {
        ks = SkinTheme.skinManager.getEntry(tempFrame.endTime);
        if (ks != null)
        {
          // The arrow is centred on the keyboard midline at barOffsetY, not on the chosen cell.
          rect.left = (ImeGlobals.keyboardRect.centerX() - (tempFrame.pivot[0] >> 1));
          rect.right = (rect.left + tempFrame.pivot[0]);
          rect.top = this.barOffsetY;
          rect.bottom = (this.barOffsetY + tempFrame.pivot[1]);
          ks.drawWithState(canvas, paint, rect, false, (byte) 0);
        }
      }
    }
    paint.setTextSize(barTextSize);
    int verticalOffset = cellRects[0].centerY() + (barTextSize >> 1) - ImeGlobals.layoutType;
    CharStyle cellStyle = SkinTheme.skinManager.getEntry(candidates.animation.cellStyleIndex);
    for (int i = 0; i < cellCount; i++)
    {
      if ((cellStyle != null) && (!this.lowEndMode))
      {
        rect.set(cellRects[i]);
        // Cell backgrounds are inset by layoutType on each side, and the chosen cell is drawn in
        // its selected state.
        rect.left += ImeGlobals.layoutType;
        rect.right -= ImeGlobals.layoutType;
        cellStyle.drawWithState(canvas, paint, rect, i == this.chosenIndex, (byte) 0);
      }
      int textColor;
      if (this.lowEndMode)
        textColor = SkinTheme.settings.shadowAlpha;
      else if (i == this.chosenIndex)
        textColor = this.barChosenColor;
      else
        textColor = this.barColor;
      if (this.lowEndMode)
      {
        // cells other than the chosen one are drawn semi-transparent
        if (i != this.chosenIndex)
          textColor &= 0x88ffffff;
        paint.setColor(textColor);
      }
      else
      {
        paint.setColor(textColor);
      }

      j = 0;
      // Same single-character x adjustment as drawHint, applied to each cell centre.
      if (barChars[i].length() == 1)
          j = ImeGlobals.computeKeyWidth(barTextSize, barChars[i].charAt(0), false);
      canvas.drawText(barChars[i], j + cellRects[i].centerX(), verticalOffset, paint);
    }
  }

  /**
   * super.draw is not called, so only what these helpers paint appears; bar mode with no cells
   * draws nothing.
   */
  @Override
  public final void draw(Canvas canvas) {
    if (this.barMode) {
      if (this.cellCount > 0) {
        drawBarCells(canvas);
        return;
      }
    } else {
      drawHint(canvas);
    }
  }

  public final String getChosenStr()
  {
    if ((this.chosenIndex >= 0) && (this.chosenIndex < this.cellCount))
      return this.barChars[this.chosenIndex];
    return null;
  }

  /**
   * Reads the skin frames: a main hint frame stores both hint frames and runs computeLayout, and a
   * bar frame sets the bar text style, cell width and vertical geometry. Last, it sets lowEndMode
   * and its background colour. It must run before setBarChars, which reads barPadding and barRect.
   */
  public final void init()
  {
    boolean lowEnd = true;
    this.candidates = ImeGlobals.settingsHolder;
    this.hasHintEntry = false;
    KeyEntry hintTemp = null;
    if ((this.candidates != null) && (this.candidates.animation != null))
      hintTemp = this.candidates.animation.getFrame(this.candidates.animation.hintMainIndex);
    if (hintTemp != null)
    {
      this.hasHintEntry = true;
      // hasHintEntry makes refreshCells leave these frames alone.
      this.hintCell = this.candidates.animation.getFrame(this.candidates.animation.hintMainIndex);
      this.hintCellAux = this.candidates.animation.getFrame(this.candidates.animation.hintAuxIndex);
      computeLayout();
    }

    hintTemp = null;
    if ((this.candidates != null) && (this.candidates.animation != null))
      hintTemp = this.candidates.animation.getFrame(this.candidates.animation.barIndex);
    CharStyle hintStyle;
    if (hintTemp != null)
    {
      hintStyle = SkinTheme.skinManager.getEntry(hintTemp.startTime);
      if (hintStyle == null)
      {
        this.barTextSize = 0;
      }
      else
      {
        this.barTextSize = hintStyle.textSize;
        this.barColor = hintStyle.textColor;
        this.barChosenColor = hintStyle.backgroundColor;
      }
      // Each bar cell is a tenth of ImeGlobals.colWidth wide.
      this.cellWidth = (ImeGlobals.colWidth / 10);
      this.barPadding = hintTemp.bounds;
      this.barRect = new Rect();
      // i is the bar body height, j the full frame height, and k = j - i the space above the body.
      int i = hintTemp.pivot[1];
      this.cellInnerHeight = (i - this.barPadding[1] - this.barPadding[3]);
      int j = hintTemp.size[1];
      int k = j - i;
      hintTemp = this.candidates.animation.getFrame(this.candidates.animation.barArrowIndex);
      int i1;
      int i2;
      if (hintTemp != null)
      {
        i1 = hintTemp.pivot[1];
        i2 = hintTemp.size[1];
      }
      else
      {
        i1 = 0;
        // Without an arrow frame, i2 - i1 equals j, so i4 becomes k and barRect.top becomes 0.
        i2 = j;
      }
      int i4;
      // i4 is the smaller of the arrow's space and the bar's space. Example: bar pivot height 40
      // and size 60 give k 20; an arrow with pivot 10 and size 24 gives 14, so barBaseTop 46,
      // barBaseBottom 60, barRect 6..46 and barOffsetY 0.
      if (i2 - i1 < k)
        i4 = i2 - i1;
      else
        i4 = k;
      if (i2 > j)
      {
        this.barBaseTop = (i2 - i4);
        this.barBaseBottom = i2;
      }
      else
      {
        this.barBaseTop = (j - i4);
        this.barBaseBottom = j;
      }
      this.barRect.top = (k - i4);
      this.barRect.bottom = (this.barRect.top + i);
      // barOffsetY changes only when the arrow has height; otherwise it keeps its earlier value.
      if (i1 > 0)
        this.barOffsetY = (i2 - i1 - i4);
    }
    this.lowEndMode = false;
    // lowEndMode ends up true only when skinStyle is above 1 and settings.hasFlag holds for this
    // mask.
    if ((SkinTheme.skinStyle <= 1) || (!SkinTheme.settings.hasFlag(3145760)))
      lowEnd = this.lowEndMode;
    this.lowEndMode = lowEnd;
    if (lowEndMode)
    {
      // The rounded background uses the panel colour, dimmed through CharStyle.dimColor when
      // ImeSettings.hasFlag32 is set.
      this.bgColor = SkinTheme.panelColor;
      if (ImeSettings.hasFlag32)
          this.bgColor = CharStyle.dimColor(this.bgColor);
    }
  }

  /**
   * Splits popupRect's width evenly over cellCount to find the cell under x, and redraws only when
   * the index changes. Example: popupRect 300..500 with 5 cells and x 430 gives 130 / 40 = 3. An x
   * at or beyond either edge picks the end cell and rebuilds popupRect around x.
   */
  public final void lockonCell(int x)
  {
    int k;
    boolean recentre = false;
    if (x <= popupRect.left)
    {
      k = 0;
      recentre = true;
    }
    else if (x < popupRect.right)
    {
      k = (x - popupRect.left) / (popupRect.width() / cellCount);
    }
    else
    {
      k = cellCount - 1;
      recentre = true;
    }
    if (k != chosenIndex)
    {
      chosenIndex = k;
      postInvalidate();
    }
    if (recentre)
      updatePopupRect(x);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    // Closes the popup on action code 4; it returns false, so the event is never consumed here.
    if (event.getAction() == 4)
      dismiss();
    return false;
  }

  /**
   * Hint version of init's bar geometry: it sets the text style, hintRect, the base width and x,
   * and the top, bottom and y offset for the auxiliary frame. Example: pivot height 40 and size
   * height 56 give k 16; an aux frame with pivot 12 and size 20 gives i1 8, so hintBaseTop 48,
   * hintBaseBottom 56 and hintRect 8..48.
   */
  private void computeLayout()
  {
    CharStyle style = SkinTheme.skinManager.getEntry(this.hintCell.startTime);
    if (style == null)
      this.hintTextSize = 0;
    else
    {
      this.hintTextSize = style.textSize;
      this.hintColor = style.textColor;
    }
    this.hintRect = new Rect();
    this.hintPadding = this.hintCell.bounds;
    // hintRect.left stays 0, so the rect spans the frame's pivot width.
    this.hintRect.right = this.hintCell.pivot[0];
    int i = this.hintCell.pivot[1];
    this.hintBaseWidth = this.hintCell.pivot[0];
    this.hintBaseX = this.hintCell.size[0];
    int j = this.hintCell.size[1];
    int k = j - i;
    int m;
    int n;
    int i1;
    if (this.hintCellAux != null)
    {
      this.hintOffsetX = (this.hintCellAux.size[0] - this.hintBaseX);
      m = this.hintCellAux.pivot[1];
      n = this.hintCellAux.size[1];
      i1 = n - m;
    }
    else
    {
      m = 0;
      n = j;
      // Without an aux frame, i1 equals j, so i2 becomes k, hintRect.top 0, and hintOffsetX and
      // hintOffsetY keep their old values.
      i1 = n;
    }
    int i2;
    if (i1 < k)
      i2 = i1;
    else
      i2 = k;
    if (n > j)
    {
      this.hintBaseTop = (n - i2);
      this.hintBaseBottom = n;
    }
    else
    {
      this.hintBaseTop = (j - i2);
      this.hintBaseBottom = j;
    }
    this.hintRect.top = (k - i2);
    this.hintRect.bottom = (this.hintRect.top + i);
    if (m > 0)
      this.hintOffsetY = (i1 - i2);
  }

  public final void dismiss()
  {
    if ((this.popup != null) && (this.popup.isShowing()))
    {
      // Resizes the window to 0 by 0 before dismissing it.
      this.popup.update(0, 0);
      this.popup.dismiss();
    }
  }

  /**
   * Needs the popup from setHintStr or setBarChars. The top is y - popupHeight + popupY, raised
   * further by ImeGlobals.popupWidth, and x is clamped so the popup stays inside 0..keyPosX.
   * Example: popupWidth 100, keyPosX 800, x 750 gives 700.
   */
  public final void updateWin(View anchor, int x, int y)
  {
    if ((anchor == null) || (anchor.getWindowToken() == null) || (!anchor.isShown()))
      return;
    int i = y - this.popupHeight + this.popupY;
    int j = i - ImeGlobals.popupWidth;
    if (this.popupWidth + x > ImeGlobals.keyPosX)
      x = ImeGlobals.keyPosX - this.popupWidth;
    else if (x < 0)
      x = 0;
    if (!this.popup.isShowing())
      this.popup.showAtLocation(anchor, 0, x, j);
    this.popup.update(anchor, x, j, this.popupWidth, this.popupHeight);
    postInvalidate(0, 0, this.popupWidth, this.popupHeight);
  }

  /**
   * Null chars turn bar mode off. Unpacked, each char is one cell; packed, chars 15 plus 17 give
   * the count. The bar is centred on the keyboard and clamped to the left or right edge, where
   * padding may run off-screen. Example: centre 400, 5 cells of 40, padding 10 each side gives
   * width 220 starting at 290.
   */
  public final void setBarChars(char[] chars, boolean packed)
  {
    boolean needLockon;
    int upperBase = 0;
    int leftBase = 0;
    int lowerIdx = 0;
    int middleIdx = 0;
    int gravity;

    ensurePopup();
    if (chars == null) {
      this.barMode = false;
      return;
    }

    this.barMode = true;
    if (packed)
      this.cellCount = (chars[15] + chars[17]);
    else
      this.cellCount = chars.length;

    int bgWidth = this.cellCount * cellWidth + (this.barPadding[0] + this.barPadding[2]);
    if (bgWidth > ImeGlobals.keyPosX)
      bgWidth = ImeGlobals.keyPosX;
    this.popupY = this.barBaseBottom;
    this.popupHeight = this.barBaseTop;
    int keyboardCenter = ImeGlobals.keyboardRect.centerX();
    int halfWidth = bgWidth >> 1;
    this.barChars = new String[this.cellCount];
    int cellLeft = keyboardCenter - halfWidth;
    int cellTop;
    int cellRight;
    int cellBottom;
    if (cellLeft < 0 - this.barPadding[0]) {
      cellLeft = 0 - this.barPadding[0];
      gravity = -1;
      // Packed group starts depend on the clamp side. Centred with chars 16, 17 and 18 of 2, 3 and
      // 1: upper-cased 0, chars 0..4 from 3, chars 10..14 from 5, lower from 6.
      if (packed) {
        int tempLeft = chars[16];
        upperBase = tempLeft;
        middleIdx = tempLeft + chars[18];
        lowerIdx = middleIdx + chars[17];
      }
    }
    else if (keyboardCenter + halfWidth > ImeGlobals.keyPosX + this.barPadding[2])
    {
      cellLeft = ImeGlobals.keyPosX + this.barPadding[2] - bgWidth;
      gravity = 1;
      if (packed) {
        int tempLeft = chars[17];
        upperBase = tempLeft + chars[17];
        leftBase = upperBase + chars[18];
        lowerIdx = tempLeft;
      }
    }
    else {
      gravity = 0;
      if (packed) {
        leftBase = chars[17];
        upperBase = leftBase + chars[16];
        lowerIdx = upperBase + chars[18];
      }
    }
    this.barRect.left = cellLeft;
    this.barRect.right = (cellLeft + bgWidth);
    int center = ImeGlobals.keyboardRect.centerX();
    this.cellRects = new Rect[this.cellCount];
    cellLeft = this.barRect.left + this.barPadding[0];
    cellTop = this.barPadding[1];
    cellRight = cellLeft + this.cellWidth;
    cellBottom = cellTop + this.cellInnerHeight;
    for (int j = 0; j < this.cellCount; j++)
    {
      this.cellRects[j] = new Rect(cellLeft, cellTop, cellRight, cellBottom);
      cellLeft += this.cellWidth;
      cellRight += this.cellWidth;
    }
    this.chosenIndex = -1;
    // Packed input picks the first chars 0..4 cell, or else the first chars 10..14 cell, and locks
    // on only when both groups are empty. Unpacked input starts at the clamped edge or the middle.
    if (packed)
      if (chars[16] > 0)
      {
        needLockon = false;
        this.chosenIndex = leftBase;
      }
      else if (chars[18] > 0)
      {
        needLockon = false;
        this.chosenIndex = upperBase;
      }
      else
      {
        needLockon = true;
        this.chosenIndex = (this.cellCount - 1 >> 1);
      }
    else
    {
      needLockon = true;
      if (gravity == -1)
        this.chosenIndex = 0;
      else if (gravity == 1)
        this.chosenIndex = (this.cellCount - 1);
      else
        this.chosenIndex = (this.cellCount - 1 >> 1);
    }
    // popupRect is built around the keyboard centre, and lockonCell then works out the index again
    // from that same x.
    updatePopupRect(ImeGlobals.keyboardRect.centerX());

    if (needLockon)
      lockonCell(center);
    if (!packed)
      for (int k = 0; k < this.cellCount; k++)
      {
        cellLeft = chars[k];
        this.barChars[k] = String.valueOf((char) cellLeft);
      }
    else
      // chars 0..4, 5..9 (also added upper-cased) and 10..14 fill their own index ranges
      for (int k = 0; k < 5; k++)
      {
        cellLeft = chars[k];
        if (cellLeft != 0)
        {
          this.barChars[leftBase] = String.valueOf((char) cellLeft);
          leftBase++;
        }
        int m = chars[(5 + k)];
        if (m != 0)
        {
          this.barChars[lowerIdx] = String.valueOf((char) m);
          lowerIdx++;
          // Subtracting 32 gives the upper-case form for ASCII lower-case letters.
          this.barChars[middleIdx] = String.valueOf((char) (m - 32));
          middleIdx++;
        }
        cellTop = chars[(10 + k)];
        if (cellTop != 0)
        {
          this.barChars[upperBase] = String.valueOf((char) cellTop);
          upperBase++;
        }
      }
  }

   /**
    * Creates the popup holding this view once, with no animation, no background drawable, and no
    * touch handling of its own.
    */
   private void ensurePopup()
   {
     if (this.popup == null)
     {
       this.popup = new PopupWindow(this);
       this.popup.setAnimationStyle(0);
       this.popup.setBackgroundDrawable(null);
       this.popup.setTouchable(false);
     }
   }

   /**
    * Runs only when init found no main hint frame. Per-key frames exist for
    * handwritingKey.type 0..4. Any other index leaves both frames null and keeps the previous
    * layout. cellAuxIndexes is indexed by the same key.
    */
   private final void refreshCells()
   {
     if (this.hasHintEntry == true)
       return;

     this.hintCellAux = null;
     this.hintCell = null;
     switch (KeymapState.handwritingKey.type) {
       default:
         return;
       case 0:
       case 1:
       case 2:
       case 3:
       case 4:
         if (this.candidates.animation.cellIndexes != null)
         {
           this.hintCell =
             this.candidates.animation.getFrame(this.candidates.animation.cellIndexes[KeymapState.handwritingKey.type]);
           this.hintCellAux =
             this.candidates.animation.getFrame(this.candidates.animation.cellAuxIndexes[KeymapState.handwritingKey.type]);
           if (this.hintCell != null)
             computeLayout();
         }
         break;
     }
   }

   public final void setHintStr(String str)
   {
     // Width is the measured text plus left and right padding, never less than the frame's pivot
     // width. Example: text 120 with padding 10 and 10 gives 140 against a base of 80. popupWidth
     // keeps its old value when hintStr is null or the text size is 0.
     ensurePopup();
     this.hintStr = str;
     this.barMode = false;
     if (this.candidates != null)
       refreshCells();

     if ((this.hintStr != null) && (this.hintTextSize > 0))
     {
       this.paint.setTextSize(this.hintTextSize);
       int i = (int)this.paint.measureText(this.hintStr);
       if (i + this.hintPadding[0] + this.hintPadding[2] > this.hintBaseWidth)
         this.popupWidth = (i + this.hintPadding[0] + this.hintPadding[2]);
       else
         this.popupWidth = this.hintBaseWidth;
     }
     if (this.hintStr != null)
       this.popupHeight = this.hintBaseTop;
     // popupX and popupY are taken from the hint bases even when hintStr is null.
     this.popupX = this.hintBaseX;
     this.popupY = this.hintBaseBottom;
   }

   public HintView(Context context)
   {
     super(context);
     this.paint = new Paint();
     // drawText receives centre x values, which depends on this CENTER alignment.
     this.paint.setTextAlign(Paint.Align.CENTER);
     this.paint.setStyle(Paint.Style.FILL);
     this.paint.setAntiAlias(true);
   }
}
