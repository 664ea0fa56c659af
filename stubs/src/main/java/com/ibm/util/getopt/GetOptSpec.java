// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Arrays;
import java.util.Vector;

/** Usage text of an argument spec, and the whole command line of a stand-alone program. */
public class GetOptSpec {
    private final String prog, description;
    private final ArgEater[] eaters;
    private final int indent;

    public GetOptSpec(String prog, String description, ArgEater[] eaters, int indent, boolean b) {
        this.prog = prog;
        this.description = description;
        this.eaters = eaters;
        this.indent = indent;
    }

    /** The one-line synopsis (starting with a space), or one line per eater with its description. */
    public static String usageFor(boolean detailed, ArgEater[] eaters, int indent, boolean b) {
        StringBuilder sb = new StringBuilder();
        for (ArgEater e : eaters) {
            if (detailed)
                e.help(sb, indent);
            else
                sb.append(' ').append(e.synopsis());
        }
        return detailed && sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
    }

    /** Parses argv into the eaters; on an error, or on --help, prints the usage and exits. */
    public void parse(String[] argv) {
        Vector args = new Vector(Arrays.asList(argv));
        try {
            for (ArgEater e : eaters)
                e.reset();
            int next = 0;
            for (ArgEater e : eaters)
                next = e.parse(args, next);
            if (next < args.size())
                throw new GetOptException("Excess arguments: " + args.elementAt(next) + " ...");
        } catch (GetOptException e) {
            boolean help = e.getMessage() == null;
            if (!help)
                System.err.println(prog + ": " + e.getMessage());
            (help ? System.out : System.err).println("usage: " + prog + usageFor(false, eaters, indent, false)
                    + (help ? "\n" + description + "\n" + usageFor(true, eaters, indent, false) : ""));
            System.exit(help ? 0 : 1);
        }
    }
}
