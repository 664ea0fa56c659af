/*
 * Holds an ordered list of update scripts and converts it to and from a DER sequence.
 * decodeFromDER turns each child of a parsed sequence into an UpdateScript, while encode, getValue
 * and getTag each build a fresh sequence from the current list on every call. The list can also be
 * rendered as indented text, written as a semicolon-separated table of script type and APDU count,
 * or saved as encoded bytes. Decoding reads the imported tplibs Asn1Sequence, but encoding builds
 * the tp.common Asn1Sequence named in full.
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

public class UpdateScripts implements Asn1Encodable {

  /**
   * This is the copy made by the constructor, and getUpdateScriptList returns this same list, so
   * changes made through it change what is encoded and printed.
   */
  private final List<UpdateScript> updateScriptList;

  public static final String UT_DETAILS_MARKER_PAGES_WRITTEN = "pagesWritten";
  public static final String UT_DETAILS_MARKER_FPF_VERSION = "version";

  public UpdateScripts(List<UpdateScript> updateScriptList) {
    // Copying means later changes to the caller's list do not reach this object; a null list makes
    // the LinkedList constructor throw NullPointerException.
    this.updateScriptList = new LinkedList<UpdateScript>(updateScriptList);
  }

  public static UpdateScripts decodeFromDER(Asn1Encodable parent)
      throws UAIException {
    JSBLUtil.checkParamNotNull(parent);
    // The cast throws ClassCastException when parent is not the tplibs sequence type.
    Asn1Sequence sequence = (Asn1Sequence) parent;

    List<UpdateScript> updateScriptList = new LinkedList<UpdateScript>();
    for (Asn1Encodable element : sequence.getChildren()) {
      UpdateScript updateScript = UpdateScript.decodeFromDER(element);
      // Children for which UpdateScript.decodeFromDER returns null are dropped, so the result can
      // hold fewer scripts than the sequence has children.
      if (updateScript != null)
        updateScriptList.add(updateScript);
    }
    return new UpdateScripts(updateScriptList);
  }

  /**
   * Dumps a description of the used update scripts (binary type and number of
   * APDUs) in the given file with the given filename.
   * 
   * @param parentFolder
   * @param fileName
   * @throws FileNotFoundException
   */
  public void dumpAsCsv(File parentFolder, String fileName)
      throws FileNotFoundException {
    PrintStream ps = new PrintStream(new File(parentFolder, fileName));
    StringBuilder sb = new StringBuilder();
    // The first line names the semicolon as separator for spreadsheet readers, and each script
    // then adds one row made of its binary type, a semicolon and its APDU count.
    sb.append("sep=;\n");
    sb.append("Type;#APDUs\n");
    for (UpdateScript updateScript : updateScriptList) {
      sb.append(updateScript.getBinaryType() + ";"
          + updateScript.getApdus().size() + "\n");
    }
    ps.print(sb.toString());
    ps.close();
  }

  @Override
  public String toString() {
    return toString(0);
  }

  public List<UpdateScript> getUpdateScriptList() {
    return updateScriptList;
  }

  public void saveToFile(File outputFile) throws IOException {
    JSBLUtil.saveToFile(encode().toByteArray(), outputFile);
  }

  public String toString(int indent) {
    StringBuilder sb = new StringBuilder();
    // With indent 0 the header has no leading spaces, each script is printed at indent 2, and the
    // closing line has no trailing newline.
    String spacer = StringUtil.repeat(' ', indent);

    sb.append(spacer + "UpdateScripts\n");

    for (UpdateScript updateScript : updateScriptList) {
      sb.append(updateScript.toString(indent + 2) + "\n");
    }

    sb.append(spacer + "End of UpdateScripts");
    return sb.toString();
  }

  @Override
  public UpdateScripts clone() {
    // The constructor copies the list, so the clone gets its own list but shares the UpdateScript
    // elements.
    return new UpdateScripts(updateScriptList);
  }

  private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
    // The anonymous LinkedList subclass copies the scripts in order in its initializer; it
    // declares serialVersionUID because LinkedList is Serializable.
    return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(
        new LinkedList<Asn1Encodable>() {
          private static final long serialVersionUID = 1L;
          {
            addAll(updateScriptList);
          }
        });
  }

  /**
   * Returns only the marker unless both details and value are non-null; for example, marker
   * pagesWritten, details x and value 3 give "pagesWritten (x=3)".
   */
  public static String buildDetailsString(String marker, String details,
      Integer value) {
    StringBuilder sb = new StringBuilder();
    sb.append(marker);

    if (details != null && value != null)
      sb.append(" (").append(details).append("=").append(value).append(")");

    return sb.toString();
  }

  @Override
  public HexString encode() {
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
