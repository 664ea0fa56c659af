/*
 * Wraps an MP65Terminal as a JCTerminal, forwarding init, open, close, state, ATR and APDU calls
 * to it. send and waitForCard time themselves in microseconds, storing the duration in
 * processTimeLastAPDU and adding it to processTimeTrans. Logging starts off and is switched by an
 * in-band command APDU whose class byte is 0xFF.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.javacard.wrapper.mp65.MP65Terminal;
import com.ralvelor.id.javacard.wrapper.mp65.MP65TerminalException;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.JCShell;

public class MP65JCTerminal extends JCTerminal {

    /**
     * Threshold compared with the third byte of the logging command APDU.
     */
    private int minVersion = 2;
    /**
     * Because this starts false, the constructor's log call never prints.
     */
    private boolean logEnabled = false;

    public static final String READER_NAME_MP65 = "Micropross MP65";
    public MP65Terminal mp65reader = null;

    public MP65JCTerminal() {
        log("constructor MP65JCTerminal()");
        try {
            mp65reader = new MP65Terminal();
        } catch (MP65TerminalException e) {
            throw new RuntimeException(e.getMessage());
        }

    }

    @Override
    public JCTerminal init(Object param) {
        
        log(String.format("init parameter=%s", param));
        try {
            // Failures are printed through JCShell and swallowed, so init still returns this.
            mp65reader.init((String) param);
        } catch (Exception e) {
            JCShell.println(e.getMessage());
        }
        return this;
    }

    @Override
    public void close() {
        log("close()");
        mp65reader.close();
    }

    @Override
    public int getState(){
        log("getState()");
        return mp65reader.getCardState();
    }

    @Override
    public void open() {
        log("open()");
        mp65reader.open();
        log("Session ID: " + getSessionIDString());
    }

    @Override
    public byte[] send(int timeout, byte[] apdu, int offset, int len){

        // The reset ensures a failed send leaves processTimeLastAPDU at 0; timing is nanoTime
        // divided by 1000, i.e. microseconds.
        processTimeLastAPDU = 0;
        long start, end;
        start = System.nanoTime() / 1000;
        log(String.format("send() arg0=0x%X, arg1.length=%d arg2=0x%X, arg3=0x%X", timeout,
                apdu.length, offset, len));

        // Such a command is only inspected here and is still sent to the reader afterwards.
        if (apdu.length >= 4 && ((apdu[0] & 0xFF) == 0xFF)) {
            handleDebugCommand(apdu);
        }

        // Copies just the slice from offset for len bytes, since sendApdu takes a whole array.
        byte[] apduArray = new byte[len];
        System.arraycopy(apdu, offset, apduArray, 0, len);
        byte[] apduResponse = null;
        setLastResponse("".getBytes(), true);
        try {
            apduResponse = mp65reader.sendApdu(apduArray);
        } catch (Exception e) {
            throw new JCException(-8, null, e.getMessage());
        }
        end = System.nanoTime() / 1000;
        // Reached only after a successful send, so failed APDUs are not added to processTimeTrans.
        processTimeLastAPDU = (end - start);
        processTimeTrans += processTimeLastAPDU;
        return apduResponse;
    }

    private void handleDebugCommand(byte[] apdu) {
        // With instruction byte 1, a third byte at or above minVersion enables logging, e.g. FF 01
        // 02 00, while FF 01 01 00 disables it; other instruction bytes are ignored.
        switch (apdu[1] & 0xFF) {
        case 1:
            if ((apdu[2] & 0xFF) >= minVersion) {
                logEnabled = true;
            } else {
                logEnabled = false;
            }
            break;
        }
    }

    @Override
    public byte[] waitForCard(int timeout) {
        return waitForCard(timeout, false, false);
    }

    private void log(String message) {
        if (logEnabled) {
            System.out.println(message);
        }
    }

    @Override
    public byte[] waitForCard(int timeout, boolean returnAfterPowerOff) {
        return waitForCard(timeout, returnAfterPowerOff, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean returnAfterPowerOff, boolean returnWarmAtr) {
        processTimeLastAPDU = 0;
        long start, end;
        start = System.nanoTime() / 1000;
        // The unsupported options throw before any timing is accumulated, and the timeout is only
        // logged, never passed to the reader.
        if (returnAfterPowerOff || returnWarmAtr) {
            throw new JCException(-8, null,
                    "Power-On-Reset &/or warm ATR not supported");
        }
        log(String.format("waitForCard %d", timeout));
        setLastResponse("".getBytes(), true);
        byte[] atr = mp65reader.getAtr();
        end = System.nanoTime() / 1000;
        processTimeLastAPDU = (end - start);
        processTimeTrans += processTimeLastAPDU;
        return atr;
    }

    @Override
    public byte[] waitForCardSPI(byte nodeAddr, int timeout, boolean returnAfterPowerOff,
            boolean returnWarmAtr) {
        throw new JCException(-9, null,
                "Reading card state with node address is not supported");
    }

    @Override
    public byte[] sendWithoutLog(int timeout, byte[] apdu, int offset, int len) {
        return null;
    }

    @Override
    public String getReaderName() {
        return READER_NAME_MP65;
    }
    
    @Override
    public byte[] send(int timeout, byte[] apdu, int offset, int len, byte cid) {
        throw new JCException(-8, null, "Supported only for SCR readers!!!");
    }
    
    @Override
    public byte[] sendHCIEvent(byte pipe, byte type, byte instr, byte[] data) throws JCException {
        throw new JCException(-9, null, "" + "Sending HCI events is not supported on this MP65JCTerminal!!");
    }
    
    @Override
    public EventDataNode[] getHCIEvent(byte[] pipe) throws JCException {
        throw new JCException(-9, null, "" + "Reading HCI events is not supported on this MP65JCTerminal!!");
    }
    
    @Override
        public int getState(int nodeAddr) {
        throw new JCException(-9, null,
                "Reading card state with node address is not supported");
    }
}
