package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.NetTestServer;
import com.baidu.StandIn;
import com.baidu.VoiceKeyboard;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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

    VoiceKeyboard keyboard;
    ImeService ime;
    EditText field;
    private final List<String> sentKeys = new ArrayList<>();

    @Before
    public void startTheKeyboardOnAField() {
        // The address table is read anew (a test may point it at a stand-in server).
        ResourceStrings2.uriTable = null;
        ImeGlobals.notiManager = null; // it keeps the files folder of the test that made it
        keyboard = VoiceKeyboard.focusedField();
        ime = keyboard.ime;
        field = keyboard.field;
        // The window token comes with the binding; starting on the field shows the window with the input view in it.
        keyboard.showWindow();
        startInput(EditorInfo.IME_ACTION_UNSPECIFIED);
    }

    /** What the framework does when the field takes focus: start input with the field's options. */
    private void startInput(int imeOptions) {
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(imeOptions);
        keyboard.startInput(field.getContext().getPackageName(),
                event -> sentKeys.add(event.getAction() + " " + event.getKeyCode()));
        shadowOf(Looper.getMainLooper()).idle();
        keyboard.layOut();
    }

    @Test
    public void enterWithNothingComposedSendsEnterOrRunsTheFieldsAction() {
        keyboard.tap(ENTER);
        assertEquals("[0 66, 1 66]", sentKeys.toString());
        List<Integer> actions = new ArrayList<>();
        field.setOnEditorActionListener((view, action, event) -> actions.add(action));
        startInput(EditorInfo.IME_ACTION_SEARCH);
        keyboard.tap(ENTER);
        assertEquals(List.of(EditorInfo.IME_ACTION_SEARCH), actions);
        assertEquals(2, sentKeys.size());
    }

    @Test
    public void spaceWithNothingComposedTypesASpace() {
        keyboard.tap('n', ENTER, SPACE);
        assertEquals("n ", keyboard.text());
    }

    @Test
    public void deleteTakesBackAComposedLetterThenGoesToTheEditor() {
        keyboard.tap('n', 'i', DELETE);
        assertEquals("n", keyboard.text());
        assertEquals(1, keyboard.composingLength());
        keyboard.tap(ENTER, DELETE);
        // With nothing composed the key goes to the editor as KEYCODE_DEL (the test host's field
        // takes no key events from an input connection, so the sent keys are what is checked).
        assertEquals("[0 67, 1 67]", sentKeys.toString());
    }

    @Test
    public void holdingDeleteKeepsDeletingComposedLetters() {
        keyboard.tap('n', 'i', 'h', 'a', 'o');
        Rect del = keyboard.key(DELETE).bounds;
        long now = SystemClock.uptimeMillis();
        ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, del.centerX(), del.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ime.softKeyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 700,
                MotionEvent.ACTION_UP, del.centerX(), del.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.text(), keyboard.text().length() < 4);
    }

    @Test
    public void modeKeySwitchesPinyinToEnglishWhereLettersGoStraightIn() {
        assertEquals(11, ime.softKeyboard.getCurrentKeymapId());
        keyboard.tap(MODE);
        assertEquals(6, ime.softKeyboard.getCurrentKeymapId());
        keyboard.tap('n', 'i');
        assertEquals("ni", keyboard.text());
        assertEquals(0, keyboard.composingLength());
        keyboard.tap(MODE);
        assertEquals(11, ime.softKeyboard.getCurrentKeymapId());
    }

    @Test
    public void spaceCommitsTheFirstCandidate() {
        keyboard.tap('n', 'i', SPACE);
        // The stand-in core lists the typed codes first, then the words of its dictionary.
        assertEquals("ni", keyboard.text());
        assertEquals(0, keyboard.composingLength());
    }

    @Test
    public void aTappedCandidateIsCommitted() {
        keyboard.tap('n', 'i');
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        assertEquals("你", bar.items[1].value);
        tapCandidate(1);
        assertEquals("你", keyboard.text());
        assertEquals(0, keyboard.composingLength());
    }

    @Test
    public void withAssociationOnACommittedWordShowsTheWordsThatFollowIt() {
        setting("wordassco", "1");
        keyboard.tap('n', 'i');
        tapCandidate(1);
        assertEquals("你", keyboard.text());
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < bar.itemCount; i++) {
            shown.add(bar.items[i].value);
        }
        assertEquals(List.of("好", "们"), shown);
        tapCandidate(0);
        assertEquals("你好", keyboard.text());
    }

    @Test
    public void theCloudWordFromTheServerShowsOnTheBarAndATapCommitsIt() throws Exception {
        // Cloud input on any network (the host's network is a mobile one).
        setting("YUNSHURU", "2");
        String reply = "{\"status\":\"T\",\"errno\":\"0\",\"errmsg\":\"\",\"result\":[[\"\\u660e\\u5929\\u89c1\",9]]}";
        try (NetTestServer server = new NetTestServer((r, ex) -> NetTestServer.reply(ex, 200, "text/plain",
                reply.getBytes(StandardCharsets.US_ASCII)))) {
            keyboard.tap('m', 'i', 'n', 'g', 't', 'i', 'a', 'n', 'j');
            tapCandidate(cloudWordOnTheBar("明天见"));
            assertEquals("明天见", keyboard.text());
        }
    }

    @Test
    public void theStandInsCloudWordComesOverUdpOnWifiAndOverHttpAndATapCommitsIt() throws Exception {
        ConnectivityManager network = (ConnectivityManager) ime.getSystemService(Context.CONNECTIVITY_SERVICE);
        try (StandIn server = new StandIn()) {
            server.point();
            // Wi-Fi, with the cloud setting as it comes (Wi-Fi only): the lookup goes over UDP.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            keyboard.tap('w', 'a', 'n', 'a', 'n');
            tapCandidate(cloudWordOnTheBar("晚安"));
            assertEquals("晚安", keyboard.text());
            // A mobile network with cloud input on any network: over HTTP.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            setting("YUNSHURU", "2");
            keyboard.tap('z', 'a', 'o', 's', 'h', 'a', 'n', 'g', 'h', 'a', 'o');
            tapCandidate(cloudWordOnTheBar("早上好"));
            assertEquals("晚安早上好", keyboard.text());
        }
    }

    /** Waits (bounded, 10 s) until the cloud word is on the bar; its index there. */
    private int cloudWordOnTheBar(String word) throws InterruptedException {
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < bar.itemCount; i++) {
                if (word.equals(bar.items[i].value)) {
                    return i;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the cloud word " + word + " is not on the bar");
    }

    @Test
    public void twoKeysSpellTheSyllableOfThePickedDoublePinyinScheme() {
        ImeSubConfigActivity general = ImeSubConfigActivityTest.open(1, null);
        ImeSubConfigActivityTest.click(general, "shuangpin");
        pickScheme(general, 5); // 小鹤双拼: k holds ing and uai
        keyboard.tap('h', 'k');
        assertEquals("huai", keyboard.text());
        assertEquals("huai", ime.softKeyboard.candidateDrawer.items[0].value);
        keyboard.tap(DELETE, DELETE);
        pickScheme(general, 4); // 自然码: k is ao
        keyboard.tap('h', 'k');
        assertEquals("hao", keyboard.text());
        assertEquals("好", ime.softKeyboard.candidateDrawer.items[1].value);
    }

    /** The scheme picked and confirmed on the settings screen, then the keyboard back on the field. */
    private void pickScheme(ImeSubConfigActivity general, int i) {
        ImeSubConfigActivityTest.click(general, "spscheme");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImeGlobals.isKeySoundOn = true;
        startInput(EditorInfo.IME_ACTION_UNSPECIFIED);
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
        keyboard.drawKeyboard();
        int[] itemBounds = ReflectionHelpers.getField(bar, "itemBounds");
        Rect content = ReflectionHelpers.getField(bar, "contentRect");
        keyboard.tapAt(content.left + (itemBounds[5 * i] + itemBounds[5 * i + 1]) / 2, bar.viewRect.centerY());
    }

    @Test
    public void typedPinyinDrawsItsCandidatesOnTheBar() {
        CandidateDrawer bar = ime.softKeyboard.candidateDrawer;
        Rect content = ReflectionHelpers.getField(bar, "contentRect");
        Bitmap before = keyboard.drawKeyboard();
        keyboard.tap('n', 'i');
        Bitmap after = keyboard.drawKeyboard();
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
}
