/*
 * Wraps a library update control data object, which is either given directly or decoded from a DER
 * file, and exposes its cases as UpdateControlCase wrappers. The file constructor parses the DER
 * content and clears the last pooled hex string once decoding succeeds.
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
import java.util.LinkedList;
import java.util.List;

public class UpdateControlData{
	private com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlData updateControlData;
	
	com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlData getOriginalObject(){
		return(updateControlData);
	}

	public UpdateControlData(com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlData updateControlData){
		this.updateControlData=updateControlData;
	}
	
	/**
	 * A missing file raises FileNotFoundException. Decode failures are wrapped as UAIAPIException
	 * with the generic message "ERR", and the cause is kept.
	 */
	public UpdateControlData(File updateControlDataFile) throws IOException, UAIAPIException {
		JSBLUtil.checkParamNotNull(updateControlDataFile);

		if(!updateControlDataFile.exists()){
			throw new FileNotFoundException(updateControlDataFile.getAbsolutePath()+" - ile does not exist");
		}
		
		try {
			updateControlData = com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlData.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromFile(updateControlDataFile.getCanonicalPath(), true)));
			Asn1HexStringPool.removeLastHexString();		
		} catch (UAIException e) {
			throw new UAIAPIException("ERR",e);
		}
	}
	
	public String toString(){
		return(updateControlData.toString());
	}
	
	public void saveToFile(File file) throws IOException{
		updateControlData.saveToFile(file);
	}
	
	/**
	 * Builds a fresh LinkedList on each call, wrapping the library cases in their original order.
	 */
	public List<UpdateControlCase> getUpdateControlCaseList(){
		List<UpdateControlCase> res=new LinkedList<UpdateControlCase>();
		for(com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCase updateControlCase:updateControlData.getUpdateControlCases()){
			res.add(new UpdateControlCase(updateControlCase));
		}
		return(res);
	}
}
