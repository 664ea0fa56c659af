/*
 * Classifies ISO 7816-4 command APDUs and formats bytes as hex. getCAPDUCase reads a raw command's
 * length and its Lc bytes and returns one of the case codes below. isApduCaseExtendedLen, hasData
 * and hasLe turn a case code into the three flags that the APDU constructor stores.
 * byteArrayToHexString builds its text byte by byte through byteToHexString, which splits each
 * byte into two nibbles for nibbleToHex.
 */
package com.ralvelor.id.wrapper.calypso;

/**
 * List of APDU Utils functions.
 */
public class ApduUtils {
	
	/**
	 * Buffer Size
	 */
	public static final int BUFF_SIZE = 300;
	/**
	 * Buffer
	 */
	public static final byte[] BUFF_ARRAY = new byte[BUFF_SIZE];
	/**
	 * Buffer Size that can hold for extended length apdu command 
	 */
	public static final int BUFF_SIZE_EXT = 33000; //33 Kb
	/**
	 * Buffer
	 */
	public static final byte[] BUFF_ARRAY_EXT = new byte[BUFF_SIZE_EXT];
	
	/** Number of bytes present in the apdu command header <b>i.e.</b>= CLA, INS, P1, P2 */
	public static final int ISO7816_4_COMMAND_HEADER_LENGTH = 4;

	/**
	 * Case codes returned by getCAPDUCase. Zero means the command matched no case, and
	 * APDU.fillApduBuff throws on it.
	 */
	public static final int 	ISO7816_4_UNKNOWN_CASE = 0x00;
	public static final int 	ISO7816_4_CASE1 = 0x01;
	public static final int 	ISO7816_4_CASE2_SHORT = 0x02;
	public static final int 	ISO7816_4_CASE3_SHORT = 0x03;
	public static final int 	ISO7816_4_CASE4_SHORT = 0x04;
	public static final int 	ISO7816_4_CASE2_EXTENDED = 0x05;
	public static final int 	ISO7816_4_CASE3_EXTENDED = 0x06;
	public static final int 	ISO7816_4_CASE4_EXTENDED = 0x07;
	
	/**
	 * Length of the Lc field <b>i.e.</b>= short/standard format
	 */
	public static final byte LcLeLen = 0x01;
	/**
	 * Length of the Lc field <b>i.e.</b>= extended format
	 */
	public static final byte LcLeLen_EXT_LEN = 0x03;
	
	
	/**
	 * Byte positions counted from the command's start offset: the four header bytes come first,
	 * then the first byte of Lc.
	 */
	public static final int 	APDU_OFFSET_CLA = 0;
	public static final int 	APDU_OFFSET_INS = 1;
	public static final int 	APDU_OFFSET_P1 = 2;
	public static final int 	APDU_OFFSET_P2 = 3;
	public static final int 	APDU_OFFSET_LC = 4;
	/**
	 * Data starts after the 4-byte header plus a 1-byte Lc (5), or plus a 3-byte extended Lc of 00
	 * and two length bytes (7).
	 */
	public static final short 	DATA_OFFSET = 5;
	public static final short 	DATA_OFFSET_EXT_LEN = 7;
	
	public static final byte FALSE = 0;
	public static final byte TRUE = 1;
	
	/**
	 * Only the three extended case codes give true; unknown or out-of-range values fall to default
	 * and give false.
	 */
	public static boolean isApduCaseExtendedLen(int apduCase)
	{
	    boolean bIsExtendedLen = false;
	    switch(apduCase)
	    {
	    		case ISO7816_4_CASE2_EXTENDED:
	    		case ISO7816_4_CASE3_EXTENDED:
	    		case ISO7816_4_CASE4_EXTENDED:
	    		{
	    			bIsExtendedLen = true;
	    		}
	    		break;
	    		case ISO7816_4_UNKNOWN_CASE:
	    		case ISO7816_4_CASE1:
	    		case ISO7816_4_CASE2_SHORT:
	    		case ISO7816_4_CASE3_SHORT:
	    		case ISO7816_4_CASE4_SHORT:
	    			default:
	    			{
	    			bIsExtendedLen = false;
	    			}
	    }
	    return bIsExtendedLen;
	}
	
