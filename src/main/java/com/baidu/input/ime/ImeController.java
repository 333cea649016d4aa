/*
 * Turns the soft keyboard's touches and key actions into compositions, candidate choices and
 * editor edits. It talks to the editor through an InputConnection, and to the input engine
 * (ImeGlobals.core) and the handwriting engine through shared statics. update() is the per-cycle
 * entry: with no pending action it refreshes the touch hint, and otherwise dispatchKeyAction
 * splits the action code into a type (bits 16-23) and a character (low 16 bits) and routes it to
 * text commits, candidate commits, composing, or finishComposing for function keys. Composition
 * state sits partly in this object, partly in the shared composer and mostly in ImeGlobals flags
 * such as configFlags[4] (composing) and configFlags[9], so most paths end in finishInput, which
 * clears nearly all of it. Text reaches the editor through commitText, which first finalizes any
 * pending multi-tap character and fetches the connection again.
 */
package com.baidu.input.ime;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.CompositionTracker;
import com.baidu.SkinTheme;
import com.baidu.ImageStyle;
import com.baidu.KeymapBubblePopup;
import com.baidu.ModeConfig;
import com.baidu.KeyRegion;
import com.baidu.Speaker;
import com.baidu.TextResources;
import com.baidu.VoiceInputController;
import com.baidu.input.ImeService;
import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.R;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.ThemeOrnView;
import com.baidu.input.ime.editor.ContactPickerDialog;
import com.baidu.input.ime.editor.InputTypeDialogLayout;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.noti.NotiItem;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ConfigStore;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.util.List;

public final class ImeController {
  /**
   * Set to the current time in milliseconds each time voice input is started through startVoice;
   * being static, it is shared by every controller instance.
   */
  public static long lastActionTime;

  /** Characters shown in the hint bar for the stroke keys. */
  private static final char[] STROKE_CHARS = {'\0', '\u4e00', '\u4e28', '\u4e3f', '\u4e36', '\u3125', '*'};

  /** Characters shown in the hint bar for the letters a-z in mode 39. */
  private static final int[] LETTER_CHARS = {
      26085, 26376, 37329, 26408, 27700, 28779, 22303, 31481,
      25096, 21313, 22823, 20013, 19968, 24339, 20154, 24515,
      25163, 21475, 23608, 24319, 23665, 22899, 30000, 38627,
      21340, 37325
  };

  /**
   * When true, dispatchKeyAction drops the next key action and resets both key records instead of
   * acting on it. Set when backspace ends a key hold while candidates are shown; cleared by that
   * skip or when updateHintWithSliding sees no touched key.
   */
  private boolean skipNextAction;
  /**
   * Index of the key whose characters are cycled by repeated taps in sliding mode; 0 means no key
   * is cycling, so key index 0 can never cycle.
   */
  private short cycleKey;
  /**
   * Position in cycleChars of the character now offered for cycleKey; it wraps to 0 once it
   * reaches cycleCount.
   */
  private byte cycleIndex;
  /**
   * Non-zero characters of cycleKey's character set in slot order, built once when a new key is
   * first tapped.
   */
  private int[] cycleChars;
  /**
   * Number of characters the cycling key offers, read from slot 15 of its character set; cycling
   * happens only when it is above 1.
   */
  private int cycleCount;
  /**
   * Whether the hint window should be shown; written by updateHintChar and dismissHint and read by
   * update() when hintDirty is set.
   */
  private boolean hintVisible;
  /**
   * Set by updateHintChar so that the next update() moves or redraws the hint window once;
   * update() clears it again.
   */
  private boolean hintDirty;
  /**
   * Hint window position computed by updateHintChar from the keymap anchor or half a column, then
   * shifted by popupX and back by half the popup width.
   */
  private int hintX;
  private int hintY;
  public HintView hintView;
  public InputBarView barView;
  public ThemeOrnView themeOrnView;
  /**
   * When true, cursor keys are sent with Shift held so the editor extends the selection, and the
   * select-to-start and select-to-end keys keep the other end of the selection. Function key 61
   * toggles it; commits and most edit keys clear it.
   */
  public boolean selectMode;
  /**
   * Set by initInputType only for fields that fall into its default variation branch, and cleared
   * for all other fields.
   */
  public boolean keymapActive;
  /**
   * Query string the composer returned for the current input; non-null means composing text was
   * placed in the editor, which finishInput then clears. In wubi mode 'z' is shown as '*' unless
   * alternate mode is on.
   */
  public String queryText;
  private String pendingHint;
  /**
   * Set when a list entry in list mode 3 commits a segment; commitCandidateString then commits the
   * whole composed text instead of querying again. finishInput clears it.
   */
  private boolean commitAll;
  /**
   * Query length at which wubi input auto-commits a unique candidate: 4 for composer type 4, or
   * the engine's match length clamped to 63 for type 5.
   */
  private byte autoCommitLength;
  /**
   * Whether the current key action used the composition. keepsComposition computes it and the
   * commit and composing paths overwrite it; it decides the engine reset and the delete state at
   * the end of dispatchKeyAction.
   */
  private boolean handled;
  /**
   * Set when a composition or a handwriting result starts; dispatchKeyAction resets the engine and
   * clears this flag once an action leaves handled false.
   */
  private boolean engineDirty;
  /**
   * Editor connection. commitText fetches it again from the service before each commit, while the
   * other methods use the last stored value.
   */
  public InputConnection inputConnection;
  public AssociationPopup associationPopup;
  public KeyEventSender keyRecorder;
  public VoiceInputController inputSession;
  public CompositionTracker handSession;
  /**
   * Style name or image path stored by function keys 1, 7 and 9 for the list that opens next.
   */
  public String pendingSymbol;
  private DialogHelper dialogHelper;
  public AlertDialog alertDialog;
  public CandidateList list;
  /**
   * Icon last shown by updateStatusIcon, so the same icon is not set twice; reset() puts it back
   * to 0.
   */
  private int statusIconId;
  /**
   * Pending single-character composition: 0 means none, 1 a multi-tap character set by commitChar,
   * and 2 or 3 a period composition in fields with flag 46 or 40. cancelPending finalizes any
   * value above 0.
   */
  private byte composingState;
  public ImeService ime;
  /**
   * Hold and refresh flags shared with the service (its imeFlags); bit 0x10 of refreshFlags tells
   * update() to restart the runner.
   */
  private HoldState holdState;
  /**
   * Keymap state shared with the service: current keyCode, key group, case state, input method and
   * the press count of the expanded list.
   */
  public KeyboardState keymapState;
  private ImeComposer imeHandler;
  private ContactPickerDialog contactPicker;
  /**
   * Key currently under the finger, used for hints; it is reset rather than reallocated.
   */
  public KeyInfo touchKey;
  /**
   * Key action waiting for update() to dispatch; code 0 means there is none, and dispatchKeyAction
   * resets it when done.
   */
  public KeyInfo keyAction;

  /**
   * Takes the service's flag, keymap state and composer objects by reference, so changes made here
   * are seen by the service and the other way round. Both key records are allocated once and
   * reused.
   */
  public ImeController(ImeService imeservice) {
    ime = imeservice;
    holdState = imeservice.imeFlags;
    keymapState = imeservice.imeState;
    imeHandler = ImeService.inputHelper;
    contactPicker = ContactPickerDialog.getInstance(imeservice);
    touchKey = new KeyInfo();
    keyAction = new KeyInfo();
  }

  /**
   * Decides whether a key action keeps the composition alive. Character 36 always keeps it, and
   * with type 983040 that is backspace. Types other than 983040, 917504 and 524288 keep it only
   * for type 786432. Those three types keep it while the composer holds text; with empty text they
   * keep it only in handwriting group 3 while a handwriting word or candidates are shown. Example:
   * type 524288 with nothing composed and lastGroup 1 gives false.
   */
  private final boolean keepsComposition(int i1, int j1) {
    boolean keep = true;
    if(j1 == 36)
      return true;
    if(i1 != 983040 && i1 != 917504 && i1 != 524288)
      return i1 == 786432;
    if(imeHandler.getComposedSize() <= 0) {
      if(keymapState.lastGroup == 3) {
        if(ImeGlobals.isVibrateOn)
          return keep;
        if(ImeGlobals.isDictLoaded)
          return true;
      }
      keep = false;
    }
    return keep;
  }

  /**
   * Keeps ImeGlobals.userName, the last short commit that adjustEmojiRelation reads, only across
   * function keys 1, 7, 27, 121 and 123. Any other action clears it; for example function key 36
   * (backspace) does.
   */
  private final void clearLastCommit(int i1, int j1) {
    if(i1 != 983040 || j1 != 1 && j1 != 7 && j1 != 27 && j1 != 121 && j1 != 123)
      ImeGlobals.userName = null;
  }

  /**
   * Starts an association after a commit. toggleAssociation may commit the text and flips or sets
   * configFlags[9]. If association ends up off and no recording candidate is pending, input just
   * finishes. Otherwise the composer is cleared, handwriting keymaps 36 and 37 get the dictionary
   * labels, and candidates for the committed text are shown in input mode 1.
   */
  private final void startAssociation(String s, int i1, boolean flag, int ai[]) {
    boolean flag1 = toggleAssociation(s, flag);
    if(!ImeGlobals.isRecording && !flag1) {
      finishInput();
      return;
    }
    dismissAssociation(true);
    queryText = null;
    imeHandler.reset();
    if(keymapState.keyCode != 36 && keymapState.keyCode != 37)
      imeHandler.setLabels(null);
    else
      imeHandler.setLabels(ImeGlobals.dictNames);
    imeHandler.inputMode = 1;
    showAssociation(flag1, s, i1, ai);
  }

  /**
   * The screen layer's rotor panel is dismissed before voice input starts.
   */
  private void startVoice(boolean flag) {
    if(ime != null && ime.screenLayerManager != null)
      ime.screenLayerManager.resetRotor();
    lastActionTime = System.currentTimeMillis();
    startVoiceInput(flag);
  }

  /**
   * Creates the voice controller on first use, and the composition tracker with the current
   * connection; later calls restart the tracker instead of replacing it. The candidate view is
   * redrawn, and after voice input starts, counter 100 is incremented and the composer fully
   * reset.
   */
  private final void startVoiceInput(boolean flag) {
    if(inputSession == null)
      inputSession = new VoiceInputController(this);
    if(handSession == null)
      handSession = new CompositionTracker(ime, inputConnection);
    else
      handSession.restart();
    ime.candidateView.invalidate();
    inputSession.startVoiceInput(flag);
    ImeGlobals.featureFlags.incrementSecondaryShort((short)100);
    imeHandler.resetAll();
  }

  private final void commitPairedText(String s) {
    commitText(s);
    // Words are recorded only for dictType 1 with feature flag 1812 and a helper present, tagged
    // with the held keyboard's code.
    if(ImeGlobals.dictType == 1 && ImeGlobals.featureFlags.readBoolean(1812) && ImeGlobals.imeHandler != null)
      ImeGlobals.imeHandler.recordWord(s, holdState.keyCode);
    // A committed bracket pair leaves the cursor between the two characters.
    if(s.length() == 2) {
      char c3 = '\0';
      char c1 = s.charAt(0);
      char c2 = s.charAt(1);
      // A pair counts as brackets when the second character is the code point right after the
      // first, as in "()" (40 and 41), or when the first character is one of the listed ones,
      // half-width or full-width, whose partner is two code points away.
      if(c1 + 1 == c2 || c1 == '{' || c1 == '<' || c1 == '[' || c1 == '\uFF5B' || c1 == '\uFF1C' || c1 == '\uFF3B') {
        CharSequence cs = inputConnection.getTextBeforeCursor(1, 0);
        // The cursor moves only if the character now before it is the second one, which confirms
        // the pair landed at the cursor; with no text before the cursor the comparison is against
        // the null character and fails.
        if((cs != null && cs.length() > 0 ? cs.charAt(0) : c3) == c2) {
          // Clears the Alt meta state (bit 2) before sending a DPAD_LEFT down/up pair, which puts
          // the cursor between the two characters.
          inputConnection.clearMetaKeyStates(2);
          ime.sendDownUpKeyEvents(21);
        }
      }
    }
  }

  private final void setComposition(String s) {
    // With the handwriting drawer active (flag 39), the composition goes to the drawer instead of
    // the editor.
    if(ime.softKeyboard.handwritingDrawer != null && ImeGlobals.configFlags[39]) {
      ime.softKeyboard.handwritingDrawer.setInputText(s, true);
      return;
    }
    if(inputConnection != null) {
      // Null or empty text clears the editor's composing span and finishes composing; when there
      // is no connection nothing happens.
      if(s != null && s.length() != 0) {
        inputConnection.setComposingText(s, 1);
        return;
      }
      inputConnection.setComposingText("", 1);
      finishComposition();
    }
  }

  /**
   * Null is ignored. When the cloud helper reports type 8 it commits the text itself through the
   * service's current connection, skipping the bracket handling and commitText's bookkeeping.
   */
  private final void commitResultText(String s) {
    if(s != null) {
      if(ime != null && ImeGlobals.cloudHelper != null && ImeGlobals.cloudHelper.getType() == 8) {
        ImeGlobals.cloudHelper.commit(s, ime.getCurrentInputConnection());
        return;
      }
      commitPairedText(s);
    }
  }

  /**
   * Shows a multi-tap character as composing text instead of committing it. composingState 1 lets
   * cancelPending finalize it later, and the service runner is started with 1487.
   */
  private final void commitChar(char c1) {
    setComposition(String.valueOf(c1));
    composingState = 1;
    ime.startRunner(1487);
  }

  /**
   * Handles plain character keys by keyboard mode and returns true when it consumed the key; false
   * sends dispatchKeyAction on to handleSymbolKey, which commits the character. Each call first
   * reports the action code, tagged 1 for action type 2 and 2 for any other type.
   */
  private final boolean dispatchKey(KeyInfo keyinfo) {
    if(keyAction.type == 2)
      ImeGlobals.notifyEvent3((byte)8, (byte)1, (byte)keyAction.code);
    else
      ImeGlobals.notifyEvent3((byte)8, (byte)2, (byte)keyAction.code);
    int j1 = keyinfo.code;
    // In dictType 2, an unflagged digit '0' to '9' (48 to 57) may be taken by the candidate view
    // as a number selection before any mode logic runs.
    if(ImeGlobals.dictType == 2 && !keyinfo.flagged && j1 >= 48 && j1 <= 57 && ime.candidateView.handlerNumInput(j1))
      return true;
    switch(keymapState.mode) {
    // Mode 1 composes letters, flagged keys and any key on keyCode 38; digits, apostrophe and '*'
    // join only a composition already in progress.
    case 1:
      if(keyinfo.flagged) {
        startModeInput(keyinfo);
        return true;
      }
      if(keymapState.keyCode == 38) {
        startModeInput(keyinfo);
        return true;
      }
      if(j1 >= 48 && j1 <= 57) {
        if(ImeGlobals.configFlags[4]) {
          startModeInput(keyinfo);
          return true;
        }
        break;
      }
      if(j1 >= 97 && j1 <= 122) {
        startModeInput(keyinfo);
        return true;
      }
      // Other ASCII characters from 1 to 127 may still start a composition through
      // commitInputText; apostrophe (39) and '*' (42) go to the branch below instead.
      if(j1 != 39 && j1 != 42) {
        if(j1 > 0 && j1 < 128 && commitInputText(keyinfo))
          return true;
        break;
      }
      if(ImeGlobals.configFlags[4]) {
        // In wubi (keyCode 35) the key becomes 'z' (122), except '*' in alternate wubi mode.
        // Example: an apostrophe during a wubi composition is composed as 'z', which
        // startComposing then shows as '*' unless alternate mode is on.
        if(keymapState.keyCode == 35 && (j1 != 42 || !ImeGlobals.wubiAltMode))
          keyinfo.code = 122;
        startModeInput(keyinfo);
        return true;
      }
      break;

    // Mode 2 mostly returns false, so the character is committed directly. A letter is upper-cased
    // when bit 0 of the key's mode is set: 'a' (97) minus 32 gives 'A' (65). With flag 1 on, every
    // key in this mode first resets the case mode to 0.
    case 2:
      if(ImeGlobals.configFlags[1])
        resetCase();
      if(j1 >= 97 && j1 <= 122) {
        if((keyinfo.mode & 1) != 0) {
          j1 -= 32;
          keyinfo.code = j1;
        }
        break;
      }
      // A period with input method 2, in a field that set flag 46 or 40, becomes a one-candidate
      // composition instead of a plain character. It uses input mode 10 or 11 and composing state
      // 2 or 3, so cancelPending can finalize it.
      if(j1 == 46 && keymapState.inputMethod == 2) {
        if(ImeGlobals.configFlags[46]) {
          composingState = 2;
          imeHandler.candidateCount = 1;
          ImeGlobals.inputMode = 10;
          ImeGlobals.isVibrateOn = true;
          ImeGlobals.currentWord = String.valueOf('.');
          setComposition(String.valueOf('.'));
          refreshCandidates();
          return true;
        }
        if(ImeGlobals.configFlags[40]) {
          composingState = 3;
          imeHandler.candidateCount = 1;
          ImeGlobals.inputMode = 11;
          ImeGlobals.isVibrateOn = true;
          ImeGlobals.currentWord = String.valueOf('.');
          setComposition(String.valueOf('.'));
          refreshCandidates();
          return true;
        }
      }
      break;

    // Mode 3 composes flagged keys and letters, and digits and apostrophe only during a
    // composition, all as composer type 2; other ASCII goes through commitInputText.
    case 3:
      if(keyinfo.flagged) {
        if(ImeGlobals.configFlags[1])
          resetCase();
        startComposing(keyinfo, (byte)2);
        return true;
      }
      if(j1 >= 48 && j1 <= 57) {
        if(ImeGlobals.configFlags[4]) {
          startComposing(keyinfo, (byte)2);
          return true;
        }
        break;
      }
      if(j1 >= 97 && j1 <= 122) {
        if(ImeGlobals.configFlags[1])
          resetCase();
        startComposing(keyinfo, (byte)2);
        return true;
      }
      if(j1 == 39) {
        if(ImeGlobals.configFlags[4]) {
          startComposing(keyinfo, (byte)2);
          return true;
        }
        break;
      }
      if(j1 > 0 && j1 < 128 && commitInputText(keyinfo))
        return true;
      break;

    // Mode 4 upper-cases letters according to the key's mode bit. In dictType 1 with sliding on, a
    // type-2 action is shown as a pending multi-tap character instead of being committed.
    case 4:
      if((keyinfo.mode & 1) != 0 && j1 >= 97 && j1 <= 122) {
        j1 -= 32;
        keyinfo.code = j1;
      }
      if(ImeGlobals.dictType == 1 && keymapState.slidingFlag && keyAction.type == 2) {
        commitChar((char)keyinfo.code);
        return true;
      }
      break;

    default:
      break;
    }
    return false;
  }

