/*
 * Decodes an answer-to-select (ATS) and the separate UID, ATQ and SAK bytes into labelled details
 * via the inherited addDetail, and keeps decoded values in fields read by the getters. setBytes
 * resets per-ATS state, reads TL and T0, collects TA, TB and TC into interfaceBytes and derives
 * FSC, DS/DR, FWI/FWT/SFGI and NAD/CID details from them. It then copies the historical characters
 * and parses T0 a second time to fill the TA1/TB1/TC1 fields, the aTRdenotation/aTRInfo display
 * strings and the trailing CRC bytes. A length mismatch sets status 1 and returns, keeping what
 * was decoded so far.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;
import java.util.Locale;

public class ATRTcl extends ATR
{
	/** Sequence identifiers for Ti fields. */
    public static final int TA = 0;
	public static final int TB = 1;
	public static final int TC = 2;
	public static final int TD = 3;

	/** Sequence identifier: byte not present. */
	public static final int NA = -1;

	//HashMap keys
	public static final String ATR_HASHKEY_T         = "1";
	public static final String ATR_HASHKEY_FSCI      = "2";
	public static final String ATR_HASHKEY_DS        = "3";
	public static final String ATR_HASHKEY_DR        = "4";
	public static final String ATR_HASHKEY_FWI       = "5";
	public static final String ATR_HASHKEY_FWT       = "6";
	public static final String ATR_HASHKEY_SFGI      = "7";
	public static final String ATR_HASHKEY_NAD       = "8";
	public static final String ATR_HASHKEY_CID       = "9";
	public static final String ATR_HASHKEY_HISTCHARS = "15";
	public static final String ATR_HASHKEY_UID       = "UID";
	public static final String ATR_HASHKEY_ATQ       = "ATQ";
	public static final String ATR_HASHKEY_SAK       = "SAK";

	public static final String ATR_HASH_DESCR_T         = "protocol/interface type";
	public static final String ATR_HASH_DESCR_FSCI      = "FSCI";
	public static final String ATR_HASH_DESCR_DS        = "DS";
	public static final String ATR_HASH_DESCR_DR        = "clk/etu";
	public static final String ATR_HASH_DESCR_FWI       = "FWI";
	public static final String ATR_HASH_DESCR_FWT       = "FWT";
	public static final String ATR_HASH_DESCR_SFGI      ="SFGI";
	public static final String ATR_HASH_DESCR_NAD       = "NAD";
	public static final String ATR_HASH_DESCR_CID       = "CID";
	public static final String ATR_HASH_DESCR_HISTCHARS = "historical character (JCOP Version)";
	public static final String ATR_HASH_DESCR_UID       = "Unique Identifier";
	public static final String ATR_HASH_DESCR_ATQ       = "Answer To Request";
	public static final String ATR_HASH_DESCR_SAK       = "Select Acknowledge";

	/**
	 * One slot each for TA, TB and TC, stored unsigned (0 to 255), or NA when the byte is absent.
	 */
	private int[] interfaceBytes;
	/**
	 * Counts slots visited whether present or not, so one pass leaves it at 3.
	 */
	private int interfaceIndex;
	/**
	 * Sets one bit per low nibble of the byte in the TC slot; e.g. TC 0x02 sets bit 2.
	 */
	private int protocolMask;

	

	private byte[] uid;
	private byte[] atq;
	private byte[] sak;

	private Byte tl = null;
	private Byte ta1 = null;
	private Byte tb1 = null;
	private Byte tc1 = null;
	private Byte crc1 = null;
	private Byte crc2 = null;

	/**
	 * These defaults match what reset() restores; the TA1, TB1 and TC1 parsing overwrites them
	 * only when those bytes are present.
	 */
	private int fsci = 2; //Frame Size for proximity Card integer
	private int fsc = 32; //Frame Size for proximity Card
	private boolean divisor = true;
	private boolean ds8indicator = false;
	private boolean ds4indicator = false;
	private boolean ds2indicator = false;
	private boolean dr8indicator = false;
	private boolean dr4indicator = false;
	private boolean dr2indicator = false;
	private int fwi;
	private int sfgi = 0;
	private boolean cidIndicator = true;
	private boolean nadIndicator = false;

	//Table for FSDI FSC
	private static int[] fscTable = {16, 24, 32, 40, 48, 64, 96, 128, 256, 0,0,0,0,0,0,0};

	//Constructor
	public ATRTcl()
	{
		protocolType = 3;
		reset();
	}

	//Sets UID to internal variables and decodes
	public void
	setUID(byte uid[])
	{
		String uid_descr_tmp = new String();
		String uid_val_tmp;
		byte[] uid_compact_tmp;
		short cascade_level;

		// Null and empty both report "none", yet the argument is still stored at the end.
		if(uid==null || uid.length<=0)
		{
			super.addDetail(ATR_HASHKEY_UID, "UID", "none", 0, ATR_HASH_DESCR_UID);
		}
		else
		{
			switch  (uid.length)
			{
				case 4:
					// A first byte of 0x08 shows the three bytes after it; any other first byte
					// shows a category: low nibble 0 to 7 gives "proprietary fixed number",
					// anything else "RFU".
					if(uid[0] == (byte)0x08)
					{
						uid_compact_tmp = new byte[uid.length-1];
						System.arraycopy(uid,1,uid_compact_tmp,0,uid.length-1);
						uid_val_tmp = Util.byteArrayToHexString(uid_compact_tmp);
					}
					else
					{
						if((uid[0] & (byte)0x0F)<(byte)0x08)
						{
							uid_val_tmp = "proprietary fixed number";
						}
						else
						{
							if((uid[0]>=(byte)0x18)&&(uid[0]<=(byte)0xF8))
							{
								uid_val_tmp = "RFU";
							}
							else
							{
								uid_val_tmp = "RFU";
							};
						};
					};
					break;
				case 7:
				case 10:
					// Masked to 0..255 so bytes above 0x7F are not negative; only 0x01 to 0x7E
					// pass, and the shown hex drops that first byte, so 7 bytes show 6.
					cascade_level = (short)(uid[0] & 0xFF);
					if((cascade_level>=0x0001)&&(cascade_level<=0x007E))
					{
						uid_compact_tmp = new byte[uid.length-1];
						System.arraycopy(uid,1,uid_compact_tmp,0,uid.length-1);
						uid_val_tmp = Util.byteArrayToHexString(uid_compact_tmp);
					}
					else
					{
						uid_val_tmp = "illegal uid0";
					};

					break;
				default:
					uid_val_tmp = "unknown size";
					break;

			} /* switch uid.length */
			super.addDetail(ATR_HASHKEY_UID, "UID", uid_val_tmp, 0, ATR_HASH_DESCR_UID);

		};
		// Keeps the caller's array itself, not a copy, so later writes to it show through getUID.
		this.uid = uid;
	}

	//Gets UID
	public byte[]
	getUID()
	{
		return uid;
	}

	//Sets ATQ to internal variables and decodes
	public void
	setATQ(byte atq[])
	{
		String uid_descr_tmp = new String();

		if(atq==null || atq.length<=0)
		{
			super.addDetail(ATR_HASHKEY_ATQ, "ATQ", "none", 0, ATR_HASH_DESCR_ATQ);
		}
		else
		{
			// atq[1] is read as well, so a non-empty ATQ needs two bytes. Example 44 00: coding 4,
			// top bits 0x40 give "double UID", bit frame 0.
			uid_descr_tmp = "0x"+Util.byteArrayToHexString(atq) + " (";
			uid_descr_tmp += "prop.Coding: "+(atq[0] & 0x0F);
			// Both sides are sign-extended, so an ATQ starting 0x84 yields -128 and matches
			// (byte)0x80; top bits 0xC0 reach default and add no UID size.
			switch(atq[0] & (byte)0xC0)
			{
				case (byte)0x00:
					uid_descr_tmp += ", single UID";
					break;
				case (byte)0x40:
					uid_descr_tmp += ", double UID";
					break;
				case (byte)0x80:
					uid_descr_tmp += ", triple UID";
					break;
				default:
					break;
			};
			uid_descr_tmp += ", bit frame: "+(atq[1] & (byte)0x3F) + ")";;
			super.addDetail(ATR_HASHKEY_ATQ, "ATQ",uid_descr_tmp, 0, ATR_HASH_DESCR_ATQ);
		};
		this.atq = atq;
	}

	//Gets ATQ
	public byte[]
	getATQ()
	{
		return atq;
	}

	//Sets SAK to internal variables and decodes
	public void
	setSAK(byte sak[])
	{
		String uid_descr_tmp = new String();

		if(sak==null || sak.length<=0)
		{
			super.addDetail(ATR_HASHKEY_SAK, "SAK", "none", 0, ATR_HASH_DESCR_SAK);
		}
		else
		{
			uid_descr_tmp = "0x"+Util.byteArrayToHexString(sak) + " (";
			// Bit 0x04 decides first; otherwise compliance needs 0x20 set. E.g. 0x24 gives not
			// complete, 0x20 compliant, 0x08 not compliant.
			if((sak[0] & (byte)0x04) > (byte)0x00)
			{
				uid_descr_tmp += "UID not complete)";
			}
			else
			{
				if((sak[0] & (byte)0x24) == (byte)0x20)
				{
					uid_descr_tmp += "UID complete, PICC compliant with ISO/IEC 14443-4)";
				}
				else
				{
					uid_descr_tmp += "UID complete, PICC not compliant with ISO/IEC 14443-4)";
				};
			};
			super.addDetail(ATR_HASHKEY_SAK, "SAK",uid_descr_tmp, 0, ATR_HASH_DESCR_SAK);
		};
		this.sak = sak;
	}

	//Gets SAK
	public byte[]
	getSAK()
	{
		return sak;
	}

	//Sets bytes to internal variables and decodes
	public void
	setBytes(byte[] ats)
	{
		// Index of the next unread ATS byte; starts after TL and T0 and ends on the first
		// historical character.
		int byteNumber = 2;
		//Clean the attributes
		reset();

		int n = 0;
		//Internal ATS
		this.atr = (byte[])ats.clone();

		if(this.atr.length < 2)
		{
			atrStatus = 1;
			return;
		};

		//Read TL and T0 characters
		tl = new Byte( (byte)(atr[0] & 0xFF) );
		T0 = new Byte( (byte)(atr[1] & 0xFF) );
		//Interface bytes
		int k = T0.byteValue();
		interfaceBytes = new int[3];
		interfaceIndex = 0;
		protocolMask = 0;

		// CRC bytes are read from atr[TL] onward, so TL counts the ATS without CRC and the array
		// must hold at least that many bytes.
		if(this.atr.length < tl.intValue())
		{
			atrStatus = 1;
			return;
		};

		for(int j=0; j < interfaceBytes.length; j++)
			interfaceBytes[j] = NA;
		 
		try
		{
			// Example T0 0x78: TA=atr[2], TB=atr[3], TC=atr[4], leaving byteNumber 5. The TC value
			// then becomes k, so the loop ends when its high nibble is zero. An index error,
			// whether reading past atr or filling past three slots, is caught below as status 1.
			int mask = 0x80;
			/* read TA, TB and TC; the last slot is taken as the next format byte */
			while((k != NA) && ((k & 0xF0) != 0))
			{
				for(int j=0x10; j != mask; j <<= 1)
				{
					if((k & j) != 0)
						interfaceBytes[interfaceIndex] = atr[byteNumber++] & 0xFF;
					interfaceIndex++;
				}
				// interfaceIndex - 1 is the TC slot; it stays NA when TC is absent, which ends the
				// loop.
				k = interfaceBytes[interfaceIndex - 1];
				if(k >= 0)
					protocolMask |= (1 << (k & (0x0F)));
			};
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			atrStatus = 1;
			return;
		};

		aTRdenotation += "TL ";
		aTRInfo += Util.byteToHexString(tl.byteValue()) + " ";
			
		/*fill available in the interface bytes*/
		super.addDetail(ATR_HASHKEY_T, "T", "CL", 0, ATR_HASH_DESCR_T);

		//FSC, DS, DR, FWI, FWT and SFGI: first interface bytes
		super.addDetail(ATR_HASHKEY_FSCI, "FSC", fscTable[T0.byteValue()&0x0F]+"", 1, ATR_HASH_DESCR_FSCI);
		// The FSC detail above indexes fscTable by T0's low nibble, so FSCI 9 to 15 shows 0. DS
		// comes from TA's high nibble, DR from the low one: TA 0x77 gives "1,2,4,8" for both, and
		// 0x80 adds "(symmetrical)" to DR only.
		k = interfaceByte(TA,1);
		if(k!=NA)
		{
			String l_tmp = "1";
			if((k&0x10)!=0)
				l_tmp += ",2";
			if((k&0x20)!=0)
				l_tmp += ",4";
			if((k&0x40)!=0)
				l_tmp += ",8";
			super.addDetail(ATR_HASHKEY_DS, "DS", l_tmp, 1, ATR_HASH_DESCR_DS);
			l_tmp = "1";
			if((k&0x01)!=0)
				l_tmp += ",2";
			if((k&0x02)!=0)
				l_tmp += ",4";
			if((k&0x04)!=0)
				l_tmp += ",8";
			if((k&0x80)!=0)
				l_tmp += " (symmetrical)";
			super.addDetail(ATR_HASHKEY_DR, "DR", l_tmp, 1, ATR_HASH_DESCR_DR);
		};
		k = interfaceByte(TB,1);
		if(k!=NA)
		{
			// This local fwi hides the field, which is set later from tb1. FWT is 4096/13.56e6 s
			// times 2^FWI; FWI 14 gives about 4.949 s.
			int fwi = (k >> 4) & 0x0F;
			double fwt = 256 * 16 / 13.56e6 * (1<<fwi);
			super.addDetail(ATR_HASHKEY_FWI, "FWI", fwi+"", 1, ATR_HASH_DESCR_FWI);
			// Ten decimals guarantee five characters to cut. FWI 4 shows "0.004 sec".
			String fwt_str = String.format(Locale.ROOT, "%.10f", fwt);
			// The cut truncates rather than rounds: FWI 15 gives 9.89806... and shows "9.898".
			fwt_str = fwt_str.substring(0,5);
			super.addDetail(ATR_HASHKEY_FWT, "FWT", fwt_str + " sec", 1, ATR_HASH_DESCR_FWT);
			super.addDetail(ATR_HASHKEY_SFGI, "SFGI", (k & 0x0F)+"", 1, ATR_HASH_DESCR_SFGI);
		};

		//NAD and CID
		k = interfaceByte(TC,1);
		if(k!=NA)
		{
			super.addDetail(ATR_HASHKEY_NAD, "NAD", (k & 0x01)!=0?"1":"0", 1, ATR_HASH_DESCR_NAD);
			super.addDetail(ATR_HASHKEY_CID, "CID", (k & 0x02)!=0?"1":"0",  1, ATR_HASH_DESCR_CID);
		};


		//Exctract historical characters
		if(atr[0] < byteNumber)
		{
			// TL must reach past the interface bytes; a TL of 0x80 or more is negative as a byte
			// and also lands here.
			atrStatus = 1;
			return;
		};
		// Runs from byteNumber up to TL: TL 0x0A with byteNumber 5 gives atr[5] to atr[9].
		byte[] hist = new byte[atr[0] - byteNumber];
		System.arraycopy(atr,byteNumber,hist,0,hist.length);
		histChars = hist;
		// Without a charset, new String decodes with the platform default, unlike the UTF-8
		// decoding in ATRSPI.
		super.addDetail(ATR_HASHKEY_HISTCHARS, "Hist", new String(hist), 1, ATR_HASH_DESCR_HISTCHARS);


		//Read T0 character
		byte index = (byte)(n + 1);
		aTRdenotation += "T0 ";
		aTRInfo += Util.byteToHexString(atr[index]) + " ";
		TC1indicator = (T0.byteValue()&0x40)>0;
		TB1indicator = (T0.byteValue()&0x20)>0;
		TA1indicator = (T0.byteValue()&0x10)>0;
		fsci = T0.byteValue()&0x0F;
		// FSCI values above 8 are stored as 256.
		switch(fsci)
		{
			case 0:
				fsc = 16;
			break;
			case 1:
				fsc = 24;
			break;
			case 2:
				fsc = 32;
			break;
			case 3:
				fsc = 40;
			break;
			case 4:
				fsc = 48;
			break;
			case 5:
				fsc = 64;
			break;
			case 6:
				fsc = 96;
			break;
			case 7:
				fsc = 128;
			break;
			case 8:
				fsc = 256;
			break;
			default:
				fsc = 256;
			break;
		}

		//Read TA(1), TB(1) and TC(1)
		if (TA1indicator)
		{
			index++;
			// index steps once per present byte in the order TA1, TB1, TC1, so each test checks
			// the next position; the message goes to errorReport before status 1.
			if (ats.length <= index)
			{
				errorReport += "ATS is to short, TA(1) byte is expected";
				atrStatus = 1;
				return;
			};
			aTRdenotation += "TA(1) ";
			aTRInfo += " " + Util.byteToHexString(atr[index]) + "   ";
			ta1 = new Byte(atr[index]);
			divisor = (ta1.byteValue()&0x80)>0;
			ds8indicator = (ta1.byteValue()&0x40)>0;
			ds4indicator = (ta1.byteValue()&0x20)>0;
			ds2indicator = (ta1.byteValue()&0x10)>0;
			dr8indicator = (ta1.byteValue()&0x04)>0;
			dr4indicator = (ta1.byteValue()&0x02)>0;
			dr2indicator = (ta1.byteValue()&0x01)>0;

		};
		if (TB1indicator)
		{
			index++;
			if (ats.length <= index)
			{
				errorReport += "ATS is to short, TB(1) byte is expected";
				atrStatus = 1;
				return;
			};
			aTRdenotation += "TB(1) ";
			aTRInfo += " " + Util.byteToHexString(atr[index]) + "   ";
			tb1 = new Byte(atr[index]);
			fwi = (tb1.byteValue()&0xF0) >> 4;
			sfgi = (tb1.byteValue()&0x0F);
		};
		if (TC1indicator)
		{
			index++;
			if (ats.length <= index)
			{
				errorReport += "ATS is to short, TC(1) byte is expected";
				atrStatus = 1;
				return;
			};
			aTRdenotation += "TC(1) ";
			aTRInfo += " " + Util.byteToHexString(atr[index]) + "   ";
			tc1 = new Byte(atr[index]);
			cidIndicator = (tc1.byteValue()&0x02)>0;
			nadIndicator = (tc1.byteValue()&0x01)>0;
		};
		if (hist.length > 0)
		{
			// Labels bytes T1, T2 and so on; from the tenth byte on, two spaces follow each value
			// instead of one.
			for(int i=0;i< hist.length; i++)
			{
				aTRdenotation += "T" + (i + 1) + " ";
				aTRInfo += Util.byteToHexString(hist[i]);
				if (i<9)
				{
					aTRInfo += " ";
				}
				else
				{
					aTRInfo += "  ";
				};
			};
		};
		// Bytes after TL are taken as CRC: TL 0x0A with 12 bytes gives CRC1 = atr[10] and CRC2 =
		// atr[11]. The second test implies the first, so index already equals TL there.
		if(ats.length > tl.intValue() )
		{
			index = tl.byteValue();
			aTRdenotation += "CRC1 ";
			aTRInfo += Util.byteToHexString(atr[index]) + "   ";
			crc1 = new Byte(atr[index]);
		}
		if(ats.length > tl.intValue() + 1 )
		{
			aTRdenotation += "CRC2 ";
			aTRInfo += Util.byteToHexString(atr[index + 1]) + "   ";
			crc2 = new Byte(atr[index + 1]);
		}
	}


	public Byte getTL()
	{
		return tl;
	}

	public boolean getTD1indicator()
	{
		//todo compute
		return false;
	}

	public boolean getTA1indicator()
	{
		return TA1indicator;
	}

	public boolean getTB1indicator()
	{
		return TB1indicator;
	}

	public boolean getTC1indicator()
	{
		return TC1indicator;
	}

	public int getFSCI()
	{
		return fsci;
	}

	public int getFSC()
	{
		return fsc;
	}


	public Byte getTA1()
	{
		return ta1;
	}

	public boolean getDivisor()
	{
		return divisor;
	}

	public boolean getDS8indicator()
	{
		return ds8indicator;
	}

	public boolean getDS4indicator()
	{
		return ds4indicator;
	}

	public boolean getDS2indicator()
	{
		return ds2indicator;
	}

	public boolean getDR8indicator()
	{
		return dr8indicator;
	}

	public boolean getDR4indicator()
	{
		return dr4indicator;
	}

	public boolean getDR2indicator()
	{
		return dr2indicator;
	}

	public Byte getTB1()
	{
		return tb1;
	}

	public int getFWI()
	{
			return fwi;
	}

	public int getSFGI()
	{
			return sfgi;
	}

	public Byte getTC1()
	{
		return tc1;
	}

	public boolean getCIDindicator()
	{
		return cidIndicator;
	}

	public boolean getNADindicator()
	{
		return nadIndicator;
	}

	public Byte getCRC1()
	{
		return crc1;
	}

	public Byte getCRC2()
	{
		return crc2;
	}

	//Gets type
	public String getType()
	{
		return new String("ATS");
	}

	/* auxiliary functions for finding the interfaces bytes */
	private int interfaceByte(int i, int j)
	{
		// Maps (i, j) to slot (j-1)*4 + i; with three slots only j = 1 with TA, TB or TC passes,
		// and anything else throws ArrayIndexOutOfBoundsException.
		int offset = (j - 1) * 4;
		if((i < TA) || (i > TD) || (j < 0) || (offset > interfaceIndex) || ((offset + i) >= interfaceBytes.length) || ((offset + i) < 0))
			throw new ArrayIndexOutOfBoundsException("Bad T[ABCD](i) index: "+i+" for i = "+j+"; j = "+offset);
		return interfaceBytes[offset + i];
	}

	private void reset()
	{
		// Clears what setBytes derives, but not uid, atq, sak, fwi, interfaceBytes or
		// protocolMask, so values from setUID, setATQ and setSAK survive a new ATS.
		atr = null;
		atrStatus = 0;
		aTRInfo = "";
		aTRdenotation = "";
		errorReport = "";
		tl = null;
		T0 = null;
		TC1indicator = false;
		TB1indicator = false;
		TA1indicator = false;
		fsci = 2;
		fsc = 32;
		ta1 = null;
		divisor = true;
		ds8indicator = false;
		ds4indicator = false;
		ds2indicator = false;
		dr8indicator = false;
		dr4indicator = false;
		dr2indicator = false;
		tb1 = null;
		sfgi = 0;
		tc1 = null;
		cidIndicator = true;
		nadIndicator = false;
		histChars = null;
		crc1 = null;
		crc2 = null;
	}
}
