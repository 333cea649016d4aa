package solvavo.views;

import android.widget.Toast;

import com.iflytek.cloud.InitListener;

/**
 * Reports a dictation engine that failed to start.
 */
public class InitCallback implements InitListener {
	private BoyIFlyView view;

	public InitCallback(BoyIFlyView view) {
		this.view = view;
	}

	@Override
	public void onInit(int code) {
		if (code != 0) {
			Toast.makeText(view.getContext(), "初始化失败，错误码：" + code, Toast.LENGTH_SHORT).show();
		}
	}
}
