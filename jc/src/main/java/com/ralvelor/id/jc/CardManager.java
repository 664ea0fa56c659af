/*
 * Drives the card's issuer security domain: selecting it and parsing its FCI, setting or changing
 * the global CVM and PIN, and reading GET STATUS lists of applets, security domains and load
 * files. select() and selectCMWithoutAid() call the superclass selection, clear cached lists
 * through flush(), then fill cardProdLifeCycle, sdmData, fciDiscretionaryData, maxBlockLen and
 * sometimes aid from the response. Each GET STATUS method handles a 0x6310 status the same way: it
 * resends with P2 bit 0x01 set and joins each new chunk onto the data already read, dropping the
 * old status word, until the joined buffer ends in 0x9000. Parsed lists are cached in applets,
 * domains and loadFiles, and a later call with getNewBunch false reads them back without talking
 * to the card.
 */
package com.ralvelor.id.jc;

import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.JCShellPlugin;
import com.ralvelor.id.jc.tools.Util;

/**
 *    Card Manager (ISD) class
 *
 */
public class CardManager extends SecurityDomain
{
    /**
     * Life-cycle codes for the card and the ISD; NOT_AVAILABLE is the isdState value until
     * update() has read it from the card.
     */
    public final static int NOT_AVAILABLE=-1, OP_READY=1,
        INITIALIZED=7, SECURED=0x0F, CM_LOCKED=0x7F,           // card state
        TERMINATED=255;
    /**
     * Option codes for the methods below: cvmUpdate accepts only the CVM_FORMAT range 1 to 3,
     * cvmBlockUnblock accepts only CVM_BLOCK or CVM_UNBLOCK, and getApplets and getLoadFiles test
     * their mode against GET_APPLETS, GET_SECURITY_DOMAINS and GET_ALL.
     */
    public final static int CVM_FORMAT_HEX=1, CVM_FORMAT_ASCII=2, CVM_FORMAT_BCD=3,// CVM formats
        CVM_BLOCK=0x80, CVM_UNBLOCK=0x00,                       // CVM flags
        GET_APPLETS=1, GET_SECURITY_DOMAINS=2, GET_ALL=3,       // GetStatus mode values
        AVAIL_STATE_CL=1, PRIORITY_APP_SELECT=2, COMM_INTF=4,   // GetCINFO mode values
        REMAINING_RESP_DATA=0x80, //GetCINFO DGI 1000 available
        ACTIVATED = 0x01, DEACTIVATED = 0x00, NON_ACTIVATABLE = 0x80,           // Activation status
        GROUP_ACTIVATED = 0x87, GROUP_DEACTIVATED = 0x85,
        INDIVIDUAL_ACTIVATED = 0x8B, INDIVIDUAL_DEACTIVATED = 0x89,
        COMM_INTF_ON = 0x80, COMM_INTF_OFF = 0x00,
        PRIORITY_HIGH = 0x01, PRIORITY_LOW = 0x81, PRIORITY_VOLATILE = 0x02, RESET_VOLATILE = 0x82;// priority
        
    /**
     * Hex-string forms of the 0x81 and 0x82 long-form length prefixes that readBerLength
     * recognises as raw bytes.
     */
    public final static String TWO_BYTES_LENGTH_START="81", THREE_BYTES_LENGTH_START="82";
    public final static byte[] daid={(byte)0xA0,(byte)0,(byte)0,(byte)0,(byte)3, (byte)0,(byte)0,(byte)0},
        gp22_daid={(byte)0xA0,(byte)0,(byte)0,(byte)1,(byte)0x51, (byte)0,(byte)0,(byte)0};
    
    /**
     * Stays 240 until a select finds a 9F65 element in the FCI; both select paths then raise any
     * value below 32 to 32.
     */
    int maxBlockLen= 240;

    /**
     * The first three are set only by FCI parsing during a select and isdAID only by update(), so
     * each stays null until that step has run and found its element.
     */
    byte[] cardProdLifeCycle, fciDiscretionaryData, sdmData, isdAID;
    /**
     * Holds the raw life-cycle byte from update(); until then it reads NOT_AVAILABLE.
     */
    int isdState= NOT_AVAILABLE;
        
    @Override
    public int getPrivilegesByteOne() {
        // Throws on every call with code -8, even though update() fills privs_byte1.
        throw new JCException(-8, null, "Function not supported.");
    }
    
    /**
     * Create a CardManager instance with the applet state provided.
     * @param card card object to use
     */
    public CardManager(JCard card, byte[] aid, int offset, int aidLength, byte state) 
    {
        super(card, aid, offset, aidLength);
        // The mask keeps the state byte unsigned, so (byte)0xFF is stored as 255, matching
        // TERMINATED, not as -1.
        this.state=state & 0xFF;
    }
    /**
     * Create a CardManager instance using the App AID provided.
     * @param card card object to use
     * @param aid Card Manager AID 
     */
    public CardManager(JCard card, byte[] aid, int offset, int aidLength) {
        super(card, aid, offset, aidLength);
    }
    /**
     * Create a CardManager instance using the App AID provided.
     * @param card card object to use
     * @param aid Card Manager AID 
     */
    public CardManager(JCard card, byte[] aid) {
        super(card, aid, 0, aid.length);
    }
    /**
     * Create a CardManager instance using the App AID provided.
     * @param a applet to share properties
     */
    public CardManager(JCApplet a) {
        // Reuses the other applet's card and its whole AID, so both objects address the same
        // application.
        super(a.getCard(), a.getAID(), 0, a.getAID().length);
    }
    public CardManager() {
		super();
    }
    
    /**
     * Get maximum TPDU (Transport Protocol Data Unit) length in bytes
     * @return maximum TPDU length
     */
    public int getMaxBlockLen() {
        return maxBlockLen;
    }
    
    /**
     * Set maximum TPDU (Transport Protocol Data Unit) length in bytes
     */
    public void setMaxBlockLen(int maxBlockLen) {
        // No lower bound is applied here; only the select paths clamp to 32, and a later select
        // may overwrite this value from the FCI.
        this.maxBlockLen = maxBlockLen;
    }

    /**
     * Select Card Manager app and parse its FCI
     */
    @Override
    public byte[] select() {
        byte[] fci = super.select();
        // Clears the cached applet, domain and load-file lists so that lists read under an earlier
        // selection are not returned.
        flush();
        
        // parse FCI
        try {
           // The fixed-layout parser runs first; any JCException it throws sends control to the
           // TLV fallback below.
           parseSelectFci(fci);
		}
		catch (JCException em) {
			// fall back to TLV parsing for a known Card Manager AID
			try {
				// The TLV fallback is used only when the current aid equals this one hard-coded
				// AID; for any other AID the FCI is rejected.
				byte[] cm = Util.hexStringToByteArray("A0000005591010ffffffff8900000100");
				if (JCUtil.cmp(aid, cm) != 0){
					throw new JCException(-4, fci, "Invalid Card Manager FCI");
				}
				// The boolean result is not checked; only exceptions thrown inside parseFciTlv
				// stop the select.
				parseFciTlv(fci);
			}
			catch (JCException e) {
				throw e;
			}
		}
        // A card that reports 9F65 = 0x10 (16 bytes) ends up with maxBlockLen 32.
        if(maxBlockLen<32) maxBlockLen = 32; // min block length
        return fci;
    }
    
