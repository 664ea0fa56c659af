/*
 * Models a JRCP 0.9 message as a type byte (MTY), an address byte (NAD) and a payload, and
 * serialises it as MTY, NAD, a two-byte big-endian length and the payload bytes. Subclasses set
 * the direction flag and MTY through the protected constructor. getBytes collects writeOut's
 * output in memory, and toString joins the subclass header with the body text. Equality and
 * hashing cover the direction flag, MTY, NAD and payload contents.
 */
package com.ralvelor.id.jrcp.v1messages;

import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * - V1 MESSAGE STRUCTURE - 
 * MTY 		| NAD	| LN	| PY0 .. PYN 
 * 00 		| xx 	| xx xx | xx .. xx
 */
public abstract class JRCPV1Message {
	
	/**
	 * Shared zero-length payload used in place of null, so a message built with a null payload
	 * writes LN 00 00 and no payload bytes.
	 */
	private static final byte[] empty = {};
	
	public static final int INDEX_MTY = 0;
	public static final int INDEX_NAD = 1;
	public static final int INDEX_LN = 2;
	public static final int INDEX_PY0 = 4;
	public static final int SIZE_LN = 2;
	
	public static final byte MTY_WAIT_FOR_CARD = 0x00;
	public static final byte MTY_SEND_DATA = 0x01;
	public static final byte MTY_STATUS = 0x02;
	public static final byte MTY_ERROR = 0x03;
	public static final byte MTY_TERMINAL_INFORMATION = 0x04;
	public static final byte MTY_INITIALIZATION_DATA = 0x05;
	public static final byte MTY_INFORMATION_TEXT = 0x06;
	public static final byte MTY_DEBUG = 0x07;
	public static final byte MTY_CHANGE_PROTOCOL = 0x08;
	
	private boolean isRequest; 
	
	protected byte mty;
	protected byte nad;
	protected byte[] payload;
	
	protected JRCPV1Message(boolean isRequest, byte mty, byte nad, byte[] payload) {
		super();
		this.isRequest = isRequest;
		this.mty = mty;
		this.nad = nad;
		if(payload!=null) {
			this.payload = payload;
		} else {
			this.payload = empty;
		}
	}
	
	public byte[] getBytes() {
		ByteArrayOutputStream fullStream = new ByteArrayOutputStream();
		try {
			// ByteArrayOutputStream does not fail on write; the catch only satisfies writeOut's
			// checked exception.
			this.writeOut(fullStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fullStream.toByteArray();
	}

	public void writeOut(OutputStream out) throws IOException {
		int length = payload.length;
		out.write(mty);
		out.write(nad);
		// LN is written high byte first: a 300-byte payload (0x012C) gives 01 then 2C, since
		// write(int) keeps only the low eight bits of each value.
		out.write((byte) (length >> 8));
		out.write((byte) length);
		out.write(payload);
	}
	
	public boolean isRequest() {
		return isRequest;
	}
	
	public byte getMty() {
		return mty;
	}
	
	public void setMty(byte mty) {
		this.mty = mty;
	}

	public byte getNad() {
		return nad;
	}

	public void setNad(byte nad) {
		this.nad = nad;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	@Override
	public String toString() {
		return toStringHeader() + "{" + toStringBody() + "}"; 
	}
	
	protected abstract String toStringHeader();
	
	protected String toStringBody() {
		return String.format("MTY:%02X", this.mty) + ", payload:" + JRCPHelper.getHexPrint(payload);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false; mty and nad enter
		// as signed values.
		result = prime * result + (isRequest ? 1231 : 1237);
		result = prime * result + mty;
		result = prime * result + nad;
		result = prime * result + Arrays.hashCode(payload);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so two different subclasses never compare equal even when
		// their fields match.
		if (getClass() != obj.getClass())
			return false;
		JRCPV1Message other = (JRCPV1Message) obj;
		if (isRequest != other.isRequest)
			return false;
		if (mty != other.mty)
			return false;
		if (nad != other.nad)
			return false;
		if (!Arrays.equals(payload, other.payload))
			return false;
		return true;
	}


}
