/*
 * Counts down one minute in one-second steps. Each tick is forwarded to the listener as whole
 * seconds left, followed by the finish.
 */
package com.wellelor.user;

import android.os.CountDownTimer;

public class CountdownTimer extends CountDownTimer {

    public CountdownListener listener;
    
    private boolean finished = true;

    public CountdownTimer(CountdownListener listener) {
        super(1000 * 60, 1000);
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        if(listener != null){
            finished = true;
            listener.countdownFinish();
        }

    }

    @Override
    public void onTick(long millisUntilFinished) {
        if(listener != null){
            finished = false;
            // Integer division truncates, so 59 800 ms left is reported as 59.
            listener.schedule(millisUntilFinished/1000);
        }
        
    }
    
}