	/**
	 * Parse the SELECT FCI as TLV data.
	 * @return	true, if OK, false otherwise
	 */
	private boolean parseFciTlv(byte[] fci) {
		// The response is laid out as 6F, a one-byte length, the body and a two-byte status word,
		// so the length byte must equal fci.length - 4; a 24-byte response needs fci[1] = 20.
		if (fci[0] != 0x6F || (fci[1] & 0xff) != fci.length - 4) 
			throw new JCException(-4, fci, "Invalid Card Manager FCI");
		
		// Copies only the template body, leaving out the 6F header and the trailing status word,
		// so the TLV parser never sees them.
		byte[] fciBody = new byte[fci.length-4];
		System.arraycopy(fci,2,fciBody,0,fciBody.length);
		TlvParser parser = new TlvParser(fciBody);

		while (parser.hasNextTag()){
			byte[] tag = parser.getNextTagByte();
			// Only tags 84, E0 and A5 may appear at the top level; any other tag makes the FCI
			// invalid.
			switch(tag[0]) {
			case (byte) 0x84:
				int aidLen = parser.getTagValueLength(tag);
				// An AID outside 5..16 bytes prints an error and returns false instead of
				// throwing, leaving aid unchanged.
				if (aidLen < 5 || aidLen > 16) {
					JCShell.error("ERROR: Invalid AID length : length = " + aidLen);
					return false;
				}
				// Replaces the object's AID with the one the card reports.
				aid = parser.getNextTagValue(tag);
				break;
			case (byte) 0xE0:
				// The E0 value is read and dropped so the parser moves past it.
				parser.getNextTagValue(tag);
				break;
			case (byte) 0xA5:
				TlvParser tmpParser = new TlvParser(parser.getNextTagValue(tag));
				while (tmpParser.hasNextTag()){
					byte[] subTag = tmpParser.getNextTagByte();
					// The A5 contents are parsed by a second parser and dispatched on the first
					// tag byte, masked to 0..255.
					switch (subTag[0] & 0xff){
					case 0x00:
						// A leading 00 byte is read as a two-byte tag whose second byte must be
						// 73; its value is then stored as security domain management data, like
						// the plain 73 case.
						subTag = tmpParser.getNextTwoByteTag();
						if (subTag[1] != 0x73)
							throw new JCException(-4, fci, "Invalid Card Manager FCI");
						sdmData = new byte[tmpParser.getTagValueLength(subTag)];
						System.arraycopy(tmpParser.getNextTagValue(subTag), 0, sdmData, 0, sdmData.length);
						break;
					case 0x73:
						sdmData = new byte[tmpParser.getTagValueLength(subTag)];
						System.arraycopy(tmpParser.getNextTagValue(subTag), 0, sdmData, 0, sdmData.length);
						break;
					case 0x9F:
						subTag = tmpParser.getNextTwoByteTag();
						// 9F6E must hold exactly 6 bytes and 9F65 exactly 1; any other 9Fxx tag
						// inside A5 rejects the whole FCI.
						if (subTag[1] == 0x6E) {
							if (tmpParser.getTagValueLength(subTag) != 6) 			
								throw new JCException(-4, fci, "Invalid Card Manager FCI");
							cardProdLifeCycle = new byte[tmpParser.getTagValueLength(subTag)];
							System.arraycopy(tmpParser.getNextTagValue(subTag), 0, cardProdLifeCycle, 0, cardProdLifeCycle.length);
						}
						else if (subTag[1] == 0x65) {
							if (tmpParser.getTagValueLength(subTag) != 1)
								throw new JCException(-4, fci, "Invalid Card Manager FCI");
							// The byte is read unsigned, so 0xF0 gives 240 rather than -16.
							maxBlockLen = tmpParser.getNextTagValue(subTag)[0] & 0xff;
						}
						else {
							throw new JCException(-4, fci, "Invalid Card Manager FCI");
						}
						break;
					case 0xBF:
						subTag = tmpParser.getNextTwoByteTag();
						if (subTag[1] == 0x0C) {
							// BF0C is the only BFxx tag accepted; its value is kept as FCI
							// discretionary data.
							fciDiscretionaryData = new byte[tmpParser.getTagValueLength(subTag) & 0xff];
							System.arraycopy(tmpParser.getNextTagValue(subTag), 0, fciDiscretionaryData, 0, fciDiscretionaryData.length);
						}
						else {
							throw new JCException(-4, fci, "Invalid Card Manager FCI");
						}
						break;
					// Any other sub-tag inside A5 is accepted but not stored.
					default:                    
						break;
					}
				}
				break;
        
			default:
				throw new JCException(-4, fci, "Invalid Card Manager FCI");
			}
		}
		return true;
	}
	
    
    /**
     * Parse select response into data structures 
     */
    private boolean parseSelectFci(byte[] fci) {
        // Parses the FCI at fixed offsets rather than through a TLV parser, so every element
        // length is one byte.
        int index=0, dataLen;
        
        // Worked layout: with an 8-byte aid and 20 bytes inside A5 the response is 6F 20, 84 08
        // and the AID, A5 14 and its contents, then SW1 SW2 = 36 bytes; 8 + 8 + 20 = 36 and fci[1]
        // = 32 = 36 - 4. Only the first aid.length bytes of the reported AID are compared, so a
        // longer AID that starts with the current one passes.
        if(fci[0]!=0x6F || (fci[1]&0xff)!=fci.length-4 || 
                fci[2]!=(byte)0x84 || ((dataLen=fci[3]&0xff)<aid.length ||  
                            JCUtil.cmp(fci, 4, aid, 0, aid.length)!=0 || (fci[4+dataLen]&0xff)!=0xa5
                            || 8+dataLen+(fci[5+dataLen]&0xff) != fci.length)
        ) {
            throw new JCException(-4, fci, "Invalid Card Manager FCI");
        }
        
        // index now points at the first byte inside the A5 template.
        index=6+dataLen;        
        // When the card reports a longer AID than the one used for SELECT, the full reported AID
        // replaces aid.
        if(dataLen!=aid.length) { aid = new byte[dataLen]; System.arraycopy(fci, 4, aid, 0, dataLen); }
        while(index<fci.length-4) {
            switch(fci[index]&0xff) {
            case 0x9F:
                // 9F 6E 06 plus six value bytes is nine bytes, hence index += 9; 9F 65 01 plus one
                // byte is four.
                if(fci[index+1]==(byte)0x6E && fci[index+2]==(byte)0x06) {//Card Production Life Cycle
                    cardProdLifeCycle = new byte[6];
                    System.arraycopy(fci, index+3, cardProdLifeCycle, 0, 6);
                    index+=9; break;
                } else if(fci[index+1]==(byte)0x65  && fci[index+2]==(byte)0x01) {//max block length
                    maxBlockLen = (fci[index+3]&0xff);
                    index+=4; break; 
                }
                // Any other 9F tag ends parsing early with success; elements after it are left
                // unread.
                return true;
            case 0x66:
                // Steps over only the 66 tag and its length byte, so the elements nested inside 66
                // are read by this same loop.
                index+=2; break;
            case 0x73: //security domain mng data
                // The 73 element has a one-byte length at index+1, and its value is copied whole
                // into sdmData.
                sdmData = new byte[fci[index+1]&0xff];
                System.arraycopy(fci, index+2, sdmData, 0, sdmData.length);
                index+=2+sdmData.length;
                break;
            case 0xBF:
                // The BF0C length is the single byte at index+2, so the value starts at index+3.
                if(fci[index+1]==0x0C) {
                    dataLen = fci[index+2]&0xff;
                    fciDiscretionaryData = new byte[dataLen]; 
                    System.arraycopy(fci, index+3, fciDiscretionaryData, 0, dataLen);
                    index+=3+dataLen;
                    break;
                }
                return true;
            case 0:
                // A 00 73 sequence steps over three bytes; 00 followed by anything else ends
                // parsing with success.
                if((fci[index+1]&0xff)==0x73) {
                    index+=3;
                    break;
                }
                return true;
            default:
                // An unknown leading byte makes the FCI invalid, which in select() triggers the
                // TLV fallback check.
                throw new JCException(-4, fci, "Invalid Card Manager FCI tag");
            }
        }
        
        return true;
    }
    
