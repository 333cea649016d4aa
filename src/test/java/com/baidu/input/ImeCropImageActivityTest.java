package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** A custom skin picture: picked from the gallery, shown for a 5:3 crop and saved for the skin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeCropImageActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPickedPictureIsCroppedAt5To3AndSavedForTheSkin() throws Exception {
        ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = tmp.getRoot().getPath() + "/baidu/ime/";
        DeviceEnv.initDirectories(RuntimeEnvironment.getApplication());
        // the screen size that the settings and the keyboard read at their start
        DeviceEnv.applyScreenConfig(RuntimeEnvironment.getApplication().getResources());
        File picture = tmp.newFile("photo.png");
        Bitmap photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ActivityController<ImeCropImageActivity> c = Robolectric.buildActivity(ImeCropImageActivity.class,
                new Intent().putExtra("key", 48424).putExtra("transfer", true).putExtra("type", 1)).setup();
        ShadowActivity crop = shadowOf(c.get());
        ShadowActivity.IntentForResult pick = crop.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        crop.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        // the picture is shown for cropping, with the 5:3 frame the skin needs
        assertFalse(c.get().isFinishing());
        Bitmap shown = ReflectionHelpers.getField(c.get(), "sourceBitmap");
        int sample = Math.max(1, (int) ReflectionHelpers.getField(c.get(), "sampleSize"));
        assertEquals(1000 / sample, shown.getWidth());
        assertEquals(5, (int) ReflectionHelpers.getField(c.get(), "aspectX"));
        assertEquals(3, (int) ReflectionHelpers.getField(c.get(), "aspectY"));

        // save: a worker thread writes the crop, then the screen closes with the file's URI
        c.get().findViewById(2131231021).performClick();
        TestHost.waitFor(() -> c.get().isFinishing());
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, crop.getResultCode());
        File saved = new File(Uri.parse(crop.getResultIntent().getAction()).getPath());
        Bitmap skin = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(saved + " holds the crop", skin);
        assertEquals(5f / 3, skin.getWidth() / (float) skin.getHeight(), 0.02f);
    }
}
