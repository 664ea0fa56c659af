/*
 * Decodes an SPI answer-to-reset built from tag-length-value records into labelled details added
 * through the inherited addDetail, each keyed by an ATR_HASHKEY constant and paired with the
 * ATR_HASH_DESCR constant of the same suffix. setBytes clones the input, records the fixed
 * interface type, then walks the records. Each record is bounds-checked first; each known tag
 * decodes what its length covers, and the cursor then skips the whole value. A malformed record
 * sets status 1 and stops; an unknown tag sets status 4 and is skipped.
 */
package com.ralvelor.id.jc;

import java.io.UnsupportedEncodingException;

public class ATRSPI
	extends ATR
{
	//HashMap keys
	public static final String ATR_HASHKEY_T         = "1";
	public static final String ATR_HASHKEY_VERS      = "2";
	public static final String ATR_HASHKEY_EDC       = "3";
	public static final String ATR_HASHKEY_WTX       = "4";
	public static final String ATR_HASHKEY_BITRATE   = "5";
	public static final String ATR_HASHKEY_PROT      = "6";
	public static final String ATR_HASHKEY_DEFPROT   = "7";
	public static final String ATR_HASHKEY_APDU      = "8";
	public static final String ATR_HASHKEY_HISTCHARS = "9";
	public static final String ATR_HASHKEY_IDCHARS   ="10";


	public static final String ATR_HASH_DESCR_T       = "protocol/interface type";
	public static final String ATR_HASH_DESCR_VERS    = "version of the protocol interface";
	public static final String ATR_HASH_DESCR_EDC     = "error detection code support";
	public static final String ATR_HASH_DESCR_WTX     = "waiting time extension delay time";
	public static final String ATR_HASH_DESCR_BITRATE = "SPI transmission bitrate";
	public static final String ATR_HASH_DESCR_PROT    = "protocol specification";
	public static final String ATR_HASH_DESCR_DEFPROT = "default protocol specification";
	public static final String ATR_HASH_DESCR_APDU    = "supported APDU type";
	public static final String ATR_HASH_DESCR_HISTCHARS = "historical character (JCOP Version)";
	public static final String ATR_HASH_DESCR_IDCHARS   = "ID- characters";


	//Constructor
	public
	ATRSPI()
	{
		protocolType = 5;
	}

	public void
	setUID(byte uid[])
	{
	}

	public byte[]
	getUID()
	{
		return null;
	}

	public void
	setATQ(byte atq[])
	{
	}

	public byte[]
	getATQ()
	{
		return null;
	}

	public void
	setSAK(byte sak[])
	{
	}

	public byte[]
	getSAK()
	{
		return null;
	}

	//Sets bytes to internal variable and decodes
	public void
	setBytes(byte[] atr)
	{
		//Internal ATR
		this.atr = (byte[])atr.clone();
		// Holds the length byte of the record being decoded.
		byte b_tmp;

		// Added before any record is read, so even a rejected answer reports its interface type.
		super.addDetail(ATR_HASHKEY_T, "T", "SPI", 0, ATR_HASH_DESCR_T);

		//Decode bytes
		for(int i_tmp=0;i_tmp<this.atr.length;)
		{
			//Tag and length must be present and the value must fit into the ATR
			if((i_tmp + 1 >= this.atr.length) || (this.atr[i_tmp + 1] < 0) || (i_tmp + 2 + this.atr[i_tmp + 1] > this.atr.length))
			{
				// Rejects a tag with no length byte, a length of 0x80 or more (negative as a
				// signed byte), or a value running past the end; e.g. B9 04 01 01 00 needs 0+2+4 =
				// 6 bytes but has 5. Since every record passes this test, the reads in the cases
				// below stay inside the array.
				this.atrStatus = 1;
				return;
			}
			//Decode tag, then length, then value
			switch(this.atr[i_tmp])
			{
				// Example value 01 01 05 02 (length 4): EDC byte 1 gives "LRC", WTX byte 5 gives
				// "500", bitrate index 2 gives "2000kBit".
				case (byte)0xb8: //Protocol information
					i_tmp ++;
					b_tmp = this.atr[i_tmp];
					i_tmp++;
					if(b_tmp>=2)
					{
						//Protocol interface version
						super.addDetail(ATR_HASHKEY_VERS, "Vers", ATR.toHex(this.atr[i_tmp], 2), 1, ATR_HASH_DESCR_VERS);
						//Error Detection Code
						if(this.atr[i_tmp+1]==1)
							super.addDetail(ATR_HASHKEY_EDC, "EDC", "LRC", 1, ATR_HASH_DESCR_EDC);
						else
							super.addDetail(ATR_HASHKEY_EDC, "EDC", "none", 1, ATR_HASH_DESCR_EDC);
					}
					// The comparison is on the signed byte, so 0x80 to 0xFF also count as below 11
					// and report 500.
					if(b_tmp>=3)
					{
						//WTX- delay
						if(this.atr[i_tmp+2]<11)
							super.addDetail(ATR_HASHKEY_WTX, "tWTX", "500", 1, ATR_HASH_DESCR_WTX);
						else
							super.addDetail(ATR_HASHKEY_WTX, "tWTX", "RFU", 1, ATR_HASH_DESCR_WTX);
					}
					if(b_tmp>=4)
					{
						//Possible bitrates in kBit
						int[] l_tmp = {500, 1000, 2000, 5000, 8000, 10000, 12000};
						// Only indexes 0 to 6 select from the table; negative bytes and 7 upward
						// report "illegal".
						if(this.atr[i_tmp+3]<(byte)(l_tmp.length) && this.atr[i_tmp+3]>= 0)
							super.addDetail(ATR_HASHKEY_BITRATE,"bitrate",l_tmp[this.atr[i_tmp+3]]+"kBit", 1, ATR_HASH_DESCR_BITRATE);
						else
							super.addDetail(ATR_HASHKEY_BITRATE,"bitrate","illegal", 1, ATR_HASH_DESCR_BITRATE);
					}
					// Skipping the full declared length, not just the decoded bytes, keeps the
					// cursor on the next tag when a record carries extra bytes.
					i_tmp += b_tmp;
					break;
				case (byte)0xb9: //Protocol specification
					i_tmp ++;
					b_tmp = this.atr[i_tmp];
					i_tmp ++;
					if(b_tmp>=2)
					{
						//Proprietary protocol specification
						if(this.atr[i_tmp] == 1)
							super.addDetail(ATR_HASHKEY_PROT, "Prot","7816-3", 1, ATR_HASH_DESCR_PROT);
						else
							super.addDetail(ATR_HASHKEY_PROT, "Prot","out of scope", 1, ATR_HASH_DESCR_PROT);
						//Default protocol specification
						if(this.atr[i_tmp+1] == 1)
							super.addDetail(ATR_HASHKEY_DEFPROT, "Def.Prot","7816-3", 1, ATR_HASH_DESCR_DEFPROT);
						else
							super.addDetail(ATR_HASHKEY_DEFPROT, "Def.Prot","out of scope", 1, ATR_HASH_DESCR_DEFPROT);
					}
					i_tmp += b_tmp;
					break;
				case (byte)0xba: //Supported APDU types
					i_tmp ++;
					b_tmp = this.atr[i_tmp];
					i_tmp ++;
					if(b_tmp>=1)
					{
						// Only the first value byte is read: 0 means short APDUs only, any other
						// value adds extended ones.
						if(this.atr[i_tmp] == 0)
							super.addDetail(ATR_HASHKEY_APDU, "APDU Type","Short APDUs", 1, ATR_HASH_DESCR_APDU);
						else
							super.addDetail(ATR_HASHKEY_APDU, "APDU Type","Short + Ext. APDUs", 1, ATR_HASH_DESCR_APDU);
					} // if b_tmp>=1
					i_tmp+= b_tmp;
					break;
				case (byte)0xbb: //Historical characters
					i_tmp ++;
					b_tmp = this.atr[i_tmp];
					i_tmp ++;
					//Store Historical Characters
					if(b_tmp>0)
					{
						byte[] hist_char;
						hist_char=new byte[b_tmp];
						System.arraycopy(atr,i_tmp,hist_char,0,b_tmp);
						// The copy also becomes the inherited histChars, so callers get the raw
						// bytes as well as the UTF-8 text.
						histChars=hist_char;
						try
						{
							super.addDetail(ATR_HASHKEY_HISTCHARS, "Hist", new String(hist_char, "UTF-8"), 1, ATR_HASH_DESCR_HISTCHARS);
						}
						catch(UnsupportedEncodingException e)
						{
							// Every Java platform must support UTF-8, so this branch is not
							// expected; it only rethrows the checked exception as JCException.
							throw new JCException(-8, null,e.getMessage());
						}
					}
					i_tmp += b_tmp;
					break;
				case (byte)0xbc: //ID- Characters
					i_tmp ++;
					b_tmp = this.atr[i_tmp];
					i_tmp ++;
					//ID characters
					if(b_tmp>0)
					{
						// Decoded like the historical characters, but these bytes feed only the
						// detail text and are not kept.
						byte[] hist_char;
						hist_char=new byte[b_tmp];
						System.arraycopy(atr,i_tmp,hist_char,0,b_tmp);
						try
						{
							super.addDetail(ATR_HASHKEY_IDCHARS, "ID", new String(hist_char, "UTF-8"), 1, ATR_HASH_DESCR_IDCHARS);
						}
						catch(UnsupportedEncodingException e)
						{
							throw new JCException(-8, null,e.getMessage());
						}
					}
					i_tmp += b_tmp;
					break;
				default:
					// Decoding continues past an unknown tag; its length already passed the bounds
					// test, so the skip stays inside the array.
					this.atrStatus = 4;
					i_tmp++;
					b_tmp = this.atr[i_tmp];
					i_tmp++;
					i_tmp+= b_tmp;
			}
		}
	}

	//Gets type
	public String getType()
	{
		return new String("ATR");
	}
}
