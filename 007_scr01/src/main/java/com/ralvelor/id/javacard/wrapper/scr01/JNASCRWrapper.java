package com.ralvelor.id.javacard.wrapper.scr01;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * The Interface JNASCRWrapper.
 */
public interface JNASCRWrapper extends Library {

    //Protocol type
    /** Unknown protocol type. */
    public static final int PROTOCOL_UNKNOWN        = -1;

    /** Directly supported ISO-7816-3 T=0 transport protocol (byte oriented). */
    public static final int ISO7816_PROTOCOL_T0     = 0;

    /** Directly supported ISO-7816-3 T=1 transport protocol (block oriented). */
    public static final int ISO7816_PROTOCOL_T1     = 1;

    /** Automatic card protocol detection by ATR parsing. */
    public static final int ISO7816_PROTOCOL_AUTO   = 2;

    /** Value for SCR card count and SCR reader count that is only available at scr01_get_readers(). */
    public static final int SCR                     = -1;


    //SCR01 SECIF values for register 0x8
    /**  No secondary interface. */
    public static final byte SECIF_NONE             = (byte) (0x00);

    /** DWP via IO3IO4. */
    public static final byte SECIF_DWP_IO3IO4       = (byte) (0x01);

    /** SPI5 via CLK IO1 IO2 IO3. */
    public static final byte SECIF_SPI_CLKIO1IO2IO3 = (byte) (0x02);

    /** I2C via IO2IO3. */
    public static final byte SECIF_I2C_IO2IO3       = (byte) (0x03);

    /** S2C via IO2IO3. */
    public static final byte SECIF_S2C_IO2IO3       = (byte) (0x04);

    /**  I2C via CLKIO1. */
    public static final byte SECIF_I2C_CLKIO1       = (byte) (0x05);

    /**  SPI5 via CLK IO1 IO2 IO3 IO4. */
    public static final byte SECIF_SPI_CLKIO1IO2IO3IO4  = (byte) (0x06);

    /**  DWP via TP1TP2. */
    public static final byte SECIF_DWP_TP1TP2       = (byte) (0x07);

    /**  RAW I2C via IO3IO4. */
    public static final byte SECIF_RAWI2C_IO3IO4    = (byte) (0x08);

    /**  RAW I2C via CLKIO1. */
    public static final byte SECIF_RAWI2C_CLKIO1    = (byte) (0x09);


    //SCR01 DUAL IF values for register 0xB
    /** no secondary interface. */
    public static final byte DUALIF_NONE             = (byte) (0x00);

    /** SWP via IO4IO3, dedicated SPI0 */
    public static final byte DUALIF_SWP_SPI5         = (byte) (0x01);

    /** DWP via TP1TP2, dedicated SPI0. */
    public static final byte DUALIF_DWP_TP1TP2_SPI5  = (byte) (0x02);

    /** DWP via IO4IO3, dedicated SPI0. */
    public static final byte DUALIF_DWP_IO3IO4_SPI5  = (byte) (0x03);

    /** SWP via IO4IO3, dedicated UART3.  */
    public static final byte DUALIF_SWP_UART         = (byte) (0x04);

    /** DWP via TP1TP2,  dedicated UART3.  */
    public static final byte DUALIF_DWP_TP1TP2_UART  = (byte) (0x05);

    /** DWP via IO4IO3,  dedicated UART3.  */
    public static final byte DUALIF_DWP_IO3IO4_UART  = (byte) (0x06);


    //SCR01 RST behavior selection values for register 0x40010
    /** RST Mode: ISO RST treatment. */

    public static final byte RST_MODE_ISO7816   =  (byte) 0;

    /** RST Mode: High Level. */
    public static final byte RST_MODE_HIGH      =  (byte) 1;

    /** RST Mode: Low Level. */
    public static final byte RST_MODE_LOW       =  (byte) 2;


    //SCR01 CLK behavior selection values for register 0x40010
    /** CLK Mode: ISO CLK treatment. */
    public static final byte CLK_MODE_ISO7816 = (byte) 0;

    /** CLK Mode: High Level Permanent. */
    public static final byte CLK_MODE_HIGH    = (byte) 1;

    /** CLK Mode: Low Level Permanent. */
    public static final byte CLK_MODE_LOW     = (byte) 2;

    /** CLK Mode: CLK Contact disconnected (to save power). */
    public static final byte CLK_MODE_NONE    = (byte) 3;


    //SCR01 SWP activation method values for register 0x40021
    /** active is occupied as a digital bus signal. */
    public static final int SCR01_SWP_ACTIVATION_MODE_BUS = 0x00;

    /** act is occupied as a digital bus signal. */
    public static final int SCR01_SWP_ACTIVATION_MODE_ACT = 0x01;

