/*
 * Startup work that measures how far each punctuation glyph sits off-centre when drawn and stores
 * the offsets in ImeGlobals.keyWidthBase and keyWidths. It then creates the shared BitmapLoader if
 * there is none, raises a feature counter up to a cap, and passes the candidate manager's id for
 * hintText to that loader.
 */
package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public final class GlyphWidthTask extends BaseWorkerTask {
  private Context appContext;
  
  public GlyphWidthTask(Context context) {
    super(null, (byte) 0);
    appContext = context.getApplicationContext();
  }
  
  //--------------------------------------------------------------------------
  private final short measureGlyphOffset(char c, Canvas canvas, Bitmap bmp, Paint paint, int bounds, int[] pixels) {
    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    canvas.drawText(String.valueOf(c), bounds>>1, bounds, paint);
    bmp.getPixels(pixels, 0, bounds, 0, 0, bounds, bounds);
    int min = bounds;
    int max = 0;
    for (int i=0; i<bounds*bounds; ++i) {
      if (pixels[i] != 0) {
        final int x = i%bounds;
        if (x < min) min = x;
        if (x > max) max = x;
      }
    }
    return (max > min) ? (short) ((bounds - max - min) >> 1) : 0;
  }
  
  private final void buildGlyphTables() {
    // 标点位移数据 相对宽度为１/2时的偏移
    short[] ptr = com.baidu.input.pub.ImeGlobals.punctCodes;
    short[] keyWidth = new short[ptr.length];
    
    // One 32×32 bitmap, its 1024-entry (32×32) pixel buffer, the canvas and the paint are reused
    // for every glyph, and the text size equals the bitmap side.
    Bitmap glyphBmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_4444);
    int[] pixels = new int[1024];
    Canvas mCanvas = new Canvas();
    mCanvas.setBitmap(glyphBmp);
    Paint glyphPaint = new Paint();
    glyphPaint.setTextAlign(Paint.Align.CENTER);
    glyphPaint.setTextSize(32);
    // The full-width comma's offset becomes the base value, stored apart from the per-code table.
    com.baidu.input.pub.ImeGlobals.keyWidthBase = measureGlyphOffset('\uff0c', mCanvas, glyphBmp, glyphPaint, 32, pixels);
    for (int j=0; j<keyWidth.length; j++) {
      keyWidth[j] = measureGlyphOffset((char) com.baidu.input.pub.ImeGlobals.punctCodes[j], mCanvas, glyphBmp, glyphPaint, 32, pixels);
    }
    com.baidu.input.pub.ImeGlobals.keyWidths = keyWidth;
  }
  
  //--------------------------------------------------------------------------
  @Override
  protected final void execute() {
    buildGlyphTables();
    if (com.baidu.input.pub.ImeGlobals.cloudHelper == null)
      com.baidu.input.pub.ImeGlobals.cloudHelper = new BitmapLoader(appContext);
    // Byte 1888 of featureFlags is incremented only while it is below 3, and only when lastKeyCode
    // is at least 8 and the application info has flag bit 0x40000 set.
    if (com.baidu.input.pub.ImeGlobals.lastKeyCode >= 8 &&
        com.baidu.input.pub.ImeGlobals.featureFlags.readByte(1888) < 3 &&
        (appContext.getApplicationInfo().flags & 0x40000) != 0) {
      com.baidu.input.pub.ImeGlobals.featureFlags.incrementByteSaturating(1888);
    }
    // The context is released once its last use in this task is done.
    appContext = null;
    if (com.baidu.input.pub.ImeGlobals.hintText != null && com.baidu.input.pub.ImeGlobals.candidateManager != null) {
      int bgid = com.baidu.input.pub.ImeGlobals.candidateManager.recordWord(com.baidu.input.pub.ImeGlobals.hintText);
      if (com.baidu.input.pub.ImeGlobals.cloudHelper != null) {
        com.baidu.input.pub.ImeGlobals.cloudHelper.setBackgroundId(bgid);
      }
    }
  }
}
