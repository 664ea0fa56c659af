/*
 * Status word values held as int constants, each a two-byte code such as 0x9000, which callers
 * compare with the int that JCUtil.getStatus extracts from a card response; JCApplet.select, for
 * one, accepts only NO_ERROR or APPLET_INVALIDATED and throws JCException on any other value.
 */
package com.ralvelor.id.jc;

/**
 * This class defines many of the possible JavaCard SW error messages like:
 * NO_ERROR, etc.
 * 
 * 9000   NO_ERROR
 * 6100   TRUNCATED_DATA
 * 67xx   WRONG_LENGTH
 * 6985   CONDITIONS_NOT_SATISFIED
 */
public class JCStatus
{
	public final static int NO_ERROR                      = 0x9000;
	/**
	 * Values whose low byte is zero match a status word by plain equality only when the card's low
	 * byte is also zero; to catch a whole family such as 61xx or 67xx, compare (sw & 0xFF00) with
	 * the constant, e.g. 0x6710 & 0xFF00 gives 0x6700.
	 */
	public final static int TRUNCATED_DATA                = 0x6100;
	public final static int WRONG_LENGTH                  = 0x6700;
	public final static int PIN_REQUIRED                  = 0x6982;
	public final static int FILE_INVALID                  = 0x6983;
	public final static int DATA_INVALID                  = 0x6984;
	public final static int CONDITIONS_NOT_SATISFIED      = 0x6985;
	public final static int COMMAND_NOT_ALLOWED           = 0x6986;
	public final static int APPLET_SELECT_FAILED          = 0x6999;
	public final static int WRONG_DATA                    = 0x6a80;
	public final static int FUNC_NOT_SUPPORTED            = 0x6a81;
	public final static int FILE_NOT_FOUND                = 0x6a82;
	public final static int RECORD_NOT_FOUND              = 0x6a83;
	public final static int INCORRECT_P1P2                = 0x6a86;
	public final static int WRONG_P1P2                    = 0x6b00;
	public final static int CORRECT_LENGTH_00             = 0x6c00;
	public final static int INS_NOT_SUPPORTED             = 0x6d00;
	public final static int CLA_NOT_SUPPORTED             = 0x6e00;
	public final static int UNKNOWN                       = 0x6f00;

	public final static int FILE_FULL 					= 0x6a84;
	// Synonym of PIN_REQUIRED
	public final static int SECURITY_STATUS_NOT_SATISFIED = PIN_REQUIRED;

	/**
	 * JCApplet.select and selectCMWithoutAid accept this status like NO_ERROR and return the
	 * response rather than throwing.
	 */
	public final static int APPLET_INVALIDATED            = 0x6283;
	public final static int AUTHENTICATION_FAILED         = 0x6300;
	public final static int NO_SPECIFIC_DIAGNOSIS         = 0x6400;

	public final static int SM_MISSING                    = 0x6987;
	public final static int SM_INCORRECT                  = 0x6988;
	public final static int REFERENCE_DATA_NOT_FOUND      = 0x6A88;
	public final static int ALGORITHM_NOT_SUPPORTED             = 0x9484;
	public final static int INVALID_STATE                 = 0x9481;
	public final static int AUTHORIZATION_FAILED          = 0x9482;
	public final static int SIGNATURE_CHECK_FAILED        = 0x9582;
	public final static int DECRYPTION_FAILED        = 0x9583;
	public final static int CHECKSUM_FAILED        = 0x9584;
	public final static int INSTALLATION_FAILED        = 0x9585;
	public final static int REGISTRATION_FAILED        = 0x9586;


}