    /** act is set high to enter HCI event reports. */
    public static final int SCR01_SWP_ACTIVATION_MODE_HCI = 0x02;


    //SCR01 SWP Cold/Warm Power-cycle values for register 0x40022
    /** Cold and Warm Power-cycling disabled. */
    public static final int SCR01_SWP_POWER_CYCLE_DISABLED = 0;

    /** Cold and Warm Power-cycling enabled. */
    public static final int SCR01_SWP_POWER_CYCLE_ENABLED = 1;


    //SCR01 SWP Power Mode values for register 0x40000
    /** Power Mode ON, suitable for direct SWP Activation. */
    public static final int SCR01_SWP_POWER_MODE_ON = 0;

    /** Power Mode OFF, suitable for SWP Activation
     *  via  sci2c/rawi2c/spi5 via IO/CLK or dual IO/CLK. */
    public static final int SCR01_SWP_POWER_MODE_OFF = 1;


    // SCR01 SPI5 block number values for scr01_spi5_apdu_exchange ()

    /** For ICS SPI5 Cards: DF Select uses Initial Block Number = 0, no block toggeling. */
    public static final byte SCR01_SPI5_BLOCKNUMBER_0 = (byte) 0;

    /** For ICS SPI5 Cards: DF Select uses Initial Block Number = 1 for Block Toggling. */
    public static final byte SCR01_SPI5_BLOCKNUMBER_1 = (byte) 1;

    /** For ICS SPI5 Cards: Block Toggeling is Automatically done,
      * and the Inital Block Number is taken from ATR. */
    public static final byte SCR01_SPI5_BLOCKNUMBER_AUTO = (byte) -1;


    //Values for the SWP gate switch
    /**
     *  Value for scr01_swp_set_gate() / scr01_swp_getstate(): Configure SWP for SWP card emulation.
     *  SCR01 reports NFC fields via HCI events, if not muted by NC state register.
     */
    public static final byte SCR01_SWP_GATE_CARD_EMULATION = (byte) 0x00;

    /** Value for scr01_swp_set_gate() / scr01_swp_getstate(): Configure SWP for direct wired SWP mode.
     *  SCR01 switch will pass all activation and SWP signals directly to enable wired SWP mode (e.g. SWPSIM using ACT ext.).
     *  Controller SCR01 HCI SEQ will be restored to 1.
     */
    public static final byte SCR01_SWP_GATE_WIRED_MODE     = (byte) 0x01;


    //Values for scr01_swp_send_event
    /** Event number for FIELD_ON event as defined in [ETSI 102 622]. */
    public static final byte SCR01_SWP_EVENT_FIELD_ON        = (byte) 0x01;

    /** Event number for CARD_DEACTIVATED event as defined in [ETSI 102 622]. */
    public static final byte SCR01_SWP_EVENT_CARD_DEACTIVATED    = (byte) 0x02;

    /**  Event number for CARD_ACTIVATED event as defined in [ETSI 102 622]. */
    public static final byte SCR01_SWP_EVENT_CARD_ACTIVATED    = (byte) 0x03;

    /**  Event number for FIELD_OFF event as defined in [ETSI 102 622]. */
    public static final byte SCR01_SWP_EVENT_FIELD_OFF    = (byte) 0x04;


    /** HCI Event send error code: event_number is not supported. */
    public static final byte  SCR01_SWP_E_EVENT_NOT_SUPPORTED = (byte) 0x82;
    /** HCI Event send error code: too many events. */
    public static final byte  SCR01_SWP_E_TOO_MANY_EVENTS = (byte) 0x83;

    /** HCI Event send error code: wrong event index. */
    public static final byte  SCR01_SWP_E_WRONG_EVENT_INDEX = (byte) 0x84;

    /**
     * Auto acknowledgement enabled
     */
    public static final int SCR01_SWP_AUTO_ACK_ENABLED = 0x00;

    /**
     * Auto acknowledgement disabled
     */
    public static final int SCR01_SWP_AUTO_ACK_DISABLED = 0x01;


    // General error codes
    /** All functions return this header value on success. */
    public static final int  SCR01_OK               = 0;

    /** SCR01_SWP_GATE_CARD_EMULATION_TYPE_F. */
    public static final int  SCR01_SWP_GATE_CARD_EMULATION_TYPE_F = 3;

    //initialization and library loading
    /** The Constant SCR01. */
    public static final JNASCRWrapper SCR01 =   (JNASCRWrapper) Native.loadLibrary (Installation.getInstallDirOfLibrary("scr01_dll.dll", JNASCRWrapper.class)+System.getProperty("file.separator")+SCRTerminal.getDllBasedon32Or64Arch(), JNASCRWrapper.class);

