package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.KeyboardState;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * Keymap popup: a row of keymap choices drawn above the keyboard, with an
 * optional two-option panel for switching the input mode.
 */

public final class KeymapPopup extends ArrowPopup {

    private static final int POPUP_KEY_HEIGHT = 53; // height of key, before scaling
    /**
     * Selection index of the last visible key when the row is clamped to four keys: the key row
     * starts at index 2, so the fourth key is 2 + 3 = 5, and picking it opens the input type
     * dialog instead of committing a key.
     */
    private static final int OVERFLOW_KEY_INDEX = 5;

    /**
     * Only bit 0x10 is read, by isInputModeOn, to decide which of the two panel options counts as
     * the current mode.
     */
    public static byte inputMode;

    /**
     * Element 0 picks the panel variant and is the key sent when the mode changes, and elements 2
     * onward back the visible keys; setupLayout reads elements 0 to 6, so setKeyData must supply
     * at least seven entries before layout.
     */
    private byte[] keyData;

    /**
     * Number of keys in the row: the enabled count minus two, capped at 4 by clampKeyCount.
     */
    private int keyCount;
    private int keyWidth; // pixel width of key in popup
    private int keyHeight; // pixel height of key in popup
    /**
     * Half the span between ImeGlobals.popupY and ImeGlobals.popupOffset, so the two-option panel
     * is two of these wide and touches map to column 0 or 1.
     */
    private int popupColumnWidth;
    private String labelOn, labelOff;
    /**
     * Slots 0 and 1 are the two divider shades, 2 and 3 are the text colors of panel options 0 and
     * 1, and 4 is the key label color.
     */
    private int[] colors; // divider and text colors
    private int textSize; // font size, in pixels

    private NinePatch selectedBackground, panelBackground,
            onBackground, offBackground; // shapes to draw

    private Bitmap notchBitmap, onBackgroundBitmap, offBackgroundBitmap;

    private Paint textPaint, linePaint, fillPaint; // paints for text, dividers and bitmaps
    private float iconScale;

    private String[] labels;

    private Rect popupArea, keyArea; // current drawing area for picker and for
                                        // popup

    private boolean overflow;
    /**
     * Holds two icons stacked vertically; drawOption takes the top half for option 0 and the
     * bottom half for option 1.
     */
    private Bitmap iconSheet;

    /**
     * -1 means nothing is selected, 0 and 1 are the panel options, and 2 or more is a key in the
     * row, which also indexes keyData and labels directly.
     */
    private int selectedIndex3 = -1;

    public KeymapPopup(KeymapPopupView view) {
        super(view);
    }

