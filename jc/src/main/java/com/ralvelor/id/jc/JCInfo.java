package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

/**
 * Property tables and general hex/formatting utility functions.
 */
public final class JCInfo {

	/** Shared info table, loaded from the jc-info resource. */
	public final static JCInfo INFO;

	static {
		// INFO is always created; if the resource is missing or unreadable, the table is empty.
		Properties p = new Properties();		   // Always non-null
		try {
			// Resource is resolved relative to com/ralvelor/id/jc
			InputStream is = JCInfo.class.getResourceAsStream("jc-info");
			if (is != null) {
				p.load(is);
				is.close();
			}
		} catch (Exception e) {
			System.err.println("'com/ralvelor/id/jc/jc-info' properties not found - bad setup.");
		}
		INFO = new JCInfo(p);
	}

	public final static String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Prints the low l nibbles, most significant first; higher bits are dropped. n=0x1A, l=2 gives
	 * "1A"; n=-1, l=2 gives "FF".
	 */
	private String toHexDigits(int n, int l) {
		StringBuffer sb = new StringBuffer(l);
		for (--l; l >= 0; l--) {
			sb.append(HEX_DIGITS.charAt((n >>> (l * 4)) & 0x0f));
		}
		return sb.toString();
	}

	/**
	   Look up the string in the properties table.  The retrieval search
	   upwards in the tree until a non-null string is found or the global
	   (top) level table has been searched.  Returns null if not found.
	*/
	public String findString(String key) {
		// Walks up the parent chain and returns the first non-null value, so a child entry hides
		// the same key in any ancestor.
		JCInfo table = this;
		String s;
		while ((s = table.properties.getProperty(key)) == null &&
			   table.parent != null) {
			table = table.parent;
		}
		return s;
	}

	/**
	 * The key is prefix + "." + l hex digits, e.g. ("atr.status", 5, 2) looks up "atr.status.05".
	 */
	public String findString(String prefix, int n, int l) {
		String digits = toHexDigits(n, l);
		return findString(prefix + "." + digits);
	}

	public String toString(String prefix, int n, int l) {
		String digits = toHexDigits(n, l);
		String s;
		// When no entry exists, the hex digits themselves are returned, e.g. "0x05".
		if ((s = findString(prefix + "." + digits)) == null)
			s = "0x" + digits;
		return s;
	}
	/** Look up hexadecimal constants from the property table. */
	public String toString(String prefix, byte val) {
		// The byte is sign-extended, but only two nibbles are printed, so (byte)0x9A gives "9A".
		return toString(prefix, val, 2);
	}
	public String toString(String prefix, short val) {
		return toString(prefix, val, 4);
	}
	public String toString(String prefix, int val) {
		return toString(prefix, val, 8);
	}

	/** This info table's parent table. */
	private JCInfo parent;
	/** This info table's properties. */
	private Properties properties;

	public JCInfo(Properties p) {
		properties = p;
	}

	public JCInfo(Properties p, JCInfo parent) {
		properties = p;
		this.parent = parent;
	}

