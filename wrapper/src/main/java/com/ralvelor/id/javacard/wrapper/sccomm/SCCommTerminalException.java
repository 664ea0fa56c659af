package com.ralvelor.id.javacard.wrapper.sccomm;

import java.io.IOException;

/**
 * Extends IOException, so handlers catching IOException also catch reader failures.
 */
public class SCCommTerminalException extends IOException {

	public SCCommTerminalException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;

}
