package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCException;

import java.nio.ByteBuffer;

/**
 * Grants access to the response to the last APDU sent to the card.
 */
public final class LastResponse
{
	//  ---  CONSTRUCTOR  --------------------------------------------------------

	/**
	 * Creates an instance of this class.
	 * This makes not much sense, because only static methods are available.
	 */
	private LastResponse ()
	{
		// Never called from outside this class; the static state it resets is shared by every
		// caller.
		reset ();
	}

	//  ---  Variables  ----------------------------------------------------------
	public static final int TYPE_ERROR = 2;
	/**
	 * A null response is the empty state, so getResponse can return null and callers must check
	 * before reading bytes.
	 */
	public static final byte[] EMPTY_RESPONSE = null;
	public static final int NONE = -1;

	private static class ErrorState
	{
		private static boolean hasError;
		private static Exception lastError;
	}

	private static ErrorState state;
	private static byte [] response;
	/**
	 * Holds 0, not NONE, until reset or resetLastStatus runs.
	 */
	private static int lastStatus;

	//  ---  METHODS  ------------------------------------------------------------

	/**
	 * Convenience method for printing to System.err.
	 */
	public static void dumpStatus ()
	{
		// The flag prints as 0 or 1 and the status in decimal.
		System.err.printf ("JCShellErrorStatus.hasErrorJCShell=%d%n", getErrorFlag ());
		System.err.printf ("JCShellErrorStatus.lastErrorStatusJCShell=%s%n", getErrorStatus ());
		System.err.printf ("lastAPDU=%s%n", getResponseHex ());
		System.err.printf ("lastErrorStatusJCard=%s%n", getLastStatus ());
	}

	/**
	 * Resets the error and response history.
	 */
	public static void reset ()
	{
		resetState ();
		resetResponse ();
		resetLastStatus ();
	}

	/**
	 * Resets the error status.
	 */
	public static void resetState ()
	{
		ErrorState.hasError = false;
		ErrorState.lastError = null;
	}

	/**
	 * Resets the response of the last transaction.
	 */
	public static void resetResponse ()
	{
		response = EMPTY_RESPONSE;
	}

	/**
	 * Sets last status to special value NONE.
	 */
	public static void resetLastStatus ()
	{
		lastStatus = NONE;
	}

	/**
	 * Returns whether an error has been reported.
	 * This flag does not reflect the return value of the last APDU.
	 * @return 1 if an error has been reported, otherwise 0
	 */
	public static int getErrorFlag ()
	{
		return (ErrorState.hasError?1:0);
	}

	/**
	 * Returns the last error message.
	 * If the error flag returned by {@code getErrorFlag} is false, an empty string is returned.
	 * The error message should be reset using the {@code reset} method after retrieval.
	 * @return the error message, or an empty string
	 */
	public static String getErrorStatus ()
	{
		// Returns an empty string rather than null when no error is flagged.
		return (ErrorState.hasError ? ErrorState.lastError.toString () : "");
	}

	/**
	 * Returns the response data of the last transaction.
	 * @return the last response data, or {@code EMPTY_RESPONSE} if not set
	 * @see #getResponseInt ()
	 * @see #getResponseHex ()
	 */
	public static byte[] getResponse ()
	{
		return response;
	}


	/**
	 * returns last response, treated as 32 bit signed integer (BIG endian)
	 * @return the first four bytes of the last response as an int
	 */
	public static int getResponseInt ()
	{
		// Reads the first four bytes big-endian, e.g. {0x00,0x00,0x01,0x02,0x90,0x00} gives 258.
		// Fewer than four bytes throws BufferUnderflowException, and a null response throws
		// NullPointerException.
		return ByteBuffer.wrap (response).getInt ();    //BIG ENDIAN
	}

	/**
	 * Returns the response data of the last transaction, in hexadecimal notation.
	 * This method provides direct access to the raw response data in a string encoding.
	 * Instead of evaluating this data, check the status code as returned by {@code getLastStatus} ().
	 * @return the last response data, in hex format
	 * @see #getResponse ()
	 */
	public static String getResponseHex ()
	{
		return Util.byteArrayToHexString (response);
	}

	public static int getLastStatus ()
	{
		return lastStatus;
	}

	/**
	 * Sets the response data to be returned by this class.
	 * Responses shorter than two bytes are only accepted while the open terminal has the F gate selected.
	 * @param r the response data
	 */
	public static void setResponse (byte[] r)
	{
		// Null is always rejected. Zero or one byte is accepted only with an open terminal that
		// has the F gate selected. A rejected value throws JCException code -6 and keeps the
		// previous response.
		if ((r != null) && ((r.length >= 2) || ((r.length <= 1) && (null != JCShell.getOpenTerminal ()) && (JCShell.getOpenTerminal ().isTypeFGateSelected))))
			response = r;
		else throw new JCException (-6, null, "Response does not contain expected data");
	}

	/**
	 * Sets the status code to be returned by this class.
	 * @param r the status code
	 */
	public static void setLastStatus (int r)
	{
		lastStatus = r;
	}

	/**
	 * Set last response AND status
	 * @param s the status code
	 * @param r the response data
	 */
	public static void setStatusAndResponse (int s, byte[] r)
	{
		// The status is stored first, so if setResponse throws, the new status stays paired with
		// the old response.
		setLastStatus (s);
		setResponse (r);
	}

	/**
	 * Sets the last encountered error for this class.
	 * After setting an error, the error flag is automatically set to true.
	 * @param exception the Exception encountered in operation, which triggered an error state.
	 */
	public static void setError (Exception exception)
	{
		ErrorState.lastError = exception;
		// Setting an error always raises the flag; only resetState or reset clears it.
		ErrorState.hasError = true;
	}

	/**
	 * Sets the last error for this class to the given message as {@code Exception}.
	 * This is equivalent to {@code setError(new Exception(message))}.
	 * @param message the error message
	 * @see #setError(Exception)
	 */
	public static void setErrorMessage (String message)
	{
		setError (new Exception (message));
	}

}