    /**
     * Select Card Manager app at start up, without aid
     */
    @Override
    public byte[] selectCMWithoutAid() {
        int index=0, dataLen;
        // Same parsing as parseSelectFci, but the AID is taken from the card's answer because none
        // was used in the SELECT.
        byte[] fci=super.selectCMWithoutAid();
        flush();
        
        // When the header is well formed, aid is first replaced by the reported AID, so the prefix
        // comparison below checks the FCI against itself and the AID can never mismatch.
        if(fci[0]==0x6F && (fci[1]&0xff)==fci.length-4 && fci[2]==(byte)0x84) {
            aid = new byte[fci[3]&0xff];            
            System.arraycopy(fci, 4, aid=new byte[fci[3]&0xff], 0, fci[3]&0xff);
        }
        
        if(fci[0]!=0x6F || (fci[1]&0xff)!=fci.length-4 || 
                fci[2]!=(byte)0x84 || ((dataLen=fci[3]&0xff)<aid.length ||  
                            JCUtil.cmp(fci, 4, aid, 0, aid.length)!=0 || (fci[4+dataLen]&0xff)!=0xa5
                            || 8+dataLen+(fci[5+dataLen]&0xff) != fci.length)
        ) {
            // A bare two-byte status starting with 0x6C or 0x61 is returned unchanged instead of
            // being rejected, so the caller can act on it.
            if(fci.length==2 && (fci[0]==0x6C || fci[0]==0x61)) return fci;
            else throw new JCException(-4, fci, "Invalid Card Manager FCI");
        }
        
        index=6+dataLen;        
        if(dataLen!=aid.length) { aid = new byte[dataLen]; System.arraycopy(fci, 4, aid, 0, dataLen); }
// The label lets unknown elements leave the loop with break parse instead of return, so the
// minimum block length at the end is still applied.
parse:
        while(index<fci.length-4) {
            switch(fci[index]&0xff) {
            case 0x9F:
                if(fci[index+1]==(byte)0x6E && fci[index+2]==(byte)0x06) {//Card Production Life Cycle
                    cardProdLifeCycle = new byte[6];
                    System.arraycopy(fci, index+3, cardProdLifeCycle, 0, 6);
                    index+=9; break;
                } else if(fci[index+1]==(byte)0x65  && fci[index+2]==(byte)0x01) {//max block length
                    maxBlockLen = (fci[index+3]&0xff);
                    index+=4; break; 
                }
                // An unrecognised 9F tag stops parsing; fields already read are kept.
                break parse;
            case 0x66:
                index+=2; break;
            case 0x73: //security domain mng data
                sdmData = new byte[fci[index+1]&0xff];
                System.arraycopy(fci, index+2, sdmData, 0, sdmData.length);
                index+=2+sdmData.length;
                break;
            case 0xBF:
                if(fci[index+1]==0x0C) {
                    dataLen = fci[index+2]&0xff;
                    fciDiscretionaryData = new byte[dataLen]; 
                    System.arraycopy(fci, index+3, fciDiscretionaryData, 0, dataLen);
                    index+=3+dataLen;
                    break;
                }
                break parse;
            case 0:
                if((fci[index+1]&0xff)!=0x73) break parse;
                index+=3;
                break;
            default:
                throw new JCException(-4, fci, "Invalid Card Manager FCI tag");
            }
        }
        
        if(maxBlockLen<32) maxBlockLen = 32; // min block length
        return fci;
    }

    /**
     * GP20: Set/Reset Global CVM Block Mode (block or unblock)
     * 80 24 02 <op_type>
     * @param(op_type) operation to perform: CVM_BLOCK = 0x80 or CVM_UNBLOCK = 0x00
     */
    public void cvmBlockUnblock(int op_type) {
        // Only the two defined operation types are sent; anything else fails before any APDU is
        // built.
        if(op_type!=CVM_BLOCK && op_type!=CVM_UNBLOCK) 
            throw new JCException(-3, null, "Invalid operation type.");
        setHeader(0x80, 0x24, 0x02, op_type);
        // check9000 is given the card response, so any status other than 9000 is reported as a
        // failure.
        JCUtil.check9000(sendAPDU(-1, -1));
    }
    
