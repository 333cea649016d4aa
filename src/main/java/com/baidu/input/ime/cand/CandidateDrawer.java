/*
 * Lays out a row of input-method candidate words, draws that row and the skin keys around it, and
 * animates paging both of the row and of a seven-slot page strip drawn over one key. A subclass
 * fills the row in layoutItems, which calls layoutItem once per word; layoutItem stores five
 * bounds per item in itemBounds, and drawItems reads them back to paint into the candBuffer
 * bitmap. draw repaints that bitmap only when contentDirty is set, and copies it to the screen on
 * every call. Animation state, offsets, timers and bitmaps are static, so all drawer instances
 * share them, and tickAnimation advances or ends whichever animation is running. attach has to run
 * before any animation call, and bindData and then init have to run before updateCandidates and
 * draw, because they size the rects and buffers those calls use.
 */
package com.baidu.input.ime.cand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.DrawFrame;
import com.baidu.KeyEntry;
import com.baidu.CharStyle;
import com.baidu.SkinTheme;
import com.baidu.BitmapLoader;
import com.baidu.ViewConfig;
import com.baidu.input.ImeService;
import com.baidu.input.ime.HoldState;
import com.baidu.input.ime.ImeComposer;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ShortSettings;

/**
 * Subclasses supply layoutItems, drawContent and the touch handlers; this class keeps the layout,
 * drawing and animation bookkeeping they share.
 */
public abstract class CandidateDrawer {
    /**
     * Set by attach from the service; static, so one set of collaborators serves every drawer
     * instance.
     */
    protected static ImeComposer imeManager;
    protected static ImeController imeUpdater;
    /**
     * startSlide, startAnimation and tickAnimation call setState on this bridge, so attach must
     * have run before any of them.
     */
    protected static HoldState imeBridge;
    /**
     * Read and cleared by tickAnimation; on tablets a nonzero value is passed to startSlide as its
     * cut argument, and elsewhere it is simply dropped.
     */
    public static byte pendingAction;
    /**
     * Running animation: 0 idle, 5 or 6 while the row is dragged with a positive or negative
     * offset, -2, -1, 1 and 2 for timed row slides from startAnimation, 7 and 8 for the strip text
     * scrolling in and out, and 11 for a page-strip slide.
     */
    public static int animState;
    /**
     * Horizontal shift of the candidate row in pixels during drags and timed slides; during state
     * 11 it holds the pageOffset the strip is moving toward.
     */
    private static int slideOffset;
    /**
     * Frames left in a frame-counted animation; tickAnimation decrements it, and draw sets it to 1
     * once the end position is reached so the next tick finishes the animation.
     */
    private static byte animTimer;
    /**
     * 1 while a timed row slide runs; tickAnimation drops it to 0 once timers[3] milliseconds have
     * passed since timers[2].
     */
    private static int scrolling;
    /**
     * Set after a blink frame is drawn so that tickAnimation asks for one more frame, which keeps
     * the blink going.
     */
    private static byte flashState;
    /**
     * Position in blinkPattern; draw advances it about every 95 ms and wraps it to 0 at the end of
     * the pattern.
     */
    private static byte blinkIndex;
    /**
     * When 1 or 2, decideSwipe always picks that direction, draw leaves out the matching
     * neighbouring row, and tickAnimation skips the page action for it.
     */
    public static byte swipeDirection;
    /**
     * Last delta passed to clampScroll; isDragFar and updateSlide read its size and sign.
     */
    private static int lastDragDelta;
    /**
     * Tells draw to re-render the page strip into pageBuffer on the next frame.
     */
    public static boolean needsRedraw;
    /**
     * Tells draw to repaint candBuffer from the item bounds before copying it.
     */
    public static boolean contentDirty;
    private static Bitmap arrowBitmap;
    /**
     * Copy of arrowBitmap rotated by 180 degrees and reduced to an alpha mask, so it is drawn in
     * the current paint colour.
     */
    private static Bitmap arrowBitmapReversed;
    public static boolean arrowFlipped;
    protected static int candState;
    protected static boolean fastMode;
    public static Bitmap pageNextIcon;
    private static Bitmap pageLastIcon;
    /**
     * 1 while the strip shows the scrolling text instead of its slots; setNotiAni toggles it and
     * isSwiping reports it.
     */
    private static byte mode;
    /**
     * Copy of the page key's rectangle, refreshed from keyRects on every draw while page mode is
     * on.
     */
    private static Rect pageRect;
    /**
     * Off-screen bitmap holding the rendered strip slots, sized in init to pageRect and drawn at
     * pageRect's top-left.
     */
    private static Bitmap pageBuffer;
    private static Canvas pageCanvas;
    /**
     * Seven strip slots in strip-local coordinates, each a quarter of the strip wide, so four
     * slots fill a page; page 0 starts at slot 0 and page 1 at slot 4.
     */
    public static Rect[] pageRects;
    public static int pageIndex;
    /**
     * X shift added to every slot before drawing or hit-testing; at rest it equals the negated
     * left edge of the current page's first slot.
     */
    public static int pageOffset;
    /**
     * How far the strip text has scrolled, from 0 to the strip width, moving an eighth of the
     * width per frame in states 7 and 8.
     */
    private static int pageScrollX;
    /**
     * Picks the per-frame step of a strip slide: a 36th of the strip width when true, a 16th
     * otherwise.
     */
    private static boolean swipeLeft;
    /**
     * Snapshot of the laid-out row at contentRect's size; drawItems paints into it through
     * candCanvas.
     */
    private static Bitmap candBuffer;
    private static Canvas candCanvas;
    /**
     * Number of indicator copies (0, 1 or 2) drawn at each step of the blink cycle.
     */
    private static final byte[] blinkPattern = {1, 1, 2, 2, 2, 0, 0};
    /**
     * timers[0] is the last blink step time, timers[1] is compared against 271 ms to tell a quick
     * gesture from a slow one, timers[2] is the start of a timed slide, and timers[3] is its
     * duration in milliseconds.
     */
    protected static long[] timers = new long[4];
    /** The x of the last touch down. */
    protected int lastCount;

    /**
     * Key index recorded by startDrag; endDrag compares it with the key pressed at release.
     */
    private short pendingIndex;
    public CharStyle backgroundStyle;
    /**
     * Colour for the selected candidates after the first; loadStyles takes it from the text
     * style's backgroundColor.
     */
    protected int normalTextColor;
    /**
     * Colour for unselected candidates after the first and for the blink indicator; loadStyles
     * takes it from the text style's textColor.
     */
    public int normalBgColor;
    protected int borderColor;
    public boolean hasSideArea;
    /**
     * Index of the key whose rectangle drawKeys copies into sideRect; draw places the notice icon
     * above that rectangle.
     */
    private int eventKeyIndex;
    /**
     * Set by loadStyles; picks SkinTheme's shared drawing helpers instead of the per-style
     * drawWithState calls.
     */
    private boolean useSkinStyle;
    protected boolean highlightCursor;
    protected boolean cursorActive;
    /**
     * Selected candidate position, or -1 for none; reset starts it at 0 when ImeGlobals.themeIndex
     * is 1.
     */
    public short selectedIndex;
    private short lastSelectedIndex;
    /**
     * Number of items placed; layoutItem adds one for each item it accepts.
     */
    public int itemCount;
    /**
     * When set, handleKeyCode returns 0 for moves past the first item or for the up key, instead
     * of asking for the previous page.
     */
    public boolean noPrevPage;
    public boolean noNextPage;
    public ViewConfig inputState;
    private CharStyle dividerStyle;
    protected short textSize;
    /**
     * Spacing added to each non-grid item and halved for its left inset; loadStyles reads it from
     * the metrics' cornerRadius.
     */
    protected short itemPadding;
    protected int selectedTextColor;
    protected int pinyinColor;
    protected int selectedBgColor;
    protected short sideWidth;
    public boolean moreFlag;
    protected byte actionCode;
    /**
     * Draws a digit tag before each item: 1 to 9 for the first nine, 0 for the tenth.
     */
    public boolean showIndex;
    /**
     * 1 turns on the blink indicator in draw (it is set outside this class), 2 is set when an item
     * is shrunk to fit, and 3 shows the notice icon above sideRect.
     */
    public byte noticeState;
    /**
     * Area next to the hint key that draw passes to drawPageIndicator while no dictionary is
     * loaded.
     */
    private Rect hintRect;
    private boolean hintShown;
    /**
     * Width of "..." in the text style, measured in init; layoutItem adds it to the width of a
     * clipped word.
     */
    private byte ellipsisWidth;
    private int keyCount;
    /**
     * Key rectangles indexed from 1 to keyCount; slot 0 is allocated but never filled.
     */
    private Rect[] keyRects;
    private boolean[] keyEnabled;
    /**
     * Index of the key under the finger, or 0 when hitTestKey found none.
     */
    public short pressedKey;
    /**
     * 1 when the shown page was filled at offset 0 while a cloud suggestion was pending
     * (ImeGlobals.cursorMode 1); CandidateView then dismisses the association before paging.
     */
    public byte cursorMode;
    /**
     * Key kept drawn as pressed after the finger leaves; showHint sets it to the hint key.
     */
    private int lastPressedKey;
    private int hintKeyIndex;
    /**
     * Colour of enabled strip labels and of the scrolling text, which is only drawn while this is
     * nonzero; computed by updateColors.
     */
    private int dividerColor;
    /**
     * Colour of dimmed strip labels and icons; computed by updateColors.
     */
    private int dividerColorAlt;
    /**
     * True when the skin has a page key and a strip text style and dictType is not 2; gates the
     * whole page-strip path.
     */
    public boolean pageMode;
    public boolean hasMoreKey;
    protected int moreKeyIndex;
    protected short pageKeyIndex;
    /**
     * Strip slot under the finger, -1 for none, or -2 while the strip shows scrolling text.
     */
    protected int touchedIndex;
    protected Paint paint = new Paint();
    protected Rect contentRect = new Rect();
    public Rect viewRect = new Rect();
    protected Rect sideRect = new Rect();
    /**
     * 16 laid-out items fit the 80 bound slots; the 17th entry lets drawItems look at
     * items[itemCount], the item after the last one placed.
     */
    public CoreString[] items = new CoreString[17];
    // five slots per item: left, right, content width, draw mode, padding
    protected int[] itemBounds = new int[80];
    protected boolean visible = true;
    /**
     * Scratch rectangle shared by almost every drawing method; a caller cannot rely on its
     * contents after calling another method.
     */
    protected Rect tempRect;

    /**
     * The shared redraw flags are static, so building any drawer clears them for every instance.
     */
    public CandidateDrawer() {
        needsRedraw = false;
        contentDirty = false;
        tempRect = new Rect();
    }

    /**
     * Starts a frame-counted slide of the strip (state 11); draw steps pageOffset toward
     * slideOffset and tickAnimation snaps it there when animTimer runs out. Example with a 400 px
     * strip: pageRects[3].right is 400, so cut 2 slides from 0 to -400 at 25 px a frame over 16
     * frames, and cut 1 starts at -400 and moves back to 0 at 11 px a frame over 36 frames, where
     * the final snap covers the leftover 4 px.
     */
    private final void startSlide(int target, byte cut) {
        if (pageMode) {
            int offset = 0;
            swipeLeft = cut == 1;
            switch (cut) {
                case 1:
                    pageIndex = 0;
                    slideOffset = 0;
                    offset = 0 - pageRects[3].right;
                    pageOffset = offset;
                    animTimer = 36;
                    break;
                case 2:
                    pageIndex = 1;
                    slideOffset = 0 - pageRects[3].right;
                    pageOffset = offset;
                    animTimer = 36;
                    break;
                default:
                    slideOffset = target;
                    animTimer = 16;
                    break;
            }
            // Does nothing outside page mode, so no state changes when the skin has no strip.
            animState = 11;
            imeBridge.setState((byte) 1, true);
        }
    }

