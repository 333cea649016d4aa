/*
 * Holds one keyboard layout: it binds a skin's key regions, candidate bar and styles for a layout
 * id, turns touches into key codes, and paints the keys. The constructor picks the layout id and
 * binds its skin parts. attach sets the shared collaborators, and init prepares the buffer,
 * candidate list and mode flags, then sets ready. onTouchDown, onTouchMove and onTouchUp hit-test
 * through updateHitKey or selectByTouch, which fill the shared handwritingKey; a release copies
 * that into pressedKey. Touch coordinates and the lastKey/prevKey pair are static, so every
 * instance shares them, and draw highlights exactly those two keys.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.ImageStyle;
import com.baidu.CharStyle;
import com.baidu.LayoutPadding;
import com.baidu.LayoutStyle;
import com.baidu.KeyRegion;
import com.baidu.SkinHolder;
import com.baidu.SkinTheme;
import com.baidu.TextStyle;
import com.baidu.ViewConfig;
import com.baidu.input.ImeService;
import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.ImeComposer;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.HoldState;
import com.baidu.input.ime.KeyInfo;
import com.baidu.input.ime.KeyboardState;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.cand.ListCandidateLayout;
import com.baidu.input.ime.cand.SwipeCandidateLayout;
import com.baidu.input.ime.cand.WeightedCandidateLayout;
import com.baidu.input.ime.editor.PhraseStore;
import com.baidu.input.pub.ImeGlobals;

/**
 * Methods such as drawOverlay, canDrag, onDragStart, onCandidateSelected, drawExtra, onSwipe,
 * onInit and getHitRect are empty or return fixed values here, and they are not final, so a
 * subclass can override them.
 */
public class KeymapState {
    /**
     * If a key's bottom plus this margin passes the layout area height, the key sits on the bottom
     * edge, and its lower quarter is trimmed before the inside test.
     */
    private static final int TILE_BOTTOM_MIN = 8;
    /**
     * Base swipe window in milliseconds for onTouchUp, doubled for each step of extra distance:
     * one step gives 542, two give 1084.
     */
    protected static final int DRAG_DELAY = 271;
    /**
     * When the more-candidates view is showing, a tap that resolves to this candidate index is
     * treated as IDX_EXPAND_BUTTON.
     */
    private static final int IDX_MORE_CANDIDATES = 4;
    private static final int IDX_EXPAND_BUTTON = 5;
    /**
     * Read from the rendered buffer by captureCenterPixel and passed to the hot-letter key drawing
     * in draw.
     */
    protected static int pixelColor;
    /**
     * Per-letter state, with 'a'..'z' at 0..25 and the apostrophe at 26. In updateHitKey, 0
     * shrinks a letter's touch area, 2 and 3 enlarge it, and other values leave it unchanged. draw
     * passes the same value as the key state.
     */
    protected static byte[] hotLetters;
    /**
     * These statics are set only by attach, so attach must run before init or any touch handler
     * dereferences them.
     */
    public static KeyboardState keyboardState;
    public static HoldState holdState;
    public static ImeController imeController;
    public static ImeComposer composer;
    /**
     * Key info being built during the current touch; fillKeyInfo and the touch handlers write to
     * it.
     */
    public static KeyInfo handwritingKey;
    /**
     * Receives a copy of handwritingKey when a key is released with a usable code.
     */
    public static KeyInfo pressedKey;
    public static boolean hotLetterLoaded;
    /**
     * Key slots are 1-based: every loop runs from keyCount down to 1, and index 0 means "no key".
     * The value comes from layoutStyle.rotation in bindSkinParts.
     */
    protected short keyCount;
    protected byte viewMode;
    protected int lineColor;
    /**
     * Pre-rendered keyboard image from the skin; draw blits it first and paints per-key state over
     * it.
     */
    protected Bitmap buffer;
    public byte layoutId;
    public CandidateList candidateList;
    public CandidateDrawer candidateDrawer;
    public KeyRegion[] keys;
    /**
     * Indexed by the value of resolveCode; a slot from 1 to layoutStyle.scale replaces its base
     * key for drawing and code lookup.
     */
    public KeyRegion[] altKeys;
    public String[] labels;
    public String[] hints;
    public byte mode;
    /**
     * Index into keys of the key under the finger; 0 means none.
     */
    public short currentKey;
    /**
     * While set, two key slots are tracked, and slideIndex picks whether moves update prevKey or
     * lastKey. init clears it.
     */
    public boolean sliding;
    public TextStyle textStyle;
    public int slideIndex;
    /**
     * Set from the current key's horizontal centre and its top, or one key height above the finger
     * when the slide state is 0.
     */
    public int anchorX;
    public int anchorY;
    public boolean inCandidates;
    public boolean dragging;
    /** Set while a second pointer is down; a new press then ends the hold instead. */
    public boolean holding;
    /** The pointer whose point is being dispatched. */
    public int pointerIdx;
    public ViewConfig viewConfig;
    public ImageStyle imageStyle;
    public boolean letterMode;
    public LayoutStyle layoutStyle;
    /**
     * Per digit 0..9: whether PlGetSPMapSheng reported a positive count for it. Built in init.
     */
    private static boolean[] shengFlags;
    /**
     * Per digit 0..9: whether PlGetSPMapYun reported a positive count. fillKeyInfo consults it
     * only when configFlags[4] is set.
     */
    private static boolean[] yunFlags;
    /**
     * Latest pointer position, shared by all instances; onTouchUp resets it to 0.
     */
    private static int touchX;
    private static int touchY;
    /**
     * Position where the gesture started. It is the reference for slide direction, swipe distance
     * and isNearDown.
     */
    private static int downX;
    private static int downY;
    /**
     * The two keys drawn as pressed. A sliding move with slideIndex other than 1 updates prevKey;
     * every other move updates lastKey.
     */
    private static short lastKey;
    private static short prevKey;
    /**
     * Reusable hit square of half-side keyStyle around the touch; created once by the first full
     * constructor call.
     */
    private static Rect hitRect;
    /**
     * Half-size of the hit square, copied from ImeGlobals.keyStyle in init.
     */
    private static byte keyStyle;
    /**
     * Scratch rectangle, created in init. updateHitKey and draw both use it, so they depend on
     * init having run.
     */
    private Rect workRect;
    protected boolean upperCase;
    protected boolean numberMode;
    protected boolean shengYunMode;
    private LayoutPadding padding;
    private SkinHolder skinHolder;
    private long lastTime;
    private long touchTime;
    private long slideStartTime;
    protected boolean ready;
    /**
     * Resolved alt-key slot for the current key, or 0 when the base key applies.
     */
    private short altIndex;
    /**
     * Counts move events plus their offsets during a non-sliding gesture. onTouchUp needs it above
     * 1 before it treats the gesture as a keyboard-switch swipe.
     */
    private int moveCount;

