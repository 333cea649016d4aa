/*
 * Records the first touch point and the latest move point of a single pointer, and tests whether
 * the gesture has travelled far enough on either axis to count as a swipe. Pointer numbers passed
 * in are 1-based.
 */
package com.baidu.input.ime;

import android.graphics.Point;
import android.view.MotionEvent;

public class TouchTracker {
	
	protected Point[] startPoints;
	protected Point[] endPoints;
	public int maxPointers;
	public int pointerCount;
	public int pointerLimit = 1;
	public int action;
	public boolean hasMoved;

	public TouchTracker() {
		startPoints = new Point[1];
		startPoints[0] = new Point();
		endPoints = new Point[1];
		endPoints[0] = new Point();
		reset();
	}

	/**
	 * Valid pointer numbers run from 1 to pointerLimit inclusive.
	 */
	public final boolean isPointerOutOfRange(int pointer) {
		return pointer > pointerLimit || pointer <= 0;
	}

	public final Point getStartPoint(int pointer) {
		if (startPoints != null && startPoints.length >= pointer && pointer > 0) {
			return startPoints[pointer - 1];
		}
		return null;
	}

	public final Point getEndPoint(int pointer) {
		if (endPoints != null && endPoints.length >= pointer && pointer > 0) {
			return endPoints[pointer - 1];
		}
		return null;
	}
	
	/**
	 * Counts only while action holds ACTION_MOVE, and each axis is checked alone. For example,
	 * threshold 20 with start (10,10) and end (35,12) gives an x distance of 25 and returns true.
	 */
	public final boolean isSwipeGesture(int threshold) {
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 1; i <= Math.min(pointerLimit, maxPointers); i++) {
				int xDiff = Math.abs(getStartPoint(i).x - getEndPoint(i).x);
				int yDiff = Math.abs(getStartPoint(i).y - getEndPoint(i).y);
				if (xDiff >= threshold) {
					return true;
				} else if (yDiff >= threshold) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts a gesture: stores the down point and resets the move flag and both pointer counts to
	 * one pointer.
	 */
	public void onTouchDown(MotionEvent e) {
		action = e.getAction();
		startPoints[0].x = (int) e.getX();
		startPoints[0].y = (int) e.getY();
		hasMoved = false;
		pointerCount = 1;
		maxPointers = 1;
	}	
	
	public void onTouchMove(MotionEvent e) {
		endPoints[0].x = (int) e.getX();
		endPoints[0].y = (int) e.getY();
	}

    public final void reset() {
    	if (startPoints != null && endPoints != null) {
			for (int i = 0; i < startPoints.length; i++) {
				if (startPoints[i] != null && endPoints[i] != null) {
					startPoints[i].x = 0;
					startPoints[i].y = 0;
					endPoints[i].x = 0;
					endPoints[i].y = 0;
				}
			}
		}
		this.hasMoved = false;
		this.action = 0;
		this.pointerCount = 0;
	}
}
