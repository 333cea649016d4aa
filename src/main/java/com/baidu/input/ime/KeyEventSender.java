package com.baidu.input.ime;

import com.baidu.KeyHintBubble;
import com.baidu.SkinTheme;
import com.baidu.input.ImeService;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.ImeGlobals;

/**
 * Shows one-time hint bubbles. Bit (1 << type) in feature flag 2100 marks a shown hint, and
 * isEnabled() rejects any type whose bit is set.
 */
public final class KeyEventSender
{
  public boolean active;
  private ImeService service;
  private boolean pendingFlag;
  private int pressCount;
  private int lastKey;
  
  public KeyEventSender(ImeService paramImeService)
  {
    reset();
    this.lastKey = -1;
    showIfNeeded(false);
    this.service = paramImeService;
  }
  
  public final boolean isEnabled(byte paramByte)
  {
    return (ImeGlobals.dictType != 2) && (ImeGlobals.isSoundOn) && (SkinTheme.skinStyle == 0) && ((1 << paramByte & ImeGlobals.featureFlags.readByte(2100)) == 0);
  }
  
  public final void onKey(byte paramByte, int paramInt1, int paramInt2)
  {
    if (!isEnabled(paramByte)) {
      return;
    }
    // Type 0 counts presses of key 36 that carry flag value 983040 (0xF0000). Any other key shows
    // hint 0 once active, then restarts the count.
    switch (paramByte)
    {
    case 0: 
      if (this.service.imeController.isInputBarActive()) {
        return;
      }
      if (ImeGlobals.configFlags[4])
      {
        if ((paramInt1 == 983040) && (paramInt2 == 36))
        {
          countPress();
          return;
        }
        if (this.active) {
          show((byte)0);
        }
      }
      reset();
      return;
    case 1: 
      if (paramInt1 == 983040)
      {
        onKeyUp(paramInt2);
        return;
      }
      break;
    case 3: 
      this.service.imeFlags.setState((byte)6, false);
      if (paramInt2 > 0) {
        show((byte)3);
      }
      return;
    // A positive value only arms the hint. The next non-positive value shows it, and the flag is
    // cleared afterwards because canShow(2) returns that flag.
    case 2: 
      this.service.imeFlags.setState((byte)6, false);
      if (paramInt2 > 0)
      {
        this.pendingFlag = true;
        return;
      }
      if (this.pendingFlag)
      {
        showIfNeeded(true);
        this.pendingFlag = false;
        return;
      }
    }
  }
  
  public final void showIfNeeded(boolean paramBoolean)
  {
    if ((paramBoolean) && (canShow((byte)2))) {
      show((byte)2);
    }
  }
  
  /**
   * Key 6 starts a sequence while hint 1 can be shown. Keys 36, 38 and 39 keep the sequence, key 4
   * shows the hint, and any other key ends it. Pressing key 6 again restarts the sequence.
   */
  public final void onKeyUp(int paramInt)
  {
    if (!ImeGlobals.configFlags[4])
    {
      if (this.lastKey == paramInt) {
        this.lastKey = -1;
      }
      if ((this.lastKey == -1) && (paramInt == 6) && ((canShow((byte)1))))
      {
        this.lastKey = paramInt;
        return;
      }
      if (this.lastKey != -1)
      {
        if (paramInt == 4)
        {
          this.lastKey = -1;
          show((byte)1);
          return;
        }
        if (paramInt == 36) {
          return;
        }
        switch (paramInt)
        {
        case 39: 
        case 38: 
          return;
        }
      }
    }
    this.lastKey = -1;
  }
  
  /**
   * The fifth qualifying press makes the hint active.
   */
  public final void countPress()
  {
    if ((ImeGlobals.configFlags[4]) && (canShow((byte)0)))
    {
      this.pressCount += 1;
      if (this.pressCount >= 5) {
        this.active = true;
      }
    }
    else
    {
      reset();
    }
  }
  
  public final void reset()
  {
    this.active = false;
    this.pressCount = 0;
  }
  
  /**
   * Checks hint 4, then 3, then 2. Hint 2 maps to direction 1.
   */
  public final boolean trySticky()
  {
    byte b;
    if ((isEnabled((byte)4)) && (canShow((byte)4))) {
      b = 4;
    } else if ((isEnabled((byte)3)) && (canShow((byte)3))) {
      b = 3;
    } else if ((isEnabled((byte)2)) && (canShow((byte)2))) {
      b = 1;
    } else {
      return false;
    }
    this.service.imeFlags.direction = b;
    this.service.imeFlags.setState((byte)6, true);
    return true;
  }
  
  public final boolean canShow(byte paramByte)
  {
    switch (paramByte)
    {
    case 0: 
      return true;
    case 1: 
      // Hint 1 needs key 55 (shift-like current key) or key 51 on the keyboard.
      int i = HoldState.isShiftLike(KeymapState.keyboardState.keyCode) ? 55 : 51;
      int j = this.service.softKeyboard.currentKeymap.findKeyIndex((byte)0, i);
      return j != -1;
    case 2: 
    case 3: 
      if ((this.service.imeFlags.keyCode != 13) && (this.service.imeFlags.keyCode != 12) && (this.service.candidateView != null) && (this.service.candidateView.candHandler != null) && (this.service.candidateView.candHandler.getScrollRect() != null) && (CandidateDrawer.pageOffset == 0))
      {
        if (paramByte == 2) {
          return this.pendingFlag;
        }
        return true;
      }
      return false;
    case 4: 
      if ((this.service.candidateView != null) && (this.service.candidateView.candHandler != null) && (this.service.candidateView.candHandler.getScrollRect() != null)) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  public final void show(byte paramByte)
  {
    ImeGlobals.keymapPopup.setPopupHandler((byte)5);
    ((KeyHintBubble)ImeGlobals.keymapPopup.popupHandler).setModeAndReset(paramByte, paramByte == 3);
    ImeGlobals.keymapPopup.show(this.service.softKeyboard, true);
    markShown(paramByte);
  }
  
  /**
   * Example: type 3 sets bit 8, and isEnabled((byte)3) returns false from then on.
   */
  public final void markShown(byte paramByte)
  {
    int i = 1 << paramByte | ImeGlobals.featureFlags.readByte(2100);
    ImeGlobals.featureFlags.writeByte(2100, i);
  }
}
