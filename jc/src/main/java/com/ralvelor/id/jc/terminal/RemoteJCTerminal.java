/*
 * Drives a JavaCard terminal on a remote server over TCP with JRCP, using the JRCP 2+ message set
 * when the server's terminal-information reply says so and the 0.9 (V1) messages otherwise. init
 * parses a target string into host, ports, protocol, initialization data and a reader spec. open
 * connects, first starting a local TCP server process in PCSC mode, then creates the
 * JCTcpChannelClient and detects the version; for 2+ it also picks a reader NAD from the server's
 * reader list and probes that node's features. send, waitForCard and the execute* helpers then
 * address either the default node or an override NAD left by checkForUserNad, and the SWPDWP
 * protocols go through HCI framing. Per-NAD ReaderFlags in nodeByNad hold the feature bits and the
 * once-per-node seed and echo markers that sendRequest sends before every 2+ request; close tears
 * down sockets, client, plugin and local server, so init and open must come before any exchange.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.jc.JCEventHandler;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.JCTcpChannelClient;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.HCIHostController;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.JCShellBasePlugin;
import com.ralvelor.id.jc.tools.JCShellPlugin;
import com.ralvelor.id.jc.tools.LinuxUtil;
import com.ralvelor.id.jc.tools.RFRegistryEntry;
import com.ralvelor.id.jc.tools.ReaderUtil;
import com.ralvelor.id.jc.tools.TypeARegistryEntry;
import com.ralvelor.id.jc.tools.TypeBRegistryEntry;
import com.ralvelor.id.jc.tools.TypeFRegistryEntry;
import com.ralvelor.id.jc.tools.Util;
import com.ralvelor.id.jrcp.JRCPException;
import com.ralvelor.id.jrcp.client.JRCPoverTCPChannelClient;
import com.ralvelor.id.jrcp.messages.GenericStatusCode;
import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.messages.cold_reset.ColdResetRequestMessage;
import com.ralvelor.id.jrcp.messages.cold_reset.ColdResetResponseMessage;
import com.ralvelor.id.jrcp.messages.controller_configuration.ControllerConfigurationRequestMessage;
import com.ralvelor.id.jrcp.messages.controller_configuration.ControllerConfigurationResponseMessage;
import com.ralvelor.id.jrcp.messages.device_specific.DeviceSpecificRequestMessage;
import com.ralvelor.id.jrcp.messages.device_specific.DeviceSpecificResponseMessage;
import com.ralvelor.id.jrcp.messages.event.EventRequestMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlRequestMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlResponseMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusRequestMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusResponseMessage;
import com.ralvelor.id.jrcp.messages.set_io_pin.SetIOPinRequestMessage;
import com.ralvelor.id.jrcp.messages.set_io_pin.SetIOPinResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationRequestMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingStatusCode;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationResponseMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingStatusCode;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardRequestMessage;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardResponseMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetRequestMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolRequestMessage;
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolResponseMessage;
import com.ralvelor.id.jrcp.v1messages.debug.V1DebugRequestMessage;
import com.ralvelor.id.jrcp.v1messages.debug.V1DebugResponseMessage;
import com.ralvelor.id.jrcp.v1messages.error.V1ErrorRequestMessage;
import com.ralvelor.id.jrcp.v1messages.error.V1ErrorResponseMessage;
import com.ralvelor.id.jrcp.v1messages.initialization_data.V1InitializationDataRequestMessage;
import com.ralvelor.id.jrcp.v1messages.initialization_data.V1InitializationDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.send_data.V1SendDataRequestMessage;
import com.ralvelor.id.jrcp.v1messages.send_data.V1SendDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.status.V1StatusRequestMessage;
import com.ralvelor.id.jrcp.v1messages.status.V1StatusResponseMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationResponseMessage;
import com.ralvelor.id.jrcp.v1messages.wait_for_card.V1WaitForCardRequestMessage;
import com.ralvelor.id.jrcp.v1messages.wait_for_card.V1WaitForCardResponseMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.apache.commons.io.FilenameUtils;

/**
 * Remote JC terminal, which connects to a socket using JRCP.
 * Uses the JRCP 2+ features when the remote server reports them, otherwise the JRCP 0.9 messages.
 */
public class RemoteJCTerminal extends JCTerminal {
	
	// Generic parameters used on JRCP Layer
	static final int BUFFER_32k 	= 32767;
	static final int BUFFER_64k 	= 65535;
	static final int BUFFER_128k	= 131071;	
	static final int TCPIP_BUFFER_SIZE = 6;
	static final int APDU_EXTBUF_SIZE = 65541;
	
	/**
	 * The GATE_ values index gateNames and are switched on in setSWPGate; with a secondary port, 1
	 * and 4 pick the APDU socket and 0, 2 and 3 the contactless socket.
	 */
	public static final byte GATE_WIRED_MODE = 1;
	public static final byte GATE_APDU_CARD_ETSI =4;
	public static final byte GATE_CARD_EMULATION_TYPEA = 0;
	public static final byte GATE_CARD_EMULATION_TYPEB = 2;
	public static final byte GATE_CARD_EMULATION_TYPEF = 3;
	public static final String TYPE_A_RF_GATE = "Type A Card RF Gate";
	public static final String TYPE_B_RF_GATE = "Type B Card RF Gate";
	public static final String TYPE_F_RF_GATE = "Type F Card RF Gate";
	public static final String APDU_ETSI_GATE = "APDU ETSI Gate";
	public static final String APDU_GATE = "APDU Gate";
	/**
	 * The order must follow the GATE_ values: 0 Type A, 1 APDU Gate, 2 Type B, 3 Type F, 4 APDU
	 * ETSI. setSWPGate indexes this array with the gate byte, so only ids 0 to 4 have an entry.
	 */
	private static final String []gateNames = {TYPE_A_RF_GATE, APDU_GATE, TYPE_B_RF_GATE,
													TYPE_F_RF_GATE,APDU_ETSI_GATE};
	
	/**
	 * Gate ids returned by getRFGateIdFromString and sent as the first parameter byte of the
	 * simulator registry read in getCardRFRegistryParam; only the three card RF gate ids have a
	 * case there.
	 */
	public static final byte TYPE_A_CARD_RF_GATE_ID = 0x23;
	public static final byte TYPE_B_CARD_RF_GATE_ID = 0x21;
	public static final byte TYPE_F_CARD_RF_GATE_ID = 0x24;
	public static final byte APDU_CARD_GATE_ID = 0x30;
	public static final byte CONNECTIVITY_GATE_ID = 0x41;
	public static final byte TYPE_A_READER_RF_GATE_ID = 0x13;
	public static final byte TYPE_B_READER_RF_GATE_ID = 0x11;
	
	public static final String PROTOCOL_T0 = "T0";
	public static final String PROTOCOL_T0TPDU = "T0_TPDU";
	public static final String PROTOCOL_T1 = "T1";
	public static final byte PROTOCOL_MASK = (byte) 0x0F;
	/**
	 * initProtocol builds the change-protocol byte as (media type << 4) | protocol with media type
	 * 0, so T0 and T0_TPDU send 0x00 and T1 sends 0x01; executeChangeProtocolRequest splits it
	 * back with the same nibble layout.
	 */
	public static final byte PROT_T0 = (byte) 0x00;
	public static final byte PROT_T1 = (byte) 0x01;
	
	/**
	 * Status that device-specific replies must carry, and the reply simulator commands must
	 * return, to count as success; compared byte by byte with Util.compareBytes.
	 */
	private static final byte[] successStatus = new byte[] {(byte) 0xee, (byte) 0x00};

	/**
	 * Both SWPDWP names route send and waitForCard through the HCI controller when the default
	 * node has the primary feature; in executeHCICommands they differ only in the chunk size, 29
	 * versus 280 bytes.
	 */
	public static final String PROTOCOL_SWPDWP = "SWPDWP";
	public static final String PROTOCOL_SWPDWP_MB = "SWPDWPMB";
	
	/**
	 * Wrapped protocol names that init accepts as protocol fields and stores in protocol as typed.
	 */
	private static final String wrappedT0T1Protocol = "WRAPPED_T0_T1";
	private static final String wrappedT1Protocol = "WRAPPED_T1";
	private static final String wrappedT0Protocol = "WRAPPED_T0";
	private static final String wrappedT0T1Alias = "WRAPPED_T0_T1"; 
	
	/**
	 * Keywords init looks for in the target string; the one found marks where the reader part
	 * starts, and PCSC switches to starting a local TCP server. These matches are case-sensitive,
	 * except the REMOTE test on the last colon field.
	 */
	private static final String remoteKeyword ="REMOTE";
	private static final String remoteReaderName ="Remote";
	private static final String pcscKeyword = "PCSC";	
	private static final String scCommKeyword = "SCComm";
	private static final String scrKeyword = "SCR";
	private static final String mp65Keyword = "MP65";
	private static final String mp300Keyword = "MP300";
	private static final String mp500Keyword = "MP500";
	private static final String pcscLowerKeyword = "pcsc";
	private static final String oneString = "1";
	private static final String zeroString = "0";
	
	// options of the local TCP server utility
	private static final String portOption = "-port";	
	/**
	 * Command-line options passed to the local TCP server executable by startTCPServer.
	 */
	private static final String readerOption = "-reader";
	private static final String logOption = "-log";
	private static final String helpOption = "-help";
	private static final String listReadersOption = "-list-readers";
	
	/**
	 * defaultPort is used when init gets no target or a plain host string; pcscPort is set
	 * whenever a reader keyword is found, and a numeric field in the target overrides either.
	 */
	private static final int defaultPort = 8050;
	private static final String defaultPortString = Integer.toString(defaultPort);
	private static final int pcscPort = 8060;
	private static final String pcscPortString = Integer.toString(pcscPort);
	
	/**
	 * Server-side duration of the last v2 request, taken by recordResponseTime from the reply's
	 * request and response stamps; adjustProcessTime reports it instead of the local stopwatch
	 * when the default node has the timing (tertiary) feature.
	 */
	private long remoteProcessTime = 0;

	private static final String localhostName = "localhost";
	private static final String t1ProtocolName = "T1";	
	private static final String remoteDefaultName = "Remote"; 
	/**
	 * findTcpServerPath tries the relative tcpserver path first from the working directory, then
	 * under resourcesDir, then under the directory named by the JCSHELL_TCPINTERFACE property.
	 */
	private static final String resourcesDir = "src/main/resources/";
	private static final String tcpServerDir = "tcpserver/";
	private static final String tcpServerWinPath = tcpServerDir + "tcpserver_win32.exe";
	private static final String tcpServerMacPath = tcpServerDir + "tcpserver_mac";
	private static final String tcpServerLinuxPath = tcpServerDir + "tcpserver_linux";
	/**
	 * Matched as substrings of the lower-cased os.name property, Windows first, so any name
	 * containing "win" selects the .exe.
	 */
	private static final String osWinKey = "win";
	private static final String osMacKey = "mac";
	private static final String osNixKey = "nix";
	private static final String osNuxKey = "nux";
	private static final String osAixKey = "aix";
	
	/**
	 * Exact terminal-information text that makes open switch to JRCP 2+ messages; any other reply,
	 * including null, keeps 0.9.
	 */
	private static final String jrcpV2Name = "JRCP Protocol 2+";
	/**
	 * Hex prefix of INS and P1 that executeHCICommands takes as a SELECT by name (INS 0xA4, P1
	 * 0x04) and hands to the HCI controller instead of sending it as data.
	 */
	private static final String selectAppletPrefix = "A404";
	/**
	 * Base name of the HCI log file; openHciLogWriter appends a timestamp and refuses any path not
	 * starting with it.
	 */
	private static final String hciLogPrefix = "hciLog"; 
	private static final String newlineString = "\n"; 
	public static final String FRAME_SENT = "Frame sent: ";
	public static final String FRAME_RECEIVED = "Frame Received: ";
	/**
	 * Largest HCI frame, header bytes included, sent as one piece for SWPDWP and SWPDWPMB
	 * respectively; longer commands are split by splitData.
	 */
	static final int HCI_CHUNK_MAX_SIZE = 29;
	static final int MB_CHUNK_MAX_SIZE = 280;
	
	/** NAD used by JRCP 0.9 messages */
	private static final byte legacyNad = 33;
	/** NAD value of an unmapped reader */
	private static final byte unmappedNad = -1;
	/** Pipe used when the HCI controller has no pipe for the node */
	private static final byte defaultPipeId = 69;
	/** Flag of the last chunk in the HCI header */
	private static final byte lastChunkFlag = -128;
	
	/**
	 * System property naming a directory for the TCP server executable; findTcpServerPath joins
	 * its value to the relative path without a separator, so it needs a trailing one.
	 */
	private static final String tcpInterfaceProperty = "JCSHELL_TCPINTERFACE";
	/**
	 * open loads this class by name, initializes it under simulatorPluginName and registers it in
	 * the shell's plugin maps; close removes it again.
	 */
	private static final String simulatorPluginClass = "com.ralvelor.id.jc.tools.SimulatorPlugin";
	private static final String invalidOptionsMessage = "Invalid command options provided. ";
	private static final String simulatorPluginName = "JCOPSimu";
	/**
	 * Substring of the controller identifier (feature control sub-MTY 3) that marks the remote end
	 * as a simulator in initReader.
	 */
	private static final String simulatorIdentifier = "JCOP Simulator";
	
	/**
	 * Lower-cased os.name, cached for all instances on first use by findTcpServerPath.
	 */
	private static String osName = null;
	
	// Host details initialized by connect and init
	private String host;
	/**
	 * Host and port are set by init (localhost:8050 by default, 8060 once a reader keyword is
	 * seen), and open(int) may replace the port.
	 */
	private int port;

	/** Attribute to store reader name configured for the remote terminal by the user */
	private String configuredReaderName = null;


	/** It stores the value, if user is passing any NAD value through command options */
	private byte overrideNad = 0x00;
	/**
	 * Number of HCI gate parameters sendHCIData queries; retrieveGateID sets it to 9, 6 or 3 for
	 * the Type A, B or F gate.
	 */
	private int gateParamCount = 0;
	/** Variable to hold Gate parameter length */
	private int gateParamLength = 0;
	/** Set when a NAD value was provided by the user for the current command. */
	private boolean userNadSet = false;
	/** Distinguish whether user initiated JRCP connection with configured reader name instead of default connected ETSI gate */
	private boolean defaultNodeFromReader = false;
	/**
	 * Primary Socket instance.
	 */
	private Socket socket;
	/** Contactless Socket Instance */
	private Socket rfSocket;
	/**
	 * Socket on the primary port; socket normally aliases it, and setSWPGate points socket at it
	 * or at rfSocket when a secondary port was given.
	 */
	private Socket apduSocket;
	
	/**
	 * Last failure text; toString returns it until a terminal-information reply has been received.
	 */
	private String lastErrorMessage;
	/**
	 * Text after the first '/' in the init target; open sends it as JRCP 0.9 initialization data,
	 * encoded ISO-8859-1.
	 */
	private String initData;
	/**
	 * Set when the init target names a protocol; open then calls initProtocol, otherwise the
	 * protocol is left as it is.
	 */
	private boolean protocolSpecified = false;
	/**
	 * The first numeric field of the target becomes port and any later ones secondaryPort; the
	 * flag carries across init calls and only close clears it.
	 */
	private boolean secondaryPortSet = false;
	private boolean hciParamQuery = false;
	
	/**
	 * Protocol name in use, compared with the PROTOCOL_ constants by send, waitForCard and
	 * executeHCICommands; close sets it back to null, and waitForCard may switch it to T0 from the
	 * ATR.
	 */
	private String protocol = null;
	// starting TCP Server
	private String readerType;	
	/**
	 * Reader wanted by the user, from the PCSC or reader part of the target; initReader looks up
	 * its NAD, and startTCPServer passes the part after '|' to the local server.
	 */
	private String readerName;
	/**
	 * Reader name sendHCIData uses to pick the HCI gate; kept in step with readerName, and set to
	 * the first active reader when initReader chooses one itself.
	 */
	private String defaultReaderName;
	/**
	 * Second TCP port for the contactless socket, -1 when there is none; init resets it to -1
	 * before parsing the fields.
	 */
	private int secondaryPort;
	/**
	 * Local TCP server started in PCSC mode and its two output pipes; closeTCPServer ends it and
	 * clears these.
	 */
	private Process tcpServerProcess = null;
	private InputStream tcpErrorStream = null;
	private InputStream tcpInputStream = null;
	
	/**
	 * This attribute is present to know if simulator is involved behind remote port. 
	 */
	private boolean simulatorConnected = true;

	/**
	 * Set by initReader when the controller identifier names the simulator; when it does not,
	 * initReader leaves the default node unmapped.
	 */
	private boolean remoteIsSimu = false;
	/**
	 * PCSC mode: the local TCP server is started with its -log option, and simulatorConnected is
	 * false, which makes open start that server.
	 */
	private boolean pcscMode = false;
	/**
	 * This attribute determines JRCP Protocol version, it is true if remote server is JRCP 2+, else false.
	 */
	private boolean jrcpV2Plus = false;
	/**
	 * This flag will identify if simulator plugin is registered or not.
	 */
	private boolean simulatorPluginRegistered = false;
	
	/**
	 * Remote echo is sent only while this is set and shell tracing is on; PCSC mode clears it, and
	 * remoteEcho clears it for the connection once the endpoint answers -9.
	 */
	private boolean remoteEchoEnabled = true;

	// JRCP Client instance
	private JCEventHandler eventQueue = new JCEventHandler();
	/**
	 * Created by open over the active socket, replaced by setSWPGate when the socket changes, and
	 * closed and nulled by close; most methods here need it to be non-null.
	 */
	private JCTcpChannelClient jrcpClient = null;
	/**
	 * Handles HCI initialization, pipe ids, ATR and SELECT for the SWPDWP protocols; close resets
	 * its init and card-manager flags.
	 */
	private HCIHostController hciController = new HCIHostController();

	/**
	 * Terminal-information string from the last open; its value decides the JRCP version, and
	 * toString shows it.
	 */
	private String terminalInfo = null;
	/**
	 * Map of all the reader names and NAD values for the reader names as returned by the remote server
	 */
	private Map<String, Byte> nadByReaderName = new LinkedHashMap<String, Byte>();
	
	/** Map of flags by their NAD values. */
	private Map<Byte, ReaderFlags> nodeByNad = new LinkedHashMap<Byte, ReaderFlags>();
	/** Flags of the default node. */
	private ReaderFlags defaultNode = null;
	/**
	 * Node with code -1 (0xFF), the NAD of a reader the server lists as unmapped; initReader makes
	 * it the default node when the remote end is not the simulator.
	 */
	private static final ReaderFlags unmappedNode =new ReaderFlags((byte) -1);
	/**
	 * 0x21 is the same value as legacyNad (33); in JRCP 0.9 mode open makes this the default node.
	 */
	private static final ReaderFlags legacyNode = new ReaderFlags((byte) 0x21);
	/**
	 * Names among the three Type A/B/F RF gates in the last reader list; initReader disconnects
	 * the first mapped one before connecting another reader.
	 */
	private HashSet<String> typeReaderNames = new HashSet<String>();

	@Override
	public int getProcessTimeOptions() {
		return 0;
	}
	
	/**
	 * Gets the timing for the last transaction.
	 * @return time in micro seconds.
	 */
	@Override
	public long getProcessTimeLastAPDU() {
		return(processTimeLastAPDU);
	}

	/**
	 * Gets the timing for all transactions. If jrcp is used and DUT is selected as timing server, then returns transaction time reported by DUT Server
	 * @return time in micro seconds.
	 */
	@Override
	public long getProcessTimeTrans() {
		// The remote timer is asked only when the default node has the timing feature. Sub-MTY 2
		// builds a query request, and the time measured by the device under test replaces the
		// local sum. Otherwise the microseconds added up by send and waitForCard are returned.
		// open has to have set the default node first.
		if (jrcpV2Plus && defaultNode.isTertiary()) {
			
			TimingInformationResponseMessage timingResp = executeTimingInformationRequest(jrcpClient, defaultNode.getCode(), Util.EMPTY_BYTE_ARRAY, 0, (short) 2,jrcpV2Plus);
			
			if (timingResp.getStatus()!= TimingStatusCode.OK) {
				throw new JCException(-8, null, "Failed to get the timing information from the remote server. ");
			}
			return timingResp.getMeasuredTime(); 
			
		}
		return processTimeTrans;
	}

	/**
	 * Resets the amount of time for this test cycle. If jrcp is used and DUT is selected as timing server, then the remote timer will be reset.
	 */
	@Override
	public void resetProcessTimeTrans() {
		// Sub-MTY 1 builds a timing reset request; without the timing feature only the local
		// counter is cleared.
		if (jrcpV2Plus && defaultNode.isTertiary()) {
			// reset the timer value at the server
			if (executeTimingInformationRequest(jrcpClient, defaultNode.getCode(), Util.EMPTY_BYTE_ARRAY, 0, (short) 1,jrcpV2Plus).getStatus()!= TimingStatusCode.OK) {
				throw new JCException(-8, null, "Failed to reset the remote timer");
			}
		} else {
			processTimeTrans = 0L;
		}
	}
	
