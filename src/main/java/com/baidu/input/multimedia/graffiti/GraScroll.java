/*
 * Scroll container for a graffiti text layer's edit field. It mirrors its vertical offset into the
 * layer, within 0 to the edit field's height minus this view's height. On the canvas area below
 * the text it turns a plain tap into showing the keyboard and a long press into a long click on
 * the edit field. setKbEt must supply the edit field; until then no offset reaches the layer and
 * taps do nothing beyond scrolling. After a layout outside edit mode, forwarding is suspended
 * until the next scrollTo clears laidOut.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

public class GraScroll extends ScrollView {
    private int downX;
    private int downY;
    private boolean longPressTriggered;
    private boolean moved;
    private Runnable longPressRunnable;
    private View view;
    private GrafPanelBase panel;
    private Rect canvasRect;
    private boolean laidOut = false;
    private EditText editText;

    public GraScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraScroll(Context context, View view, GrafPanelBase panel, Rect rect) {
        super(context);
        this.panel = panel;
        this.view = view;
        canvasRect = rect;
        
        // Posted on touch-down and removed on movement or release; if it runs, the later release
        // does not show the keyboard.
        longPressRunnable = new Runnable() {
            public void run() {
                GraScroll.this.longPressTriggered = true;
                if (GraScroll.this.editText != null)
                    editText.performLongClick();
            }
        };
    }

    /**
     * E.g. an 800 px edit field in a 500 px view gives 300, and a shorter field gives 0. -1 means
     * no edit field has been set.
     */
    private int getMaxYOffset() {
        
        if (editText !=null) {
            int off = editText.getHeight() - getHeight();
            if (off < 0) off = 0;
            return off;
        }
     
        return -1;
    }
    
    private void showKeyboard() {
      
        if (this.panel instanceof GraTextLayer) {
            ((GraTextLayer) this.panel).hideToolbar();
        }
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE ))
            .showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
    
     /**
      * Both fading edges are disabled by returning zero strength.
      */
     @Override
    protected final float getBottomFadingEdgeStrength() {
        return 0.0f;
    }
    
    @Override
    protected final float getTopFadingEdgeStrength() {
        return 0.0f;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        laidOut = true;
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) { 
        super.onScrollChanged(l, t, oldl, oldt);
        // Keeps the layer's drawing offset in step with the scroll, under the same limits as scrollTo.
        if(this.panel instanceof GraTextLayer
                && !(this.laidOut && !((GraTextLayer)this.panel).editMode)) {
            int maxY = getMaxYOffset();
            if ((t >= 0) && (maxY != -1) && (t <= maxY)) {
                ((GraTextLayer)this.panel).scrollTo(t);
            }
        }
    }    
    
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        int x = (int)e.getX();
        int y = (int)e.getY();   
        // The superclass always sees the event first, so scrolling works whatever this method
        // returns.
        super.onTouchEvent(e);
        if (view == null || !(view instanceof GrafView)) {
            return true;
        }
        
        // The checks below return false to leave a touch unconsumed: while an overlay is shown,
        // the panel flag is unset, the edit field is taller than the canvas, or the touch lies
        // within the edit field's height.
        if (((GrafView)view).overlayRect != null)
            return false;
        
        if (this.panel != null && !this.panel.isFlagSet())
            return false;

        if (editText != null) {
            if(editText.getHeight() > this.canvasRect.height()) {
                return false;
            }
            if (y < editText.getHeight()) {
                return false;
            }
        }

        switch(e.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (this.moved) {
                    removeCallbacks(longPressRunnable);
                    return true;
                }
                // Guard for inaccurate touch position
                if (Math.abs(downX - x) > 20 || Math.abs(downY - y) > 20) {
                    // A move of more than 20 px on either axis cancels the long press and marks
                    // the gesture as a drag for the remaining events.
                    removeCallbacks(longPressRunnable);
                    this.moved = true;
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                this.downX = x;
                this.downY = y;
                this.moved = false;
                longPressTriggered = false;
                // Uses the system long-press timeout, so the hold needed matches other views.
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            }

            case MotionEvent.ACTION_UP: {
                removeCallbacks(longPressRunnable);
                // Show the keyboard on a plain tap (no move, no long press)
                if (!this.moved && !longPressTriggered) {
                    // Only a tap that neither moved nor triggered the long press reaches this
                    // point.
                    this.showKeyboard();
                    return true;
                }
                break;
            }
        }
        return true;
    }

    @Override
    public final void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        if (this.panel instanceof GraTextLayer) {
            // The first scrollTo after a layout outside edit mode is not forwarded, and it clears
            // the flag so that later scrolls are.
            if (this.laidOut && !((GraTextLayer)this.panel).editMode) {
                this.laidOut = false;
                return;
            }
            int maxY = getMaxYOffset();
            if ((y >= 0) && (maxY != -1) && (y <= maxY)) {
                ((GraTextLayer)this.panel).scrollTo(y);
            }
        }       
    }
    
    /**
     * Supplies the edit field that getMaxYOffset, long press and showKeyboard rely on.
     */
    public final void setKbEt(EditText et) {
        editText = et;
    }
}
