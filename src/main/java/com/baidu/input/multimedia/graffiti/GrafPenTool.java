/*
 * Implements the freehand pen and eraser on a scrollable drawing canvas. Touch events become
 * smoothed quadratic-curve paths that are drawn into the view's main bitmap. Each finished stroke
 * is kept twice: as a GraffitiStroke (path, color, width) in strokes, and as raw coordinates in
 * points, where a -1,-1 pair closes each stroke; a color of 0 marks an eraser stroke, which is
 * replayed with a CLEAR transfer mode. Undo removes the last entry from both lists, clears that
 * stroke's bounds and repaints the remaining strokes that overlap the area. onCleanup writes
 * points to the state file, taking each stroke's header from strokes in order, and onSecondLayout
 * reads it back with the same smoothing, so both lists must stay in step. Pen color, pen width and
 * eraser width are saved as table indices to a shared log store and restored from it.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦画笔工具
 */
public class GrafPenTool extends GrafPanelBase {

	/**
	 * Eraser paint; initPaint gives it a CLEAR transfer mode, so drawing with it removes pixels
	 * from the main bitmap.
	 */
	protected Paint eraserPaint;
	/**
	 * When true, updatePaint makes view.paintMain refer to eraserPaint, and strokes finished in
	 * onDragMove are stored with color 0.
	 */
	protected boolean eraseMode;
	/**
	 * In erase mode, holds the segment for the current touch event. onDragMove rebuilds it on
	 * every call and draws it straight into the main canvas while the finger moves.
	 */
	protected Path strokePath;
	// 记录所有笔画
	protected List<GraffitiStroke> strokes;
	/**
	 * Copy of view.drawPath shifted up by scrollPos, so the live preview in drawOverlayC lines up
	 * with the scrolled viewport.
	 */
	protected Path scrolledPath;
	/**
	 * Largest stroke bottom seen so far, minus startOffset. drawStrokes updates it on first
	 * entrance; onDragMove updates it per stroke and calls onMaxBottomChanged when it grows.
	 */
	protected int maxBottom;
	/**
	 * Set by onSecondLayout after loading strokes. The next drawOverlayC replays them all into the
	 * main bitmap once and then clears it.
	 */
	protected boolean needsReload;
	/**
	 * Shared paint for replaying stored strokes; drawStrokes resets its color, width and transfer
	 * mode for each stroke.
	 */
	protected Paint drawPaint;
	// 涂鸦擦除笔宽
	protected float[] eraserWidths = {2, 6, 14, 20};
	// 涂鸦笔宽
	protected float[] penWidths = {2, 6, 14, 20};
	/**
	 * Chooses which pen toolbar is shown and hit-tested: false shows the color palette
	 * (view.iconRects), true shows the width dots (toolbarRects). Tapping the leftmost cell
	 * toggles it.
	 */
	protected boolean sizeMode = false;
	/**
	 * Hit rectangles for the width toolbar: index 0 is the mode-toggle cell and 1 to 4 are the
	 * width dots, so dot i lives at i+1.
	 */
	protected Rect[] toolbarRects;
	/**
	 * Hit rectangles for the four eraser widths, passed to drawColorPicker and indexed directly
	 * (from 0) in handleToolThree.
	 */
	protected Rect[] sizeRects;
	// 笔画点列表，-1,-1为每一笔的结束标记
	protected List<int[]> points = new ArrayList<int[]>();
	/**
	 * Subtracted from stroke bottoms before they are compared with maxBottom; nothing in this
	 * class changes it from 0.
	 */
	protected int startOffset = 0;

	public GrafPenTool(Context context,GrafView view) {
		super(context,view);
	}

	/**
	 * Only the reference held in view.paintMain changes. The pen's color and width stay in
	 * view.paintSecondary, so they survive a switch to the eraser and back.
	 */
	private final void updatePaint(Boolean flag) {
		eraseMode = flag;
		view.paintMain = eraseMode ? eraserPaint : view.paintSecondary;
	}

	/**
	 * Converts a table index to a screen width, for example index 2 with scaleX 1.5 gives 14*1.5 =
	 * 21. An out-of-range index, or a table nulled by onDestory, gives 0, which setupTabs treats
	 * as "do not apply".
	 */
	private float eraserWidth(int index) {
		return (eraserWidths != null) && (index >= 0)
				&& (index < eraserWidths.length) ? eraserWidths[index] * ImeGlobals.scaleX : 0;
	}

	// 从points末尾删除最后一笔的数据，直到上一个-1,-1结束标记
	private void trimTrailingMarker() {
		// Acts only when the list ends with a -1,-1 marker: it removes that marker, then walks
		// backward removing points until it reaches the previous marker, which stays. For example
		// [a,b,M,c,d,M] becomes [a,b,M]. points must not be empty, because get(last) is called
		// unconditionally.
		int last = points.size() - 1;
		int[] point = points.get(last);
		if (point[0] == -1 && point[1] == -1) {
			points.remove(last);
			for (int i = last - 1; i >= 0; i--) {
				int[] prev = points.get(i);
				if (prev[0] == -1 && prev[1] == -1) {
					return;
				}
				points.remove(i);
			}
		}
	}