	public JCInfo(String file, JCInfo parent) {
		this.parent = parent;
		properties = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			properties.load(is);
		} catch (Exception e) {
			// An unreadable file leaves the table empty
		} finally {
			// If the file never opened, is is null, and the resulting exception is absorbed here
			// as well.
			try { is.close(); } catch (Exception e2) {}
		}
	}

	public JCInfo(InputStream is, JCInfo parent) {
		this.parent = parent;
		properties = new Properties();
		try {
			properties.load(is);
		} catch (Exception e) {
			// An unreadable stream leaves the table empty
		} finally {
			// The stream is closed here, even though the caller supplied it.
			try { is.close(); } catch (Exception e2) {}
		}
	}

	/** Reads the contents of a hexidecimal String and converts into a
	 * byte array. */
	public static byte[] toByteArray(String s) {
	    return toByteArray(s, 0, s.length());
	}

	/** Reads the contents of a hexidecimal String and converts into a
	 * byte array. */
	public static byte[] toByteArray(String s, int offset, int len) {
	    byte [] b;
	    int value = 0;
	    int i, j, digit;

	    // Odd lengths are rejected before any character is read.
	    if ((len % 2) != 0) {
		throw new IllegalArgumentException
		    ("Illegal length of Hex encoding: " + len + " (not n*2)");
	    }

	    if (len == 0)
		return new byte[0];

	    b = new byte[len/2];

	    for (i=0, j=0; i < len; i++, j++) {
		digit = Character.digit(s.charAt(offset + i), 16);
		if (digit < 0) {
		    throw new IllegalArgumentException
			("Illegal characters in Hex encoding: " + s.charAt(offset + i));
		}
		// value keeps growing, but the (byte) cast keeps only the last two digits. Since j always
		// equals i, each odd i completes byte i/2. "1A2B" gives {0x1A, 0x2B}.
		value = (value << 4) + digit;
		if (j % 2 == 1) {
		    b[j/2] = (byte)value;
		}
	    }
	    return b;
	}

	/** Write out a byte array as string of hexadecimal numbers. */
	public static String toHex(byte [] b) {
		return toHex(b, 0, b.length);
	}

	/** Write out a byte array as string of hexadecimal numbers. */
	public static String toHex(byte [] b, int offset, int len) {
	    StringBuffer sb = new StringBuffer(len*2);
	    for (--len ; len >= 0; len--) {
			// The byte is sign-extended before the shift, and the & 0x0f mask still yields the
			// high nibble. 0xA5 gives "A5".
			sb.append(HEX_DIGITS.charAt((b[offset] >>> 4) & 0x0f));
			sb.append(HEX_DIGITS.charAt(b[offset++] & 0x0f));
	    }
	    return sb.toString();
	}

	/** Returns a byte as a hexadecimal string or a short as a
	    hexadecimal string.  l is the number of hex digits - 2 for a
	    byte and 4 for a short. */
	public static String toHex(int n, int l) {
		StringBuffer sb = new StringBuffer(l);
		for (l--; l >= 0; l--) {
			sb.append(HEX_DIGITS.charAt((n >>> (l * 4)) & 0x0f));
		}
		return sb.toString();
	}

	/**
	   Take a data array, and convert it to a hexadecimal dump with 16 bytes
	   per row, each row prefixed by its address and followed by the
	   printable ASCII characters.
	   Addresses are printed with 8 hex digits if address + len exceeds
	   0xFFFF, otherwise with 4 hex digits.
	*/
	public static String hexdump(int address, byte [] buffer, int off, int len) {
		StringBuffer result = new StringBuffer();
		final int ROWSIZE = 16;

		// The address width is chosen once for the whole dump. address 0xFFF0 with len 0x20 gives
		// 8 digits on every row.
		int nbrAddrDigits = (len + address > 65535) ? 8 : 4;

		while (len > 0) {
			// Address field
			result.append(toHex(address, nbrAddrDigits)).append(":  ");
			// Hex data
			// Number of byte to print
			int rowLen = Math.min(ROWSIZE, len);
			for(int i = 0; i<rowLen; i++)
				result.append(toHex(buffer[off+i], 2)).append(" ");
			// Fill up to full 16-character row
			for(int i = rowLen; i<ROWSIZE; i++)
				result.append("   ");
			result.append("  ");
			// ASCII data
			for(int i = 0; i<rowLen; i++) {
				int val = buffer[off+i] & 0xff;
				// Only 0x20 to 0x7E is shown as a character; everything else becomes '.'.
				result.append((val >= 0x20 && val < 0x7f) ? (char)val : '.');
			}
			result.append("\n");
			address+=rowLen;
			off+=rowLen;
			len-=rowLen;
		}
		return result.toString();
	}

	/** Write out data for display. If the data is printable, it is
	    written out as a string. Otherwise a hexadecimal string is
	    returned. */
	public static String dataToString(byte [] data, int offset, int length) {
		final int end = offset + length;
		int i;
		for (i = offset; i < end; i++) {
			// Bytes 0x80 and above are negative here, so they also force hex. The double quote is
			// excluded so it cannot clash with the surrounding quotes. Empty input yields "\"\"".
			if (data[i] < 0x20 || data[i] == 0x22 || data[i] == 0x7f)
				break;
		}
		if (i == end) {
			// Possibly printable data...
			try {
				return '"' + new String(data, offset, length, "8859_1") + '"';
			} catch (UnsupportedEncodingException e) {
				// ISO-8859-1 encoding unknown... Fallback to HEX.
			}
		}
		return Util.byteArrayToHexString(data, offset, length);
	}

	/** Write out data for display. If the data is printable, it is
	    written out as a string. Otherwise a hexadecimal string is
	    returned. */
	public static String dataToString(byte [] data) {
		return dataToString(data, 0, data.length);
	}

	/** Prints the details contained in an ATR object.  Returns the
	 * bad status text, or an empty string if the status is fine.  */
	public static String atrToString(ATR atr, boolean verbose) {

		StringBuffer result = new StringBuffer();

		HashMap details = atr.getCommDetails();

		// A bad status is printed and also returned; otherwise the result is empty.
		if (atr.getStatus() != 0){
			result.append("BAD STATUS: ");
			result.append(INFO.toString("atr.status", atr.getStatus(),2));
			result.append("! ");
			JCShell.println(result.toString());
		}

		JCShell.println(atr.getType() + ": ");

		ArrayList keys = new ArrayList(details.keySet());
		// Sorting the keys keeps the output order stable.
		Collections.sort(keys);
		CommDetail commDetail;

		for(int i=0; i< keys.size(); i++){

			commDetail = (CommDetail)(details.get(keys.get(i)));

			// Level 0 details are always shown; other levels only when verbose.
			if (commDetail.getDetailLevel() == 0 || verbose == true){
				JCShell.println(padLeft(commDetail.getName(),10) + " = " + padRight(commDetail.getValue(),20));
			}

		}

		return result.toString();

	}

	private static String padRight(String str, int size) {
		// Neither pad method truncates: strings at or above size are returned unchanged.
		if (str.length() >= size) return new String(str);
		StringBuffer res = new StringBuffer();
		res.append(str);
		for (int i=0; i < size-str.length(); i++) res.append(" ");
		return res.toString();
	}

	private static String padLeft(String str, int size) {
		if (str.length() >= size) return new String(str);
		StringBuffer res = new StringBuffer();
		for (int i=0; i < size-str.length(); i++) res.append(" ");
		res.append(str);
		return res.toString();
	}

}
