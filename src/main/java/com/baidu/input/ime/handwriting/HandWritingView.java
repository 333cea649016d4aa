/*
 * Hosts a touch overlay in a PopupWindow over the soft keyboard and candidate strip, and on each
 * ACTION_DOWN decides whether the touch becomes a handwriting stroke drawn through
 * HandWritingPainter or is forwarded to the candidate bar, candidate view, keyboard or root view
 * with shifted coordinates. The fields actionState, isMoving, curSect and drawState carry that
 * decision across the later move and up events. showPopWin(mode, true) must run first: it calls
 * init, whose layoutRegions sets ready, and until then draw, onTouchEvent and run do nothing.
 * run() is posted with a delay to finish word-picker taps and mode switches, and clean() releases
 * everything and leaves the view unusable.
 */
package com.baidu.input.ime.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.KeyRegion;
import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements DrawerHost so a HandwritingDrawer can attach itself through updateSize and detach
 * through removeDrawer, and Runnable so the view can post itself for the delayed follow-up work in
 * run().
 */
public final class HandWritingView extends View implements HandwritingDrawer.DrawerHost, Runnable {

	/**
	 * Mode byte given to init; modes 2 (PyChWords) and 4 (EnCh) split the area at touchBottom,
	 * while modes 1 and 3 use regionRects for hit testing.
	 */
	private byte inputMode;
	
	/**
	 * Area where hintBitmap is drawn; it has zero size unless layoutRegions places a dash hint in
	 * PyChWords mode, and a DOWN inside it with no pending points starts a stroke at once.
	 */
	private Rect hintRect;
	private Bitmap hintBitmap;
	
	/**
	 * Filled with the content size by updateSize and moved vertically on every draw; init zeroes
	 * it except in modes 2 and 4 with flag 38, so a size reported earlier by the drawer survives.
	 */
	private Rect swipeRect;
	
	/**
	 * Cached size of hintBitmap, which layoutRegions uses to place hintRect in the bottom right
	 * corner above touchBottom.
	 */
	private int hintWidth;
	private int hintHeight;
	/**
	 * Left arrow bitmap and its 180 degree rotated copy; both are decoded once and reused, and the
	 * copy is right-aligned at keyPosX.
	 */
	private Bitmap arrowBitmap;
	private Rect arrowRect;
	private Rect flippedArrowRect;
	private Bitmap flippedArrowBitmap;

	/* ---- 持有的对象、依赖注入、callback ---- */
	private ImeService imeService;
	private ImeController imeController;
	private HandWritingPainter eventHandler;
	
	/**
	 * Mode 1 only: rectangles where a touch inside a region still counts as a tap; a touch outside
	 * them becomes a stroke right away.
	 */
	private List<Rect> activeRects;
	/**
	 * Up to four hit regions filled contiguously from index 0; regionAt returns the first index
	 * whose rect contains the point.
	 */
	private Rect[] regionRects;
	
	/**
	 * Window that hosts this view; it also serves as the lock for the delayed re-show runnables,
	 * and it is null after clean().
	 */
	private PopupWindow popupWindow;
	private HandwritingDrawer drawer;

	/**
	 * Used both to paint the hint text into hintBitmap and as the paint for every bitmap drawn in
	 * draw().
	 */
	private Paint textPaint;
	private Paint overlayPaint;

	/**
	 * Mode 3 only: bounds of one keyboard key shifted down by viewWidth; touches inside it never
	 * count as a region hit.
	 */
	private Rect symbolRect;

	/* ---- 初始化：构造函数、init() ---- */

	public HandWritingView(Context context) {
		super(context);
		// The context must be the ImeService itself, or the cast throws ClassCastException.
		imeService = (ImeService)context;
		imeController = imeService.imeController;
		eventHandler = new HandWritingPainter(this, imeService, imeController);

		textPaint = new Paint();
		overlayPaint = new Paint();
		hintRect = new Rect();
		arrowRect = new Rect();
		flippedArrowRect = new Rect();
		swipeRect = new Rect();
		ready = false;
		regionRects = new Rect[4];

		popupWindow = new PopupWindow(this);
		// With clipping disabled the window may extend beyond the screen edges, which the negative
		// y offsets in showPopWin rely on.
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setClippingEnabled(false);
	}
	
