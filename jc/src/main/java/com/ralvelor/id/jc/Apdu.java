package com.ralvelor.id.jc;

/**
 * Static helpers that classify command APDUs by their ISO/IEC 7816-4 case and turn status words
 * into text. The class keeps no mutable fields.
 */
public class Apdu {

	// ISO 7816-4 command header length (CLA, INS, P1 and P2).
	public static final int ISO7816_4_COMMAND_HEADER_LENGTH = 0x0004;

	/** Unknown command case
	 */
	public static final int ISO7816_4_UNKNOWN_CASE = 0x0000;
	/** ISO 7816-4 command case 1 constant.
	 */
	public static final int ISO7816_4_CASE1 = 0x0001;
	/** ISO 7816-4 command case 2 short APDU constant.
	 */
	public static final int ISO7816_4_CASE2_SHORT = 0x0002;
	/** ISO 7816-4 command case 3 short APDU constant.
	 */
	public static final int ISO7816_4_CASE3_SHORT = 0x0003;
	/** ISO 7816-4 command case 4 short APDU constant.
	 */
	public static final int ISO7816_4_CASE4_SHORT = 0x0004;
	/** ISO 7816-4 command case 2 extended APDU constant.
	 */
	public static final int ISO7816_4_CASE2_EXTENDED = 0x0005;
	/** ISO 7816-4 command case 3 extended APDU constant.
	 */
	public static final int ISO7816_4_CASE3_EXTENDED = 0x0006;
	/** ISO 7816-4 command case 4 extended APDU constant.
	 */
	public static final int ISO7816_4_CASE4_EXTENDED = 0x0007;

	 /** Returns the case number according ISO/IEC 7816-4, 5.3 of an input APDU.<br>
	  * <br>
	  * Structure of the command APDU<br>
	  * 						CLA				INS				P1				P2<br>
	  * case 1 | CASE 2 Short:	{CLA				INS				P1				P2}[				Le]                <br>
	  * case 3 Short:	{CLA				INS				P1				P2				Lc				[Data[			[Le]<br>
	  * case 4 Short:	{CLA				INS				P1				P2				Lc				[Data[			Le}]<br>
	  * case 2 EXTENDED:	{CLA				INS				P1				P2[				00}[				Le1				Le2]<br>
	  * case 3 EXTENDED:	{CLA				INS				P1				P2				00				Lc1				Lc2		[Data[			[Le] <br>
	  * case 4 EXTENDED:	{CLA				INS				P1				P2				00				Lc1				Lc2		[Data[			Le[]]<br>
	  * <br>
	  * 	@param commandBuffer The buffer that contains the Command APDU frame. The Command APDU
	  * 			should be enclosed in square brackets if not mandatory:
	  * 			{CLA INS P1 P2[ '00' [Le1 Le2]]} |
	  * 			{CLA INS P1 P2[ Lc [Data[ Le]]]} |
	  * 			{CLA INS P1 P2[ '00' Lc1 Lc2 [Data[ [Le1 Le2]]]]}.
	  * 	@param commandOffset The offset of the command buffer contents to be taken into
	  * 			account.
	  * 	@param receivedLength The length in bytes of the Command APDU.
	  * 	@return The case number of the input Command APDU according ISO 7816-4, or
	  * 			{@link #ISO7816_4_UNKNOWN_CASE} if the buffer, offset or length is invalid.
	  *
	  */
	 public static synchronized int getCAPDUCase(byte[] commandBuffer, int commandOffset, int receivedLength)
	 {
         // Invalid buffer, offset or length.
         if ((commandBuffer == null) || (commandOffset < 0) || (receivedLength < 4) ||
        		(commandBuffer.length < receivedLength) || (commandBuffer.length < commandOffset + receivedLength))
        	 return ISO7816_4_UNKNOWN_CASE;

         // d counts the bytes after CLA INS P1 P2. It is never negative, because a receivedLength
         // below 4 was rejected above. The short tests run before the extended ones, so a non-zero
         // first body byte is always read as a one-byte Lc. The extended forms are reached only
         // when that byte is 0x00. For example, 9 bytes with Lc 03 give d = 5 = 2 + 3, which is
         // case 4 short. A body of 00 00 02, two data bytes, then Le1 Le2 gives d = 7 = 5 + 2,
         // which is case 4 extended. A body of 00 00 00 gives d = 3, which is case 2 extended. A
         // two-byte body starting with 0x00 matches nothing and is reported as unknown.
         int d = receivedLength - ISO7816_4_COMMAND_HEADER_LENGTH;

         // APDU case 1 command {CLA INS P1 P2} 
         if (d == 0) return ISO7816_4_CASE1;

         // APDU case 2 command {CLA INS P1 P2 Le}
         if (d == 1) return ISO7816_4_CASE2_SHORT;

         // All remaining cases include at least two bytes after the header.
         if (d < 2) return ISO7816_4_UNKNOWN_CASE;

         // Calculates the APDU case for cases 3 and 4 short.
         int lc = (commandBuffer[commandOffset + ISO7816_4_COMMAND_HEADER_LENGTH] & 0xFF);

         // APDU case 3 command {CLA INS P1 P2 Lc DATA}
         if (d == 1 + lc && lc != 0) return ISO7816_4_CASE3_SHORT;

         // APDU case 4 command {CLA INS P1 P2 Lc DATA Le}
         if (d == 2 + lc && lc != 0) return ISO7816_4_CASE4_SHORT;

         // Including first byte in Lc an Le fields, we need more than 2 bytes more.
         if (d < 3) return ISO7816_4_UNKNOWN_CASE;

         // Now we compute the 2 Lc/Le bytes as one integer
         int lcle = ((commandBuffer[commandOffset + ISO7816_4_COMMAND_HEADER_LENGTH + 1] & 0xFF) << 8) |
        		 ((commandBuffer[commandOffset + ISO7816_4_COMMAND_HEADER_LENGTH + 2] & 0xFF));

         // APDU case 2 extended command {CLA INS P1 P2 0x00 Le1 Le2}
         if (d == 3 && lc == 0) return ISO7816_4_CASE2_EXTENDED;

         // APDU case 3 extended command {CLA INS P1 P2 0x00 Lc1 Lc2 DATA}
         if (d == 3 + lcle && lc == 0 && lcle != 0) return ISO7816_4_CASE3_EXTENDED;

         // APDU case 4 extended command {CLA INS P1 P2 0x00 Lc1 Lc2 DATA Le1 Le2}
         if (d == 5 + lcle && lc == 0 && lcle != 0) return ISO7816_4_CASE4_EXTENDED;

         // If we get this case, we have an unknown case.
         return ISO7816_4_UNKNOWN_CASE;

	 }

