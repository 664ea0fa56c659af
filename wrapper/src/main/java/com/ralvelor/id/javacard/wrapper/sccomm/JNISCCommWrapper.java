package com.ralvelor.id.javacard.wrapper.sccomm;

/**
 * Lists the readers of one kind through the SCComm host library (JNI, library "SCComm").
 * The library exists for Windows only; elsewhere the constructor fails to load it.
 */
public class JNISCCommWrapper {

	/** One reader as the library reports it. */
	public static class StructReader {
		public String readerName;
	}

	public JNISCCommWrapper() {
		System.loadLibrary("SCComm");
	}

	/** Readers of the given kind (4 PC/SC, 1 TCL, 8 I2C, 9 SPI), or null. */
	public native StructReader[] JSCListReader(int readerType);
}
