package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Keys of a hardware keyboard on a text field the soft keyboard was started on (a class of its own:
 * the switch to the hard keyboard stays in the app's static state for the rest of the process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HardKeyboardTest {

    private final TypingTest typing = new TypingTest();

    @Before
    public void startTheKeyboardOnAField() {
        typing.startTheKeyboardOnAField();
    }

    @Test
    public void hardwareLetterKeysComposeAndSpaceCommits() {
        pressHardKeys(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I);
        assertEquals("ni", typing.keyboard.text());
        assertEquals(2, typing.keyboard.composingLength());
        pressHardKeys(KeyEvent.KEYCODE_SPACE);
        assertEquals("ni", typing.keyboard.text());
        assertEquals(0, typing.keyboard.composingLength());
    }

    @Test
    @Config(qualifiers = "12key")
    public void twelveKeyKeypadDigitsComposeTheirLetterGroups() {
        pressHardKeys(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_4);
        assertEquals("mg", typing.keyboard.text());
        assertEquals(2, typing.keyboard.composingLength());
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void onAQwertyKeyboardAltWithATopRowKeyTypesItsDigit() {
        pressHardKeysHolding(KeyEvent.META_ALT_ON, KeyEvent.KEYCODE_Q);
        assertEquals("1", typing.keyboard.text());
    }

    private void pressHardKeys(int... keyCodes) {
        pressHardKeysHolding(0, keyCodes);
    }

    /** Each key down and up (with these modifiers held) as a hardware keyboard delivers them to the input method, then to the field. */
    private void pressHardKeysHolding(int metaState, int... keyCodes) {
        for (int keyCode : keyCodes) {
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
            if (!typing.ime.onKeyDown(keyCode, down)) {
                typing.field.onKeyDown(keyCode, down);
            }
            KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0, metaState);
            if (!typing.ime.onKeyUp(keyCode, up)) {
                typing.field.onKeyUp(keyCode, up);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