    /**
     * Leaves layoutId at 0 and binds no skin; hitRect is not created on this path.
     */
    protected KeymapState() {
        ready = false;
        mode = 14;
    }

    /**
     * Maps input modes 15, 16 and 17 to layout ids 14, 15 and 16 and uses other non-zero modes as
     * is. For example, mode 16 gives layoutId 15 while the mode field keeps 16. Mode 0 uses layout
     * 17.
     */
    public KeymapState(byte ime_mode) {
        mode = ime_mode;
        ready = false;

        if (ime_mode != 0) {
            switch (ime_mode) {
            case 15:
                ime_mode = 14;
                break;
            case 16:
                ime_mode = 15;
                break;
            case 17:
                ime_mode = 16;
                break;
            default:
                break;
            }

            layoutId = ime_mode;
        } else {
            layoutId = 17;

            // For mode 0, any cached skin in slot 17 is cleaned and dropped before setSkin is
            // asked to load it.
            if (SkinTheme.skins[layoutId] != null) {
                SkinTheme.skins[layoutId].clean();
                SkinTheme.skins[layoutId] = null;
            }
        }

        // bindSkinParts reads SkinTheme.skins[layoutId], so the skin must be set before it runs.
        SkinTheme.setSkin(layoutId, true);
        bindSkinParts();

        if (hitRect == null) {
            hitRect = new Rect();
        }
    }

    /**
     * Fills handwritingKey for a key and a slide state from 0 to 4, where 2 is a plain press.
     * Three paths are tried in order: the key's flagsValue in number mode, a mapped digit during
     * selection, then the key's own code for that state. altKeys[altIndex] stands in for the key
     * whenever altIndex is positive.
     */
    private final void fillKeyInfo(short key_index, byte state) {
        handwritingKey.index = key_index;
        handwritingKey.type = state;
        handwritingKey.altCode = 0;

        // Elements 0 and 17 of this array are read below, so buildCharSet must return at least 18
        // chars.
        char[] temp = ((altIndex > 0) ? altKeys[altIndex] : keys[key_index])
                          .buildCharSet(true);
        // Non-short-circuit & evaluates every operand. The key is flagged only in number mode, for
        // state 2, with temp[17] positive and the base key's flagsValue positive.
        handwritingKey.flagged = ((numberMode) &
                ((state == 2) & (temp[17] > 0) & (keys[key_index].flagsValue > 0)));

        if (handwritingKey.flagged) {
            if (altIndex > 0) {
                handwritingKey.code = altKeys[altIndex].flagsValue;
            } else {
                handwritingKey.code = keys[key_index].flagsValue;
            }

            return;
        } else if (ImeGlobals.isSelecting && shengYunMode &&
                (keyboardState.inputMethod == 1) && numberMode &&
                (state == 2) && (temp[0] >= '0') && (temp[0] <= '9')) {
            // Digit path, for example temp[0] = '3' gives num 3. If shengFlags[3] is set, or
            // yunFlags[3] when configFlags[4] is on, the code becomes '3'. It runs only under the
            // same conditions init uses to build these arrays.
            int num = temp[0] - 0x30;

            if (ImeGlobals.configFlags[4]) {
                if (shengFlags[num] || yunFlags[num]) {
                    handwritingKey.flagged = true;
                }
            } else {
                if (shengFlags[num]) {
                    handwritingKey.flagged = true;
                }
            }

            if (handwritingKey.flagged) {
                handwritingKey.code = temp[0];

                return;
            }
        }

        KeyRegion key = altIndex > 0 ? altKeys[altIndex] : keys[key_index];
        // Normal path: the code for this slide state comes from the effective key.
        handwritingKey.code = key.getIndexFor(state);

        // A value of 1 or 2 in bits 16..23 marks a code that carries text. For example, 0x10041
        // masks to 0x10000, so getText supplies the text.
        int test = handwritingKey.code & 0xff0000;

        if ((test == 0x10000) || (test == 0x20000)) {
            handwritingKey.text = key.getText(state);
        } else {
            // Upper-case letters from a non-plain slide get bit 0x80000, for example 'A' 0x41
            // becomes 0x80041. State 2 letters are left unmarked.
            if (upperCase && (handwritingKey.type != 2) && (handwritingKey.code >= 'A') &&
                    (handwritingKey.code <= 'Z')) {
                handwritingKey.code |= 0x80000;
            }
        }

        // altCode stays 0 from the top of the method unless keyboardState.keyCode is 34, when it
        // mirrors the final code.
        if (keyboardState.keyCode == 34) {
            handwritingKey.altCode = handwritingKey.code;
        }
    }

    /**
     * With upper true, only digits, apostrophe and asterisk pass; with upper false, letters of
     * either case pass as well.
     */
    private final boolean isKeyChar(char code, boolean upper) {
        if (upper) {
            if (((code >= '0') && (code <= '9')) || (code == '\'') ||
                    (code == '*')) {
                return true;
            }
        } else {
            if (((code >= 'a') && (code <= 'z')) ||
                    ((code >= 'A') && (code <= 'Z')) ||
                    ((code >= '0') && (code <= '9')) || (code == '\'') ||
                    (code == '*')) {
                return true;
            }
        }

        return false;
    }

    /**
     * Acts only when the hotLetters array already exists, filling it from the core. Without double
     * pinyin, slot 26 (apostrophe) is then forced to 1.
     */
    public static final void initHotLetters(String fileName) {
        if (hotLetters != null) {
            ImeGlobals.core.PlGetHotLetter(hotLetters);

            if (!ImeSettings.doublePinyin) {
                hotLetters[26] = 1;
            }
        }
    }

