package com.baidu.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.DashedArrowPopup;
import com.baidu.KeyRegion;
import com.baidu.MultiMediaPopup;
import com.baidu.NinePatchImage;
import com.baidu.PopMenuPanel;
import com.baidu.VoiceKeyboard;
import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.more.MoreKeymapPanel;
import com.baidu.input.ime.sublist.SublistView;
import com.baidu.input.ime.sublist.VerticalScrollSublist;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.wxapi.WxApiHelper;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The keyboard's popups, opened by the function keys that the candidate bar's slots press
 * (CandidateView calls ImeController.finishComposing with the key's number): the menu (key 31),
 * the multimedia popup (key 73) and the symbols and emoji panel (the symbols key, key 7).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardPopupsTest {

    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder();

    private VoiceKeyboard keyboard;
    private ImeService ime;
    private EditText field;

    @Before
    public void startTheKeyboardOnAField() throws Exception {
        // The SD-card folder of the string table, here in a folder of the test's own.
        ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        ResourceStrings2.fileNames[7] = sdCard.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = sdCard.getRoot().getPath() + "/baidu/ime/";
        // Each test's service is a new process's: the popup view kept from an earlier test's
        // service would start its screens from that service, and its emoji lists are read anew.
        ImeGlobals.keymapPopup = null;
        ImeGlobals.syncHelper = null;
        // and its traditional output is off until its settings say otherwise (an earlier test
        // turns it on in this JVM).
        ImeSettings.big5 = false;
        keyboard = VoiceKeyboard.focusedField();
        ime = keyboard.ime;
        field = keyboard.field;
        startInput(field.getContext().getPackageName());
        // The keyboard's window shown with the token the system gives it, so popups show over it.
        keyboard.showWindow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the framework does when the field of this app takes focus: start input on it. */
    private void startInput(String app) {
        keyboard.startInput(app, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The function key of this number, pressed as the candidate bar's slot presses it: the key,
     * then the update that ends the bar's touch.
     */
    private void press(int functionKey) {
        ime.imeController.finishComposing(functionKey);
        ime.imeController.update();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KeymapPopupView popup() {
        return ImeGlobals.keymapPopup;
    }

    /** Draws the popup as its window does; the menu lays out its cells while drawing. */
    private static Bitmap draw() {
        return draw(popup());
    }

    /** Draws the view as its window does, into a picture. */
    private static Bitmap draw(View view) {
        Bitmap picture = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    private static byte[] menuItems(String which) {
        PopMenuPanel menu = (PopMenuPanel) popup().popupHandler;
        byte[] items = ReflectionHelpers.getField(menu, which);
        if (which.equals("primaryItems")) {
            int count = ReflectionHelpers.getField(menu, "primaryCount");
            return Arrays.copyOf(items, count);
        }
        return items;
    }

    /** Taps the menu's item of this code at the middle of its cell. */
    private static void tapMenuItem(int code) {
        PopMenuPanel menu = (PopMenuPanel) popup().popupHandler;
        int[] cells = ReflectionHelpers.getField(menu, "cellBounds");
        Rect box = ReflectionHelpers.getField(menu, "popupRect");
        int scroll = ReflectionHelpers.getField(menu, "scrollOffset");
        int perPage = ReflectionHelpers.getField(menu, "itemsPerPage");
        int page = ReflectionHelpers.getField(menu, "selectedIndex");
        int cell = Arrays.asList(boxed(menuItems("secondaryItems"))).indexOf((byte) code);
        if (cell >= 0) {
            cell += 10;
        } else {
            cell = Arrays.asList(boxed(menuItems("primaryItems"))).indexOf((byte) code);
            assertEquals("the item's page is shown", cell / perPage, page);
            cell %= perPage;
        }
        int i = cell * 5;
        tap(popup(), (cells[i] + cells[i + 2]) / 2, box.top - scroll + (cells[i + 1] + cells[i + 3]) / 2);
    }

    private static Byte[] boxed(byte[] bytes) {
        Byte[] out = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[i];
        }
        return out;
    }

    private String startedScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private void openMenu() {
        press(31);
        assertTrue("the menu shows over the keyboard", popup().isShowing());
        assertTrue(popup().popupHandler instanceof PopMenuPanel);
        draw();
    }

    @Test
    public void theMenuShowsItsItemsAndItsScreenItemsOpenTheirScreens() {
        PopMenuPanel.lastHintTime = System.currentTimeMillis();
        openMenu();
        // Portrait: the one-hand item is there; the key hand type item is the off one (0x0F)
        // while the keyboard is not a handwriting one.
        assertArrayEquals(new byte[] {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x07, 0x09}, menuItems("primaryItems"));
        assertArrayEquals(new byte[] {0x0B, 0x0C, 0x0D, 0x0F}, menuItems("secondaryItems"));
        // Each item's icon is drawn in its cell.
        Bitmap picture = draw();
        PopMenuPanel menu = (PopMenuPanel) popup().popupHandler;
        NinePatchImage icons = ReflectionHelpers.getField(menu, "iconSet");
        int[] cells = ReflectionHelpers.getField(menu, "cellBounds");
        Rect box = ReflectionHelpers.getField(menu, "popupRect");
        int scroll = ReflectionHelpers.getField(menu, "scrollOffset");
        byte[] items = menuItems("primaryItems");
        for (int n = 0, i = 0; n < items.length; n++, i += 5) {
            Bitmap icon = icons.pieces[items[n] + 1].bitmap;
            assertEquals("icon of item " + items[n], icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2),
                    picture.getPixel((cells[i] + cells[i + 2]) / 2, box.top - scroll + cells[i + 1] + cells[i + 4] / 2));
        }

        String[][] screens = {
                {"0", ".ImeThemeActivity"},
                {"1", ".ImeInputChooserActivity"},
                {"2", ".ImeCellManActivity"},
                {"5", ".ImeMainConfigActivity"},
                {"15", ".ImeUserExperienceActivity"},
        };
        for (String[] item : screens) {
            openMenu();
            tapMenuItem(Integer.parseInt(item[0]));
            assertEquals("item " + item[0], "com.baidu.input" + item[1], startedScreen());
            assertFalse(popup().isShowing());
        }
    }

    @Test
    public void theMenuTogglesNightOneHandAndTraditionalAndTraditionalIsKeptAfterARestart() {
        PopMenuPanel.lastHintTime = System.currentTimeMillis();
        openMenu();
        tapMenuItem(0x03);
        assertTrue("night on", ImeSettings.hasFlag32);
        openMenu();
        assertEquals("the night item is now the day one", 0x06, menuItems("primaryItems")[3]);
        tapMenuItem(0x06);
        assertFalse(ImeSettings.hasFlag32);

        openMenu();
        tapMenuItem(0x07);
        assertTrue("one-hand keyboard on", ImeGlobals.featureFlags.readBoolean(70));
        openMenu();
        tapMenuItem(0x08);
        assertFalse(ImeGlobals.featureFlags.readBoolean(70));

        openMenu();
        tapMenuItem(0x09);
        assertTrue("traditional output on", ImeSettings.big5);
        popup().dismiss();

        // A restart (the service's onDestroy ends the process): the fields are back at their first
        // values and input starts again, reading the settings.
        ImeSettings.big5 = false;
        ImeGlobals.isKeySoundOn = true;
        startInput(field.getContext().getPackageName());
        assertTrue("traditional output kept", ImeSettings.big5);
        openMenu();
        assertEquals(0x0A, menuItems("primaryItems")[7]);
    }

    @Test
    public void theMenuOpensTheKeyboardHeightLineAndTheSoundVibrationAndSizeDialogs() {
        PopMenuPanel.lastHintTime = System.currentTimeMillis();
        openMenu();
        tapMenuItem(0x04);
        assertTrue(popup().popupHandler instanceof DashedArrowPopup);
        assertTrue(popup().isShowing());
        draw();
        popup().dismiss();

        int[][] dialogs = {{0x0B, R.string.menu_key_volume}, {0x0C, R.string.menu_vibrate},
                {0x0D, R.string.menu_cand_word_size}};
        for (int[] item : dialogs) {
            openMenu();
            tapMenuItem(item[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(ime.getString(item[1]), shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void theMultimediaPopupShowsItsTilesAndATileOpensItsPage() {
        press(73);
        assertTrue(popup().isShowing());
        MultiMediaPopup tiles = (MultiMediaPopup) popup().popupHandler;
        draw();

        // The second tile (item type 1, the picture page).
        Rect[] cells = ReflectionHelpers.getField(tiles, "itemRects");
        Rect box = ReflectionHelpers.getField(tiles, "popupRect");
        int left = ReflectionHelpers.getField(tiles, "contentPaddingLeft");
        int top = ReflectionHelpers.getField(tiles, "contentPaddingTop");
        int scroll = ReflectionHelpers.getField(tiles, "scrollOffset");
        tap(popup(), box.left + left + cells[1].centerX(), box.top + top + cells[1].centerY() - scroll);

        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImeMultiMediaActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(2, page.getByteExtra("type", (byte) 0));
        assertFalse(popup().isShowing());
    }

    /** The key of this code on the current keymap, tapped as a finger does. */
    private void tapKey(int code) {
        KeyRegion key = keyboard.key(code);
        tap(ime.softKeyboard, key.bounds.centerX(), key.bounds.centerY());
    }

    /** A finger down and up at this point of the view, the main looper running after each. */
    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the cell of this index on the panel's page. */
    private void tapCell(MoreKeymapPanel panel, int cell) {
        Rect rect = panel.currentPage.cellRects[cell];
        tap(ime.moreCandView, panel.bounds.left + rect.centerX(), panel.bounds.top + rect.centerY());
    }

    /** Taps the panel's category of this slot in the list on its left. */
    private void tapCategory(MoreKeymapPanel panel, int slot) {
        CandidateList categories = panel.candidateList;
        int height = categories.bounds.height() / (int) ReflectionHelpers.getField(categories, "visibleCount");
        tap(ime.moreCandView, categories.bounds.centerX(), categories.bounds.top + slot * height + height / 2);
    }

    /** Taps the panel's key of this code (its back, page and delete keys). */
    private void tapPanelKey(int code) {
        for (KeyRegion key : ime.moreCandView.getKeyMapCand().keys) {
            if (key != null && key.keyIndex == code) {
                tap(ime.moreCandView, key.bounds.centerX(), key.bounds.centerY());
                return;
            }
        }
        throw new AssertionError("no key " + Integer.toHexString(code));
    }

    /** The category labels the panel lists. */
    private String[] categoryLabels() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ime.imeController, "imeHandler"), "candidateLabels");
    }

    @Test
    public void theSymbolsKeyOpensTheSymbolsPanelAndAPickedSymbolLands() {
        tapKey(0xf0001);
        assertTrue("the symbols panel shows", ime.moreCandView.isShowing());
        MoreKeymapPanel panel = ime.moreCandView.getKeyMapCand();
        draw(ime.moreCandView);

        // The category list on the left: its slot 1 is the symbol table's first category.
        tapCategory(panel, 1);
        draw(ime.moreCandView);
        assertEquals("，", panel.currentPage.items[0].value);

        tapCell(panel, 2);
        assertEquals("、", field.getText().toString());
        assertFalse("the panel closes after the pick", ime.moreCandView.isShowing());
    }

    @Test
    public void theEmojiKeyOpensTheEmojiPanelAndAPickedEmojiLands() {
        press(7);
        assertTrue("the emoji panel shows", ime.moreCandView.isShowing());
        MoreKeymapPanel panel = ime.moreCandView.getKeyMapCand();
        draw(ime.moreCandView);
        // The built-in emoji table's page.
        assertEquals("\uD83D\uDE00", panel.currentPage.items[0].value);

        tapCell(panel, 1);
        assertEquals("\uD83D\uDE01", field.getText().toString());
        assertFalse(ime.moreCandView.isShowing());
    }

    @Test
    public void eachEmojiGroupListsItsEmojiAndAPickLands() {
        press(7);
        VerticalScrollSublist groups = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ime.moreCandView, "hSubList"), "sublistView");
        SublistView icons = ReflectionHelpers.getField(groups, "sublistView");
        // Groups 1-3 of the icon list: the emoji, the emoticon and the face tables.
        String[] firsts = {"\uD83D\uDC4D", "^_^", "(^_^)/"};
        for (int group = 1; group <= 3; group++) {
            tap(icons, icons.itemWidth / 2, group * icons.itemHeight + icons.itemHeight / 2);
            draw(ime.moreCandView);
            assertEquals(firsts[group - 1], ime.moreCandView.getKeyMapCand().currentPage.items[0].value);
        }
        tapCell(ime.moreCandView.getKeyMapCand(), 1);
        assertEquals("(*^▽^*)", field.getText().toString());
    }

    @Test
    public void inTheChatAppsFieldAPickedPackEmojiGoesToTheChatApp() throws Exception {
        // An emoji pack as the emoji store leaves it on the SD card: its list, icon and picture.
        File pack = new File(ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[60] + "77");
        assertTrue(new File(pack, "images").mkdirs());
        Bitmap art = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xff3366cc);
        for (String name : new String[] {"icon.png", "images/wave.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(pack, name))) {
                art.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(pack, ResourceStrings2.fileNames[62]))) {
            out.write(("{\"Uid\":\"77\",\"Icon\":\"icon.png\",\"Emoji\":[{\"Name\":\"wave\",\"Submit\":["
                    + "{\"App\":\"com.tencent.mm\",\"Value\":\"png\",\"Type\":2},"
                    + "{\"App\":\"\",\"Value\":\"[wave]\",\"Type\":0}]}]}").getBytes("UTF-8"));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WXAPIFactory.RecordingApi chatApp = (WXAPIFactory.RecordingApi) WxApiHelper.api;

        startInput("com.tencent.mm");
        press(7);
        // The panel looks for new packs on the card in the background; closed with its back key
        // and opened again, it lists them in its icon list of emoji groups.
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (!ImeGlobals.syncHelper.emojiKeys.contains("77") && SystemClock.uptimeMillis() < deadline) {
            tapPanelKey(0xf0004);
            Thread.sleep(50);
            press(7);
        }
        int group = ImeGlobals.syncHelper.emojiKeys.indexOf("77");
        // The portrait panel's icon list is a vertical one.
        VerticalScrollSublist groups = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ime.moreCandView, "hSubList"), "sublistView");
        SublistView icons = ReflectionHelpers.getField(groups, "sublistView");
        tap(icons, icons.itemWidth / 2, group * icons.itemHeight + icons.itemHeight / 2);
        MoreKeymapPanel panel = ime.moreCandView.getKeyMapCand();
        draw(ime.moreCandView);
        assertEquals("the pack's first emoji", "77", panel.currentPage.items[0].value);

        tapCell(panel, 0);
        assertEquals(1, chatApp.sentRequests.size());
        SendMessageToWX.Req sent = (SendMessageToWX.Req) chatApp.sentRequests.get(0);
        assertEquals(new File(pack, "images/wave.png").getPath(), ((WXEmojiObject) sent.message.mediaObject).emojiPath);
        assertEquals("", field.getText().toString());
    }
}
