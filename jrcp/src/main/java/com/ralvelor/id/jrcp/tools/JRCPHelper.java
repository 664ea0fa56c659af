package com.ralvelor.id.jrcp.tools;

import com.ralvelor.id.jrcp.JRCPException;
import com.ralvelor.id.jrcp.messages.JRCPMessage;

public class JRCPHelper {
	/**
	 * Holds one of two values; isA() reports which setter ran last, and the other field keeps its
	 * old value. Being a non-static inner class, it can only be created through a JRCPHelper
	 * instance.
	 */
	public class EitherOut<A, B> {
	    
	    private boolean isA;
	    private A a;
	    private B b;
	    
	    public boolean isA() {
	    	return isA;
	    }
	    
	    public A getA() {
	    	return a;
	    }
	    
	    public B getB() {
	    	return b;
	    }
	    
	    public void setA(A a) {
	    	this.a = a;
	    	this.isA = true;
	    }
	    
	    public void setB(B b) {
	    	this.b = b;
	    	this.isA = false;
	    }
	    
	    
	}

	/**
	 * @param data Byte array with two or more bytes at position pos
	 * @param pos position byte 0 of two-bytes to read
	 * @return 2-bytes Short in Big-Endian format
	 * @throws ArrayIndexOutOfBoundsException
	 * Hint: positive Short SHORTMAX = 0x7FFF = 32767
	 */
	public static short getBigEndianShort(byte[] data, int pos)
	{
		// Masking with 0xFF stops a negative low byte from sign-extending over the high byte;
		// {0x80, 0x01} gives 0x8001, which is -32767 as a short.
		return (short)((short)(((short)data[pos] & 0xFF) << 8) | (short)((short)data[pos+1] & 0xFF));
	}
	
	/**
	 * @param value
	 * @return byte array with 2 bytes in Big-Endian format
	 */
	public static byte[] storeBigEndianShort(short value)
	{
		// The byte cast keeps only the low 8 bits, so the sign-extending shift does no harm;
		// 0x1234 gives {0x12, 0x34}.
		return new byte[]{ (byte) ((value & (short)0xFF00) >> 8), (byte) (value & (short)0x00FF) };
	}
	
	/**
	 * @param data Byte array with four or more bytes at position pos
	 * @param pos position byte 0 of 32bit to read
	 * @return 4-bytes Integer in Big-Endian format
	 * @throws ArrayIndexOutOfBoundsException
	 * Hint: positive Integer SHORTMAX = 0x7FFFFFFF = 2147483647
	 */
	public static int getBigEndianInt(byte[] data, int pos)
	{
		// Each byte is masked before shifting so negative bytes don't set higher bits; {0x12,
		// 0x34, 0x56, 0x78} gives 0x12345678.
		int value = ((int)data[pos] & 0xFF) << 24;
		value |= ((int)data[pos+1] & 0xFF) << 16;
		value |= ((int)data[pos+2] & 0xFF) << 8;
		value |= ((int)data[pos+3] & 0xFF);
		return value;
	}
	
	/**
	 * @param value
	 * @return Return byte array with 4 bytes in Big-Endian format
	 */
	public static byte[] storeBigEndianInt(int value)
	{
		return new byte[]{ 
				(byte) ((value & 0xFF000000) >> 24),
				(byte) ((value & 0x00FF0000) >> 16),
				(byte) ((value & 0x0000FF00) >>  8),
				(byte) (value & 0x000000FF) };
	}
	
	/**
	 * @param data Byte array with eight or more bytes at position pos
	 * @param pos position byte 0 of 64bit to read
	 * @return 8-bytes Long in Big-Endian format
	 * @throws ArrayIndexOutOfBoundsException
	 * Hint: positive Long SHORTMAX = 0x7FFFFFFFFFFFFFFF
	 */
	public static long getBigEndianLong(byte[] data, int pos)
	{
		// The cast to long must come before the shift, because an int shift distance is taken
		// modulo 32.
		long value = ((long)data[pos] & 0xFF) << 56;
		value |= ((long)data[pos+1] & 0xFF) << 48;
		value |= ((long)data[pos+2] & 0xFF) << 40;
		value |= ((long)data[pos+3] & 0xFF) << 32;
		value |= ((long)data[pos+4] & 0xFF) << 24;
		value |= ((long)data[pos+5] & 0xFF) << 16;
		value |= ((long)data[pos+6] & 0xFF) << 8;
		value |= ((long)data[pos+7] & 0xFF);
		return value;
	}
	
	/**
	 * @param value
	 * @return byte array with 8 bytes in Big-Endian format
	 */
	public static byte[] storeBigEndianLong(long value)
	{
		return new byte[]{ 
				(byte) ((value & 0xFF00000000000000L) >> 56),
				(byte) ((value & 0x00FF000000000000L) >> 48),
				(byte) ((value & 0x0000FF0000000000L) >> 40),
				(byte) ((value & 0x000000FF00000000L) >> 32),
				(byte) ((value & 0x00000000FF000000L) >> 24),
				(byte) ((value & 0x0000000000FF0000L) >> 16),
				(byte) ((value & 0x000000000000FF00L) >>  8),
				(byte) (value & 0x00000000000000FFL) };
	}
	
	/**
	 * @param data byte array
	 * @return hex print of byte stream from given byte array
	 */
	public static String getHexPrint(byte[] data) {
		StringBuilder str = new StringBuilder("<");
    	if(data != null) {
    		for (byte b : data) {
				// Each byte becomes two uppercase hex digits plus a space; {0x0A, (byte) 0xFF}
				// prints "<0A FF>", and null or empty data prints "<>".
				str.append(String.format("%02X ", b));
			}
    		if(data.length>0) {
    			str.deleteCharAt(str.length()-1);
    		}
    	}
		str.append(">");
		return str.toString();
	}
	
