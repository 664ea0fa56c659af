package com.ralvelor.id.jsbl.uai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.id.jsbl.uai.util.ExtraOptionsConstants;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ExtraOptionsConstantsTest {

	@Test
	void mainWritesHelpFile() throws Exception {
		File help = new File("errorInjectHelp.txt");
		help.delete();
		try {
			ExtraOptionsConstants.main(new String[0]);
			String text = Files.readString(help.toPath());
			assertTrue(text.startsWith("Command Lists: \nCommand name:"), text);
			assertTrue(text.contains("Command name:corruptlen\n"), text);
			assertTrue(text.contains("Tag name:signedHash\nDescription:Manifest signature of hashed message\nType:OCTETSTRING\nApplicable commands:[change, skip]"), text);
			assertTrue(text.contains("Type Lists: \n") && text.contains("Type name:BOOLEAN\n"), text);
		} finally {
			help.delete();
		}
	}
}
