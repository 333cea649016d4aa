package com.baidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.baidu.input.ImeService;
import com.baidu.input.TestHost;
import com.baidu.input.pub.ImeGlobals;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The keyboard shown on a text field, and its voice key, for the voice input tests. */
public final class VoiceKeyboard {

    public final ImeService ime;
    public final EditText field;

    public VoiceKeyboard() {
        TestHost.signApp();
        ime = Robolectric.buildService(ImeService.class).create().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        info.packageName = activity.getPackageName();
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, field.onCreateInputConnection(info)),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ime.onStartInputView(info, false);
        // The window token the framework hands a started input method, then its window shows.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        ime.showWindow(true);
        shadowOf(Looper.getMainLooper()).idle();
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
