/*
 * Draws the scan overlay above the camera preview: a prompt above the scan rectangle, a nine-patch
 * button below it labelled from a string resource, a translucent mask outside the rectangle, and a
 * thin frame or a bitmap inside it. setRect must run first, since onDraw returns at once while
 * scanRect is null. Touching down inside the button switches it to its pressed image; lifting
 * after such a press calls delBlank and finishes the capture activity.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.ImeCaptureActivity;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

public final class ViewfinderView extends View {
    private final Paint textPaint;
    private Paint pressPaint;
    private final Paint maskPaint;    
    /**
     * ARGB colours: the mask is white at alpha 0x33 and the frame is white at alpha 0xcc.
     */
    private final int maskColor;
    private final int cornerColor;
    private Context mContext;        
    private Rect scanRect;
    private Rect pressedRect;
    /**
     * The button bounds are allocated once and changed in place by setRect, so pressedRect refers
     * to this same object after a press.
     */
    private Rect touchRect = new Rect();
    private NinePatch idleCorner;
    private NinePatch pressedCorner;
    private Bitmap scanBitmap;
    
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
        maskPaint = new Paint();
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xcc000000);

        pressPaint = new Paint();
        pressPaint.setColor(0xff333333);

        maskColor =    0x33ffffff;
        cornerColor =  0xccffffff;
        pressedRect = null;
        // Both backgrounds are built from the nine-patch chunk embedded in the resource; a
        // resource that is not a nine-patch would return a null chunk.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), 
            R.drawable.capture_button_bg_normal);
        byte chunk[] = bmp.getNinePatchChunk();
        idleCorner = new NinePatch(bmp, chunk, null);
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.capture_button_bg_press);
        chunk = bmp.getNinePatchChunk();
        pressedCorner = new NinePatch(bmp, chunk, null);
    }

    /**
     * Clearing scanBitmap makes onDraw fall back to the frame outline on the next pass.
     */
    public final void drawViewfinder() {
        scanBitmap = null;
        invalidate(); 
    }
    
    public final void onDraw(Canvas canvas) {
        if (scanRect == null) return;

        // Init text
        String msg = ImeMultiMediaActivity.strings[48];
        // The prompt is 22 scaled px; if it is wider than ImeGlobals.keyPosX, the size becomes
        // that width divided by the char count, e.g. 480/40 = 12. It is centred at keyPosX/2, 23
        // scaled px above the rectangle.
        textPaint.setTextSize(22.0f * ImeGlobals.scaleX);
        if(textPaint.measureText(msg) > ImeGlobals.keyPosX) {
            textPaint.setTextSize(ImeGlobals.keyPosX /msg.length());
        }
        
        canvas.drawText(msg, ImeGlobals.keyPosX / 2, scanRect.top - 23*ImeGlobals.scaleX , textPaint);

        // press state of take picture button
        final NinePatch the9Patch = pressedRect != null? pressedCorner: idleCorner;
        the9Patch.draw(canvas, touchRect);
        textPaint.setTextSize((touchRect.height()) / 2);
        final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // This offset centres the glyph box vertically on the button: with top -20 and bottom 5 it
        // gives (int)(-5 + 12.5) = 7.
        final int heightOffset = (int) (-fontMetrics.bottom + (fontMetrics.bottom - fontMetrics.top) / 2);
        canvas.drawText(mContext.getString(R.string.mobile_click_to_shot64),
            touchRect.centerX(), touchRect.centerY() + heightOffset, textPaint);

        // Draw the exterior (i.e. outside the framing rect) in the mask color
        maskPaint.setColor(maskColor);       
        // Four bands mask everything except the rectangle: above, left, right from right+1, and
        // below from bottom+1 to keyPosY. They are drawn after the button, so the mask also tints
        // the button.
        canvas.drawRect(0, 0, ImeGlobals.keyPosX, scanRect.top, maskPaint);
        canvas.drawRect(0, scanRect.top, scanRect.left, scanRect.bottom + 1, maskPaint);
        canvas.drawRect(scanRect.right + 1, scanRect.top,
            ImeGlobals.keyPosX, scanRect.bottom + 1, maskPaint);
        canvas.drawRect(0, scanRect.bottom + 1, ImeGlobals.keyPosX, ImeGlobals.keyPosY, maskPaint);

        // With no bitmap, a frame 2 px thick is drawn in cornerColor, spanning left..right+1 and
        // top..bottom+1.
        if (scanBitmap != null) {
            // draw the opaque result bitmap over the scanning rectangle
            maskPaint.setAlpha(0xff);
            canvas.drawBitmap(scanBitmap, scanRect.left, scanRect.top, maskPaint);
        } else {
            // draw frame
            maskPaint.setColor(cornerColor);
            // top edge
            canvas.drawRect(scanRect.left, scanRect.top,
                scanRect.right + 1, scanRect.top + 2, maskPaint);
            // left edge
            canvas.drawRect(scanRect.left, scanRect.top + 2,
                scanRect.left + 2, scanRect.bottom - 1, maskPaint);
            // right edge
            canvas.drawRect(scanRect.right - 1,
                scanRect.top, scanRect.right + 1, scanRect.bottom - 1, maskPaint);
            // bottom edge
            canvas.drawRect(scanRect.left, scanRect.bottom - 1,
                scanRect.right + 1, scanRect.bottom + 1, maskPaint);
        }        
    }

    /**
     * Always consumes the event. Lifting finishes the activity only after a down inside the
     * button; where the finger is at lift time is not checked.
     */
    public final boolean onTouchEvent(MotionEvent e) {
        final int ex= (int)e.getX();
        final int ey = (int)e.getY();
        switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(touchRect != null && touchRect.contains(ex, ey)) {
                    pressedRect = touchRect; //hit target rect
                    pressPaint.setColor(0xff999999);
                    invalidate(touchRect);
                }              
                break;
            case MotionEvent.ACTION_UP:
                if(pressedRect != null && pressedRect.equals(touchRect)) {
                    pressPaint.setColor(0xff333333);
                    invalidate(touchRect);
                    ((ImeCaptureActivity)getContext()).delBlank();
                    ((Activity)mContext).finish();                    
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The button is 110 scaled px wide, centred on the rectangle, between the given top and
     * bottom, e.g. centerX 240 at scale 1.5 gives 157..322. This method does not invalidate the
     * view.
     */
    public final void setRect(final Rect rc, int top, int bottom) {
        scanRect = rc;
        touchRect.left = (int)(scanRect.centerX() - 55 * ImeGlobals.scaleX);
        touchRect.right =  (int)(scanRect.centerX() + 55 * ImeGlobals.scaleX);
        touchRect.top = top;
        touchRect.bottom = bottom;
    }
}
