/*
 * Turns typed input into cloud pinyin lookups and shows the returned suggestion. setInput records
 * new text and arms a 250 ms timer on the Handler, and run() sends the request through
 * CloudPinyinTask only when the text has not changed since the timer was armed; otherwise it waits
 * another 250 ms. The reply comes back through toUI(), which stores an accepted suggestion in
 * ImeGlobals.commitString and then either resends for newer text or asks the controller to
 * refresh. ImeGlobals.cursorMode is shared state: 0 after input is cleared, 1 while waiting, 2
 * once a suggestion is stored, and -1 when a reply is empty or only repeats a typed code. run()
 * also serves a separate redraw request flagged through pendingUpdate.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.os.Handler;

import com.baidu.UiCallback;
import com.baidu.CloudPinyinTask;
import com.baidu.input.ImeService;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;

public final class AssociationPopup implements UiCallback
  , Runnable
{
  private ImeController imeController;
  private Handler handler;
  private boolean pendingQuery;
  private CloudPinyinTask cloudTask;
  private boolean scheduled;
  private String currentInput;
  private String lastQuery;
  private String[] codes;
  public boolean pendingUpdate;
  
  public AssociationPopup(Context context, ImeController controller)
  {
    this.pendingUpdate = false;
    this.handler = new Handler();
    this.imeController = controller;
    this.pendingQuery = false;
    this.scheduled = false;
    this.cloudTask = new CloudPinyinTask(this);
  }
  
  /**
   * Mode 1 needs at least 3 characters and mode 2 at least 1, while mode 0 and every other mode
   * pass, so checkMode(1, 2) is false and checkMode(0, 0) is true.
   */
  public static final boolean checkMode(int mode, int length)
  {
    boolean result = true;
    switch (mode)
    {
    default: 
      result = true;
      break;
    case 1: 
      result = length >= 3;
      break;
    case 2: 
      result = length >= 1;
      break;
    case 0: 
    }
    return result;
  }
  
  public static final boolean checkUpgrade(Context context, int inputLength)
  {
    // Lengths of 0 and above 40 are refused before anything else. On the first character the
    // network is initialised even if the answer turns out false, while initPlatform runs only when
    // the lookup is allowed. upgradeStatus 0 always refuses, and with yunInputMode 1 only
    // upgradeStatus 3 is accepted.
    boolean allowed = true;
    if (inputLength == 0)
    {
      allowed = false;
    }
    else if (inputLength > 40)
    {
      allowed = false;
    }
    else
    {
      if (inputLength == 1) {
        DeviceEnv.initNetwork(context);
      }
      if (ImeGlobals.upgradeStatus == 0)
      {
        allowed = false;
      }
      else
      {
        if ((ImeSettings.yunInputMode == 1) && (ImeGlobals.upgradeStatus != 3))
        {
          allowed = false;
        }
        else
        {
          if (inputLength == 1) {
            DeviceEnv.initPlatform(context);
          }
          allowed = true;
        }
      }
    }
    return allowed;
  }
  
  public final void setInput(String input, String[] codes)
  {
    // A null input resets the lookup state and sets cursorMode to 0. The same text as the last
    // query sends nothing new, and if a result is already on screen (cursorMode 2) it only bumps
    // the shared candidate count.
    this.currentInput = input;
    if (input == null)
    {
      this.pendingQuery = false;
      this.lastQuery = null;
      ImeGlobals.cursorMode = 0;
    }
    else if ((this.lastQuery != null) && (this.lastQuery.length() == this.currentInput.length()) && (this.currentInput.equals(this.lastQuery)))
    {
      if (ImeGlobals.cursorMode == 2) {
        ImeService.inputHelper.candidateCount += 1;
      }
    }
    else
    {
      // When a timer or a cloud request is already outstanding, only pendingQuery and currentInput
      // change here, and run() or toUI() later picks up the newest text.
      this.pendingQuery = true;
      ImeGlobals.cursorMode = 1;
      this.codes = codes;
      if (ImeGlobals.commitString == null) {
        ImeGlobals.commitString = new CoreString();
      }
      // -17 marks the commit string while a lookup is outstanding, and toUI() sets -18 once a
      // suggestion is stored.
      ImeGlobals.commitString.index = -17;
      // debounce: the lookup is only sent once the input stays unchanged for 250 ms
      if ((!this.scheduled) && (!this.cloudTask.isPending()))
      {
        this.lastQuery = this.currentInput;
        this.scheduled = true;
        this.handler.postDelayed(this, 250L);
      }
    }
  }
  
  public final void cancel()
  {
    // Clearing the task's pending flag lets the next setInput arm a fresh timer, since a pending
    // task blocks scheduling.
    this.pendingQuery = false;
    this.currentInput = null;
    this.lastQuery = null;
    if (this.cloudTask != null) {
      this.cloudTask.clearPending();
    }
  }
  
  @Override
  public final void run()
  {
    // Cleared first so that setInput can arm the timer again; the else branch below re-arms it
    // itself.
    this.scheduled = false;
    if (this.pendingQuery)
    {
      // Example: 'ni' arms the timer at 0 ms and 'nih' arrives at 100 ms. At 250 ms the texts
      // differ, so lastQuery becomes 'nih' and the request goes out at 500 ms if nothing else was
      // typed.
      if ((this.lastQuery != null) && (this.lastQuery.equals(this.currentInput)))
      {
        this.pendingQuery = false;
        this.cloudTask.request(this.lastQuery);
      }
      else
      {
        this.lastQuery = this.currentInput;
        this.scheduled = true;
        this.handler.postDelayed(this, 250L);
      }
    }
    else if (this.pendingUpdate)
    {
      this.pendingUpdate = false;
      // With no key held the whole controller is refreshed. With a key held, only an open
      // more-candidates view is resized, unpressed and redrawn.
      if (!this.imeController.keymapState.isPressed())
      {
        this.imeController.ime.candidateView.resetCandAlign();
        ImeGlobals.lastState = 1;
        this.imeController.update();
      }
      else if (this.imeController.ime.moreCandView.isShowing())
      {
        this.imeController.ime.moreCandView.resetSize();
        this.imeController.ime.moreCandView.releasePressedEffect();
        if (this.imeController.ime.moreCandView.getKeyMapCand() != null) {
          this.imeController.ime.moreCandView.getKeyMapCand().refresh();
        }
        this.imeController.ime.moreCandView.postInvalidate();
      }
    }
  }
  
  @Override
  public final void toUI(int requestType, String[] results)
  {
    // Clearing the task's pending flag first lets setInput schedule again while this reply is
    // handled.
    this.cloudTask.clearPending();
    // A reply that arrives after cancel() or a null input is dropped.
    if (this.currentInput == null) {
      return;
    }
    boolean result = true;
    if (results == null)
    {
      ImeGlobals.cursorMode = -1;
    }
    else if ((results.length == 3) && (results[0].equals("T")) && (this.currentInput != null) && (results[1].equals(this.currentInput)))
    {
      int pinyinLength = this.codes.length;
      // The scan stops at the first null code. A suggestion equal to any lowercased code is not
      // shown, and cursorMode becomes -1.
      for (int i = 0; (i < pinyinLength) && (this.codes[i] != null); i++) {
        if (results[2].equals(this.codes[i].toLowerCase()))
        {
          ImeGlobals.cursorMode = -1;
          break;
        }
      }
      if (ImeGlobals.cursorMode > 0)
      {
        if (ImeGlobals.commitString == null) {
          ImeGlobals.commitString = new CoreString();
        }
        ImeGlobals.commitString.value = results[2];
        ImeGlobals.commitString.index = -18;
        // The candidate count grows only on the step from waiting (1) to showing (2), not when a
        // stored suggestion is replaced.
        if (ImeGlobals.cursorMode == 1) {
          ImeService.inputHelper.candidateCount += 1;
        }
        ImeGlobals.cursorMode = 2;
      }
      // An accepted reply never resends and always goes on to postAssociate.
      result = false;
    }
    if ((result) && (this.pendingQuery))
    {
      // When setInput recorded newer text in the meantime, a null or unmatched reply resends at
      // once, without the 250 ms wait.
      this.pendingQuery = false;
      this.lastQuery = this.currentInput;
      this.cloudTask.request(this.lastQuery);
    }
    else
    {
      this.imeController.postAssociate();
      DeviceEnv.reportDailyUsage((byte)1, (short)1848);
    }
  }
}
