/*
 * Read-only API view of one library update control case. It exposes the case's OSID, RSN, CSN and
 * FSN value lists and the index of the action it selects.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

import java.util.List;

public class UpdateControlCase {
	private com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCase updateControlCase;
	
	com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCase getOriginalObject(){
		return(updateControlCase);
	}

	public UpdateControlCase(com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCase updateControlCase){
		this.updateControlCase=updateControlCase;
	}
	
	public List<Integer> getOSID(){
		return(updateControlCase.getOSID());
	}

	public List<Integer> getRSN(){
		return(updateControlCase.getRsn());
	}

	public List<Integer> getCSN(){
		return(updateControlCase.getCsn());
	}

	public List<Integer> getFSN(){
		return(updateControlCase.getFsn());
	}

	/**
	 * Returns the wrapped case's script index under the API's action naming.
	 */
	public Integer getActionIndex(){
		return(updateControlCase.getScriptIndex());
	}
	
	public String toString(){
		return(updateControlCase.toString());
	}
}
