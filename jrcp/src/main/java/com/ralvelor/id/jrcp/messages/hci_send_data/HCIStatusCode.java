package com.ralvelor.id.jrcp.messages.hci_send_data;

import com.ralvelor.id.jrcp.messages.JRCPStatusCode;

/**
 * Status values of an HCISendData response, carried as a 2-byte code.
 */
public enum HCIStatusCode implements JRCPStatusCode {
    /** OK. */
    OK((short) 0),
    /** Error. */
    Error((short) 1);

    public final short data;

    HCIStatusCode(short data) {
        this.data = data;
    }

    /**{@inheritDoc} */
    @Override
    public short getData() {
        return data;
    }

    /**
     * Reads the given short code and returns the appropriate HCIStatusCode.
     * @param code Code to lookup.
     * @return HCIStatus Code, or 'null' if not available.
     */
    public static HCIStatusCode get(short code) {
        // Linear scan. Codes must stay unique, otherwise the first declared constant wins.
        for(HCIStatusCode item : values())
            if(code == item.data) return item;

        return null;
    }
}
