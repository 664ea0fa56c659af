package com.ralvelor.id.wrapper.calypso.terminal;

import com.ralvelor.id.wrapper.calypso.APDU;
import com.ralvelor.id.wrapper.calypso.ApduUtils;
import com.ralvelor.id.wrapper.calypso.JNACalypsoWrapper;
import com.ralvelor.id.wrapper.calypso.TyCommIntfInfo;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The Class CalypsoTerminal. Provides all methods to communicate with card
 * through the reader.
 */
public class CalypsoTerminal {
	public static final String STR_ENCODING = "UTF-8";
	public static final byte SGDP_WARM_RESET = 0x00;
	public static final byte SGDP_COLD_RESET = 0x01;

	/**
	 * Fails when JNA could not load the library from its default search path.
	 */
	public CalypsoTerminal() throws CalypsoTerminalException {
		if (null == JNACalypsoWrapper.CALYPSO) {
			throw new CalypsoTerminalException("Failed to load the dll");
		}
	}

	/**
	 * Accepts either the dll file itself, whose name must match libashsgdp.dll ignoring case, or
	 * the directory holding it. A path that does not exist throws before any library lookup.
	 */
	public CalypsoTerminal(String strDllPath) throws CalypsoTerminalException {
		File f = new File(strDllPath);
		if (f.exists()) {
			if (f.isFile()) {
				if (!f.getName().equalsIgnoreCase("libashsgdp.dll")) {
					throw new CalypsoTerminalException("dll with different name provided. expected dll name :: 'libashsgdp.dll'");
				} else {
					// A path naming the dll is reduced to its parent directory, because
					// jna.library.path lists directories, not files.
					String parent = f.getAbsoluteFile().getParent();
					File file = new File(parent);
					if (file.isDirectory()) {
						strDllPath = file.getAbsolutePath();
					} else {
						throw new CalypsoTerminalException("dll path cannot be found.");
					}
				}
			} else if (f.isDirectory()) {
				strDllPath = f.getAbsolutePath();
			}

			// Set before CALYPSO is read on the next line, so JNA searches this directory when it
			// loads the library.
			System.setProperty("jna.library.path", strDllPath);
			if (null == JNACalypsoWrapper.CALYPSO) {
				throw new CalypsoTerminalException("Failed to load the dll");
			}
		} else {
			throw new CalypsoTerminalException("Provided dll path does not exists.");
		}
	}

	public static String getDllBasedon32Or64Arch() {
		String dllName;
		if (System.getProperty("sun.arch.data.model").equals("32")) {
			dllName = "libashsgdp.dll";
		} else {
			dllName = "libashsgdp.dll";
		}
		return dllName;
	}

	/**
	 * Creates connection with the card reader using the COMM type and COMM
	 * name.
	 *
	 * @param commType Communication type of reader.
	 * @param commName Communication name of reader.
	 * @return Success value.
	 * @throws CalypsoTerminalException
	 */
	public int sGDPConnect(int commType, String commName) throws CalypsoTerminalException {
		TyCommIntfInfo tyComm = new TyCommIntfInfo(commType, commName);
		Pointer p = tyComm.getPointer();
		// write() copies the Java field values into the structure's native memory, so the native
		// call sees commType and commName at p.
		tyComm.write();
		int status = JNACalypsoWrapper.CALYPSO.SGDPConnect(p);
		handleSGDPRetCodes(status);
		return status;
	}

	/**
	 * Only the codes listed here become exceptions. Any other value, including success, falls
	 * through and is returned by the calling method.
	 */
	private void handleSGDPRetCodes(int retCode) throws CalypsoTerminalException {
		switch (retCode) {
		case 28688:
			throw new CalypsoTerminalException("Failed to send command.");
		case 28689:
			throw new CalypsoTerminalException("Failed to receive response.");
		case 28690:
			throw new CalypsoTerminalException("Failed to connect to reader.");
		case 28692:
			throw new CalypsoTerminalException("Failed to disconnect reader.");
		case 28693:
			throw new CalypsoTerminalException("Invalid argument.");
		case 28694:
			throw new CalypsoTerminalException("Invalid handle.");
		default:
			break;

		}

	}

