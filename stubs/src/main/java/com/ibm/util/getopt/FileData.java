// Stand-in replacement of outside code for this project, written from the project's callers.
package com.ibm.util.getopt;

/**
 * A file name word; the file is not checked here (the commands open it themselves). The third
 * argument is a help text, never read back: the word must be given where an ArgBlock's required
 * count covers it, and an absent word reads back as "".
 */
public class FileData extends StringData {
    public FileData(String mnemo, String description, String dflt, boolean b, int mode) {
        super(mnemo, description, null);
    }
}
