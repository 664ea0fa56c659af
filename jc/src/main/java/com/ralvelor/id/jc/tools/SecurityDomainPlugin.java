/*
 * Provides shell commands that manage card content through a Security Domain: loading CAP files,
 * installing and deleting, making applets selectable, extradition, personalization, registry
 * updates, installing ROM packages and driving ELF upgrade sessions. Each command's arguments are
 * described by static Option, data and ArgBlock objects. A handler first calls execute with its
 * ArgBlock, which parses the arguments into those shared objects. It then reads the parsed values
 * and forwards them to a SecurityDomainPluginApi instance, or, for the upgrade commands, builds
 * the APDU itself and sends it through the SecurityDomain. Because the option objects and several
 * CapFile flags are static, each handler reads its options straight after parsing and before
 * another command can run.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.CapFile;
import com.ralvelor.id.jc.CardManager;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.SecurityDomain;
import com.ralvelor.id.jc.terminal.RemoteJCTerminal;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.crypto.NoSuchPaddingException;

/**
 * Adds thirteen Security Domain commands in front of the command list inherited from
 * OPAppletPlugin. Handlers are chosen by index, so the order of commandNames2, the switch cases in
 * execute and the list built by getCommands must stay aligned. All option state lives in static
 * fields, which every instance of this class shares.
 */
public class SecurityDomainPlugin extends OPAppletPlugin {

  /**
   * Command names in dispatch order: index 0 is handled by case 0 of execute, and so on up to
   * index 12. The array length is also the offset subtracted before a higher index goes to the
   * superclass, so inserting or reordering a name shifts every later command.
   */
  private static String[] commandNames2 = { "upload","install", "delete","make-selectable","extradite","personalize","install-rom-package","registry-update","upload-install-make-selectable","manage-upgrade-elf-start","manage-upgrade-elf-resume","manage-upgrade-elf-abort","manage-upgrade-elf-status"};

  /**
   * Carries out the card operations for every command except the manage-upgrade ones, which build
   * their APDUs in this class and send them through the SecurityDomain directly.
   */
  SecurityDomainPluginApi securityApi = new SecurityDomainPluginApi();

  /**
   * Joined command list, built on the first getCommands call and reused afterwards. Being static,
   * it is shared by all instances and is not rebuilt.
   */
  private static String[] cachedCommands;

  /**
   * Positional package ID for install-rom-package, read with getInt after irpSpec has parsed the
   * arguments.
   */
  static IntegerData irpPkgID    = new IntegerData("PKGID", "Package ID - refer to the spec of your ROM mask", 0, 4, 64, null, null);

  static JCApduData irpPkgAID    = new JCApduData("PKG-AID", "Package AID of ROM package", null);
  static JCApduData irpSdAID     = new JCApduData("SD-AID", "Security Domain AID", null);
  /**
   * --sd is optional; instRomPkgCMD passes both isSet and the parsed AID, so the API can tell an
   * absent SD from a given one.
   */
  static Option irp_sOpt         = new Option("--sd", 's', "Security Domain to associate the package/application(s) with.", irpSdAID);
  static OptionSet irpOpts       = new OptionSet(new Option[] {
                                         irp_sOpt
                                       }, null);

  /**
   * Argument order for install-rom-package: options first, then the package AID, then the package
   * ID. Parsed values stay in these static objects until the next parse.
   */
  static ArgBlock irpSpec         = new ArgBlock(new ArgEater[] {
                                        irpOpts, irpPkgAID, irpPkgID
                                        }, "Install a romized package.");


  /**
   * Help text for the hex/character data syntax, reused by --key and --iv with its first words
   * changed to 'Syntax'. The replaceAll call corrects the misspelt word once, at class
   * initialisation. In the second example, '#(' becomes 05 because it counts the enclosed bytes 61
   * 62 02 FE FF, and '#{' becomes 02 for FE FF.
   */
  final static String apduSyntax =
        ("Data syntax: HEX[|CHARS[|HEX...]]\n"
        +"where HEX is a possibly empty sequence of pairs of hex\n"
        +"digits forming a byte sequence. CHARS is a possibly empty\n"
        +"sequence of charaters. Their ASCII encoding forms a \n"
        +"sequence of bytes. The '|' switches modes (HEX/CHARS).\n"
        +"Additionally, nested elements of the form '#(...)' are \n"
        +"parsed. Instead of () you can also use the braces [], {},\n"
        +"<>. The '#(' element is replace by the number bytes \n"
        +"enclosed in the matching braces.\n"
        +"Examples:\n"
        +"   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n"
        +"   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF"
        )
        .replaceAll("charaters", "characters");

  //-------------------------------------------------------------------------
  // Command 'upload'
  //-------------------------------------------------------------------------

  static Option ldOpt         = new Option("--load-debug", 'd', "Load descriptor/debug component if available.", null);
  /**
   * Progress display is started only when JCShell.trace is off; see the thread built in uploadCMD.
   */
  static Option pOpt          = new Option("--progress", 'p', "Display upload progress.", null);
  static Option cOpt          = new Option("--components", 'c', "Load CAP-file component wise.", null);
  static Option rOpt          = new Option("--random", 'r', "Load with random APDU length.", null);
  static Option ldcustomOpt   = new Option("--load-custom", 't', "Load custom components if available.", null);
  /**
   * Enciphered load: processArgSdLoad requires --key with it. It falls back to DES/CBC, M2 padding
   * and CryptoHelper.ZERO_BLOCK as IV when -j, -e or -i are not given. It cannot be combined with
   * -c or with an already ciphered CAP file.
   */
  static Option clfdbOpt      = new Option("--clfdb", 'f',
                                           "Send encrypted load file data block.\n"
                                           +"Mandatory Option(s): -k key\n"
                                           +"Optional Option(s): -j & -e.", null);
  /**
   * Sets CapFile.UPLOAD_EXPLICIT_DAP_LFDB in processInitialArg. The upload stops there if the CAP
   * file has no encoded DAP blocks.
   */
  static Option xOpt          = new Option("--explicit", 'x', "Load DAP block and load file data blocks separately.", null);
  /**
   * After the load, processArgUploadInstall installs and selects the package's single applet. The
   * instance AID is derived there from the applet AID.
   */
  static Option autoOpt       = new Option("--auto", 'a',
                                              "Auto-install/select applet. The instance AID is generated\n"
                                              +"by appending 'i' to the applet AID. If the applet AID consists of 16 bytes\n"
                                              +"already, the last character is replaced by 'i' (or 'x' if already equals 'i').", null);
  static StringData uplPkgName = new StringData("package-name", "Java package name.", null);
  /**
   * When set, the name is passed to the CapFile constructor to pick the package; otherwise null is
   * passed.
   */
  static Option pkgNameOpt    = new Option("--package", 'l', "Package name to look for in the CAP-file", uplPkgName);
  static JCApduData uplSdAID  = new JCApduData("SD-AID", "Security Domain AID", null);
  /**
   * Overrides the target SD AID. Without it, a plaintext CAP goes to getAID(), and a ciphered one
   * goes to the CLSD AID from its first Meta-Inf block when such a block exists.
   */
  static Option sOpt          = new Option("--sd", 's', "Security Domain to associate the package/application(s) with.", uplSdAID);
  static JCApduData uplParam  = new JCApduData("parameters", "Load parameters in raw (TLV) format.", null);
  /**
   * Raw TLV bytes passed unchanged as install-for-load parameters; null is used when the option is
   * absent.
   */
  static Option mOpt          = new Option("--params", 'm',
                                            "System specific load parameters in TLV format (VOP/GP):\n"
                                            +" Tags: 0xEF - system specific parameters:\n"
                                            +"         0xC6 - non volatile code space limit\n"
                                            +"         0xC7 - volatile data space limit\n"
                                            +"         0xC8 - non volatile data space limit\n\n"
                                            +"System specific load parameters in TLV format (GSM 03.48):\n"
                                            +" Tags: 0xEF - system specific parameters:\n"
                                            +"         0xC6 - non volatile memory space required for package loading\n"
                                            +"         0xC8 - non volatile memory requirements for installation\n"
                                            +"         0xC7 - volatile memory requirements for installation"
                                            , uplParam);
  static StringData uplBLen   = new StringData("length", "Max. block (APDU) length.", null);
  /**
   * Parsed with Integer.parseInt in processArgUploadInstall, so a non-numeric value throws
   * NumberFormatException there. Without the option, the block length is 240 or the CardManager's
   * maximum.
   */
  static Option bOpt          = new Option("--block_length", 'b',
                                            "Max. block (APDU) length sent to the card during package upload."
                                            , uplBLen);

  /**
   * Algorithm name handed to uploadCMDApi as typed. processArgSdLoad rejects only an empty string
   * itself.
   */
  static Option ciphOpt       = new Option("--mode", 'j',
                                            "To be used only if -f option is set i.e., required only for ciphered load file data block\n"+
                                            "The mode of operation. The size of the provided key\n" +
                                            "determines if single DES or triple DES with 2 or 3 keys\n" +
                                            "has to be performed.\n" +
                                            "The following modes are supported:\n" +
                                            "DES     - Equivalent with 'DES/ECB'\n" +
                                            "DES/ECB - Perform an encryption/decryption task in\n" +
                                            "          ECB mode (Electronic Code Book), i.e. each\n" +
                                            "          input block is encrypted/decrypted on it's\n" +
                                            "          own.\n" +
                                            "DES/CBC - Perform an encryption/decryption task in\n" +
                                            "          CBC mode (Cipher Block Chaining), i.e. the\n" +
                                            "          input of any subsequent block depends on the\n" +
                                            "          cryptographic output of the previous block.\n" +
                                            "AES     - Equivalent with 'AES/ECB'\n" +
                                            "AES/ECB - Perform an encryption/decryption task in\n" +
                                            "          ECB mode(Electronic Code Book), i.e. each\n" +
                                            "          input block is encrypted/decrypted on it's\n" +
                                            "          own.\n" +
                                            "AES/CBC - Perform an encryption/decryption task in\n" +
                                            "          CBC mode (Cipher Block Chaining), i.e. the\n" +
                                            "          input of any subsequent block depends on the\n" +
                                            "          cryptographic output of the previous block.\n" +
                                            "          Note: Only 'NOPAD' and 'M4' are valid padding modes for AES algorithm.\n"+
                                            "RSA     - Perform an encryption/decryption task in RSA Mode\n" +
                                            "          Note : Only 'NOPAD' and 'PKCS1' are valid padding modes for RSA algorithm.\n\n",
                                             new StringData("algorithm", null, null));

  /**
   * Resolved with CryptoHelper.getPaddingId. An unknown name makes processArgUploadInstall throw
   * before INSTALL for load is sent, provided --clfdb is also set.
   */
  static Option padOpt        = new Option("--pad", 'e',
                                            "To be used only if -f option is set i.e., required only for ciphered load file data block\n"+
                                            "Defines the padding algorithm to be applied.\n" +
                                            "If this mode is used in encipherment operation, the\n" +
                                            "provided plaintext data will be padded accordingly. If\n" +
                                            "this mode is used in decipherment operation, the\n" +
                                            "deciphered plaintext data will be checked if the correct\n" +
                                            "padding has been applied.\n" +
                                            "The following padding algorithms are available:\n" +
                                            "'NOPAD' - No padding will be performed, i.e. the provided\n" +
                                            "          data will be provided unaltered to the cipher\n" +
                                            "          engine and thus it must be blocksize aligned.\n" +
                                            "'M2' - The data is right padded with a single '1' bit plus\n" +
                                            "       as few as possible '0' bits necessary to obtain a\n" +
                                            "       data string whose length is a positive integer\n" +
                                            "       multiple of the blocksize.\n" +
                                            "'M4' - Append an 0x80 to the right of the data block,\n"+
                                            "       If the resultant data block length is a multiple\n"+
                                            "       of BLOCK SIZE, no further padding is required.\n" +
                                            "       Append binary zeroes to the right of the data block\n"+
                                            "       until the data block length is a multiple of BLOCK SIZE\n" +
                                            "       NOTE : It shall be used only with AES.\n" +
                                            "'PKCS1' - Padding according to PKCS#1 v1.5 std.It will be used ONLY in \n" +
                                            "\t    case of RSA \n"+
                                            "This parameter is optional, if it is not present,\n" +
                                            "it defaults to M2.\n",
                                            new StringData("algorithm", null, null));

  /**
   * Required whenever --clfdb is set. It is read through getArgSpec because no named field holds
   * its JCApduData.
   */
  static Option keyOpt        = new Option("--key", 'k',
                                            "To be used only if -f option is set i.e., required only for ciphered load file data block\n"+
                                            "A sequence of symbols that controls the operation of a\n" +
                                            "cryptographic transformation (e.g., encipherment,\n" +
                                            "decipherment, cryptographic check function computation,\n" +
                                            "signature generation or signature verification)\n" +
                                            "When mode is RSA, the key will contain the RSA \n " +
                                            "key modulus and exponent. \n[len modulus][modulus][len exponent][exponent]\n\n"+
                                            apduSyntax.replaceFirst("Data syntax", "Syntax")+"\n",
                                                new  JCApduData("key", null, null));