	public static String getBitmapPrint(byte data) {
		// Masking avoids 32 digits for negative bytes, and padding always gives 8 digits; 5 prints
		// "00000101".
		return String.format("%8s", Integer.toBinaryString(data & 0xFF)).replace(' ', '0');
	}

	public static String getBitmapPrint(int data) {
		return Integer.toBinaryString(data);
	}
	
	public static byte[] concatenateArrays(byte[] data1, byte[] data2) {
		// If one side is null, the other array itself is returned rather than a copy, and two
		// nulls give null.
		if(data1 == null) {
			return data2;
		} else if(data2 == null) {
			return data1;
		} else {
			byte[] result = new byte[data1.length + data2.length];
			System.arraycopy(data1, 0, result, 0, data1.length);
			System.arraycopy(data2, 0, result, data1.length, data2.length);
			return result;
		}
	}

	/**
	 * Copy given byte array if not null
	 * @return copy of given data or null if data are null
	 */
	public static byte[] copy(byte[] data) {
		if(data!=null) {
			return data.clone();
		}
		return null;
	}

	public static boolean cmpBytes(byte[] a, byte[] b){
        // Two nulls compare equal; a null and a non-null array never do.
        if(a == null && b == null) return true;
        if(a == null && b != null) return false;
        if(a != null && b == null) return false;
        if(a.length != b.length) return false;
        for (int i = 0; i < a.length; i++)
            if(a[i]!=b[i]) return false;
        return true;
    }

	/**
	 * Checks a raw JRCP 2+ frame: SOF, HDL, LN and TIL (0, 4 or 8) must add up to the frame length.
	 * A malformed frame throws; an MTY or NAD other than the expected one (null: any) gives false.
	 */
	private static boolean checkJrcpFrame(byte[] frame, Byte mty, Byte nad, boolean logError) throws JRCPException {
		if (frame == null || frame.length < 9 || frame[JRCPMessage.INDEX_SOF] != JRCPMessage.SOF) {
			throw new JRCPException("Invalid JRCP frame: missing SOF or too short.");
		}
		int lnIndex = 4 + (frame[JRCPMessage.INDEX_HDL] & 0xFF);
		if (frame.length < lnIndex + 5) {
			throw new JRCPException("Invalid JRCP frame: header length exceeds the frame.");
		}
		long tilIndex = lnIndex + 4L + (getBigEndianInt(frame, lnIndex) & 0xFFFFFFFFL);
		int til = tilIndex < frame.length ? frame[(int) tilIndex] : -1;
		if ((til != 0 && til != 4 && til != 8) || tilIndex + 1 + til != frame.length) {
			throw new JRCPException("Invalid JRCP frame: LN or TIL does not match the frame length.");
		}
		return checkExpected(frame[JRCPMessage.INDEX_MTY], frame[JRCPMessage.INDEX_NAD], mty, nad, logError);
	}

	/**
	 * Checks a raw JRCP 0.9 frame: MTY, NAD, LN (2 bytes) and LN payload bytes.
	 */
	private static boolean checkJrcpV1Frame(byte[] frame, Byte mty, Byte nad) throws JRCPException {
		if (frame == null || frame.length < 4 || (getBigEndianShort(frame, 2) & 0xFFFF) != frame.length - 4) {
			throw new JRCPException("Invalid JRCP 0.9 frame: LN does not match the frame length.");
		}
		return checkExpected(frame[0], frame[1], mty, nad, true);
	}

	private static boolean checkExpected(byte mty, byte nad, Byte expectedMty, Byte expectedNad, boolean logError) {
		if ((expectedMty == null || expectedMty == mty) && (expectedNad == null || expectedNad == nad)) {
			return true;
		}
		if (logError) {
			System.err.println(String.format("Unexpected JRCP frame: MTY %02X, NAD %02X", mty, nad));
		}
		return false;
	}

	public static boolean validateJrcpFrame(byte[] frame, boolean logError) throws JRCPException {
		return checkJrcpFrame(frame, null, null, logError);
	}

	public static boolean validateJrcpFrameWithMty(byte[] frame, byte expectedMty, boolean logError) throws JRCPException {
		return checkJrcpFrame(frame, expectedMty, null, logError);
	}

	public static boolean validateJrcpFrameWithNad(byte[] frame, byte expectedNad, boolean logError) throws JRCPException {
		return checkJrcpFrame(frame, null, expectedNad, logError);
	}

	public static boolean validateJrcpFrameWithMtyAndNad(byte[] frame, byte expectedMty, byte expectedNad, boolean logError) throws JRCPException {
		return checkJrcpFrame(frame, expectedMty, expectedNad, logError);
	}

	public static boolean validateJrcpV1Frame(byte[] frame) throws JRCPException {
		return checkJrcpV1Frame(frame, null, null);
	}

	public static boolean validateJrcpV1FrameWithMty(byte[] frame, byte expectedMty) throws JRCPException {
		return checkJrcpV1Frame(frame, expectedMty, null);
	}

	public static boolean validateJrcpV1FrameWithNad(byte[] frame, byte expectedNad) throws JRCPException {
		return checkJrcpV1Frame(frame, null, expectedNad);
	}

	public static boolean validateJrcpV1FrameWithMtyAndNad(byte[] frame, byte expectedMty, byte expectedNad) throws JRCPException {
		return checkJrcpV1Frame(frame, expectedMty, expectedNad);
	}
}
