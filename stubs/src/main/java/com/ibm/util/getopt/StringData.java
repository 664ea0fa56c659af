// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/** One word; reads back its default (the third argument) when the word is absent, "" when that is null. */
public class StringData extends ArgEater {
    protected String strValue1;
    private final String dflt;

    public StringData(String mnemo, String description, String dflt) {
        super(mnemo, description);
        this.dflt = dflt;
        strValue1 = dflt;
    }

    public String getString() {
        return strValue1 == null ? "" : strValue1;
    }

    public void reset() {
        strValue1 = dflt;
    }

    public int parse(Vector args, int next) throws GetOptException {
        strValue1 = word(args, next);
        return next + 1;
    }

    public Object getValue() {
        return strValue1;
    }

    public void setValue(Object value) {
        strValue1 = (String) value;
    }

    boolean needed() {
        return dflt == null;
    }
}