  /**
   * Flag passed straight to uploadCMDApi, in both the enciphered and the plain load path.
   */
  static Option loadICVOpt    = new Option("--licv", 'v',
                                            "When set, loads the ICV to the card(Either from cap or the user provided value)\n"+
                                            ".User value is used only if the ICV block is absent in cap file", null);

  /**
   * Allowed only together with --clfdb; uploadCMD rejects it otherwise, before the CAP file is
   * read. Without it, the IV is CryptoHelper.ZERO_BLOCK.
   */
  static Option ivOpt         = new Option("--iv", 'i',
                                            "To be used only if -f option is set i.e., required only for ciphered load file data block\n"+
                                            "The initialization vector to seed the initial\n" +
                                            "transformation function which is applied at the\n" +
                                            "beginning of the MAC algorithm.\n\n"
                                            +apduSyntax.replaceFirst("Data syntax", "Syntax")+"\n",
                                            new JCApduData("vector", null, null));

  static FileData capName     = new FileData("CAP-file", "Name of the CAP-file to be loaded."
                                            , null, false, 0);
  static StringData capSDUploadHashAlg  = new StringData("Hash Algorithm", " Specifies whether SHA1/ SHA-256 digest to be used. ", null);
  /**
   * For plaintext CAP files the value is stored in cap.hashAlgorithm as typed; 'SHA2' only prints
   * a hint and is still stored. Ciphered CAP files ignore it and always use SHA-256.
   */
  static Option capSDUploadHashAlgOpt   = new Option("--hashAlgo", 'h', "Option is used to decide what SHA digest to be used. ", capSDUploadHashAlg);

  static FileData saveToFile  = new FileData("save-to-file", "Name of the file where APDU list is to be saved.", null, false,
                                             0);
  /**
   * Target of setApduListFile. Any existing file of that name is deleted and recreated empty for
   * each upload.
   */
  static Option saveToFileOpt = new Option("--save-to-file", 'g', "Option is for name of the file where APDU list is to be saved.",
                                           saveToFile);

  /**
   * Every option accepted by upload. uploadCMD reads each of them right after uplSpec has parsed.
   */
  static OptionSet uplOpts  = new OptionSet(new Option[] {
                                              pOpt, cOpt, rOpt, ldcustomOpt, pkgNameOpt, sOpt, mOpt, bOpt, autoOpt, ldOpt,
                                              clfdbOpt, xOpt, ciphOpt, padOpt, keyOpt, loadICVOpt, ivOpt, capSDUploadHashAlgOpt, saveToFileOpt
                                            }, null);

  /**
   * upload takes its options first, then the CAP file name. The notes describe option combinations
   * that processInitialArg and processArgUploadInstall enforce.
   */
  static ArgBlock uplSpec = new ArgBlock(new ArgEater[] {
                                           uplOpts, capName
                                         }, "Load a package onto the card via the Card Manager.\n\n"
                                         +"NOTE: \n"
                                         +"1. -c|--components and -f|--clfdb options are mutually exclusive.\n"
                                         +"2. If -f|--clfdb option is set,"
                                         +"if algorithm is not provided by the user - "
                                         +"algorithm DES/CBC with M2 padding shall be used.\n"
                                         +"3. SHA2 indicates the hashing algorithm SHA 256.\n"
                                         +"4. Based on JCOP version, JCShell will decide on which hash algorithm should be used to generate digest over the load file data\n"
                                         +"   For JCOP version 2.4.x, JCShell supports only 'SHA1' hashing algorithm."+"\n"
                                         +"   For JCOP version 3.0 and above, JCShell supports both SHA1 and SHA-256 hashing algorithm."+"\n"
                                         +"5. If block length provided by user is greater than 255 bytes, extended length APDUs shall be used.\n"
                                         +"   The block length is fixed when security level for auth is plain or mac.\n"
                                         +"   For auth=enc, the parameter poses an upper limit for the total block length which contains the encrypted data and MAC.\n"
                                         +"   The length of the encrypted data is a multiple of 16 for AES, and a multiple of 8 for DES.\n"
                                         +"   MAC length is 8 in both cases.\n"
                                         +"   For more details, refer the Global Platform Specification.\n"
                                         +"6. Option -f|--clfdb for ciphered cap file is not allowed. \n"
                                         +"7. Loading ciphered cap file with -c|--components or -d|--load-debug options is disallowed. \n"
                                         +"8. Options -t|--load-custom, -j|--mode algorithm, -e|--pad algorithm, -k|--key key, -i|--iv vector are not supported for "
                                         +"ciphered cap file loading. \n"
                                         +"9. If given Ciphered CAP file has 'CLSD AID' stored in Meta-Inf, upload command reads 'CLSD AID' from Meta-Inf "
                                         +"and loads data to specified CLSD. "
                                        );

  //-------------------------------------------------------------------------
  // Command 'install'
  //-------------------------------------------------------------------------

  static Option isOpt      = new Option("--security-domain", 's', "Security Domain privilege.", null);
  /**
   * Privilege flags for install. Both installCMD and loadInstallMakeSelectableCMD turn them into
   * bits of the first privilege byte; --sd-dap and --mandated-dap also set the Security Domain bit
   * 0x80.
   */
  static Option ibOpt      = new Option("--sd-dap", 'b', "Security Domain with DAP verification.", null);
  static Option ieOpt      = new Option("--delegation", 'e', "Security Domain with delegated management.", null);
  static Option ilOpt      = new Option("--cm-lock", 'l', "Card Manager lock privilege.", null);
  static Option itOpt      = new Option("--terminate", 't', "Card terminate privilege.", null);
  static Option idOpt      = new Option("--default", 'd', "Implicit selectable (default) applet.", null);
  static Option ipOpt      = new Option("--pin-change", 'p', "PIN change privilege.", null);
  static Option imOpt      = new Option("--mandated-dap", 'm', "Security Domain with mandated DAP verification.", null);
  /**
   * From here to --contactlessself the flags fill the second and third privilege bytes, which only
   * installCMD builds.
   */
  static Option itrstpthOpt   = new Option("--trusted-path", 'r', "Trusted Path privilege.", null);
  static Option iauthmngeOpt  = new Option("--auth-manage", 'a', "Authorized Management privilege.", null);
  static Option itknmngeOpt   = new Option("--token-manage", 'h', "Token Management privilege.", null);
  static Option iglbdltOpt    = new Option("--global-delete", 'j', "Global Delete privilege.", null);
  static Option iglblckOpt    = new Option("--global-lock", 'u', "Global Lock privilege.", null);
  static Option iglbRgsOpt    = new Option("--global-registry", 'w', "Global Registry privilege.", null);
  static Option ifnlappOpt    = new Option("--final-application", 'f', "Final Application privilege.", null);
  static Option iglbSrvceOpt  = new Option("--global-service", 'z', "Global Service privilege.", null);
  static Option ircptGenOpt         = new Option("--receipt-gen", 'v', "Receipt generation privilege.", null);
  static Option iciphLdDBlkOpt      = new Option("--ciphered", 'x', "Ciphered Load File Data Block privilege.", null);
  static Option icontactLessActOpt = new Option("--contactless", 'c', "Contactless Activation privilege.", null);
  static Option icontactLessSelfActOpt = new Option("--contactlessself", 'g', "Contactless Self-Activation privilege.", null);

  final static int LENGHT_BYTE          = 1;


  static JCApduData iParams   = new JCApduData("params", "Install parameters (TLV format).", null);
  /**
   * Raw TLV install parameters. When the option is absent, defaultInstallParam is used, and
   * installCMD then lets InstallParameters add tag 0xEF content from the options listed in iOpts.
   */
  static Option iqOpt         = new Option("--install-param", 'q',
                                           "Install parameters in TLV format (VOP/GP):\n"
                                           +" Tags: 0xC9 - application specific parameters\n"
                                           +"       0xEF - system specific parameters:\n"
                                           +"         0xC6 - non volatile code space limit\n"
                                           +"         0xC7 - volatile data space limit\n"
                                           +"         0xC8 - non volatile data space limit\n\n"
                                           +"Install parameters in TLV format (GSM 03.48):\n"
                                           +" Tags: 0xEF - system parameters\n"
                                           +"         0xC8 - non volatile memory required for installation\n"
                                           +"         0xC7 - volatile memory required for installation\n"
                                           +"         0xCA - GSM applet specific parameters\n"
                                           +"       0xC9 - applet specific parameters\n\n"
                                           +"GSM applet specific parameters are:\n"
                                           +" 1 byte     - Length of Access Domain field\n"
                                           +" 1-n bytes  - Access Domain:\n"
                                           +"              Either one or three bytes! Possilbe values:\n"
                                           +"                1 byte : 0x00 - Full access to the GSM file system\n"
                                           +"                1 byte : 0xFF - No access to the GSM file system\n"
                                           +"                3 bytes: 0x01 - APDU access mechanism:\n"
                                           +"                           0x0000 - No access\n"
                                           +"                           0x0001 - ALWAYS\n"
                                           +"                           0x0002 - CHV1\n"
                                           +"                           0x0004 - CHV2\n"
                                           +"                           0x0010 - ADM\n"
                                           +"                           (combinations of these bits are allowed!)\n"
                                           +" 1 byte     - Priority level of the Toolkit applet instance\n"
                                           +" 1 byte     - Maximum number of timers allowed\n"
                                           +" 1 byte     - Maximum text length for a menu entry\n"
                                           +" 1 byte     - Maximum number of menu entries\n"
                                           +" 1 byte     - Position of the first menu entry ('00' means last)\n"
                                           +" 1 byte     - Identifier of the first menu entry ('00' means don't care)\n"
                                           +" ...\n"
                                           +" 1 byte     - Position of the last menu entry ('00' means last)\n"
                                           +" 1 byte     - Identifier of the last menu entry ('00' means don't care)\n\n"
                                           +" Install parameters in TLV format (GP 2.2.1):\n"
                                           +" Tags: 0xC9 - Application specific parameters\n"
                                           +"       0xEF - System specific parameters\n"
                                           +"          0xC7 - Volatile Memory quota\n"
                                           +"          0xC8 - Non Volatile Memory Quota\n"
                                           +"          0xCB - Global Service Parameters\n"
                                           +"          0xD7 - Volatile Reserved Memory\n"
                                           +"          0xD8 - Non Volatile Reserved Memory\n"
                                           +"          0xCA - TS 102 226 specific parameter\n"
                                           +"          0xCF - Implicit selection parameter\n"
                                           +"       0xEA - TS 102 226 specific template\n"
                                           +"       0xB6 - Control reference template for Digital Signature(Token)\n"
                                           +"          0x42 - Identification number of SD with Token verification privilege.\n"
                                           +"          0x45 - Image number of SD with Token verification privilege.\n"
                                           +"          0x5F20 - Application provider identifier.\n"
                                           +"          0x93 - Token identifier/number.\n "
                                           , iParams);
  static JCApduData iInst       =  new JCApduData("AID", "Instance AID.", null);
  /**
   * Instance AID. It is optional for install, where null is passed, but mandatory for
   * upload-install-make-selectable, which throws before anything is sent when it is missing.
   */
  static Option iiOpt         = new Option("--instance-aid", 'i', "Desired instance AID.", iInst);
  /**
   * Passed to installCMDApi as its boolean argument.
   */
  static Option ioOpt         = new Option("--install-only", 'o', "Install the applet only, don't make it selectable.",
                                           null);
  static JCApduData iPkgAID     = new JCApduData("pkgAID", "AID of the package (Load File) to install from.", null);
  static JCApduData iAppAID     = new JCApduData("appAID", "AID of the applet (Executable Module within the Load File) to be installed."
				, null);

  /**
   * Includes the InstallParameters options. They are not read in installCMD directly but by the
   * InstallParameters.populateTagEF... helpers.
   */
  static OptionSet iOpts  = new OptionSet(new Option[] {
                                              ieOpt, ilOpt, itOpt, idOpt, ipOpt, isOpt, ibOpt, imOpt
                                              , itrstpthOpt, iauthmngeOpt, itknmngeOpt, iglbdltOpt, iglblckOpt,
                                              iglbRgsOpt, ifnlappOpt, iglbSrvceOpt
                                              ,ircptGenOpt, iciphLdDBlkOpt, icontactLessActOpt,icontactLessSelfActOpt, iqOpt, iiOpt, ioOpt
                                              , InstallParameters.implSelectOpt
                                              , InstallParameters.initStateOpt
                                              , InstallParameters.cppProfileOpt
                                              , InstallParameters.recoAlgoOpt
                                              , InstallParameters.contProcOpt
                                              , InstallParameters.ciaParamsOpt
                                              , InstallParameters.protoAOpt
                                              , InstallParameters.protoBOpt
                                              , InstallParameters.protoFOpt
                                              , InstallParameters.dispTempOpt
                                              , InstallParameters.headAppOpt
                                              , InstallParameters.grpAuthAddOpt
                                              , InstallParameters.grpAuthRemOpt
                                              , InstallParameters.crelAddOpt
                                              , InstallParameters.crelRemOpt
                                              , InstallParameters.polRestOpt
                                              , InstallParameters.appDisDataOpt
                                              , InstallParameters.appFamilyOpt
                                              , InstallParameters.dispReqIndiOpt

                                              , InstallParameters.cumMemVolaOpt
                                              , InstallParameters.cumMemNonVolaOpt
                                            }, null);

