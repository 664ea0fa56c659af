// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

/** Only tested with instanceof by the callers; never built. */
public class AltOpts {
}
