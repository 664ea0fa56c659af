/*
 * Wraps a library constraint object for the public API and forwards key, value and text to it.
 * getOriginalObject lets sibling wrappers in this package reach the wrapped instance.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

public class Constrain {
	private com.ralvelor.id.jsbl.uai.lib.objects.Constrain constrain;

	com.ralvelor.id.jsbl.uai.lib.objects.Constrain getOriginalObject(){
		return(constrain);
	}
	
	public Constrain(com.ralvelor.id.jsbl.uai.lib.objects.Constrain constrain){
		this.constrain=constrain;
	}
	
	public String getKey(){
		return(constrain.getKey());
	}
	
	public String toString(){
		return(constrain.toString());
	}
	
	public String getValue(){
		return(constrain.getConstrainValue());
	}
}