  /**
   * install takes its options, then the package AID, then the applet AID.
   */
  static ArgBlock iSpec   = new ArgBlock(new ArgEater[] {
                                           iOpts, iPkgAID, iAppAID
                                         }, "Install an applet (via the Card Manager) with certain privileges"
                                         +" and, if desired, make it selectable."
                                         +"\nPrivileges not specified at command line will be set to zero."
                                        );

  //-------------------------------------------------------------------------
  // GLOBALS
  //-------------------------------------------------------------------------

  static final byte[] defaultInstallParam = new byte[] { (byte)0xC9, 0 };


  //-------------------------------------------------------------------------
  // Command 'upload-install-make-selectable'
  //-------------------------------------------------------------------------

  static Option loadOpt       = new Option("--load-debug", 'd', "Load descriptor/debug component if available.", null);
  /**
   * These options of upload-install-make-selectable are objects separate from upload's, so the two
   * commands do not share parsed values. The install privilege options and -q/-i are the
   * exception: they are reused from the install command.
   */
  static Option prOpt         = new Option("--progress", 'p', "Display upload progress.", null);
  static Option comOpt        = new Option("--components", 'c', "Load CAP-file component wise.", null);
  static Option ranOpt        = new Option("--random", 'r', "Load with random APDU length.", null);

  static StringData upldPkgName = new StringData("package-name", "Java package name.", null);
  static Option pkgeNameOpt   = new Option("--package", 'l', "Package name to look for in the CAP-file", upldPkgName);
  static JCApduData upldSdAID = new JCApduData("SD-AID", "Security Domain AID", null);
  static Option sdmOpt        = new Option("--sd", 's', "Security Domain to associate the package/application(s) with.", upldSdAID);
  static JCApduData upldParam = new JCApduData("parameters", "Load parameters in raw (TLV) format.", null);
  static Option paramOpt      = new Option("--params", 'm',
                                           "System specific load parameters in TLV format (VOP/GP):\n"
                                           +" Tags: 0xEF - system specific parameters:\n"
                                           +"         0xC6 - non volatile code space limit\n"
                                           +"         0xC7 - volatile data space limit\n"
                                           +"         0xC8 - non volatile data space limit\n\n"
                                           +"System specific load parameters in TLV format (GSM 03.48):\n"
                                           +" Tags: 0xEF - system specific parameters:\n"
                                           +"         0xC6 - non volatile memory space required for package loading\n"
                                           +"         0xC8 - non volatile memory requirements for installation\n"
                                           +"         0xC7 - volatile memory requirements for installation"
                                           , upldParam);
  static StringData upldBLen  = new StringData("length", "Max. block (APDU) length.", null);
  static Option blkOpt        = new Option("--block_length", 'b',
                                           "Max. block (APDU) length sent to the card during package upload."
                                           , upldBLen);

  /**
   * Name reused as a local String in uploadCMD, which shadows it there. In
   * loadInstallMakeSelectableCMD this static FileData is meant.
   */
  static FileData capfileName = new FileData("CAP-file", "Name of the CAP-file to be loaded.", null, false, 0);
  static JCApduData iAppltAID = new JCApduData("appAID", "AID of the applet (Executable Module within the Load File) to be installed."
    				, null);

  static OptionSet iloadOpts  = new OptionSet(new Option[] {
                                                                 ieOpt, ilOpt, itOpt, idOpt, ipOpt, isOpt, ibOpt, imOpt, iqOpt, iiOpt
                                                               }, null);

  static StringData capSDloadInstallSelectHashAlg  = new StringData("Hash Algorithm", " Specifies whether SHA1/ SHA-256 digest to be used. ", null);
  static Option capSDloadInstallSelectHashAlgOpt   = new Option("--hashAlgo", 'h', "Option is used to decide what SHA digest to be used. ", capSDloadInstallSelectHashAlg);

  /**
   * Mixes load options with the install options ieOpt to iiOpt, which are also members of iOpts.
   * Only first-byte privileges are offered, matching the single privilege byte built for this
   * command.
   */
  static OptionSet upldOpts  = new OptionSet(new Option[] {
                                              prOpt, comOpt, ranOpt, pkgeNameOpt, sdmOpt, paramOpt, blkOpt, loadOpt, capSDloadInstallSelectHashAlgOpt, ieOpt, ilOpt, itOpt, idOpt, ipOpt, isOpt, ibOpt, imOpt, iqOpt, iiOpt
                                            }, null);

  /**
   * Argument order: options, then the applet AID, then the CAP file.
   */
  static ArgBlock upldSpec = new ArgBlock(new ArgEater[] {
                                                upldOpts, iAppltAID, capfileName
                                         }, "GLOBAL PLATFORM INSTALL [for load, install and make selectable] cmd. \n"
                                         + "Load a package onto the card via the Card Manager.\n\n"
                                         +"NOTE:\n"
                                         +"1. -c|--components and -f|--clfdb options are mutually exclusive.\n"
                                         +"2. If -f|--clfdb opt is set,if algorithm is not provided by the user - algorithm DES/CBC with M2 padding shall be used.\n"
                                         +"3. SHA2 indicates the hashing algorithm SHA 256.\n"
                                         +"4. Based on JCOP version, JCShell will decide on which hash algorithm should be used to generate digest over the load file data\n"
                                         +"   For JCOP version 2.4.x, JCShell supports only 'SHA1' hashing algorithm."+"\n"
                                         +"   For JCOP version 3.0 and above, JCShell supports both SHA1 and SHA-256 hashing algorithm."+"\n"
                                         +"5. If block length provided by user is greater than 255 bytes, extended length APDUs shall be used.\n"
                                         +"   The block length is fixed when security level for auth is plain or mac.\n"
                                         +"   For auth=enc, the parameter poses an upper limit for the total block length which contains the encrypted data and MAC.\n"
                                         +"   The length of the encrypted data is a multiple of 16 for AES, and a multiple of 8 for DES.\n"
                                         +"   MAC length is 8 in both cases.\n"
                                         +"   For more details, refer the Global Platform Specification.\n"
                                         +"6. Loading ciphered cap file with -c|--components or -d|--load-debug options is disallowed.\n"
                                         +"7. If given Ciphered CAP file has 'CLSD AID' stored in Meta-Inf, upload command reads 'CLSD AID' from Meta-Inf "
                                         +"and loads data to specified CLSD."
                                        );

  //-------------------------------------------------------------------------
  // Command 'delete'
  //-------------------------------------------------------------------------

  static JCApduData dAID      = new JCApduData("AID", "AID of object to be deleted.", "");
  /**
   * -r and -c are passed to deleteCMDApi only on the AID path (dSpec); the key path passes false
   * for both.
   */
  static Option dOpt          = new Option("--delete-related", 'r',
                                           "Also delete related objects (related instances of a package)."
                                           , null);
  static Option cumDelOpt     = new Option("--delete-cumulative", 'c',
                                           "Cumulative delete (Delete a root Security Domain and all associated Applications)."
                                           , null);
  static OptionSet dOpts  = new OptionSet(new Option[] {
                                            dOpt, cumDelOpt
                                          }, null);
  /**
   * deleteCMD uses three specs: dSpec for AID deletes, dSpecKeys when the first argument is -k,
   * and dSpecComplete when no argument is given.
   */
  static ArgBlock dSpec   = new ArgBlock(new ArgEater[] {
                                           dOpts, dAID
                                         }, "Global Platform DELETE command. Delete a uniquely identifiable\n"
                                         +"object such as an Executable Load File, an Application or an\n"
                                         +"Executable Load File and its related Applications.\n"
                                         +"Delete a root Security Domain and all associated Applications.");
  
  /**
   * Key Version Number for -k, read with getInt after dSpecKeys has parsed.
   */
  static IntegerData delKeyVer= new IntegerData("KVN", "KVN of the keys to be deleted.", 0, 0, 255, null, null);
  static Option delKeyOpt     = new Option("--delete-key",'k',
	                                   "Delete all keys with the specified Key Version Number.", delKeyVer);

  static ArgBlock dSpecKeys   = new ArgBlock(new ArgEater[] {
                                           delKeyOpt
                                         }, "Global Platform DELETE command. Delete a uniquely identifiable\n"
                                         +"object such as an Executable Load File, an Application or an\n"
                                         +"Executable Load File and its related Applications or a SCP keys.\n"
                                         +"Delete a root Security Domain and all associated Applications.");

  static OptionSet dOptsComplete  = new OptionSet(new Option[] {
		                                    delKeyOpt, dOpt, cumDelOpt
                                          }, null);

  /**
   * The full spec, combining -k with the AID options. deleteCMD uses it only for calls without
   * arguments.
   */
  static ArgBlock dSpecComplete   = new ArgBlock(new ArgEater[] {
                                           dOptsComplete, dAID
                                         }, "Global Platform DELETE command. Delete a uniquely identifiable\n"
                                         +"object such as an Executable Load File, an Application or an\n"
                                         +"Executable Load File and its related Applications or a key.\n"
                                         +"Delete a root Security Domain and all associated Applications.");

  //-------------------------------------------------------------------------
  // Command 'make-selectable'
  //-------------------------------------------------------------------------

  static JCApduData msAID    = new JCApduData("AID", "AID of the applet instance to be made selectable.", "");
  /**
   * Selects privilege value 4 instead of 0 in makeSelectableCMD.
   */
  static Option msDefaultOpt = new Option("--default-applet", 'd', "Set the Implicit Selectable (default applet) privilege.", null);

  static JCApduData mParams   = new JCApduData("params", "Install parameters (TLV format).", null);
  /**
   * Raw TLV parameters; makeSelectableCMD passes null with length 0 when this is absent.
   */
  static Option mqOpt         = new Option("--param", 'q',
                                           "registry-update parameters in TLV format GP 2.2.1 (11.5.2.3.7):\n"
                                           , mParams);
  /**
   * make-selectable takes -d and -q, then the instance AID.
   */
  static ArgBlock msSpec  = new ArgBlock(new ArgEater[] {
                                           msDefaultOpt, mqOpt, msAID
                                         }, "Make a previously installed applet selectable. Corresponds with the\n"
                                         +"Global Platform Install [for make selectable] command.");


  //-------------------------------------------------------------------------
  // Command 'extradite'
  //-------------------------------------------------------------------------

  static JCApduData exSdAID    = new JCApduData("sdAID", "AID of the Security Domain to which the applet is\n"
                                                +"to be extradited.", "");
  static JCApduData exAppAID   = new JCApduData("appAID", "AID of the applet instance to be extradited.", "");

  static JCApduData eParams   = new JCApduData("params", "Extradition parameters (TLV format).", null);
  /**
   * Raw TLV passed together with its isSet flag; extraditeCMD reads the data even when the option
   * is absent.
   */
  static Option eqOpt         = new Option("--install-param", 'q',
                                           "Install parameters in TLV format (VOP/GP):\n"
                                           +" Tags: 0xB6 - Control Reference Template for Digital Signature (Token)\n"
                                           +"         0x42   - Token Issuer id\n"
                                           +"         0x45   - Card Image Number\n"
                                           +"         0x5F20 - Application Provider identifier\n"
                                           +"         0x93   - Token identifier/number (digital signature counter)\n"
                                           , eParams);

  /**
   * Argument order: parameters, then the target Security Domain AID, then the applet instance AID.
   */
  static ArgBlock exSpec  = new ArgBlock(new ArgEater[] {
                                           eqOpt, exSdAID, exAppAID
                                         }, "Extradite an applet to another Security Domain. Corresponds with the\n"
                                         +"Global Platform Install [for extradition] command.");


  //-------------------------------------------------------------------------
  // Command 'registry-update'
  //-------------------------------------------------------------------------

  static Option sdOpt          = new Option("--security-domain", 's', "A Security Domain.", null);
  static Option sddapOpt       = new Option("--sd-dap", 'b', "Security Domain with DAP verification.", null);
  static Option dlgteOpt       = new Option("--delegation", 'e', "Security Domain with delegated management.", null);
  static Option cmlockOpt      = new Option("--cm-lock", 'l', "Card Manager lock privilege.", null);
  static Option trmntOpt       = new Option("--terminate", 't', "Card terminate privilege.", null);
  /**
   * In registry-update the 0x04 bit of the first byte comes from --reset, while install sets that
   * same bit from --default.
   */
  static Option rstOpt         = new Option("--reset", 'r', "Card reset privilege.", null);
  static Option pnchngOpt      = new Option("--pin-change", 'p', "PIN change privilege.", null);
  static Option mndtdapOpt     = new Option("--mandated-dap", 'm', "Security Domain with mandated DAP verification.", null);
  static Option trstpthOpt     = new Option("--trusted-path", 'i', "Trusted Path privilege.", null);
  static Option authmngeOpt    = new Option("--auth-manage", 'a', "Authorized Management privilege.", null);
  static Option tknmngeOpt     = new Option("--token-manage", 'h', "Token Management privilege.", null);
  static Option glbdltOpt      = new Option("--global-delete", 'd', "Global Delete privilege.", null);
  static Option glblckOpt      = new Option("--global-lock", 'o', "Global Lock privilege.", null);
  static Option glbRgsOpt      = new Option("--global-registry", 'w', "Global Registry privilege.", null);
  static Option fnlappOpt      = new Option("--final-application", 'f', "Final Application privilege.", null);
  static Option glbSrvceOpt    = new Option("--global-service", 'z', "Global Service privilege.", null);
  static Option rcptGenOpt     = new Option("--receipt-gen", 'v', "Receipt generation privilege.", null);
  static Option ciphLdDBlkOpt  = new Option("--ciphered", 'x', "Ciphered Load File Data Block privilege.", null);
  static Option contactLessActOpt = new Option("--contactless", 'c', "Contactless Activation privilege.", null);
  static Option contactLessSelfActOpt = new Option("--contactlessself", 'g', "Contactless Self-Activation privilege.", null);
  static JCApduData rParams   = new JCApduData("params", "Install parameters (TLV format).", null);
  static Option rqOpt          = new Option("--install-param", 'q',
                                            "registry-update parameters in TLV format GP 2.2.1 (11.5.2.3.7):\n"
                                            , rParams);
  /**
   * The privilege bytes are always computed, but registryUpdateCMD sends them only when this is
   * set; otherwise it passes null.
   */
  static Option privOpt        = new Option("--privilege", 'j', "Include privilege bytes in cmd.", null);
  static Option extraditeOpt   = new Option("--extradite", 'k', "Perform extradition.", null);

