/*
 * Holds an image entry's name, path, sizes, margins and offsets. The constructor starts from the
 * current skin's header entry, and parseProperty then overrides single fields by id.
 */
package com.baidu;

public final class ImageStyle extends ValueParser {
	public String name;
	public String imagePath;
	public short baseHeight;
	public short baseDepth;
	public short marginLeft;
	public short marginTop;
	public int[] offsets;

	public ImageStyle() {
		super();
		if (SkinTheme.current != null) {
			ImageStyle header = SkinTheme.current.header;
			if (header == null) {
				return;
			}
			// The offsets array is shared with the header, not copied; case 69 replaces the
			// reference rather than editing the shared array.
			offsets = header.offsets;
			imagePath = header.imagePath;
			name = header.name;
			baseHeight = header.baseHeight;
			baseDepth = header.baseDepth;
			marginLeft = header.marginLeft;
			marginTop = header.marginTop;
		}
	}

	public final void parseProperty(int propId, byte[] buffer, int length) {
		switch (propId) {
		case 39:
			// Decoded with the platform default charset.
			name = new String(buffer, 0, length);
			return;
		case 62:
			imagePath = new String(buffer, 0, length);
			return;
		case 52:
			baseHeight = (short) parseInt(buffer, length);
			return;
		case 7:
			baseDepth = (short) parseInt(buffer, length);
			return;
		case 69:
			offsets = parseIntList(buffer, length, 2);
			return;
		case 80:
			marginTop = (short) parseInt(buffer, length);
			return;
		case 79:
			marginLeft = (short) parseInt(buffer, length);
			return;
		}
	}
}