	 /** Gets the string description of an APDU case.
	  * 	@param apduCase The case of the APDU.
	  * 	@return A string description of the given case of APDU.
	  */
	 public static synchronized String getCaseDescription(int apduCase)
	 {
		 // Every result, the default one included, starts with this prefix.
		 String returnString = "ISO/IEC 7816-4, 5.3: ";
		 // Any value other than the seven case constants, ISO7816_4_UNKNOWN_CASE among them,
		 // reaches the default branch.
		 switch (apduCase)
		 {
		 case ISO7816_4_CASE1:
		 {
			 return returnString + "CASE 1";
		 }
		 case ISO7816_4_CASE2_SHORT:
		 {
			 return returnString + "CASE 2 Short";
		 }
		 case ISO7816_4_CASE2_EXTENDED:
		 {
			 return returnString + "CASE 2 Extended";
		 }
		 case ISO7816_4_CASE3_SHORT:
		 {
			 return returnString + "CASE 3 Short";
		 }
		 case ISO7816_4_CASE3_EXTENDED:
		 {
			 return returnString + "CASE 3 Extended";
		 }
		 case ISO7816_4_CASE4_SHORT:
		 {
			 return returnString + "CASE 4 Short";
		 }
		 case ISO7816_4_CASE4_EXTENDED:
		 {
			 return returnString + "CASE 4 Extended";
		 }
		 default:
		 {
			 return returnString + "Unknown case";
		 }
		 }
	 }
	 