  static JCApduData regUpSdAID   = new JCApduData("sdAID", "AID of the Security Domain to which the applet is\n"
                                                  +"to be extradited.", "");
  /**
   * The SD AID and the applet AID are options here (-y and -n), not positional arguments. Each is
   * passed with its own isSet flag.
   */
  static Option rsOpt            = new Option("--sd", 'y', "Security Domain to associate the package/application(s) with.", regUpSdAID);
  static JCApduData regUpAppAID  = new JCApduData("appAID", "AID of the applet instance.", "");
  static Option raOpt            = new Option("--ap", 'n', "AID of the applet instance", regUpAppAID);

  /**
   * registry-update takes only options. Several short letters differ from install, for example -i
   * is trusted path here and -d is global delete.
   */
  static OptionSet pOpts  = new OptionSet(new Option[] {
                                            sdOpt, sddapOpt, dlgteOpt, cmlockOpt, trmntOpt, rstOpt, pnchngOpt,
                                            mndtdapOpt, trstpthOpt, authmngeOpt, tknmngeOpt, glbdltOpt, glblckOpt,
                                            glbRgsOpt, fnlappOpt, glbSrvceOpt, rcptGenOpt, ciphLdDBlkOpt, contactLessActOpt,contactLessSelfActOpt,
                                            rqOpt, rsOpt, raOpt, extraditeOpt, privOpt
                                          }, null);
  static ArgBlock regUpdateSpec  = new ArgBlock(new ArgEater[] {
                                           pOpts
                                         }, "Corresponds with the Global Platform Install [for registry update] command.\n"
                                         +"Modify GlobalPlatform Registry data associated with an Application.\n"
                                         +"This process also allows the restricting of Card Content Management functionality\n"
                                         +"of a specific Security Domain or OPEN itself ( if AppID is not provided)\n"
                                         +"The Application AID shall be present except when modifying the functionality of the OPEN.\n"
                                         +"For updating or revoking privileges the Privileges options shall be present.\n"
                                         +"Privileges not specified at command line will be unset if --privilege option is present."
                                         +"\nAn extradition may also be performed. "
                                       );

  //-------------------------------------------------------------------------
  // Command 'personalize'
  //-------------------------------------------------------------------------

  static JCApduData persAppAID   = new JCApduData("appAID", "AID of the applet instance to be personalized.", "");
  /**
   * personalize takes just the applet instance AID.
   */
  static ArgBlock persSpec  = new ArgBlock(new ArgEater[] {
                                                persAppAID
                                         }, "\t\t\tInitiate that the currenlty selected Security Domain shall personalize"
                                         +"\n\t\t\tone of its associated applets (via subsequent STORE DATA commands).\n"
                                         +"\t\t\tCorresponds with the Global Platform Install [for personalization]\n"
                                         +"\t\t\tcommand.");

  //-------------------------------------------------------------------------
  // Command 'manage-upgrade-*'
  //-------------------------------------------------------------------------

  final static String MANAGE_UPGRADE_MESSSAGE    =  
	    "This command may only be issued within a Secure Channel Session. \n" 
            + "The security level for the command depends on the security level defined \n" 
            + "in the EXTERNAL AUTHENTICATE command.\n";

  //Upgrade Session Details
  static JCApduData oldELFAID        = new JCApduData("<Old Elf AID>",
		  					"AID of old ELF version", null);
  /**
   * Listed directly in manageUpgradeStartSpec, ahead of muOpts. The old and new AIDs each become a
   * TLV with tag byte 79 (0x4F) inside the session template.
   */
  static Option oldElfAidOpt         = new Option("--oldElfAid",'o',
	                                   "AID of old ELF version (i.e. the one being upgraded).",oldELFAID);
  
  static JCApduData newELFAID        = new JCApduData("<New Elf AID>",
		  					"AID of new ELF version", null);
  static Option newElfAidOpt         = new Option("--newElfAid",'n',
	                                   "AID of new ELF version (i.e. replacing the old one).",newELFAID);
  
  static JCApduData minElfVersion    = new JCApduData("Minimum Old ELF Version",
		                                            "Minimum ELF version number for the old ELF version"
		                                            , null);
  /**
   * Encoded with tag byte -127 (0x81); the value bytes are copied as given.
   */
  static Option minElfVersionOpt     = new Option("--minElfVersion",'e',
	                                   "Minimum ELF version number for the old ELF version.",
	                                   minElfVersion);
  
  static JCApduData volatileMinMemory= new JCApduData("Volatile Minimum Memory",
		                                             "Volatile data Minimum Memory Requirement"
		                                             , null);
  /**
   * Encoded with tag byte -57 (0xC7); the value bytes are copied as given.
   */
  static Option volatileMinMemoryOpt = new Option("--volatile",'v',
	                                   "Volatile data Minimum Memory Requirement.",
	                                   volatileMinMemory);
  
  static JCApduData nonVolatileMinMemory = new JCApduData("Non-Volatile Minimum Memory",
		                                              "Non-volatile data Minimum Memory Requirement"
		                                              , null);
  /**
   * Encoded with tag byte -56 (0xC8); the value bytes are copied as given.
   */
  static Option nonVolatileMinMemoryOpt  = new Option("--nonvolatile",'l',
	                                   "Non-volatile data Minimum Memory Requirement.",
	                                   nonVolatileMinMemory);

  /**
   * The three mode flags act as alternatives: manageUpgradeStartCMD checks preserve, then trigger,
   * then resume, and encodes only the first one set.
   */
  static Option preserveOpt          = new Option("--preserve",'p',"Preserve old ELF version for Recovery Procedure.", null);

  static Option triggerOpt           = new Option("--trigger",'t',"Trigger Restore Phase automatically.", null);

  static Option resumeOpt            = new Option("--resume",'r',"Automatically resume after power loss.", null);

  //Upgrade Token
  static JCApduData idTocken         = new JCApduData("Tocken",
		  					"Identification Number of the SD with Token Verification privilege", null);
  /**
   * The token fields are appended raw, in the order token, image, api, digital, uToken, to the
   * token template. No tags or lengths are added around them, so any inner TLV framing must be
   * part of the given data.
   */
  static Option idNumberOpt          = new Option("--token",'s',
	                                   "Identification Number of the SD with Token Verification privilege.", idTocken);
  
  static JCApduData imageNumber      = new JCApduData("image",
	  "Image number of the SD with Token Verification privilege", null);
  static Option imageNumberOpt       = new Option("--image",'i',
	                                  "Image number of the SD with Token Verification privilege.", imageNumber);
  
  static JCApduData api              = new JCApduData("api",
	  "Application Provider identifier", null);
  static Option apiOpt               = new Option("--api",'a',
	                                  "Application Provider identifier.", api);
  
  static JCApduData digital          = new JCApduData("digital",
	  "Token identifier/number (digital signature counter)", null);
  static Option digitalOpt           = new Option("--digital",'d',"Token identifier/number (digital signature counter).", digital);
  
  static JCApduData uToken           = new JCApduData("uTocken", "Upgrade Token", null);
  static Option uTokenOpt            = new Option("--uTocken",'u',
                                    "Upgrade Token.", uToken);

  /**
   * Options of manage-upgrade-elf-start other than --oldElfAid.
   */
  static OptionSet muOpts  = new OptionSet(new Option[] {
                                              newElfAidOpt, preserveOpt, triggerOpt, resumeOpt, minElfVersionOpt,
                                              volatileMinMemoryOpt, nonVolatileMinMemoryOpt,
                                              idNumberOpt, imageNumberOpt, apiOpt, digitalOpt, uTokenOpt
                                            }, null);

  /**
   * Only start takes arguments. The resume, abort and status specs are empty, and those commands
   * send a bare five-byte header.
   */
  static ArgBlock manageUpgradeStartSpec      = new ArgBlock(new ArgEater[] {
                                                oldElfAidOpt, muOpts
                                         }, "Start New Upgrade Session.\n" + MANAGE_UPGRADE_MESSSAGE);
  
  static ArgBlock manageUpgradeResumeSpec     = new ArgBlock(new ArgEater[] {
                                                
                                         }, "Resume Current Upgrade Session.\n" + MANAGE_UPGRADE_MESSSAGE);
  
  static ArgBlock manageUpgradeAbortSpec      = new ArgBlock(new ArgEater[] {
                                                
                                         }, "Abort Current Upgrade Session.\n" + MANAGE_UPGRADE_MESSSAGE);
  
  static ArgBlock manageUpgradeStatusSpec     = new ArgBlock(new ArgEater[] {
                                                
                                         }, "Get Upgrade Session Status.\n" + MANAGE_UPGRADE_MESSSAGE);

/* =========================================================================== *
 *  P U B L I C    M E T H O D S                                               *
 * =========================================================================== */

  @Override
  public void execute(int id, String cmd, int cmdId, String[] args)
  {
    // Dispatches by cmdId in commandNames2 order. The default case subtracts the 13 local names,
    // so the superclass receives an index into its own list; cmdId 15, for example, reaches it as
    // 2.
    switch(cmdId) {
      case 0: uploadCMD(id, cmd, cmdId, args);
              return;
      case 1: installCMD(id, cmd, cmdId, args);
              return;
      case 2: deleteCMD(id, cmd, cmdId, args);
              return;
      case 3: makeSelectableCMD(id, cmd, cmdId, args);
              return;
      case 4: extraditeCMD(id, cmd, cmdId, args);
              return;
      case 5: personalizeCMD(id, cmd, cmdId, args);
              return;
      case 6: instRomPkgCMD(id, cmd, cmdId, args);
              return;
      case 7: registryUpdateCMD(id, cmd, cmdId, args);
              return;
      case 8: loadInstallMakeSelectableCMD(id, cmd, cmdId, args);
              return;
      case 9: manageUpgradeStartCMD(id, cmd, cmdId, args);
              return;
      case 10: manageUpgradeResumeCMD(id, cmd, cmdId, args);
              return;
      case 11: manageUpgradeAbortCMD(id, cmd, cmdId, args);
              return;
      case 12: manageUpgradeStatusCMD(id, cmd, cmdId, args);
              return;
      default: super.execute(id, cmd, cmdId-commandNames2.length, args);
    }
  }

  /**
   * Wraps any applet that is not already a SecurityDomain in a new SecurityDomain before storing
   * it, so the casts in the handlers hold for applets set this way. Null is stored unchanged.
   */
  @Override
  public void setApplet(JCApplet applet)
  {
    if (applet != null && !(applet instanceof SecurityDomain))
      applet = new SecurityDomain(applet);
    super.setApplet(applet);
  }

  public void initialize(String className, byte[] params, int flags)
  {
    super.initialize(className, params);
  }

  /**
   * Puts this class's names first, matching the dispatch in execute. Later calls return the same
   * cached array.
   */
  @Override
  public String[] getCommands()
  {
    if (cachedCommands == null)
      cachedCommands = joinLists(commandNames2, super.getCommands());
    return cachedCommands;
  }

   @Override
   public String getSpecialVariable(String var) 
   {
    return super.getSpecialVariable(var);
   }

/* --------------------------------------------------------------------------- *
 * Command 'install-rom-package'
 * --------------------------------------------------------------------------- */

  protected void instRomPkgCMD(int id, String cmd, int cmdId, String[] args) {

    // Parsing fills the irp* statics. A false result ends the command before anything is sent.
    if (!execute(id, cmd, args, irpSpec))
      return;
    SecurityDomain sd   = (SecurityDomain) getApplet();
    securityApi.instRomPkgCMDApi(sd,irp_sOpt.isSet(),irpSdAID.getData(),irpPkgAID.getData(),irpPkgID.getInt());
  }

/* --------------------------------------------------------------------------- *
 * Command 'upload'
 * --------------------------------------------------------------------------- */

