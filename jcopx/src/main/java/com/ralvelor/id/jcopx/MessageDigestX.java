/*
 * Declares SHA-224 algorithm and length constants plus static factories for plain and initialized
 * digests, both returning null whatever the arguments.
 */
package com.ralvelor.id.jcopx;

import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;
import javacard.security.MessageDigest;

public final class MessageDigestX {
  public static final byte ALG_SHA_224 = 14;
  /**
   * Exceeds the 28-byte output because SHA-224 keeps SHA-256's 32-byte internal state and
   * truncates the final hash.
   */
  public static final byte LENGTH_SHA_INTERMED_224 = 32;
  public static final byte LENGTH_SHA_224 = 28;
  
  private MessageDigestX() {}
  
  public static final MessageDigest getInstance(byte algorithm, boolean externalAccess) {
    return null;
  }
  
  public static final InitializedMessageDigest getInitializedMessageDigestInstance(byte algorithm,
                                                                                   boolean externalAccess) throws CryptoException {
    return null;
  }
}
