package com.baidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.baidu.input.ImeService;
import com.baidu.input.TestHost;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.pub.ImeGlobals;

import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The keyboard shown on a text field as the framework shows it (input started on the field, the
 * window given its token and shown), its keys tapped as a finger taps them, and its voice key for
 * the voice input tests.
 */
public final class VoiceKeyboard {

    public final ImeService ime;
    public final EditText field;

    /** The keyboard started on a text field of this app, its window shown. */
    public VoiceKeyboard() {
        this(true);
    }

    /** The service started and a text field of an activity focused; input is not started on it yet. */
    public static VoiceKeyboard focusedField() {
        return new VoiceKeyboard(false);
    }

    private VoiceKeyboard(boolean shown) {
        TestHost.signApp();
        ime = Robolectric.buildService(ImeService.class).create().get();
        // The service's start installs its bundled word cell (assets bcd/), whose words the
        // candidates of typed pinyin are, on a thread of its own; it marks the end in "bcd".
        TestHost.waitFor(() -> ime.getSharedPreferences("bcd", 0).getBoolean("cikuInstalledV2", false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        if (shown) {
            startInput(activity.getPackageName(), null);
            showWindow();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * What the framework does when the field of this app takes focus: start input on it (the input
     * view not yet), through a connection that hands the key events it sends to sentKeys (if not null).
     */
    public EditorInfo bindInput(String app, Consumer<KeyEvent> sentKeys) {
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        info.packageName = app;
        InputConnection connection = field.onCreateInputConnection(info);
        if (sentKeys != null) {
            connection = new InputConnectionWrapper(connection, false) {
                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    sentKeys.accept(event);
                    return super.sendKeyEvent(event);
                }
            };
        }
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        return info;
    }

    /** Input started on the field of this app as bindInput starts it, then the input view. */
    public void startInput(String app, Consumer<KeyEvent> sentKeys) {
        ime.onStartInputView(bindInput(app, sentKeys), false);
    }

    /** The window token the framework hands a started input method, then its window shows. */
    public void showWindow() {
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        ime.showWindow(true);
    }

    /** The keyboard measured at most 720 wide and laid out at that size, as its window does. */
    public void layOut() {
        SoftKeyboardView keyboard = ime.softKeyboard;
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        keyboard.layout(0, 0, keyboard.getMeasuredWidth(), keyboard.getMeasuredHeight());
    }

    /** The keyboard drawn as its window draws it, into a picture. */
    public Bitmap drawKeyboard() {
        Bitmap picture = Bitmap.createBitmap(Math.max(1, ime.softKeyboard.getWidth()),
                Math.max(1, ime.softKeyboard.getHeight()), Bitmap.Config.ARGB_8888);
        ime.softKeyboard.draw(new Canvas(picture));
        return picture;
    }

    /** The key of this code on the current keymap: a character, or 0xF0000 with the number of a function key. */
    public KeyRegion key(int code) {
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
        return key;
    }

    /** Taps the keys of these codes on the current keymap, one after another. */
    public void tap(int... codes) {
        for (int code : codes) {
            KeyRegion key = key(code);
            tapAt(key.bounds.centerX(), key.bounds.centerY());
        }
    }

    /** A finger down and up at this point of the keyboard, then the main looper runs. */
    public void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String text() {
        return field.getText().toString();
    }

    public int composingLength() {
        return BaseInputConnection.getComposingSpanEnd(field.getText())
                - BaseInputConnection.getComposingSpanStart(field.getText());
    }

    /** The microphone gives 8000 loud samples (a second at 8 kHz), then silence. */
    public static void speakASecond() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int given;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, given++) {
                    data[offset + i] = given < 8000 ? (short) ((given / 8) % 2 == 0 ? 6000 : -6000) : 0;
                }
                return size;
            }
        });
    }

    /** The voice key, function key 72, as the candidate bar's voice slot presses it. */
    public void pressVoiceKey() {
        ime.imeController.finishComposing(72);
    }

    /** The voice panel, while it shows; null otherwise. */
    public VoiceInputPanel panel() {
        return ImeGlobals.keymapPopup.isShowing() && ImeGlobals.keymapPopup.popupHandler instanceof VoiceInputPanel
                ? (VoiceInputPanel) ImeGlobals.keymapPopup.popupHandler : null;
    }

    /**
     * The field's text once something landed in it (up to 10 s), after the half second in which
     * the voice input's submit follows a result.
     */
    public String waitForText() throws InterruptedException {
        for (int i = 0; i < 200 && field.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return field.getText().toString();
    }
}
