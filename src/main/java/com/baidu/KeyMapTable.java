/*
 * Holds the key regions parsed from a sectioned text file and answers code lookups against them.
 * While loading, onSection appends a new KeyRegion for each section of one tag, and onValue fills
 * the newest region. A value of another tag at offset 0xc sizes the array, so it has to come
 * before any region section. Lookups scan the entries in order and stop at the first null slot.
 * applyKeyMap pushes each default region's flag value to the native core.
 */
package com.baidu;

import com.baidu.input.ime.keymap.QwertyKeyMap;
import com.baidu.input.pub.ImeGlobals;

public final class KeyMapTable extends SectionParser {

	@Override
	protected final void onValue(int flag, int offset, int len) {
		switch (flag) {
		case 0x474c4f:
			if (offset == 0xc) {
				entryCount = parseNumber(lineBuffer, len);
				entries = new KeyRegion[entryCount];
				// Set to -1 so that the first region section's pre-increment writes slot 0.
				writeIndex = -1;
			}
			break;
		case 0x4b4559:
			if (writeIndex < entryCount)
				entries[writeIndex].applyTag(offset, lineBuffer, len);
			break;
		}
	}

	protected final int parseNumber(byte[] src, int count) {
		int val = 0;
		// Uses the low nibble of each byte, so ASCII digits give their value; "42" gives 4*10+2 =
		// 42. Non-digit bytes also add their nibble.
		for (byte i = 0; i < count; ++i)
			val = val * 10 + (src[i] & 0xf);
		return val;
	}

	@Override
	protected final void onSection(int section) {
		switch (section) {
		case 0x4b4559:
			++writeIndex;
			entries[writeIndex] = new KeyRegion();
			entries[writeIndex].bitmapIndexA = sectionId;
			break;
		}
	}

	public final void resetKeymap(byte r) {
		if (r == 0x26)
			QwertyKeyMap.installKeyMap();
	}

	public final int lookupKeyCode(int code, byte modalState, byte buttonState) {
		int out = 0;

		// No break on a match, so when several regions share a code, the last one wins. modalState
		// takes precedence over buttonState.
		for (byte i = 0; i < entryCount; ++i)
			if (entries[i] == null)
				break;
			else if (entries[i].bitmapIndexA != code)
				continue;
			else if (modalState != 0) {
				// A state of 2 falls back to layout 2 when layout 5 or 6 yields meta bits.
				out = entries[i].getIndexFor((byte) 5);
				if (modalState == 2 && (out & 0xff0000) != 0)
					out = entries[i].getIndexFor((byte) 2);
			} else if (buttonState != 0) {
				out = entries[i].getIndexFor((byte) 6);
				if (buttonState == 2 && (out & 0xff0000) != 0)
					out = entries[i].getIndexFor((byte) 2);
			} else
				out = entries[i].getIndexFor((byte) 2);
		return out;
	}

	public final int lookupAltCode(int code) {
		// Code 39 maps to itself without a scan.
		if (code == 39)
			return 39;

		for (byte i = 0; i < entryCount; ++i)
			if (entries[i] == null)
				return 0;
			else if (entries[i].keyIndex == code)
				return entries[i].getIndexFor((byte) 7);

		return 0;
	}

	public final void clean() {
		loaded = false;
		entries = null;
	}

	public final boolean isReady() {
		// Ready requires both a successful load and at least one entry.
		return loaded && entryCount > 0;
	}

	private int writeIndex, entryCount;
	public short currentKeyCode;
	public KeyRegion entries[];

	public final void applyKeyMap() {
		for (byte i = 0; i < entryCount; ++i) {
			if (entries[i] == null || !entries[i].hasDefault)
				continue;
			int key = entries[i].flagsValue;
			// Values outside 1 to 127, and 39, are cleared. Lowercase is stored as uppercase; for
			// example, 'a' (97) becomes 'A' (65) before the region's five indexes are mapped to
			// it.
			if (key <= 0 || key >= 128 || key == 39)
				entries[i].flagsValue = 0;
			else {
				if (key >= 'a' && key <= 'z') {
					key -= 0x20;
					entries[i].flagsValue = key;
				}
				ImeGlobals.core.PlSetKeyMap(key, (char) entries[i].keyIndex);
				ImeGlobals.core.PlSetKeyMap(key, (char) entries[i].textIndex);
				ImeGlobals.core.PlSetKeyMap(key, (char) entries[i].upperIndex);
				ImeGlobals.core.PlSetKeyMap(key, (char) entries[i].hintIndex);
				ImeGlobals.core.PlSetKeyMap(key, (char) entries[i].shiftIndex);
			}
		}
	}

	public final KeyRegion findEntry(int keyCode) {
		for (short i = 0; i < entryCount && entries[i] != null; ++i)
			if (entries[i].bitmapIndexA == keyCode) {
				// Records the matched slot. A miss also leaves 0, which is the same value as a hit
				// on slot 0.
				currentKeyCode = i;
				return entries[i];
			}

		currentKeyCode = 0;
		return null;
	}
}