	/**
	 * A data block exists only in cases 3 and 4, short or extended.
	 */
	public static boolean hasData(int apduCase)
	{
	    boolean bHasData = false;
	    switch(apduCase)
	    {
	    		case ISO7816_4_CASE3_SHORT:
	    		case ISO7816_4_CASE3_EXTENDED:
	    		case ISO7816_4_CASE4_SHORT:
	    		case ISO7816_4_CASE4_EXTENDED:
	    		{
	    		bHasData = true;
	    		}
	    		break;
	    		case ISO7816_4_UNKNOWN_CASE:
	    		case ISO7816_4_CASE1:
	    		case ISO7816_4_CASE2_SHORT:
	    			case ISO7816_4_CASE2_EXTENDED:
	    			default:
	    			{
	    			bHasData = false;
	    			}
	    }
	    return bHasData;
	}
	
	/**
	 * An Le field exists only in cases 2 and 4, short or extended.
	 */
	public static boolean hasLe(int apduCase)
	{
	    boolean bHasLe = false;
	    switch(apduCase)
	    {
	    		case ISO7816_4_CASE2_SHORT:
	    		case ISO7816_4_CASE2_EXTENDED:
	    		case ISO7816_4_CASE4_SHORT:
	    		case ISO7816_4_CASE4_EXTENDED:
	    		{
	    		bHasLe = true;
	    		}
	    		break;
	    		case ISO7816_4_UNKNOWN_CASE:
	    		case ISO7816_4_CASE1:
	    		case ISO7816_4_CASE3_SHORT:
	    			case ISO7816_4_CASE3_EXTENDED:
	    			default:
	    			{
	    			bHasLe = false;
	    			}
	    }
	    return bHasLe;
	}
	
	/**
	 * Function to find if command APDU has Lc, Data and Le and returns apdu case accordingly
	 * @param commandApdu
	 * @return apdu case if valid else returns ISO7816_4_UNKNOWN_CASE 
	 */
	public static int getCAPDUCase(byte[] commandApdu) {
		return getCAPDUCase(commandApdu, 0, null != commandApdu ? commandApdu.length : 0);
	}
	
