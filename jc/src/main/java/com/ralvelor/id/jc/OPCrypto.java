package com.ralvelor.id.jc;

/**
 * Access to session keys and their modes.
 */
public class OPCrypto extends OPApplet {
  
  public OPCrypto(JCApplet appiclet) {
    super(appiclet);
  }


  /**
   * Session keys accessor.
   * 
   * @param which Session key selector (one of the members of the constant set
   *        <code>SessionKeyIndex</code>).
   * @see  OPCrypto.SessionKeyIndex
   * @return The given key as a byte array.
   */
  public byte[] getSessionKey(int which) {

    // Selectors follow SessionKeyIndex. Any other value gives an empty array, not null.
    switch(which) {
      case 0:  return K_m;
      case 1:  return K_ea;
      case 2:  return K_rm;
      case 3:  return K_dek;
    }
    return new byte[0];
  }


  /**
   * Session key mode accessor (as an <em>OpenCard</em> string).
   * 
   * @param which Session key selector (one of the members of the constant set
   *        <code>SessionKeyIndex</code>).
   * @see  OPCrypto.SessionKeyIndex
   * @return The given key mode as an <em>OpenCard</em> string.
   */
  public String getSessionKeyMode(int which) {

    OPKey[] keys = getKeys();
    int type;

    // With a single key, "DES/ECB" is returned for every selector, even an invalid one. Otherwise
    // MASTER and RM use keys[1], EA uses keys[0] and DEK uses keys[2].
    if (keys.length == 1) return "DES/ECB";

    switch(which) {
      case 0:  type = keys[1].getKeyType(); break;
      case 1:  type = keys[0].getKeyType(); break;
      case 2:  type = keys[1].getKeyType(); break;
      case 3:  type = keys[2].getKeyType(); break;
      default: return "";
    }

    switch(type) {
      case 0x80: return "DES";
      case 0x81: return "DES/ECB";
      case 0x82: return "DES/CBC";
      case 0x88: return "AES";
      default  : return "";
    }
  }


  /**
   * Session key identifers.
   */
  public class SessionKeyIndex {
    public static final int MASTER = 0;
    public static final int EA     = 1;
    public static final int RM     = 2;
    public static final int DEK    = 3;
  }
}
