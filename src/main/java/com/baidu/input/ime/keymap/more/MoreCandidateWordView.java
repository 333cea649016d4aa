/*
 * Shows an expanded candidate panel in a PopupWindow and handles its touches, scrolling and skin
 * loading. setKeymapType picks a panel mode from the key state and creates the panel in
 * hKeyMapCand once per mode. It also reloads the skin when the resource path changes. Most other
 * methods index hKeyMapCand[bPage] without checking the array, so setKeymapType has to run first.
 * Touches feed a VelocityTracker, a fast enough release starts a Scroller fling, and each onPaint
 * calls continueScroll to apply the scroller's progress and then align the offset to a whole cell.
 * dismiss cancels pending callbacks, empties the frame layout and closes the popup.
 */
package com.baidu.input.ime.keymap.more;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.Scroller;

import com.baidu.KeyRegion;
import com.baidu.SkinTheme;
import com.baidu.input.ImeService;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.editor.ContactPickerDialog;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * 全键盘的候选词视图
 * 显示了符号候选的最多页。
 */
public final class MoreCandidateWordView extends AbsSoftView {
	/** 按下时是否打断了惯性滚动 */
	private boolean bScrollWasFlinging;

	/** 滚动器 */
	private Scroller mScroller;

	/** 当前面板的索引 */
	private byte bPage;

	/** 抬起时的纵向速度，决定滚动方向 */
	private int iFlingMode;

	/** touch事件的速率分析 */
	private VelocityTracker mVelocityTracker;

	/** 确定滚动的最小值 */
	private int minFlingVelocity;

	/** 上一次的滚动位置 */
	private int iLastScrollY = 0;
	
	/** 上次触摸的时间 */
	public int iLastTouchTime;
	/** 滚动条的隐藏任务是否已安排 */
	private boolean bScrollBarIdle = true;
	/** 各模式的面板 */
	private MoreKeymapPanel[] hKeyMapCand;

	/** 画笔 */
	private Paint hPaint = new Paint();

	/** 弹出视窗 */
	private PopupWindow hPopupWindow;

	/** IME的主服务 */
	private ImeService hIme;
	
	/** 停止滚动条的动画 */
	private final Runnable EndScrollBarAnimation = new Runnable() {
		// Posted 1500 ms after the panel first paints or after scrolling settles, so the scroll
		// bar stays visible briefly before this clears the panel's scrolling flag and redraws.
		@Override
		public final void run() {
			hKeyMapCand[bPage].setScrolling(false);
			update();
		}
	};
	
	/**
	 * Resource path of the skin last loaded into SkinTheme.skins[18]. setKeymapType reloads only
	 * when the new path differs, and cleanSkins sets it to null so the next call reloads.
	 */
	private String szSkinZip;
	/**
	 * 符号候选的附目录
	 */
	private MoreCandidateSublistView hSubList;

	/**
	 * 弹出窗口的布局
	 */
	private MoreViewFrameLayout hFrameLayout;

	/**
	 * 符号候选的构造函数
	 * 
	 * @param oIme
	 *            IME的主服务
	 */
	public MoreCandidateWordView(ImeService oIme) {
		super(oIme, (byte) 3);
		hIme = oIme;
		// editor later receives the word under the finger through setItem when a touch starts a
		// drag on a cell.
		editor = ContactPickerDialog.getInstance(oIme);
		// 布局对象
		hFrameLayout = new MoreViewFrameLayout(oIme);
		// 弹出窗口
		hPopupWindow = new PopupWindow(hFrameLayout);
		// POPUP窗口剪切功能是关闭
		hPopupWindow.setClippingEnabled(false);
		// 符号候选的附目录
		hSubList = new MoreCandidateSublistView(oIme);
		// 获取滚动器对象
		mScroller = new Scroller(oIme);
		// 最小的惯性滑动速度
		minFlingVelocity = ViewConfiguration.get(hIme).getScaledMinimumFlingVelocity();
		
		// Every assignment in this class writes 0 here, in dismiss and on each down and up.
		// onTouchEvent drops events whose masked time is less than 320 past this value.
		iLastTouchTime = 0;
	}
	