    /** SCR01_E_PORT_NOT_ACCESSIBLE. */
    public static final int SCR01_E_PORT_NOT_ACCESSIBLE = 57347;

    // SCR01 IO-Port values
    /** IO Mode: OUT0. */
    public static final byte SCR01_IOMODE_OUT0   = (byte) 0;

    /** IO Mode: OUT1. */
    public static final byte SCR01_IOMODE_OUT1   = (byte) 1;

    /** IO Mode: IN. */
    public static final byte SCR01_IOMODE_IN = (byte) 2;



    /** IO Select: IO1. */
    public static final byte SCR01_IOSEL_IO1 = (byte) 1;

    /** IO Select: IO2. */
    public static final byte SCR01_IOSEL_IO2 = (byte) 2;

    /** IO Select: IO3. */
    public static final byte SCR01_IOSEL_IO3 = (byte) 3;

    /** IO Select: IO4. */
    public static final byte SCR01_IOSEL_IO4 = (byte) 4;






    /**
     * This function is used for any settings needed for triggering on the ICC interface.
     *
     * @param trigger a value indicating the ICC side trigger setting.
     *
     * @return 0 on success, error message otherwise.
     */

    int scr01_set_icc_trigger(double trigger);

    /**
     * This function defines the reaction of the SCR to VTP through the specified action.
     *
     * @param trigger a value indicating the action to take when responding to the VTP calls.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_set_vtp_trigger(double trigger);

    /**
     * This function triggers the SCR to take specified action(s) based on the flags provided.
     *
     * @param flags a bitmask which allows the actions stated below to be passed to the SCR.
     * @param flags 1	SCR will goto VTP function from here and Synchronize with the card.
     * @param flags 2	SCR will delay when doing a scr01_iso7816_activate_warm() for a while based on a counter.
     * @param flags 3  	When APDU for SCRdownload is there, SCR will try to update itself immediately and is suitable when SCR is connected to PC through USB instead of RS232 and hence stops further UART error while executing the command.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_set_trigger1(int flags);

    /**
     * This function triggers the SCR to take specified action(s) based on the bits provided.
     *
     * @param flags a bitmask which allows the actions stated below to be passed to the SCR.
     * @param flags 1	SCR will goto VTP function from here and Synchronize with the card.
     * @param flags 2	SCR will delay when doing a scr01_iso7816_activate_warm() for a while based on a counter.
     * @param flags 3  	When APDU for SCRdownload is there, SCR will try to update itself immediately and is suitable when SCR is connected to PC through USB instead of RS232 and hence stops further UART error while executing the command.
     * @return 0 on success, error message otherwise.
     */
    int scr01_set_trigger2(int flags);

    /**
     * This function sets the readers serial number as active reader to talk to. After detecting multiple readers in scr01_get_readers() this function is used to connect to a perticular reader that has a defined serial number.
     *
     * @param flags serial number of the reader to select.
     * @return 0 on success, error message otherwise.
     */
    int scr01_select_by_serial_number(int flags);


