/*
 * Describes how one key or character is drawn: its text, colors, shadow, sizes and skin image ids,
 * which parseProperty fills in from numbered properties and raw bytes. All instances share one
 * static Paint and Typeface, so loadTypeface must run before any text is drawn, and each draw
 * resets the shared paint's color and size. drawContent paints the text or a tinted alpha mask.
 * drawWithState picks a skin image from SkinTheme.skinManager by pressed state, and falls back to
 * text or a filled rectangle when there is no image. drawKeyImage draws only the skin image.
 * applyScale recomputes text size and shadow offset from the unscaled values that parseProperty
 * keeps.
 */
package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.baidu.input.ime.ImeSettings;

public final class CharStyle extends ValueParser {
	/**
	 * Set by any text property and cleared by loadTypeface when the custom font is disabled;
	 * static, so it is shared by all styles.
	 */
	public static boolean customFontEnabled;
	/**
	 * Unscaled sizes from parsing; applyScale multiplies these rather than the current values, so
	 * repeated scaling does not compound.
	 */
	private short baseTextSize;
	private short baseShadowSize;
	public int layer;
	public short textSize;
	public int textColor;
	public int backgroundColor;
	public int pressedColor;
	public int shadowColor;
	public int shadowOffset;
	public int bitmapId;
	public int pressedBitmapId;
	public String text;
	private static Typeface typeface;
	private static Paint textPaint;
	public Bitmap bitmap;
	public CharStyle() {
		layer = 1;
		textColor = 0;
		backgroundColor = 0;
		pressedColor = 0;
		shadowColor = 0;
		shadowOffset = 0;
	}

