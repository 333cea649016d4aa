/*
 * Lays out and draws a grid of candidate cells and applies the effects of picking one.
 * computeCellSize picks rows and columns from mode, and layoutPage turns them into row-major cell
 * rectangles. drawItem sends items -21 and -22 to drawCenteredText, which fits multi-line text
 * into the cell by shrinking the font; for -21 it also draws a nine-patch box that
 * onCandidateSelected creates in mode 5. onPrepareLayout restores the stored interactive flag and
 * replays onCandidateSelected for syncState. It then builds the hit rect that getHitRect returns.
 */
package com.baidu.input.ime.keymap.more;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.R;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;

/**
 * 网格式键盘面板
 */
public final class GridKeymapPanel extends MoreKeymapPanel {

    /**
     * Returns the widest measured line in whole pixels; 0 for a null paint, a null array or an
     * empty array.
     */
    private final int maxTextWidth(Paint p, String[] value) {
        if (p == null || value == null)
            return 0;
        int width = 0;
        for (int i = 0; i < value.length; ++i) {
            int w = (int) p.measureText(value[i]);
            if (w > width) {
                width = w;
            }
        }

        return width;
    }

    /**
     * Null until onCandidateSelected runs in mode 5, so until then -21 items are drawn without a
     * box.
     */
    private NinePatch background;

    /**
     * Shrinks the font from textSize until every line fits, or reuses a size cached in statHelper,
     * then draws all lines left-aligned from one shared x so they start in the same column.
     */
    private final void drawCenteredText(Canvas canvas, Rect bounds, CoreString p) {
        String value = p != null ? p.value : null;
        if (value == null)
            return;

        Rect r = new Rect(bounds);
        // Builds a box with a 6-unit margin on the left and 28 units reserved on the right.
        // Example at scale 1, textPadding 0, bounds 100x60: w=min(52,58)=52, cx=centerX-11, box
        // spans cx-32..cx+54, text area cx-26..cx+26.
        if (p.index == -21) {
            int marginL = (int)(6 * ImeGlobals.scaleX);
            int side = (int)(28 * ImeGlobals.scaleX);
            int pad = (int) (4 * ImeGlobals.scaleY) + ImeGlobals.textPadding;
            int w = r.width() - side - marginL;
            int h = r.height() - (pad << 1);
            w = Math.min(h, w - (pad << 1));
            int boxH = background != null ? Math.max(w, background.getHeight()) : w;
            int cx = r.centerX() - ((side - marginL) >> 1);
            int cy = r.centerY();
            r.top = cy - (boxH >> 1);
            r.bottom = cy + (boxH >> 1);
            r.left = cx - (w >> 1) - marginL;
            r.right = cx + (w >> 1) + side;
            if (background != null) {
                background.setPaint(paint);
                background.draw(canvas, r);
            }

            r.left += marginL;
            r.right -= side;
            // The translated string is what gets split, used as the cache key and drawn.
            if (ImeGlobals.statHelper != null)
                value = ImeGlobals.statHelper.translate(value);
        }

        String[] text = value.split(String.valueOf('\n'));

        // A cached value above -1 skips both fitting loops; otherwise the size is fitted and then
        // stored with put under the same string.
        int textSize = ImeGlobals.statHelper != null ? ImeGlobals.statHelper.indexOf(value) : -1, textW = 0;
        if (textSize <= -1) {
            Paint p2 = paint;
            int w1 = (int)(r.width() - (ImeGlobals.textPadding << 1));
            int h1 = (int)(r.height() - (ImeGlobals.textPadding << 1));
            textSize = this.textSize;
            // Steps the size down by 1 until line height times line count fits in h1, or the size
            // reaches 0.
            for (p2.setTextSize(this.textSize); ; p2.setTextSize(textSize)) {
                Paint.FontMetrics fm = p2.getFontMetrics();
                if (h1 >= (int) (fm.bottom - fm.top) * text.length || textSize <= 0)
                    break;
                textSize--;
                p2 = paint;
            }
        
            // Shrinks further until the widest line fits w1; textW keeps the width at the final
            // size.
            textW = maxTextWidth(paint, text);
            if (textW > 0) {
                while (w1 < textW && textSize > 0) {
                    textSize--;
                    paint.setTextSize(textSize);
                    textW = maxTextWidth(paint, text);
                }
            }   // if
            
            if (ImeGlobals.statHelper != null)
                ImeGlobals.statHelper.put(value, textSize);
        }   // if

        // A size of 0 or less, whether fitted or cached, draws nothing.
        if (textSize <= 0) return;

        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int fontH = (int) (fm.bottom - fm.top);
        // textW is still 0 when the size came from the cache, so it is measured here.
        if (textW <= 0) textW = maxTextWidth(paint, text);

        int x = r.centerX() - (textW >> 1);
        // Lifts the first baseline by half the extra lines' height to centre the block, and adds
        // textSize/3 to move it down. Example: 3 lines, fontH 20, size 18 gives y = centerY - 20 +
        // 6.
        int y = r.centerY() - (((text.length - 1) * fontH) >> 1) + (textSize / 3);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < text.length; ++i, y += fontH)
            canvas.drawText(text[i], x, y, paint);
        // Puts the shared paint back to CENTER alignment after the left-aligned lines.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected final void drawItem(Canvas canvas, Rect bounds, CoreString p) {
        if (p == null) return;

