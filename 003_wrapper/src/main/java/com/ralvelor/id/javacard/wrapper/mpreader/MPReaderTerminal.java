/*
 * Declares what a contactless reader terminal offers: open and close, setup through init, card
 * identifiers (ATR, ATQ, SAK, UID), APDU exchange and timing queries. MPReaderFactory returns
 * implementations of it.
 */
package com.ralvelor.id.javacard.wrapper.mpreader;

public interface MPReaderTerminal {

	/**
	 * Each mode carries a fixed code from 0 to 3 in declaration order, which toInt returns.
	 */
	public enum BlockingMode {
		NOT_BLOCKING(0), BLOCKING(1), CONCURRENT_MODE(2), OVERRIDE(3);
		int _value = 0;

		BlockingMode(int type) {
			_value = type;
		}

		public int toInt() {
			return _value;
		}
	}

	public void open();

	public void close();

	public byte[] getAtr();

	public int getState();

	public void init(String params);

	public String getReaderName();

	public int getATQ();

	public int getSAK();

	public int getUID();

	public byte[] sendApdu(byte[] apduBytes) throws Exception;

	public long getTickCount() throws MPReaderTerminalException;

	public long getPiccResponseTime2(boolean b)
			throws MPReaderTerminalException;

}
