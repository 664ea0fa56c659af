package com.ralvelor.exception;

/**
 * Checked exception raised by the crypto helpers; the message is shown to the user.
 */
public class NXPCryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public NXPCryptoException(String message) {
        super(message);
    }
}