	 /**
	  * Describes a response trailer. Both bytes are masked with 0xFF so that negative Java bytes
	  * such as (byte) 0x90 compare equal to the positive case labels. Each label like 0x00FF &
	  * 0x90 is a constant equal to its right operand. Every branch returns, so no case falls
	  * through.
	  */
	 public static synchronized String getTrailerDescription(byte sw1, byte sw2)
	 {
     	// One byte trailer length (SW1). Case break is not evitable.
     	switch(sw1 & 0x00FF)
     	{
     		// 'NORMAL PROCESSING'
     	case 0x00FF & 0x90:
     	{
     		// Only 90 00 is reported as plain success. SW1 90 with any other SW2 is reported as an
     		// unknown coding.
     		if ((sw2 & 0x00FF) == 0x00)
     		{
     			return "Normal processing: No further qualification";
     		}
     		else
     		{
     			return "Normal processing: Unknown coding of SW2";
     		}
     	}
     	// SW2 is the number of response bytes still available, shown in decimal: 61 1A gives 26.
     	case 0x00FF & 0x61:
         {
     		return "Normal processing: 'GET RESPONSE' requested with length of '" +
				((int) (sw2 & 0x00FF)) + "' bytes";
         }
         // 'WARNING PROCESSING'
     	case 0x00FF & 0x62:
         {
             // SW1 values 62, 63, 65, 68, 69 and 6A pick the text from SW2 in a nested switch. Any
             // SW2 not listed gets that group's unknown-coding text.
             switch(sw2 & 0x00FF)
             {
             	case 0x00FF & 0x81:
                 {
                     return "Warning processing: Part of returned data may be corrupted";
                 }
                 case 0x00FF & 0x82:
                 {
                     return "Warning processing: End of file/record reached before reading Le bytes";
                 }
                 case 0x00FF & 0x83:
                 {
                     return "Warning processing: Selected file invalidated";
                 }
                 case 0x00FF & 0x84:
                 {
                     return "Warning processing: FCI not formatted according to 5.1.5";
                 }
             	case 0x00FF & 0x00:
                 {
                     return "Warning processing: No information given";
                 }
                 default:
                 {
                     return "Warning processing: Unknown coding of SW2";
                 }
             }
         }
         case 0x00FF & 0x63:
         {
             switch(sw2 & 0x00FF)
             {
                 case 0x00FF & 0x81:
                 {
                     return "Warning processing: File filled up by the last write";
                 }
                 case 0x00FF & 0x00:
                 {
                	 return "Warning processing: No information given";
                 }
                 default:
                 {
                	 // Only the top four bits of SW2 are tested here, and only its low four bits
                	 // are printed. For example, 63 C3 reports a counter of 3.
                	 if ((sw2  & 0x00FF & ~0x0F) == (0x00FF & 0xC0))
                	 {
                		return "Warning processing: Counter provided by 'X' (" + ((int)(sw2 & 0x0F)) + ")";
                	 }
                	 else
                	 {
                		 return "Warning processing: Unknown coding of SW2";
                	 }
                 }
             }
         }
         // 'EXECUTION ERROR'
     	case 0x00FF & 0x64:
         {
             // Only 64 00 is defined, and any other SW2 is reported as RFU.
             if ((sw2 & 0x00FF) == 0x00)
             {
                 return "Execution error: State of non-volatile memory unchanged";
             }
             else
             {
                 return "Execution error: RFU value of SW2";
             }
         }
         case 0x00FF & 0x65:
         {
             switch(sw2 & 0x00FF)
             {
                 case 0x00FF & 0x81:
                 {
                	 return "Execution error: Memory failure";
                 }
                 case 0x00FF & 0x00:
                 {
                     return "Execution error: No information given";
                 }
                 default:
                 {
                     return "Execution error: Unknown coding of SW2";
                 }
             }
         }
         case 0x00FF & 0x66:
         {
        	 // SW1 0x66 gives the same text for every SW2.
        	 return "Reserved for security-related issues (not defined in ISO/IEC 7816 Part 4)";
         }
         // 'CHECKING ERROR'
     	case 0x00FF & 0x67:
         {
             // SW1 0x67 ignores SW2.
             return "Checking error: Wrong length";
         }
     	case 0x00FF & 0x68:
         {
             switch(sw2 & 0x00FF)
             {
             	case 0x00FF & 0x81:
                 {
                     return "Checking error: Functions in CLA not supported, logical channel not supported";
                 }
                 case 0x00FF & 0x82:
                 {
                     return "Checking error: Functions in CLA not supported, secure messaging not supported";
                 }
                 case 0x00FF & 0x00:
                 {
                     return "Checking error: Functions in CLA not supported, no information given";
                 }
                 default:
                 {
                     return "Checking error: Functions in CLA not supported, unknown coding of SW2";
                 }
             }
         }
     	case 0x00FF & 0x69:
         {
             switch(sw2 & 0x00FF)
             {
                 case 0x00FF & 0x81:
                 {
                     return "Checking error: Command not allowed, command incompatible with the file structure";
                 }
                 case 0x00FF & 0x82:
                 {
                     return "Checking error: Command not allowed, security status not satisfied";
                 }
                 case 0x00FF & 0x83:
                 {
                     return "Checking error: Command not allowed, authentication method blocked";
                 }
                 case 0x00FF & 0x84:
                 {
                     return "Checking error: Command not allowed, referenced data invalidated";
                 }
                 case 0x00FF & 0x85:
                 {
                     return "Checking error: Command not allowed, conditions of use not satisfied";
                 }
                 case 0x00FF & 0x86:
                 {
                     return "Checking error: Command not allowed, command not allowed (no current EF)";
                 }
                 case 0x00FF & 0x87:
                 {
                     return "Checking error: Command not allowed, expected SM data objects missing";
                 }
                 case 0x00FF & 0x88:
                 {
                     return "Checking error: Command not allowed, SM data objects incorrect";
                 }
                 case 0x00FF & 0x00:
                 {
                     return "Checking error: Command not allowed, no information given";
                 }
                 default:
                 {
                     return "Checking error: Command not allowed, inknown coding of SW2";
                 }
             }
         }
     	case 0x00FF & 0x6A:
         {
             switch(sw2 & 0x00FF)
             {
                 case 0x00FF & 0x80:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, incorrect parameters in the data field";
                 }
                 case 0x00FF & 0x81:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, function not supported";
                 }
                 case 0x00FF & 0x82:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, file not found";
                 }
                 case 0x00FF & 0x83:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, record not found";
                 }
                 case 0x00FF & 0x84:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, not enough memory space in the file";
                 }
                 case 0x00FF & 0x85:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, Lc inconsistent with TLV structure";
                 }
                 case 0x00FF & 0x86:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, incorrect parameters P1-P2";
                 }
                 case 0x00FF & 0x87:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, Lc inconsistent with P1-P2";
                 }
                 case 0x00FF & 0x88:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, referenced data not found";
                 }
                 case 0x00FF & 0x00:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, no information given";
                 }
                 default:
                 {
                     return "Checking error: Wrong parameter(s) P1-P2, unknown coding of SW2";
                 }
             }
         }
     	// SW1 6B, 6D, 6E and 6F are defined only with SW2 00. Any other SW2 yields an
     	// unknown-coding text.
     	case 0x00FF & 0x6B:
         {
             if ((sw2 & 0x00FF) == 0x00)
             {
                 return "Checking error: Wrong parameter(s) P1-P2";
             }
             else
             {
                 return "Checking error: Unknwon coding of SW2";
             }
         }
     	// SW2 is shown in decimal, as for 61 XX: 6C 20 shows 32.
     	case 0x00FF & 0x6C:
         {
        	 return "Checking error: Wrong length Le: SW2 indicates the exact length (" + ((int)(0x00FF & sw2)) + ")";
         }
         case 0x00FF & 0x6D:
         {
        	 if ((sw2 & 0x00FF) == 0x00)
             {
                 return "Checking error: Instruction code not supported or invalid";
             }
             else
             {
                 return "Checking error: Unknwon coding of SW2";
             }
         }
         case 0x00FF & 0x6E:
         {
        	 if ((sw2 & 0x00FF) == 0x00)
             {
                 return "Checking error: Class not supported";
             }
             else
             {
                 return "Checking error: Unknwon coding of SW2";
             }
         }
         case 0x00FF & 0x6F:
         {
        	 if ((sw2 & 0x00FF) == 0x00)
             {
                 return "Checking error: No precise diagnosis";
             }
             else
             {
                 return "Checking error: Unknwon coding of SW2";
             }
         }
         default:
         {
        	 // Any SW1 other than 0x61 to 0x6F and 0x90 ends here, whatever SW2 is.
        	 return "ISO/IEC 7816 Part 4: Unknwon coding of trailer (SW1, SW2)";
         }
     	}

    }

}