    /**
     * Paints one text slot of the strip into pageCanvas at the rectangle the caller left in
     * tempRect; idx is compared with touchedIndex to show it pressed, and border lowers the alpha
     * when skin drawing is on.
     */
    private final void drawItemText(int idx, boolean showIcon, String str, CharStyle style, CharStyle textStyle, boolean border, int color) {
        boolean pressed = ImeSettings.showPress && idx == touchedIndex;
        if (style != null) {
            if (useSkinStyle) {
                if (pressed)
                    SkinTheme.drawPressedBackground(pageCanvas, paint, tempRect, true, style);
            } else {
                style.drawWithState(pageCanvas, paint, tempRect, pressed, SkinTheme.skinStyle != 0 && !pressed ? (byte) 1 : (byte) 0);
            }
        }
        if (textStyle != null) {
            short textSize = textStyle.textSize;
            if (useSkinStyle) {
                if (pressed)
                    color = SkinTheme.settings.shadowBlur;
            } else {
                if (pressed)
                    color = textStyle.backgroundColor;
            }

            paint.setColor(color);

            if (useSkinStyle && border)
                paint.setAlpha(136);

            paint.setTextSize(textSize);
            // Baseline that centres the text vertically; a slot centred at 50 with size 24 and
            // layoutType 2 gets y 60.
            int y = tempRect.centerY() + (textSize >> 1) - ImeGlobals.layoutType;
            int px = tempRect.centerX();
            if (str != null) {
                pageCanvas.drawText(str, px, y, paint);
                // The arrow goes just right of the text: half the text width past the centre, plus
                // a sixth of the arrow width as a gap.
                if (arrowBitmap != null && showIcon) {
                    px += (int) paint.measureText(str) / 2 + (arrowBitmapReversed.getWidth() / 6);
                    int py = tempRect.top + (tempRect.height() - arrowBitmapReversed.getHeight() >> 1);
                    if (arrowFlipped) {
                        pageCanvas.drawBitmap(arrowBitmapReversed, px, tempRect.top + py, paint);
                    } else {
                        pageCanvas.drawBitmap(arrowBitmap, px, py, paint);
                    }
                }
            }
        }
    }

