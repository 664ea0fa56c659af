package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;

/**
 Terminal class expected by JCShell when not connected to a card terminal.
 Sending data with send (int, byte[], int, int) throws an Error.
 *
 */
class NotConnectedTerminal extends JCTerminal
{
	//  ---  CONSTRUCTOR  --------------------------------------------------------

	/**
	 * Creates an instance of this class.
	 */
	NotConnectedTerminal ()
	{
	}

	//  ---  METHODS  ------------------------------------------------------------

	/**
	 * Fail to send.
	 */
	@Override
	public byte [] send (int ct, byte [] data, int lc, int le)
	{
		// Throws Error rather than JCException, so handlers catching Exception do not intercept
		// it.
		throw new Error ("Not connected to a terminal");
	}

	/**
	 * Unconditional success.
	 */
	@Override
	public void open ()
	{
	}

	/**
	 * Unconditional success.
	 */
	@Override
	public void close ()
	{
	}

	/**
	 * Returns state 1 unconditionally.
	 * @return 1
	 */
	@Override
	public int getState ()
	{
		// A constant state, independent of any card.
		return 1;
	}

	/**
	 * Returns null without waiting.
	 * @param timeOut ignored
	 */
	@Override
	public byte[] waitForCard (int timeOut)
	{
		return null;
	}

	/**
	 * Every waitForCard variant returns null at once, since no card can be present.
	 */
	@Override
	public byte[] waitForCard (int expected, boolean powerOn)
	{
		return null;
	}

	@Override
	public byte[] waitForCard (int msecs, boolean powerOn, boolean reset)
	{
		return null;
	}

	@Override
	public byte[] waitForCardSPI (byte spi, int timeOut, boolean powerOn, boolean reset)
	{
		return null;
	}

	@Override
	public byte[] sendWithoutLog (int ct, byte [] data, int lc, int le)
	{
		// Unlike the four-argument send, this and the five-argument send return null instead of
		// throwing.
		return null;
	}

	@Override
	public byte[] send (int ct, byte [] data, int lc, int le, byte double_div_log_flags)
	{
		return null;
	}

	/**
	 * Not supported; always throws.
	 */
	@Override
	public byte[] sendHCIEvent (byte eventType, byte tlvLen, byte paramTag, byte [] EventData) throws JCException
	{
		throw new JCException (-3, null, "Sending HCI events is not supported on this terminal!!");
	}

	/**
	 * Not supported; always throws.
	 */
	@Override
	public EventDataNode [] getHCIEvent (byte [] timeOut) throws JCException
	{
		throw new JCException (-3, null, "Reading HCI events is not supported on this terminal!!");
	}

	/**
	 * Not supported; always throws.
	 * @param nodeAddr Node address
	 */
	@Override
	public int getState (int nodeAddr)
	{
		// JCException is thrown here without a throws clause, so it is unchecked. Its code -9
		// differs from the -3 used for the HCI calls.
		throw new JCException (-9, null, "Reading card state with node address is not supported");
	}
}
