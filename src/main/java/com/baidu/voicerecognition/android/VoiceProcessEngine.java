/*
 * Drives one recognition session. start2 creates a VoiceRecorder, which calls back into this
 * engine as its listener. When recording starts, the native front end reached through JNI is
 * initialised and started. Each audio chunk then goes through mfeSendData and mfeDetect, and the
 * event code and callback bytes are forwarded to the EngineListener. A send failure or an event
 * above 1 ends recording, and once the recorder stops, the native side is stopped, closed and
 * exited.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *package_private
 * ** 简介：引擎类
 */
final class VoiceProcessEngine implements VoiceRecorder.VoiceRecorderListener {

	private static final String TAG = "s";
	private int engineParam;
	
	static {
		// A system property may name a directory holding the native library; otherwise the library
		// is loaded by name.
		String libpath = System.getProperty("com.baidu.voicerecognition.android.VoiceProcessEngine.libpath");
		if(TextUtils.isEmpty(libpath)) {
			System.loadLibrary("BDVoiceRecognitionClient_V1");
		} else {
			System.load(libpath + "/libBDVoiceRecognitionClient_V1.so");
		}
	}

	private boolean engineInitialized;
	
	private int cvn;
	
	private JNI jni;    
	
	private String sessionTimestamp;
	
	/**
	 * UNSET is playbackState's value before any start sound; the state becomes 0 while the sound
	 * plays and 1 once it finishes.
	 */
	final int UNSET = -1;

	final int MODE_INIT = 0;
	
	final int MODE_START = 1;

	int playbackState = UNSET;
	
	private MediaPlayer player = null;
	
	private boolean speechStarted = false;
	
	private VoiceRecognitionConfig config;
	
	private Context context;

	/**
	 * 内部接口，用于接收状态机的停止处理事件
	 * 
	 */
	interface EngineListener {
		
		/**
		 * 状态机停止处理事件
		 * 
		 * @param events
		 * @param lastDetectResult
		 * @param result
		 * @param offset
		 */
		void onResult(int events,int lastDetectResult, byte[] result, int offset);
		
		void onElapsed(long time);
		
		void onAudio(short[] data, int length);
		
		void onError2(int err);
		
		void onEvent(int event);
	};

	private VoiceRecorder recorder;
	
	/**
	 * 状态机回调
	 */
	private EngineListener listener;
	
	/**
	 * 回调数据
	 */
	private byte[] resultBuffer;
	
	/**
	 * 状态机状态标识
	 */
	private boolean active;
	
	/**
	 * 构造函数，初始化状态机变量
	 */
	public VoiceProcessEngine() {
		// Receives the bytes copied out by mfeGetCallbackData; its length of 8192 is the limit
		// passed to each copy.
		resultBuffer = new byte[8192];
		active = false;
		engineInitialized= false;
		lastDetectResult = 0;
		engineParam = -1;
		cvn=-1;
		jni= new JNI();
		sessionTimestamp = new SimpleDateFormat("MM_dd_HH_mm_ss").format(new Date());
	}