    /**
     * Paints every placed item shifted by offsetX and offsetY; called with zero offsets into
     * candCanvas and with offsets of one content width straight onto the screen while the row
     * slides. The bounds index moves on only for occupied items, so the bounds must be stored in
     * the same order layoutItem placed them. alpha is applied only to items with index -18.
     */
    private final void drawItems(Canvas canvas, int offsetX, int offsetY, int alpha) {
        int size = this.textSize >> 1;
        // Shared baseline: half of content height plus text size, shifted by offsetY; height 60
        // and size 30 give 45 plus offsetY minus layoutType. Two-line items reassign it for the
        // items that follow.
        int yte = (contentRect.height() + this.textSize >> 1) + offsetY - ImeGlobals.layoutType;
        paint.setTextAlign(Paint.Align.LEFT);
        ImeGlobals.configFlags[44] = false;

        int index = 0;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].isOccupted()) {
                int x = itemBounds[index + 0] + offsetX;
                String str = items[i].value;

                boolean chosen;
                // A highlight shows only with press feedback on and no animation running, so no
                // stale highlight appears mid-slide.
                if (selectedIndex == i && ImeSettings.showPress && animState == 0 && str != null)
                    chosen = true;
                else
                    chosen = false;

                tempRect.set(x, offsetY, itemBounds[index + 1] + offsetX, contentRect.height() + offsetY);
                // The last item's cell background runs to the right edge of the content area; its
                // right edge is then set back so later drawing uses the real cell.
                if (dividerStyle != null)
                    if (i + 1 == itemCount) {
                        tempRect.right = contentRect.width();
                        dividerStyle.drawWithState(canvas, paint, tempRect, false, SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);
                        tempRect.right = itemBounds[index + 1] + offsetX;
                    } else {
                        dividerStyle.drawWithState(canvas, paint, tempRect, false, SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);
                    }
                if (chosen) {
                    if (selectedBgColor == 0) {
                        if (dividerStyle != null)
                            dividerStyle.drawWithState(canvas, paint, tempRect, true, (byte) 0);
                    } else {
                        paint.setColor(selectedBgColor);
                        canvas.drawRect(tempRect, paint);
                    }
                }

                int color;
                // The first item uses the selected-style colours (selectedTextColor or
                // pinyinColor) and the rest use the normal pair.
                if (chosen)
                    color = i == 0 ? selectedTextColor : normalTextColor;
                else {
                    if (i == 0)
                        color = pinyinColor;
                    else
                        color = normalBgColor;
                }
                paint.setColor(color);
                paint.setAntiAlias(true);
                int tx = x + itemBounds[index + 4];

                paint.setTextSize(this.textSize);

                if (items[i].index == -18) {
                    paint.setAlpha(alpha);
                }

                int width;
                // Draw mode chosen by layoutItem: 0 plain, 1 two lines, 3 clipped to seven
                // characters, 5 shrunk font, 6, 7, 9 and 10 drawn by helpers or as icons; width is
                // the text width an icon after it must clear.
                switch (itemBounds[index + 3]) {
                    case 1: {
                        // Each line gets half the cell height, capped below the normal text size;
                        // with height 60, size 30 and layoutType 2 that is 28.
                        int h = (contentRect.height() >> 1) - ImeGlobals.layoutType;
                        if (h >= this.textSize)
                            h = this.textSize - ImeGlobals.layoutType;
                        paint.setTextSize(h);
                        width = (int) paint.measureText(str);
                        if (width > itemBounds[index + 2]) {
                            // too wide for one line: split the text over two lines
                            int charWidth = (int) paint.measureText(String.valueOf('\u7530'));
                            // ASCII characters are measured one by one and every other character
                            // counts as the width of one fixed reference character, so a full
                            // line's length can be found without measuring substrings.
                            StringBuilder sup = new StringBuilder();
                            int xy = (contentRect.height() >> 1) + offsetY - ImeGlobals.layoutType;
                            char[] chars = new char[1];
                            boolean bar = (width >> 1) > itemBounds[index + 2];
                            int offset;
                            int strLen;
                            int step;
                            // Text more than twice the cell width keeps its tail on the lower line
                            // and a "..."-prefixed middle part on the upper line; shorter text
                            // puts its head on the upper line and the rest below.
                            if (bar) {
                                strLen = str.length() - 1;
                                xy += h;
                                yte = xy;
                                offset = 0;
                                step = 0;
                            } else {
                                step = 0;
                                strLen = 0;
                                offset = 0;
                            }
                            // Adds characters while the running width stays under the cell width;
                            // the character read last is held in chars[0] and was not added.
                            while (true) {
                                offset += step;
                                if (offset >= itemBounds[index + 2]) {
                                    break;
                                }
                                if (chars[0] != '\0') {
                                    if (bar) {
                                        sup.insert(0, chars[0]);
                                        strLen--;
                                    } else {
                                        sup.append(chars[0]);
                                        strLen++;
                                    }
                                }
                                // From the end in the long case and from the start in the short
                                // case; strLen always points at the held character.
                                chars[0] = str.charAt(strLen);
                                if (chars[0] > '\0' && chars[0] < '\u0080')
                                    step = (int) paint.measureText(chars, 0, 1);
                                else
                                    step = charWidth;
                            }
                            float fx = tx;
                            canvas.drawText(sup.toString(), fx, xy, paint);
                            StringBuilder rest = new StringBuilder();
                            int restY;
                            // Starts the upper line with one reference width reserved, so "..."
                            // plus the collected characters stay inside the cell.
                            if (bar) {
                                restY = xy - h;
                                int restWidth = charWidth;
                                while (true) {
                                    restWidth += step;
                                    if (restWidth >= itemBounds[index + 2]) {
                                        break;
                                    }
                                    if (chars[0] != '\0') {
                                        rest.insert(0, chars[0]);
                                        strLen--;
                                    }
                                    chars[0] = str.charAt(strLen);
                                    step = chars[0] > '\0' && chars[0] < '\u0080' ? (int) paint.measureText(chars, 0, 1) : charWidth;
                                }
                                rest.insert(0, "...");
                            } else {
                                // substring starts at the held character, so nothing is lost
                                // between the two lines.
                                rest.append(str.substring(strLen));
                                restY = xy + h;
                                yte = restY;
                            }
                            canvas.drawText(rest.toString(), fx, restY, paint);
                        } else
                            canvas.drawText(str, tx, yte, paint);
                        break;
                    }
                    case 3:
                        // Matches the width layoutItem computed for mode 3: the first seven
                        // characters plus the measured "...".
                        canvas.drawText((str.length() > 7 ? str.substring(0, 7) : str) + "...", tx, yte, paint);
                        width = 0;
                        break;
                    // Lowers the font by layoutType up to three times; if the text still does not
                    // fit, it keeps only the last characters after "...". Example: cell 100 and
                    // reference width 20 give five characters, so a 12-character word becomes
                    // "..." plus its last five.
                    case 5: {
                        noticeState = 2;
                        int fitSize = this.textSize;
                        width = (int) paint.measureText(str);
                        int tries = 0;
                        while (width > itemBounds[index + 2] && tries < 3) {
                            fitSize -= ImeGlobals.layoutType;
                            paint.setTextSize(fitSize);
                            width = (int) paint.measureText(str);
                            tries++;
                        }
                        if (tries >= 3 && width > itemBounds[index + 2]) {
                            int charWidth = (int) paint.measureText(String.valueOf('\u7530'));
                            int maxChars = itemBounds[index + 2] / charWidth;
                            StringBuilder builder = new StringBuilder().append("...");
                            int length = str.length();
                            str = builder.append(maxChars > 0 && length > maxChars ? str.substring(length - maxChars, length)
                                    : str).toString();
                            width = (int) paint.measureText(str);
                        }
                        canvas.drawText(str, tx, yte, paint);
                        break;
                    }
                    case 6:
                        ImeGlobals.cloudHelper.draw(items[i].index, canvas, paint, tempRect);
                        width = 0;
                        break;
                    case 7: {
                        // Two mode icons are drawn side by side, 4 scaled pixels apart and centred
                        // vertically; if either id is -1 nothing is drawn.
                        byte type0 = imeManager.getModeId(items[i].getMultimediaType(), true);
                        byte type1 = imeManager.getModeId(items[i].getMultimediaType(), false);
                        if (type0 != -1 && type1 != -1) {
                            Bitmap bmp0 = SkinTheme.getPageBitmap(type0);
                            Bitmap bmp1 = SkinTheme.getPageBitmap(type1);
                            canvas.drawBitmap(bmp0, tx, (contentRect.height() >> 1) + offsetY - (bmp0.getHeight() >> 1), paint);
                            canvas.drawBitmap(bmp1, tx + (bmp0.getWidth() + (int) (4.0F * ImeGlobals.scaleX)),
                                    (contentRect.height() >> 1) + offsetY - (bmp1.getHeight() >> 1), paint);
                        }
                        width = 0;
                        break;
                    }
                    case 9:
                        ImeGlobals.syncHelper.drawEntry(items[i].value, items[i].index, canvas, paint, tempRect, false);
                        width = 0;
                        break;
                    case 10:
                        canvas.drawText(ImeGlobals.syncHelper.resolveCandidateText(items[i].value, items[i].index, ImeGlobals.hintText), tx, yte, paint);
                        width = 0;
                        break;
                    default:
                        canvas.drawText(str, tx, yte, paint);
                        // Flag 2 adds pinyin after the word at half size and raised: bytes 0 up to
                        // arr[10] are letters, arr[11] is a tone from 1 to 4, and arr[12] is the
                        // letter that carries it.
                        if (items[i].hasFlag((short) 2)) {
                            // pinyin with tone marks drawn after the word
                            tx += (int) paint.measureText(str);
                            byte[] arr = items[i].getPinyin();
                            paint.setTextSize(this.textSize >> 1);
                            int iy = 0;
                            int shift = 0;
                            width = 0;
                            for (byte j = 0; j < arr[10]; j++) {
                                char c = (char) arr[j];
                                // A toned 'i' is replaced by a single accented letter; any other
                                // toned letter keeps its form and gets a separate mark centred
                                // over it from iy to the current width.
                                if (arr[11] > 0 && arr[11] <= 4 && j == arr[12]) {
                                    if (c == 'i') {
                                        switch (arr[11]) {
                                            case 1:
                                                c = '\u012b';
                                                break;
                                            case 2:
                                                c = '\u00ed';
                                                break;
                                            case 3:
                                                c = '\u01d0';
                                                break;
                                            case 4:
                                                c = '\u00ec';
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        switch (arr[11]) {
                                            case 1:
                                                shift = 713;
                                                break;
                                            case 2:
                                                shift = 714;
                                                break;
                                            case 3:
                                                shift = 711;
                                                break;
                                            case 4:
                                                shift = 715;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    iy = width;
                                }
                                String pinyin = String.valueOf(c);
                                canvas.drawText(pinyin, tx + width, yte - (this.textSize >> 1) + ImeGlobals.layoutType, paint);
                                width += (int) paint.measureText(pinyin);
                                if (shift != 0) {
                                    String ss = String.valueOf((char) shift);
                                    paint.setTextAlign(Paint.Align.CENTER);
                                    canvas.drawText(ss, (width + iy >> 1) + tx, yte - (this.textSize >> 1) + ImeGlobals.layoutType, paint);
                                    paint.setTextAlign(Paint.Align.LEFT);
                                    shift = 0;
                                }
                            }
                            break;
                        }
                        // The measured width is kept only for items that may get an icon after the
                        // text; the others report 0.
                        if (!items[i].hasFlag((short) 1) && items[i].index != -10 && !items[i].isTopPred()
                                && items[i].index != -18 && !items[i].isGramCJ() && items[i].index != -13) {
                            width = 0;
                            break;
                        }
                        width = (int) paint.measureText(str);
                        break;
                }
                Bitmap bmp;
                // Picks the trailing icon: bitmap 7 for flag 1 or index -10, 8 for top predictions
                // and for an updatable first item, 0 for -18; in two-line mode the icon sits half
                // its width inside the cell's right edge.
                if (!items[i].hasFlag((short) 1) && items[i].index != -10) {
                    if (items[i].isTopPred()) {
                        bmp = SkinTheme.getPageBitmap((byte) 8);
                        if (bmp != null)
                            tx += width;
                    } else if (items[i].index == -18) {
                        bmp = SkinTheme.getPageBitmap((byte) 0);
                        if (bmp != null)
                            tx = (int) (tx + (width + ImeGlobals.scaleY));
                    } else if (i != 0 || !ImeGlobals.isGramUpdatable || !items[i].isGramCJ()) {
                        bmp = null;
                    } else {
                        bmp = SkinTheme.getPageBitmap((byte) 8);
                        if (bmp != null) {
                            if (itemBounds[index + 3] == 1)
                                tx += itemBounds[index + 2] - (bmp.getWidth() >> 1);
                            else
                                tx += width;
                        }
                    }
                } else {
                    bmp = SkinTheme.getPageBitmap((byte) 7);
                    if (bmp != null)
                        tx += width;
                }
                if (bmp != null)
                    canvas.drawBitmap(bmp, tx, (int) ImeGlobals.scaleY + offsetY, paint);

                // The tag is centred in the item's left inset; without press feedback the
                // selection is shown by underlining from the tag to the end of the text area.
                if (showIndex) {
                    paint.setTextSize(size);
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setColor(color);
                    String tag = i == 9 ? String.valueOf(0) : String.valueOf(i + 1);
                    float tagX = x + (itemBounds[index + 4] >> 1) - (size >> 2);
                    canvas.drawText(tag, tagX, yte, paint);
                    if (!ImeSettings.showPress && selectedIndex == i) {
                        float lineY = (ImeGlobals.layoutType << 1) + yte;
                        canvas.drawLine(tagX, lineY, itemBounds[index + 1] + offsetX - itemBounds[index + 4], lineY, paint);
                    }
                }
                // Advances only after an occupied item, matching how layoutItem stored the bounds.
                index += 5;
            }
        }
        // If the first item left out is a -18 item, noticeState 3 makes draw show its icon above
        // sideRect instead.
        if (items[itemCount] != null && items[itemCount].isAvailable() && items[itemCount].index == -18)
            noticeState = 3;
    }

    /**
     * Draws a page icon centred on rect.left, kept inside rect: a negative no uses pageLastIcon
     * shifted right and down, a positive no uses pageNextIcon with the count written on it (1 to
     * 9, otherwise 'N'), and 0 draws nothing.
     */
    private final void drawPageIndicator(Canvas canvas, Rect rect, int no) {
        if (ImeGlobals.notiManager == null)
            return;
        if (pageNextIcon == null)
            return;
        if (no == 0)
            return;

        int x;
        Bitmap icon;
        if (no < 0) {
            icon = pageLastIcon;
        } else {
            icon = pageNextIcon;
        }
        int hw = icon.getWidth() >> 1;
        int fh = icon.getHeight() >> 1;
        int px = rect.left;
        int py = rect.bottom;

        if (no < 0) {
            px += hw;
            py += 4;
        }

        // Keeps the icon inside the right edge; with a 30 px icon, left 200 and right 210, x
        // becomes 180 instead of 185.
        if (px + hw > rect.right) {
            x = rect.right - (hw << 1);
        } else {
            x = px - hw;
        }

        int y = py - fh;
        if (y < rect.top) y = rect.top;
        canvas.drawBitmap(icon, x, y, null);


        if (no > 0) {
            char ch;
            if (no > 0 && no < 10) {
                ch = (char) ('0' + no);
            } else {
                ch = 'N';
            }

            // The digit size comes from the icon height minus 12, so the digit fits inside the
            // icon.
            int ts = pageNextIcon.getHeight() - 12;
            paint.setColor(0xffffffff);
            paint.setAntiAlias(true);
            paint.setTextSize(ts);
            paint.setTextAlign(Paint.Align.CENTER);
            y += (ts + 4) - (ts / 6);
            canvas.drawText(String.valueOf(ch), x + hw, y, paint);
        }

    }

    /**
     * Copies the selected item into ImeGlobals.candidateString; with overflow and the selection on
     * 0 it first wraps to the last item. contentDirty is set even when the selection is out of
     * range.
     */
    private final void saveSelection(boolean overflow) {
        if (items != null && selectedIndex >= 0 && selectedIndex < itemCount) {
            if (selectedIndex == 0 && overflow) {
                selectedIndex = (short) (itemCount - 1);
            }
            ImeGlobals.candidateString.copy(items[selectedIndex]);
        }
        contentDirty = true;
    }

    /**
     * Draws the page key while the strip text scrolls: background, then the old strip bitmap
     * pushed right by offsetX, then the cursor text sliding in on the left, with an optional page
     * count; each stage replaces the clip.
     */
    private final void drawScrolling(Canvas canvas, int offsetX) {
        CharStyle style;
        style = SkinTheme.skinManager.getEntry(inputState.skin.getKey(pageKeyIndex).startTime);
        canvas.clipRect(pageRect, Region.Op.REPLACE);
        if (useSkinStyle) {
            SkinTheme.drawPressedBackground(canvas, paint, pageRect, false, style);
        } else {
            if (style != null) style.drawWithState(canvas, paint, pageRect, false, (byte) 0);
        }
        int left = pageRect.left;
        style = SkinTheme.skinManager.getEntry(inputState.skin.gapY);
        if (style == null) {
            return;
        }
        short textSize = style.textSize;
        paint.setAntiAlias(style.layer == 1);
        String str = null;
        // Until the scroll is complete, the bitmap is clipped to the part right of x and the text
        // is drawn one strip width to the left, so both move together.
        if (pageScrollX < pageRect.width()) {
            int x = left + offsetX;
            tempRect.top = pageRect.top + ImeGlobals.layoutType;
            tempRect.bottom = pageRect.bottom - ImeGlobals.layoutType;
            tempRect.left = x + ImeGlobals.layoutType;
            tempRect.right = pageRect.right - ImeGlobals.layoutType;
            canvas.clipRect(tempRect, Region.Op.REPLACE);
            canvas.drawBitmap(pageBuffer, x, pageRect.top, null);
            tempRect.left = pageRect.left + ImeGlobals.layoutType;
            tempRect.right = x - ImeGlobals.layoutType;
            canvas.clipRect(tempRect, Region.Op.REPLACE);
            left = x - pageRect.width();
        }
        if (ImeGlobals.cursorString != null) {
            str = ImeGlobals.cursorString.value;
        }
        int pageCount;
        // Without a cursor string, a default table entry is shown and the count is -1, which hides
        // the page number.
        if (str == null) {
            str = ResourceStrings2.defaultTable[0];
            pageCount = -1;
        } else {
            pageCount = ImeGlobals.libVersions[0];
        }
        paint.setTextSize(textSize);
        // Nothing is written while updateColors has left dividerColor at 0.
        if (dividerColor != 0) {
            int width = pageRect.width() - (ImeGlobals.layoutType << 1);
            paint.setColor(normalBgColor);
            int iconWidth;
            if (pageCount > 0) {
                paint.setAlpha(255);
                iconWidth = pageNextIcon.getWidth();
            } else {
                paint.setAlpha(136);
                iconWidth = 0;
            }

            int textWidth = (int) paint.measureText(str);
            width = width - iconWidth;
            if (textWidth > width) {
                // Clips to as many reference widths as fit, minus one for the dots; 200 px with a
                // 20 px reference keeps nine characters before "...".
                int limit = width / (int) paint.measureText(String.valueOf('\u7530')) - 1;
                if (limit > 0 && limit < str.length()) {
                    str = str.substring(0, limit);
                }
                str = str + "...";
                textWidth = (int) paint.measureText(str);
            }
            width = iconWidth + textWidth;
            // Centres text and icon together inside the strip.
            int textX = left + (pageRect.width() - width >> 1);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(str, textX, pageRect.centerY() + (textSize >> 1) - ImeGlobals.layoutType, paint);
            int textRight = textX + textWidth;
            if (pageCount > 0) {
                tempRect.left = textRight + (pageNextIcon.getWidth() >> 1);
                tempRect.top = pageRect.top + ImeGlobals.layoutType;
                tempRect.right = pageRect.right;
                tempRect.bottom = pageRect.centerY() - (textSize >> 1);
                drawPageIndicator(canvas, tempRect, pageCount);
            }
        }
        if (!useSkinStyle) {
            style = SkinTheme.skinManager.getEntry(inputState.skin.getKey(pageKeyIndex).endTime);
            if (style != null) {
                canvas.clipRect(pageRect, Region.Op.REPLACE);
                style.drawWithState(canvas, paint, pageRect, false, (byte) 0);
            }
        }
    }

    /**
     * Anchor positions 1 to 9 form a 3x3 grid over viewRect, read left to right and top to bottom;
     * any other value anchors at 0.
     */
    private int getAnchorX(int index) {
        switch (index) {
            case 1:
            case 4:
            case 7:
                return viewRect.left;
            case 2:
            case 5:
            case 8:
                return viewRect.centerX();
            case 3:
            case 6:
            case 9:
                return viewRect.right;
            default:
                return 0;
        }
    }

    private int getAnchorY(int ai) {
        switch (ai) {
            case 1:
            case 2:
            case 3:
                return viewRect.top;
            case 4:
            case 5:
            case 6:
                return viewRect.centerY();
            case 7:
            case 8:
            case 9:
                return viewRect.bottom;
            default:
                return 0;
        }
    }

    /**
     * Paints every visible key except the page key, which draw handles; it also fills keyEnabled,
     * hasMoreKey, hintRect and sideRect, which draw, hitTestKey and getHintRect read afterwards.
     */
    private final void drawKeys(Canvas canvas) {
        hasMoreKey = false;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 1; i <= keyCount; i++) {
            KeyEntry entry = inputState.skin.getKey(i);
            if (entry == null)
                continue;
            if (entry.key == 983048)
                hasMoreKey = true;
            // Set before the page-key skip, so draw can still check keyEnabled[pageKeyIndex].
            keyEnabled[i] = entry.isVisible();
            // A conditional key is swapped for its sub-key when the condition value lies between 1
            // and the metrics' textSize.
            if (entry.hasConditions) {
                short j = entry.getConditionValue();
                if (j > 0 && j <= inputState.skin.getMetrics().textSize)
                    entry = inputState.skin.getSubKey(j);
            }

            if (!keyEnabled[i] || i == pageKeyIndex)
                continue;

            // This key is turned off once the row already holds imeManager.candidateCount items.
            if (entry.key == 983049 && itemCount >= imeManager.candidateCount) {
                keyEnabled[i] = false;
            } else {

                boolean pressed;
                // lastPressedKey keeps a key lit after release, for example the hint key after
                // showHint.
                if (ImeSettings.showPress && (i == pressedKey || i == lastPressedKey))
                    pressed = true;
                else
                    pressed = false;

                tempRect.set(keyRects[i]);

                CharStyle style = SkinTheme.skinManager.getEntry(entry.startTime);
                if (style != null) {
                    if (useSkinStyle) {
                        if (entry.key != 0)
                            SkinTheme.drawKeyBackground(canvas, paint, tempRect, style, pressed);
                    } else
                        style.drawWithState(canvas, paint, tempRect, pressed, (!pressed && SkinTheme.skinStyle != 0) ? (byte) 1 : (byte) 0);
                }
                style = SkinTheme.skinManager.getEntry(entry.endTime);
                if (style != null) {
                    paint.setAlpha(255);
                    if (useSkinStyle) {
                        if (entry.key != 0) {
                            if (pressed)
                                paint.setColor(SkinTheme.settings.shadowBlur);
                            else
                                paint.setColor(SkinTheme.settings.shadowAlpha);

                            SkinTheme.drawKeyLabels(canvas, paint, tempRect, null, entry.key);
                            if (i == hintKeyIndex)
                                tempRect.top += (tempRect.height() - SkinTheme.getIconHeight() >> 1);
                        }
                    } else {
                        // The foreground frame is centred in the key at its own size, so tempRect
                        // shrinks before the style draws it.
                        DrawFrame frame = SkinTheme.skinManager.getSlotValue(pressed ? style.pressedBitmapId : style.bitmapId);
                        if (frame != null) {
                            int size[] = frame.getSize();
                            int dx = tempRect.width() - size[0] >> 1;
                            int dy = tempRect.height() - size[1] >> 1;
                            tempRect.left = tempRect.left + dx;
                            tempRect.top = tempRect.top + dy;
                            tempRect.right = tempRect.left + size[0];
                            tempRect.bottom = tempRect.top + size[1];
                            style.drawWithState(canvas, paint, tempRect, pressed, SkinTheme.skinStyle == 0 ? (byte) 2 : (byte) 3);
                        }
                    }
                    // This flag hides the hint and empties sideRect, which also stops the notice
                    // icon in draw.
                    if (ImeGlobals.configFlags[42]) {
                        hintShown = false;
                        sideRect.set(0, 0, 0, 0);
                    } else if (i == hintKeyIndex) {
                        // The hint area runs from the key's centre to colWidth, above the key; it
                        // shows only while libVersions[3] is positive and the strip is not
                        // scrolling text.
                        if (ImeGlobals.libVersions[3] > 0 && mode != 1) {
                            if (hintRect == null)
                                hintRect = new Rect();
                            hintRect.left = tempRect.centerX();
                            hintRect.top = 0;
                            hintRect.right = ImeGlobals.colWidth;
                            hintRect.bottom = tempRect.top;
                            hintShown = true;
                        } else
                            hintShown = false;
                    } else if (i == eventKeyIndex) {
                        sideRect.set(tempRect);
                    }
                }
            }
        }
    }


    /**
     * True while the strip shows scrolling text.
     */
    public static final boolean isSwiping() {
        return mode == 1;
    }

    /**
     * Lighter than resetAnimation: leaves slideOffset and animTimer as they are.
     */
    public static final void resetState() {
        mode = 0;
        pageScrollX = 0;
        animState = 0;
    }

    /**
     * Renders the visible strip slots into pageBuffer, each shifted by pageOffset; slots entirely
     * outside the strip are skipped. ImeGlobals.phraseSource gives each slot's content: 0 or less
     * is empty, 3841 and 3842 are text labels, and every other value is an icon.
     */
    private final void renderPage() {
        pageCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        int currentWidth = pageRect.width();
        tempRect.left = 0;
        tempRect.bottom = pageRect.height();
        tempRect.top = 0;
        tempRect.right = currentWidth;
        // The background is painted into the buffer only when the scroll text is fully off, so
        // drawScrolling's own background is not painted twice.
        if (pageScrollX == 0) {
            CharStyle style = SkinTheme.skinManager.getEntry(inputState.skin.getKey(pageKeyIndex).startTime);
            if (useSkinStyle) {
                SkinTheme.drawPressedBackground(pageCanvas, paint, tempRect, false, style);
            } else {
                if (style != null) {
                    style.drawWithState(pageCanvas, paint, tempRect, false, SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);
                }
            }
        }
        CharStyle bgStyle = SkinTheme.skinManager.getEntry(inputState.skin.keyWidth);
        CharStyle borderStyle = SkinTheme.skinManager.getEntry(inputState.skin.keyHeight);
        CharStyle boxStyle = SkinTheme.skinManager.getEntry(inputState.skin.gapX);
        CharStyle textStyle = SkinTheme.skinManager.getEntry(inputState.skin.gapY);
        if (borderStyle != null) {
            paint.setAntiAlias(borderStyle.layer == 1);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        int offset = pageOffset;
        int color = 0;
        // All seven slots are tried because during a slide parts of both pages can be on screen.
        for (int i = 0; i < 7; i++) {
            tempRect.set(pageRects[i]);
            tempRect.offset(offset, 0);
            if (tempRect.left >= currentWidth || tempRect.right <= 0) {
                continue;
            }
            short pe = ImeGlobals.phraseSource.getValue(i);

            if (pe <= 0) {
                continue;
            }
            boolean drawDarkLine = touchedIndex == i && ImeSettings.showPress;

            String str;
            int labelIndex;
            boolean showIcon;
            boolean dimmed;
            int curBorderColor;
            CharStyle itemStyle;
            CharStyle itemTextStyle;
            switch (pe) {
                // Text slots pick the enabled or dimmed style and colour from ImeHelper.isPrevKey;
                // only the enabled one shows the arrow.
                case 3841:
                    str = ImeHelper.keyLabel(0);
                    labelIndex = 1;
                    if (ImeHelper.isPrevKey(1)) {
                        showIcon = true;
                        dimmed = false;
                        curBorderColor = dividerColor;
                        itemStyle = boxStyle;
                        itemTextStyle = textStyle;
                    } else {
                        showIcon = false;
                        dimmed = true;
                        curBorderColor = dividerColorAlt;
                        itemStyle = bgStyle;
                        itemTextStyle = borderStyle;
                    }
                    break;

                case 3842:
                    str = ImeHelper.keyLabel(1);
                    labelIndex = 2;
                    if (ImeHelper.isPrevKey(2)) {
                        showIcon = true;
                        dimmed = false;
                        curBorderColor = dividerColor;
                        itemStyle = boxStyle;
                        itemTextStyle = textStyle;
                    } else {
                        showIcon = false;
                        dimmed = true;
                        curBorderColor = dividerColorAlt;
                        itemStyle = bgStyle;
                        itemTextStyle = borderStyle;
                    }
                    break;

                default:
                    // On non-zero keyboard types these two slots never show as pressed.
                    if (ImeGlobals.keyboardType != 0 && (pe == 3844 || pe == 3846))
                        drawDarkLine = false;

                    // With skin drawing, unpressed icons use dividerColorAlt at alpha 0x88;
                    // otherwise the pressed or unpressed text colour is used.
                    if (useSkinStyle) {
                        if (drawDarkLine) {
                            SkinTheme.drawPressedBackground(pageCanvas, paint, pageRects[i], true, boxStyle);
                            color = SkinTheme.settings.shadowBlur;
                        } else
                            color = (dividerColorAlt & 0xffffff) | 0x88000000;
                    } else {
                        if (boxStyle != null)
                            boxStyle.drawWithState(pageCanvas, paint, tempRect, drawDarkLine, (!drawDarkLine && SkinTheme.skinStyle != 0) ? (byte) 1 : (byte) 0);
                        if (textStyle != null)
                            if (drawDarkLine)
                                color = textStyle.backgroundColor;
                            else
                                color = dividerColorAlt;
                    }

                    Bitmap emotionBitmap = null;
                    // Slot 3844 shows the pending multimedia result's icon when there is one and
                    // flags inputHelper when it is drawn; otherwise the icon comes from
                    // ShortSettings.keyCodes using the value's low byte.
                    if (pe == 3844 && ImeService.inputHelper.multimediaResult != null && ImeService.inputHelper.multimediaPending) {

                        byte type = imeManager.getModeId(ImeService.inputHelper.multimediaResult.getMultimediaType(), false);
                        if (type != -1)
                            emotionBitmap = SkinTheme.getPageBitmap(type);

                        if (emotionBitmap != null) {
                            ImeService.inputHelper.flagExtra = true;
                        }
                    } else {
                        emotionBitmap = SkinTheme.getPageBitmap(ShortSettings.keyCodes[pe & 0x00ff]);
                    }

                    if (emotionBitmap != null) {
                        paint.setColor(color);
                        int left = tempRect.left + (tempRect.width() - emotionBitmap.getWidth()) / 2;
                        int top = tempRect.top + (tempRect.height() - emotionBitmap.getHeight()) / 2;
                        pageCanvas.drawBitmap(emotionBitmap, left, top, paint);
                    }
                    continue;
            }
            drawItemText(labelIndex, showIcon, str, itemStyle, itemTextStyle, dimmed, curBorderColor);
        }
    }

    /**
     * Compares the last drag with 16 density units; at density 2 a drag must be over 32 px.
     */
    public static final boolean isDragFar() {
        return Math.abs(lastDragDelta) > 16.0F * ImeGlobals.screenDensity;
    }

    /**
     * Moves the strip to the rest position of pageIndex; for a 400 px strip page 1 gives -400.
     */
    public static final void resetPageOffset() {
        needsRedraw = true;
        if (pageRects != null) {
            pageOffset = 0 - pageRects[pageIndex << 2].left;
        }
    }

    /**
     * init reloads the arrow icons only when they are null, so clearing them forces a reload.
     */
    public static final void releaseIcons() {
        arrowBitmap = null;
        arrowBitmapReversed = null;
        pageNextIcon = null;
        pageLastIcon = null;
    }

    /**
     * Must run before any call that sets the bridge state.
     */
    public static final void attach(ImeService service) {
        imeManager = ImeService.inputHelper;
        imeBridge = service.imeFlags;
        imeUpdater = service.imeController;
    }

    /**
     * Places one item at x, with index the base of its five bounds (five times its position), and
     * returns the next x; -2 means earlier items were squeezed to make room and -1 means the item
     * was not placed. itemCount grows only when a width or -2 is returned. gridSize above 0 snaps
     * widths to a grid and refuses to squeeze; extraPadding is used only without a grid.
     */
    protected final int layoutItem(int index, int x, CoreString node, int extraPadding, int gridSize) {
        itemBounds[index + 0] = x;
        int width;

        if (node.isAvailable()) {
            int cellWidth;
            // Emoji with flag 8 are drawn by the sync helper (mode 9) when their group is
            // installed, or as resolved hint text (mode 10), which drops the item if the text is
            // null; other emoji use the cloud helper (mode 6) at a fixed icon width.
            if (node.isEmoji()) {
                if (node.hasFlag((short) 8)) {
                    if (ImeGlobals.syncHelper.isGroupInstalled(node.value)) {
                        itemBounds[index + 3] = 9;
                        cellWidth = ImeGlobals.syncHelper.measureCandidate(node.value, node.index, paint);
                    } else {
                        itemBounds[index + 3] = 10;
                        String hint = ImeGlobals.syncHelper.resolveCandidateText(node.value, node.index, ImeGlobals.hintText);
                        if (hint == null)
                            return -1;
                        cellWidth = (int) paint.measureText(hint);
                    }
                } else {
                    itemBounds[index + 3] = 6;
                    cellWidth = BitmapLoader.iconWidth;
                }
            } else {
                if (node.isMultimedia()) {
                    itemBounds[index + 3] = 7;
                    cellWidth = imeManager.getIconWidth(true, node.getMultimediaType());
                } else {
                    String str = node.value;
                    cellWidth = (int) paint.measureText(str);
                    if (node.hasFlag((short) 2)) {
                        // Reserves half a '(' width per pinyin letter, since the pinyin is drawn
                        // at half size.
                        cellWidth += ((int) paint.measureText(String.valueOf('(')) * node.getPinyin()[10]) >> 1;
                    }
                    // Icon widths are added only for grid layouts; without a grid the icon must
                    // fit in the padding.
                    if (gridSize > 0) {
                        Bitmap bmp;
                        if (!node.hasFlag((short) 1) && node.index != -10) {
                            if (node.index == -18) {
                                bmp = SkinTheme.getPageBitmap((byte) 0);
                                cellWidth += bmp.getWidth();
                            } else if ((ImeGlobals.isGramUpdatable && node.isGramCJ()) || node.isTopPred()) {
                                bmp = SkinTheme.getPageBitmap((byte) 8);
                                cellWidth += bmp.getWidth();
                            }
                        } else {
                            bmp = SkinTheme.getPageBitmap((byte) 7);
                            cellWidth += bmp.getWidth();
                        }
                    }

                    itemBounds[index + 3] = 0;

                    // Words over eight characters that allow clipping become seven characters plus
                    // "..." (mode 3).
                    if (str.length() > 8) {
                        if (node.canLimit()) {
                            cellWidth = ((int) paint.measureText(str.substring(0, 7))) + ellipsisWidth;
                            itemBounds[index + 3] = 3;
                        }
                    }
                }
            }

            // The bare content width is kept here, before padding or the grid change it.
            itemBounds[index + 2] = cellWidth;

            int padding;
            if (cellWidth > 0) {
                if (gridSize > 0) {
                    // Rounds up to the next grid step and always adds at least one more: with grid
                    // 20, 45 becomes 60 with padding 15 and inset 7, and 40 also becomes 60.
                    cellWidth = (cellWidth / gridSize + 1) * gridSize;
                    padding = cellWidth - itemBounds[index + 2];
                } else {
                    padding = itemPadding + extraPadding;
                    cellWidth += padding;
                }
            } else {
                padding = 0;
            }

            width = x + cellWidth;

            itemBounds[index + 4] = padding >> 1;
            itemBounds[index + 1] = width;
            // Overflow: an item that allows clipping, is not English and is not alone on a
            // non-grid row is squeezed or refused; otherwise it is clamped to the right edge.
            if (width > contentRect.width()) {
                int margin;
                if (gridSize > 0) {
                    margin = ImeGlobals.layoutType << 1;
                } else {
                    margin = itemPadding;
                }
                if (node.canLimit() && !node.isEn() && (gridSize > 0 || index > 0)) {
                    if (gridSize > 0) {
                        return -1;
                    }
                    // squeeze the spacing of the items already laid out
                    int overflow = width - contentRect.width();
                    // The overflow is shared, rounded up, among the count items already placed; a
                    // share at or above the padding limit refuses the item.
                    int count = index / 5;
                    int shrink = overflow / count;
                    if (overflow % count > 0) {
                        shrink++;
                    }
                    // The limit is the padding split over count-1 items when there are more than
                    // three, else half the padding; padding 20 with three items allows up to 9.
                    if (shrink >= (count > 3 ? itemPadding / (count - 1) : itemPadding >> 1)) {
                        return -1;
                    }
                    int shift = count * shrink;
                    // Example: index 15, overflow 10, shrink 4: this item's right edge moves 12
                    // and its left edge 8, item 2 moves 8 and 4, item 1 moves 4 and 0, and item 0
                    // stays put, so three items each give up 4 px.
                    for (; index > 0; index -= 5) {
                        itemBounds[index + 4] -= shrink >> 1;
                        itemBounds[index + 1] -= shift;
                        shift -= shrink;
                        itemBounds[index + 0] -= shift;
                    }
                    // -2 tells the caller the item fit only by moving earlier items, so the next x
                    // has to be read from the bounds.
                    width = -2;
                } else {
                    // The item is clamped to the right edge; only the first item can stay clamped,
                    // so any later one returns -1 without being counted.
                    width = contentRect.width();
                    itemBounds[index + 1] = width;
                    // A first -18 item is drawn with a shrinking font (mode 5) in the space left
                    // after the margin; a later one is marked mode 8 and refused.
                    if (node.index == -18) {
                        if (index != 0) {
                            itemBounds[index + 3] = 8;
                            return -1;
                        }
                        itemBounds[index + 2] = width - x - margin;
                        if (gridSize > 0) {
                            itemBounds[index + 2] -= SkinTheme.getPageBitmap((byte) 0).getWidth();
                        }
                        itemBounds[index + 4] = margin >> 1;
                        itemBounds[index + 3] = 5;
                    } else {
                        if (index != 0) {
                            return -1;
                        }
                        // Any other first item is split over two lines (mode 1) in the space left,
                        // minus the gram icon on grid rows.
                        itemBounds[index + 2] = width - x - margin;
                        if (gridSize > 0 && ImeGlobals.isGramUpdatable && node.isGramCJ())
                            itemBounds[index + 2] -= SkinTheme.getPageBitmap((byte) 8).getWidth();
                        itemBounds[index + 4] = margin >> 1;
                        itemBounds[index + 3] = 1;
                    }
                }
            }

            itemCount++;
            return width;
        }

        // Items that are not available are never placed.
        return -1;
    }

    /**
     * Stores the view config, then picks the background and text size: the text style's size is
     * saved to feature byte 28 but is replaced by the scaled menu size when feature byte 26 is 0.
     */
    public void bindData(ViewConfig state) {
        inputState = state;
        short bgStyleIdx = state.skin.getMetrics().marginLeft;
        backgroundStyle = SkinTheme.skinManager.getEntry(bgStyleIdx);
        if (state.skin != null) {
            short textStyleIdx = state.skin.getMetrics().marginTop;
            CharStyle textStyle = SkinTheme.skinManager.getEntry(textStyleIdx);
            if (textStyle != null) {
                textSize = textStyle.textSize;
                ImeGlobals.featureFlags.writeByte(28, textSize);
            }
            if (ImeGlobals.featureFlags.readByte(26) == 0) {
                textSize = (short) (int) (MenuDialogLayout.textSizes[ImeGlobals.featureFlags.readByte(27)] * ImeGlobals.scaleY);
            }
            loadStyles();
        }
        // Ends by laying the window out at offset 0; callers that need another offset call
        // layoutWindow again.
        layoutWindow(0);
    }

    public abstract boolean handleTouchDown(int x, int y);

    public abstract boolean handleTouchMove(int x, int y);

    /**
     * The first enabled key with a nonzero key code that contains the point wins; pressedKey is
     * left at 0 when none does.
     */
    protected final boolean hitTestKey(int x, int y) {
        for (short i = 1; i <= keyCount; i++) {
            if (keyRects[i] == null || keyEnabled[i] != true) {
                continue;
            }
            if (keyRects[i].contains(x, y) && inputState.skin.getKey(i).key != 0) {
                pressedKey = i;
                return true;
            }
        }
        pressedKey = 0;
        return false;
    }

    public final void reset(boolean resetItems) {
        selectedIndex = -1;
        // When themeIndex is 1 the selection starts on the first item instead of none.
        if (ImeGlobals.themeIndex == 1)
            selectedIndex = 0;
        pressedKey = 0;
        moreFlag = false;
        if (resetItems) {
            itemCount = 0;
        }
        lastPressedKey = 0;
    }

    /**
     * With skinType 2 the view spans keyMarginX to keyMarginY horizontally and, for gesture types
     * 1 and 2, is inset by touchThreshold on both sides, returning true; otherwise it copies the
     * config bounds and returns false.
     */
    public boolean layoutWindow(int offsetY) {
        inputState.applyOrientation();
        if (ImeGlobals.skinType == 2) {
            viewRect.left = ImeGlobals.keyMarginX;
            viewRect.top = offsetY;
            viewRect.right = ImeGlobals.keyMarginY;
            viewRect.bottom = offsetY + inputState.bounds.height();
            if (ImeGlobals.gestureType == 1 || ImeGlobals.gestureType == 2) {
                // Scale that init applies to key x offsets and widths; threshold 20 with colWidth
                // 400 gives 0.9.
                ImeGlobals.touchScale = 1.0F - ImeGlobals.touchThreshold * 2.0F / ImeGlobals.colWidth;
                viewRect.left = viewRect.left + ImeGlobals.touchThreshold;
                viewRect.right = viewRect.right - ImeGlobals.touchThreshold;
                ImeGlobals.popupY = (short) viewRect.left;
                ImeGlobals.popupOffset = (short) viewRect.right;
            } else {
                ImeGlobals.touchThreshold = 0;
            }
            return true;
        } else {
            ImeGlobals.touchThreshold = 0;
            viewRect.set(inputState.bounds);
        }
        return false;
    }

    public abstract byte getTouchAction(int x);

    /**
     * Starts a timed row slide in one of four directions, or with 0 stops it and releases the
     * bridge. The start time is moved back by the share of the duration already covered, so draw's
     * progress starts from the current slideOffset.
     */
    public final void startAnimation(int direction) {
        animState = direction;
        if (animState == 0) {
            scrolling = 0;
            imeBridge.setState((byte) 1, false);
            return;
        }
        timers[2] = System.currentTimeMillis();
        // Duration is 340 ms plus 60 ms per unit of scaleY.
        timers[3] = 340 + ((int) (ImeGlobals.scaleY * 60.0F));
        switch (direction) {
            case -2:
                timers[2] = timers[2] - (((contentRect.width() - slideOffset) * timers[3]) / contentRect.width());
                break;
            case -1:
                timers[2] = timers[2] - (((0 - slideOffset) * timers[3]) / contentRect.width());
                break;
            case 1:
                // Example: width 400, duration 400, slideOffset 100: the start moves back 100 ms,
                // so draw's progress begins at 100, the current offset.
                timers[2] = timers[2] - ((slideOffset * timers[3]) / contentRect.width());
                break;
            case 2:
                timers[2] = timers[2] - (((contentRect.width() + slideOffset) * timers[3]) / contentRect.width());
                break;
            default:
                break;
        }
        scrolling = 1;
        imeBridge.setState((byte) 1, true);
    }

    /**
     * Handles the Android D-pad codes 19 to 23 plus 117 and 118: 0 means not handled, 4 means the
     * selection changed, 8 and 9 come from up and down, and 2 and 3 from moving past the first or
     * last item.
     */
    protected final byte handleKeyCode(int keyCode) {
        switch (keyCode) {
            case 19:
                if (noPrevPage)
                    return 0;

                selectedIndex = 0;
                saveSelection(false);
                return 8;
            case 20:
                if (noNextPage)
                    return 0;

                selectedIndex = 0;
                saveSelection(false);
                return 9;
            // Moving left from the first item asks for the previous page with the selection
            // wrapped to the last item.
            case 21:
            case 117:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    saveSelection(false);
                    return 4;
                }
                if (noPrevPage)
                    return 0;

                selectedIndex = 0;
                saveSelection(true);
                return 2;
            case 22:
            case 118:
                if (selectedIndex + 1 < itemCount) {
                    selectedIndex++;
                    saveSelection(false);
                    return 4;
                }
                if (noNextPage)
                    return 0;

                selectedIndex = 0;
                saveSelection(false);
                return 3;
            // The centre key only sets moreFlag when an item is selected, and returns 4 either
            // way.
            case 23:
                if (selectedIndex >= 0 && selectedIndex < itemCount) {
                    moreFlag = true;
                }
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Selects the item whose bounds strictly contain x; previous is read after the reset, so
     * contentDirty is set only when x hits an item. It returns false in every case.
     */
    public boolean selectAt(int x) {
        selectedIndex = -1;
        pressedKey = 0;
        int tx = x - contentRect.left;
        short previous = selectedIndex;
        int index = 0;
        for (short i = 0; i < itemCount; i++, index += 5) {
            if (itemBounds[index + 0] < tx && tx < itemBounds[index + 1]) {
                selectedIndex = i;
                break;
            }
        }
        if (previous != selectedIndex)
            contentDirty = true;
        return false;
    }

    /**
     * Sets ImeGlobals.keyboardRect to the screen area of strip slot gesture when that slot is on
     * the current page, and to zero width otherwise; page = gesture / 4.
     */
    public final void updateGestureRect(int gesture) {
        if (ImeGlobals.keyboardRect == null)
            ImeGlobals.keyboardRect = new Rect();

        if (pageRect == null) {
            ImeGlobals.keyboardRect.setEmpty();
        } else {
            ImeGlobals.keyboardRect.top = pageRect.top;
            ImeGlobals.keyboardRect.bottom = pageRect.bottom;
            // With a 400 px strip, slot 5 is on page 1, so its left of 500 maps to strip left plus
            // 100.
            int offset = pageRect.left - (pageRect.width() * (gesture / 4));
            if (gesture / 4 == pageIndex) {
                ImeGlobals.keyboardRect.left = offset + pageRects[gesture].left;
                ImeGlobals.keyboardRect.right = offset + pageRects[gesture].right;
            } else {
                ImeGlobals.keyboardRect.left = 0;
                ImeGlobals.keyboardRect.right = 0;
            }
        }
        // Set even when the rect was emptied.
        ImeGlobals.isFullScreen = true;
    }

    /**
     * In normal mode, records the slot under x at the strip's vertical centre; x is made
     * strip-local and shifted by pageOffset. A miss leaves touchedIndex unchanged. While text
     * scrolls the touch is marked -2.
     */
    protected final void handlePress(int x) {
        switch (mode) {
            case 0:
                int y = pageRect.centerY();
                if (pageRect.contains(x, y)) {
                    x = (x - pageRect.left) - pageOffset;
                    y -= pageRect.top;
                    for (int i = 0; i < 7; i++) {
                        if (pageRects[i].contains(x, y)) {
                            touchedIndex = i;
                            break;
                        }
                    }
                }
                break;
            case 1:
                touchedIndex = -2;
                break;
            default:
                break;
        }
    }

    /**
     * Finishes a row drag: a drag in state 5 or 6 is completed by a timed slide, chosen by
     * swipeDirection or by whether the drag was short (under a third of the width) and slow (over
     * 271 ms since timers[1]). -2 and 2 bring slideOffset back to 0, while 1 and -1 carry it to a
     * full width. Returns 4 when a slide starts and 0 otherwise.
     */
    protected final byte decideSwipe(int x) {
        switch (animState) {
            case 5:
                if (swipeDirection == 1 || (slideOffset < contentRect.width() / 3 && System.currentTimeMillis() - timers[1] > 271L)) {
                    startAnimation(-2);
                } else {
                    startAnimation(1);
                }
                return 4;
            case 6:
                if (swipeDirection == 2 || (0 - slideOffset < contentRect.width() / 3 && System.currentTimeMillis() - timers[1] > 271L)) {
                    startAnimation(2);
                } else {
                    startAnimation(-1);
                }
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Applies a drag delta to the row. Crossing zero flips between states 5 and 6, returning 9 or
     * 8 when swipeDirection points that way and 13 or 12 otherwise. From idle, a move beyond
     * keyStyle starts a drag at plus or minus keyStyle and returns 10 for left, 11 for right;
     * smaller moves return 4.
     */
    protected final byte handleScroll(int x) {
        switch (animState) {
            case 5:
                slideOffset = slideOffset + x;

                if (slideOffset < 0) {
                    animState = 6;
                    if (swipeDirection == 1) {
                        return 9;
                    }
                    return 13;
                }
                break;
            case 6:
                slideOffset = slideOffset + x;

                if (slideOffset > 0) {
                    animState = 5;
                    if (swipeDirection == 2) {
                        return 8;
                    }
                    return 12;
                }
                break;
            default:
                if (x < 0 - ImeGlobals.keyStyle)
                    slideOffset = 0 - ImeGlobals.keyStyle;
                else if (x > ImeGlobals.keyStyle)
                    slideOffset = ImeGlobals.keyStyle;
                else {
                    return 4;
                }

                // Snapshots the current row into candBuffer, with no highlight, so it can be slid
                // as one bitmap.
                selectedIndex = -1;
                candBuffer.eraseColor(0);
                drawItems(candCanvas, 0, 0, 255);

                if (x < 0) {
                    animState = 6;
                    return 10;
                }
                animState = 5;
                return 11;
        }

        return 4;
    }

    /**
     * Returns the proposed pageOffset after delta, without storing it, and sets pageIndex to the
     * page whose slot lies under the strip centre, capped at 1.
     */
    protected final int clampScroll(int delta) {
        int offset = pageOffset + delta;
        lastDragDelta = delta;
        // Example: width 400, offset -250: centre 450 lies in slot 4, giving page 1; a centre past
        // every slot leaves j at 7, also page 1.
        int center = (pageRect.width() >> 1) - offset;
        int j;
        if (center > 0) {
            j = 0;
            while (j < 7) {
                if (pageRects[j].contains(center, 1))
                    break;
                j++;
            }
        } else {
            j = 0;
        }
        pageIndex = j / 4;
        if (pageIndex < 0) {
            pageIndex = 0;
            return offset;
        }
        if (pageIndex > 1) {
            pageIndex = 1;
        }
        return offset;
    }


    /**
     * Passing false as the first argument drops the selection, and passing false as the second
     * drops the press state; the cursor and drag flags are cleared in every case.
     */
    public void clearState(boolean clearSelection, boolean clearPress) {
        if (!clearSelection)
            selectedIndex = -1;

        if (!clearPress) {
            actionCode = 0;
            pressedKey = 0;
            touchedIndex = -1;
        }
        highlightCursor = false;
        cursorActive = false;
        fastMode = false;
        lastDragDelta = 0;
    }

    /**
     * Paints one frame in layers: background, the subclass content, keys, the page strip for the
     * current animState, the candidate row, then the notice icon. Each layer replaces the clip, so
     * their order decides what covers what.
     */
    public final void draw(Canvas canvas) {
        if (ImeGlobals.skinType < 2) {
            canvas.clipRect(viewRect, Region.Op.REPLACE);
            if (SkinTheme.skinStyle > 0) {
                int y = imeBridge.mode == 2 ? 0 - imeBridge.code : 0;
                canvas.drawBitmap(SkinTheme.panelBitmap, 0.0F, y, null);
            } else if (backgroundStyle != null) {
                backgroundStyle.drawWithState(canvas, paint, viewRect, false, (byte) 0);
            }
            if (backgroundStyle != null)
                backgroundStyle.drawWithState(canvas, paint, viewRect, true, (byte) 0);
        }
        drawContent(canvas);

        if (visible) {
            drawKeys(canvas);
            // The strip is drawn only when drawKeys found the page key visible; pageRect is
            // refreshed from that key each frame.
            if (pageMode && keyEnabled[pageKeyIndex]) {
                tempRect.set(keyRects[pageKeyIndex]);
                pageRect.set(keyRects[pageKeyIndex]);
                switch (animState) {
                    // States 7 and 8 move the text in or out by an eighth of the strip per frame
                    // and set animTimer to 1 at the end so tickAnimation stops.
                    case 7:
                        drawScrolling(canvas, pageScrollX);
                        pageScrollX = pageScrollX + (pageRect.width() >> 3);
                        if (pageScrollX > pageRect.width()) {
                            pageScrollX = pageRect.width();
                            animTimer = 1;
                        }
                        break;
                    case 8:
                        drawScrolling(canvas, pageScrollX);
                        pageScrollX = pageScrollX - (pageRect.width() >> 3);
                        if (pageScrollX < 0) {
                            pageScrollX = 0;
                            animTimer = 1;
                        }
                        break;
                    // Steps pageOffset toward slideOffset and snaps it there on reaching it, so
                    // the slide cannot overshoot.
                    case 11:
                        if (pageOffset < slideOffset) {
                            pageOffset = pageOffset + (swipeLeft ? (pageRect.width() / 36) : (pageRect.width() / 16));
                            if (pageOffset >= slideOffset) {
                                pageOffset = slideOffset;
                                animTimer = 1;
                            }
                        } else if (pageOffset > slideOffset) {
                            pageOffset = pageOffset - (swipeLeft ? (pageRect.width() / 36) : (pageRect.width() / 16));
                            if (pageOffset <= slideOffset) {
                                pageOffset = slideOffset;
                                animTimer = 1;
                            }
                        }
                        renderPage();
                        canvas.drawBitmap(pageBuffer, pageRect.left, pageRect.top, null);
                        break;
                    default:
                        // At rest, the strip is re-rendered only when needsRedraw asks for it;
                        // otherwise the cached bitmap is reused.
                        if (mode == 1) {
                            drawScrolling(canvas, pageScrollX);
                        } else if (needsRedraw) {
                            needsRedraw = false;
                            renderPage();
                            canvas.drawBitmap(pageBuffer, pageRect.left, pageRect.top, null);
                        } else {
                            canvas.drawBitmap(pageBuffer, pageRect.left, pageRect.top, null);
                        }
                        break;
                }
            }
        }
        // While no candidates are shown (isDictLoaded false), the candidate row is skipped and only
        // the hint indicator is drawn.
        if (!ImeGlobals.isDictLoaded) {
            if (hintShown && hintRect != null) {
                drawPageIndicator(canvas, hintRect, -1);
            }
            return;
        }

        // The row is drawn even with no items when showEmptyCand is set.
        if (itemCount > 0 || ImeGlobals.showEmptyCand) {
            switch (animState) {
                case -2:
                case -1:
                case 1:
                case 2:
                case 5:
                case 6: {
                    int ai;
                    canvas.clipRect(contentRect, Region.Op.REPLACE);

                    // Progress in pixels is elapsed time times width over duration; width 400,
                    // duration 400 and 100 ms elapsed give 100. Drag states 5 and 6 keep the
                    // offset handleScroll set.
                    if (animState != 5 && animState != 6)
                        ai = (int) (((System.currentTimeMillis() - timers[2]) * contentRect.width()) / timers[3]);
                    else
                        ai = 0;
                    // The duration shrinks 12 ms per drawn frame, so each timed slide speeds up as
                    // it runs.
                    timers[3] = timers[3] - 12L;

                    switch (animState) {
                        case -2:
                            if (ai >= 0 && ai <= contentRect.width())
                                slideOffset = contentRect.width() - ai;
                            else
                                slideOffset = 0;
                            break;
                        case -1:
                            if (ai < 0 || ai > contentRect.width())
                                ai = contentRect.width();
                            slideOffset = 0 - ai;
                            break;
                        case 1:
                            if (ai < 0 || ai > contentRect.width())
                                ai = contentRect.width();
                            slideOffset = ai;
                            break;
                        case 2:
                            if (ai >= 0 && ai <= contentRect.width()) {
                                slideOffset = ai - contentRect.width();
                            } else {
                                slideOffset = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // The snapshot moves with the offset while the live row is painted one width
                    // to its left or right, unless swipeDirection leaves that side out.
                    int i = contentRect.left + slideOffset;
                    canvas.drawBitmap(candBuffer, i, contentRect.top, null);
                    switch (animState) {
                        case -2:
                        case 1:
                        case 5:
                            if (swipeDirection != 1) {
                                drawItems(canvas, i - contentRect.width(), contentRect.top, 255);
                            }
                            break;
                        case -1:
                        case 2:
                        case 6:
                            if (swipeDirection != 2) {
                                drawItems(canvas, i + contentRect.width(), contentRect.top, 255);
                            }
                            break;
                        default:
                            break;
                    }
                    // Restores a full-area clip so the later layers are not cut to the content
                    // area.
                    canvas.clipRect(0.0F, 0.0F, ImeGlobals.cursorX, ImeGlobals.cursorY, Region.Op.REPLACE);
                    break;
                }
                default:
                    canvas.clipRect(contentRect, Region.Op.REPLACE);

                    // candBuffer is repainted only when contentDirty is set.
                    if (contentDirty) {
                        contentDirty = false;
                        candBuffer.eraseColor(0);
                        drawItems(candCanvas, 0, 0, 255);
                    }

                    canvas.drawBitmap(candBuffer, contentRect.left, contentRect.top, null);
                    // Blinks one or two copies of bitmap 1 near the first item's right edge, at
                    // alpha 102 and 170, stepping blinkPattern about every 95 ms and clamping the
                    // icons inside the content area.
                    if (noticeState == 1 && ImeGlobals.dictType != 0) {
                        if (blinkIndex >= blinkPattern.length)
                            blinkIndex = 0;

                        byte steps = blinkPattern[blinkIndex];
                        long l = System.currentTimeMillis();
                        if (l - timers[0] > 95L) {
                            timers[0] = l;
                            blinkIndex++;
                        }
                        if (steps > 0) {
                            Bitmap bmp = SkinTheme.getPageBitmap((byte) 1);
                            if (bmp != null) {
                                int py = contentRect.centerY() - (bmp.getHeight() >> 1);
                                int spacing = (int) ImeGlobals.scaleX;
                                int bw = (bmp.getWidth() << 1) - spacing;

                                int x = contentRect.left + itemBounds[1] - (sideWidth >> 2) - (bw >> 1);
                                if (x + bw > contentRect.right)
                                    x = contentRect.right - bw;

                                paint.setColor(normalBgColor);
                                paint.setAlpha(102);
                                canvas.drawBitmap(bmp, x, py, paint);

                                if (steps > 1) {
                                    paint.setColor(normalBgColor);
                                    paint.setAlpha(170);
                                    canvas.drawBitmap(bmp, x + (bmp.getWidth() - spacing), py, paint);
                                }
                            }
                        }
                        // Makes tickAnimation ask for another frame so the blink keeps running.
                        flashState = 1;
                    }
                    break;
            }
        }
        // Shows bitmap 0 centred above sideRect when layout left out a -18 item, no higher than
        // the view top.
        if (noticeState == 3 && sideRect.width() > 0) {
            Bitmap bmp = SkinTheme.getPageBitmap((byte) 0);
            if (bmp != null) {
                int x = sideRect.centerX() - (bmp.getWidth() >> 1);
                int y = sideRect.top - bmp.getHeight() - ImeGlobals.layoutType;
                if (y < viewRect.top)
                    y = viewRect.top;
                tempRect.left = x;
                tempRect.top = y;
                tempRect.right = x + bmp.getWidth();
                tempRect.bottom = y + bmp.getHeight();
                canvas.clipRect(tempRect, Region.Op.REPLACE);
                if (useSkinStyle) {
                    paint.setColor(SkinTheme.settings.shadowBlur);
                } else {
                    paint.setColor(normalBgColor);
                }
                paint.setAlpha(255);
                canvas.drawBitmap(bmp, x, y, paint);
            }
        }
    }

    /**
     * Must run after bindData: updateLayout needs viewRect, and the key rects, page slots and
     * bitmap buffers built here are used by draw, drawKeys and the hit tests.
     */
    public final void init() {
        updateLayout();
        resetState();
        reset(true);
        short textStyleIdx = inputState.skin.getMetrics().marginTop;
        CharStyle style = SkinTheme.skinManager.getEntry(textStyleIdx);
        paint.setTextSize(style.textSize);
        paint.setColor(style.textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        // Measured with the text style's size, which is the width layoutItem adds for a clipped
        // word.
        ellipsisWidth = (byte) (int) paint.measureText("...");
        int bufferWidth = 0;
        pressedKey = 0;
        touchedIndex = -1;
        scrolling = 0;
        noPrevPage = true;
        noNextPage = true;
        sideWidth = 0;
        keyCount = 0;
        if (inputState != null && inputState.skin != null && inputState.skin.getMetrics() != null) {
            keyCount = inputState.skin.getMetrics().height;
            sideWidth = (short) inputState.skin.getMetrics().radius;
        }
        pageKeyIndex = 0;
        pageMode = false;
        hintKeyIndex = 0;

        if (keyCount > 0) {
            keyRects = new Rect[keyCount + 1];
            keyEnabled = new boolean[keyCount + 1];
            for (int i = 1; i <= keyCount; i++) {
                KeyEntry entry = inputState.skin.getKey(i);
                if (entry == null)
                    continue;
                // Finds the special keys by code; only the last key of each code is kept.
                if (entry.key == 983054) {
                    pageKeyIndex = (short) i;
                } else if (entry.key == 983071) {
                    hintKeyIndex = i;
                } else if (entry.key == 983048) {
                    moreKeyIndex = i;
                } else if (entry.key == 983049) {
                    eventKeyIndex = i;
                }
                // A key's rect is its anchor point plus its offset, with x and width scaled by
                // touchScale and y and height unscaled.
                int x = getAnchorX(entry.alphaIndex);
                int y = getAnchorY(entry.alphaIndex);
                x = x + (int) (entry.size[0] * ImeGlobals.touchScale);
                y = y + (entry.size[1]);
                keyRects[i] = new Rect(x, y, x + Math.round(entry.pivot[0] * ImeGlobals.touchScale), y + entry.pivot[1]);
            }
        }
        if (ImeGlobals.dictType == 2) {
            pageMode = false;
        } else {
            // Uses the non-short-circuit &, so both sides are evaluated; page mode needs a strip
            // text style and a page key.
            pageMode = inputState.skin.gapY > 0 & pageKeyIndex > 0;
        }
        if (pageMode) {
            if (pageRect == null) {
                pageRect = new Rect();
                pageRects = new Rect[7];
            }
            pageRect.set(keyRects[pageKeyIndex]);
            int slotWidth = pageRect.width() >> 2;
            int height = pageRect.height();
            for (int i = 0; i < 7; i++) {
                pageRects[i] = new Rect(i * slotWidth, 0, 0, height);
                pageRects[i].right = pageRects[i].left + slotWidth;
            }
            // Shifts the slot borders by a tenth of a slot; with 100 px slots the first border
            // moves to 90 and the third to 310, widening slots 1 and 2 at the cost of 0 and 3.
            int adjust = slotWidth / 10;
            pageRects[0].right -= adjust;
            pageRects[1].left -= adjust;
            pageRects[2].right += adjust;
            pageRects[3].left += adjust;
            // The bridge decides whether the strip goes back to page 0.
            if (imeBridge.pageReset) {
                pageIndex = 0;
                pageOffset = 0;
            }
            int w;
            int h;
            if (pageBuffer == null) {
                w = 0;
                h = 0;
            } else {
                w = pageBuffer.getWidth();
                h = pageBuffer.getHeight();
            }
            // The strip bitmap is rebuilt only when the size changes and is positive, and the old
            // bitmap is recycled first.
            if (w != pageRect.width() || h != pageRect.height()) {
                int i = pageRect.width();
                int j = pageRect.height();
                if (i > 0 && j > 0) {
                    if (pageBuffer != null) {
                        pageBuffer.recycle();
                        pageBuffer = null;
                    }
                    pageBuffer = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
                    pageCanvas = new Canvas(pageBuffer);
                }
            }
            if (arrowBitmap == null) {
                arrowBitmap = SkinTheme.getPageBitmap((byte) 4);
                if (arrowBitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(-180F);
                    arrowBitmapReversed = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, false);
                    arrowBitmapReversed = arrowBitmapReversed.extractAlpha();
                }
            }
            needsRedraw = true;
        }
        // The next and last page icons load together, keyed on pageNextIcon alone.
        if (pageNextIcon == null) {
            pageNextIcon = SkinTheme.loadPageBitmap((byte) 65);
            pageLastIcon = SkinTheme.loadPageBitmap((byte) 64);
        }
        int bufferHeight;
        if (candBuffer == null) {
            bufferHeight = 0;
        } else {
            bufferWidth = candBuffer.getWidth();
            bufferHeight = candBuffer.getHeight();
        }
        // candBuffer follows contentRect's size in the same way.
        if (bufferWidth != contentRect.width() || bufferHeight != contentRect.height()) {
            int w = contentRect.width();
            int h = contentRect.height();
            if (w > 0 && h > 0) {
                if (candBuffer != null) {
                    candBuffer.recycle();
                    candBuffer = null;
                }
                candBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                candCanvas = new Canvas(candBuffer);
            }
        }
    }

    /**
     * Draws the side-area arrow: the divider style background plus a small triangle, both in
     * pressed colours while highlightCursor and press feedback are on. Nothing is drawn when there
     * is no next page or no item.
     */
    protected final void drawCursor(Canvas canvas) {
        if (noNextPage)
            return;
        if (itemCount == 0) {
            return;
        }

        paint.setAntiAlias(false);
        if (dividerStyle != null) {
            dividerStyle.drawWithState(canvas, paint, sideRect, highlightCursor && ImeSettings.showPress, (byte) 0);
        }

        short textStyleIdx = inputState.skin.getMetrics().marginTop;
        CharStyle style = SkinTheme.skinManager.getEntry(textStyleIdx);
        if (style != null) {
            if (highlightCursor && ImeSettings.showPress)
                paint.setColor(style.backgroundColor);
            else
                paint.setColor(style.textColor);

            // small triangle made of shrinking horizontal lines
            int i = style.textSize >> 1;
            int x = sideRect.centerX();
            int y = sideRect.centerY() + (i >> 1);
            int px = x + 1;
            // Each line is one pixel higher and two pixels wider than the one before; a text size
            // of 20 gives 10 lines, the top one 21 px wide, so the triangle points down.
            for (byte j = 0; j < i; j++) {
                canvas.drawLine(x, y, px, y, paint);
                x--;
                px++;
                y--;
            }
        }
    }

    public abstract boolean handleTouch(int x, int y, int dX);

    protected abstract void drawContent(Canvas canvas);

    /**
     * Reads the candidate colours from the bar skin's styles, or from the settings with optional
     * dimming, and always loads itemPadding and the cell style.
     */
    protected final void loadStyles() {
        // Skin drawing needs skinStyle above 1 and the given settings flag.
        useSkinStyle = SkinTheme.skinStyle > 1 && SkinTheme.settings.hasFlag(3145728);
        short styleIdx;
        CharStyle style;

        // Style ids come from the bar skin's metrics section: text 7 (marginTop), background 6
        // (marginLeft), selected text 63 (paddingTop), selected background 58 (paddingLeft),
        // item cell 52 (rowIndex). Flag 1 marks the settings' CAN section, whose values 48
        // (pressed background), 49 (text), 50 (pressed text) and 63 (first candidate) the
        // other branch reads.
        if (SkinTheme.skinStyle <= 1 || !SkinTheme.settings.hasFlag(1)) {
            styleIdx = inputState.skin.getMetrics().marginTop;
            style = SkinTheme.skinManager.getEntry(styleIdx);
            if (style == null) {
                normalTextColor = 0;
                normalBgColor = 0;
            } else {
                // A style's backgroundColor becomes the selected text colour and its textColor the
                // normal one; missing selected styles fall back to the normal colours.
                normalTextColor = style.backgroundColor;
                normalBgColor = style.textColor;
            }
            styleIdx = inputState.skin.getMetrics().marginLeft;
            style = SkinTheme.skinManager.getEntry(styleIdx);
            if (style == null) {
                borderColor = 0;
            } else {
                borderColor = style.backgroundColor;
            }

            styleIdx = inputState.skin.getMetrics().paddingTop;
            style = SkinTheme.skinManager.getEntry(styleIdx);
            if (style == null) {
                selectedTextColor = normalTextColor;
                pinyinColor = normalBgColor;
            } else {
                selectedTextColor = style.backgroundColor;
                pinyinColor = style.textColor;
            }

            styleIdx = inputState.skin.getMetrics().paddingLeft;
            style = SkinTheme.skinManager.getEntry(styleIdx);
            if (style == null) {
                selectedBgColor = borderColor;
            } else {
                selectedBgColor = style.backgroundColor;
            }
        } else {
            normalTextColor = SkinTheme.settings.paddingBottom;
            normalBgColor = SkinTheme.settings.paddingRight;
            borderColor = SkinTheme.settings.paddingTop;

            selectedTextColor = normalTextColor;
            pinyinColor = SkinTheme.settings.baseColor;
            selectedBgColor = borderColor;

            // In the settings branch, all six colours are dimmed together when hasFlag32 is set.
            if (ImeSettings.hasFlag32) {
                normalTextColor = CharStyle.dimColor(normalTextColor);
                normalBgColor = CharStyle.dimColor(normalBgColor);
                borderColor = CharStyle.dimColor(borderColor);
                selectedTextColor = CharStyle.dimColor(selectedTextColor);
                pinyinColor = CharStyle.dimColor(pinyinColor);
                selectedBgColor = CharStyle.dimColor(selectedBgColor);
            }
        }
        itemPadding = inputState.skin.getMetrics().cornerRadius;
        dividerStyle = SkinTheme.skinManager.getEntry(inputState.skin.getMetrics().rowIndex);
    }

    protected abstract void layoutItems();

    /**
     * contentRect is viewRect inset by the four metric bounds (left, top, right, bottom); a
     * positive metric width takes the side area off its right end.
     */
    protected void updateLayout() {
        int[] padding = inputState.skin.getMetrics().bounds;
        contentRect.set(viewRect.left + padding[0], viewRect.top + padding[1],
                viewRect.right - padding[2], viewRect.bottom - padding[3]);
        // Example: view 0 to 480, right inset 10, side width 60: sideRect covers 410 to 470 and
        // content ends at 410.
        hasSideArea = inputState.skin.getMetrics().width > 0;
        if (hasSideArea) {
            sideRect.set(contentRect);
            sideRect.left = sideRect.right - inputState.skin.getMetrics().width;
            contentRect.right = sideRect.left;
        }
    }

    /**
     * Ends the pressed look started by markLaunched or by a touch.
     */
    public final void clearPressed() {
        touchedIndex = -1;
    }

    /**
     * Keeps page-strip slot index shown pressed while the panel it opened is up; clearPressed
     * ends it.
     */
    public final void markLaunched(int index) {
        touchedIndex = index;
        needsRedraw = true;
    }

    /**
     * Stops every animation at once and takes the strip back to slot view.
     */
    public final void resetAnimation() {
        pageScrollX = 0;
        animTimer = 0;
        animState = 0;
        slideOffset = 0;
        mode = 0;
    }

    /**
     * Returns true while another frame is needed. Only the first active source is handled each
     * tick: a frame countdown, then a timed row slide, then a pending blink frame, then a pending
     * strip slide.
     */
    public final boolean tickAnimation() {
        // At zero, a strip slide snaps to its target and every counted animation goes idle.
        if (animTimer > 0) {
            animTimer--;
            if (animTimer <= 0) {
                animTimer = 0;
                if (11 == animState)
                    pageOffset = slideOffset;

                animState = 0;
                slideOffset = 0;
                imeBridge.setState((byte) 1, false);
            }
            return true;
        }

        if (scrolling > 0) {
            if (System.currentTimeMillis() - timers[2] > timers[3])
                scrolling = 0;

            // A finished slide toward -2 requests page action 9 and one toward 2 requests 8,
            // unless swipeDirection rules it out; with an action the updater runs and false is
            // returned at once.
            if (scrolling == 0) {
                switch (animState) {
                    case -2:
                        if (swipeDirection != 1)
                            actionCode = 9;
                        break;
                    case 2:
                        if (swipeDirection != 2)
                            actionCode = 8;
                        break;
                    default:
                        actionCode = 0;
                        break;
                }

                animState = 0;
                slideOffset = 0;
                contentDirty = true;
                if (actionCode != 0) {
                    imeBridge.setState((byte) 1, false);
                    imeUpdater.update();
                    return false;
                }
            }
            return true;
        }

        if (flashState != 0) {
            flashState = 0;
            return true;
        }

        // Only tablets start a strip slide from pendingAction; on other devices it is cleared
        // unused.
        if (pendingAction != 0) {
            if (ImeGlobals.isTablet)
                startSlide(0, pendingAction);

            pendingAction = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the row and returns how many items fit; it returns 0 without touching any state
     * when the view has no width.
     */
    public final int updateCandidates() {
        if (items == null) {
            return 0;
        }
        if (items.length == 0) {
            return 0;
        }
        if (viewRect.width() <= 0) {
            return 0;
        }
        timers[0] = 0L;
        blinkIndex = 0;
        itemCount = 0;
        pendingIndex = -1;
        lastSelectedIndex = -1;
        paint.setTextSize(textSize);
        noPrevPage = false;
        noNextPage = false;
        noticeState = 0;
        // The subclass places items through layoutItem, which counts them in itemCount.
        layoutItems();
        contentDirty = true;
        return itemCount;
    }

    /**
     * Action 15 keeps the current selection as the last one; with nothing selected, action 18
     * clears it.
     */
    protected final void setSelectionState() {
        if (selectedIndex < 0) {
            lastSelectedIndex = -1;
            actionCode = 18;
        } else {
            lastSelectedIndex = selectedIndex;
            actionCode = 15;
        }
    }

    /**
     * Starts tracking a key press: no key gives action 18, and a key gives 17 and becomes the key
     * that endDrag checks.
     */
    public final void startDrag() {
        if (pressedKey <= 0) {
            pendingIndex = 0;
            actionCode = 18;
            return;
        }
        pendingIndex = pressedKey;
        actionCode = 17;

        // For the page key, the touched strip slot is passed on as the pending key.
        if (pageKeyIndex == pressedKey)
            ImeHelper.setPendingKey(touchedIndex);
    }

    /**
     * Release on the same key, or with nothing pending, cancels the action; leaving the key turns
     * it into 18.
     */
    protected final void endDrag() {
        if (pressedKey == pendingIndex || pendingIndex <= 0) {
            actionCode = 0;
        } else {
            pendingIndex = 0;
            actionCode = 18;
        }
        if (pageKeyIndex == pressedKey)
            ImeHelper.setPendingKey(touchedIndex);
    }

    /**
     * Returns the entry of the pressed key; null only for a negative index.
     */
    public final KeyEntry getSelectedItem() {
        if (pressedKey < 0) {
            return null;
        }
        return inputState.skin.getKey(pressedKey);
    }

    /**
     * Strip slot under the finger, or -1 without page mode.
     */
    public final int getPressedIndex() {
        if (pageMode) {
            return touchedIndex;
        }
        return -1;
    }

    /**
     * Reports whether the skin has a hint key with a rect; if so, keyboardRect becomes a copy of
     * it and the key stays lit through lastPressedKey.
     */
    public final boolean showHint() {
        if (hintKeyIndex > 0) {
            if (keyRects[hintKeyIndex] == null) {
                lastPressedKey = 0;
                pressedKey = 0;
                return false;
            }
            ImeGlobals.keyboardRect = new Rect(keyRects[hintKeyIndex]);
            ImeGlobals.isFullScreen = (ImeGlobals.skinType == 2);
            lastPressedKey = hintKeyIndex;
            pressedKey = 0;
            // Clearing libVersions[3] and the two feature bytes stops drawKeys from showing the
            // hint area again.
            if (ImeGlobals.libVersions[3] > 0) {
                ImeGlobals.libVersions[3] = 0;
                ImeGlobals.featureFlags.writeByte(2150, 0);
                ImeGlobals.featureFlags.writeByte(2151, 0);
            }
            return true;
        } else {
            return false;
        }
    }

    public final Rect getScrollRect() {
        if (pageMode) {
            return pageRect;
        }
        return null;
    }

    /**
     * Copies the pressed key's rect into the shared keyboardRect and marks it full-screen;
     * out-of-range presses change nothing.
     */
    protected final void setTouchRect() {
        if (keyRects != null && pressedKey >= 0 && pressedKey < keyRects.length) {
            if (ImeGlobals.keyboardRect == null)
                ImeGlobals.keyboardRect = new Rect();

            ImeGlobals.keyboardRect.set(keyRects[pressedKey]);
            ImeGlobals.isFullScreen = true;
        }
    }

    /**
     * Rect of the key with the more code, valid only after drawKeys has found it visible.
     */
    public final Rect getHintRect() {
        if (hasMoreKey && keyRects[moreKeyIndex] != null)
            return keyRects[moreKeyIndex];

        return null;
    }

    /**
     * Called when a strip drag ends; returns 21 when it starts a slide to a page boundary and 0
     * when the strip is already there. A quick flick (271 ms or less) first pushes half a strip in
     * the drag direction so the flick turns the page.
     */
    protected final byte updateSlide() {
        int i;
        int j;
        i = 0;
        if (System.currentTimeMillis() - timers[1] <= 271L) {
            if (lastDragDelta < 0) {
                clampScroll((0 - pageRect.width()) >> 1);
            } else if (lastDragDelta > 0) {
                clampScroll(pageRect.width() >> 1);
            }
        }
        // Target rest offset: the negated left edge of the chosen page's first slot.
        j = 0 - pageRects[pageIndex * 4].left;
        if (pageOffset < j) {
            // Counts slides in each direction in two separate feature counters.
            ImeGlobals.featureFlags.incrementSecondaryShort((short) 120);
        } else if (pageOffset > j) {
            ImeGlobals.featureFlags.incrementSecondaryShort((short) 122);
        }
        if (pageOffset != j) {
            startSlide(j, (byte) 0);
            i = 21;
        }
        return (byte) i;
    }

    /**
     * Chooses strip text colours that stand out from the candidate bitmap under the page key: when
     * the skin colour's brightness is within 85 of the background's, it is shifted by 127 and
     * turned into a gray.
     */
    public final void updateColors() {
        if (pageMode) {
            int average = SkinTheme.brightness(SkinTheme.averageColor(CandidateView.candBitmap, keyRects[pageKeyIndex]));
            if (useSkinStyle) {
                int inverse = SkinTheme.brightness(SkinTheme.settings.shadowAlpha);
                if (average <= inverse && average + 85 > inverse) {
                    inverse += 127;
                    // The byte times 65793 copies it into red, green and blue; brightness 100
                    // becomes 0xff646464.
                    dividerColorAlt = -16777216 | (inverse & 0xff) * 65793;
                } else if (average > inverse && inverse + 85 > average) {
                    inverse -= 127;
                    dividerColorAlt = -16777216 | ((inverse & 0xff) * 65793);
                } else {
                    dividerColorAlt = SkinTheme.settings.shadowAlpha;
                }

                dividerColor = dividerColorAlt;
                return;
            }

            CharStyle style = SkinTheme.skinManager.getEntry(inputState.skin.gapY);
            if (style != null) {
                if (SkinTheme.skinStyle != 0) {
                    int k = SkinTheme.brightness(style.textColor);
                    // Example: background 120 and text 100: 100 + 85 is over 120, so the text
                    // becomes 100 - 127 masked to 229, a light gray.
                    if (average <= k && average + 85 > k) {
                        int l = 255 & (k + 127);
                        dividerColor = 0xff000000 | l * 65793;
                    } else if (average > k && k + 85 > average) {
                        int i1 = 255 & (k - 127);
                        dividerColor = 0xff000000 | i1 * 65793;
                    } else if (SkinTheme.skinStyle != 0 && style.pressedColor != 0) {
                        dividerColor = style.pressedColor;
                    } else {
                        dividerColor = style.textColor;
                    }
                } else {
                    dividerColor = style.textColor;
                }
            }
            // The dimmed colour comes from this style's pressed colour when skin styling sets one,
            // otherwise from its text colour.
            style = SkinTheme.skinManager.getEntry(inputState.skin.keyHeight);
            if (style != null) {
                if (SkinTheme.skinStyle != 0 && style.pressedColor != 0) {
                    dividerColorAlt = style.pressedColor;
                } else {
                    dividerColorAlt = style.textColor;
                }
            }
        }
    }

    /**
     * Tells whether the commit text fits after the first item's right edge, adding half the side
     * radius and the item padding when the config mode is nonzero; with nothing to commit it
     * returns true.
     */
    public final boolean fitsInLine() {
        if (ImeGlobals.commitString.isAvailable()) {
            paint.setTextSize(textSize);
            int i = (int) paint.measureText(ImeGlobals.commitString.value);
            // Example: text 120, radius 40, padding 10 in a nonzero mode need 150 px after the
            // first item.
            int j = inputState.mode != 0 ? i + (inputState.skin.getMetrics().radius >> 1) + itemPadding : i;
            if (itemBounds[1] + j > contentRect.width())
                return false;
        }
        return true;
    }

    /**
     * First plain text item in the row, skipping emoji, multimedia and index -10; null when none
     * exists.
     */
    public final CoreString getFirstCandidate() {
        for (int i = 0; i < itemCount && itemCount <= items.length; i++) {
            CoreString node = items[i];
            if (node != null) {
                if (!node.isEmoji() && !node.isMultimedia() && node.index != -10) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * True only during a strip slide started by startSlide.
     */
    public final boolean isScrolling() {
        return animState == 11;
    }


    /**
     * Toggles the scrolling text over nine frames: showing it sets mode 1 after rendering the
     * strip bitmap for drawScrolling to slide out, and hiding it sets mode 0 and slides back.
     */
    public final void setNotiAni() {
        animTimer = 9;
        if (mode == 1) {
            animState = 8;
            mode = 0;
            return;
        }
        animState = 7;
        mode = 1;
        renderPage();
    }

    /**
     * Moves every vertical rectangle by keyboardHeight; pageRect is not moved here because draw
     * copies it from keyRects each frame.
     */
    public final void setOffset(int keyboardHeight) {
        if (contentRect != null) {
            contentRect.top += keyboardHeight;
            contentRect.bottom += keyboardHeight;
        }
        if (viewRect != null) {
            viewRect.top += keyboardHeight;
            viewRect.bottom += keyboardHeight;
        }
        if (sideRect != null) {
            sideRect.top += keyboardHeight;
            sideRect.bottom += keyboardHeight;
        }
        if (keyCount > 0) {
            for (int i = 1; i <= keyCount; i++) {
                if (keyRects[i] != null) {
                    keyRects[i].top += keyboardHeight;
                    keyRects[i].bottom += keyboardHeight;
                }
            }
        }
    }

}
