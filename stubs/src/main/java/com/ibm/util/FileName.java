// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** File-name expansion: each '/'-separated part may hold *, ? and [..] (see RegExp). */
public class FileName {
    /**
     * Returns the existing paths that match the pattern (unsorted; hidden names only when the part
     * starts with '.'), or the pattern itself when it has no wild card. The flags are not used.
     */
    public static String[] match(String flags, String pattern) {
        if (!wild(pattern))
            return new String[] {pattern};
        List<String> found = new ArrayList<>();
        expand(null, pattern.split("/", -1), 0, found);
        return found.toArray(new String[0]);
    }

    private static boolean wild(String s) {
        return s.indexOf('*') >= 0 || s.indexOf('?') >= 0 || s.indexOf('[') >= 0;
    }

    private static void expand(String path, String[] parts, int i, List<String> found) {
        if (i == parts.length) {
            if (new File(path).exists())
                found.add(path);
            return;
        }
        String part = parts[i], dir = path == null ? "" : path + "/";
        if (!wild(part)) {
            expand(dir + part, parts, i + 1, found);
            return;
        }
        String[] names = new File(path == null ? "." : path.isEmpty() ? "/" : path).list();
        if (names == null)
            return;
        RegExp re = new RegExp(part);
        for (String name : names)
            if (re.match(name) && (!name.startsWith(".") || part.startsWith(".")))
                expand(dir + name, parts, i + 1, found);
    }
}
