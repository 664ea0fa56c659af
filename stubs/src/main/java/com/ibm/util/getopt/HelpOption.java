// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/** "--help" / "-h": GetOptSpec.parse prints the help and exits when it is given. */
public class HelpOption extends Option {
    public HelpOption() {
        super("--help", 'h', "Print this help text.", null);
    }

    public int parse(Vector args, int next) throws GetOptException {
        int n = super.parse(args, next);
        if (n > next)
            throw new GetOptException(null);
        return n;
    }
}
