package com.baidu.input.pub;

import android.content.Context;

import com.baidu.TextResources;

import solvavo.AssetTextLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, asset and string-list access for the whole app. Paths without a folder are taken under
 * ImeGlobals.libDir, the app's files folder, which DeviceEnv.initDirectories sets.
 */
public final class FileHelper {
    /**
     * Full paths of the engine files, in pathTable order and then prefixTable order, for PlInit.
     * PlumEngine.init clears it after use.
     */
    public static String[] fileNames;

    // asset folders of the bitmaps, and the screen scale each was drawn for
    private static final String[] densityDirs = { "320/", "480/", "720/" };
    private static final float[] densityScales = { 1.0F, 1.5F, 2.25F };

    private static final String recordName = "record";

    /**
     * Returns null when the file is missing or cannot be read. With deleteAfter the file is
     * removed once it has been read whole.
     */
    public static final byte[] readFile(String path, boolean deleteAfter) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.isFile())
            return null;
        byte[] data = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            data = readAll(in, (int) file.length());
        } catch (Exception e) {
            data = null;
        } finally {
            closeQuietly(in);
        }
        if (data != null && deleteAfter)
            file.delete();
        return data;
    }

    /**
     * Replaces the file with data. Returns false when data is null or the write fails.
     */
    public static final boolean writeFile(String path, byte[] data) {
        if (path == null || data == null)
            return false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static final void delete(String path) {
        if (path != null)
            new File(path).delete();
    }

    /**
     * Reads a list of strings from the asset of that name: UTF-16LE text after a two-byte mark,
     * one string per line. Returns null when the asset is missing.
     */
    public static final String[] readStringList(Context ctx, String name) {
        byte[] data = readAsset(ctx, name);
        return data != null ? AssetTextLoader.parseLines(data) : null;
    }

    /**
     * Reads a table of strings from the asset of that name: a count, then each string as a byte
     * length and UTF-16LE bytes. The strings are returned as stored; any hiding of their text is
     * not undone here.
     */
    public static final String[] readCharTable(Context ctx, String name) {
        return TextResources.loadStringArray(ctx, name);
    }

    // same stored form as readCharTable
    public static final String[] readStringTable(Context ctx, String name) {
        return TextResources.loadStringArray(ctx, name);
    }

    public static final byte[] readAsset(Context ctx, String name) {
        if (ctx == null || name == null)
            return null;
        return AssetTextLoader.readAssetBytes(ctx, name);
    }

    /**
     * Picks the bitmap folder whose scale is nearest to the given screen scale. For example 2.0
     * gives "720/" and 1.2 gives "320/".
     */
    public static final String densityDirFor(float scale) {
        return densityDirs[densityIndex(scale)];
    }

    public static final String getDensityDir() {
        return densityDirFor(ImeGlobals.scaleX);
    }

    /**
     * The factor that brings a bitmap of the chosen folder to the screen scale: 2.0 over the 2.25
     * of "720/" gives about 0.89.
     */
    public static final float getScaleFactor() {
        float scale = ImeGlobals.scaleX;
        if (scale <= 0)
            return 1.0F;
        return scale / densityScales[densityIndex(scale)];
    }

    private static final int densityIndex(float scale) {
        int best = 0;
        for (int i = 1; i < densityScales.length; i++) {
            if (Math.abs(densityScales[i] - scale) < Math.abs(densityScales[best] - scale))
                best = i;
        }
        return best;
    }

    /**
     * Lists the engine files of a table under libDir into fileNames. System files (userFiles
     * false) start a new list and are copied from the assets of the same name when missing, so a
     * deleted file comes back on the next start. User files are added after them; the engine
     * creates those itself.
     */
    public static final void loadFiles(Context ctx, boolean userFiles, String[] table) {
        if (table == null)
            return;
        int start = 0;
        String[] list;
        if (userFiles && fileNames != null) {
            start = fileNames.length;
            list = new String[start + table.length];
            System.arraycopy(fileNames, 0, list, 0, start);
        } else {
            list = new String[table.length];
        }
        for (int i = 0; i < table.length; i++) {
            String path = ImeGlobals.libDir + table[i];
            if (!userFiles && !new File(path).exists())
                copyAsset(ctx, table[i], path);
            list[start + i] = path;
        }
        fileNames = list;
    }

    // folder of the handwriting engine's library files
    public static final String getBasePath() {
        return ImeGlobals.libDir;
    }

    /**
     * Copies the three handwriting library files from the assets into getBasePath(), skipping
     * those already there.
     */
    public static final void copyAssets(Context ctx) {
        String base = getBasePath();
        for (int i = 0; i < 3; i++) {
            String name = ResourceStrings2.labelTable[i];
            if (!new File(base + name).exists())
                copyAsset(ctx, name, base + name);
        }
    }

    /**
     * Deletes the copies of the three handwriting library files, so the next copyAssets writes
     * them fresh from the assets.
     */
    public static final void clearCache(Context ctx) {
        if (ResourceStrings2.labelTable == null)
            return;
        String base = getBasePath();
        for (int i = 0; i < 3; i++)
            delete(base + ResourceStrings2.labelTable[i]);
    }

    /**
     * Flag 1924 marks the handwriting engine as accepted. It stays only while all three library
     * files are in place; otherwise it takes the given state (false asks the user again), so the
     * engine is not loaded from missing files.
     */
    public static final void updateCacheState(Context ctx, boolean accepted) {
        if (ImeGlobals.featureFlags == null || ResourceStrings2.labelTable == null)
            return;
        String base = getBasePath();
        for (int i = 0; i < 3; i++) {
            if (!new File(base + ResourceStrings2.labelTable[i]).exists()) {
                ImeGlobals.featureFlags.writeBoolean(1924, accepted);
                return;
            }
        }
    }

    /**
     * Copies the files left in the private cache folder (ImeGlobals.dataDir) into the temp folder
     * on external storage (fileNames[39]), where the settings screens and other apps can read
     * them. Files already there are kept; nothing is copied while that folder is missing.
     */
    public static final void copyTempFiles(Context ctx) {
        if (ImeGlobals.dataDir == null || ResourceStrings2.fileNames == null)
            return;
        File[] files = new File(ImeGlobals.dataDir).listFiles();
        if (files == null)
            return;
        String target = ResourceStrings2.fileNames[39];
        if (!new File(target).isDirectory())
            return;
        for (File file : files) {
            if (!file.isFile())
                continue;
            File dest = new File(target + file.getName());
            if (!dest.exists())
                writeFile(dest.getPath(), readFile(file.getPath(), false));
        }
    }

    /**
     * Extracts every entry of the zip file under dstDir, making folders as needed. Returns false
     * when the zip cannot be read, an entry lies outside dstDir or a file cannot be written.
     */
    public static final boolean unzip(String zip, String dstDir) {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(zip));
            File root = new File(dstDir);
            root.mkdirs();
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            ZipEntry entry;
            boolean any = false; // a file that is not a zip reads as no entries
            while ((entry = in.getNextEntry()) != null) {
                any = true;
                File file = new File(root, entry.getName());
                if (!(file.getCanonicalPath() + File.separator).startsWith(rootPath))
                    return false;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                if (parent != null)
                    parent.mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    while ((len = in.read(buf)) > 0)
                        out.write(buf, 0, len);
                } finally {
                    out.close();
                }
            }
            return any;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    public static final void deletePath(String dir) {
        if (dir != null)
            deleteRecursive(new File(dir));
    }

    public static final void deleteRecursive(File file) {
        if (file == null)
            return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Deletes the folder name under libDir with all it holds; with create it is made again,
     * empty. Returns the folder's path.
     */
    public static final String resetDir(boolean create, String name) {
        String path = ImeGlobals.libDir + name;
        deletePath(path);
        if (create)
            new File(path).mkdirs();
        return path;
    }

    /**
     * Small records kept by id, one file each under libDir. Returns null when none was written.
     */
    public static final byte[] findRecord(byte id) {
        return readFile(ImeGlobals.libDir + recordName + id, false);
    }

    public static final void writeRecord(byte id, byte[] data) {
        writeFile(ImeGlobals.libDir + recordName + id, data);
    }

    /**
     * Reads UTF-8 "key=value" lines and puts the values, trimmed, into out in line order, until
     * out is full. Lines without '=' are skipped.
     */
    public static final void parseProperties(byte[] data, String[] out) {
        if (data == null || out == null)
            return;
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return;
        }
        String[] lines = text.split("\r?\n");
        int count = 0;
        for (int i = 0; i < lines.length && count < out.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq < 0)
                continue;
            out[count++] = lines[i].substring(eq + 1).trim();
        }
    }

    private static final boolean copyAsset(Context ctx, String name, String path) {
        byte[] data = readAsset(ctx, name);
        return data != null && writeFile(path, data);
    }

    private static final byte[] readAll(InputStream in, int size) throws Exception {
        byte[] data = new byte[size];
        int pos = 0;
        while (pos < size) {
            int len = in.read(data, pos, size - pos);
            if (len < 0)
                return null;
            pos += len;
        }
        return data;
    }

    private static final void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