    /**
     * Picks the key whose area overlaps the touch square most, scanning from keyCount down; on
     * equal areas the strict > keeps the higher index. For example, keyStyle 10 at (100,50) gives
     * the square (90,40)-(110,60), and a key spanning x 95..140 over that height overlaps 15x20 =
     * 300. lifting is true only for the release in onTouchUp.
     */
    private final void updateHitKey(boolean lifting) {
        hitRect.left = touchX - keyStyle;
        hitRect.top = touchY - keyStyle;
        hitRect.right = touchX + keyStyle;
        hitRect.bottom = touchY + keyStyle;

        int best_index = 0;
        int best_area = 0;

        for (int i = keyCount; i > 0; i--) {
            if ((keys[i] == null) ||
                    (keys[i].keyIndex == 983093)) {
                continue;
            }

            workRect.set(keys[i].defaultBounds);

            // hot letters enlarge or shrink the touch area of a letter key
            if (letterMode && (hotLetters != null)) {
                // Only lowercase letter keys fall in 0..25. With layoutType 2, hot 0 shrinks each
                // side by 2, hot 2 grows each side by 2, and hot 3 grows each side by 3.
                int index = keys[i].keyIndex - 'a';

                if ((index >= 0) && (index < 26)) {
                    byte hot = hotLetters[index];

                    if (hot != 0) {
                        switch (hot) {
                        case 2:
                            workRect.left -= ImeGlobals.layoutType;
                            workRect.right += ImeGlobals.layoutType;
                            workRect.top -= ImeGlobals.layoutType;
                            workRect.bottom += ImeGlobals.layoutType;

                            break;

                        case 3:
                            workRect.left -= ImeGlobals.layoutType + 1;
                            workRect.right += ImeGlobals.layoutType + 1;
                            workRect.top -= ImeGlobals.layoutType + 1;
                            workRect.bottom += ImeGlobals.layoutType + 1;

                            break;
                        }
                    } else {
                        workRect.left += ImeGlobals.layoutType;
                        workRect.right -= ImeGlobals.layoutType;
                        workRect.top += ImeGlobals.layoutType;
                        workRect.bottom -= ImeGlobals.layoutType;
                    }
                }
            }

            // intersect reduces workRect to the overlap, so the area is that of the overlap, not
            // of the key.
            if (workRect.intersect(hitRect)) {
                int area = workRect.width() * workRect.height();

                if (area > best_area) {
                    best_area = area;
                    best_index = i;
                }
            }
        }

        // With no overlap, best_index stays 0 and no key is current.
        currentKey = (short)best_index;

        short oldKey = 0;

        // Captured before lastKey and prevKey change below, so oldKey is the key this slide
        // pointer held before this event.
        if (sliding) {
            oldKey = (slideIndex == 1) ? (short)prevKey : (short)lastKey;
        }

        // On release, if the lifted key is lastKey, prevKey's key takes its place; prevKey is then
        // always emptied.
        if (lifting) {
            if (currentKey == lastKey) {
                lastKey = prevKey;
            }

            prevKey = 0;
        } else {
            if (sliding && (slideIndex != 1)) {
                prevKey = currentKey;
            } else {
                lastKey = currentKey;
            }
        }

        // keyboardRect gets a new copy of the hit key's bounds.
        if ((best_index > 0) && (best_index <= keyCount)) {
            ImeGlobals.keyboardRect = new Rect(keys[currentKey].bounds);
            ImeGlobals.isFullScreen = false;
        }

        // Cleared so the previous key's alt resolution cannot carry over; selectCurrentKey sets it
        // again if needed.
        altIndex = 0;
        selectCurrentKey();

        // A slide that leaves a key whose keyIndex is 983050 or 983051 sets bit 2 on
        // handwritingKey. onTouchUp checks this bit on release.
        if (sliding && (oldKey > 0) && (keys[oldKey] != null) &&
                ((keys[oldKey].keyIndex == 983050) ||
                (keys[oldKey].keyIndex == 983051))) {
            handwritingKey.flags |= 2;
        }
    }

    /**
     * Value 1 for all 27 slots means no letter's touch area is grown or shrunk.
     */
    public static final void resetHotLetters() {
        if (hotLetters != null) {
            for (byte i = 0; i < 27; i++) {
                hotLetters[i] = 1;
            }
        }

        hotLetterLoaded = false;
    }

    /**
     * Resolves the alt key when layoutStyle.scale is positive and the key has a code table. On the
     * first press, a key whose effective keyIndex is 983067 is dropped. It then sets the base
     * flags and state 2 and fills the key info only if a key remains.
     */
    private final void selectCurrentKey() {
        if (currentKey > 0) {
            if ((layoutStyle.scale > 0) && keys[currentKey].hasCodeTable) {
                altIndex = keys[currentKey].resolveCode();
            }

            // The alt key counts here only when its keyIndex is non-zero; otherwise the base key's
            // keyIndex is tested.
            if ((keyboardState.pressCount == 1) &&
                    (((altIndex > 0) && (altKeys[altIndex].keyIndex != 0)
                        ? altKeys[altIndex] : keys[currentKey]).keyIndex == 983067)) {
                currentKey = 0;
            }
        }

        if (ImeGlobals.configFlags[1] ||
                ImeGlobals.configFlags[2] ||
                ((keyboardState.keyGroup == 0x20) &&
                ImeGlobals.configFlags[14])) {
            handwritingKey.flags = 1;
        } else {
            handwritingKey.flags = 0;
        }

        handwritingKey.type = 2;

        if (currentKey > 0) {
            fillKeyInfo(currentKey, (byte)2);
        }
    }

    /**
     * Keeps the current key and derives the slide state from where the finger now is relative to
     * that key and to the press point. Finger inside the key gives state 2.
     */
    private final void selectByTouch() {
        Rect rect = new Rect(keys[currentKey].defaultBounds);
        handwritingKey.index = currentKey;

        boolean flag = !rect.contains(touchX, touchY);

        if (!flag) {
            // Bottom-edge keys lose their lower quarter, so a finger in that band counts as
            // outside and gets a direction.
            if ((rect.bottom + TILE_BOTTOM_MIN) > layoutStyle.area.height()) {
                rect.bottom -= rect.height() >> 2;
                flag = !rect.contains(touchX, touchY);
            }
        }

        byte state = 0;

        // outside the key the direction of the slide picks the state
        if (flag) {
            // Key aspect ratio in 8.8 fixed point: an 80x120 key gives k = (120<<8)/80 = 384, i.e.
            // 1.5.
            int a = rect.height() << 8;
            int b = rect.width();
            int k = a / b;

            // Slope of the finger from the key centre, also x256; when the finger is at centreX,
            // |dy|*256 avoids division by zero. For example, dx -60 and dy 10 give |2560/-60| =
            // 42, which is at most 384, so the move is horizontal.
            int slope = (touchX != rect.centerX())
                ? (Math.abs((((touchY - rect.centerY()) << 8)) /
                    (touchX - rect.centerX())))
                : (Math.abs(((touchY - rect.centerY()) << 8)));

            if (touchX < rect.centerX()) {
                // Horizontal left: state 1 only when the finger is more than half a key width left
                // of the press point; otherwise 2.
                if (slope <= k) {
                    state = ((touchX + (rect.width() >> 1)) < downX)
                        ? (byte)1 : (byte)2;
                } else {
                    // Vertical: 4 when the finger is more than half a key height below the press,
                    // 0 when more than half a height above, else 2.
                    state = (touchY <= (downY + (rect.height() >> 1)))
                        ? ((touchY +
                        (rect.height() >> 1)) >= downY)
                        ? (byte)2 : (byte)0 : (byte)4;
                }
            } else {
                if (slope <= k) {
                    // Horizontal right: state 3 only when more than half a width right of the
                    // press point.
                    state = ((downX + (rect.width() >> 1)) < touchX)
                        ? (byte)3 : (byte)2;
                } else {
                    state = (touchY <= (downY + (rect.height() >> 1)))
                        ? ((touchY +
                        (rect.height() >> 1)) >= downY)
                        ? (byte)2 : (byte)0 : (byte)4;
                }
            }
        } else {
            state = 2;
        }

        fillKeyInfo(currentKey, state);
    }