    /**
     * GP20: Update global CVM. If tryLimit < 0 no try limit specified
     * 80 24 01 <flags> <pin_format><pin_length><paddedCVM>
     */
    public void cvmUpdate(byte[] pin, int pin_offset, int pin_length, int pin_format, int tryLimit) {
        int pinControl = 0; int lc = -1;
        
        // The try limit has to fit the low nibble of P2, so 15 is the maximum.
        if(tryLimit>0xf) throw new JCException(-3, null, "PIN try limit must be <= 15");
        
        // A negative tryLimit leaves bit 0x80 clear; tryLimit 3 gives 0x83, and with a PIN present
        // P2 becomes 0xC3.
        if(tryLimit>=0) pinControl = 0x80 | tryLimit;
        if(pin != null) {
            if(pin_length<4 || pin_length>12) 
                throw new JCException(-3, null, "Invalid PIN length");
            if(pin_format<CVM_FORMAT_HEX || pin_format>CVM_FORMAT_BCD) 
                throw new JCException(-3, null, "Invalid PIN format");
            pinControl = pinControl | 0x40;
            // The 16-byte CVM block starts as all 0xFF, so every byte that the format and PIN do
            // not overwrite stays 0xFF padding.
            JCUtil.arrayFill(apdu, 5, 16, (byte)0xFF);
            apdu[6] = (byte)pin_length;
            // The block holds the format at apdu[5], the digit count at apdu[6] and the PIN from
            // apdu[7].
            apdu[5] = (byte)pin_format;
            
            // BCD packs two digits per byte rounding up, so 5 digits take (5+1)/2 = 3 bytes and 6
            // digits take 3 bytes.
            if(pin_format == CVM_FORMAT_BCD) pin_length = (pin_length + (pin_length&1))/2;
            System.arraycopy(pin, pin_offset, apdu, 7, pin_length);
            // With an odd digit count the unused low nibble of the last PIN byte is set to F: 5
            // digits fill apdu[7..9] and apdu[9] is ORed with 0x0F.
            if(pin_format == CVM_FORMAT_BCD && (apdu[6]&1)!=0) apdu[6+pin_length] |= 0x0F;	// padding
            // The data field is always the full 16-byte block whenever a PIN is given.
            lc = 16;
            
            // encrypt with DEK session key
            if(this.K_dek == null) throw new JCException(-7, null, "No DEK session key. SCP 02 session required.");
            try {
                // Encrypts the 16-byte block in CBC mode with an 8-byte zeroed vector and writes
                // the result back over the plaintext.
                System.arraycopy(desCrypto.encrypt(K_dek, Util.arraySlice(apdu, 5, 16), "CBC", new byte[8]),0,apdu,5,16);
            } catch (Exception em) {
                throw new JCException(-8, null, "Failed to perform CBC encryption.");
            }					
        }
        
        // send APDU to update cvm
        setHeader(0x80, 0x24, 0x01, pinControl);
        // Without a PIN lc stays -1 and only the try-limit bits in P2 reach the card.
        JCUtil.check9000(sendAPDU(lc, 0));
    }
        
    /**
     * GP20: Change or Unblock Global PIN
     * 80 24 00 <pinRef> <encrypted PIN>
     * @param pinRef: PIN reference (P2)
     * @param(pin) PIN digits to be encoded and encrypted
     */
    //----------------------------------------------------------------------------------------
    public void changeUnblockPIN(int pinRef, byte[] pin, StringData expected, ArgList gArgs){
        // Builds a PIN block of a control byte plus BCD digits padded with 0xFF to a multiple of 8
        // bytes, encrypts it and sends it with P2 = pinRef.
        byte ref=0; int encLen = -1;
        if(pin != null) {
            ref = (byte) pinRef; int pin_len = pin.length;
            // enc_len is the number of bytes for the BCD digits: 4 digits give 2, 5 digits give 3.
            int enc_len = (pin_len%2==0)?(pin_len/2):(1 + pin_len/2);
            // Rounds up to the next multiple of 8 and always adds at least one byte: enc_len 2 or
            // 7 gives 8, and enc_len 8 gives 16.
            encLen = enc_len+(8-(enc_len%8));
            // The control byte puts 2 in the high nibble and the digit count in the low nibble: 6
            // digits give 0x26.
            apdu[5] = (byte)(0x20 | pin_len);
            // Fills every byte after the control byte with 0xFF so unused nibbles and the padding
            // read as F.
            for(int i=1; i<encLen; i++) apdu[5+i] = (byte)0xFF;
            for(int i=0; i<pin_len; i++) {
                if(pin[i] < '0' || pin[i]>'9') 
                    throw new JCException(-3, null, "Invalid PIN value (digits 0-9)");
                // Even positions set the high nibble with F below and odd positions replace that
                // F: "123" gives apdu[6] = 0x12 and apdu[7] = 0x3F.
                if(i%2==0) apdu[5+(i/2)+1] = (byte)(((pin[i]-'0')<<4) | 0x0f);
                else apdu[5+(i/2)+1] = (byte)((apdu[5+(i/2)+1]&0xf0) | (pin[i]-'0'));
            }
            
            // encrypt using Kkek if available, otherwise the DEK session key
            if(Kkek == null && K_dek == null)  throw new JCException(-7, 
                null, "No key encryption key. Session established ?");
            try {
                byte[] enc = null;
                // Kkek takes priority over the session DEK; a key of type 0x82 is used in CBC with
                // a zeroed array of encLen bytes, other types in ECB.
                if (Kkek != null) {
                    enc = desCrypto.encrypt(Kkek.getMaterial(), Util.arraySlice(apdu, 5, encLen), 
                        (Kkek.getKeyType() == 0x82 ? "CBC" : "ECB"), new byte[encLen]);
                }
                else {
                    // Without Kkek the session DEK is used in ECB with no vector.
                    enc = desCrypto.encrypt(K_dek, Util.arraySlice(apdu, 5, encLen), "ECB", null);
                }
                System.arraycopy(enc, 0, apdu, 5, encLen);
            } catch(Exception e) {
                throw new JCException(-8, null, "Failed to encrypt PIN");
            }
        }
               
        // With no PIN, P2 is 0 and no data field is sent.
        setHeader(0x80, 0x24, 0x00, ref);
        byte[] refResp = sendAPDU(encLen, -1);
        // The response is checked against the expected value only when shell arguments are given;
        // otherwise it is not examined.
        if(gArgs != null && gArgs.numberOfArgs() > 0)
			JCShellPlugin.checkExpectedResult(gArgs, expected, refResp);
    }
        
    @Override
    public void flush() {
        // Besides the superclass state, drops the three cached lists so the next getApplets or
        // getLoadFiles with getNewBunch false returns null.
        super.flush();
        applets = null;
        domains = null;
        loadFiles = null;
    }
    
    /**
     * GP22: retrieve OS info tag 9F7F
     * @return OS parameters array
     */
    //----------------------------------------------------------------------------------------
    public int[] getOSInfo(){
        int[] osi = new int[3];
        // Reads the 9F7F data object and takes three two-byte values at offsets 7, 9 and 11
        // through JCUtil.getMSBF.
        byte[] data = getData(0x9F, 0x7F);
        osi[0] = JCUtil.getMSBF(data, 7, 2); // OS ID
        osi[1] = JCUtil.getMSBF(data, 9, 2); // OS release date
        osi[2] = JCUtil.getMSBF(data, 11, 2); // OS release level
        return osi;
    }

    /**
     * GP22: retrieve Platform Identifier Info tag DE10
     * @return PlatformIdentifier byte array
     */
    //----------------------------------------------------------------------------------------
    public byte[] getPlatformIdentifierInfo(){
        // Returns the raw DE10 data object exactly as getData delivers it.
        return getData(0xDE, 0x10);
    }
    
    /**
     * Cache of the last load-file list, returned as-is when getNewBunch is false and cleared by
     * flush().
     */
    LoadFile [] loadFiles;
    
