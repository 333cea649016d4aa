/*
 * Single-field search screen that needs a nonzero "type" extra and otherwise closes at once.
 * Submitting by button or by the keyboard's search action trims the text. Empty text shows a toast
 * and keeps the screen open. For type 1, non-empty text is returned to the caller as the "param"
 * extra with RESULT_OK, and the screen then finishes. The screen also finishes whenever it is
 * paused, and it opens the soft keyboard shortly after gaining focus.
 */
package com.baidu.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.CharStyle;
import com.baidu.input.ime.ImeSettings;
import com.umeng.analytics.MobclickAgent;

public class ImeSearchActivity extends Activity
   implements View.OnClickListener, TextView.OnEditorActionListener
{

   private byte searchType;
   private ImageView searchButton;
   private EditText searchInput;
   private Handler focusHandler;

   public ImeSearchActivity()
   {
      focusHandler = new Handler();
   }

   /**
    * For a type other than 1, non-empty text closes the screen without setting a result.
    */
   private final void submitSearch()
   {
      String text = searchInput.getText().toString().trim();
      if (text.length() == 0)
      {
         Toast.makeText(this, getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
         return;
      }
      else if (searchType == 1)
      {
         Intent data = new Intent();
         data.setClass(this, ImeMultiMediaActivity.class);
         data.putExtra("param", text);
         setResult(RESULT_OK, data);
      }
      finish();
   }

   public final void onClick(View view)
   {
      // The content root and the entry bar share this listener; only the search button submits, so
      // clicks elsewhere do nothing.
      if (view.getId() != R.id.searchButton)
         return;
      submitSearch();
   }

   public final void onCreate(Bundle bundle)
   {
      // Value 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView.
      requestWindowFeature(1);
      super.onCreate(bundle);
      searchType = getIntent().getByteExtra("type", (byte) 0);
      if (searchType == 0)  // Unknown, bail out
      {
         finish();
         return;
      }
      setContentView(R.layout.search_activity);
      searchInput = (EditText)findViewById(R.id.searchInput);
      searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      searchInput.setOnEditorActionListener(this);
      searchInput.setInputType(3840);
      searchButton = (ImageView)findViewById(R.id.searchButton);
      searchButton.setOnClickListener(this);
      findViewById(android.R.id.content).setOnClickListener(this);
      RelativeLayout entryBar = (RelativeLayout)findViewById(R.id.search_entry_bar);
      entryBar.setOnClickListener(this);  // Consumes clicks on the bar without any action
      if (ImeSettings.hasFlag32)
         entryBar.setBackgroundColor(CharStyle.dimColor(0xFFFFFFFF));
   }

   public final boolean onEditorAction(TextView textview, int textAction, KeyEvent keyEvent)
   {
      if (textAction == EditorInfo.IME_ACTION_SEARCH)
      {
         submitSearch();
         return true;
      }
      else
         return false;
   }

   public boolean onKeyDown(final int keyCode, KeyEvent keyEvent)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         // Clears a static flag on ImeMultiMediaActivity so that leaving by the back key cancels
         // its pending login; the key is then handled as usual.
         ImeMultiMediaActivity.loginPending = false;
      }
      
      return super.onKeyDown(keyCode, keyEvent);
   }

   protected final void onPause()
   {
      super.onPause();
      MobclickAgent.onPause(this);
      // Leaving the screen ends it, so each search starts from a fresh intent.
      if (!isFinishing())
         finish();
   }

   public final void onResume()
   {
      super.onResume();
      MobclickAgent.onResume(this);
      searchInput.setHint(getString(R.string.search_hint));
      // The caller's text is restored on every resume and fully selected, so typing replaces it.
      String text = getIntent().getStringExtra("text");
      if (text != null)
      {
         searchInput.setText(text);
         searchInput.selectAll();
      }
   }

   public void onWindowFocusChanged(boolean hasFocus)
   {
      super.onWindowFocusChanged(hasFocus);
      // Waits 50 ms after the window gains focus and then asks for the keyboard for searchInput,
      // so the request runs after the focus change has been handled.
      if (hasFocus)
         focusHandler.postDelayed(new Runnable() {
            public void run() {
               ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                  showSoftInput(searchInput, 0);
            }
         }, 50);
   }
}
