package com.ralvelor.id.jc.tools;

import com.ralvelor.id.javacard.wrapper.sccomm.JNISCCommWrapper;
import com.ralvelor.id.javacard.wrapper.scr01.SCRTerminal;
import com.ralvelor.id.javacard.wrapper.scr01.SCRTerminalException;
import com.ralvelor.id.jc.CryptoZ;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.terminal.NutJCTerminal;
import com.ralvelor.id.jc.terminal.RemoteJCTerminal;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This class implements some utility functions

public class ReaderUtil {
    public static final Pattern pattern = Pattern.compile(
	    "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    public static final int TERMINAL_TYPE_FTDI = 0x63;

    private static String terminalClassName = "com.ralvelor.id.jc.terminal.NutJCTerminal";

    // Send a command to local or remote card
    static byte[] sendCommand(
	    String apduDescription,
	    byte[] header, byte[] apduData, int le,
	    boolean check9000) {
	// header needs at least five bytes; each is masked to 0..255 so negative bytes do not
	// sign-extend.
	return transmitApdu(apduDescription,
		(int) header[0]&0xff,
		(int) header[1]&0xff,
		(int) header[2]&0xff,
		(int) header[3]&0xff,
		(int) header[4]&0xff,
		apduData, 0, le, check9000);
    }

    // Transmit an APDU to a local or remote card using short Le encoding
    static byte[] transmitApdu(
	    String apduDescription,
	    int cla, int ins, int p1, int p2, int p3,
	    byte[] apduData, int apduDataOffset, int le,
	    boolean check9000) {
	// Print description string
	if (System.getProperty("apduOutput") != null)
	    JCShell.println(apduDescription);

	// Build command
	int len = 5;
	if (apduData != null) len += apduData.length;
	// A negative le means no Le byte.
	if (le >= 0) len++;
	// This array is only used for the trace output. The terminal receives the fields separately,
	// and p3 is never recomputed from the data length.
	byte[] apdu = new byte[len];
	apdu[0] = (byte) cla;
	apdu[1] = (byte) ins;
	apdu[2] = (byte) p1;
	apdu[3] = (byte) p2;
	apdu[4] = (byte) p3;
	if (apduData != null)
	    System.arraycopy(apduData, 0, apdu, 5, apduData.length);
	// Le goes right after the data and is cast to a byte, so 256 is sent as 0x00. Example: 3 data
	// bytes and le 0 give a 9-byte array with Le at index 8.
	if (le >= 0) apdu[5+(apduData != null ? apduData.length : 0)] = (byte) le;

	// Print command
	if (System.getProperty("apduOutput") != null)
	    JCShell.println("--> " +
		    Util.ppHexString(apdu, 0, apdu.length, true));

	// Send command
	byte[] resp = JCShell.openTerminal.send(0, cla, ins, p1, p2, p3, apduData, 0, le);

	// Print response
	if (System.getProperty("apduOutput") != null)
	    JCShell.println("<-- " +
		    Util.ppHexString(resp, 0, resp.length, true));

	// Check status word
	if (check9000) JCUtil.check9000(resp);

	// Return response
	return resp;
    }

    // DES over whole 8-byte blocks of data, starting from a zero chaining block
    static void desEncryptBlocks(byte[] key, byte[] data, int blockOffset, int len) {
	byte[] iv = new byte[8];
	// A 16-byte key selects mode 2, any other length mode 1. Trailing bytes past the last whole
	// block are not processed.
	CryptoZ.des(
		0,
		key.length == 16 ? 2 : 1,
		key, 0,
		iv, 0,
		data, blockOffset,
		len/8);
    }

    // DES over zero-padded data, returning the final 8-byte chaining block
    static byte[] desEncryptPadded(byte[] key, byte[] data, int offset, int len) {
	byte[] iv = new byte[8];
	byte[] paddedData;

	// Example: len 13 pads with zeros to 16, giving two blocks; data itself is untouched.
	if ((len % 8) != 0)
	    paddedData = new byte[len + (8 - (len % 8))];
	else paddedData = new byte[len];
	System.arraycopy(data, offset, paddedData, 0, len);

	CryptoZ.des(
		0,
		key.length == 16 ? 2 : 1,
		key, 0,
		iv, 0,
		paddedData, 0,
		paddedData.length/8);

	return iv;
    }

    /*
     * This funtion returns list of all the connected readers
     * connected to the machine where the Java shell is running.
     * 
     * @return hastable containing alls readers connected
     */
    public static Hashtable getAllConnectedReaders() {
	Hashtable pcscReaders;
	Hashtable scrReaders;
	Hashtable nutReaders;
	Hashtable ftdiUsbReader = null;
	Hashtable ftdiRs232Reader = null;
	Hashtable jscReaders = null;
	Hashtable connectedReadersList = new Hashtable();

	if(JCShell.getOS() == 1)
	{
	    try {
		try {
		    // Each type is queried independently; a failing type is dropped and the others are
		    // still listed.
		    pcscReaders = getConnectedReaders(4);
		} catch (JCException e) {
		    pcscReaders = null;
		}
		try {
		    ftdiUsbReader = getConnectedReaders(1);
		} catch (JCException e) {
		    ftdiUsbReader  = null;
		}
		try {
		    ftdiRs232Reader = getConnectedReaders(8);
		} catch (JCException e) {
		    ftdiRs232Reader = null;
		}
		try {
		    jscReaders = getConnectedReaders(9);
		} catch (JCException e) {
		    jscReaders = null;
		}
		try {
		    scrReaders = getConnectedReaders(0);
		} catch (Throwable t) {
		    scrReaders = null;
		}
		try {
		    nutReaders = getConnectedReaders(TERMINAL_TYPE_FTDI);
		} catch (Throwable t) {
		    nutReaders = null;
		}

		// for pcsc readers
		if (pcscReaders != null) {
		    // Later putAll calls overwrite earlier entries with the same name, so the last type
		    // added wins.
		    connectedReadersList.putAll(pcscReaders);
		}

		if (ftdiUsbReader != null) {
		    connectedReadersList.putAll(ftdiUsbReader);
		}

		if (ftdiRs232Reader != null) {
		    connectedReadersList.putAll(ftdiRs232Reader);
		}

		if (jscReaders != null) {
		    connectedReadersList.putAll(jscReaders);
		}
		// for scr readers
		if (scrReaders != null) {
		    connectedReadersList.putAll(scrReaders);
		}
		// for nut usb readers
		if (nutReaders != null) {
		    connectedReadersList.putAll(nutReaders);
		}
	    } catch (Exception e) {
		JCShell.error("Couldn't get connected Reader's list. " + e.getMessage());
		// This is the only path that returns null.
		return null;
	    }
	}
	else
	{
	    pcscReaders = new Hashtable();
	    try {
		String[] fList = LinuxUtil.getConnectedPCSCReaderNames();
		if (fList != null) {
		    for (int i = 0; i < fList.length; i++)
			pcscReaders.put(fList[i], new Integer(4));
		}
	    } catch (Exception e) {}

	    nutReaders = new Hashtable();
	    // NUT readers are listed only for OS values 5 and 4.
	    if (JCShell.getOS() == 5 || JCShell.getOS() == 4) {
		try {
		    //Retrieve the Device port list inorder to load the NUT Library
		    Class.forName(terminalClassName).newInstance();
		    String[] fList = NutJCTerminal.getAvailableReaderList();
		    if ((fList != null) && (fList.length > 0)) {
			for (int i = 0; i < fList.length; i++)
			    nutReaders.put(fList[i], new Integer(TERMINAL_TYPE_FTDI));
		    }
		} catch (Throwable t) {}
	    }

	    if (pcscReaders != null) {
		connectedReadersList.putAll(pcscReaders);
	    }
	    if (nutReaders != null) {
		connectedReadersList.putAll(nutReaders);
	    }
	}

	if(JCShell.openTerminal instanceof RemoteJCTerminal) {
	    RemoteJCTerminal r = (RemoteJCTerminal) JCShell.getOpenTerminal();
	    if(r.isSimulatorConnected()) {
		String hostName = r.getHost();
		int portNo = r.getPort();
		// A simulator behind the open remote terminal is listed as type 17.
		connectedReadersList.put("Simulation " + hostName + ":" + portNo, new Integer(17));
	    }
	}

	return connectedReadersList;
    }

    /**
     * This funtion returns list of all the connected readers to the machine
     * where the JC shell is running.
     * 
     * @param readertype of reader connected
     * @return list of type of reader connected to machine
     */
    public static Hashtable getConnectedReaders(int readertype) {
	JNISCCommWrapper lThinJSC;
	JNISCCommWrapper.StructReader[] lReaderList;
	Hashtable connectedReaderList = new Hashtable();

	// On any OS other than 1 the result is always empty. Errors yield an empty or partial table,
	// never null.
	if(JCShell.getOS() == 1)
	{
	    if (readertype == 0) {
		String[] readerList = null;

		try {
		    SCRTerminal scrTerminal = new SCRTerminal(true);
		    try {
			readerList = scrTerminal.getAvailableReaderList();
		    } finally {
			scrTerminal.close();
		    }
		} catch (SCRTerminalException terminalException) {
		    readerList = null;
		}
		if (readerList != null && readerList.length > 0) {
		    for (int index = 0; index < readerList.length; index++) {
			// create a hashtable to store the reader number and the reader name..
			connectedReaderList.put(readerList[index], new Integer(readertype));
		    }
		}

	    }
	    else if (readertype == TERMINAL_TYPE_FTDI) {
		try {
		    // As above, an instance is created before the static reader list is read.
		    Class.forName(terminalClassName).newInstance();

		    String[] readerList = NutJCTerminal.getAvailableReaderList();
		    if (readerList != null && readerList.length > 0) {
			for (int index = 0; index < readerList.length; index++) {
			    // create a hashtable to store the reader number and
			    // the reader name..
			    connectedReaderList.put(readerList[index], new Integer(readertype));
			}
		    }
		} catch (Exception ex) {
		    // nothing
		}
	    }
	    else {
		try {
		    lThinJSC = new JNISCCommWrapper();
		    lReaderList = lThinJSC.JSCListReader(readertype);
		    if (lReaderList != null) {
			for (int index = 0; index < lReaderList.length; index++) {
			    // create a hashtable to store the reader number and the reader name..
			    connectedReaderList.put(lReaderList[index].readerName, new Integer(readertype));
			}
		    }
		} catch (Exception ex) {
		    // nothing
		}
	    }
	}
	return connectedReaderList;
    }

    // Uses System.nanoTime when it can be called, otherwise milliseconds
    public static long startTime() {
        try {
            // Reflection lets this run where System.nanoTime is absent. stopTime must take a value
            // from this method so both use the same clock.
            return ((Long) Class.forName("java.lang.System").getMethod("nanoTime", null).invoke(null, null)).longValue();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    public static String stopTime(long startTime) {
        long endTime;

        try {
            endTime = ((Long) Class.forName("java.lang.System").getMethod("nanoTime", null).invoke(null, null)).longValue() - startTime;
            // A unit is kept until the value exceeds 999999. For example, 2,500,000 ns gives "2500
            // usec". Seconds are truncated.
            if (endTime > 999999) {
                endTime /= 1000;
                if (endTime > 999999) {
                    endTime /= 1000;
                    if (endTime > 999999) {
                        return endTime / 1000 + " sec";
                    }
                    return endTime + " msec";
                }
                return endTime + " usec";
            }
            return endTime + " nsec";
        } catch (Exception e) {
            endTime = System.currentTimeMillis() - startTime;
            return endTime + " msec";
        }
    }
    
    public static boolean isPortNumber(String portNumberStr) 
    {
    	if ((portNumberStr == null) || (portNumberStr == ""))
    	{
    		return false;
    	}
    	else
    	{
    		try 
    		{
    			// Accepts any int text, including negative numbers.
    			Integer.parseInt(portNumberStr);
    		} 
    		catch (Exception e) 
    		{
    			return false;
    		}
    		return true;
    	}
    }

    public static boolean isHostAddress(String hostAddressStr) 
    {     
    	if ((hostAddressStr == null) || (hostAddressStr == ""))
    	{
    		return false;
    	}
    	else if (hostAddressStr.equalsIgnoreCase("localhost"))
    	{
    		return true;
    	}
    	else
    	{
    		Matcher m = pattern.matcher(hostAddressStr);
    		return m.matches();    	
    	}
    }
    
    /**
     * Calculates CRC-CCITT for data from offset to offset + length.
     * 
     * @param buffer
     *                Array of data
     * @param offset
     *                Start offset
     * @param length
     *                Length of data to calculate CRC for
     * 
     * @return the CRC
     * 
     * @throws JCException
     *                 if the buffer is null or its length is exceeded by given data
     */
    public static short calculateCRC_CCITT_ForFelica(byte[] buffer, int offset, int length) {
	int pos, max, bit, cybit, inb, crc, poly;

	if ((buffer == null) || ((offset + length) > buffer.length))
	    throw new JCException(-8,
	    			null,
	    			"Failed to calculate CRC-CCITT.");

	max = offset + length;
	crc = 0x0000;
	poly = 0x1021;

	for (pos = offset; pos < max; pos++)
	    for (bit = 0; bit < 8; bit++) {

		inb = (buffer[pos] >> (7-bit)) & 0x1;
		cybit = (crc >> 15) & 0x1;

		// crc grows past 16 bits, but only bit 15 is read and the result is masked, so the high
		// bits never matter. Example: CRC of {0x01} is 0x1021, and CRC of {0x00} or of no bytes is
		// 0.
		crc <<= 1;

		if ((inb ^ cybit) == 1)
		    crc ^= poly;
	    }

	return ((short) (crc & 0xFFFF));
    }

}
