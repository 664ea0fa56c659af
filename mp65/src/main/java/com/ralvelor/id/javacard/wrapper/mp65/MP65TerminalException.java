package com.ralvelor.id.javacard.wrapper.mp65;

import java.io.IOException;

/**
 * MP65 terminal error; callers can handle it with ordinary I/O failures.
 */
public class MP65TerminalException extends IOException {

	private static final long serialVersionUID = -3492873136085240445L;

	/**
	 * Constructs an Terminal Exception with a message.
	 *
	 * @param  msg   an exception message
	 */
	public MP65TerminalException(String msg) {
		super(msg);
	}
}