    /**
     * This function set a new value for the <T_S1-HIGH value, which defines the time interval for announcing the presence of HCI events.
     *
     * @param period_us HCI Time period in microseconds.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_set_T_S1_HIGH(int period_us);


    /**
     * This function sets a new value for the T_S2_ACT_RES value, which defines the time for waiting for host answers to an event.
     *
     * @param period_us Host response waiting time in microseconds.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_set_T_S2_ACT_RES(int period_us);


    /**
     * This function retrieves the current <T_S1-HIGH value, the time interval for announcing the SWP bus presence via pause state.
     *
     * @param period_us Integer buffer for period result.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_T_S1_HIGH(IntBuffer period_us);


    /**
     * This function retrieves the current T_S2_ACT_RES value, the time for waiting for host responses to events.
     *
     * @param period_us Integer buffer for response waiting time in microseconds.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_T_S2_ACT_RES(IntBuffer period_us);


    /**
     * This function puts the specified event into the ACT pin/HCI pipe event queue for immediate transmission.
     * Apart from the 4 defined event numbers in [ETSI 102 622], the allowed range is 0x10...0x3F.
     * The EVT_EXTERN_EVENTS are notified on this event type, which has a very similar structure.<br>
     * The additional USER parameters are CLAs to address communication with different hosts in multi-host
     * environments and as well as signal events to hosts in undefined state, where no activation took place.
     *
     * @param event_number The event number for the HCI event send, either from [ETSI 102 622] (1..4) or a user number (0x10..0x3F).
     * @param flags An addition parameter <param>flags</param> will specify whether additional CLAs shall include in the event to send. You can do this by placing &slash;0&slash; Disables additional CLAs for this event. Placing &slash;1&slash; Enables handling of E0800402 addtional CLAs for this event.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_send_event(byte event_number, byte flags);


    /**
     * This function attempts to retrieve the number of events actually stored in the EVENT_COUNTER register (0x40020).
     *
     * @param counter Position where the retrieved counter is stored.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_event_count(IntBuffer counter);


    /**
     * This function retrieves either all event data or the specified item (0..4) of the EVENT register (0x40010).
     *
     * @param event_item Event item for the selected event data.
     * @param event_data Additional value which retrieves more data.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_event_data(int event_item, ByteBuffer event_data);


    /**
     * This function will reset the complete internal state for scr01_swp_get_event_count1() and
     * scr01_swp_get_hci_event(). The EVENT_COUNTERfield will be set to 0. The autoincrementing
     * event queue index will restart at address 0x40010. The error register flags will be cleared as well.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_clear_events();


    /**
     * With this function the content of the SWP Card Emulation Type A Registry (0x80801) can be retrieved.
     * SWP Card ATQA and SAK of the Type A card to emulate can be read from registry. But the card configuration
     * has no effect, if the SCR Controller SWP is set to “Type A” with scr01_swp_control_auto_ack().
     *
     * @param data ATQA and SAK of the Type A card to emulate.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_type_a_card_rf_registry(ByteBuffer data);


    /**
     * With this function the content of the SWPCard Emulation Type B Registry (0x80802) can be retrieved.
     *
     * @param data The Type B card-related replies to SENSB requests from the terminal.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_type_b_card_rf_registry(ByteBuffer data);


    /**
     * This function can be used to send a raw frame to the device. No Fixed T=1 packet chaining is done here.
     * If the command specified by the data parameter contains multiple T=1 packets, they get sent until error.
     * regarding the response, no completeness checks via Length byte are done. A (long) response
     * is returned in multiple calls of this function, thus only a single response T=1 packet is returned.
     *
     * @param data Size of the data + Size of the returned data.
     * @param len Length of the data packet.
     * @param timeout timeout for the data.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_raw_exchange(ByteBuffer data, IntBuffer len,double timeout);


    /**
     * This function will initialise device with default voltage of 5.0V
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_initialize();


    /**
     * This function will initialise Active readers with the given Voltage.
     *
     * @param voltage supply voltage 1.8V, 3.0V or 5.0V for the SCR. Automatic supply options are not available with this function.
     * @return 0 on success, error message otherwise.
     */
    int scr01_initialize_v(double voltage);


    /**
     * This function will initialise Active readers with the given Voltage.
     *
     * @param voltage supply voltage 1.8V, 3.0V or 5.0V for the SCR01.
     * @param frequency frequency to be used in MHz.
     * @return 0 on success, error message otherwise.
     */
    int scr01_initialize_vf(double voltage, double frequency);


    /**
     * This function MUST be called before termination of the calling application,  to release internal system resources used by SCR.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_close();


    /**
     * This function sets an HW register inside the SCR01. There is indirect access to HW register available via ALL_LOGICAL address pipe through scr01_rawi2c_send_cmd().
     *
     * @param addr HW Register address.
     * @param value for HW Register access.
     * @return 0 on success, error message otherwise.
     */
    int scr01_setregister(int addr, int value);


    /**
     * This function retrieves an HW register from inside the SCR01.
     *
     * @param addr HW Register address.
     * @param value Pointer to value for HW Register access.
     * @return 0 on success, error message otherwise.
     */
    int scr01_getregister(int addr, IntBuffer value);


    /**
     * This function writes a string to a target line of the SCR01 to be displayed.
     *
     * @param line Line number for LCD, line numbers starting at 0 for the top line.
     *            DISPLAY_DEFAULT (0xFF) for System Mode / controller display.
     *            ASCII String content disables line access to Host and synchronizes Display with particular task.
     * @param text Content to display.
     * @return 0 on success, error message otherwise.
     */
    int scr01_write_display (byte line, ByteBuffer text);


