package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.CapFile;
import com.ralvelor.id.jc.CardManager;
import com.ralvelor.id.jc.DeleteToken;
import com.ralvelor.id.jc.ExtraditeToken;
import com.ralvelor.id.jc.InstallToken;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.LoadToken;
import com.ralvelor.id.jc.OPApplet;
import com.ralvelor.id.jc.OPKey;
import com.ralvelor.id.jc.RegistryupdateToken;
import com.ralvelor.id.jc.SecurityDomain;

import java.io.PrintWriter;

/**
 * Default implementation for a GlobalPlatform Card Manager.
 * @see SecurityDomainPluginApi
 */
public class GpCommandBuilder extends SecurityDomainPluginApi
{
	/**
	 * Builds the extradite APDU for the individual token.
	 * @param sd the security domain
	 * @param cap the CapFile to load
	 * @param extraditeTokenNumber the number of the extradite token
	 * @return the extradite command
	 * @see SecurityDomain#installForExtradition(byte[], int, int, byte[], int, int, byte[], byte[], int)
	 */
	public byte[] buildExtraditeCommand (SecurityDomain sd, CapFile cap, int extraditeTokenNumber)
	{
		ExtraditeToken token;

		// The entry at this index must be an ExtraditeToken, or the cast throws
		// ClassCastException.
		token = (ExtraditeToken) cap.installTokens [extraditeTokenNumber];
		// Both AIDs must be non-null here, because their lengths are read without the null checks
		// the other builders use.
		return sd.installForExtradition (token.getSdAID (), 0, token.getSdAID ().length, token.getAppAID (), 0, token.getAppAID ().length, null, token.getSignature (), 0);
	}

	/**
	 * Describe the extradite auth receipt in human-readable form.
	 *
	 * @param sd          the security domain
	 * @param verify      whether to verify the receipt
	 * @param receiptData the receipt to verify
	 * @return A message, e.g.: NOTE: Couldn't get the extradite receipt in response. The extradite receipt has not been verified!
	 * @see SecurityDomain#getKey(int, int)
	 * @see SecurityDomain#verifyReceipt(byte[], int, int, OPKey)
	 */
	public String describeExtraditeReceipt (SecurityDomain sd, boolean verify, byte [] receiptData)
	{
		OPKey receiptKey;
		String receiptVerifyMessage = null;
		// With verify false and no receipt, this method returns null.
		if ((receiptData == null) && verify)
			receiptVerifyMessage = "Note: Couldn't get extradite receipt in response. The extradite receipt has not been verified !";
		if (receiptData != null)
			if (verify)
			{
				// an explicitly configured verification key takes precedence over the domain's key
				try
				{
					receiptKey = ((OPApplet.DESKEY_RECEIPT_VERIFY != null) ? OPApplet.DESKEY_RECEIPT_VERIFY : sd.getKey (113, 1));
				}
				catch (JCException je)
				{
					// A missing key yields a note instead of failing the whole command.
					return "(Note: The extradite receipt has not been verified ! (Receipt generation key not found))";
				}
				// The valid message depends only on verifyReceipt returning normally; anything it
				// throws propagates to the caller.
				SecurityDomain.verifyReceipt (receiptData, 0, receiptData.length, receiptKey);
				return "(Note: The extradite receipt is valid)";
			}
			else
				return "(Note: The extradite receipt has not been verified ! (use -v option))";
		return receiptVerifyMessage;
	}

	/**
	 * Builds the RegistryUpdate command for the individual RegistryUpdate token.
	 *
	 * @param sd                     the Security Domain
	 * @param cap                    the CapFile to load for regUpd.
	 * @param regUpdTokenNumber      the number of the regUpd token
	 * @return the registry update command
	 * @see SecurityDomain#installForRegistryUpdate(byte[], int, int, boolean, byte[], int, int, byte[], byte[], int, int, byte[], int)
	 */
	public byte[] buildRegistryUpdateCommand (SecurityDomain sd, CapFile cap, int regUpdTokenNumber)
	{
		// Registry update tokens are read from installTokens, so the entry must be a
		// RegistryupdateToken.
		RegistryupdateToken token = (RegistryupdateToken) cap.installTokens [regUpdTokenNumber];

		// leaveScpUntouched is true exactly when an SD AID is present. The registry update params
		// must be non-null, because their length is read unguarded.
		return sd.installForRegistryUpdate (
				token.getSdAID (),    //byte[] cmgrAid
				0,    //int cmgrAidOffset
				((token.getSdAID () != null) ? token.getSdAID ().length : 0),    //int cmgrAidLen
				((token.getSdAID () != null) && true),    //boolean leaveScpUntouched
				token.getAppAID (),    //byte[] appAid
				0,    //int appAidOffset
				((token.getAppAID () != null) ? token.getAppAID ().length : 0),    //int appAidLen
				token.getPrivs (),    //byte[] priveleges
				token.getRegistryUpdateParams (),    //byte[] params
				0,    //int paramsOffset
				token.getRegistryUpdateParams ().length,    //int paramsLen
				token.getSignature (),    //byte[] signature
				0);    //int tokenOffset
	}

