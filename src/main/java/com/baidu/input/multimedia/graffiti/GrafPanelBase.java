/*
 * Provides the shared base for a graffiti drawing panel that keeps its mutable state on a GrafView
 * and draws into bitmaps that the view later paints. Those bitmaps are a bottom toolbar, a popup
 * bubble overlay for pickers, a banner, two corner hint bitmaps and a cache bitmap sized to the
 * canvas area. initViews must run first, because it creates the paints, clip rect, path and
 * buttons that the drawing and touch methods dereference; layoutPanel then sizes canvasRect and
 * builds the toolbar. Touch handling is split into separate handlers for the banner, the open
 * popup, the toolbar, the scroll thumb and the first down touch, and each returns true when it
 * consumes the event. actionMode records which popup is open so that taps inside it reach the
 * subclass hooks, and this class also manages the temp files and a persisted hint flag.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.MediaUpload;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses supply tool behaviour, saving, layout and touch callbacks through the abstract hooks.
 * The constructor only wires the context into the view, so view fields such as textPaint stay
 * unset until initViews runs.
 */
public abstract class GrafPanelBase {
  /**
   * When true, a finger-down on the toolbar strip resets the current drawPath in
   * handleToolbarTouch.
   */
  protected boolean clearOnTouch;
  protected boolean initialized = false;
  /**
   * Text size of the guide hint in drawHint, scaled from 20 units by ImeGlobals.scaleX; for
   * example, scaleX 1.5 gives 30.
   */
  protected int labelSize;
  /**
   * Scratch paint shared by the picker, icon row, palette and banner drawing. Each user sets
   * colour and style before drawing, so no state should be assumed between calls.
   */
  protected Paint paint;
  protected Paint secondaryPaint;
  /**
   * Horizontal margin on each side of the toolbar in drawToolbar; it stays 0 unless a subclass
   * sets it.
   */
  protected int sidePadding;
  /**
   * Controls whether drawToolbar draws name labels under the icons and whether getIconSize returns
   * the larger 51-unit cell.
   */
  protected boolean showLabels;
  /**
   * Content scroll offset written by setScrollOffset and read by drawScrollbar to place the thumb.
   */
  protected int scrollPos;
  /**
   * Permits the small-screen tint in drawToolbar. drawToolbar sets it back to true after each
   * drawn icon, so clearing it suppresses tinting only until the next icon is drawn.
   */
  protected boolean tintEnabled;
  /**
   * Reused by drawDashedLine for every dash, so no rectangle is allocated per dash.
   */
  protected RectF tempRect;
  /**
   * Holds nearly all panel state; this class and its subclasses read and write its fields
   * directly.
   */
  protected GrafView view;

  /**
   * drawToolbar uses the result to dim a button, and handleToolbarTouch uses it to ignore presses
   * and releases on that button.
   */
  protected abstract boolean isToolEnabled( int sel );

  public GrafPanelBase( Context context, GrafView view ) {
    this.view = view;
    // Stores the context on the view for dialogs and resource lookups; the paints and rects on the
    // view are created later in initViews.
    this.view.mContext = context;
    this.tempRect = new RectF();
    this.tintEnabled = true;
    this.labelSize = ( int ) ( ImeGlobals.scaleX * 20.0f );
    this.clearOnTouch = false;
    this.showLabels = true;
    this.paint = new Paint();
    this.secondaryPaint = new Paint();
  }

  /**
   * Marks that no source image is loaded and no fitted result exists; loadImageBytes calls it
   * after a decode failure so later checks see an empty state.
   */
  private final void resetState() {
    this.view.hasSource = false;
    this.view.hasResult = false;
  }

  /**
   * Recycles sourceBitmap and resets modeIndex to 0, so the next fit starts from mode 0. The
   * reference itself is left in place, which is why callers test isRecycled and not only null.
   */
  private final void recycleMainBitmap() {
    if ( this.view.sourceBitmap == null || this.view.sourceBitmap.isRecycled() ) {
      return;
    }
    this.view.modeIndex = 0;
    this.view.sourceBitmap.recycle();
    // Asks for a collection right after recycling so the pixel memory can be reclaimed sooner.
    System.gc();
  }

  /**
   * Draws the guide string as a faint hint over the canvas, but only while editing is unlocked,
   * fromSource is 1 and the guide has non-blank text. It borrows view.textPaint and restores size
   * and colour, but it leaves alignment at CENTER and alpha at 255.
   */
  protected final void drawHint( Canvas canvas ) {
    if ( this.view.editingLocked || this.view.fromSource != 1 || this.view.guide == null || this.view.guide.trim().length() <= 0 ) {
      return;
    }
    // Saved so the shared text paint can be restored at the end of the method.
    int themeColor = this.view.textPaint.getColor();
    float themeSize = this.view.textPaint.getTextSize();
    this.view.textPaint.setTextSize( this.labelSize );
    this.view.textPaint.setColor( -16777216 );
    // Alpha 51 out of 255 makes the hint about 20 percent opaque.
    this.view.textPaint.setAlpha( 51 );
    this.view.textPaint.setAntiAlias( true );
    this.view.textPaint.setTextAlign( Paint.Align.LEFT );
    this.view.textPaint.setStyle( Paint.Style.FILL );
    int hintX;
    // When ImeGlobals.isLocked is set, the hint sits near the top, one label height plus 10 scaled
    // units down; at scaleX 1.5 that is 30 + 15 = 45. Otherwise it is centred vertically in
    // canvasRect.
    int hintY = ImeGlobals.isLocked ? this.labelSize + ( int ) ( ImeGlobals.scaleX * 10.0f ) : this.view.canvasRect.height() / 2;
    // Keeps the text above the corner hints. previewTop is set by drawCorner, and -1 means it has
    // not been computed yet, so no clamp applies.
    if ( hintY > this.view.previewTop && this.view.previewTop != -1 ) {
      hintY = ( int ) ( this.view.previewTop - ( ImeGlobals.scaleX * 5.0f ) );
    }
    // In the locked layout the text is left-aligned 20 scaled units from the edge; otherwise it is
    // centred on half of keyPosX.
    if ( ImeGlobals.isLocked ) {
      hintX = ( int ) ( 20.0f * ImeGlobals.scaleX );
    } else {
      this.view.textPaint.setTextAlign( Paint.Align.CENTER );
      hintX = ImeGlobals.keyPosX / 2;
    }
    canvas.drawText( this.view.guide, hintX, hintY, this.view.textPaint );
    float textWidth = this.view.textPaint.measureText( this.view.guide );
    if ( ImeGlobals.isLocked ) {
      // The arrow is decoded on each call and recycled right after drawing. It is centred under
      // the text using the measured text width.
      Bitmap bmp = BitmapFactory.decodeResource( this.view.getResources(), R.drawable.graf_arrow );
      canvas.drawBitmap( bmp, ( hintX + ( textWidth / 2.0f ) ) - ( bmp.getWidth() / 2.0f ), hintY + ( ( int ) ( 10.0f * ImeGlobals.scaleX ) ), ( Paint ) null );
      bmp.recycle();
    }
    this.view.textPaint.setTextAlign( Paint.Align.CENTER );
    this.view.textPaint.setTextSize( themeSize );
    this.view.textPaint.setColor( themeColor );
    this.view.textPaint.setAlpha( 255 );
  }

  /**
   * Rebuilds the toolbar from scratch. Recycling bottomBitmap forces drawToolbar to allocate a
   * fresh bitmap and canvas, because drawToolbar reuses only a bitmap that is not recycled.
   * onBottomBarChanged runs as a subclass hook before the redraw.
   */
  protected void drawBottomBar( Canvas canvas ) {
    resetBackground();
    if ( this.view.bottomBitmap != null && !this.view.bottomBitmap.isRecycled() ) {
      this.view.bottomBitmap.recycle();
    }
    onBottomBarChanged( false );
    drawToolbar( -1 );
    // The bar is drawn flush with the bottom of the view, at view height minus bottomHeight.
    canvas.drawBitmap( this.view.bottomBitmap, 0.0f, this.view.getHeight() - this.view.bottomHeight, this.view.textPaint );
  }

  /**
   * Paints the cached toolbar and then any open popup overlay on top of it. The overlay's bottom
   * edge lines up with buttonTop inside the toolbar, the same offset createBottomCanvas stores in
   * overlayTop.
   */
  protected final void drawBottomLayers( Canvas canvas ) {
    if ( this.view.initialized && this.view.bottomBitmap != null ) {
      canvas.drawBitmap( this.view.bottomBitmap, 0.0f, this.view.getHeight() - this.view.bottomHeight, this.view.textPaint );
    }
    if ( this.view.overlayBitmap != null ) {
      canvas.drawBitmap( this.view.overlayBitmap, 0.0f, ( ( this.view.getHeight() - this.view.bottomHeight ) + this.view.buttonTop ) - this.view.overlayBitmap.getHeight(), this.view.textPaint );
    }
  }

  /**
   * Maps scrollPos from the range 0..contentHeight onto a thumb track of canvas height minus thumb
   * height. Example: canvas 600, thumb 40, contentHeight 1000 and scrollPos 500 give
   * (560*500)/1000 = 280. Integer division truncates, and contentHeight must not be zero while a
   * thumb exists.
   */
  protected void drawScrollbar( Canvas canvas ) {
    if ( this.view.scrollThumb != null && !this.view.scrollThumb.isRecycled() ) {
      this.view.scrollY = ( ( this.view.canvasRect.height() - this.view.scrollThumb.getHeight() ) * this.scrollPos ) / this.view.contentHeight;
      // The touch rect is refreshed on every draw, so handleScrollTouch hit-tests the thumb where
      // it currently is.
      this.view.scrollThumbRect = computeScrollRect( this.view.scrollY );
      canvas.drawBitmap( this.view.scrollThumb, this.view.canvasRect.width() - this.view.scrollThumb.getWidth(), this.view.scrollY, this.view.textPaint );
    }
  }

  /**
   * Draws the two corner hints above toolbar buttons 1 and 3, and only once drawToolbar has filled
   * those slots of bottomRects.
   */
  protected void drawSideIndicators( Canvas canvas ) {
    Rect leftButton = this.view.bottomRects[1];
    Rect rightButton = this.view.bottomRects[3];
    if ( leftButton != null && rightButton != null ) {
      drawCorner( canvas, leftButton, 1 );
      drawCorner( canvas, rightButton, 2 );
    }
  }

  protected abstract void drawOverlayB( Canvas canvas );

  protected abstract void drawOverlayC( Canvas canvas );

  protected abstract void drawOverlayA( Canvas canvas );

