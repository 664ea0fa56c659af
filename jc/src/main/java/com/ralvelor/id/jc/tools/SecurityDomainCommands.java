/*
 * Wraps card commands for a shell plugin, each sent through the CardManager it is given. The AID
 * list helper, the P12 update retry, the PIN, status and CVM helpers each come down to one or two
 * CardManager calls. setCrsStatus turns option strings into P1/P2 and TLV data, sends them with
 * setCRSStatus, hands longer replies to parseCrsReply for the A0/A1 AID lists and reports the
 * status word through JCShell. getCrsState builds a 4F search value with optional raw search data
 * and a 5C tag list, then printTlvResponse walks each 61 template and appendTlvFields prints its
 * tags. The class has no instance fields; only the two static option objects are shared.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.CardManager;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.LoadFile;
import com.ralvelor.id.jc.OPApplet;
import com.ralvelor.id.jc.TlvParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds no per-instance state, so every method depends only on its arguments and on the
 * CardManager passed in.
 */
public class SecurityDomainCommands extends SecurityDomainPluginApi {

	/**
	 * Single string option named "pattern", with null defaults, that serves as the element type of
	 * patternArgs.
	 */
	static StringData patternOption = new StringData("pattern", null, null);

	/**
	 * Argument list taking from zero up to Integer.MAX_VALUE pattern strings, whose help text
	 * describes the wildcard and logical-operator syntax.
	 */
	static ArgList patternArgs = new ArgList(null,
			"Description of expected responses. Each argument is\npattern decribing response as sequence of hexdigits\nwith embedded wild cards (*,?,[..]). A leading ! char\nmeans NOT. Arguments '&' and '|' are interpreted as\nthe respective logical operators. The response is ok\nif it matches the pattern and the logical expression.",
			patternOption, 0, Integer.MAX_VALUE, false);

	/**
	 * uniqueAids must have at least applets.length + loadFiles.length slots: applet AIDs fill the
	 * front and load file AIDs follow, so index i maps back to applets[i] or loadFiles[i -
	 * applets.length]. Only filterAids and the rsaNoCrt, ecFp and ecF2m flags affect the result
	 * beyond those two arrays.
	 */
	public String[] collectAidHexes(Object[] applets, LoadFile[] loadFiles, byte[][] uniqueAids, byte[][] filterAids, int maxLoadFiles,
			CardManager cm, boolean cap, boolean loadParams, boolean allP, boolean rsaCrt, boolean rsaNoCrt, boolean ecFp, boolean ecF2m) {
		for (int i = 0; i < applets.length; i++)
			uniqueAids[i] = ((OPApplet)applets[i]).getAID();
		for (int i = 0; i < loadFiles.length; i++)
			uniqueAids[i + applets.length] = loadFiles[i].getAID();
		// Because && binds tighter than ||, an entry is dropped when it is in filterAids and
		// rsaNoCrt is set, or when it is not in filterAids and ecFp is set; with both flags set
		// every entry is dropped.
		if (rsaNoCrt || ecFp) {
			for (int i = 0; i < uniqueAids.length; i++) {
				boolean found = false;
				// Null entries on either side never match, so a slot cleared earlier can't be
				// matched again.
				for (int j = filterAids.length - 1; j >= 0; --j) {
					if (filterAids[j] != null && uniqueAids[i] != null && JCUtil.cmp(filterAids[j], uniqueAids[i]) == 0) {
						found = true;
						break;
					}
				}
				if (found && rsaNoCrt || !found && ecFp) {
					// Clearing the matching applet or load file slot keeps the caller's arrays in
					// step with the filtered AID list.
					uniqueAids[i] = null;
					if (i < applets.length)
						applets[i] = null;
					else
						loadFiles[i - applets.length] = null;
				}
			}
		}
		// Runs after the first pass, so it sees the already cleared uniqueAids slots: ecFp keeps
		// only filter AIDs still present, ecF2m removes those present, and with both set every
		// filter entry is cleared.
		if (ecF2m || ecFp) {
			for (int i = filterAids.length - 1; i >= 0; --i) {
				boolean found = false;
				for (int j = 0; j < uniqueAids.length; j++) {
					if (filterAids[i] != null && uniqueAids[j] != null && JCUtil.cmp(filterAids[i], uniqueAids[j]) == 0) {
						found = true;
						break;
					}
				}
				if (!found && ecFp || found && ecF2m)
					filterAids[i] = null;
			}
		}
		// With rsaNoCrt false and an EC flag set, the result comes from filterAids instead of the
		// applet and load file AIDs.
		if (!rsaNoCrt && (ecFp || ecF2m))
			uniqueAids = filterAids; // Result is taken from the filtered filter list.
		// Counts the non-null slots first so the result array has exact size; e.g. [A, null, B]
		// gives two elements, hex of A then B, keeping the original order.
		int uniqueAidsLength = 0;
		for (int i = 0; i < uniqueAids.length; i++)
			if (uniqueAids[i] != null)
				uniqueAidsLength++;
		String[] elements = new String[uniqueAidsLength];
		for (int j = 0, i = 0; i < uniqueAids.length; i++)
			if (uniqueAids[i] != null)
				elements[j++] = JCInfo.toHex(uniqueAids[i]);
		return elements;
	}