    @Override
    protected final void setupLayout() {
        // Emptying keyArea makes the next onDraw recompute both the key row and the panel
        // rectangles from the current globals.
        selectedIndex3 = -1;
        keyArea.setEmpty();
        keyHeight = (int) (POPUP_KEY_HEIGHT * ImeGlobals.scaleY);
        // Keys are 5/4 as wide as they are tall: at scaleY 1.0 the height is 53 and the width is
        // 66.
        keyWidth = keyHeight * 5 / 4;
        popupColumnWidth = (ImeGlobals.popupOffset - ImeGlobals.popupY) / 2;

        // Each label comes from the low nibble of the matching keyData byte, mapped through
        // KeyboardState.toByteValue into ResourceStrings2.listItems; labels 0 and 1 only feed the
        // panel text.
        for (int i = 0; i < 7; i++) {
            byte keyCode = keyData[i];
            byte key = KeyboardState.toByteValue(keyCode & 0xF);
            labels[i] = ResourceStrings2.listItems[key];
        }

        // When ImeSettings.hasFlag32 is set, the divider and key text colors are passed through
        // CharStyle.dimColor, and fillPaint gets a lower alpha below.
        if (ImeSettings.hasFlag32) {
            colors[0] = CharStyle.dimColor(0xff4f4f4f);
            colors[1] = CharStyle.dimColor(0xff0d0d0d);
            colors[4] = CharStyle.dimColor(0xffffffff);
        } else {
            colors[0] = 0xff4f4f4f;
            colors[1] = 0xff0d0d0d;
            colors[4] = 0xffffffff;
        }

        // For keyData[0] values 4, 5 and 6 no panel is prepared, and onDraw skips drawPopup for
        // the same values, so labelOn, labelOff and iconSheet stay as they were.
        if (keyData[0] == 4 || keyData[0] == 5 || keyData[0] == 6) {
            // do nothing
        } else {
            int codeBase;

            if (keyData[0] == 2) {
                labelOn = labels[0] + '-' + ResourceStrings2.listItems[10];
                labelOff = labels[0] + '-' + ResourceStrings2.listItems[11];
                codeBase = 71;
            } else {
                labelOn = labels[0] + '-' + ResourceStrings2.listItems[8];
                labelOff = labels[0] + '-' + ResourceStrings2.listItems[9];
                codeBase = 73;
            }

            // With the mode off, the page id moves from 71 to 72 or from 73 to 74, and the
            // 0xFFFFFF99 text color goes to option 1. With the mode on it goes to option 0, so the
            // highlighted option is always the current mode.
            if (!isInputModeOn()) {
                codeBase++;
                colors[2] = 0xffffffff;
                colors[3] = 0xFFFFFF99;
            } else {
                colors[2] = 0xFFFFFF99;
                colors[3] = 0xffffffff;
            }

            iconSheet = SkinTheme.loadPageBitmap((byte) codeBase);
            iconScale = FileHelper.getScaleFactor();
            if (ImeSettings.hasFlag32) {
                colors[2] = CharStyle.dimColor(colors[2]);
                colors[3] = CharStyle.dimColor(colors[3]);
            }
        }

        // fillPaint draws the selection highlight and the icons in drawOption, so this alpha
        // applies to both.
        fillPaint.setAlpha(ImeSettings.hasFlag32 ? 0xcc : 0xff);
    }

    @Override
    protected final void onLayoutDone() {
    }

    @Override
    protected final void clearResources() {
        // Everything created in loadResources is dropped here, so loadResources must run again
        // before the next onDraw or touch.
        colors = null;
        textPaint = null;
        linePaint = null;
        fillPaint = null;
        notchBitmap = null;
        iconSheet = null;
        panelBackground = null;
        labels = null;
        keyArea = null;
        popupArea = null;
        selectedBackground = null;
        onBackgroundBitmap = null;
        offBackgroundBitmap = null;
        onBackground = null;
        offBackground = null;
        CandidateDrawer.arrowFlipped = false;
    }

    @Override
    protected final int computeHeight(int parentViewHeight) {
        // Always 0; the layout in this class is driven by ImeGlobals, not by the parent height.
        return 0;
    }

    @Override
    protected final void loadResources() {
        linePaint = new Paint();
        textPaint = new Paint();
        fillPaint = new Paint();

        InputTypeManager manager = InputTypeManager.getInstance();
        // With eight enabled input types this gives 6, which clampKeyCount cuts to 4 and flags as
        // overflow.
        keyCount = manager.getEnabledCount() - 2;

        clampKeyCount();

        // Sized for the seven keyData entries that setupLayout reads.
        labels = new String[7];
        colors = new int[5];
        keyArea = new Rect();
        popupArea = new Rect();

        // load shapes
        notchBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.icon_ime_menu_arrow);

        Bitmap panelBitmap = BitmapFactory
                .decodeResource(imeService.getResources(), R.drawable.system_number_keymappopupone);
        panelBackground = new NinePatch(panelBitmap,
                panelBitmap.getNinePatchChunk(), null);

        Bitmap selectedBitmap = BitmapFactory.decodeResource(
                imeService.getResources(), R.drawable.key_background);
        selectedBackground = new NinePatch(selectedBitmap,
                selectedBitmap.getNinePatchChunk(), null);

        // setup paint object
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(0);

        onBackgroundBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.system_number_ime_menu_latinhalf);

        offBackgroundBitmap = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.system_number_ime_menu_chinesespecial);

        onBackground = new NinePatch(onBackgroundBitmap,
                onBackgroundBitmap.getNinePatchChunk(), null);

        offBackground = new NinePatch(offBackgroundBitmap,
                offBackgroundBitmap.getNinePatchChunk(), null);

        // The panel text is 15 * scaleY when ImeGlobals.emojiPath equals
        // ResourceStrings2.fileNames[68], and 22 * scaleY otherwise.
        textSize = (int) ((ResourceStrings2.fileNames[68].equals(ImeGlobals.emojiPath) ?
                15.0f : 22.0f) * ImeGlobals.scaleY);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The rectangles are built lazily on the first draw after setupLayout empties keyArea, and
        // are reused after that.
        if (keyArea.isEmpty()) {
            // The shift binds after the subtractions, so this centers the keyCount keys in the
            // span starting at popupY: with popupY 0, popupOffset 720 and four keys of 66, keyX =
            // (720 - 264) / 2 = 228.
            int keyX = (ImeGlobals.popupOffset - ImeGlobals.popupY - keyCount * keyWidth >> 1)
                    + ImeGlobals.popupY;
            int textViewY;

            if (ImeGlobals.isFullScreen) {
                textViewY = ImeGlobals.keyPosY - scrollOffset
                        - ImeGlobals.rowHeight - ImeGlobals.candidateCount + ImeGlobals.keyboardRect.top;
            } else {
                textViewY = ImeGlobals.keyPosY - scrollOffset
                        - ImeGlobals.keyboardRect.top;
            }

            // The key row ends at textViewY and extends keyHeight upward.
            keyArea.set(keyX, textViewY - keyHeight, keyX + keyCount * keyWidth,
                    textViewY);

            if (labels != null) {
                int popupY = ImeGlobals.popupY;
                int paneY = 0;
                int pHeight = 0;

                if (ImeGlobals.isFullScreen) {
                    if (ImeGlobals.keyboardRect.bottom < (ImeGlobals.candidateCount - ImeGlobals.viewHeight)) {
                        paneY = ImeGlobals.keyPosY - ImeGlobals.rowHeight
                                - scrollOffset;
                        pHeight = ImeGlobals.viewHeight;
                    } else {
                        paneY = ImeGlobals.keyPosY - scrollOffset;
                        pHeight = ImeGlobals.rowHeight;
                    }
                } else {
                    paneY = ImeGlobals.keyPosY - scrollOffset;
                    pHeight = ImeGlobals.keyboardRect.bottom;
                }

                // The panel spans two columns from popupY and ends at the same y as the key row's
                // base in the non-full-screen case.
                popupArea = new Rect(popupY, paneY - pHeight, popupY
                        + popupColumnWidth * 2, ImeGlobals.keyPosY
                        - scrollOffset);
            }
        }

        panelBackground.draw(canvas, keyArea); // draw background

        // draw key dividers
        for (int i = 0; i < keyCount - 1; i++) {
            linePaint.setColor(colors[0]);
            // Each divider is a dark line plus a darker line one pixel to its right, inset 8 px at
            // the top and 12 px at the bottom; keyCount - 1 pairs are drawn.
            canvas.drawLine(keyArea.left + keyWidth * (i + 1), keyArea.top + 8,
                    keyArea.left + keyWidth * (i + 1), keyArea.bottom - 12,
                    linePaint);

            linePaint.setColor(colors[1]);
            canvas.drawLine(keyArea.left + keyWidth * (i + 1) + 1,
                    keyArea.top + 8, keyArea.left + keyWidth * (i + 1) + 1,
                    keyArea.bottom - 12, linePaint);
        }

        // The notch is centered on the keyboard and starts 3 px above the bottom of the key row.
        canvas.drawBitmap(notchBitmap,
                ImeGlobals.keyboardRect.centerX() - notchBitmap.getWidth() / 2,
                keyArea.bottom - 3, null);

        // The rectangle starts one key to the left of the row, because the loop shifts it right by
        // keyWidth before drawing each key.
        Rect labelRect = new Rect(keyArea.left - keyWidth, keyArea.top,
                keyArea.left, keyArea.bottom);

        int fontSize = (int) (18 * ImeGlobals.scaleY);

        if(ResourceStrings2.fileNames[68].equals(ImeGlobals.emojiPath)){
            fontSize = (int) (14 * ImeGlobals.scaleY);
        }

        textPaint.setTextSize(fontSize);
        textPaint.setColor(colors[4]);

        for (int i = 0; i < keyCount; i++) { // draw key text

            labelRect.left += keyWidth;
            labelRect.right += keyWidth;

            // Key i corresponds to selection index i + 2, matching the offset used by
            // updateSelection and commitKey.
            if (selectedIndex3 == i + 2) {
                Rect highlightBounds = new Rect(labelRect);
                highlightBounds.left += ImeGlobals.layoutType;
                highlightBounds.right -= ImeGlobals.layoutType;
                highlightBounds.top += ImeGlobals.layoutType;
                highlightBounds.bottom -= ImeGlobals.layoutType;
                selectedBackground.draw(canvas, highlightBounds);
            }

            String text = labels[i + 2];

            // With overflow set, the last key shows the more-settings string instead of its own
            // label.
            if (overflow && i == keyCount - 1) {
                text = imeService.getString(R.string.more_setting_panel);
            }

            // The baseline is the key's vertical center plus half the font size, raised by
            // ImeGlobals.layoutType.
            canvas.drawText(text, labelRect.centerX(), labelRect.centerY()
                    + (fontSize >> 1) - ImeGlobals.layoutType, textPaint);
        }

        if (keyData[0] != 4 && keyData[0] != 5 && keyData[0] != 6) {
            // draw convert key on popup
            if (popupArea != null && !popupArea.isEmpty()) {
                drawPopup(canvas); // draw popup
            }
        }

    }

    private final void drawPopup(Canvas canvas) {

        // The panel reuses the key-row background and draws one divider pair at the column
        // boundary.
        panelBackground.draw(canvas, popupArea);// draw background

        linePaint.setColor(colors[0]);
        canvas.drawLine(popupArea.left + popupColumnWidth, popupArea.top + 4,
                popupArea.left + popupColumnWidth, popupArea.bottom - 4,
                linePaint);

        linePaint.setColor(colors[1]);
        canvas.drawLine(popupArea.left + popupColumnWidth + 1, popupArea.top + 4,
                popupArea.left + popupColumnWidth + 1, popupArea.bottom - 4,
                linePaint);

        // draw convert item on popup
        int maxHeight = popupArea.height() - (ImeGlobals.layoutType << 1);

        // One column's width, less the ImeGlobals.layoutType inset on both sides.
        int maxWidth = (popupArea.width() >> 1) - (ImeGlobals.layoutType << 1);

        textPaint.setTextSize(textSize);
        int realHeight = (int) (122 * ImeGlobals.scaleY);
        boolean smallIcon = false;
        int realWidth;
        Rect dstRect = new Rect();

        // when the full height does not fit, fall back to the available
        // height or, if that is very small, to a side-by-side layout
        if (realHeight > maxHeight) {
            // At scaleY 1.0 with maxHeight 100, the height shrinks from 122 to 100. With maxHeight
            // 70, even 84 does not fit, so the height becomes 48 and the icon and text are laid
            // out side by side.
            if ((int) (84 * ImeGlobals.scaleY) > maxHeight) {
                realHeight = (int) (48 * ImeGlobals.scaleY);
                smallIcon = true;
            } else {
                realHeight = maxHeight;
            }
        }
        dstRect.top = popupArea.centerY() - (realHeight >> 1);
        dstRect.bottom = dstRect.top + realHeight;

        // The side-by-side layout uses a width of 196 * scaleY, capped at one column's width. The
        // stacked layout uses a width of 122 * scaleY, which is not capped.
        realWidth = (int) (196 * ImeGlobals.scaleY);
        if (smallIcon) {
            if (realWidth > maxWidth) {
                realWidth = maxWidth;
            }
        } else {
            realWidth = (int) (122 * ImeGlobals.scaleY);
        }

        // A quarter of the panel width is the center of the left column, so the option is centered
        // there; offsetting by half the width centers the second option in the right column.
        dstRect.left = popupArea.left + (popupArea.width() >> 2)
                - (realWidth >> 1);

        dstRect.right = dstRect.left + realWidth;

        drawOption(canvas, dstRect, 0, (byte) (smallIcon ? 1 : 0));

        dstRect.offset(popupArea.width() >> 1, 0);

        drawOption(canvas, dstRect, 1, (byte) (smallIcon ? 1 : 0));
    }

    private final void drawOption(Canvas canvas, Rect rect, int index,
            byte mode) {
        Rect highlightBounds = new Rect();

        if (selectedIndex3 == index) {
            highlightBounds.set(rect);
            highlightBounds.left += ImeGlobals.layoutType;
            highlightBounds.right -= ImeGlobals.layoutType;
            highlightBounds.top += ImeGlobals.layoutType;
            highlightBounds.bottom -= ImeGlobals.layoutType;
            selectedBackground.draw(canvas, highlightBounds, fillPaint);
        }

        String s;
        // Option 0 gets the on background when the mode is on, and option 1 gets it when the mode
        // is off.
        boolean showOn = (index == 0) ? isInputModeOn() : !isInputModeOn();
        if (index == 0) {
            s = labelOn;
        } else {
            s = labelOff;
        }

        (showOn ? onBackground : offBackground).draw(canvas, rect);

        // The stacked layout reserves 48 * scaleY for the icon when spacing the text, which can
        // differ from the drawn iconHeight.
        int realHeight = (int) (48 * ImeGlobals.scaleY);
        int srcIconHeight = iconSheet.getHeight() >> 1;

        // the icon sheet holds two icons stacked vertically
        Rect srcIconRect = new Rect(0, 0, iconSheet.getWidth(), srcIconHeight);

        if (index != 0) {
            srcIconRect.top += srcIconHeight;
            srcIconRect.bottom += srcIconHeight;
        }

        int realWidth = (int) (srcIconRect.width() * iconScale);
        int iconHeight = (int) (srcIconHeight * iconScale);
        int iconLeft, iconTop;
        int stringHeight = 0;
        int stringWidth = 0;
        int textBaseX = 0;
        int textBaseY = 0;
        int offset = 0;

        if (mode == 0) {
            stringHeight = textSize;
            // Stacked layout: the space left after the icon slot and the text height is split
            // evenly above and below.
            int halfOffset = (rect.height() - realHeight - stringHeight);

            iconTop = rect.top + (halfOffset >> 1);
            iconLeft = rect.centerX() - (realWidth >> 1);
        } else {
            iconTop = rect.centerY() - (iconHeight >> 1);
            stringWidth = (int) textPaint.measureText(s);

            // Side-by-side layout: the leftover width is split into thirds. With a width of 196,
            // an icon of 48 and text of 80, the leftover is 68 and offset is 22, so the icon spans
            // left+22 to left+70 and the text is centered at left+132.
            int halfOffset = (rect.width() - realWidth - stringWidth);

            offset = halfOffset / 3;

            iconLeft = rect.left + offset;
        }

        Rect resultRect = new Rect(iconLeft, iconTop, iconLeft + realWidth,
                iconTop + iconHeight);

        fillPaint.setFilterBitmap(true);
        canvas.drawBitmap(iconSheet, srcIconRect, resultRect, fillPaint);

        if (mode == 0) {
            textBaseX = rect.centerX();
            // offset is still 0 in the stacked layout, so the text sits one textSize below the
            // reserved icon slot.
            textBaseY = iconTop + realHeight + offset + textSize;
        } else {
            textBaseX = resultRect.right + (stringWidth >> 1) + offset;
            textBaseY = rect.centerY() + (textSize >> 1);
        }

        // Option text takes color slot 2 or 3, so the option for the current mode gets 0xFFFFFF99,
        // possibly dimmed.
        textPaint.setColor(colors[2 + index]);

        canvas.drawText(s, textBaseX, textBaseY - ImeGlobals.layoutType, textPaint);
    }

    private final void updateSelection(int x, int y) {
        selectedIndex3 = -1;

        // The key row is tested first, so a point inside both areas selects a key. At keyWidth 66,
        // x = keyArea.left + 140 gives 140 / 66 + 2 = 4.
        if (keyArea.contains(x, y)) {
            selectedIndex3 = (x - keyArea.left) / keyWidth + 2;
        } else if (popupArea == null || !popupArea.contains(x, y)) {
            return;
        } else {
            // The panel column index: 0 for the left option and 1 for the right.
            selectedIndex3 = (x - popupArea.left) / popupColumnWidth;
        }
    }

    @Override
    protected final void onTouchDown(int x, int y) {
        updateSelection(x, y);
        view.invalidate();
    }

    @Override
    protected final void onTouchMove(int x, int y) {
        updateSelection(x, y);
        view.invalidate();
    }

    @Override
    protected final void onTouchUp(int x, int y) {
        // The lift position decides the final selection, so sliding off both areas before lifting
        // commits nothing.
        updateSelection(x, y);
        commitSelection();
        // The popup is dismissed through the global instance on every touch-up, whether or not
        // anything was selected.
        ImeGlobals.keymapPopup.dismiss();
    }

    private final void commitSelection() {
        if (selectedIndex3 > -1) {
            // The event carries the selection index plus one.
            ImeGlobals.notifyEvent3((byte) 20, (byte) 1, (byte) (selectedIndex3 + 1));

            if (imeService.imeState.keyGroup == 0x30) {
                imeContext.finishComposing(4);
            }
        }

        switch (selectedIndex3) {

            case 0:
                ImeGlobals.featureFlags
                        .incrementSecondaryShort((short) 116);

                // Picking option 0 sends keyData[0] only when the mode is off; picking the option
                // for the current mode just bumps the counter.
                if (!isInputModeOn()) {
                    imeService.imeState.handleKey(keyData[0]);
                    imeContext.finishComposing(3);
                    imeContext.update();
                }
                break;

            case 1:
                ImeGlobals.featureFlags
                        .incrementSecondaryShort((short) 118);

                if (isInputModeOn()) {
                    imeService.imeState.handleKey(keyData[0]);
                    imeContext.finishComposing(3);
                    imeContext.update();
                }
                break;

            default:
                // Only indices of visible keys, 2 through keyCount + 1, are committed; anything
                // else falls through with no effect.
                if (selectedIndex3 > -1 && selectedIndex3 < keyCount + 2) {
                    if (overflow && selectedIndex3 == OVERFLOW_KEY_INDEX) {
                        // The dialog gets the full keyData and labels, and the method returns so
                        // no key is committed.
                        imeContext.showInputTypeDialog(keyData, labels);
                        return;
                    }

                    commitKey();
                }
        }

    }
    
    private void commitKey(){
        // The selection index is used directly as the keyData index, because keys start at index 2
        // in both.
        byte keycode = keyData[selectedIndex3]; // key should send to receiver

        ImeGlobals.featureFlags.incrementSecondaryShort((short) 118);

            ImeHelper.switchKey(keycode);
            imeService.imeState.handleKey(keycode);
            imeContext.finishComposing(118);
            imeContext.update();

        }

    /**
     * Sets the keymap codes offered by the popup and clears the selection.
     * 
     * @param edata
     */
public void setKeyData(byte[] edata) {
        ImeGlobals.featureFlags.incrementSecondaryShort((short) 114);

        // Clearing the selection keeps a stale index from pointing into the new data; the layout
        // itself is rebuilt only by setupLayout.
        selectedIndex3 = -1;
        keyData = edata;
    }

    private void clampKeyCount(){
        // More than four enabled types show four keys, and the last key becomes the more-settings
        // entry.
        if (keyCount > 4) {
            keyCount = 4;
            overflow = true;
        }
    }

    private boolean isInputModeOn() {
        // True when bit 0x10 of the shared inputMode is set, whatever the other bits hold.
        return (inputMode & 0x10) == 0x10;
    }
}
