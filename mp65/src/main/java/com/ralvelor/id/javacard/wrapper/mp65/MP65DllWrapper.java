/*
 * Loads the native MP65_32 library once and exposes 26 of its exports as Java methods that take an
 * Object[] of arguments and return the native int. Callers first obtain the single instance from
 * getInstance, whose first call runs the constructor to load the library and resolve every export
 * into a static JNA Function. Each wrapper method then calls its matching Function with the
 * caller's array. The static fields are written only by the constructor and read by the wrapper
 * methods, so getInstance must have completed once before any native call.
 */
package com.ralvelor.id.javacard.wrapper.mp65;

import java.io.File;
import java.util.Collections;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;

/**
 * Lazy singleton that loads MP65_32 once and binds its exports to JNA functions. Each instance
 * method passes args through unchanged and returns the native int result.
 */
public class MP65DllWrapper {

	/**
	 * Stays null until the constructor reaches its NativeLibrary.getInstance call, so code outside
	 * this class that reads it before getInstance gets null.
	 */
	public static NativeLibrary MP65Lib = null;
	/**
	 * Resolved handles shared by the single instance. If one getFunction call throws, the handles
	 * resolved before it stay assigned, and the next getInstance runs the whole constructor again,
	 * reassigning them.
	 */
	private static Function MPS_LlcReadFrame;
	private static Function MPS_LlcWriteFrame;
	private static Function MPS_SendAPDU;
	private static Function MPS_OffCmm;
	private static Function MPS_GetProtocolParameters;
	private static Function MPS_ChangeProtocolParameters;
	private static Function MPS_LlcStatus;
	private static Function MPS_IsoOpen;
	private static Function MPS_VCCSelectMV;
	private static Function MPS_OnCmm;
	private static Function MPS_SendPPS2;
	private static Function MPS_GetVersion;
	private static Function MPOS_OpenResource;
	private static Function MPOS_CloseResource;
	private static Function MPS_SwpOpen;
	private static Function MPS_SwpClose;
	private static Function MPS_LlcClose;
	private static Function MPS_LlcOff;
	private static Function CloseCommunication;
	private static Function OpenCommunication;
	private static Function MPS_LlcOpen;
	private static Function MPS_LlcOn;
	private static Function MPS_LlcReset;
	private static Function MPOS_GetResourceID;
	private static Function MPS_LlcChangeParameters;
	private static Function MPS_LlcGetParameters;
	
	/**
	 * Set only by getInstance, and only after the constructor returns without an exception.
	 */
	private static MP65DllWrapper dllWrapper= null;
	private MP65DllWrapper(){
			// The library is loaded by its full path in the directory located by Installation,
			// because the loader caches java.library.path at startup. If that lookup returns null,
			// setProperty throws NullPointerException.
			// dllWrapper then stays null and the next getInstance retries.
			String installDir = Installation.getInstallDirOfLibrary("MP65_32.dll", MP65Terminal.class);
			System.setProperty("java.library.path", installDir);
			// System.load accepts only an absolute path, so the file name is joined to the install
			// directory and made absolute rather than passed by name.
			String dllPath = new File(installDir, "MP65_32.dll").getAbsolutePath();
			System.load(dllPath);
			// On a 32-bit JVM the functions are called with the stdcall convention of their export
			// names.
			MP65Lib = NativeLibrary.getInstance(dllPath, System.getProperty("sun.arch.data.model").equals("32")
					? Collections.singletonMap(Library.OPTION_CALLING_CONVENTION, Function.ALT_CONVENTION) : Collections.emptyMap());

			// These are decorated stdcall export names: a leading underscore and "@" plus the
			// argument size in bytes, so "@16" means four 32-bit arguments. They must match the
			// exports exactly, or getFunction throws UnsatisfiedLinkError.
			MPS_LlcReadFrame = MP65Lib.getFunction("_MPS_LlcReadFrame@16");
			MPS_LlcWriteFrame = MP65Lib.getFunction("_MPS_LlcWriteFrame@16");
			// By the same rule, "@32" is 32 / 4 = eight 32-bit arguments, so callers of
			// MPS_SendAPDU must pass an array of eight values.
			MPS_SendAPDU = MP65Lib.getFunction("_MPS_SendAPDU@32");
			MPS_OffCmm = MP65Lib.getFunction("_MPS_OffCmm@4");
			MPS_GetProtocolParameters = MP65Lib.getFunction("_MPS_GetProtocolParameters@20");
			MPS_ChangeProtocolParameters = MP65Lib.getFunction("_MPS_ChangeProtocolParameters@16");
			MPS_LlcStatus = MP65Lib.getFunction("_MPS_LlcStatus@12");
			MPS_IsoOpen = MP65Lib.getFunction("_MPS_IsoOpen@4");
			MPS_VCCSelectMV = MP65Lib.getFunction("_MPS_VCCSelectMV@8");
			MPS_OnCmm = MP65Lib.getFunction("_MPS_OnCmm@16");
			MPS_SendPPS2 = MP65Lib.getFunction("_MPS_SendPPS2@12");
			MPS_GetVersion = MP65Lib.getFunction("_MPS_GetVersion@4");
			MPOS_OpenResource = MP65Lib.getFunction("_MPOS_OpenResource@12");
			MPOS_CloseResource = MP65Lib.getFunction("_MPOS_CloseResource@8");
			MPS_SwpOpen = MP65Lib.getFunction("_MPS_SwpOpen@4");
			MPS_SwpClose = MP65Lib.getFunction("_MPS_SwpClose@4");
			MPS_LlcClose = MP65Lib.getFunction("_MPS_LlcClose@4");
			MPS_LlcOff = MP65Lib.getFunction("_MPS_LlcOff@4");
			// "@0" means this export takes no arguments, so CloseCommunication expects an empty
			// array.
			CloseCommunication = MP65Lib.getFunction("_CloseCommunication@0");
			OpenCommunication = MP65Lib.getFunction("_OpenCommunication@4");
			MPS_LlcOpen = MP65Lib.getFunction("_MPS_LlcOpen@8");
			MPS_LlcOn = MP65Lib.getFunction("_MPS_LlcOn@4");
			MPS_LlcReset = MP65Lib.getFunction("_MPS_LlcReset@8");
			MPOS_GetResourceID = MP65Lib.getFunction("_MPOS_GetResourceID@8");
			MPS_LlcChangeParameters = MP65Lib.getFunction("_MPS_LlcChangeParameters@16");
			MPS_LlcGetParameters = MP65Lib.getFunction("_MPS_LlcGetParameters@12");
	}
	
