package solvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Rect;
import android.widget.PopupWindow;

import android.content.Intent;

import com.baidu.input.ToolBarActivity;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.google.gson.Gson;
import com.wellelor.clip.ClipActivity;
import com.wellelor.user.UserSettings;
import com.wellelor.user.bean.UserDetailsBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Gestures on the touch overlay over the keyboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTouchHandlerTest {

    private ScreenReaderKeyboard keyboard;

    /** The overlay window that took the gesture's first touch, and so gets the rest of it. */
    private android.view.View window;

    /** A touch on the overlay window over the keyboard, as the window hands it on. */
    private void touch(long down, long after, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            PopupWindow overlay = ReflectionHelpers.getField(keyboard.ime.screenLayerManager, "popupWindow");
            window = overlay.getContentView().getRootView();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, y, 0));
    }

    /** A long press above the keyboard opens the rotor; the finger moves onto item index of 14 and lifts. */
    private void pickRotorItem(int index) {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, 160, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(keyboard.ime.screenLayerManager.overlayState.rotorPopup.isShowing());

        double angle = Math.toRadians(360.0 / 14 * (index + 0.5));
        float x = (float) (160 + 100 * Math.cos(angle));
        float y = (float) (100 + 100 * Math.sin(angle));
        touch(down, 1100, MotionEvent.ACTION_MOVE, (160 + x) / 2, (100 + y) / 2);
        touch(down, 1150, MotionEvent.ACTION_MOVE, x, y);
        touch(down, 1200, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aLongPressAboveTheKeyboardOpensTheRotorAndTheItemUnderTheLiftedFingerRuns() {
        keyboard = new ScreenReaderKeyboard("hello world", 5);

        pickRotorItem(7);

        assertEquals(0, keyboard.field.getSelectionStart());
        assertTrue(ScreenReaderKeyboard.spoken().contains("开头"));
        assertNull(keyboard.ime.screenLayerManager.overlayState.rotorPopup);
    }

    @Test
    public void theRotorsClipItemOpensTheClipHistoryForASignedInUserAndTheCompanionsLoginOtherwise() {
        keyboard = new ScreenReaderKeyboard("hello world", 5);
        pickRotorItem(8);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.wellelor.voiceback.user.UserLoginActivity", login.getComponent().getClassName());

        keyboard.show();
        UserSettings.saveUserDetails(keyboard.ime,
                new Gson().fromJson("{\"UserId\":\"u1\",\"Token\":\"t1\"}", UserDetailsBean.class));
        pickRotorItem(8);
        Intent clips = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClipActivity.class.getName(), clips.getComponent().getClassName());
        assertEquals(1, clips.getIntExtra("type", 0));
        assertTrue((clips.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void doubleTapAboveTheKeyboard() {
        long first = SystemClock.uptimeMillis();
        touch(first, 0, MotionEvent.ACTION_DOWN, 160, 100);
        touch(first, 40, MotionEvent.ACTION_UP, 160, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        long second = SystemClock.uptimeMillis();
        touch(second, 0, MotionEvent.ACTION_DOWN, 162, 100);
        touch(second, 40, MotionEvent.ACTION_UP, 162, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aDoubleTapAboveTheKeyboardClosesIt() {
        keyboard = new ScreenReaderKeyboard("hello world", 5);
        assertTrue(keyboard.ime.isInputViewShown());

        doubleTapAboveTheKeyboard();

        assertFalse(keyboard.ime.isInputViewShown());
        assertTrue(ScreenReaderKeyboard.spoken().contains("输入法键盘已关闭"));
    }

    @Test
    public void inEditModeTwoDoubleTapsMarkTheTextBetweenTwoCursorPlaces() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("start_edit_model", true).commit();
        keyboard = new ScreenReaderKeyboard("hello world", 5);
        keyboard.field.setSelection(0);

        doubleTapAboveTheKeyboard();
        keyboard.field.setSelection(5);
        doubleTapAboveTheKeyboard();

        assertTrue(ScreenReaderKeyboard.spoken().contains("开始选择"));
        assertTrue(ScreenReaderKeyboard.spoken().contains("结束选择,hello"));
        assertTrue(keyboard.ime.isInputViewShown());
    }

    @Test
    public void aTouchOnAToolbarSlotAboveTheKeyboardRunsTheFunctionChosenForItInTheToolbarSettings() {
        keyboard = new ScreenReaderKeyboard("hello world", 5);
        ToolBarActivity settings = Robolectric.buildActivity(ToolBarActivity.class).setup().get();
        settings.findViewById(R.id.btn_fun_3).performClick();
        // Function 12: the cursor to the start.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
        shadowOf(Looper.getMainLooper()).idle();

        // The third slot of the bar's toolbar, on the strip just above the keyboard.
        Rect slot = CandidateDrawer.pageRects[2];
        int screenHeight = ReflectionHelpers.getField(keyboard.ime.screenLayerManager.overlayState, "screenHeight");
        float y = screenHeight - keyboard.ime.softKeyboard.getHeight() - slot.height() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, slot.centerX(), y);
        touch(down, 40, MotionEvent.ACTION_UP, slot.centerX(), y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(0, keyboard.field.getSelectionStart());
    }

    /** A swipe of one or two fingers side by side from x0 to x1 at height y in 100 ms. */
    private void swipe(int fingers, float x0, float x1, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, 1, x0, y);
        if (fingers == 2) {
            touch(down, 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x0, y);
        }
        for (int i = 1; i <= 5; i++) {
            touch(down, 5 + 20 * i, MotionEvent.ACTION_MOVE, fingers, x0 + (x1 - x0) * i / 5, y);
        }
        if (fingers == 2) {
            touch(down, 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x1, y);
        }
        touch(down, 115, MotionEvent.ACTION_UP, 1, x1, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void touch(long down, long after, int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 60 * i;
            coords[i].y = y;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            PopupWindow overlay = ReflectionHelpers.getField(keyboard.ime.screenLayerManager, "popupWindow");
            window = overlay.getContentView().getRootView();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void oneFingerSwipesStepTheCursorButNotPastTheEndAndTwoFingerSwipesJumpToTheEnds() {
        keyboard = new ScreenReaderKeyboard("hello world", 5);
        keyboard.keys.clear();

        swipe(1, 300, 50, 100);
        keyboard.field.setSelection(5);
        swipe(1, 50, 300, 100);
        keyboard.field.setSelection(11);
        swipe(1, 50, 300, 100);
        assertEquals(java.util.List.of(android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_DPAD_RIGHT),
                keyboard.keys);

        swipe(2, 250, 0, 100);
        assertEquals(0, keyboard.field.getSelectionStart());
        swipe(2, 0, 250, 100);
        assertEquals(11, keyboard.field.getSelectionStart());
        assertTrue(ScreenReaderKeyboard.spoken().contains("开头"));
        assertTrue(ScreenReaderKeyboard.spoken().contains("结尾"));
    }

    @Test
    public void theRotorsCloudCopyKeepsTheFieldsTextOnTheStandInAndItsCloudPasteTypesItBack() throws Exception {
        try (com.baidu.StandIn server = new com.baidu.StandIn()) {
            keyboard = new ScreenReaderKeyboard("hello cloud", 5);
            server.point();
            signIn();
            pickRotorItem(2);
            waitUntil(() -> ScreenReaderKeyboard.spoken().contains("云复制成功"));

            // The text is gone from the field; the keyboard comes back for the same user.
            keyboard.field.setText("");
            keyboard.show();
            signIn();
            pickRotorItem(9);
            // The reply types on the request's thread (off a device, the HTTP client answers there);
            // the main looper stays still meanwhile, so the field's cursor blink can't run at once.
            for (long end = System.currentTimeMillis() + 10000;
                    !ScreenReaderKeyboard.spoken().contains("已粘贴") && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(ScreenReaderKeyboard.spoken().toString(), "hello cloud", keyboard.field.getText().toString());
            assertTrue(ScreenReaderKeyboard.spoken().contains("已粘贴"));
        }
    }

    /** The companion's signed-in user, as the keyboard reads it. */
    private void signIn() {
        UserSettings.saveUserDetails(keyboard.ime,
                new Gson().fromJson("{\"UserId\":\"u1\",\"Token\":\"t1\"}", UserDetailsBean.class));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
