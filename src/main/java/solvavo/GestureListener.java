/*
 * Turns hover events from a view into gesture callbacks. onHover feeds each event to a
 * TouchGestureDetector, which calls back into this class, and each callback forwards to the
 * GestureRecognizer listener. Before forwarding, down, up, scroll and fling events are relabeled
 * with the matching touch action, so the listener receives hover input as if it were touch. A copy
 * of the latest down event is kept in lastDownEvent.
 */
package solvavo;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.ImeService;

public class GestureListener implements View.OnHoverListener, TouchGestureDetector.OnGestureListener {

    private Context mContext;
    public MotionEvent lastDownEvent;
    private GestureRecognizer.Listener listener;
    private TouchGestureDetector gestureDetector;

    public GestureListener(ImeService context, GestureRecognizer.Listener listener) {
        mContext = context;
        this.listener = listener;
        gestureDetector = new TouchGestureDetector(mContext, this, false);
        // Long presses are enabled so that onLongPress can reach the listener.
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float x, float y, int flag) {
        Log.i("Gesture", "onFling");
        event.setAction(MotionEvent.ACTION_MOVE);
        event1.setAction(MotionEvent.ACTION_MOVE);
        // The flag from the detector is not passed on; the listener always receives 1.
        listener.onFling(event, event1, x, y, 1);
        return false;
    }

    @Override
    public boolean onUp(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_UP);
        listener.onUp(event);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // obtain makes a copy that its holder must recycle, so the previous copy is released
        // before it is replaced.
        if (lastDownEvent != null)
            lastDownEvent.recycle();
        lastDownEvent = MotionEvent.obtain(event);
        event.setAction(MotionEvent.ACTION_DOWN);
        listener.onDown(event);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        listener.onLongPress(event);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float x, float y) {
        event1.setAction(MotionEvent.ACTION_MOVE);
        event2.setAction(MotionEvent.ACTION_MOVE);
        System.out.println("ImageView onScroll");
        listener.onScroll(event1, event2, x, y);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }


}
