package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

/**
 * This class represents an ATR as defined in ISO/IEC 7816-3
 * applicable for T=0 and T=1 contact.
 */

public class ATRTContact extends ATR {
	/**
	 * bit mask of the protocols T=i indicated in the TDi bytes
	 */
	private int protocolBits;

	// --------------------------------------------
	// start of structure ATR
	// --------------------------------------------

	// applicable for TS
	private Byte ts = null;

	// applicable for T0
	public static final int T_0 = 0;
	public static final int T_1 = 1;

	// applicable for TA1
	// the whole coeffiecient information for TA1,TB1,TC1
	private int[] interfaceBytes; // TA1, TB1, TC1, TD1 and so forth
	private int interfaceByteCount; // number of the interfaceBytes
	public static final int TA = 0;
	public static final int TB = 1;
	public static final int TC = 2;
	public static final int TD = 3;

	/**
	 * Indexed by FI, the high nibble of TA1 (0..15). A 0 entry marks an index with no usable
	 * value; such an FI yields 0 clk/etu in the details.
	 */
	private static int[] clockRateTable = { 372, 372, 558, 744, 1116, 1488,
			1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0 };
	/**
	 * Indexed by DI, the low nibble of TA1 (0..15). A 0 entry makes setBytes throw, because it is
	 * used as a divisor.
	 */
	private static int[] bitRateTable = { 0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0,
			0, 0, 0, 0, 0, };
	private Byte ta1 = null;
	private int fiIndex;
	private int clockRateF = 372;
	private float frequency = 5.0f;
	private int diIndex;
	private int bitRateD = 1;

	// applicable for TB1
	private Byte tb1 = null;

	// applicable for TC1
	private Byte tc1 = null;
	// guard time in bit_durations
	private int guardTime = 0;

	// applicable for TA2
	private Byte ta2 = null;
	private boolean modeChange;
	private boolean paramDef;
	private int tFromTA2;

	// applicable for TB2
	private Byte tb2 = null;

	// applicable for TC2
	private Byte tc2 = null;
	private int wi = 16;

	// applicable for TA3/4/5... (table of)
	private Byte ta3Array[] = null;
	private int xi = 0; // 0-3,XI
	private String xText = "Clock stop not supported";
	private int ui = 1;
	private String uText = "Only class A supported";

	// applicable for TB3/4/5... (table of)
	private Byte tb3Array[] = null;
	private boolean c6useIndicator = false;
	private int c6UseValue;

	// applicable for TC3/4/5... (table of), containg (IFSC|SFGT|CWI|BWI|EDC)
	private Byte tc3Array[] = null;

	// applicable for TD2,3,4... (table of).
	private TD[] tdArray = null;

	// ---------------------------------------
	// end of structure ATR
	// ---------------------------------------

	public static final String ATR_HASHKEY_T = "1";
	public static final String ATR_HASHKEY_FI = "2";
	public static final String ATR_HASHKEY_DI = "3";
	public static final String ATR_HASHKEY_CLK_ETU = "4";
	public static final String ATR_HASHKEY_N = "5";
	public static final String ATR_HASHKEY_SMT = "6";
	public static final String ATR_HASHKEY_X = "7";
	public static final String ATR_HASHKEY_U = "8";
	public static final String ATR_HASHKEY_C6 = "9";
	public static final String ATR_HASHKEY_WI = "10";
	public static final String ATR_HASHKEY_IFSC = "11";
	public static final String ATR_HASHKEY_BWI = "12";
	public static final String ATR_HASHKEY_CWI = "13";
	public static final String ATR_HASHKEY_EDC = "14";
	public static final String ATR_HASHKEY_HISTCHARS = "15";

	public static final String ATR_HASH_DESCR_T = "protocol/interface type";
	public static final String ATR_HASH_DESCR_FI = "clock rate conversion integer";
	public static final String ATR_HASH_DESCR_DI = "baudrate adjustment integer";
	public static final String ATR_HASH_DESCR_CLK_ETU = "clk/etu";
	public static final String ATR_HASH_DESCR_N = "N";
	public static final String ATR_HASH_DESCR_SMT = "specific mode byte";
	public static final String ATR_HASH_DESCR_X = "X";
	public static final String ATR_HASH_DESCR_U = "U";
	public static final String ATR_HASH_DESCR_C6 = "U";
	public static final String ATR_HASH_DESCR_WI = "WI";
	public static final String ATR_HASH_DESCR_IFSC = "IFSC";
	public static final String ATR_HASH_DESCR_BWI = "BWI";
	public static final String ATR_HASH_DESCR_CWI = "CWI";
	public static final String ATR_HASH_DESCR_EDC = "EDC";
	public static final String ATR_HASH_DESCR_HISTCHARS = "historical character (JCOP Version)";

	public static final int NA = -1;
	private final int naValue = -1;

	private final int invalidValue = -2;
	/**
	 * Parallel to clockRateTable and indexed by the same FI; entries holding invalidValue line up
	 * with the 0 entries there.
	 */
	private float[] clockRateFactors = { 4f, 5f, 6f, 8f, 12f, 16f, 20f,
			invalidValue, invalidValue, 5f, 7.5f, 10f, 15f, 20f, invalidValue,
			invalidValue };
	
