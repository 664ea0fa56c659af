/*
 * Reads a Java Card CAP archive, assembles its components into load-file data, and produces
 * hashes, DAP signatures, signed token blocks, rewritten archives and the install and load APDU
 * sequences. Two separate paths share the class. On the first, readCapFile runs loadCode,
 * parseHeader and calcEffectiveCodeSize to fill code, components and the token arrays from
 * meta-inf entries. On the second, initialize runs readComponents, validateComponents,
 * concatenateComponents and computeLoadFileDataHash to fill componentMap and componentData for
 * installForLoad. Token and DAP methods append to ten-slot arrays and then call writeMetaInf,
 * which rewrites the whole zip. The static hashAlgorithm, customComponentCap and custCompFiles
 * fields are shared by every instance.
 */
package com.ralvelor.id.jc;

import com.ralvelor.crypto.ECCCrypto;
import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.tools.CryptoHelper;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class CapFile {
	
	private static final int MISSING_INDEX = -1;
	
	/**
	 * Counts the whole APDU, not just its data: the builders subtract 6 bytes for CLA, INS, P1,
	 * P2, Lc and Le. initialize substitutes this value when a negative size is passed and rejects
	 * sizes below 0x10.
	 */
	public static final int DEFAULT_UPLOAD_BLOCK_SIZE = 0x7F;
	public static final int MIN_UPLOAD_BLOCK_SIZE     = 0x20;
	public static final int MAX_UPLOAD_BLOCK_SIZE     = 0xFE;
	
	/**
	 * Length of the hex key string, not of the key bytes: the token generators sign with ECDSA
	 * when the string has exactly 64 characters and with RSA otherwise; generateLoadToken also
	 * accepts 66 characters that start with "00".
	 */
	public static final int EC_PRIVKEY_LEN = 64;
	
	/**
	 * Install-parameter TLV with tag C9 and zero length, used by
	 * installForInstallAndMakeSelectable when the chosen module has no parameters.
	 */
	private static final byte[] DEFAULT_C9_TLV = Util.hexStringToByteArray("C900");
	
	// flags
	private static final byte DEFAULT_FLAGS = 9;
	
	// values
	private static final short ZERO_SHORT = 0;
	
	/**
	 * Compared with the short read from Header offset 7 in validateComponents; the match selects
	 * directoryHeaderLength and the component name table, and any other value aborts parsing.
	 */
	private static final short CAP_VERSION_21 = 0x0102;
	private static final short CAP_VERSION_22 = 0x0202;
	
	/**
	 * Size of the fixed directory part up to and including the custom component count byte. For
	 * 2.1 that is 3 header bytes, 11 two-byte sizes, 6 static-field bytes, the import and applet
	 * counts and the count byte: 3 + 22 + 6 + 1 + 1 + 1 = 34; 2.2 adds the Debug size, giving 36.
	 */
	private static final byte HEADER_LENGTH_21 = 34;
	private static final byte HEADER_LENGTH_22 = 36;
	
	/**
	 * Set by replaceInComponent and writePatchedCapFile and checked by verifyReplacement. Nothing
	 * resets them, so once searchReplaced is true no later component of this instance is patched.
	 */
	private boolean searchReplaced = false;
	private boolean componentFound = false;
	private boolean packageFound  = false;
	// Component file names
	private static final String HEADER_FILE_NAME          = "Header.cap";
	private static final String DIRECTORY_FILE_NAME       = "Directory.cap";
	private static final String APPLET_FILE_NAME          = "Applet.cap";
	private static final String IMPORT_FILE_NAME          = "Import.cap";
	private static final String CONSTANT_POOL_FILE_NAME   = "ConstantPool.cap";
	private static final String CLASS_FILE_NAME           = "Class.cap";
	private static final String METHOD_FILE_NAME          = "Method.cap";
	private static final String STATIC_FIELD_FILE_NAME    = "StaticField.cap";
	private static final String REF_LOCATION_FILE_NAME    = "RefLocation.cap";
	private static final String EXPORT_FILE_NAME          = "Export.cap";
	private static final String DESCRIPTOR_FILE_NAME      = "Descriptor.cap";
	private static final String DEBUG_FILE_NAME           = "Debug.cap";
	
	/**
	 * Compared with the four bytes at Header offset 3 by validateComponents; parseHeader does the
	 * same check with CAP_MAGIC as an int.
	 */
	private static final byte[]	CAP_MAGIC_BYTES          = Util.hexStringToByteArray("DECAFFED");
	
	public static final String ISSUER_SECURITY_DOMAIN_AID_VISA 	 = "A000000003000000";
	public static final String ISSUER_SECURITY_DOMAIN_AID_GP22      = "A000000151000000";
	public static final String SUPPLEMENT_SECURITY_DOMAIN_AID_VISA  = "A0000000035350";
	public static final String SUPPLEMENT_SECURITY_DOMAIN_AID_GP22  = "A000000151535041";
	
	/**
	 * Component names in tag order: tag = index + 1 (see componentIndex), and validateDirectory
	 * reads the directory size entries in this same order starting at offset 3.
	 */
	private static final String[] V21_COMPONENT_FILES = { HEADER_FILE_NAME, DIRECTORY_FILE_NAME, 
		APPLET_FILE_NAME, IMPORT_FILE_NAME, CONSTANT_POOL_FILE_NAME, CLASS_FILE_NAME, 
		METHOD_FILE_NAME, STATIC_FIELD_FILE_NAME, REF_LOCATION_FILE_NAME, 
		EXPORT_FILE_NAME, DESCRIPTOR_FILE_NAME
	};
	
	private static final String[] V22_COMPONENT_FILES = { HEADER_FILE_NAME, DIRECTORY_FILE_NAME, 
		APPLET_FILE_NAME, IMPORT_FILE_NAME, CONSTANT_POOL_FILE_NAME, CLASS_FILE_NAME, 
		METHOD_FILE_NAME, STATIC_FIELD_FILE_NAME, REF_LOCATION_FILE_NAME, 
		EXPORT_FILE_NAME, DESCRIPTOR_FILE_NAME, DEBUG_FILE_NAME
	};
	
	/**
	 * Order in which concatenateComponents and uploadSeparately send components, which differs
	 * from tag order: Import precedes Applet and Constant Pool follows Export. Components not
	 * listed here are appended after these.
	 */
	private static final String[] COMPONENT_ORDER_V21 = { HEADER_FILE_NAME, DIRECTORY_FILE_NAME,
		IMPORT_FILE_NAME, APPLET_FILE_NAME, CLASS_FILE_NAME, METHOD_FILE_NAME, 
		STATIC_FIELD_FILE_NAME, EXPORT_FILE_NAME, CONSTANT_POOL_FILE_NAME,
		REF_LOCATION_FILE_NAME, DESCRIPTOR_FILE_NAME
	};
	
	private static final String[] COMPONENT_ORDER_V22 = { HEADER_FILE_NAME, DIRECTORY_FILE_NAME,
		IMPORT_FILE_NAME, APPLET_FILE_NAME, CLASS_FILE_NAME, METHOD_FILE_NAME, 
		STATIC_FIELD_FILE_NAME, EXPORT_FILE_NAME, CONSTANT_POOL_FILE_NAME,
		REF_LOCATION_FILE_NAME, DESCRIPTOR_FILE_NAME, DEBUG_FILE_NAME
	};
	
	private static final int TAG_DIRECTORY = 2;


	/**
	 * Position of Debug in V22_COMPONENT_FILES and in componentFiles. COMPONENT_COUNT_WITH_DEBUG
	 * sizes allComponents so that Descriptor (10) and Debug (11) have slots even though components
	 * holds only ten.
	 */
	private static final int DEBUG_COMPONENT_INDEX = 11;
	private static final int COMPONENT_COUNT_WITH_DEBUG = 12;
	
	/**
	 * AID and install parameters per module, filled by initialize either from caller data or from
	 * the Applet component; installForInstallAndMakeSelectable picks its parameters here.
	 */
	public ModuleProperties[] appletProperties;
		
	/**
	 * Maps the bare file name of each non-empty zip entry (text after the last '/') to its bytes.
	 * readComponents fills it, validateDirectory prunes it, and its Hashtable key order decides
	 * where components outside the standard order land in componentData and in the upload.
	 */
	private Hashtable componentMap = new Hashtable();
	
	/**
	 * totalSize is the byte count of all components left in componentMap. remainingSize starts at
	 * totalSize in buildApdus and is reduced by each LOAD block; the block that brings it to zero
	 * gets P1 0x80.
	 */
	private int totalSize;
	private int remainingSize;
	private int uploadBlockSize;
	/**
	 * Scratch buffer for the APDU being built; each builder overwrites it, and installForLoad adds
	 * the install APDU to apduList before buildApdus replaces the field.
	 */
	private byte[] apdu;
	private byte[] cardManagerAid;
	/**
	 * Becomes true only at the end of a successful readComponents; readLoadFileAid and
	 * readAppletAids parse on demand while it is false.
	 */
	private boolean parsed;
	/**
	 * When false, validateDirectory removes the Descriptor component and zeroes its size entry in
	 * the directory, so it is neither uploaded nor hashed. includeDebug does the same for Debug in
	 * 2.2 files.
	 */
	private boolean includeDescriptor;	
	
	/**
	 * Static, so initialize and setCustomComponentCap change it for every instance. loadCode reads
	 * it to decide whether custom components are loaded and counted in the directory;
	 * validateDirectory reads it to decide whether the custom part of the directory is stripped.
	 */
	private static boolean customComponentCap=false;
	private boolean includeDebug;
	
	/**
	 * Custom component entries parsed from the directory; validateDirectory keeps an unknown
	 * component only if its first byte equals one of these tags. Null when there are none or after
	 * stripCustomDirectory.
	 */
	private CustomComponentInfo[] customComponentInfos;
	private ArrayList apduList;
	/**
	 * P2 of the next LOAD APDU; only its low 8 bits are sent, so numbering wraps after 255 blocks.
	 * Reset to zero by buildApdus.
	 */
	private int blockCounter;
	/**
	 * SHA-1 digest of componentData from computeLoadFileDataHash, null before readComponents;
	 * installForLoad copies it into the install APDU and calculateLoadFileDataBlockHashSignature
	 * signs it.
	 */
	private byte[] loadFileDataHash;
	private short capVersionCode;
	/**
	 * HEADER_LENGTH_21 or HEADER_LENGTH_22, set from capVersionCode in validateComponents before
	 * the directory is checked; the custom component parsing relies on it.
	 */
	private int directoryHeaderLength;
	private byte[] componentData;
	/**
	 * True uploads componentData as one stream through uploadInBlocks; false starts each component
	 * in new APDUs through uploadSeparately. DAP insertion switches it to false and leaves it
	 * there.
	 */
	private boolean contiguousUpload;
	private byte securityLevel;
	private byte[] loadFileAid;
	
	/**
	 * True only during installForLoad(byte[][], byte[]), which resets it in a finally block;
	 * rsaParams and securityDomainAid hold that call's key and Security Domain AID.
	 */
	private boolean dapInsertion = false;
	private byte[][] rsaParams;
	private byte[] securityDomainAid;
		
	/**
	 * ASN.1 DigestInfo prefix for SHA-1
	 */
	private static final byte[] SHA1_DIGEST_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 };
	
	/**
	 * Bit tested in the Header flags byte by infoString to report integer support.
	 */
	private static final int INTEGER_SUPPORT_FLAG = 0x01;
	
	/**
	 * Capacity of the token arrays. MAX_TOKENS also bounds the shared install, extradite and
	 * registry-update slots, since all three kinds are stored in installTokens.
	 */
	private static final int MAX_TOKENS = 10;		
	private static final int MAX_DAP_BLOCKS = 10;	
	private static final int MAX_LFDH_BLOCKS = 10;	
	private static final int MAX_LOAD_TOKENS = 10;
	/**
	 * Values of getTokenInfo that make writeMetaInf name an install-token slot with the et or rt
	 * prefix instead of it.
	 */
	private static final String EXTRADITE_TOKEN_TYPE = "Extradite";
	private static final String REGISTRY_UPDATE_TOKEN_TYPE = "RegistryUpdate";
	
	/**
	 * Parts of zip entry names derived from pkgPath. For pkgPath "com/x/javacard/" the ciphered
	 * data entry is "com/x/javacard/com-x-javacard-clfdb-AES128-CBC" and the ICV entry is
	 * "meta-inf/com-x-javacard-clfdb-icv".
	 */
	private static final String CLFDB_NAME_SUFFIX = "clfdb";
	private static final String LFDBH_NAME_SUFFIX = "lfdbh";
	private static final String CLFDB_ICV_SUFFIX = "clfdb-icv";
	private static final String AES128_NAME = "AES128";
	private static final String CBC_NAME = "CBC";
	private static final String CLSD_AID_SUFFIX = "clsd-aid";
	/**
	 * Hash names compared case-insensitively: "SHA-256" and "SHA2" select SHA-256, "SHA1" selects
	 * SHA-1. hashAlgorithm is static and stays null until computeHash first runs, unless it is set
	 * from outside.
	 */
	public static final String HASH_SHA1   = "SHA1";
	public static final String HASH_SHA2   = "SHA2";
	public static final String HASH_SHA256 = "SHA-256";
	/**
	 * Suffixes for the load-file-data-block hash entry: loadCode looks for the "SHA256" spelling
	 * first and falls back to "SHA-256", and lfdbHashAlgorithm records which one was present.
	 */
	public static final String NON_COMPLIANT_HASH_ALGO_CIPHER_CAP = "SHA-256";
	public static final String COMPLIANT_HASH_ALGO_CIPHER_CAP = "SHA256";
	public static final String SHA2_WARNING_MSG = "Input for hashing algorithm option shall be SHA-256 instead of SHA2.";
	public static String hashAlgorithm = null;
	
	/**
	 * Bit in dapFlag that adds Descriptor and Debug to the hashed data; generateDAP strips it
	 * before choosing the method and refuses it for ciphered files.
	 */
	public static final int DAP_DEBUG = 0x8000;
	final static int CAP_MAGIC = 0xDECAFFED;
	/**
	 * Static. While false, loadCode zeroes the Debug size entry in a 2.2 directory so the loaded
	 * directory does not announce Debug.
	 */
	public static boolean UPLOAD_DEBUG_COMP = false;
	public static boolean UPLOAD_EXPLICIT_DAP_LFDB = false; 
	
	/**
	 * Index order of components and allComponents, which follows load order rather than tag order:
	 * 0 Header, 1 Directory, 2 Import, 3 Applet, 4 Class, 5 Method, 6 StaticField, 7 Export, 8
	 * ConstantPool, 9 RefLocation, 10 Descriptor, 11 Debug. calcEffectiveCodeSize and loadCode
	 * address components by these indices.
	 */
	static final String [] componentFiles = {
		HEADER_FILE_NAME,
		DIRECTORY_FILE_NAME,
		IMPORT_FILE_NAME,
		APPLET_FILE_NAME,
		CLASS_FILE_NAME,
		METHOD_FILE_NAME,
		STATIC_FIELD_FILE_NAME,
		EXPORT_FILE_NAME,
		CONSTANT_POOL_FILE_NAME,
		REF_LOCATION_FILE_NAME,
		DESCRIPTOR_FILE_NAME,
		DEBUG_FILE_NAME
	};
	
	/**
	 * Static; loadCode sets it to the first ten standard names followed by the custom component
	 * names, or to an array of nulls when no custom component exists.
	 */
	static String [] custCompFiles = null;
		
	/**
	 * capVersion holds major in the high nibble and minor in the low nibble, so 2.1 is 0x21 and
	 * 2.2 is 0x22; infoString splits it back into "2.1" or "2.2".
	 */
	public static final int CAP_V21 = 0x21;
	public static final int CAP_V22 = 0x22;
	
	public static final byte ACC_INT 	 	= 0x01;
	public static final byte ACC_EXPORT  	= 0x02;
	public static final byte ACC_APPLET   	= 0x04;
	
	public int capVersion;
	
	// components
	public byte[][] components = new byte[10][]; // we have 10 files
	/**
	 * All twelve standard components by componentFiles index; unlike code it keeps Descriptor and
	 * Debug, which getCodeDebug appends when asked.
	 */
	public byte[][] allComponents = new byte[COMPONENT_COUNT_WITH_DEBUG][];
	/**
	 * The first ten slots mirror components; custom components found by loadCode follow from slot
	 * 10 in zip order.
	 */
	public byte[][] allCustomComponents = null;
	
	// data
	public byte[] code;
	/**
	 * Sixteen bytes holding the ICV read from the meta-inf ICV entry, left-aligned and zero-padded
	 * when shorter; getCodeHeaderICV uses its length.
	 */
	public byte[] icvForLoad;
	/**
	 * Ciphertext written by writeCipheredCapFile as the clfdb entry; the caller must set it before
	 * that call.
	 */
	public byte[] cipheredCode;
	/**
	 * Header byte offset+11 is the high byte and offset+10 the low byte; infoString prints the
	 * high byte first, so 0x0102 prints as 1.2.
	 */
	public int pkgVersion;
	public byte flags;
	public byte[] pkgId;
	public String pkg;
	public String pkgInternal;
	public String pkgPath; // = pkg with '.' substituted by '/'
	/**
	 * Applet AIDs from the Applet component, null when there are none. imports holds one entry per
	 * import: two swapped version bytes followed by the package AID.
	 */
	public byte[][] aids;
	public byte[][] imports;
	
	// size information
	public int effCodeSize;		// size of code which has to be downloaded to card 
	/**
	 * Sizes from calcEffectiveCodeSize whose sum is effCodeSize; fields of absent components keep
	 * their previous value.
	 */
	public int s_pkgAID;
	public int s_applets = 0;
	public int s_classes;
	public int s_methods;
	public int s_statics;
	public int s_exports = 0;
	
	/**
	 * Single slot for the load-file-data-block hash block, so numLFDHBlocks is either 0 or 1.
	 */
	public CipherCapFileMetaInfBlock[] cipheredCapMetaInfBlockArray;
	public int numLFDHBlocks = 0;
	
	// DAP blocks 
	public DAPBlock[] dapBlocks;
		
	public int numDapBlocks=0;
	
	// Load tokens
	public LoadToken[] loadTokens;
	public int numLoadTokens=0;
	
	public InstallToken[] installTokens;
	public int numInstallTokens=0;
	
	// delete tokens
	public DeleteToken[] deleteTokens;
	public int numDeleteTokens=0;
	
	/**
	 * Set by isCipheredCapFile during loadCode. When true, parseHeader reads cipheredHeader and
	 * stops after the package name, so imports, aids and the size fields stay unset.
	 */
	public boolean isCipheredCap = false;
	
	/**
	 * Set when the ICV or Security Domain AID meta-inf entries were read, so that writeMetaInf
	 * writes them back.
	 */
	public boolean isIcvPresent = false;
	
	public boolean isClSdAidPresent = false;
	
	/**
	 * Path of the archive; writeMetaInf, writeCipheredCapFile and writePatchedCapFile switch it to
	 * the new file when saving elsewhere, so later writes read that file.
	 */
	String fileName;
	/**
	 * Shared by all instances; RSA signing and encryption go through it.
	 */
	private static CryptoHelper cryptoHelper = new CryptoHelper();
	
	// Header.cap component of a ciphered cap file; only set if the supplied cap file is a ciphered one.
	private byte [] cipheredHeader = null;
	
	// hash algorithm suffix of the load file data block hash entry
	private String lfdbHashAlgorithm = COMPLIANT_HASH_ALGO_CIPHER_CAP;
	
	/**
	 * Byte length required for both the RSA modulus and the private exponent, i.e. 1024-bit keys.
	 */
	private static final int RSA_KEY_LENGTH = 128;
	
	/**
	 * Creates a new instance.
	 */
	public CapFile() {		
	}
	
	/**
	 * Creates a new instance.
	 */
	public CapFile(String capFile, String pkgName) throws Exception {
		// The token arrays must exist before readCapFile, because loadCode stores the tokens it
		// reads from meta-inf into them.
		initTables();
		cipheredCapMetaInfBlockArray = new CipherCapFileMetaInfBlock[1];
		dapBlocks = new DAPBlock[MAX_DAP_BLOCKS];
		loadTokens = new LoadToken[MAX_LOAD_TOKENS];
		installTokens = new InstallToken[MAX_TOKENS];
		deleteTokens = new DeleteToken[MAX_TOKENS];
		readCapFile(capFile, pkgName);
	}
		
	/**
	 * Like the two-argument constructor, but loadCode also replaces the hex text searchString with
	 * replaceString in the component named searchComponent (StaticField.cap when empty);
	 * construction fails if the package, the component or the string was not found.
	 */
	public CapFile(String capFile, String pkgName, String searchComponent, String searchString, String replaceString) throws Exception {
		initTables();
		cipheredCapMetaInfBlockArray = new CipherCapFileMetaInfBlock[1];
		dapBlocks = new DAPBlock[MAX_DAP_BLOCKS];
		loadTokens = new LoadToken[MAX_LOAD_TOKENS];
		installTokens = new InstallToken[MAX_TOKENS];
		deleteTokens = new DeleteToken[MAX_TOKENS];
		readCapFile(capFile, pkgName, searchComponent, searchString, replaceString);
	}
	
	
	/**
	 * Stores the result in isCipheredCap as a side effect. JCException is rethrown here without a
	 * throws clause, so it is unchecked; on failure the flag is cleared first.
	 */
	public boolean isCipheredCapFile(String capFileName) {
		try {
			isCipheredCap = validateCipheredCapFile(capFileName);
		} catch (JCException jcEx) {
			isCipheredCap = false;
			throw jcEx;
		}
		return isCipheredCap;
	}
	
	/**
	 * A package counts as ciphered when Header.cap is its only standard component and the clfdb
	 * entry exists. Header alone without that entry throws; any second standard component makes
	 * the result false.
	 */
	public static boolean validateCipheredCapFile(String capFileName) throws JCException {
		
		if(capFileName == null || capFileName.trim().isEmpty()) {
			throw new JCException(-8, null, "Failed to read CAP file. Verify the input cap file name. ");
		}
		
		ZipFile cf = null;
		try {
			cf = new ZipFile(capFileName);
			String pkgPath = "";
			Enumeration<? extends ZipEntry> entries = cf.entries();
			// The first entry ending in Header.cap fixes the package path, e.g.
			// "com/x/javacard/Header.cap" gives "com/x/javacard/".
			while (entries.hasMoreElements()) {
				String name = (entries.nextElement()).getName();
				if (name.endsWith(HEADER_FILE_NAME)) {
					int pkgPathLen = name.length() - HEADER_FILE_NAME.length();
					pkgPath = name.substring(0, pkgPathLen);
					break;
				}
			}
			if(pkgPath == null || pkgPath.length() == 0) {
				throw new JCException(-3, null, "Incomplete CAP file, no package found in the CAP file.");
			}
			// count the cap file components present.
			int numOfCapFileComponentExist = 0;
			// Counts which of the twelve standard components exist under that path.
			for (int i = 0; i < componentFiles.length; i++) {
				ZipEntry zipEntry = null;
				zipEntry = cf.getEntry(pkgPath + componentFiles[i]);
				if(zipEntry != null)
					numOfCapFileComponentExist++;
			}
			//do further validation if only header.cap component exists.
			if (numOfCapFileComponentExist == 1 && cf.getEntry(pkgPath + componentFiles[0]) != null) {
				// Header is the only component present, so the ciphered data entry decides the
				// result.
				ZipEntry clfdb_Entry = null;
				clfdb_Entry = cf.getEntry(pkgPath + pkgPath.replace('/', '-') + CLFDB_NAME_SUFFIX + '-' + AES128_NAME + '-' + CBC_NAME);
				if(clfdb_Entry != null) {
					return true;
				}
				throw new JCException(-8, null, "Incomplete CAP file, missing ciphered load data binary file. ");
			}
			return false;
		} catch (IOException ioEx) {
			// Any I/O error, including an unreadable zip, is reported as code -8.
			throw new JCException(-8, null, "Failed to read CAP file. ");
		} finally {
			// An exception thrown from finally replaces the method's result, so a failed close
			// throws even after the check completed.
			try {
				if (cf != null)
					cf.close();
			} catch (IOException ioEx) {
				throw new JCException(-8, null, "Failed to read CAP file. ");
			}
		}
	}
	
	/**
	 * Reads the Header at offset: tag 1, magic at +3, minor at +7, major at +8, flags at +9,
	 * package version at +10/+11, AID length at +12 and AID from +13. For plain files it continues
	 * into the Directory, Import and optional Applet components that loadCode placed right after
	 * the Header in code.
	 */
	void parseHeader(byte[] code, int offset) {
		if (code[offset] != 0x01) { 
			throw new JCException(-3, null, "CAP file header tag invalid.");
		}
		
		// check magic
		if (JCUtil.getMSBF(code, offset+3, 4) != CAP_MAGIC) {
			throw new JCException(-3, null, "Wrong CAP file magic.");	
		}
		
		// version code
		capVersion = (code[offset+8] << 4) | code[offset+7];	
		if ((capVersion != CAP_V21) && (capVersion != CAP_V22)) {
			throw new JCException(-3, null, "CAP file version not supported (2.1/2.2 only).");
		}
		flags = code[offset+9];
		// Only the three low flag bits may be set: 0x05 passes, 0x08 is rejected.
		if ((flags&0xF8) != 0) {
			throw new JCException(-3, null, "Invalid CAP file flags.");
		}
		
		// pkg version if available
		pkgVersion = ((code[offset+11] & 0xff) << 8) | (code[offset+10] & 0xff);
		
		// pkg aid
		int aidLen = code[offset+12];
		// AIDs of 5 to 16 bytes are accepted; readLoadFileAid and readAppletAids use the same
		// bounds.
		if((aidLen < 5) || (aidLen > 16)) { 
			throw new JCException(-3, null, "Invalid package AID in CAP file.");
		}
		
		pkgId = new byte[aidLen];
		System.arraycopy(code, offset+13, pkgId, 0, pkgId.length);
		
		int position = offset + 13 + pkgId.length;
		
		// skip package (name) info
		if (capVersion == CAP_V22) {
			try {
				// A 2.2 header carries a one-byte length and a UTF-8 internal package name after
				// the AID; a 2.1 header ends at the AID.
				int pkgNameInfoLength = code[position++] & 0xff;
				pkgInternal = new String(code, position, pkgNameInfoLength, "UTF8");
				position += pkgNameInfoLength;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.toString());
			} 
		}	 
		// A ciphered file's header buffer holds no following components, so parsing stops here.
		if (!isCipheredCap) {
			// The byte after the Header must be the Directory tag, which holds because loadCode
			// concatenates in componentFiles order.
			if (code[position++] != TAG_DIRECTORY) { 
				throw new JCException(-3, null, "Invalid CAP file, directory component missing or out of order.");
			}
			
			int length = (code[position] & 0xff) << 4 | code[position+1] & 0xff;
			
			// skip directory
			position += length + 2;
			
			// the import component has to follow
			if (code[position++] != 0x04) { 
				throw new JCException(-3, null,  "Invalid CAP file, import component missing or out of order." + code[position+1]);
			}
			
			// skip length
			position += 2; 
			// process imports
			final int importCount = (code[position++] & 0xff);
			imports = new byte[importCount][];
			
			
			// Each entry is stored with its two version bytes swapped and the AID after them: file
			// bytes 00 01 05 followed by the AID become {01, 00, AID}. infoString prints them in
			// stored order.
			for (int i=0; i<imports.length; i++) {
				int importSize = code[position+2] & 0xff;
				imports[i] = new byte[2 + importSize];
				
				imports[i][0] = code[position+1]; 
				imports[i][1] = code[position+0];
				
				System.arraycopy(code, position + 3, imports[i], 2, importSize);
				
				position += 3 + importSize;
			}
			
			// load aids if necessary (if applet component under load)
			if (code[position++] == 0x03) {
				// Reached only when the component after Import has tag 3 (Applet). Each applet
				// entry is an AID length, the AID and two further bytes, which the + 2 skips.
				position += 2;
				aids = new byte[code[position++] & 0xff][];	
				for (int i=0; i<aids.length; i++) {
					int aidLength = code[position++] & 0xff;
					aids[i] = new byte[aidLength];
					
					System.arraycopy(code, position, aids[i], 0, aidLength);
					
					position += aidLength + 2;
				}
			}
		}
	}
	
	/**
	 * Estimates the size on the card: lengths of Applet, Class, Method and Export, the package AID
	 * length, and for StaticField its image size at offset 3 plus each array-init entry's data
	 * size plus 7. It needs pkgId, so it runs after parseHeader.
	 */
	void calcEffectiveCodeSize() {
		effCodeSize=0;
		
		if (components[3]!=null) effCodeSize += s_applets = components[3].length;
		if (components[4]!=null) effCodeSize += s_classes = components[4].length;
		if (components[5]!=null) effCodeSize += s_methods = components[5].length;
		if (components[7]!=null) effCodeSize += s_exports = components[7].length;
		effCodeSize += s_pkgAID = pkgId.length;
		
		if (components[6]!=null) {
			effCodeSize += s_statics = readUnsignedShort(components[6], 3);
			
			// Array-init entries start at offset 9, each a type byte, a two-byte size and the
			// data; two arrays of 4 and 10 bytes add (4 + 7) + (10 + 7) = 28.
			int ofs = 9;
			for (int i=0; i<readUnsignedShort(components[6], 7); i++) {
				int itemSize = readUnsignedShort(components[6], ofs+1);
				effCodeSize += itemSize + 7;
				s_statics   += itemSize + 7;
				ofs += 3 + itemSize;
			}
		}
	}
	
	void loadCode(String fileName, String pkgName) throws Exception {
		loadCode(fileName, pkgName, null, null, null);
	}
	
	/**
	 * Reads the archive into code (the concatenated standard components that form the load-file
	 * data), components, allComponents and allCustomComponents, then loads DAP blocks, tokens, the
	 * hash block, ICV and Security Domain AID from meta-inf. Ciphered archives instead load the
	 * clfdb entry as code and keep the Header separately in cipheredHeader.
	 */
	void loadCode(String fileName, String pkgName, String scomponent, String search, String replace) throws Exception {
		ZipFile cf = new ZipFile(fileName);
		InputStream in = null;
		
		try {
			// find the package
			pkgPath = null;
			
			// Without a package name, the first Header.cap entry decides the package:
			// "com/x/javacard/" yields pkg "com.x". The path must end with "/javacard/".
			if (pkgName == null) {
				Enumeration<? extends ZipEntry> entries = cf.entries();
				while (entries.hasMoreElements()) {
					String name = (entries.nextElement()).getName();
					if (name.endsWith(HEADER_FILE_NAME)) {
						int pkgPathLen = name.length() - HEADER_FILE_NAME.length();
						pkgPath = name.substring(0, pkgPathLen);
						// the package name should end with 'javacard'
						if (!((pkgPath.length() >= 10) && pkgPath.endsWith("/javacard/"))) {
							throw new JCException(-3, null, "Invalid CAP file (invalid path to the " + HEADER_FILE_NAME + ").");
						}
						pkg = pkgPath.substring(0, pkgPath.length() - 10).replace('/', '.');
						break;
					}
				}
			} else {
				// A given name is used as is: "com.x" becomes pkgPath "com/x/javacard/".
				pkg     = pkgName;
				pkgPath = pkgName.replace('.', '/') + "/javacard/";
			}
			
			if ((pkgPath == null) || (pkgPath.length() == 0)) { 
				throw new JCException(-3, null, "Incomplete CAP file, no package found in the CAP file.");
			}
			
			// Starting buffer; it is doubled whenever the next chunk would reach its end and
			// trimmed to the used length afterwards.
			code = new byte[65536-4];  
			byte[] tmp = new byte[1024];
			byte[] tmp2 = null;		
			int length = 0;
			int curLength = 0;
			int debugFlagSet = 0;
			
			// Reopens the archive by name and sets isCipheredCap, which parseHeader and
			// generateDAP read later.
			if (isCipheredCapFile(fileName)) {				
				
				//explicit check for ".clfdb" ciphered load file entry and read its data content into code byte buffer.
				ZipEntry entry = null;
				// The whole ciphered data entry becomes code unchanged.
				entry = cf.getEntry(pkgPath + pkgPath.replace('/', '-') + CLFDB_NAME_SUFFIX + '-' + AES128_NAME + '-' + CBC_NAME);
				if(entry == null ) {
					throw new JCException(-8, null, "Incomplete CAP file, missing clfdb binary content. ");
				}
				
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream(tmp.length);
				in = cf.getInputStream(entry);
				while ((length = in.read(tmp)) != -1) {
					byteOut.write(tmp, 0, length);
				}
				code = byteOut.toByteArray();	
				closeFileInputStream(in);
				
				//Read Header Component
				cipheredHeader = new byte[1024];
				entry = cf.getEntry(pkgPath + componentFiles[0]);
				
				if(entry == null) {
					throw new JCException(-8, null, "Incomplete (Ciphered) CAP file, missing " + componentFiles[0]);
				}
				
				ByteArrayOutputStream byteOut1 = new ByteArrayOutputStream(tmp.length);
				in = cf.getInputStream(entry);	
				while ((length = in.read(tmp)) != -1) {
					byteOut1.write(tmp, 0, length);
				}
				cipheredHeader = byteOut1.toByteArray();
				closeFileInputStream(in);
				components[0] = allComponents[0] = cipheredHeader;
				
				// Bytes 7 and 8 both equal to 2 mark a 2.2 header; parseHeader recomputes
				// capVersion from the same header later.
				if ((cipheredHeader[7] == 0x02) && (cipheredHeader[8] == 0x02)) {
					debugFlagSet = 1;
					capVersion = CAP_V22;
				}
									
			} else {
				// Collects file names ending in .cap outside meta-inf that are not standard names;
				// matching uses only the last path segment, so entries in any folder count.
				List customFileList = new ArrayList();
				Enumeration<? extends ZipEntry> entriesIter = cf.entries();
				
				List l = Arrays.asList(componentFiles);
				String[] cfName = null;
				
				while (entriesIter.hasMoreElements()) {
					cfName = ((entriesIter.nextElement()).getName()).split("/");
					if ((cfName != null) && (!(cfName[0].equalsIgnoreCase("meta-inf"))) && (cfName[cfName.length - 1].endsWith(".cap")) && (!l.contains(cfName[cfName.length - 1].trim()))) {
						customFileList.add(cfName[cfName.length - 1]);
					}
				}
				
				//custom cap file changes start
				allCustomComponents = new byte[componentFiles.length-2+customFileList.size()][];
				custCompFiles = new String[componentFiles.length-2+customFileList.size()];
				
				if(customFileList.size() > 0)
				{
					System.arraycopy(componentFiles, 0, custCompFiles, 0, componentFiles.length-2);
				
					int ind = 10;
					for (int i = 0; i < customFileList.size(); i++) 
					{
						custCompFiles[ind] = customFileList.get(i).toString();
						ind++;
					}
				}
				// custom cap file changes end
				
				for (int i = 0; i < componentFiles.length; i++) {
					//skipping read cap file component into byte array if does not exit in cap file.
					ZipEntry entry;
					// A missing Applet (3), Export (7), Descriptor (10) or Debug (11) leaves a
					// null slot; any other missing component aborts the load.
					if ((entry = cf.getEntry(pkgPath + componentFiles[i])) == null) {
						allComponents[i] = null;
						if(i < 10) {					
							components[i] = null;
						}
						//throw exception if the missing component is mandatory.
						if (i != 3 && i != 7 && i !=10 && i!=11) {
							throw new JCException(-3, null, "Incomplete CAP file, missing mandatory component: " + componentFiles[i]);							
						}
						continue;
					}
					
					// Start offset of this component inside code, used to slice it out and to
					// patch it.
					int curTmpLength = curLength;
					
					in = cf.getInputStream(entry);
					while ((length = in.read(tmp, 0, 1024)) != -1) {
						
						// Chunks are at most 1024 bytes and code holds at least 65532, so one
						// doubling always makes room.
						if (curLength + length >= code.length) {
							tmp2 = new byte[code.length*2];
							System.arraycopy(code, 0, tmp2, 0, code.length);
							code = tmp2;
						}
						
						// Zeroes the Debug size entry of the directory, at offset 3 + 2 * 11 = 25.
						// This works on the read chunk because the directory fits in the first
						// 1024 bytes.
						if(i == 1 && !UPLOAD_DEBUG_COMP && capVersion == CAP_V22) 
						{
							// clear the debug component size in the directory
							tmp[25] = 0X00;
							tmp[26] = 0X00;
						}
						System.arraycopy(tmp, 0, code, curLength, length);						
						
						curLength += length;
					}
					
					// Replacement may change the component's length, so the buffer is grown when
					// needed and curLength moves to the new end.
					if(null != search && search.length() != 0) {
						byte[] part = Arrays.copyOfRange(code, curTmpLength, curLength);
						part = replaceInComponent(part, pkgPath, scomponent, search, replace, entry);
						if (curTmpLength + part.length >= code.length) code = Arrays.copyOf(code, (curTmpLength + part.length) * 2);
						System.arraycopy(part, 0, code, curTmpLength, part.length);
						curLength = curTmpLength + part.length;
					}					
					
					closeFileInputStream(in);
					
					// Header is read first (index 0), so capVersion and debugFlagSet are known
					// when the directory is patched at index 1. Any version other than 2.2 is
					// treated as 2.1 here; parseHeader rejects unsupported ones.
					if (i == 0) {
						if ((code[curTmpLength + 7] == 0x02) && (code[curTmpLength + 8] == 0x02)) {
							debugFlagSet = 1;
						}
						
						capVersion = debugFlagSet == 1 ? CAP_V22 : CAP_V21;
					}
					
					// With dtLength 31 the kept directory is 3 + 31 = 34 bytes, equal to
					// HEADER_LENGTH_21; with 33 it is 36, equal to HEADER_LENGTH_22.
					if(i == 1)
					{
						//patch directory component to contain custom component information - start 
						int dtLength = debugFlagSet == 1 ? 33 : 31;  
						// Cuts the directory down to its fixed part: 31 bytes after the 3-byte
						// header for 2.1, 33 for 2.2. Its last byte is the custom component count,
						// set here to the number of custom entries found in the zip, or 0 when custom components are not loaded. Anything
						// after that byte is dropped, because curLength is rewound to just past
						// it.
						code[curTmpLength + 1] = 0x00;  // set 2 byte length value   								
						code[curTmpLength + 2] = (byte)dtLength;
						code[curTmpLength + dtLength + 2] = (byte)(isCustomComponentCap() ? customFileList.size() : 0);
						curLength = curTmpLength + dtLength + 3;
						//patch directory component to contain custom component information - end
					}

					// Copies the possibly patched component out of code; only the first ten are
					// also exposed through components.
					allComponents[i] = new byte[curLength - curTmpLength];
					System.arraycopy(code, curTmpLength, allComponents[i], 0, allComponents[i].length);
					
					if (i < 10) {
						components[i] = allCustomComponents[i] = allComponents[i];
					}
				}
				// descriptor and debug components are not part of the load file data
				if (allComponents[10] != null) {
					curLength -= allComponents[10].length;
				}
				if (allComponents[11] != null) {
					curLength -= allComponents[11].length;
				}
				// Custom components are appended after the standard ones and kept from slot 10 of
				// allCustomComponents; a missing entry leaves its slot null but still advances the
				// slot index.
				if (isCustomComponentCap()==true) {
					int ij=0, i=0;
					while(i < customFileList.size())	{
						ZipEntry entry = cf.getEntry(pkgPath + customFileList.get(i).toString());
						
						if(entry != null)
						{
							int curTmpLength = curLength;
									
							in = cf.getInputStream(entry);
							while ((length = in.read(tmp, 0, 1024)) != -1) {
						 		if (curLength + length >= code.length) {
									tmp2 = new byte[code.length*2];
									System.arraycopy(code, 0, tmp2, 0, code.length);
									code = tmp2;
								}
								System.arraycopy(tmp, 0, code, curLength, length);						
						 		curLength += length;
							}
							
							closeFileInputStream(in);
							
							if(null != search && search.length() != 0) {
								byte[] part = Arrays.copyOfRange(code, curTmpLength, curLength);
								part = replaceInComponent(part, pkgPath, scomponent, search, replace, entry);
								if (curTmpLength + part.length >= code.length) code = Arrays.copyOf(code, (curTmpLength + part.length) * 2);
								System.arraycopy(part, 0, code, curTmpLength, part.length);
								curLength = curTmpLength + part.length;
							}	
							allCustomComponents[10+ij] = new byte[curLength - curTmpLength]; 
									
							System.arraycopy(code, curTmpLength, allCustomComponents[10 + ij], 0, allCustomComponents[10 + ij].length);		
						}
											
						i++;
						ij++;
					}
				}
						
				// Checked once after every component was scanned, so a match in any of them
				// satisfies the request.
				if(null != search && search.length() != 0) {		
					verifyReplacement(scomponent);
				}
				
				tmp2 = new byte[curLength];
				System.arraycopy(code, 0, tmp2, 0, curLength);
				code = tmp2;
			}
			
			// Check for DAP Blocks
			numDapBlocks=0;
			String metaPrefix = "meta-inf/" + pkgPath.replace('/', '-') + "dap1";
			
			for (int i = 0; i < MAX_DAP_BLOCKS; i++) {
				String metaInfFileName = metaPrefix.substring(0, metaPrefix.length() - 1) + (i + 1);
				
				ZipEntry entry = cf.getEntry(metaInfFileName);
				if (entry == null) {
					break;
				}
				in = cf.getInputStream(entry);
				byte[] metaData = readEntryData(in);
				
				dapBlocks[numDapBlocks++] = new DAPBlock(metaData, 0, metaData.length);
				closeFileInputStream(in);
			}
			
			// Check for Load Tokens
			numLoadTokens=0;
			metaPrefix = "meta-inf/" + pkgPath.replace('/', '-') + "lt1";
			
			for (int i = 0; i < MAX_LOAD_TOKENS; i++) {
				String metaInfFileName = metaPrefix.substring(0, metaPrefix.length() - 1) + (i + 1);
				
				ZipEntry entry = cf.getEntry(metaInfFileName);
				if (entry == null) {
					break;
				}
				in = cf.getInputStream(entry);
				byte[] metaData = readEntryData(in);
				
				loadTokens[numLoadTokens++] = new LoadToken(metaData, 0, metaData.length);
				closeFileInputStream(in);
			}
			
			// Check for Install Tokens
			numInstallTokens=0;
			metaPrefix = "meta-inf/" + pkgPath.replace('/', '-') + "it1";
			
			// Unlike DAP, load and delete entries, install, extradite and registry-update entries
			// are probed at every number from 1 to 10 with gaps allowed, because writeMetaInf
			// numbers all three kinds with one shared counter.
			for (int i = 0; i < MAX_TOKENS; i++) {
				String metaInfFileName = metaPrefix.substring(0, metaPrefix.length() - 1) + (i + 1);
				
				ZipEntry entry = cf.getEntry(metaInfFileName);
				if (entry == null) {
					continue;
				}
				in = cf.getInputStream(entry);
				byte[] metaData = readEntryData(in);
				installTokens[numInstallTokens++] = new InstallToken(metaData, 0, metaData.length);
				
				closeFileInputStream(in);
			}
			
			// Extradite and registry-update tokens go into installTokens after the install tokens,
			// sharing numInstallTokens.
			String metaPrefixET = "meta-inf/" + pkgPath.replace('/', '-') + "et1";
			
			// Extradite tokens
			for (int i = 0; i < MAX_TOKENS; i++) {
				String metaInfFileNameET = metaPrefixET.substring(0, metaPrefixET.length() - 1) + (i + 1);
				
				ZipEntry entry = cf.getEntry(metaInfFileNameET);
				if (entry == null) {
					continue;
				}
				in = cf.getInputStream(entry);
				byte[] metaData = readEntryData(in);
				installTokens[numInstallTokens++] = new ExtraditeToken(metaData, 0, metaData.length);
				closeFileInputStream(in);
			}
			
			String metaPrefixRT = "meta-inf/" + pkgPath.replace('/', '-') + "rt1";
			
			// RegistryUpdate tokens
			for (int i = 0; i < MAX_TOKENS; i++) {
				String metaInfFileNameRT = metaPrefixRT.substring(0, metaPrefixRT.length() - 1) + (i + 1);
				
				ZipEntry entry = cf.getEntry(metaInfFileNameRT);
				if (entry == null) {
					continue;
				}
				in = cf.getInputStream(entry);
				byte[] metaData = readEntryData(in);
				installTokens[numInstallTokens++] = new RegistryupdateToken(metaData, 0, metaData.length);
				closeFileInputStream(in);
			}
			
			// Check for Delete Tokens
			numDeleteTokens = 0;
			metaPrefix = "meta-inf/" + pkgPath.replace('/', '-') + "dt1";
			
			for (int i = 0; i < MAX_TOKENS; i++) {
				String metaInfFileName = metaPrefix.substring(0, metaPrefix.length() - 1) + (i + 1);
				
				ZipEntry entry = cf.getEntry(metaInfFileName);
				if (entry == null) {
					break;
				}
				in = cf.getInputStream(entry);
				byte[] metaData = readEntryData(in);
				
				deleteTokens[numDeleteTokens++] = new DeleteToken(metaData, 0, metaData.length);
				closeFileInputStream(in);
			}
			
			//Load File Data Block HASH
			numLFDHBlocks = 0;
			// One optional hash block: "...lfdbh-SHA256" is tried first, then "...lfdbh-SHA-256";
			// lfdbHashAlgorithm keeps the spelling so the block is written back under the same
			// name.
			final String LFDHMetaPrefix = "meta-inf/" + pkgPath.replace('/', '-') + LFDBH_NAME_SUFFIX + '-' + COMPLIANT_HASH_ALGO_CIPHER_CAP;
			for (int i = 0; i < 1; i++) {
				String metaInfFileName = LFDHMetaPrefix;
				ZipEntry entry = cf.getEntry(metaInfFileName);
				if (entry == null) {	
					// fall back to the non compliant hash algorithm name
					metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + LFDBH_NAME_SUFFIX + '-' + HASH_SHA256;
					entry = cf.getEntry(metaInfFileName);
					if(entry != null) {
						lfdbHashAlgorithm = HASH_SHA256;
					} else {
						lfdbHashAlgorithm = COMPLIANT_HASH_ALGO_CIPHER_CAP;
					}
				}
				if(entry != null) {
					in = cf.getInputStream(entry);
					byte[] metaData = readEntryData(in);
					cipheredCapMetaInfBlockArray[numLFDHBlocks++] = new CipherCapFileMetaInfBlock(metaData, 0, metaData.length);
					closeFileInputStream(in);
				}
				// The ICV may be up to 16 bytes; it is attached to block 0 and copied left-aligned
				// into the 16-byte icvForLoad.
				String metaInfICV = "meta-inf/" + pkgPath.replace('/', '-') + CLFDB_ICV_SUFFIX;
				ZipEntry icvEntry = cf.getEntry(metaInfICV);
				if(icvEntry != null) {
					in = cf.getInputStream(icvEntry);
					byte[] icvData = readEntryData(in);
					if (icvData.length > 16) {
						throw new JCException(-3, null, "Invalid ICV length in CAP file.");
					}
					if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) {
						icvForLoad = new byte[16];							
						cipheredCapMetaInfBlockArray[0].setIcv(icvData);
						System.arraycopy(icvData, 0, icvForLoad, 0, icvData.length);
						isIcvPresent = true;
					}
					
					closeFileInputStream(in);
				}
				// The Security Domain AID entry is attached to block 0 in the same way.
				metaInfICV = "meta-inf/" + pkgPath.replace('/', '-') + CLSD_AID_SUFFIX;
				ZipEntry clSdAidEntry = cf.getEntry(metaInfICV);
				if(clSdAidEntry != null) {
					in = cf.getInputStream(clSdAidEntry);
					byte[] clSdAidData = readEntryData(in);
					if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) {
						cipheredCapMetaInfBlockArray[0].setClSdAid(clSdAidData);
						isClSdAidPresent = true;
					}
					
					closeFileInputStream(in);
				}
			}
		} finally {
			// Closes the last opened stream and the zip on every exit path, ignoring close errors.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {}
			try {
				cf.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Patches one component's bytes through their hex text. Only entries under pkgPath whose names
	 * contain scomponent are searched, and only the first such component with a match is changed;
	 * the flags record what was found for verifyReplacement.
	 */
	private byte[] replaceInComponent(byte[] componentBytes, String pkgPath, String scomponent, String search, String replace, ZipEntry entry) {
		
		if(scomponent.equals("")) 
			scomponent = "StaticField.cap";
		
		//Replace all . in package name with / to compare with entry.getName()
		if (!pkgPath.equals("") && pkgPath.contains(".")) {
			// A dotted package such as "com.x" is turned into the path prefix "com/x/javacard".
			pkgPath = pkgPath.replaceAll("\\.", "\\/") + "/javacard";
		}
				
		String componentData = null;
		
		if(pkgPath.equals("") || entry.getName().startsWith(pkgPath))
		{	
				
			if (entry.getName().contains(scomponent)) {								
							
					componentData = Util.byteArrayToHexString(componentBytes);
					// replaceAligned accepts only matches at even hex offsets, so a match never
					// straddles a byte boundary; it returns null when nothing matched.
					String aligned = replaceAligned(componentData, search, replace);
					if(!searchReplaced && aligned != null) {
						componentData = aligned;
						searchReplaced = true;
					} 		
				componentFound = true;			
			}
			packageFound = true;		
		}
		if(null != componentData && searchReplaced) {
			componentBytes = Util.hexStringToByteArray(componentData); 	
		}
		
		return componentBytes;
	}
	
	/**
	 * Reports the first missing stage in order: package, then component, then search string.
	 * component is the caller's name, which may be empty.
	 */
	private void verifyReplacement(String component) {
	
		if(!packageFound) {		
			throw new JCException(-8, null, "The package not found in the cap file");
		}
		if(!componentFound) {
			throw new JCException(-8, null, "The component \"" + component  + "\"" + " not found in the cap file");		
		}
		if(!searchReplaced) {
			throw new JCException(-8, null, "The search string not found in the cap file");		
		}
	}
	
	/**
	 * Order matters: loadCode sets isCipheredCap and code, parseHeader then reads the right header
	 * and sets pkgId, which calcEffectiveCodeSize needs.
	 */
	public void readCapFile(String fileName, String pkgName) throws Exception {
		this.fileName = fileName;

		loadCode(fileName, pkgName);

		if (!isCipheredCap)
			parseHeader(code, 0);
		else
			parseHeader(cipheredHeader, 0);

		calcEffectiveCodeSize();
	}
	
	public void readCapFile(String fileName, String pkgName, String searchComponent, String search, String replace) throws Exception {
		this.fileName = fileName;
		
		loadCode(fileName, pkgName, searchComponent, search, replace);
		
		if(!isCipheredCap) parseHeader(code, 0);
		else parseHeader(cipheredHeader, 0);
		
		calcEffectiveCodeSize();
	}
	
	/**
	 * Returns code followed by Descriptor and then Debug when either exists; otherwise returns the
	 * code array itself.
	 */
	public byte[] getCodeDebug() {
		byte[] cd=code;
		int dbgSize=0;
		int dscSize=0;
		if (code==null || code.length==0)
			throw new JCException(-7, null, "No package code.");
		
		if (allComponents[10]!=null) dscSize = allComponents[10].length;
		if (allComponents[11]!=null) dbgSize = allComponents[11].length;
		
		if (dscSize + dbgSize != 0) {
			cd = new byte[code.length + dscSize + dbgSize];
			System.arraycopy(code, 0, cd, 0, code.length);
			
			if (dscSize > 0) System.arraycopy(allComponents[10], 0, cd, code.length, dscSize);
			if (dbgSize > 0) System.arraycopy(allComponents[11], 0, cd, code.length + dscSize, dbgSize);
		}
		
		return cd;
	}
	
	/**
	 * Static flag of JCShell; computeHash uses it to choose SHA-256 over SHA-1 on first use.
	 */
	private static boolean isJcop3() {
		return JCShell.isJCOP3;
	}
	
	/**
	 * Hashes an empty array only to trigger computeHash's one-time choice of hashAlgorithm,
	 * including its printed note; the digest is discarded.
	 */
	private static void initHashAlgorithm() {
		if (hashAlgorithm == null) computeHash(new byte[0]);
	}
	
	/**
	 * Replaces every non-overlapping match of search that starts at an even index and returns null
	 * when none did. "AB12AB" with AB replaced by CD gives "CD12CD"; "1AB2" has AB only at index 1
	 * and gives null. search must be non-empty, which the callers check.
	 */
	private static String replaceAligned(String hex, String search, String replace) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int at = hex.indexOf(search);
		while (at >= 0) {
			if (at % 2 == 0) {
				sb.append(hex, from, at).append(replace);
				from = at + search.length();
				at = hex.indexOf(search, from);
			} else {
				at = hex.indexOf(search, at + 1);
			}
		}
		return from == 0 ? null : sb.append(hex.substring(from)).toString();
	}
	
	/**
	 * Bit 0x8000 hashes code plus Descriptor and Debug. When a hash block was loaded and the
	 * algorithm is SHA-256 or SHA2, the stored block's encoding is returned instead of a hash of
	 * data.
	 */
	public byte[] getLoadFileDataHash (int dapFlag) {
		
		if (code == null || code.length == 0)
			throw new JCException(-7, null, "No data to be hashed.");
		// 0x8000 is DAP_DEBUG; generateDAP passes either that bit or 0.
		boolean isIncludeDebug = ((dapFlag&0x8000) != 0);
		
		byte[] data = isIncludeDebug ? getCodeDebug() : code ;
		
		if(numLFDHBlocks > 0 && cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) {
			initHashAlgorithm();
			if(hashAlgorithm.equalsIgnoreCase(HASH_SHA256) || hashAlgorithm.equalsIgnoreCase(HASH_SHA2))
				return cipheredCapMetaInfBlockArray[0].getEncoded();
			else
				return computeHash(data); 
		} else {
			return computeHash(data);
		}
	}
	
	/**
	 * Same as the flag variant without Debug: hashes code, or returns the stored hash block under
	 * SHA-256.
	 */
	public byte[] getLoadFileDataHash() {
		if (code == null || code.length == 0)
			throw new JCException(-7, null, "No data to be hashed.");
		if(numLFDHBlocks > 0 && cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) {
			initHashAlgorithm();
			if(hashAlgorithm.equalsIgnoreCase(HASH_SHA256) || hashAlgorithm.equalsIgnoreCase(HASH_SHA2)) {
				return cipheredCapMetaInfBlockArray[0].getEncoded();
			}
			else {
				byte[] tempCode = code;
				return computeHash(tempCode);
			}
		} else {
			return computeHash(code);
		}
	}
	
	/**
	 * Hashes the full load file from getLoadFile (DAP blocks, C4 header and code), with the same
	 * stored-block shortcut under SHA-256.
	 */
	public byte[] getLoadFileHash() {
		byte[] loadFile = getLoadFile();
		if(numLFDHBlocks > 0 && cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) {
			initHashAlgorithm();
			if(hashAlgorithm.equalsIgnoreCase(HASH_SHA256) || hashAlgorithm.equalsIgnoreCase(HASH_SHA2)) {
				return cipheredCapMetaInfBlockArray[0].getEncoded();
			}
			else {
				return computeHash(loadFile);
			}
		} else {
			return computeHash(loadFile);
		}
	}
	
	/**
	 * Prefixes code with getCodeHeader(false): any encoded DAP blocks, then tag C4 and the length.
	 * With no DAP block and 300 bytes of code the result starts C4 82 01 2C.
	 */
	public byte[] getLoadFile() {
		byte[] tmp = null;
		
		if (code == null || code.length == 0)
			throw new JCException(-7, null, "No load file data.");
		
		byte[] clfHead = getCodeHeader(false);
		
		tmp = new byte[clfHead.length + code.length];
		System.arraycopy(clfHead, 0, tmp, 0, clfHead.length);
		System.arraycopy(code, 0, tmp, clfHead.length, code.length);
		
		return tmp;
	}
	
	/*
	 * SHA-1 implementation
	 */
	static byte[] generateHash(byte[] input, int off, int len) {
		int blockSize = 64;
		byte[] data = new byte[blockSize];
		byte[] state = new byte[CryptoZ.SHA1_STATE_SIZE];
		
		CryptoZ.sha1Init(state, 0);
		
		int pos = 0;
		// SHA-1 through CryptoZ: full 64-byte blocks first, then one final call with the len % 64
		// remaining bytes, which is zero bytes when len is a multiple of 64.
		for (int i = 0; i < len/blockSize; i++) {
			System.arraycopy(input, off + pos, data, 0, blockSize); // copy message into cryptographic object
			CryptoZ.sha1(state, 0, data, 0, blockSize);
			pos += blockSize;
		}
		
		// remainder of last chunk
		System.arraycopy(input, off + pos, data, 0, len%blockSize);
		CryptoZ.sha1(state, 0, data, 0, len%blockSize);
		
		byte[] hash = new byte[20];
		// result is in the first 20 bytes of the full state
		System.arraycopy(state, 0, hash, 0, 20);
		
		return hash;
	}
	
	/**
	 * SHA-256 through the Bouncy Castle digest; null input is rejected with code -3.
	 */
	protected static byte[] generateSHA256Hash(byte[] data) {
		byte[] hashData = null;
		
		if(data == null) {
			throw new JCException(-3, null, "Input to generate hash is null or invalid.\n");
		}
		SHA256Digest sha256 = new SHA256Digest();
		hashData = new byte[sha256.getDigestSize()];
		sha256.update(data, 0, data.length);
		sha256.doFinal(hashData, 0);
		return hashData;
	}
	
	/**
	 * Builds the extradition data and signs it: ECDSA when pkKey has 64 hex characters, otherwise
	 * RSA with SHA-1 through sign. Signing failures become JCException -8.
	 */
	public static byte[] generateInstallExtraditionToken(byte[] sdAid, int isd, int lsd, byte[] appAid, int iapp, int lapp, byte[] sdId, int isdid, int lsdid, byte[] sdImageNo, int iimg, int limg,
			byte[] tokenId, int itok, int ltok, String pkKey) {
		
		byte[] arData = null;
		
		if (pkKey == null || sdAid == null || appAid == null )
			throw new JCException(-3, null, "Missing parameters.");
		
		arData = buildExtraditionData(sdAid, appAid, sdId, sdImageNo, tokenId);
		if(pkKey.length() == EC_PRIVKEY_LEN) 
			return signECDSA(arData, pkKey);
		else
			try {
				return sign(arData, pkKey, HASH_SHA1);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, e.getMessage());
		}	
	}
	
	/**
	 * Registry-update counterpart of the token generators; only the key is mandatory, since
	 * buildRegupdateData encodes absent fields as zero bytes.
	 */
	public static byte[] generateInstallRegupdateToken(byte[] icv, int iocv, int locv, byte[] apkgAid, int ipkg, int lpkg, byte[] ptlv, int iprot, int lprot,
			byte[] rptlv, int iapp, int lapp, String pkKey) {
		byte[] arData = null;
		if (pkKey == null)
			throw new JCException(-3, null, "Missing key parameter.");
		arData = buildRegupdateData(icv, apkgAid, ptlv, rptlv);
		if(pkKey.length() == EC_PRIVKEY_LEN) 
			return signECDSA(arData, pkKey);
		else
			try {
				return sign(arData, pkKey, HASH_SHA1);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, e.getMessage());
		}	
	}
	
	/**
	 * Layout: 10 00, length, length-prefixed Security Domain AID, 00, length-prefixed application
	 * AID, 00, then either a B6 template or a single 00. The length byte at index 2 is finally
	 * overwritten with ds - 3, so the precomputed size only matters until then.
	 */
	private static byte[] buildExtraditionData(byte[] sdAid, byte[] appAid, byte[] sdId, byte[] sdImageNo, byte[] tokenId) {
		byte[] data = new byte[300];
		
		if (sdId == null)      sdId      = new byte[0];
		if (sdImageNo == null) sdImageNo = new byte[0];
		if (tokenId == null)   tokenId   = new byte[0];
		
		int ds = 0;
		
		// tag - always 10 00 extradite
		data[ds++] = 0x10;
		data[ds++] = 0x00;
		
		int size = 0;
		
		// length
		size += (1 + sdAid.length + 1 + (1 + appAid.length) + 1);
		
		// Add the tlv tags
		if (sdId.length > 0 || sdImageNo.length > 0 || tokenId.length > 0) {
			// first add the 'tag' tlv object
			size += 2;
		}
		
		if (sdId.length > 0) {
			size += 2 + sdId.length;
		}
		if (sdImageNo.length > 0) {
			size += 2 + sdImageNo.length;
		}
		if (tokenId.length > 0) {
			size += 2 + tokenId.length;
		}
		
		data[ds++] = (byte) size;
		
		// first aid
		ds = copyData(data, ds, sdAid, 0, sdAid.length);
		
		data[ds++] = 0;
		
		// second aid
		ds = copyData(data, ds, appAid, 0, appAid.length);
		
		data[ds++] = 0;
		
		if (sdId.length > 0 || sdImageNo.length > 0 || tokenId.length > 0) {
		
			// B6 template whose length byte collects 2 + n per present item: an sdId of 2 bytes
			// and a tokenId of 1 byte give B6 07, then 42 02 and two bytes, then 93 01 and one
			// byte.
			data[ds++] = (byte) 0xB6;
			int idxTlvSize = ds;
			data[ds++] = 0; // Tag
			
			if (sdId.length > 0) {
				data[ds++] = 0x42;
				ds = copyData(data, ds, sdId, 0, sdId.length);
				data[idxTlvSize] += 2 + sdId.length;
			}
			
			if (sdImageNo.length > 0) {
				data[ds++] = 0x45;
				ds = copyData(data, ds, sdImageNo, 0, sdImageNo.length);
				data[idxTlvSize] += 2 + sdImageNo.length;
			}
			
			if (tokenId.length > 0) {
				data[ds++] = (byte) 0x93;
				ds = copyData(data, ds, tokenId, 0, tokenId.length);
				data[idxTlvSize] += 2 + tokenId.length;
			}
		
		} else {
			data[ds++] = 0; // Tag
		}
		
		// store the length
		data[2] = (byte) (ds - 3);
		
		byte[] retData = new byte[ds];
		System.arraycopy(data, 0, retData, 0, ds);
		
		return retData;
	}

	/**
	 * Layout: 40 00, length, ICV (length-prefixed or 00), 00, package AID (length-prefixed or 00),
	 * privileges, parameters. Null or all-zero privileges become a single 00; null params become
	 * array {0}, written as 01 00. A non-null privileges array starting with 00 needs at least
	 * three bytes.
	 */
	private static byte[] buildRegupdateData(byte[] icv, byte[] apkgAid, byte[] privileges, byte[] params) {
		byte[] data = new byte[300];
		int ds = 0;
		int l1 = 0, l2 = 0, l3 = 0;
		// tag - always 40 00
		// Registry update
		data[ds++] = 0x40;
		data[ds++] = 0x00;
		int size = 0;
		// length
		if (icv != null) {
			l1 = icv.length;
		}
		if (apkgAid != null) {
			l2 = apkgAid.length;
		}
		size += (1 + l1 + 1 + (1 + l2) + 1);
		if (privileges == null) {
			privileges = new byte[1];
			privileges[0] = 0;
		} else if (privileges[0] == 0 && privileges[1] == 0 && privileges[2] == 0) {
			l3 = 0;
		} else {
			l3 = privileges.length;
		}
		size = size + (1 + l3);
		if (params == null) {
			params = new byte[1];
			params[0] = 0;
		} else {
			size = size + params.length;
		}
		data[ds++] = (byte) size;

		// first aid
		if (icv != null) {
			ds = copyData(data, ds, icv, 0, icv.length);
		} else {
			data[ds++] = 0;
		}
		data[ds++] = 0;
		// second aid
		if (apkgAid != null) {
			ds = copyData(data, ds, apkgAid, 0, apkgAid.length);
		} else {
			data[ds++] = 0;
		}
		// Privileges
		if (l3 == 0) {
			data[ds++] = 0;
		} else {
			ds = copyData(data, ds, privileges, 0, l3);
		}
		// Parameters
		if (params.length == 0) {
			data[ds++] = 0;
		}
		if (params.length > 0) {
			ds = copyData(data, ds, params, 0, params.length);
		}
		// store the length
		data[2] = (byte) (ds - 3);
		byte[] retData = new byte[ds];
		System.arraycopy(data, 0, retData, 0, ds);
		return retData;
	}
	
	/**
	 * Signs install data for one applet; a null instance AID defaults to the applet AID. install
	 * true encodes tag 04 00, false 0C 00.
	 */
	public static byte[] generateInstallToken(byte[] pkgAid, int ipkg, int lpkg, byte[] app, int iapp, int lapp, byte[] aid, int iaid, int laid,
			byte[] privileges, byte[] parameters, int ipar, int lpar, String pkKey, boolean install) {
		
		byte[] arData = null;
		
		if ((pkKey == null) || (pkgAid == null) || (app == null))
			throw new JCException(-3, null, "Missing parameters.");
		
		if( aid == null) {
			aid = app;
		}
		arData = buildInstallData(pkgAid, app, aid, privileges, parameters, install);
		if(pkKey.length() == EC_PRIVKEY_LEN) 
			return signECDSA(arData, pkKey);
		else
			try {
				return sign(arData, pkKey, HASH_SHA1);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, e.getMessage());
		}		
	}
	
	/**
	 * Layout: tag, 00, length, then length-prefixed package AID, applet AID, instance AID,
	 * privileges and parameters. All-zero privileges (first three bytes) shrink to one byte,
	 * written 01 00; null parameters become C9 00, written 02 C9 00. AIDs of 7, 8 and 8 bytes with
	 * those defaults give length 7 + 8 + 8 + 1 + 2 + 5 = 31.
	 */
	private static byte[] buildInstallData(byte[] pkgAid, byte[] app, byte[] aid, byte[] privileges, byte[] parameters, boolean install) {
		byte[] data = new byte[300];
 		int ds = 0;
		int l4 = 0;
		if(privileges == null) {
			privileges = new byte[1];
			privileges[0] = 0;
		}
		// all-zero privileges are written as a single zero byte
		if(privileges.length >= 3 && privileges[0] == 0 && privileges[1] == 0 && privileges[2] == 0) 
			l4 = 1;
		else
			l4 = privileges.length;
		if(parameters == null) {
			parameters = new byte[2];
			parameters[0] = (byte) 0xC9;
			parameters[1] = 0; 
		}
		if(aid == null) {
			aid = app;
		}
		
		if (install)
			data[ds++] = 0x04;
		else	
			data[ds++] = 0x0C;
		
		data[ds++] = 0;
		data[ds++] = (byte) (pkgAid.length + app.length + aid.length + l4 + parameters.length + 5);
		
		
		ds = copyData(data, ds, pkgAid, 0, pkgAid.length);
		ds = copyData(data, ds, app, 0, app.length);			
		ds = copyData(data, ds, aid, 0, aid.length);
		ds = copyData(data, ds, privileges, 0, l4);
		ds = copyData(data, ds, parameters, 0, parameters.length);
		
		// store the length
		data[2] = (byte) (ds - 3);
		
		byte[] retData = new byte[ds];
		System.arraycopy(data, 0, retData, 0, ds);
		
		return retData;
	} 
	
	/**
	 * Delete tokens need the key and the package or application AID; the optional fields go into a
	 * B6 template.
	 */
	public static byte[] generateDeleteToken(byte[] aid, int iaid, int laid, byte[] rtsDSAid, int irsadsaid, int lrsadsaid, byte[] rtsDigSig, int irsadigsig, int lrsadigsig,
			byte[] rtsToken, int irstoken, int lrstoken, String pkKey) {
		
		byte[] arData = null;
		
		if (pkKey == null || aid == null)
			throw new JCException(-3, null, "Missing parameters.");
			
		arData = buildDeleteData(aid, rtsDSAid, rtsDigSig, rtsToken);
		if(pkKey.length() == EC_PRIVKEY_LEN) 
			return signECDSA(arData, pkKey);
		else
			try {
				return sign(arData, pkKey, HASH_SHA1);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, e.getMessage());
		}	
	}
	
	/**
	 * Layout: 00 00, length, 4F with the length-prefixed AID, then, when any optional field is
	 * present, a B6 template holding 42, 45 and 93 items. A 7-byte AID alone gives 00 00 09 4F 07
	 * followed by the AID.
	 */
	private static byte[] buildDeleteData(byte[] pkgAid, byte[] rtsdsaid, byte[] rtsdigSig, byte[] rtstokdata) {
		byte[] data = new byte[300];
		
		if (rtsdsaid == null)  rtsdsaid  = new byte[0];
		if (rtsdigSig == null) rtsdigSig = new byte[0];
		if (rtstokdata == null)	rtstokdata = new byte[0];
		
		int ds = 0;
		
		// tag - always 00 00 delete cap file/apps token
		data[ds++] = 0x00;
		data[ds++] = 0x00;
		
		int size = 0;
		
		// length
		size += (2 + pkgAid.length);
		if (rtsdsaid.length > 0 || rtsdigSig.length > 0 || rtstokdata.length > 0)
			size += 2; 
		if (rtsdsaid.length > 0)
			size += 2 + rtsdsaid.length; 
		if (rtsdigSig.length > 0)
			size += 2 + rtsdigSig.length; 
		if (rtstokdata.length > 0)
			size += 2 + rtstokdata.length; 
		
		data[ds++] = (byte) size;
		
		// package folder 
		data[ds++] = 0x4F;
		ds = copyData(data, ds, pkgAid, 0, pkgAid.length);
	
		if (rtsdsaid.length > 0 || rtsdigSig.length > 0 || rtstokdata.length > 0) {
		
			data[ds++] = (byte) 0xB6;
			int idxTlvSize = ds;
			data[ds++] = 0; // Tag
			
			if (rtsdsaid.length > 0) {
				data[ds++] = 0x42;
				ds = copyData(data, ds, rtsdsaid, 0, rtsdsaid.length);
				data[idxTlvSize] += 2 + rtsdsaid.length;
			}
			
			if (rtsdigSig.length > 0) {
				data[ds++] = 0x45;
				ds = copyData(data, ds, rtsdigSig, 0, rtsdigSig.length);
				data[idxTlvSize] += 2 + rtsdigSig.length;
			}
			
			if (rtstokdata.length > 0) {
				data[ds++] = (byte) 0x93;
				ds = copyData(data, ds, rtstokdata, 0, rtstokdata.length);
				data[idxTlvSize] += 2 + rtstokdata.length;
			}
		} 		
		// store the length
		data[2] = (byte) (ds - 3);
		
		byte[] retData = new byte[ds];
		System.arraycopy(data, 0, retData, 0, ds);
		
		return retData;
	}
	
	/**
	 * Writes src as a length byte plus its bytes and returns the next index; null writes a single
	 * 00. The length is cut to one byte, and the builders' 300-byte buffers must hold the result.
	 */
	static int copyData(byte[] data, int ds, byte[] src, int start, int len) { 
		if (src != null) {
			data[ds++] = (byte) len;
			System.arraycopy(src, start, data, ds, len);
			ds += len;
		} else {
			data[ds++] = 0;
		}
		
		return ds;
	}
		
	/**
	 * Load tokens bind this package's AID and getLoadFileDataHash(), so the hash algorithm is
	 * fixed on first use. A key string of 64 characters, or 66 starting with "00", is treated as
	 * an EC key.
	 */
	public byte[] generateLoadToken(byte[] app, int iapp, int lapp, byte[] privileges, int iprot, int lprot, String pkKey) {
		
		byte[] arData = null;
		if (pkKey == null)
			throw new JCException(-3, null, "Missing parameter.");
		arData = buildLoadData(pkgId, app, getLoadFileDataHash(), privileges);
		
		if (pkKey.length()==EC_PRIVKEY_LEN || (pkKey.startsWith("00") && (pkKey.length()==EC_PRIVKEY_LEN+2))) 
			return signECDSA(arData, pkKey);
		else
			try {
				return sign(arData, pkKey, HASH_SHA1);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, e.getMessage());
		}
	}
	
	/**
	 * Layout: 02 00, length, then length-prefixed package AID, applet AIDs, hash and parameters; a
	 * null applet or parameter array is written as 00. The + 4 counts the four length bytes.
	 */
	private static byte[] buildLoadData(byte[] pkgAid, byte[] app, byte[] dapHash, byte[] params) {
		byte[] data = new byte[300];
		int ds = 0;
		
		if (app  == null)  app  = new byte[0];
		if (params == null) params = new byte[0];
		
		// tag - always 02 00
		data[ds++] = 0x02;
		data[ds++] = 0x00;
		
		// length
		data[ds++] = (byte) (app.length + pkgAid.length + dapHash.length + params.length + 4);
		
		// Package aid
		ds = copyData(data, ds, pkgAid, 0, pkgAid.length);
		
		// Applet aids
		ds = copyData(data, ds, app, 0, app.length);
		
		// DAP hash
		ds = copyData(data, ds, dapHash, 0, dapHash.length);
		
		// Load parameters
		ds = copyData(data, ds, params, 0, params.length);

		// store the length
		data[2] = (byte) (ds - 3);
		
		byte[] retData = new byte[ds];
		System.arraycopy(data, 0, retData, 0, ds);
		
		return retData;
	}
	
	/**
	 * The low bits of dapFlag select the method: with an OPKey, 0 signs code and 1 signs the hash;
	 * with a hex key string, 2 signs code with RSA, 3 and 5 sign the hash with RSA and 4 signs it
	 * with ECDSA. Bit 0x8000 only affects the variants that hash.
	 */
	public byte[] generateDAP(Object pkKey, int dapFlag) {
		
		byte[] dap=null;
		
		if (isCipheredCap && dapFlag == DAP_DEBUG) {
			throw new JCException(-8, null, "Including DEBUG component in signature generation not applicable for ciphered file. ");
		}
		
		// Debug hashing is refused for ciphered files; the bit is then cleared so the checks below
		// see only the method value.
		int debugFlag = dapFlag & DAP_DEBUG;
		if (isCipheredCap && debugFlag != 0) {
			throw new JCException(-8, null, "Including DEBUG component in signature generation not applicable for ciphered file. ");
		}
		dapFlag = dapFlag & ~DAP_DEBUG;
		
		if (pkKey == null || code == null || code.length==0)
			throw new JCException(-7, null, "No code to be signed or no key.");
		
		if (isCipheredCap && dapFlag == DAP_DEBUG) {
			throw new JCException(-8, null, "Including DEBUG component in signature generation not applicable for ciphered file. ");
		}
		
		if (pkKey instanceof OPKey) {
			// OP based DAP
			if ((dapFlag != 0) && (dapFlag != 1)) {
				throw new JCException(-3, null,	"Invalid DAP generation algorithm.");
			} 
			if(dapFlag == 0){
				// generate DAP from code directly
				dap = SecurityDomain.generateReceipt(code, 0, code.length, (OPKey) pkKey);
			} else {
				// generate hash and then DAP
				byte[] hash = getLoadFileDataHash(debugFlag);
				// Only the first 20 bytes of the hash are signed, so a SHA-256 hash is cut to 20
				// bytes here.
				dap = SecurityDomain.generateReceipt(hash, 0, 20, (OPKey) pkKey);
			}
		} else if (dapFlag == 4) {
			// In the ECDSA and RSA branches pkKey must be a hex String; the cast fails for other
			// types.
			dap = signECDSA(getLoadFileDataHash(debugFlag), (String)pkKey);
		} else if (dapFlag == 5) {			
			
			byte[] pky = null;
			byte[] hash = getLoadFileDataHash(debugFlag);
			pky = Util.hexStringToByteArray((String)pkKey);
			
			try {				
				 dap = cryptoHelper.rsaSignLengthPrefixed(hash, pky, HASH_SHA1);				
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, e.getMessage());
			}
		}
		else {			
			// private key only provided
			if ((dapFlag != 2) && (dapFlag != 3)) {
				throw new JCException(-3, null,	"Invalid DAP generation algorithm.");
			}
			
			byte[] pky = Util.hexStringToByteArray((String)pkKey);
			byte[] hash=null;
		
			try {
				
				if (dapFlag == 2) {
					// generate DAP from code directly
					dap = cryptoHelper.rsaSignLengthPrefixed(code, pky, HASH_SHA1);					
				} else {
					// generate hash and then DAP
					hash = getLoadFileDataHash(debugFlag);
					
					dap = cryptoHelper.rsaSignLengthPrefixed(hash, pky, HASH_SHA1);
				}
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, e.getMessage());
			}
		}
		
		return dap;
	}
	
	/**
	 * Defaults to method 0 for an OPKey and to 2 (RSA over code) otherwise.
	 */
	public byte[] generateDAP(Object pkKey) {

		if (pkKey == null)
			throw new JCException(-7, null,
					"No key.");
		
		return generateDAP(pkKey, (pkKey instanceof OPKey) ? 0 : 2);

	}
	
	/**
	 * Decodes the hex RSA key string and passes it with the named hash algorithm to CryptoHelper.
	 */
	static byte[] sign(byte[] data, String rsaKey, String hashAlgo) throws NXPCryptoException {
		byte[] pky = Util.hexStringToByteArray(rsaKey);
		return cryptoHelper.rsaSignLengthPrefixed(data, pky, hashAlgo);
	}
	
	/**
	 * The hex key is decoded and passed to ECCCrypto.genSign; any failure becomes JCException -8
	 * with its message.
	 */
	static byte[] signECDSA(byte[] data, String eckey) {
		ECCCrypto ec = new ECCCrypto();
		byte[] dap = null;
		try {
			dap = ec.genSign(Util.hexStringToByteArray(eckey), data);
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		} 
		return dap;
	}
	
	/**
	 * Generates the signature and stores it as a DAP block; the debug bit is cleared from the
	 * stored flag, so appendDapBlock compares methods only.
	 */
	public void signCapFile(byte[] pkgId, Object pkKey, String metaInfFileName, int dapFlag) {
		
		byte[] dap = generateDAP(pkKey, dapFlag);
		
		appendDapBlock(pkgId, dap, metaInfFileName, dapFlag&~DAP_DEBUG, pkKey);
	}
	
	public void signCapFile(byte[] pkgId, Object pkKey, String metaInfFileName) {
		int flag = (pkKey instanceof OPKey) ? 0 : 2;
		signCapFile(pkgId, pkKey, metaInfFileName, flag);
		
	}
	
	public void signCapFile(byte[] pkgId, Object pkKey) {
		int flag = (pkKey instanceof OPKey) ? 0 : 2;
		signCapFile(pkgId, pkKey, null, flag);
	}	
	
	/**
	 * Signs and appends a load token, then rewrites the archive, optionally to metaInfFileName.
	 * This variant stores getLoadFileDataHash() in the token; the variant without a file name
	 * stores getLoadFileHash(), which also covers the DAP blocks and C4 header. Both sign over
	 * getLoadFileDataHash().
	 */
	public void loadAuthorize(byte[] applet, byte[] params, String pkKey, String metaInfFileName) {
		
		if (numLoadTokens==MAX_LOAD_TOKENS) 
			throw new JCException(-8, null, "No more Load Tokens allowed.");
		
		int appLen = (applet==null?0:applet.length);
		int paramLen = (params==null?0:params.length);
		
		byte[] signature = generateLoadToken(applet, 0, appLen, params, 0, paramLen, pkKey);
		
		loadTokens[numLoadTokens++] = new LoadToken(signature, getLoadFileDataHash(), applet, params, pkgId, pkKey);
		
		writeMetaInf(metaInfFileName);
	}
	
	public void loadAuthorize(byte[] applet, byte[] params, String pkKey) {
		
		if (numLoadTokens==MAX_LOAD_TOKENS) 
			throw new JCException(-8, null, "No more Load Tokens allowed.");
		
		int appLen = (applet==null?0:applet.length);
		int paramLen = (params==null?0:params.length);
		
		byte[] signature = generateLoadToken(applet, 0, appLen, params, 0, paramLen, pkKey);
		
		loadTokens[numLoadTokens++] = new LoadToken(signature, getLoadFileHash(), applet, params, pkgId, pkKey);
		writeMetaInf(null);
	}
	
	/**
	 * applet must be non-null; aid may be null and then defaults to applet inside
	 * generateInstallToken. install false produces the 0C token variant.
	 */
	public void installAuthorize(byte[] applet, byte[] aid, byte[] privileges, byte[] params, String pkKey, String metaInfFileName, boolean install) {
		
		if (numInstallTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		
		int appLen = (aid==null?0:aid.length);
		int paramLen = (params==null?0:params.length);
		
		byte[] signature = generateInstallToken(pkgId, 0, pkgId.length, applet, 0, applet.length, aid, 0, appLen, privileges, params, 0, paramLen, pkKey, install);
		
		installTokens[numInstallTokens++] = new InstallToken(signature, pkgId, applet, aid, params, privileges, pkKey);
		
		writeMetaInf(metaInfFileName);
	}
	
	/**
	 * sdAid and appAid must be non-null; extradite tokens share the install token slots and
	 * counter.
	 */
	public void extraditeAuthorize(byte[] sdAid, byte[] appAid, byte[] sdId, byte[] sdImageNo, byte[] tokenId, String pkKey, String metaInfFileName) {
		
		if(numInstallTokens == MAX_TOKENS) 
			throw new JCException(-8, null, "No more Install Tokens for extradite command allowed.");
		
		byte[] signature = generateInstallExtraditionToken(sdAid, 0, sdAid.length, appAid, 0, appAid.length, sdId, 0, sdId != null ? sdId.length : 0,
				sdImageNo, 0, sdImageNo != null ? sdImageNo.length : 0, tokenId, 0, tokenId != null ? tokenId.length : 0, pkKey);
		
		installTokens[numInstallTokens++] = new ExtraditeToken(signature, appAid, sdAid, sdId, sdImageNo, tokenId, pkKey);		
		
		writeMetaInf(metaInfFileName);
	}
	
	/**
	 * Registry-update tokens also take an install token slot; every argument but the key may be
	 * null.
	 */
	public void regupdateAuthorize(byte[] icv, byte[] applet, byte[] privileges, byte[] params, String pkKey, String metaInfFileName) {
		
		if(numInstallTokens == MAX_TOKENS) 
			throw new JCException(-8, null, "No more Install Tokens for registry update command allowed.");
		
		int privilegesLen = privileges != null ? privileges.length : 0;
		int paramsLen = params != null ? params.length : 0;
			
		byte[] signature = generateInstallRegupdateToken(icv, 0, icv != null ? icv.length : 0, applet, 0, applet != null ? applet.length : 0, privileges, 0, privilegesLen, params, 0, paramsLen, pkKey);
		
		installTokens[numInstallTokens++] = new RegistryupdateToken(signature, applet, icv, privileges, params, pkKey);
		
		writeMetaInf(metaInfFileName);
	}

	public void installAuthorize(byte[] applet, byte[] aid, byte[] privileges, byte[] params, String pkKey) {
		
		if (numInstallTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		
		int appLen = (aid==null?0:aid.length);
		int paramLen = (params==null?0:params.length);
		
		byte[] signature = generateInstallToken(pkgId, 0, pkgId.length, applet, 0, applet.length, aid, 0, appLen, privileges, params, 0, paramLen, pkKey, true);
		
		installTokens[numInstallTokens++] = new InstallToken(signature, pkgId, applet, aid, params, privileges, pkKey);
		writeMetaInf(null);
	}
	
	/**
	 * pkgAid must be non-null; the three optional fields go into the B6 template when present.
	 */
	public void deleteAuthorize(byte[] pkgAid, byte[] rsaSDAid, byte[] rsaDigSig, byte[] rsaTokData, String pkKey, String metaInfFileName) {
		
		if (numDeleteTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Delete Tokens allowed.");
		
		int appLen = (rsaSDAid != null ? rsaSDAid.length : 0);
		int paramLen = (rsaDigSig != null ? rsaDigSig.length : 0);
		int tokenLen = (rsaTokData != null ? rsaTokData.length : 0);
		
		byte[] signature = generateDeleteToken(pkgAid, 0, pkgAid.length, rsaSDAid, 0, appLen, rsaDigSig, 0, paramLen, rsaTokData, 0, tokenLen, pkKey);
		
		deleteTokens[numDeleteTokens++] = new DeleteToken(signature, pkgAid, rsaSDAid, rsaDigSig, rsaTokData, pkKey);
		
		writeMetaInf(metaInfFileName);
	}
	
	public void deleteAuthorize(byte[] pkgAid, byte[] rsaSDAid, byte[] rsaDigSig, byte[] rsaTokData, String pkKey) {
		
		if (numDeleteTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Delete Tokens allowed.");
		
		int appLen = (rsaSDAid != null ? rsaSDAid.length : 0);
		int paramLen = (rsaDigSig != null ? rsaDigSig.length : 0);
		int tokenLen = (rsaTokData != null ? rsaTokData.length : 0);
		
		byte[] signature = generateDeleteToken(pkgAid, 0, pkgAid.length, rsaSDAid, 0, appLen, rsaDigSig, 0, paramLen, rsaTokData, 0, tokenLen, pkKey);
		
		deleteTokens[numDeleteTokens++] = new DeleteToken(signature, pkgAid, rsaSDAid, rsaDigSig, rsaTokData, pkKey);
		
		writeMetaInf(null);
	}
	
	/**
	 * Stores a signature made elsewhere. This variant records getLoadFileDataHash(), the variant
	 * without a file name getLoadFileHash(); the signer key is recorded as null.
	 */
	public void appendLoadToken(byte[] signature, byte[] aid, byte[] sd, String metaInfFileName) {
		
		if (numLoadTokens==MAX_LOAD_TOKENS) 
			throw new JCException(-8, null, "No more Load Tokens allowed.");
		
		loadTokens[numLoadTokens++] = new LoadToken(signature, getLoadFileDataHash(), aid, sd, pkgId, null);
		
		writeMetaInf(metaInfFileName);
	}
	
	public void appendLoadToken(byte[] signature, byte[] aid, byte[] sd) {
		
		if (numLoadTokens==MAX_LOAD_TOKENS) 
			throw new JCException(-8, null, "No more Load Tokens allowed.");
		
		loadTokens[numLoadTokens++] = new LoadToken(signature, getLoadFileHash(), aid, sd, pkgId, null);
		
		writeMetaInf(null);
	}
	
	/**
	 * Stores an install token signed elsewhere for this package; the signer key is recorded as
	 * null.
	 */
	public void appendInstallToken(byte[] signature, byte[] applet, byte[] aid, byte[] priv, byte[] params, String metaInfFileName) {
		
		if (numInstallTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		
		installTokens[numInstallTokens++] = new InstallToken(signature, pkgId, applet, aid, params,  priv, null);
		
		writeMetaInf(metaInfFileName);
	}
	
	public void appendExtraditeToken(byte[] signature, byte[] sdAid, byte[] appAid, byte[] sdId, byte[] sdImageNo, byte[] tokenId, String metaInfFileName) {
		
		if (numInstallTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		
		installTokens[numInstallTokens++] = new ExtraditeToken(signature, appAid, sdAid, sdId, sdImageNo, tokenId, null);
		
		writeMetaInf(metaInfFileName);
	}
	
	public void appendInstallToken(byte[] signature, byte[] applet, byte[] aid, byte[] priv, byte[] params) {
		
		if (numInstallTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		
		installTokens[numInstallTokens++] = new InstallToken(signature, pkgId, applet, aid, params,  priv, null);
		
		writeMetaInf(null);
	}
	
	public void appendDeleteToken(byte[] signature, byte[] aid, byte[] sd, byte[] digsign, byte[] params, String metaInfFileName) {
		
		if (numDeleteTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Delete Tokens allowed.");
		
		deleteTokens[numDeleteTokens++] = new DeleteToken(signature, aid, sd, digsign, params, null);
		
		writeMetaInf(metaInfFileName);
	}
	
	public void appendRegistryUpdateToken(byte[] signature, byte[] appl, byte[] priv, byte[] icv, byte[] params, String metaInfFileName) {

		if (numInstallTokens == MAX_TOKENS)
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		
		installTokens[numInstallTokens++] = new RegistryupdateToken(signature, appl, icv, priv, params, null);

		writeMetaInf(metaInfFileName);
	}
	
	public void appendDeleteToken(byte[] signature, byte[] aid, byte[] sd, byte[] digsign, byte[] params) {
		
		if (numDeleteTokens==MAX_TOKENS) 
			throw new JCException(-8, null, "No more Delete Tokens allowed.");
		
		deleteTokens[numDeleteTokens++] = new DeleteToken(signature, aid, sd, digsign, params, null);
		
		writeMetaInf(null);
	}
	
	/**
	 * Only the counters are reset; writeMetaInf then drops every meta-inf entry with this
	 * package's prefix and writes none back, except the hash block, whose count numLFDHBlocks is
	 * kept.
	 */
	public void clearMetaInf() {
		
		numDapBlocks=0;
		numLoadTokens=0;
		numInstallTokens=0;
		numDeleteTokens=0;
		
		writeMetaInf(null);
	}
	
	/**
	 * Rewrites the archive: copies every entry whose name does not contain "meta-inf/<dashed
	 * pkgPath>", then writes the current DAP blocks, tokens and hash block under that prefix,
	 * uncompressed. Output goes to fileName minus its last character ("app.cap" gives "app.ca")
	 * and then replaces fileName, or goes to saveToFile, which becomes the new fileName.
	 */
	void writeMetaInf(String saveToFile) 
	{
		ZipFile cf = null;
		ZipOutputStream out = null;
		InputStream in = null;
		String tmpName = fileName.substring(0, fileName.length() - 1);
		
		String metaPrefix = "meta-inf/" + pkgPath.replace('/', '-');
		File destFile = null;
		
		if ((saveToFile != null) && (saveToFile.length() != 0)) {
			// Saving to the same name is treated as an in-place rewrite through the temporary
			// file, since the source zip is still open for reading.
			if (fileName.equals(saveToFile)) { 
				// overwrite file
				saveToFile = null; 
			} else {
				// new file
				tmpName = saveToFile;
			}
		}
		
		try { 
			cf = new ZipFile(fileName);
			destFile = new File(tmpName);
			out = new ZipOutputStream(new FileOutputStream(destFile));
			out.setLevel(Deflater.NO_COMPRESSION);
		} catch (Exception e) {
			try {
				if (cf != null) {
					cf.close();
				}
			} catch (Exception e2) {}
			throw new JCException(-8, null, "Opening CAP file failed: " + e.toString());
		}
		
		try {
			byte[] buf = new byte[4096];
			// Compress the files
			int len;
			Enumeration entries = cf.entries();
			
			while (entries.hasMoreElements()) {
				// Old meta-inf entries of this package are skipped here, so only the in-memory
				// blocks written below survive the rewrite.
				ZipEntry entry1 = (ZipEntry) entries.nextElement();
				// Add ZIP entry to output stream.
				if ((entry1.getName().indexOf(metaPrefix) < 0)) {
					in = cf.getInputStream(entry1);
					out.putNextEntry(new ZipEntry(entry1.getName()));
					// Transfer bytes from the file to the ZIP file
					while ((len = in.read(buf, 0, 1024)) != -1) {
						out.write(buf, 0, len);
					}
					// Complete the entry
					out.closeEntry();
					closeFileInputStream(in);
				}
			} // entries.hasMoreElements()
			
			String metaInfFileName = "";
			
			// write all dap blocks
			metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + "dap1";
			// putNextEntry closes the previous entry, so the meta-inf entries need no closeEntry
			// call.
			for (int i = 0; i < numDapBlocks; i++) {
				metaInfFileName = metaInfFileName.substring(0, metaInfFileName.length() - 1) + (i + 1);
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = dapBlocks[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			// write all load tokens
			metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + "lt1";
			for (int i = 0; i < numLoadTokens; i++) {
				metaInfFileName = metaInfFileName.substring(0, metaInfFileName.length() - 1) + (i + 1);
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = loadTokens[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			// write all install tokens (extradite and registry update tokens get their own prefix)
			String metaInfFileNameIT = "meta-inf/" + pkgPath.replace('/', '-') + "it1";
			
			// All three kinds share one numbering: if the third install slot holds an extradite
			// token it is written as "...et3", which is why loadCode probes every number.
			for (int i = 0; i < numInstallTokens; i++) {
				
				metaInfFileName = metaInfFileNameIT.substring(0, metaInfFileNameIT.length() - 1) + (i + 1);
				if (installTokens[i].getTokenInfo().equals(EXTRADITE_TOKEN_TYPE)) {
					metaInfFileName = metaInfFileNameIT.substring(0, metaInfFileNameIT.length() - 3) + "et" + (i + 1);		
				} else if (installTokens[i].getTokenInfo().equals(REGISTRY_UPDATE_TOKEN_TYPE)) {
					metaInfFileName = metaInfFileNameIT.substring(0, metaInfFileNameIT.length() - 3) + "rt" + (i + 1);
				}				
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = installTokens[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			// write all delete tokens
			metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + "dt1";
			for (int i = 0; i < numDeleteTokens; i++) {
				metaInfFileName = metaInfFileName.substring(0, metaInfFileName.length() - 1) + (i + 1);
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = deleteTokens[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			//Write LoadFileDataBlockHash (LFDBH)
			for (int i = 0; i < numLFDHBlocks; i++) {
				// Written under the name spelling found at load time, followed by the ICV and
				// Security Domain AID entries when present.
				metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + LFDBH_NAME_SUFFIX + '-' + lfdbHashAlgorithm;

				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				//Write load file data hash
				if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) { 
					byte[] data = cipheredCapMetaInfBlockArray[i].getCapInfo();			                             
					out.write(data, 0, data.length);					
				}
				
				//Write ICV into .jar
				if(isIcvPresent) {
					metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + CLFDB_ICV_SUFFIX;
					metaInfEntry = new ZipEntry(metaInfFileName);
					out.putNextEntry(metaInfEntry);
					if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) { 
						byte[] icv = cipheredCapMetaInfBlockArray[i].getIcv();
						out.write(icv, 0, icv.length);
					}	
				}
				
				//Write CLSD -AID into .jar				
				if(isClSdAidPresent) {
					metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + CLSD_AID_SUFFIX;
					metaInfEntry = new ZipEntry(metaInfFileName);
					out.putNextEntry(metaInfEntry);
					if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0 && cipheredCapMetaInfBlockArray[i].getClSdAid() != null) { 
						byte[] aid = cipheredCapMetaInfBlockArray[i].getClSdAid();			                             
						out.write(aid, 0, aid.length);						
					}
				}
			}
			
		}catch (Exception e) {
			
			try {
				if(cf != null) {
					cf.close();
				}
			} catch (Exception e2) {
				
			}
			try {
				if(out != null) {
					out.close();
				}
			} catch (Exception e2) {
				
			}
			
			throw new JCException(-8, null, "Writing CAP file failed: " + e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		
		try {
			if(cf != null) {
				cf.close();				
			}
		} catch(Exception e) {}
		
		try {				
			if(out != null) {
				out.close();
			}
		} catch(Exception e) {}
		
		// In-place mode: the original is deleted and the temporary file is renamed to its name.
		if ((saveToFile == null) || (saveToFile.length() == 0)) {
			new File(fileName).delete();
			destFile.renameTo(new File(fileName));
		} else {
			fileName = saveToFile;
		}
	}
 
	
	/**
	 * Writes the ciphered form: only this package's Header.cap, a clfdb entry holding
	 * cipheredCode, and the meta-inf blocks. All other components are left out, so
	 * validateCipheredCapFile recognizes the result as ciphered. The target file is chosen as in
	 * writeMetaInf.
	 */
	public void writeCipheredCapFile(String saveToFile) 
	{
		ZipFile cf = null;
		ZipOutputStream out = null;
		String tmpName = fileName.substring(0, fileName.length() - 1);
		
		File destFile = null;
		
		if ((saveToFile != null) && (!saveToFile.trim().isEmpty())) {
			if (fileName.equals(saveToFile)) { 
				// overwrite file
				saveToFile = null; 
			} else {
				// new file
				tmpName = saveToFile;
			}
		}
		
		try { 
			cf = new ZipFile(fileName);
			destFile = new File(tmpName);
			out = new ZipOutputStream(new FileOutputStream(destFile));
			out.setLevel(Deflater.NO_COMPRESSION);
		}catch(Exception e) {
			try {
				if (cf != null) {
					cf.close();
				}
			} catch (Exception e2) {}
			throw new JCException(-8, null, "Opening CAP file failed: " + e.toString());
		}
					
		InputStream in = null;
		byte[] buf = new byte[4096];
		boolean written = false;
		try {			
			// Compress the files			
			int len;			
			Enumeration entries = cf.entries();
			
			//---header cap file component
			while (entries.hasMoreElements()) {
				ZipEntry ciphcap_entry = (ZipEntry) entries.nextElement();
				// Header is matched case-insensitively against pkgPath + Header.cap; no other
				// component is copied.
				if (ciphcap_entry.getName().equalsIgnoreCase(pkgPath + "" + HEADER_FILE_NAME)) {
					in = cf.getInputStream(ciphcap_entry);
					out.putNextEntry(new ZipEntry(ciphcap_entry.getName()));
					// Transfer bytes from the file to the ZIP file
					while ((len = in.read(buf, 0, 1024)) != -1) {
						out.write(buf, 0, len);
					}
					// Complete the entry
					out.closeEntry();
					closeFileInputStream(in);
				}
			} // entries.hasMoreElements()
			// The clfdb entry name follows the same pattern that loadCode and
			// validateCipheredCapFile look for.
			String ciph_entryname = pkgPath + pkgPath.replace('/', '-') + CLFDB_NAME_SUFFIX
					+ '-' + AES128_NAME + '-' + CBC_NAME;			
			
			out.putNextEntry(new ZipEntry(ciph_entryname));
			out.write(cipheredCode, 0, cipheredCode.length);
			out.closeEntry();
			
			String metaInfFileName = "";
			
			// write all dap blocks
			metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + "dap1";
			for (int i = 0; i < numDapBlocks; i++) {
				metaInfFileName = metaInfFileName.substring(0, metaInfFileName.length() - 1) + (i + 1);
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = dapBlocks[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			// write all load tokens
			metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + "lt1";
			for (int i = 0; i < numLoadTokens; i++) {
				metaInfFileName = metaInfFileName.substring(0, metaInfFileName.length() - 1) + (i + 1);
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = loadTokens[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			// write all install tokens (extradite and registry update tokens get their own prefix)
			String metaInfFileNameIT = "meta-inf/" + pkgPath.replace('/', '-') + "it1";
			
			for (int i = 0; i < numInstallTokens; i++) {
				
				metaInfFileName = metaInfFileNameIT.substring(0, metaInfFileName.length() - 1) + (i + 1);
				if (installTokens[i].getTokenInfo().equals(EXTRADITE_TOKEN_TYPE)) {
					metaInfFileName = metaInfFileNameIT.substring(0, metaInfFileName.length() - 3) + "et" + (i + 1);		
				} else if (installTokens[i].getTokenInfo().equals(REGISTRY_UPDATE_TOKEN_TYPE)) {
					metaInfFileName = metaInfFileNameIT.substring(0, metaInfFileName.length() - 3) + "rt" + (i + 1);
				}				
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = installTokens[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			// write all delete tokens
			metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + "dt1";
			for (int i = 0; i < numDeleteTokens; i++) {
				metaInfFileName = metaInfFileName.substring(0, metaInfFileName.length() - 1) + (i + 1);
				
				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				byte[] data = deleteTokens[i].getCapInfo();
				
				// Transfer bytes from the file to the ZIP file
				out.write(data, 0, data.length);
			}
			
			//Write LoadFileDataBlockHash (LFDBH)
			for (int i = 0; i < numLFDHBlocks; i++) {
				metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + LFDBH_NAME_SUFFIX + '-' + lfdbHashAlgorithm;

				ZipEntry metaInfEntry = new ZipEntry(metaInfFileName);
				out.putNextEntry(metaInfEntry);
				
				//Write load file data hash
				if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) { 
					byte[] data = cipheredCapMetaInfBlockArray[i].getCapInfo();			                             
					out.write(data, 0, data.length);					
				}
				
				//Write ICV into .jar
				if(isIcvPresent) {
					metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + CLFDB_ICV_SUFFIX;
					metaInfEntry = new ZipEntry(metaInfFileName);
					out.putNextEntry(metaInfEntry);
					if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0) { 
						byte[] icv = cipheredCapMetaInfBlockArray[i].getIcv();
						out.write(icv, 0, icv.length);
					}	
				}
				
				//Write CLSD -AID into .jar				
				if(isClSdAidPresent) {
					metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + CLSD_AID_SUFFIX;
					metaInfEntry = new ZipEntry(metaInfFileName);
					out.putNextEntry(metaInfEntry);
					if(cipheredCapMetaInfBlockArray != null && cipheredCapMetaInfBlockArray.length > 0 && cipheredCapMetaInfBlockArray[i].getClSdAid() != null) { 
						byte[] aid = cipheredCapMetaInfBlockArray[i].getClSdAid();			                             
						out.write(aid, 0, aid.length);						
					}
				}
			}
			
			// Marks success; the finally block replaces the original only when this was reached,
			// and in in-place mode removes the temporary file otherwise.
			written = true;
		}catch (IOException e) {
			throw new JCException(-8, null, "Opening or Writing CAP file failed: " + e.toString());
		}finally{
			try {				
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (cf != null) {
					cf.close();
				}
			} catch (IOException e) {
				written = false;
				throw new JCException(-8, null, "Closing CAP file failed: " + e.toString());
			} finally{
				if (!written) {
					if ((saveToFile == null) || (saveToFile.length() == 0)) destFile.delete();
				} else if ((saveToFile == null) || (saveToFile.length() == 0)) {
					new File(fileName).delete();
					destFile.renameTo(new File(fileName));
				} else {
					fileName = saveToFile;
				}
			}
		}		
	 }
	
	/**
	 * Copies every entry, replacing searchString in the hex text of the first entry whose name
	 * contains searchComponent under searchPkg; String.replace changes every occurrence in that
	 * entry. The result replaces the original, or is kept under saveToFile, only if package,
	 * component and string were all found; otherwise the output is deleted and verifyReplacement
	 * throws.
	 */
	public void writePatchedCapFile(String saveToFile, String searchString, String replaceString, String searchComponent, String searchPkg) throws JCException
	{
		ZipFile cf = null;
		ZipOutputStream out = null;
		InputStream in=null;
		String tmpName = fileName.substring(0, fileName.length() - 1);

		
		if(!searchPkg.equals("") && searchPkg.contains("."))
		{	
			// "com.x" becomes the prefix "com/x/javacard"; an empty searchPkg matches every entry.
			searchPkg = searchPkg.replaceAll("\\.", "\\/") + "/javacard";
		}
		
		File destFile = null;
		
		if ((saveToFile != null) && (!saveToFile.trim().isEmpty())) {
			if (fileName.equals(saveToFile)) { 
				// overwrite file
				saveToFile = null; 
			} else {
				// new file
				tmpName = saveToFile;
			}
		}
		
		try { 
			cf = new ZipFile(fileName);
			destFile = new File(tmpName);
			out = new ZipOutputStream(new FileOutputStream(destFile));
			out.setLevel(Deflater.NO_COMPRESSION);
		} catch (Exception e) {
			try {
				if (cf != null) {
					cf.close();
				}
			} catch (Exception e2) {}
			throw new JCException(-8, null, "Opening CAP file failed: " + e.toString());
		}
		
		try {
			int len;			
			Enumeration entries = cf.entries();
			
			while (entries.hasMoreElements()) {
				
				ZipEntry entry1 = (ZipEntry) entries.nextElement();
				
				in = cf.getInputStream(entry1);
				out.putNextEntry(new ZipEntry(entry1.getName()));
				// The buffer is sized from the entry's stored size, so the loop normally runs once
				// per entry with len equal to that size.
				byte[] data = new byte[(int)entry1.getSize()];
				
				while ((len = in.read(data)) != -1) 
				{
					if(searchPkg.equals("") || (entry1.getName().startsWith(searchPkg)))
					{
						if (entry1.getName().contains(searchComponent)) {
						
								String comp = Util.byteArrayToHexString(data);								
								if(!searchReplaced && comp.contains(searchString)) {			
										comp = comp.replace(searchString, replaceString);
										searchReplaced = true;								
								}							
								data = Util.hexStringToByteArray(comp);								
							componentFound = true;							
						}
						packageFound = true;
					}					
					out.write(data, 0, len);					
				}
				
				// Complete the entry
				out.closeEntry();
				closeFileInputStream(in);
			} // entries.hasMoreElements()
		} catch (IOException e) {
			throw new JCException(-8, null, "Opening or Writing CAP file failed: " + e.toString());
		} finally {
			try {				
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (cf != null) {
					cf.close();
				}
			}catch(IOException e) {
				throw new JCException(-8, null, "Closing CAP file failed: " + e.toString());
			} finally{
				
				if((packageFound && componentFound && searchReplaced)) { 			
					if ((saveToFile == null) || (saveToFile.length() == 0)) {
						new File(fileName).delete();
						destFile.renameTo(new File(fileName));
					} else {
						fileName = saveToFile;
					}
				} else {
					// tmpName is the output in both modes, so a failed search also deletes a file
					// written to saveToFile.
					new File(tmpName).delete();
					verifyReplacement(searchComponent);
				}									
			}
		}		
	 }
		
	/**
	 * Builds the prefix sent before the load-file data: encoded DAP blocks, then tag D4 (ciphered)
	 * or C4, then a BER length of code, or of code plus Descriptor and Debug when dapFlag is true.
	 * Up to 127 takes one byte, up to 255 81 nn, up to 65535 82 nn nn, larger 83 and three bytes:
	 * 300 gives 82 01 2C.
	 */
	public byte[] getCodeHeader(boolean dapFlag,boolean isCipherHeader) {
	 	
		int idx = 0;
		byte[] res;
		byte[] code_ =  dapFlag ? getCodeDebug() : code;
		
		boolean longFormat = false;
		int sizeBytes = 1;
		
		if (code_.length<=0x7F) {
			longFormat = false;
		} else if (code_.length<=0xFF) {
			longFormat = true;
			sizeBytes  = 1;
		} else if (code_.length<=0xFFFF) {
			longFormat = true;
			sizeBytes  = 2;
		} else {
			longFormat = true;
			sizeBytes  = 3;
		}
		
		byte[] dapBlocksInfo = getEncodedDapBlocks();
		int dapBlocksSize = (dapBlocksInfo==null?0:dapBlocksInfo.length);
		
		res = new byte[dapBlocksSize + (!longFormat ? 2 : 2+sizeBytes)];
		
		if (dapBlocksSize > 0) {
			System.arraycopy(dapBlocksInfo, 0, res, 0, dapBlocksSize);
		}
		
		// the tag follows the DAP blocks
		idx = dapBlocksSize;
		
		// Tag
		if (isCipherHeader)
		res[idx++] = (byte) 0xD4;
		else
			res[idx++] = (byte) 0xC4;
		
		// Size
		if (!longFormat) {
			res[idx++] = (byte) code_.length;
		} else {
			res[idx++] = (byte) (0x80 | sizeBytes);
			byte[] tmp = new byte[4];
			JCUtil.intToByteArray(tmp, 0, code_.length);
			System.arraycopy(tmp, 4-sizeBytes, res, idx, sizeBytes);
		}
		
		return res;
	}
	
	public byte[] getCodeHeaderICV() {
		return getCodeHeaderICV(null);
	}
	
	/**
	 * Only the tag D3 and the length of the ICV are returned, not the ICV itself; the 16-byte
	 * icvForLoad gives D3 10. Called with null, icvForLoad must be set.
	 */
	public byte[] getCodeHeaderICV(byte[] icv) {
    	
		int idx = 0;
		byte[] res = null;
		byte[] data = icv == null ? icvForLoad : icv; 
		
		boolean longFormat = false;
		int sizeBytes = 1;
		
		if (data.length<=0x7F) {
			longFormat = false;
		} else if (data.length<=0xFF) {
			longFormat = true;
			sizeBytes  = 1;
		} else if (data.length<=0xFFFF) {
			longFormat = true;
			sizeBytes  = 2;
		} else {
			longFormat = true;
			sizeBytes  = 3;
		}
		
		res = new byte[!longFormat ? 2 : 2+sizeBytes];
		
		// Tag
		res[idx++] = (byte) 0xD3;
		
		// Size
		if (!longFormat) {
			res[idx++] = (byte) data.length;
		} else {
			res[idx++] = (byte) (0x80 | sizeBytes);
			byte[] tmp = new byte[4];
			JCUtil.intToByteArray(tmp, 0, data.length);
			System.arraycopy(tmp, 4-sizeBytes, res, idx, sizeBytes);
		}
		
		return res;
   	}				
	
	public byte[] getCodeHeader(boolean dapFlag)  {
		return getCodeHeader(dapFlag, false);
	}
	
	/**
	 * Same encoding as getCodeHeader without DAP blocks or Debug, always over code.
	 */
	public byte[] getCodeHeaderWithoutDAP(boolean isCipherHeader) {
		int idx = 0;
		byte[] res;
		
		boolean longFormat = false;
		int sizeBytes = 1;
		
		if (code.length <= 0x7F) {
			longFormat = false;
		} else if (code.length <= 0xFF) {
			longFormat = true;
			sizeBytes  = 1;
		} else if (code.length <= 0xFFFF) {
			longFormat = true;
			sizeBytes  = 2;
		} else {
			longFormat = true;
			sizeBytes  = 3;
		}
		
		res = new byte[!longFormat ? 2 : 2+sizeBytes];
		
		// Tag 0xD4 -Cipher-load-file-data tag, 0xC4-Load-file-data tag.
		if(isCipherHeader)
		res[idx++] = (byte) 0xD4;
		else
			res[idx++] = (byte) 0xC4;
		
		// Size
		if (!longFormat) {
			res[idx++] = (byte) code.length;
		} else {
			res[idx++] = (byte) (0x80 | sizeBytes);
			byte[] tmp = new byte[4];
			JCUtil.intToByteArray(tmp, 0, code.length);
			System.arraycopy(tmp, 4-sizeBytes, res, idx, sizeBytes);
		}
		
		return res;
	}
	
	/**
	 * Like getCodeHeader, but the caller gives the length, so it can describe data of a size other
	 * than code.
	 */
	public byte[] getCodeHeaderCLFDB(boolean isCipherHeader, int len) {
		int idx = 0;
		byte[] res;
		
		boolean longFormat = false;
		int sizeBytes = 1;
		
		if (len <= 0x7F) {
			longFormat = false;
		} else if (len <= 0xFF) {
			longFormat = true;
			sizeBytes  = 1;
		} else if (len <= 0xFFFF) {
			longFormat = true;
			sizeBytes  = 2;
		} else {
			longFormat = true;
			sizeBytes  = 3;
		}
		
		byte[] dapBlocksInfo = getEncodedDapBlocks();
		int dapBlocksSize = (dapBlocksInfo==null?0:dapBlocksInfo.length);
		
		res = new byte[dapBlocksSize + (!longFormat ? 2 : 2+sizeBytes)];
		
		if (dapBlocksSize > 0) {
			System.arraycopy(dapBlocksInfo, 0, res, 0, dapBlocksSize);
		}
		
		// the tag follows the DAP blocks
		idx = dapBlocksSize;
		
		// Tag 0xD4 -Cipher-load-file-data tag, 0xC4-Load-file-data tag.
		if(isCipherHeader)
		res[idx++] = (byte) 0xD4;
		else
			res[idx++] = (byte) 0xC4;
		
		// Size
		if (!longFormat) {
			res[idx++] = (byte) len;
		} else {
			res[idx++] = (byte) (0x80 | sizeBytes);
			byte[] tmp = new byte[4];
			JCUtil.intToByteArray(tmp, 0, len);
			System.arraycopy(tmp, 4-sizeBytes, res, idx, sizeBytes);
		}
		
		return res;
	}
	
	
	/**
	 * Concatenates the encoded DAP blocks in slot order; null when none exist, which the header
	 * builders treat as zero length.
	 */
	public byte[] getEncodedDapBlocks() {
		
		if (numDapBlocks == 0)
			return null;
		
		int totLen = 0;
		
		for (int i = 0; i < numDapBlocks; i++) {
			byte[] dd = dapBlocks[i].getEncoded();
			totLen += dd.length;
		}
		
		byte[] encoded = new byte[totLen];
		int idx =0;       
		
		for (int i = 0; i < numDapBlocks; i++) {
			byte[] dd = dapBlocks[i].getEncoded();
			System.arraycopy(dd, 0, encoded, idx, dd.length);
			idx += dd.length;
		}
		
		return encoded;
	}
	
	
	/**
	 * All DAP blocks must use the same method. Adding a block resets numLoadTokens to zero, so the
	 * rewrite that follows drops every stored load token.
	 */
	public void appendDapBlock(byte[] pkgId, byte[] signature, String metaInfFileName, int dapFlag, Object pkKey) {
		
		if (numDapBlocks==MAX_DAP_BLOCKS) 
			throw new JCException(-8, null, "No more DAP blocks allowed.");
		
		DAPBlock newDap = new DAPBlock(pkgId, signature, pkKey, dapFlag);
		
		if (numDapBlocks>0) {
			if (dapBlocks[0].getDAPAlgorithm() != newDap.getDAPAlgorithm()) {
				throw new JCException(-3, null, "Mixing DAP generation algorithms not allowed.");
			}
		}
		dapBlocks[numDapBlocks++] = newDap;
		
		numLoadTokens=0;
		
		writeMetaInf(metaInfFileName);
	}
	
	/**
	 * An 8-byte signature is taken as method 0, any other length as method 2.
	 */
	public void appendDapBlock(byte[] pkgId, byte[] signature, String metaInfFileName) {
		if(signature == null) 
			throw new JCException(-3, null, "DAP signature required.");
		appendDapBlock(pkgId, signature, metaInfFileName, (signature.length == 8 ? 0 : 2), null);	
	}
	
	public void appendDapBlock(byte[] pkgId, byte[] signature) {
		if(signature == null) 
			throw new JCException(-3, null, "DAP signature required.");
		appendDapBlock(pkgId, signature, null, (signature.length == 8 ? 0 : 2), null);
	}
	
	/**
	 * Holds at most one block; the block stays in memory and reaches the archive at the next
	 * writeMetaInf or writeCipheredCapFile.
	 */
	public void appendLoadDataHashBlock(byte[] cipherCapMetaInfBlock, byte[] hashAlgorithm, int hashAlgoIndex, byte[] aesCbcIcv, byte[] clSdAid) {
		if (numLFDHBlocks == 1) 
			throw new JCException(-8, null, " Load-file-data-block hash binary file is already present.");
		
		CipherCapFileMetaInfBlock dataBlock = new CipherCapFileMetaInfBlock(cipherCapMetaInfBlock, hashAlgorithm, hashAlgoIndex, clSdAid, aesCbcIcv);
		
		if (numLFDHBlocks > 0 && cipheredCapMetaInfBlockArray != null) {
			if (cipheredCapMetaInfBlockArray[0].getHashAlgorithm() != dataBlock.getHashAlgorithm()) {
				throw new JCException(-3, null, "Mixing load file data hash generation algorithms not allowed.");
			}
		}
		
		if (cipheredCapMetaInfBlockArray != null) {
			cipheredCapMetaInfBlockArray[numLFDHBlocks++] = dataBlock;
		}
	}
	
	/**
	 * Builds a report; code must be loaded. For ciphered files the import, applet, size and hash
	 * sections are skipped, since parseHeader left those fields unset. The printed hashes use both
	 * SHA-256 and SHA-1, independent of hashAlgorithm.
	 */
	public String infoString () {
		if (code == null || code.length == 0)
			throw new JCException(-7, null, "Invalid state.");
		StringBuffer sb = new StringBuffer();
		sb.append("CAP file name       :     " + fileName + "\n");
		sb.append("CAP file version    :     "+((capVersion&0xF0)>>4)+"."+(capVersion&0xF)+"\n");
		sb.append("Java package name   :     " + pkg + "\n");
		
		if (capVersion == CAP_V22) sb.append("Internal pkg. name  :     " + pkgInternal + "\n");
		
		sb.append("CAP file components :\n");
		
		// available components
		for (int i = 0; i < allComponents.length; i++) {
			if (allComponents[i] != null) {
				sb.append("    " + componentFiles[i] + " (" + allComponents[i].length + " Bytes)\n");
			}
		}
		
		sb.append("Integer support     :     " + ((flags & INTEGER_SUPPORT_FLAG) != 0 ? "yes" : "no") + "\n");
		sb.append("Package version     :     " + (pkgVersion >> 8)+"."+(pkgVersion&0xff) + "\n");
		sb.append("Package AID         :     " + JCInfo.dataToString(pkgId) + "\n");				
		
		if(!isCipheredCap) {
			sb.append("Import AIDs         :" + (imports.length == 0 ? "     none\n" : "\n"));
			for (int i = 0; i < imports.length; i++) {
				// Import entries start with the two stored version bytes, so the AID is looked up
				// from index 2.
				String iname = JCInfo.INFO.findString("package.aid."+JCInfo.toHex(imports[i], 2, imports[i].length-2));
				sb.append("    " + JCInfo.dataToString(imports[i], 2, imports[i].length-2)
				+ (iname!=null ? " (" + iname + ")" : "")
				+ " version " + (imports[i][0] & 0xFF)+"."+(imports[i][1] & 0xFF) + "\n");
			}
			
			if (aids == null || aids.length == 0) {
				sb.append("Applet AIDs         :     none\n");
			} else {
				sb.append("Applet AIDs         :\n");
				for (int i=0; i < aids.length; i++) {
					sb.append("    " + JCInfo.dataToString(aids[i]) + "\n");
				}
			}
			
			sb.append("Code size to load   :     " + code.length + "  bytes\n");
			
			sb.append("Code size on card   :\n");
			sb.append("    pkgAID          :     " + s_pkgAID + "\n");
			sb.append("    applet AIDs     :     " + s_applets + "\n");
			sb.append("    classes         :     " + s_classes + "\n");
			sb.append("    methods         :     " + s_methods + "\n");
			sb.append("    statics         :     " + s_statics + "\n");
			sb.append("    exports         :     " + s_exports + "\n");
			sb.append("    -------------------------------------\n");
			sb.append("    overall         :     " + effCodeSize + "  bytes\n");
		
			// getLoadFile includes any DAP blocks, so the full-load-file hashes change when blocks
			// are added.
			byte[] cdeb = getCodeDebug();
			byte[] lf = getLoadFile();
			sb.append("SHA-256 (Load File data):  "+Util.byteArrayToHexString(generateSHA256Hash(code))+"\n");
			sb.append("SHA-256 (Load File dbg) :  "+Util.byteArrayToHexString(generateSHA256Hash(cdeb))+"\n");
			sb.append("SHA-256 (Load File)     :  "+Util.byteArrayToHexString(generateSHA256Hash(lf))  +"\n");
			sb.append("SHA-1 (Load File data):     "+Util.byteArrayToHexString(generateHash(code, 0, code.length))+"\n");
			sb.append("SHA-1 (Load File dbg) :     "+Util.byteArrayToHexString(generateHash(cdeb, 0, cdeb.length))+"\n");
			sb.append("SHA-1 (Load File)     :     "+Util.byteArrayToHexString(generateHash(lf, 0, lf.length))  +"\n");
		
		}
		
		if (numDapBlocks > 0) {
			sb.append("DAP block(s)        :\n");
			for (int i = 0; i < numDapBlocks; i++) {
				sb.append("    DAP block       :     "+(i+1)+"\n");
				sb.append("       AID             :     "+dapBlocks[i].getAIDString()+"\n");
				sb.append("       Signature       :     " +fSig(dapBlocks[i].getSignatureString(), 29, 32) + "\n");
				sb.append("       Algorithm       :     "+dapBlocks[i].getDAPAlgorithm(dapBlocks[i].getDAPAlgorithm())+"\n");
			}
		} else {
			sb.append("DAP block(s)        :     none\n");
		}
		
		if (numLoadTokens > 0) {
			sb.append("Load Token(s)       :\n");
			for (int i = 0; i < numLoadTokens; i++) {
				sb.append("    Load Token      :     "+(i+1)+"\n");
				sb.append("       Token           :     " + fSig(loadTokens[i].getSignatureString(), 29, 32) + "\n");
				sb.append("       DAP (hash)      :     "+loadTokens[i].getSHAString()+"\n");
				if (loadTokens[i].getSDAIDString() != null) {
					sb.append("       Security Domain :     "+loadTokens[i].getSDAIDString()+"\n");
				} else {
					sb.append("       Security Domain :     default (CardManager)\n");
				}
				if (loadTokens[i].getLoadParamsString() != null) {
					sb.append("       Load Param.     :     "+loadTokens[i].getLoadParamsString()+"\n");
				} else {
					sb.append("       Load Param.     :     none\n");
				}
				sb.append("       Package AID     :     "+loadTokens[i].getPkgAIDString()+"\n");
				if (loadTokens[i].getSigner() != null) {
					sb.append("       Authorized by   :     "+loadTokens[i].getSigner().toString()+"\n");
				}
			}
		} else {
			sb.append("Load Token(s)       :     none\n");
		}
		
		if (numInstallTokens > 0) {
			sb.append("Install Token(s)    :\n");
			for (int i = 0; i < numInstallTokens; i++) {
				if (installTokens[i].getTokenInfo().equals("Install")) {
					sb.append("    Install Token   :     "+(i+1)+"\n");
					sb.append("       Token           :     " + fSig(installTokens[i].getSignatureString(), 29, 32) + "\n");
					sb.append("       Package AID     :     "+installTokens[i].getPkgAIDString()+"\n");
					sb.append("       Applet AID      :     "+installTokens[i].getAppAIDString()+"\n");
					if (installTokens[i].getInstAIDString() != null) {
						sb.append("       Instance AID    :     "+installTokens[i].getInstAIDString()+"\n");
					} else {
						sb.append("       Instance AID    :     default (applet AID)\n");
					}
					if (installTokens[i].getInstParamsString() != null) {
						sb.append("       Install Param.  :     "+installTokens[i].getInstParamsString()+"\n");
					} else {
						sb.append("       Install Param.  :     none\n");
					}
					sb.append("       Privileges      :     "+installTokens[i].getPrivsString()+"\n");
					if (installTokens[i].getSigner() != null) {
						sb.append("       Authorized by   :     "+installTokens[i].getSigner().toString()+"\n");
					}
				}
				if (installTokens[i].getTokenInfo().equals("Extradite")) {
					ExtraditeToken extradite = (ExtraditeToken)installTokens[i];
					sb.append("    Extradite Token   :     "+(i+1)+"\n");
					sb.append("       Token           :     " + fSig(extradite.getSignatureString(), 29, 32) + "\n");
					sb.append("       Security Domain AID   :     "+extradite.getSdAIDString()+"\n");
					sb.append("       Load file AID         :     "+extradite.getAppAIDString()+"\n");
					if (extradite.getSecurityDomainId() != null) {
						sb.append("       Identification Number of the Security Domain with the Token Verification privilege    :     "+extradite.getSecurityDomainIdString()+"\n");
					} else {
						sb.append("       Identification Number of the Security Domain with the Token Verification privilege    :     none\n");
					}
					if (extradite.getSecurityDomainImgNo() != null) {
						sb.append("       Image number of the Security Domain with the Token Verification privilege    :     "+extradite.getSecurityDomainImgNoString()+"\n");
					} else {
						sb.append("       Image number of the Security Domain with the Token Verification privilege    :     none\n");
					}
					if (extradite.getTokenId() != null) {
						sb.append("       Token identifier/number (digital signature counter)    :     " + extradite.getTokenIdString() +"\n");
					} else {
						sb.append("       Token identifier/number (digital signature counter)    :     none\n");
					}
					if (extradite.getSigner() != null) {
							sb.append("       Authorized by   :     "+extradite.getSigner().toString()+"\n");
					}
				}
			}
		} else {
			sb.append("Install Token(s)    :     none\n");
		}
		
		if (numDeleteTokens > 0) {
			sb.append("Delete Token(s)    :\n");
			for (int i = 0; i < numDeleteTokens; i++) {
				sb.append("    Delete Token   :     "+(i+1)+"\n");
				sb.append("       Token           :     " + fSig(deleteTokens[i].getSignatureString(), 29, 32) + "\n");
				sb.append("       Package AID     :     "+deleteTokens[i].getPkgAIDString()+"\n");
				if(deleteTokens[i].getCRTDigSigString() != null) {
					sb.append("       Control Reference Template for Digital Signature      :     "+deleteTokens[i].getCRTDigSigString()+"\n");
				}
			}
		} else {
			sb.append("Delete Token(s)    :     none\n");
		}
		
		if (isCipheredCap && numLFDHBlocks > 0) {
			sb.append("Load File Data Block Hash :\n");
			for (int i = 0; i < numLFDHBlocks; i++) {
					sb.append(" Hash Algorithm      : " + CipherCapFileMetaInfBlock.readHashAlgo(cipheredCapMetaInfBlockArray[i].getHashAlgorithm()) + "\n");
					sb.append(" LFDBH               : " + Util.byteArrayToHexString(cipheredCapMetaInfBlockArray[i].getEncoded()) + "\n");
					if(cipheredCapMetaInfBlockArray[i].getIcv() != null && cipheredCapMetaInfBlockArray[i].getIcv().length > 0)
						sb.append(" ICV                 : " + Util.byteArrayToHexString(cipheredCapMetaInfBlockArray[i].getIcv()) + "\n");
					if(cipheredCapMetaInfBlockArray[i].getClSdAid() != null && cipheredCapMetaInfBlockArray[i].getClSdAid().length > 0)
						sb.append(" CLSD-AID            : " + Util.byteArrayToHexString(cipheredCapMetaInfBlockArray[i].getClSdAid()) + "\n");					
			}
		}
		
		return sb.toString();
	}
	
    /**
     * Big-endian unsigned 16-bit value at ofs.
     */
    private static int readUnsignedShort(byte[] data, int ofs) {
    	return (((data[ofs] << 8) | (data[ofs+1]&0xFF))&0xFFFF);
    }
    
    /**
     * Big-endian encoding of i into four bytes at offset.
     */
    static void intToByteArray(byte[] arr, int offset, int i) {
        arr[offset]   = (byte)((i&0xFF000000)>>24);
        arr[offset+1] = (byte)((i&0x00FF0000)>>16);
        arr[offset+2] = (byte)((i&0x0000FF00)>>8);
        arr[offset+3] = (byte)((i&0x000000FF));
    }
    
    /**
     * Splits sig into lines of lineLength characters, indents each continuation by offset spaces
     * and leaves no trailing newline; a 70-character string with length 32 gives lines of 32, 32
     * and 6.
     */
    public static String fSig(String sig, int offset, int lineLength) {
		if (sig.length()<=lineLength) {
			return sig;
		}
		
		String off = "";
		
		for (int i=0; i<offset; i++) {
			off += " ";
		}
		
		String res = sig.substring(0, lineLength) + "\n";
		int currPos = lineLength;
		for (; currPos+lineLength <= sig.length(); currPos += lineLength) {
			res += off+sig.substring(currPos, currPos+lineLength) + "\n";
		}
		
		if (currPos<sig.length()) {
			res += off + sig.substring(currPos, sig.length());
		} else {
			res = res.substring(0, res.length()-1);
		}
		
		return res;
	}
    
   
    /**
     * On first use, stores SHA-256 or SHA-1 in the static hashAlgorithm depending on the JCShell
     * flag and prints a note; later calls keep that choice for every instance. A value set from
     * outside other than the three known names throws.
     */
    private static byte[] computeHash(byte[] data) 
    {
		byte[] hashData = null;
		if(hashAlgorithm == null) {
			if(isJcop3()) {
				hashAlgorithm = HASH_SHA256;
				JCShell.print(" NOTE: SHA-256 hashing algorithm is selected based on the JCOP version (JCOP 3.x). ");
			} else {
				hashAlgorithm = HASH_SHA1;
				JCShell.print(" NOTE: SHA1 hashing algorithm is selected based on the JCOP version (JCOP 2.4.x). ");
			}
		}
		
		if(hashAlgorithm.equalsIgnoreCase(HASH_SHA256) ||hashAlgorithm.equalsIgnoreCase(HASH_SHA2)) {
			hashData = generateSHA256Hash(data);
		} else if (hashAlgorithm.equalsIgnoreCase(HASH_SHA1)){
			hashData = generateHash(data , 0 , data.length);
		} else {
			throw new JCException(-3, null, "Provided Hashing algorithm is not valid combination for JCOP target. ");
		}
		return hashData;
	}
    
    /**
     * Static and synchronized; each call parses the archive again through a throwaway instance,
     * whose readLoadFileAid reads the components on demand.
     */
    public static synchronized byte[] getLoadFileAIDFromCAPFile(String capfile) throws Exception
    {
    	return (new CapFile(capfile)).readLoadFileAid();
    }
    
    public static synchronized byte[][] getModuleAIDsFromCAPFile( String capfile) throws Exception
    {
    	return (new CapFile(capfile)).readAppletAids();
    }
    
	/**
	 * The parameters in moduleToInstall are applied to every applet of the file; Descriptor,
	 * custom components and Debug are left out, and the default card manager AID is used.
	 */
	public CapFile(String capFileName, byte[] moduleToInstall, boolean unusedFlag, boolean parse) throws Exception
	{			
		if (capFileName == null)
		{
			throw new Exception("Invalid CAP file parameter, missing CAP file name");
		}
		
		initialize(capFileName, createModuleProperties(capFileName, moduleToInstall), null, DEFAULT_UPLOAD_BLOCK_SIZE, false, false, false, parse);
	}	
	
	/**
	 * Same as the previous constructor, but lets the caller keep the Descriptor, custom components
	 * and Debug.
	 */
	public CapFile(String capFileName,byte[] moduleToInstall,boolean includeDescriptor, boolean enableCustomCap, boolean includeDebugComponent, boolean parse) throws Exception
	{			
		if (capFileName == null)
		{
			throw new Exception("Invalid CAP file parameter, missing CAP file name");
		}
		
		initialize(capFileName, createModuleProperties(capFileName, moduleToInstall), null, DEFAULT_UPLOAD_BLOCK_SIZE, includeDescriptor, enableCustomCap, includeDebugComponent, parse);
	}
	
		
	/**
	 * Caller-chosen upload block size; a negative value selects the default.
	 */
	public CapFile(String capFileName, byte[] moduleToInstall, int uploadBlockSize, boolean parse) throws Exception
	{				
		if (capFileName == null)
		{
			throw new Exception("Invalid CAP file parameter, missing CAP file name");
		}
		initialize(capFileName, createModuleProperties(capFileName, moduleToInstall), null, uploadBlockSize, false, false, false, parse);
	}
	
	/**
	 * The cardManager bytes are passed on as hex text, which initialize decodes again.
	 */
	public CapFile(String capFileName, byte[] moduleToInstall, byte[] cardManager, int uploadBlockSize, boolean includeDescriptor, boolean enableCustomCap, boolean includeDebugComponent, boolean parse) throws Exception
	{				
		if (capFileName == null)
		{
			throw new Exception("Invalid CAP file parameter, missing CAP file name");
		}
		initialize(capFileName, createModuleProperties(capFileName, moduleToInstall), Util.byteArrayToHexString(cardManager), uploadBlockSize, includeDescriptor, enableCustomCap, includeDebugComponent, parse);
		
	}
	
	/**
	 * Modules and parameters are paired by index and must have equal counts; if either is null,
	 * the module list is read from the Applet component instead.
	 */
	public CapFile(String capFileName, byte[][] moduleToInstall, byte[][] params, String cardManagerAID, int uploadBlockSize, boolean parse) throws Exception
	{				
		// check new parameters
		ModuleProperties[] appletProperties = null;
		if ((moduleToInstall != null) && (params != null)) 
		{
			if (moduleToInstall.length != params.length)
			{
				throw new Exception("Given number of 'Modules' diver form number of 'Params'!");
			}
			appletProperties = new ModuleProperties[moduleToInstall.length];
			for (int loop = 0; loop < moduleToInstall.length; loop++)
			{
				ModuleProperties props = new ModuleProperties(moduleToInstall[loop]);
				props.setParams(params[loop]);
				
				appletProperties[loop] = props;
			}
		}
		
		initialize(capFileName, appletProperties, cardManagerAID, uploadBlockSize, false, false, false, parse);
		
	}
	/**
	 * Index-paired modules and parameters, with control over Descriptor, custom components and
	 * Debug.
	 */
	public CapFile(String capFileName, byte[][] moduleToInstall, byte[][] params, String cardManagerAID, int uploadBlockSize, boolean includeDescriptor, boolean enableCustomCap, boolean includeDebugComponent, boolean parse) throws Exception
	{				
		// check new parameters
		ModuleProperties[] appletProperties = null;
		if ((moduleToInstall != null) && (params != null))
		{
			if (moduleToInstall.length != params.length)
			{
				throw new Exception("Given number of 'Modules' diver form number of 'Params'!");
			}
			appletProperties = new ModuleProperties[moduleToInstall.length];
			for (int loop = 0; loop < moduleToInstall.length; loop++)
			{
				ModuleProperties props = new ModuleProperties(moduleToInstall[loop]);
				props.setParams(params[loop]);
				
				appletProperties[loop] = props;
			}
		}
		
		initialize(capFileName, appletProperties, cardManagerAID, uploadBlockSize, includeDescriptor, enableCustomCap, includeDebugComponent, parse);
		
	}
	
	//
	// Private methods and tables
	//
	private void initialize(
		String capFileName,
		ModuleProperties[] moduleToInstall,
		String cardManagerAID,
		int uploadBlockSize,
		boolean includeDescriptor,
		boolean enableCustomCap,
		boolean includeDebugComponent,
		boolean parse)
		throws Exception
	{
		// These flags must be set before readComponents, because validateDirectory reads
		// includeDescriptor, includeDebug and the static customComponentCap.
		this.includeDescriptor = includeDescriptor;
		customComponentCap = enableCustomCap;
		this.includeDebug = includeDebugComponent;
		customComponentInfos = null;
		apduList = new ArrayList();
		loadFileDataHash = null;
		capVersionCode = 0;
		componentData = null;
		contiguousUpload = true;
		securityLevel = 0;
		
		// Check parameters
		if (capFileName == null)
		{
			throw new Exception("Invalid CAP file parameter, missing CAP file name");
		} 
		fileName = capFileName;
		
		// Parses the archive once through a throwaway instance; the archive is read again below.
		loadFileAid = getLoadFileAIDFromCAPFile(capFileName);
		if (loadFileAid == null)
		{
			throw new Exception("Invalid CAP file, does not contain a valid 'Load File' AID ('" + capFileName + "')");
		}
		
		if (moduleToInstall == null)
		{
			try
			{
				byte[][] aidArray = getModuleAIDsFromCAPFile(capFileName);
				
				if (aidArray == null)  appletProperties = null;
				else
				{
					appletProperties = new ModuleProperties[aidArray.length]; 
					for (int loop=0; loop<aidArray.length; loop++)
					{
						appletProperties[loop] = new ModuleProperties(aidArray[loop]);
					}
				}
			}
		
			catch (Exception e)
				{
			 		throw new Exception("Invalid CAP file parameter, missing applet properties (" + e.getMessage() + ")");
				}
		} 
		else
		{
			appletProperties = moduleToInstall;
		}
		
		// Without an AID the default is used, which equals ISSUER_SECURITY_DOMAIN_AID_GP22.
		if (cardManagerAID == null)
		{
			this.cardManagerAid = Util.hexStringToByteArray("A000000151000000");
		}
		else
		{
			this.cardManagerAid = Util.hexStringToByteArray(cardManagerAID);
			if (this.cardManagerAid == null)
			{
				throw new Exception("Invalid CAP file parameter, invalid CardManager AID");
			}
		}
		
		// A negative size selects DEFAULT_UPLOAD_BLOCK_SIZE; anything below 0x10 is rejected. No
		// upper bound is applied here.
		if (uploadBlockSize < 0) uploadBlockSize = DEFAULT_UPLOAD_BLOCK_SIZE;
		if (uploadBlockSize < 0x10)
		{
			throw new Exception("Upload blocksize not valid (" + uploadBlockSize+")");
		}
		this.uploadBlockSize = uploadBlockSize;
		
		// Init members
		componentMap=new Hashtable();
		
		//init tables
		initTables();
		
		//
		// Read the CAP file
		if (parse) {
			// parse also fills the fields of the readCapFile path (code, pkgId, tokens); the APDU
			// path below does not need them.
			readCapFile(capFileName, null);
		}
		// Cleared so that readComponents rebuilds componentMap from the file.
		this.parsed = false;
		readComponents();
	}
	
	/**
	 * Allocates the token and DAP arrays with MAX_TOKENS slots and the single hash block slot;
	 * counters are not touched.
	 */
	private void initTables() {
		dapBlocks = new DAPBlock[MAX_TOKENS];
		loadTokens = new LoadToken[MAX_TOKENS];
		installTokens = new InstallToken[MAX_TOKENS];
		deleteTokens = new DeleteToken[MAX_TOKENS];
		cipheredCapMetaInfBlockArray = new CipherCapFileMetaInfBlock[1];
	}
	
	public boolean isCustomComponentCap()
	{
		return customComponentCap;
	}
	
	/**
	 * Static: affects every instance, including ones already constructed.
	 */
	public static void setCustomComponentCap(boolean iscustcap)
	{
		customComponentCap = iscustcap;
	}
	
	/**
	 * Builds the install-for-load and LOAD APDUs with a DAP inserted: the load-file-data hash goes
	 * into the install APDU, and an RSA signature of it, with secureDomainAid, goes into the first
	 * LOAD APDU. rsaParams must hold the modulus and the private exponent.
	 */
	public byte[][] installForLoad(byte[][] rsaParams, byte[] secureDomainAid) throws Exception
	{
		dapInsertion = true;
		this.rsaParams = rsaParams;
		this.securityDomainAid = secureDomainAid;
		
		byte[][] retVal = null;
		try
		{
			retVal = installForLoad();
		} catch(Exception e)
		{
			throw e;
		}
		finally
		{
			dapInsertion = false;
		}

		return retVal;
	}
	
	/**
	 * Minimal instance for the static helpers, with only the file name and an empty component map;
	 * capVersionCode and the flags keep their defaults.
	 */
	private CapFile(String capFileName) throws Exception
	{
		if (capFileName == null)
		{
			throw new Exception("Invalid CAP file parameter, missing CAP file name");
		} 
		fileName = capFileName;
		
		componentMap=new Hashtable();
		this.parsed = false;
		
		this.loadFileDataHash = null;
	}
	
	/**
	 * Loads every non-empty entry into componentMap, then validates, concatenates and hashes. A
	 * first pass over the zip directory records sizes and rejects repeated names, because the
	 * streaming pass below may not know entry sizes.
	 */
	private void readComponents() throws Exception
	{
		Hashtable fileSize = new Hashtable();
		
		ZipFile file = null;
		try
		{
			file = new ZipFile(fileName); 
			for (Enumeration enumer = file.entries(); enumer.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry)enumer.nextElement();      

				if (entry.getSize() > 0)
				{
					if (fileSize.get(entry.getName()) != null)
					{
						componentMap.clear();
						throw new Exception("CAP file not valid, contains some equal components");
					}
					if (fileSize.put(entry.getName(), new Integer((int)entry.getSize())) != null)
					{
						componentMap.clear();
						throw new Exception("CAP file not valid, contains some equal components");
					}
				}
			}
		} catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (file != null) file.close();
		}
		
		ZipInputStream in = null;
		try
		{
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			ZipEntry entry = null;
			while ((entry = in.getNextEntry()) != null)
			{
				int length = (int)entry.getSize();
				// ZipInputStream reports -1 for sizes stored after the data; the size from the
				// first pass is used then.
				if (length == -1) length = fileSize.get(entry.getName()) == null ? 0 : ((Integer)fileSize.get(entry.getName())).intValue();
				if (length > 0)
				{
					byte[] tmpBuffer = new byte[length];
					// Reads until the buffer is full or the stream ends; a short entry leaves
					// trailing zeros.
					for (int offset = 0;length - offset > 0;)
					{
						int remainingBytes = in.read(tmpBuffer, offset, (length - offset));
						if (remainingBytes == -1) break;
						else offset += remainingBytes;
					}
					// Keys are file names without folders, so meta-inf files are included here and
					// the same file name in two folders is rejected; validateDirectory later
					// removes names it does not recognize.
					if (componentMap.put(entry.getName().substring(entry.getName().lastIndexOf("/") + 1), new ComponentData(tmpBuffer)) != null)
					{
						componentMap.clear();
						throw new Exception("CAP file not valid, contains some equal components");
					}
				}
			}
		} catch(Exception e)
		{
			throw e;
		} finally
		{
			if (in != null) in.close();
		}
		
		// validateComponents needs the complete map, and the hash is taken over the concatenated
		// result, so hashing comes last.
		validateComponents();
		computeLoadFileDataHash();
		this.parsed = true;
	}
	
	/**
	 * The version is read first because componentIndex, used by isValidComponent, picks its name
	 * table from capVersionCode. Applet, Export, Descriptor and Debug are optional; the others are
	 * mandatory.
	 */
	private void validateComponents() throws Exception
	{
		// Check that all components exist
		// Check Header.cap	
		if (componentMap.containsKey(HEADER_FILE_NAME) == false)
		{
			throw new Exception("Missing 'HEADER' component into CAP file");
		}
		byte[] fileData = ((ComponentData)componentMap.get(HEADER_FILE_NAME)).data;
		// Nine bytes cover the tag, size, magic and the version bytes at 7 and 8.
		if (fileData.length < 9)
		{
			throw new Exception("Invalid 'HEADER' component into CAP file");
		} else
		{
			// Read CAP-File version
			capVersionCode = Util.byteToShort(fileData, 7);
			if (capVersionCode == CAP_VERSION_21) directoryHeaderLength = HEADER_LENGTH_21;
			else if (capVersionCode == CAP_VERSION_22) directoryHeaderLength = HEADER_LENGTH_22;
			else
			{
				capVersionCode = 0;
				throw new Exception("Unsupported CAP-File version (major: " + Util.byteToHexString(fileData[8]) + "minor: " + Util.byteToHexString(fileData[7]) + ")");
			}
		}
		if (isValidComponent(fileData, HEADER_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'HEADER' component into CAP file ('tag' or 'length' invalid)");
		}
		// Check magic number
		if (Util.compareBytes(CAP_MAGIC_BYTES, 0, fileData, 3, CAP_MAGIC_BYTES.length) == false)
		{
			throw new Exception("Invalid 'HEADER' component into CAP file ('magic number' invalid)");
		}
		
		// Directory component
		if (componentMap.containsKey(DIRECTORY_FILE_NAME) == false)
		{
			throw new Exception("Missing 'DIRECTORY' component into CAP file");
		}
		if (isValidComponent(((ComponentData)componentMap.get(DIRECTORY_FILE_NAME)).data, DIRECTORY_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'DIRECTORY' component into CAP file ('tag' or 'length' invalid)");
		} 
		
		// Applet component exists or not
		if (componentMap.containsKey(APPLET_FILE_NAME))
		{
			if (isValidComponent(((ComponentData)componentMap.get(APPLET_FILE_NAME)).data, APPLET_FILE_NAME) == false)
			{
				throw new Exception("Invalid 'APPLET' component into CAP file ('tag' or 'length' invalid)");
			}
		}
				
		// Import component
		if (componentMap.containsKey(IMPORT_FILE_NAME) == false)
		{
			throw new Exception("Missing 'IMPORT' component into CAP file");
		}
		if (isValidComponent(((ComponentData)componentMap.get(IMPORT_FILE_NAME)).data, IMPORT_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'IMPORT' component into CAP file ('tag' or 'length' invalid)");
		}
		
		// Constant Pool component
		if (componentMap.containsKey(CONSTANT_POOL_FILE_NAME) == false)
		{
			throw new Exception("Missing 'CONSTANTPOOL' component into CAP file");
		}
		if (isValidComponent(((ComponentData)componentMap.get(CONSTANT_POOL_FILE_NAME)).data, CONSTANT_POOL_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'CONSTANTPOOL' component into CAP file ('tag' or 'length' invalid)");
		}
				
		// Class component
		if (componentMap.containsKey(CLASS_FILE_NAME) == false)
		{
			throw new Exception("Missing 'CLASS' component into CAP file");
		}
		if (isValidComponent(((ComponentData)componentMap.get(CLASS_FILE_NAME)).data, CLASS_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'CLASS' component into CAP file ('tag' or 'length' invalid)");
		}
		
		// Method component
		if (componentMap.containsKey(METHOD_FILE_NAME) == false)
		{
			throw new Exception("Missing 'METHOD' component into CAP file");
		}
		if (isValidComponent(((ComponentData)componentMap.get(METHOD_FILE_NAME)).data, METHOD_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'METHOD' component into CAP file ('tag' or 'length' invalid)");
		}
		
		// Static field component
		if (componentMap.containsKey(STATIC_FIELD_FILE_NAME) == false)
		{
			throw new Exception("Missing 'STATICFIELD' component into CAP file");
		}
		if (isValidComponent(((ComponentData)componentMap.get(STATIC_FIELD_FILE_NAME)).data, STATIC_FIELD_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'STATICFIELD' component into CAP file ('tag' or 'length' invalid)");
		}
		
		// Reflocation component
		if (componentMap.containsKey(REF_LOCATION_FILE_NAME) == false)
		{
			throw new Exception("Missing 'REFLOCATION' component into CAP file");
		}
		if (isValidComponent(((ComponentData)componentMap.get(REF_LOCATION_FILE_NAME)).data, REF_LOCATION_FILE_NAME) == false)
		{
			throw new Exception("Invalid 'REFLOCATION' component into CAP file ('tag' or 'length' invalid)");
		}
		
		// Export component exists or not
		if (componentMap.containsKey(EXPORT_FILE_NAME))
		{
			if (isValidComponent(((ComponentData)componentMap.get(EXPORT_FILE_NAME)).data, EXPORT_FILE_NAME) == false)
			{
				throw new Exception("Invalid 'EXPORT' component into CAP file ('tag' or 'length' invalid)");
			}
		}
		
		// Descriptor component exists or not
		if (componentMap.containsKey(DESCRIPTOR_FILE_NAME))
		{
			if (isValidComponent(((ComponentData)componentMap.get(DESCRIPTOR_FILE_NAME)).data, DESCRIPTOR_FILE_NAME) == false)
			{
				throw new Exception("Invalid 'DESCRIPTOR' component into CAP file ('tag' or 'length' invalid)");
			}
		}
		
		// Debug component exists or not
		if ((capVersionCode == CAP_VERSION_22) && (componentMap.containsKey(DEBUG_FILE_NAME)))
		{
			if (isValidComponent(((ComponentData)componentMap.get(DEBUG_FILE_NAME)).data, DEBUG_FILE_NAME) == false)
			{
				throw new Exception("Invalid 'DEBUG' component into CAP file (tag invalid)");
			}
		}
		
		// Check Directory
		componentMap.put(DIRECTORY_FILE_NAME, new ComponentData(validateDirectory(((ComponentData)componentMap.get(DIRECTORY_FILE_NAME)).data)));
		
		// Concatenate all component into one buffer
		concatenateComponents();
	}
	
	/**
	 * Joins components into componentData: first those in COMPONENT_ORDER for the version, then
	 * any other remaining ones in Hashtable key order. totalSize is the sum of all remaining
	 * component lengths, so the two always match.
	 */
	private void concatenateComponents()
	{
		// Detect total size
		totalSize = 0;
		
		try
		{
			for (Enumeration enumer = componentMap.keys(); enumer.hasMoreElements();)
			{
				totalSize += ((ComponentData)componentMap.get(enumer.nextElement())).data.length;
			}
		} catch (Exception e)
		{}
		
				
		// Sort and get components
		componentData = new byte[totalSize];
		String[] components;
		if (this.capVersionCode == CAP_VERSION_21) components = COMPONENT_ORDER_V21;
		else components = COMPONENT_ORDER_V22;
		
		int pos = 0;
		for (int loop = 0; loop < components.length; loop++)
		{
			if (componentMap.containsKey(components[loop]))
			{
				byte[] data = ((ComponentData)componentMap.get(components[loop])).data;
				System.arraycopy(data, 0, componentData, pos, data.length);
				pos += data.length;
			}
		}
		
		try
		{
			for (Enumeration enumer = componentMap.keys(); enumer.hasMoreElements();)
			{
				String name = (String)enumer.nextElement();
				int loop = 0;
				for (; loop < components.length;)
				{
					if (components[loop].equals(name)) break;
					else loop++;
				}
				if (loop == components.length)
				{
					byte[] data = ((ComponentData)componentMap.get(name)).data;
					System.arraycopy(data, 0, componentData, pos, data.length);
					pos += data.length;
				}
			}
		} catch (Exception e)
		{}
	}
	
	/**
	 * SHA-1 over componentData, null until readComponents succeeded.
	 */
	public byte[] getLoadFileDataBlockHash()
	{
		return loadFileDataHash;
	}
	
	/**
	 * Report of the APDU path; components outside the standard order are listed after the standard
	 * ones.
	 */
	public String getInfo() throws Exception
	{
		final String splitLine = "-------------------------------------------------" + Util.LFCR;
		final String splitLineR = Util.LFCR + splitLine;
		
		String info = splitLineR + "CAP file: " + fileName + Util.LFCR;
		byte[] version = Util.shortToByte(capVersionCode);
		info += "CAP-File Version: major=" + Util.byteToHexString(version[1]) + " minor=" + Util.byteToHexString(version[0]) + Util.LFCR;
		info += "Upload block size: " + String.valueOf(uploadBlockSize) + " byte (CLA, INS, ..., DATA, Le)" + Util.LFCR;
		info += describeComponent(HEADER_FILE_NAME);
		info += describeComponent(DIRECTORY_FILE_NAME);
		info += describeComponent(IMPORT_FILE_NAME);
		info += describeComponent(APPLET_FILE_NAME);
		info += describeComponent(CLASS_FILE_NAME);
		info += describeComponent(METHOD_FILE_NAME);
		info += describeComponent(STATIC_FIELD_FILE_NAME);
		info += describeComponent(EXPORT_FILE_NAME);
		info += describeComponent(CONSTANT_POOL_FILE_NAME);
		info += describeComponent(REF_LOCATION_FILE_NAME);
		info += describeComponent(DESCRIPTOR_FILE_NAME);
		
		if (capVersionCode == CAP_VERSION_22) info += describeComponent(DEBUG_FILE_NAME);
		
		
		String[] components;
		if (this.capVersionCode == CAP_VERSION_21) components = COMPONENT_ORDER_V21;
		else components = COMPONENT_ORDER_V22;
		
		try
		{
			for (Enumeration enumer = componentMap.keys(); enumer.hasMoreElements();)
			{
				String name = (String)enumer.nextElement();
				int loop = 0;
				for (; loop < components.length;)
				{
					if (components[loop].equals(name)) break;
					else loop++;
				}
				if (loop == components.length) info += describeComponent(name);
			}
		} catch (Exception e)
		{}
		
		info += splitLine;
		info += "Upload size : " + String.valueOf(totalSize) + " byte" + Util.LFCR;
		info += splitLine;
		
		return info;
	}
	
	/**
	 * Builds 80 E6 02 00 Lc, the length-prefixed load file AID and card manager AID, a hash field
	 * (length and 20-byte hash, or 00), 00 for parameters, 00 for the token and a final Le byte
	 * 00. AIDs of 7 and 8 bytes without DAP give 26 bytes with Lc 20. The result is this APDU
	 * followed by the LOAD APDUs.
	 */
	public byte[][] installForLoad() throws Exception
	{
		// Create APDU
		apdu = new byte[11 + loadFileAid.length + cardManagerAid.length + (dapInsertion ? 20 : 0)];
		int count = 0;
		apdu[count++] = (byte)0x80;
		apdu[count++] = (byte)0xE6;
		apdu[count++] = (byte)0x02;
		apdu[count++] = (byte)0x00;
		apdu[count++] = (byte)(5 + loadFileAid.length + cardManagerAid.length + (dapInsertion ? 20 : 0));
		
		apdu[count++] = (byte)loadFileAid.length; 
		System.arraycopy(loadFileAid, 0, apdu, count, loadFileAid.length);
		count += loadFileAid.length;
		apdu[count++] = (byte)(cardManagerAid.length & 0xff); 
		System.arraycopy(cardManagerAid, 0, apdu, count, cardManagerAid.length);
		count += cardManagerAid.length;
		
		byte[] rsaSignature = null;
		if (dapInsertion)
		{
			byte[] loadFileDataHash = getLoadFileDataBlockHash();
			if (null == loadFileDataHash) throw new Exception("Missing data block hash for DAP insertion!");
			apdu[count++] = (byte)loadFileDataHash.length;
			
			if (null == this.securityDomainAid) throw new Exception("Missing parameter! No SSD AID for mandated DAP.");
			if (this.rsaParams == null) throw new Exception("Missing parameter! Need 'Public Modulus' and 'Private Exponent' value for RSA key generation.");
			else if (this.rsaParams.length != 2) throw new Exception("Missing parameter! Only 'Public Modulus' and 'Private Exponent' values are needed for RSA key generation");
			
			rsaSignature = calculateLoadFileDataBlockHashSignature(rsaParams[0], rsaParams[1]);
			// apdu[5] is the load file AID length and apdu[apdu[5] + 6] the card manager AID
			// length; the checks confirm the array holds both AIDs.
			if (apdu.length < 6) throw new Exception("APDU does not contain the needed data!");
			else if (apdu.length < (apdu[5] + 7)) throw new Exception("APDU does not contain the needed data!");
			else if (apdu.length < (apdu[5] + apdu[apdu[5] + 6] + 7)) throw new Exception("APDU does not contain the needed data!");
			
			System.arraycopy(loadFileDataHash, 0, apdu, count, loadFileDataHash.length);
			// The APDU reserves 20 bytes for the hash, the SHA-1 length produced by
			// computeLoadFileDataHash.
			count += 20;
		}
		else
		{
			apdu[count++] = 0x00;
		}

		apdu[count++] = 0x00;
		apdu[count++] = 0x00;

		apduList.clear();
		apduList.add(apdu);
				
		if (dapInsertion)
		{
			// DAP insertion forces component-by-component upload, and the setting stays in effect
			// after the call.
			setUploadComponentsSeparately(true);
		}
		buildApdus(); // This method could change the apdu[]!!!

		// Return APUDs
		byte[][] result = new byte[apduList.size()][];
		for (int loop = 0; loop < result.length; loop++)
		{
			result[loop] = (byte[])apduList.get(loop);
			if (dapInsertion)
			{
				// Only the first LOAD APDU (INS E8) receives the DAP; clearing dapInsertion stops
				// further insertions and lets the check below detect a missing LOAD.
				if ((byte)0xE8 == result[loop][1])
				{
					result[loop] = insertDapIntoApdu(result[loop], rsaSignature, this.securityDomainAid);
					dapInsertion = false;
				}
			}
		}
		
		if (dapInsertion)
		{
			throw new Exception("Could not insert DAP block into APDU!");
		}
		
		return result;
	}
	
	/**
	 * Resets block numbering and the remaining count; remainingSize reaching zero marks the last
	 * LOAD.
	 */
	private void buildApdus() throws Exception
	{
		blockCounter = 0;
		remainingSize = totalSize;
		if (contiguousUpload) uploadInBlocks();
		else uploadSeparately();
	}
	
	/**
	 * Slices componentData into chunks; the first chunk is smaller because its APDU also carries
	 * the C4 length field. totalSize 3000 with block size 127 gives the 4-byte field C4 82 0B B8,
	 * a first chunk of 127 - 6 - 4 = 117 bytes and further chunks of 121.
	 */
	private void uploadInBlocks() throws Exception
	{
		int offset = 0;
		boolean first = true;
		int length = componentData.length;
		int dataSize = uploadBlockSize - 6 - lengthFieldSize(); // Leave space for (CLA, INS, Pb-Pb2, Lc, ..., Le)
		byte[] data;
		
		while (offset < length)
		{
			if (offset + dataSize > length)
			{
				data = new byte[length - offset];
			} else
			{
				data = new byte[dataSize];
			}
			System.arraycopy(componentData, offset, data, 0, data.length);
			offset += data.length;
		
			if (first == false){
				addComponentApdus(data);
			} else
			{
				first = false;
				dataSize = uploadBlockSize - 6;
				addHeaderApdus(data);
			}
		}
	}
	
	/**
	 * Each component starts in a new APDU, Header first with the C4 field; the order follows
	 * COMPONENT_ORDER_V22, and any other components follow in Hashtable order, with failures while
	 * adding those ignored.
	 */
	private void uploadSeparately() throws Exception
	{
		// Header
		if (componentMap.containsKey(HEADER_FILE_NAME) == false) throw new Exception("Missing 'Header' component");
		addHeaderApdus(getComponentData(HEADER_FILE_NAME));
		
		// Directory
		if (componentMap.containsKey(DIRECTORY_FILE_NAME) == false) throw new Exception("Missing 'Directory' component");
		addComponentApdus(getComponentData(DIRECTORY_FILE_NAME));
		
		// Import
		if (componentMap.containsKey(IMPORT_FILE_NAME) == false) throw new Exception("Missing 'Import' component");
		addComponentApdus(getComponentData(IMPORT_FILE_NAME));
		
		// Applet component is optional
		if (componentMap.containsKey(APPLET_FILE_NAME))
			addComponentApdus(getComponentData(APPLET_FILE_NAME));
		
		// Class
		if (componentMap.containsKey(CLASS_FILE_NAME) == false) throw new Exception("Missing 'Class' component");
		addComponentApdus(getComponentData(CLASS_FILE_NAME));
		
		// Method
		if (componentMap.containsKey(METHOD_FILE_NAME) == false) throw new Exception("Missing 'Methode' component");
		addComponentApdus(getComponentData(METHOD_FILE_NAME));
		
		// Static Field
		if (componentMap.containsKey(STATIC_FIELD_FILE_NAME) == false) throw new Exception("Missing 'Static Field' component");
		addComponentApdus(getComponentData(STATIC_FIELD_FILE_NAME));
		
		// Export
		if (componentMap.containsKey(EXPORT_FILE_NAME))
			addComponentApdus(getComponentData(EXPORT_FILE_NAME));
		
		// Constant Pool
		if (componentMap.containsKey(CONSTANT_POOL_FILE_NAME) == false) throw new Exception("Missing 'Constant Pool' component");
		addComponentApdus(getComponentData(CONSTANT_POOL_FILE_NAME));
		
		// Reflocation
		if (componentMap.containsKey(REF_LOCATION_FILE_NAME) == false) throw new Exception("Missing 'Reflocation' component");
		addComponentApdus(getComponentData(REF_LOCATION_FILE_NAME));
		
		// Descriptor is optional
		if (componentMap.containsKey(DESCRIPTOR_FILE_NAME))
			addComponentApdus(getComponentData(DESCRIPTOR_FILE_NAME));
		
		// Debug is optional
		if ((capVersionCode == CAP_VERSION_22) && (componentMap.containsKey(DEBUG_FILE_NAME)))
			addComponentApdus(getComponentData(DEBUG_FILE_NAME));
		
		try
		{
			String[] components;
			if (this.capVersionCode == CAP_VERSION_21) components = COMPONENT_ORDER_V21;
			else components = COMPONENT_ORDER_V22;
		
			for (Enumeration enumer = componentMap.keys(); enumer.hasMoreElements();)
			{
				String name = (String)enumer.nextElement();
				int loop = 0;
				for (; loop < components.length;)
				{
					if (components[loop].equals(name)) break;
					else loop++;
				}
				if (loop == components.length) addComponentApdus(getComponentData(name));
			}
		} catch (Exception e)
		{}
	}
	
	/**
	 * Builds 80 E6 0C 00: load file AID, the module AID twice (module and instance), privilege
	 * field 01 with one privilege byte, a C9 parameter TLV, an empty token and Le. A null aid
	 * takes the first module's AID; parameters come from the module with a matching AID, else from
	 * the first module.
	 */
	public byte[] installForInstallAndMakeSelectable(int privileges, byte[] aid) throws Exception
	{
		// check that aid is here
		if (aid == null)
		{
			if (appletProperties == null)
			{
				throw new Exception("No Module-AID given for install and make selectable!");
			} else if (appletProperties.length == 0)
			{
				throw new Exception("No Applet-AID given for install and make selectable!");
			} else 
				{
					aid = appletProperties[0].getAid();
					if (aid == null)
					{
						throw new Exception("No Applet-AID given for install and make selectable!");
					}
				}
		}
		int installParamsLength = 0;
		try
		{
			int loop = -1;
			for (int loopInt = 0; loopInt < appletProperties.length; loopInt++)
			{
				if (Util.compareBytes(appletProperties[loopInt].getAid(), aid))
				{
					loop = loopInt;
					loopInt = appletProperties.length;
				}
			}
			
			if (loop == -1) loop = 0;
			
			byte[]  tmpParam = null;
			byte[] installParams = appletProperties[loop].getParams();
			
			// Parameters are wrapped as C9, length, bytes; three bytes give C9 03 followed by
			// them.
			if (installParams == null) tmpParam = DEFAULT_C9_TLV;
			else
			{
				tmpParam = new byte[2 + installParams.length];
				installParamsLength = installParams.length;
				tmpParam[0] = Util.hexStringToByteArray("C9")[0];
				tmpParam[1] = (byte)(installParamsLength & 0xff);
				System.arraycopy(installParams, 0, tmpParam, 2, installParamsLength);
			}
			
			installParamsLength = tmpParam.length;
			
			// Size = load file AID + 2 × AID + parameters + 13 fixed bytes; a 7-byte load file
			// AID, an 8-byte AID and C9 00 give 38 bytes with Lc 32.
			apdu = new byte[loadFileAid.length + aid.length * 2 + installParamsLength + 7 + 6];
			int count = 0;
			apdu[count++] = (byte)0x80;
			apdu[count++] = (byte)0xE6;
			apdu[count++] = (byte)0x0C;
			apdu[count++] = (byte)0x00;
			apdu[count++] = (byte)(apdu.length - 6 & 0xff);
			apdu[count++] = (byte)(loadFileAid.length & 0xff); 
			System.arraycopy(loadFileAid, 0, apdu, count, loadFileAid.length);
			count += loadFileAid.length;
			apdu[count++] = (byte)(aid.length & 0xff); 
			System.arraycopy(aid, 0, apdu, count, aid.length);
			count += aid.length;
			apdu[count++] = (byte)(aid.length & 0xff); 
			System.arraycopy(aid, 0, apdu, count, aid.length);
			count += aid.length;
			//Filling Privileges,Params and Flags
		
			apdu[count++] = (byte)0x01; 
			apdu[count++] = (byte)(privileges & 0xff); 
			apdu[count++] = (byte)(installParamsLength & 0xff);
			System.arraycopy(tmpParam, 0, apdu, count, installParamsLength);
			count += installParamsLength;
			
			apdu[count++] = (byte)0x00; 
			apdu[count++] = (byte)0x00; 
			
			if (count != apdu.length) throw new Exception("APDU creation failed");
		} catch (Exception e)
		{
			throw new Exception("'Install for Install and make Selectable' failed! (" + e.getMessage() + ")");
		}
		
		return apdu;
	}
	
	/**
	 * Tag of a standard component: index + 1 in the version's name table, or -1 for null or
	 * unknown names.
	 */
	private byte componentIndex(String name)
	{
		if (name == null) return -1;
		
		String[] file = V22_COMPONENT_FILES;
		if (capVersionCode == CAP_VERSION_21) file = V21_COMPONENT_FILES;
		
		for (byte index = 0; index < file.length; index++)
		{
			if (file[index].equals(name)) return (byte)(index + 1);
		}
		return -1;
	}
	
	/**
	 * Valid when the first byte is the expected tag and the size at bytes 1 and 2 equals the body
	 * length; Debug bodies over 65535 bytes are accepted on the tag alone, since their size cannot
	 * fit in 16 bits.
	 */
	private boolean isValidComponent(byte[] data, String componentName)
	{
		if (data == null) return false;
		if (data.length >= 3)
		{
			// Check tag
			if (data[0] != componentIndex(componentName)) return false;
			else
			{
				// the debug component may exceed the 16 bit length field
				try
				{
					if (data.length - 3 > 65535 && DEBUG_FILE_NAME.equalsIgnoreCase(componentName))
						return true;
					
					if (data.length - 3 == (Util.byteToShort(data, 1) & 0xFFFFL)) return true;
					else return false;
				}
				catch(Exception e)
				{
					return false;
				}
			}
		} else return false;
	}
	
	/**
	 * Hashes componentData with SHA-1, for which "SHA" is the standard JCA alias; a failure clears
	 * the hash before rethrowing.
	 */
	private void computeLoadFileDataHash() throws Exception
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA");
			digest.update(componentData);
			loadFileDataHash = digest.digest();
		} catch (Exception e)
		{
			loadFileDataHash = null;
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Requires a 128-byte modulus and exponent, read as unsigned. SHA1withRSA hashes its input
	 * again, so the signature covers the SHA-1 of loadFileDataHash.
	 */
	public byte[] calculateLoadFileDataBlockHashSignature(byte[] modulus, byte[] privateExponent) throws Exception
	{
		byte[] result = null;
		try
		{
			if (loadFileDataHash == null) throw new Exception("'Load File Data Block' hash not previously calculated!");
			
			if ((modulus == null) || (privateExponent == null)) throw new Exception("No 'Public Modulus' or 'Private Exponent' value available!");
			if ((modulus.length != RSA_KEY_LENGTH) || (privateExponent.length != RSA_KEY_LENGTH)) throw new Exception("Length of 'Public Modulus' or 'Private Exponent' value not valid (must be 1024 bit)!");

			RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey sK = factory.generatePrivate(keySpec);
			Signature rsaSignature = Signature.getInstance("SHA1withRSA");
			rsaSignature.initSign(sK);
			rsaSignature.update(loadFileDataHash);
			result = rsaSignature.sign();
		} catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
		return result;
	}
	
	public void setUploadComponentsSeparately(boolean separately)
	{
		contiguousUpload = !separately;
	}
	
	/**
	 * Reduces uploadBlockSize once per call: level 1 by 8, level 3 by 16, with 0x20 as the floor
	 * for any nonzero level; 127 at level 3 becomes 111. Calling twice reduces it twice.
	 */
	public void setUploadSecurityLevel(byte securityLevel)
	{
		this.securityLevel = securityLevel;
		if (this.securityLevel == 1) uploadBlockSize -= 8;
		else if (this.securityLevel == 3) uploadBlockSize -= 0x10;
		if (this.securityLevel != 0)
		{
			if (uploadBlockSize < 0x20) uploadBlockSize = 0x20;
		}       
	}
	
	/**
	 * Null for an index past the end; appletProperties must be set.
	 */
	public ModuleProperties getAppletProperties(int index)
	{
		if (index >= appletProperties.length) return null;
		else return appletProperties[index];
 	}
	
	/**
	 * Delegates to CryptoHelper.encrypt; any failure becomes JCException -8.
	 */
	public byte[] encryptCapLoadFileData(byte[] initVector, String encryptionMode, byte[] inputData, String combinedKey, byte[] iccPubKeyExponent ) {
		byte[] encryptedData = null;
		try {
			encryptedData = cryptoHelper.encrypt(initVector, encryptionMode, inputData, combinedKey, iccPubKeyExponent);
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}
		return encryptedData;
	}
	
	/*
	 * Creates the properties of the module(s) to install with parameters
	 */
	private ModuleProperties[] createModuleProperties(String capFile, byte[] params) throws Exception
	{
		// Returns null when params is null, which makes initialize read the modules itself;
		// otherwise every applet AID gets a copy of params, and a file without applets gives an
		// empty array.
		ModuleProperties[] retVal = null;

		if (params != null)
		{
			 try
		 	{
				byte[] loadFileAID = getLoadFileAIDFromCAPFile(capFile);
				if (loadFileAID == null) retVal = new ModuleProperties[0];
		
				else
				{
					byte[][] aidArray = getModuleAIDsFromCAPFile(capFile);
					if(aidArray == null) retVal = new ModuleProperties[0];
					else
					{
						retVal = new ModuleProperties[aidArray.length]; 
						for (int loopInt=0; loopInt < aidArray.length; loopInt++)
						{
							retVal[loopInt] = new ModuleProperties(aidArray[loopInt]);
					 		retVal[loopInt].setParams(params);
						}
					}
				}
			} catch (Exception e)
				{
			 		throw new Exception("Invalid CAP file parameter, missing applet properties (" + e.getMessage() + ")");
				}
		}
		return retVal;
	}
	
	/**
	 * Load file AID from Header byte 12 (length, 5 to 16) and the bytes from 13 onward, parsing
	 * the archive first if needed.
	 */
	private byte[] readLoadFileAid() throws Exception
	{
		if(parsed == false)
		{
			readComponents();
		}
		byte[] headerComponentData = getComponentData(HEADER_FILE_NAME);
		if (headerComponentData == null) throw new Exception("Invalid CAP file");
		else if (headerComponentData.length < 12) throw new Exception("Wrong header info into CAP file");
		else if (headerComponentData.length < (12 + (headerComponentData[12] & 0xff)))  throw new Exception("Wrong header info into CAP file");
		else if ((headerComponentData[12] < 0x05) || (headerComponentData[12] > 0x10)) throw new Exception("Wrong package AID length into CAP file");
		
		byte[] result = new byte[headerComponentData[12]];
		System.arraycopy(headerComponentData, 13, result, 0, headerComponentData[12]);
		return result;		
	}
	
	/**
	 * Applet layout: tag, two size bytes, a count at 3, then per applet an AID length, the AID and
	 * two bytes, hence the step of length + 3: one 8-byte AID moves index from 4 to 15. Null when
	 * there is no Applet component.
	 */
	private byte[][] readAppletAids() throws Exception
	{
		if(parsed == false)
		{
			readComponents();
		}
		
		byte[] appletComponentData = getComponentData(APPLET_FILE_NAME);
		if (appletComponentData != null)
		{
			byte[][] result = new byte[appletComponentData[3]][];
	
			int index = 4;
			for(int loop = 0; loop < appletComponentData[3]; loop++)
			{
				if ((appletComponentData[index] < 0x05) || (appletComponentData[index] > 0x10)) throw new Exception("Wrong applet AID length into CAP file");
				result[loop] = new byte[appletComponentData[index]];
				System.arraycopy(appletComponentData, index + 1, result[loop], 0, appletComponentData[index]);
				
				index += (appletComponentData[index] + 3);
			}
			return result;
		} else return null;
	}
	
	/**
	 * One report line: the component's size, or NOT AVAILABLE.
	 */
	private String describeComponent(String fileName) throws Exception
	{
		String retVal = null;
		
		if (componentMap.containsKey(fileName))
		{
			int size = componentSize(fileName);
			retVal = fileName + " size: " + String.valueOf(size) + Util.LFCR;
		} else
		{
			retVal = fileName + ": NOT AVAILABLE" + Util.LFCR;
		}
		
		return retVal;
	}
	
	private int componentSize(String fileName) throws Exception
	{
		int retVal = 0;
		byte[] data = getComponentData(fileName);
		if (data != null) retVal = data.length;
		else retVal = 0;
		return retVal;
	}
	
	/**
	 * Bytes of the C4 length field: the number of hex digits of totalSize, rounded up to even and
	 * halved, plus 2 for the tag and the 8n byte. 3000 (0xBB8) has 3 digits, rounded to 4, giving
	 * 2 length bytes and a result of 4. Sizes under 128 still take the long form.
	 */
	private int lengthFieldSize()
	{
		byte count = 1;
		int value = totalSize;
		
		while ((value /= 0x10) > 0)
		{
			count += 1;
		}
		if ((count & 1) == 1) count += 1;

		count /= 2;
		return 2 + (byte)count;
	}
	
	/**
	 * Writes C4, then 0x80 | n, then totalSize big-endian into the last n bytes, and sends data
	 * behind it; the first APDU carries the field, later ones only data.
	 */
	private void addHeaderApdus(byte[] data) throws Exception
	{
		if (data == null) throw new Exception("'Header.cap' component contains no data");
		
		byte[] lengthField = new byte[lengthFieldSize()];
		lengthField[0] = (byte)0xC4;
		int value = totalSize;
		
		int count = lengthField.length - 1;
		for (; value > 0;)
		{		
			lengthField[count--] = (byte)(value & 0xff);
			value /= 0x100;
		}
		
		lengthField[1] |= 0x80;
		lengthField[1] |= (byte)(lengthField.length - 2 & 0x0f);
		
		// Upload header in blocks
		int dataCount = uploadBlockSize - 6 - lengthField.length; // blocksize - ("80E80000", Lc, Le) - length_field
		boolean firstApdu = true;
		int index = 0;
		count = data.length;

		while (count > 0)
		{
			if (count > dataCount)
			{
				if (firstApdu)
				{
					apdu = newApdu(dataCount + 6 + lengthField.length, "80E80000");
					apdu[4] = (byte)((lengthField.length + dataCount) & 0xff);
					System.arraycopy(lengthField, 0, apdu, 5, lengthField.length);
					System.arraycopy(data, index, apdu, 5 + lengthField.length, dataCount);
				} else
				{
					apdu = newApdu(dataCount + 5, "80E80000");
					apdu[4] = (byte)(dataCount & 0xff);
					System.arraycopy(data, index, apdu, 5, dataCount);
				}
				index += dataCount;
				count -= dataCount;
				remainingSize -= dataCount;
			} else
			{
				if (firstApdu)
				{
					apdu = newApdu(count + 6 + lengthField.length, "80E80000");
					apdu[4] = (byte)((lengthField.length + count) & 0xff);
					System.arraycopy(lengthField, 0, apdu, 5, lengthField.length);
					System.arraycopy(data, index, apdu, 5 + lengthField.length, count);
				} else
				{
					apdu = newApdu(count + 5, "80E80000");
					apdu[4] = (byte)(count & 0xff);
					System.arraycopy(data, index, apdu, 5, count);
				}
				index += count;
				remainingSize -= count;
				count -= count;
			}
			
			
			if (firstApdu) firstApdu = false;
			// P1 0x80 marks the last block of the whole load; P2 is the running block number.
			if (remainingSize == 0) apdu[2] = (byte)0x80;
			apdu[3] = (byte)(blockCounter++ & 0xff);
			apduList.add(apdu);
		}
	}
	
	/**
	 * Allocates size bytes and copies the hex header into the front; the rest stays zero.
	 */
	private byte[] newApdu(int size, String headerHexString) throws Exception
	{
		byte[] newApdu = null;
		
		if ((headerHexString == null) || (size == 0)) throw new Exception("Wrong parameter on APDU setup (Length parameter does not match)!");
		else
		{
			newApdu = new byte[size];
			byte[] header = Util.hexStringToByteArray(headerHexString);
			if (header.length > newApdu.length) throw new Exception("Wrong parameter on APDU setup (Length parameter does not match)!");
			else System.arraycopy(header, 0, newApdu, 0, header.length);
		}
		return newApdu;
	}

	/**
	 * Splits data into APDUs of at most uploadBlockSize bytes: header, Lc, up to uploadBlockSize -
	 * 6 data bytes and Le 00.
	 */
	private void addComponentApdus(byte[] data) throws Exception
	{
		if (data == null) throw new Exception("Component contains no data");
		
		// Upload component in blocks
		int dataCount = uploadBlockSize - 6; // blocksize - ("80E80000", Lc, Le)
		int count = data.length;
		int index = 0;

		while (count > 0)
		{
			int loop;
			if (count > dataCount)
			{
				apdu = newApdu(dataCount + 6, "80E80000");
				apdu[4] = (byte)(dataCount & 0xff);
				System.arraycopy(data, index, apdu, 5, dataCount);
				loop = 6 + dataCount;
				index += dataCount;
				count -= dataCount;
				remainingSize -= dataCount;
			} else
			{
				apdu = newApdu(count + 6, "80E80000");
				apdu[4] = (byte)(count & 0xff);
				System.arraycopy(data, index, apdu, 5, count);
				loop = 6 + count;
				index += count;
				remainingSize -= count;
				count -= count;
			}
			if (remainingSize == 0) apdu[2] = (byte)0x80;
			apdu[loop - 1] = 0x00;
			apdu[3] = (byte)(blockCounter++ & 0xff);
			apduList.add(apdu);
		}
	}	
	
	/**
	 * Non-static inner class, so every instance needs an enclosing CapFile.
	 */
	public class ModuleProperties
	{
		private byte[] aid;
		private byte[] params;
		
		public ModuleProperties(byte[] aid)
		{
			this.aid = aid;
			this.params = null;
		}
		
		/**
		 * Copies the parameters; null or empty input leaves params null, which
		 * installForInstallAndMakeSelectable turns into C9 00.
		 */
		public void setParams(byte[] newParams)
		{
			// cleanup
			this.params = null;
			
			if (newParams == null) return;
			if (newParams.length > 0)
			{
				this.params = new byte[newParams.length];
				System.arraycopy(newParams, 0, this.params, 0, newParams.length);
			}
		}
		
		public byte[] getAid()
		{
			return aid;
		}
		
		public byte[] getParams()
		{
			return params;
		}
	}
	
	private class CustomComponentInfo
	{
		public byte tag;
		public short size;
		public byte aidLength;
		public byte[] aid;
		
		/** Name of the component derived from the tag number. */
		public String tagName = null;
		
		
		/**
		 * Reads one custom entry at offset: tag, a size read from offset + 1, an AID length at
		 * offset + 3 and the AID after it, so the entry spans aidLength + 4 bytes.
		 */
		public CustomComponentInfo(byte[] data, int offset) throws Exception
		{
			if (data == null)
			{
				throw new Exception("ERROR: Invalid custom component information");
			}
			if (offset < directoryHeaderLength)
			{
				throw new Exception("ERROR: Length of custom component not valid");
			}
			// Check 
			if (data.length < (offset + 9))
			{
				throw new Exception("ERROR: Length of custom component not valid");
			}
			if (data.length < (offset + data[offset + 3] + 4))
			{
				throw new Exception("ERROR: AID length of custom component not valid");
			}
			
			int index = offset;
			tag = data[index++];
			tagName = String.valueOf(tag & 0xFF);
			size = Util.byteToShort(data, index++);
			// 'componentContainerSize' ignored
			index++;
			// get aid
			aidLength = data[index++];
			
			aid = new byte[aidLength];
			for (int loop = 0; loop < aidLength; loop++)
			{
				aid[loop] = data[index + loop];
			}
		}
	}
	
	/**
	 * Holds one component's bytes; length is set from data at construction only.
	 */
	private class ComponentData
	{
		public byte[] data;
		public int length;
		
		ComponentData(byte[] data)
		{
			length = 0;
			this.data = data;
			if (this.data != null) length = this.data.length;
			else length = 0;
		}
	}
	
	/**
	 * Checks the directory against the other components and returns it, possibly trimmed: removes
	 * components the sizes mark as empty, drops Descriptor and Debug unless requested, strips or
	 * keeps custom entries, removes unknown components, and compares static field, import and
	 * applet counts.
	 */
	private byte[] validateDirectory(byte[] data) throws Exception
	{
		if (data == null)
		{
			throw new Exception("ERROR: 'DIRECTORY' component into CAP file contains no data");
		}
		if (data.length < directoryHeaderLength)
		{
			throw new Exception("ERROR: Length of 'DIRECTORY' component into CAP file not valid");
		}
		if ((data[0] & 0xFF) != TAG_DIRECTORY)
		{
			throw new Exception("ERROR: Tag of 'DIRECTORY' component into CAP file not valid");
		}
		// Compared with the low 8 bits of data.length - 3, so a 34-byte directory must declare 31.
		if (Util.byteToShort(data, 1) != (short)((data.length - 3) & 0xFF))
		{
			throw new Exception("ERROR: Length of 'DIRECTORY' component into CAP file not valid");
		}
		
		short[] compSize;
		String[] compName;

		int cvs = 0;

		if (this.capVersionCode == CAP_VERSION_21)
		{
			compName = V21_COMPONENT_FILES;
			// One size per component in tag order from offset 3: Header at 3, Directory at 5,
			// Descriptor at 23, Debug at 25.
			compSize = Util.byteToShort(data, 3, compName.length);
			cvs      = 0;
		}
		else
		{
			compName = V22_COMPONENT_FILES;
			compSize = Util.byteToShort(data, 3, compName.length);
			cvs      = 1;
		}
		
		// check if cap contains: header, directory, .., class, method,
		// staticfield, .. , descriptor [, debug (cap v2.2 only)]
		for (int loop = 0; loop < compSize.length; loop++)
		{
			// A zero size means the component is not part of the package, and an entry with that
			// name is dropped.
			if (compSize[loop] == 0)
			{
				if (componentMap.containsKey(compName[loop]))
				{
					// remove empty file from HashMap
					componentMap.remove(compName[loop]);
				}
				
			} else
			{
				// A component that is listed but absent is allowed only for Descriptor and, in
				// 2.2, Debug.
				if (componentMap.containsKey(compName[loop]) == false)
				{
					// the descriptor (and for cap v2.2 the debug) component may be missing
					boolean missingMandatory = false;
					
					if (cvs != 0)
					{
						if (loop != DEBUG_COMPONENT_INDEX && loop != 10)
						{
							missingMandatory = true;
						}
					}
					else
					{
						if (loop != 10)
						{
							missingMandatory = true;
						}
					}
					
					if (missingMandatory)
					{
						throw new Exception("ERROR: Missing '" + compName[loop] + "' component into CAP file");
					}
				}
				else if (!(DEBUG_FILE_NAME.equalsIgnoreCase(compName[loop])
						&& ((ComponentData)componentMap.get(compName[loop])).data.length-3 > 65535))
				{
					if (((ComponentData)componentMap.get(compName[loop])).data.length - 3 != (compSize[loop] &0xFFFFL))
					{
						throw new Exception("ERROR: Component '" + compName[loop] + "' with invalid length information found into CAP file");
					}
				}
			}
		}
		
		// check the descriptor component
		if (!includeDescriptor && compSize[10] != 0)
		{
			// remove descriptor
			componentMap.remove(compName[10]);
			// alter the directory
			data[23] = 0X00;
			// Together with the line above, clears the Descriptor size entry at 3 + 2 × 10 = 23.
			data[24] = 0X00;
			
		}
		
		// check the debug component
		if (capVersionCode == CAP_VERSION_22 && !includeDebug && compSize[DEBUG_COMPONENT_INDEX] != 0)
		{
			// remove debug
			componentMap.remove(compName[DEBUG_COMPONENT_INDEX]);
			// alter the directory
			data[25] = 0X00;
			data[26] = 0X00;
		}
		
		// parse the custom component info of the directory component
		if (parseCustomComponents(data) && !customComponentCap)
		{
			//patching start
			data = stripCustomDirectory(data);
			//patching end
		}
		
		// collect all unknown components (custom components listed in the directory are kept)
		ArrayList arrayList = new ArrayList();
		// Unknown names (not in the version's table) are removed unless their first byte matches a
		// custom tag from the directory; with no custom entries every unknown name, such as a
		// manifest, is removed.
		try
		{
			for (Enumeration enumer = componentMap.keys(); enumer.hasMoreElements();)
			{
				String name = (String)enumer.nextElement();
				int loop = 0;
				for (; loop < compName.length;)
				{
					if (compName[loop].equals(name)) break;
					else loop++;
				}
				if (loop == compName.length)
				{
					// unknown component
					if (customComponentInfos != null)
					{
						boolean match = false;
						for (int loopInt = 0; loopInt < customComponentInfos.length; loopInt++)
						{
							byte[] componentHeader = ((ComponentData)componentMap.get(name)).data;
							if (componentHeader != null)
							{
								if (customComponentInfos[loopInt].tag == componentHeader[0])
								{
									match = true;
									break;
								}
							}
							else
								break;
						}
						
						if (!match)
							arrayList.add(name);
					}
					else
					{
						arrayList.add(name);
					}
				}
			}
		} catch (Exception e)
		{}
		
		// remove the collected components
		for (int loop = 0; loop < arrayList.size(); loop++)
		{
			componentMap.remove((String)arrayList.get(loop));
		}
		
		// update length in directory
		System.arraycopy(Util.shortToByte((short)((data.length - 3) & 0xFF)), 0, data, 1, 2);
		// Writes the new body length at offset 1 and into the Directory's own size entry at offset
		// 5 (3 + 2 × 1), both cut to the low 8 bits.
		System.arraycopy(Util.shortToByte((short)((data.length - 3) & 0xFF)), 0, data, 3 + 2, 2);
		
		
		
		// validate all (static field, import,..)
		final int offset = cvs == 0 ? 0 : 2;

		if (componentMap.containsKey(STATIC_FIELD_FILE_NAME) == false)
		{
			throw new Exception("Missing 'STATICFIELD' component into CAP file");
		}
		// The cross-checks start at 25 for 2.1 and 27 for 2.2, right after the component sizes:
		// image size, array-init count, array-init size, then the import and applet counts.
		byte[] staticComponent = ((ComponentData)componentMap.get(STATIC_FIELD_FILE_NAME)).data;
		if (componentMap.containsKey(IMPORT_FILE_NAME) == false)
		{
			throw new Exception("Missing 'IMPORT' component into CAP file");
		}
		byte[] importComponent = ((ComponentData)componentMap.get(IMPORT_FILE_NAME)).data;
		
		byte[] appletComponent = null;
		if (componentMap.containsKey(APPLET_FILE_NAME)) appletComponent = ((ComponentData)componentMap.get(APPLET_FILE_NAME)).data;
		
		// IMAGE_SIZE
		if (Util.byteToShort(data, 25 + offset) != Util.byteToShort(staticComponent, 3))
		{
			throw new Exception("ERROR: Invalid 'Static field' information into DIRECTORY component ('image_size')");
		}
		
		// ARRAY_INIT_COUNT 
		if (Util.byteToShort(data, 27 + offset) != Util.byteToShort(staticComponent, 7))
		{
			throw new Exception("ERROR: Invalid 'Static field' information into DIRECTORY component ('array_init_count')");
		}
		
		// ARRAY_INIT_SIZE
		if (Util.byteToShort(data, 29 + offset) != computeArrayInitSize(staticComponent))
		{
			throw new Exception("ERROR: Invalid 'Static field' information into DIRECTORY component ('array_init_size')");
		}
		
		// IMPORT_COUNT 
		if (data[31 + offset] != importComponent[3])
		{
			throw new Exception("ERROR: Invalid 'import_count' information into DIRECTORY component");
		}
		
		// APPLET_COUNT
		if (appletComponent != null)
		{
			if (data[32 + offset] != appletComponent[3])
			{
				throw new Exception("ERROR: Invalid 'applet_count' information into DIRECTORY component");
			}
		}
		// end of validation
		
		return data;
	}
	
	/**
	 * Sums the data sizes of all array-init entries of a StaticField component: count at 7,
	 * entries from 9 as a type byte, a two-byte size and the data. Arrays of 4 and 10 bytes give
	 * 14; any exception gives -1.
	 */
	private short computeArrayInitSize(byte[] data)
	{
		short retVal = 0;
		
		try
		{
			short count = Util.byteToShort(data, 7);
			short offset = 0;
			short dataCount = 0;
			for (short loop = 0; loop < count; loop++)
			{
				short size = Util.byteToShort(data, 10 + offset);
				dataCount += size;
				offset += size + 3;
			}
			retVal = dataCount;
		} catch (Exception e)
		{
			retVal = -1;
		}
		return retVal;
	}
	
	/**
	 * Truncates the directory at the first custom entry and sets the byte before it, the custom
	 * count, to 0; customComponentInfos is cleared.
	 */
	private byte[] stripCustomDirectory(byte[] data) throws Exception
	{
		byte[] stripped = null;
		
		int offsetCustomDirectory = this.findCustomComponentsOffset(data);
		
		if (offsetCustomDirectory != -1)
		{
			stripped = new byte[offsetCustomDirectory];
			System.arraycopy(data, 0, stripped, 0, stripped.length);
			// new number of components
			stripped[stripped.length - 1] = (byte)0;
			data = stripped;
		}
		customComponentInfos = null;
		
		return data;
	}
	
	/**
	 * The byte before the first custom entry is read as the count; entries follow back to back,
	 * each aidLength + 4 bytes.
	 */
	private boolean parseCustomComponents(byte[] data) throws Exception
	{
		boolean retVal = true;
		int offsetCustomDirectory = this.findCustomComponentsOffset(data);
		
		if (offsetCustomDirectory == -1)
		{
			// no custom components
			retVal = false;
		}
		else
		{
			// parse custom component data
			customComponentInfos = new CustomComponentInfo[data[offsetCustomDirectory - 1]];
			
			int index = offsetCustomDirectory;
			try
			{
				for (int loop = 0; loop < customComponentInfos.length; loop++)
				{
					customComponentInfos[loop] = new CustomComponentInfo(data, index);
					index += customComponentInfos[loop].aidLength + 4;
				}
				
			} catch (Exception e)
			{
				customComponentInfos = null;
				throw new Exception(e.getMessage());
			}
		}
		return retVal;
	}
	
	/**
	 * Returns -1 when data is null or shorter than the fixed part, when the count byte at
	 * directoryHeaderLength - 1 is 0, or when fewer than 9 bytes follow. Otherwise returns the
	 * first index at or after the fixed part holding a byte of at least 0x80, and throws if none
	 * exists.
	 */
	private int findCustomComponentsOffset(byte[] data) throws Exception
	{
		int offsetCustomDirectory = -1;
		
		if (data == null)
		{
			return offsetCustomDirectory;
		}
		
		if (data.length < directoryHeaderLength)
		{
			return offsetCustomDirectory;
		}
		
		if (data[directoryHeaderLength - 1] == 0)
		{
			return offsetCustomDirectory;
		}

		// can contain only default components
		if (data.length < (directoryHeaderLength + 9))
		{
			return offsetCustomDirectory;
		}

		int loop = directoryHeaderLength;
		for (; loop < data.length;)
		{
			// find first TAG value >= 0x80
			if ((data[loop] & 0xff) < 0x80) loop++;
			else break;
		}
		if (loop == data.length)
		{
			throw new Exception("ERROR: Custom component information into directory component not valid");
		} 
		offsetCustomDirectory = loop;
		
		return offsetCustomDirectory;
	}
	
	/**
	 * Null when the component is not in the map.
	 */
	private byte[] getComponentData(String file) throws Exception
	{
		byte[] result = null;
		
		if (componentMap.containsKey(file))  result = ((ComponentData)componentMap.get(file)).data;
		return result;
	}

	/**
	 * Reads the stream to its end in 1024-byte steps; the caller closes it.
	 */
	private static byte[] readEntryData(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * Inserts E2 { 4F sdaid, C3 signature } right after the APDU header, before the C4 data, keeps
	 * the trailing Le and recomputes Lc. The input must be a single LOAD APDU whose data starts
	 * with C4 and whose Lc matches its length.
	 */
	private byte[] insertDapIntoApdu(byte[] load, byte[] signature, byte[] sdaid) throws Exception
	{
		if (load.length < 9) throw  new Exception("Invalid load APDU!");
		else if (load[5] != (byte)0xC4) throw new Exception("Invalid APDU, missing 'C4' tag (Load File Data Block)!");
		else if (load.length != ((load[4] & 0xff) + 6)) throw new Exception("Invalid APDU, length ('Lc') not valid");
		else
		{
			byte[] header = new byte[5];
			System.arraycopy(load, 0, header, 0, 5);
			
			byte[] data = new byte[load[4] & 0xff];
			System.arraycopy(load, 5, data, 0, data.length);
			
			byte extLength = load[load.length - 1];
			
			byte[] tlv = Util.createTLV((byte)0xC3, signature);
			tlv = Util.createTLV((byte)0xE2, Util.concatByteArray(Util.createTLV((byte)0x4F, sdaid), tlv));
			if (tlv == null) tlv = Util.EMPTY_BYTE_ARRAY;
			
			
			byte[] result = new byte[header.length + tlv.length + data.length + 1];
			System.arraycopy(header, 0, result, 0, header.length);
			System.arraycopy(tlv, 0, result, header.length, tlv.length);
			System.arraycopy(data, 0, result, header.length + tlv.length, data.length);
			result[result.length - 1] = extLength;
			result[4] = (byte)((result.length - 6) &0xff);
			
			return result;
		}
	}


    /**
     * Close errors are ignored.
     */
    public void closeFileInputStream(InputStream in)
	{
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {				
			}
		}
	}	
    
   /**
    * True when Header.cap is the package's only standard component and a hash entry exists under
    * either suffix spelling.
    */
   public static boolean validateLFDBHCapFile(String capFileName) throws JCException {
		
		if(capFileName == null || capFileName.trim().isEmpty()) {
			throw new JCException(-8, null, "Failed to read CAP file. Verify the input cap file name. ");
		}

		ZipFile cf = null;
		try {
			cf = new ZipFile(capFileName);
			String pkgPath = "";
			Enumeration<? extends ZipEntry> entries = cf.entries();
			while (entries.hasMoreElements()) {
				String name = (entries.nextElement()).getName();
				if (name.endsWith(HEADER_FILE_NAME)) {
					int pkgPathLen = name.length() - HEADER_FILE_NAME.length();
					pkgPath = name.substring(0, pkgPathLen);
					break;
				}
			}
			if (pkgPath == null || pkgPath.length() == 0) {
				throw new JCException(-3, null,
						"Incomplete CAP file, no package found in the CAP file.");
			}
			// count the cap file components present.
			int numOfCapFileComponentExist = 0;
			for (int i = 0; i < componentFiles.length; i++) {
				ZipEntry zipEntry = null;
				zipEntry = cf.getEntry(pkgPath + componentFiles[i]);
				if (zipEntry != null)
					numOfCapFileComponentExist++;
			}
			// do further validation if only header.cap component exists.
			if (numOfCapFileComponentExist == 1 && cf.getEntry(pkgPath + componentFiles[0]) != null) {
				for (int i = 0; i < 1; i++) {
					String lfdbhFileName = "meta-inf/" + pkgPath.replace('/', '-') + LFDBH_NAME_SUFFIX + '-' + COMPLIANT_HASH_ALGO_CIPHER_CAP;
					if (cf.getEntry(lfdbhFileName) != null) {
						return true;
					}
					lfdbhFileName = "meta-inf/" + pkgPath.replace('/', '-') + LFDBH_NAME_SUFFIX + '-' + HASH_SHA256;
					if (cf.getEntry(lfdbhFileName) != null) {
						return true;
					}
				}
			}
			return false;
		} catch (IOException ioEx) {
			throw new JCException(-8, null, "Failed to read CAP file. ");
		} finally {
			try {
				if (cf != null)
					cf.close();
			} catch (IOException ioEx) {
				throw new JCException(-8, null, "Failed to read CAP file. ");
			}
		}
	}
   
   /**
    * True when Header.cap is the package's only standard component and any of dap1 to dap10
    * exists; unlike loadCode, gaps are allowed here.
    */
   public static boolean validateDAPCapFile(String capFileName) throws JCException {
		
		if(capFileName == null || capFileName.trim().isEmpty()) {
			throw new JCException(-8, null, "Failed to read CAP file. Verify the input cap file name. ");
		}

		ZipFile cf = null;
		try {
			cf = new ZipFile(capFileName);
			String pkgPath = "";
			Enumeration<? extends ZipEntry> entries = cf.entries();
			while (entries.hasMoreElements()) {
				String name = (entries.nextElement()).getName();
				if (name.endsWith(HEADER_FILE_NAME)) {
					int pkgPathLen = name.length() - HEADER_FILE_NAME.length();
					pkgPath = name.substring(0, pkgPathLen);
					break;
				}
			}
			if (pkgPath == null || pkgPath.length() == 0) {
				throw new JCException(-3, null,
						"Incomplete CAP file, no package found in the CAP file.");
			}
			// count the cap file components present.
			int numOfCapFileComponentExist = 0;
			for (int i = 0; i < componentFiles.length; i++) {
				ZipEntry zipEntry = null;
				zipEntry = cf.getEntry(pkgPath + componentFiles[i]);
				if (zipEntry != null)
					numOfCapFileComponentExist++;
			}
			// do further validation if only header.cap component exists.
			if (numOfCapFileComponentExist == 1 && cf.getEntry(pkgPath + componentFiles[0]) != null) {
				for (int i = 0; i < MAX_DAP_BLOCKS; i++) {
					String metaInfFileName = "meta-inf/" + pkgPath.replace('/', '-') + "dap1";
					metaInfFileName = metaInfFileName.substring(0, metaInfFileName.length() - 1) + (i + 1);
					if (cf.getEntry(metaInfFileName) != null) {
						return true;
					}
				}
			}
			return false;
		} catch (IOException ioEx) {
			throw new JCException(-8, null, "Failed to read CAP file. ");
		} finally {
			try {
				if (cf != null)
					cf.close();
			} catch (IOException ioEx) {
				throw new JCException(-8, null, "Failed to read CAP file. ");
			}
		}
	}
}
