// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/** Any number of its options in any order; stops at the first word that is none of them. */
public class OptionSet extends Option {
    private final Option[] opts;

    public OptionSet(Option[] opts, String description) {
        super(null, '\0', description, null);
        this.opts = opts;
    }

    public void reset() {
        set = false;
        for (Option o : opts)
            o.reset();
    }

    public int parse(Vector args, int next) throws GetOptException {
        for (int i = 0; i < opts.length && next < args.size(); ) {
            int n = opts[i].parse(args, next);
            if (n > next) {
                set = true;
                next = n;
                i = 0;
            } else
                i++;
        }
        return next;
    }

    String synopsis() {
        StringBuilder sb = new StringBuilder();
        for (Option o : opts)
            sb.append(sb.length() > 0 ? " " : "").append(o.synopsis());
        return sb.toString();
    }

    void help(StringBuilder sb, int indent) {
        for (Option o : opts)
            o.help(sb, indent);
    }
}
