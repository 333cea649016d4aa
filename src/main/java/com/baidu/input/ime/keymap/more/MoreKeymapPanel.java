package com.baidu.input.ime.keymap.more;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.baidu.BitmapLoader;
import com.baidu.CharStyle;
import com.baidu.SkinTheme;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;

/**
 * Grid panel of candidate cells laid out in pages of rowCount by columnCount cells, scrolled
 * vertically. Only two pages are kept: currentPage at the top and nextPage directly below it. Cell
 * rectangles are relative to the page origin, not to the screen.
 */
public class MoreKeymapPanel extends KeymapState {

	public static class Page {
		/**
		 * index of the page in the set
		 */
		public int pageIndex;
		/**
		 * values displayed in the cells
		 */
		public CoreString[] items;
		/**
		 * rectangle of each cell
		 */
		public Rect[] cellRects;
		/**
		 * real buttons count
		 */
		public int cellCount;
		/**
		 * whether the page holds the last items, so its remaining cells are
		 * empty
		 */
		public boolean hasNext;

		/**
		 * Only nulls the slots and resets the fields. The arrays keep their length, so
		 * cellsPerPage set by prepareLayout still applies.
		 */
		public void clear() {
			pageIndex = -1;
			for (int j = 0; j < cellRects.length; ++j)
				cellRects[j] = null;
			cellCount = 0;
			for (int j = 0; j < items.length; ++j)
				items[j] = null;
			hasNext = false;
		}
	}

	public Canvas drawCanvas;

	// constants
	/**
	 * index of the special key in the key list
	 */
	protected int specialIndex;

	/**
	 * cells per page
	 */
	protected int cellsPerPage;
	/**
	 * width of the cell
	 */
	protected int cellWidth;
	/**
	 * height of the cell
	 */
	protected int cellHeight;

	// variables
	/**
	 * bounds, inited in prepareLayout function
	 */
	public Rect bounds;
	// background and border styles, inited in prepareLayout function
	private CharStyle backgroundStyle;
	private CharStyle sideBorderStyle;
	private CharStyle edgeBorderStyle;
	/**
	 * text properties, inited in prepareLayout function
	 */
	protected short textSize;
	private int textColor;
	private int highlightTextColor;
	/**
	 * paint to draw
	 */
	protected Paint paint = new Paint();
	private Paint borderPaint = new Paint();
	private Rect borderRect = new Rect();
	/**
	 * record Segment sizes, used to calculate button width
	 */
	private SegmentPlanner cellLayout;
	/**
	 * index of the last item whose width was measured
	 */
	private int maxMeasuredWidth;
	/**
	 * if is under scrolling state
	 */
	private boolean scrolling = false;

	/**
	 * two pages are used to scroll: the current shown one and the following
	 * one
	 */
	public Page currentPage = new Page();
	public Page nextPage = new Page();
	/**
	 * index of the page shown at the top of the panel
	 */
	public int currentPageIndex = 0;
	/**
	 * store the pages' start offset, should be same size with the list
	 */
	private ArrayList<Integer> pageStarts = new ArrayList<Integer>();
	/**
	 * maximum scroll offset, computed in updateScrollRange, -1 when unknown
	 */
	private int maxScrollOffset;
	/**
	 * current offset of scroll
	 */
	private int scrollOffset;
	/**
	 * offset of current showing area in a page
	 */
	private int pageOffset;

	// grid size of the panel
	protected int columnCount = 1;
	protected int rowCount = 2;
	protected boolean interactive;
	/**
	 * Scroll direction the more view sets on each touch; 1 is vertical, the only direction
	 * onSwipe scrolls, so nothing reads it.
	 */
	public byte scrollDir;

	// pressed cell and the page holding it (0: current, 1: next)
	private int selectedIndex;
	private int selectedPanel;

	// scroll indicator
	public static NinePatch scrollIndicator;
	private static byte indicatorWidth;
	// draw indicator needed variables
	private Rect indicatorRect = new Rect();
	// cached draw
	private static Bitmap cacheBitmap;
	private static Canvas cacheCanvas;
	private static boolean cacheValid;
	/**
	 * record segments copied from SegmentPlanner.copySizes function, used to
	 * calculate button width and height
	 */
	private byte[] columnSpans = new byte[8];

	/**
	 * touch point relative to the bounds, used to find the pointed cell
	 */
	private int[] touchPoint = new int[2];

	public int rowLimit = 0;// for android sdk >= 23

	public int rowCounter = 0;

	/**
	 * mark the cached cell background as stale
	 */
	public static final void invalidateCache() {
		cacheValid = false;
	}

