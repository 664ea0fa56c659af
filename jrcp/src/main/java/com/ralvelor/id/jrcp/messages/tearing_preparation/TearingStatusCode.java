package com.ralvelor.id.jrcp.messages.tearing_preparation;

import com.ralvelor.id.jrcp.messages.JRCPStatusCode;

/**
 * Status values of a tearing preparation response, sent as a 2-byte code.
 */
public enum TearingStatusCode implements JRCPStatusCode {
    /** OK */
    OK((short) 0),
    /** Error */
    Error((short) 1);

    public final short data;

    TearingStatusCode(short data) {
        this.data = data;
    }

    /**{@inheritDoc} */
    @Override
    public short getData(){
        return data;
    }

    /**
     * Reads the given short code and returns the appropriate TearingStatusCode.
     * @param code Code to lookup.
     * @return TearingStatusCode, or 'null' if not available.
     */
    public static TearingStatusCode get (short code) {
        // Linear scan. Codes must stay unique, or the first declared constant wins.
        for (TearingStatusCode item : values())
            if (code == item.data) return item;

        return null;
    }
}
