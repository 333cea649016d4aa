package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.baidu.KeyRegion;
import com.baidu.input.ime.keymap.SoftKeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The keyboards other than the qwerty ones, each reached as a user reaches it (a field's input
 * type, a key of the keyboard), and what their keys type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeymapFilesTest {

    private ImeService ime;
    private EditText field;

    @Before
    public void startTheService() {
        TestHost.signApp();
        ime = Robolectric.buildService(ImeService.class).create().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
    }

    /** What the framework does when a field of this input type takes focus. */
    private void startInput(int inputType) {
        field.setInputType(inputType);
        EditorInfo info = new EditorInfo();
        info.inputType = inputType;
        info.packageName = field.getContext().getPackageName();
        InputConnection connection = field.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ime.onStartInputView(info, false);
        shadowOf(Looper.getMainLooper()).idle();
        SoftKeyboardView keyboard = ime.softKeyboard;
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        keyboard.layout(0, 0, keyboard.getMeasuredWidth(), keyboard.getMeasuredHeight());
    }

    @Test
    public void aNumberFieldShowsTheKeypadAndTappedDigitsLand() {
        startInput(InputType.TYPE_CLASS_NUMBER);
        System.out.println("keymap " + ime.softKeyboard.getCurrentKeymapId());
        tap('1', '2', '0');
        assertEquals("120", text());
    }

    private String text() {
        return field.getText().toString();
    }

    private int composingLength() {
        return BaseInputConnection.getComposingSpanEnd(field.getText())
                - BaseInputConnection.getComposingSpanStart(field.getText());
    }

    /** Taps the keys of these codes on the current keymap, one after another. */
    private void tap(int... codes) {
        for (int code : codes) {
            KeyRegion key = null;
            for (KeyRegion k : ime.softKeyboard.currentKeymap.keys) {
                if (k != null && k.keyIndex == code) {
                    key = k;
                }
            }
            if (key == null) {
                throw new AssertionError("no key " + Integer.toHexString(code) + " on keymap "
                        + ime.softKeyboard.getCurrentKeymapId());
            }
            tapAt(key.bounds.centerX(), key.bounds.centerY());
        }
    }

    /** A finger down and up at this point of the keyboard, then the main looper runs. */
    private void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
