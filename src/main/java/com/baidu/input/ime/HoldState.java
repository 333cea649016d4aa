/*
 * Holds shared keyboard and view state as public flags that other classes write and read, plus six
 * private on/off states. setState switches those states one at a time or all at once. isPlaying,
 * getFlags and isType4Playing read them back as any-set, as a bit mask or as a single state.
 * setSkin works out whether a skin brings a hint and an animated bar, and publishes the skin, or
 * null when it brings neither, to ImeGlobals.settingsHolder.
 */
package com.baidu.input.ime;

import com.baidu.SkinHolder;
import com.baidu.input.pub.ImeGlobals;

public final class HoldState
{
  public boolean holdPending;
  public byte mode;
  public int count;
  public byte keyCode;
  public short code;
  public boolean repeatFlag;
  public boolean upActive;
  public boolean pressFlag;
  public byte direction;
  public boolean holdTriggered;
  public boolean holdStarted;
  public byte subType;
  public boolean handled;
  public boolean hasAnimation;
  public boolean skinFlag;
  public boolean hasSkin;
  private boolean soundOn1;
  private boolean soundOn2;
  private boolean soundOn3;
  private boolean soundOn4;
  private boolean soundOn5;
  private boolean soundOn6;
  public boolean keyActive;
  public boolean altReleased;
  public boolean altPressed;
  public boolean keyPressed;
  public byte keymapId;
  public boolean keymapChanging;
  public boolean hasCandidates;
  public boolean barVisible;
  public boolean hasPadding;
  public boolean slideActive;
  public byte alignMode;
  public boolean alignTop;
  public boolean barShowing;
  public boolean clickPending;
  public boolean dragging;
  public boolean forwardMoves;
  public boolean frozen;
  public boolean hwInitialized;
  public boolean hwMask;
  public boolean hwTouchable;
  public boolean inputBarMode;
  public boolean layoutReady;
  public boolean needsRefresh;
  public boolean pageReset;
  public boolean paused;
  public byte pendingAction;
  public byte pendingAnimation;
  public int refreshFlags;
  public boolean refreshPending;
  public boolean visible;
  
  public HoldState()
  {
    // Every other field starts at its Java default of false or 0.
    this.count = 0;
    this.subType = 0;
    this.direction = 0;
  }
  
  /**
   * True only for codes 3, 6, 7, 11, 13 and 15.
   */
  public static final boolean isShiftLike(byte code)
  {
    switch (code)
    {
    case 6: 
    case 7: 
    case 11: 
    case 13: 
    case 15: 
      return true;
    }
    return code == 3;
  }
  
  /**
   * The hint requires frames and ImeSettings.showHint, while the slide bar (hasAnimation) requires
   * a bar frame (barIndex > 0). When neither holds, the global holder is cleared, and skinFlag
   * keeps its previous value.
   */
  public final void setSkin(SkinHolder skin)
  {
    if ((skin == null) || (skin.animation == null))
    {
      // A missing skin or animation turns both features off, so the holder below is cleared.
      this.hasAnimation = (this.hasSkin = false);
    }
    else
    {
      this.hasSkin = ((skin.animation.frameCount > 0) || (skin.animation.frames != null));
      this.hasSkin &= ImeSettings.showHint;
      this.hasAnimation = (skin.animation.barIndex > 0);
    }
    if ((!this.hasSkin) && (!this.hasAnimation)) {
      skin = null;
    } else {
      // Only reached when a skin is kept; a zero alpha sets skinFlag.
      this.skinFlag = (skin.alpha == 0);
    }
    ImeGlobals.settingsHolder = skin;
  }
  
  public final void setState(byte type, boolean on)
  {
    // Types 1 to 6 switch one state each, and any type not handled below is ignored.
    switch (type)
    {
    case 1: 
      this.soundOn1 = on;
      break;
    case 2: 
      this.soundOn2 = on;
      break;
    case 3: 
      this.soundOn3 = on;
      break;
    case 4: 
      this.soundOn4 = on;
      break;
    case 5: 
      this.soundOn5 = on;
      break;
    // Type 10 sets states 1 to 5 and falls through into case 6, so it switches all six.
    case 10: 
      this.soundOn1 = on;
      this.soundOn2 = on;
      this.soundOn3 = on;
      this.soundOn4 = on;
      this.soundOn5 = on;
    case 6: 
      this.soundOn6 = on;
    }
  }
  
  public final boolean isPlaying()
  {
    // True as soon as any of the six states is on.
    return (this.soundOn1) || (this.soundOn2) || (this.soundOn3) || (this.soundOn4) || (this.soundOn5) || (this.soundOn6);
  }
  
  /**
   * The six states as bits: state n is bit n - 1, so state 2 (the keymap slide) is bit 2.
   */
  public final int getFlags()
  {
    // Example: with states 2 and 6 on, the result is 2 | 32 = 34; state n contributes 1 << (n -
    // 1).
    int flags = 0;
    if (this.soundOn1) {
      flags |= 1;
    }
    if (this.soundOn2) {
      flags |= 2;
    }
    if (this.soundOn3) {
      flags |= 4;
    }
    if (this.soundOn4) {
      flags |= 8;
    }
    if (this.soundOn5) {
      flags |= 16;
    }
    if (this.soundOn6) {
      flags |= 32;
    }
    return flags;
  }
  
  public final boolean isType4Playing()
  {
    // Reads only state 4, which setState types 4 and 10 control.
    return this.soundOn4;
  }
}
