/*
 * Shows a grid of emoji icons, collects the key strings of the cells the user taps, and hands them
 * to the running ImeService after the activity is gone. onCreate loads the key table for the
 * target app into the parallel keys and values lists. The grid adapter and onItemClick index those
 * lists by cell position. Confirm, cancel and onStop all finish the activity; onDestroy then posts
 * message 0 to ExpressHandler, which a second later calls flushInput to commit pendingText,
 * followed by Enter only after confirm. Message 1, posted from onCreate, shows a usage guide until
 * the user opts out.
 */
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

public class BoyExpressActivity extends Activity implements OnClickListener, OnItemClickListener {
	/**
	 * Built in the instance initializer at the end of the class, so it exists before onCreate
	 * posts to it.
	 */
	private Handler mHandler;
	GridView gridView;
	/**
	 * keys and values are parallel: entry i of each comes from the same table line, and i is also
	 * the grid position of the icon it belongs to.
	 */
	ArrayList keys = new ArrayList();
	ArrayList values = new ArrayList();
	private EmojiAdapter adapter;

	private Button confirmButton;
	private Button cancelButton;

	SharedPreferences preferences;

	/**
	 * Keys are appended in tap order; tapping cell 3 then cell 0 gives keys[3] followed by
	 * keys[0], and a repeated tap appends the same key again.
	 */
	private StringBuffer pendingText = new StringBuffer();
	private boolean sendEnter = false;
	/** The running input method that receives the text; null once flushed. */
	private ImeService imeService = ImeService.getInstance();

	/**
	 * The array length sets the number of grid cells; a cell past the end of keys still shows its
	 * icon but adds nothing when tapped.
	 */
	public int[] emojiIcons = {
			R.drawable.emoji_00, R.drawable.emoji_01, R.drawable.emoji_02, R.drawable.emoji_03, R.drawable.emoji_04, R.drawable.emoji_05,
			R.drawable.emoji_06, R.drawable.emoji_07, R.drawable.emoji_08, R.drawable.emoji_09, R.drawable.emoji_0a, R.drawable.emoji_0b,
			R.drawable.emoji_0c, R.drawable.emoji_0d, R.drawable.emoji_0e, R.drawable.emoji_0f, R.drawable.emoji_10, R.drawable.emoji_11,
			R.drawable.emoji_12, R.drawable.emoji_13, R.drawable.emoji_14, R.drawable.emoji_15, R.drawable.emoji_16, R.drawable.emoji_17,
			R.drawable.emoji_18, R.drawable.emoji_19, R.drawable.emoji_1a, R.drawable.emoji_1b, R.drawable.emoji_1c, R.drawable.emoji_1d,
			R.drawable.emoji_1e, R.drawable.emoji_1f, R.drawable.emoji_20, R.drawable.emoji_21, R.drawable.emoji_22, R.drawable.emoji_23,
			R.drawable.emoji_24, R.drawable.emoji_25, R.drawable.emoji_26, R.drawable.emoji_27, R.drawable.emoji_28, R.drawable.emoji_29,
			R.drawable.emoji_2a, R.drawable.emoji_2b, R.drawable.emoji_2c, R.drawable.emoji_2d, R.drawable.emoji_2e, R.drawable.emoji_2f,
			R.drawable.emoji_30, R.drawable.emoji_31, R.drawable.emoji_32, R.drawable.emoji_33, R.drawable.emoji_34, R.drawable.emoji_35,
			R.drawable.emoji_36, R.drawable.emoji_37, R.drawable.emoji_38, R.drawable.emoji_39, R.drawable.emoji_3a, R.drawable.emoji_3b,
			R.drawable.emoji_3c, R.drawable.emoji_3d, R.drawable.emoji_3e, R.drawable.emoji_3f, R.drawable.emoji_40, R.drawable.emoji_41,
			R.drawable.emoji_42, R.drawable.emoji_43, R.drawable.emoji_44, R.drawable.emoji_45, R.drawable.emoji_46, R.drawable.emoji_47,
			R.drawable.emoji_48, R.drawable.emoji_49, R.drawable.emoji_4a, R.drawable.emoji_4b, R.drawable.emoji_4c, R.drawable.emoji_4d,
			R.drawable.emoji_4e, R.drawable.emoji_4f, R.drawable.emoji_50, R.drawable.emoji_51, R.drawable.emoji_52, R.drawable.emoji_53,
			R.drawable.emoji_54, R.drawable.emoji_55, R.drawable.emoji_56, R.drawable.emoji_57, R.drawable.emoji_58, R.drawable.emoji_59,
			R.drawable.emoji_5a, R.drawable.emoji_5b, R.drawable.emoji_5c, R.drawable.emoji_5d, R.drawable.emoji_5e, R.drawable.emoji_5f,
			R.drawable.emoji_60, R.drawable.emoji_61, R.drawable.emoji_62, R.drawable.emoji_63,
	};

