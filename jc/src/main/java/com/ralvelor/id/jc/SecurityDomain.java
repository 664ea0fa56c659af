package com.ralvelor.id.jc;

import com.ralvelor.crypto.AESCrypto;
import com.ralvelor.crypto.DesCrypto;
import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.tools.CryptoHelper;
import com.ralvelor.id.jc.tools.JCShell;

import java.io.PrintWriter;

/**
 * Class for access to the Security Domain. It provides the install, load
 * and delete commands used to put applets on the card and remove them.
 */
public class SecurityDomain extends OPApplet {

    // P1 options of the INSTALL command
    static final int PERSONALIZATION_OPT = 0x20;
    static final int EXTRADITION_OPT = 0x10;
    static final int LOAD_OPT = 0x02;
    static final int INSTALL_OPT = 0x04;
    /**
     * INSTALL_OPT 0x04 plus MAKE_SELECTABLE_OPT 0x08.
     */
    static final int INSTALL_AND_MAKE_SELECTABLE_OPT = 0x0C;
    static final int MAKE_SELECTABLE_OPT = 0x08;
    static final int REGISTRY_UPDATE_OPT = 0x40;
    /**
     * REGISTRY_UPDATE_OPT 0x40 plus EXTRADITION_OPT 0x10.
     */
    static final int REGISTRY_UPDATE_EXTRADITION_OPT = 0x50;
    /**
     * LOAD_OPT 0x02, INSTALL_OPT 0x04 and MAKE_SELECTABLE_OPT 0x08 together.
     */
    static final int LOAD_INSTALL_AND_MAKE_SELECTABLE_OPT = 0x0E;
    
    /** Usage flag to indicate deletion of unique package (ELF) or application (applet) objects only. */ 
    public static final int DELETE_UNIQUE_OBJECT  = 0;
    /** Usage flag to indicate deletion of an object and its related objects. */
    public static final int DELETE_RELATED_OBJECT = 1;
    /** Usage flag to indicate cumulative deletion of an object. */
    public static final int CUMULATIVE_DELETE     = 2;
    /** Load option to load all components. */
    public static final int LOAD_ALL              = 1;
    /** Load option to load the CAP file component wise. */
    public static final int LOAD_COMP             = 2;
    /** Load option to split load units on random boundaries. */
    public static final int LOAD_RND              = 4;
    /** Load option to load Debug components. */
    public static final int LOAD_DEBUG            = 8;

    /**
     * Holds the length prefixed ELF and Security Domain AIDs from the last Install [for load].
     * load combines them with its final response and then sets this back to null.
     */
    byte[] info = null;
    /** Load state stored by formatAPDUForLoad(). */
    static private int blockLen, blockNo, p1, mode, beg, end, maxLoadBlockLen; 

    /**
     *  Install [for load] command. It sets up the installation data structures of the
     *  Security Domain; the CAP file is then sent with further load APDUs. <br/>
     *  The method only returns after successful execution or throws a {@link JCException}
     *  in case of an error.
     * @param pkgAid - the ELF's AID data
     * @param appletAid - the Security Domain AID data
     * @param additionalParams - additional parameter data
     * @param installParams - install parameter data
     * @param tokenData - token data
     */
    public void installForLoad(byte[] pkgAid, int pkgAidOff, int pkgAidLen, byte[] appletAid,
                               int appletAidOff, int appletAidLen, byte[] additionalParams,
                               int additionalParamsOff, byte[] installParams, int installParamsOff,
                               int installParamsLen, byte[] tokenData, int tokenDataOff) {
        installForLoad(pkgAid, pkgAidOff, pkgAidLen, appletAid, appletAidOff, appletAidLen, additionalParams,
                       additionalParamsOff, installParams, installParamsOff, installParamsLen,
                       tokenData, tokenDataOff, false);
    }


    /**
     *  Install [for load] command. It sets up the installation data structures of the
     *  Security Domain; the CAP file is then sent with further load APDUs. <br/>
     *  The method only returns after successful execution or throws a {@link JCException}
     *  in case of an error.
     * @param pkgAid - the ELF's AID data
     * @param appletAid - the Security Domain AID data
     * @param additionalParams - additional parameter data
     * @param installParams - install parameter data
     * @param tokenData - token data
     * @param loadInstallAndMakeSelectable - if true, the combined load, install and make
     *            selectable option is used
     */
    public void installForLoad(byte[] pkgAid, int pkgAidOff, int pkgAidLen, byte[] appletAid,
                               int appletAidOff, int appletAidLen, byte[] additionalParams,
                               int additionalParamsOff, byte[] installParams, int installParamsOff,
                               int installParamsLen, byte[] tokenData, int tokenDataOff,
                               boolean loadInstallAndMakeSelectable) {
        formatAPDUInstallForLoad(pkgAid, pkgAidOff, pkgAidLen, appletAid, appletAidOff, appletAidLen,
                                 additionalParams, additionalParamsOff, installParams, installParamsOff,
                                 installParamsLen, tokenData, tokenDataOff, loadInstallAndMakeSelectable, false);
    }

    /**
     *  Formats the Install [for load] command and sends it, unless <code>formatOnly</code> is set.
     *  @param pkgAid - the ELF's AID data
     *  @param appletAid - the Security Domain AID data
     *  @param additionalParams - additional parameter data
     *  @param tokenData - token data
     *  @param formatOnly - if true, the command is only formatted and not sent
     *  @return the formatted command if <code>formatOnly</code> is set, else a buffer of the command's length
     */
    public byte[] formatAPDUInstallForLoad(byte[] pkgAid, int pkgAidOff, int pkgAidLen,
                                   byte[] appletAid, int appletAidOff, int appletAidLen,
                                   byte[] additionalParams, int additionalParamsOff,
                                   byte[] installParams, int installParamsOff, int installParamsLen,
                                   byte[] tokenData, int tokenDataOff,
                                   boolean loadInstallAndMakeSelectable, boolean formatOnly) {
        // The install command always uses a normal length APDU.
        if (null != scpProtocol) {
            // getBlockToSend can leave the channel in extended length mode, so the flag is cleared
            // before this command is built.
            scpProtocol.setExtlenApdu(false);
        }
        // AIDs are 5 to 16 bytes long; the same range is checked throughout this class.
        if (pkgAid == null || pkgAidLen < 5 || pkgAidLen > 16) {
            throw new JCException(-3, null, "Package AID invalid.");
        }
        // The combined option goes with P2 1, plain load with P2 0.
        if (loadInstallAndMakeSelectable) {
            setHeader(0x80, 0xE6, LOAD_INSTALL_AND_MAKE_SELECTABLE_OPT, 1);
        } else {
            setHeader(0x80, 0xE6, LOAD_OPT, 0);
        }
        // The body starts after the 5 byte header: the ELF AID with its length, then the Security
        // Domain AID, which is a single zero byte when appletAid is null.
        int totalLen = copyData(apdu, 5, pkgAid, pkgAidOff, pkgAidLen);
        totalLen = copyData(apdu, totalLen, appletAid, appletAidOff, appletAidLen);

        // info keeps [len | ELF AID | len | SD AID] as copied from the command; for an 8 byte ELF
        // AID and a 9 byte SD AID that is 2 + 8 + 9 = 19 bytes.
        if (appletAid != null) {
            info = new byte[2 + pkgAidLen + appletAidLen];
            System.arraycopy(apdu, 5, info, 0, info.length);
        } else {
            // With no SD AID given, the AID of this object is recorded in info, while the command
            // itself carries only an empty field.
            byte[] instAid = getAID();
            if (instAid == null) {
                info = new byte[2 + pkgAidLen + appletAidLen];
                System.arraycopy(apdu, 5, info, 0, info.length);
            } else {
                info = new byte[2 + pkgAidLen + instAid.length];
                System.arraycopy(apdu, 5, info, 0, 2 + pkgAidLen);
                // Replaces the zero length byte copied from the command with the length of this
                // object's AID.
                info[2 + pkgAidLen - 1] = (byte) instAid.length;
                System.arraycopy(instAid, 0, info, 2 + pkgAidLen, instAid.length);
            }
        }

        int additionalParamsLen = 0, tokenDataLen = 0;
        if (additionalParams != null) {
            additionalParamsLen = additionalParams.length - additionalParamsOff;
        }
        if (tokenData != null) {
            tokenDataLen = tokenData.length - tokenDataOff;
        }

        // The remaining field lengths plus the bytes already written, header included, must stay
        // within 255.
        if (additionalParamsLen + installParamsLen + tokenDataLen + totalLen > 255) {
            throw new JCException(-3, null,
                                  "Command does not fit in one APDU.");
        }

        totalLen = copyData(apdu, totalLen, additionalParams, additionalParamsOff, additionalParamsLen);
        totalLen = copyData(apdu, totalLen, installParams , installParamsOff, installParamsLen);
        totalLen = copyData(apdu, totalLen, tokenData, tokenDataOff, tokenDataLen);

        // With formatOnly set, the caller gets header and body; otherwise the returned array has
        // the same length but is all zeros.
        byte[] apdubuf = new byte[totalLen];
        if (formatOnly) {
            System.arraycopy(apdu, 0, apdubuf, 0, totalLen);
            return apdubuf;
        }
        // Lc is the body length: everything written minus the 5 header bytes.
        byte[] response = sendAPDU(totalLen - 5, 0);
        // check response code. The returned amount of bytes is not important.
        if (JCUtil.check9000(response)[0] != 0) {
        }
        return apdubuf;
    }

    /**
     * Install [for install] command.<br/>
     * The method only returns after successful execution or throws a {@link JCException}.
     * @param pkgAID - package AID.
     * @param appletAID - applet AID.
     * @param extraData - instance AID data. When null then appletAID is sent instead.
     * @param installParams - privilege bytes (1 or 3 bytes).
     * @param tokenData - install parameter data.
     * @param instAid - token data.
     * @return the delegated management response combined with the install data, or null
     */
    public byte[] installForInstall(byte[] pkgAID, int pkgAIDOff, int pkgAIDlen, byte[] appletAID,
            int appletAIDOff, int appletAIDlen, byte[] extraData, int extraDataOff, int extraDataLen,
            byte[] installParams, byte[] tokenData, int tokenDataOff, int tokenDataLen, 
            byte[] instAid, int instAidOff) {
        return installForInstall(pkgAID, pkgAIDOff, pkgAIDlen, appletAID, appletAIDOff, appletAIDlen, 
                extraData, extraDataOff, extraDataLen, installParams, tokenData, tokenDataOff, tokenDataLen, 
                instAid, instAidOff, false);
    }

    /**
     * Install [for install] command.<br/>
     * The method only returns after successful execution or throws a {@link JCException}.
     * @param pkgAID - package AID.
     * @param appletAID - applet AID.
     * @param extraData - instance AID data. When null then appletAID is sent instead.
     * @param privilege - single byte applet privileges
     * @param make_selectableOnly - if true, P1 and P2 of the make selectable variant are used
     * @return the delegated management response combined with the install data, or null
     */
    public byte[] installForInstall(byte[] pkgAID, int pkgAIDOff, int pkgAIDlen, byte[] appletAID,
            int appletAIDOff, int appletAIDlen, byte[] extraData, int extraDataOff, int extraDataLen,
            int privilege, byte[] tokenData, int tokenDataOff, int tokenDataLen, 
            byte[] instAid, int instAidOff, boolean make_selectableOnly) {
        // Only the low 8 bits of privilege are sent, as a single privilege byte.
        byte[] privilegeBytes = new byte[1];
        privilegeBytes[0] = (byte) privilege;
        return installForInstall(pkgAID, pkgAIDOff, pkgAIDlen, appletAID, appletAIDOff, appletAIDlen, 
                extraData, extraDataOff, extraDataLen, privilegeBytes, tokenData, tokenDataOff, tokenDataLen, 
                instAid, instAidOff, make_selectableOnly);
    }

