/*
 * Shows an editing-key popup with an arrow and turns taps on its keys into editing codes sent to
 * the input context. computeHeight picks a layout mode from the space above the host and the
 * locked flag. onLayoutDone then builds the key order and gives each key a draw rectangle and a
 * touch rectangle. onDraw paints those rectangles from one shared skin. Touch events go through
 * handleTouch, which tracks the pressed key, repeats some keys while held through run, and commits
 * on release. refreshKeyTypes swaps keys between their normal and selection variants so that the
 * icons follow the context's selection state.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

/**
 * Popup panel of editing keys, laid out as a grid in modes 1 to 4 and as a grid plus a directional
 * cluster in mode 5. It is also the Runnable posted to the view for key repeat.
 */
public class EditPanelPopup extends ArrowPopup implements Runnable {
  /**
   * Key ids in display order; a position in this array is the "index" used by getKey, pressedIndex
   * and pressedIndex2.
   */
  private int[] keyCodes;
  /**
   * Maps each key id to its cell, so a lookup by id finds the same cell no matter where that id
   * sits in keyCodes.
   */
  private SparseArray<KeyCell> keyCells;
  /**
   * 0 after loadResources, then 1 to 5 as chosen by computeHeight; it picks both the key order and
   * the layout.
   */
  private int panelMode;
  /**
   * Set when the last committed key was one of the repeatable arrow-style keys; onDismiss reads
   * it.
   */
  private boolean showingSubPanel;
  /**
   * Position pressed at touch down, or -1 when nothing is pressed or the finger has slid off that
   * key; the repeat loop stops once it is negative.
   */
  private int pressedIndex2;
  private Paint paint;
  private NinePatch normalBackground;
  private NinePatch pressedBackground;
  /**
   * Scale applied to skin icon bitmaps before they are centred in a key.
   */
  private float densityScale;
  private NinePatchImage skin;
  /**
   * srcRect and dstRect are scratch rectangles reused on every draw so that painting allocates
   * nothing per key.
   */
  private Rect srcRect;
  private Rect dstRect;
  /**
   * Left column area in mode 5 that holds the directional cluster; drawKeys fills it with the
   * normal key background.
   */
  private Rect innerRect;

  public EditPanelPopup(KeymapPopupView editpanelpopupview) {
    super(editpanelpopupview);
  }

  /**
   * Fills a row-major grid inside bg with count keys from keyCodes starting at startIndex. Padding
   * and margin are in dp and are scaled by screen density.
   */
  private void layoutKeys(int row, int col, int padding, int margin, Rect bg,
                          int startIndex, int count) {
    int halfpadding = (int)((float)padding * ImeGlobals.screenDensity);
    int margin2 = (int)((float)margin * ImeGlobals.screenDensity);
    // Example at density 2 with a 300-wide bg, margin 7, padding 1 and 6 columns: margin2=14 and
    // halfpadding=2, so width=300-28-10=262, kwidth=43, leftover=4, and the grid is shifted right
    // by 2 to centre it.
    int width = bg.width() - (margin2 << 1) - (col - 1) * halfpadding;
    int kwidth = width / col;
    int leftover = width % col;
    int height = bg.height() - (margin2 << 1) - (row - 1) * halfpadding;
    int kheight = height / row;
    int vleftover = height % row;
    int kindex = 1;
    int rindex = 1;
    for (int index = startIndex; index < startIndex + count; index++) {
      Rect key = new Rect();
      key.left = bg.left + margin2 + (kindex - 1) * (halfpadding + kwidth) + (leftover >> 1);
      key.top = bg.top + margin2 + (rindex - 1) * (halfpadding + kheight) + (vleftover >> 1);
      key.right = key.left + kwidth;
      key.bottom = key.top + kheight;
      KeyCell cell = keyCells.get(keyCodes[index]);
      if (cell != null) {
        // Draw and hit rectangles are one shared object here, so drawKeys copies drawRect before
        // offsetting it so that the hit area is not moved.
        cell.drawRect = key;
        cell.hitRect = key;
      }
      kindex++;
      if (kindex > col) {
        kindex = 1;
        rindex++;
      }
    }
  }

