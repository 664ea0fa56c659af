package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

/**
 * Extradite token class.
 *
 */
public class ExtraditeToken extends InstallToken {
    private byte[] signature;	// Signature.
    private byte[] appAid;	// Application AID.
    private byte[] sdAid;	// Security Domain AID.
    private byte crtTag;	// Control Reference Template tag (0xB6).
    private byte[] crtLength;	// The size of data field, which contains 42/45/93 TLVs
    private byte[] crtData;	// Data field, which contains 42/45/93 TLVs
    // Security Domain ID - tag 0x42.
    private byte securityDomainIdLength;
    private byte[] securityDomainId;
    // Security Domain Image Number - tag 0x45.
    private byte securityDomainImgNoLength;
    private byte[] securityDomainImgNo;
    private byte tokenIdLength;
    // Token ID - tag 0x93.
    private byte[] tokenId;
    private int version = 0;
    private String tokenInfo = new String("Extradite");

	 
    /** 
     * ExtraditeToken constructor. Parses the token from the input buffer.
     * 
     * @param buffer	buffer that contains the Extradite Token.
     * @param index	offset pointing to the start of the tags in the buffer.
     * @param dataLength	total length of the tag/length/value of all the fields.
     * @throws JCException	an exception is thrown, when errors are encountered.
     */
	public ExtraditeToken(byte[] buffer, int index, int dataLength) throws JCException {
		super();
		try {
			// Layout read here: version byte, signature length, signature, SD AID length and
			// value, one skipped byte, App AID length and value, one skipped byte, then an
			// optional 0xB6 template of 0x42/0x45/0x93 TLVs. dataLength is never consulted.
			version = (int)buffer[index];
			int sigLen = ((int)buffer[index+1])&0xFF;
			// Signature.
			index += 2;
			
			// Version 0 must carry a 128-byte signature and version 1 a 64-byte one; any other
			// version byte accepts any length. The mismatch exception is caught below and rethrown
			// with the generic message.
			if (((version == 0) && (sigLen != 128)) ||
				((version == 1) && (sigLen != 64))){
				throw new JCException(-3, null, "Signature length not matching with the expected length");
			}
			signature = new byte[sigLen];
			System.arraycopy(buffer, index, signature, 0, signature.length);
			index += sigLen;
			
			// SD AID.
			sdAid = new byte[(int)((int)buffer[index++]&0xFF)];
			System.arraycopy(buffer, index, sdAid, 0, sdAid.length);
			// After each AID one byte is skipped unread; getCapInfo writes 0x00 in that position.
			index += sdAid.length;
			// Padding.
			index += 1;
			
			// App AID.
			appAid = new byte[(int)((int)buffer[index++]&0xFF)];
			System.arraycopy(buffer, index, appAid, 0, appAid.length);
			index += appAid.length;
			// Padding.
			index += 1;
			
			// Control Reference Template tag (0xB6), or some other tag (if absent).
			int tag = index < buffer.length ? (int)buffer[index++]&0xFF : 0;
			if (tag == 0xB6) {
				crtTag = (byte)tag;
				crtLength = new byte[1];
				crtLength[0] = (byte)((int)buffer[index++]&0xFF);
				// A zero template length leaves crtData null, so getCapInfo writes no 0xB6 block.
				if (crtLength[0] > 0) {
                    crtData = new byte[(int)crtLength[0]];
                    System.arraycopy(buffer, index, crtData, 0, crtData.length);
                    index += crtData.length;
                    // Parse the 42/45/93 TLVs.
                    int i = 0;
                    // A repeated 0x42, 0x45 or 0x93 entry overwrites the earlier one. Unknown tags
                    // are skipped by their one-byte length, e.g. tag 0x5F with length 0x02
                    // advances i by 4.
                    while (i < crtData.length) {
                    	// 0x42.
                		if (crtData[i] == (byte)0x42) {
                			i++;
                			// Security Domain ID.
                			securityDomainIdLength = crtData[i++];
                			securityDomainId = new byte[securityDomainIdLength];
                			System.arraycopy(crtData, i, securityDomainId, 0, securityDomainIdLength);
                			i += securityDomainIdLength;
                			continue;
                		}
                		// 0x45.
                		if (crtData[i] == (byte)0x45) {
                			i++;
                			// Security Domain Image Number.
                			securityDomainImgNoLength = crtData[i++];
                			securityDomainImgNo = new byte[securityDomainImgNoLength];
                			System.arraycopy(crtData, i, securityDomainImgNo, 0, securityDomainImgNoLength);
                			i += securityDomainImgNoLength;
                			continue;
                		}
                		// 0x93.
                		if (crtData[i] == (byte)0x93) {
                			i++;
                			// Token ID.
                			tokenIdLength = crtData[i++];
                			tokenId = new byte[tokenIdLength];
                			System.arraycopy(crtData, i, tokenId, 0, tokenIdLength);
                			i += tokenIdLength;
                			continue;
                		}
                		// Other tag: skip its value.
                		i++;
                		int otherLength = ((int)crtData[i++])&0xFF;
                		i += otherLength;
                    }
                }
            }
            else {
				// The byte just read was not 0xB6, so step back onto it.
				index--;
			}
		} catch (Exception e) {
			throw new JCException(-3, null,"Install Token info format error.");
		}
	}

