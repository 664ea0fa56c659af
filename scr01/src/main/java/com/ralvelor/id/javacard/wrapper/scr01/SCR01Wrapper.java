package com.ralvelor.id.javacard.wrapper.scr01;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class SCR01Wrapper.
 */
public class SCR01Wrapper {


    /**
     * Time of class loading, used in the log file name.
     */
    private static String systemTime = new SimpleDateFormat("HH-mm-ss").format(new Date());

    /** The log file name. */
    private static String logFileName = "scr01wrapper_log_" + systemTime + ".txt";

    /** The writer. */
    public static OutputStream writer;

    /**
     * Start log.
     */
    public static void startLog() {
        stopLog();
        try {
            // Append mode. The file name is fixed at class load, so every open within one run
            // writes to the same file.
            writer = new FileOutputStream(logFileName, true);
        } catch (IOException e) {
            // On failure writer stays null, and log retries opening on its next call.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Stop log.
     */
    public static void stopLog() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        writer = null;
    }

    /**
     * Log.
     *
     * @param opname
     *            the opname
     * @param outputData
     *            the output data
     * @param retVal
     *            the ret val
     */
    public static void log(String opname, String outputData, int retVal) {
        final SimpleDateFormat logFormater = new SimpleDateFormat(
                "HH:mm:ss:SSS");
        final String logDate = logFormater.format(new Date());
        // The log file is opened lazily on the first log call.
        if (writer == null) {
            SCR01Wrapper.startLog();
        }

        if (writer != null) {
            try {
                writer.write(logDate.getBytes());
                writer.write(("\t" + opname).getBytes());
                // The record is the timestamp and operation on one line, then the optional data
                // and return code on the next.
                writer.write("\n".getBytes());

                if (outputData != null) {
                    writer.write("\t\t\t".getBytes());
                    writer.write(outputData.getBytes());
                }
                writer.write("\t\t  ".getBytes());
                writer.write("Return code : ".getBytes());
                writer.write(Integer.toString(retVal).getBytes());
                writer.write("\n".getBytes());
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        } else {
            System.out.println("Error writing log file");
        }

    }

    /**
     * Same record as log, but a log file that cannot be opened is reported as an exception.
     */
    public static void logDll(String opname, String outputData, int retVal) throws SCRTerminalException {
        log(opname, outputData, retVal);
        if (writer == null) {
            throw new SCRTerminalException("Error writing log file");
        }
    }

    /**
     * Bytes to hex.
     *
     * @param bytes
     *            the bytes
     * @param delimiter
     *            the delimiter
     * @return the string
     */
    public static String bytesToHex(ByteBuffer bytes, String delimiter) {
        StringBuilder returnString = new StringBuilder();
        // This needs an array-backed buffer and dumps the whole backing array, ignoring position
        // and limit. The delimiter follows every byte: {0x0A, 0xFF} with " " gives "0A FF ".
        byte[] byteArray = bytes.array();
        for (byte key : byteArray) {
            returnString.append(String.format("%02X", key));
            returnString.append(delimiter);

        }
        return returnString.toString();
    }

}
