package com.ralvelor.id.crypto.encryption;

/**
 * Checked exception that keeps its own copy of the message, plus a flag that decides whether the
 * message is reported as an error or as information.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 2L;

	/** Error message or information message to be displayed to the user. */
	private String msg;

	/**
	 * True means the message is informational, so writeMessageToStdErr prints it to standard
	 * output instead of standard error.
	 */
	private boolean notError;

	/**
	 * Construct default exception object.
	 */
	public CryptoException() {
		// This text is not passed to super. It is still reported because getMessage returns msg.
		msg = "JSBL Crypto Library Exception";
		notError = false;
	}

	/**
	 * Constructs the exception object with an error message.
	 *
	 * @param message
	 *            a string value.
	 */
	public CryptoException(final String message) {
		super(message);
		msg = message;
		notError = false;
	}

	/**
	 * Constructs the exception object with an error message and its cause.
	 *
	 * @param message
	 *            the error message
	 * @param e
	 *            the cause
	 */
	public CryptoException(final String message, final Throwable e) {
		super(message, e);
		msg = message;
		notError = false;
	}

	/**
	 * @param message
	 *            the message
	 * @param isNotError
	 *            true if the message is informational rather than an error
	 */
	public CryptoException(final String message, final boolean isNotError) {
		super(message);
		msg = message;
		notError = isNotError;
	}

	/**
	 * @param message
	 *            the message
	 * @param isNotError
	 *            true if the message is informational rather than an error
	 * @param e
	 *            the cause
	 */
	public CryptoException(final String message, final boolean isNotError, final Throwable e) {
		super(message, e);
		msg = message;
		notError = isNotError;
	}

	/**
	 * Returns the error message.
	 *
	 * @return a string value.
	 */
	public String getMessage() {
		// Overrides Throwable.getMessage so the stored msg is returned, including the default
		// text.
		return msg;
	}

	/**
	 * Writes the message to the standard error, or to the standard output if
	 * it is not an error.
	 */
	public void writeMessageToStdErr() {
		if (!notError)
			System.err.println(msg);
		else
			System.out.println(msg);
	}

	/**
	 * @return the notError
	 */
	public boolean isNotError() {
		return notError;
	}
}
