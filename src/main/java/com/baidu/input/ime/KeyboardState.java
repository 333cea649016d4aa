/*
 * Tracks the keyboard's current input mode as a key code, its group (high nibble) and a
 * keyboardKind. keyCodeFor and keyIndexOf translate between slot indices 0 to 6 and codes.
 * loadKeyFlags fills the static per-slot flags from ImeGlobals.featureFlags, and flushKeyState
 * writes them back together with caps state, last function key and group, so it must be called
 * before the flag methods. changeKey, moveToKey, setCaseMode and handleKey switch modes, clear the
 * case flags in ImeGlobals.configFlags[1] and [2] when needed, and speak a status.
 */
package com.baidu.input.ime;

import android.content.Context;

import com.baidu.Speaker;
import com.baidu.input.ImeService;
import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.pub.ConfigStore;
import com.baidu.input.pub.ImeGlobals;

public final class KeyboardState {
  private static final byte[] keyOrder = {5, 6, 1, 4, 3, 2, 0};
  /**
   * Eight bytes shared by all instances and null until loadKeyFlags runs. Slots 0 to 6 use bit
   * 0x10 to mark the slots returned as a pair and bit 1 as the toggle that picks code 36 over 37
   * and inputMethod 2. Slot 7 holds 0 or 1, where 1 swaps the pair.
   */
  public static byte[] keyFlags;
  ImeService imeService;
  public byte keyCode;
  public byte prevKeyCode;
  public byte keyboardKind;
  /**
   * High nibble of keyCode: 17 gives 16, codes 33 to 39 give 32, and 49, 51 and 52 give 48.
   */
  public int keyGroup;
  public byte lastGroup;
  public byte capsState;
  public byte pressCount;
  public byte mode;
  public byte lastFnKey;
  public boolean composing;
  public boolean hasPending;
  public boolean slidingFlag;
  public byte inputMethod;
  public boolean lockedFlag = false;

  public static final byte toByteValue(int i) {
    return (byte)i;
  }

  /**
   * Starts on code 33 through setKey, so no status is spoken; keyboardKind depends on
   * ImeSettings.keyHandState already being loaded.
   */
  public KeyboardState(ImeService ime) {
    imeService = ime;
    setKey((byte) 33);
    lastFnKey = 33;
    inputMethod = 2;
    InputTypeManager inputTypeManager = InputTypeManager.getInstance();
    inputTypeManager.initInputTypes();
  }

  public static final byte toIndexByte(int pIndex) {
    return (byte)pIndex;
  }

  // Maps a key slot index to its keyboard code; doubleTap picks the full-key variant of slot 2.
  public static final byte keyCodeFor(int kIdx, boolean doubleTap) {
    // Any index outside 0 to 6 maps to 0, which handleKey treats as no key.
    switch (toByteValue(kIdx)) {
      default:      return 0;
      case 0:       return 33;
      case 1:       return 17;
      case 2:       return (byte) (doubleTap ? 36 : 37);
      case 3:       return 35;
      case 4:       return 34;
      case 5:       return 38;
      case 6:       return 39;
    }
  }

  /**
   * Unlike changeKey, gives kind 3 for every keyHandState other than 2 when the group is below 48,
   * speaks nothing and leaves the sliding flag alone.
   */
  private void setKey(byte kc) {
    keyGroup = kc & 0xf0;
    switch (kc) {
    case 36:
      keyboardKind = 2;
      break;
    case 37:
      keyboardKind = 1;
      break;
    default:
      if (ImeSettings.keyHandState != 2 && keyGroup < 48) {
        keyboardKind = 3;
      } else {
        keyboardKind = 0;
      }
      if (!ImeGlobals.configFlags[2] &&
          !ImeGlobals.configFlags[1]) {
        ImeGlobals.configFlags[2] = false;
      }
      break;
    }
    keyCode = kc;
    // Entering group 32 always clears both case flags.
    if (keyGroup == 32) {
      ImeGlobals.configFlags[2] = false;
      ImeGlobals.configFlags[1] = false;
    }
  }

  /**
   * phraseType becomes 2 when configFlags[2] is set, 1 when only configFlags[1] is set, else 0;
   * the status icon is refreshed only for dictType 2.
   */
  public final void applyCaseState(ImeController controller) {
    if (ImeGlobals.configFlags[2]) {
      ImeGlobals.phraseType = 2;
    } else if (ImeGlobals.configFlags[1]) {
      ImeGlobals.phraseType = 1;
    } else {
      ImeGlobals.phraseType = 0;
    }
    ImeGlobals.updateConfig(false, isSpaceMode());
    if (ImeGlobals.dictType == 2) {
      controller.updateStatusIcon();
    }
  }

