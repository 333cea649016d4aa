/*
 * Hosts the graffiti editor and forwards drawing, touch, keys, dialog choices and lifecycle
 * callbacks to whichever GrafPanelBase is current. The start type picks the first panel. Tab
 * switches reset the outgoing panel and restore the incoming one with a flag remembered from when
 * it was last left. Before drawing, it measures the visible window frame and the keyboard
 * position. A size change that moves them throws away the main bitmap and lays the panel out
 * again. An orientation change found during layout is either confirmed through a dialog or applied
 * directly. Upload results arriving through toUI set uploadState, and the next onDraw swaps the
 * progress dialog for the error dialog.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.NetworkRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.multimedia.MediaCallback;
import com.baidu.input.multimedia.UploadTask;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

public final class GrafView extends View implements DialogInterface.OnClickListener, UiCallback, MediaCallback {
  
  static int DEFAULT_PEN_COLOR = -12500152; 
  static int DEFAULT_BG_COLOR = 2101429064;
  public Paint paintMain;
  public Paint paintSecondary;
  public Paint paintThird; 
  public Paint textPaint;
  /**
   * Both constructors fill this array with the same eight color values.
   */
  public final int[] PALETTE;
  public int modeIndex;
  public Bitmap bitmapA;
  public Canvas canvasA; 
  public Bitmap bitmapB; 
  public Canvas canvasB; 
  public Bitmap mainBitmap;
  public Canvas mainCanvas;
  public String statePath;
  public String sharePath;
  public String altSharePath;
  public String savePath;
  public String tempPath;
  public int strokeWidth;
  public int scrollY;
  public Rect clipRect;
  public Path drawPath;
  public float scaleX; 
  public float scaleY; 
  public boolean needsDirectionCheck;
  public boolean checkKeyboard;
  public boolean useAltPath; 
  public Bitmap bottomBitmap;
  public Canvas bottomCanvas;
  public Bitmap bannerBitmap;
  public Canvas bannerCanvas;
  public Bitmap overlayBitmap;
  public Canvas overlayCanvas;
  public Bitmap scrollThumb;
  public Bitmap ninePatch;
  public Rect canvasRect;
  /**
   * False means the next onDraw must run the full layout pass. transDir and checkDirection clear
   * it to force a relayout.
   */
  public boolean needsLayout;
  /**
   * Touch events are dropped until the first layout pass in onDraw sets this.
   */
  public boolean initialized;
  public boolean keepState;
  public boolean canConfirm;
  /**
   * Copied into the outgoing tab's flag on each tab switch, and handed back to that tab's panel
   * through onModeChanged when it returns.
   */
  public boolean lastTabState;
  public boolean hasResult;
  public int pendingToolIndex;
  /**
   * 1 is portrait and 2 is landscape, computed by checkDirection. orientation holds the value that
   * is currently laid out.
   */
  public int screenDirection;
  public int orientation;
  /**
   * -1 means idle and 0 means the upload succeeded. 1 means an error is pending; onDraw handles it
   * by dismissing dialog 3, showing dialog 2 and returning to -1.
   */
  public int uploadState;
  public TabView tabView;
  public Matrix fitMatrix;
  public TextView titleText;
  public Rect[] rectArray;
  public Rect bannerRect;
  public Rect bottomRegion;
  public Rect bitmapRect;
  public int[] iconIds;
  public String[] nameArray;
  public Button leftButton;
  public Button rightButton;
  public byte fromSource;
  protected boolean hasPicPath;
  public int actionMode;
  public int buttonTop;
  /**
   * Each tab flag holds lastTabState as captured when that tab was last left.
   */
  private boolean tab1Flag;
  private boolean tab2Flag;
  private GrafPanelBase tabTwoMode;
  public int centerX;
  public int overlayLeft;
  public int overlayTop;
  public boolean editingLocked;
  public boolean bannerShown;
  public Rect highlightRect;
  public Rect overlayRect;
  public int selectedIndex;
  public int lastSelectedIndex;
  public Bitmap sourceBitmap;
  public Rect pressedRect;
  public boolean bottomPressed;
  public String guide; 
  public boolean bottomTapped; 
  public boolean dirty;
  public boolean pathOpen; 
  public boolean hasSource;
  public Rect[] bottomRects;
  public Rect[] iconRects;
  public int[] colorArray;
  public int lastTouchY;
  public int lastScrollY;
  public boolean resetPending;
  /**
   * -1 means not measured yet. onDraw sets it to keyPosY minus the bottom of the visible frame;
   * for example 1280 - 1200 = 80. resetBitmaps returns it to -1.
   */
  public int bottomOffset;
  public int bottomHeight; 
  public int previewTop; 
  public NetworkRequest uploadTask;
  public Context mContext;
  public Dialog rotateDialog;
  public Dialog confirmDialog;
  public int lastButtonId;
  public int intJ; 
  public int contentHeight; 
  public boolean scrollDragging; 
  public boolean strokeEnded; 
  private Rect visibleFrame;
  public int activeIndex; 
  static byte resultType;
  private GrafPanelBase drawMode; 
  private GrafPanelBase currentMode;
  public ImageFitter callbackState;
  public int openMode; 
  public boolean skipNextDraw; 
  public int toolMode; 
  static int errorCode;
  public View rootView;
  static byte UPLOAD_TYPE; 
  static short STAT_COMPLETE; 
  static short STAT_SHARE; 
  static byte BANNER_TEXT_INDEX; 
  static byte LEFT_HINT_INDEX;
  static short RIGHT_HINT_INDEX;
  static byte FLAG_KEY; 
  
  /**
   * Sets only the field defaults. No root view, tab strip or panel is attached.
   */
  public GrafView(Context context)
  {
    super(context);
    PALETTE = new int[] {
        -16777216, -4231171, -13259524, -10883561, 
        -132846, -20665, -51896, -1
    };
    needsDirectionCheck = false;
    checkKeyboard = true; 
    useAltPath = false;
    needsLayout = false;
    initialized = false;
    uploadState = -1;
    keepState = false;
    canConfirm = false; 
    hasResult = false; 
    modeIndex = 0; 
    tab1Flag = false; 
    tab2Flag = false; 
    startX = -1; 
    startY = -1;
    dirChanging = false; 
    resetPending = false; 
    scrollDragging = false; 
    strokeEnded = false; 
    bottomOffset = -1; 
    previewTop = -1; 
    actionMode = -1;
    lastSelectedIndex = -1;
    activeIndex = -1;
    skipNextDraw = false;  
    toolMode = 0;
  }

  /**
   * byte0 is the start type, byte1 is stored as fromSource and s as guide. The tab strip is looked
   * up and linked back to this view so its taps reach clickTab1 and clickTab2.
   */
  public GrafView(Context context, View view, byte byte0, byte byte1, String s)
  {
    super(context);
    PALETTE = new int[] {
        -16777216, -4231171, -13259524, -10883561, 
        -132846, -20665, -51896, -1
    };
    needsDirectionCheck = false;
    checkKeyboard = true;
    useAltPath = false;
    needsLayout = false;
    initialized = false;
    uploadState = -1;
    keepState = false;
    canConfirm = false;
    hasResult = false;
    modeIndex = 0;
    tab1Flag = false;
    tab2Flag = false;
    startX = -1;
    startY = -1;
    dirChanging = false;
    resetPending = false;
    scrollDragging = false;
    strokeEnded = false;
    bottomOffset = -1;
    previewTop = -1;
    actionMode = -1;
    lastSelectedIndex = -1;
    activeIndex = -1;
    skipNextDraw = false;
    toolMode = 0;
    rootView = view;
    tabView = (TabView) view.findViewById(R.id.graffiti_tab_strip);
    if (tabView != null) {
      tabView.setGrafView(this);
    }
    fromSource = byte1;
    guide = s;
    hasPicPath = false;
    titleText = (TextView) view.findViewById(R.id.pinpai_title);
    view.setBackgroundColor(-920846);
    visibleFrame = new Rect();
    // Called last, because the panel's initViews receives rootView and tab1Flag, which must
    // already be set.
    setStartType(byte0);
  }

  /**
   * Switches to tab 1. The outgoing panel hides the keyboard if it is a text layer, has its save
   * skipped when keepState is set, and is then reset.
   */
  public final void clickTab1()
  { 
    if (currentMode != null) {
      if (currentMode instanceof GraTextLayer) {
        ((GraTextLayer) currentMode).hideKeyboard();
      }
      tab2Flag = lastTabState;
      if(!keepState)
        currentMode.save();
      currentMode.onStateReset();
    }
    // A newly created draw panel gets no onModeChanged call. An existing one is restored with
    // tab1Flag.
    if(drawMode == null)
      drawMode = new GraffitiTextTool(mContext, this);
    else
      drawMode.onModeChanged(tab1Flag);
    currentMode = drawMode;
  }

  public final void clickTab2()
  {
    ((Activity) getContext()).getWindow().setSoftInputMode(16);
    currentMode.clickTab2();
  }

  /**
   * Unlike clickTab1, the outgoing panel is only reset, not saved. The tab-2 layer is created on
   * first use and always receives tab2Flag, including right after creation.
   */
  public final void toTab2()
  {
    if (currentMode != null) {
      tab1Flag = lastTabState;
      currentMode.onStateReset();
    }
    if (tabTwoMode == null)
      tabTwoMode = new GraTextLayer(mContext, this);
    tabTwoMode.onModeChanged(tab2Flag);
    currentMode = tabTwoMode;
  }

  @Override
  public final Intent getMmIntent()
  {
    return currentMode.getMmIntent();
  }

  @Override
  public final boolean isLast()
  {
    return true;
  }

  @Override
  public final boolean onCancel()
  {
    return currentMode.onCancel();
  }

  @Override
  public void onCancelShare()
  {
    hasPicPath = false;
  }

  /**
   * Marks the network request aborted and reports the upload as finished to the activity before
   * the panel handles the cancel.
   */
  @Override
  public final void onCancelUpload()
  {
    if (uploadTask != null)
      uploadTask.setAborted(true);
    if (getContext() instanceof ImeMultiMediaActivity)
      ((ImeMultiMediaActivity) getContext()).setUploadFinish();
    currentMode.onCancelUpload();
  }

  /**
   * The confirm dialog is dismissed for every choice. Choice 0 launches the camera with request
   * code 2, writing to a path built from two string tables. Choice 1 launches the image picker
   * with request code 3. Choice 2 resets the panel. Any other choice does nothing.
   */
  @Override
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    if (confirmDialog != null)
    {
      confirmDialog.dismiss();
      confirmDialog = null;
    }
    try
    {
      if (i == 0)
      {
        ImeMultiMediaActivity.loginPending = true;
        String imagePath = ResourceStrings2.fileNames[39] + ImeMultiMediaActivity.strings[14];
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        cameraIntent.putExtra("output", Uri.fromFile(new File(imagePath)));
        // 0x8000000 is Intent.FLAG_ACTIVITY_MULTIPLE_TASK.
        cameraIntent.addFlags(0x8000000);
        ((Activity) mContext).startActivityForResult(cameraIntent, 2);
        return;
      }
      if (i == 1)
      {
        ImeMultiMediaActivity.loginPending = true;
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");
        intent.addFlags(0x8000000);
        ((Activity) mContext).startActivityForResult(intent, 3);
        return;
      }
      if (i != 2)
        return;
    }
    catch (Exception e)
    {
      // Any exception while building or starting the intent, such as no activity to handle it, is
      // swallowed, and the panel is left unchanged.
      return;
    }
    // Reached only for choice 2.
    currentMode.reset();
  }

  @Override
  public final String onCompelet(int i, byte byte0, boolean flag)
  {
    return currentMode.onCompelet(i, byte0, flag);
  }

  @Override
  public final void onConfigChanged(Configuration configuration)
  {
    currentMode.onConfigChanged(configuration);
  }

  /**
   * The panel is destroyed first, while the shared bitmaps still exist. Then each bitmap that is
   * not yet recycled is recycled and its canvas dropped. Because currentMode becomes null, every
   * delegating method fails after this, so this must be the last call.
   */
  @Override
  public final void onDestory()
  {
    currentMode.onDestory();
    
    if(mainBitmap != null && !mainBitmap.isRecycled())
    {
      mainBitmap.recycle();
    }
    mainCanvas = null;
    
    if(bottomBitmap != null && !bottomBitmap.isRecycled())
    {
      bottomBitmap.recycle();
    }
    bottomCanvas = null;
    
    if(bannerBitmap != null && !bannerBitmap.isRecycled())
    {
      bannerBitmap.recycle();
    }
    bannerCanvas = null;
    
    if(overlayBitmap != null && !overlayBitmap.isRecycled())
    {
      overlayBitmap.recycle();
    }
    overlayCanvas = null;
    
    if(scrollThumb != null && !scrollThumb.isRecycled())
    {
      scrollThumb.recycle();
    }
    
    if(ninePatch != null && !ninePatch.isRecycled())
    {
      ninePatch.recycle();
    }
    
    if(bitmapA != null && !bitmapA.isRecycled())
    {
      bitmapA.recycle();
    }
    canvasA = null;
    
    if(bitmapB != null && !bitmapB.isRecycled())
    {
      bitmapB.recycle();
    }
    canvasB = null;
    
    statePath = null;
    sharePath = null;
    altSharePath = null;
    savePath = null;
    currentMode = null;
    drawMode = null;
    tabTwoMode = null;
    paintMain = null;
    paintSecondary = null;
    textPaint = null;
    clipRect = null;
    drawPath = null;
    canvasRect = null;
    colorArray = null;
    iconIds = null;
    nameArray = null;
    rectArray = null;
    bottomRects = null;
    iconRects = null;
    highlightRect = null;
    overlayRect = null;
    bannerRect = null;
    tabView = null;
    titleText = null;
    uploadTask = null;
    rotateDialog = null;
    mContext = null;
    rootView = null;
    callbackState = null;
    System.gc();
  }

  @Override
  protected final void onDraw(Canvas canvas)
  {
    boolean flag = false;
    // The visible frame is re-read on every draw, so the panel's height follows the keyboard and
    // system bars.
    getWindowVisibleDisplayFrame(visibleFrame);
    
    int h = visibleFrame.bottom - visibleFrame.top;
    // Measured only once, and only when both bottom layouts are found in the root view.
    if (bottomOffset == -1)
    {
      LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.mm_bottom_view);
      RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.mm_parent_bottom_up);
      if (linearLayout != null && relativeLayout != null)
        bottomOffset = ImeGlobals.keyPosY - visibleFrame.bottom;
    }
    currentMode.resize(h);
    // Runs once after each reset of needsLayout. It also enables touch handling by setting
    // initialized.
    if (!needsLayout)
    {
      needsLayout = true;
      currentMode.onBottomBarChanged(flag);
      currentMode.layoutPanel(false, false);
      initialized = true;
    }
    // An error from toUI is turned into dialogs here, on the drawing pass that postInvalidate
    // scheduled.
    if (uploadState == 1)
    {
      uploadState = -1;
      ((Activity) getContext()).dismissDialog(3);
      ((Activity) getContext()).showDialog(2);
    }
    // While the rotate dialog is showing, only the bottom bar is drawn.
    if (rotateDialog != null && rotateDialog.isShowing()) {
      currentMode.drawBottomBar(canvas);
    }
    else {
      currentMode.drawOverlayA(canvas);
    }
  }

  @Override
  public void onFinishPicPath()
  {
    hasPicPath = true;
  }

  @Override
  public boolean onKeyDown(int i, KeyEvent keyevent)
  {
    return currentMode.onKeyDown(i, keyevent);
  }

  @Override
  protected final void onLayout(boolean flag, int i, int j, int k, int l)
  {
    super.onLayout(flag, i, j, k, l);
    // The orientation check waits for a layout pass after the flag is set, and runs once per
    // request.
    if (needsDirectionCheck)
    {
      checkDirection();
      needsDirectionCheck = false;
    }
  }

  @Override
  protected final void onSizeChanged(int i, int j, int k, int l)
  {
    boolean flag = false;
    super.onSizeChanged(i, j, k, l);
    LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.mm_bottom_view);
    // Skipped while a rotation is being applied, or when the bottom bar is hidden.
    if (checkKeyboard && linearLayout.getVisibility() == View.VISIBLE && !dirChanging)
    {
      Rect rect = new Rect();
      getWindowVisibleDisplayFrame(rect);
      // The parameters are new width, new height, old width, old height, so l - j is how much the
      // view shrank. For example, an old height of 1000 and a new height of 950 trigger the
      // rebuild when the frame top is 50. l != 0 excludes the first sizing.
      if (rect.top == l - j && l != 0)
        flag = true;
      if (bottomOffset != -1 && bottomOffset != ImeGlobals.keyPosY - rect.bottom && l != 0)
        flag = true;
    }
    // the visible frame changed: rebuild the drawing bitmaps
    if (flag)
    {
      resetBitmaps();
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent motionevent)
  {
    // Every event is consumed. The panel receives events only after the first layout.
    if (currentMode != null && initialized)
      currentMode.onTouchEnd(motionevent);
    return true;
  }

  protected final void setBtnEnable(Boolean boolean1)
  {
    rightButton.setEnabled(boolean1);
  }

  @Override
  public final void setResultData(byte abyte0[], byte byte0)
  {
    currentMode.loadImageBytes(abyte0, byte0);
  }

  @Override
  public final void setStartType(byte byte0)
  {
    // Type 6 also becomes drawMode, so clickTab1 reuses it rather than creating a second text
    // tool. Types other than 5 and 6 keep the current panel.
    switch (byte0)
    {
      case 3:
      case 4:
      default:
        break;
      case 2:
        break;
      case 5:
        currentMode = new GrafPenTool(getContext(), this);
        break;
      case 6:
        currentMode = new GraffitiTextTool(getContext(), this);
        drawMode = currentMode;
        break;
    }
    currentMode.initViews(rootView, tab1Flag);
  }

  public final void setViewState(View view, boolean flag, boolean flag1)
  {
    view.setEnabled(flag);
    if (!flag1)
      return;
    if (view instanceof TextView)
      ((TextView) view).setEnabled(flag);
  }

  private final AlertDialog createRotateDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    builder.setMessage(ImeMultiMediaActivity.strings[15]);
    builder.setTitle(R.string.dialog_tip_title);
    builder.setPositiveButton(R.string.btn_confirm_ok,
      new android.content.DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialoginterface, int i)
        {
          transDir();
        }

      }
    );
    builder.setNegativeButton(R.string.btn_cancel_2,
      new android.content.DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialoginterface, int i)
        {
          cancelDir();
        }
      }
    );
    return builder.create();
  }

  /**
   * Keeps the laid-out orientation by locking the activity to it. The field uses 1 for portrait
   * and 2 for landscape, while setRequestedOrientation takes 1 for portrait and 0 for landscape.
   */
  protected final void cancelDir()
  {
    if (rotateDialog != null && rotateDialog.isShowing())
      rotateDialog.dismiss();
    if (screenDirection == 2)
    {
      orientation = 1;
      ((Activity) mContext).setRequestedOrientation(1);
    }
    if(screenDirection == 1)
    {
      orientation = 2;
      ((Activity) mContext).setRequestedOrientation(0);
    }
  }

  protected final void showRotateDialog()
  {
    if (rotateDialog == null)
      rotateDialog = createRotateDialog();
    // The dialog cannot be cancelled, so one of its two buttons must decide between transDir and
    // cancelDir.
    rotateDialog.setCancelable(false);
    rotateDialog.show();
  }

  @Override
  public final void toUI(int i, String as[])
  {
    // Success needs at least two entries, with the first one equal to "true". Anything else,
    // including null, is treated as an error.
    if (as != null && as.length > 1 && as[0].equals("true"))
    {
      uploadState = 0;
      // For the right button, the result is produced by onCompelet. A non-null result whose upload
      // was not cancelled opens the chooser, and a null result becomes an error. A non-null result
      // from a cancelled upload does nothing more.
      if (lastButtonId == R.id.rightbt)
      {
        String s = onCompelet(R.id.rightbt, (byte) 2, true);
        boolean flag = false;
        UploadTask uploadTask1 = ((ImeMultiMediaActivity) getContext()).uploader;
        if (uploadTask1 != null)
          flag = uploadTask1.isCancelled();
        if (s != null && !flag)
          ((ImeMultiMediaActivity) getContext()).startIntentChoose(as, null, (byte) 5, false);
        else if (s == null)
          uploadState = 1;
      }
      else
      {
        ((ImeMultiMediaActivity) getContext()).setUploadResult((byte) 1, as, resultType);
      }
      hasPicPath = true;
    }
    else
    {
      // On failure, errorCode is logged through soundPlayer if there is one.
      if (ImeGlobals.soundPlayer != null)
        ImeGlobals.soundPlayer.logEvent(errorCode);
      uploadState = 1;
    }
    ((ImeMultiMediaActivity) mContext).dismissDialog(3);
    // The redraw lets onDraw show the error dialog.
    if (uploadState == 1)
      postInvalidate();
    if (getContext() instanceof ImeMultiMediaActivity)
      ((ImeMultiMediaActivity) getContext()).setUploadFinish();
  }

  public final void transDir()
  {
    if (rotateDialog != null && rotateDialog.isShowing())
      rotateDialog.dismiss();
    // Applies the new orientation: temp files are deleted, the bottom bitmap is recycled, and the
    // panel's selection is reset and refreshed.
    currentMode.deleteTempFiles();
    orientation = screenDirection;
    if(bottomBitmap != null && !bottomBitmap.isRecycled())
    {
      bottomBitmap.recycle();
    }
    currentMode.resetSelection(true);
    currentMode.refresh(true, true);
    // The tab-2 text is cleared only when the tab-2 layer exists and is not the current panel.
    if(currentMode != tabTwoMode && tabTwoMode != null && tabTwoMode instanceof GraTextLayer)
    {
      GraTextLayer layer = (GraTextLayer) tabTwoMode;
      layer.clearText();
    }
    // Clearing these forces the next onDraw to lay out again and lets onSizeChanged react once
    // more.
    needsLayout = false;
    dirChanging = false;
  }
  
  protected final void checkDirection()
  {
    screenDirection = 1;//竖屏
    // Landscape when the key area is wider than it is tall; for example, 1280 by 720 gives 2.
    if(ImeGlobals.keyPosX > ImeGlobals.keyPosY)
      screenDirection = 2;//横屏
    
    if (orientation != screenDirection)//屏幕方向发生改变
    {
      // The user is asked only when the panel has content and keepState is off. Otherwise the new
      // orientation is applied at once.
      if (currentMode.hasContent() && !keepState)
        showRotateDialog();
      else
        transDir();
    }
    else
    {
      if (rotateDialog != null)
        rotateDialog.dismiss();
      // -1 means no toolbar redraw is pending.
      if (pendingToolIndex != -1)
      {
        currentMode.drawToolbar(-1);
        pendingToolIndex = -1;
      }
      needsLayout = false;
      currentMode.recycleBottomBitmap();
    }
  }
  public int startX;
  public int startY;
  /**
   * While true, onSizeChanged does not rebuild the bitmaps. transDir clears it.
   */
  public boolean dirChanging;
  public Bitmap keyboardIcon;
  public Bitmap cachedOverlay;
  public Paint bitmapPaint;
  public Rect scrollThumbRect;
  public int lastX;
  public int lastY;
  public int prevX;
  public int prevY;
  public int midX;
  public int midY;
  public int downX;
  public int downY;
  public boolean saved;
  public boolean confirmRequested;
  public boolean showBar;
  public boolean selectionChanged;
  public boolean pathInvalid;
  public boolean autoHideFlag;
  public boolean autoHideChanged;
  public boolean editorSuppressed;
  public boolean layoutChanged;

  @Override
  public boolean checkMultiClick() {
    return true;
  }
  
  /**
   * Drops the main bitmap and bitmapRect so the panel rebuilds them in onLayoutChanged and
   * layoutPanel.
   */
  private void resetBitmaps()
  {
    if(mainBitmap != null && !mainBitmap.isRecycled())
    {
      mainBitmap.recycle();
      mainBitmap = null;
    }
    bitmapRect = null;
    // Forces onDraw to measure the keyboard offset again.
    bottomOffset = -1;
    currentMode.onLayoutChanged();
    currentMode.layoutPanel(false, false);
  }
}
