/*
 * Voice input view for the input method: it draws a prompt box, runs iFlytek dictation between
 * start and stop, and maps flings to actions on resultText. The constructor creates the recognizer
 * and one SpeechController, which it shares with the InputController and GestureListener. destory
 * releases the recognizer and calls listener.onClose, so setIFlyListener must run before it.
 */
package solvavo.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import solvavo.InputController;
import solvavo.SoundPlayer;
import solvavo.GestureListener;
import solvavo.activity.BoyVoiceSelect;

import com.baidu.Speaker;
import com.baidu.input.ImeService;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

public class BoyIFlyView extends View {
	public SpeechController controller;
	public InputController inputController;
	private SpeechRecognizer recognizer;
	private InitListener mInitListener = new InitCallback(this);
	private RecognizerListener recognizerListener = new RecognizerCallback(this);
	StringBuffer resultBuffer;
	public String resultText;
	ImeService imeService;
	IFlyListener listener;
	public GestureListener hoverListener;
	SoundPlayer touchHelper;

	private Paint paint;
	private int screenWidth;
	private int screenHeight;
	private Bitmap hintBitmap;
	private int textSize = 0;

	public BoyIFlyView(ImeService imeService) {
		super(imeService);
		this.imeService = imeService;
		this.paint = new Paint();
		this.resultBuffer = new StringBuffer();
		screenWidth = getScreenWidth(this.imeService);
		screenHeight = getScreenHeight(this.imeService);
		// Displays up to 800 px tall get 30 px text and taller ones 40 px; a 1280 px display gets
		// 40.
		if (screenHeight <= 800) {
			this.textSize = 30;
		} else {
			this.textSize = 40;
		}
		hintBitmap = BitmapFactory.decodeResource(this.imeService.getResources(), R.array.sp_scheme_files);
		SpeechUtility.createUtility(this.imeService, SpeechConstant.APPID + "=YOUR_APP_ID");
		this.recognizer = SpeechRecognizer.createRecognizer(this.imeService, this.mInitListener);
		// The same controller goes to both helpers and the fling methods, so all of them work on
		// one speech task.
		this.controller = new SpeechController(this, this.imeService, this);
		this.inputController = new InputController(this.imeService, controller, false);
		this.hoverListener = new GestureListener(imeService, controller);
		this.setOnHoverListener(hoverListener);
		this.touchHelper = new SoundPlayer(this.imeService);
		this.setOnTouchListener(new TouchListener(this));
	}

	public void destory() {
		listener.onClose(true);
		// Guarded in case the recognizer was not created; cancel ends any session before destroy
		// releases it.
		if (this.recognizer != null) {
			this.recognizer.cancel();
			this.recognizer.destroy();
		}
		if (ImeService.rotorEnabled && !imeService.editStateSent) {
			imeService.sendSolvavoEditState(false);
		}
	}

	public void downFling() {
		if (controller.flyListener != null) {
			controller.speechTask.stop();
			controller.speechTask.destory();
			if (controller.flyListener != null) {
				controller.flyListener.onClose(true);
			}
			Speaker.speakText(imeService, imeService.getString(2131230927), 0);
		}
	}

	public int getPointX() {
		return screenWidth / 8;
	}

	public int getPointY() {
		return screenHeight / 2;
	}

	public int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		return height;
	}

	public int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}

	/**
	 * Height of the prompt box drawn in onDraw: on a 1280 px display, 1280/4*3 = 960 minus 640
	 * gives 320.
	 */
	public int getViewHeight() {
		return (screenHeight / 4 * 3 - getPointY());
	}

	/**
	 * Width of the same box: on a 720 px display, 720/8*7 = 630 minus 90 gives 540.
	 */
	public int getViewWidth() {
		return (screenWidth / 8 * 7 - getPointX());
	}

	public void leftFling() {
		if (controller.flyListener != null) {
			// resultText must not be null here, which holds once start has run; clearing it
			// afterwards means a second left fling sends nothing.
			if (!resultText.equals("")) {
				controller.flyListener.onResult(resultText);
				resultText = "";
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.paint.setAlpha(50);
		Rect rect = new Rect(getPointX(), getPointY(), screenWidth / 8 * 7, screenHeight / 4 * 3);
		this.paint.setColor(Color.BLACK);
		canvas.drawRect(rect, this.paint);
		this.paint.setColor(Color.WHITE);
		this.paint.setTextSize(this.textSize);

		// The text is centred by estimating its width as character count times text size: 4
		// characters at size 40 put it 80 px left of centre. Its baseline sits one text size above
		// the box bottom.
		canvas.drawText("请您说话", (float) ((screenWidth / 2) - "请您说话".length() * this.paint.getTextSize() / 2f),
				(float) (screenHeight / 4 * 3 - this.paint.getTextSize()), this.paint);
		// The hint bitmap is centred horizontally, with its bottom edge two text sizes plus 10 px
		// above the box bottom.
		canvas.drawBitmap(hintBitmap, (float) (screenWidth / 2 - hintBitmap.getWidth() / 2),
				(float) (screenHeight / 4 * 3 - this.paint.getTextSize() * 2 - 10 - hintBitmap.getHeight()), this.paint);
	}

	public void rightFling() {
		Speaker.speakText(imeService, resultText, 0);
	}

	public void setIFlyListener(IFlyListener listener) {
		this.listener = listener;
		controller.setIFlyListener(listener);
	}

	public void start() {
		this.resultText = "";
		this.resultBuffer.setLength(0);
		// Only ACCENT follows the stored type; any type other than 1, including a missing setting,
		// gives mandarin.
		recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		SharedPreferences settings = imeService.getSharedPreferences(BoyVoiceSelect.LANGUAGE_PREFS, Activity.MODE_PRIVATE);
		int type = settings.getInt("type", 0);
		switch (type) {
		case 0:
			recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
			break;
		case 1:
			recognizer.setParameter(SpeechConstant.ACCENT, "cantonese");
			break;
		default:
			recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
			break;
		}
		recognizer.setParameter(SpeechConstant.DOMAIN, "iat");
		if (null != recognizer) {
			// A non-zero return code means listening did not start, and it is reported only by a
			// toast.
			int ret = recognizer.startListening(this.recognizerListener);
			if (ret != 0) {
				Toast.makeText(this.imeService, "听写失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void stop() {
		if (null != recognizer) {
			recognizer.stopListening();
		}
	}

	public void upFling() {
		// Restarts the controller's speech task; it is the counterpart of downFling.
		controller.speechTask.start();
	}
}
