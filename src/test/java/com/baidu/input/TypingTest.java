package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.baidu.KeyRegion;
import com.baidu.NetTestServer;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.pub.ImeGlobals;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Typing jobs on the soft keyboard (jobs.md §2 K): keys tapped on the service's input view over a
 * text field, as a finger does, and what lands in the field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypingTest {

    private static final int SPACE = 0xf0000 | 38;
    private static final int ENTER = 0xf0000 | 39;
    private static final int DELETE = 0xf0000 | 36;
    private static final int MODE = 0xf0000 | 16;

    ImeService ime;
    EditText field;
    private final List<String> sentKeys = new ArrayList<>();

    @Before
    public void startTheKeyboardOnAField() {
        TestHost.signApp();
        ime = Robolectric.buildService(ImeService.class).create().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        // The window token comes with the binding; starting on the field shows the window with the input view in it.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        ime.showWindow(true);
        startInput(EditorInfo.IME_ACTION_UNSPECIFIED);
    }

    /** What the framework does when the field takes focus: start input with the field's options. */
    private void startInput(int imeOptions) {
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(imeOptions);
        EditorInfo info = new EditorInfo();
        info.packageName = field.getContext().getPackageName();
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                sentKeys.add(event.getAction() + " " + event.getKeyCode());
                return super.sendKeyEvent(event);
            }
        };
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
    public void enterWithNothingComposedSendsEnterOrRunsTheFieldsAction() {
        tap(ENTER);
        assertEquals("[0 66, 1 66]", sentKeys.toString());
        List<Integer> actions = new ArrayList<>();
        field.setOnEditorActionListener((view, action, event) -> actions.add(action));
        startInput(EditorInfo.IME_ACTION_SEARCH);
        tap(ENTER);
        assertEquals(List.of(EditorInfo.IME_ACTION_SEARCH), actions);
        assertEquals(2, sentKeys.size());
    }

    @Test
    public void spaceWithNothingComposedTypesASpace() {
        tap('n', ENTER, SPACE);
        assertEquals("n ", text());
    }

    @Test
    public void deleteTakesBackAComposedLetterThenGoesToTheEditor() {
        tap('n', 'i', DELETE);
        assertEquals("n", text());
        assertEquals(1, composingLength());
        tap(ENTER, DELETE);
        // With nothing composed the key goes to the editor as KEYCODE_DEL (the test host's field
        // takes no key events from an input connection, so the sent keys are what is checked).
        assertEquals("[0 67, 1 67]", sentKeys.toString());
    }

    @Test
    public void modeKeySwitchesPinyinToEnglishWhereLettersGoStraightIn() {
        assertEquals(11, ime.softKeyboard.getCurrentKeymapId());
        tap(MODE);
        assertEquals(6, ime.softKeyboard.getCurrentKeymapId());
        tap('n', 'i');
        assertEquals("ni", text());
        assertEquals(0, composingLength());
        tap(MODE);
        assertEquals(11, ime.softKeyboard.getCurrentKeymapId());
    }

    @Test
    public void spaceCommitsTheFirstCandidate() {
        tap('n', 'i', SPACE);
        // The stand-in core lists the typed codes first, then the words of its dictionary.
        assertEquals("ni", text());
        assertEquals(0, composingLength());
    }

    @Test
    public void aTappedCandidateIsCommitted() {
        tap('n', 'i');
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        assertEquals("你", bar.items[1].value);
        tapCandidate(1);
        assertEquals("你", text());
        assertEquals(0, composingLength());
    }

    @Test
    public void withAssociationOnACommittedWordShowsTheWordsThatFollowIt() {
        setting("wordassco", "1");
        tap('n', 'i');
        tapCandidate(1);
        assertEquals("你", text());
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < bar.itemCount; i++) {
            shown.add(bar.items[i].value);
        }
        assertEquals(List.of("好", "们"), shown);
        tapCandidate(0);
        assertEquals("你好", text());
    }

    @Test
    public void theCloudWordFromTheServerShowsOnTheBarAndATapCommitsIt() throws Exception {
        // Cloud input on any network (the host's network is a mobile one).
        setting("YUNSHURU", "2");
        String reply = "{\"status\":\"T\",\"errno\":\"0\",\"errmsg\":\"\",\"result\":[[\"\\u660e\\u5929\\u89c1\",9]]}";
        try (NetTestServer server = new NetTestServer((r, ex) -> NetTestServer.reply(ex, 200, "text/plain",
                reply.getBytes(StandardCharsets.US_ASCII)))) {
            tap('m', 'i', 'n', 'g', 't', 'i', 'a', 'n', 'j');
            CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
            int cloud = -1;
            for (long end = System.currentTimeMillis() + 10000; cloud < 0 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                for (int i = 0; i < bar.itemCount; i++) {
                    if ("明天见".equals(bar.items[i].value)) {
                        cloud = i;
                    }
                }
                Thread.sleep(20);
            }
            assertTrue("the cloud word is not on the bar", cloud >= 0);
            tapCandidate(cloud);
            assertEquals("明天见", text());
        }
    }

    private void setting(String key, String value) {
        ime.getSharedPreferences(ime.getPackageName() + "_preferences", 0).edit().putString(key, value).commit();
        // What the settings screen does when the user leaves it: the keyboard reads them again.
        ImeGlobals.isKeySoundOn = true;
        startInput(EditorInfo.IME_ACTION_UNSPECIFIED);
    }

    /** Taps the candidate row's item i (a frame is drawn first, as the keyboard takes touches on the row it drew). */
    private void tapCandidate(int i) {
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        drawKeyboard();
        int[] itemBounds = ReflectionHelpers.getField(bar, "itemBounds");
        Rect content = ReflectionHelpers.getField(bar, "contentRect");
        tapAt(content.left + (itemBounds[5 * i] + itemBounds[5 * i + 1]) / 2, bar.viewRect.centerY());
    }

    @Test
    public void typedPinyinDrawsItsCandidatesOnTheBar() {
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        Rect content = ReflectionHelpers.getField(bar, "contentRect");
        Bitmap before = drawKeyboard();
        tap('n', 'i');
        Bitmap after = drawKeyboard();
        int changed = 0;
        for (int x = content.left; x < content.right; x++) {
            for (int y = content.top; y < content.bottom; y++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    changed++;
                }
            }
        }
        assertTrue("no pixel of the candidate row changed", changed > 0);
    }

    private Bitmap drawKeyboard() {
        Bitmap picture = Bitmap.createBitmap(ime.softKeyboard.getWidth(), ime.softKeyboard.getHeight(),
                Bitmap.Config.ARGB_8888);
        ime.softKeyboard.draw(new Canvas(picture));
        return picture;
    }

    String text() {
        return field.getText().toString();
    }

    int composingLength() {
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
