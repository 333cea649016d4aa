package com.baidu.input.ime.keymap;

import com.baidu.CharStyle;
import com.baidu.input.pub.ImeGlobals;

/**
 * Maps every active letter key to its index in the core, folding uppercase to lowercase.
 */
public class LetterKeyMap extends KeymapState {

	public LetterKeyMap(byte layoutId) {
		super(layoutId);
	}

	@Override
	protected final void prepare() {
		
		if (hintsEnabled) {

			if (ImeGlobals.isSyncing) {
				// Cleared before reset() so the sync is handled once; hints are re-enabled
				// afterward.
				ImeGlobals.isSyncing = false;
				
				reset();
				hintsEnabled = true;
			}
			
			if (hintBuffer == null) {
				
				hintsDirty = true;
				hintBuffer = new byte[27];
				hintColor = 0;
				
				computeHintColor((byte) 3);
				
				// Weighted brightness (2R + 5G + B) / 8: 0xFF808080 gives 128, below 170, so the
				// light hint color is used.
				if (hintColor == 0 || ((hintColor >> 16 & 0xFF) << 1) + ((hintColor >> 8 & 0xFF)) * 5 + (hintColor & 0xFF) >> 3 < 170) {
					//使用浅色
					hintColor = 0xFFE5DF8A;
				}
				else {
					//使用深色
					hintColor = 0xFF3C6BAF;
				}
				
				if (com.baidu.input.ime.ImeSettings.hasFlag32)			
					hintColor = CharStyle.dimColor(hintColor);
			}
	
			if (hintsDirty)
				layoutHints();
		}
		
		applyKeyMap();
	}
	
	protected void applyKeyMap() {
		
		if (ImeGlobals.core != null) {
			synchronized (ImeGlobals.core) {
				
				for (byte i = 1; i <= layout.keyCount; i++) {
					
					if (keys[i] != null && keys[i].active) {
						
						int ch = keys[i].code;
						
						if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
							
							if (ch >= 'A' && ch <= 'Z')
								ch += 0x20;

							mapKey(ch, i, true);
							
						}

					}

				}
			
				if (ImeGlobals.configFlags[36])
					ImeGlobals.core.PlSetKeyMapAutofix();
			}
		}
	}

}
