/*
 * Loads one keyboard skin through the SectionParser callbacks, scales its key geometry to the
 * current screen and paints backgrounds, key faces and labels onto bitmaps. loadSkinData picks the
 * skin file and calls loadSkin, which parses it: onSection and onValue build the bar, layout,
 * panel and key objects. loadSkin then computes width and height scales, resizes the geometry and
 * calls refreshSkinStyle, which builds the shared panel bitmap. Much of the state is static and
 * shared by all instances: skins, settings, nine-patches, icons and two buffer bitmaps that
 * renderBuffer alternates. drawCachedBuffers redraws the bar and overlay bitmaps at positions that
 * drawPanel stored in settings.metrics.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.keymap.more.MoreKeymapPanel;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.InputStream;

public final class SkinTheme extends SectionParser {
    public ViewConfig bar;
    public SkinHolder indicator;
    public LayoutPadding border;
    public LayoutStyle layout;
    public TextStyle panel;
    public ImageStyle header;
    public KeyRegion[] keys;
    public KeyRegion[] altKeys;
    /**
     * Smallest gap between any key and either keyboard edge, found by resize; init resets it to 0
     * before resize runs.
     */
    public short minX;
    /**
     * Layout height times scaleHeight, plus keyWidth for gesture types 1 and 2; loadSkin writes it
     * into layout.area.bottom.
     */
    public int panelBottom;
    /**
     * Unscaled value pairs from section 5195334, stored at index sectionId * 2; applyScale derives
     * scaledColors from them.
     */
    private static int[] baseColors;
    /**
     * Pair count, read as layout property 40 for skin 0; both arrays hold colorCount + 1 pairs so
     * sectionId can index them directly.
     */
    public static short colorCount;
    public static int[] scaledColors;
    public static Bitmap panelBitmap;
    public static SkinTheme current;
    public static String[] keyLabels;
    /**
     * Style level 0 to 3 from feature byte 33; buildPanel turns any value above 1 into 2 or 3
     * according to settings flag 2.
     */
    public static byte skinStyle;
    /**
     * Height of the current panelBitmap; buildPanel makes a new bitmap only when a taller one is
     * needed.
     */
    private static int panelHeight;
    public static ImageSkin settings;
    public static Bitmap barBitmap;
    public static Bitmap overlayBitmap;
    public static int panelColor;
    /**
     * Read by mapKeyIcon, together with lastKey, to pick label variants for function codes 3 and
     * 24.
     */
    public static byte layoutType;
    public static byte lastKey;
    /**
     * Text sizes recomputed by drawKeyLabels for each key: fullKeySize is 7/16 of the key height,
     * subKeySize half of that with a floor of 8, keySize a third.
     */
    private static int keySize;
    private static int subKeySize;
    private static int fullKeySize;
    /**
     * Sixteen alpha masks: 0 to 13 decoded from assets named by the letters a to n, 14 and 15
     * taken from pageBitmaps 2 and 3.
     */
    private static Bitmap[] iconBitmaps;
    private static int textColor;
    private static int altTextColor;
    /**
     * The three nine-patches hold alpha only and get their color from the Paint passed through
     * setPaint; buildPanel builds them once, when settings has flag 65568.
     */
    private static NinePatch ninePatchNormal;
    private static NinePatch ninePatchActive;
    private static NinePatch ninePatchHighlight;
    private static Bitmap[] pageBitmaps;
    /**
     * Slot of bufferBitmaps to fill next; renderBuffer flips it after choosing a slot.
     */
    private static byte bufferIndex;
    /**
     * Id last drawn into each buffer slot; shouldRedraw compares against it, and zero forces a
     * redraw.
     */
    private static byte[] lastIds;
    private static Bitmap[] bufferBitmaps;
    /**
     * lastHeight and lastMode key the cached barBitmap in drawPanel; releaseBitmaps sets them to 0
     * and -1 so the next drawPanel rebuilds it.
     */
    private static int lastHeight;
    private static byte lastMode;
    /**
     * Filter built from ImeGlobals.colorMatrix in buildPanel and applied by drawCachedBuffers when
     * hasFlag32 is set.
     */
    private static ColorMatrixColorFilter colorFilter;
    /**
     * Raw bytes of the "colormatrix" asset, two bytes per cell of the 6 x 6 x 6 grid that
     * lookupColor indexes.
     */
    private static byte[] colorMatrixData;
    /**
     * ARGB pixels of the square border texture; textureChunk is the nine-patch chunk built for it,
     * both filled once by loadResources.
     */
    private static int[] textureSource;
    private static byte textureSize;
    private static byte[] textureChunk;
    private static String skinName;
    /**
     * Shared source of CharStyle entries looked up by id for key and panel backgrounds; also holds
     * the flags value loadSkin uses for text scaling.
     */
    public static StringSection skinManager;
    /**
     * scaleWidth and scaleHeight map authored skin coordinates to screen pixels; scaleFactor is
     * the height scale before the layout-offset factor; textScale resizes skinManager entries.
     */
    private float scaleWidth;
    private float scaleHeight;
    private float scaleFactor;
    private float textScale;
    private byte skinId;

    /**
     * Multiplies each stored pair by the chosen skin's scaleWidth and scaleHeight, starting at
     * pair 1 and leaving pair 0 untouched. Example: base pair (100, 40) with scales 1.5 and 0.8
     * gives (150, 32). skins[value] must already be loaded when colorCount is above 0.
     */
    public static final void applyScale(byte value) {
        if (colorCount > 0) {
            int limit = baseColors.length;
            for (int index = 2; index < limit; index += 2) {
                scaledColors[index + 0] = (int) (baseColors[index + 0] * skins[value].scaleWidth);
                scaledColors[index + 1] = (int) (baseColors[index + 1] * skins[value].scaleHeight);
            }
        }
    }

    public static final Bitmap getPageBitmap(byte index) {
        // Index runs 0 to 29; returns null until loadResources has filled the array.
        return pageBitmaps != null ? pageBitmaps[index] : null;
    }

    // One of the 16 key icons buildPanel extracts; null before that.
    public static final Bitmap getIcon(byte index) {
        return iconBitmaps != null ? iconBitmaps[index] : null;
    }

    /**
     * Width of the patches buildBorderPatch makes, which is the side of the square border
     * texture; 0 before loadResources.
     */
    public static final byte getScrollbarWidth() {
        return textureSize;
    }

    /**
     * Decodes the density-specific asset named by the index itself, with no scaling or alpha
     * extraction as loadResources applies; any failure, including a missing asset, returns null.
     */
    public static final Bitmap loadPageBitmap(byte index) {
        try {
            String name = FileHelper.getDensityDir() + index + ResourceStrings2.suffixes[4];
            return BitmapFactory.decodeStream(appContext.getAssets().open(name));
        } catch (Exception ex) {
            return null;
        }
    }

    // Samples a 3x3 grid inside the area and averages the opaque pixels.
    public static final int averageColor(Bitmap src, Rect area) {
        // Returns 0 when the bitmap or area is missing or the area reaches outside the bitmap;
        // right and bottom may equal the bitmap size.
        if (src != null && area != null && (area.left >= 0) && (area.top >= 0)
                && (src.getWidth() >= area.right) && (src.getHeight() >= area.bottom)) {
            int avgR = 0;
            int avgG = 0;
            int avgB = 0;
            int count = 0;
            // Quarter steps place the samples at 1/4, 2/4 and 3/4 of the width and height; a 40 x
            // 40 area at the origin samples x and y at 10, 20 and 30.
            int stepX = area.width() >> 2;
            int stepY = area.height() >> 2;
            int drawX = area.left + stepX;
            int drawY = area.top + stepY;
            for (int index = 0; index < 9; index++) {
                int color = src.getPixel(drawX, drawY);
                // The masked value is negative only when bit 31 is set, so only pixels with alpha
                // of 128 or more are counted.
                if ((color & 0xff000000) < 0) {
                    avgR += color >> 16 & 0xff;
                    avgG += color >> 8 & 0xff;
                    avgB += color & 0xff;
                    count++;
                }
                // After the third and sixth samples x returns to the first column and y moves one
                // row down, giving a 3 x 3 grid.
                if ((index == 2) || (index == 5)) {
                    drawX = area.left + stepX;
                    drawY += stepY;
                    continue;
                }
                drawX += stepX;
            }
            // The result is always opaque; if no sample qualified it is opaque black.
            if (count > 0) {
                int avgColor = (avgR / count << 16)
                        | (avgG / count << 8)
                        | (avgB / count);
                return 0xff000000 | avgColor;
            }
            return 0xff000000;
        }
        return 0;
    }

    /**
     * Copies the source region into its own bitmap and fills dstRect with it, repeated in both
     * directions; the shader's tiles line up with the canvas origin rather than with dstRect.
     */
    private static final void drawTiledBitmap(Canvas canvas, Bitmap bitmap,
                                              Rect srcRect, Rect dstRect) {
        Bitmap sub = Bitmap.createBitmap(bitmap, srcRect.left, srcRect.top,
                srcRect.width(), srcRect.height());
        BitmapShader shader = new BitmapShader(sub, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setShader(shader);
        drawable.setBounds(dstRect);
        drawable.draw(canvas);
    }

    /**
     * Draws a filled triangle around the centre: span is 5/8 of half the size and forms the base
     * half-width, offset is a quarter of the size and sets tip and base distance. Example size 32:
     * half 16, span 10, offset 8, so direction 1 puts the tip at y + 8 and the base from x - 10 to
     * x + 10 at y - 8. Direction 2 points left, 3 right, any other value up. Sizes below 4 give a
     * zero span or offset and draw nothing.
     */
    private static final void drawArrow(Canvas canvas, Paint paint, int centerX,
                                        int centerY, int size, int direction) {
        int half = size >> 1;
        int span = half * 5 >> 3;
        int offset = half >> 1;
        if (span != 0 && offset != 0) {
            Path path = new Path();
            switch (direction) {
                case 1:
                    path.moveTo(centerX, centerY + offset);
                    path.lineTo(centerX - span, centerY - offset);
                    path.lineTo(centerX + span, centerY - offset);
                    break;
                case 2:
                    path.moveTo(centerX - offset, centerY);
                    path.lineTo(centerX + offset, centerY - span);
                    path.lineTo(centerX + offset, centerY + span);
                    break;
                case 3:
                    path.moveTo(centerX + offset, centerY);
                    path.lineTo(centerX - offset, centerY - span);
                    path.lineTo(centerX - offset, centerY + span);
                    break;
                default:
                    path.moveTo(centerX, centerY - offset);
                    path.lineTo(centerX - span, centerY + offset);
                    path.lineTo(centerX + span, centerY + offset);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Pressed keys use ninePatchActive tinted with outlineY unless the item has neither a pressed
     * bitmap nor a background color; released keys use ninePatchHighlight tinted with outlineX
     * unless it has neither bitmapId nor textColor. The paint color is changed before the null
     * check, so it stays changed even when the patch is missing and nothing is drawn.
     */
    public static final void drawKeyBackground(Canvas canvas, Paint paint,
                                               Rect area, CharStyle item, boolean pressed) {
        NinePatch patch;
        if (pressed) {
            if ((item.pressedBitmapId == 0) && (item.backgroundColor == 0)) {
                return;
            }
            paint.setColor(settings.outlineY);
            if (ninePatchActive == null) {
                return;
            }
            ninePatchActive.setPaint(paint);
            patch = ninePatchActive;
        } else {
            if ((item.bitmapId == 0) && (item.textColor == 0)) {
                return;
            }
            paint.setColor(settings.outlineX);
            if (ninePatchHighlight == null) {
                return;
            }
            ninePatchHighlight.setPaint(paint);
            patch = ninePatchHighlight;
        }
        patch.draw(canvas, area);
    }

    public static final boolean drawKeyLabels(Canvas canvas, Paint paint,
                                              Rect area, KeyRegion element, int drawChar) {
        // mainCode is drawn above the centre, subCode below, hintCode to the left and shiftCode to
        // the right; each is taken only when it differs from the codes already taken, so a
        // repeated code is drawn once.
        int mainCode = 0;
        int subCode = 0;
        int hintCode = 0;
        int shiftCode = 0;
        if (element != null) {
            // With an element, its keyIndex replaces the drawChar argument and its height sets the
            // text sizes; with null, the passed code and the area height are used.
            drawChar = element.keyIndex;
            if (element.textIndex != element.keyIndex) {
                mainCode = element.textIndex;
            }
            if ((element.hintIndex != element.keyIndex) && (element.hintIndex != element.textIndex)) {
                subCode = element.hintIndex;
            }
            if ((element.shiftIndex != element.keyIndex) && (element.shiftIndex != element.textIndex)
                    && (element.shiftIndex != element.hintIndex)) {
                hintCode = element.shiftIndex;
            }
            if ((element.upperIndex != element.keyIndex) && (element.upperIndex != element.textIndex)
                    && (element.upperIndex != element.hintIndex)) {
                shiftCode = element.upperIndex;
            }
        }
        // Insets the caller's Rect by 2 pixels on each side; the change stays visible to drawKey
        // afterwards.
        area.left += 2;
        area.right -= 2;
        area.top += 2;
        area.bottom -= 2;
        int height = element == null ? area.height() : element.getHeight();
        // Example key height 48: fullKeySize 21, subKeySize 10 and keySize 16; height 24 gives 10,
        // then 5 raised to 8, and 8.
        fullKeySize = height * 7 / 16;
        subKeySize = fullKeySize >> 1;
        if (subKeySize < 8) {
            subKeySize = 8;
        }
        keySize = height / 3;
        int centerSize = keySize;
        int letterSize = keySize;
        // Either of configFlags 1 or 2 turns letters upper case; subtracting 32 maps 'a' to 'z'
        // onto 'A' to 'Z'.
        boolean upperCase = ImeGlobals.configFlags[1]
                || ImeGlobals.configFlags[2];
        paint.setTextSize(letterSize);
        int itemCount = 0;
        // A lowercase top letter is drawn at once half a letter above the centre and then cleared
        // so the later top-label pass skips it; itemCount counts secondary letters.
        if ((mainCode >= 97) && (mainCode <= 122)) {
            if (upperCase) {
                mainCode -= 32;
            }
            canvas.drawText(String.valueOf((char) mainCode),
                    area.centerX(), area.centerY() - (letterSize >> 1), paint);
            mainCode = 0;
            itemCount++;
        }
        if ((subCode >= 97) && (subCode <= 122)) {
            if (upperCase) {
                subCode -= 32;
            }
            canvas.drawText(String.valueOf((char) subCode),
                    area.centerX(), area.centerY() + letterSize + (letterSize >> 1)
                            - (ImeGlobals.layoutType << 1), paint);
            subCode = 0;
            itemCount++;
        }
        // With no top or bottom letter, the centre label grows by 2 pixels.
        if (itemCount == 0) {
            letterSize += 2;
            paint.setTextSize(letterSize);
        }
        // The centre text joins hint, main and shift letters in that order, so hint 'a', key 'b'
        // and shift 'c' give "abc".
        String text = "";
        if ((hintCode >= 97) && (hintCode <= 122)) {
            itemCount++;
            text = text + (char) hintCode;
        }
        if ((drawChar >= 97) && (drawChar <= 122)) {
            text = text + (char) drawChar;
        }
        if ((shiftCode >= 97) && (shiftCode <= 122)) {
            itemCount++;
            text = text + (char) shiftCode;
        }
        if ((text.length() > 0) && (ImeGlobals.configFlags[1] || ImeGlobals.configFlags[2])) {
            text = text.toUpperCase();
        }
        // With no secondary letter of any kind, the centre label uses the full key size.
        if (itemCount == 0) {
            centerSize = fullKeySize;
            letterSize = fullKeySize;
        }
        String bottomLabel = null;
        int advance = 0;
        int labelIndex = 0;
        // The category picks the branch: -5 draws nothing more and returns true so drawKey lays
        // out the key image, -4 to -2 are character keys, positive values are function codes, and
        // -1 and 0 keep the text built above.
        int labelType = classifyKey(drawChar);
        switch (labelType) {
            case -5:
                return true;
            case -4:
            case -3:
            case -2:
                // '*' and the apostrophe get word labels 82 and 73 only on keys wider than three
                // keySizes; narrower keys fall through to draw the character itself.
                if (drawChar == 42) {
                    if (keySize * 3 < area.width()) {
                        text = keyLabels[82];
                        centerSize = keySize;
                        letterSize = keySize - 1;
                        break;
                    }
                } else if (drawChar == 39) {
                    if (keySize * 3 < area.width()) {
                        text = keyLabels[73];
                        letterSize = keySize - 1;
                        centerSize = keySize;
                        break;
                    }
                } else {
                    String label;
                    // Category -4 shows element text 2, shrunk to subKeySize when longer than
                    // three characters; digits (-2) use fullKeySize and other characters (-3)
                    // keySize. Printable ASCII hint and shift codes, 33 to 127, are wrapped around
                    // the label.
                    if (labelType == -4) {
                        label = element.getText(2);
                        if (label.length() > 3) {
                            letterSize = subKeySize;
                        } else {
                            letterSize = keySize;
                        }
                    } else {
                        label = String.valueOf((char) drawChar);
                        if (labelType == -2) {
                            letterSize = fullKeySize;
                        } else {
                            letterSize = keySize;
                        }
                    }
                    text = (hintCode > 32) && (hintCode <= 127)
                            ? String.valueOf((char) hintCode) + label : label;
                    if ((shiftCode > 32) && (shiftCode <= 127)) {
                        text = text + String.valueOf((char) shiftCode);
                    }
                    centerSize = letterSize;
                    break;
                }
                text = String.valueOf((char) drawChar);
                break;
            default:
                // mapKeyIcon turns the function code into 48 to 51 for an arrow, another
                // non-negative index into keyLabels, or a negative icon index.
                if (labelType > 0) {
                    labelIndex = mapKeyIcon(labelType);
                    if ((labelIndex >= 48) && (labelIndex <= 51)) {
                        centerSize = fullKeySize;
                        letterSize = fullKeySize;
                        drawArrow(canvas, paint, area.centerX(), area.centerY(),
                                centerSize, labelIndex - 48);
                        advance = fullKeySize >> 1;
                        text = null;
                        break;
                    }
                    if (labelIndex >= 0) {
                        text = keyLabels[labelIndex];
                        // Labels 77 to 82 use keySize for layout; 82 is drawn one size smaller and
                        // the others one size larger.
                        if ((labelIndex > 76) && (labelIndex <= 82)) {
                            centerSize = keySize;
                            if (labelIndex == 82) {
                                letterSize = keySize - 1;
                            } else {
                                letterSize = keySize + 1;
                            }
                            break;
                        }
                        // Multi-character labels are measured at keySize and drop to subKeySize
                        // when their width plus layoutType exceeds the key width; the measured
                        // advance is replaced later when the text is drawn.
                        if (text.length() > 1) {
                            paint.setTextSize(keySize);
                            advance = (int) paint.measureText(text);
                            if (ImeGlobals.layoutType + advance > area.width()) {
                                letterSize = subKeySize;
                            } else {
                                letterSize = keySize;
                            }
                        } else {
                            letterSize = keySize;
                        }
                        centerSize = letterSize;
                        break;
                    }
                    // Negative indices select one of the icon bitmaps.
                    int backIndex = 0;
                    // Code -14 first draws icon 13 in the shadowAlpha color as a backing, then
                    // falls through to icon 11, since -1 - (-12) is 11.
                    if (labelIndex == -14) {
                        backIndex = 13;
                        labelIndex = -12;
                    }
                    if (backIndex > 0) {
                        int iconSize = iconBitmaps[backIndex].getHeight();
                        int iconY = area.centerY() - (iconSize >> 1);
                        int oldColor = paint.getColor();
                        paint.setColor(settings.shadowAlpha);
                        canvas.drawBitmap(iconBitmaps[backIndex],
                                area.centerX() - (iconBitmaps[backIndex].getWidth() >> 1),
                                iconY, paint);
                        paint.setColor(oldColor);
                    }
                    // Icon index is -1 - labelIndex, so -1 selects icon 0 and -16 icon 15. advance
                    // keeps half the icon width for placing side arrows, and labelIndex is cleared
                    // so the underline check below cannot match.
                    int iconIndex = -1 - labelIndex;
                    centerSize = iconBitmaps[iconIndex].getHeight();
                    int iconY = area.centerY() - (centerSize >> 1);
                    advance = iconBitmaps[iconIndex].getWidth() >> 1;
                    canvas.drawBitmap(iconBitmaps[iconIndex],
                            area.centerX() - advance, iconY, paint);
                    labelIndex = 0;
                    break;
                }
                break;
        }
        if ((text != null) && (text.length() > 0)) {
            // The baseline sits half a letter below the centre, raised by layoutType; advance
            // becomes half the drawn text width.
            int textY = area.centerY() + (letterSize >> 1);
            paint.setTextSize(letterSize);
            advance = ((int) paint.measureText(text)) >> 1;
            // Only label 24 is underlined, and only while configFlags 3 is set; the flag is turned
            // off again so later text on this paint is not underlined.
            if ((labelIndex == 24) && (ImeGlobals.configFlags[3])) {
                paint.setUnderlineText(true);
            }
            canvas.drawText(text, area.centerX(),
                    textY - ImeGlobals.layoutType, paint);
            if ((labelIndex == 24) && (ImeGlobals.configFlags[3])) {
                paint.setUnderlineText(false);
            }
        }
        // All secondary marks below are drawn at alpha 136 of 255.
        paint.setAlpha(136);
        // On character keys, hint and shift codes above 127 are drawn small in the left and right
        // corners, then cleared so the arrow checks below ignore them.
        if ((labelType == -2) || (labelType == -3) || (labelType == -4)) {
            paint.setTextSize(subKeySize);
            int displayY = area.centerY() + (subKeySize >> 1)
                    - ImeGlobals.layoutType;
            if ((hintCode > 127) && (hintCode <= 65535)) {
                canvas.drawText(String.valueOf((char) hintCode),
                        area.left + (subKeySize >> 1), displayY, paint);
                hintCode = 0;
            }
            if ((shiftCode > 127) && (shiftCode <= 65535)) {
                canvas.drawText(String.valueOf((char) shiftCode),
                        area.right - (subKeySize >> 1), displayY, paint);
                shiftCode = 0;
            }
        }
        // A hint arrow goes halfway between the left edge of the centre label and the key's left
        // edge, since + binds tighter than >>: centre 50, advance 10, left 2 gives (40 + 2) >> 1 =
        // 21. The shift arrow mirrors this on the right.
        labelType = classifyKey(hintCode);
        if (labelType > 0) {
            int arrowType = mapKeyIcon(labelType);
            if ((arrowType >= 48) && (arrowType <= 51)) {
                drawArrow(canvas, paint, area.centerX() - advance + area.left >> 1,
                        area.centerY(), subKeySize, arrowType - 48);
            }
        }
        labelType = classifyKey(shiftCode);
        if (labelType > 0) {
            int arrowType = mapKeyIcon(labelType);
            if ((arrowType >= 48) && (arrowType <= 51)) {
                drawArrow(canvas, paint, area.centerX() + advance + area.right >> 1,
                        area.centerY(), subKeySize, arrowType - 48);
            }
        }
        // The top label comes from mainCode when it is a digit, another character below 65536, or
        // a function code; letters were handled earlier and category -4 is not shown here.
        labelType = classifyKey(mainCode);
        if (((labelType <= -2) && (labelType > -4)) || (labelType > 0)) {
            String topLabel;
            if (labelType > 0) {
                int topIndex = mapKeyIcon(labelType);
                if ((topIndex >= 48) && (topIndex <= 51)) {
                    int arrowY = area.centerY() - (centerSize >> 1)
                            - (subKeySize >> 1);
                    drawArrow(canvas, paint, area.centerX(), arrowY, subKeySize, topIndex - 48);
                    topLabel = null;
                } else if ((topIndex >= 0) && (topIndex < keyLabels.length)) {
                    topLabel = keyLabels[topIndex];
                } else {
                    topLabel = null;
                }
            } else {
                topLabel = String.valueOf((char) mainCode);
            }
            if ((topLabel != null) && (topLabel.length() > 0)) {
                // The baseline is the average of the centre text's top and area.top plus
                // subKeySize: centre 50, centreSize 16, top 2 and subKeySize 10 give (50 - 8 + 2 +
                // 10) >> 1 = 27.
                int textY = area.centerY() - (centerSize >> 1)
                        + area.top + subKeySize >> 1;
                // A multi-character label that, measured at the paint's current size plus twice
                // layoutType, fills the key width is drawn at subKeySize - layoutType - 1.
                paint.setTextSize(topLabel.length() > 1
                        && (int) paint.measureText(topLabel) + (ImeGlobals.layoutType << 1) >= area.width()
                        ? (float) (subKeySize - ImeGlobals.layoutType - 1)
                        : subKeySize);
                canvas.drawText(topLabel, area.centerX(), textY, paint);
            }
        }
        labelType = classifyKey(subCode);
        if (((labelType <= -2) && (labelType > -4)) || (labelType > 0)) {
            if (labelType > 0) {
                int bottomIndex = mapKeyIcon(labelType);
                if ((bottomIndex >= 48) && (bottomIndex <= 51)) {
                    int arrowY = area.centerY() + (centerSize >> 1)
                            + (subKeySize >> 1);
                    drawArrow(canvas, paint, area.centerX(), arrowY, subKeySize, bottomIndex - 48);
                } else if ((bottomIndex >= 0) && (bottomIndex < keyLabels.length)) {
                    bottomLabel = keyLabels[bottomIndex];
                }
            } else {
                bottomLabel = String.valueOf((char) subCode);
            }
            if ((bottomLabel != null) && (bottomLabel.length() > 0)) {
                // Centres the bottom label in the gap under the centre text: centre 50 and
                // centreSize 16 put the gap top at 58; bottom 98 leaves 40, so the baseline is 58
                // + 15 + 10 = 83, less layoutType.
                int textY = area.centerY() + (centerSize >> 1);
                int nextY = area.bottom - textY;
                textY += (nextY - subKeySize >> 1) + subKeySize;
                textY -= ImeGlobals.layoutType;
                paint.setTextSize(bottomLabel.length() > 1
                        && (int) paint.measureText(bottomLabel) + (ImeGlobals.layoutType << 1) >= area.width()
                        ? (float) (subKeySize - ImeGlobals.layoutType - 1)
                        : subKeySize);
                canvas.drawText(bottomLabel, area.centerX(), textY, paint);
            }
        }
        // Only category -5 returns true; every other path returns false.
        return false;
    }

    /**
     * Stretch mode 1 always draws the frame, mode 0 only when an item is given, and other modes
     * return false so the caller draws its own. Returns true even when the patch is missing, so
     * the caller skips its own drawing then too. Released keys use ninePatchNormal here, unlike
     * drawKeyBackground.
     */
    public static final boolean drawPressedBackground(Canvas canvas, Paint paint,
                                                      Rect area, boolean pressed, CharStyle item) {
        if ((settings.stretchMode == 1)
                || ((settings.stretchMode == 0) && (item != null))) {
            NinePatch patch;
            if (pressed) {
                if (ninePatchActive == null) {
                    return true;
                }
                paint.setColor(settings.outlineY);
                ninePatchActive.setPaint(paint);
                patch = ninePatchActive;
            } else {
                if (ninePatchNormal == null) {
                    return true;
                }
                paint.setColor(settings.outlineX);
                ninePatchNormal.setPaint(paint);
                patch = ninePatchNormal;
            }
            patch.draw(canvas, area);
            return true;
        }
        return false;
    }

    public static final boolean drawKey(Canvas canvas, Paint paint,
                                        boolean pressed, int offset, Rect area, boolean faded,
                                        KeyRegion element, int colorMode, int color) {
        // A key with all five codes zero draws nothing and reports false.
        if ((element.keyIndex | element.textIndex | element.hintIndex |
                element.shiftIndex | element.upperIndex) == 0) {
            return false;
        }
        // This one key code is reported as drawn without painting anything.
        if (element.keyIndex == 983095) {
            return true;
        }
        // Draws in the key's bounds shifted horizontally by offset; the shared area Rect is
        // overwritten.
        area.set(element.bounds);
        area.left += offset;
        area.right += offset;
        CharStyle textItem = skinManager.getEntry(element.mainImageId);
        if (textItem != null) {
            drawKeyBackground(canvas, paint, area, textItem, pressed);
        }
        // Faded keys get only their background, with no labels.
        if (faded) {
            return true;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        // Color mode 3 uses the caller's color as given; other modes use textColor when pressed or
        // shadowAlpha when not, at alpha 136 for mode 4 and 255 otherwise.
        if (colorMode == 3) {
            paint.setColor(color);
        } else {
            paint.setColor(pressed ? settings.textColor : settings.shadowAlpha);
            if (colorMode == 4) {
                paint.setAlpha(136);
            } else {
                paint.setAlpha(255);
            }
        }
        // When the labels report category -5 and the key has a first code, that code's skin entry
        // is laid out in area for the first key state and drawn at full alpha, shifted again by
        // offset after layoutAt.
        if ((drawKeyLabels(canvas, paint, area, element, 0))
                && (element.keyCodes != null) && (element.keyCodes[0] != 0) &&
                ((textItem = skinManager.getEntry(element.keyCodes[0])) != null)) {
            element.layoutAt(area, pressed, textItem, element.keyStates[0]);
            if (area.width() > 0) {
                area.left += offset;
                area.right += offset;
                paint.setAlpha(255);
                textItem.drawKeyImage(canvas, paint, area, pressed, true);
            }
        }
        return true;
    }

    /**
     * Name used by loadSkinData when it loads skin 17.
     */
    public static final void setSkinName(String value) {
        skinName = value;
    }

    public static final void drawPanel(Canvas canvas, int topHeight, int bottomHeight) {
        // With hasFlag32 and gesture type 0 the whole canvas is first cleared to opaque black.
        if ((ImeSettings.hasFlag32) && (ImeGlobals.gestureType == 0)) {
            canvas.drawColor(0xff000000);
        }
        Paint paint = new Paint();
        // Anchor mode 10 fills the span from popupY to popupOffset with one solid color and stops,
        // leaving metrics untouched.
        if (settings.anchorMode == 10) {
            paint.setColor(settings.pivotAlign);
            canvas.drawRect(ImeGlobals.popupY, 0, ImeGlobals.popupOffset, bottomHeight, paint);
            return;
        }
        // The strip above topHeight is filled with fallbackMode, dimmed through CharStyle.dimColor
        // when hasFlag32 is set.
        if (topHeight > 0) {
            int drawColor = settings.fallbackMode;
            if (ImeSettings.hasFlag32) {
                drawColor = CharStyle.dimColor(drawColor);
            }
            paint.setColor(drawColor);
            canvas.drawRect(ImeGlobals.popupY, 0, ImeGlobals.popupOffset, topHeight, paint);
        }
        // Equal heights leave no room for the frame, so the stored bar and overlay positions are
        // zeroed.
        if (topHeight == bottomHeight) {
            settings.metrics[3] = 0;
            settings.metrics[2] = 0;
            settings.metrics[1] = 0;
            settings.metrics[0] = 0;
            return;
        }
        // metrics 4 and 5 keep the heights; 0 and 1 will hold the bar position and 2 and 3 the
        // overlay position.
        settings.metrics[4] = bottomHeight;
        settings.metrics[5] = topHeight;
        // The scale maps the overlay bitmap without its top and bottom frame widths onto the space
        // to fill: a 120-pixel image with 10-pixel frames leaves 100, and a 150-pixel space gives
        // 1.5.
        int verticalSum = settings.overlayBitmap.getHeight()
                - settings.frameWidths[1] - settings.frameWidths[3];
        int drawHeight = bottomHeight - topHeight;
        float scale = (float) drawHeight / (float) verticalSum;
        paint.setAlpha(255);
        // barBitmap is rebuilt only when the height or gesture type changed since the last build,
        // or after releaseBitmaps reset lastHeight; otherwise the cached one is drawn.
        if ((lastHeight == 0) || (lastHeight != drawHeight)
                || (ImeGlobals.gestureType != lastMode)) {
            lastMode = ImeGlobals.gestureType;
            lastHeight = drawHeight;
            settings.scale = scale;
            verticalSum = Math.round(settings.overlayBitmap.getHeight() * scale);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(settings.overlayBitmap,
                    Math.round(settings.overlayBitmap.getWidth() * scale),
                    verticalSum, true);
            // Buffer width is the horizontal span plus both scaled side frames: span 720, frames 8
            // and 8 at scale 1.5 give 744.
            int bufferWidth = (int) (ImeGlobals.popupOffset - ImeGlobals.popupY + (
                    settings.frameWidths[0] + settings.frameWidths[2]) * scale);
            barBitmap = Bitmap.createBitmap(bufferWidth, verticalSum,
                    Bitmap.Config.ARGB_8888);
            Canvas panelCanvas = new Canvas();
            panelCanvas.setBitmap(barBitmap);
            // lastX1 serves here as a flag: anchor modes 3 and 9 keep the bitmap's edges and fill
            // only the middle, other modes stretch the whole bitmap.
            int lastX1 = (settings.anchorMode == 3)
                    || (settings.anchorMode == 9) ? 0 : 1;
            if (lastX1 != 0) {
                panelCanvas.drawBitmap(scaledBitmap, null,
                        new Rect(0, 0, bufferWidth, verticalSum), paint);
            } else {
                // Keep the edges of the clip area and stretch or tile its middle.
                Rect clip = new Rect(settings.clipRect);
                // Scaled clip bounds that fall outside the scaled bitmap are replaced by its
                // edges.
                lastX1 = Math.round(clip.left * scale);
                int lastY1 = Math.round(clip.top * scale);
                int lastX2 = lastX1 + Math.round(clip.width() * scale);
                int lastY2 = lastY1 + Math.round(clip.height() * scale);
                if ((lastX1 < 0) || (lastX1 > scaledBitmap.getWidth())) {
                    lastX1 = 0;
                }
                if ((lastY1 < 0) || (lastY1 > scaledBitmap.getHeight())) {
                    lastY1 = 0;
                }
                if ((lastX2 < 0) || (lastX2 > scaledBitmap.getWidth())) {
                    lastX2 = scaledBitmap.getWidth();
                }
                if ((lastY2 < 0) || (lastY2 > scaledBitmap.getHeight())) {
                    lastY2 = scaledBitmap.getHeight();
                }
                // A non-empty clip that rounds to zero width or height is widened by one pixel,
                // inward from the edge when needed, so the middle band is still drawn.
                if ((clip.left != clip.right) && (lastX1 == lastX2)) {
                    if (lastX2 + 1 <= scaledBitmap.getWidth()) {
                        lastX2++;
                    } else {
                        lastX1--;
                    }
                }
                if ((clip.top != clip.bottom) && (lastY1 == lastY2)) {
                    if (lastY2 + 1 <= scaledBitmap.getHeight()) {
                        lastY2++;
                    } else {
                        lastY1--;
                    }
                }
                // lastX3 is where the right edge part starts in the buffer, so that part ends
                // flush with the buffer's right side.
                int lastX3 = bufferWidth - (scaledBitmap.getWidth() - lastX2);
                // The left edge part is copied at its own size; the right edge part is moved to
                // the end of the buffer.
                if (lastX1 > 0) {
                    Rect dstRect = new Rect(0, 0, lastX1, verticalSum);
                    panelCanvas.drawBitmap(scaledBitmap, dstRect, dstRect, paint);
                }
                if (lastX2 < scaledBitmap.getWidth()) {
                    panelCanvas.drawBitmap(scaledBitmap,
                            new Rect(lastX2, 0, scaledBitmap.getWidth(), verticalSum),
                            new Rect(lastX3, 0, bufferWidth, verticalSum), paint);
                }
                if (lastX1 < lastX2) {
                    // Mode 3 fills the middle column by tiling and mode 9 by stretching; the top,
                    // bottom and centre bands keep their heights and widen only from lastX2 to
                    // lastX3.
                    if (settings.anchorMode == 3) {
                        if (lastY1 > 0) {
                            drawTiledBitmap(panelCanvas, scaledBitmap,
                                    new Rect(lastX1, 0, lastX2, lastY1),
                                    new Rect(lastX1, 0, lastX3, lastY1));
                        }
                        if (lastY2 < verticalSum) {
                            drawTiledBitmap(panelCanvas, scaledBitmap,
                                    new Rect(lastX1, lastY2, lastX2, verticalSum),
                                    new Rect(lastX1, lastY2, lastX3, verticalSum));
                        }
                        if (lastY1 < lastY2) {
                            drawTiledBitmap(panelCanvas, scaledBitmap,
                                    new Rect(lastX1, lastY1, lastX2, lastY2),
                                    new Rect(lastX1, lastY1, lastX3, lastY2));
                        }
                    } else {
                        if (lastY1 > 0) {
                            panelCanvas.drawBitmap(scaledBitmap,
                                    new Rect(lastX1, 0, lastX2, lastY1),
                                    new Rect(lastX1, 0, lastX3, lastY1), paint);
                        }
                        if (lastY2 < scaledBitmap.getHeight()) {
                            panelCanvas.drawBitmap(scaledBitmap,
                                    new Rect(lastX1, lastY2, lastX2, verticalSum),
                                    new Rect(lastX1, lastY2, lastX3, verticalSum),
                                    paint);
                        }
                        if (lastY1 < lastY2) {
                            panelCanvas.drawBitmap(scaledBitmap,
                                    new Rect(lastX1, lastY1, lastX2, lastY2),
                                    new Rect(lastX1, lastY1, lastX3, lastY2),
                                    paint);
                        }
                    }
                }
            }
        }
        // The bar is drawn so its frame reaches above topHeight and left of popupY by the scaled
        // frame widths; this position is saved for drawCachedBuffers.
        int barY = topHeight - (int) (settings.frameWidths[1] * scale);
        int barX = ImeGlobals.popupY - (int) (settings.frameWidths[0] * scale);
        if (ImeSettings.hasFlag32) {
            paint.setColorFilter(new ColorMatrixColorFilter(
                    ImeGlobals.colorMatrix));
        }
        canvas.drawBitmap(barBitmap, barX, barY, paint);
        settings.metrics[1] = barY;
        settings.metrics[0] = barX;
        // Settings flag 8 adds the layer bitmap at the same scale, reusing the source bitmap
        // itself when the scale is exactly 1.
        if (settings.hasFlag(8)) {
            int overlayY;
            int overlayX;
            if (scale == 1.0f) {
                overlayBitmap = settings.layerBitmap;
            } else {
                overlayBitmap = Bitmap.createScaledBitmap(settings.layerBitmap,
                        (int) (settings.layerBitmap.getWidth() * scale),
                        (int) (settings.layerBitmap.getHeight() * scale),
                        true);
            }
            // frameCount 1..9 picks a 3x3 anchor. 1, 4 and 7 anchor to the left edge, 2, 5 and 8
            // to the middle and the rest to the right edge. 1..3 start at the top, 4..6 at the
            // middle and the rest at the bottom.
            if ((settings.frameCount == 1) || (settings.frameCount == 4) ||
                    (settings.frameCount == 7)) {
                overlayX = 0;
            } else if ((settings.frameCount == 2) || (settings.frameCount == 5) ||
                    (settings.frameCount == 8)) {
                overlayX = barBitmap.getWidth() >> 1;
            } else {
                overlayX = barBitmap.getWidth();
            }
            if ((settings.frameCount == 1) || (settings.frameCount == 2) ||
                    (settings.frameCount == 3)) {
                overlayY = 0;
            } else if ((settings.frameCount == 4) || (settings.frameCount == 5) ||
                    (settings.frameCount == 6)) {
                overlayY = barBitmap.getHeight() >> 1;
            } else {
                overlayY = barBitmap.getHeight();
            }
            // The anchor point gets the scaled frameSizes offset and is then made relative to the
            // bar position before drawing; the result is stored in metrics 2 and 3.
            overlayX = (int) (overlayX + settings.frameSizes[0] * scale);
            overlayY = (int) (overlayY + settings.frameSizes[1] * scale);
            overlayX += settings.metrics[0];
            overlayY += settings.metrics[1];
            canvas.drawBitmap(overlayBitmap, overlayX, overlayY, paint);
            settings.metrics[3] = overlayY;
            settings.metrics[2] = overlayX;
        }
        if (ImeSettings.hasFlag32) {
            paint.setColorFilter(null);
        }
    }

    public static final void updateLayoutMetrics(boolean smallMode) {
        // When feature flag 70 is set, dictType is not 2, isLocked is set and configFlags 42 is
        // clear, feature byte 68 holds a signed percentage: a negative value gives gesture type 1,
        // a positive one type 2, and the magnitude is clamped to 63..79. A stored 0 is replaced by
        // 71 and saved. Example: -70 gives type 1 at 70 percent. smallMode then forces type 3.
        if ((ImeGlobals.dictType != 2)
                && (ImeGlobals.featureFlags.readBoolean(70))
                && (ImeGlobals.isLocked) && (!ImeGlobals.configFlags[42])) {
            int startDegrees = ImeGlobals.featureFlags.readByte(68);
            if (startDegrees == 0) {
                ImeGlobals.featureFlags.writeByte(68, 71);
                startDegrees = 71;
            }
            if (startDegrees < 0) {
                ImeGlobals.gestureType = 1;
                startDegrees = 0 - startDegrees;
            } else {
                ImeGlobals.gestureType = 2;
            }
            ImeGlobals.touchDownTime = startDegrees;
            if (ImeGlobals.touchDownTime < 63) {
                ImeGlobals.touchDownTime = 63;
            } else if (ImeGlobals.touchDownTime > 79) {
                ImeGlobals.touchDownTime = 79;
            }
            if (smallMode) {
                ImeGlobals.gestureType = 3;
            }
        } else {
            ImeGlobals.touchDownTime = 100;
            ImeGlobals.gestureType = 0;
        }
        // Type 0 spans the full width. Other types scale scaleY by the percentage, average it with
        // scaleX when gestures are enabled, and keep a margin of four density units.
        if (ImeGlobals.gestureType <= 0) {
            ImeGlobals.scaleY = ImeGlobals.screenDensity;
            ImeGlobals.keyMarginX = 0;
            ImeGlobals.keyMarginY = ImeGlobals.colWidth;
        } else {
            ImeGlobals.scaleY = ImeGlobals.screenDensity
                    * ImeGlobals.touchDownTime / 100.0f;
            if ((ImeGlobals.isGestureEnabled)) {
                ImeGlobals.scaleY = (ImeGlobals.scaleY + ImeGlobals.scaleX) / 2.0f;
            }
            ImeGlobals.keyWidth = (short) (ImeGlobals.screenDensity * 4.0f);
            // Type 1 starts at the margin with width keyPosX times the percentage; type 2 ends at
            // colWidth minus the margin. Example type 2: colWidth 1080 and density 3 give a margin
            // of 12, an end at 1068, and with keyPosX 1080 at 70 percent a start at 312.
            switch (ImeGlobals.gestureType) {
                case 1:
                    ImeGlobals.keyMarginX = ImeGlobals.keyWidth;
                    ImeGlobals.keyMarginY = (short) (ImeGlobals.keyPosX
                            * ImeGlobals.touchDownTime / 100 + ImeGlobals.keyMarginX);
                    break;
                case 2:
                    ImeGlobals.keyMarginY = (short) (ImeGlobals.colWidth
                            - ImeGlobals.keyWidth);
                    ImeGlobals.keyMarginX = (short) (ImeGlobals.keyMarginY
                            - ImeGlobals.keyPosX * ImeGlobals.touchDownTime / 100);
                    break;
                case 3:
                default:
                    ImeGlobals.keyMarginX = 0;
                    ImeGlobals.keyMarginY = ImeGlobals.colWidth;
                    break;
            }
        }
        // popupY and popupOffset copy the horizontal extent for drawPanel; layoutType becomes
        // scaleY times 2.5 truncated, for example 7 at density 3, and drawKeyLabels uses it as a
        // pixel nudge.
        ImeGlobals.popupY = ImeGlobals.keyMarginX;
        ImeGlobals.popupOffset = ImeGlobals.keyMarginY;
        ImeGlobals.touchScale = 1.0f;
        ImeGlobals.touchThreshold = 0;
        ImeGlobals.layoutType = (byte) (ImeGlobals.scaleY * 2.5);
    }

    public static final void drawCachedBuffers(Canvas canvas, Paint paint) {
        if (ImeSettings.hasFlag32) {
            paint.setColorFilter(colorFilter);
        }
        // Both bitmaps are shifted down by the offset settings.computeOffset returns; recycled or
        // missing bitmaps are skipped.
        int drawY = settings.computeOffset(false);
        if ((barBitmap != null) && (!barBitmap.isRecycled())) {
            canvas.drawBitmap(barBitmap, settings.metrics[0],
                    settings.metrics[1] + drawY, paint);
        }
        if ((overlayBitmap != null) && (!overlayBitmap.isRecycled())) {
            canvas.drawBitmap(overlayBitmap, settings.metrics[2],
                    drawY + settings.metrics[3], paint);
        }
        if (ImeSettings.hasFlag32) {
            paint.setColorFilter(null);
        }
    }

    // Maps a function key code to a label index (>= 0) or an icon index (< 0).
    private static final int mapKeyIcon(int keyCode) {
        switch (keyCode) {
            case 3:
                // Code 3 and code 24 pick different labels according to layoutType and lastKey.
                if (layoutType == 2) {
                    return (lastKey == 36) || (lastKey == 37) ? 89 : 2;
                }
                return (lastKey == 36) || (lastKey == 37) ? 90 : 76;
            case 7:
                return -10;
            case 8:
                return -9;
            case 9:
                return -14;
            case 10:
            case 11:
                // Codes 10 and 11 show icon -7 when configFlags 2 or 14 is set, otherwise -6 or -5
                // depending on configFlags 1.
                if ((!ImeGlobals.configFlags[2])
                        && (!ImeGlobals.configFlags[14])) {
                    return ImeGlobals.configFlags[1] ? -6 : -5;
                }
                return -7;
            case 22:
                return -11;
            case 23:
                return -12;
            case 24:
                switch (lastKey) {
                    case 34:
                        return 86;
                    case 35:
                        return 87;
                    case 36:
                    case 37:
                        return 88;
                }
                return 23;
            case 26:
                return (ImeGlobals.configFlags[5]) ? 75 : keyCode - 1;
            case 27:
                return ImeGlobals.configFlags[6] ? -8 : -13;
            case 31:
                return -4;
            case 36:
                return -3;
            case 38:
                return -2;
            // Code 39 checks configFlags 27, 21, 23 and 11 in that order; the first one set
            // decides, and with none set it becomes icon -1.
            case 39:
                if (ImeGlobals.configFlags[27]) {
                    return 83;
                }
                if (ImeGlobals.configFlags[21]) {
                    return 67;
                }
                if (ImeGlobals.configFlags[23]) {
                    return 74;
                }
                return ImeGlobals.configFlags[11] ? 84 : -1;
            case 72:
                return -15;
            case 73:
                return -16;
        }
        // Other codes below 256 map to code - 1, so codes 49 to 52 land on the arrow range 48 to
        // 51; codes 256 and above, made by classifyKey, map to 76 plus their low four bits, for
        // example 259 gives 79.
        return (keyCode < 256) ? keyCode - 1 : 76 + (keyCode & 0xf);
    }

    // Returns a negative category for plain characters or a positive function key code.
    private static final int classifyKey(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
        // Lowercase letters return -1, uppercase letters 0 so they are never drawn as secondary
        // labels, digits -2.
        if ((keyCode >= 97) && (keyCode <= 122)) {
            return -1;
        }
        if ((keyCode >= 65) && (keyCode <= 90)) {
            return 0;
        }
        if ((keyCode >= 48) && (keyCode <= 57)) {
            return -2;
        }
        // For other codes the bits above the low 16 choose: none gives -3 and 65536 gives -4.
        // 983040 returns the low 16 bits as a function code, cast to short so values above 32767
        // turn negative. 720896 gives 256 plus the low four bits and 131072 gives -5; anything
        // else is 0.
        int mask = keyCode & 0xff0000;
        if (mask == 0) {
            return -3;
        }
        if (mask == 65536) {
            return -4;
        }
        if (mask == 983040) {
            return (short) (keyCode & 0xffff);
        }
        if (mask == 720896) {
            return (short) ((keyCode & 0xf) | 256);
        }
        return mask == 131072 ? -5 : 0;
    }

    /**
     * Quantizes each channel to a level from 0 to 5 as ((c + 25) >> 4) / 3: 255 gives 5, 128 gives
     * 3 and 0 gives 0. The cell index is r * 36 + g * 6 + b, doubled for two bytes per cell; the
     * table is loaded on first use.
     */
    public static final int lookupColor(int color) {
        if (colorMatrixData == null) {
            loadColorMatrix();
        }
        int rLevel = (((color >> 16) & 0xff) + 25 >> 4) / 3;
        if (rLevel > 5) {
            rLevel = 5;
        }
        int gLevel = (((color >> 8) & 0xff) + 25 >> 4) / 3;
        if (gLevel > 5) {
            gLevel = 5;
        }
        int bLevel = ((color & 0xff) + 25 >> 4) / 3;
        if (bLevel > 5) {
            bLevel = 5;
        }
        int index = bLevel + rLevel * 36 + gLevel * 6;
        index <<= 1;
        // The first byte, shifted left by four, gives red; the second byte's high and low nibbles
        // give green and blue. Each channel's low nibble is filled with 0xf and the result is
        // always opaque.
        return 0xff000000 | ((colorMatrixData[index] << 4 | 0xf) << 16) |
                (((colorMatrixData[1 + index] & 0xf0) | 0xf) << 8) |
                (((colorMatrixData[1 + index] & 0xf) << 4) | 0xf);
    }

    /**
     * Alpha in the color is discarded; black keeps the texture's own pixels, and any other color
     * has GlChangeColor write recolored pixels into a scratch array. Needs loadResources first for
     * the texture and its chunk.
     */
    public static final NinePatch buildBorderPatch(int color) {
        color &= 0xffffff;
        Bitmap bitmap;
        if (color == 0) {
            bitmap = Bitmap.createBitmap(textureSource, textureSize, textureSize,
                    Bitmap.Config.ARGB_8888);
        } else {
            int size = textureSize * textureSize;
            int[] temp = new int[size];
            ImeGlobals.core.GlChangeColor(textureSource, temp, color);
            bitmap = Bitmap.createBitmap(temp, textureSize, textureSize, Bitmap.Config.ARGB_8888);
        }
        return new NinePatch(bitmap, textureChunk, null);
    }

    /**
     * Weights green twice: (r + 2g + b) / 4, so white gives 255 and pure red 63.
     */
    public static final int brightness(int color) {
        int red = color >> 16 & 0xff;
        int green = (color >> 8 & 0xff) << 1;
        int blue = color & 0xff;
        return red + green + blue >> 2;
    }

    /**
     * Builds one entry per position: (rowHeight + viewWidth) * scaleFor(position - 3) /
     * scaleFor(kbLayoutOffset), with keyWidth moved out of the scaled base and added back unscaled
     * in gesture modes. Example with offset 0, base 600 and viewWidth 100: position 0 gives 546 +
     * 91 = 637. Returns null for counts of 0 or less.
     */
    public static final int[] buildAdvanceTable(int index) {
        if (index > 0) {
            int base = ImeGlobals.rowHeight;
            int extra = 0;
            if (ImeGlobals.gestureType > 0) {
                extra = ImeGlobals.keyWidth;
                base -= extra;
            }
            float offset = ImeGlobals.viewWidth;
            float limit = scaleFor(ImeSettings.kbLayoutOffset);
            int[] result = new int[index];
            for (int position = 0; position < index; position++) {
                float factor = scaleFor(position - 3) / limit;
                result[position] = (int) (base * factor + offset * factor);
                result[position] += extra;
            }
            return result;
        }
        return null;
    }

    /**
     * Linear factor: -3 percent per step below zero, and +5 percent per step above when isLocked
     * is set, else +2 percent; distance 2 while locked gives 1.10.
     */
    private static final float scaleFor(int distance) {
        float factor;
        if (distance < 0) {
            factor = 0.03f * distance + 1.0f;
        } else if (ImeGlobals.isLocked) {
            factor = 0.05f * distance + 1.0f;
        } else {
            factor = 0.02f * distance + 1.0f;
        }
        return factor;
    }

    /**
     * Enabling creates and loads the skin only when its slot is empty, so repeated calls reuse it;
     * skin 0 recomputes layout metrics first. Disabling cleans the skin and empties its slot.
     */
    public static final void setSkin(byte skin, boolean enable) {
        if (enable) {
            if (skin == 0) {
                updateLayoutMetrics(false);
            }
            if (skins[skin] == null) {
                skins[skin] = new SkinTheme();
                skins[skin].loadSkinData(skin, true);
            }
            return;
        }
        if (skins[skin] != null) {
            skins[skin].clean();
            skins[skin] = null;
        }
    }

    private final void init() {
        if (bar != null) {
            bar.init();
        }
        if (indicator != null) {
            indicator.init();
        }
        if (keys != null) {
            boolean noScale = (scaleWidth == 1.0f) && (scaleHeight == 1.0f);
            // Keys and alternate keys start at index 1; slot 0 stays unused because the arrays are
            // sized count + 1 in onSection. Keys are told whether any scaling is pending.
            for (short index = 1; index < keys.length; index++) {
                if (keys[index] != null) {
                    keys[index].init(noScale);
                }
            }
        }
        if (altKeys != null) {
            for (short index = 1; index <= layout.scale; index++) {
                if (altKeys[index] != null) {
                    altKeys[index].init(false);
                }
            }
        }
        minX = 0;
    }

    public static final void releaseBitmaps() {
        // Resets the drawPanel cache key and the buffer ids so the next drawPanel and shouldRedraw
        // rebuild; nine-patches, labels and pageBitmaps survive this.
        lastHeight = 0;
        lastMode = (byte) -1;
        if (lastIds != null) {
            lastIds[0] = 0;
            lastIds[1] = 0;
        }
        panelHeight = 0;
        if (panelBitmap != null) {
            panelBitmap.recycle();
            panelBitmap = null;
        }
        if (barBitmap != null) {
            barBitmap.recycle();
            barBitmap = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        if (settings != null) {
            settings.clean();
            settings = null;
        }
        iconBitmaps = null;
        skinStyle = 0;
        MoreKeymapPanel.scrollIndicator = null;
        CandidateList.selectionPatch = null;
    }

    public static final void releaseAll() {
        // Frees the current skin, the shared style source, the color pairs and both buffer
        // bitmaps; the skins array itself is left as is.
        if (current != null) {
            current.clean();
            current = null;
        }
        if (skinManager != null) {
            skinManager.clean();
            skinManager = null;
        }
        baseColors = null;
        scaledColors = null;
        colorCount = 0;
        skinName = null;
        lastIds[0] = 0;
        lastIds[1] = 0;
        if (bufferBitmaps[0] != null) {
            bufferBitmaps[0].recycle();
            bufferBitmaps[0] = null;
        }
        if (bufferBitmaps[1] != null) {
            bufferBitmaps[1].recycle();
            bufferBitmaps[1] = null;
        }
        pageBitmaps = null;
        CandidateView.candBitmap = null;
        CandidateList.clearCache();
    }

    public static final void toggleBuffer() {
        // Flips between slot 0 and slot 1.
        bufferIndex = (bufferIndex == 0) ? (byte) 1 : 0;
    }

    public static final int getIconHeight() {
        // Height of icon 3, or 0 when icons are not loaded yet.
        return (iconBitmaps != null) && (iconBitmaps[3] != null)
                ? iconBitmaps[3].getHeight() : 0;
    }

    private static final void loadColorMatrix() {
        InputStream stream = null;
        try {
            // The buffer is sized from available() and filled by one read; any failure is
            // swallowed, leaving colorMatrixData as the read left it.
            stream = appContext.getAssets().open("colormatrix");
            colorMatrixData = new byte[stream.available()];
            stream.read(colorMatrixData);
        } catch (Exception ex) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static final void loadResources() {
        if (colorMatrixData == null) {
            loadColorMatrix();
        }
        if (textureSource == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(),
                    R.drawable.skin_texture);
            // The texture is square and its width is kept as a byte; the stretch area is one pixel
            // wide at the centre, so a 21-pixel texture stretches between 10 and 11 on both axes.
            textureSize = (byte) bitmap.getWidth();
            textureSource = new int[textureSize * textureSize];
            bitmap.getPixels(textureSource, 0, textureSize, 0, 0, textureSize, textureSize);
            int half = textureSize >> 1;
            int half2 = half + 1;
            NinePatchImage.buildPatchData(half, half2, half, half2, textureSize, textureSize);
            textureChunk = NinePatchImage.patchData;
        }
        // Loads 30 page bitmaps from assets numbered 11 to 40. bitmapFlags bit 2 scales by the
        // density factor and bit 1 keeps only the alpha channel. Any exception ends the loop,
        // leaving later slots null.
        if (pageBitmaps == null) {
            pageBitmaps = new Bitmap[30];
            String root = FileHelper.getDensityDir();
            float scaleFactor = FileHelper.getScaleFactor();
            try {
                for (int index = 0; index < 30; index++) {
                    InputStream stream = appContext.getAssets()
                            .open(root + (index + 11) + ResourceStrings2.suffixes[4]);
                    if (stream != null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        if (((bitmapFlags[index] & 2) != 0) && (scaleFactor != 1.0f)) {
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    (int) (bitmap.getWidth() * scaleFactor),
                                    (int) (bitmap.getHeight() * scaleFactor),
                                    true);
                        }
                        if ((bitmapFlags[index] & 1) != 0) {
                            pageBitmaps[index] = bitmap.extractAlpha();
                        } else {
                            pageBitmaps[index] = bitmap;
                        }
                        stream.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public static final byte getScaleLevel() {
        // Scale level 5 below 1.0, 7 from 1.5 up, 6 in between.
        return (byte) (ImeGlobals.scaleY < 1.0f ? 5
                : ImeGlobals.scaleY >= 1.5f ? 7 : 6);
    }

    /**
     * Temporarily reloads skin 11 with dictType 1 and popIcon off, loads keymap 11 and draws the
     * candidate view followed by the keyboard buffer into a new bitmap.
     */
    public static final Bitmap renderSnapshot() {
        Bitmap bitmap = null;
        boolean oldPopIcon = ImeSettings.popIcon;
        try {
            setSkin((byte) 11, false);
            ImeSettings.popIcon = false;
            ImeGlobals.dictType = 1;
            setSkin((byte) 11, true);
            ImeGlobals.imeService.softKeyboard.loadMapByIdx((byte) 11, false);
            ImeGlobals.imeService.switchCandHandler();
            int height = ImeGlobals.rowHeight + ImeGlobals.candidateCount;
            bitmap = Bitmap.createBitmap(ImeGlobals.colWidth, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            int top = 0;
            if (ImeGlobals.candidateCount > 0) {
                ImeGlobals.imeService.candidateView.draw(canvas);
                top += ImeGlobals.candidateCount;
            }
            // renderBuffer flips bufferIndex after choosing its slot, so bufferIndex - 1, with -1
            // wrapped to 1, is the slot it filled last; that bitmap is recycled once copied.
            byte index = (byte) (bufferIndex - 1);
            if (index < 0) {
                index = 1;
            }
            canvas.clipRect(0, top, ImeGlobals.colWidth, height, Region.Op.REPLACE);
            canvas.drawBitmap(bufferBitmaps[index], 0, top, null);
            bufferBitmaps[index].recycle();
            bufferBitmaps[index] = null;
        } catch (Exception ex) {
        }
        // popIcon, dictType and configFlags 42 are reset even after a failure; the result may then
        // be null or partly drawn.
        ImeSettings.popIcon = oldPopIcon;
        ImeGlobals.dictType = 0;
        ImeGlobals.configFlags[42] = false;
        return bitmap;
    }

    /**
     * Scales panel, bar, indicator and every key's bounds and defaultBounds by scaleWidth and
     * scaleHeight, then shifts them right by keyMarginX; heightLimit uses scaleFactor, which
     * excludes the layout-offset factor.
     */
    private final void resize() {
        if (panel != null) {
            panel.scaleAndOffset(scaleWidth, scaleHeight, ImeGlobals.keyMarginX);
        }
        if (bar != null) {
            if (bar.bounds != null) {
                bar.bounds.left = (int) (bar.bounds.left * scaleWidth);
                bar.bounds.right = (int) (bar.bounds.right * scaleWidth);
                bar.bounds.left += ImeGlobals.keyMarginX;
                bar.bounds.right += ImeGlobals.keyMarginX;
                bar.bounds.top = (int) (bar.bounds.top * scaleHeight);
                bar.bounds.bottom = (int) (bar.bounds.bottom * scaleHeight);
            }
            if (bar.skin != null) {
                bar.skin.resize(scaleWidth, scaleHeight, scaleFactor);
            }
        }
        if ((indicator != null) && (indicator.animation != null)) {
            indicator.animation.scale(scaleFactor);
        }
        int length = keys.length;
        int leftmost = ImeGlobals.keyPosX;
        for (int index = 1; index < length; index++) {
            if (keys[index] != null) {
                keys[index].bounds.left = (int) (keys[index].bounds.left * scaleWidth);
                keys[index].bounds.top = (int) (keys[index].bounds.top * scaleHeight);
                keys[index].bounds.right = (int) (keys[index].bounds.right * scaleWidth);
                keys[index].bounds.bottom = (int) (keys[index].bounds.bottom * scaleHeight);
                keys[index].bounds.left += ImeGlobals.keyMarginX;
                keys[index].bounds.right += ImeGlobals.keyMarginX;
                keys[index].defaultBounds.left = (int) (keys[index].defaultBounds.left * scaleWidth);
                keys[index].defaultBounds.top = (int) (keys[index].defaultBounds.top * scaleHeight);
                keys[index].defaultBounds.right = (int) (keys[index].defaultBounds.right * scaleWidth);
                keys[index].defaultBounds.bottom = (int) (keys[index].defaultBounds.bottom * scaleHeight);
                keys[index].defaultBounds.left += ImeGlobals.keyMarginX;
                keys[index].defaultBounds.right += ImeGlobals.keyMarginX;
                keys[index].heightLimit = (short) (keys[index].heightLimit * scaleFactor);
                // minX tracks the smallest gap between a key and either margin, starting from
                // keyPosX, and is kept only when smaller than colWidth.
                if (keys[index].bounds.left - ImeGlobals.keyMarginX < leftmost) {
                    leftmost = keys[index].bounds.left - ImeGlobals.keyMarginX;
                }
                if (ImeGlobals.keyMarginY - keys[index].bounds.right < leftmost) {
                    leftmost = ImeGlobals.keyMarginY - keys[index].bounds.right;
                }
            }
        }
        if (leftmost < ImeGlobals.colWidth) {
            minX = (short) leftmost;
        }
    }

    public final void buildPanel(byte skin) {
        // Settings are loaded only when there is no live panel bitmap and a style above 0 was
        // asked for.
        if (((panelBitmap == null) || (panelBitmap.isRecycled())) && (skin > 0)) {
            if (settings == null) {
                settings = new ImageSkin();
            }
            settings.load(skin);
        }
        if (skinStyle > 1) {
            skinStyle = settings.hasFlag(2) ? (byte) 3 : (byte) 2;
        }
        // Panel height is the layout height, plus the bar and the panel strip when gesture mode or
        // style 1 or 2 shows them above the keys; zero means nothing to draw.
        int panelH = 0;
        if (layout != null) {
            panelH += layout.area.height();
        }
        if ((ImeGlobals.gestureType > 0) || (skinStyle == 2)
                || (skinStyle == 1)) {
            if ((bar != null) && ((bar.mode == 2) || (bar.mode == 4))) {
                panelH += bar.bounds.height();
            }
            if ((panel != null) && (panel.kind > 1)) {
                panelH += panel.cellSize[1] + panel.padding[1] + panel.padding[3];
            }
        } else if (skinStyle == 0) {
            panelHeight = 0;
        }
        if (panelH == 0) {
            return;
        }
        // A new bitmap is made only when missing or too short; clearing lastIds makes shouldRedraw
        // repaint both buffers against it.
        if ((panelBitmap == null) || (panelBitmap.isRecycled()) || (panelH > panelHeight)) {
            panelHeight = 0;
            if (panelBitmap != null) {
                panelBitmap.recycle();
                panelBitmap = null;
            }
            if (lastIds != null) {
                lastIds[0] = 0;
                lastIds[1] = 0;
            }
            int width = ImeGlobals.colWidth;
            panelBitmap = Bitmap.createBitmap(width, panelH, Bitmap.Config.ARGB_8888);
            panelHeight = panelH;
            Canvas canvas = new Canvas();
            canvas.setBitmap(panelBitmap);
            Paint paint = new Paint();
            // Skin 0 in gesture mode, or skins 12 and 13, paint the skinManager entry for the
            // layout; otherwise the settings choose a solid color or a background image.
            if ((skin == 0) && ((ImeGlobals.gestureType > 0)
                    || (skinId == 12) || (skinId == 13))) {
                CharStyle item = skinManager.getEntry(layout.offsetX);
                if (item != null) {
                    item.drawWithState(canvas, paint,
                            new Rect(0, 0, width, panelH), false, (byte) 0);
                }
            } else {
                if (settings.layoutType == 10) {
                    canvas.drawColor(settings.fallbackMode);
                    panelColor = settings.fallbackMode;
                } else {
                    if (settings.mainBitmap != null) {
                        // Type 1 stretches the image, 3 tiles it, 4 crops it to the panel's shape,
                        // 5 centres it, 9 draws it as a nine-patch, and others place it at the top
                        // left.
                        switch (settings.layoutType) {
                            case 1:
                                canvas.drawBitmap(settings.mainBitmap,
                                        new Rect(0, 0, settings.mainBitmap.getWidth(),
                                                settings.mainBitmap.getHeight()),
                                        new Rect(0, 0, width, panelH), null);
                                break;
                            case 2:
                            default:
                                canvas.drawBitmap(settings.mainBitmap, 0, 0, null);
                                break;
                            case 3:
                                paint.setShader(new BitmapShader(settings.mainBitmap, Shader.TileMode.REPEAT,
                                        Shader.TileMode.REPEAT));
                                canvas.drawPaint(paint);
                                break;
                            case 4:
                                // Crop the image to the panel's aspect ratio.
                                float scaleLimit = (float) panelH / width;
                                float regionLimit = settings.mainBitmap.getHeight()
                                        / (float) settings.mainBitmap.getWidth();
                                if (scaleLimit >= regionLimit) {
                                    int regionWidth = (int) (settings.mainBitmap.getHeight() / scaleLimit);
                                    int deltaWidth = settings.mainBitmap.getWidth() - regionWidth;
                                    int regionOffset = deltaWidth >> 1;
                                    canvas.drawBitmap(settings.mainBitmap,
                                            new Rect(0 + regionOffset, 0,
                                                    regionWidth + regionOffset,
                                                    settings.mainBitmap.getHeight()),
                                            new Rect(0, 0, width, panelH), null);
                                } else {
                                    int regionHeight = (int) (settings.mainBitmap.getWidth() * scaleLimit);
                                    canvas.drawBitmap(settings.mainBitmap,
                                            new Rect(0, 0, settings.mainBitmap.getWidth(),
                                                    0 + regionHeight),
                                            new Rect(0, 0, width, panelH), null);
                                }
                                break;
                            case 5:
                                canvas.drawBitmap(settings.mainBitmap,
                                        (width - settings.mainBitmap.getWidth()) >> 1,
                                        (panelH - settings.mainBitmap.getHeight()) >> 1,
                                        null);
                                break;
                            case 9:
                                new NinePatch(settings.mainBitmap,
                                        settings.pixelData, null).draw(canvas,
                                        new Rect(0, 0, width, panelH));
                                break;
                        }
                    }
                    Rect canvasRect = new Rect(0, 0, width, panelH);
                    // panelColor is the sampled average of the finished background, or the solid
                    // color for type 10.
                    panelColor = averageColor(panelBitmap, canvasRect);
                }
            }
            // hasFlag32 darkens the whole panel with roughly half-transparent black.
            if (ImeSettings.hasFlag32) {
                canvas.clipRect(0, 0, width, panelH);
                canvas.drawColor(0x7f000000);
            }
            // Styles 2 and 3 also need the nine-patches, the function-key labels, the icon masks
            // and the color filter; each is loaded once and kept across panels.
            if (skinStyle > 1) {
                int pos;
                Bitmap patchBitmap;
                byte[] alphaItems;
                if ((ninePatchNormal == null) && (settings.hasFlag(65568))) {
                    patchBitmap = BitmapFactory.decodeResource(appContext.getResources(),
                            R.drawable.skin_patch_normal);
                    alphaItems = patchBitmap.getNinePatchChunk();
                    ninePatchNormal = new NinePatch(patchBitmap.extractAlpha(),
                            alphaItems, null);
                    patchBitmap = BitmapFactory.decodeResource(appContext.getResources(),
                            R.drawable.skin_patch_active);
                    alphaItems = patchBitmap.getNinePatchChunk();
                    // Overwrite the chunk's region colors from offset 48 in groups of four bytes.
                    for (pos = 48; pos < alphaItems.length; pos++) {
                        alphaItems[pos++] = 1;
                        alphaItems[pos++] = 0;
                        alphaItems[pos++] = 0;
                        alphaItems[pos] = 0;
                    }
                    ninePatchActive = new NinePatch(patchBitmap.extractAlpha(),
                            alphaItems, null);
                    patchBitmap = BitmapFactory.decodeResource(appContext.getResources(),
                            R.drawable.skin_patch_highlight);
                    alphaItems = patchBitmap.getNinePatchChunk();
                    ninePatchHighlight = new NinePatch(patchBitmap.extractAlpha(),
                            alphaItems, null);
                }
                if (keyLabels == null) {
                    keyLabels = FileHelper.readStringList(appContext, "fkey");
                }
                if (iconBitmaps == null) {
                    String root = FileHelper.getDensityDir();
                    iconBitmaps = new Bitmap[16];
                    float bitmapScale = FileHelper.getScaleFactor();
                    try {
                        // Icons are scaled by the density factor and kept as alpha masks; a
                        // failure stops loading and leaves the rest null.
                        for (int index = 0; index < 14; index++) {
                            InputStream stream = appContext.getAssets()
                                    .open(root + ((char) (97 + index)) + ResourceStrings2.suffixes[4]);
                            if (stream != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                if (bitmapScale != 1.0f) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap,
                                            (int) (bitmap.getWidth() * bitmapScale),
                                            (int) (bitmap.getHeight() * bitmapScale),
                                            true);
                                }
                                iconBitmaps[index] = bitmap.extractAlpha();
                            }
                        }
                    } catch (Exception ex) {
                    }
                    iconBitmaps[14] = pageBitmaps[2];
                    iconBitmaps[15] = pageBitmaps[3];
                }
                colorFilter = new ColorMatrixColorFilter(ImeGlobals.colorMatrix);
            }
        }
    }

    @Override
    protected final void onSection(int sectionType) {
        // Creates the object for each section type before its values arrive. The key array is
        // sized once from layout.rotation, or from the count loadSkin found when isSoundOn is
        // false, so the layout section must be parsed first; key sections numbered above that
        // count are ignored.
        switch (sectionType) {
            case 4407630:
                bar = new ViewConfig();
                break;
            case 4737358:
                indicator = new SkinHolder();
                break;
            case 4804176:
                border = new LayoutPadding();
                break;
            case 4932953:
                if (keys == null) {
                    if (!ImeGlobals.isSoundOn) {
                        layout.rotation = (short) textColor;
                    }
                    keys = new KeyRegion[layout.rotation + 1];
                }
                if (sectionId <= layout.rotation) {
                    keys[sectionId] = new KeyRegion();
                }
                break;
            case 4999507:
                panel = new TextStyle();
                break;
            case 5066578:
                header = new ImageStyle();
                break;
            case 5259598:
                layout = new LayoutStyle();
                break;
            case 5523792:
                if (altKeys == null) {
                    if (!ImeGlobals.isSoundOn) {
                        layout.scale = (short) altTextColor;
                    }
                    altKeys = new KeyRegion[layout.scale + 1];
                }
                if (sectionId <= layout.scale) {
                    altKeys[sectionId] = new KeyRegion();
                }
                break;
        }
    }

    @Override
    protected final void onValue(int sectionType, int identifier, int size) {
        // Routes each value to the object of its section; the panel is created here if its section
        // opener did not run first.
        switch (sectionType) {
            case 4407630:
                bar.readAttribute(identifier, lineBuffer, size);
                break;
            case 4737358:
                indicator.readAttribute(identifier, lineBuffer, size);
                break;
            case 4804176:
                border.applyTag(identifier, lineBuffer, size);
                break;
            case 4932953:
                if (sectionId <= layout.rotation) {
                    keys[sectionId].applyTag(identifier, lineBuffer, size);
                }
                break;
            case 4999507:
                if (panel == null) {
                    panel = new TextStyle();
                }
                panel.parseProperty(identifier, lineBuffer, size);
                break;
            case 5066578:
                header.parseProperty(identifier, lineBuffer, size);
                break;
            case 5195334:
                // Value pairs are kept only for skin 0 and only for ids up to colorCount, and are
                // written to both arrays so applyScale starts from the unscaled values.
                if ((skinId == 0) && (sectionId <= colorCount)) {
                    int index = sectionId << 1;
                    int[] items = parseIntList(size, 2);
                    scaledColors[index + 0] = items[0];
                    scaledColors[index + 1] = items[1];
                    baseColors[index + 0] = items[0];
                    baseColors[index + 1] = items[1];
                }
                break;
            case 5259598:
                // Layout property 40, for skin 0, sets the pair count and allocates both arrays; 3
                // pairs give arrays of 8 ints. It must come before any pair values.
                if (identifier == 40) {
                    if (skinId == 0) {
                        colorCount = (short) parseDecimal(size);
                        scaledColors = new int[colorCount + 1 << 1];
                        baseColors = new int[colorCount + 1 << 1];
                    }
                } else {
                    layout.parseProperty(identifier, lineBuffer, size);
                }
                break;
            case 5523792:
                if (sectionId <= layout.scale) {
                    altKeys[sectionId].applyTag(identifier, lineBuffer, size);
                }
                break;
        }
    }

    /**
     * Parses the skin, then derives scales from the authored layout width. Skin 0 only becomes
     * current, without resizing; others are scaled, sized to panelBottom and colWidth, styled and
     * marked loaded.
     */
    public final void loadSkin(byte value, String path, boolean reload) {
        loadResources();
        sourceBytes = loadAsset(path, (byte) 3);
        if (!ImeGlobals.isSoundOn) {
            textColor = findSectionValue(sourceBytes, 4932953);
            altTextColor = findSectionValue(sourceBytes, 5523792);
        }
        load2(sourceBytes, true);
        int areaWidth = 0;
        if (layout != null) {
            areaWidth = layout.area.width();
        }
        // Width scale is target width over authored width, for example 1080 / 480 = 2.25; gesture
        // type 3 then uses the full colWidth instead.
        if (areaWidth > 0) {
            int targetWidth;
            if (ImeGlobals.gestureType == 3) {
                targetWidth = ImeGlobals.keyPosX * ImeGlobals.touchDownTime / 100;
            } else {
                targetWidth = ImeGlobals.keyMarginY - ImeGlobals.keyMarginX;
            }
            int keyboardSpan = layout.area.width();
            if (keyboardSpan == targetWidth) {
                scaleWidth = 1.0f;
            } else {
                scaleWidth = (float) targetWidth / keyboardSpan;
            }
            // Height scale is scaleY over the density scale for the authored width. Gesture modes
            // multiply it by screenDensity / scaleY times (percentage / 200 + 0.44), which is 0.79
            // at 70 percent.
            float densityScale = DeviceEnv.getDensityScale(keyboardSpan, ImeGlobals.isLocked);
            if (densityScale == ImeGlobals.scaleY) {
                scaleHeight = 1.0f;
            } else {
                scaleHeight = ImeGlobals.scaleY / densityScale;
            }
            if (ImeGlobals.gestureType > 0) {
                scaleHeight = (float) (scaleHeight * (ImeGlobals.screenDensity / ImeGlobals.scaleY
                        * (ImeGlobals.touchDownTime / 200.0f + 0.44)));
            }
            // scaleFactor keeps the height scale before the layout-offset factor; resize uses it
            // for heightLimit and the indicator animation.
            scaleFactor = scaleHeight;
            scaleHeight *= scaleFor(ImeSettings.kbLayoutOffset);
            panelBottom = Math.round(layout.area.height() * scaleHeight);
            // Text uses skinManager.flags as its reference width when that is non-zero; the
            // resulting scale is also published as ImeGlobals.fontScale.
            if (skinManager.flags != 0) {
                densityScale = DeviceEnv.getDensityScale(skinManager.flags, true);
            }
            if (densityScale == ImeGlobals.scaleY) {
                textScale = 1.0f;
            } else {
                textScale = ImeGlobals.scaleY / densityScale;
            }
            ImeGlobals.fontScale = textScale;
            if (ImeGlobals.gestureType > 0) {
                if (ImeGlobals.gestureType == 3) {
                    if (keyboardSpan == ImeGlobals.colWidth) {
                        scaleWidth = 1.0f;
                    } else {
                        scaleWidth = (float) ImeGlobals.colWidth / keyboardSpan;
                    }
                } else {
                    panelBottom += ImeGlobals.keyWidth;
                }
            }
        }
        init();
        if (value == 0) {
            current = this;
            return;
        }
        if (areaWidth == 0) {
            return;
        }
        if (textScale != 1.0f) {
            skinManager.scale(textScale);
        }
        if ((scaleWidth != 1.0f) || (scaleHeight != 1.0f)) {
            resize();
        }
        layout.area.bottom = panelBottom;
        layout.area.right = ImeGlobals.colWidth;
        refreshSkinStyle();
        loaded = true;
    }

    /**
     * Returns false only when the same id was last drawn into the same live buffer bitmap of the
     * current slot, and then advances the slot as renderBuffer would; otherwise records the id and
     * asks for a redraw.
     */
    public final boolean shouldRedraw(byte id, Bitmap buffer) {
        boolean redraw = true;
        if ((buffer == null) || (buffer.isRecycled())) {
            lastIds[bufferIndex] = id;
        } else if (id != lastIds[bufferIndex]) {
            lastIds[bufferIndex] = id;
        } else if (buffer != bufferBitmaps[bufferIndex]) {
            lastIds[bufferIndex] = id;
        } else {
            bufferIndex++;
            if (bufferIndex >= 2) {
                bufferIndex = 0;
            }
            redraw = false;
        }
        return redraw;
    }

    /**
     * Fills the current slot and flips bufferIndex for the next call. The old bitmap is kept and
     * cleared when it is large enough, else a new one is made.
     */
    public final Bitmap renderBuffer(boolean numericHint) {
        byte index = bufferIndex;
        bufferIndex = (bufferIndex == 0) ? (byte) 1 : 0;
        int oldHeight = 0;
        if ((bufferBitmaps[index] != null) && (!bufferBitmaps[index].isRecycled())) {
            oldHeight = bufferBitmaps[index].getHeight();
        }
        // A new bitmap is made only when the layout is taller or wider than the existing one.
        // Otherwise the old bitmap is cleared and reused.
        if ((layout.area.height() > oldHeight)
                || (layout.area.width() > bufferBitmaps[index].getWidth())) {
            bufferBitmaps[index] = Bitmap.createBitmap(layout.area.width(),
                    layout.area.height(), Bitmap.Config.ARGB_8888);
        } else {
            bufferBitmaps[index].eraseColor(0);
        }
        Canvas canvas = new Canvas();
        canvas.setBitmap(bufferBitmaps[index]);
        Paint paint = new Paint();
        Rect drawRect = new Rect();
        // With a prepared panel bitmap or gesture mode, the panel is drawn shifted up by the bar
        // and panel strip heights so only its keyboard part lands in the buffer; otherwise the
        // layout's skinManager entry is painted.
        if (((skinStyle > 0) && (settings.hasAllFlags(32))) || (ImeGlobals.gestureType > 0)) {
            int startY = 0;
            if ((ImeGlobals.gestureType > 0) || (skinStyle == 2)
                    || (skinStyle == 1)) {
                if ((bar != null) && ((bar.mode == 2) || (bar.mode == 4))) {
                    startY += bar.bounds.height();
                }
                if ((panel != null) && (panel.kind > 1)) {
                    startY += panel.cellSize[1] + panel.padding[1] + panel.padding[3];
                }
            }
            canvas.drawBitmap(panelBitmap, 0, 0 - startY, null);
        } else {
            CharStyle item;
            if ((item = skinManager.getEntry(layout.offsetX)) != null) {
                item.drawWithState(canvas, paint, layout.area, false, (byte) 0);
            }
        }
        // Panel kind 0 gets a frame around its cells: extraFlags 0 stacks cells vertically,
        // anything else side by side. Cells 40 x 30 with count 4 stacked give 40 x 120, plus
        // padding.
        if ((panel != null) && (panel.kind == 0)) {
            int spanWidth = panel.cellSize[0];
            int spanHeight = panel.cellSize[1];
            if (panel.extraFlags == 0) {
                spanHeight *= panel.cellCount;
            } else {
                spanWidth *= panel.cellCount;
            }
            drawRect.set(panel.position[0] - panel.padding[0], panel.position[1]
                            - panel.padding[1],
                    panel.position[0] + spanWidth + panel.padding[2],
                    panel.position[1] + spanHeight + panel.padding[3]);
            if ((skinStyle > 1) && (settings.hasFlag(65536))) {
                if (ninePatchHighlight != null) {
                    paint.setColor(settings.duration);
                    ninePatchHighlight.setPaint(paint);
                    ninePatchHighlight.draw(canvas, drawRect);
                }
            } else {
                CharStyle item;
                if ((item = skinManager.getEntry(panel.baseWidth)) != null) {
                    item.drawWithState(canvas, paint, drawRect, false,
                            (skinStyle != 0) ? (byte) 1 : 0);
                }
            }
        }
        paint.setAlpha(255);
        boolean hasFlag32 = false;
        boolean hasGradient = false;
        if (skinStyle > 1) {
            hasFlag32 = settings.hasFlag(1048576);
            hasGradient = settings.hasFlag(2097152);
        }
        // While configFlags 42 is clear, keys with a code table are skipped here; numericHint then
        // fades letter and apostrophe keys to their backgrounds.
        boolean pressed = !ImeGlobals.configFlags[42];
        numericHint &= pressed;
        boolean faded = false;
        for (byte i = 1; i <= layout.rotation; i++) {
            if ((keys[i] != null) && ((!pressed) || (!keys[i].hasCodeTable))) {
                if (numericHint) {
                    faded = ((keys[i].keyIndex >= 97) && (keys[i].keyIndex <= 122))
                            || (keys[i].keyIndex == 39);
                }
                // With style flags 1048576 or 2097152, keys are drawn by drawKey with skin
                // nine-patches; otherwise each key draws itself.
                if ((hasFlag32) || (hasGradient)) {
                    drawKey(canvas, paint, false, 0, drawRect, faded, keys[i], 0, 0);
                } else {
                    keys[i].drawMain(canvas, paint, false, 0, drawRect, faded);
                }
            }
        }
        return bufferBitmaps[index];
    }

    public final void loadSkinData(byte id, boolean reload) {
        try {
            // The shared style source is made once; if its first init does not load, isSoundOn is
            // set and init runs again.
            if (skinManager == null) {
                skinManager = new StringSection();
                skinManager.init();
                if (!skinManager.loaded) {
                    ImeGlobals.isSoundOn = true;
                    skinManager.init();
                }
            }
            skinId = id;
            // Skin 17 uses the name from setSkinName; others take their name from the resource
            // strings. Any exception marks the skin as not loaded.
            String label = (id == 17) ? skinName : ResourceStrings2.extraStrings[id];
            String path = ResourceStrings2.buildResourcePath(label, false);
            loadSkin(id, path, reload);
        } catch (Exception ex) {
            loaded = false;
            ex.printStackTrace();
        }
    }

    public final void refreshSkinStyle() {
        // Styles outside 0 to 3 become 0; the panel is built only for a style above 0 or in
        // gesture mode.
        skinStyle = ImeGlobals.featureFlags.readByte(33);
        if ((skinStyle < 0) || (skinStyle > 3)) {
            skinStyle = 0;
        }
        if ((skinStyle > 0) || (ImeGlobals.gestureType > 0)) {
            buildPanel(skinStyle);
        }
    }

    public final void clean() {
        // Drops only this skin's parsed objects; the static bitmaps and settings stay until
        // releaseBitmaps or releaseAll.
        skinId = 0;
        layout = null;
        panel = null;
        bar = null;
        border = null;
        indicator = null;
        keys = null;
        header = null;
        altKeys = null;
    }

    /**
     * Per page bitmap: bit 2 asks for density scaling, bit 1 for alpha-only storage; loadResources
     * reads the first 30 entries.
     */
    private static final byte[] bitmapFlags = {3, 3, 3, 3, 3, 0, 0, 3, 3,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 3, 1, 3, 3, 3, 3, 2, 0,
            0};
    /**
     * One skin slot per name in the resource strings, plus two.
     */
    public static final int skinCount = ResourceStrings2.extraStrings.length + 2;
    public static SkinTheme[] skins = new SkinTheme[skinCount];

    static {
        // Two slots for double buffering, used by renderBuffer and shouldRedraw.
        lastIds = new byte[2];
        bufferBitmaps = new Bitmap[2];
    }
}
