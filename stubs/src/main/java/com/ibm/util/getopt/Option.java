// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/** An option typed as its long name (e.g. "--mode") or as "-c"; an argSpec takes the word(s) after it. */
public class Option extends ArgEater {
    String longName;
    char shortName;
    ArgEater argSpec;
    boolean set;

    public Option(String longName, char shortName, String description, ArgEater argSpec) {
        super(null, description);
        this.longName = longName;
        this.shortName = shortName;
        this.argSpec = argSpec;
    }

    public boolean isSet() {
        return set;
    }

    public ArgEater getArgSpec() {
        return argSpec;
    }

    public char getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public void reset() {
        set = false;
        if (argSpec != null)
            argSpec.reset();
    }

    public int parse(Vector args, int next) throws GetOptException {
        if (next >= args.size())
            return next;
        String w = (String) args.elementAt(next);
        if (!w.equals(longName) && !(shortName != 0 && w.length() == 2 && w.charAt(0) == '-' && w.charAt(1) == shortName))
            return next;
        set = true;
        return argSpec == null ? next + 1 : argSpec.parse(args, next + 1);
    }

    private String names() {
        String s = shortName != 0 ? "-" + shortName : null;
        return longName == null ? s : s == null ? longName : s + "|" + longName;
    }

    String synopsis() {
        return "[" + names() + (argSpec == null ? "" : " " + argSpec.synopsis()) + "]";
    }

    void help(StringBuilder sb, int indent) {
        String desc = description != null || argSpec == null ? description : argSpec.description;
        line(sb, names() + (argSpec == null ? "" : " " + argSpec.synopsis()), desc, indent);
    }
}
