/*
 * Shows the shared notification list and details in a ViewFlipper, with the list as child 0 and
 * the detail page as child 1; the showingDetail field records which one is up. onCreate first
 * checks a fixed intent key, then sets up the global environment and loads records into
 * ImeGlobals.notiManager. It opens the detail page when the "notiKey" extra matches an item and
 * the list otherwise. The manager reports lock and download events through callbacks that post
 * their UI work to mHandler. The back key and the back icon step from the detail page to the list,
 * then from select mode to normal mode, then out. Unless suppressPauseCleanup is set, onPause
 * saves records, tears down every view and finishes the activity.
 */
package com.baidu.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.noti.NotiDetailView;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.noti.NotiListLayout;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.umeng.analytics.MobclickAgent;

public class ImeNotiCenterActivity extends Activity
   implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
   NotiManager.DownloadListener, NotiManager.NotiLock
{

   /**
    * Created in the constructor, so it is bound to the looper of the thread that builds the
    * activity; every manager callback below posts its UI work through it.
    */
   private Handler mHandler;
   private NotiListLayout listLayout;
   private NotiDetailView detailView;

   private ProgressDialog progressDialog;
   private AlertDialog errorDialog;

   private RelativeLayout rootLayout;
   private ImageView backButton;
   private CheckBox selectAllBox;
   private ViewFlipper viewFlipper;
   /**
    * True while child 1 (detail) is shown; it steers back handling, the options menu and which
    * slide animations showDetail and showList install.
    */
   private boolean showingDetail;


   //
   // When set, the next onPause() keeps the views and dialogs alive
   // and resets this flag.
   //
   public static boolean suppressPauseCleanup;

   
   public ImeNotiCenterActivity()
   {
      mHandler = new Handler();
   }

   /**
    * Does nothing if a dialog already exists, so a lockOn that arrives during a refresh still
    * leaves a single dialog. The dialog can't be cancelled, so it stays up until lockOff, a
    * download callback or onPause calls dismissProgress.
    */
   private void buildProgress(String title, String msg)
   {
      if (progressDialog != null)
         return;

      progressDialog = new ProgressDialog(this);
      progressDialog.setTitle(title);
      progressDialog.setMessage(msg);
      progressDialog.setCancelable(false);
      progressDialog.show();
   }

   /**
    * Nulls the field so that the next buildProgress call creates a new dialog.
    */
   private void dismissProgress()
   {
      if (progressDialog != null)
      {
         progressDialog.dismiss();
         progressDialog = null;
      }
   }

   /**
    * Slides a full parent width in 300 ms. showList pairs this with outToRightAnimation, and
    * showDetail uses the mirrored pair.
    */
   protected Animation inFromLeftAnimation()
   {
      Animation inFromLeft = new TranslateAnimation(
         Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
         Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
      );
      inFromLeft.setDuration(300);
      inFromLeft.setInterpolator(new AccelerateInterpolator());
      return inFromLeft;
   }

   protected Animation inFromRightAnimation()
   {
      Animation inFromRight = new TranslateAnimation(
         Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
         Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
      );
      inFromRight.setDuration(300);
      inFromRight.setInterpolator(new AccelerateInterpolator());
      return inFromRight;
   }

   /**
    * Reloads the list only while it is visible; an open detail page is left untouched.
    */
   public void lockOff()
   {
      mHandler.post(new Runnable() {
         public void run() {
            dismissProgress();
            if (!showingDetail)
               listLayout.load(ImeGlobals.notiManager);
         }
      });
   }

   public void lockOn()
   {
      mHandler.post(new Runnable() {
         public void run() {
            buildProgress(
               getString(R.string.dialog_tip_title),
               getString(R.string.noti_loading)
            );
         }
      });
   }

   public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
   {
      listLayout.selectAll(flag);
   }

   /**
    * Back icon handler, which follows the same order as the back key: detail to list, then select
    * mode off, then finish.
    */
   public void onClick(View view)
   {
      if (showingDetail)
         showList();
      else if (listLayout != null && listLayout.getMode() == 1)
         setSelect(false);
      else
         finish();
   }

   protected void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);

      int keyCode = getIntent().getIntExtra("key", 0);
      // A missing or different "key" extra (default 0) ends the activity before any view is built.
      if (keyCode != 48424)
      {
         finish();
         return;
      }

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      rootLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
         inflate(R.layout.noti_center_list, null);
      viewFlipper = (ViewFlipper)rootLayout.findViewById(R.id.flipper);
      backButton = (ImageView)rootLayout.findViewById(R.id.back_icon);
      backButton.setOnClickListener(this);
      selectAllBox = (CheckBox)rootLayout.findViewById(R.id.select_all);
      selectAllBox.setOnCheckedChangeListener(this);
      View titleBar = rootLayout.findViewById(R.id.title_layout);
      if (ImeSettings.hasFlag32)
         titleBar.setBackgroundColor(0x7F000000);
      else
         titleBar.setVisibility(View.INVISIBLE);
      setContentView(rootLayout);

      // Fills the static string tables and device and engine state that later code reads, such as
      // ResourceStrings2.defaultTable and uriTable.
      ResourceStrings2.loadStringTables(this, false);

      DeviceEnv.initDirectories(this);
      DeviceEnv.applyScreenConfig(getResources());
      DeviceEnv.initAppInfo(this);

      ImeGlobals.initEngine(this);
      DeviceEnv.buildStatParams(this);

      // The manager is kept in a static field and built on the application context, so it outlives
      // this activity; records are reloaded on every create.
      if (ImeGlobals.notiManager == null)
         ImeGlobals.notiManager = new NotiManager(getApplicationContext());
      ImeGlobals.notiManager.loadRecords();

      // With no extra the key is -1; whenever getItem returns null for the looked-up index, the
      // list page opens instead.
      int notiKey = getIntent().getIntExtra("notiKey", -1);

      int notiIndex = ImeGlobals.notiManager.findKeyIndex(notiKey);
      NotiItem noti = ImeGlobals.notiManager.getItem(notiIndex);
      if (noti == null)
      {
         // Setting the flag before the call means no slide animation is installed for the first
         // page: showList animates only when showingDetail is true, and showDetail only when it is
         // false.
         showingDetail = false;
         showList();
      }
      else
      {
         showingDetail = true;
         showDetail(noti);
      }
   }

   /**
    * Only codes -2 and -3 produce the network error dialog; any other failure just closes the
    * progress dialog. The dialog is kept in errorDialog so onPause can dismiss it.
    */
   public void onDownloadFail(final int errorCode, String s)
   {
      mHandler.post(new Runnable() {
         public void run() {
            dismissProgress();
            if (errorCode == -2 || errorCode == -3)
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(ImeNotiCenterActivity.this);
               builder.setMessage(getString(R.string.network_error));
               builder.setNeutralButton(R.string.btn_confirm_ok, null);
               builder.setCancelable(false);
               errorDialog = builder.create();
               errorDialog.show();
            }
         }
      });
   }

   /**
    * A result code of 0 also shows a toast; the list is reloaded whatever the code.
    */
   public void onDownloadSuccess(final int resultCode)
   {
      mHandler.post(new Runnable() {
         public void run() {
            dismissProgress();
            if (resultCode == 0)
               Toast.makeText(ImeNotiCenterActivity.this, ResourceStrings2.defaultTable[10], Toast.LENGTH_SHORT).show();
            listLayout.load(ImeGlobals.notiManager);
         }
      });
   }

   public boolean onKeyDown(int i, KeyEvent keyevent)
   {
      // Key code 4 is the back key. It is consumed when it can leave the detail page or select
      // mode; otherwise default handling closes the activity.
      if (i == 4)
      {
         if (showingDetail)
         {
            showList();
            return true;
         }
         else if (listLayout != null && listLayout.getMode() == 1)
         {
            setSelect(false);
            return true;
         }
      }

      return super.onKeyDown(i, keyevent);
   }

   public boolean onOptionsItemSelected(MenuItem menuitem)
   {
      switch (menuitem.getItemId())
      {
      // Id 1 enters select mode; id 2 starts a refresh. Both ids are added in
      // onPrepareOptionsMenu.
      case 1:
         setSelect(true);
         break;

      case 2:
         buildProgress(
            getString(R.string.dialog_tip_title),
            getString(R.string.noti_loading)
         );
         // Registering here routes the result to onDownloadSuccess or onDownloadFail; onPause
         // clears the listener unless cleanup is suppressed.
         ImeGlobals.notiManager.setDownloadListener(this);
         ImeGlobals.notiManager.checkUpdate(ResourceStrings2.uriTable[8], false);
         ImeGlobals.lastRefreshTime = System.currentTimeMillis();
         break;
      }

      return super.onOptionsItemSelected(menuitem);
   }

   protected void onPause()
   {
      // Records are saved, the lock listener is removed and a zero is written into featureFlags
      // even when cleanup is suppressed; only the steps after the flag check are skipped.
      super.onPause();
      MobclickAgent.onPause(this);  // For Umeng statistics
      if (detailView != null)
         detailView.clean();
      ImeGlobals.isHintShown = false;
      ImeGlobals.notiManager.setLockListener(null);
      ImeGlobals.notiManager.saveRecords();
      ImeGlobals.featureFlags.writeByte(2150, 0);
      if (suppressPauseCleanup)
      {
         // One-shot: the flag is reset, so only a single pause is spared.
         suppressPauseCleanup = false;
         return;
      }
      ImeGlobals.notiManager.setDownloadListener(null);
      dismissProgress();
      if (errorDialog != null)
         errorDialog.dismiss();
      errorDialog = null;
      if (rootLayout != null)
         rootLayout.removeAllViews();

      // Cleanup all the widgets
      rootLayout = null;
      listLayout = null;
      detailView = null;
      viewFlipper = null;
      backButton = null;
      selectAllBox = null;

      // Leaving the screen ends the activity, so a later visit runs onCreate again with fresh
      // views.
      if (!isFinishing())
         finish();
      System.gc();
   }

   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The menu is rebuilt on every open. It is empty on the detail page and in select mode.
      // Refresh (order 1) is always offered on the list, and select (order 0, listed first) only
      // when the manager holds at least one item.
      menu.clear();
      if (!showingDetail)
      {
         if (listLayout.getMode() == 1)
            return false;

         menu.add(0, 2, 1, R.string.menu_refresh);
         if (ImeGlobals.notiManager.getCount() > 0)
            menu.add(0, 1, 0, ResourceStrings2.defaultTable[12]);
         return true;
      }
      else
         return false;
   }

   protected void onResume()
   {
      super.onResume();
      MobclickAgent.onResume(this);   // For Umeng statistics
      ImeGlobals.isHintShown = true;
      // Lock events reach this activity only between onResume and onPause.
      ImeGlobals.notiManager.setLockListener(this);

      if (showingDetail)
      {
         // If the shown item is no longer found (negative index), for example after a refresh
         // removed it, the view falls back to the list.
         int currentNotiIndex = ImeGlobals.notiManager.findKeyIndex(detailView.getInfo().key);
         if (currentNotiIndex < 0)
            showList();
      }
   }

   protected Animation outToLeftAnimation()
   {
      Animation outtoLeft = new TranslateAnimation(
         Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
         Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
      );
      outtoLeft.setDuration(300);
      outtoLeft.setInterpolator(new AccelerateInterpolator());
      return outtoLeft;
   }

   protected Animation outToRightAnimation()
   {
      Animation outtoRight = new TranslateAnimation(
         Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
         Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
      );
      outtoRight.setDuration(300);
      outtoRight.setInterpolator(new AccelerateInterpolator());
      return outtoRight;
   }

   /**
    * Changes the box only while it is visible, which setSelect allows only in select mode. A
    * change in state fires onCheckedChanged, which in turn calls listLayout.selectAll.
    */
   public void setCheckOn(boolean flag)
   {
      if (selectAllBox != null && selectAllBox.getVisibility() == View.VISIBLE)
         selectAllBox.setChecked(flag);
   }

   public void setSelect(boolean flag)
   {
      if (flag)
      {
         // Mode 1 is select mode. Unchecking the box starts each selection empty; if the box was
         // checked, the listener also calls selectAll(false).
         listLayout.setMode((byte) 1);
         selectAllBox.setVisibility(View.VISIBLE);
         selectAllBox.setChecked(false);
      }
      else
      {
         listLayout.setMode((byte) 0);
         selectAllBox.setVisibility(View.GONE);
      }
   }

   /**
    * If the detail page is opened before any list exists, it is the flipper's only child;
    * ViewAnimator then wraps index 1 to 0, so it still shows. A later showList inserts the list at
    * index 0, which moves the detail view to index 1.
    */
   public void showDetail(NotiItem notiItem)
   {
      if (detailView == null)
      {
         detailView = new NotiDetailView(this);
         viewFlipper.addView(detailView);
      }

      detailView.load(notiItem);
      if (!showingDetail)
      {
         viewFlipper.setInAnimation(inFromRightAnimation());
         viewFlipper.setOutAnimation(outToLeftAnimation());
      }
      viewFlipper.setDisplayedChild(1);
      showingDetail = true;
   }

   public void showList()
   {
      if (listLayout == null)
      {
         listLayout = new NotiListLayout(this);
         // Inserting at index 0 keeps the list at child 0 even when the detail view was added
         // first.
         viewFlipper.addView(listLayout, 0);
      }

      listLayout.load(ImeGlobals.notiManager);
      if (showingDetail)
      {
         viewFlipper.setInAnimation(inFromLeftAnimation());
         viewFlipper.setOutAnimation(outToRightAnimation());
      }
      viewFlipper.setDisplayedChild(0);
      showingDetail = false;
      // The detail view is cleaned after the switch; its view object stays in the flipper for
      // reuse.
      if (detailView != null)
         detailView.clean();
   }
}
