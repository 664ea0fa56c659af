/*
 * Holds the three single-byte parameters of a Type F entry and serializes or prints them.
 * toByteArray passes mode, speed capability and CLT support to updateByteStream with identifiers
 * 0x01 to 0x03.
 */
package com.ralvelor.id.jc.tools;

import java.io.ByteArrayOutputStream;

public class TypeFRegistryEntry extends RFRegistryEntry {
	private byte mode;
	private byte speedCap;
	private byte cltSupport;
	
	/**
	 * Three single-byte fields sit at consecutive offsets 0, 1 and 2, while their identifiers
	 * start at 0x01.
	 */
	public static final int _MODE_INDX 		     = 0;
	public static final int _SPEED_CAP_INDX   = 1;
	public static final int _CLT_SUPPORT_INDX = 2;
	public static final byte MODE_ID = 0x01;
	public static final byte SPEED_CAP_ID = 0x02;
	public static final byte CLT_SUPPORT_ID = 0x03;
	public TypeFRegistryEntry() {
		super();
	}
	
	public byte getMode() {
		return mode;
	}

	
	public void setMode(byte mode) {
		this.mode = mode;
		
	}

	

	
	public byte getSpeedCap() {
		return speedCap;
	}

	public void setSpeedCap(byte speedCap) {
		this.speedCap = speedCap;
	}

	public byte getCltSupport() {
		return cltSupport;
	}

	public void setCltSupport(byte cltSupport) {
		this.cltSupport = cltSupport;
	}
	
	/**
	 * Only single-byte fields are written. Since this compiles with no try block, the byte form of
	 * updateByteStream declares no IOException, so no JCException wrapping is needed here.
	 */
	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		updateByteStream(oStream, MODE_ID, mode);
		updateByteStream(oStream, SPEED_CAP_ID, speedCap);
		updateByteStream(oStream, CLT_SUPPORT_ID, cltSupport);
	   
		return oStream.toByteArray();
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Type F :");
		result.append("\nMODE        : " + Util.byteToHexString(getMode()));
		result.append("\nSPEED_CAP   : " + Util.byteToHexString(getSpeedCap()));
		result.append("\nCLT_SUPPORT : " + Util.byteToHexString(getCltSupport()));   
		result.append("\n");
		return result.toString();
			
	}
	
}
