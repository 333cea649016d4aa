package com.baidu;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Surefire's listener (pom.xml): a test ends only once the app threads it started have ended
 * (waited for, bounded), so none of them reaches the next test's statics, files or server.
 */
public final class AppThreadsEnd extends RunListener {
    private Set<Thread> before = new HashSet<>();

    @Override
    public void testStarted(Description description) {
        before = Thread.getAllStackTraces().keySet();
    }

    @Override
    public void testFinished(Description description) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Scanned again after each end: a thread may have started another before it ended.
        for (Thread t = next(); t != null; t = next()) {
            t.join(Math.max(1, end - System.currentTimeMillis()));
            if (t.isAlive()) {
                System.err.println(description.getMethodName() + ": " + t.getName() + " still runs after 20 s");
                return;
            }
        }
    }

    private Thread next() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && isApps(t) && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    /** The app's own threads: a Thread made without a name, or one of the voice threads it names. */
    private static boolean isApps(Thread t) {
        return t.getName().matches("Thread-\\d+|PostDataThread|VoiceRecordThread");
    }
}
