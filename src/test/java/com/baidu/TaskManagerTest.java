package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Store downloads (FileTask.obtainTask, as the emoji store starts them) share four slots. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @Test
    public void aFifthDownloadWaitsForASlotAndACancelledOneFreesItsSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        DeviceEnv.initAppInfo(app);
        ReflectionHelpers.setStaticField(NetworkRequest.class, "appContext", null);
        NetworkRequest.setContext(app);
        CountDownLatch release = new CountDownLatch(1);
        try (NetTestServer server = new NetTestServer((r, ex) -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            NetTestServer.reply(ex, 200, "application/zip", r.path().getBytes("UTF-8"));
        })) {
            FileTask[] packs = new FileTask[5];
            for (int i = 0; i < packs.length; i++) {
                packs[i] = new FileTask();
                packs[i].id = 900 + i;
                packs[i].url = "http://127.0.0.1:8765/emoji/pack" + i + ".zip";
                packs[i].localPath = app.getCacheDir() + "/pack" + i + ".zip";
                packs[i].obtainTask((byte) 2, null);
            }
            try {
                for (int i = 0; i < 4; i++) {
                    assertNotNull(server.next("/emoji/", 10));
                }
                assertNull(server.next("/emoji/", 2));

                packs[0].removeTask((byte) 2);
                NetTestServer.Request fifth = server.next("/emoji/", 10);
                assertNotNull(fifth);
                assertEquals("/emoji/pack4.zip", fifth.path());
            } finally {
                release.countDown();
            }
            for (int i = 1; i < packs.length; i++) {
                File file = new File(packs[i].localPath);
                for (int t = 0; t < 200 && packs[i].getTask((byte) 2) != null; t++) {
                    Thread.sleep(25);
                }
                assertArrayEquals(("/emoji/pack" + i + ".zip").getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
            }
            assertFalse(new File(packs[0].localPath).exists());
        }
    }
}
