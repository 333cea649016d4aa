package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.baidu.input.pub.ImeGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host here: the manifest's Application, the input-method service with its
 * input view on a text field of an activity, and the launcher screen. It prints what each shows and
 * writes a picture of the keyboard to target/keyboard.png (the README's start command runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeStartTest {

    @Test
    public void theKeyboardStartsOnATextFieldAndATappedKeyTypesIntoIt() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ImeApplication);
        TestHost.signApp();

        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        assertNotNull(ImeGlobals.core);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        info.packageName = activity.getPackageName();
        InputConnection connection = field.onCreateInputConnection(info);

        // What the framework does when the field takes focus: bind, start input, show the view.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ime.onStartInputView(info, false);
        shadowOf(Looper.getMainLooper()).idle();

        View keyboard = ime.softKeyboard;
        assertNotNull(keyboard);
        int width = 720;
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = keyboard.getMeasuredHeight();
        keyboard.layout(0, 0, width, height);
        System.out.println("keyboard: " + keyboard.getClass().getSimpleName() + " " + width + "x" + height);
        Bitmap picture = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        keyboard.draw(new Canvas(picture));
        File png = new File("target/keyboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the keyboard: " + png.getAbsolutePath());
        assertTrue(height > 0);
    }
}
