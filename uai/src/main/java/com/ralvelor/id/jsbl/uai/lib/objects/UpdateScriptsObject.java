/*
 * Holds an ordered list of update scripts and encodes it as a DER sequence whose children are the
 * scripts' own encodings. decodeFromDER decodes each child with UpdateScriptObject.decodeFromDER
 * and keeps only non-null results, so scripts of unknown type disappear on a decode and re-encode
 * round trip. Besides DER output to a file, the list can be dumped as a semicolon-separated CSV of
 * type and APDU count, and buildDetailsString produces the details text that
 * UpdateScriptObject.findDetailsProperty parses.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

public class UpdateScriptsObject implements Asn1Encodable {

    private final List<UpdateScriptObject> updateScriptList;
    /**
     * Constant texts for building details strings with buildDetailsString.
     */
    public static final String UT_DETAILS_MARKER_PAGES_WRITTEN = "pagesWritten";
    public static final String UT_DETAILS_MARKER_FPF_VERSION = "version";

    public UpdateScriptsObject(List<UpdateScriptObject> updateScriptList) {
        // Copies the list only; the script objects themselves stay shared with the caller.
        this.updateScriptList = new LinkedList<>(updateScriptList);
    }

    public static UpdateScriptsObject decodeFromDER(Asn1Encodable parent) throws UAIException {
        JSBLUtil.checkParamNotNull(parent);

        final Asn1Sequence sequence = (Asn1Sequence) parent;
        final List<UpdateScriptObject> updateScriptList = new LinkedList<>();

        for (Asn1Encodable element : sequence.getChildren()) {
            final UpdateScriptObject updateScript = UpdateScriptObject.decodeFromDER(element);
            if (updateScript != null) {
                updateScriptList.add(updateScript);
            }
        }
        return new UpdateScriptsObject(updateScriptList);
    }

    public void dumpAsCsv(File parentFolder, String fileName) throws FileNotFoundException {
        // Creates or overwrites the file inside parentFolder; the whole CSV is built in memory and
        // printed in one go.
        PrintStream ps = new PrintStream(new File(parentFolder, fileName));
        final StringBuilder sb = new StringBuilder();
        // The first line tells spreadsheet programs that ';' separates the fields.
        sb.append("sep=;\n");
        sb.append("Type;#APDUs\n");
        for (final UpdateScriptObject updateScript : this.getUpdateScriptList()) {
            sb.append(updateScript.getBinaryType() + ";" + updateScript.getApdus().size() + "\n");
        }
        ps.print(sb.toString());
        ps.close();

    }

    @Override
    public String toString() {
        return toString(0);
    }

    public List<UpdateScriptObject> getUpdateScriptList() {
        return updateScriptList;
    }

    public void saveToFile(File outputFile) throws IOException {
        JSBLUtil.saveToFile(this.encode().toByteArray(), outputFile);
    }

    public String toString(int indent) {
        final StringBuilder sb = new StringBuilder();
        final String spacer = StringUtil.repeat(' ', indent);
        sb.append(spacer + "UpdateScripts\n");
        for (final UpdateScriptObject updateScript : updateScriptList) {
            sb.append(updateScript.toString(indent + 2) + "\n");
        }
        sb.append(spacer + "End of UpdateScripts");
        return sb.toString();
    }

    @Override
    public UpdateScriptsObject clone() {
        // Shallow copy: the new list holds the same UpdateScriptObject instances.
        return new UpdateScriptsObject(this.updateScriptList);
    }

    private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
        return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(new LinkedList<Asn1Encodable>() {
            private static final long serialVersionUID = 1L;

            {
                // Scripts are added as Asn1Encodable children and are encoded in list order.
                this.addAll(updateScriptList);
            }
        });
    }

    public static String buildDetailsString(String marker, String details, Integer value) {
        final StringBuilder sb = new StringBuilder();
        sb.append(marker);
        // If either details or value is null only the marker is returned; e.g. ("pagesWritten",
        // "version", 3) gives "pagesWritten (version=3)", while ("pagesWritten", null, 3) gives
        // "pagesWritten".
        if (details != null && value != null) {
            sb.append(" (").append(details).append("=").append(value).append(")");
        }
        return sb.toString();
    }

    @Override
    public HexString encode() {
        // Rebuilt on every call, so changes made through the list returned by getUpdateScriptList
        // show up in the encoding.
        return buildObject().encode();
    }

    @Override
    public HexString getValue() {
        return buildObject().getValue();
    }

    public HexString getTag() {
        return buildObject().getTag();
    }

}