	/**
	 * Function to find if command APDU has Lc, Data and Le and returns apdu case accordingly
	 * @param commandApdu
	 * @param cmdStartOffset
	 * @param cmdength
	 * @return apdu case if valid else returns ISO7816_4_UNKNOWN_CASE 
	 */
	public static int getCAPDUCase(byte[] commandApdu, int cmdStartOffset, int cmdength) {
		int apduCase = ISO7816_4_UNKNOWN_CASE;
		// These bounds checks keep every later index inside the array; on any failure the method
		// returns the unknown case.
		if ((commandApdu != null) && (cmdStartOffset >= 0) && (cmdength >= ApduUtils.ISO7816_4_COMMAND_HEADER_LENGTH) 
				&& (commandApdu.length >= cmdength) && (commandApdu.length >= (cmdStartOffset + cmdength)) )
		{
			int cmdDataLen = cmdength - ApduUtils.ISO7816_4_COMMAND_HEADER_LENGTH;

			// check if case 1 or case 2
			if (cmdDataLen == 0)
			{
				// case1
				apduCase = ApduUtils.ISO7816_4_CASE1;
			}
			else if (cmdDataLen == 1)
			{
				// case 2
				apduCase = ApduUtils.ISO7816_4_CASE2_SHORT;
			}
			else
			{
				int cmdLc = commandApdu[cmdStartOffset + ApduUtils.APDU_OFFSET_LC] & 0xFF;

				// Short forms are tested first and need a nonzero Lc. For example, with Lc 0x03:
				// three data bytes make cmdDataLen 4 = 1+3, so case 3. Three data bytes plus a
				// 1-byte Le make 5 = 2+3, so case 4.
				if ( ( (cmdDataLen == (1 + cmdLc)) && (cmdLc != 0) ))
				{
					// case 3
					apduCase = ApduUtils.ISO7816_4_CASE3_SHORT;       
				}
				else if ( ( (cmdDataLen == (2 + cmdLc)) && (cmdLc != 0) ) )
				{
					// case 4
					apduCase = ApduUtils.ISO7816_4_CASE4_SHORT;   
				}
				else if (cmdDataLen >= 3)
				{

					// The extended Lc is the big-endian value of the two bytes after a leading 00.
					// cmdDataLen >= 3 guarantees both bytes are present.
					int lcExt = (commandApdu[cmdStartOffset + ApduUtils.APDU_OFFSET_LC + 1] & 0xFF) << 8 | (commandApdu[cmdStartOffset + ApduUtils.APDU_OFFSET_LC + 2] & 0xFF);

					// For example, 00 01 00 followed by 256 data bytes gives lcExt 256 and
					// cmdDataLen 259 = 3+256, so case 3 extended. Adding a 2-byte Le makes 261 =
					// 5+256, so case 4. With exactly three bytes after a leading zero, those three
					// bytes are the extended Le, so case 2.
					if (((cmdDataLen == 3) && (cmdLc == 0x00) )) 
					{
						// case 2 (Extended)
						apduCase = ApduUtils.ISO7816_4_CASE2_EXTENDED;
					}
					else if ( ((cmdDataLen == (3 + lcExt)) && (cmdLc == 0x00) && (lcExt != 0x0000)) ) 
					{
						// case 3 (Extended)
						apduCase = ApduUtils.ISO7816_4_CASE3_EXTENDED;
					}
					else if ( ((cmdDataLen == (5 + lcExt)) && (cmdLc == 0x00) && (lcExt != 0x0000)) ) 
					{
						// case 4 (Extended)
						apduCase = ApduUtils.ISO7816_4_CASE4_EXTENDED;
					}
				}
			}
		}
		return apduCase;
	}
	
	/**
	 * Returns null for a null or empty array.
	 */
	public static String byteArrayToHexString(byte[] bytesArray)
	{
	    String result = null;

	    if (bytesArray != null && bytesArray.length >= 1)
	    {
	        return byteArrayToHexString(bytesArray, 0, bytesArray.length);
	    }

	    return result;
	}
	
	public static String byteArrayToHexString(byte[] bytesArray, int bytesArrayOffset, int numOfBytes)
	{
	    String result = null;

	    // Returns null when the range is out of bounds or numOfBytes is below 1.
	    if (bytesArray != null && bytesArrayOffset >= 0 && numOfBytes >= 1 && bytesArray.length >= 1 && bytesArray.length  >= (bytesArrayOffset + numOfBytes) )
	    {
	    		result = new String();

	    	    for (int ndx = 0; ndx < numOfBytes; ++ndx)
	    	    {
	    	        result += byteToHexString(bytesArray[ndx + bytesArrayOffset]);
	    	        if (result.length()/2 != (ndx+1)) {
	    	            result = null;
	    	            break;
	    	        }
	    	    }
	    }
	    return result;
	}
	
	public static String byteToHexString(byte bytevalue)
	{
		String strByte = new String();
		byte lowNibbleData = (byte)(bytevalue & 0x0f);
		// The shift sign-extends bytes of 0x80 and above, so 0xA5 gives 0xFA here. nibbleToHex
		// masks it back to 0x0A, which prints as 'A'.
		byte highNibbleData = (byte) (bytevalue >> 4);
		
		strByte += nibbleToHex(highNibbleData);
		strByte += nibbleToHex(lowNibbleData);
		
		return strByte;
	}
	
	private static String nibbleToHex(byte nibble)
	{
		String retChar = new String();
		
		nibble &= 0x0f;
		
		// Values 0 to 9 map to '0' to '9', and 10 to 15 map to uppercase 'A' to 'F'.
		if (nibble <= 0x09) {
			retChar += (char) ('0' + (char) nibble);
		}
		else {
			retChar += (char) ('A' + (char)(nibble-0x0a));
		}
		
		return retChar;
	}

}