	@Override
	protected final boolean cantGoon(int iX, int iY) {
		return !holdState.isType4Playing();
	}
	
	/**
	 * 退出多页显示的状态
	 */
	public final void dismiss() {
		// Acts only while the popup is showing, so a second call does nothing.
		if (hPopupWindow.isShowing()) {
			holdState.setState((byte) 10, false);
			// Pending scroll-bar tasks are removed first, so they do not fire after the popup is
			// gone.
			removeCallbacks(stickScrollResetTask);
			removeCallbacks(EndScrollBarAnimation);
			// The frame drops its reference and children here, which lets the next show add this
			// view again, because addMoreView skips a view that still has a parent.
			hFrameLayout.onDismiss();
			
			hPopupWindow.update(0, 0);
			hPopupWindow.dismiss();
			release();
			iLastTouchTime = 0;
		}
	}
	
	/**
	 * 画布的事件
	 * 
	 * @param oCavans
	 *            画布
	 */
	@Override
	protected final void onPaint(Canvas oCavans) {
		// Nothing is painted while bit value 2 of the holdState flags is set;
		// MoreViewFrameLayout.draw makes the same test.
		if ((holdState.getFlags() & 2) != 0)
			return;
		
		// repaint records whether a scroll bar was just switched on, so the 1500 ms hide tasks are
		// posted only in that case.
		boolean repaint = false;
		
		if (isListNeedStick()) {
			setNeedStickScrollBar(true);
			repaint = true;
		}
		
		// On the first paint after setKeymapType the scroll bar is shown, unless the panel reports
		// being on its last page.
		if (firstLoad) {
			if (!hKeyMapCand[bPage].isLastPage()) {
				hKeyMapCand[bPage].setScrolling(true);
				repaint = true;
			}
		}

		if (repaint) {
			// Clearing firstLoad keeps later paints from posting the timers again.
			setFirstLoad(false);
			postDelayed(EndScrollBarAnimation, 1500);
			// The stick reset is not scheduled when pressCount is 3, the same case in which show
			// adds the emoji sublist.
			if (keyState.pressCount != 3) {
				postDelayed(stickScrollResetTask, 1500);
			}
		}
		
		// 符号候选的绘图
		hKeyMapCand[bPage].draw(oCavans, hPaint, 0);
		
		// While the base reports a scroll or scroll-back in progress, another frame is requested.
		// Otherwise the stick reset timer is restarted, so its 1500 ms count starts from the last
		// frame.
		if (needScroll() || needScrollBack()) {
			update();
		} else {
			if (needStickScrollBar()) {
				removeCallbacks(stickScrollResetTask);
				if (keyState.pressCount != 3) {
					postDelayed(stickScrollResetTask, 1500);
				}
			}
			holdState.setState((byte) 3, false);
		}
		
		// One step of any fling or snap runs per paint. Because continueScroll calls update, paint
		// and scroll drive each other until the offset is aligned.
		continueScroll();
		playMedia();

		if (ImeGlobals.gestureType > 0) {
			drawMiniCtrl(oCavans, hPaint, hKeyMapCand[bPage].getPanelHeight(), false);
		}
	}

	/** 符号候选的回调 */
	@Override
	protected final void onRelease() {
		hKeyMapCand[bPage].resetKeys();
	}

	/**
	 * 触摸事件的处理
	 * 
	 * @param oEvent
	 *            touch事件
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent oEvent) {
		// Every path returns true, so the event is always consumed, even before setKeymapType has
		// created a panel.
		if (holdState == null || hKeyMapCand == null || hKeyMapCand[bPage] == null)
			return true;
		
		// Any nonzero holdState flag blocks touch handling.
		if (holdState.getFlags() != 0) {
			return true;
		}
		
		// The action and coordinates come from pointerHandler. oEvent only feeds the
		// VelocityTracker and its history size.
		final int iAction = pointerHandler.action;
		
		//防止连按和错按
		int iCurrentTime = (int) (System.currentTimeMillis() & 0xffffff);
		// Times are the low 24 bits of the millisecond clock. An event closer than 320 to
		// iLastTouchTime is swallowed, and an UP in that window resets the stored time to 0.
		if(iCurrentTime - iLastTouchTime < 320) {
			if(iAction == MotionEvent.ACTION_UP) {
				iLastTouchTime = 0;
			}
			return true;
		}
		
		/* 当前的接触坐标 */
		final int iX = pointerHandler.getStartPoint(pointerHandler.pointerCount).x;
		final int iY = pointerHandler.getStartPoint(pointerHandler.pointerCount).y;
		
