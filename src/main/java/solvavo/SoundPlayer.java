/*
 * Plays short keyboard sounds through one SoundPool whose clips are all loaded in the constructor.
 * The sound scheme read by loadSoundSolution gates the play methods. Scheme "2" silences every
 * method except playPressed, and playPressed plays only under scheme "0". loadSoundSolution must
 * run before any play method, because the scheme field starts out null.
 */
package solvavo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.baidu.VoiceBackSettings;
import com.wellelor.lib.utils.SPUtils;

/**
 * 键盘声音播放
 */
public class SoundPlayer {
	/**
	 * Each ID is returned by SoundPool.load and later passed to play.
	 */
	private int soundEnter;
	private int soundDelete;
	private int soundKeyClick;
	private int soundSwitch;
	private int soundPress;
	private int soundShift;
	private int soundSpace;
	private int soundCancel;
	private String soundSolution;
	private boolean accessibilityMode = false;

	/** 负责声音播放的对象 */
	private SoundPool soundPool;
	private Context mContext;

	/***
	 * 构造函数
	 * 
	 * @param context
	 */
	public SoundPlayer(Context context) {
		mContext = context;
		// Read before the pool is built, because createSoundPool uses it to choose the audio
		// usage.
		accessibilityMode = VoiceBackSettings.getAccessibilityStream(mContext);
		soundPool = createSoundPool();
		loadSounds(context);
	}

	private void loadSounds(Context context) {
		// Every clip loads with priority 1.
		this.soundEnter = this.soundPool.load(context,
				R.raw.extinput_delete_enter, 1);
		this.soundDelete = this.soundPool.load(context, R.raw.sound_delete, 1);
		this.soundKeyClick = this.soundPool
				.load(context, R.raw.sound_keyclick, 1);
		this.soundShift = this.soundPool.load(context, R.raw.sound_shift, 1);
		this.soundSpace = this.soundPool.load(context, R.raw.sound_space, 1);
		this.soundPress = this.soundPool.load(context, R.raw.sound_press, 1);
		this.soundSwitch = this.soundPool
				.load(context, R.raw.gs_kb_btn_click, 1);
		this.soundCancel = this.soundPool.load(context, R.raw.sound_cancel, 1);
	}

	/**
	 * 创建支持多媒体的对象
	 * */
	@SuppressWarnings("deprecation")
	private SoundPool createSoundPool() {
		// On API 26 and later, the usage follows the accessibility setting: accessibility usage
		// when it is on, media usage otherwise.
		if (android.os.Build.VERSION.SDK_INT >= 26)
		{
			 SoundPool.Builder builder = new SoundPool.Builder();
		     // Each pool built here allows only one stream, so only one key sound plays at a time.
		     builder.setMaxStreams(1);
		     AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
		     attrBuilder.setUsage(accessibilityMode ? AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY : AudioAttributes.USAGE_MEDIA);
		     attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
		     AudioAttributes attr = attrBuilder.build();
		     builder.setAudioAttributes(attr);
		     return builder.build();
		}
		if (Build.VERSION.SDK_INT >= 21) {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(1);
			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			// Between API 21 and 25, the legacy stream type decides routing: the system stream on
			// 21 and the music stream on later versions.
			if (Build.VERSION.SDK_INT == 21)
				attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
			else
				attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			AudioAttributes attr = attrBuilder.build();
			builder.setAudioAttributes(attr);
			return builder.build();
		} else {
			final int MAX_STREAMS = 1;
			final int STREAM_TYPE = 3;
			final int SRC_QUALITY = 0;
			return new SoundPool(MAX_STREAMS, STREAM_TYPE, SRC_QUALITY);
		}
	}

	/**
	 * 读取声音播放方案
	 * */
	public void loadSoundSolution() {
		// Reads the app's default preferences file (package name plus "_preferences", mode 0),
		// with "0" as the default when no scheme is stored.
		this.soundSolution = (String) SPUtils.get(this.mContext.getSharedPreferences(this.mContext.getPackageName() + "_preferences", 0), "sound_solution", "0");
	}

	/**
	 * 播放输入键
	 * */
	public void playKeyClick() {
		if (this.soundSolution.equals("2"))
			return;
		// Full volume on both channels, priority 1, no loop and normal playback rate, the same as
		// every other play call.
		this.soundPool.play(this.soundKeyClick, 1.0F, 1.0F, 1, 0, 1.0F);
	}

	/**
	 * 按下声音
	 * */
	public void playPressed() {
		if (!this.soundSolution.equals("0"))
			return;
		this.soundPool.play(this.soundPress, 1.0F, 1.0F, 1, 0, 1.0F);
	}

	/**
	 * 播放上档键
	 * */
	public void playShift() {
		if (this.soundSolution.equals("2"))
			return;
		this.soundPool.play(this.soundShift, 1.0F, 1.0F, 1, 0, 1.0F);
	}

	/**
	 * 播放空格键
	 * */
	public void playSpace() {
		if (this.soundSolution.equals("2"))
			return;
		this.soundPool.play(this.soundSpace, 1.0F, 1.0F, 1, 0, 1.0F);
	}

	/**
	 * 播放删除键
	 * */
	public void playDelete() {
		if (this.soundSolution.equals("2"))
			return;
		this.soundPool.play(this.soundDelete, 1.0F, 1.0F, 1, 0, 1.0F);
	}

	/***
	 * 播放回车键
	 * */
	public void playEnter() {
		if (this.soundSolution.equals("2"))
			return;
		this.soundPool.play(this.soundEnter, 1.0F, 1.0F, 1, 0, 1.0F);
	}

	/**
	 * 播放切换声音
	 * */
	public void playSwitch() {
		if (this.soundSolution.equals("2"))
			return;
		this.soundPool.play(this.soundSwitch, 1.0F, 1.0F, 1, 0, 1.0F);
	}

}
