/*
 * Startup checks. When cpIdx is positive and flag 1838 is set, the flag is cleared and the phrase
 * edits in the "cppatch" string list are applied once, then flushed. If contact import is enabled
 * and 30 days have passed since the time stored at 1826, the user is notified once and contact
 * words are re-imported; the flag writes are flushed at the end.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.R;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PhraseInfo;

public final class StartupTask extends BaseWorkerTask {
  private Context appContext = null;
  
  public StartupTask(Context appContext) {
    super(null, (byte) 0);
    this.appContext = appContext.getApplicationContext();
  }
  
  @Override
  protected final void execute() {
    if (ImeSettings.cpIdx > 0 &&
        ImeGlobals.featureFlags.readBoolean(1838)) {
      // 检测补丁文件
      ImeGlobals.featureFlags.writeBoolean(1838, false);
      
      String[] phrase = FileHelper.readStringList(appContext, "cppatch");
      if (phrase != null) {
        PhraseInfo pi = new PhraseInfo();
        // The list alternates code and word, so entries are consumed in pairs.
        for (int i = 0; i < phrase.length; i += 2) {
          pi.code = phrase[i];
          pi.word = phrase[i + 1];
          ImeGlobals.core.editPhrase(pi, (byte) 4);
        }
        synchronized (ImeGlobals.core) {
          ImeGlobals.core.PlFlush();
        }
      }
    }
    ImeGlobals.featureFlags.writeByte(1702, -1);
    // 距上次从通讯录更新是否已满30天
    if (ImeSettings.boolFlags[2]) {
      // 2592000000 ms is 30 × 24 × 3600 × 1000, that is, 30 days after the last recorded import.
      if (System.currentTimeMillis() >=
          ImeGlobals.featureFlags.readLong((short) 1826) +
          2592000000L) {
        if (!ImeGlobals.featureFlags.readBoolean(1890)) {
          ImeGlobals.featureFlags.writeBoolean(1890, true);
          new MessageNotifyTask(appContext,
              appContext.getString(R.string.res_contact_refresh_notify)).start();
        }
        // Calling execute directly runs the import on this task's own thread, and the import
        // writes a new timestamp to 1826 when it finishes.
        new WordImportTask(null, (byte)(0), appContext).execute();
      }
    }
    com.baidu.input.pub.ImeGlobals.featureFlags.flush(true);
  }
}
