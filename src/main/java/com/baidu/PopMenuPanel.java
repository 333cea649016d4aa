package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.Toast;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

import java.io.IOException;

/**
 * Popup menu panel.
 *
 * Tapping on menu will either open soft panel or take some action.
 *
 */
public final class PopMenuPanel extends ArrowPopup implements Runnable {

	/** Icon set for menu items. */
	private NinePatchImage iconSet;

	/** Primary items. */
	private byte[] primaryItems;

	/** Secondary items at the bottom of menu. */
	private byte[] secondaryItems;

	/** Icon names array, displayed below icons. */
	private String[] iconNames;

	/** Action code under finger. */
	private byte hoveredAction;

	/**
	 * Action code at touch down; -2 marks a pending page hint.
	 */
	private int pressedIndex3;

	/** Action set result of slide left or right. */
	private static final byte ACTION_SLIDE = 100;

	/** Last time we show menu hint. */
	public static long lastHintTime;

	/** Primary items when locked. */
	private static final byte[] altPrimaryLayout = {
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x07, 0x09};

	/** Default primary items. */
	private static final byte[] primaryLayout = {
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x09};

	/** Secondary items when locked. */
	private static final byte[] altSecondaryLayout = {
		0x0B, 0x0C, 0x0D, 0x0E};

	/** Default secondary items. */
	private static final byte[] secondaryLayout = {
		0x0B, 0x0C, 0x0D, 0x0E};

	/** Vertical gap between menu items. */
	private int verticalGap;

	/** Horizontal gap size between menu items. */
	private int horizontalGap;

	/** Menu row unit height. */
	private int rowUnit;

	/** Height of the secondary row area. */
	private int rowGap;

	/** Extra vertical space added to the panel height. */
	private int bottomGap;

	/** Extra height for the page indicator. */
	private int pageGap;

	/** Vertical gap between icon and text. */
	private int iconTopMargin;

	/** Height of a secondary row item. */
	private int rowHeight;

	/** Icon area height of a primary item. */
	private int iconSize;

	/** Height of primary row item, incl. text. */
	private int itemSize;

	/** Scaling factor of icon. */
	private float iconScale;

	/** Number of rows in popup menu. */
	private int rowCount;

	/** Number of primary items. */
	private int primaryCount;

	/** Number of items displayed in each page. */
	private int itemsPerPage;

	/**
	 * Bounds of menu cells, five ints each: left, top, right, bottom and
	 * icon height. Secondary row cells start at index 50.
	 */
	private int[] cellBounds;

	/** Paint to draw menu icons. */
	private Paint bitmapPaint = new Paint();

	/** Paint to draw text on PopMenuPanel. */
	private Paint textPaint = new Paint();

	/** Keyboard area; a touch there dismisses the menu. */
	private Rect hitRect = null;

	/** Soft icon hotspot in PopMenuPanel. */
	private Rect popupRect2 = null;

	private boolean tapCancelled;
	private boolean suppressHide = false;
	private boolean pageHintPending;

	private int indicatorX;
	private int indicatorY;
	private int downX;
	private int downY;
	private int moveThreshold;
	private long downTime;

	/**
	 * Slide direction of menu view.
	 *   0 no slide,
	 *   1 slide to right (show left page)
	 *   -1 slide to left (show right page)
	 */
	private byte slideDirection;

	/** Whether the soft icon area was pressed. */
	private boolean printWait;

	/** Slide animation time in milliseconds to change PopMenuPanel page. */
	private int slideDuration;

	public PopMenuPanel(KeymapPopupView mapPopupView) {
		super(mapPopupView);
		arrowOffset = 4;
	}

