package com.ralvelor.id.jc;

/**
 * The CMAC subkeys: if_ holds K1 and a holds K2.
 */
public class TwoKeys {
	public byte[] if_;
	public byte[] a;
}
