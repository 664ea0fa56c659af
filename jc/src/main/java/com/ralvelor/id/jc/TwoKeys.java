package com.ralvelor.id.jc;

/**
 * The CMAC subkeys K1 and K2.
 */
public class TwoKeys {
	public byte[] k1;
	public byte[] k2;
}