	/**
	 * Replace default action code with alternative.
	 */
	private final void remapCodes(byte c) {
		int j;
		for (int i = 0, sz = Math.max(primaryCount, secondaryItems.length);
				i < sz; i++) {
			switch (c) {
			case 0x01:
				j = 0x03;
				if (i < primaryCount && primaryItems[i] == j) {
					primaryItems[i] = 0x06;
				}
				if (i < secondaryItems.length && secondaryItems[i] == j) {
					secondaryItems[i] = 0x06;
				}
				break;
			case 0x02:
				j = 0x0e;
				if (i < primaryCount && primaryItems[i] == j) {
					primaryItems[i] = 0x0f;
				}
				if (i < secondaryItems.length && secondaryItems[i] == j) {
					secondaryItems[i] = 0x0f;
				}
				break;
			case 0x03:
				j = 0x07;
				if (i < primaryCount && primaryItems[i] == j) {
					primaryItems[i] = 0x08;
				}
				if (i < secondaryItems.length && secondaryItems[i] == j) {
					secondaryItems[i] = 0x08;
				}
				break;
			case 0x04:
				j = 0x09;
				if (i < primaryCount && primaryItems[i] == j) {
					primaryItems[i] = 0x0a;
				}
				if (i < secondaryItems.length && secondaryItems[i] == j) {
					secondaryItems[i] = 0x0a;
				}
				break;
			}
		}
	}

	/**
	 * Draw one row of menu items.
	 *
	 * @param  canvas   Target canvas
	 * @param  dx       Horizontal offset
	 * @param  dy       Vertical offset
	 * @param  spacing  Offset of the first cell in cellBounds
	 * @param  count    Item count in current row
	 * @param  item     Items to be drawn
	 * @param  s        Start position of drawing items
	 */
	private final void drawItems(Canvas canvas, int dx, int dy, int spacing,
			int count, byte[] item, int s) {
		// Draw menu item icons.
		bitmapPaint.setColor(0xffffffff);
		bitmapPaint.setAlpha(ImeSettings.hasFlag32 ? 0xCC : 0xFF);
		Rect from = new Rect();
		Rect to = new Rect();
		boolean needPageIndicator = false;
		bitmapPaint.setFilterBitmap(true);

		for (int n = 0; n < count; n++ , spacing += 5) {
			int j = s + n;
			if (j < primaryCount && j < item.length) {
				// Draw item background if tapped.
				if (dx == 0 && spacing == pressedIndex) {
					Rect rect = new Rect(dx + cellBounds[spacing + 0],
							dy + cellBounds[spacing + 1],
							dx + cellBounds[spacing + 2],
							dy + cellBounds[spacing + 3]);
					rect.top -= verticalGap >> 1;
					rect.bottom += verticalGap >> 1;
					rect.left -= horizontalGap >> 1;
					rect.right += horizontalGap >> 1;
					shadowPatch.draw(canvas, rect);
				}
				int x = dx + ((cellBounds[spacing + 0]
						+ cellBounds[spacing + 2]) >> 1);
				if (dx != 0) {
					if (x > popupRect.right || x < popupRect.left) {
						continue;
					}
				}
				if (spacing < 50) {
					// Show icon name only in primary row.
					String iconName = iconNames[item[j]];
					if (iconName.length() > 0) {
						canvas.drawText(iconName, x,
								dy + cellBounds[spacing + 1]
								+ cellBounds[spacing + 4]
								+ iconTopMargin + marginTop - ImeGlobals.layoutType,
								textPaint);
					}
				}
				Bitmap icon = iconSet.pieces[item[j] + 1].bitmap;
				from.set(0, 0, icon.getWidth(), icon.getHeight());
				int w = (int) (iconScale * from.width()),
					h = (int) (iconScale * from.height());
				int y = dy + cellBounds[spacing + 1]
					+ ((cellBounds[spacing + 4] - h) >> 1);
				// Remember position of item 0x02 for the badge drawn below.
				if (item[j] == 0x02) {
					needPageIndicator = true;
					indicatorX = x;
					indicatorY = y + h;
				}
				to.set(x - (w >> 1), y, (x - (w >> 1)) + w, y + h);
				canvas.drawBitmap(icon, from, to, bitmapPaint);
			}
		}

		// Paint a "1" badge next to item 0x02.
		if (needPageIndicator && ImeGlobals.libVersions[2] != 0) {
			if (CandidateDrawer.pageNextIcon == null) {
				return;
			}
			Bitmap bmp = CandidateDrawer.pageNextIcon;
			indicatorY -= bmp.getHeight() - 5;
			canvas.drawBitmap(bmp, indicatorX, indicatorY, bitmapPaint);
			bitmapPaint.setColor(0xffffffff);
			int size = bmp.getHeight() - 12;
			bitmapPaint.setTextSize(size);
			indicatorX += bmp.getWidth() >> 1;
			indicatorY += 4 + size - size / 6;
			canvas.drawText(String.valueOf('1'), indicatorX, indicatorY,
					bitmapPaint);
		}
	}