	// Commits the collected text to the IME, optionally sends Enter, then clears the shared state.
	final void flushInput() {
		// An empty buffer skips both the commit and the Enter key, so closing without a tap sends
		// nothing.
		if (!TextUtils.isEmpty(pendingText.toString())) {
			// The commit uses imeService before it is nulled below, so the reset must stay after
			// this call or the text is lost.
			imeService.imeController.commitText(pendingText.toString());
			pendingText.setLength(0);
			if (sendEnter) {
				// Enter follows the text as a down/up pair, which sends the message in apps where
				// the Enter-to-send option from the usage guide is on.
				imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
			}
		}
		// This reset runs even when nothing was committed, so later taps append nothing.
		imeService = null;
	}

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
	 * Parses a GBK-encoded raw resource with one tab-separated entry per line into keys (column 0)
	 * and values (column 1), ignoring further columns. A line with fewer than two columns is
	 * skipped: "k" followed by a tab splits to just ["k"], since split drops trailing empty
	 * strings.
	 */
	private void loadKeyValueTable(int resId) {
		try {
			values.clear();
			keys.clear();
			InputStream inputStream = this.getResources().openRawResource(resId);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "gbk"));
			String str = null;
			// Any exception ends the loop and is swallowed by the catch below, so the lists keep
			// only the lines read before the failure.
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
	 * Works like loadKeyValueTable but for comma-separated lines whose first column is a
	 * hexadecimal character code. For example, the line "41,x" parses 41 as 65, so the key is the
	 * prefix character followed by 'A' and the value is "x".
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
		// Both buttons only finish; the text is committed later from onDestroy either way. Confirm
		// differs only by setting sendEnter first, so cancel still commits what was tapped, just
		// without Enter.
		switch (v.getId()) {
		case R.id.BT_EMOJI_CONFIRM:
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
				loadKeyValueTable(R.raw.emoji_table);
			} else if (imeService.isQQ) {
				loadHexKeyTable(R.raw.qq_emoji_table);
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

		// Same file that UsageCancelListener writes, opened in mode 0 (Context.MODE_PRIVATE); the
		// flag defaults to true.
		this.preferences = this.getSharedPreferences(this.getPackageName() + "_preferences", 0);
		final boolean doShow = preferences.getBoolean("show_emoji_dialog", true);
		if (doShow) {
			// Message 1 fires after 1000 ms; if the activity finishes sooner, onDestroy removes
			// it.
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the pending guide first keeps a dialog from opening over a destroyed activity.
		// The flush is then delayed a second, and ExpressHandler's own reference to this activity
		// lets flushInput run after super.onDestroy returns.
		mHandler.removeMessages(1);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 1000);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// After flushInput nulls imeService, further taps add nothing.
		if ((imeService != null) && (imeService.imeController != null && position < keys.size())) {
			pendingText.append((String) keys.get(position));
		}
	}

	@Override
	protected void onStop() {
		// Finishing on stop means that leaving the screen any way, such as switching apps, ends
		// the picker and leads to the flush in onDestroy.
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
			// The count comes from the icon array, not from keys, so the grid looks the same
			// whichever table was loaded, or if none was.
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
			// Only new cells are sized and scaled; a recycled cell keeps those settings, so just
			// its image and description are reset below.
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
			// Cells beyond values get a null description, which also clears any text a recycled
			// cell had for its previous position.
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
			// commit writes the flag synchronously before the dialog closes; onCreate reads it the
			// next time the picker opens.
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
				// Also skips the guide when finish has been called but onDestroy has not yet
				// removed the message.
				if (!activity.isFinishing()) activity.showUsageDialog();
				break;
			}
		}
	}
}