    /**
     * Copies the collaborators from the service into the statics that every instance shares.
     */
    public static final void attach(ImeService ime) {
        keyboardState = ime.imeState;
        holdState = ime.imeFlags;
        imeController = ime.imeController;
        composer = ImeService.inputHelper;
        handwritingKey = imeController.touchKey;
        pressedKey = imeController.keyAction;
    }

    /**
     * Only for skin style 3: reads the buffer pixel at the centre of the highest-indexed key with
     * keyIndex 116 and stops there. The buffer must exist when such a key is found.
     */
    public final void captureCenterPixel(byte skinStyle) {
        if (keys == null) {
            return;
        }

        for (int i = keyCount; i > 0; i--) {
            if ((keys[i] != null) && (skinStyle == 3) &&
                    (keys[i].keyIndex == 116)) {
                int x = keys[i].bounds.centerX();
                int y = keys[i].bounds.centerY();
                pixelColor = buffer.getPixel(x, y);

                break;
            }
        }
    }

    public int drawOverlay(Canvas canvas, Paint paint, Rect keyboardRect,
        boolean landscape) {
        return 0;
    }

    /**
     * Does nothing until init has set ready, and needs a layout and a live buffer. Painting order
     * is buffer, drawExtra, clip, per-key state, pressed highlights, then candidates.
     */
    public final void draw(Canvas canvas, Paint p, int offsetX) {
        if (!ready) {
            return;
        }

        if (layoutStyle == null) {
            return;
        }

        if ((buffer == null) || buffer.isRecycled()) {
            return;
        }

        p.setTextAlign(Paint.Align.LEFT);
        p.setAlpha(255);
        canvas.drawBitmap(buffer, offsetX, 0, p);
        drawExtra(canvas, offsetX);

        int height = layoutStyle.area.height();
        // Region.Op.REPLACE discards any earlier clip. The horizontal span keyMarginX..keyMarginY
        // is shifted by offsetX and covers the full layout height.
        canvas.clipRect(ImeGlobals.keyMarginX + offsetX, 0,
            ImeGlobals.keyMarginY + offsetX, height,
            Region.Op.REPLACE);

        // When set, keys are painted through SkinTheme.drawKey instead of the key's own drawMain
        // or drawKeys.
        boolean flag1 = (SkinTheme.skinStyle > 1)
            ? SkinTheme.settings.hasFlag(3145728) : false;

        for (short i = keyCount; i > 0; i--) {
            KeyRegion region = keys[i];

            if (region != null) {
                // A code-table key whose resolved slot lies in 1..scale is painted by its alt key
                // after copyFrom(region). If skin drawing of the alt key returns false, the base
                // key is drawn with state 4.
                if (region.hasCodeTable) {
                    short index = region.resolveCode();

                    if ((index > 0) && (index <= layoutStyle.scale)) {
                        KeyRegion key = altKeys[index];
                        key.copyFrom(region);

                        if (!flag1) {
                            key.drawMain(canvas, p, false, offsetX, workRect,
                                false);
                        } else {
                            if (!SkinTheme.drawKey(canvas, p, false, offsetX,
                                        workRect, false, key,
                                        (byte)0, 0)) {
                                SkinTheme.drawKey(canvas, p, false,
                                    offsetX, workRect, false,
                                    region, (byte)4, 0);
                            }
                        }
                    } else {
                        if (!flag1) {
                            region.drawMain(canvas, p, false, offsetX, workRect,
                                false);
                        } else {
                            SkinTheme.drawKey(canvas, p, false, offsetX, workRect,
                                false, region, (byte)0, 0);
                        }
                    }
                } else if (letterMode && (hotLetters != null)) {
                    // Only 'a'..'z' and the apostrophe get a state; state stays -1 for other keys,
                    // so they get no extra painting in this pass.
                    byte state = -1;
                    int code = region.keyIndex;

                    if (code == '\'') {
                        state = hotLetters[26];
                    } else if ((code >= 'a') && (code <= 'z')) {
                        state = hotLetters[code - 'a'];
                    }

                    if (state >= 0) {
                        if (!flag1) {
                            region.drawKeys(canvas, p, workRect, offsetX, state,
                                KeymapState.pixelColor);
                        } else {
                            SkinTheme.drawKey(canvas, p, false, offsetX, workRect,
                                false, region, state, KeymapState.pixelColor);
                        }
                    }
                }

                // Highlighting runs only with showPress on, and only for the lastKey and prevKey
                // slots; keys 983093 and 983095 are never highlighted.
                if (!ImeSettings.showPress ||
                        ((i != lastKey) && (i != prevKey))) {
                    continue;
                }

                int code = region.keyIndex;

                if ((code == 983093) ||
                        (code == 983095)) {
                    continue;
                }

                if (region.hasCodeTable) {
                    short index = region.resolveCode();

                    if ((index > 0) && (index <= layoutStyle.scale)) {
                        KeyRegion key = altKeys[index];
                        key.copyFrom(region);

                        // Pressed keys are drawn with the pressed argument true and offset 0
                        // rather than offsetX.
                        if (!flag1) {
                            key.drawMain(canvas, p, true, 0, workRect, false);
                        } else {
                            SkinTheme.drawKey(canvas, p, true, 0, workRect,
                                false, key, (byte)0, 0);
                        }
                    } else {
                        if (!flag1) {
                            region.drawMain(canvas, p, true, 0, workRect, false);
                        } else {
                            SkinTheme.drawKey(canvas, p, true, 0, workRect,
                                false, region, (byte)0, 0);
                        }
                    }
                } else {
                    if (!flag1) {
                        region.drawMain(canvas, p, true, 0, workRect, false);
                    } else {
                        SkinTheme.drawKey(canvas, p, true, 0, workRect, false,
                            region, (byte)0, 0);
                    }
                }
            }
        }

        // Candidates are painted last and only for text style kinds 0 and 1, the kinds that give
        // holdState.mode 1 in init.
        if ((candidateList != null) && (textStyle.kind < 2)) {
            candidateList.draw(canvas, offsetX);
        }
    }

