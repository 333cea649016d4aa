/*
 * Provides the base for a popup panel drawn as a nine-patch box with an arrow above or below it,
 * plus an optional centred row of tiles. The constructor calls loadResources, and init then lays
 * the popup out. init calls setupLayout and then computeHeight, places popupRect vertically from
 * keyPosY, rowHeight and keyboardRect, and loads the arrow and background. It then calls
 * onLayoutDone and marks the popup visible. drawWithOffset and onTouchEvent act only while it is
 * visible and hand off to the subclass hooks, and hide ends that state.
 */
package com.baidu;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

import java.io.IOException;
import java.io.InputStream;

/** 箭头弹出组
 * 支持箭头向上，或箭头向下
 */
public abstract class ArrowPopup {
	protected ImeService imeService;
	protected KeymapPopupView view;

	protected ImeController imeContext;
	protected NinePatch background;
	protected NinePatch shadowPatch;

	protected Bitmap arrowBitmap;
	/* 箭头是否向上 */
	protected boolean arrowUp = true;

	protected Rect popupRect;

	/* 当前按下的元素索引 */
	protected int pressedIndex;

	public int screenWidth;
	public int screenHeight;

	/* 用于平铺布局的参数 */
	protected Bitmap tileBitmap;
	protected int tileWidth;
	protected int tileHeight;
	protected int tileCount;
	protected int selectedIndex;

	/* 箭头在弹出窗口上的偏移 */
	protected int arrowOffset;

	/* 弹出窗口背景的透明度 [0,255] */
	protected int alpha;

	protected int marginTop;
	protected int marginBottom;

	protected int spacing;

	/* the x of the arrow */
	protected int arrowX;

	/* 滚动偏移量 */
	protected int scrollOffset;

	protected boolean ready;

	public ArrowPopup(KeymapPopupView view) {
		this.view = view;
		// imeService is assigned before loadResources runs, so a subclass's loadResources can use
		// it even though the subclass's own constructor body has not run yet.
		imeService = view.getIMEService();
		imeContext = imeService.imeController;

		popupRect = new Rect();
		pressedIndex = -1;

		ready = false;

		loadResources();
	}

	/* initialize the positional info */
	public final void init() {
		// When configFlags[4] is set and ready is false, no layout is done: the candidate press is
		// cleared and the candidate view is redrawn, and visible stays as it was.
		if( ImeGlobals.configFlags[4] && !ready ){
			/* 清除按下 */
			if(null!=imeService&&imeService.candidateView!=null&&null!=imeService.candidateView.candHandler) {
				imeService.candidateView.candHandler.clearPressed();
			}
			CandidateDrawer.needsRedraw = true;
			if(null!=imeService && null!=imeService.candidateView){
				ImeGlobals.lastState = 1;
				imeService.candidateView.update();
			}
			return ;
		}
		setupLayout();
		// The vertical position starts one key row above keyPosY and is then moved by the arrow
		// direction; in full-screen mode it moves up by candidateCount more.
		int top = ImeGlobals.keyPosY - ImeGlobals.rowHeight;

		int bottom = 0;
		if(null==ImeGlobals.keyboardRect)
			ImeGlobals.keyboardRect = new Rect();
		int rBottom = ImeGlobals.keyboardRect.bottom;
		int rTop = ImeGlobals.keyboardRect.top;

		//计算要出现在什么地方，如果是全屏的话，重新规划位置
		if(ImeGlobals.isFullScreen){
			top -= ImeGlobals.candidateCount;
			bottom = ImeGlobals.candidateCount - rBottom + ImeGlobals.rowHeight;
		}
		else
			bottom = ImeGlobals.rowHeight - rBottom;

		this.arrowX = ImeGlobals.keyboardRect.centerX();

		int boxHeight = computeHeight(bottom);
		/* 箭头Bitmap */
		if (arrowUp) {
			String path = FileHelper.getDensityDir() + "pop_arrow_up.png";
			try {
				InputStream inputStream = imeService.getAssets().open(path);
				arrowBitmap = BitmapFactory.decodeStream(inputStream);
				top += rBottom;

				// Moves the box below the keyboard bottom by the arrow height less 3 pixels.
				// drawBackground draws the arrow ending 2 pixels below the box top, so the two
				// overlap slightly.
				top += arrowBitmap.getHeight() - 3;
			} catch (IOException e) {
				// If the asset cannot be opened, the popup has no arrow and starts at y 0;
				// drawBackground then skips the arrow.
				arrowBitmap = null;
				top = 0;
			}
		} else {
			String path = FileHelper.getDensityDir() + "pop_arrow_down.png";
			try {
				InputStream inputStream = imeService.getAssets().open(path);
				arrowBitmap = BitmapFactory.decodeStream(inputStream);
				// Puts the box entirely above the keyboard top, leaving room for the arrow under
				// it, with arrowOffset and 6 pixels shifting it back down.
				top += rTop - boxHeight - arrowBitmap.getHeight() + arrowOffset + 6;
				//box height is included.
			} catch (IOException e) {
				arrowBitmap = null;
				top = 0;
			}
		}
		/* 背景 */
		Resources resources = imeService.getResources();
		Bitmap bgTexture = BitmapFactory.decodeResource(resources, R.drawable.arrow_popup_texture);
		byte[] chunk = bgTexture.getNinePatchChunk();
		background = new NinePatch(bgTexture, chunk, null);
		// resetAlpha may be overridden; its alpha applies only to the background paint, and the
		// shadow patch gets no paint.
		resetAlpha();
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		background.setPaint(paint);

		Bitmap shadowTexture = BitmapFactory.decodeResource(resources, R.drawable.arrow_popup_shadow);
		chunk = shadowTexture.getNinePatchChunk();
		shadowPatch = new NinePatch(shadowTexture, chunk, null);
		if (arrowBitmap != null) {
			// Centres the arrow bitmap on the keyboard centre: a centre of 540 and an arrow 40
			// wide give arrowX 520.
			arrowX -= arrowBitmap.getWidth() >> 1;
		}
		popupRect.top = top;
		popupRect.bottom = top + boxHeight;

		screenWidth = ImeGlobals.keyPosX;
		screenHeight= ImeGlobals.keyPosY;

		onLayoutDone();

		// Set only at the end of layout, so drawing and touches before init completes are ignored.
		visible = true;
	}

