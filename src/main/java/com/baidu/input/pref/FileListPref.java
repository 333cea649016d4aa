/*
 * Lets the user pick a keyboard-layout file from a directory listing, or the system default, and
 * then installs that choice. onClick does anything only when the preference key ends in the digit
 * 4: it scans the directory, builds parallel display-name and file-name arrays with the default
 * label at index 0, and then opens the list. doSelf either resets the default resources, or shows
 * a modal progress dialog and posts run about half a second later. run maps the chosen display
 * name back to its file, loads the file as a key map, copies it into the library directory,
 * dismisses the progress dialog and may report the result. run reads the fields that onClick
 * fills, so onClick must have run first.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.baidu.KeyMapTable;
import com.baidu.SkinTheme;
import com.baidu.input.R;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.util.ArrayList;

//列表类别的配置设定
public final class FileListPref extends CustListPref implements Runnable {

    /**
     * Stored file names, parallel to entryNames: index i of both arrays refers to the same file,
     * and index 0 holds the default label.
     */
    private CharSequence[] entryPaths;

    /**
     * Digit taken from the last character of the preference key; only the value 4 leads to a
     * directory listing.
     */
    private byte keyType;

    private ProgressDialog progressDialog;

    /**
     * Base directory plus subDir; run prefixes it to the chosen file name to build the path it
     * reads.
     */
    private String dirPath;
    private String subDir;
    /**
     * Suffix index that listed files must match; 3 selects keyboard layouts and also tells run to
     * load a key map. A value of 0 or below would accept every file.
     */
    private byte filterType;
    private String filePrefix;

    /**
     * Display names with the prefix and suffix stripped; they also serve as entry values, so
     * getValue returns one of these strings.
     */
    private CharSequence[] entryNames;

    public FileListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultValue = getContext().getString(R.string.res_sys_default);
        if (!ImeGlobals.isInitDone) {
            setEnabled(false);
        }
        this.runSelfOnClose = true;

        // 复用类变量
        filterType = 0;
        filePrefix = null;
    }

    protected final void doSelf() {
        // Choosing the default entry resets two resource directories, releases skins and sets bit
        // 2 of sortMode; no file is loaded and no progress dialog appears.
        if (getContext().getString(R.string.res_sys_default).equals(getEntry())) {
            FileHelper.resetDir(false, ResourceStrings2.fileNames[9]);
            FileHelper.resetDir(false, ResourceStrings2.fileNames[10]);
            SkinTheme.releaseAll();
            ImeGlobals.sortMode |= 2;
            return;
        }
        boolean kmType = (keyType == 4);

        String infoText = ResourceStrings2.getInfoText(
                kmType ? (byte) 17 : (byte) 49);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(ResourceStrings2.infoTexts[42]);
        progressDialog.setMessage(infoText);
        progressDialog.setCancelable(false);
        // Kept in a global so that other code can reach the dialog that is currently active.
        ImeGlobals.alertDialog = progressDialog;
        progressDialog.show();

        // Posting run with a 511 ms delay on this thread's looper gives the progress dialog a
        // chance to draw before the file load blocks the UI.
        new Handler().postDelayed(this, 511);
    }

    protected final void onClick() {
        String key = this.getKey(); //取得key

        if (key == null) {
            keyType = 0;
        } else {
            // For a key ending in '4', '4' - '0' gives 4; any other last character gives another
            // value and the method returns early.
            keyType = (byte) (key.charAt(key.length() - 1) - '0');//取得查询表中的对应数字
        }


        if (keyType != 4) {
            return;
        }

        subDir = ResourceStrings2.fileNames[11];//键盘布局
        filterType = 3;
        filePrefix = ResourceStrings2.fileNames[12];
        dirPath = ResourceStrings2.fileNames[8] + subDir;
        ArrayList<CharSequence> eNames = new ArrayList<CharSequence>();
        ArrayList<CharSequence> ePaths = new ArrayList<CharSequence>();
        eNames.add(defaultValue);
        ePaths.add(defaultValue);
        int entryNumber;
        // list returns null when the directory is missing or unreadable; the method then returns
        // without opening the list.
        String[] skinEntries = new File(dirPath).list();
        if (skinEntries == null) {
            return; // no available
        }
        int entriesLen = skinEntries.length;
        // Example: with a prefix of 3 characters, prefixLen is 4 (the prefix plus one separator
        // character), and with a suffix of 4 characters a 14-character name keeps characters 4
        // through 9.
        int suffixLen = (filterType > 0) ? ResourceStrings2.suffixes[filterType].length() : 0;
        int prefixLen = (filePrefix != null) ? filePrefix.length() + 1 : 0;
        for (int i = 0; i < entriesLen; i++) {
            if (filterType <= 0 || ResourceStrings2.findSuffixIndex(skinEntries[i]) == filterType) {
                entryNumber = skinEntries[i].length() - suffixLen;
                eNames.add(skinEntries[i].substring(prefixLen, entryNumber));//使用英文名称不用编码
                ePaths.add(skinEntries[i]);
            }
        }
        entriesLen = eNames.size();
        this.entryNames = new CharSequence[entriesLen];
        for (int i = 0; i < entriesLen; i++) {
            this.entryNames[i] = eNames.get(i);
        }
        // The same array serves as both entries and values, so the stored value equals the display
        // name, and run maps it back to a file by index.
        this.setEntries(this.entryNames);
        this.setEntryValues(this.entryNames);
        this.entryPaths = new String[entriesLen];
        for (int i = 0; i < entriesLen; i++) {
            this.entryPaths[i] = ePaths.get(i).toString();
        }
        super.onClick();
    }

    public final void run() {
        byte[] cData;
        String entryName = null;
        String currentValue = super.getValue();
        // On a match, the display name is swapped for the stored file name at the same index.
        for (int i = 1; i < this.entryNames.length; i++) {//取消默认选项
            entryName = this.entryNames[i].toString();
            if (currentValue.equals(entryName)) {
                entryName = this.entryPaths[i].toString();
                break;
            }
        }
        String absPath = this.dirPath + entryName;
        cData = FileHelper.readFile(absPath, false);
        boolean r = false;
        String[] sa = new String[5];
        if (filterType == 3) {//键盘布局
            KeyMapTable.setContext(getContext());
            KeyMapTable km_tbl = new KeyMapTable();
            // The layout is parsed only to get the readiness result r, and is then released; the
            // copy below does not depend on r.
            km_tbl.load2(cData, true);
            r = km_tbl.isReady();
            km_tbl.clean();
            // The copy is written under the library directory, using the same string that served
            // as filePrefix.
            FileHelper.writeFile(ImeGlobals.libDir + ResourceStrings2.fileNames[12], cData);
            ImeGlobals.sortMode |= 1;
        }

        if (progressDialog != null) {
            // If the dialog no longer has a window, only the reference is dropped, so dismiss is
            // never called on a detached dialog.
            if (progressDialog.getWindow() == null || progressDialog.getWindow().getWindowManager() == null) {
                progressDialog = null;
            } else {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        StringBuilder msg = null;
        boolean showUpgrade = true;
        // On success the message is the path followed by info text 50. Because sa is freshly
        // allocated with null entries, a failed load leaves showUpgrade false and shows no dialog.
        if (r) {
            msg = new StringBuilder();
            msg.append(absPath);
            msg.append(ResourceStrings2.infoTexts[50]);
        } else if (sa != null && sa[2] != null) {
            msg = new StringBuilder(sa[2]);
        } else {
            showUpgrade = false;
        }

        if (showUpgrade) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(ResourceStrings2.infoTexts[42]);
            builder.setMessage(msg.toString());
            builder.setNegativeButton(R.string.res_ok, null);
            ImeGlobals.alertDialog = builder.create();
            ImeGlobals.alertDialog.show();

        }

        // Asks the VM to collect garbage after the file's byte array is no longer needed.
        System.gc();
    }
}
