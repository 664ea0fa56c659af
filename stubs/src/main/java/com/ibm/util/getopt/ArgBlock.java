// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/**
 * Eaters parsed in order. The first 'required' of them must be given; options always count as
 * given, and so does a data eater that has a default. The two-argument form requires all.
 */
public class ArgBlock extends ArgEater {
    private final ArgEater[] eaters;
    private final int required;

    public ArgBlock(ArgEater[] eaters, String description) {
        this(eaters, description, eaters.length, false);
    }

    public ArgBlock(ArgEater[] eaters, String description, int required, boolean b) {
        super(null, description);
        this.eaters = eaters;
        this.required = required;
    }

    public void reset() {
        for (ArgEater e : eaters)
            e.reset();
    }

    public int parse(Vector args, int next) throws GetOptException {
        for (int i = 0; i < eaters.length; i++) {
            if (next < args.size() || eaters[i] instanceof Option)
                next = eaters[i].parse(args, next);
            else if (i < required && eaters[i].needed())
                throw new GetOptException("Missing argument: " + eaters[i].synopsis());
        }
        return next;
    }

    String synopsis() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < eaters.length; i++) {
            String s = eaters[i].synopsis();
            boolean opt = !(eaters[i] instanceof Option) && (i >= required || !eaters[i].needed());
            sb.append(i > 0 ? " " : "").append(opt ? "[" + s + "]" : s);
        }
        return sb.toString();
    }

    void help(StringBuilder sb, int indent) {
        for (ArgEater e : eaters)
            e.help(sb, indent);
    }
}
