/*
 * Shows a single HandwritingDrawer inside a PopupWindow placed over an anchor view. updateSize
 * registers the drawer, reads its content size, and shows, resizes or dismisses the popup. draw
 * pins the drawer's bounds to the view's top-right corner. Touches go to the drawer unless a reset
 * is pending, and removeDrawer lets go of the drawer only if it is the current one.
 */
package com.baidu.input.ime.handwriting;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.input.pub.ImeGlobals;

/**
 * Hosts a handwriting drawer inside a popup window above the anchor view.
 */
public final class HandWritingComposeView extends View implements
        HandwritingDrawer.DrawerHost {

    private PopupWindow popup;

    private View anchor;

    private HandwritingDrawer drawer;

    /**
     * drawingRect is reused for the view's visible area on each draw, and drawerBounds holds the
     * drawer's size, which draw moves into place.
     */
    private Rect drawingRect = new Rect(), drawerBounds = new Rect();

    /**
     * requires the source view
     *
     * @param anchor source view
     */
    public HandWritingComposeView(View anchor) {
        super(anchor.getContext());
        this.anchor = anchor;

        // The popup hosts this view and takes touches only inside itself.
        popup = new PopupWindow(this);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);
    }

    /**
     * draws on the canvas
     *
     * @param canvas canvas to draw on
     */
    public void draw(Canvas canvas) {
        getDrawingRect(drawingRect);
        if (drawer != null) {
            // Right-aligns the bounds at the top, so a view right edge of 300 and a drawer width
            // of 200 put the drawer's left edge at 100.
            drawerBounds.offsetTo(drawingRect.right - drawerBounds.width(),
                    drawingRect.top);
            drawer.draw(canvas, drawerBounds);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.input.ime.handwriting.HandwritingDrawer.DrawerHost#getView()
     */
    public View getView() {
        return HandWritingComposeView.this;
    }

    /**
     * handles touch events for the view.
     *
     * @param event touch event
     * @return finish handling or not
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (ImeGlobals.isPendingReset) {
            return true;
        }
        if (drawer != null)
            drawer.onTouchEvent(event);

        // Always returns true, so the popup uses up every touch even when no drawer is set.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.input.ime.handwriting.HandwritingDrawer.DrawerHost#removeDrawer(com.baidu.input.ime.handwriting.HandwritingDrawer)
     */
    public void removeDrawer(HandwritingDrawer drawer) {
        if (this.drawer == drawer) {
            this.drawer = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.input.ime.handwriting.HandwritingDrawer.DrawerHost#updateSize(com.baidu.input.ime.handwriting.HandwritingDrawer)
     */
    public void updateSize(HandwritingDrawer drawer) {
        this.drawer = drawer;

        drawer.getContentSize(drawerBounds);

        // An empty or negative size shrinks the popup to zero and hides it; the drawer stays
        // registered.
        if (drawerBounds.width() <= 0 || drawerBounds.height() <= 0) {
            if (popup != null && popup.isShowing()) {
                popup.update(0, 0);
                popup.dismiss();
            }
            return;
        }

        // Positioning needs an anchor that is attached and visible.
        if (anchor == null || anchor.getWindowToken() == null
                || !anchor.isShown())
            return;

        int x = 0;
        // A negative y lifts the popup above the anchor by both global sizes plus its own height.
        // For example 40, 200 and 120 give y = -360.
        int y = 0 - ImeGlobals.popupWidth
                - ImeGlobals.viewWidth - drawerBounds.height();
        int width = drawerBounds.width(), height = drawerBounds.height();

        if (!popup.isShowing()) {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
        popup.update(anchor, x, y, width, height);
    }

}
