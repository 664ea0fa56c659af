package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import java.util.Arrays;

/**
 * The NUT board: /term Nut|nfc:<MW_NFC_DLL>[;ftdi:<FTDI_NAME_BOARD>][;verbose]. The NUT library
 * loads the named NFC middleware and reaches the board through the FTDI device, the first one when
 * none is named.
 */
public class NutJCTerminal extends JCTerminal {
    private String middleware;
    private String board = "";
    private boolean verbose;
    private boolean opened;

    /** Loads the NUT library, which getAvailableReaderList needs. */
    public NutJCTerminal() {
        MethodNative.lib();
    }

    /** Names of the connected NUT boards. */
    public static String[] getAvailableReaderList() {
        byte[] names = new byte[4096];
        int n = MethodNative.lib().nut_list(names, names.length);
        return n <= 0 ? new String[0] : new String(names, 0, n).split("\n");
    }

    public JCTerminal init(Object initdata) {
        String spec = (initdata == null) ? "" : initdata.toString().replace("\"", "");
        for (String part : spec.split(";")) {
            if (part.startsWith("nfc:")) {
                middleware = part.substring(4);
            } else if (part.startsWith("ftdi:")) {
                board = part.substring(5);
            } else if (part.equalsIgnoreCase("verbose")) {
                verbose = true;
            } else if (part.length() > 0) {
                middleware = null;
                break;
            }
        }
        if (middleware == null || middleware.length() == 0) {
            throw new JCException(-8, null, "Bad terminal spec '" + spec + "', expected Nut|nfc:<MW_NFC_DLL>[;ftdi:<FTDI_NAME_BOARD>][;verbose]");
        }
        return this;
    }

    public void open() {
        int rc = MethodNative.lib().nut_open(middleware, board, verbose ? 1 : 0);
        if (rc != 0) {
            throw new JCException(-8, null, "Cannot open NUT terminal " + middleware + " " + board + " (error " + rc + ")");
        }
        opened = true;
    }

    public void close() {
        if (opened) {
            MethodNative.lib().nut_close();
            opened = false;
        }
    }

    public byte[] waitForCard(int timeout) {
        return waitForCard(timeout, true, false);
    }

    public byte[] waitForCard(int timeout, boolean reset) {
        return waitForCard(timeout, reset, false);
    }

    /** Returns the ATR of the secure element behind the board. */
    public byte[] waitForCard(int timeout, boolean reset, boolean strict) {
        byte[] atr = new byte[64];
        int n = opened ? MethodNative.lib().nut_atr(atr, atr.length) : -1;
        if (n <= 0) {
            throw new JCException(-8, null, "No card on NUT terminal");
        }
        return Arrays.copyOf(atr, n);
    }

    public byte[] waitForCardSPI(byte interfaceId, int timeout, boolean reset, boolean strict) {
        throw new JCException(-8, null, "SPI is not supported on the NUT terminal");
    }

    public int getState() {
        return opened ? CARD_PRESENT : NOT_CONNECTED;
    }

    public byte[] send(int node, byte[] command, int cmdoff, int cmdlen) {
        byte[] rsp = MethodNative.send(MethodNative.TERMINAL, Arrays.copyOfRange(command, cmdoff, cmdoff + cmdlen), cmdlen);
        if (rsp == null) {
            throw new JCException(-8, null, "NUT terminal: send failed");
        }
        return rsp;
    }

    public byte[] sendWithoutLog(int node, byte[] command, int i, int len) {
        return send(node, command, i, len);
    }
}
