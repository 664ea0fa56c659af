package com.ralvelor.id.javacard.wrapper.mpreader;

/**
 * Contract for one reader terminal: set it up on a port, open and close it, exchange APDUs, and
 * read card identifiers and timing values.
 */
public interface MPReaderTerminal {

  /**
   * Each constant carries a fixed integer code from 0 to 3, which toInt returns. The codes do not
   * depend on declaration order, so reordering the constants leaves them unchanged.
   */
  public enum BlockingMode {

    NOT_BLOCKING(0), BLOCKING(1), CONCURRENT_MODE(2), OVERRIDE(3);
    int _value = 0;

    BlockingMode(int value) {
      _value = value;
    }

    public int toInt() {
      return _value;
    }
  }

  public int getProcessTimeOptions();

  public void resetProcessTimeTrans();

  public long getProcessTimeLastAPDU();

  public long getProcessTimeTrans();

  public void open();

  public void close();

  public byte[] getAtr();

  public int getState();

  public void init(String port);

  public String getReaderName();

  public int getATQ();

  public int getSAK();

  public int getUID();

  /**
   * This method is declared to throw any Exception, so callers cannot rely on receiving only
   * MPReaderTerminalException from it.
   */
  public byte[] sendApdu(byte[] apdu) throws Exception;

  /**
   * Gets the value as number of milliseconds the device is powered up
   * 
   * @return Number of milliseconds
   * @throws MPReaderTerminalException
   */
  public long getTickCount() throws MPReaderTerminalException;

  /**
   * Gets the tag response time.
   * 30us = defined time FDT for card response after reader sent last bit
   * 10.2us = defined time for single bit transfer of an end card
   * delay = 30us - pcdAnswerDelay / 10.2us
   * 
   * @param lastOperationTime
   *          true = return response time since last card operation
   *          false = return the minimum response time for this RF protocol
   * 
   * @return the response time
   * @throws MPReaderTerminalException
   */
  public long getPiccResponseTime2(boolean lastOperationTime)
      throws MPReaderTerminalException;

  /**
   * Gets the first card found in the reader antenna field.
   * 
   * @param systemCode
   *          Pre-defined system code wildcard (0xffff) will respond all cards
   * @param requestCode
   *          0: No fixed information code = only the UID is returned
   *          1: system code = the IDm and system code(s) are returned
   *          2: communication throughput = the IDm and the communication
   *          throughput are returned
   * @return the UID of the card in the field
   * @throws MPReaderTerminalException
   */
  public byte[] felicaPolling(short systemCode, byte requestCode)
      throws MPReaderTerminalException;

  /**
   * As felicaPolling(short, byte), in the given time slot.
   */
  public byte[] felicaPolling(short systemCode, byte requestCode, byte timeSlot)
      throws MPReaderTerminalException;

  /**
   * The card type chosen by init, one of the cardTypes values.
   */
  public byte getCardType();

  /**
   * Sends len bytes of apdu from offset.
   */
  public byte[] sendApdu(byte[] apdu, int offset, int len) throws Exception;


}
