/*
 * On click, unzips a help bundle from the assets into the app's private files, once per instance.
 * It then opens the help page from the library directory through ActivityIntents, and falls back
 * to a WebView inside a dialog if that call throws. A help dialog that is already showing makes
 * further clicks do nothing.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//帮助列表
public final class HelpPref extends Preference {
    /**
     * Set after the first extraction attempt, even one that stopped part way, so later clicks skip
     * the unzip.
     */
    private boolean extracted;
    private WebView webView;
    private AlertDialog helpDialog;

    public HelpPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        extracted = false;
    }

    protected final void onClick() {
        // Returning here keeps a second help dialog from stacking on top of the visible one.
        if (helpDialog != null && helpDialog.isShowing()) {
            return;
        }
        Context context = getContext();

        // Unzips the help asset into the app's private files; each entry replaces any file of the
        // same name.
        if (!extracted) {
            byte[] basso = FileHelper.readAsset(getContext(), ResourceStrings2.fileNames[15]);
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(basso));
            ZipEntry ze;
            try {
                // A 4 KB buffer copies each entry chunk by chunk into memory before it is written
                // out.
                byte[] bBuffer = new byte[1024 * 4];
                while ((ze = zis.getNextEntry()) != null) {
                    String entryName = ze.getName();
                    ByteArrayOutputStream bin = new ByteArrayOutputStream();
                    for (int n; (n = zis.read(bBuffer)) > 0; ) {
                        bin.write(bBuffer, 0, n);
                    }
                    byte[] entryData = bin.toByteArray();
                    zis.closeEntry();
                    context.deleteFile(entryName);
                    FileOutputStream fos = context.openFileOutput(
                            entryName,
                            Context.MODE_PRIVATE);
                    fos.write(entryData);
                    fos.close();
                }
            } catch (Exception e) {
            }
            extracted = true;
        }
        String absPath = "file://" + ImeGlobals.libDir + ResourceStrings2.fileNames[14];
        try {
            ActivityIntents.openScreen(context, (byte) 7, absPath);
        } catch (Exception e) {
            // The WebView and its dialog are built on the first fallback only and are reused on
            // later ones.
            if (webView == null) {
                webView = new WebView(context);
                webView.loadUrl(absPath);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(ImeGlobals.skinPath);
                dialog.setView(webView);
                helpDialog = dialog.create();
            }
            helpDialog.show();
        }
    }
}
