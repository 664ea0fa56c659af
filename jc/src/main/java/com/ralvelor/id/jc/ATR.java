/*
 * Base for a parsed answer-to-reset: subclasses fill the raw bytes, protocol type, historical
 * characters and a map of named details in setBytes, adding each detail through addDetail, and
 * callers then read the status and the details. The status holds a single code, the last one
 * written.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.JCShell;

import java.util.HashMap;

public abstract class ATR {

	public static final int OK = 0;
	public static final int TOO_SHORT = 1;
	public static final int TOO_LONG = 2;
	public static final int BAD_TCK = 3;
	public static final int UNKNOWN_DATA_OBJECT = 4;
	public static final int DUPLICATE_KEY = 5;

	public static final int PROT_UNKNOWN = 0;
	public static final int PROT_T_CONTACT = 1;
	public static final int PROT_T_CL = 3;
	public static final int PROT_T_I2C = 4;
	public static final int PROT_T_SPI = 5;

	public static final int COMMDETAIL_LEVEL_0 = 0;
	public static final int COMMDETAIL_LEVEL_1 = 1;

	public static final String HEX_DIGITS = "0123456789ABCDEF";

	public static final boolean WANT_DEBUG_PRINT = false;

	protected byte[] histChars;
	protected int nHistChars;
	protected byte[] atr;
	protected int protocolType;
	protected int atrStatus;
	/**
	 * Maps detail keys to CommDetail objects; it is a raw HashMap, so values must be cast when
	 * read.
	 */
	protected HashMap commDetailList;
	protected String aTRdenotation = "";
	protected String errorReport = "";
	protected String aTRInfo = "";
	protected Byte T0 = null;
	protected boolean TD1indicator = false;
	protected boolean TC1indicator = false;
	protected boolean TB1indicator = false;
	protected boolean TA1indicator = false;
	protected Byte TCK = null;

	public ATR() {
		atrStatus = OK;
		commDetailList = new HashMap();
	}

	public int getProtocolType() {
		return protocolType;
	}

	public int getStatus() {
		return atrStatus;
	}

	public byte[] getBytes() {
		return atr;
	}

	public abstract void setBytes(byte[] atr);

	public abstract void setUID(byte[] UID);

	public abstract byte[] getUID();

	public abstract void setATQ(byte[] ATQ);

	public abstract byte[] getATQ();

	public abstract void setSAK(byte[] SAK);

	public abstract byte[] getSAK();

	public abstract String getType();

	public boolean onlyT_0() {
		return false;
	}

	public HashMap getCommDetails() {
		return commDetailList;
	}

	/**
	 * HashMap.put returns the previous value, so a non-null result means the key was already used:
	 * the new detail replaces the old one and the status becomes DUPLICATE_KEY.
	 */
	public void addDetail(String detailKey, String name, String value, int level, String description) {
		CommDetail detail = new CommDetail(name, value, level);

		detail.setDescription(description);
		if (commDetailList.put(detailKey, detail) != null) {
			atrStatus = DUPLICATE_KEY;

			JCShell.println("Error" + name + "=" + value);
		}
	}

	/**
	 * Emits the low 4*digits bits of i as uppercase hex, high nibble first; masking each nibble
	 * makes sign extension harmless, e.g. a byte 0xB8 passed as -72 with digits 2 yields "B8".
	 */
	public static String toHex(int i, int digits) {
		StringBuffer buf = new StringBuffer(digits);
		while (--digits >= 0) {
			buf.append(HEX_DIGITS.charAt((i >>> (4 * digits)) & 0x0f));
		}
		return buf.toString();
	}

	public byte[] getHistoricalChars() {
		return histChars;
	}

	public Byte getT0() {
		return T0;
	}

	public String getErrorReport() {
		return errorReport;
	}

	public String getATRdenotation() {

		String denotation = "";

		// Both parts start empty, so unless a subclass sets them the result is a lone newline.
		denotation = aTRdenotation + "\n" + aTRInfo;
		return denotation;
	}

	public boolean getTD1indicator() {
		return false;
	}

	public TD[] getTDArray() {
		return null;
	}

	public int getAtrStatus() {
		return atrStatus;
	}
}
