package com.ralvelor.id.jc;

/**
 * Creates the secure channel protocol object for an SCP id: 1-2 SCP01, 3-10 SCP02, 0x0B-0x10
 * SCP03, 0x11-0x18 SCP11. The constructors reject ids their protocol does not know.
 */
public class SecureChannelProtocolFactory {

	/**
	 * @param scpId SCP id as in the OPApplet and SCPversion constants
	 * @param scp03EncCounterCompatibility shell option; SCPversion03 has a single counter mode
	 */
	public static SCP getSCP(int scpId, boolean scp03EncCounterCompatibility) {
		if (scpId <= SCPversion01.SCP_01_15)
			return new SCPversion01(scpId);
		if (scpId <= SCPversion02.SCP_02_1B)
			return new SCPversion02(scpId);
		if (scpId <= SCPversion03.SCP_03_70)
			return new SCPversion03(scpId);
		return new SCPversion11(scpId);
	}
}
