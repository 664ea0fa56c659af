package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.tools.EventDataNode;

/** <b> TimeJCTerminal Class of JCT </b><p>
* This is a helper class to time card communications. It simply wraps
* an existing terminal and records timing for each command.
*/
public class TimeJCTerminal extends JCTerminal {

	protected JCTerminal terminal;

	/**
	 * Each timed call takes the next slot. Call reset() before more than MAX_TIMINGS calls are
	 * made, or the store throws ArrayIndexOutOfBoundsException.
	 */
	private long timings[] = new long[MAX_TIMINGS];
	private int timingIndex;
	private boolean summing;
	private int overhead;

	public static final int MAX_TIMINGS = 25; // number of possible commands that we can time

	public void reset() {
		// Counts down from MAX_TIMINGS, zeroing every slot and leaving timingIndex at 0. The
		// overhead is kept.
		timingIndex = MAX_TIMINGS;
		do {
			timings[--timingIndex] = 0;
		} while(timingIndex>0);
		summing = false;
	}

	public void sum() {
		// From now on, send() and sendraw() add into the current slot without advancing, until
		// reset().
		summing = true;
	}

	public void setOverhead(int oh) {
		overhead = oh;
	}

	public long getCmdTime(int i) {
		// Subtracts the overhead and clamps at zero. For example, a slot of 120 with overhead 150
		// reads 0.
		return timings[i]-overhead<0L?0L:timings[i]-overhead;
	}

	public TimeJCTerminal() {
		reset();
	}


        /** The parameter is one of:<p>
        * a JCTerminal object<p>
        * a driver string OR<p>
        * a driver+port string.<p>
        * The external terminal is closed if already open.  Caveat emptor.
        * @param target - an object of any type (java.lang.Object) as required for the
        * particular terminal being used. In this case a JCTerminal or String.
        */
        public JCTerminal init(Object target) {
        	if(terminal != null) {
        		try {
        			// Close failures are only printed, so replacing the terminal still proceeds.
        			terminal.close();
        		} catch(Exception e) {
				e.printStackTrace();
        		}
        	}

        	if(target instanceof JCTerminal) {
        		terminal = (JCTerminal)target;
        	} else {
        		// Any non-JCTerminal target must be a String. Another type throws
        		// ClassCastException, and null throws NullPointerException at indexOf.
        		String drv = (String)target;
		        String port = null;
        		// Splits at the first colon, so "pcsc:COM1" gives driver "pcsc" and port "COM1".
        		// Without a colon, the port is null.
        		int ci = drv.indexOf(':');
		        if(ci >= 0) {
                		port = drv.substring(ci+1);
                		drv = drv.substring(0,ci);
        		}
		        try {
        			terminal = JCTerminal.getInstance(drv, port);
        		} catch(RuntimeException e) {
        			// Runtime exceptions pass through unchanged. Checked ones are wrapped, keeping
        			// only their text.
        			throw e;
        		} catch(Exception e) {
        			throw new RuntimeException(e.toString());
        		}
		}

        	// Returns this wrapper, not the wrapped terminal, so later calls are still timed.
        	return this;
        }

	public void open() {
		terminal.open();
	}

        public void close() {
        	terminal.close();
        }

        public byte[] waitForCard(int timeout) {
		// Missing wait flags default to false.
		return waitForCard(timeout, false);
	}

	public byte[] waitForCard(int timeout, boolean removalClockspeed) {
		return waitForCard(timeout, removalClockspeed, false);
	}

	public byte[] waitForCard(int timeout, boolean removalClockspeed, boolean resetState_alwaysReset) {
		long starttime= System.currentTimeMillis();
		byte[] rv = terminal.waitForCard(timeout, removalClockspeed, resetState_alwaysReset);

		// Milliseconds times 1000, matching the system-clock fallback in send(). This always
		// advances the index, even while summing.
		timings[timingIndex++] = (System.currentTimeMillis()-starttime)*1000;
		return rv;
	}

	public byte[] waitForCardSPI(byte slotName, int timeout, boolean removalClockspeed, boolean resetState_alwaysReset)
	{
		throw new JCException(-9, null,"Reading card state not supported");
	}

        public String getErrorMessage() {
        	return terminal.getErrorMessage();
        }

	public int getState() {
        	return terminal.getState();
        }


        public byte[] send(int nad, byte[] data, int msgoffset, int msglen) {


		long tm = 0;

		// Ask the terminal to start timing; if that fails, use the system clock
		try {
			// IOCTL 0 asks the wrapped terminal to start its own timer. The wall-clock start is
			// recorded first, for when fetching the terminal's timing fails.
			tm = System.currentTimeMillis();
			terminal.ioctl(0,null,0,0);
		} catch(Exception e) {

			tm = System.currentTimeMillis();
		}

		setLastResponse(new String("").getBytes(),true);			
		byte rv[] = terminal.send(nad,data,msgoffset,msglen);

		// Use the timing reported by the terminal, else the elapsed system time
		try {
 			// IOCTL 1 fetches the terminal's timing. The value is read from the last four bytes of
 			// the reply.
 			byte time[] = terminal.ioctl(1,null,0,0);
			tm = JCUtil.getMSBF(time,time.length-4,4);
		} catch(Exception e2) {
			tm = 1000*(System.currentTimeMillis()-tm);
		}

		if(summing) {
			// In summing mode, the overhead is taken off each added command time.
			timings[timingIndex] += tm-overhead;	
		} else {
			timings[timingIndex++] = tm; 
		}
		
		return rv;
        }

        public byte[] sendraw(byte[] data, int msgoffset, int msglen, int le) {
		long tm = 0;

		// Ask the terminal to start timing; if that fails, use the system clock
		try {
			tm = System.currentTimeMillis();
			terminal.ioctl(0,null,0,0);
		} catch(Exception e) {

			tm = System.currentTimeMillis();
		}

		setLastResponse(new String("").getBytes(),true);			
		byte rv[] = terminal.sendraw(data,msgoffset,msglen,le);
		
		// Use the timing reported by the terminal, else the elapsed system time
		try {
 			byte time[] = terminal.ioctl(1,null,0,0);
			tm = JCUtil.getMSBF(time,time.length-4,4);
		} catch(Exception e2) {
			tm = 1000*(System.currentTimeMillis()-tm);
		}

		if(summing) {
			timings[timingIndex] += tm-overhead;	
		} else {
			timings[timingIndex++] = tm; 
		}
		
		return rv;
        }

        public void pps(int proposedFI, int proposedDI) {
        	terminal.pps(proposedFI, proposedDI);
        }

        public void generateParityError(int cycles) {
        	terminal.generateParityError(cycles);
        }

	public JCTerminal getOriginal() {
		return terminal;
	}

	public byte[] sendWithoutLog(int nad, byte[] data, int msgoffset, int msglen)
	{
		return send(nad, data,msgoffset, msglen);
	}

	public byte[] send(int nad, byte[] data, int msgoffset, int msglen,byte rfpg)
	{
		// rfpg is ignored; the command is timed as a plain send().
		return send(nad, data,msgoffset, msglen);
	}

	public byte[] sendHCIEvent(byte pipe,byte instruction,byte category,byte buffer[]) throws JCException
	{
		 throw new JCException(-9,null,"Sending HCI events is not supported on this terminal!!");
	}
	public EventDataNode[] getHCIEvent(byte[] eventBuffer) throws JCException
	{
		throw new JCException(-9,null,"Reading HCI events is not supported on this terminal!!");
	}
	public int getState(int nad)
	{
		throw new JCException(-9, null,"Reading card state with node address is not supported");
	}
}
