/*
 * Holds one emoji panel entry and turns it into a bitmap on demand. render picks a path by type:
 * text is drawn onto a new canvas, file or resource images are decoded with an optional downscale
 * toward the given rect, and sheet icons are cut from a shared bitmap. The attachment value set by
 * EmojiPanelLayout decides whether a click switches category or sends the emoji. Nothing is cached
 * here, so callers keep the results.
 */
package com.baidu.input.layout.emojipanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.baidu.FileTask;

public class EmojiItem extends FileTask {
    public static final int TYPE_SYSTEM = 1;
    public static final int TYPE_PATH = 3;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_BITMAP = 4;

    // attachment of a category tab
    public static final int ATTACH_CAN_AUTHORITY = 1;
    // attachment of an emoji that can be sent
    public static final int ATTACH_CAN_SEND = 2;

    public String uid;
    public int type;

    /**
     * These are used only by TYPE_BITMAP: the shared icon sheet and this icon's region in it.
     */
    public Bitmap bitmap;
    public Rect rect;

    public EmojiItem(int type, String uid) {
        this.type = type;
        this.uid = uid;
    }

    private Bitmap decodeBitmap(Context context, Rect rect) {
        int sampleSize = 1;
        BitmapFactory.Options opts = null;
        if (rect != null && rect.width() > 0 && rect.height() > 0) {
            opts = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight. For TYPE_SYSTEM, the inherited id
            // is decoded as a drawable resource.
            opts.inJustDecodeBounds = true;
            if (type == TYPE_PATH) {
                BitmapFactory.decodeFile(localPath, opts);
            } else {
                BitmapFactory.decodeResource(context.getResources(), id, opts);
            }
            sampleSize = 2;
            // The loop ends only at the break. It stops at the first step where either side fits
            // the rect, and that step is then reduced by one. For example, a 400×300 image into
            // 100×100 stops at 3 (giving 133 and 100) and decodes at 2, giving 200×150.
            while (sampleSize > 1) {
                opts.inSampleSize = sampleSize;
                if (opts.outWidth / opts.inSampleSize <= rect.width()
                        || opts.outHeight / opts.inSampleSize <= rect.height()) {
                    break;
                }
                sampleSize++;
            }
            opts.inSampleSize--;
            opts.inJustDecodeBounds = false;
        }

        // When rect is null or empty, opts stays null and the image decodes at full size.
        if (type == TYPE_PATH) {
            return BitmapFactory.decodeFile(localPath, opts);
        }
        return BitmapFactory.decodeResource(context.getResources(), id, opts);
    }

    private Bitmap renderText(Context context, Rect rect) {
        if (localPath == null) {
            return null;
        }
        // Get text size
        String[] lines = localPath.split("\n");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The text size is fixed at 20dp, which is 40px at density 2.
        float textix
                = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);

        // Set text style
        Paint paint = new Paint();
        paint.setTextSize(textix);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        // Get text rectangle
        float textWidth = 0;
        for (String line : lines) {
            float w = paint.measureText(line);
            if (w > textWidth) {
                textWidth = w;
            }
        }
        // Each line takes 16/15 of the text size, so two lines at 40px need 85.33px and the bitmap
        // is 86px high.
        float textHeight = paint.getTextSize() * lines.length * 16 / 15;
        // set proper size
        paint.setTypeface(rect != null && (textWidth > rect.width() * 2
                || textHeight > rect.height() * 2) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // The width is measured again because the bold face chosen above may be wider.
        textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        // The extra pixel covers truncation. Because the paint size still equals textix, the X
        // offset below is half this slack and truncates to 0.
        Rect textRect = new Rect(0, 0, (int) textWidth + 1, (int) textHeight + 1);

        // Get text offset
        int textOffsetX = (int) ((textRect.width()
                - textWidth * paint.getTextSize() / textix) / 2);
        // The first baseline sits at 0.9 of the text size, which is 36px for a 40px size.
        int textOffsetY = (int) (paint.getTextSize() * 9 / 10);

        // Create bitmap
        Bitmap bitmap = null;
        if (textRect.width() > 0 && textRect.height() > 0) {
            bitmap = Bitmap.createBitmap(textRect.width(), textRect.height(), Bitmap.Config.ARGB_8888);
        } else {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);

        // Draw text on canvas
        int textPosY = textOffsetY;
        // textPosY is an int, so each 42.67px step truncates, giving baselines at 36 and 78.
        for (String line : lines) {
            canvas.drawText(line, textOffsetX, textPosY, paint);
            // move to next line
            textPosY += paint.getTextSize() * 16 / 15;
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    private Bitmap cropBitmap(Context context, Rect rect) {
        if (bitmap == null) {
            return null;
        }
        // The rect argument only gates on null; the crop region is this item's own rect field.
        if (rect == null) {
            return null;
        }
        // A region outside the sheet makes createBitmap throw, and the method then returns null.
        try {
            return Bitmap.createBitmap(bitmap,
                    this.rect.left, this.rect.top, this.rect.width(), this.rect.height());
        } catch (Exception e) {
        }
        return null;
    }

    // render a bitmap, don't cache inner
    public Bitmap render(Context context, Rect rect) {
        // Any type not listed returns null.
        switch (type) {
        case TYPE_STRING:
            return renderText(context, rect);
        case TYPE_PATH:
        case TYPE_SYSTEM:
            return decodeBitmap(context, rect);
        case TYPE_BITMAP:
            return cropBitmap(context, rect);
        }
        return null;
    }
}
