/*
 * Lists the smart-card readers that javax.smartcardio can see, either as name strings from the
 * default terminal factory or as terminal objects from a factory explicitly requested for PC/SC.
 */
package com.ralvelor.id.jc.tools;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public  class  LinuxUtil {

    public LinuxUtil() {
    }



    public static String[] getConnectedPCSCReaderNames() throws CardException{
        ArrayList readerList = new ArrayList();
        // Names are copied in the order list() returns them, so no attached readers gives an empty
        // array.
        for (CardTerminal ct : TerminalFactory.getDefault().terminals().list()) {
            readerList.add(ct.getName());
        }

        String[] readerStringArray = new String[readerList.size()];
        readerList.toArray(readerStringArray);
        return readerStringArray;
    }

    public static List getPCSCTerminals() throws CardException {
        try {
            TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
            return factory.terminals().list();
        } catch (NoSuchAlgorithmException nsae) {
            // no PC/SC provider available
        } catch (Exception e) {
            // terminals could not be listed
        }
        // Reached when no PC/SC provider exists or listing fails, so callers must check for null
        // rather than an empty list.
        return null;
    }

}
