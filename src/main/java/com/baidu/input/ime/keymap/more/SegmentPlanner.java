/*
 * Packs per-item sizes, counted in units of maxSize, into segments bounded by the total set in
 * create. create sets up a single reused instance. Each fillSegments call adds one item to the
 * open segment and opens a new segment once the previous one is marked full. Segments live in
 * preallocated 128-entry pages found by index through getSegment and copySizes.
 */
package com.baidu.input.ime.keymap.more;

import java.util.Arrays;

public class SegmentPlanner {
	private static SegmentPlanner instance;

	private SegmentPage[] pages;

	/**
	 * Working record kept outside pages. full > 0 makes the next item open a segment, sizes holds
	 * the raw lengths added so far, and in modes 1 and 2 tag holds the common size.
	 */
	private Segment headSegment = new Segment();

	/**
	 * Counts added items and is passed to allocSegment, so each stored segment's tag is the index
	 * of its first item.
	 */
	private int cursor;

	private int count;

	private int total;

	private int unit;

	private byte mode;

	/**
	 * segCount outside 2 to 8 gives null. An odd segCount gives mode 2 for libIndex 1 and mode 0
	 * otherwise; an even one gives mode 0 for libIndex 2 and mode 1 otherwise.
	 */
	public static SegmentPlanner create(byte segCount, int maxSize, byte libIndex) {
		if (segCount < 2 || segCount > 8) {
			return null;
		}
		
		// A later create resets the same object, clearing every segment obtained from it earlier.
		if (instance == null) {
			instance = new SegmentPlanner();
		} else {
			instance.reset();
		}
		
		if (instance == null)
			return null;
		
		instance.total = segCount;
		instance.unit = maxSize;
		instance.mode = 0;
		// full = 1 makes the first fillSegments call allocate a segment.
		instance.headSegment.full = 1;
		
		if ((segCount & 1) != 0) {
			if (libIndex == 1) {
				instance.mode = 2;
			}
		} else {
			if (libIndex == 2) {
				instance.mode = 0;
			} else {
				instance.mode = 1;
			}
		}
		
		return instance;
	}

	SegmentPlanner() {
		headSegment.reset();
		pages = new SegmentPage[32];
	}