    /**
     * Install [for install] command.<br/>
     * The method only returns after successful execution or throws a {@link JCException}.
     * @param pkgAID - package AID.
     * @param appletAID - applet AID.
     * @param extraData - instance AID data. When null then appletAID is sent instead.
     * @param installParams - privilege bytes (1 or 3 bytes).
     * @param make_selectableOnly - if true, P1 and P2 of the make selectable variant are used
     * @return the delegated management response combined with the install data, or null
     */
    public byte[] installForInstall(byte[] pkgAID, int pkgAIDOff, int pkgAIDlen, byte[] appletAID,
            int appletAIDOff, int appletAIDlen, byte[] extraData, int extraDataOff, int extraDataLen,
            byte[] installParams, byte[] tokenData, int tokenDataOff, int tokenDataLen, 
            byte[] instAid, int instAidOff, boolean make_selectableOnly) {
        // make_selectable is false, so handleInstall rejects privilege bit 0x04.
        return handleInstall(pkgAID, pkgAIDOff, pkgAIDlen, appletAID, appletAIDOff, appletAIDlen,
                extraData, extraDataOff, extraDataLen, installParams, tokenData, tokenDataOff,
                tokenDataLen, instAid, instAidOff, false, make_selectableOnly);
    }

    /**
     * Handles the encoding, creation and sending of a Security domain install APDU.
     */
    byte[] handleInstall(byte[] pkgAID, int pkgAIDOff, int pkgAIDlen, byte[] appletAID,
            int appletAIDOff, int appletAIDlen, byte[] extraData, int extraDataOff, int extraDataLen,
            int privilege, byte[] tokenData, int tokenDataOff, int tokenDataLen, byte[] instAid,
            int instAidOff, boolean make_selectable, boolean make_selectableOnly) {
        byte[] privilegeBytes = new byte[1];
        privilegeBytes[0] = (byte) privilege;
        return handleInstall(pkgAID, pkgAIDOff, pkgAIDlen, appletAID, appletAIDOff, appletAIDlen,
                extraData, extraDataOff, extraDataLen, privilegeBytes, tokenData, tokenDataOff, 
                tokenDataLen, instAid, instAidOff, make_selectable, make_selectableOnly);

    }

    /**
     * Handles the encoding, creation and sending of a Security domain install APDU.
     */
    byte[] handleInstall(byte[] pkgAID, int pkgAIDOff, int pkgAIDlen, byte[] appletAID,
            int appletAIDOff, int appletAIDlen, byte[] extraData, int extraDataOff, int extraDataLen,
            byte[] installParams, byte[] tokenData, int tokenDataOff, int tokenDataLen, byte[] instAid,
            int instAidOff, boolean make_selectable, boolean make_selectableOnly) {
        
        // Body layout: ELF AID, module AID (appletAID), instance AID (extraData, or appletAID when
        // it is null), privileges, tokenData, instAid. Every field except the privileges goes
        // through copyData and so carries its own length byte.
        if (pkgAID == null || pkgAIDlen < 5 || pkgAIDlen > 16) {
            throw new JCException(-3, null, "Package AID invalid.");
        }
        if (appletAID == null || appletAIDlen < 5 || appletAIDlen > 16) {
            throw new JCException(-3, null, "Applet AID invalid.");
        }
        // Privilege bit 0x04 is refused unless this call also makes the application selectable.
        if (make_selectable == false && (installParams[0] & 0x04) != 0) {
            throw new JCException(-3, null, "Privilege implicit selectable not allowed here.");
        }

        // The make selectable only variant uses P1 0x0E with P2 3; otherwise P1 is 0x0C or 0x04
        // with P2 0.
        if (make_selectableOnly) {
            setHeader(0x80, 0xE6, LOAD_INSTALL_AND_MAKE_SELECTABLE_OPT, 3);
        } else {
            setHeader(0x80, 0xE6, make_selectable? INSTALL_AND_MAKE_SELECTABLE_OPT : INSTALL_OPT, 0);
        }

        int bodyLen = copyData(apdu, 5, pkgAID, pkgAIDOff, pkgAIDlen);
        bodyLen = copyData(apdu, bodyLen, appletAID, appletAIDOff, appletAIDlen);

        // This is a local info, so the field set by Install [for load] stays as it is. It holds
        // [len | ELF AID | len | instance AID]: the first 1 + pkgAIDlen bytes come from the
        // command, the rest from copyData.
        byte[] info = new byte[2 + pkgAIDlen + (extraData == null ? appletAIDlen : extraDataLen)];
        System.arraycopy(apdu, 5, info, 0, 1 + pkgAIDlen);
        if (extraData != null) {
            copyData(info, 1 + pkgAIDlen, extraData, extraDataOff, extraDataLen);
            bodyLen = copyData(apdu, bodyLen, extraData, extraDataOff, extraDataLen);
        } else {
            copyData(info, 1 + pkgAIDlen, appletAID, appletAIDOff, appletAIDlen);
            bodyLen = copyData(apdu, bodyLen, appletAID, appletAIDOff, appletAIDlen);
        }
        
        // Privileges are 1 or 3 bytes long.
        if (installParams.length != 1 && installParams.length != 3) {
            throw new JCException(-3, apdu, "Wrong privilege length in install Command");
        }
        
        // A length byte, then the privilege bytes themselves.
        apdu[bodyLen++] = (byte) installParams.length;
        apdu[bodyLen++] = installParams[0];
        
        if(installParams.length == 3) {
            apdu[bodyLen++] = installParams[1];
            apdu[bodyLen++] = installParams[2];
        }

        bodyLen = copyData(apdu, bodyLen, tokenData, tokenDataOff, tokenDataLen);

        // A null instAid leaves a single zero length byte.
        if(instAid != null)
            bodyLen = copyData(apdu, bodyLen, instAid, instAidOff, instAid.length);
        else
            bodyLen = copyData(apdu, bodyLen, instAid, instAidOff, 0x80);

        // bodyLen includes the 5 header bytes, so header and body together must stay within 255.
        if (bodyLen > 255) {
            throw new JCException(-3, null, "Command does not fit in one APDU.");
        }
        byte[] response = sendAPDU(bodyLen - 5, 0);

        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }
    
    /**
     * Install [for install and make selectable] command.<br/>
     * The method only returns after successful execution or throws a {@link JCException}.
     * @param pkgAID - package AID.
     * @param appletAID - applet AID.
     * @param extraData - instance AID data. When null then appletAID is sent instead.
     * @param privilege - single byte applet privileges
     * @return the delegated management response combined with the install data, or null
     */
    public byte[] installForInstallAndMakeSelectable(byte[] pkgAID, int pkgAIDOff,
            int pkgAIDlen, byte[] appletAID, int appletAIDOff, int appletAIDlen, byte[] extraData,
            int extraDataOff, int extraDataLen, int privilege, byte[] tokenData, int tokenDataOff,
            int tokenDataLen, byte[] instAid, int instAidOff) {
        // make_selectable is true, so P1 is 0x0C and privilege bit 0x04 is allowed.
        return handleInstall(pkgAID, pkgAIDOff, pkgAIDlen, appletAID, appletAIDOff, appletAIDlen, 
                extraData, extraDataOff, extraDataLen, privilege, tokenData, tokenDataOff, tokenDataLen, 
                instAid, instAidOff, true, false);
    }
    
    /**
     * Install [for install and make selectable] command.<br/>
     * The method only returns after successful execution or throws a {@link JCException}.
     * @param pkgAID - package AID.
     * @param appletAID - applet AID.
     * @param extraData - instance AID data. When null then appletAID is sent instead.
     * @param installParams - privilege bytes (1 or 3 bytes).
     * @return the delegated management response combined with the install data, or null
     */
    public byte[] installForInstallAndMakeSelectable(byte[] pkgAID, int pkgAIDOff,
            int pkgAIDlen, byte[] appletAID, int appletAIDOff, int appletAIDlen, byte[] extraData,
            int extraDataOff, int extraDataLen, byte[] installParams, byte[] tokenData,
            int tokenDataOff, int tokenDataLen, byte[] instAid, int instAidOff) {
        return handleInstall(pkgAID, pkgAIDOff, pkgAIDlen, appletAID, appletAIDOff, appletAIDlen, 
                extraData, extraDataOff, extraDataLen, installParams, tokenData, tokenDataOff, tokenDataLen, 
                instAid, instAidOff, true, false);
    }
    
    /**
     *  Use Install with flag MakeSelectable only.
     * @param pkgAID - the instance AID data
     * @param privilege - applet privilege
     * @param appletAID - install parameter data
     * @param instAid - token data
     */
    public void installForMakeSelectable(byte[] pkgAID, int pkgAIDOff, int pkgAIDlen,
            int privilege, byte[] appletAID, int appletAIDOff, int appletAIDlen,
            byte[] instAid, int instAidOff) {

        byte[] privilegeBytes = new byte[1];
        privilegeBytes[0] = (byte) privilege;
        installForMakeSelectable(pkgAID, pkgAIDOff, pkgAIDlen, privilegeBytes, appletAID,
                appletAIDOff, appletAIDlen, instAid, instAidOff);

    }

    /**
     *  Use Install with flag MakeSelectable only.
     * @param pkgAID - the instance AID data
     * @param applicationPrivileges - applet privileges; only the first byte is sent
     * @param appletAID - install parameter data
     * @param instAid - token data
     */
    public void installForMakeSelectable(byte[] pkgAID, int pkgAIDOff, int pkgAIDlen,
            byte[] applicationPrivileges, byte[] appletAID, int appletAIDOff, int appletAIDlen,
            byte[] instAid, int instAidOff) {
        // Body: empty ELF and module AID fields, the instance AID (pkgAID), one privilege byte
        // (none for an empty array), appletAID, then instAid.
        if (pkgAID == null || pkgAIDlen < 5 || pkgAIDlen > 16) {
            throw new JCException(-3, null, "Instance AID invalid.");
        }
        // Privilege: only 0x00 or 0x04 allowed
        if (applicationPrivileges.length != 0
                && (applicationPrivileges[0] != 0x04)
                && (applicationPrivileges[0] != 0)) {
            throw new JCException(-3, null, "Application privilege invalid.");
        }
        
        // A 3 byte array passes this check, but only its first byte is sent, with length 1.
        if(0 != applicationPrivileges.length 
                && 1 != applicationPrivileges.length 
                && 3 != applicationPrivileges.length) {
            throw new JCException(-3, null, "Privilege byte array invalid.");
        }

        
        setHeader(0x80, 0xE6, MAKE_SELECTABLE_OPT, 0);

        int totalLen = 5;
        
        apdu[totalLen++] = (byte) 0x00;
        apdu[totalLen++] = (byte) 0x00;
        totalLen = copyData(apdu, totalLen, pkgAID, pkgAIDOff, pkgAIDlen);

        // length of the privileges
        apdu[totalLen++] = (byte) (applicationPrivileges.length == 0 ? 0x00 : 0x01);

        // Applet Privilege
        if (applicationPrivileges.length != 0) {
            apdu[totalLen++] = applicationPrivileges[0];
        }
        totalLen = copyData(apdu, totalLen, appletAID, appletAIDOff, appletAIDlen);

        // A null instAid leaves a single zero length byte.
        if(instAid != null) {
            totalLen = copyData(apdu, totalLen, instAid, instAidOff, instAid.length);
        } else {
            totalLen = copyData(apdu, totalLen, instAid, instAidOff, 0x80);
        }
        
        byte[] response = sendAPDU(totalLen - 5, 0);
        if (JCUtil.check9000(response)[0] != 0) {
        }
    }

