package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeSubConfigActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpPrefTest {

    @Test
    public void helpUnpacksTheBundledPageAndOpensIt() throws Exception {
        ImeSubConfigActivity help = ImeSubConfigActivityTest.open(9, null);

        ImeSubConfigActivityTest.click(help, "HELP");

        File page = new File(help.getFilesDir(), "help.html");
        assertTrue(page.exists());
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("<html>"));
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + page.getPath(), view.getDataString());
        assertEquals("text/html", view.getType());
    }
}
