/*
 * Maps the two-byte status codes of TIMING INFORMATION STATUS responses to constants; getData
 * gives the code to encode, and get finds the constant for a decoded code.
 */
package com.ralvelor.id.jrcp.messages.timing_information;

import com.ralvelor.id.jrcp.messages.JRCPStatusCode;

public enum TimingStatusCode implements JRCPStatusCode{
	OK((short) 0x0000),
	Error((short) 0x0001);
	

    public final short data;

    private TimingStatusCode(short data) {
        this.data = data;
    }

    @Override
    public short getData() {
        return data;
    }

    public static TimingStatusCode get(short data) {
        for (TimingStatusCode i : TimingStatusCode.values()) {
            if (data == i.getData()) {
                return i;
            }
        }
        // Any code other than 0x0000 or 0x0001 gives null here, so getStatus returns null instead
        // of throwing.
        return null;
    }
}
