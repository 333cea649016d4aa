package solvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.baidu.VoiceKeyboard;
import com.baidu.input.ImeService;
import com.baidu.input.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiParserTest {

    private EditText field;

    /** The keyboard on a chat app's field holding the text, with the cursor at the start. */
    private ImeService startOn(String chatPackage, String text) {
        VoiceKeyboard keyboard = VoiceKeyboard.focusedField();
        field = keyboard.field;
        field.setText(text);
        field.setSelection(0);
        keyboard.startInput(chatPackage, null);
        shadowOf(Looper.getMainLooper()).idle();
        return keyboard.ime;
    }

    /** What the speech engine was last asked to say, once it has answered that it is ready. */
    private static String spoken(Runnable speak) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speak.run();
        return shadowOf(tts).getLastSpokenText();
    }

    /** A cursor move: the keyboard's cursor timer fires and the text around the cursor is spoken. */
    private static void cursorMoved(ImeService ime) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String before = shadowOf(tts).getLastSpokenText();
        ime.startCursorTimer(0, 0L);
        // the timer's thread posts the move to the main looper, which speaks
        TestHost.waitFor(() -> !java.util.Objects.equals(before, shadowOf(tts).getLastSpokenText()));
    }

    @Test
    public void inAChatTheEmojiCodeBeforeTheCursorIsSpokenByItsName() {
        ImeService wechat = startOn("com.tencent.mm", "你好/::)");
        assertEquals("你好/::)", field.getText().toString());
        assertEquals(6, field.getSelectionStart());
        assertEquals("表情 微笑", spoken(() -> cursorMoved(wechat)));

        ImeService qq = startOn("com.tencent.mobileqq", "你好\u0014\u0001");
        assertEquals("表情 [撇嘴]", spoken(() -> cursorMoved(qq)));
    }

    @Test
    public void aQqTextEndingInAnEmojiMarkerStillStartsTheKeyboard() {
        ImeService qq = startOn("com.tencent.mobileqq", "你好\u0014");
        assertEquals("你好\u0014", field.getText().toString());
        assertNotNull(qq.chatSource);
    }

    @Test
    public void anEmojiCodeIsFoundRightBeforeOrAfterTheCursor() {
        ImeService ime = startOn("com.tencent.mm", "a/:8-)b/::~");
        EmojiParser parser = ime.chatSource;
        String text = field.getText().toString();
        assertEquals(4, parser.minMatchLength);
        assertEquals(5, parser.maxMatchLength);

        assertEquals("得意", parser.findPrecedingMatch(6, text, false).getDescription());
        assertEquals("得意", parser.findFollowingMatch(1, text, false).getDescription());
        assertEquals("撇嘴", parser.findPrecedingMatch(11, text, false).getDescription());
        assertNull(parser.findPrecedingMatch(7, text, false));
        assertNull(parser.findFollowingMatch(8, text, false));
    }
}
