/*
 * Sets itself as the handler for uncaught exceptions and starts login sharing at startup, stopping
 * it on terminate; a crash broadcasts an intent, hands the stack trace to an error reporter and
 * ends the process.
 */
package com.baidu.input;

import android.app.Application;
import android.content.Intent;

import com.baidu.input.pub.ErrorReporter;
import com.baidu.util.account.LoginShareListener;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ImeApplication extends Application
  implements Thread.UncaughtExceptionHandler
{
  public final void onCreate()
  {
    super.onCreate();
    // Set before login sharing starts, so a crash on any thread from here on reaches
    // uncaughtException.
    Thread.setDefaultUncaughtExceptionHandler(this);
    try
    {
      LoginShareListener.init(getApplicationContext());
      return;
    }
    catch (Throwable error)
    {
      // login sharing is optional; failures are ignored
    }
  }

  public final void onTerminate()
  {
    super.onTerminate();
    try
    {
      LoginShareListener.destroy();
      return;
    }
    catch (Throwable error)
    {
      // login sharing is optional; failures are ignored
    }
  }

  public final void uncaughtException(Thread thread, Throwable throwable)
  {
    throwable.printStackTrace();
    Intent intent = new Intent("com.wellelor.action.TOUCH_EXPLORATION");
    intent.putExtra("exploration_state", true);
    intent.setFlags(32);
    sendBroadcast(intent);
    StringWriter writer = new StringWriter();
    // The trace is printed once to the log, then again into a string for the reporter.
    throwable.printStackTrace(new PrintWriter(writer));
    new ErrorReporter(this, writer.toString()).report(true);
    // Exits with status zero only after report returns.
    System.exit(0);
  }
}
