package com.ralvelor.id.jc;

/**
 * CryptoZException is a class of exception objects used to signal unexpected
 * conditions. This class does not implement constructors that set the detail
 * message.
 */

public class CryptoZException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	
	public static final short NOT_AVAILABLE = (short) 0x1;
	public static final short BAD_INPUT_DATA = (short) 0x2;

	public int reason;

	/**
	 * No message is set. Handlers read the reason field, widened from short to int.
	 */
	public CryptoZException(short reason) {

		this.reason = reason;

	}

	public static void throwIt(short reason) {
		throw new CryptoZException(reason);
	}

}