  /**
   * Returns false only while the point is still on the key pressed at touch down. When the point
   * has left that key it clears pressedIndex2, so every later move or release counts as outside
   * and the press is cancelled.
   */
  private final boolean isPointerOutsidePressed(int pointerX, int pointerY) {
    if (pressedIndex2 >= 0 && pressedIndex2 < keyCodes.length) {
      KeyCell key = getKey(pressedIndex2);
      if (key != null) {
        if (key.hitRect.contains(pointerX, pointerY))
          return false;
        else
          pressedIndex2 = -1;
      }
    }
    return true;
  }

  /**
   * Scans keys in display order and returns the first position whose hit rectangle holds the
   * point, or -1. The result is also stored in pressedIndex, so it becomes the highlighted key.
   */
  private final int findKeyAt(int x, int y) {
    pressedIndex = -1;
    if (keyCodes != null && keyCodes.length > 0) {
      for (int i = 0; i < keyCodes.length; i++) {
        KeyCell key = getKey(i);
        if (key.hitRect != null && key.hitRect.contains(x, y)) {
          if (pressedIndex != i)
            pressedIndex = i;
          break;
        }
      }
    }
    return pressedIndex;
  }

  /**
   * Only for the pressed key in mode 5, swaps a type between its normal form (3 to 8) and its
   * selection form (15 to 20) so that the icon flips while pressed. For example, type 17 maps to 5
   * and type 5 maps to 17.
   */
  private final int remapKeyForMode(int index, int keyType) {
    if (index == pressedIndex && panelMode == 5) {
      switch (keyType) {
        case 3: // '\003'
          keyType = 15;
          break;
        case 4: // '\004'
          return 16;
        case 5: // '\005'
          return 17;
        case 6: // '\006'
          return 18;
        case 7: // '\007'
          return 19;
        case 8: // '\b'
          return 20;
        case 15: // '\017'
          return 3;
        case 16: // '\020'
          return 4;
        case 17: // '\021'
          return 5;
        case 18: // '\022'
          return 6;
        case 19: // '\023'
          return 7;
        case 20: // '\024'
          return 8;
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        default:
          return keyType;
      }
    }
    return keyType;
  }

  /**
   * The index here is a key id looked up in keyCells, not a display position.
   */
  private final void setKeyType(int index, int keyType) {
    if (keyCells != null) {
      KeyCell cell = keyCells.get(index);
      if (cell != null)
        cell.keyType = keyType;
    }
  }

  /**
   * In mode 5, the arrow and centre key types are painted by stretching skin pieces 21 to 24 over
   * the key. All other keys use the nine-patch backgrounds, pressed or normal.
   */
  private final void drawKeyBackground(Canvas canvas, Rect draw, int index) {
    NinePatch bg = null;
    if (panelMode == 5) {
      KeyCell key = getKey(index);
      if (key == null) {
        return;
      }
      switch (key.keyType) {
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
          // Piece 23 is the normal arrow background and 24 is the pressed one; types 10 and 14 use
          // 21 when normal and 22 when pressed.
          int nindex = 23;
          if (pressedIndex >= 0 && index == pressedIndex)
            if (key.keyType == 10 || key.keyType == 14)
              nindex = 22;
            else
              nindex = 24;
          else if (key.keyType == 10 || key.keyType == 14)
            nindex = 21;
          Bitmap bitmap = skin.pieces[nindex].bitmap;
          srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
          canvas.drawBitmap(bitmap, srcRect, draw, paint);
          return;
        case 9: // '\t'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        default:
          if (pressedIndex >= 0 && index == pressedIndex)
            bg = pressedBackground;
          else
            bg = normalBackground;
          break;
      }
    } else {
      if (pressedIndex >= 0 && index == pressedIndex)
        bg = pressedBackground;
      else
        bg = normalBackground;
    }
    bg.draw(canvas, draw);
  }

