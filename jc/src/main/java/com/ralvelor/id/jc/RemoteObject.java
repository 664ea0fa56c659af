package com.ralvelor.id.jc;

import java.nio.charset.StandardCharsets;

/**
 * Client side of a Java Card RMI remote object. The reference comes from the applet's SELECT
 * response (FCI 6F / application data 6E / RMI data 5E: version, invoke INS, length, normal tag
 * 81, remote reference) or from a method result. Remote reference: object id (FFFF = null),
 * hash modifier, package name and class name, each with a length byte.
 */
public class RemoteObject {
	final OPApplet applet;
	final int invokeIns;
	final int version;
	private int refId;
	byte[] hashModifier;
	private String className;

	/** Parses the RMI data of a SELECT response; fciParsed: fci[off] is already the RMI data. */
	public RemoteObject(OPApplet applet, byte[] fci, int off, boolean fciParsed) {
		this(applet, fci, rmiData(fci, off, fciParsed));
	}

	private RemoteObject(OPApplet applet, byte[] fci, int rmi) {
		this(applet, fci[rmi + 2] & 0xFF, JCUtil.getMSBF(fci, rmi, 2), fci, rmi + 5, true);
	}

	/** Remote reference at off, invoked with the given INS (0x38 by default) and RMI version. */
	public RemoteObject(OPApplet applet, int invokeIns, int version, byte[] ref, int off, boolean fciParsed) {
		this.applet = applet;
		this.invokeIns = invokeIns;
		this.version = version;
		refId = JCUtil.getMSBF(ref, off, 2);
		if (refId == 0xFFFF)
			throw new JCException(-4, ref, "Null remote reference.");
		off += 2;
		hashModifier = java.util.Arrays.copyOfRange(ref, off + 1, off += 1 + (ref[off] & 0xFF));
		String pkg = new String(ref, off + 1, ref[off] & 0xFF, StandardCharsets.UTF_8);
		off += 1 + (ref[off] & 0xFF);
		className = pkg.replace('/', '.') + "." + new String(ref, off + 1, ref[off] & 0xFF, StandardCharsets.UTF_8);
	}

	/** The initial reference: from a SELECT of the applet (P2 10), or from the last response. */
	public RemoteObject(OPApplet applet, boolean fromApplet) {
		this(applet, fromApplet ? selectRMI(applet) : applet.getTerminal().getLastResponse(), 0, false);
	}

	private static byte[] selectRMI(OPApplet applet) {
		byte[] aid = applet.getAID();
		byte[] cmd = new byte[6 + aid.length];
		cmd[1] = (byte) 0xA4;
		cmd[2] = 0x04;
		cmd[3] = 0x10;
		cmd[4] = (byte) aid.length;
		System.arraycopy(aid, 0, cmd, 5, aid.length);
		return JCUtil.check9000(applet.send(cmd, 0, cmd.length));
	}

	/** Offset of the RMI data (version, INS, length, 81, reference) in tag 5E, inside 6F and 6E. */
	private static int rmiData(byte[] fci, int off, boolean fciParsed) {
		if (fciParsed)
			return off;
		while (fci[off] == 0x6F || fci[off] == 0x6E)
			off += (fci[off + 1] & 0xFF) == 0x81 ? 3 : 2;
		if (fci[off] != 0x5E)
			throw new JCException(-4, fci, "No Java Card RMI data in the FCI.");
		off += (fci[off + 1] & 0xFF) == 0x81 ? 3 : 2;
		if (fci[off + 4] != (byte) 0x81)
			throw new JCException(-4, fci, "No remote reference in the RMI data.");
		return off;
	}

	public int getRefID() {
		return refId;
	}

	public RemoteMethod getRemoteMethod(String name, String signature) {
		return new RemoteMethod(this, name, signature);
	}

	/** Sends an invoke command: object id, method id; returns the response data. */
	byte[] invoke(int methodId) {
		byte[] cmd = { (byte) 0x80, (byte) invokeIns, (byte) (version >> 8), (byte) version, 4, (byte) (refId >> 8), (byte) refId,
				(byte) (methodId >> 8), (byte) methodId, 0 };
		byte[] response = applet.send(cmd, 0, cmd.length);
		if (response.length > 2 && response[0] == (byte) 0x99)
			throw new JCRMIErrorException(response, 0, "Remote method invocation failed.");
		return JCUtil.check9000(response);
	}

	@Override
	public String toString() {
		return "Remote object " + JCInfo.toHex(refId, 4) + " (" + className + ")";
	}
}