    /**
     *  Use Install with flag Extradition only.
     * @param pkgAid - the Security Domain AID data
     * @param secDomAid - the Applet instance AID data
     * @param tokenData - install parameter data
     * @param installParams - token data
     * @return the delegated management response combined with the install data, or null
     */
    public byte[] installForExtradition(byte[] pkgAid, int pkgAidOff, int pkgAidLen,
            byte[] secDomAid, int secDomAidOff, int secDomAidLen, byte[] tokenData,
            byte[] installParams, int installParamsOff) {
        // Body: pkgAid, an empty field, secDomAid, an empty field, tokenData and installParams,
        // each with its length byte. A null tokenData or installParams becomes a single zero byte.
        if (pkgAid == null || pkgAidLen < 5 || pkgAidLen > 16) {
            throw new JCException(-3, null, "Security Domain AID invalid.");
        }
        if (secDomAid == null || secDomAidLen < 5 || secDomAidLen > 16) {
            throw new JCException(-3, null, "Instance AID invalid.");
        }

        setHeader(0x80, 0xE6, EXTRADITION_OPT, 0);

        int totalLen = 5;
        totalLen = copyData(apdu, totalLen, pkgAid, pkgAidOff, pkgAidLen);
        apdu[totalLen++] = 0x00;
        totalLen = copyData(apdu, totalLen, secDomAid, secDomAidOff, secDomAidLen);
        apdu[totalLen++] = 0x00;
        if (tokenData == null) {
            apdu[totalLen++] = 0;
        } else {
            totalLen = copyData(apdu, totalLen, tokenData, 0, tokenData.length);
        }
        if(installParams != null) {
            totalLen = copyData(apdu, totalLen, installParams, installParamsOff, installParams.length); 
        } 
        else {
            totalLen = copyData(apdu, totalLen, installParams, installParamsOff, 0x80);
        }
        // info holds this object's AID, secDomAid and pkgAid, each behind one length byte, so its
        // size is 3 plus the three lengths. getAID() must not be null here.
        byte[] info = new byte[3 + getAID().length + pkgAidLen + secDomAidLen];
        int off = copyData(info, 0, getAID(), 0, getAID().length);
        off = copyData(info, off, secDomAid, secDomAidOff, secDomAidLen);
        copyData(info, off, pkgAid, pkgAidOff, pkgAidLen);

        byte[] response = sendAPDU(totalLen - 5, 0);

        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }

    /**
     *  Install [for registry update] command.
     * @param secDomAid - the Security Domain AID data, only sent if <code>extradite</code> is true
     * @param extradite - if true, the extradition option is set as well
     * @param instAid - the Applet instance AID data (may be null)
     * @param privileges - privilege bytes (0, 1 or 3 bytes, may be null)
     * @param installParams - install parameter data
     * @param tokenData - token data (may be null)
     * @return the delegated management response combined with the install data, or null
     */
    public byte[] installForRegistryUpdate(byte[] secDomAid, int secDomAidOff, int secDomAidLen,
            boolean extradite, byte[] instAid, int instAidOff, int instAidLen, byte[] privileges,
            byte[] installParams, int installParamsOff, int installParamsLen, byte[] tokenData,
            int tokenDataOff) {
        // secDomAid is checked only when extraditing; instAid may be null.
        if (extradite && (secDomAid == null || secDomAidLen < 5 || secDomAidLen > 16)) {
            throw new JCException(-3, null, "Security Domain AID invalid.");
        }
        if (instAid != null && (instAidLen < 5 || instAidLen > 16)) {
            throw new JCException(-3, null, "Instance AID invalid.");
        }

        if (extradite) {
            setHeader(0x80, 0xE6, REGISTRY_UPDATE_EXTRADITION_OPT, 0);
        } else {
            setHeader(0x80, 0xE6, REGISTRY_UPDATE_OPT, 0);
        }

        // Null privileges are sent as an empty field.
        if (privileges == null) {
            privileges = new byte[0];
        }
        if (privileges.length != 0 && privileges.length != 1 && privileges.length != 3) {
            throw new JCException(-3, null, "Privilege byte array invalid.");
        }

        // Body: SD AID or an empty field, an empty field, the instance AID or an empty field,
        // privileges, installParams, then tokenData or an empty field.
        int totalLen = 5;
        if (extradite) {
            totalLen = copyData(apdu, totalLen, secDomAid, secDomAidOff, secDomAidLen);
        } else {
            apdu[totalLen++] = 0x00;
        }
        apdu[totalLen++] = 0x00;
        if (instAid != null) {
            totalLen = copyData(apdu, totalLen, instAid, instAidOff, instAidLen);
        } else {
            apdu[totalLen++] = 0x00;
        }
        apdu[totalLen++] = (byte) privileges.length;
        if (privileges.length != 0) {
            for (int i = 0; i < privileges.length; i++) {
                apdu[totalLen++] = privileges[i];
            }
        }
        totalLen = copyData(apdu, totalLen, installParams, installParamsOff, installParamsLen);
        if (tokenData != null) {
            totalLen = copyData(apdu, totalLen, tokenData, tokenDataOff, tokenData.length);
        } else {
            apdu[totalLen++] = 0x00;
        }

        // all-zero privileges are left out of the install data
        int privilegesLen = 0;
        // Only 3 byte privileges that are not all zero go into info; a single privilege byte is
        // never recorded.
        if (privileges != null && privileges.length > 1) {
            if (privileges[0] == 0 && privileges[1] == 0 && privileges[2] == 0) {
                privilegesLen = 0;
            } else {
                privilegesLen = privileges.length;
            }
        }
        // Five length bytes, one for each field copied below, plus the field lengths.
        byte[] info = new byte[5 + getAID().length + secDomAidLen + instAidLen + privilegesLen + installParamsLen];
        int off = copyData(info, 0, getAID(), 0, getAID().length);
        off = copyData(info, off, instAid, instAidOff, instAidLen);
        off = copyData(info, off, secDomAid, secDomAidOff, secDomAidLen);
        off = copyData(info, off, privileges, 0, privilegesLen);
        copyData(info, off, installParams, installParamsOff, installParamsLen);

        byte[] response = sendAPDU(totalLen - 5, 0);

        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }

    /**
     *  Install [for personalization] command.
     * @param instAid - the Applet instance AID data
     */
    public void installForPersonalization(byte[] instAid, int instAidOff, int instAidLen) {
        if (instAid == null || instAidLen < 5 || instAidLen > 16) {
            throw new JCException(-3, null, "Instance AID invalid.");
        }

        setHeader(0x80, 0xE6, PERSONALIZATION_OPT, 0);

        // Body: empty ELF and module fields, the instance AID, then empty privilege, parameter and
        // token fields.
        int totalLen = 5;
        apdu[totalLen++] = 0x00;
        apdu[totalLen++] = 0x00;
        totalLen = copyData(apdu, totalLen, instAid, instAidOff, instAidLen);
        apdu[totalLen++] = 0x00;
        apdu[totalLen++] = 0x00;
        apdu[totalLen++] = 0x00;

        byte[] response = sendAPDU(totalLen - 5, 0);
        JCUtil.check9000(response);
    }
    
    /**
     * Encrypts data with the given algorithm, key and IV. Errors are only reported to the shell
     * and null is returned; callers treat null as failed encryption.
     */
    public byte[] getCLFDB(String algorithm, byte[] data, byte[] encKey, int keyId, byte[] IV) {
        CryptoHelper cryptHelp = new CryptoHelper();
        byte[] cipherData = null;
        try
        {
            cipherData = cryptHelp.encryptById(data, algorithm, encKey, keyId, IV, null);
        } catch (Exception e) {
            JCShell.error(e.getMessage());
        }
        return cipherData;
    }
    
    /**
     * Loads the CAP-file represented by <code>capFile</code> to the card.
     * See {@link #load(CapFile, int[], int, PrintWriter, int, String, byte[], int, byte[], boolean)}.
     */
    public byte[] load(CapFile capFile, int[] progress, int options, PrintWriter writer, int apduSize,
            String algorithm, byte[] encKey, int keyId, byte[] IV) {
        return load(capFile, progress, options, writer, apduSize, algorithm, encKey, keyId, IV, false);
    }
    
