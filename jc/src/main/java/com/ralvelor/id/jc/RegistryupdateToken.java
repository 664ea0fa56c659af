package com.ralvelor.id.jc;

/**
 * Registry update token ("rt&lt;n&gt;" META-INF entries): version, signature, then security
 * domain AID, application AID, privileges and registry update parameters as length-value pairs.
 */
public class RegistryupdateToken extends InstallToken {
	private byte[] sdAid;

	public RegistryupdateToken(byte[] buffer, int offset, int length) throws JCException {
		try {
			parseHeader(buffer, offset);
			sdAid = next(buffer);
			appAid = next(buffer);
			privs = next(buffer);
			params = next(buffer);
		} catch (Exception e) {
			throw new JCException(-3, null, "Registry Update Token info format error.");
		}
	}

	public RegistryupdateToken(byte[] signature, byte[] appAid, byte[] sdAid, byte[] privileges, byte[] params, String signer)
			throws JCException {
		setSignature(signature);
		this.appAid = appAid;
		this.sdAid = sdAid;
		this.privs = privileges;
		this.params = params;
	}

	@Override
	public byte[] getCapInfo() {
		return capInfo(version, signature, sdAid, appAid, privs, params);
	}

	@Override
	public String getTokenInfo() {
		return "RegistryUpdate";
	}

	public byte[] getSdAID() {
		return sdAid;
	}

	/** Never null: an absent field gives an empty array. */
	public byte[] getRegistryUpdateParams() {
		return params == null ? new byte[0] : params;
	}
}