	/**
	 * Describe the REGUPD auth receipt in human-readable form.
	 *
	 * @param sd             the security domain
	 * @param verify         whether to verify the receipt
	 * @param receiptData    the receipt to verify
	 * @param isVoidResponse whether a missing receipt is to be reported
	 * @return A message, e.g.: Note: Couldn't get Registry Update receipt in response. The Registry Update receipt has not been verified !
	 * @see SecurityDomain#getKey(int, int)
	 * @see SecurityDomain#verifyReceipt(byte[], int, int, OPKey)
	 */
	public String describeRegistryUpdateReceipt (SecurityDomain sd, boolean verify, byte [] receiptData, boolean isVoidResponse)
	{
		OPKey receiptKey;
		String receiptVerifyMessage = null;
		// Unlike the other describe methods, a missing receipt is reported according to
		// isVoidResponse, not verify.
		if ((receiptData == null) && isVoidResponse)
			receiptVerifyMessage = "Note: Couldn't get Registry Update receipt in response. The Registry Update receipt has not been verified !";
		if (receiptData != null)
			if (verify)
			{
				// an explicitly configured verification key takes precedence over the domain's key
				try
				{
					receiptKey = ((OPApplet.DESKEY_RECEIPT_VERIFY != null) ? OPApplet.DESKEY_RECEIPT_VERIFY : sd.getKey (113, 1));
				}
				catch (JCException je)
				{
					return "(Note: The Registry Update receipt has not been verified ! (Receipt generation key not found))";
				}
				// As with the other receipts, success means verifyReceipt returned without
				// throwing.
				SecurityDomain.verifyReceipt (receiptData, 0, receiptData.length, receiptKey);
				return "(Note: The Registry Update receipt is valid)";
			}
			else
				return "(Note: The Registry Update receipt has not been verified ! (use -v option))";
		return receiptVerifyMessage;
	}

	/**
	 * Builds the Delete command for the individual Delete token.
	 * @param sd the security domain
	 * @param cap the CapFile
	 * @param deleteTokenNumber the number of the delete token
	 * @return the delete command
	 * @see SecurityDomain#deleteObject(byte[], int, int, byte[], int, int, byte[], int, int, byte[], int, int, byte[], int, int)
	 */
	public byte[] buildDeleteCommand (SecurityDomain sd, CapFile cap, int deleteTokenNumber)
	{
		DeleteToken token;

		token = cap.deleteTokens [deleteTokenNumber];
		// Each null field is passed with length 0 instead of being dereferenced.
		return sd.deleteObject (token.getPkgAID (), 0, ((token.getPkgAID () == null) ? 0 : token.getPkgAID ().length), token.getSecurityDomainId (), 0, ((token.getSecurityDomainId () == null) ? 0 : token.getSecurityDomainId ().length), token.getSecurityDomainImgNo (), 0, ((token.getSecurityDomainImgNo () == null) ? 0 : token.getSecurityDomainImgNo ().length), token.getTokenId (), 0, ((token.getTokenId () == null) ? 0 : token.getTokenId ().length), token.getSignature (), 0, 1);
	}

