package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Card management beyond CardManagementCommandsTest (SCP03 R-ENC, CRS, ELF upgrade), on the same stand-in card. */
class CardManagementExtraCommandsTest {
	final CardManagementCommandsTest base = new CardManagementCommandsTest();

	@AfterEach
	void close() throws IOException {
		base.close();
	}

	@Test
	void scp03ResponseEncryption() throws IOException {
		base.card(3);
		String said = run("init-update", "ext-auth crmacencrenc", "session-info", "put-data 0042 A1A2A3", "get-data 0042", "get-data 00C1", "get-data 0043");
		assertTrue(said.contains("4203A1A2A39000") && said.contains("C1030000"), said); // decrypted by the shell
		assertTrue(said.split("get-data: ").length == 2 && said.contains("get-data: Unexpected status word 6A88"), said); // a bare status word
	}

	@Test
	void crsStates(@TempDir File dir) throws IOException {
		base.card(2);
		String app = TestCapFiles.APPLET_AID + "02";
		run("auth mac", "upload-install-make-selectable -i " + app + " " + TestCapFiles.APPLET_AID + " " + TestCapFiles.minimalCap(dir), "/card A00000015143525300");
		String said = run("get-crs-state 00", "set-crs-state -s deactivated " + app, "set-crs-state -p low " + app, "get-crs-state " + app);
		assertTrue(said.contains("Application AID : " + app) && said.contains("Application LifeCycle State : 0701") && said.contains("Selection Priority : 01"), said);
		assertTrue(said.contains("Application LifeCycle State : 0700") && said.contains("Application Update Counter (big endian): 0002") && said.contains("Selection Priority : FF"), said);
		said = run("set-crs-state -s nonactivatable " + app, "set-crs-state -s activated " + app, "get-crs-state A0000000010203");
		assertTrue(said.contains("Activation Conflict detected.") && said.contains("Referenced data not found."), said);
	}

	@Test
	void elfUpgradeSession(@TempDir File dir) throws IOException {
		base.card(2);
		String pkg = TestCapFiles.PACKAGE_AID;
		run("auth mac", "upload " + TestCapFiles.minimalCap(dir), "manage-upgrade-elf-start -o A0000000010203");
		assertTrue("6a88".equals(ShellRun.var("last.response.status")), ShellRun.var("last.response.status")); // no such ELF
		String[] steps = { "manage-upgrade-elf-status", "manage-upgrade-elf-start -o " + pkg, "manage-upgrade-elf-status", "manage-upgrade-elf-resume",
				"manage-upgrade-elf-abort", "manage-upgrade-elf-start -o " + pkg + " -p", "manage-upgrade-elf-abort" };
		StringBuilder answers = new StringBuilder();
		for (String step : steps) {
			run(step);
			answers.append(ShellRun.var("last.response.data")).append(ShellRun.var("last.response.status")).append(' ');
		}
		assertTrue("9001009000 9001019000 9001019000 9001029000 6985 9001019000 9001039000 ".equals(answers.toString().replace("null", "")), answers.toString());
	}

	@Test
	void notificationsListedAndRemoved() throws IOException {
		base.card(2);
		String said = run("auth mac", "notifications -o list", "notifications -o remove -s 01", "notifications -o listandremove", "notifications -o list");
		String first = "Seq Number           :: 01\nNotification Event   :: 0780\nNotification Address :: 6C6F63616C686F7374\n", second = first.replace("01", "02").replace("0780", "0640");
		assertTrue(said.replace("\r", "").endsWith("Notifications:\n" + first + second + "Notifications:\n" + second + "Notifications:\n"), said);
	}

	@Test
	void switchToAPluginWithoutCardManager() throws IOException {
		base.card(2);
		String said = run("/register Crypto crypto F000000001", "/applet -u crypto", "/applet cm", "/applet crypto");
		assertTrue("crypto".equals(JCShell.appletPlugin.getNickName()) && said.isEmpty(), said); // its applet is no Card Manager
	}

	@Test
	void setAndStoreIsdAid() throws IOException {
		base.card(2);
		String said = run("auth mac", "set-aid A000000003000001", "card-info", "store-aid A00000000300000002", "get-data 004F", "set-aid A0000000");
		assertTrue(said.contains("Card Manager AID   :  A000000003000001") && said.contains("4F09A000000003000000029000"), said);
		assertTrue(said.contains("set-aid: Invalid AID length (5-16 byte)") && !said.contains("store-aid:"), said);
	}
}
