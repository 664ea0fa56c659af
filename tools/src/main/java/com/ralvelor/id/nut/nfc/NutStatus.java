package com.ralvelor.id.nut.nfc;

/**
 * Status words of the NUT library. NutPlugin implements it but reads no constant from it; the codes
 * it knows are decoded in NutPlugin.getNutErrorMsg.
 */
public interface NutStatus {
}