	/**
	 * Describe the Delete auth receipt in human-readable form.
	 *
	 * @param sd          the security domain
	 * @param verify      whether to verify the receipt
	 * @param receiptData the receipt to verify
	 * @return A message, e.g.: NOTE: Couldn't get the delete receipt in response. The delete receipt has not been verified!
	 * @see SecurityDomain#getKey(int, int)
	 * @see SecurityDomain#verifyReceipt(byte[], int, int, OPKey)
	 */
	public String describeDeleteReceipt (SecurityDomain sd, boolean verify, byte [] receiptData)
	{
		OPKey receiptKey;
		String receiptVerifyMessage = null;
		// With verify false and no receipt, this method returns null.
		if ((receiptData == null) && verify)
			receiptVerifyMessage = "Note: Couldn't get delete receipt in response. The delete receipt has not been verified !";
		if (receiptData != null)
			if (verify)
			{
				// an explicitly configured verification key takes precedence over the domain's key
				try
				{
					receiptKey = ((OPApplet.DESKEY_RECEIPT_VERIFY != null) ? OPApplet.DESKEY_RECEIPT_VERIFY : sd.getKey (113, 1));
				}
				catch (JCException je)
				{
					return "(Note: The delete receipt has not been verified ! (Receipt generation key not found))";
				}
				SecurityDomain.verifyReceipt (receiptData, 0, receiptData.length, receiptKey);
				return "(Note: The delete receipt is valid)";
			}
			else
				return "(Note: The delete receipt has not been verified ! (use -v option))";
		return receiptVerifyMessage;
	}

	/**
	 * Sends the load commands for a specific CAP file, and optionally debugging and block size values.
	 *
	 * @param cap               capFile The CapFile to load.
	 * @param sd                the CardManager to which to send the load commands
	 * @param tokenNumber       token number to load.
	 * @param EMV               selects load flag 2 instead of 1
	 * @param debug             set debug flag. If it is {@code true}, the resulting load commands will include debugging information.
	 * @param setCmdMaxLen      whether or not to set custom command length.
	 * @param blockSize         the block size to use if {@code setCmdMaxLen} is set
	 * @param blockNumsToLoad00 block numbers passed on to the load
	 * @return the result of the load
	 * @see SecurityDomain#installForLoad(byte[], int, int, byte[], int, int, byte[], int, byte[], int, int, byte[], int)
	 */
	public byte[] buildLoadCommand (CapFile cap, SecurityDomain sd, int tokenNumber, boolean EMV, boolean debug, boolean setCmdMaxLen, String blockSize, int [] blockNumsToLoad00)
	{
		LoadToken token;
		int flags, blockSize_int, defaultBlockSize = 240;
		boolean loadtrace;

		token = cap.loadTokens [tokenNumber];

		// The install-for-load command goes out before the load blocks, and its response is
		// discarded. The package AID must be non-null, while a null SD AID or null load params are
		// sent with length 0.
		sd.installForLoad (token.getPkgAID (), 0, token.getPkgAID ().length, token.getSDAID (), 0, ((token.getSDAID () == null) ? 0 : token.getSDAID ().length), token.getSHA (), 0, token.getLoadParams (), 0, ((token.getLoadParams () == null) ? 0 : token.getLoadParams ().length), token.getSignature (), 0);

		// compute load flags according to debug and EMV

		flags = (EMV ? 2 : 1) | (debug ? 4 : 0x00);

		// An explicit block size must parse as a decimal int; null or non-numeric text throws
		// NumberFormatException.
		blockSize_int = ((setCmdMaxLen) ? Integer.parseInt (blockSize) : defaultBlockSize);

		// without an explicit length, a card manager's maximum block length is used
		if (!setCmdMaxLen)
			try
			{
				if (sd instanceof CardManager)
				{
					// If this throws, the catch below keeps 240; a security domain that is not a
					// CardManager also keeps 240.
					blockSize_int = ((CardManager) sd).getMaxBlockLen ();
				}
			}
			catch (Exception e)
			{
			}

		// When tracing, load output goes to a new autoflushing writer on the shell output stream;
		// otherwise no trace writer is passed.
		loadtrace = JCShell.trace;
		return sd.load (cap, blockNumsToLoad00, flags, (loadtrace ? new PrintWriter (JCShell.getOutputStream (), true) : null), blockSize_int, null, null, 0, null);
	}

