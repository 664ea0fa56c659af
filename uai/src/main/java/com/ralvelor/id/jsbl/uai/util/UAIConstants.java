package com.ralvelor.id.jsbl.uai.util;

/**
 * String tags for ASN1 objects. Each constraint tag is its object tag with a trailing C, for
 * example JCI and JCIC.
 */
public class UAIConstants {
	/**
	 * Tag for ASN1 JCI object
	 */
	public static final String JCI_TAG = "JCI";
	/**
	 * Tag for ASN1 CCI object
	 */
	public static final String CCI_TAG = "CCI";
	/**
	 * Tag for ASN1 Delivery Package object
	 */
	public static final String DELIVERY_PACKAGE_TAG = "DPO";
	/**
	 * Tag for ASN1 Extended Delivery Package object
	 */
	public static final String EXTENDED_DELIVERY_PACKAGE_TAG = "EDP";
	
	/**
	 * ASN1 tag for the update properties of the JCI
	 */
	public static final String JCOP_CONTROL_IMAGE_DATA_CONSTRAINS_TAG = "JCIC";
	/**
	 * ASN1 tag for the update properties of the CCI
	 */
	public static final String CUSTOMER_CONTROL_IMAGE_DATA_CONSTRAINS_TAG = "CCIC";
}
