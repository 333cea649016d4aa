/*
 * Draws the input method's composing text in a popup above the keyboard, and turns taps on it into
 * cursor moves, segment undo and mode switches. It has a compact one-line form. When
 * ImeGlobals.configFlags[45] is set while the composer is in symbolMode, it switches to an
 * expanded form that wraps text into rows, with a blinking cursor, left and right arrow buttons
 * and an exit button. init loads skin colours and bitmaps. updateLayout sizes the bar by writing
 * ImeGlobals.touchSlop as its height and ImeGlobals.paddingTop as its width, and draw paints from
 * those values and the composer state. The view also posts itself as a Runnable, either to
 * reposition the popup or to drive cursor blinking and held-arrow auto-repeat.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.input.R;
import solvavo.KeyboardOverlayController;

import com.baidu.CharStyle;
import com.baidu.SkinTheme;
import com.baidu.LayoutPadding;
import com.baidu.input.ImeService;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing records hotRect, hiddenCharCount and textFits, and onTouchEvent reads them to map taps.
 * A tap is therefore interpreted against the last frame drawn, not the current composer state.
 */
public final class InputBarView extends View implements Runnable {
    // Hit zones
    private static final byte ZONE_COMPOSE = 1;   // Compose area
    private static final byte EXIT_BTN = 2; // Exit button
    private static final byte RIGHT_ARROW = 3; // Right arrow
    private static final byte LEFT_ARROW = 4; // Left arrow
    private static final byte SEGMENT_AREA = 5; // Segmented text
    private final ImeService imeService;
    private final ImeController barHost;
    /**
     * Shared composer taken from ImeService.inputHelper; this view writes its cursorPos directly,
     * and the controller reads it after pushCursorUpdate.
     */
    private final ImeComposer barState;
    private final Paint textPaint;
    /**
     * Hosts this view; it is created in the constructor at zero size and given its real size and
     * place by updatePopupPosition.
     */
    private PopupWindow popupWindow;
    /**
     * Marker drawn above the highlighted segment. Its height also pushes text baselines down and
     * enters lineHeight, so the expanded form needs it loaded; init loads it only in symbolMode.
     */
    private Bitmap cursorBitmap;
    private Bitmap exitBitmapBg;
    private Bitmap editBitmapBg;
    private Bitmap exitIconBitmap;
    private Bitmap editBitmap;
    /**
     * Assigned -1 in init, which as an ARGB int has every bit set.
     */
    private int cursorColor; // 0xffffffff
    private int textColor;
    private NinePatch pressedArrowPatch;
    private NinePatch normalArrowPatch;
    private NinePatch highlightPatch;
    private Bitmap leftArrowBitmap;
    private Bitmap rightArrowBitmap;
    /**
     * The arrow rects are where the arrows are drawn; the zone rects below them are the larger
     * touch areas. All four are created by the first drawArrows call, which is why the touch
     * checks test them for null.
     */
    private Rect rightArrowRect;
    private Rect leftArrowRect;
    private Rect rightZoneRect;
    private Rect leftZoneRect;
    /**
     * Bounds of the highlighted last segment in the expanded form, or null when there is none; a
     * tap inside it undoes that segment.
     */
    private Rect hotRect;
    /**
     * Height of one row. It is base size plus padding in compact use; in symbolMode it is 1.3
     * times base plus the marker height plus three layoutType units.
     */
    private int lineHeight;
    /**
     * Skin style used to paint the background when backColor is 0; it is null when custom colours
     * are in force.
     */
    private CharStyle backgroundStyle;
    private LayoutPadding inputConfig;
    private int foreColor;
    private int backColor;
    private int selectionColor;
    private int strokeColor;
    private int editColor;
    /**
     * Size from the skin entry; textSize below is the working size, enlarged by 1.3 or shrunk by
     * updateLayout until the text fits.
     */
    private int baseTextSize;
    private int textSize;
    /**
     * Pixel width of the two-dot ellipsis at the current text size, rounded up by one.
     */
    private byte ellipsisWidth;
    /**
     * Set by drawInputBar each frame; false means the compact text is truncated or the expanded
     * text needs wrapping.
     */
    private boolean textFits;
    /**
     * Number of leading characters cut off in the truncated compact form; touch mapping adds it
     * back when placing the cursor.
     */
    private int hiddenCharCount;
    /**
     * Set by computeMaxLines; when false the exit strip and its button are left out and rows start
     * at the top.
     */
    private boolean hasExitBar;
    /**
     * Wrapped rows built by updateLayout; drawMultiLine and touch mapping index into it row by
     * row.
     */
    private List<String> lines;
    /**
     * Tells the next run() call to reposition the popup instead of doing a blink tick.
     */
    private boolean pendingRedraw;
    private boolean cursorVisible;
    /**
     * 0 means idle; a positive value is the time an arrow was pressed, while waiting for the hold
     * delay; -1 means auto-repeat is running.
     */
    private long blinkStartTime;
    /**
     * cursorPos seen at the last cursor draw, used to detect that the cursor moved.
     */
    private int lastStateMark;
    /**
     * Zone under the finger between down and up, using the constants above, or 0 for a consumed
     * tap that should do nothing.
     */
    private byte pressedZone;
    /**
     * Area of the last drawn cursor, so blink ticks can invalidate only that strip.
     */
    private Rect cursorRect;

    public InputBarView(final ImeService imeService) {
        super(imeService);
        this.imeService = imeService;
        this.barHost = imeService.imeController;
        this.barState = ImeService.inputHelper;
        this.textPaint = new Paint();
        // The bar always starts in the compact form; blink and touch state start idle, and the
        // popup is only shown later by setVisiableAndShowInputBar.
        ImeGlobals.configFlags[45] = false;
        this.blinkStartTime = 0L;
        this.textFits = true;
        this.cursorVisible = true;
        this.hiddenCharCount = 0;
        this.lastStateMark = 0;
        this.pressedZone = 0;
        this.cursorRect = null;
        this.setAnimation(null);
        this.createPopup();
    }

    /**
     * Draws one run of text at x on a row whose top is given, and returns its measured width so
     * callers can advance x. The fill and halo steps run only when their colours call for them.
     */
    private final int drawSegment(final Canvas canvas, final String text, final int x, final int top, final int baseline) {
        final int width = (int)this.textPaint.measureText(text);
        // The fill runs only when selectionColor is non-zero; init sets it to 0.
        if (this.selectionColor != 0) {
            this.textPaint.setColor(this.selectionColor);
            canvas.drawRect((float)x, (float)top, (float)(x + width), (float)(top + this.lineHeight), this.textPaint);
        }
        // If backColor is not fully opaque, the text gets a one-pixel halo: it is drawn four
        // times, shifted left, right, down and up, in backColor forced to full alpha. For example,
        // 0x80FFFFFF gives a 0xFFFFFFFF halo, while an opaque 0xFF202020 skips this step.
        if ((this.backColor & 0xFF000000) != 0xFF000000) {
            this.textPaint.setColor(0xFF000000 | this.backColor);
            canvas.drawText(text, (float)(x + 1), (float)baseline, this.textPaint);
            canvas.drawText(text, (float)(x - 1), (float)baseline, this.textPaint);
            canvas.drawText(text, (float)x, (float)(baseline + 1), this.textPaint);
            canvas.drawText(text, (float)x, (float)(baseline - 1), this.textPaint);
        }
        this.textPaint.setColor(this.textColor);
        canvas.drawText(text, (float)x, (float)baseline, this.textPaint);
        // The paint is left in foreColor, yet callers still reset it after each call.
        this.textPaint.setColor(this.foreColor);
        return width;
    }

    /**
     * Draws the cursor as a vertical line at x, only in the expanded form. Visibility follows the
     * blink phase that run() toggles.
     */
    private final void drawCursor(final Canvas canvas, final int x, final int top, final Paint paint) {
        if (!ImeGlobals.configFlags[45] || !this.barState.symbolMode) {
            return;
        }
        // A changed cursorPos forces the visible phase, so a cursor that just moved appears at
        // once instead of waiting out a hidden phase.
        if (this.lastStateMark != this.barState.cursorPos) {
            this.cursorVisible = true;
            this.lastStateMark = this.barState.cursorPos;
        }
        if (this.cursorVisible) {
            final int strokeWidth = (int)(2.0f * ImeGlobals.scaleX);
            // The rect reaches strokeWidth on each side of x and is textSize plus two layoutType
            // units tall; run() repaints just this area on blink ticks.
            if (this.cursorRect == null) {
                this.cursorRect = new Rect(x - strokeWidth, top, x + strokeWidth, this.textSize + top + (ImeGlobals.layoutType << 1));
            }
            else {
                this.cursorRect.set(x - strokeWidth, top, x + strokeWidth, this.textSize + top + (ImeGlobals.layoutType << 1));
            }
            // Works on a copy so the stroke width and antialias changes do not stick to textPaint.
            final Paint cursorPaint = new Paint(paint);
            cursorPaint.setStrokeWidth((float)strokeWidth);
            cursorPaint.setAntiAlias(false);
            canvas.drawLine((float)x, (float)top, (float)x, (float)this.cursorRect.bottom, cursorPaint);
        }
    }

