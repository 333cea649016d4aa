/*
 * When clicked, this preference lets the user pick a scheme from a string-array resource, asks for
 * confirmation, then copies the matching asset into the app's private files. The pick dialog
 * passes the chosen index to the confirm dialog. That dialog uses the same index in a second array
 * of file-name prefixes, so the two arrays must keep the same order and length. The copy reads the
 * whole asset into memory, and any exception is swallowed, which leaves the recorded size at 0.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SPPref extends Preference {
  private Context mContext;

  public SPPref(Context context) {
    super(context);
    init(context);
  }

  public SPPref(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SPPref(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    this.mContext = context;
  }

  @Override
  protected final void onClick() {
    showPickerDialog(this.mContext);
  }

  /**
   * First step of a two-step flow. Choosing an item closes this dialog and opens the confirmation
   * for that item's index. Cancel only closes it.
   */
  private void showPickerDialog(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.sp_scheme_title);
    builder.setItems(R.array.sp_scheme_names,
    		new DialogInterface.OnClickListener() {
  			   public void onClick(DialogInterface dialog, int i) {
  			      dialog.dismiss();
  			      showConfirmDialog(context, i);
  			   }
  		});
    builder.setNegativeButton(R.string.btn_cancel_2,new DialogInterface.OnClickListener() {
  			   public void onClick(DialogInterface dialog, int i) {
  			      dialog.dismiss();
  			   }
  		});
    builder.create().show();
  }

  private void showConfirmDialog(final Context context, final int index) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_tip_title);
    String[] spschemes = context.getResources().getStringArray(
    		R.array.sp_scheme_names);
    // The format string receives the chosen scheme's display name as its single argument.
    String content = String.format(context.getResources().getString(
            R.string.sp_scheme_confirm_fmt), spschemes[index]);
    builder.setMessage(content);
    builder.setPositiveButton(R.string.btn_confirm_ok,
    	    new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int i) {
    				  dialog.dismiss();
    				  String[] spfiles = context.getResources().getStringArray(
    				          R.array.sp_scheme_files);
    				  if (spfiles != null) {
    					  // Removes any existing file at this libDir path before the asset is
    					  // copied.
    					  String name = ImeGlobals.libDir + ResourceStrings2.pathTable[3];
    					  File file = new File(name);
    					  if (file.exists()) {
    						  file.delete();
    					  }
    					  // The asset name is the chosen prefix plus the fixed suffix "26.ini".
    					  // For example, prefix "x" gives "x26.ini".
    					  copyAssetFile(context, spfiles[index] + "26.ini",(byte) 2);
    				  }
    		}
    	});
    builder.create().show();
  }

  /**
   * Copies an asset from the folder given by fileNames[52] into the private file named by
   * pathTable[pathId]. size ends as the byte count reported for the asset, or 0 if anything
   * throws.
   */
  private void copyAssetFile(Context context, String filename, byte pathId) {
	  int size = 0;
	  String orgFile = ImeGlobals.libDir + ResourceStrings2.pathTable[pathId];
	  File file = new File(orgFile);
	  if (file.exists()) {
		  file.length();
	  }
	  try {
          InputStream is = context.getAssets().open(ResourceStrings2.fileNames[52] + filename);
		  if (is != null) {
              // The buffer is sized from available() and filled by a single read call.
              size = is.available();
              byte[] tmp = new byte[size];
			  is.read(tmp);
			  is.close();
			  // openFileOutput in MODE_PRIVATE writes into the app's private files directory and
			  // replaces any previous content of that file.
			  FileOutputStream out = context.openFileOutput(ResourceStrings2.pathTable[pathId],Context.MODE_PRIVATE);
			  out.write(tmp);
			  out.close();
		  }
	  } catch (Exception e) {
		  size = 0;
	  }

     // Only pathId 3 updates the globals: isSelecting records whether any bytes were copied, and
     // isCapsLock is set.
     if (pathId == 3) {
        ImeGlobals.isSelecting = (size > 0);
        ImeGlobals.isCapsLock = true;
     }
  }
}