	/**
	 * 
	 * @param nad NAD value 
	 * @param enable true for setting the OPT_TR_TC_REQUEST, false for unsetting the option
	 */
	public void timingInformationEnableTrTc(byte nad, boolean enable) {
		
		// Unknown NADs are ignored. Sub-MTY 5 reads the available options, and only if TR_TC is
		// among them does sub-MTY 4 read the current mask and sub-MTY 3 write it back with the
		// TR_TC bit set or cleared. A second sub-MTY 4 read must then return exactly the written
		// mask. A failed write and a mismatch both throw -8. executeTimingInformationRequest also
		// needs the default node's timing flag for every one of these requests.
		ReaderFlags node = nodeByNad.get(nad);
		if (node == null) {
			return;
		}
		
		if (jrcpV2Plus && node.isTertiary()) {
			
			int options =  executeTimingInformationRequest(jrcpClient, nad, Util.EMPTY_BYTE_ARRAY, 0, (short) 5,jrcpV2Plus).getSupportedOptions();
			
			if ((options & TimingInformationRequestMessage.OPT_TR_TC_REQUEST) != 0) {
				
				/* Get the current options and set the required one. */
				 options =  executeTimingInformationRequest(jrcpClient, nad, Util.EMPTY_BYTE_ARRAY, 0, (short) 4,jrcpV2Plus).getCurrentOptions();
				 TimingInformationResponseMessage res = null;
				 int newMask = -1;
				 if (enable) {
					 newMask = options | TimingInformationRequestMessage.OPT_TR_TC_REQUEST;
					 
					 res = executeTimingInformationRequest(jrcpClient, nad, Util.EMPTY_BYTE_ARRAY, newMask, (short) 3,jrcpV2Plus); 
					 
				 } else {
					 newMask = options & ~TimingInformationRequestMessage.OPT_TR_TC_REQUEST;
					 res =  executeTimingInformationRequest(jrcpClient, nad, Util.EMPTY_BYTE_ARRAY, newMask, (short) 3,jrcpV2Plus); 
				 }
				
				if (res.getStatus() != TimingStatusCode.OK) {
					throw new JCException(-8, null, "Failed to set options");
				}
				
				// Read back to confirm the server kept the mask; a server that changes other bits
				// as well fails here.
				if (executeTimingInformationRequest(jrcpClient, nad, Util.EMPTY_BYTE_ARRAY, 0, (short) 4,jrcpV2Plus).getCurrentOptions() != newMask) {
					throw new JCException(-8, null, "Failed to set options");
				}
			}
		}
	}
	
	/**
	 * This API will retrieve NAD value from NAD by reader name mapping
	 * @param rdrName Name of the reader
	 * @return NAD value of passed reader name
	 */
	public Byte getNadFromMapping(String rdrName) {
		// Returns null for a name the server did not list and -1 for a listed but unmapped reader;
		// the map is rebuilt on every reader list.
		return nadByReaderName.get(rdrName);
	}
	
	/**
	 * If <code>target</code> is of the form <i>hostname</i>:<i>port</i>,
	 * <code>hostname</code> and <code>port</code> are extracted and used for the connection.
	 * Otherwise, if <code>target</code> is a Socket, the target's socket is used as connection.
	 * @param target the string to parse (host:port), or a Socket
	 */
	@Override
	public JCTerminal init(Object target) {
		// No target: connect to a simulator on localhost:8050 with no initialization data and no
		// secondary port.
		if (target == null) {
			// open default port for Simulator
			host = localhostName;
			port = defaultPort;		
			readerType = remoteReaderName;			
			
			initData = null;
			secondaryPort = -1;
			socket = null;
			apduSocket = null;
			rfSocket = null;
			
		} 
		else if (target instanceof String) {
			String s = (String) target;
			host = localhostName;
			port = defaultPort;
			secondaryPort = -1;
			//check if there is slash, and if yes, set the initialization data
			int slash = s.indexOf("/");
			if (slash >= 0) {
				initData = s.substring(slash + 1);
				s = s.substring(0, slash);
			} else {
				initData = null;
			}
			
			int serialIndex = -1;
			
			List<String> s2 = null;
			// For a REMOTE target the last colon field may name a gate reader, as in REMOTE:"Type
			// A Card RF Gate". The quotes are stripped, the name is stored as configuredReaderName
			// for initReader, and the field is removed so that the rest is parsed as usual.
			if (s.toLowerCase().contains(remoteKeyword.toLowerCase())) {
				s2 = new ArrayList<String>();
				String[] ss = s.split(":");
				for (String k: ss) {
					s2.add(k.trim());
				}
				
				String genericreader = s2.get(s2.size()-1);
				if ((genericreader.contains("Type") || genericreader.contains("APDU")) && !genericreader.toLowerCase().contains(remoteKeyword.toLowerCase()))	{
					int initquotes = genericreader.indexOf("\"");
					int endquotes = genericreader.lastIndexOf("\"");
					if (initquotes == 0 && endquotes > 0) {
						genericreader = genericreader.substring(initquotes + 1, genericreader.lastIndexOf("\""));
					}
					configuredReaderName = genericreader; 
					// recreate the remote option
					s2.remove(s2.size()-1);
					StringBuilder sb = new StringBuilder();
					for (String k: s2) {						
						sb.append(k);
						sb.append(":");
					}
					String temp = sb.toString();
					s = temp.substring(0, temp.lastIndexOf(":")).trim();
				}
			}			
			
			// check if contains quotes
			int initquotes = s.indexOf("\"");
			int lastquotes = s.lastIndexOf("\"");			
			
			if (s.contains(pcscKeyword)) {		
				serialIndex = s.indexOf(pcscKeyword);
				
				if (initquotes == -1 || serialIndex == initquotes + 1) {
					simulatorConnected = false;
					remoteEchoEnabled = false;
					pcscMode = true;
					
					if (lastquotes!=-1) {
						// Everything from the keyword up to the closing quote, here "PCSC|ANY", is
						// resolved against the local PC/SC readers now rather than at open.
						readerName= resolvePcscReader(s.substring(serialIndex, lastquotes));							
					} else {
						readerName= resolvePcscReader(s.substring(serialIndex));
					}					
					
					defaultReaderName =  readerName;
					//tcpserver pcsc port is 8060
					port=pcscPort;										
				
				} else {
					simulatorConnected = true;
					remoteEchoEnabled = true;
					String sPortion = s.substring(serialIndex);					
					parseReaderSpec(sPortion);					
					port = pcscPort;							
				}
				
				
			} else if (s.contains(scrKeyword) && (serialIndex = s.indexOf(scrKeyword)) != -1 ||
					s.contains(scCommKeyword) && (serialIndex = s.indexOf(scCommKeyword)) != -1 ||
					s.contains(remoteReaderName) && (serialIndex = s.indexOf(remoteReaderName)) != -1 ||
					s.contains(remoteKeyword) && (serialIndex = s.indexOf(remoteKeyword)) != -1 ||
					s.contains(scCommKeyword) && (serialIndex = s.indexOf(scCommKeyword)) != -1 ||
					s.contains(mp65Keyword) && (serialIndex = s.indexOf(mp65Keyword)) != -1 ||
					s.contains(mp500Keyword) && (serialIndex = s.indexOf(mp500Keyword)) != -1 ||
					s.contains(mp300Keyword) && (serialIndex = s.indexOf(mp300Keyword)) != -1
					)
			{
				//simulator is involved in this case
				simulatorConnected = true;
				// Reached for the first keyword in the condition above that occurs in s; that
				// keyword's position is kept in serialIndex, so with both SCR and MP300 present
				// the SCR position is used.
				remoteEchoEnabled = true;
				String sTemp = "";
				port = pcscPort;
				// The reader part is taken only when the keyword starts s or directly follows the
				// first quote. It is cut at the closing quote only when that quote ends the
				// string. A keyword later in the string leaves sTemp empty, and parseReaderSpec
				// then only resets the sockets.
				if (serialIndex == initquotes + 1) {
					if (lastquotes > 0 && lastquotes+1 == s.length()) {																
						sTemp = s.substring(serialIndex, lastquotes);
					} else {
						sTemp = s.substring(serialIndex);
					}						
				} else if (serialIndex < initquotes + 1) {
					sTemp = s.substring(serialIndex);
				}  
				parseReaderSpec(sTemp);
			} else {				
				// No reader keyword: all of s is read as host, port and protocol fields below.
				readerType = remoteReaderName;
			}
			// The reader part is cut off so that only the leading host, port and protocol fields
			// are split on ':'.
			if (serialIndex != -1) {
				s = s.substring(0, serialIndex).trim();
			}
			String[] split = s.split(":");
			// rest of the parameters must be parsed right
			for( int i =0; i < split.length; i++) {				
				if (split[i] == null || split[i].isEmpty()) {
					continue;
				}
				
				// A field starting with a quote is left over from a quoted reader spec and is
				// skipped.
				if (split[i].charAt(0) == '"') {
					continue;
				}
				
				// Host is tested before port; a field that is neither, nor a protocol name, is
				// reported and skipped, not thrown.
				if (ReaderUtil.isHostAddress(split[i])) {
					host = split[i];					
				} else if (ReaderUtil.isPortNumber(split[i])) {	
					if (secondaryPortSet == false) {
						port = Integer.parseInt(split[i]);
						secondaryPortSet = true;
					} else {						
						secondaryPort = Integer.parseInt(split[i]);
					}
				} else if (PROTOCOL_T0.equalsIgnoreCase(split[i])
						|| PROTOCOL_T1.equalsIgnoreCase(split[i]) 
				     	|| PROTOCOL_T0TPDU.equalsIgnoreCase(split[i]) 
						|| PROTOCOL_SWPDWP.equalsIgnoreCase(split[i]) 
						|| PROTOCOL_SWPDWP_MB.equalsIgnoreCase(split[i]) 
					    	|| wrappedT0T1Protocol.equalsIgnoreCase(split[i]) 
					    	|| wrappedT0Protocol.equalsIgnoreCase(split[i])
					    	|| wrappedT1Protocol.equalsIgnoreCase(split[i])) {
					protocol = split[i];
				    	protocolSpecified = true;					
				} else {
					JCShell.error("Invalid param input entered " + split[i]);
				}
			}

			// Sockets are cleared so that open connects afresh; open returns at once while socket
			// is non-null.
			socket = null;
			apduSocket = null; 
			rfSocket = null;
			
		} 
		else if (target instanceof Socket) {
			// Port 0 and a null host mark a socket given by the caller; open returns at once for a
			// non-null socket, and reopening after close throws because host is null.
			socket = (Socket) target;
			port = 0;
			host = null;
			
		} 
		else {
			// Any other target type throws -3 and keeps the message for toString.
			throw new JCException(-3, null, lastErrorMessage = "Illegal parameter type: " + target.getClass().getName());
		}

		return this;
	}
    
    private String resolvePcscReader(String sPortion) {
    	// Takes TYPE|READER, optionally in quotes, stores TYPE in readerType and maps READER onto
    	// a connected PC/SC reader name. An empty READER or ANY picks the last reader reporting a
    	// card, falling back to the first one listed. Any other READER must equal a listed name
    	// exactly. A failed listing or an empty list throws a RuntimeException.
    	String retVal = null;	
		String reader = "";  // selected reader 
    	if(sPortion!= null) {
    		String tempString = sPortion;
			// A leading quote is taken to pair with a final one, so both the first and the last
			// character are removed.
			if (tempString.charAt(0) == '"') {
    			tempString = tempString.substring(1, tempString.length() - 1);
    		}
    		StringTokenizer st = new StringTokenizer(tempString, "|");
    		if (st.hasMoreTokens()) {
    			readerType = st.nextToken();
    		}
    		if (st.hasMoreTokens()) {
    			reader = st.nextToken();
    		}
 
    	}
    	
		String[] arr;
		List<CardTerminal> terminals = null;
		try {
			arr = LinuxUtil.getConnectedPCSCReaderNames();
			terminals = LinuxUtil.getPCSCTerminals();
		} catch (CardException e) {
			throw new RuntimeException("Could not get PCSC reader list");
		}
		if (arr.length == 0) {
			throw new RuntimeException("no PCSC reader available");
		}
		if (reader.length() == 0 || reader.toUpperCase().equals("ANY")) {

			// prefer the reader with a card inside			
			retVal = arr[0]; // if nothing found, connect to first one

			if(terminals != null) {
				for (CardTerminal terminal : terminals) {
					try {
						// There is no break, so with cards in two readers the later one in the
						// list wins.
						if (terminal.isCardPresent()) {
							retVal = terminal.getName();
						}
					} catch (CardException e) {
						throw new RuntimeException("Could not determine status in Reader : " + terminal.getName());
					}
				}				
			}
			return retVal;

		} else {

			boolean found = false;
			for (int i = 0; i < arr.length; i++) {
				// Whole-name, case-sensitive match.
				if (arr[i].equals(reader)) {
					found = true;
					break;
				}
			}

			if (!found) {
				throw new RuntimeException("no such reader " + reader);
			}

			retVal = reader;
			return retVal;
		}
    }

    @Override
    public void setProtocol(String protocol){
    	this.protocol = protocol;
    }

    public void queryHCIParam(boolean turnOn){
    	hciParamQuery = turnOn;
    }

    public String getProtocol(){
    	return  protocol;
    }
    
    /**
     * Sends the change-protocol byte for the chosen protocol to the current node, defaulting to T1
     * when none is set. The SWPDWP variants send nothing and only require the default node's
     * primary feature, which configureNodeFeatures sets. Any other name throws -3.
     * parseChangeProtocolResp prints errors from the reply but never throws.
     */
    public void initProtocol () {
    	
		if (protocol == null) { // default protocol
			protocol = PROTOCOL_T1;
		}

		if (PROTOCOL_T0.equals(protocol)) {
			parseChangeProtocolResp(changeProtocol(new byte[] {(byte) ((0 << 4) | (PROT_T0 & 0x0F))}));
		} else if (PROTOCOL_T1.equals(protocol)) {
			parseChangeProtocolResp(changeProtocol(new byte[] {(byte) ((0 << 4) | (PROT_T1 & 0x0F))}));
		} else if (PROTOCOL_T0TPDU.equals(protocol)) {
			parseChangeProtocolResp(changeProtocol(new byte[] {(byte) ((0 << 4) | (PROT_T0 & 0x0F))}));
		} else if (PROTOCOL_SWPDWP.equals(protocol) || PROTOCOL_SWPDWP_MB.equals(protocol)) {
			if (!defaultNode.isPrimary()) {
				throw new JCException(-9, null, "HCI Frame not supported in simulator");
			}
		} else {
			throw new JCException(-3, null, "Invalid Protocol type for Remote terminal");
		}
    }

    /**
	 * toString implementation
	 * @return a string describing the terminal.
	 */
	@Override
	public String toString() {
		// Until a terminal-information reply arrives, this is the last error, possibly null.
		if (terminalInfo == null) {
			return lastErrorMessage;
		} else {
			return "Remote(" + socket + "/" + terminalInfo + ")";
		}
	}

	/**
	 * checkForUserNad has a side effect: a value in 0..255 becomes the override NAD for later
	 * calls, and -1 clears it. In v2 the text is the server-status description rather than a 0.9
	 * error message.
	 */
	public String getErrorMessage(int nadValue) {
		return executeErrorMessageRequest(checkForUserNad(nadValue),jrcpClient,jrcpV2Plus);
	}

	@Override
	public String getErrorMessage() {
		return getErrorMessage(-1);
	}

	/**
	 * Opens the socket that is connected to a TCP server.
	 */
	@Override
	public void open() {
		// -1 keeps the port set by init.
		open(-1);
	}

	@Override
	public void open(int overridePort) {
		
		// An open terminal is left as it is; close must run before reopening with other settings.
		if (socket != null) {
			return;
		}
		// terminal re-opened, reset the JRCP version
		disableJrcpV2();
		// With the ACT.AS.SERVER property set to a port number, the terminal waits for one
		// incoming connection on it instead of connecting out. Failures there are only printed,
		// and the null socket is reported further down.
		if (System.getProperty("ACT.AS.SERVER") == null) {

			String lastIOExceptionMessage = null;
			if (host == null) {
				lastErrorMessage = "Unable to reopen socket";
				throw new JCException(-6, null, lastErrorMessage);
			}
			// Only PCSC mode clears simulatorConnected; the local TCP server is then started for
			// the reader on the chosen port before connecting to it.
			if (!simulatorConnected) {
			   if(startTCPServer (readerName, port, pcscMode) != 0 ) {
					   lastErrorMessage = "Unable to open connection with PCSC reader :: " + readerName;
					   throw new JCException(-6, null, lastErrorMessage);						
			   }
			}
			
			/*
			 * Try to connect three times, sleeping in between.
			 */
			for (int i = 0; i < 3; i++) {
				try {
					// A positive override replaces the port for good, so a later open() without
					// override reuses it.
					if (overridePort > 0) {
						this.port = overridePort;
					}
					
					// openSocket returns null when the address stayed in use through all its
					// retries; socket is then null, and the check after the loop throws with a
					// null cause.
					apduSocket = openSocket(host, port); 
					
					// The contactless socket is opened only when init found a second port number.
					if (secondaryPort!= -1) {
						rfSocket = openSocket(host, secondaryPort);
					}
					
					socket = apduSocket;
					
					lastIOExceptionMessage = null;
					break;
				} catch (Exception ioe) {
					// close() also clears secondaryPortSet, the reader map and the JRCP client, and a
					// later attempt in this loop starts from that state. The protocol chosen in the
					// target is kept for it.
					String chosenProtocol = protocol;
					try {
						close();
					} catch (Exception e) {

					}
					protocol = chosenProtocol;
					socket = null;
					lastIOExceptionMessage = ioe.getMessage();
				}						
				try {
					// Waits 1000 ms after the first failed attempt, 500 ms after the second and
					// none after the third; a success breaks out before the sleep.
					Thread.sleep((2 - i) * 500);
				} catch (Exception ie) {
				}
			}
			if (socket == null) {
				lastErrorMessage = "Failed to open [" + host + ":" + port + "]: " + lastIOExceptionMessage;
				throw new JCException(-6, null, lastErrorMessage);
			}
		} else // we shall wait for a connection at specified port and use that
		// connection
		{
			// Backlog of one and a single accept: the listening socket is closed in finally, so
			// only this first connection is used.
			ServerSocket serv = null;
			try {
				serv = new ServerSocket(Integer.parseInt(System
						.getProperty("ACT.AS.SERVER")), 1);
				socket = serv.accept();
			} catch (Exception ex) {
				System.out.println("Couldn't open socket at localhost "
						+ Integer.parseInt(System.getProperty("ACT.AS.SERVER")));
				try {
					if (socket != null)
						socket.close();
				} catch (IOException excep) {
				}
				ex.printStackTrace();
			} finally {
				try {
					if (serv != null) serv.close();

				} catch (IOException e) {
				}
			}
		}

		try {
			if (socket == null) {
				lastErrorMessage = "Failed to open connection to [" + host
						+ ":" + port + "]";
				throw new JCException(-6, null, lastErrorMessage);
			} else {				
				// open a client connection to the socket
				jrcpClient = new JCTcpChannelClient(socket, eventQueue, JCShell.debug);
				// Events sent by the server go to eventQueue, which peekEventOrStatus and the HCI
				// event methods read. getHCIEvent and clearHCIEvent change this timeout for a call
				// and then put the previous value back.
				jrcpClient.setTimeout(-1);
			}

		} catch (IOException e) {
			throw new JCException(-6, null,e.getMessage());
		}

		JCShell.printDebugMessage("Initiated connection to: " + host + ":" + port);		
        // The terminal-information request is always a 0.9 message with NAD -1, since the version
        // is not known yet; the result also sets the jrcp.version shell variable.
        terminalInfo = executeTerminalInfoRequest(unmappedNad, jrcpClient);
        if (terminalInfo != null && terminalInfo.equals(jrcpV2Name)) {
        	jrcpV2Plus = true;
        	// setting the /jrcp.version Environment variable on Init if its version 2+
        	JCShell.setVariable(0, "jrcp.version", "2+");
        } else{        
        	jrcpV2Plus = false;  
        	JCShell.setVariable(0, "jrcp.version", "0.9");
        }
    	
    	// v2 chooses the reader and default node through the server's reader list; 0.9 has a
    	// single fixed node.
    	if (jrcpV2Plus) {
    		initReader(readerName);
    	} else {
    		setNodeAddress(legacyNode.getCode());
    	}
        
        // send init data if any
        if (initData != null) {
        	byte[] initdat = Util.EMPTY_BYTE_ARRAY;
        	try {
        		initdat = initData.getBytes("8859_1");
        	} catch (Exception e) {
        		try {
        			initdat = initData.getBytes("UTF-8");
        		} catch (UnsupportedEncodingException e1) {
				}
				
        	}
        	executeInitializationDataRequest(legacyNad, jrcpClient, initdat,jrcpV2Plus);
        }
        
        // Disables Nagle's algorithm so that short JRCP frames go out without delay.
        if (socket != null) {
	        try {
				socket.setTcpNoDelay(true);
			} catch (SocketException e) {				
				e.printStackTrace();
			}
        }
        
        // Runs after the node is chosen, because change-protocol and the SWPDWP check both use the
        // default node.
        if (protocolSpecified) {
        	initProtocol();
        }

		// The plugin is registered at most once per connection; close clears the flag when it
		// removes the plugin.
		if (jrcpV2Plus &&  !simulatorPluginRegistered) {
			
			JCShellPlugin plugin = loadPlugin(simulatorPluginClass);
			// loadPlugin has already told the user when the plugin could not be loaded.
			if (plugin == null) {
				return;
			}
			plugin.initialize(simulatorPluginName, new byte[] {(byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07});	
			// Register this plugin
			if (JCShell.getAidToPlugin() != null && JCShell.getNameToPlugin() != null) {
				JCShell.getAidToPlugin().put(Util.byteArrayToHexString(new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00} ),plugin );
				JCShell.getNameToPlugin().put(simulatorPluginName, plugin);
				simulatorPluginRegistered = true;
			}
        } 
    }
    

