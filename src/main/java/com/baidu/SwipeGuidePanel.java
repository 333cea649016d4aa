/*
 * Draws a dark translucent overlay above the keyboard. In state 6 it lets the user pick two of
 * four cells and confirm them as a key sequence. loadResources decodes the bitmaps, setupLayout
 * sets scaled margins and state 0, and onLayoutDone allocates the eleven rectangles and flag bytes
 * that onDraw, setState and the touch handlers share. Regions 3 to 6 are the cells, 7 is the
 * confirm area, 2 is the overlay and 0 is a hole cut out of it. A release on the enabled confirm
 * area with exactly two cells selected passes the cells to commitKeys and closes the popup.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ShortSettings;

final public class SwipeGuidePanel extends ArrowPopup {
    /**
     * Holds the key codes for cells 3 to 6, indexed by cell number minus 3.
     */
    final private static byte[] keyMap = { 2, 26, 3, 25 };
    final private static int[] frameDurations = { 200, 600, 600, 1000, 300, 800 };

    private Bitmap arrowBitmap2;
    private Bitmap rotatedBitmap;
    private Paint paint;
    private Rect[] regions;
    private byte[] regionFlags;
    private int cellWidth;
    private int edgePadding;
    private byte state;
    private int gapSize;
    private int iconSize;
    private long startTime;
    private String[] selectorNames;

    public SwipeGuidePanel(KeymapPopupView launcher) {
        super(launcher);
    }

    @Override
    protected int computeHeight(int padding) {
        return 0;
    }

    @Override
    protected void loadResources() {
        arrowBitmap2 = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.fl_arrow2);
        Bitmap originalBitmap = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.fl_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(),
                matrix, true);
        selectorNames = FileHelper.readStringList(imeService, "fl_selector");
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The overlay spans the full width, from one row plus candidateCount above keyPosY,
        // shifted by scrollOffset, down to keyPosY.
        int top = ImeGlobals.keyPosY - ImeGlobals.rowHeight - ImeGlobals.candidateCount - scrollOffset;
        regions[2].set(0, top, ImeGlobals.keyPosX, ImeGlobals.keyPosY);
        // States 0 to 2 cut out regions[1] moved down by the overlay top, and states 3 to 5 cut
        // out an iconSize square. Any other state, 6 included, dims the whole overlay.
        switch (state) {
            default:
                regions[0].setEmpty();
                break;

            case 0:
            case 1:
            case 2:
                regions[0].left = regions[1].left;
                regions[0].top = regions[1].top + regions[2].top;
                regions[0].right = regions[1].right;
                regions[0].bottom = regions[0].top + regions[1].height();
                canvas.clipRect(regions[0], Region.Op.DIFFERENCE);
                break;

            case 3:
            case 4:
            case 5:
                // The square is centred in the quarter width right of the launch rect's centre.
                // Width 200, centre 100 and iconSize 32 give left 100 + (50 - 32) / 2 = 109 and
                // right 141.
                regions[0].left = regions[1].centerX() + ((regions[1].width() / 4 - iconSize) >> 1);
                regions[0].right = regions[0].left + iconSize;
                regions[0].top = regions[2].top + (regions[1].top + ((regions[1].height() - iconSize) >> 1));
                regions[0].bottom = regions[0].top + iconSize;
                canvas.clipRect(regions[0], Region.Op.DIFFERENCE);
        }
        paint.setColor(0xCC000000);
        canvas.drawRect(regions[2], paint);
        // REPLACE resets the clip to the overlay, which drops the DIFFERENCE hole for any later
        // drawing on this canvas.
        canvas.clipRect(regions[2], Region.Op.REPLACE);
        if (isPlaying()) view.postInvalidate();
    }

    private boolean isPlaying() {
        return false;
    }

    @Override
    protected void setupLayout() {
        // setState(0) takes the default branch and touches no regions, only state and startTime.
        setState((byte) 0);
        marginTop = (int) (18 * ImeGlobals.scaleY);
        cellWidth = (int) (50 * ImeGlobals.scaleY);
        gapSize = (int) (14 * ImeGlobals.scaleY);
        iconSize = (int) (32 * ImeGlobals.scaleY);
        marginBottom = (int) (28 * ImeGlobals.scaleY);
        edgePadding = (int) (10 * ImeGlobals.scaleY);
        if (imeContext.keyRecorder != null) imeContext.keyRecorder.markShown((byte) 4);
    }

    @Override
    protected void onLayoutDone() {
        // regions[1] is then replaced by the candidate view's launch rect rather than kept as a
        // fresh Rect.
        regions = new Rect[11];
        for (int i = 0; i < 11; i++)
            regions[i] = new Rect();
        regions[1] = imeService.candidateView.getFLaunchRect();
        regionFlags = new byte[11];
        // Cells 3 and 4 start selected and the confirm area starts enabled, so a first tap on area
        // 7 can already commit.
        regionFlags[3] = 1;
        regionFlags[4] = 1;
        regionFlags[7] = 1;
        // This reads arrowBitmap2, so loadResources must run first.
        regions[10].set(0, 0, arrowBitmap2.getWidth(), arrowBitmap2.getHeight());
    }

    // arrowData[0] counts the selected arrows stored from index 1, arrowData[5] the others stored from index 6
    private final void commitKeys(byte[] arrowData) {
        // Skips the count bytes at index 0 and at count / 2, which is 5 for the 10-byte array from
        // onTouchUp. Selected cells come first, then the rest, up to four in total.
        int count = arrowData.length;
        short[] sequence = new short[4];
        int sequenceIndex = 0;
        for (int i = 0; i < count; i++) {
            if (i == 0) continue;
            if ((i << 1) == count) continue;
            if (arrowData[i] != 0) {
                // A match at j = 7 stores 0xf07. A code not found adds nothing and leaves a
                // trailing 0 in sequence.
                byte keyCode = keyMap[arrowData[i] - 3];
                for (int j = 0; j < ShortSettings.keyCodes.length; j++)
                    if (ShortSettings.keyCodes[j] == keyCode) {
                        sequence[sequenceIndex++] = (short) (j | 0xf00);
                        break;
                    }
            }
        }
        // flags {2,3,4,0,0,2,5,6,0,0} gives cells 3, 4, 5, 6, which map to key codes 2, 26, 3, 25
        // in that order.
        ImeGlobals.phraseSource.setValues(sequence);
    }

    private final void setState(byte state) {
        this.state = state;
        startTime = System.currentTimeMillis();
        switch (this.state) {
            default:
                break;

            case 6:
                int gapX = (int) (20 * ImeGlobals.scaleY);
                int left;
                // Centres four cells and three gaps. At scaleY 1 the row is 4 * 50 + 3 * 20 = 260
                // wide, so keyPosX 720 gives left 230 and regions[8] spans 230 to 490.
                left = (ImeGlobals.keyPosX - (gapX * 3 + cellWidth * 4)) >> 1;
                regions[8].left = left;
                regions[8].right = ImeGlobals.keyPosX - left;
                // This depends on regions[2].top, which is written by onDraw.
                regions[8].top = regions[2].top + marginBottom;
                regions[8].bottom = ImeGlobals.keyPosY - marginBottom;

                // Leftover height is split into 16 units, rounding up on a remainder of 7 or more.
                // Then 3, 4 and 7 units go above the thin marker, the cells and region 7. Height
                // 300 at scaleY 1 leaves 300 - 50 - 18 - 32 = 200, which is 12 remainder 8, so
                // space is 13.
                int remain = regions[8].height() - cellWidth - marginTop - (int) (32 * ImeGlobals.scaleY);
                int space = remain >> 4;
                if ((remain & 0xf) > 6) space++;
                int top = regions[8].top;
                top += space * 3;
                regions[9].left = 0;
                regions[9].right = 1;
                regions[9].top = top;
                regions[9].bottom = top + marginTop;
                top += marginTop + space * 4;
                for (int i = 3; i < 7; i++, left += cellWidth + gapX) {
                    regions[i].left = left;
                    regions[i].right = left + cellWidth;
                    regions[i].top = top;
                    regions[i].bottom = top + cellWidth;
                }
                top += cellWidth + space * 7;
                // This local shadows the field, so the field iconSize used by onDraw stays
                // unchanged.
                int iconSize = (int) (126 * ImeGlobals.scaleY);
                regions[7].left = regions[8].centerX() - (iconSize >> 1);
                regions[7].right = regions[8].centerX() + (iconSize >> 1);
                regions[7].top = top;
                regions[7].bottom = top + (int) (32 * ImeGlobals.scaleY);
                break;

            case 1:
                // Sets these candidate-drawer statics, then asks the candidate view to update.
                CandidateDrawer.pendingAction = 2;
                ImeGlobals.lastState = 1;
                CandidateDrawer.needsRedraw = true;
                imeService.candidateView.update();
                break;
        }
    }

    @Override
    protected final void onTouchDown(int x, int y) {
        // Hover tracking and redraws happen only in state 6; every other state ignores touches.
        if (state == 6) {
            updateHover(x, y);
            view.postInvalidate();
        }
    }

    @Override
    protected final void onTouchUp(int x, int y) {
        if (state == 6) {
            byte[] flags = new byte[10];
            for (byte k = 3; k < 7; k++) {
                // A byte of 16 or more was touched. ~flag & 1 flips the selection bit and clears
                // 0x10, so 17 becomes 0 and 16 becomes 1.
                if (regionFlags[k] >= 16) regionFlags[k] = (byte) (~(int) regionFlags[k] & 1);
                if (regionFlags[k] == 1) {
                    // flags[0] and flags[5] serve as both counters and write positions for the two
                    // lists.
                    flags[flags[0] + 1] = k;
                    flags[0]++;
                } else {
                    flags[flags[5] + 6] = k;
                    flags[5]++;
                }
            }
            // With two cells selected, a release on area 7 while it holds 17 commits and closes;
            // any other release sets it to 1. A count other than two disables it with 0.
            if (flags[0] == 2) {
                if (regionFlags[7] == 17) {
                    commitKeys(flags);
                    CandidateDrawer.pendingAction = 1;
                    ImeGlobals.lastState = 1;
                    CandidateDrawer.needsRedraw = true;
                    view.dismiss();
                } else regionFlags[7] = 1;
            } else regionFlags[7] = 0;
            view.postInvalidate();
        }
    }

    @Override
    protected final void onTouchMove(int x, int y) {
        if (state == 6) {
            updateHover(x, y);
            view.postInvalidate();
        }
    }

    // bit 0x10 marks the touched region, bit 1 keeps its selection
    private final void updateHover(int x, int y) {
        boolean needReset = true;
        // Only the first region from 3 to 7 that contains the point gets bit 0x10. Every other
        // region, including a later overlapping one, keeps only bit 1.
        for (int i = 3; i <= 7; i++)
            if (needReset && regions[i].contains(x, y)) {
                regionFlags[i] |= 0x10;
                needReset = false;
            } else regionFlags[i] = (byte) (regionFlags[i] & 1);
    }

    @Override
    protected void clearResources() {
        arrowBitmap2 = null;
        rotatedBitmap = null;
        selectorNames = null;
        paint = null;
        regions = null;
        regionFlags = null;
    }
}
