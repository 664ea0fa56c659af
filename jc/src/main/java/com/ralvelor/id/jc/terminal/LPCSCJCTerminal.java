/*
 * Adapts a PC/SC card reader, reached through javax.smartcardio, to the JCTerminal interface. init
 * parses a "name|mode" parameter, chooses one of the connected readers and binds the matching
 * CardTerminal. It also sets exclusive or shared access and debug output from the mode letters.
 * waitForCard then connects to the card and stores its basic channel, which send uses to transmit
 * APDUs, and close ends exclusive access and disconnects. Calls must come in the order init,
 * waitForCard, send, because the terminal and the channel are only assigned by the first two; the
 * node-address, HCI and CID variants always throw JCException.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.LinuxUtil;
import com.ralvelor.id.jc.tools.Util;

import java.util.List;
import java.util.StringTokenizer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

public class LPCSCJCTerminal extends JCTerminal {

    /**
     * Bound by init, and possibly earlier by selectActiveReader; it stays null if no terminal name
     * matches, and waitForCard and getState dereference it.
     */
    private CardTerminal terminal = null;
    private String readerName;

    private enum AccessMode {
        EXCLUSIVE, SHARED, ;
    }

    /**
     * Decides whether connecting is followed by beginExclusive and whether close calls
     * endExclusive.
     */
    private AccessMode accessMode;
    private boolean debug;
    /**
     * Both card and channel are set only by waitForCard, so send needs a successful waitForCard
     * first.
     */
    private Card card;
    private CardChannel channel;

    @Override
    public JCTerminal init(Object param) {

        String name = "";
        String mode = "";

        if (param != null) {
            String arg = (String) param;

            // Strips the surrounding quotes, e.g. "\"1:R|E\"" becomes 1:R|E; Math.max keeps the
            // end index at least 1, so a lone quote character yields an empty string instead of
            // throwing.
            if (arg.startsWith("\""))
                arg = arg.substring(1, Math.max(1, arg.length() - 1));

            // Splits on '|': "MyReader|ED" gives name MyReader and mode ED; missing tokens leave
            // name or mode empty.
            StringTokenizer tokens = new StringTokenizer(arg, "|");

            if (tokens.hasMoreTokens())
                name = tokens.nextToken();

            if (tokens.hasMoreTokens())
                mode = tokens.nextToken().toUpperCase();
        }

        String[] system_readers = null;
        List system_terminals = null;
        try {
            system_readers = LinuxUtil.getConnectedPCSCReaderNames();
            system_terminals = LinuxUtil.getPCSCTerminals();
        } catch (CardException ce) {
            throw new RuntimeException("Could not get PCSC reader list");
        }

        // This guarantees system_readers[0] exists for the default branches below.
        if (system_readers.length == 0) 
            throw new RuntimeException("no PCSC reader available");

        // An empty name or ANY in any case takes the first reader, and selectActiveReader may then
        // replace it with a reader that has a card present.
        if (name.length() == 0 || name.toUpperCase().equals("ANY")) {
            this.readerName = system_readers[0];
            selectActiveReader(system_terminals);
        } else if (name.length() > 2 && name.startsWith("1:")) {
            // the reader name after "1:" may be given in quotes
            int quote = name.indexOf("\"");
            String reader;
            // With quotes, 1:"My Reader" gives quote = 2 and reader My Reader; without them, 1:My
            // Reader is cut after the two-character prefix.
            if (quote > 0)
                reader = name.substring(quote + 1, name.lastIndexOf("\""));
            else
                reader = name.substring(2);
            selectReader(system_readers, reader);
        } else if (name.equals("1")) {
            this.readerName = system_readers[0];
            selectActiveReader(system_terminals);
        } else {
            // Any other name must match a connected reader exactly, case included, or selectReader
            // throws.
            selectReader(system_readers, name);
        }

        mode = mode.toUpperCase();
        // An 'E' anywhere in the mode selects exclusive access, and a 'D' enables debug, so "ED"
        // means exclusive with debug; an empty mode means shared without debug.
        this.accessMode = (mode.indexOf('E') >= 0 ? AccessMode.EXCLUSIVE : AccessMode.SHARED);

        this.debug = (mode.indexOf('D') >= 0);

        if (debug) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < system_readers.length; i++)
                sb.append('\"').append(system_readers[i]).append('\"').append(", ");

            System.out.println("PCSC.init(): readers " + sb.toString());
            System.out.println("PCSC.init(): reader " + this.readerName + ", mode "
                    + (this.accessMode == AccessMode.EXCLUSIVE ? "exclusive" : "shared"));
        }
        
        // Rebinds the terminal by name, ignoring case; when several names match, the last one
        // wins.
        if (system_terminals != null) {
            for (CardTerminal terminal : (List<CardTerminal>) system_terminals) {
                if (readerName.equalsIgnoreCase(terminal.getName())) {
                    this.terminal = terminal;
                }
            }
        }

        return this;
    }

    /**
     * Ensures a connected card is disconnected when the object is collected.
     */
    @Override
    public void finalize() {
        close();
    }

    @Override
    public void open() {

        if (debug)
            System.out.println("PCSC.open()");

        if (debug)
            System.out.println("Session ID: " + getSessionIDString());

    }

    @Override
    public void close() {

        if (debug)
            System.out.println("PCSC.close()");

        // Each step has its own try, so a failing endExclusive still lets disconnect run; clearing
        // card makes a second close do nothing.
        if (this.card != null) {
            try {
                if (this.accessMode == AccessMode.EXCLUSIVE)
                    this.card.endExclusive();
            } catch (Exception ee) {
            }

            try {
                // In smartcardio, false means disconnect without resetting the card.
                this.card.disconnect(false);
            } catch (Exception ee) {
            }

            this.card = null;
        }
    }

    @Override
    public byte[] waitForCard(int time) {
        return waitForCard(time, false, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean returnAfterPowerOff) {
        return waitForCard(timeout, returnAfterPowerOff, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean returnAfterPowerOff, boolean returnWarmAtr) {

        if (debug)
            System.out.println("PCSC.waitForCard(): time " + timeout);

        if (returnAfterPowerOff || returnWarmAtr) {
            throw new JCException(-8, null,
                    "Power-On-Reset &/or warm ATR not supported");
        }

        try {
            // In smartcardio the timeout is in milliseconds and 0 waits indefinitely; a timeout or
            // a CardException returns null rather than throwing.
            if (!this.terminal.waitForCardPresent(timeout)) {
                return null;
            }
        }
        catch (CardException ce) {
            if (debug) {
                System.err.println("Exception: " + ce.getMessage());
            }
            return null;
        }

        // Drops any earlier connection without a reset, so only one Card is held at a time.
        if (this.card != null) {
            try {
                this.card.disconnect(false);
            } catch (Exception ple) {
            }
            this.card = null;
        }
        try {
            // "*" lets smartcardio pick any available protocol; exclusive access is taken
            // immediately after connecting.
            this.card = this.terminal.connect("*");
            if (this.accessMode == AccessMode.EXCLUSIVE) {
                this.card.beginExclusive();
            }
            if (debug) {
                System.err.println("card: " + this.card);
            }
        } catch (Exception excep) {
            if (debug) {
                System.err.println("Exception: " + excep.getMessage());
            }
            throw new JCException(-8, null, excep.getMessage());
        }

        // Clears the stored last response before a new card session starts.
        setLastResponse("".getBytes(), true);
        ATR atr = this.card.getATR();
        // The basic channel stored here is what every later send transmits on.
        this.channel = this.card.getBasicChannel();
        if (debug) {
            System.err.println("return value: " + atr.toString());
        }    
        return atr.getBytes();
        
    }

    @Override
    public byte[] waitForCardSPI(byte nodeAddr, int timeout, boolean returnAfterPowerOff, boolean returnWarmAtr) {
        throw new JCException(-9, null,
                "Reading card state with node address is not supported");
    }

    @Override
    public int getState() {

        if (debug)
            System.out.println("PCSC.getState()");

        try {
            if (this.terminal.isCardPresent()) {
                if (debug)
                    System.err.println("reader state: card present");
                return 4;
            }
        }
        catch (Exception e) {
            if (debug)
                System.err.println("Exception : " + e.getMessage());
            throw new JCException(-7, null, e.getMessage());
        }

        if (debug)
            System.err.println("reader state: slot empty");
        return 2;
    }

    @Override
    public byte[] send(int timeout, byte[] apdu, int offset, int len) {

        if (debug) {
            String hi = Util.byteArrayToHexString(apdu, offset, len);
            System.err.println("PCSC.send(): apdu " + len + ": " + hi);
        }

        try {
            setLastResponse("".getBytes(), true);

            byte[] result = null;
            // CommandAPDU parses only the bytes from offset for len; a malformed APDU, a transmit
            // failure or a missing channel all surface as JCException -8.
            result = this.channel.transmit(new CommandAPDU(apdu, offset, len)).getBytes();

            if (debug) {
                String hi = Util.byteArrayToHexString(result);
                System.err.println("PCSC.send(): response " + len + ": " + hi);
            }
            return result;
        }
        catch (Exception e) {
            if (debug) {
                System.err.println("Exception: " + e.getMessage());
            }
            throw new JCException(-8, null, e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "LPCSCJCTerminal";
    }

    @Override
    public String getErrorMessage() {
        return "ERROR";
    }

    @Override
    public byte[] sendWithoutLog(int timeout, byte[] apdu, int offset, int len) {
        // Behaves exactly like send, including its debug output.
        return send(timeout, apdu, offset, len);
    }

    @Override
    public void setReaderName(String readerName) {
        if (this.readerName == null) {
            this.readerName = readerName;
        } else {
            if (this.readerName != null && !this.readerName.equals(readerName)) {
                this.readerName = readerName;
            }
        }
    }

    @Override
    public byte[] send(int timeout, byte[] apdu, int offset, int len, byte cid) {
        throw new JCException(-8, null, "Supported only for SCR readers!!!");
    }
    
    @Override
    public byte[] sendHCIEvent(byte pipe, byte type, byte instr, byte[] data) throws JCException {
        throw new JCException(-9, null, "" + "Sending HCI events is not supported on this LPCSCJCTerminal!!");
    }
    
    @Override
    public EventDataNode[] getHCIEvent(byte[] pipe) throws JCException {
        throw new JCException(-9, null, "" + "Reading HCI events is not supported on this LPCSCJCTerminal!!");
    }

    /**
     * Linear exact-match search; if the loop ends without a break, rc equals readers.length and
     * the name is rejected.
     */
    private void selectReader(String[] readers, String reader) {
        int rc;
        for (rc = 0; rc < readers.length; rc++) {
            if (readers[rc].equals(reader)) {
                this.readerName = reader;
                break;
            }
        }
        if (rc == readers.length) {
            throw new RuntimeException("no such reader " + reader);
        }
    }
    
    /**
     * Visits every terminal: readerName ends up as the last one reporting a card, or keeps its
     * value if none does, while this.terminal ends up as the last list entry. For A with a card
     * and B empty, readerName is A and terminal is B until init's name loop rebinds it to A.
     */
    private void selectActiveReader(List terminals) {
        if (terminals != null) {
            for (CardTerminal terminal : (List<CardTerminal>) terminals) {
                try {
                    if (terminal.isCardPresent()) {
                        this.readerName = terminal.getName();
                    }
                } catch (CardException ce) {
                    // A failed presence check aborts init as a whole.
                    throw new RuntimeException("Could not determine status in Reader : " + terminal.getName());
                }
                this.terminal = terminal;
            }
        }
    }
    
    @Override
    public int getState(int nodeAddr) {
        throw new JCException(-9, null,
                "Reading card state with node address is not supported");
    }

}
