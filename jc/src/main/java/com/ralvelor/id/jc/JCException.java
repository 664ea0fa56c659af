/*
 * Unchecked exception that carries a negative error code and, optionally, the APDU bytes involved,
 * alongside its message.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

public class JCException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The codes count down from -1 (0xFFFFFFFF) to -9 (0xFFFFFFF7).
	 */
	public static final int NO_ERROR_CODE = 0xFFFFFFFF;
	public static final int SHORT_REPLY = 0xFFFFFFFE;
	public static final int INVALID_PARAM = 0xFFFFFFFD;
	public static final int MALFORMED_REPLY = 0xFFFFFFFC;
	public static final int AUTH_FAILED = 0xFFFFFFFB;
	public static final int TERMINAL_ERROR = 0xFFFFFFFA;
	public static final int ILLEGAL_STATE = 0xFFFFFFF9;
	public static final int FAILED = 0xFFFFFFF8;
	public static final int UNSUPPORTED_FEATURE = 0xFFFFFFF7;

	public int errorCode;
	public byte[] apdu;

	@Override
	public String toString() {

		// Without an APDU, only the message is shown, or the class name and the decimal code when
		// there is no message.
		if (apdu == null) {
			String msg = getMessage();
			return (msg == null ? "com.ralvelor.id.jc.JCException: " + errorCode : msg);
		}

		// The code is printed in signed hex, so AUTH_FAILED shows as -5. NO_ERROR_CODE leaves out
		// the Error line.
		return  "com.ralvelor.id.jc.JCException: " +
				(errorCode != NO_ERROR_CODE ? "\n  Error: " + Integer.toString(errorCode, 16 ) : "") +
				(apdu != null ? "\n  APDU:  " + Util.byteArrayToHexString(apdu) : "") +
				(getMessage() != null ? "\n  Msg:   " + getMessage() : "");
	}

	public JCException(int errorCode, byte[] apdu, String message) {
		super(message);
		this.errorCode = errorCode;
		this.apdu = apdu;
	}
}