    /**
     * Draws the compact one-line text: the part up to getSelectedCodeLength in textColor, the rest
     * in foreColor. It returns at once in the expanded form, which drawMultiLine handles, and it
     * draws no cursor itself.
     */
    private final void drawTextWithCursor(final Canvas canvas, final Rect rect, final String text) {
        if (this.barState.symbolMode && ImeGlobals.configFlags[45]) {
            return;
        }
        final int selectedLength = this.barState.getSelectedCodeLength();
        final String selected = text.substring(0, selectedLength);
        final String rest = text.substring(selectedLength);
        int selectedWidth = (int)this.textPaint.measureText(selected);
        int restWidth = (int)this.textPaint.measureText(rest);
        // Places the baseline a third of the text size below the rect's vertical centre.
        final int baseline = rect.centerY() + this.textSize / 3;
        if (this.textFits) {
            final byte layoutType = ImeGlobals.layoutType;
            this.textPaint.setColor(this.textColor);
            canvas.drawText(selected, (float)layoutType, (float)baseline, this.textPaint);
            final int restLeft = (int)(layoutType + this.textPaint.measureText(selected));
            this.textPaint.setColor(this.foreColor);
            canvas.drawText(rest, (float)restLeft, (float)baseline, this.textPaint);
        }
        else {
            final StringBuilder head = new StringBuilder();
            final StringBuilder tail = new StringBuilder();
            // With no segments, a leading ".." replaces the head, and only the trailing characters
            // that fit are kept. For example, "abcdef" at 10 px per character in 35 px keeps
            // "def"; adding 'c' would make 40, so hiddenCharCount becomes 3.
            if (this.barState.hasNoSegments()) {
                this.textPaint.setColor(this.foreColor);
                canvas.drawText("..", (float)rect.left, (float)baseline, this.textPaint);
                // This shifts the caller's rect in place; drawInputBar does not use the rect after
                // this call.
                rect.left += this.ellipsisWidth;
                final int width = rect.width();
                int usedWidth = 0;
                for (int i = text.length() - 1; i >= 0; --i) {
                    final char ch = text.charAt(i);
                    usedWidth += (int)this.textPaint.measureText(String.valueOf(ch));
                    if (usedWidth > width) {
                        break;
                    }
                    tail.insert(0, ch);
                }
                this.hiddenCharCount = text.length() - tail.length();
            }
            else {
                // With segments, the selected part and the rest each get half the width. A side
                // wider than its half gets ".." on its own edge, and the ellipsis width is added
                // to that side so trimming makes room for it.
                head.append(selected);
                tail.append(rest);
                final int halfWidth = rect.width() >> 1;
                boolean trimHead = false;
                if (selectedWidth > halfWidth) {
                    trimHead = true;
                }
                boolean trimTail = false;
                if (restWidth > halfWidth) {
                    trimTail = true;
                }
                if (trimHead) {
                    this.textPaint.setColor(this.textColor);
                    canvas.drawText("..", (float)rect.left, (float)baseline, this.textPaint);
                    this.textPaint.setColor(this.foreColor);
                    rect.left += this.ellipsisWidth;
                    selectedWidth += this.ellipsisWidth;
                }
                if (trimTail) {
                    canvas.drawText("..", (float)(rect.right - this.ellipsisWidth), (float)baseline, this.textPaint);
                    restWidth += this.ellipsisWidth;
                }
                // Each pass drops one character from the head's front and/or the tail's end while
                // the average of the two widths exceeds halfWidth. For example, with halfWidth 50,
                // selected 80 plus a 10 px ellipsis, rest 30 and 10 px characters, the widths go
                // 90, then 80, then 70. At 70 the average is 50, the test fails and the loop ends,
                // with two characters hidden.
                while ((selectedWidth + restWidth >> 1) > halfWidth) {
                    if (trimHead) {
                        final char first = head.charAt(0);
                        head.deleteCharAt(0);
                        selectedWidth -= (int)this.textPaint.measureText(String.valueOf(first));
                        // Only head deletions count as hidden, since only the front offset matters
                        // to touch mapping.
                        ++this.hiddenCharCount;
                        // A side stops trimming once it fits its half; when neither side is
                        // trimming, the loop ends even if the total is still too wide.
                        if (selectedWidth <= halfWidth) {
                            trimHead = false;
                        }
                    }
                    if (trimTail) {
                        final int lastIndex = tail.length() - 1;
                        final char last = tail.charAt(lastIndex);
                        tail.deleteCharAt(lastIndex);
                        restWidth -= (int)this.textPaint.measureText(String.valueOf(last));
                        if (restWidth <= halfWidth) {
                            trimTail = false;
                        }
                    }
                    if (trimHead || trimTail) {
                        continue;
                    }
                    break;
                }
            }
            // The remaining head is drawn in textColor and the tail in foreColor, starting after
            // any leading ellipsis.
            int left = rect.left;
            if (head.length() > 0) {
                this.textPaint.setColor(this.textColor);
                canvas.drawText(head.toString(), (float)left, (float)baseline, this.textPaint);
                this.textPaint.setColor(this.foreColor);
                left = (int)(left + this.textPaint.measureText(head.toString()));
            }
            if (tail.length() > 0) {
                canvas.drawText(tail.toString(), (float)left, (float)baseline, this.textPaint);
            }
        }
    }

