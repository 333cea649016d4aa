package com.baidu.input;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.input.ime.editor.ListEditorLayout;

/**
 * Host for the list keymap editor, started by the service with the extras "langtype" (the
 * keyboard group whose list is edited) and "label" (the list's current lines). ListEditorLayout
 * reads both from this activity's intent once it is attached, and saves or closes the screen
 * itself; the views it looks up by id are built here.
 */
public final class ImeListEditorActivity extends Activity
{

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      ListEditorLayout rootLayout = new ListEditorLayout(this, null);
      rootLayout.setOrientation(LinearLayout.VERTICAL);

      EditText listEdit = new EditText(this);
      listEdit.setId(R.id.edit_list_text);

      LinearLayout buttonsLayout = new LinearLayout(this);
      buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

      Button confirmButton = new Button(this);
      confirmButton.setId(R.id.btn_comfirm);
      confirmButton.setText(R.string.ok);

      // The newline button inserts a line break at the cursor; it shows the return sign.
      Button newLineButton = new Button(this);
      newLineButton.setId(R.id.btn_newline);
      newLineButton.setText("\u21b5");

      Button cancelButton = new Button(this);
      cancelButton.setId(R.id.btn_cancel);
      cancelButton.setText(R.string.cancel);

      buttonsLayout.addView(confirmButton, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
      ));
      buttonsLayout.addView(newLineButton, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
      ));
      buttonsLayout.addView(cancelButton, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
      ));

      // Weights of 10 to 1 give the editor most of the height.
      rootLayout.addView(listEdit, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10.0f
      ));
      rootLayout.addView(buttonsLayout, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
      ));

      setContentView(rootLayout);
   }
}
