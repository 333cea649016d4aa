/*
 * Collects crash diagnostics for the input method. An instance seeds a buffer with the given text
 * and starts a thread that appends the DEBUG-tagged lines of the main logcat buffer. saveCrashLog
 * reports that buffer after a delay and then ends the capture loop. The static handleCoreCrash
 * records a native termination signal to a file, and it does nothing until setContext has been
 * called. The buffer is shared between the capture thread and the timer thread.
 */
package com.baidu.input.pub;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public final class CoreCrashHandler
{
	/**
	 * Static, so handleCoreCrash and the report in saveCrashLog can reach it without an instance.
	 */
	private static Context mContext;
	private StringBuilder logBuffer;
	/**
	 * The capture loop checks this flag after each line, so it keeps reading until saveCrashLog
	 * clears it.
	 */
	private boolean running;

	public CoreCrashHandler(String initialLog)
	{
		this.logBuffer = new StringBuilder(initialLog);
		startLogcatCapture();
	}

	/**
	 * Clears the logcat buffer and then writes a text naming the signal, followed by
	 * ErrorReporter's header, to the file under ImeGlobals.dataDir.
	 */
	public static final void handleCoreCrash(int signal)
	{
		if (mContext != null)
		{
            if (isLogcatAvailable()) {
                try {
                    // An IOException here is ignored, and the crash file is still written.
                    Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
                } catch (IOException e) {
                }
            }
            String header = ErrorReporter.buildHeader(null);
            StringBuilder message = new StringBuilder();
            message.append("IME core is terminated by signal (").append(signal).append(')').append('\n').append(header);
            String output = message.toString();
            String filePath = ImeGlobals.dataDir
                    + ResourceStrings2.fileNames[51];
            byte[] bytes = output.getBytes();
            FileHelper.writeFile(filePath, bytes);
        }
    }

	public static final void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Used as a guard so no logcat process is started on a device without the binary.
	 */
	private static final boolean isLogcatAvailable(){
        File logcatFile = new File("/system/bin/logcat");
        return logcatFile.exists();
    }

	private final void startLogcatCapture() {
        boolean r = isLogcatAvailable();
        if (!r) {
            return;
        } else {
            // Collects DEBUG output from logcat until saveCrashLog stops it
            Runnable logcatRunnable = new Runnable() {
                @Override
                public void run() {
                    Process process = null;
                    BufferedReader reader = null;
                    try {
                        String[] args = new String[] {
                                "logcat", "-s", "DEBUG", "-b", "main"};
                        process = Runtime.getRuntime().exec(args);
                        reader = new BufferedReader(new InputStreamReader(
                                process.getInputStream()));
                        // A null line means the logcat stream ended, which also ends the loop when
                        // running is still true.
                        do {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            logBuffer.append(line);
                            logBuffer.append("\n");
                        } while (running);
                    } catch (Exception e) {
                    }
                finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                            }
                        }
                        if (process != null) {
                            process.destroy();
                        }
                    }
                }
            };
            // The flag is set before the thread starts, so the first loop check cannot see false.
            this.running = true;
            new Thread(logcatRunnable).start();
        }
    }

	/**
	 * Waits 5000 ms, which leaves the capture thread time to gather more output before the buffer
	 * is reported.
	 */
	public final void saveCrashLog() {
        new Timer().schedule(new TimerTask() {
            @Override
            public final void run() {
            if (ResourceStrings2.fileNames != null) {
                    // The report is skipped when ResourceStrings2.fileNames is null, but capture
                    // still stops below.
                    new ErrorReporter(mContext, logBuffer.toString()).report(false);
                }
                // The capture thread sees this only after its next line arrives, so it may append
                // one more line first.
                running = false;
            }
        }, 5000L);
    }
}