    /**
     * Draws the expanded form row by row from lines. It colours committed text, selected text and
     * the last segment, records hotRect for the segment, and finally places the cursor.
     */
    private final void drawMultiLine(final Canvas canvas, final Rect rect, final String text, final int top) {
        if (!this.barState.symbolMode || !ImeGlobals.configFlags[45]) {
            return;
        }
        // Number of rows to draw: the bar height minus the exit strip, divided by lineHeight.
        // updateLayout builds touchSlop as rows times lineHeight plus that strip, so this recovers
        // the row count.
        final int lineCount = (this.hasExitBar ? (ImeGlobals.touchSlop - this.getExitBGHotHeight()) : ImeGlobals.touchSlop) / this.lineHeight;
        // With no segments the rows are drawn plainly, and hotRect stays null so no tap can undo.
        if (this.barState.hasNoSegments()) {
            this.hotRect = null;
            for (int i = 0; i < lineCount; ++i) {
                // Baseline is the row top, plus half of lineHeight and the marker height, plus a
                // third of textSize. This keeps text below the marker drawn at the row top.
                final int baseline = top + this.lineHeight * i + (this.lineHeight + this.cursorBitmap.getHeight() >> 1) + this.textSize / 3;
                canvas.drawText(this.lines.get(i), (float)rect.left, (float)baseline, this.textPaint);
            }
        }
        else {
            // These lengths are offsets into the whole composed text. The loop end subtracts each
            // row's length, making them relative to the next row, so a value of 0 or less means
            // that boundary lay in an earlier row. For example, with rows "abcd" and "efg" and 6
            // committed, row one is fully committed and row two gets 2, so "ef" is committed.
            int committedLength = this.barState.getCommittedLength();
            int lastCodeLength = this.barState.getLastCodeLength();
            final int lastSegLength = this.barState.getLastSegLength();
            int selectedCodeLength = this.barState.getSelectedCodeLength();
            for (int j = 0; j < lineCount; ++j) {
                final int baseline = top + this.lineHeight * j + (this.lineHeight + this.cursorBitmap.getHeight() >> 1) + this.textSize / 3;
                String line = this.lines.get(j);
                final int length = line.length();
                final int segmentEnd = lastCodeLength + lastSegLength;
                // The last segment is highlighted only on the row that holds all of it: it starts
                // inside the row and ends at or before the row's end.
                if (lastCodeLength >= 0 && lastCodeLength < length && segmentEnd <= length) {
                    String segment = line.substring(lastCodeLength, segmentEnd);
                    String prefix = line.substring(0, lastCodeLength);
                    int left = rect.left;
                    // Committed text before the segment is drawn plainly in foreColor, and any
                    // uncommitted rest of the prefix goes through drawSegment. When
                    // committedLength equals the segment end, the whole prefix counts as
                    // committed.
                    if (committedLength > 0) {
                        if (committedLength == segmentEnd) {
                            this.textPaint.setColor(this.foreColor);
                            canvas.drawText(prefix, (float)left, (float)baseline, this.textPaint);
                            left = (int)(left + this.textPaint.measureText(prefix));
                            prefix = null;
                        }
                        else if (committedLength <= lastCodeLength) {
                            this.textPaint.setColor(this.foreColor);
                            final String committed = prefix.substring(0, committedLength);
                            canvas.drawText(committed, (float)left, (float)baseline, this.textPaint);
                            left = (int)(left + this.textPaint.measureText(committed));
                            prefix = prefix.substring(committedLength);
                        }
                    }
                    if (prefix != null && prefix.length() > 0) {
                        final int prefixWidth = this.drawSegment(canvas, prefix, left, top + this.lineHeight * j, baseline);
                        this.textPaint.setColor(this.foreColor);
                        left += prefixWidth;
                    }
                    // Alpha is saved and halved while ImeSettings.hasFlag32 is set, then restored
                    // once the segment is drawn.
                    final int alpha = this.textPaint.getAlpha();
                    if (ImeSettings.hasFlag32) {
                        this.textPaint.setAlpha(127);
                    }
                    int segmentWidth = (int)this.textPaint.measureText(segment);
                    // Records the segment's box on this row; onTouchEvent treats a down inside it
                    // as the segment zone.
                    this.hotRect = new Rect(left, top + this.lineHeight * j, left + segmentWidth, top + (j + 1) * this.lineHeight);
                    // A leading apostrophe in a segment longer than one character is left outside
                    // the highlight and drawn as ordinary text. For "'ni", the highlight starts
                    // one quote-width in, and the marker centres over "ni".
                    if (segment.length() > 1 && segment.charAt(0) == '\'') {
                        final int quoteWidth = (int)this.textPaint.measureText(String.valueOf('\''));
                        this.hotRect.left += quoteWidth;
                        this.highlightPatch.draw(canvas, this.hotRect);
                        this.hotRect.left -= quoteWidth;
                        this.drawSegment(canvas, String.valueOf('\''), left, top + this.lineHeight * j, baseline);
                        this.textPaint.setColor(this.foreColor);
                        left += quoteWidth;
                        segmentWidth -= quoteWidth;
                        segment = segment.substring(1);
                    }
                    else {
                        this.highlightPatch.draw(canvas, this.hotRect);
                    }
                    this.textPaint.setColor(this.cursorColor);
                    // The marker is centred over the segment's remaining width, placed layoutType
                    // below the row top.
                    canvas.drawBitmap(this.cursorBitmap, (float)((segmentWidth - this.cursorBitmap.getWidth() >> 1) + left), (float)(top + this.lineHeight * j + ImeGlobals.layoutType), this.textPaint);
                    canvas.drawText(segment, (float)left, (float)baseline, this.textPaint);
                    this.textPaint.setColor(this.foreColor);
                    int right = left + segmentWidth;
                    if (ImeSettings.hasFlag32) {
                        this.textPaint.setAlpha(alpha);
                    }
                    // Text after the segment up to the selected length goes through drawSegment,
                    // with the limit clamped to the row's end; whatever is left of the row is
                    // drawn plainly.
                    final int min = Math.min(selectedCodeLength, length);
                    if (min > segmentEnd) {
                        right += this.drawSegment(canvas, line.substring(segmentEnd, min), right, top + this.lineHeight * j, baseline);
                        this.textPaint.setColor(this.foreColor);
                    }
                    final String remainder = line.substring(min);
                    if (remainder.length() > 0) {
                        canvas.drawText(remainder, (float)right, (float)baseline, this.textPaint);
                    }
                }
                else if (committedLength <= 0) {
                    if (selectedCodeLength > 0) {
                        final int left = rect.left;
                        if (selectedCodeLength >= length) {
                            this.drawSegment(canvas, line, left, top + this.lineHeight * j, baseline);
                            this.textPaint.setColor(this.foreColor);
                        }
                        else {
                            final String selected = line.substring(0, selectedCodeLength);
                            line = line.substring(selectedCodeLength);
                            final int selectedWidth = this.drawSegment(canvas, selected, left, top + this.lineHeight * j, baseline);
                            this.textPaint.setColor(this.foreColor);
                            canvas.drawText(line, (float)(left + selectedWidth), (float)baseline, this.textPaint);
                        }
                    }
                    else {
                        canvas.drawText(line, (float)rect.left, (float)baseline, this.textPaint);
                    }
                }
                else {
                    // This row holds committed text: that part is drawn plainly, and the rest of
                    // the row goes through drawSegment.
                    final int left = rect.left;
                    this.textPaint.setColor(this.foreColor);
                    if (committedLength >= length) {
                        canvas.drawText(line, (float)rect.left, (float)baseline, this.textPaint);
                    }
                    else {
                        final String committed = line.substring(0, committedLength);
                        canvas.drawText(committed, (float)left, (float)baseline, this.textPaint);
                        final int restLeft = (int)(left + this.textPaint.measureText(committed));
                        line = line.substring(committedLength);
                        this.drawSegment(canvas, line, restLeft, top + this.lineHeight * j, baseline);
                        this.textPaint.setColor(this.foreColor);
                    }
                }
                // Moves the offsets past this row so the next row sees them relative to its own
                // start.
                committedLength -= length;
                lastCodeLength -= length;
                selectedCodeLength -= length;
            }
        }
        // Cursor x is the width of the text before cursorPos; y starts at the first row's text
        // top, allowing for the marker above it.
        String cursorPrefix = this.barState.getComposedPrefix(this.barState.cursorPos);
        int cursorX = rect.left + (int)this.textPaint.measureText(cursorPrefix);
        int cursorY = top + (this.lineHeight + this.cursorBitmap.getHeight() - this.textSize >> 1) - ImeGlobals.layoutType;
        final int textLineWidth = this.getTextLineWidth();
        int lineIndex = 0;
        // Walk down the wrapped lines until the cursor fits on one
        while (cursorX > textLineWidth - ImeGlobals.layoutType) {
            // Each pass removes one row's characters from the prefix and drops y by a row. For
            // example, with rows "abcdefgh" and "ij", the prefix "abcdefghi" becomes "i", one row
            // lower.
            cursorPrefix = cursorPrefix.substring(this.lines.get(lineIndex).length());
            cursorX = rect.left + (int)this.textPaint.measureText(cursorPrefix);
            cursorY += this.lineHeight;
            ++lineIndex;
        }
        this.drawCursor(canvas, cursorX, cursorY, this.textPaint);
    }

    /**
     * Draws the left and right arrow pair at the bar's right end in the expanded form, and dims an
     * arrow that cannot move the cursor further.
     */
    private final void drawArrows(final Canvas canvas, final String s) {
        if (!ImeGlobals.configFlags[45] || !this.barState.symbolMode) {
            return;
        }
        int exitBGHotHeight;
        if (this.hasExitBar) {
            exitBGHotHeight = this.getExitBGHotHeight();
        }
        else {
            exitBGHotHeight = 0;
        }
        final int arrowWidth = this.getArrowWidth();
        final int arrowHeight = this.getArrowHeight();
        // Rects are created on the first call and updated in place afterwards.
        if (this.rightArrowRect == null) {
            final int halfWidth = arrowWidth >> 1;
            // Each arrow takes half of the even arrow width, and is centred between the exit strip
            // bottom and the bar bottom. For example, with touchSlop 200, strip 44 and arrow
            // height 61, the top is (244-61)/2 = 91 and the bottom (244+61)/2 = 152, centred on
            // 122, midway between 44 and 200.
            this.rightArrowRect = new Rect(ImeGlobals.paddingTop - halfWidth - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight - arrowHeight >> 1, ImeGlobals.paddingTop - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight + arrowHeight >> 1);
            this.leftArrowRect = new Rect(ImeGlobals.paddingTop - arrowWidth - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight - arrowHeight >> 1, ImeGlobals.paddingTop - halfWidth - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight + arrowHeight >> 1);
            // Touch zones span the full height from strip to bottom, and the left zone starts one
            // more layoutType to the left, so they are larger than the drawn arrows.
            this.rightZoneRect = new Rect(ImeGlobals.paddingTop - halfWidth - ImeGlobals.layoutType, exitBGHotHeight, ImeGlobals.paddingTop, ImeGlobals.touchSlop);
            this.leftZoneRect = new Rect(ImeGlobals.paddingTop - arrowWidth - 2 * ImeGlobals.layoutType, exitBGHotHeight, ImeGlobals.paddingTop - halfWidth - ImeGlobals.layoutType, ImeGlobals.touchSlop);
        }
        else {
            this.rightArrowRect.set(ImeGlobals.paddingTop - (arrowWidth >> 1) - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight - arrowHeight >> 1, ImeGlobals.paddingTop - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight + arrowHeight >> 1);
            this.leftArrowRect.set(ImeGlobals.paddingTop - arrowWidth - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight - arrowHeight >> 1, ImeGlobals.paddingTop - (arrowWidth >> 1) - ImeGlobals.layoutType, ImeGlobals.touchSlop + exitBGHotHeight + arrowHeight >> 1);
            this.rightZoneRect.set(ImeGlobals.paddingTop - (arrowWidth >> 1) - ImeGlobals.layoutType, exitBGHotHeight, ImeGlobals.paddingTop, ImeGlobals.touchSlop);
            this.leftZoneRect.set(ImeGlobals.paddingTop - arrowWidth - 2 * ImeGlobals.layoutType, exitBGHotHeight, ImeGlobals.paddingTop - (arrowWidth >> 1) - ImeGlobals.layoutType, ImeGlobals.touchSlop);
        }
        final int alpha = this.textPaint.getAlpha();
        int arrowAlpha;
        if (ImeSettings.hasFlag32) {
            arrowAlpha = 127;
        }
        else {
            arrowAlpha = 255;
        }
        this.textPaint.setAlpha(arrowAlpha);
        // One nine-patch sized across both arrows is drawn twice, each time clipped to one half.
        // The pair looks like one split button while each half shows its own pressed state: zone 4
        // for left, zone 3 for right.
        final Rect rect = new Rect(this.leftArrowRect);
        rect.right = this.rightArrowRect.right;
        canvas.save();
        canvas.clipRect(this.leftArrowRect);
        NinePatch ninePatch;
        if (this.pressedZone == 4) {
            ninePatch = this.pressedArrowPatch;
        }
        else {
            ninePatch = this.normalArrowPatch;
        }
        ninePatch.draw(canvas, rect, this.textPaint);
        canvas.restore();
        canvas.save();
        canvas.clipRect(this.rightArrowRect);
        NinePatch ninePatch2;
        if (this.pressedZone == 3) {
            ninePatch2 = this.pressedArrowPatch;
        }
        else {
            ninePatch2 = this.normalArrowPatch;
        }
        ninePatch2.draw(canvas, rect, this.textPaint);
        canvas.restore();
        // The right arrow drops to alpha 63 once the cursor is at the last position, the same
        // bound handleRightArrow checks.
        if (this.barState.cursorPos >= this.barState.getCharCountForLength(this.barState.countNonSpace(s, s.length()))) {
            this.textPaint.setAlpha(63);
        }
        canvas.drawBitmap(this.rightArrowBitmap, (float)(this.rightArrowRect.centerX() - (this.rightArrowBitmap.getWidth() >> 1)), (float)(this.rightArrowRect.centerY() - (this.rightArrowBitmap.getHeight() >> 1)), this.textPaint);
        this.textPaint.setAlpha(arrowAlpha);
        // The left bound matches handleLeftArrow: the cursor character count when segments exist,
        // else 0.
        int cursorPosition = 0;
        if (!this.barState.hasNoSegments()) {
            cursorPosition = this.barState.getCursorCharCount();
        }
        if (this.barState.cursorPos <= cursorPosition) {
            this.textPaint.setAlpha(63);
        }
        canvas.drawBitmap(this.leftArrowBitmap, (float)(this.leftArrowRect.centerX() - (this.leftArrowBitmap.getWidth() >> 1)), (float)(this.leftArrowRect.centerY() - (this.leftArrowBitmap.getHeight() >> 1)), this.textPaint);
        this.textPaint.setAlpha(alpha);
    }

