/*
 * Shows a paged grid of multimedia shortcuts in an arrow popup above the keyboard and opens the
 * matching activity when an item is tapped. loadResources must run before setupLayout, which needs
 * textPaint; onLayoutDone must follow setupLayout, because it sizes itemRects from pageSize.
 * Touches flow through onTouchDown, onTouchMove and onTouchUp into handleEvent, which hit-tests
 * with updateSelection and, on release, calls activateSelection and launchActivity. A quick
 * horizontal swipe on release changes selectedIndex, the current page. onDraw then slides the old
 * and new pages across, timed from touchDownTime and animDuration.
 */
package com.baidu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.widget.Toast;

import com.baidu.input.ImeCaptureActivity;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

public final class MultiMediaPopup extends ArrowPopup {
    private static final float[] gradientStops = new float[] { 0.0f, 0.5f, 1.0f };
    /**
     * Display order of item types: grid position i shows type itemOrder[i], and the type is both
     * the icon slice index and the label index.
     */
    private static final byte[] itemOrder = new byte[] { 0, 1, 4, 2, 3, 5 };
    private int animDuration;
    private int contentPaddingLeft;
    private int cellPaddingX;
    private int cellPaddingTop;
    private int contentPaddingTop;
    private int contentPaddingBottom;
    private int cellWidth;
    private int cellHeight;
    private int rowCount;
    private int columnCount;
    private int offsetX;
    private int pageSize;
    private int scrollDirection;
    private byte[] itemTypes;
    private int itemCount;
    private String[] itemLabels;
    private int[] iconSizes;
    private Bitmap iconSheet;
    private int contentWidth;
    private int popupHeight;
    private int selectedType;
    private int touchDownX;
    private int touchDownY;
    private long touchDownTime;
    private Rect[] itemRects;
    private Rect popupBounds;
    protected Bitmap cachedBitmap;
    private Paint paint;
    private Paint textPaint;

    public MultiMediaPopup(KeymapPopupView view) {
        super(view);
        this.arrowOffset = 4;
    }

    /**
     * Tells whether the pointer has moved more than one cell width horizontally or one cell height
     * vertically from the down point. Both y values include scrollOffset, so they are compared in
     * the same space.
     */
    private final boolean isBeyondSlop(int x, int y) {
        return Math.abs(this.touchDownX - x) > this.cellWidth
                || Math.abs(this.touchDownY - y) > this.cellHeight;
    }

    /**
     * Sets pressedIndex to the cell under the point on the current page and selectedType to that
     * item's type, or leaves both at -1.
     */
    private final void updateSelection(int x, int y) {
        this.pressedIndex = -1;
        this.selectedType = -1;
        // itemRects are relative to the content origin, so the point is moved into that space
        // first.
        y -= this.popupRect.top + this.contentPaddingTop;
        x -= this.popupRect.left + this.contentPaddingLeft;
        if (this.itemRects != null) {
            for (int i = 0; i < this.pageSize; i++) {
                if (this.itemRects[i].contains(x, y)) {
                    if (this.pressedIndex != i)
                        this.pressedIndex = i;
                    break;
                }
            }
        }
        if (this.pressedIndex >= 0) {
            // The cell slot on the page becomes a global item index. For example, page 1 with
            // pageSize 4 and slot 1 gives index 5, which maps to type itemOrder[5] = 5. Empty
            // slots on a partly filled last page exceed itemCount and leave selectedType at -1.
            int index = this.selectedIndex * this.pageSize + this.pressedIndex;
            if (index < this.itemCount) {
                this.selectedType = this.itemTypes[index];
            }
        }
    }

