/*
 * Loads a set of update scripts from a hex-encoded DER file, or wraps an already decoded library
 * object, and hands out API-level UpdateScript wrappers for them. Decoding errors from the library
 * come back as UAIAPIException, while file errors stay IOException.
 */
package com.ralvelor.id.jsbl.uai.api.objects;

import com.ralvelor.id.jsbl.uai.api.util.UAIAPIException;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1HexStringPool;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class UpdateScripts {

	private com.ralvelor.id.jsbl.uai.lib.objects.UpdateScripts updateScripts;
	
	com.ralvelor.id.jsbl.uai.lib.objects.UpdateScripts getOriginalObject() {
		return updateScripts;
	}
	
	public UpdateScripts(File updateScriptsFile) throws IOException, UAIAPIException {
		// Checked first so that a missing file is reported with its absolute path.
		if (!updateScriptsFile.exists()) {
			throw new FileNotFoundException(updateScriptsFile.getAbsolutePath() + " - File does not exist");
		}
		
		try {
			updateScripts = com.ralvelor.id.jsbl.uai.lib.objects.UpdateScripts.decodeFromDER(Asn1Parser.loadAndParse(HexString.fromFile(updateScriptsFile.getCanonicalPath(), true)));
			Asn1HexStringPool.removeLastHexString();
		} catch (UAIException e) {
			throw new UAIAPIException("Error while reading update scripts", e);
		}
	}
	
	public UpdateScripts(com.ralvelor.id.jsbl.uai.lib.objects.UpdateScripts updateScripts) {
		this.updateScripts = updateScripts;
	}
	
	@Override
	public String toString() {
		return updateScripts.toString();
	}
	
	/**
	 * action is 1-based: action 1 returns list element 0, while 0 or a value past the list size
	 * throws IndexOutOfBoundsException.
	 */
	public UpdateScript getUpdateScript(int action) {
		return new UpdateScript(updateScripts.getUpdateScriptList().get(action - 1));
	}
	
	public void saveToFile(File file) throws IOException {
		updateScripts.saveToFile(file);
	}
	
	public List<UpdateScript> getUpdateScriptList() {
		// Builds a new list of new wrappers on each call. Editing the list does not touch the
		// underlying scripts, but the wrappers share the same library objects.
		List<UpdateScript> res = new LinkedList<UpdateScript>();
		
		for (com.ralvelor.id.jsbl.uai.lib.objects.UpdateScript updateScript: updateScripts.getUpdateScriptList()) {
			res.add(new UpdateScript(updateScript));
		}
		
		return res;
	}
	
}
