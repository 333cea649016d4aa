/*
 * Decides when to show hint bubbles, numbered 0 to 4, through the shared keymap popup. Each shown
 * type sets bit 1 << type in byte 2100 of ImeGlobals.featureFlags, and isEnabled refuses a type
 * once its bit is set. onKey sorts incoming events by type into press counting, key-up sequences
 * and press-then-release tracking. canShow checks whether the current keymap or candidate view can
 * host the hint. trySticky picks the first possible hint among types 4, 3 and 2 and stores it in
 * the service's flags.
 */
package com.baidu.input.ime;

import com.baidu.KeyHintBubble;
import com.baidu.SkinTheme;
import com.baidu.input.ImeService;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.ImeGlobals;

public final class KeyEventSender
{
  public boolean active;
  private ImeService service;
  private boolean pendingFlag;
  private int pressCount;
  private int lastKey;
  
  public KeyEventSender(ImeService imeService)
  {
    reset();
    this.lastKey = -1;
    showIfNeeded(false);
    this.service = imeService;
  }
  
  public final boolean isEnabled(byte type)
  {
    // A type is also off when dictType is 2, sound is off or skinStyle is not 0. Example: after
    // show(3), bit 8 is set and isEnabled(3) is false.
    return (ImeGlobals.dictType != 2) && (ImeGlobals.isSoundOn) && (SkinTheme.skinStyle == 0) && ((1 << type & ImeGlobals.featureFlags.readByte(2100)) == 0);
  }
  
  public final void onKey(byte type, int keyFlags, int keyValue)
  {
    if (!isEnabled(type)) {
      return;
    }
    switch (type)
    {
    case 0: 
      if (this.service.imeController.isInputBarActive()) {
        return;
      }
      if (ImeGlobals.configFlags[4])
      {
        // 983040 is 0xF0000, a function-key code with no low part. Five such presses with value 36
        // arm the hint, and the next other key shows type 0 and restarts the count.
        if ((keyFlags == 983040) && (keyValue == 36))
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
      if (keyFlags == 983040)
      {
        onKeyUp(keyValue);
        return;
      }
      break;
    case 3: 
      // Types 2 and 3 end the state 6 that trySticky turns on.
      this.service.imeFlags.setState((byte)6, false);
      if (keyValue > 0) {
        show((byte)3);
      }
      return;
    case 2: 
      this.service.imeFlags.setState((byte)6, false);
      if (keyValue > 0)
      {
        // A press arms the flag, and the next event with value 0 shows type 2, since canShow(2)
        // requires the flag.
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
  
  public final void showIfNeeded(boolean requested)
  {
    if ((requested) && (canShow((byte)2))) {
      show((byte)2);
    }
  }
  
  public final void onKeyUp(int key)
  {
    // Key-up tracking runs only with config flag 4 off. Key 6 arms it when canShow(1) holds, and
    // keys 36, 38 and 39 keep it armed. Key 4 then shows type 1, and any other key disarms it.
    // Pressing 6 again while armed disarms and re-arms it.
    if (!ImeGlobals.configFlags[4])
    {
      if (this.lastKey == key) {
        this.lastKey = -1;
      }
      if ((this.lastKey == -1) && (key == 6) && ((canShow((byte)1))))
      {
        this.lastKey = key;
        return;
      }
      if (this.lastKey != -1)
      {
        if (key == 4)
        {
          this.lastKey = -1;
          show((byte)1);
          return;
        }
        if (key == 36) {
          return;
        }
        switch (key)
        {
        case 39: 
        case 38: 
          return;
        }
      }
    }
    this.lastKey = -1;
  }
  
  public final void countPress()
  {
    // Counting needs config flag 4. The fifth counted press sets active, and later presses keep it
    // set.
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
  
  public final boolean trySticky()
  {
    byte direction;
    // Types are tried in the order 4, 3, 2, and type 2 is stored as direction 1.
    if ((isEnabled((byte)4)) && (canShow((byte)4))) {
      direction = 4;
    } else if ((isEnabled((byte)3)) && (canShow((byte)3))) {
      direction = 3;
    } else if ((isEnabled((byte)2)) && (canShow((byte)2))) {
      direction = 1;
    } else {
      return false;
    }
    this.service.imeFlags.direction = direction;
    this.service.imeFlags.setState((byte)6, true);
    return true;
  }
  
  public final boolean canShow(byte type)
  {
    switch (type)
    {
    case 0: 
      return true;
    case 1: 
      // Type 1 needs key 55 in the current keymap when the keyboard's key code is shift-like, and
      // key 51 otherwise.
      int keyCode = HoldState.isShiftLike(KeymapState.keyboardState.keyCode) ? 55 : 51;
      int index = this.service.softKeyboard.currentKeymap.findKeyIndex((byte)0, keyCode);
      return index != -1;
    case 2: 
    case 3: 
      // Types 2 and 3 need a candidate scroll area on its first page and a key code other than 12
      // or 13. Type 2 also needs the press armed in onKey.
      if ((this.service.imeFlags.keyCode != 13) && (this.service.imeFlags.keyCode != 12) && (this.service.candidateView != null) && (this.service.candidateView.candHandler != null) && (this.service.candidateView.candHandler.getScrollRect() != null) && (CandidateDrawer.pageOffset == 0))
      {
        if (type == 2) {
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
  
  public final void show(byte type)
  {
    // Handler 5 must be selected before the cast to KeyHintBubble, and only type 3 passes true.
    ImeGlobals.keymapPopup.setPopupHandler((byte)5);
    ((KeyHintBubble)ImeGlobals.keymapPopup.popupHandler).setModeAndReset(type, type == 3);
    ImeGlobals.keymapPopup.show(this.service.softKeyboard, true);
    markShown(type);
  }
  
  public final void markShown(byte type)
  {
    // The bits accumulate: a byte holding 4 becomes 12 after type 3.
    int flags = 1 << type | ImeGlobals.featureFlags.readByte(2100);
    ImeGlobals.featureFlags.writeByte(2100, flags);
  }
}
