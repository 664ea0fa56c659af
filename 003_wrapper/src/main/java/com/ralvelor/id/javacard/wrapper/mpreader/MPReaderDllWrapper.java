/*
 * Loads a native reader library once per JVM, binds its exported functions to JNA handles, and
 * exposes one method for each handle that passes the arguments straight through. The constructor
 * finds the library's directory with Installation.getInstallDirOfLibrary. It then loads the file
 * by absolute path and opens it through JNA, using the alternate calling convention on 32-bit
 * JVMs. Finally it looks up each export by its decorated name. getInstance builds the single
 * instance lazily. The handles live in static fields that only the constructor sets, so they are
 * ready once any instance exists.
 */
package com.ralvelor.id.javacard.wrapper.mpreader;

import java.io.File;
import java.util.Collections;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;

/**
 * This class wraps MP300Com.dll as a singleton.
 */
public class MPReaderDllWrapper {

	/**
	 * Set by the constructor to the JNA view of the loaded library; stays null until the first
	 * getInstance call succeeds.
	 */
	public static NativeLibrary MPReaderLib = null;
	private static Function SetDLLParameter;
	private static Function MPOS_OpenResource;
	private static Function MPOS_CloseResource;
	private static Function MPC_SelectFieldStrength;
	private static Function MPC_SelectType;
	private static Function MPC_RequestA;
	private static Function MPC_AnticollA;
	private static Function MPC_RequestB;
	private static Function MPC_SendATTRIB;
	private static Function MPC_SendRATS;
	private static Function MPC_SendPPS;
	private static Function MPC_SelectDataRate;
	private static Function MPS_OpenLog;
	private static Function MPS_CloseLog;
	private static Function MPS_EndDownload;
	private static Function StartDownloadTo;
	private static Function SendFrame;
	private static Function OpenCommunication;
	private static Function CloseCommunication;
	private static Function MPC_SendAPDU;
	private static Function MPS_GetVersion;
	private static Function MPS_GetTickCount;
	private static Function MPC_PiccResponseTime2;
	private static MPReaderDllWrapper dllWrapper = null;

	/**
	 * The constructor resolves the directory first, because the same directory both supplies the
	 * library path property and is joined with the file name to form the absolute path that
	 * Runtime.load requires.
	 */
	private MPReaderDllWrapper() {
		String dllName = "MP300Com";
		// add library location to java path
		String dllDir = Installation.getInstallDirOfLibrary(dllName + ".dll",
				MPReaderTerminal.class);
		// Replaces the whole property with this one directory rather than appending to it, so
		// later reads of java.library.path, including those by Installation, see only this entry.
		System.setProperty(
				"java.library.path",
				dllDir);

		String dllPath = new File(dllDir, dllName + ".dll").getAbsolutePath();
		// Runtime.load accepts only an absolute file name, which is why the path is built with
		// getAbsolutePath just above.
		Runtime.getRuntime().load(dllPath);
		// On a 32-bit JVM the functions are called with the stdcall convention of their export
		// names.
		MPReaderLib = NativeLibrary.getInstance(dllPath, System.getProperty("sun.arch.data.model").equals("32")
				? Collections.singletonMap(Library.OPTION_CALLING_CONVENTION, Function.ALT_CONVENTION) : Collections.emptyMap());
		// The names follow stdcall decoration: a leading underscore, then "@" and the number of
		// argument bytes. For example, "@8" means two 4-byte arguments on a 32-bit build. JNA's
		// getFunction throws UnsatisfiedLinkError if an export with that exact name is absent, so
		// construction fails as a whole.
		SetDLLParameter = MPReaderLib.getFunction("_SetDLLParameter@8");
		MPOS_OpenResource = MPReaderLib.getFunction("_MPOS_OpenResource@12");
		MPOS_CloseResource = MPReaderLib.getFunction("_MPOS_CloseResource@8");
		MPC_SelectFieldStrength = MPReaderLib
				.getFunction("_MPC_SelectFieldStrength@12");
		MPC_SelectType = MPReaderLib.getFunction("_MPC_SelectType@8");
		MPC_RequestA = MPReaderLib.getFunction("_MPC_RequestA@8");
		MPC_AnticollA = MPReaderLib.getFunction("_MPC_AnticollA@16");
		MPC_RequestB = MPReaderLib.getFunction("_MPC_RequestB@16");
		MPC_SendATTRIB = MPReaderLib.getFunction("_MPC_SendATTRIB@20");
		MPC_SendRATS = MPReaderLib.getFunction("_MPC_SendRATS@12");
		MPC_SendPPS = MPReaderLib.getFunction("_MPC_SendPPS@16");
		MPC_SelectDataRate = MPReaderLib.getFunction("_MPC_SelectDataRate@12");
		MPS_OpenLog = MPReaderLib.getFunction("_MPS_OpenLog@12");
		MPS_CloseLog = MPReaderLib.getFunction("_MPS_CloseLog@4");
		MPS_EndDownload = MPReaderLib.getFunction("_MPS_EndDownload@4");
		StartDownloadTo = MPReaderLib.getFunction("_StartDownloadTo@8");
		SendFrame = MPReaderLib.getFunction("_SendFrame@20");
		OpenCommunication = MPReaderLib.getFunction("_OpenCommunication@4");
		// "@0" marks a function with no arguments, so callers of CloseCommunication pass no
		// values.
		CloseCommunication = MPReaderLib.getFunction("_CloseCommunication@0");
		// "@32" means 32 bytes of arguments, for example eight 4-byte values, which the caller
		// must supply in order in the array.
		MPC_SendAPDU = MPReaderLib.getFunction("_MPC_SendAPDU@32");
		MPS_GetVersion = MPReaderLib.getFunction("_MPS_GetVersion@4");
		MPS_GetTickCount = MPReaderLib.getFunction("_MPS_GetTickCount@0");
		MPC_PiccResponseTime2 = MPReaderLib
				.getFunction("_MPC_PiccResponseTime2@20");
	}