  public final void flushKeyState(boolean clearHand) {
    // Record base: 164 for dictType 2, otherwise 156 when locked or 160. Bytes base+0, +1 and +2
    // hold group, caps state and last function key.
    int recIdx = ImeGlobals.dictType == 2 ? 164 :
                 ImeGlobals.isLocked ? 156 : 160;
    if (!ImeGlobals.configFlags[28]) {
      ImeGlobals.featureFlags.writeByte(recIdx + 1, capsState);
    }
    if (lastFnKey != 0) {
      ImeGlobals.featureFlags.writeByte(recIdx + 2, lastFnKey);
    }
    if (clearHand) {
      // While in group 48, the group of prevKeyCode is stored instead, so the saved mode is the
      // one used before that panel.
      ImeGlobals.featureFlags.writeByte(recIdx + 0, keyGroup == 48 ? (prevKeyCode & 0xf0) :
                                        keyGroup);
    }
    if (ImeGlobals.dictType == 1 && keyGroup != 48) {
      byte idx = currentKeyIndex();
      // Keeps only bit 0x10 and rebuilds bit 1 from the current code.
      int f = keyFlags[idx] & 0x10;
      switch(keyCode) {
      // Every code except 37 ends with bit 1 set: default ORs in inputMethod when it is 1,
      // otherwise it falls through into case 36.
      default:
        if (inputMethod == 1) {
          f |= inputMethod;
          break;
        }
      case 36:
        f |= 1;
        break;
      case 37:
        f |= 0;
        break;
      }
      keyFlags[idx] = (byte)f;
      int off = ImeGlobals.isLocked ? 128 : 134;
      // Writes all 8 slots back at the same remapped positions and offset that loadKeyFlags reads
      // from.
      for (byte i = 0; i < 8; ++i) {
        int index = ConfigStore.remapIndex(i);
        ImeGlobals.featureFlags.writeByte(index + off, keyFlags[toIndexByte(i)]);
      }
    }
  }

  /**
   * For code 17, canSel or no case flag selects the lower variant (4 or 6) over 5 or 7, by
   * inputMethod. Code 49 gives 9 only when force9Key is off, inputMethod is not 1 and prevKeyCode
   * is not 36.
   */
  public final byte getKeyType(boolean canSel) {
    switch (keyCode) {
    default:
      return 11;
    case 17: {
      boolean lower = canSel | (!ImeGlobals.configFlags[1] && !ImeGlobals.configFlags[2]);
      if (inputMethod == 1) {
        return (byte) (lower ? 4 : 5);
      }
      return (byte) (lower ? 6 : 7);
    }
    case 33:
      return (byte) (inputMethod == 1 ? 10 : 11);
    case 34:
      return 1;
    case 35:
      return (byte) (inputMethod == 1 ? 2 : 3);
    case 36:
      return 13;
    case 37:
      return 12;
    case 38:
      return 16;
    case 39:
      return 17;
    case 49:
      return (byte)((!ImeSettings.force9Key && inputMethod != 1 && prevKeyCode != 36) ?
                    9 : 8);
    case 52:
      return 0;
    }
  }

  /**
   * Slot 7 stores a plain 0 or 1; other slots keep their bit 1 and set or clear 0x10, so 0x11 with
   * false becomes 0x01.
   */
  public final void setFlag(byte keyIdx, boolean val) {
    if (keyIdx == 7) {
      keyFlags[keyIdx] = val ? (byte)1 : 0;
    } else {
      int r = keyFlags[keyIdx];
      keyFlags[keyIdx] = (byte)((r & 1) | (val ? 0x10 : 0));
    }
  }

  /**
   * keyboardKind is 2 for 36 and 1 for 37. Otherwise keyHandState 0 gives 3 and 1 gives 4, while
   * group 48 or any other state leaves 0.
   */
  public final void changeKey(byte kc) {
    keyGroup = kc & 0xf0;
    keyCode = kc;
    switch (kc) {
      case 36:
        keyboardKind = 2;
        break;
      case 37:
        keyboardKind = 1;
        break;
      default:
        keyboardKind = 0;
        if (keyGroup != 48) {
          if (ImeSettings.keyHandState == 0) {
            keyboardKind = 3;
          } else if (ImeSettings.keyHandState == 1) {
            keyboardKind = 4;
          }
        }
        break;
    }
    if (keyGroup == 32) {
      ImeGlobals.configFlags[2] = false;
      ImeGlobals.configFlags[1] = false;
    }
    // In dictType 1, switching keys drops the sliding config flag and the local slidingFlag
    // together.
    if (ImeGlobals.dictType == 1 &&
        ImeGlobals.configFlags[14]) {
      ImeGlobals.configFlags[14] = false;
      slidingFlag = ImeGlobals.configFlags[14];
    }
    showStatusToast(kc);
  }

