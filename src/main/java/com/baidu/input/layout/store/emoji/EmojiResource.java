/*
 * An emoji package downloaded as a zip at localPath and unpacked into dirPath, with its listing
 * details.
 */
package com.baidu.input.layout.store.emoji;

import com.baidu.VersionedFileTask;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

public class EmojiResource extends VersionedFileTask {
  public int count = 0, mark = 0;
  public String dirPath = null;
  public String uid = null, author = null;

  public VersionedFileTask[] detailImages = null, thumbnails = null;

  @Override
  public void refreshState() {
    // A zip still present means the package was not fully installed, so any partial folder is
    // removed and state becomes 1; otherwise state is 3 when the folder exists.
    if (new File(localPath).exists()) FileHelper.deletePath(dirPath);

    File dir = new File(dirPath);
    state = (byte) ((dir.exists() && dir.isDirectory()) ? 3 : 1);
  }

  public boolean installResource() {
    if (!FileHelper.unzip(localPath, dirPath)) {
      FileHelper.deletePath(dirPath);
      return false;
    }

    byte[] input = FileHelper.readFile(dirPath + File.separatorChar + ResourceStrings2.fileNames[65], false);
    if (input != null) {
      int cellId = -1;
      // The native install runs under a lock on ImeGlobals.core, and a non-negative id is saved in
      // the folder; deleting the zip afterwards lets refreshState report state 3.
      synchronized (ImeGlobals.core) {
        cellId = ImeGlobals.core.PlKeywordCellInstall(null, input, input.length);
      }
      if (cellId >= 0) FileHelper.writeFile(dirPath + File.separatorChar + ResourceStrings2.fileNames[66], String.valueOf(cellId).getBytes());
    }
    new File(localPath).delete();
    return true;
  }
}
