/*
 * Prepares a text file for the engine's word import. When no byte from offset 3 onward has its
 * high bit set, the file is treated as ASCII-range text, and if it starts with 0xFF 0xFE (the
 * little-endian UTF-16 byte order mark) it is rewritten in place keeping one byte per pair; such
 * files import with charset 2. Any high byte picks charset 1 instead. The imported count, or a
 * checkFileState code for missing or too-short files, goes to the UI callback.
 */
package com.baidu;

import java.io.File;
import java.io.FileOutputStream;

/***************************************************************************
 * 功能：文件分析并且转换BOM头
 * 
 **************************************************************************/
public final class FileParseTask extends BaseWorkerTask {
  private String filePath;
  private boolean deleteAfterParse;
  
  public FileParseTask(UiCallback2 uicb, byte taskkey, String filePath,
  boolean deleteafterparse) {
    super(uicb, taskkey);
    this.filePath = filePath;
    deleteAfterParse = deleteafterparse;
  }
  
  /**
   * Returns -1 when the file is missing, -2 when it is too large, and 0 otherwise. The limit
   * shifts by 23 bits (8 MiB) when screen density is 1.5 or more and by 22 bits (4 MiB) otherwise,
   * so a 5 MiB file gives -2 only on lower-density screens.
   */
  public final static byte checkFileState(String path) {
    File file = new File(path);
    if (file.exists()) {
      try {
        if ((file.length() >> ((com.baidu.input.pub.ImeGlobals.screenDensity >= 1.5f) ?
            23 : 22)) > 0)
          return -2;
      } catch (Exception e) {
      }
      return 0;
    }
    // 若文件不存在 返回
    return -1;
  }
  
  //--------------------------------------------------------------------------
  @Override
  protected final void execute() {
    int charset = 2;
    int cur = 0;
    int i = 0;
    byte[] buf = com.baidu.input.pub.FileHelper.readFile(filePath, false);
    if (buf != null && buf.length >= 4) {
      int len = buf.length;
      boolean flag = false;
      // The scan starts at offset 3 so the byte-order-mark bytes at the front do not count as high
      // bytes.
      for (cur = 3; cur < len; cur++) {
        if ((buf[cur] & 0x80) != 0) {
          flag = true;
          break;
        }
      }
      if (!flag) {
        if(buf[0] == -1 && buf[1] == -2){
          // 去掉BOM头，每两个字节只保留低位字节
          len = (buf.length>>1) - 1;
          cur = 2;
          try {
            File fileTemp = new File(filePath);
            if (fileTemp.exists()) {
              fileTemp.delete();
            }
            FileOutputStream bw = new FileOutputStream(fileTemp);
            for (; i < len; i++) {
              bw.write(buf[cur]);
              cur += 2;
            }
            bw.close();
          } catch (Exception e1) {
          }
        }
      } else {
        charset = 1;
      }
    } else {
      // Reached when the file cannot be read or holds fewer than 4 bytes.
      int nRet = checkFileState(filePath);
      callback.toUI(taskType, nRet);
      return;
    }
    int numSuccess = com.baidu.input.pub.ImeGlobals.core.importWords(filePath, charset);
    if (deleteAfterParse) com.baidu.input.pub.FileHelper.delete(filePath);
    callback.toUI(taskType, numSuccess);
  }
}
