package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

//=========================================================
/**
 * Load Token object.<br>
 * This entity is used to perform controlled installation operations on 
 * JCOP cards supporting the mandated DAP check.
 * It holds a signature and an information field that allow the card to
 * check a CAP before it is loaded.
 */
public class LoadToken {
   private byte[] signature;
   private byte[] sha;
   private byte[] sdAid;
   private byte[] loadParams;
   private byte[] pkgAid;
   private String signer;
   private int type = 0;

	//------------------------------------------------------------------------
   /**
    * Main constructor. Parses a Load Token given in binary format.
    *
    * @param info Buffer holding the Load Token information.
    * @param offset Offset of the Load Token in the buffer.
    * @param length Length of the Load Token.
    */
   public LoadToken (byte[] info, int offset, int length) throws JCException{
      // Binary layout, which getCapInfo writes in the same order: type, signature length,
      // signature, package AID length and AID, SD AID length and AID (0 means none), hash length
      // and hash, load parameters length and parameters (0 means none). length is not used. Any
      // exception, including the signature length check, surfaces only as "Load Token info format
      // error".
      try{
         int index = offset;
         type = info[index];  
         index+=2;
         int sigLen = info[index-1] & 0x000000FF;
         
         // Type 0 needs a 128-byte signature and type 1 a 64-byte one. Other type values accept
         // any length.
         if ((type == 0 && sigLen != 128) || (type == 1 && sigLen != 64))
         	throw new JCException (-3, null,
         			"Signature length not matching with the expected length");
         signature = new byte[sigLen];
         System.arraycopy (info, index, signature, 0, sigLen);
         index+=sigLen;
         pkgAid = new byte[info[index++] & 0x000000FF];
         System.arraycopy (info, index, pkgAid, 0, pkgAid.length);
         index+=pkgAid.length;
         int len = info[index++] & 0x000000FF; 
         if (len > 0){
            sdAid = new byte[len];
            System.arraycopy (info, index, sdAid, 0, len);
            index+=len;
         }
         len = info[index++]; 
         sha = new byte[len]; 
         System.arraycopy (info, index, sha, 0, len);
         index+=len;
         len = info[index++] & 0x000000FF;
         if (len > 0){
            loadParams = new byte[len];
            System.arraycopy (info, index, loadParams, 0, len);
         }
      }catch (Exception ex) {
      	throw new JCException (-3, null,
			      "Load Token info format error.");		
      }
   }

   //-----------------------------------------------------------------------
   /**
    * Secondary constructor. Builds a load token from its parts.
    *
    * @param sgn CAP digital signature (128 or 64 bytes).
    * @param sha CAP hash value (20 or 32 bytes).
    * @param sdaid Security domain AID, may be <code>null</code>.
    * @param loadParams Load parameters, may be <code>null</code>.
    * @param pkgaid Package AID part.
    * @param signer Signer value.
    */
   public LoadToken(byte[] sgn, byte[] sha, byte[] sdaid,byte[] loadParams, byte[] pkgaid, String signer) 
   											throws JCException{
   	// Rules: hash of 20 or 32 bytes, signature of 128 or 64 bytes, package AID of 5..16 bytes, and
   	// an optional SD AID of 5..16 bytes. loadParams may be null.
   	if (sha == null || (sha.length != 20 && sha.length != 32) || pkgaid == null || sgn == null || (sgn.length != 128 && sgn.length != 64))
	      throw new JCException (-3, null,
	            "Invalid parameters for Load Token object.");
   	if (pkgaid.length < 5 || pkgaid.length > 16)
   		throw new JCException (-3, null,
   		"Load Token information invalid (illegal AID length).");
   	if (sdaid != null && (sdaid.length < 5 || sdaid.length > 16))
   		throw new JCException (-3, null,
   		"Load Token information invalid (illegal AID length).");
   	signature = sgn;
    // Type 1 comes from a 64-byte signature or a 64-char signer. Type 1 with a 20-byte hash is
    // rejected after the fields are set, but the object is never returned.
    if (signature.length == 64)
    	type = 1;
      this.sha = sha;
      sdAid = sdaid;
      this.loadParams = loadParams;
   	  pkgAid = pkgaid;
   	  if (signer != null && signer.length() == 64){
      	  this.signer = signer;
      	  type = 1;
        }
   	  if (type == 1 && sha.length == 20)
   	  	 throw new JCException (-3, null,
		            "EC private keys can be provided only for JCOP3 cards");
   }
   