	/**
	 * Determines whether finger is sliding on screen.
	 *
	 * @param  x2,y2 current finger location
	 * @return true if finger is sliding up/down/left/right
	 */
	private final boolean isDragging(int x2, int y2) {
		return Math.abs(downX - x2) > moveThreshold
			|| Math.abs(downY - y2) > moveThreshold;
	}

	/**
	 * Locate menu item under finger.
	 *
	 * @param  x,y  tap location
	 */
	private final void resolveHitCell(int x, int y) {
		// Determine menu item under finger bottom.
		pressedIndex = -1;
		hoveredAction = -1;
		int relativeY = y - popupRect.top;
		for (int offset = 0, n = 0; n < itemsPerPage; n++) {
			if (cellBounds[offset + 4] > 0) {
				if (cellBounds[offset+0] <= x && x <= cellBounds[offset+2]
				&& cellBounds[offset+1] <= relativeY
				&& relativeY <= cellBounds[offset+3]) {
					pressedIndex = offset;
					break;
				}
				if (n < spacing
				&& cellBounds[offset + 50 + 0] <= x
				&& x <= cellBounds[offset + 50 + 2]
				&& cellBounds[offset + 50 + 1] <= relativeY
				&& relativeY <= cellBounds[offset + 50 + 3] + ImeGlobals.capsState) {
					pressedIndex = offset + 50;
					break;
				}
				offset += 5;
			}
		}
		// Find menu action and highlight menu icon if user is hovering
		// on valid menu item.
		if (pressedIndex >= 0) {
			byte action;
			int m = pressedIndex / 5;
			if (m >= 10) {
				if (m - 10 >= secondaryItems.length) {
					return;
				}
				action = secondaryItems[m - 10];
			} else {
				m += selectedIndex * itemsPerPage;
				if (m >= primaryCount) {
					return;
				}
				action = primaryItems[m];
			}
			hoveredAction = action;
		}
	}

	/**
	 * Returns whether menu event should be handled.
	 *
	 * Events are ignored while the page slides; a tap on the keyboard
	 * area dismisses the menu.
	 *
	 * @param  x,y  tap location
	 */
	private final boolean canHandleTouch(int x, int y) {
		if (slideDirection != 0) {
			return false;
		}
		if (hitRect != null && hitRect.contains(x, y)) {
			ImeGlobals.keymapPopup.dismiss();
			return false;
		}
		return true;
	}

