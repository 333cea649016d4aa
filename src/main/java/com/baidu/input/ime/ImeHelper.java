package com.baidu.input.ime;

import com.baidu.KeymapPopup;
import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * Static state shared by all callers. setKeyboard() and loadKeys() must run before the other
 * methods, which dereference keyboard and keyCodes.
 */
public final class ImeHelper
{
  public static KeyboardState keyboard;
  public static byte[] keyCodes;
  private static byte prevIndex;
  private static byte curIndex;
  public static byte modeMask;
  public static int resultCode;
  private static int pendingKey;
  
  public static final void setKeyboard(KeyboardState paramKeyboardState)
  {
    keyboard = paramKeyboardState;
  }
  
  /**
   * Repeating the pending key is a no-op. Only keys 1 and 2 can yield a result: key 1 needs bit
   * 0x2 of modeMask, and key 2 needs bit 0x1. The key is kept as pending only when a result was
   * produced.
   */
  public static final void setPendingKey(int paramInt)
  {
    if (paramInt == pendingKey) {
      return;
    }
    pendingKey = 0;
    resultCode = 0;
    switch (paramInt)
    {
    case 1: 
      if ((modeMask & 0x2) != 0)
      {
        if ((paramInt == prevIndex) && (keyboard.keyGroup != 48)) {
          resultCode = 1;
        } else {
          resultCode = 118;
        }
      }
      break;
    case 2: 
      if ((modeMask & 0x1) != 0)
      {
        if ((paramInt == prevIndex) && (keyboard.keyGroup != 48)) {
          resultCode = 1;
        } else {
          resultCode = 118;
        }
      }
      break;
    }
    if (resultCode != 0) {
      pendingKey = paramInt;
    }
  }
  
  public static final String keyLabel(int paramInt)
  {
    return ResourceStrings2.listItems[KeyboardState.toByteValue(keyCodes[paramInt])];
  }
  
  public static final boolean isPrevKey(int paramInt)
  {
    return prevIndex == paramInt;
  }
  
  /**
   * The argument is the 1-based slot. Pressing the current slot outside group 48 returns 1 without
   * touching the keyboard.
   */
  public static final int handleKeyPress(int paramInt)
  {
    if ((keyboard.keyGroup != 48) && (paramInt == prevIndex)) {
      return 1;
    }
    keyboard.handleKey(keyCodes[(paramInt - 1)]);
    return 118;
  }
  
  /**
   * Entries 0 and 1 hold the chosen slot and the other slot. Entries from 2 on hold available
   * codes 0..6 found in neither slot, and unused entries stay 0. Expects 1 or 2, since 1 -
   * curIndex picks the other slot.
   */
  public static final byte[] buildKeyList(int paramInt)
  {
    byte[] arrayOfByte = new byte[7];
    int i = 2;
    for (byte b = 0; b < 7; b = (byte)(b + 1)) {
      if ((b != keyCodes[0]) && (b != keyCodes[1]) && (InputTypeManager.getInstance().isTypeEnabled(b)))
      {
        arrayOfByte[i] = b;
        i++;
      }
    }
    curIndex = (byte)(paramInt - 1);
    arrayOfByte[0] = keyCodes[curIndex];
    arrayOfByte[1] = keyCodes[(1 - curIndex)];
    if (keyboard.isToggled(keyCodes[curIndex])) {
      KeymapPopup.inputMode = 1;
    } else {
      KeymapPopup.inputMode = 16;
    }
    return arrayOfByte;
  }
  
  public static final byte keyTypeAt(int paramInt)
  {
    return keyTypeOf(keyCodes[paramInt]);
  }
  
  public static final void loadKeys()
  {
    keyCodes = keyboard.loadKeyFlags();
  }
  
  public static final byte currentKeyType()
  {
    return keyTypeOf(keyboard.keyIndexOf(keyboard.lastFnKey));
  }
  
  /**
   * Values of 49 or more leave the state unchanged. prevIndex is set to 1 or 2 for the slot
   * holding the current key, and to 0 when neither slot holds it.
   */
  public static final void prepareKeys(byte paramByte)
  {
    if (paramByte >= 49) {
      return;
    }
    byte b = keyboard.currentKeyIndex();
    if (b == keyCodes[0]) {
      prevIndex = 1;
    } else if (b == keyCodes[1]) {
      prevIndex = 2;
    } else {
      prevIndex = 0;
    }
    modeMask = 3;
    pendingKey = 0;
    // If the current slot holds code 2, only the other slot stays selectable. Example: with
    // prevIndex 1, modeMask becomes 3 & 1 = 1, so setPendingKey(1) yields nothing and key 2 still
    // works.
    if ((ImeGlobals.configFlags[37]) && (prevIndex > 0) && (keyCodes[(prevIndex - 1)] == 2))
    {
      modeMask = (byte)(modeMask & prevIndex);
      prevIndex = 0;
    }
  }
  
  public static final void switchKey(byte paramByte)
  {
    // The old code's flag is cleared before the new one is set, so re-selecting the same code
    // leaves its flag on.
    keyboard.setFlag(keyCodes[curIndex], false);
    keyboard.setFlag(paramByte, true);
    keyCodes[curIndex] = paramByte;
    // Flag 7 records whether slot 0 now holds the larger code.
    keyboard.setFlag((byte)7, keyCodes[0] > keyCodes[1]);
    if (paramByte == 1)
    {
      // (curIndex + 1) & 1 selects the other slot.
      byte b1 = keyCodes[(curIndex + 1 & 0x1)];
      byte b2 = KeyboardState.keyCodeFor(b1, keyboard.isToggled(b1));
      keyboard.lastFnKey = b2;
    }
  }
  
  private static final byte keyTypeOf(byte paramByte)
  {
    boolean bool = keyboard.isToggled(paramByte);
    switch (paramByte)
    {
    case 2: 
      if (bool) {
        return 13;
      }
      return 12;
    case 3: 
      if (bool) {
        return 3;
      }
      return 2;
    case 4: 
      return 1;
    case 5: 
      return 16;
    case 6: 
      return 17;
    case 0: 
      if (bool) {
        return 11;
      }
      return 10;
    }
    if (bool) {
      return 6;
    }
    return 4;
  }
}