    /**
     * This function executes the complete power on and reset process of the SCR01 including both
     * contacted and contactless interfaces. The following functions are called internally:
     * scr01_setvcc() and scr01_sci2c_activate() (if needed by selected secondary interface)
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_poweron_reset();


    /**
     * This function will set the data rate at which data can be transmitted and received on the serial interface.
     *
     * @param baudrate baudrate (Possible rates in MHz and correctness if this value defends on how carefully the frequency setup is done.).
     * @param inverse boolean value : True / False.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_raw_setbaudrate ( byte baudrate, byte inverse);

    /**
     * This function performs power up and reset processing of an IS07816 (-Compliant) card with extended error handling.
     * This function also applies default baudrate to the communication link for the
     * corresponding communication mode. If needed, this will be changed later on by ATR
     * parsing as needed. If an 3V Actvation fails due to unpowered device the 5V activation will
     * be performed automatically.
     *
     * @param protocol specified proctol to be used.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_activate(int protocol);


    /**
     * This function performs a cold reset of an IS07816 (-Compliant) card.
     * The power supply is turned on and the clock signal is initiated then followed by a reset pulse
     * for  card   initialization.   The   card   responds   with an Answer To  Reset   (ATR)  accompanied
     * by a pre-programmed message that presents key operating parameters to the device.
     *
     * @param protocol specified proctol to be used.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_activate_cold(int protocol);


    /**
     * This function is generally used to do Warm Reset of ISO7816-3 type cards.
     * It generates a reset pulse followed by the inversion prevalent on the IO line for a response
     * from the card after placing CLK of the additional positive and negative edges for the
     * no of clocks provided.
     *
     * @param protocol specified proctol to be used.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_activate_warm(int protocol);


    /**
     * This function  retrieves the Answer To  Reset (ATR) immediately from the cache,
     * in case of a successfully activated card.
     *
     * @param atr ATR of the activated contact card.
     * @param len Length in bytes of the returned ATR.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_getatr(ByteBuffer atr,  IntBuffer len);


    /**
     * This function will exchange data in packets with extended error handling.
     *
     * @param data Data packet to be exchanged.
     * @param sizes Gives Size of the data + Size of the returned data.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_exchange(ByteBuffer data, IntBuffer sizes);


    /**
     * This function will Exchange data with selected device in packets with extended error handling and also proceeds with PowerOff of device.
     *
     * @param data Data packet to be exchanged.
     * @param len Gives Size of the data + Size of the returned data.
     * @param flags bitmask of option flags. Make sure flags has the correct and required bytes set
     *            With flags bit 1 set : Card Reader will not do the announcing level check.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_exchange_poweroff(ByteBuffer data, IntBuffer len, int flags);


    /**
     * This function will exchange data in packets with extended error handling and also proceeds with Powerup of device.
     *
     * @param data Data packet to be exchanged.
     * @param len Gives Size of the data + Size of the returned data.
     * @param flags bitmask of option flags. Make sure flags has the correct and required bytes set
     *            With flags bit 0 set : Make sure board is powered off.
     *            With flags bit 2 set : execute sync steps
     *            With flags bit 3 set : do power cycling
     *            While power cycling is not done, SCR will take some
     *            maximum time till data is sent back as a response. At this time another command
     *            can be sent to executed that will be put in a queue and executed after response
     *            comes back. This helps performance when doing power cycle.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_exchange_warmreset(ByteBuffer data, IntBuffer len, int flags);


    /**
     * This function retrieves the total execution time of the chosen interface once it was executed
     * by a preceding transaction and an output device is selected in LOGGING register
     * 0x40032.
     *
     * @param time Pointer for setting the length of the output.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_get_execution_time_us(IntBuffer time);


    /**
     * This function retrieves the number of available SCR01 devices and their names.
     * This function is also used in getting serial numbers of the connected devices to the system.
     *
     * @param count Contains number of available readers.
     * @param len Contains length of readernames buffer.
     * @param readerName SCR Readernames.
     * @return 0 on success, error message otherwise.
     */
    int scr01_get_readers(IntBuffer count, IntBuffer len, ByteBuffer readerName);