	/**
	 * Creates a new <code>ATRTContact</code> instance.
	 * 
	 */
	public ATRTContact() {
		// resetState runs here as well, so a fresh instance reads the same defaults as one reset
		// before parsing.
		super();
		protocolType = 1;
		resetState();
	}

	@Override
	public void setUID(byte[] uid) {
		// A contact ATR carries no UID, ATQ or SAK, so these setters ignore their input and the
		// getters return null.
		return;
	}

	@Override
	public byte[] getUID() {
		return null;
	}

	@Override
	public void setATQ(byte[] atq) {
		return;
	}

	@Override
	public byte[] getATQ() {
		return null;
	}

	@Override
	public void setSAK(byte[] sak) {
		return;
	}

	@Override
	public byte[] getSAK() {
		return null;
	}

	@Override
	public void setBytes(byte bytes[]) {
		byte atrPos = 0;
		resetState();
		// Work on a copy, because the array may be replaced by a shorter one when a trailing
		// status word is stripped.
		atr = (byte[]) bytes.clone();
		// Marks the TCK as not read yet; it is replaced only when a protocol other than T=0
		// requires a TCK.
		TCK = (byte) NA;
		// TS(Byte), T0(Byte), T1..4 (Byte), possible all one TAi,
		// TBi, TCi, TDi 2..15, Hist (byte array / string), TCK(checksum)
		int i = 2;

		// first detect TS.
		ts = (byte) (atr[atrPos++] & 0xff);
		// Only the two TS values listed are accepted; any other is flagged as invalid in the text,
		// but parsing goes on.
		switch (ts) {
		case 0x3b:
			aTRdenotation += "TS ";
			aTRInfo += Util.byteToHexString(ts) + " ";
			break;
		case 0x3f:
			aTRdenotation += "TS ";
			aTRInfo += Util.byteToHexString(ts) + " ";
			break;
		default:
			aTRdenotation += "TS          ";
			aTRInfo += Util.byteToHexString(ts) + "(invalid) ";
			break;
		}

		// decode TO, the numb of hist chars
		T0 = (byte) (atr[atrPos] & 0xff);
		aTRdenotation += "T0 ";
		aTRInfo += Util.byteToHexString(T0) + " ";
		byte t;

		// number of historical bytes
		int nHistChars = T0 & 0x0f;

		// parse TAi, TBi, TCi and TDi bytes into interfaceBytes;
		// processing stops here in case of illegal ATR
		interfaceBytes = new int[Math.max(0, atr.length - nHistChars) * 4];
		interfaceByteCount = 0;
		protocolBits = 0;
		for (int idx = 0; idx < interfaceBytes.length; ++idx) {
			interfaceBytes[idx] = 0;
		}
		try {
			t = T0;
			while ((t & 0xf0) > 0) {
				for (int m = 0x10; m != 0x100; m <<= 1) {
					if ((t & m) != 0) {
						interfaceBytes[interfaceByteCount] = (int) (atr[i++] & 0xff);
					}
					// The count advances for absent bytes too, so group n always fills slots
					// (n-1)*4 .. (n-1)*4+3. An absent byte reads as 0, which getInterfaceByte
					// relies on.
					++interfaceByteCount;
				}
				// The last slot of the group is its TD. An absent TD is 0, which ends the loop.
				t = (byte) interfaceBytes[interfaceByteCount - 1];
				if (t != 0) {
					protocolBits |= (1 << (t & 0xf));
				}
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// Status 1 means the ATR ended while the announced interface bytes were still being
			// read.
			atrStatus = 1;
			return;
		}

		// check and trim the ATR length 
		// expected length of the ATR
		byte chksumPos = (byte) (i + nHistChars + (onlyT_0() ? 0 : 1));
		if (chksumPos > atr.length) {
			atrStatus = 1;
			return;
		}
		// The mask accepts both 9000 and 9001. Any other surplus bytes give status 2.
		if (chksumPos < atr.length) {
			// only a status word 9000/9001 may follow the ATR; remove it
			if (chksumPos != atr.length - 2
					|| (JCUtil.getMSBF(atr, chksumPos, 2) & 0xfffe) != 0x9000) {
				atrStatus = 2;
				return;
			}
			byte[] newAtr = new byte[chksumPos];
			System.arraycopy(atr, 0, newAtr, 0, chksumPos);
			atr = newAtr;
		}

		// fill the result object and update the textual information
		if (protocolBits == 0) {
			super.addDetail(ATR_HASHKEY_T + "_" + T_0, "T", "" + T_0, 0, ATR_HASH_DESCR_T);
		}
		// Only T=0..3 are reported, each under its own key ("1_0", "1_1", ...), so several
		// protocols can coexist.
		for (int j = 0; j < 4; ++j) {
			if ((protocolBits & (1 << j)) > 0) {
				super.addDetail(ATR_HASHKEY_T + "_" + j, "T", "" + j, 0, ATR_HASH_DESCR_T);
			}
		}

		// retrieve the clock info, the clk/etu, if available
		int fIndexDIndex;
		// A TA1 of 0 is treated like an absent TA1, since absent bytes read as 0. Example: TA1 =
		// 0x96 gives FI 9, DI 6, so clk/etu = 512 / 32 = 16.
		if (countGroups() >= 1
				&& (fIndexDIndex = getInterfaceByte(TA, 1)) != 0) {
			int clockRateFIndex = fIndexDIndex >>> 4;
			int bitRateDIndex = fIndexDIndex & 0xf;
			super.addDetail(ATR_HASHKEY_FI, "FI", "" + clockRateFIndex, 1, ATR_HASH_DESCR_FI);
			super.addDetail(ATR_HASHKEY_DI, "DI", "" + bitRateDIndex, 1, ATR_HASH_DESCR_DI);
			if (bitRateTable[bitRateDIndex] == 0) {
				throw new JCException(-8, null, "Invalid ATR Recevied");
			} else {
				super.addDetail(ATR_HASHKEY_CLK_ETU, ATR_HASH_DESCR_CLK_ETU,
						"" + (clockRateTable[clockRateFIndex] / bitRateTable[bitRateDIndex]), 1, ATR_HASH_DESCR_CLK_ETU);
			}
		}

		// retrieve extra guard time if available
		int extraGuardTime;
		if (countGroups() >= 1 && (extraGuardTime = getInterfaceByte(TC, 1)) != 0) {
			// The raw value 0xFF is reported as -1; every other value is reported unchanged.
			if (extraGuardTime == 0xff) {
				extraGuardTime = -1;
			}
			super.addDetail(ATR_HASHKEY_N, ATR_HASH_DESCR_N, "" + extraGuardTime, 1, ATR_HASH_DESCR_N);
		}

		int smt;
		if (countGroups() >= 2 && (smt = getInterfaceByte(TA, 2)) != 0) {
			String t15Params = "" + (smt & 0xf);
			t15Params += ((smt & 0x10) == 0) ? "/explicit" : "/implicit"; 
			super.addDetail(ATR_HASHKEY_SMT, "specific mode T", t15Params, 1, ATR_HASH_DESCR_SMT);
		}

		// retrieve T=15 capabilities
		for (int j = 2, groups = countGroups(); j < groups; ++j) {
			if ((getInterfaceByte(TD, j) & 0x0f) != 0x0f) {
				continue;
			}
			j++;
			int xByte;
			if ((xByte = getInterfaceByte(TA, j)) != 0) {
				// The value is 0..255, so the shift yields 0..3 and the trailing "?" is reached
				// only for 3.
				int xindicator = xByte >>> 6;
				int uByte = xByte & 0x3f;

				super.addDetail(ATR_HASHKEY_X, "X", xindicator == 0 ? "unsupported"
						: xindicator == 1 ? "L" : xindicator == 2 ? "H" : "?", 1, ATR_HASH_DESCR_X);
				String uIndicator = "";
				if ((uByte & 01) != 0) {
					uIndicator += "A";
				}
				if ((uByte & 02) != 0) {
					uIndicator += "B";
				}
				if ((uByte & 04) != 0) {
					uIndicator += "C";
				}
				super.addDetail(ATR_HASHKEY_U, "/U", uIndicator, 1, ATR_HASH_DESCR_U);
			}

			if ((xByte = getInterfaceByte(TB, j)) != 0) {
				int useOfC6 = xByte;
				super.addDetail(ATR_HASHKEY_C6, "X", useOfC6 == 0 ? "unused" : (useOfC6 & 0x80) == 0x00 ? "standard"
						: "proprietary", 1, ATR_HASH_DESCR_U);
			}
			break;
		}

		// retrieve WI, waiting time integer if available
		int waitingTime;
		if (countGroups() >= 2 && (waitingTime = getInterfaceByte(TC, 2)) != 0) {
			super.addDetail(ATR_HASHKEY_WI, ATR_HASH_DESCR_WI, "" + waitingTime, 1, ATR_HASH_DESCR_WI);
		}

		// retrieve T=1 capabilities
		for (int j = 2, groups = countGroups(); j < groups; ++j) {
			if ((getInterfaceByte(TD, j) & 0x0f) != 1) {
				continue;
			}
			j++;
			int byte1;
			if ((byte1 = getInterfaceByte(TA, j)) != 0) {
				super.addDetail(ATR_HASHKEY_IFSC, ATR_HASH_DESCR_IFSC, "" + byte1, 1, ATR_HASH_DESCR_IFSC);
			}
			if ((byte1 = getInterfaceByte(TB, j)) != 0) {
				super.addDetail(ATR_HASHKEY_BWI, ATR_HASH_DESCR_BWI, "" + (byte1 >>> 4), 1, ATR_HASH_DESCR_BWI);
				super.addDetail(ATR_HASHKEY_CWI, ATR_HASH_DESCR_CWI, "" + (byte1 & 0xf), 1, ATR_HASH_DESCR_CWI);
			}
			if ((byte1 = getInterfaceByte(TC, j)) != 0) {
				super.addDetail(ATR_HASHKEY_EDC, ATR_HASH_DESCR_EDC, (byte1 & 0x01) != 0 ? "CRC" : "LRC", 1, ATR_HASH_DESCR_EDC);
			}
			break;
		}

		// retrieve historical bytes
		byte[] hist = new byte[nHistChars];
		System.arraycopy(atr, i, hist, 0, nHistChars);
		histChars = hist;
		// The String is built with the platform default charset.
		super.addDetail(ATR_HASHKEY_HISTCHARS, "Hist", new String(hist), 1, ATR_HASH_DESCR_HISTCHARS);

		// The XOR of T0 up to the byte before TCK must equal TCK. A mismatch sets status 3 but
		// does not stop parsing.
		if (!onlyT_0()) {
			byte chk = 0x00;
			for (int j = 1; j < atr.length - 1; ++j) {
				chk ^= atr[j];
			}
			if (atr[atr.length - 1] != chk) {
				atrStatus = 3;
			}
			TCK = (byte) (atr[atr.length - 1] & 0xff);
		}

		// presence of TD1, TC1, TB1 and TA1 as indicated by T0
		TD1indicator = ((T0 & 0x80) > 0) ? true : false;
		TC1indicator = ((T0 & (byte) 0x40) > 0) ? true : false;
		TB1indicator = ((T0 & (byte) 0x20) > 0) ? true : false;
		TA1indicator = ((T0 & (byte) 0x10) > 0) ? true : false;

		// Start TA1 detection and interpretation
		if (TA1indicator) {
			if (atr.length <= ++atrPos) {
				errorReport += "ATR is to short, TA1 inteface byte is expected";
				atrStatus = 1;
				return;
			}
			aTRdenotation += "TA1 ";
			aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
			ta1 = new Byte(atr[atrPos]);

			// processing ta1
			// clock rate conversion integer
			fiIndex = (ta1.byteValue() & 0xf0) >> 4; // object interface
			// fiIndex and diIndex are nibbles, so they are always within the 16-entry tables.
			clockRateF = clockRateTable[fiIndex];
			frequency = clockRateFactors[fiIndex];

			// baudrate adjustment integer
			diIndex = (ta1.byteValue() & 0x0f); // object interface
			bitRateD = bitRateTable[diIndex];
		}

		// Start TB1 detection and interpretation
		if (TB1indicator) {
			if (atr.length <= ++atrPos) {
				errorReport += "ATR is to short, TB1 inteface byte is expected";
				atrStatus = 1;
				return;
			}
			aTRdenotation += "TB1 ";
			aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
			tb1 = new Byte(atr[atrPos]);
		}

		// Start TC1 detection and interpretation
		if (TC1indicator) {
			if (atr.length <= ++atrPos) {
				errorReport += "ATR is to short, TC1 inteface byte is expected";
				atrStatus = 1;
				return;
			}
			aTRdenotation += "TC1 ";
			aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
			tc1 = new Byte(atr[atrPos]);

			// processing the guard time, in bit_durations
			guardTime = tc1.byteValue() & 0xff;
		}

		// Start TD1 detection and interpretation
		if (TD1indicator) {
			if (atr.length <= ++atrPos) {
				errorReport += "ATR is to short, TD1 inteface byte is expected";
				atrStatus = 1;
				return;
			}
			aTRdenotation += "TD1 ";
			aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
			tdArray = new TD[1];
			// this is the first TDi byte and not 0x0f
			tdArray[0] = new TD(1, new Byte(atr[atrPos]));
			// TD1 must not announce T=15; status 4 stops parsing here.
			if (tdArray[0].getT() == 0x0f) {
				errorReport += "T=15 is forbidden in TD1";
				atrStatus = 4;
				return;
			}
		} else {
			// no more TDs
			tdArray = new TD[1];
			tdArray[0] = new TD(1, null);
		}

		// now process TDi and possible TAi,TBi, TCi for
		// i=2,3 ... 255 for tdArray.length=1,2,3 ...
		if (tdArray.length == 1) {
			if (tdArray[0].TD_content != null) {
				// Start TA2 detection and interpretation
				if (tdArray[0].getTAindicator()) {
					if (atr.length <= ++atrPos) {
						errorReport += "ATR is to short, TA2 inteface byte is expected";
						atrStatus = 1;
						return;
					}
					aTRdenotation += "TA2 ";
					aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
					ta2 = new Byte(atr[atrPos]);
					modeChange = ((ta2.byteValue() & 0x80) > 0) ? true : false;
					paramDef = ((ta2.byteValue() & 0x10) > 0) ? true : false;
					tFromTA2 = ta2.byteValue() & 0x0f;
				}
				// Start TB2 detection and interpretation
				if (tdArray[0].getTBindicator()) {
					if (atr.length <= ++atrPos) {
						errorReport += "ATR is to short, TB2 inteface byte is expected";
						atrStatus = 1;
						return;
					}
					aTRdenotation += "TB2 ";
					aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
					tb2 = new Byte(atr[atrPos]);
				}
				// Start TC2 detection and interpretation
				if (tdArray[0].getTCindicator()) {
					if (atr.length <= ++atrPos) {
						errorReport += "ATR is to short, TC2 inteface byte is expected";
						atrStatus = 1;
						return;
					}
					aTRdenotation += "TC2 ";
					aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
					tc2 = new Byte(atr[atrPos]);
					// WI is taken from TC2 only when TD1 announces T=0; otherwise the default 16
					// stays.
					if (tdArray[0].getT() == 0x00) {
						wi = tc2.byteValue() & 0xff;
					}
				}
				// Start TD2 detection and interpretation
				if (tdArray[0].getTDindicator()) {
					if (atr.length <= ++atrPos) {
						errorReport += "ATR is to short, TD2 inteface byte is expected";
						atrStatus = 1;
						return;
					}
					aTRdenotation += "TD2 ";
					aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
					TD[] helpArr = new TD[tdArray.length];
					System.arraycopy(tdArray, 0, helpArr, 0, tdArray.length);
					tdArray = new TD[2];
					System
							.arraycopy(helpArr, 0, tdArray, 0,
									helpArr.length);
					tdArray[1] = new TD(2, new Byte(atr[atrPos]));
				}
			}// end if TD1 has content (not only indicating no interface bytes)
		}
		// now process TDi and possible TA3,TB3, TC3 for
		// i=3,4 ... 255 if available
		int taArrayElems = 0;
		int tbArrayElems = 0;
		int tcArrayElems = 0;

		// indicate whether still not done, neccessary for
		// tables TA,TB
		boolean xiUiNotSet = true;
		boolean c6Notset = true;

		// Tracks tdArray.length as tdArray is regrown one TD at a time.
		int helpArrayElems = tdArray.length;
		// Each pass reads the TA/TB/TC announced by the last TD, then the next TD. The bytes
		// announced by the final TD, which has no TD indicator, are read after the loop.
		while ((tdArray[tdArray.length - 1]).getTDindicator()) {
			// Start TA3,TA4,TA5 ... detection and interpretation,
			// as elements of an array Byte ta3Array[];
			if ((tdArray[tdArray.length - 1]).getTAindicator()) {
				if (atr.length <= ++atrPos) {
					errorReport += "ATR is to short, TA3 or TA4 or .. inteface byte is expected";
					atrStatus = 1;
					return;
				}
				aTRdenotation += "TA" + (tdArray.length + 1) + " ";
				aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
				if (ta3Array != null) {
					// we have already a TA element
					Byte[] copyArray = new Byte[taArrayElems];
					System.arraycopy(ta3Array, 0, copyArray, 0, taArrayElems);
					ta3Array = new Byte[taArrayElems + 1];
					System.arraycopy(copyArray, 0, ta3Array, 0, taArrayElems);
					ta3Array[taArrayElems] = new Byte(atr[atrPos]);
				} else {
					// first elem of ta3Array[] array
					ta3Array = new Byte[taArrayElems + 1];
					ta3Array[taArrayElems] = new Byte(atr[atrPos]);
				}
				taArrayElems++;
				// only the first interface byte TA3 in T=15 refers to xi and ui.
				// This is not allowd for TA4, TA5,...
				if ((tdArray[tdArray.length - 1]).getT() == 0x0f && xiUiNotSet) {
					// still was not done
					this.parseTA3Capabilities(taArrayElems - 1);
					xiUiNotSet = false;
				}
			}
			// Start TB3,TB4,TB5 ... detection and interpretation
			if ((tdArray[tdArray.length - 1]).getTBindicator()) {
				if (atr.length <= ++atrPos) {
					errorReport += "ATR is to short, TB3 or TB4 or .. inteface byte is expected";
					atrStatus = 1;
					return;
				}
				aTRdenotation += "TB" + (tdArray.length + 1) + " ";
				aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
				if (tb3Array != null) {
					// we have already a TB elemen
					Byte[] copyArray = new Byte[tbArrayElems];
					System.arraycopy(tb3Array, 0, copyArray, 0, tbArrayElems);
					tb3Array = new Byte[tbArrayElems + 1];
					System.arraycopy(copyArray, 0, tb3Array, 0, tbArrayElems);
					tb3Array[tbArrayElems] = new Byte(atr[atrPos]);
				} else {
					// first elem of tb3Array[] array
					tb3Array = new Byte[tbArrayElems + 1];
					tb3Array[tbArrayElems] = new Byte(atr[atrPos]);
				}
				tbArrayElems++;
				// only the first interface byte TB3 in T=15 refers to c6use
				// indicator and value. This is not allowd for TB4,TB5,...
				if ((tdArray[tdArray.length - 1]).getT() == 0x0f && c6Notset) {
					c6useIndicator = ((tb3Array[tbArrayElems - 1].byteValue() & 0x80) > 0) ? true
							: false;
					c6UseValue = tb3Array[tbArrayElems - 1].byteValue() & 0x7f;
					c6Notset = false;
				}
			}
			// Start TC3,TC4,TC5 ... detection and interpretation
			// as elements of an array Byte tc3Array[];
			if ((tdArray[tdArray.length - 1]).getTCindicator()) {
				if (atr.length <= ++atrPos) {
					errorReport += "ATR is to short, TC3 or TC4 or .. inteface byte is expected";
					atrStatus = 1;
					return;
				}
				aTRdenotation += "TC" + (tdArray.length + 1) + " ";
				aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
				if (tc3Array != null) {
					// we have already a TC element
					Byte[] copyArray = new Byte[tcArrayElems];
					System.arraycopy(tc3Array, 0, copyArray, 0, tcArrayElems);
					tc3Array = new Byte[tcArrayElems + 1];
					System.arraycopy(copyArray, 0, tc3Array, 0, tcArrayElems);
					tc3Array[tcArrayElems] = new Byte(atr[atrPos]);
				} else {
					// first elem of tc3Array[] array
					tc3Array = new Byte[tcArrayElems + 1];
					tc3Array[tcArrayElems] = new Byte(atr[atrPos]);
				}
				tcArrayElems++;
			}
			// Start TD3,TD4,TD5, ... detection and interpretation
			// as elements of an array TD[] tdArray;
			if (tdArray[tdArray.length - 1].getTDindicator()) {
				if (atr.length <= ++atrPos) {
					errorReport += "ATR is to short, TD3 or TD4 or .. inteface byte is expected";
					atrStatus = 1;
					return;
				}
				aTRdenotation += "TD" + (tdArray.length + 1) + " ";
				aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
				// copy first
				TD[] copyArray = new TD[helpArrayElems];
				System.arraycopy(tdArray, 0, copyArray, 0, helpArrayElems);
				// and create the new one
				tdArray = new TD[helpArrayElems + 1];
				System.arraycopy(copyArray, 0, tdArray, 0, helpArrayElems);
				tdArray[helpArrayElems] = new TD(helpArrayElems + 1, new Byte(
						atr[atrPos]));
				helpArrayElems++;
			}
		}

		// possible last TA(i), TB(i), TC(i) elements
		if (tdArray.length > 1 && (tdArray[tdArray.length - 1]).getTAindicator()) {
			if (atr.length <= ++atrPos) {
				errorReport += "ATR is to short, last TA inteface byte is expected";
				atrStatus = 1;
				return;
			}
			aTRdenotation += "TA" + (tdArray.length + 1) + " ";
			aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
			if (ta3Array != null) {
				// we have already a TA elemen
				Byte[] copyArray = new Byte[taArrayElems];
				System.arraycopy(ta3Array, 0, copyArray, 0, taArrayElems);
				ta3Array = new Byte[taArrayElems + 1];
				System.arraycopy(copyArray, 0, ta3Array, 0, taArrayElems);
				ta3Array[taArrayElems] = new Byte(atr[atrPos]);
			} else {
				// first elem of ta3Array[] array
				ta3Array = new Byte[taArrayElems + 1];
				ta3Array[taArrayElems] = new Byte(atr[atrPos]);
			}
			// only the first interface byte TA3 in T=15 refers to xi and ui.
			// This is not allowd for TA4, TA5,...
			if ((tdArray[tdArray.length - 1].getT() == 0x0f) && xiUiNotSet) {
				// The new element sits at index taArrayElems, because this block does not
				// increment the counter.
				parseTA3Capabilities(taArrayElems);
			}
		}

		// possible last TB(i) element
		if (tdArray.length > 1 && (tdArray[tdArray.length - 1]).getTBindicator()) {
			if (atr.length <= ++atrPos) {
				errorReport += "ATR is to short, last TB inteface byte is expected";
				atrStatus = 1;
				return;
			}
			aTRdenotation += "TB" + (tdArray.length + 1) + " ";
			aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
			if (tb3Array != null) {
				// we have already a TB element
				Byte[] copyArray = new Byte[tbArrayElems];
				System.arraycopy(tb3Array, 0, copyArray, 0, tbArrayElems);
				tb3Array = new Byte[tbArrayElems + 1];
				System.arraycopy(copyArray, 0, tb3Array, 0, tbArrayElems);
				tb3Array[tbArrayElems] = new Byte(atr[atrPos]);
			} else {
				// first elem of tb3Array[] array
				tb3Array = new Byte[tbArrayElems + 1];
				tb3Array[tbArrayElems] = new Byte(atr[atrPos]);
			}
			// only the first interface byte TB3 in T=15 refers to c6use
			// indicator and value. This is not allowd for TB4,TB5,...
			if ((tdArray[tdArray.length - 1]).getT() == 0x0f && c6Notset) {
				c6useIndicator = ((tb3Array[tbArrayElems].byteValue() & 0x80) > 0) ? true
						: false;
				c6UseValue = tb3Array[tbArrayElems].byteValue() & 0x7f;
			}
		}

		// possible last TC(i) element
		if (tdArray.length > 1 && (tdArray[tdArray.length - 1]).getTCindicator()) {
			if (atr.length <= ++atrPos) {
				errorReport += "ATR is to short, last TC inteface byte is expected";
				atrStatus = 1;
				return;
			}
			aTRdenotation += "TC" + (tdArray.length + 1) + " ";
			aTRInfo += Util.byteToHexString(atr[atrPos]) + "  ";
			if (tc3Array != null) {
				// we have already a TC element
				Byte[] copyArray = new Byte[tcArrayElems];
				System.arraycopy(tc3Array, 0, copyArray, 0, tcArrayElems);
				tc3Array = new Byte[tcArrayElems + 1];
				System.arraycopy(copyArray, 0, tc3Array, 0, tcArrayElems);
				tc3Array[tcArrayElems] = new Byte(atr[atrPos]);
			} else {
				// first elem of tc3Array[] array
				tc3Array = new Byte[tcArrayElems + 1];
				tc3Array[tcArrayElems] = new Byte(atr[atrPos]);
			}
		}

		if (nHistChars != 0) {
			byte j;
			for (j = 0; j < nHistChars; ++j) {
				aTRdenotation += "T" + (j + 1) + " ";
				aTRInfo += Util.byteToHexString(atr[atrPos + 1 + j]);
				// Historical bytes from the tenth onward are followed by two spaces instead of
				// one.
				if (j < 9) {
					aTRInfo += " ";
				} else {
					aTRInfo += "  ";
				}
			}
		}

		if (TCK != NA) {
			// we must have this value and must test it
			aTRdenotation += "TCK ";
			aTRInfo += Util.byteToHexString(TCK);
			// Checks that T0 through TCK XOR to zero. On failure status 3 is set and an error text
			// is recorded before returning.
			byte tckRead = atr[1];
			for (i = 2; i < atr.length; i++) {
				tckRead ^= atr[i];
			}
			if (tckRead != 0x00) {
				errorReport += "Test for exclusive ordering T0 .. TCK failed";

				atrStatus = 3;
				return;
			}
		}
	}

	/**
	 * Retrieve the name or type as required.
	 * 
	 * @return "ATR" for all instances of this class
	 */
	@Override
	public String getType() {
		return new String("ATR");
	}

	/*-------------------------------------------------------------------
	 * ISO 7816-3 related methods
	 *-------------------------------------------------------------------*/

	/**
	 * Determines whether only protocol T=0 is specified in this ATR
	 *
	 * @return <code>true</code> for T=0 only.
	 */
	@Override
	public boolean onlyT_0() {
		// True when no TD named any protocol, or only T=0 did.
		return protocolBits <= 1;
	}

	// returns number of PBL groups counting from group 1
	private int countGroups() {
		// Only complete groups of four slots are counted.
		return interfaceByteCount / 4;
	}

	// returns 0 if no byte available; offsets: 0=TAn,1=TBn,2=TCn,3=TDn
	// 'group' is 1 for the PBL group following T0
	private int getInterfaceByte(int offset, int group) {
		// group is 1-based and offset is one of TA, TB, TC, TD. A bad index throws
		// ArrayIndexOutOfBoundsException. This call is outside the try in setBytes, so such an
		// exception reaches the caller.
		int index = (group - 1) * 4;
		if (offset < 0 || offset > 3 || group < 0 || index > interfaceByteCount
				|| index + offset >= interfaceBytes.length || index + offset < 0) {
			throw new ArrayIndexOutOfBoundsException("Bad T[ABCD](i) index: " + offset
					+ " for i = " + group + "; j = " + index);
		}
		return interfaceBytes[index + offset];
	}

	/**
	 * Only the fields listed here are reset. Any other field keeps its value from a previous
	 * setBytes call unless the new parse overwrites it.
	 */
	private void resetState() {
		// --------------------------------------------
		// reset all the structure ATR
		// --------------------------------------------
		atr = null;
		atrStatus = 0;
		aTRInfo = "";
		aTRdenotation = "";
		errorReport = "";

		// reset structures applicable for TS
		ts = null;

		// reset structures applicable for T0
		T0 = null;

		// reset TD1 structures
		TD1indicator = false;
		TC1indicator = false;
		TB1indicator = false;
		TA1indicator = false;

		// structures applicable for TA1
		ta1 = null;
		clockRateF = 372;
		frequency = 5.0f;
		bitRateD = 1;

		// structures applicable for TB1
		tb1 = null;

		// structures applicable for TC1
		tc1 = null;
		// guard time in bit_durations
		guardTime = 0;

		// reset structures applicable for TA2
		ta2 = null;

		// reset structures applicable for TB2
		tb2 = null;

		// reset structures applicable for TC2
		tc2 = null;
		wi = 16;

		// reset structures applicable for TA3/4/5... (table of)
		ta3Array = null;
		xi = 0; // 0-3,XI
		xText = "Clock stop not supported";
		ui = 1;
		uText = "Only class A supported";

		// reset structures applicable for TB3/4/5... (table of)
		tb3Array = null;
		c6useIndicator = false;

		// reset structures applicable for TC3/4/5... (table of), containg
		// (IFSC|SFGT|CWI|BWI|EDC)
		tc3Array = null;

		TCK = null;
	}

	public Byte getTCK() {
		return TCK;
	}

	public Byte getTS() {
		return ts;
	}

	@Override
	public Byte getT0() {
		return T0;
	}

	public boolean getTA1indicator() {
		return TA1indicator;
	}

	public Byte[] getTA3nArray() {
		return ta3Array;
	}

	public boolean getTB1indicator() {
		return TB1indicator;
	}

	public Byte[] getTB3nArray() {
		return tb3Array;
	}

	public boolean getTC1indicator() {
		return TC1indicator;
	}

	public Byte[] getTC3nArray() {
		return tc3Array;
	}

	@Override
	public boolean getTD1indicator() {
		return TD1indicator;
	}

	/**
	 * Get the number of historical bytes in T0.
	 *
	 * @return The number (the lower nibble of T0) of historical bytes specified
	 *         in the ATR.
	 */
	public int getNumbOfHistBytes() {
		return nHistChars;
	}

	/**
	 * Get the value of TA1.
	 * 
	 * @return the byte containing as higher nibble the index (FI) for the clock
	 *         frequency conversion factor and as lower nibble the index (DI)
	 *         for the baudrate adjustment
	 */
	public Byte getTA1() {
		return ta1;
	}

	public int getF() {
		return clockRateF;
	}

	public int getD() {
		return bitRateD;
	}

	public float getFrequency() {
		return frequency;
	}

	public Byte getTB1() {
		return tb1;
	}

	public Byte getTC1() {
		return tc1;
	}

	public int getN() {
		return guardTime;
	}

	public Byte getTA2() {
		return ta2;
	}

	public boolean getModeChangeIndicator() {
		return modeChange;
	}

	public boolean getParamDefIndicator() {
		return paramDef;
	}

	public int getT_TA2() {
		return tFromTA2;
	}

	public Byte getTB2() {
		return tb2;
	}

	public Byte getTC2() {
		return tc2;
	}

	public int getWI() {
		return wi;
	}

	public int getXI() {
		return xi;
	}

	public String getX() {
		return xText;
	}

	public int getUI() {
		return ui;
	}

	public String getU() {
		return uText;
	}

	public boolean getC6useIndicator() {
		return c6useIndicator;
	}

	public int getUseOfContactC6() {
		return c6UseValue;
	}

	@Override
	public TD[] getTDArray() {
		return tdArray;
	}

	public int getNumOfTDs() {
		if (tdArray == null) {
			return 0;
		} else {
			return tdArray.length;
		}
	}

	/**
	 * i is a 0-based position in tdArray, so i = 0 is TD1. These accessors return NA or false for
	 * an i past the end; a negative i is not guarded.
	 */
	public int getTDindex(int i) {
		if ((tdArray == null) || (i >= tdArray.length)) {
			return NA;
		} else {
			return tdArray[i].index;
		}
	}

	public Byte getTD(int i) {
		if ((tdArray == null) || (i >= tdArray.length)) {
			// An out-of-range i yields the byte -1, the same value as a TD byte of 0xFF.
			return (byte) NA;
		} else {
			return ((tdArray[i]).TD_content);
		}
	}

	public boolean getTAindicator(int i) {
		if ((tdArray == null) || (i >= tdArray.length)) {
			return false;
		} else {
			return tdArray[i].getTAindicator();
		}
	}

	public boolean getTBindicator(int i) {
		if ((tdArray == null) || (i >= tdArray.length)) {
			return false;
		} else {
			return tdArray[i].getTBindicator();
		}
	}

	public boolean getTCindicator(int i) {
		if ((tdArray == null) || (i >= tdArray.length)) {
			return false;
		} else {
			return tdArray[i].getTCindicator();
		}
	}

	public boolean getTDindicator(int i) {
		if ((tdArray == null) || (i >= tdArray.length)) {
			return false;
		} else {
			return tdArray[i].getTDindicator();
		}
	}

	public int getT(int i) {
		if ((tdArray == null) || (i >= tdArray.length)) {
			return NA;
		} else {
			return tdArray[i].getT();
		}
	}

	public byte[] getHistoricalBytes() {
		return histChars;
	}

	// decodes clock stop (XI) and class (UI) indicators from the given TA element
	private void parseTA3Capabilities(int index) {
		// Masking before the shift keeps xi in 0..3, so the default branch is not reached.
		xi = (ta3Array[index].byteValue() & 0xc0) >> 6;
		switch (xi) {
		case 0:
			xText = "Clock stop not supported";
			break;
		case 1:
			xText = "State L";
			break;
		case 2:
			xText = "State H";
			break;
		case 3:
			xText = "No preference";
			break;
		default:
			break;
		}
		ui = ta3Array[index].byteValue() & 0x3f;
		// ui holds the six low bits. Combinations not listed, including 0 and 5, are reported as
		// "RFU".
		switch (ui) {
		case 1:
			uText = "only class A supported";
			break;
		case 2:
			uText = "only class B supported";
			break;
		case 3:
			uText = "class A and B supported";
			break;
		case 4:
			uText = "only class C supported";
			break;
		case 6:
			uText = "class B and C supported";
			break;
		case 7:
			uText = "class A,B and C supported";
			break;
		default:
			uText = "RFU";
		}
	}
}
