// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util;

import java.util.regex.Pattern;

/** A wild-card pattern (*, ?, [..] with ! or ^ for "none of") matched against a whole string. */
public class RegExp {
    private final Pattern pattern;

    /** Throws IllegalArgumentException on a bad pattern. */
    public RegExp(String glob) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*')
                re.append(".*");
            else if (c == '?')
                re.append('.');
            else if (c == '[') {
                int end = glob.indexOf(']', i + 1);
                if (end < 0)
                    throw new IllegalArgumentException("missing ] in " + glob);
                String set = glob.substring(i + 1, end);
                boolean not = set.startsWith("!") || set.startsWith("^");
                if (not)
                    set = set.substring(1);
                if (set.isEmpty())
                    throw new IllegalArgumentException("empty [] in " + glob);
                re.append(not ? "[^" : "[").append(set.replaceAll("[^\\p{Alnum}-]", "\\\\$0")).append(']');
                i = end;
            } else
                re.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
        }
        pattern = Pattern.compile(re.toString());
    }

    public boolean match(String s) {
        return pattern.matcher(s).matches();
    }
}
