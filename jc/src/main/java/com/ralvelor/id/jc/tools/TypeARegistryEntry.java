/*
 * Holds the parameters of a Type A entry and turns them into bytes or text. Each field has a
 * getter and setter, and the setters for the two variable arrays also record a matching length.
 * toByteArray and toString read each of those arrays together with its length. toByteArray hands
 * all nine fields to updateByteStream in a fixed order, each with its own identifier from 0x01 to
 * 0x09, and rewraps an IOException as JCException code -8.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TypeARegistryEntry extends RFRegistryEntry {
	
	private byte mode;
	/**
	 * Number of uidReg bytes passed along with the array in toByteArray and toString. It starts at
	 * 0 although uidReg holds 10 bytes, so a fresh entry passes length 0.
	 */
	private int uidLen;
	private byte[] uidReg = new byte[10];
	private byte sak ;
	private byte[] atqa=new byte[2];
	/**
	 * Paired with appData the same way as uidLen with uidReg: it starts at 0 against a 32-byte
	 * default array.
	 */
	private int appDataLen;
	private byte[] appData = new byte[32];
	private byte fwiSfgi;
	private byte cidSupport;
	private byte cltSupport;
	private byte[] dataMaxRate = new byte[3];
	
	
	/**
	 * The offsets step by each field's default size. UID runs from 1 to 11, the 10 bytes of
	 * uidReg; ATQA runs from 13 to 15, the 2 bytes of atqa; application data runs from 15 to 47,
	 * the 32 bytes of appData. Single-byte fields take one slot each.
	 */
	public static final int _MODE_INDX 		     = 0;
	public static final int _UID_REG_INDX        = 1;
	public static final int _UID_LEN_INDX        = 11;
	public static final int _SAK_INDX            = 12;
	public static final int _ATQA_INDX           = 13;
	public static final int _APPLICATION_DATA_INDX = 15;	
	public static final int _APPLICATION_DATA_LEN_INDX = 47;
	public static final int _FWI_SFGI_INDX       = 48;
	public static final int _CID_SUPPORT_INDX    = 49;
	public static final int _CLT_SUPPORT_INDX    = 50;
	public static final int _DATARATE_MAX_INDX   = 51;
	/**
	 * These identifiers go with each field to updateByteStream in toByteArray, in this order; they
	 * are separate from the _INDX offsets above.
	 */
	public static final byte MODE_ID = 0x01;
	public static final byte UID_REG_ID = 0x02;
	public static final byte SAK_ID = 0x03;
	public static final byte ATQA_ID = 0x04;
	public static final byte APPLICATION_DATA_ID = 0x05;
	public static final byte FWI_SFGI_ID = 0x06;
	public static final byte CID_SUPPORT_ID = 0x07;
	public static final byte CLT_SUPPORT_ID = 0x08;
	public static final byte DATARATE_MAX_ID = 0x09;
	public  TypeARegistryEntry() {
		super();
	}
	
	public byte getMode() {
		return mode;
	}

	
	public void setMode(byte mode) {
		this.mode = mode;
		
	}

	
	public int getUidLen() {
		return uidLen;
	}

	
	/**
	 * Setting this on its own can leave it out of step with uidReg's real length; setUidReg keeps
	 * the two in step.
	 */
	public void setUidLen(int uidLen) {
		this.uidLen = uidLen;
	}

	
	/**
	 * Returns the array held by this entry, not a copy, so writing into it changes what
	 * toByteArray passes on.
	 */
	public byte[] getUidReg() {
		return uidReg;
	}

	
	/**
	 * Records the length first, 0 for null, then keeps the caller's array reference, so later
	 * changes by the caller show up here.
	 */
	public void setUidReg(byte[] uidReg) {
		setUidLen(uidReg!=null?uidReg.length:0);
		this.uidReg = uidReg;
	}

	
	public byte getSak() {
		return sak;
	}

	
	public void setSak(byte sak) {
		this.sak = sak;
	}

	
	public byte[] getAtqa() {
		return atqa;
	}

	
	public void setAtqa(byte[] atqa) {
		this.atqa = atqa;
	}

	

	
	public int getAppDataLen() {
		return appDataLen;
	}

	
	public void setAppDataLen(int appDataLen) {
		this.appDataLen = appDataLen;
	}

	
	public byte[] getAppData() {
		return appData;
	}

	
	/**
	 * Works like setUidReg: the length comes from the array, or is 0 for null, and the reference
	 * itself is kept.
	 */
	public void setAppData(byte[] appData) {
		setAppDataLen(appData!=null?appData.length:0);
		this.appData = appData;
	}

	
	public byte getFwiSfgi() {
		return fwiSfgi;
	}

	
	public void setFwiSfgi(byte fwiSfgi) {
		this.fwiSfgi = fwiSfgi;
	}

	
	public byte getCidSupport() {
		return cidSupport;
	}

	
	public void setCidSupport(byte cidSupport) {
		this.cidSupport = cidSupport;
	}

	
	public byte getCltSupport() {
		return cltSupport;
	}

	
	public void setCltSupport(byte cltSupport) {
		this.cltSupport = cltSupport;
	}


	public byte[] getDataMaxRate() {
		return dataMaxRate;
	}

	
	public void setDataMaxRate(byte[] dataMaxRate) {
		this.dataMaxRate = dataMaxRate;
	}

	/**
	 * uidReg and appData are passed with their stored lengths, while atqa and dataMaxRate are
	 * passed as whole arrays.
	 */
	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		try {
			updateByteStream(oStream, MODE_ID, mode);
			updateByteStream(oStream, UID_REG_ID, uidReg, uidLen);
			updateByteStream(oStream, SAK_ID, sak);
			updateByteStream(oStream, ATQA_ID, atqa);
			updateByteStream(oStream, APPLICATION_DATA_ID, appData, appDataLen);
			updateByteStream(oStream, FWI_SFGI_ID, fwiSfgi);
			updateByteStream(oStream, CID_SUPPORT_ID, cidSupport);
			updateByteStream(oStream, CLT_SUPPORT_ID, cltSupport);
			updateByteStream(oStream, DATARATE_MAX_ID, dataMaxRate);
		} catch (IOException e) {
			// The IOException becomes an unchecked JCException with code -8 and the same message,
			// since this override declares no checked exception.
			throw new JCException(-8, null, e
					.getMessage());
		}
	return oStream.toByteArray();

	}
	@Override
	public String toString() {
		// Prints one hex line per field, using the stored lengths for UID and application data so
		// the text matches what toByteArray passes.
		StringBuffer result = new StringBuffer();
		
		result.append("Type A :");
		result.append("\nMODE          : " + Util.byteToHexString(getMode()));
		result.append("\nUID           : " + getHexStringFromRegisterDataByteArray(getUidReg(), getUidLen()));
		result.append("\nSAK           : " + Util.byteToHexString(getSak()));
		result.append("\nATQA          : " + getHexStringFromRegisterDataByteArray(getAtqa()));
		result.append("\nAPP_DATA      : " + getHexStringFromRegisterDataByteArray(getAppData(), getAppDataLen()));
		result.append("\nFWI_SFGI      : " + Util.byteToHexString(getFwiSfgi()));
		result.append("\nCID           : " + Util.byteToHexString(getCidSupport()));
		result.append("\nCLT Support   : " + Util.byteToHexString(getCltSupport()));
		result.append("\nDATA_RATE_MAX : " + getHexStringFromRegisterDataByteArray(getDataMaxRate()));
		result.append("\n");
		return result.toString();
	}

	
}