		/* 竖向滚动 */
		hKeyMapCand[bPage].scrollDir = 1;
		
		// DOWN and UP are handled explicitly; every other action, MOVE and CANCEL included, goes
		// to the default branch.
		switch (iAction) {
		case MotionEvent.ACTION_DOWN: {
			// Marking the scroll bar busy makes continueScroll post EndScrollBarAnimation once
			// when motion stops.
			bScrollBarIdle = false;
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			
			mVelocityTracker.addMovement(oEvent);
			hKeyMapCand[bPage].onTouchDown(iX, iY);
			// startMedia gets -1 when the touch landed in the candidate list, otherwise the
			// current key index.
			startMedia(hKeyMapCand[bPage].inCandidates ? -1 : hKeyMapCand[bPage].currentKey);
			
			// A touch during a fling stops it. The flag lets the UP treat the touch as a stop
			// gesture, so it skips onTouchUp unless the panel is at a scroll edge.
			bScrollWasFlinging = false;
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				bScrollWasFlinging = true;
			}
			
			holdState.setState((byte) 4, false);
			
			// In a dragging panel the cell under the finger is staged in editor and
			// candidateString before the delayed post. Otherwise hold-key handling starts, and UP
			// ends it with endHold.
			if (hKeyMapCand[bPage].dragging) {
				hKeyMapCand[bPage].onDragStart(iX, iY);
				hKeyMapCand[bPage].setTouchPoint(iX, iY);
				CoreString sWord = hKeyMapCand[bPage].getCellAtTouch();
				if (sWord != null) {
					editor.setItem(sWord);
					ImeGlobals.candidateString.copy(sWord);
					sendPending = true;
					// The view itself is the Runnable. It runs after an 800 ms hold unless an UP
					// first clears sendPending and removes the callback.
					postDelayed(this, 800);
				}
			} else {
				startHold(getHoldKey());
			}
			
			iLastTouchTime = 0;
			break;
		}
		
		case MotionEvent.ACTION_UP: {
			// An UP with no tracker, meaning no earlier DOWN or move reached this view, is
			// ignored.
			if (mVelocityTracker == null)
				return true;
			mVelocityTracker.addMovement(oEvent);
			// With 1000 the velocity is in pixels per second, the unit of minFlingVelocity.
			mVelocityTracker.computeCurrentVelocity(1000);
			// Only the sign and size of the Y velocity are kept. continueScroll reads the sign to
			// choose the direction in which scroller progress moves the panel.
			iFlingMode = (int) mVelocityTracker.getYVelocity();
			iLastScrollY = 0;
			sendPending = false;
			removeCallbacks(this);
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}

			hKeyMapCand[bPage].resetSelection();
			
			iLastTouchTime = 0;

