/*
 * Base for background jobs that each run on a new thread. start() sets the shared running flag and
 * spawns the thread. run() waits 511 ms, calls the subclass's execute(), then drops the callback
 * and clears the flag. If execute() throws, ImeGlobals.isInitializing is reset and the callback,
 * if any, gets toUI(taskType, 0).
 */
package com.baidu;

import com.baidu.input.pub.ImeGlobals;

public abstract class BaseWorkerTask
    implements Runnable
{

    protected UiCallback2 callback;
    protected int taskType;
    /**
     * Static, so one flag is shared by every instance; any task's start() sets it and any task's
     * run() clears it.
     */
    protected static boolean running;
    /**
     * cancel() only sets this flag and run() never reads it, so any early stop is up to execute().
     */
    protected boolean cancelled = false;

    public BaseWorkerTask(UiCallback2 uicallback, int i)
    {
        super();
        callback = uicallback;
        taskType = i;
        cancelled = false;
    }

    public static final boolean isRunning()
    {
        boolean flag;
        if(!running)
            flag = true;
        else
            flag = false;
            
        return flag;
    }

    public final void cancel()
    {
        cancelled = true;
    }

    protected abstract void execute();

    @Override
    public final void run()
    {
        try
        {
            Thread.sleep(511L);
            execute();
        }
        catch(Exception exception)
        {
        	ImeGlobals.isInitializing = false;
            if(callback != null)
                callback.toUI(taskType, 0);
        }
        callback = null;
        running = false;
    }

    public final void start()
    {
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    static 
    {
        running = false;
    }
}
