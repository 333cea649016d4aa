/*
 * Tracks the start and end positions of up to two touch pointers. onTouchDown splits the packed
 * action into its pointer index and action code, folds down and pointer-down into 0 and up and
 * pointer-up into 1, and records both start points. onTouchMove keeps the end points current. The
 * second point is kept only while two pointers are down and is zero otherwise.
 */
package com.baidu.input.ime;

import android.graphics.Point;
import android.view.MotionEvent;

public final class TwoFingerTracker
  extends TouchTracker
{
  public TwoFingerTracker()
  {
    this.pointerLimit = 2;
    this.startPoints = new Point[2];
    this.endPoints = new Point[2];
    for (int i = 0; i < this.pointerLimit; i++)
    {
      this.startPoints[i] = new Point();
      this.endPoints[i] = new Point();
    }
    reset();
  }
  
  @Override
  public final void onTouchDown(MotionEvent event)
  {
    this.action = event.getAction();
    // Bits 0xFF00 hold the pointer index, so pointerCount is index + 1. A second finger going down
    // gives 0x105, so pointerCount is 2 and the action becomes 0.
    this.pointerCount = (((0xFF00 & this.action) >> 8) + 1);
    this.action &= 0xFF;
    switch (this.action)
    {
    case 0: 
    case 5: 
      this.action = 0;
      break;
    case 1: 
    case 6: 
      this.action = 1;
    }
    // hasMoved is true when more than one pointer is down at this event.
    this.maxPointers = event.getPointerCount();
    this.hasMoved = (this.maxPointers > 1);
    this.startPoints[0].x = ((int)event.getX());
    this.startPoints[0].y = ((int)event.getY());
    // With a single pointer, the second start point is 0, 0.
    this.startPoints[1].x = (this.hasMoved ? (int)event.getX(1) : 0);
    this.startPoints[1].y = (this.hasMoved ? (int)event.getY(1) : 0);
  }
  
  @Override
  public void onTouchMove(MotionEvent event)
  {
    int action = event.getAction() & 0xFF;
    int pointerIndex = (event.getAction() & 0xFF00) >> 8;
    // Both end points follow the fingers only in a gesture that began with two pointers and still
    // has them.
    if (this.hasMoved && (event.getPointerCount() > 1))
    {
      if ((action != 1) && (action != 6))
      {
        this.endPoints[0].x = ((int)event.getX());
        this.endPoints[0].y = ((int)event.getY());
        this.endPoints[1].x = ((int)event.getX(1));
        this.endPoints[1].y = ((int)event.getY(1));
        return;
      }
      // one pointer went up: keep the position of the one still down
      if (pointerIndex == 0)
      {
        this.endPoints[0].x = ((int)event.getX(1));
        this.endPoints[0].y = ((int)event.getY(1));
      }
      else
      {
        this.endPoints[0].x = ((int)event.getX());
        this.endPoints[0].y = ((int)event.getY());
      }
      this.endPoints[1].x = 0;
      this.endPoints[1].y = 0;
    }
    else
    {
      this.endPoints[0].x = ((int)event.getX());
      this.endPoints[0].y = ((int)event.getY());
      this.endPoints[1].x = 0;
      this.endPoints[1].y = 0;
    }
  }
}
