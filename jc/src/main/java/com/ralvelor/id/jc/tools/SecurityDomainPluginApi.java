/*
 * Each public method turns plugin-level arguments into one call on the given SecurityDomain (or,
 * for key deletion, one raw command sent through it). Arrays are passed with offset 0 and their
 * own length, and optional arrays that are checked for null get length 0. The class keeps no state
 * of its own, so methods can be called in any order and any sequence of card steps is the caller's
 * job. Tracing and defaults come from JCShell and SecurityDomainPlugin statics.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.CapFile;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.SecurityDomain;

import java.io.PrintWriter;

public class SecurityDomainPluginApi extends OPAppletPluginApi {

    public void uploadInstallForLoadApi(SecurityDomain sd, CapFile capFile, byte[] hashSChannelSharedInfo,
	    boolean showDebugInformation, boolean immediateOnError, byte[] loadToken) {
	// A ciphered CAP file is refused outright when either immediateOnError or showDebugInformation
	// is set, before any hash is computed or command sent.
	if (capFile.isCipheredCap && immediateOnError)
	    throw new JCException(-3, null, "Loading debug component in CLFDB mode is disallowed.");

	if (capFile.isCipheredCap && showDebugInformation)
	    throw new JCException(-3,
		    null,
		    "Encryption over ciphered cap file is not allowed. ");

	// Precedence makes this (DAP blocks present and first DAP algorithm is 0, 1, 3, 4 or 5) or
	// showDebugInformation or ciphered; only then is a hash computed, otherwise null is passed.
	byte[] hashLoadFile = capFile.numDapBlocks > 0
		&& ((capFile.dapBlocks[0].getDAPAlgorithm() == 1)
		|| (capFile.dapBlocks[0].getDAPAlgorithm() == 0)
		|| (capFile.dapBlocks[0].getDAPAlgorithm() == 5)
		|| (capFile.dapBlocks[0].getDAPAlgorithm() == 3)
		|| (capFile.dapBlocks[0].getDAPAlgorithm() == 4))
		|| showDebugInformation || capFile.isCipheredCap ? capFile
		.getLoadFileDataHash(immediateOnError ? 32768 : 0) : null;

	// The caller-supplied hashSChannelSharedInfo and loadToken fill the slots labelled below, and
	// their lengths become 0 when null.
	sd.installForLoad(capFile.pkgId, 0, // Load File AID
		capFile.pkgId.length, //
		hashSChannelSharedInfo, 0, // Security Domain AID
		hashSChannelSharedInfo == null ? 0 : hashSChannelSharedInfo.length, //
		hashLoadFile, 0, // Load File Data Block Hash
		loadToken, 0, // Load Parameters
		loadToken == null ? 0 : loadToken.length, //
		null, 0); // Load Token
    }

    public void uploadCMDApi(SecurityDomain sd, CapFile capFile, int[] importPackages, int cardContentStatus,
	    int emMode, String cmdScript, byte[] sesKey, int sch, byte[] loadToken) {
	// With JCShell.trace on, load diagnostics go to an auto-flushing writer on the shell output;
	// otherwise null is passed and no writer is created.
	sd.load(capFile, importPackages, cardContentStatus, JCShell.trace ? new PrintWriter(JCShell
		.getOutputStream(), true) : null, emMode, cmdScript, sesKey, sch, loadToken);
    }

    public void uploadCMDApi(SecurityDomain sd, CapFile capFile, int[] importPackages, int cardContentStatus,
	    int emMode, String cmdScript, byte[] sesKey, int sch, byte[] loadToken, boolean performChunkSizeLimit) {
	sd.load(capFile, importPackages, cardContentStatus, JCShell.trace ? new PrintWriter(JCShell
		.getOutputStream(), true) : null, emMode, cmdScript, sesKey, sch, loadToken,
		performChunkSizeLimit);
    }

    /**
     * applAID and appPrivs must be non-null because their lengths are read directly; the install
     * parameters always come from SecurityDomainPlugin.defaultInstallParam.
     */
    public void installForInstallAndMakeSelectableApi(SecurityDomain sd, CapFile capFile, byte[] applAID,
	    byte[] appPrivs) {
	sd.installForInstallAndMakeSelectable(capFile.pkgId, 0, capFile.pkgId.length, applAID,
		0, applAID.length,
		appPrivs, 0,
		appPrivs.length,
		0,
		SecurityDomainPlugin.defaultInstallParam, 0, SecurityDomainPlugin.defaultInstallParam.length,
		null, 0);
    }

    public void installCMDApi(SecurityDomain sd, boolean useSecurityDomainAid, byte[] cmdToken, byte[] loadfileAid,
	    byte[] classAid, byte[] instanceAid, byte[] tlvEncParam) {
	// The flag chooses install-only versus install-and-make-selectable; cmdToken must hold at
	// least three bytes because indexes 0 to 2 are read.
	if (useSecurityDomainAid) {
	    // If byte 1 or 2 is nonzero the whole cmdToken array is forwarded; otherwise only byte 0
	    // goes, as an unsigned int, so {0x80, 0, 0} yields 128.
	    if ((cmdToken[1] != 0) || (cmdToken[2] != 0))
		sd.installForInstall(loadfileAid, 0, loadfileAid.length, classAid, 0, classAid.length, instanceAid,
			0, instanceAid == null ? 0 : instanceAid.length, cmdToken, tlvEncParam, 0,
			tlvEncParam == null ? 0 : tlvEncParam.length, null, 0);
	    else
		sd.installForInstall(loadfileAid, 0, loadfileAid.length, classAid, 0, classAid.length, instanceAid,
			0, instanceAid == null ? 0 : instanceAid.length, cmdToken[0] & 0xFF, tlvEncParam, 0,
			tlvEncParam == null ? 0 : tlvEncParam.length, null, 0, false);
	} else {
	    if ((cmdToken[1] != 0) || (cmdToken[2] != 0))
		sd.installForInstallAndMakeSelectable(loadfileAid, 0, loadfileAid.length, classAid, 0,
			classAid.length, instanceAid, 0, instanceAid == null ? 0 : instanceAid.length, cmdToken,
			tlvEncParam, 0, tlvEncParam == null ? 0 : tlvEncParam.length, null, 0);
	    else
		sd.installForInstallAndMakeSelectable(loadfileAid, 0, loadfileAid.length, classAid, 0,
			classAid.length, instanceAid, 0, instanceAid == null ? 0 : instanceAid.length,
			cmdToken[0] & 0xFF, tlvEncParam, 0, tlvEncParam == null ? 0 : tlvEncParam.length, null, 0);
	}
    }

    public void deleteCMDApi(SecurityDomain sd, boolean andRelated, boolean loadFileOnly, byte[] delInData) {
	// 0 none, 1 loadfile, 2 loadfile & related objects
	int emMode = 0;
	// andRelated wins over loadFileOnly, so both true gives mode 2, only loadFileOnly gives 1, and
	// neither gives 0.
	if (andRelated)
	    emMode = 2;
	else if (loadFileOnly)
	    emMode = 1;
	sd.deleteObject(delInData, 0, delInData.length, null, 0, 0, null, 0, 0, null, 0, 0, null, 0, emMode);
    }

    public void deleteCMDApi(SecurityDomain sd, boolean deleteRelatedObjects, boolean deleteLoadImageOnly,
	    boolean deleteKeysForKvnOnly, int deleteKvnForKeySetId, byte[] delInData) {

	// Key deletion by version cannot be combined with either object-deletion flag; such a mix
	// throws before anything is sent.
	if (deleteKeysForKvnOnly && (deleteRelatedObjects || deleteLoadImageOnly))
	    throw new JCException(-3, null, " Deleting executable load file or an "
		    + "application or related objects\n and deleting keys for associated "
		    + "key version number features are mutual exclusive. ");

	if (!deleteKeysForKvnOnly) {
	    deleteCMDApi(sd, deleteRelatedObjects, deleteLoadImageOnly, delInData);

	} else {
	    // Delete Key command
	    byte[] cmd = { (byte) 0x80, // CLA
		    (byte) 0xE4, // INS : delete command
		    (byte) 0x00, // P1
		    (byte) 0x00, // P2
		    (byte) 0x03, // Lc
		    (byte) 0xD2, // Tag
		    (byte) 0x01, // Length
		    (byte) (deleteKvnForKeySetId & 0xFF) // Value
	    };

	    // The raw command bypasses SecurityDomain's delete helpers, so its response status is
	    // passed to JCUtil.check9000 here.
	    JCUtil.check9000(sd.send(cmd, 0, cmd.length));
	}
    }

    public void extraditeCMDApi(SecurityDomain sd, boolean useSecurityDomainAid, byte[] token, byte[] sourceSDAID,
	    byte[] applicationAID) {
	// The token is forwarded only when useSecurityDomainAid is set; otherwise null goes in its
	// place.
	byte[] tokenAID = useSecurityDomainAid ? token : null;
	sd.installForExtradition(sourceSDAID, 0, sourceSDAID.length, applicationAID, 0, applicationAID.length,
		tokenAID, null, 0);
    }

    public void personalizeCMDApi(SecurityDomain sd, byte[] TLVEncDTU) {
	sd.installForPersonalization(TLVEncDTU, 0, TLVEncDTU.length);
    }

    public void instRomPkgCMDApi(SecurityDomain sd, boolean useSecurityDomainAID, byte[] instanceAID, byte[] packageId,
	    int priority) {
	// When useSecurityDomainAID is false the security domain's own AID replaces the given
	// instanceAID.
	byte[] instanceAId = useSecurityDomainAID?instanceAID:sd.getAID();
	// One TLV with tag 0x35, length 1 and the low byte of priority, so priority 300 is sent as 44.
	byte[] parameters = { (byte) 0x35, 0x01, (byte)priority } ;
	sd.installForLoad( packageId, 0, packageId.length,
		instanceAId, 0, instanceAId == null ? 0 : instanceAId.length,
		null, 0,
		parameters, 0, parameters.length, 
		null, 0);
    }

    public void registryUpdateCMDApi(SecurityDomain sd, boolean useSecurityDomainAid, byte[] TDOL_aid,
	    boolean useSecurityDomainPrivileges, byte[] TDOL_appPrivs, boolean useSecurityDomainLifeCycleState,
	    byte[] lifeCycleState, boolean useSecurityDomainImageEntry, byte[] registryupdateCMD) {
	// Each optional TLV is forwarded only when its flag is set and becomes null with length 0
	// otherwise.
	byte[] TLVEncoded_TDOL_aid = useSecurityDomainAid ? TDOL_aid : null;
	byte[] TLVEncoded_TDOL_appPrivs = useSecurityDomainPrivileges ? TDOL_appPrivs : null;
	byte[] TLVEncoded_lifeCycleState = useSecurityDomainLifeCycleState ? lifeCycleState : null;
	// Privileges are sent only in the image-entry branch, which also passes true; the other branch
	// passes null privileges and false.
	if (useSecurityDomainImageEntry)
	    sd.installForRegistryUpdate(TLVEncoded_TDOL_appPrivs, 0,
		    TLVEncoded_TDOL_appPrivs == null ? 0 : TLVEncoded_TDOL_appPrivs.length,
		    true, TLVEncoded_lifeCycleState, 0,
		    TLVEncoded_lifeCycleState == null ? 0 : TLVEncoded_lifeCycleState.length,
		    registryupdateCMD, TLVEncoded_TDOL_aid, 0,
		    TLVEncoded_TDOL_aid == null ? 0 : TLVEncoded_TDOL_aid.length,
		    null, 0);
	else
	    sd.installForRegistryUpdate(null, 0, 0, false, TLVEncoded_lifeCycleState, 0,
		    TLVEncoded_lifeCycleState == null ? 0 : TLVEncoded_lifeCycleState.length,
		    registryupdateCMD, TLVEncoded_TDOL_aid, 0,
		    TLVEncoded_TDOL_aid == null ? 0 : TLVEncoded_TDOL_aid.length,
		    null, 0);
    }


    public void makeSelectableCMDApi(SecurityDomain sd, byte[] selectAppAID, int selectLen, int privileges,
	    byte[] tlvEncoded_TDOL, int enSessionKeySize) {
	// With a null TDOL a length of 0 is passed; otherwise enSessionKeySize is used as the length
	// of tlvEncoded_TDOL.
	if (tlvEncoded_TDOL == null)
	    sd.installForMakeSelectable(selectAppAID, 0, selectLen, privileges, tlvEncoded_TDOL, 0, 0,
		    null, 0);
	else
	    sd.installForMakeSelectable(selectAppAID, 0, selectLen, privileges, tlvEncoded_TDOL, 0,
		    enSessionKeySize, null, 0);
    }

    public void installForLoadApi(SecurityDomain sd, byte[] loadFileAID, int loadLen, byte[] classFileAID,
	    byte[] hashSChannelSharedInfo, byte[] hashLoad) {
	sd.installForLoad(loadFileAID, 0, loadLen, classFileAID, 0, classFileAID == null ? 0 : classFileAID.length,
		hashSChannelSharedInfo, 0, hashLoad, 0, hashLoad == null ? 0 : hashLoad.length, null, 0, true);
    }

    public void loadApi(SecurityDomain sd, CapFile capFile, int[] importPackages, int cardContentStatus, int emMode,
	    PrintWriter capFileDiagnosticsPW) {
	// Script, session key, secure channel value and load token are left as null or 0 here, unlike
	// uploadCMDApi.
	sd.load(capFile, importPackages, cardContentStatus, capFileDiagnosticsPW, emMode, null, null, 0, null);
    }

    public void installForInstallApi(SecurityDomain sd, byte[] loadFileAID, int loadLen, byte[] appletAID, int appLen,
	    byte[] instanceAID, int aidLen, int privileges, byte[] hashSChannelSharedInfo, int blen) {
	// instanceAID must be non-null because its own length is read for the instance AID length.
	sd.installForInstall(loadFileAID, 0, // Load File AID
		loadLen,
		appletAID, 0, // Application
		appLen,
		instanceAID, 0, // Instance AID
		instanceAID.length,
		privileges, // Privileges
		hashSChannelSharedInfo, 0,
		blen,
		null,
		0,
		true);
    }

}