    /**
     * Loads the CAP-file represented by <code>capFile</code> to the card.
     * It builds the appropriate load APDUs and sends them to the card.
     * The method only returns after successful execution or
     * throws a {@link JCException} in case of an error. An APDU size
     * below 35 is replaced by 240. <br/>
     * CLFDB : If you want to load cipher data, please provide string mentioning the algo
     * @param capFile the CAP file to load
     * @param progress a read-write int array to indicate the progress of the operation.
     *          <ul>
     *            <li>The parameter must be initialized outside of the method as
     *                   int[] progress = new int[2];
     *            <li>During operation the field <code>progress[0]</code> will be incremented
     *                   by the block data sent to the card.
     *            <li>When ready <code>progress[0]</code>
     *                  will be set to the value of <code>progress[1]</code>
     *          </ul>
     * @param options a combination of options from {@link SecurityDomain#LOAD_ALL LOAD_ALL},
     *          {@link SecurityDomain#LOAD_COMP LOAD_COMP},
     *          {@link SecurityDomain#LOAD_RND LOAD_RND}, {@link SecurityDomain#LOAD_DEBUG LOAD_DEBUG}.
     * @param writer If not <code>null</code>, progress and a load report are written to it.
     * @param apduSize Maximum size of a single Block
     * @param algorithm algorithm type DES, TDES, AES
     * @param encKey key to encrypt the load file data
     * @param keyId specifies the key id
     * @param IV initial vector
     * @param ifNeedICV boolean flag to see whether ICV is to be calculated or not
     * @return the delegated management response combined with the install data of the
     *         previous Install [for load], or null
     */
    public byte[] load(CapFile capFile, int[] progress, int options, PrintWriter writer, int apduSize,
            String algorithm, byte[] encKey, int keyId, byte[] IV, boolean ifNeedICV) {
        int end = 0;
        if (capFile == null || capFile.code == null || capFile.code.length == 0) throw 
            new JCException(-3, null, "No CAP-file code to load.");
        
        // The first check fires whenever LOAD_COMP is set; the second compares the whole options
        // value, so it fires only when LOAD_DEBUG is the only option given.
        if(capFile.isCipheredCap && (options & LOAD_COMP) != 0) {
            throw 
            new JCException(-8, null, "Cap file cannot be uploaded component wise in CLFDB mode.");
        }
        
        if(capFile.isCipheredCap && options == LOAD_DEBUG) {
            throw 
            new JCException(-8, null, "Loading debug component in CLFDB mode is not allowed.");
        }
        
        // CLFDB: Compute ICV if need be and set the icvForLoad field of capFile
        int icvOffset = 0;
        // The ICV prefix is the header ICV followed by either the icvForLoad already set on
        // capFile or the IV. icvForLoad holds this combined array until the load ends, and
        // icvOffset, its length, becomes the offset of the header in the data. With neither
        // icvForLoad nor IV, icvOffset stays 0.
        final byte[] origIcvForLoad = capFile.icvForLoad;
        if (ifNeedICV) {
            if (capFile.icvForLoad != null) {
                byte[] localICVarray = new byte[capFile.icvForLoad.length];
                System.arraycopy(capFile.icvForLoad, 0, localICVarray, 0, capFile.icvForLoad.length);
                byte[] headerICV = capFile.getCodeHeaderICV();
                capFile.icvForLoad = new byte[headerICV.length + localICVarray.length];
                System.arraycopy(headerICV, 0, capFile.icvForLoad, 0, headerICV.length);
                System.arraycopy(localICVarray, 0, capFile.icvForLoad, headerICV.length, localICVarray.length);
                icvOffset = capFile.icvForLoad.length;
            } else if (IV != null) {
                byte[] headerICV = capFile.getCodeHeaderICV(IV);
                capFile.icvForLoad = new byte[headerICV.length + IV.length];
                System.arraycopy(headerICV, 0, capFile.icvForLoad, 0, headerICV.length);
                System.arraycopy(IV, 0, capFile.icvForLoad, headerICV.length, IV.length);
                icvOffset = capFile.icvForLoad.length;
            }
        }

        // CLFDB: Flag to indicate if encryption is to be applied or not.
        boolean clfdbFlag = false;
        // Encryption takes place only when both algorithm and key are given, and a CAP file that
        // is already ciphered must not be encrypted again.
        if (algorithm != null && encKey != null) {
            clfdbFlag = true;
            if (clfdbFlag && capFile.isCipheredCap) {
                throw 
                new JCException(-8, null, "Encryption over ciphered cap file is not allowed. ");
            }
        }
        
        // Any size below 35 is replaced by 240, which keeps the block length computed below at 11
        // bytes or more.
        if (apduSize < 0x23)
            apduSize=0xF0;
        try {
            byte [] codeHeader = null;
            // CLFDB and ciphered CAP files use the header variant with the second flag set; a
            // ciphered CAP file never includes debug components.
            if (clfdbFlag == true) {
                codeHeader = capFile.getCodeHeader((options & LOAD_DEBUG) != 0, true);
            } else if (capFile.isCipheredCap) {
                codeHeader = capFile.getCodeHeader(/*include debug:*/false, /*include Domain param*/true);
            } else {
                codeHeader = capFile.getCodeHeader((options & LOAD_DEBUG) != 0);
            }
        
            // progress[1] is the length of capFile.code. The bytes counted into progress[0] also
            // include header, ICV and DAP blocks, so progress[0] can pass progress[1] before the
            // finally block sets them equal.
            if (progress != null){
                progress[0] = 0;
                progress[1] = capFile.code.length;
            }

            // The block length leaves room for the padding (8 bytes) and the MAC
            // (16 bytes for SCP03, else 8 bytes).
            int secureMsgProtChecksum = 0;
            if (null != this.scpProtocol && scpProtocol.getClass() == SCPversion03.class) {
                secureMsgProtChecksum = 16;
            } else {
                secureMsgProtChecksum = 8;
            }
            // Worked example with the default apduSize of 240. Message mode 0x00 gives 240 and
            // mode 0x01 gives 240 - 8 = 232. Mode 0x03 gives 240 - 16 = 224 with an 8 byte MAC, or
            // 240 - 24 = 216 with SCP03. Since apduSize is at least 35 after the check above, the
            // block length never falls below 35 - 24 = 11.
            int nextLen = apduSize -
                          (((getMessageMode() & 0x01) != 0 ? 8 : 0) +
                           ((getMessageMode() & 0x03) == 0x03 ? secureMsgProtChecksum : 0));
            // maxLoadBlockLen caps every block, including the random lengths; nextLen is the
            // length of the block about to be sent.
            int maxLoadBlockLen = nextLen;
            // BlockNo goes into P2 of each load command and counts every block sent, DAP blocks
            // included, across all components. It is cast to a byte, so block 256 goes out as P2
            // 0x00.
            int BlockNo = 0;
            // p1 stays 0 until the final block, which is sent with P1 0x80.
            int p1 = 0;
            int beg = 0;
            byte[] response = null;
            long start = System.currentTimeMillis();
            int encDataTotalLen = 0;
            byte[][] compArray = (byte[][])null, compArrayCLFDB = (byte[][])null;
            // A custom component CAP file takes precedence over the debug option; otherwise
            // LOAD_DEBUG selects the array that includes debug components.
            if (capFile.isCustomComponentCap()) {
                compArray = capFile.allCustomComponents;
            } else {
                compArray = (options & LOAD_DEBUG) == 0 ? capFile.components : capFile.allComponents;
            }

            // For CLFDB component wise loading, every component is encrypted on its own before
            // anything is sent, because the header placed in front of the first component needs
            // the total encrypted length of all of them.
            if (clfdbFlag == true && (options & LOAD_COMP) != 0) {
                // Finds the index of the last non-null component. compArray must hold at least one
                // component, otherwise the scan runs below index 0.
                int lastCompt = compArray.length;

                while (compArray[--lastCompt] == null);

                // An entry stays null where the component is absent. A failed encryption is
                // logged and ends the load with an exception.
                compArrayCLFDB = new byte[compArray.length][];
                for (int i = 0; i < compArray.length; i++) {
                    if (compArray[i] != null) {
                        byte[] encData = getCLFDB(algorithm, compArray[i], encKey, keyId, IV);
                        if (encData != null) {
                            compArrayCLFDB[i] = new byte[encData.length];
                            System.arraycopy(encData, 0, compArrayCLFDB[i], 0, encData.length);
                            encDataTotalLen += encData.length;
                        } else {
                            JCShell.error("Encryption was not successful");
                            throw new JCException(-8, null, "Encryption was not successful");
                        }
                    }
                }
            }

            // Component wise: each non-null component is split into blocks on its own.
            if ((options & LOAD_COMP) != 0) {
                int lastCompt = compArray.length;
                while (compArray[--lastCompt] == null);
                for (int compFileNr = 0; compFileNr < compArray.length; compFileNr++) {
                    if (compArray[compFileNr] == null) {
                        continue;
                    }

                    byte[] data;
                    // Only component 0 carries the code header (and the ICV) in front of it; all
                    // later components are sent as they are.
                    if (compFileNr == 0) {
                        // must prepend the header
                        if (clfdbFlag == true) {
                            byte[] encData = compArrayCLFDB[compFileNr];
                            if (encData != null) {
                                // The header is rebuilt with the summed encrypted length of all
                                // components, not the length of this one.
                                codeHeader = capFile.getCodeHeaderCLFDB(true, encDataTotalLen);
                                byte[] clfdbData = new byte[encData.length + codeHeader.length];

                                int offset = 0;
                                // default is to use NO ICV
                                byte[] localICVarray = null;
                                // With an ICV the block data is laid out as [icvForLoad | header |
                                // component 0]; without one it is [header | component 0].
                                if (ifNeedICV) {
                                    clfdbData = new byte[icvOffset + encData.length + codeHeader.length];
                                    localICVarray = new byte[icvOffset];
                                    System.arraycopy(capFile.icvForLoad, 0, clfdbData, 0, localICVarray.length);
                                    offset = icvOffset;
                                }

                                System.arraycopy(codeHeader   , 0, clfdbData, offset                    , codeHeader.length);
                                System.arraycopy(encData      , 0, clfdbData, offset + codeHeader.length, encData.length);
                                data = clfdbData;
                            } else {
                                throw new JCException(-8, null,
                                        "Prepending code header to first component was not successful");
                            }

                        } else {
                            byte[] modData = new byte[compArray[compFileNr].length + codeHeader.length];
                            int offset = 0;
                            // default is to use NO ICV
                            byte[] localICVarray = null;
                            if (ifNeedICV) {
                                modData = new byte[icvOffset + compArray[compFileNr].length + codeHeader.length];
                                localICVarray = new byte[icvOffset];
                                System.arraycopy(capFile.icvForLoad, 0, modData, 0, localICVarray.length);
                                offset = icvOffset;
                            }
                            System.arraycopy(codeHeader, 0, modData, offset                 , codeHeader.length);
                            System.arraycopy(compArray[compFileNr], 0, modData, offset + codeHeader.length,
                                    compArray[compFileNr].length);
                            data = modData;
                        }
                    } else {
                        if (clfdbFlag == true) {
                            data = compArrayCLFDB[compFileNr];
                        } else {
                            data = compArray[compFileNr];
                        }
                    }
                    // end sums the bytes of all components for the load report, including the
                    // header and ICV placed in front of the first one.
                    end += data.length;
                    int destPos = 0;
                    boolean isLastBlock = false;
                    // Each component starts again at the full block length, so a block never spans
                    // two components.
                    nextLen = maxLoadBlockLen;
              
                    String name = null;
                    if (capFile.isCustomComponentCap()) {
                        name = CapFile.custCompFiles[compFileNr];
                    } else {
                        name = CapFile.componentFiles[compFileNr];
                    }
                    if (writer != null)
                        writer.println("Start loading " + name + " (" + data.length + " byte)");
                    while (!isLastBlock) {
                        if ((options & LOAD_RND) != 0) {
                            nextLen = nextRandomUpTo(maxLoadBlockLen);
                        }
                        // A block is the last one as soon as it reaches or passes the end, so no
                        // empty block follows. A 500 byte component with 232 byte blocks goes out
                        // as 232, 232 and 36 bytes; a 464 byte component goes out as 232 and 232.
                        if (destPos + nextLen >= data.length) {
                            nextLen = data.length - destPos;
                            isLastBlock = true;
                            // Only the last block of the last non-null component gets P1 0x80; the
                            // last block of every other component keeps P1 0.
                            if (compFileNr == lastCompt) p1 = 0x80;
                        }
                        response = buildBlock(p1, BlockNo++, data, destPos, nextLen, progress);
                        destPos += nextLen;
                    }// - while !isLastBlock
                        
                    if (writer != null)
                        writer.println(name + " loaded (" + data.length + " byte)");
                } // - for (compFileNr...
            } else // - LOAD_COMP
            {
                byte[] codeBlock;
                // Whole file: one data array, laid out as optional ICV, header, then code, is
                // split into blocks.
                if ((options & LOAD_DEBUG) != 0) {
                    codeBlock = capFile.getCodeDebug();
                } else {
                    codeBlock = capFile.code; // default behaviour: "do not load debug components"
                }

                byte[] data;
                if (clfdbFlag == true) {
                    byte[] encData = getCLFDB(algorithm, codeBlock, encKey, keyId, IV);
                    if (encData != null) {
                        byte[] clfdbData;
                        byte[] localICVarray = null;
                        int offset = 0;
                        // With explicit DAP upload, every DAP block is sent as a separate load
                        // command before the code, and the code header is built without DAP.
                        if (CapFile.UPLOAD_EXPLICIT_DAP_LFDB) {
                            // send DAP block (if existing)
                            byte[] dapBlocks = capFile.getEncodedDapBlocks();
                            // Several DAP blocks are taken one after another from the encoded
                            // array, with beg as the running offset. beg is then set back to 0 so
                            // the code data starts at its own offset 0. A single DAP block goes
                            // out whole.
                            if (capFile.numDapBlocks > 1) {
                                for (int i = 0; i < capFile.numDapBlocks; i++) {
                                    response = buildBlock(p1, BlockNo++, dapBlocks, beg,
                                            capFile.dapBlocks[i].getEncoded().length, progress);
                                    beg += capFile.dapBlocks[i].getEncoded().length;
                                }
                                beg = 0;
                            } else if (dapBlocks != null) {
                                response = buildBlock(p1, BlockNo++, dapBlocks, beg, dapBlocks.length, progress);
                            }
                            // The DAP blocks already count as blocks, so BlockNo has moved on; p1
                            // is still 0, so the code loop below runs.
                            codeHeader = capFile.getCodeHeaderWithoutDAP(true);
                            clfdbData = new byte[codeHeader.length + encData.length];
                            offset = 0;
                            // default is to use NO ICV
                            if (ifNeedICV) {
                                clfdbData = new byte[icvOffset + codeHeader.length + encData.length];
                                localICVarray = new byte[icvOffset];
                                System.arraycopy(capFile.icvForLoad, 0, clfdbData, 0, localICVarray.length);
                                offset = icvOffset;
                            }
                            System.arraycopy(codeHeader   , 0, clfdbData, offset                    , codeHeader .length);
                            System.arraycopy(encData      , 0, clfdbData, offset + codeHeader.length, encData    .length);

                        } else {
                            // Without explicit DAP upload, the header is built from the encrypted
                            // length.
                            codeHeader = capFile.getCodeHeaderCLFDB(true, encData.length);
                            clfdbData = new byte[encData.length + codeHeader.length];
                            offset = 0;
                            // default is to use NO ICV
                            if (ifNeedICV) {
                                clfdbData = new byte[icvOffset + encData.length + codeHeader.length];
                                localICVarray = new byte[icvOffset];
                                System.arraycopy(capFile.icvForLoad, 0, clfdbData, 0, localICVarray.length);
                                offset = icvOffset;
                            }
                            System.arraycopy(codeHeader   , 0, clfdbData, offset                    , codeHeader .length);
                            System.arraycopy(encData      , 0, clfdbData, offset + codeHeader.length, encData    .length);
                        }
                        data = clfdbData;
                    } else {
                        throw new JCException(-8, null, "Encryption was not successful");
                    }
                } else {
                    if (CapFile.UPLOAD_EXPLICIT_DAP_LFDB) {
                        // send DAP block (if existing)
                        byte[] dapBlocks = capFile.getEncodedDapBlocks();
                        if (capFile.numDapBlocks > 1) {
                            for (int i = 0; i < capFile.numDapBlocks; i++) {
                                response = buildBlock(p1, BlockNo++, dapBlocks, beg,
                                        capFile.dapBlocks[i].getEncoded().length, progress);
                                beg += capFile.dapBlocks[i].getEncoded().length;
                            }
                            beg = 0;
                        } else if (dapBlocks != null) {
                            response = buildBlock(p1, BlockNo++, dapBlocks, beg, dapBlocks.length, progress);
                        }
                        // also must prepend the header
                        codeHeader = capFile.getCodeHeaderWithoutDAP(false);
                        byte[] modData = new byte[codeHeader.length + codeBlock.length];
                        byte[] localICVarray = null;
                        int offset = 0;
                        // default is to use NO ICV
                        if (ifNeedICV) {
                            modData = new byte[icvOffset + codeHeader.length + codeBlock.length];
                            localICVarray = new byte[icvOffset];
                            System.arraycopy(capFile.icvForLoad, 0, modData, 0, localICVarray.length);
                            offset = icvOffset;
                        }
                        System.arraycopy(codeHeader, 0, modData, offset                 , codeHeader.length);
                        System.arraycopy(codeBlock , 0, modData, offset + codeHeader.length, codeBlock.length);
                        data = modData;
                    } else {
                        // prepend the header
                        byte[] modData = new byte[codeBlock.length + codeHeader.length];
                        byte[] localICVarray = null;
                        int offset = 0;
                        // default is to use NO ICV
                        if (ifNeedICV) {
                            modData = new byte[icvOffset + codeBlock.length + codeHeader.length];
                            localICVarray = new byte[icvOffset];
                            System.arraycopy(capFile.icvForLoad, 0, modData, 0, localICVarray.length);
                            offset = icvOffset;
                        }
                        System.arraycopy(codeHeader, 0, modData, offset                 , codeHeader.length);
                        System.arraycopy(codeBlock , 0, modData, offset + codeHeader.length, codeBlock.length);
                        data = modData;

                    }
                }

                // end is the length of the whole data array and is also shown in the load report.
                end = data.length;

                // Runs until the block that sets P1 0x80 has been sent. nextLen starts at
                // maxLoadBlockLen, and with LOAD_RND each block draws a new length from 1 to
                // maxLoadBlockLen. For example, 1000 bytes with 232 byte blocks go out as four
                // blocks of 232 and one of 72.
                while (p1 == 0) {
                    if ((options & LOAD_RND) != 0)
                        nextLen = nextRandomUpTo(maxLoadBlockLen);

                    if (beg + nextLen >= end) {
                        nextLen = end - beg;
                        p1 = 0x80;
                    }

                    response = buildBlock(p1, BlockNo++, data, beg, nextLen, progress);
                    beg += nextLen;
                } // - while p1
            } // - else for LOAD_COMP case
            long elapsed = System.currentTimeMillis() - start;
            // No report is written while APDUs are being saved to a file, and ciphered CAP files
            // get no size breakdown.
            if (writer != null && null == saveApduListToFile) {
                if (!capFile.isCipheredCap) {
                    writer.println("Load report:\n  " + end
                            + " bytes loaded in "
                            + elapsed / 1000 + "." + String.format("%03d", elapsed % 1000) + " seconds\n  "
                            + "effective code size on card:\n      "
                            + "+ package AID       " + capFile.s_pkgAID + "\n      "
                            + "+ applet AIDs       " + capFile.s_applets + "\n      "
                            + "+ classes           " + capFile.s_classes + "\n      "
                            +  "+ methods           " + capFile.s_methods + "\n      "
                            +  "+ statics           " + capFile.s_statics + "\n      "
                            +  "+ exports           " + capFile.s_exports + "\n     "
                            +  "------------------------------\n        overall           " + 
                            capFile.effCodeSize + "  bytes");
                } else {
                    writer.println("Load report:\n  " + end + " bytes loaded in "
                                   + elapsed / 1000 + "." + String.format("%03d", elapsed % 1000) + " seconds\n");
                }
            }
            // Only the response to the last block is combined with the data of the previous
            // Install [for load]. info is cleared either way, so a second load without a new
            // Install [for load] gets a JCException from combineWithInstallInfo if the card
            // answers with data.
            byte[] result = response != null ? combineWithInstallInfo(response, info) : null;
            info = null;
            return result;
        } catch (RuntimeException e) {
            // On failure both progress values are zeroed first. The finally block then copies
            // progress[1] into progress[0], so waiters see 0 of 0 after an error and a full count
            // after success.
            if (progress != null) {
                synchronized (progress) {
                    progress[1] = 0;
                    progress[0] = 0;
                }
            }
            throw e;
        } finally {
            capFile.icvForLoad = origIcvForLoad;
            // Runs on every exit and wakes all threads waiting on progress.
            if(progress != null){
                synchronized (progress){
                    progress[0] = progress[1];
                    progress.notifyAll();
                }
            }
        }
    }

