/*
 * Adds simulator-control commands to the shell: reset, restart and terminate after a bytecode
 * count, protocol change, memory dump, dump loading, dump-path lookup, and start/stop tearing. The
 * shell gets the command names from getCommands and calls execute with a command index, which the
 * switch routes to one handler per command. Each handler first parses its arguments with the
 * inherited execute against a static option spec and stops if that returns false. The simulator
 * handlers then require an open terminal whose class is exactly RemoteJCTerminal, while the
 * tearing handlers accept any open terminal. The option specs and their parsed values are static,
 * so all instances share them.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.terminal.RemoteJCTerminal;

import java.io.UnsupportedEncodingException;

public class SimulatorPlugin extends JCShellPlugin {
    /**
     * Terminal used by the current handler. Every simulator handler reassigns it from
     * JCShell.getOpenTerminal() after the class check and before using it, and the tearing
     * handlers never touch it.
     */
    RemoteJCTerminal remoteTerm;

	/* Commandos supported by this plugin. */
	// @formatter:off
    private static final String[] commandNames = {
            "simu-reset", 
            "simu-restart", 
            "simu-terminate", 
            "simu-change-protocol",
            "simu-dump-memory",
            "simu-load-memory-dump",
            "start-tearing",
            "stop-tearing",
            "simu-get-dump-path"
    };
	// @formatter:on

	/*
	 * Comand IDs :
	 * 
	 * Must be values starting from 0. The values are used to index into the
	 * above commandNames array. THE ORDER MUST BE THE SAME as in the above
	 * array.
	 */
	public static final int CMD_SIMU_RESET = 0;
	public static final int CMD_SIMU_RESTART = 1;
	public static final int CMD_SIMU_TERMINATE = 2;
	public static final int CMD_SIMU_CHANGE_PROTOCOL = 3;
	public static final int CMD_SIMU_DUMP_MEMORY = 4;
	public static final int CMD_SIMU_LOAD_MEMORY = 5;
	public static final int CMD_START_TEARING = 6;
	public static final int CMD_STOP_TEARING = 7;
	/**
	 * This is the last index, 8, matching the ninth name in commandNames. A new command needs a
	 * constant, a name at the same array position and a case in execute, or execute throws
	 * IllegalArgumentException for it.
	 */
	public static final int CMD_SIMU_GET_DUMP_PATH = 8;

    // Supports the simulator simu-terminate operation
    static IntegerData terminateByteCounter = new IntegerData("<JavaCard bytecode counter>",
            "Number of bytecodes to be executed.", // description
            0, // initial value
            0, // min value (inclusive)
            0x7FFFFFFF, // max value (inclusive)
            null, // warning regexp pattern
            null // valid regexp pattern
    );

    /**
     * The -c or --counter option for simu-terminate. The IntegerData accepts 0 to 0x7FFFFFFF, and
     * simuTerminate sends 0 when the option is absent.
     */
    static Option terminateByteCounterOpt = new Option("--counter", 'c',
            "Bytecode counter value should be non-zero. ", terminateByteCounter);

    /**
     * Spec handed to the inherited execute by simuTerminate; its only argument is the counter
     * option.
     */
    static ArgBlock terminateSpec = new ArgBlock(new ArgEater[] { terminateByteCounterOpt }, "Command to terminate the Simulator after "
            + "execution of specified number of bytecodes. \n", 0, false);

    // Supports the simulator simu-restart operation
    static IntegerData restartCounterVal = new IntegerData("<JavaCard bytecode counter>",
            "Number of bytecodes to be executed. ", // description
            0, // initial value
            0, // min value (inclusive)
            0x7FFFFFFF, // max value (inclusive)
            null, // warning regexp pattern
            null // valid regexp pattern
    );

    /**
     * Same counter option for simu-restart, bound to its own IntegerData so its value stays
     * separate from the terminate and reset counters.
     */
    static Option restartCounterValOpt = new Option("--counter", 'c',
            "Bytecode counter value should be non-zero. ", restartCounterVal);

    static ArgBlock restartSpec = new ArgBlock(new ArgEater[] { restartCounterValOpt }, "Command to restart the Simulator after "
            + "execution of specified number of bytecodes. \n", 0, false);

    // Supports the simulator simu-reset operation
    static IntegerData resetCounterVal = new IntegerData("<JavaCard bytecode counter>",
            "Number of bytecodes to be executed. ", // description
            0, // initial value
            0, // min value (inclusive)
            0x7FFFFFFF, // max value (inclusive)
            null, // warning regexp pattern
            null // valid regexp pattern
    );

    /**
     * Counter option for simu-reset; simuReset sends 0 when it is absent.
     */
    static Option resetCounterValOpt = new Option("--counter", 'c',
            "Bytecode counter value should be non-zero. ", resetCounterVal);

    static ArgBlock resetSpec = new ArgBlock(new ArgEater[] { resetCounterValOpt }, "Command to reset the Simulator after "
            + "execution of specified number of bytecodes. \n", 0, false);

    // Supports the simulator simu-dump-memory operation

    static Option resetOpt = new Option("--reset", 'r', "Dump Memory with cold reset", null);
    /**
     * Like resetOpt, these flags carry no value (null data). simuDumpMemory only reads whether
     * each one is set and forwards the four booleans to the terminal.
     */
    static Option warmResetOpt = new Option("--warm-reset", 'w', "Dump Memory with warm reset", null);
    static Option restartOpt = new Option("--restart", 's', "Dump Memory and Restart", null);
    static Option terminateOpt = new Option("--terminate", 't', "Dump Memory and Terminate", null);

    /**
     * Counter for simu-dump-memory. Unlike the other commands, an absent counter is sent as -1,
     * and whether it is present also decides if the dump path is fetched afterwards.
     */
    static IntegerData byteCodeCounter = new IntegerData("<JavaCard bytecode counter>",
            "Number of bytecodes to be executed. ", // description
            0, // initial value
            0, // min value (inclusive)
            0x7FFFFFFF, // max value (inclusive)
            null, // warning regexp pattern
            null // valid regexp pattern
    );

    static Option byteCodeCounterOpt = new Option("--counter", 'c',
            "Bytecode counter value should be non-zero.", byteCodeCounter);

    /**
     * Groups the four flags and the counter into one option set so any combination can be given;
     * -w and -r are forwarded as separate booleans.
     */
    static OptionSet simuDumpCmdOpts = new OptionSet(new Option[] { resetOpt, warmResetOpt, restartOpt, terminateOpt, byteCodeCounterOpt },
            null);

    static ArgBlock dumpMemSpec = new ArgBlock(new ArgEater[] { simuDumpCmdOpts },
            "Command to create memory dump file with or without reset/restart/termination " + "of the Simulator after execution of specified number of bytecodes. \n"
                    + "The memory dump file path is stored in JCShell variable 'last.simu.dump.memory.file'.\n"
                    + "Note: warm and cold reset options(-w, -r) are mutually exclusive.\n", 0, false);

    // Supports getting the simulator dump memory path
    static OptionSet simuGetDumpPathCmdOpts = new OptionSet(new Option[] { }, null);
    /**
     * Spec for simuDumpFileMemory, which only reads the path from the simulator and prints it.
     */
    static ArgBlock dumpMemFileSpec = new ArgBlock(new ArgEater[] { }, // No Options
                                                                       // supported
                                                                       // for
                                                                       // this
                                                                       // command
            "Command to get the latest memory dump file of the Simulator.\n"
                    + "The memory dump file path is stored in JCShell variable 'last.simu.dump.memory.file'.\n", 0, false);
    static boolean getPAth = true;

    // Supports the simulator simu-change-protocol operation
    static IntegerData protocolType = new IntegerData("PROTOCOL_TYPE", null, // description
            0, // initial value
            0, // min value (inclusive)
            0xF, // max value (inclusive)
            null, // warning regexp pattern
            null // valid regexp pattern
    );
    /**
     * Type nibble, bounded to 0x0-0xF by its IntegerData. simuChangeProtocol sends it as the
     * second argument, after the media value.
     */
    static Option protocolTypeOption = new Option("--pt", 't', "Protocol Type provided in hex, in Range <0x0-0xF>", protocolType);

    static IntegerData protocolMedia = new IntegerData("PROTOCOL_MEDIA", null, // description
            0, // initial value
            0, // min value (inclusive)
            0xF, // max value (inclusive)
            null, // warning regexp pattern
            null // valid regexp pattern
    );
    /**
     * Media nibble, also bounded to 0x0-0xF and sent first. The help table pairs media 0x8 or 0x9
     * with type 0x0 or 0x1 for the contactless modes.
     */
    static Option protocolMediaOption = new Option("--pm", 'm', "Protocol Media provided in hex, in Range <0x0-0xF>", protocolMedia);

    /**
     * Passed directly to the inherited execute as the spec, unlike the other commands' ArgBlocks.
     * Both options are optional at this level, and simuChangeProtocol itself rejects a call that
     * is missing either one.
     */
    static OptionSet changeProtocolSpec = new OptionSet(new Option[] { protocolTypeOption, protocolMediaOption },
            "Changes the Simulator behaviour \n" + "Changes the return value of APDU.getProtocol()\n"
                    + "Valid Values are as : \n" + "|--------------------------------------------| \n"
                    + "| PROTOCOL_MEDIA            PROTOCOL_TYPE    | \n" + "|--------------------------------------------| \n"
                    + "| 0x0                        0x0             | T=0, contact mode \n"
                    + "| 0x0                        0x1             | T=1, contact mode, block mode \n"
                    + "| 0x8                        0x0             | T=CL, TYPE_A, T0 \n"
                    + "| 0x8                        0x1             | T=CL, TYPE_A, T1 \n"
                    + "| 0x9                        0x0             | T=CL, TYPE_B, T0 \n"
                    + "| 0x9                        0x1             | T=CL, TYPE_B, T1 \n" + "|--------------------------------------------| \n"
                    + " \n" + "Example : simu-change-protocol -m 0x0 -t 0x0 \n");

    // Supports simulator memory dump loading via simu-load-memory-dump

    static StringData memoryDumpFile = new StringData("Path to memory dump file",
            "Path to memory dump file created as part of simu-dump-memory command.", null);

    /**
     * The -f or --file option. simuLoadMemory throws JCException -8 when it is absent, but only
     * after the terminal check.
     */
    static Option fileSuffixOpt = new Option("--file", 'f', "Indicates the memory dump file path.", memoryDumpFile);

    static ArgBlock loadDumpMemSpec = new ArgBlock(new ArgEater[] { fileSuffixOpt },
            "Command to load memory dump file without reset/restart/termination "
                    + "of the Simulator after execution of simu-dump-memory command. \n", 0, false);

    /**
     * NAD for start-tearing, from 0 to 0xFF and starting at 0. startTearingCMD reads it with
     * getInt() whether or not -n was given.
     */
    static IntegerData startTearingNad = new IntegerData("<node address>", "node address", 0, // initial value
            0, // min value (inclusive)
            0xFF, // max value (inclusive)
            null, null);

    static Option startTearingNadOpt = new Option("--nad", 'n', " Indicates the node address.\n" + "NAD is applicable only when Remote Terminal is opened.",
            startTearingNad);
    static ArgBlock startTearingSpec = new ArgBlock(new ArgEater[] { startTearingNadOpt }, "Start tearing operation.\n", 0, false);

    /**
     * Separate NAD value for stop-tearing, with the same range and the same use in stopTearingCMD.
     */
    static IntegerData stopTearingNad = new IntegerData("<node address>", "node address", 0, // initial value
            0, // min value (inclusive)
            0xFF, // max value (inclusive)
            null, null);
    static Option stopTearingNadOpt = new Option("--nad", 'n', " Indicates the node address.\n" + "NAD is applicable only when Remote Terminal is opened.",
            stopTearingNad);
    static ArgBlock stopTearingSpec = new ArgBlock(new ArgEater[] { stopTearingNadOpt }, "Stop tearing operation.\n", 0, false);

    // @formatter:on

    /**
     * Return the list of commands that are supported by this plugin.
     * 
     * @return the list of supported commands.
     */
    @Override
    public String[] getCommands() {
        // Returns the array itself, so a caller that writes into it changes the names this plugin
        // reports.
        return commandNames;
    }

    /**
     * Return the command, based upon its ID (an integer number). The command
     * must be one of the values returned by getCommands().
     * 
     * @param id
     *            the ID to be mapped to the command.
     * @return the command that fits to the ID, or the special string
     *         "CMD_NOT_SUPPORTED" for invalid IDs.
     */
    @Override
    public String getCommand(int id) {
        // Bounds check against the array. For example, getCommand(8) returns "simu-get-dump-path",
        // while getCommand(9) or getCommand(-1) returns the fallback string.
        if (id >= 0 && id < commandNames.length) {
            return commandNames[id];
        }
        return "CMD_NOT_SUPPORTED";
    }

    /**
     * Execute the command whose ID is given in argList.
     * 
     * @param cmd
     *            the name of the command, used in the error message for
     *            unknown IDs.
     * @param argList
     *            the ID of the command to be executed.
     * @param argString
     *            the arguments of the command.
     * @throws IllegalArgumentException
     *             if the command ID is not handled by this plugin.
     */

    @Override
    public void execute(int id, String cmd, int argList, String[] argString) {
        // Dispatch is on argList, the command index matching the CMD_ constants. id, cmd and the
        // arguments are passed through unchanged so each handler can run its own parse.
        switch (argList) {
            case CMD_SIMU_RESET:
                simuReset(id, cmd, argList, argString);
                break;
            case CMD_SIMU_RESTART:
                simuRestart(id, cmd, argList, argString);
                break;
            case CMD_SIMU_TERMINATE:
                simuTerminate(id,cmd,argList,argString);
                break;
            case CMD_SIMU_CHANGE_PROTOCOL:
                simuChangeProtocol(id, cmd, argList, argString);
                break;
            case CMD_SIMU_DUMP_MEMORY:
                simuDumpMemory(id, cmd, argList, argString); 
                break;
            case CMD_SIMU_LOAD_MEMORY:
                simuLoadMemory(id, cmd, argList, argString); 
                break;
            case CMD_START_TEARING:
                startTearingCMD(id, cmd, argList, argString);
                break;
            case CMD_STOP_TEARING:
                stopTearingCMD(id, cmd, argList, argString);
                break;
            case CMD_SIMU_GET_DUMP_PATH:
                simuDumpFileMemory(id, cmd, argList, argString); 
                break;
            default:
                throw new IllegalArgumentException("Internal error - unhandled command: " + cmd);
        }

    }

    /**
     * Sends a terminate request carrying the bytecode counter. The second argument is a fixed
     * short that differs between terminate, restart and reset.
     */
    private void simuTerminate(int id, String cmd, int argList, String[] argString) {
        if (!execute(id, cmd, argString, terminateSpec)) {
            return;
        }

        // The null test comes first so getClass() is never called on null. Comparing classes with
        // != also rejects subclasses of RemoteJCTerminal. Failure is JCException code -6, the same
        // in every simulator handler.
        if (JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass() != RemoteJCTerminal.class) {
            throw new JCException(-6, null, "Invalid Terminal. RemoteJCTerminal is expected");
        }

        remoteTerm = (RemoteJCTerminal) JCShell.getOpenTerminal();
        remoteTerm.executeSimulTerminate(terminateByteCounterOpt.isSet() ? terminateByteCounter.getInt() : 0, (short) 513);

    }

    /**
     * Restarts the simulator after the given bytecode count, then clears JCShell.card.
     */
    private void simuRestart(int id, String cmd, int argList, String[] argString) {
        if (!execute(id, cmd, argString, restartSpec)) {
            return;
        }

        if (JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass() != RemoteJCTerminal.class) {
            throw new JCException(-6, null, "Invalid Terminal. RemoteJCTerminal is expected");
        }

        remoteTerm = (RemoteJCTerminal) JCShell.getOpenTerminal();

        // Same shape as simuTerminate, with its own counter and constant; a missing -c sends 0.
        remoteTerm.executeSimulRestart(restartCounterValOpt.isSet() ? restartCounterVal.getInt() : 0, (short) 257);

        // Removing the last card, since it becomes invalid after the restart
        // operation
        JCShell.card = null;
    }

    /**
     * Resets the simulator the same way as simuRestart, but leaves JCShell.card in place.
     */
    private void simuReset(int id, String cmd, int argList, String[] argString) {
        if (!execute(id, cmd, argString, resetSpec)) {
            return;
        }

        if (JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass() != RemoteJCTerminal.class) {
            throw new JCException(-6, null, "Invalid Terminal. RemoteJCTerminal is expected");
        }

        remoteTerm = (RemoteJCTerminal) JCShell.getOpenTerminal();
        remoteTerm.executeSimulReset(resetCounterValOpt.isSet() ? resetCounterVal.getInt() : 0, (short) 769);
    }

    /**
     * Requests a memory dump, optionally combined with a cold or warm reset, a restart or a
     * termination. It then either fetches the dump path or clears the last response.
     */
    private void simuDumpMemory(int id, String cmd, int argList, String[] argString) {
        if (!execute(id, cmd, argString, dumpMemSpec)) {
            return;
        }

        if (JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass() != RemoteJCTerminal.class) {
            throw new JCException(-6, null, "Invalid Terminal. RemoteJCTerminal is expected");
        }

        remoteTerm = (RemoteJCTerminal) JCShell.getOpenTerminal();
        // Argument order is cold reset, restart, terminate, counter (-1 when -c is absent), then
        // warm reset last. For example, "simu-dump-memory -w" sends false, false, false, -1, true.
        remoteTerm.executeSimulDumpMemory(resetOpt.isSet(), restartOpt.isSet(), terminateOpt.isSet(),
                byteCodeCounterOpt.isSet() ? byteCodeCounter.getInt() : -1, warmResetOpt.isSet());
        // The dump file path is only fetched when no bytecode counter was
        // given; otherwise the last response is cleared
        if (!byteCodeCounterOpt.isSet()) {
            // The returned path bytes are discarded here; simu-get-dump-path is the command that
            // fetches and prints them.
            remoteTerm.executeSimulDumpFileMemory();
        } else {
            JCShell.openTerminal.setLastResponseAscii(null, true);
        }

    }

    /**
     * Fetches the current dump file path from the simulator and prints it as ASCII; a null reply
     * prints nothing.
     */
    private void simuDumpFileMemory(int id, String cmd, int argList, String[] argString) {
        if (!execute(id, cmd, argString, dumpMemFileSpec)) {
            return;
        }

        if (JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass() != RemoteJCTerminal.class) {
            throw new JCException(-6, null, "Invalid Terminal. RemoteJCTerminal is expected");
        }
  
        remoteTerm = (RemoteJCTerminal) JCShell.getOpenTerminal();
        byte[] DumpMemoryFile = remoteTerm.executeSimulDumpFileMemory();
        if (DumpMemoryFile != null){
        JCShell.println("Dump memory file from simulator: " + Util.byteArrayToAsciiString(DumpMemoryFile));
        }
  
    }

    /**
     * Changes the protocol the simulator reports, then prints the status and the reply text.
     */
    private void simuChangeProtocol(int id, String cmd, int argList, String[] argString) {
        

        if (!execute(id, cmd, argString, changeProtocolSpec)) {
            return;
        }

        if (JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass() != RemoteJCTerminal.class) {
            throw new JCException(-6, null, "Invalid Terminal. RemoteJCTerminal is expected");
        }

        // These mandatory checks run after the terminal check, with media checked before type.
        // They report through JCShell.error and return instead of throwing.
        if (!protocolMediaOption.isSet()) {
            JCShell.error("simu-change-protocol: Missing mandatory argument: -m|--pm PROTOCOL_MEDIA");
            return;
        }
        if (!protocolTypeOption.isSet()) {
            JCShell.error("simu-change-protocol: Missing mandatory argument: -t|--pt PROTOCOL_TYPE");
            return;
        }
        remoteTerm = (RemoteJCTerminal) JCShell.getOpenTerminal();
        byte[] simuChangeRet = remoteTerm.executeSimulChangeProtocol(protocolMedia.getInt(), protocolType.getInt());

        // A reply needs at least two bytes, a status byte plus text, so a null or one-byte reply
        // prints nothing. The status byte is signed, so 0xFF shows as "Return code -1: ERROR".
        if (simuChangeRet != null && simuChangeRet.length > 1) {
            switch (simuChangeRet[0]) {
            case 0:
                JCShell.println("Return code " + 0 + ": " + "SUCCESS");
                break;
            case 1:
                JCShell.println("Return code " + 1 + ": " + "WARNING");
                break;
            default:
                JCShell.println("Return code " + simuChangeRet[0] + ": " + "ERROR");
                break;
            }
            try {
                // The whole reply is decoded, status byte included. trim() removes leading
                // characters at or below U+0020, so a status of 0 or 1 decodes to a control
                // character that disappears from the printed text.
                String reply = new String(simuChangeRet, "UTF-8");
                if (simuChangeRet[0] <= 1){
                    JCShell.println(reply.trim());
                }
                else{
                    JCShell.error(reply.trim());
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch exists only for the
                // checked exception that the String constructor declares.
                JCShell.error("Incorrect reply !!");
            }
        }

    }
    
    /**
     * Loads the memory dump file named by -f into the simulator. Without -f it throws JCException
     * -8, but only after the terminal check, so a wrong terminal reports -6 first.
     */
    private void simuLoadMemory(int id, String cmd, int argList, String[] argString) {
        if (!execute(id, cmd, argString, loadDumpMemSpec)) {
            return;
        }

        if (JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass() != RemoteJCTerminal.class) {
            throw new JCException(-6, null, "Invalid Terminal. RemoteJCTerminal is expected");
        }
  
        remoteTerm = (RemoteJCTerminal) JCShell.getOpenTerminal();
        if(fileSuffixOpt.isSet()){
            remoteTerm.executeSimulLoadMemoryDump(memoryDumpFile.getString());
        } else {
             throw new JCException(-8, null, "Mandatory option -f with dump filepath has to be specified.");
        }
    }
    
    /**
     * Starts tearing at the given NAD on whatever terminal is open, then stores the returned bytes
     * as the shell's last response. No RemoteJCTerminal check is made, and the call goes through
     * JCShell.openTerminal.
     */
    protected void startTearingCMD(int id, String cmd, int argList, String[] argString) {
            if (!execute(id, cmd, argString, startTearingSpec)) {
              return;
          }
      
          if (JCShell.getOpenTerminal() == null) {
              throw new JCException(-8, null, "Terminal is not opened.");
          }
      
          byte[] response = JCShell.openTerminal.startTearing(startTearingNad.getInt());
           
          JCShell.openTerminal.setLastResponse(response, true);
      }
    
    /**
     * Mirror of startTearingCMD for stopping tearing. It uses its own NAD value and gives the same
     * -8 error when no terminal is open.
     */
    protected void stopTearingCMD(int id, String cmd, int argList, String[] argString) {
        if (!execute(id, cmd, argString, stopTearingSpec)) {
            return;
          }
      
          if (JCShell.getOpenTerminal() == null) {
              throw new JCException(-8, null, "Terminal is not opened.");
          }
      
          byte[] response = JCShell.openTerminal.stopTearing(stopTearingNad.getInt());
      
          JCShell.openTerminal.setLastResponse(response, true);
      }

}
