/*
 * Runs one speech recognition session at a time for an app, through a shared instance.
 * VoiceProcessEngine records audio and reports events, volume and voice-activity results to the
 * inner EngineCallback. EngineCallback turns these into messages on a main-looper Handler and
 * passes each audio chunk to a DataPoster, which posts network progress back to the same handler.
 * handleMessage sorts each code with ClientUtils.getMessageType into handleStatus,
 * handleNetworkStatus, handleError or handleAudioData; these advance an int state and call the
 * registered listener. startVoiceRecognition only proceeds while state is 0, and a finish, error
 * or cancel runs reset, which stops the poster, clears listener and config and sets state back to
 * 0.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.location.BDLocation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 语音识别服务对象
 */
public final class VoiceRecognitionClient implements NoProGuard {

	// 客户端错误
	public static final int ERROR_CLIENT = 131072;

	// 未检测到语音
	public static final int ERROR_CLIENT_NO_SPEECH = 131074;

	// 录音太短
	public static final int ERROR_CLIENT_TOO_SHORT = 131075;

	// 客户端未知错误
	public static final int ERROR_CLIENT_UNKNOWN = 131073;

	// 蓝牙不可用
	public static final int ERROR_BLUETOOTH_UNAVAILABLE = 196611;

	// 网络错误
	public static final int ERROR_NETWORK = 262144;

	// 网络不可用
	public static final int ERROR_NETWORK_UNUSABLE = 262145;

	// 服务器无法连接
	public static final int ERROR_NETWORK_CONNECT_ERROR = 262146;

	// 解析结果发生异常
	public static final int ERROR_NETWORK_PARSE_ERROR = 262148;

	// 服务器异常
	public static final int ERROR_SERVER = 327680;

	// 参数错误
	public static final int ERROR_SERVER_PARAMETER_ERROR = 339969;

	// 服务器内部错误
	public static final int ERROR_SERVER_BACKEND_ERROR = 339970;

	// 识别错误
	public static final int ERROR_SERVER_RECOGNITION_ERROR = 339971;

	// 无效的应用名
	public static final int ERROR_SERVER_INVALID_APP_NAME = 339972;

	// 语音质量不好，识别不出结果
	public static final int ERROR_SERVER_SPEECH_QUALITY_ERROR = 339973;

	// 音频太长
	public static final int ERROR_SERVER_SPEECH_TOO_LONG = 339974;

	// 录音错误
	public static final int ERROR_RECORDER = 196608;

	// 打开录音设备失败或无录音权限
	public static final int ERROR_RECORDER_UNAVAILABLE = 196609;

	// 录音过程被拦截
	public static final int ERROR_RECORDER_INTERCEPTED = 196610;

	// 全过程超时
	public static final int ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT = 131078;

	/**
	 * 网络状态：语音传输结束
	 */
	public static final int NETWORK_STATUS_FINISH = 65538;

	/**
	 * 网络状态：语音传输开始
	 */
	public static final int NETWORK_STATUS_START = 65537;

	/**
	 * 开始录音
	 */
	public static final int CLIENT_STATUS_START_RECORDING = 0;

	/**
	 * 检测到用户开始说话
	 */
	public static final int CLIENT_STATUS_SPEECH_START = 2;

	/**
	 * 用户说话结束
	 */
	public static final int CLIENT_STATUS_SPEECH_END = 4;

	/**
	 * 识别完成
	 */
	public static final int CLIENT_STATUS_FINISH = 5;

	/**
	 * 表示开始播放启动识别提示音
	 */
	public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_START = 6;

	/**
	 * 表示停止播放启动识别提示音
	 */
	public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_END = 7;

	/**
	 * 表示开始播放识别结束提示音
	 */
	public static final int CLIENT_STATUS_PLAY_END_TONE_START = 8;

	/**
	 * 表示结束播放识别结束提示音
	 */
	public static final int CLIENT_STATUS_PLAY_END_TONE_END = 9;

	/** 
	 * 录音数据就绪
	 */
	public static final int CLIENT_STATUS_AUDIO_DATA = 11;

