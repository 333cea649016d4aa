package solvavo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Gesture detector for touch events, counting the fingers of each gesture. A lift inside the tap
 * slop is a tap (onTap), confirmed as a single tap (onSingleTap) once no second tap follows within
 * the double-tap timeout; a second tap gives onDoubleTap and its own events go to
 * onDoubleTapEvent. Moves after a long press are scrolls. A lift after a long press or a slow
 * scroll goes to handleTap, a fast one to onFling. Delayed callbacks are posted through mHandler and run on its looper.
 */
public class GestureRecognizer {

    private static final int tapTimeout = ViewConfiguration.getTapTimeout();

    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * 显示按压消息
     */
    private static final int SHOW_PRESS = 1;

    /**
     * 长按消息
     */
    private static final int LONG_PRESS = 2;

    /**
     * 单击确认消息
     */
    private static final int TAP = 3;

    /**
     * Everything a gesture reports. GestureListener drives the same listener from hover events.
     */
    public interface Listener {
        boolean onDown(MotionEvent e);

        boolean onUp(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int pointerCount);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onLongPress(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onTap(MotionEvent e, int pointerCount);

        boolean onSingleTap(MotionEvent e, int pointerCount);

        boolean handleTap(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        boolean onDoubleTapEvent(MotionEvent e);
    }

    /**
     * Base for listeners that handle only some gestures: every callback reports nothing handled,
     * and a lift reported by onUp is handled as handleTap.
     */
    public static class GestureListener implements Listener {

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onUp(MotionEvent e) {
            return handleTap(e);
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int pointerCount) {
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onTap(MotionEvent e, int pointerCount) {
            return false;
        }

        public boolean onSingleTap(MotionEvent e, int pointerCount) {
            return false;
        }

        public boolean handleTap(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    private final Listener listener;

    private final Handler mHandler;

    private boolean longpressEnabled = true;

    private boolean isDoubleTapping;
    private boolean isInLongPress;
    private boolean stillDown;

    /** The tap's confirmation came while the finger was still down, so its lift confirms it. */
    private boolean deferSingleTap;
    /**
     * Set on down and cleared once the finger leaves the tap slop.
     */
    private boolean inTapRegion;
    private boolean hasScrolled;

    private float lastMotionX;
    private float lastMotionY;

    private MotionEvent currentDownEvent;
    private MotionEvent previousUpEvent;

    /**
     * Most fingers seen at once in the current gesture.
     */
    private int pointerCount;

    private int touchSlopSquare;
    private int doubleTapSlopSquare;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;

    private VelocityTracker velocityTracker;

    public GestureRecognizer(Context context, Listener listener, boolean isLongpressEnabled) {
        if (listener == null) {
            throw new NullPointerException("Listener must not be null");
        }
        this.listener = listener;
        this.mHandler = new GestureHandler();
        this.longpressEnabled = isLongpressEnabled;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();
        touchSlopSquare = touchSlop * touchSlop;
        doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
        longpressEnabled = isLongpressEnabled;
        if (!isLongpressEnabled) {
            mHandler.removeMessages(LONG_PRESS);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final float x = event.getX();
        final float y = event.getY();
        boolean handled = false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                boolean hadTapMessage = mHandler.hasMessages(TAP);
                if (hadTapMessage) {
                    mHandler.removeMessages(TAP);
                }
                if (currentDownEvent != null && previousUpEvent != null && hadTapMessage
                        && isConsideredDoubleTap(currentDownEvent, previousUpEvent, event)) {
                    // The second tap of a double tap.
                    isDoubleTapping = true;
                    handled |= listener.onDoubleTap(currentDownEvent);
                    handled |= listener.onDoubleTapEvent(event);
                } else {
                    mHandler.sendEmptyMessageDelayed(TAP, doubleTapTimeout);
                }

                lastMotionX = x;
                lastMotionY = y;
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                currentDownEvent = MotionEvent.obtain(event);
                pointerCount = event.getPointerCount();
                inTapRegion = true;
                stillDown = true;
                deferSingleTap = false;
                isInLongPress = false;
                hasScrolled = false;

                // The listener may switch the long press on or off for this touch, so it hears of
                // the down before the long press is scheduled.
                handled |= listener.onDown(event);
                mHandler.removeMessages(LONG_PRESS);
                if (longpressEnabled) {
                    mHandler.sendEmptyMessageAtTime(LONG_PRESS, currentDownEvent.getDownTime()
                            + tapTimeout + longPressTimeout);
                }
                mHandler.sendEmptyMessageAtTime(SHOW_PRESS, currentDownEvent.getDownTime() + tapTimeout);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger makes the gesture a multi-finger one: no long press.
                pointerCount = Math.max(pointerCount, event.getPointerCount());
                mHandler.removeMessages(LONG_PRESS);
                mHandler.removeMessages(SHOW_PRESS);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (currentDownEvent == null) {
                    break;
                }
                final float scrollX = lastMotionX - x;
                final float scrollY = lastMotionY - y;
                if (isInLongPress) {
                    // The finger held for a long press goes on steering what the press opened
                    // (KeyboardTouchHandler.onScroll hands it to the rotor).
                    handled = listener.onScroll(currentDownEvent, event, scrollX, scrollY);
                    lastMotionX = x;
                    lastMotionY = y;
                } else if (isDoubleTapping) {
                    handled |= listener.onDoubleTapEvent(event);
                } else if (inTapRegion) {
                    int deltaX = (int) (x - currentDownEvent.getX());
                    int deltaY = (int) (y - currentDownEvent.getY());
                    int distance = (deltaX * deltaX) + (deltaY * deltaY);
                    if (distance > touchSlopSquare) {
                        hasScrolled = true;
                        handled = listener.onScroll(currentDownEvent, event, scrollX, scrollY);
                        lastMotionX = x;
                        lastMotionY = y;
                        inTapRegion = false;
                        mHandler.removeMessages(TAP);
                        mHandler.removeMessages(SHOW_PRESS);
                        mHandler.removeMessages(LONG_PRESS);
                    }
                } else if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                    hasScrolled = true;
                    handled = listener.onScroll(currentDownEvent, event, scrollX, scrollY);
                    lastMotionX = x;
                    lastMotionY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                stillDown = false;
                MotionEvent up = MotionEvent.obtain(event);
                if (isDoubleTapping) {
                    handled |= listener.onDoubleTapEvent(event);
                } else if (isInLongPress) {
                    mHandler.removeMessages(TAP);
                    handled = listener.handleTap(event);
                } else if (inTapRegion) {
                    handled = listener.onTap(event, pointerCount);
                    if (deferSingleTap) {
                        listener.onSingleTap(currentDownEvent, pointerCount);
                    }
                } else {
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity();
                    final float velocityX = velocityTracker.getXVelocity();
                    if (Math.abs(velocityY) > minimumFlingVelocity || Math.abs(velocityX) > minimumFlingVelocity) {
                        handled = listener.onFling(currentDownEvent, event, velocityX, velocityY, pointerCount);
                    } else {
                        handled = listener.handleTap(event);
                    }
                }
                if (previousUpEvent != null) {
                    previousUpEvent.recycle();
                }
                previousUpEvent = up;
                velocityTracker.recycle();
                velocityTracker = null;
                isDoubleTapping = false;
                isInLongPress = false;
                mHandler.removeMessages(SHOW_PRESS);
                mHandler.removeMessages(LONG_PRESS);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
        return handled;
    }

    private void cancel() {
        mHandler.removeMessages(SHOW_PRESS);
        mHandler.removeMessages(LONG_PRESS);
        mHandler.removeMessages(TAP);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        isDoubleTapping = false;
        stillDown = false;
        inTapRegion = false;
        isInLongPress = false;
    }

    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        if (secondDown.getEventTime() - firstUp.getEventTime() > doubleTapTimeout) {
            return false;
        }
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare);
    }

    private void dispatchLongPress() {
        mHandler.removeMessages(TAP);
        isInLongPress = true;
        listener.onLongPress(currentDownEvent);
    }

    private class GestureHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PRESS:
                    listener.onShowPress(currentDownEvent);
                    break;
                case LONG_PRESS:
                    dispatchLongPress();
                    break;
                case TAP:
                    // The single tap is confirmed only once the finger is up: while it is down,
                    // its lift does it.
                    if (!stillDown && currentDownEvent != null) {
                        listener.onSingleTap(currentDownEvent, pointerCount);
                    } else {
                        deferSingleTap = true;
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }
}
