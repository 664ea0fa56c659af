package com.ralvelor.id.jc.tools;

/**
 * Codes for the host controller dialogue. Codes compared with HciFrame.getCode hold only the low 6
 * bits of byte 1. Values used as the whole byte 1 also carry the 2 type bits. The PIPEID_ values 2
 * to 7 and 0x45 are the pipe ids hciInitFirstReset hands out.
 */
public interface HCIHostControllerConstants{
	
	  /**
     * Any.SetParameter()
     */
    public static final byte ANY_SET_PARAMETER = 0x01;

    /**
     * Any.GetParameter()
     */
    public static final byte ANY_GET_PARAMETER = 0x02;

    /**
     * Any.OpenPipe()
     */
    public static final byte ANY_OPEN_PIPE = 0x03;

    /**
     * Any.ClosePipe()
     */
    public static final byte ANY_CLOSE_PIPE = 0x04;

    /**
     * Admin.CreatePipe()
     */
    public static final byte ADM_CREATE_PIPE = 0x10;

    /**
     * Admin.DeletePipe()
     */
    public static final byte ADM_DELETE_PIPE = 0x11;

    /**
     * Admin.NotifyPipeCreate()
     */
    public static final byte ADM_NOTIFY_PIPE_CREATED = 0x12;

    /**
     * Admin.NotifyPipeDeleted()
     */
    public static final byte ADM_NOTIFY_PIPE_DELETED = 0x13;

    /**
     * Admin.ClearAllPipe()
     */
    public static final byte ADM_CLEAR_ALL_PIPE = 0x14;

    /**
     * Admin.NotifyAllPipeCleared()
     */
    public static final byte ADM_NOTIFY_ALL_PIPE_CLEARED = 0x15;

    /**
     * ANY_OK: This response code indicates a success.
     */
    public static final byte ANY_OK = (byte) 0x80;

    /**
     * ANY_E_PIPE_NOT_OPENED: The sent command is related to a
     * pipe, which is not opened.
     */
    public static final byte ANY_E_PIPE_NOT_OPENED = (byte) 0x86;                                                      

    /**
     * EVT_C_APDU ((EVT)0x10) 
     */
    public static final byte EVT_C_APDU = (byte) 0x10;

    /**
     * Compared with the 6-bit code. A frame with this code is skipped without a reply while
     * waiting for EVT_C_APDU.
     */
    public static final byte EVT_ABORT = (byte) 0x11;
    
    public static final byte EVT_END_OF_APDU_TRANSACTION = (byte) 0x21;

    /**
     * Host controller identifier
     */
    public static final byte HOST_CONTROLLER_HID = 0x00;

    /**
     * Terminal host identifier
     */
    public static final byte TERMINAL_HOST_HID = 1; // Terminal host

    /**
     * UICC Host identifier 
     */
    public static final byte UICC_HOST_HID = 2;

    /**
     * APDU gate pipe identifier = 0x45;
     */
    public static final byte PIPEID_APDU_GATE = (byte) Util.hexStringToByte("45");

    /**
     * RF_GATE_TYPE_A_CARD Identifier 
     */
    public static final byte PIPEID_TYPE_A_CARD_RF_GATE = 2;
    
    /**
     * RF_GATE_TYPE_B_CARD Identifier 
     */
    public static final byte PIPEID_TYPE_B_CARD_RF_GATE = 3;

    /**
     * RF_GATE_TYPE_F_CARD Identifier 
     */
    public static final byte PIPEID_Type_F_CARD_RF_GATE = 4;


    /**
     * CONNECTIVITY_GATE Identifier  
     */
    public static final byte PIPEID_CONNECTIVITY_GATE = 5;
    
    /**
     * ISO_DEP_TYPE_A_READER_TYPE_A_CARD_RF_GATE  Identifier 
     */
    public static final byte PIPEID_ISO_TYPE_A_READER_RF_GATE = 6;
    
    /**
     * ISO_DEP_TYPE_B_READER_TYPE_B_CARD_RF_GATE   Identifier  
     */
    public static final byte PIPEID_ISO_TYPE_B_READER_RF_GATE = 7;
    
    /**
     * SELECT by AID command header
     */
    public static final byte SELECT_CARD_APDU[] = (byte[]) Util.hexStringToByteArray("A4040000");
    
    /**
     * The whole second byte of an event frame: type bits 01 over code 0x10, EVT_C_APDU.
     */
    public static final byte HCI_EVT_C_APDU = (byte) 0x50;
    
    /**
     * Link Management frame to close HCI session in case of HCI over MB
     */

    public static final byte LINK_MGMT_FRAME_CLOSE[] = (byte[]) Util.hexStringToByteArray("00010000");
    
    /**
     * Link Management frame to open HCI session in case of HCI over MB
     */

    public static final byte LINK_MGMT_FRAME_OPEN[] = (byte[]) Util.hexStringToByteArray("00000100");
    
    /**
     * Link Establishment command for HCI over SWP without Management
     */

    public static final byte LINK_ESTABLISH_FRAME_HCI[] = (byte[]) Util.hexStringToByteArray("76");
    
    /**
     * Admin ANY GET PARAM command expected from the SE
     */

    public static final byte ADMIN_ANY_GET_PARAM[] = (byte[]) Util.hexStringToByteArray("810201");
    
    /**
     * Response for Admin ANY GET PARAM
     */
    public static final byte ADMIN_ANY_GET_PARAM_RESP[] = (byte[]) Util.hexStringToByteArray("8180FFFFFFFFFFFFFFFF");
    
    /**
     * End Of Operation event
     */
    public static final byte EVT_HCI_END_OF_OPERATION[] = (byte[]) Util.hexStringToByteArray("8041");
    
    /**
     * Matched with equals against the terminal's protocol; the MB variant selects the link
     * management frames.
     */
    static final String PROTOCOL_SWPDWP_MB = "SWPDWPMB";
    static final String PROTOCOL_SWPDWP    = "SWPDWP";
    
    static final String SELECT_CARD_MGR = "Select Card Manager";
    static final String RESPONSE_SELECT_CARD = "Response obtained for select Card Manager: ";
    static final String RECVD_RESP_CARD = "Received response for /card: ";
    static final String RECVD_ATR = "Received ATR: ";
    static final String GET_WIRED_ATR = "\n Get Wired Gate ATR";
    static final String LOG_LINK_MGMT_FRAME_CLOSE = "Link Management frame sent for /close from Host Controller: ";
    static final String HCI_INIT_ERROR_MSG = "HCI Initialization could not be completed";
    static final String HCI_INIT_SUCCESS_MSG = "HCI Initialization done";
    /**
     * Describes EVT_HCI_END_OF_OPERATION: header 0x80 is pipe 0, and 0x41 splits into type 1 and
     * code 0x01.
     */
    static final String LOG_EVT_HCI_END_OF_OPERATION = "SWP HCI: EVENT 0x01 received (Pipe ID: 0x00, data length: 0).\n";
    static final String EXPECTED_CMD_RECVD_MSG = "\nExpected Command from Sim 810201 received";
    static final String LOG_LINK_MGMT_FRAME_SENT = "\nLink Management frame sent from Host Controller: 00000100";
    static final String LOG_LINK_ESTABLISH_FRAME = "Link establishment command sent from Host Controller: ";
    static final String UNEXPECTED_CMD = "Unexpected Command from Simulator: ";
    
}
