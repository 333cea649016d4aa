/*
 * Shows a keyboard bubble with a main label, an optional suffix line and two buttons, plus an
 * arrow bitmap that points up or down. setupLayout and loadResources fill the button metrics, text
 * size and paint that computeHeight reads. computeHeight picks the bubble height and arrow
 * direction, and onLayoutDone uses both to place popupRect, the buttons and the text bounds. Much
 * of the input is read from ImeGlobals. A touch down records the region that was hit in touchArea,
 * and onDraw reads it to pick the pressed button patch. A touch up acts on that recorded region.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

import java.io.IOException;

public final class KeymapBubblePopup extends ArrowPopup {
  /**
   * Region codes kept in touchArea, where 0 means no region.
   */
  private static final byte BUBBLE_TOUCH_EDIT_BTN = 1;
  private static final byte BUBBLE_TOUCH_CLOSE_BTN = 2;
  private static final byte BUBBLE_TOUCH_ARROW = 3;
  private static final byte BUBBLE_TOUCH_TEXT_AREA = 4;

  private Paint paint;
  private NinePatch buttonNormalPatch;
  private NinePatch buttonPressedPatch;
  private String leftButtonLabel;
  private String rightButtonLabel;
  private Rect textBounds;
  private Rect leftButtonRect;
  private Rect rightButtonRect;
  private Rect anchorRect;
  private int buttonWidth;
  private int buttonHeight;
  private int padding;
  private int maxBubbleHeight;
  private int textSize;
  private int textColor;

  // Popup height
  private int bubbleHeight;

  /**
   * Written only by updateTouchArea, so it keeps its value until the next touch down.
   */
  private byte touchArea = 0;
  // Main text content
  private String mainLabel =
      ImeGlobals.dataMode == 1
          ? ImeGlobals.pendingKey
          : imeService.getString(R.string.bubble_default_text);
  /**
   * Underlining starts on only in dataMode 1, where the label is the pending key; onLayoutDone can
   * turn it off.
   */
  private boolean underlineLabel = ImeGlobals.dataMode == 1;

  public KeymapBubblePopup(KeymapPopupView view) {
    super(view);
  }

  /** Updates touchArea based on the current touch coordinates. */
  private final void updateTouchArea(int touchX, int touchY) {
    // The first match wins, in this order: left button, right button, anchor (skipped if null),
    // then the text area (only when it has width). This needs the rects built by onLayoutDone.
    touchArea = (byte) (leftButtonRect.contains(touchX, touchY) ? BUBBLE_TOUCH_EDIT_BTN
        : (rightButtonRect.contains(touchX, touchY) ? BUBBLE_TOUCH_CLOSE_BTN
            : ((this.anchorRect != null) && (this.anchorRect.contains(touchX, touchY)) ? BUBBLE_TOUCH_ARROW
                : (
                      (this.textBounds.width() > 0) && (this.textBounds.contains(touchX, touchY)) ? BUBBLE_TOUCH_TEXT_AREA
                          : 0))));
  }

  /**
   * Touch-up coordinates are ignored, so releasing outside the region still runs the action chosen
   * at touch down.
   */
  private final void performTouchAction() {
    switch (touchArea) {
      default:
      case 0:
        return;
      case BUBBLE_TOUCH_EDIT_BTN:
        this.imeService.canEditMMres(true);
        // The key is trimmed only when config flag 46 is set, and the prefix is appended
        // afterwards. For example, " ab " with the flag set and prefix "x" gives "abx".
        String key;
        if (ImeGlobals.configFlags[46]) {
          key = ImeGlobals.pendingKey.trim();
        } else {
          key = ImeGlobals.pendingKey;
        }
        if (ImeGlobals.pendingPrefix != null) {
          key = key + ImeGlobals.pendingPrefix;
        }
        // configPath, when present, is committed before the key.
        if (ImeGlobals.configPath != null) {
          this.imeContext.commitText(ImeGlobals.configPath);
        }
        this.imeContext.commitText(key);
        ImeGlobals.resetPendingState();
        CandidateDrawer.needsRedraw = true;
        // The edit action dismisses the view and also hides this popup; the close action only
        // dismisses the view.
        this.view.dismiss();
        this.hide();
        ImeGlobals.featureFlags.incrementSecondaryShort((short) 228);
        break;
      case BUBBLE_TOUCH_CLOSE_BTN:
        ImeGlobals.resetPendingState();
        CandidateDrawer.needsRedraw = true;
        this.view.dismiss();
        return;
      case BUBBLE_TOUCH_ARROW:
        this.imeService.hideSoft(true);
        return;
      case BUBBLE_TOUCH_TEXT_AREA:
        // The text area opens a screen with the trimmed pending key, and does nothing when there
        // is no key.
        if (ImeGlobals.pendingKey != null) {
          ActivityIntents.openScreen(
              this.imeService, (byte) 30, ImeGlobals.pendingKey.trim());
        }
        break;
    }
  }

  @Override
  protected final void onTouchDown(int x, int y) {
    this.updateTouchArea(x, y);
    // Redraw so the pressed patch reflects the new touchArea.
    this.view.postInvalidate();
  }

  @Override
  protected final void onTouchMove(int x, int y) {}

  @Override
  protected final void onTouchUp(int x, int y) {
    this.performTouchAction();
    this.view.postInvalidate();
  }

  @Override
  protected final int computeHeight(int popupWidth) {
    // Space available for the bubble above the keyboard
    this.maxBubbleHeight = ImeGlobals.rowHeight;
    // Skin type 2 adds candidateCount here, and onLayoutDone adds it to screenHeight the same way.
    if (ImeGlobals.skinType == 2) {
      this.maxBubbleHeight += ImeGlobals.candidateCount;
    }
    // The arrow is decoded from assets only once. If the decode fails, the field stays null and no
    // arrow height is subtracted.
    if (this.arrowBitmap == null) {
      String arrowPath =
          FileHelper.getDensityDir() + "pop_arrow_up.png";
      try {
        this.arrowBitmap =
            BitmapFactory.decodeStream(this.imeService.getAssets().open(arrowPath));
      } catch (IOException e) {
        // A missing asset leaves the arrow unset
      }
    }
    if (this.arrowBitmap != null) {
      // The subtraction is the arrow height minus 3, so a 20px arrow takes 17px.
      this.maxBubbleHeight -= this.arrowBitmap.getHeight() - 3;
    }
    if (ImeGlobals.keyboardRect != null) {
      this.maxBubbleHeight -= ImeGlobals.keyboardRect.bottom;
    }
    // The minimum height is padding + button + four text heights + padding. For example, padding
    // 10, button 36 and text 16 give 10+36+64+10 = 120.
    int textLineHeight = this.textSize << 2;
    int minHeight = this.padding + this.buttonHeight + textLineHeight + this.padding;
    // Too little room: use the minimum height and place the bubble below the anchor
    boolean arrowAtTop;
    if (this.maxBubbleHeight < minHeight) {
      this.bubbleHeight = minHeight;
      arrowAtTop = false;
    } else {
      boolean isLocked = ImeGlobals.isLocked;
      // A fixed base of 168 (locked) or 134, scaled; with scaleY 1.5 and unlocked this is 201. It
      // may exceed maxBubbleHeight, and onLayoutDone clamps it when the arrow points up.
      int baseHeight = isLocked ? 168 : 134;
      baseHeight = (int) (baseHeight * ImeGlobals.scaleY);
      this.bubbleHeight = baseHeight;
      arrowAtTop = true;
    }
    this.arrowUp = arrowAtTop;
    return this.bubbleHeight;
  }

  public final void setAnchorRect(Rect anchorRect) {
    this.anchorRect = anchorRect;
  }

  @Override
  protected final void loadResources() {
    textColor = -328966;
    if (ImeSettings.hasFlag32) {
      CharStyle.dimColor(textColor);
    }

    Bitmap buttonBitmap =
        BitmapFactory.decodeResource(
            imeService.getResources(), R.drawable.bubble_button_normal);
    // Each patch is built from the nine-patch chunk embedded in its drawable; onDraw uses the
    // normal and pressed patches for the buttons.
    buttonNormalPatch = new NinePatch(buttonBitmap, buttonBitmap.getNinePatchChunk(), null);
    Bitmap pressedBitmap =
        BitmapFactory.decodeResource(
            imeService.getResources(), R.drawable.bubble_button_pressed);
    buttonPressedPatch = new NinePatch(pressedBitmap, pressedBitmap.getNinePatchChunk(), null);

    leftButtonLabel = imeService.getString(R.string.btn_look);
    rightButtonLabel = imeService.getString(R.string.btn_cancel_2);

    // The size is 16 scaled, so scaleY 1.5 gives 24. It drives computeHeight, text placement and
    // truncation.
    textSize = (int) (16 * ImeGlobals.scaleY);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextSize(textSize);
    // Centre alignment means every drawText x below is a horizontal centre.
    paint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  protected final void onDraw(Canvas canvas) {
    // Nothing is drawn without a background, or while the popup still has zero height.
    if (this.background == null) return;
    if (this.popupRect.height() == 0) return;

    this.background.draw(canvas, this.popupRect);

    // Draw arrow, kept inside the popup's horizontal bounds
    if (this.arrowBitmap != null && ImeGlobals.keyboardRect != null && ImeGlobals.keyboardRect.width() > 0) {
      // arrowX is clamped to stay a scaled 8px inside each edge. For example, left 0, margin 12
      // and arrowX 5 become 12.
      int margin = (int) (8.0F * ImeGlobals.scaleY);
      if (this.arrowX < this.popupRect.left + margin) {
        this.arrowX = (this.popupRect.left + margin);
      } else if (this.arrowX + this.arrowBitmap.getWidth() > this.popupRect.right - margin) {
        this.arrowX = (this.popupRect.right - margin - this.arrowBitmap.getWidth());
      }
      int arrowY;
      // An up arrow sits above popupRect.top and overlaps it by 2px; a down arrow starts 7px above
      // the bottom.
      if (this.arrowUp) {
        arrowY = this.popupRect.top - this.arrowBitmap.getHeight() + 2;
      } else {
        arrowY = this.popupRect.bottom - 7;
      }
      canvas.drawBitmap(this.arrowBitmap, this.arrowX, arrowY, null);
    }
    // With no label the method returns here, so the buttons are not drawn either.
    if (this.mainLabel == null) return;
    paint.setColor(textColor);

    if (this.textBounds.width() > 0) {
      // The label baseline is half a text size above textBounds.bottom, shifted up by layoutType.
      int textY = this.textBounds.bottom - (this.textSize >> 1) - ImeGlobals.layoutType;
      if (this.underlineLabel) paint.setUnderlineText(true);
      canvas.drawText(
          this.mainLabel, this.popupRect.centerX(), textY, this.paint);
    }
    // The suffix is drawn at textBounds.top with underlining turned off.
    if (ImeGlobals.pendingSuffix != null) {
      int suf_y = this.textBounds.top - ImeGlobals.layoutType;
      paint.setUnderlineText(false);
      canvas.drawText(
          ImeGlobals.pendingSuffix, this.popupRect.centerX(), suf_y, this.paint);
    }

    // The touched button uses the pressed patch
    (touchArea == BUBBLE_TOUCH_EDIT_BTN
                ? buttonPressedPatch
                : buttonNormalPatch)
        .draw(canvas, this.leftButtonRect);
    (touchArea == BUBBLE_TOUCH_CLOSE_BTN
                ? buttonPressedPatch
                : buttonNormalPatch)
        .draw(canvas, this.rightButtonRect);

    // The button baseline is the button centre plus half the text size, minus layoutType and 2.
    // For example, centre 100, text 24 and layoutType 0 give 110. Both buttons share it because
    // they have equal top and bottom.
    int button_text_y = this.leftButtonRect.centerY() + (this.textSize >> 1) - ImeGlobals.layoutType - 2;
    String buttonText = leftButtonLabel;
    float buttonX = this.leftButtonRect.centerX();
    float buttonY = button_text_y;
    canvas.drawText(buttonText, buttonX, buttonY, this.paint);
    canvas.drawText(
        rightButtonLabel, this.rightButtonRect.centerX(), buttonY, this.paint);
  }

  /**
   * Computes the horizontal margin and the button metrics.
   */
  @Override
  protected final void setupLayout() {
    // The content width is 286 (locked) or 370, scaled. marginBottom is half the remainder of
    // keyPosX; for example, (720 - 370) >> 1 = 175.
    int bw = ImeGlobals.isLocked ? 286 : 370;
    bw = (int)(bw * ImeGlobals.scaleY);
    this.marginBottom = (ImeGlobals.keyPosX - bw) >> 1;
    // computeHeight reads these metrics, so they must be set before it runs.
    this.buttonWidth = (int)(104.0F * ImeGlobals.scaleY);
    this.buttonHeight = (int)(36.0F * ImeGlobals.scaleY);
    this.padding = (int)(10.0F * ImeGlobals.scaleY);
  }

  /** Positions the popup, its buttons and the text area. */
  @Override
  protected final void onLayoutDone() {
    // The arrow-down case adds bubbleHeight to rowHeight.
    this.screenHeight = this.arrowUp
            ? (int)ImeGlobals.rowHeight
          : ImeGlobals.rowHeight + this.bubbleHeight;
    if (ImeGlobals.skinType == 2) {
      this.screenHeight += ImeGlobals.candidateCount;
    }
    if (this.arrowUp) {
      // Arrow up: the top sits below the arrow's visible part (its height minus 3) and below
      // keyboardRect.bottom.
      this.popupRect.top = this.arrowBitmap != null ? this.arrowBitmap.getHeight() - 3 : 0;
      if (ImeGlobals.keyboardRect != null) this.popupRect.top += ImeGlobals.keyboardRect.bottom;
    } else {
      // Arrow down: the top is derived from anchorRect, which must have been set through
      // setAnchorRect.
      this.popupRect.top = this.anchorRect.top - (this.arrowOffset + 6);
    }
    this.popupRect.bottom = this.popupRect.top + this.bubbleHeight;
    boolean heightClamped = false;
    // Clamping applies only to arrow-up layouts, which computeHeight chose when maxBubbleHeight
    // was at least the minimum height.
    if (this.popupRect.height() > this.maxBubbleHeight && this.arrowUp) {
      heightClamped = true;
      this.popupRect.bottom = this.popupRect.top + this.maxBubbleHeight;
    }
    // The horizontal edges come straight from ImeGlobals.popupY and popupOffset.
    this.popupRect.left = ImeGlobals.popupY;
    this.popupRect.right = ImeGlobals.popupOffset;
    this.leftButtonRect = new Rect();
    this.rightButtonRect = new Rect();
    this.textBounds = new Rect();
    // A clamped popup pushes the buttons to its edges
    if (heightClamped) {
      this.leftButtonRect.left = this.popupRect.left + this.padding;
    } else {
      // Unclamped, the left button is centred at a quarter of the width, and adding half the width
      // centres the right one at three quarters. For example, left 0, width 400 and button 104
      // give lefts of 48 and 248.
      this.leftButtonRect.left =
          this.popupRect.left + (this.popupRect.width() >> 2) - (this.buttonWidth >> 1);
    }
    this.leftButtonRect.right = this.leftButtonRect.left + this.buttonWidth;
    // Both buttons sit one padding above the popup bottom.
    this.leftButtonRect.bottom = this.popupRect.bottom - this.padding;
    this.leftButtonRect.top = this.leftButtonRect.bottom - this.buttonHeight;
    this.rightButtonRect.set(this.leftButtonRect);
    if (heightClamped) {
      this.rightButtonRect.right = this.popupRect.right - this.padding;
      this.rightButtonRect.left = this.rightButtonRect.right - this.buttonWidth;
    } else {
      this.rightButtonRect.left += this.popupRect.width() >> 1;
      this.rightButtonRect.right = this.rightButtonRect.left + this.buttonWidth;
    }
    int textWidth = this.mainLabel != null ? (int) this.paint.measureText(this.mainLabel) : 0;
    // Trimming and truncation apply only when the suffix begins with '是'; in that case the
    // underline is also dropped.
    if (ImeGlobals.pendingSuffix != null
        && ImeGlobals.pendingSuffix.length() > 0
        && ImeGlobals.pendingSuffix.charAt(0) == '是') {
      this.underlineLabel = false;
      // Keep only the first line of the label
      int newlineIdx = this.mainLabel.indexOf("\n");
      // A newline at index 0 leaves the label unchanged.
      if (newlineIdx > 0) {
        this.mainLabel = this.mainLabel.substring(0, newlineIdx);
      } else if (newlineIdx == -1) {
        newlineIdx = this.mainLabel.indexOf("\r\n");
        if (newlineIdx > 0) {
          this.mainLabel = this.mainLabel.substring(0, newlineIdx);
        }
      }
      textWidth = (int) this.paint.measureText(this.mainLabel);
      int ellipsisWidth = (int) this.paint.measureText("...");
      // Truncation is estimated using the width of one wide character. For example, width 400,
      // text 24, ellipsis 30 and char 24 give (400 - 48 - 30) / 24 = 13 characters plus "...".
      if (textWidth >= this.popupRect.width() - ellipsisWidth) {
        // Truncate to as many full-width characters as fit
        float availableWidth = (float) this.popupRect.width() - (this.textSize << 1) - ellipsisWidth;
        float charWidth = this.paint.measureText(String.valueOf('田'));
        int fitCount = (int) (availableWidth / charWidth);
        this.mainLabel = this.mainLabel.substring(0, fitCount) + "...";
      }
    }
    int halfWidth = this.mainLabel != null ? (textWidth >> 1) : 0;
    this.textBounds.left = this.popupRect.centerX() - halfWidth;
    this.textBounds.right = this.popupRect.centerX() + halfWidth;
    // The text top is midway between the popup top and the button top, raised by half a text size,
    // and the box is two text sizes tall. For example, tops 0 and 100 with text 24 give 38 to 86.
    this.textBounds.top = ((this.leftButtonRect.top - this.popupRect.top) >> 1) + this.popupRect.top;
    this.textBounds.top -= this.textSize >> 1;
    this.textBounds.bottom = this.textBounds.top + (this.textSize << 1);
  }

  @Override
  protected final void clearResources() {
    // paint is rebuilt only by loadResources, and the button rects only by onLayoutDone;
    // textBounds and mainLabel are kept.
    this.buttonNormalPatch = null;
    this.buttonPressedPatch = null;
    this.paint = null;
    this.leftButtonLabel = null;
    this.rightButtonLabel = null;
    this.leftButtonRect = null;
    this.rightButtonRect = null;
    this.anchorRect = null;
  }
}
