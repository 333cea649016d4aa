/*
 * Copies one of the input method's data files from ImeGlobals.libDir into the directory held in
 * ResourceStrings2.fileNames[8], or has ImeGlobals.core write a phrase or symbol export there,
 * then shows the outcome in an alert. The constructor runs exportFile for the requested type and,
 * for type 2, runs it again as type 6; only the first result decides the message. exportFile
 * records the chosen file name and both paths in fields, which isRetryAllowed later clears.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ExportDialog extends AbsInstallDialog {
	private String sourcePath;
    private String targetPath;
    private int exportType;
    private String filename;

    /**
     * The byte type is widened into exportType; any value outside 2 to 6 makes exportFile return
     * false, so the failure text infoTexts[24] is shown.
     */
    public ExportDialog(Context context, byte type, String title) {
        super(context);
        exportType = type;
        boolean ok = exportFile();

        // The second export overwrites the same fields and its result is discarded, so a failure
        // here still leaves the success message.
        if (exportType == 2) {
            exportType = 6;
            exportFile();
        }

        StringBuilder sb = new StringBuilder();
        String str;
        if (ok) {
            sb.append(ResourceStrings2.infoTexts[52]).append('\n').append(ResourceStrings2.fileNames[8])
                    .append(ResourceStrings2.infoTexts[51]);
            str = sb.toString();
        } else {
            str = ResourceStrings2.infoTexts[24];
        }

        showAlert(title, str, null, 0, 0, R.string.agrepass);
    }

    /**
     * Types 3 and 5 are produced by the engine straight into the target path, so they need no
     * source file; types 2, 4 and 6 need an existing source under libDir and are byte-copied. Any
     * existing target is deleted first. For types 3 and 5, success is reported as soon as the
     * engine call returns.
     */
    private final boolean exportFile() {
        String srcArray = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean ok = false;

        switch (exportType) {
            case 2:
                srcArray = ResourceStrings2.pathTable[2];
                break;
            case 3:
                srcArray = ResourceStrings2.fileNames[49];
                break;
            case 4:
                srcArray = ResourceStrings2.prefixTable[10];
                break;
            case 5:
                srcArray = ResourceStrings2.fileNames[19];
                break;
            case 6:
                srcArray = ResourceStrings2.pathTable[3];
                break;
            default:
                return false;
        }

        filename = srcArray;
        if (exportType != 5 && exportType != 3) {
            sourcePath = ImeGlobals.libDir + filename;
            File src = new File(sourcePath);
            if (!src.exists()) {
                return false;
            }
        }

        targetPath = ResourceStrings2.fileNames[8] + filename;
        File dst = new File(targetPath);
        if (dst.exists()) {
            dst.delete();
        }

        if (exportType == 5) {
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlPhraseExport(targetPath, 0);
                return true;
            }
        } else if (exportType == 3) {
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlSymExport(targetPath);
                return true;
            }
        } else {
            // Copies in 4096-byte chunks; ok becomes true only after the whole stream is written,
            // and any exception leaves it false.
            byte[] buffer = new byte[4096];

            try {
                fis = new FileInputStream(sourcePath);
                // files of 16 MB or more are not copied
                if (fis.available() >> 24 > 0) {
                    // This return still passes through the finally block, which closes fis.
                    return false;
                }


                fos = new FileOutputStream(targetPath);
                int count;

                while ((count = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }

                ok = true;
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
            return ok;
        }

    }

    @Override
    protected boolean isRetryAllowed(int option) {
        sourcePath = null;
        targetPath = null;
        filename = null;
        return true;
    }
}
