package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.VoiceKeyboard;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The broadcasts the companion app sends the running keyboard (ImeService.InputBroadcastReceiver). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputBroadcastReceiverTest {

    private VoiceKeyboard keyboard;
    private ImeService ime;
    private EditText field;
    /** The key events the keyboard sends through the field's connection. */
    private final List<KeyEvent> keys = new ArrayList<KeyEvent>();

    @Before
    public void startOnAField() {
        keyboard = VoiceKeyboard.focusedField();
        ime = keyboard.ime;
        field = keyboard.field;
        keyboard.bindInput(field.getContext().getPackageName(), keys::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent key(String codeInfo) {
        return new Intent("com.wellelor.action.KEY_INJECTION").putExtra("key_code_info", codeInfo);
    }

    @Test
    public void injectedKeysAndTextReachTheField() {
        send(key("0/" + KeyEvent.KEYCODE_A));
        send(key("1/" + KeyEvent.KEYCODE_A));
        send(key("2/" + KeyEvent.KEYCODE_B));
        send(new Intent("com.wellelor.action.KEY_INJECTION").putExtra("text_info", "你好"));

        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_A, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_A, keys.get(1).getKeyCode());
        assertEquals("你好", field.getText().toString());
    }

    @Test
    public void theCloseBroadcastHidesTheShownKeyboard() {
        EditorInfo info = ime.getCurrentInputEditorInfo();
        ime.onStartInputView(info, false);
        // The window token the framework hands a started input method, then its window shows.
        keyboard.showWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ime.softKeyboard.isShown());
        assertTrue(ime.isInputViewShown());

        send(new Intent("com.wellelor.action.KEY_KEY_BOYPHONE_CLOSE_IME"));

        assertFalse(ime.isInputViewShown());
    }

    private boolean volumeDown() {
        long now = SystemClock.uptimeMillis();
        return ime.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
    }

    @Test
    public void theHotKeySettingDecidesWhetherTheKeyboardTakesTheVolumeKeys() {
        send(new Intent("com.wellelor.action.SETTING_CHANGE").putExtra("setting_item", "hot_key")
                .putExtra("setting_value", "false"));
        assertFalse(volumeDown());

        send(new Intent("com.wellelor.action.SETTING_CHANGE").putExtra("setting_item", "hot_key")
                .putExtra("setting_value", "true"));
        assertTrue(volumeDown());
        long now = SystemClock.uptimeMillis();
        ime.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertTrue(volumeDown());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent doublePress = sent.get(sent.size() - 1);
        assertEquals("com.wellelor.action.KEY_DOUBLE_PRESSED", doublePress.getAction());
        assertEquals(KeyEvent.KEYCODE_VOLUME_DOWN, doublePress.getIntExtra("key_code", 0));
    }

    @Test
    public void aRestoreBroadcastImportsTheWordsOfTheBackupFile() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("words1.txt"));
            out.write("恢复词\thuifuci\t5\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        assertEquals(0, ImeGlobals.core.PlFindUsWord("恢复词", 0));

        send(new Intent("baidu.ime.user.RESTORE").putExtra("filepath", zip.getPath()));

        assertEquals(1, ImeGlobals.core.PlFindUsWord("恢复词", 0));
    }
}
