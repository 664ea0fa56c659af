package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

/**
 * Shell plugin that turns IOCTL commands into byte buffers and passes them to sendNative. Option
 * holders are static, so every command of this class reads the values from the most recent parse.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus,
		ApduNfc, ApduLegacy {

	static JCApduData ioctlData = new JCApduData("Data buffer", null, null);
	static Option ioctlDataOption = new Option("--data", 'd', "buffer data",
			ioctlData);

	/**
	 * The code option comes from the parent class. Only --data is added here, and its value is a
	 * hex string.
	 */
	static OptionSet ioctlSpec = new OptionSet(
			new Option[] { NutPlugin.ioctlCodeOption, ioctlDataOption },
			"The I/O Control function allows the caller to configure specific "
					+ "functionality provided by the lower layer. Each feature is accessible via a specific "
					+ "IOCTL Code.");

	/**
	 * Builds and sends one NFC IOCTL frame. Layout: bytes 0-2 come from the ioctlApdu header, byte
	 * 3 is the code number, bytes 4-5 are the big-endian payload length, and the payload starts at
	 * byte 6.
	 */
	public void ioctlNfcCMD(int level, String label, int argc, String[] argv) {
		int dataBufferLength = 0;
		String dataBuffer = "";

		// If option parsing fails, the method returns and nothing is sent.
		if (!execute(level, label, argv, ioctlSpec))
			return;
		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// These three codes take no payload, so --data is not required and the length stays 0.
		// Every other code must carry at least one byte.
		if (!ioctlCode.getString().equalsIgnoreCase("geticefallresistorval")
				&& !ioctlCode.getString().equalsIgnoreCase("dieid")
				&& !ioctlCode.getString().equalsIgnoreCase("getrfcaldatasigned")) {
			if (!ioctlDataOption.isSet()) {
				throw new IllegalArgumentException("[" + label
						+ "] IllegalArgumentException: buffer data missing");
			}
			// Spaces are removed before counting, so "01 02 03" becomes "010203", which gives a
			// length of 3 bytes.
			dataBuffer = ioctlData.getString().replaceAll(" ", "");
			dataBufferLength = dataBuffer.length() / 2;
			// A single hex digit gives 1 / 2 = 0 and is rejected here.
			if (dataBufferLength <= 0) {
				throw new IllegalArgumentException("[" + label
						+ "] IllegalArgumentException: incorrect data input");
			}
		}

		// The 2 extra bytes hold the length field at offsets 4-5.
		byte[] ioctlNfc = new byte[ioctlApdu.length + 2 + dataBufferLength];

		// Only the first three header bytes are copied. Byte 3 is filled from the code table
		// below.
		ioctlNfc[0] = ioctlApdu[0];
		ioctlNfc[1] = ioctlApdu[1];
		ioctlNfc[2] = ioctlApdu[2];

		// These numbers go into the frame as the function selector. Renumbering or reordering them
		// changes what the terminal is asked to do.
		if (ioctlCode.getString().equalsIgnoreCase("download"))
			ioctlNfc[3] = 0;
		else if (ioctlCode.getString().equalsIgnoreCase("dieid"))
			ioctlNfc[3] = 1;
		else if (ioctlCode.getString().equalsIgnoreCase("setrfconfig"))
			ioctlNfc[3] = 2;
		else if (ioctlCode.getString().equalsIgnoreCase("setnxprfconfig"))
			ioctlNfc[3] = 3;
		else if (ioctlCode.getString().equalsIgnoreCase("getnxprfconfig"))
			ioctlNfc[3] = 4;
		else if (ioctlCode.getString().equalsIgnoreCase("getnxprfregs"))
			ioctlNfc[3] = 5;
		else if (ioctlCode.getString().equalsIgnoreCase("geticefallresistorval"))
			ioctlNfc[3] = 6;
		else if (ioctlCode.getString().equalsIgnoreCase("suicawaittimerfoff"))
			ioctlNfc[3] = 7;
		else if (ioctlCode.getString().equalsIgnoreCase("vasexpwaittimerfoff"))
			ioctlNfc[3] = 8;
		else if (ioctlCode.getString().equalsIgnoreCase("setrfcaldatasigned"))
			ioctlNfc[3] = 9;
		else if (ioctlCode.getString().equalsIgnoreCase("getrfcaldatasigned"))
			ioctlNfc[3] = 10;
		else if (ioctlCode.getString().equalsIgnoreCase("setrfconfigsigned"))
			ioctlNfc[3] = 11;
		else if (ioctlCode.getString().equalsIgnoreCase("genaexpwaittimerfoff"))
			ioctlNfc[3] = 12;
		else if (ioctlCode.getString().equalsIgnoreCase("nfccpwrstatetrackcfg"))
			ioctlNfc[3] = 13;
		else if (ioctlCode.getString().equalsIgnoreCase("nfcccrccheckcfg"))
			ioctlNfc[3] = 14;
		else {
			// An unknown code is rejected before anything is sent.
			throw new IllegalArgumentException("[" + label
					+ "] IllegalArgumentException: incorrect ioctlCode input");
		}

		// For this code the length bytes keep the array's zero default and no payload is copied.
		if (!ioctlCode.getString().equalsIgnoreCase("geticefallresistorval")) {
			// Big-endian length, for example 300 bytes is written as 0x01 0x2C.
			ioctlNfc[4] = (byte) ((dataBufferLength >>> 8) & 0xFF);
			ioctlNfc[5] = (byte) ((dataBufferLength >>> 0) & 0xFF);

			// The payload goes directly after the length field.
			populateBytes(dataBuffer, ioctlNfc, 0x06, dataBufferLength);
		}

		sendNative(label, ioctlNfc);
		// The reference is dropped so the buffer can be collected. The JVM is free to ignore the
		// gc request that follows.
		ioctlNfc = null;

		Runtime.getRuntime().gc();
	}

	/**
	 * Each value is a GPIO number and an action, where _0 clears the GPIO and _1 sets it.
	 */
	static StringData ioctlSetSpmiGpio = new StringData(
			"[0_0|0_1|1_0|1_1|2_0|2_1|3_0|3_1|4_0|4_1]",
			"Gpio Code: \n" + "\t0_0 : This is used to Clear SPMI GPIO-0 \n"
					+ "\t0_1 : This is used to Set SPMI GPIO-0 \n"
					+ "\t1_0 : This is used to Clear SPMI GPIO-1 \n"
					+ "\t1_1 : This is used to Set SPMI GPIO-1 \n"
					+ "\t2_0 : This is used to Clear SPMI GPIO-2 \n"
					+ "\t2_1 : This is used to Set SPMI GPIO-2  \n"
					+ "\t3_0 : This is used to Clear SPMI GPIO-3 \n"
					+ "\t3_1 : This is used to Set SPMI GPIO-3  \n"
					+ "\t4_0 : This is used to Clear SPMI GPIO-4 \n"
					+ "\t4_1 : This is used to Set SPMI GPIO-4 \n",
			null);
	static Option ioctlSetSpmiGpioOption = new Option("--gpio", 'g',
			"SPMI GPIO Set/Clear data type to be used with 'setspmigpio'",
			ioctlSetSpmiGpio);

	/* Parameters for Set SPMI Configuration Registers */
	static JCApduData bSpmi_Ctrl = new JCApduData("<1byte>", null, null);
	/**
	 * Each register option takes one byte written as two hex digits. Every one of these is
	 * required by setspmicfgregs.
	 */
	static Option bSpmi_CtrlOption = new Option(
			"--bSpmi_Ctrl",
			'0',
			"This is the value that the slave SPMI controller should use to match transactions and generate ID when using the SPMI bus",
			bSpmi_Ctrl);

	static JCApduData bMaster_Id = new JCApduData("<1byte>", null, null);
	static Option bMaster_IdOption = new Option(
			"--bMaster_Id",
			'1',
			"This is the value that the slave should use when sending Master Write interrupts on the SPMI Bus",
			bMaster_Id);

	static JCApduData bRead_Latency = new JCApduData("<1byte>", null, null);
	static Option bRead_LatencyOption = new Option(
			"--bRead_Latency",
			'2',
			"Each slave device needs to let the Master know of the additional time that the slave device needs to get the data ready for the master during a register read ",
			bRead_Latency);

	static JCApduData bMaster_Irq_Addr = new JCApduData("<1byte>", null, null);
	static Option bMaster_Irq_AddrOption = new Option(
			"--bMaster_Irq_Addr",
			'3',
			"This is the 8b value that is programmed by Host S/W to let the slave know which address to use for interrupt generation",
			bMaster_Irq_Addr);

	static JCApduData bInerrupt_Offset = new JCApduData("<1byte>", null, null);
	static Option bInerrupt_OffsetOption = new Option(
			"--bInerrupt_Offset",
			'4',
			"This is the 8b value that is programmed by Host S/W to let the slave know how much offset to add for the device specific interrupt generation",
			bInerrupt_Offset);

	static JCApduData bSlave_Irq_Addr = new JCApduData("<1byte>", null, null);
	static Option bSlave_Irq_AddrOption = new Option(
			"--bSlave_Irq_Addr",
			'5',
			"This is the 8b value that is programmed by Host S/W to let the slave know which address will be used for triggering interrupt/event at the slave",
			bSlave_Irq_Addr);

	static JCApduData bGroup_Id = new JCApduData("<1byte>", null, null);
	static Option bGroup_IdOption = new Option(
			"--bGroup_Id",
			'1',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bGroup_Id);

	static JCApduData bEvt_Prio_Reg1 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg1Option = new Option(
			"--bEvt_Prio_Reg1",
			'6',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg1);

	static JCApduData bEvt_Prio_Reg2 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg2Option = new Option(
			"--bEvt_Prio_Reg2",
			'7',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg2);

	static JCApduData bEvt_Prio_Reg3 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg3Option = new Option(
			"--bEvt_Prio_Reg3",
			'8',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg3);

	static JCApduData bEvt_Prio_Reg4 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg4Option = new Option(
			"--bEvt_Prio_Reg4",
			'9',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg4);

	static JCApduData bArb_Mon = new JCApduData("<1byte>", null, null);
	static Option bArb_MonOption = new Option(
			"--bArb_Mon",
			'A',
			"This is the Timer value that starts when SCLK is inactive. It is used to determine if the SCLK input line has no activity for a programmable period of time",
			bArb_Mon);

	static JCApduData bTimeout = new JCApduData("<1byte>", null, null);
	static Option bTimeoutOption = new Option(
			"--bTimeout",
			'B',
			"TIMEOUT: If there is no activity in the SPMI clock and the SPMI slave FSM is not in the IDLE state, it will time-out and go to IDLE state after this timer expires and reset the slave interface",
			bTimeout);

	static JCApduData bRetry_Cnt = new JCApduData("<1byte>", null, null);
	static Option bRetry_CntOption = new Option(
			"--bRetry_Cnt",
			'C',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bRetry_Cnt);

	/**
	 * This whole set is nested as a single entry inside ioctlSpmiSpec.
	 */
	static OptionSet ioctlSetSpmiCfgRegsOption = new OptionSet(new Option[] {
			bSpmi_CtrlOption, bMaster_IdOption, bRead_LatencyOption,
			bMaster_Irq_AddrOption, bInerrupt_OffsetOption,
			bSlave_Irq_AddrOption, bGroup_IdOption, bEvt_Prio_Reg1Option,
			bEvt_Prio_Reg2Option, bEvt_Prio_Reg3Option, bEvt_Prio_Reg4Option,
			bArb_MonOption, bTimeoutOption, bRetry_CntOption },
			"To be used with 'setspmicfgregs'");

	static StringData ioctlSpmiCode = new StringData(
			"[getspmigpio|setspmigpio|getspmicfgregs|setspmicfgregs|getspmierrorregs|clearspmierrorregs]",
			"Ioctl Code: \n" + "\t getspmigpio        : Get SPMI GPIO \n"
					+ "\t setspmigpio        : Set SPMI GPIO \n"
					+ "\t getspmicfgregs     : Fetch SPMI Configuration Registers \n"
					+ "\t setspmicfgregs     : Set SPMI Configuration Register \n"
					+ "\t getspmierrorregs   : Fetch SPMI Error Registers \n"
					+ "\t clearspmierrorregs : Clear SPMI Error Registers \n",
			null);

	static Option ioctlSpmiCodeOption = new Option("--code", 'c',
			"Control code for the operation.", ioctlSpmiCode);

	static OptionSet ioctlSpmiSpec = new OptionSet(new Option[] {
			ioctlSpmiCodeOption, ioctlSetSpmiGpioOption,
			ioctlSetSpmiCfgRegsOption },
			"The I/O Control function allows the caller to configure specific "
					+ "functionality provided by the lower layer. Each feature is accessible via a specific "
					+ "IOCTL Code.");

	/**
	 * Fills the shared ioctlSpmi buffer in place and sends all of it. Byte 3 is the code, byte 4
	 * is the GPIO selector, and bytes 5-18 are the fourteen configuration registers.
	 */
	public void ioctlSpmiCMD(int level, String label, int argc, String[] argv) {
		String apduData = null;
		if (!execute(level, label, argv, ioctlSpmiSpec))
			return;
		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		/* check and set for parameter */
		if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmigpio")) {
			if (!ioctlSetSpmiGpioOption.isSet()) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: 'setspmigpio' needs '--gpio' parameter");
			}
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmicfgregs")) {
			if (!bSpmi_CtrlOption.isSet() || !bMaster_IdOption.isSet()
					|| !bRead_LatencyOption.isSet()
					|| !bMaster_Irq_AddrOption.isSet()
					|| !bInerrupt_OffsetOption.isSet()
					|| !bSlave_Irq_AddrOption.isSet() || !bGroup_IdOption.isSet()
					|| !bEvt_Prio_Reg1Option.isSet()
					|| !bEvt_Prio_Reg2Option.isSet()
					|| !bEvt_Prio_Reg3Option.isSet()
					|| !bEvt_Prio_Reg4Option.isSet() || !bArb_MonOption.isSet()
					|| !bTimeoutOption.isSet() || !bRetry_CntOption.isSet()) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: 'ioctlSetSpmiCfgRegs' needs all '--b***' parameters");
			}
		}

		/* ctrl code selection */
		if (ioctlSpmiCode.getString().equalsIgnoreCase("getspmigpio")) {
			// These numbers are the SPMI function selectors placed in byte 3.
			ioctlSpmi[0x03] = 0;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmigpio")) {
			ioctlSpmi[0x03] = 1;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("getspmiCfgregs")) {
			ioctlSpmi[0x03] = 2;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmiCfgregs")) {
			ioctlSpmi[0x03] = 3;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("getspmierrorregs")) {
			ioctlSpmi[0x03] = 4;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("clearspmierrorregs")) {
			ioctlSpmi[0x03] = 5;
		} else {
			throw new IllegalArgumentException("["
					+ label
					+ "] IllegalArgumentException: incorrect ioctlSpmiCode input");
		}

		/* Set Spmi Gpio */
		if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmigpio")) {
			// The selector equals 2 * GPIO number + action, for example "3_1" gives 7 and "0_0"
			// gives 0.
			if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("0_0")) {
				ioctlSpmi[0x04] = 0;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("0_1")) {
				ioctlSpmi[0x04] = 1;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("1_0")) {
				ioctlSpmi[0x04] = 2;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("1_1")) {
				ioctlSpmi[0x04] = 3;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("2_0")) {
				ioctlSpmi[0x04] = 4;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("2_1")) {
				ioctlSpmi[0x04] = 5;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("3_0")) {
				ioctlSpmi[0x04] = 6;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("3_1")) {
				ioctlSpmi[0x04] = 7;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("4_0")) {
				ioctlSpmi[0x04] = 8;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("4_1")) {
				ioctlSpmi[0x04] = 9;
			} else {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect '--gpio' input [0_0|0_1|1_0|1_1|2_0|2_1|3_0|3_1|4_0|4_1]");
			}
		}
		/*
		 * set spmi config registers: bSpmi_Ctrl,bMaster_Id, bRead_Latency,
		 * bMaster_Irq_Addr ....
		 */
		else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmicfgregs")) {

			// Register bytes start at offset 5, right after the code byte (3) and the GPIO byte
			// (4). The order of the blocks below fixes the order of the registers in the frame,
			// from bSpmi_Ctrl at 5 to bRetry_Cnt at 18.
			int ioctlSpmiLen = 0x05;

			/* bSpmi_Ctrl */
			apduData = bSpmi_Ctrl.getString().replaceAll(" ", "");
			// After spaces are removed, exactly two hex characters are required, for example " 0
			// A" becomes "0A". One digit or three digits are rejected.
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			/* bMaster_Id */
			apduData = bMaster_Id.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			/* bRead_Latency */
			apduData = bRead_Latency.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			/* bMaster_Irq_Addr */
			apduData = bMaster_Irq_Addr.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			/* bInerrupt_Offset */
			apduData = bInerrupt_Offset.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			/* bSlave_Irq_Addr */
			apduData = bSlave_Irq_Addr.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			// bGroup_Id goes to offset 11.
			apduData = bGroup_Id.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			// The four event priority registers go to offsets 12 through 15.
			apduData = bEvt_Prio_Reg1.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			apduData = bEvt_Prio_Reg2.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			apduData = bEvt_Prio_Reg3.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			apduData = bEvt_Prio_Reg4.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			// bArb_Mon goes to offset 16.
			apduData = bArb_Mon.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			// bTimeout goes to offset 17.
			apduData = bTimeout.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
			ioctlSpmiLen += 1;

			// bRetry_Cnt is the last register, at offset 18, so the offset is not advanced after
			// it.
			apduData = bRetry_Cnt.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 2);
		}

		// The full buffer is sent for every code, including codes that write only byte 3.
		sendNative(label, ioctlSpmi);

		Runtime.getRuntime().gc();
	}

	static StringData stateData = new StringData("enable|disable", null, null);
	static Option stateDataOption = new Option("--state", 's',
			"Pooling loop state.", stateData);

	static Option wupaOption = new Option(
			"--wupa",
			'\0',
			"Protocol Mifare Ultra Light or any NFC Forum Type-2 tags", null);

}