	/**
	 * Also serves as "post nothing": EngineCallback.onResult skips sending when it picks this
	 * value, and handleStatus treats it like CLIENT_STATUS_START_RECORDING.
	 */
	public static final int CLIENT_STATUS_NONE = 1;

	/**
	 * 实时识别结果已更新
	 */
	public static final int CLIENT_STATUS_UPDATE_RESULTS = 10;

	/**
	 *  用户取消识别过程
	 */
	public static final int CLIENT_STATUS_USER_CANCELED = 61440;
	
	/**
	 *  出现错误
	 */
	public static final int CLIENT_STATUS_ERROR = 65535;
	
	/**
	 * 网络不可用
	 */
	public static final int START_WORK_RESULT_NET_UNUSABLE = 1;

	/**
	 * 无效的listener
	 */
	public static final int START_WORK_RESULT_NULL_LISTENER = 2;

	/**
	 * 启动录音设备失败
	 */
	public static final int START_WORK_RESULT_RECORDER_UNUSABLE = 3;

	// 正在识别中,不可操作
	public static final int START_WORK_RESULT_RECOGNITING = 4;

	/**
	 * 该实例已被释放了
	 */
	public static final int START_WORK_RESULT_RELEASED = 5;

	/**
	 * 本次识别正常进行
	 */
	public static final int START_WORK_RESULT_WORKING = 0;

	private static final String TAG = VoiceRecognitionClient.class.getSimpleName();

	/**
	 * Raw level from onElapsed; getCurrentDBLevelMeter scales it and reset sets it back to 0.
	 */
	long volumeLevel;

	public interface VoiceClientStatusChangeListener extends NoProGuard {

		/**
		 * 客户端状态变化回调
		 * 
		 * @param status
		 *            状态，状态id参见本类常量定义
		 * @param obj
		 *            状态附带的信息
		 */
		public void onClientStatusChange(int status, Object obj);

		/**
		 * 出错回调
		 * @param type
		 * @param errorCode
		 */
		public void onError(int type, int errorCode);

		/**
		 * 网络状态的回调
		 * 
		 * @param status
		 * 			网络交互状态
		 * @param obj
		 * 			附加数据
		 */
		public void onNetworkStatusChange(int status, Object obj);
	}

	// 0: 空闲, 1: 播放开始提示音, 2: 录音中, 3: 说话中, 4: 说话结束, 5: 播放结束提示音
	private int state;

	/**
	 * 0 before transfer, 1 after NETWORK_STATUS_START, 2 after finish, 3 when handleError gets
	 * type 3; stopEngine only sends a finish callback while it is 1.
	 */
	private int networkStatus = 0;

	/**
	 * Refers to the end-tone player only while it plays, so the completion listener can tell the
	 * current player from an older one.
	 */
	private MediaPlayer mediaPlayer = null;

	private Handler mainHandler;

	/**
	 * 30秒后触发全过程超时
	 */
	private Handler timeoutHandler;

	/**
	 * Turns engine callbacks into mainHandler messages, so listener calls run on the main looper,
	 * and passes every result chunk to the poster through feedEngine.
	 */
	private class EngineCallback implements VoiceProcessEngine.EngineListener {

		/**
		 * Set once speech start (status 1) is seen; decides whether a later status 3 is a normal
		 * end or means no speech was found.
		 */
		private boolean awaitingEnd = false;

		@Override
		public void onEvent(int event) {
			// Engine events 0 to 3 map to begin-tone start, begin-tone end, recording start and
			// recorder unavailable; any other event is ignored.
			switch (event) {
			case 0:
				mainHandler.obtainMessage(CLIENT_STATUS_PLAY_BEGINE_TONE_START).sendToTarget();
				break;
			case 1:
				mainHandler.obtainMessage(CLIENT_STATUS_PLAY_BEGINE_TONE_END).sendToTarget();
				break;
			case 2:
				mainHandler.obtainMessage(CLIENT_STATUS_START_RECORDING).sendToTarget();
				break;
			case 3:
				mainHandler.obtainMessage(ERROR_RECORDER_UNAVAILABLE).sendToTarget();
				break;
			}
		}

