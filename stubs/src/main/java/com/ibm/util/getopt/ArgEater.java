// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/** One piece of an argument spec: it takes its words from the argument vector. */
public abstract class ArgEater {
    String mnemo;
    String description;

    protected ArgEater(String mnemo, String description) {
        this.mnemo = mnemo;
        this.description = description;
    }

    /** Takes words from index next on and returns the index after them. */
    public abstract int parse(Vector args, int next) throws GetOptException;

    /** Clears what the last parse left behind. */
    public void reset() {
    }

    public String getDescription() {
        return description;
    }

    public String getMnemo() {
        return mnemo;
    }

    public Object getValue() {
        return null;
    }

    public void setValue(Object value) {
    }

    /** Whether a missing word is an error where this eater must be given. */
    boolean needed() {
        return true;
    }

    String synopsis() {
        return mnemo != null ? mnemo : "arg";
    }

    void help(StringBuilder sb, int indent) {
        line(sb, synopsis(), description, indent);
    }

    static void line(StringBuilder sb, String name, String desc, int indent) {
        sb.append("  ").append(name);
        if (desc != null && !desc.trim().isEmpty()) {
            String pad = " ".repeat(indent);
            sb.append(name.length() + 3 <= indent ? " ".repeat(indent - 2 - name.length()) : "\n" + pad);
            sb.append(desc.trim().replace("\n", "\n" + pad));
        }
        sb.append('\n');
    }

    String word(Vector args, int next) throws GetOptException {
        if (next >= args.size())
            throw new GetOptException("Missing argument: " + synopsis());
        return (String) args.elementAt(next);
    }
}
