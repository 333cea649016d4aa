/*
 * Turns finger-drawn handwriting on a full canvas into small glyphs placed left to right on ruled
 * lines, like typed text with a blinking cursor. Each stroke is gathered in strokePath along with
 * its bounding box. Shortly after the finger lifts, commitStroke scales the stroke down, copies it
 * into layerBitmap at the cursor, records a [left, width, top] segment, and advances or wraps the
 * cursor. Segments drive backspace (getClipRect), newline (addEmptySegment), the cropped size of
 * saved images, and a state file written by onCleanup and read back by onSecondLayout. Saving runs
 * on a worker thread and returns to the main thread through uiHandler.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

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

public class GraffitiTextTool extends GrafPanelBase implements
		Runnable {
	
	/**
	 * Number of ruled rows, set in layoutPanel from the ratio of canvas height to keyPosX.
	 */
	protected int lineCount;
	/**
	 * Horizontal space added after each committed glyph; it is also the minimum advance for very
	 * narrow glyphs.
	 */
	protected int gapWidth;
	/**
	 * Canvas-sized layer holding every committed glyph; bitmapCanvas draws into it and getClipRect
	 * erases from it.
	 */
	protected Bitmap layerBitmap;
	protected Canvas bitmapCanvas;
	/**
	 * Pixel height of one row: computeMaxHeight() divided by lineCount.
	 */
	protected int lineHeight;
	/**
	 * Each entry is int[3] {left, width, top} in layer coordinates; width 0 marks a line break
	 * added by addEmptySegment. getClipRect always removes the last entry.
	 */
	protected List<int[]> segments;
	/**
	 * Stays -1 while no segment has been committed; the right edge of this segment sets the width
	 * of the saved and exported images.
	 */
	protected int activeSegmentIndex = -1; //the index of the segment that reaches furthest to the right.
	/**
	 * Left indent the cursor returns to on each new row.
	 */
	protected int marginX;
	/**
	 * Top-left corner of the cursor bitmap in layer coordinates, which is also where the next
	 * glyph is drawn.
	 */
	protected int cursorX, cursorY;
	protected boolean cursorVisible;
	protected Bitmap cursorBitmap; //the cursor bitmap
	protected Canvas cursorCanvas; //the cursor canvas
	protected Matrix scaleMatrix; //scale and resize the handwriting path.
	private Handler blinkHandler;
	protected Runnable blinkTask;
	/**
	 * True while blinkTask is queued on blinkHandler; it keeps the task from being posted twice,
	 * which would double the blink rate.
	 */
	protected boolean blinkScheduled;
	protected boolean strokeCommitted = false; //the handwriting path has been committed
	protected Handler delayHandler; //the delay refresh handler
	protected Handler uiHandler;//the ui handler, finishing the saving on the main thread
	private Paint rulePaint;
	private Bitmap ruleBitmap;
	private Canvas ruleCanvas;
	private RectF bounds;
	private static final long blinkDelay = 800; //the blinkTask will be executed every 800ms
	
	protected Path strokePath; //the handwriting path , without the scale and translate.
	protected ImageFitter imageHelper;
	protected boolean skipNextRefresh = false; //skip the cache reset in the next refresh call
	
	protected boolean strokePending = false; //the handwriting path is pending.
	/**
	 * Set on finger-up and cleared on finger-down, so run() commits only if no new stroke began
	 * during the delay.
	 */
	protected boolean pendingRefresh = false;
	
	protected ProgressDialog progressDialog; //the waiting dialog
	
	//store the max and min x and y policy value for one handwriting action.
	private int strokeMaxX = -1;
	private int strokeMaxY = -1;
	private int strokeMinX = -1;
	private int strokeMinY = -1;
	
	/**
	 * Pen and rule metrics in pixels, all scaled by ImeGlobals.scaleX in the constructor.
	 */
	private float penWidth;
	private int ruleDash;
	private int ruleGap;
	private float ruleHeight;

	/**
	 * With scaleX 1.5 this gives penWidth 9, ruleDash (int)(3*1.5/1.5)=3, ruleGap 2 and ruleHeight
	 * 0.9.
	 */
	public GraffitiTextTool(Context context, GrafView view) {
		super(context, view);
		clearOnTouch=true;
		penWidth = 6f * ImeGlobals.scaleX;
		ruleDash=(int)(3f * ImeGlobals.scaleX / 1.5);
		ruleGap=(int)(2f * ImeGlobals.scaleX / 1.5);
		ruleHeight=0.6f * ImeGlobals.scaleX;
	}
	
	///////////// define the handlers
	private Runnable refreshTask=new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread started by clickTab2. autoSave writes the image and state
			// only if the view is not already saved, then an empty message tells the main thread
			// to run finishSaving.
			autoSave();
			//notify main thread to refresh screen
			Handler handler = uiHandler;
			if (handler == null)
				return;
			Message msg=handler.obtainMessage();
			handler.sendMessage(msg);
		}
	};
	
	/////////// overridden methods
	@Override
	protected final void onToolItem(int index) {
		// Only the overlay area is invalidated, because only the palette highlight changes.
		drawColorPalette(index);
		this.view.invalidate(this.view.overlayRect);
	}
	
	@Override
	protected final boolean handleToolOne(int x, int y) {
		// A tap that misses every icon returns true; a hit selects that palette colour for the pen
		// and returns false.
		int i = indexOfRectAt(this.view.iconRects, x, y);
		if (i == -1)
		  return true;
		drawColorPalette(i);
		this.view.paintMain.setColor(Integer.valueOf(this.view.PALETTE[i]).intValue());
		return false;
	}
	
	@Override
	protected final boolean handleToolTwo(int x, int y) {
		return false;
	}
	
	@Override
	protected final boolean handleToolThree(int x, int y) {
		return false;
	}
	
	@Override
	protected final boolean isToolEnabled(int tool) {
	    // Tool 4 is enabled only when segments is null or non-empty. Tool 0 is enabled unless
	    // hasContent is true, that is, unless the list is empty and there is no result. Every
	    // other tool is always enabled.
	    boolean enabled = true;
	    switch(tool){
	    case 4:
	        enabled = (hasNoSegments() ? false : true);
	        break;
	    case 0:
	    	enabled = (hasContent() ? false : true);
	    	break;
	    case 1:
	    case 2:
	    case 3:
	    default:
	        break;
	    }
	    return enabled;
	}

	@Override
	protected final void onToolSelected(Boolean deleteFile) {
		//reset the gragpanel, reinitiate the variables
		recycleBitmap(this.layerBitmap);
		recycleBitmap(this.view.mainBitmap);
		recycleBitmap(this.view.sourceBitmap);
		recycleBitmap(this.cursorBitmap);
		this.segments.clear();
		this.cursorX = this.marginX;
		this.activeSegmentIndex = -1;
		this.cursorY = 0;
		this.view.saved = false;
		if(this.view.canConfirm && deleteFile)
			deleteTempFiles();
		setBtnEnable(false);
		this.view.hasResult = false;
		this.view.hasSource = false;
		layoutPanel(true, false);
	}
	
	@Override
	protected final void onBottomBarChanged(boolean showHighlight) {
		this.view.tabView.updateArrow(this, showHighlight);
	}
	
	@Override
	public final void onModeChanged(boolean showToolbar) {
		// Rebuilds the views and then redoes the whole layout, because lineCount and lineHeight
		// depend on the new canvas shape.
		initViews(null, showToolbar);
		layoutPanel(true, true);
		this.view.invalidate();
	}
	
	@Override
	protected void startPath(int startX, int startY) {
		// Only the first point of a new path stops the blink and marks the stroke uncommitted, so
		// the cursor does not flash while the user writes.
		if ((this.view.drawPath == null) || (this.view.drawPath.isEmpty())) {
			this.strokeCommitted = false;
			this.blinkHandler.removeCallbacks(this.blinkTask);
			this.blinkScheduled = false;
		}
		super.startPath(startX, startY);
	}
	
	@Override
	public final void initViews(View parent, boolean hideNinePatch) {
		// Creates the handlers, path, segment list and margin. It deletes temp files only on the
		// first start from fromSource 1; in every other case it restores saved state. uiHandler is
		// created once, and its handleMessage ignores messages once it is no longer the current
		// handler.
		super.initViews(parent, hideNinePatch);
		this.delayHandler = new Handler();
		if (this.uiHandler == null)
			this.uiHandler = new Handler() {
				public void handleMessage(Message msg) {
				    if (uiHandler == this)
				        finishSaving();
				}
			};
		this.strokePath = new Path();
		this.imageHelper = new ImageFitter();
		this.segments = new ArrayList<int[]>();
		// For example, scaleX 1.5 gives (int)(1.5*3.333...) = 5 px.
		this.marginX = (int) (ImeGlobals.scaleX * 3.3333333333333335D);
		this.cursorX = this.marginX;
		this.cursorY = 0;
		this.blinkHandler = new Handler();
		this.view.bitmapPaint = new Paint();
		if ((this.view.fromSource == 1) && (!this.initialized)) {
			deleteTempFiles();
			this.initialized=true;
		}else{
			restoreSavedState(ImeMultiMediaActivity.strings[32]);
		}
		
		if (this.view.rootView != null) {
			this.view.rootView.setBackgroundColor(-920846);
		}
		if (rulePaint == null) {
			rulePaint = new Paint();
			rulePaint.setStyle(Paint.Style.FILL);
			rulePaint.setColor(-3879982);
		}
		if(bounds==null){
			bounds=new RectF();
		}
	}
	
	@Override
	public final void clickTab2() {
		//wait for refresh task
		if (this.strokePending || this.view.hasSource) {
			String message = ImeMultiMediaActivity.strings[71];
			if(this.view.hasSource){
				message = ImeMultiMediaActivity.strings[70]+message;
			}
			showProgress(message);
		}
		if (!this.strokePending) {
			//invoke refreshTask if the user are not drawing
			//it's for saving the image.
			new Thread(this.refreshTask).start();
		}
	}

	@Override
	protected boolean isItemChecked(int index) {
		return false;
	}

	@Override
	protected Object getItemValue(int index) {
		return null;
	}
	
	@Override
	protected final void onMenuItemA(int index) {
		
	}
	
	@Override
	protected final void onMenuItemB(int index) {	
		
	}
	
	@Override
	protected final void layoutPanel(boolean firstTime, boolean reset) {
		// Row count scales with the canvas shape. In portrait, a canvas 1200 high with keyPosX 600
		// gives f2 2.0, f3 0.5, j 2 and lineCount 10. For screenDirection 2, height 400 and
		// keyPosX 1200 give f2 3.0, f3 0, j 0 and lineCount 4. A negative j is clamped to 0.
		super.layoutPanel(firstTime, reset);
		int i = ImeGlobals.keyPosX;
		float f1 = this.view.canvasRect.bottom - this.view.canvasRect.top;
		float f2 = f1 / i;
		if (this.view.screenDirection == 2) {
		  f2 = i / f1;
		}
		float f3 = f2 - 1.5F;
		if (this.view.screenDirection == 2) {
		  f3 = f2 - 3.0F;
		}
		int j = Float.valueOf(f3 / 0.25F).intValue();
		if (j < 0)
		  j = 0;
		this.lineCount = (8 + j);
		if (this.view.screenDirection == 2) {
		  this.lineCount = (4 + j);
		}
		this.lineHeight = (computeMaxHeight() / this.lineCount);
		// For example, scaleX 1.5 gives a gap of 20 px.
		this.gapWidth = ((int) (ImeGlobals.scaleX * 13.333333333333334D));
		if (this.scaleMatrix == null)
		  this.scaleMatrix = new Matrix();
		if (firstTime) {
		  this.view.hasResult = false;
		}
		if ((this.layerBitmap == null) || (this.layerBitmap.isRecycled()))
		{
		  initLayerBitmap();
		}
		// Must follow the lineHeight assignment, because the cursor bitmap is one row tall.
		initCursorBitmap();
		if (this.blinkTask == null)
		  initBlinkTask();
		// Restarts the blink only if it is not already queued.
		if (!this.blinkScheduled) {
		  this.blinkHandler.post(this.blinkTask);
		  this.cursorVisible = true;
		  this.blinkScheduled = true;
		}
		if ((reset) && (this.view.confirmRequested))
			onConfirm();
		
		rebuildRuleBitmap();
	}
	
	@Override
	protected final void refresh(boolean handwriting, boolean save2File) {
		// Passing true resets the whole tool; passing false commits the pending stroke into the
		// layer. Unless skipNextRefresh is set, mainBitmap is then recycled and recreated, which
		// wipes the raw on-screen stroke.
		if (handwriting) {
		  onToolSelected(Boolean.valueOf(save2File));
		  this.view.invalidate();
		}else {
		  commitStroke();
		  this.view.invalidate(this.view.canvasRect);
		}
		if (!this.skipNextRefresh) {
			recycleBitmap(this.view.mainBitmap);
			createCacheBitmap();
		}else{
			this.skipNextRefresh = false;
		}
	}
	
	///////////////// Implement the Runnable interface.
	@Override
	public final void run() {
		// delayHandler calls this 511 ms after finger-up. A new ACTION_DOWN clears pendingRefresh
		// and removes the callback. strokePath and the bounding box keep accumulating until
		// commit, so strokes written within the delay become one glyph.
		if (this.pendingRefresh) {
			refresh(false, false);
			this.pendingRefresh = false;
		}
	}
	
	@Override
	public final void onDestory() {
		super.onDestory();
		// Queued callbacks and messages are removed before the handlers and tasks are nulled, so
		// none of them run against cleared fields.
		this.delayHandler.removeCallbacks(this);
		this.uiHandler.removeCallbacksAndMessages(null);
		this.uiHandler = null;
		this.refreshTask = null;
		this.blinkHandler.removeCallbacks(this.blinkTask);
		this.blinkTask = null;
		this.blinkHandler = null;
		this.blinkScheduled = false;
		if ((this.layerBitmap != null) && (!this.layerBitmap.isRecycled()))
		  this.layerBitmap.recycle();
		this.bitmapCanvas = null;
		if ((this.cursorBitmap != null) && (!this.cursorBitmap.isRecycled()))
		  this.cursorBitmap.recycle();
		this.cursorCanvas = null;
		this.segments = null;
		this.scaleMatrix = null;
		this.delayHandler = null;
		this.strokePath = null;
		this.imageHelper = null;
		this.progressDialog = null;
	}
	
	@Override
	protected final void save() {
		// hasContent is true when nothing is written and there is no result; then only temp files
		// are deleted.
		if (hasContent()) {
			deleteTempFiles();
		}else{
			int i = ImeGlobals.keyPosX;
			int j = this.view.canvasRect.bottom - this.view.canvasRect.top;
			// The crop shrinks to the written area. With active segment {5,120,80}, cursorY 80 and
			// lineHeight 80, the crop is 125x160 (the width stays keyPosX when hasResult is set).
			// The height is clamped to the layer bitmap.
			if ((this.activeSegmentIndex != -1)
					&& (this.activeSegmentIndex < this.segments.size())) {
				if ((this.activeSegmentIndex != -1)
						&& (!this.view.hasResult)) {
					int[] segment = this.segments
							.get(this.activeSegmentIndex);
					i = segment[0] + segment[1];
				}
				j = this.cursorY + this.lineHeight;
			}
			int k = j;
			if (k > this.layerBitmap.getHeight())
				k = this.layerBitmap.getHeight();
			Bitmap bitmap = Bitmap.createBitmap(this.layerBitmap, 0, 0, i, k);
			ImeMultiMediaActivity.compressImg(this.view.tempPath, bitmap,
					Bitmap.CompressFormat.PNG);
			bitmap.recycle();
			// The background is written only when a result and a decoded source both exist.
			// onCleanup then stores the segment state beside the image.
			if (this.view.hasSource) {
				if ((this.view.hasResult) && (this.view.sourceBitmap != null)) {
					ImeMultiMediaActivity.compressImg(this.view.savePath,
							this.view.sourceBitmap, Bitmap.CompressFormat.PNG);
				}
				this.view.hasSource = false;
			}
			onCleanup();
		}
	}
	
	@Override
	protected final void onDragMove(int action, int x, int y) {
		// ACTION_DOWN starts a path. ACTION_UP ends it with a line to the final point, draws it
		// onto mainCanvas and appends it to strokePath. Every other action adds a quadratic
		// segment toward the midpoint of the previous and current points.
		this.view.strokeWidth = ((int) this.view.paintMain.getStrokeWidth());
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.view.pathInvalid = false;
			this.strokeCommitted = false;
			this.startPathAt(x, y, 0);
			break;
		case MotionEvent.ACTION_UP:
			startPath(x, y);
			// A tap without movement gets a one-pixel line, so it still leaves a dot.
			if ((x == this.view.lastX) && (y == this.view.lastY))
				this.view.drawPath.lineTo(x + 1, y + 1);
			else{
				this.view.drawPath.lineTo(x, y);
			}
			this.view.mainCanvas.drawPath(this.view.drawPath, this.view.paintMain);
			// The dirty area spans from the last midpoint to the end point, padded by the stroke
			// width.
			this.view.clipRect.set(x - this.view.strokeWidth, y - this.view.strokeWidth, x + this.view.strokeWidth, y + this.view.strokeWidth);
			this.view.clipRect.union(this.view.midX - this.view.strokeWidth, this.view.midY - this.view.strokeWidth, this.view.midX + this.view.strokeWidth, this.view.midY + this.view.strokeWidth);
			this.strokePath.addPath(this.view.drawPath);
			break;
		default:
			startPath(x, y);
			// Addition binds tighter than the shift, so this is (lastX + x) / 2; for example lastX
			// 100 and x 110 give 105.
			int i = this.view.lastX + x >> 1;
			int j = this.view.lastY + y >> 1;
			updateQuadPath(x, y, 0, i, j);
			this.view.midX = i;
			this.view.midY = j;
			break;
		}
		
		// The first point sets both bounds. Later points widen them only when they are greater
		// than 0; for example, x 50 and then x 30 leave min 30 and max 50.
		if((this.strokeMinX < 0) || (strokeMaxX < 0)){
			this.strokeMinX = this.strokeMaxX = x;
		}else{
			if((x < this.strokeMinX) && (x>0))
				this.strokeMinX = x;
			if((x > this.strokeMaxX) && (x>0))
				this.strokeMaxX = x;
		}
		
		if((this.strokeMinY < 0) || (strokeMaxY < 0)){
			this.strokeMinY = this.strokeMaxY = y;
		}else{
			if((y < this.strokeMinY) && (y>0))
				this.strokeMinY = y;
			if((y > this.strokeMaxY) && (y>0))
				this.strokeMaxY = y;
		}
		
		this.view.lastX = x;
		this.view.lastY = y;
		// Keeps the invalidated area from reaching below canvasRect.
		if (this.view.clipRect.bottom > this.view.canvasRect.bottom)
			this.view.clipRect.bottom = this.view.canvasRect.bottom;
		this.view.invalidate(this.view.clipRect);
	}
	
	private void showProgress(String message) {
		// One non-cancelable dialog is reused; later calls only change its message.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this.view.mContext);
			this.progressDialog.setTitle(R.string.dialog_tip_title);
			this.progressDialog.setMessage(message);
			this.progressDialog.setCancelable(false);
		} else {
			this.progressDialog.setMessage(message);
		}
		if (!this.progressDialog.isShowing())
			this.progressDialog.show();
	}
	
	@Override
	protected final boolean hasContent() {
		// True only when the list exists, is empty and there is no result. save then just deletes
		// temp files, and onActionZero asks for confirmation only when this is false.
		return (this.segments != null) && (this.segments.size() == 0)
				&& (!this.view.hasResult);
	}
	
	@Override
	protected final void onActionZero() {
		if (!hasContent())
			showConfirmDialog(ImeMultiMediaActivity.strings[30]);
	}
	
	@Override
	protected final void onActionOne() {
		if (isSelectionStale()) {
			drawToolbar(1);
			this.view.centerX = ((this.view.bottomRects[this.view.selectedIndex].left + this.view.bottomRects[this.view.selectedIndex].right) / 2);
			drawColorPalette(-1);
			this.view.pressedRect = null;
			this.view.bottomTapped = false;
		} else {
			resetSelection(true);
		}
	}
	
	@Override
	protected final void onActionThree() {
		// Inserts a line break and then clears the tool selection.
		addEmptySegment();
		resetSelection(true);
	}
	
	@Override
	protected final void onActionTwoB() {
		// Backspace: getClipRect removes the last segment, and its returned area is redrawn.
		RectF clip = getClipRect();
		Rect dirty = new Rect((int) clip.left, (int) clip.top,
				(int) clip.right, (int) clip.bottom);
		this.view.invalidate(dirty);
		resetSelection(true);
	}
	
	@Override
	protected final void onActionFour() {
		showPickerDialog();
	}
	
	@Override
	protected final boolean onTouchStart(MotionEvent event) {
		// ACTION_DOWN cancels any pending commit and stops the blink. ACTION_UP schedules the
		// commit 511 ms later and marks a stroke as pending. Moves go through checkMoveThreshold.
		int i = event.getAction();
		int j = (int) event.getX();
		int k = (int) event.getY();
		switch (i) {
		case MotionEvent.ACTION_DOWN:
			this.pendingRefresh = false;
			onDragMove(i, j, k);
			this.delayHandler.removeCallbacks(this);
			this.blinkHandler.removeCallbacks(this.blinkTask);
			this.blinkScheduled = false;
			return true;
		case MotionEvent.ACTION_UP:
			onDragMove(i, j, k);
			this.pendingRefresh = true;
			this.delayHandler.postDelayed(this, 511L);
			this.strokePending = true;
			return true;
		default:
			checkMoveThreshold(i, j, k);
			return true;
		}
	}
	
	@Override
	protected final boolean onTouchEnd(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();
		// Events go in turn to down handling, the overlay, the toolbar and the bottom bar; only an
		// event none of them claims reaches the drawing code. downX/downY are recorded before the
		// overlay handlers run.
		if (handleDownTouch(event))
			return true;
		// a touch above the bottom bar leaves it
		if (y < this.view.getHeight() - this.view.bottomHeight)
			this.view.bottomPressed = false;
		if (action == MotionEvent.ACTION_DOWN) {
			this.view.downX = x;
			this.view.downY = y;
		}
		if (handleOverlayTouch(event))
			return true;
		if (handleToolbarTouch(event))
			return true;
		if (handleBottomTouch(event))
			return true;
		onTouchStart(event);
		return true;
	}
	
	/**
	 * Recycles every layer, empties the segments and returns the cursor to the top-left; it also
	 * clears confirmRequested and locks editing.
	 */
	protected final void clearAllLayers() {
		if ((this.layerBitmap != null) && (!this.layerBitmap.isRecycled()))
			this.layerBitmap.recycle();
		if ((this.view.mainBitmap != null)
				&& (!this.view.mainBitmap.isRecycled()))
			this.view.mainBitmap.recycle();
		if ((this.view.sourceBitmap != null)
				&& (!this.view.sourceBitmap.isRecycled()))
			this.view.sourceBitmap.recycle();
		if((ruleBitmap != null) && (!ruleBitmap.isRecycled())){
			ruleBitmap.recycle();
			this.ruleBitmap = null;
			this.ruleCanvas=null;
		}
		
		System.gc();
		recycleHints();
		this.segments.clear();
		this.cursorX = this.marginX;
		this.activeSegmentIndex = -1;
		this.cursorY = 0;
		this.view.saved = false;
		this.view.confirmRequested = false;
		setBtnEnable(false);
		this.view.hasResult = false;
		resetSelection(false);
		lockEditing();
	}
	
	@Override
	public final void onStateReset() {
		// The palette index is written to the log before clearing. blinkTask is nulled so the next
		// layoutPanel builds a new one.
		onReleaseResources();
		clearAllLayers();
		this.blinkHandler.removeCallbacks(this.blinkTask);
		this.blinkTask = null;
		this.blinkScheduled = false;
	}
	
	@Override
	protected final void onLayoutChanged() {
		super.onLayoutChanged();
		// The cursor bitmap is dropped so layoutPanel recreates it with the new lineHeight.
		if ((this.cursorBitmap != null) && (!this.cursorBitmap.isRecycled())) {
			this.cursorBitmap.recycle();
			this.cursorBitmap = null;
		}
	}
	
	@Override
	protected final void initPaint() {
		super.initPaint();
		this.view.paintSecondary.setStrokeWidth(penWidth);
		// paintMain and paintSecondary become one object, so a colour picked on either applies to
		// both.
		this.view.paintMain = this.view.paintSecondary;
	}
	
	@Override
	protected final void onReleaseResources() {
		// Stores the current colour's palette index in slot 8 of mmLog. setupTabs reads the same
		// slot and applies it only if it is a valid PALETTE index.
		int i = indexOfColor(this.view.paintSecondary);
		ImeMultiMediaActivity.mmLog.writeShort(8, i);
	}
	
	@Override
	protected final void setupTabs() {
		int i = ImeMultiMediaActivity.mmLog.readShort(8);
		if ((i >= 0) && (i < this.view.PALETTE.length))
			this.view.paintMain.setColor(Integer.valueOf(this.view.PALETTE[i])
					.intValue());
	}

	@Override
	protected final void setupListeners() {
		// colorArray is replaced only on screens that are not small. bottomRects gets one slot for
		// each of the five icons.
		if (!isSmallScreen())
			this.view.colorArray = new int[] { R.drawable.text_color,
					R.drawable.save, R.drawable.menu,
					R.drawable.mini_multimedia, R.drawable.back };
		this.view.iconIds = new int[] { R.drawable.text_color_l,
				R.drawable.save_l, R.drawable.menu_l,
				R.drawable.graf_text_tool_icon, R.drawable.back_l };
		this.view.nameArray = this.view.getResources().getStringArray(
				R.array.textnames);
		this.view.bottomRects = new Rect[this.view.iconIds.length];
	}
	
	@Override
	protected final void initFeatures() {
		if (this.view.showBar) {
			onBottomBarChanged(true);
		}
		this.view.titleText.setVisibility(View.GONE);
		this.view.tabView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected final void initIcons() {
		// Sets static GrafView fields, so the values are shared by every GrafView.
		GrafView.resultType = 43;
		GrafView.errorCode = 13;
		GrafView.UPLOAD_TYPE = 18;
		GrafView.STAT_COMPLETE = 56;
		GrafView.STAT_SHARE = 58;
		GrafView.BANNER_TEXT_INDEX = 32;
		GrafView.LEFT_HINT_INDEX = 62;
		GrafView.RIGHT_HINT_INDEX = 63;
		GrafView.FLAG_KEY = 72;
	}
	
	@Override
	protected final void initLabels() {
		// All five paths share one directory: foreground PNG, background PNG, binary state, plain
		// share JPEG and framed share JPEG.
		this.view.tempPath = ResourceStrings2.fileNames[39]
				+ "graffiti_text_fore.png";
		this.view.savePath = ResourceStrings2.fileNames[39]
				+ "graffiti_text_bk.png";
		this.view.statePath = ResourceStrings2.fileNames[39]
				+ "txt_binary.dat";
		this.view.sharePath = ResourceStrings2.fileNames[39]
				+ "graffiti_text_all.jpg";
		this.view.altSharePath = ResourceStrings2.fileNames[39]
				+ "graffiti_text_frame.jpg";
	}
	
	@Override
	protected final void onFirstLayout() {
		FileInputStream foreIS = null;
		FileInputStream saveIS = null;
		try {
			File foreFile = new File(this.view.tempPath);
			Bitmap foreBM = null;
			if (foreFile.exists()) {
				foreIS = new FileInputStream(foreFile);
				foreBM = BitmapFactory.decodeStream(foreIS);
				foreIS.close();
			}
			if (null != foreBM) {
				this.bitmapCanvas.drawBitmap(foreBM, 0f, 0f,
						this.view.bitmapPaint);
			}
			File saveFile = new File(this.view.savePath);
			if (saveFile.exists()) {
				saveIS = new FileInputStream(saveFile);
				this.view.sourceBitmap = BitmapFactory.decodeStream(saveIS);
				saveIS.close();
			}
			if ((this.view.sourceBitmap != null)
					&& (!this.view.sourceBitmap.isRecycled())) {
				this.view.fitMatrix = this.imageHelper.computeMatrix(this.view.sourceBitmap,
						this.view.canvasRect.width(), this.view.canvasRect
								.height(), this.view.modeIndex);

				this.view.hasResult = true;
			}
			if (foreBM != null)
				foreBM.recycle();
			System.gc();
		} catch (Exception e) {
			//just capture the exception
		} finally {
			if (saveIS != null) {
				try {
					saveIS.close();
				} catch (IOException e1) {}
			}
			if (foreIS != null) {
				try {
					foreIS.close();
				} catch (IOException e) {}
			}
		}
	}

	@Override
	protected final void onSecondLayout() {
		String dataPath = this.view.statePath;
		File dataFile = new File(dataPath);
		if (dataFile.exists()) {
			DataInputStream dataIS = null;
			try {
				dataIS = new DataInputStream(new FileInputStream(dataFile));
			} catch (FileNotFoundException e1) {}
			if (dataIS == null) {
				this.view.canConfirm = false;
				return;
			}
			try {
				// the screen direction
				dataIS.readInt();

				this.activeSegmentIndex = dataIS.readInt();// read the
															// current active
															// segment's index.
				if (this.segments == null)
					this.segments = new ArrayList<int[]>();
				else {
					this.segments.clear();
				}
				int segmentLeft = 0;
				int segmentWidth = -1;
				int segmentTop = 0;
				int[] segment = null;
				// every three ints compose one segment
				while (true) {
					Integer tempInt = null;
					try {
						// The loop ends when readInt throws EOFException at the end of the file.
						tempInt = dataIS.readInt();
						if (tempInt != null) {
							segmentLeft = tempInt.intValue();
							segmentWidth = dataIS.readInt();
							segmentTop = dataIS.readInt();
							segment = new int[3];
							segment[0] = segmentLeft;
							segment[1] = segmentWidth;
							segment[2] = segmentTop;
							this.segments.add(segment);
							continue;
						}
					} catch (EOFException eofe) {}
					// The cursor is restored from the last triple. A positive width puts it right
					// after that glyph. Width 0 puts it at the start of the next row; for example
					// {5,0,80} with lineHeight 80 gives (marginX, 160). With no triples, width
					// stays -1 and the cursor goes to the top-left.
					if (segmentWidth > 0) {
						this.cursorX = (segmentLeft + segmentWidth);
						this.cursorY = segmentTop;
					} else {
						if (segmentWidth == 0) {
							this.cursorX = this.marginX;
							this.cursorY = (segmentTop + this.lineHeight);
						} else {
							this.cursorX = this.marginX;
							this.cursorY = 0;
						}
					}
					break;
				}
			} catch (IOException e) {
			} finally {
				closeQuietly(dataIS);
			}
			if (!this.view.canConfirm)
				this.view.canConfirm = true;
		} else if (this.view.canConfirm) {
			this.view.canConfirm = false;
		}
	}
	
	@Override
	protected final void onCleanup(){
		DataOutputStream dataOS = null;
		try {
			String dataPath = view.statePath;
			File dataFile = new File(dataPath);
			if(!dataFile.exists()){
				dataFile.createNewFile();
			}
			dataOS = new DataOutputStream(new FileOutputStream(dataFile));
			//write the screen direction
			dataOS.writeInt(this.view.orientation);
			dataOS.writeInt(this.activeSegmentIndex);
			int[] segment = null;
			if(this.segments.size() > 0){
				//evry three integers compose one segment,([left, width, top]).
				int segSize = this.segments.size();
				for(int i=0 ; i<segSize ; i++){
					segment = this.segments.get(i);
					if(segment.length != 3){
						continue;
					}
					dataOS.writeInt(segment[0]);//write left
					dataOS.writeInt(segment[1]);//write width
					dataOS.writeInt(segment[2]);//write top
				}
			}
		} catch (Exception e) {
			//just catch the exception
		} finally{
			closeQuietly(dataOS);
		}
	}
	
	@Override
	protected final RectF getClipRect() {
		Rect rect = new Rect();
		if (this.segments.size() > 0) {
			int i = this.segments.size() - 1;
			int[] segment = this.segments.get(i);
			int segmentLeft = segment[0];
			int segmentWidth = segment[1];
			int cursorWidth = 0;
			if (null != this.cursorBitmap) {
				cursorWidth = this.cursorBitmap.getWidth();
			}
			if (segmentWidth == 0) {
				rect = new Rect(0, this.cursorY, cursorWidth,
						this.cursorY + this.lineHeight);
				this.cursorX = segmentLeft;
				this.cursorY -= this.lineHeight;
			} else {
				int j = this.cursorY;
				// A cursor left of the segment start means it has already wrapped to the next row,
				// so the erase targets the row above and the cursor moves up. For example, segment
				// {5,120,80} with the cursor at (125,80) clears x 5 to 125+cursorWidth and y 80 to
				// 160, then the cursor goes to (5,80).
				if (this.cursorX - segmentLeft < 0)
					j -= this.lineHeight;
				rect = new Rect(segmentLeft, j, segmentLeft + segmentWidth
						+ cursorWidth, j + this.lineHeight);
				Paint clearPaint = new Paint();
				clearPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
				this.bitmapCanvas.drawRect(rect, clearPaint);
				if (this.cursorX - segmentLeft < 0)
					this.cursorY -= this.lineHeight;
				this.cursorX = segmentLeft;
			}
			this.segments.remove(i);
			// If the removed segment was active, the rightmost remaining one takes its place.
			// findRightmostSegment returns -1 on an empty list, in which case the index is left as
			// it was.
			if (i == this.activeSegmentIndex) {
				int mActiveSegmentIndex = findRightmostSegment();
				if (mActiveSegmentIndex != -1)
					this.activeSegmentIndex = mActiveSegmentIndex;
			}
			if (hasContent())
				setBtnEnable(false);
		}
		return new RectF(rect);
	}
	
////////////////// Local Methods //////////////	
	
	/**
	 * draw the blinking cursor
	 * @param canvas
	 *            the Canvas on which to draw the cursor.
	 */
	private void drawCursor(Canvas canvas) {
		// Skipped during the off phase of the blink.
		if (!this.cursorVisible || this.cursorBitmap == null)
			return;
		canvas.drawBitmap(this.cursorBitmap, this.cursorX, this.cursorY,
				null);
	}
	
	private void drawRuleLines(Canvas canvas,int offsetX,int offsetY){
		// Draws one dashed line at the bottom of each of the lineCount rows, shifted by any frame
		// margins. With lineHeight 80 and a 1 px rule, the lines fall at y 79, 159 and so on.
		float rlY = lineHeight+offsetY;
		if((this.ruleBitmap !=null) && (!this.ruleBitmap.isRecycled())){
			// loop to draw the dash line
			for(int i = 0; i < lineCount; i++){
				canvas.drawBitmap(this.ruleBitmap, offsetX, rlY-this.ruleBitmap.getHeight(), null);
				rlY+=lineHeight;
			}
		}
	}
	
	private void autoSave() {
		if(!this.view.saved){
			save();
		}
	}
	
	private void finishSaving() {
		// Runs on the main thread through uiHandler: it closes the wait dialog and switches to tab
		// 2.
		if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
			this.progressDialog.dismiss();
		this.view.toTab2();
	}
	
	//////////// Segment related methods
	
	/**
	 * find and return the right most segment's index in the segment list
	 * 
	 * @return the right most segment's index in the segment list
	 */
	private int findRightmostSegment() {
		// Scans from the end, using right edge = left + width. The strict comparison keeps the
		// highest index on a tie, and the result is -1 when the list is empty.
		int index = this.segments.size() - 1;
		int left = -1;
		int resultIndex = -1;
		while (index >= 0) {
			int[] segment = this.segments.get(index);
			if (segment[0] + segment[1] > left) {
				left = segment[0] + segment[1];
				resultIndex = index;
			}
			index--;
		}
		return resultIndex;
	}
	
	/**
	 * add an empty segment
	 */
	private void addEmptySegment() {
		// Refuses a break on the last row. For example, lineHeight 80, lineCount 10 and cursorY
		// 720 give 800/80 = 10, so a toast is shown. Otherwise it records the cursor x with width
		// 0, so backspace can return there.
		if ((this.cursorY + this.lineHeight) / this.lineHeight >= this.lineCount)
			Toast.makeText(this.view.mContext,
					ImeMultiMediaActivity.strings[35], 0).show();
		else {
			int[] segment = new int[3];
			segment[0] = this.cursorX;
			segment[1] = 0;
			segment[2] = this.cursorY;
			this.cursorX = this.marginX;
			this.cursorY += this.lineHeight;
			this.segments.add(segment);
			setBtnEnable(true);
		}
	}

	
	/**
	 * commit the handwriting
	 */
	private void commitStroke(){
		// Without a pending stroke, nothing is committed and no save is resumed.
		if(!this.strokePending){
			return;//if no handwriting, return directly.
		}
		this.view.pathInvalid = true;
		// Only a stroke with at least one recorded point is scaled and placed.
		if((strokeMaxX >= 0) || (strokeMinX >= 0)){
			//the width and the height of this stroke.
			int width,height;
			float bitmapLeft, bitmapTop;
			int offsetY;
			
			if(strokeMaxX > this.view.mainBitmap.getWidth())
				strokeMaxX = this.view.mainBitmap.getWidth();
			if(strokeMaxY > this.view.mainBitmap.getHeight())
				strokeMaxY = this.view.mainBitmap.getHeight();
			
			int rightMost;
			float size=view.paintMain.getStrokeWidth();
			float sizeSmall=(float) (4.0/3.0 * ImeGlobals.scaleX);
			
			//define the line height for the single line, according to the screen orientation.
			int UH;
			// In landscape the glyph box UH is 80% of a row; in portrait it is a full row.
			Boolean phoneScene = Boolean.valueOf(view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			float lineRate=phoneScene?0.8f:1.0f;
			UH=(int) (lineRate*(float)this.lineHeight);
			
			// keyPosX scaled by UH over the canvas height; the scratch bitmap is three times this
			// wide.
			rightMost=ImeGlobals.keyPosX*UH/(this.view.canvasRect.bottom - this.view.canvasRect.top);
			height=strokeMaxY - strokeMinY + (int)size;
			width = strokeMaxX-strokeMinX + (int)size;
			
			// calculate the resize rate
			int count=height/this.lineHeight+1;
			if(count > this.lineCount){
				count = this.lineCount;
			}
			//the maximum height
			float MH=count*UH / this.lineCount; 
			float rate=MH/height;
			if(height<this.lineHeight){
				rate = (float)this.lineHeight/(this.view.canvasRect.bottom - this.view.canvasRect.top);
			}
			if(rate > 1.0f){
				rate = 0.4f;
			}
			scaleMatrix.setScale(rate, rate);
			
			// The crop origin is the scaled top-left corner, backed off by one scaled pen width
			// and clamped to 0.
			bitmapLeft = strokeMinX*rate-(size)*rate;
			bitmapTop = strokeMinY*rate-size*rate;
			if(bitmapLeft < 0)
				bitmapLeft = 0;
			if(bitmapTop < 0)
				bitmapTop = 0;
			
			Path strokePath2d=new Path();
			strokePath2d.addPath(this.strokePath);
			strokePath2d.transform(scaleMatrix);
			
			//the bitmap width is three times the scaled screen width
			int stokeBMWidth=(int) (bitmapLeft + 3*rightMost);
			int stokeBMHeight=(int) (bitmapTop + UH);
			
			Bitmap strokeBM=Bitmap.createBitmap(stokeBMWidth, stokeBMHeight, Config.ARGB_8888);
			Canvas strokeCanvas=new Canvas(strokeBM);
			if(strokeBM == null){
				return;
			}
			// Draws the scaled glyph with the thinner pen, then restores the width so live writing
			// keeps the normal pen.
			this.view.paintMain.setStrokeWidth(sizeSmall);
			strokeCanvas.drawPath(strokePath2d, this.view.paintMain);
			this.view.paintMain.setStrokeWidth(size);
			
			// Scaled size plus a pen width of margin on each side, rounded and clamped to the
			// scratch bitmap.
			width = (int) (width * rate+rate*2*size+0.5);
			if(width + bitmapLeft > strokeBM.getWidth()){
				width = (int)(strokeBM.getWidth() - bitmapLeft);
			}
			
			height = (int) (height * rate+rate*2*size+0.5);
			if(height + bitmapTop > strokeBM.getHeight()){
				height = (int) (strokeBM.getHeight() - bitmapTop);
			}
			
			// A glyph that would run past keyPosX on the last row is refused with a toast. The
			// bounding box and path are still reset below.
			Boolean lastLine = Boolean.valueOf(this.cursorY/this.lineHeight + 1 >= this.lineCount);
			
			if((lastLine &&
					(this.cursorX + width + this.cursorBitmap.getWidth() + this.gapWidth > ImeGlobals.keyPosX))){
				//don't draw strokes out of the writing canvas.
				Toast.makeText(this.view.mContext, ImeMultiMediaActivity.strings[34], 0).show();
			}else{
				if(width <= 0){
					return;
				}
				if(height <= 0){
					return;
				}
				Bitmap targetBM = Bitmap.createBitmap(strokeBM, (int)bitmapLeft, (int)bitmapTop, width, height);
				if(targetBM == null)
					return;
				// Keeps the stroke's vertical position: its top as a fraction of the canvas, times
				// lineHeight. For example, strokeMinY 300 on a 1200 px canvas with lineHeight 80
				// gives 20. The offset is clamped so the glyph stays inside UH.
				offsetY = (int) (lineHeight * ((float)strokeMinY/(this.view.canvasRect.bottom - this.view.canvasRect.top)));
				if((targetBM.getHeight() + offsetY) > UH){
					offsetY = UH - targetBM.getHeight();
				}
				// Wraps to the next row when the glyph, cursor and gap would pass the view width.
				if((this.cursorX + width+ this.cursorBitmap.getWidth() + this.gapWidth) > view.getWidth()){
					this.cursorX = marginX;
					this.cursorY += this.lineHeight;
				}
				
				int line=this.cursorX;
				int segmentTop=this.cursorY;
				
				// In landscape the glyph moves down by 20% of the row, so it sits in the lower
				// part above the rule.
				this.bitmapCanvas.drawBitmap(targetBM, this.cursorX, this.cursorY + offsetY + this.lineHeight*(1.0f-lineRate), this.view.bitmapPaint);
				// Glyphs narrower than gapWidth advance a full gap; wider ones advance their width
				// plus half a gap. The segment width is this advance, so backspace also erases the
				// trailing gap.
				if(width < this.gapWidth){
					this.cursorX+=gapWidth;
				}else{
					this.cursorX += width + gapWidth/2;
				}
				int[] segment = new int[3];
				segment[0] = line;
				segment[1] = this.cursorX - line;
				segment[2] = segmentTop;
				if(this.segments == null){
					this.segments = new ArrayList<int[]>();
				}
				this.segments.add(segment);
				
				// The new segment becomes active if its right edge passes the current active one,
				// or if there was none.
				if((this.segments != null) && (this.activeSegmentIndex != -1) && (this.segments.size() > this.activeSegmentIndex)){
					segment = this.segments.get(this.activeSegmentIndex);
					if(segment[0] + segment[1] < line + (this.cursorX - line))
						this.activeSegmentIndex = (this.segments.size() - 1);
				}else if(this.activeSegmentIndex == -1){
					this.activeSegmentIndex = (this.segments.size() - 1);
				}
				setBtnEnable(true);
				targetBM.recycle();
			}
			
			// Reset for the next glyph even when the glyph was refused.
			strokeMaxX = strokeMaxY = -1;
			strokeMinX = strokeMinY = -1;
			this.strokePath.reset();
			this.strokeCommitted = true;
			
			strokeBM.recycle();
			System.gc();
			// Restarts the blink that startPath stopped.
			if (!this.blinkScheduled) {
				this.blinkHandler.post(this.blinkTask);
				this.blinkScheduled = true;
			}
		}
		
		this.strokePending=false;
		// A showing dialog means clickTab2 was waiting for this commit, so the save starts now and
		// the next cache reset is skipped.
		if((this.progressDialog != null) && (this.progressDialog.isShowing())){
	        this.clickTab2();
	        this.skipNextRefresh=true;
	    }
	}
	
	private void rebuildRuleBitmap(){
		if ((this.ruleBitmap != null) && (!this.ruleBitmap.isRecycled())) {
			this.ruleBitmap.recycle();
			this.ruleBitmap = null;
			this.ruleCanvas = null;
		}
		// The rule strip is keyPosX wide and (int)(ruleHeight+1) tall, for example 1 px when
		// ruleHeight is 0.9.
		int h = (int)(this.ruleHeight+1);
		
		this.ruleBitmap = Bitmap.createBitmap(ImeGlobals.keyPosX,h, Config.ARGB_8888);
		this.ruleCanvas = new Canvas(this.ruleBitmap);
		
		drawDashedLine(this.ruleCanvas,h,this.ruleHeight,ImeGlobals.keyPosX,ruleDash, ruleGap,rulePaint, 1.0f, 0f, 0f);
	}
	
	/////// cursor and blinkTask method
	private final void initBlinkTask() {
		// Each tick toggles visibility and invalidates the cursor area and the start of the next
		// row, where a line break would place the cursor. It reposts itself every 800 ms and
		// recreates the cursor bitmap if it was recycled.
		this.blinkTask = new Runnable() {
			public void run() {
				//init selection state when blinkTask is going to execute
				if (view.activeIndex != -1)
					view.selectionChanged = true;
				if (cursorBitmap == null || cursorBitmap.isRecycled()) {
					initCursorBitmap();
				}
				cursorVisible = !cursorVisible;
				Rect rect = new Rect(cursorX, cursorY, cursorX
						+ cursorBitmap.getWidth(), cursorY
						+ cursorBitmap.getHeight());
				view.invalidate(rect);
				int i = GraffitiTextTool.this.cursorY
						+ GraffitiTextTool.this.lineHeight;
				if (i <= view.canvasRect.bottom) {
					rect = new Rect(marginX, i, marginX
							+ cursorBitmap.getWidth(), i
							+ cursorBitmap.getHeight());
					view.invalidate(rect);
				}
				blinkHandler.postDelayed(this, blinkDelay);
			}
		};
	}
	
	private void initCursorBitmap() {
		// The bitmap is as wide as the stroke (3 px at scaleX 1.5) and one row tall, with a line
		// from 10% to 90% of the height; lineHeight 80 gives y 8 to 72.
		if ((this.cursorBitmap == null) || (this.cursorBitmap.isRecycled())) {
			Paint p=new Paint();
			p.setColor(0xff646464);
			p.setStrokeWidth((float) (2.0 * ImeGlobals.scaleX));
			this.cursorBitmap = Bitmap.createBitmap((int)p.getStrokeWidth(), lineHeight, Config.ARGB_8888);
			this.cursorCanvas = new Canvas(this.cursorBitmap);
			
			double sy=0.1*lineHeight;
			double ey=0.9*lineHeight;
			cursorCanvas.drawLine(0, (int)sy, 0, (int)ey, p);
		}
	}
	
	private void initLayerBitmap() {
		
		// The layer matches canvasRect in size, so glyph coordinates are canvas coordinates.
		this.layerBitmap = Bitmap.createBitmap(this.view.canvasRect.width(),
				this.view.canvasRect.height(), Config.ARGB_8888);
		this.bitmapCanvas = new Canvas(this.layerBitmap);
	}
	
	/**
	 * return true, if there is no segment;
	 * @return
	 */
	private boolean hasNoSegments(){
		return (this.segments != null) && (this.segments.size() == 0);
	}
	
	@Override
	protected final void drawOverlayB(Canvas canvas) {
		// The background image is drawn through fitMatrix and then the rule lines.
		if ((this.view.sourceBitmap != null) && (!this.view.sourceBitmap.isRecycled()) && (this.view.fitMatrix != null)) {
		  canvas.drawBitmap(this.view.sourceBitmap, this.view.fitMatrix, this.view.bitmapPaint);
		}
		drawRuleLines(canvas,0,0);
	}
	
	@Override
	protected final void drawOverlayC(Canvas canvas) {
		// Draws the committed layer, then the raw-stroke cache, then the live path unless it has
		// been committed. pathInvalid, set by commitStroke, drops the path.
		if ((this.layerBitmap != null) && (!this.layerBitmap.isRecycled())) {
		  canvas.drawBitmap(this.layerBitmap, 0f, 0f, this.view.bitmapPaint);
		}
		if ((this.view.mainBitmap != null) && (!this.view.mainBitmap.isRecycled()))
		{
		  canvas.drawBitmap(this.view.mainBitmap, 0f, 0f, null);
		}
		if (this.view.pathInvalid) {
		  this.view.drawPath = null;
		}
		if ((this.view.drawPath != null) && (!this.strokeCommitted)) {
		  canvas.drawPath(this.view.drawPath, this.view.paintMain);
		}
	}
	
	@Override
	protected final void drawOverlayA(Canvas canvas) {
	    // Painting order, bottom to top: background and rules, glyphs, cursor, bottom bar, banner,
	    // side indicators unless the flag is set, and hint.
	    drawOverlayB(canvas);
	    drawOverlayC(canvas);
	    drawCursor(canvas);
	    drawBottomLayers(canvas);
	    drawPreviewBanner(canvas);
	    if(!isFlagSet()){
	    	drawSideIndicators(canvas);
	    }
	    drawHint(canvas);
	}

	@Override
	protected final String saveToFile(boolean share, boolean frame, String desc) {
		// The export size is the written area. Height is cursorY+lineHeight (the full canvas with
		// a result); width is the active segment's right edge (keyPosX otherwise). Content
		// narrower than getMinWidth gets no frame.
		int i = this.view.canvasRect.bottom - this.view.canvasRect.top;
		if (!this.view.hasResult)
			i = this.cursorY + this.lineHeight;
		int j = i;
		int k = ImeGlobals.keyPosX;
		if ((this.activeSegmentIndex != -1) && (!this.view.hasResult)) {
			int[] segment = this.segments.get(this.activeSegmentIndex);
			k = segment[0] + segment[1];
		}
		if (k < ((ImeMultiMediaActivity) this.view.mContext).getMinWidth())
			frame = false;
		this.view.useAltPath = frame;
		// frame margins: top, left/right and bottom
		int m = 0;
		int n = 0;
		int i1 = 0;
		// Frame margins are m on top, n on each side and i1 at the bottom. At scaleX 1.5, 125x160
		// content becomes 125+2*22 = 169 wide and 160+22+90 = 272 tall.
		if (frame) {
			m = (int) (ImeGlobals.scaleX * 15.0F);
			n = (int) (15.0F * ImeGlobals.scaleX);
			i1 = (int) (60.0F * ImeGlobals.scaleX);
		}
		int i2 = j + m + i1;
		int i3 = k + n * 2;
		Bitmap bitmap = Bitmap.createBitmap(i3, i2, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (frame)
			((ImeMultiMediaActivity) this.view.mContext).drawFrameBg(
					canvas, bitmap.getWidth(),
					bitmap.getHeight(), n, m, n, i1);
		// Paper texture is tiled under the content area inside the margins.
		drawTiledBitmap(canvas, k, j, R.drawable.write_paper_text, n, m);
		Matrix matrix;
		if ((this.view.sourceBitmap != null)
				&& (!this.view.sourceBitmap.isRecycled())
				&& (this.view.hasResult)) {
			matrix = null;
			if (this.view.fitMatrix != null) {
				// A copy of fitMatrix is shifted by the margins, so the view's own matrix is left
				// unchanged.
				matrix = new Matrix(this.view.fitMatrix);
				matrix.postTranslate(n, m);
			}
			if(null != matrix){
				canvas.drawBitmap(this.view.sourceBitmap, matrix, null);
			}
		}
		drawRuleLines(canvas, n, m);
		canvas.drawBitmap(this.layerBitmap, n, m, null);
		if (share)
			bitmap = scaleBitmap(bitmap);
		String str = frame ? view.altSharePath : view.sharePath;
		Boolean saved = ImeMultiMediaActivity.compressImg(str, bitmap,
				Bitmap.CompressFormat.JPEG);
		if ((bitmap != null) && (!bitmap.isRecycled())) {
			bitmap.recycle();
			System.gc();
		}
		// Returns the written path only if compression succeeded, otherwise null.
		if (saved.booleanValue())
			return str;
		return null;
	}

}