		@Override
		public void onResult(int status, int preStatus, byte[] bytes,
				int length) {
			if (listener != null) {
				// Only the first length bytes are copied into a new array; with length 0 or less,
				// tempByte stays null and null is what gets posted and fed.
				byte[] tempByte = null;
				if (length > 0) {// 有真正要发送的数据
					tempByte = new byte[length];
					System.arraycopy(bytes, 0, tempByte, 0, length);
				}

				// A 0 to 1 move while speechStarted is still false marks the start of speech for
				// the poster.
				boolean newPostProcessPhase = !speechStarted
						&& status == 1
						&& preStatus == 0;

				// Statuses 2 and 5 always close the speech phase; status 3 closes it only after
				// speech was seen.
				boolean newReleasePhase = status == 2
						|| status == 5
						|| awaitingEnd && status == 3;

				// A move back from 1 to 0 marks the start of a new sentence.
				boolean newSentenceBegin = status == 0
						&& preStatus == 1;

				if (newPostProcessPhase) {
					speechStarted = true;
				}
				if (newReleasePhase) {
					speechStarted = false;
				}

				// Only a status change posts a client message; repeated statuses still feed their
				// audio below.
				if (status != preStatus) {//发生状态迁移
					// SPEECH_END unless a case overrides it. Example: preStatus 1, status 3,
					// awaitingEnd true, speechEnded false posts SPEECH_END; the same move with
					// awaitingEnd false posts ERROR_CLIENT_NO_SPEECH.
					int message = CLIENT_STATUS_SPEECH_END;
					switch (status) {
					case 1:
						awaitingEnd = true;
						message = CLIENT_STATUS_SPEECH_START;
						break;
					case 2:
					case 5:
						// speechEnded means SPEECH_END was already handled, so it is not sent a
						// second time.
						if (speechEnded) {
							message = CLIENT_STATUS_NONE;
						}
						break;
					case 3:
						if (awaitingEnd) {
							if (speechEnded) {
								message = CLIENT_STATUS_NONE;
							}
						} else {
							message = ERROR_CLIENT_NO_SPEECH;
						}
						break;
					case 4:
						message = ERROR_CLIENT_TOO_SHORT;
						break;
					default:
						message = CLIENT_STATUS_NONE;
						break;
					}
					if (message != CLIENT_STATUS_NONE) {
						mainHandler.obtainMessage(message, tempByte).sendToTarget();
					}
				}
				// Runs for every callback, whether the status changed or not, with the phase flags
				// worked out above.
				feedEngine(tempByte, newPostProcessPhase, newSentenceBegin, newReleasePhase);
			}

		}

		@Override
		public void onElapsed(long level) {
			// Kept raw; getCurrentDBLevelMeter caps it at 5000 and divides by 50.
			volumeLevel = level;
		}

		@Override
		public void onAudio(short[] output, int elapse) {
			if (null != listener && output != null && elapse > 0) {
				// elapse goes in arg1 so handleAudioData can trim the array to that many samples.
				mainHandler.obtainMessage(CLIENT_STATUS_AUDIO_DATA, elapse, 0, output)
						.sendToTarget();
			}
		}

		@Override
		public void onError2(int error) {
			// The engine's error code becomes the message code; mainHandler sorts it by type into
			// handleError.
			mainHandler.obtainMessage(error).sendToTarget();
		}

		public void reset() {
			awaitingEnd = false;
		}

	}

	/**
	 * reset saves this to CvnStore only when it lies in 0 to 255, so at -1 nothing is saved.
	 */
	private int sessionId = -1;

	/**
	 * Created once in the constructor and reused for every session.
	 */
	private VoiceProcessEngine recorder;

	/**
	 * Poster for the current session; null between sessions. stopEngine clears it under the
	 * instance lock.
	 */
	private DataPoster engine;

	private EngineCallback engineCallback = new EngineCallback();