    /**
     * A release ends in one of three ways: a keyboard-switch swipe, a candidate tap or scroll, or
     * a key release. Shared cleanup follows in each case.
     */
    public final void onTouchUp(int x, int y) {
        if (!ready) {
            return;
        }

        boolean flag = false;

        // a quick horizontal swipe switches the keyboard
        if ((ImeSettings.slidingSetting > 0) && (moveCount > 1) &&
                keyboardState.canSwitch()) {
            moveCount = 0;

            int moveV = Math.abs(downY - y);
            int moveH = Math.abs(downX - x);

            // The swipe must be at least twice as wide as it is tall.
            if (moveH >= (moveV << 1)) {
                // For example, keyHeight 100, keyPosX 200 and moveH 150 give (50*8)/200 = 2, so
                // the window is 271<<2 = 1084 ms. A swipe no wider than keyHeight gets 0 and never
                // switches.
                int slideDelay = (moveH > ImeGlobals.keyHeight)
                    ? (DRAG_DELAY << (((moveH - ImeGlobals.keyHeight) * 8) /
                        ImeGlobals.keyPosX))
                    : 0;

                if ((System.currentTimeMillis() - slideStartTime) < slideDelay) {
                    ImeGlobals.featureFlags
                        .incrementSecondaryShort((short)140);

                    int code = 116;

                    // A left swipe sets direction -1 and a right swipe +1. Setting 2 calls
                    // handleKeyPress and keeps code 116; other settings apply code 119. When downX
                    // equals x, nothing happens.
                    if (downX > x) {
                        if (ImeSettings.slidingSetting == 2) {
                            ImeHelper.handleKeyPress(ImeHelper.isPrevKey(1) ? 2 : 1);
                        } else {
                            code = 119;
                        }

                        pressedKey.applyFlags(code);
                        holdState.direction = -1;
                        flag = true;
                    } else if (downX < x) {
                        if (ImeSettings.slidingSetting == 2) {
                            ImeHelper.handleKeyPress(ImeHelper.isPrevKey(1) ? 2 : 1);
                        } else {
                            code = 119;
                        }

                        pressedKey.applyFlags(code);
                        holdState.direction = 1;
                        flag = true;
                    }

                    if (flag) {
                        downX = x;
                        downY = y;
                        // Marks the gesture as consumed; onTouchMove clears the keys on every
                        // further move of this gesture.
                        ImeGlobals.isSymbolMode = true;
                    }
                }
            }
        }

        touchX = x;
        touchY = y;

        if (flag) {
            clearCurrent();
            handwritingKey.reset();

            return;
        }

        if (!ImeGlobals.isSymbolMode) {
            // Candidate path: taken when no key code is pending and the press began in the
            // candidate area. A touchTime of 0 means fewer than two moves were recorded, so timing
            // falls back to the press time.
            if ((handwritingKey.code == 0) && inCandidates) {
                clearCurrent();

                if (touchTime == 0) {
                    touchTime = slideStartTime;
                }

                // Captured before candidateList.onTouchUp so a change of selection can be
                // detected.
                int selected = candidateList.getSelectedIndex();

                candidateList.onTouchUp(x, y);
                candidateList.computeScroll(System.currentTimeMillis() -
                    touchTime);

                if (candidateList.isScrolling()) {
                    holdState.setState((byte)3, true);
                }

                // A moved touch restores the earlier selection. A tap calls onCandidateSelected
                // only when handleSelection returns 2 and the index differs from the earlier one.
                if (candidateList.isTouchMoved()) {
                    candidateList.clearPressed();
                    candidateList.setSelectionFromMode(selected);
                } else {
                    int index = candidateList.getSelectedIndex();

                    if (imeController.ime.getMoreCandWordView().isShowing()) {
                      if (index == IDX_MORE_CANDIDATES) {
                        index = IDX_EXPAND_BUTTON;
                      }
                    }

                    boolean change = selected != index;

                    boolean isNear = isNearDown(x, y);
                    boolean isIn = inCandidateArea(x, y);

                    if ((candidateList.handleSelection(index,
                          isIn,
                          handwritingKey,
                          isNear) == 2) && change) {
                        onCandidateSelected(index);
                    }
                }
            } else {
                // With sliding on, the release point is hit-tested again with lifting true. If bit
                // 2 was set by leaving a 983050 or 983051 key, bit 0 of the flags is toggled.
                if (sliding) {
                    updateHitKey(true);

                    if (currentKey <= 0) {
                        handwritingKey.reset();
                    }

                    if ((handwritingKey.flags & 2) != 0) {
                        handwritingKey.flags ^= 1;
                    }
                } else {
                    clearCurrent();
                }

                if (handwritingKey.code != 0) {
                    // During selection with double-pinyin digits active, a letter produced by a
                    // directional slide is discarded.
                    if (ImeGlobals.isSelecting && shengYunMode &&
                            (keyboardState.inputMethod == 1) &&
                            (handwritingKey.code >= 'a') &&
                            (handwritingKey.code <= 'z') &&
                            (handwritingKey.type != 2)) {
                        handwritingKey.reset();
                    }

                    // While sliding, codes 983050 and 983051 are discarded. If lastKey is neither
                    // of those, the code is also discarded when it, or lastKey's keyIndex, has any
                    // bit in 0xf0000.
                    if (sliding &&
                            ((handwritingKey.code == 983050) ||
                            (handwritingKey.code == 983051) ||
                            ((lastKey > 0) && (keys[lastKey] != null) &&
                            (keys[lastKey].keyIndex != 983050) &&
                            (keys[lastKey].keyIndex != 983051) &&
                            (((handwritingKey.code & 0xf0000) != 0) ||
                            ((keys[lastKey].keyIndex & 0xf0000) != 0))))) {
                        handwritingKey.reset();
                    }
                }
            }

            // A code is committed to pressedKey when it is non-zero and either the gesture is
            // sliding or flag bit 2 is clear.
            if ((handwritingKey.code != 0) &&
                    (sliding ||
                    ((handwritingKey.flags & 2) == 0))) {
                pressedKey.copyFrom(handwritingKey);

                if (shengYunMode) {
                    pressedKey.label = composer.buildCodeString(pressedKey.flagged,
                            keys[pressedKey.index],
                            pressedKey.code);
                }

                // Code 983066 flips configFlags[5] through updateConfig instead of reaching
                // onDragStart.
                if (pressedKey.code == 983066) {
                    ImeGlobals.updateConfig(!ImeGlobals.configFlags[5],
                        keyboardState.isSpaceMode());
                } else {
                    if (upperCase) {
                        onDragStart(x, y);
                    }
                }
            }

            // The pointer still down keeps lastKey, so that key becomes current again and
            // handwritingKey is rebuilt for it, with bit 2 carried over from the committed key.
            if (sliding) {
                currentKey = lastKey;
                selectCurrentKey();

                if ((pressedKey.flags & 2) != 0) {
                    handwritingKey.flags |= 2;
                }

                if (holdState.skinFlag && (currentKey > 0) &&
                        (handwritingKey.code != 0)) {
                    anchorX = keys[currentKey].bounds.centerX();
                    anchorY = keys[currentKey].bounds.top;
                }
            }
        } else {
            clearCurrent();
        }

        keyboardState.updateMode();

        // With no key left pressed, the pending key info is cleared.
        if (lastKey == 0) {
            handwritingKey.reset();
        }

        // The static coordinates are zeroed so the next gesture on any instance starts fresh.
        touchX = 0;
        touchY = 0;
        downX = 0;
        downY = 0;
        inCandidates = false;
        dragging = false;
    }

