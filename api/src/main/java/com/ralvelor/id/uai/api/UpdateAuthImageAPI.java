package com.ralvelor.id.uai.api;

import com.ralvelor.id.jsbl.uai.api.objects.CustomerControlImage;
import com.ralvelor.id.jsbl.uai.api.objects.DeliveryPackage;
import com.ralvelor.id.jsbl.uai.api.objects.ExtendedDeliveryPackage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//Auth image update API
public class UpdateAuthImageAPI {
	/**
	 * These escape codes colour text only on terminals that interpret ANSI sequences.
	 */
	static String ANSI_RESET = "\u001B[0m";
	static String ANSI_BLACK = "\u001B[30m";
	static String ANSI_RED = "\u001B[31m";
	static String ANSI_GREEN = "\u001B[32m";
	static String ANSI_YELLOW = "\u001B[33m";
	static String ANSI_BLUE = "\u001B[34m";
	static String ANSI_LBLUE = "\u001B[1;34m";//This partircles colour is Light BLUE
	static String ANSI_PURPLE = "\u001B[35m";
	static String ANSI_CYAN = "\u001B[36m";
	static String ANSI_LCYAN = "\u001B[1;36m";//This partircles colour is Light CYAN
	static String ANSI_WHITE = "\u001B[37m";

	
	/**
	 * @param jobPackagePath     path of the job package, used first if not null
	 * @param plainAuthImagePath path of the plain Auth Image
	 * @param actionScriptIndex  index of the update script
	 * @return List of Apdus for Apply Update Action, empty on error
	 */
	public static List<String> getApplyUpdateScriptActionApdu(final String jobPackagePath, final String plainAuthImagePath,
			final int actionScriptIndex) {
		// Stays empty when both paths are null or when reading the package throws.
		List<String> updateCommandList = new ArrayList<String>();
		DeliveryPackage deliveryPackage = null;
		try {
			// Delivery Package from job package
			if (null != jobPackagePath) {
				File jobPackage = new File(jobPackagePath);
				ExtendedDeliveryPackage extendeDeliveryPakage = new ExtendedDeliveryPackage(jobPackage);
				deliveryPackage = extendeDeliveryPakage.getDeliveryPackage();

			} else if (null != plainAuthImagePath) {
				File plainAuthImage = new File(plainAuthImagePath);
				deliveryPackage = new DeliveryPackage(plainAuthImage);

			}
			if (null != deliveryPackage) {
				// get the Apdus of the selected Update script
				updateCommandList = deliveryPackage.getUpdateScripts().getUpdateScript(actionScriptIndex).getApdus();
			}
		} catch (Exception ex) {
		}
		return updateCommandList;
	}

	/**
	 * @param plainAthImagePath             path of the plain Auth Image, used first if not null
	 * @param jobPackagePath                path of the job package
	 * @param matchCriteria_RestrictedVers  hex string
	 * @param matchCriteria_Patch_Level     hex string
	 * @param matchCriteria_Sw_Vers         hex string
	 * @param matchCriteria_HwVers          hex string
	 * @return matching Action index (-1 on error) and the same index as byte
	 */
	public static int[] getNextMatchingActionIndex(final String plainAthImagePath, final String jobPackagePath,	final String matchCriteria_RestrictedVers, final String matchCriteria_Patch_Level,
			final String matchCriteria_Sw_Vers, final String matchCriteria_HwVers) {
		// index[0] holds the int index and index[1] the same index after narrowing to a byte.
		int[] index = new int[2];
		int int_delIndex = -1;
		byte byte_delIndex = (byte) 0x00;
		try {
			DeliveryPackage deliveryPackage = null;
			// Unlike the other readers, this one tries the plain Auth Image first and the job
			// package only when that path is null.
			if (null != plainAthImagePath) {
				File plainAuthImage = new File(plainAthImagePath);
				deliveryPackage = new DeliveryPackage(plainAuthImage);
			} else if (null != jobPackagePath) {
				File jobPackage = new File(jobPackagePath);
				ExtendedDeliveryPackage dExtendedDeliveryPackage = new ExtendedDeliveryPackage(jobPackage);
				deliveryPackage = dExtendedDeliveryPackage.getDeliveryPackage();
			}
			// When both paths are null, index[0] is -1 and index[1] is 0.
			if (null != deliveryPackage) {
				// find the Action matching the criteria
				int_delIndex = deliveryPackage.getMatchingAction(Integer.parseInt(matchCriteria_RestrictedVers, 16),
						Integer.parseInt(matchCriteria_Patch_Level, 16), Integer.parseInt(matchCriteria_Sw_Vers, 16),
						Integer.parseInt(matchCriteria_HwVers, 16));
				// The byte copy keeps only the low 8 bits, so an index of 200 reads back as -56 in
				// index[1], while -1 stays -1.
				byte_delIndex = (byte) int_delIndex;
			}
		} catch (Exception ex) {
			// If the failure comes before the byte copy, index[1] stays 0 even though index[0] is
			// -1.
			int_delIndex = -1;
		}
		index[0] = int_delIndex;
		index[1] = byte_delIndex;
		return index;
	}

