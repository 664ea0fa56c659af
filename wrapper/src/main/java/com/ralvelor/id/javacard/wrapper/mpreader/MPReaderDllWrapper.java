/*
 * Loads the MP300Com native library from the directory found for it and binds each of its exported
 * reader functions to a static JNA Function handle. Public instance methods named after those
 * functions forward calls to them. The handles are set only by the private constructor, which
 * getInstance runs at most once per successful load, so an instance must be obtained before any
 * forwarding method is called. Which symbol names are bound, and with which calling convention,
 * depends on whether the JVM is 32-bit. Each forwarder passes its varargs unchanged as the native
 * argument list and returns the native result.
 */
package com.ralvelor.id.javacard.wrapper.mpreader;

import java.io.File;
import java.util.Collections;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;

public class MPReaderDllWrapper {
  /**
   * Public and null until getInstance first builds the wrapper; afterwards it holds the library
   * that every handle below was looked up in.
   */
  public static NativeLibrary MPReaderLib = null;
  /**
   * Shared by all callers and assigned only in the constructor, so each handle is null until the
   * constructor first runs.
   */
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
  private static Function MPC_FELICA_Polling;
  private static Function MPC_FELICA_Read_Without_Encryption;
  private static Function MPC_FELICA_Write_Without_Encryption;
  private static Function MPC_AtrReq;
  private static Function MPC_ExchangeCmd;
  private static Function MPC_ComputeCrc;
  
  
  /**
   * Lazily created single instance, left null if the constructor throws.
   */
  private static MPReaderDllWrapper dllWrapper = null;
  
