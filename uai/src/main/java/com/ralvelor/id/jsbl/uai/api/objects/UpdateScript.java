/*
 * Wraps a library update script for API callers. It forwards the details, index and APDU size, and
 * reads the written page count from a details property. It can also write the APDU list to a file,
 * one send command per line; getOriginalObject gives other classes in this package the wrapped
 * object.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class UpdateScript {

	private com.ralvelor.id.jsbl.uai.lib.objects.UpdateScript updateScript;
	
	com.ralvelor.id.jsbl.uai.lib.objects.UpdateScript getOriginalObject() {
		return updateScript;
	}
	
	public UpdateScript(com.ralvelor.id.jsbl.uai.lib.objects.UpdateScript updateScript) {
		this.updateScript = updateScript;
	}
	
	public String getDetails() {
		return updateScript.getDetails();
	}
	
	public Integer getIndex() {
		return updateScript.getIndex();
	}
	
	public Integer getWrittenPagesNumber() {
		String res = updateScript.findDetailsProperty("pagesWritten");
		// Returns null when the property is absent; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return res == null ? null : Integer.valueOf(Integer.parseInt(res));
	}
	
	public Integer getAPDUsSizeBytes() {
		return updateScript.getAPDUsSizeBytes();
	}
	
	public List<String> getApdus() throws IOException {
		return getApdus(null);
	}
	
	public List<String> getApdusAndSave(File outputFile) throws IOException {
		return getApdus(outputFile);
	}

	public List<String> getApdus(File outputFile) throws IOException {
		List<String> apduList = updateScript.getApdus();
		
		if (outputFile != null) {
			try {
				// Any failure here is swallowed, including a null parent for a root path; a
				// missing folder then shows up as an IOException from createNewFile.
				outputFile.getCanonicalFile().getParentFile().mkdirs(); // make sure folders are created
			} catch (Exception e) {}
			
			outputFile.createNewFile();
			
			PrintWriter writer = new PrintWriter(outputFile, "UTF-8");
			try {
				for (String apdu : apduList) {
					// Each line has the form /send <apdu> *9000, and the same list is returned
					// whether or not it was written.
					writer.println("/send " + apdu + " *9000");
				}
			} finally {
				writer.flush();
				writer.close();
			}
		}
		
		return apduList;
	}
	
	@Override
	public String toString() {
		return updateScript.toString();
	}
	
}
