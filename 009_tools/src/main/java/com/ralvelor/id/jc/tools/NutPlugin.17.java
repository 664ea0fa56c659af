package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {

	/**
	 * ANSI escape for bold yellow. It colors all following text on terminals that honor ANSI codes
	 * and shows as raw characters elsewhere.
	 */
	static String ANSI_LYELLOW = "\u001b[1;33m";
	/**
	 * This is a boxed Boolean, so the check in the success case unboxes it each time it runs.
	 */
	private static Boolean verbose = true;

	/**
	 * Maps the status word taken from the response to a readable log line. Every listed error is
	 * logged at level 1. Success is logged at level 0, and only while verbose is set.
	 */
	private void getNutErrorMsg(String methodName, byte arrData[]) {
		switch (JCUtil.getStatus(arrData)) {
		// Status cases are written in decimal: 25601 is 0x6401, and 25855 is the 0x64FF named in
		// its own message.
		case 25601:
			logMessage(methodName + ": " + "At least one parameter could not be properly interpreted.",
					1);
			break;
		case 25602:
			logMessage(methodName + ": " + "The function/command has been aborted.", 1);
			break;
		case 25603:
			logMessage(methodName + ": " + "The buffer provided by the caller is too small.",
					1);
			break;
		case 25605:
			logMessage(
					methodName + ": "
							+ "Calling the polling function is not allowed when remote device are allready connected.",
					1);
			break;
		case 25606:
			logMessage(methodName + ": " + "Device specifier/handle value is invalid for the operation.",
					1);
			break;
		case 25607:
			logMessage(methodName + ": " + "Device in SLEEP MODE.", 1);
			break;
		case 25608:
			logMessage(methodName + ": "
					+ "The function executed successfully but could have returned more information than space provided by the caller.",
					1);
			break;
		case 25609:
			logMessage(methodName + ": " + "No response from the remote device received: Time-out.",
					1);
			break;
		case 25610:
			logMessage(methodName + ": " + "RF Error during data transaction with the remote device.",
					1);
			break;
		case 25611:
			logMessage(methodName + ": " + "Attempt to disconnect a not connected remote device.",
					1);
			break;
		case 25612:
			logMessage(methodName + ": " + "Not enough resources Memory, Timer etc(e.g. allocation failed.)",
					1);
			break;
		case 25613:
			logMessage(methodName + ": "
					+ "A non-blocking function returns this immediately to indicate that an internal operation is in progress.",
					1);
			break;
		case 25614:
			logMessage(methodName + ": " + "External RF field detected.", 1);
			break;
		case 25615:
			logMessage(methodName + ": " + "A board communication error occurred (e.g. Configuration went wrong). ",
					1);
			break;
		case 25616:
			logMessage(methodName + ": "
					+ "Message is not allowed by the state machine (e.g. configuration went wrong).",
					1);
			break;
		case 25617:
			logMessage(methodName + ": " + "Invalid State of the particular state machine. ",
					1);
			break;
		case 25619:
			logMessage(methodName + ": " + "Smart tag functionality not supported.", 1);
			break;
		case 25620:
			logMessage(methodName + ": " + " Read operation failed .", 1);
			break;
		case 25621:
			logMessage(methodName + ": " + "Write operation failed.", 1);
			break;
		case 25622:
			logMessage(methodName + ": " + "Non Ndef Compliant.", 1);
			break;
		case 25623:
			logMessage(methodName + ": " + "No registry node matches the specified input data.",
					1);
			break;
		case 25626:
			logMessage(methodName + ": " + "Could not proceed further with the write operation: reached card EOF.",
					1);
			break;
		case 25627:
			logMessage(methodName + ": " + "Incorrect number of bytes received from the card.",
					1);
			break;
		case 25628:
			logMessage(methodName + ": " + "The data format/composition is not understood/correct.",
					1);
			break;
		case 25629:
			logMessage(methodName + ": " + "The remote device (type) is not valid for this request.",
					1);
			break;
		case 25630:
			logMessage(methodName + ": " + "No access has been granted.", 1);
			break;
		case 25631:
			logMessage(methodName + ": " + "There is not sufficient storage available.", 1);
			break;
		case 25635:
			logMessage(methodName + ": " + "The Ndef Format procedure has failed. ", 1);
			break;
		case 25636:
			logMessage(methodName + ": " + "The NCI Cedit error.", 1);
			break;
		case 25637:
			logMessage(methodName + ": " + "Indicates incoming connection.", 1);
			break;
		case 25638:
			logMessage(methodName + ": " + "Indicates Connection was successful.", 1);
			break;
		case 25639:
			logMessage(methodName + ": " + " Indicates Connection failed.", 1);
			break;
		case 25640:
			logMessage(methodName + ": " + "Single Target Detected and Activated. ", 1);
			break;
		case 25641:
			logMessage(methodName + ": " + "Single Target Detected .", 1);
			break;
		case 25642:
			logMessage(methodName + ": " + "Secure element Detected and Activated.", 1);
			break;
		case 25644:
			logMessage(methodName + ": " + "Response Time out for the control message(NFCC not responded).",
					1);
			break;
		case 25645:
			logMessage(methodName + ": " + "Device is already connected.", 1);
			break;
		case 25646:
			logMessage(methodName + ": " + "Device is already connected.", 1);
			break;
		case 25647:
			logMessage(methodName + ": "
					+ "Notification Time out for the control message(NFCC not responded) in case of Deactivation.",
					1);
			break;
		case 25648:
			logMessage(methodName + ": "
					+ "Indicates DH has received generic notification (ex: CORE_RESET_NTF from NFCC)",
					1);
			break;
		case 25649:
			logMessage(methodName + ": " + "This Layer is Not initialised, hence initialisation required.",
					1);
			break;
		case 25650:
			logMessage(methodName + ": " + "The Layer is already initialised, hence initialisation repeated.",
					1);
			break;
		case 25651:
			logMessage(methodName + ": " + "Feature not supported.", 1);
			break;
		case 25652:
			logMessage(methodName + ": "
					+ "The Unregistration command has failed because the user wants to unregister on an element for which he was not registered.",
					1);
			break;
		case 25653:
			logMessage(methodName + ": "
					+ "The Registration command has failed because the user wants to register on  an element for which he is already registered.",
					1);
			break;
		case 25654:
			logMessage(
					methodName + ": " + " Single Tag with Multiple Protocol support detected.",
					1);
			break;
		case 25655:
			logMessage(methodName + ": " + " Feature not supported.", 1);
			break;
		case 25656:
			logMessage(methodName + ": " + "A DESELECT event has occurred.", 1);
			break;
		case 25657:
			logMessage(methodName + ": " + "A RELEASE event has occurred.", 1);
			break;
		case 25658:
			logMessage(methodName + ": " + "The operation is currently not possible or not allowed .",
					1);
			break;
		case 25659:
			logMessage(methodName + ": " + "Indicates DH has received AMS Init MisMatch Ntf.",
					1);
			break;
		case 25660:
			logMessage(methodName + ": " + "Indicates FW version already up to date.", 1);
			break;
		case 25661:
			logMessage(methodName + ": " + "Indicates DH has received AMS antenna not connected.", 1);
			break;
		case 25662:
			// These notification cases log only the colored text, without the methodName prefix.
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates DH has received System L1 Notificaiton message.", 1);
			break;
		case 25663:
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates DH has received System L2 Notificaiton message.", 1);
			break;
		case 25664:
			logMessage(methodName + ": " + "Indicates collision during EmvCo profile mode.", 1);
			break;
		case 25665:
			logMessage(methodName + ": " + "Indicates DH has received eSE Removed Notification.", 1);
			break;
		case 25666:
			logMessage(methodName + ": " + "Indicates that the eSE Power Cycle Sequence has Failed.", 1);
			break;
		case 25667:
			logMessage(methodName + ": " + "Indicates eSE activation has failed.", 1);
			break;
		case 25668:
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates DH has received System L3 Notificaiton message.", 1);
			break;
		case 25669:
			logMessage(methodName + ": " + "Indicates DH has received Proprietary Reader Ntf.", 1);
			break;
		case 25670:
			logMessage(methodName + ": " + "Indicates DH has received Proprietary Ntf with Pll Unlocked Info.", 1);
			break;
		case 25674:
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates WTX Event received.", 1);
			break;
		case 25711:
			logMessage(methodName + ": " + "The sytem is busy with the previous operation.", 1);
			break;
		case 25728:
			logMessage(methodName + ": " + "NFCC FW is too old.", 1);
			break;
		case 25729:
			logMessage(methodName + ": " + "NFCC FW is too new.", 1);
			break;
		case 25732:
			logMessage(methodName + ": " + "Indicates NFCC has not received any UART message after VEN.", 1);
			break;
		case 25733:
			logMessage(methodName + ": " + "Indicates MW received a Generic Error Ntf with the status code not handle in MW.", 1);
			break;
		case 25745:
			logMessage(methodName + ": " + "Shutdown in progress, cannot handle the request at this time.", 1);
			break;
		case 25746:
			logMessage(methodName + ": " + "Target is no more in RF field.", 1);
			break;
		case 25747:
			logMessage(methodName + ": " + "Request is rejected.", 1);
			break;
		case 25748:
			logMessage(methodName + ": " + "Target is not connected.", 1);
			break;
		case 25749:
			logMessage(methodName + ": " + "Invalid handle for the operation.", 1);
			break;
		case 25750:
			logMessage(methodName + ": " + "Process aborted.", 1);
			break;
		case 25751:
			logMessage(methodName + ": " + "Requested command is not supported.", 1);
			break;
		case 25752:
			logMessage(methodName + ": " + "Tag is not NDEF compilant.", 1);
			break;
		case 25753:
			logMessage(methodName + ": " + "NFCC FW Download was Interrupted, hence session is OPEN. NFCC not responding in normal mode.", 1);
			break;
		case 25778:
			logMessage(methodName + ": " + "Indicates RF time out.", 1);
			break;
		case 25838:
			logMessage(methodName + ": " + "JCOP update Post Script failed.", 1);
			break;
		case 25839:
			logMessage(methodName + ": " + "JCOP update Plan not found.", 1);
			break;
		case 25840:
			logMessage(methodName + ": " + "The current module is busy ; one might retry later.", 1);
			break;
		case 25842:
			logMessage(methodName + ": " + "The Abort mechanism has failed for unexpected reason: user can try again.", 1);
			break;
		case 25845:
			logMessage(methodName + ": " + "The Registration command has failed because the user wants to register as target on a operating mode not supported", 1);
			break;
		case 25854:
			logMessage(methodName + ": " + "Unknown error Status Codes.", 1);
			break;
		case 25855:
			logMessage(methodName + ": " + "Error Code 0x64FF Received (Generic error)", 1);
			break;
		// 36864 is 0x9000, the ISO 7816 success status word. It is the only case here that logs at
		// level 0.
		case 36864:
			if (verbose) {
				logMessage(methodName + ": " + "Successful completion", 0);
			}
			break;
		// An unlisted status prints the whole response in hex, not just the status word, so the
		// surrounding data can be inspected.
		default:
			logMessage(
					methodName + ": " + "Unknown error received: " + NutPlugin.ANSI_LYELLOW+byteArrayToHexString(arrData, 0, arrData.length),
					1);
			break;
		}
	}

	// Convert hex string to byte array
	public static void populateBytes(String s, byte[] b, int offset, int length) {
		long n_bytes = length;
		long l = s.length();
	    // The string must hold exactly two hex digits per requested byte, or nothing is written.
	    // The check is done in long so that length * 2 cannot wrap for large lengths.
	    if (l != n_bytes * 2) {
	    	throw new IllegalArgumentException("[populateBytes] IllegalArgumentException: incorrect input - populateBytes length check failed");
	    }
	    for ( int i=0; i < l; i += 2 ) 
	    {
			// Each pair of hex digits becomes one byte, high digit first. For example "0A1F" gives
			// b[offset] = 0x0A and b[offset+1] = 0x1F. Upper and lower case digits both parse, and
			// any other character throws NumberFormatException.
			b[offset + i / 2] = (byte) ((Integer.parseInt(s.charAt(i)+"", 16) << 4) + (Integer.parseInt(s.charAt(i+1)+"", 16)));
	    }
	  }
	
	public static void stringToHex(String str, byte[] arr, int offset) {
		for ( int i=0; i < str.length(); ++i ) {
			// Each char is cast to byte, keeping only its low 8 bits, so characters above 0xFF
			// lose their upper bits. The caller must leave room for offset + str.length() bytes.
			arr[offset+i] = (byte) str.charAt(i);
		}
	}
	
	// Convert byte array to hex string
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes)
	{
	    // Two output characters per input byte; an empty array gives an empty string.
	    char[] hexChars = new char[bytes.length * 2];
	    for (int j=0; j < bytes.length; ++j )
	    {
	        // The mask undoes sign extension, so a byte of 0xA5 (-91) yields v = 165 and the
	        // characters "A5" rather than a negative index.
	        int v = bytes[j] & 0xff;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0f];
	    }
	    return new String(hexChars);
	}
	
	 public static String convertToHexString(byte[] input, int offset, int length)
	  {
	    StringBuffer buf = new StringBuffer();
	    // The loop stops at index length, not offset + length, so length acts as an exclusive end
	    // index. With a nonzero offset, fewer than length bytes are converted.
	    for (int j=offset; j < length; ++j )
	    {
	      // The byte is sign-extended when promoted to int, but the & 15 mask leaves only bits 4
	      // to 7. So 0xA5 still gives c = 10.
	      int c = (input[j] >>> 4) & 15;
	      int counter = 0;
	      // This body runs exactly twice per byte: first for the high nibble, then for the low
	      // nibble set at the end of the first pass.
	      do
	      {
	        if ((0 <= c) && (c <= 9)) {
	          // 48 is '0' and 97 is 'a', so this output is lower case; for example 0x3C becomes
	          // "3c". Note that bytesToHex writes upper case.
	          buf.append((char)(48 + c));
	        } else {
	          buf.append((char)(97 + (c - 10)));
	        }
	        c = input[j] & 15;
	      } while (counter++ < 1);
	    }
	    return buf.toString();
	  }
}
