/*
 * Wraps a library customer control image, which is either given directly or decoded from a DER
 * file or byte array, and exposes its signature, constraints and APDU command form. Signatures are
 * checked over the SHA-256 hash of the encoded image data against an EC public key, on
 * brainpoolP256r1 and on secp256r1. doesJCOPControlImageMatch links this image to a
 * JCOPControlImage by comparing hashes, and equality follows the full DER encoding.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

import com.ralvelor.id.crypto.encryption.CryptoUtil;
import com.ralvelor.id.jsbl.uai.api.util.UAIAPIException;
import com.ralvelor.id.jsbl.uai.api.util.Utils;
import com.ralvelor.id.jsbl.uai.util.APDUUAI;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1HexStringPool;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomerControlImage{
	private com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImage customerControlImage;

	com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImage getOriginalObject(){
		return(customerControlImage);
	}
	
	public CustomerControlImage(com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImage customerControlImage){
		this.customerControlImage=customerControlImage;
	}
	
	/**
	 * A missing path fails early with FileNotFoundException. Decode failures surface as
	 * UAIAPIException carrying the file name, while I/O errors from reading pass through
	 * unchanged.
	 */
	public CustomerControlImage(File customerControlImageFile) throws IOException, UAIAPIException {
		JSBLUtil.checkParamNotNull(customerControlImageFile);

		if(!customerControlImageFile.exists()){
			throw new FileNotFoundException(customerControlImageFile+" - File does not exist");
		}
		
		try {
			customerControlImage = com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromFile(customerControlImageFile.getCanonicalPath(), true)));
			// This static pool call runs only after decodeFromDER succeeds and is skipped when it
			// throws.
			Asn1HexStringPool.removeLastHexString();		
		} catch (UAIException e) {
			throw new UAIAPIException(customerControlImageFile+" - Error while reading the file",e);
		}
	}
	
	/**
	 * Uses the same decode path as the file constructor, but reads raw DER bytes and gives a
	 * generic error message.
	 */
	public CustomerControlImage(byte[] customerControlImageByteArray) throws IOException, UAIAPIException {
        JSBLUtil.checkParamNotNull(customerControlImageByteArray);

        try {
            customerControlImage = com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromByteArray(customerControlImageByteArray)));
            Asn1HexStringPool.removeLastHexString();
        } catch (UAIException e) {
            throw new UAIAPIException("Error while reading the Customer Control Image",e);
        }
    }
	
	public String getSignature(){
		return(customerControlImage.getSignature().toString());
	}
	
	/**
	 * Builds a new list on each call and wraps every library constraint in order, so adding to or
	 * removing from the result does not touch the image.
	 */
	public List<Constrain> getConstrains(){
		List<Constrain> res=new ArrayList<Constrain>();
		for(com.ralvelor.id.jsbl.uai.lib.objects.Constrain constrain:customerControlImage.getCustomerControlImageData().getConstrains().getConstrainsList()){
			res.add(new Constrain(constrain));
		}
		return(res);
	}

	public void saveToFile(File file) throws IOException {
		customerControlImage.saveToFile(file);
	}	
	
	/**
	 * Returns the command list only. With a null folder no files are written, so the null filename
	 * is never used.
	 */
	public List<String> toApdu() throws IOException, UAIAPIException{
		return(toApdu(null,false,null));
	}
	
	public List<String> toApdu(File outputFolderPath, boolean createDotApdu) throws IOException, UAIAPIException{
		return(toApdu(outputFolderPath,createDotApdu,"customerControlImage"));
	}
	
	/**
	 * The APDU-syntax list is always returned. With folder "out", filename "cci" and
	 * createDotApdu=true, this writes out/cci.apdu and out/cci.jcsh; with false it writes only
	 * out/cci.jcsh. A JSBLException is rethrown as UAIAPIException with the same message.
	 */
	public List<String> toApdu(File outputFolderPath, boolean createDotApdu, String filename) throws IOException, UAIAPIException{
		try {
			List<String> res=customerControlImage.toApdu(APDUUAI.outputSyntax.APDU);
			
			if(outputFolderPath!=null){
				if(createDotApdu){
					String stringAPDU=Utils.joinListOfStrings(res);
					Utils.saveToFile(stringAPDU, new File(outputFolderPath+"/"+filename+".apdu"));					
				}
				String stringJCSH=Utils.joinListOfStrings(customerControlImage.toApdu(APDUUAI.outputSyntax.JCSH));
				Utils.saveToFile(stringJCSH, new File(outputFolderPath+"/"+filename+".jcsh"));
			}
			
			return(res);
		}catch(JSBLException e){
			throw new UAIAPIException(e.getMessage(),e);
		}
	}
	
	public String toString(){
		return(customerControlImage.toString());
	}
	
	/**
	 * Hashes the encoded image data with SHA-256 and tries the signature on both curves, returning
	 * true if either one verifies.
	 */
	public boolean verifySignature(byte[] publicKey){
		JSBLUtil.checkParamNotNull(publicKey);
		HexString calculatedHash=CryptoUtil.calculateSHA256ByteArray(customerControlImage.getCustomerControlImageData().encode());
		HexString expectedHash=customerControlImage.getSignature();
		
		// check ecc signature with brainpoolp256r1 and secp256r1
		boolean invalidPoint=false;
		boolean res=false;
		// An IllegalArgumentException here is swallowed and leaves res false. Only an "Invalid
		// point" message is remembered for the second attempt.
		try{
			res = CryptoUtil.verifyEcSignatureBrainpool(calculatedHash, expectedHash, HexString.fromByteArray(publicKey));
		}catch(IllegalArgumentException exc){
			if(exc.getMessage().contains("Invalid point")){ // point is not valid on the curve
				invalidPoint=true;
			}
		}
		try{
			res |= CryptoUtil.verifyEcSignatureSecp256r1(calculatedHash, expectedHash, HexString.fromByteArray(publicKey));
		}catch(IllegalArgumentException exc){
			// Both curves rejected the key as off-curve, so the secp256r1 exception is rethrown.
			// Any other IllegalArgumentException leaves res as it was, so a brainpool success
			// still stands.
			if(exc.getMessage().contains("Invalid point")){ // point is not valid on the curve
				if(invalidPoint){
					throw(exc);
				}
			}
		}
		return(res);
	}

    /**
     * Names the first curve whose verification succeeds, trying brainpoolp256r1 before secp256r1.
     * Any IllegalArgumentException counts as a failed attempt, and "unknown" means neither curve
     * verified.
     */
    public String checkSignatureType(byte[] publicKey){
        JSBLUtil.checkParamNotNull(publicKey);
        HexString calculatedHash=CryptoUtil.calculateSHA256ByteArray(customerControlImage.getCustomerControlImageData().encode());
        HexString expectedHash=customerControlImage.getSignature();
        try{
            if(CryptoUtil.verifyEcSignatureBrainpool(calculatedHash, expectedHash, HexString.fromByteArray(publicKey))){
                return("brainpoolp256r1");
            }
        }catch(IllegalArgumentException exc){
        }
        try{
            if(CryptoUtil.verifyEcSignatureSecp256r1(calculatedHash, expectedHash, HexString.fromByteArray(publicKey))){
                return("secp256r1");
            }
        }catch(IllegalArgumentException exc){
        }
        return("unknown");
	}	
	
	/**
	 * True only when the SHA-256 of the given image's encoding equals the JCOP image hash recorded
	 * in this image's data.
	 */
	public boolean doesJCOPControlImageMatch(JCOPControlImage jCOPControlImage){
		HexString calculatedHash=CryptoUtil.calculateSHA256ByteArray(jCOPControlImage.encode());
		HexString expectedHash=getOriginalObject().getCustomerControlImageData().getJCOPControlImageHash();
		return(calculatedHash.equals(expectedHash));
	}

	/**
	 * Two images are equal when their library objects encode to the same hex string, so wrappers
	 * around distinct but identical objects compare equal.
	 */
	@Override
	public boolean equals(Object object){
		if(!(object instanceof CustomerControlImage)){
			return false;
		}

		CustomerControlImage cci=(CustomerControlImage)object;

		HexString cciHexString1 = this.getOriginalObject().encode();
		HexString cciHexString2= cci.getOriginalObject().encode();

		return cciHexString1.equals(cciHexString2);
	}

	/**
	 * Hashes the same encoding that equals compares, which keeps the two consistent. Each call
	 * re-encodes the image.
	 */
	@Override
	public int hashCode(){
		return this.getOriginalObject().encode().hashCode();
	}
}
