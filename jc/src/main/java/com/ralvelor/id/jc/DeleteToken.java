package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

/**
 * Delete token class.
 */
public class DeleteToken {
    private byte[] signature;	// Signature.
    private byte aidTag;	// Application AID tag (0x4F).
    private byte pkgAidLength;	// Package AID length.
    private byte[] pkgAid;	// Package AID to be deleted.
    private byte crtTag;	// Control Reference Template tag (0xB6).
    private byte[] crtLength;	// The size of data field, which contains 42/45/93 TLVs
    private byte[] crtData;	// Data field, which contains 42/45/93 TLVs
    // Security Domain ID - tag 0x42.
    private byte securityDomainIdLength;
    private byte[] securityDomainId;
    // Security Domain Image Number - tag 0x45.
    private byte securityDomainImgNoLength;
    private byte[] securityDomainImgNo;
    // Token ID - tag 0x93.
    private byte tokenIdLength;
    private byte[] tokenId;
    private int version;

    /**
     * Parse Delete Token from input buffer.
     * 
     * @param buffer	buffer that contains the Delete Token.
     * @param index	offset pointing to the start of the Delete Token.
     * @param dataLength	length of the Delete Token
     * @throws JCException	exception is thrown, when errors are encountered.
     */
    public DeleteToken(byte[] buffer, int index, int dataLength) throws JCException {
        try {
            // Layout read here: version byte, signature length, signature, 0x4F, package AID
            // length, package AID, then an optional 0xB6 template whose value holds 0x42/0x45/0x93
            // TLVs. dataLength is never consulted; only the embedded length bytes bound the reads.
            version = (int)buffer[index];
            // Masked with 0xFF so a length byte of 0x80 reads as 128, not -128.
            int sigLen = ((int)buffer[index+1])&0xFF;
            // Signature.
            index += 2;
            signature = new byte[sigLen];
            // A buffer shorter than the declared length makes this copy throw, which the catch
            // below turns into a format error.
            System.arraycopy(buffer, index, signature, 0, signature.length);
            index += sigLen;
            
            // 4F.
            aidTag = (byte)(((int)buffer[index++])&0xFF);
            if (aidTag != (byte)0x4F) {
                throw new JCException(-3, null, "Delete Token info format error. Application AID tag is not 4f.");
            }
            // Package AID.
            pkgAidLength = (byte)(((int)buffer[index++])&0xFF);
            pkgAid = new byte[pkgAidLength];
            System.arraycopy(buffer, index, pkgAid, 0, pkgAid.length);
            index += pkgAid.length;
            
            // Control Reference Template tag (0xB6), or some other tag (if absent).
            int tag = index < buffer.length ? ((int)buffer[index++])&0xFF : 0;
            if (tag == 0xB6) {
                crtTag = (byte)tag;
                crtLength = new byte[1];
                crtLength[0] = (byte)((int)buffer[index++]&0xFF);
                // A zero template length leaves crtData null, so getCapInfo writes no 0xB6 block
                // for this token.
                if ((crtLength[0]&0xFF) <= 0) {
                    return;
                }
                crtData = new byte[crtLength[0]&0xFF];
                System.arraycopy(buffer, index, crtData, 0, crtData.length);
                index += crtData.length;
                // Parse the 42/45/93 TLVs.
                int i = 0;
                // A repeated 0x42, 0x45 or 0x93 entry overwrites the earlier one; the last
                // occurrence wins.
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
            } else {
                // The byte just read was not 0xB6, so step back onto it.
                index--;
            }
        } catch (Exception e) {
            throw new JCException(-3, null, "Delete Token info format error.");
        }
    }
    
    /**
     * DeleteToken constructor.
     * 
     * @param signature	signature.
     * @param pkgAid	package AID to be deleted.
     * @param securityDomainId	Security Domain ID
     * @param securityDomainImgNo	Security Domain Image number
     * @param tokenId	Token ID
     * @param capFileIdentification	CAP file Identification
     * @throws JCException	exception is thrown, when errors are encountered.
     */
    public DeleteToken(byte[] signature, byte[] pkgAid, byte[] securityDomainId, byte[] securityDomainImgNo, byte[] tokenId, String capFileIdentification)
            throws JCException {
        // Only 128- or 64-byte signatures are accepted; 64 bytes selects version 1, and 128 leaves
        // version at 0.
        if ((signature == null) || (signature.length != 128 && signature.length != 64)) {
            throw new JCException(-3, null, "Invalid parameters for Delete Token object.");
        }
        if ((pkgAid == null) || (pkgAid.length < 5) || (pkgAid.length > 16)) {
            throw new JCException(-3, null, "Invalid parameters for Delete Token object.");
        }
        
        // Store the Signature.
        this.signature = signature;
        if (this.signature.length == 64) {
            this.version = 1;
        }
        // 0x4F.
        this.aidTag = (byte)0x4F;
        // Store the Package AID.
        this.pkgAidLength = (byte)pkgAid.length;
        this.pkgAid = pkgAid;
        
        // Each present field adds tag + length + value. For example, an 8-byte SD ID and a 4-byte
        // token ID give 10 + 6 = 16.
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
        // The template exists only when at least one optional field was given. Entries are always
        // written in the order 42, 45, 93.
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
        
        // A 64-character identification also selects version 1, even with a 128-byte signature.
        if ((capFileIdentification != null) && (capFileIdentification.length() == 64)) {
            this.version = 1;
        }
    }

