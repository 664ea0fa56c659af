/*
 * Parses an I2C-interface ATR built from tag-length-value objects with tags 0xB8 to 0xBC into
 * named details keyed by the ATR_HASHKEY constants. setBytes clones the input and walks the
 * objects in order; the constructor fixes the protocol type to PROT_T_I2C, and the UID, ATQ and
 * SAK accessors keep nothing and return null.
 */
package com.ralvelor.id.jc;

public class ATRI2c extends ATR {
	public static final String ATR_HASHKEY_T = "1";

	public static final String ATR_HASHKEY_VERS = "2";

	public static final String ATR_HASHKEY_EDC = "3";

	public static final String ATR_HASHKEY_WTX = "4";

	public static final String ATR_HASHKEY_BITRATE = "5";

	public static final String ATR_HASHKEY_PROT = "6";

	public static final String ATR_HASHKEY_DEFPROT = "7";

	public static final String ATR_HASHKEY_APDU = "8";

	public static final String ATR_HASHKEY_HISTCHARS = "9";

	public static final String ATR_HASHKEY_IDCHARS = "10";

	public static final String ATR_HASH_DESCR_T = "protocol/interface type";

	public static final String ATR_HASH_DESCR_VERS = "version of the protocol interface";

	public static final String ATR_HASH_DESCR_EDC = "error detection code support";

	public static final String ATR_HASH_DESCR_WTX = "waiting time extension delay time";

	public static final String ATR_HASH_DESCR_BITRATE = "I2C transmission bitrate";

	public static final String ATR_HASH_DESCR_PROT = "protocol specification";

	public static final String ATR_HASH_DESCR_DEFPROT = "default protocol specification";

	public static final String ATR_HASH_DESCR_APDU = "supported APDU type";

	public static final String ATR_HASH_DESCR_HISTCHARS = "historical character (JCOP Version)";

	public static final String ATR_HASH_DESCR_IDCHARS = "ID- characters";

	public ATRI2c() {
		super();
		protocolType = ATR.PROT_T_I2C;
	}


	@Override
	public void setUID(byte[] UID) {
	}

	@Override
	public byte[] getUID() {
		return null;
	}

	@Override
	public void setATQ(byte[] ATQ) {
	}

	@Override
	public byte[] getATQ() {
		return null;
	}

	@Override
	public void setSAK(byte[] SAK) {
	}

	@Override
	public byte[] getSAK() {
		return null;
	}

	@Override
	public void setBytes(byte[] theAtr) {
		// i always points at a tag; an object spans the tag, its length byte and len value bytes.
		int i = 0;
		atr = (byte[]) theAtr.clone();

		// The details map is not cleared here, so a second call on one instance re-adds key 1 and
		// sets DUPLICATE_KEY.
		super.addDetail(ATR_HASHKEY_T, "T", "I2C", ATR.COMMDETAIL_LEVEL_0, ATR_HASH_DESCR_T);

		while (i < atr.length) {
			// Parsing stops with TOO_SHORT unless a length byte exists, it is non-negative as a
			// signed byte (0x80 and up fail) and all its value bytes fit; this keeps every read
			// below in bounds.
			if (i + 1 >= atr.length || atr[i + 1] < 0 || i + 2 + atr[i + 1] > atr.length) {
				atrStatus = TOO_SHORT;
				break;
			}

			switch (atr[i]) {
				case ((byte) 0xB8) : {
					i++;
					byte len = atr[i];
					i++;

					// Fields are optional by length: e.g. B8 02 01 01 gives Vers "01" and EDC
					// "LRC" only, while len 4 adds tWTX and bitrate too.
					if (len >= 2) {
						super.addDetail(ATR_HASHKEY_VERS, "Vers", ATR.toHex(atr[i], 2), ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_VERS);
						if (atr[i + 1] == (byte) 0x01) {
							super.addDetail(ATR_HASHKEY_EDC, "EDC", "LRC", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
						} else {
							super.addDetail(ATR_HASHKEY_EDC, "EDC", "none", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
						}
					}

					if (len >= 3) {
						if (atr[i + 2] < (byte) 0x0b) {

							super.addDetail(ATR_HASHKEY_WTX, "tWTX", "500", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
						} else {
							super.addDetail(ATR_HASHKEY_WTX, "tWTX", "RFU", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
						}
					}

					if (len >= 4) {
						// The bitrate byte indexes this kbit/s table; e.g. 0x03 gives "300kBit",
						// while 0x07 or any negative byte gives "illegal".
						int[] bitrates = new int[] {100, 150, 200, 300, 400, 1000, 3400};
						if (atr[i + 3] >= bitrates.length || atr[i + 3] < 0) {
							super.addDetail(ATR_HASHKEY_BITRATE, "bitrate", "illegal", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
						} else {
							int bitrate = bitrates[atr[i + 3]];
							super.addDetail(ATR_HASHKEY_BITRATE, "bitrate", bitrate + "kBit", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
						}
					}

					// Advancing by len rather than by the fields read also skips any value bytes
					// beyond the fourth.
					i += len;
					break;
				}

				case ((byte) 0xB9) : {
					i++;
					byte len = atr[i];
					i++;

					if (len >= 2) {
						if (atr[i] == (byte) 0x01) {

							super.addDetail(ATR_HASHKEY_PROT, "Prot", "7816-3", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
						} else {
							super.addDetail(ATR_HASHKEY_PROT, "Prot", "out of scope", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
						}
						if (atr[i + 1] == (byte) 0x01) {

							super.addDetail(ATR_HASHKEY_DEFPROT, "Def.Prot", "7816-3", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
						} else {
							super.addDetail(ATR_HASHKEY_DEFPROT, "Def.Prot", "out of scope", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
						}
					}

					i += len;
					break;
				}

				case ((byte) 0xBA) : {
					i++;
					byte len = atr[i];
					i++;

					if (len >= 1) {
						if (atr[i] == (byte) 0x00) {

							super.addDetail(ATR_HASHKEY_APDU, "APDU Type", "Short APDUs", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);
						} else {
							super.addDetail(ATR_HASHKEY_APDU, "APDU Type", "Short + Ext. APDUs", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);
						}
					}
					i += len;
					break;
				}

				case ((byte) 0xBB) : {
					i++;
					byte len = atr[i];
					i++;

					if (len > 0) {
						byte[] histArray = new byte[len];
						System.arraycopy(atr, i, histArray, 0, len);
						// Only a non-empty 0xBB object sets histChars, so it stays null otherwise.
						histChars = histArray;

						// new String(byte[]) decodes with the platform default charset.
						super.addDetail(ATR_HASHKEY_HISTCHARS, "Hist", new String(histArray), ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_HISTCHARS);
					}

					i += len;
					break;
				}

				case ((byte) 0xBC) : {
					i++;
					byte len = atr[i];
					i++;

					if (len > 0) {
						byte[] idArray = new byte[len];
						System.arraycopy(atr, i, idArray, 0, len);
						// The ID bytes are kept only as detail text, not in a field.
						super.addDetail(ATR_HASHKEY_IDCHARS, "ID", new String(idArray), ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_IDCHARS);
					}

					i += len;
					break;
				}

				default : {
					// Unknown objects are skipped and parsing goes on; since even len 0 moves i
					// forward by 2, the loop always ends.
					atrStatus = UNKNOWN_DATA_OBJECT;
					i++;
					byte len = atr[i];
					i++;

					i += len;
				}
			}
		}

	}

	@Override
	public String getType() {
		return new String("ATR");
	}

}
