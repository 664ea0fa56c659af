package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

/**
 * A named communication detail with its value, description and detail level.
 */
public class CommDetail {
	/* Communication detail name and sub detail map between type and description */

	private String name;
	private byte[] valueBytes; /* Value of detail in bytes */

	private String description;

	private int detailLevel;

	public CommDetail(String name, String value, int detailLevel) {

		this.name = name;
		// Encoded with the platform default charset, the same one getValue decodes with.
		valueBytes = value.getBytes();
		this.detailLevel = detailLevel;
	}

	public CommDetail(String name, byte[] value, int detailLevel) {

		this.name = name;
		// The array is kept without copying.
		valueBytes = value;
		this.detailLevel = detailLevel;
	}

	public String getName() {

		return name;
	}

	public byte[] getValueAsBytes() {

		return valueBytes;

	}

	public String getValue() {

		return new String(valueBytes);
	}

	public int getDetailLevel() {

		return detailLevel;
	}

	public void setDescription(String description) {

		this.description = description;

	}

	public String getDescription() {

		return description;
	}

	/**
	 * Returns null unless the block is exactly 14 bytes; only the PUPI from byte 1 is shown.
	 */
	public static String parseATQB(byte[] bytes) {

		StringBuffer text = new StringBuffer("");

		/* check for correct length */

		if (bytes.length != 14) {
			return null;
		}

		text.append("ATQB:- Pseudo-Unique PICC id : "
				+ Util.byteArrayToHexString(bytes, 1, 4));

		return text.toString();
	}

	/**
	 * Each of the 16 elements is read as one bit and compared with 0 or 1. Any other length
	 * returns null.
	 */
	public static String parseATQA(byte[] atqaBytes) {
		byte[] tempBytes = null;

		StringBuffer text = new StringBuffer("");

		/* check for correct length */

		if (atqaBytes.length != 16) {
			return null;
		}

		/* Bit Frame Anti Collision */
		text.append("ATQA : " + Util.byteArrayToHexString(atqaBytes) + " ");

		/* Proprietary Coding */
		tempBytes = new byte[4];
		// Elements 11 down to 8 are copied in reverse, so the highest index prints first.
		tempBytes[0] = atqaBytes[11];
		tempBytes[1] = atqaBytes[10];
		tempBytes[2] = atqaBytes[9];
		tempBytes[3] = atqaBytes[8];
		text.append("Prop. Coding: " + Util.byteArrayToHexString(tempBytes)
				+ "h ");

		/* UID size */
		String tempString = null;

		// Elements 7 and 6 select the UID size: 0,0 is single, 0,1 double, 1,0 triple, anything
		// else RFU.
		if ((atqaBytes[7] == 0) && (atqaBytes[6] == 0)) {
			tempString = "UID: single UID";
		} else if ((atqaBytes[7] == 0) && (atqaBytes[6] == 1)) {
			tempString = "UID: double UID";
		} else if ((atqaBytes[7] == 1) && (atqaBytes[6] == 0)) {
			tempString = "UID: triple UID";
		} else {
			tempString = "UID: RFU";
		}
		text.append(tempString + " ");

		/* bit frame anti collision */
		text.append("Bit Frame: " + atqaBytes[4]);
		// Elements 4 down to 0 are appended highest first, so element 0 set alone prints "00001b".
		text.append(atqaBytes[3]);
		text.append(atqaBytes[2]);
		text.append(atqaBytes[1]);
		text.append(atqaBytes[0]);
		text.append("b");

		return text.toString();
	}

	/**
	 * The cascade bit 0x04 is tested first. With it clear, sakByte & 0x24 is always 0x20 or 0x00,
	 * so the result is never null. Example: 0x20 is compliant, 0x08 not compliant, 0x24 cascade.
	 */
	public static String parseSAK(byte sakByte) {
		String sakString = null;
		/* Cascade bit is set. UID is not yet complete */
		if ((sakByte & (byte) 0x04) == (byte) 0x04) {
			sakString = "SAK: " + Util.byteToHexString(sakByte)
					+ " Cascade bit set: UID not complete";
		} else if (((byte) (sakByte & 0x24)) == (byte) 0x20) {
			/* ISO14443-4 compliant */
			sakString = "SAK: " + Util.byteToHexString(sakByte)
					+ " UID complete; PICC ISO1443-4 compliant";
		}

		else if (((byte) (sakByte & 0x24)) == (byte) 0x00) {
			/* not ISO14443-4 compliant */
			sakString = "SAK: " + Util.byteToHexString(sakByte)
					+ " UID complete; PICC NOT compliant with ISO1443-4";
		}

		return sakString;
	}

}