  /**
   * Gives the composition first claim on backspace (36), space (38), enter (39) and clear (40); a
   * false return tells finishComposing to perform the key's normal editor action. statusBytes 3, 4
   * and 11 record how far the handling got.
   */
  private final boolean handleCompositionKey(int i1) {
    ImeGlobals.statusBytes[3] = 1;
    // An active handwriting drawer may consume the key outright.
    if(ime.softKeyboard.handwritingDrawer != null && ImeGlobals.configFlags[39] && ime.softKeyboard.handwritingDrawer.handleSpecialKey(i1))
      return true;
    ImeGlobals.statusBytes[3] = 2;
    ImeGlobals.statusBytes[4] = (byte)i1;
    switch(i1) {
    case 36:
      ImeGlobals.statusBytes[11] = 1;
      if(keyRecorder != null)
        keyRecorder.onKey((byte)0, 983040, 36);
      ImeGlobals.statusBytes[11] = 2;
      // Reports the cursor: its position inside the composition when text is composed, otherwise
      // the editor's absolute offset (startOffset plus selectionEnd), cast to a byte.
      if(imeHandler.getComposedSize() > 0) {
        ImeGlobals.notifyEvent3((byte)18, (byte)1, (byte)-92);
        ImeGlobals.notifyEvent3((byte)18, (byte)6, (byte)imeHandler.cursorPos);
      } else {
        ImeGlobals.notifyEvent3((byte)19, (byte)1, (byte)-92);
        if(inputConnection != null) {
          ExtractedText extractedtext = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
          if(extractedtext != null)
            ImeGlobals.notifyEvent3((byte)19, (byte)6, (byte)(extractedtext.startOffset + extractedtext.selectionEnd));
        }
      }
      ImeGlobals.statusBytes[11] = 3;
      // The composer deletes one composed character if it has any, and the result decides between
      // querying again and the fallbacks below.
      boolean deleted = imeHandler.deleteBackward();
      ImeGlobals.statusBytes[11] = 4;
      // After a deletion the remaining input is queried again: group 16 composes again as type 2,
      // and group 32 clears the list selection and enters the current mode again. Other groups
      // just consume the key.
      if(deleted) {
        ImeGlobals.statusBytes[11] = 11;
        if(keymapState.keyGroup == 16) {
          startComposing(null, (byte)2);
        } else if(keymapState.keyGroup == 32) {
          ImeGlobals.selectionStart = 0;
          if(list != null)
            list.reset();
          startModeInput(null);
        }
        ImeGlobals.statusBytes[11] = 0;
        return true;
      }
      ImeGlobals.statusBytes[11] = 12;
      // Nothing was left to delete, but candidates are shown outside predict mode, so backspace
      // only closes them and is consumed, and no editor character is removed. A pending hold is
      // ended and the next action is skipped.
      if(ImeGlobals.isDictLoaded && !ImeGlobals.isPredictEnabled) {
        ImeGlobals.statusBytes[11] = 21;
        if(holdState.holdPending) {
          ime.softKeyboard.endHold();
          skipNextAction = true;
        }
        ImeGlobals.statusBytes[11] = 22;
        if(keyRecorder != null)
          keyRecorder.onKey((byte)0, -1, 1);
        trimHandwritingWord();
        ImeGlobals.statusBytes[11] = 23;
        finishInput();
        ImeGlobals.statusBytes[11] = 24;
        // An active composition tracker with composing text gets an empty commit so that its span
        // is cleared as well.
        if(handSession != null && handSession.isActive() && handSession.hasComposing())
          commitText("");
        ImeGlobals.statusBytes[11] = 0;
        return true;
      }
      ImeGlobals.statusBytes[11] = 31;
      // With the list in press count 1, backspace only closes input; in every other case false
      // lets the caller delete from the editor.
      if(keymapState.pressCount == 1) {
        trimHandwritingWord();
        ImeGlobals.statusBytes[11] = 32;
        finishInput();
        ImeGlobals.statusBytes[11] = 0;
        return true;
      }
      ImeGlobals.statusBytes[11] = 0;
      break;

    case 38:
      // While a handwriting word is shown, space commits the first candidate on keyboards of kind
      // 1 or more, or ends the composition on the others; press count 1 then closes the list.
      if(keymapState.lastGroup == 3 && ImeGlobals.isVibrateOn) {
        if(keymapState.keyboardKind >= 1) {
          if(imeHandler.candidateCount > 0) {
            ime.copyFirstWord();
            commitCandidateString(ImeGlobals.candidateString);
            if(keyAction.autoReturn)
              finishComposing(4);
          } else {
            finishInput();
          }
        } else {
          endComposing(true);
        }
        if(keymapState.pressCount == 1)
          finishComposing(4);
        return true;
      }
      // Space is handled only with press count below 2 and predict mode off; otherwise false lets
      // the caller commit a plain space.
      if(keymapState.pressCount < 2) {
        if(ImeGlobals.isPredictEnabled)
          return false;
        // Outside dictType 2 and without the spaceToLx setting, space commits only during a
        // composition: the current candidate or, when there is none, the composed text.
        if(ImeGlobals.dictType != 2 && !ImeSettings.spaceToLx) {
          if(ImeGlobals.configFlags[4]) {
            if(imeHandler.candidateCount > 0) {
              commitCandidateString(ImeGlobals.candidateString);
              if(keyAction.autoReturn) {
                finishComposing(4);
                return true;
              }
            } else {
              commitComposition();
            }
            return true;
          }
        } else {
          // Here space commits the first candidate when there is one. dictType 1 asks the
          // candidate handler and falls back to a plain space when it returns none; dictType 2
          // uses the current candidate.
          if(imeHandler.candidateCount > 0) {
            CoreString corestring;
            if(ImeGlobals.dictType != 2) {
              corestring = ime.candidateView.candHandler.getFirstCandidate();
              if(corestring == null) {
                commitText(String.valueOf(' '));
                finishInput();
              } else {
                commitCandidateString(corestring);
              }
            } else {
              corestring = ImeGlobals.candidateString;
              commitCandidateString(corestring);
            }
            if(keyAction.autoReturn)
              finishComposing(4);
            return true;
          }
          if(ImeGlobals.configFlags[4]) {
            commitComposition();
            return true;
          }
        }
        // No candidates and nothing composed: any multi-tap character is finalized, input is
        // cleared, and false makes the caller commit a space.
        cancelPending();
        finishInput();
        return false;
      }
      return false;

    // Enter in handwriting commits the first candidate unless association is on; elsewhere it
    // commits the raw composition during composing.
    case 39:
      if(keymapState.lastGroup == 3) {
        if(keymapState.keyboardKind >= 1 && !ImeGlobals.configFlags[9]) {
          if(imeHandler.candidateCount > 0) {
            ime.copyFirstWord();
            commitCandidateString(ImeGlobals.candidateString);
          }
        } else {
          endComposing(true);
        }
      } else {
        if(ImeGlobals.configFlags[4]) {
          commitComposition();
          return true;
        }
        // Without a composition, enter finishes input only with press count below 2, predict mode
        // off, and either candidates loaded or press count 1. It still returns false, so the
        // editor gets its enter action.
        if(keymapState.pressCount >= 2 || ImeGlobals.isPredictEnabled || !ImeGlobals.isDictLoaded && keymapState.pressCount != 1)
          break;
      }
      finishInput();
      break;

    // Clear (40) outside handwriting needs candidates or a composition. It commits an empty
    // string, sends engine query command (0, 2) under the engine lock and finishes input. In
    // handwriting it appends an error point when feature 1822 is on and runs the handwriting query
    // command.
    case 40:
      if(keymapState.lastGroup != 3) {
        if(!ImeGlobals.isDictLoaded && !ImeGlobals.configFlags[4])
          break;
        commitText("");
        synchronized(ImeGlobals.core) {
          ImeGlobals.core.PlQueryCmd(0, 2);
        }
        finishInput();
        return true;
      }
      if(!ImeGlobals.isVibrateOn && !ImeGlobals.isDictLoaded)
        break;
      commitText("");
      if(ImeGlobals.featureFlags.readBoolean(1822) && ImeGlobals.editorHelper != null)
        ImeGlobals.editorHelper.appendErrorPoint();
      ImeGlobals.queryHandWritingCmd();
      finishInput();
      return true;

    default:
      break;
    }
    ImeGlobals.statusBytes[3] = 0;
    return false;
  }

  /**
   * Commits a key character that no composing path claimed, settling any composition first. During
   * a composition it selects the candidate covering the engine's match length and submits it; if
   * there are no candidates or the selection fails, the method returns and the character is not
   * committed.
   */
  private final void handleSymbolKey(int i1) {
    byte lastGroup = keymapState.lastGroup;
    boolean finish = true;
    if(lastGroup != 3) {
      if(ImeGlobals.configFlags[4]) {
        if(imeHandler.candidateCount <= 0)
          return;
        int matchLen;
        // The match length comes from the engine's first match info, except that group 16 and
        // alternate wubi use the whole input length.
        if(keymapState.keyGroup != 16) {
          synchronized(ImeGlobals.core) {
            matchLen = ImeGlobals.core.PlMatchInfo(0)[1];
          }
          if(keymapState.keyCode == 35 && ImeGlobals.wubiAltMode)
            matchLen = imeHandler.inputLength;
        } else {
          matchLen = imeHandler.inputLength;
        }
        if(!imeHandler.selectByLength(matchLen))
          return;
        ime.candidateView.submit(0);
      } else if(!ImeGlobals.isVibrateOn && !ImeGlobals.isDictLoaded && imeHandler.candidateCount <= 0) {
        finish = false;
      }
    } else {
      // In handwriting the first candidate is committed unless association is on, and then the
      // handwriting query command runs.
      if(!ImeGlobals.configFlags[9] && imeHandler.candidateCount > 0) {
        ime.copyFirstWord();
        commitCandidateString(ImeGlobals.candidateString);
        imeHandler.resetAll();
      }
      ImeGlobals.queryHandWritingCmd();
    }
    if(finish)
      finishInput();
    String s = String.valueOf((char)i1);
    // A dictType 2 key in group 32 is expanded through the hard-key symbol table and committed
    // with bracket handling; others are committed as the single character.
    if(ImeGlobals.dictType == 2 && keymapState.keyGroup == 32) {
      commitPairedText(ResourceStrings2.expandHardSymbol(s));
      return;
    }
    commitText(s);
  }

  /**
   * Sends one cursor key (19 up, 20 down, 21 left, 22 right) unless the editor state shows it
   * cannot move. With the selection starting at 0, left and up are dropped, as is every key when
   * the text is empty; at or past the end of the text, right and down are dropped. Example: cursor
   * at 0 with key 21 sends nothing.
   */
  private final void sendCursorKey(int i1) {
    if(inputConnection == null)
      return;
    // The checks apply only outside select mode; in select mode the key is sent without checking.
    if(!selectMode) {
      // Any exception while reading the editor state, including a null extract, is ignored and the
      // key is sent.
      try {
        ExtractedText extractedtext = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
        CharSequence charsequence = extractedtext.text;
        if(extractedtext.selectionStart == 0) {
          if(i1 == 21 || i1 == 19)
            return;
          if(i1 == 117)
            return;
          if(charsequence == null || charsequence.length() == 0)
            return;
        } else {
          if(charsequence == null)
            return;
          if(extractedtext.selectionEnd >= charsequence.length() && (i1 == 22 || i1 == 20 || i1 == 118))
            return;
        }
      }
      catch(Exception exception) { }
    }
    // In select mode the key is wrapped in a Shift-left down (action 0, key 59) and up (action 1),
    // so the editor extends the selection.
    if(selectMode)
      inputConnection.sendKeyEvent(new KeyEvent(0, 59));
    ime.sendDownUpKeyEvents(i1);
    if(selectMode)
      inputConnection.sendKeyEvent(new KeyEvent(1, 59));
  }