    /**
     * Draws one page of items with its top-left at (x, y). Drawing stops at the first slot past
     * itemCount, so the last page may be partly empty. It reads itemRects, iconSizes and
     * iconSheet, so loadResources and onLayoutDone must have run.
     */
    private final void drawPage(Canvas canvas, int x, int y, int page) {
        int index = page * this.pageSize;
        Rect src = new Rect(0, 0, this.iconSizes[0], 0);
        Rect tileRect = new Rect();
        Paint paint;
        int alpha;
        // Night mode (hasFlag32) draws at alpha 204 instead of fully opaque 255.
        if (ImeSettings.hasFlag32) {
            paint = this.paint;
            alpha = 204;
        } else {
            paint = this.paint;
            alpha = 255;
        }
        paint.setAlpha(alpha);
        for (int i = 0; i < this.pageSize; i++) {
            tileRect.set(this.itemRects[i]);
            tileRect.offset(x, y);
            if (index >= this.itemCount) {
                break;
            }
            // Only the pressed cell gets the shadow patch behind its icon.
            if (i == this.pressedIndex) {
                this.shadowPatch.draw(canvas, tileRect);
            }
            // The tile is inset vertically by the horizontal cell padding before the icon is
            // placed.
            tileRect.top += this.cellPaddingX;
            tileRect.bottom -= this.cellPaddingX;
            byte type = this.itemTypes[index];
            if (type >= 0) {
                // the icon sheet holds one icon per item type, stacked vertically
                src.top = this.iconSizes[1] * type;
                src.bottom = src.top + this.iconSizes[1];

                // Centres the scaled icon horizontally in the tile and sizes it to iconSizes[2] by
                // iconSizes[3].
                tileRect.left += (tileRect.width() - this.iconSizes[2]) >> 1;
                tileRect.right = tileRect.left + this.iconSizes[2];
                tileRect.bottom = tileRect.top + this.iconSizes[3];
                canvas.drawBitmap(this.iconSheet, src, tileRect, this.paint);
                // The text size equals marginTop (set in setupLayout), so the label baseline sits
                // one text height plus layoutType below the icon.
                canvas.drawText(this.itemLabels[type], tileRect.centerX(), tileRect.top
                        + this.iconSizes[3] + this.marginTop + ImeGlobals.layoutType, this.textPaint);
            }
            index++;
        }
    }

    /**
     * Adds the shared extras, then dismisses the popup, records fieldId in pendingCount, commits
     * one ideographic space (U+3000) to the editor, hides the keyboard, starts the activity and
     * calls registerMmRec, in that order.
     */
    private void launchActivity(Intent it) {
        it.putExtra("rect_btm", ImeGlobals.rowHeight + this.imeService.candidateView.getHeight());
        it.putExtra("from", (byte) 0);
        it.putExtra("night", ImeSettings.hasFlag32);
        it.putExtra("finish_type", imeContext.getInputKind());
        it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        this.view.dismiss();
        ImeGlobals.pendingCount = this.imeService.fieldId;
        imeContext.commitText(String.valueOf('\u3000'));
        this.imeService.hideSoft(true);
        this.imeService.startActivity(it);
        this.imeService.registerMmRec();
    }

