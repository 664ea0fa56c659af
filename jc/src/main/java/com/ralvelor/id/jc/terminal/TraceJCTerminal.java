/*
 * Wraps another JCTerminal (filterTerminal) and forwards card I/O to it, writing a trace to a
 * PrintWriter when one is set: hex and character dumps of each frame, elapsed time and a decoded
 * status word. init chooses the wrapped terminal, either from a JCTerminal instance or from a
 * "type:subType" string. For a RemoteJCTerminal at node address 0x03, open creates a T1Protocol,
 * and each waitForCard sets t1Status, which decides whether send goes through that T1 layer. send
 * also stores the measured APDU time in shell variable 0 "last.apdu.executiontime", in the unit
 * named by "last.apdu.executiontime.unit", and adds the open terminal's last APDU processing time
 * to every entry of the shared processTimerTable. blockIO arms a one-time failure that the next
 * call to checkNotBlocked consumes.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.javacard.wrapper.scr01.SCRTerminalException;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.T1Protocol;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.JCShellBasePluginApi;
import com.ralvelor.id.jc.tools.LastResponse;
import com.ralvelor.id.jc.tools.ReaderUtil;
import com.ralvelor.id.jc.tools.Util;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

public class TraceJCTerminal extends JCTerminal {

  // =======================================================
  // Variables
  // =======================================================

  private JCTerminal filterTerminal;
  /**
   * When null, the methods here skip all tracing; they test it before each write.
   */
  private PrintWriter log;
  /**
   * Maximum dump lines per buffer, 16 bytes per line; logFrame returns at once when this is 0.
   */
  private int logLines = Integer.MAX_VALUE;
  /**
   * One-shot flag, checked only by open, close, the three-argument waitForCard, the five-argument
   * send and sendWithoutLog.
   */
  private boolean ioBlocked = false;
  // 1 when the card answered with a matching T1 frame
  private byte t1Status = 0;

  // =======================================================
  // Internal methods
  // =======================================================

  /**
   * @throws com.ralvelor.id.jc.JCException  if IO was blocked.
   *
   * @see #blockIO()
   */
  private void checkNotBlocked() {
    // The flag is cleared before throwing, so only the first checked call after blockIO fails and
    // the next one goes through.
    if (ioBlocked) {
      ioBlocked = false;
      throw new JCException(-6, null, "BLOCKED IO");
    }
  }

  // =======================================================
  // Public methods
  // =======================================================

  /**
   * Blocks the next IO call on this terminal.
   *
   * @see #checkNotBlocked()
   */
  public void blockIO() {
    // Takes effect at the next call that runs checkNotBlocked; methods such as sendraw or pps are
    // not affected.
    ioBlocked = true;
  }

  /**
   * @return previous log.
   */
  public PrintWriter setLog(PrintWriter aLog) {
    // Returns the previous writer so a caller can swap a log in and restore it later; passing null
    // turns tracing off.
    PrintWriter oldLog = log;
    log = aLog;
    return oldLog;

  }

  /**
   * @return the current log.
   */
  public PrintWriter getLog() {
    return log;
  }

  /**
   * Sets the maximum number of lines for each buffer logged into the <code>PrintWriter</code> of
   * this terminal.
   *
   * @param maxLines maximum number of lines to log into the <code>PrintWriter</code>.
   * Zero will not log anything.
   */
  public void setLogLines(int maxLines) {
    // A negative value prints only the first 16-byte line of each buffer, because logFrame's loop
    // stops once the decremented count is no longer positive.
    logLines = maxLines;
  }

  /**
   * Retrieves the terminal this terminal filters for.
   *
   * @return the terminal filtered by this
   */
  public JCTerminal filterFor() {
    return filterTerminal;
  }

  /**
   * Sets the terminal this terminal filters for.
   *
   * @return the previously filtered terminal
   */
  public JCTerminal filterFor(JCTerminal terminal) {
    // Unlike init, this setter does not close the terminal it replaces.
    JCTerminal oldTerminal = filterTerminal;
    filterTerminal = terminal;
    return oldTerminal;
  }

  // =======================================================
  // JCTerminal overwritten methods
  // =======================================================

  public JCTerminal init(Object terminal) {
    // A String argument always differs from the current terminal, so re-initialising by name
    // closes the old terminal first; errors during that close are ignored.
    if ((terminal != filterTerminal) && (filterTerminal != null)) {
      try {
        filterTerminal.close();
      } catch (Exception e) {
        // Sorry, cannot close, but who cares
      }
    }
    // A terminal object is adopted as it is and is not opened here.
    if (terminal instanceof JCTerminal) {
      filterTerminal = (JCTerminal) terminal;
      return this;
    }
    // Any argument that is neither a JCTerminal nor a String throws ClassCastException. Text after
    // the first colon becomes the sub-type: "abc:def" gives type "abc" and sub-type "def", and
    // "abc" alone gives a null sub-type.
    String type = (String)terminal;
    int typelen = type.indexOf(':');
    String subType = null;
    if (typelen >= 0) {
      subType = type.substring(typelen + 1);
      type = type.substring(0, typelen);
    }
    try {
      filterTerminal = JCTerminal.getInstance(type, subType);
      return this;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void open() {
    checkNotBlocked();
    if (log != null) log.println("--Opening terminal");
    // The T1 setup below comes after the wrapped terminal is opened and reads its node address.
    // T1protocol is not declared here, so it is inherited from JCTerminal.
    filterTerminal.open();
    if (filterTerminal instanceof RemoteJCTerminal) {
       byte nad = ((RemoteJCTerminal) filterTerminal).getNodeAddress();
       // Only node address 0x03 creates a T1Protocol; waitForCard and send depend on it when
       // t1Status becomes 1.
       if (nad == (byte)0x03) {
           this.T1protocol = new T1Protocol(filterTerminal);
           this.T1protocol.setProtocol(nad);
       }
    }
    // Copies the wrapped terminal's session ID so callers of this wrapper see the same session.
    if (filterTerminal.getSessionID() != null) {
      setSessionID(filterTerminal.getSessionID());
      if (log != null) log.println("Session ID: " + getSessionIDString());
    }
  }

  public void close() {
    checkNotBlocked();
    if (log != null) log.println("--Closing terminal");
    filterTerminal.close();
  }

  public byte[] waitForCard(int cardBaseline) {
    return waitForCard(cardBaseline, false);
  }

  public byte[] waitForCard(int cardBaseline, boolean asType1) {
    return waitForCard(cardBaseline, asType1, false);
  }

  /**
   * The wrapped terminal resets the card; for remote terminals the answer then decides whether T1
   * framing is switched on.
   */
  public byte[] waitForCard(int cardBaseline, boolean asType1, boolean noProtocol) {
    checkNotBlocked();
    if (log != null) log.flush();
    byte[] ret = filterTerminal.waitForCard(cardBaseline, asType1, noProtocol);
    //check whether its RemoteJCTerminal
    if (filterTerminal instanceof RemoteJCTerminal) {
     //check whether response is related to T1-protocol
     t1Status = T1Protocol.isMatchingFrame(ret, filterTerminal.getNodeAddress());
	 if (t1Status == 1) {
	   // T1 protocol matched
       // Negotiating with 254 bytes
	   if (!this.T1protocol.negotiateIfs(-2)) {
        // A failed IFS negotiation only prints to stdout; the reset still completes and T1 is
        // still switched on.
        System.out.println("IFSC adjustment is not successfull for blocksize of 254");
       }
       //reset sequence numbers
       this.T1protocol.resetSeq();
	   //switch the underlying terminal to T1
       filterTerminal.setProtocol("T1");
      }

    }
    setLastResponse(ret, true);

    // Adds up the processing time
    if(JCShell.getOpenTerminal() != null){
       Iterator itr =JCShellBasePluginApi.processTimerTable.entrySet().iterator();
       while(itr.hasNext()){
          Map.Entry pairs = (Map.Entry)itr.next();
          pairs.setValue(new Long(((Long)pairs.getValue()).longValue() + JCShell.getOpenTerminal().getProcessTimeLastAPDU()));
       }
    }
    if (log != null) {
      // A null answer is logged as no response; a non-null answer adds nothing to the log here.
      if (ret == null) {
        log.println("--No response to reset");
      } else {
        if (log != null) ;
      }
    }
    return ret;
  }

  public byte[] waitForCardSPI(byte protocol, int cardBaseline, boolean asType1, boolean noProtocol) {
    // Always throws error code -9 and does not forward to the wrapped terminal.
    throw new JCException(-9, null, "Reading card state not supported");
  }

  public byte[] boardReset() {
    // Pass-through calls like this one are neither traced nor checked against blockIO.
    return filterTerminal.boardReset();
  }

  public String getErrorMessage() {
    return filterTerminal.getErrorMessage();
  }

  public int getState() {
    return filterTerminal.getState();
  }

  public byte[] send(int nad, byte[] cmd, int offset, int len, byte quiet) {
    byte[] ret;
    long jclogStartTime = 0;
    long macTime = 0;
    checkNotBlocked();
    if (log != null) {
      // The NAD line appears only when the wrapped terminal's class is exactly RemoteJCTerminal; a
      // subclass does not match.
      if ((nad != 0) && (filterTerminal.getClass() == RemoteJCTerminal.class)) {
        log.println("NAD=" + JCInfo.toHex(nad, 2));
      }
      logFrame(" => ", cmd, offset, len);
      log.flush();
      // Two timers run: jclogStartTime for the trace line and macTime for the shell variable.
      // macTime is started on both branches so the variable is set even without a log.
      jclogStartTime = ReaderUtil.startTime();
      macTime = ReaderUtil.startTime();
    } else {
      macTime = ReaderUtil.startTime();
    }
    // -1 is what the four-argument send passes. Only then is the T1 layer used, and only when the
    // last reset matched a T1 frame. Any other quiet value goes straight to the wrapped terminal's
    // five-argument send.
    if (quiet == (byte) -1) {
      if ((filterTerminal instanceof RemoteJCTerminal) && (t1Status == 1)) {
       //check for T1Protocol
       ret =  T1protocol.transmitRange(nad, cmd, offset, len);
      } else {
       ret = filterTerminal.send(nad, cmd, offset, len);
      }
    } else {
      ret = filterTerminal.send(nad, cmd, offset, len, quiet);
    }
    // Copied from the wrapped terminal after each exchange so the status decoding and empty-frame
    // marker below match its state.
    isTypeFGateSelected = filterTerminal.isTypeFGateSelected;

    setLastResponse(ret);
    String elapsedTimeReported = ReaderUtil.stopTime(macTime); 
    // Expects "<number> <unit>" and converts it to milliseconds. Example: "2500 usec" gives 2.5.
    // An unrecognised unit leaves 0.
    String elapsedTimeReportedUint = elapsedTimeReported.split(" ")[1];
    double elapsedValue = 0;
    if (elapsedTimeReportedUint.equalsIgnoreCase("nsec")) {
       elapsedValue = Double.parseDouble((elapsedTimeReported.split(" ")[0])) / 1000000;
    }

    if (elapsedTimeReportedUint.equalsIgnoreCase("usec")) {
       elapsedValue = Double.parseDouble((elapsedTimeReported.split(" ")[0])) / 1000;
    }

    if (elapsedTimeReportedUint.equalsIgnoreCase("msec")) {
       elapsedValue = Double.parseDouble((elapsedTimeReported.split(" ")[0])) / 1;
    } else if(elapsedTimeReportedUint.equalsIgnoreCase("sec")) {
       elapsedValue = Double.parseDouble((elapsedTimeReported.split(" ")[0])) * 1000;
    } else if(elapsedTimeReportedUint.equalsIgnoreCase("min")) {
       elapsedValue = Double.parseDouble((elapsedTimeReported.split(" ")[0])) * 1000 * 60;
    }
    String toTimeUnitParsed = (String) JCShell.getVariable(0, "last.apdu.executiontime.unit");
    // With no unit set yet, "msec" is stored first, so the comparison below never sees null.
    if(toTimeUnitParsed == null) {
       JCShell.setVariable(0, "last.apdu.executiontime.unit", "msec");
       toTimeUnitParsed = (String) JCShell.getVariable(0, "last.apdu.executiontime.unit");
    }
 
    // Converts the millisecond value to the requested unit. Example: 2.5 ms with unit "usec" is
    // stored as "2500.0", and with "s" as "0.0025". Any other unit prints a warning, resets the
    // unit to "msec" and stores milliseconds.
    if(!toTimeUnitParsed.equalsIgnoreCase("msec") && !toTimeUnitParsed.equalsIgnoreCase("ms")){
       if(toTimeUnitParsed.equalsIgnoreCase("usec")) {
         JCShell.setVariable(0, "last.apdu.executiontime", Double.toString(elapsedValue * 1000));
  	  } else if (toTimeUnitParsed.equalsIgnoreCase("sec") || toTimeUnitParsed.equalsIgnoreCase("s")) {
          JCShell.setVariable(0, "last.apdu.executiontime", Double.toString(elapsedValue / 1000));
       } else if (toTimeUnitParsed.equalsIgnoreCase("min") || toTimeUnitParsed.equalsIgnoreCase("m")) {
          JCShell.setVariable(0, "last.apdu.executiontime", Double.toString((elapsedValue / 1000) / 60));
       }else {
          JCShell.println("illegal value in last.apdu.executiontime.unit. default msec will be used.\n");
          JCShell.setVariable(0, "last.apdu.executiontime.unit", "msec");
          JCShell.setVariable(0, "last.apdu.executiontime", Double.toString(elapsedValue));
       }
 }else {
      JCShell.setVariable(0, "last.apdu.executiontime", Double.toString(elapsedValue));
 }
    LastResponse.setResponse(ret);

    // Adds up the processing time
    if(JCShell.getOpenTerminal() != null){
       Iterator itr =JCShellBasePluginApi.processTimerTable.entrySet().iterator();
       while(itr.hasNext()){
          Map.Entry pairs = (Map.Entry)itr.next();
          pairs.setValue(new Long(((Long)pairs.getValue()).longValue() + JCShell.getOpenTerminal().getProcessTimeLastAPDU()));
       }
    }
    if(log != null) {
       long usage = 0;
       if (JCShell.getOpenTerminal() != null) {
        usage = JCShell.getOpenTerminal().getProcessTimeLastAPDU();
       }

       // A zero device time logs only the host time. Otherwise the device figure is labelled as
       // byte codes when the open terminal is exactly a RemoteJCTerminal that reports a JRCP2
       // simulator with timing on its default node, and as usecs in every other case.
       if (usage != 0) {
        boolean isJriactiveCmd = false;
         if(JCShell.getOpenTerminal() != null) {
           if (JCShell.getOpenTerminal().getClass() == RemoteJCTerminal.class) {
            RemoteJCTerminal remoteTerminal = (RemoteJCTerminal)JCShell.getOpenTerminal();
            if (remoteTerminal.isRemoteIsJRCP2Simu()
                        && remoteTerminal.defaultNodeSupportsTiming() ) {
                isJriactiveCmd = true;
            }
         }
        }

       if (isJriactiveCmd) {
         log.println (" (" + ReaderUtil.stopTime(jclogStartTime) + " [SYS], " + usage + " JavaCard byte codes" + " [DEV]" + ")");
      } else {
        log.println (" (" + ReaderUtil.stopTime(jclogStartTime) + " [SYS], " + usage + " usecs" + " [DEV]" + ")");
      }
     } else {
        log.println (" (" + ReaderUtil.stopTime(jclogStartTime) + " [SYS]" + ")");
     }
     log.flush();
     if (ret != null) {
        logFrame(" <= ", ret, 0, ret.length);
        // No status line is printed while a type F gate is selected. Status 0x6501 from a remote
        // terminal is explained by sending the bytes of "tricerror" to its debug call; any other
        // status is looked up in JCInfo. An exception from debug propagates out of send.
        if (!isTypeFGateSelected) {
         int status = JCUtil.getStatus(ret);
         String statData = null;
         if (status == 0x6501 && filterTerminal instanceof RemoteJCTerminal) {
            byte[] cmdTricErr = "tricerror".getBytes();
            statData = new String(((RemoteJCTerminal)filterTerminal).debug(cmdTricErr, 0, cmdTricErr.length));
         } else {
            statData = JCInfo.INFO.toString("apdu.status", (short) status);
         }
          log.println("Status: " + statData);
       }
      }
      log.flush();
    }
    return ret;
  }

  public byte[] sendWithoutLog(int nad, byte[] cmd, int offset, int len) {
    // Sends with the four-argument call on the wrapped terminal, so the T1 layer is not used.
    // There is no frame dump, and the execution-time variables and timer table are not updated.
    checkNotBlocked();
    byte[] ret;
    if (log != null) log.flush();
    ret = filterTerminal.send(nad, cmd, offset, len);
    LastResponse.setResponse(ret);
    setLastResponse(ret);
    if (log != null) {
      log.flush();
      if (ret != null) {
        int status = JCUtil.getStatus(ret);
        String statData = null;
		    if (status == 0x6501 && filterTerminal instanceof RemoteJCTerminal) {
            byte[] cmdTricErr = "tricerror".getBytes();
            // Unlike send, a failure while fetching the 0x6501 text is caught and turned into a
            // message.
            try {
	             statData = new String(((RemoteJCTerminal)filterTerminal).debug(cmdTricErr, 0, cmdTricErr.length));
            } catch (Exception e) {
                statData = "(error occured while retrieving tric error: " + e + ")";
            }
      } else {
         statData = JCInfo.INFO.toString("apdu.status", (short) status);
      }
      }
   }
   return ret;
  }

  public byte[] sendraw(byte[] cmd, int offset, int len, String waitTime) {
     // Passes -1 as the expected response length. On a raw I2C SCR terminal this reports an error
     // and returns an empty array.
     return this.sendraw(cmd, offset, len, waitTime, -1);
  }
  public byte[] sendraw(byte[] cmd, int offset, int len, String waitTime, int responseLen) {
    byte[] ret = null;
    long jclogStartTime = 0;
    int waitTimed = 0;
    if (log != null) {
      logFrame(" >> ", cmd, offset, len);
      log.flush();
      jclogStartTime = ReaderUtil.startTime();
    }
    // Checked after the outgoing frame has been logged, so a missing terminal still leaves the
    // request in the trace.
    if (filterTerminal == null) {
      throw new JCException(-6, null, "Terminal not available");
    }
    // On a raw I2C SCR terminal, an empty waitTime means a wait of 0. Text containing "us" goes
    // through convertMicroToMilli instead of extractTime. An SCRTerminalException is reported to
    // the shell and the response stays null.
    if((filterTerminal instanceof SCRJCTerminal) && (((SCRJCTerminal)filterTerminal).isRawI2CTerminal()))
    {
      if (responseLen < 0)
      {
        JCShell.error(" Invalid expected response length");
        return new byte[0];
      }
      try
      {
        if (waitTime.length() != 0)
        {
          waitTimed = Util.extractTime(waitTime);
          if (waitTime.contains("us"))
          {
            waitTimed = Util.convertMicroToMilli(waitTime);
          }
        }
        ret = ((SCRJCTerminal)filterTerminal).scr01RawI2CExchangeFrame(cmd, len, responseLen, waitTimed);
      } catch (SCRTerminalException ex) {
        JCShell.error(" jcshell : " + ex.getMessage());
      }
    }
    else {
      // Other terminals get extractTime applied directly, without the empty-string check above.
      int changeTime = Util.extractTime(waitTime);
      ret = filterTerminal.sendraw(cmd, offset, len, changeTime);
    }
    setLastResponse(ret, true);
    if (log != null) {
      log.println(" (" + ReaderUtil.stopTime(jclogStartTime)+")");
      log.flush();
      if(ret != null) {
        logFrame(" << ", ret, 0, ret.length);
      }
    log.flush();
    }
    return ret;
  }

  public byte[] sendNative(byte[] cmd, int offset, int len, int ioTimeout, int endTimeout) {
    byte[] ret = null;
    long jclogStartTime = 0;
    if (log != null) {
      logFrame(" >> ", cmd, offset, len);
      log.flush();
      jclogStartTime = ReaderUtil.startTime();
    }
    if (filterTerminal == null) {
      throw new JCException(-6, null, "Terminal not available");
    }
    // Only the command range goes to the wrapped terminal; neither timeout is forwarded.
    ret = filterTerminal.sendNative(cmd, offset, len);
    setLastResponse(ret, true);
    if (log != null) {
      log.println(" (" + ReaderUtil.stopTime(jclogStartTime)+")");
      log.flush();
      if(ret != null) {
        logFrame(" << ", ret, 0, ret.length);
      }
      log.flush();
    }
    return ret;
  }



  public byte[] iso7816ExchangeWarmReset(boolean rawType, byte[] cmd, int offset, int len, int ioTimeout, int endTimeout) {
    byte[] ret = null;
    long jclogStartTime = 0;
    if (log != null) {
      logFrame(" >> ", cmd, offset, len);
      log.flush();
      jclogStartTime = ReaderUtil.startTime();
    }
    // Needs an SCRJCTerminal, or the cast throws ClassCastException. The raw variant receives both
    // timeouts; the other receives only endTimeout.
    if (rawType)
      ret = ((SCRJCTerminal)filterTerminal).scr01ISO7816RawExchangeWarmReset(rawType, cmd, offset, len, ioTimeout, endTimeout);
    else
      ret = ((SCRJCTerminal)filterTerminal).scr01ISO7816ExchangeWarmReset(cmd, offset, len, endTimeout);

    setLastResponse(ret);
    LastResponse.setResponse(ret);
    if (log != null) {
      log.println(" (" + ReaderUtil.stopTime(jclogStartTime)+")");
      log.flush();
      if(ret != null) {
        logFrame(" << ", ret, 0, ret.length);
      }
      log.flush();
    }
    return ret;
  }

  public void pps(int t, int parameter) {
    if (log != null) {
      // Example: t=1 and parameter 0x11 log " PPS(T=1, param=0x11)".
      log.println(" PPS(T=" + t + ", param=0x" + Integer.toHexString(parameter) + ")");
      log.flush();
    }
    filterTerminal.pps(t, parameter);
  }

  public void generateParityError(int maxByte) {
    if (log != null) {
      log.println(" GEN PARITY ERROR AT " + maxByte + "-th CHARACTER.");
      log.flush();
    }
    filterTerminal.generateParityError(maxByte);
  }

  public byte[] ioctl(int code, byte[] data, int offset, int len) {
    // Traced only in shell debug mode. The shell console is used when no log is set.
    if (JCShell.debug) {
      if (log != null) {
        log.println(" IOCTL().");
        log.flush();
      } else {
        JCShell.println(" IOCTL().");
      }
    }
    return filterTerminal.ioctl(code, data, offset, len);
  }

  /**
   * Prints <code>length</code> bytes of <code>buffer</code> from <code>offset</code> as a hex and
   * character dump, 16 bytes per line and at most <code>logLines</code> lines, to the log's
   * <code>PrintWriter</code>.
   */
  private void logFrame(String leftMargin, byte[] buffer, int offset, int length) {
    // Example: 40 bytes with logLines 2. The first line shows bytes 0 to 15. The second shows
    // bytes 16 to 31 with a ".." marker, because lines is 1 and data remains. The last 8 bytes are
    // not shown.
    int max = offset + length;
    int xl;
    boolean leftPrinted = true;
    int lines = logLines;
    if (lines == 0) return;
    // A do-while loop, so an empty range still prints one line holding only the margin.
    do {
      StringBuffer s = new StringBuffer(10 * 8);
      xl = Math.min(0x10, max - offset);
      s.append(leftPrinted ? leftMargin : "    ");

      // Hex dump
      for (int i = 0; i < xl; i++) {
        s.append(Util.byteArrayToHexString(buffer, offset + i, 1));
        s.append(" ");
      }

      // The marker tests the whole array's length, not the requested range.
      if ((buffer.length == 0) && isTypeFGateSelected) {
         s.append(" <empty frame>");
      }

      // Alignment
      for (int i = xl; i < 0x10; i++) {
        s.append("   ");
      }

      // Char dump
      s.append((lines == 1) && (offset + xl < max) ? ".. " : "   ");
      for (int i = 0; i < xl; i++) {
        int val = buffer[offset + i] & 0xFF;
        // Control bytes and bytes 0x7F and above print as '.', so the dump stays on one line.
        s.append((char) ((val < 0x20) || (val >= 0x7F) ? '.' : val));
      }
      if (log != null) {
         log.println(s.toString());

      }

      // Continuation lines are indented with four spaces instead of the direction marker.
      leftPrinted = false;
    } while (--lines > 0 && (offset += xl) < max);
  }

  /**
   * Get a simple start time indicator.
   *
   * @return nanoseconds, or milliseconds if <code>nanoTime()</code> is not available.
   */
  static long startTime() {
    try {
      // Calls nanoTime through reflection and falls back to milliseconds if that fails; stopTime
      // must take the same path to give a meaningful difference.
      return ((Long)Class.forName("java.lang.System").getMethod("nanoTime", null).invoke(null, null)).longValue();
    } catch (Exception e) {
      // No nanoTime available
      return System.currentTimeMillis();
    }
  }

  /**
   * Gets a simple elapsed time indicator after the starting point given in <code>start</code>.
   *
   * @param start simple start time indicator; see <code>startTime()</code>.
   *
   * @return String containing the appropriate time (unit) to the point in time where this method
   * was called.
   *
   * @see #startTime()
   */
  static String stopTime(long start) {
    try {
      long n = ((Long)Class.forName("java.lang.System").getMethod("nanoTime", null).invoke(null, null)).longValue() - start;

      // Moves to the next unit only after the value passes 999999. Example: 2,500,000 ns gives
      // "2500 usec", and 5,000,000,000 ns gives "5000 msec".
      if (n > 999999) {
        if ((n /= 1000) > 999999) {
          if ((n /= 1000) > 999999) {
           return (n / 1000) + " sec";
          } else {
           return n + " msec";
          }
        }

        // microseconds
        return n + " usec";
      }
      // nanoseconds
      return n + " nsec";
    } catch (Exception e) {
      // No nanoTime available
      long n = System.currentTimeMillis() - start;
      return n + " msec";
    }
  }

  public byte[] send(int nad, byte[] cmd, int offset, int len) {
    // Uses quiet -1, so these sends can take the T1 path.
    byte[] ret = send(nad, cmd, offset, len, (byte) -1);
    return ret;
  }

  public JCTerminal readTerminal() {
    // Returns null unless the wrapped terminal is an MPReaderJCTerminal.
    if (!(filterTerminal instanceof MPReaderJCTerminal)) {
      return null;
    }
    return filterTerminal;
  }

  public byte[] iso7816ExchangePowerOff(byte[] cmd, int nm, int nad, boolean rawType, int ioTimeout, int endTimeout) {
    byte[] ret = null;
    long jclogStartTime = 0;
    if (log != null) {
      // nm and nad serve as the offset and length of the logged dump, and are passed to the SCR01
      // calls in those same positions.
      logFrame(" >> ", cmd, nm, nad);
      log.flush();
      jclogStartTime = ReaderUtil.startTime();
    }
    // Needs an SCRJCTerminal; as in the warm-reset exchange, only the raw variant receives
    // ioTimeout.
    if (rawType)
      ret = ((SCRJCTerminal)filterTerminal).scr01ISO7816RawExchangePowerOff(cmd, nm, nad, rawType, ioTimeout, endTimeout);
    else
      ret = ((SCRJCTerminal)filterTerminal).scr01ISO7816ExchangePowerOff(cmd, nm, nad, endTimeout);

    setLastResponse(ret);
    LastResponse.setResponse(ret);
    if (log != null) {
      log.println(" (" + ReaderUtil.stopTime(jclogStartTime)+")");
      log.flush();
      if(ret != null) {
        logFrame(" << ", ret, 0, ret.length);
      }
      log.flush();
    }
    return ret;
  }

  public byte[] swpExchangePowerOff(byte[] cmd, int offset, int len, Byte ioTimeout, int endTimeout) {
    byte[] ret = null;
    long jclogStartTime = 0;
    if (log != null) {
      logFrame(" >> ", cmd, offset, len);
      log.flush();
      jclogStartTime = ReaderUtil.startTime();
    }
    try {
      // An SCRTerminalException is reported to the shell; null is then stored as the last response
      // and returned.
      ret = ((SCRJCTerminal)filterTerminal).scr01SWPExchangePowerOff(cmd, offset, len, ioTimeout, endTimeout);
    }catch(SCRTerminalException e){
      JCShell.error(e.getMessage());
    }
    setLastResponse(ret);
    LastResponse.setResponse(ret);
    if (log != null) {
      log.println(" (" + ReaderUtil.stopTime(jclogStartTime)+")");
      log.flush();
      if(ret != null) {
        logFrame(" << ", ret, 0, ret.length);
      }
      log.flush();
    }
    return ret;
  }

  public byte[] spiApduExchangePowerOff(byte[] cmd, int offset, int len, Byte ioTimeout, int endTimeout) {
    byte[] ret = null;
    long jclogStartTime = 0;
    if (log != null) {
      logFrame(" >> ", cmd, offset, len);
      log.flush();
      jclogStartTime = ReaderUtil.startTime();
    }
    try {
      // Errors are handled as in the SWP exchange: the shell reports them and null is stored and
      // returned.
      ret = ((SCRJCTerminal)filterTerminal).spiApduExchangePowerOff(cmd, offset, len, ioTimeout, endTimeout);
    }catch(SCRTerminalException e){
      JCShell.error(e.getMessage());
    }
    setLastResponse(ret);
    LastResponse.setResponse(ret);
    if (log != null) {
      log.println(" (" + ReaderUtil.stopTime(jclogStartTime)+")");
      log.flush();
      if(ret != null) {
        logFrame(" << ", ret, 0, ret.length);
      }
      log.flush();
    }
    return ret;
  }

  public byte[] sendRawJRCPFrame(byte[] frame) {
    byte[] ret = null;
    long jclogStartTime = 0;
    if (log != null) {
      logFrame(" => ", frame, 0, frame.length);
      log.flush();
      jclogStartTime = ReaderUtil.startTime();
    }
    // Needs a RemoteJCTerminal, or the cast throws. The frame is logged with the same arrows as
    // send, but no status is decoded.
    ret = ((RemoteJCTerminal)filterTerminal).sendRawFrame(frame);
    setLastResponse(ret);
    LastResponse.setResponse(ret);
    if (log != null) {
      log.println(" (" + ReaderUtil.stopTime(jclogStartTime)+")");
      log.flush();
      if(ret != null) {
        logFrame(" <= ", ret, 0, ret.length);
      }
      log.flush();
    }
    return ret;
  }

  public byte[] sendHCIEvent(byte HostControllerID, byte PipeID, byte EventID, byte[] EventPayload) throws JCException {
    // Always throws error code -9; HCI events are not forwarded.
    throw new JCException(-9, null, "Sending HCI events is not supported on this terminal!!");

  }

  public EventDataNode[] getHCIEvent(byte[] nullFrame) throws JCException {
    throw new JCException(-9, null, "Reading HCI events is not supported on this terminal!!");
  }

  public int getState(int arg0) {
    // Always throws, while the no-argument getState forwards to the wrapped terminal.
    throw new JCException(-9, null, "Reading card state with node address is not supported");

  }

}
