/*
 * Bridges an account login to an activity: the constructor starts a login through
 * AccountLoginHelper, the result comes back through toUI and is posted to a handler that reports
 * success or failure to the activity and then finishes it. If the activity restarts before any
 * result, onRestart queues a delayed timeout that finishes it as a failure. toUI and onStop cancel
 * that pending timeout. After release the handler is gone, so toUI does nothing and onRestart
 * finishes the activity at once.
 */
package com.baidu.util;

import android.os.Handler;
import android.os.Message;

import com.baidu.UiCallback2;
import com.baidu.input.ImeAccountActivity;

public class AccountLoginCallback implements UiCallback2
{
    /**
     * Set only when toUI has posted a result, so a later restart does not queue a timeout on top
     * of it.
     */
    private boolean resultSent;
    
    private final int restartDelay = 350;	// The delay time for sending an exit message if restart occurs.    
    private final int successWhat = 1;
    private final int failureWhat = 2;
    private final int timeoutWhat = 4;
    
    private final ImeAccountActivity activity;
    
    private AccountLoginHelper accountLoginHelper;
    
    protected Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case timeoutWhat:
			case successWhat:
			case failureWhat:
				// Only the success message reports true; both timeout and failure report false.
				boolean bSucceed = successWhat == msg.what;
				activity.notifyResult(bSucceed);
				activity.finish();
				break;
			default:
				break;	
			}
		}
	};
    
    public AccountLoginCallback(ImeAccountActivity activity)
    {
    	this.activity = activity;
    	accountLoginHelper = new AccountLoginHelper(this.activity, this);
    	// Field initializers run before this body, so mHandler already exists when the login
    	// starts.
    	accountLoginHelper.startLogin();
    }

	public void onRestart()
	{
        if(!resultSent)
		{
			if (mHandler != null)
			{
				Message msg = Message.obtain();
				msg.what = timeoutWhat;
				// If no result comes first, this message finishes the activity as a failure 350 ms
				// later.
				mHandler.sendMessageDelayed(msg, restartDelay);
			}
			else
			{
				activity.finish();
			}
		}
	}
	
	public void onStop()
	{
		if (mHandler != null)
		{
			mHandler.removeMessages(timeoutWhat);
		}
	}

	/**
     * 登录结果的回调函数
     * 
     * @param resultCodes 值为1：表示登录成功； 其他值：表示登录失败
     */
	@Override
	public final void toUI(int smsPort, int resultCodes)
	{
		boolean bSucceed = 1 == resultCodes;
		int what = bSucceed ? successWhat : failureWhat;
		if(mHandler != null)
		{
			resultSent = true;
			// Drops any queued timeout so the activity is not notified and finished a second time.
			mHandler.removeMessages(timeoutWhat);
			mHandler.sendEmptyMessage(what);
		}
	}

	public void release()
	{
        if(mHandler != null)
        {
            // A null token removes every pending message, including queued results.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        
		if(accountLoginHelper != null)
		{
			accountLoginHelper.destroy();
			accountLoginHelper = null;
		}
	}
}
