package com.ralvelor.id.wrapper.calypso;

import com.ralvelor.id.wrapper.calypso.terminal.CalypsoTerminal;
import com.ralvelor.id.wrapper.calypso.terminal.Installation;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.ByteBuffer;

/**
 * JNA wrapper for libashsgdp.dll
 */
public interface JNACalypsoWrapper extends Library {
	
	/**
	 * The library is loaded once, when this interface is first initialized. The path is the
	 * install directory returned for libashsgdp.dll plus the architecture-specific file name. If
	 * loading fails, interface initialization fails, and every later use of CALYPSO fails as well.
	 */
	JNACalypsoWrapper CALYPSO = (JNACalypsoWrapper) Native.loadLibrary(Installation.getInstallDirOfLibrary("libashsgdp.dll", JNACalypsoWrapper.class)+System.getProperty("file.separator")+CalypsoTerminal.getDllBasedon32Or64Arch(), JNACalypsoWrapper.class);

	/* Result codes */
	/** ISO7816-4 ENGINE result code. Success */
	public static final int  SW_OK = 0x9000; 
	/** ISO7816-4 ENGINE result code. Unable to connect to SGDP Device */
	public static final int  ERR_CONNECT_LINK_FAILED = 0x7001;
	/** ISO7816-4 ENGINE result code. Unable to Select SGDP Interface */
	public static final int  ERR_CONNECT_SELECT_FAILED = 0x7002;
	/** ISO7816-4 ENGINE result code. Communication error. */
	public static final int  ERR_COMM_ERROR = 0x7003;
	/** ISO7816-4 ENGINE result code. Out of memory */
	public static final int  ERR_MEMORY = 0x7020;
	/** ISO7816-4 ENGINE result code. General error */
	public static final int  ERR_GENERAL_ERROR = 0x7021;
	/** ISO7816-4 ENGINE result code. Wrong Response received from Card */
	public static final int  ERR_WRONG_RESPONSE = 0x7022;
	/** ISO7816-4 ENGINE result code. API error */
	public static final int  ERR_API_ERROR = 0x7023;
	/** ISO7816-4 ENGINE result code. Tag Length Value missing */
	public static final int  ERR_TLV_MISSING = 0x7024;
	/** ISO7816-4 ENGINE result code. Hash Comparison failed */
	public static final int  ERR_HASH_COMPARE_FAILS = 0x7025;
	/** ISO7816-4 ENGINE result code. Buffer too small */
	public static final int  ERR_BUF_TOO_SMALL = 0x7026;
	/** ISO7816-4 ENGINE result code. Crypto Engine error */
	public static final int  ERR_CRYPTO_ENGINE_FAILED = 0x7027;
	/** ISO7816-4 ENGINE result code. Unable to compare */
	public static final int  ERR_PATTERN_COMPARE_FAILED = 0x7028;
	/** ISO7816-4 ENGINE result code. Not implemented */
	public static final int  ERR_NOT_IMPLEMENTED = 0x7029;
	/** ISO7816-4 ENGINE result code. File Not Found */
	public static final int  ERR_FILE_SYSTEM = 0x7030;
	/** ISO7816-4 ENGINE result code. Key doesn't exist */
	public static final int  ERR_NO_PRIVATE_KEY = 0x7031;

	/** SCP result code. Success */
	public static final int  SCP_OK = 0x9000;
	/** SCP result code. Undefined channel Id */
	public static final int  SCP_UNDEFINED_CHANNEL_ID = 0x7041;
	/** SCP result code. Fail */
	public static final int  SCP_FAIL = 0x7042;
	/** SCP result code. Card Cryptogram fails to verify */
	public static final int  SCP_CARD_CRYPTOGRAM_FAILS_TO_VERIFY = 0x7043;
	/** SCP result code. Parameter error */
	public static final int  SCP_PARAMETER_ERROR = 0x7044;
	/** SCP result code. RSP Mac verification failed */
	public static final int  SCP_RSP_MAC_FAIL = 0x7050;
	/** SCP result code. SCP Decoding failure */
	public static final int  SCP_DECODE_FAIL = 0x7051;
	
	/** Ticket Office Host Comm Interface SGDP Reset Type - Warm*/
	public static final byte SGDP_WARM_RESET = 0x00;
	/** Ticket Office Host Comm Interface SGDP Reset Type - Cold*/
	public static final byte SGDP_COLD_RESET = 0x01;
	
	
	/** APDU Structure Offset - CLA*/
	public static final int APDU_OFFSET_CLA = 0;
	/** APDU Structure Offset - Instruction*/
	public static final int APDU_OFFSET_INS = 1;
	/** APDU Structure Offset - P1*/
	public static final int APDU_OFFSET_P1 = 2;
	/** APDU Structure Offset - P2*/
	public static final int APDU_OFFSET_P2 = 3;
	/** APDU Structure Offset - Lc*/
	public static final int APDU_OFFSET_LC = 4;
	
    /**
     * These are the only values the TyCommIntfInfo constructor that takes a single string accepts.
     */
    public interface TyCommInterface{
    	
		public final static int	COMM_INTF_SERIAL 	= 0;
		public final static int	COMM_INTF_ETH		= 1;
	}
    public interface ECCCurve
    {
    	public final static int	ECCCurve_NIST_P192 = 1;
    	public final static int	ECCCurve_NIST_P224 = 2;
    	public final static int	ECCCurve_NIST_P256 = 3;
    	public final static int	ECCCurve_BrainPoolP192r1 = 4;
    	public final static int	ECCCurve_BrainPoolP224r1 = 5;
    	public final static int	ECCCurve_BrainPoolP256r1 = 6;
    }

	/**
	 * Success is 0x9000 in all three code sets here, so a single success check covers engine, SCP
	 * and SGDP results. The error codes sit in separate 0x70xx ranges.
	 */
	public interface TySGDPRetCodes{
		
		public final static int	RET_SUCCESS				= 0x9000;
		public final static int	RET_SEND_FAILED			= 0x7010;
		public final static int	RET_RECV_FAILED			= 0x7011;
		public final static int	RET_CONNECT_FAILED		= 0x7012;
		public final static int	RET_DISCONNECT_FAILED	= 0x7014;
		public final static int	RET_INVALID_ARG			= 0x7015;
		public final static int	RET_INVALID_HANDLE		= 0x7016;
	
	}

	/**
	 * Connect the SGDP terminal
	 * @param pAPDU
	 * @return
	 */
	public int SGDPConnect(Pointer pAPDU);
	
	/**
	 * Transceive the command to SGDP terminal
	 * @param pAPDU
	 * @return
	 */
	public int SGDPTranscieve(Pointer pAPDU);
	
	/**
	 * Transceive the raw command to SGDP terminal
	 * @param cmdBuf Command array
	 * @param cmdBufLen Command array len
	 * @param rspBuf Response buffer
	 * @param rspLen Response buffer len
	 * @return
	 */
	public int SGDPTranscieveRaw(ByteBuffer cmdBuf, short cmdBufLen, ByteBuffer rspBuf, NativeLongByReference rspLen);
	
	/**
	 * Resets the SGDP Interface based on reset type provided. Only Ticket Office Host Comm
	 * Interface. Check CSC Code for mapping
	 * @param resetType
	 * @param time
	 * @return
	 */
	public int SGDPReset(byte resetType, short time);
	
	/**
	 * Disconnect from SGDP Interface
	 * @return
	 */
	public int SGDPDisconnect();
}