  protected void uploadCMD(int id, String cmd, int cmdId, String[] args)
  {
    // Both stay null unless a progress bar is requested. They are passed down so the load can
    // update the counters and processArgSdLoad can wait for the bar thread.
    int[]     progress = null;
    Thread    pt       = null;

    if (!execute(id, cmd, args, uplSpec))
      return;
    SecurityDomain sd   = (SecurityDomain) getApplet();

    // Set files where the upload APDUs will be saved
    if (saveToFileOpt.isSet()) {
      // With no applet set, a fresh SecurityDomain is created only to hold the APDU list file.
      if (null == getApplet()) {
        sd = new SecurityDomain();
      }
      setApduListFile(saveToFile.getString(), sd);
    }

    // Local name that shadows the static FileData of the same name. It may be rewritten below to a
    // path found on capfilepath.
    String capfileName = capName.getString();
    CapFile cap = null;

    // Only bare names are searched. Names starting with '/', './' or '../' are used as given.
    // capfilepath is split on ';', empty entries are skipped, and the first directory where the
    // file exists wins. For example, with "lib;caps" and "a.cap", lib/a.cap is tried before
    // caps/a.cap; if neither exists, the name stays unchanged.
    String path = JCShell.getVariable("capfilepath");
    if (!capfileName.startsWith("/") &&
        !capfileName.startsWith("./") &&
        !capfileName.startsWith("../") &&
        path != null) {
      StringTokenizer st = new StringTokenizer(path, ";");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
          if (token.length() > 0) {
            File file = new File(token + "/" + capfileName);
            if (file.exists()) {
              capfileName = token + "/" + capfileName;
              break;
            }
          }
      }
    }
       
    // Checked before the CAP file is read. The APDU list file is cleared so that a later command
    // does not keep writing to it.
    if(ivOpt.isSet() && !clfdbOpt.isSet()) {
      JCShell.error("jcshell: -i|--iv to be used only if -f|--clfdb option is set");
      if (sd != null) sd.saveApduListToFile = null;
      return;
    }

    // Validates ciphered-CAP restrictions, sets the static CapFile upload flags and reads the
    // file. It returns null after printing an error when the file cannot be read or lacks the DAP
    // blocks that -x requires.
    cap = processInitialArg(capfileName,cap,ldOpt.isSet(),pkgNameOpt.isSet(),xOpt.isSet(),cOpt.isSet(),capSDUploadHashAlgOpt.isSet(),capSDUploadHashAlg.getString(),uplPkgName.getString(),ldcustomOpt.isSet());
          
    if (cap == null) {
      if (sd != null) sd.saveApduListToFile = null;
      return;
    }
    // The bar needs both -p and tracing off, since tracing output would interleave with it.
    if((JCShell.trace == false)&&(pOpt.isSet() == true)) {
      // [0] = bytes sent so far, [1] = total bytes
      final int[] counters = new int[2];
      progress = counters;
      // Polls the shared counters and draws up to 40 stars under the 0%..100% ruler. It ends once
      // counters[0] reaches counters[1], or as soon as the total is still zero after a wait, so
      // join does not hang when the load fails before setting the total.
      pt = new Thread() {
        @Override
        public void run() {
          int done  = 0;
          int bars  = 0;
          JCShell.println("0%|_________|_________|_________|_________|100%");
          JCShell.print("  *");
          JCShell.flush();
          do {
            synchronized (counters) {
              try {
                // Waits at most 500 ms per round; a notify on counters wakes it earlier.
                // Interrupts are ignored.
                counters.wait(500);
              } catch(InterruptedException e) { }
            }
            if (counters[1] == 0)
              return;
            // Stars due so far: with 3000 of 12000 bytes sent, 3000*40/12000 = 10. Only the
            // difference to the stars already printed is added.
            done = counters[0] * 40 / counters[1];
            if (done > bars) {
              // The difference never exceeds 40 while counters[0] stays within the total, so the
              // substring of the 40-star literal is in range.
              JCShell.print("****************************************".substring(0,
                done-bars));
              JCShell.flush();
              bars = done;
            }
          } while (counters[0] < counters[1]);
          JCShell.println(" done.");
          JCShell.flush();
        }
      };
      pt.start();
    }
    // getCanonicalPath can throw IOException, which is reported as an invalid path. Any
    // JCException thrown further down is not caught here.
    try{
      processArgUploadInstall(sd,cap,cOpt.isSet(),clfdbOpt.isSet(),sOpt.isSet(),uplSdAID.getData(),
                        mOpt.isSet(),uplParam.getData(),ldOpt.isSet(),rOpt.isSet(),bOpt.isSet(),
                        new File(capName.getString()).getCanonicalPath(), progress,pt,keyOpt.isSet(),((JCApduData) keyOpt.getArgSpec()).getData(),ciphOpt.isSet(),((StringData) ciphOpt.getArgSpec()).getString(),padOpt.isSet(),
                        ivOpt.isSet(),((JCApduData) ivOpt.getArgSpec()).getData(),autoOpt.isSet(),uplBLen.getString(),((StringData) padOpt.getArgSpec()).getString(),loadICVOpt.isSet());
    }catch(IOException e) {               
      JCShell.error("Invalid CapFile Pathname. Please provide the valid Pathname");
    }

    // Detaches the APDU list file so that later commands on the same SecurityDomain do not append
    // to it.
    sd.saveApduListToFile = null;
  }

  /**
   * Deletes an existing file, creates missing parent directories, then creates an empty file, and
   * attaches it to the applet. Each failed step throws JCException with code -8. An IOException
   * only prints an error and leaves the applet's file unchanged.
   */
  private void setApduListFile(String fileName, SecurityDomain applet){
    try{
      File apduListFile = new File(new File(fileName).getCanonicalPath());
      // The delete comes first so that each upload starts from an empty APDU list.
      if (apduListFile.exists() && !apduListFile.delete() ) {
        throw new JCException(-8, 
                null, "Failed to delete a file");
      }
      // mkdirs is tried only when the parent directory is missing; the short-circuit skips it
      // otherwise.
      if (!apduListFile.exists() && 
          !((apduListFile.getParentFile().exists()) || 
           (apduListFile.getParentFile().mkdirs()) )) {
        throw new JCException(-8, 
                null, "Failed to create a directory");
      }
      if (!apduListFile.exists() && !apduListFile.createNewFile() ) {
        throw new JCException(-8,
                null, "Failed to create a new file");
      }
      applet.saveApduListToFile = apduListFile;
    }catch(IOException e){
      JCShell.error("Invalid filename. Please provide the valid filename");
    }
  }

  /**
   * Chooses the plain or enciphered load and calls uploadCMDApi. Defaults for the enciphered case
   * are DES/CBC, M2 padding and CryptoHelper.ZERO_BLOCK as IV, and each user option replaces one
   * default. In both branches the progress thread is joined in finally, so the bar finishes before
   * the command returns, even when the load throws.
   */
  public void processArgSdLoad(SecurityDomain sd, CapFile cap, boolean clfdbOpt, 
                               boolean keyOpt, byte[] keyData, boolean ciphOpt, String ciphOptData, boolean padOpt, 
                               boolean ivOpt, byte[] ivOptData, int uplFlags, int  blockLen,int[] progress, 
                               Thread pt, String padOptdata,boolean loadICVOpt){
/**************************************************************************************************/
/*Options -f, -j, -k, -i, -e are processed. */
/*Below process is followed for obtaining values for various options -*/
/*If the option is not used by the user at the command prompt - default values are used*/
/*If the option value is used by the user at the command prompt - user specified values are used*/
/*********************************************************************************************/

byte[] key      = null;
byte[] iv       = null;
String algo     = null;
int    pad      = 0;
byte[] loadEnciphered;

    // Only the enciphered path needs a key, and a missing -k throws before any padding lookup.
    if(clfdbOpt){
        if(!keyOpt) {
            throw new JCException(
              -3, null,
              "Please provide the key");
        }
        // Used as the IV only when -i is absent.
        loadEnciphered = CryptoHelper.ZERO_BLOCK;
        algo = "DES/CBC";
        try{
          pad  = CryptoHelper.getPaddingId("M2");
        } catch (NoSuchPaddingException e) {
           JCShell.error(e.toString());
           return;
        }
        if(null == keyData) {
          JCShell.error("No valid key provided!");
          return;
        }

        key = keyData;
        if(ciphOpt)
          algo = ciphOptData;
 
          // Only an empty algorithm name is rejected here; other names go to uploadCMDApi as
          // typed.
          if("".equals(algo)){   
           JCShell.error("Unsupported cryptographic algorithm bound to the key");
           return;
          }
          // Padding lookup errors are printed and end the load without throwing, unlike the
          // earlier check in processArgUploadInstall.
          if(padOpt){  
            try{
              pad  = CryptoHelper.getPaddingId(padOptdata);
            } catch (NoSuchPaddingException e) {  
               JCShell.error(e.toString());
               return;
            }
          }
          if (ivOpt)
            iv = ivOptData;
          else
            iv = loadEnciphered;              

          // By this point INSTALL for load has already been sent by processArgUploadInstall, so an
          // early return above leaves that command issued without its LOAD.
          try{
            securityApi.uploadCMDApi(sd, cap, progress, uplFlags, blockLen, algo, key, pad, iv, loadICVOpt);
          } finally {
              if (pt != null) {
                try {
                  pt.join();
                } catch (Exception e) {
                }
              }
          }    
    }
    else{
        // Plain load: the algorithm, key, padding 0 and IV are passed as null or zero.
        try{
        securityApi.uploadCMDApi(sd, cap, progress, uplFlags, blockLen, null, null, 0, null, loadICVOpt);
        } finally {
          if (pt != null) {
            try {
              pt.join();
            } catch (Exception e) {
            }
          }
        }
      }
  }

  /**
   * Runs the load part of upload in a fixed order. It rejects option clashes with ciphered CAPs,
   * picks the target SD AID, checks padding, sends INSTALL for load, works out the load flags and
   * block length, tells a remote terminal where the CAP file lives, loads through
   * processArgSdLoad, and optionally installs and selects the single applet.
   */
  public void processArgUploadInstall(SecurityDomain sd, CapFile cap, boolean cOpt, boolean clfdbOpt,
                                      boolean sOpt, byte[] uplSdAID, boolean mOpt, byte[] uplParam,
                                      boolean ldOpt, boolean rOpt, boolean bOpt,String capfileName, int[]  progress,
                                      Thread pt, boolean keyOpt, byte[] keyData, boolean ciphOpt, String ciphOptData, boolean padOpt, boolean ivOpt,
                                      byte[] ivOptData, boolean autoOpt, String uplBLen,String padOptData,boolean loadICVOpt) {
 
    byte[] installParams;

    // -c is refused both for --clfdb and for CAP files that are already ciphered, before anything
    // is sent.
    if (cOpt && (clfdbOpt || cap.isCipheredCap)) {
      throw new JCException(-3, null,
                            "Cap file cannot be uploaded component wise in CLFDB mode.");
    }

    if (clfdbOpt && cap.isCipheredCap) {
      throw new JCException(-3, null,
                            "Encryption over ciphered cap file is not allowed. ");
    }

    if (ldOpt && cap.isCipheredCap) {
      throw new JCException(-3, null,
                            "Loading debug component in CLFDB mode is not allowed ");
    }

        byte[] instanceAID = null;
    // For a ciphered CAP without -s, the SD AID comes from the first Meta-Inf block. If there is
    // no such block, getAID() is used, the same as for a plaintext CAP without -s.
    if (cap.isCipheredCap && !sOpt) {
      //get ConfAID from Meta Inf if CAP is ciphered
      if(cap.cipheredCapMetaInfBlockArray != null && cap.cipheredCapMetaInfBlockArray.length > 0){
        instanceAID = cap.cipheredCapMetaInfBlockArray[0].getClSdAid();
      }else{
        instanceAID = getAID();
      }
    } else {
      //use the SD AID given as option, else the default one
      instanceAID = sOpt ? uplSdAID : getAID();
    }

    installParams = mOpt ? uplParam : null;

    // Validating the padding name here makes a bad -e fail before INSTALL for load reaches the
    // card. The file is detached first because the JCException skips the reset in uploadCMD.
    if (clfdbOpt && padOpt) {
      try {
        CryptoHelper.getPaddingId(padOptData);
      } catch (NoSuchPaddingException e) {
        sd.saveApduListToFile = null;
        throw new JCException(-3, null, e.toString());
      }
    }

    securityApi.uploadInstallForLoadApi(sd, cap, instanceAID, clfdbOpt, ldOpt, installParams);

    // Flag bits: 0x02 for component-wise load, else 0x01, plus 0x04 for random lengths and 0x08
    // for debug components. For example, -c -r gives 0x06, and -d alone gives 0x09.
    int uplFlags = ((cOpt)? 0x02 : 0x01) | ((rOpt)? 0x04 : 0x00) | ((ldOpt)? 0x08 : 0x00);
    // -b is parsed even when the card manager could report a maximum. Without -b, 240 is kept if
    // sd is not a CardManager or if getMaxBlockLen throws.
    int blockLen = (bOpt)? Integer.parseInt(uplBLen): 240;

    if (!bOpt) {
      try {
        if (sd instanceof CardManager) {
          blockLen = ((CardManager) sd).getMaxBlockLen();
        }
      } catch (Exception e) {
      }
    }

    // Without a card there is no terminal, and the remote path step is skipped.
    JCTerminal term = (null == sd.getCard()) ? null : sd.getCard().getTerminal();
    if (null != term) {
      // Walks the terminal filter chain through filterFor until the first RemoteJCTerminal; only
      // that one gets the path, then the loop stops.
      do {
        if (term instanceof RemoteJCTerminal) {
            try {
              // Strips the file name after the last '/' or, failing that, the last '\', so
              // "/cards/app.cap" gives "/cards". A name with neither separator is sent whole.
              String dir = capfileName;
              int idx = dir.lastIndexOf('/');
              if (idx == -1) {
                  idx = dir.lastIndexOf('\\');
              }
              if (idx != -1) {
                  dir = dir.substring(0, idx);
              }
              // The debug command is "xmlpath=<dir>" followed by a zero byte, encoded as
              // ISO-8859-1. Failures only print a message; the load still goes ahead.
              byte[] cmd = ("xmlpath=" + dir + "\0").getBytes("ISO8859_1");
              ((RemoteJCTerminal)term).debug(cmd, 0, cmd.length);
            } catch (Exception e) {
                JCShell.error(e.getMessage());
            }
            break;
        }
      } while ((term = term.filterFor()) != null);
    }

    processArgSdLoad(sd, cap, clfdbOpt, keyOpt, keyData, ciphOpt, ciphOptData, padOpt, 
                        ivOpt, ivOptData, uplFlags, blockLen, progress, pt,padOptData,loadICVOpt);

    // Auto-install needs exactly one applet; zero or several applets only print an error after the
    // load has finished.
    if (autoOpt) {
      if (cap.aids == null || cap.aids.length == 0)
        JCShell.error("Auto-Install: No applet in package.");
      else if (cap.aids.length != 1)
        JCShell.error("Auto-Install: Multiple applets in package.");
      else {
        byte[] JAid   = cap.aids[0];
        byte[] inst   = JAid;
        // The instance AID differs from the applet AID only when the applet AID equals the package
        // AID. Otherwise the applet AID is reused as the instance AID.
        if (inst.length == cap.pkgId.length
            && JCUtil.cmp(JAid, 0, cap.pkgId, 0, JAid.length) == 0) {
          // Shorter AIDs grow by one byte and a 16-byte AID keeps its length, because 16 bytes is
          // the largest length this code allows.
          inst = new byte[JAid.length < 16 ? JAid.length+1 : JAid.length];
          System.arraycopy(JAid, 0, inst, 0, JAid.length);
          // The new or last byte becomes '1', or '2' if it already was '1'. For example, a 5-byte
          // AID equal to the package AID becomes 6 bytes ending in '1'.
          inst[inst.length-1] = (byte) (inst[inst.length-1] != '1' ? '1' : '2');
        }
        JCShell.println("Installing applet " + JCInfo.dataToString(JAid)
                        + " of package " + JCInfo.dataToString(cap.pkgId)
                        + " with AID " + JCInfo.dataToString(inst));
        // Installs and makes selectable in one call, then selects the new instance on the same
        // card.
        securityApi.installForInstallAndMakeSelectableApi(sd, cap, JAid, inst);
        JCShell.println("Selecting applet " + JCInfo.dataToString(inst) + "...");
        JCShell.selectApplet(sd.getCard(), inst);
      }
    }
  }

  /**
   * Checks ciphered-CAP restrictions, sets the static CapFile flags for debug components, custom
   * components and explicit DAP loading, reads the CAP file and chooses its hash algorithm. Each
   * static flag is assigned on every call, so values from an earlier command cannot carry over. It
   * returns null after printing an error; restriction violations throw.
   */
  public CapFile processInitialArg(String capfileName, CapFile cap, boolean ldOpt, boolean pkgNameOpt,
                                   boolean xOpt, boolean cOpt, boolean  capSDUploadHashAlgOpt,String capSDUploadHashAlg,String uplPkgName,boolean ldcustomOpt) {

    //verifying if cap file is ciphered

    boolean cipheredCap = CapFile.validateCipheredCapFile(capfileName);
    //cannot send load debug with ciphered cap filed loading
    if(cipheredCap && ldOpt){
      // Ciphered status is taken from the file before it is parsed, so these option clashes fail
      // without reading the CAP.
      throw new JCException(-8, null,
                            "Loading the debug component with CLFDB mode is not allowed. ");
    }
    //Component wise loading of CLFDB not allowed
    if(cipheredCap  &&  cOpt){
      throw new JCException(-8,
                     null, "Loading the ciphered load file data block in component wise is not allowed. ");
    }
    //---custom components not allowed in case of ciphered cap files
        if(cipheredCap && ldcustomOpt){
      // Custom components are dropped silently for ciphered CAP files rather than refused.
      ldcustomOpt = false;
    }

    if (ldOpt) {
      CapFile.UPLOAD_DEBUG_COMP = true;
    } else {
      CapFile.UPLOAD_DEBUG_COMP = false;
    }
    if(ldcustomOpt){
      CapFile.setCustomComponentCap(true);
    } else {
      CapFile.setCustomComponentCap(false);
    }

    try{
        // Any exception while reading the file is printed and turned into a null result.
        cap = new CapFile (capfileName, pkgNameOpt ? uplPkgName: null);
    } catch (Exception e) {
        JCShell.error("Cannot read <" + capfileName + ">: " + e);
        return null;
    }
    
    if(xOpt) {
      CapFile.UPLOAD_EXPLICIT_DAP_LFDB = true;
      if(null == cap.getEncodedDapBlocks()){
        JCShell.error("Provided Capfile does not contain DAP blocks");
        return null;
      }
    }else {
      CapFile.UPLOAD_EXPLICIT_DAP_LFDB = false;
    }

    if(!cap.isCipheredCap){
      // For component-wise loading of a CAP file with version 0x22 and no debug components, bytes
      // 25 and 26 of component 1 are zeroed in both component arrays before loading.
      if (!ldOpt && cOpt && cap.capVersion == 0x22) {
        cap.allComponents[1][26] = (byte) 0x00;
        cap.allComponents[1][25] = (byte) 0x00;
        cap.components[1][26] = (byte) 0x00;
        cap.components[1][25] = (byte) 0x00;
      }

      // Without -h, the default depends on JCShell.isJCOP3: SHA-256 when it is set, SHA1
      // otherwise.
      if (capSDUploadHashAlgOpt) {
        if (capSDUploadHashAlg.trim().equalsIgnoreCase("SHA2")) {
          JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
        }
        cap.hashAlgorithm = capSDUploadHashAlg;
      } else {
        if (JCShell.isJCOP3) {
          cap.hashAlgorithm = "SHA-256";
        } else {
          cap.hashAlgorithm = "SHA1";
        }
      }
    } else {
      // Ciphered CAP files always use SHA-256, whatever -h says.
      cap.hashAlgorithm = "SHA-256";
    }
    return cap;
  }

