package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.EditText;

import com.baidu.EditPanelPopup;
import com.baidu.KeyRegion;
import com.baidu.VoiceKeyboard;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.handwriting.HandWritingView;
import com.baidu.input.ime.keymap.more.MoreKeymapPanel;
import com.baidu.input.pub.ImeGlobals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The keyboards other than the qwerty ones and the candidate bar's keys, each reached as a user
 * reaches it (a field's input type, the input-type slot of the bar's toolbar and its popup), and
 * what their keys type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardLayoutsTest {

    private static final int SPACE = 0xf0000 | 38;
    private static final int NINE_KEY = 0xf0000 | 3;
    private static final int ENTER = 0xf0000 | 39;

    private VoiceKeyboard keyboard;
    private ImeService ime;
    private EditText field;
    private final List<String> sentKeys = new ArrayList<>();

    @Before
    public void startTheService() {
        // A fresh process: the popup over the keyboard is kept in a static and bound to the
        // service that made it.
        ImeGlobals.keymapPopup = null;
        keyboard = VoiceKeyboard.focusedField();
        ime = keyboard.ime;
        field = keyboard.field;
    }

    /**
     * What the framework does when a field of this input type takes focus: start input, show the
     * keyboard's window with the token the system gives it (so popups can show over it).
     */
    private void startInput(int inputType) {
        field.setInputType(inputType);
        keyboard.startInput(field.getContext().getPackageName(),
                event -> sentKeys.add(event.getAction() + " " + event.getKeyCode()));
        keyboard.showWindow();
        shadowOf(Looper.getMainLooper()).idle();
        keyboard.layOut();
    }

    @Test
    public void aNumberFieldShowsTheKeypadAndTappedDigitsLand() {
        startInput(InputType.TYPE_CLASS_NUMBER);
        assertEquals(8, ime.softKeyboard.getCurrentKeymapId());
        keyboard.tap('1', '2', '0');
        assertEquals("120", keyboard.text());
    }

    @Test
    public void theInputTypePopupSwitchesToStrokeAndWubiWhichCompose() {
        startInput(InputType.TYPE_CLASS_TEXT);
        pickInputType(4);
        assertEquals(1, ime.softKeyboard.getCurrentKeymapId());
        keyboard.tap('h', 's');
        assertEquals("hs", keyboard.text());
        assertEquals(2, keyboard.composingLength());
        keyboard.tap(SPACE);
        assertEquals(0, keyboard.composingLength());
        pickInputType(3);
        assertEquals(3, ime.softKeyboard.getCurrentKeymapId());
        keyboard.tap('g', 'g');
        assertEquals("hsgg", keyboard.text());
        assertEquals(2, keyboard.composingLength());
    }

    @Test
    public void theInputTypePopupOpenedByATapShowsItsTwoModeOptionsOverTheSlot() {
        startInput(InputType.TYPE_CLASS_TEXT);
        tapSlot(1);
        Rect options = ReflectionHelpers.getField(popupDrawn(), "popupArea");
        assertFalse("the mode options are shown", options.isEmpty());
        assertTrue(options.height() >= CandidateDrawer.pageRects[1].height());
    }

    @Test
    public void theNineKeyToggleGivesNineKeyPinyinWhereAKeyTypesItsLetterGroup() {
        startInput(InputType.TYPE_CLASS_TEXT);
        keyboard.tap(NINE_KEY);
        assertEquals(10, ime.softKeyboard.getCurrentKeymapId());
        // The mno and ghi keys: each sends its group's first letter to the core.
        keyboard.tap('6', '4');
        assertEquals("mg", keyboard.text());
        assertEquals(2, keyboard.composingLength());
        keyboard.tap(SPACE);
        assertEquals("mg", keyboard.text());
        assertEquals(0, keyboard.composingLength());
        keyboard.tap(NINE_KEY);
        assertEquals(11, ime.softKeyboard.getCurrentKeymapId());
    }

    @Test
    public void theEditSlotOpensTheEditPanelWhichMovesTheCursorSelectsAndCopies() {
        startInput(InputType.TYPE_CLASS_TEXT);
        field.setText("hello");
        field.setSelection(5);
        // After another key (enter) the panel is still sized from the slot, not from that key.
        keyboard.tap(ENTER);
        sentKeys.clear();
        tapSlot(3);
        assertTrue(ImeGlobals.keymapPopup.popupHandler instanceof EditPanelPopup);
        Object panel = popupDrawn();
        // The cursor keys go to the editor as key events (the test host's field takes none from an
        // input connection, so what the service sends is what is checked).
        tapEditKey(panel, 3);
        assertEquals(List.of("0 21", "1 21"), sentKeys);
        tapEditKey(panel, 13);
        assertEquals(0, field.getSelectionStart());
        assertEquals(5, field.getSelectionEnd());
        tapEditKey(panel, 11);
        ClipboardManager clipboard = (ClipboardManager) field.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theBarsMoreKeyOpensTheMorePanelWhosePageKeyPagesTheCandidates() {
        startInput(InputType.TYPE_CLASS_TEXT);
        // More words of the code than the bar holds.
        for (int i = 0; i < 40; i++) {
            ImeGlobals.core.PlAdjustCnWordbyUni("\u5e74" + (char) ('\u4e00' + i), "nian" + i, 1);
        }
        keyboard.tap('n');
        keyboard.drawKeyboard();
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        Rect[] barKeys = ReflectionHelpers.getField(bar, "keyRects");
        Rect more = barKeys[(int) ReflectionHelpers.getField(bar, "eventKeyIndex")];
        keyboard.tapAt(more.centerX(), more.centerY());
        assertTrue(ime.moreCandView.isShowing());
        Object[] panels = ReflectionHelpers.getField(ime.moreCandView, "hKeyMapCand");
        MoreKeymapPanel panel = (MoreKeymapPanel) panels[(byte) ReflectionHelpers.getField(ime.moreCandView, "bPage")];
        String first = panel.getCellAtCenter().value;
        assertEquals("n", first);
        KeyRegion pageDown = null;
        for (KeyRegion key : panel.keys) {
            if (key != null && key.keyIndex == (0xf0000 | 23)) {
                pageDown = key;
            }
        }
        long now = SystemClock.uptimeMillis();
        ime.moreCandView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                pageDown.bounds.centerX(), pageDown.bounds.centerY(), 0));
        ime.moreCandView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP,
                pageDown.bounds.centerX(), pageDown.bounds.centerY(), 0));
        // The page scrolls in frames; the panel draws them as time passes (up to 2 s here).
        for (int i = 0; i < 40 && first.equals(panel.getCellAtCenter().value); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ime.moreCandView.draw(new Canvas(Bitmap.createBitmap(Math.max(1, ime.moreCandView.getWidth()),
                    Math.max(1, ime.moreCandView.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        assertTrue(panel.getCellAtCenter().value.startsWith("\u5e74"));
    }

    @Test
    public void handwritingStrokesGiveCandidatesFromTheCoreAndATappedOneLands() {
        startInput(InputType.TYPE_CLASS_TEXT);
        pickInputType(2);
        assertEquals(12, ime.softKeyboard.getCurrentKeymapId());
        // The first time, the keyboard asks before it sets up the handwriting engine.
        keyboard.drawKeyboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Object confirm = popupDrawn();
        Rect button = ReflectionHelpers.getField(confirm, "buttonRect");
        tapPopup(button.centerX(), button.centerY());
        keyboard.drawKeyboard();
        // One horizontal stroke on the writing pad over the keyboard.
        HandWritingView pad = ime.softKeyboard.handWritingView;
        assertTrue(pad.isShown());
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 40 + i * 15, 60, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 190, 60, 0));
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        // Recognition runs once the pen has rested (up to 4 s here).
        for (int i = 0; i < 40 && bar.itemCount == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("\u4e00", bar.items[0].value);
        keyboard.drawKeyboard();
        int[] itemBounds = ReflectionHelpers.getField(bar, "itemBounds");
        Rect content = ReflectionHelpers.getField(bar, "contentRect");
        keyboard.tapAt(content.left + (itemBounds[0] + itemBounds[1]) / 2, bar.viewRect.centerY());
        assertEquals("\u4e00", keyboard.text());
        assertEquals(0, keyboard.composingLength());
        // Its 9/26 key gives the half-screen pad.
        keyboard.tap(NINE_KEY);
        assertEquals(13, ime.softKeyboard.getCurrentKeymapId());
    }

    /** Taps the edit panel's key of this kind at the middle of its touch area. */
    private static void tapEditKey(Object panel, int kind) {
        SparseArray<?> cells = ReflectionHelpers.getField(panel, "keyCells");
        Rect area = ReflectionHelpers.getField(cells.get(kind), "hitRect");
        int scroll = ReflectionHelpers.getField(panel, "scrollOffset");
        tapPopup(area.centerX(), area.centerY() + scroll);
    }

    /** Taps the input-type slot of the bar, then the popup's key for this input type. */
    private void pickInputType(int type) {
        tapSlot(1);
        Object popup = popupDrawn();
        Rect keys = ReflectionHelpers.getField(popup, "keyArea");
        byte[] types = ReflectionHelpers.getField(popup, "keyData");
        int keyWidth = ReflectionHelpers.getField(popup, "keyWidth");
        for (int i = 2; i < types.length; i++) {
            if (types[i] == type) {
                tapPopup(keys.left + (i - 2) * keyWidth + keyWidth / 2, keys.centerY());
                return;
            }
        }
        throw new AssertionError("no input type " + type + " offered");
    }

    /** The popup over the keyboard, drawn as its window draws it (it lays out while drawing). */
    private static Object popupDrawn() {
        KeymapPopupView view = ImeGlobals.keymapPopup;
        assertTrue(view.isShowing());
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)));
        return view.popupHandler;
    }

    /** Draws the keyboard as its window does, then taps the middle of this slot of the bar's toolbar. */
    private void tapSlot(int slot) {
        keyboard.drawKeyboard();
        Rect strip = ime.softKeyboard.candidateDrawer.getScrollRect();
        Rect cell = CandidateDrawer.pageRects[slot];
        keyboard.tapAt(strip.left + cell.centerX(), strip.centerY());
    }

    /** A finger down and up at this point of the popup over the keyboard. */
    private static void tapPopup(int x, int y) {
        long now = SystemClock.uptimeMillis();
        ImeGlobals.keymapPopup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ImeGlobals.keymapPopup.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
