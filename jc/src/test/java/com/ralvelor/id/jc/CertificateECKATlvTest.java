package com.ralvelor.id.jc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CertificateECKATlvTest {
    private static byte[] bytes(int n, int v) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) v);
        return b;
    }

    @Test
    void certificateTlvRoundTrips() throws Exception {
        byte[] q = bytes(65, 0x11);
        q[0] = 0x04;
        CertificateECKA cert = new CertificateECKA(null, bytes(4, 1), bytes(8, 2), bytes(8, 3), new byte[] {(byte) 0x82, 0},
                null, new byte[] {0x20, 0x30, 0x12, 0x31}, bytes(4, 5), null, false, q, new byte[] {0}, bytes(64, 7));
        byte[] tlv = cert.getCertificateAsTlvStructure();
        assertEquals((byte) 0x81, tlv[2]);
        assertArrayEquals(tlv, new CertificateECKA(null, tlv).getCertificateAsTlvStructure());
        assertThrows(JCException.class, () -> new CertificateECKA(null, Arrays.copyOf(tlv, tlv.length - 1)));
    }
}