	/**
	 * Synchronized so concurrent first calls load the library and resolve the functions only once.
	 */
	public static synchronized MP65DllWrapper getInstance(){
		// Checked inside the synchronized method, so a second thread waits for the first
		// construction and then sees the assigned instance instead of loading the library again.
		if(dllWrapper == null){
			dllWrapper = new MP65DllWrapper();
		}
		return dllWrapper;
	}
	
	
	public int MPS_LlcReadFrame(Object[] args) {
		return MPS_LlcReadFrame.invokeInt(args);
	}

	public int MPS_LlcWriteFrame(Object[] args) {
		return MPS_LlcWriteFrame.invokeInt(args);
	}

	public int MPS_SendAPDU(Object[] args) {
		return MPS_SendAPDU.invokeInt(args);
	}

	public int MPS_OffCmm(Object[] args) {
		return MPS_OffCmm.invokeInt(args);
	}

	public int MPS_GetProtocolParameters(Object[] args) {
		return MPS_GetProtocolParameters.invokeInt(args);
	}

	public int MPS_ChangeProtocolParameters(Object[] args) {
		return MPS_ChangeProtocolParameters.invokeInt(args);
	}

	public int MPS_LlcStatus(Object[] args) {
		return MPS_LlcStatus.invokeInt(args);
	}

	public int MPS_IsoOpen(Object[] args) {
		return MPS_IsoOpen.invokeInt(args);
	}

	public int MPS_VCCSelectMV(Object[] args) {
		return MPS_VCCSelectMV.invokeInt(args);
	}

	public int MPS_OnCmm(Object[] args) {
		return MPS_OnCmm.invokeInt(args);
	}

	public int MPS_SendPPS2(Object[] args) {
		return MPS_SendPPS2.invokeInt(args);
	}

	public int MPS_GetVersion(Object[] args) {
		return MPS_GetVersion.invokeInt(args);
	}

	public int MPOS_OpenResource(Object[] args) {
		return MPOS_OpenResource.invokeInt(args);
	}

	public int MPOS_CloseResource(Object[] args) {
		return MPOS_CloseResource.invokeInt(args);
	}

	public int MPS_SwpOpen(Object[] args) {
		return MPS_SwpOpen.invokeInt(args);
	}

	public int MPS_SwpClose(Object[] args) {
		return MPS_SwpClose.invokeInt(args);
	}

	public int MPS_LlcClose(Object[] args) {
		return MPS_LlcClose.invokeInt(args);
	}

	public int MPS_LlcOff(Object[] args) {
		return MPS_LlcOff.invokeInt(args);
	}

	public int CloseCommunication(Object[] args) {
		return CloseCommunication.invokeInt(args);
	}

	public int OpenCommunication(Object[] args) {
		return OpenCommunication.invokeInt(args);
	}

	public int MPS_LlcOpen(Object[] args) {
		return MPS_LlcOpen.invokeInt(args);
	}

	public int MPS_LlcOn(Object[] args) {
		return MPS_LlcOn.invokeInt(args);
	}

	public int MPS_LlcReset(Object[] args) {
		return MPS_LlcReset.invokeInt(args);
	}

	public int MPOS_GetResourceID(Object[] args) {
		return MPOS_GetResourceID.invokeInt(args);
	}

	public int MPS_LlcChangeParameters(Object[] args) {
		return MPS_LlcChangeParameters.invokeInt(args);
	}

	public int MPS_LlcGetParameters(Object[] args) {
		return MPS_LlcGetParameters.invokeInt(args);
	}
	
	
}
