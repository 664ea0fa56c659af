package com.ralvelor.id.jrcp.messages.warm_reset;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Warm Reset response. The payload holds the Answer To Reset (ATR), if any.
 */
public class WarmResetResponseMessage extends JRCPResponseMessage {
	public WarmResetResponseMessage(byte sad, byte[] header, byte[] payload, byte[] trailer) throws IOException {
		// Received payloads have no length check here; only create() limits the ATR size.
		super((byte) 0x30, sad, header, payload, trailer);
		// A node address of 0xFF is rejected, as in the request.
		if (nad == (byte) 0xFF) {
			throw new IOException("Invalid node address.");
		}
		// no dummy setup as there are no parameters to parse
	}

	/**
	 * Creates a response carrying the Answer To Reset (ATR).
	 * 
	 * @param sad    The sender address to use.
	 * @param header The header data to use.
	 * @param atr    The ATR to send in the response. May be {@code null}.
	 * @return The object representing this response.
	 */
	public static WarmResetResponseMessage create(byte sad, byte[] header, byte[] atr) {
		// An ATR is limited to 255 bytes, so 256 is rejected. A null ATR skips the check.
		if ((atr != null) && (atr.length > 255)) {
			throw new IllegalArgumentException("ATR size is not within specified limits.");
		}
		try {
			// Messages built here carry no trailer.
			return new WarmResetResponseMessage(sad, JRCPHelper.copy(header), JRCPHelper.copy(atr), null);
		} catch (IOException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Creates a response without an ATR.
	 * 
	 * @param sad    The sender address to use.
	 * @param header The header data to use.
	 * @return The object representing this response.
	 */
	public static WarmResetResponseMessage createNoATR(byte sad, byte[] header) {
		// Same as create() with a null ATR, so the length check is skipped.
		return create(sad, header, null);
	}

	/**
	 * 
	 * @return A copy of the ATR. If no ATR was received, this may be {@code null}
	 *         or empty.
	 */
	public byte[] getATR() {
		return JRCPHelper.copy(payload);
	}

	@Override
	protected String toStringHeader() {
		return super.toStringHeader() + "WarmReset";
	}

	@Override
	protected String toStringBody() {
		return super.toStringBody() + String.format(", ATR:%s", JRCPHelper.getHexPrint(getATR()));
	}
}
