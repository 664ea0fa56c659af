/*
 * Checked error type for the API layer; each constructor passes its message and cause unchanged to
 * JSBLException.
 */
package com.ralvelor.id.jsbl.uai.api.util;

import com.ralvelor.id.jsbl.util.JSBLException;

public class UAIAPIException extends JSBLException {

	private static final long serialVersionUID = 1L;

	public UAIAPIException() {
		super();
	}
	
	public UAIAPIException(String message) {
		super(message);
	}
	
	public UAIAPIException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UAIAPIException(Throwable cause) {
		super(cause);
	}
	
}