	/**
	 * Describe the load receipt in human-readable form.
	 *
	 * @param receiptData the receipt to verify
	 * @param verify      whether to verify the receipt
	 * @param sd          the security domain
	 * @return The load receipt has not been verified ! (without the use of -v)
	 */
	public String describeLoadReceipt (byte [] receiptData, boolean verify, SecurityDomain sd)
	{
		OPKey receiptKey;

		String receiptVerifyMessage = null;
		// Returns null when no receipt arrived and verify is false.
		if ((receiptData == null) && verify)
			receiptVerifyMessage = "(Note: Couldn't get load receipt in response. The load receipt has not been verified !)";

		if (receiptData != null)
			if (verify)
			{
				try
				{
					receiptKey = ((OPApplet.DESKEY_RECEIPT_VERIFY != null) ? OPApplet.DESKEY_RECEIPT_VERIFY : sd.getKey (113, 1));
				}
				catch (JCException je)
				{
					return "(Note: The load receipt has not been verified ! (Receipt generation key not found))";
				}
				SecurityDomain.verifyReceipt (receiptData, 0, receiptData.length, receiptKey);
				return "(Note: The load receipt is valid)";
			}
			else
				return "(Note: The load receipt has not been verified ! (use -v option))";
		return receiptVerifyMessage;
	}

	/**
	 * Builds the install command for a specified token number in the CAP file.
	 * @param cap the CapFile
	 * @param installTokenNum the token number for the desired applet
	 * @param noInstAID for EMV, in case of INSTALL not INSTALL&SELECT
	 * @param sd the security domain
	 * @return the install command
	 * @see SecurityDomain#installForInstallAndMakeSelectable(byte[], int, int, byte[], int, int, byte[], int, int, byte[], byte[], int, int, byte[], int)
	 */
	public byte[] buildInstallCommand (CapFile cap, int installTokenNum, boolean noInstAID, SecurityDomain sd)
	{
		InstallToken iToken;
		LoadToken lToken;

		// installTokens is indexed directly; an out-of-range number throws
		// ArrayIndexOutOfBoundsException.
		iToken = cap.installTokens [installTokenNum];
		lToken = null;
		// This branch sends INSTALL without make-selectable. It needs non-null package and applet
		// AIDs, whereas the other branch maps null AIDs to length 0.
		if (noInstAID)
			return sd.installForInstall (iToken.getPkgAID (), 0, iToken.getPkgAID ().length, iToken.getAppAID (), 0, iToken.getAppAID ().length, iToken.getInstAID (), 0, ((iToken.getInstAID () == null) ? 0 : iToken.getInstAID ().length), iToken.getPrivs (), iToken.getInstParams (), 0, ((iToken.getInstParams () == null) ? 0 : iToken.getInstParams ().length), iToken.getSignature (), 0);    //EMV

		return sd.installForInstallAndMakeSelectable (iToken.getPkgAID (), 0, ((iToken.getPkgAID () == null) ? 0 : iToken.getPkgAID ().length), iToken.getAppAID (), 0, ((iToken.getAppAID () == null) ? 0 : iToken.getAppAID ().length), iToken.getInstAID (), 0, ((iToken.getInstAID () == null) ? 0 : iToken.getInstAID ().length), iToken.getPrivs (), iToken.getInstParams (), 0, ((iToken.getInstParams () == null) ? 0 : iToken.getInstParams ().length), iToken.getSignature (), 0);
	}

	/**
	 * Describe the INSTALL auth receipt in human-readable form.
	 *
	 * @param receiptData the receipt to verify
	 * @param verify      whether to verify the receipt
	 * @param sd          the security domain
	 * @return The INSTALL AUTH receipt has not been verified ! (without the use of -v)
	 */
	public String describeInstallReceipt (byte [] receiptData, boolean verify, SecurityDomain sd)
	{
		OPKey receiptKey;

		String receiptVerifyMessage = null;

		// Returns null when no receipt arrived and verify is false.
		if ((receiptData == null) && verify)
			receiptVerifyMessage = "(Note: Couldn't get Install receipt in response. The install receipt has not been verified !)";

		if (receiptData != null)
			if (verify)
			{
				try
				{
					receiptKey = ((OPApplet.DESKEY_RECEIPT_VERIFY != null) ? OPApplet.DESKEY_RECEIPT_VERIFY : sd.getKey (113, 1));
				}
				catch (JCException je)
				{
					return "(Note: The install receipt has not been verified ! (Receipt generation key not found))";
				}
				// Success means verifyReceipt returned normally.
				SecurityDomain.verifyReceipt (receiptData, 0, receiptData.length, receiptKey);
				return "(Note: The install receipt is valid)";
			}
			else
				return "(Note: The install receipt has not been verified ! (use -v option))";
		return receiptVerifyMessage;
	}
}
