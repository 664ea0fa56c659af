/*
 * Maps the generic two-byte status values to constants; get scans every constant and returns null
 * for an unknown value, which lets JRCPStatusCode.All try other code sets.
 */
package com.ralvelor.id.jrcp.messages;

public enum GenericStatusCode implements JRCPStatusCode {

	OK((short) 0x0000),
	GenericError((short) 0x0001),
	CardRemoved((short) 0x0002),
	UnsupportedCommandReceived((short) 0x00FF);

	public final short data;

	private GenericStatusCode(short data) {
		this.data = data;
	}

	@Override
	public short getData() {
		return data;
	}

	public static GenericStatusCode get(short data) {
		for (GenericStatusCode val : GenericStatusCode.values()) {
			if (data == val.data) {
				return val;
			}
		}
		return null;
	}
}
