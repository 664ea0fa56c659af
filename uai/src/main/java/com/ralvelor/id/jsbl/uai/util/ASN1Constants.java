/*
 * Groups shared constants: OS identifier byte values, integer positions for the parts of the image
 * binary, JCI, delivery package, extended delivery package and CCI structures, and enums for
 * update script types, OS states and update control data headers. Since this is an interface,
 * every field is implicitly public, static and final and every nested enum is static, so any class
 * that implements or references it reads the same values. OSID_STATES links the EOSIDState names
 * to the matching OSID constants.
 */
package com.ralvelor.id.jsbl.uai.util;

import java.util.HashMap;
import java.util.Map;

public interface ASN1Constants {
  public static final int OSID_JCOP_ACTIVE = 0x5A;
  public static final int OSID_UOS1_ACTIVE = 0x01;
  public static final int OSID_UOS2_ACTIVE = 0x02;

  public static final int DER_POS_IMAGE_BINARY_TYPE = 0;
  public static final int DER_POS_IMAGE_BINARY_DETAILS = 1;
  public static final int DER_POS_IMAGE_BINARY_INDEX = 2;
  public static final int DER_POS_IMAGE_BINARY_APDUS = 3;
  public static final int DER_VAL_IMAGE_BINARY_TYPE_IMAGE = 1;

  public static final int DER_POS_JCI_DATA = 0;
  public static final int DER_POS_JCI_SIGNATURE = 1;
  public static final int DER_POS_JCI_DATA_TAG = 0;
  public static final int DER_POS_JCI_DATA_VERSION = 1;
  public static final int DER_POS_JCI_DATA_UPDATE_CONTROL_DATA = 2;
  public static final int DER_POS_JCI_DATA_CONSTRAINS = 3;

  public static final int DER_POS_DELIVERY_PACKAGE_TAG = 0;
  public static final int DER_POS_DELIVERY_PACKAGE_VERSION = 1;
  public static final int DER_POS_DELIVERY_PACKAGE_JCI = 2;
  public static final int DER_POS_DELIVERY_PACKAGE_UPDATE_SCRIPTS = 3;

  public static final int DER_POS_EXTENDED_DELIVERY_PACKAGE_EXTENDED_DELIVERY_PACKAGE_DATA = 0;
  public static final int DER_POS_EXTENDED_DELIVERY_PACKAGE_SIGNATURE = 1;
  public static final int DER_POS_EXTENDED_DELIVERY_PACKAGE_DATA_TAG = 0;
  public static final int DER_POS_EXTENDED_DELIVERY_PACKAGE_DATA_VERSION = 1;
  public static final int DER_POS_EXTENDED_DELIVERY_PACKAGE_DATA_DELIVERY_PACKAGE = 2;
  public static final int DER_POS_EXTENDED_DELIVERY_PACKAGE_DATA_CCI = 3;

  public static final int DER_POS_CCI_DATA = 0;
  public static final int DER_POS_CCI_SIGNATURE = 1;
  public static final int DER_POS_CCI_DATA_TAG = 0;
  public static final int DER_POS_CCI_DATA_VERSION = 1;
  public static final int DER_POS_CCI_DATA_JCI_HASH = 2;
  public static final int DER_POS_CCI_DATA_CONSTRAINS = 3;

  /**
   * Each constant pairs a lowercase file type label, returned by getFileType, with an integer
   * returned by getDerEnumValue; IMAGE and IGNORE both carry 1.
   */
  enum EUpdateScriptType {
    PREFLIGHT("preflight", 0),
    IMAGE ("image", 1),
    POSTFLIGHT("postflight", 2),
    IGNORE("ignore", 1)
    ; 

    private final String fileType;
    private final int derEnumValue;

    private EUpdateScriptType(String type, int derEnumValue) {
      this.fileType = type;
      this.derEnumValue = derEnumValue;
    }

    public String getFileType() {
      return fileType;
    }

    public int getDerEnumValue() {
      return derEnumValue;
    }
  };

  enum EOSIDState {JCOP, UOS1, UOS2}
  enum EUpdateControlDataHeader {OSID, RSN, CSN, FSN, Action, Hash};

  /**
   * Keys come from the enum's default toString, which is the constant name, so "UOS1" maps to 0x01
   * and "JCOP" to 0x5A. The field reference is final, but the HashMap itself can be changed by any
   * code that can see it. The anonymous subclass fills the map in its initializer and declares
   * serialVersionUID because HashMap is Serializable.
   */
  Map<String, Integer> OSID_STATES = new HashMap<String, Integer>() {
    private static final long serialVersionUID = 1L;

    {
      put(EOSIDState.JCOP.toString(), OSID_JCOP_ACTIVE);
      put(EOSIDState.UOS1.toString(), OSID_UOS1_ACTIVE);
      put(EOSIDState.UOS2.toString(), OSID_UOS2_ACTIVE);
    }
  };};