    /**
     * Prepares the load data of <code>capFile</code> like
     * {@link #load(CapFile, int[], int, PrintWriter, int, String, byte[], int, byte[], boolean)}
     * and keeps the resulting load state, readable by the CRO getters.
     * Component wise loading and DAP blocks are sent to the card.
     * @param scp secure channel used to compute the block length
     * @param messageMode message mode used to compute the block length
     * @return the load data (of the last component when loading component wise)
     */
    public byte[] formatAPDUForLoad(CapFile capFile, int[] progress, int options, PrintWriter writer,
            int apduSize, String algorithm, byte[] encKey, int keyId, byte[] IV, boolean ifNeedICV,
            SCP scp, int messageMode) {
        // Same checks and data layout as load, with these differences: the block length uses the
        // given scp and messageMode; in component mode every block is sent through buildBlock; in
        // whole file mode only DAP blocks are sent, and the data array is returned unsent with the
        // state needed to split it left in the static fields.
        int icvOffset = 0;
        if (capFile == null || capFile.code == null || capFile.code.length == 0) throw 
            new JCException(-3, null, "No CAP-file code to load.");
        
        if(capFile.isCipheredCap && (options & LOAD_COMP) != 0) {
            throw 
            new JCException(-8, null, "Cap file cannot be uploaded component wise in CLFDB mode.");
        }
        
        if(capFile.isCipheredCap && options == LOAD_DEBUG) {
            throw 
            new JCException(-8, null, "Loading debug component in CLFDB mode is not allowed.");
        }
        
        // CLFDB: Compute ICV if need be and set the icvForLoad field of capFile
        final byte[] origIcvForLoad = capFile.icvForLoad;
        if (ifNeedICV) {
            if (capFile.icvForLoad != null) {
                byte[] localICVarray = new byte[capFile.icvForLoad.length];
                System.arraycopy(capFile.icvForLoad, 0, localICVarray, 0, capFile.icvForLoad.length);
                byte[] headerICV = capFile.getCodeHeaderICV();
                capFile.icvForLoad = new byte[headerICV.length + localICVarray.length];
                System.arraycopy(headerICV, 0, capFile.icvForLoad, 0, headerICV.length);
                System.arraycopy(localICVarray, 0, capFile.icvForLoad, headerICV.length, localICVarray.length);
                icvOffset = capFile.icvForLoad.length;
            } else if (IV != null) {
                byte[] headerICV = capFile.getCodeHeaderICV(IV);
                capFile.icvForLoad = new byte[headerICV.length + IV.length];
                System.arraycopy(headerICV, 0, capFile.icvForLoad, 0, headerICV.length);
                System.arraycopy(IV, 0, capFile.icvForLoad, headerICV.length, IV.length);
                icvOffset = capFile.icvForLoad.length;
            }
        }

        // CLFDB: Flag to indicate if encryption is to be applied or not.
        boolean clfdbFlag = false;
        if (algorithm != null && encKey != null) {
            clfdbFlag = true;
            if (clfdbFlag && capFile.isCipheredCap) {
                throw 
                new JCException(-8, null, "Encryption over ciphered cap file is not allowed. ");
            }
        }
        
        if (apduSize < 0x23)
            apduSize=0xF0;
        try {
            byte [] codeHeader = null;
            if (clfdbFlag == true) {
                codeHeader = capFile.getCodeHeader((options & LOAD_DEBUG) != 0, true);
            } else if (capFile.isCipheredCap) {
                codeHeader = capFile.getCodeHeader(/*include debug:*/false, /*include Domain param*/true);
            } else {
                codeHeader = capFile.getCodeHeader((options & LOAD_DEBUG) != 0);
            }
        
            if (progress != null){
                progress[0] = 0;
                progress[1] = capFile.code.length;
            }

            // The block length leaves room for the padding (8 bytes) and the MAC
            // (16 bytes for SCP03, else 8 bytes).
            int secureMsgProtChecksum = 0;
            // The block length uses the given scp, but buildBlock further down still sends over
            // this object's channel and message mode.
            if (null != scp && scp.getClass() == SCPversion03.class) {
                secureMsgProtChecksum = 16;
            } else {
                secureMsgProtChecksum = 8;
            }
            int nextLen = apduSize -
                          (((messageMode & 0x01) != 0 ? 8 : 0) +
                           ((messageMode & 0x03) == 0x03 ? secureMsgProtChecksum : 0));
            int maxLoadBlockLen = nextLen;
            int BlockNo = 0;
            int p1 = 0;
            int beg = 0;
            int end = 0;
            byte[] data = null;
            int encDataTotalLen = 0;
            byte[][] compArray = (byte[][])null, compArrayCLFDB = (byte[][])null;
            if (capFile.isCustomComponentCap()) {
                compArray = capFile.allCustomComponents;
            } else {
                compArray = (options & LOAD_DEBUG) == 0 ? capFile.components : capFile.allComponents;
            }

            if (clfdbFlag == true && (options & LOAD_COMP) != 0) {
                int lastCompt = compArray.length;

                while (compArray[--lastCompt] == null);

                compArrayCLFDB = new byte[compArray.length][];
                for (int i = 0; i < compArray.length; i++) {
                    if (compArray[i] != null) {
                        byte[] encData = getCLFDB(algorithm, compArray[i], encKey, keyId, IV);
                        if (encData != null) {
                            compArrayCLFDB[i] = new byte[encData.length];
                            System.arraycopy(encData, 0, compArrayCLFDB[i], 0, encData.length);
                            encDataTotalLen += encData.length;
                        } else {
                            JCShell.error("Encryption was not successful");
                            throw new JCException(-8, null, "Encryption was not successful");
                        }
                    }
                }
            }

            // Component wise loading is carried out completely here, and the stored state then
            // describes the last component.
            if ((options & LOAD_COMP) != 0) {
                int lastCompt = compArray.length;
                while (compArray[--lastCompt] == null);
                for (int compFileNr = 0; compFileNr < compArray.length; compFileNr++) {
                    if (compArray[compFileNr] == null) {
                        continue;
                    }

                    if (compFileNr == 0) {
                        // must prepend the header
                        if (clfdbFlag == true) {
                            byte[] encData = compArrayCLFDB[compFileNr];
                            if (encData != null) {
                                codeHeader = capFile.getCodeHeaderCLFDB(true, encDataTotalLen);
                                byte[] clfdbData = new byte[encData.length + codeHeader.length];

                                int offset = 0;
                                // default is to use NO ICV
                                byte[] localICVarray = null;
                                if (ifNeedICV) {
                                    clfdbData = new byte[icvOffset + encData.length + codeHeader.length];
                                    localICVarray = new byte[icvOffset];
                                    System.arraycopy(capFile.icvForLoad, 0, clfdbData, 0, localICVarray.length);
                                    offset = icvOffset;
                                }

                                System.arraycopy(codeHeader   , 0, clfdbData, offset                    , codeHeader.length);
                                System.arraycopy(encData      , 0, clfdbData, offset + codeHeader.length, encData.length);
                                data = clfdbData;
                            } else {
                                throw new JCException(-8, null,
                                        "Prepending code header to first component was not successful");
                            }

                        } else {
                            byte[] modData = new byte[compArray[compFileNr].length + codeHeader.length];
                            int offset = 0;
                            // default is to use NO ICV
                            byte[] localICVarray = null;
                            if (ifNeedICV) {
                                modData = new byte[icvOffset + compArray[compFileNr].length + codeHeader.length];
                                localICVarray = new byte[icvOffset];
                                System.arraycopy(capFile.icvForLoad, 0, modData, 0, localICVarray.length);
                                offset = icvOffset;
                            }
                            System.arraycopy(codeHeader, 0, modData, offset                 , codeHeader.length);
                            System.arraycopy(compArray[compFileNr], 0, modData, offset + codeHeader.length,
                                    compArray[compFileNr].length);
                            data = modData;
                        }
                    } else {
                        if (clfdbFlag == true) {
                            data = compArrayCLFDB[compFileNr];
                        } else {
                            data = compArray[compFileNr];
                        }
                    }
                    // beg and end are reset for each component, so after the loop they describe
                    // the last component, which is also the array returned.
                    end = data.length;
                    beg = 0;
                    boolean isLastBlock = false;
                    nextLen = maxLoadBlockLen;
              
                    String name = null;
                    if (capFile.isCustomComponentCap()) {
                        name = CapFile.custCompFiles[compFileNr];
                    } else {
                        name = CapFile.componentFiles[compFileNr];
                    }
                    if (writer != null)
                        writer.println("Start loading " + name + " (" + data.length + " byte)");
                    while (!isLastBlock) {
                        if ((options & LOAD_RND) != 0) {
                            nextLen = nextRandomUpTo(maxLoadBlockLen);
                        }
                        if (beg + nextLen >= end) {
                            nextLen = end - beg;
                            isLastBlock = true;
                            if (compFileNr == lastCompt) p1 = 0x80;
                        }
                        // The response is discarded; any exception from a block ends the
                        // preparation.
                        buildBlock(p1, BlockNo++, data, beg, nextLen, progress);
                        beg += nextLen;
                    }// - while !isLastBlock
                        
                    if (writer != null) {
                        writer.println(name + " loaded (" + data.length + " byte)");
                    }
                } // - for (compFileNr...
            } else // - LOAD_COMP
            {
                byte[] codeBlock;
                if ((options & LOAD_DEBUG) != 0) {
                    codeBlock = capFile.getCodeDebug();
                } else {
                    codeBlock = capFile.code; // default behaviour: "do not load debug components"
                }

                if (clfdbFlag == true) {
                    byte[] encData = getCLFDB(algorithm, codeBlock, encKey, keyId, IV);
                    if (encData != null) {
                        byte[] clfdbData;
                        byte[] localICVarray = null;
                        int offset = 0;
                        // DAP blocks are sent to the card here even though the code data is not.
                        if (CapFile.UPLOAD_EXPLICIT_DAP_LFDB) {
                            // send DAP block (if existing)
                            byte[] dapBlocks = capFile.getEncodedDapBlocks();
                            if (capFile.numDapBlocks > 1) {
                                for (int i = 0; i < capFile.numDapBlocks; i++) {
                                    buildBlock(p1, BlockNo++, dapBlocks, beg,
                                            capFile.dapBlocks[i].getEncoded().length, progress);
                                    beg += capFile.dapBlocks[i].getEncoded().length;
                                }
                                beg = 0;
                            } else if (dapBlocks != null) {
                                buildBlock(p1, BlockNo++, dapBlocks, beg, dapBlocks.length, progress);
                            }
                            codeHeader = capFile.getCodeHeaderWithoutDAP(true);
                            clfdbData = new byte[codeHeader.length + encData.length];
                            offset = 0;
                            // default is to use NO ICV
                            if (ifNeedICV) {
                                clfdbData = new byte[icvOffset + codeHeader.length + encData.length];
                                localICVarray = new byte[icvOffset];
                                System.arraycopy(capFile.icvForLoad, 0, clfdbData, 0, localICVarray.length);
                                offset = icvOffset;
                            }
                            System.arraycopy(codeHeader   , 0, clfdbData, offset                    , codeHeader .length);
                            System.arraycopy(encData      , 0, clfdbData, offset + codeHeader.length, encData    .length);

                        } else {
                            codeHeader = capFile.getCodeHeaderCLFDB(true, encData.length);
                            clfdbData = new byte[encData.length + codeHeader.length];
                            offset = 0;
                            // default is to use NO ICV
                            if (ifNeedICV) {
                                clfdbData = new byte[icvOffset + encData.length + codeHeader.length];
                                localICVarray = new byte[icvOffset];
                                System.arraycopy(capFile.icvForLoad, 0, clfdbData, 0, localICVarray.length);
                                offset = icvOffset;
                            }
                            System.arraycopy(codeHeader   , 0, clfdbData, offset                    , codeHeader .length);
                            System.arraycopy(encData      , 0, clfdbData, offset + codeHeader.length, encData    .length);
                        }
                        data = clfdbData;
                    } else {
                        throw new JCException(-8, null, "Encryption was not successful");
                    }
                } else {
                    if (CapFile.UPLOAD_EXPLICIT_DAP_LFDB) {
                        // send DAP block (if existing)
                        byte[] dapBlocks = capFile.getEncodedDapBlocks();
                        if (capFile.numDapBlocks > 1) {
                            for (int i = 0; i < capFile.numDapBlocks; i++) {
                                buildBlock(p1, BlockNo++, dapBlocks, beg,
                                        capFile.dapBlocks[i].getEncoded().length, progress);
                                beg += capFile.dapBlocks[i].getEncoded().length;
                            }
                            beg = 0;
                        } else if (dapBlocks != null) {
                            buildBlock(p1, BlockNo++, dapBlocks, beg, dapBlocks.length, progress);
                        }
                        // also must prepend the header
                        codeHeader = capFile.getCodeHeaderWithoutDAP(false);
                        byte[] modData = new byte[codeHeader.length + codeBlock.length];
                        byte[] localICVarray = null;
                        int offset = 0;
                        // default is to use NO ICV
                        if (ifNeedICV) {
                            modData = new byte[icvOffset + codeHeader.length + codeBlock.length];
                            localICVarray = new byte[icvOffset];
                            System.arraycopy(capFile.icvForLoad, 0, modData, 0, localICVarray.length);
                            offset = icvOffset;
                        }
                        System.arraycopy(codeHeader, 0, modData, offset                 , codeHeader.length);
                        System.arraycopy(codeBlock , 0, modData, offset + codeHeader.length, codeBlock.length);
                        data = modData;
                    } else {
                        // prepend the header
                        byte[] modData = new byte[codeBlock.length + codeHeader.length];
                        byte[] localICVarray = null;
                        int offset = 0;
                        // default is to use NO ICV
                        if (ifNeedICV) {
                            modData = new byte[icvOffset + codeBlock.length + codeHeader.length];
                            localICVarray = new byte[icvOffset];
                            System.arraycopy(capFile.icvForLoad, 0, modData, 0, localICVarray.length);
                            offset = icvOffset;
                        }
                        System.arraycopy(codeHeader, 0, modData, offset                 , codeHeader.length);
                        System.arraycopy(codeBlock , 0, modData, offset + codeHeader.length, codeBlock.length);
                        data = modData;

                    }
                }

                // No code data is sent in this mode. beg is 0, p1 is 0, and BlockNo already counts
                // any DAP blocks, so the caller continues from there with getBlockToSend.
                end = data.length;
            } // - else for LOAD_COMP case
            // The load state goes into static fields shared by all SecurityDomain objects, so the
            // last call wins and the CRO getters read whatever it left. blockLen is the last value
            // of nextLen, which in whole file mode equals maxLoadBlockLen.
            SecurityDomain.maxLoadBlockLen = maxLoadBlockLen;
            SecurityDomain.p1 = p1;
            SecurityDomain.mode = options;
            SecurityDomain.beg = beg;
            SecurityDomain.blockNo = BlockNo;
            SecurityDomain.end = end;
            SecurityDomain.blockLen = nextLen;
            // In component mode the returned array has already been sent.
            return data;

        } catch (RuntimeException e) {
            if (progress != null) {
                synchronized (progress) {
                    progress[1] = 0;
                    progress[0] = 0;
                }
            }
            throw e;
        } finally {
            capFile.icvForLoad = origIcvForLoad;
            if(progress != null){
                synchronized (progress){
                    progress[0] = progress[1];
                    progress.notifyAll();
                }
            }
        }
    }
	
