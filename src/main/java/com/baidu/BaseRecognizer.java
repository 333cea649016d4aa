/*
 * Abstract base for the speech engines: it holds the callback that receives recognition events and
 * two options, long timeout and punctuation, that subclasses read when they configure and start a
 * session.
 */
package com.baidu;

/**
 * 语音识别基类
 */
public abstract class BaseRecognizer {
    protected boolean longTimeout;
    protected boolean punctuation = true;
    protected RecognizerCallback listener;

    public BaseRecognizer(RecognizerCallback listener) {
        this.listener = listener;
    }

    public abstract void stop();
    public abstract void cancel();
    public abstract void release();

    public void setLongTimeout(boolean longTimeout) {
        this.longTimeout = longTimeout;
    }

    public void setPunctuation(boolean punctuation) {
        this.punctuation = punctuation;
    }
}