	/**
	 * Synchronized on the class so that concurrent first calls construct and load the library only
	 * once. If the constructor throws, dllWrapper stays null and the next call tries again.
	 */
	public static synchronized MPReaderDllWrapper getInstance() {
		if (dllWrapper == null) {
			dllWrapper = new MPReaderDllWrapper();
		}
		return dllWrapper;
	}

	/**
	 * Like the other pass-through methods, it forwards the array unchanged. The element count,
	 * order and types must match the native signature, and the native int status comes back as is.
	 */
	public int SetDLLParameter(Object[] args) {
		return SetDLLParameter.invokeInt(args);
	}

	public int MPOS_OpenResource(Object[] args) {
		return MPOS_OpenResource.invokeInt(args);
	}

	public int MPOS_CloseResource(Object[] args) {
		return MPOS_CloseResource.invokeInt(args);
	}

	public int MPC_SelectFieldStrength(Object[] args) {
		return MPC_SelectFieldStrength.invokeInt(args);
	}

	public int MPC_SelectType(Object[] args) {
		return MPC_SelectType.invokeInt(args);
	}

	public int MPC_RequestA(Object[] args) {
		return MPC_RequestA.invokeInt(args);
	}

	public int MPC_AnticollA(Object[] args) {
		return MPC_AnticollA.invokeInt(args);
	}

	public int MPC_RequestB(Object[] args) {
		return MPC_RequestB.invokeInt(args);
	}

	public int MPC_SendATTRIB(Object[] args) {
		return MPC_SendATTRIB.invokeInt(args);
	}

	public int MPC_SendRATS(Object[] args) {
		return MPC_SendRATS.invokeInt(args);
	}

	public int MPC_SendPPS(Object[] args) {
		return MPC_SendPPS.invokeInt(args);
	}

	public int MPC_SelectDataRate(Object[] args) {
		return MPC_SelectDataRate.invokeInt(args);
	}

	public int MPS_OpenLog(Object[] args) {
		return MPS_OpenLog.invokeInt(args);
	}

	public int MPS_CloseLog(Object[] args) {
		return MPS_CloseLog.invokeInt(args);
	}

	public int MPS_EndDownload(Object[] args) {
		return MPS_EndDownload.invokeInt(args);
	}

	public int StartDownloadTo(Object[] args) {
		return StartDownloadTo.invokeInt(args);
	}

	public int SendFrame(Object[] args) {
		return SendFrame.invokeInt(args);
	}

	public int OpenCommunication(Object[] args) {
		return OpenCommunication.invokeInt(args);
	}

	public int CloseCommunication(Object[] args) {
		return CloseCommunication.invokeInt(args);
	}

	public int MPC_SendAPDU(Object[] args) {
		return MPC_SendAPDU.invokeInt(args);
	}

	public int MPS_GetVersion(Object[] args) {
		return MPS_GetVersion.invokeInt(args);
	}

	public long MPS_GetTickCount(Object[] args) {
		return MPS_GetTickCount.invokeLong(null);
	}

	public int MPC_PiccResponseTime2(Object[] args) {
		return MPC_PiccResponseTime2.invokeInt(args);
	}

}