    // Getters for the load state stored by formatAPDUForLoad()
    public int getP1CRO() {
        // Returns the static value left by formatAPDUForLoad, not state of this object; it is 0
        // before any call.
        return p1;
    }
	
    public int getmodeCRO() {
        return mode;
    }

    public int getbegCRO() {
        return beg;
    }

    public int getblockNoCRO() {
        return blockNo;
    }

    public int getendCRO() {
        return end;
    }

    public int getmaxLoadBlockLenCRO() {
        return maxLoadBlockLen;
    }
	
    public int getblockLenCRO() {
        return blockLen;
    }

    /**
     * Delete a Key object from the card.
     * @param keyNr the number of the key which should be deleted
     * @param kvNr the version number of the key which should be deleted
     */
    public void deleteKeyObject(int keyNr, int kvNr) {
        // The body is two one byte TLVs, tag 0xD0 with the key number and tag 0xD2 with the key
        // version, 6 bytes in all. Both values are cut to 8 bits.
        setHeader(0x80, 0xE4, 0x00, 0x00);
        apdu[5] = (byte) 0xD0;
        apdu[6] = 0x01;
        apdu[7] = (byte) keyNr;
        apdu[8] = (byte) 0xD2;
        apdu[9] = 0x01;
        apdu[10] = (byte) kvNr;
        byte[] response = sendAPDU(6, 0);
        JCUtil.check9000(response);
    }

