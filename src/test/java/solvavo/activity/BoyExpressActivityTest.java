package solvavo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoyExpressActivityTest {

    @Test
    public void theCellsShowTheirPicturesAndTappedEmojiAreSentToTheChatWithEnterAfterConfirm() {
        TestHost.signApp();
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(chat);
        chat.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        info.packageName = "com.tencent.mm";
        final List<Integer> keys = new ArrayList<Integer>();
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    keys.add(event.getKeyCode());
                }
                return super.sendKeyEvent(event);
            }
        };
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ime.onStartInputView(info, false);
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
