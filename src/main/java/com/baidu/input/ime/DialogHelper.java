package com.baidu.input.ime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.input.ImeService;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ImeGlobals;

/**
 * Builds a list dialog. itemCodes maps each row position to an index into labels, and that index
 * is also the action code.
 */
public final class DialogHelper
  implements DialogInterface.OnClickListener
{
  private ImeService service;
  private String[] labels;
  private AlertDialog dialog;
  private byte[] itemCodes;
  
  public DialogHelper(ImeService paramImeService)
  {
    this.service = paramImeService;
    // Item codes up to 12 index this array, so it must hold at least 13 entries.
    this.labels = paramImeService.getResources().getStringArray(2130837520);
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
   * itemCodes is reused between calls, and only its first b entries are shown. The row counts are:
   * 4 gives 4 rows, 5 gives 2, 1 gives 3, 2 gives 7, and any other value gives 5.
   */
  public final void showDialog(byte paramByte, boolean paramBoolean)
  {
    if (this.itemCodes == null) {
      this.itemCodes = new byte[10];
    }
    byte b = 7;
    switch (paramByte)
    {
    case 4: 
      this.itemCodes[0] = 5;
      this.itemCodes[1] = 6;
      // While composing, code 10 replaces 7. onClick() maps 10 back to 7.
      this.itemCodes[2] = (byte)(ImeGlobals.isComposing ? 10 : 7);
      this.itemCodes[3] = 4;
      b = 4;
      break;
    case 5: 
      this.itemCodes[0] = (byte)(paramBoolean ? 12 : 11);
      this.itemCodes[1] = 4;
      b = 2;
      break;
    case 1: 
      this.itemCodes[0] = 0;
      this.itemCodes[1] = 3;
      this.itemCodes[2] = 4;
      b = 3;
      break;
    default: 
      this.itemCodes[0] = 5;
      this.itemCodes[1] = 6;
      this.itemCodes[2] = (byte)(ImeGlobals.isComposing ? 10 : 7);
      this.itemCodes[3] = 8;
      this.itemCodes[4] = 9;
      if (paramByte == 2)
      {
        this.itemCodes[5] = 11;
        this.itemCodes[6] = 12;
      }
      else
      {
        b = 5;
      }
    }
    CharSequence[] arrayOfCharSequence = new CharSequence[b];
    for (byte b1 = 0; b1 < b; b1 = (byte)(b1 + 1)) {
      arrayOfCharSequence[b1] = this.labels[this.itemCodes[b1]];
    }
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.service);
    localBuilder.setItems(arrayOfCharSequence, this);
    localBuilder.setTitle(2131493040);
    this.dialog = localBuilder.create();
    Window localWindow = this.dialog.getWindow();
    WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
    // An input method service has no activity window, so the dialog is attached to a visible
    // view's token. Type 1003 is WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG.
    localLayoutParams.token = (ImeGlobals.dictType == 2 ? this.service.candidateView.getWindowToken() : this.service.softKeyboard.getWindowToken());
    localLayoutParams.type = 1003;
    localWindow.setAttributes(localLayoutParams);
    this.dialog.show();
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    int itemCode = this.itemCodes[paramInt];
    // Items that open another screen or dialog set b to 0 and skip the key update. The caps items
    // keep 25, and mode changes use 118.
    int b = 25;
    switch (itemCode)
    {
    case 0: 
      showDialog((byte)2, false);
      b = 0;
      break;
    case 3: 
      ActivityIntents.openScreen(this.service, (byte)1, null);
      b = 0;
      break;
    case 4: 
      ActivityIntents.openScreen(this.service, (byte)2, null);
      b = 0;
      break;
    case 11: 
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
      itemCode -= 5;
      byte b1 = (byte)(itemCode + 33);
      this.service.imeState.changeKey(b1);
      this.service.imeState.showModeChange(this.service, b1);
      b = 118;
      break;
    }
    if (b != 0)
    {
      // applyFlags() stores 0xF0000 | b as the key's code.
      this.service.imeController.keyAction.applyFlags(b);
      this.service.imeController.update();
    }
  }
}
