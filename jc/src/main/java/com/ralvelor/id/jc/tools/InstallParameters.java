package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.Option;
import com.ralvelor.id.jc.TlvGenerator;
import com.ralvelor.id.jc.TlvParser;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Install options shared by the install commands, and the merging of the contactless (GP 2.2
 * Amendment C) and cumulative granted memory options into the system specific parameters (EF).
 * Each option takes the value of its tag in data syntax; the tag and length are added here.
 */
public final class InstallParameters
{
	static JCApduData iInst = new JCApduData("AID", "Instance AID.", null);
	static Option iiOpt = new Option("--instance-aid", 'i', "Desired instance AID.", iInst);
	static Option ioOpt = new Option("--install-only", 'o', "Install the applet only, don't make it selectable.", null);

	// Contactless protocol parameters, template A0 in EF
	static Option implSelectOpt = opt("--implicit-selection", "Assigned protocols for implicit selection", 0x80);
	static Option initStateOpt = opt("--initial-state", "Initial contactless activation state", 0x81);
	static Option cppProfileOpt = opt("--cpp-profile", "Contactless protocol parameters profile", 0x82);
	static Option recoAlgoOpt = opt("--recognition-algorithm", "Recognition algorithm", 0x83);
	static Option contProcOpt = opt("--continuous-processing", "Continuous processing", 0x84);
	static Option ciaParamsOpt = opt("--cia-params", "Communication interface access parameters", 0x85);
	static Option protoAOpt = opt("--protocol-a", "Protocol data type A", 0x86);
	static Option protoBOpt = opt("--protocol-b", "Protocol data type B", 0x87);
	static Option protoFOpt = opt("--protocol-f", "Protocol data type F", 0x88);
	// User interaction parameters, template A1 in EF
	static Option dispTempOpt = opt("--display-template", "Display control template", 0x7F20);
	static Option headAppOpt = opt("--head-application", "Head application", 0xA2);
	static Option grpAuthAddOpt = opt("--group-auth-add", "Add to group authorization list", 0xA3);
	static Option grpAuthRemOpt = opt("--group-auth-remove", "Remove from group authorization list", 0xA4);
	static Option crelAddOpt = opt("--crel-add", "Add to CREL list", 0xA5);
	static Option crelRemOpt = opt("--crel-remove", "Remove from CREL list", 0xA6);
	static Option polRestOpt = opt("--policy-restricted", "Policy restricted applications", 0xA7);
	static Option appDisDataOpt = opt("--app-discretionary-data", "Application discretionary data", 0xA8);
	static Option appFamilyOpt = opt("--app-family", "Application family", 0x87);
	static Option dispReqIndiOpt = opt("--display-required", "Display required indicator", 0x88);
	// Directly in EF
	static Option cumMemVolaOpt = opt("--cumulative-volatile", "Cumulative granted volatile memory", 0x82);
	static Option cumMemNonVolaOpt = opt("--cumulative-nonvolatile", "Cumulative granted non volatile memory", 0x83);

	private static final Option[] CONTACTLESS = {implSelectOpt, initStateOpt, cppProfileOpt, recoAlgoOpt,
		contProcOpt, ciaParamsOpt, protoAOpt, protoBOpt, protoFOpt};
	private static final Option[] USER_INTERACTION = {dispTempOpt, headAppOpt, grpAuthAddOpt, grpAuthRemOpt,
		crelAddOpt, crelRemOpt, polRestOpt, appDisDataOpt, appFamilyOpt, dispReqIndiOpt};

	private InstallParameters() {}

	private static Option opt(String name, String what, int tag) {
		return new Option(name, '\0', what + ": value of tag " + Integer.toHexString(tag).toUpperCase()
			+ ".", new TaggedData(tag));
	}

	/** Adds the set contactless options as template tagA0 to tag EF of params (may be null). */
	public static byte[] populateTagEFWithContactlessProtocolParameters(byte[] params, byte[] tagEF, byte[] tagA0) {
		return populate(params, tagEF, tagA0, CONTACTLESS);
	}

	public static byte[] populateTagEFWithUserInteractionParameters(byte[] params, byte[] tagEF, byte[] tagA1) {
		return populate(params, tagEF, tagA1, USER_INTERACTION);
	}

	public static byte[] populateTagEFWithCumulativeGrantedMemoryOpts(byte[] params, byte[] tagEF) {
		return populate(params, tagEF, null, new Option[] {cumMemVolaOpt, cumMemNonVolaOpt});
	}

	/** params unchanged when no option is set. */
	private static byte[] populate(byte[] params, byte[] tagEF, byte[] template, Option[] opts) {
		ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
		for (Option o : opts) {
			if (o.isSet()) {
				TaggedData d = (TaggedData) o.getArgSpec();
				tlvs.writeBytes(TlvGenerator.getTlvFormat(d.tag, d.getData()));
			}
		}
		if (tlvs.size() == 0) return params;
		byte[] add = template == null ? tlvs.toByteArray() : TlvGenerator.getTlvFormat(template, tlvs.toByteArray());
		if (params == null) return TlvGenerator.getTlvFormat(tagEF, add);
		TlvParser p = new TlvParser(params);
		while (p.hasNextTag()) {
			int start = p.getIndex();
			byte[] tag = p.getNextTagByte();
			byte[] value = p.getNextTagValue(tag);
			if (tag[0] == tagEF[0])
				return org.bouncycastle.util.Arrays.concatenate(Arrays.copyOf(params, start),
					TlvGenerator.getTlvFormat(tagEF, Util.concatByteArray(value, add)),
					Arrays.copyOfRange(params, p.getIndex(), params.length));
		}
		return Util.concatByteArray(params, TlvGenerator.getTlvFormat(tagEF, add));
	}

	/** Option value together with the tag it goes under. */
	private static final class TaggedData extends JCApduData
	{
		final byte[] tag;

		TaggedData(int tag) {
			super("data", null, null);
			this.tag = tag > 0xFF ? Util.shortToByte((short) tag) : new byte[] {(byte) tag};
		}
	}
}