	/**
	 * Appends spaces until the length reaches n; a longer string is returned whole, not cut, e.g.
	 * "AB" with n = 5 gives "AB   ".
	 */
	static String padRight(String s, int n) {
		StringBuffer sb = new StringBuffer(64);
	    sb.append(s);
	    int len = s.length();
	    for (; len < n; len++)
	        sb.append(' ');
	    return sb.toString();
	}

	/**
	 * Returns the P12 value that the card finally accepted, so the caller can tell whether the
	 * fallback was used.
	 */
	public int updateWithFallback(CardManager cm, int p12) {
		try {
			cm.update(p12);
			return p12;
		} catch (JCException e) {
			// Only these two status codes trigger a single retry with 0x03; if the retry also
			// fails, its exception goes to the caller.
			if (e.errorCode == 0x6A81 || e.errorCode == 0x6A86) {
				// Card rejected the parameter: retry with P12 = 0x03.
				p12 = 0x03;
				cm.update(p12);
				return p12;
			}
			// Any other card error is rethrown unchanged, with no retry.
			throw e;
		}
	}

	public void changeUnblockPin(CardManager cm, int pin, byte[] data) {
		// Passes OPAppletPlugin's static expctArg and expects values as the last two arguments, so
		// whatever they hold at call time is used.
		cm.changeUnblockPIN(pin, data, OPAppletPlugin.expctArg, OPAppletPlugin.expects);
	}

	public void resetUnblockPin(CardManager cm) {
		// Same call as changeUnblockPin but with PIN 0 and null for data and for both expectation
		// arguments.
		cm.changeUnblockPIN(0, null, null, null);
	}

	public byte[] getCardData(CardManager cardMgr) {
		return cardMgr.getData(0x9F, 0x7F); // Return data specified in Tag <9F7F>.
	}

	/**
	 * Reads two bytes at off as four nibbles: the high nibble of the first byte is a year digit,
	 * and the other three form a day of year in decimal. For bytes 0x51 0x23 that is digit 5 and
	 * day 1*100 + 2*10 + 3 = 123.
	 */
	static String decodeDateSuffix(byte[] buff, int off) {
		GregorianCalendar cal = new GregorianCalendar();
		final int actualYear = cal.get(Calendar.YEAR);
		// Start of the current decade, e.g. 2024 gives 2020.
		int timeRefYear = actualYear - (actualYear % 10);
		// The byte is sign-extended before the shift, but masking with 0x0F still leaves just its
		// high nibble.
		int decodedYear = (buff[off] >>> 4) & 0x0F;
		int decodedDoy  = (buff[off] & 0x0F) * 100 + ((buff[off + 1] >>> 4) & 0x0F) * 10 + (buff[off + 1] & 0x0F);
		// A day outside 1..366 yields an empty string, so callers can append the result
		// unconditionally.
		if (decodedDoy < 1 || decodedDoy > 366)
			return "";
		cal.set(Calendar.DAY_OF_YEAR, decodedDoy);
		String yearSuffix;
		// With a current year of 2024 and digit 5, 2025 lies ahead, so the suffix is "2005"; with
		// digit 3 the suffix is "20X3".
		if(timeRefYear+decodedYear>actualYear)
			yearSuffix = Integer.toString(2000+decodedYear);
		else
			yearSuffix = Integer.toString(20) + "X" + Integer.toString(decodedYear);
		// The year is set after the day of year, and day and month are computed in that year; day
		// 123 in 2025 is 3 May, giving " (3.5.2005)". Day 366 in a non-leap year rolls over under
		// the default lenient calendar.
		cal.set(Calendar.YEAR, timeRefYear + decodedYear);
		return " (" + cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "." + yearSuffix + ")";
	}

	public void setAid(CardManager cardMgr, byte[] aid) {
		// Forwards the AID with the second argument fixed to true.
		cardMgr.setAID(aid, true);
	}

	public void storeAid(CardManager cardMgr, byte[] aid, int privileges) {
		// Forwards the AID and privileges with a fixed 0 as second argument and true as last.
		cardMgr.storeAID(aid, 0, privileges, true);
	}

	public void lockApplication(CardManager cardMgr, int eigen) {
		// Sends status byte 0x80 with no data for the given eigen value.
		cardMgr.setStatus((byte) 0x80, eigen, null);
	}

	public void terminateApplication(CardManager cardMgr, int eigen, byte[] data) {
		// Sends status byte 0x40 together with the caller's data.
		cardMgr.setStatus((byte) 0x40, eigen, data);
	}

