package solvavo.views;

import android.view.MotionEvent;
import android.view.View;

import solvavo.GestureRecognizer;

/**
 * Feeds the touches on the dictation view to its speech controller's gestures.
 */
public class TouchListener implements View.OnTouchListener {
	private GestureRecognizer recognizer;

	public TouchListener(BoyIFlyView view) {
		recognizer = new GestureRecognizer(view.getContext(), view.controller, false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return recognizer.onTouchEvent(event);
	}
}
