/*
 * Turns shell commands into calls on an OPApplet terminal. Each public method takes arguments that
 * have already been parsed, maps option words to numeric codes or builds byte layouts, and passes
 * them on to the terminal. The key commands read references from static argument holders, shared
 * with OPAppletPlugin, which the option parser fills before the method runs. Every STORE DATA path
 * goes through storeDataCMDApi. It keeps the block counter and P1 in static fields, so
 * certificate, RSA key and notification uploads all share one block sequence.
 * getDataResponseValidation turns GET DATA responses for known tags into text and otherwise falls
 * back to hex.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.StringData;
import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.Apdu;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.OPApplet;
import com.ralvelor.id.jc.OPKey;
import com.ralvelor.id.tlv.TLV;
import com.ralvelor.id.tlv.TlvParser;
import com.ralvelor.pkcs.PKCS12Token;
import com.ralvelor.pkcs.PKCS8Token;

import java.util.ArrayList;
import java.util.List;

public class OPAppletPluginApi extends JCShellBasePluginApi {
	
	/**
	 * Modulus lengths in bytes; putPubKeyCMDApi accepts only these two, and storeDAPKeyCMDApi
	 * accepts only the first.
	 */
	public static final int RSA_KEY_LEN128 = 128;	// 1024 bit RSA key (Modulus Length in bytes)
	public static final int RSA_KEY_LEN256 = 256;	// 2048 bit RSA key (Modulus Length in bytes)
	/**
	 * Compared with the 20 hex characters that start at the Java Card pattern found in a GET DATA
	 * 0066 response.
	 */
	public static final String JAVA_CARD_VERSION = "2B060104012A026E0103";
	
	/**
	 * Hex request tag; listNotificationsApi appends "00" to form a request with zero length.
	 */
	public static final String LIST_NOTIFICATION_REQUEST_TAG = "BF28";
	/**
	 * Hex text for the format byte 0x11, which storeDataCMDApi ORs into P1; with the last-block
	 * bit this gives 0x91.
	 */
	public static final String P1_STORE_DATA_UICC = "11";
	public static final byte NOTIFICATION_METADATA_TAG = (byte) 0xA0;
	public static final byte NOTIFICATION_RESPONSE_TAG_BYTE1 = (byte) 0xBF;
	public static final byte NOTIFICATION_RESPONSE_TAG_BYTE2 = (byte) 0x2F;
	/**
	 * Tag written in front of the sequence number in the body of a remove-notification request.
	 */
	public static final byte NOTIFICATION_SEQUENCE_TAG = (byte) 0x80;
	
	public static final String REMOVE_NOTIFICATION_REQUEST_TAG = "BF30";

	
	/**
	 * Operation words that notificationsCMDApi matches without regard to case.
	 */
	private static final String listOperation = "list";
	private static final String removeOperation = "remove";
	private static final String listAndRemoveOperation = "listandremove";
	
	/**
	 * One holder reused for every argument: printKeyCMDApi refills it with getNthArg for each
	 * reference before reading its set and id.
	 */
	static OPKeyData prtKeyRef = new OPKeyData("keyref", 
			"Key reference syntax: SET/ID.", (String)null, 2);
	/**
	 * Accepts from zero to Integer.MAX_VALUE references; when none is given, printKeyCMDApi prints
	 * the whole repository.
	 */
	static ArgList prtKeyRefList = new ArgList("keyrefs", 
			"List of key references.", prtKeyRef, 0, Integer.MAX_VALUE, false);
	static ArgBlock prtKeySpec = new ArgBlock(new ArgEater[]
					{prtKeyRefList}, 
					"Print information about keys currently stored in the off-card repository.\n" + 
					"Example usage: print-key 1/1 1/2 1/3. By default information about all\n" + 
					"keys is printed.", 0, true);
	
	/**
	 * Holder reused by deleteKeyCMDApi in the same refill-then-read way as prtKeyRef.
	 */
	static OPKeyData delKeyRef = new OPKeyData("keyref", 
			"Key reference syntax: SET/ID.", (String)null, 2);
	static ArgList delKeyRefList = new ArgList("keyrefs", 
			"List of key references.", delKeyRef, 0, Integer.MAX_VALUE, false);
	static ArgBlock delKeySpec = new ArgBlock(new ArgEater[]
					{delKeyRefList}, 
					"Delete keys currently stored in the off-card repository.\n" +
					"Example usage: delete-key 1/1 1/2 1/3. By default all\n" +
					"keys are removed from the repository.", 0, true);
	
	/**
	 * Zero passed as offset, target key set or the second initializeUpdate argument, and used as
	 * the array index in putPubKeyCMDApi.
	 */
	private static final int defaultValue = 0;
	/**
	 * Block number for the next STORE DATA. It is static, so it carries over between calls and
	 * instances until a last block resets it to 0.
	 */
	static int sDataBlockNr = 0;
	/**
	 * P1 for STORE DATA, rebuilt from scratch on every storeDataCMDApi call.
	 */
	static int p1 = 0;
	
	//-----------------------------------------------------------------------------

	public void selectCMDApi(OPApplet terminal){
		// select applet
		terminal.selectCMWithoutAid();
	}
	
	
	public void setKeyCMDApi(OPApplet terminal, OPKey[] keys) 
	{
		// Hands over the keys in array order, one setKey call each.
		for (OPKey key : keys)
		{
			terminal.setKey(key);
		}
	}
	
	//-----------------------------------------------------------------------------

	public void printKeyCMDApi(OPApplet terminal, int num)
	{
		// num is the number of references parsed; zero or less prints every key held in the
		// repository.
		if (num > 0) { // print only specified keys
			for (int x=0; x<num; x++) {
				// Overwrites the shared holder with the x-th parsed reference before it is looked
				// up.
				prtKeyRefList.getNthArg(x, prtKeyRef);
				JCShell.println(
					OPKeyData.toString(terminal.getKey(prtKeyRef.getKeySet(), prtKeyRef.getKeyId()))
					);
			}
		} else { // print all available keys 
			OPKey[] keyRepository = terminal.getKeys();
			for (int y=0; y<keyRepository.length; y++) {
				// Null slots and entries with a negative key type are left out of the listing.
				if (keyRepository[y] != null && keyRepository[y].getKeyType() >= 0) {
					JCShell.println(OPKeyData.toString(keyRepository[y]));
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------

	public void deleteKeyCMDApi(OPApplet terminal, int num)
	{
		// num is the number of parsed references; zero or less deletes every non-null entry.
		if (num > 0) { // delete only specified keys
			for (int x=0; x<num; x++) {
				delKeyRefList.getNthArg(x, delKeyRef);
				terminal.deleteKey(delKeyRef.getKeySet(), delKeyRef.getKeyId());
			}
		} else { // delete all available keys
			// The array is fetched once, before any deletion, so the loop walks the keys as they
			// stood at the start.
			OPKey[] keyRepository = terminal.getKeys();
			for (int y=0; y<keyRepository.length; y++) {
				if (keyRepository[y] != null) {
					terminal.deleteKey(keyRepository[y].getKeySet(), keyRepository[y].getKeyId());
				}
			}
		}
	}

	//-----------------------------------------------------------------------------

	public void initUpdateCMDApi(OPApplet terminal, int keySetNr,int sequenceCounter)
	{
		// perform initialize update
		terminal.initializeUpdate(keySetNr, defaultValue, sequenceCounter);
	}
	
	//-----------------------------------------------------------------------------

	public void extAuthCMDApi(OPApplet terminal, String option)
	{ 
		// Security level codes: plain 0, mac 1, enc 3, rmac 16, crmac 17, crmacenc 19,
		// crmacencrenc 51. These line up with the labels in getSessionState: 19 is 16 + 3 (R-MAC
		// plus C-MAC and C-ENC), and 51 adds 32 for R-ENC.
		if (option.equalsIgnoreCase("plain")) {
			terminal.externalAuthenticate(0);
		} else if (option.equalsIgnoreCase("mac")) {
			terminal.externalAuthenticate(1);
		} else if (option.equalsIgnoreCase("enc")) {
			terminal.externalAuthenticate(3);
		} else if (option.equalsIgnoreCase("rmac")) {
			terminal.externalAuthenticate(16);
		} else if (option.equalsIgnoreCase("crmac")) {
			terminal.externalAuthenticate(17);
		} else if (option.equalsIgnoreCase("crmacenc")) {
			terminal.externalAuthenticate(19);
		} else if (option.equalsIgnoreCase("crmacencrenc")) {
			terminal.externalAuthenticate(51);
		} else {
			// Matching ignores case; any other word throws before a command reaches the card.
			throw new IllegalArgumentException("unknown security level: " + option);
		}
	}

	//-----------------------------------------------------------------------------

	public void flushCMDApi(OPApplet terminal)
	{
		terminal.flush();
	}
	
	//-----------------------------------------------------------------------------

	public byte[] sendCMDApi(OPApplet terminal, byte[] apduBytes, boolean trace)
	{
		byte[] response = null;
		try {
			// Extended-length APDUs need a separate send path, so the APDU case number is worked
			// out first.
			int caseNr = Apdu.getCAPDUCase(apduBytes, 0, apduBytes.length);
			// Case numbers 5, 6 and 7 go to sendExtendedLenApdu; every other case goes to the
			// normal send.
			if (caseNr == 5 || caseNr == 6 || caseNr == 7) {
				response = terminal.sendExtendedLenApdu(apduBytes, 0, apduBytes.length);
			} else {
				response = terminal.send(apduBytes, 0, apduBytes.length);
			}
		} finally {
			// Runs even when the send throws. While the global trace flag is off, the trace
			// terminal's log is cleared after each command.
			if (!JCShell.trace) // switch off apdu logging
				JCShell.traceTerminal.setLog(null);
		}
		return response;
	}
	
	//-----------------------------------------------------------------------------

	public void setSecCMDApi(OPApplet terminal, String option) {
		// Uses the same word-to-code mapping as extAuthCMDApi, but only records the level for
		// later commands and sends no authentication.
		if (option.equalsIgnoreCase("plain")) {
			terminal.setSecurityLevel(0);
		} else if (option.equalsIgnoreCase("mac")) {
			terminal.setSecurityLevel(1);
		} else if (option.equalsIgnoreCase("enc")) {
			terminal.setSecurityLevel(3);
		} else if (option.equalsIgnoreCase("rmac")) {
			terminal.setSecurityLevel(16);
		} else if (option.equalsIgnoreCase("crmac")) {
			terminal.setSecurityLevel(17);
		} else if (option.equalsIgnoreCase("crmac")) {
			terminal.setSecurityLevel(17);
		} else if (option.equalsIgnoreCase("crmacenc")) {
			terminal.setSecurityLevel(19);
		} else if (option.equalsIgnoreCase("crmacencrenc")) {
			terminal.setSecurityLevel(51);
		}
		else {
			throw new IllegalArgumentException("unknown security level: " + option);
		}
	}
	
	//-----------------------------------------------------------------------------

	public void putKeySetCMDApi(OPApplet terminal, int option, OPKey[] retKeys, int keySetNo,
			String keySetStr, String operation) {
		// keySetStr is parsed inside the loop, so every pass sends the same three keys, option
		// times in all.
		for (int x = 0; x < option; x++) {
			int keySetNr = Integer.parseInt(keySetStr);
			// Key ids 1, 2 and 3 of the set fill retKeys[0] to retKeys[2]; the caller's array
			// needs at least three slots.
			retKeys[0] = terminal.getKey(keySetNr, 1);
			retKeys[1] = terminal.getKey(keySetNr, 2);
			retKeys[2] = terminal.getKey(keySetNr, 3);
			
			// For an explicit replace, the target set comes from the rSet option parsed by
			// OPAppletPlugin.
			storeKeys(terminal, operation, retKeys, OPAppletPlugin.rSetOpt, OPAppletPlugin.rSet);	
		}
	}

	/**
	 * With no operation, this tries an add (putKey mode 4, target 0) and, if that throws
	 * JCException, a replace (mode 2) of the first key's own set. "add" and "replace" force one
	 * mode each. Any other word sends nothing.
	 */
	private static void storeKeys(OPApplet terminal, String operation, OPKey[] retKeys, Option keyOpt, StringData keyString) {
		if (operation == null || operation.length() == 0) {
			// add, if that fails, replace
			try {
				terminal.putKey(4, retKeys, 0);
			} catch (JCException e) {
				JCShell.println("Add new key set didn't work, try replace ...");
				// The fallback replaces the set named by retKeys[0], so the first key must be
				// non-null here.
				terminal.putKey(2, retKeys, retKeys[0].getKeySet());
			}
		} else {
			// perform add or replace explicitly
			if (operation.equalsIgnoreCase("add")) {
				terminal.putKey(4, retKeys, 0);
			} else if (operation.equalsIgnoreCase("replace")) {

				// A replace needs its target set given explicitly; without it nothing is sent.
				if (!keyOpt.isSet()) {
					throw new IllegalArgumentException("The key set to be replaced must be defined.");
				}
				terminal.putKey(2, retKeys, Integer.parseInt(keyString.getString()));
			}
		}
	}
	
	//-----------------------------------------------------------------------------
		
	public void putKeyCMDApi(OPApplet terminal, int option, OPKey[] retKeys, String operation){
		
		// option is the number of put-key arguments; each one is parsed into the shared putKeyKey
		// and stored at the same index of retKeys.
		for (int x = 0; x < option; x++) {
			OPAppletPlugin.putKeyList.getNthArg(x, OPAppletPlugin.putKeyKey);
			retKeys[x] = OPAppletPlugin.putKeyKey.getKey();
			
			// An argument that carried no key material is looked up in the off-card repository by
			// its set and id.
			if (retKeys[x] == null) {					
				retKeys[x] = terminal.getKey(OPAppletPlugin.putKeyKey.getKeySet(), OPAppletPlugin.putKeyKey.getKeyId());
			}
		}
		storeKeys(terminal, operation, retKeys, OPAppletPlugin.rKeySetOpt, OPAppletPlugin.rKeySet);
	}
	
	//-----------------------------------------------------------------------------

	public void authCMDApi(OPApplet terminal, int securityLevel, String[] sl_params, byte[] keyData) {

		// Words are read in order, so a later level word overrides an earlier one. Any other word
		// is parsed as hex key data, and the last such word wins. The securityLevel argument stays
		// in force if no level word appears.
		for (int x = 0; x < sl_params.length; x++) {
			if (sl_params[x].equalsIgnoreCase("plain")) {
				securityLevel = 0;
			} else if (sl_params[x].equalsIgnoreCase("mac")) {
				securityLevel = 1;
			} else if (sl_params[x].equalsIgnoreCase("enc")) {
				securityLevel = 3;
			} else {	// maybe a key is used
				keyData = JCApduData.parseData(sl_params[x]);
			}	
		}
		// if a key was given, use it as the default key set
		if (keyData != null) {
			// The key fills ids 1 to 3 of key set 255, the initial key set that the handshake looks
			// up for the card's default key version FF (a DES key, as before).
			for (int id = 1; id <= 3; id++)
				terminal.setKey(new OPKey(255, id, 129, keyData));
		}
		// EXTERNAL AUTHENTICATE depends on the session that INITIALIZE UPDATE opens, so the two
		// calls must keep this order.
		terminal.initializeUpdate(0, defaultValue, 0);
		terminal.externalAuthenticate(securityLevel);
	}
	
	//-----------------------------------------------------------------------------

	public void setScpCMDApi(OPApplet terminal, int scp)
	{
		terminal.setSCP(scp);
	}
	
	//-----------------------------------------------------------------------------

	public byte[] getDataCMDApi(OPApplet terminal, byte[] optData)
	{
		byte[] response = null;
		// The tag must be exactly two bytes, high then low; anything else throws before sending.
		if (optData != null && optData.length == 2) {
			try {
				response = terminal.getData(optData[0], optData[1]); // tagHi, tagLo
			} catch (JCException e) { 
				// For low tag byte C0, an error with code -4 is not fatal: the APDU carried in the
				// exception becomes the result. Every other failure is rethrown.
				if (e.errorCode == -4 && optData[1] == (byte)0xC0) {
					response = (byte[])e.apdu;
				}
				else {
					throw e;
				}
			}			
			return response;
		} else {
			throw new IllegalArgumentException("Invalid tag parameter.");
		}
	}
	
	/**
	 * Chooses a decoder from the two tag bytes: 00E0 or 00C0 key information, 0066 card data,
	 * 00A5, 2F00. Each decoder expects the two status bytes at the end of the response. Unknown
	 * tags, and a 2F00 response with a wrong header, come back as plain hex.
	 */
	public String getDataResponseValidation(byte[] optData, byte[] response) {
		StringBuilder sbDataValue = new StringBuilder();
		if (optData[0] == 0 && (optData[1] == (byte) 0xE0 || optData[1] == (byte) 0xC0)) {
			try {
				int totalLen = 0;
				int index = 0;
				if (optData[1] == (byte) 0xE0) {
					// The E0 form needs at least a tag, a length and the two status bytes.
					if (response.length < 4) {
						return "Invalid Format\r\n";
					}
					// Accepts either 00 E0 LL or E0 LL. Example: E0 0C, then 12 bytes, then 90 00
					// is 16 bytes long; totalLen is 12, index is 2, and 16 - 2 - 2 = 12 passes.
					if (response[index] == 0 && response[index + 1] == (byte) 0xE0) { // 2 Byte Coded length
						totalLen = response[2] & 0xFF;
						index = 3;
					} else if (response[index] == (byte) 0xE0) { // 1 Byte Coded length
						totalLen = response[index + 1] & 0xFF;
						index = 2;
					} else {
						return "Invalid Format\r\n";
					}
					if (totalLen != response.length - index - 2) {
						return "Inconsistent TLV\r\n";
					}
				} else {
					// A C0 response has no wrapper, so parsing starts at byte 0.
					totalLen = response.length - 2;
					index = 0;
				}
				// Stops once fewer than five bytes remain, or at the first byte that is not a C0
				// tag.
				while (index < response.length - 2 - 2) {
					if (response[index] != (byte) 0xC0)
						break;
					// numOfDes is the entry's length byte read as a signed value. It needs at
					// least id, version and one type/length pair, so at least 4.
					int numOfDes = response[++index];
					if (numOfDes < 4) {
						return "Invalid Format\r\n";
					}
					sbDataValue.append("Key information:\r\n");
					sbDataValue.append("  Key ID          :   ").append(((response[++index]) & 0xFF) + "\r\n");
					sbDataValue.append("  Key version     :   ").append(((response[++index]) & 0xFF) + "\r\n");
					
					// Takes off id and version; each component then uses one type byte and one
					// length byte. Example: C0 04 01 20 88 10 prints key id 1, version 32 and one
					// AES component of 16 bytes. numOfDes goes 4, 2, 0, so the loop runs once.
					numOfDes -= 2;
					int i = 0;
					while (numOfDes > 1) {
						i++;
						sbDataValue.append("  Key component " + i + " :" + "\r\n");
						sbDataValue.append("    Type          :   ")
								.append(keyTypeName((response[++index]) & 0xFF) + "\r\n");
						sbDataValue.append("    Length        :   ").append(((response[++index]) & 0xFF) + " bytes" + "\r\n");
						numOfDes -= 2;
					}
					// move on to the next key information tag
					index++;
				}
				return sbDataValue.toString();

			} catch (Exception e) {
				// Any exception, such as reading past the end of a short response, yields a fixed
				// message instead of propagating.
				return "Exception occured\r\n";
			}

		} else if (optData[0] == 0 && optData[1] == 0x66) {

			int indexPos = -1;
			String version = "";
			// Patterns are searched in the hex text, so a hex position is twice a byte offset.
			String gp = JCInfo.toHex(response, 0, response.length);

			// A match at position 0 is ignored because the test is > 0. indexPos becomes the byte
			// offset of the length byte in front of the 7-byte pattern. Version bytes start 8
			// bytes after it, and their count is that length minus 7. Example: length 0A with 02
			// 02 01 following prints 2.2.1.
			if ((indexPos = gp.indexOf("2A864886FC6B02")) > 0) {
				indexPos = (indexPos - 2) / 2;
				for (int i = 0; i < response[indexPos] - 7; i++) {
					version += (i == 0 ? "" : ".") + response[indexPos + 8 + i];
				}
				sbDataValue.append("Global Platform version                : " + version + "\r\n");
			}

			// The two bytes after the 7-byte pattern (hex characters 14 to 17) are printed as
			// protocol and option. For example, 02 then 15 prints "02 option 15".
			if ((indexPos = gp.indexOf("2A864886FC6B04")) > 0) {
				sbDataValue.append("Global Platform Secure Channel Protocol: "
						+ gp.substring(indexPos + 14, indexPos + 16) + " option "
						+ gp.substring(indexPos + 16, indexPos + 18) + "\r\n");
			}
			// The 18-character pattern plus the next byte forms a 20-character value. If it equals
			// JAVA_CARD_VERSION, it prints as 3.0.x. Otherwise the last hex digit gives the minor
			// number, so a final byte 02 prints 2.2 and 01 prints 2.1.x.
			if ((indexPos = gp.indexOf("2B060104012A026E01")) > 0) {	// Java Card version OID

				String jcVersion = gp.substring(indexPos, indexPos + 20);	
				if(jcVersion.equals(JAVA_CARD_VERSION)){
					sbDataValue.append("Java Card version                      : 3.0.x Classic Edition");
				}
				else{
					String jcSubVersion = gp.substring(indexPos + 19, indexPos + 20);
					sbDataValue.append("Java Card version                      : 2." + jcSubVersion
							+ (jcSubVersion.equals("1") ? ".x" : "") + "\r\n"); 
				}
			}
			return sbDataValue.toString();
		} else if (optData[0] == 0 && optData[1] == (byte) 0xA5) {

			// Expects A5 and a one-byte length; the parsing of the inner tags starts at offset 2.
			if (response[0] != (byte) 0xA5) {
				return "Invalid Response\r\n";
			}

			int indexPos = 2;
			String version = "";
			String Globalcounter = "";
			while (indexPos < response.length - 2) {
				switch (response[indexPos]) {
				// Tag 80 must have length 2, and its two value bytes are appended in reverse
				// order: 80 02 01 00 prints "0001".
				case (byte) 0x80:
					if (response[indexPos + 1] != 0x02) {
						return "Invalid TagLength\r\n";
					}
					Globalcounter += Util.byteToHexString(response[indexPos + 3]);
					Globalcounter += Util.byteToHexString(response[indexPos + 2]);
					indexPos += 4;
					break;
				// Only 9F08 with length 2 is accepted; its two bytes are printed in order, so 9F
				// 08 02 01 02 prints "0102".
				case (byte) 0x9F:
					if (response[indexPos + 1] == 0x08) {
						
						if (response[indexPos + 2] != 0x02) {
							return "Invalid TagLength\r\n";
						}
						version += Util.byteToHexString(response[indexPos + 3]);
						version += Util.byteToHexString(response[indexPos + 4]);
						indexPos += 5;
					}
					else {
						return "Invalid TagLength\r\n";
					}
					break;
				// Any other inner tag stops parsing and returns an error message instead of a
				// partial result.
				default:
					return "Invalid Tag Value\r\n";
				}
			}
			sbDataValue.append("Version                :" + version + "\r\n");
			sbDataValue.append("Global Update Counter  :" + Globalcounter + "\r\n");
			return sbDataValue.toString();
		} else if (optData[0] == (byte) 0x2F && optData[1] == 0x00) {
			if ((response[0] == (byte) 0x2F) && (response[1] == 0x00)) {

				// retVal[1] is the offset of the last length byte, so the content starts at the
				// next byte.
				int[] retVal = parseTlvLength(response, 2);
				int totalLen = retVal[0];
				int index = retVal[1];

				// The content length must match what lies between the length field and the two
				// status bytes. Example: 2F 00 0B, then 11 bytes, then 90 00 gives 16 - 1 - 4 =
				// 11.
				if (totalLen != (response.length - 1 - (index + 2)))
					throw new JCException(-4, response,
							" Malformed Response from card ");

				int tagLen = 0;
				// Each entry must be a 61 template holding a 4F AID. The method returns right
				// after printing the first AID it finds.
				while (totalLen >= index) {
					if (!((response[++index] & 0xFF) == 0x61))
						throw new JCException(-4, response,
								" Malformed Response from card ");
					retVal = parseTlvLength(response, ++index);
					tagLen = retVal[0];
					index = retVal[1];
					// A 61 template of length zero is skipped.
					if (tagLen <= 0)
						continue;

					if ((response[++index] & 0xFF) != 0x4F) {
						throw new JCException(-4, response,
								" Malformed Response from card ");
					}

					retVal = parseTlvLength(response, ++index);
					tagLen = retVal[0];
					index = retVal[1];
					// An AID has to be 5 to 16 bytes long; other lengths return a message and
					// print nothing.
					if (tagLen < 5 || tagLen > 16) {
						return "Invalid Application AID\r\n";
					}

					byte[] aid = new byte[tagLen];
					for (int i = 0; i < tagLen; i++) {
						aid[i] = response[++index];
					}
					sbDataValue.append(" Application AID " + Util.byteArrayToHexString(aid) + "\r\n");
					index += (2 + tagLen);
					return sbDataValue.toString();
				}
			}
		}
		// Reached by unknown tags, by 2F00 responses with a wrong header, and by 2F00 content in
		// which no AID was printed.
		return Util.byteArrayToHexString(response);
}

	/**
	 * Names the component type bytes found in C0 key information entries; any other value gives
	 * "unknown".
	 */
	private static String keyTypeName(int i) {
		switch (i) {
		case 0x80:
			return "DES";
		case 0x88:
			return "AES";
		case 0xA0:
			return "RSA Public Key - public exponent";
		case 0xA1:
			return "RSA Public Key - modulus";
		case 0xA2:
			return "RSA Private Key - modulus";
		case 0xA3:
			return "RSA Private Key - private exponent";
		case 0xA4:
			return "RSA Private Key - CRT component P";
		case 0xA5:
			return "RSA Private Key - CRT component Q";
		case 0xA6:
			return "RSA Private Key - CRT component PQ";
		case 0xA7:
			return "RSA Private Key - CRT component DP1";
		case 0xA8:
			return "RSA Private Key - CRT component DQ1";
		default:
			break;
		}
		return "unknown";
	}
	
	/*
	 * Parse the length in which TLV length is provided 
	 * */
	private int[] parseTlvLength(byte[] response, int index) {
		// Returns {length, offset of the last length byte}. 81 takes the next byte, 82 takes the
		// next two bytes big-endian, and any other byte is itself the length. Example: 82 01 00
		// gives 256 and moves the offset by 2. A null response gives {0, 0}.
		int[] retVal= new int[2];
		if(response !=null){
		switch(response[index]){
		    case (byte)0x81:
		        retVal[0]= response[++index] & 0xFF;
		        retVal[1]=index;
		        break;
		    case (byte)0x82:
		        byte[] length=new byte[2];
		        length[0]=response[++index];
		        length[1]=response[++index];
		        retVal[0]= Integer.parseInt(Util.byteArrayToHexString(length), 16);
		        retVal[1]=index;
		        break;
		    default:
		    	 retVal[0] = response[index] & 0xFF;
			     retVal[1]=index;
		}
		}
		return retVal;
	}
	
	//-----------------------------------------------------------------------------

	public void putDataCMDApi(OPApplet terminal, byte[] tag, byte[] data) {

		// The tag must be two bytes, and the whole data array from offset 0 is sent as the PUT
		// DATA body.
		if (tag != null && tag.length == 2) {
			if (data != null && tag.length != 0) {
				terminal.putData(tag[0], tag[1], data, defaultValue, data.length);
			} else {
				throw new IllegalArgumentException("Invalid data parameter.");
			}
		} else {
			throw new IllegalArgumentException("Invalid tag parameter.");
		}
	}
	
	/**
	 * The key comes either from a token file (-t, and -i requires -t) or from a plain modulus and
	 * exponent (-m/-e); mixing the two groups throws. option true replaces set keySetReplace,
	 * while false adds the key. A token with an unrecognised file extension leaves r_keylen at -1,
	 * so the switch sends nothing.
	 */
	public void putPubKeyCMDApi(OPApplet terminal, boolean identifier_option, boolean token_option, boolean identifier_Key, boolean modulus_option, 
			boolean exponent_option, String token_Path, String certificate_Pwd, int keySize, byte[] modulus, byte[] exponent, String p_keySetIdentifier, String keyIdentifier, boolean option, String keySetReplace) {
		
		byte[] modulusParam = Util.EMPTY_BYTE_ARRAY, exponentParam = Util.EMPTY_BYTE_ARRAY;
		byte[] keyMaterial;
		int r_keylen = -1, totalLen = 0, index = 0, keyLength = defaultValue;
		OPKey retKeys[] = new OPKey[1];
		
		if ((identifier_option || token_option) && (modulus_option || exponent_option)) {
			throw new JCException(-3,
				       null, "mutually exclusive options (" +
					      (identifier_option  ? " -i " : "")
					      + (token_option ? " -t " : "")
					      + ") vs ("
					      + (modulus_option ? " -m " : "") 
					      + (exponent_option ? " -e " : "")
					      + ") selected.");
		} else if (!identifier_option && !token_option) {
			if(!modulus_option && !exponent_option) {
				throw new JCException(-3, null, "Either token containing key pair or plain RSA public key modulus & exponent must be provided.");
			}
			// A missing modulus is an error only when neither the -m flag nor a modulus array is
			// present; the exponent check works the same way.
			if(!modulus_option && modulus == null) {
				throw new JCException(-3, null, "RSA Public key modulus not provided"); 
			}
			if(!exponent_option && exponent == null) {
				throw new JCException(-3, null, "RSA Public key exponent not provided");
			}
			modulusParam = modulus;
			exponentParam = exponent;
			r_keylen = modulusParam.length;
			
			// With plain key values, the stated key size must equal the modulus length in bytes
			// before the size check runs.
			if(r_keylen != keySize) {
				throw new JCException(-3, null, "Keysize specified in argument is not matching with the actual Keylen!");
			}
			
			if(r_keylen != RSA_KEY_LEN128 && r_keylen != RSA_KEY_LEN256) {
				throw new JCException(-3, null, r_keylen * 8 + " bit keys not supported (1024 bit & 2048 bit only).");
			}
		} else if (!token_option) {
			throw new JCException(-3, null, "Token holding the key pair is not specified.");
		}else{
			// The file extension picks the reader: .p12/.pfx use the PKCS#12 path, and .der/.pem
			// use the PKCS#8 public key reader.
			if (!(token_Path.endsWith(".der") || token_Path.endsWith(".pem")) 
					&& (token_Path.endsWith(".p12") || token_Path.endsWith(".pfx"))) {
				final PKCS12Token p12Token = new PKCS12Token();
	            try {
	                p12Token.readPKCS12File(token_Path, certificate_Pwd);
	            }
	            catch (NXPCryptoException e) {
	                throw new JCException(-3,
	                         null, e.getMessage());
	            }
	            byte[][] key = p12Token.getPublicKey();
	            if (key == null) {
	                throw new JCException(-3,
	                         null, "No public key found in the token.");
	            }
	            modulusParam = key[0];
	            exponentParam = key[1];
	            // A PKCS#12 modulus can carry a leading zero sign byte, so an odd length that
	            // starts with 00 counts one byte less. For example, 129 bytes become 128.
	            if (modulusParam[0] == (byte)0x00 && (modulusParam.length % 2 != 0)) {
	            	r_keylen = modulusParam.length - 1;
	            } else {
	            	r_keylen = modulusParam.length;
	            }
	            if(r_keylen != RSA_KEY_LEN128 && r_keylen != RSA_KEY_LEN256) {
					throw new JCException(-3, null, r_keylen * 8 + " bit keys not supported (1024 bit & 2048 bit only).");
				}
			} else if (token_Path.endsWith(".der") || token_Path.endsWith(".pem")) {
				byte[][] key = null;
				try {
	                key = new PKCS8Token().readRSAPublicKey(
	                         token_Path, certificate_Pwd);
	            } catch (NXPCryptoException e) {
	                throw new JCException(-3,
	                         null, "Failed to read token file due to :" + e.getMessage());
	            }
	            // If the reader returns null, the arrays stay empty, r_keylen becomes 0 and the
	            // size check rejects it as "0 bit".
	            if (key != null) {
	                modulusParam = key[0];
	                exponentParam = key[1];
	            }
	            r_keylen = modulusParam.length;
	    		if(r_keylen != RSA_KEY_LEN128 && r_keylen != RSA_KEY_LEN256) {
					throw new JCException(-3, null, r_keylen * 8 + " bit keys not supported (1024 bit & 2048 bit only).");
				}
			}
		}
		
		// Key material is the exponent length, the exponent, the modulus length, then the modulus.
		// For 1024 bits the modulus length is the single byte 80. For 2048 bits it is 82 01 00.
		// With a 3-byte exponent the totals are 1+128+1+3 = 133 and 1+2+256+1+3 = 263.
		switch (r_keylen) {          		   
		   	 case RSA_KEY_LEN128:             // 1024 bit RSA key (Modulus Length in bytes)        		     
				      	// Key Format (e.g. RSA Public Key (modulus only))
				      	  totalLen= 1 + r_keylen + 1 + exponentParam.length;
				      	 
				      	  keyMaterial = new byte[totalLen];
				      	
				      	// put exponent length and exponent itself into the key material
				      	  keyMaterial[index] = (byte)exponentParam.length;
				          index+=1;
				          System.arraycopy(exponentParam, 0, keyMaterial, index, exponentParam.length);
				          index+=exponentParam.length;
				          
				       // put modulus into the key material
				          keyMaterial[index] = (byte) 0x80;
				          index+=1;
				          
				          // index points just past the 80 byte, so the 128 modulus bytes end
				          // exactly at the end of the array.
				          copyModulus(modulusParam, keyMaterial, index, r_keylen);

			  // PUT KEY Command
	            	retKeys[keyLength] = new OPKey(
                			Integer.parseInt(p_keySetIdentifier), Integer.parseInt(keyIdentifier), 161, keyMaterial);
	            	// keyLength is 0 here, so the one key lives in slot 0. Replace uses putKey
	            	// mode 2 with the parsed set, and add uses mode 4 with target 0.
	            	if (option) {
	            		terminal.putKey(2, retKeys, Integer.parseInt(keySetReplace));
					} else {
						terminal.putKey(4, retKeys, defaultValue);
					}
	            	break;
	        
		   case RSA_KEY_LEN256:            // 2048 bit RSA key (Modulus Length in bytes) 
				            	// Key Format (e.g. RSA Public Key (modulus only))
				          	   	  totalLen= 1 + 2 + r_keylen + 1 + exponentParam.length;
				          	 
				          	   	  keyMaterial = new byte[totalLen];
				          	
					          	// put exponent length and exponent itself into the key material
				          	    keyMaterial[index] = (byte)exponentParam.length;
				                index+=1;	
				            	System.arraycopy(exponentParam, 0, keyMaterial, index, exponentParam.length);
				            	index+= exponentParam.length;
				                    
				             // put modulus into the key material, length coded in two bytes
				                keyMaterial[index]= (byte)0x82;
				                // After these writes index points at the last length byte (00),
				                // which is why the modulus copy starts at 1 + index.
				                keyMaterial[++index]= (byte)0x01;
				                keyMaterial[++index]= (byte)0x00;
				      	
				                copyModulus(modulusParam, keyMaterial, 1 + index, r_keylen);
						        
				        //	PUT KEY Command
					            	retKeys[keyLength] = new OPKey(
					            			Integer.parseInt(p_keySetIdentifier), Integer.parseInt(keyIdentifier), 161, keyMaterial);
					            	if (option) {
					            		terminal.putKey(2, retKeys, Integer.parseInt(keySetReplace));
									} else {
										terminal.putKey(4, retKeys, defaultValue);
									}
					            	break;
		   default:
			   break;
		  }
	}

	/*
	 * Copy the modulus right-aligned into the key material, skipping a leading sign byte
	 * */
	private void copyModulus(byte[] modulus, byte[] keyMaterial, int offset, int keyLen) {
		// Example: a 129-byte modulus with keyLen 128 skips its first byte and copies 128 bytes. A
		// 127-byte modulus is copied one byte to the right, leaving a zero in front.
		int copyLen = modulus.length > keyLen ? keyLen : modulus.length;
		System.arraycopy(modulus, modulus.length > keyLen ? 1 : 0, keyMaterial, offset + (keyLen - copyLen), copyLen);
	}

	//-----------------------------------------------------------------------------

	public void sessionInfoCMDApi(OPApplet terminal)
	{
		// Prints the four labelled lines built by getSessionState.
		JCShell.println(getSessionState(terminal));
	}
	
	protected String getSessionState(OPApplet terminal)
	{
		// Any code that matches no case below leaves its label as "unknown".
		String securityLevelStr = "unknown";
		String secureChannelProtocolStr = "unknown";
		String versionStr = "unknown";
		String sessionStateStr = "unknown";
		switch (terminal.getSessionState()) {
		case 0:
			sessionStateStr = "No session";
			break;
		case 1:
			sessionStateStr = "Established";
			break;
		case 2:
			sessionStateStr = "Established & authenticated";
			break;
		}
		
		// Session mode codes 201, 211 and 22 select the platform version label.
		if (terminal.getSessionMode() == 201) {
			versionStr = "Open Platform 2.0.1'";
		} else if (terminal.getSessionMode() == 211) {
		 	versionStr = "Global Platform 2.1.1";
		} else if (terminal.getSessionMode() == 22) {
			versionStr = "Global Platform 2.2";
		}

		// Maps the terminal's SCP number, 1 to 24, to a protocol and option label.
		switch (terminal.getSCP()) {
		case 1:
			secureChannelProtocolStr = "SCP 01 option 05";
			break;
		case 2:
			secureChannelProtocolStr = "SCP 01 option 15";
			break;
		case 3:
			secureChannelProtocolStr = "SCP 02 option 04";
			break;
		case 4:
			secureChannelProtocolStr = "SCP 02 option 05";
			break;
		case 5:
			secureChannelProtocolStr = "SCP 02 option 0A";
			break;
		case 6:
			secureChannelProtocolStr = "SCP 02 option 0B";
			break;
		case 7:
			secureChannelProtocolStr = "SCP 02 option 14";
			break;
		case 8:
			secureChannelProtocolStr = "SCP 02 option 15";
			break;
		case 9:
			secureChannelProtocolStr = "SCP 02 option 1A";
			break;
		case 10:
			secureChannelProtocolStr = "SCP 02 option 1B";
			break;
		case 11:
			secureChannelProtocolStr = "SCP 03 option 00";
			break;
		case 12:
			secureChannelProtocolStr = "SCP 03 option 10";
			break;
		case 13:
			secureChannelProtocolStr = "SCP 03 option 20";
			break;
		case 14:
			secureChannelProtocolStr = "SCP 03 option 30";
			break;
		case 15:
			secureChannelProtocolStr = "SCP 03 option 60";
			break;
		case 16:
			secureChannelProtocolStr = "SCP 03 option 70";
			break;
		case 17:
			secureChannelProtocolStr = "SCP 11_A option 00";
			break;
		case 18:
			secureChannelProtocolStr = "SCP 11_A option 01";
			break;
		case 19:
			secureChannelProtocolStr = "SCP 11_A option 02";
			break;
		case 20:
			secureChannelProtocolStr = "SCP 11_A option 03";
			break;
		case 21:
			secureChannelProtocolStr = "SCP 11_B option 00";
			break;
		case 22:
			secureChannelProtocolStr = "SCP 11_B option 01";
			break;
		case 23:
			secureChannelProtocolStr = "SCP 11_B option 02";
			break;
		case 24:
			secureChannelProtocolStr = "SCP 11_B option 03";
			break;
		}

		// Uses the same level codes that setSecCMDApi and extAuthCMDApi map from words.
		switch (terminal.getSecurityLevel()) {
		case 0:
			securityLevelStr = "plain";
			break;
		case 1:
			securityLevelStr = "C-MAC";
			break;
		case 3:
			securityLevelStr = "C-MAC and C-ENC";
			break;
		case 16:
			securityLevelStr = "R-MAC";
			break;
		case 17:
			securityLevelStr = "C-MAC and R-MAC";
			break;
		case 19:
			securityLevelStr = "C-MAC, R-MAC and C-ENC";
			break;
		case 51:
			securityLevelStr = "C-MAC, R-MAC , C-ENC and R-ENC";
			break;
		}
		
		return "Session State           : " + sessionStateStr + "\n" +
			"Version                 : " + versionStr + "\n" +
			"Secure Channel Protocol : " + secureChannelProtocolStr + "\n" +
			"Security Level          : " + securityLevelStr + "\n";
	}
	
	/**
	 * Builds P1 from bits: 0x80 while moreBlocks is false, plus the encryption bits 0x20 or 0x60
	 * and the format bits 0x08, 0x10 or 0x11. Example: the last block with format 0x11 gives 0x91. An
	 * invalid encryption or format byte prints an error and returns null without sending or
	 * advancing sDataBlockNr.
	 */
	public byte[] storeDataCMDApi(OPApplet terminal, byte[] dataBlock,boolean is_blockNr, int blockNr, boolean moreBlocks, boolean enc, byte[] P1_encryption, boolean form, byte[] P1_format) {
		
		// An explicit block number replaces the running counter for this block.
		if (is_blockNr) {
			sDataBlockNr = blockNr;
		}

		// Only the last block gets bit 0x80; the other blocks start from 0.
		if (moreBlocks) {
			p1 = 0;
		} else {
			p1 = 0x80;
		}
		if (enc) {
			// The encryption field must be exactly one byte, and only 00, 20 or 60 is allowed. An
			// error returns null before any bit is changed in the counter.
			if (P1_encryption.length != 1) {
				JCShell.error("Invalid Encryption for data field used.");
				return null;
			}
			switch (P1_encryption[0]) {
			case 0:
				break;
			case 0x20:
				p1 |= 0x20;
				break;
			case 0x60:
				p1 |= 0x60;
				break;
			default:
				JCShell.error("Invalid Encryption for data field used.");
				return null;
			}
		}
		if (form) {
			if (P1_format.length != 1) {
				JCShell.error("Invalid Format for data field used.");
				return null;
			}
			// Format bits: 00 leaves P1 as it is, while 08, 10 and 11 are ORed in. With the
			// last-block bit, 11 gives 91.
			switch (P1_format[0]) {
			case 0:
				break;
			case 0x08:
				p1 |= 0x08;
				break;
			case 0x10:
				p1 |= 0x10;
				break;
			case 0x11:
				p1 |= 0x11;
				break;
			default:
				JCShell.error("Invalid Format for data field used.");
				return null;
			}
		}
		// The counter is read before it advances and resets to 0 after a last block. Example:
		// calls with moreBlocks true, true, false starting from 0 send blocks 0, 1 and 2, and
		// leave the counter at 0.
		int currBlockNr = sDataBlockNr;
		sDataBlockNr = moreBlocks == false ? 0 : sDataBlockNr + 1;
		return terminal.storeData(dataBlock, defaultValue, dataBlock.length, p1, currBlockNr);
	}
	
	public void notificationsCMDApi(OPApplet terminal, String operation, byte[] sequenceNumber) {
		
		// A null or unknown operation only prints an error; nothing is thrown and nothing is sent.
		if (operation == null) {
			JCShell.error("Invalid operation");
		} else if (operation.equalsIgnoreCase(listOperation)) {

			listNotificationsApi(terminal);

		} else if (operation.equalsIgnoreCase(removeOperation)) {
			deleteNotificationApi(terminal, sequenceNumber);

		} else if (operation.equalsIgnoreCase(listAndRemoveOperation)) {

			// Lists first, then removes each returned sequence number in list order; a failed or
			// empty listing removes nothing.
			List notificationlist = listNotificationsApi(terminal);

			if (notificationlist != null && notificationlist.size() > 0) {

				for (int index = 0; index < notificationlist.size(); index++) {
					deleteNotificationApi(terminal, (byte[]) notificationlist.get(index));
				}
			} 

		} else {
			JCShell.error("Invalid operation");
		}
	}
	
	public List listNotificationsApi(OPApplet terminal) {

		// Builds the bytes BF 28 00 as the STORE DATA body.
		byte[] tag = Util.hexStringToByteArray(LIST_NOTIFICATION_REQUEST_TAG + "00");

		// Sends BF28 with zero length in one STORE DATA with moreBlocks false and format 0x11,
		// giving P1 0x91.
		byte[] response = storeDataCMDApi(terminal, tag, false, 0, false, false, null, true,
				Util.hexStringToByteArray(P1_STORE_DATA_UICC));

		List notificationlist = null;

		try {
			// Any parsing exception, for example on a null or short response, is reported as an
			// error and turned into a null list.
			notificationlist = parseListNotificationResponse(tag, response);
		} catch (Exception e) {
			JCShell.error("Malformed list-notification response from card");
			notificationlist = null;
		}

		return notificationlist;
	}
	
	public List parseListNotificationResponse(byte[] tag, byte[] response) {

		// A tag mismatch only prints an error; parsing carries on with the same response.
		if (response[0] != tag[0] || response[1] != tag[1]) {
			JCShell.error("Invalid tag in list-notification response"
					+ Util.byteArrayToHexString(response, defaultValue, 2));
		}

		// Expected nesting: the first TLV, then its first child, then one child per notification.
		// Each notification holds sequence, event and address in that order, plus an optional
		// fourth element.
		List resultTlvs = TlvParser.parseAsTLV(response);
		
		TLV metaDataTlv = (TLV)resultTlvs.get(0);
		
		TLV tlv = (TLV)metaDataTlv.getSubTLVs().get(0);
		List<TLV> notificationTlvs = tlv.getSubTLVs();

		java.util.List sequenceIdList = new ArrayList();

		JCShell.println("Notifications:");

		for (TLV notificationTlv : notificationTlvs) {

			java.util.List<TLV> values = (java.util.List<TLV>) notificationTlv.getSubTLVs();

			byte[] sequenceTagValue = values.get(0).getValue();
			JCShell.println("Seq Number           :: " + Util.byteArrayToHexString(sequenceTagValue));

			byte[] typeTagValue = values.get(1).getValue();
			JCShell.println("Notification Event   :: " + Util.byteArrayToHexString(typeTagValue));

			byte[] addressValue = values.get(2).getValue();
			JCShell.println("Notification Address :: " + Util.byteArrayToHexString(addressValue));

			// The fourth element is printed as ICC id only when the notification has exactly four
			// children.
			if (values.size() == 4) {

				byte[] iccIdValue = values.get(3).getValue();
				JCShell.println("ICC id               :: " + Util.byteArrayToHexString(iccIdValue));
			}
			// Only the raw sequence values are returned, in card order, for use by
			// deleteNotificationApi.
			sequenceIdList.add(sequenceTagValue);
		}
		return sequenceIdList;
	}
	
	public void deleteNotificationApi(OPApplet terminal, byte[] sequenceNo) {

		// Builds BF30 L, then 80 n and the sequence bytes. Example: sequence {05} gives body 80 01
		// 05 and command BF 30 03 80 01 05, sent with P1 0x91.
		int index = 0;
		// Six bytes leave room for the 80 tag, the length and up to four sequence bytes.
		byte[] sequenceBody = new byte[6];
		sequenceBody[index++] = NOTIFICATION_SEQUENCE_TAG;
		sequenceBody[index++] = (byte) sequenceNo.length;

		for (int x = 0; x < sequenceNo.length; x++) {
			sequenceBody[index++] = sequenceNo[x];
		}

		byte[] removeTlv = Util.hexStringToByteArray(REMOVE_NOTIFICATION_REQUEST_TAG);
		byte[] commandParam = new byte[removeTlv.length + 1 + index];

		System.arraycopy(removeTlv, 0, commandParam, 0, removeTlv.length);
		commandParam[removeTlv.length] = (byte) index;

		System.arraycopy(sequenceBody, 0, commandParam, removeTlv.length + 1, index);
		byte[] sP1;
		sP1 = Util.hexStringToByteArray(P1_STORE_DATA_UICC);
		storeDataCMDApi(terminal, commandParam, false, Integer.parseInt(Util.byteArrayToHexString(sequenceNo), 16),
				false, false, null, true, sP1);
	}
	
	public void storeKeySetCMDApi(OPApplet terminal, OPKey[] retKeys, int keySetNo, String keySetStr) {
		
		// Key ids 1 to 3 of keySetNo fill the first three slots; the target set number is parsed
		// from keySetStr.
		retKeys[0] = terminal.getKey(keySetNo, 1);
		retKeys[1] = terminal.getKey(keySetNo, 2);
		retKeys[2] = terminal.getKey(keySetNo, 3);
		
		terminal.storeKeyset(retKeys, Integer.parseInt(keySetStr));
	}
	
	public void storeDAPKeyCMDApi(OPApplet terminal, String certificate_Path, String certificate_Pwd) {
		
		byte[] pemModulus = null, pemExponent = null;
		byte[] keyMaterial;
		int r_keylen = 0, totalLen = 0, index = 0;
		OPKey retKeys;
		
		byte[][] key = null;
		
		// Only 1024-bit keys are accepted. Any file extension other than .der, .pem, .p12 or .pfx
		// leaves both arrays null, so nothing is stored.
		if (certificate_Path.endsWith(".der") || certificate_Path.endsWith(".pem")) {

			try {
                key = new PKCS8Token().readRSAPublicKey(
                		certificate_Path, certificate_Pwd);
            } catch (NXPCryptoException e) {
                throw new JCException(-3,
                         null, "Failed to read token file due to :" + e.getMessage());
            }
            if (key == null) {
                throw new JCException(-3,
                         null, "No public key found in the token.");
            }
            pemModulus = key[0];
            pemExponent = key[1];
            r_keylen = pemModulus.length;

    		if(r_keylen != RSA_KEY_LEN128) {
				throw new JCException(-3, null, r_keylen * 8 + " bit keys not supported (1024 bit only).");
			}

		} else if (certificate_Path.endsWith(".p12") || certificate_Path.endsWith(".pfx")) {

			final PKCS12Token p12Token = new PKCS12Token();
            try {
                p12Token.readPKCS12File(certificate_Path, certificate_Pwd);
            }
            catch (NXPCryptoException e) {
                throw new JCException(-3,
                         null, e.getMessage());
            }
            key = p12Token.getPublicKey();
            if (key == null) {
                throw new JCException(-3,
                         null, "No public key found in the token.");
            }
            pemModulus = key[0];
            pemExponent = key[1];
            // Strips a leading zero sign byte in the same way as putPubKeyCMDApi: 129 bytes
            // starting with 00 count as 128.
            if (pemModulus[0] == (byte)0x00 && (pemModulus.length % 2 != 0)) {
            	r_keylen = pemModulus.length - 1;
            } else {
            	r_keylen = pemModulus.length;
            }
            if(r_keylen != RSA_KEY_LEN128) {
				throw new JCException(-3, null, r_keylen * 8 + " bit keys not supported (1024 bit only).");
			}
		}
		
		if(pemModulus != null && pemExponent != null) {
			
			// Same layout as the 1024-bit case of putPubKeyCMDApi: exponent length, exponent, 80,
			// then 128 modulus bytes.
			totalLen= 1 + r_keylen + 1 + pemExponent.length;		      	 
	      	keyMaterial = new byte[totalLen];
	      	
			// put exponent length and exponent itself into the key material
      	  	keyMaterial[index] = (byte)pemExponent.length;
          	index+=1;
            System.arraycopy(pemExponent, 0, keyMaterial, index, pemExponent.length);
            index+=pemExponent.length;
          
            // put modulus from the token into the key material
            keyMaterial[index] = (byte) 0x80;
            index+=1;
            
            copyModulus(pemModulus, keyMaterial, index, r_keylen);
		
			// Stored with set 115, id 1 and type 161.
			retKeys = new OPKey(115, 1, 161, keyMaterial);
			terminal.storePKDAPKey(retKeys);
		}
	}
	
	public void beginRMACCMDApi(OPApplet terminal, String option, byte[] sessionkeyC, int keyLength){
	
		// "-c" forces key length 0, and any other non-empty option throws. A null or empty option
		// keeps the caller's keyLength.
		if(option != null && option.length()>0 ) {
			if (option.equals("-c")) {
				keyLength = 0; 
			} else {
				throw new IllegalArgumentException("Invalid option: " + option);
			}
		}
		
		int sessionkeyCLength;
		// A missing session key is passed on as null with length 0.
		if (sessionkeyC != null) {
			sessionkeyCLength = sessionkeyC.length;
		} else {
			sessionkeyCLength = 0;
		}
		
		terminal.beginRMACSession(keyLength, sessionkeyC,0, sessionkeyCLength);
	}
	
	public void endRMACCMDApi(OPApplet terminal) {

		terminal.endRMACSession();
    }
	
	public void putKeyEccCMDApi(OPApplet terminal, int keysetnumber, int keyidentifier, int keytype, byte[] keydata,
			byte[] ks_enc, byte[] domainparam_key, byte[] domainparam_tlv, byte[] pubkey, byte[] privkey,
			byte[] ks_mac, boolean signing_capability) {
		
		// Each part goes out as its own add call with the same set and id: the key itself, then
		// types C3 to C6, then C7 and, with signing, C8. lastkey is true only on the final call,
		// so the order matters.
		putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,keytype, keydata)}, false);
		putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,(int) 0xC3, ks_enc)}, false);
		putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,(int) 0xC4, domainparam_key)}, false);
		putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,(int) 0xC5, domainparam_tlv)}, false);
		putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,(int) 0xC6, pubkey)}, false);
		if (signing_capability) {

			putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,(int) 0xC7, privkey)}, false);

		} else {
			putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,(int) 0xC7, privkey)}, true);

		}

		if (signing_capability) {
			putKeysECC(terminal,"add", new OPKey[]{new OPKey(keysetnumber, keyidentifier,(int) 0xC8, ks_mac)}, true);
		}
	}
	

	public void putKeysECC(OPApplet terminal, String key, OPKey[] _key, boolean lastkey){	
		// Every call uses putKeyECC mode 4 with target 0.
		terminal.putKeyECC(4, _key, 0,lastkey);
	}

	public byte[] getSDCertificateCMDApi(OPApplet terminal, int keysetnumber, int X, byte[] param) {
		
		byte[] ret = terminal.getSDCertificate(keysetnumber,X, param);
		return  ret;
	}
	

	public void performSecurityOperationCMDApi(OPApplet terminal,int p1, int p2, byte[] indata, byte[] outdata) {
		
		terminal.performSecurityOperation(p1, p2, indata, outdata);
	}


	public void mutualAuthenticateCMDApi(OPApplet terminal, int p1, int p2, 
			byte[] indata, byte[] correcttext, byte[] outdata) {
		terminal.mutualAuthenticate(p1, p2, indata, correcttext, outdata);	
	}

	public void internalAuthenticateCMDApi(OPApplet terminal,int p1, int p2, 
			byte[] indata, byte[] correcttext, byte[] outdata) {
		terminal.internalAuthenticate(p1, p2, indata, correcttext, outdata);		
	}


	
	public byte[] createOceCertificateCMDApi(OPApplet terminal, byte[] pkPrivateOCE, byte[] PkOCEAuthAlgoIdentifier, byte[] chr,
			byte[] authenticityAuthenticationToken,
			byte[] concatlength, byte[] PkOCEAuthKeyRef, byte[] PkOCEAuthAuthorization,
			boolean PkOCEAhaRef, byte[] ePostfixModulus, byte[] ePostfixPubicExponent,
			byte[] PkOCEAECKeyRef, byte[] pkIFDAEC, byte[] PkOCEAVendorDependentData) {
		
		// The argument order differs from this method's: pkIFDAEC moves to the front, and null is
		// passed after PkOCEAuthKeyRef.
		byte[] ret = terminal.createOceCertificate(pkIFDAEC, pkPrivateOCE, PkOCEAuthAlgoIdentifier, chr,
				authenticityAuthenticationToken, concatlength, PkOCEAuthKeyRef, null, PkOCEAuthAuthorization, PkOCEAhaRef,
				ePostfixModulus, ePostfixPubicExponent, PkOCEAECKeyRef, PkOCEAVendorDependentData);

		return  ret;
	}

	public void storeDataCertificateCmdApi(OPApplet terminal, boolean moreBlocks, boolean is_blockNr, int blockNr, byte[] protectedData, byte[] signature) {
		// Block size is the active secure channel's maximum payload, or 255 without one.
		int dataBlockSize = terminal.getScpProtocol() != null ? terminal.getScpProtocol().getMaxPayload() : 255 ; //255 when no SCP is active.

		// Layout: protectedData, total length, this two-byte tag, the signature length, then the
		// signature. protectedData and the headers must fit in the first block, or the copy
		// throws.
		byte[] japaneseTag = {(byte)0x7F, 0x21};
		byte[] dataBlock = new byte[dataBlockSize] ;
		byte[] remainData;
		int dataPos = 0, lenFieldSize = 0, lenCertData = 0, lenTotal = 0;

		// protected data comes first
		System.arraycopy(protectedData, 0, dataBlock, dataPos, protectedData.length);
		dataPos += protectedData.length;

		//size of the certificate data length field
		if(signature.length <= 127) {

			// Picks the size of the signature length field: 1 byte up to 127, 2 bytes (81 LL) up
			// to 255, 3 bytes (82 HH LL) up to 65535. Anything larger throws.
			lenFieldSize = 1;
		}
		else if(127 < signature.length && signature.length <= 255) {

			lenFieldSize = 2;
		}
		else if(255 < signature.length && signature.length <= 65535) {

			lenFieldSize = 3;
		}
		else {
			throw new JCException(-3,
	                null, "Certificate data too big");
		}


		//total length
		lenTotal = japaneseTag.length + lenFieldSize + signature.length;

		//length data
		{
			//total length

			if(lenTotal < 255) {
				// Example: a 200-byte signature gives lenTotal 2 + 2 + 200 = 204, written as the
				// single byte CC.
				dataBlock[dataPos]= (byte)lenTotal;
				dataPos++;
			}
			else {
				// From 255 upward the total is written as FF followed by two bytes, high byte
				// first.
				dataBlock[dataPos++]= (byte)255;
				dataBlock[dataPos++]= (byte)((lenTotal & 65535) >> 8) ;
				dataBlock[dataPos++]= (byte)(lenTotal & 255);
			}

		}


		//japanese tag length
		System.arraycopy(japaneseTag, 0, dataBlock, dataPos, japaneseTag.length);
		dataPos += japaneseTag.length;

		//length data
		{

			// Writes the signature length in the size chosen above; 200 is written as 81 C8.
			if(signature.length <= 127) {
				dataBlock[dataPos++]= (byte)signature.length;
			}
			else if(127 < signature.length && signature.length <= 255) {
				dataBlock[dataPos++]= (byte)0x81;
				dataBlock[dataPos++]= (byte)signature.length;
			}
			else if(255 < signature.length && signature.length <= 65535) {

				dataBlock[dataPos++] = (byte)0x082  ;
				dataBlock[dataPos++] = (byte)((signature.length) >> 8)  ; 
				dataBlock[dataPos++] = (byte)(signature.length & 255)  ; 
			}
		}



		//Certificate data

		int lenOffsetTotalData = 0;

		//len data which copy to current data block
		int lenCopyData = dataBlock.length - dataPos;

		// lenCopyData starts as the free space in the first block; after that it is the smaller of
		// a full block and what remains.
		lenCertData = signature.length;

		// Full blocks go out with moreBlocks true. Example: block size 255, 20 header bytes,
		// 400-byte signature: 235 bytes are sent, then the last 165 bytes go out below with the
		// caller's moreBlocks.
		while (lenCertData > dataBlockSize - dataPos){
			System.arraycopy(signature, lenOffsetTotalData, dataBlock, dataPos, lenCopyData);
			storeDataCMDApi(terminal, dataBlock, is_blockNr, blockNr++, true, false, null, false, null);
			dataPos = 0;
			lenOffsetTotalData += lenCopyData;
			lenCertData -= lenCopyData;
			lenCopyData = (lenCertData > dataBlockSize ? dataBlockSize : lenCertData);



		}
		//last part copy to dataBlock
		System.arraycopy(signature, lenOffsetTotalData, dataBlock, dataPos, lenCertData);
		// The last block is trimmed to its used length; the blocks before it are sent at the full
		// block size.
		remainData = Util.arraySlice(dataBlock, 0, dataPos + lenCertData);

		storeDataCMDApi(terminal, remainData, is_blockNr, blockNr, moreBlocks, false, null, false, null);

	}

	public void storeDataRSAPublicKeyCMDApi(OPApplet terminal, boolean moreBlocks, boolean is_blockNr, int blockNr, byte[] rsaPublicKeyModulus, byte[] rsaPublicKeyExponent, byte[] publicKeyReference) {

		// We have to Store RSA Modulus, RSA Exponent and RSA Public Key Reference one by one. All these are Primitive Data Object.
		// so tag and length have to be prepend with data.  Data is logically 3 object, but physically 6 object.
		// 1 Object for RSA Modulus Tag and length
		// 2 Object RSA Modulus Data
		// 3 Object for RSA Exponent Tag and length
		// 4 Object for RSA Exponent Data
		// 5 Object for RSA Public Key Reference Tag and length
		// 6 Object for RSA Public Key Reference Data

		int dataBlockSize = terminal.getScpProtocol() != null ? terminal.getScpProtocol().getMaxPayload() : 255 ; //255 when no SCP is active.

		byte[] tagRSAModulus = new byte[] { 0x00, (byte) 0xB9 };
		byte[] tagRSAExponent = new byte[] { 0x00, (byte) 0x10 };
		byte[] tagPublicKeyReference = new byte[] { 0x00, (byte) 0x11 };

		byte[] dataBlock = null;
		List<byte[]> dataBlockList = null;

		// Each object starts a new block. Modulus and exponent blocks always claim that more
		// blocks follow.
		dataBlockList = this.splitIntoBlocks(dataBlockSize,tagRSAModulus, rsaPublicKeyModulus);
		for (int i=0; i < dataBlockList.size(); i++) {
			dataBlock = dataBlockList.get(i);
			storeDataCMDApi(terminal, dataBlock, is_blockNr, blockNr++, true, false, null, false, null);
		}


		dataBlockList = this.splitIntoBlocks(dataBlockSize,tagRSAExponent, rsaPublicKeyExponent);
		for (int i=0; i < dataBlockList.size(); i++) {
			dataBlock = dataBlockList.get(i);
			storeDataCMDApi(terminal, dataBlock, is_blockNr, blockNr++, true, false, null, false, null);
		}

		dataBlockList = this.splitIntoBlocks(dataBlockSize,tagPublicKeyReference, publicKeyReference);
		for (int i=0; i < dataBlockList.size(); i++) {
			dataBlock = dataBlockList.get(i);
			// Only the final reference block carries the caller's moreBlocks, so the whole key
			// forms one block sequence.
			storeDataCMDApi(terminal, dataBlock, is_blockNr, blockNr++, moreBlocks || i < dataBlockList.size() - 1, false, null, false, null);
		}
	}

	private List<byte[]> splitIntoBlocks(int dataBlockSize, byte[] ObjectTag, byte[] Object) {

		// This methods will divide the this object data into small block which can be sent in a single STORE DATA Command.
		// 1st block must get Tag before the data, Not in the subsequent blocks.
		// On the same time we have to provide 2 byte length before the variable size data
		int ObjectSize = Object.length;
		// Only the first block carries the tag and length; later blocks hold data only. An empty
		// object returns no blocks, so not even its tag is sent.
		List<Byte> dataBlockList = null;
		byte[] dataBlock = null;
		List<byte[]> outerList = new ArrayList<byte[]>(); 

		// Add Tag
		dataBlockList = new ArrayList<Byte>();
		for(int i = 0; i < ObjectTag.length; i++) {
			dataBlockList.add(ObjectTag[i]);
		}

		// Lengths over 255 are written as FF plus two bytes, high byte first. Otherwise one byte
		// is used.
		if(ObjectSize > 255) {
			// This object needs more than 2 byte.
			// Add FF first
			dataBlockList.add((byte)0xFF);

			// Add length MSB
			dataBlockList.add((byte)(ObjectSize>>8));

			// Add length LSB
			dataBlockList.add(((byte)ObjectSize));
		}
		else {
			// Length will be coded in one byte only
			dataBlockList.add((byte)ObjectSize);
		}

		int i = 0;
		// Example: block size 255, a 2-byte tag and a 256-byte object give a 5-byte header. The
		// first block is 255 bytes (250 of data), and the second holds the last 6 bytes.
		while (i < ObjectSize) {
			// Till the tag +object + length fit in the one block
			while(dataBlockList.size() < dataBlockSize) {
				// Each block is filled up to dataBlockSize, or until the data runs out.
				if(i < ObjectSize)
				{
					dataBlockList.add((byte)Object[i]);
					i++;
				}
				else {
					break;
				}
			}
			// This block is full
			Object[] objectArr = dataBlockList.toArray();
			dataBlock = new byte[objectArr.length];
			for (int j = 0; j < dataBlock.length; j++) {
				dataBlock[j] = (Byte) objectArr[j];
			}

			outerList.add(dataBlock);
			// Clearing the list means that later blocks start without any header bytes.
			dataBlockList.clear();
		}

		return outerList;
	}

}
