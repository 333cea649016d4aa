package com.baidu.input.ime.inputtype;

/**
 * Told when the input types change: flag 1 their install states were refreshed, 2 the user
 * changed a choice.
 */
public interface ChangeListener {
	void inform(byte flag);
}
