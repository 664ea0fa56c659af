/*
 * Gives each internal signal a fixed integer index, grouped by interface in hundreds: 0 to 4 for
 * general signals, then the 100s for ISO 7816, 200s for SWP, 300s for SPI and 400s for I2C.
 * getIndexValue returns that index.
 */
package com.ralvelor.id.jc.tools;

public enum InternalSignalIndex {
    
    LOGICAL_0(0),
    LOGICAL_1(1),
    CLK_SIGNAL(2),
    ICC_TRIGGER(3),
    VTP_TRIGGER(4),
    
    ISO7816_IO1(100),
    ISO7816_CLK(101),
    
    ISO7816_UART_WAIT(102),
    ISO7816_UART_IDLE(103),
    ISO7816_UART_RECV(104),
    ISO7816_UART_TRANSMIT(105),
    
    SWP_OUT_S1(200),
    SWP_IN_S2(201),    
    SWP_IN_S2_FILTERED(202),    
    SWP_RECV_SOF(203),
    SWP_RECF_EOF(204),
    SWP_SEND_SOF(205),
    SWP_SEND_EOF(206),              

    SPI_MOSI(300),
    SPI_MISO(301),
    SPI_SCLK(302),
    SPI_NSS(303),
    
    I2C_SCL_OUT(400),
    I2C_SCL_IN(401),
    I2C_SDA_OUT(402),
    I2C_SDA_IN(403),
     
    I2C_SCL(404),
    I2C_SDA(405);

    private int value;
    
    private InternalSignalIndex(int value) {
        this.value = value;
    }
    
    /**
     * Gets the index associated with an internal signal.   
     * @return integer index value
     */
    public int getIndexValue() {
        return this.value;
    }
    
    /**
     * Case-insensitive lookup by constant name over any enum class; returns the matching constant,
     * or null when none matches or the class is not an enum.
     */
    public static Enum isInEnum(String item, Class cls) {
        Enum[] consts = (Enum[]) cls.getEnumConstants();

        if (consts != null) {
            for (Enum e : consts) {
                if (e.name().equalsIgnoreCase(item)) {
                    return e;
                }
            }
        }
        return null;
    }
}