  /**
   * Linear search of PALETTE for the paint's exact ARGB value. It returns -1 when the colour is
   * absent, including a colour that differs only in alpha.
   */
  protected final int indexOfColor( Paint color ) {
    for ( int i = 0; i < this.view.PALETTE.length; i++ ) {
      if ( color.getColor() == Integer.valueOf( this.view.PALETTE[i] ).intValue() ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the index of the first rect that contains the point; startPos and endPos are the
   * point's x and y. Scanning stops at the first null slot and returns -1, so entries after a null
   * are never tested and arrays must be filled from index 0 without gaps.
   */
  protected final int indexOfRectAt( Rect[] rect, int startPos, int endPos ) {
    for ( int i = 0; i < rect.length; i++ ) {
      if ( rect[i] == null ) {
        return -1;
      }
      if ( rect[i].contains( startPos, endPos ) ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * onCompelet uploads only when this returns a non-null path.
   */
  protected abstract String saveToFile( boolean z, boolean z2, String str );

  /**
   * Builds a size-picker popup with one white circle per entry of samples. Each radius is half of
   * the Float from getItemValue(i) plus a small scaled margin. It fills selectRect with one hit
   * area per item and publishes the array as rectArray with the given actionMode, so
   * handleBottomTouch can route taps. Only samples.length is read, and selectRect must be at least
   * that long.
   */
  protected final void drawColorPicker( int selectedRow, float[] samples, Rect[] selectRect, int actionMode ) {
    // 200 by about 66.7 units gives a 3:1 popup; at scaleX 1.5 that is 300 by 100 pixels.
    int pickerWidth = ( int ) ( 200.0d * ImeGlobals.scaleX );
    int pickerHeight = ( int ) ( 66.66666666666667d * ImeGlobals.scaleX );
    createBottomCanvas( pickerWidth, pickerHeight );
    int bubbleHeight = drawBubble( pickerWidth, pickerHeight );
    int spotSize = ( int ) ( 36.666666666666664d * ImeGlobals.scaleX );
    // The gap is an eighth of the width left over after four spots, which is one side's spacing
    // for four items. Example: width 300 and spot 55 give (300-220)/8 = 10.
    int gap = ( pickerWidth - ( spotSize * 4 ) ) / 8;
    int curX = this.view.overlayLeft + ( ( int ) ( 6.666666666666667d * ImeGlobals.scaleX ) );
    this.paint.setAntiAlias( true );
    this.paint.setColor( -1 );
    this.paint.setStyle( Paint.Style.FILL );
    for ( int i = 0; i < samples.length; i++ ) {
      int curY = bubbleHeight / 2;
      int dotX = curX + gap;
      int dotTop = curY - ( spotSize / 2 );
      // With selectedRow -1, the highlight follows the subclass's isItemChecked; otherwise it
      // marks the row being touched.
      boolean active = ( selectedRow == -1 && isItemChecked( i ) ) || selectedRow == i;
      if ( active ) {
        this.paint.setColor( -12348194 );
        // Recorded so handleBottomTouch ignores moves that stay inside the item already
        // highlighted.
        this.view.highlightRect = new Rect( dotX - gap, this.view.overlayTop, dotX + spotSize + gap, this.view.overlayTop + bubbleHeight );
      } else {
        this.paint.setColor( -1 );
      }
      this.view.overlayCanvas.drawCircle( dotX + ( spotSize / 2 ), dotTop + ( spotSize / 2 ), ( ( Float ) getItemValue( i ) / 2.0f ) + ( 1.3333334f * ImeGlobals.scaleX ), this.paint );
      // The hit area covers the item plus one gap on each side and the full bubble height. It is
      // in view coordinates through overlayTop, while the circle is drawn in overlay-local y.
      selectRect[i] = new Rect( dotX - gap, this.view.overlayTop, dotX + spotSize + gap, this.view.overlayTop + bubbleHeight );
      curX = dotX + spotSize + gap;
    }
    // Publishing mode, dirty flag and hit rects together makes the next touch inside overlayRect
    // route to this popup.
    this.view.actionMode = actionMode;
    this.view.dirty = true;
    this.view.rectArray = selectRect;
  }

  /**
   * The default lets every icon keep its colours. A subclass returning false makes drawToolbar
   * draw that icon as its alpha mask on larger screens.
   */
  protected boolean canDrawPixel( int selector, int action, Paint themeColor ) {
    return true;
  }

  /**
   * Same as drawIconRow, with the item size taken from the first icon's bitmap because zero width
   * and height are passed.
   */
  public void drawIconRowAuto( int selected, int[] iconIds, Rect[] hitRects, int defaultSel, int actionMode, int rowWidth, int rowHeight ) {
    drawIconRow( selected, iconIds, hitRects, defaultSel, actionMode, rowWidth, rowHeight, 0, 0 );
  }

  /**
   * Lays out iconIds evenly across a popup bubble and scales each icon to itemW by itemH, using
   * the first icon's bounds as the source rect. It outlines the selected icon and fills hitRects
   * with per-icon hit areas, so hitRects must be at least as long as iconIds.
   */
  public void drawIconRow( int selected, int[] iconIds, Rect[] hitRects, int defaultSel, int actionMode, int rowWidth, int rowHeight, int itemW, int itemH ) {
    createBottomCanvas( rowWidth, rowHeight );
    int bubbleHeight = drawBubble( rowWidth, rowHeight );
    Bitmap firstIcon = BitmapFactory.decodeResource( this.view.getResources(), iconIds[0] );
    if ( itemW == 0 ) {
      itemW = firstIcon.getWidth();
    }
    if ( itemH == 0 ) {
      itemH = firstIcon.getHeight();
    }
    // The free width is shared as equal gaps on both sides of each icon. Example: width 300 with
    // four icons of 50 gives (300-200)/8 = 12 per side.
    int gap = ( rowWidth - ( iconIds.length * itemW ) ) / ( iconIds.length * 2 );
    int itemTop = ( bubbleHeight - itemH ) / 2;
    int drawX = this.view.overlayLeft;
    this.paint.setAntiAlias( true );
    Rect srcRect = new Rect( 0, 0, firstIcon.getWidth(), firstIcon.getHeight() );
    Rect dstRect = new Rect();
    for ( int i = 0; i < iconIds.length; i++ ) {
      int cellLeft = drawX + gap;
      // The first icon is reused so it is not decoded twice; every other icon is decoded here.
      Bitmap icon = i > 0 ? BitmapFactory.decodeResource( this.view.getResources(), iconIds[i] ) : firstIcon;
      int cellRight = cellLeft + itemW;
      int cellBottom = itemTop + itemH;
      dstRect.set( cellLeft, itemTop, cellRight, cellBottom );
      this.view.overlayCanvas.drawBitmap( icon, srcRect, dstRect, ( Paint ) null );
      // With selected set to -1, defaultSel decides which icon is outlined.
      boolean isHit = selected == i || ( selected == -1 && i == defaultSel );
      if ( isHit ) {
        this.paint.setColor( -12348194 );
        this.paint.setStyle( Paint.Style.STROKE );
        this.paint.setStrokeWidth( ImeGlobals.scaleX * 3.0f );
        RectF roundRect = new RectF( cellLeft, itemTop, cellRight, cellBottom );
        this.view.overlayCanvas.drawRoundRect( roundRect, 3.0f, 3.0f, this.paint );
        // The top reduces to overlayTop and the bottom to overlayTop plus twice itemTop plus
        // itemH, which is the bubble band the icon is centred in.
        this.view.highlightRect = new Rect( cellLeft - gap, ( this.view.overlayTop + itemTop ) - itemTop, cellRight + gap, itemTop + itemTop + itemH + this.view.overlayTop );
      }
      hitRects[i] = new Rect( cellLeft - gap, ( this.view.overlayTop + itemTop ) - itemTop, cellRight + gap, itemTop + itemTop + itemH + this.view.overlayTop );
      drawX = cellLeft + gap + itemW;
    }
    // Publishing mode and hit rects hands the following touches inside the popup to
    // handleBottomTouch.
    this.view.actionMode = actionMode;
    this.view.dirty = true;
    this.view.rectArray = hitRects;
  }

  /**
   * Clears the bitmap to fully transparent pixels in place, so its existing canvas can be reused.
   * The canvas argument is not used, and the view is invalidated over clipRect only when hasClip
   * is true.
   */
  protected final void clearBitmap( Bitmap bmp, Canvas canvas, Rect clipRect, boolean hasClip ) {
    if ( bmp != null && !bmp.isRecycled() ) {
      bmp.eraseColor( 0 );
    }
    if ( hasClip ) {
      this.view.invalidate( clipRect );
    }
  }

  /**
   * Draws a horizontal dashed line whose bottom edge is at pos, running from startPos to keyPosX
   * minus endPos, with every length multiplied by scale. The stroke is at least one pixel.
   * Example: scale 2, dash 3 and gap 2 give 6-pixel dashes starting every 10 pixels. Only each
   * dash's start is checked against the end.
   */
  protected final void drawDashedLine( Canvas canvas, float pos, float lineWidth, float lineLength, float dashLen, float gapLen, Paint lineColor, float scale, float startPos, float endPos ) {
    float stroke = lineWidth * scale;
    if ( stroke < 1.0f ) {
      stroke = 1.0f;
    }
    float dashX = startPos * scale;
    float end = ( ImeGlobals.keyPosX - endPos ) * scale;
    while ( dashX < end ) {
      this.tempRect.set( dashX, pos - stroke, ( dashLen * scale ) + dashX, pos );
      canvas.drawRect( this.tempRect, lineColor );
      dashX += ( dashLen + gapLen ) * scale;
    }
  }

  /**
   * Repeats the tile across a width-by-height area starting at startX and startY. Each draw is
   * clipped, so partial tiles at the right and bottom edges are cut off.
   */
  protected final void drawTiledBitmap( Canvas canvas, int width, int height, int resId, int startX, int startY ) {
    Bitmap tile = BitmapFactory.decodeResource( this.view.getResources(), resId );
    Rect clipRect = new Rect( startX, startY, startX + width, startY + height );
    int col = 0;
    while ( tile.getWidth() * col < width ) {
      int row = 0;
      while ( tile.getHeight() * row < height ) {
        // Each tile draw saves and restores the canvas so the clip does not leak into later
        // drawing.
        canvas.save();
        canvas.clipRect( clipRect );
        canvas.drawBitmap( tile, startX + ( tile.getWidth() * col ), startY + ( tile.getHeight() * row ), ( Paint ) null );
        canvas.restore();
        row++;
      }
      col++;
    }
  }

  protected abstract void onToolSelected( Boolean chk );

  /**
   * Decides whether to keep earlier temp files based on the orientation stored at statePath. With
   * no state file (-1) it only sets lastTabState. If the saved orientation differs from the
   * current one or the hint flag is unset, the files are deleted and lastTabState is set.
   * Otherwise the banner is built when lastTabState is false, and nothing else changes.
   */
  protected void restoreSavedState( String cachePath ) {
    int savedOrientation = readSavedOrientation();
    if ( savedOrientation != -1 ) {
      if ( savedOrientation != this.view.orientation || !isFlagSet() ) {
        deleteTempFiles();
      } else if ( !this.view.lastTabState ) {
        // cachePath is only passed along; drawTitleBitmap does not read it.
        drawTitleBitmap( cachePath );
        return;
      } else {
        return;
      }
    }
    this.view.lastTabState = true;
  }

  /**
   * Renders the banner: the view's nine-patch stretched to 200 by about 66.7 scaled units, with a
   * centred string from ImeMultiMediaActivity.strings. The bitmap is allocated once and cleared on
   * later calls. Setting bannerShown makes drawPreviewBanner show it and handleOverlayTouch react
   * to taps on it.
   */
  protected final void drawTitleBitmap( String cachePath ) {
    int bnrWidth = ( int ) ( 200.0d * ImeGlobals.scaleX );
    int bnrHeight = ( int ) ( 66.66666666666667d * ImeGlobals.scaleX );
    if ( this.view.bannerBitmap == null || this.view.bannerBitmap.isRecycled() ) {
      this.view.bannerBitmap = Bitmap.createBitmap( bnrWidth, bnrHeight, Bitmap.Config.ARGB_8888 );
      this.view.bannerCanvas = new Canvas( this.view.bannerBitmap );
    } else {
      clearBitmap( this.view.bannerBitmap, this.view.bannerCanvas, new Rect( 0, 0, this.view.bannerBitmap.getWidth(), this.view.bannerBitmap.getHeight() ), false );
    }
    Rect patchRect = new Rect( 0, 0, bnrWidth, bnrHeight );
    NinePatch patch = new NinePatch( this.view.ninePatch, this.view.ninePatch.getNinePatchChunk(), null );
    patch.draw( this.view.bannerCanvas, patchRect, null );
    this.paint.setColor( -16777216 );
    this.paint.setTextSize( ( int ) ( 13.333333333333334d * ImeGlobals.scaleX ) );
    this.paint.setAntiAlias( true );
    this.paint.setTextAlign( Paint.Align.CENTER );
    this.paint.setStyle( Paint.Style.FILL );
    String bannerText = ImeMultiMediaActivity.strings[GrafView.BANNER_TEXT_INDEX];
    // The baseline is the centre plus a quarter of the text size, which roughly centres the glyphs
    // vertically.
    this.view.bannerCanvas.drawText( bannerText, this.view.bannerBitmap.getWidth() / 2.0f, ( this.view.bannerBitmap.getHeight() / 2.0f ) + ( this.paint.getTextSize() / 4.0f ), this.paint );
    this.view.bannerShown = true;
  }

  /**
   * Shows the message with an OK button and a close button. OK dismisses the dialog and then calls
   * refresh(true, true); close only dismisses. view.mContext must be able to host a dialog.
   */
  protected final void showConfirmDialog( final String pending ) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this.view.mContext );
    dialogBuilder.setMessage( pending );
    dialogBuilder.setTitle( R.string.dialog_tip_title );
    dialogBuilder.setPositiveButton( R.string.btn_confirm_ok, new DialogInterface.OnClickListener() {
      @Override 
      public void onClick( DialogInterface dialog, int whichButton ) {
        dialog.dismiss();
        GrafPanelBase.this.refresh( true, true );
      }
    } );
    dialogBuilder.setNegativeButton( R.string.btn_close, new DialogInterface.OnClickListener() {
      @Override 
      public void onClick( DialogInterface dialog, int whichButton ) {
        dialog.dismiss();
      }
    } );
    AlertDialog alert = dialogBuilder.create();
    alert.show();
  }

  /**
   * Allocates a new overlay bitmap spanning the full key width each time a popup opens; width is
   * not used here, only height. overlayTop puts the overlay's bottom at buttonTop inside the
   * toolbar, matching drawBottomLayers. It must run before drawBubble, which draws into
   * overlayCanvas and uses overlayTop.
   */
  protected final void createBottomCanvas( int width, int height ) {
    this.view.overlayBitmap = Bitmap.createBitmap( ImeGlobals.keyPosX, height, Bitmap.Config.ARGB_8888 );
    this.view.overlayCanvas = new Canvas( this.view.overlayBitmap );
    this.view.overlayTop = ( ( this.view.getHeight() - this.view.bottomHeight ) + this.view.buttonTop ) - this.view.overlayBitmap.getHeight();
  }

  /**
   * Closes only the three stream types listed and swallows IOException; any other object,
   * including null, is ignored.
   */
  protected final void closeQuietly( Object stream ) {
    try {
      if ( stream instanceof DataInputStream ) {
        ( ( DataInputStream ) stream ).close();
      } else if ( stream instanceof DataOutputStream ) {
        ( ( DataOutputStream ) stream ).close();
      } else if ( stream instanceof FileOutputStream ) {
        ( ( FileOutputStream ) stream ).close();
      }
    } catch ( IOException e ) {
    }
  }

  /**
   * Decodes an image that replaces the current source, then asks callbackState for a matrix that
   * fits it into canvasRect using modeIndex. A successful fit sets hasResult, enables the buttons
   * and redraws the canvas. Null or empty data returns without changing anything. Any exception
   * resets both flags, and running out of memory also shows a short toast with message 11.
   */
  public final void loadImageBytes( byte[] data, byte sampleSize ) {
    try {
      if ( data == null || data.length <= 0 ) {
        return;
      }
      BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
      // Values of 1 or less keep full resolution; for example, 4 decodes at about a quarter of the
      // width and height.
      if ( sampleSize > 1 ) {
        bmpOpts.inSampleSize = sampleSize;
      }
      // The old source is freed before decoding to lower peak memory, so a failed decode leaves no
      // usable source.
      if ( this.view.sourceBitmap != null && !this.view.sourceBitmap.isRecycled() ) {
        this.view.sourceBitmap.recycle();
        System.gc();
      }
      this.view.sourceBitmap = BitmapFactory.decodeByteArray( data, 0, data.length, bmpOpts );
      int reqWidth = this.view.canvasRect.right - this.view.canvasRect.top;
      int reqHeight = this.view.canvasRect.bottom - this.view.canvasRect.top;
      if ( this.view.sourceBitmap != null ) {
        this.view.hasSource = true;
        // A null matrix leaves hasSource true but hasResult false and the buttons unchanged.
        this.view.fitMatrix = this.view.callbackState.computeMatrix( this.view.sourceBitmap, reqWidth, reqHeight, this.view.modeIndex );
        if ( this.view.fitMatrix != null ) {
          this.view.hasResult = true;
          setBtnEnable( true );
          this.view.invalidate( this.view.canvasRect );
        }
      }
    } catch ( Exception e ) {
      resetState();
    } catch ( OutOfMemoryError e2 ) {
      resetState();
      Toast.makeText( this.view.getContext(), ImeMultiMediaActivity.strings[11], 0 ).show();
    }
  }

  /**
   * Closes any popup by clearing actionMode, the pressed and overlay state and the overlay bitmap
   * reference, then redraws the toolbar with nothing pressed. Setting lastSelectedIndex to -1
   * makes isSelectionStale report true afterwards. showToolbar only decides whether a redraw is
   * posted, and postInvalidate also works off the UI thread.
   */
  public void resetSelection( boolean showToolbar ) {
    this.view.dirty = true;
    this.view.actionMode = -1;
    this.view.lastSelectedIndex = -1;
    this.view.pressedRect = null;
    this.view.overlayRect = null;
    this.view.overlayBitmap = null;
    drawToolbar( -1 );
    if ( showToolbar ) {
      this.view.postInvalidate();
    }
  }

  protected void onBottomBarChanged( boolean showHighlight ) {
  }

  /**
   * Persists the flag as byte 1 or 0 under FLAG_KEY through mmLog; readFlag reads it back.
   */
  protected void saveFlag( boolean active ) {
    ImeMultiMediaActivity.mmLog.writeByte( GrafView.FLAG_KEY, active ? 1 : 0 );
  }

  public abstract void onModeChanged( boolean showToolbar );

  /**
   * Draws the popup background into overlayCanvas: a nine-patch bubble centred on view.centerX and
   * clamped to the screen, plus the arrow tip under centerX. It sets overlayLeft and overlayRect
   * and returns the usable bubble height. createBottomCanvas must have run first.
   */
  protected final int drawBubble( int width, int height ) {
    Bitmap arrowBmp = BitmapFactory.decodeResource( this.view.getResources(), R.drawable.graf_arrow_tip );
    float marginLeft = 10.0f * ImeGlobals.scaleX;
    this.view.overlayLeft = this.view.centerX - ( width / 2 );
    // If centring would overflow the right edge, the bubble moves left to leave a 10-unit margin;
    // if it would start left of 0, it starts at that margin. Example at scaleX 1.5: keyPosX 480,
    // width 300 and centerX 400 give 250 + 300 > 480, so left becomes 480 - 300 - 15 = 165.
    if ( this.view.overlayLeft + width > ImeGlobals.keyPosX ) {
      this.view.overlayLeft = ( int ) ( ( ImeGlobals.keyPosX - width ) - marginLeft );
    } else if ( this.view.overlayLeft < 0 ) {
      this.view.overlayLeft = ( int ) marginLeft;
    }
    Bitmap bubbleBmp = BitmapFactory.decodeResource( this.view.getResources(), R.drawable.graf_bubble );
    // The bubble ends above the arrow tip but overlaps it by 6 pixels so the two shapes join.
    int bubbleBottom = ( height - arrowBmp.getHeight() ) + 6;
    Rect bgRect = new Rect( this.view.overlayLeft, 0, this.view.overlayLeft + width, bubbleBottom );
    NinePatch bubblePatch = new NinePatch( bubbleBmp, bubbleBmp.getNinePatchChunk(), null );
    bubblePatch.draw( this.view.overlayCanvas, bgRect, null );
    // The tip stays under centerX even when the bubble was shifted, so it stays aligned with
    // centerX.
    this.view.overlayCanvas.drawBitmap( arrowBmp, this.view.centerX - ( arrowBmp.getWidth() / 2 ), height - arrowBmp.getHeight(), ( Paint ) null );
    // overlayRect is in view coordinates through overlayTop, while drawing used an overlay-local
    // top of 0.
    this.view.overlayRect = new Rect( this.view.overlayLeft, this.view.overlayTop, this.view.overlayLeft + width, this.view.overlayTop + height );
    // The returned height leaves out 4 pixels of the overlap, giving callers the interior band to
    // centre items in.
    return bubbleBottom - 4;
  }

  /**
   * Starts a stroke only when there is no path or the current one is empty, so repeated calls
   * during a stroke do not move its start. pathOpen is cleared to mark the fresh start.
   */
  protected void startPath( int startX, int startY ) {
    if ( this.view.drawPath == null || this.view.drawPath.isEmpty() ) {
      if ( this.view.drawPath == null ) {
        this.view.drawPath = new Path();
      }
      this.view.drawPath.moveTo( startX, startY );
      this.view.lastX = startX;
      this.view.lastY = startY;
      this.view.pathOpen = false;
    }
  }

  protected abstract boolean handleToolOne( int i, int i2 );

  protected abstract boolean handleToolThree( int i, int i2 );

  protected abstract boolean handleToolTwo( int i, int i2 );

  /**
   * Extends the stroke with a quadratic curve that uses the last point as its control point. It
   * sets clipRect to the union of squares of half-size strokeWidth around the start, last and end
   * points. endY is subtracted from every y to move the clip into the target bitmap's coordinates,
   * and startX and startPos are not used. Example: strokeWidth 5, end at (100, 300) and offset 50
   * give an end square of 95..105 by 245..255.
   */
  protected void updateQuadPath( int startX, int startPos, int endY, int endX, int endPos ) {
    this.view.clipRect.set( this.view.startX - this.view.strokeWidth, ( this.view.startY - endY ) - this.view.strokeWidth, this.view.startX + this.view.strokeWidth, ( this.view.startY - endY ) + this.view.strokeWidth );
    this.view.drawPath.quadTo( this.view.lastX, this.view.lastY, endX, endPos );
    this.view.clipRect.union( this.view.lastX - this.view.strokeWidth, ( this.view.lastY - endY ) - this.view.strokeWidth, this.view.lastX + this.view.strokeWidth, ( this.view.lastY - endY ) + this.view.strokeWidth );
    this.view.clipRect.union( endX - this.view.strokeWidth, ( endPos - endY ) - this.view.strokeWidth, endX + this.view.strokeWidth, ( endPos - endY ) + this.view.strokeWidth );
  }

  /**
   * Must run before any drawing or touch handling. It records the orientation, creates the shared
   * paints, clip rect and path, looks up both buttons from rootView and sizes iconRects one slot
   * larger than PALETTE. When parent is null, the rootView already on the view is used, so it must
   * have been set earlier. The setup hooks then run in a fixed order, and the buttons start
   * disabled.
   */
  public void initViews( View parent, boolean hideNinePatch ) {
    this.view.orientation = this.view.mContext.getResources().getConfiguration().orientation;
    this.view.screenDirection = this.view.orientation;
    if ( parent != null ) {
      this.view.rootView = parent;
    }
    this.view.lastTabState = hideNinePatch;
    this.view.textPaint = new Paint();
    this.view.textPaint.setAntiAlias( true );
    this.view.paintThird = new Paint();
    this.view.paintThird.setTextAlign( Paint.Align.RIGHT );
    this.view.paintThird.setAntiAlias( true );
    this.view.clipRect = new Rect();
    this.view.drawPath = new Path();
    // The toolbar is 56 scaled units high, 84 pixels at scaleX 1.5; layout, touch and overlay
    // positions are all measured from it.
    this.view.bottomHeight = ( int ) ( 56.0d * ImeGlobals.scaleX );
    this.view.lastSelectedIndex = -1;
    this.view.leftButton = ( Button ) this.view.rootView.findViewById( R.id.mm_left_button );
    if ( this.view.leftButton != null ) {
      this.view.leftButton.setText( ImeMultiMediaActivity.strings[9] );
    }
    this.view.rightButton = ( Button ) this.view.rootView.findViewById( R.id.rightbt );
    this.view.iconRects = new Rect[this.view.PALETTE.length + 1];
    // An existing fitter and nine-patch are kept, so a second call to initViews does not replace
    // them.
    if ( this.view.callbackState == null ) {
      this.view.callbackState = new ImageFitter();
    }
    if ( this.view.ninePatch == null ) {
      this.view.ninePatch = BitmapFactory.decodeResource( this.view.getResources(), R.drawable.graf_nine_patch );
    }
    initLabels();
    initIcons();
    initPaint();
    setupTabs();
    applyBackground();
    setupListeners();
    initFeatures();
    // While canvasRect is still null, setBtnEnable skips the toolbar redraw, so this call only
    // sets the buttons.
    setBtnEnable( false );
  }

  public abstract void clickTab2();

  /**
   * Skips null and already recycled bitmaps, so calling it twice on the same bitmap does nothing
   * the second time.
   */
  protected final void recycleBitmap( Bitmap bmp ) {
    if ( bmp != null && !bmp.isRecycled() ) {
      bmp.recycle();
      System.gc();
    }
  }

  /**
   * Draws a hint above a toolbar button: an arrow and a faint label drawn into a square bitmap of
   * 100 scaled units, bitmapA for corner 1 and bitmapB otherwise, then painted centred on the
   * button's x. It also sets previewTop, which drawHint uses to keep its text above these hints.
   */
  protected final void drawCorner( Canvas canvas, Rect btnRect, int whichCorner ) {
    int hintSize = ( int ) ( 15.0f * ImeGlobals.scaleX );
    int spotSize = ( int ) ( 100.0f * ImeGlobals.scaleX );
    Bitmap cornerBmp;
    Canvas cornerCanvas;
    if ( whichCorner == 1 ) {
      if ( this.view.bitmapA != null && !this.view.bitmapA.isRecycled() ) {
        clearBitmap( this.view.bitmapA, this.view.canvasA, new Rect( 0, 0, this.view.bitmapA.getWidth(), this.view.bitmapA.getHeight() ), false );
      } else if ( this.view.bitmapA == null || this.view.bitmapA.isRecycled() ) {
        this.view.bitmapA = Bitmap.createBitmap( spotSize, spotSize, Bitmap.Config.ARGB_8888 );
        this.view.canvasA = new Canvas( this.view.bitmapA );
      }
      cornerBmp = this.view.bitmapA;
      cornerCanvas = this.view.canvasA;
    } else {
      if ( this.view.bitmapB != null && !this.view.bitmapB.isRecycled() ) {
        clearBitmap( this.view.bitmapB, this.view.canvasB, new Rect( 0, 0, this.view.bitmapB.getWidth(), this.view.bitmapB.getHeight() ), false );
      } else if ( this.view.bitmapB == null || this.view.bitmapB.isRecycled() ) {
        this.view.bitmapB = Bitmap.createBitmap( spotSize, spotSize, Bitmap.Config.ARGB_8888 );
        this.view.canvasB = new Canvas( this.view.bitmapB );
      }
      cornerBmp = this.view.bitmapB;
      cornerCanvas = this.view.canvasB;
    }
    this.view.textPaint.setTextSize( hintSize );
    this.view.textPaint.setAntiAlias( true );
    this.view.textPaint.setColor( -16777216 );
    this.view.textPaint.setAlpha( 255 );
    this.view.textPaint.setStyle( Paint.Style.FILL );
    Bitmap arrowBmp = BitmapFactory.decodeResource( this.view.getResources(), R.drawable.graf_arrow );
    if ( whichCorner == 1 ) {
      // Left hint: the arrow's right edge sits at the bitmap's horizontal centre on the bottom
      // edge, and the label is left-aligned 10 scaled units above the arrow.
      cornerCanvas.drawBitmap( arrowBmp, ( cornerBmp.getWidth() / 2 ) - arrowBmp.getWidth(), cornerBmp.getHeight() - arrowBmp.getHeight(), this.view.textPaint );
      this.view.textPaint.setTextAlign( Paint.Align.LEFT );
      this.view.textPaint.setAlpha( 50 );
      cornerCanvas.drawText( ImeMultiMediaActivity.strings[GrafView.LEFT_HINT_INDEX], 0.0f, ( cornerBmp.getHeight() - arrowBmp.getHeight() ) - ( 10.0f * ImeGlobals.scaleX ), this.view.textPaint );
    } else {
      int iconLeft = cornerBmp.getWidth() / 2;
      int iconTop = cornerBmp.getHeight() - arrowBmp.getHeight();
      // mirrored arrow for the right-hand hint
      Matrix iconMatrix = new Matrix();
      // Translating and then pre-scaling x by -1 mirrors the arrow. Translating by iconLeft plus
      // the arrow width makes the flipped image start at iconLeft.
      iconMatrix.setTranslate( iconLeft + arrowBmp.getWidth(), iconTop );
      iconMatrix.preScale( -1.0f, 1.0f );
      cornerCanvas.drawBitmap( arrowBmp, iconMatrix, this.view.textPaint );
      this.view.textPaint.setTextAlign( Paint.Align.RIGHT );
      this.view.textPaint.setAlpha( 50 );
      // Right hint text is right-aligned at the bitmap's right edge, mirroring the left layout.
      cornerCanvas.drawText( ImeMultiMediaActivity.strings[GrafView.RIGHT_HINT_INDEX], cornerBmp.getWidth(), ( cornerBmp.getHeight() - arrowBmp.getHeight() ) - ( 10.0f * ImeGlobals.scaleX ), this.view.textPaint );
      this.view.textPaint.setTextAlign( Paint.Align.LEFT );
    }
    this.view.textPaint.setAlpha( 255 );
    // previewTop places the hint bitmap directly above the toolbar.
    this.view.previewTop = ( this.view.getHeight() - this.view.bottomHeight ) - cornerBmp.getHeight();
    canvas.drawBitmap( cornerBmp, ( ( btnRect.left + ( btnRect.width() / 2 ) ) - ( cornerBmp.getWidth() / 2 ) ), this.view.previewTop, this.view.textPaint );
    // Only the decoded arrow is recycled; the corner bitmap is kept for the next call.
    arrowBmp.recycle();
  }

  /**
   * Besides enabling or disabling the view, it dims an ImageView to alpha 128 or greys a
   * TextView's text when disabled. A Button is a TextView, so buttons get the text-colour change.
   */
  public final void setViewEnabled( View view, boolean enabled ) {
    if ( view != null ) {
      view.setEnabled( enabled );
      if ( view instanceof ImageView ) {
        ( ( ImageView ) view ).setAlpha( enabled ? 255 : 128 );
      } else if ( view instanceof TextView ) {
        ( ( TextView ) view ).setTextColor( enabled ? -1 : -10065557 );
      }
    }
  }

  /**
   * Limits the width to 320 pixels when ImeGlobals.isFullKeyboard is set and to 480 otherwise,
   * keeping the aspect ratio. Example: 1000x750 with a 480 limit gives scale 0.48 and a 480x360
   * result. Bitmaps already within the limit come back as the same object, so a caller that
   * recycles the source should check that the result is a different object.
   */
  protected final Bitmap scaleBitmap( Bitmap source ) {
    int maxWidth = ImeGlobals.isFullKeyboard ? 320 : 480;
    if ( source.getWidth() > maxWidth ) {
      float scale = ( float ) maxWidth / source.getWidth();
      int newHeight = ( int ) ( source.getHeight() * scale );
      if ( newHeight < 1 ) {
        newHeight = 1;
      }
      return Bitmap.createScaledBitmap( source, ( int ) ( source.getWidth() * scale ), newHeight, true );
    }
    return source;
  }

  /**
   * Draws the banner centred horizontally near the top, but only while it is shown and
   * lastTabState is false. It records bannerRect for handleOverlayTouch, and because bannerRect is
   * not cleared later, that handler also checks bannerShown.
   */
  protected final void drawPreviewBanner( Canvas canvas ) {
    if ( this.view.bannerShown && this.view.bannerBitmap != null && !this.view.bannerBitmap.isRecycled() && !this.view.lastTabState ) {
      int padLeft = ( ImeGlobals.keyPosX - this.view.bannerBitmap.getWidth() ) / 2;
      int padTop = ( int ) ( 6.666666666666667d * ImeGlobals.scaleX );
      canvas.drawBitmap( this.view.bannerBitmap, padLeft, padTop, ( Paint ) null );
      this.view.bannerRect = new Rect( padLeft, padTop, this.view.bannerBitmap.getWidth() + padLeft, this.view.bannerBitmap.getHeight() + padTop );
    }
  }

  /**
   * Repaints the whole toolbar bitmap with iconIds.length evenly spaced buttons and draws the
   * pressed background behind selectedTool; pass -1 for none. It refreshes bottomRects with each
   * button's hit area in toolbar-local coordinates. A button with no icon gets an empty rect,
   * which contains no point, and bottomRects must be at least as long as iconIds.
   */
  public void drawToolbar( int selectedTool ) {
    int iconSize = getIconSize();
    int labelHeight = getLabelHeight();
    // The free width after padding and icons is split into two gaps per button. Example: keyPosX
    // 480, padding 0 and five icons of 76 give (480-380)/10 = 10.
    int availWidth = ( ImeGlobals.keyPosX - ( this.sidePadding * 2 ) ) - ( this.view.iconIds.length * iconSize );
    int btnGap = availWidth / ( this.view.iconIds.length * 2 );
    if ( this.view.bottomBitmap == null || this.view.bottomBitmap.isRecycled() ) {
      this.view.bottomBitmap = Bitmap.createBitmap( ImeGlobals.keyPosX, this.view.bottomHeight, Bitmap.Config.ARGB_8888 );
      this.view.bottomCanvas = new Canvas( this.view.bottomBitmap );
    } else {
      clearBitmap( this.view.bottomBitmap, this.view.bottomCanvas, new Rect( 0, 0, this.view.bottomBitmap.getWidth(), this.view.bottomBitmap.getHeight() ), false );
    }
    int btnLeft = this.sidePadding;
    this.view.buttonTop = ( this.view.bottomHeight / 2 ) - ( iconSize / 2 );
    for ( int i = 0; i < this.view.iconIds.length; i++ ) {
      int iconLeft = btnLeft + btnGap;
      // The pressed button keeps its plain icon; other buttons switch to getIconBitmap, which uses
      // colorArray on larger screens.
      Bitmap drawingIcon = getIconBitmapPlain( i );
      if ( selectedTool == i ) {
        Bitmap pressedBmp = BitmapFactory.decodeResource( this.view.getResources(), R.drawable.graf_pressed_bg );
        NinePatch pressedBg = new NinePatch( pressedBmp, pressedBmp.getNinePatchChunk(), null );
        pressedBg.draw( this.view.bottomCanvas, new Rect( iconLeft, this.view.buttonTop, iconLeft + iconSize, this.view.buttonTop + iconSize ), null );
      } else {
        drawingIcon = getIconBitmap( i );
      }
      if ( drawingIcon != null ) {
        int iconTop = ( this.view.bottomHeight / 2 ) - ( drawingIcon.getHeight() / 2 );
        int iconLeftAdj = iconLeft + ( ( iconSize - drawingIcon.getWidth() ) / 2 );
        if ( this.showLabels ) {
          // With labels, the icon is raised to leave room for the text below it.
          iconTop -= ( iconSize - labelHeight ) / 2;
        }
        if ( !canDrawPixel( i, selectedTool, this.view.textPaint ) && !isSmallScreen() ) {
          drawingIcon = drawingIcon.extractAlpha();
        }
        // Disabled tools draw at alpha 125 with a lighter label colour, except on small screens.
        if ( isToolEnabled( i ) || isSmallScreen() ) {
          this.view.paintThird.setColor( -10131860 );
        } else {
          this.view.textPaint.setAlpha( 125 );
          this.view.paintThird.setColor( -6974059 );
        }
        // On small screens, the alpha-mask icons of unpressed buttons take the text paint's
        // colour, with different defaults for enabled and disabled tools.
        if ( selectedTool != i && isSmallScreen() && this.tintEnabled ) {
          int tintColor = isToolEnabled( i ) ? GrafView.DEFAULT_PEN_COLOR : GrafView.DEFAULT_BG_COLOR;
          this.view.textPaint.setColor( tintColor );
        }
        this.view.bottomCanvas.drawBitmap( drawingIcon, iconLeftAdj, iconTop, this.view.textPaint );
        if ( this.showLabels ) {
          this.view.paintThird.setTextAlign( Paint.Align.CENTER );
          this.view.paintThird.setTextSize( ( float ) ( 12.0d * ImeGlobals.scaleX ) );
          int labelY = ( int ) ( ( ( this.view.bottomHeight / 2 ) - ( iconSize / 2 ) ) + labelHeight + this.view.paintThird.getTextSize() );
          this.view.bottomCanvas.drawText( this.view.nameArray[i], iconLeft + ( iconSize / 2 ), labelY, this.view.paintThird );
        }
        // Alpha and tint permission are restored after each icon so the next button starts from
        // the same state; the tint colour itself is not restored.
        this.view.textPaint.setAlpha( 255 );
        this.tintEnabled = true;
        // The hit area spans the button plus both gaps and runs from buttonTop to the bar's
        // bottom. It is relative to the toolbar top, so handleToolbarTouch subtracts the toolbar
        // offset before testing.
        this.view.bottomRects[i] = new Rect( iconLeft - btnGap, this.view.buttonTop, iconLeft + iconSize + btnGap, this.view.bottomHeight );
      } else {
        this.view.bottomRects[i] = new Rect( 0, 0, 0, 0 );
      }
      btnLeft = iconLeft + btnGap + iconSize;
    }
  }

  /**
   * Opens the colour popup. PALETTE is drawn as two rows of filled squares, the current or chosen
   * colour is outlined, and iconRects gets the hit areas, which are published with actionMode 1.
   * With selectedColor -1, the square matching paintMain's colour is outlined. A row break happens
   * after every PALETTE.length / 2 entries.
   */
  public final void drawColorPalette( int selectedColor ) {
    int itemWidth = ( int ) ( 23.333333333333332d * ImeGlobals.scaleX );
    int gap = ( int ) ( 21.0f * ImeGlobals.scaleX );
    // The width equals one row of PALETTE.length / 2 cells, each gap + square + gap. Example: 12
    // colours, gap 31 and square 35 at scaleX 1.5 give 372 + 210 = 582.
    int panelWidth = ( gap * this.view.PALETTE.length ) + ( ( this.view.PALETTE.length * itemWidth ) / 2 );
    int panelHeight = ( int ) ( 100.0d * ImeGlobals.scaleX );
    createBottomCanvas( panelWidth, panelHeight );
    int bubbleHeight = drawBubble( panelWidth, panelHeight );
    // The vertical space is split into three equal gaps around the two rows.
    int gapV = ( bubbleHeight - ( itemWidth * 2 ) ) / 3;
    int curX = this.view.overlayLeft;
    this.paint.setAntiAlias( true );
    int curY = gapV;
    for ( int i = 0; i < this.view.PALETTE.length; i++ ) {
      curX += gap;
      int colorVal = Integer.valueOf( this.view.PALETTE[i] ).intValue();
      this.paint.setColor( colorVal );
      this.paint.setStyle( Paint.Style.FILL );
      this.view.overlayCanvas.drawRect( curX, curY, curX + itemWidth, curY + itemWidth, this.paint );
      boolean active = ( selectedColor == -1 && colorVal == this.view.paintMain.getColor() ) || selectedColor == i;
      if ( active ) {
        this.paint.setColor( -12348194 );
        this.paint.setStyle( Paint.Style.STROKE );
        this.paint.setStrokeWidth( ImeGlobals.scaleX * 3.0f );
        RectF border = new RectF( curX, curY, curX + itemWidth, curY + itemWidth );
        // Top-row hit rects extend a full gap up and half a gap down, and bottom-row rects extend
        // half a gap up and a full gap down, so the two rows meet exactly without overlapping.
        if ( i < this.view.PALETTE.length / 2 ) {
          this.view.highlightRect = new Rect( curX - gap, ( this.view.overlayTop + curY ) - gapV, ( curX + itemWidth ) + gap, ( gapV / 2 ) + curY + itemWidth + this.view.overlayTop );
        } else {
          this.view.highlightRect = new Rect( curX - gap, ( this.view.overlayTop + curY ) - ( gapV / 2 ), ( curX + itemWidth ) + gap, curY + gapV + itemWidth + this.view.overlayTop );
        }
        this.view.overlayCanvas.drawRoundRect( border, 3.0f, 3.0f, this.paint );
      }
      if ( i < this.view.PALETTE.length / 2 ) {
        this.view.iconRects[i] = new Rect( curX - gap, ( this.view.overlayTop + curY ) - gapV, ( curX + itemWidth ) + gap, ( gapV / 2 ) + curY + itemWidth + this.view.overlayTop );
      } else {
        this.view.iconRects[i] = new Rect( curX - gap, ( this.view.overlayTop + curY ) - ( gapV / 2 ), ( curX + itemWidth ) + gap, curY + gapV + itemWidth + this.view.overlayTop );
      }
      curX += itemWidth + gap;
      // the palette is laid out in two rows
      if ( ( i + 1 ) % ( this.view.PALETTE.length / 2 ) == 0 ) {
        // Moving down by one gap plus one square and back to the popup's left edge starts the
        // second row.
        curY += gapV + itemWidth;
        curX = this.view.overlayLeft;
      }
    }
    // actionMode 1 routes taps in this popup to handleToolOne on release and to onToolItem while
    // pressing.
    this.view.actionMode = 1;
    this.view.dirty = true;
    this.view.rectArray = this.view.iconRects;
  }

  /**
   * Builds a touch target larger than the drawn thumb. It runs from one thumb height above yPos to
   * two below, clamped to the canvas, and from one and a half thumb widths left of keyPosX to the
   * right edge. Example: thumb 20x40, yPos 100, canvas 600 and keyPosX 480 give the rect (450, 60,
   * 480, 180).
   */
  protected Rect computeScrollRect( int yPos ) {
    int top = yPos - this.view.scrollThumb.getHeight();
    if ( top < 0 ) {
      top = 0;
    }
    int bottom = ( yPos + this.view.scrollThumb.getHeight() ) + this.view.scrollThumb.getHeight();
    if ( bottom > this.view.canvasRect.height() ) {
      bottom = this.view.canvasRect.height();
    }
    int scrollRight = ImeGlobals.keyPosX - this.view.scrollThumb.getWidth();
    int scrollRight2 = scrollRight - ( this.view.scrollThumb.getWidth() / 2 );
    return new Rect( scrollRight2, top, ImeGlobals.keyPosX, bottom );
  }

  /**
   * On larger screens it returns the colorArray resource for the index, or null when that id is 0.
   * On small screens it returns the iconIds resource reduced to its alpha mask so drawToolbar can
   * tint it.
   */
  protected Bitmap getIconBitmap( int index ) {
    Bitmap icon = null;
    if ( !isSmallScreen() ) {
      int resId = Integer.valueOf( this.view.colorArray[index] ).intValue();
      if ( resId != 0 ) {
        return BitmapFactory.decodeResource( this.view.getResources(), resId );
      }
      return null;
    }
    int resId2 = Integer.valueOf( this.view.iconIds[index] ).intValue();
    if ( resId2 != 0 ) {
      icon = BitmapFactory.decodeResource( this.view.getResources(), resId2 );
      icon = icon.extractAlpha();
    }
    return icon;
  }

  /**
   * Decodes the iconIds entry unchanged; id 0 means no icon and gives null.
   */
  protected Bitmap getIconBitmapPlain( int i ) {
    Bitmap icon;
    int resId = Integer.valueOf( this.view.iconIds[i] ).intValue();
    if ( resId != 0 ) {
      icon = BitmapFactory.decodeResource( this.view.getResources(), resId );
    } else {
      icon = null;
    }
    return icon;
  }

  protected void setScrollOffset( int yPos ) {
    this.scrollPos = yPos;
  }

  protected abstract void onToolItem( int idx );

  protected abstract void onMenuItemA( int idx );

  protected abstract void onMenuItemB( int idx );

  /**
   * drawColorPicker uses this to choose the highlighted row when no row is being touched.
   */
  protected abstract boolean isItemChecked( int work );

  /**
   * drawColorPicker casts each result to Float and uses it as a circle diameter.
   */
  protected abstract Object getItemValue( int i );

  /**
   * Sets canvasRect to the full key width and the height from computeMaxHeight, and creates
   * bottomRegion once from the current view height. It then redraws the toolbar and rebuilds the
   * cache bitmap when it is missing, recycled or of a different height. Both flags are unused
   * here, and bottomRegion keeps the height seen on the first call.
   */
  protected void layoutPanel( boolean rebuildCache, boolean refreshPalette ) {
    this.view.canvasRect = new Rect( 0, 0, ImeGlobals.keyPosX, computeMaxHeight() );
    if ( this.view.bottomRegion == null ) {
      this.view.bottomRegion = new Rect( 0, this.view.getHeight() - this.view.bottomHeight, ImeGlobals.keyPosX, this.view.getHeight() );
    }
    drawToolbar( -1 );
    if ( this.view.mainBitmap == null || this.view.mainBitmap.isRecycled() || this.view.mainBitmap.getHeight() != this.view.canvasRect.height() ) {
      createCacheBitmap();
    }
  }

  protected abstract void refresh( boolean z, boolean z2 );

  /**
   * Builds a JPEG share intent with a file URI, using altSharePath when useAltPath is set, and
   * counts the share in mmLog. It does not start the intent.
   */
  public Intent getMmIntent() {
    Intent intent = new Intent();
    intent.setAction( "android.intent.action.SEND" );
    intent.setType( "image/jpeg" );
    intent.putExtra( "android.intent.extra.STREAM", Uri.parse( new StringBuilder().append( "file://" ).append( this.view.useAltPath ? this.view.altSharePath : this.view.sharePath ).toString() ) );
    ImeMultiMediaActivity.mmLog.incrementShort( GrafView.STAT_SHARE );
    return intent;
  }

  protected boolean onCancel() {
    cancelOrSave();
    return true;
  }

  protected void onCancelUpload() {
  }

  /**
   * Saves through the subclass and, in mode 1, starts an upload of the saved path. The first
   * saveToFile flag is true only when the upgrade status is not 3 and either z is false or the
   * right button was clicked; z true from another button passes false. Mode 2 resets uploadState
   * to 0. Other modes just return the path, which may be null.
   */
  public String onCompelet( int clickedId, byte mode, boolean z ) {
    this.view.lastButtonId = clickedId;
    if ( clickedId != R.id.rightbt ) {
      ImeMultiMediaActivity.mmLog.incrementShort( GrafView.STAT_COMPLETE );
    }
    String path = saveToFile( ImeGlobals.upgradeStatus != 3 && ( !z || clickedId == R.id.rightbt ), z, null );
    boolean hasImage = this.view.sourceBitmap != null && !this.view.sourceBitmap.isRecycled();
    if ( path != null && mode == 1 ) {
      byte uploadType = GrafView.UPLOAD_TYPE;
      this.view.uploadTask = new MediaUpload( this.view, ( ImeMultiMediaActivity ) this.view.getContext(), uploadType, path, hasImage );
      // MediaUpload holds a static context, which is set here when missing before connecting.
      if ( MediaUpload.isContextMissing() ) {
        MediaUpload.setContext( this.view.getContext() );
      }
      this.view.uploadTask.connect();
      return path;
    }
    if ( mode == 2 ) {
      this.view.uploadState = 0;
    }
    return path;
  }

  public void onConfigChanged( Configuration configuration ) {
    // Only flags that a direction check is needed; nothing is re-laid out here.
    this.view.needsDirectionCheck = true;
  }

  /**
   * On teardown, temp files are removed when uploadState is 0 and hasPicPath is set; otherwise
   * cancelOrSave chooses between deleting and saving. Resources are then released, and the hint
   * flag is persisted if it was not set yet.
   */
  public void onDestory() {
    if ( this.view.uploadState == 0 && this.view.hasPicPath ) {
      deleteTempFiles();
    } else {
      cancelOrSave();
    }
    onReleaseResources();
    if ( !isFlagSet() ) {
      saveFlag( true );
    }
  }

  protected boolean onKeyDown( int keyCode, KeyEvent event ) {
    return false;
  }

  /**
   * Stores the absolute x and y distances from the last point in view.scaleX and scaleY. The move
   * is forwarded only when either distance exceeds ImeGlobals.keyStyle, which filters jitter.
   * Example: with threshold 5, a move of 3 by 4 is ignored and a move of 6 by 0 is forwarded.
   */
  protected final void checkMoveThreshold( int touchId, int moveX, int moveY ) {
    this.view.scaleX = Math.abs( moveX - this.view.lastX );
    this.view.scaleY = Math.abs( moveY - this.view.lastY );
    if ( this.view.scaleX > ImeGlobals.keyStyle || this.view.scaleY > ImeGlobals.keyStyle ) {
      onDragMove( touchId, moveX, moveY );
    }
  }

  protected void resize( int size ) {
  }

  /**
   * Begins a new stroke with a zero-length curve, so the path is non-empty at once and startPath,
   * which acts only on an empty path, leaves it alone. The clip is a square of half-size
   * strokeWidth around the point, shifted up by startOffsetY into the target bitmap's coordinates.
   */
  protected final void startPathAt( int startX, int startY, int startOffsetY ) {
    this.view.drawPath = new Path();
    this.view.drawPath.moveTo( startX, startY );
    this.view.drawPath.quadTo( startX, startY, startX, startY );
    this.view.startX = startX;
    this.view.startY = startY;
    this.view.clipRect.set( startX - this.view.strokeWidth, ( startY - startOffsetY ) - this.view.strokeWidth, startX + this.view.strokeWidth, ( startY - startOffsetY ) + this.view.strokeWidth );
  }

  /**
   * initViews calls this and drawBottomBar calls resetBackground; both set the same drawable here
   * but can be overridden separately.
   */
  protected void applyBackground() {
    this.view.setBackgroundResource( R.drawable.graf_panel_bg );
  }

  protected void resetBackground() {
    this.view.setBackgroundResource( R.drawable.graf_panel_bg );
  }

  protected int getLabelHeight() {
    // About 33 scaled units, 50 pixels at scaleX 1.5; drawToolbar uses it to place labels under
    // icons.
    return ( int ) ( 33.333333333333336d * ImeGlobals.scaleX );
  }

  protected int getIconSize() {
    // 51 units with labels and 40 without, which is 76 or 60 pixels at scaleX 1.5.
    return ( int ) ( ( this.showLabels ? 51.0f : 40.0f ) * ImeGlobals.scaleX );
  }

  /**
   * Returns the height left for the drawing canvas. When the button bar is visible, bottomOffset
   * is set and it differs from the activity's rectBottom, the visible-frame top, bottomOffset, the
   * title and button bars and the toolbar are subtracted from ImeGlobals.viewHeight. Otherwise the
   * result is the view height minus the toolbar, which is also the fallback when the result is
   * negative.
   */
  protected int computeMaxHeight() {
    RelativeLayout titleBar = ( RelativeLayout ) this.view.rootView.findViewById( R.id.graf_title_bar );
    LinearLayout buttonBar = ( LinearLayout ) this.view.rootView.findViewById( R.id.graf_button_bar );
    Rect visibleFrame = new Rect();
    this.view.getWindowVisibleDisplayFrame( visibleFrame );
    int maxHeight;
    if ( buttonBar != null && buttonBar.getVisibility() == 0 && this.view.bottomOffset != -1 && ( ( ImeMultiMediaActivity ) this.view.mContext ).rectBottom != this.view.bottomOffset ) {
      maxHeight = ImeGlobals.viewHeight - visibleFrame.top - this.view.bottomOffset - titleBar.getHeight() - buttonBar.getHeight() - this.view.bottomHeight;
    } else {
      maxHeight = this.view.getHeight() - this.view.bottomHeight;
    }
    return maxHeight < 0 ? this.view.getHeight() - this.view.bottomHeight : maxHeight;
  }

  protected void onCancelTap() {
    deleteTempFiles();
  }

  protected void onConfirm() {
    // The two layout hooks run in this order before the buttons are set from canConfirm.
    onFirstLayout();
    onSecondLayout();
    setBtnEnable( this.view.canConfirm );
  }

  /**
   * Lists two choices, or three when a fitted result exists, and uses the view itself as the click
   * listener, so the view gets the chosen index. The dialog is kept in confirmDialog, and any open
   * popup is closed.
   */
  protected final void showPickerDialog() {
    String[] items;
    AlertDialog.Builder builder = new AlertDialog.Builder( this.view.mContext );
    builder.setTitle( ImeMultiMediaActivity.strings[19] );
    if ( this.view.hasResult ) {
      items = new String[3];
    } else {
      items = new String[2];
    }
    items[0] = ImeMultiMediaActivity.strings[20];
    items[1] = ImeMultiMediaActivity.strings[21];
    if ( this.view.hasResult ) {
      items[2] = ImeMultiMediaActivity.strings[22];
    }
    ArrayAdapter<String> arrayadapter = new ArrayAdapter<>( this.view.mContext, android.R.layout.select_dialog_item, items );
    builder.setAdapter( arrayadapter, this.view );
    this.view.confirmDialog = builder.create();
    this.view.confirmDialog.show();
    resetSelection( true );
  }

  protected void onLayoutChanged() {
  }

  /**
   * Drops the loaded image and clears both state flags. If hasContent reports content, it disables
   * the buttons and deletes all temp files; otherwise it deletes only the save file. The canvas is
   * then redrawn.
   */
  public final void reset() {
    recycleMainBitmap();
    this.view.hasResult = false;
    this.view.hasSource = false;
    if ( this.view.sourceBitmap != null && !this.view.sourceBitmap.isRecycled() ) {
      this.view.sourceBitmap.recycle();
      this.view.sourceBitmap = null;
    }
    if ( hasContent() ) {
      setBtnEnable( false );
      deleteTempFiles();
    } else {
      deleteTempFile();
    }
    this.view.invalidate( this.view.canvasRect );
  }

  /**
   * Deletes only the file at savePath; any exception, including one from a null path, is
   * swallowed.
   */
  protected final void deleteTempFile() {
    try {
      File file = new File( this.view.savePath );
      file.delete();
    } catch ( Exception e ) {
    }
  }

  /**
   * editingLocked stops drawHint, and lastTabState keeps drawPreviewBanner from drawing the
   * banner.
   */
  protected final void lockEditing() {
    this.view.editingLocked = true;
    this.view.lastTabState = true;
  }

  /**
   * Deletes the temp, save and state files when their paths are set, then clears canConfirm. With
   * the state file gone, readSavedOrientation returns -1 next time. Any exception is swallowed.
   */
  protected final void deleteTempFiles() {
    try {
      if ( this.view.tempPath != null ) {
        File prevFile = new File( this.view.tempPath );
        if ( prevFile.exists() ) {
          prevFile.delete();
        }
      }
      if ( this.view.savePath != null ) {
        File saveFile = new File( this.view.savePath );
        if ( saveFile.exists() ) {
          saveFile.delete();
        }
      }
      if ( this.view.statePath != null ) {
        File stateFile = new File( this.view.statePath );
        if ( stateFile.exists() ) {
          stateFile.delete();
        }
      }
      this.view.canConfirm = false;
    } catch ( Exception e ) {
    }
  }

  protected boolean readFlag() {
    return ImeMultiMediaActivity.mmLog.readByte( GrafView.FLAG_KEY ) != 0;
  }

  /**
   * Creates a black round-capped stroke paint with round joins; its width is not set here.
   */
  protected void initPaint() {
    this.view.paintSecondary = new Paint();
    this.view.paintSecondary.setStyle( Paint.Style.STROKE );
    this.view.paintSecondary.setAntiAlias( true );
    this.view.paintSecondary.setColor( -16777216 );
    this.view.paintSecondary.setStrokeCap( Paint.Cap.ROUND );
    this.view.paintSecondary.setStrokeJoin( Paint.Join.ROUND );
  }

  protected boolean isSmallScreen() {
    // A scale factor of 1 or less counts as a small screen, which switches drawToolbar to tinted
    // alpha-mask icons.
    return ImeGlobals.scaleX <= 1.0f;
  }

  /**
   * Reads the first int from statePath and returns -1 when the file is missing, unreadable or too
   * short. statePath must be non-null, because a File is built from it before any check.
   */
  protected final int readSavedOrientation() {
    File tempFile = new File( this.view.statePath );
    int orientation = -1;
    if ( tempFile.exists() ) {
      try {
        DataInputStream dis = new DataInputStream( new FileInputStream( tempFile ) );
        try {
          orientation = dis.readInt();
        } catch ( IOException e ) {
        } finally {
          closeQuietly( dis );
        }
      } catch ( FileNotFoundException e2 ) {
      }
    }
    return orientation;
  }

  /**
   * Allocates a bitmap and canvas the size of the canvas area. With zero or negative size it does
   * nothing, and the previous cache stays as it was.
   */
  protected void createCacheBitmap() {
    int width = this.view.canvasRect.width();
    int height = this.view.canvasRect.height();
    if ( width > 0 && height > 0 ) {
      this.view.mainBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
      this.view.mainCanvas = new Canvas( this.view.mainBitmap );
    }
  }

  /**
   * Deletes the temp files when confirming is possible and the banner is showing; in every other
   * case it hands over to the subclass save.
   */
  public final void cancelOrSave() {
    if ( this.view.canConfirm && this.view.bannerShown ) {
      deleteTempFiles();
    } else {
      save();
    }
  }

  public final void refreshButton() {
    // Enables the buttons exactly when hasContent returns false.
    setBtnEnable( !hasContent() );
  }

  /**
   * The reference is kept; drawToolbar allocates a new bitmap next time because it checks
   * isRecycled.
   */
  public void recycleBottomBitmap() {
    if ( this.view.bottomBitmap != null && !this.view.bottomBitmap.isRecycled() ) {
      this.view.bottomBitmap.recycle();
    }
  }

  protected abstract void save();

  /**
   * rightButton must have been found in initViews, while leftButton may be absent. The toolbar is
   * redrawn only after layout has set canvasRect.
   */
  protected void setBtnEnable( Boolean chk ) {
    this.view.rightButton.setEnabled( chk.booleanValue() );
    if ( this.view.leftButton != null ) {
      setViewEnabled( this.view.leftButton, chk.booleanValue() );
    }
    if ( this.view.canvasRect != null ) {
      refreshToolbar();
    }
  }

  public abstract void onStateReset();

  /**
   * True when no popup is open or when the touched tool differs from the last one acted on;
   * tapping the same tool while its popup is open gives false.
   */
  protected final boolean isSelectionStale() {
    return this.view.overlayRect == null || this.view.selectedIndex != this.view.lastSelectedIndex;
  }

  protected final void refreshToolbar() {
    drawToolbar( -1 );
    // postInvalidate lets this be called off the UI thread.
    this.view.postInvalidate();
  }

  public boolean isFlagSet() {
    return readFlag();
  }

  /**
   * Frees both corner hint bitmaps and sets the flag, but only when bitmapA is still live.
   */
  protected final void recycleHints() {
    if ( this.view.bitmapA != null && !this.view.bitmapA.isRecycled() ) {
      recycleBitmap( this.view.bitmapA );
      recycleBitmap( this.view.bitmapB );
      saveFlag( true );
    }
  }

  /**
   * checkMoveThreshold calls this only after a move passes the keyStyle threshold.
   */
  protected abstract void onDragMove( int touchId, int moveX, int moveY );

  /**
   * Handles the banner first. A touch inside the banner is consumed, and on release (action 1,
   * ACTION_UP) it hides the banner, sets lastTabState so the banner stays hidden and runs
   * onConfirm. Any touch elsewhere while the banner is showing dismisses it and calls onCancelTap,
   * which deletes the temp files, but that touch is not consumed.
   */
  protected final boolean handleOverlayTouch( MotionEvent event ) {
    int action = event.getAction();
    int ex = ( int ) event.getX();
    int ey = ( int ) event.getY();
    if ( this.view.bannerShown && this.view.bannerRect != null && this.view.bannerRect.contains( ex, ey ) ) {
      if ( action == 1 ) {
        this.view.bannerShown = false;
        this.view.lastTabState = true;
        onConfirm();
        this.view.invalidate( this.view.canvasRect );
      }
      return true;
    }
    if ( this.view.bannerShown ) {
      this.view.bannerShown = false;
      this.view.lastTabState = true;
      this.view.invalidate( this.view.canvasRect );
      onCancelTap();
    }
    return false;
  }

  protected abstract void onActionFour();

  protected abstract void onActionThree();

  protected abstract void onActionTwoB();

  protected abstract boolean hasContent();

  protected abstract void onReleaseResources();

  protected abstract void setupTabs();

  protected abstract void setupListeners();

  protected abstract void initFeatures();

  protected abstract void initIcons();

  protected abstract void initLabels();

  protected abstract void onFirstLayout();

  protected abstract void onSecondLayout();

  protected abstract RectF getClipRect();

  protected abstract void onCleanup();

  protected abstract void onActionZero();

  protected abstract void onActionOne();

  /**
   * Routes touches inside an open popup. On release it calls the handler for actionMode 1, 2 or 3,
   * and a handler returning true ends processing. Otherwise the popup closes if resetPending is
   * still set, and the toolbar plus popup area is redrawn, so a handler that clears resetPending
   * keeps the popup open. Any touch outside an open popup closes it and is not consumed.
   */
  protected final boolean handleBottomTouch( MotionEvent event ) {
    int action = event.getAction();
    int tx = ( int ) event.getX();
    int ty = ( int ) event.getY();
    if ( this.view.actionMode != -1 && this.view.overlayRect != null && this.view.overlayRect.contains( tx, ty ) ) {
      if ( action == 1 ) {
        this.view.resetPending = true;
        switch ( this.view.actionMode ) {
          case 1:
            if ( handleToolOne( tx, ty ) ) {
              return true;
            }
            break;
          case 2:
            if ( handleToolTwo( tx, ty ) ) {
              return true;
            }
            break;
          case 3:
            if ( handleToolThree( tx, ty ) ) {
              return true;
            }
            break;
        }
        if ( this.view.resetPending ) {
          resetSelection( true );
        }
        Rect redrawArea = new Rect( this.view.bottomRegion.left, this.view.bottomRegion.top, this.view.bottomRegion.right, this.view.bottomRegion.bottom );
        if ( this.view.overlayRect != null ) {
          redrawArea.union( this.view.overlayRect );
        }
        this.view.invalidate( redrawArea );
        return true;
      }
      if ( action == 0 || action == 2 ) {
        // Down and move events inside the highlighted item are skipped, so the same item is not
        // selected again on every move.
        if ( this.view.rectArray != null && this.view.highlightRect != null && !this.view.highlightRect.contains( tx, ty ) ) {
          int itemIdx = indexOfRectAt( this.view.rectArray, tx, ty );
          if ( itemIdx == -1 ) {
            return true;
          }
          // Mode 1 calls onToolItem, mode 2 calls onMenuItemB, mode 3 calls onMenuItemA, and mode
          // 0 does nothing.
          switch ( this.view.actionMode ) {
            case 0:
              break;
            case 1:
              onToolItem( itemIdx );
              break;
            case 2:
              onMenuItemB( itemIdx );
              return true;
            case 3:
              onMenuItemA( itemIdx );
              return true;
            default:
              return true;
          }
        }
        return true;
      }
      return true;
    }
    if ( this.view.actionMode != -1 ) {
      resetSelection( true );
    }
    if ( this.view.actionMode != -1 && this.view.overlayRect != null && this.view.overlayRect.contains( tx, ty ) ) {
      resetSelection( true );
    }
    return false;
  }

  /**
   * Tracks press, drag and release on the toolbar strip, computing selectedIndex for every event
   * from the point shifted into toolbar-local coordinates. A down on an enabled button draws it
   * pressed, and dragging off the pressed button closes state through resetSelection. Releasing on
   * the pressed button runs the action for its index. It reads view.lastTouchY but does not set
   * it, and returns true only when lastTouchY is in the toolbar and bottomPressed is set.
   */
  protected final boolean handleToolbarTouch( MotionEvent event ) {
    int action = event.getAction();
    int x = ( int ) event.getX();
    int y = ( int ) event.getY();
    this.view.selectedIndex = indexOfRectAt( this.view.bottomRects, x, y - ( this.view.getHeight() - this.view.bottomHeight ) );
    if ( y > this.view.getHeight() - this.view.bottomHeight ) {
      if ( action == 0 ) {
        // Runs before the index checks, so even a press on a gap or a disabled button resets the
        // stroke when clearOnTouch is set.
        if ( this.view.drawPath != null && this.clearOnTouch ) {
          this.view.drawPath.reset();
        }
        this.view.bottomPressed = true;
        if ( this.view.selectedIndex == -1 ) {
          return true;
        }
        if ( !isToolEnabled( this.view.selectedIndex ) ) {
          return true;
        }
        this.view.pressedRect = this.view.bottomRects[this.view.selectedIndex];
        drawToolbar( this.view.selectedIndex );
        this.view.invalidate( this.view.bottomRegion );
      } else if ( action == 2 ) {
        if ( this.view.lastTouchY > this.view.getHeight() - this.view.bottomHeight && this.view.pressedRect != null && !this.view.pressedRect.contains( x, y - ( this.view.getHeight() - this.view.bottomHeight ) ) && action == 2 ) {
          resetSelection( true );
          this.view.invalidate( this.view.bottomRegion );
        }
      } else if ( this.view.lastTouchY > this.view.getHeight() - this.view.bottomHeight && action == 1 ) {
        if ( this.view.pressedRect != null && !this.view.pressedRect.contains( x, y - ( this.view.getHeight() - this.view.bottomHeight ) ) ) {
          drawToolbar( -1 );
          this.view.pressedRect = null;
          this.view.invalidate( this.view.bottomRegion );
        } else if ( this.view.pressedRect != null && this.view.pressedRect.contains( x, y - ( this.view.getHeight() - this.view.bottomHeight ) ) ) {
          this.view.selectedIndex = indexOfRectAt( this.view.bottomRects, x, y - ( this.view.getHeight() - this.view.bottomHeight ) );
          this.view.bottomTapped = true;
          Rect redrawArea = new Rect( this.view.bottomRegion.left, this.view.bottomRegion.top, this.view.bottomRegion.right, this.view.bottomRegion.bottom );
          if ( this.view.selectedIndex == -1 ) {
            return true;
          }
          if ( !isToolEnabled( this.view.selectedIndex ) ) {
            return true;
          }
          // Index 2 calls onActionFour and index 3 calls onActionThree. Only index 0 also resets
          // the selection here; the other actions may open popups that must stay visible.
          switch ( this.view.selectedIndex ) {
            case 0:
              onActionZero();
              resetSelection( true );
              break;
            case 1:
              onActionOne();
              break;
            case 2:
              onActionFour();
              break;
            case 3:
              onActionThree();
              break;
            case 4:
              onActionTwoB();
              break;
          }
          // Stored so isSelectionStale can recognise a repeat tap on the same tool.
          this.view.lastSelectedIndex = this.view.selectedIndex;
          // An action hook that clears bottomTapped gets a full view redraw instead of only the
          // toolbar-and-popup area.
          if ( this.view.bottomTapped ) {
            if ( this.view.overlayRect != null ) {
              redrawArea.union( this.view.overlayRect );
            }
            this.view.invalidate( redrawArea );
          } else {
            this.view.invalidate();
          }
        }
      }
      if ( this.view.lastTouchY > this.view.getHeight() - this.view.bottomHeight && this.view.bottomPressed ) {
        return true;
      }
      return false;
    }
    // A touch above the toolbar while a button looks pressed and no popup is open clears the
    // pressed look.
    if ( this.view.pressedRect != null && this.view.actionMode == -1 ) {
      drawToolbar( -1 );
      this.view.pressedRect = null;
      this.view.invalidate( this.view.bottomRegion );
      return false;
    }
    return false;
  }

  /**
   * Only a down event does anything, and once the flag is set it acts only while editing is
   * unlocked and fromSource is 1. On the first such touch the corner hint bitmaps are freed and
   * the flag is persisted. When fromSource is 1, editing is locked, which also hides the guide
   * hint. It returns false on every path, so the touch continues to other handlers.
   */
  protected boolean handleDownTouch( MotionEvent event ) {
    if ( ( isFlagSet() && ( this.view.editingLocked || this.view.fromSource != 1 ) ) || event.getAction() != 0 ) {
      return false;
    }
    if ( !isFlagSet() ) {
      recycleBitmap( this.view.bitmapA );
      recycleBitmap( this.view.bitmapB );
      saveFlag( true );
    }
    if ( !this.view.editingLocked && this.view.fromSource == 1 ) {
      lockEditing();
    }
    this.view.invalidate( this.view.canvasRect );
    return false;
  }

  /**
   * Lets the user drag the scroll thumb. A down on the thumb's enlarged rect starts a drag and
   * closes any popup. A move clamps the thumb into the track, converts its position into a content
   * offset and redraws the old and new thumb areas. A release rebuilds the touch rect, and events
   * are consumed only while starting or during a drag.
   */
  protected boolean handleScrollTouch( MotionEvent event ) {
    int action = event.getAction();
    int ex = ( int ) event.getX();
    int ey = ( int ) event.getY();
    switch ( action ) {
      case 0:
        if ( this.view.scrollThumbRect != null && this.view.scrollThumbRect.contains( ex, ey ) ) {
          if ( this.view.overlayRect != null ) {
            resetSelection( true );
          }
          this.view.scrollDragging = true;
          return true;
        }
        return false;
      case 1:
        if ( this.view.scrollDragging ) {
          this.view.scrollThumbRect = computeScrollRect( this.view.scrollY );
          this.view.scrollDragging = false;
          return true;
        }
        return false;
      case 2:
        if ( this.view.scrollDragging ) {
          this.view.scrollY = ey;
          if ( this.view.scrollY + this.view.scrollThumb.getHeight() > this.view.canvasRect.height() ) {
            this.view.scrollY = this.view.canvasRect.height() - this.view.scrollThumb.getHeight();
          } else if ( this.view.scrollY < 0 ) {
            this.view.scrollY = 0;
          }
          // The thumb's share of the track maps onto contentHeight. Example: canvas 600, thumb 40
          // and y 280 give ratio 0.5, which is offset 500 for contentHeight 1000.
          float ratio = this.view.scrollY / ( ( float ) this.view.canvasRect.height() - this.view.scrollThumb.getHeight() );
          int drawOffset = ( int ) ( this.view.contentHeight * ratio );
          Rect redrawArea = new Rect( ImeGlobals.keyPosX - this.view.scrollThumb.getWidth(), this.view.scrollY, ImeGlobals.keyPosX, this.view.scrollY + this.view.scrollThumb.getHeight() );
          // The union with the previous thumb position erases the old thumb, and the top is
          // widened by one scaled unit to cover its edge.
          redrawArea.union( ImeGlobals.keyPosX - this.view.scrollThumb.getWidth(), this.view.lastScrollY, ImeGlobals.keyPosX, this.view.lastScrollY + this.view.scrollThumb.getHeight() );
          redrawArea.top = ( int ) ( redrawArea.top - ( 1.0f * ImeGlobals.scaleX ) );
          // redraw only after a noticeable move or near either end of the track
          if ( Math.abs( this.view.scrollY - this.view.lastScrollY ) <= ImeGlobals.keyStyle && this.view.scrollY >= this.view.scrollThumb.getHeight() && this.view.scrollY <= this.view.canvasRect.height() - ( this.view.scrollThumb.getHeight() * 2 ) ) {
            return true;
          }
          // lastScrollY changes only when a redraw happens, so small moves add up until together
          // they pass keyStyle.
          setScrollOffset( drawOffset );
          this.view.invalidate( redrawArea );
          this.view.lastScrollY = this.view.scrollY;
          return true;
        }
        return false;
      default:
        return false;
    }
  }

  protected abstract boolean onTouchStart( MotionEvent event );

  protected abstract boolean onTouchEnd( MotionEvent event );
}
