package com.ralvelor.id.jc.tools;

import com.ibm.util.RegExp;
import com.ibm.util.getopt.AltOpts;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.GetOptException;
import com.ibm.util.getopt.GetOptSpec;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCUtil;

import java.util.Vector;

/**
 * Generic interface for java card shell plugin
 * commands. To implement a new shell command, you will need
 * to subclass this class and override all the necessary methods.
 */
public abstract class JCShellPlugin
{
  /**
   * Constant used to represent run mode.
   */
  public final static int RUN = 0;
  
  /**
   * Constant used to represent GUI display mode.
   */
  public final static int GUI = 1;
  
  /**
   * Constant used to represent usage display mode.
   */
  public final static int USAGE = 2;
  
  /**
   * Constant used to represent help display mode.
   */
  public final static int HELP = 3;
  
  /**
   * Constant used to register a plugin command that
   * is not actually supported.
   */
  public final static String CMD_NOT_SUPPORTED = "CMD_NOT_SUPPORTED";
  
  /**
   * The AID of the associated java card applet.
   */
  private byte[] aid;
  
  /**
   * The user defined abbreviated nickname of the applet.
   */
  private String nickName;
  
  /**
   * The JCApplet object corresponding to the executing application.
   */
  private JCApplet applet;
  
  /**
   * The shared JC information object.
   */
  public static JCInfo info = JCInfo.INFO;
  
  /**
   * Array used to reuse parsers. See the execute method
   * for more details.
   */
  private ArgEater[] argEaters = new ArgEater[1];
  
  /**
   * Abstract method used to obtain list of all shell
   * commands and abbreviations (nicknames) for a given command.
   * 
   * @return list of commands and abbreviations
   */
  public abstract String [] getCommands();

  /**
   * Abstract method used to obtain an abbreviated version of the
   * command name.
   * 
   * @param mode the mode in which the name is to be represented
   *             can only be GUI, RUN, HELP, etc ...
   * 
   * @return the abbreviated name.
   */
  public abstract String getCommand(int mode);
  
  /**
   * Abstract method used to execute the command with the
   * given arguments in the given mode.
   * 
   * @param mode the mode to execute the command in. For example,
   *             this mode can be HELP, USAGE, GUI, or RUN.
   * @param command the exact command that was executed.
   * @param count the argument count.
   * @param argv the arguments passed to the command.
   */
  public abstract void execute(int mode, String command, int count, String []argv);
  
  /**
   * Join two command lists describing the same command
   * into one list of commands.
   * 
   * @param commands1 the command list one 
   * @param commands2 the command list two
   * @return the joined command list
   */
  public static String [] joinLists(String []commands1, String []commands2)
  {
    // Result holds commands1 first, then commands2. For example, 2 and 3 entries give a 5-entry
    // list.
    String []commands = new String [commands2.length + commands1.length];
    System.arraycopy(commands1, 0, commands, 0, commands1.length);
    System.arraycopy(commands2, 0, commands, commands1.length, commands2.length);
    return commands;
  }
  
  /**
   * Obtain the user defined abbreviated nickname for the
   * shell class.
   * 
   * @return the nickname
   */
  public String getNickName() { return nickName; }
  
  /**
   * Obtain the JCApplet object corresponding to the executing
   * application.
   * 
   * @return the JCApplet object associated with the shell class.
   */
  public JCApplet getApplet() { return applet; }

  /**
   * Obtain the AID corresponding to the executing application.
   * This is obtained from the internal cache or the applet if
   * the applet has been set.
   * 
   * @return the AID associated with the shell class.
   */
  public byte[] getAID() { return applet == null ? aid : applet.getAID(); }
  
  /**
   * Compare the object against the plugin to see if they describe
   * the same applet. Another plugin is compared by AID, applet and
   * nickname; a string by nickname; a byte array by AID; anything
   * else against the applet.
   * 
   * @return true if they describe the same applet, false if they don't
   */
  public boolean equals(Object o)
  {
    if (o == null)
      return false;
    if (this == o)
      return true;
    if (o instanceof JCShellPlugin)
    {
      JCShellPlugin otherPlugin = (JCShellPlugin)o;
      // JCUtil.cmp returns 0 for equal AIDs. AID, applet and nickname must all agree for two
      // plugins to be equal.
      int cmp = JCUtil.cmp(otherPlugin.getAID(), getAID());
      boolean equals = otherPlugin.getApplet() == null ? getApplet() == null : otherPlugin.getApplet().equals(getApplet());
      boolean nckCmp = otherPlugin.getNickName().equals(getNickName());
      if (cmp == 0 && equals && nckCmp)
        return true;
      return false;
    }
    else if (o instanceof String)
      return nickName.equals((String)o);
    else if (o instanceof byte[])
      return JCUtil.cmp((byte[])o, getAID()) == 0;
    // Any other type is compared against the applet.
    return applet.equals(o);
  }
  
