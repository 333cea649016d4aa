package solvavo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.VoiceKeyboard;
import com.baidu.input.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoyExpressActivityTest {

    @Test
    public void theCellsShowTheirPicturesAndTappedEmojiAreSentToTheChatWithEnterAfterConfirm() {
        VoiceKeyboard keyboard = VoiceKeyboard.focusedField();
        EditText field = keyboard.field;
        final List<Integer> keys = new ArrayList<Integer>();
        keyboard.startInput("com.tencent.mm", event -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                keys.add(event.getKeyCode());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<BoyExpressActivity> controller = Robolectric.buildActivity(BoyExpressActivity.class).setup();
        BoyExpressActivity picker = controller.get();
        GridView grid = picker.findViewById(R.id.EmojiGRIDVIEW);
        for (int cell : new int[] {0, 4, grid.getCount() - 1}) {
            ImageView picture = (ImageView) grid.getAdapter().getView(cell, null, grid);
            assertNotNull("cell " + cell + " shows its picture", picture.getDrawable());
        }
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 4, 4);
        picker.findViewById(R.id.BT_EMOJI_CONFIRM).performClick();
        assertTrue(picker.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals("^_^T_T", field.getText().toString());
        assertEquals(List.of(KeyEvent.KEYCODE_ENTER), keys);
    }
}
