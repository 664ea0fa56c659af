package com.ralvelor.id.jc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A method of a remote object, named by its Java descriptor, e.g. "getBalance" "()S". The
 * identifier is the first two bytes of SHA-1 over hash modifier, name and descriptor.
 */
public class RemoteMethod {
	private final RemoteObject object;
	private final String name;
	private final String signature;
	private final int identifier;

	RemoteMethod(RemoteObject object, String name, String signature) {
		this.object = object;
		this.name = name;
		this.signature = signature;
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(object.hashModifier);
			byte[] h = sha.digest((name + signature).getBytes(StandardCharsets.UTF_8));
			identifier = (h[0] & 0xFF) << 8 | h[1] & 0xFF;
		} catch (NoSuchAlgorithmException e) {
			throw new JCException(-8, null, "SHA-1 not available.");
		}
	}

	public int getIdentifier() {
		return identifier;
	}

	public RemoteObject getObject() {
		return object;
	}

	/** Java name of the return type from the descriptor: void, boolean, byte, short, int, arrays or a class. */
	public String getReturnType() {
		String r = signature.substring(signature.indexOf(')') + 1);
		String array = r.startsWith("[") ? "[]" : "";
		r = r.substring(array.length());
		switch (r.charAt(0)) {
		case 'V': return "void";
		case 'Z': return "boolean" + array;
		case 'B': return "byte" + array;
		case 'S': return "short" + array;
		case 'I': return "int" + array;
		default: return r.substring(1, r.length() - 1).replace('/', '.') + array;
		}
	}

	/**
	 * Invokes the method without parameters. The normal response (tag 81) carries the value: a
	 * byte, boolean, short or int, an array with a length byte (FF = null) or a remote reference.
	 */
	public Object invoke() {
		byte[] r = object.invoke(identifier);
		if (r[0] != (byte) 0x81)
			throw new JCException(-5, r, "Remote method threw exception " + JCInfo.toHex(r, 1, r.length - 3));
		String type = getReturnType();
		if (type.equals("void"))
			return null;
		if (type.endsWith("[]")) {
			if (r[1] == (byte) 0xFF)
				return null;
			int n = r[1] & 0xFF;
			if (type.startsWith("byte"))
				return java.util.Arrays.copyOfRange(r, 2, 2 + n);
			if (type.startsWith("boolean")) {
				boolean[] b = new boolean[n];
				for (int i = 0; i < n; i++)
					b[i] = r[2 + i] != 0;
				return b;
			}
			if (type.startsWith("int")) {
				int[] a = new int[n];
				for (int i = 0; i < n; i++)
					a[i] = JCUtil.getMSBF(r, 2 + 4 * i, 4);
				return a;
			}
			short[] s = new short[n];
			for (int i = 0; i < n; i++)
				s[i] = (short) JCUtil.getMSBF(r, 2 + 2 * i, 2);
			return s;
		}
		switch (type) {
		case "boolean": return r[1] != 0;
		case "byte": return r[1];
		case "short": return (short) JCUtil.getMSBF(r, 1, 2);
		case "int": return JCUtil.getMSBF(r, 1, 4);
		default: return JCUtil.getMSBF(r, 1, 2) == 0xFFFF ? null
				: new RemoteObject(object.applet, object.invokeIns, object.version, r, 1, true);
		}
	}

	@Override
	public String toString() {
		return "Remote method " + JCInfo.toHex(identifier, 4) + ": " + getReturnType() + " " + name + signature;
	}
}