  private MPReaderDllWrapper(){
    // The ".dll" suffix is appended both when looking up the directory and when building the load
    // path, so the file must be named MP300Com.dll.
    String libName = "MP300Com";
    // True only when the JVM reports a 32-bit data model; other values such as "64" take the
    // undecorated-name branch.
    boolean arch = System.getProperty("sun.arch.data.model").equals("32") ? true: false;
    String libDir = Installation.getInstallDirOfLibrary(libName + ".dll", MPReaderTerminal.class);
    System.setProperty("java.library.path", libDir);
    // Loading by full path happens before NativeLibrary.getInstance binds the same file, as the
    // loader caches java.library.path at startup. A failure here throws UnsatisfiedLinkError out
    // of the constructor.
    String libPath = new File(libDir, libName + ".dll").getAbsolutePath();
    Runtime.getRuntime().load(libPath);
    // 32-bit builds of the library export stdcall-decorated symbol names, and their functions
    // are called with the stdcall convention
    MPReaderLib = NativeLibrary.getInstance(libPath, arch
        ? Collections.singletonMap(Library.OPTION_CALLING_CONVENTION, Function.ALT_CONVENTION) : Collections.emptyMap());
    // Decorated stdcall names end in @ and the byte count of the arguments, so "_MPC_SendAPDU@32"
    // takes 32 bytes, which on 32-bit is eight 4-byte parameters; a name that matches no export
    // makes getFunction throw UnsatisfiedLinkError and leaves the later handles unset.
    if (arch){
      SetDLLParameter = MPReaderLib.getFunction("_SetDLLParameter@8");
      MPOS_OpenResource = MPReaderLib.getFunction("_MPOS_OpenResource@12");
      MPOS_CloseResource = MPReaderLib.getFunction("_MPOS_CloseResource@8");
      MPC_SelectFieldStrength = MPReaderLib.getFunction("_MPC_SelectFieldStrength@12");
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
      // An @0 suffix marks a function taking no arguments, so CloseCommunication and
      // MPS_GetTickCount are called with nothing.
      CloseCommunication = MPReaderLib.getFunction("_CloseCommunication@0");
      MPC_SendAPDU = MPReaderLib.getFunction("_MPC_SendAPDU@32");
      MPS_GetVersion = MPReaderLib.getFunction("_MPS_GetVersion@4");
      MPS_GetTickCount = MPReaderLib.getFunction("_MPS_GetTickCount@0");
      MPC_PiccResponseTime2 = MPReaderLib.getFunction("_MPC_PiccResponseTime2@20");
      MPC_FELICA_Polling = MPReaderLib.getFunction("_MPC_FELICA_Polling@24");
      MPC_FELICA_Read_Without_Encryption = MPReaderLib.getFunction("_MPC_FELICA_Read_Without_Encryption@44");
      MPC_FELICA_Write_Without_Encryption = MPReaderLib.getFunction("_MPC_FELICA_Write_Without_Encryption@40");
      MPC_AtrReq = MPReaderLib.getFunction("_MPC_AtrReq@20");
      MPC_ExchangeCmd = MPReaderLib.getFunction("_MPC_ExchangeCmd@20");
      MPC_ComputeCrc = MPReaderLib.getFunction("_MPC_ComputeCrc@24");
    } else {
      // 64-bit builds export plain names and use the single platform calling convention, which is
      // why the library was opened with empty options.
      SetDLLParameter = MPReaderLib.getFunction("SetDLLParameter");
      MPOS_OpenResource = MPReaderLib.getFunction("MPOS_OpenResource");
      MPOS_CloseResource = MPReaderLib.getFunction("MPOS_CloseResource");
      MPC_SelectFieldStrength = MPReaderLib.getFunction("MPC_SelectFieldStrength");
      MPC_SelectType = MPReaderLib.getFunction("MPC_SelectType");
      MPC_RequestA = MPReaderLib.getFunction("MPC_RequestA");
      MPC_AnticollA = MPReaderLib.getFunction("MPC_AnticollA");
      MPC_RequestB = MPReaderLib.getFunction("MPC_RequestB");
      MPC_SendATTRIB = MPReaderLib.getFunction("MPC_SendATTRIB");
      MPC_SendRATS = MPReaderLib.getFunction("MPC_SendRATS");
      MPC_SendPPS = MPReaderLib.getFunction("MPC_SendPPS");
      MPC_SelectDataRate = MPReaderLib.getFunction("MPC_SelectDataRate");
      MPS_OpenLog = MPReaderLib.getFunction("MPS_OpenLog");
      MPS_CloseLog = MPReaderLib.getFunction("MPS_CloseLog");
      MPS_EndDownload = MPReaderLib.getFunction("MPS_EndDownload");
      StartDownloadTo = MPReaderLib.getFunction("StartDownloadTo");
      SendFrame = MPReaderLib.getFunction("SendFrame");
      OpenCommunication = MPReaderLib.getFunction("OpenCommunication");
      CloseCommunication = MPReaderLib.getFunction("CloseCommunication");
      MPC_SendAPDU = MPReaderLib.getFunction("MPC_SendAPDU");
      MPS_GetVersion = MPReaderLib.getFunction("MPS_GetVersion");
      MPS_GetTickCount = MPReaderLib.getFunction("MPS_GetTickCount");
      MPC_PiccResponseTime2 = MPReaderLib.getFunction("MPC_PiccResponseTime2");
      MPC_FELICA_Polling = MPReaderLib.getFunction("MPC_FELICA_Polling");
      MPC_FELICA_Read_Without_Encryption = MPReaderLib.getFunction("MPC_FELICA_Read_Without_Encryption");
      MPC_FELICA_Write_Without_Encryption = MPReaderLib.getFunction("MPC_FELICA_Write_Without_Encryption");
      MPC_AtrReq = MPReaderLib.getFunction("MPC_AtrReq");
      MPC_ExchangeCmd = MPReaderLib.getFunction("MPC_ExchangeCmd");
      MPC_ComputeCrc = MPReaderLib.getFunction("MPC_ComputeCrc");
    }
  }
  
  /**
   * Synchronized so concurrent first calls load the library and bind the handles only once; a
   * constructor failure propagates to the caller and a later call tries again.
   */
  public static synchronized MPReaderDllWrapper getInstance(){
    if(dllWrapper == null)
      dllWrapper = new MPReaderDllWrapper();
    
    return dllWrapper;
  }
  
