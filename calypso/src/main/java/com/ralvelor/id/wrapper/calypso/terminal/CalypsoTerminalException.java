/*
 * Checked IOException subclass with a message only, thrown by CalypsoTerminal for library-load,
 * path, APDU and reader return-code failures.
 */
package com.ralvelor.id.wrapper.calypso.terminal;

import java.io.IOException;

public class CalypsoTerminalException extends IOException{

	private static final long serialVersionUID = -3492873136048040445L;

	public CalypsoTerminalException(String arg) {
		super(arg);
	}

}