	public void setApplicationState(CardManager cardMgr, boolean selectable, int eigen, byte[] data) {
		// A false flag sends 0x40, the same byte terminateApplication uses; true sends 0x60.
		if(selectable==false)
			cardMgr.setStatus((byte) 0x40, eigen, data);
		else
			cardMgr.setStatus((byte) 0x60, eigen, data);
	}

	/**
	 * The encoding of cvm depends on tag. A null or empty cvm sends null data with length 0.
	 */
	public void updateCvmData(CardManager cardMgr, int tag, String cvm, boolean hasMaxCount, String maxCount) {
		byte[] rawData = null;
		int rawDataLength = 0;
		if(cvm!=null && cvm.length()>0) {
			if(tag==2) { // Raw value must be ASCII
				// Uses the platform default charset, since getBytes is called without one.
				rawData = cvm.getBytes();
				rawDataLength = rawData.length;
			} else if(tag==1) {    // Raw value must be hex
				rawData = Util.hexStringToByteArray(cvm, 0, cvm.length());
				// If the hex decode yields null, the length stays 0 and null is sent.
				if(rawData!=null)
					rawDataLength = rawData.length;
			}
			else {
				// Pack the characters as nibbles, two per byte
				byte[] buf = cvm.getBytes();
				// Rounds up to whole bytes: 4 characters need 2 bytes, 3 characters also need 2.
				rawData = new byte[(buf.length+((buf.length&1)!=0?1:0))/2];
				// Keeps only the low nibble of each character: "1234" (0x31..0x34) becomes 0x12
				// 0x34, and "123" becomes 0x12 0x30 with the last low nibble left zero. (i&0xFE)/2
				// equals i/2 for odd i.
				for (int i = 0; i < buf.length; i++) {
					if((i&1)==0)
						rawData[i/2] = (byte)(buf[i]<<4);
					else
						rawData[(i&0xFE)/2] |= buf[i]&0x0F;
				}
				// Length is given as the number of nibbles
				rawDataLength = buf.length;
			}
		}
		// -1 means no maximum count; when hasMaxCount is true, a non-numeric maxCount throws
		// NumberFormatException before anything is sent.
		cardMgr.cvmUpdate(rawData, 0, rawDataLength, tag, hasMaxCount ? Integer.parseInt(maxCount) : -1);
	}

	public void blockUnblockCvm(CardManager cardMgr, int tag) {
		cardMgr.cvmBlockUnblock(tag);
	}

