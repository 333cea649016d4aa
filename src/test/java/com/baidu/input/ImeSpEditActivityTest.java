package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Job D: the user's double-pinyin scheme file is shown, edited and saved back in GBK. */
@RunWith(RobolectricTestRunner.class)
public class ImeSpEditActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
    }

    private ImeSpEditActivity open(byte key) {
        Intent intent = new Intent(app, ImeSpEditActivity.class).putExtra("key", key);
        return Robolectric.buildActivity(ImeSpEditActivity.class, intent).setup().get();
    }

    @Test
    public void theUserSchemeIsShownAndSavedBackInGbkForTheEngineToReload() throws Exception {
        File scheme = new File(ImeGlobals.libDir + "sp_usr.ini");
        Files.write(scheme.toPath(), "[\u65b9\u6848]\nzh=v\n".getBytes("GBK"));
        ImeGlobals.isCapsLock = false;

        ImeSpEditActivity activity = open((byte) 6);
        EditText editor = ReflectionHelpers.getField(activity, "contentEdit");
        assertEquals("[\u65b9\u6848]\nzh=v\n", editor.getText().toString());
        editor.setText("[\u65b9\u6848]\nzh=u\n");
        activity.findViewById(0).performClick();

        assertEquals("[\u65b9\u6848]\nzh=u\n", new String(Files.readAllBytes(scheme.toPath()), "GBK"));
        assertTrue(ImeGlobals.isCapsLock);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesTheFileAndAnUnknownKeyCloses() throws Exception {
        File table = new File(ImeGlobals.libDir + "sp26.ini");
        Files.write(table.toPath(), "a=b\n".getBytes("GBK"));
        ImeSpEditActivity activity = open((byte) 2);
        ((EditText) ReflectionHelpers.getField(activity, "contentEdit")).setText("x");
        activity.findViewById(1).performClick();

        assertEquals("a=b\n", new String(Files.readAllBytes(table.toPath()), "GBK"));
        assertTrue(activity.isFinishing());
        assertTrue(open((byte) 1).isFinishing());
    }
}
