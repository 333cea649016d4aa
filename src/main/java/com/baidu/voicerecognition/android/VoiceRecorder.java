/*
 * Captures audio on a dedicated thread and hands it to a VoiceRecorderListener in batches. start3
 * marks the recorder as recording and starts RecordThread. That thread waits for any earlier
 * recorder thread to finish, opens the audio source, asks the listener whether to go on, then
 * reads 32 ms at a time. Each time 128 ms or more have gathered, the batch is posted to a send
 * thread that calls onAudioData. stopRecording ends the loop either at once or after reading up to
 * the stop time; the thread then delivers the leftover samples, releases the source and calls
 * onRecorderStopped.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.android.common.logging.Log;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * 对AudioRecord的封装类
 */
class VoiceRecorder {

	private static final String TAG = "t";

	// tell the listener what's going on
	interface VoiceRecorderListener {

		void onRecorderStopped(VoiceRecorder recorder);

		void onRecordingTime(VoiceRecorder recorder, long time);

		void onAudioData(VoiceRecorder recorder, short[] data, int length);

		boolean onRecorderStarted(VoiceRecorder recorder, boolean available);

		void onError(int errorCode);
	}

	private Context context;
	
	private boolean recording = false;
	/**
	 * Set once the AudioRecord has been stopped and released, by stopRecording or at the end of
	 * the loop; it prevents a second release.
	 */
	private volatile boolean released = false;

	private VoiceRecorderListener listener;

	private AudioRecord audioRecord;
	private VoiceRecognitionConfig config;


	// tracks how long we've been recording
	private long startTime;
	private long stopTime = 0;
	private int samplesRead = 0;

	/**
	 * Shared by all recorders so only one RecordThread records at a time; threadLock guards it and
	 * is notified when a thread finishes.
	 */
	private static volatile boolean threadBusy;
	
	private static byte[] threadLock = new byte[0];
	
