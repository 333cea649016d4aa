/*
 * Lays out, draws and scrolls a single row or column of input-method candidate labels, with tap
 * selection, fling and bounce-back scrolling, and a scroll bar. applyLayout must run first: it
 * sizes the cells, allocates the reusable item slots, builds the static cell bitmaps and sets the
 * clip rectangle. setLabels or updateMode then supply the labels and the scroll extent. draw works
 * out which labels show from scrollPos and places them through drawContent. onTouchDown, onScroll
 * and onTouchUp record presses and movement, while computeScroll, decelerate and stepScrollBack
 * are called frame by frame to fling and then snap scrollPos back into range.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.CharStyle;
import com.baidu.SkinTheme;
import com.baidu.TextStyle;
import com.baidu.input.ImeService;
import com.baidu.input.pub.ImeGlobals;

public final class CandidateList {
    /**
     * Nine-patch drawn as the scroll bar; applyLayout builds it from the text colour only while it
     * is null, so every instance uses the first one built.
     */
    public static NinePatch selectionPatch;
    private static byte selectionThickness;
    /**
     * Tag for what is painted into the static cell bitmaps: -1 for skin separator lines, a
     * positive layout value for highlight-layer skins, and 0 when nothing is painted. applyLayout
     * compares it and the cached cell size to skip repainting, and drawItem uses its sign to
     * decide where backgrounds go.
     */
    private static int cacheKey;
    private static int cacheWidth;
    private static int cacheHeight;
    /**
     * Cell backgrounds shared by all instances; applyLayout grows them to at least the cell size
     * and never shrinks them.
     */
    public static Bitmap normalBitmap;
    public static Bitmap selectedBitmap;

    /**
     * Holds visibleCount + 1 slots, because a partly scrolled strip shows one extra partial cell.
     */
    private CandidateItem[] items;
    /**
     * Always at least visibleCount long, padded with nulls, so drawing never runs past the array
     * when there are only a few candidates.
     */
    private String[] labels;
    private String[] secondaryLabels;
    public TextStyle layoutSpec;
    private Rect pressedRect;
    private Rect highlightRect = new Rect();
    private Rect clipRect;
    private Paint paint;
    public CharStyle backgroundLayer;
    public CharStyle highlightLayer;
    private int flingThreshold;
    public Rect bounds;
    private int textSize;
    private int textOffsetY;
    /**
     * Scroll offset in pixels along the stepping axis. It is 0 at the start and negative as later
     * items come into view; a positive value means the list was pulled past its start.
     */
    private int scrollPos = 0;
    private int visibleCount;
    private int itemCount;
    /**
     * -1 means no selection or press; handleSelection and the touch handlers compare the two to
     * detect a tap that was released on the same cell.
     */
    private int selectedIndex = -1;
    private int pressedIndex = -1;
    private boolean needStickScroll = false;
    private boolean overBottom;
    private boolean overTop;
    private boolean scrolling = false;
    private boolean wasScrolling = false;
    private boolean touchMoved = false;
    private double scrollSpeed;
    /**
     * Pixels moved per frame, usually one eighth of the remaining distance, with a floor of the
     * whole distance once that eighth rounds to zero.
     */
    private int scrollStep;
    private int scrollDelta;
    private int touchX;
    private int touchY;
    private int prevTouchX;
    private int prevTouchY;
    private int downX;
    private int downY;
    public int textColor;
    private int selectedTextColor;
    private int cursorColor;
    private int[] padding;
    public int listMode;
    /**
     * itemCount times the cell length along the axis; 0 when there are no labels.
     */
    private int totalExtent;
    /**
     * Which edge the scroll bar sits on: 0 top, 1 bottom, 2 left, 3 right.
     */
    private int highlightMode;
    public boolean touchable = true;
    private int itemWidth;
    private int itemHeight;
    private int originX;
    private int originY;
    public int height;
    private int contentWidth;
    private int contentHeight;
    private int contentLength;
    /**
     * 0 lays cells out as a vertical column; any other value lays them out as a horizontal row.
     */
    public int orientation;
    /**
     * Offset from one cell to the next; one of the two is always 0, so stepSize equals the cell
     * length along the axis.
     */
    private int stepX;
    private int stepY;
    private int stepSize;

    /**
     * Places slots 1 to count - 1, each one step after the previous slot, so the caller must set
     * items[0].rect first; slot i shows label i + startIndex.
     */
    private void drawItems(Canvas canvas, Paint paint, int count, int startIndex) {
        int i = 1;
        while (i < count) {
            items[i].rect.set(items[i - 1].rect);
            items[i].rect.offset(stepX, stepY);
            drawItem(canvas, paint, items[i], i + startIndex);
            ++i;
        }
    }

    /**
     * The pressed look is shown only while not scrolling, when the press setting is on, and when
     * the cell is either the selected or the pressed one and holds a label.
     */
    private final void drawItem(Canvas canvas, Paint paint, CandidateItem item, int index) {
        boolean isPressed = !scrolling && ImeSettings.showPress
                && (index == this.selectedIndex || index == this.pressedIndex)
                && this.labels[index] != null;

        if (isPressed) {
            canvas.drawBitmap(selectedBitmap, item.rect.left, item.rect.top, null);
        } else if (cacheKey < 0 && index > 0 || cacheKey > 0) {
            canvas.drawBitmap(normalBitmap, item.rect.left, item.rect.top, null);
        }

        // Recording the label and index in the slot lets onTouchDown and getLabel map a drawn
        // rectangle back to a label.
        item.label = this.labels[index];
        item.index = index;
        if (this.labels[index] != null) {
            drawLabel(canvas, item, (isPressed) ? this.selectedTextColor : this.textColor);
        }
    }

    private final void drawLabel(Canvas canvas, CandidateItem item, int color) {
        // A colour of 0 is what loadStyles gives when no style exists, so nothing is drawn in that
        // case.
        if (color == 0) {
            return;
        }
         this.paint.setColor(color);
        String currentLabel = item.label;
        int offsetY = 0;

        // The marker that setLabels and setSecondaryLabels append is drawn as a centred skin
        // bitmap instead of text.
        if (currentLabel.equals("F117")) {
            Bitmap bmp = SkinTheme.getPageBitmap((byte) 29);
            if (bmp != null) {
                canvas.drawBitmap(bmp, item.rect.centerX() - (bmp.getWidth() >> 1), item.rect.centerY() - (bmp.getHeight() >> 1), null);
            }
            return;
        }
        // The baseline is the cell centre plus half the text size, minus the edge inset, which
        // roughly centres the glyphs vertically.
        offsetY = item.rect.centerY() + this.textOffsetY;
        int dx = 0;
        int len = currentLabel.length();
        // Labels that the cloud helper recognises are drawn entirely by it, and no text is drawn
        // here.
        int index = (ImeGlobals.cloudHelper != null) ? ImeGlobals.cloudHelper.findIndex(item.label) : -1;
        if (index > -1) {
            ImeGlobals.cloudHelper.draw(index, canvas, this.paint, item.rect);
            return;
        }
        float textWidth = this.paint.measureText(item.label);
        if (textWidth > this.itemWidth) {
            // shorten the label with an ellipsis until it fits the cell
            int off = (int) (len * (textWidth - this.itemWidth) / textWidth);
            for (currentLabel = item.label.substring(0, len - off) + "...";
                 this.paint.measureText(currentLabel) > this.itemWidth;
                 currentLabel = item.label.substring(0, len - off) + "...") {
                ++off;
            }
        }
        // Single-character labels are shifted horizontally by a per-character amount from
        // computeKeyWidth.
        if (currentLabel.length() == 1) {
            dx = ImeGlobals.computeKeyWidth(this.textSize, currentLabel.charAt(0),
                    true);
        }
        canvas.drawText(currentLabel, item.rect.centerX() + dx, offsetY, this.paint);
    }

    /**
     * Returns false for a null array. Otherwise returns false if any label of two or more
     * characters starts with 'F' followed by a number other than 117 or 0, or starts with "Z+".
     * Text after 'F' that does not parse counts as 0, so "Fx" and "F117" pass while "F12" fails;
     * an empty array returns true.
     */
    public static final boolean isPlainCandidates(String[] candidates) {
        if (candidates == null) {
            return false;
        }
        for (int i = 0; i < candidates.length; ++i) {
            if ((candidates[i] != null) && (candidates[i].length() >= 2)) {
                char c = candidates[i].charAt(0);
                if (c == 'F') {
                    int fc = 0;
                    try {
                        fc = Integer.parseInt(candidates[i].substring(1));
                    } catch (Exception ne) {
                    }

                    if ((fc != 117) && (fc != 0)) {
                        return false;
                    }
                } else if (c == 'Z') {
                    if (candidates[i].charAt(1) == '+') {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws from contentBounds in one of three cases: pulled past the start, pulled past the end,
     * or in range. In the in-range case the start label is the whole number of steps scrolled, and
     * the remainder shifts the first cell back by part of a step.
     */
    private final void drawContent(Canvas canvas, Paint paint, Rect contentBounds) {
        // Clears the slots first, so cells not drawn this frame keep empty rectangles and cannot
        // be hit by onTouchDown.
        clearItems();
        int left = contentBounds.left;
        int top = contentBounds.top;
        int currentBoundsLength;
        if (this.orientation == 0)
            currentBoundsLength = contentBounds.height();
        else
            currentBoundsLength = contentBounds.width();
        int itemsInBounds = currentBoundsLength / stepSize;
        int residual = currentBoundsLength % stepSize;

        if (textSize > 0) {
            paint.setTextSize((float) textSize);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        // Here contentBounds already begins scrollPos pixels into the strip, so the first label
        // sits after a gap.
        if (overTop) {
            items[0].rect.set(left, top, left + itemWidth, top + itemHeight);
            drawItem(canvas, paint, items[0], 0);
            drawItems(canvas, paint, 1 + itemsInBounds, 0);
        } else if (overBottom) {
            // The cells are anchored so the last label ends at the end of contentBounds. For
            // example, a height of 130 with step 40 gives 3 whole cells and a 10 px remainder, so
            // slot 0 starts 30 px above the top and shows label length-4, followed by three more
            // cells ending at length-1.
            if (residual > 0)
            {
                if (this.orientation == 0)
                    items[0].rect.set(left, top - itemHeight + residual, left + itemWidth, top + residual);
                else
                    items[0].rect.set(left - itemWidth + residual, top, left + residual, top + itemHeight);
                drawItem(canvas, paint, items[0], labels.length - itemsInBounds - 1);
                drawItems(canvas, paint, itemsInBounds + 1, labels.length - itemsInBounds - 1);
            } else if (itemsInBounds > 0){
                items[0].rect.set(left, top, left + itemWidth, top + itemHeight);
                drawItem(canvas, paint, items[0], labels.length - itemsInBounds);
                drawItems(canvas, paint, itemsInBounds, labels.length - itemsInBounds);
            }
        } else {
            // For example, scrollPos -100 with step 40 gives start label 2 and a remainder of 20,
            // so the first cell is drawn 20 px before the top and visibleCount + 1 cells are
            // needed to fill the strip.
            int startIndex = -scrollPos / stepSize;

            residual = -scrollPos % stepSize;
            int itemsToDrawn = 0;
            if (residual > 0)
            {
                if (this.orientation == 0)
                    items[0].rect.set(left, top - residual, left + itemWidth, top + itemHeight - residual);
                else
                    items[0].rect.set(left - residual, top, left + itemWidth - residual, top + itemHeight);
                drawItem(canvas, paint, items[0], startIndex);
                itemsToDrawn = visibleCount + 1;
            } else {
                items[0].rect.set(left, top, left + itemWidth, top + itemHeight);
                drawItem(canvas, paint, items[0], startIndex);
                itemsToDrawn = visibleCount;
            }
            drawItems(canvas, paint, itemsToDrawn, startIndex);
        }
    }

    /**
     * True when scrolled beyond the last full page. For example, with 8 labels, 5 visible and step
     * 40, the lowest valid scrollPos is -120, so -130 returns true.
     */
    private final boolean hasBlankTail(Canvas canvas, Paint paint) {
        if (scrollPos < 0) {
            int count = labels.length - visibleCount;
            if (count < 0)
                count = 0;
            if (count * stepSize + scrollPos < 0)
                return true;
        }
        return false;
    }

    /**
     * Builds a bar selectionThickness thick on the edge chosen by highlightMode, pushed outward by
     * the matching padding, and spanning highlightStart to highlightEnd from the origin along the
     * axis.
     */
    private final void drawHighlight(Canvas canvas) {
        // scroll bar along the top (0), bottom (1), left (2) or right (3) edge
        switch (highlightMode) {
            case 0:
                highlightRect.top = originY - padding[1];
                highlightRect.bottom = highlightRect.top + selectionThickness;
                highlightRect.left = originX + (int) highlightStart;
                highlightRect.right = originX + (int) highlightEnd;
                break;
            case 2:
                highlightRect.left = originX - padding[0];
                highlightRect.right = highlightRect.left + selectionThickness;
                highlightRect.top = originY + (int) highlightStart;
                highlightRect.bottom = originY + (int) highlightEnd;
                break;
            case 3:
                highlightRect.right = originX + itemWidth + padding[2];
                highlightRect.left = highlightRect.right - selectionThickness;
                highlightRect.top = originY + (int) highlightStart;
                highlightRect.bottom = originY + (int) highlightEnd;
                break;
            default:
                highlightRect.bottom = originY + itemHeight + padding[3];
                highlightRect.top = highlightRect.bottom - selectionThickness;
                highlightRect.left = originX + (int) highlightStart;
                highlightRect.right = originX + (int) highlightEnd;
                break;
        }
        // Popup kinds above 1 follow the vertical offset set by setOffset.
        if ((verticalOffset != 0) && (layoutSpec.kind > 1))
            highlightRect.offset(0, verticalOffset);
        selectionPatch.draw(canvas, highlightRect);
    }

    private final void updateHighlightPosition() {
        // Moves the bar by the same fraction of contentLength that scrollPos is of totalExtent.
        // For example, contentLength 200, totalExtent 400 and scrollPos -100 give an offset of
        // -50, so the bar moves 50 px forward.
        float offset = 1.0F * scrollPos / totalExtent * contentLength;
        highlightStart = scrollBaseStart - offset;
        highlightEnd = scrollBaseEnd - offset;
    }

    private final void clearItems() {
        for (int i = 0; i < items.length; i++) {
            items[i].index = -1;
            items[i].rect.setEmpty();
            items[i].label = null;
        }
    }

    /**
     * Zeroing the tag and size makes the comparison in applyLayout fail for any nonzero cell size,
     * so the cell bitmaps are repainted.
     */
    public static final void clearCache() {
        cacheKey = 0;
        cacheWidth = 0;
        cacheHeight = 0;
    }

    /**
     * Kinds 0 and 2 accept mode 1 and mode 2 respectively; kinds 1 and 3 accept the same modes
     * only when listMode is not 0; any other kind accepts nothing.
     */
    public final boolean isModeAccepted(byte mode) {
        switch (this.layoutSpec.kind) {
            case 0:
                return (mode == 1);
            case 1:
                if (mode == 1)
                    return this.listMode != 0;
                return false;
            case 2:
                return (mode == 2);
            case 3:
                if (mode == 2)
                    return this.listMode != 0;
                return false;
        }
        return false;
    }

    /**
     * Turns a chosen index into key and global state according to listMode, and returns 2 only in
     * mode 5. Branches that break instead of returning fall through to reset(), which clears both
     * selection and press.
     */
    public final byte handleSelection(int index, boolean isPaired, KeyInfo keyInfo, boolean isMode) {
        String str;
        switch (listMode) {
            default:
                // The key code puts the index into the low bits, and the pressed cell rectangle is
                // copied out for the keyboard.
                if (index < 0 || totalExtent <= 0)
                    break;
                keyInfo.reset();
                keyInfo.code = index | 0xa0000;
                if (pressedRect != null)
                    ImeGlobals.keyboardRect = new Rect(pressedRect);
                return 0;
            case 3:
                if (index < 0)
                    break;
                // Uses the selected label, not the index argument, for the lowercased string.
                ImeGlobals.candidateString.value = getSelectedLabel().toLowerCase();
                keyInfo.code = index | 0x90000;
                break;
            case 4:
                return 0;
            case 5:
                if (index >= 0) {
                    if (selectedIndex != pressedIndex)
                        clearPressed();
                    return 2;
                }
                return 0;
            case 2:
                // Acts only on a tap released on the pressed cell with an index that is in range.
                // selectionStart stores index + 1 so that 0 can mean none, and tapping the same
                // cell again while isMode is true clears it.
                if ((selectedIndex == pressedIndex) && isValidIndex(index)) {
                    clearPressed();
                    if (!isPaired)
                        return 0;
                    str = getSelectedLabel();
                    if (ImeService.inputHelper.inputMode == 1) {
                        // In input mode 1, labels that do not start with this particular character
                        // are always recorded, and the list is then reset.
                        if (str == null || str.charAt(0) != '\u82f1') {
                            keyInfo.code = 458752;
                            ImeGlobals.candidateString.value = str;
                            ImeGlobals.selectionStart = index + 1;
                            reset();
                        } else {
                            if ((ImeGlobals.selectionStart != index + 1) || (!isMode)) {
                                keyInfo.code = 458752;
                                ImeGlobals.candidateString.value = str;
                                ImeGlobals.selectionStart = index + 1;
                            } else {
                                keyInfo.code = 458752;
                                ImeGlobals.selectionStart = 0;
                            }
                        }
                    } else {
                        if ((ImeGlobals.selectionStart != index + 1) || (!isMode)) {
                            keyInfo.code = 458752;
                            ImeGlobals.candidateString.value = str;
                            ImeGlobals.selectionStart = index + 1;
                        } else {
                            keyInfo.code = 458752;
                            ImeGlobals.selectionStart = 0;
                        }
                    }
                }
                clearPressed();
                return 0;
        }
        reset();
        return 0;
    }

    /**
     * Must run before drawing or touch handling, because it allocates items, bounds, clipRect and
     * paint. loadStyles runs after the cell size is set, because one of its text-size rules uses
     * itemWidth.
     */
    public final void applyLayout(TextStyle layout) {
        verticalOffset = 0;
        layoutSpec = layout;
        visibleCount = layout.cellCount;
        padding = layout.padding;
        itemWidth = layout.cellSize[0];
        itemHeight = layout.cellSize[1];
        loadStyles();
        // Kinds below 2 take their orientation and position from the layout. Kinds 2 and above
        // always form a horizontal row placed at popupY.
        if (layout.kind < 2) {
            orientation = layout.extraFlags;
            originX = layout.position[0];
            originY = layout.position[1];
        } else {
            if (ImeGlobals.touchThreshold != 0)
                itemWidth -= ((ImeGlobals.touchThreshold << 1) / (visibleCount) + 1);
            orientation = 1;
            originX = ImeGlobals.popupY;
            originY = padding[1];
            // padding is the layout's own array, so these writes change the layout too; right
            // padding takes up whatever column width the cells leave.
            padding[0] = 0;
            padding[2] = ImeGlobals.colWidth - itemWidth * visibleCount;
            height = itemHeight + padding[1] + padding[3];
        }

        if (orientation == 0) {
            contentWidth = itemWidth;
            contentHeight = visibleCount * itemHeight;
            contentLength = contentHeight;
            if (layout.mode == 0)
                highlightMode = 3;
            else
                highlightMode = 2;
            stepX = 0;
            stepY = itemHeight;
        } else {
            contentWidth = itemWidth * visibleCount;
            contentHeight = itemHeight;
            contentLength = contentWidth;
            if (layout.mode == 0)
                highlightMode = 1;
            else
                highlightMode = 0;
            stepX = itemWidth;
            stepY = 0;
        }
        stepSize = stepX + stepY;

        items = new CandidateItem[visibleCount + 1];
        for (int i = 0; i < visibleCount + 1; ++i) {
            items[i] = new CandidateItem();
            items[i].rect = new Rect();
        }
        // Uses the text size that loadStyles has just set.
        textOffsetY = (textSize >> 1) - ImeGlobals.edgeInset;

        if (orientation == 0)
            bounds = new Rect(originX, originY, originX + itemWidth, originY
                    + contentLength);
        else
            bounds = new Rect(originX, originY, originX + contentLength, originY
                    + itemHeight);
        // A fling must move at least one sixteenth of a cell length; for example, 48 px cells give
        // a threshold of 3.
        flingThreshold = ((orientation == 0) ? itemHeight
                : itemWidth) >> 4;

        paint = new Paint();

        int width = 0;
        int height = 0;
        if (normalBitmap != null) {
            width = normalBitmap.getWidth();
            height = normalBitmap.getHeight();
        }
        // The bitmaps are recreated only when they are smaller than the cell, and a recreate
        // zeroes cacheKey so they are repainted below.
        if (height < itemHeight || width < itemWidth) {
            if (height <= itemHeight)
                height = itemHeight;
            if (width <= itemWidth)
                width = itemWidth;
            normalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            normalBitmap.eraseColor(0x0);
            selectedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            selectedBitmap.eraseColor(0x0);
            cacheKey = 0;
        }

        int cacheTag = 0;
        int bkg = 0;

        // Skin settings with this flag select separator lines (tag -1) in the settings colour;
        // otherwise, if a highlight layer exists, the layout's height value becomes the tag.
        if ((SkinTheme.skinStyle > 1) && SkinTheme.settings.hasFlag(65536)) {
            cacheTag = -1;
            bkg = SkinTheme.settings.duration;
        } else if (highlightLayer != null) {
            cacheTag = layoutSpec.baseHeight;
        }

        if ((cacheTag != cacheKey) || (cacheWidth != itemWidth) ||
                (cacheHeight != itemHeight)) {
            cacheKey = cacheTag;
            cacheWidth = itemWidth;
            cacheHeight = itemHeight;
            Rect r = new Rect(0, 0, itemWidth, itemHeight);
            normalBitmap.eraseColor(0x0);
            selectedBitmap.eraseColor(0x0);

            Canvas canvas = new Canvas();
            canvas.setBitmap(normalBitmap);

            if (cacheTag < 0) {
                paint.setColor(bkg);
                // A column gets a line along each cell's top edge and a row gets one along its
                // left edge, both inset by edgeInset; the pressed bitmap is filled with the cursor
                // colour.
                if (orientation == 0) {
                    canvas.drawLine(r.left + ImeGlobals.edgeInset, r.top,
                            r.right - ImeGlobals.edgeInset, r.top, paint);
                } else {
                    canvas.drawLine(r.left, r.top + ImeGlobals.edgeInset,
                            r.left, r.bottom - ImeGlobals.edgeInset, paint);
                }

                canvas.setBitmap(selectedBitmap);
                paint.setColor(cursorColor);
                canvas.drawRect(r, paint);
            } else if (cacheTag > 0) {
                highlightLayer.drawWithState(canvas, paint, r, false,
                        SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);
                canvas.setBitmap(selectedBitmap);
                highlightLayer.drawWithState(canvas, paint, r, true, SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);
            }
        }

        // Covers the content area plus padding; draw and drawHighlight clip to it.
        clipRect = new Rect(originX - padding[0],
                originY - padding[1],
                originX + contentWidth + padding[2],
                originY + contentHeight + padding[3]);

        if (selectionPatch == null) {
            selectionPatch = SkinTheme.buildBorderPatch(textColor);
            selectionThickness = SkinTheme.getScaleLevel();
        }
    }

    private boolean scrollable;
    /**
     * Picks listMode from the keyboard state, checking in order: press count 2 or prediction,
     * press count 3, key group 16, key code 36 or 37, and anything else. Only mode 0 stores the
     * secondary labels, and labels are always set without the more-marker.
     */
    public final void updateMode(KeyboardState candidateContext, String[] data) {
        if (candidateContext.pressCount == 2 || ImeGlobals.isPredictEnabled)
            listMode = 5;
        else if (candidateContext.pressCount == 3)
            listMode = 4;
        else if (candidateContext.keyGroup == 16) {
            listMode = 3;
        } else if (candidateContext.keyCode == 36
                || candidateContext.keyCode == 37) {
            listMode = 0;
            setSecondaryLabels(data);
        } else
            listMode = 2;
        setLabels(data, false);
    }

    public final void setLabels(String[] hints, boolean hasMore) {
        // The more-marker is added only when config flag 41 is on.
        hasMore = ImeGlobals.configFlags[41] ? hasMore : false;
        boolean hasChanged = !(hints == null && labels == null);
        // Compares element by element, treating two nulls as equal, so setting the same list again
        // leaves the scroll position alone.
        if (hints != null && labels != null && hints.length == labels.length) {
            int i = 0;
            while (i < hints.length
                    && ((hints[i] == null && labels[i] == null)
                    || (hints[i] != null && labels[i] != null && hints[i].equals(labels[i]))))
            {
                ++i;
            }
            if (i == hints.length)
                hasChanged = false;
        }

        // With no hints, labels becomes visibleCount nulls and scrolling is disabled.
        if (hints == null) {
            labels = new String[visibleCount];
            itemCount = 0;
            scrollable = false;
            totalExtent = 0;
        } else {
            itemCount = hints.length;
            if (hasMore)
                itemCount++;
            // For example, 3 hints, hasMore and 5 visible cells give itemCount 4 and labels h0,
            // h1, h2, marker, null.
            labels = new String[(itemCount < visibleCount) ? visibleCount
                    : itemCount];
            int length = itemCount;
            if (hasMore)
                length--;
            int i = 0;
            for (; i < length; i++) {
                labels[i] = hints[i];
            }

            if (hasMore) {
                labels[i] = "F117";
            }
            scrollable = itemCount <= visibleCount ? false : true;
            if (orientation == 0)
                totalExtent = itemCount * itemHeight;
            else
                totalExtent = itemCount * itemWidth;
        }
        // The bar length is the visible share of contentLength; for example, 200 * 5 / 10 = 100
        // px. This needs selectionPatch, which applyLayout creates.
        if (scrollable && selectionPatch != null) {
            highlightStart = scrollBaseStart = 0;
            scrollBaseEnd = highlightEnd = 1.0F * contentLength * visibleCount
                    / itemCount;
        }
        if (!scrollable) {
            wasScrolling = false;
            scrolling = false;
        }
        if (hasChanged)
            alignScroll();
    }

    public final boolean containsPoint(int x, int y) {
        if (!this.touchable)
            return false;
        return bounds.contains(x, y);
    }

    /**
     * Marks the touch positions as -1 so computeScroll can tell that no move was seen. Then it
     * hit-tests the slots drawn last frame; a press outside every slot keeps the previous
     * pressedIndex and pressedRect.
     */
    public final void onTouchDown(int x, int y) {
        touchMoved = false;
        scrollSpeed = 0;
        prevTouchX = prevTouchY = -1; // invalid
        touchX = touchY = -1; // invalid
        for (int i = 0; i < items.length; i++) {
            if (items[i].rect.contains(x, y)) {
                pressedIndex = items[i].index;
                pressedRect = new Rect(items[i].rect);
                return;
            }
        }
    }

    public final void onTouchUp(int x, int y) {
        if (pressedRect == null)
            return;
        // The release point is stored as downX/downY, and computeScroll measures the fling
        // distance from it.
        downX = x;
        downY = y;
        // Selects only when the finger is released inside the pressed cell and the index is below
        // itemCount, so padding nulls and empty slots are never selected.
        if (pressedRect.contains(x, y))
            if (pressedIndex < itemCount)
                selectedIndex = pressedIndex;
    }

    public final void draw(Canvas canvas, int offset) {
        // clipRect is shifted by the horizontal offset only while the background is drawn, and
        // then shifted back.
        clipRect.offset(offset, 0);
        canvas.clipRect(clipRect, Region.Op.REPLACE);
        if (layoutSpec.kind == 1) {
            if (backgroundLayer != null) {
                backgroundLayer.drawWithState(canvas, paint, clipRect, false,
                        SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);
            }
        }
        clipRect.offset(-offset, 0);
        if (!touchable)
            return;
        if (itemCount == 0 && layoutSpec.kind >= 2) {
            return;
        }

        // overTop and overBottom are recomputed every frame, and drawContent, computeScroll and
        // stepScrollBack all read them.
        overTop = scrollPos > 0;
        overBottom = hasBlankTail(canvas, paint);
        Rect r = new Rect();
        if (overTop) {
            r.set(
                    (orientation == 0) ? originX
                            + offset : originX + offset + scrollPos,
                    (orientation == 0) ? originY
                            + scrollPos : originY,
                    (orientation == 0) ? originX
                            + offset + itemWidth
                            : originX + offset + contentLength,
                    (orientation == 0) ? originY
                            + contentLength : originY + itemHeight);
        } else if (overBottom) {
            // The area ends where the last label ends, labels.length cells plus scrollPos from the
            // origin, which leaves a gap after it.
            r.set((orientation == 0) ? originX
                    + offset : originX + offset, originY,
                    (orientation == 0) ? originX
                            + offset + itemWidth
                            : originX + offset + labels.length * itemWidth
                                    + scrollPos,
                    (orientation == 0) ? originY
                            + labels.length * itemHeight + scrollPos
                            : originY + itemHeight);
        } else {
            int y = originY;
            if (orientation == 0)
                r.set(originX + offset, y, originX + offset + itemWidth, originY
                        + contentLength);
            else
                r.set(originX + offset, y, originX + offset + contentLength,
                        originY + itemHeight);
        }

        if ((verticalOffset != 0) && (layoutSpec.kind > 1))
            r.offset(0, verticalOffset);
        // Clips to the bare content area only when there is no horizontal offset.
        if (offset == 0) {
            canvas.clipRect(originX, originY + verticalOffset, originX + contentWidth,
                    originY + contentHeight + verticalOffset, Region.Op.REPLACE);
        }

	drawContent(canvas, paint, r);

        if (offset != 0) {
            wasScrolling = false;
        }
        // The bar is shown while scrolling, while it is pinned after a scroll, and for the frame
        // just after a scroll.
        if (scrolling || needStickScroll || wasScrolling) {
            canvas.clipRect(clipRect, Region.Op.REPLACE);
            updateHighlightPosition();
            drawHighlight(canvas);
        }
    }

    /**
     * The marker is appended whenever config flag 41 is on, whatever the caller wants.
     */
    public final void setSecondaryLabels(String[] hints) {
        boolean hasMore = ImeGlobals.configFlags[41];
        if (hints == null) {
            secondaryLabels = null;
            return;
        }
        int length = hints.length;
        if (hasMore)
            length++;
        secondaryLabels = new String[length];
        if (hasMore)
            length--;
        int i = 0;
        for (; i < length; i++) {
            secondaryLabels[i] = hints[i];
        }
        if (hasMore)
            secondaryLabels[i] = "F117";
    }

    public void setSelectionFromMode(int mode) {
        // Mode 4 maps to index 5; any other mode value becomes the selected index unchanged.
        selectedIndex = (mode == 4) ? 5 : mode;
    }

    public final void setSelectedIndex(int index) {
	selectedIndex = index;
    }

    public final boolean isValidIndex(int index) {
	return itemCount > index && index > -1;
    }

    /**
     * Stops at either end without wrapping. From no selection (-1), moving forward selects 0 and
     * moving back returns false.
     */
    public final boolean moveSelection(int direction) {
        int t;
        if (direction < 0) {
            if (selectedIndex <= 0)
                return false;
            t = selectedIndex - 1;
        } else {
            if (selectedIndex + 1 >= itemCount)
                return false;
            t = selectedIndex + 1;
        }

        selectedIndex = t;
        alignScroll();
        return true;
    }

    /**
     * index is a slot position from the last draw, not a label index.
     */
    public String getLabel(int index) {
        return items[index].label;
    }

    /**
     * Moves scrollPos by the finger's change along the axis without clamping, so the list can be
     * dragged out of range and snapped back later. It also shifts the last two touch points for
     * computeScroll.
     */
    public final void onScroll(int startX, int startY, int endX, int endY) {
        int change = (orientation == 0) ? (endY - startY)
                : (endX - startX);
        if (!scrollable)
            return;
        touchMoved = true;
        wasScrolling = scrolling;
        scrolling = true;
        scrollPos += change;
        // remember previous point for computeScroll()
        prevTouchX = touchX;
        prevTouchY = touchY;
        // current touch point
        touchX = endX;
        touchY = endY;
    }

    public final String getSelectedLabel() {
        if (labels == null || selectedIndex <= -1 || selectedIndex >= labels.length)
            return null;
        return labels[selectedIndex];
    }

    /**
     * Called per frame after touch activity to choose the motion. It bounces back when out of
     * range, does nothing when not scrollable, and otherwise flings when the recent move was fast
     * enough.
     */
    public final void computeScroll(long drawingTime) {
        if (labels == null) {
            scrolling = false;
            return;
        }
        // Pulled past the start: the step is one eighth of the overshoot, for example 20 gives 2,
        // while 5 gives 0 and so the step becomes 5.
        if (scrollPos > 0) {
            scrollStep = scrollPos / 8;
            if (scrollStep == 0)
                scrollStep = scrollPos;

            wasScrolling = scrolling;
            scrolling = true;
            return;
        }
        int bottom = labels.length - visibleCount;
        if (bottom < 0)
            bottom = 0;
        int currentExtent = scrollPos + bottom * stepSize;
        if (currentExtent < 0) {
            wasScrolling = scrolling;
            scrolling = true;
            int change = -currentExtent;
            scrollStep = change / 8;

            if (scrollStep == 0)
                scrollStep = change;

            return;
        }

        if (scrollable == false)
            return;

        // With no time value, no tracked move, or a value above 100 (above 0.1 after dividing by
        // 1000), there is no fling, and scrolling stays on only while out of range.
        if (drawingTime == 0) {
            wasScrolling = scrolling;
            if (!overTop && !overBottom) {
                scrolling = false;
                return;
            }
            scrolling = true;
            return;
        }

        if (touchX == -1) {
            wasScrolling = scrolling;
            if (!overTop && !overBottom) {
                scrolling = false;
                return;
            }
            scrolling = true;
            return;
        }
        double timestamp = drawingTime / 1000.;
        if (timestamp > 0.1) {
            wasScrolling = scrolling;
            if (!overTop && !overBottom) {
                scrolling = false;
                return;
            }
            scrolling = true;
            return;
        }

        if (orientation == 0) {
            // Distance comes from the release point back to the previous touch point, or to the
            // last touch point if only one move was seen.
            scrollDelta = (prevTouchY == -1) ? downY - touchY : downY
                    - prevTouchY;
        } else {
            scrollDelta = (prevTouchX == -1) ? downX - touchX : downX
                    - prevTouchX;
        }

        // For example, a delta of 60 over a value of 50 (0.05 after division) gives 0.4*60/0.05 =
        // 480, which is capped at contentLength.
        scrollSpeed = .4 * Math.abs(scrollDelta) / timestamp;
        if (scrollSpeed > contentLength)
            scrollSpeed = contentLength;

        if (scrollSpeed < flingThreshold) {
            wasScrolling = scrolling;
            if (!overTop && !overBottom) {
                scrolling = false;
                return;
            }
            scrolling = true;
            return;
        }

        // Caps the fling so it cannot carry more than contentLength past either end of the range.
        if (scrollDelta > 0) {
            if (scrollPos + scrollSpeed > contentLength)
                scrollSpeed = contentLength - scrollPos;
        } else {
            bottom = labels.length - visibleCount;
            if (bottom < 0)
                bottom = 0;
            currentExtent = scrollPos + bottom * stepSize;
            if (scrollSpeed - currentExtent > contentLength)
                scrollSpeed = contentLength + currentExtent;
        }

        // A negative result from the end clamp falls back to the minimum fling speed.
        if (scrollSpeed < 0) {
            scrollSpeed = flingThreshold;
        }
        scrollStep = (int) (scrollSpeed / 8.);
        if (scrollStep == 0)
            scrollStep = (int) scrollSpeed;

        wasScrolling = scrolling;
        if (scrollSpeed < flingThreshold && !overTop && !overBottom) {
            scrolling = false;
            return;
        }
        scrolling = true;
    }

    public final boolean isScrolling() {
        return scrolling;
    }

    public final int getPressedIndex() {
        return pressedIndex;
    }

    public final void commitPressed() {
        pressedIndex = selectedIndex;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void clearSelection() {
	selectedIndex = -1;
    }

    public final void clearPressed() {
	pressedIndex = -1;
    }

    public final boolean hasOverflow() {
        if (labels == null)
            return false;
        return labels.length > visibleCount;
    }

    public final String getSelectedHint() {
        if (secondaryLabels == null || selectedIndex <= -1 || selectedIndex >= secondaryLabels.length)
            return null;
        return secondaryLabels[selectedIndex];
    }

    /**
     * Moves scrollPos back toward the valid range by scrollStep each call, clamping exactly to 0
     * or to the last page, and turns scrolling off once neither overshoot remains.
     */
    public final void stepScrollBack() {
        wasScrolling = true;
        scrolling = true;
        if (overTop) {
            scrollPos -= scrollStep;
            if (scrollPos <= 0) {
                overTop = false;
                scrollPos = 0;
            }
        }
        // scroll bottom
        if (overBottom) {
            int bottom = labels.length - visibleCount;
            if (bottom < 0) {
                bottom = 0;
            }
            scrollPos += scrollStep;
            if (scrollPos >= 0 || scrollPos + bottom * stepSize >= 0) {
                overBottom = false;
                scrollPos = -bottom * stepSize;
            }
        }
        if (!overBottom && !overTop) {
            scrolling = false;
        }
    }

    /**
     * Moves in the fling direction (a positive delta increases scrollPos) and lowers the speed by
     * the step. Once the speed is below the threshold and the list is out of range, it sets up a
     * bounce-back step as computeScroll does.
     */
    public final void decelerate() {
        scrollPos = (scrollDelta > 0) ? scrollPos + scrollStep : scrollPos
                - scrollStep;

        scrollSpeed -= scrollStep;
        wasScrolling = scrolling;
        scrolling = scrollSpeed >= flingThreshold;
        if (scrollSpeed < flingThreshold) {
            if (scrollPos > 0) {
                scrollStep = scrollPos / 8;
                if (scrollStep == 0)
                    scrollStep = scrollPos;
                return;
            }
            int bottom = labels.length - visibleCount;
            if (bottom < 0)
                bottom = 0;
            int currentExtent = scrollPos + bottom * stepSize;
            if (currentExtent >= 0)
                return;

            int change = -currentExtent;
            scrollStep = change / 8;
            if (scrollStep == 0)
                scrollStep = change;
        }
    }

    /**
     * Scrolls so the selection is the last visible cell. For example, 5 visible cells, selection 7
     * and step 40 give -120, which shows labels 3 to 7; selections on the first page reset to 0.
     */
    public final void alignScroll() {
        if (selectedIndex == -1 || !scrollable || selectedIndex < visibleCount) {
            scrollPos = 0;
        } else {
            scrollPos = -(selectedIndex - visibleCount + 1) * stepSize;
        }
    }

    public boolean isTouchMoved() {
        return this.touchMoved;
    }

    private float scrollBaseStart;
    private float scrollBaseEnd;
    private float highlightStart;
    private float highlightEnd;
    private int verticalOffset;

    /**
     * Reads background, highlight and text styles from the skin using the layout's three base
     * values.
     */
    protected final void loadStyles() {
        backgroundLayer = SkinTheme.skinManager.getEntry(layoutSpec.baseWidth);
        highlightLayer = SkinTheme.skinManager.getEntry(layoutSpec.baseHeight);
        CharStyle defaultStyle = SkinTheme.skinManager.getEntry(layoutSpec.baseDepth);
        // Dictionary type 2 uses a quarter of the cell width as the text size.
        if (ImeGlobals.dictType == 2) {
            textSize = itemWidth >> 2;
        } else if (defaultStyle != null) {
            textSize = defaultStyle.textSize;
        }

        // Skins above style 1 with this flag take their colours from skin settings, dimmed when
        // the hasFlag32 setting is on. Otherwise the colours come from the styles, and 0 when a
        // style is missing stops drawLabel from drawing text.
        if ((SkinTheme.skinStyle > 1) && SkinTheme.settings.hasFlag(131072)) {
            selectedTextColor = SkinTheme.settings.marginY;
            textColor = SkinTheme.settings.textColor;
            cursorColor = SkinTheme.settings.gapY;
            if (!ImeSettings.hasFlag32)
                return;
            selectedTextColor = CharStyle.dimColor(selectedTextColor);
            textColor = CharStyle.dimColor(textColor);
            cursorColor = CharStyle.dimColor(cursorColor);
            return;
        }
        selectedTextColor = (defaultStyle == null) ? 0
                : defaultStyle.backgroundColor;
        textColor = (defaultStyle == null) ? 0 : defaultStyle.textColor;
        cursorColor = (highlightLayer == null) ? 0
                : highlightLayer.backgroundColor;
    }

    /**
     * One reusable draw slot; it holds the rectangle, label and label index from the last draw for
     * hit testing.
     */
    private static final class CandidateItem {
        int index;
        String label;
        Rect rect;
    }

    /**
     * Jumps the selection forward by one page, wrapping to 0 past the end. For example, 12 items,
     * 5 visible and selection 10 give 15, which wraps to 0; from -1 it gives 4.
     */
    public final boolean nextPage() {
        if (itemCount <= 0 || !hasOverflow()) {
            return false;
        }

        selectedIndex += visibleCount; // scroll-page
        if (selectedIndex >= itemCount)
            selectedIndex = 0;
        alignScroll();

        return true;
    }

    /**
     * Hints apply only in list mode 0 with config flag 41 on, and only when the secondary labels
     * pass isPlainCandidates.
     */
    public final boolean shouldShowHints() {
        if ((listMode == 0)
                && ImeGlobals.configFlags[41]
                && (labels != null)) {
            return isPlainCandidates(secondaryLabels);
        }
        return false;
    }

    public int getActiveIndex() {
        return pressedIndex;
    }

    public final boolean needScroll() {
        if (!scrollable)
            return false;
        return scrollSpeed >= flingThreshold;
    }

    public final boolean needScrollBack() {
        return overTop || overBottom;
    }

    /**
     * Returns true once right after scrolling stops, then clears wasScrolling so the next call
     * returns false; draw keeps the bar visible while needStickScroll is set.
     */
    public final boolean needStickScrollBar() {
        needStickScroll = !scrolling && wasScrolling;
        if (needStickScroll)
            wasScrolling = false;
        return needStickScroll;
    }

    public final void reset() {
        pressedIndex = selectedIndex = -1;
        scrolling = false;
    }

    /**
     * A list that cannot scroll never pins the bar.
     */
    public final void setNeedStickScrollBar(boolean needScrollBar) {
        this.needStickScroll = needScrollBar;
        if (scrollable == false) {
            this.needStickScroll = false;
        }
    }

    /**
     * bounds and clipRect add up each offset passed, while verticalOffset keeps only the latest
     * one. applyLayout rebuilds both rectangles and zeroes verticalOffset.
     */
    public final void setOffset(int offset) {
        if (bounds != null)
            bounds.offset(0, offset);
        if (clipRect != null)
            clipRect.offset(0, offset);
        this.verticalOffset = offset;
    }
}
