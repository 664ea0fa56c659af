/*
 * Defines the string names of an option vocabulary: value types, commands that change, skip, pad
 * or corrupt objects, and the tags those commands act on. Each such field carries a runtime
 * annotation that describes it. getTagInfo, getCommandInfo and getTypeInfo reflect over the
 * class's declared fields, keep those that carry their annotation, and format a help text block
 * from the field's value and the annotation members. main joins the three blocks and writes them
 * to errorInjectHelp.txt.
 */
package com.ralvelor.id.jsbl.uai.util;

import com.ralvelor.id.jsbl.util.JSBLUtil;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Arrays;

public class ExtraOptionsConstants {
    @TypeInfo(description = "Hex integer")
    public static final String INTEGER = "INTEGER";
    @TypeInfo(description = "Oct hex data")
    public static final String OCTETSTRING = "OCTETSTRING";
    @TypeInfo(description = "Exist type include :[mustexit and mustnotexist]")
    public static final String EXIST = "EXIST";
    @TypeInfo(description = "Boolean type include :[true and false]")
    public static final String BOOLEAN = "BOOLEAN";
    /**
     * OBJ has no annotation, so it never appears in the help output; the TagInfo type "OBJECT"
     * repeats its value as a plain literal.
     */
    private static final String OBJ = "OBJECT";
    @CommandInfo(
        description = "Change object/tag in manifest",
        example = "change seid OCTETSTRING 0102030405",
        format = "change [k t v],k - object name, t - type, v - value")
    public static final String CHANGE = "change";
    @CommandInfo(
        description = "Change object/tag in certificate",
        example = "changec seid OCTETSTRING 0102030405",
        format = "changec [k t v],k - object name, t - type, v - value")
    public static final String CHANGEC = "changec";
    @CommandInfo(
        description = "Skip object/tag in manifest",
        example = "skip seid",
        format = "skip [k], k - object/tag name")
    public static final String SKIP = "skip";
    @CommandInfo(
        description = "Skip object/tag in certificate",
        example = "skipc seid",
        format = "skipc [k], k - object/tag name")
    public static final String SKIPC =
        "skipc";
    @CommandInfo(
        description = "Insert dummy data into object",
        example = "dummydata manifest 1024",
        format = "dummydata [k, s], k - object/tag name s - size of inserted data")
    public static final String DUMMYDATA =
        "dummydata";
    @CommandInfo(
        description = "Corrupt length of a object",
        example = "corruptlen manifest",
        format = "corruptlen [k] [optional len], k - object/tag name, len - change to specific length")
    public static final String CORRUPTLEN =
        "corruptlen";
    /**
     * These two values have no annotation, so they are not listed in the help output; they are the
     * two values named in the EXIST description.
     */
    public static final String MUST_NOT_EXIST = "mustnotexist";
    public static final String MUST_EXIST = "mustexist";
    /**
     * applicableCmds holds plain literals that match the command constants' values rather than
     * referring to them, so renaming a command value means editing these strings too.
     */
    @TagInfo(
        description = "Manifest signature of hashed message",
        applicableCmds = {"change", "skip"},
        type = "OCTETSTRING")
    public static final String SIGNEDHASH = "signedHash";
    @TagInfo(
        description = "Certificate signature of hashed message",
        applicableCmds = {"changec", "skipc"},
        type = "OCTETSTRING")
    public static final String CSIGNATURE = "signature";
    @TagInfo(
        description = "version of manifest",
        applicableCmds = {"change", "skip"},
        type = "INTEGER")
    public static final String MVERSION = "manifestVersion";
    @TagInfo(
        description = "manifest itself",
        applicableCmds = {"corruptlen", "dummydata"},
        type = "OBJECT")
    public static final String MANIFEST = "manifest";
    /**
     * A single string is accepted for the array member, which gives a one-element array that
     * prints as "[skip]".
     */
    @TagInfo(
        description = "version of update table",
        applicableCmds = "skip",
        type = "INTEGER")
    public static final String UVERSION = "updateTableVersion";
    @TagInfo(
        description = "BSN of update table",
        applicableCmds = "skip",
        type = "INTEGER")
    public static final String BSN = "bsn";
    @TagInfo(
        description = "Entry of update table",
        applicableCmds = "skip",
        type = "OBJECT")
    public static final String UTABLE_ENTRY = "updateTableEntry";
    @TagInfo(
        description = "Update payload",
        applicableCmds = "corruptlen",
        type = "OBJECT")
    public static final String PAYLOAD = "payload";
    @TagInfo(
        description = "Public key embedded in certificate",
        applicableCmds = {"changec", "skipc"},
        type = "OCTETSTRING")
    public static final String PUBKEY = "key";
    @TagInfo(
        description = "Update table",
        applicableCmds = "skip",
        type = "OBJECT")
    public static final String UPDATE_TABLE = "updateTable";
    @TagInfo(
        description = "Update table's keyword",
        applicableCmds = "change",
        type = "OCTETSTRING")
    public static final String UPDATE_TABLE_KEY =
        "updateTableDictionaryKey";

