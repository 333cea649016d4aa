/*
 * Installs itself as the process-wide handler for uncaught exceptions, and starts and stops the
 * shared login listener, ignoring any failure from either.
 */
package com.baidu.input;

import android.app.Application;
import android.content.Intent;

import com.baidu.input.pub.ErrorReporter;
import com.baidu.util.account.LoginShareListener;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常处理
 */
public final class MyApplication extends Application implements Thread.UncaughtExceptionHandler
{

    @Override
    public final void onCreate()
    {
        super.onCreate();
        // The handler is set first, so a crash during listener init already reaches
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
		try {
		    LoginShareListener.init(this.getApplicationContext());
		} catch (Throwable e) {
		}
    }
    
    @Override
    public final void onTerminate()
    {
        super.onTerminate();
        try{
        	LoginShareListener.destroy();
        }catch (Throwable e) {
		}
    }
    
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable)
    {
        // On a crash, broadcasts an intent with exploration_state true and flag value 32, hands
        // the stack trace text to ErrorReporter, then exits the process, so no later handler runs.
        throwable.printStackTrace();
        
        Intent intent = new Intent("com.wellelor.action.TOUCH_EXPLORATION");
        intent.putExtra("exploration_state", true);
        intent.setFlags(32);
        sendBroadcast(intent);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        new ErrorReporter(this, sw.toString()).report(true);
        System.exit(0);

    }
}
