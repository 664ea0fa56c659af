package com.ralvelor.id.javacard.wrapper.scr01;

import java.io.IOException;

/**
 * The Class SCRTerminalException.
 */
public class SCRTerminalException extends IOException {


    private static final long serialVersionUID = -3492873136047240445L;

    /**
     * Instantiates a new SCR terminal exception.
     *
     * @param message the detail message
     */
    public SCRTerminalException(String message) {
        // Being an IOException subtype, it must be caught or declared.
        super (message);
    }
}