    /**
     * Delete Objects from the card. Available in SecDom not in Applet!
     * @param aid AID of object to delete
     * @param Options one of DELETE_UNIQUE_OBJECT, DELETE_RELATED_OBJECT, CUMULATIVE_DELETE
     */
    public byte[] deleteObject(byte[] aid, int aidOff, int aidLen, int Options) {
        // The body is tag 0x4F, the AID length and the AID. info takes the length byte and the AID
        // starting at apdu[6].
        if (aid == null || aidLen < 5 || aidLen > 16) {
            throw new JCException(-3, null, "AID invalid.");
        }

        // P2 0x00, 0x80 or 0x40 selects unique, related or cumulative deletion.
        if (Options == DELETE_UNIQUE_OBJECT) {
            setHeader(0x80, 0xE4, 0x00, 0x00);
        } else if (Options == DELETE_RELATED_OBJECT) {
            setHeader(0x80, 0xE4, 0x00, 0x80);
        } else if (Options == CUMULATIVE_DELETE) {
            setHeader(0x80, 0xE4, 0x00, 0x40);
        }

        int pos = 5;
        apdu[pos++] = (byte) 0x4F;
        apdu[pos++] = (byte) aidLen;
        System.arraycopy(aid, aidOff, apdu, pos, aidLen);
        pos += aidLen;
        byte[] info = new byte[1 + aidLen];
        System.arraycopy(apdu, 6, info, 0, info.length);

        byte[] response = sendAPDU(aidLen + 2, 0);
        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }

    /**
     * Delete Objects from the card. Available in SecDom not in Applet!
     * @param aid AID of object to delete
     * @param cascade set to true to delete objects dependant on this one
     */
    public byte[] deleteObject(byte[] aid, int aidOff, int aidLen, boolean cascade) {
        if (aid == null || aidLen < 5 || aidLen > 16) {
            throw new JCException(-3, null, "AID invalid.");
        }

        setHeader(0x80, 0xE4, 0x00, cascade? 0x80 : 0x00);
        int pos = 5;
        apdu[pos++] = (byte) 0x4F;
        apdu[pos++] = (byte) aidLen;
        System.arraycopy(aid, aidOff, apdu, pos, aidLen);
        pos += aidLen;
        byte[] info = new byte[1 + aidLen];
        System.arraycopy(apdu, 6, info, 0, info.length);

        byte[] response = sendAPDU(aidLen + 2, 0);
        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }

    /**
     * Delete Objects from the card, with optional ELF, application and instance AIDs.
     * @param aid AID of object to delete
     * @param appletAid data sent with tag 0x9E
     * @param deleteOption option used when only <code>aid</code> is given
     */
    public byte[] deleteObject (byte[] aid, int aidOff, int aidLen, byte[] ELFAid, int ELFAidOff,
                                int ELFAidLen, byte[] AppAid, int AppAidOff, int AppAidLen,
                                byte[] InstAid, int InstAidOff, int InstAidLen,
                                byte[] appletAid, int appletAidoff, int deleteOption) {
        // When none of the optional arrays is given, the plain delete is used.
        if(ELFAid == null && AppAid == null && InstAid == null && appletAid == null)
            return deleteObject(aid, aidOff, aidLen, deleteOption);

        if (aid == null || aidLen < 5 || aidLen > 16) {
            throw new JCException(-3, null,
                                  "Executable Load File or Application AID invalid.");
        }

        setHeader(0x80, 0xE4, 0x00, 0x00);
        int pos = 5;
        apdu[pos++] = (byte) 0x4F;
        pos = copyData(apdu, pos, aid, aidOff, aidLen);

        // Template 0xB6 gets a placeholder length byte that grows by 2 plus the AID length for
        // each entry added. An 8 byte ELF AID and a 9 byte instance AID give 10 + 11 = 21.
        if (ELFAidLen > 0 || AppAidLen > 0 || InstAidLen > 0) {
            apdu[pos++] = (byte) 0xB6;
            int posLen = pos;
            apdu[pos++] = (byte) 0x00;

            if (ELFAidLen > 0) {
                apdu[pos++] = (byte) 0x42;
                pos = copyData(apdu, pos, ELFAid, ELFAidOff, ELFAidLen);
                apdu[posLen] += 2 + ELFAidLen;
            }
            if (AppAidLen > 0) {
                apdu[pos++] = (byte) 0x45;
                pos = copyData(apdu, pos, AppAid, AppAidOff, AppAidLen);
                apdu[posLen] += 2 + AppAidLen;
            }
            if (InstAidLen > 0) {
                apdu[pos++] = (byte) 0x93;
                pos = copyData(apdu, pos, InstAid, InstAidOff, InstAidLen);
                apdu[posLen] += 2 + InstAidLen;
            }
        }
        // Tag 0x9E is always written, followed by appletAid with its length byte.
        apdu[pos++] = (byte) 0x9E;

        pos = copyData(apdu, pos, appletAid, appletAidoff, appletAid == null ? 0 : appletAid.length - appletAidoff);

        // pos includes the 5 header bytes.
        if (pos > 255) {
            throw new JCException(-3, null, "Command does not fit in one APDU.");
        }

        // info is one byte longer than aid because copyData puts aid's length in front.
        byte[] info = new byte[1 + aidLen];
        copyData(info, 0, aid, aidOff, aidLen);

        byte[] response = sendAPDU(pos - 5, 0);
        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }

    /**
     * Delete Objects from the card, with optional ELF, application and instance AIDs.
     * @param aid AID of object to delete
     * @param appletAid data sent with tag 0x9E
     * @param cascade option used when only <code>aid</code> is given
     */
    public byte[] deleteObject (byte[] aid, int aidOff, int aidLen, byte[] ELFAid, int ELFAidOff,
                                int ELFAidLen, byte[] AppAid, int AppAidOff, int AppAidLen,byte[] InstAid,
                                int InstAidOff, int InstAidLen, byte[] appletAid, int appletAidoff, boolean cascade) {
        if(ELFAid == null && AppAid == null && InstAid == null && appletAid == null)
            return deleteObject(aid, aidOff, aidLen, cascade);

        if (aid == null || aidLen < 5 || aidLen > 16) {
            throw new JCException(-3, null,
                                  "Executable Load File or Application AID invalid.");
        }

        setHeader(0x80, 0xE4, 0x00, 0x00);
        int pos = 5;
        apdu[pos++] = (byte) 0x4F;
        pos = copyData(apdu, pos, aid, aidOff, aidLen);

        if (ELFAidLen > 0 || AppAidLen > 0 || InstAidLen > 0) {
            apdu[pos++] = (byte) 0xB6;
            int posLen = pos;
            apdu[pos++] = (byte) 0x00;

            if (ELFAidLen > 0) {
                apdu[pos++] = (byte) 0x42;
                pos = copyData(apdu, pos, ELFAid, ELFAidOff, ELFAidLen);
                apdu[posLen] += 2 + ELFAidLen;
            }
            if (AppAidLen > 0) {
                apdu[pos++] = (byte) 0x45;
                pos = copyData(apdu, pos, AppAid, AppAidOff, AppAidLen);
                apdu[posLen] += 2 + AppAidLen;
            }
            if (InstAidLen > 0) {
                apdu[pos++] = (byte) 0x93;
                pos = copyData(apdu, pos, InstAid, InstAidOff, InstAidLen);
                apdu[posLen] += 2 + InstAidLen;
            }
        }
        apdu[pos++] = (byte) 0x9E;

        pos = copyData(apdu, pos, appletAid, appletAidoff, appletAid == null ? 0 : appletAid.length - appletAidoff);

        if (pos > 255) {
            throw new JCException(-3, null, "Command does not fit in one APDU.");
        }

        int counter = 2; //1 (Tags and Lengths)
        if(ELFAidLen > 0){
            counter += 2;
        }
        if(AppAidLen > 0){
            counter += 2;
        }
        if(InstAidLen > 0){
            counter += 2;
        }
        // info holds this object's AID followed by each given AID, every one behind a length byte
        // from copyData.
        byte[] info = new byte[counter + getAID().length + ELFAidLen + AppAidLen + InstAidLen ];
        int pos2 = copyData(info, 0, getAID(), 0, getAID().length);

        if(ELFAidLen > 0){
            pos2 = copyData(info, pos2, ELFAid, ELFAidOff, ELFAidLen);
        }
        if(AppAidLen > 0){
            pos2 = copyData(info, pos2, AppAid, AppAidOff, AppAidLen);
        }
        if(InstAidLen > 0){
            copyData(info, pos2, InstAid, InstAidOff, InstAidLen);
        }

        byte[] response = sendAPDU(pos - 5, 0);
        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }

    /**
     * Delete Objects from the card. Available in SecDom not in Applet!
     * @param aid AID of object to delete
     * @param cascade if false, P1 is set to 0x80
     */
    public byte[] delete(byte[] aid, int aidOff, int aidLen, boolean cascade) {
        if (aid == null || aidLen < 5 || aidLen > 16) throw 
            new JCException(-3, null, "AID invalid.");

        // Here the cascade choice goes into P1 (0x80 when cascade is false), whereas deleteObject
        // with a boolean puts it into P2.
        setHeader(0x80, 0xE4, cascade ? 0x00 : 0x80, 0x00);
        int pos = 5;
        apdu[pos++] = (byte) 0x4F;
        apdu[pos++] = (byte) aidLen;
        System.arraycopy(aid, aidOff, apdu, pos, aidLen);
        pos += aidLen;
        byte[] info = new byte[1 + aidLen];
        System.arraycopy(apdu, 6, info, 0, info.length);

        byte[] response = sendAPDU(aidLen + 2, 0);
        return combineWithInstallInfo(JCUtil.check9000(response), info);
    }

    /**
     * Verifies a receipt received from the card.
     * The first byte of <code>apdu</code> gives the receipt length, followed by the
     * receipt and the data it was computed over (up to <code>apduLen</code>).
     * In case of an error a {@link JCException} is thrown.
     * @param apdu the receipt followed by the data
     * @param key the key used to verify
     */
    public static void verifyReceipt(byte[] apdu, int apduOff, int apduLen, OPKey key) {
        // Layout of apdu: [L | L receipt bytes | data]. The data starts at L + 1 and runs for
        // apduLen - (L + 1) bytes; with L = 8 and apduLen = 30, that is 21 bytes from offset 9.
        // Only the first L bytes of the computed receipt are compared.
        byte[] local_receipt = apdu;
        byte[] apdu_receipt;
                
        if (key == null || !(key.isDESKey() || key.isAESKey())) {
            throw new JCException(-3, null, "Invalid receipt key.");
        }
               
        apdu_receipt = generateReceipt(local_receipt, (local_receipt[0] & 0xFF) + 1, apduLen - ((local_receipt[0] & 0xFF) + 1), key);

        if (JCUtil.cmp(apdu_receipt, 0, local_receipt, 1, local_receipt[0]) != 0) {
            throw new JCException(-5, null, "Receipt verification failed.");
        } 
    }
    