	/**
	 * @param jobPackagePath     path of the job package, used first if not null
	 * @param plainAuthImagePath path of the plain Auth Image
	 * @return customer control image(CCI) apdu list
	 */
	public static List<String> readCCIApdu(final String jobPackagePath, final String plainAuthImagePath) {
		// Stays empty when both paths are null or when building the CCI throws.
		List<String> CC_Apdu_list = new ArrayList<String>();
		CustomerControlImage cci = null;
		try {
			// CCI from Delivery Package
			if (null != jobPackagePath) {
				File updateDeliveryPackageFile = new File(jobPackagePath);
				ExtendedDeliveryPackage deliveryPackage = new ExtendedDeliveryPackage(updateDeliveryPackageFile);
				cci = deliveryPackage.getCustomerControlImage();
				// CCI from Auth Image
			} else if (null != plainAuthImagePath) {
				File dImportedFile = new File(plainAuthImagePath);
				cci = new CustomerControlImage(dImportedFile);
			}
			if (null != cci) {
				CC_Apdu_list = cci.toApdu();
			}
		} catch (Exception ex) {
		}
		return CC_Apdu_list;
	}

	/**
	 * @param jackagePackagePath path of the job package, used first if not null
	 * @param plainAuthImagePath path of the plain Auth Image
	 * @return jci apdu list
	 */
	public static List<String> readJCIApdu(final String jackagePackagePath, final String plainAuthImagePath) {
		List<String> JC_Apdu_list = new ArrayList<String>();
		DeliveryPackage deliveryPackage = null;
		try {

			// JCI from Delivery Package
			if (null != jackagePackagePath) {
				File updateDeliveryPackageFile = new File(jackagePackagePath);
				ExtendedDeliveryPackage extendedPackage = new ExtendedDeliveryPackage(updateDeliveryPackageFile);
				deliveryPackage = extendedPackage.getDeliveryPackage();
			} else if (null != plainAuthImagePath) {
				// JCI from Auth Image
				File authImage = new File(plainAuthImagePath);
				deliveryPackage = new DeliveryPackage(authImage);
			}
			if (null != deliveryPackage) {
				JC_Apdu_list = deliveryPackage.getJCOPControlImage().toApdu();
			}
		} catch (Exception ex) {
		}
		return JC_Apdu_list;
	}
	
	/**
	 * Display the Message
	 * @param message
	 */
	public static void display(String[] message) {
		// Only a one-element array is printed; an empty or longer array is ignored.
		if(message.length != 1) {
			return;
		}
		// The time prefix is hours, minutes, seconds and milliseconds joined by dots, then "---".
		System.out.println(ANSI_WHITE + new SimpleDateFormat("HH.mm.ss.SSS---").format(new Date()) + " | [ " + ANSI_YELLOW + "INFO" + ANSI_RESET + " ]" + ANSI_CYAN + message[0] + ANSI_RESET);
		// Flushing makes the line appear at once, even when output is buffered.
		System.out.flush();
	}

}