    /**
     * This function performs power up and reset processing of a SWP device according to a predefined sequence.
     *
     * @param timeout for contacting the SWP.
     * @param mode values are 0x00 or 0x01.
     * @param cycle values are 0x00 or 0x01.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_activate(double timeout, byte mode, byte cycle);


    /**
     * This function deactivates the SWP port and sets reserved ACT and CLK settings.
     * Signals will be set to physical numerical values, enabling the PIO functionality of ACT and CLK via SWPSIM.
     *
     * @param mode boolean value : True / False.
     * <param>mode 0</param> set ACT = 0, SWPIO=0.
     * <param>mode 1</param> set ACT = 1, SWPIO=1.
     * <param>mode 2</param> set ACT = 0, SWPIO=0, SWP Port always off.
     * <param>mode 3</param> set ACT = 1, SWPIO=1, SWP Port always off.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_deactivate(byte mode);


    /**
     * This function will  send APDU to SWPSIM through exchange.
     *
     * @param data Data packet to be exchanged.
     * @param sizes Size of the data + Size of the returned data.
     * @param activationStatus Activation status is SWP activation result indication code returned by scr01_swp_activate.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_apdu_exchange(ByteBuffer data, IntBuffer sizes, Byte activationStatus);


    /**
     * This function retrieves the SWP ATR immediately from the cache, in case of a successfully activated SWPSIM card.
     *
     * @param atr ATR of the activated contact card.
     * @param len Length in bytes of the returned ATR.
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_getatr(ByteBuffer atr, IntBuffer len);


    /**
     * This function will send APDU to SWPSIM through exchange with the option of powerOff the device.
     *
     * @param data Data packet to be exchanged.
     * @param len Size of the data + Size of the returned data.
     * @param activationStatus Activation status is SWP activation result indication code returned by scr01_swp_activate.
     * @param flags bitmaskof option flags. Make sure flags has the correct
     *            and required bytes set
     *            with flags bit 1 set : Card Reader will not do the announcing level check.
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_apdu_exchange_poweroff(ByteBuffer data, IntBuffer len, Byte activationStatus, int flags);


    /**
     * This function sets the direction and in case of PIO the state of the IOs. All unused pins between SCR01 and the external MVE device have to be adjusted for every dedicated interface.
     *
     * @param ionumber IO0..4 selection.
     *                  byte_ion<br>
     *                  <value> icons [0 4].
     * @param ioMode The  reustors and controlling the interface signals.
     *               byte_iomode <br>
     *               <value>  Out 0<br>
     *               <value> Out 1<br>
     *               <value> In<br>
     * @param iosel Type of output direction.
     *              byte_iosel <br>
     *              <value> 0  Keep<br>
     *              <value> 1  IO1<br>
     *              <value> 2  IO2<br>
     *              <value> 3  IO3<br>
     *              <value> 4  IO4<br>
     * @return 0 on success, error message otherwise.
     */
    int scr01_set_io_configuration(byte ionumber, byte ioMode, byte iosel);


    /**
     * This function sets the per-block timeout for the receipt of each SWP, and therefore it applies before exchanging SWP commands.
     * @param msecs Timeout in milliseconds; range is 1 to 10 seconds.
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_set_timeout(int msecs);


    /**
     * This function sets the VCC of the selected contact ICC device i.e. TDA, ThreeG.<br>
     * In case of failure reason can be a wrong serial number.
     *
     * @param voltage voltage to be set.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_set_vcc(double voltage);


    /**
     * This function will set the data rate at which data can be transmitted and received on the SPI5 interface.<br>
     * For a detailed list of allowed values, consult the SCR register documentation for register
     * byte_spi5_bitrate SCR01_SPI5_BITRATE (0x40005).
     *
     * @param bitrate Bitrate in MHz.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_spi5_set_bitrate(double bitrate);


    /**
     * This function will exchange data through the SPI5 interface with extended error handling.<br>
     * If block toggeling shall be done, the Initial Block Number is taken from ATR.
     * The blocknumber parameter is set as follows:	<br>
     *	<value> SCR01_SPI5_BLOCKNUMBER_AUTO</value>	USe Blocknumber from ATR.<br>
     *<value> SCR01_SPI5_BLOCKNUMBER_0</value>	First Block Number 0 instead of 1 from ATR. Thus the block nuber turns.<br>
     *<value> SCR01_SPI5_BLOCKNUMBER_1</value>	First Block Number is 1 as from ATR. Thus the block number will toggle.<br>
     *@param data Data packet to be exchanged.
     *@param sizes Size of the data + Size of the returned data.
     * @param flags bitmaskof option flags. Make sure flags has the correct andrequiredbytes set.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_spi5_apdu_exchange(ByteBuffer data, IntBuffer sizes, byte flags);


    /**
     * This function retrievesthe SPI5 ATR immediately from the cache, in case of a successfully activated card.
     *
     * @param atr ATR of the activated contact card.
     * @param len Length in bytes of the returned ATR.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_get_cold_atr(ByteBuffer atr, IntBuffer len);


    /**
     * This function retrievesthe SPI5 ATR immediately from the cache, in case of a successfully activated card.
     *
     *@param atr ATR of the activated contact card.
     *@param len Length in bytes of the returned ATR.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_get_warm_atr(ByteBuffer atr, IntBuffer len);


    /**
     * This function will exchange data frame through the SPI5 interface with extended error handling.
     *
     *@param data Data packet to be exchanged.
     *@param len Size of the data .
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_spi5_raw_exchange(ByteBuffer data, IntBuffer len );


    /**
     * This function performs a power up and reset processing of a SCI2C device.<br>
     * If the requested voltage is not in the allowed range a failure with SCR01_E_VALUE_OUT_OF_RANGE
     * is returned.<br>
     * If the connected IO port is incorrect, a failure with SCR01_E_PORT_NOT_ACCESSIBLE is returned
     * @param vcc Voltage to be set.
     * @param baud Baudrate in MHz.
     *
     * @remarks All read commands must be called with one extra byte to activate the ACK<br>
     *          (Dummy byte at beginning). The NAK detect bit may be used to explicitly check on NAKs. scr01_sci2c_activate
     *          returns with zero but NAK is returned when sending an APDU and all response bytes are
     *          0xFF
     *
     * @return 0 on success, error message otherwise
     */
    int scr01_sci2c_activate(double vcc, byte baud);

