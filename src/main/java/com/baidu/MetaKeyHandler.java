/*
 * Handles hardware key presses while tracking Shift in keyState and Alt/Sym in keyFlags. Each
 * modifier press steps its counter 0, 1, 2 and then clears it. The value 3 is set when the event
 * itself reports the modifier held, and the value 1 is cleared after the next key. onKeyAction
 * first asks the key map store for a mapped code, then falls back to the event's Unicode
 * character. It special-cases space, Enter, Delete and the modifier keys, then normalizes
 * switching codes by key group. The return value tells whether inputStatus was filled.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.KeyboardState;
import com.baidu.input.ime.inputtype.InputTypeManager;
import com.baidu.input.pub.ImeGlobals;

public final class MetaKeyHandler extends BaseKeyHandler {
	public MetaKeyHandler(ImeService service) {
		super(service);
	}

	/**
	 * Also clears Shift in the input connection, so the editor stops applying it.
	 */
	private final void clearShiftState() {
		keyState = 0;
		if (editor.inputConnection != null)
			editor.inputConnection
					.clearMetaKeyStates(KeyEvent.META_SHIFT_ON
							| KeyEvent.META_SHIFT_LEFT_ON
							| KeyEvent.META_SHIFT_RIGHT_ON);
	}

	private final void clearAltState() {
		keyFlags = 0;
		if (editor.inputConnection != null)
			editor.inputConnection.clearMetaKeyStates(KeyEvent.META_ALT_ON
					| KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON);
	}

	@Override
	final protected boolean handleKeyFallback(KeyEvent event) {
		// With no mapped key, a new KeyRegion holds the alt variant of the character; false
		// leaves the event unhandled.
		if (currentKey == null) {
			currentKey = new KeyRegion();
			currentKey.codeValue = event.getUnicodeChar(KeyEvent.META_ALT_ON);
		}
		return false;
	}

	@Override
	final protected boolean onKeyAction(int keyCode, KeyEvent event) {
		boolean altOn;
		// Alt is not treated as active for the Alt and Sym keys themselves; their press is counted
		// below instead.
		if (keyCode != KeyEvent.KEYCODE_ALT_LEFT
				&& keyCode != KeyEvent.KEYCODE_ALT_RIGHT
				&& keyCode != KeyEvent.KEYCODE_SYM) {
			if (event.isAltPressed() || event.isSymPressed()) {
				keyFlags = 3;
				altOn = true;
			} else
				altOn = keyFlags > 0;
		} else
			altOn = false;

		boolean shiftOn;
		if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT
				&& keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
			if (event.isShiftPressed()) {
				keyState = 3;
				shiftOn = true;
			} else
				shiftOn = keyState > 0;
		} else
			shiftOn = false;

		// isAlt is the return value and marks that inputStatus gets written.
		int index = 0, altCode = 0;
		boolean isAlt = false;

		if (keyMapStore.isReady())
			index = keyMapStore.lookupKeyCode(keyCode, keyState, keyFlags);

		// A zero lookup means no mapping, so the status is reset and the event's own character is
		// used below.
		if (index == '\0')
			inputStatus.reset();
		else {
			isAlt = true;
			// Counter value 1 holds for one key only, so a mapped key consumes it.
			if (keyFlags == 1)
				clearAltState();
			if (keyState == 1)
				clearShiftState();

			// Layout 34 also fetches the alt code; with config flag 4 clear, an alt code of 39
			// becomes the index. In other layouts, a mapping equal to the event's own character is
			// dropped to 0.
			if (keyMap.keyCode == 34) {
				altCode = keyMapStore.lookupAltCode(index);
				if (!ImeGlobals.configFlags[4] && altCode == 39)
					index = 39;
			} else if (event.getUnicodeChar(0) == index)
				index = 0;
		}

		int caps = 0;
		if (index == '\0') {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_SYM:
				// From 0 or 1 the count steps up; from 2 the press clears Alt. The modifier press
				// itself is not consumed.
				if (keyFlags < 2)
					++keyFlags;
				else
					clearAltState();
				return false;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				// With prediction on, Shift is never counted and the key goes to the candidate
				// view.
				if (ImeGlobals.isPredictEnabled) {
					clearShiftState();
					editor.sendCandidateKey(keyCode);
					return false;
				}

				// a shift press that does not come from the locked state
				boolean trigger = keyState != 3;

				if (keyState < 2)
					++keyState;
				else
					clearShiftState();

				// Only groups 32 and 16 react to a fresh Shift press, and each requires config
				// flag 4.
				switch (keyMap.keyGroup) {
				case 32:
					if (!ImeGlobals.configFlags[4] || !trigger)
						return false;
					clearShiftState();
					inputStatus.code = 983066;
					ImeGlobals.updateConfig(!ImeGlobals.configFlags[5],
							keyMap.isSpaceMode());
					break;
				case 16:
					if (!ImeGlobals.configFlags[4]) {
						syncKeyMap();
						return false;
					}
					if (!trigger)
						return false;
					syncKeyMap();
					editor.commitText(null);
					break;
				default:
					return false;
				}
				editor.update();
				return false;
			case KeyEvent.KEYCODE_ENTER:
				// Enter falls through to Delete's case, so both are consumed; Delete keeps index
				// 0.
				index = 983079;
			case KeyEvent.KEYCODE_DEL:
				isAlt = true;
				caps = 0;
				break;
			default:
				int unicodeChar;
				// Shift wins over Alt when both are active.
				if (shiftOn)
					unicodeChar = event.getUnicodeChar(KeyEvent.META_SHIFT_ON);
				else if (altOn)
					unicodeChar = event.getUnicodeChar(KeyEvent.META_ALT_ON);
				else
					unicodeChar = event.getUnicodeChar();

				if (unicodeChar != 0) {
					// Space and one special character map to fixed codes, and caps is cleared.
					if (unicodeChar == ' ') {
						index = 983078;
						caps = 0;
					} else if (unicodeChar == 61185) {
						index = 983081;
						caps = 0;
					} else {
						// Uppercase is folded to lowercase with caps set; for example, 'Q' (81)
						// becomes 'q' (113) with caps 1.
						if (unicodeChar >= 'A' && unicodeChar <= 'Z') {
							unicodeChar += 0x20;
							caps = 1;
						} else {
							// A non-letter typed under one-shot Shift with nothing composed clears
							// Shift first.
							if ((unicodeChar < 'a' || unicodeChar > 'z')
									&& keyState == 1
									&& inputMode.inputLength == 0) {
								clearShiftState();
								syncKeyMap();
							}
							caps = 0;
						}

						// In group 16 the key map is re-synced when the shift counter no longer
						// matches the phrase type, or when Shift is held.
						if (keyMap.keyGroup == 16) {
							if (keyMap.capsState == 0) {
								if (keyState == 1)
									clearShiftState();
								if (keyState != ImeGlobals.phraseType)
									syncKeyMap();
							} else if (keyState == 3) {
								if (inputMode.getShowText() != null) {
									if (ImeGlobals.phraseType == 1) {
										keyState = 2;
										syncKeyMap();
									}
								} else
									syncKeyMap();
							}
						}
						index = unicodeChar;
					}
					isAlt = true;
					break;
				}
				// A key with no character leaves caps 0 and, unless mapped earlier, is not
				// consumed.
				caps = 0;
				break;
			}

			// Both one-shot counters are spent after a key that reaches the fallback path.
			if (keyFlags == 1)
				clearAltState();
			if (keyState == 1)
				clearShiftState();
		}

		if (isAlt) {
			// These codes become a layout switch in group 32. The target m comes from the current
			// layout and from which input types are enabled; for example, layout 35 goes to 5 when
			// type 5 is enabled. Group 16 normalizes to 983065, and any other group drops the key.
			if (index == 983065 || index == 983064) {
				if (keyMap.keyGroup == 32) {
					boolean smile = InputTypeManager.getInstance()
							.isTypeEnabled((byte) 5);
					boolean sym = InputTypeManager.getInstance()
							.isTypeEnabled((byte) 6);

					int m = 6;
					switch (keyMap.keyCode) {
					case 33:
						m = 4;
						break;
					case 34:
						m = 3;
						break;
					case 35:
						if (smile)
							m = 5;
						else if (!sym)
							m = 0;
						break;
					case 38:
						if (!sym)
							m = 0;
						break;
					default:
						m = 0;
						break;
					}

					keyMap.handleKey(KeyboardState.toByteValue(m));
					index = 983158;
				} else if (keyMap.keyGroup == 16) {
					index = 983065;
				} else
					index = '\0';
			} else if (index == 983055 || index == 983056) {
				// The pair is normalized by group: group 16 uses 983055 and every other group uses
				// 983056.
				if (keyMap.keyGroup == 16)
					index = 983055;
				else
					index = 983056;
			}

			inputStatus.code = index;
			inputStatus.mode = (byte) caps;
			inputStatus.altCode = altCode;

			// Built from the final code, so the double-pinyin label matches what is reported.
			if (ImeSettings.doublePinyin && keyMap.keyCode == 33)
				inputStatus.label = inputMode.buildCodeString(false, null, inputStatus.code);
			inputStatus.flagged = false;
		}

		return isAlt;
	}
}
