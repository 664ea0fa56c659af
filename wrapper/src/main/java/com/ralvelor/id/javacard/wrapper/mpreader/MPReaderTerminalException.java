/*
 * Checked exception for reader terminal failures; as an IOException subtype, IOException handlers
 * also catch it.
 */
package com.ralvelor.id.javacard.wrapper.mpreader;

import java.io.IOException;

public class MPReaderTerminalException extends IOException {

	public MPReaderTerminalException(String message) {
		super(message);
	}

	private static final long serialVersionUID = -7172004155732030675L;

}