/* --------------------------------------------------------------------------- *
 * Command 'install'
 * --------------------------------------------------------------------------- */

  protected void installCMD(int id, String cmd, int cmdId, String[] args)
  {

    // Parsing fills the install statics; a false result ends the command.
    if (!execute(id, cmd, args, iSpec))
      return;
    SecurityDomain sd   = (SecurityDomain) getApplet();
    // Three privilege bytes, each built by ORing one bit per option that is set. Options that are
    // not given leave their bits at zero.
    byte[] priv = new byte[3];
    {
      int b;
      b = 0;
      if (ieOpt.isSet()) b |= 0x20;
      if (ilOpt.isSet()) b |= 0x10;
      if (itOpt.isSet()) b |= 0x08;
      if (idOpt.isSet()) b |= 0x04;
      if (ipOpt.isSet()) b |= 0x02;
      if (isOpt.isSet()) b |= 0x80;
      if (ibOpt.isSet()) b |= 0x80|0x40;
      // --sd-dap and --mandated-dap imply the Security Domain bit. For example, -m alone gives
      // 0x80|0x40|0x01 = 0xC1, and -s with -e gives 0xA0.
      if (imOpt.isSet()) b |= 0x80|0x40|0x01;

      priv[0]  = (byte) b;

      b = 0;
      if (itrstpthOpt.isSet())b |= 0x80;
      if (iauthmngeOpt.isSet())b |= 0x40;
      if (itknmngeOpt.isSet())b |= 0x20;
      if (iglbdltOpt.isSet())b |= 0x10;
      if (iglblckOpt.isSet())b |= 0x08;
      if (iglbRgsOpt.isSet())b |= 0x04;
      if (ifnlappOpt.isSet())b |= 0x02;
      if (iglbSrvceOpt.isSet())b |= 0x01;

      priv[1]  = (byte) b;

      b = 0;
      if(ircptGenOpt.isSet()) b |= 0x80;
      if(iciphLdDBlkOpt.isSet()) b |= 0x40;
      if(icontactLessActOpt.isSet()) b |= 0x20;
      if(icontactLessSelfActOpt.isSet()) b |= 0x10;

      priv[2]  = (byte) b;
    }

    // A missing -i passes a null instance AID.
    byte[] iAID = iiOpt.isSet() ? iInst.getData() : null;
    byte[] iPar = iqOpt.isSet() ? iParams.getData() : null;

    // Without -q, the bytes 0xC9 0x00 from defaultInstallParam are the starting point.
    if (iPar==null)
        iPar = defaultInstallParam;

        byte[] iPar1 = new byte[500];
        byte[] tag1   = new byte[]{(byte)0xEF};
        byte[] tag2   = new byte[]{(byte)0xA0};
        byte[] tag3   = new byte[]{(byte)0xA1};

 
        System.arraycopy(iPar, 0, iPar1, 0, iPar.length);
        // The three helpers each return a new parameter array. They add content under tag 0xEF
        // with sub-tags 0xA0 and 0xA1, and then the cumulative memory options, based on the
        // InstallParameters options parsed with iOpts.
        iPar = InstallParameters.populateTagEFWithContactlessProtocolParameters(iPar, tag1, tag2);
        iPar = InstallParameters.populateTagEFWithUserInteractionParameters(iPar,tag1,tag3);
        iPar = InstallParameters.populateTagEFWithCumulativeGrantedMemoryOpts(iPar, tag1);
    // The install-only flag, the privileges, the package AID, the applet AID, the instance AID and
    // the final parameters go to installCMDApi together.
    securityApi.installCMDApi(sd,ioOpt.isSet(), priv, iPkgAID.getData(),iAppAID.getData(),iAID,iPar);
  }

  /**
   * Runs INSTALL for load, LOAD, and INSTALL for install and make selectable in sequence. Only the
   * first privilege byte and the load options of upldSpec are used. The instance AID is checked
   * before any card traffic.
   */
  protected void loadInstallMakeSelectableCMD(int id, String cmd, int cmdId, String[] args) {
    int       blockLen;
    int[]     progress = null;
    int       priv;
    Thread pt         = null;

    if(!execute(id, cmd, args, upldSpec)) {
      return;
    }

    SecurityDomain sd   = (SecurityDomain) getApplet();
    String capPath = capfileName.getString();

    byte[] iAID =  iiOpt.isSet() ? iInst.getData() : null;
    // -i is mandatory for this command and is checked before anything is sent.
    if(null == iAID) {
      throw new JCException(-3, null , "Wrong Instance AID");
    }
	  
    CapFile cap = null;
    // Same capfilepath search as in uploadCMD: bare names are tried in each ';'-separated
    // directory, and the first existing match is used.
    String path = JCShell.getVariable("capfilepath");
    if (!capPath.startsWith("/") &&
        !capPath.startsWith("./") &&
        !capPath.startsWith("../") &&
        path != null) {
      StringTokenizer st = new StringTokenizer(path, ";");
      while (st.hasMoreTokens()) {
      String token = st.nextToken();
        if (token.length() > 0) {
          File file = new File(token + "/" + capPath);
          if (file.exists()) {
            capPath = token + "/" + capPath;
            break;
          }
        }
      }
    }

    // As in processInitialArg, ciphered files are recognised before parsing and refused with -d or
    // -c.
    boolean cipheredCap = CapFile.validateCipheredCapFile(capPath);
    //----cannot send debug component with ciphered cap file loading
    if(cipheredCap && loadOpt.isSet()){
      throw new JCException(-8, null,
                            "Loading the debug component with ciphered load file data block is not allowed. ");
    }

    //Component wise loading of CLFDB not allowed
    if(cipheredCap  &&  comOpt.isSet()){
      throw new JCException(-8,
                      null, "Cap file cannot be uploaded component wise in CLFDB mode.");
    }


    try {
      // Read errors are printed and end the command. Unlike upload, the static CapFile flags are
      // not set here.
      cap = new CapFile(capPath, pkgeNameOpt.isSet() ? upldPkgName.getString(): null);
    } catch (Exception e) {
      JCShell.error("Cannot read <" + capfileName.getString()+ ">: " + e);
      return;
    }

    // Without -h, cap.hashAlgorithm keeps whatever the CapFile constructor chose. 'SHA2' only
    // triggers the hint.
    if(capSDloadInstallSelectHashAlgOpt.isSet()) {
      cap.hashAlgorithm = capSDloadInstallSelectHashAlg.getString();
      if(cap.hashAlgorithm.equalsIgnoreCase("SHA2")) {
        JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
      }
    }

    // Same progress bar as in uploadCMD: 40 stars across the ruler, polled every 500 ms, joined
    // after LOAD.
    if((JCShell.trace == false)&&(prOpt.isSet() == true)) {
      // [0] = bytes sent so far, [1] = total bytes
      final int[] counters = new int[2];
      progress = counters;
      pt = new Thread() {
        @Override
        public void run() {
          int done  = 0;
          int bars  = 0;
          JCShell.println("0%|_________|_________|_________|_________|100%");
          JCShell.print("  *");
          JCShell.flush();

          do {
            synchronized (counters) {
              try {
                counters.wait(500);
              } catch(InterruptedException e) { }
            }
            if (counters[1] == 0)
              return;
            done = counters[0] * 40 / counters[1];
            if (done > bars) {
              JCShell.print("****************************************".substring(0,
                done-bars));
              JCShell.flush();
              bars = done;
            }
          } while (counters[0] < counters[1]);
          JCShell.println(" done.");
          JCShell.flush();
        }
      };
      pt.start();
    }

    byte[] sdAID=null;
    // The SD AID comes from -s; for a ciphered CAP without -s, from the first Meta-Inf block;
    // otherwise from getAID().
    if(cipheredCap && !sdmOpt.isSet()){
      //get ConfAID from Meta Inf if CAP is ciphered
      if(cap.cipheredCapMetaInfBlockArray != null && cap.cipheredCapMetaInfBlockArray.length > 0){
        sdAID = cap.cipheredCapMetaInfBlockArray[0].getClSdAid();
      }else{
        sdAID = getAID();
      }
    }else{
      sdAID = sdmOpt.isSet() ?upldSdAID.getData() :  getAID();
    }

    byte[] instalParams = paramOpt.isSet() ? upldParam.getData() : null;

    // A load file hash is sent for ciphered CAP files, or when the first DAP block uses algorithm
    // 1 or 3. Otherwise null is passed. With -d the hash is requested with argument 0x8000 instead
    // of 0.
    if(cipheredCap || (cap.numDapBlocks > 0
       && (cap.dapBlocks[0].getDAPAlgorithm() == 1
           || cap.dapBlocks[0].getDAPAlgorithm() == 3))){
      if (loadOpt.isSet()) {
        securityApi.installForLoadApi(sd, cap.pkgId, cap.pkgId.length, sdAID, cap.getLoadFileDataHash(0x8000), instalParams);
      } else {
        securityApi.installForLoadApi(sd, cap.pkgId, cap.pkgId.length, sdAID, cap.getLoadFileDataHash(0), instalParams);
      }
    } else {
      securityApi.installForLoadApi(sd, cap.pkgId, cap.pkgId.length, sdAID, null, instalParams);
    }

    // Holds the load flags first, with the same bits as in upload; the variable is reused below
    // for the privilege byte.
    priv = ((comOpt.isSet())? 0x02 : 0x01) | ((ranOpt.isSet())? 0x04 : 0x00) | ((loadOpt.isSet())? 0x08 : 0x00);
    blockLen = (blkOpt.isSet())? Integer.parseInt(upldBLen.getString()) : 240;

    // Without -b, the CardManager maximum replaces 240. If sd is not a CardManager the cast
    // throws, the exception is swallowed, and 240 stays.
    if(!(blkOpt.isSet())) {
      try{
        blockLen = ((CardManager)sd).getMaxBlockLen();
      }catch(Exception e){
        
      }
    }
    
    // Unlike upload, there is no null check on the card here; the chain walk itself matches
    // upload's.
    JCTerminal term = sd.getCard().getTerminal();
    do {
      if (term instanceof RemoteJCTerminal) {
        try{
          // The canonical path of the name as typed is used, and its directory part is taken after
          // the last '/' or '\'. Any failure is ignored.
          String dir = new File(capfileName.getString()).getCanonicalPath();
          int idx = dir.lastIndexOf('/');
          if (idx == -1) {
            idx = dir.lastIndexOf('\\');
          }
          if (idx != -1) {
            dir = dir.substring(0, idx);
          }
          byte[] cmd1 = ("xmlpath=" + dir + "\0").getBytes("ISO8859_1");
          ((RemoteJCTerminal)term).debug(cmd1, 0, cmd1.length);
        }catch(Exception e){
            
        }
        break;
      }
    } while ((term = term.filterFor()) != null);

    //----- LOAD Command -----
    try {
    // With tracing on, the load also writes to the shell output through a PrintWriter.
    if (JCShell.trace == false) {
      securityApi.loadApi(sd,cap, progress, priv, blockLen,null);
    } else {
      securityApi.loadApi(sd,cap, progress, priv, blockLen,new PrintWriter( JCShell.getOutputStream()));
    }
    } finally {
      // Waits for the progress thread even if LOAD throws, so the bar does not outlive the
      // command.
      if (pt != null) {
        try {
          pt.join();
        } catch (Exception e) {
        }
      }
    }

    // Same first privilege byte as installCMD; second- and third-byte privileges are not available
    // in this command.
    int b = 0;
    if (ieOpt.isSet()) b |= 0x20;
    if (ilOpt.isSet()) b |= 0x10;
    if (itOpt.isSet()) b |= 0x08;
    if (idOpt.isSet()) b |= 0x04;
    if (ipOpt.isSet()) b |= 0x02;
    if (isOpt.isSet()) b |= 0x80;
    if (ibOpt.isSet()) b |= 0x80|0x40;
    if (imOpt.isSet()) b |= 0x80|0x40|0x01;
    
    priv =  b;

    // -q overrides defaultInstallParam, and no 0xEF content is added here, unlike installCMD.
    byte[] iPar = iqOpt.isSet() ? iParams.getData() : null;
    if (iPar==null)
        iPar = defaultInstallParam;

    if(null == iPar) {
      securityApi.installForInstallApi(sd, cap.pkgId, cap.pkgId.length, iAppltAID.getData(),
          iAppltAID.getData().length, iAID, iAID.length, priv, iPar, 0);
    } else {
      securityApi.installForInstallApi(sd, cap.pkgId, cap.pkgId.length, iAppltAID.getData(),
          iAppltAID.getData().length, iAID, iAID.length, priv, iPar, iPar.length);
    }
  }

