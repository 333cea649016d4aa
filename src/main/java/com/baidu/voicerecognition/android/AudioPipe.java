/*
 * Passes audio bytes through one shared 1024-byte in-memory pipe. A writer pushes bytes with
 * write, and a reader pulls them with read, which waits until enough bytes are buffered. Both
 * streams are created in reset, so until reset is called, write does nothing and read returns -1.
 * endInput and close release a waiting reader so it drains what remains.
 */
package com.baidu.voicerecognition.android;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * AudioPipe is a singleton pipe that passes audio bytes from a writer to a blocking reader.
 */
public class AudioPipe {
	
	private PipedInputStream inputStream;
	private PipedOutputStream outputStream;
	/**
	 * The number of bytes the current reader is waiting for; write wakes the reader once this many
	 * are available.
	 */
	private int needBytes;
	private boolean waitingForData = true;
	
	private static AudioPipe instance;
	
	private  boolean inputEnded;
	private volatile boolean closed;
	
	private static final int PIPE_SIZE = 1024;
	
	
	private AudioPipe() {
		
	}
	
	public static AudioPipe getInstance() {
		if(instance == null) {
			synchronized(AudioPipe.class) {
				if(instance == null) {
					instance = new AudioPipe();
				}
			}
		}
		return instance;
	}

	public void write(byte[] buffer, int offset, int length) {
		if(outputStream == null || buffer == null) {
			return;
		}
		try {
			this.outputStream.write(buffer, offset, length);
			// Wakes the reader only when its requested amount is buffered, not on every small
			// write; the reader's 50 ms poll covers writes in between.
			if(inputStream != null && inputStream.available() >= needBytes && waitingForData) {
				synchronized (this) {
					waitingForData = false;
					notifyAll();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int read(byte[] buffer, int offset, int length) {
		if(inputStream != null) {
			try {
				// Waits until at least length bytes (at most a full pipe) are buffered and re-checks
				// every 50 ms. Once endInput or close has been called it stops waiting and reads
				// whatever is left.
				while(inputStream.available() < Math.min(length, PIPE_SIZE)) {
					synchronized (this) {
						if(!this.inputEnded && !this.closed) {
							needBytes = Math.min(length, PIPE_SIZE);
							this.waitingForData = true;
							try {
								this.wait(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						} else {
							break;
						}
					}
				}
				if(inputStream != null) {
					// After endInput, an empty pipe yields 0 instead of calling the stream's read,
					// which would wait for data that may never come.
					if(inputEnded && inputStream.available() <= 0) {
						return 0;
					} else {
						return inputStream.read(buffer, offset, length);
					}
				} else {
					return -1;
				}
			} catch(IOException e) {
				e.printStackTrace();
				return -1;
			}
			
		}
		return -1;
	}
	
	public void reset() {
		// Closing first releases the previous pipe's streams and ends any reader's polling before
		// fresh streams replace them.
		close();
		inputStream = new PipedInputStream(PIPE_SIZE);
		try {
			outputStream = new PipedOutputStream(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		inputEnded = false;
		closed = false;
	}
	
	public void close() {
		this.closed = true;
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isOpen() {
		return !closed;
	}

	public void endInput() {
		synchronized (this) {
			inputEnded = true;
			notifyAll();
		}
	}
}
