/*
 * Shared constant byte-array commands, each starting with 0xff followed by three more bytes,
 * except one which is longer.
 */
package com.ralvelor.id.jc.tools;

public interface ApduLegacy {
    public static final byte[] poweroffApdu = {(byte)0xff,0,0,0};
    public static final byte[] contactlessApdu = {(byte)0xff,0,1,0};
    public static final byte[] contactApdu = {(byte)0xff,0,2,0};
    public static final byte[] resetApdu = {(byte)0xff,1,0,0};
    /**
     * Differs from svddOffApdu only in its last byte, 1 versus 0.
     */
    public static final byte[] svddApdu = {(byte)0xff,0,3,1};
    public static final byte[] svddOffApdu = {(byte)0xff,0,3,0};
    /**
     * Seven bytes long, the only constant beyond four bytes.
     */
    public static final byte[] hciEvtApdu = {(byte)0xff,7,0,0,2,0,0};
    public static final byte[] hciEvtClearApdu = {(byte)0xff,8,0,0};
    public static final byte[] OSUApdu = {(byte)0xff,9,0,0};
}
