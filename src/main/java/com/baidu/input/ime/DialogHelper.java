/*
 * Shows the input method's options menu as a list dialog and carries out the chosen row.
 * showDialog picks the rows for a menu kind as item codes in the reused itemCodes array, turns
 * each code into a label by indexing the resource array, and attaches the dialog to a window token
 * of the keyboard service. onClick maps the clicked position back through itemCodes to an action:
 * a nested menu, another screen, a caps setting or an input mode change. The last two push a key
 * code to the controller and update it. close() releases the service, so no call may follow it.
 */
package com.baidu.input.ime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ImeGlobals;

public final class DialogHelper
  implements DialogInterface.OnClickListener
{
  private ImeService service;
  private String[] labels;
  private AlertDialog dialog;
  private byte[] itemCodes;
  
  public DialogHelper(ImeService imeService)
  {
    this.service = imeService;
    // Labels are indexed by item code, not by row, so the array needs at least 13 entries for
    // codes up to 12.
    this.labels = imeService.getResources().getStringArray(R.array.option_labels);
  }
  
  public final void close()
  {
    if (this.dialog != null)
    {
      this.dialog.dismiss();
      this.dialog = null;
    }
    this.service = null;
    this.labels = null;
    this.itemCodes = null;
  }
  
  /**
   * itemCodes is reused between calls, and only its first count entries are shown. The row counts are:
   * 4 gives 4 rows, 5 gives 2, 1 gives 3, 2 gives 7, and any other value gives 5.
   */
  public final void showDialog(byte kind, boolean capsOn)
  {
    if (this.itemCodes == null) {
      // Ten slots are allocated, though at most 7 rows are ever filled.
      this.itemCodes = new byte[10];
    }
    byte count = 7;
    switch (kind)
    {
    case 4: 
      this.itemCodes[0] = 5;
      this.itemCodes[1] = 6;
      // Code 10 replaces 7 while composing. onClick maps 10 back to 7, so both rows pick the same
      // mode and only the label differs.
      this.itemCodes[2] = (byte)(ImeGlobals.isComposing ? 10 : 7);
      this.itemCodes[3] = 4;
      count = 4;
      break;
    case 5: 
      this.itemCodes[0] = (byte)(capsOn ? 12 : 11);
      this.itemCodes[1] = 4;
      count = 2;
      break;
    case 1: 
      this.itemCodes[0] = 0;
      this.itemCodes[1] = 3;
      this.itemCodes[2] = 4;
      count = 3;
      break;
    default: 
      this.itemCodes[0] = 5;
      this.itemCodes[1] = 6;
      this.itemCodes[2] = (byte)(ImeGlobals.isComposing ? 10 : 7);
      this.itemCodes[3] = 8;
      this.itemCodes[4] = 9;
      if (kind == 2)
      {
        this.itemCodes[5] = 11;
        this.itemCodes[6] = 12;
      }
      else
      {
        count = 5;
      }
    }
    CharSequence[] items = new CharSequence[count];
    for (byte i = 0; i < count; i = (byte)(i + 1)) {
      // Example: kind 5 with capsOn gives itemCodes 12, 4 and the rows labels[12] and labels[4].
      items[i] = this.labels[this.itemCodes[i]];
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this.service);
    builder.setItems(items, this);
    builder.setTitle(R.string.ime_option_title);
    this.dialog = builder.create();
    Window window = this.dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // The dialog is anchored to the candidate view's window when dictType is 2 and to the soft
    // keyboard's otherwise. 1003 is TYPE_APPLICATION_ATTACHED_DIALOG, which shows the dialog over
    // that window.
    params.token = (ImeGlobals.dictType == 2 ? this.service.candidateView.getWindowToken() : this.service.softKeyboard.getWindowToken());
    params.type = 1003;
    window.setAttributes(params);
    this.dialog.show();
  }
  
  @Override
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    // which is the row position in the last shown list, so itemCodes must still hold the rows of
    // that dialog.
    int itemCode = this.itemCodes[which];
    // Items that open another screen or dialog set keyCode to 0 and skip the key update. The caps items
    // keep 25, and mode changes use 118.
    int keyCode = 25;
    switch (itemCode)
    {
    case 0: 
      // Code 0 opens the full seven-row menu of kind 2 in place of this one.
      showDialog((byte)2, false);
      keyCode = 0;
      break;
    case 3: 
      ActivityIntents.openScreen(this.service, (byte)1, null);
      keyCode = 0;
      break;
    case 4: 
      ActivityIntents.openScreen(this.service, (byte)2, null);
      keyCode = 0;
      break;
    case 11: 
      // Rows 11 and 12 clear or set caps, both in the service state and in config flag 3.
      this.service.imeState.capsState = 0;
      ImeGlobals.configFlags[3] = false;
      break;
    case 12: 
      this.service.imeState.capsState = 1;
      ImeGlobals.configFlags[3] = true;
      break;
    default: 
      // item codes 5..7 (10 stands for 7) select input modes 33..35
      if (itemCode == 10) {
        itemCode = 7;
      }
      // Rows 8 and 9 also land here and become modes 36 and 37. For example, row 10 becomes 7,
      // then 2, then mode 35.
      itemCode -= 5;
      byte mode = (byte)(itemCode + 33);
      this.service.imeState.changeKey(mode);
      this.service.imeState.showModeChange(this.service, mode);
      keyCode = 118;
      break;
    }
    if (keyCode != 0)
    {
      // applyFlags() stores 0xF0000 | keyCode as the key's code.
      this.service.imeController.keyAction.applyFlags(keyCode);
      this.service.imeController.update();
    }
  }
}