	/**
	 * Sends the input data to the card through the reader.
	 *
	 * @param inputBuff Input command APDU to be sent.
	 * @return Output data.
	 * @throws CalypsoTerminalException
	 */
	public byte[] sGDPTranscieve(byte[] inputBuff) throws CalypsoTerminalException {

		return sGDPTranscieve(inputBuff, 0, inputBuff.length);

	}

	/**
	 * Sends the input data to the card through the reader.
	 *
	 * @param inputBuff Input command APDU to be sent.
	 * @param offset Start of the command APDU in inputBuff.
	 * @param len Length of the command APDU.
	 * @return Output data.
	 * @throws CalypsoTerminalException
	 */
	public byte[] sGDPTranscieve(byte[] inputBuff, int offset, int len) throws CalypsoTerminalException {

		APDU txBufPtr = new APDU(ApduUtils.getCAPDUCase(inputBuff, offset, len));
		txBufPtr.fillApduBuff(inputBuff, offset, len);
		Pointer p = txBufPtr.getPointer();
		// The buffer must be written to native memory before the call, or the native side reads
		// stale contents.
		txBufPtr.write();

		int status = JNACalypsoWrapper.CALYPSO.SGDPTranscieve(p);
		handleSGDPRetCodes(status);
		// The native call writes the response into the same structure, so its length and bytes are
		// read back from p.
		short rxLen = txBufPtr.getRxLen(p);
		byte[] out = new byte[rxLen];
		System.arraycopy(txBufPtr.getpBuf(), 0, out, 0, rxLen);
		return out;

	}

	/**
	 * Sends the input data to the card through the reader.
	 *
	 * @param inputBuff Input command APDU to be sent.
	 * @return Output data.
	 * @throws CalypsoTerminalException
	 */
	public byte[] sGDPTranscieveRaw(byte[] inputBuff) throws CalypsoTerminalException {
		// Null, empty, or case-0 commands are rejected before any native call.
		if (null != inputBuff && inputBuff.length != 0 && 0 != ApduUtils.getCAPDUCase(inputBuff)) {
			ByteBuffer buff = ByteBuffer.allocate(inputBuff.length);
			buff.put(inputBuff);
			buff.position(0);
			ByteBuffer rxBuff = null;
			// The receive buffer is 33000 bytes for extended-length command cases and 300
			// otherwise. The native side writes the received length into byRef.
			if (ApduUtils.isApduCaseExtendedLen(ApduUtils.getCAPDUCase(inputBuff))) {
				rxBuff = ByteBuffer.allocate(33000);
			} else {
				rxBuff = ByteBuffer.allocate(300);
			}

			NativeLongByReference byRef = new NativeLongByReference();
			int status = JNACalypsoWrapper.CALYPSO.SGDPTranscieveRaw(buff, (short) inputBuff.length, rxBuff, byRef);
			handleSGDPRetCodes(status);
			int rxLen = byRef.getValue().intValue();
			byte[] out = new byte[rxLen];
			// Only the first rxLen bytes of the heap buffer's backing array are returned.
			System.arraycopy(rxBuff.array(), 0, out, 0, rxLen);
			return out;
		} else {
			throw new CalypsoTerminalException("invalid apdu.");
		}
	}

	/**
	 * Resets connection between reader and card.
	 *
	 * @param type Reset command type to be set.
	 * @param watiTime Time to wait for the reset to happen.
	 * @return Success value.
	 * @throws CalypsoTerminalException
	 */
	public int sGDPReset(byte type, short watiTime) throws CalypsoTerminalException {
		int retCode = JNACalypsoWrapper.CALYPSO.SGDPReset(type, watiTime);
		handleSGDPRetCodes(retCode);
		return retCode;
	}

	/**
	 * Disconnects the connection between card and reader.
	 *
	 * @return Success value.
	 * @throws CalypsoTerminalException
	 */
	public int sGDPDisconnect() throws CalypsoTerminalException {
		int retCode = JNACalypsoWrapper.CALYPSO.SGDPDisconnect();
		handleSGDPRetCodes(retCode);
		return retCode;
	}

}