	/* clear all the resources. */
	protected abstract void clearResources();

	/* load the resources for this popup component */
	protected abstract void loadResources();

	/* setup the layout */
	protected abstract void setupLayout();

	/* called after the layout has been computed */
	protected abstract void onLayoutDone();

	/* sets the alpha of the background */
	protected void resetAlpha() {
		alpha = 255;		//默认为不透明
	}

	public final void drawWithOffset(int offset, Canvas canvas) {
		if (!visible) return;
		scrollOffset = offset;
		onDraw(canvas);
	}

	/* the callback for concrete popup drawing */
	protected abstract void onDraw(Canvas canvas);

	/* 绘制背景和箭头，供子类调用 */
	protected final Rect drawBackground(Canvas canvas) {
		Rect rect = new Rect();
		rect.set(popupRect);
		// Only the copy is shifted by scrollOffset; popupRect keeps unscrolled coordinates for
		// later hit tests.
		rect.top -= scrollOffset;
		rect.bottom -= scrollOffset;
		background.draw(canvas, rect);

		if (null != arrowBitmap) {
			// Clamps arrowX to stay a scaled 8 pixels inside popupRect's left and right, which
			// init does not set. The clamp persists in arrowX.
			int margin = (int)(8.0f * ImeGlobals.scaleY);
			if (arrowX < popupRect.left + margin) {
				arrowX = popupRect.left + margin;
			} else if (arrowX + arrowBitmap.getWidth() > popupRect.right - margin) {
				arrowX = popupRect.right - margin - arrowBitmap.getWidth();
			}
			// An up arrow ends 2 pixels below the box top; a down arrow starts 7 pixels above the
			// box bottom, so each overlaps the box edge.
			int y = arrowUp ? (rect.top - arrowBitmap.getHeight() + 2) : (rect.bottom - 7);
			canvas.drawBitmap(arrowBitmap, arrowX, y, null);
		}

		return rect;
	}

	/* 绘制平铺元素，选中的元素使用位图的下半部分 */
	protected final void drawTiles(Canvas canvas, int startX, int top) {
		// A single tile or no bitmap draws nothing.
		if (tileCount <= 1 || null == tileBitmap) return;
		int gap = (int) (6.0f * ImeGlobals.scaleY);
		// Centres the row on startX: 3 tiles 30 wide with a 6 gap span 102, so drawing starts at
		// startX minus 51.
		int left = startX - ((tileWidth * tileCount + (tileCount - 1) * gap) >> 1);
		Rect targetRect = new Rect(0, top, 0, top + tileHeight);
		Rect sourceRect = new Rect(0, 0, tileWidth, 0);
		int n = 0;
		for (; n < tileCount; ++n) {
			targetRect.left = left;
			targetRect.right = left + tileWidth;
			// tileBitmap holds two frames stacked vertically, and the selected tile takes the
			// lower one.
			if (n == selectedIndex) {
				sourceRect.top = tileHeight;
				sourceRect.bottom = tileHeight << 1;
			} else {
				sourceRect.top = 0;
				sourceRect.bottom = tileHeight;
			}
			canvas.drawBitmap(tileBitmap, sourceRect, targetRect, null);
			left += tileWidth + gap;
		}
		return;
	}

	/* calculate the popup height according to the allocated height */
	protected abstract int computeHeight(int bottom);

	/* 是否显示，未显示时不处理绘制和触摸事件 */
	private boolean visible;

	/* 触摸事件的过程为：按下，滑动，（抬起）
	 * 对应地，需有相应的事件处理*/
	protected abstract void onTouchDown(int x, int y);
	protected abstract void onTouchMove(int x, int y);
	protected abstract void onTouchUp(int x, int y);

	public final void onTouchEvent(MotionEvent event) {
		if (!visible) return;
		// Masking drops the pointer index so secondary-pointer downs and ups share the primary
		// cases; coordinates come from the first pointer.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int x = (int) event.getX();
		int y = (int) event.getY();

		// 根据操作分发函数
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			onTouchDown(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			onTouchUp(x, y);
			break;
		// Every other action, including move and cancel, is treated as a move.
		default:
			onTouchMove(x, y);
			break;
		} // 结束switch
		return;
	}

	public void onDismiss() {}

	/* clear all references for resources, and hide the popup */
	public final void hide() {
		// Hides before releasing resources, so a later draw or touch returns early instead of
		// using cleared fields.
		visible = false;
		arrowBitmap = null;
		clearResources();
	}

}
