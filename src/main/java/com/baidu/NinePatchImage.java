/*
 * Loads a skin image made of a description resource and a bitmap, and cuts the bitmap into
 * DrawFrame pieces, turning each piece that has a padding rectangle into a NinePatch. The loaders
 * hand the description data to load2 first, and the onSection and onValue callbacks size the
 * pieces array and fill in each frame's attributes. Only then is the bitmap decoded, and
 * splitPieces slices it using those frames. The static patchData and patchScratch buffers are
 * shared working space for building chunks and are set to null after every load.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class NinePatchImage extends SectionParser {
    private static final byte[] PATCH_HEADER = new byte[]{(byte) 1, (byte) 2, (byte) 2, (byte) 9};
    public static byte[] patchData;
    public static byte[] patchScratch;
    public static int[] nightPixels;
    public String filename;
    private Bitmap bitmap;
    public int pieceCount = 0;
    public DrawFrame[] pieces;

    // Builds the serialized nine-patch chunk for the given stretch region into patchData.
    public static final void buildPatchData(int l, int r, int t, int b, int w, int h) {
        // A new array starts zero-filled, so bytes 4 to 11 stay zero. Offsets 12 to 24 hold the
        // insets from the left, right, top and bottom edges, and 32 to 44 the stretch bounds. For
        // example, l=4, r=12 and w=16 write 4 at offset 12 and 4 at offset 16.
        patchData = new byte[84];
        System.arraycopy(PATCH_HEADER, 0, patchData, 0, 4);
        int i = 12;
        while (i < patchData.length) {
            if (i == 12) {
                writeInt(l);
            } else if (i == 16) {
                writeInt(w - r);
            } else if (i == 20) {
                writeInt(t);
            } else if (i == 24) {
                writeInt(h - b);
            } else if (i == 28) {
                writeInt(0);
            } else if (i == 32) {
                writeInt(l);
            } else if (i == 36) {
                writeInt(r);
            } else if (i == 40) {
                writeInt(t);
            } else if (i == 44) {
                writeInt(b);
            } else {
                // Each of the remaining words from offset 48 gets only its low byte set to 1, and
                // its other three bytes stay zero.
                patchData[i] = (byte) 1;
                i += 4;
                continue;
            }
            System.arraycopy(patchScratch, 0, patchData, i, 4);
            i += 4;
        }
    }

    // Writes the value little-endian into patchScratch.
    private static final void writeInt(int i) {
        // Allocated on first use because the loaders set patchScratch to null after each load.
        if (patchScratch == null) {
            patchScratch = new byte[4];
        }
        patchScratch[3] = (byte) (i >> 24);
        patchScratch[2] = (byte) (i >> 16);
        patchScratch[1] = (byte) (i >> 8);
        patchScratch[0] = (byte) i;
    }

    private final void splitPieces() {
        // This stays false unless there is exactly one piece and its rect covers the whole bitmap.
        // In that case the bitmap is used directly instead of copied, and it is not recycled at
        // the end.
        boolean wholeImage = false;
        // Pieces are numbered from 1 to pieceCount, and slot 0 of the array is never filled.
        for (int i = 1; i <= pieceCount; i++) {
            if (pieces[i] != null) {
                Bitmap target;
                Rect rect = pieces[i].rect;
                if (pieceCount == 1) {
                    wholeImage = bitmap.getWidth() == rect.width() && bitmap.getHeight() == rect.height();
                }
                if (wholeImage) {
                    target = bitmap;
                } else if (rect.left < 0 || rect.top < 0 || rect.right > bitmap.getWidth() || rect.bottom > bitmap.getHeight()) {
                    // A rect that reaches outside the bitmap leaves that piece without a bitmap
                    // instead of failing in createBitmap.
                    continue;
                } else {
                    target = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                }
                Rect padding = pieces[i].paddingRect;
                if (padding == null) {
                    pieces[i].bitmap = target;
                } else {
                    // The padding is clamped into the piece rect, so the sampled pixel and the
                    // chunk offsets stay inside the cropped bitmap.
                    if (padding.left < rect.left) {
                        padding.left = rect.left;
                    }
                    if (padding.top < rect.top) {
                        padding.top = rect.top;
                    }
                    if (padding.right > rect.right) {
                        padding.right = rect.right;
                    }
                    if (padding.bottom > rect.bottom) {
                        padding.bottom = rect.bottom;
                    }
                    if (padding.width() > 0 && padding.height() > 0) {
                        // The chunk is built in piece-local coordinates. For rect (10,0,30,20) and
                        // padding (14,4,26,16) it gets l=4, r=16, t=4, b=16, w=20 and h=20, and
                        // color is the pixel at (10,10).
                        pieces[i].color = target.getPixel(padding.centerX() - rect.left, padding.centerY() - rect.top);
                        buildPatchData(padding.left - rect.left, padding.right - rect.left, padding.top - rect.top, padding.bottom - rect.top, rect.width(), rect.height());
                        pieces[i].ninePatch = new NinePatch(target, patchData, null);
                    }
                }
            }
        }
        if (!wholeImage) {
            // The source bitmap is freed once every piece holds its own copy.
            bitmap.recycle();
        }
    }

    public final void loadFromFile(String name) {
        filename = name;
        String resourceName = ResourceStrings2.buildResourcePath(name, true);
        sourceBytes = loadAsset(resourceName, (byte) 2);
        load2(sourceBytes, true);
        sourceBytes = loadAsset(resourceName, (byte) 4);
        bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
        // With this flag set, the decoded pixels are copied into the reusable nightPixels array,
        // passed to GlSetNight, and then rebuilt into an ARGB_8888 bitmap from that same array.
        if (ImeSettings.hasFlag32) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int size = w * h;
            // The buffer only grows and is kept across loads, so a smaller image reuses the larger
            // array.
            if (nightPixels == null || nightPixels.length < size) {
                nightPixels = new int[size];
            }
            bitmap.getPixels(nightPixels, 0, w, 0, 0, w, h);
            bitmap = null;
            ImeGlobals.core.GlSetNight(nightPixels, size);
            bitmap = Bitmap.createBitmap(nightPixels, w, h, Bitmap.Config.ARGB_8888);
        }
        splitPieces();
        bitmap = null;
        patchData = null;
        patchScratch = null;
    }

    public final void loadFromAsset(String name) {
        name = FileHelper.getDensityDir() + name;
        sourceBytes = FileHelper.readAsset(appContext, ResourceStrings2.appendSuffix(name, (byte) 2));
        load2(sourceBytes, true);
        sourceBytes = FileHelper.readAsset(appContext, ResourceStrings2.appendSuffix(name, (byte) 4));
        bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
        splitPieces();
        bitmap = null;
        patchData = null;
        patchScratch = null;
    }

    /**
     * Releases every frame it visits and then drops the array. Calling it again after pieces is
     * null does nothing.
     */
    public final void clean() {
        if (pieces != null) {
            for (int i = 1; i < pieceCount; i++) {
                if (pieces[i] != null) {
                    pieces[i].clean();
                    pieces[i] = null;
                }
            }
            pieces = null;
        }
    }

    @Override
    protected final void onSection(int id) {
        switch (id) {
            case 4803911:
                // A frame is created only when the count has already allocated the array and the
                // current sectionId is a valid slot.
                if (pieces != null && sectionId >= 0 && sectionId <= pieceCount && sectionId < pieces.length) {
                    pieces[sectionId] = new DrawFrame();
                    break;
                }
                break;
        }
    }

    @Override
    protected final void onValue(int id, int attr, int start) {
        switch (id) {
            case 4672591:
                if (attr == 43) {
                    int count = parseDecimal(start);
                    // The upper bound keeps pieceCount + 1 from overflowing. The array has one
                    // spare slot because pieces are numbered from 1, so a count of 3 allocates 4
                    // slots.
                    if (count >= 0 && count < Integer.MAX_VALUE) {
                        pieceCount = count;
                        pieces = new DrawFrame[(pieceCount + 1)];
                    }
                    return;
                }
                return;
            case 4803911:
                // An attribute that arrives before its frame exists, or for an out-of-range
                // section, is dropped.
                if (pieces != null && sectionId >= 0 && sectionId <= pieceCount && sectionId < pieces.length && pieces[sectionId] != null) {
                    pieces[sectionId].readAttribute(attr, lineBuffer, start);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
