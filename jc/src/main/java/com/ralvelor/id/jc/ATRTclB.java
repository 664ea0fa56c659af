package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

import java.util.Arrays;

/**
 * This class represent the structure of a ATQB block used in the type-B card.
 * It defines constants for the ATQB parameters according to ISO/IEC-14443-3
 * specification and defines methods to parse the bytes of this structure.
 */
public class ATRTclB extends ATRTcl {

	/*
	 * Important bytes of the ATRTcl block
	 */
	public static final int NA = -1; // Not available.

	/* Hash tokens for catalogue */
	public static final String ATQB_HASHKEY_T = "1";
	public static final String ATQB_HASHKEY_PUPI = "2";
	public static final String ATBQ_HASHKEY_BITRATE = "3";
	public static final String ATQB_HASHKEY_FRAMESIZE = "4";
	public static final String ATQB_HASHKEY_COMPLIANCE_INFO = "5";
	public static final String ATQB_HASHKEY_FWI = "6";
	public static final String ATQB_HASHKEY_NAD = "7";
	public static final String ATQB_HASHKEY_CID = "8";
	public static final String ATQB_HASHKEY_AFI = "9";
	public static final String ATQB_HASHKEY_APPLICATION_DATA = "APP_DATA";

	public static final String ATR_HASH_DESCR_T = "protocol/interface type";
	public static final String ATR_HASH_DESCR_PUPI = "PUPI";
	public static final String ATR_HASH_DESCR_AFI = "aplication family identifier";
	public static final String ATR_HASH_DESCR_BITRATE = "bitrate capability";
	public static final String ATQB_HASH_DESCR_FRAME_SIZE = "frame size";
	public static final String ATR_HASH_DESCR_COMPILANCE = "PICC compliant with ISO/IEC 14443-4.";
	public static final String ATR_HASH_DESCR_FWI = "frame waiting time integer bits";
	public static final String ATR_HASH_DESCR_NAD = "NAD";
	public static final String ATR_HASH_DESCR_CID = "CID";
	public static final String ATR_HASH_DESCR_APPLICATION_DATA = "application bytes";

	/* byte fields of ATQB block */
	private byte[] pupi;
	private byte[] applicationBytes;

	/* Attributes */
	private Byte afi = null;
	private int bitRate;
	private int frameSize;
	private int frameWaitingTime;

	private boolean nadSupported = true;
	private boolean cidSupported = false;

	private Byte reservedByte1 = null;
	private Byte reservedByte2 = null;
	private int fsci2;

