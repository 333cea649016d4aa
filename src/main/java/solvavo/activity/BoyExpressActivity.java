package solvavo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.input.ImeService;
import com.baidu.input.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Emoji grid whose taps append keys to a pending buffer; nothing reaches the editor until
 * flushInput commits the buffer.
 */
public class BoyExpressActivity extends Activity implements OnClickListener, OnItemClickListener {
	private Handler mHandler;
	GridView gridView;
	ArrayList keys = new ArrayList();
	ArrayList values = new ArrayList();
	private EmojiAdapter adapter;

	private Button confirmButton;
	private Button cancelButton;

	SharedPreferences preferences;

	private StringBuffer pendingText = new StringBuffer();
	private boolean sendEnter = false;
	/** The running input method that receives the text; null once flushed. */
	private ImeService imeService = ImeService.getInstance();

	public int[] emojiIcons = {
			2130837518, 2130837519, 2130837520, 2130837521, 2130837522, 2130837523, 2130837524, 2130837525,
			2130837526, 2130837527, 2130837528, 2130837529, 2130837530, 2130837531, 2130837532, 2130837533, 2130837534,
			2130837535, 2130837536, 2130837537, 2130837538, 2130837539, 2130837540, 2130837541, 2130837542, 2130837543,
			2130837544, 2130837545, 2130837546, 2130837547, 2130837548, 2130837549, 2130837550, 2130837551, 2130837552,
			2130837553, 2130837554, 2130837555, 2130837556, 2130837557, 2130837558, 2130837559, 2130837560, 2130837561,
			2130837562, 2130837563, 2130837564, 2130837565, 2130837566, 2130837567, 2130837568, 2130837569, 2130837570,
			2130837571, 2130837572, 2130837573, 2130837574, 2130837575, 2130837576, 2130837577, 2130837578, 2130837579,
			2130837580, 2130837581, 2130837582, 2130837583, 2130837584, 2130837585, 2130837586, 2130837587, 2130837588,
			2130837589, 2130837590, 2130837591, 2130837592, 2130837593, 2130837594, 2130837595, 2130837596, 2130837597,
			2130837598, 2130837599, 2130837600, 2130837601, 2130837602, 2130837603, 2130837604, 2130837605, 2130837606,
			2130837607, 2130837608, 2130837609, 2130837610, 2130837611, 2130837612, 2130837613, 2130837614, 2130837615,
			2130837616, 2130837617,
	};

	// Commits the collected text to the IME, optionally sends Enter, then clears the shared state.
	final void flushInput() {
		// Enter is sent only after non-empty text is committed, so Confirm with nothing tapped
		// sends no Enter.
		if (!TextUtils.isEmpty(pendingText.toString())) {
			// The commit uses imeService before it is nulled below, so the reset must stay after
			// this call or the text is lost.
			imeService.imeController.commitText(pendingText.toString());
			pendingText.setLength(0);
			if (sendEnter) {
				imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
			}
		}
		// This reset runs even when nothing was committed, so later taps append nothing.
		imeService = null;
	}

