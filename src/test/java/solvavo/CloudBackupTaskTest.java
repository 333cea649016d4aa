package solvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.input.ImeService;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;
import com.baidu.input.TestHost;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Job D: the user words are backed up from the dictionary settings into the backup zip, and the
 * restore broadcast the keyboard service listens for brings them back into the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTaskTest {
    private Application app;

    @Before
    public void startEngine() {
        app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        ImeGlobals.core = null;
        ImeGlobals.initEngine(app);
    }

    @Test
    public void wordsBackedUpFromTheSettingsComeBackThroughTheRestoreBroadcast() throws Exception {
        ImeGlobals.core.PlAdjustEnWord("hello", 5);
        ImeGlobals.core.PlAdjustCnWordbyUni("\u4f60\u597d", "ni'hao", 5);
        File zip = new File(CloudBackupTask.BACKUP_PATH);
        zip.delete();

        ImeSubConfigActivity settings = ImeSubConfigActivityTest.open(5, null);
        ImeSubConfigActivityTest.click(settings, "input_cloud_backup");
        TestHost.waitFor(() -> isComplete(zip));
        assertTrue(isComplete(zip));

        ImeGlobals.core.PlFindUsWord("", 20);
        ImeGlobals.core.PlDeleteUsWord(null, 0, false);
        ImeGlobals.core.PlFindUsWord("", 1);
        ImeGlobals.core.PlDeleteUsWord(null, 0, true);
        assertEquals(0, ImeGlobals.core.PlFindUsWord("", 20) + ImeGlobals.core.PlFindUsWord("", 1));

        com.baidu.input.TestHost.signApp();
        Robolectric.buildService(ImeService.class).create();
        app.sendBroadcast(new Intent("baidu.ime.user.RESTORE").putExtra("filepath", zip.getPath()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ImeGlobals.core.PlFindUsWord("hello", 20));
        assertEquals(1, ImeGlobals.core.PlFindUsWord("\u4f60\u597d", 1));
    }

    private static boolean isComplete(File zip) {
        try (ZipFile z = new ZipFile(zip)) {
            return z.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
