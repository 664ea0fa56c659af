package com.ralvelor.crypto.util;

import com.ralvelor.exception.NXPCryptoException;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

/**
 * Named EC curves: NISTP256, BPP256r1 and FRP256V1 as the shell names them, or any name
 * BouncyCastle knows (secp256r1, brainpoolP384r1, ...).
 */
public class ECCurveParameters {

    public static ECNamedCurveParameterSpec getCurveByName(String name) throws NXPCryptoException {
        String upper = name == null ? "" : name.toUpperCase();
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(
                upper.equals("NISTP256") ? "secp256r1" : upper.equals("BPP256R1") ? "brainpoolP256r1" : upper);
        if (spec == null) {
            throw new NXPCryptoException("Unsupported EC curve: " + name);
        }
        return spec;
    }
}
