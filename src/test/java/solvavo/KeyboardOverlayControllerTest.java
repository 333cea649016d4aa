package solvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardOverlayControllerTest {

    @Test
    public void withTheScreenReaderOnTheOverlayCoversTheKeyboardAndTouchExplorationIsHandedOver() {
        ScreenReaderKeyboard keyboard = new ScreenReaderKeyboard("hello", 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        KeyboardOverlayController overlay = keyboard.ime.screenLayerManager;
        assertTrue(overlay.isShowing());
        PopupWindow window = ReflectionHelpers.getField(overlay, "popupWindow");
        assertTrue(window.isShowing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if ("com.wellelor.action.TOUCH_EXPLORATION".equals(intent.getAction()) && intent.hasExtra("exploration_state")) {
                last = intent;
            }
        }
        assertFalse(last.getBooleanExtra("exploration_state", true));
    }

    @Test
    public void turningTheScreenOffWhileTheOverlayShowsAnnouncesTheKeyboardClosed() {
        new ScreenReaderKeyboard("hello", 5);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("输入法键盘已关闭", ScreenReaderKeyboard.spoken().get(ScreenReaderKeyboard.spoken().size() - 1));
    }
}
