/*
 * Wraps a library delivery package, built either from an existing library object or by reading hex
 * data from a file or byte array, parsing it as ASN.1 and decoding it as DER. After a successful
 * decode, the last entry is removed from Asn1HexStringPool. The control image and update scripts
 * are returned as new wrappers on each call, while saving and toString go straight to the library
 * object. Equality and hashing both re-encode the wrapped object on every call, so they stay
 * consistent.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

import com.ralvelor.id.jsbl.uai.api.util.UAIAPIException;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1HexStringPool;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Public wrapper around the library delivery package. Equality is by full encoding.
 */
public class DeliveryPackage{
	/**
	 * The only state; every other method reads the package through this field.
	 */
	private com.ralvelor.id.jsbl.uai.lib.objects.DeliveryPackage deliveryPackage;

	/**
	 * Package-private accessor; equals uses it on both operands and hashCode uses it on this one.
	 */
	com.ralvelor.id.jsbl.uai.lib.objects.DeliveryPackage getOriginalObject(){
		return(deliveryPackage);
	}
	
	public DeliveryPackage(com.ralvelor.id.jsbl.uai.lib.objects.DeliveryPackage deliveryPackage){
		this.deliveryPackage=deliveryPackage;
	}
	
	/**
	 * The file must exist. Decode failures become UAIAPIException.
	 */
	public DeliveryPackage(File deliveryPackageFile) throws IOException, UAIAPIException {
		JSBLUtil.checkParamNotNull(deliveryPackageFile);

		if(!deliveryPackageFile.exists()){
			throw new FileNotFoundException(deliveryPackageFile.getAbsolutePath()+" - File does not exist");
		}

		try {
			// Loads the file from its canonical path as a HexString, parses that as ASN.1, then
			// decodes the tree into the library object.
			deliveryPackage = com.ralvelor.id.jsbl.uai.lib.objects.DeliveryPackage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromFile(deliveryPackageFile.getCanonicalPath(), true)));
			// Reached only after decoding succeeds; drops the pool entry from this parse.
			Asn1HexStringPool.removeLastHexString();		
		} catch (UAIException e) {
			throw new UAIAPIException("Error while reading Delivery Package",e);
		}
	}
	
	/**
	 * Decodes the same way as the file constructor, but from memory, with no existence check.
	 */
	public DeliveryPackage(byte[] deliveryPackageByteArray) throws IOException, UAIAPIException {
		JSBLUtil.checkParamNotNull(deliveryPackageByteArray);

		try {
			deliveryPackage = com.ralvelor.id.jsbl.uai.lib.objects.DeliveryPackage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromByteArray(deliveryPackageByteArray)));
			Asn1HexStringPool.removeLastHexString();		
		} catch (UAIException e) {
			throw new UAIAPIException("Error while reading delivery package",e);
		}
	}

	/**
	 * JCOPControlImage returns an Integer; if it is null, unboxing to int here throws
	 * NullPointerException.
	 */
	public int getMatchingAction(int OSID, int RSN, int CSN, int FSN){
		return getJCOPControlImage().getMatchingAction(OSID, RSN, CSN, FSN);
	}

	/**
	 * Each call wraps the same library object in a new wrapper.
	 */
	public JCOPControlImage getJCOPControlImage(){
		return(new JCOPControlImage(deliveryPackage.getJCOPControlImage()));
	}
	
	public UpdateScripts getUpdateScripts(){
		return(new UpdateScripts(deliveryPackage.getUpdateScripts()));
	}
	
	public void saveToFile(File file) throws IOException{
		deliveryPackage.saveToFile(file);
	}
	
	public String toString(){
		return(deliveryPackage.toString());
	}

	/**
	 * A null or foreign object gives false. Otherwise the full encodings are compared.
	 */
	@Override
	public boolean equals(Object object){
		if(!(object instanceof DeliveryPackage)){
			return false;
		}

		DeliveryPackage deliveryPackage = (DeliveryPackage) object;

		// Both sides are encoded afresh, so distinct wrappers with equal encodings compare equal.
		HexString dpHexString1 = this.getOriginalObject().encode();
		HexString dpHexString2= deliveryPackage.getOriginalObject().encode();

		return dpHexString1.equals(dpHexString2);
	}

	@Override
	public int hashCode(){
		// Hashes the same encoding that equals compares, so equal packages get equal hash codes.
		return this.getOriginalObject().encode().hashCode();
	}
}
