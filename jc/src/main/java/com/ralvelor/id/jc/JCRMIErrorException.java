package com.ralvelor.id.jc;

/**
 * Class representing JavaCard RMI errors during remote invocation - These
 * errors are reported only by the JavaCard RMI implementation.
 */
public class JCRMIErrorException extends java.lang.RuntimeException
{
	private static final long serialVersionUID = 1L;

	/** The Remote Object Identifier is invalid or ineligible for JavaCard RMI */
	public static final int ERROR_INVALID_OID = 1;
	/** The Remote Method could not be identified */
	public static final int ERROR_METHOD_NOT_FOUND = 2;
	/** The Remote Method signature did not match the parameter format */
	public static final int ERROR_SIGNATURE_MISMATCH = 3;
	/** Insufficient resources available to unmarshall parameters */
	public static final int ERROR_RESOURCES_UNMARSHALL = 4;
	/** Insufficient resources available to marshall response */
	public static final int ERROR_RESOURCES_MARSHALL = 5;
	/** JavaCard Remote Method Invocation protocol error */
	public static final int ERROR_JCRMI_PROTOCOL = 6;

	/** Internal error occured */
	public static final int ERROR_INTERNAL = 0xFFFF;

	/**
	 * The error detail code reported by the card.
	 */
	public int errorDetail;

	/**
	 * Returns a string describing the error detail
	 */
	public String detailString()
	{
			// Unknown codes yield a generic text rather than an exception.
			switch (errorDetail) {
			case ERROR_INVALID_OID:
				return "The Remote Object Identifier is invalid or ineligible for JavaCard RMI";
			case ERROR_METHOD_NOT_FOUND:
				return "The Remote Method could not be identified";
			case ERROR_SIGNATURE_MISMATCH:
				return "The Remote Method signature did not match the parameter format";
			case ERROR_RESOURCES_UNMARSHALL:
				return "Insufficient resources available to unmarshall parameters";
			case ERROR_RESOURCES_MARSHALL:
				return "Insufficient resources available to marshall response";
			case ERROR_JCRMI_PROTOCOL:
				return "JavaCard Remote Method Invocation protocol error";
			case ERROR_INTERNAL:
				return "Internal error occured";
			default:
				return "Unknown error detail.";
			}
	}

	/**
	 * Returns the error description together with the message of the exception.
	 */
	@Override
	public String toString()
	{
		String s;

		s = "JCRMI Error: " + detailString();
		// The message is appended on its own line only when one was given.
		if (getMessage() != null)
			s = s + "\n  message: " + getMessage();
		return s;
	}

	/**
	 * Creates a <code>JCRMIErrorException</code> with the specified
	 * <code>errorDetail</code> code and message, the <code>errorDetail</code>
	 * code may be one of the pre-defined values of this class.
	 */

	public JCRMIErrorException(int errorDetail, String message)
	{
		super(message);
		this.errorDetail = errorDetail;
	}

	/**
	 * Gets the error detail value form the response <code>response</code>,
	 * the error will be reported with the message <code>message</code>.
	 */
	public JCRMIErrorException(byte[] response, int offset, String message)
	{
		super(message);

		try {
			// Expects tag 0x99 at offset, then a 2-byte detail, most significant byte first. A
			// wrong tag or a response too short for the tag or detail throws JCException from this
			// constructor instead.
			if (response[offset] != (byte) 0x99) // JCRMI Error response tag
				throw new Exception("Invalid error response tag.");

			errorDetail = JCUtil.getMSBF(response, offset + 1, 2);
		} catch (Exception e) {
			throw new JCException(-3, null, "Unexpected exception during error response decoding: " + e.toString());
		}
	}


}
