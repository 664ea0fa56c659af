// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

/** Sorts strings in ascending order. */
public class Sorter {
    public static final Sorter stringSorter = new Sorter();

    /** Sorts the array in place. */
    public void sortDestructive(String[] a) {
        Arrays.sort(a);
    }

    /** Returns the elements of e, sorted by their text. */
    public Enumeration<Object> sort(Enumeration<?> e) {
        ArrayList<Object> list = new ArrayList<>(Collections.list(e));
        list.sort(Comparator.comparing(Object::toString));
        return Collections.enumeration(list);
    }
}
