/*
 * Turns hover events into gestures: entering acts as a press, moving as a scroll and leaving as a
 * lift. Tap, long-press, scroll and fling callbacks go to an OnGestureListener. On enter it
 * schedules SHOW_PRESS and LONG_PRESS on GestureHandler at absolute uptimes after the event time.
 * Movement past the touch slop or the exit event cancels them. State is shared across events
 * through currentDownEvent, isDownPending, isInLongPress and one VelocityTracker. A hover enter
 * must come before moves and exits, because both read currentDownEvent.
 */
package solvavo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class TouchGestureDetector {

    /**
     * 轻触超时间
     */
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();

    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    /**
     * 长按超时间
     */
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
     * 轻触消息，处理时不做任何事
     */
    private static final int TAP = 3;

    /**
     * 监听器
     */
    private final OnGestureListener listener;

    /**
     * 移动距离平方超过此值时清除inScrollGesture
     */
    private int scrollMinDistanceSquare = 400;

    /**
     * When set, hover enter does not schedule LONG_PRESS; exit and cancel clear it.
     */
    private boolean isDoubleTapping;
    private boolean isInLongPress;

    /**
     * True from enter until movement leaves the touch slop. At exit it selects the single-tap
     * callback.
     */
    private boolean isDownPending;
    private boolean inScrollGesture;


    private boolean hasMultiPointer;
    /**
     * Set whenever onScroll has been reported during this gesture. An exit that is not a fling
     * calls onUp only if this is set.
     */
    private boolean hasScrolled;

    /**
     * Position of the last reported scroll; scroll deltas are measured from it, not from the enter
     * point.
     */
    private float lastMotionX;
    private float lastMotionY;

    /**
     * 当前按下事件
     */
    private MotionEvent currentDownEvent;

    /**
     * 前一个按下事件
     */
    private MotionEvent previousDownEvent;

    private MotionEvent previousUpEvent;

    private final Handler mHandler;
    /**
     * 是否启用长按
     */
    private boolean longpressEnabled;

    /**
     * 手势滑的最小计量速度
     */
    private int minimumFlingVelocity;

    /**
     * Pointer count captured at enter and passed to onFling.
     */
    private int pointerCount;

    private int maximumFlingVelocity;

    /**
     * 按压延迟
     */
    private boolean isPressPending;

    private boolean exitAfterLongPress;

    /**
     * 移动slop内的距离
     */
    private int touchSlopSquare;

    private int doubleTapSlopSquare;

    private VelocityTracker velocityTracker;

    int pendingFlags = 0;
    int pendingState = 0;

    /**
     * 创建TouchGestureDetector。
     *
     * @param context  上下文
     * @param listener 手势监听器
     * @param handler  用于投递消息的Handler，为null时使用当前线程
     */
    public TouchGestureDetector(Context context, OnGestureListener listener, Handler handler) {
        // exitAfterLongPress is true only when a context is given and its target SDK is 8 or
        // higher.
        this(
                context,
                listener,
                handler,
                context != null && context.getApplicationInfo().targetSdkVersion >= 8);
    }

    /**
     * With a handler, messages use that handler's looper; otherwise the looper of the calling
     * thread. init throws if listener is null.
     */
    public TouchGestureDetector(Context context, OnGestureListener listener, Handler handler, boolean exitAfterLongPress) {
        if (handler != null) {
            mHandler = new GestureHandler(handler);
        } else {
            mHandler = new GestureHandler();
        }
        this.listener = listener;
        init(context, exitAfterLongPress);
    }

    /**
     * Delegates with the default flag, then calls init again so the caller's exitAfterLongPress
     * replaces it.
     */
    public TouchGestureDetector(Context context, OnGestureListener OnGestureListener, boolean exitAfterLongPress) {
        this(context, OnGestureListener, null);
        init(context, exitAfterLongPress);
    }

    /**
     * Slops are stored squared so distances can be compared without a square root; a touch slop of
     * 8 gives 64. Without a context both slops and both fling velocities stay 0.
     */
    private void init(Context context, boolean exitAfterLongPress2) {
        if (listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }
        longpressEnabled = true;
        exitAfterLongPress = exitAfterLongPress2;
        int touchSlop = 0;
        int doubleTapSlop = 0;
        if (context != null) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            doubleTapSlop = configuration.getScaledDoubleTapSlop();
            minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
        touchSlopSquare = (touchSlop * touchSlop);
        doubleTapSlopSquare = (doubleTapSlop * doubleTapSlop);
    }

    /**
     * 取消Touch事件
     */
    private void cancel() {
        // All three timer messages are removed so no delayed callback fires after cancellation.
        // The tracker is released, and the next event obtains a new one.
        mHandler.removeMessages(SHOW_PRESS);
        mHandler.removeMessages(LONG_PRESS);
        mHandler.removeMessages(TAP);
        velocityTracker.recycle();
        velocityTracker = null;
        isDoubleTapping = false;
        isPressPending = false;

        if (isInLongPress) {
            isInLongPress = false;
        }
    }

    /**
     * 发送长按回调
     */
    private void dispatchLongPress() {
        mHandler.removeMessages(TAP);
        // Set before the callback. Afterwards, small moves are ignored and the exit reports onUp
        // instead of a tap.
        isInLongPress = true;
        listener.onLongPress(currentDownEvent);
    }

    /**
     * 处理悬停事件：进入视为按下，移动视为滑动，离开视为抬起
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float touchY = event.getY();
        float touchX = event.getX();
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();

        velocityTracker.addMovement(event);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_HOVER_MOVE: {

                // Squared distance from the enter point. dx 3 and dy 4 give 25, which is within a
                // slop square of 64.
                int deltaX = (int) (touchX - currentDownEvent.getX());
                int deltaY = (int) (touchY - currentDownEvent.getY());
                int distance = (deltaX * deltaX) + (deltaY * deltaY);

                // Leaving the slop cancels the press timers, so neither show-press nor long-press
                // can fire for this gesture.
                if (distance > touchSlopSquare) {
                    isDownPending = false;
                    mHandler.removeMessages(LONG_PRESS);
                    mHandler.removeMessages(SHOW_PRESS);
                    mHandler.removeMessages(TAP);
                } else {
                    // Inside the slop, moves are ignored during a long press or with more than one
                    // pointer.
                    if (isInLongPress) {
                        return false;
                    }

                    if (event.getPointerCount() > 1) {
                        return false;
                    }
                }

                // Deltas are previous minus current, so a positive value means movement toward
                // smaller coordinates.
                double moveX = lastMotionX - touchX;
                double moveY = lastMotionY - touchY;

                // While still pending, only the first move beyond the slop reports a scroll. Moves
                // inside the slop return false without calling onScroll.
                if (isDownPending) {

                    boolean inScroll = false;
                    if (distance > touchSlopSquare) {

                        hasScrolled = true;
                        inScroll = listener.onScroll(currentDownEvent, event, (float) moveX, (float) moveY);
                        lastMotionX = touchX;
                        lastMotionY = touchY;

                        isDownPending = false;

                        mHandler.removeMessages(LONG_PRESS);
                        mHandler.removeMessages(SHOW_PRESS);
                        mHandler.removeMessages(TAP);

                    }

                    // 400 is the squared form of a 20 px distance.
                    if (distance > scrollMinDistanceSquare) {
                        inScrollGesture = false;
                    }

                    return inScroll;
                }

                // Moves under 1 px on both axes are skipped without updating lastMotion, so small
                // steps add up until one is reported.
                if (Math.abs(moveX) < 1 && Math.abs(moveY) < 1)
                    return false;

                hasScrolled = true;
                boolean roll = listener.onScroll(currentDownEvent, event, (float) moveX, (float) moveY);
                lastMotionX = touchX;
                lastMotionY = touchY;
                return roll;
            }
            case MotionEvent.ACTION_HOVER_ENTER: {

                pointerCount = event.getPointerCount();

                hasScrolled = false;
                hasMultiPointer = false;

                lastMotionX = touchX;
                lastMotionY = touchY;

                if (previousDownEvent != null) {
                    System.out.println("ev.getEventTime()" + event.getEventTime());
                    System.out.println("mCurrentDownEvent.getEventTime()" + currentDownEvent.getEventTime());
                }

                // The previous copy is recycled before a new one is stored. The stored copy
                // outlives this event because the timers and callbacks read it later.
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }

                currentDownEvent = MotionEvent.obtain(event);

                isDownPending = true;
                inScrollGesture = true;
                isPressPending = true;
                isInLongPress = false;

                // Long press fires at event time + tapTimeout + longPressTimeout, and show-press
                // at event time + tapTimeout. With 100 and 500 ms, show-press comes at +100 ms and
                // long press at +600 ms.
                if (longpressEnabled) {
                    mHandler.removeMessages(LONG_PRESS);
                    if (!isDoubleTapping) {
                        mHandler.sendEmptyMessageAtTime(LONG_PRESS, currentDownEvent.getEventTime() + tapTimeout
                                + longPressTimeout);
                    }
                }

                mHandler.sendEmptyMessageAtTime(SHOW_PRESS, currentDownEvent.getEventTime() + tapTimeout);

                return false | listener.onDown(event);
            }
            case MotionEvent.ACTION_CANCEL: {
                cancel();
                break;
            }
            case MotionEvent.ACTION_HOVER_EXIT: {
                isPressPending = false;
                MotionEvent up = MotionEvent.obtain(event);
                boolean handled = false;
                // Exit has three outcomes. After a long press it reports onUp. If the pointer
                // never left the slop it reports a single tap. Otherwise it reports a fling or a
                // scroll end.
                if (isInLongPress) {
                    mHandler.removeMessages(TAP);
                    handled = listener.onUp(event);
                    isInLongPress = false;

                } else if (isDownPending) {

                    handled = listener.onSingleTapUp(event);
                } else {
                    final VelocityTracker velocityTracker = this.velocityTracker;

                    // Velocity in pixels per second, capped at maximumFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity();
                    final float velocityX = velocityTracker.getXVelocity();

                    long timeMoved = event.getEventTime() - currentDownEvent.getEventTime();
                    // A fling needs speed above the minimum on either axis and an exit within 200
                    // ms of enter. Entering at 1000 ms and leaving at 1150 ms qualifies; leaving
                    // at 1250 ms falls back to onUp, or to false if nothing scrolled.
                    if (((Math.abs(velocityY) > minimumFlingVelocity)
                            || (Math.abs(velocityX) > minimumFlingVelocity)) && timeMoved < 200L) {
                        handled = listener.onFling(currentDownEvent, event, velocityX, velocityY, pointerCount);
                    } else
                        handled = hasScrolled ? listener.onUp(event) : false;
                }
                // A copy of the exit event is kept as previousUpEvent; the older copy is recycled
                // first.
                if (previousUpEvent != null) {
                    previousUpEvent.recycle();
                }
                previousUpEvent = up;
                // The tracker is released at every exit, so each gesture starts with a new one.
                velocityTracker.recycle();
                velocityTracker = null;

                isDoubleTapping = false;

                mHandler.removeMessages(SHOW_PRESS);
                mHandler.removeMessages(LONG_PRESS);
                return handled;
            }
        }

        return false;
    }

    /**
     * Runs on the looper chosen in the constructor. Messages other than SHOW_PRESS, LONG_PRESS and
     * TAP raise an exception.
     */
    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }

        GestureHandler(Handler handler) {
            super(handler.getLooper());
        }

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
                    break;
                default:
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    /**
     * onUp reports the end of a long press or a scroll, and onFling also receives the pointer
     * count captured at enter.
     */
    public interface OnGestureListener {
        boolean onDown(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int pointerNum);

        void onLongPress(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onUp(MotionEvent event);

    }

    /**
     * Takes effect at the next enter; a LONG_PRESS already scheduled is not removed.
     */
    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
        longpressEnabled = isLongpressEnabled;
    }

}