  public final void moveToKey(byte kc) {
    // prevKeyCode is not updated from inside group 48, so it keeps the last mode used before the
    // number or symbol panel.
    if (keyGroup != 48) {
      prevKeyCode = keyCode;
    }
    pressCount = 0;
    changeKey(kc);
  }

  public final void setCaseMode(byte mode) {
    switch (mode) {
      default:
        ImeGlobals.configFlags[2] = false;
        ImeGlobals.configFlags[1] = false;
        break;
      case 1:
        ImeGlobals.configFlags[2] = false;
        ImeGlobals.configFlags[1] = true;
        break;
      case 2:
        ImeGlobals.configFlags[2] = true;
        ImeGlobals.configFlags[1] = false;
        break;
    }
    changeKey((byte) 17);
  }

  /**
   * True only with no open panel press, configFlags[4] clear, and a code among 17, 33, 35, 36 and
   * 37.
   */
  public final boolean canEnterMode() {
    if (pressCount != 1 && !ImeGlobals.configFlags[4] &&
        (keyCode == 17 || keyCode == 33 ||
         keyCode == 35 ||
         keyCode == 36 ||
         keyCode == 37)) {
      return true;
    }
    return false;
  }

  public final boolean canSwitch() {
    return pressCount == 0 && !ImeGlobals.configFlags[4] &&
           keyGroup != 48;
  }

  public final void rememberFnKey() {
    // Only codes 33 to 39 are remembered, so English (17) and group-48 codes never replace
    // lastFnKey.
    if (keyCode >= 33 && keyCode <= 39) {
      lastFnKey = keyCode;
    }
  }

  public final boolean isSpaceMode() {
    // Only code 33 can qualify: in dictType 2 it depends on themeIndex being 2, otherwise on
    // inputMethod being 2.
    if (keyGroup == 32 &&
        keyCode == 33) {
      if (ImeGlobals.dictType == 2) {
        return ImeGlobals.themeIndex == 2 ? true : false;
      } else {
        return inputMethod == 2 ? true : false;
      }
    }
    return false;
  }

  public final boolean isPinyinLike() {
    switch (keyCode) {
    case 33:
      return true;
    case 35:
      // Code 35 counts only while nothing is being composed.
      return !ImeGlobals.isComposing;
    default:
      break;
    }
    return false;
  }

  public final boolean isPressed() {
    return pressCount != 0;
  }

  /**
   * Leaves an open panel (pressCount back to 0). True when one was open, so the caller knows the
   * keyboard has to be updated.
   */
  public final boolean reset() {
    if (pressCount == 0) {
      return false;
    }
    pressCount = 0;
    return true;
  }

  public final void updateMode() {
    // Group 16 gives 3 when capsState is 1, 4 in dictType 1 with sliding, else 2. Group 32 gives 1
    // when configFlags[4] is set or configFlags[14] is clear, else 4 or 2 by slidingFlag. Other
    // groups give 0.
    switch (keyGroup) {
    case 16:
      if (capsState == 1) {
        mode = 3;
        return;
      }
      if (ImeGlobals.dictType == 1 && slidingFlag) {
        mode = 4;
        return;
      }
      mode = 2;
      return;
    case 32:
      if (ImeGlobals.configFlags[4] ||
          !ImeGlobals.configFlags[14]) {
        mode = 1;
        return;
      }
      if (slidingFlag) {
        mode = 4;
      } else {
        mode = 2;
      }
      return;
    default:
      mode = 0;
      break;
    }
  }

  public final byte currentKeyIndex() {
    return keyIndexOf(keyCode);
  }

  /**
   * Returns the first two slots with bit 0x10, scanning 0 to 7 in order. Missing slots are filled
   * in so a pair always comes back, and keyFlags is updated to match.
   */
  public final byte[] loadKeyFlags() {
    byte[] kl = new byte[2];
    if (keyFlags == null) {
      keyFlags = new byte[8];
    }
    byte ktype = 0;
    for (byte i = 0; i <= 7; ++i) {
      int index = ConfigStore.remapIndex(i);
      int off = ImeGlobals.isLocked ? 128 : 134;
      keyFlags[toIndexByte(i)] = ImeGlobals.featureFlags.readByte(index + off);
      if (ktype < 2 && (keyFlags[toIndexByte(i)] & 0x10) == 0x10) {
        kl[ktype] = toIndexByte(i);
        ++ktype;
      }
    }
    if (ktype == 0) {
      // With no marked slot, slots 1 and 0 are marked and returned as the pair.
      keyFlags[toIndexByte(1)] |= 0x10;
      keyFlags[toIndexByte(0)] |= 0x10;

      kl[0] = 1;
      kl[1] = 0;
    } else if (ktype == 1) {
      // With one marked slot, the next slot becomes the second, wrapping after 6: a first slot of
      // 6 gives 7 and then 0.
      int f = kl[0] + 1;
      if (f >= 7) f = 0;
      kl[1] = (byte)f;
      keyFlags[f] |= 0x10;
    }
    // Slot 7 set to 1 swaps the pair order.
    if (keyFlags[7] == 1) {
      byte tmp = kl[1];
      kl[1] = kl[0];
      kl[0] = tmp;
    }
    return kl;
  }