			if (hKeyMapCand[bPage].dragging) {
				if (Math.abs(iFlingMode) > minFlingVelocity && 
					hKeyMapCand[bPage].canDrag(iX, iY)) {
					// A positive velocity (finger moving down) scrolls toward offset 0 and is
					// dropped when the offset is already 0. The Scroller always runs from 0 with a
					// positive speed, capped at two panel heights, and continueScroll turns its Y
					// into signed panel scrolling.
					if (iFlingMode > 0) {
						if (hKeyMapCand[bPage].getScrollOffset() == 0) {
							mScroller.abortAnimation();
						} else {
							if (ImeGlobals.featureFlags.readBoolean(1815)) {
								ImeGlobals.featureFlags.incrementSecondaryShort((short) 148);
							}
							mScroller.fling(0, 0, 0, iFlingMode, 0, 0, 0,
									2 * hKeyMapCand[bPage].getPanelHeight());
						}
					} else {
						// The offset runs from 0 down to minus the maximum, so -offset equal to
						// the maximum means the far end is already reached.
						if (-hKeyMapCand[bPage].getScrollOffset() ==
							hKeyMapCand[bPage].getMaxScrollOffset()) {
							mScroller.abortAnimation();
						} else {
							if (ImeGlobals.featureFlags.readBoolean(1815)) {
								ImeGlobals.featureFlags.incrementSecondaryShort((short) 150);
							}
							mScroller.fling(0, 0, 0, -iFlingMode, 0, 0, 0,
										2 * hKeyMapCand[bPage].getPanelHeight());
						}
					}
				} else {
					mScroller.abortAnimation();
				}
				
				// A release outside the drag area, or one that only stopped a fling away from the
				// scroll edge, resets the handwriting key and leaves without calling the panel's
				// onTouchUp.
				if (!hKeyMapCand[bPage].canDrag(iX, iY)
						|| (bScrollWasFlinging && !hKeyMapCand[bPage]
								.isAtScrollEdge())) {
					KeymapState.handwritingKey.reset();
					break;
				}
			} else {
				// Pairs with startHold in the DOWN branch for panels that are not dragging.
				endHold();
			}
			
			hKeyMapCand[bPage].onTouchUp(iX, iY);