    /**
     * ExtraditeToken constructor. User can specify all the input parameters.
     * 
     * @param signature	signature.
     * @param appAid	Application AID
     * @param sdAid	Security Domain AID
     * @param securityDomainId	Security domain ID (optional)
     * @param securityDomainImgNo	Security domain Image Number (optional)
     * @param tokenId	Token ID (optional)
     * @param tokenInfo	token information; a length of 64 selects version 1.
     * @throws JCException	an exception is thrown, when errors are encountered.
     */
    public ExtraditeToken(byte[] signature, byte[] appAid, byte[] sdAid, byte[] securityDomainId, byte[] securityDomainImgNo, byte[] tokenId, String tokenInfo)
            throws JCException {
    	// A 64-byte signature selects version 1. Both AIDs must be 5 to 16 bytes long.
    	if ((signature == null) || (signature.length != 128 && signature.length != 64)) {
            throw new JCException(-3, null, "Invalid parameters for Install Token object.");
        }
        if ((sdAid == null) || (sdAid.length < 5) || (sdAid.length > 16)) {
            throw new JCException(-3, null, "Invalid parameters for Install Token object.");
        }
        if ((appAid == null) || (appAid.length < 5) || (appAid.length > 16)) {
            throw new JCException(-3, null, "Invalid parameters for Install Token object.");
        }

        // Store the Signature.
        this.signature = signature;
        if (this.signature.length == 64) {
        	this.version = 1;
        }
        // Store the App AID.
        this.appAid = appAid;
        // Store the SD AID.
        this.sdAid = sdAid;
        
        // Each present field adds tag + length + value. For example, a 6-byte SD image number
        // alone gives 2 + 6 = 8.
        int crtDataLen = 0;
        // Store the Security Domain ID.
        if (securityDomainId != null) {
            this.securityDomainIdLength = (byte)securityDomainId.length;
            this.securityDomainId = securityDomainId;
            crtDataLen += 2 + this.securityDomainIdLength;
        }
        // Store the Security Domain Image Number.
        if (securityDomainImgNo != null) {
            this.securityDomainImgNoLength = (byte)securityDomainImgNo.length;
            this.securityDomainImgNo = securityDomainImgNo;
            crtDataLen += 2 + this.securityDomainImgNoLength;
        }
        // Store the Token ID.
        if (tokenId != null) {
            this.tokenIdLength = (byte)tokenId.length;
            this.tokenId = tokenId;
            crtDataLen += 2 + this.tokenIdLength;
        }
        // The template is built only when at least one optional field is given, always in the
        // order 42, 45, 93.
        if (crtDataLen > 0) {
        	// Store the Control Reference Template Tag.
            this.crtTag = (byte)0xB6;
            this.crtLength = new byte[1];
            this.crtLength[0] = (byte)crtDataLen;
            this.crtData = new byte[crtDataLen];
            // Store the 42/45/93 TLVs.
            int i = 0;
            if (securityDomainId != null) {
                this.crtData[i++] = (byte)0x42;
                this.crtData[i++] = (byte)securityDomainId.length;
                System.arraycopy(securityDomainId, 0, this.crtData, i, securityDomainId.length);
                i += securityDomainId.length;
            }
            if (securityDomainImgNo != null) {
            	this.crtData[i++] = (byte)0x45;
            	this.crtData[i++] = (byte)securityDomainImgNo.length;
            	System.arraycopy(securityDomainImgNo, 0, this.crtData, i, securityDomainImgNo.length);
            	i += securityDomainImgNo.length;
            }
            if (tokenId != null) {
            	this.crtData[i++] = (byte)0x93;
            	this.crtData[i++] = (byte)tokenId.length;
            	System.arraycopy(tokenId, 0, this.crtData, i, tokenId.length);
            	i += tokenId.length;
            }
        }

        // tokenInfo only selects the version here; the tokenInfo field keeps its initial value.
        if ((tokenInfo != null) && (tokenInfo.length() == 64)) {
            this.version = 1;
        }
    }
    
