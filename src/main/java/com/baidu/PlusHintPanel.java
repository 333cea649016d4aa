/*
 * Draws a dismissable hint popup: a dark backdrop over the keyboard area, an icon, an
 * illustration, two text lines and a labelled close button. loadResources decodes the bitmaps,
 * picking the full-width or half-width illustration by keyboard kind, and reads the strings list
 * "wx_plus_hint". onLayoutDone places the close rectangle, and onDraw reuses one bounds rectangle
 * for every element. A touch released on the close area dismisses the popup, and onDismiss stores
 * 3 at feature-flag index 1705. clearResources recycles the bitmaps and nulls the fields, which
 * turns onDraw into a no-op.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.ime.editor.KeymapPopupView;

public class PlusHintPanel extends ArrowPopup {
    private String[] hintTexts;
    private Bitmap hintBitmap;
    private Bitmap iconBitmap;
    private Bitmap closeBitmap;
    private Paint paint;
    private Rect bounds;
    private Rect closeRect;
    
    public PlusHintPanel(KeymapPopupView peer) {
        super(peer);
    }
    
    @Override
    protected void onTouchDown(int x, int y) {
    }
    
    @Override
    protected void onTouchMove(int x, int y) {
    }
    
    @Override
    protected void onTouchUp(int x, int y) {
        // Before onLayoutDone creates closeRect, a release anywhere dismisses the popup.
        if (closeRect == null || closeRect.contains(x, y)) {
            view.dismiss();
        }
    }
    
    @Override
    protected int computeHeight(int totalHeight) {
        return 0;
    }
    
    @Override
    protected void loadResources() {
        bounds = new Rect();
        // The half-width image is the default; only keyboard kind 2 selects the full one, and a
        // missing context or state keeps the default.
        int id = R.drawable.wx_plus_hint_half;
        if (imeContext != null && imeContext.keymapState != null && imeContext.keymapState.keyboardKind == 2) {
            id = R.drawable.wx_plus_hint_full;
        }
        
        hintBitmap = BitmapFactory.decodeResource(imeService.getResources(), id);
        iconBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.wx_plus_icon);
        closeBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.ime_popup_wx_skin_bot);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        hintTexts = FileHelper.readStringList(imeService, "wx_plus_hint");
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // bounds is null before loadResources and after clearResources, so nothing is drawn then.
        if(bounds != null) {
            // The backdrop runs from keyPosY - rowHeight - viewWidth down to keyPosY across the
            // width keyPosX, in black with 0xCC alpha.
            bounds.top = ImeGlobals.keyPosY - ImeGlobals.rowHeight - ImeGlobals.viewWidth;
            bounds.bottom = ImeGlobals.keyPosY;
            bounds.left = 0;
            bounds.right = ImeGlobals.keyPosX;
            paint.setColor(0xCC000000);
            canvas.drawRect(bounds, paint);
            paint.setColor(Color.WHITE);
            
            // The icon box is 28 by 49 units at x 32, 8 units below the backdrop top; with scaleY
            // 1.5 it is 42 by 73 px at x 48.
            bounds.left = (int) (32 * ImeGlobals.scaleY);
            bounds.right = bounds.left + (int) (28 * ImeGlobals.scaleY);
            bounds.top = ImeGlobals.keyPosY - ImeGlobals.rowHeight - ImeGlobals.viewWidth
                    + (int) (8 * ImeGlobals.scaleY);
            bounds.bottom = bounds.top + (int) (49 * ImeGlobals.scaleY);
            if (iconBitmap != null) {
                canvas.drawBitmap(iconBitmap, null, bounds, paint);
            }
            
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(14 * ImeGlobals.scaleY);
            Paint.FontMetrics fm = paint.getFontMetrics();
            int offset = 0;
            // Keyboard kind 2 draws texts 0 and 1 on one line starting 100 units left of centre,
            // then a 200-by-75-unit illustration 6 units below it.
            if (imeContext != null && imeContext.keymapState != null
                    && imeContext.keymapState.keyboardKind == 2) {
                bounds.left = (ImeGlobals.keyPosX >> 1)
                        - (int) (ImeGlobals.scaleY * 100);
                bounds.top = ImeGlobals.keyPosY - ImeGlobals.rowHeight - ImeGlobals.viewWidth
                        + (int) ((25 * ImeGlobals.scaleY + (fm.descent - fm.top)));
                if (hintTexts != null && hintTexts.length > 2) {
                    canvas.drawText(hintTexts[0] + hintTexts[1],
                            bounds.left, bounds.top, paint);
                }
                
                bounds.right = (ImeGlobals.keyPosX >> 1)
                        + (int) (100 * ImeGlobals.scaleY);
                bounds.top += (int) (6 * ImeGlobals.scaleY);
                bounds.bottom = bounds.top
                        + (int) (75 * ImeGlobals.scaleY);
                if (hintBitmap != null) {
                    canvas.drawBitmap(hintBitmap, null, bounds, paint);
                }
                
            } else {
                // The top margin is 8 units when 225 units plus two text line heights exceed the
                // panel height, otherwise 27. With scale 1, a line height of 20 gives 265, so a
                // panel height of 300 uses 27.
                if ((int) (225 * ImeGlobals.scaleY + (fm.descent - fm.top) * 2)
                        > ImeGlobals.rowHeight + ImeGlobals.viewWidth) {
                    offset = 8;
                } else {
                    offset = 27;
                }
                
                bounds.left = (ImeGlobals.keyPosX >> 1)
                        - (int) (ImeGlobals.scaleY * 100);
                bounds.right = (ImeGlobals.keyPosX >> 1)
                        + (int) (100 * ImeGlobals.scaleY);
                bounds.top = ImeGlobals.keyPosY - ImeGlobals.rowHeight - ImeGlobals.viewWidth
                        + (int) (offset * ImeGlobals.scaleY);
                bounds.bottom = bounds.top
                        + (int) (135 * ImeGlobals.scaleY);
                if (hintBitmap != null) {
                    canvas.drawBitmap(hintBitmap, null, bounds, paint);
                }
                
                if (hintTexts != null && hintTexts.length > 2) {
                    // Each line below the illustration moves down by 6 units plus one line height
                    // (descent - top).
                    int top = bounds.bottom;
                    for(int i = 0; i < 2; i++) {
                        top += (int) (6 * ImeGlobals.scaleY
                            + (fm.descent - fm.top));
                        canvas.drawText(hintTexts[i], bounds.left, top, paint);
                    }
                }
            }
            
            // The close button and its label, text 2, are drawn only after layout and when at
            // least three strings were read.
            if (closeRect != null && closeBitmap != null && hintTexts != null
                    && hintTexts.length >= 3) {
                canvas.drawBitmap(closeBitmap, null, closeRect, paint);
                paint.setTextSize(12 * ImeGlobals.scaleY);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(hintTexts[2], closeRect.centerX()
                        - 5 * ImeGlobals.scaleY, closeRect.bottom
                        - 10 * ImeGlobals.scaleY, paint);
            }
        }
    }

    @Override
    protected void setupLayout() {
    }

    @Override
    protected void onLayoutDone() {
        // The close area is 82 by 50 units, its right edge 24 units in from keyPosX and its bottom
        // 15 units above keyPosY.
        closeRect = new Rect();
        closeRect.right = ImeGlobals.keyPosX - (int)(24*ImeGlobals.scaleY);
        closeRect.left = closeRect.right - (int)(82*ImeGlobals.scaleY);
        closeRect.bottom = ImeGlobals.keyPosY - (int)(15*ImeGlobals.scaleY);
        closeRect.top = closeRect.bottom - (int)(50*ImeGlobals.scaleY);
    }

    @Override
    protected void clearResources() {
        bounds = null;
        closeRect = null;
        if (hintBitmap != null) {
            hintBitmap.recycle();
            hintBitmap = null;
        }
        
        if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        
        if (closeBitmap != null) {
            closeBitmap.recycle();
            closeBitmap = null;
        }
        paint = null;
        hintTexts = null;
    }
    
    @Override
    public final void onDismiss() {
        // Writes under the featureFlags lock, so the byte write and flush(true) happen together.
        if (ImeGlobals.featureFlags != null) {
            synchronized (ImeGlobals.featureFlags) {
                ImeGlobals.featureFlags.writeByte(1705, 3);
                ImeGlobals.featureFlags.flush(true);
            }
        }
    }
}
