// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/** Between min and max words, each parsed by the one shared element and kept for getNthArg; with stopAtOption a word starting with "-" (an option) ends the list. */
public class ArgList extends ArgEater {
    private final ArgEater element;
    private final int min, max;
    private final boolean stopAtOption;
    private final Vector values = new Vector();

    public ArgList(String mnemo, String description, ArgEater element, int min, int max, boolean stopAtOption) {
        super(mnemo, description);
        this.element = element;
        this.min = min;
        this.max = max;
        this.stopAtOption = stopAtOption;
    }

    public int numberOfArgs() {
        return values.size();
    }

    /** Loads the i-th parsed value back into the element. */
    public void getNthArg(int i, ArgEater element) {
        element.setValue(values.elementAt(i));
    }

    public void reset() {
        values.clear();
        element.reset();
    }

    public int parse(Vector args, int next) throws GetOptException {
        while (values.size() < max && next < args.size() && !(stopAtOption && ((String) args.elementAt(next)).startsWith("-"))) {
            element.reset();
            next = element.parse(args, next);
            values.addElement(element.getValue());
        }
        if (values.size() < min)
            throw new GetOptException("Missing argument: " + synopsis());
        return next;
    }

    boolean needed() {
        return min > 0;
    }

    String synopsis() {
        return mnemo != null ? mnemo : element.synopsis() + " ...";
    }

    void help(StringBuilder sb, int indent) {
        line(sb, synopsis(), description != null ? description : element.description, indent);
    }
}
