package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

import java.io.ByteArrayOutputStream;

/**
 * Install token of a CAP file's META-INF ("it&lt;n&gt;" entries). Binary layout, as written by
 * getCapInfo: version (0 for a 128-byte RSA signature, 1 for a 64-byte EC one), signature length,
 * signature, then package AID, applet AID, instance AID, privileges and install parameters, each
 * as length and value (length 0 = none).
 */
public class InstallToken {
	protected int version = 0;
	protected byte[] signature;
	protected byte[] pkgAid;
	protected byte[] appAid;
	protected byte[] instAid;
	protected byte[] privs;
	protected byte[] params;
	private int pos;

	public InstallToken() {
	}

	public InstallToken(byte[] buffer, int offset, int length) throws JCException {
		try {
			parseHeader(buffer, offset);
			pkgAid = next(buffer);
			appAid = next(buffer);
			instAid = next(buffer);
			privs = next(buffer);
			params = next(buffer);
		} catch (Exception e) {
			throw new JCException(-3, null, "Install Token info format error.");
		}
	}

	public InstallToken(byte[] signature, byte[] pkgAid, byte[] appAid, byte[] instAid, byte[] params, byte[] privileges,
			String signer) throws JCException {
		setSignature(signature);
		if (pkgAid == null || appAid == null)
			throw new JCException(-3, null, "Invalid parameters for Install Token object.");
		this.pkgAid = pkgAid;
		this.appAid = appAid;
		this.instAid = instAid;
		this.params = params;
		this.privs = privileges;
	}

	/** Reads version and signature; the fields follow. */
	void parseHeader(byte[] buffer, int offset) {
		version = buffer[offset];
		int sigLen = buffer[offset + 1] & 0xFF;
		if ((version == 0 && sigLen != 128) || (version == 1 && sigLen != 64))
			throw new JCException(-3, null, "Signature length not matching with the expected length");
		signature = new byte[sigLen];
		System.arraycopy(buffer, offset + 2, signature, 0, sigLen);
		pos = offset + 2 + sigLen;
	}

	/** Next length-value field, null for length 0. */
	byte[] next(byte[] buffer) {
		int len = buffer[pos++] & 0xFF;
		byte[] value = len == 0 ? null : new byte[len];
		if (value != null)
			System.arraycopy(buffer, pos, value, 0, len);
		pos += len;
		return value;
	}

	void setSignature(byte[] sig) {
		if (sig == null || (sig.length != 128 && sig.length != 64))
			throw new JCException(-3, null, "Invalid parameters for Install Token object.");
		signature = sig;
		version = sig.length == 64 ? 1 : 0;
	}

	/** Version, signature and the given fields as length-value pairs. */
	static byte[] capInfo(int version, byte[] signature, byte[]... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(version);
		out.write(signature.length);
		out.write(signature, 0, signature.length);
		for (byte[] field : fields) {
			out.write(field == null ? 0 : field.length);
			if (field != null)
				out.write(field, 0, field.length);
		}
		return out.toByteArray();
	}

	public byte[] getCapInfo() {
		return capInfo(version, signature, pkgAid, appAid, instAid, privs, params);
	}

	public String getTokenInfo() {
		return "Install";
	}

	/** The token format records no signer. */
	public String getSigner() {
		return null;
	}

	public byte[] getSignature() {
		return signature;
	}

	public String getSignatureString() {
		return Util.byteArrayToHexString(signature);
	}

	public byte[] getPkgAID() {
		return pkgAid;
	}

	public String getPkgAIDString() {
		return Util.byteArrayToHexString(pkgAid);
	}

	public byte[] getAppAID() {
		return appAid;
	}

	public String getAppAIDString() {
		return Util.byteArrayToHexString(appAid);
	}

	public byte[] getInstAID() {
		return instAid;
	}

	public String getInstAIDString() {
		return instAid == null ? null : Util.byteArrayToHexString(instAid);
	}

	public byte[] getPrivs() {
		return privs;
	}

	public String getPrivsString() {
		return Util.byteArrayToHexString(privs);
	}

	public byte[] getInstParams() {
		return params;
	}

	public String getInstParamsString() {
		return params == null ? null : Util.byteArrayToHexString(params);
	}
}
