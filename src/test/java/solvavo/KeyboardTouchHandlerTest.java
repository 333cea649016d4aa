package solvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Gestures on the touch overlay over the keyboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTouchHandlerTest {

    private final ScreenReaderKeyboard keyboard = new ScreenReaderKeyboard("hello world", 5);

    /** A touch on the overlay window over the keyboard, as the window hands it on. */
    private void touch(long down, long after, int action, float x, float y) {
        PopupWindow overlay = ReflectionHelpers.getField(keyboard.ime.screenLayerManager, "popupWindow");
        overlay.getContentView().getRootView().dispatchTouchEvent(
                MotionEvent.obtain(down, down + after, action, x, y, 0));
    }

    @Test
    public void aLongPressAboveTheKeyboardOpensTheRotorAndTheItemUnderTheLiftedFingerRuns() {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, 160, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        KeyboardTouchHandler handler = keyboard.ime.screenLayerManager.overlayState;
        assertTrue(handler.rotorPopup.isShowing());

        // Item 7 of 14, "cursor to the start", lies to the left and a little up of the press.
        double angle = Math.toRadians(360.0 / 14 * 7.5);
        float x = (float) (160 + 100 * Math.cos(angle));
        float y = (float) (100 + 100 * Math.sin(angle));
        touch(down, 1100, MotionEvent.ACTION_MOVE, (160 + x) / 2, (100 + y) / 2);
        touch(down, 1150, MotionEvent.ACTION_MOVE, x, y);
        touch(down, 1200, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(0, keyboard.field.getSelectionStart());
        assertTrue(ScreenReaderKeyboard.spoken().contains("开头"));
        assertNull(handler.rotorPopup);
    }
}
