/*
 * Parses a keyboard layout asset into a metrics block, a table of keys and a table of sub keys,
 * plus overall sizes and gaps. load reads the asset and runs the shared section parser, which
 * calls onSection to create objects and onValue to fill them. The metrics section has to come
 * first, because its height and textSize size the two tables. Both tables are indexed by section
 * id from 1 up to that bound. resize scales the metrics, the key sizes and pivots, and the total
 * height.
 */
package com.baidu;

import com.baidu.input.pub.ResourceStrings2;

public final class KeyboardLayoutParser extends SectionParser {

	public short totalHeight, gapX, gapY, keyWidth, keyHeight;
	private KeyEntry[] subKeys, keys;
	private KeyLayout metrics;

	private final void setLayoutValue(int offset, int val) {
		switch (offset) {
		case 0x46:
			// val is the length of the value in lineBuffer, not the number; parseDecimal reads
			// that many bytes.
			keyWidth = (short) parseDecimal(val);
			break;
		case 0x47:
			keyHeight = (short) parseDecimal(val);
			break;
		case 0x48:
			gapX = (short) parseDecimal(val);
			break;
		case 0x49:
			gapY = (short) parseDecimal(val);
			break;
		case 0x2a:
			totalHeight = (short) parseDecimal(val);
			break;
		}
	}

	public final static KeyboardLayoutParser load(String name) {
		KeyboardLayoutParser sp = new KeyboardLayoutParser();
		// Passing true frees the source bytes once parsing ends.
		sp.load2(loadAsset(ResourceStrings2.buildResourcePath(name, false), (byte) 0xa), true);
		return sp;
	}

	public final KeyLayout getMetrics() {
		return metrics;
	}

	@Override
	protected final void onSection(int flag) {
		switch (flag) {
		case 0x43414e:
			metrics = new KeyLayout();
			break;
		case 0x49434f:
			if (keys == null)
				keys = new KeyEntry[metrics.height + 1];
			keys[sectionId] = new KeyEntry();
			break;
		case 0x544950:
			if (subKeys == null)
				subKeys = new KeyEntry[metrics.textSize + 1];
			subKeys[sectionId] = new KeyEntry();
			break;
		}
	}

	@Override
	protected final void onValue(int flag, int offset, int len) {
		switch (flag) {
		case 0x544950:
			subKeys[sectionId].readAttribute(offset, lineBuffer, len);
			break;
		case 0x49434f:
			keys[sectionId].readAttribute(offset, lineBuffer, len);
			break;
		case 0x43414e:
			metrics.readAttribute(offset, lineBuffer, len);
			break;
		case 0x535749:
			setLayoutValue(offset, len);
			break;
		}
	}

	public final KeyEntry getKey(int row) {
		if (keys == null)
			return null;
		// Row 0 and out-of-range rows give null.
		if (row > 0 && row <= metrics.height)
			return keys[row];
		return null;
	}

	public final KeyEntry getSubKey(int row) {
		if (subKeys == null)
			return null;
		if (row > 0 && row <= metrics.textSize)
			return subKeys[row];
		return null;
	}

	public final void resize(float responseWidth, float responseHeight,
			float keySize) {
		metrics.resize(keySize, responseWidth);

		if (keys != null)
			for (KeyEntry kp : keys) {
				if (kp != null) {
					// Scaling truncates; for example, a width of 45 at factor 1.5 becomes 67.
					kp.size[0] = (int) (kp.size[0] * responseWidth);
					kp.size[1] = (int) (kp.size[1] * responseHeight);
					kp.pivot[0] = (int) (kp.pivot[0] * responseWidth);
					kp.pivot[1] = (int) (kp.pivot[1] * responseHeight);
				}
			}

		totalHeight = (short) (totalHeight * responseHeight);
	}

	public final void init() {
		// Null slots, including slot 0 when no section uses id 0, are skipped.
		if (keys != null)
			for (KeyEntry fc : keys)
				if (fc != null)
					fc.init();
	}
}
