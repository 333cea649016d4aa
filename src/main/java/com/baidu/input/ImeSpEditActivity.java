/*
 * Plain text editor for one of two files, chosen by the byte "key" extra. Key 2 uses path table
 * entry 2 and key 6 uses entry 3; any other value finishes the activity. loadContent reads the
 * file from ImeGlobals.libDir as GBK before buildLayout creates a multi-line EditText with Save
 * and Cancel buttons. Save writes the text as GBK to an app-private file named by the same path
 * table entry. Either button closes the screen.
 */
package com.baidu.input;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.umeng.analytics.MobclickAgent;

import java.io.FileOutputStream;

public final class ImeSpEditActivity extends Activity
   implements View.OnClickListener
{

   /**
    * Starts empty, so the editor opens blank when the file is missing or can't be decoded.
    */
   private String content;
   /**
    * Holds the index into ResourceStrings2.pathTable, not the raw extra. For example, extra 6 is
    * stored as 3 and selects pathTable[3] both for reading and for saving.
    */
   private byte fileType;
   private EditText contentEdit;

   public ImeSpEditActivity()
   {
      content = "";
      contentEdit = null;
   }

   private void loadContent(Context context)
   {
      fileType = getIntent().getByteExtra("key", (byte)1);
      switch (fileType)
      {
      case 2:
         fileType = 2;
         break;

      case 6:
         fileType = 3;
         break;

      case 1:
      default:
         finish();
         return;
      }

      byte[] fileContent = FileHelper.readFile(ImeGlobals.libDir + ResourceStrings2.pathTable[fileType], false);
      // A null result leaves content as the empty string.
      if (fileContent != null)
      try
      {
         // Read and saved as GBK, so loaded text writes back with the same
         // bytes.
         content = new String(fileContent, "GBK");
      }
      catch (Exception e)
      {
         content = "";
      }
   }

   private void buildLayout(Context context)
   {
      LinearLayout rootLayout = new LinearLayout(this);
      rootLayout.setOrientation(LinearLayout.VERTICAL);

      LinearLayout buttonsLayout = new LinearLayout(this);
      buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

      Button saveButton = new Button(this);
      // These ids match the cases in onClick: 0 saves and 1 cancels.
      saveButton.setId(0);
      saveButton.setText(R.string.btn_save);
      saveButton.setOnClickListener(this);

      Button cancelButton = new Button(this);
      cancelButton.setId(1);
      cancelButton.setText(R.string.btn_cancel_2);
      cancelButton.setOnClickListener(this);

      buttonsLayout.addView(saveButton, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
      ));
      buttonsLayout.addView(cancelButton, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
      ));

      contentEdit = new EditText(context);
      contentEdit.setText(content);
      contentEdit.setGravity(Gravity.LEFT | Gravity.TOP);
      contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

      // The weights 10 and 1 split the leftover height 10:1, so the editor takes most of the
      // screen above the button row.
      rootLayout.addView(contentEdit, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10.0f
      ));
      rootLayout.addView(buttonsLayout, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
      ));

      setContentView(rootLayout);
   }

   private void saveContent()
   {
      try
      {
         byte[] fileContent = contentEdit.getText().toString().getBytes("GBK");
         // MODE_PRIVATE replaces the whole file rather than appending.
         FileOutputStream fos = openFileOutput(ResourceStrings2.pathTable[fileType], MODE_PRIVATE);
         // Only the key-6 file (fileType 3) sets ImeGlobals.isCapsLock on save.
         if (fileType == 3)
            ImeGlobals.isCapsLock = true;
         fos.write(fileContent);
         fos.close();
      }
      catch (Exception e) { }
   }

   public void onClick(View view)
   {
      switch (view.getId())
      {
      case 0:  // Save
         saveContent();
         break;

      case 1:  // Cancel
      default:
         break;
      }
      // Every click, whether save, cancel or any other id, closes the editor.
      finish();
   }

   protected final void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);
      loadContent(this);
      buildLayout(this);
   }

   protected void onPause()
   {
      super.onPause();
      MobclickAgent.onPause(this);
   }

   protected void onResume()
   {
      super.onResume();
      MobclickAgent.onResume(this);
   }
}