  /**
   * JNA converts each Java argument to its native form in order, so callers must pass the number
   * and types the native function expects; on 32-bit the argument sizes must add up to the
   * symbol's @ suffix. The native int status is returned unchanged.
   */
  public int SetDLLParameter(Object... args) {
    return SetDLLParameter.invokeInt(args);
  }
  
  /**
   * Same forwarding pattern as SetDLLParameter; this and every forwarder below except
   * MPS_GetTickCount differ only in the handle they invoke.
   */
  public int MPOS_OpenResource(Object... args) {
    return MPOS_OpenResource.invokeInt(args);
  }
  
  public int MPOS_CloseResource(Object... args) {
    return MPOS_CloseResource.invokeInt(args);
  }

  public int MPC_SelectFieldStrength(Object... args) {
    return MPC_SelectFieldStrength.invokeInt(args);
  }

  public int MPC_SelectType(Object... args) {
    return MPC_SelectType.invokeInt(args);
  }

  public int MPC_RequestA(Object... args) {
    return MPC_RequestA.invokeInt(args);
  }
  public int MPC_AnticollA(Object... args) {
    return MPC_AnticollA.invokeInt(args);
  }
  public int MPC_RequestB(Object... args) {
    return MPC_RequestB.invokeInt(args);
  }
  public int MPC_SendATTRIB(Object... args) {
    return MPC_SendATTRIB.invokeInt(args);
  }
  public int MPC_SendRATS(Object... args) {
    return MPC_SendRATS.invokeInt(args);
  }
  public int MPC_SendPPS(Object... args) {
    return MPC_SendPPS.invokeInt(args);
  }
  public int MPC_SelectDataRate(Object... args) {
    return MPC_SelectDataRate.invokeInt(args);
  }
  public int MPS_OpenLog(Object... args) {
    return MPS_OpenLog.invokeInt(args);
  }
  public int MPS_CloseLog(Object... args) {
    return MPS_CloseLog.invokeInt(args);
  }
  public int MPS_EndDownload(Object... args) {
    return MPS_EndDownload.invokeInt(args);
  }
  public int StartDownloadTo(Object... args) {
    return StartDownloadTo.invokeInt(args);
  }
  public int SendFrame(Object... args) {
    return SendFrame.invokeInt(args);
  }
  public int OpenCommunication(Object... args) {
    return OpenCommunication.invokeInt(args);
  }
  public int CloseCommunication(Object... args) {
    return CloseCommunication.invokeInt(args);
  }
  public int MPC_SendAPDU(Object... args) {
    return MPC_SendAPDU.invokeInt(args);
  }
  public int MPS_GetVersion(Object... args) {
    return MPS_GetVersion.invokeInt(args);
  }
  public long MPS_GetTickCount(Object... args) {
    return MPS_GetTickCount.invokeLong(null);
  }
  public int MPC_PiccResponseTime2(Object... args) {
    return MPC_PiccResponseTime2.invokeInt(args);
  }
  public int MPC_FELICA_Polling(Object... args) {
    return MPC_FELICA_Polling.invokeInt(args);
  }
  public int MPC_FELICA_Read_Without_Encryption(Object... args) {
    return MPC_FELICA_Read_Without_Encryption.invokeInt(args);
  }
  public int MPC_FELICA_Write_Without_Encryption(Object... args) {
    return MPC_FELICA_Write_Without_Encryption.invokeInt(args);
  }
  public int MPC_AtrReq(Object... args) {
    return MPC_AtrReq.invokeInt(args);
  }
  public int MPC_ExchangeCmd(Object... args) {
    return MPC_ExchangeCmd.invokeInt(args);
  }
  public int MPC_ComputeCrc(Object... args) {
    return MPC_ComputeCrc.invokeInt(args);
  }
}