  /**
   * The icon's skin piece index equals its possibly remapped key type. The icon is scaled and
   * centred, so with densityScale 1.5, a 40x30 bitmap and a key centred at (100,50), it lands at
   * left 70, top 28, size 60x45.
   */
  private final void drawKeyIcon(Canvas canvas, Rect draw, int index) {
    KeyCell key = getKey(index);
    if (key != null) {
      int keyType = remapKeyForMode(index, key.keyType);
      Bitmap bitmap = skin.pieces[keyType].bitmap;
      srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
      int dstw = (int)((float)srcRect.width() * densityScale);
      int dsth = (int)((float)srcRect.height() * densityScale);
      int dstl = draw.centerX() - (dstw >> 1);
      int dstt = draw.centerY() - (dsth >> 1);
      dstRect.set(dstl, dstt, dstl + dstw, dstt + dsth);
      // In mode 5, icons are nudged by about one density unit: types 3 and 15 go left and down, 4
      // and 16 go right and down, and the other arrow types go straight down.
      if (panelMode == 5) {
        int margin = (int)ImeGlobals.screenDensity;
        switch (keyType) {
          case 15: // '\017'
          case 3: // '\003'
            dstRect.offset(-margin, margin);
            break;
          case 16: // '\020'
          case 4: // '\004'
            dstRect.offset(margin, margin);
            break;
          case 17: // '\021'
          case 18: // '\022'
          case 19: // '\023'
          case 20: // '\024'
          case 5: // '\005'
          case 6: // '\006'
          case 7: // '\007'
          case 8: // '\b'
            dstRect.offset(0, margin);
            break;
          case 9: // '\t'
          case 10: // '\n'
          case 11: // '\013'
          case 12: // '\f'
          case 13: // '\r'
          default:
            break;
        }
      }
      canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }
  }