	/**
	 * Chooses one mode by precedence: selectAids, then priority, then commInterface. With none
	 * set, P1 and P2 stay 0 and data is null. Conflicting options throw before any card call.
	 */
	public void setCrsStatus(CardManager cardMgr, int dataSize, byte[][] aids, boolean selectAids, boolean priority, boolean commInterface, 
			String stateStr, String priorityStr, String commInterfaceStr, byte[] commInterfaceIdentifier)  {

		byte p1 = 0;
		int p2 = 0;
		byte[] result = null;
		byte[] data;
		int offset = 0;

		// option state and aid has been specified
		if(selectAids) {
			// Only specify either of the option
			if(priority || commInterface)
				throw new JCException(-3, null, "Only one option is allowed");

			// The message shows the empty or null value itself, not the option name.
			if(stateStr == null || stateStr.isEmpty())
				throw new IllegalArgumentException("Value missing for: "+stateStr);
			// Every state maps to P1 0x01 with its own P2; any other string throws before anything
			// is sent.
			if(stateStr.equalsIgnoreCase("activated")) {
				p1 = 0x01;
				p2 = 0x01;
			}
			else if(stateStr.equalsIgnoreCase("deactivated")) {
				p1 = 0x01;
				p2 = 0x00;
			}
			else if(stateStr.equalsIgnoreCase("nonactivatable")) {
				p1 = 0x01;
				p2 = 0x80;
			}
			else if(stateStr.equalsIgnoreCase("groupactivated")) {
				p1 = 0x01;
				p2 = 0x87;
			}
			else if(stateStr.equalsIgnoreCase("groupdeactivated")) {
				p1 = 0x01;
				p2 = 0x85;
			}
			else if(stateStr.equalsIgnoreCase("individualactivated")) {
				p1 = 0x01;
				p2 = 0x8B;
			}
			else if(stateStr.equalsIgnoreCase("individualdeactivated")) {
				p1 = 0x01;
				p2 = 0x89;
			}
			else
				throw new JCException(-3, null, "Invalid state");

			// add AIDs to data
			data = new byte[dataSize];
			offset = 0;
			for(int i=0; i<aids.length; i++) {
				byte[] aid = aids[i];
				// Each AID is written as tag 4F, a one-byte length, then the AID bytes.
				data[offset]   = 0x4F;
				data[offset+1] = (byte) aid.length;
				System.arraycopy(aid, 0, data, offset+2, aid.length);
				offset += (aid.length + 2);
			}
		}
		else if (priority) {
			// priority has been specified
			if(commInterface)
				throw new JCException(-3, null, "Only one option is allowed");

			if(priorityStr == null || priorityStr.isEmpty())
				throw new IllegalArgumentException("Value missing for: "+priorityStr);
			// Priority values map to P1 0x02; the AID data is built exactly as in the state
			// branch.
			if(priorityStr.equalsIgnoreCase("high")) {
				p1 = 0x02;
				p2 = 0x01;
			}
			else if(priorityStr.equalsIgnoreCase("low")) {
				p1 = 0x02;
				p2 = 0x81;
			}
			else if(priorityStr.equalsIgnoreCase("volatile")) {
				p1 = 0x02;
				p2 = 0x02;
			}
			else if(priorityStr.equalsIgnoreCase("resetvolatile")) {
				p1 = 0x02;
				p2 = 0x82;
			}
			else 
				throw new JCException(-3, null, "Invalid priority value");

			// add AIDs to data
			data = new byte[dataSize];
			offset = 0;
			for(int i=0; i<aids.length; i++) {
				byte[] aid = aids[i];
				data[offset]   = 0x4F;
				data[offset+1] = (byte) aid.length;
				System.arraycopy(aid, 0, data, offset+2, aid.length);
				offset += (aid.length + 2);
			}
		}
		else if(commInterface) {
			if(commInterfaceStr == null || commInterfaceStr.isEmpty())
				throw new IllegalArgumentException("Value Missing for: "+commInterfaceStr);

			// commInterfaceIdentifier must be non-null, since its length is read.
			byte[] id = commInterfaceIdentifier;

			// Communication Interface Identifier shall not be more than 1 byte.
			if(id.length > 1) {
				// An identifier longer than one byte is reported and the method returns without
				// sending anything.
				JCShell.error("Communication Interface Identifier shall not be more than 1 byte length.");
				return;
			}

			if(commInterfaceStr.equalsIgnoreCase("ON")) {
				p1 = 0x04;
				p2 = 0x80;
			}
			else if(commInterfaceStr.equalsIgnoreCase("OFF")) {
				p1 = 0x04;
				p2 = 0x00;
			}
			else
				throw new JCException(-3, null, "Invalid value for Communication access interface");

			// add Comm Interface Identifier to data
			data = new byte[id.length+2];
			// Produces 80, length, identifier; e.g. identifier 0x01 gives 80 01 01, and an empty
			// one gives 80 00.
			data[0] = (byte) 0x80;
			data[1] = (byte) id.length;
			System.arraycopy(id, 0, data, 2, id.length);
		}
		else
			data = null;

		// send to card
		result = cardMgr.setCRSStatus(p1, p2, data);
		int statusWord = JCUtil.getStatus(result);

		byte[] extendedLengthHeader = null;
		List<byte[]> errorRecoveryCrelApps = new ArrayList<byte[]>();
		List<byte[]> activationConflictCrelApps = new ArrayList<byte[]>();

		// Only replies longer than two bytes are parsed; a bare two-byte reply leaves both AID
		// lists empty.
		if(result.length>2) { //extract the error and activation conflict AIDs
			parseCrsReply(result, extendedLengthHeader, activationConflictCrelApps, errorRecoveryCrelApps);
		}

		// Check success/failure of command transaction
		switch(statusWord) {
		case 0x9000 :
			break;
		// This case reports only the error; the parsed activation conflict list is printed only
		// for 0x6330.
		case 0x6985 :
			JCShell.error("Activation Conflict detected.");
			break;
		case 0x6A86:
			JCShell.error("Incorrect P1,P2 parameters");
			break;
		case 0x6A80:
			JCShell.error("Wrong data in data field");
			break;
		// Lists the AIDs parsed from the A1 entries.
		case 0x6320:
			JCShell.println("Operation failed for some Application(s).");
			JCShell.println("Below are AID(s) with operation failure :");
			for(int i=0; i<errorRecoveryCrelApps.size(); i++) {
				byte[] aid = errorRecoveryCrelApps.get(i);
				JCShell.println("\tAID "+(i+1)+" : "+Util.byteArrayToHexString(aid));
			}
			break;
		// Lists the AIDs parsed from the A0 entries.
		case 0x6330:
			JCShell.println("Operation failed due to Activation Conflict(s)");
			JCShell.println("Below are AID(s) with Activation Conflicts :");
			for(int i=0; i<activationConflictCrelApps.size(); i++) {
				byte[] aid = activationConflictCrelApps.get(i);
				JCShell.println("\tAID "+(i+1)+" : "+Util.byteArrayToHexString(aid));
			}
			break;
		default :
			break;
		}
	}