    /**
     * Retrieve list of Load Files data summary (Get Status)
     * @param mode: kind of data to query (see constants in OPCard)
     * @param getNewBunch: retrieve data (true) or simply read a locally cached list of load files
     * @return list of Load Files read from card 
     */
    //----------------------------------------------------------------------------------------
    public LoadFile[] getLoadFiles(int mode, boolean getNewBunch) {
        // p1 0x10 asks for load files with their modules; p1 0x20 is the load-files-only fallback.
        byte[] bunchOfApplets = null, tmpResp; int soFar = 0, p1 = 0x10, p2 = 0;
        
        // GET_ALL is reduced to GET_SECURITY_DOMAINS (2), so P2 is 0x00, 0x01 or 0x02 before the
        // more-data bit is added.
        if(mode == GET_SECURITY_DOMAINS || mode == GET_ALL) mode = GET_SECURITY_DOMAINS; 
            
        if(getNewBunch) {
            // Scratch arrays hold at most 100 load files and 100 module AIDs per load file before
            // being trimmed.
            LoadFile[] readLoadFiles = new LoadFile[100]; 
            byte[][] aidList = new byte[100][];
            
            // send get status command
while_getload:
            while (true) {
                try{
                    bunchOfApplets = getStatus((byte)p1, (byte)(p2|mode), null, 0, 0);
                }
                catch(JCException e) {
                    // A 0x6310 status carries partial data in e.apdu, and the loop keeps asking
                    // for the rest with P2 bit 0x01 set.
                    if(e.errorCode == 0x6310) {
                        bunchOfApplets = e.apdu;
                        
                        // try to retrieve all remaining bytes
                        do {
                            try{
                                tmpResp = getStatus((byte)p1, (byte)((p2|mode)|0x01), null, 0, 0);
                            } catch (JCException jce) {
                                // Stops on any other status, or when the new chunk equals the tail
                                // already collected, so a repeated block is not appended again.
                                if(jce.errorCode!=0x6310 || bunchOfApplets.length>=jce.apdu.length && JCUtil.cmp(bunchOfApplets, bunchOfApplets.length-jce.apdu.length, jce.apdu, 0, jce.apdu.length)==0)
                                    break;
                                tmpResp = jce.apdu;
                            }
                            
                            // Joins chunks by dropping the previous status word: a 100-byte first
                            // answer and a 50-byte second give 98 + 50 = 148 bytes, ending with
                            // the latest status.
                            byte[] bunch = new byte[bunchOfApplets.length-2+tmpResp.length];
                            System.arraycopy(bunchOfApplets, 0, bunch, 0, bunchOfApplets.length-2);
                            System.arraycopy(tmpResp, 0, bunch, bunchOfApplets.length-2, tmpResp.length);
                            bunchOfApplets = bunch;
                        } while(JCUtil.getStatus(bunchOfApplets)!=0x9000);
                    }
                    else if(e.errorCode == 0x6A88) { 
                        // Status 0x6A88 means no data was found; the cache is cleared and null
                        // returned.
                        loadFiles = null; return null; 
                    }
                    else if (e.errorCode == -5) throw e;
                    else if(p1 == 0x10) {
                        // Any other error with p1 0x10 retries once with p1 0x20; an error with p1
                        // 0x20, or code -5 at any time, is rethrown.
                        p1 = 0x20; continue while_getload;
                    }
                    else throw e;
                }
                
                // parse load files
                soFar = 0; int num_files = 0, num_mod;
                // Parses until soFar reaches the trailing two-byte status word.
                if(p1 == 0x20) while(soFar<bunchOfApplets.length-2) { // load files only
                    // Legacy entries are an AID length byte, the AID, a life-cycle byte and one
                    // more byte, so each takes 3 + length bytes.
                    if(mode == 0) { // legacy response format
                        if((bunchOfApplets[soFar] < 5) || 
                            (bunchOfApplets[soFar] > 16)) 
                            throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
                        readLoadFiles[num_files] = new LoadFile(card, bunchOfApplets, soFar+1, bunchOfApplets[soFar], bunchOfApplets[soFar+1+bunchOfApplets[soFar]]);
                        soFar+=3+bunchOfApplets[soFar];
                    } else {
                        // Tagged entries must be E3 len, 4F with a 5..16 byte AID, then 9F70 with
                        // a length byte of 1 or 2.
                        if(bunchOfApplets[soFar] != (byte)0xE3   || 
                              bunchOfApplets[soFar+2] != (byte)0x4F ||
                              (bunchOfApplets[soFar+3] < 5 || bunchOfApplets[soFar+3] > 16) ||
                              bunchOfApplets[soFar+4+bunchOfApplets[soFar+3]] != (byte)0x9F ||
                              bunchOfApplets[soFar+5+bunchOfApplets[soFar+3]] != (byte)0x70 ||
                              (bunchOfApplets[soFar+6+bunchOfApplets[soFar+3]] != 1 &&
                                  bunchOfApplets[soFar+6+bunchOfApplets[soFar+3]] != 2)
                              )
                            throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
                        // The AID starts at soFar+4 and the life-cycle value sits at soFar+7+AID
                        // length.
                        readLoadFiles[num_files] = new LoadFile(card, bunchOfApplets, soFar+4, bunchOfApplets[soFar+3], bunchOfApplets[soFar+7+bunchOfApplets[soFar+3]]);
                        // Steps over the whole E3 element using its one-byte length, so nested
                        // tags after the life cycle are skipped.
                        soFar+=2+(bunchOfApplets[soFar+1]&0xff);
                    }
                    num_files++;
                }
                else while(soFar<bunchOfApplets.length-2) // load files and modules
                { 
                    // Legacy entries with modules add a module count byte and then length-prefixed
                    // module AIDs after the 3 + length bytes.
                    if(mode == 0) { // legacy response format
                        if((bunchOfApplets[soFar] < 5) || 
                            (bunchOfApplets[soFar] > 16)) 
                            throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
                        readLoadFiles[num_files] = new LoadFile(card, bunchOfApplets, soFar+1, bunchOfApplets[soFar], bunchOfApplets[soFar+1+bunchOfApplets[soFar]]);
                        soFar+=3+bunchOfApplets[soFar];
                        // Reads the module count unsigned and moves past it.
                        num_mod = bunchOfApplets[soFar++]&0xff; // no modules
                        for(int m=0; m<num_mod; m++) { // for each load file parse modules
                            if((bunchOfApplets[soFar] < 5) || 
                                            (bunchOfApplets[soFar] > 16))
                                throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
                                // Each module AID must be 5..16 bytes and is copied into the
                                // scratch list.
                                aidList[m] = new byte[bunchOfApplets[soFar]];
                                System.arraycopy(bunchOfApplets, soFar+1, aidList[m], 0, bunchOfApplets[soFar]);
                                soFar+=1+bunchOfApplets[soFar]; 
                        }
                        byte[][] s_aidList = new byte[num_mod][];
                        System.arraycopy(aidList, 0, s_aidList, 0, num_mod);
                        // Attaches a trimmed copy of the module list and only then advances
                        // num_files.
                        readLoadFiles[num_files++].setModules(s_aidList);
                    }
                    else if (bunchOfApplets[soFar] == (byte)0xE3)   {                                                                   // tag E3: one cap file
                        // The E3 length may use the 0x81 or 0x82 long forms here, unlike the
                        // load-files-only branch.
                        int b_len = readBerLength(soFar+1, bunchOfApplets);
                        // The size of the length field is derived from the decoded value, so a
                        // 200-byte E3 is taken to use two length bytes (81 C8).
                        int tlv_b_len = berLengthSize(b_len);
                        
                        if(bunchOfApplets[soFar+tlv_b_len+1] != 0x4F                                                                   // tag 4F
                            || (bunchOfApplets[soFar+tlv_b_len+2] < 5 || bunchOfApplets[soFar+tlv_b_len+2] > 16)
                            || bunchOfApplets[soFar + 3 + tlv_b_len + bunchOfApplets[soFar+tlv_b_len+2]] != (byte)0x9F                // tag 9F70 (life cycle)
                            || bunchOfApplets[soFar + 4 + tlv_b_len + bunchOfApplets[soFar+tlv_b_len+2]] != 0x70
                            || (bunchOfApplets[soFar + 5 + tlv_b_len + bunchOfApplets[soFar+tlv_b_len+2]] != 1 && bunchOfApplets[soFar + 5 + tlv_b_len + bunchOfApplets[soFar+tlv_b_len+2]] != 2) // installed or selectable
                           ) throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
                        
                        // Offsets shift by the length-field size: the AID starts at
                        // soFar+tlv_b_len+3.
                        readLoadFiles[num_files] = new LoadFile(card, bunchOfApplets, soFar+tlv_b_len+3, bunchOfApplets[soFar+tlv_b_len+2], bunchOfApplets[soFar+6+tlv_b_len+bunchOfApplets[soFar+tlv_b_len+2]]);
                        
                        // skip the remaining tags up to the module list
                        int mod_soFar = soFar+5+tlv_b_len+bunchOfApplets[soFar+tlv_b_len+2];
                        // mod_soFar lands on the 9F70 length byte, so adding that length plus one
                        // points at the first tag after the life-cycle value.
                        int mod_SoFar = mod_soFar+bunchOfApplets[mod_soFar]+1;
                        int limit = bunchOfApplets.length;
                        num_mod = 0;                    
                        int mod_len = 0;
                        do {
                            // Walks forward until the first 84 module tag or a CC tag; C5, CF, C4
                            // and CE have their one-byte lengths read so their values are stepped
                            // over.
                            if(bunchOfApplets[mod_SoFar] == (byte)0x84 || bunchOfApplets[mod_SoFar] == (byte)0xCC) break;
                            else if(bunchOfApplets[mod_SoFar] == (byte)0xC5 || bunchOfApplets[mod_SoFar] == (byte)0xCF || bunchOfApplets[mod_SoFar] == (byte)0xC4 || bunchOfApplets[mod_SoFar] == (byte)0xCE) mod_len = bunchOfApplets[++mod_SoFar];
                            mod_SoFar += mod_len + 1;
                        } while(mod_SoFar < limit);
                        // parse modules
                        while(mod_SoFar < soFar + 1 + tlv_b_len + b_len && bunchOfApplets[mod_SoFar] != (byte)0xCC) {
                            // Reads 84 module entries until the end of this E3 element or a CC
                            // tag; each must carry a 5..16 byte AID.
                            if(bunchOfApplets[mod_SoFar] != (byte)0x84 ||
                                (bunchOfApplets[mod_SoFar+1] < 5) || 
                                (bunchOfApplets[mod_SoFar+1] > 16))
                                throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
                            aidList[num_mod] = new byte[bunchOfApplets[mod_SoFar+1]];
                            System.arraycopy(bunchOfApplets, mod_SoFar+2, aidList[num_mod], 0, bunchOfApplets[mod_SoFar+1]);
                            num_mod++;
                            mod_SoFar += 2 + (bunchOfApplets[mod_SoFar+1] & 0xff);
                        }
                        // Moves to the next E3 element using the decoded BER length, not the
                        // module scan position.
                        soFar+=1+tlv_b_len+b_len;
                        
                        byte[][] s_aidList = new byte[num_mod][];
                        System.arraycopy(aidList, 0, s_aidList, 0, num_mod);
                        readLoadFiles[num_files++].setModules(s_aidList);
                    }
                    else throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
                }
                            
                // Keeps only the filled entries, so the cache length equals the number of load
                // files parsed.
                loadFiles = new LoadFile[num_files];
                System.arraycopy(readLoadFiles, 0, loadFiles, 0, num_files);
                break;
            }
        }
        return loadFiles;
    }
    
