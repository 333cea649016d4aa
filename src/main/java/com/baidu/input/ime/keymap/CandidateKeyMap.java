/*
 * Draws a candidate-area overlay for one of two layouts and reports a color for it. For layout 12,
 * drawOverlay paints the shared panel bitmap clipped to the layout area, moved by viewWidth and
 * computeHintOffset(). For layout 13, onInit() must run first. It collects the keys overlapping a
 * fixed source rectangle, merging their bounds into clipBounds, and derives keyColor from one
 * key's style. drawOverlay then draws that key, puts keyColor on the paint and returns it.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.CharStyle;
import com.baidu.SkinTheme;
import com.baidu.input.pub.ImeGlobals;

/**
 * Draws layout 12 as a slice of the shared panel bitmap, or layout 13 as the key under the
 * candidate area; onInit() computes the style, color and bounds used here.
 */
public final class CandidateKeyMap extends KeymapState {

	/**
	 * 候选层按键的样式ID
	 */
	private int keyCode;

	/**
	 * 候选层按键颜色
	 */
	private int keyColor;
	
	/**
	 * 相交按键的合并区域
	 */
	private Rect clipBounds;
	
	
	public CandidateKeyMap(byte layoutId) {
		super(layoutId);
	}

	@Override
	public int drawOverlay(Canvas canvas, Paint paint, Rect rect, boolean focused) {

		switch (layoutId) {
		
		// onInit returns before touching keyColor for this layout, so the value returned here is
		// never assigned by it.
		case 12:
			
			if (SkinTheme.panelBitmap != null && !SkinTheme.panelBitmap.isRecycled()) {	//画候选面板
				
				int offsetY = computeHintOffset();
				final Rect rectTarget = layoutStyle.area;
				
				canvas.save();
				
				// The clip and the bitmap are both shifted by viewWidth, so the clip's top edge
				// shows bitmap row offsetY.
				canvas.clipRect(rectTarget.left, rectTarget.top + ImeGlobals.viewWidth,
						rectTarget.right, rectTarget.bottom + ImeGlobals.viewWidth);
				canvas.drawBitmap(SkinTheme.panelBitmap, 0, rectTarget.top + ImeGlobals.viewWidth - offsetY, paint);
				
				canvas.restore();
			}

			break;
			
		case 13:
			
			// A zero keyCode means onInit matched no key, so nothing is drawn and the paint is
			// left as it was.
			if (keyCode == 0) return 0;
			
			canvas.save();
	
			canvas.clipRect(rect);
			
			CharStyle keyStyle = SkinTheme.skinManager.getEntry(keyCode);
			
			if (keyStyle != null) {
				
				if (SkinTheme.panelBitmap != null && !SkinTheme.panelBitmap.isRecycled()) {
					
					final int offsetY = computeHintOffset();

					// Bitmap row clipBounds.top + offsetY lands on rect.top; for example, rect.top
					// 100, clipBounds.top 20 and offsetY 0 draw the bitmap at y 80.
					canvas.drawBitmap(SkinTheme.panelBitmap, 0, rect.top - clipBounds.top - offsetY, null);
				}
				
				if (SkinTheme.skinStyle > 1
						&& SkinTheme.settings.hasFlag(1048576)) {
					
					SkinTheme.drawKeyBackground(canvas, paint, rect, keyStyle, focused);
					
					// Cleared here so a color is only returned when flag 2097152 is set; the other
					// branch keeps the one from onInit().
					keyColor = 0;
					
					if (SkinTheme.settings.hasFlag(2097152)) {
						
						keyColor = focused ? SkinTheme.settings.shadowBlur : SkinTheme.settings.shadowAlpha;
					}
				}
				else {
					keyStyle.drawWithState(canvas, paint, rect, focused,
							SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);

				}
			}
			
			canvas.restore();
	
			// The paint gets keyColor even when no style was found for keyCode.
			paint.setColor(keyColor);
			
			break;
			
		default:
			
			break;
		}

		return keyColor;
	}
	
	/**
	 * 计算面板背景图的y轴偏移量
	 */
	private int computeHintOffset() {
		
		// Example: mode 2 with bounds height 30, plus kind 2 with cellSize[1] 40 and paddings of 5
		// each, gives 30 + 40 + 5 + 5 = 80.
		int offsetY = 0;
		
		if (ImeGlobals.gestureType > 0 || SkinTheme.skinStyle == 2
				|| SkinTheme.skinStyle == 1) {
			if (viewConfig != null && (viewConfig.mode == 2 || viewConfig.mode == 4))
				offsetY += viewConfig.bounds.height();
			
			if (textStyle != null && textStyle.kind > 1)
				offsetY += textStyle.cellSize[1] + textStyle.padding[1] + textStyle.padding[3];
		}
		
		return offsetY;
	}

	@Override
	protected void onInit() {
		// This runs for both layouts, before the layout-13 check below.
		if (SkinTheme.skinStyle == 0 && ImeGlobals.gestureType == 0)
			SkinTheme.skins[layoutId].buildPanel(SkinTheme.skinStyle);
		
		if (layoutId != 13) return;
		
		if (keys != null) {
			//查找与该区域相交的按键
			keyCode = 0;
			keyColor = 0;
			// With keyPosX 400, the source rectangle is 100 wide and shiftState tall.
			Rect src = new Rect(0, 0, ImeGlobals.keyPosX >> 2, ImeGlobals.shiftState);
			Rect dst = new Rect();
			int hintResId = 0;
			
			// Index 0 is skipped. A later match overwrites keyCode and hintResId, so the last
			// matching key wins, while dst grows to cover every match.
			for (int i = 1; i <= keyCount; i++) {
	
				if (keys[i] != null
						&& (keys[i].keyIndex != 0 || keys[i].hasDefault)
						&& Rect.intersects(src, keys[i].bounds)) {
						
					keyCode = keys[i].mainImageId;
					
					if (keys[i].keyCodes != null) 
						hintResId = keys[i].keyCodes[0];
									
					dst.union(keys[i].bounds);
				}
			}

			clipBounds = new Rect(dst);
			
			if (hintResId > 0) {
			
				CharStyle keyStyle = SkinTheme.skinManager.getEntry(hintResId);
				
				if (keyStyle != null) {
					
					int keyColor1 = 0;
					
					// When sound is on, the color is -1, which is opaque white as an ARGB value.
					if (ImeGlobals.isSoundOn)
						keyColor1 = -1;
					else {
						if (keyStyle.bitmapId == 0)
							keyColor1 = keyStyle.backgroundColor;
						else {
							Bitmap bitmap = SkinTheme.skinManager.getSlotValue(keyStyle.bitmapId).bitmap;
							keyColor1 = SkinTheme.averageColor(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
						}
					}
					
					keyColor = keyColor1;
				
					if (com.baidu.input.ime.ImeSettings.hasFlag32)
						keyColor = CharStyle.dimColor(keyColor);
				}
			}
		}
	}


	@Override
	public Rect getHitRect() {
		// This may still be null for layout 13 if onInit found keys null.
		if (layoutId == 13)
			return clipBounds;
		
		return null;
	}
}