	/**
	 * Resets per-mode state; showPopWin calls it when its second argument is true. The arrow
	 * widths must be set before layoutRegions, because layoutRegions positions the arrows
	 * vertically only when arrowRect.width() is positive.
	 */
	private final void init(byte inputMode) {
		this.inputMode = inputMode;
		eventHandler.init(inputMode);
		touchBottom = 0;
		stopWordBuilding = false;
		touching = false;
		hintRect.set(0, 0, 0, 0);
		if (((this.inputMode != PyChWords) && (this.inputMode != EnCh))
			|| (!ImeGlobals.configFlags[38])) {
			swipeRect.set(0, 0, 0, 0);
		}
		arrowRect.set(0, 0, 0, 0);
		flippedArrowRect.set(0, 0, 0, 0);
		// Arrows appear only in PyChWords mode with arrowCtrl on: the left arrow starts at x 0 and
		// the flipped one ends at keyPosX, and their tops and bottoms are filled in later by
		// layoutRegions.
		if (ImeSettings.arrowCtrl && (this.inputMode == PyChWords)) {
			if (arrowBitmap == null) {
				arrowBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.full_arrowl);
				Matrix matrix = new Matrix();
				matrix.postRotate(180f);
                flippedArrowBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0
					, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix
					, true);
			}
			arrowRect.right = arrowBitmap.getWidth();
			flippedArrowRect.right = ImeGlobals.keyPosX;
			flippedArrowRect.left = flippedArrowRect.right
				- flippedArrowBitmap.getWidth();
		}
		isMoving = false;
		modeSwitchFlag = false;
		actionState = AsNone;
		curSect = InNone;
		// Redraw threshold during a stroke, for example 16 pixels at density 2; the byte cast
		// wraps once the product passes 127.
		adjustSize = (byte)(8 * ImeGlobals.screenDensity);
		setAdjustSizeByScale(6);
		layoutRegions();
		// Clears any stroke points left over from the previous mode, after the regions are laid
		// out.
		eventHandler.resetBuffers(true);
	}

	/* ---- 绘制：draw()、加载资源 ---- */
	
	private final void loadHintIfCP() {
    	int hintWidth = (ImeGlobals.keyPosX >> 1);
		int hintHeight = ((ImeGlobals.keyPosY - ImeGlobals.popupWidth)
			- ((int)(25F * ImeGlobals.screenDensity)) - ImeGlobals.viewWidth)
			>> 1;

		this.hintWidth = hintWidth;
		this.hintHeight = hintHeight;
		hintBitmap = Bitmap.createBitmap(hintWidth, hintHeight
	    	, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(this.hintBitmap);

		textPaint.setColor(0xFF484848);
		float textSize = ImeGlobals.scaleY * 16F;
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setAntiAlias(false);
		textPaint.setPathEffect(new DashPathEffect(new float[] { 5F, 5F, 5F
			, 5F }, 1));
		// The bottom edge is drawn at hintHeight - 1 so that it stays inside the bitmap.
		canvas.drawRect(0.0F, 0.0F, hintWidth, hintHeight - 1, textPaint);
		textPaint.setPathEffect(null);
	    textPaint.setAntiAlias(true);
	    textPaint.setStyle(android.graphics.Paint.Style.FILL);
	    final int middle = hintWidth >> 1;
	    final int yStart = hintHeight >> 1;
	    // Lines are spaced by the text size plus one, and the first baseline sits at the vertical
	    // middle, so the lines extend downward from the centre.
	    final int yInterval = (int)(textPaint.getTextSize()) + 1;

	    int y = yStart;
        if ((ImeSettings.hwDashRange & 0x03) != 0) {
        	canvas.drawText("a b c", middle, y, textPaint);
        }
        y += yInterval;
        if ((ImeSettings.hwDashRange & 0x04) != 0) {
        	canvas.drawText("1 2 3", middle, y, textPaint);
        }
        y += yInterval;
        if ((ImeSettings.hwDashRange & 0x78) != 0) {
        	canvas.drawText(". ! ?", middle, y, textPaint);
        }
	}

	@Override
	public final void draw(Canvas canvas) {
		// resize() sets resChanged, so touchBottom is recomputed here on the next frame. In EnCh
		// symbol mode touchSlop is subtracted, which moves the boundary up by the extra band that
		// dispatchTouchToTarget later hands to the bar view.
		if (resChanged) {
			resChanged = false;
			if ((inputMode == EnCh) && (ImeGlobals.keyPosY > 0)
				&& (ImeGlobals.popupWidth > 0)) {
				touchBottom = (short)(ImeGlobals.keyPosY - ImeGlobals.popupWidth
					- ImeGlobals.viewWidth);
				if (ImeService.inputHelper.symbolMode && (ImeGlobals.touchSlop > 0)) {
					touchBottom -= ImeGlobals.touchSlop;
				}
			}
		}

		if (!ready) {
			return;
		}

		// drawState holds AsExit for exactly one frame, which clears the canvas and then returns
		// to AsNone. AsDrawStroke draws the mode 1 keyboard overlay at alpha 102, about 40
		// percent, on every frame until it is reset.
		switch (drawState) {
		case AsNone:
			break;
		case AsExit:
			drawState = AsNone;
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			break;
		case AsDrawStroke:
			if ((inputMode != 1) || (imeService == null)
				|| (imeService.softKeyboard == null)) {
				break;
			}
			if (imeService.softKeyboard.currentKeymap == null) {
				break;
			}

			overlayPaint.reset();
			overlayPaint.setAlpha(102);
			imeService.softKeyboard.currentKeymap.drawOverlay(canvas, overlayPaint, null, false);
			break;
		default:
			break;
		}

		// hintRect is null only after clean(), so this stops drawing on a released view.
		if (hintRect == null) {
			return;
		}

		// Dims the handwriting area above the key rows with translucent white in PyChWords mode,
		// and in EnCh mode unless flag 1 is set.
		if ((inputMode == PyChWords)
			|| ((inputMode == EnCh) && (!ImeGlobals.configFlags[1]))) {
			overlayPaint.reset();
			overlayPaint.setColor(0x38FFFFFF);
			int keyHeight = ImeGlobals.keyPosY - ImeGlobals.popupWidth
				- ImeGlobals.viewWidth;
			canvas.drawRect(0f, 0f, ImeGlobals.keyPosX, keyHeight, overlayPaint);
		}
		if ((hintBitmap != null) && (hintRect.width() > 0)) {
			canvas.drawBitmap(hintBitmap, hintRect.left, hintRect.top, textPaint);
		}
		// arrowRect gets a height only from layoutRegions in arrow mode, so both arrows are drawn
		// together or not at all.
		if ((arrowRect != null) && (arrowRect.height() > 0)) {
			canvas.drawBitmap(arrowBitmap, arrowRect.left, arrowRect.top
				, textPaint);
			canvas.drawBitmap(flippedArrowBitmap, flippedArrowRect.left
				, flippedArrowRect.top, textPaint);
		}
		if (((inputMode == EnCh) || (inputMode == PyChWords))
				&& (ImeGlobals.configFlags[38]) && (drawer != null)
				&& (swipeRect != null) && (!swipeRect.isEmpty())) {
			// With flag 39 the swipe area sits directly above touchBottom; otherwise it sits one
			// row height above keyPosY.
			if (ImeGlobals.configFlags[39]) {
				swipeRect.offsetTo(0, touchBottom - swipeRect.height());
			} else {
				swipeRect.offsetTo(0, ImeGlobals.keyPosY - ImeGlobals.rowHeight);
			}
			drawer.draw(canvas, swipeRect);
		}
		// The painter's stroke buffer is drawn last, so the ink stays on top of the hint, arrows
		// and swipe area.
		eventHandler.drawBuffer(canvas);
	}

	public final HandWritingPainter getEventHandler() {
		return eventHandler;
	}

	@Override
	public void removeDrawer(HandwritingDrawer drawer) {
		// Only the drawer currently attached is cleared, so a stale drawer detaching cannot drop a
		// newer one.
		if (this.drawer == drawer) {
			this.drawer = null;
		}
	}

	@Override
	public void updateSize(HandwritingDrawer drawer) {
		this.drawer = drawer;
		// The drawer writes its size into swipeRect; draw() sets the position.
		drawer.getContentSize(swipeRect);
	}

	@Override
	public View getView() {
		return this;
	}

	/* ---- 事件处理：触摸、run()、输入分发 ---- */

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Events that arrive before init, after clean() or during a pending reset are consumed
		// without effect, because the method always returns true.
		if (ready) {
			if (ImeGlobals.isPendingReset) {
				return true;
			}
			// 键位弹窗显示时只复位笔迹与按键状态
			if ((ImeGlobals.keymapPopup != null)
				&& (ImeGlobals.keymapPopup.isShowing())) {
				eventHandler.resetBuffers(true);
		        commitStroke();
				return true;
			}
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			
			// While no stroke is in progress, the drawer sees every event before this view
			// classifies it.
			if (!isMoving && ImeGlobals.configFlags[38] && drawer != null) {
				drawer.onTouchEvent(event);
			}
			switch (action) {
			// DOWN is classified in this order: continue a stroke, the swipe area, the arrows,
			// region or forwarded taps below touchBottom, the word picker above it, and a direct
			// stroke start inside the hint area when no points are pending.
			case MotionEvent.ACTION_DOWN:
				eventHandler.pauseRefresh();
				if (isMoving) {
					eventHandler.drawEvent(event);
					eventHandler.clearEvents();
				} else if ((swipeRect != null) && (!swipeRect.isEmpty()) && (swipeRect.contains(x, y))) {
						isMoving = false;
						actionState = AsDrawer;
						eventHandler.drawEvent(event);
						eventHandler.clearEvents();
						// Inside the swipe area a move must exceed 12 * density before it turns
						// into a stroke.
						setAdjustSizeByScale(12);
				} else if (!eventHandler.isPointsEmpty() || !hintRect.contains(x, y)) {
					if (arrowRect.contains(x, y) || flippedArrowRect.contains(x, y)) {
						isMoving = false;
						// arrowRect is tested first, so a point inside both arrow rects counts as
						// the left arrow; the key itself is sent on UP.
						actionState = !arrowRect.contains(x, y)
							? AsRArrow
							: AsLArrow;
						eventHandler.clearEvents();
					} else if ((inputMode != EnCh && inputMode != PyChWords)
						|| touchBottom <= 0
						|| y >= touchBottom) {
						final int idx = regionAt(x, y);
						boolean inRegion;
						if (inputMode == 3) {
							if (ImeGlobals.configFlags[4] || (idx < 0)) {
								inRegion = false;
							} else {
								// In mode 3 each region gets a larger tap threshold: index 0 gives
								// 6 * density and index 3 gives 15 * density.
								setAdjustSizeByScale((idx * 3) + 6);
								inRegion = true;
							}
						} else if ((inputMode != 1) || (idx < 0)) {
							inRegion = false;
						} else {
							int scale = 15;
							// In mode 1 a touch inside a region but outside every active rect
							// starts a stroke immediately, with a zero threshold and the keyboard
							// overlay, after finishing current input when vibration is on and the
							// hold time has passed.
							if (!isInActiveRects(x, y)) {
								if (ImeGlobals.isVibrateOn && !eventHandler.isWithinHoldTime()) {
									imeController.finishInput();
								}
								isMoving = true;
								drawState = AsDrawStroke;
								postInvalidate();
								scale = 0;
							}
							setAdjustSizeByScale(scale);
							inRegion = true;
						}
						// AsGesture keeps the DOWN in the painter so that a later move can turn it
						// into a stroke; AsIgnore discards it and only forwards events.
						if (inRegion) {
							actionState = AsGesture;
							eventHandler.drawEvent(event);
						} else {
							eventHandler.clearEvents();
							actionState = AsIgnore;
						}
						if (!isMoving) {
							// A forwarded DOWN also chooses curSect, which routes every later
							// event of this touch.
							dispatchTouchToTarget(x, y, action);
						}
					} else {
						// A DOWN in the word picker area above touchBottom after the hold time
						// first finishes the previous input, committing currentWord in EnCh mode
						// with vibration on. The event is then recorded, to be replayed on a move
						// or sent to the root view on UP.
						if (!eventHandler.isWithinHoldTime()) {
							if (ImeGlobals.isDictLoaded || ImeGlobals.configFlags[4] || ImeGlobals.isVibrateOn) {
								if ((inputMode == EnCh) && ImeGlobals.isVibrateOn
									&& (ImeGlobals.currentWord != null)) {
									imeController.commitText(ImeGlobals.currentWord);
								}
								imeController.finishInput();
							}
							imeController.cancelPending();
							imeController.update();
						}
						eventHandler.recordEvent(event);
						actionState = AsWordPicker;
					}
				} else {
					if (ImeGlobals.isVibrateOn) {
						imeController.finishInput();
					}
					isMoving = true;
					actionState = AsNone;
					eventHandler.drawEvent(event);
					eventHandler.clearEvents();
				}
				modeSwitchFlag = false;
				stopWordBuilding = false;
				eventHandler.addPoint(x, y);
				// The DOWN point is the origin for the tap-versus-stroke distance test and for the
				// synthetic DOWN replayed when the stroke buffer is cleared.
				handRef = x;
				frameRef = y;
				touching = true;
				eventHandler.resetState();
				return true;
			case MotionEvent.ACTION_UP:
				
				touching = false;
				
				// When a stroke ends, the points are flushed with hintRect and painter refresh,
				// paused at DOWN, resumes. The early return skips resetBuffers, so the stroke's
				// points are kept.
				if (isMoving) {
					eventHandler.addPoint(x, y);
					eventHandler.drawEvent(event);
					eventHandler.flushAppend(hintRect);
					eventHandler.resumeRefresh();
					eventHandler.clearEvents();
					return true;
				} else {
					if (actionState == AsDrawer) {
						eventHandler.clearEvents();
					} else if (actionState == AsLArrow || actionState == AsRArrow) {
						eventHandler.clearEvents();
						imeService.sendDownUpKeyEvents(actionState == AsRArrow
							? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
					} else if (actionState == AsGesture || actionState == AsIgnore) {
						eventHandler.clearEvents();
						dispatchTouchToTarget(x, y, action);
					} else if (actionState == AsWordPicker && (inputMode == PyChWords || inputMode == EnCh)) {
						// With flag 39 off, a word picker tap is sent to the root as DOWN now, and
						// run() sends the matching UP at lastX/lastY 15 ms later.
						if (!ImeGlobals.configFlags[39]) {
							eventHandler.recordEvent(event);
							dispatchTouchToRoot(x, y, MotionEvent.ACTION_DOWN);
							stopWordBuilding = true;
							postDelayed(this, 15);
						}
					} else if (actionState == AsFlickDown) {
						dispatchTouchToTarget(x, y, MotionEvent.ACTION_UP);
					}
				}
				
				// Every non-stroke release discards the buffered points and returns actionState to
				// AsNone.
				if (eventHandler != null) {
					eventHandler.resetBuffers(true);
				}
				actionState = AsNone;
				return true;
			// Delivered only while the window is outside-touchable, which showPopWin sets under
			// flag 37. The flag is cleared, and 127 ms later the window is re-shown at full size,
			// but only if no key is pressed and inputMethod is above 1.
			case MotionEvent.ACTION_OUTSIDE:
				if (ImeGlobals.configFlags[37]) {
					ImeGlobals.configFlags[37] = false;
					invalidate();
					postDelayed(new Runnable() {

						@Override
						public final void run() {
							if (imeService != null && !imeService.imeState.isPressed()
								&& imeService.imeState.inputMethod > 1 && popupWindow != null) {
								synchronized (popupWindow) {
									imeService.refreshSwitchWithHW(false);
									showPopWin(HandWritingView.this.inputMode, false);
								}
							}
						}
					}, 127L);
				}
				break;
			default:
				// Arrow touches ignore movement until UP.
				if (actionState == AsLArrow) {
					break;
				}
				if (actionState == AsRArrow) {
					break;
				}
				// 非手写区域的移动事件直接转发给目标视图
				if (actionState == AsIgnore
					|| (actionState == AsGesture && imeService.imeFlags.forwardMoves)) {
					if (action == MotionEvent.ACTION_MOVE) {
						dispatchTouchToTarget(x, y, action);
						lastX = x;
						lastY = y;
						if (!eventHandler.isPointsEmpty()) {
							eventHandler.resetBuffers(true);
							return true;
						}
					}
					break;
				}
				
				// After UP the touch is over, so stray events are ignored.
				if (!touching) {
					break;
				}
				if (isMoving) {
					// When the buffer was flushed mid-stroke, a synthetic DOWN at the original
					// press point restarts the path there.
					if (eventHandler.isBufferCleared()) {
						MotionEvent event3 = MotionEvent.obtain(
							event.getDownTime(), 0, MotionEvent.ACTION_DOWN, handRef
							, frameRef, 0);
						eventHandler.drawEvent(event3);
					}
					// A point is stored after more than 3 pixels of movement, but the stroke is
					// redrawn only when either axis exceeds adjustSize; with adjustSize 16, a move
					// of 10 by 5 is stored but not drawn.
					int x2 = Math.abs(x - lastX);
					int y2 = Math.abs(y - lastY);
					if (x2 > 3 || y2 > 3) {
						eventHandler.addPoint(x, y);
					}
					if (x2 <= adjustSize && y2 <= adjustSize) {
						break;
					}
					eventHandler.drawEvent(event);
					return true;
				} else {
					// A tap becomes a stroke only when either axis moves at least moveAdjSize from
					// the press; with moveAdjSize 12, a move of 8 by 5 stays a tap.
					int x3 = Math.abs(x - handRef);
					int y3 = Math.abs(y - frameRef);
					if (x3 < moveAdjSize && y3 < moveAdjSize) {
						break;
					}
					if (shouldLaunchFlick(x3, y3, handRef, frameRef)) {
						dispatchTouchToTarget(x, y, action);
						return true;
					}
					if (actionState == AsGesture) {
						if (!eventHandler.isWithinHoldTime() && (ImeGlobals.isDictLoaded || ImeGlobals.isVibrateOn)) {
							imeController.cancelPending();
							imeController.finishInput();
						}
					} else if (actionState == AsDrawer) {
						if (ImeGlobals.isVibrateOn) {
							imeController.finishInput();
						}
					}
					// Modes 2 and 4 replay the recorded events into the painter so the stroke
					// includes the movement before the switch; mode 1 turns on the keyboard
					// overlay instead.
					if (inputMode == PyChWords || inputMode == EnCh) {
						eventHandler.replayEvents();
					} else if (inputMode == 1) {
						drawState = AsDrawStroke;
						postInvalidate();
					}
				}
				setAdjustSizeByScale(6);
				isMoving = true;
				actionState = AsNone;
				// Resets whatever target the DOWN was forwarded to, so it is not left holding a
				// half-finished press.
				commitStroke();
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Posted 15 ms after a word picker UP and 100 ms after a non-fullscreen root UP. A word picker
	 * tap therefore chains: this run sends the root UP, that sets modeSwitchFlag and posts again,
	 * and the second run performs the mode switch.
	 */
	@Override
	public final void run() {
		if (ready) {
			eventHandler.advanceState();
			if (modeSwitchFlag) {
				modeSwitchFlag = false;
				actionState = AsNone;
				eventHandler.clearEvents();
				if ((inputMode == 2) || (inputMode == 4)) {
					if (ImeGlobals.configFlags[38]) {
						imeService.softKeyboard.handwritingDrawer.dismiss();
					}
					imeController.finishInput();
					// Re-showing the window is posted, so it runs after finishInput on a later
					// turn of the message loop.
					post(new Runnable() {
						
						@Override
						public void run() {
							if(popupWindow != null){
								synchronized (popupWindow) {
									imeService.refreshSwitchWithHW(true);
									showPopWin(inputMode, false);
								}
							}
						}
					});
				}
			}
			if (stopWordBuilding) {
				stopWordBuilding = false;
				actionState = AsNone;
				dispatchTouchToRoot(lastX, lastY, MotionEvent.ACTION_UP);
			}
		}
	}

	public void setTouchable(boolean cst) {
		if (popupWindow != null) {
			popupWindow.setTouchable(cst);
			// update() applies the touchable change to a window that is already showing.
			popupWindow.update();
		}
	}
	/* ---- 布局：layoutRegions、命中测试 ---- */
	
	private final void layoutRegions() {
		if (regionRects != null) {
			Arrays.fill(regionRects, null);
			symbolRect = null;
			switch (inputMode) {
				case EnCh:
				case PyChWords:
					// Quadrants of keyPosX by keyPosY; for 720 by 600 the first one is (0, 0, 360,
					// 300).
					regionRects[0] = new Rect(0, 0, ImeGlobals.keyPosX >> 1, ImeGlobals.keyPosY >> 1);
					regionRects[1] = new Rect(0, ImeGlobals.keyPosY >> 1, ImeGlobals.keyPosX >> 1, ImeGlobals.keyPosY);
					regionRects[2] = new Rect(ImeGlobals.keyPosX >> 1, 0, ImeGlobals.keyPosX, ImeGlobals.keyPosY >> 1);
					regionRects[3] = new Rect(ImeGlobals.keyPosX >> 1, ImeGlobals.keyPosY >> 1, ImeGlobals.keyPosX, ImeGlobals.keyPosY);
					fullscreen = (imeService == null) ? false : imeService.isFullscreenMode();

					touchBottom = (short)(ImeGlobals.keyPosY - ImeGlobals.popupWidth - ImeGlobals.viewWidth);
					if (inputMode == PyChWords) {
						int hintTop;
						// With the dash hint on, the hint sits bottom-right above touchBottom and
						// the arrows rest on its top. Without it, hintTop is half of touchBottom
						// and any old hint bitmap is dropped.
						if ((ImeSettings.hasDash) && ((ImeSettings.hwDashRange & 0x7f) != 0)) {
							if (hintBitmap == null) {
								loadHintIfCP();
							}
							hintTop = touchBottom - hintHeight;
							hintRect.right = ImeGlobals.keyPosX;
							hintRect.left = ImeGlobals.keyPosX - hintWidth;
							hintRect.bottom = touchBottom;
							hintRect.top = hintTop;
						} else {
							hintTop = touchBottom >> 1;
							hintBitmap = null;
						}

						if ((arrowRect != null) && arrowRect.width() > 0) {
							arrowRect.bottom = hintTop;
							arrowRect.top = hintTop - arrowBitmap.getHeight();
							flippedArrowRect.bottom = hintTop;
							flippedArrowRect.top = hintTop - flippedArrowBitmap.getHeight();
						}
						
						eventHandler.resetBuffers(false);
					}
					break;
				case 3:
					// Mode 3 splits the top three quarters of the input offset into two rows of
					// left and right halves; a mainHeight of 400 gives row edges at 200 and 300,
					// with indexes in the order top left, top right, bottom left, bottom right.
					int mainHeight = imeController.getInputOffset();
					int centerX = (ImeGlobals.keyPosX >> 1);
					int pos1 = (mainHeight >> 1);
					int pos2 = (mainHeight * 3 >> 2);
					regionRects[0] = new Rect(0, 0, centerX, pos1);
					regionRects[1] = new Rect(ImeGlobals.keyPosX >> 1, 0
						, ImeGlobals.keyPosX, pos1);
					regionRects[2] = new Rect(0, pos1, ImeGlobals.keyPosX >> 1
						, pos2);
					regionRects[3] = new Rect(ImeGlobals.keyPosX >> 1, pos1
						, ImeGlobals.keyPosX, pos2);
					if (imeService != null && imeService.softKeyboard != null && imeService.softKeyboard.currentKeymap != null && imeService.softKeyboard.currentKeymap.keys != null) {
						for (int i = 0; i < imeService.softKeyboard.currentKeymap.keys.length; i++) {
							KeyRegion key = imeService.softKeyboard.currentKeymap.keys[i];
							if (key != null && key.getIndexFor((byte) 2) == (983076)) {
								// Key bounds are shifted down by viewWidth because this view also
								// covers the candidate strip above the keyboard.
								symbolRect = new Rect(key.defaultBounds.left, key.defaultBounds.top + ImeGlobals.viewWidth,
										key.defaultBounds.right, key.defaultBounds.bottom + ImeGlobals.viewWidth);
								break;
							}
						}
					}
					break;
				case 1:
					// rects mirrors regionRects index by index for matched keys only, so slot 0
					// stays null when the candidate strip takes regionRects[0].
					Rect[] rects = new Rect[regionRects.length];
					activeRects = new ArrayList<Rect>();
					int count = 0;
					if (ImeGlobals.viewWidth > 0) {
						regionRects[0] = new Rect(0, 0, ImeGlobals.keyPosX, ImeGlobals.viewWidth);
						activeRects.add(regionRects[0]);
						count++;
					}
					if (imeService != null && imeService.softKeyboard != null && imeService.softKeyboard.currentKeymap != null && imeService.softKeyboard.currentKeymap.keys != null) {
						for (int i = 0; i < imeService.softKeyboard.currentKeymap.keys.length; i++) {
							KeyRegion key = imeService.softKeyboard.currentKeymap.keys[i];
							// Matched keys fill the remaining slots, up to four regions in total.
							if (key != null && key.getIndexFor((byte) 2) == (983093) && count < regionRects.length) {
								Rect kBounds = key.defaultBounds;
								regionRects[count] = new Rect(kBounds.left, kBounds.top + ImeGlobals.viewWidth,
										kBounds.right, kBounds.bottom + ImeGlobals.viewWidth);
								rects[count] = new Rect(kBounds.left, kBounds.top + ImeGlobals.viewWidth,
										kBounds.right, kBounds.bottom + ImeGlobals.viewWidth);
								count++;
							}
						}
					}
					if (imeService == null || imeService.softKeyboard == null || imeService.softKeyboard.currentKeymap == null || imeService.softKeyboard.currentKeymap.keys == null)
						break;
					// 其余按键与备选区域的交集作为可点击区域
					for (int i = 0; i < imeService.softKeyboard.currentKeymap.keys.length; i++) {
						final KeyRegion softKey = imeService.softKeyboard.currentKeymap.keys[i];
						if (softKey != null && softKey.getIndexFor((byte) 2) != (983093)) {
							final Rect sKey = new Rect(softKey.defaultBounds);
							sKey.offset(0, ImeGlobals.viewWidth);
							for (int i2 = 0; i2 < rects.length; i2++) {
								if (rects[i2] != null && !rects[i2].isEmpty() && Rect.intersects(sKey, rects[i2])) {
									Rect rect = new Rect(rects[i2]);
									rect.intersect(sKey);
									activeRects.add(rect);
								}
							}
						}
					}
					break;
				default:
					break;
			}
		}

		ready = true;
	}
	
	/**
	 * Returns -1 inside symbolRect, stops at the first null slot, and returns -1 when it reaches
	 * an empty rect before a match.
	 */
	private int regionAt(int x, int y) {
		if ((symbolRect != null) && (symbolRect.isEmpty() == false)
			&& (symbolRect.contains(x, y))) {
			return -1;
		}
		if (regionRects != null) {
			for (int i = 0; i < regionRects.length; i++) {
				if (regionRects[i] == null) {
					break;
				}
				if (regionRects[i].isEmpty()) {
					return -1;
				}
				if (regionRects[i].contains(x, y)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns true when the list is null or holds no non-empty rect; otherwise returns true only
	 * if some non-empty rect contains the point.
	 */
	private boolean isInActiveRects(int x, int y) {
		boolean isHintInActiveRects = true;
		if (activeRects != null) {
			for (int i = 0; i < activeRects.size(); i++) {
				Rect hint = activeRects.get(i);
				if (hint != null) {
					if (!hint.isEmpty()) {
						isHintInActiveRects = hint.contains(x, y);
						if (isHintInActiveRects) {
							break;
						}
					}
				}
			}
		}
		return isHintInActiveRects;
	}

	/**
	 * A flick is possible only in modes 1 and 3 with no dictionary loaded, when the press started
	 * inside the candidate view's launch rect. Mostly horizontal movement with dy below 2 *
	 * moveAdjSize qualifies, so with moveAdjSize 12 a move of 30 by 10 does. A far drag sets
	 * AsFlickDown, which then qualifies on every later move.
	 */
	private boolean shouldLaunchFlick(int dx, int dy, int downX, int downY) {
		boolean result = false;
		if (((inputMode != 1) && (inputMode != 3))
			|| (ImeGlobals.isDictLoaded)) {
			result = false;
		} else {
			if (imeService.candidateView == null) {
				result = false;
			} else {
				Rect rect = imeService.candidateView.getFLaunchRect();
				if (rect == null) {
					result = false;
				} else {
					if (!rect.contains(downX, downY)) {
						result = false;
					} else {
						if ((dy < dx) && (dy < moveAdjSize * 2)) {
							result = true;
						} else if (CandidateDrawer.isDragFar()) {
							actionState = AsFlickDown;
							result = true;
						} else result = actionState == AsFlickDown;
					}
				}
			}
		}
		return result;
	}

	/**
	 * True while the current touch is being drawn as a stroke instead of being treated as a tap.
	 */
	public boolean isMoving;
	/**
	 * Y boundary in modes 2 and 4: above it is the handwriting and word picker area, below it are
	 * the forwarded key rows. dispatchTouchToTarget subtracts it from y.
	 */
	private short touchBottom;
	private boolean fullscreen;
	private boolean touching;
	private boolean stopWordBuilding;
	/**
	 * Target section chosen at the forwarded DOWN and cleared on UP; commitStroke uses it to
	 * decide what to reset.
	 */
	private byte curSect;
	private byte actionState;
	/**
	 * Distance a press must move before it stops being a tap, scaled by density through
	 * setAdjustSizeByScale.
	 */
	private byte moveAdjSize;
	
	private int handRef;
	private int frameRef;
	public int lastX;
	public int lastY;
	private boolean resChanged;
	public byte drawState;
	private byte adjustSize;
	
	private boolean modeSwitchFlag;
	private boolean ready;
	
	/**
	 * drawState uses AsNone, AsExit and AsDrawStroke, and actionState uses AsNone and AsIgnore
	 * through AsFlickDown. The two sets share values, for example AsExit and AsIgnore are both 1,
	 * so a value means something only in its own field.
	 */
	private static final byte AsNone = 0;
	private static final byte AsExit = 1;
	private static final byte AsDrawStroke = 2;
	private static final byte AsIgnore = 1;
	private static final byte AsDrawer = 2;
	private static final byte AsGesture = 3;
	private static final byte AsLArrow = 4;
	private static final byte AsRArrow = 5;
	private static final byte AsWordPicker = 7;
	private static final byte AsFlickDown = 8;
	private static final byte InNone = 0;
	
	private static final byte EnCh = 4;
	private static final byte PyChWords = 2;

	private void setAdjustSizeByScale(int scale) {
		// For example, scale 6 at density 1.5 gives 9 pixels; the byte cast wraps above 127.
		moveAdjSize = (byte)(scale * ImeGlobals.screenDensity);
	}

	public final void clean() {
		// ready is cleared first, so callbacks already posted do nothing once they run.
		ready = false;
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		if (eventHandler != null) {
			eventHandler.clean();
			eventHandler = null;
		}
		ready = false;
		stopWordBuilding = false;
		modeSwitchFlag = false;
		imeService = null;
		imeController = null;
		hintBitmap = null;
		hintRect = null;
		arrowBitmap = null;
		arrowRect = null;
		flippedArrowBitmap = null;
		flippedArrowRect = null;
		swipeRect = null;
		textPaint = null;
		overlayPaint = null;
		resChanged = false;
		regionRects = null;
		activeRects = null;
		symbolRect = null;
		curSect = InNone;
	}

	public final void resize() {
		// The touchBottom recomputation is deferred to the next draw.
		resChanged = true;
		postInvalidate();
	}

	public boolean isPopWinShowing() {
		if (popupWindow == null) {
			return false;
		}
		return popupWindow.isShowing();
	}

	public void resetPopWin(boolean isMarket) {
		closePopWin();
		imeService.refreshSwitchWithHW(false);
		// The view stays inert until showPopWin(mode, true) runs init again.
		ready = false;
	}

	public void closePopWin() {
		if (popupWindow != null && popupWindow.isShowing()) {
			// The window is shrunk to zero size before being dismissed.
			popupWindow.update(0, 0);
			popupWindow.dismiss();
		}
	}

	/**
	 * 顶层视图
	 * @param hMode 输入模式
	 * @param runing 为 true 时按该模式重新初始化
	 */
	public final void showPopWin(int hMode, boolean runing) {
		if (popupWindow != null) {
			short width;
			int keybordHmode;
			int ofsetY = 0;
			// Flag 37 collapses the window to a one pixel tall strip and makes it
			// outside-touchable, so a touch elsewhere sends ACTION_OUTSIDE and restores full size.
			// Otherwise the height depends on the mode, and the window is moved up by that height
			// relative to the keyboard.
			if (ImeGlobals.configFlags[37]) {
				width = ImeGlobals.keyPosX;
				keybordHmode = 1;
				ofsetY = - (ImeGlobals.keyPosY - 1);
				popupWindow.setOutsideTouchable(true);
			} else {
				switch (hMode) {
				case EnCh:
				case PyChWords:
					width = ImeGlobals.keyPosX;
					keybordHmode = ImeGlobals.keyPosY;
					break;
				case 3:
					width = ImeGlobals.keyPosX;
					keybordHmode = imeController.getInputOffset();
					break;
				default:
					width = ImeGlobals.keyPosX;
					keybordHmode = ImeGlobals.rowHeight + ImeGlobals.viewWidth;
					break;
				}
				ofsetY = - keybordHmode;
				popupWindow.setOutsideTouchable(false);
			}

			// The window is shown only while the keyboard view is attached and visible; init below
			// runs either way.
			if (imeService != null && imeService.softKeyboard != null && (imeService.softKeyboard.getWindowToken() != null) && (imeService.softKeyboard.isShown())) {
				if (!popupWindow.isShowing()) {
					popupWindow.showAtLocation(imeService.softKeyboard,
							android.view.Gravity.LEFT
									| android.view.Gravity.BOTTOM, 0, 0);
				}
				popupWindow.update(imeService.softKeyboard, 0, ofsetY, width, keybordHmode);
			}
		}
		if (runing) {
			init((byte) hMode);
		}
	}
	
	/* ---- 坐标转换：dispatchTouchToTarget ---- */
	
	private void dispatchTouchToTarget(int x, int y, int touchAction) {
		// Modes 2 and 4 make y relative to touchBottom before the section test.
		if ((inputMode == EnCh) || (inputMode == PyChWords)) {
			y -= touchBottom;
		}
		int region = (inputMode == EnCh)
			&& (ImeService.inputHelper.symbolMode)
			&& (ImeGlobals.touchSlop > 0)
			? ImeGlobals.touchSlop
			: 0;
		byte downAction = curSect;
		int candidateHeight = ImeGlobals.viewWidth;
		MotionEvent sevent = null;
		// 按下时确定目标区域，抬起后清除
		if (touchAction == MotionEvent.ACTION_DOWN) {
			curSect = InNone;
			if ((region > 0) && (y <= region)) {
				curSect = InCandRect;
			} else if ((candidateHeight > 0)
				&& (y <= candidateHeight + region)) {
				curSect = InCandView;
			} else {
				curSect = InInputView;
			}
			downAction = curSect;
		} else if (touchAction == MotionEvent.ACTION_UP) {
			curSect = InNone;
		}
		if (downAction == InCandRect) {
			// The bar view receives x shifted left by popupY, clamped at 0.
			sevent = MotionEvent.obtain(0, 0, touchAction, Math.max(0, x - ImeGlobals.popupY)
				, y, 0);
			imeController.barView.dispatchTouchEvent(sevent);
			return;
		}
		if (downAction == InCandView) {
			sevent = MotionEvent.obtain(
				0
				, 0
				, touchAction
				, x
				, y
					- region
					+ (ImeSettings.popIcon
						? 0
						: ImeGlobals.candidateCount - ImeGlobals.viewWidth), 0);
			imeService.candidateView.dispatchTouchEvent(sevent);
		} else if (downAction == InInputView) {
			sevent = MotionEvent.obtain(0, 0, touchAction, x, y
				- candidateHeight - region, 0);
			imeService.softKeyboard.dispatchTouchEvent(sevent);
		}
	}
	
	/**
	 * In fullscreen the event goes to the keyboard's root view. Otherwise a DOWN does nothing and
	 * an UP sets modeSwitchFlag and runs run() after 100 ms.
	 */
	private void dispatchTouchToRoot(int x, int y, int kdown) {
		MotionEvent event = MotionEvent.obtain(0, 0, kdown, x
			, y, 0);
		if (fullscreen) {
			imeService.softKeyboard.getRootView().dispatchTouchEvent(event);
		} else if (kdown == MotionEvent.ACTION_UP) {
			modeSwitchFlag = true;
			postDelayed(this, 100L);
		}
	}
	
	/**
	 * Resets only the component that received the forwarded DOWN, then updates the controller;
	 * with no keyboard or candidate target it returns without updating.
	 */
	private void commitStroke() {
		if (curSect == InInputView) {
			imeService.softKeyboard.resetKeys();
			imeService.softKeyboard.endHold();
			imeService.softKeyboard.resetSubList();
			imeController.resetCycle();
		} else if (curSect == InCandView) {
			CandidateDrawer.contentDirty = true;
			CandidateDrawer.resetState();
			imeService.candidateView.endHold();
			imeService.candidateView.candHandler.clearState(false, false);
			ImeGlobals.lastState = 1;
		} else {
			return;
		}
		imeController.update();
	}
	
	/* ---- 常量：触摸目标区域标识 ---- */
	
	private static final byte InCandView = 0x1;
	private static final byte InInputView = 0x2;
	private static final byte InCandRect = 0x3;

}
