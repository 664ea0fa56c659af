/*
 * Adapts an MPReaderTerminal, created by MPReaderFactory from a reader name, to the JCTerminal
 * interface. Lifecycle, ATR, state and APDU calls are forwarded to it, and the process-time
 * getters read the reader's own counters. ioctl and the get methods return the card's ATQ, SAK and
 * UID as four little-endian bytes. The timer methods act differently depending on whether the
 * instance is exactly an MP300Terminal or an MP500Terminal. Most reader failures are rethrown as
 * JCException -6.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.javacard.wrapper.mp300.MP300Terminal;
import com.ralvelor.id.javacard.wrapper.mp500.MP500Terminal;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderFactory;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminal;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminalBase;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminalException;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.JCShell;

public class MPReaderJCTerminal extends JCTerminal {

    /**
     * Assigned only in the constructor, which throws if the factory fails, so a constructed
     * instance holds a reader.
     */
    public MPReaderTerminal mpreader = null;

    /**
     * Starts at 0, below modeTwo (2), so logMessage prints nothing unless the level is raised to
     * at least 2.
     */
    private short logLevel = 0;

    private final int modeOne = 0x01;

    private final int modeTwo = 0x02;

    private final static String MP300_NAME = "MP300";
    private final static String MP500_NAME = "MP500";
    private final static int INVALID_VALUE = -1;

    /**
     * reader channel operation States
     */
    private final static int TERMINAL_ERROR = 0x00;
    private final static int TERMINAL_READY = 0x01;
    private final static int TERMINAL_BUSY = 0x02;
    private final static int STATE_ACTIVE = 0x04;

    private long timerStart = 0;
    private String lastError;

    private final static boolean DEBUG = false;


    /**
     * These four overrides report the reader's timing instead of the inherited fields.
     */
    @Override
    public int getProcessTimeOptions() {
        return mpreader.getProcessTimeOptions();

    }
    
    @Override
    public void resetProcessTimeTrans() {
        mpreader.resetProcessTimeTrans();
    }
    @Override
    public long getProcessTimeLastAPDU() {
        return mpreader.getProcessTimeLastAPDU();
    }
    
    @Override
    public long getProcessTimeTrans() {
        return mpreader.getProcessTimeTrans();
    }

    public MPReaderJCTerminal(String readername) {

        logMessage("constructor MPReaderJCTerminal()");

        try {

            mpreader = MPReaderFactory.getInstance(readername);

        } catch (MPReaderTerminalException e) {
            // The factory error becomes JCException with code 8.
            throw new JCException(8, null, e.getMessage());
        }

    }

    @Override
    public void open() {
        logMessage("open()");
        mpreader.open();
        logMessage("Session ID: " + getSessionIDString());
    }

    @Override
    public void close() {
        logMessage("close()");
        mpreader.close();
    }

    @Override
    public JCTerminal init(Object param) {
        logMessage(String.format("init parameter=%s", param));
        // Unlike the other terminals, init lets reader exceptions propagate.
        mpreader.init((String) param);
        return this;
    }

    @Override
    public byte[] waitForCard(int timeout) {
        return waitForCard(timeout, false, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean returnAfterPowerOff) {
        return waitForCard(timeout, returnAfterPowerOff, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean returnAfterPowerOff, boolean returnWarmAtr) {
        if (returnAfterPowerOff || returnWarmAtr) {
            throw new JCException(-8, null,
                    "Power-On-Reset &/or warm ATR not supported");
        }
        logMessage(String.format("waitForCard %d", timeout));
        setLastResponse("".getBytes(), true);
        // The timeout is only logged; the ATR comes straight from the reader.
        return mpreader.getAtr();
    }

    @Override
    public byte[] waitForCardSPI(byte nodeAddr, int timeout, boolean returnAfterPowerOff,
            boolean returnWarmAtr) {
        throw new JCException(-9, null,
                "Reading card state with node address is not supported");
    }

    @Override
    public int getState() {
        return mpreader.getState();
    }

    @Override
    public byte[] send(int timeout, byte[] apdu, int offset, int len) {

        logMessage(String.format("send() arg0=0x%X, arg1.length=%d arg2=0x%X, arg3=0x%X", timeout,
                apdu.length, offset, len));

        byte[] apduResponse = null;

        try {

            // Recomputed on every send: true only while the reader's card type byte equals
            // TYPE_FELICA's.
            isTypeFGateSelected = false;
            if (MPReaderTerminalBase.cardTypes.TYPE_FELICA.toByte() == mpreader.getCardType()) {
                isTypeFGateSelected = true;
            }
            setLastResponse("".getBytes(), true);
            // Any failure is printed and then raised as JCException code -6.
            apduResponse = mpreader.sendApdu(apdu, offset, len);

        } catch (Exception e) {
            JCShell.error("Exception occured :" + e.getMessage());
            throw new JCException(-6, null, e.getMessage());
        }

        return apduResponse;
    }

    @Override
    public byte[] send(int timeout, byte[] apdu, int offset, int len, byte cid) {
        throw new JCException(-8, null, "Supported only for SCR readers!!!");
    }

    @Override
    public byte[] sendWithoutLog(int timeout, byte[] apdu, int offset, int len) {
        return send(timeout, apdu, offset, len);
    }

    @Override
    public String getReaderName() {
        if (mpreader == null) {
            return "";
        }
        return mpreader.getReaderName();
    }

    private void logMessage(String message) {
        logAtLevel(message, modeTwo);
    }

    /**
     * Indents by two spaces per level from an eight-space string, e.g. level 2 gives four spaces;
     * levels above 4 would exceed that string.
     */
    private void logAtLevel(String message, int level) {
        if (logLevel >= level) {
            System.out.println(String.format("%s%s", "        ".substring(0, level * 2), message));
        }
    }

    @Override
    public byte[] ioctl(int cmd, byte[] arg, int argLen, int rspLen) {

        // Reset on each call so it only ever describes the latest ioctl failure.
        lastError = null;

        // 42331 returns the ATQ, 42332 the SAK and 42330 the UID; each needs the reader state 4,
        // the value of STATE_ACTIVE, and any other code throws -6.
        if (cmd == 42331) { /* get PICC ATQ */
            if (mpreader.getState() != 4) { /* card not active */
                lastError = "Get 'UID' not supported by this terminal or terminal/card not opened!";
                throw new JCException(-6, null, lastError);
            } else {
                return intToBytes(mpreader.getATQ());

            }
        } /* end: get PICC ATQ */
        else if (cmd == 42332) { /* get PICC SAK */
            if (mpreader.getState() != 4) { /* card not active */
                lastError = "Get 'UID' not supported by this terminal or terminal/card not opened!";
                throw new JCException(-6, null, lastError);
            } else {
                return intToBytes(mpreader.getSAK());

            }

        } /* end: get PICC SAK */
        else if (cmd == 42330) { /* get PICC UID */

            if (mpreader.getState() != 4) { /* card not active */
                lastError = "Get 'UID' not supported by this terminal or terminal/card not opened!";
                throw new JCException(-6, null, lastError);
            } else {
                return intToBytes(mpreader.getUID());
            }
        }

        else {
            lastError = "Unsupported 'IOCTL' request!";
            throw new JCException(-6, null, lastError);
        }

    }

    /**
     * Unlike ioctl, these three getters do not check the reader state first.
     */
    public byte[] getATQ() {
        return intToBytes(mpreader.getATQ());
    }

    public byte[] getSAK() {
        return intToBytes(mpreader.getSAK());
    }

    public byte[] getUID() {
        return intToBytes(mpreader.getUID());
    }

    public long startTimer() throws MPReaderTerminalException {

        if (mpreader == null) {
            throw new RuntimeException(
                " Error: Open/Init the " + MP300_NAME + " reader terminal. ");
        }

        // The exact-class comparisons mean a subclass of either reader type falls through to the
        // unsupported-device branch.
        if (mpreader.getClass().equals(MP300Terminal.class)) {

            timerStart = mpreader.getTickCount();

            return timerStart;
        } else if (mpreader.getClass().equals(MP500Terminal.class)) {

            timerStart = mpreader.getPiccResponseTime2(false);

            return timerStart;
        } else {
            throw new MPReaderTerminalException(
                "Unsupported device: " + mpreader.getClass());
        }

    }

    public long stopTimer() throws MPReaderTerminalException {

        if (mpreader == null) {

            throw new RuntimeException(
                " Error: Open/Init the " + MP300_NAME + "/" + MP500_NAME + " reader terminal. ");
        }
        long tickdiff = 0;

        if (mpreader.getClass().equals(MP300Terminal.class)) {
            // A timerStart of 0 is taken to mean that startTimer has not run.
            if (timerStart == 0) {
                throw new RuntimeException(
                    " Please start the timer by executing /start-" + MP300_NAME.toLowerCase()
                            + "-timer before executing /stop-" + MP300_NAME.toLowerCase()
                            + "-timer command . ");
            }

            // Elapsed ticks since startTimer, e.g. 1500 - 1200 = 300; timerStart is kept, so
            // repeated stops measure from the same start.
            tickdiff = mpreader.getTickCount() - timerStart;

            return tickdiff;
        } else if (mpreader.getClass().equals(MP500Terminal.class)) {

            // For this reader type the reader returns the measurement itself and timerStart is not
            // used.
            return mpreader.getPiccResponseTime2(true);
        } else {
            throw new MPReaderTerminalException(
                "Unsupported device: " + mpreader.getClass());
        }
    }

    public long startMP500Timer() throws MPReaderTerminalException {

        // Unlike stopMP500Timer, this neither checks for a null reader nor checks the reader type.
        return mpreader.getPiccResponseTime2(false);
    }

    public long stopMP500Timer() throws MPReaderTerminalException {

        if (mpreader == null) {
            throw new RuntimeException(" Error: Open/Init the " + MP500_NAME + " reader terminal. ");
        }

        return mpreader.getPiccResponseTime2(true);
    }

    /**
     * Little-endian: 0x0A0B0C0D gives {0x0D, 0x0C, 0x0B, 0x0A}; the signed shift makes -1 give
     * four 0xFF bytes, and the result always has four bytes.
     */
    private static byte[] intToBytes(int number) {

        byte[] b = new byte[4];

        for (int i = 0; i < b.length; i++) /* up to 4 bytes */
        {
            b[i] = (byte) (number & 0xff); /* 0xff = 255 */
            number = number >> 8; /* = shr - shift bits right */
        }

        return b;
    }
    
    @Override
    public byte[] sendHCIEvent(byte pipe, byte type, byte instr, byte[] data) throws JCException{
        throw new JCException(-9, null, "" + "Sending HCI events is not supported on this MPReaderJCTerminal!!");
    }
    
    @Override
    public EventDataNode[] getHCIEvent(byte[] pipe) throws JCException {
        throw new JCException(-9, null, "" + "Reading HCI events is not supported on this MPReaderJCTerminal!!");
    }
    
    @Override
    public byte[] felicaPolling(short arg0, byte arg1, byte arg2) throws JCException {
        try {
            // Polling failures from the reader are rethrown as JCException -6.
            return mpreader.felicaPolling(arg0, arg1, arg2);
        } catch (MPReaderTerminalException e) {
            throw new JCException(-6, null, e.getMessage());
        }
    }
    
    @Override
        public int getState(int nodeAddr) {
        throw new JCException(-9, null,
                "Reading card state with node address is not supported");
    }
}