        switch (p.index) {
            case -21:
            case -22:
                drawCenteredText(canvas, bounds, p);
                break;

            default:
                super.drawItem(canvas, bounds, p);
                break;
        }
    }

    @Override
    protected final void computeCellSize() {
        // Mode 5/6: 1 row when scaleY < 1, else 2; 2 columns in landscape, 3 in portrait. Mode 7:
        // 4x4 in landscape, 3 rows by 5 columns in portrait. Mode 8/9: taken from
        // imageStyle.offsets. Otherwise 3x3.
        switch (mode) {
            case 5:
            case 6:
                rowCount = (ImeGlobals.scaleY < 1) ? 1 : 2;
                columnCount = ImeGlobals.isLandscape ? 2 : 3;
                break;

            case 7:
                rowCount = ImeGlobals.isLandscape ? 4 : 3;
                columnCount = ImeGlobals.isLandscape ? 4 : 5;
                break;

            case 8:
            case 9:
                rowCount = imageStyle.offsets[0];
                columnCount = imageStyle.offsets[1];
                break;

            default:
                columnCount = rowCount = 3;
                break;
        }

        // Cast to byte, so the product keeps its value only up to 127.
        cellsPerPage = (byte) (columnCount * rowCount);
        
        // Integer division drops leftover pixels, e.g. 1000/3 gives 333. A zero count throws
        // ArithmeticException.
        cellWidth = bounds.width() / columnCount;
        cellHeight = bounds.height() / rowCount;
    }

    
    @Override
    protected final void layoutPage(Page t, int sw, int sh) {
        // Mode 9 uses the parent's layout; every other mode uses the fixed grid below.
        if (mode != 9) {
            t.cellCount = 0;
            // Counts leading non-null items, so cells after the first null are not laid out. items
            // must hold at least rows*columns entries.
            for (int i = 0; i < rowCount * columnCount; ++i) {
                if (t.items[i] != null)
                    ++t.cellCount;
                else
                    break;
            }   // for

            for (int i = 0; i < t.cellCount; ++i) {
                Rect cell = new Rect();
                // Row-major from the panel origin. Example with 3 columns: i=4 is column 1, row 1,
                // at (cellWidth, cellHeight).
                cell.left = i % columnCount * cellWidth;
                cell.top = i / columnCount * cellHeight;
                cell.right = cell.left + cellWidth;
                cell.bottom = cell.top + cellHeight;
                t.cellRects[i] = cell;
            }

            return;
        }

        super.layoutPage(t, sw, sh);
    }

    // ////////////////////////////////////////////////////////////////////////
    // //                      Override IKeymapPanel                       ///
    // ////////////////////////////////////////////////////////////////////////    
    @Override
    public final void onLayoutChanged(boolean upDirectionChanged) {
        // Flips interactive, mirrors it to configFlags[6] and persists it under key 72, which
        // onPrepareLayout reads back.
        if (upDirectionChanged) {
            interactive = !interactive;
            ImeGlobals.configFlags[6] = interactive;
            ImeGlobals.featureFlags.writeBoolean(72, interactive);
        }
    }

    @Override
    public final void onCandidateSelected(int index) {
        // Each mode sets inputMode and/or bumps a featureFlags counter before the selection itself
        // is recorded below.
        switch (mode) {
            case 5:
                ImeGlobals.featureFlags.incrementSecondaryShort((short) 172);
                ImeGlobals.inputMode = 12;
                if (ImeGlobals.statHelper != null)
                    ImeGlobals.statHelper.count((byte) 2);
                // Created once, from the alpha of the resource bitmap plus its nine-patch chunk.
                if (background == null && ImeGlobals.imeService != null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(ImeGlobals.imeService.getResources(),
                            R.drawable.grid_keymap_bg);
                    byte[] chunk = bitmap.getNinePatchChunk();
                    background = new NinePatch(bitmap.extractAlpha(), chunk, null);
                }
                break;

            case 6:
                ImeGlobals.featureFlags.incrementSecondaryShort((short) 174);
                ImeGlobals.inputMode = 13;
                if (ImeGlobals.statHelper != null)
                    ImeGlobals.statHelper.count((byte) 1);
                break;

            case 7:
                ImeGlobals.inputMode = 14;
                break;

            case 8:
            case 9:
                if (mode == 8) {
                    if (ImeGlobals.syncHelper != null)
                        ImeGlobals.syncHelper.commitPending();
                    ImeGlobals.featureFlags.incrementSecondaryShort((short) 170);
                } else {
                    ImeGlobals.featureFlags.incrementSecondaryShort((short) 194);
                }
                
                // syncState still holds the previous selection here, since it is updated after the
                // switch. A one-character key is parsed as an int, and anything longer gives -1.
                String ct = ImeGlobals.syncHelper.emojiKeys.get(ImeGlobals.syncState);
                int index2 = ct.length() <= 1 ? Integer.valueOf(ct).intValue() : -1;
                composer.setSpecialKey(index2);
                break;

            default:
                ImeGlobals.inputMode = 0;
                break;
        }   // switch

        // A new index is stored and composing is finished; reselecting the same index only resets
        // the size.
        if (ImeGlobals.syncState != index) {
            ImeGlobals.syncState = index;
            imeController.finishComposing(121);
        }   // if
        else {
            resetSize();
        }   // else
    }

    /**
     * Hit rect, made empty on demand if getHitRect runs before onPrepareLayout.
     */
    private Rect bounds2;

    @Override
    public final Rect getHitRect() {
        if (bounds2 == null)
            bounds2 = new Rect();
        return bounds2;
    }

    @Override
    protected final void onPrepareLayout() {
        interactive = ImeGlobals.featureFlags.readBoolean(72);
        ImeGlobals.configFlags[6] = interactive;
        candidateList.setSelectedIndex(ImeGlobals.syncState);
        // Replays the stored selection so its mode side effects (inputMode, background, special
        // key) apply again.
        onCandidateSelected(ImeGlobals.syncState);
        // Starts from the special key's bounds and takes the first key, from 1 through keyCount,
        // whose bounds contain them. The result is then stretched across the screen width.
        bounds2 = new Rect(keys[specialIndex].bounds);
        for (byte i = 1; i <= keyCount; ++i)
            if (keys[i] != null && keys[i].bounds.contains(bounds2)) {
                bounds2.set(keys[i].bounds);
                break;
            }
        bounds2.left = ImeGlobals.screenLeft;
        bounds2.right = ImeGlobals.screenRight;
    }
}
