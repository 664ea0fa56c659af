package com.ralvelor.id.jc.terminal;

import com.sun.jna.Library;
import com.sun.jna.Native;
import java.util.Arrays;

/**
 * Entry points into the NUT library (libjnut), which drives the NFC middleware of the NUT board.
 * NutJCTerminal opens it; NutPlugin sends its command templates through nSendPlugin and raw TML
 * frames through nSend.
 */
public class MethodNative {
    /** Channels of nut_send: APDUs of the open terminal, plugin commands, raw TML frames. */
    static final int TERMINAL = 0, PLUGIN = 1, TML = 2;

    interface NutLibrary extends Library {
        int nut_list(byte[] names, int size);
        int nut_open(String middleware, String board, int verbose);
        int nut_atr(byte[] atr, int size);
        int nut_send(int channel, byte[] cmd, int len, byte[] rsp, int size);
        int nut_close();
    }

    private static NutLibrary lib;

    static synchronized NutLibrary lib() {
        if (lib == null) {
            lib = Native.load("jnut", NutLibrary.class);
        }
        return lib;
    }

    /**
     * Returns the response with its status word, or null when the library reports a failure.
     */
    static byte[] send(int channel, byte[] cmd, int len) {
        byte[] rsp = new byte[0x10002];
        int n = lib().nut_send(channel, cmd, len, rsp, rsp.length);
        return n < 0 ? null : Arrays.copyOf(rsp, n);
    }

    public static byte[] nSendPlugin(byte[] apdu, int len) {
        return send(PLUGIN, apdu, len);
    }

    public static byte[] nSend(byte[] apdu, int len) {
        return send(TML, apdu, len);
    }
}