    /**
     * getDeclaredFields returns fields in no guaranteed order, so the order of tags in the output
     * can vary. For a static field, Field.get ignores its object argument and returns the string
     * value. For SIGNEDHASH, the block is "Tag name:signedHash", its description,
     * "Type:OCTETSTRING" and "Applicable commands:[change, skip]", followed by a blank line.
     */
    public static String getTagInfo() throws UAIException {
        StringBuilder sb = new StringBuilder();
        Field[] fields = ExtraOptionsConstants.class.getDeclaredFields();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field f = fields[i];
            TagInfo info = f.getAnnotation(TagInfo.class);
            if (info != null) {
                try {
                    sb.append("Tag name:" + f.get(f) + "\n");
                } catch (IllegalArgumentException e) {
                    throw new UAIException(e);
                } catch (IllegalAccessException e) {
                    throw new UAIException(e);
                }

                sb.append("Description:" + info.description() + "\n");
                sb.append("Type:" + info.type() + "\n");
                sb.append("Applicable commands:" + Arrays.toString(info.applicableCmds()) + "\n\n");
            }
        }

        return sb.toString();
    }

    /**
     * This follows the same reflection pattern as getTagInfo and prints the name, description,
     * format and example of each field marked with CommandInfo; reflection failures are wrapped in
     * UAIException.
     */
    public static String getCommandInfo() throws UAIException {
        StringBuilder sb = new StringBuilder();
        Field[] fields = ExtraOptionsConstants.class.getDeclaredFields();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field f = fields[i];
            CommandInfo info = f.getAnnotation(CommandInfo.class);
            if (info != null) {
                try {
                    sb.append("Command name:" + f.get(f) + "\n");
                } catch (IllegalArgumentException e) {
                    throw new UAIException(e);
                } catch (IllegalAccessException e) {
                    throw new UAIException(e);
                }

                sb.append("Description:" + info.description() + "\n");
                sb.append("Format:" + info.format() + "\n");
                sb.append("Example:" + info.example() + "\n\n");
            }
        }

        return sb.toString();
    }

    /**
     * Only the name and the description are printed, because TypeInfo has no other members.
     */
    public static String getTypeInfo() throws UAIException {
        StringBuilder sb = new StringBuilder();
        Field[] fields = ExtraOptionsConstants.class.getDeclaredFields();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field f = fields[i];
            TypeInfo info = f.getAnnotation(TypeInfo.class);
            if (info != null) {
                try {
                    sb.append("Type name:" + f.get(f) + "\n");
                } catch (IllegalArgumentException e) {
                    throw new UAIException(e);
                } catch (IllegalAccessException e) {
                    throw new UAIException(e);
                }

                sb.append("Description:" + info.description() + "\n");
            }
        }

        return sb.toString();
    }

    public static final void main(String[] args) throws UAIException, IOException {
        // Commands come first in the file, then tags, then types; each block starts with its own
        // heading line.
        String tagInfo = "Tag Lists: \n" + getTagInfo();
        String commandInfo = "Command Lists: \n" + getCommandInfo();
        String typeInfo = "Type Lists: \n" + getTypeInfo();
        // The relative file name resolves against the process working directory, and exceptions
        // from the reflection or the write propagate out of main.
        JSBLUtil.saveToFile(commandInfo + tagInfo + typeInfo, new File("errorInjectHelp.txt"));
    }

    /**
     * RUNTIME retention is required here, because otherwise getAnnotation would return null and
     * the help blocks would be empty; the FIELD target limits the annotation to the constants.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface TypeInfo {
        String description();
    }

    /**
     * The type member is free text that matches the value of one of the type constants or
     * "OBJECT", and it is not checked against them.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface TagInfo {
        String description();

        String type();

        String[] applicableCmds();
    }

    /**
     * The three members are printed in the order description, format and example, whatever order
     * they are declared in.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface CommandInfo {
        String format();

        String description();

        String example();
    }
}
