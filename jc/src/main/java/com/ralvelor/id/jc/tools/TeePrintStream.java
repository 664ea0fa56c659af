/*
 * Copies every byte written to it to a primary stream and a list of secondary streams. Each write,
 * flush and close override checks targetFlags: bit 1 enables the primary, bit 2 the secondaries.
 * With targetFlags at 0 nothing is forwarded. An IOException from any stream is swallowed and
 * skips the remaining streams for that call.
 */
package com.ralvelor.id.jc.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 Print stream that redirects all data to multiple output streams.
 *
 */
class TeePrintStream extends PrintStream
{
	byte[] singleByte = new byte [1];
	int targetFlags, mode;
	OutputStream primary;
	List secondaries = new ArrayList ();


	//--------------------------------------------------------------------------------------------------------
	public void close ()
	{
		try
		{
			if ((targetFlags & 1) != 0)
				if (primary != null) primary.close ();
			if ((targetFlags & 2) != 0)
				for (Iterator it = secondaries.iterator (); it.hasNext ();)
				{
					OutputStream out = (OutputStream) it.next ();
					if (out != null) out.close ();
				}
		} catch (IOException ioe) {}
	}


	//--------------------------------------------------------------------------------------------------------
	public synchronized void write (int b)
	{
		// write(int) is synchronized so that two threads cannot overwrite the shared one-byte
		// buffer between storing a byte and forwarding it.
		singleByte[0] = (byte) b;
		this.write (singleByte, 0, 1);
	}


	//--------------------------------------------------------------------------------------------------------
	public void write (byte b[], int off, int len)
	{
		try
		{
			if ((targetFlags & 1) != 0)
				if (primary != null) primary.write (b, off, len);
			if ((targetFlags & 2) != 0)
				for (Iterator it = secondaries.iterator (); it.hasNext ();)
				{
					OutputStream out = (OutputStream) it.next ();
					if (out != null) out.write (b, off, len);
				}
		} catch (IOException ioe) {}
	}


	//--------------------------------------------------------------------------------------------------------
	public void flush ()
	{
		try
		{
			if ((targetFlags & 1) != 0)
				if (primary != null) primary.flush ();
			if ((targetFlags & 2) != 0)
				for (Iterator it = secondaries.iterator (); it.hasNext ();)
				{
					OutputStream out = (OutputStream) it.next ();
					if (out != null) out.flush ();
				}
		} catch (IOException ioe) {}
	}


	//--------------------------------------------------------------------------------------------------------
	TeePrintStream (OutputStream[] out)
	{
		// out[0] is the primary and the others are secondaries; an empty array throws
		// ArrayIndexOutOfBoundsException. The write, flush and close overrides send data to them,
		// not to System.err.
		super (System.err);
		primary = out[0];
		for (int i = 1; i < out.length; i++)
			secondaries.add (out[i]);
	}

}