    public final boolean isVerticalSwipe(int x, int y) {
        // True when the vertical distance from the press exceeds the horizontal one by more than
        // layoutType. With layoutType 3, dy 20 and dx 10 give 10 > 3, so it returns true.
        return (Math.abs(y - downY) - Math.abs(x - downX)) > ImeGlobals.layoutType;
    }

    public final boolean isNearDown(int x, int y) {
        // Strictly within keyStyle of the press point on both axes.
        return (Math.abs(x - downX) < keyStyle) &&
            (Math.abs(y - downY) < keyStyle);
    }

    /**
     * Returning false here means dragging is never set unless a subclass overrides this.
     */
    public boolean canDrag(int x, int y) {
        return false;
    }

    protected void onDragStart(int x, int y) {
    }

    public final boolean inCandidateArea(int x, int y) {
        // Candidates count only for text style kinds 0 and 1; otherwise no point is in the area.
        if ((candidateList != null) && (textStyle.kind < 2)) {
            return candidateList.containsPoint(x, y);
        }

        return false;
    }

    /**
     * Starts a gesture: it records the press point, clears the consumed flag and move count, and
     * sends the touch either to the candidate list or to key hit-testing. slideStartTime feeds the
     * swipe window in onTouchUp.
     */
    public final void onTouchDown(int x, int y) {
        if (!ready) {
            return;
        }

        touchX = x;
        touchY = y;
        downX = touchX;
        downY = touchY;

        moveCount = 0;
        ImeGlobals.isSymbolMode = false;

        if (candidateDrawer != null) {
            CandidateDrawer.resetState();
        }

        // With sliding on, the candidate list and drag handling are bypassed and the list is
        // reset.
        if (sliding) {
            inCandidates = false;
            dragging = false;

            if (candidateList != null) {
                candidateList.reset();
            }
        } else {
            inCandidates = inCandidateArea(x, y);
            dragging = canDrag(x, y);
        }

        if (inCandidates) {
            candidateList.onTouchDown(x, y);
        } else {
            updateHitKey(false);
        }

        if (holdState.skinFlag && (currentKey > 0) &&
                (handwritingKey.code != 0)) {
            anchorX = keys[currentKey].bounds.centerX();
            anchorY = keys[currentKey].bounds.top;
        }

        slideStartTime = System.currentTimeMillis();
        // Both timers are zeroed so the first candidate scroll on release falls back to
        // slideStartTime.
        touchTime = lastTime = 0;
    }

    /**
     * Sends the identity mapping first, then each of keyIndex, textIndex, upperIndex, hintIndex
     * and shiftIndex that passes isKeyChar, in that order. keyIndex is always tested with upper
     * false; the rest use the letterMode argument. The casts keep only the low 16 bits.
     */
    protected final void setKeyMap(int keycode, int index, boolean letterMode) {
        ImeGlobals.core.PlSetKeyMap(keycode, (char)keycode);

        if (isKeyChar((char)keys[index].keyIndex, false)) {
            ImeGlobals.core.PlSetKeyMap(keycode, (char)keys[index].keyIndex);
        }

        if (isKeyChar((char)keys[index].textIndex, letterMode)) {
            ImeGlobals.core.PlSetKeyMap(keycode,
                (char)keys[index].textIndex);
        }

        if (isKeyChar((char)keys[index].upperIndex, letterMode)) {
            ImeGlobals.core.PlSetKeyMap(keycode,
                (char)keys[index].upperIndex);
        }

        if (isKeyChar((char)keys[index].hintIndex, letterMode)) {
            ImeGlobals.core.PlSetKeyMap(keycode,
                (char)keys[index].hintIndex);
        }

        if (isKeyChar((char)keys[index].shiftIndex, letterMode)) {
            ImeGlobals.core.PlSetKeyMap(keycode,
                (char)keys[index].shiftIndex);
        }
    }

    /**
     * Clearing ready makes draw and all touch handlers return early until init runs again.
     */
    public final void clean() {
        ready = false;
        layoutStyle = null;
        textStyle = null;
        viewConfig = null;
        padding = null;
        skinHolder = null;
        keys = null;
        releaseBuffer();

        candidateList = null;
        labels = null;
        hints = null;
        candidateDrawer = null;
        currentKey = 0;
    }