	/**
	 * The reply must start with 0x61, or a JCException is thrown. The byte after it is checked
	 * only for being non-zero; the walk runs from index 2 up to, but excluding, the last two
	 * bytes.
	 */
	private void parseCrsReply(byte[] result, byte[] extendedLengthHeader, List<byte[]> activationConflictCrelApps, List<byte[]> errorRecoveryCrelApps) {
		if( result[0] != (byte) 0x61 )
			throw new JCException(-4,null, "Reply from terminal is not valid. Wrong response tag received.");

		if( (result[1]&0xFF) > 0 ) {
			// Trace for 61 09 A0 07 4F 05 a1..a5 63 30 (13 bytes): at i = 2 tag A0 is read, its
			// inner 4F yields one 5-byte AID, and i becomes 11, which ends the loop.
			for(int i=2; i<result.length-2; ) {
				// An optional 4F entry is copied into the local array and skipped before the A0/A1
				// check.
				if(result[i]==(byte) 0x4F) {
					int len = result[i+1]&0xFF;
					extendedLengthHeader = new byte[len];
					System.arraycopy(result, i+2, extendedLengthHeader, 0, len);
					i+=((result[i+1]&0xFF)+2);
				}
				// A0 entries hold activation conflict AIDs, and A1 entries hold error recovery
				// AIDs. Each inner item must be tag 4F, and any other tag aborts the parse.
				if( result[i] == (byte) 0xA0 ) {
					for(int j=i+2; j<i+2+(result[i+1]&0xFF); ) {
						if(result[j]==(byte) 0x4F) {
							byte[] aid = new byte[result[j+1]&0xFF];
							System.arraycopy(result, j+2, aid, 0, aid.length);
							activationConflictCrelApps.add(aid);
							j+=((result[j+1]&0xFF)+2);
						}
						else
							throw new JCException(-4,null, "Reply from terminal is not valid");
					}
					i+=((result[i+1]&0xFF)+2);
				}
				else if( result[i]==(byte)0xA1 ) {
					for(int k=i+2; k<i+2+(result[i+1]&0xFF); ) {
						if(result[k]==(byte) 0x4F) {
							byte[] aid = new byte[result[k+1]&0xFF];
							System.arraycopy(result, k+2, aid, 0, aid.length);
							errorRecoveryCrelApps.add(aid);
							k+=((result[k+1]&0xFF)+2);
						}
						else
							throw new JCException(-4,null, "Reply from terminal is not valid");
					}
					i+=((result[i+1]&0xFF)+2);
				}
				else
					throw new JCException(-4,null, "Reply from terminal is not valid");
			}
		}
	}

	public void getCrsState(CardManager cardMgr, byte[] aid, boolean all, boolean tagslist, byte[] searchData, byte[] tagsList) {
		byte[] searchCriteria = null;
		List<String> tagsToReturn = null;

		// A null or empty AID is reported and nothing is sent.
		if(aid==null || aid.length==0) {
			JCShell.error("CRS Get State :: AID data not provided");
			return;
		}

		// A single 0x00 byte becomes tag 4F with zero length, 4F 00, instead of 4F 01 00.
		if(aid.length == 1 && aid[0]==0x00) { // GET APPLICATION STATUS
			searchCriteria = new byte[2];
			searchCriteria[0] = 0x4F;
		}
		else { // SEARCH CRITERIA
			searchCriteria = new byte[aid.length+2];
			searchCriteria[0] = 0x4F;
			searchCriteria[1] = (byte) aid.length;
			System.arraycopy(aid, 0, searchCriteria, 2, aid.length);
		}

		// SEARCH DATA
		if(all) {
			if(searchData==null || searchData.length==0) {
				JCShell.error("CRS Get State :: Search data not provided");
				return;
			}
			else {
				byte[] tmpData = new byte[searchCriteria.length+searchData.length];
				System.arraycopy(searchCriteria, 0, tmpData, 0, searchCriteria.length);
				System.arraycopy(searchData, 0, tmpData, searchCriteria.length, searchData.length);
				searchCriteria = tmpData;
			}
		}
		boolean tagListPresent = false;
		// TAG LIST
		if(tagslist) {
			if(tagsList==null || tagsList.length==0) {
				JCShell.error("CRS Get State :: Tags data not provided");
				return;
			}
			else {
				tagListPresent = true;
				byte[] tagListArray = new byte[tagsList.length+2];
				tagListArray[0] = (byte) 0x5C;
				tagListArray[1] = (byte) tagsList.length;
				System.arraycopy(tagsList, 0, tagListArray, 2, tagsList.length);

				byte[] data = new byte[searchCriteria.length + tagListArray.length];
				System.arraycopy(searchCriteria, 0, data, 0, searchCriteria.length);
				System.arraycopy(tagListArray, 0, data, searchCriteria.length, tagListArray.length);

				searchCriteria = data;

				// populate tags list 
				tagsToReturn = new ArrayList<String>();
				int j = 0;
				// Splits the raw tag bytes into hex strings: 5F, 7F and 9F start a two-byte tag,
				// and every other byte is a one-byte tag. So 4F 9F 70 gives "4F" and "9F70", which
				// appendTlvFields later matches with contains.
				while(j<tagsList.length) {
					String tag = null;
					switch(tagsList[j]) {
					case (byte) 0x5F:
					case (byte) 0x7F:
					case (byte) 0x9F:
						tag = Util.toHexString(tagsList, j, 2, false, "");
						j+=2;
						break;
					default:
						tag = Util.toHexString(tagsList, j, 1, false, "");
						j++;
					}
					tagsToReturn.add(tag);
				}
			}
		}
		byte[] result = cardMgr.getCRSStatus(searchCriteria);
		// A null reply is reported instead of parsed.
		if(result!=null)
			printTlvResponse(result, tagsToReturn, tagListPresent);
		else 
			JCShell.error("No response received from card");
	}