  public final byte keyIndexOf(byte kc) {
    int index;
    // Inverse of keyCodeFor for the current keyCode: 36 and 37 share slot 2, and 17 or any
    // unlisted code gives slot 1.
    switch (keyCode) {
      case 33:                       index = 0; break;
      case 34:                       index = 4; break;
      case 35:                       index = 3; break;
      case 36:
      case 37:                       index = 2; break;
      case 38:                       index = 5; break;
      case 39:                       index = 6; break;
      default:                       index = 1; break;
    }
    return toIndexByte(index);
  }

  public final void handleKey(byte kIdx) {
    // The slot's toggle bit picks the variant: a toggled slot 2 yields 36 and inputMethod 2, an
    // untoggled one yields 37 and inputMethod 1.
    boolean evt = isToggled(kIdx);
    byte kc = keyCodeFor(kIdx, evt);
    if (kc > 0) {
      if (17 == kc) {
        // English goes through setCaseMode(0), which clears both case flags before switching.
        setCaseMode((byte) 0);
      } else {
        changeKey(kc);
      }
      inputMethod = (byte) (evt ? 2 : 1);
    }
  }

  public final boolean isToggled(byte kIdx) {
    // Slot 4 is never toggled, whatever its bit 1 holds.
    return (toByteValue(kIdx) != 4 && (keyFlags[kIdx] & 1) == 1);
  }

  /**
   * Builds a spoken label from the code, adding one case label per set case flag for code 17. An
   * inputMethod suffix is added for all codes except 49 and 51.
   */
  void showStatusToast(byte kcode) {
    StringBuilder toast = new StringBuilder();
    switch (kcode) {
      case 33:
        toast.append("拼音");
        break;
      case 34:
        toast.append("笔画");
        break;
      case 35:
        toast.append("五笔");
        break;
      case 49:
        toast.append("数字");
        break;
      case 51:
        toast.append("符号");
        break;
      case 17:
        if (!ImeGlobals.configFlags[1]
            && !ImeGlobals.configFlags[2]) {
          toast.append("英文小写");
        }
        if (ImeGlobals.configFlags[1]) {
          toast.append("英文大写");
        }
        if (ImeGlobals.configFlags[2]) {
          toast.append("英文大写锁定");
        }
        break;
      default:
        break;
    }
    if (kcode != 49 && kcode != 51) {
      switch (inputMethod) {
        case 1:
          toast.append("拇指");
          break;
        case 2:
          toast.append("全键");
          break;
      }
    }
    if (toast.length() > 0 &&
        (android.os.Build.VERSION.SDK_INT < 23 || ImeService.screenLayerEnabled)) {
      Speaker.speakText(imeService, toast.toString(), 0);
    }
  }

  public final void showModeChange(Context context, int modeID) {
    StringBuffer toastStr = new StringBuffer();
    String modeStrTmp;
    // Codes 36, 37 and 34 set inputMethod and speak a fixed label, and 49 speaks a fixed label;
    // all four return early. Other codes get a suffix chosen by inputMethod.
    switch (modeID) {
    default:
      modeStrTmp = "拼音";
      break;
    case 35:
      modeStrTmp = "五笔";
      break;
    case 39:
      modeStrTmp = "CJ";
      break;
    case 38:
      modeStrTmp = "ZY";
      break;
    case 36:
      inputMethod = 2;
      Speaker.speakText(context, "手写半屏", 0);
      return;
    case 37:
      inputMethod = 1;
      Speaker.speakText(context, "手写全屏", 0);
      return;
    case 17:
      modeStrTmp = "英文";
      break;
    case 34:
      inputMethod = 1;
      Speaker.speakText(context, "笔画", 0);
      return;
    case 49:
      Speaker.speakText(context, "数字九键", 0);
      return;
    }

    // On devices matched by isInBlacklistA, landscape forces inputMethod 1 before the suffix is
    // chosen.
    if (solvavo.DeviceUtils.isInBlacklistA() && ImeGlobals.isLandscape) {
      inputMethod = 1;
    }
    toastStr.append(modeID == 17 ? modeStrTmp : modeStrTmp)
      .append(inputMethod == 2 ? "全键" : "拇指");
    Speaker.speakText(context, toastStr.toString(), 0);

    toastStr.setLength(0);
  }
}
