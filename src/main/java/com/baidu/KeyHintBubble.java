/*
 * Draws an animated, self-dismissing hint overlay above the soft keyboard that points at one
 * target: a key found in the current keymap (modes 0 and 1) or part of the candidate bar's hint
 * area (mode 2). setModeAndReset picks the mode and frame timings, loadResources and onLayoutDone
 * prepare bitmaps and paints, and each onDraw call locates the target, darkens everything else,
 * runs the per-frame helpers and schedules the next redraw 60 ms later. The helpers share state
 * through fields: the anchor rectangle, the frame counter, and icon and bubble positions set by
 * one helper and read by the next, so their call order inside onDraw matters. When the first full
 * cycle of frames ends, or no target is found, run() is posted to dismiss the popup.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.input.ime.HoldState;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

public final class KeyHintBubble extends ArrowPopup implements Runnable {
    /**
     * A quarter of the smaller of keyPosX and keyPosY; drawTouchRing spreads this distance over
     * enterDuration frames, e.g. 1080 and 800 give 200, or 40 px per frame with an enter duration
     * of 5.
     */
    public final static int quarterMinSide =
            Math.min(
                    ImeGlobals.keyPosY
                    ,
                    ImeGlobals.keyPosX
                    ) >>
            2;

    /**
     * Loaded once and shared by every instance; indexed by mode, and mode 2 also reads the
     * following entry as a second text line.
     */
    public static String[] hints;
    /**
     * Static like hints, so these decoded bitmaps survive clearResources and are reused by later
     * popups.
     */
    private static Bitmap bubbleBitmap;
    private static Bitmap tipBitmap;
    /**
     * Frame drawn behind the hint text; loadResources rebuilds it after clearResources drops it.
     */
    private NinePatch ninePatch;
    private Paint textPaint, outlinePaint
    ,
    charPaint;
    private Paint circlePaint;
    private Paint shadowPaint;
    private Bitmap bubbleImage, iconBitmap;

    private int iconX, iconY
    ;
    /**
     * anchorX and anchorY are set per mode by layoutIcon, and bubble and icon positions are
     * derived from them; availHeight is the room above the keyboard rows and candidate bar, set by
     * computeAnchor.
     */
    private int anchorX
    ,
    anchorY,
    availHeight;
    /**
     * The key label, '3' or '7', chosen in computeAnchor for mode 1 and drawn by drawCharHint.
     */
    private char charToShow;
    private int anchorHeight;
    /**
     * Frame counts for the three phases; the setters keep totalFrames equal to their sum.
     */
    private int enterDuration, holdDuration, exitDuration;
    /**
     * Set to 20 scaled px in setModeAndReset; the ring radii are half and a quarter of it.
     */
    private int dotSize; 
    /**
     * Recomputed on each onDraw as keyPosY minus the height of the canvas clip.
     */
    private int statusBarOffset; 
    private int bubbleX, bubbleY;
    private int charWidth,
    charHeight;
    /**
     * Both start at -1 from setModeAndReset and are clamped to 0 on first use.
     */
    private int outlineAlpha, iconAlpha;

    /**
     * startTime is recorded in onLayoutDone and compared against tap times in onTouchDown.
     */
    private long startTime,
    lastTapTime;

    /**
     * frame counts from 0 to totalFrames within one pass; cycleCount counts completed passes.
     */
    private int cycleCount,
    frame; 
    private int totalFrames;
    private byte mode;

    private CharStyle charFont;
    /**
     * Target area, rebuilt on every frame; null when no target exists, which makes most draw steps
     * return early.
     */
    private Rect anchorRect;
    private Canvas canvas;

    public KeyHintBubble(KeymapPopupView view) {
        super(view);
    }
    
     //画圆环
    private void drawTouchRing(boolean isAnim) {
        // While frames remain and there is an enter phase, an animated call slides the bubble left
        // in mode 0 and up otherwise by quarterMinSide / enterDuration, e.g. 200 / 5 = 40 px per
        // frame.
        if (frame < totalFrames && enterDuration > 0) {
            if (isAnim) {
                if (mode == 0) {
                    bubbleX -= quarterMinSide / enterDuration;
                } else {
                    bubbleY -= quarterMinSide / enterDuration;
                }
            }
        }

        // The ring is drawn only after the hold phase, or on any call when there is no enter
        // phase; it sits at the bubble position, lowered by layoutType.
        if ((frame > (holdDuration + exitDuration)) ||
                (enterDuration == 0)) {
            int x = bubbleX;
            int y = bubbleY + ImeGlobals.layoutType;
            // A faint disc of radius dotSize/2 lies under an opaque one of radius dotSize/4.
            circlePaint.setAlpha(85);
            canvas.drawCircle(x, y, dotSize >> 1, circlePaint);
            circlePaint.setAlpha(255);
            canvas.drawCircle(x, y, dotSize >> 2, circlePaint);
        }
    }

    private String getHint(int position) {
        // Bounds-checked lookup, used for mode 2's second line; returns null past the end or
        // before hints are loaded.
        if (hints != null && position < hints.length) {
            return hints[position];
        }
        return null;
    }

    private String getCurrentHint() {
        if (hints != null) {
            return hints[mode];
        }
        return null;
    }

    //背景阴影
    private final void drawBackground() {
        // The darkened band starts rowHeight, candidateCount and statusBarOffset above keyPosY and
        // ends at keyPosY, across the full keyPosX width.
        int top = ImeGlobals.keyPosY - ImeGlobals.rowHeight -
                  ImeGlobals.candidateCount - statusBarOffset;
        Rect rc = new Rect(
                0,
                top,
                ImeGlobals.keyPosX,
                ImeGlobals.keyPosY);
        // Alpha 204 of 255 darkens the band; because onDraw has clipped the anchor out first, the
        // target stays undimmed.
        shadowPaint.setAlpha(204);
        canvas.drawRect(rc, shadowPaint);
    }

    private final boolean clipToAnchor() {
        // Returns false when there is no target, which makes onDraw post a dismissal.
        computeAnchor();
        if (anchorRect != null) {
            canvas.clipRect(anchorRect, Region.Op.DIFFERENCE);
            return true;
        } else {
            return false;
        }
    }

    //淡入淡出边框
    private void drawHighlight() {

        // There is nothing to outline without a target, or once the hold and exit frames have
        // passed.
        if ( anchorRect == null || ((frame >= (holdDuration + exitDuration))) ) {
            return;
        }
        if (outlineAlpha <= 0) {
            outlineAlpha = 0;
        }
        // The outline reaches 5 px beyond the anchor's top and left and 4 px beyond its bottom and
        // right, so the 5 px stroke sits just outside the anchor.
        Rect rect = new Rect(
                anchorRect.left - 5,
                anchorRect.top - 5,
                anchorRect.right + 4,
                anchorRect.bottom + 4);
        canvas.drawRect(rect, outlinePaint);
        // outlineAlpha rises over the first half of exitDuration and falls over the second by 255
        // / half; e.g. exitDuration 10 gives steps of 51, rising on frames 0 to 4 and falling on
        // frames 5 to 9.
        if (frame < (exitDuration >> 1)) {
            outlineAlpha += 255 / (exitDuration >> 1);
        } else {
            outlineAlpha -= 255 / (exitDuration >> 1);
        }
    }

    private void computeAnchor() {
        // Without the service there is no keymap or candidate view to search.
        if (imeService == null) {
            anchorRect = null;
            return;
        }

        anchorRect = new Rect();
        anchorHeight = 0;
        int nHintTop = 0;
        if(imeService.candidateView != null)
        	anchorHeight =  imeService.candidateView.getHeight();

        // availHeight leaves out the candidate view height as well; nHintTop is the vertical
        // offset added to the found rectangle at the end.
        availHeight = ImeGlobals.keyPosY - ImeGlobals.rowHeight -  statusBarOffset - anchorHeight;

        nHintTop = ImeGlobals.keyPosY - ImeGlobals.rowHeight -  statusBarOffset;



        // Modes outside 0 to 2 leave anchorRect as an empty, non-null Rect, so the frame still
        // runs but drawHintText returns at once.
        switch (mode) {
            case 0:
                // Looks up a key by type 2 and a fixed code; if no such key exists, anchorRect
                // becomes null.
                int nIndex = imeService.softKeyboard.currentKeymap.findKeyIndex((byte) 2, 983076);

                if(nIndex != -1)
                {
                	KeyRegion sp = imeService.softKeyboard.currentKeymap.keys[nIndex];
                	anchorRect.set(sp.bounds);
                }
                else
                	anchorRect = null;

                break;

            case 1:
                // Mode 1 targets the '3' key, or the '7' key when the keyboard state's key code is
                // shift-like.
                charToShow = '3';
                if (HoldState.isShiftLike(KeymapState.keyboardState.keyCode)) {
                    charToShow = '7';
                    
                }
                	nIndex = imeService.softKeyboard.currentKeymap.findKeyIndex((byte) 0, charToShow);
                	if(nIndex != -1)
                	{
                    	KeyRegion sp = imeService.softKeyboard.currentKeymap.keys[nIndex];
                    	anchorRect.set(sp.bounds);
                	}
                	else
                		anchorRect = null;
                break;

            case 2:
            		
            	// Mode 2 needs a candidate handler with a non-empty hint rectangle and is skipped
            	// when the keyboard state's key code is 13.
            	if(imeService.candidateView != null && imeService.candidateView.candHandler != null && KeymapState.keyboardState.keyCode != 13)
            	{
                	Rect btn = imeService.candidateView.candHandler.getHintRect();
                	if(btn != null && btn.width() > 0 ) 
                	{ 
                		// Example: a 400 px hint region gives a quarter of 100, so the rectangle
                		// spans left+90 to left+320. The next lines keep its left half, or its
                		// right half when ImeHelper.isPrevKey(2), which here is 115 px wide.
                		int nButtonWidth = btn.width()/4;
                		anchorRect.set(btn.left + nButtonWidth - nButtonWidth / 10, btn.top, btn.left + nButtonWidth *3 + nButtonWidth / 5, btn.height()+btn.top);
                		int nLeft = anchorRect.left;
	                		if (ImeHelper.isPrevKey(2))
	                			nLeft += (anchorRect.width() >> 1);
                		int nRight = nLeft + (anchorRect.width() >> 1);
                		anchorRect.set(nLeft, anchorRect.top, nRight, anchorRect.bottom);
                		// For mode 2 only, the offset is reduced by the candidate view height.
                		nHintTop -= anchorHeight;
                	}
                	else
                		anchorRect = null;
            	}

                else
                	anchorRect = null;
                break;
        }

        if (anchorRect != null) {
            // Shifts the target down by nHintTop.
            anchorRect.offset(0, nHintTop);
        }
    }

    private void drawIcon() {
        if (anchorRect == null || (iconBitmap == null)) {
            return;
        }
        // The icon is placed relative to anchorX and anchorY from layoutIcon; mode 2 instead hangs
        // left of the target, 12 scaled px below availHeight.
        switch (mode) {
            case 0:
                iconX = anchorX - iconBitmap.getWidth();
                iconY = (int) (anchorY - 2.0F * ImeGlobals.scaleY);
                break;
            case 1:
                iconX = anchorX - (iconBitmap.getWidth() >> 1);
                iconY = anchorY - iconBitmap.getHeight();
                break;
            case 2:
                iconX = (int) (anchorRect.left - iconBitmap.getWidth() - 12.0F * ImeGlobals.scaleY);
               
                iconY = (int) (availHeight + 12.0F * ImeGlobals.scaleY);
                break;
        }
        // Mode 2's icon is drawn at full opacity on every frame; drawHintText reads its iconY,
        // which is why onDraw calls drawIcon first.
        if (mode == 2) {
            canvas.drawBitmap(iconBitmap,
                    (float) iconX,
                    (float) iconY, null);
            return;
        }
        // Other modes show the icon only from the end of the hold phase, fading in by 60 alpha per
        // frame: -1 clamps to 0, then 60, 120, 180, 240, and 255 from the fifth frame on.
        if ((frame < (holdDuration + exitDuration))) {
            return;
        }
        if (iconAlpha <= 0) {
            iconAlpha = 0;
        }
        iconAlpha += 60;
        if (iconAlpha > 255) {
            iconAlpha = 255;
        }
        shadowPaint.setAlpha(iconAlpha);

        canvas.drawBitmap(iconBitmap,
                (float) iconX, (float) iconY,
                shadowPaint);
    }

    private void drawHintText() {
        if ( (anchorRect == null) ||  (anchorRect.width() == 0) ) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Line height is the font's ascent-to-descent span, rounded up, plus 2 px.
        int textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2.0);
        int measureWidth;
        int measureHeight;
        if (mode != 2) {
            measureHeight = textHeight;
            measureWidth = (int) textPaint.measureText(getCurrentHint());
        } else {
            // Mode 2 shows two lines with a 4 scaled px gap, and the box takes the width of the
            // second line.
            measureHeight = (int) ((textHeight << 1) + ImeGlobals.scaleY * 4.0F);
            int w1 = (int) textPaint.measureText(getHint(mode + 1));
            measureWidth = w1;
        }
        int x, y;
        switch (mode) {
            case 0:
                // Mode 0 ends the text 16 scaled px inside the target's right edge, below the
                // target, or half a target height above its top when the service's key state is
                // shift-like.
                if (ImeGlobals.isLocked) {
                    x = (int) (anchorRect.right -
                            16.0F * ImeGlobals.scaleY - measureWidth);
                    y = (int) (anchorRect.bottom +
                            anchorRect.height() + ImeGlobals.layoutType * ImeGlobals.scaleY);
                    
                    if (HoldState.isShiftLike(imeService.imeState.keyCode)) {
                        y = anchorRect.top - (anchorRect.height() >> 1);
                    }
                } else {
                    x = (int) (anchorRect.right -
                            16.0F * ImeGlobals.scaleY - measureWidth);
                    y = anchorRect.bottom + (anchorRect.height() << 1);
                    if (HoldState.isShiftLike(imeService.imeState.keyCode)) {                    	
                        y = anchorRect.top - (anchorRect.height() >> 1);
                    }
                }
                break;
            case 1:
                // Mode 1 ends the text 30 scaled px inside the right edge, one target height below
                // the bottom; with a shift-like state the text ends at the target's left edge
                // instead.
                if (ImeGlobals.isLocked) {
                    x = (int) (anchorRect.right -
                            30.0F * ImeGlobals.scaleY - measureWidth);
                    y = anchorRect.bottom + anchorRect.height();
                    if (HoldState.isShiftLike(imeService.imeState.keyCode)) {
                        x = anchorRect.left - measureWidth;
                    }
                } else {
                    x = (int) (anchorRect.right -
                            30.0F * ImeGlobals.scaleY - measureWidth);
                    y = anchorRect.bottom + anchorRect.height();
                    if (HoldState.isShiftLike(imeService.imeState.keyCode)) {
                        x = anchorRect.left - measureWidth;
                    }
                }
                break;
            case 2:
            	if (ImeGlobals.isLocked) {
                    x = (int) (anchorRect.right - measureWidth * 1.0F + 20.0F * ImeGlobals.scaleY);
                } else {
                    x = (int) (anchorRect.right - measureWidth -
                            30.0F * ImeGlobals.scaleY);
                }
                // Baseline is two icon heights plus 10 scaled px below the icon's top, taken from
                // this frame's drawIcon.
                y = (int) (iconY + (iconBitmap.getHeight() << 1) + 10.0F * ImeGlobals.scaleY);
                break;
            default:
                x = 0;
                y = 0;
                break;
        }

        // Keeps the text at least 8 scaled px plus keyMarginX from the left edge.
        if (x < (ImeGlobals.scaleY * 8.0F + ImeGlobals.keyMarginX)) {
            x = (int) (8.0F * ImeGlobals.scaleY + ImeGlobals.keyMarginX);
        }
        if (ninePatch != null) {
            // Padding of four times layoutType widens the box on both sides; the box starts one
            // line height above the baseline y.
            int i = ImeGlobals.layoutType << 2;
            Rect r = new Rect();
            r.set(
                    x - i,
                    y - textHeight,
                    x - i + measureWidth + (i << 1),

                    y + measureHeight - i);
            // -1 is opaque white in ARGB, used for both the patch and the text.
            textPaint.setColor(-1);
            ninePatch.draw(canvas, r, textPaint);
        }

        textPaint.setColor(-1);

        canvas.drawText(getCurrentHint(), x, y,
                textPaint);

        // The second line sits one line height plus 4 scaled px below the first.
        if (mode == 2) {
            canvas.drawText(getHint(mode + 1), x,
                    y + 4.0F * ImeGlobals.scaleY + textHeight, textPaint);
        }
    }

    private void animateBubble() {
        // True while frame < holdDuration + exitDuration: layoutIcon draws the shrinking bubble,
        // and on the last such frame the ring is drawn first, at the position layoutIcon left on
        // the previous frame.
        if (frame - exitDuration < holdDuration) {
            if (frame == (holdDuration + exitDuration - 1)) {
                drawTouchRing(false);
            }
            layoutIcon(); 
            return;
        }
        // After the hold, only modes with an enter phase keep animating: the bubble slides on, and
        // the ring and, in mode 1, the character tile are drawn.
        if (enterDuration > 0) {
            drawTouchRing(true);
            drawBubble(); 
        }
    }

    private void layoutIcon() {
        // Sets the anchor point per mode and lock state, offset from the target's edges by scaled
        // margins and the icon size.
        switch (mode) {
            case 0:
                if (ImeGlobals.isLocked) {
                    anchorX = (int) (anchorRect.right - 30.0F * ImeGlobals.scaleY);
                    anchorY = (int) (anchorRect.top +
                            24.0F * ImeGlobals.scaleY + (iconBitmap.getHeight() >> 1));
                } else {
                    anchorX = (int) (anchorRect.left +
                            19.0F * ImeGlobals.scaleY + iconBitmap.getWidth());
                    anchorY = anchorRect.bottom - (iconBitmap.getHeight() >> 1);
                }
                break;

            case 1:
                if (ImeGlobals.isLocked) {
                    anchorX = (int) (anchorRect.right -
                            4.0F * ImeGlobals.scaleY - (iconBitmap.getWidth() >> 1));
                    anchorY = (int) (anchorRect.bottom - 9.0F * ImeGlobals.scaleY);
                    if (HoldState.isShiftLike(imeService.imeState.keyCode)) {
                        anchorX = anchorRect.right - (iconBitmap.getWidth() >> 2);
                    }
                } else {
                    anchorX = (int) (anchorRect.right -
                            16.0F * ImeGlobals.scaleY - (iconBitmap.getWidth() >> 1));
                    anchorY = (int) (anchorRect.bottom - 3.0F * ImeGlobals.scaleY);
                    if (HoldState.isShiftLike(imeService.imeState.keyCode)) {
                        anchorX = anchorRect.right - (iconBitmap.getWidth() >> 1);
                    }
                }
                break;

            case 2:
                if (ImeGlobals.isLocked) {
                    anchorX = (int) (anchorRect.right - ImeGlobals.scaleY * 1.0F - dotSize);
                    anchorY = (int) (anchorRect.top + 11.0F * ImeGlobals.scaleY);
                } else {
                    anchorX = (int) (anchorRect.right - ImeGlobals.scaleY * 1.0F - dotSize);
                    anchorY = (int) (anchorRect.top + 8.0F * ImeGlobals.scaleY);
                }

                anchorX += dotSize >> 2;
                anchorY += dotSize >> 2;
                break;
        }

        int cx = anchorX;
        int cy = anchorY;
        // The shift applies after the subtraction, so with remaining = holdDuration - (frame -
        // exitDuration) the bubble starts 4 px per remaining frame right (2 in mode 0) and 2 px
        // down, closing in on the anchor; e.g. hold 7, exit 0, frame 1 gives +24, +12, and frame 6
        // gives +4, +2.
        bubbleX = cx + (holdDuration - (frame - exitDuration) << 2);
        if (mode == 0) {
            bubbleX = cx + (holdDuration - (frame - exitDuration) << 1);
        }
        bubbleY = cy + (holdDuration - (frame - exitDuration) << 1);

        Matrix matrix = new Matrix();
        // Scale is 1 + 0.03 per remaining frame beyond one, e.g. 1.15 at frame 1 and 1.0 at frame
        // 6, so the bubble shrinks to its natural size.
        float scale =
                1.0F + 0.03F * (holdDuration - (frame - exitDuration) - 1);
        matrix.setScale(scale, scale);
        Bitmap b = Bitmap.createBitmap(bubbleImage,
                0, 0,
                bubbleImage.getWidth(),
                bubbleImage.getHeight(),
                matrix,
                true);
        canvas.drawBitmap(b, bubbleX, bubbleY, null);
    }

    private void drawBubble() {
        // Draws the unscaled bubble where drawTouchRing just moved it.
        canvas.drawBitmap(bubbleImage,
                (float) bubbleX,
                (float) bubbleY,
                null);
        if (mode == 1) {
            drawCharHint();
        }
    }

    private void drawCharHint() {
        // Stops on the final frame and outside mode 1.
        if ((mode != 1) ||
                frame == totalFrames ||
                (anchorRect == null)) {
            return;
        }
        if ((ImeGlobals.settingsHolder == null) ||
                (SkinTheme.skinManager == null)) {
            return;
        }
        // Paint and style are built once, from the skin's main hint frame. If any part is missing,
        // nothing is drawn and the next frame tries again.
        if ((charPaint == null) ||
                (charFont == null)) {
            // This frame's startTime and endTime are used as skin entry indices, the first for the
            // tile style and the second for text size and color; pivot gives the tile size.
            KeyEntry ke = ImeGlobals.settingsHolder.animation.getFrame(
                    ImeGlobals.settingsHolder.animation.hintMainIndex);
            if (ke == null) {
                return;
            }
            charFont = SkinTheme.skinManager.getEntry(ke.startTime);
            if (charFont == null) {
                return;
            }
            CharStyle fontHighlight = SkinTheme.skinManager.getEntry(ke.endTime);
            if (fontHighlight == null) {
                return;
            }
            charPaint = new Paint();
            charPaint.setTextAlign(Paint.Align.CENTER);
            charPaint.setStyle(Paint.Style.FILL);
            charPaint.setAntiAlias(true);
            charPaint.setTextSize(fontHighlight.textSize);
            charPaint.setColor(fontHighlight.textColor);
            charWidth = ke.pivot[0];
            charHeight = ke.pivot[1];
        }

        // The tile is centred on the target horizontally.
        int left = anchorRect.centerX() - (charWidth >> 1);
        int right = left + charWidth;
 
        // The tile rises 16 px per frame after the hold from just above availHeight, e.g. frame 9
        // with hold 7 and exit 0 puts it 32 px higher; it stops at the canvas top.
        int top = availHeight - charHeight -
                ((frame - holdDuration - exitDuration) << 4);
        top = (top < 0) ? 0 : top;
        int bottom = top + charHeight;
        Rect rc = new Rect(left, top, right, bottom);

        charFont.drawWithState(canvas,
                charPaint, rc, false, (byte) 0);

        // A baseline half the text size below the tile centre, raised by layoutType, roughly
        // centres the glyph.
        int y = rc.centerY() + ((int) charPaint.getTextSize() >> 1);
        y -= ImeGlobals.layoutType;
        canvas.drawText(String.valueOf(charToShow), rc.centerX(), y, charPaint);
    }

    @Override
    protected final void onTouchDown(int x, int y) {
        // In mode 0, taps within one second of onLayoutDone are ignored, e.g. a tap at 700 ms does
        // nothing and one at 1200 ms dismisses; other modes dismiss on any tap.
        if (mode == 0) {
            lastTapTime = System.currentTimeMillis();
            if ((lastTapTime - startTime) > 1000L) {
            	
            }
			else
				return;
        }
		view.dismiss();
    }

    @Override
    protected final void onTouchMove(int x, int y) {
    }

    @Override
    protected final void onTouchUp(int x, int y) {
    }

    @Override
    protected int computeHeight(int dimension) {
        return 0;
    }

    public void setEnterDuration(int duration) {
        // Each setter stores its phase and resets totalFrames to the sum of all three, so they may
        // be called in any order.
        enterDuration = duration;
        totalFrames = duration;
        totalFrames += holdDuration;
        totalFrames += exitDuration;
    }

    public void setHoldDuration(int duration) {
        holdDuration = duration;
        totalFrames = duration;
        totalFrames += enterDuration;
        totalFrames += exitDuration;
    }

    public void setExitDuration(int duration) {
        exitDuration = duration;
        totalFrames = duration;
        totalFrames += enterDuration;
        totalFrames += holdDuration;
    }

    public void setModeAndReset(byte state, boolean flag) {
        // State 3 with flag set becomes mode 2. Other modes get a 5-frame enter phase, while mode
        // 2 keeps its previous enterDuration; with exit 0 and hold 7, totalFrames becomes 12, or 7
        // for mode 2 while enterDuration is still 0.
        mode = state;
        if ((state == 3) &&
                flag) {
            mode = 2;
        }
        if (mode != 2) {
            setEnterDuration(5);
        }
        if (mode == 0) {
            // ready is an inherited flag, set here only for mode 0.
            ready = true;
        }
        setExitDuration(0);
        setHoldDuration(7);
        // -1 marks both fades as not started; a cycleCount of 0 makes the next completed pass
        // dismiss.
        outlineAlpha = -1;
        iconAlpha = -1;
        cycleCount = 0;
        dotSize = (int) (20.0F * ImeGlobals.scaleY);
    }

    @Override
    protected final void loadResources() {
        // The static hints and bitmaps load only while their fields are null, so later instances
        // reuse them; bubbleImage and ninePatch are instance fields that clearResources drops, so
        // each popup reloads them.
        if (hints == null) {
            hints = FileHelper.readStringList(imeService, "hints");
        }
        if (bubbleBitmap == null) {
            bubbleBitmap = BitmapFactory.decodeResource(
                    imeService.getResources(),
                    R.drawable.bubble);
        }
        if (tipBitmap == null) {
            tipBitmap = BitmapFactory.decodeResource(
                    imeService.getResources(),
                    R.drawable.ic_geoloc);
        }
        if (bubbleImage == null) {
            bubbleImage = BitmapFactory.decodeResource(
                    imeService.getResources(),
                    R.drawable.bubble_long);
        }
        if (ninePatch == null) {
            Bitmap bmp = BitmapFactory.decodeResource(
                    imeService.getResources(),
                    R.drawable.nine_patch_purple);
            // Built from the image's alpha mask and its nine-patch chunk, so drawing it fills the
            // shape with the paint's color.
            ninePatch = new NinePatch(bmp.extractAlpha(),
                    bmp.getNinePatchChunk(), null);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // save pairs with the restore below, so the anchor exclusion only limits the shadow; later
        // steps can draw over the anchor.
        canvas.save();
        this.canvas = canvas;
        
        // Part of keyPosY that lies outside the clip, used to lift the shadow and target
        // positions.
        statusBarOffset = ImeGlobals.keyPosY - canvas.getClipBounds().height();
        if (clipToAnchor()) {
            drawBackground();
            canvas.restore();
            // With exitDuration 0 the highlight never runs, and frame 0 draws neither highlight
            // nor bubble.
            if (frame < exitDuration) {
                drawHighlight();
            } else if (frame > exitDuration) {
                animateBubble();
            }
            drawIcon();
            drawHintText();
            // advance one frame; after a full cycle pause, then dismiss on the first pass
            if (frame <= totalFrames) {
                frame++;
                // frame runs from 0 to totalFrames, so a pass spans totalFrames + 1 draws; the 480
                // ms sleep blocks the thread calling onDraw as the pause.
                if (frame == (totalFrames + 1)) {
                    try {
                    	Thread.sleep(480L);
					} catch (InterruptedException e) {
					}
                    frame = 0;
                    iconAlpha = 0;
                    cycleCount++;
                    if (cycleCount == 1) {
                        
                        view.post(this);
                    } else {
                    	
                        view.postInvalidateDelayed(60L);
                    }
                } else {
                	
                    view.postInvalidateDelayed(60L);
                }
            }
        } else {
            // With no target, run() is queued on the view so the dismissal happens outside this
            // draw.
            view.post(this);
        }
    }

    @Override
    protected final void setupLayout() {
    }

    @Override
    protected void onLayoutDone() {
        // Text is 18 scaled px; circle and outline share one color, and the outline is a 5 px
        // stroke.
        textPaint = new Paint();
        textPaint.setTextSize(18.0F * ImeGlobals.scaleY);
        textPaint.setAntiAlias(true);
        circlePaint = new Paint();
        circlePaint.setColor(-12348709);
        outlinePaint = new Paint();
        outlinePaint.setColor(-12348709);
        outlinePaint.setAlpha(outlineAlpha);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(5.0F);
        shadowPaint = new Paint();
        shadowPaint.setColor(-16777216);

        // Modes 0 and 1 use the shared bubble bitmap and mode 2 the tip bitmap; other modes keep
        // whatever iconBitmap already held.
        switch (mode) {
            case 0:
            case 1:
                iconBitmap = bubbleBitmap;
                break;
            case 2: 
                iconBitmap = tipBitmap;
                break;
        }
        Matrix matrix = new Matrix();
        if ((mode == 0)
                && (iconBitmap != null)) {
            // Mode 0 uses a copy of the icon turned a quarter turn counterclockwise; the static
            // bitmap itself is not changed.
            matrix.postRotate(-90.0F);
            Bitmap b = Bitmap.createBitmap(iconBitmap,
                    0, 0,
                    iconBitmap.getWidth(),
                    iconBitmap.getHeight(),
                    matrix,
                    true);
            iconBitmap = b;
        }


        // Starting point for the one-second tap guard in onTouchDown.
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void clearResources() {
        // Instance resources are dropped while the static hints and bitmaps stay cached; with
        // charPaint and charFont null, drawCharHint builds them again.
        iconBitmap = null;
        bubbleImage = null;
        ninePatch = null;
        textPaint = null;
        circlePaint = null;
        outlinePaint = null;
        shadowPaint = null;
        charPaint = null;
        charFont = null;
        // Cancels a queued run() so a pending dismissal does not fire after clearing.
        view.removeCallbacks(this);
    }

    @Override
    public final void run() {
        // Posted by onDraw when no target is found or when the first pass ends.
        view.dismiss();
    }
}