  /**
   * Only key types 2 to 6 and 15 to 18 repeat while held; run sends their codes.
   */
  private final boolean isRepeatable(int index) {
    if (index >= 0 && keyCodes != null && keyCodes.length > index) {
      KeyCell key = getKey(index);
      if (key != null) {
        switch (key.keyType) {
          case 2: // '\002'
          case 3: // '\003'
          case 4: // '\004'
          case 5: // '\005'
          case 6: // '\006'
          case 15: // '\017'
          case 16: // '\020'
          case 17: // '\021'
          case 18: // '\022'
            return true;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Maps a display position to its cell through keyCodes; out-of-range positions and missing
   * arrays give null.
   */
  private final KeyCell getKey(int index) {
    if (index >= 0 && keyCodes != null && index < keyCodes.length && keyCells != null) {
      return keyCells.get(keyCodes[index]);
    }
    return null;
  }

  /**
   * The mode 5 backdrop is drawn before any key so that the side keys sit on it.
   */
  private final void drawKeys(Canvas canvas) {
    if (panelMode == 5 && innerRect != null && !innerRect.isEmpty()) {
      normalBackground.draw(canvas, innerRect);
    }
    Rect drawRect = new Rect();
    for (int i = 0; i < keyCodes.length; i++) {
      KeyCell key = getKey(i);
      if (key != null && key.drawRect != null) {
        // The key is copied into the reused rectangle and shifted up by the scroll offset, which
        // leaves the stored drawRect untouched.
        drawRect.set(key.drawRect);
        drawRect.offset(0, -scrollOffset);
        drawKeyBackground(canvas, drawRect, i);
        drawKeyIcon(canvas, drawRect, i);
      }
    }
  }

  /**
   * Action 0 is down, 1 is up and anything else is treated as a move. The y value is moved into
   * panel space by subtracting the scroll offset before any hit test.
   */
  private final void handleTouch(int action, int x, int y) {
    int y2 = y - scrollOffset;
    switch (action) {
      case 0:
        if (popupRect.contains(x, y2)) {
          pressedIndex2 = findKeyAt(x, y2);
          if (pressedIndex2 >= 0 && isRepeatable(pressedIndex2)) {
            // The first repeat fires 500 ms after the press; run then reposts itself with shorter
            // delays.
            view.postDelayed(this, 500L);
          }
        }
        break;
      default:
        // A move only updates the highlight while the finger stays on the key pressed at down;
        // sliding off cancels the press for good.
        if (popupRect.contains(x, y2) && !isPointerOutsidePressed(x, y2)) {
          findKeyAt(x, y2);
        }
        break;
      case 1:
        // Any pending repeat is cancelled first, so a held key sends one code per repeat tick plus
        // one more here on release.
        view.removeCallbacks(this);
        if (popupRect.contains(x, y2)) {
          if (!isPointerOutsidePressed(x, y2)) {
            findKeyAt(x, y2);
            commitKey();
          } else {
            pressedIndex = -1;
          }
        } else {
          // Releasing outside the popup dismisses it and skips the redraw.
          view.dismiss();
          return;
        }
    }
    view.postInvalidate();
  }

  /**
   * Lays out the mode 5 directional cluster in the left column: key 5 on top, key 10 large in the
   * middle with keys 3 and 4 beside it, key 6 below, and keys 8 and 7 in the bottom corners. It
   * needs all seven ids in keyCells, which the mode 5 order supplies.
   */
  private void layoutSideKeys(int padding, int gap, int margin) {
    int margin2 = (int)((float)margin * ImeGlobals.screenDensity);
    int gap2 = (int)((float)gap * ImeGlobals.screenDensity);
    innerRect = new Rect(popupRect);
    innerRect.left += margin2;
    // The column ends at the left edge plus the side width, inset by the margin and pulled back by
    // the gap.
    innerRect.right = (popupRect.left + padding) + (margin2 - gap2);
    innerRect.top += margin2;
    innerRect.bottom -= margin2;
    int marginW = (int)(5F * ImeGlobals.screenDensity);
    int marginH = (int)(37F * ImeGlobals.screenDensity);
    int centerH = (int)(68F * ImeGlobals.screenDensity);
    // Space left after three small keys, one centre key and 40 dp. For example, at density 1 with
    // an inner height of 300: 300-111-68-40=81, so the cluster starts 8+40 below the top.
    int verticalSpace = (int)((float)(innerRect.height() - marginH * 3 - centerH) - 40F * ImeGlobals.screenDensity);
    int key;
    int verticalStartY = innerRect.top + (int)(8F * ImeGlobals.screenDensity) + (verticalSpace > 0 ? verticalSpace >> 1 : 0);
    int splitX1 = 0;
    int splitX2 = 0;

    // top center key
    key = 5;
    splitX1 = innerRect.centerX();
    KeyCell upKey = keyCells.get(key);
    upKey.drawRect = new Rect(splitX1 - (marginH >> 1), verticalStartY, splitX1 + (marginH >> 1), verticalStartY + marginH);
    // Hit rectangles are separate copies grown by marginW on each side, making small keys easier
    // to hit than they look.
    upKey.hitRect = new Rect(upKey.drawRect);
    upKey.hitRect.top -= marginW;
    upKey.hitRect.left -= marginW;
    upKey.hitRect.right += marginW;
    upKey.hitRect.bottom += marginW;
    verticalStartY += marginH + marginW;

    // large center key
    key = 10;
    KeyCell centerKey = keyCells.get(key);
    centerKey.drawRect = new Rect(splitX1 - (centerH >> 1), verticalStartY, splitX1 + (centerH >> 1), verticalStartY + centerH);
    // The centre key is not enlarged, because its grown area would overlap the side keys.
    centerKey.hitRect = new Rect(centerKey.drawRect);

    // left of the center key
    key = 3;
    splitX1 = innerRect.centerX() - (centerH >> 1) - marginW;
    KeyCell midLeftKey = keyCells.get(key);
    // Side keys are centred vertically on the centre key: top offset (68-37)/2 dp.
    midLeftKey.drawRect = new Rect(splitX1 - marginH, verticalStartY + (centerH - marginH >> 1), splitX1, verticalStartY + (centerH + marginH >> 1));

    midLeftKey.hitRect = new Rect(midLeftKey.drawRect);
    midLeftKey.hitRect.top -= marginW;
    midLeftKey.hitRect.left -= marginW;
    midLeftKey.hitRect.right += marginW;
    midLeftKey.hitRect.bottom += marginW;

    // right of the center key
    key = 4;
    splitX2 = innerRect.centerX() + (centerH >> 1) + marginW;
    KeyCell midRightKey = keyCells.get(key);
    midRightKey.drawRect = new Rect(splitX2, verticalStartY + (centerH - marginH >> 1), splitX2 + marginH, verticalStartY + (centerH + marginH >> 1));
    midRightKey.hitRect = new Rect(midRightKey.drawRect);
    midRightKey.hitRect.top -= marginW;
    midRightKey.hitRect.left -= marginW;
    midRightKey.hitRect.right += marginW;
    midRightKey.hitRect.bottom += marginW;

    // verticalStartY is not advanced past key 6. Without spare room, keys 8 and 7 therefore share
    // key 6's row.
    verticalStartY += centerH + marginW;

    // bottom center key
    key = 6;
    splitX1 = innerRect.centerX();
    KeyCell rightShiftKey = keyCells.get(key);
    rightShiftKey.drawRect = new Rect(splitX1 - (marginH >> 1), verticalStartY, splitX1 + (marginH >> 1), verticalStartY + marginH);
    rightShiftKey.hitRect = new Rect(rightShiftKey.drawRect);
    rightShiftKey.hitRect.top -= marginW;
    rightShiftKey.hitRect.left -= marginW;
    rightShiftKey.hitRect.right += marginW;
    rightShiftKey.hitRect.bottom += marginW;

    // with room to spare, the bottom corner keys move down to the panel's bottom
    if (verticalStartY + (marginH >> 1) < innerRect.bottom - (int)(ImeGlobals.screenDensity * 14F) - marginH) {
      verticalStartY = (innerRect.bottom - (int)(14F * ImeGlobals.screenDensity) - marginH - (verticalSpace > 0 ? verticalSpace >> 1 : 0));
    }

    // bottom left key
    key = 8;
    splitX1 = innerRect.centerX() - (centerH >> 1) - marginW;
    KeyCell leftShiftKey = keyCells.get(key);
    leftShiftKey.drawRect = new Rect(splitX1 - marginH, verticalStartY, splitX1, verticalStartY + marginH);
    leftShiftKey.hitRect = new Rect(leftShiftKey.drawRect);
    leftShiftKey.hitRect.top -= marginW;
    leftShiftKey.hitRect.left -= marginW;
    leftShiftKey.hitRect.right += marginW;
    leftShiftKey.hitRect.bottom += marginW;
    // bottom right key
    key = 7;
    splitX2 = innerRect.centerX() + (centerH >> 1) + marginW;
    KeyCell rightControlKey = keyCells.get(key);
    rightControlKey.drawRect = new Rect(splitX2, verticalStartY, splitX2 + marginH, verticalStartY + marginH);
    rightControlKey.hitRect = new Rect(rightControlKey.drawRect);
    rightControlKey.hitRect.top -= marginW;
    rightControlKey.hitRect.left -= marginW;
    rightControlKey.hitRect.right += marginW;
    rightControlKey.hitRect.bottom += marginW;
  }

  /**
   * Sends the code for the pressed key's type and bumps a usage counter. Selection variants 14 to
   * 20 share the action of their normal types. Non-arrow keys then refresh key types, because the
   * action may have changed selection mode.
   */
  private final void commitKey() {
    if (pressedIndex >= 0) {
      showingSubPanel = false;
      KeyCell key = getKey(pressedIndex);
      if (key != null) {
        switch (key.keyType) {
          case 1: // '\001'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)48);
            imeContext.finishComposing(39);
            refreshKeyTypes();
            break;
          case 2: // '\002'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)46);
            imeContext.finishComposing(36);
            refreshKeyTypes();
            break;
          case 3: // '\003'
          case 15: // '\017'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)26);
            // Only the four repeatable arrow commits set this flag, which onDismiss uses to decide
            // which code to send.
            showingSubPanel = true;
            imeContext.finishComposing(51);
            break;
          case 4: // '\004'
          case 16: // '\020'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)28);
            showingSubPanel = true;
            imeContext.finishComposing(52);
            break;
          case 5: // '\005'
          case 17: // '\021'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)22);
            showingSubPanel = true;
            imeContext.finishComposing(49);
            break;
          case 6: // '\006'
          case 18: // '\022'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)24);
            showingSubPanel = true;
            imeContext.finishComposing(50);
            break;
          case 7: // '\007'
          case 19: // '\023'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)52);
            imeContext.finishComposing(43);
            refreshKeyTypes();
            break;
          case 8: // '\b'
          case 20: // '\024'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)50);
            imeContext.finishComposing(42);
            refreshKeyTypes();
            break;
          case 9: // '\t'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)20);
            imeContext.finishComposing(46);
            // Type 9 also closes the keymap popup after sending its code.
            ImeGlobals.keymapPopup.dismiss();
            break;
          case 10: // '\n'
          case 14: // '\016'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)12);
            imeContext.finishComposing(61);
            refreshKeyTypes();
            break;
          case 11: // '\013'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)16);
            imeContext.finishComposing(45);
            refreshKeyTypes();
            break;
          case 12: // '\f'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)18);
            imeContext.finishComposing(44);
            refreshKeyTypes();
            break;
          case 13: // '\r'
            ImeGlobals.featureFlags.incrementSecondaryShort((short)14);
            imeContext.finishComposing(47);
            refreshKeyTypes();
            break;
        }
      }
    }
    // The highlight is always cleared, even when no key or an unknown type was pressed.
    pressedIndex = -1;
  }

  /**
   * Moves the seven cluster keys (ids 10 and 3 to 8) between their normal types and selection
   * types 14 to 20, following the context's selectMode.
   */
  private final void refreshKeyTypes() {
    if (imeContext.selectMode) {
      setKeyType(10, 14);
      setKeyType(3, 15);
      setKeyType(4, 16);
      setKeyType(5, 17);
      setKeyType(6, 18);
      setKeyType(7, 19);
      setKeyType(8, 20);
    } else {
      setKeyType(10, 10);
      setKeyType(3, 3);
      setKeyType(4, 4);
      setKeyType(5, 5);
      setKeyType(6, 6);
      setKeyType(7, 7);
      setKeyType(8, 8);
    }
  }

  /**
   * Picks the key ids for the current mode: 10 in modes 1 and 2, 12 in modes 3 and 4, and 13 in
   * mode 5. Any other mode leaves keyCodes null and keeps the existing keyCells.
   */
  private final void buildKeyOrder() {
    int order[] = null;
    switch (panelMode) {
      case 1: // '\001'
      case 2: // '\002'
        order = new int[] { 10, 3, 4, 5, 6, 13, 11, 9, 12, 2 };
        break;
      case 3: // '\003'
      case 4: // '\004'
        order = (new int[] { 3, 4, 5, 6, 8, 7, 10, 13, 11, 9, 12, 2 });
        break;
      case 5: // '\005'
        order = (new int[] { 13, 2, 11, 1, 12, 9, 10, 3, 4, 5, 6, 8, 7 });

    }
    // Each cell starts with its type equal to its id, so icons show normal forms until
    // refreshKeyTypes runs.
    keyCodes = order;
    if(keyCodes != null && keyCodes.length > 0){
      keyCells = new SparseArray<>();
      for(int i = 0; i < keyCodes.length; i++){
        keyCells.put(keyCodes[i],new KeyCell(keyCodes[i]));
      }
    }

  }

  @Override
  protected void onTouchDown(int pointerX, int pointerY) {
    handleTouch(0, pointerX, pointerY);
  }

  @Override
  protected void onTouchMove(int pointerX, int pointerY) {
    handleTouch(2, pointerX, pointerY);
  }

  @Override
  protected void onTouchUp(int pointerX, int pointerY) {
    handleTouch(1, pointerX, pointerY);
  }

  /**
   * Sets arrowUp and panelMode and returns the height, which is capped by the space above the host
   * minus 4.5 dp. Example at density 2, locked: hostY 400 gives realY 391 ≥ 350, so mode 5 takes
   * the full 391; hostY 200 gives realY 191, the cap 188 fits, so mode 1 with height 188.
   */
  @Override
  protected int computeHeight(int hostY) {
    int realY = (int)((float)hostY - 4.5F * ImeGlobals.screenDensity);
    int maxH = 0;
    if (ImeGlobals.isLocked) {
      if (realY >= (int)(175F * ImeGlobals.screenDensity)) {
        arrowUp = true;
        panelMode = 5;
        maxH = realY;
      } else {
        maxH = (int)(94F * ImeGlobals.screenDensity);
        arrowUp = realY >= maxH;
        panelMode = !arrowUp ? 2 : 1;
      }
    } else {
      maxH = (int)(94F * ImeGlobals.screenDensity);
      arrowUp = realY >= maxH;
      panelMode = arrowUp ? 3 : 4;
    }
    // In mode 5, maxH equals realY, so the whole space above the host is used.
    return Math.min(maxH, realY);
  }

  /**
   * Loads the skin and both nine-patch backgrounds and resets press state. panelMode returns to 0
   * until computeHeight sets it.
   */
  @Override
  protected void loadResources() {
    skin = new NinePatchImage();
    skin.loadFromAsset("edit_panel");
    showingSubPanel = false;
    pressedIndex2 = -1;
    Bitmap bitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.edit_panel_key_normal);
    normalBackground = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
    Bitmap pressedBmp = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.edit_panel_key_selected);
    pressedBackground = new NinePatch(pressedBmp, pressedBmp.getNinePatchChunk(), null);
    paint = new Paint();
    densityScale = FileHelper.getScaleFactor();
    srcRect = new Rect();
    dstRect = new Rect();
    panelMode = 0;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawBackground(canvas);
    drawKeys(canvas);
  }

  /**
   * When a swipe is in progress this sends one of two codes. Code 111 is sent only if the last
   * commit was an arrow key and the active hand session has something pending; otherwise code 110
   * is sent.
   */
  @Override
  public final void onDismiss() {
    boolean swiping = CandidateDrawer.isSwiping();
    if (imeContext.handSession != null && showingSubPanel && imeContext.handSession.isActive()) {
      boolean hasSwipeAction = imeContext.handSession.hasPending();
      if (swiping && hasSwipeAction) {
        imeService.imeController.finishComposing(111);
        return;
      }
    }
    if (swiping) {
      imeService.imeController.finishComposing(110);
    }
  }

  /**
   * Icons are drawn with partial alpha 170 when ImeSettings.hasFlag32 is set, otherwise opaque.
   * The horizontal bounds come from the global popup values, inset by 2 dp.
   */
  @Override
  protected void setupLayout() {
    paint.setColor(-1);
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);
    if (ImeSettings.hasFlag32)
      paint.setAlpha(170);
    else
      paint.setAlpha(255);
    popupRect.left = (int)(2F * ImeGlobals.screenDensity) + ImeGlobals.popupY;
    popupRect.right = ImeGlobals.popupOffset - (int)(2F * ImeGlobals.screenDensity);
  }

  /**
   * Relies on panelMode from computeHeight. Locked mode yields modes 1, 2 or 5, so the 5-column
   * grid fits the 10 keys of modes 1 and 2, and the 6-column grid fits the 12 keys of modes 3 and
   * 4.
   */
  @Override
  protected void onLayoutDone() {
    buildKeyOrder();
    if (keyCodes != null) {
      switch (panelMode) {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        {
          int row = 2;
          int col = 6;
          if (ImeGlobals.isLocked)
            col = 5;
          layoutKeys(row, col, 1, 7, popupRect, 0, keyCodes.length);
          break;
        }
        case 5: // '\005'
        {
          // The right 11/24 of the popup holds a 3x2 grid of the first six ids (13, 2, 11, 1, 12,
          // 9). The left 13/24 holds the cluster; for example, a 480-wide popup gives a 260-wide
          // column.
          int sideWidth = popupRect.width() * 13 / 24;
          int row = 3;
          int col = 2;
          int padding = 3;
          int margin = 5;
          Rect bg = new Rect(popupRect);
          bg.left += sideWidth;
          layoutKeys(row, col, padding, margin, bg, 0, 6);
          layoutSideKeys(sideWidth, padding, margin);
          break;
        }
      }
    }
  }

  /**
   * Drops key data, paint, backgrounds and skin; loadResources must run again before drawing.
   */
  @Override
  protected void clearResources() {
    keyCodes = null;
    if(keyCells != null){
      keyCells.clear();
      keyCells = null;
    }
    paint = null;
    normalBackground = null;
    pressedBackground = null;
    if (skin != null) {
      skin.clean();
      skin = null;
    }
    srcRect = null;
    dstRect = null;
  }


  /**
   * One key: drawRect is where it is painted and hitRect is where touches count; the two may be
   * the same object. keyType selects both icon and action and starts as the key id.
   */
  class KeyCell{
    Rect drawRect;
    Rect hitRect;
    int keyType;
    KeyCell(int keyType){
      this.keyType = keyType;
    }
  }

  // Repeats the held key while it stays pressed.
  @Override
  public void run() {
    if(imeContext == null)
      return;
    // Each tick resends the held key's code and reposts itself: every 63 ms for type 2 and every
    // 200 ms for arrow types.
    if (pressedIndex2 >= 0) {
      int delay = 0;
      KeyCell cell = getKey(pressedIndex2);
      if(cell != null) {
        switch (cell.keyType) {
          case 2: // '\002'
            imeContext.finishComposing(36);
            delay = 63;
            break;
          case 3: // '\003'
          case 15: // '\017'
            imeContext.finishComposing(51);
            delay = 200;
            break;
          case 4: // '\004'
          case 16: // '\020'
            imeContext.finishComposing(52);
            delay = 200;
            break;
          case 5: // '\005'
          case 17: // '\021'
            imeContext.finishComposing(49);
            delay = 200;
            break;
          case 6: // '\006'
          case 18: // '\022'
            imeContext.finishComposing(50);
            delay = 200;
            break;
        }
      }
      // A zero delay, which happens when the cell is missing or its type does not repeat, ends the
      // loop.
      if(delay > 0)
        view.postDelayed(this,delay);
    }
  }
}
