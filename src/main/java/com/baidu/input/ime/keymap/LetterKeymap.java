package com.baidu.input.ime.keymap;

import com.baidu.KeyRegion;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;

public final class LetterKeymap extends KeymapState {
    public LetterKeymap(byte keymapId) {
        super(keymapId);
    }

    // Lowercase ASCII letters become upper case; the apostrophe and non-ASCII codes are cleared.
    private final void convertToUpperCase() {
        // The whole region table is rewritten under the core lock. Every value that is kept is
        // also re-emitted through setKeyMap.
        synchronized (ImeGlobals.core) {
            for (int i = 1; i <= this.keyCount; i = (byte) (i + 1)) {
                if (this.keys[i] != null && this.keys[i].hasDefault) {
                    int flagsValue = this.keys[i].flagsValue;
                    if (flagsValue > 0 && flagsValue < 128) {
                        if (flagsValue != 39) {
                            if (flagsValue >= 97 && flagsValue <= 122) {
                                KeyRegion keyRegion = this.keys[i];
                                int i2 = flagsValue - 32;
                                keyRegion.flagsValue = i2;
                                flagsValue = i2;
                            }
                            setKeyMap(flagsValue, i, false);
                            continue;
                        }
                    }
                    this.keys[i].flagsValue = 0;
                }
            }
        }
        this.upperCase = true;
    }

    @Override // com.baidu.input.ime.keymap.KeymapState
    protected final void onDragStart(int i, int i2) {
        if (!pressedKey.consumed) {
            int i3 = pressedKey.code;
            // Mask 0xFF0000 must equal 0x80000. The low byte minus 65 is the candidate index, so a
            // low byte of 67 selects 2. If the selection fails, the released key is dropped.
            if ((16711680 & i3) == 524288 && !this.candidateDrawer.selectAt((i3 & 255) - 65)) {
                pressedKey.reset();
            }
        }
    }

    @Override // com.baidu.input.ime.keymap.KeymapState
    protected final void onInit() {
        // The nine-key pads: a key holding letters sends its first letter (str, flagsValue).
        this.numberMode = true;
        // Group 16 uppercases only with layout 0 and caps state 1, and otherwise takes its sliding
        // flag from the t9 setting. Group 32 uppercases on layout 0 regardless of caps.
        switch (this.keyboardState.keyGroup) {
            case 16:
                if (this.layoutStyle.mode == 0 && this.keyboardState.capsState == 1) {
                    convertToUpperCase();
                    break;
                } else {
                    this.keyboardState.slidingFlag = ImeSettings.t9;
                    break;
                }
            case 32:
                if (this.layoutStyle.mode == 0) {
                    convertToUpperCase();
                    break;
                }
                break;
        }
        setListItems(null);
        if (this.keyboardState.mode == 0) {
            holdState.pageReset = true;
        }
    }
}
