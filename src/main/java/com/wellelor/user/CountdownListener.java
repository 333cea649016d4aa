/*
 * Receives per-second progress and the end of a countdown.
 */
package com.wellelor.user;

public interface CountdownListener {
    
    public void schedule(long count);
    
    public void countdownFinish();

}
