/*
 * Timer task that posts a message to the given Handler on each run, with the message's what field
 * set to the type given at construction, so work timed on a Timer thread continues on the
 * handler's thread.
 */
package solvavo;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class MessageTask extends TimerTask {
    private int mType; // 线程类型
    /**
     * 子线程和主线程通信的桥梁
     */
    private Handler mHandler;

    public MessageTask(Handler handler, int type) {
        mHandler = handler;
        mType = type;
    }

    @Override
    public void run() {
        Message message = new Message();
        message.what = mType;
        mHandler.sendMessage(message);
    }
}