	/**
	 * draw background or border
	 * 
	 * @param canvas
	 *            canvas to draw
	 * @param rect
	 *            desired drawing area
	 */
	private final void drawCellBackground(Canvas canvas, Rect rect,
			boolean primary) {
		// draw background and borders; MOR values 47 (border) and 48 (pressed fill) set flag
		// 0x01000000
		if (SkinTheme.skinStyle > 1 && SkinTheme.settings.hasFlag(0x01000000)) {
			if (primary) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(SkinTheme.settings.bodyOffsetY);
				// Sets the alpha only after setColor, because setColor replaces all four ARGB
				// channels.
				paint.setAlpha(0xcc);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(SkinTheme.settings.bodyOffsetX);
			}
			canvas.drawRect(rect, paint);
			// paint is shared with text drawing, so its style goes back to FILL after a stroked
			// border.
			paint.setStyle(Paint.Style.FILL);
		} else {
			// background and borders
			if (backgroundStyle != null)
				backgroundStyle.drawWithState(canvas, paint, rect, primary,
						(primary || SkinTheme.skinStyle == 0) ? (byte) 0 : (byte) 1);
			if (sideBorderStyle != null) {
				// paint config
				borderPaint.setColor(sideBorderStyle.backgroundColor);
				// draw side borders
				borderRect.set(rect.left, rect.top, rect.left + 1, rect.bottom);
				canvas.drawRect(borderRect, borderPaint);
				borderRect.set(rect.right - 1, rect.top, rect.right, rect.bottom);
				canvas.drawRect(borderRect, borderPaint);
			}
			if (edgeBorderStyle != null) {
				// paint config
				borderPaint.setColor(edgeBorderStyle.backgroundColor);
				// draw edge borders
				borderRect.set(rect.left, rect.top, rect.right, rect.top + 1);
				canvas.drawRect(borderRect, borderPaint);
				borderRect.set(rect.left, rect.bottom - 1, rect.right,
						rect.bottom);
				canvas.drawRect(borderRect, borderPaint);
			}
		}
	}

	/**
	 * report the selected cell
	 * 
	 * @param cell
	 *            cell selected
	 */
	private final void notifySelection(CoreString cell, int page, int cellIn) {
		// An item with index -18 always reports 33. Others report their position in the whole
		// list, pageStarts[page] + cellIn. For index -13 that position gets 49 added and is capped
		// at 64. For the rest it becomes 1-based and is capped at 17. Each branch stays within a
		// byte for postEvent.
		int index = cell.index;
		if (index == -18) {
			index = 33;
		} else {
			index = pageStarts.get(page) + cellIn;
			if(cell.index == -13){
				index += 49;
				index = (index > 64) ? 64 : index;
			}else{
				++index;
				index = (index > 16) ? 17 : index;
			}
		}
		ImeGlobals.notifyEvent3((byte) 10, (byte) 1, (byte) index);
	}

	/**
	 * draw the background and border of cell
	 * 
	 * @param canvas
	 *            canvas to draw
	 * @param rect
	 *            desired drawing area
	 * @param primary
	 *            whether the cell is drawn pressed
	 */
	private final void drawCell(Canvas canvas, Rect rect, boolean primary) {
		// draw using cached bitmap that have no border/background highlight
		if (primary || rect.width() != cellWidth || rect.height() != cellHeight)
			drawCellBackground(canvas, rect, primary);
		else if (cacheValid)
			canvas.drawBitmap(cacheBitmap, null, rect, null);
	}

	/**
	 * draw scrollbar
	 * 
	 * @param canvas
	 *            canvas to draw
	 */
	private final void drawScrollIndicator(Canvas canvas) {
		// Thumb coordinates are relative to bounds.top. The bar is drawn indicatorWidth wide
		// against the right edge.
		indicatorRect.set(bounds.right - indicatorWidth, bounds.top
				+ (int) thumbTop, bounds.right, bounds.top + (int) thumbBottom);
		scrollIndicator.draw(canvas, indicatorRect);
	}

	/**
	 * scroll the pages by the offset, swapping and reloading the current and
	 * next pages when a page boundary is crossed
	 * 
	 * @param offset
	 *            scroll distance
	 */
	// 滚动事件消息
	public final void scrollBy(int offset) {
		// limit a single step to one page height
		if (offset > 0 && offset > bounds.height())
			offset = bounds.height();
		else if (offset < 0 && -offset > bounds.height())
			offset = -bounds.height();

		// scrollOffset is never positive and, once maxScrollOffset is known, never below
		// -maxScrollOffset. A positive offset moves it toward 0, the first page.
		scrolling = true;
		lastScrollOffset = scrollOffset;
		scrollOffset += offset;

		// reach the upperest of page
		if ((-(scrollOffset) >= maxScrollOffset) && (maxScrollOffset != -1)) {
			scrollOffset = -(maxScrollOffset);
			// Button state 8 is set at the far end and cleared below; button state 7 is set at
			// offset 0.
			ImeGlobals.configFlags[8] = true;
		}
		// reach the lowerest of page
		if (scrollOffset > 0)
			scrollOffset = 0;
		if (scrollOffset == 0)
			ImeGlobals.configFlags[7] = true;
		if (scrollOffset < 0) {
			ImeGlobals.configFlags[7] = false;
		}
		if (maxScrollOffset == -1
				|| (maxScrollOffset != -1 && (-(scrollOffset)) < maxScrollOffset))
			ImeGlobals.configFlags[8] = false;
		int oldPage = currentPageIndex;
		// For example, with a height of 200 and an offset of -450, the current page becomes 2 and
		// pageOffset becomes 50. The one-page clamp at the start means the index moves by at most
		// one per call, so a single swap and a single reload keep both pages in step.
		currentPageIndex = -(scrollOffset) / bounds.height();
		pageOffset = -scrollOffset % bounds.height();

		if (oldPage != currentPageIndex) {
			// Forward: the old next page becomes current, and the page after it is loaded.
			// Backward: the old current page becomes next, and the earlier page is reloaded into
			// the freed buffer.
			if (oldPage < currentPageIndex) {
				Page temp = currentPage;
				currentPage = nextPage;
				nextPage = temp;
				loadPage(nextPage, currentPageIndex + 1);
			} else {
				Page temp = nextPage;
				nextPage = currentPage;
				currentPage = temp;
				loadPage(currentPage, currentPageIndex);
			}
			updateScrollRange();
		}
	}

	/**
	 * select cell at the specified position
	 * 
	 * @param x
	 * @param y
	 */
	@Override
	protected final void onDragStart(int x, int y) {

		// cannot take in valid value if the key selected is not in this keymap
		// state
		if (!bounds.contains(x, y))
			return;

		// Rectangles are page-relative. When pageOffset is non-zero, the current page shows
		// shifted up by pageOffset and the next page starts at bounds.bottom - pageOffset.
		selectedIndex = selectedPanel = -1;
		x -= bounds.left;
		int index = -1;
		if (pageOffset == 0) {
			y -= bounds.top;
			for (int i = 0; i < currentPage.cellCount; ++i) {
				if (currentPage.cellRects[i] != null
						&& currentPage.cellRects[i].contains(x, y)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				// attach the selected new value to the event
				handwritingKey.code = 65 + index | 0xe0000;
				// copy the new value to ImeGlobals.candidateString
				ImeGlobals.candidateString.copy(currentPage.items[index]);
				handwritingKey.autoReturn = !interactive;

				notifySelection(currentPage.items[index], currentPage.pageIndex,
						index);
			}
		} else {
			int _y = y - bounds.top + pageOffset;
			for (int i = 0; i < currentPage.cellCount; ++i) {
				if (currentPage.cellRects[i] != null
						&& currentPage.cellRects[i].contains(x, _y)) {
					index = i;
					break;
				}
			}

			if (index != -1) {
				// attach the selected new value to the event
				handwritingKey.code = 65 + index | 0xe0000;
				// copy the new value to ImeGlobals.candidateString
				ImeGlobals.candidateString.copy(currentPage.items[index]);
				handwritingKey.autoReturn = !interactive;

				notifySelection(currentPage.items[index], currentPage.pageIndex,
						index);
			} else {
				_y = y - bounds.bottom + pageOffset;
				for (int i = 0; i < nextPage.cellCount; ++i) {
					if (nextPage.cellRects[i] != null
							&& nextPage.cellRects[i].contains(x, _y)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					handwritingKey.code = 65 + index | 0xe0000;
					ImeGlobals.candidateString.copy(nextPage.items[index]);
					handwritingKey.autoReturn = !interactive;

					notifySelection(nextPage.items[index], nextPage.pageIndex,
							index);
				}
			}
		}
	}

	/**
	 * get the rectangle of next cell, or return null if this cell is the last
	 * one
	 * 
	 * @param rect
	 *            rectangle of current cell
	 * @return rectangle of next cell
	 */
	private final Rect nextCellRect(Rect rect) {
		// Returns a rectangle in the same page-relative coordinates. It steps right while more
		// than columnCount pixels remain in the row, then wraps to x = 0 on the next row, and
		// returns null past the last row.
		if (rect.right + columnCount < bounds.width())
			return new Rect(rect.right, rect.top, rect.right + cellWidth, rect.bottom);
		else if (rect.bottom + rowCount < bounds.height())
			return new Rect(0, rect.bottom, cellWidth, rect.bottom + cellHeight);
		return null;
	}
	private float thumbTop;
	private float thumbHeight;
	private int lastScrollOffset;
	private float baseThumbTop;
	private float thumbBottom;
	private float prevThumbTop;
	private float prevThumbBottom;

	// move the scroll thumb according to the current scroll offset
	private final void updateThumbPosition() {
		int scollRange;
		if (maxScrollOffset != -1){
			scollRange = maxScrollOffset + bounds.height();
			// The thumb height is visible rows over total rows times the panel height. For
			// example, with a height of 200, 2 rows and a range of 1000 with cellHeight 100 (10
			// rows), the thumb is 40. It is kept at least 2 * indicatorWidth.
			thumbHeight = (float) bounds.height()
					* 1.0f * rowCount
					/ (scollRange/ (cellHeight));
			if(thumbHeight < 2*indicatorWidth){
				thumbHeight = 2*indicatorWidth;
			}
		} else{
			// Range not known yet: it is estimated from the candidates not held by the two loaded
			// pages, plus the pages already passed.
			int nextPageSize = 0;
			if(nextPage == null){
				nextPageSize = 0;
			}else{
				nextPageSize = nextPage.cellCount;
			}
			totalRows = (composer.candidateCount - pageStarts
					.get(currentPageIndex) - currentPage.cellCount-nextPageSize)
					/ columnCount;
			scollRange = totalRows * cellHeight + bounds.height()
					* (currentPageIndex + 1);
		}
		// The thumb moves by the scrolled fraction of the range times the panel height.
		float delta = (float) 1.0f * (-scrollOffset) /
		scollRange 		* (float) bounds.height();
		prevThumbTop = thumbTop;
		prevThumbBottom = thumbBottom;
		thumbTop = baseThumbTop + delta;
		thumbBottom = thumbHeight + delta;

		if (thumbBottom >= bounds.height()) {
			thumbBottom = bounds.height();
			thumbTop = thumbBottom - (thumbHeight - baseThumbTop);

		}else {
			// While scrolling forward, the thumb is not allowed to move back up when the estimated
			// range grows.
			if (lastScrollOffset > scrollOffset) {
				if (thumbTop < prevThumbTop) {
					thumbTop = prevThumbTop;
					thumbBottom = prevThumbBottom;
				}
			}
		}
	}

	private int totalRows;

	// 滑动范围
	private final void updateScrollRange() {
		// If the current page holds the last items, the range ends at its top: pageIndex * height.
		// If the next page is last and non-empty, the range ends where its last cell's bottom
		// meets the panel bottom. For example, with page 2, a height of 200 and a last bottom of
		// 80, that is 3*200 - 120 = 480. Otherwise the range is -1, meaning unknown.
		maxScrollOffset = (currentPage.hasNext) ? currentPage.pageIndex
				* bounds.height() : (!currentPage.hasNext && nextPage.hasNext
				&& nextPage.cellCount > 0) ? (currentPage.pageIndex + 1)
				* bounds.height()
				- (bounds.height() - nextPage.cellRects[nextPage.cellCount - 1].bottom)
				: -1;
	}

	/**
	 * prepare layout, some layout variables should be inited, called when state
	 * layout is prepared
	 */
	private final void prepareLayout() {
		backgroundStyle = SkinTheme.skinManager.getEntry(imageStyle.baseHeight);
		edgeBorderStyle = SkinTheme.skinManager.getEntry(imageStyle.marginTop);
		sideBorderStyle = SkinTheme.skinManager.getEntry(imageStyle.marginLeft);
		// text style
		CharStyle textStyle = SkinTheme.skinManager.getEntry(imageStyle.baseDepth);
		if (textStyle != null) {
			textSize = textStyle.textSize;
			textColor = textStyle.textColor;
			highlightTextColor = textStyle.pressedColor;
		} else
			textSize = 0;

		// Values 49 and 50 of the skin settings' MOR section, which also set flag 0x02000000.
		if (SkinTheme.skinStyle > 1 && SkinTheme.settings.hasFlag(0x02000000)) {
			textColor = SkinTheme.settings.bodyScaleX;
			highlightTextColor = SkinTheme.settings.bodyScaleY;
		}

		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);

		{
			// i is a byte and wraps around
			for (byte i = 1; i <= keyCount; ++i) {
				if (keys[i] == null)
					continue;
				switch (keys[i].keyIndex) {
				case 0xf0004:
					specialIndex = i;
					break;
				case 0xf0037:
					// bounds is the same Rect object as the key's rect, so trimming it below also
					// changes that key.
					bounds = keys[i].bounds;

					computeCellSize();
					// recalculate the bounds
					bounds.right = bounds.left + cellWidth * columnCount;
					bounds.bottom = bounds.top + cellHeight * rowCount;
					break;
				default:
					break;
				}
			}
		}

		ready = true;

		currentPage.cellRects = new Rect[cellsPerPage];
		// One extra slot holds the item after the last cell, which loadPage checks to decide
		// hasNext.
		currentPage.items = new CoreString[cellsPerPage + 1];
		nextPage.cellRects = new Rect[cellsPerPage];
		nextPage.items = new CoreString[cellsPerPage + 1];
		// cached background of an unpressed cell
		int cacheWidth = 0;
		int cacheHeight = 0;
		if (cacheBitmap != null) {
			cacheWidth = cacheBitmap.getWidth();
			cacheHeight = cacheBitmap.getHeight();
		}
		// The cache bitmap is static and shared across instances. It is recreated only when the
		// cell size changes and is positive.
		if ((cacheWidth != cellWidth || cacheHeight != cellHeight)
				&& cellWidth > 0 && cellHeight > 0) {
			cacheBitmap = Bitmap.createBitmap(cellWidth, cellHeight,
					Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cacheBitmap);
			cacheValid = false;
		}
		if (!cacheValid) {
			cacheBitmap.eraseColor(0x00000000);
			drawCellBackground(cacheCanvas, new Rect(0, 0, cellWidth, cellHeight), false);
			cacheValid = true;
		}
	}

	/**
	 * reset variables related to pages
	 */
	private final void resetState() {
		pageStarts.clear();
		pageOffset = scrollOffset = 0;
		maxScrollOffset = -1;
		currentPageIndex = 0;
	}

	/**
	 * draw the item values of current page and next line
	 * 
	 * @param canvas
	 */
	private final void drawItems(Canvas canvas) {
		Rect rect = new Rect();
		int index = -1;
		if (pageOffset > 0) {
			index = currentPage.cellCount;
			for (int i = 0; i < index; ++i) {
				rect.set(currentPage.cellRects[i]);
				rect.offset(bounds.left, bounds.top - pageOffset);
				// Skips current-page cells scrolled fully above the panel.
				if (rect.bottom <= bounds.top)
					continue;

				boolean primary = ImeSettings.showPress
						&& (i == selectedIndex) && selectedPanel == 0;
				drawCell(canvas, rect, primary);
				// Setting the color per cell also restores the alpha that drawItem may lower for
				// index -16.
				paint.setColor(primary ? highlightTextColor : textColor);
				drawItem(canvas, rect, currentPage.items[i]);
			}
			index = nextPage.cellCount;
			for (int i = 0; i < index; ++i) {
				rect.set(nextPage.cellRects[i]);
				rect.offset(bounds.left, bounds.top + bounds.height()
						- pageOffset);
				// Cells are laid out row by row with tops that never decrease, so the first one
				// starting below the panel ends the loop.
				if (rect.top >= bounds.bottom)
					break;
				// draw the cell
				boolean primary = ImeSettings.showPress
						&& (i == selectedIndex) && selectedPanel == 1;
				drawCell(canvas, rect, primary);
				// draw item
				paint.setColor(primary ? highlightTextColor : textColor);
				drawItem(canvas, rect, nextPage.items[i]);
			}
			// fill the remaining cells with empty backgrounds
			if (nextPage.hasNext) {
				// Continues after the last real cell, drawing plain cell backgrounds until the
				// grid or the visible area ends.
				Rect _rect = nextPage.cellCount > 0 ? nextCellRect(nextPage.cellRects[nextPage.cellCount - 1])
						: new Rect(bounds.left, bounds.top, bounds.left
								+ cellWidth, bounds.top + cellHeight);
				while (_rect != null) {
					rect.set(_rect);
					rect.offset(bounds.left, bounds.top + bounds.height()
							- pageOffset);
					if (rect.top >= bounds.bottom)
						break;
					drawCell(canvas, rect, false);
					_rect = nextCellRect(_rect);
				}
			}
		} else {
			index = currentPage.cellCount;
			for (int i = 0; i < index; ++i) {
				rect.set(currentPage.cellRects[i]);
				rect.offset(bounds.left, bounds.top);

				boolean primary = ImeSettings.showPress
						&& (i == selectedIndex) && selectedPanel == 0;
				drawCell(canvas, rect, primary);
				paint.setColor(primary ? highlightTextColor : textColor);
				drawItem(canvas, rect, currentPage.items[i]);
			}
			// fill the remaining cells with empty backgrounds
			if (currentPage.hasNext) {
				Rect _rect = currentPage.cellCount > 0 ? nextCellRect(currentPage.cellRects[currentPage.cellCount - 1])
						: new Rect(0, 0, cellWidth, cellHeight);
				while (_rect != null) {
					rect.set(_rect);
					rect.offset(bounds.left, bounds.top);
					drawCell(canvas, rect, false);
					_rect = nextCellRect(_rect);
				}
			}
		}
	}

	/**
	 * draw item image or string using default paint
	 * 
	 * @param canvas
	 *            canvas to draw
	 * @param rect
	 *            desired area
	 * @param item
	 *            cell content
	 */
	protected void drawItem(Canvas canvas, Rect rect, CoreString item) {
		if (item == null)
			return;

		if (!item.isAvailable())
			return;
		// draw emoji first
		if (item.isEmoji()) {
			// color emoji
			if (item.hasFlag((short) 8))
				ImeGlobals.syncHelper
						.drawEntry(item.value, item.index, canvas, paint, rect, true);
			else
				ImeGlobals.cloudHelper
						.draw(item.index, canvas, paint, rect);
			return;
		}
		// draw text
		paint.setTextSize(textSize);
		// The baseline sits half the text size below the centre, adjusted by the global
		// baselineOffset.
		canvas.drawText(item.value, rect.centerX(), rect.centerY()
				+ (textSize >> 1) - ImeGlobals.baselineOffset, paint);

		if (item.index == -16) {
			paint.setAlpha(0x66);
			int _textSize = (int) (10 * ImeGlobals.screenDensity);
			paint.setTextSize(_textSize);
			String subItem = String.valueOf('\u82f1');
			int subGap = (int) (5 * ImeGlobals.screenDensity);
			canvas.drawText(subItem, rect.right - subGap - (_textSize >> 1),
					rect.top + _textSize + subGap - ImeGlobals.baselineOffset, paint);
		}
	}

	/**
	 * load the provided items into the parameter page
	 * 
	 * @param page
	 *            target page, notice: the content in page.items will be
	 *            replaced entirely
	 * @param pageIndex
	 *            index of the page to load
	 */
	public final void loadPage(Page page, int pageIndex) {
		// Page 0 seeds pageStarts with 0. Any other page loads only once its start has been
		// recorded by loading the page before it; otherwise the page is left cleared with
		// pageIndex set.
		if (pageIndex < 0)
			return;
		page.clear();
		page.pageIndex = pageIndex;
		int startItemIndex;

		if (pageIndex == 0) {
			if (pageStarts.size() == 0)
				pageStarts.add(0);
			startItemIndex = 0;
		} else {
			if (pageStarts.size() <= pageIndex)
				return;
			startItemIndex = pageStarts.get(pageIndex);
		}

		composer.fillCandidates(page.items,
				ImeGlobals.inputMode, startItemIndex);
		// layout items
		layoutPage(page, pageIndex, startItemIndex);
		// hasNext is true when no available item follows the last laid-out cell, that is, when
		// this is the last page.
		if (page.items[page.cellCount] != null
				&& page.items[page.cellCount].isAvailable())
			page.hasNext = false;
		else
			page.hasNext = true;
		// On API 23 and above, hasNext depends only on rowCounter and rowLimit, replacing the item
		// check.
		if(Build.VERSION.SDK_INT >= 23){
			if((rowCounter == rowLimit - 1)){
				page.hasNext = true;
			}else{
				page.hasNext = false;
			}
		}
		// sign the next page's start position
		if (pageStarts.size() == pageIndex + 1)
			pageStarts.add(pageStarts.get(pageIndex) + page.cellCount);
		selectedIndex = selectedPanel = -1;
	}

	/**
	 * measure the items of the page if it is the newest one, then create the
	 * rectangle of each cell
	 * 
	 * @param page
	 * @param pageIndex
	 * @param startItemIndex
	 */
	protected void layoutPage(Page page, int pageIndex, int startItemIndex) {
		{
			// Items are measured only for the newest page. maxMeasuredWidth holds the highest item
			// index already fed to cellLayout, so reloading a page never feeds the same item
			// twice.
			if (pageStarts.size() == pageIndex + 1) {
				// set width-measured paint
				int width;
				paint.setTextSize(textSize);
				// measure each of the item in page
				for (int i = 0; i < cellsPerPage; ++i) {
					if (isSlotFree(page.items[i]))
						break;
					if (page.items[i].isEmoji())
						width = BitmapLoader.iconWidth;
					else if (page.items[i].isMultimedia())
						width = composer.getIconWidth(false,
								page.items[i].getMultimediaType());
					else if (page.items[i].isAvailable()) {
						String text = page.items[i].value;
						width = (int) paint.measureText(text);
						if (page.items[i].hasFlag((short) 1)
								|| page.items[i].index == -10)
							width += SkinTheme.getIcon((byte) 7)
									.getWidth() << 1;
						else if (page.items[i].index == -18)
							width += SkinTheme.getIcon((byte) 0)
									.getWidth() << 1;
						else if ((i == 0 && ImeGlobals.isGramUpdatable && page.items[i]
								.isGramCJ())
								|| page.items[i]
										.isTopPred())
							width += SkinTheme.getIcon((byte) 8)
									.getWidth() << 1;
					} else
						width = 1;
					if (maxMeasuredWidth < startItemIndex + i) {
						maxMeasuredWidth = startItemIndex + i;
						cellLayout.fillSegments(width);
					}
					// Stops once cellLayout holds rows for every page up to this one plus one
					// more.
					if (cellLayout.size() == rowCount * (pageIndex + 1) + 1)
						break;
				}
			}
		}
		// create rectangle of each cell in this page
		{
			for (int i = 0; i < imageStyle.offsets[0]; ++i) {
				// The row index across all pages is rowsPerPage * pageIndex + i. Its span list is
				// cut to the column count.
				int count = cellLayout.copySizes(imageStyle.offsets[0]
						* pageIndex + i, columnSpans);
				count = (count > imageStyle.offsets[1]) ? imageStyle.offsets[1] : count;
				int startX = 0;
				for (int j = 0; j < count; ++j) {
					Rect rect = new Rect();
					rect.left = startX;
					rect.top = cellHeight * i;
					// A cell spanning n columns is n * cellWidth wide. startX carries the right
					// edge to the next cell.
					startX = rect.right = rect.left + cellWidth
							* columnSpans[j];
					rect.bottom = rect.top + cellHeight;
					// cellCount never exceeds cellRects.length; extra spans are dropped.
					if (page.cellCount < page.cellRects.length)
						page.cellRects[page.cellCount++] = rect;
				}
			}
		}
	}

	/**
	 * whether the cell holding the item is free
	 * 
	 * @param item
	 * @return true if the item is null or not occupied
	 */
	protected final boolean isSlotFree(CoreString item) {
		return item == null ? true : !item.isOccupted();
	}

	// whether the point lies within the panel
	@Override
	public final boolean canDrag(int x, int y) {
		// bounds stays null until prepareLayout finds its key.
		if (bounds == null)
			return false;
		return bounds.contains(x, y);
	}

	// draw the cells and, while scrolling, the scrollbar
	@Override
	protected final void drawExtra(Canvas canvas, int state) {
		if (drawCanvas == null)
			drawCanvas = canvas;
		canvas.clipRect(bounds);
		drawItems(canvas);
		// The scrollbar is drawn only while scrolling, and never when everything fits on page 0.
		if (scrolling && (!currentPage.hasNext || currentPage.pageIndex != 0)) {
			updateThumbPosition();
			drawScrollIndicator(canvas);
		}
	}

	// scroll vertically by the drag distance
	@Override
	protected final void onSwipe(int fromX, int fromY, int toX,
			int toY) {
		scrollBy(toY - fromY);
	}

	/**
	 * Set through setTransparency; nothing in the tree reads it yet.
	 */
	private byte transparency;

	public final void setTransparency(byte transparent) {
		this.transparency = transparent;
	}

	/**
	 * prepare layout, some layout variables should be inited, called when state
	 * layout is prepared
	 */
	@Override
	protected final void onInit() {
		// prepare default layout information
		prepareLayout();
		// normal prepare layout
		setListItems(composer.candidateLabels);
		resetSelection();
		onPrepareLayout();
		// create the scrollbar drawable
		if (scrollIndicator == null) {
			scrollIndicator = SkinTheme.buildBorderPatch(textColor);
			indicatorWidth = SkinTheme.getScrollbarWidth();
		}
	}

	/**
	 * hook for subclasses, empty here
	 * 
	 * @param show
	 */
	public void onLayoutChanged(boolean show) {
	}

	/**
	 * hook called at the end of layout preparation, empty here
	 */
	protected void onPrepareLayout() {
	}

	/**
	 * compute cell size, called when layout is re-calculated
	 */
	protected void computeCellSize() {
		rowCount = imageStyle.offsets[0];
		columnCount = imageStyle.offsets[1];
		// The byte cast keeps grids of up to 127 cells unchanged.
		cellsPerPage = (byte) (rowCount * columnCount);

		cellWidth = bounds.width() / columnCount;
		cellHeight = bounds.height() / rowCount;
	}

	/**
	 * re-calculate size of the layout and reload the first pages
	 */
	public final void resetSize() {
		if (imageStyle == null)
			return;

		// clear buffered layout
		cellLayout = SegmentPlanner.create(
				(byte) imageStyle.offsets[1], cellWidth, (byte) 0);
		// Below 0, so the first item (index 0) is measured.
		maxMeasuredWidth = -100;
		// reset scroll state
		resetState();
		rowCounter = 0;
		if(Build.VERSION.SDK_INT >= 23){
			int row;

			// Other selectionStart values leave rowLimit as it was.
			switch (ImeGlobals.selectionStart) {
			case 0:
				row = 2;
				rowLimit = row;
				break;
			case 1:
				row = 3;
				rowLimit = row;
				break;
			case 2:
				row = 4;
				rowLimit = row;
				break;
			case 3:
				row = 7;
				rowLimit = row;
				break;
			case 5:
				row = 2;
				rowLimit = row;
				break;
			}
			currentPageIndex = 0;
			loadPage(currentPage, currentPageIndex);
			// Page 1 can load because loading page 0 has just recorded its start.
			loadPage(nextPage, currentPageIndex + 1);
		}else{
			loadPage(currentPage, currentPageIndex);
			// Page 1 can load because loading page 0 has just recorded its start.
			loadPage(nextPage, currentPageIndex + 1);
		}
		updateScrollRange();
		// update the scroll button states
		ImeGlobals.configFlags[7] = true;
		if (currentPage.hasNext)
			ImeGlobals.configFlags[8] = true;
		else
			ImeGlobals.configFlags[8] = false;

		// set the scrollbar size and range
		initScrollThumb();

	}

	public final int getPanelHeight() {
		return bounds == null ? 0 : bounds.height();
	}

	public int getMaxScrollOffset() {
		return maxScrollOffset;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public final void resetSelection() {

		touchPoint[0] = touchPoint[1] = -1;
		selectedIndex = selectedPanel = -1;
	}

	/**
	 * get the cell item at the center of the first cell area
	 * 
	 * @return selected cell item
	 */
	public final CoreString getCellAtCenter() {
		int x = cellWidth / 2;
		// Maps the centre of the top-left visible cell into current-page coordinates.
		int y = cellHeight / 2 + pageOffset;

		for (int i = 0; i < currentPage.cellCount; ++i)
			if (currentPage.cellRects[i] != null
					&& currentPage.cellRects[i].contains(x, y))
				return currentPage.items[i];
		return null;
	}

	/**
	 * pass in the touch point
	 * 
	 * @param x
	 * @param y
	 */
	public final void setTouchPoint(int x, int y) {
		touchPoint[0] = x - bounds.left;
		touchPoint[1] = y - bounds.top;
	}

	/**
	 * get the cell item currently at the touch position
	 * 
	 * @return selected cell item
	 */
	public final CoreString getCellAtTouch() {
		int x = touchPoint[0];
		int y;
		// the offset is zero
		if (pageOffset == 0) {
			y = touchPoint[1];
			for (int i = 0; i < currentPage.cellCount; ++i) {
				if (currentPage.cellRects[i] != null
						&& currentPage.cellRects[i].contains(x, y)) {
					selectedIndex = i;
					selectedPanel = 0;
					return currentPage.items[i];
				}
			}
		} else {
			// Same mapping as onDragStart. The hit cell is recorded so drawItems shows it pressed.
			y = touchPoint[1] + pageOffset;
			for (int i = 0; i < currentPage.cellCount; ++i) {
				if (currentPage.cellRects[i] != null
						&& currentPage.cellRects[i].contains(x, y)) {
					selectedIndex = i;
					selectedPanel = 0;
					return currentPage.items[i];
				}
			}
			y = touchPoint[1] - bounds.height() + pageOffset;
			for (int i = 0; i < nextPage.cellCount; ++i) {
				if (nextPage.cellRects[i] != null
						&& nextPage.cellRects[i].contains(x, y)) {
					selectedIndex = i;
					selectedPanel = 1;
					return nextPage.items[i];
				}
			}
		}
		return null;
	}

	public final void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	/**
	 * re-run the layout preparation and clear the selection
	 */
	public final void refresh() {
		prepareLayout();
		// empty selection
		resetSelection();
		onPrepareLayout();
	}

	public final void initScrollThumb() {
		// Thumb height from the full candidate count: visible rows over total rows times the panel
		// height.
		totalRows = composer.candidateCount
				/ columnCount;
		thumbTop = baseThumbTop = 0;
		// make sure the thumb maintain a minimal height
		thumbHeight = (float) bounds.height()
				* 1.0f * rowCount
				/ ( composer.candidateCount
						/ columnCount);
		if (thumbHeight < 2 * indicatorWidth)
			thumbHeight = 2 * indicatorWidth;
		thumbBottom = thumbHeight;
	}

	public final boolean isLastPage() {
		// Returns hasNext, which is true on the page that holds the last items.
		return currentPage.hasNext;
	}

	public final boolean isAtScrollEdge() {
		return thumbTop == 0 || thumbBottom == bounds.height();
	}
}
