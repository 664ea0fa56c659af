/*
 * Status codes from several sets share one two-byte value space; All.get tries the generic, timing
 * and tearing sets in that order and returns the first match, or null when none holds the value.
 */
package com.ralvelor.id.jrcp.messages;

import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingStatusCode;
import com.ralvelor.id.jrcp.messages.timing_information.TimingStatusCode;

public interface JRCPStatusCode {

	public static final int SIZE_STATUS = 2;
	
	short getData();
	
	public static class All {
		
		public static JRCPStatusCode get(short data) {
			JRCPStatusCode ret;
			
			ret = GenericStatusCode.get(data);
			if(ret == null) {
				ret = TimingStatusCode.get(data);
			}
			if(ret == null) {
				ret = TearingStatusCode.get(data);
			}
			
			return ret;
		}
		
	}
}
