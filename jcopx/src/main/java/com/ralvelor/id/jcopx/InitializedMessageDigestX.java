/*
 * Exposes a static factory for initialized message digests, selected by an algorithm code and an
 * external-access flag.
 */
package com.ralvelor.id.jcopx;

import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;

public class InitializedMessageDigestX {
  protected InitializedMessageDigestX() {}
  
  public static final InitializedMessageDigest getInitializedMessageDigestInstance(byte algorithm,
                                                                                   boolean externalAccess)
    throws CryptoException {
    // Returns null for every input; no exception is thrown here.
    return null;
  }
}