    /**
     * AES keys give an AES-CMAC over the data, and DES keys an 8 byte CMAC over the padded data;
     * any other key type is refused.
     */
    public static byte[] generateReceipt(byte[] apdu, int apduOff, int apduLen, OPKey key) {
        if (key == null || !(key.isDESKey() || key.isAESKey())) {
            throw new JCException(-3, null, "Invalid receipt key.");
        }

        byte[] paddedApdu = null;        
        int len, blockSize = 8;
        byte[] apdu_receipt = null;
        
        if(key.isAESKey()){
            byte[] toBeSent = new byte[16];
            byte[] bufferFor = new byte[apduLen];
            System.arraycopy(apdu, apduOff, bufferFor, 0, apduLen);

            // For AES the receipt is an AES-CMAC over the data
            byte[] AESCMAC = null;
            AESCMAC = AESCrypto.calculateAES_CMAC(bufferFor, key.getMaterial());
            apdu_receipt = AESCMAC;
        }else{
            // For DES the data is padded (0x80, then zeros) to a multiple of 8 bytes
            len = apduLen + 1;
            // len is apduLen + 1 rounded up to a multiple of 8, so 13 or 15 data bytes give 16 and
            // 16 give 24. The 0x80 byte goes right after the data, and the rest of the new array
            // is already zero.
            while ((len % blockSize) != 0) {
                len++;
            }
            paddedApdu = new byte[len];
            System.arraycopy(apdu, apduOff, paddedApdu, 0, apduLen);
            int paddedApduOff=apduLen;
            paddedApdu[paddedApduOff] = (byte) 0x80;

            byte[] bufferFor = new byte[8];
            try {
                bufferFor = DesCrypto.calculateCmac(paddedApdu, key.getMaterial(), bufferFor);
            } catch (NXPCryptoException e) {
                throw new JCException(-5, null, "Receipt computation failed: " + e.getMessage());
            }
            apdu_receipt = bufferFor;
        }
        return apdu_receipt;

    }

    // Constructors ******************************************************************************
    public SecurityDomain(JCard card, byte[] aid, int aidOffset, int aidLen, byte messMode, 
                          byte receiptKeyNr, byte receiptKeyVersion, byte classByte) {
        super(card, aid, aidOffset, aidLen, messMode, receiptKeyNr, receiptKeyVersion, classByte);
    }

    public SecurityDomain(JCard card, byte[] aid, int aidOffset, int aidLen) {
        super(card, aid, aidOffset, aidLen);
    }
    
    /**
     * Uses the parent's card and its whole AID array, starting at offset 0.
     */
    public SecurityDomain(JCApplet parentApplet) {
        super(parentApplet.getCard(), parentApplet.getAID(), 0, parentApplet.getAID().length);
    }
    
    public SecurityDomain() {}

    // Helper methods ****************************************************************************

    // A Delegated Management response gets combined with a previous install command's
    // information into a single one.
    private byte[] combineWithInstallInfo(byte[] responseAPDU, byte[] installInfo) {
        // Byte 0 of the response is taken as the count of bytes copied from index 1, and the byte
        // at index (byte 1) + 2 must be 2. A response of 3 bytes or less yields null without
        // looking at installInfo; any longer response needs installInfo.
        if (responseAPDU.length <= 3) { // empty responseAPDU.
            return null;
        }

        if (installInfo == null) {
            throw new JCException(-7, null, "No previous Install [for load].");
        }

        if ((responseAPDU[(responseAPDU[1] & 0xFF) + 2] & 0xFF) != 2) {
            throw new JCException(-4, responseAPDU,
                    "Invalid response length. Expecting delegated operation response");
        }

        // The result is the copied response bytes followed by installInfo.
        byte[] combinedResponseAPDU = new byte[responseAPDU[0] + installInfo.length];
        System.arraycopy(responseAPDU, 1, combinedResponseAPDU, 0, responseAPDU[0]);
        System.arraycopy(installInfo, 0, combinedResponseAPDU, responseAPDU[0], installInfo.length);
        return combinedResponseAPDU;
    }

    /**
     * Sends a load block over this object's current channel and message mode.
     */
    private byte[] buildBlock(final int p1, final int p2, final byte[] data, final int off, final int len, final int[] progress) {
        return buildBlockWithMode(p1, p2, data, off, len, progress, false, scpProtocol, getMessageMode());
    }

    /**
     * Returns a formatted load block without sending it; the given scp remains this object's
     * channel afterwards.
     */
    public byte[] getBlockToSend(final int p1, final int p2, final byte[] data, final int off, final int len, final int[] progress, SCP scp, int mode) {
        return buildBlockWithMode(p1, p2, data, off, len, progress, true, scp, mode);
    }
    
    // Builds a load APDU; if flag is set the APDU is returned, else it is sent to the card.
    private byte[] buildBlockWithMode(final int p1, final int p2, final byte[] data, final int off, final int len, final int[] progress, boolean flag, SCP scp, int mode) {
        byte[] rsp = null;
        int secureMsgProtChecksum = 0;
        
        int CLA1 = 0x80;
        int INS1 = 0xE8;
        
        // The channel passed in becomes this object's scpProtocol for good. buildBlock passes the
        // current channel, so nothing changes there. getBlockToSend, however, leaves the given scp
        // installed for every later command on this object.
        scpProtocol = scp;
        if ((null != scpProtocol) && (scpProtocol.getClass().getName().endsWith("SCPversion03"))) {
            // SCP03 uses a 16 byte MAC, the other protocols 8 bytes.
            secureMsgProtChecksum = 16;
        } else {
            secureMsgProtChecksum = 8;
        }       
        apdu[0] = (byte) CLA1;
        apdu[1] = (byte) INS1;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2; 

        // A normal load APDU's data length is within one byte while
        // an extended load APDU's data length takes more bytes.
        int offset;
        // The data length is judged after secure messaging has added its bytes. With mode 0x03 and
        // SCP03, a 232 byte block counts as 232 + 8 + 16 = 256, which is above 255 and needs the
        // extended form; 231 bytes stay short. The extended header is 7 bytes (CLA, INS, P1, P2
        // and a three byte Lc), so the data starts at offset 7 instead of 5.
        if (len + ((mode & 0x01) != 0 ? 8 : 0) + ((mode & 0x03) == 0x03 ? secureMsgProtChecksum : 0) <= 255) {
            isExtendedLenLc = false;
            if (null != scpProtocol) {
                scpProtocol.setExtlenApdu(false);
            }
            offset = 5;
        } else {
            isExtendedLenLc = true;
            if (null != scpProtocol) { 
                scpProtocol.setExtlenApdu(true);
            }
            offset = 7;
        }
        // Format only: the block is returned instead of sent. Progress is not advanced, and the
        // channel's extended length flag stays as set above, so the next command has to clear it
        // itself.
        if(flag)
        {
            int lc = len;
            int lcLength = 1;
            // The array is one or two bytes longer than header plus data, and those bytes stay
            // zero. In the extended form the channel writes Lc into apdu[4..6] and those three
            // bytes are copied; in the short form only apdu[4] is copied.
            byte[] finalBlock = new byte[len + offset + (isExtendedLenLc ? 2 : 1)];
            if (isExtendedLenLc) {
                scpProtocol.updateLcForExtendedLengthApdu(apdu, lc);
                lcLength = 3;
            } else {
                apdu[4] = (byte) lc;
            }
            System.arraycopy(apdu, 0, finalBlock, 0, 4 + lcLength);
            System.arraycopy(data, off, finalBlock, offset, len);
            return finalBlock;
        }
        // Send path: the data goes into the shared apdu buffer right after the header, and
        // sendAPDU gets the plain data length. Progress is advanced only after check9000 has
        // returned.
        System.arraycopy(data, off, apdu, offset, len);
        byte[] response = sendAPDU(len, 0);
        rsp = JCUtil.check9000(response);
        // Waiters on progress are woken after every block. progress[0] grows by this block's data
        // bytes only; header, padding and MAC are not counted.
        if (progress != null) {
            synchronized (progress) {
                progress[0] += len;
                progress.notifyAll();
            }
        }
        // After each sent block the channel goes back to short length, so later commands on it are
        // not framed as extended.
        if (null != scpProtocol) {
            scpProtocol.setExtlenApdu(false);
        }
        return rsp;
    }
    
    // Exposes the next random block length, e.g. for non-uniform load units.
    public int getRandomBlockLen(int maxlen){
        // Same range as LOAD_RND uses: 1 to maxlen, at most 255.
        return nextRandomUpTo(maxlen);
    }
    
    /**
     * @param maxlen upper bound of the returned value
     * @return a random value between 1 and <code>maxlen</code> (at most 255)
     */
    private int nextRandomUpTo(int maxlen) {
        // Draws single random bytes until one lies in 1..maxlen, so the result never exceeds 255,
        // even for a larger maxlen. maxlen must be at least 1 or the loop never ends; the load
        // paths keep it at 11 or more. The shell's secure random source is created on first use.
        byte [] buf = new byte[1];
        do {
            if (null == JCShell.secureRng) JCShell.generateSecureRng();
            JCShell.secureRng.nextBytes(buf);
        }
        while (buf[0] == 0 || (buf[0] & 0xFF) > maxlen);
        return buf[0] & 0xFF;
    }
    
    // Helps constructing command data conform to a BERTLV encoding standard.
    static int copyData(byte[] apdu_orig, int off_orig, byte[] data, int off, int len) {
        // Writes a length byte followed by len bytes of data, and returns the offset just past
        // them. Lengths up to 0x7F take a single byte; longer ones take the byte sequence from
        // JCUtil.getLength. For example, len 5 at offset 5 puts the length at 5, the data at 6 to
        // 10, and returns 11. When data is null, only one zero length byte is written and len is
        // ignored, which is why callers pass 0x80 or any other length together with a null array.
        // Nothing here checks that the target has room.
        if (data != null) { // use BER encoded length.
            if (len <= 0x7F) {
                apdu_orig[off_orig++] = (byte) len;
                System.arraycopy(data, off, apdu_orig, off_orig, len);
                off_orig += len;
            } else { // use long BER encoded length.
                byte[] lens = JCUtil.getLength(len);
                System.arraycopy(lens, 0, apdu_orig, off_orig, lens.length);
                System.arraycopy(data, off, apdu_orig, off_orig+lens.length, len);
                off_orig += len + lens.length;
            }
        } else { // no data, length = 0.
            apdu_orig[off_orig] = 0;
            off_orig++;
        }
        return off_orig;
    }


    // Pads the data with 0x80 and zeros to a multiple of 8 bytes; returns the padded length.
    static int padData(byte[] data, int offset, int len) {
        // Appends 0x80, then zeros up to the next multiple of 8, and returns the padded length:
        // len 5 gives 8, len 7 gives 8, len 8 gives 16. data needs room for up to 8 more bytes
        // after offset + len.
        final int block_size = 8;
        data[offset + len++] = (byte) 0x80;  // padding.
        int fill = len % block_size;
        if (fill > 0) {
           for (int i = 0; i < block_size - fill; ++i) {
              data[offset + len + i] = 0;
           }
        } else {
            fill = block_size;
        }
        return len + (block_size - fill);
    }

    public static final int NOPAD = 0x01;
    public static final int M1    = 0x02;
    public static final int M2    = 0x03;
    public static final int M3    = 0x04;
    public static final int PKCS1 = 0x05;
    public static final int M4    = 0x06;
}
