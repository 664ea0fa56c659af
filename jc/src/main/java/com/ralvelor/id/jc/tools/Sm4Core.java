package com.ralvelor.id.jc.tools;

import com.ralvelor.exception.NXPCryptoException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * SM4 (GB/T 32907) block operations and CBC-MACs. The direction follows state.counter (1 =
 * encrypt, 0 = decrypt), which setEncryptKey and setDecryptKey set.
 */
public class Sm4Core {

    private static final int BLOCK = 16;

    private byte[] key;

    public void setEncryptKey(ApduState state, byte[] key) {
        this.key = key;
        state.counter = 1;
    }

    public void setDecryptKey(ApduState state, byte[] key) {
        this.key = key;
        state.counter = 0;
    }

    /** ECB over whole 16-byte blocks. */
    public byte[] cryptBlocks(ApduState state, byte[] data) {
        BlockCipher engine = new SM4Engine();
        engine.init(state.counter == 1, new KeyParameter(key));
        return run(engine, data);
    }

    /** CBC from iv over whole 16-byte blocks. */
    public byte[] cryptWithIv(ApduState state, byte[] iv, byte[] data) {
        BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
        cbc.init(state.counter == 1, new ParametersWithIV(new KeyParameter(key), iv));
        return run(cbc, data);
    }

    /**
     * CBC-MAC from a zero IV, cut to macLen bytes. padding "NOPAD" needs whole blocks, "M1" pads
     * with zeros (ISO 9797-1 method 1) and "M2" with 0x80 and zeros (method 2).
     */
    public byte[] computeMac(byte[] data, byte[] key, String padding, int macLen) throws NXPCryptoException {
        if (macLen <= 0 || !("NOPAD".equals(padding) || "M1".equals(padding) || "M2".equals(padding))) {
            throw new NXPCryptoException("Unsupported SM4 MAC algorithm");
        }
        if ("NOPAD".equals(padding) && (data.length == 0 || data.length % BLOCK != 0)) {
            throw new NXPCryptoException("Data length must be a multiple of 16 bytes for NOPAD");
        }
        CBCBlockCipherMac mac = "M2".equals(padding)
                ? new CBCBlockCipherMac(new SM4Engine(), macLen * 8, new ISO7816d4Padding())
                : new CBCBlockCipherMac(new SM4Engine(), macLen * 8);
        try {
            mac.init(new KeyParameter(key));
        } catch (IllegalArgumentException e) {
            throw new NXPCryptoException("Invalid SM4 key: " + e.getMessage());
        }
        mac.update(data, 0, data.length);
        byte[] out = new byte[macLen];
        mac.doFinal(out, 0);
        return out;
    }

    /** data is the message followed by its macLen-byte MAC. */
    public boolean verifyMac(byte[] data, byte[] key, String padding, int macLen) throws NXPCryptoException {
        if (data.length < macLen) {
            throw new NXPCryptoException("Input is shorter than the MAC");
        }
        byte[] message = Arrays.copyOf(data, data.length - macLen);
        return Arrays.constantTimeAreEqual(computeMac(message, key, padding, macLen),
                Arrays.copyOfRange(data, data.length - macLen, data.length));
    }

    private static byte[] run(BlockCipher cipher, byte[] data) {
        if (data.length % BLOCK != 0) {
            throw new IllegalArgumentException("Data length must be a multiple of 16 bytes");
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += BLOCK) {
            cipher.processBlock(data, i, out, i);
        }
        return out;
    }
}
