package com.ralvelor.id.javacard.wrapper.sccomm;

/**
 * A reader reached through the SCComm host library (JNI, library "SCComm"). The library exists
 * for Windows only; elsewhere the constructor refuses with an SCCommTerminalException.
 * Settings are kept here and handed to the library when the terminal is opened.
 */
public class SCCommTerminal {

	private final byte terminalMode;
	private int optionsPCSC, tcpIpOptions, comPort, cardType;
	private int i2cPowerOption, i2cBitRateOption, i2cSlaveAddrOption, spiBitRateOption;
	private boolean i2cBirdIsUsed;
	private String readerName;
	private long processTimeLastAPDU_SYS, processTimeTrans_SYS, processTimeTrans_PICC;

	public SCCommTerminal(byte terminalMode) throws SCCommTerminalException {
		try {
			System.loadLibrary("SCComm");
		} catch (UnsatisfiedLinkError e) {
			throw new SCCommTerminalException("SCComm library not available on this system (" + System.getProperty("os.name") + "): " + e.getMessage());
		}
		this.terminalMode = terminalMode;
	}

	private native int nOpen(byte mode, int readerKind, String readerName, int[] settings);
	private native int nClose();
	private native byte[] nReset(boolean extendedATS, int timeout);
	private native byte[] nTransmit(byte[] data, boolean raw, int timeoutMs);
	private native int nState();
	private native String[] nReaders();
	/** 0 unique identifier, 1 answer to request, 2 select acknowledge. */
	private native byte[] nCardInfo(int which);
	/** Card processing time of the last exchange, in microseconds. */
	private native long nPiccTime();

	private static void check(int rc, String what) throws SCCommTerminalException {
		if (rc != 0)
			throw new SCCommTerminalException(what + " failed, error " + rc);
	}

	public void openTerminal(int readerKind, String readerName) throws SCCommTerminalException {
		check(nOpen(terminalMode, readerKind, readerName, new int[] {optionsPCSC, tcpIpOptions, comPort, cardType,
				i2cPowerOption, i2cBitRateOption, i2cSlaveAddrOption, spiBitRateOption, i2cBirdIsUsed ? 1 : 0}), "Open");
		this.readerName = readerName;
	}

	public void close() throws SCCommTerminalException {
		check(nClose(), "Close");
	}

	public byte[] reset(boolean extendedATS, int timeout) throws SCCommTerminalException {
		byte[] atr = nReset(extendedATS, timeout);
		if (atr == null)
			throw new SCCommTerminalException("Reset failed");
		return atr;
	}

	private byte[] exchange(byte[] data, int offset, int length, boolean raw, int timeoutMs) throws SCCommTerminalException {
		long start = System.nanoTime();
		byte[] answer = nTransmit(java.util.Arrays.copyOfRange(data, offset, offset + length), raw, timeoutMs);
		processTimeLastAPDU_SYS = (System.nanoTime() - start) / 1000;
		processTimeTrans_SYS += processTimeLastAPDU_SYS;
		processTimeTrans_PICC += nPiccTime();
		if (answer == null)
			throw new SCCommTerminalException("Exchange failed");
		return answer;
	}

	public byte[] sendApdu(byte[] apdu, int offset, int length) throws SCCommTerminalException {
		return exchange(apdu, offset, length, false, 0);
	}

	public byte[] sendraw(byte[] data, int offset, int length, int timeoutMs) throws SCCommTerminalException {
		return exchange(data, offset, length, true, timeoutMs);
	}

	/** 0 error, 1 contact, 2 contactless, 3 card present, -1 none. */
	public int getTerminalState() { return nState(); }
	public String[] getAvailableReaderList() { return nReaders(); }
	public String getReaderName() { return readerName; }
	public byte[] getUniqueIdentifier() { return nCardInfo(0); }
	public byte[] getAnswerToRequest() { return nCardInfo(1); }
	public byte getSelectAcknowledge() { byte[] sak = nCardInfo(2); return sak == null || sak.length == 0 ? 0 : sak[0]; }
	public long getProcessingTime() { return nPiccTime(); }
	public long getProcessTimeLastAPDU_PICC() { return nPiccTime(); }
	public long getProcessTimeLastAPDU_SYS() { return processTimeLastAPDU_SYS; }
	public long getProcessTimeTrans_PICC() { return processTimeTrans_PICC; }
	public long getProcessTimeTrans_SYS() { return processTimeTrans_SYS; }
	public void resetProcessTimeTrans_PICC() { processTimeTrans_PICC = 0; }
	public void resetProcessTimeTrans_SYS() { processTimeTrans_SYS = 0; }

	public int getOptionsPCSC() { return optionsPCSC; }
	public void setOptionsPCSC(int options) { optionsPCSC = options; }
	public void setTcpIp(int options) { tcpIpOptions = options; }
	public int getComPort() { return comPort; }
	public void setComPort(int port) throws SCCommTerminalException { comPort = port; }
	public void setCardType(int type) throws SCCommTerminalException { cardType = type; }
	public int getI2CPowerOption() { return i2cPowerOption; }
	public void setI2CPowerOption(int option) { i2cPowerOption = option; }
	public boolean getI2CBirdIsUsed() { return i2cBirdIsUsed; }
	public void setI2CBirdIsUsed(boolean used) { i2cBirdIsUsed = used; }
	public int getI2CBitRateOption() { return i2cBitRateOption; }
	public void setI2CBitRateOption(int option) { i2cBitRateOption = option; }
	public int getI2CSlaveAddrOption() { return i2cSlaveAddrOption; }
	public void setI2CSlaveAddrOption(int option) { i2cSlaveAddrOption = option; }
	public int getSPIBitRateOption() { return spiBitRateOption; }
	public void setSPIBitRateOption(int option) { spiBitRateOption = option; }
}
