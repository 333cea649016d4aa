/*
 * Installs a dictionary or symbol file, chosen by installType, by copying it into the app's
 * private files and then restarting or refreshing the shared engine in ImeGlobals.core. For most
 * types the engine is closed before the copy and re-initialised afterwards, each step under a lock
 * on that object, so the copy happens while the engine is closed. Types 3 and 8 keep the engine
 * open; they import symbols or refresh the grammar file instead. Text dictionaries of unknown type
 * are first sniffed by detectFormat to pick the destination. ImeGlobals.isImporting stays set for
 * the whole run, and the outcome reaches the callback as 1 or 0.
 */
package com.baidu;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

/***************************************************************************
 * 功能：把词库文件直接保存安装
 *
 **************************************************************************/
public class DictInstallTask extends BaseWorkerTask {
  private int installType;
  private String sourcePath;
  private Context mContext;
  
  public DictInstallTask(UiCallback2 uicb, int taskKey, int type, String source,
  Context context) {
    super(uicb, taskKey);
    installType = type;
    sourcePath = source;
    mContext = context;
  }
  
  // 判断文本词库格式，返回0表示内容不合法
  private final int detectFormat(final String path) {
    final byte[] buf = com.baidu.input.pub.FileHelper.readFile(path, false);
    if (buf == null) return 0;
    final int len = buf.length;
    if (len < 3) return 0;
    // format holds the class of the last word character seen, key is true while inside a tag or
    // comment, and comment remembers which opener started it.
    int format = 0;
    boolean key = false;
    byte comment = 0;
    
    // Bytes inside a '[' tag or a '#' or '//' comment are skipped until ']' or a newline, and any
    // byte not handled below rejects the whole file with 0.
    for (int i=0; i<len; i++) {
      final byte b = buf[i];
      // 注释或标签内只处理换行和结束符
      if (key && b != 93 && b != 10) {
        continue;
      }
      
      // A byte of -63 may begin the GBK-encoded marker from the resources. A six-byte match is
      // skipped, but a mismatch or a failed GBK decoding rejects the file.
      if (b == -63) {
        try {
          if (i + 6 <= len && new String(buf, i, 6, "GBK").equals(mContext.getResources().getString(R.string.dict_contact_marker))) {
            i += 6;
            continue;
          }
        } catch (UnsupportedEncodingException e) {
        }
        return 0;
      }
      
      if (b == 10) {
        key = false;
        comment = 0;
        continue;
      }
      
      if (b == 13) {
        continue;
      }
      
      if (b == 32) {
        continue;
      }
      
      if (b == 91) {
        key = true;
        comment = b;
        continue;
      }
      
      if (b == 61) {
        continue;
      }
      
      if (b == 93) {
        // ']' is accepted only as the closer of a '[' tag; after '#', after '//' or with no opener
        // it rejects the file.
        if (comment != 91) {
          return 0;
        }
        key = false;
        comment = 0;
        continue;
      }
      
      // Digits 1-9 set format 1 and lowercase ASCII letters set format 2, so the class seen last
      // decides the result; for example, "ni3hao" ends on letters and yields 2.
      if (b > 48 && b <= 57) {
        format = 1;
        continue;
      }
      
      if (b == '\'') {
        continue;
      }
      
      if (b >= 97 && b <= 122) {
        format = 2;
        continue;
      }
      
      if (b == '#') {
        comment = b;
        key = true;
        continue;
      }
      
      // A lone '/' that is not followed by a second '/' falls through to rejection.
      if (b == '/') {
        if (i + 1 < len && buf[i+1] == '/') {
          comment = b;
          key = true;
          continue;
        }
      }
      return 0;
    }
    return format;
  }
  
