/*
 * Drives a PC/SC reader through javax.smartcardio. init looks up the named reader, and open or
 * waitForCard connects to the card with any protocol and keeps its basic channel. send and
 * sendWithoutLog transmit command APDUs on that channel, and close disconnects. card and channel
 * are shared state: waitForCard reuses an existing connection and connects only when none exists,
 * and sending fails with code -6 until a channel is set. Outside getState, CardExceptions are
 * printed and swallowed, so failures show up as null or empty results or unchanged fields.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;

import java.security.NoSuchAlgorithmException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * PC/SC terminal.
 */
public class PcscTerminal extends JCTerminal {

	private CardTerminals terminals = null;
	private CardTerminal terminal = null;
	private Card card = null;
	private CardChannel channel = null;
	private String cardName="";

	/**
	 * Create a PC/SC terminal instance
	 *
	 * @param terminal
	 *            the name of the PC/SC reader to use
	 * @return this terminal, or null if PC/SC is not available
	 */
	@Override
	public JCTerminal init(Object terminal) {
		try {
			terminals = TerminalFactory.getInstance("PC/SC", null).terminals();
			// A null reader name makes getTerminal throw NullPointerException, which is also
			// reported as null. An unknown name fails init, as in LPCSCJCTerminal.
			this.terminal = terminals.getTerminal((String) terminal);
			if (this.terminal == null) {
				throw new JCException(-6, null, "no such reader " + terminal);
			}
		} catch (NoSuchAlgorithmException e) {
			// Raised by TerminalFactory.getInstance when no PC/SC provider is available.
			return null;
		} catch (NullPointerException e) {
			return null;
		}
		return this;
	}

	@Override
	public void open() {
		try {
			// "*" lets the card use any available protocol. If connect throws, card keeps its
			// previous value and channel is not set.
			card = terminal.connect("*");
			if(card != null) {
				channel = card.getBasicChannel();
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] waitForCard(int timeout) {
		return waitForCard(timeout, false);
	}

	@Override
	public byte[] waitForCard(int timeout, boolean warm) {
		return waitForCard(timeout, warm, false);
	}

	/**
	 * Example: if open has already connected a card, its ATR is returned at once. With no card
	 * present, waitForCardPresent blocks for up to timeout milliseconds (0 waits without limit);
	 * once a card arrives, the method calls itself with the same timeout to connect and read the
	 * ATR.
	 */
	@Override
	public byte[] waitForCard(int timeout, boolean warm, boolean cold) {
		if (warm || cold) {
			throw new JCException(-8, null,
					"Power-On-Reset &/or warm ATR not supported");
		}
		try {
			if(terminal.isCardPresent()) {
				setLastResponse("".getBytes(),true);
				ATR atr = null;
				if(card != null) {
					atr = card.getATR();
				} else {
					// Connecting here also sets channel, so send works after waitForCard without a
					// separate open.
					card = terminal.connect("*");
					if(card == null) {
						return null;
					}
					atr = card.getATR();
					channel = card.getBasicChannel();
				}
				return atr.getBytes();
			} else {
				if (!terminal.waitForCardPresent(timeout))
					return null;
				else
					return waitForCard(timeout);
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
		// Reached only after a CardException.
		return null;
	}

	@Override
	public byte[] waitForCardSPI(byte spi, int timeout, boolean warm, boolean cold) {
		throw new JCException(-9, null,
				"Reading card state not supported");
	}

	@Override
	public void close() {
		if (card != null) {
			try {
				// false leaves the card unreset on disconnect. card is cleared only on success, so
				// the next waitForCard reconnects instead of reusing the old ATR.
				card.disconnect(false);
				card=null;
			} catch (CardException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns bit flags: 1 when init never set a terminal, 4 when a card is present, 0 for an
	 * empty reader, and 8 alone when the presence check throws.
	 */
	@Override
	public int getState() {
		try {
			int state = 0;
			if( terminal == null ) {
				state |= 1;
			} else {
				if( terminal.isCardPresent()) {
					state |= 4;
				}
			}
			return state;
		} catch (CardException e) {
			return 8;
		}
	}

	@Override
	public byte[] send(int nodeAddress, byte[] data, int offset, int length) {
		// Only node address 0, or -1 when no NAD is given, is sent. Any other address, or a
		// transmit error, returns an empty array.
		if(nodeAddress <= 0x00) {
			if (channel == null) {
				throw new JCException(-6, null, "No card connected");
			}
			try {
				setLastResponse("".getBytes(),true);
				// ResponseAPDU.getBytes includes the two status bytes, so a reply has at least two
				// bytes and an empty array means a skipped or failed exchange. A slice that
				// CommandAPDU cannot parse throws IllegalArgumentException, which is not caught.
				final ResponseAPDU response = channel.transmit(new CommandAPDU(data,offset,length));
				return response.getBytes();
			} catch (CardException e) {
				e.printStackTrace();
			}
		}
		return new byte[0];
	}

	@Override
	public byte[] sendWithoutLog(int nodeAddress, byte[] data, int offset, int length) {
		// Applies the same node-address rule, channel check and exchange as send.
		if(nodeAddress <= 0x00) {
			if (channel == null) {
				throw new JCException(-6, null, "No card connected");
			}
			try {
				setLastResponse("".getBytes(),true);
				final ResponseAPDU response = channel.transmit(new CommandAPDU(data,offset,length));
				return response.getBytes();
			} catch (CardException e) {
				e.printStackTrace();
			}
		}
		return new byte[0];
	}

    @Override
    public byte[] send(int nodeAddress, byte[] data, int offset, int length,
            byte baudrate) {
        // Not supported
        throw new JCException(-8, null,
                "Supported only for SCR readers!!!");
    }

    @Override
    public byte[] sendHCIEvent(byte GID, byte PIPE, byte evType, byte[] evData)
            throws JCException {
        // Not supported
        throw new JCException(-9, null,
                "Sending HCI events is not supported on this terminal!!");
    }

    @Override
    public EventDataNode[] getHCIEvent(byte[] data) throws JCException {
        // Not supported
        throw new JCException(-9, null,
                "Reading HCI events is not supported on this terminal!!");
    }

    @Override
    public int getState(int nodeAddress) {
        // Not supported
        throw new JCException(-9, null,
                "Reading card state with node address is not supported");
    }
}
