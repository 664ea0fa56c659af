/*
 * Wraps a library JCOP control image, which is either given directly or decoded from a DER file or
 * byte array. It exposes the update control data and constraints as new API wrappers and looks up
 * the matching action for an OSID/RSN/CSN/FSN combination. It also produces APDU command lists,
 * optionally written to .apdu and .jcsh files. encode supplies the bytes whose SHA-256
 * CustomerControlImage compares against its stored hash, and verifySignature checks a
 * brainpoolP256r1 signature over the encoded image data.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

import com.ralvelor.id.crypto.encryption.CryptoUtil;
import com.ralvelor.id.jsbl.uai.api.util.UAIAPIException;
import com.ralvelor.id.jsbl.uai.api.util.Utils;
import com.ralvelor.id.jsbl.uai.util.APDUUAI;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLException;
import com.ralvelor.id.jsbl.util.JSBLExportUtil;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1HexStringPool;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class JCOPControlImage {
	private com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage jCOPControlImage;
	
	com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage getOriginalObject(){
		return(jCOPControlImage);
	}
	
	public HexString encode(){
		return(jCOPControlImage.encode());
	}
	
	/**
	 * Sets up the export logger before checking or reading the file. A missing file raises
	 * FileNotFoundException, and a decode failure raises UAIAPIException.
	 */
	public JCOPControlImage(File jCOPControlImageFile) throws IOException, UAIAPIException {
		JSBLUtil.checkParamNotNull(jCOPControlImageFile);
		JSBLExportUtil.setupLogger();

		if(!jCOPControlImageFile.exists()){
			throw new FileNotFoundException(jCOPControlImageFile.getAbsolutePath()+" - File does not exist");
		}
		
		try {
			jCOPControlImage = com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromFile(jCOPControlImageFile.getCanonicalPath(), true)));
			Asn1HexStringPool.removeLastHexString();		
		} catch (UAIException e) {
			throw new UAIAPIException("Error while reading the JCOPControlImage",e);
		}
	}
	
	public JCOPControlImage(byte[] jCOPControlImageByteArray) throws IOException, UAIAPIException{
		try{
			jCOPControlImage = com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromByteArray(jCOPControlImageByteArray)));
			Asn1HexStringPool.removeLastHexString();		
		} catch (UAIException e) {
			throw new UAIAPIException("Error while reading the JCOPControlImage",e);
		}
	}

	public JCOPControlImage(com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage jCOPControlImage){
		this.jCOPControlImage=jCOPControlImage;
	}
	
	public String toString(){
		return(jCOPControlImage.toString());
	}
	
	public UpdateControlData getUpdateControlData(){
		return(new UpdateControlData(jCOPControlImage.getJCOPControlImageData().getUpdateControlData()));
	}
	
	/**
	 * Delegates the lookup to the library image and returns its Integer result unchanged.
	 */
	public Integer getMatchingAction(int OSID, int RSN, int CSN, int FSN){
		return jCOPControlImage.getMatchingAction(OSID, RSN, CSN, FSN);
    }
	
	/**
	 * Uses a LinkedList, where CustomerControlImage uses an ArrayList. Each call wraps every
	 * library constraint anew.
	 */
	public List<Constrain> getConstrains(){
		List<Constrain> res=new LinkedList<Constrain>();
		for(com.ralvelor.id.jsbl.uai.lib.objects.Constrain constrain:jCOPControlImage.getJCOPControlImageData().getConstrains().getConstrainsList()){
			res.add(new Constrain(constrain));
		}
		return(res);
	}

	public void saveToFile(File file) throws IOException {
		jCOPControlImage.saveToFile(file);
	}	
	
	public List<String> toApdu() throws IOException, UAIAPIException{
		return(toApdu(null,false,null));
	}
	
	public List<String> toApdu(File outputFolderPath, boolean createDotApdu) throws IOException, UAIAPIException{
		return(toApdu(outputFolderPath,createDotApdu,"jCOPControlImage"));
	}

	/**
	 * Follows the same output rules as CustomerControlImage.toApdu: the APDU list is always
	 * returned, files are written only when a folder is given, and the .apdu file only with
	 * createDotApdu. For example, the two-argument form with folder "out" writes
	 * out/jCOPControlImage.jcsh.
	 */
	public List<String> toApdu(File outputFolderPath, boolean createDotApdu, String filename) throws IOException, UAIAPIException{
		try {
			List<String> res=jCOPControlImage.toApdu(APDUUAI.outputSyntax.APDU);
			
			if(outputFolderPath!=null){
				if(createDotApdu){
					String stringAPDU=Utils.joinListOfStrings(res);
					Utils.saveToFile(stringAPDU, new File(outputFolderPath+"/"+filename+".apdu"));					
				}
				String stringJCSH=Utils.joinListOfStrings(jCOPControlImage.toApdu(APDUUAI.outputSyntax.JCSH));
				Utils.saveToFile(stringJCSH, new File(outputFolderPath+"/"+filename+".jcsh"));
			}
			
			return(res);
		}catch(JSBLException e){
			throw new UAIAPIException(e.getMessage(),e);
		}
	}
	
	/**
	 * An image without a signature is reported as unverified rather than passed to the verifier.
	 */
	public boolean verifySignature(byte[] publicKey){
		if(this.jCOPControlImage.getSignature()==null){
			return(false);
		}
		
		// The hash covers only the image data, not the signature held beside it.
		HexString hash=CryptoUtil.calculateSHA256ByteArray(jCOPControlImage.getJCOPControlImageData().encode());
		HexString signature=jCOPControlImage.getSignature();
		return(CryptoUtil.verifyEcSignatureBrainpool(hash, signature, HexString.fromByteArray(publicKey)));
		
	}
}
