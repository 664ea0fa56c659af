/*
 * Wraps a library extended delivery package, which combines a delivery package with a customer
 * control image under a signature. It can be assembled from the two API wrappers plus a key and
 * signature, or decoded from a DER file or byte array. Its parts are handed back as fresh API
 * wrappers. verifySignature checks the SHA-256 of the encoded package data with a brainpoolP256r1
 * key.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

import com.ralvelor.id.crypto.encryption.CryptoUtil;
import com.ralvelor.id.jsbl.uai.api.util.UAIAPIException;
import com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackageData;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1HexStringPool;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExtendedDeliveryPackage {
	private com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackage extendedDeliveryPackage;

	com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackage getOriginalObject(){
		return(extendedDeliveryPackage);
	}
	
	/**
	 * Unwraps both API objects to their library originals, combines them into the package data,
	 * then attaches the key and signature. A UAIException from either constructor propagates
	 * unchanged.
	 */
	public ExtendedDeliveryPackage(DeliveryPackage deliveryPackage, CustomerControlImage cci, HexString key, HexString signature) throws UAIException{
		ExtendedDeliveryPackageData extendedDeliveryPackageData=new ExtendedDeliveryPackageData(deliveryPackage.getOriginalObject(), cci.getOriginalObject());
		this.extendedDeliveryPackage=new com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackage(extendedDeliveryPackageData, key, signature);
	}
	
	public ExtendedDeliveryPackage(com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackage extendedDeliveryPackage){
		this.extendedDeliveryPackage=extendedDeliveryPackage;
	}
	
	/**
	 * A missing file gives FileNotFoundException before any read; a decode failure becomes
	 * UAIAPIException.
	 */
	public ExtendedDeliveryPackage(File extendedDeliveryPackageFile) throws IOException, UAIAPIException {
		if(!extendedDeliveryPackageFile.exists()){
			throw new FileNotFoundException(extendedDeliveryPackageFile.getAbsolutePath()+ "- File does not exist");
		}

		try {
			extendedDeliveryPackage = com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromFile(extendedDeliveryPackageFile.getCanonicalFile(), true)));
			Asn1HexStringPool.removeLastHexString();
		} catch (UAIException e) {
			throw new UAIAPIException("Error while reading extended delivery package",e);
		}
	}

	/**
	 * Performs the same decode as the file constructor, but takes the DER bytes directly.
	 */
	public ExtendedDeliveryPackage(byte[] extendedDeliveryPackageByteArray) throws IOException, UAIAPIException {
		try {
			extendedDeliveryPackage = com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackage.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromByteArray(extendedDeliveryPackageByteArray)));
			Asn1HexStringPool.removeLastHexString();
		} catch (UAIException e) {
			throw new UAIAPIException("Error while reading extended delivery package",e);
		}
	}
	
	/**
	 * Each call wraps the contained library object in a new DeliveryPackage, so repeated calls
	 * return different wrapper instances over the same data.
	 */
	public DeliveryPackage getDeliveryPackage(){
		return(new DeliveryPackage(extendedDeliveryPackage.getExtendedDeliveryPackageData().getDeliveryPackage()));
	}
	
	public CustomerControlImage getCustomerControlImage(){
		return(new CustomerControlImage(extendedDeliveryPackage.getExtendedDeliveryPackageData().getCustomerControlImage()));
	}
	
	public String getSignature(){
		return(extendedDeliveryPackage.getSignature().toString());
	}

	/**
	 * Only brainpoolP256r1 is tried here, whereas CustomerControlImage also accepts secp256r1.
	 */
	public boolean verifySignature(byte[] publicKey){
		JSBLUtil.checkParamNotNull(publicKey);
		HexString calculatedHash=CryptoUtil.calculateSHA256ByteArray(extendedDeliveryPackage.getExtendedDeliveryPackageData().encode());
		HexString expectedHash=extendedDeliveryPackage.getSignature();
		return(CryptoUtil.verifyEcSignatureBrainpool(calculatedHash, expectedHash, HexString.fromByteArray(publicKey)));
	}

	public String toString(){
		return(extendedDeliveryPackage.toString());
	}

	public void saveToFile(File file) throws IOException{
		extendedDeliveryPackage.saveToFile(file);
	}
}
