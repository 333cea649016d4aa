/*
 * Mutable description of one key: its code, flags, labels and mode. copyFrom copies every field
 * except locked and always clears consumed. reset restores the defaults with type 2 but leaves
 * consumed as it was.
 */
package com.baidu.input.ime;

public final class KeyInfo
{
  public int code;
  public int flags;
  public int extra;
  public int altCode;
  public boolean flagged;
  public boolean consumed;
  public byte type;
  public boolean locked;
  public short index;
  public String label;
  public String text;
  public byte mode;
  public boolean autoReturn;
  
  /**
   * Stores a function-key code: bits 0xF0000 are always added. Example: 118 (0x76) becomes
   * 0xF0076, and 0 becomes 983040.
   */
  public final void applyFlags(int keyCode)
  {
    this.code = (keyCode | 0xF0000);
    this.flagged = false;
  }
  
  public final void copyFrom(KeyInfo other)
  {
    this.code = other.code;
    this.flags = other.flags;
    this.extra = other.extra;
    this.altCode = other.altCode;
    this.flagged = other.flagged;
    this.consumed = false;
    this.type = other.type;
    this.index = other.index;
    this.label = other.label;
    this.text = other.text;
    this.mode = other.mode;
    this.autoReturn = other.autoReturn;
  }
  
  public final void reset()
  {
    this.code = 0;
    this.flags = 0;
    this.extra = 0;
    this.altCode = 0;
    this.flagged = false;
    // The reset default for type is 2, not 0.
    this.type = 2;
    this.locked = false;
    this.index = 0;
    this.label = null;
    this.text = null;
    this.mode = 0;
    this.autoReturn = false;
  }
}