	// 所有笔画都是橡皮笔画时返回true
	private boolean allStrokesClear() {
		// Returns true when every stored stroke is an eraser stroke (color 0), and also when the
		// list is empty.
		for (int i = 0; i < strokes.size(); i++) {
			if (strokes.get(i).getColor() != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Divides the current scaled width back by scaleX and looks for an exact float match in the
	 * table; returns -1 when nothing matches.
	 */
	private int eraserWidthIndex() {
		if (eraserWidths != null) {
			float width = eraserPaint.getStrokeWidth() / ImeGlobals.scaleX;
			for (int i = 0; i < eraserWidths.length; i++) {
				if (eraserWidths[i] == width) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Paint order matters: the background image first, then the stroke bitmap and the live
	 * preview, then the bottom layers, banner and hint on top.
	 */
	@Override
	protected void drawOverlayA(Canvas canvas) {
		drawOverlayB(canvas);
		drawOverlayC(canvas);
		drawBottomLayers(canvas);
		drawPreviewBanner(canvas);
		drawHint(canvas);
	}

	@Override
	protected void drawOverlayB(Canvas canvas) {
		// The source image is drawn only after onFirstLayout has decoded it and computed its fit
		// matrix, and only while it is not recycled.
		if ((view.sourceBitmap != null) && !view.sourceBitmap.isRecycled() && (view.fitMatrix != null)) {
			canvas.drawBitmap(view.sourceBitmap, view.fitMatrix, view.bitmapPaint);
		}
	}

	@Override
	protected void drawOverlayC(Canvas canvas) {
		// A one-shot flag: this frame is skipped and the flag is consumed, so the next frame draws
		// normally.
		if (view.skipNextDraw) {
			view.skipNextDraw = false;
			return;
		}
		// Stored strokes are replayed into the main bitmap before it is shown, so a state loaded
		// from file appears on the first drawn frame.
		if (needsReload) {
			drawStrokes(true);
			needsReload = false;
		}
		drawBackdrop(canvas, false);
		// By the time the stroke has ended, commitPath has already drawn it into the main bitmap,
		// so the preview path is dropped.
		if (view.strokeEnded) {
			view.drawPath = null;
		}
		// 涂鸦笔画预览
		if ((view.drawPath != null) && !eraseMode) {
			// Eraser strokes get no preview because onDragMove draws them directly into the main
			// bitmap. drawPath is in canvas coordinates (touch y plus scrollPos), so when scrolled
			// the shifted copy is drawn instead.
			if (scrollPos != 0) {
				if (scrolledPath != null) {
					canvas.drawPath(scrolledPath, view.paintMain);
				}
			} else {
				canvas.drawPath(view.drawPath, view.paintMain);
			}
		}
		drawBackdrop(canvas, true);
	}

	/**
	 * Bottom of the stroke's bounds minus its width; for example a bottom of 400 with width 14
	 * gives 386. onDragMove compares this value with maxBottom.
	 */
	protected final int strokeTop(GraffitiStroke stroke) {
		return (int) (stroke.getBounds().bottom - stroke
				.getSize());
	}

	/**
	 * Builds the shareable image: optional frame margins (15 scaled units on the left, top and
	 * right, 60 at the bottom), the tiled pad, the fitted source and then the stroke bitmap. It
	 * scales the result if flag is set, writes it as JPEG to sharePath or altSharePath, and
	 * returns that path or null. The width adds right twice because left equals right; for a
	 * 480x600 canvas at scaleX 1 this gives 510x675.
	 */
	@Override
	protected String saveToFile(boolean flag, boolean thumbnail, String picPath) {
		Bitmap bmp = null;
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		// 带边框时留出边距
		if (thumbnail) {
			left = (int) (15 * ImeGlobals.scaleX);
			top = (int) (15 * ImeGlobals.scaleX);
			right = (int) (15 * ImeGlobals.scaleX);
			bottom = (int) (60 * ImeGlobals.scaleX);
		}
		int width = view.canvasRect.width() + right * 2;
		int height = view.canvasRect.height() + top + bottom;
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Records on the view whether the framed variant is being produced.
		view.useAltPath = thumbnail;
		if (thumbnail) {// 背景需要传整个bitmap的size
			ImeMultiMediaActivity ctx = (ImeMultiMediaActivity) view.mContext;
			ctx.drawFrameBg(canvas, bmp.getWidth(), bmp.getHeight(), left,
					top, right, bottom);
		}
		drawTiledBitmap(canvas, view.canvasRect.width(), view.canvasRect.height(), R.drawable.grafpad, left, top);
		if (view.hasResult && (view.sourceBitmap != null) && !view.sourceBitmap.isRecycled()
				&& (view.fitMatrix != null)) {
			// The matrix is copied so that shifting it by the margins leaves view.fitMatrix
			// untouched for on-screen drawing.
			Matrix matrix = new Matrix(view.fitMatrix);
			matrix.postTranslate(left, top);
			canvas.drawBitmap(view.sourceBitmap, matrix, view.bitmapPaint);
		}
		if ((view.mainBitmap != null) && !view.mainBitmap.isRecycled()) {
			canvas.drawBitmap(view.mainBitmap, left, top, view.bitmapPaint);
		}
		if (flag) {// 需要缩放
			bmp = scaleBitmap(bmp);
		}
		// 开始压缩
		picPath = thumbnail ? view.altSharePath : view.sharePath;
		boolean success = ImeMultiMediaActivity.compressImg(picPath, bmp, Bitmap.CompressFormat.JPEG);
		// bmp may already be the scaled bitmap returned by scaleBitmap; whichever one was
		// compressed is recycled here.
		if ((bmp != null) && !bmp.isRecycled()) {
			bmp.recycle();
			System.gc();
		}
		return success ? picPath : null;
	}

	/**
	 * The canvas argument is not used: the bitmap always goes onto view.mainCanvas at the
	 * rectangle's top-left corner, which is how getClipRect pastes its repainted patch back.
	 */
	protected void drawBitmapRegion(Bitmap bitmap,
			Canvas canvas, RectF rect) {
		view.mainCanvas.drawBitmap(bitmap, rect.left,
				rect.top, null);
	}

	/**
	 * Only the call with flag false draws: the main bitmap at the origin, unscaled. The call with
	 * flag true draws nothing here.
	 */
	protected void drawBackdrop(Canvas canvas, boolean flag) {
		if (!flag && (view.mainBitmap != null) && !view.mainBitmap.isRecycled()) {
			canvas.drawBitmap(view.mainBitmap, 0.0F, 0.0F, null);
		}
	}

	/**
	 * getClipRect calls this with a CLEAR fill paint to make an undone stroke's bounds transparent
	 * in the main bitmap.
	 */
	protected void drawRectArea(RectF rect, Paint paint) {
		view.mainCanvas.drawRect(rect, paint);
	}

	/**
	 * Called by onSecondLayout after the point data has been read; it does nothing here, so
	 * nothing beyond the points is read.
	 */
	protected void readExtra(DataInputStream in)
			throws IOException {
	}

	/**
	 * Called by onCleanup after the points have been written; empty here.
	 */
	protected void writeExtra(DataOutputStream out)
			throws IOException {
	}

	/**
	 * A full reset: both bitmaps are recycled and both stroke lists emptied together. Temp files
	 * are deleted only when flag is set and a state file had been found (canConfirm).
	 */
	@Override
	protected void onToolSelected(Boolean flag) {
		recycleBitmap(view.mainBitmap);
		recycleBitmap(view.sourceBitmap);
		strokes.clear();
		points.clear();
		view.dirty = false;
		setBtnEnable(false);
		if (view.canConfirm && flag) {// 如果已经保存过
			deleteTempFiles();// 删除以前保存的临时文件
		}
		view.hasResult = false;
		layoutPanel(true, false);
	}

	/**
	 * The pen item (1) in pen mode, or the eraser item (3) in erase mode, gets the accent color
	 * and returns false when it is not selectedTool; every other case returns true.
	 */
	@Override
	protected boolean canDrawPixel(int index, int selectedTool, Paint paint) {
		if (((!eraseMode) && (index == 1) && (index != selectedTool))
				|| ((eraseMode) && (index == 3) && (index != selectedTool))) {
			paint.setColor(0xff4394de);
			tintEnabled = false;
		} else {
			tintEnabled = true;
		}
		return tintEnabled;
	}

	/**
	 * Draws the pen panel into the overlay canvas. The left cell shows two icons, with the paintb
	 * highlight on the half matching sizeMode; the rest of the panel is either the palette in two
	 * rows or four width dots. Hit rectangles are written into arrayRect in view coordinates, with
	 * index 0 for the toggle and 1 onward for the items. selectedIndex -1 highlights whichever
	 * item matches the current paint.
	 */
	protected final void drawToolbar(boolean flag, int selectedIndex) {

		int borderSpacing = (int) (12.0F * ImeGlobals.scaleX);
		int colorSize = (int) (186.66666666666666 * ImeGlobals.scaleX);
		int boxSize = (int) (ImeGlobals.scaleX * 66.66666666666667);
		int itemSize = (int) (66.66666666666667 * ImeGlobals.scaleX);
		int cellSize = (int) (33.333333333333336 * ImeGlobals.scaleX);
		// At scaleX 1 the panel is 12*4 + 186 + 33 = 267 wide and 100 high; the integer casts
		// truncate 186.67 and 33.33.
		int panelWidth = borderSpacing * 4 + colorSize + cellSize;
		int panelHeight = (int) (100.0 * ImeGlobals.scaleX);
		Rect[] arrayRect = null;
		int[] palette = null;
		if (flag) {// 笔粗选择器
			arrayRect = toolbarRects;
		} else {// 颜色选择器
			arrayRect = view.iconRects;
			palette = view.PALETTE;// 调色板
		}
		createBottomCanvas(panelWidth, panelHeight);
		Bitmap bmpsharp = BitmapFactory.decodeResource(view.getResources(),
				R.drawable.sharp);// 笔迹大小
		Bitmap bmpshadow = BitmapFactory.decodeResource(view.getResources(),
				R.drawable.shadow);// 阴影
		int toolHeight = drawBubble(panelWidth, panelHeight);
		Bitmap bmp = BitmapFactory.decodeResource(view.getResources(), R.drawable.dgalleryeditpadbg);
		NinePatch np = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
		int l = view.overlayLeft + borderSpacing;
		// Centers the item row vertically inside the bubble height returned by drawBubble.
		int t = ((toolHeight - itemSize) / 2);
		int r = l + cellSize;
		int b = t + itemSize;
		Rect dstF = new Rect(l, t, r, b);
		np.draw(view.overlayCanvas, dstF, null);
		// 工具栏最左边小矩形
		dstF = new Rect(l - (borderSpacing / 2), t + view.overlayTop, r
				+ (borderSpacing / 2), b + view.overlayTop);
		// The toggle's hit rectangle is widened by half a spacing on each side and shifted by
		// overlayTop, because touches arrive in view coordinates while drawing uses the overlay
		// canvas.
		arrayRect[0] = dstF;
		bmp = BitmapFactory.decodeResource(view.getResources(),
				R.drawable.paintb);
		np = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
		int halfItem = itemSize / 2;
		// 最左边上下两个方框中被选中的一个
		int top = !sizeMode ? t : t + halfItem;
		// The highlight covers the top half in color mode and the bottom half in size mode.
		dstF = new Rect(l, top, r, top + halfItem);
		np.draw(view.overlayCanvas, dstF, null);
		int iconX = l + (cellSize - bmpsharp.getWidth()) / 2;
		int iconY = t + (halfItem - bmpsharp.getHeight()) / 2;
		// The icon for the active mode is drawn as a tinted alpha mask. bitmapPaint keeps that
		// color after this method returns.
		if (flag) {
			bmpsharp = bmpsharp.extractAlpha();
			view.bitmapPaint.setColor(0xff375e78);
		}
		view.overlayCanvas.drawBitmap(bmpsharp, iconX, iconY, view.bitmapPaint);// 笔迹
		iconX = l + (cellSize - bmpshadow.getWidth()) / 2;
		iconY = t + halfItem + (halfItem - bmpshadow.getHeight()) / 2;
		if (!flag) {
			bmpshadow = bmpshadow.extractAlpha();
			view.bitmapPaint.setColor(0xff375e78);
		}
		view.overlayCanvas.drawBitmap(bmpshadow, iconX, iconY, view.bitmapPaint);// 阴影
		l = l + (cellSize + borderSpacing * 2);
		// 画笔的颜色选择器
		if (!flag) {
			r = (toolHeight - boxSize) / 2;
			b = (int) (26.666666666666668 * ImeGlobals.scaleX);// 每个色块的大小
			// Each gap between swatches is 2*horizontalSpace, because the space is added once
			// after a swatch and again before the next one. With 12 colors, b=26 and
			// colorSize=186, this gives (186 - 6*26)/10 = 3, and a row fills 6*26 + 10*3 = 186
			// exactly.
			int horizontalSpace = (colorSize - palette.length / 2 * b) / (palette.length - 2);
			// Vertical gap between the two rows; at scaleX 1 it is 66 - 2*26 = 14.
			int verticalSpace = boxSize - b * 2;
			
			paint.setAntiAlias(true);

			// 画颜色块
			int left = l;
			int indexRow = 0;
			for (int i = 0; i < (palette.length);) {
				if (left != l) {// 不是第一个，就给个间隔
					left += horizontalSpace;
				}
				int pixel = Integer.valueOf(view.PALETTE[i]);
				paint.setColor(pixel);
				paint.setStyle(Paint.Style.FILL);
				view.overlayCanvas.drawRect(left, r, left + b, r + b, paint);
				// 选中的颜色加一个圈
				if (((selectedIndex == -1) && (pixel == view.paintMain.getColor()))
						|| (selectedIndex == i)) {

					paint.setColor(0xff4394de);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(3 * ImeGlobals.scaleX);
					RectF rectF = new RectF(left, r, left + b, r + b);
					view.overlayCanvas.drawRoundRect(rectF, 3.0F, 3.0F, paint);
					// The highlight and the hit area both extend one horizontal space and half the
					// row gap around the swatch. Swatch i is stored at arrayRect[i+1], so
					// view.iconRects needs one more slot than PALETTE has entries.
					view.highlightRect = new Rect(left - horizontalSpace, view.overlayTop + r
							- (verticalSpace / 2), left + b + horizontalSpace,
							view.overlayTop + (r + b) + (verticalSpace / 2));
				}
				// 色块的点击区域
				arrayRect[(indexRow + 1)] = new Rect(left - horizontalSpace, view.overlayTop
						+ r - (verticalSpace / 2), left + b + horizontalSpace,
						(r + b) + view.overlayTop + (verticalSpace / 2));
				left += b + horizontalSpace;
				indexRow++;
				i++;
				// After half the palette has been drawn, r moves down one row and left returns to
				// the start column.
				if (indexRow % (palette.length / 2) == 0) {// 画下一行
					r += b + verticalSpace;
					left = l;
				}
			}
		} else {// 笔粗选择器，四种大小
			b = (int) (26.666666666666668 * ImeGlobals.scaleX);
			// Four dots with a 2*horizontalSpace gap between each pair make 4b + 6 spaces, which
			// fills colorSize.
			int horizontalSpace = (colorSize - 4 * b) / 6;// 四个圆点，6个间隔
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			paint.setColor(0xffffffff);
			int left = l;
			for (int i = 0; i < penWidths.length;) {
				r = (toolHeight / 2) - (b / 2);
				if (left != l) {//不是第一个，则有间隔
					left += horizontalSpace;
				}
				boolean selected = false;
				if (selectedIndex == -1) {
					// Matching uses exact float equality with the scaled width, so a width not in
					// penWidths leaves no dot highlighted.
					if (view.paintMain.getStrokeWidth() == penWidth(i)) {
						selected = true;
					}
				} else {
					if (selectedIndex == i) {
						selected = true;
					}
				}
				if (selected) {// 选择的大小
					paint.setColor(0xff4394de);
					view.highlightRect = new Rect(left, r + view.overlayTop, left + b, r
							+ view.overlayTop + b);
				} else {// 其他没被选择的大小
					paint.setColor(0xffffffff);
				}
				// 画中间圆点
				float radius = penWidth(i) / 2.0F + 1.3333334F * ImeGlobals.scaleX;
				// The radius is half the pen width plus 1.33 scaled units, so the dot matches the
				// stroke size; for width 14 at scaleX 1 the radius is 8.33.
				view.overlayCanvas.drawCircle(left + b / 2, r + b / 2, radius, paint);
				// i is incremented before it is used as an index, so dot i fills arrayRect[i+1];
				// each hit rectangle spans the full panel height plus b.
				i++;
				arrayRect[i] = new Rect(left - horizontalSpace, view.overlayTop,
						left + b + horizontalSpace, (panelHeight + view.overlayTop)
								+ b);
				left += b + horizontalSpace;
			}
		}
		// Marks the overlay as active and dirty, and makes the just-filled rectangles the ones the
		// view hit-tests.
		view.actionMode = 1;
		view.dirty = true;
		view.rectArray = arrayRect;
	}

	/**
	 * Rebuilds the views, lays out the panel with a palette refresh, then redraws the whole view.
	 */
	@Override
	public void onModeChanged(boolean modeIndex) {
		initViews(null, modeIndex);
		layoutPanel(false, true);
		view.invalidate();
	}

	/**
	 * Replays stored strokes into the main canvas, drawing only those whose bounds meet a band two
	 * canvas-heights tall around the current page. For example, with height 600 and scrollPos 700,
	 * virtualIndex is 2 and the band is y 600 to 1800. Color 0 strokes erase through CLEAR; all
	 * others clear the transfer mode and set their color.
	 */
	protected void drawStrokes(boolean firstEntrance) {
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		if (strokes != null) {
			int virtualIndex = (scrollPos / view.canvasRect.height()) + 1;
			Rect rect = new Rect(0,
					(virtualIndex - 1) * view.canvasRect.height(),
					ImeGlobals.keyPosX, (virtualIndex + 1)
							* view.canvasRect.height());
			RectF rectF = new RectF(rect);
			for (GraffitiStroke stroke : strokes) {
				int color = stroke.getColor();
				if (color == 0) {
					drawPaint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.CLEAR));
				} else {
					drawPaint.setColor(color);
					drawPaint.setXfermode(null);
				}
				drawPaint.setStrokeWidth(stroke.getSize());
				if (RectF.intersects(rectF, stroke.getBounds())) {
					view.mainCanvas.drawPath(stroke.getPath(), drawPaint);
				}
				// 第一次进入需要计算maxBottom
				if (firstEntrance) {
					// On first entrance every stroke counts toward maxBottom, including strokes
					// outside the drawn band; here it is the raw bounds bottom, without
					// subtracting the width.
					int bottom = (int) (stroke.getBounds().bottom - startOffset);
					if (bottom > maxBottom) {
						maxBottom = bottom;
					}
				}
			}
		}
	}

	@Override
	protected void startPath(int x, int y) {
		// Created lazily only when it is null; onDragMove replaces strokePath with a new path on
		// every call before this runs.
		if (strokePath == null) {
			strokePath = new Path();
			strokePath.moveTo(x, y);
		}
		super.startPath(x, y);
	}

	/**
	 * Hit-tests whichever toolbar sizeMode shows. It returns true when nothing is hit and false
	 * after handling a hit. Index 0 toggles the toolbar; any other index n selects PALETTE[n-1] or
	 * penWidth(n-1).
	 */
	@Override
	protected final boolean handleToolOne(int x, int y) {
		int index = indexOfRectAt(!sizeMode ? view.iconRects : toolbarRects, x,y);
		if (index == -1) {
			return true;
		}
		if (index <= 0) {
			sizeMode = !sizeMode;
			// 切换颜色或笔粗工具栏
			drawToolbar(sizeMode, -1);
			view.resetPending = false;
		} else {
			if (!sizeMode) {// 颜色选择
				view.paintMain
						.setColor(Integer.valueOf(view.PALETTE[(index - 1)]));
				drawToolbar(sizeMode, index - 1);
				drawColorPalette(index);// 重设颜色
			} else {// 笔粗选择
				view.paintMain.setStrokeWidth(penWidth(index - 1));
			}
		}
		return false;
	}

	@Override
	protected boolean handleToolThree(int x, int y) {
		int index = indexOfRectAt(sizeRects, x, y);
		if (index == -1) {
			return true;
		}
		eraserPaint.setStrokeWidth(eraserWidth(index));
		return false;
	}

	@Override
	protected boolean handleToolTwo(int x, int y) {
		return false;
	}

	@Override
	public void initViews(View parent, boolean hideNinePatch) {
		super.initViews(parent, hideNinePatch);
		if (strokes == null) {
			strokes = new ArrayList<GraffitiStroke>();
		}
		// 创建最左边5个框的数据
		toolbarRects = new Rect[5];
		sizeRects = new Rect[4];
		if (scrolledPath == null) {
			scrolledPath = new Path();
		}
		drawPaint = new Paint();
		if ((view.fromSource != 1) || (initialized)) {
			showHint();
		} else {
			deleteTempFiles();
			initialized = true;
		}
	}

	@Override
	public final void clickTab2() {
	}

	@Override
	protected boolean isToolEnabled(int index) {
		switch (index) {
		case 0:
			return !hasContent();
		case 4:
			return !(isEraserDisabled());
		default:
			return true;
		}
	}

	@Override
	protected final void onToolItem(int index) {
			if (index > 0) {
				drawToolbar(sizeMode, index - 1);
				view.invalidate(view.overlayRect);
			}
	}

	@Override
	protected void onMenuItemA(int index) {
		// Redraws the eraser width picker with index highlighted, filling sizeRects for tool 3.
		drawColorPicker(index, eraserWidths, sizeRects, 3);
		view.invalidate(view.overlayRect);
	}

	@Override
	protected void onMenuItemB(int index) {

	}

	@Override
	protected boolean isItemChecked(int index) {
		return eraserPaint.getStrokeWidth() == eraserWidth(index);
	}

	@Override
	protected Object getItemValue(int index) {
		return eraserWidth(index);
	}

	@Override
	protected void layoutPanel(boolean rebuildCache, boolean refreshPalette) {
		super.layoutPanel(rebuildCache, refreshPalette);
	}

	/**
	 * Same lookup as eraserWidth but for the pen table; index 0 at scaleX 2 gives 4, and an
	 * invalid index gives 0.
	 */
	protected final float penWidth(int index) {
		return (penWidths != null) && (index >= 0)
				&& (index < penWidths.length) ? penWidths[index] * ImeGlobals.scaleX : 0;
	}

	@Override
	protected final void refresh(boolean reset, boolean deleteTemp) {
		if (reset) {
			onToolSelected(deleteTemp);
			view.invalidate();
		}
	}

	@Override
	public void onDestory() {
		super.onDestory();
		sizeRects = null;
		toolbarRects = null;
		eraserWidths = null;
		penWidths = null;
		eraserPaint = null;
		strokePath = null;
		points = null;
		strokes = null;
	}

	@Override
	protected void save() {
		if (hasContent()) {
			deleteTempFiles();
			return;
		}
		if (view.hasSource) {
			if (view.hasResult && (view.sourceBitmap != null)) {
				ImeMultiMediaActivity.compressImg(view.savePath,
						view.sourceBitmap,
						Bitmap.CompressFormat.PNG);
			}
			view.hasSource = false;
		}
		onCleanup();
	}

	/**
	 * Records one touch event. DOWN starts a path. A move extends it with a quadratic curve to the
	 * midpoint of the last and current points, for example last (100,200) and now (110,220) curve
	 * to (105,210). UP finishes the path, commits it to the main bitmap, stores a GraffitiStroke
	 * and appends the -1,-1 marker.
	 */
	@Override
	protected final void onDragMove(int action, int x, int y) {
		// 记录本次的笔画
		strokePath = new Path();
		view.strokeWidth = (int) view.paintMain.getStrokeWidth();
		if (view.clipRect == null) {
			view.clipRect = new Rect();
		}
		if (points == null) {
			points = new ArrayList<int[]>();
		}
		if (strokes == null) {
			strokes = new ArrayList<GraffitiStroke>();
		}
		// 记录触点
		if (action != MotionEvent.ACTION_UP) {
			// The UP point is not added here; the UP branch adds it itself after adjusting the
			// final segment.
			points.add(new int[] { x, y });
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			view.strokeEnded = false;
			// In erase mode a zero-length curve is drawn at once, so a single touch already erases
			// under the finger.
			if (eraseMode) {
				// 橡皮操作，记录当前的点
				strokePath.moveTo(x, y);
				strokePath.quadTo(x, y, x, y);
			}
			// 记录当前的路径
			startPathAt(x, y, scrollPos);
			break;
		default:
			// 记录当前的路径
			startPath(x, y);
			// Integer midpoint by halving the sum; the arithmetic shift rounds toward negative
			// infinity.
			int midX = (view.lastX + x) >> 1;
			int midY = (view.lastY + y) >> 1;
			updateQuadPath(x, y, scrollPos, midX, midY);
			// The eraser segment runs from the previous midpoint to the new one, using the last
			// raw point as control, which matches the curve added to drawPath.
			if (eraseMode) {
				// 橡皮操作，记录当前的点
				strokePath.moveTo(view.prevX, view.prevY);
				strokePath.quadTo(view.lastX, view.lastY, midX, midY);
			}
			view.prevX = midX;
			view.prevY = midY;
			break;
		case MotionEvent.ACTION_UP:
			// 记录当前的路径
			startPath(x, y);
			view.strokeEnded = true;
			// Records whether there was no pen stroke before this one, so the toolbar is refreshed
			// once when the first real stroke is added.
			boolean empty = false;
			if (strokes != null) {
				if (strokes.size() == 0) {
					empty = true;
				} else if (strokes.size() != 0 && allStrokesClear()) {
					// 已有的笔画全部是橡皮笔画
					empty = true;
				}
			}
			if (eraseMode) {
				// 橡皮操作，记录当前的点
				strokePath.moveTo(view.lastX, view.lastY);
				if ((x == view.lastX) && (y == view.lastY)) {
					strokePath.lineTo(x + 1, y + 1);
					points.add(new int[] { x, y });
				} else {
					strokePath.lineTo(x, y);
					points.add(new int[] { x, y });
				}
			}
			// When the finger lifts where the last event was, the line is offset by one pixel so a
			// tap still leaves a visible dot.
			if ((x == view.lastX) && (y == view.lastY)) {
				// 起点与终点重合时偏移一个像素，保证能画出点
				view.drawPath.lineTo(x + 1, y + 1);
				points.add(new int[] { x, y });
			} else {
				view.drawPath.lineTo(x, y);
				points.add(new int[] { x, y });

			}
			// The whole path is drawn with paintMain, which is eraserPaint in erase mode. The
			// refresh area then covers the end point and the previous midpoint, each padded by the
			// stroke width and shifted into view coordinates; x=100, y=500, scrollPos 300 and
			// width 6 give (94,194,106,206).
			commitPath();
			// 计算需要刷新的区域
			view.clipRect.set(x - view.strokeWidth, y - scrollPos
					- view.strokeWidth, x + view.strokeWidth, y - scrollPos
					+ view.strokeWidth);
			view.clipRect.union(view.prevX - view.strokeWidth, view.prevY
					- scrollPos - view.strokeWidth, view.prevX
					+ view.strokeWidth, view.prevY - scrollPos
					+ view.strokeWidth);
			// 记录本次的笔触，为了存储
			Path path = view.drawPath;
			int color = view.paintMain.getColor();
			float strokeWidth = view.paintMain.getStrokeWidth();
			// Eraser strokes are stored with color 0 so replay, undo and save can recognise them.
			GraffitiStroke stroke = new GraffitiStroke(path,
					eraseMode ? 0 : color, strokeWidth,
					view.canvasRect);
			strokes.add(stroke);
			// 实时记录最大的Y值
			int bottom = (int) (strokeTop(stroke) - startOffset);
			if (bottom > maxBottom) {
				maxBottom = bottom;
				onMaxBottomChanged();
			}
			if (empty) {
				refreshToolbar();
			}
			break;
		}
		// Kept for the next event's midpoint and for the tap test on UP.
		view.lastX = x;
		view.lastY = y;
		// 橡皮笔画
		if (eraseMode && (strokePath != null) && !view.strokeEnded) {
			view.mainCanvas.drawPath(strokePath, view.paintMain);
		}
		// 刷新区域只需要限制为本图片内即可
		if ((view.canvasRect != null)
				&& (view.clipRect.bottom > view.canvasRect.bottom)) {
			view.clipRect.bottom = view.canvasRect.bottom;
		}
		// 涂鸦笔画预览
		if (scrollPos != 0) {
			// The preview copy is rebuilt on every event while scrolled, shifted up by scrollPos.
			scrolledPath.reset();
			scrolledPath.addPath(view.drawPath, 0.0F, -scrollPos);
		}
		view.invalidate(view.clipRect);

		// The marker is appended last, after the stroke is added, so the n-th marker group in
		// points stays paired with strokes.get(n).
		if (action == MotionEvent.ACTION_UP) {
			points.add(new int[] { -1, -1 });
		}
	}

	@Override
	protected void onActionFour() {
		showPickerDialog();
	}

	@Override
	protected void onActionThree() {
		if (isSelectionStale()) {
			view.centerX = (view.bottomRects[view.selectedIndex].left + view.bottomRects[view.selectedIndex].right) / 2;
			updatePaint(true);
			drawToolbar(3);
			drawColorPicker(-1, eraserWidths, sizeRects, 3);
			view.pressedRect = null;
			view.bottomTapped = false;
		} else {
			resetSelection(true);
		}
	}

	@Override
	protected final void onActionTwoB() {
		RectF rect = getClipRect();
		if (rect != null) {
			Rect clearRect = new Rect((int) rect.left, (int) rect.top,
					(int) rect.right, (int) rect.bottom);
			view.invalidate(clearRect);
		}
		resetSelection(true);
	}

	@Override
	protected boolean hasContent() {
		return (strokes.size() == 0 || (allStrokesClear() && strokes.size() > 0))
				&& !view.hasResult;
	}

	protected final void showHint() {
		restoreSavedState(ImeMultiMediaActivity.strings[33]);
	}

	protected void commitPath() {
		// Draws the whole current path onto the main bitmap with whichever paint is active.
		view.mainCanvas.drawPath(view.drawPath, view.paintMain);
	}

	protected void clearDrawing() {
		// Empties both lists together, which keeps them paired; the bitmaps are left alone.
		strokes.clear();
		points.clear();
		resetSelection(false);
	}

	protected final void showPenTools() {
		// Shows the pen bar under the selected bottom button, with the item matching the current
		// paint highlighted.
		drawToolbar(1);
		view.centerX = (view.bottomRects[view.selectedIndex].left + view.bottomRects[view.selectedIndex].right) / 2;
		// 设置选中状态
		drawToolbar(sizeMode, -1);
		view.pressedRect = null;
		view.bottomTapped = false;
	}

	protected final int penWidthIndex() {
		// Reads paintSecondary, so it reports the pen width even while the eraser is active;
		// returns -1 when there is no exact table match.
		if (penWidths != null) {
			float width = view.paintSecondary.getStrokeWidth()
					/ ImeGlobals.scaleX;
			for (int i = 0; i < penWidths.length; i++) {
				if (penWidths[i] == width) {
					return i;
				}
			}
		}
		return -1;
	}

	protected void onMaxBottomChanged() {
	}

	protected boolean isEraserDisabled() {
		// The same stroke test as hasContent, without the check for a loaded background.
		return strokes.size() == 0
				|| (allStrokesClear() && strokes.size() > 0);
	}

	@Override
	protected final void initPaint() {
		super.initPaint();
		view.paintSecondary.setStrokeWidth(penWidth(0));
		view.paintMain = view.paintSecondary;// 记录所选绘制模式
		// 橡皮画笔
		eraserPaint = new Paint();
		eraserPaint.setStyle(Paint.Style.STROKE);
		eraserPaint.setAntiAlias(true);
		eraserPaint.setStrokeCap(Paint.Cap.ROUND);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setStrokeWidth(eraserWidth(0));
	}

	@Override
	protected void onReleaseResources() {
		int colorIndex = indexOfColor(view.paintSecondary);
		ImeMultiMediaActivity.mmLog.writeShort(12, colorIndex);
		int penWidth = penWidthIndex();
		ImeMultiMediaActivity.mmLog.writeShort(10, penWidth);
		int eraserWidth = eraserWidthIndex();
		ImeMultiMediaActivity.mmLog.writeShort(14, eraserWidth);
	}

	@Override
	protected void setupTabs() {
		int colorIndex = ImeMultiMediaActivity.mmLog.readShort(12);
		if ((colorIndex >= 0) && (colorIndex < view.PALETTE.length)) {
			view.paintSecondary.setColor(Integer
					.valueOf(view.PALETTE[colorIndex]));
		}
		boolean flagSet = isFlagSet();
		int eraserIndex = 1;
		float width = penWidth(flagSet ? ImeMultiMediaActivity.mmLog.readShort(10) : 1);
		if (width > 0) {
			view.paintSecondary.setStrokeWidth(width);
		}
		if (isFlagSet()) {
			eraserIndex = ImeMultiMediaActivity.mmLog.readShort(14);
		} else {
			saveFlag(true);
		}
		if (eraserWidth(eraserIndex) > 0) {
			eraserPaint.setStrokeWidth(eraserWidth(eraserIndex));
		}
	}

	@Override
	protected void setupListeners() {
		if (!isSmallScreen()) {
			view.colorArray = new int[] { R.drawable.grafbutdraw,
					R.drawable.grafbutfree, R.drawable.grafbutabort,
					R.drawable.grafbutdel, R.drawable.grafcfgsave };
		}
		view.iconIds = new int[] { (R.drawable.grafmenudraw),
				(R.drawable.grafmenufree), (R.drawable.grafmenuabort),
				(R.drawable.grafmenudel), (R.drawable.grafmenucfgsave) };
		view.nameArray = view.getResources().getStringArray(R.array.graf_tool_text);
		view.bottomRects = new Rect[view.iconIds.length];
	}

	@Override
	public void onStateReset() {
		onReleaseResources();
		clearDrawing();
		if ((view.mainBitmap != null) && !view.mainBitmap.isRecycled()) {
			view.mainBitmap.recycle();
		}
		if ((view.sourceBitmap != null) && !view.sourceBitmap.isRecycled()) {
			view.sourceBitmap.recycle();
		}
		System.gc();
	}

	@Override
	protected void initFeatures() {
		view.titleText.setVisibility(View.VISIBLE);
		view.tabView.setVisibility(View.GONE);
	}

	@Override
	protected void initIcons() {
		GrafView.resultType = 44;
		GrafView.errorCode = 16;
		GrafView.UPLOAD_TYPE = 19;
		GrafView.STAT_COMPLETE = 62;
		GrafView.STAT_SHARE = 64;
		GrafView.BANNER_TEXT_INDEX = 33;
		GrafView.FLAG_KEY = 76;
	}

	@Override
	protected void initLabels() {
		view.savePath = ResourceStrings2.fileNames[39] + "graffiti_pic_bk.png";// 背景图
		view.statePath = ResourceStrings2.fileNames[39] + "pic_binary.dat";// 笔画二进制文件
		view.sharePath = ResourceStrings2.fileNames[39] + "graffiti_pic_all.jpg";
		view.altSharePath = ResourceStrings2.fileNames[39] + "graffiti_pic_frame.jpg";
		view.tempPath = null;
	}

	@Override
	protected final void onFirstLayout() {
		FileInputStream in = null;
		try {
			if (view.savePath != null) {
				File picFile = new File(view.savePath);
				if (picFile.exists()) {
					in = new FileInputStream(picFile);
					view.sourceBitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			}
			if (view.sourceBitmap != null) {
				view.fitMatrix = view.callbackState.computeMatrix(view.sourceBitmap,
						view.canvasRect.width(), view.canvasRect.height(),
						view.modeIndex);
				view.hasResult = true;
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected final void onSecondLayout() {
		File f = new File(view.statePath);
		if (f.exists()) {
			DataInputStream dataInput = null;
			try {
				dataInput = new DataInputStream(new FileInputStream(f));
			} catch (FileNotFoundException e1) {
				dataInput = null;
			}
			if (dataInput == null) {
				view.canConfirm = false;
				return;
			}
			try {
				dataInput.readInt();// 屏幕方向标识
				Path path = new Path();
				Integer cx = Integer.valueOf(0);
				Integer cy = Integer.valueOf(0);
				int preX = 0;
				int preY = 0;
				float size = 0;
				int color = 0;
				boolean skip = true;
				if (strokes == null) {
					strokes = new ArrayList<GraffitiStroke>();
				} else {
					strokes.clear();
				}
				if (points == null) {
					points = new ArrayList<int[]>();
				} else {
					points.clear();
				}
				try {
					// readInt returns a primitive, so the null comparison never ends the loop;
					// reading stops at the header break or when the EOFException is thrown at the
					// end of the file.
					while ((cx = dataInput.readInt()) != null) {
						if (skip) {
							// 每一笔开始时先读取颜色和笔宽
							color = cx;
							size = dataInput.readFloat();
							if ((cx == -1) && (size == -1)) {
								break;
							}
							cx = dataInput.readInt();
							skip = false;
						}
						cy = dataInput.readInt();
						// The -1,-1 marker fails this test, so it ends the stroke without being
						// added to its path.
						if ((cx >= 0) && (cy >= 0)) {
							if (path.isEmpty()) {
								path.moveTo(cx, cy);
								path.quadTo(cx, cy, cx, cy);
							} else if ((cx == preX) && (cy == preY)) {
								// 两点重合时偏移一个像素
								path.lineTo(cx + 1, cy + 1);
							} else {
								// 以两点的中点作为曲线终点
								int mx = (preX + cx) >> 1;
								// As in onDragMove, each curve ends at the midpoint, using the
								// previous point as control.
								int my = (preY + cy) >> 1;
								path.quadTo(preX, preY, mx, my);
							}
							preX = cx;
							preY = cy;
						}
						if ((cx == -1) && (cy == -1)) {
							// -1、-1为每一笔的结束标记，可以将该笔保存起来
							strokes.add(new GraffitiStroke(path, color, size, view.canvasRect));
							path = new Path();
							skip = true;
						}
						needsReload = true;// 绘制时把所有笔画重新加载起来
						points.add(new int[] { cx, cy });
						if (!view.canConfirm) {
							view.canConfirm = true;
						}
					}
					readExtra(dataInput);
				} catch (EOFException e) {
				}
			} catch (Exception e) {
			} finally {
				// Closed whether reading ended normally, at end of file or on another exception.
				closeQuietly(dataInput);
			}
			if (!view.canConfirm) {
				view.canConfirm = true;
			}
		} else {
			if (view.canConfirm) {
				view.canConfirm = false;
			}
		}
	}

	/**
	 * Undoes the last stroke. If its bounds, shifted by scrollPos, miss canvasRect, it is dropped
	 * without repainting and null is returned. Otherwise its bounds are cleared in the main
	 * bitmap, and the remaining strokes that overlap are redrawn into a mask the size of those
	 * bounds and pasted back. With no strokes an empty RectF is returned.
	 */
	@Override
	protected RectF getClipRect() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		RectF rect = new RectF();
		// 撤销最后一次笔画，需要记录最后一次笔画的边界
		if (strokes.size() > 0) {
			GraffitiStroke strk = strokes.get(strokes.size() - 1);

			// 简单的判断下该区域是不是在画布内
			rect = new RectF(strk.getBounds());
			// For example, bounds (50,400,150,520) with scrollPos 300 are tested as
			// (50,100,150,220) against the visible canvas.
			if (!Rect.intersects(new Rect((int) rect.left,
					(int) (rect.top - scrollPos), (int) rect.right,
					(int) (rect.bottom - scrollPos)), view.canvasRect)) {
				strokes.remove(strokes.size() - 1);
				// 从points最后一笔删到-1,-1这一段为最后一笔的数据，其他的不能删
				trimTrailingMarker();
				return null;
			}
			paint.setStrokeWidth(strk.getSize());
			// 准备将原位图中该区域透明化
			int r = (int) (rect.right - rect.left);
			// The mask is exactly the bounds' size, for example 100x120, and paths are moved by
			// -left,-top to draw into it.
			int b = (int) (rect.bottom - rect.top);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setStyle(Paint.Style.FILL);
			drawRectArea(rect, paint);// 画透明矩形框
			strokes.remove(strokes.size() - 1);
			// 从points最后一笔删到-1,-1这一段为最后一笔的数据，其他的不能删
			trimTrailingMarker();
			// 开辟一层新的位图及画布，只在该区域内绘制
			Bitmap mask = Bitmap.createBitmap(r, b, Bitmap.Config.ARGB_8888);
			// Strokes are repainted in their stored order, so earlier eraser strokes clear the
			// mask again where they overlapped.
			Canvas maskCanvas = new Canvas(mask);
			if (strokes.size() > 0) {
				for (GraffitiStroke s : strokes) {
					int color = s.getColor();
					float size = s.getSize();
					paint.setStrokeWidth(size);
					paint.setStyle(Paint.Style.STROKE);
					if (color != 0) {
						paint.setColor(color);
						paint.setXfermode(null);
					} else {
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
					}
					Path tempPath = s.getPath();
					if (RectF.intersects(rect, s.getBounds())) {
						Path newPath = new Path();
						Matrix matrix = new Matrix();
						matrix.setTranslate(-rect.left, -rect.top);
						tempPath.transform(matrix, newPath);
						maskCanvas.drawPath(newPath, paint);
					}
				}
			}
			drawBitmapRegion(mask, maskCanvas, rect);
			if ((mask != null) && !mask.isRecycled()) {
				mask.recycle();
				System.gc();
			}
			if (hasContent()) {
				setBtnEnable(false);
			}
			rect.top -= scrollPos;
			rect.bottom -= scrollPos;
		}
		// The shared paint's transfer mode is reset so later users do not erase by accident.
		paint.setXfermode(null);
		return rect;
	}

	/**
	 * Writes the format that onSecondLayout reads. flag counts the markers passed so far, so the
	 * header for a stroke group comes from strokes.get(flag); if points holds more groups than
	 * strokes, those groups get no header. Exceptions are swallowed and the stream is always
	 * closed.
	 */
	@Override
	protected final void onCleanup() {
		DataOutputStream dataOutputStream = null;
		try {
			File f = new File(view.statePath);
			if (!f.exists()) {
				f.createNewFile();
			}
			dataOutputStream = new DataOutputStream(new FileOutputStream(f));

			dataOutputStream.writeInt(view.orientation);// 写屏幕方向
			int flag = 0;
			boolean newlyStart = true;
			for (int[] pointArray : points) {
				if (pointArray[0] == -1 && pointArray[1] == -1) {
					dataOutputStream.writeInt(-1);
					dataOutputStream.writeInt(-1);
					newlyStart = true;
					flag++;
				} else {
					if (newlyStart && (strokes != null) && (flag < strokes.size())) {
						int color = strokes.get(flag).getColor();
						float size = strokes.get(flag).getSize();
						dataOutputStream.writeInt(color);
						dataOutputStream.writeFloat(size);
						newlyStart = false;
					}
					dataOutputStream.writeInt(pointArray[0]);
					dataOutputStream.writeInt(pointArray[1]);
				}
			}
			writeExtra(dataOutputStream);
		} catch (Exception e) {
		} finally {
			closeQuietly(dataOutputStream);
		}
	}

	@Override
	protected final void onActionZero() {
		if (!hasContent()) {
			showConfirmDialog(ImeMultiMediaActivity.strings[31]);
		}
	}

	@Override
	protected void onActionOne() {
		if (isSelectionStale()) {
			updatePaint(false);
			showPenTools();
		} else {
			resetSelection(true);
		}
	}

	@Override
	protected boolean handleDownTouch(MotionEvent event) {
		// 编辑带进来不允许绘制
		if (!view.editingLocked) {
			if ((view.fromSource == 1) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
				lockEditing();
				view.invalidate(view.canvasRect);
				return false;
			}
		}
		return false;
	}

	@Override
	protected final boolean onTouchStart(MotionEvent event) {
		int action = event.getAction();
		int tempX = (int) event.getX();
		int tempY = (int) event.getY();
		// 加上滚动偏移，得到画布上的实际坐标
		tempY += scrollPos;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onDragMove(action, tempX, tempY);
			break;
		case MotionEvent.ACTION_UP:
			onDragMove(action, tempX, tempY);
			if (view.leftButton != null && !view.leftButton.isEnabled() && !eraseMode) {
				setBtnEnable(true);
				return true;
			}
			break;
		default:
			checkMoveThreshold(action, tempX, tempY);
			return true;
		}
		return true;
	}

	@Override
	protected boolean onTouchEnd(MotionEvent event) {
		int tempX = (int) event.getX();
		int tempY = (int) event.getY();

		int action = event.getAction();
		if (tempY < view.getHeight() - view.bottomHeight) {
			// 编辑菜单部分
			view.bottomPressed = false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			view.downX = tempX;
			view.downY = tempY;
		}
		
		if (handleDownTouch(event)) {
			return true;
		}
		if (handleOverlayTouch(event)) {
			return true;
		}
		if (handleToolbarTouch(event)) {
			return true;
		}
		if (handleBottomTouch(event)) {
			return true;
		}
		onTouchStart(event);
		return true;
	}
	
}