/* --------------------------------------------------------------------------- *
 * Command 'delete'
 * --------------------------------------------------------------------------- */

  protected void deleteCMD(int id, String cmd, int cmdId, String[] args)
  {
    // Callers passing id 2 or 3 get a fixed usage text and nothing else.
    if (id == 2 || id == 3) {
        JCShell.println(
                    "usage: delete [-k|--delete-key KVN][[-r|--delete-related][-c|--delete-cumulative] "+
                    "AID]\n"+
                    "-k|--delete-key KVN"+"\n"+
                    "            Delete all keys with the specified Key Version Number."+"\n"+
                    "-r|--delete-related"+"\n"+
            	    "            Also delete related objects (related instances of a package)."+"\n"+
                    "-c|--delete-cumulative"+"\n"+
                    "            Cumulative delete (Delete a root Security Domain and all associated "+
                       "Applications)."+"\n"+
                    "AID  AID of object to be deleted."+"\n"+
		     " \nGlobal Platform DELETE command. Delete a uniquely identifiable\n"
                     +"object such as an Executable Load File, an Application or an\n"
                     +"Executable Load File and its related Applications or a SCP keys.\n"
                     +"Delete a root Security Domain and all associated Applications."
		     + "\n \nNOTE: DELETE COMMAND supports -k option to delete keys for specified key version number(KVN)."
                     + "\n      Options -r, -c option to delete the Executable Load File applications and related objects."
		     + "Deleting SCP keys and deleting executable load file applications or related objects features \n"
		     + "are supported as mutually exclusive in DELETE command");
	return;
    }
    
    // Null arguments are treated as an empty list, so the length check below does not fail.
    if(args == null) {
	args = new String[0];
    }

    byte[] fileData = null;

    // With no arguments, the full spec is only parsed; no API call follows in this branch.
    if(args.length == 0){
    //Delete is called with no parameters
    	if (!execute(id, cmd, args, dSpecComplete))
      		return;
    }else if (args[0].equalsIgnoreCase("-k")){
    //Delete is called with only the -k option and no AID
        if (!execute(id, cmd, args, dSpecKeys))
      		return;
	// Key deletion: the AID data is null, cumulative and related are false, and the KVN comes from
	// -k. Only an exact first argument "-k" (in any case) leads here.
	SecurityDomain sd   = (SecurityDomain) getApplet();
	securityApi.deleteCMDApi(sd,false, false, true, delKeyVer.getInt(), fileData);
    }else {
    //Delete used in old way. Only AID specified or -r/-c options
    	if (!execute(id, cmd, args, dSpec))
      		return;
	// Object deletion: -c and -r are passed as flags, key deletion is off with KVN 0, and the AID
	// is given.
	SecurityDomain sd   = (SecurityDomain) getApplet();
	securityApi.deleteCMDApi(sd,cumDelOpt.isSet(), dOpt.isSet(), false, 0, dAID.getData());
    }
  }

/* --------------------------------------------------------------------------- *
 * Command 'make-selectable'
 * --------------------------------------------------------------------------- */

  protected void makeSelectableCMD(int id, String cmd, int cmdId, String[] args)
  {
    // Parsing fills msAID, msDefaultOpt and mParams.
    if (!execute(id, cmd, args, msSpec))
      return;
    SecurityDomain sd   = (SecurityDomain) getApplet();
    byte[] instP  = mqOpt.isSet() ? mParams.getData() : null;
    int    len    = instP == null ? 0 : instP.length;
    // Privilege value 4 with -d, otherwise 0. The AID length and the parameter length, which is 0
    // when -q is absent, are passed alongside the arrays.
    if (msDefaultOpt.isSet())
      securityApi.makeSelectableCMDApi(sd,msAID.getData(), msAID.getData().length, 4, instP, len);
    else
      securityApi.makeSelectableCMDApi(sd,msAID.getData(), msAID.getData().length, 0, instP, len);
  }

/* --------------------------------------------------------------------------- *
 * Command 'extradite'
 * --------------------------------------------------------------------------- */

  protected void extraditeCMD(int id, String cmd, int cmdId, String[] args)
  {
    if (!execute(id, cmd, args, exSpec))
      return;
    SecurityDomain sd   = (SecurityDomain) getApplet();
    // Passes the -q flag with its data, then the target SD AID and the applet AID, in the order of
    // exSpec.
    securityApi.extraditeCMDApi(sd,eqOpt.isSet(), eParams.getData(), exSdAID.getData(), exAppAID.getData());
  }

/* --------------------------------------------------------------------------- *
 * Command 'registry-update'
 * --------------------------------------------------------------------------- */
  protected void registryUpdateCMD(int id, String cmd, int cmdId, String[] args) {

    // Parsing fills the registry-update statics; a false result ends the command.
    if (!execute(id, cmd, args, regUpdateSpec))
      return;
    SecurityDomain sd   = (SecurityDomain) getApplet();
    int privByte1;
    int privByte2;
    int privByte3;
    privByte1 = 0;
    privByte2 = 0;
    privByte3 = 0;
    byte[] privilegeBytes = new byte[3];

    if(sdOpt.isSet()) privByte1 |= 0x80;
    // --sd-dap and --mandated-dap imply the Security Domain bit, as in install; for example, -b
    // with -l gives 0xC0|0x10 = 0xD0.
    if(sddapOpt.isSet()) privByte1 |= 0x80+0x40;
    if(dlgteOpt.isSet()) privByte1 |= 0x20;
    if(cmlockOpt.isSet()) privByte1 |= 0x10;
    if(trmntOpt.isSet()) privByte1 |= 0x08;
    if(rstOpt.isSet()) privByte1 |= 0x04;
    if(pnchngOpt.isSet()) privByte1 |= 0x02;
    if(mndtdapOpt.isSet()) privByte1 |= 0x80+0x40+0x01;
    privilegeBytes[0] = (byte) privByte1;

    if(trstpthOpt.isSet()) privByte2 |= 0x80;
    if(authmngeOpt.isSet()) privByte2 |= 0x40;
    if(tknmngeOpt.isSet()) privByte2 |= 0x20;
    if(glbdltOpt.isSet()) privByte2 |= 0x10;
    if(glblckOpt.isSet()) privByte2 |= 0x08;
    if(glbRgsOpt.isSet()) privByte2 |= 0x04;
    if(fnlappOpt.isSet()) privByte2 |= 0x02;
    if(glbSrvceOpt.isSet()) privByte2 |= 0x01;
    privilegeBytes[1] = (byte) privByte2;

    if(rcptGenOpt.isSet()) privByte3 |= 0x80;
    if(ciphLdDBlkOpt.isSet()) privByte3 |= 0x40;
    if(contactLessActOpt.isSet()) privByte3 |= 0x20;
    if(contactLessSelfActOpt.isSet()) privByte3 |= 0x10;
    privilegeBytes[2] = (byte) privByte3;

    // Without --privilege, null replaces the computed bytes, so the privilege options have no
    // effect.
    privilegeBytes = privOpt.isSet() ? privilegeBytes : null;

    // Each optional value travels with its isSet flag: parameters, SD AID, applet AID, extradition
    // and privileges.
    securityApi.registryUpdateCMDApi(sd,rqOpt.isSet(), rParams.getData(), rsOpt.isSet(), regUpSdAID.getData(

    ),raOpt.isSet(), regUpAppAID.getData(), extraditeOpt.isSet(), privilegeBytes);
  }