    /**
     * Retrieve the Extradite Token info in a byte array.
     * 
     * @return	Extradite Token info in byte array.
     */
    @Override
    public byte[] getCapInfo() {
    	// Calculate the Extradite token size.
    	int capInfoSize = 2 + signature.length + 1 + sdAid.length + 1 +
    					1 + appAid.length + 1;
		// The base counts two padding bytes, one after each AID. For example, a 128-byte
		// signature, a 9-byte SD AID and a 16-byte App AID give 2 + 128 + 1 + 9 + 1 + 1 + 16 + 1 =
		// 159.
		if (crtData != null) {
			// CRT tag and length.
			capInfoSize += 1 + crtLength.length;
			// CRT data.
			capInfoSize += crtData.length;
		}
    	
		byte[] capInfo = new byte[capInfoSize];
    	int i = 0;
    	// 0x00 or 0x01.
		capInfo[i++] = (byte)version;
    	// 1. Signature length.
		capInfo[i++] = (byte)this.signature.length;
    	// 2. Signature.
		System.arraycopy(signature, 0, capInfo, i, signature.length);
    	i += signature.length;
    	// 3. Security Domain AID.
    	capInfo[i++] = (byte)sdAid.length;
    	System.arraycopy(sdAid, 0, capInfo, i, sdAid.length);
    	i += sdAid.length;
    	// Padding byte that the parser steps over without reading.
    	capInfo[i++] = (byte)0x00;
    	// 4. App AID.
    	capInfo[i++] = (byte)appAid.length;
    	System.arraycopy(appAid, 0, capInfo, i, appAid.length);
    	i += appAid.length;
    	capInfo[i++] = (byte)0x00;
    	
		if (crtData != null) {
			// 5. Control Reference Template tag.
			capInfo[i++] = crtTag;
			// The length byte is taken from crtData.length, so it always matches the bytes copied
			// next.
			capInfo[i++] = (byte)crtData.length;
			System.arraycopy(crtData, 0, capInfo, i, crtData.length);
			i += crtData.length;
		}

        return capInfo;
    }
    
    /**
     * Retrieve the token information.
     * 
     * @return	Token information
     */
    @Override
    public String getTokenInfo() {
        // The tokenInfo field is assigned nowhere but its initializer, so this always returns
        // "Extradite".
        return tokenInfo;
    }

    /**
     * Retrieve App AID.
     * 
     * @return	App AID.
     */
    @Override
    public byte[] getAppAID() {
    	return appAid;
    }
    
    /* (non-Javadoc)
	 * @see com.ralvelor.id.jc.InstallToken#getAppAIDString()
	 */
    @Override
    public String getAppAIDString() {
    	return Util.byteArrayToHexString(appAid);
    }

    public byte[] getSdAID() {
    	return sdAid;
    }

    public String getSdAIDString() {
    	return Util.byteArrayToHexString(sdAid);
    }
    
    /* (non-Javadoc)
	 * @see com.ralvelor.id.jc.InstallToken#getSignature()
	 */
    @Override
    public byte[] getSignature() {
        return signature;
    }
    
    /* (non-Javadoc)
	 * @see com.ralvelor.id.jc.InstallToken#getSignatureString()
	 */
    @Override
    public String getSignatureString() {
        return Util.byteArrayToHexString(signature);
    }

    public byte[] getSecurityDomainId() {
        return securityDomainId;
    }

    public String getSecurityDomainIdString() {
        return Util.byteArrayToHexString(securityDomainId);
    }

    public byte[] getSecurityDomainImgNo() {
        return securityDomainImgNo;
    }

    public String getSecurityDomainImgNoString() {
        return Util.byteArrayToHexString(securityDomainImgNo);
    }

    public byte[] getTokenId() {
        return tokenId;
    }

    public String getTokenIdString() {
        return Util.byteArrayToHexString(tokenId);
    }
    
    public byte[] getCRTDigSig() {
        return crtData;
    }

    public String getCRTDigSigString() {
        return Util.byteArrayToHexString(crtData);
    }
}
