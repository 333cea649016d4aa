/*
 * Describes a candidate panel: its kind, cell count and size, position, padding, labels and hints.
 * The constructor starts from the current skin's panel template, copying the size arrays element
 * by element but sharing the label and hint arrays. create builds a default from global settings
 * and skin metrics, and parseProperty overrides fields by id. scaleAndOffset converts position,
 * cell size and padding to screen pixels in place.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;

public final class TextStyle extends ValueParser {
	public byte kind;
	public int cellCount;
	public int extraFlags;
	public int mode;
	public short baseWidth;
	public short baseHeight;
	public short baseDepth;
	public String[] labels;
	public String[] hints;
	public int[] cellSize;
	public int[] position;
	public int[] padding;
	public TextStyle() {
		cellSize = new int[] { 0, 0 };
		position = new int[] { 0, 0 };
		padding = new int[] { 0, 0, 0, 0 };
		labels = null;
		hints = null;
		cellCount = 0;
		extraFlags = 0;
		mode = 0;
		if (SkinTheme.current != null) {
			TextStyle panel = SkinTheme.current.panel;
			if (panel == null) {
				return;
			}
			baseWidth = panel.baseWidth;
			baseHeight = panel.baseHeight;
			baseDepth = panel.baseDepth;
			if (panel.cellSize != null) {
				cellSize[0] = panel.cellSize[0];
				cellSize[1] = panel.cellSize[1];
			}
			if (panel.position != null) {
				position[0] = panel.position[0];
				position[1] = panel.position[1];
			}
			labels = panel.labels;
			hints = panel.hints;
			cellCount = panel.cellCount;
			extraFlags = panel.extraFlags;
			mode = panel.mode;
			if (panel.padding != null) {
				padding[0] = panel.padding[0];
				padding[1] = panel.padding[1];
				padding[2] = panel.padding[2];
				padding[3] = panel.padding[3];
			}
			kind = panel.kind;
		}
	}
	public static final TextStyle create(ViewConfig vi) {
		TextStyle style = new TextStyle();
		KeyLayout kl;
		if (vi != null && vi.skin != null) {
			kl = vi.skin.getMetrics();
			if (kl != null) {
				style.baseWidth = kl.marginLeft;
				style.baseHeight = kl.rowIndex;
				style.baseDepth = kl.marginTop;
			}
		}
		// Padding indices 1 and 3 are the vertical sides, which scaleAndOffset scales by ys; both
		// get layoutType.
		style.padding[1] = ImeGlobals.layoutType;
		style.padding[3] = style.padding[1];
		float cellSize = ImeSettings.candidateSize * ImeGlobals.scaleY;
		// Cell width splits keyPosX evenly: 480 over 8 cells gives 60 each. Cell height is
		// candidateSize times scaleY, truncated, plus layoutType, e.g. 40 * 1.5 + 0 = 60.
		style.cellCount = ImeGlobals.isLocked ? 5 : 8;
		style.cellSize[0] = ImeGlobals.keyPosX / style.cellCount;
		style.cellSize[1] = (int) cellSize + ImeGlobals.layoutType;
		if (ImeGlobals.themeIndex == 1) {
			style.kind = 2;
		} else {
			style.kind = 3;
		}
		return style;
	}
	public final void parseProperty(int id, byte[] buffer, int size) {
		switch (id) {
		case 4:
			kind = (byte) parseInt(buffer, size);
			// A parsed kind of 3 is stored as 2.
			if (kind == 3) {
				kind = 2;
			}
			return;
		case 6:
			baseWidth = (short) parseInt(buffer, size);
			return;
		case 7:
			baseDepth = (short) parseInt(buffer, size);
			return;
		case 10:
			cellSize = parseIntList(buffer, size, 2);
			return;
		case 11:
			position = parseIntList(buffer, size, 2);
			return;
		case 15:
			extraFlags = parseInt(buffer, size);
			return;
		case 56:
			mode = parseInt(buffer, size);
			return;
		case 14:
			cellCount = parseInt(buffer, size);
			return;
		case 52:
			baseHeight = (short) parseInt(buffer, size);
			return;
		case 46: {
			String str = "";
			try {
				// Decoded as UTF-8; if decoding fails, the empty string is split instead.
				str = new String(buffer, 0, size, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			hints = splitWords(str);
			return;
		}
		case 13: {
			String str = "";
			try {
				str = new String(buffer, 0, size, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			labels = splitWords(str);
			return;
		}
		case 42:
			padding = parseIntList(buffer, size, 4);
			return;
		}
	}
	public final void scaleAndOffset(float xs, float ys, int xOffset) {
		// Position and cell size scale by xs horizontally and ys vertically. xOffset is added
		// after scaling, so 100 at xs 1.5 with offset 10 gives 160. Values are scaled in place, so
		// a second call scales them again.
		position[0] = (int) (position[0] * xs);
		position[0] += xOffset;
		position[1] = (int) (position[1] * ys);
		cellSize[0] = (int) (cellSize[0] * xs);
		cellSize[1] = (int) (cellSize[1] * ys);
		padding[0] = (int) (padding[0] * xs);
		padding[1] = (int) (padding[1] * ys);
		padding[2] = (int) (padding[2] * xs);
		padding[3] = (int) (padding[3] * ys);
	}
}
