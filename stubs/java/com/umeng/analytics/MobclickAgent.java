/*
 * Stand-in for the analytics SDK's MobclickAgent (session statistics). Nothing is sent anywhere:
 * it keeps, in memory, which screens were resumed and paused and how long each stayed in front.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final Map<String, Long> resumedAt = new HashMap<String, Long>();
    private static final Map<String, Long> timeInFront = new HashMap<String, Long>();
    private static final Map<String, Integer> resumeCounts = new HashMap<String, Integer>();

    private MobclickAgent() {
    }

    public static synchronized void onResume(Context context) {
        if (context == null)
            return;
        String page = context.getClass().getName();
        resumedAt.put(page, SystemClock.elapsedRealtime());
        Integer count = resumeCounts.get(page);
        resumeCounts.put(page, count == null ? 1 : count + 1);
    }

    public static synchronized void onPause(Context context) {
        if (context == null)
            return;
        String page = context.getClass().getName();
        Long start = resumedAt.remove(page);
        if (start != null) {
            Long total = timeInFront.get(page);
            long spent = SystemClock.elapsedRealtime() - start;
            timeInFront.put(page, total == null ? spent : total + spent);
        }
    }
}
