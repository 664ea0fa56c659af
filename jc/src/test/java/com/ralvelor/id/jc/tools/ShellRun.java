package com.ralvelor.id.jc.tools;

import java.io.ByteArrayOutputStream;

/** Runs command lines through the shell's own command execution and returns what they printed. */
final class ShellRun {
	static String run(String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int channels = JCShell.outMux.targetFlags;
		JCShell.outMux.targetFlags |= 2; // secondaries on, whatever /log left
		JCShell.outMux.secondaries.add(out);
		try {
			for (String line : lines)
				JCShell.runCommand(line);
		} finally {
			JCShell.outMux.secondaries.remove(out);
			JCShell.outMux.targetFlags = channels;
		}
		return out.toString();
	}

	static String var(String name) {
		return JCShell.getVariable(name);
	}
}
