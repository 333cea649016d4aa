/*
 * Loads the input method's user settings from the package's default shared-preferences file into
 * public static fields, which other classes read directly. It also pulls a few values from
 * ImeGlobals.featureFlags and clamps or derives others. The fuzzy flags are then pushed into
 * ImeGlobals.core. A final step adjusts theme, landscape and keyHandState, and it runs even when
 * no preferences are read.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class ImeSettings {
  public static boolean useGbk;
  public static boolean addSpace;
  public static boolean doublePinyin;
  public static byte yunInputMode;
  public static boolean t9;
  public static boolean sentenceMode;
  public static boolean autoCorrect;
  public static boolean mixEnglishSentence;
  public static boolean sentenceMixed;
  public static boolean big5;
  public static boolean bhCut;
  public static byte vibrate;
  public static byte keyWav;
  public static byte enSort;
  public static boolean wubiPinyin;
  public static byte upFreq;
  public static boolean defaultEnabled;
  public static byte[] fuzzyFlags;
  public static boolean hasHard;
  public static boolean hardInput;
  public static boolean softInput;

  public static boolean exView;
  public static boolean keyMask;
  public static boolean popIcon;
  public static boolean force9Key;
  public static boolean showHint;
  public static boolean showDragLine;
  public static boolean showPress;
  public static boolean[] boolFlags;
  // Cleared by ImeService when input switches to the hard keyboard.
  public static boolean switchPending;
  public static boolean ziciFreqAlias;
  public static boolean ziciFrequency;
  public static byte kbLayoutOffset;
  public static byte keyHandState;
  public static boolean arrowCtrl;
  public static byte hwLian;
  public static byte hwSpeed;
  public static int hwColorIdx;
  public static byte hwBrush;
  public static int hwDashRange;
  public static boolean hasDash;
  public static boolean traceOpt;
  public static boolean autoUp;
  public static boolean hasFlag32;
  public static byte cpIdx;
  public static byte slidingSetting;
  public static String skt1;
  public static String bdt4;

  public static byte candidateSize;

  public static byte wordAssociation;
  public static boolean spaceToLx;
  public static boolean isMmPrivate;
  public static boolean cikuPcImport;
  public static byte ziShiYing;
  public static boolean cantoneseVoice;
  /**
   * Set only on the preference-reading path; a call with updateConfig false reuses the value from
   * the last loading call, which is 0 before any load.
   */
  private static int keyHandMode;

  static {
    upFreq = 7;
    defaultEnabled = true;

    boolFlags = new boolean[4];
  }

  /**
   * With updateConfig false every preference read is skipped and only the tail from the hasHard
   * check onward runs. A null preferences object returns before that tail.
   */
  public static final void loadPreferences(Context ctx, boolean updateConfig) {
    boolean writeFlag = false;

    if (updateConfig) {
      boolean v;
      final SharedPreferences pref =
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences",
                                 Context.MODE_PRIVATE);
      if (pref == null) {
        return;
      }
      isMmPrivate = pref.getBoolean("is_mm_private", true);
      boolFlags[0] = pref.getBoolean("emoji_on_input", false);
      boolFlags[1] = pref.getBoolean("emoji_on_lx", true);
      ziciFrequency = pref.getBoolean("zicifreq", true);
      ziciFreqAlias = ziciFrequency;
      showHint = pref.getBoolean("showhint", true);
      showDragLine = pref.getBoolean("showdragline", true);
      showPress = pref.getBoolean("showpress", true);
      String temp = pref.getString("GBK", "2");
      // GBK is stored as a string, and only "2" enables it.
      useGbk = temp.equals("2");
      addSpace = pref.getBoolean("addspace", false);
      doublePinyin = pref.getBoolean("shuangpin", false);
      // Once ziShiYing is 1 or more, the preference is no longer read, so it stays set for the
      // life of the process.
      if (ziShiYing < 1) {
        ziShiYing = (byte)(pref.getBoolean("zishiying", false) ? 1 : 0);
      }
      cantoneseVoice = "1".equals(pref.getString("cantonese_voice_input", "0"));
      t9 = pref.getBoolean("T9", true);
      sentenceMode = pref.getBoolean("JUZI", true);
      autoCorrect = pref.getBoolean("CORRECTED", false);
      mixEnglishSentence = pref.getBoolean("MIXENCH_SENTENCE", true);
      // True only when sentence mode and mixed-English sentences are both on.
      sentenceMixed = ((sentenceMode) & mixEnglishSentence) ? true : false;
      big5 = pref.getBoolean("BIG5", false);
      bhCut = pref.getBoolean("BHCUT", true);
      keyWav = (byte) pref.getInt("KEYWAV", 0);
      vibrate = (byte) pref.getInt("VIBRATE", 0);
      wubiPinyin = pref.getBoolean("WBPY", true);
      // Digit strings are turned into numbers from their first character, so "1" gives 1 and "12"
      // gives 1 as well.
      yunInputMode = (byte)(pref.getString("YUNSHURU", "1").charAt(0) - '0');
      skt1 = pref.getString("SKT1", ResourceStrings2.titleText);
      // Sound counts as on when SKT1 equals the default title text, including when the key is
      // absent.
      ImeGlobals.isSoundOn = skt1.equals(ResourceStrings2.titleText);

      bdt4 = pref.getString("BDT4", ResourceStrings2.titleText);
      wordAssociation = (byte)(pref.getString("wordassco", "0").charAt(0) - '0');
      spaceToLx = pref.getBoolean("SPACE2LX", false);
      boolFlags[2] = pref.getBoolean("CIKUAUTOIMPORT", true);
      cikuPcImport = pref.getBoolean("CIKUPCIMPORT", true);
      // A new array is built on each load: all 12 entries stay 0 unless MOHU is on, in which case
      // MH0 to MH11 each give 0 or 1.
      fuzzyFlags = new byte[12];
      if (pref.getBoolean("MOHU", false)) {
        for (byte i = 0; i < 12; ++i) {
          String s = "MH" + i;
          v = pref.getBoolean(s, false);
          fuzzyFlags[i] = (byte)(v ? 1 : 0);
        }
      }

      hasHard = pref.getBoolean("HASHARD", true);
      // CANDSIZE maps to twice its value plus 20, so the default 2 gives 24.
      candidateSize = (byte) ((pref.getInt("CANDSIZE", 2) << 1) + 20);
      hardInput = pref.getBoolean("HARDINPUT", false);
      softInput = pref.getBoolean("SOFTINPUT", true);
      // Byte.parseByte is not caught here, so a non-numeric ENSORT throws out of this method.
      enSort = Byte.parseByte(pref.getString("ENSORT", String.valueOf(0)));
      // The stored byte is clamped to 0..8 and then shifted by 3, giving -3..5. For example, 10
      // becomes 8 and then 5.
      kbLayoutOffset = ImeGlobals.isLocked ?
        ImeGlobals.featureFlags.readByte(30) :
        ImeGlobals.featureFlags.readByte(31);
      if (kbLayoutOffset < 0) {
        kbLayoutOffset = 0;
      } else if (kbLayoutOffset > 8) {
        kbLayoutOffset = 8;
      }
      kbLayoutOffset -= 3;
      keyMask = pref.getBoolean("KEYMASK", false);
      force9Key = pref.getBoolean("FORCE9D", true);
      exView = pref.getBoolean("EXVIEW", true);

      popIcon = pref.getBoolean("POPICON", true);
      hwSpeed = (byte) pref.getInt("HWspeed", 2);
      try {
        hwColorIdx = Integer.parseInt(pref.getString("HWcolorIdx", "0"));
        // The index must address ImeGlobals.paletteColors; an out-of-range or unparsable value
        // falls back to 0.
        if (hwColorIdx < 0 || hwColorIdx >= ImeGlobals.paletteColors.length)
          hwColorIdx = 0;
      } catch (NumberFormatException ex) {
        hwColorIdx = 0;
      }
      hwBrush = (byte) pref.getInt("HWbrush", 2);
      arrowCtrl = pref.getBoolean("ARROWCTRL", false);
      // Large screens read a different key with a different default.
      traceOpt = DeviceEnv.isLargeScreen() ?
                 pref.getBoolean("TRACEOPT1", true) :
                 pref.getBoolean("TRACEOPT2", false);

      hasDash = pref.getBoolean("HASDASH", false);

      // 0 when dash is off; otherwise the stored range, defaulting to 127.
      hwDashRange = hasDash ? pref.getInt("HWDashRange", 127) : 0;

      hwLian = (byte)(pref.getString("HWLIAN", "2").charAt(0) - '0');
      keyHandMode = pref.getInt("KEYHANDMODE", 2);
      // writeFlag can only become true on this path, and the landscape/keyHand step below needs
      // it.
      writeFlag = pref.getBoolean("KEYWRIATE", false);
      autoUp = pref.getBoolean("AUTOUP", true);
      hasFlag32 = ImeGlobals.featureFlags.readBoolean(32);

      // cpIdx is forced to 0 when PHRASE is off.
      if (pref.getBoolean("PHRASE", true))
        cpIdx = Byte.parseByte(pref.getString("CPIDX", "3"));
      else
        cpIdx = 0;

      slidingSetting = (byte)(pref.getString("SLIDINGSETTING", "1").charAt(0) - '0');

      // A positive stored size sets keyHeight and derives keyStyle as size / 6, so 60 gives style
      // 10. Zero or negative leaves both unchanged.
      int sz = ImeGlobals.featureFlags.readShort(20);
      if (sz > 0) {
        ImeGlobals.keyStyle = (byte)(sz / 6);
        ImeGlobals.keyHeight = (short)sz;
      }

      temp = pref.getString("UPFREQ", String.valueOf(7));
      try {
        // The parsed int is cut to a byte, so 300 becomes 44; unparsable text falls back to 7.
        upFreq = (byte) Integer.parseInt(temp);
      } catch (Exception ex) {
        upFreq = 7;
      }
      if (ImeGlobals.core != null) {
        // Locks on the core object so the config call does not interleave with other code
        // synchronizing on it; with no core the flags are only kept here.
        synchronized (ImeGlobals.core) {
          ImeGlobals.core.PlConfig(fuzzyFlags, 3);
        }
      }
    }

    // This runs before the landscape test, so clearing isLandscape here makes the next branch take
    // the keyHandMode path.
    if (!hasHard && !ImeGlobals.isNetworkOk) {
      ImeGlobals.themeIndex = 0;
      ImeGlobals.isLandscape = false;
    }
    if (ImeGlobals.isLandscape) {
      // Landscape forces keyHandState 2 regardless of the stored mode.
      keyHandState = 2;
    } else {
      keyHandState = (byte) keyHandMode;
      // Feature byte 1801 is overwritten with 2 only when its boolean reading is true, writeFlag
      // was loaded true, and the state is 2.
      if (ImeGlobals.featureFlags.readBoolean(1801) &&
          writeFlag && keyHandState == 2) {
        ImeGlobals.featureFlags.writeByte(1801, 2);
      }
    }
  }
}