	/**
	 * Each top-level TLV must be tag 61 whose contents pass appendTlvFields. Each template is
	 * printed as soon as it passes, so a later malformed template throws after earlier ones were
	 * already printed.
	 */
	public void printTlvResponse(byte[] data, List<String> tagsList, boolean tagListPresent) {
		TlvParser tlvParser = new TlvParser(data, true);
		// Stops two bytes before the end, so the trailing two bytes are never parsed as TLV.
		while(tlvParser.getIndex() < (data.length-2)) {
			byte[] tag = tlvParser.getNextTagByte();
			StringBuilder sb = new StringBuilder();
			// Short-circuit: a non-61 tag throws without reading its value.
			if( !(tag[0] == (byte)0x61 && appendTlvFields(tlvParser.getNextTagValue(tag), sb, tagsList, tagListPresent)) ) {
				throw new JCException(-4,data, "Malformed response");
			}
			else
				JCShell.println(sb.toString());
		}		
	}

	/**
	 * Returns false at the first tag that fails. Most failures print an error first, but the
	 * length checks for 84, A2 and C4 return silently. Without a tag list, exactly four mandatory
	 * tags must be counted.
	 */
	private boolean appendTlvFields(byte[] data, StringBuilder sb, List<String> tagsList, boolean tagListPresent) {
		TlvParser tlvParser = new TlvParser(data);
		int manditoryTagsPresent=0;
		while(tlvParser.hasNextTag()) {			
			byte[] tag = tlvParser.getNextTagByte();
			switch(tag[0]) {
			case (byte) 0x4F :
				// When a tag list was sent, every recognised tag must appear in it; unknown tags
				// in the default case are not checked.
				if(tagListPresent && !tagsList.contains("4F")) {
					JCShell.error("ERROR : Tag not present in TagList = 4F");
					return false;
				}
				int len = tlvParser.getTagValueLength(tag);
				// AID values must be 5 to 16 bytes long; the same range applies to 84, C4 and
				// every nested 4F below.
				if(len < 5 || len > 16) {
					JCShell.error("ERROR: Invalid AID length : length = "+len);
					return false;
				}
				else {
					sb.append("Application AID : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
					// 4F, 80, 81 and 9F70 each add one to the count. Repeats count again, so two
					// 4F tags with 80 and 81 also reach four.
					manditoryTagsPresent++;
				}
				break;
			case (byte) 0x80 :
				if(tagListPresent && !tagsList.contains("80")) {
					JCShell.error("ERROR : Tag not present in TagList = 80");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len != 2) {
					JCShell.error("Wrong tag length for tag [80] : length = "+len);
					return false;
				}
				sb.append("Application Update Counter (big endian): "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				manditoryTagsPresent++;
				break;
			case (byte) 0x81 :
				if(tagListPresent && !tagsList.contains("81")) {
					JCShell.error("ERROR : Tag not present in TagList = 81");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len != 1) {
					JCShell.error("Wrong tag length for tag [81] : length = "+len);
					return false;
				}
				sb.append("Selection Priority : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				manditoryTagsPresent++;
				break;
			case (byte) 0x84 :
				if(tagListPresent && !tagsList.contains("84")) {
					JCShell.error("ERROR : Tag not present in TagList = 84");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len < 5 || len > 16)
					return false;
				sb.append("Executable Module AID : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0x87 :
				if(tagListPresent && !tagsList.contains("87")) {
					JCShell.error("ERROR : Tag not present in TagList = 87");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len != 1) {
					JCShell.error("Wrong tag length for tag [87] : length = "+len);
					return false;
				}
				sb.append("Application Family : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0x88 :
				if(tagListPresent && !tagsList.contains("88")) {
					JCShell.error("ERROR : Tag not present in TagList = 88");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len != 1) {
					JCShell.error("Wrong tag length for tag [88] : length = "+len);
					return false;
				}
				sb.append("Display Required Indicator : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0x8A :
				if(tagListPresent && !tagsList.contains("8A")) {
					JCShell.error("ERROR : Tag not present in TagList = 8A");
					return false;
				}
				// Tags 8A, 8B, 8C, A6, 6D, 5F50 and 5F45 are printed without any length check.
				sb.append("Continuos Processing : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0x8B :
				if(tagListPresent && !tagsList.contains("8B")) {
					JCShell.error("ERROR : Tag not present in TagList = 8B");
					return false;
				}
				sb.append("Recognition Algorithm for Implicit Selection : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0x8C :
				if(tagListPresent && !tagsList.contains("8C")) {
					JCShell.error("ERROR : Tag not present in TagList = 8C");
					return false;
				}
				sb.append("Assigned Protocols for Inplicit Selection : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0xA2 :
				if(tagListPresent && !tagsList.contains("A2")) {
					JCShell.error("ERROR : Tag not present in TagList = A2");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				// Only the first subtag of A2 is read and checked; any further content is ignored.
				TlvParser partialTlvParser = new TlvParser(tlvParser.getNextTagValue(tag));
				byte[] partialTag = partialTlvParser.getNextTagByte();
				int partialLen = partialTlvParser.getTagValueLength(partialTag);
				if(len == 0 || partialTag[0] != (byte) 0x4F || partialLen < 5 || partialLen > 16) {
					return false;
				}
				else 
					sb.append("Application Group Head : "+Util.byteArrayToHexString(partialTlvParser.getNextTagValue(partialTag))+"\n");
				break;
			case (byte) 0xA3 : 
				if(tagListPresent && !tagsList.contains("A3")) {
					JCShell.error("ERROR : Tag not present in TagList = A3");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len == 0) {
					JCShell.error("Wrong tag length for tag [A3] : length = "+len);
					return false;
				}
				else {
					sb.append("Application Group : \n");
					// Numbering starts at 1, and j++ in the string raises it for the next AID.
					int j=1;
					partialTlvParser = new TlvParser(tlvParser.getNextTagValue(tag));
					while(partialTlvParser.hasNextTag()) {
						partialTag = partialTlvParser.getNextTagByte();
						len = partialTlvParser.getTagValueLength(partialTag);
						if(partialTag[0] != (byte) 0x4F || len < 5 || len > 16) {
							JCShell.error("ERROR : Invalid subtag in tag[A3] in response = "+Util.byteArrayToHexString(partialTag));
							return false;
						}
						else
							sb.append("\tAID "+j+++" : "+Util.byteArrayToHexString(partialTlvParser.getNextTagValue(partialTag))+"\n");
					}
				}
				break;
			case (byte) 0xA4 :
				if(tagListPresent && !tagsList.contains("A4")) {
					JCShell.error("ERROR : Tag not present in TagList = A4");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len == 0) {
					JCShell.error("Wrong tag length for tag [A4] : length = "+len);
					return false;
				}
				else {
					sb.append("CREL Application AID List : \n");
					int j=1;
					partialTlvParser = new TlvParser(tlvParser.getNextTagValue(tag));
					while(partialTlvParser.hasNextTag()) {
						partialTag = partialTlvParser.getNextTagByte();
						len = partialTlvParser.getTagValueLength(partialTag);
						if(partialTag[0] != (byte) 0x4F || len < 5 || len > 16) {
							JCShell.error("ERROR : Invalid subtag in tag[A4] in response = "+Util.byteArrayToHexString(partialTag));
							return false;
						}
						else
							sb.append("\tCREL AID "+j+++" : "+Util.byteArrayToHexString(partialTlvParser.getNextTagValue(partialTag))+"\n");
					}
				}		
				break;
			case (byte) 0xA5 :
				if(tagListPresent && !tagsList.contains("A5")) {
					JCShell.error("ERROR : Tag not present in TagList = A5");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len == 0) {
					JCShell.error("Wrong tag length for tag [A5] : length = "+len);
					return false;
				}
				else {
					sb.append("Policy Restricted Applications : \n");
					int j=1;
					partialTlvParser = new TlvParser(tlvParser.getNextTagValue(tag));
					while(partialTlvParser.hasNextTag()) {
						partialTag = partialTlvParser.getNextTagByte();
						len = partialTlvParser.getTagValueLength(partialTag);
						if(partialTag[0] != (byte) 0x4F || len < 5 || len > 16) {
							JCShell.error("ERROR : Invalid subtag in tag[A5] in response = "+Util.byteArrayToHexString(partialTag));
							return false;
						}
						else
							sb.append("\tAID "+j+++" : "+Util.byteArrayToHexString(partialTlvParser.getNextTagValue(partialTag))+"\n");
					}
				}
				break;
			case (byte) 0xA6 :
				if(tagListPresent && !tagsList.contains("A6")) {
					JCShell.error("ERROR : Tag not present in TagList = A6");
					return false;
				}
				sb.append("Application Discretionary Data : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0xC4 :
				if(tagListPresent && !tagsList.contains("C4")) {
					JCShell.error("ERROR : Tag not present in TagList = C4");
					return false;
				}
				len = tlvParser.getTagValueLength(tag);
				if(len < 5 || len > 16)
					return false;
				sb.append("Application's Executable Load File AID : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0x6D :
				if(tagListPresent && !tagsList.contains("6D")) {
					JCShell.error("ERROR : Tag not present in TagList = 6D");
					return false;
				}
				sb.append("\tApplication Image Template : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			case (byte) 0x9F :
				// The first byte was 9F, so the second tag byte is read to form the full tag; only
				// 9F70 is accepted.
				byte[] nextTag = tlvParser.getNextTwoByteTag();
				len = tlvParser.getTagValueLength(nextTag);
				if( nextTag[1] == (byte)0x70 ) {
					// The length must be 2 before the tag list check is made.
					if(len==2) {
						if(tagListPresent && !tagsList.contains("9F70")) {
							JCShell.error("ERROR : Tag not present in TagList = 9F70");
							return false;
						}
						sb.append("Application LifeCycle State : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(nextTag))+"\n");
						manditoryTagsPresent++;
					}
					else {
						JCShell.error("Wrong tag length for tag [9F70] : length = "+len);
						return false;
					}
				}
				else {
					JCShell.error("ERROR : Invalid tag in response = "+Util.byteArrayToHexString(nextTag));
					return false;
				}
				break;
			case (byte) 0x5F : 
				nextTag = tlvParser.getNextTwoByteTag();
				if(nextTag[1] == (byte) 0x50) {
					if(tagListPresent && !tagsList.contains("5F50")) {
						JCShell.error("ERROR : Tag not present in TagList = 5F50");
						return false;
					}				
					sb.append("\tUniform Resource Locator : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(nextTag))+"\n");
				}
				else if(nextTag[1] == (byte) 0x45) {
					if(tagListPresent && !tagsList.contains("5F45")) {
						JCShell.error("ERROR : Tag not present in TagList = 5F45");
						return false;
					}				
					sb.append("\tDisplay Message : "+Util.byteArrayToHexString(tlvParser.getNextTagValue(nextTag))+"\n");
				}
				else {
					JCShell.error("ERROR : Invalid tag in response = "+Util.byteArrayToHexString(nextTag));
					return false;
				}
				break;
			case (byte) 0x7F :
				nextTag = tlvParser.getNextTwoByteTag();
				if(nextTag[1] == (byte) 0x20) {
					if(tagListPresent && !tagsList.contains("7F20")) {
						JCShell.error("ERROR : Tag not present in TagList = 7F20");
						return false;
					}
					sb.append("Display Control : \n");
					data = tlvParser.getNextTagValue(nextTag);
					TlvParser partialTlvParser1 = new TlvParser(data);
					while(partialTlvParser1.hasNextTag()) {
						byte[] partialTag1 = partialTlvParser1.getNextTagByte();
						// Inside 7F20, only 6D, 5F50 and 5F45 subtags are printed; other subtags
						// add nothing.
						switch(partialTag1[0]) {
						case (byte) 0x6D :
							sb.append("\tApplication Image Template : "+Util.byteArrayToHexString(partialTlvParser1.getNextTagValue(partialTag1))+"\n");
							break;
						case (byte) 0x5F : 
							partialTag = partialTlvParser1.getNextTwoByteTag();
							if(partialTag[1] == (byte) 0x50) 
								sb.append("\tUniform Resource Locator : "+Util.byteArrayToHexString(partialTlvParser1.getNextTagValue(partialTag))+"\n");
							else if(partialTag[1] == (byte) 0x45)
								sb.append("\tDisplay Message : "+Util.byteArrayToHexString(partialTlvParser1.getNextTagValue(partialTag))+"\n");
							else {
								JCShell.error("ERROR : Invalid subtag in tag[7F20] in response = "+Util.byteArrayToHexString(partialTag));
								return false;
							}				
							break;
						default :
							break;
						}
					}
				}
				else {
					JCShell.error("ERROR : Invalid tag in response = "+Util.byteArrayToHexString(nextTag));
					return false;
				}
				break;
			default : 
				// Unknown tags are printed raw as tag, length and data and are never rejected.
				sb.append("Tag    :: "+Util.byteArrayToHexString(tag));
				sb.append("\nLength :: "+tlvParser.getTagValueLength(tag));
				sb.append("\nData   :: "+Util.byteArrayToHexString(tlvParser.getNextTagValue(tag))+"\n");
				break;
			}
		}
		// The four-tag rule applies only without a tag list, since a tag list can ask for fewer
		// tags.
		if(!tagListPresent) {
			if(manditoryTagsPresent!=4) {
				JCShell.error("ERROR : Missing mandatory tag(s) in response");
				return false;
			}
		}
		return true;
	}

}
