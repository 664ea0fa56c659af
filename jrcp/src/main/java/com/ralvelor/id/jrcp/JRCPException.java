package com.ralvelor.id.jrcp;

/**
 * Raised when a raw JRCP frame breaks the framing rules.
 */
public class JRCPException extends Exception {
	public JRCPException(String message) {
		super(message);
	}
}