    /**
     * form selects the field to match: 0 textIndex, 1 shiftIndex, 2 keyIndex, 3 upperIndex, 4
     * hintIndex. The search runs from the highest index and returns the first match, or -1 when
     * there are no keys or no match.
     */
    public final int findKeyIndex(byte form, int code) {
        if (keys == null) {
            return -1;
        }

        for (short i = keyCount; i > 0; i--) {
            if (keys[i] != null) {
                int test = 0;

                switch (form) {
                case 0:
                    test = keys[i].textIndex;

                    break;

                case 1:
                    test = keys[i].shiftIndex;

                    break;

                case 2:
                    test = keys[i].keyIndex;

                    break;

                case 3:
                    test = keys[i].upperIndex;

                    break;

                case 4:
                    test = keys[i].hintIndex;

                    break;

                default:
                    test = -1;
                }

                if (code == test) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void onCandidateSelected(int selected) {
    }

    protected void drawExtra(Canvas canvas, int offsetX) {
    }

    protected void onSwipe(int x1, int y1, int x2, int y2) {
    }

    /**
     * Must follow the constructor and attach, because it reads the bound layout style and the
     * shared keyboard and hold state. onInit runs just before ready is set, so a subclass finishes
     * its setup before touches are accepted.
     */
    public final void init() {
        SkinTheme.applyScale(layoutId);
        clearCurrent();
        letterMode = (ImeSettings.keyMask &&
                (layoutId == 11));

        // The buffer is re-rendered only when the skin reports it needs redrawing for this layout
        // and the current buffer.
        if ((SkinTheme.skins != null) &&
                SkinTheme.skins[layoutId].shouldRedraw(layoutId, buffer)) {
            buffer = SkinTheme.skins[layoutId].renderBuffer(letterMode);
        }

        upperCase = false;
        labels = null;
        hints = null;

        inCandidates = false;
        dragging = false;

        // numberMode survives re-init only while the keyboard reports a press.
        if (!keyboardState.isPressed()) {
            numberMode = false;
        }

        ImeGlobals.rowHeight = (short)layoutStyle.area.height();

        // The drag line uses the skin's skew colour when skinStyle > 1 and flag 64 is set,
        // otherwise the entry's text colour, and 0 when there is no entry.
        if (ImeSettings.showDragLine) {
            lineColor = 0;

            CharStyle style = SkinTheme.skinManager.getEntry(layoutStyle.offsetY);

            if (style != null) {
                lineColor = ((SkinTheme.skinStyle > 1) &&
                        SkinTheme.settings.hasFlag(64))
                    ? SkinTheme.settings.skew : style.textColor;
            }

            SoftKeyboardView.initLine(lineColor);
        }

        holdState.setSkin(skinHolder);

        if (viewConfig == null) {
            holdState.hasCandidates = false;
        } else {
            holdState.hasCandidates = true;

            // The drawer is created once and kept. Mode 0 gives a list layout. Modes 1 and 3 give
            // a swipe layout with false for keyboard kinds 1 and 2 and a weighted layout for other
            // kinds. Other modes do the same with true.
            if (candidateDrawer == null) {
                switch (viewConfig.mode) {
                case 0:
                    candidateDrawer = new ListCandidateLayout();

                    break;

                case 1:
                case 3:
                    candidateDrawer = ((keyboardState.keyboardKind == 2) ||
                            (keyboardState.keyboardKind == 1))
                        ? (CandidateDrawer)new SwipeCandidateLayout(false)
                        : new WeightedCandidateLayout();

                    break;

                default:
                    candidateDrawer = ((keyboardState.keyboardKind == 2) ||
                            (keyboardState.keyboardKind == 1))
                        ? (CandidateDrawer)new SwipeCandidateLayout(true)
                        : new WeightedCandidateLayout();
                }
            }

            ImeGlobals.touchThreshold = SkinTheme.skins[layoutId].minX;

            candidateDrawer.bindData(viewConfig);
        }

        if (textStyle != null) {
            String[] list = PhraseStore.getLines((byte)keyboardState.keyGroup);

            // Phrase lines replace the style's labels when there are several, or one that is not
            // blank; a single line of spaces falls back to the style.
            if ((list != null) &&
                    (((list.length) == 1 && !list[0].trim().equals("")) ||
                    (list.length > 1))) {
                labels = hints = list;
            } else {
                labels = textStyle.labels;
                hints = textStyle.hints;
            }

            if (candidateList == null) {
                candidateList = new CandidateList();
            }

            candidateList.applyLayout(textStyle);

            // Candidates accept touches only when viewMode is below 5.
            candidateList.touchable = (viewMode < 5);

            holdState.code = (short)candidateList.height;
            candidateList.reset();

            // Kinds 0 and 1 give holdState.mode 1 and kinds 2 and 3 give mode 2; the even kinds
            // show the bar and the odd kinds hide it.
            switch (textStyle.kind) {
            case 0:
                holdState.mode = 1;
                holdState.barVisible = true;

                break;

            case 1:
                holdState.mode = 1;
                holdState.barVisible = false;

                break;

            case 2:
                holdState.mode = 2;
                holdState.barVisible = true;

                break;

            case 3:
                holdState.mode = 2;
                holdState.barVisible = false;

                break;
            }
        } else {
            holdState.mode = 0;
            holdState.barVisible = false;
        }

        if (padding == null) {
            holdState.hasPadding = false;
        } else {
            holdState.hasPadding = true;
            ImeGlobals.imeHelper = padding;
        }

        if (holdState.keymapChanging) {
            touchX = touchY = downX = downY = 0;
        }

        sliding = false;
        slideIndex = 0;
        // A new scratch rectangle on each init; updateHitKey and draw need it.
        workRect = new Rect();
        ImeGlobals.configFlags[7] = false;
        ImeGlobals.configFlags[8] = false;
        keyStyle = ImeGlobals.keyStyle;

        shengYunMode = (keyboardState.keyCode == 33) &&
            ImeSettings.doublePinyin && !keyboardState.isPressed();

        // cache which digit keys map to an initial or a final
        if (((shengFlags == null) || ImeGlobals.isCapsLock) &&
                ImeGlobals.isSelecting && shengYunMode &&
                (keyboardState.inputMethod == 1)) {
            ImeGlobals.isCapsLock = false;

            byte[] buffer = new byte[128];
            shengFlags = new boolean[10];
            yunFlags = new boolean[10];

            for (int i = '0'; i < ('9' + 1); i++) {
                if (ImeGlobals.core.PlGetSPMapSheng((byte)i, buffer) > 0) {
                    shengFlags[i - '0'] = true;
                }

                if (ImeGlobals.core.PlGetSPMapYun((byte)i, buffer) > 0) {
                    yunFlags[i - '0'] = true;
                }
            }
        }

        keyboardState.slidingFlag = false;
        onInit();
        ready = true;
    }

    public final void releaseBuffer() {
        buffer = null;
    }

    /**
     * With hotLetters null, initHotLetters and resetHotLetters do nothing until a new array is
     * assigned.
     */
    public final void clearLetterMode() {
        letterMode = false;
        hotLetterLoaded = false;
        hotLetters = null;
    }

    /**
     * Does nothing when the skin slot is empty. Layout 18 gets no candidate bar config.
     */
    public final void bindSkinParts() {
        if ((SkinTheme.skins != null) && (SkinTheme.skins[layoutId] != null)) {
            layoutStyle = SkinTheme.skins[layoutId].layout;
            textStyle = SkinTheme.skins[layoutId].panel;
            padding = SkinTheme.skins[layoutId].border;
            skinHolder = SkinTheme.skins[layoutId].indicator;

            viewConfig = (layoutId == 18)
                ? null : SkinTheme.skins[layoutId].bar;

            keys = SkinTheme.skins[layoutId].keys;
            altKeys = SkinTheme.skins[layoutId].altKeys;
            imageStyle = SkinTheme.skins[layoutId].header;
            keyCount = layoutStyle.rotation;
        }
    }

    public final boolean isDefaultKey() {
        if (currentKey > 0) {
            return keys[currentKey].hasDefault;
        }

        return false;
    }

    protected void onInit() {
    }

    public Rect getHitRect() {
        return null;
    }

    public final void clearCurrent() {
        lastKey = prevKey = currentKey = 0;
    }

    public final boolean hasActiveTouch() {
        return (prevKey != 0) || (lastKey != 0) || inCandidates;
    }

    /**
     * Same alt resolution as draw: a slot in 1..scale wins, otherwise the base key is returned.
     */
    public final KeyRegion getCurrentRegion() {
        if (currentKey > 0) {
            if (keys[currentKey].hasCodeTable) {
                short index = keys[currentKey].resolveCode();

                if ((index > 0) && (index <= layoutStyle.scale)) {
                    return altKeys[index];
                }
            }

            return keys[currentKey];
        }

        return null;
    }

    /**
     * After a consumed swipe, every move clears the keys. Otherwise the move goes to the candidate
     * list, to drag handling, or to key tracking, chosen by how the press was classified.
     */
    public final void onTouchMove(int x, int y, int offset) {
        if (!ready) {
            return;
        }

        if (ImeGlobals.isSymbolMode) {
            clearCurrent();
            handwritingKey.reset();

            return;
        }

        if (sliding) {
            moveCount = 0;
        } else {
            // The count only grows while below 10000, so the offset can push it slightly past
            // that.
            if (moveCount < 10000) {
                moveCount++;
                moveCount += offset;
            }
        }

        if (inCandidates) {
            candidateList.onScroll(touchX, touchY, x, y);
            touchX = x;
            touchY = y;
            handwritingKey.reset();

            if (currentKey > 0) {
                currentKey = 0;
                holdState.slideActive = false;
            }

            // touchTime takes the time of the previous move, so onTouchUp measures scroll speed
            // over the last two moves.
            touchTime = lastTime;
            lastTime = System.currentTimeMillis();
        } else if (dragging) {
            // A mostly vertical step of more than layoutType calls onSwipe with the old and new
            // points and cancels the current key.
            if ((Math.abs(y - touchY) - Math.abs(x - touchX)) > ImeGlobals.layoutType) {
                onSwipe(touchX, touchY, x, y);
                handwritingKey.reset();

                if (currentKey > 0) {
                    currentKey = 0;
                    holdState.slideActive = false;
                }
            }

            touchX = x;
            touchY = y;
        } else {
            touchX = x;
            touchY = y;

            boolean ulp = true;

            // A key with a default keeps focus while not sliding, provided slidingFlag is off or
            // its keyIndex has bits in 0xff0000. Only its slide state is recomputed; the finger is
            // not re-hit-tested.
            if (!sliding && (currentKey > 0) && keys[currentKey].hasDefault &&
                    (!keyboardState.slidingFlag ||
                    ((keys[currentKey].keyIndex &
                    0xff0000) != 0))) {
                selectByTouch();
                ulp = false;
            }

            if (ulp) {
                updateHitKey(false);

                if (currentKey <= 0) {
                    handwritingKey.reset();
                }
            }

            if ((currentKey > 0) && (handwritingKey.code != 0)) {
                anchorX = keys[currentKey].bounds.centerX();

                // For state 0, anchorY sits one key height above the finger; for other states it
                // stays at the key's top.
                if (handwritingKey.type == 0) {
                    anchorY = y - keys[currentKey].bounds.height();
                } else {
                    anchorY = keys[currentKey].bounds.top;
                }
            }
        }
    }

    public final void resetKeys() {
        clearCurrent();
        touchX = touchY = downX = downY = 0;

        handwritingKey.reset();
        pressedKey.reset();
    }

    /**
     * null restores the stored labels and hints; layout 18 never uses the plain candidate form.
     * Other arrays go to updateMode.
     */
    public final void setListItems(String[] items) {
        if (candidateList != null) {
            if (items == null) {
                boolean plain = (layoutId != 18) &&
                        CandidateList.isPlainCandidates(hints);

                candidateList.setLabels(labels, plain);
                candidateList.setSecondaryLabels(hints);
                candidateList.listMode = 0;
                candidateList.reset();
            } else {
                candidateList.updateMode(keyboardState, items);
            }
        }
    }

    /**
     * Hit-tests like updateHitKey but ignores hot-letter sizing. In letter mode, each letter key's
     * overlap loses 4*keyStyle, so with keyStyle 10 it loses 40 and a neighbouring non-letter key
     * wins more often. Returns 0 when nothing overlaps.
     */
    public final int hitTest(float fx, float fy) {
        int x = (int)fx;
        int y = (int)fy;

        Rect hitRect = new Rect();
        hitRect.left = x - keyStyle;
        hitRect.top = y - keyStyle;
        hitRect.right = x + keyStyle;
        hitRect.bottom = y + keyStyle;

        int index = -1;
        int bestArea = 0;
        Rect rect = new Rect();

        for (int i = keyCount; i > 0; i--) {
            if (keys[i] == null) {
                continue;
            }

            rect.set(keys[i].defaultBounds);

            if (rect.intersect(hitRect)) {
                int area = rect.width() * rect.height();

                if (letterMode) {
                    int ch = keys[i].keyIndex - 'a';

                    if ((ch >= 0) && (ch < 26)) {
                        area -= keyStyle << 2;
                    }
                }

                if (area > bestArea) {
                    bestArea = area;
                    index = i;
                }
            }
        }

        if (index > 0) {
            short altIndex = ((layoutStyle.scale > 0) &&
                    keys[index].hasCodeTable) ? keys[index].resolveCode()
                                              : 0;

            if (keyboardState.hasPending) {
                int code = ((altIndex > 0) && (altKeys[altIndex].keyIndex != 0))
                    ? altKeys[altIndex].keyIndex : keys[index].keyIndex;
            }
        }

        if (index < 0) {
            return 0;
        }

        Rect tile = new Rect(keys[index].defaultBounds);

        if (tile.contains(x, y)) {
            if ((tile.bottom + TILE_BOTTOM_MIN) > layoutStyle.area.height()) {
                tile.bottom -= tile.height() >> 2;
                tile.contains(x, y);
            }
        }

        // The result is the base key's code for the plain state 2.
        return keys[index].getIndexFor((byte)2);
    }
}
