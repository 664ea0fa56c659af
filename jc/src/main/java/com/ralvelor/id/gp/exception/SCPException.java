package com.ralvelor.id.gp.exception;

import com.ralvelor.id.jc.JCException;

/**
 * Secure channel failure, with the status word as error code and the card response.
 */
public class SCPException extends JCException {

	private static final long serialVersionUID = 1L;

	public SCPException(int errorCode, byte[] apdu, String message) {
		super(errorCode, apdu, message);
	}
}
