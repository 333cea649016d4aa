package com.baidu.input.pub;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The crash writer. The application's uncaught-exception handler reports the stack trace of a
 * Java crash, and CoreCrashHandler reports the engine crash that it read back on the next start
 * together with the logcat lines it gathered. Each report is appended to a log file in the app's
 * own files folder, so it survives the process that is about to end.
 */
public final class ErrorReporter
{
	private static final String LOG_NAME = "crash.log";
	// A log past this size is started anew, so a crash loop cannot fill the storage.
	private static final long MAX_LOG_SIZE = 64 * 1024;

	private Context context;
	private String text;

	public ErrorReporter(Context context, String text)
	{
		this.context = context;
		this.text = text;
	}

	/**
	 * Time of the report and the device and system it ran on, one item a line, then extra when
	 * it is not null.
	 */
	public static final String buildHeader(String extra)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
		sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
		if (extra != null)
		{
			sb.append(extra).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Appends the text to the crash log; withHeader puts buildHeader's lines before it, for texts
	 * that do not carry them already.
	 */
	public final void report(boolean withHeader)
	{
		File dir;
		if (context != null)
		{
			dir = context.getFilesDir();
		}
		else if (ImeGlobals.dataDir != null)
		{
			dir = new File(ImeGlobals.dataDir);
		}
		else
		{
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (withHeader)
		{
			sb.append(buildHeader(null));
		}
		sb.append(text).append('\n');
		File file = new File(dir, LOG_NAME);
		FileOutputStream out = null;
		try
		{
			if (!dir.exists())
			{
				dir.mkdirs();
			}
			out = new FileOutputStream(file, file.length() < MAX_LOG_SIZE);
			out.write(sb.toString().getBytes("UTF-8"));
			out.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