	private int lastDetectResult;
	/**
	 * 引擎的初始化过程，主要是将之前设置过的一些参数赋予引擎
	 * 
	 * @return true：初始化成功  false：初始化失败
	 */
	private synchronized boolean initEngine(VoiceRecorder recorder, int mode) {
		int sampleRate = recorder.getAudioRecord().getSampleRate();
		//TODO:通知用户采样率。。。
		int highSampleRate = 0;
		switch(sampleRate) {
		case 8000:
			highSampleRate = 0;// gInputSR: 0 - 8K, 4 - 16K
			break;
		case 16000:
			highSampleRate =4;
			break;
		}
		JNI mfe = jni;
		mfe.mfeSetParam(8, 0);
		// In both modes, init runs, the cvn byte is put only if a value in 0..255 was set, and
		// then open and start follow; each native call reports success as 0, and all three must
		// succeed.
		if (mode == MODE_INIT) {
			mfe.mfeSetParam(10, 0);
			boolean inited = mfe.mfeInit(sampleRate, highSampleRate) == 0;
			if (cvn>=0&& cvn<256){
				mfe.mfePutCvn((byte)(cvn));
				Log.e(TAG, "...." + (int)(byte)(cvn));
			}
			boolean opened = mfe.mfeOpen() == 0;
			boolean started = mfe.mfeStart() == 0;
			return inited && opened && started;
		} else if (mode == MODE_START) {
			if(sampleRate == 16000){
				mfe.mfeSetParam(12,5);
			}else if(sampleRate == 8000){
				mfe.mfeSetParam(12,5);
			}
			mfe.mfeSetParam(10, 1);
			mfe.mfeSetParam(1, 250);
			mfe.mfeSetParam(2, 1875);
			mfe.mfeSetParam(3, 10);
			mfe.mfeSetParam(4, 5);
			mfe.mfeSetParam(8, 0);
			
			if (config.unusedFlagX) {
				jni.mfeSetParam(17, 1);
			}
			// 初始化 do init
			boolean inited = mfe.mfeInit(sampleRate, highSampleRate) == 0;
			
			if (cvn>=0&& cvn<256){
				mfe.mfePutCvn((byte)(cvn));
				Log.e(TAG, "...." + (int)(byte)(cvn));
			}
			//打开。do open stuff
			boolean opened = mfe.mfeOpen() == 0;
			boolean started = mfe.mfeStart() == 0;
			return inited && opened && started;
		}
		return false;
	}

	/**
	 * 启动引擎
	 * 
	 * @return true：启动成功  false：启动失败
	 */
	private boolean startEngine(VoiceRecorder recorder, int mode) {
		// While the native side is already up, a start returns false without touching it;
		// lastDetectResult is cleared so the new session starts without a previous detection.
		if (!engineInitialized) {
			boolean started = initEngine(recorder, mode);
			engineInitialized = started;
			lastDetectResult = 0;
			return started;
		}
		return false;
	}

	/**
	 * 停止状态机
	 */
	private synchronized void stopEngine() {
		if (engineInitialized) {
			jni.mfeStop();
			jni.mfeClose();
			jni.mfeExit();
			engineInitialized = false;
		}
	}

	/**
	 * 语音识别完成的处理函数，当获得识别结果或录音超时后被调用
	 */
	void finishRecording() {
		active = false;
		if (recorder != null) {
			recorder.stopRecording(true);
		}
	}

	/**
	 * 识别引擎入口
	 * 
	 * @param context
	 *            使用语音识别引擎的上下文
	 * @param config
	 *            识别配置
	 */
	void start2(Context context, VoiceRecognitionConfig config) {
		// A native side still initialised from an earlier session is torn down before the new
		// recorder is created; speechMode is kept for startEngine.
		if (engineInitialized) {
			stopEngine();
		}
		int speechMode = config.speechMode;
		active = true;
		engineParam = speechMode;
		this.context = context;
		this.config = config;
		this.recorder = new VoiceRecorder(context, this, config);
		recorder.start3();

	}

	/**
	 * 设置外部接口回调
	 *
	 * @param listener
	 */
	public void setListener(EngineListener listener) {
		this.listener = listener;
	}

	public void setCvn(int cvn) {
		// Values outside 0..255 are ignored, so the default of -1 (never sent) stays.
		if(cvn<0){
			return;
		}else if(cvn>255){
			return;
		}
		
		this.cvn = cvn;
	}
	/**
	 * 录音机停止后的回调
	 */	
	@Override
	public synchronized void onRecorderStopped(VoiceRecorder recorder) {
		// A stop from a recorder that is not the current one skips the final report and the
		// teardown.
		if (this.recorder==recorder) {
			if (active) { // client did not stop engine
				// If the last detection was 1, a final null, zero-length send and detection run
				// and are reported; if it was 0, the listener gets event 3 with no data; any other
				// value reports nothing.
				if(this.lastDetectResult == 1) {
	                 jni.mfeSendData(null, 0);
	                 int events = jni.mfeDetect();
	                 int offset = jni.mfeGetCallbackData(resultBuffer,resultBuffer.length);
	                 if (listener != null) {
	                         listener.onResult(events,this.lastDetectResult, resultBuffer, offset);
	                 }
				} else if(this.lastDetectResult == 0) {
					if (listener != null) {
                        listener.onResult(3,this.lastDetectResult,resultBuffer,0); // not even begin
			 		}
				}
			}
			this.recorder = null;
			stopEngine();
		}
		speechStarted = false;
		
	}