    /**
     * Decodes a BER length at data[i]: 81 C8 gives 200, 82 01 2C gives 300, and a single byte
     * below 0x80 is its own value.
     */
    private int readBerLength(int i, byte[] data) {
        int length = -1;
        switch(data[i]) {
            case (byte)0x81:
                length = Integer.parseInt(Util.byteArrayToHexString(data, i+1, 1),16);
                break;
            case (byte)0x82:
                length = Integer.parseInt(Util.byteArrayToHexString(data, i+1, 2),16);
                break;
            default:
                length = data[i] & 0xff;
        }
        return length;
    }
    
    /**
     * Returns how many bytes a BER length field takes for a given value: 100 gives 1, 200 gives 2,
     * 300 gives 3, and anything above 65535 gives 0.
     */
    private int berLengthSize(int dim) {
        if(dim < 128) return 1;
        else if(dim < 256 && dim >= 128) return 2;
        else if(dim <= 65535 && dim >= 256) return 3;
        else return 0;
    }

    OPApplet[] applets; SecurityDomain[] domains;
    /**
     * Retrieve list of applets and security domains
     * @param mode: kind of data to query (see constants in OPCard)
     * @param(p1) response format to query (see constants in OPCard)
     * @param getNewBunch: retrieve data (true) or simply read a locally cached list of applets
     * @return list of applets and security domains read from card 
     */
    //----------------------------------------------------------------------------------------
    public Object[] getApplets(int mode, int p1, boolean getNewBunch) {
        byte[] bunchOfApplets = null, tmpResp; 
        // p1 picks the response format parsed below; p2 carries the same value into GET STATUS,
        // with GET_ALL sent as GET_SECURITY_DOMAINS.
        int soFar=0, dat = 0, p2=p1; 
        int no_apple=0, no_sd=0;
        if(p1 == GET_SECURITY_DOMAINS || p1 == GET_ALL) p2 = GET_SECURITY_DOMAINS; 

        // mode picks which lists are returned; it does not change the command sent.
        if(mode!=GET_ALL&&mode!=GET_SECURITY_DOMAINS&&mode!=GET_APPLETS)
            throw new JCException(-3, null, "Invalid mode flag."); 
        
        if(getNewBunch) {
            try{
                // P1 0x40 asks for applications and security domains.
                bunchOfApplets = getStatus((byte)0x40, (byte)p2, null, 0, 0);
            }
            catch(JCException e) {
                if(e.errorCode == 0x6310) {
                    bunchOfApplets = e.apdu;
                    
                    // try to retrieve all remaining bytes
                    do {
                        try{
                            tmpResp = getStatus((byte)0x40, (byte)(p2|0x01), null, 0, 0);
                        } catch (JCException jce) {
                            if(jce.errorCode!=0x6310 || bunchOfApplets.length>=jce.apdu.length && JCUtil.cmp(bunchOfApplets, bunchOfApplets.length-jce.apdu.length, jce.apdu, 0, jce.apdu.length)==0)
                                break;
                            tmpResp = jce.apdu;
                        }
                        byte[] bunch = new byte[bunchOfApplets.length-2+tmpResp.length];
                        System.arraycopy(bunchOfApplets, 0, bunch, 0, bunchOfApplets.length-2);
                        System.arraycopy(tmpResp, 0, bunch, bunchOfApplets.length-2, tmpResp.length);
                        bunchOfApplets = bunch;
                    } while(JCUtil.getStatus(bunchOfApplets)!=0x9000);
                }
                else if(e.errorCode == 0x6A88) { applets = null; return null; }
                else throw e;
            }

            // count applets and security domains
            while(soFar<bunchOfApplets.length-2) {
                // The first pass only counts entries so the arrays can be made the exact size.
                // Legacy entries are length, AID, life cycle, privileges, and privilege bit 0x80
                // marks a security domain.
                if(p1 == 0) {
                    if((bunchOfApplets[soFar] >= 5) && 
                        (bunchOfApplets[soFar] <= 16)) {
                        if((bunchOfApplets[soFar+2+bunchOfApplets[soFar]] & 0x80) != 0) no_sd++;
                        else no_apple ++;
                        soFar+=3+bunchOfApplets[soFar];
                        continue;
                    }
                    // A legacy pass that meets an E3 tag switches to the tagged format and
                    // re-reads the same offset, and the second pass follows that switch.
                    if(bunchOfApplets[soFar] == (byte) 0xE3) { p1 = GET_ALL; continue; }
                } else if( bunchOfApplets[soFar] == (byte)0xE3      &&       // tag E3
                    bunchOfApplets[soFar+2] == 0x4F &&              // tag 4F
                    (bunchOfApplets[soFar + 3] >= 5 && bunchOfApplets[soFar + 3] <= 16) &&
                    bunchOfApplets[soFar+4+bunchOfApplets[soFar+3]] == (byte)0x9F &&    // tag 9F70 (life cycle)
                    bunchOfApplets[soFar+5+bunchOfApplets[soFar+3]] == 0x70 &&
                    (bunchOfApplets[soFar+6+bunchOfApplets[soFar+3]] == 1 || bunchOfApplets[soFar+6+bunchOfApplets[soFar+3]] == 2)
                ) {
                    // dat points just past the life-cycle value, where a C5 privileges tag is
                    // required: with an 8-byte AID and a one-byte life cycle, dat = soFar+6+8+1+1
                    // = soFar+16.
                    dat = soFar+6+bunchOfApplets[soFar+3]+bunchOfApplets[soFar+6+bunchOfApplets[soFar+3]]+1;
                    // For GET_SECURITY_DOMAINS the C5 length must be 1; for other formats 0, 1 or
                    // 3 are accepted.
                    if(bunchOfApplets[dat] == (byte)0xC5 
                          && (p1 == GET_SECURITY_DOMAINS ? 
                              bunchOfApplets[dat+1] == 1 :
                              bunchOfApplets[dat+1] == 0 ||
                              bunchOfApplets[dat+1] == 1 || 
                              bunchOfApplets[dat+1] == 3
                             ) 
                        ) {
                        // The first privilege byte decides the list: bit 0x80 counts the entry as
                        // a security domain.
                        if((bunchOfApplets[dat+2] & 0x80) != 0) no_sd++;
                        else no_apple ++;
                        soFar+=2+(bunchOfApplets[soFar+1]&0xff);
                        continue;
                    }
                }
                // An entry that fits neither format stops parsing with its offset as the message.
                throw new JCException(-4, bunchOfApplets, Integer.toString(soFar));
            }
            
            // Second pass: the arrays now have their exact sizes and the counters are reused as
            // fill positions.
            soFar=0;
            applets = new OPApplet[no_apple]; 
            domains = new SecurityDomain[no_sd];
            no_apple = 0; no_sd = 0;
            byte version=0, version_more = 0;
            if(p1 == 0) while(soFar<bunchOfApplets.length-2) {
                if((bunchOfApplets[soFar+2+bunchOfApplets[soFar]] & 0x80) != 0)
                    domains[no_sd++] = new SecurityDomain(card, bunchOfApplets, soFar+1, bunchOfApplets[soFar], bunchOfApplets[soFar+1+bunchOfApplets[soFar]], bunchOfApplets[soFar+2+bunchOfApplets[soFar]], version, version_more);
                else applets[no_apple++] = new OPApplet(card, bunchOfApplets, soFar+1, bunchOfApplets[soFar], bunchOfApplets[soFar+1+bunchOfApplets[soFar]], bunchOfApplets[soFar+2+bunchOfApplets[soFar]], version, version_more);
                soFar+=3+bunchOfApplets[soFar];
            }
            else while(soFar<bunchOfApplets.length-2) {
                // Points at the first value byte after C5 and its length, i.e. two past the first
                // pass's dat.
                dat = soFar+9+bunchOfApplets[soFar+6+bunchOfApplets[soFar+3]]+bunchOfApplets[soFar+3];
                byte lc_byte = bunchOfApplets[dat];
                // Only the GET_ALL format fills version and version_more, taken from the two bytes
                // after that first value byte; other formats keep 0.
                if(p1 == GET_ALL) { version = bunchOfApplets[dat+1]; version_more = bunchOfApplets[dat+2]; }
                if((bunchOfApplets[dat]&0x80) != 0) 
                    domains[no_sd++] = new SecurityDomain(card, bunchOfApplets, soFar+4, bunchOfApplets[soFar+3], bunchOfApplets[soFar+7+bunchOfApplets[soFar+3]], lc_byte, version, version_more);
                else applets[no_apple++] = new OPApplet(card, bunchOfApplets, soFar+4, bunchOfApplets[soFar+3], bunchOfApplets[soFar+7+bunchOfApplets[soFar+3]], lc_byte, version, version_more);
                soFar+=2+(bunchOfApplets[soFar+1]&0xff);
            }
        } 
        
        Object[] res;
        // With no cached lists, e.g. after flush() or a 0x6A88 answer, null is returned.
        if(applets == null || domains == null) return null;
        if(mode == GET_ALL) {
            res = new Object[applets.length+domains.length];
            for(int j=0; j<applets.length; j++) res[j] = applets[j];
            for(int j=0; j<domains.length; j++) res[applets.length+j] = domains[j];
        } else res = (mode == GET_APPLETS ? applets : domains);
        // An empty selection also returns null, so callers never receive a zero-length array.
        return (res.length == 0 ? null : res);
    }
        
