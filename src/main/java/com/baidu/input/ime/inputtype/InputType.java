package com.baidu.input.ime.inputtype;

/**
 * One installable input type (ids 5 and 6). The low four bits of the state say where it stands:
 * 0 not installed, 1 offered, 2 downloading, 3 installed, 4 update available; the bits above are
 * free for the caller.
 */
public class InputType {
	private final int id;
	private final String name;
	private int state;

	public InputType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