  /**
   * Tells the engine which emoji followed the last short commit (ImeGlobals.userName). Flag-4
   * candidates use the cloud helper's code for the current candidate, accepted only when it is one
   * character, with group 0. Flag-8 candidates use the sync helper's character and the group
   * install id, accepted only when the character is non-zero and the id positive.
   */
  private void adjustEmojiRelation(CoreString corestring) {
    if(corestring != null && ImeGlobals.userName != null && ImeGlobals.userName.length() > 0) {
      if(corestring.hasFlag((short)4)) {
        if(ImeGlobals.core != null) {
          String s = ImeGlobals.cloudHelper.getCode(ImeGlobals.candidateString.index);
          if(s != null && s.length() == 1) {
            synchronized(ImeGlobals.core) {
              ImeGlobals.core.PlEmojiAdjustEmojiRelation(ImeGlobals.userName, ImeGlobals.userName.length(), s.charAt(0), 0);
              return;
            }
          }
        }
      } else if(corestring.hasFlag((short)8)) {
        String s1 = corestring.value;
        if(s1 != null && s1.length() > 0 && ImeGlobals.syncHelper != null) {
          char c1 = ImeGlobals.syncHelper.findCharByIndex(s1, corestring.index);
          int i1 = ImeGlobals.syncHelper.getGroupInstallId(s1);
          if(c1 != '\0' && i1 > 0 && ImeGlobals.core != null) {
            synchronized(ImeGlobals.core) {
              ImeGlobals.core.PlEmojiAdjustEmojiRelation(ImeGlobals.userName, ImeGlobals.userName.length(), c1, i1);
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Starts a composition for an ASCII key that would otherwise be committed, but only during a
   * composition with input method 2. Full pinyin (not double pinyin) in group 32 composes as type
   * 1, and group 16 with caps state 1 as type 2. In all other cases it returns false, which sends
   * the character to handleSymbolKey.
   */
  private final boolean commitInputText(KeyInfo keyinfo) {
    if(ImeGlobals.configFlags[4] && keymapState.inputMethod == 2) {
      int keyGroup = keymapState.keyGroup;
      if(keyGroup != 16) {
        if(keyGroup == 32 && keymapState.keyCode == 33 && !ImeSettings.doublePinyin) {
          startComposing(keyinfo, (byte)1);
          return true;
        }
      } else if(keymapState.capsState == 1) {
        startComposing(keyinfo, (byte)2);
        return true;
      }
    }
    return false;
  }

  /**
   * Commits a flag-8 candidate. Text the composer already committed goes out first and its length
   * is recorded as pending; then the sync helper turns the candidate into text using the field's
   * hint text. Candidates without flag 8 are ignored.
   */
  private final void commitEmoticon(CoreString corestring) {
    if(corestring != null && corestring.hasFlag((short)8)) {
      if(imeHandler.getTotalCount() > 0) {
        if(imeHandler.getCommittedText() != null) {
          commitText(imeHandler.getCommittedText());
          imeHandler.setPendingLength(imeHandler.getCommittedText().length());
        }
        imeHandler.resetAll();
      }
      if(ImeGlobals.syncHelper != null) {
        String s = ImeGlobals.syncHelper.resolveCandidateText(corestring.value, corestring.index, ImeGlobals.hintText);
        ImeGlobals.featureFlags.incrementSecondaryShort((short)188);
        commitText(s);
      }
    }
  }

  /**
   * Commits a trailing space after committed text when the addSpace setting is on and the field
   * has none of flags 46, 28 or 40. With the second argument true, a text of one character or none
   * gets no space.
   */
  private final void appendAutoSpace(String s, boolean flag) {
    if(s == null)
      return;
    boolean flag1 = true;
    if(flag) {
      int i1 = s.length();
      if(i1 <= 1)
        flag1 = false;
    }
    if(ImeSettings.addSpace && flag1 && !ImeGlobals.configFlags[46] && !ImeGlobals.configFlags[28] && !ImeGlobals.configFlags[40])
      commitText(" ");
  }

  /**
   * Commits the given text during a composition, then applies the association setting: handwriting
   * reads hwLian, other input reads wordAssociation. Setting 1 flips configFlags[9], setting 2
   * turns it on, and any other value leaves it as it is. Returns the resulting flag; for example,
   * setting 1 with the flag on returns false.
   */
  private final boolean toggleAssociation(String s, boolean flag) {
    if(ImeGlobals.dictType == 1)
      ime.softKeyboard.resetSubList();
    if(ImeGlobals.configFlags[4] && s != null)
      commitText(s);
    int i1;
    if(keymapState != null && keymapState.lastGroup == 3)
      i1 = ImeSettings.hwLian;
    else
      i1 = ImeSettings.wordAssociation;
    switch(i1) {
    case 1:
      ImeGlobals.configFlags[9] = !ImeGlobals.configFlags[9];
      break;

    case 2:
      ImeGlobals.configFlags[9] = true;
      break;

    default:
      break;
    }
    return ImeGlobals.configFlags[9];
  }

  /**
   * Commits the current handwriting result through queryCandidates with index 0, then runs the
   * handwriting query again if the engine still has candidates.
   */
  private final void clearHandwriting() {
    if(keymapState.lastGroup == 3 && ImeGlobals.handWritingCore != null) {
      queryCandidates(0, true);
      if(ImeGlobals.handWritingCore.HWCount() > 0)
        ImeGlobals.queryHandWritingCmd();
    }
  }

  /**
   * A pending multimedia result is opened once and then dropped. Without one, the keymap popup
   * opens with handler 4 over the candidate view (dictType 2) or the soft keyboard. Either way the
   * composer is fully reset and counter 102 incremented.
   */
  private final void showMultimediaOrPopup() {
    if(imeHandler.multimediaResult != null && imeHandler.multimediaPending) {
      imeHandler.openMultiMedia(imeHandler.multimediaResult.getMultimediaType(), imeHandler.multimediaResult.value);
      imeHandler.multimediaResult = null;
    } else {
      ImeGlobals.keymapPopup.setPopupHandler((byte)4);
      ime.candidateView.invalidate();
      if(ImeGlobals.dictType == 2)
        ImeGlobals.keymapPopup.show(ime.candidateView);
      else
        ImeGlobals.keymapPopup.show(ime.softKeyboard);
    }
    imeHandler.resetAll();
    ImeGlobals.featureFlags.incrementSecondaryShort((short)102);
  }

  /**
   * Commits the composed text if the composition is complete.
   */
  private final void commitComposition() {
    // Nothing is committed while the composer reports the composition as incomplete.
    if(imeHandler.isComplete(true)) {
      String s1;
      // Pinyin (33) and wubi (35) commit the current candidate's value; other modes commit the
      // composed text itself.
      if(keymapState.keyCode != 33 && keymapState.keyCode != 35)
        s1 = imeHandler.getComposedText(false);
      else
        s1 = ImeGlobals.candidateString.value;
      commitText(s1);
      finishInput();
      if(keymapState.pressCount == 1)
        finishComposing(4);
    }
  }

  /**
   * Updates the hint character for the touched key, cycling through the key's
   * characters when sliding input is on.
   */
  private final void updateHintWithSliding() {
    // Touch code 0 means no key is under the finger, so the hint is cleared and any pending skip
    // cancelled.
    if(touchKey.code == 0) {
      updateHintChar(null);
      skipNextAction = false;
      return;
    }
    // The touch code is split like an action code: bits 16-23 give the key type and the low 16
    // bits the character.
    int i1 = touchKey.code & 0xff0000;
    int j1 = touchKey.code & 0xffff;
    boolean flag = keymapState.slidingFlag;
    boolean showHint = true;
    if(flag) {
      if(!touchKey.consumed) {
        // A repeated tap on the cycling key moves to the next character, after calling the runner
        // with -1 and closing loaded candidates. The index wraps: with 3 characters, index 2 goes
        // to 0.
        if(cycleKey == touchKey.index) {
          if(cycleCount > 1) {
            ime.startRunner(-1);
            if(ImeGlobals.isDictLoaded)
              finishInput();
            cycleIndex++;
            if(cycleIndex >= cycleCount)
              cycleIndex = 0;
          }
        } else {
          // Tapping a different key finalizes the previous pending character and starts a new
          // cycle on this key.
          cancelPending();
          if(ImeGlobals.isDictLoaded)
            finishInput();
          cycleKey = touchKey.index;
          // Keys whose keyIndex is larger than 16 bits do not cycle.
          if(ime.softKeyboard.currentKeymap.keys[cycleKey].keyIndex > 0xffff) {
            cycleCount = 0;
            cycleKey = 0;
          } else {
            char ac[] = ime.softKeyboard.currentKeymap.keys[cycleKey].buildCharSet(true);
            // buildCharSet returns 15 character slots followed by the count in slot 15. Zero
            // slots are skipped when copying.
            cycleCount = ac[15];
            // Only non-zero slots are copied. start is the number of non-zero characters in slots
            // 0 to 4, so the cycle begins at the first character from slot 5 on. Example: slots 0
            // to 4 hold two characters, so start is 2 and cycleChars[2] comes first.
            cycleChars = new int[cycleCount];
            int count = 0;
            int start = 0;
            for(int k = 0; k < 15; k++) {
              if(k == 5)
                start = count;
              if(ac[k] != '\0') {
                cycleChars[count] = ac[k];
                count++;
              }
            }
            // A key with one character or none does not cycle, and cycleKey goes back to 0.
            if(cycleCount > 1) {
              cycleIndex = (byte)start;
            } else {
              cycleIndex = 0;
              cycleKey = 0;
            }
          }
        }
      }
      // While cycling, the touched key is treated as the cycled character: its code is replaced,
      // its type bits are dropped and any pending composing state is cleared.
      if(cycleCount > 1) {
        touchKey.code = cycleChars[cycleIndex];
        composingState = 0;
        j1 = cycleChars[cycleIndex];
        i1 = 0;
      }
    }
    // A hint is shown only with a skin, no pending composing character and an unflagged key.
    if(holdState.hasSkin && composingState == 0 && !touchKey.flagged) {
      String s;
      char c1;
      // Typed keys: text keys (0x10000) show their text, and stroke keys (720896) show the table
      // character picked by the low 4 bits. Other typed keys show no hint.
      if(i1 != 0) {
        if(i1 == 0x10000) {
          s = touchKey.text;
        } else if(i1 == 720896) {
          c1 = STROKE_CHARS[j1 & 0xf];
          s = String.valueOf(c1);
        } else {
          s = null;
          showHint = false;
        }
      } else if(j1 != 0 && isHintAllowed()) {
        // Plain characters: letters are upper-cased for touch modes 1 and 2, keyCode 38 maps
        // through the symbol map, and keyCode 39 maps 'a' to 'z' through the letter table; for
        // example 'c' (99) gives index 2. Characters outside 'a' to 'z' stay as they are in mode
        // 39.
        if(keymapState.keyCode != 38 && keymapState.keyCode != 39) {
          if(j1 >= 97 && j1 <= 122 && (touchKey.mode == 2 || touchKey.mode == 1))
            j1 -= 32;
        } else if(keymapState.keyCode == 38) {
          if(InputTypeManager.symbolMap != null)
            j1 = InputTypeManager.symbolMap.get(j1, j1);
        } else {
          int k1 = j1 - 97;
          if(k1 < LETTER_CHARS.length && k1 >= 0)
            j1 = LETTER_CHARS[k1];
        }
        c1 = (char)j1;
        s = String.valueOf(c1);
      } else {
        s = null;
        showHint = false;
      }
      if(showHint) {
        updateHintChar(String.valueOf(s));
        return;
      }
    }
    updateHintChar(null);
  }

  /**
   * Performs the pending key action once. Type 0 and unknown types go to dispatchKey and
   * handleSymbolKey, type 983040 to finishComposing, and the other types to their commit or
   * composing paths. statusBytes 22 and 23 track progress and end at 0.
   */
  private final void dispatchKeyAction() {
    ImeGlobals.statusBytes[23] = 1;
    if(skipNextAction) {
      skipNextAction = false;
      touchKey.reset();
      keyAction.reset();
      ImeGlobals.statusBytes[23] = 2;
      return;
    }
    ImeGlobals.inputSessionId = keyAction.code;
    int i1 = keyAction.code & 0xff0000;
    int j1 = keyAction.code & 0xffff;
    ImeGlobals.statusBytes[22] = (byte)(i1 >> 16 & 0xff);
    ImeGlobals.statusBytes[23] = 3;
    // handled starts as keepsComposition's answer; the branches below may overwrite it before the
    // engine reset decision at the end.
    handled = keepsComposition(i1, j1);
    // Taken before the dispatch: an action with character 36, nothing composed and association
    // off. If the action ends up handled, deleteState becomes 1 unless it is already 2.
    boolean flag = j1 == 36 && imeHandler.getComposedSize() == 0 && !ImeGlobals.configFlags[9];
    ImeGlobals.statusBytes[23] = 4;
    // With feature 1812, a plain printable character that is not a letter or digit (32 to 47, 58
    // to 64, 91 to 96, or above 122) is recorded as a word for the held keyboard.
    if(ImeGlobals.dictType == 1 && i1 == 0 && ImeGlobals.featureFlags.readBoolean(1812) && (j1 > 31 && j1 < 48 || j1 > 57 && j1 < 65 || j1 > 90 && j1 < 97 || j1 > 122) && ImeGlobals.imeHandler != null)
      ImeGlobals.imeHandler.recordWord(String.valueOf((char)j1), holdState.keyCode);
    // With feature 1815, actions other than type 2 in dictType 1 are counted per keyboard code 1
    // to 14 in byte slots 1656 to 1669; for example code 3 increments slot 1658.
    if(ImeGlobals.featureFlags.readBoolean(1815) && ImeGlobals.dictType == 1 && keyAction.type != 2) {
      byte keyboardIndex = holdState.keyCode;
      if(keyboardIndex > 0 && keyboardIndex <= 14)
        ImeGlobals.featureFlags.incrementByteSaturating(1656 + keyboardIndex - 1);
    }
    ImeGlobals.statusBytes[23] = 5;
    // The composer's pending state is flushed before the dispatch, except for a backspace function
    // key and for type 917504.
    if((i1 != 983040 || j1 != 36) && i1 != 917504)
      imeHandler.flushPending();
    ImeGlobals.statusBytes[23] = 6;
    String skinCommand = null;
    switch(i1) {
    // Text key: input is finished and the key's text committed unchanged.
    case 0x10000:
      finishInput();
      if(ImeGlobals.dictType == 1 && ImeGlobals.featureFlags.readBoolean(1812) && ImeGlobals.imeHandler != null)
        ImeGlobals.imeHandler.recordWord(keyAction.text, holdState.keyCode);
      commitText(keyAction.text);
      break;

    // Skin key: its text is run as a skin command after the switch.
    case 131072:
      skinCommand = keyAction.text;
      break;

    // List label selection: the selected position is reported and the current mode queried again.
    // Counter 142 is incremented when the last label is selected and it starts with a fixed
    // character.
    case 458752:
      if(list != null)
        ImeGlobals.notifyEvent3((byte)9, (byte)1, (byte)ImeGlobals.selectionStart);
      if(ImeGlobals.featureFlags.readBoolean(1815) && ImeGlobals.selectionStart == imeHandler.labelCount && ImeGlobals.selectionStart > 0 && imeHandler.candidateLabels[ImeGlobals.selectionStart - 1].charAt(0) == '\u82F1')
        ImeGlobals.featureFlags.incrementSecondaryShort((short)142);
      startModeInput(null);
      break;

    // Candidate selection. fromList means the pick came from an expanded list (press count 2 or 3)
    // or predict mode; such picks get the list accounting below and clear userName, while other
    // picks go straight to commitCandidateString.
    case 524288:
    case 917504:
      byte pressCount = keymapState.pressCount;
      boolean fromList = pressCount == 2 || ImeGlobals.isPredictEnabled || pressCount == 3;
      if(keyAction.autoReturn) {
        imeHandler.handwritingText = null;
        finishComposing(4);
      }
      if(ImeGlobals.candidateString != null && (ImeGlobals.candidateString.value != null || ImeGlobals.candidateString.isMultimedia())) {
        if(fromList) {
          if(pressCount != 3) {
            // Picks at positions 3 and 4 are stored in byte 1881; other positions are not
            // recorded.
            switch(ImeGlobals.selectionStart) {
            case 3:
              ImeGlobals.featureFlags.writeByte(1881, 3);
              break;

            case 4:
              ImeGlobals.featureFlags.writeByte(1881, 4);
              break;

            default:
              break;
            }
            if(ImeGlobals.lexiconHelper != null && !ImeGlobals.candidateString.hasFlag((short)8))
              ImeGlobals.lexiconHelper.recordWord(ImeGlobals.candidateString.value);
          } else if(isChatting() && ImeGlobals.syncHelper != null) {
            ImeGlobals.syncHelper.markEmojiUsed();
          }
          // Cloud emoji (flag 4) are resolved to their text unless the keyboard type is 2 or
          // ime.isMmEdit() is true, and go out through commitResultText; copying is flagged when
          // the cloud helper has type 8 and the action does not auto-return. Other emoji go
          // through commitEmoticon.
          if(ImeGlobals.candidateString.isEmoji()) {
            adjustEmojiRelation(ImeGlobals.candidateString);
            if(ImeGlobals.candidateString.hasFlag((short)4)) {
              if(ImeGlobals.keyboardType != 2 && ime != null && !ime.isMmEdit())
                ImeGlobals.candidateString.value = ImeGlobals.cloudHelper.getValue(ImeGlobals.candidateString.index);
              if(ImeGlobals.cloudHelper != null && ImeGlobals.cloudHelper.getType() == 8 && keyAction != null && !keyAction.autoReturn)
                ImeGlobals.isCopying = true;
              commitResultText(ImeGlobals.candidateString.value);
            } else {
              commitEmoticon(ImeGlobals.candidateString);
            }
          } else if(ImeGlobals.candidateString.index != -22 && ImeGlobals.candidateString.index != -21) {
            if(ImeGlobals.candidateString.index == -25)
              ImeGlobals.featureFlags.incrementSecondaryShort((short)192);
            commitPairedText(ImeGlobals.candidateString.value);
          } else {
            commitCandidateString(ImeGlobals.candidateString);
          }
          ImeGlobals.userName = null;
        } else {
          commitCandidateString(ImeGlobals.candidateString);
        }
      }
      break;

    // Segment list pick: in list mode 3 the candidate, upper-cased when the composer's first input
    // flag is 1, is committed as a composer segment and commitAll is set.
    case 589824:
      String value;
      if(list.listMode == 3) {
        value = ImeGlobals.candidateString.value;
        if(imeHandler.inputFlags[0] == 1)
          value = value.toUpperCase();
        if(ImeGlobals.configFlags[1])
          resetCase();
        imeHandler.commitSegment(value, value.length());
        commitAll = true;
      } else {
        value = null;
      }
      ImeGlobals.notifyEvent3((byte)9, (byte)1, (byte)(list.getSelectedIndex() + 1));
      // When no input is left after the segment, the whole composed text is committed with an auto
      // space and input finishes; otherwise the rest is queried again as composer type 2.
      if(imeHandler.getCurrentChar() == null) {
        imeHandler.setTempInput(imeHandler.getComposedText(false), false);
        imeHandler.flushPending();
        String composed = imeHandler.getComposedText(false);
        commitText(composed);
        appendAutoSpace(composed, false);
        ImeGlobals.sendEventString((byte)19, composed);
        finishInput();
        break;
      }
      ImeGlobals.sendEventString((byte)17, value);
      startComposing(null, (byte)2);
      break;

    // Hint list pick. During a composition in groups 1 and 2, the candidate covering the engine
    // match length is committed first. The selected hint string is read before the list is reset,
    // and its command runs after this switch.
    case 655360:
      String command = null;
      int selectedIndex = 0;
      if(keyAction.autoReturn)
        finishComposing(4);
      switch(keymapState.lastGroup) {
      case 1:
      case 2:
        if(ImeGlobals.configFlags[4]) {
          if(imeHandler.candidateCount > 0) {
            ime.copyFirstWord();
            int matchInfo[];
            synchronized(ImeGlobals.core) {
              matchInfo = ImeGlobals.core.PlMatchInfo(0);
            }
            // Alternate wubi replaces the match length with the whole input length, as in
            // handleSymbolKey.
            if(keymapState.keyCode == 35 && ImeGlobals.wubiAltMode)
              matchInfo[1] = imeHandler.inputLength;
            if(imeHandler.selectByLength(matchInfo[1])) {
              if(list != null) {
                command = list.getSelectedHint();
                selectedIndex = list.getSelectedIndex();
                list.reset();
              }
              if(ImeGlobals.dictType == 1 && ImeGlobals.featureFlags.readBoolean(1812) && ImeGlobals.imeHandler != null)
                ImeGlobals.imeHandler.recordWord(ImeGlobals.candidateString.value, holdState.keyCode);
              commitCandidateString(ImeGlobals.candidateString);
              break;
            }
          }
          if(list != null)
            list.reset();
          break;
        }
        // Not composing: any multi-tap character is finalized, and with no candidates loaded the
        // list selection is cleared as well.
        cancelPending();
        if(list != null) {
          command = list.getSelectedHint();
          selectedIndex = list.getSelectedIndex();
          if(composingState <= 0 && !ImeGlobals.isDictLoaded) {
            list.clearSelection();
            list.reset();
            break;
          }
          list.reset();
        }
        break;

      case 3:
        if(imeHandler.candidateCount > 0)
          ime.copyFirstWord();
        if(list != null) {
          command = list.getSelectedHint();
          selectedIndex = list.getSelectedIndex();
          list.reset();
        }
        if(imeHandler.candidateCount > 0)
          commitCandidateString(ImeGlobals.candidateString);
        ImeGlobals.queryHandWritingCmd();
        if(ImeGlobals.configFlags[39] && ime.softKeyboard.handwritingDrawer != null)
          ime.softKeyboard.handwritingDrawer.reset();
        break;

      default:
        if(list != null) {
          command = list.getSelectedHint();
          selectedIndex = list.getSelectedIndex();
          list.reset();
        }
        break;
      }
      // Shown candidates are closed before the command runs.
      if(imeHandler.candidateCount > 0)
        finishInput();
      if(command != null) {
        ImeGlobals.notifyEvent3((byte)9, (byte)1, (byte)(selectedIndex + 1));
        // Commands: "Z+name" switches the skin after the switch, and "F<n>" runs function key n,
        // so "F36" is backspace, while text that is not a number parses as 0 and is ignored.
        // Anything else is committed, through the cloud helper when it knows the string.
        if(command.startsWith("Z+")) {
          skinCommand = command;
        } else if(command.startsWith("F")) {
          String number = command.substring(1);
          int funcKey = 0;
          try {
            funcKey = Integer.parseInt(number);
          }
          catch(Exception exception) { }
          if(funcKey > 0)
            finishComposing(funcKey);
        } else {
          int index = ImeGlobals.cloudHelper.findIndex(command);
          if(index > -1) {
            // Strings the cloud helper knows are committed resolved, or escaped when the keyboard
            // type is 2 or ime.isMmEdit() is true.
            if(ImeGlobals.keyboardType != 2 && (ime == null || !ime.isMmEdit())) {
              commitResultText(ImeGlobals.cloudHelper.getValue(index));
              break;
            }
            command = ImeGlobals.cloudHelper.getEscapedValue(index);
          }
          commitPairedText(command);
        }
      }
      break;

    case 720896:
      // Stroke codes 720945 to 720950 are reported as events 240 to 245; for example 720947 gives
      // 242.
      if(keyAction.code >= 720945 && keyAction.code <= 720950)
        ImeGlobals.notifyEvent3((byte)8, (byte)1, (byte)(240 + (keyAction.code - 720945)));
      startModeInput(keyAction);
      break;

    // Handwriting result: association is turned off, the group becomes handwriting (3), and the
    // candidates come from ImeGlobals.candidateStrings. The first word after any leading heart
    // symbols becomes the composing word; if entries 0 and 1 are heart symbols, entry 2 is used.
    case 786432:
      ImeGlobals.configFlags[9] = false;
      if(keymapState.keyCode == 37) {
        ime.softKeyboard.handWritingView.isMoving = false;
        ImeGlobals.configFlags[8] = false;
      }
      keymapState.lastGroup = 3;
      engineDirty = true;
      if(keymapState.keyCode != 36 && keymapState.keyCode != 37)
        imeHandler.setLabels(null);
      else
        imeHandler.setLabels(ImeGlobals.dictNames);
      // The candidate count mirrors the handwriting candidate array, and is 0 when there is none.
      imeHandler.candidateCount = ImeGlobals.candidateStrings != null ? ImeGlobals.candidateStrings.length : 0;
      ImeGlobals.inputMode = 4;
      ImeGlobals.isVibrateOn = true;
      ImeGlobals.currentWord = "";
      int first;
      for(first = 0; imeHandler.isHeartSymbol(first); first++) { }
      if(ImeGlobals.candidateStrings != null && ImeGlobals.candidateStrings.length > first && ImeGlobals.candidateStrings[first] != null) {
        ImeGlobals.currentWord = ImeGlobals.candidateStrings[first].value;
        // The cloud helper may replace the word with its value.
        if(ImeGlobals.cloudHelper != null) {
          int index = ImeGlobals.cloudHelper.getIndex(ImeGlobals.currentWord);
          if(index > -1)
            ImeGlobals.currentWord = ImeGlobals.cloudHelper.getValue(index);
        }
      }
      // The drawer opens for words longer than one character unless flag 38 is on: over the
      // compose view for keyCode 36 and over the handwriting view for 37.
      if(ime.softKeyboard.handwritingDrawer != null && !ImeGlobals.configFlags[38] && ImeGlobals.currentWord.length() > 1) {
        if(keymapState.keyCode == 36)
          ime.softKeyboard.handwritingDrawer.show(ime.softKeyboard.composeView);
        else if(keymapState.keyCode == 37)
          ime.softKeyboard.handwritingDrawer.show(ime.softKeyboard.handWritingView);
      }
      refreshCandidates();
      break;

    case 983040:
      ImeGlobals.notifyEvent3((byte)8, (byte)1, (byte)(128 + j1));
      // In predict mode function key 1 becomes 4, which closes predict mode in finishComposing.
      if(ImeGlobals.isPredictEnabled && j1 == 1)
        j1 = 4;
      finishComposing(j1);
      break;

    // Plain characters: dispatchKey may compose them; otherwise handleSymbolKey commits them and
    // the action counts as not handled. In dictType 1, group 48 closes the list after a composed
    // key.
    default:
      if(dispatchKey(keyAction)) {
        if(ImeGlobals.dictType == 1 && keymapState.keyGroup == 48)
          finishComposing(4);
        break;
      }
      handleSymbolKey(keyAction.code);
      handled = false;
      break;
    }
    // "Z+" commands switch the skin.
    if(skinCommand != null) {
      finishInput();
      // The skin name is the command without its "Z+" prefix; keymap 52 is selected and a refresh
      // requested.
      SkinTheme.setSkinName(skinCommand.substring(2));
      keymapState.moveToKey((byte)52);
      holdState.needsRefresh = true;
    }
    ImeGlobals.statusBytes[23] = 7;
    if(ImeGlobals.deleteState != 2 && handled && flag)
      ImeGlobals.deleteState = 1;
    // An engine left dirty by an earlier composing step is reset as soon as an action does not use
    // the composition.
    if(engineDirty && !handled) {
      imeHandler.resetEngine();
      engineDirty = false;
    }
    ImeGlobals.statusBytes[23] = 8;
    // The key recorder gets the dispatched action as an event of kind 1 with its type and
    // character.
    if(keyRecorder != null)
      keyRecorder.onKey((byte)1, i1, j1);
    clearLastCommit(i1, j1);
    keyAction.reset();
    ImeGlobals.statusBytes[22] = 0;
    ImeGlobals.statusBytes[23] = 0;
  }

  /**
   * Sets the case mode back to 0; in dictType 1 it also marks the keyboard for refresh and starts
   * the runner with 0.
   */
  private final void resetCase() {
    keymapState.setCaseMode((byte)0);
    if(ImeGlobals.dictType == 1) {
      holdState.needsRefresh = true;
      ime.startRunner(0);
    }
  }

  /**
   * Removes the last character of the shown handwriting word and ends the handwriting composition.
   * A three-character word keeps its first two; a word of one character or none leaves empty
   * composing text. Does nothing when no handwriting word is shown.
   */
  private final void trimHandwritingWord() {
    if(ImeGlobals.isVibrateOn) {
      String s = "";
      if(ImeGlobals.currentWord != null) {
        int i1 = ImeGlobals.currentWord.length();
        if(i1 > 1)
          s = ImeGlobals.currentWord.substring(0, i1 - 1);
      }
      if(ImeGlobals.featureFlags.readBoolean(1822) && ImeGlobals.editorHelper != null)
        ImeGlobals.editorHelper.appendErrorPoint();
      inputConnection.setComposingText(s, 1);
      endComposing(true);
    }
  }

  private final boolean isHintAllowed() {
    // A main hint frame wins. Slide directions 5, 6 and 7 never show a hint. Directions 0–4 need
    // their own cell frame. Any other direction shows it.
    if(ImeGlobals.settingsHolder.animation.hintMainIndex > 0)
      return true;
    if(touchKey.type != 6 && touchKey.type != 5) {
      if(touchKey.type == 7)
        return false;
      if(touchKey.type == 0 && ImeGlobals.settingsHolder.animation.cellIndexes[0] == 0)
        return false;
      if(touchKey.type == 4 && ImeGlobals.settingsHolder.animation.cellIndexes[4] == 0)
        return false;
      if(touchKey.type == 3 && ImeGlobals.settingsHolder.animation.cellIndexes[3] == 0)
        return false;
      if(touchKey.type == 2 && ImeGlobals.settingsHolder.animation.cellIndexes[2] == 0)
        return false;
      return touchKey.type != 1 || ImeGlobals.settingsHolder.animation.cellIndexes[1] != 0;
    }
    return false;
  }

  /**
   * Returns the editor's selection start, or 0 when there is no connection or no extracted text.
   */
  private final int getSelectionStart() {
    if(inputConnection != null) {
      ExtractedText extractedtext = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
      if(extractedtext != null)
        return extractedtext.selectionStart;
    }
    return 0;
  }

  /**
   * Opens the update screen from the keyboard when autoUp is on, the notification manager exists,
   * initialization is over and the first type-16 notification is not cancelled, provided short
   * 1883 is 0 or the upgrade status is 3. Returns true when the screen was started, and callers
   * then skip hiding the keyboard.
   */
  private final boolean tryShowUpdatePrompt() {
    if(ImeSettings.autoUp && ImeGlobals.notiManager != null && !ImeGlobals.isInitializing) {
      NotiItem noti = ImeGlobals.notiManager.getFirstOfType(16);
      if(noti != null && !noti.cancelled && (ImeGlobals.featureFlags.readShort(1883) == 0 || ImeGlobals.upgradeStatus == 3)) {
        noti.fire();
        ImeGlobals.notiManager.saveRecords();
        Intent intent = new Intent();
        intent.setClass(ime, ImeUpdateActivity.class);
        intent.putExtra("from_keyboard", true);
        intent.putExtra("type", (byte)7);
        // FLAG_ACTIVITY_NEW_TASK (0x10000000) is needed to start an activity from the service's
        // context; 0x8000000 is FLAG_ACTIVITY_MULTIPLE_TASK.
        intent.addFlags(0x10000000);
        intent.addFlags(0x8000000);
        ime.startActivity(intent);
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a spoken mode announcement from a fixed label for the main mode and one for the sub
   * mode, and passes it to Speaker.speakText. Only the handwriting modes 36 and 37 leave flag
   * true, which picks the other pair of sub-mode labels; unknown main modes add no main label.
   */
  public void showModeToast(int mainMode, int subMode) {
    StringBuilder stringbuilder = new StringBuilder();
    boolean flag = true;
    switch(mainMode) {
    case 17:
      stringbuilder.append("\u82F1\u6587");
      flag = false;
      break;

    case 33:
      stringbuilder.append("\u62FC\u97F3");
      flag = false;
      break;

    case 34:
      stringbuilder.append("\u7B14\u753B");
      flag = false;
      break;

    case 35:
      stringbuilder.append("\u4E94\u7B14");
      flag = false;
      break;

    case 36:
    case 37:
      stringbuilder.append("\u624B\u5199");
      break;

    default:
      flag = false;
      break;
    }
    switch(subMode) {
    case 1:
      String s;
      if(flag)
        s = "\u5168\u5C4F";
      else
        s = "\u62C7\u6307";
      stringbuilder.append(s);
      break;

    case 2:
      String s1;
      if(flag)
        s1 = "\u534A\u5C4F";
      else
        s1 = "\u5168\u952E";
      stringbuilder.append(s1);
      break;

    default:
      break;
    }
    Speaker.speakText(ime, stringbuilder.toString(), 0);
  }

  /**
   * Start a composing session.
   * @param keyinfo key to add to the input, or null to requery the current input
   * @param keyType input type of the composition
   */
  public final void startComposing(KeyInfo keyinfo, byte keyType) {
    boolean noAssociation = false;
    // Each composing step clears the recording flag, sets the composer's type and returns the
    // candidate drawer to its first page.
    ImeGlobals.isRecording = false;
    imeHandler.inputMode = keyType;
    CandidateDrawer.pageIndex = 0;
    if(keyinfo != null) {
      // A new key ends any handwriting word and sets the group to 1 before the key is added.
      endComposing(true);
      keymapState.lastGroup = 1;
      ImeGlobals.selectionStart = 0;
      if(keyType != 2) {
        switch(keyType) {
        // Wubi type 4 allows 4 codes, or 6 with the wubiPinyin setting, and auto-commits at 4.
        case 4:
          if(ImeSettings.wubiPinyin)
            imeHandler.maxLength = 6;
          else
            imeHandler.maxLength = 4;
          autoCommitLength = 4;
          break;

        // Type 5 takes the engine's match length; 0 or any value above 63 becomes 63, which also
        // caps the composer.
        case 5:
          autoCommitLength = 0;
          autoCommitLength = (byte)ImeGlobals.core.PlGetMatchLen();
          if(autoCommitLength > 63 || autoCommitLength == 0)
            autoCommitLength = 63;
          imeHandler.maxLength = autoCommitLength;
          break;

        default:
          break;
        }
      } else {
        ImeGlobals.selectionStart = 0;
      }
      boolean added;
      // A wubi key that arrives when the code is already full and candidates exist starts a new
      // code with it and commits the current candidate of the previous code. Example: with
      // maxLength 4, the fifth key commits the current word and begins the next code.
      if(keymapState.keyCode == 35 && imeHandler.candidateCount > 0 && imeHandler.getComposedSize() >= imeHandler.maxLength) {
        imeHandler.reset();
        imeHandler.addChar(keyinfo);
        commitText(ImeGlobals.candidateString.value);
        added = true;
      } else {
        added = false;
      }
      if(!added)
        imeHandler.addChar(keyinfo);
    }
    // The composer prepares the input for the keymap and queries candidates; the query string is
    // kept for the composing text.
    imeHandler.prepareInput(keymapState.keyCode);
    queryText = imeHandler.queryCandidates();
    ImeGlobals.configFlags[9] = false;
    byte keyCode = keymapState.keyCode;
    if(keyCode != 33) {
      if(keyCode == 35) {
        // Wubi shows 'z' as '*' unless alternate wubi mode is on.
        if(!ImeGlobals.wubiAltMode)
          queryText = queryText.replace('z', '*');
        // Auto-commit: once the wubi query reaches autoCommitLength, a first candidate for which
        // isBW_OldDef() holds is committed when it is the only candidate or the second one is not
        // available.
        if(ImeGlobals.configFlags[4] && queryText.length() >= autoCommitLength && imeHandler.candidateCount > 0) {
          CoreString corestring = new CoreString();
          ImeGlobals.core.PlGetStr(corestring, 0, 0);
          corestring.index = 0;
          if(corestring.isBW_OldDef()) {
            ImeGlobals.candidateString.copy(corestring);
            if(imeHandler.candidateCount <= 1) {
              commitCandidateString(ImeGlobals.candidateString);
              return;
            }
            ImeGlobals.core.PlGetStr(corestring, 1, 0);
            if(!corestring.isAvailable()) {
              commitCandidateString(ImeGlobals.candidateString);
              return;
            }
          }
        }
      }
    } else if(ImeSettings.yunInputMode > 0) {
      // Pinyin with a positive yunInputMode may show an association popup. Flags 14 and 5 must be
      // off, the selected label must not start with a fixed character, and
      // AssociationPopup.checkUpgrade must accept the input length. When any condition fails, the
      // popup is dismissed.
      if(!ImeGlobals.configFlags[14] && !ImeGlobals.configFlags[5] && (ImeGlobals.selectionStart <= 0 || imeHandler.candidateLabels == null || imeHandler.candidateLabels[ImeGlobals.selectionStart - 1].charAt(0) != '\u82f1') && AssociationPopup.checkUpgrade(ime, imeHandler.inputLength)) {
        CoreString corestring = new CoreString();
        synchronized(ImeGlobals.core) {
          ImeGlobals.core.PlGetStr(corestring, 0, 0);
          if(corestring.isAvailable()) {
            int matchLen = ImeGlobals.core.PlMatchInfo(0)[1];
            // Shown only when the engine reports no long jianpin, which it checks only in full
            // pinyin, and checkMode accepts the candidate length against the unmatched input.
            if((keymapState.inputMethod == 2 && !ImeSettings.doublePinyin ? ImeGlobals.core.PlIsLongJP() : 0) <= 0 && AssociationPopup.checkMode(corestring.value.length(), imeHandler.inputLength - matchLen)) {
              if(associationPopup == null)
                associationPopup = new AssociationPopup(ime.getBaseContext(), this);
              String s1 = null;
              // The popup's input string: double pinyin builds it from the keymap keys only when
              // the composer shows nothing, input method 1 builds it from the keys every time, and
              // otherwise the raw input codes are used when nothing is shown. dictType 2 takes the
              // keys from the engine's key map store.
              if(ImeSettings.doublePinyin) {
                if(imeHandler.getShowCount() <= 0) {
                  KeyRegion keys[];
                  if(ImeGlobals.dictType == 2)
                    keys = ime.imeEngine.keyMapStore.entries;
                  else
                    keys = ime.softKeyboard.currentKeymap.keys;
                  s1 = imeHandler.buildKeyString(keys, true);
                }
              } else if(keymapState.inputMethod == 1) {
                KeyRegion keys[];
                if(ImeGlobals.dictType == 2)
                  keys = ime.imeEngine.keyMapStore.entries;
                else
                  keys = ime.softKeyboard.currentKeymap.keys;
                s1 = imeHandler.buildKeyString(keys, false);
              } else if(imeHandler.getShowCount() <= 0) {
                s1 = new String(imeHandler.inputCodes, 0, imeHandler.inputLength);
              }
              // Up to 16 engine candidates are copied, stopping at the first unavailable one; the
              // remaining entries stay null.
              String as[] = new String[16];
              for(int j1 = 0; j1 < 16; j1++) {
                ImeGlobals.core.PlGetStr(corestring, j1, 0);
                if(!corestring.isAvailable())
                  break;
                as[j1] = corestring.value;
              }
              associationPopup.setInput(s1, as);
            } else {
              noAssociation = true;
            }
          } else {
            noAssociation = true;
          }
        }
      } else {
        noAssociation = true;
      }
      if(noAssociation)
        dismissAssociation(true);
    }
    // dictType 1 list upkeep: with press count 1, pinyin with no selection resets the sub list and
    // an open list is resized; otherwise pinyin updates the keyboard's pinyin mask from the query.
    if(ImeGlobals.dictType == 1) {
      if(keymapState.pressCount == 1) {
        if(keymapState.keyCode == 33 && ImeGlobals.selectionStart == 0)
          ime.moreCandView.resetSubList();
        if(ime.moreCandView.isShowing())
          ime.moreCandView.resetSize();
      } else if(keymapState.keyCode == 33) {
        ime.softKeyboard.adjustPyMask(queryText);
        if(ImeGlobals.selectionStart == 0)
          ime.softKeyboard.resetSubList();
      } else if(keymapState.keyGroup == 16 && keymapState.capsState == 1 && ImeGlobals.configFlags[4] && keymapState.inputMethod == 2 && imeHandler.candidateCount == 0) {
        // Group 16 with caps composing and no candidates is given one candidate in input mode 7.
        imeHandler.candidateCount = 1;
        ImeGlobals.inputMode = 7;
      }
    }
    // Finally the views are refreshed, the composition is marked as used and the engine as dirty.
    refreshCandidates();
    handled = true;
    engineDirty = true;
  }

  /**
   * Shows the association candidates for the committed text.
   */
  public final void showAssociation(boolean flag, String s, int i1, int ai[]) {
    // The candidate count starts at 0. Only with the first argument true is the composer asked for
    // association candidates: by handwriting splits in group 3, by text offset otherwise.
    imeHandler.candidateCount = 0;
    if(flag) {
      if(keymapState.lastGroup == 3)
        imeHandler.queryByHandwriting(s, ai, false);
      else
        imeHandler.setCandidateOffset(s, i1, false);
    }
    // A pending recording candidate adds one slot; with no candidates at all, input finishes
    // instead.
    if(ImeGlobals.isRecording)
      imeHandler.candidateCount++;
    if(imeHandler.candidateCount > 0) {
      ImeGlobals.inputMode = 1;
      refreshCandidates();
      // With the list in press count 1 and showing, it is resized to fit the new candidates.
      if(keymapState.pressCount == 1 && ime.moreCandView.isShowing()) {
        ime.moreCandView.resetSize();
        return;
      }
    } else {
      finishInput();
    }
  }

  /**
   * Shows the input type dialog attached to the IME window. The token comes from the candidate
   * view in dictType 2 and from the soft keyboard otherwise, and type 1003 is
   * TYPE_APPLICATION_ATTACHED_DIALOG, which needs that token. The layout handles the cancel
   * button.
   */
  public void showInputTypeDialog(byte bytes[], String as[]) {
    AlertDialog.Builder builder = new AlertDialog.Builder(ime);
    InputTypeDialogLayout inputtypedialoglayout = new InputTypeDialogLayout(ime, bytes, as);
    builder.setView(inputtypedialoglayout);
    builder.setNegativeButton(R.string.btn_cancel_2, inputtypedialoglayout);
    alertDialog = builder.create();
    Window window = alertDialog.getWindow();
    WindowManager.LayoutParams layoutparams = window.getAttributes();
    layoutparams.token = ImeGlobals.dictType == 2 ? ime.candidateView.getWindowToken() : ime.softKeyboard.getWindowToken();
    layoutparams.type = 1003;
    window.setAttributes(layoutparams);
    alertDialog.show();
  }

  /**
   * Opens or closes the character bar over the keyboard. Shown candidates or a handwriting word
   * are finished first, and with a skin the hint is removed. When animations are on, a null array
   * closes the bar and commits the chosen string unless the third argument is true; otherwise the
   * bar is placed at the keyboard's top with the column width.
   */
  public final void updateHintBar(char ac[], boolean flag, boolean flag1) {
    if(imeHandler.candidateCount > 0 || ImeGlobals.isVibrateOn)
      finishInput();
    if(holdState.hasSkin) {
      hintView.setHintStr(null);
      hintView.dismiss();
    }
    cycleKey = 0;
    if(holdState.hasAnimation) {
      hintView.setBarChars(ac, flag);
      if(ac == null) {
        if(touchKey != null && touchKey.code >= 720945 && touchKey.code <= 720950)
          ImeGlobals.notifyEvent3((byte)8, (byte)3, (byte)(240 + (touchKey.code - 720945)));
        if(!flag1)
          commitText(hintView.getChosenStr());
        holdState.barShowing = false;
        hintView.dismiss();
        return;
      }
      if(touchKey != null)
        ImeGlobals.notifyEvent3((byte)8, (byte)3, (byte)touchKey.code);
      holdState.barShowing = true;
      hintView.popupWidth = ImeGlobals.colWidth;
      hintView.updateWin(ime.softKeyboard, 0, ImeGlobals.keyboardRect.top);
    }
  }

  /**
   * Ends a shown handwriting word: composing is finished, input is cleared and the handwriting
   * query command runs.
   */
  public final void endComposing(boolean flag) {
    if(ImeGlobals.isVibrateOn) {
      ImeGlobals.isVibrateOn = false;
      finishComposition();
      finishInput();
      ImeGlobals.queryHandWritingCmd();
    }
  }

  /**
   * Clear key states and reset sliding cycle.
   * @param flag Whether to reset sliding cycle
   */
  public final void resetKeyState(boolean flag) {
    if(touchKey != null)
      touchKey.reset();
    if(keyAction != null)
      keyAction.reset();
    if(!keymapState.slidingFlag || flag)
      cycleKey = 0;
  }

  /**
   * Hides the association popup; with true it also sets the association state to 0.
   */
  public final void dismissAssociation(boolean flag) {
    if(flag)
      ImeGlobals.associationState = 0;
    if(associationPopup != null)
      associationPopup.cancel();
  }

  /**
   * Commits text to the editor. Any pending multi-tap character is finalized and select mode ends
   * first, and the connection is fetched again from the service on each call. Null text skips the
   * commit but still resets the key action and the list selection.
   */
  public final void commitText(String s) {
    cancelPending();
    selectMode = false;
    if(s != null) {
      inputConnection = ime.getCurrentInputConnection();
      if(inputConnection != null) {
        ImeGlobals.featureFlags.incrementByteSaturating(1908);
        // Texts of 1 to 8 characters are kept as userName for adjustEmojiRelation and
        // clearLastCommit; empty or longer ones clear it.
        if(s.length() > 0 && s.length() <= 8)
          ImeGlobals.userName = s;
        else
          ImeGlobals.userName = null;
        // With the handwriting drawer active (flag 39) the text goes to the drawer. Otherwise a
        // drawer opened under flag 38 is dismissed and the text committed with the cursor after
        // it.
        if(ime.softKeyboard.handwritingDrawer != null && ImeGlobals.configFlags[39]) {
          ime.softKeyboard.handwritingDrawer.setInputText(s, false);
        } else {
          if(ime.softKeyboard.handwritingDrawer != null && ImeGlobals.configFlags[38])
            ime.softKeyboard.handwritingDrawer.dismiss();
          ModeConfig.defaultMode = s.length();
          inputConnection.commitText(s, 1);
        }
        ImeGlobals.sendEventString((byte)19, s);
        // In fullscreen mode, composing is finished after each commit.
        if(ime.isFullscreenMode())
          finishComposition();
        // With feature 1815, group 16 adds the committed length to counter 222, or to 220 with
        // caps state 1.
        if(keymapState.keyGroup == 16 && ImeGlobals.featureFlags.readBoolean(1815)) {
          if(keymapState.capsState == 0)
            ImeGlobals.featureFlags.addToSecondaryShort((short)222, s.length());
          else
            ImeGlobals.featureFlags.addToSecondaryShort((short)220, s.length());
        }
        if(ImeService.syncTask != null && ImeGlobals.featureFlags.readBoolean(1813)) {
          ModeConfig.defaultMode = s.length();
          ImeService.syncTask.append(s);
        }
      }
    }
    keyAction.reset();
    // In dictType 1, with press count below 2 and outside group 48, the visible sub list is
    // cleared or its selection reset.
    if(ImeGlobals.dictType == 1 && keymapState.pressCount < 2 && keymapState.keyGroup != 48) {
      if(ime.moreCandView.isShowing()) {
        if(ime.moreCandView.subList != null) {
          if(ime.moreCandView.subList.listMode != 0)
            ime.moreCandView.setListItems(null);
          else
            ime.moreCandView.cleanSelected_FocusCellIndex();
        }
      } else if(ime.softKeyboard.subList != null) {
        if(ime.softKeyboard.subList.listMode != 0)
          ime.softKeyboard.setListItems(null);
        else
          ime.softKeyboard.cleanSelected_FocusCellIndex();
      }
    }
    // The multimedia check runs only for keyboard type 0 with a pending result.
    if(ImeGlobals.keyboardType == 0 && imeHandler.multimediaResult != null)
      imeHandler.checkMultimedia(s, false);
  }

  /**
   * Sets or clears the hint text and computes the window position that update() applies later.
   * Without a skin anchor the x starts at half a column, and the y is (keyPosY - popupWidth -
   * popupHeight) >> 1, negated. Example: 300, 40 and 60 give hintY -100; a column of 100 with
   * popupX 10 and popup width 60 gives hintX 50 + 10 - 30 = 30.
   */
  public final void updateHintChar(String s) {
    if(hintView == null)
      return;
    hintDirty = true;
    if(s == null) {
      hintView.setHintStr(null);
      hintVisible = false;
      return;
    }
    hintVisible = true;
    hintView.setHintStr(s);
    if(holdState.skinFlag) {
      hintX = ime.softKeyboard.currentKeymap.anchorX;
      hintY = ime.softKeyboard.currentKeymap.anchorY;
    } else {
      hintX = ImeGlobals.colWidth >> 1;
      hintY = 0 - (ImeGlobals.keyPosY - ImeGlobals.popupWidth - hintView.popupHeight >> 1);
    }
    hintX += hintView.popupX;
    hintX -= hintView.popupWidth >> 1;
  }

  /**
   * Starts composing with the composer type for the current keymap: 33 gives 1, 34 gives 3, 35
   * gives 4, or 5 in alternate wubi, 38 gives 9 and 39 gives 10. Any other keymap does nothing. A
   * null key queries the current input again.
   */
  public final void startModeInput(KeyInfo keyinfo) {
    byte byte0;
    switch(keymapState.keyCode) {
    case 33:
      byte0 = 1;
      break;

    case 34:
      byte0 = 3;
      break;

    case 35:
      if(ImeGlobals.wubiAltMode) {
        byte0 = 5;
        break;
      }
      byte0 = 4;
      break;

    case 38:
      byte0 = 9;
      break;

    case 39:
      byte0 = 10;
      break;

    default:
      byte0 = 0;
      break;
    }
    if(byte0 > 0)
      startComposing(keyinfo, byte0);
  }

  /**
   * Commits a candidate string (word, phrase, emoji, special action, etc.).
   * @param corestring Candidate to commit
   */
  public final void commitCandidateString(CoreString corestring) {
    // Marks the action as handled; statusBytes 5 to 7 record progress and the candidate index.
    handled = true;
    ImeGlobals.statusBytes[5] = 0;
    ImeGlobals.statusBytes[6] = (byte)corestring.index;
    // Flag-8 candidates are committed as emoticons; counter 224 counts those picked during
    // association.
    if(corestring.hasFlag((short)8)) {
      if(ImeGlobals.configFlags[9])
        ImeGlobals.featureFlags.incrementSecondaryShort((short)224);
      commitEmoticon(corestring);
      finishInput();
      return;
    }
    // Flag-4 (cloud) candidates: the composer's committed prefix goes out first, then the cloud
    // value, resolved or escaped as in dispatchKeyAction, and input finishes.
    if(corestring.hasFlag((short)4)) {
      if(ImeGlobals.configFlags[9])
        ImeGlobals.featureFlags.incrementSecondaryShort((short)224);
      ImeGlobals.featureFlags.incrementSecondaryShort((short)176);
      ImeGlobals.statusBytes[5] = 11;
      if(ImeGlobals.configFlags[39] && ime.softKeyboard != null && ime.softKeyboard.handwritingDrawer != null)
        ime.softKeyboard.handwritingDrawer.reset();
      ImeGlobals.statusBytes[5] = 11;
      corestring.value = ImeGlobals.keyboardType != 2 && (ime == null || !ime.isMmEdit()) ? ImeGlobals.cloudHelper.getValue(corestring.index) : ImeGlobals.cloudHelper.getEscapedValue(corestring.index);
      if(ImeGlobals.configFlags[9] && ImeGlobals.isVibrateOn)
        finishComposition();
      ImeGlobals.statusBytes[5] = 12;
      commitText(imeHandler.getCommittedText());
      ImeGlobals.statusBytes[5] = 13;
      // Full pinyin in group 32 with composer content left records the prefix length as pending
      // and resets the composer before the cloud value goes out.
      if(keymapState.keyGroup == 32 && keymapState.keyCode == 33 && imeHandler.getTotalCount() > 0) {
        if(imeHandler.getCommittedText() != null)
          imeHandler.setPendingLength(imeHandler.getCommittedText().length());
        imeHandler.resetAll();
      }
      ImeGlobals.statusBytes[5] = 14;
      commitResultText(corestring.value);
      finishInput();
      ImeGlobals.statusBytes[5] = 0;
      return;
    }
    int index = corestring.index;
    // Index -10 skips all commit logic; it only resets the composer, the handwriting drawer and
    // the candidate editor at the end.
    if(index != -10) {
      switch(index) {
      // Indexes -21 and -22 put the text on its own line: a newline is committed first when a
      // character other than a newline precedes the cursor. Empty values commit nothing.
      case -22:
      case -21:
        if(corestring.value != null && corestring.value.length() > 0) {
          if(inputConnection != null) {
            if(corestring.index == -21)
              ImeGlobals.featureFlags.incrementSecondaryShort((short)178);
            else
              ImeGlobals.featureFlags.incrementSecondaryShort((short)180);
            CharSequence charsequence = inputConnection.getTextBeforeCursor(1, 0);
            if(charsequence != null && charsequence.length() == 1 && charsequence.charAt(0) != '\n')
              commitText(String.valueOf('\n'));
          }
          commitText(corestring.value);
        }
        return;

      // Index -20: the value is committed and its length recorded as pending; with flag 1 an
      // association for it is shown, otherwise input finishes.
      case -20:
        commitText(corestring.value);
        imeHandler.setPendingLength(corestring.value.length());
        ImeGlobals.isRecording = corestring.hasFlag((short)1);
        if(ImeGlobals.isRecording) {
          queryText = null;
          imeHandler.reset();
          imeHandler.setLabels(null);
          imeHandler.inputMode = 1;
          showAssociation(false, corestring.value, 0, null);
        } else {
          finishInput();
        }
        if(keymapState.pressCount == 1)
          finishComposing(4);
        return;

      // Index -19: the value replaces the composing text and is finalized.
      case -19:
        setComposition(corestring.value);
        finishComposition();
        finishInput();
        return;

      // Index -18: the composer's committed prefix is joined with the candidate and committed.
      // When the result has 1 to 8 characters, the engine adjusts the word for the raw input
      // string; for example, a 2-character prefix and a 3-character candidate give 5 and are
      // adjusted.
      case -18:
        if(corestring.isAvailable()) {
          String s5 = "";
          if(imeHandler.getCommittedText() != null)
            s5 = "" + imeHandler.getCommittedText();
          if(corestring.isAvailable())
            s5 = s5 + corestring.value;
          if(s5.length() > 0 && s5.length() <= 8) {
            String s6 = imeHandler.getRawString();
            ImeGlobals.core.PlAdjustCnWordbyUni(s5, s6, 0);
          }
          commitText(s5);
          imeHandler.resetCandidates();
          imeHandler.resetEngine();
          finishInput();
        }
        return;

      default:
        ImeGlobals.statusBytes[5] = 1;
        // Multimedia candidates open in the multimedia handler after the candidate editor is
        // closed.
        if(corestring.isMultimedia()) {
          if(imeHandler.getTotalCount() > 0)
            imeHandler.resetAll();
          ime.candidateView.editor.close();
          imeHandler.openMultimedia(corestring);
          return;
        }
        ImeGlobals.statusBytes[5] = 3;
        String s2 = corestring.value;
        char c1 = s2.charAt(0);
        // Index -13 commits the value directly and resets the composer and the engine.
        if(corestring.index == -13) {
          ime.softKeyboard.adjustPyMask(null);
          if(keymapState.pressCount == 1)
            KeymapState.hotLetterLoaded = false;
          commitText(s2);
          finishInput();
          imeHandler.resetCandidates();
          imeHandler.resetEngine();
          return;
        }
        ImeGlobals.statusBytes[5] = 4;
        ImeGlobals.statusBytes[7] = keymapState.lastGroup;
        ImeGlobals.statusBytes[6] = 0;
        // The remaining candidates branch on the input group: 1 and 2 are keyboard input, 3 is
        // handwriting, and any other group just finishes input.
        switch(keymapState.lastGroup) {
        case 1:
        case 2:
          if(ImeGlobals.dictType == 1) {
            ime.softKeyboard.adjustPyMask(null);
            if(keymapState.pressCount == 1)
              KeymapState.hotLetterLoaded = false;
          }
          // Group 16: the candidate becomes a segment covering all input. With commitAll the whole
          // composed text is committed. Otherwise the engine is told of the pick (except for index
          // -15), the composer's committed text goes out, and an association follows when the
          // candidate has flag 1.
          if(keymapState.keyGroup == 16) {
            imeHandler.commitSegment(s2, imeHandler.inputLength);
            if(commitAll) {
              String s8 = imeHandler.getComposedText(false);
              imeHandler.setTempInput(s8, false);
              imeHandler.flushPending();
              commitText(s8);
              appendAutoSpace(s8, false);
              ImeGlobals.sendEventString((byte)19, s8);
              finishInput();
              break;
            }
            boolean flag3;
            if(corestring.index == -15)
              flag3 = true;
            else
              flag3 = false;
            if(!flag3) {
              synchronized(ImeGlobals.core) {
                ImeGlobals.core.PlQueryCmd(corestring.index, 1);
              }
            }
            String committed = imeHandler.getCommittedText();
            commitText(committed);
            appendAutoSpace(committed, false);
            ImeGlobals.isRecording = corestring.hasFlag((short)1);
            if(ImeGlobals.isRecording) {
              queryText = null;
              imeHandler.reset();
              imeHandler.setLabels(null);
              showAssociation(false, s2, 0, null);
            } else {
              finishInput();
            }
            imeHandler.setTempInput(s2, !flag3);
            break;
          }
          // Pinyin-style input: the engine's match info for this candidate supplies slot 0, used
          // as the pending length, and slot 1, used as the input length the segment covers.
          int ai2[];
          synchronized(ImeGlobals.core) {
            ai2 = ImeGlobals.core.PlMatchInfo(corestring.index);
          }
          // Phrases commit the prefix and the phrase whole and reset the engine; flag 1 starts an
          // association.
          if(corestring.isPhrase()) {
            commitText(imeHandler.getCommittedText());
            commitText(s2);
            if(corestring.hasFlag((short)1)) {
              ImeGlobals.isRecording = true;
              queryText = null;
              imeHandler.reset();
              imeHandler.setLabels(null);
              imeHandler.inputMode = 1;
              showAssociation(false, s2, 0, null);
            } else {
              finishInput();
            }
            imeHandler.resetCandidates();
            imeHandler.resetEngine();
            return;
          }
          if(corestring.isSymLX()) {
            imeHandler.resetAll();
            commitText(s2);
            finishInput();
            return;
          }
          String s3;
          // During association the candidate is committed at once and the engine is told of the
          // pick; the association then continues from its value.
          if(ImeGlobals.configFlags[9]) {
            commitText(s2);
            imeHandler.setPendingLength(ai2[0]);
            synchronized(ImeGlobals.core) {
              ImeGlobals.core.PlQueryCmd(corestring.index, 1);
            }
            ImeGlobals.isRecording = corestring.hasFlag((short)1);
            s3 = corestring.value;
          } else {
            // Otherwise the candidate becomes a segment over the input it covers (all of it for
            // composer type 5), the split positions are stored and the engine is told of the pick.
            if(imeHandler.inputMode == 5)
              ai2[1] = imeHandler.inputLength;
            imeHandler.commitSegment(s2, ai2[1]);
            imeHandler.setSplitPositions(ai2);
            synchronized(ImeGlobals.core) {
              ImeGlobals.core.PlQueryCmd(corestring.index, 1);
            }
            // Input left over after the segment is queried again from the first page instead of
            // being committed.
            if(imeHandler.getCurrentChar() != null) {
              imeHandler.candidateCount = 0;
              ImeGlobals.selectionStart = 0;
              if(ImeGlobals.dictType == 1)
                ime.softKeyboard.resetSubList();
              startModeInput(null);
              break;
            }
            // With all input covered, the committed text becomes the base for the association;
            // empty text ends here without one.
            ImeGlobals.isRecording = corestring.hasFlag((short)1);
            if(keymapState.pressCount == 1)
              finishComposing(4);
            imeHandler.setPendingLength(imeHandler.getSelectedCount());
            s3 = imeHandler.getCommittedText();
            if(s3 == null || s3.length() <= 0)
              break;
          }
          startAssociation(s3, corestring.index, true, null);
          break;

        // Handwriting: with association off, queryCandidates has the handwriting engine commit the
        // pick; with it on, the engine's match info is read instead.
        case 3:
          ImeGlobals.isVibrateOn = false;
          int ai3[] = queryCandidates(corestring.index, !ImeGlobals.configFlags[9]);
          ImeGlobals.isRecording = corestring.hasFlag((short)1);
          // During association, non-ASCII picks continue the association when hwLian is 2 and the
          // input mode is 1; ASCII picks just finish input.
          if(ImeGlobals.configFlags[9]) {
            if(corestring.isSymLX()) {
              imeHandler.resetAll();
              commitText(s2);
              finishInput();
            } else if(c1 <= '\0' || c1 >= '\u0080') {
              commitText(s2);
              if(ImeSettings.hwLian == 2 && ImeGlobals.inputMode == 1)
                startAssociation(s2, corestring.index, false, ai3);
              else
                finishInput();
            } else {
              commitText(s2);
              finishInput();
            }
          } else if(ImeGlobals.handWritingCore != null) {
            // If the handwriting engine still has candidates, the pick was partial: the new shown
            // word becomes composing text, and its prefix, with the length the engine reports in
            // the byte, is kept as pendingWord.
            int k1 = ImeGlobals.handWritingCore.HWCount();
            if(k1 > 0) {
              ImeGlobals.isVibrateOn = true;
              byte abyte1[] = new byte[1];
              ImeGlobals.currentWord = ImeGlobals.handWritingCore.HWGetShow(0, abyte1);
              ImeGlobals.pendingWord = ImeGlobals.currentWord.substring(0, abyte1[0]);
              ImeGlobals.candidateStrings = new CoreString[k1];
              for(int k2 = 0; k2 < k1; k2++) {
                ImeGlobals.candidateStrings[k2] = new CoreString();
                ImeGlobals.handWritingCore.HWGetStr(ImeGlobals.candidateStrings[k2], k2, 0);
              }
              setComposition(ImeGlobals.currentWord);
              refreshCandidates();
            } else {
              // Otherwise the pending prefix and the pick are committed together. Then, depending
              // on hwLian and the pick's first character, comes an association, a digit list (9
              // candidates in input mode 3 with association on), or finishing input.
              String s12 = ImeGlobals.pendingWord != null ? ImeGlobals.pendingWord : "";
              ImeGlobals.pendingWord = null;
              commitText(s12 + s2);
              if(!ImeGlobals.isRecording) {
                if(ImeSettings.hwLian > 0) {
                  if(c1 <= '\0' || c1 >= '\u0080') {
                    startAssociation(s2, corestring.index, false, ai3);
                  } else if(c1 >= '0' && c1 <= '9') {
                    imeHandler.candidateCount = 9;
                    ImeGlobals.inputMode = 3;
                    ImeGlobals.configFlags[9] = true;
                    refreshCandidates();
                  } else {
                    finishInput();
                  }
                } else {
                  finishInput();
                }
              } else {
                queryText = null;
                imeHandler.reset();
                imeHandler.setLabels(null);
                imeHandler.inputMode = 1;
                startAssociation(s2, corestring.index, false, ai3);
              }
              if(keymapState.pressCount == 1)
                finishComposing(4);
            }
          } else {
            finishInput();
            if(keymapState.pressCount == 1)
              finishComposing(4);
          }
          // The open list is resized unless a refresh is pending.
          if(keymapState.pressCount == 1 && !holdState.needsRefresh)
            ime.moreCandView.resetSize();
          break;

        default:
          finishInput();
          break;
        }
        ImeGlobals.statusBytes[5] = 0;
        return;
      }
    }
    if(imeHandler.getTotalCount() > 0)
      imeHandler.resetAll();
    if(ImeGlobals.configFlags[39] && ime.softKeyboard != null && ime.softKeyboard.handwritingDrawer != null)
      ime.softKeyboard.handwritingDrawer.reset();
    ime.candidateView.editor.close();
  }

  /**
   * Handles a function key (Enter, Backspace, Space, symbol keys, mode switches, etc.).
   * @param funcKey Function key code
   */
  public final void finishComposing(int funcKey) {
    ImeGlobals.statusBytes[1] = 1;
    // With feature 1815 each function key is counted per keyboard code; keys 22 and 23 (page up
    // and page down) also increment counters 144 and 146.
    if(ImeGlobals.dictType == 1 && ImeGlobals.featureFlags.readBoolean(1815)) {
      ImeGlobals.featureFlags.incrementEntry(holdState.keyCode, funcKey);
      if(funcKey == 22)
        ImeGlobals.featureFlags.incrementSecondaryShort((short)144);
      else if(funcKey == 23)
        ImeGlobals.featureFlags.incrementSecondaryShort((short)146);
    }
    ImeGlobals.statusBytes[1] = 2;
    // An active handwriting drawer may consume the key, in which case statusBytes 1 is left at 44.
    if(ime.softKeyboard.handwritingDrawer != null && ImeGlobals.configFlags[39]) {
      ImeGlobals.statusBytes[1] = 3;
      if(ime.softKeyboard.handwritingDrawer.handleKeyDown(funcKey)) {
        ImeGlobals.statusBytes[1] = 44;
        return;
      }
    }
    ImeGlobals.statusBytes[1] = 4;
    ImeGlobals.statusBytes[2] = (byte)funcKey;
    String s = null;
    switch(funcKey) {
    // Keys 1 and 7 open the candidate and symbol lists. dictType 2 treats 7 as 1, keyboard type 2
    // ignores 7, and dictType 1 needs the keymap's image style with a non-empty name, which
    // becomes pendingSymbol.
    case 1:
    case 7:
      if(ImeGlobals.dictType == 2)
        funcKey = 1;
      if(funcKey == 7 && ImeGlobals.keyboardType == 2)
        break;
      if(ImeGlobals.dictType == 1) {
        ImageStyle imageStyle = ime.softKeyboard.currentKeymap.imageStyle;
        if(imageStyle == null)
          break;
        s = imageStyle.name;
        if(ImeGlobals.dictType == 1 && (s == null || s.equals("")))
          break;
      }
      // A composition with candidates is submitted first, then input is cleared and the composer
      // switched to mode 6.
      if(ImeGlobals.configFlags[4] && imeHandler.candidateCount > 0 && ime.candidateView != null)
        ime.candidateView.submitForce(0);
      finishInput();
      if(ImeGlobals.statHelper == null)
        ImeGlobals.statHelper = TextResources.getInstance(ime.getApplicationContext());
      imeHandler.inputMode = 6;
      // Key 7 loads the symbol labels with press count 3. Key 1 asks the engine for list
      // candidates, with the selection at 0, or at 5 in fields with flag 40 or 46.
      if(funcKey == 7) {
        imeHandler.loadSymbolLabels();
        ImeGlobals.selectionStart = 0;
        keymapState.pressCount = 3;
      } else {
        synchronized(ImeGlobals.core) {
          ImeGlobals.core.PlFind(imeHandler.inputCodes, 0, imeHandler.inputMode);
        }
        imeHandler.loadCandidates();
        if(!ImeGlobals.configFlags[40] && !ImeGlobals.configFlags[46])
          ImeGlobals.selectionStart = 0;
        else
          ImeGlobals.selectionStart = 5;
        // dictType 2 shows the list as predict mode in the candidate view, leaving press count and
        // refresh flags unchanged.
        if(ImeGlobals.dictType == 2) {
          ImeGlobals.isPredictEnabled = true;
          imeHandler.selectLabel();
          ime.switchCandHandler();
          refreshCandidates();
          list.setSelectedIndex(ImeGlobals.selectionStart);
          break;
        }
        keymapState.pressCount = 2;
      }
      // refreshFlags 17 is 0x10 plus 1; the 0x10 bit makes update() restart the runner, as 18
      // (0x10 plus 2) does when lists close.
      holdState.refreshFlags = 17;
      pendingSymbol = s;
      break;

    // Keys 3 and 119 toggle the input method. Handwriting switches between keymaps 36 and 37
    // (input method 1 and 2); other keymaps swap input method 2 and 1, with group 16 dropping
    // flags 1 and 2 and other groups dropping flag 14. The change is announced by showModeToast,
    // and key 119 also starts a pending keymap animation.
    case 3:
    case 119:
      if(keymapState.canEnterMode()) {
        switch(keymapState.keyCode) {
        case 36:
          keymapState.changeKey((byte)37);
          keymapState.inputMethod = 1;
          keymapState.rememberFnKey();
          break;

        case 37:
          keymapState.changeKey((byte)36);
          keymapState.inputMethod = 2;
          keymapState.rememberFnKey();
          break;

        default:
          if(keymapState.keyGroup == 16) {
            ImeGlobals.configFlags[2] = false;
            ImeGlobals.configFlags[1] = false;
          } else if(ImeGlobals.configFlags[14]) {
            ImeGlobals.configFlags[14] = false;
          }
          if(keymapState.inputMethod == 2) {
            keymapState.inputMethod = 1;
            break;
          }
          keymapState.inputMethod = 2;
          break;
        }
        if(funcKey == 119 && holdState.pendingAnimation != 0) {
          ime.softKeyboard.startKeymapAni(holdState.pendingAnimation);
          holdState.pendingAnimation = 0;
        }
        finishInput();
        holdState.needsRefresh = true;
        showModeToast(keymapState.keyCode, keymapState.inputMethod);
      }
      break;

    // Key 4 closes the top layer: predict mode first, then an expanded list, and otherwise a
    // temporary keymap, by returning to prevKeyCode.
    case 4:
      if(ImeGlobals.isPredictEnabled) {
        ImeGlobals.isPredictEnabled = false;
        finishInput();
        ime.switchCandHandler();
        break;
      }
      if(keymapState.isPressed()) {
        // Press count 2 or 3 closes the list and clears caches and labels.
        if(keymapState.pressCount != 1) {
          if(ImeGlobals.statHelper != null)
            ImeGlobals.statHelper.reset();
          if(ImeGlobals.syncHelper != null)
            ImeGlobals.syncHelper.clearBitmapCache();
          keymapState.pressCount = 0;
          holdState.refreshFlags = 18;
          holdState.needsRefresh = true;
          imeHandler.setLabels(null);
          break;
        }
        // With press count 1, group 32 rebuilds the collapsed list: groups 1 and 2 query again or
        // reload association candidates, and handwriting reloads its candidates with query command
        // 8196. Group 16 just closes it, and other groups leave it as it is.
        int keyGroup = keymapState.keyGroup;
        if(keyGroup != 16) {
          if(keyGroup != 32)
            break;
          imeHandler.prepareInput(keymapState.keyCode);
          ImeGlobals.updateConfig(false, keymapState.isSpaceMode());
          switch(keymapState.lastGroup) {
          case 1:
          case 2:
            if(imeHandler.inputLength > 0) {
              ImeGlobals.selectionStart = 0;
              startModeInput(null);
              break;
            }
            if(imeHandler.handwritingText == null && imeHandler.candidateIndex < 0)
              break;
            imeHandler.setCandidateOffset(imeHandler.handwritingText, -2, true);
            if(ImeGlobals.isRecording)
              imeHandler.candidateCount++;
            ImeGlobals.inputMode = 1;
            break;

          case 3:
            if(ImeGlobals.handWritingCore != null) {
              ImeGlobals.handWritingCore.HWQueryCmd(0, 8196);
              int count = ImeGlobals.handWritingCore.HWCount();
              if(count > 0) {
                ImeGlobals.candidateStrings = new CoreString[count];
                for(int k = 0; k < count; k++) {
                  ImeGlobals.candidateStrings[k] = new CoreString();
                  ImeGlobals.handWritingCore.HWGetStr(ImeGlobals.candidateStrings[k], k, 0);
                }
              } else {
                ImeGlobals.candidateStrings = null;
              }
            } else {
              ImeGlobals.candidateStrings = null;
            }
            refreshCandidates();
            break;

          default:
            break;
          }
        }
        keymapState.pressCount = 0;
        holdState.refreshFlags = 18;
        holdState.needsRefresh = true;
        break;
      }
      // No list pressed: labels and candidates are cleared and the keymap returns to prevKeyCode.
      imeHandler.setLabels(null);
      imeHandler.candidateCount = 0;
      imeHandler.inputMode = 0;
      keymapState.changeKey(keymapState.prevKeyCode);
      holdState.needsRefresh = true;
      break;

    // Key 6 switches to keymap 49, the one initInputType uses for number, phone and date classes,
    // after submitting any composition; it is ignored in predict mode or with the list pressed.
    case 6:
      if(ImeGlobals.isPredictEnabled)
        return;
      if(keymapState.isPressed())
        return;
      if(ImeGlobals.configFlags[4] && imeHandler.candidateCount > 0 && ime.candidateView != null)
        ime.candidateView.submitForce(0);
      finishInput();
      keymapState.moveToKey((byte)49);
      holdState.needsRefresh = true;
      break;

    // Key 8 hides the keyboard unless the update prompt opens instead.
    case 8:
      selectMode = false;
      if(!tryShowUpdatePrompt())
        ime.hideSoft(true);
      break;

    // Key 9 shows the image-style list (press count 1) with the style's image path as
    // pendingSymbol; with the input bar active, the bar cursor moves to the end of the
    // composition.
    case 9:
      if(keymapState.pressCount != 1) {
        ImeGlobals.statusBytes[18] = 10;
        ImageStyle imageStyle = ime.softKeyboard.currentKeymap.imageStyle;
        ImeGlobals.statusBytes[18] = 11;
        if(imageStyle != null) {
          String imagePath = imageStyle.imagePath;
          if(imagePath != null && !imagePath.equals("")) {
            ImeGlobals.statusBytes[18] = 12;
            if(ImeGlobals.configFlags[9])
              imeHandler.setLabels(null);
            ImeGlobals.statusBytes[18] = 13;
            pendingSymbol = imagePath;
            holdState.refreshFlags = 17;
            keymapState.pressCount = 1;
            imeHandler.updateSmartMode();
            ImeGlobals.statusBytes[18] = 14;
            if(isInputBarActive()) {
              ImeGlobals.statusBytes[18] = 15;
              if(imeHandler.getComposedSize() > 0) {
                String s4 = imeHandler.getComposedText(true);
                ImeGlobals.statusBytes[18] = 16;
                // The cursor counts the non-space characters of the composed text, and the
                // composer then converts that count.
                imeHandler.cursorPos = imeHandler.countNonSpace(s4, s4.length());
                ImeGlobals.statusBytes[18] = 17;
                imeHandler.cursorPos = imeHandler.getCharCountForLength(imeHandler.cursorPos);
                ImeGlobals.statusBytes[18] = 18;
                barView.postInvalidate();
              }
            }
            ImeGlobals.statusBytes[18] = 19;
          }
        }
      }
      break;

    // Keys 10 and 11 set case; in dictType 1 pinyin and wubi they toggle flag 14 instead. Key 10
    // selects case mode 1 only when flags 1 and 2 are both off, else 0; key 11 selects mode 2 when
    // flag 2 is off, else 0. A caps composition is then queried again.
    case 10:
    case 11:
      if(ImeGlobals.dictType == 1 && (keymapState.keyCode == 33 || keymapState.keyCode == 35)) {
        ImeGlobals.configFlags[14] = !ImeGlobals.configFlags[14];
        holdState.needsRefresh = true;
        break;
      }
      if(ImeGlobals.currentWord != null)
        finishInput();
      if(funcKey == 10) {
        if(!ImeGlobals.configFlags[1] && !ImeGlobals.configFlags[2])
          keymapState.setCaseMode((byte)1);
        else
          keymapState.setCaseMode((byte)0);
      } else if(!ImeGlobals.configFlags[2]) {
        keymapState.setCaseMode((byte)2);
      } else {
        keymapState.setCaseMode((byte)0);
      }
      holdState.needsRefresh = true;
      keymapState.applyCaseState(this);
      if(keymapState.capsState == 1 && ImeGlobals.configFlags[4])
        startComposing(null, (byte)2);
      if(keymapState.pressCount == 1)
        ime.moreCandView.resetSize();
      break;

    // Key 13 opens screen 9 once initialization is done, and shows a short toast otherwise.
    case 13:
      if(ImeGlobals.isInitDone)
        ActivityIntents.openScreen(ime, (byte)9, null);
      else
        Toast.makeText(ime, ime.getResources().getString(R.string.ime_not_ready), 0).show();
      break;

    // Keys 15 and 16 switch between a function keymap and the last one remembered; they are
    // ignored in predict mode or with the list pressed. Group 32, or key 16 outside group 16,
    // remembers the current keymap and resets case; otherwise lastFnKey is restored, forced to 34
    // when ime.inputBh is set.
    case 15:
    case 16:
      if(ImeGlobals.isPredictEnabled)
        return;
      if(keymapState.isPressed())
        return;
      if(ImeGlobals.configFlags[4] && imeHandler.candidateCount > 0 && ime.candidateView != null)
        ime.candidateView.submitForce(0);
      int group = keymapState.keyGroup;
      if(group != 16 && (group == 32 || funcKey == 16)) {
        keymapState.rememberFnKey();
        keymapState.setCaseMode((byte)0);
        ImeGlobals.configFlags[3] = keymapState.capsState == 1;
      } else {
        if(ime.inputBh)
          keymapState.lastFnKey = 34;
        keymapState.changeKey(keymapState.lastFnKey);
      }
      keymapState.showModeChange(ime, keymapState.keyCode);
      finishInput();
      holdState.needsRefresh = true;
      break;

    // Key 21 shows a dialog. In dictType 2, and only when the candidate view has a window, group
    // 32 gets dialog 4 and other groups dialog 5 with a flag taken from the caps state; dictType 1
    // shows dialog 1.
    case 21:
      if(dialogHelper == null)
        dialogHelper = new DialogHelper(ime);
      if(ImeGlobals.dictType == 2) {
        if(ime.imeEngine != null)
          ime.imeEngine.resetKeyState();
        ime.changeCandState(true);
        if(ime.candidateView.getWindowToken() != null) {
          finishInput();
          int keyGroup = keymapState.keyGroup;
          if(keyGroup != 16) {
            if(keyGroup == 32) {
              dialogHelper.showDialog((byte)4, false);
              break;
            }
            dialogHelper.showDialog((byte)5, keymapState.capsState != 1);
          } else {
            dialogHelper.showDialog((byte)5, keymapState.capsState == 1);
          }
        }
        break;
      }
      dialogHelper.showDialog((byte)1, false);
      break;

    // Keys 22 and 23 page the expanded list; with flag 44 and no available candidate, the
    // association is closed and the candidate index set to -12 first.
    case 22:
      if(ime.moreCandView.isShowing()) {
        if(ImeGlobals.configFlags[44] && !ImeGlobals.candidateString.isAvailable()) {
          dismissAssociation(false);
          ImeGlobals.candidateString.index = -12;
        }
        ime.moreCandView.pageUp();
      }
      break;

    case 23:
      if(ime.moreCandView.isShowing()) {
        if(ImeGlobals.configFlags[44] && !ImeGlobals.candidateString.isAvailable()) {
          dismissAssociation(false);
          ImeGlobals.candidateString.index = -12;
        }
        ime.moreCandView.pageDown();
      }
      break;

    case 24:
      if(dialogHelper == null)
        dialogHelper = new DialogHelper(ime);
      dialogHelper.showDialog((byte)3, false);
      break;

    // Key 25 toggles caps between 0 and 1 and mirrors it in flag 3.
    case 25:
      if(keymapState.capsState == 1)
        keymapState.capsState = 0;
      else
        keymapState.capsState = 1;
      ImeGlobals.configFlags[3] = keymapState.capsState == 1;
      keymapState.setCaseMode((byte)0);
      keymapState.applyCaseState(this);
      finishInput();
      holdState.needsRefresh = true;
      break;

    // Key 26 rebuilds the current candidates. Group 32 in groups 1 and 2 queries again during a
    // composition, or reloads the association with engine command 42. Handwriting reloads its
    // candidates unless association is on, in which case it reloads the association the same way.
    case 26:
      switch(keymapState.lastGroup) {
      case 1:
      case 2:
        if(keymapState.keyGroup == 32) {
          if(ImeGlobals.configFlags[4]) {
            startModeInput(null);
          } else if(imeHandler.handwritingText == null && imeHandler.candidateIndex < 0) {
            if(keymapState.pressCount == 1)
              ime.moreCandView.resetSize();
          } else {
            synchronized(ImeGlobals.core) {
              ImeGlobals.core.PlQueryCmd(0, 42);
              imeHandler.candidateCount = ImeGlobals.core.PlCount(0);
            }
            if(ImeGlobals.isRecording)
              imeHandler.candidateCount++;
            ImeGlobals.inputMode = 1;
            refreshCandidates();
            if(keymapState.pressCount == 1)
              ime.moreCandView.resetSize();
          }
        }
        break;

      case 3:
        if(!ImeGlobals.configFlags[9]) {
          if(ImeGlobals.handWritingCore != null) {
            ImeGlobals.handWritingCore.HWQueryCmd(0, 8196);
            int count = ImeGlobals.handWritingCore.HWCount();
            if(count > 0) {
              ImeGlobals.candidateStrings = new CoreString[count];
              for(int k = 0; k < count; k++) {
                ImeGlobals.candidateStrings[k] = new CoreString();
                ImeGlobals.handWritingCore.HWGetStr(ImeGlobals.candidateStrings[k], k, 0);
              }
            } else {
              ImeGlobals.candidateStrings = null;
            }
          } else {
            ImeGlobals.candidateStrings = null;
          }
          refreshCandidates();
          if(keymapState.pressCount == 1)
            ime.moreCandView.resetSize();
          break;
        }
        if(imeHandler.handwritingText == null && imeHandler.candidateIndex < 0) {
          if(keymapState.pressCount == 1)
            ime.moreCandView.resetSize();
          break;
        }
        synchronized(ImeGlobals.core) {
          ImeGlobals.core.PlQueryCmd(0, 42);
          imeHandler.candidateCount = ImeGlobals.core.PlCount(0);
        }
        if(ImeGlobals.isRecording)
          imeHandler.candidateCount++;
        ImeGlobals.inputMode = 1;
        refreshCandidates();
        if(keymapState.pressCount == 1)
          ime.moreCandView.resetSize();
        break;

      default:
        break;
      }
      break;

    // Key 27 keeps the expanded list open, and acts only with the list expanded or in predict
    // mode.
    case 27:
      if(keymapState.pressCount < 2 && !ImeGlobals.isPredictEnabled)
        break;
      ime.moreCandView.setKeepFlag();
      break;

    // Key 31 opens keymap popup handler 2 and resets the composer.
    case 31:
      ImeGlobals.featureFlags.incrementSecondaryShort((short)106);
      ImeGlobals.keymapPopup.setPopupHandler((byte)2);
      ImeGlobals.keymapPopup.show(ime.softKeyboard);
      imeHandler.resetAll();
      ime.candidateView.invalidate();
      break;

    case 36:
      backspace();
      break;

    case 37:
    case 68:
    case 70:
      selectMode = false;
      handleEditKey(funcKey);
      break;

    // Key 38 (space) commits a plain space unless the composition used it.
    case 38:
      if(!handleCompositionKey(funcKey)) {
        selectMode = false;
        commitText(" ");
      }
      break;

    // Key 39 (enter): unless the composition used it, the action comes from imeOptions. Values
    // outside 0 to 255 count as 0; 0, 1 and 6 send an Enter key, and other values perform that
    // editor action. Example: 3 performs action 3, while 0x10000006 becomes 0 and sends Enter.
    case 39:
      if(!handleCompositionKey(funcKey)) {
        cancelPending();
        selectMode = false;
        int options = ime.imeOptions;
        if(ImeGlobals.featureFlags.readBoolean(1815) && ImeGlobals.candidateManager != null) {
          // With feature 1815 the action in the low byte is counted for GO (2) and SEARCH (3), and
          // DONE (6) is performed on the connection.
          int action = options & 0xff;
          if(action == 2)
            ImeGlobals.candidateManager.updateFrequency((byte)6, ImeGlobals.hintText);
          else if(action == 3)
            ImeGlobals.candidateManager.updateFrequency((byte)10, ImeGlobals.hintText);
          else if(action == 6)
            ime.getCurrentInputConnection().performEditorAction(6);
        }
        if(options < 0 || options > 255)
          options = 0;
        if(options != 6 && options != 0 && options != 1) {
          inputConnection.performEditorAction(ime.imeOptions);
          break;
        }
        ime.sendDownUpKeyEvents(66);
        if(ImeGlobals.featureFlags.readBoolean(1813) && ImeService.syncTask != null)
          ImeService.syncTask.appendEvent(10, 0, 0);
      }
      break;

    case 40:
      selectMode = false;
      handleCompositionKey(funcKey);
      break;

    // Key 41 sends Tab (key 61) unless the composition used it.
    case 41:
      if(!handleCompositionKey(funcKey)) {
        selectMode = false;
        ime.sendDownUpKeyEvents(61);
        if(ImeGlobals.featureFlags.readBoolean(1813) && ImeService.syncTask != null)
          ImeService.syncTask.appendEvent(9, 0, 0);
      }
      break;

    case 42:
    case 43:
    case 44:
    case 45:
      handleEditKey(funcKey);
      break;

    case 46:
      selectMode = false;
      if(inputConnection != null)
        inputConnection.performContextMenuAction(android.R.id.paste);
      break;

    case 47:
      selectMode = false;
      if(inputConnection != null)
        inputConnection.performContextMenuAction(android.R.id.selectAll);
      break;

    // Key 48 selects all and deletes inside one batch edit, so the editor sees a single change.
    case 48:
      if(inputConnection != null) {
        inputConnection.beginBatchEdit();
        inputConnection.performContextMenuAction(android.R.id.selectAll);
        ime.sendDownUpKeyEvents(67);
        inputConnection.endBatchEdit();
      }
      selectMode = false;
      break;

    // Arrow keys 49 to 52 first finish a shown handwriting word; while the input bar is active,
    // left and right move the bar's cursor instead.
    case 49:
      if(ImeGlobals.currentWord != null && ImeGlobals.currentWord != "" && keymapState.lastGroup == 3)
        finishInput();
      sendCursorKey(19);
      break;

    case 50:
      if(ImeGlobals.currentWord != null && ImeGlobals.currentWord != "" && keymapState.lastGroup == 3)
        finishInput();
      sendCursorKey(20);
      break;

    case 51:
      if(isInputBarActive()) {
        barView.handleLeftArrow();
        break;
      }
      if(ImeGlobals.currentWord != null && ImeGlobals.currentWord.length() > 0 && keymapState.lastGroup == 3)
        finishInput();
      sendCursorKey(21);
      break;

    case 52:
      if(isInputBarActive()) {
        barView.handleRightArrow();
        break;
      }
      if(ImeGlobals.currentWord != null && ImeGlobals.currentWord != "" && keymapState.lastGroup == 3)
        finishInput();
      sendCursorKey(22);
      break;

    case 54:
      finishInput();
      break;

    // Key 61 toggles select mode.
    case 61:
      if(selectMode)
        selectMode = false;
      else
        selectMode = true;
      break;

    // Keys 62 and 63 open the system input method picker.
    case 62:
    case 63:
      finishInput();
      ((InputMethodManager)ime.getSystemService("input_method")).showInputMethodPicker();
      break;

    // Keys 72 and 78 start voice input with false and true respectively.
    case 72:
      startVoice(false);
      break;

    case 73:
      showMultimediaOrPopup();
      break;

    case 78:
      startVoice(true);
      break;

    case 110:
      if(ime.candidateView != null && ImeGlobals.isTablet)
        ime.candidateView.setNotiAni();
      break;

    case 111:
      if(ime.candidateView != null && ime.candidateView.candHandler != null)
        ime.candidateView.candHandler.resetAnimation();
      break;

    case 112:
      ImeGlobals.featureFlags.incrementSecondaryShort((short)104);
      ImeGlobals.keymapPopup.setPopupHandler((byte)9);
      ime.candidateView.invalidate();
      if(ImeGlobals.dictType == 2)
        ImeGlobals.keymapPopup.show(ime.candidateView);
      else
        ImeGlobals.keymapPopup.show(ime.softKeyboard);
      imeHandler.resetAll();
      break;

    case 113:
      ImeGlobals.featureFlags.incrementSecondaryShort((short)110);
      ActivityIntents.openScreen(ime, (byte)43, null);
      break;

    // Keys 116 and 118 remember the current keymap, announce it and request a refresh; key 116
    // also starts a pending keymap animation. The composer is reset unless the list is pressed.
    case 116:
    case 118:
      if(!keymapState.isPressed())
        imeHandler.resetAll();
      keymapState.rememberFnKey();
      if(funcKey == 116 && holdState.pendingAnimation != 0) {
        ime.softKeyboard.startKeymapAni(holdState.pendingAnimation);
        holdState.pendingAnimation = 0;
      }
      keymapState.showModeChange(ime, keymapState.keyCode);
      finishInput();
      holdState.needsRefresh = true;
      break;

    case 117:
      // Hides the keyboard for the label editor only when the keymap has labels and the list wants
      // hints.
      if(ime.softKeyboard.currentKeymap != null && ime.softKeyboard.currentKeymap.labels != null && list.shouldShowHints()) {
        keymapState.lockedFlag = true;
        ime.hideSoft(true);
      }
      break;

    case 121:
      ime.moreCandView.resetMoreEmoji();
      break;

    // Key 123 switches the symbol list in dictType 1, or selects a label and moves the candidate
    // editor to position 1 in dictType 2.
    case 123:
      switch(ImeGlobals.dictType) {
      case 1:
        ime.moreCandView.switchSymList();
        break;

      case 2:
        imeHandler.selectLabel();
        ime.candidateView.setStrings();
        ime.candidateView.setEditPos((byte)1, true);
        break;

      default:
        break;
      }
      break;

    // Key 124 releases the candidate icons, reloads the skin, flushes the config and resets the
    // cloud helper.
    case 124:
      CandidateDrawer.releaseIcons();
      ime.reloadSkin(false);
      ImeGlobals.featureFlags.flush(true);
      if(ImeGlobals.cloudHelper != null)
        ImeGlobals.cloudHelper.reset();
      break;

    case 125:
      ImeGlobals.featureFlags.incrementSecondaryShort((short)186);
      ActivityIntents.openScreen(ime, (byte)42, null);
      break;

    default:
      break;
    }
    // Keys that reach here reset the key action; the early returns above skip it.
    keyAction.reset();
    ImeGlobals.statusBytes[1] = 0;
  }

  public final void lockHintCell(int i1) {
    hintView.lockonCell(i1);
  }

  /**
   * Edit keys on the editor text. Key 37 deletes one character after the cursor when nothing is
   * selected, or removes the selection with a Backspace key (67). Keys 68 and 70 open screens 4
   * and 3 with the selected text. Keys 42 and 43 move to the start or end, keeping the other end
   * in select mode; keys 44 and 45 cut or copy a non-empty selection only.
   */
  public final void handleEditKey(int i1) {
    if(inputConnection == null)
      return;
    ExtractedText extractedtext = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
    if(extractedtext == null)
      return;
    CharSequence charsequence = extractedtext.text;
    if(charsequence == null)
      return;
    if(i1 != 37) {
      if(i1 == 68 || i1 == 70) {
        // The selection is read in order even when it is reversed: 8 to 3 passes the text from 3
        // to 8, and an empty selection passes an empty string.
        int k = extractedtext.selectionStart;
        int l = extractedtext.selectionEnd;
        CharSequence charsequence1;
        if(k == l)
          charsequence1 = "";
        else if(k > l)
          charsequence1 = charsequence.subSequence(l, k);
        else
          charsequence1 = charsequence.subSequence(k, l);
        int i2;
        if(i1 == 70)
          i2 = 3;
        else
          i2 = 4;
        ActivityIntents.openScreen(ime, (byte)i2, charsequence1.toString());
        return;
      }
      switch(i1) {
      case 42:
        if(charsequence != null) {
          int k1;
          if(selectMode)
            k1 = extractedtext.selectionEnd;
          else
            k1 = 0;
          inputConnection.setSelection(0, k1);
          return;
        }
        break;

      case 43:
        if(charsequence != null) {
          int j1 = charsequence.length();
          int k1;
          if(selectMode)
            k1 = extractedtext.selectionStart;
          else
            k1 = j1;
          inputConnection.setSelection(k1, j1);
          return;
        }
        break;

      case 44:
        if(extractedtext.selectionEnd != extractedtext.selectionStart) {
          selectMode = false;
          inputConnection.performContextMenuAction(android.R.id.cut);
          return;
        }
        break;

      case 45:
        if(extractedtext.selectionEnd != extractedtext.selectionStart) {
          inputConnection.performContextMenuAction(android.R.id.copy);
          selectMode = false;
          return;
        }
        break;

      default:
        return;
      }
    } else {
      if(extractedtext.selectionEnd == extractedtext.selectionStart) {
        inputConnection.deleteSurroundingText(0, 1);
        return;
      }
      ime.sendDownUpKeyEvents(67);
    }
  }

  /**
   * Restores case, the last function keymap and the saved mode from one of three byte groups: 157,
   * 158 and 156 when locked, 161, 162 and 160 normally, and 165, 166 and 164 for dictType 2 or the
   * screen layer. It then adapts them to the editor's input type. Theme 1 turns caps on in
   * landscape and off in portrait.
   */
  public final void initInputType(int i1) {
    ConfigStore featureFlags;
    int modeKey;
    if(ImeGlobals.dictType != 2 && !ImeService.screenLayerEnabled) {
      if(ImeGlobals.isLocked) {
        keymapState.capsState = ImeGlobals.featureFlags.readByte(157);
        keymapState.lastFnKey = ImeGlobals.featureFlags.readByte(158);
        featureFlags = ImeGlobals.featureFlags;
        modeKey = 156;
      } else {
        keymapState.capsState = ImeGlobals.featureFlags.readByte(161);
        keymapState.lastFnKey = ImeGlobals.featureFlags.readByte(162);
        featureFlags = ImeGlobals.featureFlags;
        modeKey = 160;
      }
    } else {
      keymapState.capsState = ImeGlobals.featureFlags.readByte(165);
      keymapState.lastFnKey = ImeGlobals.featureFlags.readByte(166);
      featureFlags = ImeGlobals.featureFlags;
      modeKey = 164;
    }
    byte savedMode = featureFlags.readByte(modeKey);
    ImeHelper.prepareKeys(keymapState.keyCode);
    byte themeIndex = ImeGlobals.themeIndex;
    if(themeIndex == 1) {
      if(!ImeGlobals.isLandscape) {
        ImeGlobals.configFlags[3] = false;
        keymapState.capsState = 0;
      } else {
        keymapState.capsState = 1;
        ImeGlobals.configFlags[3] = true;
      }
    } else {
      ImeGlobals.configFlags[3] = keymapState.capsState == 1;
    }
    // Field flags start cleared: 46, 40, 43 and 28 off, 41 on, keyboard type 0 and pasting off;
    // the input type then sets the ones that apply.
    keymapState.pressCount = 0;
    ImeGlobals.configFlags[46] = false;
    ImeGlobals.configFlags[40] = false;
    ImeGlobals.configFlags[43] = false;
    ImeGlobals.configFlags[28] = false;
    ImeGlobals.configFlags[41] = true;
    ImeGlobals.keyboardType = 0;
    ImeGlobals.isPasting = false;
    keymapActive = false;
    // The low 4 bits are the input class: 2, 3 and 4 (number, phone, date and time) select keymap
    // 49 and set flag 43.
    switch(i1 & 0xf) {
    case 2:
    case 3:
    case 4:
      keymapState.changeKey((byte)49);
      ImeGlobals.configFlags[43] = true;
      break;

    default:
      // Variation bits (mask 0xff0): 16 (URI) sets flag 46, 32 (email) sets flag 40, and 128, 144
      // and 224 (the password variations) set flag 28. Each of them resets case and clears flag
      // 41.
      int variation = i1 & 0xff0;
      if(variation == 16) {
        ImeGlobals.configFlags[46] = true;
        keymapState.setCaseMode((byte)0);
        ImeGlobals.configFlags[41] = false;
      } else if(variation == 32) {
        ImeGlobals.configFlags[40] = true;
        keymapState.setCaseMode((byte)0);
        ImeGlobals.configFlags[41] = false;
        if(ImeGlobals.themeIndex == 1) {
          if(ImeGlobals.isLandscape) {
            keymapState.capsState = 1;
            ImeGlobals.configFlags[3] = true;
          } else {
            ImeGlobals.configFlags[3] = false;
            keymapState.capsState = 0;
          }
        }
      } else if(variation == 128 || variation == 144 || variation == 224) {
        ImeGlobals.configFlags[28] = true;
        keymapState.setCaseMode((byte)0);
        ImeGlobals.configFlags[41] = false;
        if(ImeGlobals.themeIndex == 1) {
          if(ImeGlobals.isLandscape) {
            keymapState.capsState = 1;
            ImeGlobals.configFlags[3] = true;
          } else {
            ImeGlobals.configFlags[3] = false;
            keymapState.capsState = 0;
          }
        }
      } else {
        // Other variations restore the keymap: saved mode 16 resets case, and any other value
        // selects lastFnKey. Variation 1904 sets keyboard type 2 with pasting, and 3840 keyboard
        // type 1.
        if(savedMode == 16)
          keymapState.setCaseMode((byte)0);
        else
          keymapState.changeKey(keymapState.lastFnKey);
        keymapActive = true;
        if(variation == 1904) {
          ImeGlobals.configFlags[41] = false;
          ImeGlobals.keyboardType = 2;
          ImeGlobals.isPasting = true;
        } else if(variation == 3840) {
          ImeGlobals.configFlags[41] = false;
          ImeGlobals.keyboardType = 1;
        }
      }
      // Password fields turn caps off, except on theme 1 in landscape.
      if(ImeGlobals.configFlags[28]) {
        keymapState.capsState = 0;
        ImeGlobals.configFlags[3] = false;
        if(ImeGlobals.themeIndex == 1 && ImeGlobals.isLandscape) {
          keymapState.capsState = 1;
          ImeGlobals.configFlags[3] = true;
        }
        break;
      }
      ImeGlobals.configFlags[3] = keymapState.capsState == 1;
      if(ImeGlobals.themeIndex == 1 && ImeGlobals.isLandscape) {
        keymapState.capsState = 1;
        ImeGlobals.configFlags[3] = true;
      }
      break;
    }
    // On a group-48 keymap the keymap to return to is remembered, 17 when the saved mode was 16;
    // the mode change is announced only when keymap 49 is active.
    if(keymapState.keyGroup == 48) {
      if(savedMode == 16)
        keymapState.prevKeyCode = 17;
      else
        keymapState.prevKeyCode = keymapState.lastFnKey;
      if(keymapState.keyCode != 49)
        return;
    }
    keymapState.showModeChange(ime, keymapState.keyCode);
  }

  public final void sendCandidateKey(int i1) {
    ime.candidateView.onKeyDown(i1, null);
  }

  /**
   * Closes every popup and dialog this controller owns and the service's list dialog, and drops
   * the dialog helper so it is created again next time. The composer and the theme ornament are
   * reset too.
   */
  public final void closeDialog() {
    if(ImeGlobals.keymapPopup != null)
      ImeGlobals.keymapPopup.dismiss();
    if(dialogHelper != null) {
      dialogHelper.close();
      dialogHelper = null;
    }
    if(contactPicker != null)
      contactPicker.close();
    if(alertDialog != null) {
      alertDialog.dismiss();
      alertDialog = null;
    }
    ime.moreCandView.closeDialog();
    imeHandler.reset();
    dismissThemeOrn();
  }

  /**
   * Commits or inspects a pick and returns its split info. With the second argument true, the
   * handwriting engine commits the pick, logging it under feature 1822, and returns its split
   * positions; without a handwriting engine the result is null. With it false, the input engine's
   * match info is read under its lock.
   */
  public final int[] queryCandidates(int i1, boolean flag) {
    boolean apply = true;
    int ai[];
    if(flag) {
      if(ime.softKeyboard != null && ime.softKeyboard.handWritingPainter != null)
        ime.softKeyboard.handWritingPainter.resetBuffers(true);
      if(ImeGlobals.handWritingCore != null) {
        if(ImeGlobals.featureFlags.readBoolean(1822) && ImeGlobals.editorHelper != null && i1 >= 0)
          ImeGlobals.editorHelper.append(i1);
        ai = ImeGlobals.handWritingCore.HWQueryCommit(i1);
        // Handwriting splits are not applied when fewer than 2 values come back or the engine
        // still has candidates.
        if(ai == null || ai.length < 2 || ImeGlobals.handWritingCore.HWCount() > 0)
          apply = false;
      } else {
        ai = null;
      }
    } else if(ImeGlobals.core != null) {
      synchronized(ImeGlobals.core) {
        ai = ImeGlobals.core.PlMatchInfo(i1);
      }
    } else {
      ai = null;
    }
    // The composer stores the split info as symbol input.
    if(apply)
      imeHandler.setSymbolInput(ai, flag);
    return ai;
  }

  /**
   * Shows a menu dialog for setting 11, 12 or 13 with its title, while other values get no title;
   * the window token and type 1003 are set as in showInputTypeDialog.
   */
  public void showMenuDialog(byte byte0) {
    MenuDialogLayout menudialogview = new MenuDialogLayout(ime);
    menudialogview.init(byte0);
    AlertDialog.Builder builder = new AlertDialog.Builder(ime);
    switch(byte0) {
    case 11:
      builder.setTitle(R.string.menu_key_volume);
      break;

    case 12:
      builder.setTitle(R.string.menu_vibrate);
      break;

    case 13:
      builder.setTitle(R.string.menu_cand_word_size);
      break;

    default:
      break;
    }
    builder.setView(menudialogview);
    builder.setPositiveButton(R.string.btn_confirm_ok, menudialogview);
    alertDialog = builder.create();
    Window window = alertDialog.getWindow();
    WindowManager.LayoutParams layoutparams = window.getAttributes();
    layoutparams.token = ImeGlobals.dictType == 2 ? ime.candidateView.getWindowToken() : ime.softKeyboard.getWindowToken();
    layoutparams.type = 1003;
    window.setAttributes(layoutparams);
    alertDialog.show();
  }

  /**
   * True only when flag 45 is on, the composer is in symbol mode and the input bar view exists and
   * is showing the bar.
   */
  public final boolean isInputBarActive() {
    return ImeGlobals.configFlags[45] && imeHandler.symbolMode && barView != null && barView.isInputBarShowing();
  }

  public final void handleClearKey() {
    selectMode = false;
    handleCompositionKey(40);
  }

  /**
   * Finalizes a pending single-character composition (state above 0): finishComposition commits
   * the composing text, any key cycle is forgotten, the runner is called with -1, and with flag 1
   * set the case is reset.
   */
  public final void cancelPending() {
    if(composingState > 0) {
      composingState = 0;
      finishComposition();
      if(cycleKey > 0) {
        cycleKey = 0;
        cycleIndex = 0;
        cycleCount = 0;
      }
      ime.startRunner(-1);
      if(ImeGlobals.configFlags[1])
        resetCase();
    }
  }

  /**
   * Forgets the cycling key and position; cycleCount is kept until a new key starts cycling.
   */
  public final void resetCycle() {
    cycleKey = 0;
    cycleIndex = 0;
  }

  public final void setHandwritingState() {
    ime.softKeyboard.setHWStat();
  }

  /**
   * Closes the expanded list and clears the refresh flags. In input-bar mode the bar stays during
   * a composition and is dismissed otherwise, and outside that mode it is dismissed. Cached
   * statistics and bitmaps are cleared.
   */
  public final void dismissCandidates() {
    ime.moreCandView.dismiss();
    holdState.refreshFlags = 0;
    if(holdState.inputBarMode) {
      if(barView != null) {
        if(ImeGlobals.configFlags[4])
          setInputBarVisible();
        else
          barView.dismissInputBar();
      }
    } else if(barView != null) {
      barView.dismissInputBar();
    }
    if(ImeGlobals.statHelper != null)
      ImeGlobals.statHelper.reset();
    if(ImeGlobals.syncHelper != null)
      ImeGlobals.syncHelper.clearBitmapCache();
  }

  public final void dismissHintIfOn() {
    if(hintView != null && hintView.isOn())
      dismissHint();
  }

  public final void dismissHint() {
    holdState.barShowing = false;
    hintVisible = false;
    if(hintView != null)
      hintView.dismiss();
  }

  /**
   * The ornament is dismissed only for skin style 3 with a positive frame count.
   */
  public final void dismissThemeOrn() {
    if(SkinTheme.skinStyle == 3 && SkinTheme.settings.frameCount > 0 && themeOrnView != null)
      themeOrnView.dismiss();
  }

  /**
   * Shows the status bar icon for the keymap, except in dictType 1. Each main mode has its own
   * icon, and English (17) picks one by caps state and flags 1 and 2. statusIconId prevents
   * setting the same icon twice.
   */
  public final void updateStatusIcon() {
    if(ImeGlobals.dictType == 1)
      return;
    byte keyCode = keymapState.keyCode;
    int i1;
    if(keyCode != 17) {
      switch(keyCode) {
      case 33:
        i1 = R.drawable.status_icon_1;
        break;

      case 34:
        i1 = R.drawable.status_icon_2;
        break;

      case 35:
        if(ImeGlobals.wubiAltMode) {
          i1 = R.drawable.status_icon_3;
          break;
        }
        i1 = R.drawable.status_icon_4;
        break;

      case 38:
        i1 = R.drawable.status_icon_5;
        break;

      case 39:
        i1 = R.drawable.status_icon_7;
        break;

      default:
        i1 = R.drawable.status_icon_8;
        break;
      }
    } else if(keymapState.capsState == 1) {
      if(ImeGlobals.configFlags[1])
        i1 = R.drawable.status_icon_9;
      else if(ImeGlobals.configFlags[2])
        i1 = R.drawable.status_icon_10;
      else
        i1 = R.drawable.status_icon_11;
    } else if(ImeGlobals.configFlags[1]) {
      i1 = R.drawable.status_icon_12;
    } else if(ImeGlobals.configFlags[2]) {
      i1 = R.drawable.status_icon_14;
    } else {
      i1 = R.drawable.status_icon_13;
    }
    if(i1 == 0) {
      ime.hideStatusIcon();
      i1 = 0;
    } else {
      if(statusIconId == i1)
        return;
      ime.showStatusIcon(i1);
    }
    statusIconId = i1;
  }

  /**
   * An open keymap popup is dismissed first and nothing else happens. Otherwise the update prompt
   * may open; if it does not, input is finished during a composition or while candidates are
   * loaded, and the keyboard is hidden.
   */
  public final void hideKeyboard() {
    boolean dismissed;
    if(ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing()) {
      ImeGlobals.keymapPopup.dismiss();
      dismissed = true;
    } else {
      dismissed = false;
    }
    if(!dismissed && !tryShowUpdatePrompt()) {
      if(ImeGlobals.configFlags[4] || ImeGlobals.isDictLoaded)
        finishInput();
      ime.hideSoft(true);
    }
  }

  public final void createInputBar() {
    if(barView == null)
      barView = new InputBarView(ime);
  }

  public final void dismissInputBar() {
    if(barView != null)
      barView.dismissInputBar();
  }

  /**
   * Posts the association popup to run on the list view when the list has press count 1, and on
   * the soft keyboard otherwise. The list's last touch time gets the low 24 bits of the
   * millisecond clock.
   */
  public final void postAssociate() {
    if(associationPopup != null) {
      associationPopup.pendingUpdate = true;
      if(keymapState.pressCount == 1) {
        ime.moreCandView.post(associationPopup);
        ime.moreCandView.iLastTouchTime = (int)(System.currentTimeMillis() & 0xffffffL);
        return;
      }
      ime.softKeyboard.post(associationPopup);
    }
  }

  public final void showPopupMenu() {
    if(!ImeGlobals.keymapPopup.isShowing()) {
      ImeGlobals.keymapPopup.setPopupHandler((byte)3);
      Rect rect = null;
      // The bubble's arrow points at the candidate bar's launch button, the rect the other
      // popups anchor to as well.
      if(holdState.hasCandidates && ime.candidateView != null) {
        rect = ime.candidateView.getFLaunchRect();
      }
      ((KeymapBubblePopup)ImeGlobals.keymapPopup.popupHandler).setAnchorRect(rect);
      ImeGlobals.keymapPopup.show(ime.softKeyboard);
    }
  }

  /**
   * Deletes one character backward, from the composition or from the editor.
   */
  public final void backspace() {
    // The pending length drops with the deleted character unless association mode is on.
    if(!ImeGlobals.configFlags[9])
      imeHandler.onDelete();
    selectMode = false;
    ImeGlobals.featureFlags.incrementByteSaturating(1910);
    // If the composition did not consume the backspace, a Delete key event (67) goes to the
    // editor, logged with the cursor position under feature 1813, and the cursor timer is started.
    if(!handleCompositionKey(36)) {
      if(ImeGlobals.featureFlags.readBoolean(1813) && ImeService.syncTask != null)
        ImeService.syncTask.appendEvent(8, getSelectionStart(), 0);
      ime.sendDownUpKeyEvents(67);
      ime.startCursorTimer(1);
    }
  }

  /**
   * An active handwriting drawer (flag 39) finalizes its own composing text; otherwise the
   * editor's composing span is finished.
   */
  public final void finishComposition() {
    if(ImeGlobals.configFlags[39] && ime != null && ime.softKeyboard != null && ime.softKeyboard.handwritingDrawer != null) {
      ime.softKeyboard.handwritingDrawer.finalizeComposing();
      return;
    }
    if(inputConnection != null)
      inputConnection.finishComposingText();
  }

  /**
   * Reads the engine's shown pinyin of the current input into queryText, which the soft
   * keyboard's pinyin mask is built from. The composer's own shown lengths are left alone.
   */
  public final void updatePyText() {
    if(keymapState.keyCode != 33 || imeHandler.inputLength <= 0)
      return;
    synchronized(ImeGlobals.core) {
      // A new 64-byte buffer is passed to the engine for each read.
      queryText = ImeGlobals.core.PlGetShow(0, new byte[64]);
    }
  }

  /**
   * Recomputes the composing and candidate flags from the composer and pushes candidates and
   * composing text to the views. Flag 4 is true when there is a current character or composed
   * text, and flags 11 and 10 then say whether it is complete.
   */
  public final void refreshCandidates() {
    imeHandler.updateSmartMode();
    ImeGlobals.configFlags[4] = imeHandler.getCurrentChar() != null;
    if(!ImeGlobals.configFlags[4])
      ImeGlobals.configFlags[4] = imeHandler.getComposedText(false).length() > 0;
    boolean composing = ImeGlobals.configFlags[4];
    String labels[] = null;
    if(composing) {
      ImeGlobals.configFlags[11] = imeHandler.isComplete(false);
      ImeGlobals.configFlags[10] = !ImeGlobals.configFlags[11];
      imeHandler.dirty = true;
      imeHandler.composingText = queryText;
      // isDictLoaded ends up true during a composition, with candidates outside symbol mode 6, in
      // predict mode, or for a handwriting word on keyboards of kind 1 or more, and it is false
      // without a candidate area.
      ImeGlobals.isDictLoaded = true;
    } else {
      ImeGlobals.configFlags[10] = false;
      ImeGlobals.configFlags[11] = ImeGlobals.configFlags[39];
      imeHandler.composingText = null;
      ImeGlobals.isDictLoaded = imeHandler.candidateCount > 0 && imeHandler.inputMode != 6;
    }
    if(!ImeGlobals.isDictLoaded) {
      if(ImeGlobals.isPredictEnabled)
        ImeGlobals.isDictLoaded = true;
      else if(keymapState.keyboardKind > 0)
        ImeGlobals.isDictLoaded = ImeGlobals.isVibrateOn;
    }
    ImeGlobals.isDictLoaded &= holdState.hasCandidates;
    switch(ImeGlobals.dictType) {
    case 1:
      if(keymapState.isPressed()) {
        if(ime.moreCandView.isShowing())
          ime.moreCandView.setListItems(imeHandler.candidateLabels);
        ime.candidateView.setEditPos((byte)2, true);
        break;
      }
      ime.softKeyboard.setListItems(imeHandler.candidateLabels);
      ime.candidateView.setEditPos((byte)2, true);
      break;

    case 2:
      if(ImeGlobals.isPredictEnabled) {
        labels = imeHandler.candidateLabels;
      } else if(ImeGlobals.themeIndex == 1) {
        ime.candidateView.setListItems(imeHandler.candidateLabels);
        if(list != null)
          list.setSelectedIndex(ImeGlobals.selectionStart - 1);
        if(ImeGlobals.configFlags[4]) {
          if(imeHandler.hasLabels() || ImeGlobals.isDictLoaded) {
            if(CandidateView.mode == 1) {
              ime.candidateView.setEditPos((byte)1, true);
              break;
            }
            ime.candidateView.setEditPos((byte)3, true);
            break;
          }
        } else if(ImeGlobals.isDictLoaded) {
          ime.candidateView.setEditPos((byte)3, true);
          break;
        }
        ime.candidateView.setEditPos((byte)0, true);
        break;
      }
      ime.candidateView.setListItems(labels);
      ime.candidateView.setEditPos((byte)2, true);
      break;

    default:
      break;
    }
    if(!ImeGlobals.configFlags[4] && !ImeGlobals.isDictLoaded) {
      ime.changeCandState(false);
    } else {
      ime.changeCandState(true);
      if(keymapState.lastGroup == 3) {
        if(ImeGlobals.isVibrateOn)
          setComposition(ImeGlobals.currentWord);
      } else if(ImeGlobals.configFlags[4]) {
        if(holdState.inputBarMode) {
          // In input-bar mode the bar is shown unless the action is function key 4 (983040 + 4 =
          // 983044), or refresh flags are pending without bit 2.
          if(keyAction.code != 983044 && (holdState.refreshFlags == 0 || (holdState.refreshFlags & 2) != 0))
            setInputBarVisible();
        } else {
          setComposition(imeHandler.getComposedText(false));
        }
      }
    }
    // With candidates loaded outside group 48 and no list pressed, the candidate strings are set
    // and the method ends; otherwise a cycling key is clicked again.
    if(ImeGlobals.isDictLoaded && keymapState.keyGroup != 48 && !keymapState.isPressed()) {
      ime.candidateView.setStrings();
      return;
    }
    if(keymapState.slidingFlag && cycleKey > 0 && touchKey.index == 0) {
      // Setting the index to cycleCount makes the next repeated tap wrap to the first character:
      // with 3 characters, 3 goes to 4 and wraps to 0.
      cycleIndex = (byte)cycleCount;
      ime.softKeyboard.reclick();
    }
  }

  /**
   * The input offset is the view width, plus the popup width outside dictType 2.
   */
  public final int getInputOffset() {
    if(ImeGlobals.dictType == 2)
      return ImeGlobals.viewWidth;
    return ImeGlobals.popupWidth + ImeGlobals.viewWidth;
  }

  public final View getCurrentView() {
    if(ime != null) {
      if(ImeGlobals.dictType == 2)
        return ime.candidateView;
      return ime.softKeyboard;
    }
    return null;
  }

  /**
   * Also sets touchSlop to 0.
   */
  public final void setInputBarInvisible() {
    if(barView != null)
      barView.setInvisiable4InputBar();
    ImeGlobals.touchSlop = 0;
  }

  public final void setInputBarVisible() {
    // In dictType 1 the bar is shown only with a positive popup width.
    if(ImeGlobals.dictType == 1 && ImeGlobals.popupWidth <= 0)
      return;
    barView.setVisiableAndShowInputBar();
  }

  /**
   * Ends all composition and candidate display and returns the shared state to idle. The composing
   * text is cleared before the composer is reset, and handwriting is committed while isVibrateOn
   * is still set. finishComposing(4) may call back in here once; it clears isPredictEnabled before
   * doing so, so the nested call goes no further.
   */
  public final void finishInput() {
    if(ime.softKeyboard.handwritingDrawer != null && ImeGlobals.configFlags[38] && !ImeGlobals.configFlags[39])
      ime.softKeyboard.handwritingDrawer.dismiss();
    if(keyRecorder != null)
      keyRecorder.reset();
    imeHandler.clearInputCodes();
    ImeGlobals.configFlags[4] = false;
    ImeGlobals.configFlags[10] = false;
    ImeGlobals.configFlags[11] = ImeGlobals.configFlags[39];
    // The editor's composing text is cleared only outside input-bar mode and when a query was
    // shown.
    if(!holdState.inputBarMode && queryText != null)
      setComposition(null);
    queryText = null;
    imeHandler.reset();
    imeHandler.candidateCount = 0;
    ImeGlobals.inputMode = 0;
    dismissAssociation(true);
    if(holdState.hasCandidates)
      ime.candidateView.setStrings();
    switch(ImeGlobals.dictType) {
    case 1:
      if(ime.moreCandView.isShowing()) {
        ime.moreCandView.setListItems(null);
        ime.candidateView.setEditPos((byte)0, true);
        break;
      }
      ime.softKeyboard.setListItems(null);
      ime.candidateView.setEditPos((byte)0, true);
      break;

    case 2:
      ime.candidateView.setListItems(null);
      ime.candidateView.setEditPos((byte)0, true);
      break;

    default:
      break;
    }
    // With flag 1 set the case is reset, in dictType 2 through ime.handleShiftStat().
    if(ImeGlobals.configFlags[1]) {
      if(ImeGlobals.dictType == 2)
        ime.handleShiftStat();
      else
        resetCase();
    }
    keymapState.applyCaseState(this);
    ime.changeCandState(false);
    // Handwriting candidates leave a composing span, which is finished here.
    if(ImeGlobals.candidateStrings != null) {
      finishComposition();
      ImeGlobals.candidateStrings = null;
    }
    if(ImeGlobals.isVibrateOn)
      clearHandwriting();
    ImeGlobals.currentWord = null;
    ImeGlobals.pendingWord = null;
    ImeGlobals.isVibrateOn = false;
    ImeGlobals.isDictLoaded = false;
    pendingHint = null;
    commitAll = false;
    ImeGlobals.isRecording = false;
    imeHandler.handwritingText = null;
    imeHandler.candidateIndex = -1;
    imeHandler.setLabels(null);
    ImeGlobals.candidateString.value = null;
    // dictType 1 clears the pinyin mask and closes a pressed list; dictType 2 closes predict mode.
    switch(ImeGlobals.dictType) {
    case 1:
      ime.softKeyboard.adjustPyMask(null);
      if(keymapState.isPressed()) {
        KeymapState.hotLetterLoaded = false;
        finishComposing(4);
      }
      break;

    case 2:
      if(ImeGlobals.isPredictEnabled)
        finishComposing(4);
      break;

    default:
      break;
    }
    ImeGlobals.isPredictEnabled = false;
    ImeGlobals.configFlags[9] = false;
    keymapState.lastGroup = 0;
    imeHandler.updateSmartMode();
  }

  /**
   * Returns 2 in a chatting field and 1 in any other field.
   */
  public final byte getInputKind() {
    if(isChatting())
      return 2;
    return 1;
  }

  /**
   * Detects a chat field. The candidate manager must classify the hint text as type 5, the input
   * type must be exactly 0x2c041, and flags 46, 28, 40, 21, 23 and 17 must all be off. The top
   * running task's activity must also have a fixed chatting class name.
   */
  public final boolean isChatting() {
    int appType = ImeGlobals.candidateManager.recordWord(ImeGlobals.hintText);
    boolean flag = false;
    if(appType != 5)
      return false;
    if(ime.inputType != 0x2c041)
      return false;
    if(!ImeGlobals.configFlags[46] && !ImeGlobals.configFlags[28] && !ImeGlobals.configFlags[40] && !ImeGlobals.configFlags[21] && !ImeGlobals.configFlags[23]) {
      if(ImeGlobals.configFlags[17])
        return false;
      List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager)ime.getSystemService("activity")).getRunningTasks(1);
      if(runningTasks != null && runningTasks.size() > 0)
        flag = runningTasks.get(0).topActivity.getShortClassName().equals(".ui.chatting.ChattingUI");
    }
    return flag;
  }

  /**
   * Resizes the hand view only for keyboard kind 4.
   */
  public void refreshHandView() {
    if(keymapState != null && ime != null && ime.softKeyboard != null && keymapState.keyboardKind == 4)
      ime.softKeyboard.resizeHandView();
  }

  /**
   * Forgets the key cycle and the shown status icon, so the next updateStatusIcon sets the icon
   * again.
   */
  public final void reset() {
    resetCycle();
    statusIconId = 0;
  }

  /**
   * Shares the list with the candidate view.
   */
  public final void setSublist(CandidateList candidatelist) {
    list = candidatelist;
    ime.candidateView.setSublist(candidatelist);
  }

  /**
   * Per-cycle driver. dictType 1 dispatches a pending key action, or updates the touch hint when
   * there is none, then updates the list or the keyboard; dictType 2 only dispatches and refreshes
   * the status icon. The candidate view is then updated if there is a candidate area, or a pressed
   * list in hold mode 2.
   */
  public final void update() {
    switch(ImeGlobals.dictType) {
    case 1:
      if(keyAction.code == 0)
        updateHintWithSliding();
      else
        dispatchKeyAction();
      if(ime.moreCandView.isShowing()) {
        ime.moreCandView.update();
        break;
      }
      ime.softKeyboard.update();
      break;

    case 2:
      if(keyAction.code != 0) {
        dispatchKeyAction();
        updateStatusIcon();
      }
      break;

    default:
      break;
    }
    if(holdState.hasCandidates || keymapState.isPressed() && holdState.mode == 2)
      ime.candidateView.update();
    // With no refresh pending (needsRefresh off and bit 0x10 clear), the input bar and the hint
    // are updated directly: a dirty hint is moved into place when visible, or its area is redrawn
    // after 127 ms. With a refresh pending, bit 0x10 is cleared and the runner started with 0.
    if(!holdState.needsRefresh && (holdState.refreshFlags & 0x10) == 0) {
      if(holdState.inputBarMode) {
        if(imeHandler.dirty && barView != null && barView.isInputBarShowing() && ime.softKeyboard.getWindowToken() != null)
          barView.invalidate();
      } else if(barView != null) {
        barView.dismissInputBar();
      }
      if(hintDirty) {
        hintDirty = false;
        if(hintVisible) {
          hintView.updateWin(ime.softKeyboard, hintX, hintY);
          return;
        }
        hintView.postInvalidateDelayed(127L, 0, 0, hintView.popupWidth, hintView.popupHeight);
      }
      return;
    }
    holdState.refreshFlags &= ~0x10;
    ime.startRunner(0);
  }
}