	/**
	 * Perform user selected menu action.
	 */
	private final void performAction() {
		if (pressedIndex < 0 || hoveredAction < 0) {
			return;
		}
		suppressHide = false;
		switch (hoveredAction) {
		case 0x00:
			DeviceEnv.initDirectories(imeService);
			if (ImeGlobals.isInitDone) {
				ImeGlobals.featureFlags.incrementSecondaryShort((short) 4);
				ActivityIntents.openScreen(imeService, (byte) 9, "");
				CandidateDrawer.resetState();
				break;
			}
			Toast.makeText(imeService,
				imeService.getResources()
				.getString(R.string.ime_not_ready),
				Toast.LENGTH_SHORT).show();
			return;
		case 0x01:
			ImeGlobals.featureFlags.incrementSecondaryShort((short) 8);
			ActivityIntents.openScreen(imeService, (byte) 34, null);
			if (imeContext.keyRecorder != null) {
				imeContext.keyRecorder.onKey((byte) 2, -1, 1);
			}
			CandidateDrawer.resetState();
			break;
		case 0x02:
			ImeGlobals.featureFlags.incrementSecondaryShort((short) 6);
			CandidateDrawer.resetState();
			ImeGlobals.keymapPopup.dismiss();
			ActivityIntents.openScreen(imeService, (byte) 1, null);
			return;
		case 0x03:
		case 0x06:
			ImeGlobals.featureFlags.incrementSecondaryShort((short) 30);
			CandidateDrawer.resetState();
			imeService.reloadSkin(true);
			ImeGlobals.featureFlags.flush(true);
			ImeGlobals.keymapPopup.dismiss();
			if (imeService.isMmEdit()) {
				String big5 = ImeSettings.hasFlag32
					? String.valueOf(1) : String.valueOf(0);
				imeService.getCurrentInputConnection()
					.performPrivateCommand(big5, null);
			}
			return;
		case 0x04:
			ImeGlobals.featureFlags.incrementSecondaryShort((short) 10);
			ImeGlobals.keymapPopup.dismiss();
			ImeGlobals.keymapPopup.setPopupHandler((byte) 7);
			ImeGlobals.keymapPopup.show(imeService.softKeyboard);
			return;
		case 0x05:
			ImeGlobals.featureFlags.incrementSecondaryShort((short) 2);
			ActivityIntents.openScreen(imeService, (byte) 2, null);
			CandidateDrawer.resetState();
			break;
		case 0x07:
		case 0x08:
			if (ImeGlobals.isLocked) {
				if (ImeGlobals.featureFlags.readBoolean(70)) {
					ImeGlobals.featureFlags.writeBoolean(70, false);
					ImeGlobals.featureFlags.incrementSecondaryShort((short) 34);
				} else {
					ImeGlobals.featureFlags.writeBoolean(70, true);
					ImeGlobals.featureFlags.incrementSecondaryShort((short) 36);
				}
				imeContext.finishComposing(124);
			} else {
				return;
			}
			break;
		case 0x09:
		case 0x0A: {
			ImeGlobals.featureFlags.incrementSecondaryShort((short) 38);
			ImeSettings.big5 = !ImeSettings.big5;
			SharedPreferences preferences = imeService.getSharedPreferences(
				imeService.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("BIG5", ImeSettings.big5);
			editor.commit();
			imeService.resetSysState();
			break;
		}
		case 0x0B:
		case 0x0C:
		case 0x0D:
			if (hoveredAction == 0x0B) {
				ImeGlobals.featureFlags.incrementSecondaryShort((short) 40);
			} else if (hoveredAction == 0x0D) {
				ImeGlobals.featureFlags.incrementSecondaryShort((short) 44);
			} else {
				ImeGlobals.featureFlags.incrementSecondaryShort((short) 42);
			}
			ImeGlobals.keymapPopup.dismiss();
			imeContext.showMenuDialog(hoveredAction);
			return;
		case 0x0E:
		case 0x0F:
			ImeGlobals.keymapPopup.dismiss();
			ActivityIntents.openScreen(imeService, (byte) 0x29, null);
			return;
		default:
			return;
		}
		ImeGlobals.keymapPopup.dismiss();
	}

	/**
	 * Touch down event.
	 *
	 * Record tap coordination and highlight menu item under finger.
	 *
	 * @param  x,y  tap location
	 */
	@Override
	protected final void onTouchDown(int x, int y) {
		if (!canHandleTouch(x, y)) {
			return;
		}
		y += scrollOffset;
		tapCancelled = false;
		view.removeCallbacks(this);
		this.downX = x;
		downY = y;
		downTime = System.currentTimeMillis();
		if (popupRect2 != null
				&& popupRect2.contains(x, y - scrollOffset)) {
			printWait = true;
			return;
		}
		if (popupRect.contains(x, y)) {
			resolveHitCell(x, y);
			if (hoveredAction >= 0) {
				pressedIndex3 = hoveredAction;
			}
		}
		view.invalidate();
	}

	/**
	 * Touch move event.
	 *
	 * Re-locate menu item under finger once it moved far enough.
	 *
	 * @param  x,y  tap location
	 */
	@Override
	protected final void onTouchMove(int x, int y) {
		if (!canHandleTouch(x, y)) {
			return;
		}
		y += scrollOffset;
		if ((Math.abs(x - downX) > ImeGlobals.keyStyle
				|| Math.abs(y - downY) > ImeGlobals.keyStyle)) {
			if (tapCancelled) {
				return;
			}
			view.removeCallbacks(this);
			if (popupRect.contains(x, y) && !isDragging(x, y)) {
				resolveHitCell(x, y);
			}
			view.invalidate();
		}
	}

	/**
	 * Touch up event.
	 *
	 * If user swipe finger left or right, switch page; otherwise perform
	 * user selected menu action.
	 *
	 * @param  x,y  tap location
	 */
	@Override
	protected final void onTouchUp(int x, int y) {
		if (!canHandleTouch(x, y)) {
			return;
		}
		y += scrollOffset;
		int py = (int) (20.0f * ImeGlobals.scaleY);
		if (y < popupRect.top || y > popupRect.bottom + py) {
			if (printWait) {
				printWait = false;
				if (ImeGlobals.isInitDone) {
					ImeGlobals.featureFlags.incrementSecondaryShort((short) 32);
					imeService.hideSoft(true);
					ActivityIntents.openScreen(imeService, (byte) 0x21, null);
				} else {
					Toast.makeText(imeService,
							imeService.getString(R.string.ime_not_ready),
							Toast.LENGTH_SHORT).show();
				}
			}
			ImeGlobals.keymapPopup.dismiss();
			return;
		}
		view.removeCallbacks(this);
		if (y >= popupRect.top && y <= popupRect.bottom) {
			if (System.currentTimeMillis() - downTime < 271) {
				if (x - downX > moveThreshold) {
					if (selectedIndex > 0) {
						selectedIndex--;
						slideDirection = 1;
					}
					hoveredAction = ACTION_SLIDE;
				} else if (downX - x > moveThreshold) {
					if (selectedIndex + 1 < tileCount) {
						selectedIndex++;
						slideDirection = -1;
					}
					hoveredAction = ACTION_SLIDE;
				}
			}
			if (hoveredAction < ACTION_SLIDE) {
				// Click position is outside menu content area.
				if (x > popupRect.right || x < popupRect.left) {
					ImeGlobals.keymapPopup.dismiss();
					return;
				}
				if (!isDragging(x, y)) {
					resolveHitCell(x, y);
					performAction();
				}
			} else {
				downTime = System.currentTimeMillis();
				slideDuration = 560;
			}
		}
		pressedIndex = -1;
		hoveredAction = -1;
		view.invalidate();
	}

	/**
	 * Compute menu layout and item lists for the available height.
	 *
	 * @return height of the menu
	 */
	@Override
	public final int computeHeight(int maxHeight) {
		int totalHeight = rowUnit * 2 + rowGap + bottomGap + pageGap,
			tailItemTop = rowUnit + rowGap + bottomGap + pageGap
				+ ((rowUnit - itemSize) / 3);
		if (!ImeGlobals.isLocked) {
			float xRowHeight = (ImeGlobals.keyPosX - 4.0f * ImeGlobals.scaleY) / rowUnit;
			spacing = xRowHeight >= 6 ? 6 : 4;
			rowCount = 1;
			if (spacing == 4) {
				if (tailItemTop < maxHeight) {
					arrowUp = true;
				} else {
					arrowUp = false;
				}
			} else {
				rowCount = 1;
				if (tailItemTop < maxHeight) {
					arrowUp = true;
				} else {
					arrowUp = false;
				}
			}
			totalHeight = tailItemTop;
		} else {
			spacing = 4;
			if (totalHeight < maxHeight) {
				rowCount = 2;
				arrowUp = true;
			} else {
				if (tailItemTop >= maxHeight) {
					arrowUp = false;
					rowCount = 2;
				} else {
					rowCount = 1;
					arrowUp = true;
					totalHeight = tailItemTop;
				}
			}
		}

		primaryItems = new byte[20];
		if (!ImeGlobals.isLocked) {
			primaryCount = primaryLayout.length;
			System.arraycopy(primaryLayout, 0, primaryItems, 0, primaryCount);
			secondaryItems = new byte[secondaryLayout.length];
			System.arraycopy(secondaryLayout, 0, secondaryItems, 0,
					secondaryLayout.length);
		} else {
			primaryCount = altPrimaryLayout.length;
			System.arraycopy(altPrimaryLayout, 0, primaryItems, 0,
					primaryCount);
			secondaryItems = new byte[altSecondaryLayout.length];
			System.arraycopy(altSecondaryLayout, 0, secondaryItems, 0,
					altSecondaryLayout.length);
		}

		// Replace items depending on current state.
		if (ImeSettings.hasFlag32) {
			remapCodes((byte) 0x01);
		}
		if (ImeGlobals.featureFlags.readBoolean(70)) {
			remapCodes((byte) 0x03);
		}
		if (ImeSettings.big5) {
			remapCodes((byte) 0x04);
		}
		if (imeContext != null && imeContext.keymapState != null
				&& imeContext.keymapState.keyboardKind != 3
				&& imeContext.keymapState.keyboardKind != 4) {
			remapCodes((byte) 0x02);
		}

		// Compute number of pages.
		itemsPerPage = rowCount * spacing;
		tileCount = primaryCount / itemsPerPage;
		if (primaryCount % itemsPerPage > 0) {
			tileCount++;
		}
		// Show drawing directly without page indicator if there's only one
		// page.
		return tileCount > 1 ? totalHeight : totalHeight - pageGap;
	}

	/** Load icons, icon names and the page indicator. */
	@Override
	public final void loadResources() {
		iconNames = FileHelper.readStringList(imeService,
				"pop_menu_icons");
		iconSet = new NinePatchImage();
		iconSet.loadFromAsset("pop_menu_icons");
		String s = FileHelper.getDensityDir() + "pop_menu_indicator.png";
		try {
			tileBitmap = BitmapFactory.decodeStream(
					imeService.getAssets().open(s));
			tileWidth = tileBitmap.getWidth();
			tileHeight = tileBitmap.getHeight() >> 1;
		} catch (IOException iEx) {
			tileBitmap = null;
		}
		iconScale = FileHelper.getScaleFactor();
	}

	/**
	 * Draw PopMenuPanel primary row, secondary row, page indictor.
	 *
	 * Use current value of selectedIndex as base page position. If
	 * slide animation is still running, translate canvas properly to
	 * display sliding animation.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		Rect area = drawBackground(canvas);
		int top = area.top + ((cellBounds[1] - tileHeight) >> 1);
		drawTiles(canvas, area.centerX(), top);

		// Draw two dark lines and one gray line under icons.
		int dark = 0xb20d0d0d;
		int gray = 0xb2676767;
		int x = popupRect.left + ImeGlobals.layoutType;
		int y = area.top + rowUnit - 1;
		int px = popupRect.right - ImeGlobals.layoutType;
		if (tileCount > 1) {
			y += pageGap;
		}
		if (rowCount > 1) {
			y += rowUnit;
		}
		bitmapPaint.setStrokeWidth(0.0f);
		bitmapPaint.setColor(dark);
		canvas.drawLine(x, y, px, y, bitmapPaint);
		y++;
		canvas.drawLine(x, y, px, y, bitmapPaint);
		bitmapPaint.setColor(gray);
		y++;
		canvas.drawLine(x, y, px, y, bitmapPaint);
		// draw secondary items
		drawItems(canvas, 0, area.top, 50, spacing, secondaryItems, 0);
		int s = selectedIndex * itemsPerPage;

		// if in sliding condition, draw current & next menu page. else,
		// draw current page only.
		int wx = 0;
		if (slideDirection == 0) {
			// No slide animation
			drawItems(canvas, 0, area.top, 0, itemsPerPage, primaryItems, s);
			hitRect = new Rect();
			hitRect.top = ImeGlobals.keyboardRect.top
				+ (ImeGlobals.keyPosY - ImeGlobals.rowHeight
				- scrollOffset);
			if (ImeGlobals.isFullScreen) {
				hitRect.top -= ImeGlobals.candidateCount;
			}
			hitRect.bottom = hitRect.top + ImeGlobals.keyboardRect.height();
			hitRect.left = ImeGlobals.keyboardRect.left;
			hitRect.right = ImeGlobals.keyboardRect.right;

			// Set area of soft icon.
			if (ImeGlobals.notiManager != null && ImeGlobals.cursorString != null) {
				if (!CandidateDrawer.isSwiping()) {
					imeContext.finishComposing(110);
				}
				if (imeService.candidateView != null) {
					Rect rect = imeService.candidateView.getFLaunchRect();
					if (rect == null) {
						popupRect2.setEmpty();
					} else {
						int yy = ImeGlobals.keyPosY
							- ImeGlobals.rowHeight
							- scrollOffset
							- ImeGlobals.candidateCount;
						popupRect2.set(rect);
						popupRect2.offset(0, yy);
					}
				}
			}
			if (tileCount > 1 && pageHintPending && selectedIndex == 1) {
				pageHintPending = false;
				pressedIndex3 = -2;
				view.postDelayed(this, 207);
			}

			return;
		}
		// start to slide page
		long slideElapsed = System.currentTimeMillis() - downTime;
		if (slideElapsed > slideDuration || slideElapsed < 0) {
			slideDirection = 0;
		} else {
			// Clip drawing to the popup area.
			Rect moveRect = new Rect(popupRect);
			moveRect.offset(0, -scrollOffset);
			canvas.clipRect(moveRect, Region.Op.REPLACE);
			int move = (int) (slideElapsed * popupRect.width()
					/ slideDuration);
			slideDuration -= 15;
			if (slideDirection < 0) {
				wx = popupRect.right - move - popupRect.left;
			} else { // slide to the right
				wx = 0 - popupRect.width() + move;
			}
			drawItems(canvas, wx, area.top, 0, itemsPerPage, primaryItems, s);
			if (slideDirection < 0) {
				wx -= popupRect.width();
				s -= itemsPerPage;
			} else {
				wx += popupRect.width();
				s += itemsPerPage;
			}
		}
		drawItems(canvas, wx, area.top, 0, itemsPerPage, primaryItems, s);
		view.postInvalidate();
	}

	/**
	 * Send the follow-up command when the menu is dismissed.
	 */
	@Override
	public final void onDismiss() {
		boolean isSwipe = CandidateDrawer.isSwiping();
		if (imeContext.handSession != null && suppressHide) {
			if (imeContext.handSession.isActive()) {
				boolean success = imeContext.handSession.hasPending();
				if (isSwipe && success) {
					imeContext.finishComposing(111);
					return;
				}
			}
		}
		if (isSwipe) {
			imeContext.finishComposing(110);
		}
	}

	@Override
	public final void setupLayout() {
		// Initialize size parameters.
		marginTop = (int) (12.0f * ImeGlobals.scaleY);
		moveThreshold = (int) (46.0f * ImeGlobals.scaleY);
		marginBottom = (int) (15.0f * ImeGlobals.scaleY);
		int pxMargin =  (int) (14.0f * ImeGlobals.scaleY);
		popupRect.left = ImeGlobals.popupY + pxMargin;
		popupRect.right = ImeGlobals.popupOffset - pxMargin;
		int w244 = (int) ((Math.min(ImeGlobals.keyPosY, ImeGlobals.keyPosX)
					* ImeGlobals.touchDownTime / 100
					- ImeGlobals.scaleY * 4.0f) * 244.0f / 474.0f);
		rowUnit = (ImeGlobals.isLocked ? 96 : 100) * w244 / 244;
		rowGap = 55 * w244 / 244;
		bottomGap = 8 * w244 / 244;
		pageGap  = (int) (10 * ImeGlobals.scaleY);
		iconTopMargin = (int) (4 * ImeGlobals.scaleY);
		iconSize = (int) (24 * ImeGlobals.scaleY);
		itemSize = iconSize + iconTopMargin + marginTop;
		rowHeight = (int) (24 * ImeGlobals.scaleY);
		int textColor = ImeSettings.hasFlag32
			? CharStyle.dimColor(0xffffffff) : 0xffffffff;

		// Setup paint for icon name text.
		textPaint.setTextSize(marginTop);
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setTextAlign(Paint.Align.CENTER);
		slideDirection = 0;
		popupRect2 = new Rect();
	}

	/**
	 * Compute cell bounds of the menu items and decide whether the page
	 * hint is shown.
	 */
	@Override
	public final void onLayoutDone() {
		horizontalGap = (popupRect.width() - spacing * itemSize)
			/ (spacing + 1);
		verticalGap = (rowUnit - itemSize) / 3;
		cellBounds = new int[16 * 5];
		int posY = tileCount > 1 ? (2 * verticalGap + pageGap)
			: (2 * verticalGap);
		int bottom = posY + itemSize;

		// compute cellBounds for secondary row
		int ly = rowCount > 1 ? 2 * rowUnit : rowUnit + verticalGap;
		int y2 = (rowGap - rowHeight) / 2;
		int ly2 = tileCount > 1 ? ly + y2 + pageGap : ly + y2;
		int by = ly2 + rowHeight;
		int posX = popupRect.left + horizontalGap;

		// compute cellBounds for all items
		for (int col = 0, i = 0; col < itemsPerPage; col++ , i += 5) {
			int right = posX + itemSize;
			cellBounds[i + 0] = posX;
			cellBounds[i + 1] = posY;
			cellBounds[i + 2] = right;
			cellBounds[i + 3] = bottom;
			cellBounds[i + 4] = iconSize;
			if (col < spacing) { // Compute secondary row.
				cellBounds[i + 50 + 0] = posX;
				cellBounds[i + 50 + 1] = ly2;
				cellBounds[i + 50 + 2] = right;
				cellBounds[i + 50 + 3] = by;
				cellBounds[i + 50 + 4] = rowHeight;
			}
			col++;
			if (col == spacing) {
				posX = popupRect.left + horizontalGap;
				posY += rowUnit - verticalGap;
				bottom = posY + itemSize;
			} else {
				posX = right + horizontalGap;
			}
			col--;
		}
		pageHintPending = false;

		// Show the second page at most once a day as a hint.
		if (tileCount > 1 && selectedIndex == 0 ) {
			long current = System.currentTimeMillis();
			if (lastHintTime + 24 * 3600 * 1000L < current) {
				pageHintPending = true;
				lastHintTime = current;
				selectedIndex++;
			}
		}
	}

	/**
	 * Release icons, paints and layout data.
	 */
	@Override
	public final void clearResources() {
		if (iconSet != null) {
			iconSet.clean();
			iconSet = null;
		}
		primaryItems = null;
		secondaryItems = null;
		cellBounds = null;
		bitmapPaint = null;
		textPaint = null;
		hitRect = null;
		popupRect2 = null;
		tileBitmap = null;
		view.removeCallbacks(this);
	}

	@Override
	public final void run() {
		if (imeContext == null) {
			return;
		}
		tapCancelled = true;
		if (pressedIndex3 == -2) {
			tapCancelled = false;
			if (tileCount > 1 && selectedIndex == 1) {
				downTime = System.currentTimeMillis();
				slideDuration = 560;
				selectedIndex--;
				slideDirection = 1;
				view.postInvalidate();
				return;
			}
		}
		view.postDelayed(this, 200);
	}
}
