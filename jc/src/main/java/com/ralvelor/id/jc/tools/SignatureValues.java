package com.ralvelor.id.jc.tools;

import java.math.BigInteger;

/**
 * Carrier passed into the core sign and verify calls. A verify succeeds when r equals computedR.
 */
public class SignatureValues {
    public BigInteger r;       // for sign(): output value; for verify(): input value;
    public BigInteger s;       // for sign(): output value; for verify(): input value;
    public BigInteger computedR;       // for verify(): r value computed using input; used in verification;
}