  /**
   * Provides a quick way to compare plugin objects in sets
   * and hash tables.
   * 
   * @return the hash code of the object
   */
  public int hashCode()
  {
    return nickName == null ? 0 : nickName.hashCode();
  }
  
  /**
   * Set the JCApplet object associated with the launching application.
   */
  public void setApplet(JCApplet jcApplet) { this.applet = jcApplet; }
  
  /**
   * Method used to query the shell for any special variables. This 
   * is plugin specific.
   * 
   *  @return the value for the special variable.
   */
  public String getSpecialVariable(String name)
  {
    return null;
  }
  
  /**
   * Used to initialize the JCShellPlugin object with all necessary
   * information
   */
  public void initialize(String nckName, byte [] aid) 
  {
    this.nickName = nckName;
    this.aid = aid;
  }
  
  /**
   * Used for throwing errors related to some mode not
   * supported by this plugin.
   */
  public static void throwModeNotSupported(int mode)
  {
    // Always throws, whatever the mode. The mode value does not appear in the message.
    throw new Error("not supported");
  }

  /**
   * Default implementation of the execute method interpretes the
   * ArgList, whether it is made up of an object - ArgEater or an 
   * array of ArgEaters.
   * 
   * @param mode the mode to execute the operation in. Can be any
   *             of the JCShellPlugin constants: RUN, GUI, USAGE, HELP.
   * @param cmd the command that is being executed.
   * @param argv the argument vector passed to the command.
   * @param argSpec if one eater, then this object must be of type ArgEater. If
   *                many are passed then, array can be used in which case this 
   *                parameter will be of class ArgEater []
   * 
   * @return true if the parse was succesfull, false if not.
   */
  public boolean execute(int mode, String cmd, String []argv, Object argSpec)
  {
    // A single ArgEater goes into the shared one-element field array. That slot is overwritten on
    // every call, so the array must not be kept across calls.
    ArgEater []argEaters = null;
    
    if (argSpec instanceof ArgEater)
    {
      this.argEaters[0] = (ArgEater)argSpec;
      argEaters = this.argEaters; 
    }
    else
    argEaters = (ArgEater [])argSpec;
    
    if (mode == USAGE || mode == HELP)
    {
      // USAGE prints only this one-line synopsis. HELP prints it too, then the detailed listing
      // below.
      JCShell.println("usage: " + cmd + GetOptSpec.usageFor(false, argEaters, 10, false));
      if (mode == HELP)
      {
        JCShell.println(GetOptSpec.usageFor(true, argEaters, 10, false));
        
        // The eater's own description is added only for a single ArgBlock, AltOpts or OptionSet
        // with a non-null description.
        if (argEaters.length == 1 && argEaters[0].getDescription() != null &&
            (argEaters[0] instanceof ArgBlock ||
             (Object)argEaters[0] instanceof AltOpts ||
             argEaters[0] instanceof OptionSet))
          JCShell.println(argEaters[0].getDescription());
      }
      // USAGE and HELP always return false, so callers never go on to run the command.
      return false;
    }

    // Clears values left over from the previous invocation before parsing again.
    for (int i = 0; i < argEaters.length; i++)
      argEaters[i].reset();
    
    Vector argVec = new Vector(argv.length);
    for (int i = 0; i < argv.length; i++)
      argVec.addElement(argv[i]);
    
    try
    {
      int next = 0;
      // Each eater starts at the index where the previous one stopped, so eaters consume arguments
      // in array order.
      for (int i = 0; i < argEaters.length; i++)
        next = argEaters[i].parse(argVec, next);
      // Leftover arguments fail the whole parse. Only the first unconsumed one is shown.
      if (next < argVec.size())
      {
        JCShell.error(cmd + ": Excess arguments: " + argVec.elementAt(next) + " ...");
        return false;
      }
    }
    catch (GetOptException g)
    {
      // Parse errors are only reported outside of GUI mode
      if (mode != GUI)
      {
        JCShell.error(cmd + ": " + g.getMessage());
        return false;
      }
    }
    // In GUI mode a parse error is swallowed above, so GUI always ends here in the thrown Error,
    // whether or not parsing succeeded.
    if (mode == GUI)
      throwModeNotSupported(mode);
    return true;
  }
  
