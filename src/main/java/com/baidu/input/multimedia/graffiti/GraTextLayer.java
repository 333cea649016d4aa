/*
 * Lets the user type multi-line text with emoji image spans on a ruled or plain background, draw
 * pen strokes over it, and export everything as a JPEG. While editMode is true a GraEditTxt inside
 * a GraScroll takes the input; leaving edit mode calls refreshLayout, which records each line's
 * last offset and baseline in lineInfos and each emoji span's geometry in spanInfos, then paints
 * the text into contentBitmap through drawLineSpan. Strokes are drawn onto the view's main canvas
 * shifted up by scrollPos, and contentHeight follows the larger of the stroke extent and the
 * editor overflow. saveToFile re-renders background tile, ruled lines, strokes and text into a new
 * bitmap whose content is scaled to at most maxExportHeight pixels tall. writeExtra and readExtra
 * persist the text, lineInfos and backgroundIndex.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GraTextLayer extends GrafPenTool {

    /**
     * Background drawables indexed by backgroundIndex; filled by applyBackground and applied with
     * setBackgroundResource wherever the index changes.
     */
    int[] backgroundResIds;
    /**
     * Tile drawables, parallel to backgroundResIds, that saveToFile repeats under the exported
     * content.
     */
    int[] toolIconResIds;
    /**
     * Canvas-sized bitmap that holds the rendered text once the editor is hidden; built by
     * createBitmaps and recycled on tool reset, state reset and destroy.
     */
    protected Bitmap contentBitmap;
    protected Canvas contentCanvas;
    private Paint fillPaint;
    /**
     * Hit rectangles of the background popup buttons, passed to drawIconRowAuto and hit-tested by
     * handleToolTwo.
     */
    private Rect[] toolButtonRects;
    private int[] toolButtonResIds;
    private int popupWidth;
    private int popupHeight;
    /**
     * Root-view colours indexed by backgroundIndex, parallel to backgroundResIds; each use is
     * guarded by a length check.
     */
    private final int[] backgroundColors;
    /**
     * True while the text editor is the active input; cleared by onActionOne and set again by
     * onActionThree and onToolSelected.
     */
    protected boolean editMode;
    /**
     * Cursor offset remembered whenever the editor is hidden; -1 means none, and showEditor
     * restores it only if it still fits in the text.
     */
    private int selectionPos;
    /**
     * Vertical position of the first ruled line, in unscaled pixels; set from outside through
     * setLineOffset.
     */
    private float lineOffset;
    /**
     * Distance between ruled lines; -1 means not yet supplied, and drawRepeatedLines draws nothing
     * until a value is set.
     */
    private float lineSpacing;
    /**
     * Selected background; index 0 is the only one that gets ruled lines.
     */
    private int backgroundIndex;
    private int paddingLeft;
    private int paddingRight;
    /**
     * One entry per text line as {offset of the line's last character, baseline y including the
     * editor's top padding}, in editor coordinates before scrolling.
     */
    private List<int[]> lineInfos;
    private RectF tempRect;
    /**
     * Export factor the line cache was last prepared for, compared in drawRepeatedLines.
     */
    private float scale;
    private GraEditTxt editText;
    private int markerWidth;
    private int markerHeight;
    private float markerSize;
    private Paint strokePaint;
    /**
     * How far the editor's height exceeds startOffset; one of the two inputs to contentHeight.
     */
    private int editorHeightDiff;
    private GraScroll scrollView;
    private GraffitiEditWatcher textWatcher;
    private Paint textPaint;
    /**
     * One ruled line, keyPosX wide, drawn once and stamped down the canvas; dropped by layoutPanel
     * so the next draw rebuilds it.
     */
    private Bitmap lineCache;
    private Canvas lineCacheCanvas;
    /**
     * One entry per emoji span as {start, inclusive end, x of start, x just after the span or -1
     * at text end, top of its line}, sorted by start.
     */
    private List<int[]> spanInfos;
    private Comparator<int[]> spanOrder;
    /**
     * Shared by every instance: emoji name to bitmap, loaded once by the first constructor and
     * looked up with the span's text as key.
     */
    static HashMap<String, Bitmap> bitmapCache;
    /**
     * Upper bound on the scaled content height of an exported image, before frame margins.
     */
    private static int maxExportHeight;
    /**
     * Reused for scaled emoji drawing during export to avoid allocating a Rect per span.
     */
    private Rect dstRect;
    private Rect srcRect;

    static {
        GraTextLayer.maxExportHeight = 1200;
    }

    public GraTextLayer(final Context context, final GrafView grafView) {
        super(context, grafView);
        this.backgroundColors = new int[] { -920846, -990269, -1447447, -9041, -526086 };
        this.editMode = true;
        this.selectionPos = -1;
        this.lineSpacing = -1.0f;
        this.backgroundIndex = 0;
        this.scale = 1.0f;
        // Placed after super because loading reads this.view, which the base constructor provides.
        this.loadEmojiBitmaps();
        // The field is always null in a fresh instance, so the comparator is created here.
        if (this.spanOrder == null) {
            this.initSpanComparator();
        }
        // Dimensions of the ruled-line dashes scale with screen density; for example scaleX 1.5
        // gives markerWidth 3, markerHeight 2 and markerSize 0.9.
        this.markerWidth = (int)(3.0f * ImeGlobals.scaleX / 1.5);
        this.markerHeight = (int)(2.0f * ImeGlobals.scaleX / 1.5);
        this.markerSize = 0.6f * ImeGlobals.scaleX;
        this.strokePaint = new Paint();
    }

    // Draws one text line, putting the emoji bitmaps of the image spans in place of their characters.
    private void drawLineSpan(final Canvas canvas, final String lineText, final String fullText, final int lineIndex, final int lineStart, final float factor, final Paint paint, final boolean onScreen, final int offsetX, final int offsetY) {
        String text = lineText;
        // Skips lines with no recorded baseline, which can happen when lineInfos is shorter than
        // the text being drawn.
        if (lineIndex >= this.lineInfos.size()) {
            return;
        }
        final int baseline = this.lineInfos.get(lineIndex)[1];
        float x;
        float y;
        // With spans present, the line is drawn in pieces: plain text runs with drawText and each
        // emoji as a bitmap; textStart and textX track the first undrawn character and where it
        // goes.
        if (this.spanInfos.size() > 0) {
            int textStart = lineStart;
            int textX = 0;
            for (int i = 0; i < this.spanInfos.size(); ++i) {
                final int[] array = this.spanInfos.get(i);
                final int spanStart = array[0];
                int spanEnd = array[1];
                // spanInfos is sorted by start, so once a span begins after this line's last
                // character no later span can touch the line.
                if (lineStart + lineText.length() - 1 < spanStart) {
                    break;
                }
                // Spans that end before the line starts belong to earlier lines and are skipped.
                if (lineStart <= spanEnd) {
                    // Turns the inclusive end into an exclusive one so the substring is the span's
                    // own text, which is the bitmapCache key.
                    ++spanEnd;
                    final Bitmap bitmap = GraTextLayer.bitmapCache.get(fullText.substring(spanStart, spanEnd));
                    final int spanX = array[2];
                    if (bitmap != null) {
                        final int left = (int)((spanX + this.editText.getPaddingLeft()) * factor + offsetX);
                        // On screen the bitmap is drawn at natural size shifted up by scrollPos;
                        // for export the destination rect is scaled by factor and offset by the
                        // frame margins.
                        if (onScreen) {
                            canvas.drawBitmap(bitmap, (float)left, (float)(this.editText.getPaddingTop() + array[4] - this.scrollPos + offsetY), paint);
                        }
                        else {
                            if (this.srcRect == null) {
                                this.srcRect = new Rect();
                            }
                            this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            final int top = (int)((this.editText.getPaddingTop() + array[4]) * factor + offsetY);
                            if (this.dstRect == null) {
                                this.dstRect = new Rect();
                            }
                            this.dstRect.set(left, top, (int)(left + bitmap.getWidth() * factor), (int)(top + bitmap.getHeight() * factor));
                            canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, paint);
                        }
                    }
                    // Span sits exactly at the next undrawn character, so there is no text before
                    // it; drawing resumes after the span at its recorded end x.
                    if (spanStart == textStart) {
                        textX = array[3];
                        textStart = spanEnd;
                    }
                    else if (textStart <= spanStart - 1 && textStart >= lineStart && textStart <= lineText.length() + lineStart - 1) {
                        final String substring = fullText.substring(textStart, spanStart);
                        if (onScreen) {
                            canvas.drawText(substring, (float)(this.editText.getPaddingLeft() + textX + offsetX), (float)(baseline - this.scrollPos + offsetY), paint);
                        }
                        else {
                            canvas.drawText(substring, (this.editText.getPaddingLeft() + textX) * factor + offsetX, baseline * factor + offsetY, paint);
                        }
                        textX = array[3];
                        textStart = spanEnd;
                    }
                }
            }
            // Everything on the line was already covered by spans and runs.
            if (textStart > lineText.length() + lineStart - 1) {
                return;
            }
            text = fullText.substring(textStart, lineText.length() + lineStart);
            if (!onScreen) {
                x = (this.editText.getPaddingLeft() + textX) * factor + offsetX;
                y = baseline * factor + offsetY;
            }
            else {
                x = (float)(this.editText.getPaddingLeft() + textX + offsetX);
                y = (float)(baseline - this.scrollPos + offsetY);
            }
        }
        else if (!onScreen) {
            x = this.editText.getPaddingLeft() * factor + offsetX;
            y = baseline * factor + offsetY;
        }
        else {
            x = (float)(this.editText.getPaddingLeft() + offsetX);
            y = (float)(baseline - this.scrollPos + offsetY);
        }
        canvas.drawText(text, x, y, paint);
    }

    private void refreshLayout(final boolean draw, final boolean hide) {
        if (this.editText != null) {
            // Captured before the editor is hidden so showEditor can restore the cursor later.
            this.selectionPos = this.editText.getSelectionStart();
            final Layout layout = this.editText.getLayout();
            this.collectSpans();
            if (layout != null) {
                final int lineCount = layout.getLineCount();
                if (this.lineInfos == null) {
                    this.lineInfos = new ArrayList<int[]>();
                }
                else {
                    this.lineInfos.clear();
                }
                // A copy of the editor's paint, so exported and redrawn text uses the same font
                // size and colour as the editor.
                this.textPaint = new Paint(this.editText.getPaint());
                // Newlines become spaces so offsets keep the same length as the editor text while
                // drawText gets no line-break characters.
                final String text = this.editText.getText().toString().replace("\n", " ");
                if (lineCount != 1) {
                    int line = 0;
                    int start = 0;
                    int drawnLength = 0;
                    // Every line except the last gets its end from findLineEnd; the last line
                    // simply takes the rest of the text.
                    while (line < lineCount - 1) {
                        if (start >= text.length()) {
                            break;
                        }
                        final int lineEnd = this.findLineEnd(layout, line, layout.getWidth(), text.length());
                        final int baseline = this.editText.getPaddingTop() + layout.getLineBaseline(line);
                        this.lineInfos.add(new int[] { lineEnd, baseline });
                        final String lineText = text.substring(start, lineEnd + 1).replace("\n", " ");
                        if (draw) {
                            this.drawLineSpan(this.contentCanvas, lineText, text, line, start, 1.0f, this.textPaint, true, 0, 0);
                        }
                        // Sum of the drawn line lengths, which is the start offset of the last
                        // line.
                        drawnLength += lineText.length();
                        ++line;
                        start = lineEnd + 1;
                    }
                    final int lastBaseline = this.editText.getPaddingTop() + layout.getLineBaseline(lineCount - 1);
                    // The last line ends at the final character; for empty text this records -1.
                    this.lineInfos.add(new int[] { text.length() - 1, lastBaseline });
                    if (draw) {
                        this.drawLineSpan(this.contentCanvas, text.substring(start).replace("\n", " "), text, lineCount - 1, drawnLength, 1.0f, this.textPaint, true, 0, 0);
                    }
                }
                else {
                    final int baseline = this.editText.getPaddingTop() + layout.getLineBaseline(0);
                    this.lineInfos.add(new int[] { text.length() - 1, baseline });
                    if (draw) {
                        this.drawLineSpan(this.contentCanvas, text, text, 0, 0, 1.0f, this.textPaint, true, 0, 0);
                    }
                }
                if (draw) {
                    // Repaints only the canvas rectangle after new text has been drawn into
                    // contentBitmap.
                    this.view.postInvalidate(this.view.canvasRect.left, this.view.canvasRect.top, this.view.canvasRect.right, this.view.canvasRect.bottom);
                }
            }
            if (hide) {
                // 8 is View.GONE, so editor and scroll view stop taking layout space while the
                // rendered text is shown.
                this.editText.setVisibility(8);
                this.scrollView.setVisibility(8);
            }
        }
        // Runs even when no editor exists yet.
        this.refreshButton();
    }

    private void initSpanComparator() {
        // Orders spans by start offset only; two spans with the same start compare as greater
        // either way.
        this.spanOrder = new Comparator<int[]>() {
            public int compareSpan(final int[] first, final int[] second) {
                if (first[0] < second[0]) {
                    return -1;
                }
                return 1;
            }

            @Override
            public int compare(final int[] first, final int[] second) {
                return this.compareSpan(first, second);
            }
        };
    }

    private void loadEmojiBitmaps() {
        // Only the first instance in the process builds the cache; later instances reuse it.
        if (GraTextLayer.bitmapCache == null) {
            GraTextLayer.bitmapCache = new HashMap<String, Bitmap>();
            final EmojiSheet emojiSheet = new EmojiSheet(this.view.mContext);
            final String[] emojiNames = emojiSheet.getEmojiNames();
            for (int i = 0; i < emojiNames.length; ++i) {
                final String name = emojiNames[i];
                final Rect cellRect = emojiSheet.getCellRect(i);
                if (cellRect != null) {
                    Bitmap bitmap = Bitmap.createBitmap(emojiSheet.getSheet(), cellRect.left, cellRect.top, cellRect.width(), cellRect.height());
                    // Bitmap.createBitmap may hand back the source itself when the cell covers the
                    // whole sheet, so a separate copy is drawn to keep the cached entry apart from
                    // the sheet released below.
                    if (bitmap == emojiSheet.getSheet()) {
                        bitmap = Bitmap.createBitmap(cellRect.width(), cellRect.height(), Bitmap.Config.ARGB_8888);
                        new Canvas(bitmap).drawBitmap(emojiSheet.getSheet(), cellRect, new Rect(0, 0, cellRect.width(), cellRect.height()), (Paint)null);
                    }
                    GraTextLayer.bitmapCache.put(name, bitmap);
                }
            }
            emojiSheet.release();
        }
    }

    private void collectSpans() {
        // The watcher's list of image spans is the source; entries whose span is no longer
        // attached to the text are pruned from it here.
        final List<ImageSpan> imageSpans = this.textWatcher.imageSpans;
        if (this.spanInfos == null) {
            this.spanInfos = new ArrayList<int[]>();
        }
        else {
            this.spanInfos.clear();
        }
        final List<Integer> list = new ArrayList<Integer>();
        if (imageSpans != null && imageSpans.size() > 0) {
            int index = 0;
            for (final ImageSpan imageSpan : imageSpans) {
                final int spanStart = this.editText.getEditableText().getSpanStart((Object)imageSpan);
                final int spanEnd = this.editText.getEditableText().getSpanEnd((Object)imageSpan);
                // A start of -1 means the span was removed from the text; such spans are marked
                // for deletion instead of measured.
                if (spanStart >= 0 && spanEnd - 1 >= 0) {
                    final int[] array = new int[5];
                    // Spans are only measured once the editor has a layout; unmeasured spans stay
                    // in the watcher list for the next call.
                    if (this.editText.getLayout() != null) {
                        final Layout layout = this.editText.getLayout();
                        final int startX = (int)layout.getPrimaryHorizontal(spanStart);
                        int primaryHorizontal;
                        if (spanEnd < this.editText.getEditableText().length()) {
                            primaryHorizontal = (int)layout.getPrimaryHorizontal(spanEnd);
                        }
                        else {
                            // A span that ends the text has no following character to measure, so
                            // -1 marks "no x after it".
                            primaryHorizontal = -1;
                        }
                        final int lineTop = layout.getLineTop(layout.getLineForOffset(spanStart));
                        array[0] = spanStart;
                        array[1] = spanEnd - 1;
                        array[2] = startX;
                        array[3] = primaryHorizontal;
                        array[4] = lineTop;
                        this.spanInfos.add(array);
                    }
                }
                else {
                    list.add(index);
                }
                ++index;
            }
            if (list.size() > 0) {
                // Removed back to front so earlier indices stay valid; the int cast selects
                // remove(int index) rather than remove(Object).
                for (int i = list.size() - 1; i >= 0; --i) {
                    this.textWatcher.imageSpans.remove((int)list.get(i));
                }
            }
            list.clear();
        }
        // drawLineSpan relies on this order to stop at the first span past a line.
        Collections.sort(this.spanInfos, this.spanOrder);
    }

    private void showEditor() {
        final FrameLayout frameLayout = (FrameLayout)this.view.rootView.findViewById(R.id.ime_root);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ImeGlobals.keyPosX, this.view.canvasRect.height());
        // The rendered text is wiped because the live editor now shows it instead.
        this.clearBitmap(this.contentBitmap, this.contentCanvas, this.view.canvasRect, true);
        // The scroll view is created once, keyPosX wide and as tall as the canvas, and afterwards
        // only made visible again.
        if (this.scrollView == null) {
            this.scrollView = new GraScroll(this.view.mContext, this.view, this, this.view.canvasRect);
            frameLayout.addView(this.scrollView, layoutParams);
        }
        else {
            this.scrollView.setVisibility(0);
        }
        if (this.scrollView.getWidth() != ImeGlobals.keyPosX) {
            this.scrollView.setLayoutParams(layoutParams);
        }
        if (this.editText == null) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the editor fills the width and grows
            // downward with its text.
            final FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-1, -2);
            this.editText = new GraEditTxt(this.view.mContext, this, this.view);
            this.editText.setInputType(3840);
            this.editText.setSingleLine(false);
            this.editText.setTextSize(20.0f);
            this.scrollView.addView(this.editText, layoutParams2);
            // The watcher is created once and keeps its own imageSpans list across editor
            // sessions.
            if (this.textWatcher == null) {
                this.textWatcher = new GraffitiEditWatcher(this.view.mContext, this.editText, this.view.canvasRect, 0, 0, this);
            }
            this.editText.addTextChangedListener(this.textWatcher);
            this.scrollView.setKbEt(this.editText);
            this.editText.setBackgroundColor(0);
            this.editText.setImeOptions(268435456);
            if (this.view.keyboardIcon != null) {
                // Right padding equals the keyboard icon width so text never runs under that icon.
                this.editText.setPadding(this.editText.getPaddingLeft(), this.editText.getPaddingTop(), this.view.keyboardIcon.getWidth(), this.editText.getPaddingBottom());
            }
        }
        this.editText.setVisibility(0);
        // Restores the remembered cursor only when it is still inside the current text.
        if (this.selectionPos != -1 && this.selectionPos <= this.editText.getText().length()) {
            this.editText.setSelection(this.selectionPos);
        }
        // Extra line spacing grows with density; the multiplier stays 1.
        this.editText.setLineSpacing(6.0f * ImeGlobals.scaleX, 1.0f);
        // Cached editor paddings; drawRepeatedLines sets both back to 0 before drawing.
        this.paddingLeft = this.editText.getPaddingLeft();
        this.paddingRight = this.editText.getPaddingRight();
        this.view.invalidate();
        this.editText.requestFocus();
    }

    private void updateMaxHeight() {
        // Recomputes the lowest point reached by strokes, but only ever lowers maxBottom (for
        // example after strokes are erased). With maxBottom 500, a new highest of 300 sets it to
        // 300; a highest of 600 leaves 500. With no strokes it resets to 0.
        final int size = this.strokes.size();
        int highest = 0;
        if (size > 0) {
            for (final GraffitiStroke stroke : this.strokes) {
                final int bottom = this.strokeTop(stroke) - this.startOffset;
                if (bottom > highest) {
                    highest = bottom;
                }
            }
            if (highest >= this.maxBottom) {
                return;
            }
        }
        this.maxBottom = highest;
    }

    /**
     * Redraws only the lines inside the visible scroll window into contentCanvas, using lineInfos
     * from the last refreshLayout.
     */
    private void drawAllLines() {
        if (this.editText == null) {
            return;
        }
        final String text = this.editText.getText().toString().replace("\n", " ");
        if (this.lineInfos.size() == 1) {
            this.drawLineSpan(this.contentCanvas, text, text, 0, 0, 1.0f, this.textPaint, true, 0, 0);
            return;
        }
        if (this.lineInfos.size() > 1) {
            final Rect rect = new Rect(0, this.scrollPos, ImeGlobals.keyPosX, this.scrollPos + this.view.canvasRect.height());
            // Line height is taken from the first two baselines, so the window maths assumes
            // evenly spaced lines.
            final int lineHeight = this.lineInfos.get(1)[1] - this.lineInfos.get(0)[1];
            // Guards the divisions below against a zero line height.
            if (lineHeight == 0) {
                return;
            }
            int line = rect.top / lineHeight;
            final int bottomLine = rect.bottom / lineHeight;
            int lastLine;
            if (bottomLine >= this.lineInfos.size()) {
                lastLine = this.lineInfos.size() - 1;
            }
            else {
                lastLine = bottomLine;
            }
            if (line >= this.lineInfos.size()) {
                return;
            }
            int start;
            if (line > 0) {
                // A line starts one past the previous line's last offset.
                start = this.lineInfos.get(line - 1)[0] + 1;
            }
            else {
                start = 0;
            }
            while (line <= lastLine) {
                final int end = this.lineInfos.get(line)[0] + 1;
                String lineText = "";
                // Bounds checks keep substring inside the current text, which can be shorter than
                // what lineInfos describes; otherwise the tail is taken or the line is drawn
                // empty.
                if (end < text.length() && start < text.length() && start <= end) {
                    lineText = text.toString().substring(start, end);
                }
                else if (start < text.length()) {
                    lineText = text.toString().substring(start);
                }
                this.drawLineSpan(this.contentCanvas, lineText.replace("\n", " "), text, line, start, 1.0f, this.textPaint, true, 0, 0);
                ++line;
                start = end;
            }
        }
    }

    @Override
    protected final void drawBottomBar(final Canvas canvas) {
        super.drawBottomBar(canvas);
        if (this.editText != null) {
            // The cursor is saved and the keyboard and editor hidden while the bottom bar covers
            // the editing area.
            this.selectionPos = this.editText.getSelectionStart();
            this.hideKeyboard();
            this.editText.setVisibility(8);
        }
    }

    @Override
    protected void drawScrollbar(final Canvas canvas) {
        // The scrollbar appears only outside edit mode and only when content extends past the
        // canvas.
        if (this.view.contentHeight > 0 && !this.editMode) {
            super.drawScrollbar(canvas);
        }
    }

    @Override
    protected final void drawOverlayA(final Canvas canvas) {
        // Ruled lines are drawn first so strokes, bottom layers, banner and scrollbar land on top
        // of them.
        this.drawRepeatedLines(true, canvas, this.view.canvasRect.height(), 1.0f, 0, 0);
        this.drawOverlayC(canvas);
        this.drawBottomLayers(canvas);
        this.drawPreviewBanner(canvas);
        this.drawScrollbar(canvas);
        // Side indicators are drawn only until the stored flag has been set by the first touch.
        if (!this.isFlagSet()) {
            this.drawSideIndicators(canvas);
        }
    }

    @Override
    protected final void drawOverlayB(final Canvas canvas) {
    }

    @Override
    protected final void drawOverlayC(final Canvas canvas) {
        super.drawOverlayC(canvas);
    }

    public final int findLineEnd(final Layout layout, final int line, final int width, final int length) {
        // getOffsetForHorizontal can return an offset that belongs to the next line, so the loop
        // steps it back, or forward if it fell short, until it lands on the requested line.
        // direction stops it from reversing and oscillating; the loop also ends at offset 0 or
        // length-1.
        int offset = layout.getOffsetForHorizontal(line, (float)width);
        int direction = 0;
        do {
            final int lineForOffset = layout.getLineForOffset(offset);
            if (lineForOffset == line) {
                break;
            }
            if (lineForOffset > line && direction != 2) {
                --offset;
                direction = 1;
            }
            else {
                // A forward step is taken only for an offset on an earlier line and never after a
                // backward step.
                if (lineForOffset >= line || direction == 1) {
                    break;
                }
                ++offset;
                direction = 2;
            }
        } while (offset != 0 && offset != length - 1);
        // Move forward to the last offset that still lies on the line.
        while (true) {
            final int next = offset + 1;
            if (next >= length || layout.getLineForOffset(next) != line) {
                return offset;
            }
            offset = next;
        }
    }

    @Override
    protected final String saveToFile(final boolean shrink, final boolean withFrame, final String fileName) {
        int top;
        int left;
        int bottom;
        // Framed exports get density-scaled margins on top, left and right, and a taller bottom
        // margin.
        if (withFrame) {
            top = (int)(15.0f * ImeGlobals.scaleX);
            left = (int)(15.0f * ImeGlobals.scaleX);
            bottom = (int)(60.0f * ImeGlobals.scaleX);
        }
        else {
            top = (left = (bottom = 0));
        }
        // Refreshes lineInfos and spanInfos from the editor without drawing on screen or hiding
        // the editor.
        if (this.editMode) {
            this.refreshLayout(false, false);
        }
        // startOffset is the canvas height, so the export covers the first screen plus all content
        // below it.
        final int totalHeight = this.view.contentHeight + this.startOffset;
        float factor = 1.0f;
        // Example: totalHeight 2400 gives factor 0.5, so the content is exported 1200 pixels tall.
        if (totalHeight > GraTextLayer.maxExportHeight) {
            factor = (float)GraTextLayer.maxExportHeight / totalHeight;
        }
        final Matrix matrix = new Matrix();
        // Strokes are scaled first and then shifted by the margins, so they land inside the frame.
        matrix.postScale(factor, factor);
        matrix.postTranslate((float)left, (float)top);
        System.gc();
        // Example: canvas width 720, factor 0.5 and left margin 15 give a width of 390.
        final Bitmap bitmap = Bitmap.createBitmap((int)(this.view.canvasRect.width() * factor + left * 2), (int)(totalHeight * factor + top + bottom), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        this.view.useAltPath = withFrame;
        if (withFrame) {
            ((ImeMultiMediaActivity)this.view.mContext).drawFrameBg(canvas, bitmap.getWidth(), bitmap.getHeight(), left, top, left, bottom);
        }
        // The tile for the current background fills only the area inside the frame margins.
        if (this.toolIconResIds != null && this.backgroundIndex < this.toolIconResIds.length) {
            this.drawTiledBitmap(canvas, bitmap.getWidth() - left * 2, bitmap.getHeight() - top - bottom, this.toolIconResIds[this.backgroundIndex], left, top);
        }
        // Unscrolled rendering from the top of the content, scaled and offset like everything
        // else.
        this.drawRepeatedLines(false, canvas, totalHeight, factor, left, top);
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (this.strokes.size() > 0) {
            for (final GraffitiStroke stroke : this.strokes) {
                final int color = stroke.getColor();
                paint.setStrokeWidth(stroke.getSize() * factor);
                paint.setStyle(Paint.Style.STROKE);
                // Colour 0 marks eraser strokes, which clear pixels already drawn on the export
                // bitmap.
                if (color != 0) {
                    paint.setColor(color);
                    paint.setXfermode(null);
                }
                else {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                final Path path = stroke.getPath();
                final Path path2 = new Path();
                path.transform(matrix, path2);
                canvas.drawPath(path2, paint);
            }
        }
        // Text is drawn only when it is not blank and a line layout with a copied paint exists.
        if (this.editText != null && !this.editText.getText().toString().trim().equals("") && this.lineInfos != null && this.lineInfos.size() > 0 && this.textPaint != null) {
            final String text = this.editText.getText().toString().replace("\n", " ");
            final Paint paint2 = new Paint(this.textPaint);
            // Text size and stroke width are scaled so glyphs match the scaled strokes and
            // positions.
            paint2.setStrokeWidth(paint2.getStrokeWidth() * factor);
            paint2.setTextSize(paint2.getTextSize() * factor);
            int line = 0;
            int start = 0;
            for (final int[] array : this.lineInfos) {
                if (array.length == 2) {
                    // Stops when the running start passes the recorded line end or the text
                    // itself.
                    if (start > array[0] || start >= text.length()) {
                        break;
                    }
                    String substring;
                    // A recorded end beyond the text clamps the line to the remaining characters.
                    if (array[0] + 1 > text.length() - 1) {
                        substring = text.substring(start);
                    }
                    else {
                        substring = text.substring(start, array[0] + 1);
                    }
                    this.drawLineSpan(canvas, substring, text, line, start, factor, paint2, false, left, top);
                    start = array[0] + 1;
                }
                ++line;
            }
        }
        Bitmap scaleBitmap;
        // shrink asks scaleBitmap for a smaller copy; otherwise the full bitmap is compressed.
        if (shrink) {
            scaleBitmap = this.scaleBitmap(bitmap);
        }
        else {
            scaleBitmap = bitmap;
        }
        String path;
        // Framed and plain exports go to different share paths set in initLabels.
        if (withFrame) {
            path = this.view.altSharePath;
        }
        else {
            path = this.view.sharePath;
        }
        boolean compressImg = false;
        if (scaleBitmap != null && !scaleBitmap.isRecycled()) {
            compressImg = ImeMultiMediaActivity.compressImg(path, scaleBitmap, Bitmap.CompressFormat.JPEG);
        }
        // The unscaled bitmap is recycled separately only when scaleBitmap produced a different
        // object.
        if (bitmap != scaleBitmap && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (scaleBitmap != null && !scaleBitmap.isRecycled()) {
            scaleBitmap.recycle();
        }
        System.gc();
        // Returns the written path on success and null when compression failed or no bitmap was
        // available.
        if (compressImg) {
            return path;
        }
        return null;
    }

    @Override
    protected final void drawBitmapRegion(final Bitmap bitmap, final Canvas canvas, final RectF rectF) {
        // Draws onto the view's main canvas, not the canvas argument, shifted by scrollPos into
        // screen coordinates.
        this.view.mainCanvas.drawBitmap(bitmap, rectF.left, rectF.top - this.scrollPos, (Paint)null);
    }

    @Override
    protected final void drawBackdrop(final Canvas canvas, final boolean useContent) {
        Bitmap bitmap;
        // Picks the rendered-text bitmap or the view's main bitmap and draws nothing if the chosen
        // one is missing or recycled.
        if (useContent) {
            if (this.contentBitmap == null || this.contentBitmap.isRecycled()) {
                return;
            }
            bitmap = this.contentBitmap;
        }
        else {
            if (this.view.mainBitmap == null || this.view.mainBitmap.isRecycled()) {
                return;
            }
            bitmap = this.view.mainBitmap;
        }
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, (Paint)null);
    }

    @Override
    protected final void drawRectArea(final RectF rectF, final Paint paint) {
        // A copy is shifted so the caller's rect keeps content coordinates.
        final RectF rectF2 = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
        rectF2.top -= this.scrollPos;
        rectF2.bottom -= this.scrollPos;
        this.view.mainCanvas.drawRect(rectF2, paint);
    }

    @Override
    protected final void readExtra(final DataInputStream dataInputStream) throws IOException {
        // Reads a length-prefixed UTF-8 text block, a line count with that many {end offset,
        // baseline} pairs, then the background index.
        final byte[] array = new byte[dataInputStream.readInt()];
        dataInputStream.read(array);
        final String text = new String(array, "UTF-8");
        final int lineCount = dataInputStream.readInt();
        if (lineCount > 0) {
            for (int i = 0; i < lineCount; ++i) {
                // Pairs are appended to lineInfos, which initViews sets to a new empty list before
                // restoring.
                this.lineInfos.add(new int[] { dataInputStream.readInt(), dataInputStream.readInt() });
            }
        }
        final int index = dataInputStream.readInt();
        // -1 means no background was stored; a changed index is applied at once when it is in
        // range.
        if (index != -1 && this.backgroundIndex != index) {
            this.backgroundIndex = index;
            if (this.backgroundIndex < this.backgroundResIds.length) {
                this.view.setBackgroundResource(this.backgroundResIds[this.backgroundIndex]);
            }
        }
        // In edit mode the text goes back into the editor with the cursor at the saved position,
        // or at the end when that position is unset or beyond the text.
        if (this.editText != null && this.editMode) {
            if (text != null) {
                this.editText.setText((CharSequence)text);
                GraEditTxt editText;
                int selection;
                if (this.selectionPos != -1 && this.selectionPos <= this.editText.getText().length()) {
                    editText = this.editText;
                    selection = this.selectionPos;
                }
                else {
                    editText = this.editText;
                    selection = this.editText.getText().length();
                }
                editText.setSelection(selection);
            }
        }
        else if (!this.editMode) {
            // Outside edit mode the editor stays hidden and the restored lines are drawn from
            // lineInfos.
            this.scrollView.setVisibility(8);
            this.drawAllLines();
        }
    }

    @Override
    protected final void writeExtra(final DataOutputStream dataOutputStream) throws IOException {
        // Two fixed -1 values are written before this layer's own data.
        dataOutputStream.writeInt(-1);
        dataOutputStream.writeFloat(-1.0f);
        // The text block is written only when an editor exists.
        if (this.editText != null) {
            final byte[] bytes = this.editText.getText().toString().getBytes();
            dataOutputStream.writeInt(bytes.length);
            dataOutputStream.write(bytes);
        }
        // An empty or missing line list is written as a count of 0.
        if (this.lineInfos != null && this.lineInfos.size() > 0) {
            dataOutputStream.writeInt(this.lineInfos.size());
            for (final int[] array : this.lineInfos) {
                dataOutputStream.writeInt(array[0]);
                dataOutputStream.writeInt(array[1]);
            }
        }
        else {
            dataOutputStream.writeInt(0);
        }
        dataOutputStream.writeInt(this.backgroundIndex);
    }

    @Override
    protected final void onToolSelected(final Boolean selected) {
        // Starts a fresh edit session: empty text, no scroll, no content height, no tracked emoji
        // spans, and the rendered-text bitmap recycled.
        this.editText.getText().clear();
        this.editMode = true;
        this.scrollPos = 0;
        this.view.contentHeight = 0;
        this.editorHeightDiff = 0;
        this.maxBottom = 0;
        if (this.textWatcher != null && this.textWatcher.imageSpans != null) {
            this.textWatcher.imageSpans.clear();
        }
        this.recycleBitmap(this.contentBitmap);
        super.onToolSelected(selected);
    }

    // Draws the ruled lines of the first background, repeating a cached line bitmap.
    protected final void drawRepeatedLines(final boolean scrolled, final Canvas canvas, final int height, final float factor, final int left, final int top) {
        // Both paddings are zeroed first, so the cached line is always drawn across the full
        // width.
        this.paddingRight = (this.paddingLeft = 0);
        if (this.backgroundIndex != 0) {
            return;
        }
        if (this.lineSpacing == -1.0f) {
            return;
        }
        float shift;
        if (scrolled) {
            // Shifting by scrollPos modulo the spacing makes the lines scroll with the content;
            // spacing 40 and scrollPos 100 give a shift of 20.
            shift = this.scrollPos % this.lineSpacing;
        }
        else {
            shift = 0.0f;
        }
        // A zero spacing would make the loop below never advance.
        if (this.lineSpacing == 0.0f) {
            return;
        }
        // The cache is just tall enough for one dash row, markerSize plus one pixel, truncated.
        final int cacheHeight = (int)(this.markerSize + 1.0f);
        int created;
        if (this.lineCache != null && !this.lineCache.isRecycled()) {
            created = 0;
        }
        else {
            this.lineCache = Bitmap.createBitmap(ImeGlobals.keyPosX, cacheHeight, Bitmap.Config.ARGB_8888);
            this.lineCacheCanvas = new Canvas(this.lineCache);
            this.drawDashedLine(this.lineCacheCanvas, cacheHeight, this.markerSize, ImeGlobals.keyPosX, this.markerWidth, this.markerHeight, this.fillPaint, 1.0f, this.paddingLeft, this.paddingRight);
            created = 1;
            this.scale = factor;
        }
        // A different export factor redraws the cache and records it; the dash itself is always
        // drawn at factor 1.0.
        if (factor != this.scale && created == 0) {
            this.lineCache.eraseColor(0);
            this.drawDashedLine(this.lineCacheCanvas, cacheHeight, this.markerSize, ImeGlobals.keyPosX, this.markerWidth, this.markerHeight, this.fillPaint, 1.0f, this.paddingLeft, this.paddingRight);
            this.scale = factor;
        }
        // Lines start at lineOffset and repeat every lineSpacing, both scaled by factor, until
        // they pass the target height.
        for (float y = this.lineOffset * factor; y - shift < height; y += this.lineSpacing * factor) {
            float lineHeight = this.markerSize * factor;
            // Line thickness never drops below one pixel at small export factors.
            if (lineHeight < 1.0f) {
                lineHeight = 1.0f;
            }
            canvas.drawBitmap(this.lineCache, (float)left, top + y - shift - lineHeight, (Paint)null);
        }
    }

    @Override
    protected final boolean canDrawPixel(final int tool, final int selectedTool, final Paint paint) {
        boolean tintEnabled = true;
        // In edit mode tool 3, when not the selected tool, is painted in a fixed colour and
        // untinted.
        if (this.editMode && tool == 3 && tool != selectedTool) {
            paint.setColor(-12348194);
            tintEnabled = false;
        }
        // The result is also stored in tintEnabled for later icon drawing.
        return this.tintEnabled = tintEnabled;
    }

    @Override
    public final void resetSelection(final boolean redraw) {
        // With toolMode 2 in edit mode the editor is shown again before the base class resets the
        // selection.
        if (this.view.toolMode == 2 && this.editMode) {
            this.showEditor();
        }
        super.resetSelection(redraw);
    }

    @Override
    protected final void onBottomBarChanged(final boolean shown) {
        this.view.tabView.updateArrow(this, shown);
    }

    @Override
    public final void onModeChanged(final boolean changed) {
        super.onModeChanged(changed);
        // Only in edit mode: the scroll view is made visible and its stored layout height set to
        // computeMaxHeight, without calling setLayoutParams.
        if (this.scrollView != null && this.editMode) {
            this.scrollView.setVisibility(0);
            final int computeMaxHeight = this.computeMaxHeight();
            if (this.scrollView.getHeight() != computeMaxHeight) {
                this.scrollView.getLayoutParams().height = computeMaxHeight;
            }
        }
    }

    @Override
    protected final void drawStrokes(final boolean updateBottom) {
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        if (this.strokes != null) {
            for (final GraffitiStroke graffitiStroke : this.strokes) {
                final int color = graffitiStroke.getColor();
                // Colour 0 marks eraser strokes, drawn with CLEAR so they remove pixels from the
                // main canvas.
                if (color == 0) {
                    this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                else {
                    this.strokePaint.setColor(color);
                    this.strokePaint.setXfermode(null);
                }
                this.strokePaint.setStrokeWidth(graffitiStroke.getSize());
                final RectF bounds = graffitiStroke.getBounds();
                // Strokes whose scrolled bounds miss the canvas rectangle are skipped for drawing.
                if (Rect.intersects(new Rect((int)bounds.left, (int)(bounds.top - this.scrollPos), (int)bounds.right, (int)(bounds.bottom - this.scrollPos)), this.view.canvasRect)) {
                    final Matrix matrix = new Matrix();
                    matrix.setTranslate(0.0f, (float)(-this.scrollPos));
                    final Path path = new Path();
                    graffitiStroke.getPath().transform(matrix, path);
                    this.view.mainCanvas.drawPath(path, this.strokePaint);
                }
                // Even strokes that are not drawn raise maxBottom to their bottom edge below
                // startOffset; onMaxBottomChanged runs once per stroke.
                if (updateBottom) {
                    final int bottom = (int)(graffitiStroke.getBounds().bottom - this.startOffset);
                    if (bottom > this.maxBottom) {
                        this.maxBottom = bottom;
                    }
                    this.onMaxBottomChanged();
                }
            }
        }
    }

    public final void setAutoHide(final boolean autoHide) {
        // Marks the flag as changed so the view can react to the new value.
        this.view.autoHideChanged = true;
        this.view.autoHideFlag = autoHide;
    }

    @Override
    protected final boolean handleToolThree(final int x, final int y) {
        return false;
    }

    @Override
    protected final boolean handleToolTwo(final int x, final int y) {
        // A tap outside every popup button returns true; a hit returns false after switching
        // background.
        final int indexOfRectAt = this.indexOfRectAt(this.toolButtonRects, x, y);
        if (indexOfRectAt == -1) {
            return true;
        }
        // The row is redrawn with the tapped index before backgroundIndex is updated, so
        // drawIconRowAuto receives the previous selection.
        this.drawIconRowAuto(indexOfRectAt, this.toolButtonResIds, this.toolButtonRects, this.backgroundIndex, 2, this.popupWidth, this.popupHeight);
        this.backgroundIndex = indexOfRectAt;
        if (this.backgroundIndex < this.backgroundResIds.length) {
            this.view.setBackgroundResource(this.backgroundResIds[this.backgroundIndex]);
            // The root-view colour follows the background only when both arrays cover the index.
            if (this.view.rootView != null && this.backgroundIndex < this.backgroundColors.length) {
                this.view.rootView.setBackgroundColor(this.backgroundColors[this.backgroundIndex]);
            }
            if (this.view.tabView != null) {
                this.view.tabView.updateArrow(this, false);
            }
        }
        return false;
    }

    @Override
    public final void initViews(final View view, final boolean restore) {
        super.initViews(view, restore);
        // A new empty list each time, before restoreSavedState, so readExtra appends into a clean
        // list.
        this.lineInfos = new ArrayList<int[]>();
        // Fill paint for the ruled-line dashes.
        if (this.fillPaint == null) {
            (this.fillPaint = new Paint()).setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(-3879982);
        }
        if (this.tempRect == null) {
            this.tempRect = new RectF();
        }
        // The keyboard icon is decoded once and kept on the view, where showEditor uses its width
        // for padding.
        if (this.view.keyboardIcon == null) {
            this.view.keyboardIcon = BitmapFactory.decodeResource(this.view.getResources(), R.drawable.ic_keyboard_ime_tran);
        }
        // The first initialisation in openMode 1 deletes old temporary files; every other case
        // restores the saved state.
        if (this.view.openMode == 1 && !this.initialized) {
            this.deleteTempFiles();
            this.initialized = true;
        }
        else {
            this.restoreSavedState(ImeMultiMediaActivity.strings[33]);
        }
        if (this.view.rootView != null && this.backgroundIndex < this.backgroundColors.length) {
            this.view.rootView.setBackgroundColor(this.backgroundColors[this.backgroundIndex]);
        }
        // Popup size for the background buttons, scaled by density.
        this.popupWidth = (int)(233.0f * ImeGlobals.scaleX);
        this.popupHeight = (int)(67.0f * ImeGlobals.scaleX);
    }

    @Override
    public final void drawToolbar(final int tool) {
        super.drawToolbar(tool);
    }

    @Override
    protected final Bitmap getIconBitmap(final int tool) {
        return this.createToolIcon(tool, false);
    }

    @Override
    protected final Bitmap getIconBitmapPlain(final int tool) {
        return this.createToolIcon(tool, true);
    }

    @Override
    protected void setScrollOffset(final int offset) {
        // After the base class updates its offset, the visible content is redrawn at the new
        // position.
        super.setScrollOffset(offset);
        this.scrollTo(offset);
    }

    @Override
    protected final boolean isToolEnabled(final int tool) {
        switch (tool) {
            default: {
                return true;
            }
            case 0: {
                // hasContent returns true when text and strokes are both empty, so tool 0 is
                // enabled only while something exists.
                return !this.hasContent();
            }
            case 4: {
                // Reduces to: enabled only outside edit mode and only when at least one stroke
                // exists.
                return !this.editMode && (this.editMode || !this.isEraserDisabled());
            }
        }
    }

    @Override
    protected final void onMenuItemA(final int item) {
    }

    @Override
    protected final void onMenuItemB(final int item) {
        this.drawIconRowAuto(item, this.toolButtonResIds, this.toolButtonRects, this.backgroundIndex, 2, this.popupWidth, this.popupHeight);
        // Only the overlay area is invalidated after redrawing the button row.
        this.view.invalidate(this.view.overlayRect);
    }

    @Override
    protected final void layoutPanel(final boolean changed, final boolean confirm) {
        super.layoutPanel(changed, confirm);
        // The rendered-text bitmap is rebuilt when missing or recycled, for example after a state
        // reset.
        if (this.contentBitmap == null || this.contentBitmap.isRecycled()) {
            this.createBitmaps();
        }
        if (this.editMode && !this.view.editorSuppressed) {
            this.showEditor();
        }
        if (confirm && this.view.confirmRequested) {
            this.onConfirm();
        }
        if (this.textWatcher != null && this.view.canvasRect != null) {
            this.textWatcher.setBounds(this.view.canvasRect);
        }
        if (this.view.canvasRect != null) {
            // startOffset follows the canvas height, so contentHeight counts only space below the
            // first screen.
            this.startOffset = this.view.canvasRect.height();
        }
        // The cached line was built for the old width, so it is dropped and rebuilt on the next
        // draw.
        if (this.lineCache != null && !this.lineCache.isRecycled()) {
            this.lineCache.recycle();
            this.lineCache = null;
        }
    }

    public final void scrollTo(final int offset) {
        // Clears the canvas area of the main canvas, then redraws only strokes whose bounds meet
        // the visible window.
        this.scrollPos = offset;
        this.secondaryPaint.setStyle(Paint.Style.FILL);
        this.secondaryPaint.setAntiAlias(true);
        this.secondaryPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.view.mainCanvas.drawRect(this.view.canvasRect, this.secondaryPaint);
        // Visible window in content coordinates, from scrollPos down one canvas height.
        final Rect rect = new Rect(0, this.scrollPos, ImeGlobals.keyPosX, this.scrollPos + this.view.canvasRect.height());
        final RectF rectF = new RectF(rect);
        final Matrix matrix = new Matrix();
        matrix.postTranslate(0.0f, (float)(-this.scrollPos));
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        for (final GraffitiStroke graffitiStroke : this.strokes) {
            if (RectF.intersects(graffitiStroke.getBounds(), rectF)) {
                final int color = graffitiStroke.getColor();
                final float size = graffitiStroke.getSize();
                this.paint.setStrokeWidth(size);
                this.paint.setStyle(Paint.Style.STROKE);
                if (color != 0) {
                    this.paint.setColor(color);
                    this.paint.setXfermode(null);
                }
                else {
                    this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                final Path path = new Path();
                graffitiStroke.getPath().transform(matrix, path);
                this.view.mainCanvas.drawPath(path, this.paint);
            }
        }
        if (!this.editMode) {
            // secondaryPaint still uses CLEAR here, so this wipes the rendered text before visible
            // lines are redrawn.
            this.contentCanvas.drawRect(this.view.canvasRect, this.secondaryPaint);
            this.drawAllLines();
        }
        if (this.editMode) {
            // In edit mode the editor's overflow is measured instead and contentHeight updated
            // from it.
            this.editorHeightDiff = this.editText.getHeight() - this.startOffset;
            this.onMaxBottomChanged();
        }
        this.view.postInvalidate(this.view.canvasRect.left, this.view.canvasRect.top, this.view.canvasRect.right, this.view.canvasRect.bottom);
    }

    protected final Bitmap createToolIcon(final int tool, final boolean plain) {
        // Tool 1 gets a composite icon: the pen glyph's alpha mask tinted by edit state, with a
        // bar drawn beneath it.
        if (tool == 1) {
            final int barHeight = (int)(3.0f * ImeGlobals.scaleX);
            final Bitmap alpha = BitmapFactory.decodeResource(this.view.getResources(), R.drawable.toolbar_tiny_boardwrite).extractAlpha();
            final Bitmap bitmap = Bitmap.createBitmap(alpha.getWidth(), alpha.getHeight() + barHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            this.view.textPaint.setColor((!this.editMode) ? -12348194 : GrafView.DEFAULT_PEN_COLOR);
            this.tintEnabled = false;
            canvas.drawBitmap(alpha, 0.0f, 0.0f, this.view.textPaint);
            this.view.paintSecondary.setStyle(Paint.Style.FILL);
            // The secondary paint's colour is saved and restored around the bar in edit mode, but
            // its style is left as STROKE.
            final int color = this.view.paintSecondary.getColor();
            if (this.editMode) {
                this.view.paintSecondary.setColor(-12302772);
            }
            // The bar begins a tenth of barHeight below the glyph and runs to the bitmap bottom.
            canvas.drawRect(new Rect(0, (int)(alpha.getHeight() + barHeight * 0.1), bitmap.getWidth(), bitmap.getHeight()), this.view.paintSecondary);
            if (this.editMode) {
                this.view.paintSecondary.setColor(color);
            }
            this.view.paintSecondary.setStyle(Paint.Style.STROKE);
            return bitmap;
        }
        if (plain) {
            return BitmapFactory.decodeResource(this.view.getResources(), this.view.iconIds[tool]);
        }
        // Small screens get alpha masks so the toolbar can tint them; tool 3 stays untinted in
        // edit mode.
        if (this.isSmallScreen()) {
            if (tool == 3 && this.editMode) {
                this.tintEnabled = false;
            }
            else {
                this.tintEnabled = true;
            }
            return BitmapFactory.decodeResource(this.view.getResources(), this.view.iconIds[tool]).extractAlpha();
        }
        // Larger screens use the coloured resources from colorArray, which setupListeners sets
        // only on such screens.
        return BitmapFactory.decodeResource(this.view.getResources(), this.view.colorArray[tool]);
    }

    @Override
    public final void onConfigChanged(final Configuration configuration) {
        super.onConfigChanged(configuration);
        // A configuration change closes the soft keyboard.
        this.hideKeyboard();
    }

    @Override
    public final void onDestory() {
        super.onDestory();
        // Recycles owned bitmaps and clears references; the static emoji cache is kept for other
        // instances.
        if (this.contentBitmap != null && !this.contentBitmap.isRecycled()) {
            this.contentBitmap.recycle();
        }
        this.contentCanvas = null;
        if (this.view.keyboardIcon != null && !this.view.keyboardIcon.isRecycled()) {
            this.view.keyboardIcon.recycle();
        }
        this.editText = null;
        this.lineInfos = null;
        this.scrollView = null;
        this.textPaint = null;
        this.view.cachedOverlay = null;
        this.textWatcher = null;
        this.fillPaint = null;
        this.toolButtonResIds = null;
        this.toolButtonRects = null;
    }

    @Override
    protected final void resize(final int height) {
        final boolean autoHide = this.view.autoHideFlag;
        final RelativeLayout relativeLayout = (RelativeLayout)this.view.rootView.findViewById(R.id.boardsurface_view);
        final LinearLayout linearLayout = (LinearLayout)this.view.rootView.findViewById(R.id.ime_def_tabs);
        if (this.scrollView != null) {
            // The canvas bottom is the given height minus the surface view; auto-hide also
            // reserves the tabs and bottom bar and shows them if they were gone (8 is View.GONE).
            int bottom = height - relativeLayout.getHeight();
            if (autoHide) {
                bottom = bottom - linearLayout.getHeight() - this.view.bottomHeight;
                if (linearLayout.getVisibility() == 8) {
                    linearLayout.setVisibility(0);
                    relativeLayout.setVisibility(0);
                }
            }
            else {
                linearLayout.setVisibility(8);
            }
            // The canvas rectangle is shrunk or grown to the computed bottom before the scroll
            // view is resized.
            this.view.canvasRect.bottom = bottom;
            // layoutChanged is true only when the scroll view actually had to be resized.
            if (this.scrollView.getHeight() != bottom) {
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ImeGlobals.keyPosX, bottom);
                this.scrollView.setLayoutParams(layoutParams);
                this.view.layoutChanged = true;
                return;
            }
            this.view.layoutChanged = false;
        }
    }

    @Override
    protected final void applyBackground() {
        // Five backgrounds and five matching tile icons; the arrays stay parallel to
        // backgroundColors.
        this.backgroundResIds = new int[] { R.drawable.background_drawboard_pur, R.drawable.background_drawboard_green, R.drawable.background_drawboard_pink, R.drawable.background_drawboard_orange, R.drawable.background_drawboard_blue };
        this.toolIconResIds = new int[] { R.drawable.boardicon_1, R.drawable.boardicon_2, R.drawable.boardicon_3, R.drawable.boardicon_4, R.drawable.boardicon_5 };
        if (this.backgroundIndex < this.backgroundResIds.length) {
            this.view.setBackgroundResource(this.backgroundResIds[this.backgroundIndex]);
        }
    }

    @Override
    protected final void onCancelTap() {
        super.onCancelTap();
        // Cancelling brings the editor back.
        this.showEditor();
    }

    @Override
    protected final void onConfirm() {
        // In edit mode the editor is shown before the base confirm runs.
        if (this.editMode) {
            this.showEditor();
        }
        super.onConfirm();
    }

    @Override
    public final void recycleBottomBitmap() {
        super.recycleBottomBitmap();
        // The editor is shown again once the bottom bitmap is gone, unless the view suppresses it.
        if (!this.view.editorSuppressed && this.editMode && this.editText != null) {
            this.editText.setVisibility(0);
        }
    }

    @Override
    protected final void save() {
        // In edit mode the text is rendered into contentBitmap and the editor hidden before the
        // base save.
        if (this.editMode) {
            this.refreshLayout(true, true);
        }
        super.save();
    }

    @Override
    protected void onActionFour() {
        // With a stale selection the background popup opens, centred on the selected bottom
        // button; in edit mode the text is rendered first so the popup is drawn over it.
        if (this.isSelectionStale()) {
            if (this.editMode) {
                this.refreshLayout(true, true);
            }
            this.drawToolbar(2);
            this.view.centerX = (this.view.bottomRects[this.view.selectedIndex].left + this.view.bottomRects[this.view.selectedIndex].right) / 2;
            this.drawIconRowAuto(-1, this.toolButtonResIds, this.toolButtonRects, this.backgroundIndex, 2, this.popupWidth, this.popupHeight);
            this.view.pressedRect = null;
            this.view.bottomTapped = false;
        }
        else {
            this.resetSelection(true);
        }
    }

    @Override
    protected final void onActionThree() {
        // Re-enters edit mode and shows the editor when needed, then opens the keyboard.
        if (!this.editMode || this.editText.getVisibility() != 0) {
            this.editMode = true;
            this.showEditor();
        }
        this.showKeyboard();
        this.resetSelection(true);
    }

    @Override
    protected final boolean hasContent() {
        // True only when there is no text and the stroke list exists and is empty.
        return (this.editText == null || this.editText.getText().length() == 0) && this.strokes != null && this.strokes.size() == 0;
    }

    public final void showKeyboard() {
        if (this.editText != null) {
            // The toolbar is hidden before the soft keyboard is requested.
            this.hideToolbar();
            ((InputMethodManager)this.view.getContext().getSystemService("input_method")).showSoftInput(this.editText, 2);
        }
    }

    @Override
    protected final void commitPath() {
        final Path path = new Path();
        final Matrix matrix = new Matrix();
        // The in-progress path is in content coordinates, so it is shifted by scrollPos before
        // drawing.
        matrix.setTranslate(0.0f, (float)(-this.scrollPos));
        this.view.drawPath.transform(matrix, path);
        this.view.mainCanvas.drawPath(path, this.view.paintMain);
    }

    @Override
    protected final void clearDrawing() {
        super.clearDrawing();
        if (this.scrollView != null) {
            // 4 is View.INVISIBLE, so the scroll view keeps its layout space while hidden.
            this.scrollView.setVisibility(4);
        }
        this.recycleHints();
    }

    @Override
    protected final void onMaxBottomChanged() {
        // contentHeight is the larger of stroke extent and editor overflow; for example maxBottom
        // 300 and editorHeightDiff 450 give 450. A scroll position past it is pulled back when
        // auto-hide is on.
        this.view.contentHeight = ((this.maxBottom > this.editorHeightDiff) ? this.maxBottom : this.editorHeightDiff);
        if (this.view.autoHideFlag && this.scrollPos > this.view.contentHeight) {
            this.scrollTo(this.view.contentHeight);
        }
        else {
            this.view.invalidate(this.view.canvasRect);
        }
    }

    @Override
    protected final boolean isEraserDisabled() {
        // The eraser is disabled until at least one stroke exists.
        return this.strokes == null || this.strokes.size() <= 0;
    }

    @Override
    public final boolean isFlagSet() {
        return this.readFlag();
    }

    @Override
    protected final void resetBackground() {
        // The index is range-checked before the background is reapplied.
        if (this.backgroundIndex >= 0 && this.backgroundIndex < this.backgroundResIds.length) {
            this.view.setBackgroundResource(this.backgroundResIds[this.backgroundIndex]);
        }
    }

    @Override
    protected final void onReleaseResources() {
        // The pen colour and width indexes are stored in log slots 18 and 16; setupTabs reads the
        // same slots back.
        final int indexOfColor = this.indexOfColor(this.view.paintSecondary);
        ImeMultiMediaActivity.mmLog.writeShort(18, indexOfColor);
        final int penWidthIndex = this.penWidthIndex();
        ImeMultiMediaActivity.mmLog.writeShort(16, penWidthIndex);
    }

    @Override
    protected final void setupTabs() {
        final int colorIndex = ImeMultiMediaActivity.mmLog.readShort(18);
        // A stored colour index is applied only when it is inside the palette.
        if (colorIndex >= 0 && colorIndex < this.view.PALETTE.length) {
            this.view.paintSecondary.setColor(Integer.valueOf(this.view.PALETTE[colorIndex]).intValue());
        }
        // The stored pen-width index is used only once the flag is set; otherwise index 1 is used,
        // and a non-positive width is ignored.
        final float penWidth = this.penWidth(this.isFlagSet() ? ImeMultiMediaActivity.mmLog.readShort(16) : 1);
        if (penWidth > 0.0f) {
            this.view.paintSecondary.setStrokeWidth(penWidth);
        }
    }

    @Override
    protected final void setupListeners() {
        // Five background-popup buttons, with one hit rectangle slot each.
        this.toolButtonResIds = new int[] { R.drawable.drawboard_size, R.drawable.drawboard_bgcolo, R.drawable.drawboard_instyp, R.drawable.drawboard_insnum, R.drawable.drawboard_autohi };
        this.toolButtonRects = new Rect[this.toolButtonResIds.length];
        if (!this.isSmallScreen()) {
            this.view.colorArray = new int[] { R.drawable.boardwrite_white, R.drawable.toolbar_tiny_boardwrite, R.drawable.toolbar_tiny_boardwrite_eraser, R.drawable.boardwrite_monochrome, R.drawable.boardwrite_rainbow };
        }
        this.view.iconIds = new int[] { R.drawable.boardwrite_black, R.drawable.toolbar_smalled_new_boardwrite, R.drawable.toolbar_smalled_new_boardwrite_eraser, R.drawable.graf_color_icon_a, R.drawable.graf_color_icon_b };
        this.view.nameArray = this.view.getResources().getStringArray(R.array.grafname_array);
        // One bottom-bar rectangle per icon.
        this.view.bottomRects = new Rect[this.view.iconIds.length];
    }

    @Override
    public final void onStateReset() {
        // Bitmaps are recycled before the base reset; layoutPanel rebuilds the rendered-text
        // bitmap and the next draw rebuilds the line cache.
        if (this.contentBitmap != null && !this.contentBitmap.isRecycled()) {
            this.contentBitmap.recycle();
        }
        if (this.lineCache != null && !this.lineCache.isRecycled()) {
            this.lineCache.recycle();
            this.lineCache = null;
            this.lineCacheCanvas = null;
        }
        super.onStateReset();
    }

    @Override
    protected final void initFeatures() {
        this.onBottomBarChanged(true);
        this.view.titleText.setVisibility(8);
        this.view.tabView.setVisibility(0);
    }

    @Override
    protected final void initIcons() {
        // These assignments change static GrafView fields, so they apply to every view that reads
        // them.
        GrafView.resultType = 43;
        GrafView.errorCode = 16;
        GrafView.UPLOAD_TYPE = 18;
        GrafView.STAT_COMPLETE = 56;
        GrafView.STAT_SHARE = 58;
        GrafView.BANNER_TEXT_INDEX = 61;
        GrafView.LEFT_HINT_INDEX = 64;
        GrafView.RIGHT_HINT_INDEX = 65;
        GrafView.FLAG_KEY = 74;
    }

    @Override
    protected final void initLabels() {
        // All saved and shared files share one base directory from ResourceStrings2.
        this.view.statePath = ResourceStrings2.fileNames[39] + "pt_binary.dat";
        this.view.sharePath = ResourceStrings2.fileNames[39] + "graffiti_pt_all.jpg";
        this.view.altSharePath = ResourceStrings2.fileNames[39] + "graffiti_pt_frame.jpg";
        this.view.savePath = null;
        this.view.tempPath = null;
    }

    @Override
    protected final RectF getClipRect() {
        // Every clip request also recomputes maxBottom and contentHeight.
        final RectF clipRect = super.getClipRect();
        this.updateMaxHeight();
        this.onMaxBottomChanged();
        return clipRect;
    }

    @Override
    protected final void onActionOne() {
        // Leaving edit mode renders the text and hides the editor; outside edit mode a stale
        // selection opens the pen tools instead of resetting.
        if (this.editMode) {
            this.editMode = false;
            this.refreshLayout(true, true);
        }
        else if (this.isSelectionStale()) {
            this.showPenTools();
            return;
        }
        this.resetSelection(true);
    }

    public final void setLineSpacing(final float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public final void hideToolbar() {
        // Turns off auto-hide, hides the tabs and remembers the cursor; showKeyboard relies on
        // this before opening the keyboard.
        this.view.autoHideFlag = false;
        ((LinearLayout)this.view.rootView.findViewById(R.id.ime_def_tabs)).setVisibility(8);
        this.selectionPos = this.editText.getSelectionStart();
    }

    public final void hideKeyboard() {
        if (this.editText != null) {
            ((InputMethodManager)this.view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
            final LinearLayout linearLayout = (LinearLayout)this.view.rootView.findViewById(R.id.ime_def_tabs);
            // Closing the keyboard brings the tabs back if hideToolbar had removed them.
            if (linearLayout != null && linearLayout.getVisibility() == 8) {
                linearLayout.setVisibility(0);
            }
        }
    }

    protected final void createBitmaps() {
        final int width = this.view.canvasRect.width();
        final int height = this.view.canvasRect.height();
        // With a zero-sized canvas no bitmap is made and contentBitmap keeps its previous value.
        if (width > 0 && height > 0) {
            this.contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.contentCanvas = new Canvas(this.contentBitmap);
        }
    }

    public final float getLineSpacing() {
        return this.lineSpacing;
    }

    public final void clearText() {
        if (this.editText != null) {
            this.editText.setText((CharSequence)"");
        }
    }

    public final void setLineOffset(final float lineOffset) {
        this.lineOffset = lineOffset;
    }

    @Override
    protected final boolean handleDownTouch(final MotionEvent motionEvent) {
        // The first ACTION_DOWN while the flag is unset recycles bitmapA and bitmapB, stores the
        // flag and repaints; false lets the touch continue.
        if (!this.isFlagSet() && motionEvent.getAction() == 0) {
            this.recycleBitmap(this.view.bitmapA);
            this.recycleBitmap(this.view.bitmapB);
            this.saveFlag(true);
            this.view.invalidate(this.view.canvasRect);
        }
        return false;
    }

    @Override
    protected boolean handleScrollTouch(final MotionEvent motionEvent) {
        // Scrolling by touch works only outside edit mode and only when content extends past the
        // canvas.
        if (this.view.contentHeight > 0 && !this.editMode) {
            return super.handleScrollTouch(motionEvent);
        }
        return false;
    }

    @Override
    protected final boolean onTouchEnd(final MotionEvent motionEvent) {
        // With auto-hide off every touch is consumed here without further handling.
        if (!this.view.autoHideFlag) {
            return true;
        }
        final int x = (int)motionEvent.getX();
        final int y = (int)motionEvent.getY();
        final int action = motionEvent.getAction();
        if (this.handleDownTouch(motionEvent)) {
            return true;
        }
        // Touches above the bottom bar clear its pressed state.
        if (y < this.view.getHeight() - this.view.bottomHeight) {
            this.view.bottomPressed = false;
        }
        // The down position is recorded for the handlers that follow.
        if (action == 0) {
            this.view.downX = x;
            this.view.downY = y;
        }
        // Handlers run in fixed order, and the first to return true ends processing.
        if (this.handleOverlayTouch(motionEvent)) {
            return true;
        }
        if (this.handleScrollTouch(motionEvent)) {
            return true;
        }
        if (this.handleToolbarTouch(motionEvent)) {
            return true;
        }
        if (this.handleBottomTouch(motionEvent)) {
            return true;
        }
        // Touches reach drawing only outside edit mode.
        if (!this.editMode) {
            this.onTouchStart(motionEvent);
        }
        return true;
    }
}
