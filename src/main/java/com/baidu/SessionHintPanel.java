/*
 * Draws a full-area translucent hint: a title, three numbered item pills and a bottom button
 * labelled with the fifth string from "wx_session_hint". onDraw calls drawTitle, drawItems and
 * drawBottomButton in that order; they share the currentY cursor, which drawTitle resets to startY
 * so each redraw lays out the same way. The button rectangle is created on the first draw. A
 * touch-down inside it arms pressed, moving out disarms it, and a release inside while armed
 * stores 3 at feature-flag index 1703 and dismisses the view. loadResources must run before
 * drawing, because it sets the sizes, bitmaps and paint.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.ime.editor.KeymapPopupView;

public class SessionHintPanel extends ArrowPopup {
    private String[] hintTexts;
    private NinePatch background2;
    private Bitmap checkIcon;
    private Bitmap bottomButton;
    private Rect closeRect;
    private Rect itemRect;
    private Paint paint;
    private int paddingH;
    private int circleRadius;
    private int itemGap;
    private int textGap;
    private int itemHeight;
    private int startY;
    /**
     * Running vertical cursor passed between the draw steps within one onDraw.
     */
    private int currentY;
    private boolean pressed;
    private KeymapPopupView view2;
    public SessionHintPanel(KeymapPopupView peer) {
        super(peer);
        view2 = peer;
    }
    
    /**
     * Item width is 2*paddingH + textGap + text width + 2*circleRadius; with 18, 10, 11 and a 100
     * px text that gives 36+10+100+22 = 168. Returns the y for the next item: y + itemHeight +
     * itemGap.
     */
    private int drawItem(Canvas canvas, String text, Integer number, int x, int y) {
        int bgWidth = (int) ((paddingH << 1) + textGap
                + (paint.measureText(text) + (circleRadius << 1)));
        
        itemRect.set(x, y, x + bgWidth, y + itemHeight);
        background2.draw(canvas, itemRect);
        
        int cx = x + paddingH + circleRadius;
        // The badge centre sits 6 px above the item's middle; the text baseline is half the text
        // size lower, minus layoutType.
        int textY = itemRect.centerY() - 6;
        int textTop = textY + ((int) paint.getTextSize() >> 1)
                        - ImeGlobals.layoutType;
        
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, textY, circleRadius, paint);
        
        paint.setColor(0xFF699700);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is saved and restored, and the style goes back to FILL, so later
        // drawing uses the original paint settings.
        final float sw = paint.getStrokeWidth();
        paint.setStrokeWidth(2 * ImeGlobals.scaleX);
        canvas.drawCircle(cx, textY, circleRadius, paint);
        paint.setStrokeWidth(sw);
        
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(number.toString(), cx, textTop, paint);
        
        cx += circleRadius + textGap;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xFF415E00);
        canvas.drawText(text, cx, textTop, paint);
        // number unboxes for the comparison, so only the third item gets the check icon: half its
        // width hangs past the right edge, and its top is at the item's middle.
        if (number == 3) {
            canvas.drawBitmap(checkIcon, itemRect.right
                    - (checkIcon.getWidth() >> 1), itemRect.centerY(), null);
        }
        return y + itemHeight + itemGap;
    }
    
    private void drawBottomButton(Canvas canvas) {
        currentY += (int) (40 * ImeGlobals.scaleX);
        int x = ImeGlobals.keyPosX - (int) (120 * ImeGlobals.scaleX);
        // Keeps the button on screen: with keyPosY 1000, a 100 px button and currentY 950,
        // currentY becomes 895 at scale 1.
        if ((currentY + bottomButton.getHeight() > ImeGlobals.keyPosY)) {
            currentY = ImeGlobals.keyPosY - bottomButton.getHeight() - (int) (5 * ImeGlobals.scaleX);
        }
        paint.setTextSize(15 * ImeGlobals.scaleX);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawBitmap(bottomButton, x, currentY, null);
        canvas.drawText(hintTexts[4],
                x + (bottomButton.getWidth() >> 1), currentY + bottomButton.getHeight() * 0.7f
                        + ((int) paint.getTextSize() >> 1) - ImeGlobals.layoutType, paint);
        
        // Created only once, on the first draw; later draws do not move the touch area.
        if (closeRect == null) {
            closeRect = new Rect(x, currentY, x + bottomButton.getWidth(),
                    currentY + bottomButton.getHeight());
        }
    }
    
    private void drawTitle(Canvas canvas) {
        currentY = startY;
        paint.setColor(Color.WHITE);
        paint.setTextSize(18 * ImeGlobals.scaleX);
        // Centred because the paint's alignment is CENTER here, whether from loadResources or left
        // over from the previous drawBottomButton.
        canvas.drawText(hintTexts[0], ImeGlobals.keyPosX >> 1, currentY, paint);
        currentY += paint.getTextSize() - ImeGlobals.layoutType;
    }
    
    private void drawItems(Canvas canvas) {
        currentY += (int) (40 * ImeGlobals.scaleX);
        // Items start at x 60 units, and hintTexts 1 to 3 are numbered 1 to 3.
        int x = (int) (60 * ImeGlobals.scaleX);
        paint.setColor(0xFF00FF00);
        paint.setTextSize(18 * ImeGlobals.scaleX);
        
        for(int i = 1; i <= 3; i++) {
            currentY = drawItem(canvas, hintTexts[i], i, x, currentY);   
        }
    }
    
    @Override
    protected void onTouchDown(int x, int y) {
        if (closeRect != null && closeRect.contains(x, y)) {
            pressed = true;
        }
    }
    
    @Override
    protected void onTouchMove(int x, int y) {
        if (closeRect != null && !closeRect.contains(x, y)) {
            pressed = false;
        }
    }
    
    @Override
    protected void onTouchUp(int x, int y) {
        // The popup is dismissed only when featureFlags exists.
        if (closeRect != null && closeRect.contains(x, y) && view2 != null && pressed) {
            if(ImeGlobals.featureFlags != null) {
                ImeGlobals.featureFlags.writeByte(1703, 3);
                view2.dismiss();
                pressed = false;
            }
        }
    }
    
    @Override
    protected int computeHeight(int totalHeight) {
        return 0;
    }
    
    @Override
    protected void loadResources() {
        paddingH = (int) (18 * ImeGlobals.scaleX);
        itemGap = (int) (20 * ImeGlobals.scaleX);
        textGap = (int) (10 * ImeGlobals.scaleX);
        itemHeight = (int) (52 * ImeGlobals.scaleX);
        circleRadius = (int) (11 * ImeGlobals.scaleX);
        itemRect = new Rect();
        // The cast applies before the shift: (keyPosY - 4.5*(itemHeight+itemGap)) / 2. With scale
        // 1 and keyPosY 1000, that is (1000 - 324) >> 1 = 338.
        startY = (int) (ImeGlobals.keyPosY - (itemHeight + itemGap) * 4.5f) >> 1;
        pressed = false;
        // The strings are read again after clearResources nulls them.
        if (hintTexts == null) {
            hintTexts = FileHelper.readStringList(imeService,
                    "wx_session_hint");
        }
        Bitmap bg = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.wx_session_hint_bg);
        background2 = new NinePatch(bg, bg.getNinePatchChunk(), null);
        checkIcon = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.wx_session_hint_checked);
        bottomButton = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.ime_popup_wx_skin_bot);

        // The paint is created once and kept across reloads.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(12 * ImeGlobals.scaleY);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // 0xB2 alpha black over the whole canvas before the content is drawn.
        canvas.drawColor(0xB2000000);
        drawTitle(canvas);
        drawItems(canvas);
        drawBottomButton(canvas);
    }
    
    @Override
    protected void setupLayout() {
        
    }

    @Override
    protected void onLayoutDone() {
        
    }

    @Override
    protected void clearResources() {
        background2 = null;
        hintTexts = null;
        checkIcon.recycle();
        bottomButton.recycle();
        // The flag is also written, without a flush, whenever the resources are released.
        if(ImeGlobals.featureFlags != null) {
            ImeGlobals.featureFlags.writeByte(1703, 3);
        }
    }

}
