/*
 * Lets the user browse external storage, pick a file, and then imports it in the way dialogType
 * selects. showFileList rebuilds the alert for one directory. onItemClick either opens another
 * directory, or it stores selectedFilePath, sets state 23 and posts run() on the handler. In state
 * 23, run() starts a FileParseTask or a DictInstallTask, or it imports phrases into the engine
 * directly. onUiEvent records a result type and value and sets state 22, and the next run() turns
 * them into a message alert.
 */
package com.baidu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserDialog extends AbsInstallDialog implements DialogInterface.OnDismissListener,
    AdapterView.OnItemClickListener
{
  private List<String> fileNames;
  
  private File currentDir;
  private byte dialogType;
  private boolean filterFiles;
  private byte fileFilterType;
  private int resultType;
  private int resultValue;
  
  private String rootPath;
  private String selectedFilePath;

  public FileBrowserDialog(Context context, byte type, String label)
  {
    super(context);
    dialogType = type;
    title = label;
    
    // Maps dialogType to the file type that ResourceStrings2.findSuffixIndex must return for a file to
    // be listed. Type 4 maps to 0, which turns filtering off. Types 1 and 2 (the double-pinyin
    // scheme, as exported) take .ini files; type 3 of the table is the keyboard layout ending.
    if (1 == dialogType || 2 == dialogType)
      fileFilterType = 6;
    else if (4 == dialogType)
      fileFilterType = 0;
    else if (7 == dialogType)
      fileFilterType = 7;
    else
      fileFilterType = 3;
    // Only type 4 lists every file; all other types keep directories plus files of the matching
    // type.
    filterFiles = 0 < fileFilterType;
    
    currentDir = Environment.getExternalStorageDirectory();
    // Without external storage rootPath stays null, and showFileList(null) shows the error alert.
    if (null != currentDir)
      rootPath = currentDir.getPath();
    showFileList(currentDir);
  }
  
  private final void showFileList(File dir)
  {
    dismissAlert();
    dismissProgress(false);
    
    File[] selectedFiles = null;
    boolean isRoot = true;
    
    if (null != dir)
    {
      // At the root no ".." entry is added, so list position 0 is a real entry there; below the
      // root, position 0 is always "..".
      isRoot = dir.getPath().equals(rootPath);
      fileNames = new ArrayList<String>();
      if (!isRoot)
        fileNames.add("..");
      // listFiles returns null when the path is not a readable directory, which leads to the error
      // branch below.
      selectedFiles = dir.listFiles();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
    if (null == selectedFiles)
    {
      builder.setTitle(title);
      builder.setMessage(installerStrings[45]);
      builder.setNeutralButton(R.string.btn_confirm_ok, this);
      alertDialog = builder.create();
      alertDialog.setCancelable(false);
    }
    else
    {
      // Both loops apply the same rule: names starting with '.' are hidden, and directories are
      // always kept so the user can still navigate while files are filtered.
      if (isRoot)
      {
        for (File child : selectedFiles)
        {
          final String fileName = child.getName();
          if (fileName.startsWith("."))
            continue;
          if (filterFiles)
            if (child.isDirectory() || fileFilterType == ResourceStrings2.findSuffixIndex(child.getPath()))
              fileNames.add(fileName);
            else
              continue;
          else
            fileNames.add(fileName);
        }
      }
      else for (File child : selectedFiles)
      {
        final String fileName = child.getName();
        if (fileName.startsWith("."))
          continue;
        if (filterFiles)
          if (child.isDirectory() || fileFilterType == ResourceStrings2.findSuffixIndex(child.getPath()))
            fileNames.add(fileName);
          else
            continue;
        else
          fileNames.add(fileName);
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item,
          fileNames);
      builder.setTitle(installerStrings[35]);
      alertDialog = builder.create();
      LayoutInflater inflater = LayoutInflater.from(context);
      View listView = inflater.inflate(R.layout.file_browser, null);
      TextView pathTextView = (TextView) listView.findViewById(R.id.file_browser_path);
      pathTextView.setText(dir.getAbsolutePath());
      final ListView list = (ListView) listView.findViewById(R.id.file_browser_list);
      if (ImeGlobals.lastKeyCode <= 10)
        list.setBackgroundColor(0xffffffff);
      list.setAdapter(adapter);
      list.setOnItemClickListener(this);
      alertDialog.setView(listView);
    }
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.setOnDismissListener(this);
    alertDialog.show();
  }
  
  /**
   * Stores the outcome only; the message is built in run() under state 22.
   */
  @Override
  protected void onUiEvent(int eventCode, int eventValue)
  {
    state = 22;
    resultType = eventCode;
    resultValue = eventValue;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View v, int position,
      long id)
  {
    dismissAlert();
    dismissProgress(false);
    File selectedFile = null;
    // Position 0 means ".." except at the root. Example: below the root with fileNames ["..",
    // "a.ini"], position 0 gives the parent and position 1 gives currentDir/a.ini; at the root,
    // position 0 is the first real file.
    if (0 == position)
    {
      if (currentDir.getPath().equals(rootPath)
          && position < fileNames.size())
        selectedFile = new File(currentDir, fileNames.get(position));
      else
        selectedFile = currentDir.getParentFile();
    }
    else if (position < fileNames.size())
      selectedFile = new File(currentDir, fileNames.get(position));
    else
      selectedFile = currentDir.getParentFile();
    
    if(selectedFile.isDirectory())
    {
      // The list is rebuilt before currentDir moves, so showFileList compares the new directory
      // against rootPath itself.
      showFileList(selectedFile);
      currentDir = selectedFile;
    }
    else
    {
      selectedFilePath = selectedFile.getPath();
    // A null or empty path selects state 1 instead of the import state 23.
    state = (null != selectedFilePath && !selectedFilePath.equals("")) ? (byte) 23
        : (byte) 1;
    // run() executes later on the handler's thread, not inside the click callback.
    if (null != handler)
      handler.post(this);
    }
  }

  public void run()
  {
    if (!active)
      return;
    
    switch (state)
    {
      case 22:
      {
        // Type 0 reports a count: a positive value is inserted into string 42, -2 selects string
        // 59, and any other value selects string 43.
        if (0 == resultType)
        {
          String message = 0 < resultValue ? ResourceStrings2.fillPlaceholder(
              installerStrings[42], resultValue)
              : (-2 == resultValue ? installerStrings[59]
                  : installerStrings[43]);
          showAlert(installerStrings[23], message, null, 0, 0,
              R.string.btn_confirm_ok);
        }
        else if (1 == resultType)
        {
          // Type 1 appends string 44 to the path when the value is 1, otherwise string 37.
          String message = selectedFilePath
              + installerStrings[1 == resultValue ? 44 : 37];
          showAlert(title, message, null, 0, 0, R.string.btn_confirm_ok);
        }
        else
        {
          state = 1;
          if (null != handler)
            handler.post(this);
        }
        break;
      }
      case 23:
      {
        // Type 1 parses the file with a FileParseTask in mode 0, behind a progress view without a
        // cancel button.
        if (1 == dialogType)
        {
          showCancelButton = false;
          buildProgress((byte) 23, installerStrings[36]);
          new FileParseTask(this, (byte) 0, selectedFilePath, false).start();
        }
        else if (5 == dialogType)
        { /* import phrases */
          int phraseNumber;
          // The engine is locked on ImeGlobals.core, the same monitor InputTypeInstaller holds
          // while it reinitializes the engine.
          synchronized (ImeGlobals.core)
          {
            phraseNumber = ImeGlobals.core.PlPhraseImport(selectedFilePath);
          }
          // A positive phrase count fills string 39; otherwise the path followed by string 37 is
          // shown.
          String message = 0 < phraseNumber ? ResourceStrings2.fillPlaceholder(
              installerStrings[39], phraseNumber) : selectedFilePath
              + installerStrings[37];
          String title = installerStrings[38];
          showAlert(title, message, null, 0, 0, R.string.btn_confirm_ok);
        }
        else if (BaseWorkerTask.isRunning())
        {
          // Other types install the file as a dictionary with DictInstallTask, but only while
          // BaseWorkerTask reports it is running.
          showCancelButton = false;
          buildProgress((byte) 40, installerStrings[41]);
          new DictInstallTask(this, 1, dialogType, selectedFilePath, context).start();
        }
        else
        { /* worker thread is not started */
          state = 1;
          if (null != handler)
            handler.post(this);
        }
        break;
      }
      default:
        break;
    }
    // Base handling runs after every state, including 22 and 23.
    super.run();
  }
}
