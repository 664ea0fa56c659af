package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.JCShell;

/** <b> NativeJCTerminal Class of JCT </b><p> */
public class NativeJCTerminal extends JCTerminal {

        static
        {
                try
                {
                        // Loading the native library when the class loads lets every native method
                        // below bind to it.
                        Runtime.getRuntime().loadLibrary("jct");
                } catch(Throwable exc) {
                        // A stack trace is printed only when the PRINT.STACKTRACE system property
                        // is set.
                        if (System.getProperty("PRINT.STACKTRACE") != null) {
					exc.printStackTrace();
				}
                        System.err.println(exc);
                }
    	}

        /** List of available drivers */

        /** XAC driver */
        public static final int XAC_API = 0;
        /** SwapSmart driver */
        public static final int CT11_SWAPSMART_API = 1;
        /** driver for Cherry readers */
        public static final int CT11_CHERRY_API = 2;
        /** driver for IBM readers  */
        public static final int CT11_IBM_API = 3;
        /** PCSC driver */
        public static final int PCSC_API = 4;
        /** Towitoko driver */
        public static final int CT11_TOWITOKO_API = 5;
        /** Kaan driver */
        public static final int CT11_KAAN_API = 6;
        /** CP8 driver */
        public static final int CP8_API = 7;
        /** IBM 4758 driver*/
        public static final int IBM4758_API = 8;
        /** Utimaco driver */
        public static final int CT_UTIMACO_API = 9;
        /** TCL driver */
        public static final int TCL_API = 10;
        /** IKey driver */
        public static final int IKEY_API = 11;


        /**
         * Native reader handle. Zero means nothing to destroy. No Java code here assigns it except
         * the reset to zero in finalize().
         */
        private long handle;

        /** destructor - destroys the native handle */
        public void finalize() {
                // Zeroing the handle after destroy() makes a repeated call a no-op, so the native
                // handle is never freed twice.
                if (handle != 0) {
                        destroy();
                        handle = 0;
                }
        }

        /** native setup of the reader/driver. */
        private native void setup(String name, int driver);

        /** private method that deletes the native handle. This is called from
        * the finalize() method.
        */
        private native void destroy();

        /**
         * Skips setup(), so the handle stays zero and finalize() destroys nothing.
         */
        public NativeJCTerminal() { }


        /** The parameterized constructor which initalizes the reader/driver.
        *@param name - the name of the reader
        *@param driver - the driver to be used for initializing the reader
        */
        public NativeJCTerminal(String name, int driver) {
                // The name and driver go straight to the native side. The driver is expected to be
                // one of the *_API codes above.
                setup(name, driver);
        }


        /** lists the reader slot names reported by the driver.
        *@return String[] containing the names of the readers
        */
        public String[] listReaders() {
                int numslots = 0;
                int lastfound = 0;
                int start=0;
                String slots[] = new String[0];

                try
                {
                        // IOCTL code 3 returns the slot names as one buffer of zero-separated
                        // strings.
                        byte[] buffer = ioctl(3, null, 0, 0);

                        // A null or empty reply yields an empty array, not null.
                        if ((buffer==null) || (buffer.length<=0))
                                return slots;
                        // The first name is counted up front. After that, a zero byte counts as a
                        // new name only when a non-zero byte follows it. For example, "AB\0CD\0"
                        // gives 2, because the trailing zero and doubled zeros add nothing.
                        numslots++;

                        // names are separated by zero bytes
                        for (int i=0; i<buffer.length; i++)
                                if (buffer[i]==0)
                                        if ((i <= (buffer.length-2)) && (buffer[i+1] != 0))
                                                numslots++;

                        slots = new String[numslots];
                        // Prints the name count to the shell on every call.
                        JCShell.println("cnt = "+numslots);
                        lastfound = 0;
                        int tmp=0;
                        for (int i=0; i<buffer.length; i++)
                        {
                                while ((i<buffer.length) && (buffer[i]!=0)) i++;
                                if (i > start)
                                        slots[tmp++] = new String(buffer,start,i-lastfound);
				lastfound=i+1;
                                start = lastfound;
                        }
                } catch (Exception e) { JCShell.println("Exception: "+e); e.printStackTrace();}
                return slots;
        }

