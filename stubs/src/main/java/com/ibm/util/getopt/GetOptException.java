// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

/** A command line that does not fit its argument spec. */
public class GetOptException extends Exception {
    public GetOptException(String message) {
        super(message);
    }
}
