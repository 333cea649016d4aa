/*
 * Base for parsers of a bracketed, sectioned text format. load2 splits the data at each '[' that
 * starts a line and hands each span to parseSection. parseSection reads a three-byte tag and a
 * decimal section id up to ']' and calls onSection. It then reads name=value lines, turns each
 * name into a number by its position in the shared params table, and calls onValue with the value
 * bytes left in lineBuffer. Subclasses implement both callbacks and use the number helpers, and
 * lineBuffer lives only during a load.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public abstract class SectionParser {

	public static final byte[] loadAsset(String name, byte flag) {
		// A global flag chooses between reading from app assets and reading from the file system.
		if (ImeGlobals.isSoundOn)
			return FileHelper.readAsset(appContext, ResourceStrings2.appendSuffix(name, flag));
		return FileHelper.readFile(ResourceStrings2.appendSuffix(name, flag), false);
	}

	public static final void setContext(Context c) {
		if (c != null)
			appContext = c.getApplicationContext();
	}

	protected SectionParser() {
		// The params table is shared and read once, through the context that setContext stored.
		if (paramsBytes == null)
			paramsBytes = FileHelper.readAsset(appContext, "params");

		loaded = false;
	}

	protected final void parseSection(int start, int end) {
		// Spans shorter than five bytes are skipped: three tag bytes, at least one id digit and
		// ']'.
		if (start + 5 > end)
			return;

		// three-byte section tag
		int text = sourceBytes[start + 0] << 16 | sourceBytes[start + 1] << 8
				| sourceBytes[start + 2];

		sectionId = 0;
		int index;
		// Only digits count toward the id; for example, "1a2]" after the tag gives id 12.
		for (index = start + 3; index < end; ++index) {
			byte b = sourceBytes[index];
			if (b == ']')
				break;
			if (b >= '0' && b <= '9') {
				sectionId *= 10;
				sectionId += b & 0xf;
			}
		}

		onSection(text);

		// Steps past ']' and an optional CR and LF.
		++index;
		if (sourceBytes[index] == '\r')
			++index;
		if (sourceBytes[index] == '\n')
			++index;

		// 64-byte line buffer; bytes beyond 64 in a name or value are dropped.
		lineBuffer = new byte['@'];
		int templateIndex = paramsBytes.length;
		int pos = 0, tag = 0, part = 0, left = 0;
		boolean beginParse = true;

		for (; index < end; ++index) {
			byte b = sourceBytes[index];
			if (b != '\n' && index + 1 < end) {
				// From byte 3, the params table is a run of length-prefixed names numbered from 1.
				// tag is the number of the entry whose length equals the name's length and whose
				// bytes all match. An unmatched name leaves tag 0.
				if (b == '=' && beginParse) {
					// look the parameter name up in the params table
					int count = 0;
					for (int i = 3; i < templateIndex; ++i) {
						if (left == 0) {
							left = paramsBytes[i];
							++count;

							if (pos == left) {
								part = 0;
								continue;
							}
						} else {
							--left;

							if (paramsBytes[i] == lineBuffer[part]) {
								++part;

								if (left == 0) {
									tag = count;
									break;
								}
								continue;
							}
						}

						i += left;
						left = 0;
					}

					beginParse = false;
					pos = 0;
					continue;
				}

				// Names drop spaces and control bytes. Values drop leading spaces and control
				// bytes but keep inner spaces and non-ASCII (negative) bytes.
				if (beginParse) {
					if (b <= ' ' || pos >= '@')
						continue;
					lineBuffer[pos] = b;
				} else if (b == ' ') {
					if (pos <= 0 || pos >= '@')
						continue;
					lineBuffer[pos] = b;
				} else {
					if (b <= ' ' && b >= 0 || pos >= '@')
						continue;
					lineBuffer[pos] = b;
				}
				++pos;
			} else {
				// The span's last byte ends the line and is kept if printable; a name without '='
				// there gets tag 0.
				if (index + 1 >= end) {
					if (beginParse) {
						tag = 0;
					} else if ((b > ' ' || b < 0) && pos < '@') {
						lineBuffer[pos] = b;
						++pos;
					}
				}

				// Only a matched name with a non-empty value reaches onValue.
				if (tag > 0 && pos > 0)
					onValue(text, tag, pos);

				beginParse = true;
				pos = 0;
				tag = 0;
			}
		}
	}

	public final void load2(byte[] data, boolean freeMemory) {
		try {
			sourceBytes = data;
			int length = data.length;
			sectionId = -1;
			int start = 0;
			byte state = 1;

			// The first '[' always opens a section. Later ones open a section only when the
			// preceding byte is at most 10, such as '\n', so a '[' inside a value does not split.
			for (int i = 0; i < length; ++i)
				if (data[i] == '[') {
					if (state != 0) {
						start = i + 1;
						state = 0;
					} else if (data[i - 1] <= 10) {
						if (i > start)
							parseSection(start, i);
						start = i + 1;
					}
				}

			if (length > start)
				parseSection(start, length);

			loaded = true;
		} catch (Exception e) {
			loaded = false;
		}

		lineBuffer = null;

		if (freeMemory)
			sourceBytes = null;
	}

	/**
	 * Returns the largest id among sections whose three-byte tag equals keyword, or 0 if none
	 * match. Headers count only at the start of the data or after '\n'; ids 3 and 7 for the
	 * keyword give 7.
	 */
	protected final int findSectionValue(byte[] range, int keyword) {
		byte group = 0;
		byte keyCount = 0;
		int result = 0, value = 0;

		int keyFlag = 0;

		for (int i = 0; i < range.length; ++i) {
			byte c = range[i];

			if (group != 0) {
				if (c >= '0' && c <= '9') {
					value = value * 10 + (c & 0x0f);
				} else {
					if (c == ']') {
						if (keyword == keyFlag && value > result) {
							group = 0;
							result = value;
							continue;
						}
					} else {
						if (keyCount < 3) {
							keyFlag = (keyFlag << 8) | (c & 0x7f);
							++keyCount;
						}
						if (keyCount < 3 || keyword == keyFlag)
							continue;
					}
					group = 0;
				}
			} else {
				if (c != '[')
					continue;
				if (i != 0 && range[i - 1] != '\n')
					continue;

				group = 1;
				keyCount = 0;
				keyFlag = value = 0;
			}

		}

		return result;
	}

	protected final int[] parseIntList(int indexOfSeparator, int dest) {
		// Splits the first indexOfSeparator bytes at commas into dest ints. A '-' anywhere in an
		// element negates it, so "3,-12,5" gives {3,-12,5}, and dest has to exceed the comma
		// count.
		int[] result = new int[dest];
		int elementCounter = 0;
		int accumulator = 0;
		boolean minus = false;

		for (int i = 0; i < indexOfSeparator; ++i) {
			if (lineBuffer[i] == '-')
				minus = true;

			if (lineBuffer[i] == ',') {
				if (minus) {
					accumulator = -accumulator;
					minus = false;
				}
				result[elementCounter] = accumulator;
				accumulator = 0;
				++elementCounter;
			} else if ('0' <= lineBuffer[i] && lineBuffer[i] <= '9')
				accumulator = accumulator * 10 + (lineBuffer[i] - '0');
		}

		result[elementCounter] = minus ? -accumulator : accumulator;
		return result;
	}

	protected final int parseDecimal(int count) {
		int val = 0;

		// Non-digits are skipped, so "1 024" gives 1024.
		for (byte i = 0; i < count; ++i) {
			if ('0' <= lineBuffer[i] && lineBuffer[i] <= '9')
				val = val * 10 + (lineBuffer[i] & 0xf);
		}

		return val;
	}

	protected final int parseHex(int count) {
		int val = 0;

		for (byte i = 0; i < count; ++i) {
			// Letters add 9 to their low nibble ('A' is 1, giving 10), and parsing stops at the
			// first non-hex byte. A zero top byte is set to 0xff: "FF0000" gives 0xFFFF0000, while
			// "80FF0000" stays as it is.
			if (lineBuffer[i] >= 'A' && lineBuffer[i] <= 'F')
				val = (val << 4) + 0x09 + (lineBuffer[i] & 0xf);
			else if (lineBuffer[i] >= 'a' && lineBuffer[i] <= 'f')
				val = (val << 4) + 0x09 + (lineBuffer[i] & 0xf);
			else if (lineBuffer[i] >= '0' && lineBuffer[i] <= '9')
				val = (val << 4) + (lineBuffer[i] & 0xf);
			else
				break;
		}

		return (val & 0xff000000) == 0 ? (val | 0xff000000) : val;
	}

	private static byte[] paramsBytes;
	protected byte[] sourceBytes, lineBuffer;
	protected int sectionId;
	protected boolean loaded;
	protected static Context appContext;

	protected abstract void onSection(int flag);

	protected abstract void onValue(int section, int offset, int len);
}