    /**
     * Runs only when both a cell and a real item are selected. Afterwards it clears the selection,
     * unless a toast ends it early.
     */
    private final void activateSelection() {
        if ((this.pressedIndex >= 0) && (this.selectedType >= 0)) {
            // Type 5, the capture item, skips these checks. Every other type needs
            // ImeGlobals.isInitDone, and type 0 also needs upgradeStatus to be non-zero after
            // initNetwork.
            if (this.selectedType != 5) {
                DeviceEnv.initDirectories(this.imeService);
                int messageRes = 0;
                if (!ImeGlobals.isInitDone) {
                    messageRes = R.string.fetching_file_check;
                }
                if ((messageRes == 0) && (this.selectedType == 0)) {
                    DeviceEnv.initNetwork(this.imeService);
                    if (ImeGlobals.upgradeStatus == 0) {
                        messageRes = R.string.img_need_network;
                    }
                }
                // Resource ids are positive, so a non-zero messageRes means a check failed. A
                // toast is shown and the popup closes without launching anything.
                if (messageRes > 0) {
                    Toast.makeText(this.imeService, messageRes, Toast.LENGTH_SHORT).show();
                    this.view.dismiss();
                    return;
                }
            }
            try {
                Intent it = new Intent();
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Types map to "type" extras as 0→1, 1→2, 2→6, 3→5 and 4→3, all opening
                // ImeMultiMediaActivity. Type 5 opens ImeCaptureActivity instead.
                switch (this.selectedType) {
                case 0:
                    it.putExtra("type", (byte) 1);
                    it.setClass(this.imeService, ImeMultiMediaActivity.class);
                    launchActivity(it);
                    break;

                case 1:
                    it.putExtra("type", (byte) 2);
                    it.setClass(this.imeService, ImeMultiMediaActivity.class);
                    launchActivity(it);
                    break;

                case 2:
                    it.putExtra("type", (byte) 6);
                    it.setClass(this.imeService, ImeMultiMediaActivity.class);
                    launchActivity(it);
                    break;

                case 3:
                    it.putExtra("type", (byte) 5);
                    it.setClass(this.imeService, ImeMultiMediaActivity.class);
                    launchActivity(it);
                    break;

                case 4:
                    it.putExtra("type", (byte) 3);
                    it.setClass(this.imeService, ImeMultiMediaActivity.class);
                    launchActivity(it);
                    break;

                case 5:
                    it.setClass(this.imeService, ImeCaptureActivity.class);
                    it.putExtra("key", 48424);
                    launchActivity(it);
                    break;
                }
            } catch (Exception e) {
                // do nothing
            }
            this.selectedType = -1;
            this.pressedIndex = -1;
        }
    }

    @Override
    protected final void onTouchDown(int x, int y) {
        // popupBounds, recomputed in each onDraw, covers the keyboard area. A touch inside it
        // closes the popup instead of being handled.
        if ((this.popupBounds != null) && (this.popupBounds.contains(x, y))) {
            this.view.dismiss();
            return;
        }
        // The stored down point includes scrollOffset so that isBeyondSlop can compare it with
        // later points that also include it.
        y += this.scrollOffset;
        this.touchDownX = x;
        this.touchDownY = y;
        this.touchDownTime = System.currentTimeMillis();
        handleEvent(0, x, y);
        this.view.invalidate();
    }

    @Override
    protected final void onTouchMove(int x, int y) {
        if ((this.popupBounds != null) && (this.popupBounds.contains(x, y))) {
            this.view.dismiss();
            return;
        }
        handleEvent(2, x, y + this.scrollOffset);
        this.view.invalidate();
    }

