package com.ralvelor.id.nut.nfc;

public class UtilImpl {
    /**
     * Writes value big-endian into dest[offset..offset+3], like the plugin's other multi-byte fields.
     */
    public static void intToByteArray(int value, byte[] dest, int offset) {
        for (int i = 0; i < 4; i++) {
            dest[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }
}