    /**
     * GP22: retrieve CRS status (GET STATUS with P1=0x40)
     * @return status response byte array
     */
    //----------------------------------------------------------------------------------------
    public byte[] getCRSStatus(byte[] AID){
        // Returns the whole GET STATUS P1 0x40 answer unparsed, optionally filtered by an AID,
        // with its status word still at the end.
        byte[] info = null, tmpResp; int p2 = 0;
           
        try{
            info = getStatus((byte)0x40, (byte)p2, AID, 0, AID!=null ? AID.length : 0);
        } catch (JCException e) {
            if(e.errorCode == 0x6310) {
                info = e.apdu;
                
                    // try to retrieve all remaining bytes
                    do {
                        try{
                            tmpResp = getStatus((byte)0x40, (byte)(p2|0x01), AID, 0, AID!=null ? AID.length : 0);
                        } catch (JCException jce) {
                            if(jce.errorCode!=0x6310 || info.length>=jce.apdu.length && JCUtil.cmp(info, info.length-jce.apdu.length, jce.apdu, 0, jce.apdu.length)==0)
                                break;
                            tmpResp = jce.apdu;
                        }
                        byte[] bunch = new byte[info.length-2+tmpResp.length];
                        System.arraycopy(info, 0, bunch, 0, info.length-2);
                        System.arraycopy(tmpResp, 0, bunch, info.length-2, tmpResp.length);
                        info = bunch;
                    } while(JCUtil.getStatus(info)!=0x9000);
                }
            else if (e.errorCode == 0x6A88) {
                // 0x6A88 and 0x6A80 are printed to the shell and give null instead of an
                // exception.
                JCShell.error("Referenced data not found.");
                return null;
            }
            else if (e.errorCode == 0x6A80) { // 6A 80
                JCShell.error("Incorrect values in command data.");
                return null;
            }
            else throw e;
        }
        
        return info;
    }
    