  // 基准文件拷贝功能函数
  private final int copyFile(final String source, final String dest) {
    boolean result = true;
    // Type 4 files must begin with a header: a first byte in 0..0x3f followed by three zero bytes.
    // Only the first read chunk is checked, and that chunk must be longer than 4 bytes.
    boolean checkHead = installType == 4;
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try {
      final byte[] buf = new byte[2048];
      // 获取文件内容将他写入自己的内存
      fis = new FileInputStream(new File(source));
      // Shifting available() right by 24 rejects sources that report 2^24 bytes (16 MiB) or more.
      if((fis.available()>>24) > 0) {
        result = false;
      } else {
        int flen;
        // openFileOutput writes into the app's private files, while the size check below looks the
        // copy up under ImeGlobals.libDir.
        fos = mContext.openFileOutput(dest, Context.MODE_PRIVATE);
        while ((flen = fis.read(buf)) != -1) {
          if (checkHead) {
            // 校验文件头
            if (flen <= 4 || buf[0] < 0 || buf[0] > 0x3f
                || buf[1] != 0 || buf[2] != 0 || buf[3] != 0) {
              result = false;
              break;
            }
            checkHead = false;
          }
          fos.write(buf, 0, flen);
        }
      }
    } catch (Exception e) {
      result = false;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception e) {
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception e) {
        }
      }
    }
    // This check runs even after a failed copy, so a rejected header, which leaves an empty
    // output, also removes the destination file.
    final File sFile = new File(source);
    final File dFile = new File(com.baidu.input.pub.ImeGlobals.libDir + dest);
    // 源文件或目标文件为空，或两者大小不一致时视为失败
    if (sFile.length() == 0 || dFile.length() == 0 || sFile.length() != dFile.length()) {
      dFile.delete();
      return 0;
    }
    return result ? 1 : 0;
  }
  
  @Override
  protected final void execute() {
    boolean success = false;
    com.baidu.input.pub.ImeGlobals.isImporting = true;
    
    if (installType != 3
        && installType != 8) {
      synchronized (com.baidu.input.pub.ImeGlobals.core) {
        com.baidu.input.pub.ImeGlobals.core.close();
      }
    }
    String dest;
    switch (installType) {
    case 3:
      success = copyFile(sourcePath, com.baidu.input.pub.ResourceStrings2.fileNames[49]) > 0;
      if (success) {
        success = com.baidu.input.pub.ImeGlobals.core.PlSymImport(com.baidu.input.pub.ImeGlobals.libDir + com.baidu.input.pub.ResourceStrings2.fileNames[49], true) > 0;
      }
      break;
    case 7:
    case 8:
      // Types 7 and 8 keep the source's file name, taken as the text after the last '/'.
      dest = sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
      success = copyFile(sourcePath, dest) > 0;
      break;
    case 4:
      dest = com.baidu.input.pub.ResourceStrings2.prefixTable[10];
      success = copyFile(sourcePath, dest) > 0;
      break;
    default:
      // 自动判别文件是长词还是短词
      int format = detectFormat(sourcePath);
      if (format > 0) {
        // Format 1 (digits) is copied to pathTable[3] and sets isCapsLock, and format 2 is copied
        // to pathTable[2]. A result of 0 leaves success false.
        final int type = format == 1 ? 3 : 2;
        success = copyFile(sourcePath, com.baidu.input.pub.ResourceStrings2.pathTable[type]) > 0;
        if (type == 3)
          com.baidu.input.pub.ImeGlobals.isCapsLock = true;
      }
      break;
    }
    if (installType != 3
        && installType != 8) {
      synchronized (com.baidu.input.pub.ImeGlobals.core) {
        com.baidu.input.pub.ImeGlobals.reinitEngine(mContext);
      }
    } else {
      // For type 8, PlGramRefresh returning 0 alone decides success, overriding the result of the
      // copy.
      if (installType == 8) {
        dest = com.baidu.input.pub.ImeGlobals.libDir + sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
        synchronized (com.baidu.input.pub.ImeGlobals.core) {
          int res = com.baidu.input.pub.ImeGlobals.core.PlGramRefresh(dest);
          if (res == 0) {
            com.baidu.input.pub.ImeGlobals.isGramUpdatable = true;
            success = true;
          } else {
            success = false;
          }
        }
      }
    }
    
    callback.toUI(taskType, success ? 1 : 0);
    com.baidu.input.pub.ImeGlobals.isImporting = false;
  }
}
