/*
 * Holds one drawn path with its color and width. At construction it computes a redraw rectangle:
 * the exact path bounds grown by twice the stroke width, clamped to 0 on the left and top and to
 * ImeGlobals.keyPosX on the right, with the bottom unclamped.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.baidu.input.pub.ImeGlobals;

public class GraffitiStroke {
  protected Path path;
  protected int color;
  protected float size;
  protected RectF paddedBounds;
  protected RectF pathBounds;
  protected Rect clipRect;

  public GraffitiStroke(Path path, int color, float width, Rect clipRect) {
    this.path = path;
    this.color = color;
    size = width;
    this.clipRect = clipRect;
    inflateBounds();
  }

  private void inflateBounds() {
    pathBounds = new RectF();
    path.computeBounds(pathBounds, true);
    paddedBounds = new RectF(pathBounds);

    // Example: width 3 gives a margin of 6, and a path whose left edge is 4 gets left 0 because 4
    // - 6 is below 0.
    float size = this.size * 2.0f;
    float newLeft = paddedBounds.left - size;

    if (newLeft >= 0) {
      paddedBounds.left -= size;
    } else {
      paddedBounds.left = 0.0f;
    }

    if (paddedBounds.right + size < ImeGlobals.keyPosX) {
      paddedBounds.right += size;
    } else {
      paddedBounds.right = ImeGlobals.keyPosX;
    }

    if (paddedBounds.top - size >= 0) {
      paddedBounds.top -= size;
    } else {
      paddedBounds.top = 0.0f;
    }

    paddedBounds.bottom += size;
  }

  public final int getColor() {
    return color;
  }

  public final Path getPath() {
    return path;
  }

  public final float getSize() {
    return size;
  }

  /**
   * Returns the padded rectangle itself, not the raw path bounds.
   */
  public final RectF getBounds() {
    return paddedBounds;
  }
}
