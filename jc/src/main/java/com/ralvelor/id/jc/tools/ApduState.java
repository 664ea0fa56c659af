/*
 * Holds a public enabled flag, counter and 32-element long buffer.
 */
package com.ralvelor.id.jc.tools;

public class ApduState
{
	public boolean enabled = true;
	public int counter = 1;
	public long[] buffer = new long[32];
}
