package com.ralvelor.id.jc;

/**
 * Applet giving read access to card memory (debug builds): READ MEMORY 80 B0 00 00 04, the
 * 4-byte address and Le.
 */
public class NativeApplet extends JCApplet {

	public byte[] read(int address, int len) {
		setHeader(0x80, 0xB0, 0x00, 0x00);
		apdu[4] = 4;
		JCUtil.intToByteArray(apdu, 5, address);
		apdu[9] = (byte) len;
		byte[] response = JCUtil.check9000(card.send(0, apdu, 0, 10));
		if (response.length - 2 < len)
			throw new JCException(-4, response, "Short memory read.");
		return java.util.Arrays.copyOf(response, len);
	}
}
