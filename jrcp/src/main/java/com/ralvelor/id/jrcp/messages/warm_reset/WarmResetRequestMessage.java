package com.ralvelor.id.jrcp.messages.warm_reset;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Warm Reset request. The payload holds the waiting time after which a Cold
 * Reset should be performed if the card does not respond.
 */
public class WarmResetRequestMessage extends JRCPRequestMessage {
	/**
	 * The payload must be exactly this many bytes; the constructor rejects any other length.
	 */
	public static final int SIZE_WAITING_TIME = 4;

	/**
	 * Set once the waiting time has been decoded, so later calls return the cached value.
	 */
	private boolean memoWaitingTime = false;
	private int waitingTime;

	public WarmResetRequestMessage(byte sad, byte[] header, byte[] payload) throws IOException {
		// 0x30 is 48, the message type the channel server dispatches to this class.
		super((byte) 0x30, sad, header, payload);
		if (payload.length != SIZE_WAITING_TIME) {
			throw new IOException("Invalid payload length.");
		}
		// A node address of 0xFF is rejected for this message.
		if (nad == (byte) 0xFF) {
			throw new IOException("Invalid node address.");
		}
		// no dummy setup as there are no parameters to parse
	}

	/**
	 * Creates a Warm Reset request that falls back to a Cold Reset if the card
	 * does not respond within {@code waitingTime}.
	 * 
	 * @param sad         The sender address to use.
	 * @param header      The header data to use.
	 * @param waitingTime The period after which a Cold Reset should be performed if
	 *                    card is unresponsive.
	 * @return The object representing this request.
	 */
	public static WarmResetRequestMessage create(byte sad, byte[] header, int waitingTime) {
		try {
			// Constructor failures become IllegalArgumentException because the caller supplied the
			// bad arguments.
			return new WarmResetRequestMessage(sad, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(waitingTime));
		} catch (IOException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * 
	 * @return The period after which a Cold Reset should be performed if card is
	 *         unresponsive.
	 */
	public int getWaitingTime() {
		if (!memoWaitingTime) {
			// The four payload bytes are read big-endian from offset 0, e.g. 00 00 03 E8 gives
			// 1000.
			waitingTime = JRCPHelper.getBigEndianInt(payload, 0);
			memoWaitingTime = true;
		}
		return waitingTime;
	}

	@Override
	protected String toStringHeader() {
		return super.toStringHeader() + "WarmReset";
	}

	@Override
	protected String toStringBody() {
		return super.toStringBody() + String.format(", waitingTime:%d", getWaitingTime());
	}
}
