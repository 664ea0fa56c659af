/*
 * Binds the functions of a native reader library to Java through JNA and gathers the byte, short
 * and int codes used with them. Each method maps by its exact name onto an exported function, and
 * each returns an int status. The Java parameter types decide how values cross: int, byte, double
 * and Byte go by value, while buffers, IntByReference and Pointer go as addresses the native side
 * reads or fills. The one bound instance is held in SCR01 and is created when the interface is
 * first initialised.
 */
package com.ralvelor.id.javacard.wrapper.scr01;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface JNASCRWrapper
    extends Library
{
    /**
     * As ints these pass without a cast to int parameters such as the one of
     * scr01_iso7816_modify_protocol. PROTOCOL_UNKNOWN and SCR share the value -1, so -1 alone does
     * not tell them apart.
     */
    public static final int PROTOCOL_UNKNOWN = -1;
    public static final int ISO7816_PROTOCOL_T0 = 0;
    public static final int ISO7816_PROTOCOL_T1 = 1;
    public static final int ISO7816_PROTOCOL_AUTO = 2;
    public static final int SCR = -1;


    // Secondary interface types
    public static final byte SECIF_NONE = 0;
    public static final byte SECIF_DWP_IO3IO4 = 1;
    public static final byte SECIF_SPI_CLKIO1IO2IO3 = 2;
    public static final byte SECIF_I2C_IO2IO3 = 3;
    public static final byte SECIF_S2C_IO2IO3 = 4;
    public static final byte SECIF_I2C_CLKIO1 = 5;
    public static final byte SECIF_SPI_CLKIO1IO2IO3IO4 = 6;
    public static final byte SECIF_DWP_TP1TP2 = 7;
    public static final byte SECIF_RAWI2C_IO3IO4 = 8;
    public static final byte SECIF_RAWI2C_CLKIO1 = 9;

    // Dual interface types
    public static final byte DUALIF_NONE = 0;
    public static final byte DUALIF_SWP_SPI5 = 1;
    public static final byte DUALIF_DWP_TP1TP2_SPI5 = 2;
    public static final byte DUALIF_DWP_IO3IO4_SPI5 = 3;
    public static final byte DUALIF_SWP_UART = 4;
    public static final byte DUALIF_DWP_TP1TP2_UART = 5;
    public static final byte DUALIF_DWP_IO3IO4_UART = 6;



    // Reset mode
    public static final byte RST_MODE_ISO7816 = 0;
    public static final byte RST_MODE_HIGH = 1;
    public static final byte RST_MODE_LOW = 2;

    // Clock mode
    public static final byte CLK_MODE_ISO7816 = 0;
    public static final byte CLK_MODE_HIGH = 1;
    public static final byte CLK_MODE_LOW = 2;
    public static final byte CLK_MODE_NONE = 3;

    // SWP activation mode
    public static final int SCR01_SWP_ACTIVATION_MODE_BUS = 0;
    public static final int SCR01_SWP_ACTIVATION_MODE_ACT = 1;
    public static final int SCR01_SWP_ACTIVATION_MODE_HCI = 2;

    // SWP power cycle mode
    public static final int SCR01_SWP_POWER_CYCLE_DISABLED = 0;
    public static final int SCR01_SWP_POWER_CYCLE_ENABLED = 1;

    // SWP power mode
    public static final int SCR01_SWP_POWER_MODE_ON = 0;
    public static final int SCR01_SWP_POWER_MODE_OFF = 1;

    // SPI5 block number
    public static final byte SCR01_SPI5_BLOCKNUMBER_0 = 0;
    public static final byte SCR01_SPI5_BLOCKNUMBER_1 = 1;
    /**
     * A byte of -1 has all eight bits set, so native code that reads blockNumber as unsigned sees
     * 255.
     */
    public static final byte SCR01_SPI5_BLOCKNUMBER_AUTO = -1;

    // SWP gates
    public static final byte SCR01_SWP_GATE_CARD_EMULATION = 0;
    public static final byte SCR01_SWP_GATE_WIRED_MODE = 1;

    // SWP events
    public static final byte SCR01_SWP_EVENT_FIELD_ON = 1;
    public static final byte SCR01_SWP_EVENT_CARD_DEACTIVATED = 2;
    public static final byte SCR01_SWP_EVENT_CARD_ACTIVATED = 3;
    public static final byte SCR01_SWP_EVENT_FIELD_OFF = 4;
    public static final byte SCR01_SWP_EVENT_WTX = 5;
    public static final byte SCR01_SWP_EVENT_R_APDU = 6;
    public static final byte SCR01_SWP_EVENT_ATR = 7;

    // SWP error codes
    public static final short SCR01_SWP_E_NO_TIME_AVAILABLE = -28287;
    public static final short SCR01_SWP_E_EVENT_NOT_SUPPORTED = -28286;
    public static final short SCR01_SWP_E_TOO_MANY_EVENTS = -28285;
    public static final short SCR01_SWP_E_WRONG_EVENT_INDEX = -28284;
    public static final short SCR01_SWP_E_HCP_ERROR_0 = -28283;
    public static final short SCR01_SWP_E_HCP_ERROR_1 = -28282;
    public static final short SCR01_SWP_E_NO_EVENT_AVAILABLE = -28281;
    public static final short SCR01_SWP_E_EVENT_DATA_TOO_LONG = -28279;
    public static final short SCR01_SWP_E_EVENT_DATA_TOO_SHORT = -28278;

    // SWP auto ack
    public static final int SCR01_SWP_AUTO_ACK_ENABLED = 0;
    public static final int SCR01_SWP_AUTO_ACK_DISABLED = 1;

    // Valid return code after successful library call
    public static final int SCR01_OK = 0;

    /**
     * These are ints, so passing one as the byte gateId of scr01_swp_send_event needs a (byte)
     * cast. They are not declared in value order: A is 0, B is 2, F is 3.
     */
    public static final int SCR01_SWP_GATE_CARD_EMULATION_TYPE_F = 3;
    public static final int SCR01_SWP_GATE_CARD_EMULATION_TYPE_A = 0;
    public static final int SCR01_SWP_GATE_CARD_EMULATION_TYPE_B = 2;
    public static final int SCR01_SWP_GATE_APDU = 4;

    // Loads the architecture-specific native library from the installation directory
   JNASCRWrapper SCR01 = (JNASCRWrapper) Native.loadLibrary(Installation.getInstallDirOfLibrary("scr01_dll.dll", JNASCRWrapper.class)+System.getProperty("file.separator") + SCRTerminal.getDllBasedon32Or64Arch(),
        JNASCRWrapper.class);

    // Error when trying to access port file
    public static final int SCR01_E_PORT_NOT_ACCESSIBLE = (0xE003);

    // IO mode
    public static final byte SCR01_IOMODE_OUT0 = 0;
    public static final byte SCR01_IOMODE_OUT1 = 1;
    public static final byte SCR01_IOMODE_IN = 2;

    // IO selection
    public static final byte SCR01_IOSEL_IO1 = 1;
    public static final byte SCR01_IOSEL_IO2 = 2;
    public static final byte SCR01_IOSEL_IO3 = 3;
    public static final byte SCR01_IOSEL_IO4 = 4;

    
    public int scr01_set_icc_trigger(double triggerLevel);

    public int scr01_set_vtp_trigger(double triggerLevel);

    public int scr01_set_trigger1(int triggerValue);

    public int scr01_set_trigger2(int triggerValue);

    /**
     * scr01_get_serial fills an IntBuffer with an int, the type this takes, so a value read there
     * can be passed here unchanged.
     */
    public int scr01_select_by_serial_number(int serialNumber);

    public int scr01_swp_set_T_S1_HIGH(int value);

    public int scr01_swp_set_T_S2_ACT_RES(int value);

    /**
     * An IntBuffer goes as the address of its memory, so the native side writes the value there.
     * It must hold at least one int, and an absolute get such as get(0) reads the value back.
     */
    public int scr01_swp_get_T_S1_HIGH(IntBuffer value);

    public int scr01_swp_get_T_S2_ACT_RES(IntBuffer value);

    public int scr01_swp_send_event(byte gateId, byte eventId);

    /**
     * The data goes as an address with its length by value. That length is the only bound the
     * native side receives, so it must not exceed the bytes in eventData.
     */
    public int scr01_swp_send_event_with_parameter(byte gateId, byte eventId, ByteBuffer eventData, int eventDataLength);

    public int scr01_swp_get_event_count(IntBuffer eventCount);

    public int scr01_swp_get_event_data(int eventIndex, ByteBuffer eventData);

    public int scr01_swp_clear_events();

    /**
     * IntByReference is another way to pass the address of one int; after the call, getValue()
     * returns what the native side wrote.
     */
    public int scr01_swp_get_event_count_2(IntByReference eventCount);

    /**
     * A raw Pointer carries no Java object. If it is taken from a Structure such as EventData with
     * getPointer(), JNA does not copy native memory into the fields, so read() must be called on
     * the structure afterwards.
     */
    public int scr01_swp_get_event_data_2(Pointer eventData);

    public int scr01_swp_get_type_a_card_rf_registry(ByteBuffer registry);

    public int scr01_swp_get_type_b_card_rf_registry(ByteBuffer registry);

    public int scr01_swp_get_type_f_card_rf_registry(ByteBuffer registry);

    public int scr01_raw_exchange(ByteBuffer data, IntBuffer dataLength, double timeout);

    public int scr01_initialize();

    public int scr01_initialize_v(double voltage);

    public int scr01_initialize_vf(double voltage, double frequency);

    public int scr01_close();

    public int scr01_setregister(int address, int value);

    public int scr01_getregister(int address, IntBuffer value);

    public int scr01_write_display(byte line, ByteBuffer text);

    public int scr01_poweron_reset();

    public int scr01_raw_setbaudrate(byte baudRate, byte prescaler);

    public int scr01_iso7816_activate(int mode);

    public int scr01_iso7816_activate_cold(int mode);

    public int scr01_iso7816_activate_warm(int mode);

    public int scr01_iso7816_getatr(ByteBuffer atr, IntBuffer atrLength);

    public int scr01_iso7816_exchange(ByteBuffer commandApdu, IntBuffer responseLength);

    public int scr01_iso7816_exchange_poweroff(ByteBuffer commandApdu, IntBuffer responseLength, int timeout);

    public int scr01_iso7816_exchange_warmreset(ByteBuffer commandApdu, IntBuffer responseLength, int timeout);

    public int scr01_iso7816_get_execution_time_us(IntBuffer executionTime);

    /**
     * No capacity is passed with readerNames, so the buffer must be large enough before the call.
     */
    public int scr01_get_readers(IntBuffer readerCount, IntBuffer readerNameLength, ByteBuffer readerNames);

    public int scr01_swp_activate(double voltage, byte activationMode, byte powerCycle);

    public int scr01_swp_deactivate(byte powerMode);

    public int scr01_swp_apdu_exchange(ByteBuffer commandApdu, IntBuffer responseLength, Byte cardStatus);

    public int scr01_swp_getatr(ByteBuffer atr, IntBuffer atrLength);

    public int scr01_swp_apdu_exchange_poweroff(ByteBuffer commandApdu, IntBuffer responseLength, Byte cardStatus, int timeout);

    public int scr01_set_io_configuration(byte ioSelect, byte ioMode, byte ioValue);

    public int scr01_swp_set_timeout(int timeout);

    public int scr01_set_vcc(double voltage);

    public int scr01_spi5_set_bitrate(double bitrate);

    public int scr01_spi5_apdu_exchange(ByteBuffer commandApdu, IntBuffer responseLength, byte blockNumber);

    public int scr01_get_cold_atr(ByteBuffer atr, IntBuffer atrLength);

    public int scr01_get_warm_atr(ByteBuffer atr, IntBuffer atrLength);

    public int scr01_spi5_raw_exchange(ByteBuffer data, IntBuffer dataLength);

    public int scr01_sci2c_activate(double voltage, byte mode);

    /**
     * Unlike most exchanges here, the command length goes by value, so no length can come back
     * through this call.
     */
    public int scr01_sci2c_apdu_exchange(ByteBuffer commandApdu, int commandLength);

    public int scr01_sci2c_get_execution_time_us(IntBuffer executionTime);

    public int scr01_rawi2c_set_bitrate(double bitrate);

    public int scr01_rawi2c_set_controlbyte(byte controlByte);

    public int scr01_rawi2c_send_data(ByteBuffer data, int dataLength);

    public int scr01_rawi2c_read_data(ByteBuffer writeData, int writeLength, ByteBuffer readData, int readLength);

    public int scr01_rawi2c_exchange_frame(ByteBuffer writeData, int writeLength, ByteBuffer readData, int readLength, ByteBuffer frame, int frameLength, int timeout);

    public int scr01_rawi2c_read_data2(ByteBuffer data, int dataLength);

    public int scr01_rawi2c_exchange2_frame(ByteBuffer writeData, int writeLength, ByteBuffer readData, int readLength, int timeout);

    public int scr01_set_dualio_configuration(byte ioSelect, byte ioMode, byte ioValue);

    /**
     * The by-value ints, timeout and flags, sit between the address arguments. JNA passes
     * arguments by position, so this order must match the native function's order exactly.
     */
    public int scr01_iso7816_swp_apdu_exchange(ByteBuffer commandApdu, IntBuffer responseLength, IntBuffer apduLength, int timeout, ByteBuffer responseApdu, IntBuffer responseApduLength, Byte cardStatus, IntBuffer statusLength, int flags);

    public int scr01_spi5_swp_apdu_exchange(ByteBuffer commandApdu, IntBuffer responseLength, IntBuffer apduLength, int timeout, ByteBuffer responseApdu, IntBuffer responseApduLength, Byte cardStatus, IntBuffer statusLength, int flags);

    public int scr01_swp_get_execution_time_us(IntBuffer executionTime);

    public int scr01_spi5_get_execution_time_us(IntBuffer executionTime);

    /**
     * JNA adds no terminating zero to a ByteBuffer, so any terminator the native side needs must
     * already be in the buffer.
     */
    public int scr01_start_logging(ByteBuffer logFile);

    public int scr01_stop_logging();

    public int scr01_swp_get_hci_seqnumbers(ByteBuffer sendSeqNumber, ByteBuffer receiveSeqNumber);

    public int scr01_swp_set_hci_seqnumbers(byte sendSeqNumber, byte receiveSeqNumber);

    public int scr01_swp_send_raw_frame(ByteBuffer frame, int frameLength);

    public int scr01_swp_read_raw_frame(ByteBuffer frame, IntByReference frameLength);

    public int scr01_iso7816_modify_timeout(int timeout);

    public int scr01_get_serial(IntBuffer serialNumber);

    public int scr01_set_io_port(byte port, byte value);

    public int scr01_get_io_port(byte port, ByteBuffer value);

    public int scr01_swp_control_auto_ack(byte autoAck);

    public int scr01_swp_set_rf_error_indicator(byte indicator);

    public int scr01_iso7816_modify_protocol(int protocol);

    public int scr01_iso7816_set_parameter(int fieldId, int value);

    public int scr01_rawi2c_set_parameter(int fieldId, int value);

    /**
     * Raw exchanges of the contact interface that end in a warm reset or a power off after the given time;
     * ioTimeout bounds the wait for each byte, as the raw exchange does not know where the answer ends.
     */
    public int scr01_raw_exchange_warmreset(ByteBuffer data, IntBuffer dataLength, int ioTimeout, int warmResetTime);

    public int scr01_raw_exchange_poweroff(ByteBuffer data, IntBuffer dataLength, int ioTimeout, int powerOffTime);

    // T=1 over I2C
    public int scr01_t1i2c_set_bitrate(double bitrate);

    public int scr01_t1i2c_set_slave_address(byte address);

    public int scr01_t1i2c_set_parameter(int fieldId, int value);

    public int scr01_t1i2c_set_logical_interface(byte interfaceId);

    public int scr01_t1i2c_set_ifs(int frameSize);

    public int scr01_t1i2c_soft_reset();

    public int scr01_t1i2c_end_of_session();

    public int scr01_t1i2c_reset_protocol();

    public int scr01_t1i2c_getatr(ByteBuffer atr, IntBuffer atrLength);

    public int scr01_t1i2c_apdu_exchange(ByteBuffer commandApdu, IntBuffer responseLength);

    public int scr01_t1i2c_get_execution_time_us(IntBuffer executionTime);

    /**
     * One command on SPI5 and one on T=1 over I2C in a single call, each with its own status and timeout.
     */
    public int scr01_spi5_t1i2c_apdu_exchange(ByteBuffer spiApdu, IntBuffer spiLength, IntBuffer spiStatus, int spiTimeout,
            ByteBuffer i2cApdu, IntBuffer i2cLength, IntBuffer i2cStatus, int i2cTimeout);

    // SPI5
    public int scr01_spi5_apdu_exchange_poweroff(ByteBuffer commandApdu, IntBuffer responseLength, byte blockNumber, int powerOffTime);

    /**
     * S-frame types: 0 interface reset, 1 end of APDU session, 2 ATR, 3 allowed power state, 4 protocol
     * version, 5 eSE reset. The answer's data comes back in response.
     */
    public int scr01_spi5_sframe_exchange(byte sframeType, ByteBuffer response, IntBuffer responseLength);

    public int scr01_spi5_switch_logical_interface(byte interfaceId);

    public int scr01_spi5_set_start_guard_time(double guardTime);

    public int scr01_spi5_set_end_guard_time(double guardTime);

    public int scr01_spi5_reset_protocol();

    public int scr01_spi_iframe_set_ifsc_ifsd(int size);

    // SWP RF gate registries (the layouts scr01_swp_get_type_*_card_rf_registry read) and HCI session
    public int scr01_swp_set_type_a_card_rf_registry(ByteBuffer registry, int length);

    public int scr01_swp_set_type_b_card_rf_registry(ByteBuffer registry, int length);

    public int scr01_swp_set_type_f_card_rf_registry(ByteBuffer registry, int length);

    public int scr01_swp_clear_type_a_card_rf_registry();

    public int scr01_swp_clear_type_b_card_rf_registry();

    public int scr01_swp_clear_type_f_card_rf_registry();

    /**
     * sessionId receives the 8 bytes of the HCI session identity.
     */
    public int scr01_swp_get_hci_session_id(ByteBuffer sessionId);

    // FTB over I2C
    public int scr01_ftb_init(int responseTimeout, byte eeId);

    public int scr01_ftb_set_seq_start_time(int time);

    public int scr01_ftb_send(ByteBuffer frame, int frameLength);

    /**
     * scr01_ftb_send passes its frame length by value, while this call takes it as an IntBuffer
     * address, so only this call can report a length back.
     */
    public int scr01_ftb_i2c_exchange(ByteBuffer frame, IntBuffer frameLength, double fragmentTimeout);

}
