package com.ralvelor.id.jsbl.util;

/**
 * Common checked exception of the jsbl code.
 */
public class JSBLException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSBLException() {
	}

	public JSBLException(String message) {
		super(message);
	}

	public JSBLException(String message, Throwable cause) {
		super(message, cause);
	}

	public JSBLException(Throwable cause) {
		super(cause);
	}
}
