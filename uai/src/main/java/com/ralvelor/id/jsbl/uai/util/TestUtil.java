/*
 * Holds shared test fixtures: classpath resource folders, files found in those folders when the
 * class loads, sample update-table entries and constraints, and a helper that checks whether two
 * ASN.1 objects encode the same. Static fields are set up in the order they are written, so the
 * entry maps are filled before the list that converts them into UpdateControlCase objects. Loading
 * any resource fails class initialization when that resource is absent, so every test that touches
 * this class then fails.
 */
package com.ralvelor.id.jsbl.uai.util;

import com.ralvelor.id.jsbl.uai.lib.objects.Constrain;
import com.ralvelor.id.jsbl.uai.lib.objects.Constrains;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCase;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCaseFormatLV;
import com.ralvelor.id.jsbl.uai.util.ASN1Constants.EOSIDState;
import com.ralvelor.id.jsbl.uai.util.ASN1Constants.EUpdateControlDataHeader;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TestUtil {
	/**
	 * Each prefix ends in a slash so that adding a file name, as the File fields below do, gives a
	 * classpath-relative path such as "cometDeliveryGeneration/signkey.txt".
	 */
	public static final String 		cometDeliveryGenerationResourcePath			= "cometDeliveryGeneration/";
	public static final String 		cometDeliveryGenerationCometSignResourcePath= "cometDeliveryGenerationCometSign/";
	public static final String 		manifestGenerationResourcePath				= "manifestGeneration/";
	public static final String 		updateTableGenerationResourcePath			= "updateTableGeneration/";
	public static final String 		errorInjectionResourcePath					= "errorInjection/";
	public static final String 		finishedObjectsResourcePath					= "finishedObjects/";
	public static final String 		finishedExtendedDeliveryResourcePath		= "prepareSignatureRequest/";
	
	/**
	 * The class loader's getResource returns null for a missing resource, and calling getFile on
	 * that null throws during static initialization rather than when the test reads the field.
	 */
	public static final File 		SIGN_KEY_FILE			= new File(TestUtil.class.getClassLoader().getResource(cometDeliveryGenerationResourcePath + "signkey.txt").getFile());
	public static final File		SIGN_VERIFICATION_KEY_FILE    = new File(TestUtil.class.getClassLoader().getResource(cometDeliveryGenerationResourcePath + "cert_pubkey.txt").getFile());
	public static final File 		TEST_IMAGE_BINARY_ENTRY_FILE_PREFLIGHT	= new File(TestUtil.class.getClassLoader().getResource(cometDeliveryGenerationResourcePath + "pre_OSU.jcsh").getFile());
	public static final File 		TEST_IMAGE_BINARY_ENTRY_FILE_IMAGE	= new File(TestUtil.class.getClassLoader().getResource(cometDeliveryGenerationResourcePath + "step1.jcsh").getFile());
	public static final File 		TEST_IMAGE_BINARY_ENTRY_FILE_POSTFLIGHT	= new File(TestUtil.class.getClassLoader().getResource(cometDeliveryGenerationResourcePath + "post_OSU.jcsh").getFile());
	
	/**
	 * These samples cover three value forms: a single number, a comma-separated list that mixes
	 * plain and 0x-prefixed entries, and a bound marked with a leading "<".
	 */
	public static final String 		TEST_VALUE_IN_SET_SINGLE		= "1235";
	public static final String 		TEST_VALUE_IN_SET_MULTIPLE		= "1234,0x222,7895";
	public static final String 		TEST_VALUE_IS_LESSER			= "<1235";
	public static final String		TEST_HASH_STRING				= "DEADBEEF";
	
	
	/**
	 * Files of error-injection settings, all taken from the errorInjection folder in the same way
	 * as the signing and image files above.
	 */
	public static final File		ERRORS_FILE_CORRUPT = new File(TestUtil.class.getClassLoader().getResource(errorInjectionResourcePath + "ErrorsFileCorrupt.txt").getFile());
	public static final File		ERRORS_FILE_SKIP	= new File(TestUtil.class.getClassLoader().getResource(errorInjectionResourcePath + "ErrorsFileSkip.txt").getFile());
	public static final File		ERRORS_FILE_SKIP_CERT_SIG	= new File(TestUtil.class.getClassLoader().getResource(errorInjectionResourcePath + "ErrorsFileSkipCertSignature.txt").getFile());
	public static final File		ERRORS_FILE_CHANGE	= new File(TestUtil.class.getClassLoader().getResource(errorInjectionResourcePath + "ErrorsFileChange.txt").getFile());
	public static final File		ERRORS_FILE_SKIP_UT	= new File(TestUtil.class.getClassLoader().getResource(errorInjectionResourcePath + "ErrorsFileSkipUpdateTable.txt").getFile());
	
	/**
	 * An anonymous HashMap subclass with an instance initializer fills the map when it is created;
	 * serialVersionUID is declared because HashMap is Serializable. Each of the three maps sets
	 * the same six header keys.
	 */
	public static final Map<EUpdateControlDataHeader, String> TEST_UPDATE_TABLE_ENTRY1 = new HashMap<ASN1Constants.EUpdateControlDataHeader, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EUpdateControlDataHeader.OSID, EOSIDState.JCOP.toString());
			put(EUpdateControlDataHeader.RSN, "1111");
			put(EUpdateControlDataHeader.CSN, TestUtil.TEST_VALUE_IN_SET_MULTIPLE);
			put(EUpdateControlDataHeader.FSN, "2222");
			put(EUpdateControlDataHeader.Action, "1");
			put(EUpdateControlDataHeader.Hash, TestUtil.TEST_HASH_STRING);
		}
	};
	public static final Map<EUpdateControlDataHeader, String> TEST_UPDATE_TABLE_ENTRY2 = new HashMap<ASN1Constants.EUpdateControlDataHeader, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EUpdateControlDataHeader.OSID, EOSIDState.UOS1.toString());
			put(EUpdateControlDataHeader.RSN, TestUtil.TEST_VALUE_IN_SET_MULTIPLE);
			put(EUpdateControlDataHeader.CSN, TestUtil.TEST_VALUE_IN_SET_MULTIPLE);
			put(EUpdateControlDataHeader.FSN, TestUtil.TEST_VALUE_IN_SET_SINGLE);
			put(EUpdateControlDataHeader.Action, "2");
			put(EUpdateControlDataHeader.Hash, "ABCD");
		}
	};

	public static final Map<EUpdateControlDataHeader, String> TEST_UPDATE_TABLE_ENTRY3 = new HashMap<ASN1Constants.EUpdateControlDataHeader, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EUpdateControlDataHeader.OSID, EOSIDState.JCOP.toString());
			put(EUpdateControlDataHeader.RSN, TestUtil.TEST_VALUE_IN_SET_SINGLE);
			put(EUpdateControlDataHeader.CSN, TestUtil.TEST_VALUE_IN_SET_SINGLE);
			put(EUpdateControlDataHeader.FSN, TestUtil.TEST_VALUE_IN_SET_SINGLE);
			put(EUpdateControlDataHeader.Action, "3");
			put(EUpdateControlDataHeader.Hash, "C0FFEE");
		}
	};
	
	/**
	 * The conversion reads TEST_UPDATE_TABLE_ENTRY1 to 3, so this field must stay below them;
	 * placed above, it would run while they are still null. If a conversion throws UAIException,
	 * the catch leaves the list holding only the entries added before that one.
	 */
	public static final List<UpdateControlCase> TEST_UPDATE_TABLE_ENTRIES = new LinkedList<UpdateControlCase>() {
		private static final long serialVersionUID = 1L;
		{
			try {
				add(UpdateControlCaseFormatLV.fromUpdateTableEntryMap(TEST_UPDATE_TABLE_ENTRY1));
				add(UpdateControlCaseFormatLV.fromUpdateTableEntryMap(TEST_UPDATE_TABLE_ENTRY2));
				add(UpdateControlCaseFormatLV.fromUpdateTableEntryMap(TEST_UPDATE_TABLE_ENTRY3));
			} catch (UAIException e) {
				//The entries above are fixed, so no exception is expected here.
			}
		}
	};
	public static final int TEST_UPDATE_TABLE_VERSION = 1;
	/**
	 * 0xFFFF is 65535, the largest unsigned 16-bit value.
	 */
	public static final int TEST_UPDATE_TABLE_BSN = 0xFFFF;
	
	public static final int TEST_COMET_DELIVERY_OBJECT_VERSION = 1;
	public static final String TEST_COMET_DELIVERY_OBJECT_DETAILS = "Update to Somewhere";
	/**
	 * The constraint set carries the JCI constraints tag and two Constrain entries in insertion
	 * order, seid first and then chid.
	 */
	public static final Constrains UPDATE_PROPERTIES = new Constrains(UAIConstants.JCOP_CONTROL_IMAGE_DATA_CONSTRAINS_TAG, new LinkedList<Constrain>() {
		private static final long serialVersionUID = 1L;
	{
		// The seid value is a 24-byte array wrapped as a HexString.
		add(new Constrain("seid", HexString.fromByteArray(new byte [] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
		// The value 73 fits in a byte's range of -128 to 127, so the cast leaves it as 73 before
		// it is boxed to Integer.
		add(new Constrain("chid", Integer.valueOf((byte)73)));
	}});

	public static final int TEST_COMET_DELIVERY_FORMAT_VERSION = 1;
	
	/**
	 * Compare an encoded piece of data with a decoded one. This method correctly handled NULLs etc.
	 * @param encoded The expected value.
	 * @param decoded The value to check against the expected one.
	 * @throws UAIException Thrown in case encoded and decoded are not equal.
	 */
	public static void compareEncodedWithDecoded(Asn1Encodable encoded, Asn1Encodable decoded) throws UAIException {
		// The objects count as equal when both are non-null and their encode() results are equal,
		// so two different instances with the same encoding pass. A null on either side always
		// throws.
		if (encoded == null || decoded == null || encoded.equals("") || !encoded.encode().equals(decoded.encode())) {
			// Each side is shown by its encoding, or as null when it is null, so the message can
			// still be built when one argument is missing.
			throw new UAIException(String.format("Decoded value was not equal to encoded value.\nShould be: %s\nBut was:     %s", encoded == null ? null : encoded.encode(), decoded == null ? null : decoded.encode()));
		}
	}
}
