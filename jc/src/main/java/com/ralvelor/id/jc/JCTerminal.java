/*
 * Builds the terminal objects used to talk to smart cards and keeps the state they share. The
 * static setup properties load once, from two files, when the class is first used. getInstance
 * then resolves a terminal name through that setup, including "@" aliases and " | " options, into
 * a concrete subclass, which it loads by reflection or builds directly, and then calls init. Each
 * instance gets a random session ID in its constructor, records the last response in shell
 * variables, and holds static lists of script names. Most optional operations here throw
 * JCException until a subclass that supports them overrides them.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.terminal.LPCSCJCTerminal;
import com.ralvelor.id.jc.terminal.NativeJCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.RFRegistryEntry;
import com.ralvelor.id.jc.tools.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class JCTerminal {

  /**
   * Terminal names mapped to specs, shared by every instance; the static block fills it and
   * getInstance reads it.
   */
  static Properties setup = new Properties();
  /**
   * The most recent response stored by setLastResponse or setLastResponseAscii, returned as is by
   * getLastResponse.
   */
  private byte[] lastResponse;

  /**
   * Card state values; the nonzero ones are distinct single bits, and toString prints getState()
   * in hex.
   */
  public static final int TERMINAL_ERROR = 0x0000;
  public static final int NOT_CONNECTED = 0x0001;
  public static final int SLOT_EMPTY = 0x0002;
  public static final int CARD_PRESENT = 0x0004;
  public static final int ERROR = 0x0008;

  /* Protocol types */
  public static final int PROTOCOL_T0 = 0;
  public static final int PROTOCOL_T1 = 1;
  public static final int PROTOCOL_TCL = 5;

  /**
   * Static, so one T1Protocol reference is shared by all terminals; it is null until something
   * assigns it, and getT1protocol returns it.
   */
  protected static T1Protocol T1protocol = null;

  public static final int IOCTL_REQ_UID = 0xA55A;
  public static final int IOCTL_REQ_ANSWERTOREQUEST = 0xA55B;
  public static final int IOCTL_REQ_SELECTACKNOWLEDGE = 0xA55C;

  public static byte GPIO_HIGH = 0x01;
  public static byte GPIO_LOW = 0x02;

  // Nfc Mode values
  public static final String NFCC_MODE_VIRTUAL = "virtual";
  public static final String NFCC_MODE_APDU = "apdu";
  public static final String NFCC_MODE_OFF = "off";
  public static final String NFCC_MODE_POWEROFF = "poweroff";

  /**
   * Timing values that subclasses fill; this class only reads them, and resetProcessTimeTrans sets
   * the transaction total to zero.
   */
  protected long processTimeLastAPDU = 0;
  protected long processTimeTrans = 0;
  /**
   * Not final and static, so setProcessTimeOptions on any instance changes the value seen by every
   * terminal.
   */
  public static int JCTERMINAL_DEFAULT_TIMEOPTIONS = 0x7F;
  /**
   * When true, setLastResponse treats the whole response as data and does not strip two status
   * bytes.
   */
  public boolean isTypeFGateSelected = false;
  public static final int PROTOCOL_UNKNOWN = -1;
  static {
    // Properties.load overwrites keys that already exist, so an entry in the user's ".jcTerminals"
    // replaces the same key from the install's "etc/terminals". Either file may be missing.
    FileInputStream f = null;
    try {
      f = new FileInputStream(System.getProperty("jetz.home", "/JetZ") + "/etc/terminals");
      setup.load(f);
    } catch (IOException ioe) { /* ignore */
    } finally {
      try {
        // If the open failed, f is still null here; catching Exception also absorbs the resulting
        // NullPointerException, so loading continues.
        f.close();
      } catch (Exception e) { /* ignore */
      }
      f = null;
    }
    try {
      f = new FileInputStream(System.getProperty("user.home", "/JetZ") + "/.jcTerminals");
      setup.load(f);
    } catch (IOException ioe) { /* ignore */
    } finally {
      try {
        f.close();
      } catch (Exception e) { /* ignore */
      }
      f = null;
    }
  }

  /**
   * Returns the live shared Properties, so any change a caller makes affects later getInstance
   * calls.
   */
  public static Properties getSetup() {
    return setup;
  }

  public int setProcessTimeOptions(int processTimeOptions) {
    JCTERMINAL_DEFAULT_TIMEOPTIONS = processTimeOptions;
    return JCTERMINAL_DEFAULT_TIMEOPTIONS;
  }

  public int getProcessTimeOptions() {
    return JCTERMINAL_DEFAULT_TIMEOPTIONS;
  }

  public void resetProcessTimeTrans() {
    processTimeTrans = 0;
  }

  public long getProcessTimeLastAPDU() {
    return processTimeLastAPDU;
  }

  public long getProcessTimeTrans() {
    return processTimeTrans;
  }

  public static JCTerminal getInstance(String terminal, String options) {
    // A null or empty name is treated as DEFAULT.TERMINAL, which the fallback below depends on.
    terminal = ((terminal == null || terminal.length() == 0) ? "DEFAULT.TERMINAL" : terminal);
    // follow "@name" aliases in the setup
    String alias = terminal;
    String terminalSetup;
    // The loop stops at the first alias that is missing from setup or whose value does not start
    // with "@". A missing target leaves terminalSetup null, so the original name is used as given.
    while (((terminalSetup = setup.getProperty(alias)) != null) && (terminalSetup.startsWith("@"))) {
      alias = terminalSetup.substring(1);
    }
    // The PC/SC fallback runs only for the default name with no setup entry. An explicit name that
    // is not in setup goes on to be parsed literally.
    if ((terminalSetup == null) && (terminal.equals("DEFAULT.TERMINAL"))) {
      try {
        LPCSCJCTerminal instance = new LPCSCJCTerminal();
        instance.init(null);
        return instance;
      } catch (Exception e) {
        throw new JCException(-8, null, "No default terminal specified and no card+terminal detected");
      }
    }

    if (terminalSetup != null) {
      // Options taken from the setup line apply only when the caller passed none; the spec keeps
      // only the text before " | ".
      int idx = terminalSetup.indexOf(" | ");
      if (idx >= 0) {
        if ((options == null) || (options.length() == 0)) {
          options = terminalSetup.substring(idx + 3);
        }
        terminalSetup = terminalSetup.substring(0, idx);
      }
      terminal = terminalSetup;
    }

    JCTerminal instance = null;
    int colon = terminal.indexOf(':');
    // The test is colon > 0, so a name that starts with ':' is handled by the no-colon branch as a
    // class name.
    if (colon > 0) {
      String type = terminal.substring(0, colon);
      try {
        // MP300 and MP500 share one class, loaded by name and built with its String constructor
        // taking the type. Everything after the first colon becomes the options.
        if (type.equals("MP300") || type.equals("MP500")) {
          Class<?> classType = Class.forName("com.ralvelor.id.jc.terminal.MPReaderJCTerminal");
          Constructor<?> c;
          c = classType.getConstructor(new Class[] { java.lang.String.class });
          instance = (JCTerminal) c.newInstance(new Object[] { type });
          // This replaces any options from the caller or the setup line.
          options = terminal.substring(colon + 1);
        } else if (type.endsWith(".dll") || type.endsWith(".so")) {
          int serial;
          try {
            // For a native library spec such as "lib.so:3", the text after the colon must be an
            // integer serial (3 here), or the spec is rejected.
            serial = Integer.parseInt(terminal.substring(colon + 1));
          } catch (Exception ee) {
            throw new JCException(-8, null, "Bad terminal spec: " + terminal);
          }
          instance = new NativeJCTerminal(type, serial);
        } else {
          // Any other prefix is taken as a short class name: "SCComm:1" loads
          // com.ralvelor.id.jc.terminal.SCCommJCTerminal with options "1".
          Class<?> classType = Class.forName("com.ralvelor.id.jc.terminal." + type + "JCTerminal");
          instance = (JCTerminal) classType.newInstance();
          options = terminal.substring(colon + 1);
        }
      } catch (Exception e) {
        throw new JCException(-8, null, e.getMessage());
      }
    } else {
      // A bare MP300 or MP500 with no colon is rejected with the expected format, not looked up as
      // a class.
      if (terminal.equalsIgnoreCase("MP500")) {
        throw new JCException(-8, null, "Refer help message of /terminal command.\n"
            + "Required input terminal string should be : MP500:USB:<Serial Number>:<Resource ID>:<Coupler Number>:<Card Type>");
      }
      if (terminal.equalsIgnoreCase("MP300")) {
        throw new JCException(-8, null, "Refer help message of /terminal command.\n"
            + "Required input terminal string should be : MP300:USB:<Serial Number>:<Resource ID>:<Coupler Number>:<Card Type>");
      }
      boolean isPcsc = false;
      // Names without a dot are short names that get the package prefix and "JCTerminal" suffix;
      // "pcsc" maps to LPCSC and "remote" to Remote, ignoring case. A dotted name is used as a
      // full class name.
      if (terminal.indexOf('.') < 0) {
        if (terminal.equalsIgnoreCase("pcsc")) {
          terminal = "LPCSC";
          isPcsc = true;
        }
        if (terminal.equalsIgnoreCase("remote")) {
          terminal = "Remote";
        }
        terminal = "com.ralvelor.id.jc.terminal." + terminal + "JCTerminal";
      }
      try {
        // Reflection needs a public no-argument constructor. Any failure, including a wrong type
        // at the cast, becomes a JCException with code -8.
        instance = (JCTerminal) Class.forName(terminal).newInstance();
      } catch (Exception e) {
        throw new JCException(-8, null, e.toString());
      }
      // The notice prints only after the instance is created, so a failed load shows no
      // deprecation text.
      if (isPcsc) {
        JCShell.println("Note: /term PCSC is deprecated. PCSC is supported only for backward compatibility.");
        JCShell.println("      Instead use supported '/term SCComm:1'.");
        JCShell.println("");
        JCShell.println("      Logical channels not supported for PCSC.");

      }
    }
    // Every path that reaches here calls init with the resolved options, which may still be null.
    instance.init(options);
    return instance;
  }

  /**
   * The base version ignores initdata; subclasses that take options override it, and getInstance
   * relies on it returning the ready terminal.
   */
  public JCTerminal init(Object initdata) {
    return this;
  }

  public String toString() {
    // Example: com.ralvelor.id.jc.terminal.SCCommJCTerminal with state 4 prints "SCComm (4)".
    // Classes outside the package keep their full name.
    String clazz = getClass().getName();
    String prefix = "com.ralvelor.id.jc.terminal.";
    if (clazz.startsWith(prefix) && clazz.endsWith("JCTerminal")) {
      clazz = clazz.substring(prefix.length(), clazz.length() - "JCTerminal".length());
    }
    return clazz + " (" + Integer.toString(getState(), 16) + ")";
  }

  // Obtain the error message from a recent call
  public String getErrorMessage() {
    return null;
  }

  // Generic interface to filter terminals
  public JCTerminal filterFor() {
    return null;
  }

  /**
   * A terminal that can act as a filter overrides this. The base class rejects every call.
   */
  public JCTerminal filterFor(JCTerminal term) {
    throw new JCException(-6, null, getClass().getName() + ": Not a terminal filter");
  }

  public abstract void open();

  public abstract void close();

  public abstract byte[] waitForCard(int timeout);

  public abstract byte[] waitForCard(int timeout, boolean reset);

  public abstract byte[] waitForCard(int timeout, boolean reset, boolean strict);

  public abstract byte[] waitForCardSPI(byte interfaceId, int timeout, boolean reset, boolean strict);

  public abstract int getState();

  /**
   * Per-node state is optional. The abstract getState() without a node is the required form.
   */
  public int getState(int node) {
    throw new JCException(-9, null, "Reading card state with node address is not supported");
  }

  public abstract byte[] send(int node, byte[] command, int cmdoff, int cmdlen);

  /**
   * The mode variant exists only for readers that override it; send without mode is the required
   * form.
   */
  public byte[] send(int node, byte[] command, int cmdoff, int cmdlen, byte mode) {
    throw new JCException(-8, null, "Supported only for SCR readers!!!");
  }

  public abstract byte[] sendWithoutLog(int node, byte[] command, int i, int len);

  public byte[] sendraw(byte[] data, int filesize, int bytesread, int option) {
    throw new JCException(-6, null, "Raw protocol not supported by terminal :: " + getClass().getName());
  }

  public byte[] sendraw(byte[] mpscript, int filesize, int bytesread, String option) {
    throw new JCException(-6, null, "Raw protocol not supported by terminal :: " + getClass().getName());
  }

  public byte[] sendNative(byte[] pcsctxdata, int alen, int blen) {
    throw new JCException(-6, null, "Native send not supported by terminal :: " + getClass().getName());
  }

  public void pps(int newCardMode, int value) {
    throw new JCException(-6, null, "Protocol and parameter selection not supported by this terminal!");
  }

  public void generateParityError(int errorPosition) {
    throw new JCException(-6, null, "Parity error generation not supported by this terminal!");
  }

  /**
   * Returns the same value as PROTOCOL_UNKNOWN until a subclass reports T0, T1 or TCL.
   */
  public int getProtocolType() {
    return -1;
  }

  public byte[] ioctl(int ioctl_req, byte[] data, int dataOffset, int dataLen) {
    throw new JCException(-6, null, "I/O control not supported by this terminal!");
  }

  /**
   * Builds a short-form APDU and passes it to the abstract send. Example: cla 0x00, ins 0xA4, p1
   * 0x04, p2 0x00, lc 2 with data D1 D2, le 0 gives 00 A4 04 00 02 D1 D2 00, eight bytes.
   */
  public final byte[] send(final int node, final int cla, final int ins, final int p1, final int p2, final int lc, final byte[] dataIn, final int offsetIn, final int le) {
    // Six bytes cover the four header bytes plus one Lc and one Le byte. With no data, only the
    // header and an optional Le are filled in.
    byte[] command = new byte[6 + (dataIn == null ? 0 : lc)];
    command[0] = (byte) cla;
    command[1] = (byte) ins;
    command[2] = (byte) p1;
    command[3] = (byte) p2;
    int commandLen = 4;
    if (dataIn != null) {
      // Lc and the data go in only when dataIn is non-null and lc is not negative. Each value is
      // cast to byte, so only its low eight bits are sent.
      if (lc >= 0) {
        command[commandLen++] = (byte) lc;
        System.arraycopy(dataIn, offsetIn, command, commandLen, lc);
        commandLen += lc;
      }
    }
    // A negative le leaves Le out, so a case-1 command is just the four header bytes.
    if (le >= 0) {
      command[commandLen++] = (byte) le;
    }
    return send(node, command, 0, commandLen);
  }

  public String[] listReaders() {
    return new String[0];
  }

  public String getReaderName() {
    return "";
  }

  public boolean setSWPGate(byte gate) {
    throw new JCException(-6, null, "Gate selection not supported by this terminal!");
  }

  public void setSWPWatingTime(int waitingTime) {
    throw new JCException(-6, null, "Waiting time definition not supported by this terminal!");
  }

  public void setReaderName(String readerName) {}

  public void setStartDelay(int mode, int delay) {
    throw new JCException(-6, null, "Setting start delay is not supported by this terminal!");
  }

  public ArrayList sendDual(byte[] command0, int off0, int len0, byte[] command1, int off1, int len1) {
    throw new JCException(-6, null, "Dual communication is not supported by this terminal!");
  }

  public void setTargetCommInterface(int btTargetCommInterface) {
    throw new JCException(-6, null, "Setting communication interface is not supported by this terminal!");
  }

  public int getExecutionTime(int cardType) {
    throw new JCException(-6, null, "Getting communication interface is not supported by this terminal!");
  }

  /**
   * Static lists shared by all terminals. They hold only file names; the exec methods below walk
   * them.
   */
  static List beforeCApduScripts = new ArrayList();
  static List afterRApduScripts = new ArrayList();

  // append the script to the beforeCApduScripts.
  public static void addScriptBeforeCApdu(String filename) {
    beforeCApduScripts.add(filename);
  }

  /**
   * remove the script from the beforeCApduScripts.
   *
   * @param filename
   *            - script name, compared ignoring case
   */
  public static void removeScriptBeforeCApdu(String filename) {
    // Only the first case-insensitive match is removed. The break right after List.remove keeps
    // the iterator from being advanced on a modified list, which would throw
    // ConcurrentModificationException.
    for (Iterator i = beforeCApduScripts.iterator(); i.hasNext();) {
      final String element = (String) i.next();
      if (element.equalsIgnoreCase(filename)) {
        beforeCApduScripts.remove(element);
        break;
      }
    }
  }

  /**
   * @return the beforeCApduScripts
   */
  public static List getBeforeCApduScripts() {
    // Returns the live list, not a copy, so changes a caller makes alter the shared state.
    return beforeCApduScripts;
  }

  /**
   * clear beforeCApduScripts
   */
  public static void clearBeforeCApduScripts() {
    beforeCApduScripts.clear();
  }

  protected static void execBeforeCApduScripts(byte[] command, int start, int length) {
    // the scripts are only iterated, not executed
    for (Iterator it = beforeCApduScripts.iterator(); it.hasNext();) {
      String file = (String) it.next();
    }
  }

  /**
   * add a script to the afterRApduScripts list
   *
   * @param filename
   */
  public static void addScriptAterRApdu(String filename) {
    afterRApduScripts.add(filename);
  }

  /**
   * remove scripts from afterRApduScripts list using script name
   *
   * @param filename
   *            - script name, compared ignoring case
   */
  public static void removeScriptAfterSend(String filename) {
    for (Iterator i = afterRApduScripts.iterator(); i.hasNext();) {
      final String element = (String) i.next();
      if (element.equalsIgnoreCase(filename)) {
        // Same pattern as above: remove the first case-insensitive match, then stop iterating at
        // once.
        afterRApduScripts.remove(element);
        break;
      }
    }
  }

  /**
   * list afterRApduScripts
   *
   * @return the afterRApduScripts
   */
  public static List getAfterRApduScripts() {
    return afterRApduScripts;
  }

  /**
   * clear afterRApduScripts
   */
  public static void clearAfterRApduScripts() {
    afterRApduScripts.clear();
  }

  protected static void execAfterRApduScripts(byte[] response) {
    // the scripts are only iterated, not executed
    for (Iterator it = afterRApduScripts.iterator(); it.hasNext();) {
      String file = (String) it.next();
    }
  }
  
  public byte[] getLastResponse() {
    return lastResponse;
  }

  public void setLastResponse(byte[] lastResponse) {
    setLastResponse(lastResponse, false);
  }
  
  public void setLastResponse(byte[] lastResponse, boolean isEvt) {
    // A null response sets no shell variables but is still stored below.
    if(lastResponse != null) {
    	if (isEvt) {
        // For an event, all bytes are shown as data and the status is cleared, because an event
        // carries no status word.
        JCShell.setVariable(0, "last.response.data", Util.byteArrayToHexString(lastResponse,0, lastResponse.length));
        JCShell.setVariable(0, "last.response.status", "");
    	} else {
      if(isTypeFGateSelected)
    	{
    	JCShell.setVariable(0, "last.response.data", Util.byteArrayToHexString(lastResponse,0, lastResponse.length));
    	}
    	else
    	{
      // For a normal response, the last two bytes are the status word and are left out of the
      // data; {01 02 90 00} shows data for 01 02 only.
      JCShell.setVariable(0, "last.response.data", Util.byteArrayToHexString(lastResponse,0, lastResponse.length-2));
    	}
    	// With Type F selected, a response of zero or one byte gets an empty status. Otherwise the
    	// status comes from JCUtil.getStatus and is printed in lowercase hex without padding.
    	if(lastResponse.length <=1 && isTypeFGateSelected){
 	      JCShell.setVariable(0, "last.response.status", "");
      } else {
      JCShell.setVariable(0, "last.response.status", Integer.toHexString(JCUtil.getStatus(lastResponse)));
      }
    	}
    }
    // The field is updated on every path, whether or not the shell variables changed.
    this.lastResponse = lastResponse;
  }

  //To perform interface reset
  public byte[] interfaceReset(String timeOption) {
    throw new JCException(-8, null, "interface reset is not supported on terminal::"+this.getClass().getSimpleName());
  }

  /**
   * For a non-error, non-null response the shell variable holds the bytes as ASCII; otherwise it
   * is emptied. The bytes are stored either way.
   */
  public void setLastResponseAscii(byte[] lastResponse, boolean isErrorResponse) {
        if ((!isErrorResponse) && (lastResponse != null)) {
            JCShell.setVariable(0, "last.simu.dump.memory.file",Util.byteArrayToAsciiString(lastResponse));
        } else {
            JCShell.setVariable(0, "last.simu.dump.memory.file", "");
        }
    this.lastResponse = lastResponse;
}

  public byte[] felicaPolling(short frequency, byte slots, byte systemCode) throws JCException {
    throw new JCException(-9, null, "Type F polling is not supported on terminal: " + getClass().getName());
  }

  public byte[] sendHCIEvent(byte pipeID, byte eventCode, byte lenValue, byte[] immediateData) throws JCException {
    throw new JCException(-9, null, "Sending HCI events is not supported on terminal :: " + getClass().getName());
  }

  public EventDataNode[] getHCIEvent(byte[] pipeID) throws JCException {
    throw new JCException(-9, null, "Reading HCI events is not supported on terminal :: " + getClass().getName());
  }

  public void clearHCIEvent(byte[] pipeID) throws JCException {
    throw new JCException(-9, null, "Clearing HCI events is not supported on terminal :: " + getClass().getName());

  }

  public RFRegistryEntry getCLFParameters(String paramRequest) throws JCException {
    throw new JCException(-9, null, "Get CL RF Gate Parameters is not supported on terminal :: " + getClass().getName());
  }

  /**
   * Set once per instance by the constructor, and replaced only through setSessionID.
   */
  private byte[] sessionId;

  /**
   * Keeps the SESSION.ID shell variable in step with the field. When several terminals exist, the
   * last one to call this owns the variable.
   */
  protected void setSessionID(byte[] id) {
    sessionId = id;
    JCShell.setVariable(0, "SESSION.ID", Util.byteArrayToHexString(sessionId));
  }

  public byte[] getSessionID() {
    return sessionId;
  }

  public String getSessionIDString() {
    // Hex form in upper case. This depends on sessionId having been set, which the constructor
    // does.
    return Util.byteArrayToHexString(sessionId).toUpperCase();
  }

  /**
   * Sixteen bytes from SecureRandom give a 128-bit ID for each new terminal.
   */
  private void generateSessionId() throws JCException {
    SecureRandom sr;
    sr = new SecureRandom();
    byte[] newId = new byte[16];
    sr.nextBytes(newId);
    setSessionID(newId);
  }

  /**
   * Each subclass constructor runs this first, so every terminal, including one built by
   * reflection in getInstance, has a session ID before init.
   */
  protected JCTerminal() {
    generateSessionId();
  }

  public void switchContactlessGate(String gateName) {
    throw new JCException(-8, null, "Switch Contactless Gate is not supported for this reader!!!");
  }
  /* Returns the names of the readers currently connected to the remote.*/
  public java.util.List getConnectedReadersToRemote() {
    // An empty list here means no remote readers, not an error, unlike most optional methods,
    // which throw.
    return new ArrayList<String>();
  }

  public byte[] boardReset() {
		throw new JCException(-8, null, "Board reset is not supported for this reader!!!");
	}
  public int boardDeinit(){
	  throw new JCException(-8, null, "Board de-init is not supported for this reader!!!");
  }

  public int iso7816SetBaudRate(byte baudDivisor, byte clockDivisor){
	  throw new JCException(-8, null, "ISO7816SetBaudRate is not supported for this reader!!!");
  }

  /**
   * Returns null instead of throwing, so callers must check for null when a terminal does not
   * override it.
   */
  public byte[] sendHCIData(boolean deskey, boolean Ipdh, String desbarray, byte[] arrInput) {
    return null;
  }

  public int switchLogicalInterface(final byte desfirePreference)  throws JCException {
    throw new JCException(-8, null, "SPI Switch Logical Interface is not supported for this reader!!!");
  }

  public int setIoConfiguration(final byte desfireState) throws JCException {
    throw new JCException(-8, null, "SPI Switch Logical Interface is not supported for this reader!!!");
  }

  public void setGPIOConfiguration(final byte gpioMask) throws JCException {
    throw new JCException(-8, null, "Set GPIO is not supported for this reader!!!");
  }

  public byte[] sFrameExchange(byte sCode) throws JCException {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  public byte[] eSEReset() throws JCException{
	  throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  //VISO API's
  public byte[] visoInterfaceReset(){
	  throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  public byte[] visoEndOfAPDUSession()  throws JCException{
	  throw new JCException(-8, null, "command is not supported for this reader!!!");
  }
 public byte[] visoGetAtr()  throws JCException{
	  throw new JCException(-8, null, "command is not supported for this reader!!!");
  }
 public byte[] visoGetAllowedPowerState()  throws JCException{
	  throw new JCException(-8, null, "command is not supported for this reader!!!");
  }
 public byte[] visoGetProtocolVersion()  throws JCException{
 	throw new JCException(-8, null, "command is not supported for this reader!!!");
   }

 public ArrayList sendDualSPIAndI2C(byte[] command0, int off0, int len0, final int intfSel0, byte[] command1, int off1, int len1, final int intfSel1) {
   throw new JCException(-6, null, "Dual communication over SPI and I2C is not supported by this terminal!");
 }

  public int updateCLFProtocolParameters(String paramType, byte[] paramValue) {
    throw new JCException(-9, null, "Update of CLF protocol parameters is not supported on terminal :: " + getClass().getName());
  }

  public byte[] getHCISessionID() {
    throw new JCException(-9, null, "Retrieving HCI session ID is not supported on terminal :: " + getClass().getName());
  }

  public void open(int commPort){
	  throw new JCException(-9, null, "Opening terminal with interface specific port number is not supported by the terminal::"+getClass().getName());
  }
  public void setInterfaceType(String interfaceType){
	  throw new JCException(-9, null, "Set interface type is not supported by the terminal::"+getClass().getName());
  }

  public int scr01SpiSetIfscIfsd(int desiredIFSC) throws JCException {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }
  public void scr01SetParameter(String channelName, int parameterId, int parameterValue) {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  public void scr01SetGuardTime(String channelName, String interfaceName, double guardTimeSeconds) {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  public void scr01SetLogicalInterface(String channelName, char interfaceCharacter) {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  public void scr01SetIfsc(String channelName, int currIfsc) {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  public byte[] startTearing(int delay) {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }

  public byte[] stopTearing(int delay) {
    throw new JCException(-8, null, "command is not supported for this reader!!!");
  }
  public byte getNodeAddress() {
    throw new JCException(-8, null, "T1 protocol implementation not supported in this reader!!!");
  }
  public void setProtocol(String protocol) {
    throw new JCException(-8, null, "T1 protocol implementation not supported in this reader!!!");
  }

  public int setSEGPIO(int value) throws JCException {
    throw new JCException(-8, null, "Set SE GPIO is not supported for this reader!!!");
  }

  public int getSEGPIO() throws JCException {
    throw new JCException(-8, null, "Get GPIO is not supported for this reader!!!");
  }

  public void setNfccMode(String mode) {
    throw new JCException(-8, null, "Set NFC mode is not supported for this reader!!!");
  }
  /**
   * Static accessor for the shared T1Protocol. It may return null if no terminal has set one.
   */
  public static T1Protocol getT1protocol() {
    return T1protocol;
  }

  public byte[] endOfApdu()  {
    throw new JCException(-8, null, "End of Apdu is not supported for this reader!!!");
  }

  public byte[] endOfApduBeforeClose()  {
    throw new JCException(-8, null, "End of Apdu during close is not supported for this reader!!!");
  }

}
