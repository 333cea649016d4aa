/*
 * Reads a crash log file from the data directory and, when it exists, hands its text to
 * CoreCrashHandler to save it; the static isRunning flag skips a call made while another is in
 * progress.
 */
package com.baidu;

import com.baidu.input.pub.CoreCrashHandler;

// 读取崩溃日志并保存
public final class CrashLogTask extends BaseWorkerTask {
  public static boolean isRunning = false;
  public CrashLogTask() {
    super(null, (byte) 0);
  }
  
  @Override
  protected final void execute() {
    if (isRunning) return;
    isRunning = true;
    byte[] data = com.baidu.input.pub.FileHelper.readFile(com.baidu.input.pub.ImeGlobals.dataDir + com.baidu.input.pub.ResourceStrings2.fileNames[51], true);
    if (data != null) {
      String oldLog = new String(data);
      CoreCrashHandler crashLog = new CoreCrashHandler(oldLog);
      crashLog.saveCrashLog();
    }
    isRunning = false;
  }
}
