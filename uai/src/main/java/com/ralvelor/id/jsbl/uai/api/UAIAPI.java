/*
 * Returns the package's manifest implementation version prefixed with "v", or a development
 * placeholder when none is set.
 */
package com.ralvelor.id.jsbl.uai.api;

public class UAIAPI{
	public static final String getVersion(){
		String version=UAIAPI.class.getPackage().getImplementationVersion();
		if(version==null){
			version="(in development)";
		}else{
			version="v"+version;
		}
		
		return(version);
	}
}