	/**
	 * The guide covers turning on send-on-Enter in chat apps, which the Confirm path relies on
	 * since it follows the text with Enter.
	 */
	final void showUsageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("'发送内容'功能使用方法");
		builder.setMessage("1.微信开启方法：首页进入我的选项卡，选择设置，进入聊天，找到回车键发送消息，复选框，将其选中即可。\n" +
				" QQ开启方法：首页左上角点击账号和设置，左下角找到设置，然后找到辅助功能，找到回车键发送消息，复选框，将其选中即可。");
		builder.setPositiveButton("知道了", new UsageOkListener(this));
		builder.setNegativeButton("不再提醒", new UsageCancelListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads a GBK, tab-separated table. Rows with fewer than two fields are skipped and extra
	 * fields ignored. keys and values are added together, so equal indices stay paired. Both lists
	 * are cleared first, so a reload replaces rather than appends.
	 */
	private void loadKeyValueTable(int resId) {
		try {
			values.clear();
			keys.clear();
			InputStream inputStream = this.getResources().openRawResource(resId);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "gbk"));
			String str = null;
			while ((str = bufferedReader.readLine()) != null) {
				String[] strs = str.split("\t");
				if (strs.length > 1) {
					keys.add(strs[0]);
					values.add(strs[1]);

				}
			}
			inputStream.close();
		} catch (Exception e1) {
		}
	}

	/**
	 * Same as the tab table but comma-separated, with the first column read as hex.
	 */
	private void loadHexKeyTable(int resId) {
		try {
			values.clear();
			keys.clear();
			InputStream inputStream = this.getResources().openRawResource(resId);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "gbk"));
			String str = null;
			while ((str = bufferedReader.readLine()) != null) {
				String[] strs = str.split(",");
				if (strs.length > 1) {
					// First column is a hex code point; the key is that character prefixed with \u0014
					int charcode = Integer.valueOf(strs[0], 16);
					// The char cast keeps only the low 16 bits, so "1f600" becomes 0xF600. A
					// non-hex first column throws, and the catch ends the load, dropping every
					// later row.
					char cha = (char) charcode;
					String keystr = new String("\u0014" + cha);
					keys.add(keystr);
					values.add(strs[1]);

				}
			}
			inputStream.close();
		} catch (Exception e1) {
		}
	}

	public int getScreenHeight() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	public int getScreenWidth() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	public void hideKeyboard(View view) {
		InputMethodManager mInputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mInputMethodManager.isActive()) {
			mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BT_EMOJI_CONFIRM:
			// sendEnter must be set before finish(), because flushInput reads it to decide whether
			// to follow the text with Enter.
			sendEnter = true;
			finish();
			break;
		case R.id.BT_EMOJI_CANCEL:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boy_express);

		// WeChat takes precedence over QQ. If no input method runs or neither app is the target,
		// keys stay empty and every tap is ignored.
		if (imeService != null) {
			if (imeService.isWeChat) {
				loadKeyValueTable(2131099653);
			} else if (imeService.isQQ) {
				loadHexKeyTable(2131099658);
			}
		}
		gridView = (GridView) findViewById(R.id.EmojiGRIDVIEW);
		gridView.setOnItemClickListener(this);

		adapter = new EmojiAdapter(this, this);
		gridView.setAdapter(adapter);

		confirmButton = (Button) findViewById(R.id.BT_EMOJI_CONFIRM);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.BT_EMOJI_CANCEL);
		cancelButton.setOnClickListener(this);

		hideKeyboard(confirmButton);

		// Mode 0 is MODE_PRIVATE, and this name matches the default "<package>_preferences" file.
		// The guide shows after 1000 ms until show_emoji_dialog is false.
		this.preferences = this.getSharedPreferences(this.getPackageName() + "_preferences", 0);
		final boolean doShow = preferences.getBoolean("show_emoji_dialog", true);
		if (doShow) {
			// mHandler is already set here because the instance initializer runs during
			// construction, before onCreate.
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 1000);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps past the loaded keys are ignored; with 40 keys, positions 40 and up append nothing.
		if ((imeService != null) && (imeService.imeController != null && position < keys.size())) {
			pendingText.append((String) keys.get(position));
		}
	}

	@Override
	protected void onStop() {
		// Leaving the foreground always ends this activity instead of keeping it stopped.
		finish();
		super.onStop();
	}

	{
		mHandler = new ExpressHandler(this);
	}

	/**
	 * The emoji grid: one square cell per icon, described by its table value when there is one.
	 */
	static class EmojiAdapter extends BaseAdapter {
		private Context mContext;
		private BoyExpressActivity activity;

		EmojiAdapter(Context context, BoyExpressActivity activity) {
			this.mContext = context;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.emojiIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return activity.emojiIcons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView icon;
			if (convertView == null) {
				// Cells are square: screen width divided by the column count.
				int cellSize = activity.getScreenWidth() / activity.gridView.getNumColumns();
				icon = new ImageView(mContext);
				icon.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				icon = (ImageView) convertView;
			}
			icon.setImageResource(activity.emojiIcons[position]);
			icon.setContentDescription(position < activity.values.size() ? (String) activity.values.get(position) : null);
			return icon;
		}
	}

	/**
	 * "知道了": the guide shows again next time.
	 */
	static class UsageOkListener implements DialogInterface.OnClickListener {
		private BoyExpressActivity activity;

		UsageOkListener(BoyExpressActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * "不再提醒": show_emoji_dialog is turned off, so the guide never shows again.
	 */
	static class UsageCancelListener implements DialogInterface.OnClickListener {
		private BoyExpressActivity activity;

		UsageCancelListener(BoyExpressActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.preferences.edit().putBoolean("show_emoji_dialog", false).commit();
			dialog.dismiss();
		}
	}

	/**
	 * Message 1 shows the usage guide; message 0 commits the collected text.
	 */
	static class ExpressHandler extends Handler {
		private BoyExpressActivity activity;

		ExpressHandler(BoyExpressActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				activity.flushInput();
				break;
			case 1:
				activity.showUsageDialog();
				break;
			}
		}
	}
}
