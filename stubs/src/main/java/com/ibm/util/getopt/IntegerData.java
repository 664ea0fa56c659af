// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

import java.util.Vector;

/** A decimal or 0x-hex number within [min, max]; reads back its initial value when absent. */
public class IntegerData extends ArgEater {
    private final long initial, min, max;
    private long value;

    public IntegerData(String mnemo, String description, long initial, long min, long max,
                       String warnRegexp, String validRegexp) {
        super(mnemo, description);
        this.initial = value = initial;
        this.min = min;
        this.max = max;
    }

    public int getInt() {
        return (int) value;
    }

    public long getLong() {
        return value;
    }

    public Integer getInteger() {
        return (int) value;
    }

    public void reset() {
        value = initial;
    }

    public int parse(Vector args, int next) throws GetOptException {
        String w = word(args, next);
        long v;
        try {
            v = w.startsWith("0x") || w.startsWith("0X") ? Long.parseLong(w.substring(2), 16) : Long.parseLong(w);
        } catch (NumberFormatException e) {
            throw new GetOptException(synopsis() + ": not a number: " + w);
        }
        if (v < min || v > max)
            throw new GetOptException(synopsis() + ": " + w + " not in range " + min + ".." + max);
        value = v;
        return next + 1;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object v) {
        value = (Long) v;
    }
}
