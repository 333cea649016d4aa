/*
 * Wraps the native input core. A static initializer loads the library from ImeGlobals.libDir, and
 * the instance methods call native methods inherited from PlumCore, most of them while locked on
 * ImeGlobals.core so threads take turns. init streams a two-part data asset into native memory,
 * checks the total length, then initializes the core. cleanOldGram can delete an undersized gram
 * file and restart the engine through ImeGlobals. When the library fails to load,
 * reportLoadFailure records file details and a flag that the next initEngine acts on.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.input.PlumCore;
import com.baidu.input.ime.ImeSettings;

import java.io.File;
import java.io.InputStream;

public final class PlumEngine extends PlumCore {
    static {
        // libDir must be set before this class first loads. A load failure goes to
        // reportLoadFailure, which rethrows, so class initialization fails.
        final String lib = ImeGlobals.libDir + "inputcore";
        try {
            System.load(lib);
        } catch (UnsatisfiedLinkError ule) {
            reportLoadFailure(ule);
        }
    }

    /**
     * Records the library file's details in fileStats and sets and flushes flag 1915, so the next
     * initEngine deletes the first pathTable file. It then waits two seconds, requests garbage
     * collection, and rethrows the original error so the caller still fails.
     */
    private static final void reportLoadFailure(UnsatisfiedLinkError ule) {
        String path = ImeGlobals.libDir + "inputcore";
        if (path != null) {
            ImeGlobals.fileStats = new int[5];
            File f = new File(path);
            if (f.exists()) {
                ImeGlobals.fileStats[0] = 1;
                ImeGlobals.fileStats[1] = (f.canRead() ? 1 : 0);
                ImeGlobals.fileStats[2] = (f.canWrite() ? 1 : 0);
                // length and lastModified are longs cast to int, so values beyond the int range
                // wrap.
                ImeGlobals.fileStats[3] = (int) f.length();
                ImeGlobals.fileStats[4] = (int) f.lastModified();
            } else {
                ImeGlobals.fileStats[0] = 0;
                ImeGlobals.fileStats[1] = 0;
                ImeGlobals.fileStats[2] = 0;
                ImeGlobals.fileStats[3] = 0;
                ImeGlobals.fileStats[4] = 0;
            }
        }

        if (ImeGlobals.featureFlags == null)
            ImeGlobals.featureFlags = new ConfigStore(false);
        ImeGlobals.featureFlags.writeBoolean(1915, true);
        ImeGlobals.featureFlags.flush(true);

        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }

        System.gc();

        throw ule;
    }

    /**
     * Must run with ImeGlobals.core already set, since it locks on that field. Package info with
     * signatures goes to PlInit, or null if the lookup fails. A native buffer is allocated, both
     * asset parts are appended at a running offset, and PlCzCheck receives the total. Any failure
     * only sets crcOk false, and PlInit still runs with that flag. FileHelper.fileNames is cleared
     * afterwards, so loadFiles must run before each call.
     */
    public final void init(Context ctx) {
        ImeGlobals.statusBytes[0] = 0;
        PackageInfo pi = null;
        try {
            ImeGlobals.packageName = ctx.getPackageName();
            pi = ctx.getPackageManager().getPackageInfo(
                    ImeGlobals.packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
        }
        boolean crcOk = true;
        ImeGlobals.statusBytes[0] = 1;
        CoreCrashHandler.setContext(ctx);
        ImeGlobals.statusBytes[0] = 2;
        synchronized (ImeGlobals.core) {
            try {
                ImeGlobals.statusBytes[0] = 3;
                if (PlCzAlloc(1355758)) {
                    byte[] buf = new byte[8192];
                    int shift = 0, len;
                    InputStream in = null;
                    boolean failed = false;
                    try {
                        // the data asset is split into two parts, appended in order
                        for (int part = 0; part < 2 && !failed; part++) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(ResourceStrings2.fileNames[32]);
                            sb.append(part);
                            String name = sb.toString();
                            name = ResourceStrings2.appendSuffix(name, (byte) 13);
                            in = ctx.getAssets().open(name);
                            // shift counts the bytes appended across both parts: parts of 8192 and
                            // 3000 bytes end with shift 11192.
                            while (in.available() > 0) {
                                len = in.read(buf);
                                if (len > 0) {
                                    if (!PlCzAppend(buf, shift, len)) {
                                        failed = true;
                                        break;
                                    }
                                    shift += len;
                                }
                            }
                            // On failure the stream stays open and the finally block closes it.
                            if (!failed) {
                                in.close();
                                in = null;
                            }
                        }
                    } catch (Exception ex) {
                        failed = true;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                                in = null;
                            } catch (Exception ex) {
                            }
                        }
                    }

                    if (failed || !PlCzCheck(shift)) {
                        crcOk = false;
                    }
                } else {
                    crcOk = false;
                }
                ImeGlobals.statusBytes[0] = 4;
                PlInit(FileHelper.fileNames, pi, crcOk);
                ImeGlobals.statusBytes[0] = 5;
            } catch (UnsatisfiedLinkError ule) {
                reportLoadFailure(ule);
            }
        }
        FileHelper.fileNames = null;
        ImeGlobals.isInitializing = false;
        ImeGlobals.statusBytes[0] = 6;
    }

    /**
     * Sets isImporting for the length of the native call under the core lock and returns that
     * call's result, reusing freq to hold it.
     */
    public final int importWords(String path, int freq) {
        synchronized (ImeGlobals.core) {
            ImeGlobals.isImporting = true;
            freq = PlImportWords(path, freq);
            ImeGlobals.isImporting = false;
            return freq;
        }
    }

    /**
     * Uses the same isImporting flag as importWords, so the flag does not tell an export from an
     * import.
     */
    public final int exportWords(String path, byte interval) {
        synchronized (ImeGlobals.core) {
            ImeGlobals.isImporting = true;
            int ret = PlExportWords(path, interval);
            ImeGlobals.isImporting = false;
            return ret;
        }
    }

    /**
     * Runs only when decrementByte on flag 1835 returns true and isGramUpdatable is set. A gram
     * file under 10240 bytes is always marked for deletion. Larger files are marked only when the
     * core reports one of two known versions and the file is below that version's size. Example: a
     * 3,774,608-byte file is deleted under the first version and kept under the second. Deleting
     * closes and reinitializes the engine.
     */
    public final void cleanOldGram(Context ctx) {
        if (!ImeGlobals.featureFlags.decrementByte(1835)
                || !ImeGlobals.isGramUpdatable)
            return;

        File file = new File(ImeGlobals.libDir + ResourceStrings2.prefixTable[13]);
        boolean flag = false;

        // an undersized gram file for a known version is deleted and reloaded
        if (file.length() >= 10240L) {
            synchronized (ImeGlobals.core) {
                final int vn = ImeGlobals.core.PlGetGramVersion();
                if (vn == 20120820)
                    flag = (file.length() < 3774888L);
                else if (vn == 20120816)
                    flag = (file.length() < 3774608L);
                else
                    flag = false;
            }
        } else
            flag = true;

        // Java monitors are reentrant, so closeEngine and reinitEngine can take the core lock
        // again inside this block.
        if (flag && file.exists()) {
            if (file.delete()) {
                synchronized (ImeGlobals.core) {
                    ImeGlobals.closeEngine();
                    ImeGlobals.reinitEngine(ctx);
                }
            }
        }
    }

    /**
     * Flushes, then closes, under the core lock; ImeGlobals.closeEngine calls it.
     */
    public final void close() {
        synchronized (ImeGlobals.core) {
            PlFlush();
            PlClose();
        }
    }

    /**
     * Returns -1 for a null or unavailable code. When the count is -1 and big5 is on, the string
     * at code.index is fetched again with PlGetStr option 3 and counted instead. Unlike most
     * methods here, it does not lock on core.
     */
    public final int getCandidateCount(CoreString code) {
        int num = -1;
        if (code != null && code.isAvailable()) {
            num = ImeGlobals.core.PlCtGetCount(code.value);
            if (num == -1 && ImeSettings.big5) {
                CoreString tempCode = new CoreString();
                ImeGlobals.core.PlGetStr(tempCode, code.index,
                        3);
                if (tempCode.isAvailable())
                    num = ImeGlobals.core.PlCtGetCount(tempCode.value);
            }
        }
        return num;
    }

    /**
     * Phrases are visited from the last index down to 0, so removing one does not shift the
     * indices still to come; the group edit runs after them. editPhrase takes the same lock again,
     * which the reentrant monitor allows.
     */
    public final int editPhraseGroup(PhraseGPInfo info, byte type) {
        synchronized (ImeGlobals.core) {
            // type 2 also removes every phrase of the group
            if (type == 2) {
                PhraseInfo s = new PhraseInfo();
                s.group_id = info.group_id;
                int count = PlPhraseGetCount(info.group_id);
                for (int i = count - 1; i >= 0; i--) {
                    PlPhraseGetInfo(s, i);
                    editPhrase(s,
                            (byte) 2);
                }
            }
            return PlPhraseGPEdit(info, type);
        }
    }

    public final int editPhrase(PhraseInfo phraseInfo, byte type) {
        synchronized (ImeGlobals.core) {
            return PlPhraseEdit(phraseInfo, type);
        }
    }

    /**
     * Installs the cell file, flushes the core, then deletes the source file whatever the result,
     * and returns the native result code.
     */
    public final int installCell(String str) {
        synchronized (ImeGlobals.core) {
            int ret = PlCellInstall(str);
            System.out.println("PlCellInstall --------------- result=" + ret);
            PlFlush();
            FileHelper.delete(str);
            return ret;
        }
    }
}