	private VoiceClientStatusChangeListener listener;

	private VoiceRecognitionConfig config;

	private Context context;

	/**
	 *  是否说话了
	 */
	private boolean speechStarted = false;

	/**
	 * Set when SPEECH_END is handled so later status changes do not repeat it; cleared at the
	 * start of each session.
	 */
	private boolean speechEnded = false;

	/**
	 * Puts the client back to idle so startRecognition accepts a new session. stopEngine runs
	 * before listener is cleared because it may still call onNetworkStatusChange.
	 */
	private void reset() {
		stopEngine();
		recorder.finishRecording();
		engineCallback.reset();
		listener = null;

		// Drops any pending whole-process timeout so it cannot fire during the next session.
		timeoutHandler.removeMessages(393216);

		config = null;

		volumeLevel = 0;

		networkStatus = 0;
		state = 0;

		// saveCvn is only called for a sessionId from 0 to 255.
		if (sessionId >= 0 && sessionId < 256) {
			CvnStore.saveCvn(context, sessionId);
		}
	}

	private List<String> hypotheses = null;

	/**
	 * Corpus number from the last finished, updated or failed session; getServerUniqueID returns
	 * it.
	 */
	private String serverUniqueId = "";

	private void handleStatus(int what) {
		// The listener is read before reset can clear it, so the final callback of a session still
		// reaches the listener that started it.
		VoiceClientStatusChangeListener tempListener = listener;
		List<?> results = null;
		boolean needReset = false;
		switch (what) {
	    case CLIENT_STATUS_USER_CANCELED: //用户取消
		    if (null != engine) {
		    	engine.finish();
			}
		    needReset = true;
		    break;
	    case CLIENT_STATUS_ERROR:
		    needReset = true;
		    break;
	    // Partial results are sent, then fall through to set state 2 and, in single-sentence mode,
	    // schedule a timeout.
	    case CLIENT_STATUS_UPDATE_RESULTS:
		    if (null != engine) {
		    	 serverUniqueId = engine.getCorpusNo();
		    	 hypotheses = engine.getResult().values;
		    	 results = hypotheses;
		    }
		    // fall through
	    case CLIENT_STATUS_NONE:
	    case CLIENT_STATUS_START_RECORDING:            // 开始录音
            // In single-sentence mode, each of these messages schedules a timeout message 30
            // seconds ahead.
            if (config.speechMode == VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE) {
	             Message timeOutMsg = timeoutHandler.obtainMessage(393216);
	             timeoutHandler.sendMessageDelayed(timeOutMsg, 30000L);
	        }
		    state = 2;
		    break;
	    case CLIENT_STATUS_SPEECH_START: //检测到用户语音开始
	    case 3:
		    state = 3;
		    break;
	    case CLIENT_STATUS_SPEECH_END:
			 speechEnded = true;
		     state = 4;
		     break;
	    case CLIENT_STATUS_FINISH:
	    	if (null != engine) {
	    		// With mode0 or NLU on, the string hypotheses are sent; otherwise one candidate
	    		// list per sentence is sent.
	    		if (engine.isMode0() || config.nluEnabled) {
	        		 serverUniqueId = engine.getCorpusNo();
	    			 hypotheses = engine.getResult().values;
	    			 results = hypotheses;
	    		}else{
	    			List<List<Candidate>> recognizedCandidates = engine.getCandidates();
	    			results = recognizedCandidates;
	    			if (null != recognizedCandidates) {
	    				int size = recognizedCandidates.size();
	    				if (size > 0) {
	    					// 最后一句末尾的逗号替换为句号
	    					List<Candidate> lastCandidate = recognizedCandidates.get(size - 1);
	    					for (int i = 0; i < lastCandidate.size(); i++) {
	    						String candidateWord = lastCandidate.get(i).getWord();
	    						// Example: "你好，" becomes "你好。"; endsWith makes sure lastIndexOf
	    						// finds the trailing comma.
	    						if (candidateWord.endsWith("，")) {
	    							candidateWord = candidateWord.substring(0,candidateWord.lastIndexOf("，")) + "。";
	    						}
	    						lastCandidate.get(i)
	    						.setWord(candidateWord);
	    					}
	    				}
	    			}
	    		}
	    	}
	    	needReset = true;
	    	break;
	    case CLIENT_STATUS_PLAY_BEGINE_TONE_START:    //开始播放启动识别提示音
	    	state = 1;
	    	break;
	    case CLIENT_STATUS_PLAY_BEGINE_TONE_END:
	    	if (state == 1) {
				// 提示音播放结束，则转为录音状态
			    state = 2;
			}
			break;
	    case CLIENT_STATUS_PLAY_END_TONE_START:    //开始播放识别结束提示音
		    state = 5;
		    break;
	    case CLIENT_STATUS_PLAY_END_TONE_END:
           if (state == 5) {
                state = 4;
           }
		    break;
	    default:
			break;
		}

		// Reset runs before the listener call, so the listener already sees state 0 and can start
		// a new session from inside the callback.
		if (needReset) {
			reset();
		}

		if (null != tempListener) {
			tempListener.onClientStatusChange(what, results);
		}

		if (what == CLIENT_STATUS_SPEECH_END && null != config) {
			if (config.endSoundEffectEnabled) {
				mediaPlayer = MediaPlayer.create(context,
						config.endSoundEffectResId);
				if (mediaPlayer != null) {
					mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {//播放结束回调
							// Only the current player posts END_TONE_END and clears the field;
							// every finished player is stopped and released.
							if (arg0 == mediaPlayer) {
								if (null != mainHandler && state == 5) {
									mainHandler
											.obtainMessage(CLIENT_STATUS_PLAY_END_TONE_END)
											.sendToTarget();
								}
								mediaPlayer = null;
							}
							arg0.stop();
							arg0.release();
						}
					});
					// After playback starts, a recursive handleStatus call moves state to 5 and
					// reports PLAY_END_TONE_START to the listener.
					mediaPlayer.start();
					// 播放识别结束提示音开始
				    handleStatus(CLIENT_STATUS_PLAY_END_TONE_START);
				}
			}
		}
	}

	/**
	 * In multi-sentence mode, an error after some candidates have arrived is reported as FINISH
	 * with those results and no onError call. Otherwise onError is called and CLIENT_STATUS_ERROR
	 * follows. Both paths end in reset.
	 */
	private void handleError(int type, int errorCode) {

		if (engine != null) {
			serverUniqueId = engine.getCorpusNo();
		}
		
		if (type == 3) {
			networkStatus = 3;
		}
		
		int ms = CLIENT_STATUS_ERROR;
		if (config.speechMode == VoiceRecognitionConfig.SPEECHMODE_MULTIPLE_SENTENCE) {
			
			if (engine != null && engine.getCandidates().size() != 0) {
				ms = CLIENT_STATUS_FINISH;
			}else{
				listener.onError(type, errorCode);
			}
		}else{
			listener.onError(type, errorCode);
		}
		
		handleStatus(ms);
	}

	/**
	 * START and FINISH go to the listener as they are; FINISH then runs the finish path, code
	 * 65539 becomes UPDATE_RESULTS, and any other code is dropped.
	 */
	private void handleNetworkStatus(int status, Bundle bundle) {
		if (status == NETWORK_STATUS_START) {
			networkStatus = 1;
			listener.onNetworkStatusChange(status, null);
			return;
		} else if (status == NETWORK_STATUS_FINISH) {
			networkStatus = 2;
			listener.onNetworkStatusChange(status, null);
			// When the poster hit its limit before speech end was seen, SPEECH_END is sent first
			// so the listener gets it before FINISH.
			if (engine.reachedLimit && !speechEnded) {
				 handleStatus(CLIENT_STATUS_SPEECH_END);
			}
			status = CLIENT_STATUS_FINISH;
		}else if (status == 65539) {
			status = CLIENT_STATUS_UPDATE_RESULTS;
		}else{
			return;
		}
		handleStatus(status);
	}
	
	private void handleAudioData(Object obj, int elapse) {
		if (null != listener && obj != null && obj instanceof short[] ) {
			short[] output = (short[]) obj;
			// elapse limits the sample count. Example: 320 samples with elapse 160 gives 160
			// shorts, which is 320 bytes in native byte order.
			int minLength = Math.min(output.length, elapse);
			ByteBuffer byteBuffer = ByteBuffer.allocate(minLength * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			for (int i = 0; i < minLength; i++) {
				// Absolute putShort writes each sample at its byte offset without moving the
				// buffer position.
				byteBuffer.putShort(i * 2, output[i]);
			}

			listener.onClientStatusChange(CLIENT_STATUS_AUDIO_DATA, byteBuffer.array());
		}
	}
	
	private VoiceRecognitionClient(Context context) {

		ClientUtils.init(context);
	    browserConfigManager = BrowserConfigManager.getInstance();
	    browserConfigManager.init(context.getApplicationContext());
	    locationReporter = LocationReporter.getInstance(context.getApplicationContext());

		this.context = context;

		// Both handlers use the main looper, so listener callbacks and state changes run on the
		// main thread.
		mainHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after reset cleared the listener are dropped.
				if (null == listener) {
					return;
				}

				int what = msg.what;
				int type = ClientUtils.getMessageType(what);

				switch (type) {
				case 0: // 普通状态
					if (what == CLIENT_STATUS_AUDIO_DATA) {
						handleAudioData(msg.obj, msg.arg1);
					} else {
						handleStatus(what);
					}
                    break;
				case 65536: // 网络状态
					// Only messages whose obj is the current poster are handled, so a stopped
					// poster's late messages are ignored.
					if (engine == msg.obj) {
						handleNetworkStatus(what, msg.getData());
					}
					break;
				case ERROR_CLIENT:
				case ERROR_RECORDER:
				case ERROR_NETWORK:
				case ERROR_SERVER:
					handleError(type, what);
					break;
				}
			}
		};

		timeoutHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The timeout is posted again on mainHandler as
				// ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT.
				case 393216: {
						Message lMessage = mainHandler.obtainMessage(ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT);
						lMessage.sendToTarget();
					}
					break;
				}
			}
		};
		recorder = new VoiceProcessEngine();
		state = 0;

	}

	private static VoiceRecognitionClient instance;

	/**
	 *
	 * @param context
	 * @return VoiceRecognitionClient 语音识别类的实例
	 */
	public static synchronized VoiceRecognitionClient getInstance(Context context) {
		// The instance keeps the context from the first call; later contexts are ignored until
		// releaseInstance.
		if (null == instance) {
			instance = new VoiceRecognitionClient(context);
		}
		return instance;
	}

	/**
	 * 释放实例
	 */
	public static synchronized void releaseInstance() {
		// Cancels any session, then drops the context, so a kept reference gets
		// START_WORK_RESULT_RELEASED on its next start.
		if (null != instance) {
			instance.stopVoiceRecognition();
			instance.context = null;
			instance = null;
		}
	}

	private BrowserConfigManager browserConfigManager;

	private LocationReporter locationReporter;

	public String getLibVer() {
		return "1.6.0.0-10912+";
	}

	/**
	 * 返回当时的音量
	 *
	 * @return 此值取值范围0-100
	 */
	public long getCurrentDBLevelMeter() {
		// Example: 3000 gives 60 and 8000 is capped to 5000, giving 100; the result is 0 when
		// voice power is off.
		if (this.config != null && !this.config.voicePowerEnabled) {
			return 0;
		}
		long level = volumeLevel;
		return (level > 5000 ? 5000 : level) / 50;
	}

	public void feedAudioBuffer(byte[] data, int start, int length) {
		// Data written while the pipe is closed is dropped.
		if (AudioPipe.getInstance().isOpen()) {
			AudioPipe.getInstance().write(data, start, length);
		}
	}

	private void feedEngine(byte[] data, boolean speechBegin, boolean sentenceBegin,
			boolean speechEnd) {
		// Uses the same lock as stopEngine, so data is never posted to a poster that is being
		// stopped.
		synchronized(this){ //调用stop和此方法互斥
			if (null != engine) {
			    engine.postData(data, speechBegin, sentenceBegin, speechEnd);
			}
		}
	}

	/**
	 * 说话结束，停止录音
	 */
	public void speakFinish() {
		// Only stops capture while recording (2) or speaking (3).
		if ((this.state == 2 || this.state == 3) && null != recorder) {
				recorder.stopCapture();
		}
	}

	/**
	 * 发消息开始识别
	 *
	 * @return 0: 本次识别正常进行</br> 1: 网络不可用</br> 2: 无效的
	 *         {@link VoiceClientStatusChangeListener} 实例</br>
	 *         4: 正在识别中，不可操作</br> 5: 该实例已被释放了</br>
	 */
	private int startRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config,
			DataPoster dataPoster) {

		// Per-session flags are cleared before the checks, even when a check fails.
		speechEnded = false;
		hypotheses = null;
		if (context == null) {
			return START_WORK_RESULT_RELEASED;
		}

		if (null == listener) {
			return START_WORK_RESULT_NULL_LISTENER;
		}

		if (null == config) {
			// A null config returns the same code as a null listener.
			return START_WORK_RESULT_NULL_LISTENER;
		}

		// 已经在工作中
		if (state != 0) {
			return START_WORK_RESULT_RECOGNITING;
		}

		int result = START_WORK_RESULT_WORKING;

		if (!ConnectManager.isNetworkConnected(context)) {
			result = START_WORK_RESULT_NET_UNUSABLE;
			return result;
		}

		// config and listener are stored only after every check passes.
		this.config = config;
		this.listener = listener;

		recorder.setListener(engineCallback);
		recorder.setCvn(CvnStore.getCvn(context));

		//engine用于上传服务器及处理反馈。
		if (null == dataPoster) {
			// A given DataPoster is used as is; otherwise a new one is built from this config.
			engine = new DataPoster(context, config);
		}else{
			engine = dataPoster;
		}

		engine.setHandler(mainHandler);
		//若是文本输入
		if (!config.text.equals("")) {
			// Text input: a single end-marked post with no data and no recording, and state stays
			// 0.
			feedEngine(null,false,false,true);
			return result;
		}

		if (null != recorder) {
			recorder.start2(context, config);
			this.state = 2;
		}

		if (!this.config.useDefaultAudioSource){
			// With a custom audio source the pipe is reset so that later feedAudioBuffer data
			// starts fresh.
			AudioPipe.getInstance().reset();
		}

		return result;
	}

	public int startVoiceRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config) {
		return startRecognition(listener, config, null);
	}

	/**
	 * 取消识别
	 */
	public void stopVoiceRecognition() {
		handleStatus(CLIENT_STATUS_USER_CANCELED); //用户取消
	}

	/**
	 * Stops and drops the poster under the same lock as feedEngine, and sends a closing network
	 * callback if a transfer was in progress.
	 */
	private void stopEngine(){
		synchronized(this){
			if (null != engine) {
				engine.stop();

				if (networkStatus == 1) {
					networkStatus = 2;
					listener.onNetworkStatusChange(NETWORK_STATUS_FINISH, null);
				}
				engine = null;
			}
		}
	}

	public void setBrowserUa(String mUA) {
        browserConfigManager.setBrowserUa(mUA);
	}

    public void setTokenApis(String auth,String token){
        // All three calls use the same getInstance(context); save runs after both fields are set.
        TokenManager.getInstance(context).authApi = auth;
        TokenManager.getInstance(context).tokenApi = token;
        TokenManager.getInstance(context).save();
    }

	/**
	 *
	 * @return 返回服务器语音转文字的唯一请求号
	 */
	public String getServerUniqueID() {
		return serverUniqueId;
	}

	public void updateLocaiton(BDLocation location) {
		// Forwards the location to LocationReporter.
		locationReporter.updateLocation(location);
	}

}