   public byte[] getCapInfo(){
   	  // Six one-byte fields (type and five lengths) plus the data. For example, a 64-byte
   	  // signature, 32-byte hash, 8-byte package AID and no SD AID or parameters give 64 + 32 + 6 +
   	  // 8 = 110 bytes.
   	  byte[] ret = new byte[(signature.length + sha.length + 5) + 1 + (sdAid != null ? sdAid.length : 0) 
   	  								+ (loadParams != null ? loadParams.length : 0) + pkgAid.length];
   	  int index = 0;
   	  ret [index++] = (byte)type;
   	  ret[index++] = (byte)signature.length;
   	  System.arraycopy(signature, 0, ret, index, signature.length);
   	  index+=signature.length;
   	  ret[index++] = (byte)pkgAid.length;
   	  System.arraycopy(pkgAid, 0, ret, index, pkgAid.length);
   	  index +=pkgAid.length;
   	  ret[index++] = (byte)(sdAid != null ? sdAid.length : 0);
   	  if (sdAid != null){
   	  	 System.arraycopy(sdAid, 0, ret, index, sdAid.length);
      	 index += sdAid.length;
   	  }
   	  ret[index++] = (byte)(sha.length);
   	  System.arraycopy(sha, 0, ret, index, sha.length);
   	  index+=sha.length;
   	  ret[index++] = (byte)(loadParams != null ? loadParams.length : 0);
   	  if (loadParams != null)
   	  	 System.arraycopy(loadParams, 0, ret, index, loadParams.length);
   	  
      return ret; 
   }
   // Mutator methods --------------------------------------------------------
   /**
    * Get Signer.
    *
    * @return Always <code>null</code>.
    */
   
   public String getSigner(){
   	 // This returns null even when the constructor stored a signer.
   	 return null;
   }
   /**
    * Get signature value.
    *
    * @return Returns the signature byte array.
    */
   public byte[] getSignature()  {
      return signature;
   }
  
   public void setSignature(byte[] sig) throws JCException{
	  // type is not recomputed, so switching between 128 and 64 bytes does not change the type
	  // byte written by getCapInfo.
	  if (sig == null || sig.length != 128 && sig.length != 64)
	      throw new JCException (-3, null,
	            "Invalid Load Token.");
      this.signature = sig;
   }
   
   /**
    * Get signature value.
    *
    * @return Returns the signature array as an hex string.
    */
   public String getSignatureString () {
      return Util.byteArrayToHexString (signature, 0, signature.length);
   }
   //------------------|-----------------|-----------------|-------------------
   /**
    * Get SHA value.
    *
    * @return Returns the SHA var.
    */
   public byte[] getSHA () {
      return sha;
   }
   /**
    * Get SHA value.
    *
    * @return Returns the SHA value in hex String format.
    */
   public String getSHAString () {
      return Util.byteArrayToHexString (sha, 0, sha.length);
   }
   //------------------|-----------------|-----------------|-------------------
   /**
    * Get package AID.
    *
    * @return Returns the package AID.
    */
   public byte[] getPkgAID () {
      return pkgAid;
   }
   /**
    * Get package AID.
    *
    * @return Returns the package AID in hex String format.
    */
   public String getPkgAIDString () {
      return Util.byteArrayToHexString (pkgAid, 0, pkgAid.length);
   }
   //------------------|-----------------|-----------------|-------------------
   /**
    * Get SD AID value.
    *
    * @return Returns the SD AID.
    */
   public byte[] getSDAID () {
      return sdAid;
   }
   /**
    * Get SD AID value.
    *
    * @return Returns the SD AID in hex String format.
    */
   public String getSDAIDString () {
      if (sdAid != null)
      	return Util.byteArrayToHexString (sdAid, 0, sdAid.length);
      return null;
   }
   //------------------|-----------------|-----------------|-------------------
   /**
    * Get LoadParams value.
    *
    * @return Returns the load parameters byte vector.
    */
   public byte[] getLoadParams () {
      return loadParams;
   }
   /**
    * Get LoadParams value.
    *
    * @return Returns the load parameter vector in hex String format.
    */
   public String getLoadParamsString () {
      if (loadParams != null)
      	return Util.byteArrayToHexString (loadParams, 0, loadParams.length);
      return null;
   }
}