	public VoiceRecorder(Context context, VoiceRecorderListener listener,
			VoiceRecognitionConfig config) {
		this.context = context;
		if (listener==null||config==null) {
			throw new IllegalArgumentException("When creating a VoiceRecorder, VoiceRecorderListener SHOULD NOT be null");	
		}
		this.listener = listener;
		this.config = config;
		// Each recorder has its own send thread, so listener work does not hold up reads from the
		// audio source.
		sendThread = new HandlerThread("SendDataThread");
		sendThread.start();
		sendHandler = new Handler(sendThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				int length = msg.arg1;
				switch (what) {
				case SEND_DATA:
					if(VoiceRecorder.this.listener != null) {
						VoiceRecorder.this.listener.onAudioData(VoiceRecorder.this, (short[])msg.obj, length);
					}
					break;
				}
			}
		};
	}
	
	
	/**
	 * Returns how many samples to read next: the full request while recording, -1 once released,
	 * and after a delayed stop the samples for stopTime - startTime minus samplesRead. Once
	 * samplesRead covers that span the result is 0 or less, and the loop ends.
	 */
	private synchronized int getNextReadSize(int remainingBytes) {
		if (recording) {
			return remainingBytes;
		} else if (released) {
			return -1;
		} else {
			if (stopTime > startTime) {
				return ClientUtils.millisToSamples(
						(int) (stopTime - startTime),
						audioRecord.getSampleRate(),
						audioRecord.getAudioFormat())
						- samplesRead;
			}
			return -1;
		}
	}

	/**
	 * Appends the new samples; once at least minSamplesForDetect are held, it copies them all into
	 * detectBuffer, empties the buffer and returns the count, otherwise -1. Since each put is at
	 * most one read and the buffer holds below the threshold beforehand, the extra read-sized
	 * capacity keeps put from overflowing.
	 */
	private int drainBuffer(short[] tmpSamples, int samplesRead, ShortBuffer buffer, int minSamplesForDetect, short[] detectBuffer) {
		if (buffer.remaining() < samplesRead) {
			throw new IllegalStateException("need to set right sizes for buffers to ensure puttingg data");
		}
		buffer.put(tmpSamples, 0, samplesRead);
		if (buffer.position() >= minSamplesForDetect) {
			int length = buffer.position();
			((Buffer) buffer).flip();
			buffer.get(detectBuffer, 0, buffer.limit());
			((Buffer) buffer).clear();
			return length;
		}
		return -1;
	}

	/**
	 * 音频转储未启用，总是返回null
	 */
	private FileOutputStream openDump(AudioRecord r) {
		return null;
	}

	private synchronized void setRecording(boolean recording) {
		this.recording = recording;
	}
	
	private void createAudioRecord() {
		try {
			int sampleRate = config.sampleRate;
	
			int minBufferSize;
			if (Build.VERSION.SDK_INT < 7) {
				minBufferSize = AudioRecord.getMinBufferSize(sampleRate, 2, 2);
			} else {
				minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
			}
			// Sized from 8000 ms of audio times two, and raised to the platform minimum if
			// smaller.
			int bufferSize = ClientUtils.millisToSamples(8000, sampleRate, 2)* 2;
			bufferSize = bufferSize > minBufferSize ? bufferSize : minBufferSize;
			// mockRecord takes precedence. A non-default source uses PipeAudioRecord.
			if (config.mockRecord != null) {
				audioRecord = config.mockRecord;
			} else if (!config.useDefaultAudioSource) {
				audioRecord = new PipeAudioRecord(listener,
						MediaRecorder.AudioSource.MIC, sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, 32, this);
			} else if (Build.VERSION.SDK_INT < 7) {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						sampleRate, 2, 2, bufferSize);
			} else {
				audioRecord = new DefaultAudioRecord(listener,
						MediaRecorder.AudioSource.MIC, sampleRate,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, 32, this);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void markStartTime() {
		startTime = System.currentTimeMillis();
	}
	
	private class RecordThread extends Thread {

		public RecordThread() {
			setName("VoiceRecordThread");
		}

		@Override
		public void run() {
			synchronized (threadLock) {
				// Waits at most once, for up to one second, for an earlier thread to clear
				// threadBusy; if it is still set afterwards, the start is reported as failed.
				while(threadBusy) {			
					try {
						if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
							android.util.Log.d(TAG, this + "wait idle start:"
									+ System.nanoTime());
						}
						threadLock.wait(1000);
					} catch (InterruptedException e) {
						setRecording(false);
						listener.onRecorderStarted(VoiceRecorder.this, false);
						Log.w(TAG, "AudioRecord init fail", e);
						return;
					}
					break;
				}
				if (threadBusy) {
					if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
						android.util.Log.d(TAG, this + "wait idle timeout:"
								+ System.nanoTime());
					}
					setRecording(false);
					listener.onRecorderStarted(VoiceRecorder.this, false);
					Log.w(TAG, "VoiceRecordThread start timeout");
					return;

				}
				threadBusy = true;
			}
			// Bluetooth SCO is opened only when configured, and closed in the finally block after
			// recording.
			BluetoothScoSession drawer = new BluetoothScoSession(context);
			if (config.isUseBlueTooth()) {
				if(!ClientUtils.hasPermission(context,
	            		"android.permission.BLUETOOTH")) {
					Log.e(TAG, "BlueTooth is not available or permission deny");
					listener.onError(196611);
					threadBusy = false;
					return;
				}
				drawer.open();
			}
			try {
				// However recordLoop ends, the finally block quits the send thread, clears
				// threadBusy and wakes a waiting recorder.
				recordLoop();
			} finally {
				drawer.close();
				sendThread.quit();
				synchronized (threadLock) {
					threadBusy = false;
					if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
						android.util.Log.d(TAG,
								this + "end:" + System.nanoTime());
					}
					threadLock.notifyAll();
				}
			}
		}

		public void recordLoop() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			createAudioRecord();
			AudioRecord record = audioRecord;
			if (record==null||record.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "AudioRecord init fail");
				setRecording(false);
				listener.onRecorderStarted(VoiceRecorder.this, false);
				return;
			}
			// The listener starts its engine here; if it refuses, the source is released before
			// anything is read.
			if (!listener.onRecorderStarted(VoiceRecorder.this, true)) {
				record.release();
				audioRecord = null;
				return;
			}
			final int sampleRate = record.getSampleRate();
			final int audioFormat = record.getAudioFormat();

			// Reads take 32 ms of samples, and a batch is posted once 128 ms have gathered;
			// detectBuffer can hold a full buffer.
			final int samplesForDetect = ClientUtils.millisToSamples(32, sampleRate, audioFormat);

			final int mininumSamplesToDrain = ClientUtils.millisToSamples(128,
					sampleRate, audioFormat);
			short[] tmpSamples = new short[samplesForDetect];
			ShortBuffer buffer = ShortBuffer.allocate(mininumSamplesToDrain
					+ samplesForDetect);
			short[] detectBuffer = new short[buffer.capacity()];

			VoiceRecorder.this.openDump(record);

			VoiceRecorder.this.markStartTime();

			try {
				record.startRecording();
			} catch (IllegalStateException e) {
				// 已经有Illegal state
				listener.onError(196610);
				record.release();
				return;
			}

			// The loop also ends when read returns the value checked below or getNextReadSize
			// reports nothing left.
			int remainingSamples = getNextReadSize(samplesForDetect);
			int read = 0;

			//单线程发送低 不阻塞录音
			while (remainingSamples > 0
					&& (read = record
							.read(tmpSamples, 0, Math.min(remainingSamples,
									samplesForDetect))) != -2147483548
					) {
				// Any non-positive read, other than the value checked by the loop, ends recording
				// with an error, unless an immediate stop released the record after the loop's
				// check: that ends the loop as the stop does.
				if (read <= 0) {
					if (released) {
						break;
					}
					listener.onError(196609);
					try {
						record.stop();
					} catch (IllegalStateException e) {
					}
					record.release();
					return;
				}
				// After a delayed stop, this trims the last read so no samples past the stop time
				// are kept.
				read = Math.min(read, getNextReadSize(samplesForDetect));
				if (read > 0) {
					if(listener != null) {
						int length = drainBuffer(tmpSamples, read,
						buffer, mininumSamplesToDrain,
						detectBuffer);
						if (length > 0) {
							// A fresh copy is posted because detectBuffer is reused by the next
							// batch while the send thread may still be handling this one.
							short[] data = new short[length];
							System.arraycopy(detectBuffer,  0, data, 0, length);
							sendHandler.obtainMessage(SEND_DATA, length, 0, data).sendToTarget();
						}
					}
					samplesRead += read;
				}
				remainingSamples = getNextReadSize(samplesForDetect);
			}

			// The chunks still queued for the send thread are handed over first; then the leftover
			// samples below the threshold are delivered directly on this thread, in order.
			final CountDownLatch drained = new CountDownLatch(1);
			// If the send thread has already quit, post returns false and there is nothing to wait
			// for.
			if (sendHandler.post(new Runnable() {
				public void run() {
					drained.countDown();
				}
			})) {
				try {
					drained.await();
				} catch (InterruptedException e) {
				}
			}
			// The leftover is passed as detectBuffer itself, with length marking its valid prefix;
			// it is skipped after an immediate stop.
			if (!released&&buffer.position() > 0 && listener != null) {
				int length = buffer.position();
				((Buffer) buffer).flip();
				buffer.get(detectBuffer, 0, length);
				((Buffer) buffer).clear();
				if (length > 0) {
					Log.v(TAG, (length * 2 + " bytes notified to listener"));
					listener.onAudioData(VoiceRecorder.this, detectBuffer, length);
				}
			}
			// done recording
			synchronized (VoiceRecorder.this) {
				// Synchronised with stopRecording, so the source is released once, whichever of
				// the two runs first.
				if (!released) {
					try {
						audioRecord.stop();
					} catch (IllegalStateException e) {
					}
					audioRecord.release();
					released = true;
				}
			}

			// tell listeners we're done
			if (listener != null) {
				listener.onRecorderStopped(VoiceRecorder.this);
				// Clearing the listener stops the send handler and this loop from making any
				// further callbacks.
				listener = null;
			}
		}
	}
	
	AudioRecord getAudioRecord() {
		return audioRecord;
	}

	public synchronized void stopRecording(boolean immediately) {
		// this method need to be multiple safe.

		if (recording) {
			recording = false;
			// An immediate stop releases the source now, which makes the loop's next read fail or
			// getNextReadSize return -1; otherwise stopTime decides how many more samples the loop
			// reads.
			if (immediately) {
				if (!released&&audioRecord!=null) {
					try {
						audioRecord.stop();
					} catch (IllegalStateException e) {
					}
					audioRecord.release();
					audioRecord = null;
					released = true;
				}
			} else {

				stopTime = System.currentTimeMillis();
			}
			if (!config.useDefaultAudioSource&&audioRecord!=null ) {
				// For a PipeAudioRecord source, AudioPipe's endInput lets a reader waiting in
				// AudioPipe.read stop waiting.
				if (audioRecord instanceof PipeAudioRecord) {
					AudioPipe.getInstance().endInput();
				}
			}
			// A delayed stop keeps the send thread until the loop has handed over its audio.
			if (immediately && sendThread != null) {
				sendThread.quit();
			}
		}
		
	}

	private static final int SEND_DATA = 0x10000;
	
	
	// sending data to engine
	private Handler sendHandler;

	HandlerThread sendThread;

	/**
	 * start recording 
	 */
	public void start3() {
		// Further starts are ignored while recording.
		if (!isRecording()) {
			setRecording(true);
			new RecordThread().start();

		}
	}

	public synchronized boolean isRecording() {
		return recording;
	}
}