	void reset() {
		total = 0;
		unit = 0;
		mode = 0;
		count = 0;
		cursor = 0;
		
		headSegment.reset();
		
		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				if (pages[i] != null)
					pages[i].reset();
			}
		}
	}

	int sumSizes(Segment segment) {
		int sum = 0;
		for (int i = 0; i < segment.count; i++) {
			sum += segment.sizes[i];
		}
		return sum;
	}

	public int size() {
		return count;
	}

	/**
	 * dst needs at least 8 bytes, since they are zeroed first. An index past the end returns 0.
	 */
	public int copySizes(int index, byte[] dst) {
		Arrays.fill(dst, 0, 8, (byte) 0);
		Segment segment = getSegment(index);
		if (segment != null) {
			for (int i = 0; i < segment.count && i <= 8; i++) {
				dst[i] = segment.sizes[i];
			}
			return segment.count;
		} else {
			return 0;
		}
	}

	/**
	 * The index splits into page index >> 7 and slot & 0x7f; for example, 300 is page 2, slot 44.
	 */
	public Segment getSegment(int index) {
		if (index < count) {
			int i1 = index & 0x7f;
			int i2 = index >> 7;
			SegmentPage page = pages[i2];
			if (page != null)
				return page.segments[i1];
		}
		return null;
	}

	/**
	 * Creates the page on demand and claims the next slot. headSegment is reset so the new segment
	 * starts empty, with the common size back at 1.
	 */
	Segment allocSegment(int tag) {
		int sub = count >> 7;
		if (pages[sub] == null) {
			pages[sub] = new SegmentPage();
		}
		count++;
		headSegment.reset();
		Segment segment = getSegment(count - 1);
		segment.tag = tag;
		headSegment.tag = 1;
		return segment;
	}

	/**
	 * size rounds length up to whole units and is capped at total; length 25 with unit 10 gives 3.
	 * The loop repeats only when mode 0 finds no room.
	 */
	public void fillSegments(int length) {
		int sum = total;
		int size = (length + unit - 1) / unit;
		boolean need = true;
		Segment last = null;
		Segment next = null;

		while (need) {
			// A full head opens a new segment; otherwise the item joins the last one.
			if (headSegment.full > 0)
				last = allocSegment(cursor);
			else
				last = getSegment(count - 1);

			cursor++;

			if (size > total)
				size = total;

			// Mode 0 appends while size fits in the room left. With total 8 and sizes 3 and 3, 2
			// is left, so a third item of size 3 does not fit.
			if (mode == 0) {
				int used = sumSizes(last);
				int left = sum - used;
				if (left >= size) {
					last.sizes[last.count] = (byte) size;
					last.count++;
					headSegment.sizes[headSegment.count] = (byte) length;
					headSegment.count++;
					if (left == size)
						headSegment.full = 1;
				} else if (left < size) {
					// 空间不足时把剩余的宽度分给比例最大的段
					for (int j = 0; j < left; j++) {
						// Each leftover unit goes to the entry with the largest integer ratio of
						// raw length to size. Ties keep the earliest entry, and index stays 0 when
						// every ratio is 0.
						int max = 0;
						int index = 0;
						for (int i = 0; i < last.count; i++) {
							int div = headSegment.sizes[i] / last.sizes[i];
							if (div > max) {
								max = div;
								index = i;
							}
						}
						last.sizes[index]++;
					}
					// The segment is closed and cursor restored, so the next pass places the same
					// item in a fresh segment.
					headSegment.full = 1;
					cursor--;
					continue;
				}
			}

			// In modes 1 and 2 every entry shares one size that divides total. A larger item
			// raises size to the next divisor of total; with total 8, size 3 becomes 4. If total /
			// size still exceeds the entry count, all entries are widened, otherwise the segment
			// is cut.
			if (mode == 1 || mode == 2) {
				if (size > headSegment.tag) {
					while (sum % size != 0) {
						size++;
					}
					boolean search = true;
					while (search) {
						if (sum / size > last.count) {
							for (int i = 0; i < last.count; i++) {
								last.sizes[i] = (byte) size;
							}
							headSegment.tag = size;
							search = false;
						} else {
							// The cut size is the smallest divisor at or above the common size for
							// which total / largest entries fit. Example: total 8 with 6 entries
							// of size 1 gives 2, so 4 entries stay at size 2 and 2 move to a new
							// segment; the search then repeats on that segment.
							int largest = headSegment.tag;
							while (sum % largest != 0 || sum / largest > last.count) {
								largest++;
							}

							int count1 = sum / largest;

							// 把放不下的部分移到新的段
							Segment prev = new Segment();
							// Copies are taken first because allocSegment resets headSegment and
							// the cut overwrites last.
							prev.copyFrom(last);
							Segment self = new Segment();
							self.copyFrom(headSegment);

							next = allocSegment(prev.tag + count1);
							last.count = (byte) count1;
							last.full = 1;
							for (int i = 0; i < last.count; i++) {
								last.sizes[i] = (byte) largest;
							}
							int count2 = prev.count - last.count;
							next.count = (byte) count2;
							headSegment.count = (byte) count2;
							headSegment.tag = self.tag;

							for (int i = 0; i < count2; i++) {
								next.sizes[i] = prev.sizes[i + count1];
								headSegment.sizes[i] = self.sizes[i + count1];
							}
							last = next;
							search = true;
						}
					}
				}

				// left is measured before appending. The item takes at least the common size, and
				// the segment is marked full when the room left equalled that size.
				int used = sumSizes(last);
				int left = sum - used;

				if (size < headSegment.tag) {
					size = headSegment.tag;
				}

				last.sizes[last.count] = (byte) size;
				last.count++;
				headSegment.sizes[headSegment.count] = (byte) length;
				headSegment.count++;

				if (left == size) {
					headSegment.full = 1;
				}
			}
			need = false;
		}
	}

	/**
	 * Entry sizes and count plus a full flag and a tag. For stored segments the tag is the first
	 * item index; for headSegment it is the common size.
	 */
	class Segment {
		private byte[] sizes;

		private byte count;

		private byte full;

		private int tag;

		Segment() {
			sizes = new byte[8];
		}

		void copyFrom(Segment other) {
			count = other.count;
			full = other.full;
			tag = other.tag;
			System.arraycopy(other.sizes, 0, sizes, 0, 8);
		}

		void reset() {
			Arrays.fill(sizes, (byte) 0);
			count = 0;
			full = 0;
			tag = 0;
		}
	}

	/**
	 * Block of 128 preallocated segments; reset clears them in place, so pages are reused across
	 * create calls.
	 */
	class SegmentPage {
		Segment[] segments;

		SegmentPage() {
			segments = new Segment[128];
			for (int i = 0; i < segments.length; i++) {
				segments[i] = new Segment();
			}
		}

		void reset() {
			for (int i = 0; i < segments.length; i++) {
				segments[i].reset();
			}
		}
	}
}
