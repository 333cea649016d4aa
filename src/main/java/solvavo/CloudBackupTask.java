package solvavo;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 用户词库的备份与恢复。备份时把两类用户词导出，打包为 /baidu/ime/baoyi_backup.zip；
 * 恢复时把备份包中的词重新导入。start() 在新线程中执行备份。
 */
public class CloudBackupTask extends Thread {
    public static final String BACKUP_PATH = Environment.getExternalStorageDirectory() + "/baidu/ime/baoyi_backup.zip";

    /**
     * Entry i of the zip holds the words of export type WORD_TYPES[i].
     */
    private static final String[] ENTRY_NAMES = {"words1.txt", "words2.txt"};
    private static final byte[] WORD_TYPES = {1, 2};

    private Context mContext;

    public CloudBackupTask(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        backup();
    }

    /**
     * Returns true once the zip is written. It needs the running input engine, which holds the
     * user words.
     */
    public boolean backup() {
        if (ImeGlobals.core == null) {
            notifyUser("输入法未启动，无法备份");
            return false;
        }
        File zipFile = new File(BACKUP_PATH);
        zipFile.getParentFile().mkdirs();
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                for (int i = 0; i < ENTRY_NAMES.length; i++) {
                    String tmpPath = mContext.getCacheDir() + "/" + ENTRY_NAMES[i];
                    if (ImeGlobals.core.exportWords(tmpPath, WORD_TYPES[i]) > 0) {
                        out.putNextEntry(new ZipEntry(ENTRY_NAMES[i]));
                        copy(new FileInputStream(tmpPath), out);
                        out.closeEntry();
                    }
                    FileHelper.delete(tmpPath);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyUser("备份失败");
            return false;
        }
        notifyUser("已备份到" + BACKUP_PATH);
        return true;
    }

    /**
     * Imports the words of a backup zip into the running input engine. Returns the number of
     * entries imported.
     */
    public int restore(String zipPath) {
        if (ImeGlobals.core == null) {
            notifyUser("输入法未启动，无法恢复");
            return 0;
        }
        int restored = 0;
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    for (int i = 0; i < ENTRY_NAMES.length; i++) {
                        if (ENTRY_NAMES[i].equals(entry.getName())) {
                            String tmpPath = mContext.getCacheDir() + "/" + ENTRY_NAMES[i];
                            FileOutputStream out = new FileOutputStream(tmpPath);
                            try {
                                copyEntry(in, out);
                            } finally {
                                out.close();
                            }
                            ImeGlobals.core.importWords(tmpPath, WORD_TYPES[i]);
                            FileHelper.delete(tmpPath);
                            restored++;
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyUser("恢复失败");
            return restored;
        }
        notifyUser(restored > 0 ? "词库已恢复" : "备份中没有词库");
        return restored;
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        try {
            copyEntry(in, out);
        } finally {
            in.close();
        }
    }

    private static void copyEntry(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Callers run on worker threads too, so the toast is posted to the main thread.
     */
    private void notifyUser(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
