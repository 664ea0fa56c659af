/*
 * Adapts a CalypsoTerminal to the JCTerminal interface and configures it from a colon-separated
 * tag string. init parses the tag into a comm interface number, a reader name and an optional card
 * version, and then builds the CalypsoTerminal. open and close connect and disconnect using those
 * parsed values, waitForCard issues a reset, and send and sendraw exchange APDUs. Each
 * CalypsoTerminalException is rethrown as a JCException with code -6, and card-state queries are
 * rejected with code -9.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.wrapper.calypso.terminal.CalypsoTerminal;
import com.ralvelor.id.wrapper.calypso.terminal.CalypsoTerminalException;

/**
 * Calypso terminal implementation
 *
 */
public class CalypsoJCTerminal extends JCTerminal  {

	public final static String TYPE_NAME = "Calypso";
	/**
	 * Built by init and null until then; while it is null, open, close, send and sendraw throw
	 * code -7.
	 */
	private CalypsoTerminal terminal = null;

	// constants
	private final static int MIN_ARG_COUNT = 2;

	// connection attributes
	private int commInterface = -1;
	private String readerName = null;
	/**
	 * Null when the tag has no non-empty third field, which selects the no-argument
	 * CalypsoTerminal constructor.
	 */
	private String cardVersion = null;

	// reset types
	private final static int RESET_COLD = 0;
	private final static int RESET_WARM = 1;

	/**
	 * index of the card version attribute in the terminalTag string
	 */
	private final static int VERSION_INDEX = 2;

    @Override
    public JCTerminal init(Object terminal) {
        if (null != terminal) {
			// Example: "1:Reader A:3" gives commInterface 1, readerName "Reader A" and cardVersion
			// "3". String.split drops trailing empty fields, so "1:Reader A:" has only two parts
			// and leaves cardVersion null. A non-String argument fails the cast with
			// ClassCastException.
			String[] args = ((String)terminal).split(":");

			// check for args passed through the terminalTag
			if (args.length < MIN_ARG_COUNT)
				throw new JCException(-3, null, "missing required arguments");

			commInterface = parseInterfaceType(args, 0);
			readerName = parseStringArg(args, 1);
			cardVersion = parseOptionalArg(args, VERSION_INDEX);

			// create the terminal
			try {
				if (null == cardVersion)
					this.terminal = new CalypsoTerminal();
				else
					this.terminal = new CalypsoTerminal(cardVersion);
			} catch (CalypsoTerminalException e) {
				throw new JCException(-6, null, e.getMessage());
			}
		} else
			throw new JCException(-3, null, "Invalid input parameters.");
        return null;
    }

	/**
	 * Reads a required integer field. A missing or empty field, or text such as "usb" that
	 * Integer.parseInt rejects, fails with code -3, so the -1 default is never returned.
	 */
	private int parseInterfaceType(String[] args, int position)
	{
		int value = -1;
		if ((args.length > position) && !args[position].isEmpty()) {
			try {
				value = Integer.parseInt(args[position]);
			} catch (NumberFormatException e) {
				throw new JCException(-3, null, "Invalid Comm Interface type parameter, param = " + args[position]);
			}
		} else
			throw new JCException(-3, null, "Invalid Comm Interface type parameter.");

		return value;
    }

	/**
	 * A required text field that is missing or empty fails with code -3; otherwise the field is
	 * returned unchanged, spaces included.
	 */
	private String parseStringArg(String[] args, int position)
	{
		String value = null;
		if ((args.length > position) && !args[position].isEmpty()) {
			value = args[position];
		} else
			throw new JCException(-3, null, "Invalid Comm Interface type parameter.");

		return value;
    }

	/**
	 * Returns null instead of failing when the field is absent or empty.
	 */
	private String parseOptionalArg(String[] args, int position)
	{
		String value = null;
		if ((args.length > position) && !args[position].isEmpty()) {
			value = args[position];
		}

		return value;
    }

	@Override
    public void open() {
		if (null == terminal)
			throw new JCException(-7, null, "No terminal chosen, call 'init' method before");

		try {
			// set-up the communication with the card
			terminal.sGDPConnect(commInterface, readerName);
		} catch (CalypsoTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}

    @Override
    public void close() {
		if (null == terminal)
			throw new JCException(-7, null, "No terminal chosen, call 'init' method before");

		try {
			terminal.sGDPDisconnect();
		} catch (CalypsoTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		}
    }

    @Override
    public byte[] waitForCard(int timeout) {
		// default reset type for this Calypso Terminal is a Warm Reset
        return waitForCard(timeout, true, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean warm) {
        return waitForCard(timeout, warm, false);
    }

    /**
     * Only the cold flag picks the reset type: cold true gives a cold reset, and anything else
     * gives a warm reset whatever warm says. The timeout is narrowed to a short, so 40000 becomes
     * -25536.
     */
    @Override
    public byte[] waitForCard(int timeout, boolean warm, boolean cold) {
		// reset the card
		try {
			if (cold) {
				// Cold Reset
				terminal.sGDPReset((byte) RESET_COLD, (short)timeout);
			} else {
				// Warm Reset
				terminal.sGDPReset((byte) RESET_WARM, (short)timeout);
			}
		} catch (CalypsoTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		}

		// a fixed fake ATR is returned here
		byte[] ATR_CALYPSO = {
			(byte)0x3B, (byte)0x8D, (byte)0x80, (byte)0x01, (byte)0x4E, (byte)0x55, 
			(byte)0x54, (byte)0x5F, (byte)0x4E, (byte)0x58, (byte)0x50, (byte)0x5F,
			(byte)0x44, (byte)0x55, (byte)0x4D, (byte)0x4D, (byte)0x59, (byte)0x4D
		};
		
		// A new array is built on each call, so a caller may modify the result without affecting
		// later calls.
		return ATR_CALYPSO;
    }

    @Override
    public int getState() {
        // Reading card state not supported for this reader.
        throw new JCException(-9, null,
                "Reading card state not supported");
    }

    @Override
    public byte[] send(int aid, byte[] data, int offset, int len) {
		if (null == terminal)
			throw new JCException(-7, null, "No terminal chosen, call 'init' method before");

		try {
			return terminal.sGDPTranscieve(data, offset, len);
		} catch (CalypsoTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		}
    }

	@Override
	public byte[] sendraw(byte[] data, int offset, int len, int delayAfterSeconds) {
		if (null == terminal)
			throw new JCException(-7, null, "No terminal chosen, call 'init' method before");

		try {
			// copy the requested part of the buffer and send it as raw APDU
			byte[] bData = new byte[len];
			// Throws IndexOutOfBoundsException when offset plus len passes the end of data, and a
			// negative len fails earlier with NegativeArraySizeException; neither is wrapped as a
			// JCException.
			System.arraycopy(data, offset, bData, 0, len);
			return terminal.sGDPTranscieveRaw(bData);
		} catch (CalypsoTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		}
    }

	@Override
	public byte[] sendWithoutLog(int nodeAddress, byte[] data, int offset, int length) {
		// The node address is passed as send's aid argument, so this behaves exactly like send.
		return send(nodeAddress, data, offset, length);
	}

	/**
     * {@inheritDoc}
     * <p> This implementation simply throws an exception.
     */
    @Override
    public byte[] waitForCardSPI(byte timeout, int retries, boolean warm, boolean cold) {
        // Reading card state not supported for this reader.
        throw new JCException(-9, null,
                "Reading card state not supported");
    }
}
