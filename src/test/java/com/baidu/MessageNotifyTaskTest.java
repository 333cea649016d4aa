package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.input.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A message shown from a worker thread (a failed crop, the contact refresh notice). */
@RunWith(RobolectricTestRunner.class)
public class MessageNotifyTaskTest {

    @Test
    public void theMessageIsToastedAndTheWorkerSlotIsFreeAfterwards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MessageNotifyTask(app, "图片处理失败").start();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片处理失败", ShadowToast.getTextOfLatestToast());

        // Once the toast's time is over, the task ends, so other worker tasks (a dictionary
        // install, the start-up import) may start again.
        for (int i = 0; i < 100 && !BaseWorkerTask.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(BaseWorkerTask.isRunning());
    }
}