	/**
	 * Loads the asset font when enabled, otherwise clears the custom font flag and leaves the
	 * typeface null. The paint is created once and reused; later calls only change its typeface.
	 */
	public static final void loadTypeface(boolean enabled, Context context) {
		Typeface typeface = null;
		if (enabled) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"keymap.ttf");
		} else {
			customFontEnabled = false;
		}
		CharStyle.typeface = typeface;
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}
		textPaint.setTypeface(typeface);
	}
	// Halves each RGB channel and keeps the alpha channel.
	public static final int dimColor(int color) {
		// For 0xFF80C040 each color channel shifts right by one, giving 0xFF406020, and the alpha
		// 0xFF is untouched.
		return (color & 0xFF000000) | //
				((((color >> 16) & 0xFF) >> 1) << 16) | //
				((((color >> 8) & 0xFF) >> 1) << 8) //
				| ((color & 0xFF) >> 1);
	}
	private float getShadowRadius() {
		// A shadow offset of 5 gives a blur radius of 1.0.
		return shadowOffset / 5.0F;
	}
	public final void drawContent(Canvas canvas, int paintColor,
			Rect rect) {

		// Without text, the image is drawn as an alpha mask built once by ensureAlphaBitmap, so
		// the paint color tints it.
		if (text == null) {
			if (bitmap == null) {
				ensureAlphaBitmap();
			}
			if (bitmap != null) {
				textPaint.setColor(paintColor);
				canvas
						.drawBitmap(bitmap, rect.left, rect.top, textPaint);
			}

		} else {
			// The shadow is set only when both color and offset are non-zero, and it is cleared
			// after drawing because the paint is shared.
			if ((shadowColor != 0) && (shadowOffset != 0)) {
				textPaint.setShadowLayer(getShadowRadius(), 0,
						shadowOffset, shadowColor);
			}
			textPaint.setColor(paintColor);
			textPaint.setTextSize(textSize);
			// Text is centered horizontally, with the baseline textSize / 6 above the bottom, e.g.
			// 5 px for a 30 px size (integer division).
			canvas.drawText(text, rect.centerX(),
					rect.bottom - textSize / 6, textPaint);
			if (shadowColor != 0)
				textPaint.clearShadowLayer();
		}
	}
	public final void drawWithState(Canvas canvas, Paint paint,
			Rect rect, boolean pressed, byte state) {
		if (SkinTheme.skinManager == null)
			return;
		// A non-zero skin image id takes priority; the text or rectangle fallback below runs only
		// when the id is 0.
		int imageId = pressed ? pressedBitmapId : bitmapId;
		if (imageId != 0) {
			int alpha;
			DrawFrame draw = SkinTheme.skinManager.getSlotValue(imageId);
			if (draw == null)
				return;
			switch (state) {
			// When not pressed, states 3 and 2 take the alpha from the top byte of pressedColor or
			// textColor, e.g. 0x40FFFFFF gives 64; a pressed key or a zero color draws opaque.
			// Other states let the frame compute its alpha, telling it whether the state is 1.
			case 3:
				if (pressed || (pressedColor == 0)) {
					paint.setAlpha(255);
				} else {
					alpha = pressedColor >> 24;
					paint.setAlpha(alpha);
				}
				break;
			case 2:
				if (pressed || (textColor == 0)) {
					paint.setAlpha(255);
				} else {
					alpha = textColor >> 24;
					paint.setAlpha(alpha);
				}
				break;
			default:
				draw.updateAlpha(state == 1);
				alpha = draw.getAlpha();
				paint.setAlpha(alpha);
			}
			paint.setStyle(Paint.Style.FILL);
			if (draw.bitmap != null) {
				if ((draw.bitmap.getWidth() != rect.width())
						|| (draw.bitmap.getHeight() != rect.height())) {
					// The scaled bitmap is stored back into the frame, so later draws at the same
					// size skip rescaling.
					draw.bitmap = Bitmap.createScaledBitmap(draw.bitmap,
							rect.width(), rect.height(), true);
				}
				canvas.drawBitmap(draw.bitmap, rect.left, rect.top,
						paint);
			} else if (draw.ninePatch != null) {
				draw.ninePatch.setPaint(paint);
				draw.ninePatch.draw(canvas, rect);
			}
			return;
		}
		int color = pressed ? backgroundColor : textColor;
		Rect textRect;
		if (text != null) {
			if (color != 0) {
				if ((shadowColor != 0) && (shadowOffset != 0)) {
					textPaint.setShadowLayer(getShadowRadius(), 0, shadowOffset,
							shadowColor);
				}
				textPaint.setColor(color);
				textPaint.setTextSize(textSize);
				canvas.drawText(text, rect.centerX(), rect.bottom
						- textSize / 6, textPaint);
				if (shadowColor != 0)
					textPaint.clearShadowLayer();
			}

		} else {
			textRect = new Rect(rect);
			// The shadow is a one-pixel stroked outline. The fill rectangle is shrunk by one pixel
			// on the right and bottom and inset by one on the left and top, so the outline stays
			// visible around it.
			if ((shadowOffset > 0) && (shadowColor != 0)) {
				textRect.right -= 1;
				textRect.bottom -= 1;
				paint.setColor(shadowColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(textRect, paint);
				textRect.left += 1;
				textRect.top += 1;
				paint.setStyle(Paint.Style.FILL);
			}
			if (color != 0) {
				paint.setColor(color);
				if ((!(pressed)) && (state == 1)) {
					int currentAlpha = paint.getAlpha();
					// setColor has just set the alpha from the color, and in state 1 it is scaled
					// by 136/256, so an opaque 255 becomes 135.
					paint.setAlpha((currentAlpha * 136) >> 8);
				}
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(textRect, paint);
			}
			paint.setAlpha(255);
		}
	}

	public final void drawKeyImage(Canvas canvas, Paint paint, Rect keyrect,
			boolean pressed, boolean gray) {

		if (SkinTheme.skinManager == null)
			return;

		int imageId = pressed ? pressedBitmapId : bitmapId;

		if (imageId != 0) {

			DrawFrame frame = SkinTheme.skinManager.getSlotValue(imageId);

			if (frame == null)
				return;

			if (frame.bitmap != null) {

				if ((frame.bitmap.getWidth() != keyrect.width())
						|| (frame.bitmap.getHeight() != keyrect.height())) {

					frame.bitmap = Bitmap.createScaledBitmap(frame.bitmap,
							keyrect.width(), keyrect.height(), true);

				}

				// When gray, an alpha mask is extracted on every draw and painted in the paint's
				// color instead of the image colors.
				canvas.drawBitmap(gray ? frame.bitmap.extractAlpha()
						: frame.bitmap, keyrect.left, keyrect.top, paint);

			} else if (frame.ninePatch != null) {
				frame.ninePatch.draw(canvas, keyrect);
			}

		}

	}
	/**
	 * Maps property ids to fields and ignores unknown ids. Colors are halved by dimColor when
	 * ImeSettings.hasFlag32 is set.
	 */
	public final void parseProperty(int id, byte[] buffer, int size) {
		switch (id) {
		case 21:
			try {
				text = new String(buffer, 0, size, "UTF-8");
				customFontEnabled |= true;
			} catch (Exception e) {
			}
			return;
		case 32:
			layer = parseInt(buffer, size);
			return;
		case 34:
			shadowColor = parseHexColor(buffer, size);
			if (ImeSettings.hasFlag32) {
				shadowColor = dimColor(shadowColor);
			}
			// A shadow color without an offset gets offset 1 so the shadow shows; a later id 51
			// overwrites it.
			if ((shadowColor != 0) && (shadowOffset == 0)) {
				shadowOffset = 1;
			}
			return;
		case 33:
			textColor = parseHexColor(buffer, size);
			if (ImeSettings.hasFlag32) {
				textColor = dimColor(textColor);
			}
			return;
		case 35:
			backgroundColor = parseHexColor(buffer, size);
			if (ImeSettings.hasFlag32) {
				backgroundColor = dimColor(backgroundColor);
			}
			return;
		case 36:
			pressedColor = parseHexColor(buffer, size);
			if (ImeSettings.hasFlag32) {
				pressedColor = dimColor(pressedColor);
			}
			return;
		case 30:
			baseTextSize = (short) parseInt(buffer, size);
			textSize = baseTextSize;
			return;
		case 51:
			baseShadowSize = (short) parseInt(buffer, size);
			shadowOffset = baseShadowSize;
			return;

		}

	}
	/**
	 * Builds the alpha mask once and caches it in bitmap; does nothing when the id is 0 or the
	 * frame has no bitmap.
	 */
	public final void ensureAlphaBitmap() {
		if ((bitmap == null) && (bitmapId != 0)) {
			// Requires SkinTheme.skinManager to be set.
			DrawFrame frame = SkinTheme.skinManager.getSlotValue(bitmapId);
			if ((frame == null) || (frame.bitmap == null))
				return;
			bitmap = frame.bitmap.extractAlpha();
		}
	}
	public final void applyScale(float scale) {
		// Text size rounds and shadow offset truncates: bases 20 and 1 at scale 1.5 give 30 and 1.
		// At scale 0.5 the offset 1 becomes 0, and it is raised back to 1 when there is text with
		// a shadow color.
		textSize = (short) Math.round(baseTextSize * scale);
		shadowOffset = (short) (baseShadowSize * scale);

		if ((text != null) && (shadowColor != 0) && (shadowOffset == 0))
			shadowOffset = 1;
	}
}