    /**
     * This function is used to send an APDUs or receive their response in a style very similar to scr01_raw_exchange.
     *
     * @param data Size of the data + Size of the returned data.
     * @param len Length of the data packet.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_sci2c_apdu_exchange(ByteBuffer data, int len);


    /**
     * This function retrieves the total execution time of SCI2C interface once it was executed
     * by a preceding transaction and  output device is selected in LOGGING register 0x40032.
     *
     * @param time Output for execution time.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_sci2c_get_execution_time_us(IntBuffer time);


    /**
     * This function is used to change the bitrate for raw mode sci2c.
     *
     * @param bitrate Bitrate to be set.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_rawi2c_set_bitrate(double bitrate);


    /**
     * This function is used to change 'controlbyte' to select the current device. They are in fact
     * 5 fixed values for controlbyte: 0x38 , 0x79, 0x7A, 0x7B, 0x7C . Selecting "LOGICAL
     * DEVICES ADDRESS" sets the device to SCR01 for sending commands.
     *
     * @param controlbyte Device for the raw I2C communication link.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_rawi2c_set_controlbyte(byte controlbyte);


    /**
     * This function sends data byte by byte to secondary interface RAW I2C.
     *
     * @param data Data to be sent.
     * @param len Length of the data packet.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_rawi2c_send_data(ByteBuffer data, int len);


    /**
     * This function read data byte by byte to secondary interface RAW I2C.
     *
     * @param data Data to be sent.
     * @param len Length of the data packet.
     * @param val Byte content for control.
     * @param valSize Length of the val in bytes.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_rawi2c_read_data(ByteBuffer data, int len, ByteBuffer val, int valSize);


    /**
     * This function send and receive a frame byte by byte to the secondary interface RAW I2C.
     * Before (if <param>command_sized</param>=1) the command bytes are sent, 1
     * start condition is generated. Then the receive bits are sent byte by byte and as a last
     * response bits information the answer is received byte by byte.
     *
     * @param sendData Data bytes to be send.
     * @param sendSize Size of the data bytes.
     * @param receiveData Data bytes to be receive.
     *
     * @param receiveSize Size of the data bytes.
     * @param Data Content control value.
     * @param valSize Size of the control byte.
     * @param cmdSize Command size is received byte by byte.

     * @return 0 on success, error message otherwise.
     */
    int scr01_rawi2c_exchange_frame(ByteBuffer sendData, int sendSize, ByteBuffer receiveData, int receiveSize, ByteBuffer Data, int valSize,int cmdSize);


    /**
     * This function reads data byte by byte of the secondary interface RAW I2C.
     *
     * @param data Data bytes to be read.
     * @param len Expected length.
     * @return 0 on success, error message otherwise.
     */
    int scr01_rawi2c_read_data2(ByteBuffer data, int len);


    /**
     * This function sends and receive a frame byte by byte to the secondary interface RAW I2C.
     * Before (if <param>command_size ∂</param>1) the command bytes are sent, 1 restart condition is generated. Then
     * the receive bits get sent byte by byte an as last the response bits are received byte by byte.
     *
     * @param data1 Data bytes to be send. Expected length:
     *<param>send_size</param>+<param>receive_size</param>.
     *@param send_size Size of the command send bytes.
     * @param data2 Data bytes to be received.
     * @param receive_size Size of the receive bit.
     * @param command_size Command size is received byte by byte.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_rawi2c_exchange2_frame(ByteBuffer data1, int send_size, ByteBuffer data2, int receive_size, int command_size);


    /**
     * This function sets the direction and in case of PIO the state of IOs pins
     * between SCR01 and the external MVE device have to be adjusted for every dedicated
     * interface.
     *
     * @param option Setting the Dual IO options.
     *
     * @param iomode Setting for IO.
     *
     * @param outlevel Setting for out level.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_set_dualio_configuration(byte option, byte iomode, byte outlevel);



    /**
     * @brief This function will send apdu to parallel activated IO and spi5 interface through
     * exchange with option to power up and powerdown
     *
     * @param data APDU to be sent Response Data within the buffer
     * @param length Buffer length of data to send. Response length within the buffer
     *
     * @param atr The APDU is put through to ICC tunnel,
     * whereas the ICC ISO7816-3 ATR will be returned here.
     *
     * @param timeout Timeout value for Data
     * @param data1 Answer of SWP part
     * @param received_length Received length
     *
     * @param status Activation status information.
     * @param option Value are 0x00,  0x02 or 0x03.
     */
    int scr01_iso7816_swp_apdu_exchange(ByteBuffer data, IntBuffer length, IntBuffer atr, int timeout, ByteBuffer data1, IntBuffer received_length, Byte status, IntBuffer support_spi5, int option);




