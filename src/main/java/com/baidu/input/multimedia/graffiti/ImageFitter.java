/*
 * Works out how to draw a bitmap rotated by a right angle inside a box. computeFitSize shrinks the
 * rotated size to fit while keeping the aspect ratio, and computeMatrix turns that size into a
 * scale, a rotation and a centering translation.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

public class ImageFitter {
  /**
   * Sides are swapped at 90 and 270 so the fit uses the shown shape. Example: a 400x200 bitmap in
   * a 100x100 box at 0 has ratio 2, above the box's 1, so it becomes 100x50; an image that already
   * fits keeps its size.
   */
  private Rect computeFitSize(Bitmap bitmap, Integer width,
      Integer height, int orientation) {
    if (bitmap == null) {
      return null;
    }
    int maxWidth = width.intValue();
    int maxHeight = height.intValue();

    int newWidth;
    int newHeight;

    if (orientation % 180 == 0) {
      newWidth = bitmap.getWidth();
      newHeight = bitmap.getHeight();
    } else {
      newHeight = bitmap.getWidth();
      newWidth = bitmap.getHeight();
    }

    if (newWidth > maxWidth || newHeight > maxHeight) {
      float newSize =
          newWidth / (float)(newHeight);
      float final_size = (float) maxWidth / (float) maxHeight;
      
      if (final_size < newSize) {
        maxHeight = (int) (maxWidth / newSize);
        // A height that would round to 0 is held at 1, with the width set to the ratio.
        if (maxHeight < 1) {
          maxWidth = (int) newSize;
          maxHeight = 1;
        }
        newWidth = maxWidth;
        newHeight = maxHeight;
      } else {
        maxWidth = (int) (maxHeight * newSize);
        if (maxWidth < 1) {
          newHeight = (int) (1 / newSize);
          newWidth = 1;
        } else {
          newWidth = maxWidth;
          newHeight = maxHeight;
        }
      }
    }
    
    return new Rect(0, 0, newWidth, newHeight);
  }

  public final Matrix computeMatrix(Bitmap bitmap, Integer width, Integer height,
      int orientation) {
    Rect rect = computeFitSize(bitmap, width, height, orientation);

    if (rect == null) {
      return null;
    }

    int newWidth = rect.width();
    int newHeight = rect.height();

    Matrix matrix = new Matrix();
    float f = newWidth;
    float f2;

    if (orientation % 180 == 0) {
      f2 = bitmap.getWidth();
    } else {
      f2 = bitmap.getHeight();
    }

    // The scale is the fitted width over whichever source side ends up horizontal, and the same
    // factor is used on both axes.
    f /= f2;
    matrix.postScale(f, f);
    matrix.postRotate(orientation);

    // Rotation about the origin moves the image into negative coordinates, so rotated cases add
    // the fitted size back. At 90 it spans x from -newWidth to 0, and adding width/2 + newWidth/2
    // centers it.
    switch (orientation) {
      case 0:
        matrix.postTranslate(width.intValue() / 2 - newWidth / 2, height
            .intValue() / 2 - newHeight / 2);
        break;
      case 90:
        matrix.postTranslate(width.intValue() / 2 + newWidth / 2, height
            .intValue() / 2 - newHeight / 2);
        break;
      case 180:
        matrix.postTranslate(width.intValue() / 2 + newWidth / 2, height
            .intValue() / 2 + newHeight / 2);
        break;
      case 270:
        matrix.postTranslate(width.intValue() / 2 - newWidth / 2, height
            .intValue() / 2 + newHeight / 2);
        break;
      default:
        // other angles are left without centering
        break;
    }

    return matrix;
  }
}
