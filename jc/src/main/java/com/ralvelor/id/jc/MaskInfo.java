package com.ralvelor.id.jc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Static, process-wide mask description. The public fields hold null, false or 0 until init runs,
 * and each init overwrites them.
 */
public class MaskInfo {

  static private Properties maskProps = new Properties();
  static private Properties fileProps = new Properties();

  static {
    try {
      // The built-in "mask-info" resource is read once when the class loads. If that fails, a
      // message is printed and maskProps stays empty, so a later init without a file fails with
      // "no value".
      InputStream is = MaskInfo.class.getResourceAsStream("mask-info");
      maskProps.load(is);
      is.close();
    }
    catch(Exception ex) {
      System.err.println("'com/ralvelor/id/jc/mask-info' properties not found - bad setup.");
    }
  }


  static public String version;
  static public String platform;
  static public String nickName;
  static public String releaseDate;

  static public boolean supportsFillCmd;
  static public boolean supportsPatchCmd;
  static public boolean supportsKekCmd;
  static public boolean dualAtr;

  static public int  heapStartAddr;
  static public int  magicAddr;
  static public int  fuseAddr;
  static public int  atrAddr;

  static public int  cmKey1Addr;
  static public int  cmKey2Addr;
  static public int  cmKey3Addr;
  static public int  cryptoCtxAddr;
  
  static public int  fabKeyAddr;
  static public String  fabKey;
  
  /**
   * maskspec is either a mask number or "file,number". For example, "m.props,42" loads m.props and
   * reads keys prefixed "mask42.". A missing key or a bad value throws RuntimeException, and
   * fields assigned before that keep their new values.
   */
  static public void init(String maskspec) {

    Properties props = maskProps;
    int idx = maskspec.indexOf(',');
    if (idx >= 0) {
      try {
        FileInputStream fis = new FileInputStream(maskspec.substring(0, idx));
        fileProps.clear();
        fileProps.load(fis);
        fis.close();
      }
      catch(IOException ex) {
        throw new RuntimeException("MaskInfo: cannot load file '" +
            maskspec.substring(0, idx) + "'");
      }
      props = fileProps;
      maskspec = maskspec.substring(idx+1);
    }

    MaskInfo.version        = "mask#" + maskspec;
    String maskpref         = "mask" + maskspec + ".";
    MaskInfo.platform       = getString(props, maskpref + "platform");
    MaskInfo.nickName       = getString(props, maskpref + "nickName");
    MaskInfo.releaseDate    = getString(props, maskpref + "releaseDate");

    MaskInfo.supportsFillCmd  = getBool(props, maskpref + "supportsFillCmd");
    MaskInfo.supportsPatchCmd = getBool(props, maskpref + "supportsPatchCmd");
    MaskInfo.supportsKekCmd   = getBool(props, maskpref + "supportsKekCmd");
    MaskInfo.dualAtr          = getBool(props, maskpref + "dualAtr");

    MaskInfo.heapStartAddr  = getInt(props, maskpref + "heapStartAddr");
    MaskInfo.magicAddr      = getInt(props, maskpref + "magicAddr");
    MaskInfo.fuseAddr       = getInt(props, maskpref + "fuseAddr");
    MaskInfo.atrAddr        = getInt(props, maskpref + "atrAddr");

    MaskInfo.cmKey1Addr     = getInt(props, maskpref + "cmKey1Addr");
    MaskInfo.cmKey2Addr     = getInt(props, maskpref + "cmKey2Addr");
    MaskInfo.cmKey3Addr     = getInt(props, maskpref + "cmKey3Addr");
    MaskInfo.cryptoCtxAddr  = getInt(props, maskpref + "cryptoCtxAddr");
    
    MaskInfo.fabKeyAddr    = getInt(props, maskpref + "fabKeyAddr");
    MaskInfo.fabKey    = getString(props, maskpref + "fabKey");
  }


  static String getString(Properties props, String key) {

    String s = props.getProperty(key);
    if (s == null) throw new RuntimeException("MaskInfo: no value for " + key);
    return s;
  }

  static int getInt(Properties props, String key) {

    String s = props.getProperty(key);
    if (s == null) throw new RuntimeException("MaskInfo: no value for " + key);
    try {
      // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal.
      return Integer.decode(s).intValue();
    }
    catch (NumberFormatException ex) {
      throw new RuntimeException("MaskInfo: bad value for " + key);
    }
  }

  static boolean getBool(Properties props, String key) {

    String s = props.getProperty(key);
    if (s == null) throw new RuntimeException("MaskInfo: no value for " + key);
    // Only "true" or "false", in any letter case, are accepted.
    if (s.toLowerCase().equals("true")) return true;
    if (s.toLowerCase().equals("false")) return false;
    throw new RuntimeException("MaskInfo: bad value for " + key);
  }
}
