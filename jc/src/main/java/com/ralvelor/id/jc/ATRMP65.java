/*
 * Parses an ATR labelled MP65, built from tag-length-value objects with tags 0xB8 to 0xBC, into
 * details keyed by the ATR_HASHKEY constants and described by the ATR_HASH_DESCR strings. The
 * constructor fixes the protocol type to PROT_T_SPI; setBytes clones the input and walks the
 * objects from the start, filling the base class's detail map, historical characters and status.
 * The contactless accessors store nothing and return null.
 */
package com.ralvelor.id.jc;

public class ATRMP65 extends ATR {
     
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
    
    public static final String ATR_HASH_DESCR_BITRATE = "SPI transmission bitrate";

    public static final String ATR_HASH_DESCR_PROT = "protocol specification";
    
    public static final String ATR_HASH_DESCR_DEFPROT = "default protocol specification";
    
    public static final String ATR_HASH_DESCR_APDU = "supported APDU type";

    public static final String ATR_HASH_DESCR_HISTCHARS = "historical character (JCOP Version)";

    public static final String ATR_HASH_DESCR_IDCHARS = "ID- characters";

    /**
     * Only the protocol type is set; the details stay empty until setBytes runs.
     */
    public ATRMP65 () {
        super();
        protocolType = ATR.PROT_T_SPI;
    }
    
    /**
     * The UID, ATQ and SAK methods below exist for the abstract contract only: setters drop their
     * argument and getters return null.
     */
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
        // i always indexes a tag; the object there is tag, length byte, then len value bytes.
        int i = 0;
        atr = (byte[]) theAtr.clone();
        
        // Added before the loop, so even an empty ATR leaves this detail and status OK; the map is
        // not cleared here, so a second call sets DUPLICATE_KEY.
        super.addDetail (ATR_HASHKEY_T, "T", "MP65", 
                ATR.COMMDETAIL_LEVEL_0, ATR_HASH_DESCR_T);
        
        while (i < atr.length) {
            // Requires a length byte, a length that is non-negative as a signed byte and value
            // bytes that fit in the array; e.g. B8 05 01 01 on a 4-byte array fails since 0+2+5 >
            // 4, leaving TOO_SHORT.
            if (i + 1 >= atr.length || atr[i + 1] < 0 || i + 2 + atr[i + 1] > atr.length) {
                atrStatus = TOO_SHORT;
                break;
            }
            
            switch (atr [i]) {
                case ((byte) 0xB8): {
                    i++;
                    byte len = atr[i];
                    i++;

                    // Version is shown as two hex digits of the first value byte; an EDC byte of
                    // 0x01 means LRC, any other value none.
                    if (len >= 2) {
                        super.addDetail (ATR_HASHKEY_VERS, "Vers", ATR.toHex (atr[i], 2), 
                                ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_VERS);
                        if (atr[i+1] == (byte) 0x01) {
                            super.addDetail (ATR_HASHKEY_EDC, "EDC", "LRC", 
                                    ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
                        } else {
                            super.addDetail (ATR_HASHKEY_EDC, "EDC", "none", 
                                    ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
                        }
                    }
                    
                    // A third value byte below 0x0b gives tWTX "500", otherwise "RFU".
                    if (len >= 3) {
                        if (atr [i+2] < (byte) 0x0b) {
                            super.addDetail (ATR_HASHKEY_WTX, "tWTX", 
                                    "500", 
                                    ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
                        } else {
                            super.addDetail (ATR_HASHKEY_WTX, "tWTX", "RFU", 
                                    ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
                        }                    
                    }
                    
                    if (len >= 4) {
                        // SPI rates in kbit/s indexed by the fourth value byte; e.g. 0x04 gives
                        // "8000kBit" and 0x07 is past the end, so "illegal".
                        int[] bitrates = new int[] {500, 1000, 2000, 5000, 8000, 10000, 12000};                        
                        if(atr [i+3] >= bitrates.length || atr [i+3] < 0) {
                            super.addDetail (ATR_HASHKEY_BITRATE, "bitrate", "illegal", 
                                    ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
                        } else {
                            int bitrate = bitrates[atr [i+3]];
                            super.addDetail (ATR_HASHKEY_BITRATE, "bitrate", bitrate + "kBit", 
                                    ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
                        }                    
                    }
                    
                    // Stepping by len skips any trailing value bytes this object does not read.
                    i += len;
                    break;
                }
                
                case ((byte) 0xB9): {
                    i++;
                    byte len = atr[i];
                    i++;

                    // Both protocol bytes are read only when len is at least 2; a shorter object
                    // adds neither detail.
                    if (len >= 2) {
                        if (atr[i] == (byte) 0x01) {
                            // standard 7816-3
                            super.addDetail (ATR_HASHKEY_PROT, "Prot", 
                                    "7816-3", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
                        } else {
                            super.addDetail (ATR_HASHKEY_PROT, "Prot", 
                                    "out of scope", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
                        }                    
                        if (atr[i+1] == (byte) 0x01) {
                            // standard 7816-3
                            super.addDetail (ATR_HASHKEY_DEFPROT, "Def.Prot", 
                                    "7816-3", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
                        } else {
                            super.addDetail (ATR_HASHKEY_DEFPROT, "Def.Prot", 
                                    "out of scope", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
                        }                    
                    }

                    i += len;
                    break;
                }
                
                case ((byte) 0xBA): {
                    i++;
                    byte len = atr[i];
                    i++;

                    // A zero first byte means short APDUs only; any other value, extended ones as
                    // well.
                    if (len >= 1) {
                        if (atr[i] == (byte) 0x00) {
                            super.addDetail (ATR_HASHKEY_APDU, "APDU Type", 
                                    "Short APDUs", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);
                        } else {
                            super.addDetail (ATR_HASHKEY_APDU, "APDU Type", 
                                    "Short + Ext. APDUs", ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);
                        }
                    }
                    i += len;
                    break;
                }
                
                case ((byte) 0xBB): {
                    i++;
                    byte len = atr[i];
                    i++;

                    if (len > 0) {
                        byte[] histArray = new byte[len];
                        System.arraycopy (atr, i, histArray, 0, len);
                        // histChars keeps a reference to this copy; it remains null if no
                        // non-empty 0xBB object appears, and a later 0xBB object replaces it while
                        // re-adding key 9, which sets DUPLICATE_KEY.
                        histChars = histArray;
                        
                        // Text is decoded with the platform default charset.
                        super.addDetail (ATR_HASHKEY_HISTCHARS, "Hist", 
                                		new String (histArray), 
                                		ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_HISTCHARS);
                    }

                    i += len;
                    break;
                }
                
                case ((byte) 0xBC): {
                    i++;
                    byte len = atr[i];
                    i++;

                    if (len > 0) {
                        byte[] idArray = new byte[len];
                        System.arraycopy (atr, i, idArray, 0, len);
                        // The ID bytes are not stored in a field, only as this detail's text.
                        super.addDetail (ATR_HASHKEY_IDCHARS, "ID", 
                                		new String (idArray), 
                                		ATR.COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_IDCHARS);
                    }

                    i += len;
                    break;
                }

                default: {
                    // Parsing continues past the unknown object, so the status stays
                    // UNKNOWN_DATA_OBJECT unless a later check writes TOO_SHORT or DUPLICATE_KEY.
                    atrStatus = UNKNOWN_DATA_OBJECT; 
                    i++;
                    byte len = atr[i];
                    i++;

                    // Even with len 0 this moves i forward by 2, so the loop always terminates.
                    i += len;                    
                }
            }
        }

    }

    @Override
    public String getType() {
        return new String ("ATR");
    }

}