    /**
     * Selects the reader used by this terminal and sets up the default node.
     * 
     * @param defaultIfc reader name to use, or null to keep the configured one
     */
    private void initReader(String defaultIfc) {
    	// Order matters: the reader list is fetched first, refreshing nadByReaderName,
    	// typeReaderNames and nodeByNad, because every NAD lookup below depends on it, and the
    	// controller identifier then decides whether any reader is chosen at all.
    	if(null != defaultIfc) {
    		readerName = defaultIfc;
    		defaultReaderName = readerName;
    	}
		// The shared random generator feeds the echo values sent by sendRequest and
		// connectToDevice.
		if (null == JCShell.secureRng) {
			JCShell.generateSecureRng();
		}

        //check whether simu is involved as part of JRCP connection.        
        listConnectedReaderToRemote(false);        	
        		      
        // Sub-MTY 3 asks for the controller information with NAD -1; the reply is never null here,
        // since executeFeatureControlRequest throws instead. Only an identifier containing "JCOP
        // Simulator" goes on. Any other server gets the unmapped node -1 as default and no reader
        // selection.
        FeatureControlResponseMessage readerIdResponse = executeFeatureControlRequest(jrcpClient, Util.EMPTY_BYTE_ARRAY, unmappedNad, (byte) 0, Util.EMPTY_BYTE_ARRAY, (short) 3);       
        if (readerIdResponse !=  null && readerIdResponse.getIdentifier().contains(simulatorIdentifier)) {
        	remoteIsSimu = true;
        } else {
        	remoteIsSimu = false;
        	setNodeAddress(unmappedNode.getCode());
        	return;        	        	
        }        			       
        
        String APDUEtsiGate = null;
        
        // For feature version up to 3.0 with no reader named, an empty list throws, the APDU ETSI
        // Gate is preferred, and otherwise the first reader in server order with a NAD other than
        // -1 is chosen. A named reader must be in the list. If it is unmapped, a mapped Type A/B/F
        // gate reader is disconnected first, the named reader is connected, and the list is
        // fetched again for its new NAD.
        if (isFeatureVersionSupported()){        	
        	// if no reader name is configured initialize using ETSI Gate
        	Byte nad = null;
        	if(readerName == null || readerName.trim().isEmpty()) {
        		if(nadByReaderName.isEmpty()) { 
        			throw new JCException(-8, null, "No NAD value present to initiate JRCP connection!");
        		} else {
        			nad = getNadFromMapping(APDU_ETSI_GATE);
        			if (null != nad) {
        				JCShell.println("Warning: Default APDU ETSI GATE is selected");
        			}
        			else {
        				for (Map.Entry<String, Byte> entry : nadByReaderName.entrySet()) {
        					if(entry.getValue().byteValue() != -1) {
        						APDUEtsiGate = entry.getKey();
            					defaultReaderName = APDUEtsiGate;
        						nad = getNadFromMapping(APDUEtsiGate);        										
        						break;
        					}
        				}
        				
        				if(null != APDUEtsiGate) {        		
        					JCShell.println("The first active NAD returned by the remote server is chosen: \"" + APDUEtsiGate + "\"");        					
        				} else {
        					JCShell.println("Warning: no active NAD returned by the remote server. "
        		        			+ "Please get a list of available readers \n by using /list-readers and configure them with /connect-device. "
        		        			+ "Without that subsequent commands will fail. ");
        				}
        			}
        			
        		}   
        	} else {
        		  nad= getNadFromMapping(readerName);
        		  if(nad == null) {
        			  throw new JCException(-8, null, "No NAD value associated with the specified readerName");
        		  }
        		  // An unmapped reader (NAD -1) has to be connected before use; only the first
        		  // mapped Type gate found is disconnected.
        		  if(nad.byteValue() == -1) {    
        			  // disconnect if any device is already selected with type gate
        			  for (Map.Entry<String, Byte> entry : nadByReaderName.entrySet()) {
      					if(entry.getValue().byteValue() != -1) {
      						if (typeReaderNames.contains(entry.getKey())) {
      							disconnectFromDevice(getNadFromMapping(entry.getKey()));
      							break;	
      						}      						
      					}  
      				  }
        			  connectToDevice(readerName);
        			  listConnectedReaderToRemote(false);
        			  nad = getNadFromMapping(readerName);
        		  }
        	}   
        	
        	// A reader given in a REMOTE target takes precedence; its node is set after both
        	// branches.
        	if(null != configuredReaderName) {
        		defaultNodeFromReader = true;
        	} else {
        		if(null != nad) {
            		setNodeAddress(nad);
            		configureNodeFeatures();
            	}	
        	}        	
         	         	
        }     
        else {
        	// Newer feature versions start from the NAD the shell's hex parser gives for "apdu",
        	// replaced by the named reader's NAD when one is given; no device is connected here.
        	Byte nad = JCShellBasePlugin.HexParser.byteFor("apdu");
    		if(readerName != null && !readerName.trim().isEmpty()) {
    			nad= getNadFromMapping(readerName);
    			if (nad == null) {
    				throw new JCException(-8, null, "No NAD value associated with the specified readerName");
    			}
    		}

    		if(null != configuredReaderName) {
        		defaultNodeFromReader = true;
        	} else {
        		if(null != nad) {
            		setNodeAddress(nad);
            	}	
        	}        	
        }
        
        // configuredReaderName has to be in the reader list at this point.
        if(defaultNodeFromReader) {
  		  	setDefaultNode(getNadFromMapping(configuredReaderName));
  	    }
        
        // As bytes, codes 0x80 to 0xFF are negative, so only NADs 0x00 to 0x7F get their features
        // configured, and the unmapped -1 never does. A node already configured in the branch
        // above is checked again with the same requests.
        if (null != defaultNode && defaultNode.getCode().byteValue() >= 0 && defaultNode.getCode().byteValue() != unmappedNad) {            
            configureNodeFeatures();
        }
    }

    /**
     * Sends the feature data and the remote echo value to the processing node.
     * 
     * @param processingNad node on which the data are processed
     * @param additionalData feature data to transmit
     * @param echoNad value sent as remote echo
     */
    private void sendEchoData(byte processingNad, byte[] additionalData, int echoNad) {
        // Feature data go first, then the echo. Each is sent at most once per node, because the
        // node's ready and active flags are set before the request goes out.
        sendFeatureData(processingNad, additionalData);
        sendEchoValue(processingNad, echoNad);
    }

    private void sendEchoValue(byte processingNad, int echoNad) {
        // NADs not in nodeByNad get no echo.
        ReaderFlags processingNodeFlags = nodeByNad.get(Byte.valueOf(processingNad));

        echoValueToNode(processingNodeFlags,echoNad);
    }

    private void echoValueToNode(ReaderFlags receivingNode, int echoValue) {
        // The flag is set before remoteEcho because remoteEcho itself goes through sendRequest,
        // which calls sendEchoData for the same node again; the set flags end that recursion.
        // Unmapped nodes never get an echo. The value goes out as hex text, so 255 is sent as
        // "ff", with sub-MTY 0x0905.
        if ((null != receivingNode) && !receivingNode.isActive() && (receivingNode.getCode().byteValue() != unmappedNad)) {
            // set it before sending, the echo is only sent once per node
        	receivingNode.setActive(true);
        	remoteEcho(Integer.toHexString(echoValue), receivingNode.getCode(), (short) 0x0905);
        }

    }

    private void sendFeatureData(byte processingNad, byte[] additionalData) {
        ReaderFlags processingNode = nodeByNad.get(Byte.valueOf(processingNad));

        sendFeatureDataToNode(processingNode, additionalData);
    }

    private void sendFeatureDataToNode(ReaderFlags receivingNode, byte[] additionalData) {
        // ready is set before the request for the same reason as in echoValueToNode:
        // executeFeatureControlRequest calls sendRequest, which comes back here for this node.
        // Sub-MTY 5 builds a transmit-seed request carrying additionalData.
        if ((null != receivingNode) && !receivingNode.isReady()) {
            receivingNode.setReady(true);
            
            executeFeatureControlRequest(jrcpClient, Util.EMPTY_BYTE_ARRAY, receivingNode.getCode(), (byte) 0, additionalData, (short) 5);
            
        }
    }

    /**
     * Checks which features are supported by the default node.
     */
    private void configureNodeFeatures() {
    	// Each of the four node flags is set from a version-control request (sub-MTY 1) with
    	// feature types 50, 12, 11 and 14. The rest of this class reads primary as HCI/SWP
    	// support, secondary as tearing, tertiary as timing and quaternary as IO pins. Then TR_TC
    	// timing is switched on, which does nothing unless the tertiary flag was set.
    	defaultNode.reset();
    	if (!defaultNode.isPrimary()) {
       		if (checkFeatureVersionControl((byte) 50, Util.EMPTY_BYTE_ARRAY, (short) 1)) {
       			defaultNode.setPrimary(true);
       		}
    	}
    	
        if (!defaultNode.isSecondary()) {
            if(checkFeatureVersionControl((byte) 12, Util.EMPTY_BYTE_ARRAY, (short) 1)) {
            	defaultNode.setSecondary(true);
            }
        }
        if (!defaultNode.isTertiary()){
        	if(checkFeatureVersionControl((byte) 11, Util.EMPTY_BYTE_ARRAY, (short) 1)) {
        		defaultNode.setTertiary(true);
        	}
        }
        
        if (!defaultNode.isQuaternary()) {
        	if(checkFeatureVersionControl((byte) 14, Util.EMPTY_BYTE_ARRAY, (short) 1)) {
        		defaultNode.setQuaternary(true);
        	}
        }
    	// Enable TR_TC measurement on the default node
    	timingInformationEnableTrTc(defaultNode.getCode(), true);
    }

