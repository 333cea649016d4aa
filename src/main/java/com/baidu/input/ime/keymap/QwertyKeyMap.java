package com.baidu.input.ime.keymap;

import com.baidu.input.pub.ImeGlobals;

public final class QwertyKeyMap extends SpecialKeyMap {

	public QwertyKeyMap(byte layoutId) {
		super(layoutId);
	}
	
	public static final void installKeyMap() {
		
		if (ImeGlobals.core != null) {
			synchronized (ImeGlobals.core) {
				
				ImeGlobals.core.PlSetKeyMap('1', '\u0001');
				ImeGlobals.core.PlSetKeyMap('q', '\u0002');
				ImeGlobals.core.PlSetKeyMap('a', '\u0003');
				ImeGlobals.core.PlSetKeyMap('z', '\u0004');

				ImeGlobals.core.PlSetKeyMap('2', '\u0005');
				ImeGlobals.core.PlSetKeyMap('w', '\u0006');
				ImeGlobals.core.PlSetKeyMap('s', '\u0007');
				ImeGlobals.core.PlSetKeyMap('x', '\b');
				
				
				ImeGlobals.core.PlSetKeyMap('3', '\'');
				ImeGlobals.core.PlSetKeyMap('e', '\t');
				ImeGlobals.core.PlSetKeyMap('d', '\n');
				ImeGlobals.core.PlSetKeyMap('c', '\u000b');
				
				ImeGlobals.core.PlSetKeyMap('4', '(');
				ImeGlobals.core.PlSetKeyMap('r', '\f');
				ImeGlobals.core.PlSetKeyMap('f', '\r');
				ImeGlobals.core.PlSetKeyMap('v', '\u000e');
				
				ImeGlobals.core.PlSetKeyMap('5', '\u000f');
				ImeGlobals.core.PlSetKeyMap('t', '\u0010');
				ImeGlobals.core.PlSetKeyMap('g', '\u0011');
				ImeGlobals.core.PlSetKeyMap('b', '\u0012');
				
				ImeGlobals.core.PlSetKeyMap('6', '&');
				ImeGlobals.core.PlSetKeyMap('y', '\u0013');
				ImeGlobals.core.PlSetKeyMap('h', '\u0014');
				ImeGlobals.core.PlSetKeyMap('n', '\u0015');
						
				ImeGlobals.core.PlSetKeyMap('7', ')');
				ImeGlobals.core.PlSetKeyMap('u', '#');
				ImeGlobals.core.PlSetKeyMap('j', '$');
				ImeGlobals.core.PlSetKeyMap('m', '%');
				
				ImeGlobals.core.PlSetKeyMap('8', '\u0016');
				ImeGlobals.core.PlSetKeyMap('i', '\u0017');
				ImeGlobals.core.PlSetKeyMap('k', '\u0018');
				ImeGlobals.core.PlSetKeyMap(',', '\u0019');
				
				ImeGlobals.core.PlSetKeyMap('9', '\u001a');
				ImeGlobals.core.PlSetKeyMap('o', '\u001b');
				ImeGlobals.core.PlSetKeyMap('l', '\u001c');
				ImeGlobals.core.PlSetKeyMap('.', '\u001d');
				
				ImeGlobals.core.PlSetKeyMap('0', '\u001e');
				ImeGlobals.core.PlSetKeyMap('p', '\u001f');
				ImeGlobals.core.PlSetKeyMap(';', ' ');
				ImeGlobals.core.PlSetKeyMap('/', '!');

				ImeGlobals.core.PlSetKeyMap('-', '"');

			}
		}
	}
	
	@Override
	protected void applyKeyMap() {
		installKeyMap();
	}

}