    /**
     * Retrieve Card Production Life Cycle
     * @return Card Production Life Cycle
     */
    //----------------------------------------------------------------------------------------
    public byte[] getCardProdLifeCycle() {
        return cardProdLifeCycle;
    }
    
    /**
     * Retrieve FCI Discretionary Data
     * @return FCI Discretionary Data
     */
    //----------------------------------------------------------------------------------------
    public byte[] getFciDiscretionaryData() {
        return fciDiscretionaryData;
    }
    
    /**
     * Retrieve Security Domain Management Data
     * @return Security Domain Management Data
     */
    //----------------------------------------------------------------------------------------
    public byte[] getSDManagementData() {
        return sdmData;
    }
    
    /**
     * Update ISD info and state: call this once a ISD session is established
     */
    //----------------------------------------------------------------------------------------
    public void update() {
        // Mode 0 reads the ISD entry in the legacy format.
        update(0);
    }
    /**
     * Update ISD info and state: call this once a ISD session is established
     */
    //----------------------------------------------------------------------------------------
    public void update(int mode) {
        int p1;
        
        if(mode==GET_SECURITY_DOMAINS || mode==GET_ALL) p1 = GET_SECURITY_DOMAINS;
        else p1=0x00;
        
        // P1 0x80 queries the issuer security domain; P2 is 0 or GET_SECURITY_DOMAINS.
        byte[] status = getStatus((byte)0x80, (byte)(p1|0), null,0, 0);
        
        if(mode==0) { 
            // Legacy answer: AID length, AID, life-cycle byte, then the first privilege byte.
            isdAID = new byte[status[0]&0xff]; 
            System.arraycopy(status, 1, isdAID, 0, isdAID.length);
            // The byte is stored without an unsigned mask, so isdState can be negative.
            isdState = status[1+isdAID.length];
            privs_byte1 = status[1+isdAID.length+1];
        } else if(mode==GET_SECURITY_DOMAINS || mode==GET_ALL) {
            int index=0;
            
            // get  aid
            if(status.length==2 && Util.byteArrayToHexString(status).equals("9000")) 
                throw new JCException(-3, null, "Invalid Response. Mandatory Tag 4F not found");
            while(status[index]!=0x4f) index++;
            // index is on the 4F length byte; the AID follows it.
            isdAID = new byte[status[++index]&0xff]; 
            System.arraycopy(status, ++index, isdAID, 0, isdAID.length);
            index+=isdAID.length;
            
            // get life cycle state
            while(!(status[index]==(byte)0x9f && status[index+1]==(byte)0x70)) index++;
            // Steps over the 9F70 tag onto its length byte; the pre-increment below then reads the
            // first value byte.
            index+=2;
            isdState = status[++index]; 
        } else throw new JCException(-3, null, "Wrong format in GET STATUS cmd"); 
    }

    /**
     * Get card state property
     * @return integer code of ISD state value 
     */
    @Override
    public int getState() {
        // Returns the state given to the constructor, not the isdState read by update().
        return state;
    }

    /**
     * Get ISD state property
     * @return integer code of ISD state value 
     */
    public int getISDState() {
        return isdState;
    }

    /**
     * Get ISD AID property
     * @return byte array of ISD AID
     */
    public byte[] getISDAid() {
        return isdAID;
    }
    
    /**
     * Set new application ID (GP2.2 APGP-CRS and OP). It can also write data in card
     * @param aid AID to instantiate
     * @return instantiation data
     */
    public byte[] setAID(byte[] aid, boolean writeOnCard) {
        // A null aid is replaced by the card's AID before the 5..16 byte length check.
        if(aid==null) aid = card.getAid();
        if(aid.length<5 || aid.length>16) 
            throw new JCException(-3, null, "Invalid AID length (5-16 byte)");
        
        // PUT DATA of tag 4F is sent only when writeOnCard is true; the local AID is changed
        // either way.
        if(writeOnCard) putData(0, 0x4F, aid, 0, aid.length);
        return super.setAID(aid);
    }
    
    /**
     * Store and set AID (GP2.2 APGP-CRS and OP)
     * @param aid AID to instantiate
     * @return instantiation data
     */
    public byte[] storeAID(byte[] aid, int off, int len, boolean perso) {
        // Copies only the requested slice so the caller's array is not kept.
        if(aid != null) {
            byte[] tmp = new byte[len]; 
            System.arraycopy(aid, off, tmp, 0, len); aid = tmp;
        } else aid = card.getAid();
        if(perso) {
            // Builds 00 70 4F len AID: a 5-byte AID gives 9 bytes, and the retry sends the last 7
            // starting at 4F.
            byte[] perso_data = new byte[aid.length+4]; perso_data[1] = (byte)0x70; perso_data[2] = 0x4f;
            perso_data[3] = (byte)aid.length;
            System.arraycopy(aid, 0, perso_data, 4, aid.length);
            
            // add data: try first with the DGI 0070 header, then without it
            try { storeData(perso_data, 0, perso_data.length, 0, true); }
            catch(JCException e) { storeData(perso_data, 2, perso_data.length-2, 0, true); }
        }
        // Resolves to the one-argument setAID of the superclass, so the 5..16 length check and PUT
        // DATA of setAID(byte[], boolean) do not happen here.
        return setAID(aid);
    }
    
    /**
     * Restore some properties from the calling card manager module object to an applet  
     * @param callingApplet java card applet initiating the creating of this in JCShell (i.e. with its own AID)
     */
    public void restoreSessionInfo(JCApplet callingApplet) {
        // Only the secure channel protocol is copied, and only when the calling applet is itself a
        // CardManager.
        if(callingApplet instanceof CardManager) scpProtocol = ((CardManager) callingApplet).scpProtocol;
    }

}