    /**
     * This function will send the APDU to parallel activated IO and spi5 interface through
     * exchange with the option to power up and powerdown of device.
     *
     * @param data APDU to be sent.
     * @param length Buffer length of data to send.
     *
     * @param atr The APDU is put through to ICC tunnel,
     * whereas the ICC ISO7816-3 ATR will be returned here.
     *
     * @param timeout Timeout value for Data
     * @param data1 Answer of SWP part.
     * @param received_length Received length.
     *
     * @param status Activation status information.
     * @param option Value are 0x00,  0x02 or 0x03.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_spi5_swp_apdu_exchange(ByteBuffer data, IntBuffer length, IntBuffer atr, int timeout, ByteBuffer data1, IntBuffer received_length, Byte status, IntBuffer support_spi5, int option);



    /**
     * This function retrieves the total execution time of SWP interface once it was executed
     * by a preceding transaction and  output device is selected in LOGGING register 0x40032.
     *
     * @param time Output for execution time.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_execution_time_us (IntBuffer time);


    /**
     * This function retrieves the total execution time of SPI5 interface once it was executed
     * by a preceding transaction and output device is selected in LOGGING register 0x40032.
     *
     * @param time Timeout value.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_spi5_get_execution_time_us(IntBuffer time);


    /**
     * This function starts the monitoring of an selected interface. All read /write accesses on the
     * hardware interface of the SCR01 are dumped into the port (log file).
     *
     * @param path Path and filename are contained within the path argument.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_start_logging(ByteBuffer path);


    /**
     * This function stops the monitoring of the current interface and closes port (log file).
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_stop_logging();


    /**
     * Function reads the current PCB numbers from the  controller PCB sequence counters  HOSTSEQNO (0x40300) and SCRSEQNO (0x40301).
     *
     * @param hosSeqNo Host sequence number.
     *
     * @param scrSeqNo SCR sequence number.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_get_hci_seqnumbers(ByteBuffer hosSeqNo, ByteBuffer scrSeqNo);


    /**
     * Function changes the contents of the controller PCB sequence counters HOSTSEQNO (0x40300)
     * and SCRSEQNO (0x40301).
     *
     * @param hosSeqNo Host sequence number.
     *
     * @param scrSeqNo SCR sequence number.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_set_hci_seqnumbers(byte hosSeqNo, byte scrSeqNo);


    /**
     * This function can be used for sending a 12-byte window at once within a transaction.
     * The controller cannot buffer any pending transaction, nor store multiple transactions
     * due to lack of memory.
     *
     * @param data Packet for data to be sent.
     * @param len Length of the data packet.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_send_raw_frame(ByteBuffer data, int len);


    /**
     * This function will read the data from device and returns it in the member data.
     *
     * @param data Packet for data to be read.
     * @param len Expected length of the data packet.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_read_raw_frame(ByteBuffer data, IntBuffer len);


    /**
     * This function will change the timeout of an ICC device, which is normally set by ATR parsing.<br>
     *                  Timeout recalculation is done with the basic protocol related timeout calculation rules,
     *                  depending on the TA and TB values.
     *
     * @param sent_Data Send above by sending values from ATR.
     * @return 0 on success, error message otherwise.
     */
    int scr01_iso7816_modify_timeout(int sent_Data);


    /**
     * This function reads the serial number of the selected card reader device.
     *
     * @param serial Serial number will be stored within the buffer.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_get_serial(IntBuffer serial);


    /**
     * This function sets the IO configuration of the SCR01 to IN, OUT0 or OUT1.<br>
     *                  The IO1pin is compatible with ISO7816 I/O functionality, IO2 with SWCLT. When setting
     *                  SWCLT, make sure that the SCR01 controlled SWCLT level is within a range of the MVE
     *                  used.
     *
     * @param ioselect in/out Select byte.
     *
     * @param ioMode for the IO Pin.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_set_io_port(byte ioselect, byte ioMode);


    /**
     * This function reads out the high level on the defined IO pin.
     *
     * @param ioselect Selects IO1,IO2,IO3,IO4 by passing 1 to 4 respectively.
     *
     * @param ioMode IO mode selected for port.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_get_io_port(byte ioselect, ByteBuffer ioMode);


    /**
     * This function disables the Auto-Acknowledgement of SCR01.<br>
     *
     * @param val reserved.
     *
     * @return 0 on success, error message otherwise.
     */
    int scr01_swp_control_auto_ack(byte val);

}
