/*
 * Turns hardware key down and up events into input-method key codes, writes them into inputStatus
 * and pushes them with editor.update(). onKeyDown stamps the first press time and looks up the
 * pressed key region in keyMapStore. Later repeat events, once the key has been held more than 500
 * ms, go through dispatchKeyCode as a long press, and the rest of that hold is then swallowed.
 * onKeyUp clears the timing, handles MENU chords, and otherwise hands the short press to the
 * subclass hook onKeyAction. Both handlers share lastDownTime, currentKey, flag, composing,
 * repeating, longPressed and suppressed, so each down must be paired with its up.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeComposer;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.KeyInfo;
import com.baidu.input.ime.KeyboardState;
import com.baidu.input.pub.ImeGlobals;

public abstract class BaseKeyHandler {
	/**
	 * Set true once a held key has been dispatched as a long press; the next down or up event then
	 * clears the key state and is consumed instead of acting again.
	 */
	protected boolean flag;
	private boolean longPressed;
    protected long currentTime; // 现在的时
	/**
	 * Zero means no press is in progress, so onKeyDown treats the event as a first press; onKeyUp
	 * and resetKeyState set it back to zero.
	 */
	protected long lastDownTime; // 按键按下的时间
    protected KeyRegion currentKey; // 当前被按下的键
	protected KeyboardState keyMap; //记录键盘状态
	protected short currentKeyCode;
	protected ImeController editor;
	private ImeService imeService;
	protected ImeComposer inputMode;
	protected byte keyFlags;
	protected KeyInfo inputStatus;
	/**
	 * Set when MENU goes down in theme 2; while set, repeat down events are consumed and key
	 * releases are read as MENU chords; cleared on MENU release.
	 */
	protected boolean composing = false;
	/**
	 * Set when a chord code was applied, so that the following MENU release returns early instead
	 * of clearing currentKey and flag.
	 */
	protected boolean repeating = false;
	private int lastKeyCode = -1;
	protected byte keyState; //大写状态
	public KeyMapTable keyMapStore;
	/**
	 * Set by dispatchKeyCode for one key case; it blocks editor.update() in both handlers, and in
	 * theme 1 the next key down clears it and is consumed.
	 */
	public boolean suppressed = false;

	public BaseKeyHandler(ImeService service) {
        imeService = service;
		editor = service.imeController;
		inputMode = ImeService.inputHelper;
        if (service != null) {
		    keyMap = service.imeState;
		    inputStatus = editor.keyAction;
        }

        keyFlags = 0;
		keyState = 0;
		keyMapStore = new KeyMapTable();
	}

    /**
     * Does nothing until the core is loaded; otherwise it reapplies the case state, clears the
     * core key map, then fills it from the hardware table or rebuilds it from keyMap.keyCode.
     */
    public final void resetKeyMap(boolean isHardWareKeyboard) {
        if (ImeGlobals.core == null) {
            return;
        }
        keyMap.applyCaseState(editor);
        ImeGlobals.core.PlCleanKeyMap();
        if (isHardWareKeyboard) {
            keyMapStore.applyKeyMap();
        } else {
            keyMapStore.resetKeymap(keyMap.keyCode);
        }
    }

	/**
	 * Subclass hook for keys with no region; the default true makes onKeyDown return false
	 * (unhandled) and onKeyUp return false.
	 */
	protected boolean handleKeyFallback(KeyEvent event) {
		return true;
	}

    /**
     * Resolves the code from MENU when the rotor is on, otherwise from currentKey.codeValue with
     * getIndexFor(0) as fallback, and returns false when both are 0. It only stores the code; the
     * caller runs editor.update().
     */
    protected final boolean dispatchKeyCode(final int keyCode) {
		int code = 0;
		if (ImeService.rotorEnabled && keyCode == KeyEvent.KEYCODE_MENU) {
			code = KeyEvent.KEYCODE_MENU;
		} else {
			if (currentKey == null)
				return false;
			code = currentKey.codeValue;
		}
		
		if (code == 0) {
            code = currentKey.getIndexFor((byte) 0);
		}

		if (code == 0)
			return false;
		
		// When the previous key down was DEL and the screen layer is on, this sends the same code
		// DEL uses and pushes it at once, skipping the normal path.
		if (lastKeyCode == KeyEvent.KEYCODE_DEL && ImeService.screenLayerEnabled) {
			suppressed = false;
			inputStatus.code = 983076;
			editor.update();
			return true;
        }
		if (ImeService.rotorEnabled) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				imeService.screenLayerManager.restart();
				imeService.sendSolvavoEditState(true);
				return true;
			}
		}

		inputStatus.flagged = false;
		inputStatus.code = code; // keyCode -> keyValue

		// This key case hides the screen layer and sets suppressed, which stops onKeyDown from
		// calling updateMode and update for this dispatch.
		if (imeService.getEText() != null && ImeService.screenLayerEnabled
				&& currentKey.bitmapIndexA == 18
				&& inputStatus.code == 35) {
			suppressed = true;
			if (imeService.screenLayerManager != null)
				imeService.screenLayerManager.setShowing(false);
		}
        return true;
    }
	protected boolean onKeyAction(final int keyCode, final KeyEvent event) {
		return false;
	}

	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// DEL returns before lastKeyCode is stored; it writes its code, speaks a string and posts
		// message 4 to run after 300 ms.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			inputStatus.code = 983076;
            Speaker.speakText(imeService,
                    imeService.getResources().getString(
                            R.string.wx_typing_service), 0);
			imeService.messageHandler.sendEmptyMessageDelayed(4, 300l);
            return true;

		}
		lastKeyCode = keyCode;
		// A long press already fired during this hold, so the key and timing are cleared and the
		// next down starts as a fresh first press.
		if (flag) {
			currentKey = null;
			currentKeyCode = 0;
			lastDownTime = 0;
			return true;
		}
		
		if (ImeGlobals.themeIndex == 1) {
			if(suppressed){
				suppressed = false;
				return true;
			}
			
			// In theme 1, with key group 16 and caps state 0, digit keys return false so the
			// system handles them.
			if (keyMap.keyGroup == 16
					&& keyMap.capsState == 0 && keyCode >= KeyEvent.KEYCODE_0 
					&& keyCode <=  KeyEvent.KEYCODE_9) {
				return false;
			} 
		}
		
		// 第一次按键事件
		if (lastDownTime == 0) { 
			flag = false;
			lastDownTime = System.currentTimeMillis();
			// currentKeyCode is copied from keyMapStore right after the lookup, so the two fields
			// describe the same key.
			currentKey = keyMapStore.findEntry(keyCode);
			currentKeyCode = keyMapStore.currentKeyCode;
			if (currentKey == null) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU: //82
					if (ImeService.rotorEnabled)
						return true;
					if (ImeGlobals.themeIndex == 2)
						composing = true;
					// Inverting the fallback's answer lets an overriding subclass choose whether
					// MENU is consumed.
					return !handleKeyFallback(event);
				case KeyEvent.KEYCODE_SYM: //63
					handleKeyFallback(event);
					return false;
				case KeyEvent.KEYCODE_ALT_LEFT: //57
				case KeyEvent.KEYCODE_ALT_RIGHT: //58
				case KeyEvent.KEYCODE_SHIFT_LEFT: //59
				case KeyEvent.KEYCODE_SHIFT_RIGHT: //60
					handleKeyFallback(event);
					return false;
                case KeyEvent.KEYCODE_DEL:
                    inputStatus.code = 983076;
                    Speaker.speakText(imeService,
                            imeService.getResources().getString(
                                    R.string.wx_typing_service), 0);
                    imeService.messageHandler.sendEmptyMessageDelayed(4, 300l);
                    return true;
				}
                return !handleKeyFallback(event);
			}
			// A region with no code takes the character the event produces with meta state 2
			// (KeyEvent.META_ALT_ON), and the press is consumed.
			if (currentKey.codeValue == 0) {
				currentKey.codeValue = event.getUnicodeChar(2);
                return true;
			}
		} else {
		    if (composing)
                return true;
	        // On repeats of a key with no region, only DEL acts: it sends its code each time,
	        // unless longPressed is already set and configFlags[4] is false.
	        if ((currentKey == null) && keyCode != KeyEvent.KEYCODE_MENU) {
	            if (keyCode == KeyEvent.KEYCODE_DEL) {
	                if (ImeGlobals.configFlags[4]) {
	                    longPressed = true;
	                } else {
	                    if (longPressed) {
	                        return true;
	                    }
	                }
                    inputStatus.code = 983076;
                    editor.update();
                    return true;
                }
                return false;
            }
            currentTime = System.currentTimeMillis();
            // A repeat fires only when the key has been held more than 500 ms: down at 1000 and a
            // repeat at 1400 do nothing, a repeat at 1600 dispatches. Shift, Alt, MENU, '#', '5'
            // and code 983061 reset lastDownTime, so the next repeat counts as a new first press
            // and fires again about 500 ms later. Every other key sets flag, so it fires once per
            // hold.
            if (lastDownTime + 500L < currentTime) {
                dispatchKeyCode(keyCode);
                if (inputStatus.code == 983061 || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                        || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
                        || keyCode == KeyEvent.KEYCODE_ALT_LEFT
                        || keyCode == KeyEvent.KEYCODE_ALT_RIGHT
                        || keyCode == KeyEvent.KEYCODE_MENU
                        || keyCode == KeyEvent.KEYCODE_POUND
                        || keyCode == KeyEvent.KEYCODE_5) {
                    currentKey = null;
                    lastDownTime = 0;
                    flag = false;
                } else {
                    flag = true;
                }
                if (suppressed)
                    return true;
                keyMap.updateMode(); // 更新键盘模式
                editor.update();
            }
		}

		return true;
	}

	/**
	 * Handles the release: clears the timing, then either ends a MENU chord, applies a chord key,
	 * swallows the release after a long press, or runs the subclass short-press action.
	 */
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		int code = 0;
		
		// DEL release is consumed before lastDownTime is reset.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}
		
		lastDownTime = 0;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			composing = false;
			// A chord was applied during this MENU hold, so currentKey and flag are left as they
			// are.
			if (repeating) {
				repeating = false;
				return true;
			}
			currentKey = null;
			flag = false;
			return true;
		} else if (composing) {
			// MENU chords map A, C, V and X to 47, 45, 46 and 44; in theme 1, digits 1 to 4 map to
			// the same codes. For example, releasing C gives 45, which goes to applyFlags and sets
			// repeating.
			switch (keyCode) {
			case KeyEvent.KEYCODE_A: //29
				code = 47;
				break;
			case KeyEvent.KEYCODE_C: //31
				code = 45;
				break;
			case KeyEvent.KEYCODE_V: //50
				code = 46;
				break;
			case KeyEvent.KEYCODE_X: //52
				code = 44;
				break;
			}
			
			if(ImeGlobals.themeIndex == 1) {
			    switch (keyCode) {
                    case KeyEvent.KEYCODE_1:
                        code = 47;
                        break;
                    case KeyEvent.KEYCODE_2:
                        code = 44;
                        break;
                    case KeyEvent.KEYCODE_3:
                        code = 45;
                        break;
                    case KeyEvent.KEYCODE_4:
                        code = 46;
                        break;
                    default:
                        break;
                }
			}
			
			if (code > 0) {
				repeating = true;
				inputStatus.applyFlags(code);
				editor.update();
			}
			return true;
		} else if (longPressed){
			longPressed = false;
			return true;
		}

		// The key already fired as a long press, so its release only resets the key state.
		if (flag) {
			currentKey = null;
			flag = false;
			return true;
		}
		
        if (currentKey == null && keyCode != KeyEvent.KEYCODE_MENU) {
            // For a key with no region, the fallback returning true passes the release to the
            // system; returning false lets it carry on to onKeyAction.
            if (handleKeyFallback(event)) 
                return false;
		}

		if (ImeGlobals.themeIndex == 1) {
			if (keyMap.keyGroup == 16
					&& keyMap.capsState == 0 && keyCode >= KeyEvent.KEYCODE_0
					&& keyCode <= KeyEvent.KEYCODE_9) {
				return false;
			} 
		}
		
        // The short-press action comes from the subclass; if it handles the key, the mode is
        // refreshed and the editor updated unless suppressed is set.
        if (onKeyAction(keyCode, event)) {
		    currentKey = null;
	        keyMap.updateMode();
	        if (!suppressed)
	            editor.update();
	        return true;
		}
		currentKey = null;

		return false;
	}

    public final void resetKeyState() {
        flag = false;
        lastDownTime = 0;
    }

    public final byte getKeyState() {
        return keyState;
    }

    /**
     * keyState 0 and 2 map to the same case modes; any other value becomes 1 (for example 3 → 1).
     * The result is then applied to the editor.
     */
    public final void syncKeyMap() {
        switch (keyState) {
        case 0:
            keyMap.setCaseMode((byte) 0);
            break;
        case 2:
            keyMap.setCaseMode((byte) 2);
            break;
        default:
            keyMap.setCaseMode((byte) 1);
            break;
        }
        keyMap.applyCaseState(editor);
    }
}
