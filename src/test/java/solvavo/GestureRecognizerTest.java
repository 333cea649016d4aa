package solvavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureRecognizerTest {

    private final List<String> heard = new ArrayList<String>();

    private final GestureRecognizer recognizer = new GestureRecognizer(RuntimeEnvironment.getApplication(),
            new GestureRecognizer.GestureListener() {
                @Override
                public boolean onTap(MotionEvent e, int pointerCount) {
                    heard.add("tap" + pointerCount);
                    return true;
                }

                @Override
                public boolean onSingleTap(MotionEvent e, int pointerCount) {
                    heard.add("single" + pointerCount);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    heard.add("double");
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    heard.add("long");
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy, int pointerCount) {
                    heard.add("fling" + pointerCount + (vx < 0 ? "left" : "right"));
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    heard.add("scroll");
                    return true;
                }

                @Override
                public boolean handleTap(MotionEvent e) {
                    heard.add("lift");
                    return true;
                }
            }, true);

    private long down;

    /** An event of the gesture, after the given milliseconds; a down starts the gesture at that time. */
    private void feed(int action, int pointers, float x, float y, long after) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
        long clock = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            down = clock;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 100 * i;
            coords[i].y = y;
        }
        recognizer.onTouchEvent(MotionEvent.obtain(down, clock, action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTapIsConfirmedAsSingleOnlyWhenNoSecondTapFollows() {
        feed(MotionEvent.ACTION_DOWN, 1, 50, 50, 0);
        feed(MotionEvent.ACTION_UP, 1, 50, 50, 50);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertEquals(List.of("tap1", "single1"), heard);

        heard.clear();
        feed(MotionEvent.ACTION_DOWN, 1, 50, 50, 1000);
        feed(MotionEvent.ACTION_UP, 1, 50, 50, 50);
        feed(MotionEvent.ACTION_DOWN, 1, 52, 50, 100);
        feed(MotionEvent.ACTION_UP, 1, 52, 50, 50);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertEquals(List.of("tap1", "double"), heard);

        // held past the double-tap timeout but lifted before a long press: the lift confirms it
        heard.clear();
        feed(MotionEvent.ACTION_DOWN, 1, 50, 50, 1000);
        feed(MotionEvent.ACTION_UP, 1, 50, 50, ViewConfiguration.getDoubleTapTimeout() + 50);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertEquals(List.of("tap1", "single1"), heard);
    }

    @Test
    public void aHeldFingerIsALongPressWhoseMovesScrollAndWhoseLiftIsHandledApart() {
        feed(MotionEvent.ACTION_DOWN, 1, 50, 50, 0);
        feed(MotionEvent.ACTION_MOVE, 1, 150, 60, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10);
        feed(MotionEvent.ACTION_UP, 1, 150, 60, 100);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        assertEquals(List.of("long", "scroll", "lift"), heard);
    }

    @Test
    public void aQuickSwipeIsAFlingWithItsFingerCount() {
        feed(MotionEvent.ACTION_DOWN, 1, 300, 50, 0);
        for (int i = 1; i <= 5; i++) {
            feed(MotionEvent.ACTION_MOVE, 1, 300 - 50 * i, 50, 20);
        }
        feed(MotionEvent.ACTION_UP, 1, 50, 50, 10);

        feed(MotionEvent.ACTION_DOWN, 1, 50, 50, 1000);
        feed(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50, 50, 5);
        for (int i = 1; i <= 5; i++) {
            feed(MotionEvent.ACTION_MOVE, 2, 50 + 50 * i, 50, 20);
        }
        feed(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300, 50, 5);
        feed(MotionEvent.ACTION_UP, 1, 300, 50, 5);

        heard.removeIf("scroll"::equals);
        assertEquals(List.of("fling1left", "fling2right"), heard);
    }
}