    /**
     * Closes the socket.
     */
    @Override
    public void close() {
    	// The HCI controller is closed only for the SWPDWPMB protocol.
    	if (PROTOCOL_SWPDWP_MB.equals(protocol)) {
    		hciController.close();
    	}
    	
    	closeWriter(logWriter);
		// Undoes the plugin registration made by open.
		if (jrcpV2Plus && JCShell.getNameToPlugin() != null && JCShell.getNameToPlugin().get(simulatorPluginName) != null) {
				  JCShellPlugin plugin = (JCShellPlugin) JCShell.getNameToPlugin().get(simulatorPluginName);
				  if (plugin !=null) {
					  JCShell.getAidToPlugin().remove(plugin.getAID());
					  JCShell.getNameToPlugin().remove(simulatorPluginName);
					  simulatorPluginRegistered = false;
				  }
		}
        try {        	        	
        	// closeSocket waits for the peer to close. Any failure while closing is ignored so
        	// that the fields in finally are always reset.
        	closeSocket(rfSocket);
        	closeSocket(apduSocket);
        	if (jrcpClient != null) {
        		jrcpClient.close(); // closing the JRCP open socket and streams        		  
        	}        	        	
        } catch (Exception ioe) {
        } finally {
        	apduSocket = null;
        	rfSocket = null;
        	// The local TCP server of PCSC mode ends with a connection made to it; the close calls
        	// between open's connection attempts, made while socket is still null, keep it running.
        	if (socket != null) {
        		closeTCPServer();
        		tcpServerProcess = null;
        		tcpErrorStream = null;
        		tcpInputStream = null;
        	}
        	socket = null;
        	protocol = null;
        	// The flags are cleared on the node object itself, so the same ReaderFlags in
        	// nodeByNad lose them too; nodeByNad and each node's ready and active markers are
        	// kept.
        	if (null != defaultNode) {
        		defaultNode.setSecondary(false);
        		defaultNode.setPrimary(false);
        		defaultNode.setTertiary(false);
        		defaultNode.setQuaternary(false);
        	}
        	nadByReaderName.clear();
        	secondaryPortSet = false;
        	hciController.setHCIInit(false);
        	hciController.setCMSelected(false);
			// jrcpClient is closed again here in case the try block stopped before reaching it.
			if (jrcpClient != null) {
				jrcpClient.close();
				jrcpClient = null;
			}
			jrcpV2Plus = false;
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public byte[] waitForCard(int timeout) {
        return waitForCard(timeout, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean execHotPlug) {
    	return waitForCard(timeout, execHotPlug, false /* isWarmReset */);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean execHotPlug, boolean isWarmReset) {
    	
		byte[] atr = null;
		long start;
		processTimeLastAPDU = 0;
		byte nodetosend;
		// A NAD set earlier through checkForUserNad stays in force here; otherwise the default
		// node is used.
		if (userNadSet) {
			nodetosend = overrideNad;
		} else {
			nodetosend = defaultNode.getCode();
		}
		
		// start the timing stopwatch
		start = System.nanoTime() / 1000;		
            
    	// HCI route: the first call runs the HCI initialization with a first reset, after which
    	// the controller supplies the ATR.
    	if (jrcpV2Plus && defaultNode.isPrimary() && protocol!=null && (protocol.equals (PROTOCOL_SWPDWP) || protocol.equals (PROTOCOL_SWPDWP_MB))){ // execute the HCI call 
    		if (!hciController.isHCIInitialized()) {
    			hciController.hciInitFirstReset(this);
    		}
    		atr = hciController.getATR();
    	} else {    	
    		// execHotPlug selects a cold reset and isWarmReset a warm one; both together throw,
    		// and neither sends a plain wait-for-card. JRCP 0.9 always waits for card.
    		atr = executeResetRequest(nodetosend, jrcpClient, timeout, jrcpV2Plus, execHotPlug, isWarmReset);
    	}

		
		// No ATR: the head event or the server status is taken instead, and a two-byte status
		// other than OK throws.
		if (atr==null || atr.length==0) {
			atr = peekEventOrStatus(nodetosend, jrcpClient,jrcpV2Plus);

			checkGenericStatus(atr);
		}

		// A two-byte ATR is treated as a status word, so OK passes and any other code throws.
		if (atr.length==2) {
			checkGenericStatus(atr);
		}

		// A low nibble of 0 in byte 3 switches to T0 unless T0_TPDU was chosen. For example, 0x80
		// in byte 3 selects T0, while 0x81 leaves the protocol as it is. A reply shorter than four
		// bytes, such as the OK status, leaves it too.
		if (atr.length > 3 && (atr[3] & 0xf) == 0 && !PROTOCOL_T0TPDU.equals(getProtocol())) {
			protocol = PROTOCOL_T0;
		}
		
		// Elapsed microseconds are stored for this reset and added to the transaction total.
		processTimeLastAPDU = System.nanoTime() / 1000 - start;
        processTimeTrans += processTimeLastAPDU;
        
		return atr;
    }

	/**
	 * Reading the card state of a secondary passive device is not supported.
	 *
	 * @param mty MT field.
	 * @param timeout Timeout in [ms]
	 * @param execHotPlug <tt>true</tt> if hot-plugging is to be executed with the reset.
	 * @param isWarmReset <tt>true</tt> if warm-reset is to be executed with the reset.
	 * @throws JCException always
	 */
	@Override
	public byte[] waitForCardSPI(byte mty, int timeout, boolean execHotPlug, boolean isWarmReset) {
		throw new JCException(-9, null, "Reading card state not supported");
	}
	
	/**
	 * Checks the Generic Status Code
	 * @param status
	 */
	private void checkGenericStatus(byte[] status) {
		if (status.length != 2) {
			return; // the status may be delivered as an ATR
		}
		short shstatus;

		// A conversion failure gives -1, which falls through to "Other Error".
		try {
			shstatus = Util.byteToShort(status, 0);
		} catch (Exception ex) {
			shstatus = -1;
		}

		if (GenericStatusCode.OK.getData() == shstatus) {
			return;
		} else if (GenericStatusCode.GenericError.getData() == shstatus) {
			throw new JCException(-6, null, "Generic Error");
		} else if (GenericStatusCode.CardRemoved.getData() == shstatus) {	
			throw new JCException(-6, null, "Card removed");
		} else if (GenericStatusCode.UnsupportedCommandReceived.getData() == shstatus) {
			throw new JCException(-6, null, "Unsupported command received");
		} else {
			throw new JCException(-6, null, "Other Error");
		}
	}
	
	@Override
	public boolean setSWPGate(byte rfGateId) {
		// The current client and socket are saved so that they can be put back when the gate has
		// no NAD.
		JCTcpChannelClient jrcpClientTemp = jrcpClient;
		Socket socketTemp = socket;
		
		String NoNadFound = "No NAD value associated with the specified readerName";
		
        // Without a secondary port the gate must appear in the reader list of a v2 server. These
        // checks throw before the try, so they keep their own -8 code.
        if (secondaryPort == -1) {
			if (!jrcpV2Plus) {
				throw new JCException(-8, null,
						"Feature not supported with JRCP below version 2.0");
			} else {
				if (!nadByReaderName.containsKey(gateNames[rfGateId])) {
					throw new JCException(-8, null, "Gate not supported.");
				}
			}
        } else {
        	// With two ports, the wired and ETSI gates use the APDU socket and the Type A/B/F
        	// card-emulation gates the contactless one.
        	switch (rfGateId) {
        	case GATE_APDU_CARD_ETSI:
            case GATE_WIRED_MODE:
            	socket = apduSocket;        	
            	break;
            case GATE_CARD_EMULATION_TYPEA:
            case GATE_CARD_EMULATION_TYPEB:
            case GATE_CARD_EMULATION_TYPEF:
            	socket = rfSocket;
            	break;
            default:
                throw new JCException(-8, null, "Invalid gate provided.");        
        	}
        }
        try {    
            if (jrcpClient == null) {
                throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
            } else {
                // A new client is made only when the socket changed.
                if (socket != jrcpClient.getSocket()) {
            		jrcpClient = new JCTcpChannelClient(socket, eventQueue, JCShell.debug);
                }            
                // initReader selects the gate as reader; setDefaultNode then makes its NAD the
                // default even when initReader returned early.
                initReader(gateNames[rfGateId]);
                setDefaultNode(getNadFromMapping(gateNames[rfGateId]));
                return true;
            }
        } catch (Exception ioe) {
        	
        	// Only the "no NAD" failure puts the previous socket and client back; every failure is
        	// rethrown as -6 with its message.
        	if(ioe.getMessage().equalsIgnoreCase(NoNadFound)) {
        		socket = socketTemp;
        		jrcpClient = jrcpClientTemp;
        	}
            throw new JCException(-6, null, ioe.getMessage());
        }
	}

    /**
     * Asks for the state of the DUT.
     * 
     * @return actual state code, or -1 if state could not be identified
     */
    @Override
    public int getState() {            
        return getState(-1);
    }

    @Override
    public int getState(int nodeTemp) {
        byte[] dr;
        byte nodetosend;        
        int stateAsInt = -1;
        // Side effect: a NAD in 0..255 becomes the override for later calls, and -1 clears it.
        nodetosend = checkForUserNad(nodeTemp);
        dr = executeServerStatusRequest(nodetosend,jrcpClient,jrcpV2Plus);
        // The v2 status is two bytes and the 0.9 status four, both read by JCUtil.getMSBF; no
        // reply gives -1.
        if (dr != null) {
        	if (jrcpV2Plus) {
        		stateAsInt = (int) JCUtil.getMSBF(dr,0, 2);
        	} else {
        		stateAsInt = (int) JCUtil.getMSBF(dr, 0, 4); 
        	}
        }
        return stateAsInt;
    }

    /**
     * Splits len bytes of data into HCI frames of at most length bytes and sends them in order.
     * The first frame has the pipe header, a fixed 0x50 byte and length-2 data bytes, and middle
     * frames have the header and length-2 bytes; both go out without waiting for a reply. The last
     * frame carries the last-chunk flag and the rest, and its reply is returned. With length 29
     * and len 60, data of 27, 27 and 6 bytes go out in frames of 29, 28 and 7 bytes.
     */
    public byte[] splitData(byte[] data , int length, int len) {
    	
		int offset = 0;
		int len1=0, len2= 0;
		int payloadLength = length - 2;
		byte[] bHeader = new byte[length];
		byte[] dataToSend = null;
		
		// Send the first chunk. 
		bHeader [0] =(byte) getHCIHeader (true);
		bHeader [1] = 0x50;
		len1 = payloadLength;
		offset += len1;		
		System.arraycopy(data,0,bHeader,2,len1);
		sendOnlyRequest(defaultNode.getCode(), jrcpClient, Arrays.copyOfRange(bHeader, 0, bHeader.length ));
		logHciMessage(FRAME_SENT + Util.byteArrayToHexString(bHeader));
		// Send the middle chunks. 
		
		int remLength = len - len1; // retrieving remainingLength
		// Strictly greater: a remainder of exactly length-2 bytes is sent as the last frame.
		while (remLength > payloadLength) {
			bHeader = new byte[length -1];
			bHeader[0] = (byte) getHCIHeader(true);
			len1 = payloadLength;
			System.arraycopy(data,offset,bHeader,1,len1);
			offset += len1;
			remLength = len -  offset; // retrieving remainingLength
			sendOnlyRequest(defaultNode.getCode(), jrcpClient, Arrays.copyOfRange(bHeader, 0, bHeader.length ));
			logHciMessage(FRAME_SENT + Util.byteArrayToHexString(bHeader));
		}
		
		// Send the last chunk 
		if (remLength >0 && remLength <= payloadLength) {					
			bHeader = new byte[remLength +1];
			bHeader[0] = (byte) getHCIHeader(false);			
			len2 = len-offset > remLength ? remLength: len-offset;
			System.arraycopy(data,offset,bHeader,1,len2);
			dataToSend = executeSendDataRequest(defaultNode.getCode(), jrcpClient, Arrays.copyOfRange(bHeader, 0, bHeader.length ), jrcpV2Plus);
			logHciMessage(FRAME_SENT + Util.byteArrayToHexString(bHeader));
			logHciMessage(FRAME_RECEIVED + Util.byteArrayToHexString(dataToSend));
		}
		return dataToSend;
    }
    
    public int getHCIHeader (boolean isChunkPresent){
    	
		// Pipe 0 from the controller means none is known for the node, and it is replaced by 69
		// (0x45).
		byte pipeID = hciController.getPipeId(defaultNode.getCode());
		int hciHeader = 0;
		if (pipeID==0) {
			pipeID = defaultPipeId;
		}
		// A frame that more frames follow carries the pipe id alone; the last one also carries the
		// 0x80 bit. With pipe 0x45 the header is 0x45 or, as an int, -59, which the callers' byte
		// cast turns into 0xC5.
		if (isChunkPresent) {
			hciHeader =  hciHeader | pipeID;
		} else {					
			hciHeader =  lastChunkFlag | pipeID;
		}
		return hciHeader;
    }
    
    public byte[] executeHCICommands(int node, byte[] dataToSend, int offset, int len) {
    	ArrayList<byte[]> arrListHciResp = new ArrayList<byte[]>();
        byte[] dataToSend2 = null;
		byte[] bResp = null;
		// Hex of the command from its second byte, so it starts with INS and P1.
		String cmdHeader = Util.byteArrayToHexString(dataToSend, offset + 1, len - 1 );
		
		// A SELECT by name whose byte 4 (Lc) is non-zero goes to the HCI controller as the 5
		// header bytes, Lc data bytes and one more byte, so Lc 8 gives 14 bytes. Without Lc,
		// hciController.selectCard() is used instead.
		if (cmdHeader.startsWith(selectAppletPrefix) && dataToSend.length >=5 && dataToSend[4]!=0) {
			arrListHciResp.add(hciController.selectApplet(Arrays.copyOfRange(dataToSend, 0, dataToSend[4] + 6)));
		} else if (cmdHeader.startsWith(selectAppletPrefix)) {
			arrListHciResp.add(hciController.selectCard());
		} else {
			
			int maxSize = 0;
			if (protocol.equals(PROTOCOL_SWPDWP)) {
				maxSize = HCI_CHUNK_MAX_SIZE;
			} else {
				maxSize = MB_CHUNK_MAX_SIZE;
			}
			// Commands longer than the chunk size are split; shorter ones go as one last-chunk
			// frame with header, 0x50 and the data.
			if (len > maxSize) {
				dataToSend2 = splitData (dataToSend, maxSize, len);
			} else {
	    		byte[] bHeader = new byte[len + 2];
	    		System.arraycopy(dataToSend, offset, bHeader, 2, len);  		
	    		bHeader[0] = (byte)getHCIHeader(false);
	    		bHeader[1] = 0x50;
	    		logHciMessage(newlineString + FRAME_SENT + Util.byteArrayToHexString(bHeader));
	    		dataToSend2 = executeSendDataRequest(defaultNode.getCode(), jrcpClient, Arrays.copyOfRange(bHeader, 0, len + 2), jrcpV2Plus);
	    		logHciMessage(FRAME_RECEIVED + Util.byteArrayToHexString(dataToSend2));
			}
    		
    		byte[] bResponse = dataToSend2;			
    		if (bResponse != null) {	
    			// The first two bytes of the reply are dropped before the data are collected.
    			arrListHciResp.add(Arrays.copyOfRange(bResponse, 2, bResponse.length));
    			// a cleared MBI bit means more chunks follow
    			byte mbi = bResponse[0];
    			// Takes the top bit of the first reply byte: 0x45 formats as "01000101" and gives
    			// '0', so more frames are read, while 0xC5 gives '1' and the reply is complete.
    			String strHexMbi=String.format("%8s", Integer.toBinaryString(mbi & 0xFF)).replace(' ', '0').substring(0,1);
    			if (strHexMbi.equals("0")) {
    				int sendStatus = JCUtil.getStatus(bResponse);
    				while (true) {
    					bResp = getNextResponse();
    					logHciMessage(FRAME_RECEIVED + Util.byteArrayToHexString(bResp));
    					sendStatus = JCUtil.getStatus(bResp);
    					arrListHciResp.add(Arrays.copyOfRange(bResp, 1, bResp.length));    				
    					// Further frames drop only their one header byte. Reading stops at a frame
    					// whose header equals the last-chunk header, or whose status
    					// JCUtil.getStatus reports as 0x9000.
    					if (bResp[0] == (byte)getHCIHeader(false) || sendStatus == 0x9000) {
    						break;
    					}
					}				
    			}
    		}
		}
		// The parts are joined in order; with none the result is null.
		byte[] finalResp = null;	
		if (arrListHciResp != null) {
			for (byte[] dataArray : arrListHciResp) {
				if (dataArray != null) {
					 finalResp = Util.concatByteArray(finalResp, dataArray); 
				}
			}			
		}
		return finalResp;
	}
	
	public byte[] sendHCIData(int node, byte[] dataToSend, int offset, int len) {
		byte[] bResp = null;
		
		byte[] dataToSend2 = null;
		processTimeLastAPDU = 0;
		int sendStatus = 0; 
		byte[] bResponse = null;
		setLastResponse(Util.EMPTY_BYTE_ARRAY, true);

    	long start = System.nanoTime() / 1000;
		// Sends the slice as given, without HCI header or chunking, and logs both directions; the
		// loop body runs once because sendStatus stays 0.
		do {
			bResponse = null;
			
			logHciMessage(newlineString + FRAME_SENT + Util.byteArrayToHexString(Arrays.copyOfRange(dataToSend, offset, offset + len)));
			bResponse = executeSendDataRequest(defaultNode.getCode(), jrcpClient, Arrays.copyOfRange(dataToSend, offset, offset + len), jrcpV2Plus);
			
			// An empty reply is replaced by the head event or the server status.
			if (bResponse == null || bResponse.length <= 0) { // response has only status
				bResponse = peekEventOrStatus(defaultNode.getCode().byteValue(), jrcpClient, jrcpV2Plus);
			}
			logHciMessage(FRAME_RECEIVED + Util.byteArrayToHexString(bResponse));
			processTimeLastAPDU = System.nanoTime() / 1000 - start;
			processTimeTrans += processTimeLastAPDU;

			bResp = ((bResponse != null) && (bResponse.length > 0)) ? Arrays.copyOf(bResponse, bResponse.length) : Util.EMPTY_BYTE_ARRAY;
			sendStatus = 0;
			if (bResp.length-sendStatus>0 && dataToSend2 == null) {
				dataToSend2 = new byte[bResp.length-sendStatus];
				System.arraycopy(bResp, 0, dataToSend2, 0, dataToSend2.length);
			}
			
		} while (sendStatus != 0); 
				
		return dataToSend2;
	}
    
    /**
     * Sends a byte array to the terminal and returns the response APDU.
     * 
     * @param node
     *                      NAD to use if the user has set one (0 <= node < 256), otherwise the default node is used
     * @param dataToSend
     *                      byte array containing the data to send
     * @return the response APDU came from the terminal (success or error status included).
     */
    @Override
    public byte[] send(int node, byte[] dataToSend, int offset, int len) {
		byte[] bResp;
		byte[] dataToSend2 = null;
		processTimeLastAPDU = 0;
		int sendStatus = 0; 
		byte[] bResponse = null;

		byte nodetosend;
		
		// The node argument counts only while checkForUserNad has set an override; then any value
		// 0..255 is used as NAD.
		if (userNadSet && node >= 0 && node < 256) {
			nodetosend = (byte) (node & 0xff);
		} else {
			nodetosend = defaultNode.getCode();
		}
		setLastResponse(Util.EMPTY_BYTE_ARRAY, true);
		// Type F gate traffic goes through sendraw, with no T=0 handling, no timing and no
		// empty-reply check.
		if (TYPE_F_RF_GATE.equalsIgnoreCase(getGateNameByNad(nodetosend))){
			isTypeFGateSelected = true;
			dataToSend2 = sendraw(dataToSend, offset, len, 0);			
		} else {
			
			// The stopwatch starts once, so on a T=0 retry the time covers all exchanges so far.
			long start = System.nanoTime() / 1000;
			do {
				bResponse = null;
				
				// HCI route when the node supports it and an SWP protocol is set; otherwise a
				// plain send-data request.
				if (jrcpV2Plus && defaultNode.isPrimary() && protocol!=null && (protocol.equals (PROTOCOL_SWPDWP) || protocol.equals (PROTOCOL_SWPDWP_MB))){ // execute the HCI call
					bResponse = executeHCICommands(node, dataToSend, offset, len);
				} else {
					bResponse = executeSendDataRequest(nodetosend, jrcpClient, Arrays.copyOfRange(dataToSend, offset, offset + len), jrcpV2Plus);
				}
				
				if (bResponse == null || bResponse.length <= 0) { // response has only status
					bResponse = peekEventOrStatus(nodetosend, jrcpClient, jrcpV2Plus);
				}			
                processTimeLastAPDU = adjustProcessTime(System.nanoTime() / 1000 - start);
                processTimeTrans += processTimeLastAPDU;
	
				bResp = ((bResponse != null) && (bResponse.length > 0)) ? Arrays.copyOf(bResponse, bResponse.length) : Util.EMPTY_BYTE_ARRAY;
				
				sendStatus = 0;
				if (PROTOCOL_T0TPDU.equals(getProtocol()) && bResp.length > 1) {
					// status bytes are kept for T=0 TPDU
					sendStatus = 0;
				}
				
				// T=0 replies: 6C XX repeats the command with Le XX, so 00 B0 00 00 00 answered by
				// 6C 10 becomes 00 B0 00 00 10. 61 XX sends GET RESPONSE 00 C0 00 00 XX, with bit
				// 8 of CLA cleared. In both cases sendStatus 2 drops those two status bytes and
				// the loop runs again.
				if (PROTOCOL_T0.equals(getProtocol()) && bResp.length > 1) {
					byte sw = bResp[bResp.length - 2]; // sw1 
					if (bResp.length == 2 && sw == 0x6C) {
						
						// A four-byte command is padded to five bytes so that Le can be placed at
						// index 4.
						if (dataToSend.length < 5) {						
							byte[] tmpBuf = new byte[5];
							System.arraycopy(dataToSend, 0, tmpBuf, 0, dataToSend.length);
							dataToSend = tmpBuf;
							len = 5;
						}
						
						dataToSend[4] = bResp[bResp.length - 1];
						if (dataToSend.length < len) {
							len = dataToSend.length;
						}
						sendStatus = 2;
					} else if (bResp.length >=2 && sw == 0x61) {
						
						// GET RESPONSE for the remaining data
						byte[] tmpBuf = new byte[5];
						tmpBuf[0] = (byte) (dataToSend[0] & 0x7F);
						tmpBuf[1] = (byte) 0xC0;
						tmpBuf[2] = 0;
						tmpBuf[3] = 0;
						tmpBuf[4] = bResp[bResp.length - 1];
						dataToSend = tmpBuf;
						offset = 0;
						len = 5;
						sendStatus = 2;
					}
				}
				// All but the last sendStatus bytes are appended, so data from the 61 XX rounds
				// and the final reply with its status word form one response.
				if (bResp.length-sendStatus>0) {
					if (dataToSend2 == null)  {
						dataToSend2 = new byte[bResp.length-sendStatus];
						System.arraycopy(bResp, 0, dataToSend2, 0, dataToSend2.length);
					} else {
						byte[] tmpBuf = new byte[dataToSend2.length + bResp.length-sendStatus];
						System.arraycopy(dataToSend2, 0, tmpBuf, 0, dataToSend2.length);
						System.arraycopy(bResp, 0, tmpBuf, dataToSend2.length, bResp.length-sendStatus);
						dataToSend2 = tmpBuf;
					}				
				}
			} while (sendStatus != 0); // in T=0 the follow-up command is sent again
		}		
		return dataToSend2;
	}
    
    
    /**
     * Reverse lookup: the first reader name in list order with this NAD, or null.
     */
    private String getGateNameByNad(byte nad) {
    	
    	String key = null;
    	if (nadByReaderName!=null) {
	        for (Map.Entry<String, Byte> entry : nadByReaderName.entrySet()) {
	            if ((entry.getValue()).byteValue() == nad) {
	                key = entry.getKey();
	                break;
	            }
	        }
    	}
		return key;
	}

	private long adjustProcessTime (long suggestedProcTime) {
    	// Uses the server-measured time of the last v2 request when the default node has the
    	// timing feature, otherwise the local measurement.
    	if (!jrcpV2Plus || !defaultNode.isTertiary()) {
    		return suggestedProcTime;
    	} else {
    		return remoteProcessTime;
    	}	
    }
    
    /**
     * Sends debug data over the debug interface to the terminal.
     * 
     * @param source
     * @param start
     * @param len
     *                      end index of the data
     * @return the response byte array
     */
    public byte[] debug(byte[] source, int start, int len) {
    	// len is the end index, so the slice is source[start, len). JRCP 2+ has no debug request,
    	// so null is returned there.
    	return executeDebugMessageRequest(defaultNode.getCode(),jrcpClient,Arrays.copyOfRange(source, start, len));
    }
	

    public byte[] remoteEcho(final String msg, final boolean control) {
    	// Sub-MTY 0x9000 for plain text and 0x0903 for control messages, both sent to the default
    	// node.
    	short subMty = (short) 0x9000;
    	if (control) {
    		subMty = (short) 0x0903;
    	}
        return remoteEcho(msg, defaultNode.getCode().byteValue(), subMty);
    }
     
    public byte[] remoteEcho (final String msg , final byte nad, short mode) {
    	
    	// Returns null with nothing sent when echo is off or shell tracing is off.
    	if (!remoteEchoEnabled) {    		
    		return null;
    	}
    	if (!JCShell.isTraceEnabled()) {
    		return null;
    	}
    	
        // if the endpoint does not support remote echo, inform the user and disable it
        try {
            // Only -9 from the endpoint disables the feature; other JCExceptions are dropped and
            // null is returned.
            byte[] data = msg.getBytes("US-ASCII");
            return executeDeviceSpecificData((byte) 0xEE, mode, nad, jrcpClient ,Util.EMPTY_BYTE_ARRAY,data);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (JCException e) {
            switch (e.errorCode) {
            case -9:
                JCShell.println("The mode 'remote-echo' is not supported by the endpoint of this instance of " + getClass().getName()
                        + ". The feature is now disabled for the rest of this connection.");
                remoteEchoEnabled = false;
                break;
            default:
                break;
            }
        }
        return null;
    }
    

    @Override
    public RFRegistryEntry getCLFParameters(String gateName) throws JCException {
    	
    	RFRegistryEntry regEntry = null;
        // Gate letter or TypeX name to gate id; unknown names throw -8 before the switch.
        int gateId= getRFGateIdFromString(gateName);
        	switch (gateId) {
			case TYPE_B_CARD_RF_GATE_ID:
				regEntry = buildTypeBRegistryEntry();
				break;
			case TYPE_A_CARD_RF_GATE_ID:
				regEntry = buildTypeARegistryEntry();
				break;
			case TYPE_F_CARD_RF_GATE_ID:
				regEntry = buildTypeFRegistryEntry();
				break;
			default:
				throw new JCException(-3, null, "Invalid RF Gate Id : " + gateName );
			}
    	return regEntry;
    	}

		
	private RFRegistryEntry buildTypeARegistryEntry() {
		// Each register is read with its own simulator request, ids 1 to 9 for Type A, and
		// single-byte registers take byte 0 of the reply. The UID register may fail without
		// stopping the build; any other failed read throws.
		TypeARegistryEntry regEntryA = new TypeARegistryEntry();
			regEntryA.setMode( (getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 1))[0] );
		try {
			regEntryA.setUidReg(getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 2));
		} catch (Exception e) {
			// the UID register is optional
		}
			regEntryA.setSak((getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 3))[0] );
			regEntryA.setAtqa(getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 4));
			regEntryA.setAppData(getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 5));
			regEntryA.setFwiSfgi((getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 6))[0]);
			regEntryA.setCidSupport((getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 7))[0]);
			regEntryA.setCltSupport((getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 8))[0]);
			regEntryA.setDataMaxRate(getCardRFRegistryParam(TYPE_A_CARD_RF_GATE_ID,(byte) 9));
		return regEntryA;
	}

	private RFRegistryEntry buildTypeBRegistryEntry() {
		// Registers 1 to 6 for Type B; only the PUPI register may fail.
		TypeBRegistryEntry regEntryB = new TypeBRegistryEntry();
			regEntryB.setMode((getCardRFRegistryParam(TYPE_B_CARD_RF_GATE_ID,(byte) 1))[0]);
		try {
			regEntryB.setPupiReg((getCardRFRegistryParam(TYPE_B_CARD_RF_GATE_ID,(byte) 2))); 
				} catch (Exception e) {
			// the PUPI register is optional
		}
			regEntryB.setAfi((getCardRFRegistryParam(TYPE_B_CARD_RF_GATE_ID, (byte) 3))[0] );
			regEntryB.setAtqb((getCardRFRegistryParam(TYPE_B_CARD_RF_GATE_ID, (byte) 4)) );
			regEntryB.setHigherLayerResponse((getCardRFRegistryParam(TYPE_B_CARD_RF_GATE_ID, (byte) 5)) );
			regEntryB.setDataMaxRate(getCardRFRegistryParam(TYPE_B_CARD_RF_GATE_ID, (byte) 6));
		return regEntryB;
	}

	private RFRegistryEntry buildTypeFRegistryEntry() {
		// Registers 1 to 3 for Type F, none of them optional.
		TypeFRegistryEntry regEntryF = new TypeFRegistryEntry();
			regEntryF.setMode(getCardRFRegistryParam(TYPE_F_CARD_RF_GATE_ID,(byte) 1)[0]);
			regEntryF.setSpeedCap((getCardRFRegistryParam(TYPE_F_CARD_RF_GATE_ID,(byte) 2))[0] );
			regEntryF.setCltSupport((getCardRFRegistryParam(TYPE_F_CARD_RF_GATE_ID,(byte) 3))[0]);			
		return regEntryF;
	}

	public byte[] getCardRFRegistryParam(byte cardEmulationTypeId, byte paramId) throws JCException {
		// The request data are [gate id, register id], sent as simulator sub-MTY 0x1100 to the
		// default node; the Type A SAK register, for example, is [0x23, 0x03].
		byte param[] = new byte[2];
		byte b[] = null;
		switch (cardEmulationTypeId) {
		case TYPE_B_CARD_RF_GATE_ID:
			param[0] = TYPE_B_CARD_RF_GATE_ID;			
			break;
		case TYPE_A_CARD_RF_GATE_ID:
			param[0] = TYPE_A_CARD_RF_GATE_ID;			
			break;
		case TYPE_F_CARD_RF_GATE_ID:
			param[0] = TYPE_F_CARD_RF_GATE_ID;			
			break;
		default:
			throw new JCException(-3, null, "Invalid RF Gate Id :: " + cardEmulationTypeId );
		}
		param[1] = paramId;

		b = executeSimulatorSpecificCommands((short) 0x1100, null, param);
			
		return b;
	}

	public final static byte getRFGateIdFromString(String gateColterId) {
		// Case-insensitive: A or TypeA, B or TypeB, F or TypeF; anything else throws -8.
		if (gateColterId.equalsIgnoreCase("A") || gateColterId.equalsIgnoreCase("TypeA")) {
			return TYPE_A_CARD_RF_GATE_ID;
		} else if (gateColterId.equalsIgnoreCase("B") || gateColterId.equalsIgnoreCase("TypeB")) {
			return TYPE_B_CARD_RF_GATE_ID;
		} else if (gateColterId.equalsIgnoreCase("F") || gateColterId.equalsIgnoreCase("TypeF")) {
			return TYPE_F_CARD_RF_GATE_ID;
		} else {
			throw new JCException(-8, null, "Unknown RF Gate: " + gateColterId);
		}
	}

	/**
	 * Sends the given commands to change the protocol to the terminal.
	 *
	 * @param buf byte array containing the data to send
	 * @return the answer of the change protocol command
	 */
	public byte[] changeProtocol(byte[] buf){
		byte nodetosend;
		// Uses the override NAD if one is set, else the default node.
		if(userNadSet){
			nodetosend = overrideNad;
		}else {
			nodetosend = defaultNode.getCode();		
		}
		return executeChangeProtocolRequest(nodetosend,jrcpClient,buf,jrcpV2Plus);
	}
	
    /**
     * Parses the response message returned from terminal.
     *
     * @param dataResp byte array containing the response data
     */
	public void parseChangeProtocolResp(byte[] dataResp){

        if ((null == dataResp) || (0 >= dataResp.length)) {
            JCShell.error("Incorrect reply !!");
        } else {
            // Return codes 0 and 1 print nothing in this switch; any other value prints "Return
            // code N: ERROR". Codes 1 and 2 then print the whole reply decoded as UTF-8. So 0 is
            // silent, 1 prints only the text and 2 both. Nothing is thrown.
            switch (dataResp[0]) {
	            case 0x00:
	            case 0x01:
	                break;
	            default:
	                JCShell.println("Return code " + dataResp[0] + ": ERROR");
	                break;
            }
            try {

                String sTemp = new String(dataResp, "UTF-8");
                switch (dataResp[0]) {
                	case 0x01:
                	case 0x02:
                		JCShell.error(" Error message :" + sTemp);
                		break;
                	default:
                		break;
                }
            } catch (UnsupportedEncodingException e) {
                JCShell.error("Incorrect reply !!");
            }

        }
	}

	/**
	 * Sends a byte array to the terminal and returns the length of the response.
	 * 
	 * @param node
	 *                      NAD to use if the user has set one (0 <= node < 256), otherwise the default node is used
	 * @param dataToSend
	 *                      byte array containing the data to send
	 * 
	 * @return the length of the response, or of the server status if there was no response.
	 */
	public int send(int transactionId, int node, byte[] dataToSend, int offset, int len) {
		byte[] dr;
		byte nodetosend;
		processTimeLastAPDU = 0;
		// Same NAD rule as send(int, byte[], int, int).
		if ((userNadSet) && (node >= 0) && (node < 256))
			nodetosend = (byte) (node & 0xff);
		else
			nodetosend = defaultNode.getCode();
		
		setLastResponse (Util.EMPTY_BYTE_ARRAY, true);
		// start the timing stopwatch
		long start = System.nanoTime() / 1000;
        // Returns the reply length; executeSendDataRequest already throws on an empty reply.
        dr = executeSendDataRequest(nodetosend,jrcpClient,Arrays.copyOfRange(dataToSend, offset, offset + len),jrcpV2Plus);

		if (dr == null)
			return executeServerStatusRequest(nodetosend,jrcpClient,jrcpV2Plus).length;

		processTimeLastAPDU = System.nanoTime() / 1000 - start;
		processTimeTrans += processTimeLastAPDU;

		return dr.length;
	}
	
	@Override
	public String getReaderName() {
		// Fixed name, whatever reader is selected.
		return remoteDefaultName;
	}
	
	@Override
	public byte[] sendWithoutLog(int node, byte[] dataToSend, int offset, int len) {
		// There is no separate unlogged path here; this is the same as send.
		return send(node,dataToSend,offset,len);
	}
	
	@Override
	public byte[] send(int node, byte[] dataToSend, int offset, int len, byte ETU) {
		throw new JCException(-8, null, "Supported only for SCR readers!!!");
	}
	
	public int startTCPServer(String readerName, int port, boolean mode) {
		String tcpServerPath = findTcpServerPath();
		// Command: path -port N -reader NAME [-log]. NAME is the part after the first '|', so
		// "PCSC|ACME 1" gives "ACME 1", and a name without '|' is passed whole. Outside PCSC mode
		// an empty string takes the place of -log.
		String[] command = {tcpServerPath, portOption, Integer.toString(port), readerOption, readerName.substring(readerName.indexOf("|")+1), mode? logOption : ""} ;
		
		try {
			
			// A server left over from an earlier start is ended first.
			this.closeTCPServer();
			// start the tcp server
			tcpServerProcess = Runtime.getRuntime().exec(command);
			tcpErrorStream = tcpServerProcess.getErrorStream();
			tcpInputStream = tcpServerProcess.getInputStream();
			
			// Any bytes already waiting on stderr right after the start count as failure; whatever
			// the server has printed on stdout so far is shown.
			if (drainStderr() != 0) {
				return -1;
				}
			drainStdout();	
			// The server goes on writing while it runs (its log in PCSC mode). The rest of its
			// output is passed on to the shell's output as it comes, as a full pipe would block it.
			for (InputStream pipe : new InputStream[] { tcpInputStream, tcpErrorStream }) {
				Thread drain = new Thread(() -> {
					try {
						pipe.transferTo(JCShell.getOutputStream());
					} catch (IOException e) {
					}
				});
				drain.setDaemon(true);
				drain.start();
			}

			return 0;
		} catch (Exception e) {			
			// Failures from exec and the drains give -1; findTcpServerPath is called before the
			// try, so its exceptions propagate.
			return -1;
		}
	}
	
	public int closeTCPServer() {
		int exitValue = 0;
		try {
			if (null != tcpServerProcess) {
				// destroy asks the process to end and exitValue is read at once; if the process is
				// still running, the IllegalThreadStateException lands in the catch and -1 is
				// returned.
				tcpServerProcess.destroy();
				exitValue = tcpServerProcess.exitValue();
				tcpServerProcess = null;
				tcpErrorStream = null;
				tcpInputStream = null;
			}

			return exitValue;
		} catch (Exception e) {
			return -1;
		}
	}


	private byte[] peekEventOrStatus (byte nad, JRCPoverTCPChannelClient client, boolean ver2) {
		EventDataNode ev;
		byte[] extbuf = null;
		// Peeks without removing, so repeated calls return the same event until it is taken off
		// the queue elsewhere; with an empty queue the server status is requested.
		if ((eventQueue.getHeaderQueue()).size() > 0){
			ev = (EventDataNode) eventQueue.getHeaderQueue().peek();
			if (ev!=null) {
				extbuf = ev.getEventData();
			}
		} else {
			extbuf = executeServerStatusRequest(nad,client,ver2);
		}
		return extbuf;
	}
	
	public boolean connectToDevice(String readerName) {
		ControllerConfigurationResponseMessage result = null;
		if (readerName != null && !readerName.isEmpty() && jrcpClient != null) {
			// Sub-MTY 4 with NAD -1 asks the server to connect the named reader.
			result = executeControllerConfigurationRequest((byte)-1, (short) 4,null, readerName, jrcpClient);

			// Sub-MTY 0 is an error reply whose first two payload bytes hold the status:
			// UnsupportedCommandReceived or any other non-OK code throws -9, and OK goes on to the
			// sub-MTY check.
			if (result.getSubMty() == 0) {
				if (null != Util.byteArrayToHexString(result.getPayload(), 0, 2)) {
					String errorCode = Util.byteArrayToHexString(result.getPayload(), 0, 2);
					short shortError = Short.valueOf(errorCode, 16);
					if (shortError == GenericStatusCode.UnsupportedCommandReceived.getData()) {
						throw new JCException(-9, null, "The remote server returned that connecting this reader is not supported.");
					}
					if (shortError != GenericStatusCode.OK.getData()) {
						throw new JCException(-9, null, "The remote server returned an error code while trying to connect to this reader: " + errorCode);
					}
				}
			}

			// Only a sub-MTY 4 reply carries the connected NAD, which becomes the default node; in
			// v2 its features are then read and a random echo value is sent.
			if (result.getSubMty() != 4) {
				throw new JCException(-6, null, " Error while connecting to reader due to " + Util.byteArrayToHexString(result.getPayload()));
			} else {
				// connect
				setNodeAddress(result.getConnectedNAD());
				if (jrcpV2Plus) {
					configureNodeFeatures();
					if (null == JCShell.secureRng) {
						JCShell.generateSecureRng();
					}
					sendEchoValue(defaultNode.getCode().byteValue(), JCShell.secureRng.nextInt());
				}
				return true;
			}

		} else {
			// No name or no client: nothing is sent.
			return false;
		}
	}
	
	public void disconnectFromDevice(byte nad) throws JCException {
		ControllerConfigurationResponseMessage result = null;
		// Sub-MTY 5 closes the connection for this NAD; on success the APDU ETSI Gate, if listed,
		// becomes the default node.
		result = executeControllerConfigurationRequest(nad, (short) 5,null, null, jrcpClient);
		if (result.getStatus() != GenericStatusCode.OK) {
			throw new JCException(-6, null, " Error while disconnnecting NAD \"" + String.format("0x%2s", Util.byteToHexString(nad)) + "\", received frame: " + Util.byteArrayToHexString(result.getBytes()));
		} else {
			// Configure this terminal node with ETSI Gate NAD value
			Byte etsiGateNad = getNadFromMapping(APDU_ETSI_GATE);
			if(null != etsiGateNad) {
				setNodeAddress(etsiGateNad);	
				configureNodeFeatures();
			}					
		}
	}
	
	public String executeTerminalInfoRequest(byte rdrid, JRCPoverTCPChannelClient client) {
		
        // Always a 0.9 message, because open uses it before the version is known. A null reply
        // keeps the previous terminalInfo.
        V1TerminalInformationRequestMessage requestXMessage = V1TerminalInformationRequestMessage.create(rdrid);

        V1TerminalInformationResponseMessage xMessage;
    	try {
    		xMessage = (V1TerminalInformationResponseMessage) sendV1Request(rdrid,client,requestXMessage);
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}
    	
			if (xMessage != null){
    				terminalInfo = xMessage.getInformation();
    		} 
			
    	return terminalInfo;
    }
        
    public void executeInitializationDataRequest (byte rdrid, JRCPoverTCPChannelClient client, byte[] initdat, boolean ver2) {
    	
    	V1InitializationDataResponseMessage xsMessage;
    	
		try {
			// Only JRCP 0.9 has initialization data; for v2 nothing is sent. Non-empty error data
			// throw, and the catch rethrows that as -8 with the same "Init failed" text.
			if (!ver2) { 
				xsMessage = (V1InitializationDataResponseMessage) sendV1Request(rdrid,client,V1InitializationDataRequestMessage.create(rdrid, initdat));
				if ((xsMessage != null) && (xsMessage.getErrorData().length != 0)) {
					lastErrorMessage = Util.byteArrayToHexString(xsMessage.getErrorData()); 
					throw new JCException(-6, null, "Init failed: " + lastErrorMessage );
				}
			}
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}
    }
    
    public byte[] executeResetRequest(byte rdrid, JRCPoverTCPChannelClient client, int timeout, boolean ver2, boolean execHotPlug, boolean isWarmReset) {
    	
    	byte[] bResponse = null;
    	V1WaitForCardResponseMessage wcMessage;
    	WarmResetResponseMessage wrMessage;
    	ColdResetResponseMessage crMessage;
    	WaitForCardResponseMessage waMessage;
		try {
			if (!ver2) { 
				wcMessage = (V1WaitForCardResponseMessage) sendV1Request(rdrid, client, V1WaitForCardRequestMessage.create(rdrid, timeout));			
				if( wcMessage != null) {			
					bResponse = wcMessage.getATR();						
				}
			} else {
				// Cold (hot-plug) and warm reset exclude each other; each v2 reply also updates
				// remoteProcessTime.
				if(execHotPlug && isWarmReset)
				{
					throw new JCException(-8, null, "Invalid input for cold reset and warm reset! ");
				}
				else if (isWarmReset)
				{
					wrMessage = (WarmResetResponseMessage)sendRequest(rdrid, client, WarmResetRequestMessage.create(rdrid, null,timeout));
					if( wrMessage != null) {			
						bResponse = wrMessage.getATR();						
					}
					recordResponseTime(wrMessage);
				}
				else if(execHotPlug)
				{
					crMessage = (ColdResetResponseMessage)sendRequest(rdrid, client, ColdResetRequestMessage.create(rdrid, null,timeout));
					if( crMessage != null) {			
						bResponse = crMessage.getATR();						
					}
					recordResponseTime(crMessage);
				} else {
					waMessage = (WaitForCardResponseMessage)sendRequest(rdrid, client, WaitForCardRequestMessage.create(rdrid, null,timeout));
					if( waMessage != null) {			
						bResponse = waMessage.getATR();						
					}
					recordResponseTime(waMessage);
				}
				
			}
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}

		return bResponse;
    }
    
    public byte[] executeSendDataRequest(byte rdrid, JRCPoverTCPChannelClient client, byte[] dataToSend, boolean ver2) {
    	byte[] bResponse = null;
    	V1SendDataResponseMessage xsMessage;
    	SendDataResponseMessage ssMessage;
    	
		try {
			// JRCP 0.9 frames always carry legacyNad; rdrid matters only in v2.
			if (!ver2) { 
				xsMessage = (V1SendDataResponseMessage) sendV1Request(rdrid, client, V1SendDataRequestMessage.create(legacyNad, dataToSend));			
				if( xsMessage != null) {			
					bResponse = xsMessage.getAPDU();						
				}
			} else {
				ssMessage = (SendDataResponseMessage)sendRequest(rdrid, client, SendDataRequestMessage.create(rdrid, null,dataToSend));
				if( ssMessage != null) {			
					bResponse = ssMessage.getAPDU();						
				} 
				recordResponseTime(ssMessage);
			}
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}

		// An empty reply is never returned: the server status is read to explain it, and a -6
		// exception is always thrown, with their own messages for status 00 00, 00 01 and 00 02.
		if (bResponse == null || bResponse.length == 0) {			
			byte[] bStatus = executeServerStatusRequest(rdrid, client, jrcpV2Plus);
			if (bStatus == null) {
				throw new JCException(-6, null, "The data exchange failed: no response to the Server Status request received. ");			
			} else if (bStatus.length != 2) {				
				throw new JCException(-6, null, "The data exchange failed: received error code " + Util.byteArrayToHexString(bStatus));				
			} else if (bStatus[0] == 0x00 && bStatus[1] == 0x00) {
				throw new JCException(-6, null, "data exchange failed - Internal error (Empty response received, but the status is \"OK\"). ");				
			} else if (bStatus[0] == 0x00 && bStatus[1] == 0x01) {
				throw new JCException(-6, null, "data exchange failed - Internal error \"Generic Error\" received. ");				
			} else if (bStatus[0] == 0x00 && bStatus[1] == 0x02) {
				throw new JCException(-6, null, "data exchange failed - \"Card Removed\" received. ");				
			} else {
				throw new JCException(-6, null, "data exchange failed - received error code " + Util.byteArrayToHexString(bStatus));
			}
		}

    	return bResponse;
    }
    
    /**
     * recordResponseTime - Reads the remote process time
     * @param responseMessage
     * @return long
     */
    private long recordResponseTime(JRCPResponseMessage responseMessage) {
        // -1 in either stamp means the server gave no timing, and 0 is stored; stamps 1200 and
        // 1500 give 300.
        if((-1L != responseMessage.getResponseTime()) && (-1L != responseMessage.getRequestTime())) {
            remoteProcessTime = responseMessage.getResponseTime() - responseMessage.getRequestTime();
        } else {
            remoteProcessTime = 0; 
        }
        return remoteProcessTime;
    }
    
    /**
     * Writes a send-data frame without reading a reply and without the seed and echo that
     * sendRequest adds; splitData uses it for all but the last chunk.
     */
    public void sendOnlyRequest(byte rdrid, JRCPoverTCPChannelClient client, byte[] dataToSend) {
    	
       	SendDataRequestMessage ssrMessage;
       	ssrMessage = SendDataRequestMessage.create(rdrid, null,dataToSend);
    		try {
				client.sendOnlyRequest(ssrMessage);
			} catch (IOException e) {
				throw new JCException(-8, null, e.getMessage());
			}
    }
    
    /**
     * Reads the next send-data reply for the default node by passing a null request through
     * sendRequest; executeHCICommands uses it while the MBI bit says more frames follow.
     */
    public byte[] getNextResponse() {
    	
    	byte[] bResponse = null;
    	JRCPRequestMessage requestMessage = null;
    	SendDataResponseMessage ssMessage;
    	try {
			 ssMessage = (SendDataResponseMessage)sendRequest(defaultNode.getCode().byteValue(), jrcpClient, requestMessage);
			 if( ssMessage != null) {			
				bResponse = ssMessage.getAPDU();						
			 }
    	} catch (Exception e) {
			throw new JCException(-8, null, "Failed to read response due to : " + e.getMessage());
		} 
    	return bResponse;
    }
    
    /**
     * Returns the status as bytes: the 0.9 status data as received (requested with legacyNad), or
     * in v2 the status code's short as two bytes; null when there is no reply.
     */
    public byte[] executeServerStatusRequest(byte serialIndex, JRCPoverTCPChannelClient client, boolean ver2) {
    	
    	byte[] b = null;
    	V1StatusResponseMessage xMessage;
    	ServerStatusResponseMessage sstMessage; 
    	
    	try {    	      	   
	        if(!ver2) {
	        	xMessage = (V1StatusResponseMessage) sendV1Request(serialIndex, client,V1StatusRequestMessage.create(legacyNad));
	        	if (xMessage != null) {
	        		b = xMessage.getStatus();
	        	}
	        } else {	
	        	sstMessage = (ServerStatusResponseMessage)sendRequest(serialIndex, client, ServerStatusRequestMessage.create(serialIndex, null));
	          if( sstMessage != null) {			
	        	  b = Util.shortToByte(sstMessage.getStatus().getData());
	      } 
	    }   
    } catch (Exception e) {
		throw new JCException(-8, null, e.getMessage());
	} 
    
    return b;
    }
    
	public String executeErrorMessageRequest(byte serialIndex, JRCPoverTCPChannelClient client, boolean ver2) {
		
		// 0.9 uses the error-message request; v2 uses the server-status description.
		String b = null;
		V1ErrorResponseMessage xMessage;		
		ServerStatusResponseMessage sstMessage;
		try{
			if(!ver2) {
				xMessage = (V1ErrorResponseMessage) sendV1Request(serialIndex, client,V1ErrorRequestMessage.create(legacyNad));
				if( xMessage != null) {			
        		  b = xMessage.getMessage();
				}
			} else {
			sstMessage = (ServerStatusResponseMessage)sendRequest(serialIndex, client, ServerStatusRequestMessage.create(serialIndex, null));
			if( sstMessage != null) {			
        		  b = sstMessage.getDescription();
			} 
        	} 
		} catch (Exception e) {
				throw new JCException(-8, null, e.getMessage());
		}
			
		return b;
	}
    
	public byte[] executeDebugMessageRequest(byte serialIndex, JRCPoverTCPChannelClient client, byte[] dataToSend) {
		
		byte[] b = null;
		V1DebugResponseMessage xMessage;
		try {
			if (!jrcpV2Plus) {
				xMessage = (V1DebugResponseMessage) this.sendV1Request(serialIndex, client, V1DebugRequestMessage.create(legacyNad, dataToSend));
				if( xMessage != null) {			
					b = xMessage.getDebugInfo();	
				}
			}
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}
		
		return b;
	}
	
	public byte[] executeChangeProtocolRequest(byte serialIndex, JRCPoverTCPChannelClient client, byte[] dataToSend, boolean ver2) {
		
		byte[] b = null;
		V1ChangeProtocolResponseMessage xMessage;
	
		int mediaType = 0;
		int prot = 0;
		// High nibble is the media type and low nibble the protocol, so 0x01 gives media 0 and
		// protocol 1.
		if ((dataToSend != null) && (dataToSend.length >= 1)) {
			mediaType = (dataToSend[0] >> 4) & 0xF;
			prot = dataToSend[0] & 0xF;
		}
		try{
			if(!ver2) {
				// Nibbles without a matching enum value send nothing and return null.
				V1ChangeProtocolRequestMessage.MediaType mt = V1ChangeProtocolRequestMessage.MediaType.get((byte)mediaType);
				V1ChangeProtocolRequestMessage.Protocol protocol = V1ChangeProtocolRequestMessage.Protocol.get((byte)prot);
				if (mt!=null && protocol!=null) {
					xMessage = (V1ChangeProtocolResponseMessage) this.sendV1Request(serialIndex, client, V1ChangeProtocolRequestMessage.create(defaultNode.getCode().byteValue(), mt, protocol));
					if( xMessage != null) {			
						b = xMessage.getAPDU();	
					}
				}
	        }else{
	        	// protocol is a number - 0 -> T=0, 1 -> T=1
	        	b = executeDeviceSpecificData((byte) 0xEE,(short)0x0800, serialIndex, client, null, 
	        						new byte[] { (byte) ((mediaType << 4) | prot)} );
	        }
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}

		return b;
	}
    
    public byte[] executeDeviceSpecificData(byte mty, short subMty, byte nad, JRCPoverTCPChannelClient client, byte[] param, byte[] data) {
		// Only for v2; the request goes through sendRequest and so first sends seed and echo to
		// the NAD.
		if (!jrcpV2Plus ) {
			 throw new JCException(-8, null, " Request for Device Specific feature is not supported with JRCP version 0.9! ");
		}

        DeviceSpecificResponseMessage message = null;
        DeviceSpecificRequestMessage request = DeviceSpecificRequestMessage.create(mty,subMty,nad,param,data);
        try {
        	  message = (DeviceSpecificResponseMessage) sendRequest(nad, client, request);
         } catch (Exception e) {
              throw new JCException(-8, null, e.getMessage());
              }
         
        if(message == null) {
        	throw new JCException(-8, null, "Failed to receive response for Device Specific Request.");
        }
		// A 0xEE request answered with sub-MTY 0 and payload EE 01 means the endpoint lacks the
		// feature. It throws -9 with the text that clearHCIEvent and executeSimulDumpFileMemory
		// check for; remoteEcho checks the -9 code.
		if (request.getMty() == (byte) 0xEE && message.getSubMty() == 0x00 && message.getPayload().length>=2 && message.getPayload()[0] == (byte) 0xEE
				&& message.getPayload()[1] == 0x01) {
			throw new JCException(-9, null, "Simulator-specific feature not supported");
		}
		
		// Replies whose text form mentions a status must carry EE 00; otherwise the
		// device-specific payload is returned.
		if (message != null && message.toString().contains("status") && !(Util.compareBytes((message.getStatus()), successStatus))) {
			throw new JCException(-8, null, "Failed to execute device specific request ");
		}
        return message.getDeviceSpecificPayload();
        }

    @Override
    public byte[] sendHCIEvent(byte gateID, byte destinationHost,byte pipeID, byte[] data ) {
    	HCISendDataRequestMessage eventRequest =null;
    	HCISendDataResponseMessage hciResponse;
    	byte[] result = null;
    	// Needs the HCI (primary) feature. The request header is [gate, destination host, pipe],
    	// addressed to the override NAD if any but routed with the default node.
    	if (jrcpV2Plus && defaultNode.isPrimary() ) {
            byte serialIndex;
    		if(userNadSet){
    			serialIndex = overrideNad;
    		}else {
    			serialIndex = defaultNode.getCode();		
    		}
            eventRequest = HCISendDataRequestMessage.create(serialIndex, new byte[] {gateID, destinationHost, pipeID}, data);
    		try {
            
                hciResponse = (HCISendDataResponseMessage) sendRequest(defaultNode.getCode().byteValue(), jrcpClient, eventRequest);
                if (hciResponse != null) {  
                    result = hciResponse.getPayload();
					// A two-byte payload must be 32 00 and a longer one must start with it;
					// otherwise an error is printed, but the payload is still returned.
					if (result!= null) {
						// if payload length is 2 and it is not ok then error else process it
						if (result.length == 2 && !Util.compareBytes(result, new byte[] { 0x32, 0x00 })){
							JCShell.error("Error in sending HCI event");
						} else if (result.length >2 && (result[0]!= 0x32 || result[1]!= 0x00)){
							JCShell.error("Error in sending HCI event");
						}
					}
                }
        	    return result;
             } catch (Exception e) {
                throw new JCException(-8, null, e.getMessage());
                 }
    	} else {
    		throw new JCException(-8, null, " Sending HCI Event is not supported with JRCP version 0.9! ");
    	}
    }
     
	@Override
	public byte[] sendHCIData(boolean isQueryHCI, boolean isSetHCI, String paramID, byte[] paramValue){
		
    	HCISendDataResponseMessage hciResponse;
    	byte[] result = null;
    	byte bGateID = 0x00;
    	byte serialIndex;
    	
    	if (jrcpV2Plus && defaultNode.isPrimary() ) {
    		if(userNadSet){
    			serialIndex = overrideNad;
    		}else {
    			serialIndex = defaultNode.getCode();		
    		}
    		Byte gateID = null;
    		try {
    			// retrieveGateID maps the reader name to "typeA", "typeB" or "typeF" and sets
    			// gateParamCount; any other reader name ends here with an error message and null.
    			gateID = JCShellBasePlugin.HexParser.byteFor(retrieveGateID(defaultReaderName));
    			if (gateID != null) {
    				bGateID = gateID.byteValue();			
    			}
    		} catch (Exception e) {
    			JCShell.error("Reader name is not associated with a NAD value");
    			return null;
    		}
    		
    		// Query: each parameter id from 1 to gateParamCount is read with header [gate, 2, 2,
    		// 2] and the id as data, except id 2 for Type A and B. extractCmdResponse stores each
    		// value, and the last reply is returned.
    		if (isQueryHCI) {
    			byte[] bPipeID = new byte[1];
    			for (int i = 0; i < gateParamCount; i++) { 
    				bPipeID[0] = (byte) (i+1);
    				if (isPendingGateParam(bPipeID[0], defaultReaderName)) {continue;	}
    				HCISendDataRequestMessage eventRequest  = HCISendDataRequestMessage.create(serialIndex, new byte[] {bGateID, 2, 2, 2}, bPipeID);
    				try {
    					hciResponse = (HCISendDataResponseMessage) sendRequest(defaultNode.getCode().byteValue(), jrcpClient, eventRequest);
    					if (hciResponse != null) {
    						result = hciResponse.getPayload();
    						if (!extractCmdResponse(bPipeID, result, defaultReaderName)) {
    							return null;
    						}
    					}
    				} catch (Exception e) {
    					JCShell.error("Error in querying HCI parameters");
    					return null;
    				}
    			}
    		} else if (isSetHCI) {
    			// Set: retrieveGateParamID also sets gateParamLength, which the value length must
    			// match exactly. The data are [param id, value...] with header [gate, 1, 2, 2],
    			// and only a 32 00 reply counts as success.
    			byte paramId = retrieveGateParamID(defaultReaderName, paramID);
    			if (isReadOnlyGateParam(paramId, defaultReaderName))  {
    				JCShell.error("Gate param " + paramID + " has read only access");
    				return null;
    			} else {
    				if (paramValue.length != gateParamLength) {
    					JCShell.error("Invalid data length entered for " + "\"" + paramID + "\"");
						return null;
    				}
    				byte[]content = new byte[gateParamLength+1];
    				content[0] = paramId;	
    				System.arraycopy(paramValue, 0, content, 1, gateParamLength); 				
    			
    				HCISendDataRequestMessage eventRequest  = HCISendDataRequestMessage.create(serialIndex, new byte[] {bGateID, 1, 2, 2}, content);
    				try {
    					hciResponse = (HCISendDataResponseMessage) sendRequest(defaultNode.getCode().byteValue(), jrcpClient, eventRequest);
    					if (hciResponse != null) {
    						result = hciResponse.getPayload();
    						if (result!= null && !Util.compareBytes(result, hciOkResponse)) {
    							JCShell.error("Error in setting HCI parameters");
    							return null;
    						}
    					}
    				} catch (Exception e) {
    					throw new JCException(-8, null, e.getMessage());
    				}
    			}
    		}
    	} else {
    		throw new JCException(-8, null, " Querying/Setting of HCI parameters is not supported with JRCP version 0.9! ");
    	}
    	
    	return result;
    }
    
	private boolean isPendingGateParam(byte bPipeID, String readerName) {
		// Id 2 of the Type A and B gates is left out of the query; the setters keep no value for
		// it.
		if ((readerName.equalsIgnoreCase(TYPE_A_RF_GATE) || readerName.equalsIgnoreCase(TYPE_B_RF_GATE)) && bPipeID == 2) {
			return true;
		} 
			return false;
	}

	private boolean isReadOnlyGateParam(byte paramId, String readerName) {

		// Read-only ids: 0x08 on Type A, 0x02 and 0x03 on Type F.
		int TypeA = 0x08;
		int TypeFA = 0x03;
		int TypeFB =0x02;
		if ((readerName.equalsIgnoreCase(TYPE_A_RF_GATE) && paramId == TypeA) ) {
			return true;
		} else if(readerName.equalsIgnoreCase(TYPE_F_RF_GATE) && (paramId == TypeFB || paramId == TypeFA)){
			return true;
		}			
		return false;
	}

	public String retrieveGateID(String ReaderName) {

		String paramNmeGateID = null;
		if (ReaderName.equalsIgnoreCase(TYPE_A_RF_GATE)) {
			paramNmeGateID = "typeA";
			gateParamCount = typeAParamCount;
		} else if (ReaderName.equalsIgnoreCase(TYPE_B_RF_GATE)) {
			paramNmeGateID = "typeB";
			gateParamCount = typeBParamCount;
		} else if (ReaderName.equalsIgnoreCase(TYPE_F_RF_GATE)) {
			paramNmeGateID = "typeF";
			gateParamCount = typeFParamCount;
		} else {
			throw new JCException(-8, null, " Unsupported ReaderName.");
			
		}
		
		return paramNmeGateID;
	}
	
	public byte retrieveGateParamID(String ReaderName, String paramID) {		

		// Looks up the id and value length by parameter name in the shell's tables for the gate;
		// when the id lookup gives null, id 0 is returned.
		Byte bParamID = null;
		if (ReaderName.equalsIgnoreCase(TYPE_A_RF_GATE)) {
			bParamID = JCShellBasePlugin.HciGateParam.byteFor(paramID);
			gateParamLength = JCShellBasePlugin.TypeAAttribute.codeFor(paramID);
		} else if (ReaderName.equalsIgnoreCase(TYPE_B_RF_GATE)) {
			bParamID = JCShellBasePlugin.HciTypeBParam.byteFor(paramID);							
			gateParamLength = JCShellBasePlugin.TypeBAttribute.codeFor(paramID);
		} else if (ReaderName.equalsIgnoreCase(TYPE_F_RF_GATE)) {
			bParamID = JCShellBasePlugin.ClOption.codeFor(paramID);
			gateParamLength = JCShellBasePlugin.ClParameter.codeFor(paramID);
		} else {
			throw new JCException(-8, null, " Unsupported ReaderName.");		
		}
		
		if(bParamID!=null) 
		{ 		
			return bParamID.byteValue();
		}	
		else 
		{ 		
			return (byte) 0x00;
			 }	
		
	}
	
	/**
	 * 32 00 is the plain OK reply; 32 04 starts a reply that carries a parameter value.
	 */
	private static final byte[] hciOkResponse = new byte[]{0x32, 0x00};
	private static final byte[] hciResponseHeader = new byte[] {0x32, 0x04};

	public boolean extractCmdResponse(byte[] bPipeID, byte[] cmdResponse, String readerName) {
		
		boolean status = true;		
		int index = 0;

		// For a reply starting 32 04, the value after the two header bytes goes to the setter of
		// the current gate, so 32 04 20 for Type A id 3 stores SAK 0x20. 32 00 and null pass
		// without storing anything; any other reply prints an error and returns false.
		if (cmdResponse != null && cmdResponse[index] == hciResponseHeader[index] && cmdResponse[index+1] == hciResponseHeader[index+1]) {
			/* store the response value based on the readerName */
			byte[] content = new byte[cmdResponse.length - 2]; 
			byte pipID = bPipeID[index];
			if(readerName.equalsIgnoreCase(TYPE_A_RF_GATE)) {				
				// gateParamLength is reset from the name tables for each id before copying.
				gateParamLength = JCShellBasePlugin.TypeAAttribute.codeFor(JCShellBasePlugin.HciGateParam.nameFor(bPipeID[index]));
				if (cmdResponse.length > 2){
					System.arraycopy(cmdResponse, 2, content, index, gateParamLength);
				}
				setGateAHCIParam(pipID, content);
			} 
			if(readerName.equalsIgnoreCase(TYPE_B_RF_GATE)) {				
				gateParamLength = JCShellBasePlugin.TypeBAttribute.codeFor(JCShellBasePlugin.HciTypeBParam.getNameByCode(bPipeID[index]));
				if (cmdResponse.length > 2){
					System.arraycopy(cmdResponse, 2, content, index, gateParamLength);
				}
				setGateBHCIParam(pipID, content);
			}
			if(readerName.equalsIgnoreCase(TYPE_F_RF_GATE)) {				
				gateParamLength = JCShellBasePlugin.ClParameter.codeFor(JCShellBasePlugin.ClOption.getLabelByCode(bPipeID[index]));
				if (cmdResponse.length > 2){
					System.arraycopy(cmdResponse, 2, content, index, gateParamLength);
				}
				setGateFHCIParam(pipID, content);
			}
		} else if (cmdResponse != null && !Util.compareBytes(cmdResponse, hciOkResponse)) { 
			JCShell.error("Error in querying HCI parameters");			
			return false;
		}
		return status;
	}
	

	/**
	 * Stores a queried Type A value by parameter id. Single-byte ids take byte 0, while ATQA and
	 * max data rate copy gateParamLength bytes. Ids 2 and 5 are accepted but not stored.
	 */
	public void setGateAHCIParam(byte bPipeId, byte[] response) {
		
		final int index = 0;
		switch (bPipeId) {
		
		case 0x01:
			modeParam = response[index];
			break;
		case 0x02:
			break; // device count 
		case 0x03:
			sakValue = response[index];
			break;
		case 0x04:
			atqaValue = new byte[gateParamLength];
			System.arraycopy(response, index, atqaValue, index, gateParamLength);
			break;
		case 0x05:
			break; // application data 
		case 0x06:
			fwiSfgiValue = response[index];
			break;
		case 0x07:
			cidSupportValue = response[index];
			break;
		case 0x08:
			cltSupportValue = response[index];
			break;
		case 0x09:
			dataRateMaxValue = new byte[gateParamLength];
			System.arraycopy(response, index, dataRateMaxValue, index, gateParamLength);
			break;
		default:
			JCShell.error("Invalid Param ID");
			break;
		}

	}
	
	/**
	 * Type B counterpart; mode and max data rate share their fields with the other gates, so the
	 * last gate queried wins.
	 */
	public void setGateBHCIParam(byte bPipeId, byte[] response) {

		final int index = 0;
		switch (bPipeId) {
		
		case 0x01:
			modeParam = response[index];
			break;
		case 0x02:
			break; // device count 
		case 0x03:
			afiValue = response[index];
			break;
		case 0x04:
			atqbValue = new byte[gateParamLength];
			System.arraycopy(response, index, atqbValue, index, gateParamLength);
			break;
		case 0x05:
			break;
		case 0x06:
			dataRateMaxValue = new byte[gateParamLength];
			System.arraycopy(response, index, dataRateMaxValue, index, gateParamLength);
			break;
		default:
			JCShell.error("Invalid Param ID");
			break;
		}
	}

		/**
		 * Type F: mode, speed capability and CLT support; CLT support shares its field with Type
		 * A.
		 */
		public void setGateFHCIParam(byte bPipeId, byte[] response) {
		
			final int index = 0;
			switch (bPipeId) {
			
			case 0x01:
				modeParam = response[index];
				break;
			case 0x02:
				speedCapValue = response[index];
				break;
			case 0x03:
				cltSupportValue = response[index];
				break;
			default:
				JCShell.error("Invalid Param ID");
				break;
			}
		}	

	//Type A//
	private static final int  typeAParamCount = 9; 
	/**
	 * Values filled by the setGate*HCIParam methods and read by the getters below; the static ones
	 * are fixed.
	 */
	private byte modeParam;
	private static final byte[] uidRegValue = new byte[] { 0};
	private byte sakValue;
	private byte[] atqaValue;
	private static final byte applicationOnData = 0;
	private byte fwiSfgiValue;
	private byte cidSupportValue;
	
	//Type B//
	private static final int typeBParamCount = 6;
	private static final byte[] pupiRegValue = new byte[]{ 0};
	private byte afiValue;
	private byte[] atqbValue;
	private static final byte higherLayerResponse = 0;
	private byte[] dataRateMaxValue;
	
	//Type F//
	private static final int typeFParamCount = 3;
	private byte speedCapValue;
	private byte cltSupportValue; 
	

	public byte getMode() { return modeParam; }
	
	public byte[] getUIDReg() { return uidRegValue; }
	
	public byte getSAK() { return sakValue; }
	
	public byte[] getAtqa() { return atqaValue; }
	
	public byte getApplicationOnData() { return applicationOnData; }
	
	public byte getFwiSfgi() { return fwiSfgiValue; }
	
	public byte getCidSupport() { return cidSupportValue; }
	
	public byte[] getPupi_Reg() { return pupiRegValue; }
	
	public byte getAfi() { return afiValue; }
	
	public byte[] getAtqb() { return atqbValue; }
	
	public byte getHigherLayerResponse() { return higherLayerResponse; }
	
	public byte[] getDataRateMax() { return dataRateMaxValue; }
	
	public byte getSpeedCap() { return speedCapValue; }
	
	public byte getCltSupport() { return cltSupportValue; }
	
	
	@Override
	public EventDataNode[] getHCIEvent(byte[] timeout){
		
		EventDataNode[] dataNodes = null;
		byte serialIndex;
		// The override NAD is used for the event query; routing and the status read use the
		// default node.
		if(userNadSet){
			serialIndex = overrideNad;
		}else {
			serialIndex = defaultNode.getCode();		
		}		
		
		// The client timeout is set from the given bytes for this call and put back at the end.
		long jrcpIOWaitTime = jrcpClient.getTimeout(); 
		
		if ( jrcpV2Plus && defaultNode.isPrimary() ) {
			jrcpClient.setTimeout(Util.byteArrayToLong(timeout));
			// Events are requested from the server only when none are queued locally.
			if ((eventQueue.getDataQueue()).isEmpty()) {
				try {
					jrcpClient.requestAllEvent( EventRequestMessage.createQueryHCI(serialIndex, null));
				} catch (IOException e) {
					throw new JCException(-8, null, e.getMessage());
				}
            }				
			
			// Drains exactly as many events as were queued at this point, in queue order; returns
			// null when there were none.
			final int dataQueueSize = eventQueue.getDataQueue().size();
			if (dataQueueSize > 0) {
				dataNodes = new EventDataNode[dataQueueSize];
				EventDataNode dataNode = null;
				for (int i = 0; dataQueueSize > i; ) {
					dataNode = (EventDataNode) eventQueue.getDataQueue().peek();	
	            	if (dataNode != null) {
	            		eventQueue.getDataQueue().remove();
	            		dataNodes[i++] = dataNode;
	            	}
				}
			} 
			
			// read the status from the header queue or the server
			peekEventOrStatus(serialIndex, jrcpClient, true);
			
        } else {
	    		throw new JCException(-8, null, " Reading HCI Event is not supported with JRCP version 0.9! ");
	    	}
		
		jrcpClient.setTimeout(jrcpIOWaitTime);
		return dataNodes;		
	}
	
	/**
	 * Clear all the HCI events present in the queue and at the remote server
	 * @param timeout how long to wait before notifying time out exception
	 */
	@Override
	public void clearHCIEvent(byte[] timeout){
		// First asks the simulator to clear its events with sub-MTY 0x0400, whose reply must be EE
		// 00. If the endpoint lacks simulator commands, the events are fetched from the server
		// instead and the status is read. The local data queue is emptied afterwards in both
		// cases.
		long jrcpIOWaitTime = jrcpClient.getTimeout();
		if (jrcpV2Plus && defaultNode.isPrimary() ) {
			jrcpClient.setTimeout(Util.byteArrayToLong(timeout));
			try{
				 byte[] response = executeSimulatorSpecificCommands((short) 0x0400, null, null);
	    		 if (response == null || !Util.compareBytes(response, successStatus)) {
	    			 throw new JCException(-8, null, "Failed to get clear the HCI event.");
	    		 }
			} catch (JCException ex1) {
	   		   	 if ("Simulator-specific feature not supported".equalsIgnoreCase(ex1.getMessage())) {
	   		   		byte serialIndex;
	   		   		if(userNadSet){
	   		   			serialIndex = overrideNad;
	   		   		}else {
	   		   			serialIndex = defaultNode.getCode();		
	   		   		}		
	   		   		if ((eventQueue.getDataQueue()).isEmpty()) {
		   				try {
		   					jrcpClient.requestAllEvent( EventRequestMessage.createQueryHCI(serialIndex, null));
		   				} catch (IOException e) {
		   					throw new JCException(-8, null, e.getMessage());
		   				}
		            }
	   		      peekEventOrStatus(serialIndex, jrcpClient, true);
	   		   	 }
	    	}
			
			if (!(eventQueue.getDataQueue()).isEmpty()) {
				eventQueue.clearDataQueue();
			}

		} else {
			throw new JCException(-8, null, " Clearing HCI Event is not supported with JRCP version 0.9! ");
		}
		jrcpClient.setTimeout(jrcpIOWaitTime);
	}
	
	public FeatureControlResponseMessage executeFeatureControlRequest(JRCPoverTCPChannelClient client, byte[] param, byte nad, byte mty, byte[] data, short subMty) {
    	   
		// Sub-MTYs: 1 version control, 2 feature options, 3 controller information, 4 protocol
		// version, 5 transmit seed. Only for v2; an unknown sub-MTY or a null reply throws.
		if (!jrcpV2Plus) {
			 throw new JCException(-6, null, " Feature Control Request not supported with JRCP below version 2.0 ");
		}
		
		FeatureControlResponseMessage response = null;
        FeatureControlRequestMessage request = null;
        String errMsg = "";

		   try {
				switch (subMty) {
				case 1:
					request = FeatureControlRequestMessage.createVersionControl(param, nad, mty);
					errMsg = "Failed to check version control for feature type " + Util.byteToHexString(mty);
					break;
				case 2:
					request = FeatureControlRequestMessage.createFeatureOptions(param, nad, mty, data);
					errMsg = "Failed to read features option supported";
					break;
				 case 3:
					request = FeatureControlRequestMessage.createControllerInfo(param);
					errMsg = "Failed to read the JRCP remote controller version";
					 break;
				case 4:
					request = FeatureControlRequestMessage.createProtocolVersion(param);
					errMsg = "Failed to read the JRCP protocol version";
					break;
				case 5:
					request = FeatureControlRequestMessage.createTransmitSeed(param, nad, data);
					errMsg = "Failed to transmit session id";
					break;
				default:
					throw new JCException(-3, null, " Invalid option type for feature control request is provided ");
				}
				response = (FeatureControlResponseMessage) sendRequest(nad, client, request);
	       } catch (Exception e) {
	           	throw new JCException(-8, null, e.getMessage());
	       }
	       if(response == null) {
	       	throw new JCException(-8, null, errMsg);               
	       }
    	   
    	return response;
   }

	public ControllerConfigurationResponseMessage executeControllerConfigurationRequest(byte nad, short subMty, byte[] param, String readerName, JRCPoverTCPChannelClient client) {
    	   
		ControllerConfigurationResponseMessage response = null;
		ControllerConfigurationRequestMessage request = null;
        String errMsg = "";

		   try {
				// Sub-MTYs: 1 list, 2 freeze, 3 release, 4 connect, 5 close; 3 and 5 build the
				// same close request and differ only in the error text.
				switch (subMty) {
				case 1:
					request = ControllerConfigurationRequestMessage.createList(param);
					errMsg = "Failed to list remote device connected";
					break;
				case 2:
					request = ControllerConfigurationRequestMessage.createFreeze(param);
					errMsg = "Failed to freeze connection to remote device";
					break;
				case 3:
					request = ControllerConfigurationRequestMessage.createClose(param, nad);
					errMsg = "Failed to release connection to remote device";
					break;
				case 4:
					request = ControllerConfigurationRequestMessage.createConnect(param, readerName);
					errMsg = "Failed to open connection to remote device";
					break;
				case 5:
					request = ControllerConfigurationRequestMessage.createClose(param, nad);
					errMsg = "Failed to close connection to remote device";
					break;
				default:
					throw new IOException ("Invalid sub mty input for controller configuration request");
				}
				response = (ControllerConfigurationResponseMessage) sendRequest(nad, client, request);
	       } catch (Exception e) {
	    	   	throw new JCException(-8, null, e.getMessage());
	       }
	       if(response == null) {
	        	throw new JCException(-8, null, errMsg) ;               
	       }
    	   
    	return response;		
	}
	
	public TimingInformationResponseMessage executeTimingInformationRequest(JRCPoverTCPChannelClient client, byte nad, byte[] param, int options, short subMty, boolean isJRCP2Plus) {
		
		TimingInformationRequestMessage request = null;
		TimingInformationResponseMessage response = null;
    	try {
    		 // Sent only when the default node has the timing feature, whatever nad is; otherwise
    		 // the response stays null and -8 is thrown. Sub-MTYs: 1 reset, 2 query, 3 set
    		 // options, 4 get options, 5 get available.
    		 if (isJRCP2Plus && defaultNode.isTertiary()) {
    			switch(subMty){
    			case 1:
    				request = TimingInformationRequestMessage.createReset(nad, param);
    				break;
    			case 2:
    				request = TimingInformationRequestMessage.createQuery(nad, param);
    				break;
    			case 3:
    				request = TimingInformationRequestMessage.createSet(nad, param, options);
    				break;
    			case 4:
    				request = TimingInformationRequestMessage.createGet(nad, param);
    				break;
    			case 5:
    				request = TimingInformationRequestMessage.createGetAvailable(nad, param);
    				break;
    			default:
    				throw new JCException(-9,null,"Invalid sub mty");                 
    			}
    			response = (TimingInformationResponseMessage) sendRequest(nad, client, request);
            	}
          } catch (Exception e) {
        	  throw new JCException(-8, null, e.getMessage());
		  }
    	if (response == null) {
    		throw new JCException(-8, null, "Failed to execute timing inforamtion request");
    	}
		return response;
	}
	
	public TearingPreparationResponseMessage executeTearingRequest(JRCPoverTCPChannelClient client, byte nad, byte[] param, int deadline, short subMty, boolean isJRCP2Plus) {
		TearingPreparationResponseMessage response = null;
		TearingPreparationRequestMessage request = null;
		String subMtyNote = "The sub-MTY provided is invalid. Please check the JRCP specification. ";

		if (isJRCP2Plus && defaultNode.isSecondary()) {
			try {
				// Shorts -32768 to -32513 are sub-MTYs 0x8000 to 0x80FF, the device-specific
				// actions; 1 to 4 are warm reset, cold reset, restart and power off. The reply
				// status must be OK.
				if (subMty >= -32768 && subMty <= -32513) {
					request = TearingPreparationRequestMessage.createDeviceSpecificAction(nad, subMty, param, deadline);
				} else if (subMty == 1) {
					request = TearingPreparationRequestMessage.createWarmReset(nad, param, deadline);
				} else if (subMty == 2) {
					request = TearingPreparationRequestMessage.createColdReset(nad, param, deadline);
				} else if (subMty == 3) {
					request = TearingPreparationRequestMessage.createRestart(nad, param, deadline);
				} else if (subMty == 4) {
					request = TearingPreparationRequestMessage.createPowerOff(nad, param, deadline);
				} else {
					throw new JCException(-9, null,subMtyNote);
				}
				response = (TearingPreparationResponseMessage) sendRequest(nad, client, request);
				if (response != null) {
					if (response.getStatus() == null) {
						throw new JCException(-8, null, "Invalid response status code received for Preparation of Tearing request.");
					} else if (response.getStatus() != TearingStatusCode.OK) {
						throw new JCException(-8, null,"Failed due to tearing error response. " + response.getStatus().getData());
					}
				} 
			} catch (Exception e) {
				throw new JCException(-8, null, e.getMessage());
			}
			if (response == null) {
				throw new JCException(-8, null,"Invalid response received for Preparation of Tearing request.");
			}
		} else {
			throw new JCException(-8, null,"Preparation of Tearing feature is not supported.");
		}
		return response;

	}

	public byte[] executeSetIOPinRequest(JRCPoverTCPChannelClient client, byte nad, byte[] pin, byte[] value, boolean isJRCP2Plus) {
		byte[] bPinResponse = Util.EMPTY_BYTE_ARRAY;
		// Requires the IO-pin (quaternary) feature; returns the pin value from the reply.
		if (isJRCP2Plus && defaultNode.isQuaternary()) {
			SetIOPinResponseMessage response = null;
			try {
				response = (SetIOPinResponseMessage) sendRequest(nad, client, SetIOPinRequestMessage.create(nad, pin, value));
				if (response != null) {
					bPinResponse = response.getValueFromPin();
				}
			} catch (Exception e) {
				throw new JCException(-8, null, e.getMessage());
			}
			if (response == null) {
				throw new JCException(-8, null, "Invalid response received for Set IO Pin request.");
			}
		} else {
			throw new JCException(-8, null,"Configuration of IO pins on remote device is not supported.");
		}
		return bPinResponse;

	}

	/**
	 * Gets the top most event from the header queue without removing it, or the server status if the queue is empty.
	 * @return the event data of the top most event in the header queue, or the server status. 
	 */
	public byte[] getLastEvent() {
		// Under 0.9 only an error is printed; the event or status is still read.
		if (!jrcpV2Plus) {
			JCShell.error("Event Handling is not supported with JRCP version 0.9");
		} 
		
		byte serialIndex;
		if(userNadSet){
			serialIndex = overrideNad;
		}else {
			serialIndex = defaultNode.getCode();		
		}		
		return peekEventOrStatus(serialIndex, jrcpClient, jrcpV2Plus);
	}

	public byte[] exchangeOnWarmReset(byte[] dataToSend, int offset, int len, int deadline) {
		// Checks that offset + len fits in the array. A warm-reset tearing is then prepared with
		// the deadline before the APDU is sent; without v2 and the tearing feature, null is
		// returned.
		if (dataToSend == null || dataToSend.length < 1 || dataToSend.length < offset + len) {
			throw new JCException(-6, null, "APDU to send invalid (length not valid or no data to send available)!");
		}
		byte[] respData = null;
		if (jrcpV2Plus && defaultNode.isSecondary()) {			
			executeTearingRequest(jrcpClient, defaultNode.getCode(), null, deadline, (short) 1, jrcpV2Plus);
			respData = executeSendDataRequest(defaultNode.getCode(), jrcpClient, Arrays.copyOfRange(dataToSend, offset, offset + len),jrcpV2Plus);
			// A null reply is replaced by the head event, which is removed from the queue here.
			if (respData == null) {	// try the last event
				EventDataNode event = (EventDataNode) eventQueue.getHeaderQueue().peek();
				if (event != null) {
					eventQueue.getHeaderQueue().remove();
					respData = event.getEventData();
				}
			}
		}
		return respData;
	}
	
	
	public byte[] exchangeOnPowerOff(byte[] dataToSend, int offset, int len, int deadline) {
		// Same as exchangeOnWarmReset, but with a power-off tearing (sub-MTY 4).
		if (dataToSend == null || dataToSend.length < 1 || dataToSend.length < offset + len) {
			throw new JCException(-6, null, "APDU to send invalid (length not valid or no data to send available)!");
		}
		byte[] respData = null;
		if (jrcpV2Plus && defaultNode.isSecondary()) {			
			executeTearingRequest(jrcpClient, defaultNode.getCode(), null, deadline, (short) 4, jrcpV2Plus);
			respData = executeSendDataRequest(defaultNode.getCode(), jrcpClient, Arrays.copyOfRange(dataToSend, offset, offset + len),jrcpV2Plus);
			if (respData == null) {	// try the last event
				EventDataNode event = (EventDataNode) eventQueue.getHeaderQueue().peek();
				if (event != null) {
					eventQueue.getHeaderQueue().remove();
					respData = event.getEventData();
				}
			}
		}
		return respData;
	}
	
	public boolean isJRCPV2PlusSupported() {
		return jrcpV2Plus;
	}

	/**
	 * 
	 * @param printFlag to decide whether to print readers or not
	 */
   public void listConnectedReaderToRemote(boolean printFlag) {
		// Get the reader's list		
		List<String> readerList = getConnectedReadersToRemote();
		
		if (printFlag) {
			JCShell.println("=============================================================");
			JCShell.println(" List of readers connected to Remote System");
			JCShell.println("=============================================================");
			for (String reader : readerList) {
				JCShell.println(reader);
			}
		}	
	}
	
	/**
	 * Fetches the list of readers and associates the respective NAD values to the reader names
	 * @return List of connected readers
	 */
	@Override
	public List getConnectedReadersToRemote () {
		// Sub-MTY 1 with NAD -1 lists the readers.
		ControllerConfigurationResponseMessage resp = executeControllerConfigurationRequest((byte)-1, (short) 1, null,  null, jrcpClient);
		byte[] message = resp.getTerminalData();
		
		List<String> readers = new ArrayList<String>();
		nadByReaderName.clear();
		typeReaderNames.clear();
		// The data repeat [NAD][name length][name], so 06 03 41 42 43 FF 01 58 gives "ABC" at NAD
		// 0x06 and "X" unmapped. Data of three bytes or fewer are taken as an empty list.
		if(message != null && message.length > 3) {
            try {
                int ptr = 0;
                while (ptr < message.length) {
                	// Retrieve the NAD value
                    byte nodeId = message[ptr++];
                    int nameLen = message[ptr++];
                    byte[] name = Arrays.copyOfRange(message, ptr, ptr + nameLen);  // retrieve Device Name
                    ptr += nameLen;
                    String reader  = new String(name, "UTF-8");
                    if (reader != null) {
                    	if ((nodeId&0xFF) == 0xFF) {
                        	readers.add("Reader Name (Terminal): " + "\"" + new String(name, "UTF-8") + "\"" + " (unmapped)");
                        } else {
                        	readers.add("Reader Name (Terminal): " + "\"" + new String(name, "UTF-8") + "\"" + "  NAD: " + String.format("0x%2s", Util.byteToHexString(nodeId)));
                        }                    	
                    	
                    	ReaderFlags flags = new ReaderFlags(nodeId);
                    	// Names keep server order; nodeByNad only gains NADs it lacks, so the
                    	// flags of known nodes survive a refresh.
                    	nadByReaderName.put(reader, flags.getCode());
                    	if (!reader.equalsIgnoreCase(APDU_ETSI_GATE) 
                    			&& !reader.equalsIgnoreCase(APDU_GATE) 
                    			&& (reader.equalsIgnoreCase(TYPE_A_RF_GATE) || reader.equalsIgnoreCase(TYPE_B_RF_GATE)||reader.equalsIgnoreCase(TYPE_F_RF_GATE))) {
    						typeReaderNames.add(reader);
    					} 
                    	
                    	if (flags.getCode().byteValue()!=  -1 && !nodeByNad.containsKey(flags.getCode())) {
                    		nodeByNad.put(flags.getCode(), flags);
                    	}                    	
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
		return readers;		
	}
	
	/**
	 * 
	 * @return it will return all the readers names present in the NAD by reader name association.
	 */
	@Override
	public String[] listReaders() {
		// Names in server order from the last list.
		return nadByReaderName.keySet().toArray(new String[0]);
	}
	

	@Override
	public byte getNodeAddress() {
		if (null == defaultNode) {
			throw new JCException(-8, null, "Default node address not set.");
		}
        return defaultNode.getCode();
	}
	
	public ReaderFlags getDefaultNode() {
		return defaultNode;
	}
	
	public byte getDefaultNodeActiveNode() {
        return getNodeAddress();
	}

	public boolean defaultNodeSupportsTiming() {
		return getDefaultNode().isTertiary();
	}
	
	public void setNodeAddress(byte nodeAddress) {
		setDefaultNode(nodeAddress);
	}
    
	public void setDefaultNode(byte serialIndex) {
		// The ReaderFlags object of a NAD is reused, so its feature flags and once-only markers
		// stay with the NAD when the default moves away and back.
		ReaderFlags flags = nodeByNad.get(new Byte(serialIndex));
		if (null != flags) {
			defaultNode = flags; // old node
		} else {
			ReaderFlags newNode = new ReaderFlags(serialIndex);
			nodeByNad.put(new Byte(serialIndex), newNode);
			defaultNode = newNode;
		}		
	}
	
	public JCTcpChannelClient getClientInstance() {
		return jrcpClient;
	}
	
	public byte[] sendRawFrame(byte[] rawFrame) {
		// Sent as given, without seed or echo.
		if (!jrcpV2Plus) {
			throw new JCException(-8, null, "Sending raw jrcp frame is supported only on JRCP v2+");
		}
		if (rawFrame == null || rawFrame.length <=0) {
			throw new JCException(-8, null, "Invalid jrcp frame data.");
		}
			
		try {
			return jrcpClient.sendRawRequest(rawFrame);
		} catch (IOException ex) {
			throw new JCException(-8, null, "Failed to send raw jrcp frame. reason :: " + ex.getMessage());
		}
	}
	
	
    /**
     * opens a socket to host:port
     * 
     * @return the opened socket, or null if the address stayed in use
     */
    private static Socket openSocket(String host, int port) throws IOException {
        // Up to four tries. Only a BindException with exactly "Address already in use: connect" is
        // retried, after waits of 30, 60, 120 and 240 s; other bind errors and other IOExceptions
        // propagate. Returns null if the last try also failed that way.
        long backoff = 30000;
        Socket socket = null;
        for (int i = 0; i < 4; i++) {
            if (null == socket) {
                socket = new Socket();
            }
            try {
                socket.connect(new InetSocketAddress(host, port));
                break;
            } catch (BindException e) {
                // If we get an address in use exception we sleep for awhile and
                // try again after backing off the timeout value
                if (e.getMessage().equals("Address already in use: connect")) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException ignored) {
                    }
                    socket = null;
                    backoff *= 2;
                } else {
                    throw e;
                }
            }
        }
        return socket;
    }

    private static void closeSocket(Socket socket) throws IOException {
        // Flushes, sets a one-second linger, shuts down both directions, then reads until end of
        // stream before closing.
        if (null == socket || socket.isClosed()) {
            // NOP
        } else {
            // wait for the other side to close stream
            InputStream is = socket.getInputStream();
            socket.getOutputStream().flush();
            socket.setSoLinger(true, 1);

            socket.shutdownOutput();
            socket.shutdownInput();

            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            while (is.read(buffer) > 0) {
                // nop
            }
            
            socket.setReceiveBufferSize(1);
            socket.setSendBufferSize(1);
            socket.close();
        }
    }
    
    private String findTcpServerPath() {
		try {
			String path = null;
			if (null == osName) {
				osName = System.getProperty("os.name").toLowerCase();
			}
			File file = null;
			
			// An OS that matches none of these throws -6; every exception here leaves the method
			// as -6 with its message.
			if (null != osName) {
				if (osName.contains(osWinKey)) {
					path = tcpServerWinPath;					
				} else if (osName.contains(osMacKey)) {
					path = tcpServerMacPath;
				} else if (osName.contains(osNixKey) || osName.contains(osNuxKey) || osName.contains(osAixKey)) {
					path = tcpServerLinuxPath;
				} else {
					throw new JCException(-6, null, "OS is not supported.");
				}

				file = new File(path);

				if (file.exists()) {
					return file.getAbsolutePath();
				} else {
					file = new File(resourcesDir + path); // For running from source
					if (file.exists()) { 
						return file.getAbsolutePath();
					} else {
						String jcshellTcpInterface = System.getProperty(tcpInterfaceProperty);
						if (jcshellTcpInterface != null) {
							file = new File(jcshellTcpInterface + path);
							if (file.exists()) {
								return file.getAbsolutePath(); // Specified property
							}
						}
						throw new JCException(-6, null, "TCP Interface executable not found.");
					}
				}
			} else {
				throw new JCException(-6, null, "Failed to get OS information.");
			}
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
    
    private int drainStdout() {
		if (tcpServerProcess != null) {
			try {
				// Reads only what is available at this moment and prints it.
				if (tcpInputStream.available() != 0) {
					byte[] buf = new byte[tcpInputStream.available()];
					tcpInputStream.read(buf);
					String sTemp = Util.byteArrayToAsciiString(buf);
					if (sTemp != null)
					JCShell.println(sTemp);
				}
			} catch (IOException e) {				
				return -1;
			}
		}
		return 0;
		
	}
    
	/**
	 * Returns 0 when no process was started or nothing is waiting on stderr, and -1 when bytes
	 * were waiting (after printing them) or the read failed.
	 */
	private int drainStderr() {
		if (tcpServerProcess != null) {
			try {
				// any output on the error stream means the server failed to start
				if (tcpErrorStream.available() == 0)  return 0;
				byte[] buf = new byte[tcpErrorStream.available()];
				tcpErrorStream.read(buf);
				String sTemp = Util.byteArrayToAsciiString(buf);
				if (sTemp != null)
					JCShell.println(sTemp);
			} catch (IOException e) {				
				return -1;
			}
		} else {
			return 0;
		}

		return -1;
	}

	/**
	 * Takes TYPE|NAME with optional quotes around either part: SCR|"Reader 1" gives readerType SCR
	 * and readerName Reader 1, and SCR|Reader 1" cuts at the single quote. Also clears
	 * secondaryPort and the sockets; init may set secondaryPort again from later fields.
	 */
	private void parseReaderSpec(String sPortion) {
		simulatorConnected = true;
		remoteEchoEnabled = true;	

		if (sPortion != null && !sPortion.isEmpty()) {
			StringTokenizer st = new StringTokenizer(sPortion, "|");
			if (st.hasMoreTokens()) {
				String sTemp = st.nextToken();
				if (sTemp.charAt(0) == '"' && sTemp.lastIndexOf("\"") > 0) {
					readerType = sTemp.substring(1, sTemp.lastIndexOf("\""));
				} else {
					readerType = sTemp;
				}
			}
			if (st.hasMoreTokens()) {
				// check if there is a quote, if yes get the name from the inside,
				// else get the whole string
				String sTemp = st.nextToken();
				if (sTemp != null && !sTemp.isEmpty()) {
					int initquotes = sTemp.indexOf("\"");
					int endquotes = sTemp.lastIndexOf("\"");
					if (initquotes == 0 && endquotes > 0) {
						// there is a quote at beginning
						readerName = sTemp.substring(initquotes + 1, sTemp.lastIndexOf("\""));
					} else if (initquotes == endquotes && initquotes != -1 && endquotes != -1) {
						// single quote: cut the name before it
						readerName = sTemp.substring(0, endquotes);
					} else {
						// without quotes, just set it wholesome
						readerName = sTemp;
					}
					defaultReaderName = readerName;
				}
			}
		}		
		secondaryPort = -1;
		socket = null;
		apduSocket = null;
		rfSocket = null;
	}
    
	private boolean checkFeatureVersionControl(byte nad2, byte[] param, short subMty) {
		boolean status = true;
		// nad2 is passed as the feature type; the request goes to the default node.
		FeatureControlResponseMessage response = executeFeatureControlRequest(jrcpClient, null, defaultNode.getCode(), nad2, param, subMty);
		
		// Fails only when both the sub-MTY and the status are wrong; a reply of version 0.0 means
		// the feature is absent.
		if (response.getSubMty()!= subMty && response.getStatus()!= GenericStatusCode.OK ) {
			JCShell.error("Failed to execute fetaure version control request for fetaure type "+  Util.byteToHexString(nad2));
			return false;
		} else if (response.getMajorVersion() == 0x00 && response.getMinorVersion() == 0x00) {
			// version 0.0 means the feature is not available
			status = false;
		}
		return status;
	}
	
	private boolean isFeatureVersionSupported() {
		// Feature type 0xEE with NAD -1. A major version below 3, or exactly 3.0, gives true, so
		// 2.5 is true while 3.1 and 4.0 are false.
		FeatureControlResponseMessage response = executeFeatureControlRequest(jrcpClient, null, (byte) -1, (byte) 0xEE, null, (short) 1);
		
		if (response.getSubMty()!= 1  && response.getStatus()!= GenericStatusCode.OK ) {
			JCShell.error("Failed to execute fetaure version control request for fetaure type 0xEE");
			return false;
		} else if (response.getMajorVersion() < 0x03) {
			return true;
		} else if (response.getMajorVersion() > 0x03) {
			return false;
		} else if (response.getMinorVersion() == 0x00) {
			return true;
		}
		return false;
	}
	
	private void disableJrcpV2 () {		
		jrcpV2Plus = false;
	}
	
	private PrintWriter logWriter = null;
	private String appendTimestamp (String fileName) {
		// Appends the time as yyyyMMdd_hh-mm-ss.txt, where hh is the 12-hour clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'_'hh'-'mm'-'ss'.txt'");
		Date date = new Date();
		String currentDate = dateFormat.format(date);		
		return  fileName.concat(currentDate);		
	}
	
	private PrintWriter openHciLogWriter ( String path ) {
		String finalPath = appendTimestamp (path);

		try {
			// The prefix check uses the name before the timestamp. The file is written as UTF-8 at
			// that relative path, and an existing file of the same name is replaced.
			if (path.startsWith(hciLogPrefix)) {
				OutputStreamWriter output = new OutputStreamWriter(
						new FileOutputStream(finalPath), "UTF-8");
				logWriter = new PrintWriter(output);
			} else {
				throw new JCException(-3, null,"Invalid logging file name is provided");
			} 
		} catch (FileNotFoundException e) {
			throw new JCException(-8, null,"Failed to log file : " + finalPath);
		} catch (IOException e) {
			throw new JCException(-8, null,"Failed to create a log file : " + finalPath);
		}
		return logWriter;
	}
	
	public void logMessage ( String message,PrintWriter logger , boolean writeToLog) {
		if (writeToLog) {
			logger.write (message);
			logger.flush();
		}		
	}
	
	public void logHciMessage ( String message) {		
		// Opened on first use, so HCI traffic creates the log file without any explicit start.
		if (null == logWriter) {
			logWriter = openHciLogWriter (hciLogPrefix);					
		}
		logMessage (message, logWriter, true); 
	}
	
	public void stopLog () {
		this.closeWriter(logWriter);
	}
	
	private void closeWriter( PrintWriter logWriter2) {
		if (logWriter2 != null) {
			logWriter2.close();
		}
	}
	
	private long readMeasuredTime(boolean reset, byte nad) {
	 		
 		// Optional timer reset (sub-MTY 1) before the query (sub-MTY 2).
 		TimingInformationResponseMessage response = null;
 		 
		/* optionally reset the timer, then query the measured time */
 	    if (reset && executeTimingInformationRequest(jrcpClient, nad, Util.EMPTY_BYTE_ARRAY, 0, (short) 1,jrcpV2Plus).getStatus()!= TimingStatusCode.OK) {
 	    	throw new JCException(-8, null, "Failed to reset the timer");
 	    }
 	    response = executeTimingInformationRequest(jrcpClient, nad, Util.EMPTY_BYTE_ARRAY, 0, (short) 2,jrcpV2Plus);
 	    if (response.getStatus() != TimingStatusCode.OK) {
 	    	throw new JCException(-8, null, "Failed to reset the timer");
 	    }
 		return response.getMeasuredTime();
 	}
	
	private JCShellPlugin loadPlugin(String pluginClassName) {
		
		JCShellPlugin plugin = null;
		try {
			// Uses the shell's class loader when it has one. Any Throwable gives null, and the
			// hint is printed only for dotted class names.
			if (JCShell.getClassLoader() == null) {
				plugin = (JCShellPlugin) Class.forName(pluginClassName).newInstance();
			}
			else {
				plugin = (JCShellPlugin) Class.forName(pluginClassName, true, JCShell.getClassLoader()).newInstance();
			}
		} // catch anything - ClassNotFound, InstantiationException, etc
		catch (Throwable t) {
			if(pluginClassName.indexOf('.') >= 0) {
				JCShell.println("Failed to register simulator plugin. Please register simulator plugin using /register command explicitly.");
			}
		}
		return plugin;
	}
	
	/**
	 * 
	 * @param enteredNAD NAD given by the user; used if within 0..255, otherwise the default node address is used.
	 * @return NAD to send to.
	 */
	public byte checkForUserNad(int enteredNAD) {
		
		// 5 sets override 0x05 and returns it; -1 or 300 clears the override and returns the
		// default node address, which throws if none is set.
		if ((enteredNAD >= 0) && (enteredNAD < 256)) {
			userNadSet = true;
			overrideNad = (byte) enteredNAD;
			return overrideNad;
		}
		userNadSet = false;
		return getNodeAddress();
	}

	
	public boolean isRemoteIsJRCP2Simu() {
		return remoteIsSimu;
	}

	@Override
	public void switchContactlessGate(String readerName) {
		// Unknown names throw -3, and the current NAD is a no-op. Otherwise the current device is
		// disconnected and the named reader connected, which makes it the default.
		if (null == getNadFromMapping(readerName)) { 
			throw new JCException(-3, null, "Invalid contactless gate value provided.");
		}
		
		byte nad = getNadFromMapping(readerName);
		if(defaultNode.getCode().byteValue() == nad) {
			return;
	    }

		disconnectFromDevice(defaultNode.getCode());
		connectToDevice(readerName);
	}
	
	/** This is generic API which send JCRP frame and read the response. */
	private JRCPResponseMessage sendRequest(byte rdrid, JRCPoverTCPChannelClient client, JRCPRequestMessage requestXMessage) {
		JRCPResponseMessage xsMessage;

		// Every v2 request first sends the session seed and a random echo to the target node; the
		// node flags limit each to once per node.
		if (null == JCShell.secureRng) {
			JCShell.generateSecureRng();
		}

		// random id is generated for the source host
		sendEchoData(rdrid, getSessionID(), JCShell.secureRng.nextInt());
		
		xsMessage = (JRCPResponseMessage) client.request(requestXMessage);		
		return xsMessage;

	}
	
	private JRCPV1ResponseMessage sendV1Request(byte rdrid, JRCPoverTCPChannelClient client, JRCPV1RequestMessage requestXMessage) {
		JRCPV1ResponseMessage xsMessage;
		// 0.9 requests get no seed or echo.
		if (null == JCShell.secureRng) {
			JCShell.generateSecureRng();
		}
		xsMessage = (JRCPV1ResponseMessage) client.request(requestXMessage);
		
		return xsMessage;
	}

	
   public boolean validateJrcpFrame(byte[] bFrame, boolean logError) throws RuntimeException {
	   try {
		// A JRCPException from the helper is rethrown unchecked; the other validate wrappers below
		// do the same.
		return JRCPHelper.validateJrcpFrame(bFrame, logError);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}
   }

   public boolean validateJrcpFrameWithMty(byte[] bFrame, byte expectedMty, boolean logError) throws RuntimeException {
	   try {
		return JRCPHelper.validateJrcpFrameWithMty(bFrame, expectedMty, logError);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}

   }
	
   public boolean validateJrcpFrameWithNad(byte[] bFrame, byte expectedNad, boolean logError) throws RuntimeException {
	   try {
		return JRCPHelper.validateJrcpFrameWithNad(bFrame, expectedNad, logError);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}

   }
	
   public boolean validateJrcpFrameWithMtyAndNad(byte[] bFrame, byte expectedMty, byte expectedNad, boolean logError) throws RuntimeException {
	   try {
		return JRCPHelper.validateJrcpFrameWithMtyAndNad(bFrame, expectedMty, expectedNad, logError);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}

   }
	
   public boolean validateJrcpV1Frame(byte[] bFrame) throws RuntimeException {
	   try {
		return JRCPHelper.validateJrcpV1Frame(bFrame);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}

   }
   public boolean validateJrcpV1FrameWithMty(byte[] bFrame, byte expectedMty) throws RuntimeException {
	   try {
		return JRCPHelper.validateJrcpV1FrameWithMty(bFrame, expectedMty);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}

   }
	
   public boolean validateJrcpV1FrameWithNad(byte[] bFrame, byte expectedNad) throws RuntimeException {
	   try {
		return JRCPHelper.validateJrcpV1FrameWithNad(bFrame, expectedNad);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}

   }
	
   public boolean validateJrcpV1FrameWithMtyAndNad(byte[] bFrame, byte expectedMty, byte expectedNad) throws RuntimeException {
	   try {
		return JRCPHelper.validateJrcpV1FrameWithMtyAndNad(bFrame, expectedMty, expectedNad);
	} catch (JRCPException e) {
		throw new RuntimeException(e);
	}

   }
   
   public void executeSimulTerminate() {
	   byte[] response = null;
	   // Simulator sub-MTY 0x0200; success needs the reply EE 00.
	   response = executeSimulatorSpecificCommands((short) 0x0200, null, null);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to terminate the Simulator.");
		}
   }
   
   public byte[] executeSimulTerminate(int delay, short subMty) {
	   byte[] response = null;
	   byte[] bDeadline = null;	   
	// A positive delay is sent as four big-endian bytes with the given sub-MTY, so 1000 gives 00
	// 00 03 E8; otherwise the plain sub-MTY 0x0200 is used with no data.
	if (delay > 0) {
		bDeadline = new byte[] { (byte) (delay >>> 24), (byte) (delay >>> 16), (byte) (delay >>> 8), (byte) delay };
	} else {
		subMty = (short) 0x0200;
	}
	response = executeSimulatorSpecificCommands(subMty, null , bDeadline);
	   
	if (response== null || !Util.compareBytes(response, successStatus)) {
		throw new JCException(-8, null, " Failed to terminate the Simulator ");
		}
	   return response;
   }
   
   public void executeSimulRestart() {
	   byte[] response = null;
	   response = executeSimulatorSpecificCommands((short) 0x0100, null, null);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to restart the Simulator.");
		}
   }

   public byte[] executeSimulRestart(int delay, short subMty) {
	   byte[] response = null;
	   byte[] bDeadline = null; 
	   if (delay > 0) {
		   // Same layout as executeSimulTerminate(int, short), falling back to 0x0100.
		   bDeadline = new byte[] { (byte) (delay >>> 24), (byte) (delay >>> 16), (byte) (delay >>> 8), (byte) delay };
	   } else {
           subMty = (short) 0x0100;
	   }
	   
	   response = executeSimulatorSpecificCommands(subMty, null , bDeadline);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to restart the Simulator.");
		}
	   return response;		   	   
   }
  
   public void executeSimulReset() {
	   byte[] response = null;	   
	   response = executeSimulatorSpecificCommands((short) 0x0300, null, null);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to reset the Simulator.");
		}
	   
   }
   
   public byte[] executeSimulReset(int delay, short subMty) {
	   byte[] response = null;
	   byte[] bDeadline = null; 
	   if (delay > 0) {
		   // Same layout, falling back to 0x0300.
		   bDeadline = new byte[] { (byte) (delay >>> 24), (byte) (delay >>> 16), (byte) (delay >>> 8), (byte) delay };
	   } else {
           subMty = (short) 0x0300;
	   }
	   
	   response = executeSimulatorSpecificCommands(subMty, null , bDeadline);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to reset the Simulator.");
		}
	   return response;		   	   
   }
   
   public void executeSimulDumpMemory() {
	   byte[] response = null;	
	   
	   response = executeSimulatorSpecificCommands((short) 0x8000, null, null);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to dump memory.");
		}
	   
   }
   
   public byte[] executeSimulLoadMemoryDump(String dumpFile) {
	   byte[] response = null;
	   // The file must exist and have the extension jmem in any case; its path, in the platform's
	   // default charset, is sent with sub-MTY 0x9000.
	   if (null != dumpFile) {
		   if (dumpFile.isEmpty()) {
			   throw new JCException(-8, null,"Please provide dump file with valid extension(Supported extension : \".jmem\")");
		   } else {  
			   File f = new File(dumpFile);
			   if (!f.isFile()) {
				   throw new JCException(-8, null,"File \""+dumpFile+"\" doesn't exist.");
			   }
			   String ext = FilenameUtils.getExtension(dumpFile);
			   if(!ext.equalsIgnoreCase("jmem")) {
				   throw new JCException(-8, null,"Please provide dump file with valid extension(Supported extension : \".jmem\")");   
			   }
			   response = executeSimulatorSpecificCommands((short) 0x9000, null, dumpFile.getBytes());
		   }
		   
	   } else {
		   throw new JCException(-8, null,"Please provide dump file with valid extension(Supported extension : \".jmem\")");   
	   }
	   if (response == null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null,"Failed to load memory dump without simulator restart.");
		}
	   return response;
  }
   
   
   public void executeSimulDumpMemoryAndRestart() {
	   byte[] response = null;  
	   response = executeSimulatorSpecificCommands((short) 0x8002, null, null);
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to dump memory and restart the Simulator.");
		}
	   
   }
   
   public void executeSimulDumpMemoryAndTerminate() {
	   byte[] response = null;  	   
	   response = executeSimulatorSpecificCommands((short) 0x8003, null, null);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to dump memory and terminate the Simulator.");
		}
   }
   
   public void executeSimulDumpMemoryAndReset() {
	   byte[] response = null;
	   response = executeSimulatorSpecificCommands((short) 0x8004, null, null);		   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to dump memory or to reset the Simulator.");
		}  
   }
   
   public void executeSimulDumpMemoryAndResetWithPoweCycle() {
	   
	   byte[] response = null;	   
	   response = executeSimulatorSpecificCommands((short) 0x8005, null, null);	   
	   if (response== null || !Util.compareBytes(response, successStatus)) {
		   throw new JCException(-8, null, "Failed to dump memory or to reset the Simulator.");
		}
   }
   
   public byte[] executeSimulDumpMemory(boolean applicationExit, String dumpFile, boolean resetSimu,
   										boolean restartSimu, boolean terminateSimu, boolean powerCycle, int deadLine) {
   	// Only reset, restart, terminate and deadline are passed on, with warm reset off.
   	return executeSimulDumpMemory(resetSimu, restartSimu, terminateSimu, deadLine, false);
   }
   
   public byte[] executeSimulDumpMemory(boolean applicationExit, String dumpFile, boolean resetSimu,
			boolean restartSimu, boolean terminateSimu, int deadLine) {
	return executeSimulDumpMemory(resetSimu, restartSimu, terminateSimu, deadLine, false);
   }

   public byte[] executeSimulDumpMemory(boolean resetSimu,boolean restartSimu, boolean terminateSimu, int deadLine, boolean warmReset) {
	   
	   // Reset, restart and terminate exclude each other, and warm reset excludes reset.
	   if (resetSimu && restartSimu && terminateSimu) {
		   throw new JCException(-6, null,invalidOptionsMessage);
	   }
	   
	   if (resetSimu == true && restartSimu == true) {
		   throw new JCException(-6, null,invalidOptionsMessage);
	   }
	   
	   if (restartSimu == true && terminateSimu == true) {
		   throw new JCException(-6, null,invalidOptionsMessage);
	   }
	   
	   if (resetSimu == true && terminateSimu == true) {
		   throw new JCException(-6, null,invalidOptionsMessage);
	   }
	   
	   if (resetSimu == true && warmReset == true) {
		   throw new JCException(-6, null,"Warm reset option is mutual exclusive with -r option");
	   }
	   
	   byte[] response = null;
	   // With a deadline the action goes as a prepared tearing: warm 0x8001, reset 0x8002, restart
	   // 0x8003, terminate 0x8004, else 0x8000. Without one it is a direct simulator command: warm
	   // 0x8004, reset 0x8005, restart 0x8002, terminate 0x8003, else 0x8000. So reset alone is
	   // 0x8005 now and 0x8002 with a deadline.
	   if (deadLine > 0) { /* perform the action as prepared tearing after the deadline */
		   int subMty = (warmReset)?0x8001:(resetSimu)?0x8002:
			   (restartSimu)?0x8003:(terminateSimu)?0x8004:0x8000;
		   // -1 clears any override, so the default node is used.
		   byte node = checkForUserNad(-1);
		   response = executeTearingRequest(getClientInstance(), node, Util.EMPTY_BYTE_ARRAY,  deadLine, (short)subMty, isJRCPV2PlusSupported()).getPayload();
		   if (response == null) {
			   throw new JCException(-8, null,"Failed to execute Prepare Tearing request for simu-dump-memory command.");
		   }
	   } else {
		   int subMty = (warmReset)?0x8004:(resetSimu)?0x8005:
			   			(restartSimu)?0x8002:(terminateSimu)?0x8003:0x8000;
		   response = executeSimulatorSpecificCommands((short)subMty, null, null);
		   if (response == null || !Util.compareBytes(response, successStatus)) {
			   throw new JCException(-8, null,"Failed to dump memory or to reset/restart/terminate the Simulator");
		   }
	   }
	   return response;
  }
   
   /**
    * Dumps the simulator memory to a file.
    * @return the response of the simulator, or null if the request failed
    */
   public byte[] executeSimulDumpFileMemory() {
	   byte[] response = null;
	   boolean simuProp = false;
	   // Sub-MTY 0x80FF. A "not supported" failure sets the flag passed to setLastResponseAscii;
	   // other failures just leave response null.
	   int subMty = (short) 0x80FF;	   
	   try {
		   response = executeSimulatorSpecificCommands((short)subMty, null, null);
	   } catch (Exception e) {
		   if (e.getMessage().contains("Simulator-specific feature not supported")) {
			   simuProp=true;
		   }
	   }
	   setLastResponseAscii(response,simuProp);
	   return response;
   }
   
   public byte[] executeSimulChangeProtocol(int mediatype, int prot) {
		// The byte is (media type << 4) | protocol, so media 0 and protocol 1 give 0x01.
		return  executeSimulatorSpecificCommands((short) 0x0800, null, new byte[] { (byte) ((mediatype << 4) | prot)});
   }
   
   public byte[] executeSimulatorSpecificCommands(short subMty, byte[] param, byte[] data) {
	
	   // Needs an open shell terminal, and the request goes to the default node. Only the listed
	   // sub-MTYs pass, written as signed shorts: -32768 is 0x8000, -32513 0x80FF, -28672 0x9000,
	   // 4352 0x1100, 8704 0x2200 and 13568 0x3500. Any other value throws -8.
	   if (JCShell.getOpenTerminal() != null) { 
			byte nad = getNodeAddress();
			JCTcpChannelClient client = getClientInstance(); 
			switch (subMty) {
			case -32768:
			case -32767:
			case -32766:
			case -32765:
			case -32764:
			case -32763:
			case -32513:
			case -32512:
			case -32511:
			case -32256:
			case -32255:
			case -32000:
			case -31999:
			case -28672:
			case 256:
			case 257:
			case 512:
			case 513:
			case 768:
			case 769:
			case 1024:
			case 2048:
			case 4352:
			case 4608:
			case 5120:
			case 5121:
			case 5122:
			case 5123:
			case 8704:
			case 8705:
			case 8706:
			case 8707:
			case 8708:
			case 8709:
			case 13568:
				return executeDeviceSpecificData((byte) 0xEE,subMty,nad, client, param,
						data);
			default:
				throw new JCException(-8, null, "Invalid sub-mty");
			}	
		} else {
			throw new JCException(-8, null, "Invalid terminal, execute open/init to open Remote terminal");	
		}	
   }

   
	public boolean isSimulatorConnected() {
		return simulatorConnected;
	}
	
	public int getPort () {
		return port;
	}

	public String getHost () {
		return host;
	}
	
	public long getTimeout() {
		// Needs an open client; the same holds for setTimeout.
		return jrcpClient.getTimeout();
	}

	public void setTimeout(long timeoutValue) {
		jrcpClient.setTimeout(timeoutValue);
	}

	@Override
	public byte[] sendraw(byte[] dataToSend, int offset, int len, int ETU) {
		byte[] dr;
		byte nodetosend;
		
		// Override NAD if one is set, else the default node.
		if (userNadSet) {
			nodetosend = (byte) (overrideNad & 0xff);
		} else {
			nodetosend = defaultNode.getCode();
		}
		dr = sendRawApdu(nodetosend,jrcpClient,Arrays.copyOfRange(dataToSend, offset, offset + len), jrcpV2Plus);
		return dr;
	}
	
	/**
	 * Like executeSendDataRequest, but an empty or null reply is returned as it is instead of
	 * throwing.
	 */
	private byte[] sendRawApdu(byte nad, JRCPoverTCPChannelClient client, byte[] dataToSend, boolean ver2) {
    	byte[] bResponse = null;
    	V1SendDataResponseMessage xsMessage;
    	SendDataResponseMessage ssMessage;
    	
		try {
			if (!ver2) { 
				xsMessage = (V1SendDataResponseMessage) sendV1Request(nad, client, V1SendDataRequestMessage.create(legacyNad, dataToSend));			
				if( xsMessage != null) {			
					bResponse = xsMessage.getAPDU();						
				}
			} else {				
				ssMessage = (SendDataResponseMessage)sendRequest(nad, client, SendDataRequestMessage.create(nad, null,dataToSend));
				if( ssMessage != null) {			
					bResponse = ssMessage.getAPDU();						
				} 
				recordResponseTime(ssMessage);
			}
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}
    	return bResponse;
    }
	
	@Override
	public byte[] sendNative(byte[] dataToSend, int offset, int len) {
		byte[] dr;
		byte nodetosend;
		
		if (userNadSet) {
			nodetosend = (byte) (overrideNad & 0xff);
		} else {
			nodetosend = defaultNode.getCode();
		}
		dr = sendNativeCommandRequest(nodetosend,jrcpClient,Arrays.copyOfRange(dataToSend, offset, offset + len), jrcpV2Plus);
		return dr;
	}
	
	private byte[] sendNativeCommandRequest(byte nad, JRCPoverTCPChannelClient client, byte[] dataToSend, boolean ver2) {
		try {
			// Sent as simulator sub-MTY 0x3500 to the default node.
			return executeSimulatorSpecificCommands((short) 0x3500, null, dataToSend);
		} catch (Exception e) {
			throw new JCException(-8, null, e.getMessage());
		}
	}
	
	@Override
	public byte[] felicaPolling(short systemCode, byte reqCode, byte timeSlot) throws JCException {
		// Frame: 00, system code high byte, low byte, request code, time slot, so system code
		// 0x12FC gives 00 12 FC.
		byte[] pollingCmd = new byte[5];
		pollingCmd[0] = 0x00;
		pollingCmd[1] = (byte) ((systemCode >> 8) & 0xFF);
		pollingCmd[2] = (byte) (systemCode & 0xFF);
		pollingCmd[3] = reqCode;
		pollingCmd[4] = timeSlot;
		
		return sendraw(pollingCmd, 0, pollingCmd.length, 0);
	}
	
	public String getDefaultReaderName() {
		return defaultReaderName;
	}
	

	@Override
	public byte[] eSEReset() throws JCException {
		// Simulator sub-MTY 0x2205; only a null reply counts as failure.
		byte[] response = executeSimulatorSpecificCommands((short) 0x2205, null, null);
		
		if (response == null) {
			throw new JCException(-8, null,"Failed to perform eSE reset over VISO interface");
		}
		return response;
	}
	
	@Override
	public byte[]  visoInterfaceReset() throws JCException {
		// The VISO calls here and below use sub-MTYs 0x2200 to 0x2204, and each treats only a null
		// reply as failure.
		byte[] response = executeSimulatorSpecificCommands((short) 0x2200, null, null);
		if (response == null) {
			throw new JCException(-8, null,"Failed to perform VISO interface reset");
		}
		return response;
	}
	
	@Override
	public byte[]  visoEndOfAPDUSession() throws JCException {
		byte[] response = executeSimulatorSpecificCommands((short) 0x2201, null, null);
		if (response == null) {
			throw new JCException(-8, null,"Failed to get end of APDU session from VISO interface");
		}
		return response;
	}
	
	@Override
	public byte[]  visoGetAtr() throws JCException {
		byte[] response = executeSimulatorSpecificCommands((short) 0x2202, null, null);
		if (response == null) {
			throw new JCException(-8, null,"Failed to get ATR from VISO interface");
		}
		 return response;
	}
	
	@Override
	public byte[]  visoGetAllowedPowerState() throws JCException {
		byte[] response = executeSimulatorSpecificCommands((short) 0x2203, null, null);
		if (response == null) {
			throw new JCException(-8, null,"Failed to get allowed power state by VISO interface");
		}
		 return response;
	}
	
	@Override
	public byte[]  visoGetProtocolVersion() throws JCException {
		byte[] response = executeSimulatorSpecificCommands((short) 0x2204, null, null);
		if (response == null) {
			throw new JCException(-8, null,"Failed to get protocol version over VISO interface");
		}
		 return response;
	}	
	
	@Override
	public byte[]  getHCISessionID() {
		// Simulator sub-MTY 0x1200.
		byte[] response = executeSimulatorSpecificCommands((short) 0x1200, null, null);
		if (response == null) {
			throw new JCException(-8, null,"Failed to retrieve HCI Session ID");
		}
		 return response;
	}
	
	@Override
	public byte[]  startTearing(int nad) {
		 byte nodetosend = checkForUserNad(nad);
		 // Raw frame with the NAD from checkForUserNad in its third byte; stopTearing differs only
		 // in 0xFF instead of 0xFE after the 0x80.
		 byte[] dataToSend = new byte[] {(byte) 0xA5, (byte) 0x0C, (byte) nodetosend, 00, 00, 00, 00, 02, (byte) 0x80, (byte) 0xFE, 00  };  // start tearing
		 return sendRawFrame(dataToSend);
	}
	
	@Override
	public byte[]  stopTearing(int nad) {
		 byte nodetosend = checkForUserNad(nad);
		 byte[] dataToSend = new byte[] {(byte) 0xA5, (byte) 0x0C, (byte) nodetosend, 00, 00, 00, 00, 02, (byte) 0x80, (byte) 0xFF, 00  }; // stop tearing
		 return sendRawFrame(dataToSend);
	}
	
	@Override
	public void setNfccMode(String mode) {
		byte[] response = null;
		int modeId = 0;
		// Case-insensitive: virtual 0x1401, apdu 0x1400, off 0x1402, poweroff 0x1403. An unknown
		// mode prints a message and leaves sub-MTY 0, which executeSimulatorSpecificCommands
		// rejects with -8.
		if (mode.equalsIgnoreCase("virtual")) {
			modeId = 0x1401;
		} else if (mode.equalsIgnoreCase("apdu")) {
			modeId = 0x1400;
		} else if (mode.equalsIgnoreCase("off")) {
			modeId = 0x1402;
		} else if (mode.equalsIgnoreCase("poweroff")) {
			modeId = 0x1403;
		} else {
			JCShell.println("Invalid nfcc mode specified.");
		}
		response = executeSimulatorSpecificCommands((short)modeId, null, null);
		if (response == null) {
			throw new JCException(-8, null, "Failed to set nfcc mode");
		}
	}

	public byte[] sendJrcpFrames(byte[] bytesToSend) {
		// The frame is checked with errors logged, then sent through the shell's trace terminal; a
		// non-empty reply becomes the last response.
		if (getClientInstance() == null) {
			throw new JCException(-8, null,"JRCP Communication channel is not active. Init/Open remote terminal. ");			
		}
		validateJrcpFrame(bytesToSend, true);
		byte[] response = JCShell.getTraceTerminal().sendRawJRCPFrame (bytesToSend);
		if (response != null && response.length > 0) {
			setLastResponse(response, true);
		}
		return response;
	}
	
	@Override
	public byte[] endOfApdu() {
		
		byte nad = getNodeAddress();
		byte[] response = null;
		// NAD 6 uses simulator sub-MTY 0x2201. Otherwise the T=1 protocol object from JCTerminal
		// ends the session if there is one; if not, a message is printed and null returned.
		if (nad == 6) {
			response = executeSimulatorSpecificCommands((short) 0x2201,null, null);
			if (response == null) {
				throw new JCException(-8, null,"Failed to get end of APDU response.");
			}
		} else if (JCTerminal.getT1protocol() != null) {
			response = JCTerminal.getT1protocol().endApduSession();
		} else {
			JCShell.println("End of Apdu is not supported.");
		}
		return response;
		
	}
	
	@Override
	public byte[] endOfApduBeforeClose() {
		byte[] response = null;
		// Always the simulator request, whatever the NAD.
		response = executeSimulatorSpecificCommands((short) 0x2201,null, null);
		if (response == null) {
			throw new JCException(-8, null,"Failed to get end of APDU response.");
		}
		return response;
	}	
}
