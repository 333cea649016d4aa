package com.baidu.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.util.AccountLoginCallback;
import com.baidu.util.account.AccountView;

/**
 * The account screen. The "type" extra picks it: 67 logs in through the shared account service
 * (AccountLoginCallback, which finishes this screen with the outcome), 1 shows the login form and
 * 3 the password reset form of AccountView, which moves on to the register form by itself. The
 * caller reads the outcome from the result extra "result".
 */
public final class ImeAccountActivity extends Activity
{
   private AccountView accountView;
   private AccountLoginCallback loginCallback;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      byte type = getIntent().getByteExtra("type", (byte) 1);
      // Without a result the caller sees RESULT_CANCELED.
      if (type == 67)
      {
         loginCallback = new AccountLoginCallback(this);
         return;
      }
      setTitle(R.string.account_login);
      accountView = new AccountView(this, null, type);
      setContentView(accountView);
   }

   /**
    * Sets the result the caller gets when this screen closes.
    */
   public final void notifyResult(boolean succeeded)
   {
      Intent data = new Intent();
      data.putExtra("result", succeeded);
      setResult(RESULT_OK, data);
   }

   /**
    * Shows form toType (1 login, 2 register, 3 reset); save drops the forms kept so far, and
    * newScreen also gives the window the title of the new form.
    */
   public final void switchToView(byte toType, boolean save, boolean newScreen)
   {
      if (accountView == null)
      {
         return;
      }
      if (newScreen)
      {
         setTitle(toType == 2 ? R.string.string_get_account : R.string.account_login);
      }
      accountView.switchToView(toType, save);
   }

   @Override
   public void onBackPressed()
   {
      // The reset form may step back to the register form instead of closing.
      if (accountView == null || accountView.onBack())
      {
         super.onBackPressed();
      }
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (loginCallback != null)
      {
         loginCallback.onRestart();
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      if (loginCallback != null)
      {
         loginCallback.onStop();
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      if (loginCallback != null)
      {
         loginCallback.release();
         loginCallback = null;
      }
      if (accountView != null)
      {
         accountView.onDestory();
         accountView = null;
      }
   }
}
