package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.KeyRegion;
import com.baidu.VoiceKeyboard;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.theme.SelectSkinView;
import com.baidu.input.theme.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host here: the manifest's Application, the input-method service with its
 * input view on a text field of an activity, and the launcher screen with the theme screen it opens.
 * The host's external storage is the SD card (TestHost.mountSdCard). It prints what each shows and
 * writes a picture of the keyboard to keyboard.png in the build folder (the README's start command
 * runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeStartTest {

    @Before
    public void theSdCardIsMounted() {
        TestHost.mountSdCard();
    }

    @Test
    public void theKeyboardStartsOnATextFieldAndATappedKeyTypesIntoIt() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ImeApplication);
        VoiceKeyboard shown = VoiceKeyboard.focusedField();
        ImeService ime = shown.ime;
        assertNotNull(ImeGlobals.core);
        EditText field = shown.field;

        // What the framework does when the field takes focus: bind, start input, show the view.
        shown.startInput(field.getContext().getPackageName(), null);
        shadowOf(Looper.getMainLooper()).idle();

        SoftKeyboardView keyboard = ime.softKeyboard;
        assertNotNull(keyboard);
        shown.layOut();
        int width = keyboard.getWidth();
        int height = keyboard.getHeight();
        KeymapState keymap = keyboard.currentKeymap;
        StringBuilder labels = new StringBuilder();
        for (KeyRegion key : keymap.keys) {
            if (key != null) {
                labels.append(' ').append(label(key));
            }
        }
        System.out.println("keyboard: " + width + "x" + height + ", keymap " + keyboard.getCurrentKeymapId()
                + ", keys:" + labels);
        Bitmap picture = shown.drawKeyboard();
        File png = new File(System.getProperty("build.dir", "target"), "keyboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the keyboard: " + png.getAbsolutePath());
        KeyRegion n = shown.key('n');
        assertTrue("the key n is drawn apart from the panel behind it",
                picture.getPixel(n.bounds.left + 2, n.bounds.centerY())
                        != picture.getPixel(n.bounds.left - 1, n.bounds.centerY()));

        // Pinyin: the tapped letters are composing text until a commit key ends the composition.
        shown.tap('n', 'i');
        Editable text = field.getText();
        System.out.println("after n, i: \"" + text + "\" composing " + BaseInputConnection.getComposingSpanStart(text)
                + ".." + BaseInputConnection.getComposingSpanEnd(text));
        assertEquals("ni", text.toString());
        assertEquals(2, BaseInputConnection.getComposingSpanEnd(text) - BaseInputConnection.getComposingSpanStart(text));
        shown.tap(0xf0000 | 39);
        System.out.println("after enter: \"" + text + "\"");
        assertEquals("ni", text.toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(text));
    }

    @Test
    public void theLauncherShowsTheSettingsHomeAndOpensTheThemeScreen() {
        ImeMainConfigActivityTest.grantDeclaredPermissions();
        ImeMainConfigActivityTest.setImeState(true, true);
        ImeMainConfigActivity launcher = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder shown = new StringBuilder();
        list(launcher.getPreferenceScreen(), shown);
        System.out.println("launcher " + launcher.getTitle() + ":" + shown);
        assertTrue(shown.length() > 0);
        System.out.println("the app's folder " + ResourceStrings2.fileNames[8] + " exists: "
                + new File(ResourceStrings2.fileNames[8]).isDirectory() + ", isInitDone " + ImeGlobals.isInitDone);
        assertTrue(ImeGlobals.isInitDone);

        // The launcher's skin and theme entry.
        ImeSubConfigActivityTest.click(launcher, "SKTHEME");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ImeThemeActivity.class.getName(), intent.getComponent().getClassName());
        ImeThemeActivity themes = ImeThemeActivityTest.open(intent);
        Object tab = ReflectionHelpers.getField(themes, "currentView");
        StringBuilder texts = new StringBuilder();
        texts(themes.getWindow().getDecorView(), texts);
        for (int i = 0; i < ThemeManager.getLocalCount(); i++) {
            texts.append("\n  skin ").append(ThemeManager.getThemeAt(i).name);
        }
        System.out.println("theme screen: " + (tab == null ? "no tab" : tab.getClass().getSimpleName()) + ":" + texts);
        assertFalse(themes.isFinishing());
        assertFalse("the init hint", ShadowToast.showedToast(themes.getString(R.string.init_hint)));
        assertTrue(tab instanceof SelectSkinView);
    }

    /** The texts of the shown text views under this view. */
    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static void list(PreferenceGroup group, StringBuilder out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference item = group.getPreference(i);
            out.append("\n  ").append(item.getTitle());
            if (item instanceof PreferenceGroup) {
                list((PreferenceGroup) item, out);
            }
        }
    }

    /** A key's code: its character, or F and the number of a function key (0xF0000 group). */
    private static String label(KeyRegion key) {
        return (key.keyIndex & 0xff0000) == 0xf0000 ? "F" + (key.keyIndex & 0xffff) : String.valueOf((char) key.keyIndex);
    }
}