			invalidate();
			break;
		}
		
		default: {
			// Leaving the draggable area clears sendPending without removing the delayed post,
			// which UP does only on release.
			if (!hKeyMapCand[bPage].canDrag(iX, iY)) {
				sendPending = false;
			}
			
			if (hKeyMapCand[bPage].dragging) {
				// While dragging, or while in the candidate list, the pending hide tasks are
				// cancelled so the bars stay visible.
				removeCallbacks(EndScrollBarAnimation);
			}

			if (hKeyMapCand[bPage].inCandidates) {
				removeCallbacks(stickScrollResetTask);
			}
			
			// A tracker is also created here, so a move that arrives without a DOWN still collects
			// velocity for the UP.
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mScroller.abortAnimation(); // 停止滚动
			mVelocityTracker.addMovement(oEvent);
			hKeyMapCand[bPage].onTouchMove(iX, iY, oEvent.getHistorySize());

			hKeyMapCand[bPage].resetSelection();
			
			// currentKey > 0 excludes index 0 as well as negative values. Only a key whose
			// keyIndex matches both masked parts sends the event and starts a drag from the
			// current point.
			if (hKeyMapCand[bPage].currentKey > 0) {
				KeyRegion oKey = hKeyMapCand[bPage].keys[hKeyMapCand[bPage].currentKey];
				if (oKey != null) {
					int iHighByte = oKey.keyIndex & 0x00ff0000;
					int iLowByte = oKey.keyIndex & 0x0000ffff;

					if (iHighByte == 0x000f0000 && iLowByte == 0x37) {
						ImeGlobals.notifyEvent3((byte) 10, (byte) 1, (byte) -73);
						hKeyMapCand[bPage].onDragStart(iX, iY);
					}
				}
			}
			break;
		}
		} // switch

		// Runs after each switch branch, including the UP that breaks early. The early returns
		// above skip it.
		controller.update();
		return true;
	}

	/** 弹出窗口是否显示中 */
	public final boolean isShowing() {
		return hPopupWindow.isShowing();
	}

	/**
	 * 符号候选的呈现
	 * 
	 * @param oView
	 *            UI有视图
	 */
	public final void show(View oView) {
		// 计算弹出窗口的位置
		layoutPopupRects();
		
		// 添加视图
		hFrameLayout.addMoreView(this);
		// When pressCount is 3, the sublist is initialised and added after this view. It uses
		// popupHeight, while this view has rowHeight plus a top margin of popupX.
		if (keyState.pressCount == 3) {
			hSubList.init(subList, this, controller);
			hSubList.show(oView);
			hFrameLayout.addEmojiList(hSubList);
		}
		
		// The popup is placed only when the anchor is attached and visible. showAtLocation runs
		// only on the first show; update runs every time, so a changed popupHeight or colWidth
		// takes effect.
		if (oView != null && oView.getWindowToken() != null && oView.isShown()) {
			int iPopupY = 0 - ImeGlobals.popupHeight;
			if (!hPopupWindow.isShowing()) {
				hPopupWindow.showAtLocation(oView, 0, 0, iPopupY);
			}
			hPopupWindow.update(oView, 0, iPopupY, ImeGlobals.colWidth, ImeGlobals.popupHeight);
			
			if (hIme.screenLayerManager != null) {
				hIme.screenLayerManager.restart();
			}
		}

		// active is set even when the anchor was not shown and the popup was not placed.
		active = true;
	}

	/**
	 * 符号候选的呈现位置调整
	 * 
	 * @param oView
	 *            UI有视图
	 */
	public final void update(View oView) {
		// Only moves and resizes a popup that is already showing; it never shows it.
		if (oView != null && oView.getWindowToken() != null && oView.isShown()) {
			int iPopupY = 0 - ImeGlobals.popupHeight;
			if (hPopupWindow.isShowing()) {
				hPopupWindow.update(oView, 0, iPopupY,
						ImeGlobals.colWidth, ImeGlobals.popupHeight);
			}
		}
	}

	/** 符号候选的Redraw */
	public final void update() {
		// The frame layout is invalidated rather than this view. postInvalidate may be called from
		// any thread.
		if (hFrameLayout != null)
			hFrameLayout.postInvalidate();
	}

	/** 复制第一个候选词 */
	public final void copyFirstWord() {
		// Copies the cell at the panel's center into candidateString.
		if (hKeyMapCand[bPage] != null)
			ImeGlobals.candidateString.copy(hKeyMapCand[bPage].getCellAtCenter());
	}
	/**
	 * 长按的键
	 */
	@Override
	protected final KeyRegion getHoldKey() {
		if (hKeyMapCand[bPage] != null)
			return hKeyMapCand[bPage].getCurrentRegion();
		else
			return null;
	}

	/**
	 * 当前的面板
	 */
	public final MoreKeymapPanel getKeyMapCand() {
		if (hKeyMapCand[bPage] != null)
			return hKeyMapCand[bPage];
		else
			return null;
	}
	
	/** 清除皮肤 */
	public final void cleanSkins() {
		// Clearing szSkinZip forces the next setKeymapType to reload the skin, even for the same
		// path.
		if (hKeyMapCand != null && hKeyMapCand[bPage] != null) {
			hKeyMapCand[bPage].clean();
			MoreKeymapPanel.invalidateCache();
			szSkinZip = null;
		}
	}

	/** 符号面板选中第一个列表 */
	public final void switchSym() {
		// Always targets panel slot 1, the slot setKeymapType fills with a ToggleKeymapPanel, not
		// the current page.
		hKeyMapCand[1].onCandidateSelected(0);
	}
	
	/** 更换现在的附目录 */
	public final void switchSymList() {
		// Uses selectionStart, the same value setKeymapType maps to modes 5 to 9 when pressCount
		// is 3.
		hKeyMapCand[bPage].onCandidateSelected(ImeGlobals.selectionStart);
	}

	/**
	 * 重置大小
	 */
	public final void resetSize() {
		if (candidateState != null) {
			candidateState.displayLimit = 1;
			candidateState.buildDisplayOrder();
		}
		
		if (hKeyMapCand[bPage] != null) {
			hKeyMapCand[bPage].resetSize();
		}
	}
	
	/** 设置保持标志 */
	public final void setKeepFlag() {
		if (hKeyMapCand[bPage] != null) {
			hKeyMapCand[bPage].onLayoutChanged(true);
		}
	}

	/** 清除按下效果 */
	public final void releasePressedEffect() {
		if (hKeyMapCand[bPage] != null) {
			hKeyMapCand[bPage].resetSelection();
			hKeyMapCand[bPage].clearCurrent();
			if (KeymapState.handwritingKey != null)
				KeymapState.handwritingKey.reset();
		}
	}

	/** 根据键盘跳转后进行符号候选切换 */
	public final void setKeymapType(String szSrc) {
		holdState.keyCode = 18;
		// Mode stays 4 unless no word is being composed. Then pressCount 2 gives mode 1;
		// pressCount 3 maps selectionStart 0, 1, 2, 3 to 8, 9, 6, 5 and anything else to 7; and
		// otherwise keyCode 17 gives 3 and keyCodes 33–35, 38 and 39 give 2. For example,
		// pressCount 3 with selectionStart 2 yields mode 6.
		int iMode = 4;
		if (ImeGlobals.currentWord == null) {
			switch (keyState.pressCount) {
			case 2:
				iMode = 1;
				holdState.keyCode = 14;
				break;

			case 3:
				switch (ImeGlobals.selectionStart) {
				case 0:
					iMode = 8;
					break;

				case 1:
					iMode = 9;
					break;

				case 2:
					iMode = 6;
					break;

				case 3:
					iMode = 5;
					break;

				default:
					iMode = 7;
					break;
				}
				break;

			default:
				switch (keyState.keyCode) {
				case 17:
					iMode = 3;
					break;

				case 33:
				case 34:
				case 35:
				case 38:
				case 39:
					iMode = 2;
					break;

				default:
					break;
				}
			}
		}
		// bPage is switched before the panel for that mode is known to exist; the code below
		// creates it if needed.
		bPage = (byte) iMode;

		// Ten slots fit every mode from 1 to 9. Panels are cached per mode and reused on later
		// calls.
		if (hKeyMapCand == null)
			hKeyMapCand = new MoreKeymapPanel[10];

		// Modes 5 to 9 get a grid panel, mode 1 a toggle panel, and modes 2 to 4 a text cell
		// panel.
		if (hKeyMapCand[iMode] == null) {
			switch (iMode) {
			case 1:
				hKeyMapCand[iMode] = new ToggleKeymapPanel(hIme);
				break;
				
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				hKeyMapCand[iMode] = new GridKeymapPanel();
				break;

			default:
				hKeyMapCand[iMode] = new TextCellPainter();
				break;
			}
		}

		hKeyMapCand[iMode].layoutId = 18;
		hKeyMapCand[iMode].mode = (byte) iMode;
		final String szZipName = ResourceStrings2.buildResourcePath(szSrc, false);
		
		// Skin slot 18 is reloaded when the path changed or a gesture type is active. An existing
		// SkinTheme is cleaned and reused; otherwise a new one is created and stored.
		if (!szZipName.equals(szSkinZip) || ImeGlobals.gestureType > 0) {
			SkinTheme oSkin = SkinTheme.skins[18];
			if (oSkin != null) {
				oSkin.clean();
				oSkin.loadSkin((byte) 18, szZipName, true);
			} else {
				oSkin = new SkinTheme();
				oSkin.loadSkin((byte) 18, szZipName, true);
				SkinTheme.skins[18] = oSkin;
			}
			szSkinZip = szZipName;
		}
		// Skin parts are rebound and the panel initialised on every call, even when the skin was
		// not reloaded.
		hKeyMapCand[iMode].bindSkinParts();
		hKeyMapCand[iMode].init();
		
		// firstLoad makes the next onPaint show the scroll bar briefly.
		setFirstLoad(true);
		
		controller.reset();
		
		// This view and its controller both take the new panel's candidateList as their sublist.
		setSublist(hKeyMapCand[bPage].candidateList);
		controller.setSublist(hKeyMapCand[bPage].candidateList);
		
		// Stops any fling left over from the previous mode, so continueScroll does not apply it to
		// the new panel.
		mScroller.abortAnimation();
		
		subListFlag = false;

		// An idle scroll bar means the next settled scroll does not post another hide task.
		bScrollBarIdle = true;
		
		if (hasSubList)
			subList.reset();
	}

	/** 附目录选中的标签 */
	public final String getSelectedLabel() {
		return hKeyMapCand[bPage].candidateList.getSelectedLabel();
	}

	/** 符号候选的滚动条目状态初期化 */
	public final void initPageScrollBar() {
		hKeyMapCand[bPage].initScrollThumb();
	}
	
	/** 关闭附目录显示 */
	public final void closeDialog() {
		if (hSubList != null) {
			hSubList.closeDialog();
		}
	}
	
	public final void setListItems(String[] strs) {
		if (hKeyMapCand[bPage] != null) {
			hKeyMapCand[bPage].setListItems(strs);
		}
	}
	
	public final void resetMoreEmoji() {
		// Same mapping as the pressCount 3 case of setKeymapType. A one-character value 0, 1, 2 or
		// 3 gives 8, 9, 6 or 5; other digits, or longer values (which turn into -1), keep 7.
		int mode = 7;
		String emojiMode = ImeGlobals.syncHelper.emojiKeys.get(ImeGlobals.syncState);
		switch (emojiMode.length() <= 0x01 ? Integer.valueOf(emojiMode) : -1) {
		case 0:
			mode = 8;
			break;
		case 1:
			mode = 9;
			break;
		case 2:
			mode = 6;
			break;
		case 3:
			mode = 5;
			break;
		}
		// Changes the mode of the current panel object in place rather than switching bPage, so
		// the panel class chosen earlier stays.
		hKeyMapCand[bPage].mode = (byte) mode;
		hKeyMapCand[bPage].refresh();
		hKeyMapCand[bPage].resetSize();
	}
	
	public final void sendTouchEvent(MotionEvent event) {
		// Called by MoreViewFrameLayout for touches it did not consume. They reach the IME's
		// candidate view only in holdState mode 2.
		if (holdState.mode == 2) {
			controller.ime.candidateView.dispatchTouchEvent(event);
		}
	}
	
	private void continueScroll() {
		// computeScrollOffset advances the Scroller. Its Y grows from 0, and only the change since
		// iLastScrollY is applied, in the direction given by the sign of iFlingMode.
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			if (iLastScrollY != y) {
				// While moving, the hide task is cancelled and the bar marked busy, so one hide is
				// posted when motion stops.
				removeCallbacks(EndScrollBarAnimation);
				bScrollBarIdle = false;
				
				holdState.setState((byte) 4, true);
				if (iFlingMode > 0) {
					hKeyMapCand[bPage].scrollBy(y - iLastScrollY);
				} else {
					hKeyMapCand[bPage].scrollBy(iLastScrollY - y);
				}
				
				update();
				iLastScrollY = y;
			} else {
				// Once Y stops changing, the leftover within a cell decides the next step. With
				// cell height 40 and offset -90, -(-90) % 40 gives a remainder of 10.
				int iRemainder = -hKeyMapCand[bPage].getScrollOffset()
						% hKeyMapCand[bPage].getCellHeight();
				if (iRemainder == 0) {
					holdState.setState((byte) 4, false);
					mScroller.abortAnimation();
					if (!bScrollBarIdle) {
						postDelayed(EndScrollBarAnimation, 1500);
						bScrollBarIdle = true;
					}
				} else {
					// At Y 0 the remainder is closed in one jump. In the example, iFlingMode > 0
					// scrolls by 10 to offset -80; otherwise it scrolls by -30 to -120.
					if (y == 0) {
						if (iFlingMode > 0) {
							hKeyMapCand[bPage].scrollBy(iRemainder);
						} else {
							hKeyMapCand[bPage].scrollBy(-(hKeyMapCand[bPage]
									.getCellHeight() - iRemainder));
						}
						
						update();
						mScroller.abortAnimation();
					} else {
						snapScrollToPage();
					}
				}
			}
		} else {
			// A finished Scroller hands over to snapScrollToPage, which starts an alignment scroll
			// or lets the state settle.
			snapScrollToPage();
		}
	}

	/** 滚动到整行的位置 */
	private void snapScrollToPage() {
		// Only a view type of 3 snaps; for other types the offset and state are left as they are.
		if (viewType == 3) {
			int iRemainder = -hKeyMapCand[bPage].getScrollOffset()
					% hKeyMapCand[bPage].getCellHeight();
			// Alignment reuses the fling path: the Scroller runs from 0 to the remainder, or to
			// cell height minus it, over 500 ms. With cell height 50 and offset -120 (remainder
			// 20), iFlingMode > 0 ends at -100 and otherwise at -150.
			if (iRemainder != 0) {
				if (iFlingMode > 0) {
					mScroller.startScroll(0, 0, 0, iRemainder, 500);
				} else {
					mScroller.startScroll(0, 0, 0, hKeyMapCand[bPage]
							.getCellHeight() - iRemainder, 500);
				}
				
				// The new scroll starts at 0, so resetting iLastScrollY makes continueScroll's
				// first delta correct.
				iLastScrollY = 0;
				update();
			} else {
				holdState.setState((byte) 4, false);
				mScroller.abortAnimation();
				if (!bScrollBarIdle) {
					postDelayed(EndScrollBarAnimation, 1500);
					bScrollBarIdle = true;
				}
			}
		}
	}
	
	public final void pageDown() {
		// -1 makes continueScroll move the offset toward its negative limit by one panel height
		// over 500 ms; pageUp uses +1 for the opposite direction.
		iFlingMode = -1;
		iLastScrollY = 0;
		mScroller.startScroll(0, 0, 0, hKeyMapCand[bPage].getPanelHeight(), 500);
		update();
	}
	
	public final void pageUp() {
		iFlingMode = 1;
		iLastScrollY = 0;
		mScroller.startScroll(0, 0, 0, hKeyMapCand[bPage].getPanelHeight(), 500);
		update();
	}

	public final void cleanSelected_FocusCellIndex() {
	    if (hKeyMapCand[bPage] == null) {
            return;
        }
	    if (hKeyMapCand[bPage].candidateList != null) {
	        hKeyMapCand[bPage].candidateList.clearSelection();
	        hKeyMapCand[bPage].candidateList.clearPressed();
        }
	}
	
	/** 计算弹出窗口的位置和大小 */
	private void layoutPopupRects() {
		// In holdState mode 2, popupWidth is replaced by rowHeight before the height check below.
		if (holdState.mode == 2) {
			ImeGlobals.popupWidth = ImeGlobals.rowHeight;
		}
		
		// With pressCount 3, safeRect copies the panel's hit rect and candidateRect copies the
		// sublist bounds; both are created on first use.
		if (keyState.pressCount == 3) {
			if (ImeGlobals.safeRect == null) {
				ImeGlobals.safeRect = new Rect();
			}
			ImeGlobals.safeRect.set(hKeyMapCand[bPage].getHitRect());
			if (ImeGlobals.candidateRect == null) {
				ImeGlobals.candidateRect = new Rect();
			}
			if (subList != null) {
				ImeGlobals.candidateRect.set(subList.bounds);
			}
		}
		
		// The amount by which popupWidth plus candidateCount exceeds rowHeight becomes popupX and
		// is added to the popup height. Example: rowHeight 300, popupWidth 280 and candidateCount
		// 40 give 20, so popupX is 20 and popupHeight 320. show computes this before addMoreView
		// reads popupX as the top margin.
		if (ImeGlobals.popupWidth + ImeGlobals.candidateCount > ImeGlobals.rowHeight) {
			int iDY = ImeGlobals.popupWidth + ImeGlobals.candidateCount 
					- ImeGlobals.rowHeight;
			ImeGlobals.popupX = (short) iDY;
			ImeGlobals.popupHeight = (short) (ImeGlobals.rowHeight + iDY);
			
			// Both rects move down by the same excess, except candidateRect in holdState mode 2.
			if (keyState.pressCount == 3) {
				if (holdState.mode != 2) {
					ImeGlobals.candidateRect.offset(0, iDY);
				}
				ImeGlobals.safeRect.offset(0, iDY);
			}
		} else {
			ImeGlobals.popupX = 0;
			ImeGlobals.popupHeight = ImeGlobals.rowHeight;
		}
	}
}
