package solvavo.views;

import android.view.MotionEvent;

import solvavo.GestureRecognizer;

import com.baidu.input.ImeService;

/**
 * Turns the flings on the dictation view into its commands: up starts listening, down closes,
 * left delivers the result and right reads it out.
 */
public class SpeechController extends GestureRecognizer.GestureListener {
	BoyIFlyView view;
	ImeService imeService;
	/** The dictation session: start, stop and destory. */
	public BoyIFlyView speechTask;
	public IFlyListener flyListener;

	public SpeechController(BoyIFlyView view, ImeService imeService, BoyIFlyView speechTask) {
		this.view = view;
		this.imeService = imeService;
		this.speechTask = speechTask;
	}

	public void setIFlyListener(IFlyListener listener) {
		this.flyListener = listener;
	}

	/**
	 * The direction is the axis the finger moved further along.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int pointerCount) {
		float deltaX = e2.getX() - e1.getX();
		float deltaY = e2.getY() - e1.getY();
		if (Math.abs(deltaY) > Math.abs(deltaX)) {
			if (deltaY < 0) {
				view.upFling();
			} else {
				view.downFling();
			}
		} else if (deltaX < 0) {
			view.leftFling();
		} else {
			view.rightFling();
		}
		return true;
	}
}
