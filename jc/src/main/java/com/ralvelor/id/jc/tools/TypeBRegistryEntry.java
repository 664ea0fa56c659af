/*
 * Holds the parameters of a Type B entry and serializes or prints them. It follows the same scheme
 * as the Type A entry: setters for the PUPI and higher-layer arrays also record their lengths, and
 * toByteArray hands six fields to updateByteStream with identifiers 0x01 to 0x06, turning an
 * IOException into JCException code -8.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TypeBRegistryEntry extends RFRegistryEntry {
	
	private byte mode;
	/**
	 * Paired with pupiReg in toByteArray and toString. It starts at 0 although pupiReg holds 10
	 * bytes.
	 */
	private int pupiRegLen;
	private byte[] pupiReg = new byte[10];
	private byte afi;
	private byte[] atqb = new byte[4];
	/**
	 * Starts at 0 against the 32-byte default higherLayerResponse, and must match the array
	 * actually stored.
	 */
	private int higherLayerResponseLen;
	private byte[] higherLayerResponse = new byte[32];
	private byte[] dataMaxRate = new byte[3];
	
	/**
	 * The offsets step by default sizes. PUPI runs from 1 to 11, the 10 bytes of pupiReg; ATQB
	 * runs from 13 to 17, the 4 bytes of atqb; the higher-layer response runs from 17 to 49, its
	 * 32 bytes.
	 */
	public static final int _MODE_INDX 		     = 0;
	public static final int _PUPI_REG_INDX       = 1;
	public static final int _PUPI_LEN_INDX       = 11;
	public static final int _AFI_INDX            = 12;
	public static final int _ATQB_INDX           = 13;
	public static final int _HIGHER_LAYER_RES_INDX = 17;	
	public static final int _HIGHER_LAYER_RES_LEN_INDX = 49;
	public static final int _DATARATE_MAX_INDX   = 50;
	public static final byte MODE_ID = 0x01;
	public static final byte PUPI_REG_ID = 0x02;
	public static final byte AFI_ID = 0x03;
	public static final byte ATQB_ID = 0x04;
	public static final byte HIGHER_LAYER_RESPONSE_ID = 0x05;
	public static final byte DATA_RATE_MAX_ID = 0x06;
	public TypeBRegistryEntry() {
		super();
	}
	
	public byte getMode() {
		return mode;
	}

	
	public void setMode(byte mode) {
		this.mode = mode;
		
	}

	
	public int getPupiRegLen() {
		return pupiRegLen;
	}

	
	public void setPupiRegLen(int pupiRegLen) {
		this.pupiRegLen = pupiRegLen;
	}

	
	public byte[] getPupiReg() {
		return pupiReg;
	}

	
	/**
	 * Sets the length from the array, 0 for null, before keeping the caller's reference without
	 * copying it.
	 */
	public void setPupiReg(byte[] pupiReg) {
		setPupiRegLen(pupiReg!=null?pupiReg.length:0);
		this.pupiReg = pupiReg;
	}

	
	public byte getAfi() {
		return afi;
	}

	
	public void setAfi(byte afi) {
		this.afi = afi;
	}

	
	public byte[] getAtqb() {
		return atqb;
	}

	
	public void setAtqb(byte[] atqb) {
		this.atqb = atqb;
	}


	
	public int getHigherLayerResponseLen() {
		return higherLayerResponseLen;
	}

	
	public void setHigherLayerResponseLen(int higherLayerResponseLen) {
		this.higherLayerResponseLen = higherLayerResponseLen;
	}

	
	public byte[] getHigherLayerResponse() {
		return higherLayerResponse;
	}

	
	/**
	 * Same rule as setPupiReg: the length comes from the array, null gives 0, and the reference is
	 * kept.
	 */
	public void setHigherLayerResponse(byte[] higherLayerResponse) {
		setHigherLayerResponseLen(higherLayerResponse!=null?higherLayerResponse.length:0);
		this.higherLayerResponse = higherLayerResponse;
	}

	
	public byte[] getDataMaxRate() {
		return dataMaxRate;
	}

	
	public void setDataMaxRate(byte[] dataMaxRate) {
		this.dataMaxRate = dataMaxRate;
	}

	/**
	 * Writes fields in identifier order. The PUPI and higher-layer arrays go with their stored
	 * lengths; ATQB and the maximum data rate go as whole arrays.
	 */
	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		try {
			updateByteStream(oStream, MODE_ID, mode);
			updateByteStream(oStream, PUPI_REG_ID, pupiReg, pupiRegLen);
			updateByteStream(oStream, AFI_ID, afi);
			updateByteStream(oStream, ATQB_ID, atqb);
			updateByteStream(oStream, HIGHER_LAYER_RESPONSE_ID, higherLayerResponse, higherLayerResponseLen);
			updateByteStream(oStream, DATA_RATE_MAX_ID, dataMaxRate);
		} catch (IOException e) {
			// The IOException is wrapped in JCException code -8 with its message, because the
			// override has no throws clause.
			throw new JCException(-8, null, e
					.getMessage());
		}
	return oStream.toByteArray();

	}
	@Override
	public String toString() {
		// The stored lengths bound the PUPI and higher-layer lines, so the text reflects the same
		// bytes that toByteArray receives.
		StringBuffer result = new StringBuffer();
		
		result.append("Type B :");
		result.append("\nMODE                  : " + Util.byteToHexString(getMode()));
		result.append("\nPUPI_REG              : " + getHexStringFromRegisterDataByteArray(getPupiReg(), getPupiRegLen()));
		result.append("\nAFI                   : " + Util.byteToHexString(getAfi()));
		result.append("\nATQB                  : " + getHexStringFromRegisterDataByteArray(getAtqb()));
		result.append("\nHIGHER_LAYER_RESPONSE : " + getHexStringFromRegisterDataByteArray(getHigherLayerResponse(), getHigherLayerResponseLen()));
		result.append("\nDATA_RATE_MAX         : " + getHexStringFromRegisterDataByteArray(getDataMaxRate()));
		result.append("\n");
		return result.toString();
	}

	
}
