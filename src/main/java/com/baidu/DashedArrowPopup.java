/*
 * Shows a full-width dashed line that the user drags to pick one of nine levels, 0 to 8.
 * setupLayout builds the level offsets and reads the saved level from feature byte 30 or 31,
 * chosen by isLocked. onDraw dims a band of the screen and drawLevels draws the line, an arrow
 * icon and a label; it also recomputes the hit area. A press records startY, each move updates
 * currentY and repaints, and release commits the nearest level, stores it, reports it to
 * imeService and dismisses the popup.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.ImeGlobals;

public final class DashedArrowPopup extends ArrowPopup {
	private int startY;
	private int currentY;
	private int[] levels;
	private Paint linePaint;	//线条的画笔
	/**
	 * Recomputed on each draw. Before the first draw it is empty and contains no point, so any
	 * press dismisses the popup.
	 */
	private Rect hitRect;	//设置按钮位置的可点击区域
	private Bitmap arrowIcon;	//箭头的图标
	private int selectedIndex2;
	private int defaultIndex;
	private String []labels;

	public DashedArrowPopup(KeymapPopupView view) {
		super(view);

		linePaint = new Paint();
		hitRect = new Rect();
	}

	/* 记录当前位置；操作类型为1时保存最吻合的级别并关闭弹出窗口 */
	private void commit(int actionType, int distX, int distY){
		final int drawArrowY = distY;
		final int difY = drawArrowY - startY;
		currentY = drawArrowY;
		// Only action type 1, used on release, stores the level. Moves just track currentY, and a
		// release with no vertical drag keeps the saved level.
		if (actionType == 1) {
			int level = selectedIndex2;
			if (difY != 0) {
				level = nearestLevel();
			}
			if (ImeGlobals.isLocked)
				ImeGlobals.featureFlags.writeByte(30, level);
			else 
				ImeGlobals.featureFlags.writeByte(31, level);
			imeService.onKeyboardHeightChanged(level);
			ImeGlobals.keymapPopup.dismiss();
		}
		return;
	}

	private final void drawLevels(Canvas c) {
		if (null == levels)
			return;
		int level = nearestLevel();
		linePaint.setColor(0xff4392db);
		Paint otherEnginePaint = new Paint();
		otherEnginePaint.setAntiAlias(true);
		otherEnginePaint.setColor(0xff4392db);
		otherEnginePaint.setTextSize(16*ImeGlobals.scaleY);
		String otherstr = null;
		// Level 0 and level 8 each get their own label and turn red; other levels show labels[0]
		// only when they match defaultIndex.
		if (level == 0) {
			otherstr = labels[2];
			linePaint.setColor(Color.RED);
			otherEnginePaint.setColor(Color.RED);
		} else if (level == 8) {
			otherstr = labels[1];
			linePaint.setColor(Color.RED);
			otherEnginePaint.setColor(Color.RED);
		}else{
			if (level == defaultIndex) {
				otherstr = labels[0];
			}
		}

		// Level offsets count up from keyPosY, so dragging upward (negative difference) raises the
		// line. The value is clamped between levels[0] and levels[8] and then turned into a canvas
		// y; for example, offset 300 dragged up 50 gives y = keyPosY - 350 - scrollOffset - 2.
		int drawArrowY = levels[selectedIndex2] - (currentY - startY);
		if (drawArrowY > levels[8])
			drawArrowY = levels[8];
		if (drawArrowY < levels[0])
			drawArrowY = levels[0];
		drawArrowY = ImeGlobals.keyPosY - drawArrowY - scrollOffset - 2;
		c.drawLine(0, drawArrowY, ImeGlobals.keyPosX, drawArrowY, linePaint);

		int left = ImeGlobals.keyPosX / 2 - arrowIcon.getWidth() / 2;
		int right = left + arrowIcon.getWidth();
		int top = drawArrowY - arrowIcon.getHeight() / 2;
		int bottom = top + arrowIcon.getHeight();
		c.drawBitmap(arrowIcon, left, top, null);

		int hitAreaLeft = 0;
		int hitAreaRight = ImeGlobals.keyPosX;
		// The touch band spans the full width and reaches one scaled icon height beyond the icon
		// on each side.
		int hitAreaTop = (int) (top - arrowIcon.getHeight() * (1 + ImeGlobals.scaleX));
		int hitAreaBottom = (int) (bottom + arrowIcon.getHeight() * (1 + ImeGlobals.scaleX));
		hitRect.set(hitAreaLeft, hitAreaTop, hitAreaRight, hitAreaBottom);

		if (otherstr != null) {
			c.drawText(otherstr,0,drawArrowY-10, otherEnginePaint);
		}
		return;
	}

	/* 获取最吻合当前拖动距离的级别 */
	private int nearestLevel() {
		final int pxDist = (currentY - startY);
		if (pxDist == 0 || levels == null)
			return selectedIndex2;
		int max = 8;
		final int nColumn = selectedIndex2;
		int i = 0;
		// If the indices held 100, 150 and 200 from index 2, with level 2 selected and a 60-pixel
		// upward drag, the target is 160. Index 2 (60 away) loses to index 3 (10 away), and index
		// 3 beats index 4 (40 away), so 3 is returned.
		final int targetY = levels[nColumn] - pxDist;
		int diff;
		// An upward drag searches from the selection up to 8, and a downward drag from 0 up to the
		// selection. The first index nearer than its successor wins, and otherwise the last index
		// of the range is returned.
		if (pxDist < 0) {//从选中值开始寻找
			i = selectedIndex2;
		} else {//到选中值结束
			max = selectedIndex2;
		}
		for (; i <= max - 1; ++i) {
			diff = levels[i] - targetY;
			if (Math.abs(diff) < Math.abs(levels[i + 1] - targetY)){
				return i;
			}
		}
		return i;
	}

	@Override
	public final void onTouchDown(int x, int y) {
		// 点击处理
		if (hitRect == null || !hitRect.contains(x, y)) {
			ImeGlobals.keymapPopup.dismiss();
		}
		// Adding scrollOffset puts press and move positions in the same unscrolled space that
		// commit compares.
		currentY = startY = y + scrollOffset;
	}

	@Override
	public void onTouchMove(int x, int y) {
		commit(2, x, y + scrollOffset);
		view.invalidate();
	}

	@Override
	public void onTouchUp(int x, int y) {
		commit(1, x, y + scrollOffset);
		ImeGlobals.keymapPopup.dismiss();
	}

	@Override
	protected int computeHeight(int bottom) {
		// The box height is zero because this popup draws no background box.
		return 0;
	}

	@Override
	protected final void loadResources() {
		arrowIcon = BitmapFactory.decodeResource(imeService.getResources(),
				R.drawable.dashed_arrow_popup_bg);

		labels = imeService.getResources().getStringArray(R.array.dashed_popup_labels);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		canvas.save();
		// The clip limits the dimming fill (black at alpha 120) to the band from above the
		// candidates down to keyPosY. Restoring before drawLevels leaves the line and icon
		// unclipped.
		canvas.clipRect(0, ImeGlobals.keyPosY - ImeGlobals.rowHeight - ImeGlobals.candidateCount - scrollOffset, ImeGlobals.keyPosX, ImeGlobals.keyPosY);
		canvas.drawColor(120 << 24);
		canvas.restore();

		drawLevels(canvas);
	}

	@Override
	protected final void clearResources() {
		arrowIcon = null;
		labels = null;
		levels = null;
	}

	@Override
	protected final void setupLayout() {
		levels = SkinTheme.buildAdvanceTable(9);

		linePaint.setStyle(Paint.Style.STROKE);
	    // Dashes are 8 pixels on and 8 off, starting 1 pixel into the pattern.
	    PathEffect effects = new DashPathEffect(new float[]{8,8,8,8},1);    
	    linePaint.setPathEffect(effects);  
		linePaint.setStrokeWidth(2);

		if (ImeGlobals.isLocked)
			selectedIndex2 = ImeGlobals.featureFlags.readByte(30);
		else 
			selectedIndex2 = ImeGlobals.featureFlags.readByte(31);

		// Clamps the stored byte so it indexes the nine-entry table.
		if (selectedIndex2 < 0) selectedIndex2 = 0;
		else if (selectedIndex2 > 8) selectedIndex2 = 8;
		float ratio = (float)ImeGlobals.keyPosY/(float)ImeGlobals.keyPosX;
		// The level matching the screen's height-to-width ratio gets the labels[0] text in
		// drawLevels.
		defaultIndex = ImeGlobals.featureFlags.toRatioCode(ratio);

	}

	@Override
	protected void onLayoutDone() {}
}