        /** inits the terminal with the supplied target.
        * @param target - an object of any type (java.lang.Object) as required for the
        * particular terminal being used
        * @return a reference to the terminal
        */
        public native JCTerminal init(Object target);

        /**
        *@return the terminal name as a String
        */
        public native String toString();

        /**
        *@return the last error message
        */
        public native String getErrorMessage();

        /**
        * Opens the terminal.
        */
        public native void open();
        /**
        * Closes the terminal.
        */
        public native void close();

        /**
        *@param timeout - amount of time to wait for card
        *@return an ATR of the card as returned by reader
        */
        public native byte[] waitForCard(int timeout);

        /**
        *@param timeout - amount of time to wait for card
        *@param removalClockspeed - second wait option passed to the driver
        *@return an ATR of the card as returned by reader
        */

        public native byte[] waitForCard(int timeout, boolean removalClockspeed);

        /**
        *@param timeout - amount of time to wait for card
        *@param removalClockspeed - second wait option passed to the driver
        *@param resetState_alwaysReset - third wait option passed to the driver
        *@return an ATR of the card as returned by reader
        */

        public native byte[] waitForCard(int timeout, boolean removalClockspeed, boolean resetState_alwaysReset);
        /**
        *@param slotName - the slot to wait for
        *@param timeout - amount of time to wait for card
        *@param removalClockspeed - second wait option passed to the driver
        *@param resetState_alwaysReset - third wait option passed to the driver
        *@return an ATR of the card as returned by reader
        */

        public native byte[] waitForCardSPI(byte slotName, int timeout, boolean removalClockspeed, boolean resetState_alwaysReset);


	/**
	*This method returns current state of card
	*@return state depending on the current state of card
	*/
        public native int getState();

        /**
        *@param nad  -  the node address
        *@param data - buffer containing the data
        *@param msgoffset - offset in this buffer
        *@param msglen - amount of data to send
        *@return response from the card
        */
        public native byte[] send(int nad, byte[] data, int msgoffset, int msglen);

	/**
        *@param data - buffer containing the data
        *@param msgoffset - offset in this buffer
        *@param msglen - amount of data to send
        *@param le - the expected response length
        *@return response from the card
        */
        public native byte[] sendraw(byte[] data, int msgoffset, int msglen, int le);


        /**
        * For performing PPS negotiation.
        * @param proposedFI - the FI value to propose
        * @param proposedDI - the DI value to propose
        */
        public native void pps(int proposedFI, int proposedDI);
        /**
        * For generating a parity error.
        * @param cycles - the number of cycles until parity error to occur
        */
        public native void generateParityError(int cycles);
        /**
        * For performing the IOCTL call
        *@param ctl - the IOCTL call code
        *@param buffer - the buffer contatining the data
        *@param offset - the offset in the buffer (from where to start processing)
        *@param length - the number of bytes to process
        * @return a byte[] which is the value returned by the IOCTL call
        */
        public native byte[] ioctl(int ctl, byte[] buffer, int offset, int length);

	public byte[] sendWithoutLog(int nad, byte[] data, int msgoffset, int msglen)
	{
		// Plain send(); this class has no separate non-logging path.
		return send(nad, data,msgoffset, msglen);
	}

	public byte[] send(int nad, byte[] data, int msgoffset, int msglen,byte rfpg)
	{
		// Always throws, whatever rfpg holds.
		throw new JCException(-8,null,"Supported only for SCR readers!!!");
	}

	/* @throws JCException not supported on this reader
	*/
	public byte[] sendHCIEvent(byte pipe,byte instruction,byte category,byte buffer[]) throws JCException
	{
		throw new JCException(-9,null,"Sending HCI events is not supported on this NativeJCTerminal!!");
	}

	/* @throws JCException not supported on this reader
	*/
	public EventDataNode[] getHCIEvent(byte[] eventBuffer) throws JCException
	{
		throw new JCException(-9,null,"Reading HCI events is not supported on this NativeJCTerminal!!");
	}

	/**
	 * Only the parameterless getState() is supported here.
	 */
	public int getState(int nad)
	{
		throw new JCException(-9, null,"Reading card state with node address is not supported");
	}


}