  /**
   * Checks the actual returned result against the expected values
   * and displays an error message if they do not match.
   *
   * @param expectedValue the argument list holding the expected values.
   * @param outputStream the data object used to read each expected value.
   * @param actualResult the actual result of the command.
   * @return true if the result matches the expected values.
   */
  public static boolean checkExpectedResult(ArgList expectedValue, StringData outputStream, byte [] actualResult)
  {
    // Convert the result to a string
    String actualResultString = Util.byteArrayToHexString(actualResult);
    // check if the response matches the expected values
    // Loop over all expected values combined with "&" or "|"
    boolean expectedResultValid = false;
    // Terms are combined strictly left to right with no precedence. "A | B & C" is evaluated as (A
    // | B) & C. An operator applies to the terms after it until another operator appears.
    int operator = (int)'|';
    // Collects every argument, operators included, with no separators. It is used only for the
    // mismatch report and its length check.
    String expectedValueAnsiString = "";
    for (int i = 0; i < expectedValue.numberOfArgs(); i++) 
    {
      expectedValue.getNthArg(i, outputStream);
      String strExpectedValue = outputStream.getString();
      expectedValueAnsiString += strExpectedValue; // Save for later
      // Check for and (&) or (|)
      if (strExpectedValue.equals("&")) 
      {
        operator = (int)'&';
      } 
      else if (strExpectedValue.equals("|")) 
      {
        operator = (int)'|';
      }
      else
      {
        // Check if the expected value must not match
        boolean expectedValueIsNegative = false;
        // A leading "!" inverts the term: it passes when the pattern does not match.
        if (strExpectedValue.startsWith("!")) 
        {
          expectedValueIsNegative = true;
          strExpectedValue = strExpectedValue.substring(1);
        }
        // try parsing the value to apdu data value
        try {
          // If the text cannot be parsed as APDU data, it is used unchanged as the pattern.
          strExpectedValue = JCApduData.parseDataToString(strExpectedValue);
        } catch (Exception e) {}
        // Create the regular expression class
        RegExp regularExpression = null;
        try { regularExpression = new RegExp(strExpectedValue.toUpperCase()); }
        catch (RuntimeException e) {
          JCShell.error("Bad regular expression: " + e.getMessage());
          // An invalid pattern stops evaluation. It returns the result accumulated so far and
          // skips the remaining terms and the mismatch report.
          return expectedResultValid;
        }
        // Check if this is a positive match or a negative exclusion test
        if (expectedValueIsNegative ^ regularExpression.match(actualResultString)) 
        {
          // Now combine the result with the result already present.
          if (i == 0)
            expectedResultValid = true;
          else if (operator == '|')
            expectedResultValid = expectedResultValid | true;
          else 
            expectedResultValid = expectedResultValid & true;
        }
        else
        {
          if (i == 0)
            expectedResultValid = false;
          else if (operator == '|')
            expectedResultValid = expectedResultValid | false;
          else 
            expectedResultValid = expectedResultValid & false;
        }
      }
    }

    // Output is printed only on failure. The caret marker appears only when expected and actual
    // strings have the same length.
    if (!expectedResultValid) 
    {
      // check if the result size is correct
      if (expectedValueAnsiString.length() != actualResultString.length())
        JCShell.error("Response APDU did not match expected value!\n  expected: " + expectedValueAnsiString + "\n  response: " + actualResultString);
      else
      {
        // mark spot where result difference
        JCShell.error("Response APDU did not match expected value!\n  expected: " + expectedValueAnsiString + "\n  response: " + actualResultString);
        // Lengths are equal here, which findMismatchIndex needs so that both substrings stay in
        // range.
        int mismatchPosition = findMismatchIndex(expectedValueAnsiString, actualResultString);
        if (mismatchPosition != -1)
        {
          // "  response: " is 12 characters wide. A result of 1 (first character differs) prints
          // 12 spaces, placing "^" under the first response digit.
          for (int i = 1 ; i < mismatchPosition + 12; i++)
            JCShell.print(" ");
          JCShell.print("^");
        }
      }
      JCShell.println("");
    }

    return expectedResultValid;
  }
  
  /**
   * Find the index of the first mismatch of two strings.
   * 
   * @return the mismatch index, -1 if no mismatch is found
   */
  private static int findMismatchIndex(String string1, String string2)
  {
    // check if all chars match
    for (int i = 0; i <= string1.length(); i++)
      if (string1.substring(0, i).compareToIgnoreCase(string2.substring(0, i)) != 0)
        return i;
    
    // no mismatch found
    return -1;
  }
}