    @Override
    protected final void onTouchUp(int x, int y) {
        if ((this.popupBounds != null) && (this.popupBounds.contains(x, y))) {
            this.view.dismiss();
            return;
        }
        y += this.scrollOffset;
        // a quick horizontal swipe turns the page instead of selecting an item
        if (System.currentTimeMillis() - this.touchDownTime < 271L) {
            if (x - this.touchDownX > this.cellWidth) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex -= 1;
                    this.scrollDirection = 1;
                }
                // selectedType 100 marks the gesture as a swipe even at the first or last page. In
                // that case no page changes and no animation starts, but the release is still not
                // treated as a tap.
                this.selectedType = 100;
            } else {
                if (this.touchDownX - x > this.cellWidth) {
                    if (this.selectedIndex + 1 < this.tileCount) {
                        this.selectedIndex += 1;
                        this.scrollDirection = -1;
                    }
                    this.selectedType = 100;
                }
            }
        }
        // Types are below 100, so only a non-swipe release reaches selection. A swipe instead
        // restarts the animation clock with a 560 ms duration for onDraw.
        if (this.selectedType < 100) {
            handleEvent(1, x, y);
        } else {
            this.touchDownTime = System.currentTimeMillis();
            this.animDuration = 560;
        }
        this.pressedIndex = -1;
        this.selectedType = -1;
        this.view.invalidate();
    }

    /**
     * Returns the fixed height computed in setupLayout. The arrow points up only when that height
     * is less than maxHeight.
     */
    @Override
    public final int computeHeight(int maxHeight) {
        int currHeight = this.popupHeight;
        this.arrowUp = (currHeight < maxHeight);
        return currHeight;
    }

    @Override
    public final void loadResources() {
        this.itemLabels = FileHelper.readStringList(this.imeService, "mm_option");
        try {
            String name = FileHelper.getDensityDir() + "multimedia.png";
            this.iconSheet = BitmapFactory.decodeStream(this.imeService.getAssets().open(name));
            this.iconSizes = new int[4];
            this.iconSizes[0] = this.iconSheet.getWidth();
            // The icon sheet holds seven equal-height slices. iconSizes stores the source width
            // and slice height, then the scaled destination width and height.
            this.iconSizes[1] = (this.iconSheet.getHeight() / 7);

            float scaleFactor = FileHelper.getScaleFactor();
            this.iconSizes[2] = ((int) (scaleFactor * this.iconSizes[0]));
            this.iconSizes[3] = ((int) (scaleFactor * this.iconSizes[1]));
            String resName = FileHelper.getDensityDir() + "pop_menu_indicator.png";
            this.tileBitmap = BitmapFactory.decodeStream(this.imeService.getAssets().open(resName));
            this.tileWidth = this.tileBitmap.getWidth();
            // Only half the indicator bitmap's height counts as one tile.
            this.tileHeight = (this.tileBitmap.getHeight() >> 1);
        } catch (Exception e) {
            // do nothing
        }
        this.paint = new Paint();
        this.paint.setFilterBitmap(true);
        this.paint.setAntiAlias(true);
        this.textPaint = new Paint();
    }

    /**
     * event 0 is down, 2 is move and 1 is up. A release outside popupRect closes the popup, and a
     * release beyond the slop does nothing.
     */
    public final void handleEvent(int event, int x, int y) {
        this.pressedIndex = -1;
        switch (event) {
        case 0:
        case 2:
            if ((this.popupRect.contains(x, y)) && (!isBeyondSlop(x, y))) {
                updateSelection(x, y);
            }
            break;

        case 1:
            if (this.popupRect.contains(x, y)) {
                if (!isBeyondSlop(x, y)) {
                    updateSelection(x, y);
                    activateSelection();
                }
            } else {
                this.view.dismiss();
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        Rect rect = drawBackground(canvas);
        int startY = rect.top + this.contentPaddingTop;
        drawTiles(canvas, rect.centerX(), startY);
        Paint paint = new Paint();
        int x = rect.left + this.contentPaddingLeft;
        // Draws a two-pixel divider at each column boundary as two adjacent one-pixel lines with
        // different gradients, spanning the padded content height.
        for (int i = 1; i < this.columnCount; i++) {
            x += this.cellWidth;
            paint.setShader(new LinearGradient(x, rect.top + this.contentPaddingTop, x, rect.bottom
                    - this.contentPaddingBottom, new int[] { 168627469, 2131561741, 168627469 },
                    gradientStops, Shader.TileMode.MIRROR));
            canvas.drawLine(x, rect.top + this.contentPaddingTop, x, rect.bottom
                    - this.contentPaddingBottom, paint);
            paint.setShader(new LinearGradient(x + 1, rect.top + this.contentPaddingTop, x + 1,
                    rect.bottom - this.contentPaddingBottom, new int[] { 174548839, 2137483111,
                            174548839 }, gradientStops, Shader.TileMode.MIRROR));
            canvas.drawLine(x + 1, rect.top + this.contentPaddingTop, x + 1, rect.bottom
                    - this.contentPaddingBottom, paint);
        }
        // With two rows, a matching horizontal divider is drawn at the vertical centre, inset
        // 8·scaleY from each side.
        if (this.rowCount > 1) {
            int offset = (int) (8.0F * ImeGlobals.scaleY);
            int y = rect.centerY() - 1;
            paint.setShader(new LinearGradient(rect.left + offset, y, rect.right - offset, y,
                    new int[] { 168627469, 2131561741, 168627469 }, gradientStops,
                    Shader.TileMode.MIRROR));
            canvas.drawLine(rect.left + offset, y, rect.right - offset, y, paint);
            paint.setShader(new LinearGradient(rect.left + offset, y + 1, rect.right - offset,
                    y + 1, new int[] { 174548839, 2137483111, 174548839 }, gradientStops,
                    Shader.TileMode.MIRROR));
            canvas.drawLine(rect.left + offset, y + 1, rect.right - offset, y + 1, paint);
        }
        int top = rect.top + this.contentPaddingTop;
        int left = rect.left + this.contentPaddingLeft;
        if (this.scrollDirection == 0) {
            this.paint.setColor(-65281);
            drawPage(canvas, left, top, this.selectedIndex);
        } else {
            // timeFactor is the time since the swipe. A value past animDuration, or negative, ends
            // the animation, and only the current page is drawn at its resting place.
            long timeFactor = System.currentTimeMillis() - this.touchDownTime;
            int offsetIndex = this.selectedIndex;
            if ((timeFactor > this.animDuration) || (timeFactor < 0L)) {
                this.scrollDirection = 0;
            } else {
                canvas.clipRect(rect, Region.Op.REPLACE);
                int animOffset = this.cellWidth * this.columnCount;
                // The incoming page moves a full page width (columnCount·cellWidth) in proportion
                // to elapsed time. For example, with a width of 300 px and 280 ms elapsed of 560,
                // currentOffsetX is 150. Going forward, the new page sits at left+150 and the
                // previous page at left−150.
                int currentOffsetX = (int) (timeFactor * animOffset / this.animDuration);
                // Each animated frame shortens the remaining duration by 15 ms.
                this.animDuration -= 15;
                int offsetX = 0;
                if (this.scrollDirection < 0) {
                    offsetX = left + animOffset - currentOffsetX;
                } else {
                    offsetX = left - animOffset + currentOffsetX;
                }
                drawPage(canvas, offsetX, top, offsetIndex);
                if (this.scrollDirection < 0) {
                    left = offsetX - animOffset;
                    offsetIndex--;
                } else {
                    left = offsetX + animOffset;
                    offsetIndex++;
                }
            }
            // During the slide this draws the page being left, one page width away. Once the slide
            // ends it draws the current page, and one more redraw is posted either way.
            drawPage(canvas, left, top, offsetIndex);
            this.view.postInvalidate();
        }
        if (this.popupBounds == null) {
            this.popupBounds = new Rect();
            this.popupBounds.left = ImeGlobals.keyboardRect.left;
            this.popupBounds.right = ImeGlobals.keyboardRect.right;
        }
        // The dismiss zone is one keyboard height tall. Its top comes from the key row position,
        // less the row height, scroll offset and candidateCount.
        this.popupBounds.top = ImeGlobals.keyboardRect.top
                + (ImeGlobals.keyPosY - ImeGlobals.rowHeight - this.scrollOffset - ImeGlobals.candidateCount);
        this.popupBounds.bottom = (this.popupBounds.top + ImeGlobals.keyboardRect.height());
    }

    @Override
    public final void setupLayout() {
        this.itemTypes = itemOrder;
        this.itemCount = this.itemTypes.length;
        this.marginTop = ((int) (12.0F * ImeGlobals.scaleY));
        this.marginBottom = ((int) (15.0F * ImeGlobals.scaleY));
        // Needs availableWidth of at least defItemWidth so that columnCount is non-zero where it
        // divides. For example, with scaleY 1 and popupOffset−popupY = 480: contentWidth is 448,
        // availableWidth is 412, there are 4 columns and cellWidth is 103.
        int defItemWidth = (int) (84.0F * ImeGlobals.scaleY);
        this.contentPaddingTop = ((int) (4.0F * ImeGlobals.scaleY));
        this.contentPaddingBottom = ((int) (6.0F * ImeGlobals.scaleY));
        this.offsetX = ((int) (16.0F * ImeGlobals.scaleY));
        this.contentPaddingLeft = ((int) (18.0F * ImeGlobals.scaleY));
        this.cellPaddingTop = ((int) (6.0F * ImeGlobals.scaleY));
        this.cellPaddingX = ((int) (8.0F * ImeGlobals.scaleY));
        this.contentWidth = (ImeGlobals.popupOffset - ImeGlobals.popupY - (this.offsetX << 1));
        int availableWidth = this.contentWidth - (this.contentPaddingLeft << 1);
        if (ImeGlobals.isLocked)
            this.rowCount = 2;
        else
            this.rowCount = 1;
        this.columnCount = (availableWidth / defItemWidth);
        this.cellHeight = ((int) (80.0F * ImeGlobals.scaleY));
        // cellWidth is taken from the column count before the clamp below. Clamping therefore
        // narrows the content rather than widening the cells.
        this.cellWidth = (availableWidth / this.columnCount);
        if (ImeGlobals.isLocked) {
            if (this.columnCount > 3)
                this.columnCount = 3;
        } else if (this.columnCount > 6)
            this.columnCount = 6;
        this.contentWidth = (this.columnCount * this.cellWidth + (this.contentPaddingLeft << 1));
        // Recentres the popup inside the popupY–popupOffset span. In the example, offsetX is
        // (480−448)/2 = 16.
        this.offsetX = (ImeGlobals.popupOffset - ImeGlobals.popupY - this.contentWidth) >> 1;
        this.pageSize = (this.columnCount * this.rowCount);
        // tileCount is the number of pages, rounded up. With 6 items and pageSize 4 that is 2
        // pages. In locked mode, 2 rows × 3 columns gives 1 page.
        this.tileCount = (this.itemCount / this.pageSize);
        if (this.itemCount % this.pageSize > 0)
            this.tileCount += 1;
        // The height covers every row plus top and bottom padding and does not depend on the page
        // count.
        this.popupHeight = (this.cellHeight * this.rowCount + this.contentPaddingBottom + this.contentPaddingTop);
        this.popupRect.left = (this.offsetX + ImeGlobals.popupY);
        this.popupRect.right = (this.popupRect.left + this.contentWidth);
        this.selectedIndex = 0;
        this.scrollDirection = 0;
        this.pressedIndex = -1;
        int color = -1;
        // Night mode uses a dimmed white for the labels.
        if (ImeSettings.hasFlag32) {
            color = CharStyle.dimColor(-1);
        }
        this.textPaint.setColor(color);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(this.marginTop);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onLayoutDone() {
        this.itemRects = new Rect[this.pageSize];
        int x2 = 0;
        int y2 = 0;
        for (int i = 0; i < this.pageSize; i++) {
            this.itemRects[i] = new Rect(x2 + this.cellPaddingX, y2 + this.cellPaddingTop, x2
                    + this.cellWidth - this.cellPaddingX, y2 + this.cellHeight - this.cellPaddingTop);
            x2 += this.cellWidth;
            // Wraps to a new row only after the first row, which covers the one or two rows that
            // setupLayout produces.
            if (i + 1 == this.columnCount) {
                x2 = 0;
                y2 += this.cellHeight;
            }
        }
    }

    /**
     * Drops the bitmaps, paints and bounds. loadResources and setupLayout must run again before
     * the next draw.
     */
    @Override
    public final void clearResources() {
        this.iconSheet = null;
        this.iconSizes = null;
        this.itemLabels = null;
        this.popupBounds = null;
        this.cachedBitmap = null;
        this.paint = null;
        this.textPaint = null;
    }
}