/* --------------------------------------------------------------------------- *
 * Command 'personalize'
 * --------------------------------------------------------------------------- */
  protected void personalizeCMD(int id, String cmd, int cmdId, String[] args) {

    if (!execute(id, cmd, args, persSpec))
      return;
    SecurityDomain sd   = (SecurityDomain) getApplet();
    // Sends only the applet instance AID; the currently selected SD acts on it.
    securityApi.personalizeCMDApi(sd,persAppAID.getData());
  }
  /* =========================================================================== *
 * Command 'manage-upgrade-elf-start'
 * --------------------------------------------------------------------------- */
    private void manageUpgradeStartCMD(int id, String cmd, int cmdId, String[] args)     { 

        // Builds the session template (tag byte -95, 0xA1) and the token template (tag byte -74,
        // 0xB6) and sends them in one APDU with P1 = 1. The card response, or a fixed two-byte
        // error on any exception, is stored as the terminal's last response instead of being
        // thrown.
        if(!execute(id, cmd, args, manageUpgradeStartSpec)) 
            return;   

        SecurityDomain sd   = (SecurityDomain)this.getApplet();
        // The terminal is fetched before the try, so a missing card or terminal throws instead of
        // producing the stored error.
        JCTerminal term = sd.getCard().getTerminal();

        try{

            byte sessionData[] = new byte[0];
            // Running total of the session TLVs. It is a byte and becomes the template's one-byte
            // length.
            byte sessionLen = 0;
            if(oldElfAidOpt.isSet() == true)
            {
                byte aid[] = oldELFAID.getData();
                int aidLen = aid.length;
                byte tlv[] = new byte[2 + aidLen];
                tlv[0] = 79;
                tlv[1] = (byte)aidLen;
                // Each TLV is tag, one length byte, then the value: a 5-byte old AID gives 4F 05
                // plus five bytes, and sessionLen becomes 7.
                System.arraycopy(aid, 0, tlv, 2, aidLen); sessionLen += tlv.length;
                sessionData = new byte[sessionLen];
                System.arraycopy(tlv, 0, sessionData, 0, tlv.length);
            }

            if(newElfAidOpt.isSet() == true)
            {
                byte aid[] = newELFAID.getData();
                int aidLen = aid.length;
                byte tlv[] = new byte[2 + aidLen];
                tlv[0] = 79;
                tlv[1] = (byte)aidLen;
                System.arraycopy(aid, 0, tlv, 2, aidLen); sessionLen += tlv.length;
                byte merged[] = new byte[sessionLen];
                System.arraycopy(sessionData, 0, merged, 0, sessionData.length);
                System.arraycopy(tlv, 0, merged, sessionData.length, tlv.length);
                sessionData = merged;
            }

            // -1 marks "no mode"; otherwise the mode is 1 for preserve, 4 for trigger or -128
            // (0x80) for resume, encoded as a three-byte TLV with tag byte -128.
            byte mode = -1;
            if(preserveOpt.isSet())
                mode = 1;
            else
            if(triggerOpt.isSet())
                mode = 4;
            else
            if(resumeOpt.isSet())
                mode = -128;
            if(-1 != mode)
            {
                byte tlv[] = new byte[3];
                tlv[0] = -128;
                tlv[1] = 1;
                tlv[2] = mode; sessionLen += tlv.length;
                byte merged[] = new byte[sessionLen];
                System.arraycopy(sessionData, 0, merged, 0, sessionData.length);
                System.arraycopy(tlv, 0, merged, sessionData.length, tlv.length);
                sessionData = merged;
            }

            if(minElfVersionOpt.isSet() == true)
            {
                byte value[] = minElfVersion.getData();
                int valueLen = value.length;
                byte tlv[] = new byte[valueLen + 2];
                tlv[0] = -127;
                tlv[1] = (byte)valueLen;
                System.arraycopy(value, 0, tlv, 2, valueLen); sessionLen += tlv.length;
                byte merged[] = new byte[sessionLen];
                System.arraycopy(sessionData, 0, merged, 0, sessionData.length);
                System.arraycopy(tlv, 0, merged, sessionData.length, tlv.length);
                sessionData = merged;
            }

            if(volatileMinMemoryOpt.isSet() == true)
            {
                byte value[] = volatileMinMemory.getData();
                int valueLen = value.length;
                byte tlv[] = new byte[valueLen + 2];
                tlv[0] = -57;
                tlv[1] = (byte)valueLen;
                System.arraycopy(value, 0, tlv, 2, valueLen); sessionLen += tlv.length;
                byte merged[] = new byte[sessionLen];
                System.arraycopy(sessionData, 0, merged, 0, sessionData.length);
                System.arraycopy(tlv, 0, merged, sessionData.length, tlv.length);
                sessionData = merged;
            }

            if(nonVolatileMinMemoryOpt.isSet() == true)
            {
                byte value[] = nonVolatileMinMemory.getData();
                int valueLen = value.length;
                byte tlv[] = new byte[valueLen + 2];
                tlv[0] = -56;
                tlv[1] = (byte)valueLen;
                System.arraycopy(value, 0, tlv, 2, valueLen); sessionLen += tlv.length;
                byte merged[] = new byte[sessionLen];
                System.arraycopy(sessionData, 0, merged, 0, sessionData.length);
                System.arraycopy(tlv, 0, merged, sessionData.length, tlv.length);
                sessionData = merged;
            }

            // Even with no session options, a two-byte template with length 0 is sent.
            byte sessionTemplate[] = new byte[2 + sessionLen];
            sessionTemplate[0] = -95;
            sessionTemplate[1] = sessionLen;
            System.arraycopy(sessionData, 0, sessionTemplate, 2, sessionLen);


            // The token parts are concatenated without separators, and tokenLen is their total
            // length.
            byte tokenData[] = new byte[0];
            byte tokenLen = 0;
            if (idNumberOpt.isSet() == true) {
                byte part[] = idTocken.getData();
                tokenLen += part.length;
                if (tokenData.length == 0) {
                    tokenData = new byte[tokenLen];
                    System.arraycopy(part, 0, tokenData, 0, part.length);
                } else {
                    byte merged[] = new byte[tokenLen];
                    System.arraycopy(tokenData, 0, merged, 0, tokenData.length);
                    System.arraycopy(part, 0, merged, 0, part.length);
                    tokenData = merged;
                }
            }

            if (imageNumberOpt.isSet() == true) {
                byte part[] = imageNumber.getData();
                tokenLen += part.length;
                if (tokenData.length == 0) {
                    tokenData = new byte[tokenLen];
                    System.arraycopy(part, 0, tokenData, 0, part.length);
                } else {
                    byte merged[] = new byte[tokenLen];
                    System.arraycopy(tokenData, 0, merged, 0, tokenData.length);
                    System.arraycopy(part, 0, merged, tokenData.length, part.length);
                    tokenData = merged;
                }
            }
            if (apiOpt.isSet() == true) {
                byte part[] = api.getData();
                tokenLen += part.length;
                if (tokenData.length == 0) {
                    tokenData = new byte[tokenLen];
                    System.arraycopy(part, 0, tokenData, 0, part.length);
                } else {
                    byte merged[] = new byte[tokenLen];
                    System.arraycopy(tokenData, 0, merged, 0, tokenData.length);
                    System.arraycopy(part, 0, merged, tokenData.length, part.length);
                    tokenData = merged;
                }
            }

            if (digitalOpt.isSet() == true) {
                byte part[] = digital.getData();
                tokenLen += part.length;
                if (tokenData.length == 0) {
                    tokenData = new byte[tokenLen];
                    System.arraycopy(part, 0, tokenData, 0, part.length);
                } else {
                    byte merged[] = new byte[tokenLen];
                    System.arraycopy(tokenData, 0, merged, 0, tokenData.length);
                    System.arraycopy(part, 0, merged, tokenData.length, part.length);
                    tokenData = merged;
                }
            }

            if (uTokenOpt.isSet() == true) {
                byte part[] = uToken.getData();
                tokenLen += part.length;
                if (tokenData.length == 0) {
                    tokenData = new byte[tokenLen];
                    System.arraycopy(part, 0, tokenData, 0, part.length);
                } else {
                    byte merged[] = new byte[tokenLen];
                    System.arraycopy(tokenData, 0, merged, 0, tokenData.length);
                    System.arraycopy(part, 0, merged, tokenData.length, part.length);
                    tokenData = merged;
                }
            }

            // The token template, like the session template, is always present, with length 0 when
            // no token option is given.
            byte tokenTemplate[] = new byte[2 + tokenLen];
            tokenTemplate[0] = -74;
            tokenTemplate[1] = tokenLen;
            System.arraycopy(tokenData, 0, tokenTemplate, 2, tokenLen);
            byte apdu[] = null;
            // Header CLA -128 (0x80), INS -22 (0xEA), P1 = 1, P2 = 0; the data and one trailing
            // zero byte follow.
            byte header[] = buildUpgradeApdu((byte)1);
            apdu = new byte[header.length + sessionTemplate.length + tokenTemplate.length + 1];
            System.arraycopy(header, 0, apdu, 0, header.length);
            System.arraycopy(sessionTemplate, 0, apdu, header.length, sessionTemplate.length);
            System.arraycopy(tokenTemplate, 0, apdu, header.length + sessionTemplate.length, tokenTemplate.length);
            // Example: only a 5-byte old AID gives a 9-byte session template and a 2-byte empty
            // token template, so the APDU is 5+9+2+1 = 17 bytes and Lc is 11.
            apdu[4] = (byte) (sessionTemplate.length + tokenTemplate.length); // Lc: both templates, the trailing byte is Le
            // The response bytes become the terminal's last response for later shell use.
            byte response[] = sd.send(apdu, 0, apdu.length);
            term.setLastResponse(response);
        }catch (Exception exception){

            // Any exception, including a card error, is replaced by the fixed bytes 100 and -1
            // stored as the last response.
            byte error[] = new byte[2];
            error[0] = 100;
            error[1] = -1;
            term.setLastResponse(error);
        } 
}    
       
/* --------------------------------------------------------------------------- *
 * Command 'manage-upgrade-elf-resume'
 * --------------------------------------------------------------------------- */
    
private  void manageUpgradeResumeCMD(int id, String cmd, int cmdId, String[] args) {

        if (!execute(id, cmd, args, manageUpgradeResumeSpec)) {
             return;
        }

         SecurityDomain sd = (SecurityDomain) this.getApplet();
         JCTerminal term = sd.getCard().getTerminal();

         try {

	      // A bare header with P1 = 2 and Lc 0; the response or the fixed error is stored just as
	      // in start.
	      byte apdu[] = buildUpgradeApdu((byte) 2);
	      byte response[] = sd.send(apdu, 0, apdu.length);
	      term.setLastResponse(response);

        } catch (Exception exception) {

	         byte error[] = new byte[2];
   	         error[0] = 100;
	         error[1] = -1;

	         term.setLastResponse(error);
        }	
}
/* --------------------------------------------------------------------------- *
 * Command 'manage-upgrade-elf-abort'
 * --------------------------------------------------------------------------- */

private  void manageUpgradeAbortCMD(int id, String cmd, int cmdId, String[] args) {

        if (!execute(id, cmd, args, manageUpgradeAbortSpec)) {
             return;
        }

         SecurityDomain sd = (SecurityDomain) this.getApplet();
         JCTerminal term = sd.getCard().getTerminal();

         try {

	      // A bare header with P1 = 4; errors are handled the same way as in start.
	      byte apdu[] = buildUpgradeApdu((byte) 4);
	      byte response[] = sd.send(apdu, 0, apdu.length);
	      term.setLastResponse(response);

        } catch (Exception exception) {

	         byte error[] = new byte[2];
   	         error[0] = 100;
	         error[1] = -1;

	         term.setLastResponse(error);
        }	
}
/* --------------------------------------------------------------------------- *
 * Command 'manage-upgrade-elf-status'
 * --------------------------------------------------------------------------- */
    
private  void manageUpgradeStatusCMD(int id, String cmd, int cmdId, String[] args) {

        if (!execute(id, cmd, args, manageUpgradeStatusSpec)) {
             return;
        }

         SecurityDomain sd = (SecurityDomain) this.getApplet();
         JCTerminal term = sd.getCard().getTerminal();

         try {

	      // A bare header with P1 = 8; errors are handled the same way as in start.
	      byte apdu[] = buildUpgradeApdu((byte) 8);
	      byte response[] = sd.send(apdu, 0, apdu.length);
	      term.setLastResponse(response);

        } catch (Exception exception) {

	         byte error[] = new byte[2];
   	         error[0] = 100;
	         error[1] = -1;

	         term.setLastResponse(error);
        }	
}
	
	
	
	/**
	 * Returns a new five-byte header with CLA 0x80, INS 0xEA, the given P1, P2 0 and a length byte
	 * of 0. Callers with data overwrite the length byte.
	 */
	private byte[] buildUpgradeApdu(byte p1) {
        byte apdu[] = new byte[5];
        apdu[0] = -128;
        apdu[1] = -22;
        apdu[2] = p1;
        apdu[3] = 0;
        apdu[4] = 0;
        return apdu;
    }

}
