package com.baidu.input.ime.keymap;

import com.baidu.CharStyle;
import com.baidu.input.pub.ImeGlobals;

/**
 * Keymaps 11, 15 and 17 (and QwertyKeyMap for 16): maps every active letter key to its index in
 * the core, folding uppercase to lowercase, and prepares the hot-letter hints of layout 11.
 */
public class SpecialKeyMap extends KeymapState {

	public SpecialKeyMap(byte layoutId) {
		super(layoutId);
	}

	@Override
	protected final void onInit() {
		
		if (letterMode) {

			if (ImeGlobals.isSyncing) {
				// Cleared before clearLetterMode() so the sync is handled once; hints are
				// re-enabled afterward.
				ImeGlobals.isSyncing = false;
				
				clearLetterMode();
				letterMode = true;
			}
			
			if (hotLetters == null) {
				
				hotLetterLoaded = false;
				hotLetters = new byte[27];
				pixelColor = 0;
				
				captureCenterPixel((byte) 3);
				
				// Weighted brightness (2R + 5G + B) / 8: 0xFF808080 gives 128, below 170, so the
				// light hint color is used.
				if (pixelColor == 0 || ((pixelColor >> 16 & 0xFF) << 1) + ((pixelColor >> 8 & 0xFF)) * 5 + (pixelColor & 0xFF) >> 3 < 170) {
					//使用浅色
					pixelColor = 0xFFE5DF8A;
				}
				else {
					//使用深色
					pixelColor = 0xFF3C6BAF;
				}
				
				if (com.baidu.input.ime.ImeSettings.hasFlag32)			
					pixelColor = CharStyle.dimColor(pixelColor);
			}
	
			if (!hotLetterLoaded)
				layoutHints();
		}
		
		applyKeyMap();
	}
	
	/**
	 * Reads the hot-letter weights for the current input from the core; they stay until the
	 * controller marks them stale again.
	 */
	private final void layoutHints() {
		initHotLetters(null);
		hotLetterLoaded = true;
	}

	protected void applyKeyMap() {
		
		if (ImeGlobals.core != null) {
			synchronized (ImeGlobals.core) {
				
				for (byte i = 1; i <= keyCount; i++) {
					
					if (keys[i] != null && keys[i].hasDefault) {
						
						int ch = keys[i].keyIndex;
						
						if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
							
							if (ch >= 'A' && ch <= 'Z')
								ch += 0x20;

							setKeyMap(ch, i, true);
							
						}

					}

				}
			
				if (ImeGlobals.configFlags[36])
					ImeGlobals.core.PlSetKeyMapAutofix();
			}
		}
	}

}