	/**
	 * 录音时长的回调
	 */		
	@Override
	public void onRecordingTime(VoiceRecorder recorder, long time) {
		if (this.recorder==recorder&&active) {
			if(listener != null) {
				listener.onElapsed(time);
			}
		}
	}

	/**
	 * 录音数据的回调
	 */	
	@Override
	public synchronized void onAudioData(VoiceRecorder recorder, short[] data, int length) {
		// Until the start sound has finished, audio from the default source is dropped, so it
		// reaches neither the listener nor the native side.
		if(playbackState != 1 && config.beginSoundEffectEnabled && config.useDefaultAudioSource) {
			return;
		}
		if(listener != null && !speechStarted) {
			speechStarted = true;
			listener.onEvent(2);
		}
		if (this.recorder==recorder&&active) {
			if(listener != null && data != null && length > 0) {

				listener.onAudio(data, length);
			}
			// A non-zero send result ends recording without detecting on this chunk.
			if (jni.mfeSendData(data, length)!=0) {
				finishRecording();
				 return;
			}
			int events = jni.mfeDetect();
			int offset = -1;
			if (events==0) {
				offset = jni.mfeGetCallbackData(resultBuffer,resultBuffer.length);
			} else if (events==1) {
				offset = jni.mfeGetCallbackData(resultBuffer,resultBuffer.length);
			} else if (events==2) {
				offset = jni.mfeGetCallbackData(resultBuffer,resultBuffer.length);
			}

			if(listener != null) {
				listener.onResult(events, this.lastDetectResult, resultBuffer, offset);
			}
	
			// Example: event 1 keeps recording and is remembered in lastDetectResult, while event
			// 2 ends it; active is then false, so onRecorderStopped skips its final report.
			if(events > 1) {
				//语音焦点事件或语音超时事件，结束本次识别
				finishRecording();
			}
			this.lastDetectResult = events;
		}
		
	}

	@Override
	public boolean onRecorderStarted(VoiceRecorder recorder, boolean available) {
		sessionTimestamp = new SimpleDateFormat("MM_dd_HH_mm_ss").format(new Date());
		boolean focused = false;
		// 启动引擎
		if (available) {
			// The result decides whether the recorder goes on: false makes it release its
			// AudioRecord, and the listener gets event 3.
			focused = startEngine(recorder, engineParam);
			if (focused) {
				this.recorder = recorder;
			}
		}
		if (available && !focused) {
			Log.e(TAG, "init engine failure");
		}
		if(listener != null) {
			if(!focused) {
				listener.onEvent(3);
			}
		}
		if(config.beginSoundEffectEnabled) {
			player = MediaPlayer.create(context,  config.beginSoundEffectResId);
			if(player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer player) {
						// Only the current session's player reacts; on completion, playbackState 1
						// lets audio through and event 1 is sent, and for a non-default source the
						// speech-start event 2 is sent here.
						if(VoiceProcessEngine.this.player == player) {
							playbackState = 1;
							listener.onEvent(1);
							if(!config.useDefaultAudioSource  && !speechStarted) {
								speechStarted = true;
								listener.onEvent(2);
							}
							VoiceProcessEngine.this.player.stop();
							VoiceProcessEngine.this.player.release();
						}
					}
				});
				player.start();
				playbackState = 0;
				listener.onEvent(0);
			}
		}
		
		return focused;
	}

	void stopCapture() {
		if (recorder!=null) {
			// A non-immediate stop lets the recorder read up to the stop time and deliver the
			// remaining audio before onRecorderStopped.
			recorder.stopRecording(false);
		}
		
	}

	@Override
	public void onError(int errorCode) {
		// Dropping the recorder reference makes later callbacks from that recorder be ignored by
		// the identity checks.
		stopEngine();
		listener.onError2(errorCode);
		recorder = null;
	}
}