    /**
     * Retrieve the Delete Token into a byte array.
     * 
     * @return delete token in a byte array.
     */
    public byte[] getCapInfo() {
        // Calculate the delete token size.
        int capInfoSize = 2 + signature.length + 1 + 1 + pkgAid.length;
        // Base size is version + signature length + signature + 0x4F + AID length + AID. For
        // example, a 128-byte signature and an 8-byte AID give 2 + 128 + 1 + 1 + 8 = 140; a
        // template adds 2 + its data length.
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
        // Signature length.
        capInfo[i++] = (byte)signature.length;
        // Signature.
        System.arraycopy(signature, 0, capInfo, i, signature.length);
        i += signature.length;
        // Application AID tag.
        capInfo[i++] = aidTag;
        // Package AID.
        capInfo[i++] = (byte)pkgAid.length;
        System.arraycopy(pkgAid, 0, capInfo, i, pkgAid.length);
        i += pkgAid.length;
        if (crtData != null) {
            // Control Reference Template tag.
            capInfo[i++] = crtTag;
            // The length byte is taken from crtData.length, so it always matches the bytes copied
            // next.
            capInfo[i++] = (byte)crtData.length;
            System.arraycopy(crtData, 0, capInfo, i, crtData.length);
            i += crtData.length;
        }

        // The write cursor i ends exactly at capInfoSize.
        return capInfo;
    }
    
    /**
     * Retrieve the Signature.
     * 
     * @return Signature in a byte array.
     */
    public byte[] getSignature() {
        return signature;
    }
    
    /**
     * Set the Signature to be used for the delete token.
     * 
     * @param signature	Signature.
     * @throws JCException	throws an exception, if the Signature size is invalid.
     */
    public void setSignature(byte[] signature) throws JCException {
        // The constructor's signature lengths, 128 or 64 bytes, are accepted here, and version is
        // left unchanged.
        if ((signature == null) || (signature.length != 128 && signature.length != 64)) { 
            throw new JCException(-3, null, "Invalid Install Token.");
        } else {
            this.signature = signature;
        }
    }
    
    /**
     * Retrieve the Signature in a hex String format.
     * 
     * @return	signature in a hex String format.
     */
    public String getSignatureString() {
        return Util.byteArrayToHexString(signature);
    }
    
    /**
     * Retrieve the Package AID.
     * 
     * @return	Package AID
     */
    public byte[] getPkgAID() {
        return pkgAid;
    }
    
    /**
     * Retrieve the Package AID in a hex String format.
     * 
     * @return	Package AID in a hex String format.
     */
    public String getPkgAIDString() {
        return Util.byteArrayToHexString(pkgAid, 0, pkgAid.length);
    }
    
    /**
     * Null when the token carried no 0x42 entry.
     */
    public byte[] getSecurityDomainId() {
        return securityDomainId;
    }

    public String getSecurityDomainIdString() {
        return Util.byteArrayToHexString(securityDomainId, 0, securityDomainId.length);
    }

    /**
     * Null when the token carried no 0x45 entry.
     */
    public byte[] getSecurityDomainImgNo() {
        return securityDomainImgNo;
    }

    public String getSecurityDomainImgNoString() {
        return Util.byteArrayToHexString(securityDomainImgNo, 0, securityDomainImgNo.length);
    }

    /**
     * Null when the token carried no 0x93 entry.
     */
    public byte[] getTokenId() {
        return tokenId;
    }

    public String getTokenIdString() {
        return Util.byteArrayToHexString(tokenId, 0, tokenId.length);
    }
    
    /**
     * Retrieve the Control Reference Template data, if present.
     * 
     * @return	Control Reference Template data
     */
    public byte[] getCRTDigSig() {
        // Null when no template was present or its length was zero.
        return crtData;
    }

    /**
     * Retrieve the Control Reference Template data in a hex String format, if present.
     * 
     * @return	Control Reference Template data in a hex String format.
     */
    public String getCRTDigSigString() {
        if (crtData != null) {
            return Util.byteArrayToHexString(crtData, 0, crtData.length);
        }
        return null;
    }
}
