/*
 * Static helper around one shared KeyboardState that manages two key slots; loadKeys reads their
 * codes from the keyboard's flags into keyCodes[0] and keyCodes[1]. prepareKeys notes which slot
 * matches the keyboard's current key and which slots may act. setPendingKey and handleKeyPress
 * then return 1 when the current slot is pressed again and 118 otherwise. buildKeyList builds a
 * choice list for one slot and remembers that slot, and switchKey then puts the chosen code into
 * it and updates the keyboard's flags. setKeyboard and loadKeys must run before the rest, and
 * buildKeyList must run before switchKey.
 */
package com.baidu.input.ime;

import com.baidu.KeymapPopup;
import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class ImeHelper
{
  public static KeyboardState keyboard;
  public static byte[] keyCodes;
  private static byte prevIndex;
  private static byte curIndex;
  public static byte modeMask;
  public static int resultCode;
  private static int pendingKey;
  
  public static final void setKeyboard(KeyboardState state)
  {
    keyboard = state;
  }
  
  public static final void setPendingKey(int key)
  {
    // Repeating the key that already produced a result leaves resultCode as it is.
    if (key == pendingKey) {
      return;
    }
    pendingKey = 0;
    resultCode = 0;
    // Key 1 needs bit 2 of modeMask and key 2 needs bit 1, and any other key leaves resultCode at
    // 0. Example: with mask 3 and prevIndex 1, key 1 gives 1 unless keyGroup is 48, and key 2
    // gives 118.
    switch (key)
    {
    case 1: 
      if ((modeMask & 0x2) != 0)
      {
        if ((key == prevIndex) && (keyboard.keyGroup != 48)) {
          resultCode = 1;
        } else {
          resultCode = 118;
        }
      }
      break;
    case 2: 
      if ((modeMask & 0x1) != 0)
      {
        if ((key == prevIndex) && (keyboard.keyGroup != 48)) {
          resultCode = 1;
        } else {
          resultCode = 118;
        }
      }
      break;
    }
    // Only a non-zero result is remembered, so a key that produced nothing can be tried again.
    if (resultCode != 0) {
      pendingKey = key;
    }
  }
  
  public static final String keyLabel(int index)
  {
    return ResourceStrings2.listItems[KeyboardState.toByteValue(keyCodes[index])];
  }
  
  public static final boolean isPrevKey(int slot)
  {
    return prevIndex == slot;
  }
  
  public static final int handleKeyPress(int slot)
  {
    // slot is 1 or 2. Pressing the slot that is already current returns 1 without touching the
    // keyboard, unless keyGroup is 48.
    if ((keyboard.keyGroup != 48) && (slot == prevIndex)) {
      return 1;
    }
    keyboard.handleKey(keyCodes[(slot - 1)]);
    return 118;
  }
  
  public static final byte[] buildKeyList(int slot)
  {
    // Entries past the last enabled code stay 0. Example: keyCodes {0, 3}, slot 2 and all types
    // enabled give 3, 0, 1, 2, 4, 5, 6.
    byte[] list = new byte[7];
    int next = 2;
    for (byte code = 0; code < 7; code = (byte)(code + 1)) {
      if ((code != keyCodes[0]) && (code != keyCodes[1]) && (InputTypeManager.getInstance().isTypeEnabled(code)))
      {
        list[next] = code;
        next++;
      }
    }
    curIndex = (byte)(slot - 1);
    list[0] = keyCodes[curIndex];
    // 1 - curIndex picks the other slot.
    list[1] = keyCodes[(1 - curIndex)];
    if (keyboard.isToggled(keyCodes[curIndex])) {
      KeymapPopup.inputMode = 1;
    } else {
      KeymapPopup.inputMode = 16;
    }
    return list;
  }
  
  public static final byte keyTypeAt(int index)
  {
    return keyTypeOf(keyCodes[index]);
  }
  
  public static final void loadKeys()
  {
    keyCodes = keyboard.loadKeyFlags();
  }
  
  public static final byte currentKeyType()
  {
    return keyTypeOf(keyboard.keyIndexOf(keyboard.lastFnKey));
  }
  
  public static final void prepareKeys(byte keyCode)
  {
    // Codes 49 and above leave prevIndex, modeMask and pendingKey untouched.
    if (keyCode >= 49) {
      return;
    }
    byte current = keyboard.currentKeyIndex();
    if (current == keyCodes[0]) {
      prevIndex = 1;
    } else if (current == keyCodes[1]) {
      prevIndex = 2;
    } else {
      prevIndex = 0;
    }
    modeMask = 3;
    pendingKey = 0;
    // With config flag 37 on and the current slot holding code 2, modeMask keeps only the bit of
    // prevIndex, and prevIndex drops to 0. So prevIndex 1 allows only key 2, and prevIndex 2
    // allows only key 1.
    if ((ImeGlobals.configFlags[37]) && (prevIndex > 0) && (keyCodes[(prevIndex - 1)] == 2))
    {
      modeMask = (byte)(modeMask & prevIndex);
      prevIndex = 0;
    }
  }
  
  public static final void switchKey(byte code)
  {
    keyboard.setFlag(keyCodes[curIndex], false);
    keyboard.setFlag(code, true);
    keyCodes[curIndex] = code;
    // Flag 7 records whether slot 0 now holds the larger code.
    keyboard.setFlag((byte)7, keyCodes[0] > keyCodes[1]);
    if (code == 1)
    {
      // (curIndex + 1) & 1 is the other slot, and its code sets lastFnKey when code 1 is chosen.
      byte other = keyCodes[(curIndex + 1 & 0x1)];
      keyboard.lastFnKey = KeyboardState.keyCodeFor(other, keyboard.isToggled(other));
    }
  }
  
  private static final byte keyTypeOf(byte code)
  {
    // Codes 0, 2 and 3 each have a plain and a toggled type, and codes 4 to 6 have one type each.
    // Any other code gives 4, or 6 when toggled.
    boolean toggled = keyboard.isToggled(code);
    switch (code)
    {
    case 2: 
      if (toggled) {
        return 13;
      }
      return 12;
    case 3: 
      if (toggled) {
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
      if (toggled) {
        return 11;
      }
      return 10;
    }
    if (toggled) {
      return 6;
    }
    return 4;
  }
}
