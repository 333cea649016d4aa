/*
 * Holds layout values for a skin element. The constructor starts from the current skin's layout
 * template, and parseProperty then overrides fields by id.
 */
package com.baidu;

import android.graphics.Rect;

public final class LayoutStyle extends ValueParser {
	public int offsetX;
	public int offsetY;
	public int flags;
	public short rotation;
	public short scale;
	public Rect area;
	public int color;
	public int[] position;
	public byte mode;
	public LayoutStyle() {
		// Area and position get their own objects and the template's values are copied into them,
		// so later edits here leave the template unchanged.
		area = new Rect();
		position = new int[] { 0, 0 };
		if (SkinTheme.current != null) {
			LayoutStyle layout = SkinTheme.current.layout;
			if (layout == null) {
				return;
			}
			offsetX = layout.offsetX;
			offsetY = layout.offsetY;
			flags = layout.flags;
			rotation = layout.rotation;
			scale = layout.scale;
			area.set(layout.area);
			color = layout.color;
			position[0] = layout.position[0];
			position[1] = layout.position[1];
			mode = layout.mode;
		}
	}

	public final void parseProperty(int id, byte[] buffer, int size) {
		switch (id) {
		case 75:
			color = parseInt(buffer, size);
			return;
		case 44:
			scale = (short) parseInt(buffer, size);
			return;
		case 12:
			rotation = (short) parseInt(buffer, size);
			return;
		case 41:
			flags = parseInt(buffer, size);
			return;
		case 6:
			offsetX = parseInt(buffer, size);
			return;
		case 7:
			offsetY = parseInt(buffer, size);
			return;
		case 69:
			// Replaces the array instead of writing into it.
			position = parseIntList(buffer, size, 2);
			return;
		case 5: {
			// Width and height of an area anchored at the origin
			int[] dimensions = parseIntList(buffer, size, 2);
			area.top = 0;
			area.left = 0;
			// A list {120, 40} gives the rectangle (0, 0, 120, 40).
			area.right = dimensions[0];
			area.bottom = dimensions[1];
			return;
		}
		case 57:
			mode = (byte) parseInt(buffer, size);
			return;
		}
	}
}
