/*
 * Turns the code stored in the current key region into the status that the service acts on.
 * onKeyAction picks a code from the region according to the layout. It keeps or replaces that code
 * depending on its meta bits, the key group and the candidate mode. It then either reports the
 * region's flag value as a flagged press or writes the final code. Global config flags and the
 * double-pinyin setting steer the branches, the result is left in inputStatus, and every path
 * returns true.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.pub.ImeGlobals;

public final class DefaultKeyHandler extends BaseKeyHandler {
	public DefaultKeyHandler(ImeService service) {
		super(service);
	}

	@Override
	final protected boolean onKeyAction(int keyCode, KeyEvent event) {
		int code;
		if (keyMap.keyCode == 34)
			code = currentKey.getIndexFor((byte) 7);
		else
			code = currentKey.getIndexFor((byte) 2);

		// Bits 16 to 23 hold the meta part and the low 16 bits hold the index; for example,
		// 0xf0001 gives meta 0xf0000 and index 1.
		int meta = code & 0xff0000;
		int index = code & 0xffff;

		boolean hasModifier;
		if (meta > 0) { // has metaState
			if (keyMap.keyGroup == 48) {
				index = currentKey.getIndexFor((byte) 0);
				// For a meta code in key group 48, a digit from layout 0 replaces the code, but
				// '0' does so only while prediction is off.
				if (index >= '1' && index <= '9'
						|| index == '0' && !ImeGlobals.isPredictEnabled)
					code = index;
			} else if (CandidateView.mode == 2) {
				index = currentKey.getIndexFor((byte) 0);
				if (index >= '1' && index <= '9')
					code = index;
			}
			hasModifier = false;
		} else if (index == 0) {
			hasModifier = false;
		} else if (CandidateView.mode == 2) {
			index = currentKey.getIndexFor((byte) 0);
			if (index >= '1' && index <= '9')
				code = index;
			hasModifier = false;
		} else if (keyMap.keyGroup == 48) {
			code = currentKey.getIndexFor((byte) 0);
			hasModifier = false;
		} else {
			// Only plain codes in the remaining groups can become a flagged press, and only when
			// entry 17 of the char set and the region's flag value are both positive.
			hasModifier = currentKey.buildCharSet(true)[17] > 0
					&& currentKey.flagsValue > 0;
		}

		// The label is built before the flagged return, so flagged presses also carry it.
		if (ImeSettings.doublePinyin && keyMap.keyCode == 33)
			inputStatus.label = inputMode.buildCodeString(true, currentKey, 0);

		if (hasModifier) {
			// A flagged press gets mode 1 when config flag 1 or 2 is set, and mode 0 otherwise.
			inputStatus.mode = ((ImeGlobals.configFlags[1] || ImeGlobals.configFlags[2]) ? (byte) 1
					: 0);
			inputStatus.flagged = true;
			inputStatus.code = currentKey.flagsValue;
			inputStatus.index = currentKeyCode;
			return true;
		}

		// Only meta bits equal to exactly 0xf0000 allow remapping by index; any other meta value
		// passes through unchanged.
		if (meta == 0xf0000) {
			switch (index) {
			case 1:
				if (!ImeGlobals.configFlags[4])
					break;
				switch (keyMap.keyCode) {
				case 33:
					if (ImeSettings.doublePinyin && ImeGlobals.isSelecting) {
						inputStatus.flagged = true;
						inputStatus.code = currentKey.flagsValue;
						inputStatus.index = currentKeyCode;
						return true;
					}
					// Index 1 becomes a fixed code, but only while config flag 4 is set; with the
					// flag clear, the original code stays.
					code = 39;
					break;
				case 35:
					code = ImeGlobals.isComposing ? 42 : 122;
					break;
				default:
					code = 39;
					break;
				}
				break;
			case 10:
			case 11:
			case 15:
			case 16:
				switch (keyMap.keyGroup) {
				case 16:
					// In group 16 the result depends on caps state, key code and config flags 1, 2
					// and 4. With caps off it is always 983046.
					if (keyMap.capsState != 0) {
						if (keyMap.keyCode == 17) {
							if (ImeGlobals.configFlags[2]) {
								if (ImeGlobals.configFlags[4])
									code = 983051;
								else
									code = 983046;
							} else if (!ImeGlobals.configFlags[1])
								code = 983050;
							else if (ImeGlobals.configFlags[4])
								code = 983051;
							else
								code = 983046;
							break;
						}
						if (!ImeGlobals.configFlags[2] || ImeGlobals.configFlags[4])
							code = 983051;
						else
							code = 983046;
					} else
						code = 983046;
					break;
				case 32:
					if (ImeGlobals.configFlags[4]) {
						code = 983066;
						// Besides choosing the code, this branch toggles config flag 5 through
						// updateConfig.
						ImeGlobals.updateConfig(!ImeGlobals.configFlags[5],
								keyMap.isSpaceMode());
					} else
						code = 983056;
					break;
				default:
					code = 983055;
					break;
				}
				break;
			}
		}

		// Every unflagged path ends here with the chosen code and flagged cleared.
		inputStatus.code = code;
		inputStatus.flagged = false;
		inputStatus.index = currentKeyCode;

		return true;
	}
}
