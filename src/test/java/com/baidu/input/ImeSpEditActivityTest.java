package com.baidu.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImeSpEditActivityTest {

    @Test
    public void theSchemeEditorSavesTheFileTheKeyboardLoads() throws Exception {
        ImeSubConfigActivity general = ImeSubConfigActivityTest.open(1, null);
        ImeSubConfigActivityTest.click(general, "shuangpin"); // the scheme entries depend on it
        ImeSubConfigActivityTest.click(general, "spedit2");
        Intent intent = shadowOf(general).getNextStartedActivity();
        assertEquals(ImeSpEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getByteExtra("key", (byte) 0));

        ImeSpEditActivity editor = Robolectric.buildActivity(ImeSpEditActivity.class, intent)
                .setup().get();
        EditText text = findEditText(editor);
        text.setText("zh=v\nch=i");
        editor.findViewById(0).performClick();

        File scheme = new File(ImeGlobals.libDir + ResourceStrings2.pathTable[2]);
        assertArrayEquals("zh=v\nch=i".getBytes("GBK"), Files.readAllBytes(scheme.toPath()));
        assertTrue(editor.isFinishing());

        // Opened again, the editor shows what was saved.
        ImeSpEditActivity again = Robolectric.buildActivity(ImeSpEditActivity.class, intent)
                .setup().get();
        assertEquals("zh=v\nch=i", findEditText(again).getText().toString());
    }

    @Test
    public void eachPickedSchemeBecomesTheFileTheKeyboardLoads() throws Exception {
        ImeSubConfigActivity general = ImeSubConfigActivityTest.open(1, null);
        ImeSubConfigActivityTest.click(general, "shuangpin");
        String[] files = general.getResources().getStringArray(R.array.sp_scheme_files);
        File scheme = new File(ImeGlobals.libDir + ResourceStrings2.pathTable[2]);
        for (int i = 0; i < files.length; i++) {
            ImeSubConfigActivityTest.click(general, "spscheme");
            android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            picker.getListView().performItemClick(null, i, i);
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();

            byte[] table = general.getAssets().open("sp/" + files[i] + "26.ini").readAllBytes();
            assertTrue(new String(table, "GBK").contains("[韵母]"));
            assertArrayEquals(files[i], table, Files.readAllBytes(scheme.toPath()));
        }
    }

    @Test
    public void anEditorOpenedWithoutAKnownFileCloses() {
        ActivityController<ImeSpEditActivity> c = Robolectric.buildActivity(ImeSpEditActivity.class,
                new Intent().putExtra("key", (byte) 1)).create();
        assertTrue(c.get().isFinishing());
    }

    private static EditText findEditText(ImeSpEditActivity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup)
                ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (EditText) root.getChildAt(0);
    }
}