	/* FSC look-up-table. */
	private static int[] frameSizeTable = { 16, 24, 32, 40, 48, 64, 96,
			128, 256, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * resetFields runs after super(), so atr stays null and the inherited text fields stay empty
	 * until setBytes accepts a block.
	 */
	public ATRTclB() {
		super();
		protocolType = 3;
		resetFields();
	}

	/**
	 * This method decodes the bytes from ATQB and store as object attributes
	 * that could be presented later on.
	 */
	@Override
	public void setBytes(byte[] bytes) {
		/*
		 * ATQB shall be not null, at least 12 bytes long and either start with
		 * byte 0x50 or be 14 bytes long; otherwise atrStatus is set to 1.
		 */
		if ((bytes != null) && (bytes.length >= 12)
				&& ((bytes[0] == 0x50) || (bytes.length == 14))) {

			// A clone is kept so later writes to the caller's array do not change the stored ATQB.
			atr = bytes.clone();
			atrStatus = 0;

			/* define byte fields */
			super.addDetail(ATQB_HASHKEY_T, "T",
					"CL", 0, ATR_HASH_DESCR_T);
			pupi = Arrays.copyOfRange(bytes, 1, 5);
			super.addDetail(ATQB_HASHKEY_PUPI, ATR_HASH_DESCR_PUPI,
					Util.byteArrayToHexString(pupi), 1, ATR_HASH_DESCR_PUPI);

			this.applicationBytes = Arrays.copyOfRange(bytes, 5, 9);

			/* Bit Rate capability */
			if ((bytes[9] & (0xFF)) == 0) {
				/*
				 * PCD to PICC bitrate(ETU ) == ( PICC to PCD bitrate ETU ) 106
				 * Kbps
				 */
				bitRate = 106;
			} else {
				bitRate = NA;
			}
			// bitRate is 106 only when byte 9 is zero. Any other value sets it to NA (not
			// available), and that value is reported.
			super.addDetail(ATBQ_HASHKEY_BITRATE, "bit rate",
					String.valueOf(bitRate), 1, ATR_HASH_DESCR_BITRATE);

			/* Parse FSC from the upper nibble of the second protocol info byte */
			this.fsci2 = (bytes[10] & 0xF0) >> 4;
			// fsci2 is a nibble, 0 to 15. Codes 9 to 15 fall to the default and report 256, the
			// same as 8. Example: byte 10 = 0x81 gives fsci2 8, frame size 256 and compliance
			// nibble 1.
			switch (fsci2) {
			case 0:
				frameSize = 16;
				break;
			case 0x01:
				frameSize = 24;
				break;
			case 0x02:
				frameSize = 32;
				break;
			case 0x03:
				frameSize = 40;
				break;
			case 0x04:
				frameSize = 48;
				break;
			case 0x05:
				frameSize = 64;
				break;
			case 0x06:
				frameSize = 96;
				break;
			case 0x07:
				frameSize = 128;
				break;
			case 0x08:
				frameSize = 256;
				break;
			default:
				frameSize = 256;
			}

			super.addDetail(ATQB_HASHKEY_FRAMESIZE, "FSC",
					String.valueOf(frameSize), 1, ATQB_HASH_DESCR_FRAME_SIZE);

			/* Protocol type: ISO/IEC 14443-4 compliance */
			int tempByte = bytes[10] & 0x0F;
			// A lower nibble with bit 0 set is reported as "1", so 0x03 also gives "1"; every
			// other value gives "0".
			super.addDetail(ATQB_HASHKEY_COMPLIANCE_INFO,
					"ISO14443-3 compliance", ((tempByte & 0x01) == 0x01 ? "1" : "0"), 1, ATR_HASH_DESCR_COMPILANCE);

			/* Frame waiting time integer */
			frameWaitingTime = (bytes[11] & 0xF0) >> 4;
			super.addDetail(ATQB_HASHKEY_FWI, "Frame waiting time",
					String.valueOf(frameWaitingTime), 1, ATR_HASH_DESCR_FWI);

			// Bit 1 of byte 11 is NAD support and bit 0 is CID support. Example: 0x85 gives FWI 8,
			// NAD false, CID true and, because bit 0x04 is set, an AFI.
			this.cidSupported = ((bytes[11] & 0x01) == 0x01);
			this.nadSupported = ((bytes[11] & 0x02) == 0x02);

			/*
			 * The first application data byte holds the AFI when bit 3 of
			 * the third protocol info byte is set.
			 */
			if ((bytes[11] & 0x04) == 0x04) {
				/* Parse AFI if it is present. */
				this.afi = applicationBytes[0];
				super.addDetail(ATQB_HASHKEY_AFI,
						"AFI", Util.byteToHexString(afi), 1,
						ATR_HASH_DESCR_AFI);
			}

		} else {
			// A rejected block only sets atrStatus; every parsed field keeps its earlier value.
			atrStatus = 1;
		}
	}

	/**
	 * Returns the stored array itself, which is null until a block is accepted.
	 */
	public byte[] getPupi() {
		return pupi;
	}

	public byte[] applicationData() {
		return applicationBytes;
	}

	/**
	 * null when bit 0x04 was clear.
	 */
	public Byte getAfi() {
		return afi;
	}

	public int getBitRate() {
		return bitRate;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public int getFrameWaitingTime() {
		return frameWaitingTime;
	}

	/* clear all previous information */
	private void resetFields() {
		atr = null;
		aTRInfo = "";
		aTRdenotation = "";
		errorReport = "";
	}

}