    /**
     * Paints the whole bar: background, icons, then text. It starts from a rect of width
     * paddingTop and height touchSlop, which updateLayout set earlier.
     */
    private final void drawInputBar(final Canvas canvas, final String s) {
        int exitBGHotHeight = 0;
        final Rect rect = new Rect(0, 0, ImeGlobals.paddingTop, ImeGlobals.touchSlop);
        // Natural bar width is the text width plus layoutType padding on each side.
        int barWidth = (int)(this.textPaint.measureText(s) + (ImeGlobals.layoutType << 1));
        if (this.hasExitBar) {
            exitBGHotHeight = this.getExitBGHotHeight();
        }
        // Expanded form: the background starts below the exit strip, and textFits compares the
        // natural width with one row's width, excluding the arrows.
        if (this.barState.symbolMode && ImeGlobals.configFlags[45]) {
            final int textLineWidth = this.getTextLineWidth();
            if (barWidth > textLineWidth) {
                this.textFits = false;
                barWidth = textLineWidth;
            }
            else {
                this.textFits = true;
            }
            rect.top = exitBGHotHeight;
        }
        else {
            // Compact form: the background is one text line plus padding tall, at the bar's
            // bottom, leaving the space above for the edit icon's overhang.
            rect.top = rect.bottom - this.textSize - (ImeGlobals.layoutType << 1);
            if (this.barState.symbolMode && this.editColor != 0) {
                barWidth += this.editBitmap.getWidth() + ImeGlobals.layoutType;
            }
            // The cap popupOffset - popupY is the same one updateLayout puts on paddingTop. When
            // the text fits, the right edge shrinks to the natural width; otherwise it stays at
            // paddingTop.
            if (barWidth > ImeGlobals.popupOffset - ImeGlobals.popupY) {
                this.textFits = false;
                barWidth = ImeGlobals.popupOffset - ImeGlobals.popupY;
            }
            else {
                rect.right = barWidth;
                this.textFits = true;
            }
            // The background's right edge is pulled in so the edit icon overhangs its corner by
            // the icon offsets.
            if (this.barState.symbolMode && this.editColor != 0) {
                rect.right -= ImeGlobals.layoutType + this.getEditBmpWidthOffset();
            }
        }
        // With backColor 0 the skin style, if any, paints the background; otherwise a solid fill
        // is drawn with a one-pixel border in strokeColor.
        if (this.backColor == 0) {
            if (this.backgroundStyle != null) {
                this.backgroundStyle.drawWithState(canvas, this.textPaint, rect, false, (byte)0);
            }
        }
        else {
            this.textPaint.setColor(this.backColor);
            this.textPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, this.textPaint);
            // Shrinking by one pixel keeps the stroke's right and bottom edges inside the rect;
            // the edges are restored afterwards.
            --rect.right;
            --rect.bottom;
            this.textPaint.setStyle(Paint.Style.STROKE);
            this.textPaint.setColor(this.strokeColor);
            canvas.drawRect(rect, this.textPaint);
            this.textPaint.setStyle(Paint.Style.FILL);
            ++rect.right;
            ++rect.bottom;
        }
        if (this.barState.symbolMode) {
            if (!ImeGlobals.configFlags[45]) {
                if (this.editColor != 0) {
                    // Compact symbolMode: the edit icon sits at the top right, raised above the
                    // background by the height offset. It is drawn at half alpha while the compose
                    // zone is pressed.
                    final int editTop = rect.top - this.getEditBmpHeightOffset();
                    final int editLeft = rect.right + this.getEditBmpWidthOffset() - this.editBitmap.getWidth();
                    this.textPaint.setColor(this.backColor);
                    canvas.drawBitmap(this.editBitmapBg, (float)editLeft, (float)editTop, this.textPaint);
                    this.textPaint.setColor(this.editColor);
                    final int alpha = this.textPaint.getAlpha();
                    if (this.pressedZone == 1) {
                        this.textPaint.setAlpha(127);
                    }
                    canvas.drawBitmap(this.editBitmap, (float)editLeft, (float)editTop, this.textPaint);
                    if (this.pressedZone == 1) {
                        this.textPaint.setAlpha(alpha);
                    }
                }
            }
            else {
                // Expanded form: the exit button bitmap sits at the top right, ending at the
                // strip's bottom, with its icon at half alpha while pressed; the arrows follow.
                if (this.hasExitBar) {
                    this.textPaint.setColor(this.backColor);
                    canvas.drawBitmap(this.exitBitmapBg, (float)(ImeGlobals.paddingTop - this.exitBitmapBg.getWidth()), (float)(exitBGHotHeight - this.exitBitmapBg.getHeight()), this.textPaint);
                    this.textPaint.setColor(this.foreColor);
                    final int exitAlpha = this.textPaint.getAlpha();
                    if (this.pressedZone == 2) {
                        this.textPaint.setAlpha(127);
                    }
                    canvas.drawBitmap(this.exitIconBitmap, (float)(ImeGlobals.paddingTop - this.exitBitmapBg.getWidth() + this.getExitBmpWidthOffset()), (float)(exitBGHotHeight - (this.exitBitmapBg.getHeight() + this.exitIconBitmap.getHeight() >> 1)), this.textPaint);
                    if (this.pressedZone == 2) {
                        this.textPaint.setAlpha(exitAlpha);
                    }
                }
                this.drawArrows(canvas, s);
            }
        }
        // foreColor 0 means init found no text style, so only the background and icons are drawn.
        if (this.foreColor == 0) {
            return;
        }
        // Text area: in the expanded form it starts below the strip and marker and ends at
        // barWidth minus padding. In compact form with the edit icon it stops before the icon;
        // otherwise it is inset by padding.
        if (this.barState.symbolMode && ImeGlobals.configFlags[45]) {
            rect.top = exitBGHotHeight + this.cursorBitmap.getHeight();
            rect.right = barWidth - ImeGlobals.layoutType;
        }
        else if (this.barState.symbolMode && this.editColor != 0) {
            rect.right += this.getEditBmpWidthOffset() - this.editBitmap.getWidth();
        }
        else {
            rect.right -= ImeGlobals.layoutType;
        }
        rect.left += ImeGlobals.layoutType;
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(this.foreColor);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        // Cleared before the text drawers run, so both describe only this frame; the drawers fill
        // them in again as needed.
        this.hiddenCharCount = 0;
        this.hotRect = null;
        if (this.barState.symbolMode && ImeGlobals.configFlags[45]) {
            this.drawMultiLine(canvas, rect, s, exitBGHotHeight);
        }
        else {
            this.drawTextWithCursor(canvas, rect, s);
        }
    }
    
    /**
     * Arrow height is 29 units when only one row fits and 41 otherwise, scaled by scaleY; it is 0
     * when no row fits. At scaleY 1.5 that gives 43 or 61.
     */
    private final int getArrowHeight() {
        final int lineCount = (this.hasExitBar ? (ImeGlobals.touchSlop - this.getExitBGHotHeight()) : ImeGlobals.touchSlop) / this.lineHeight;
        if (lineCount > 0) {
            int baseHeight;
            if (lineCount == 1) {
                baseHeight = 29;
            }
            else {
                baseHeight = 41;
            }
            return (int)(ImeGlobals.scaleY * baseHeight);
        }
        return 0;
    }

    /**
     * 62 units scaled by scaleY, rounded down to an even number so the two arrows split it
     * exactly. At scaleY 1.5, 93 becomes 92, giving halves of 46.
     */
    private final int getArrowWidth() {
        final int width = (int)(ImeGlobals.scaleY * 62.0f);
        if (width % 2 != 0) {
            return width - 1;
        }
        return width;
    }

    /**
     * Vertical overhang of the edit icon above the background, stepped by scaleY thresholds of 2,
     * 1.5 and 1.
     */
    private final int getEditBmpHeightOffset() {
        if (ImeGlobals.scaleY >= 2.0f) {
            return 8;
        }
        if (ImeGlobals.scaleY >= 1.5f) {
            return 5;
        }
        if (ImeGlobals.scaleY >= 1.0f) {
            return 3;
        }
        return 3;
    }

    /**
     * Horizontal overhang of the edit icon past the background's right edge, stepped by the same
     * scaleY thresholds.
     */
    private final int getEditBmpWidthOffset() {
        if (ImeGlobals.scaleY >= 2.0f) {
            return 11;
        }
        if (ImeGlobals.scaleY >= 1.5f) {
            return 7;
        }
        if (ImeGlobals.scaleY >= 1.0f) {
            return 5;
        }
        return 3;
    }

    /**
     * Height of the exit strip: a stepped value per scale, but never less than the exit background
     * bitmap's height. exitBitmapBg must already be loaded by init.
     */
    private final int getExitBGHotHeight() {
        int height;
        if (ImeGlobals.scaleY >= 2.0f) {
            height = 57;
        }
        else if (ImeGlobals.scaleY >= 1.5f) {
            height = 44;
        }
        else if (ImeGlobals.scaleY >= 1.0f) {
            height = 29;
        }
        else {
            height = 22;
        }
        return Math.max(height, this.exitBitmapBg.getHeight());
    }

    /**
     * Width of the exit button's touch area, using the same stepping and the same bitmap minimum.
     */
    private final int getExitBGHotWidth() {
        int width;
        if (ImeGlobals.scaleY >= 2.0f) {
            width = 122;
        }
        else if (ImeGlobals.scaleY >= 1.5f) {
            width = 92;
        }
        else if (ImeGlobals.scaleY >= 1.0f) {
            width = 62;
        }
        else {
            width = 46;
        }
        return Math.max(width, this.exitBitmapBg.getWidth());
    }

    /**
     * Horizontal inset of the exit icon inside its background bitmap.
     */
    private final int getExitBmpWidthOffset() {
        if (ImeGlobals.scaleY >= 2.0f) {
            return 23;
        }
        if (ImeGlobals.scaleY >= 1.5f) {
            return 17;
        }
        if (ImeGlobals.scaleY >= 1.0f) {
            return 11;
        }
        return 9;
    }
    
    /**
     * Width of one text row in the expanded form: the bar's maximum width, popupOffset - popupY,
     * minus the arrow pair and padding on both sides. For example, 720, minus 92, minus 8 gives
     * 620.
     */
    private final int getTextLineWidth() {
        return ImeGlobals.popupOffset - ImeGlobals.popupY - this.getArrowWidth() - (ImeGlobals.layoutType << 1);
    }

    /**
     * Chooses how many wrapped rows the expanded form may use and whether the exit strip fits
     * above the keyboard.
     */
    private final int computeMaxLines() {
        int maxLines;
        if (ImeGlobals.isLocked) {
            maxLines = 3;
        }
        else {
            maxLines = 2;
        }
        final int candidateOffset = this.barHost.getInputOffset();
        final int exitBGHotHeight = this.getExitBGHotHeight();
        // Starts at 3 rows when ImeGlobals.isLocked is set, else 2. It drops one row while rows
        // plus one spare row, the input offset and the strip reach past keyPosY, and never goes
        // below 1.
        for (; maxLines > 1 && (maxLines + 1) * this.lineHeight + candidateOffset + exitBGHotHeight > ImeGlobals.keyPosY; --maxLines) {}
        // The exit strip is kept only if the final count passes the same test. With lineHeight 50,
        // offset 100, strip 44 and keyPosY 250, two rows need 294, so one row is used; 244 fits,
        // so the strip stays. At keyPosY 240 the strip is dropped.
        this.hasExitBar = (maxLines + 1) * this.lineHeight + candidateOffset + exitBGHotHeight <= ImeGlobals.keyPosY;
        return maxLines;
    }

    /**
     * Recomputes the bar size and, in the expanded form, the wrapped rows. It writes touchSlop as
     * the height and paddingTop as the width, which draw and updatePopupPosition read. It has to
     * run after text or mode changes so that a draw matches them.
     */
    private final void updateLayout() {
        // The old height is kept so the host is refreshed only when the height really changes.
        final int touchSlop = ImeGlobals.touchSlop;
        final String composedText = this.barState.getComposedText(true);
        // Empty text collapses the bar to zero size and drops the rows.
        if (composedText == null || composedText.length() == 0) {
            ImeGlobals.touchSlop = 0;
            ImeGlobals.paddingTop = 0;
            if (this.lines != null) {
                this.lines.clear();
            }
        }
        else {
            // The expanded form uses 1.3 times the base size, so base 20 gives 26.
            if (ImeGlobals.configFlags[45] && this.barState.symbolMode) {
                this.textSize = (int)(1.3f * this.baseTextSize);
            }
            else {
                this.textSize = this.baseTextSize;
            }
            this.textPaint.setTextSize((float)this.textSize);
            if (this.barState.symbolMode && ImeGlobals.configFlags[45]) {
                final int computeMaxLines = this.computeMaxLines();
                final int textLineWidth = this.getTextLineWidth();
                if (this.lines == null) {
                    this.lines = new ArrayList<String>();
                }
                // Wrap the text into lines, shrinking the text size until it fits
                boolean shrink = false;
                do {
                    if (shrink) {
                        // Each shrink step removes 10% of the base size, at least 1 px, so base 20
                        // goes 26, 24, 22. lineHeight is not recomputed, so rows keep their height
                        // as the text shrinks.
                        this.textSize -= Math.max(1, (int)(0.1f * this.baseTextSize));
                        if (this.textSize <= 0) {
                            // If the size reaches zero, the expanded form is given up. The flag is
                            // cleared, the bar becomes one row tall and full width, the cursor
                            // moves to the end, and the host is refreshed if the height changed.
                            ImeGlobals.configFlags[45] = false;
                            ImeGlobals.touchSlop = this.lineHeight;
                            ImeGlobals.paddingTop = ImeGlobals.popupOffset - ImeGlobals.popupY;
                            this.textSize = this.baseTextSize;
                            this.textPaint.setTextSize((float)this.textSize);
                            this.barState.cursorPos = this.barState.countNonSpace(composedText, composedText.length());
                            this.barState.cursorPos = this.barState.getCharCountForLength(this.barState.cursorPos);
                            if (touchSlop != this.lineHeight && this.barHost != null) {
                                this.barHost.refreshHandView();
                            }
                            return;
                        }
                        this.textPaint.setTextSize((float)this.textSize);
                        shrink = false;
                    }
                    wrap: {
                        // A quick check: if the whole text is wider than all rows together, the
                        // wrap is skipped and shrinking starts.
                        if ((int)this.textPaint.measureText(composedText) <= textLineWidth * computeMaxLines) {
                            this.lines.clear();
                            // Height is rebuilt from zero, adding lineHeight for each row
                            // produced.
                            ImeGlobals.touchSlop = 0;
                            final StringBuffer sb = new StringBuffer(composedText);
                            int lastCodeLength = this.barState.getLastCodeLength();
                            final int lastSegLength = this.barState.getLastSegLength();
                            // Each pass fills one row while the remaining text plus padding is
                            // wider than a row.
                            while ((int)this.textPaint.measureText(sb.toString()) + (ImeGlobals.layoutType << 1) > textLineWidth) {
                                final StringBuffer lineText = new StringBuffer();
                                int lineWidth = ImeGlobals.layoutType << 1;
                                while (sb.length() > 0) {
                                    // lastCodeLength counts down as characters leave the buffer.
                                    // When it reaches 0, the last segment starts at the buffer
                                    // front and is moved as one piece, so it never splits across
                                    // rows. A segment too wide for any row ends the wrap and
                                    // forces a shrink.
                                    if (lastCodeLength == 0) {
                                        final String substring = sb.substring(lastCodeLength, lastSegLength);
                                        final int segmentWidth = (int)this.textPaint.measureText(substring);
                                        if (segmentWidth + (ImeGlobals.layoutType << 1) > textLineWidth) {
                                            break wrap;
                                        }
                                        lineWidth += segmentWidth;
                                        if (lineWidth > textLineWidth) {
                                            break;
                                        }
                                        lineText.append(substring);
                                        sb.delete(lastCodeLength, lastSegLength);
                                    }
                                    final char ch = sb.charAt(0);
                                    lineWidth += (int)this.textPaint.measureText(String.valueOf(ch));
                                    if (lineWidth > textLineWidth) {
                                        break;
                                    }
                                    lineText.append(ch);
                                    sb.deleteCharAt(0);
                                    --lastCodeLength;
                                }
                                this.lines.add(lineText.toString());
                                ImeGlobals.touchSlop += this.lineHeight;
                            }
                            // Whatever remains after the full rows becomes the final row.
                            if (sb.length() >= 0) {
                                this.lines.add(sb.toString());
                                ImeGlobals.touchSlop += this.lineHeight;
                            }
                            // If the rows fit, continue goes to the loop test with shrink still
                            // false, which ends the loop; too many rows fall through to shrink.
                            if (this.lines.size() <= computeMaxLines) {
                                continue;
                            }
                        }
                    }
                    shrink = true;
                } while (shrink);
                // The exit strip's height sits on top of the rows, and the expanded bar always
                // takes the maximum width.
                if (this.hasExitBar) {
                    ImeGlobals.touchSlop += this.getExitBGHotHeight();
                }
                ImeGlobals.paddingTop = ImeGlobals.popupOffset - ImeGlobals.popupY;
            }
            else {
                // Compact form: one line plus padding tall, plus the edit icon's overhang in
                // symbolMode. The width is the text plus padding, plus the icon in symbolMode,
                // capped at the maximum bar width.
                ImeGlobals.touchSlop = this.baseTextSize + (ImeGlobals.layoutType << 1);
                if (this.barState.symbolMode) {
                    ImeGlobals.touchSlop += this.getEditBmpHeightOffset();
                }
                ImeGlobals.paddingTop = (int)this.textPaint.measureText(composedText) + (ImeGlobals.layoutType << 1);
                if (this.barState.symbolMode) {
                    ImeGlobals.paddingTop += this.editBitmap.getWidth() + ImeGlobals.layoutType;
                }
                if (ImeGlobals.paddingTop > ImeGlobals.popupOffset - ImeGlobals.popupY) {
                    ImeGlobals.paddingTop = ImeGlobals.popupOffset - ImeGlobals.popupY;
                }
            }
        }
        // updatePopupPosition offsets the popup by this height, so the host is refreshed whenever
        // the height changes.
        if (touchSlop != ImeGlobals.touchSlop && this.barHost != null) {
            this.barHost.refreshHandView();
        }
    }

    /**
     * Only while keymapState reports a press does the controller finish composing (with argument
     * 4) and update; otherwise this does nothing.
     */
    private final void pushCursorUpdate() {
        if (this.barHost.keymapState.isPressed()) {
            this.barHost.finishComposing(4);
            this.barHost.update();
        }
    }

    /**
     * Marks the next run() as a popup reposition rather than a blink tick, and queues it on the
     * view's thread to run after the current event.
     */
    private final void requestRedraw() {
        this.pendingRedraw = true;
        this.post((Runnable)this);
    }

    /**
     * Called on an arrow press in the expanded form. It records the press time and schedules run()
     * after 600 ms; if the arrow is still held by then, run() starts auto-repeat.
     */
    private final void startBlink() {
        if (this.barState.symbolMode && ImeGlobals.configFlags[45]) {
            this.blinkStartTime = System.currentTimeMillis();
            this.postDelayed(this, 600L);
        }
    }

    private final void createPopup() {
        // The popup wraps this view at zero size; updatePopupPosition gives it the real size.
        this.popupWindow = new PopupWindow((View)this, 0, 0);
        // Touches reaching the popup go to the screen layer's gesture recognizer first; when it
        // returns true, the event is not passed on to this view.
        this.popupWindow.setTouchInterceptor((View.OnTouchListener)new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                return InputBarView.this.imeService.screenLayerManager.gestureRecognizer.onTouchEvent(motionEvent);
            }
        });
        this.popupWindow.setAnimationStyle(0);
        // The popup starts untouchable; setVisiableAndShowInputBar makes it touchable only in
        // symbolMode.
        this.popupWindow.setTouchable(false);
        this.popupWindow.setBackgroundDrawable(null);
        // With clipping off, the popup may extend past the screen edges.
        this.popupWindow.setClippingEnabled(false);
    }

    /**
     * Places the popup against the controller's current view. x comes from popupY, and y sits the
     * bar height plus the input offset above the anchor; the size is paddingTop by touchSlop.
     * Nothing happens without a view.
     */
    private final void updatePopupPosition() {
        if (this.popupWindow != null && this.barHost != null) {
            final View currentView = this.barHost.getCurrentView();
            if (currentView != null) {
                final int offsetY = -(ImeGlobals.touchSlop + this.barHost.getInputOffset());
                this.popupWindow.update(currentView, ImeGlobals.popupY, offsetY, ImeGlobals.paddingTop, ImeGlobals.touchSlop);
            }
        }
    }

    public final void dismissInputBar() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    /**
     * Clears the composer's dirty flag and paints the bar. Empty text, or symbolMode with no edit
     * bitmap loaded, clears the expanded flag instead. In the expanded form with no arrow press
     * pending, a blink tick is scheduled; run() removes queued copies of itself, so repeated draws
     * do not stack ticks.
     */
    @Override
    public final void draw(final Canvas canvas) {
        this.barState.dirty = false;
        final String composedText = this.barState.getComposedText(true);
        if (composedText != null && composedText.length() != 0) {
            if (this.barState.symbolMode && this.editBitmap == null) {
                ImeGlobals.configFlags[45] = false;
            }
            else {
                this.drawInputBar(canvas, composedText);
                if (ImeGlobals.configFlags[45] && this.barState.symbolMode) {
                    if (this.blinkStartTime == 0L) {
                        this.postDelayed((Runnable)this, 600L);
                    }
                }
            }
        }
        else {
            ImeGlobals.configFlags[45] = false;
        }
    }

    /**
     * Moves the cursor one step left unless it is already at the editable start: the cursor
     * character count when segments exist, else 0. On a move it tells the controller, redraws and
     * reports the new position. The return value lets run() choose between 200 ms repeats and the
     * 600 ms blink.
     */
    public final boolean handleLeftArrow() {
        int minCursorPos;
        if (this.barState.hasNoSegments()) {
            minCursorPos = 0;
        }
        else {
            minCursorPos = this.barState.getCursorCharCount();
        }
        final boolean canMove = this.barState.cursorPos > minCursorPos;
        if (canMove) {
            --this.barState.cursorPos;
            this.pushCursorUpdate();
            this.invalidate();
            ImeGlobals.notifyEvent3((byte)18, (byte)12, (byte)this.barState.cursorPos);
        }
        return canMove;
    }

    /**
     * The upper bound is getCharCountForLength of the non-space count of the whole text, the same
     * bound drawArrows uses to dim the right arrow.
     */
    public final boolean handleRightArrow() {
        final String composedText = this.barState.getComposedText(true);
        final boolean canMove = this.barState.cursorPos < this.barState.getCharCountForLength(this.barState.countNonSpace(composedText, composedText.length()));
        if (canMove) {
            ++this.barState.cursorPos;
            this.pushCursorUpdate();
            this.invalidate();
            ImeGlobals.notifyEvent3((byte)18, (byte)13, (byte)this.barState.cursorPos);
        }
        return canMove;
    }
    
    /**
     * Loads text size, colours, bitmaps and nine-patches from the skin, and resets the bar to zero
     * size. It returns early when ImeGlobals.imeHelper is null. It must run before drawing in
     * symbolMode, since the exit strip, row height and touch mapping use the bitmaps it loads.
     */
    public final void init() {
        this.inputConfig = ImeGlobals.imeHelper;
        if (this.inputConfig == null) {
            return;
        }
        this.barState.dirty = true;
        this.barState.updateSmartMode();
        // With custom colours, text, background and border colours come from SkinTheme.settings
        // instead of style entries, and are dimmed when ImeSettings.hasFlag32 is set.
        final boolean customColors = SkinTheme.skinStyle > 1 && SkinTheme.settings.hasFlag(256);
        final CharStyle charStyle = SkinTheme.skinManager.getEntry(this.inputConfig.marginTop);
        if (charStyle != null) {
            this.baseTextSize = charStyle.textSize;
            this.textSize = this.baseTextSize;
            // Compact row height is the base size plus padding on both sides; symbolMode replaces
            // it below.
            this.lineHeight = this.baseTextSize + (ImeGlobals.layoutType << 1);
            if (this.barState.symbolMode) {
                // Bitmaps and nine-patches are reloaded only when the skin's cursor bitmap differs
                // from the one held, so the first init or a skin change reloads them.
                if (this.cursorBitmap == null || this.cursorBitmap != SkinTheme.getPageBitmap((byte)24)) {
                    this.cursorBitmap = SkinTheme.getPageBitmap((byte)24);
                    this.exitBitmapBg = SkinTheme.getPageBitmap((byte)22);
                    this.editBitmapBg = SkinTheme.getPageBitmap((byte)21);
                    this.exitIconBitmap = SkinTheme.getPageBitmap((byte)20);
                    this.editBitmap = SkinTheme.getPageBitmap((byte)19);
                    final Bitmap decodeResource = BitmapFactory.decodeResource(this.getResources(), R.drawable.inputbar_highlight);
                    this.highlightPatch = new NinePatch(decodeResource, decodeResource.getNinePatchChunk(), (String)null);
                    this.leftArrowBitmap = SkinTheme.getPageBitmap((byte)5);
                    this.rightArrowBitmap = SkinTheme.getPageBitmap((byte)6);
                    final Bitmap decodeResource2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.inputbar_arrow_normal);
                    this.normalArrowPatch = new NinePatch(decodeResource2, decodeResource2.getNinePatchChunk(), (String)null);
                    final Bitmap decodeResource3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.inputbar_arrow_pressed);
                    this.pressedArrowPatch = new NinePatch(decodeResource3, decodeResource3.getNinePatchChunk(), (String)null);
                }
                if (this.cursorBitmap != null) {
                    // With base 20, a 12 px marker and layoutType 4, this gives 26 + 12 + 12 = 50.
                    this.lineHeight = (int)(this.baseTextSize * 1.3f) + this.cursorBitmap.getHeight() + ImeGlobals.layoutType * 3;
                }
            }
            if (customColors) {
                this.foreColor = SkinTheme.settings.offsetY;
                this.backColor = SkinTheme.settings.offsetX;
                this.strokeColor = SkinTheme.settings.angle;
                if (ImeSettings.hasFlag32) {
                    this.foreColor = CharStyle.dimColor(this.foreColor);
                    this.backColor = CharStyle.dimColor(this.backColor);
                    this.strokeColor = CharStyle.dimColor(this.strokeColor);
                }
            }
            else {
                this.foreColor = charStyle.textColor;
            }
            this.textPaint.setTextSize((float)this.textSize);
            // Measured at the size just set on the paint; adding 1 before truncation rounds the
            // width up.
            this.ellipsisWidth = (byte)(int)(this.textPaint.measureText("..") + 1.0f);
        }
        else {
            // With no style, foreColor stays 0, so drawInputBar paints only the background.
            this.foreColor = 0;
        }
        if (customColors) {
            this.backgroundStyle = null;
        }
        else {
            // Without custom colours, the background fill and border come from the marginLeft
            // entry. If that entry is missing, both colours are 0 and nothing is painted behind
            // the text.
            this.backgroundStyle = SkinTheme.skinManager.getEntry(this.inputConfig.marginLeft);
            if (this.backgroundStyle != null) {
                this.backColor = this.backgroundStyle.textColor;
                this.strokeColor = this.backgroundStyle.shadowColor;
            }
            else {
                this.backColor = 0;
                this.strokeColor = 0;
            }
        }
        // Colour for the selected text, derived from the background colour.
        this.textColor = SkinTheme.lookupColor(this.backColor);
        this.cursorColor = -1;
        this.selectionColor = 0;
        // Edit icon colour: the marginBottom entry's text colour when it is a distinct entry, or
        // foreColor with custom colours. The same entry as the text yields foreColor. A missing
        // entry or a zero colour gives 0, which hides the edit icon.
        final CharStyle editStyle = SkinTheme.skinManager.getEntry(this.inputConfig.marginBottom);
        if (editStyle != null) {
            if (this.inputConfig.marginBottom != this.inputConfig.marginTop) {
                if (editStyle.textColor == 0) {
                    this.editColor = 0;
                }
                else {
                    int editColor;
                    if (!customColors) {
                        editColor = editStyle.textColor;
                    }
                    else {
                        editColor = this.foreColor;
                    }
                    this.editColor = editColor;
                }
            }
            else {
                this.editColor = this.foreColor;
            }
        }
        else {
            this.editColor = 0;
        }
        // The bar has no area until updateLayout runs again.
        ImeGlobals.touchSlop = 0;
        ImeGlobals.paddingTop = 0;
    }

    public final boolean isInputBarShowing() {
        return this.popupWindow != null && this.popupWindow.isShowing();
    }
    
    /**
     * Handles touches only in symbolMode; otherwise it returns the View's own result. Down picks a
     * zone from the last drawn frame, and up acts on that zone using the release coordinates.
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        final boolean onTouchEvent = super.onTouchEvent(motionEvent);
        if (!this.barState.symbolMode) {
            return onTouchEvent;
        }
        final String composedText = this.barState.getComposedText(true);
        final int x = (int)motionEvent.getX();
        final int y = (int)motionEvent.getY();
        switch (motionEvent.getAction()) {
            // Down in the expanded form checks zones in order: right arrow, left arrow,
            // highlighted segment, exit area. Arrow presses also start the hold timer.
            case 0: {
                if (ImeGlobals.configFlags[45]) {
                    if (this.rightZoneRect != null && this.rightZoneRect.contains(x, y)) {
                        this.pressedZone = 3;
                        this.invalidate();
                        this.startBlink();
                        return true;
                    }
                    if (this.leftZoneRect != null && this.leftZoneRect.contains(x, y)) {
                        this.pressedZone = 4;
                        this.invalidate();
                        this.startBlink();
                        return true;
                    }
                    if (this.hotRect != null && this.hotRect.contains(x, y)) {
                        this.pressedZone = 5;
                        this.invalidate();
                        return true;
                    }
                    // The exit area is a top-right box getExitBGHotWidth wide and one exit strip
                    // tall, and is tested only while the strip is shown.
                    if (this.hasExitBar && x >= ImeGlobals.paddingTop - this.getExitBGHotWidth() && x <= ImeGlobals.paddingTop && y >= 0 && y <= this.getExitBGHotHeight()) {
                        this.pressedZone = 2;
                        this.invalidate();
                        return true;
                    }
                }
                // Taps right of the text are consumed as zone 0, so release does nothing: past the
                // row width in the expanded form, or past the text plus three edit-icon widths in
                // compact form.
                if (this.textFits) {
                    final int textWidth = (int)this.textPaint.measureText(composedText);
                    if (x >= (ImeGlobals.configFlags[45] ? this.getTextLineWidth() - ImeGlobals.layoutType : textWidth + 3 * this.editBitmap.getWidth())) {
                        this.pressedZone = 0;
                        return true;
                    }
                }
                else if (ImeGlobals.configFlags[45]) {
                    // Row number, counted from 1, is the ceiling of y below the strip divided by
                    // lineHeight, with a minimum of 1. With a 44 px strip, lineHeight 50 and y =
                    // 120, ceil(1.52) gives row 2.
                    int row = (int)Math.ceil((double)(y - (this.hasExitBar ? this.getExitBGHotHeight() : 0)) / this.lineHeight);
                    if (row <= 0) {
                        row = 1;
                    }
                    if (this.lines == null || this.lines.size() < row) {
                        this.pressedZone = 0;
                        return true;
                    }
                    this.textPaint.measureText(this.lines.get(row - 1));
                    if (x >= this.getTextLineWidth() - ImeGlobals.layoutType) {
                        this.pressedZone = 0;
                        return true;
                    }
                }
                else if (this.hiddenCharCount > 0 && new Rect(0, 0, (int)this.textPaint.measureText(".."), ImeGlobals.touchSlop).contains(x, y)) {
                    this.pressedZone = 0;
                    return true;
                }
                // Any other tap is the compose zone; the redraw shows the edit icon pressed.
                this.pressedZone = ZONE_COMPOSE;
                this.invalidate();
                return true;
            }
            case 1: {
                // The zone is taken and cleared. continuing is true when auto-repeat already moved
                // the cursor, so release does not add one more step; the timer state goes back to
                // idle.
                final byte pressedZone = this.pressedZone;
                this.pressedZone = 0;
                final boolean continuing = this.blinkStartTime == -1L;
                this.blinkStartTime = 0L;
                switch (pressedZone) {
                    case ZONE_COMPOSE: {
                        // The old position is kept to detect a change, and the editable start is
                        // the lowest cursor allowed.
                        final int cursorPos = this.barState.cursorPos;
                        int cursorPosition;
                        if (this.barState.hasNoSegments()) {
                            cursorPosition = 0;
                        }
                        else {
                            cursorPosition = this.barState.getCursorCharCount();
                        }
                        if (!this.textFits) {
                            if (ImeGlobals.configFlags[45]) {
                                // Same row formula as on down, here also clamped to the rows that
                                // exist.
                                int row = (int)Math.ceil((double)(y - (this.hasExitBar ? this.getExitBGHotHeight() : 0)) / this.lineHeight);
                                if (row <= 0) {
                                    row = 1;
                                }
                                else if (row > this.lines.size()) {
                                    row = this.lines.size();
                                }
                                int count = 0;
                                // Non-space characters in the rows above the tapped one are
                                // counted first.
                                for (int k = 0; k < row - 1; ++k) {
                                    count += this.barState.countNonSpace(this.lines.get(k), this.lines.get(k).length());
                                }
                                final String line = this.lines.get(row - 1);
                                int lineWidth = (int)this.textPaint.measureText(line);
                                if (x >= this.getTextLineWidth() - ImeGlobals.layoutType) {
                                    this.invalidate();
                                    return true;
                                }
                                // Scanning from the row's end, each character's width is
                                // subtracted to get its left edge. The first character whose left
                                // edge is at or left of x gets the cursor placed before it. For
                                // "abc" at 10 px each and x = 15, 'c' starts at 20, too far right,
                                // and 'b' starts at 10, so the cursor goes after 'a'.
                                if (x < lineWidth) {
                                    for (int k = 0; k < line.length(); ++k) {
                                        final int offset = line.length() - 1 - k;
                                        lineWidth -= (int)this.textPaint.measureText(String.valueOf(line.charAt(offset)));
                                        if (x >= lineWidth) {
                                            count += this.barState.countNonSpace(line, offset);
                                            break;
                                        }
                                    }
                                }
                                else {
                                    count += this.barState.countNonSpace(line, line.length());
                                }
                                // The non-space count is turned into cursorPos units by
                                // getCharCountForLength.
                                this.barState.cursorPos = this.barState.getCharCountForLength(count);
                            }
                            else {
                                if (this.hiddenCharCount > 0 && new Rect(0, 0, (int)this.textPaint.measureText(".."), ImeGlobals.touchSlop).contains(x, y)) {
                                    this.invalidate();
                                    return true;
                                }
                                int charRight;
                                if (this.hiddenCharCount > 0) {
                                    charRight = (int)this.textPaint.measureText("..");
                                }
                                else {
                                    charRight = 0;
                                }
                                String visible;
                                if (this.hiddenCharCount > 0) {
                                    visible = composedText.substring(this.hiddenCharCount);
                                }
                                else {
                                    visible = composedText;
                                }
                                // Starts from the non-space count of the hidden characters, then
                                // walks the visible ones from the ".." edge until a right edge
                                // passes x. With a 12 px ".." and "xyz" at 10 px each, x = 25
                                // passes 22 but not 32, so the cursor goes before 'y'.
                                this.barState.cursorPos = this.hiddenCharCount > 0 ? this.barState.countNonSpace(composedText, this.hiddenCharCount) : 0;
                                int index = 0;
                                while (true) {
                                    if (index >= visible.length()) {
                                        this.barState.cursorPos += this.barState.countNonSpace(visible, visible.length());
                                        break;
                                    }
                                    charRight += (int)this.textPaint.measureText(String.valueOf(visible.charAt(index)));
                                    if (x >= charRight) {
                                        ++index;
                                        continue;
                                    }
                                    this.barState.cursorPos += this.barState.countNonSpace(visible, index);
                                    break;
                                }
                                this.barState.cursorPos = this.barState.getCharCountForLength(this.barState.cursorPos);
                            }
                        }
                        else {
                            // When the whole text fits, the same backward scan runs over all of
                            // it. A tap left of the first character still picks offset 0, and a
                            // tap past the end places the cursor after the last character.
                            int textWidth = (int)this.textPaint.measureText(composedText);
                            if (x >= (ImeGlobals.configFlags[45] ? this.getTextLineWidth() - ImeGlobals.layoutType : textWidth + 3 * this.editBitmap.getWidth())) {
                                this.invalidate();
                                return true;
                            }
                            int offset = -1;
                            if (x < textWidth) {
                                for (int k = 0; k < composedText.length(); ++k) {
                                    final int charIndex = composedText.length() - 1 - k;
                                    textWidth -= (int)this.textPaint.measureText(String.valueOf(composedText.charAt(charIndex)));
                                    if (x >= textWidth || k == composedText.length() - 1) {
                                        offset = charIndex;
                                        break;
                                    }
                                }
                            }
                            else {
                                offset = composedText.length();
                            }
                            if (offset >= 0) {
                                this.barState.cursorPos = this.barState.countNonSpace(composedText, offset);
                                this.barState.cursorPos = this.barState.getCharCountForLength(this.barState.cursorPos);
                            }
                        }
                        // The cursor is never left before the editable start.
                        if (this.barState.cursorPos < cursorPosition) {
                            this.barState.cursorPos = cursorPosition;
                        }
                        if (cursorPos != this.barState.cursorPos) {
                            ImeGlobals.notifyEvent3((byte)18, (byte)14, (byte)this.barState.cursorPos);
                            this.pushCursorUpdate();
                        }
                        // The first compose-zone tap in compact form switches to the expanded
                        // form. Layout is recomputed into rows, and the popup is repositioned
                        // through requestRedraw.
                        if (!ImeGlobals.configFlags[45]) {
                            ImeGlobals.configFlags[45] = true;
                            this.updateLayout();
                            this.invalidate();
                            this.requestRedraw();
                            ImeGlobals.notifyEvent3((byte)18, (byte)9, (byte)2);
                            this.pushCursorUpdate();
                            return true;
                        }
                        this.invalidate();
                        return true;
                    }
                    // The exit button returns to compact form, resizes the bar and moves the
                    // cursor to the end of the text.
                    case EXIT_BTN: {
                        ImeGlobals.configFlags[45] = false;
                        this.updateLayout();
                        this.barState.cursorPos = this.barState.countNonSpace(composedText, composedText.length());
                        this.barState.cursorPos = this.barState.getCharCountForLength(this.barState.cursorPos);
                        this.invalidate();
                        this.requestRedraw();
                        ImeGlobals.notifyEvent3((byte)18, (byte)9, (byte)4);
                        return true;
                    }
                    // A released arrow moves the cursor one step unless auto-repeat already moved
                    // it during the hold.
                    case RIGHT_ARROW: {
                        if (!continuing) {
                            this.handleRightArrow();
                        }
                        this.invalidate();
                        return true;
                    }
                    case LEFT_ARROW: {
                        if (!continuing) {
                            this.handleLeftArrow();
                        }
                        this.invalidate();
                        return true;
                    }
                    // Releasing on the highlighted segment undoes it, resets
                    // ImeGlobals.selectionStart, and restarts mode input. Because the text
                    // changed, the bar is re-laid out and repositioned.
                    case SEGMENT_AREA: {
                        this.barState.undoSegment();
                        ImeGlobals.notifyEvent3((byte)18, (byte)9, (byte)1);
                        ImeGlobals.selectionStart = 0;
                        this.barHost.startModeInput(null);
                        this.barHost.update();
                        this.pushCursorUpdate();
                        this.updateLayout();
                        this.invalidate();
                        this.requestRedraw();
                        return true;
                    }
                    default: {
                        return true;
                    }
                }
            }
            // Moves and other actions fall back to the View's own handling.
            default: {
                return onTouchEvent;
            }
        }
    }

    @Override
    public final void run() {
        // A pending request from requestRedraw only repositions the popup; the blink chain is left
        // alone.
        if (this.pendingRedraw) {
            this.updatePopupPosition();
            this.pendingRedraw = false;
        }
        else {
            // Removing queued copies first keeps a single tick chain alive, however many draws or
            // presses posted this.
            this.removeCallbacks((Runnable)this);
            if (ImeGlobals.configFlags[45] && this.barState.symbolMode) {
                this.cursorVisible = !this.cursorVisible;
                boolean moved = false;
                // Auto-repeat starts once an arrow has been held more than 600 ms; blinkStartTime
                // then becomes -1 and each tick moves the cursor in the held arrow's direction.
                if (this.blinkStartTime == -1L || (this.blinkStartTime > 0L && System.currentTimeMillis() - this.blinkStartTime > 600L)) {
                    this.blinkStartTime = -1L;
                    if (this.pressedZone == 3) {
                        moved = this.handleRightArrow();
                    }
                    else if (this.pressedZone == 4) {
                        moved = this.handleLeftArrow();
                    }
                }
                // With no move, only the cursor strip is repainted and the next tick comes in 600
                // ms. After a move the next tick comes in 200 ms; hitting the end makes the
                // handler return false, and ticking slows back to the blink rate. Outside the
                // expanded form nothing is reposted, so ticking stops.
                if (!moved) {
                    if (this.cursorRect != null) {
                        this.invalidate(this.cursorRect);
                    }
                    else {
                        this.invalidate();
                    }
                    this.postDelayed((Runnable)this, 600L);
                }
                else {
                    this.postDelayed((Runnable)this, 200L);
                }
            }
        }
    }

    /**
     * Hides the view. If the popup is showing in symbolMode, it stops taking touches and the
     * expanded form is left, with the same report as the exit button.
     */
    public final void setInvisiable4InputBar() {
        this.setVisibility(View.INVISIBLE);
        if (this.barState != null && this.barState.symbolMode && this.popupWindow != null && this.popupWindow.isShowing()) {
            if (this.popupWindow.isTouchable()) {
                this.popupWindow.setTouchable(false);
                this.popupWindow.update();
            }
            if (ImeGlobals.configFlags[45]) {
                ImeGlobals.configFlags[45] = false;
                ImeGlobals.notifyEvent3((byte)18, (byte)9, (byte)4);
            }
        }
    }
    
    /**
     * Shows the view and sizes the bar. The popup is shown only when the anchor view is attached
     * to a window and visible, and the host's hint is dismissed when it first appears. The popup
     * takes touches only in symbolMode, and is then positioned.
     */
    public final void setVisiableAndShowInputBar() {
        this.setVisibility(0);
        this.updateLayout();
        if (this.popupWindow != null) {
            if (!this.popupWindow.isShowing() && this.barHost != null) {
                final View currentView = this.barHost.getCurrentView();
                if (currentView != null && currentView.getWindowToken() != null && currentView.isShown()) {
                    this.popupWindow.showAtLocation(currentView, 0, 0, 0);
                    if (this.barHost != null) {
                        this.barHost.dismissHintIfOn();
                    }
                    final KeyboardOverlayController screenLayerManager = this.imeService.screenLayerManager;
                }
            }
            if (this.barState.symbolMode && !this.popupWindow.isTouchable()) {
                this.popupWindow.setTouchable(true);
            }
            this.updatePopupPosition();
        }
        this.invalidate();
    }
}
