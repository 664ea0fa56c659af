/*
 * Exposes GlobalPlatform card-management commands to the shell, covering key handling, secure
 * channel setup, STORE DATA, R-MAC sessions and SCP11 certificate and authentication flows. The
 * shell picks a command by its index in the name table, and execute dispatches that index to one
 * handler. Most handlers parse their arguments against a static argument spec through the
 * inherited execute, read the parsed values back from the static data and option objects, and turn
 * strings into the numeric codes the API expects. They then pass everything to a shared
 * OPAppletPluginApi together with the current applet cast to OPApplet. Some commands also share
 * values through shell variables, so create-oce-cert can feed perform-security-operation.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.OPApplet;
import com.ralvelor.id.jc.OPKey;

import java.io.PrintWriter;

/**
 * All argument specs below are static, so every instance of this plugin shares one parse state. A
 * handler must read the parsed values right after its own execute call succeeds, before another
 * command is parsed into the same objects.
 */
public class OPAppletPlugin extends JCShellPlugin {
    
    /**
     * The position of a name in this array is the command id that execute and getCommand receive,
     * so the order must stay in step with the switch cases 0 to 30. Inserting a name in the middle
     * would shift every later command onto the wrong handler.
     */
    private static String[] commandNames = {
        "select",
        "set-key",
        "print-key",
        "delete-key",
        "init-update",
        "ext-auth",
        "session-info",
        "flush",
        "send",
        "set-security",

        "put-keyset",
        "put-key",
        "put-pub-key",

        "auth",
        "set-scp",
        "get-data",
        "put-data",
        "store-data",
        "store-keyset",
        "store-dap-key",
        "begin-RMAC",
        "end-RMAC",
        "put-key-ecc",

        "get-sd-cert",
        "create-oce-cert",
        "perform-security-operation",
        "mutual-authenticate",
        "internal-authenticate",
        "store-certificate",
        "store-rsa-pub-key",
        "notifications",
    };
    
    /**
     * One API helper per plugin instance. Handlers forward their converted arguments here, and
     * getSpecialVariable asks it for the session state.
     */
    OPAppletPluginApi opAppletApi = new OPAppletPluginApi();

    /**
     * Parser for one key definition of the form SET/ID/TYPE/HEX. setKeyCMD reuses this single
     * object as the target for each list element in turn, so after a loop step it holds only the
     * element most recently copied in.
     */
    static OPKeyData setKeyDef = new OPKeyData("keydef", 
                                               "Key syntax: SET/ID/TYPE/HEX with: \n"
                                               + "SET \n"
                                               + "    Key set version in decimal representation.\n"
                                               + "ID \n"
                                               + "    Key identifier in decimal representation.\n"
                                               + "TYPE \n"
                                               + "    TYPE specifies the key type is must be one of:\n"
                                               + "        AES, DES, DES-ECB, DES-CBC, RSA-PRIV, RSA-PUB, RSA-CRT, DSA-PRIV\n"
                                               + "        DSA-PUB.\n"
                                               + "HEX \n"
                                               + "    HEX is the representation of the key material.\n"
                                               + "    White space is allowed in HEX  between pair of hex digits \n"
                                               + "Any slash can be substituted by the following chars: '.,|;:\n"
                                               + "Example: 255/1/DES-ECB/404142434445464748494A4B4C4D4E4F",
                                               null, 3);
    
    /**
     * Uses setKeyDef as its element parser, so every listed definition follows the same
     * SET/ID/TYPE/HEX syntax. The element count it reports sizes the key array in setKeyCMD.
     */
    static ArgList setKeyDefList = new ArgList("keydefs", 
                                               "List of keys to be set in off-card repository, separated by slashes.",
                                               setKeyDef, 1, Integer.MAX_VALUE, false);

    
    static StringData putKeyMode = new StringData("replace|add", 
                                                  "Replace or add key set.",
                                                  null);
    
    /**
     * The mode string is not checked against replace or add in this class. putKeyCMD forwards
     * putKeyMode's string as it stands to the API.
     */
    static Option putKeyModeOpt = new Option("--mode", 'm', 
                                             "PutKey operation mode. Defines whether the key set to which the keys belong to is to"
                                             + " be replaced or added.",
                                             putKeyMode);

    static StringData rKeySet = new StringData("key-set", 
                                               "Key set to be replaced.",
                                               null);
    
    static Option rKeySetOpt = new Option("--replace-keySet", 'r', 
                                          "Defines the key set to be replaced. Only applicable if the operation mode is set to 'replace'.",
                                          rKeySet);
    
    /**
     * The mode and replace options are grouped in one option set that precedes the key list in
     * putKeySpec.
     */
    static OptionSet putKeyOpts = new OptionSet(new Option[] {putKeyModeOpt, rKeySetOpt}, null);
    
    /**
     * Each element may be a key reference or a full definition. putKeyCMD itself reads only how
     * many elements were given.
     */
    static OPKeyData putKeyKey = new OPKeyData("keydef|keyref", 
                                               "Either a key reference or definition. Syntax see set-key",
                                               null, 1);
    
    static ArgList putKeyList = new ArgList("keys", 
                                            "List of keys to be put onto the card.",
                                            putKeyKey, 1, Integer.MAX_VALUE, false);
    
    /**
     * putKeyCMD parses against this block, so one execute call fills both the option values and
     * the key list.
     */
    static ArgBlock putKeySpec = new ArgBlock(new ArgEater[] {putKeyOpts, putKeyList},
                                              "Add/replace one or more DES/AES keys.\n" 
                                              + "If the mode option is not set the default mode is add.\n" 
                                              + "All keys must belong to the same key set and must be ordered (lowest\n" 
                                              + "index first).\n" 
                                              + "If the operation mode is 'replace' a replace key set must be defined.");
    
    /**
     * The key set is kept as a string and converted with Integer.parseInt in putKeyEccCMD. A value
     * written as 0x20 therefore fails there with NumberFormatException, while plain decimal 32 is
     * accepted.
     */
    static StringData keysetData = new StringData("keyset", "KeySet for ECC key", null);
    static Option keysetOpt = new Option("--keyset", 's', "Key Set for ECC key", keysetData);
    
    /**
     * The key id is converted in putKeyEccCMD in the same way as the key set, so it must also be
     * plain decimal.
     */
    static StringData keyidData = new StringData("keyid", "Key Id for ECC key", null);
    static Option keyidOpt = new Option("--keyid", 'i', "Key id for ECC key", keyidData);
    
    /**
     * putKeyEccCMD compares this value case-insensitively with ECC-PUB and ECC-PRIV. Any other
     * text raises a JCException there.
     */
    static StringData keytypeData = new StringData("ECC-PUB|ECC-PRIV", "Public(ECC-PUB) or Private(ECC-PRIV) key for ECC", null);
    static Option keytypeOption = new Option("--keytype", 't', null, keytypeData);
    
    /**************************************/
    /****** ECC Curve Parameter Setup *****/
    /**************************************/
    
    /* Parameter P : Field specification */
    static JCApduData paramPData = new JCApduData(null, null, null);
    /**
     * The curve parameters P, A, B, G and N are ordinary options for the parser. putKeyEccCMD
     * enforces their presence itself after parsing and reports the first one missing.
     */
    static Option paramPOpt = new Option("--paramp", 'p', "ECC curve parameter P : field specification", paramPData);
    
    /* Parameter A : FIRST coefficient */
    static JCApduData paramAData = new JCApduData(null, null, null);
    static Option paramAOpt = new Option("--parama", 'a', "ECC curve parameter A : first coefficient", paramAData);
    
    /* Parameter B : SECOND coefficient */
    static JCApduData paramBData = new JCApduData(null, null, null);
    static Option paramBOpt = new Option("--paramb", 'b', "ECC curve parameter B : second coefficient", paramBData);

    /* Parameter G : Generator */
    static JCApduData paramGData = new JCApduData(null, null, null);
    static Option paramGOpt = new Option("--paramg", 'g', "ECC curve parameter G : generator", paramGData);

    /* Parameter N : ORDER of the generator */
    static JCApduData paramNData = new JCApduData(null, null, null);
    static Option paramNOpt = new Option("--paramn", 'n', "ECC curve parameter N : order of generator", paramNData);

    /* Parameter k : cofactor of the order of the generator */
    static JCApduData paramKData = new JCApduData(null, null, null);
    /**
     * The cofactor option uses the short letter c, not k. Its isSet state is forwarded as a
     * separate flag, so the API can tell an omitted cofactor from a given one.
     */
    static Option paramKOpt = new Option("--paramk", 'c', "ECC curve parameter k : cofactor of order of generator", paramKData);

    /**
     * Putting the cofactor option in its own OptionSet keeps it apart from the mandatory
     * parameters, which are listed directly in putEccKeySpec.
     */
    static OptionSet putKeyEccOptionalOptSet = new OptionSet(new Option[] {paramKOpt}, null);
    
    /* ECC Key */
    static JCApduData keyData = new JCApduData(null, "Key Data", null);
    
    /**
     * Combines the key set, id and type options, the five mandatory curve options, the optional
     * cofactor set and the trailing positional key data. Mandatory options are enforced by hand in
     * putKeyEccCMD, not by this spec.
     */
    static ArgBlock putEccKeySpec = new ArgBlock(new ArgEater[] {keysetOpt, keyidOpt, keytypeOption,
                                                                 paramPOpt, paramAOpt, paramBOpt, paramGOpt, paramNOpt,
                                                                 putKeyEccOptionalOptSet, keyData},
                                                 "Add ECC key with its own ECC curve parameters.\n" 
                                                 + "\n"
                                                 + "NOTE : Only Public key is supported!!");
    
    
    /**
     * Defaults to key index 1 and is forwarded as a string, so putPubKeyCMD passes "1" when
     * --keyID is omitted.
     */
    static StringData putPubID = new StringData("key-ID", 
                                              "Key index in the key set version.",
                                              "1");
    
    static Option putPubIDOpt = new Option("--keyID", 'd', 
                                          "Define key index in the key set version of the public key to be put (default is 1).",
                                          putPubID);
    
    /**
     * putPubKeyCMD forwards both getInt and whether --len was given, so the API can tell an
     * explicit length from the unset value.
     */
    static IntegerData putpubKeyLength = new IntegerData("[128|256]", "RSA key size in bytes", 0, 0, Integer.MAX_VALUE, null, null);
    static Option     putPubKeyLengthOpt = new Option("--len", 'l', "RSA Key size in bytes", putpubKeyLength);

    static StringData putPubKeyReplaceKeyset = new StringData("replace-keyset", "keyset to be replaced", null);
    static Option     putPubKeyReplaceKeysetOpt = new Option("--replace-keyset", 'r', 
                                                             "Replace kvn. KVN to be replaced with should be same.", 
                                                             putPubKeyReplaceKeyset);
    
    /**
     * Shared by put-pub-key and store-dap-key. putPubPinOpt appears in both specs, so both
     * commands read the PIN from this one object.
     */
    static StringData putPubPinData = new StringData("PIN", "PIN to open the token referenced by tokenspec.", null);
    static Option     putPubPinOpt = new Option("--tokenpin", 'i', "Specify the PIN to open the token. Only used if token is PIN protected.", putPubPinData);

    /**
     * The token spec is forwarded with its isSet flag. putPubKeyCMD does not check it against the
     * modulus and exponent options; it passes every value and flag on unchanged.
     */
    static StringData putPubKeyToken = new StringData("tokenspec", "Specify the token holding the key pair including the public key to be put.\n"
                                                      + "Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | \"<PKCS#12-file>\" |\n"
                                                      + "\"<PKCS#8-file>\". The string \"windows\" means to search your Windows system (CAPI) for a key pair.", null);
    static Option     putPubKeyTokenOpt = new Option("--token", 't', "Certificate file containing RSA token", putPubKeyToken);
    
    static JCApduData putPubKeyModulus  = new JCApduData("key-modulus", "RSA Public key modulus", null);
    static Option     putPubKeyModulusOpt = new Option("--mod", 'm', "RSA Public Key Modulus", putPubKeyModulus);
    
    static JCApduData putPubKeyExponent = new JCApduData("key-exponent", "RSA Public key exponent", null);
    static Option     putPubKeyExponentOpt = new Option("--exp", 'e', "RSA Public Key Exponent", putPubKeyExponent);
    
    /**
     * Seven options that may appear in any mix before the positional key set. putPubKeyCMD
     * forwards the isSet state of each one that it reads.
     */
    static OptionSet putPubKeyOpts = new OptionSet(new Option[] {putPubPinOpt, putPubKeyTokenOpt, putPubIDOpt, putPubKeyReplaceKeysetOpt, putPubKeyModulusOpt, putPubKeyExponentOpt,putPubKeyLengthOpt}, null);
    
    static StringData putPubKeySet = new StringData("key-set", 
                                              "Key set version to be added.",
                                              null);

    /**
     * The positional key-set argument follows the options and is forwarded as a string.
     */
    static ArgBlock putPubKeySpec = new ArgBlock(new ArgEater[] {putPubKeyOpts, putPubKeySet},
                                               "Add a RSA public key to the desired key set at the desired key index." +
                                               "\nThe specified token will be searched for key pairs" + 
                                               "\n(private certs) holding public keys which can be put onto the card.");
    
    
    //Put Keyset options
    
    static StringData putKeySetMode = new StringData("replace|add", 
                                                  "Replace or add key set.",
                                                  null);
    
    /**
     * put-keyset has its own mode and replace data objects, separate from put-key's, so parsing
     * one of these commands does not overwrite the other's values.
     */
    static Option putKeySetModeOpt = new Option("--mode", 'm', 
                                                "PutKey operation mode. Defines whether the key set to which the keys belong to is to"
                                                + " be added or replaced",
                                                putKeySetMode);

    static StringData rSet = new StringData("key-set", 
                                            "Key set to be replaced.",
                                            null);
    
    static Option rSetOpt = new Option("--replace-keySet", 'r', 
                                       "Defines the key set to be replaced. Only applicable if the operation mode is set to 'replace'.", 
                                       rSet);
    
    static OptionSet putKeySetOpts = new OptionSet(new Option[] {putKeySetModeOpt,rSetOpt}, null);
    
    
   /**
    * putKeySetCMD forwards this element's string together with the number of elements in
    * putKeySetList.
    */
   static StringData putKeySetSet = new StringData("key-set", 
                                            "Key set to be put. Key 1,2 and 3 must be present in this key set.",
                                            null);
    
   static ArgList putKeySetList = new ArgList("key-sets", 
                                              "List of key sets to be put onto the card.",
                                              putKeySetSet, 1, Integer.MAX_VALUE, false);
   
   /**
    * putKeySetCMD parses against this block: the options come first, then one or more key set
    * arguments.
    */
   static ArgBlock putKeySetSpec = new ArgBlock(new ArgEater[] {putKeySetOpts, putKeySetList},
                                             "Add/replace one DES/AES key set (keys at index 1,2 and 3).\n" 
                                             + "If the mode option is not set the default mode is 'add'.\n" 
                                             + "If the operation mode is 'replace' a replace key set must be defined.");
    
    
    /**
     * The default "0" is parsed as decimal in initUpdateCMD, so the API receives key version 0
     * when no key set is given. A hex value such as FF fails Integer.parseInt.
     */
    static StringData initKeySet = new StringData("key-set", 
               "Key version number to be used. Zero is default and means\n" +
               "that the card dictates, which key set to be used.",
               "0");
    
    /**
     * initUpdateCMD checks the accepted names by exact, case-sensitive comparison, so scp_02_15
     * written in lower case is rejected there with IllegalArgumentException.
     */
    static StringData initScp = new StringData("scp", 
                                               "Global Platform 2.1.1 Secure Channel Protocol (SCP) to be used.\n" 
                                               + "Valid values are:\n" 
                                               + "SCP_UNDEFINED\n" 
                                               + "SCP01 :: SCP_01_05, SCP_01_15\n" 
                                               + "SCP02 :: SCP_02_04, SCP_02_05, SCP_02_0A, SCP_02_0B,\n" 
                                               + "         SCP_02_14, SCP_02_15, SCP_02_1A, SCP_02_1B\n" 
                                               + "SCP03 :: SCP_03_00, SCP_03_10, SCP_03_20, SCP_03_30,\n" 
                                               + "         SCP_03_60, SCP_03_70\n" 
                                               + "SCP_UNDEFINED is the default value and means that SCP_02_15\n" 
                                               + "will be used if the card indicates that it supports SCP 02.\n" 
                                               + "SCP_03_10 is used if the card indicates that it supports SCP 03.\n" 
                                               + "Otherwise SCP_01_05 will be used (that's the Global (Open) Platform\n" 
                                               + "2.0.1' compatible protocol.",
                                               "SCP_UNDEFINED");
    
    /**
     * Both arguments have defaults, so init-update can run with no arguments and then uses key
     * version 0 and SCP_UNDEFINED.
     */
    static ArgBlock initUpdateSpec = new ArgBlock(
                         new ArgEater[] {initKeySet, initScp}, 
                         "Global Platform INITIALIZE-UPDATE command.", 
                         0, true);

    
    /**
     * Defaults to "plain". extAuthCMD forwards the string unchanged, so mapping it to secure
     * messaging flags happens in the API.
     */
    static StringData secLevel = new StringData(
               "plain|mac|enc|rmac|crmac|crmacenc", 
               "Desired security level for subsequent APDUs:\n" +
               "  plain        : no secure messaging (default)\n" +
               "  mac          : Command MAC (C-MAC) generation\n" +
               "  enc          : Command data encryption (C-ENC) and C-MAC generation\n" +
               "  rmac         : Response MAC (R-MAC) generation\n" +
               "  crmac        : C-MAC and R-MAC generation\n" +
               "  crmacenc     : C-MAC, R-MAC and C-ENC\n" +
               "  crmacencrenc : C-MAC, R-MAC ,R-ENC and C-ENC\n",
               "plain");
    
    static ArgBlock extAuthSpec = new ArgBlock(
                         new ArgEater[] {secLevel}, 
                         "Global Platform EXTERNAL AUTHENTICATE command.", 
                         0, true);

    /**
     * The option takes no value. sendCMD prints a deprecation note when it is set and still passes
     * the flag on to the API.
     */
    static Option extLenSendOpt = new Option("--ext-len", 'e',
                   "Extended-Length command data is determined based on the APDU case. This option is ignored.",
                   null);

    /**
     * sendCMD rejects an argument that parses to no bytes before anything is sent, reporting the
     * missing apdu field.
     */
    static JCApduData sendData = new JCApduData("apdu", 
              "Data syntax: HEX[|CHARS[|HEX...]]\n" +
              "where HEX is a possibly empty sequence of pairs of hex\n" +
              "digits forming a byte sequence. CHARS is a possibly empty\n" +
              "sequence of charaters. Their ASCII encoding forms a \n" +
              "sequence of bytes. The '|' switches modes (HEX/CHARS).\n" +
              "Additionally, nested elements of the form '#(...)' are \n" +
              "parsed. Instead of () you can also use the braces [], {},\n" +
              "<>. The '#(' element is replace by the number bytes \n" +
              "enclosed in the matching braces.\n" +
              "Examples:\n" +
              "   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n" +
              "   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF",
              null);

    /**
     * Parser for each expected-response pattern. checkExpectedResult reads the list elements
     * through it.
     */
    static StringData expctArg = new StringData("pattern", null, null);
    /**
     * Zero or more patterns may follow the APDU. sendCMD checks the response only when at least
     * one was given.
     */
    static ArgList expects = new ArgList(
            null, 
            "Description of expected responses. Each argument is\n"+
            "pattern decribing response as sequence of hexdigits\n"+
            "with embedded wild cards (*,?,[..]). A leading ! char\n"+
            "means NOT. Arguments '&' and '|' are interpreted as\n"+
            "the respective logical operators. The response is ok\n"+
            "if it matches the pattern and the logical expression.",
            expctArg, 0, Integer.MAX_VALUE, false);

    /**
     * Order matters: the option comes first, then the APDU data, then the optional
     * expected-response patterns.
     */
    static ArgBlock sendSpec = new ArgBlock(
            new ArgEater[] {extLenSendOpt, sendData, expects},
            "Send APDU via secure channel, if established.",
            1, true);

    /**
     * Has no default, unlike ext-auth's secLevel. setSecCMD forwards the string unchanged.
     */
    static StringData setSecLevel = new StringData(
               "plain|mac|enc|rmac|crmac|crmacenc",
               "Desired security level:\n" +
               "  plain   : no secure messaging\n" +
               "  mac     : Command MAC (C-MAC) generation\n" +
               "  enc     : Command data encryption (C-ENC) and C-MAC generation\n" +
               "  rmac    : Response MAC (R-MAC) generation\n" +
               "  crmac   : C-MAC and R-MAC generation\n" +
               "  crmacenc: C-MAC, R-MAC and C-ENC\n" +
               "  crmacencrenc: C-MAC, R-MAC ,R-ENC and C-ENC\n",
               null);

    static ArgBlock setSecSpec = new ArgBlock(
                         new ArgEater[] {setSecLevel}, 
                         "Sets the security level of the current secure channel.",
                         1, true);
    
    /**
     * setScpCMD maps only these four names. The numbers they become (5, 6, 9 and 10) must match
     * the same names in initUpdateCMD's table.
     */
    static StringData setScp = new StringData("scp", 
               "Global Platform 2.1.1 Secure Channel Protocol (SCP) to be set.\n" +
               "Valid values are: SCP_02_0A, SCP_02_0B, SCP_02_1A, SCP_02_1B.",
               null);

    static ArgBlock setScpSpec = new ArgBlock(
                         new ArgEater[] {setScp},
                         "Allows defining the secure channel protocol to be used in\n" +
                         "subsequent implicit channel setup. If no secure channel exists and\n" +
                         "a SCP has been set using this command, implicit channel setup\n" +
                         "takes place automatically as soon as an APDU is sent. ",
                          1, true);

    /**
     * getDataCMD passes these bytes both to the command and to the response validation, so the
     * printed result is checked against the requested tag.
     */
    static JCApduData getData = new JCApduData("tag", 
               "Two byte tag value (HEX string) defining the data object\n" +
               "to be retrieved. Example usage: get-data 9F7F.",
               null);

    static ArgBlock getDataSpec = new ArgBlock(
                         new ArgEater[] {getData},
                         "Global Platform GET DATA command used to retrieve data objects.",
                         1, true);

    /**
     * The tag and data are two positional hex arguments. putDataCMD forwards both byte arrays
     * unchanged.
     */
    static JCApduData putDataTag = new JCApduData("tag",
               "Two byte tag value (HEX string) defining the data object\n" +
                "to be written.",
                null);

    static JCApduData putData = new JCApduData("data",
               "Data (HEX string) to be written.",
                null);

    static ArgBlock putDataSpec = new ArgBlock(
                         new ArgEater[] {putDataTag, putData},
                         "Visa Open Platform PUT DATA command used to write data objects.\n" +
                         "Example usage: put-data 0066 010203040506070809.",
                          2, true);

    /**
     * A flag without a value. storeDataCMD forwards whether it was set as the indicator that more
     * blocks follow.
     */
    static Option sDataOpt = new Option("--more-blocks", 'm',
               "Indicates that this is not the last block (more store-data commands to follow)." +
               "Block number will be set to previous block Number + 1",
               null);

    /**
     * The default "0" is parsed as decimal by storeDataCMD and forwarded together with the
     * option's isSet flag. A value written as 0x10 fails Integer.parseInt.
     */
    static StringData sDataBlock = new StringData("number", 
               "Block number (0-255)", "0");

    static Option sDataBlockOpt = new Option("--block-number", 'b', 
               "Block number in case of command chaining.\n" +
               "Default value is zero indicating that this is the first and only block.",
               sDataBlock);

    /**
     * Defaults to 00. storeDataCMD forwards the bytes together with whether --encrypt was given.
     */
    static JCApduData sDataEncrypt = new JCApduData("",
                "","00");
    static Option sDataEncryptOpt = new Option("--encrypt",'e' ,
                "Encryption used for data field\n" +
                "Valid Options(hex values) :\n" +
                "	00 - No general encryption information or non-encrypted data(default value)\n" +
                "	20 - Application dependent encryption of the data\n" +
                "	60 - Encrypted data", sDataEncrypt);

    /**
     * Defaults to 00. storeDataCMD forwards the bytes together with whether --data-format was
     * given.
     */
    static JCApduData sDataFormat = new JCApduData("",
                "","00");
    static Option sDataFormatOpt = new Option("--data-format",'f' ,
                "Format used for data field\n" +
                "Valid Options(hex values) :\n" +
                "	00 - No general data structure information(default value)\n" +
                "	08 - DGI format of the command data field\n" +
                "	10 - BER-TLV format of the command data field", sDataFormat);

    /**
     * Groups the four STORE DATA options that come before the positional data argument.
     */
    static OptionSet sDataOpts = new OptionSet(new Option[] {sDataOpt, sDataBlockOpt, sDataEncryptOpt, sDataFormatOpt}, null);

    static JCApduData sData = new JCApduData("data",
               "Data (HEX string) to be stored.",
                null);

    /**
     * storeDataCMD parses against this block and reads sData for the bytes to store.
     */
    static ArgBlock sDataSpec = new ArgBlock(
                         new ArgEater[] {sDataOpts, sData},
                         "Global Platform STORE DATA command used to transfer data to an application\n" +
                         "or Security Domain.");
    
    /**
     * Built with an inline StringData. notificationsCMD reads it back through getArgSpec cast to
     * StringData, which works only because this option was created with that type.
     */
    static Option operationOpt = new Option(
            "--operation", 'o',
                "The following operations are supported:\n"
              + "list          - list all available pending notifications from an eUICC \n"
              + "remove        - remove a notification from the pending notification list\n"

              + "listandremove - list and remove all available pending notifications from an eUICC\n\n",
                new StringData("operation", null, null));
    
    /**
     * The sequence number is given as a hex string and converted to bytes with
     * Util.hexStringToByteArray in notificationsCMD.
     */
    static StringData sequenceNo = new StringData("seq-no", "Sequence number of notification to be deleted",
                null);
    static Option     seqNoOpt = new Option(
            "--seqNo", 's',
                "Sequence number of the notification to be removed",
                sequenceNo);
    
    static OptionSet  notifOpts = new OptionSet(
            new Option[] {operationOpt, seqNoOpt}, null);
    
    /**
     * The block holds only the option set. notificationsCMD itself checks that an operation is
     * given and that remove comes with a sequence number.
     */
    static ArgBlock   notificationSpec = new ArgBlock(
            new ArgEater[] {notifOpts},
                "NOTIFICATIONS command is used by the LPA to either list all available pending notifications from an eUICC or remove all/single notification from the pending notification list.");
    
    /**
     * Defaults to "0" and is forwarded as a string, so storeKeySetCMD passes "0" when
     * --replace-keySet is omitted.
     */
    static StringData srKeySet = new StringData("replace-key-set", 
               "Key set to be replaced.",
               "0");
    
    static Option srKeySetOpt = new Option("--replace-keySet", 'r', 
               "Defines the key set to be replaced (value 1-111). If a new key set version is\n" +
               "to be added this option shall not be set.",
               srKeySet);

    /**
     * Has no default. storeKeySetCMD parses it as a decimal key set version.
     */
    static StringData sKeySet = new StringData("key-set", 
               "New key set version to be stored.",
               null);

    static ArgBlock storeKeySpec = new ArgBlock(
                         new ArgEater[] {srKeySetOpt, sKeySet},
                         "Add or replace one complete key set verison (keys at index 1,2 and 3)\n" +
                         "via a Global Platform STORE DATA command.");

    /**
     * Separate from putPubKeyToken, but store-dap-key shares putPubPinOpt with put-pub-key for the
     * token PIN.
     */
    static StringData storePubKeyToken = new StringData("tokenspec", "Specify the token holding the key pair including the public key to be stored.\n"
            + "Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | \"<PKCS#12-file>\" |\n"
            + "\"<PKCS#8-file>\". The string \"windows\" means to search your Windows system (CAPI) for a key pair.", null);

    /**
     * Reuses put-pub-key's PIN option, so a PIN given here is stored in putPubPinData.
     */
    static ArgBlock storeDAPKeySpec = new ArgBlock(
            new ArgEater[] {putPubPinOpt, storePubKeyToken},
                "Set DAP verification public key information via a Global Platform\n" 
                + "STORE DATA command. The public key is stored in key set version 0x73 at index 1.");
    
    /**
     * A positional string named -c, not an Option object. beginRMACCMD forwards its string to the
     * API unchanged.
     */
    static StringData brClearOpt = new StringData("-c", 
                              "Indicates that no secure messaging is expected meaning that only the\n" +
                              "END R-MAC command will contain a R-MAC. If this option is not set all\n" +
                              "consequent APDUs are expected to include a R-MAC.", null);
   
    static JCApduData brData = new JCApduData("data",
              "Data (HEX string) to be included in the command.",
              null);

   /**
    * beginRMACCMD parses against this block and reads brClearOpt and brData from it.
    */
   static ArgBlock brSpec = new ArgBlock(
                        new ArgEater[] {brClearOpt, brData},
                        "Global Platform BEGIN R-MAC command.",
                         0, false);    
   
   /**
    * Parsed as decimal in getSDCertificateCMD, so it must be given in plain decimal.
    */
   static StringData getSdCertKeySet = new StringData("key-set", 
           "Key version number of SD Certificate.",
           null);
   
   /**
    * Parsed as decimal in getSDCertificateCMD, like the key set.
    */
   static StringData getSdCertKeyId = new StringData("key-id", 
           "Key identifier of SD Certificate.",
           null);
   
   static JCApduData getSDCert_PK_CA_KLCC_ECDSA  = new JCApduData("PK.CA-KLCC.ECDSA",
           "Public key 'PK.CA-KLCC.ECDSA' of the CA-KLCC used for verifying SD certificates",
           null);
   /**
    * getSDCertificateCMD forwards this key's bytes together with the parsed key set and key id.
    */
   static Option getSDCert_PK_CA_KLCC_ECDSAOpt = new Option("--PK-CA-KLCC-ECDSA", 'k', "Public key 'PK.CA-KLCC.ECDSA' of the CA-KLCC used for verifying SD certificates", getSDCert_PK_CA_KLCC_ECDSA);
     
   static ArgBlock getSdCertSpec = new ArgBlock(
                         new ArgEater[] {getSDCert_PK_CA_KLCC_ECDSAOpt, getSdCertKeySet, getSdCertKeyId},
                         "GET-DATA command to get SD Certificate for SCP11.");   
   
   static JCApduData createOceCertSerial  = new JCApduData("cert-serial",
           "OCE Certificate Serial Number",
           null);
   static Option createOceCertSerialOpt = new Option("--cert-serial", 'n', "OCE Certificate Serial Number", createOceCertSerial);
   
   static JCApduData createOceCertCA_KLOC_Id  = new JCApduData("ca-kloc-id",
           "OCE Certificate CA-KLOC Identifier",
           null);
   static Option createOceCertCA_KLOC_IdOpt = new Option("--ca-kloc-id", 'c', "OCE Certificate CA-KLOC Identifier", createOceCertCA_KLOC_Id);
   
   static JCApduData createOceCertSubjectId  = new JCApduData("subject-id",
           "OCE Certificate Subject Identifier",
           null);
   static Option createOceCertSubjectIdOpt = new Option("--subject-id", 'i', "OCE Certificate Subject Identifier", createOceCertSubjectId);
   
   static JCApduData createOceCertKeyUsage  = new JCApduData("key-usage",
           "OCE Certificate Key Usage",
           null);
   static Option createOceCertKeyUsageOpt = new Option("--key-usage", 'u', "OCE Certificate Key Usage", createOceCertKeyUsage);
   
   static JCApduData createOceCertEffectiveDate  = new JCApduData("effective-date",
           "OCE Certificate Effective Date",
           null);
   static Option createOceCertEffectiveDateOpt = new Option("--effective-date", 'e', "OCE Certificate Effective Date", createOceCertEffectiveDate);
   
   static JCApduData createOceCertExpirationDate  = new JCApduData("expiration-date",
           "OCE Certificate Expiration Date",
           null);
   static Option createOceCertExpirationDateOpt = new Option("--expiration-date", 'x', "OCE Certificate Expiration Date", createOceCertExpirationDate);
   
   static JCApduData createOceCertDiscretionaryData = new JCApduData("discretionary-data",
           "OCE Certificate Discretionary Data",
           null);
   static Option createOceCertDiscretionaryDataOpt = new Option("--discretionary-data", 'd', "OCE Certificate Discretionary Data", createOceCertDiscretionaryData);
   /**
    * A flag without a value. createOceCertificateCMD forwards whether it was set, marking the
    * discretionary data as already BER-TLV encoded.
    */
   static Option createOceCertDiscretionaryDataBERFormat = new Option("--discretionary-data-format", 'f', "OCE Certificate Discretionary Data BER-TLV encoded format", null);
   
   static JCApduData createOceCertPublicKeyQ = new JCApduData("public-keyQ",
           "OCE Certificate Public Key Q",
           null);
   static Option createOceCertPublicKeyQOpt = new Option("--public-keyQ", 'k', "OCE Certificate Public Key Q", createOceCertPublicKeyQ);
   
   static JCApduData createOceCertKeyParamRefCurve = new JCApduData("key-param-ref-curve",
           "OCE Certificate Key Parameter Reference (Curve)",
           null);
   static Option createOceCertKeyParamRefCurveOpt = new Option("--key-param-ref-curve", 'r', "OCE Certificate Key Parameter Reference (Curve)", createOceCertKeyParamRefCurve);
   
   /**
    * Together with createOceCertSignKey this forms an either-or pair: createOceCertificateCMD
    * accepts the command only if --signature or --sk-ca-kloc-ecdsa is set.
    */
   static JCApduData createOceCertSignature = new JCApduData("signature",
           "OCE Certificate Signature",
           "");
   static Option createOceCertSignatureOpt = new Option("--signature", 's', "OCE Certificate Signature", createOceCertSignature);
   
   static JCApduData createOceCertPrivateKey = new JCApduData("private-key",
        "OCE Certificate Private Key",
        null);
   static Option createOceCertPrivateKeyOpt = new Option("--private-key", 'p', "OCE Certificate Private Key", createOceCertPrivateKey);
   
   static JCApduData createOceCertSignKey = new JCApduData("sk-ca-kloc-ecdsa",
           "OCE Sign Key SK.CA-KLOC.ECDSA",
           "");
   static Option createOceCertSignKeyOpt = new Option("--sk-ca-kloc-ecdsa", 'o', "OCE Sign Key SK.CA-KLOC.ECDSA", createOceCertSignKey);
   
   /**
    * Every field is an option, so the parser enforces none of them. createOceCertificateCMD checks
    * the mandatory ones in a fixed order and reports the first one missing.
    */
   static ArgBlock createOceCertSpec = new ArgBlock(
                         new ArgEater[] {createOceCertDiscretionaryDataOpt,
                                         createOceCertDiscretionaryDataBERFormat,
                                         createOceCertEffectiveDateOpt, 
                                         createOceCertSignatureOpt, 
                                         createOceCertSignKeyOpt,
                                         createOceCertSerialOpt, 
                                         createOceCertCA_KLOC_IdOpt, 
                                         createOceCertSubjectIdOpt,
                                         createOceCertKeyUsageOpt, 
                                         createOceCertExpirationDateOpt, 
                                         createOceCertPublicKeyQOpt,
                                         createOceCertKeyParamRefCurveOpt,
                                         createOceCertPrivateKeyOpt
                                        },
                         "Command to create OCE certificate TLV structure.");
   
   static StringData psoKeySet = new StringData("key-set", 
           "Key version number of PK.CA-KLOC.ECDSA.",
           null);
   
   static StringData psoKeyId = new StringData("key-id", 
           "Key identifier of PK.CA-KLOC.ECDSA.",
           null);
   
   /**
    * When --oce-cert is absent, performSecurityOperationCMD falls back to the shell variable
    * OCE.CERTIFICATE, which create-oce-cert sets.
    */
   static JCApduData psoOceCert = new JCApduData("oce-certificate",
           "OCE Certificate",
           null);
   static Option psoOceCertOpt = new Option("--oce-cert", 'c', "TLV structured OCE Certificate", psoOceCert);
   
   /**
    * When --private-key is absent, performSecurityOperationCMD falls back to the shell variable
    * SK.OCE.ECKA.
    */
   static JCApduData psoOceCertPrivateKey = new JCApduData("oce-certificate-private-key",
           "OCE Certificate Private key",
           null);
   
   static Option psoOceCertPrivateKeyOpt = new Option("--private-key", 'k', "OCE Certificate Private key", psoOceCertPrivateKey);
   
   /**
    * The key set and key id are positional arguments after the two options, and both are parsed as
    * decimal.
    */
   static ArgBlock psoSpec = new ArgBlock(
                         new ArgEater[] {psoOceCertOpt, psoOceCertPrivateKeyOpt, psoKeySet, psoKeyId},
                         "Global Platform PERFORM-SECURITY-OPERATION command (AMD F).");
   
   /* GlobalPlatform Amd F MUTUAL AUTHENTICATE command */

   static StringData mutualAuthsecLevelSCP11 = new StringData(
           "crmac|crmacencrenc",
           "Desired security level for subsequent APDUs:\n" +
           "  crmac        : C-MAC and R-MAC generation\n" +
           "  crmacencrenc : C-MAC, R-MAC ,R-ENC and C-ENC\n",
           "crmac");
   
   /**
    * When --host-id is absent, mutualAuthenticateCMD uses the shell variable OCE.HOSTID instead.
    * The same pattern applies to SIN and SDIN.
    */
   static JCApduData mutualAuthHostId = new JCApduData("host-id",
           "Host ID",
           null);
   static Option mutualAuthHostIdOpt = new Option("--host-id", 'h', "Host ID", mutualAuthHostId);
   
   static JCApduData mutualAuthSin = new JCApduData("sin",
           "SIN",
           null);
   static Option mutualAuthSinOpt = new Option("--sin", 's', "SIN", mutualAuthSin);
   
   static JCApduData mutualAuthSdin = new JCApduData("sdin",
           "SDIN",
           null);
   static Option mutualAuthSdinOpt = new Option("--sdin", 'd', "SDIN", mutualAuthSdin);
   
   /**
    * Defaults to SCP_11_A_00, which mutualAuthenticateCMD maps to mode number 17.
    */
   static StringData mutualAuthScpMode = new StringData("scpMode", 
           "Secure Channel Protocol 11 Mode to be used.\n" +
           "Valid values are:\n" +
           "SCP11 :: SCP_11_A_00, SCP_11_A_01, SCP_11_A_02, SCP_11_A_03\n" +
           "SCP_11_A_00 is the default value.",
           "SCP_11_A_00");
   
   /**
    * The SCP mode and the security level are positional arguments after the three options, and
    * both have defaults.
    */
   static ArgBlock mutualAuthSpec = new ArgBlock(
                         new ArgEater[] { mutualAuthHostIdOpt,
                                          mutualAuthSinOpt,
                                          mutualAuthSdinOpt,
                                          mutualAuthScpMode,
                                          mutualAuthsecLevelSCP11},
                         "Global Platform Amd F SCP11 MUTUAL AUTHENTICATE command.");
   
   /* GlobalPlatform Amd F INTERNAL AUTHENTICATE command */

   static StringData internalAuthSecLevel  = new StringData(
           "crmac|crmacencrenc",
           "Desired security level for subsequent APDUs:\n" +
           "  crmac        : C-MAC and R-MAC generation\n" +
           "  crmacencrenc : C-MAC, R-MAC ,R-ENC and C-ENC\n",
           "crmac");
   
   /**
    * When --host-id is absent, internalAuthenticateCMD uses the shell variable OCE.HOSTID, like
    * mutual-authenticate.
    */
   static JCApduData internalAuthHostId = new JCApduData("host-id",
           "Host ID",
           null);
   static Option internalAuthHostIdOpt = new Option("--host-id", 'h', "Host ID", internalAuthHostId);
   
   static JCApduData internalAuthSin = new JCApduData("sin",
           "SIN",
           null);
   static Option internalAuthSinOpt = new Option("--sin", 's', "SIN", internalAuthSin);
   
   static JCApduData internalAuthSdin = new JCApduData("sdin",
           "SDIN",
           null);
   static Option internalAuthSdinOpt = new Option("--sdin", 'd', "SDIN", internalAuthSdin);
   
   /**
    * Defaults to SCP_11_B_00, which internalAuthenticateCMD maps to mode number 21.
    */
   static StringData internalAuthScpMode = new StringData("scpMode", 
           "Secure Channel Protocol 11 Mode to be used.\n" +
           "Valid values are:\n" +
           "SCP11 :: SCP_11_B_00, SCP_11_B_01, SCP_11_B_02, SCP_11_B_03\n" +
           "SCP_11_B_00 is the default value.",
           "SCP_11_B_00");
   
   /**
    * Same layout as mutualAuthSpec but with SCP_11_B mode names. The security level data is
    * separate, so each command keeps its own value.
    */
   static ArgBlock internalAuthSpec = new ArgBlock(
                         new ArgEater[] { internalAuthHostIdOpt,
                                          internalAuthSinOpt,
                                          internalAuthSdinOpt,
                                          internalAuthScpMode,
                                          internalAuthSecLevel},
                         "Global Platform Amd F SCP11 INTERNAL AUTHENTICATE command.");
   
   /* GlobalPlatform Amd F STORE DATA to store Certificate */
   
   static Option storeCertMoreSDCOpt = new Option("--more-store-data-cmd", 'm', "More STORE-DATA commands to follow.", null);
   
   /**
    * Defaults to "0". storeCertificateCMD parses it as decimal and also forwards whether the
    * option was given.
    */
   static StringData storeCertBlockNo = new StringData("block-number", "Block Number", "0");
   static Option storeCertBlockNoOpt = new Option("--block-number", 'b', "STORE-DATA command block number, default is '0'", storeCertBlockNo);
   
   static JCApduData storeCertDGI = new JCApduData("cert-dgi",
           "Certificate DGI (7F21, 00AE/00DE, 80AE/80DE)",
           null);
   /**
    * storeCertificateCMD forwards the DGI bytes as given, without checking them against the listed
    * values.
    */
   static Option storeCertDGIOpt = new Option("--cert-dgi", 'd', "Certificate DGI (7F21, 00AE/00DE, 80AE/80DE)", storeCertDGI);
   
   static JCApduData storeCertData = new JCApduData("cert-data",
           "Certificate Data",
           null);
   static Option storeCertDataOpt = new Option("--cert-data", 'c', "Certificate Data", storeCertData);
   
   /**
    * Every field is an option. storeCertificateCMD forwards each value, plus the isSet flags of
    * the more-commands and block-number options.
    */
   static ArgBlock  storeCertCmdSpec = new ArgBlock(
                         new ArgEater[] {storeCertMoreSDCOpt, 
                                         storeCertBlockNoOpt, 
                                         storeCertDGIOpt, 
                                         storeCertDataOpt},
                         "STORE-DATA command to store Certificate with DGI.");
   
   /* GlobalPlatform Amd F STORE DATA to store RSA Public Key */
   
   static Option storeRSAPubKeyMoreSDCOpt = new Option("--more-store-data-cmd", 'm', "More STORE-DATA commands to follow.", null);
   
   /**
    * Defaults to "0" and is parsed as decimal by storeRSAPubKeyCMD.
    */
   static StringData storeRSAPubKeyBlockNo = new StringData("block-number", "Block Number", "0");
   static Option storeRSAPubKeyBlockNoOpt = new Option("--block-number", 'b', "STORE-DATA command block number, default is '0'", storeRSAPubKeyBlockNo);
   
   /**
    * The three DGI contents are forwarded unchanged to the API in the order 00B9, 0010, 0011.
    */
   static JCApduData storeRSAPubKeyDGI_00B9 = new JCApduData("dgi-00B9","Contents for DGI 00B9",null);
   static Option storeRSAPubKeyDGI_00B9Opt = new Option("--dgi-00B9", 'k', "Contents for DGI 00B9", storeRSAPubKeyDGI_00B9);
   
   static JCApduData storeRSAPubKeyDGI_0010 = new JCApduData("dgi-0010","Contents for DGI 0010",null);
   static Option storeRSAPubKeyDGI_0010Opt = new Option("--dgi-0010", 'd', "Contents for DGI 0010", storeRSAPubKeyDGI_0010);
   
   static JCApduData storeRSAPubKeyDGI_0011 = new JCApduData("dgi-0011","Contents for DGI 0011",null);
   static Option storeRSAPubKeyDGI_0011Opt = new Option("--dgi-0011", 'e', "Contents for DGI 0011", storeRSAPubKeyDGI_0011);
   
   /**
    * storeRSAPubKeyCMD parses against this block and reads each DGI value from its data object.
    */
   static ArgBlock  storeRSAPubKeyCmdSpec = new ArgBlock(
                                 new ArgEater[] {storeRSAPubKeyMoreSDCOpt, 
                                                 storeRSAPubKeyBlockNoOpt, 
                                                 storeRSAPubKeyDGI_00B9Opt, 
                                                 storeRSAPubKeyDGI_0010Opt, 
                                                 storeRSAPubKeyDGI_0011Opt},
                                 "STORE-DATA command to store Certificate with DGI.");

    /**
     * Implementation for command support
     * 
     */
    @Override
    public void execute(int shmode, String cmd, int cmdId, String[] args) {

        // Each case number is the index of the matching name in commandNames; for example, cmdId
        // 22 is put-key-ecc and reaches putKeyEccCMD. An id outside 0 to 30 falls to the default
        // branch, which raises IllegalArgumentException naming the command string.
        switch (cmdId) {
        case 0:
            selectCMD(shmode, cmd, cmdId, args);
            break;

        case 1:
            setKeyCMD(shmode, cmd, cmdId, args);
            break;

        case 2:
            printKeyCMD(shmode, cmd, cmdId, args);
            break;

        case 3:
            deleteKeyCMD(shmode, cmd, cmdId, args);
            break;

        case 4:
            initUpdateCMD(shmode, cmd, cmdId, args);
            break;

        case 5:
            extAuthCMD(shmode, cmd, cmdId, args);
            break;

        case 6:
            sessionInfoCMD(shmode, cmd, cmdId, args);
            break;

        case 7:
            flushCMD(shmode, cmd, cmdId, args);
            break;

        case 8:
            sendCMD(shmode, cmd, cmdId, args);
            break;

        case 9:
            setSecCMD(shmode, cmd, cmdId, args);
            break;

        case 10:
            putKeySetCMD(shmode, cmd, cmdId, args);
            break;
        
        case 11:
            putKeyCMD(shmode, cmd, cmdId, args);
            break;

        case 12:
            putPubKeyCMD(shmode, cmd, cmdId, args);
            break;

        case 13:
            authCMD(shmode, cmd, cmdId, args);
            break;

        case 14:
            setScpCMD(shmode, cmd, cmdId, args);
            break;
            
        case 15:
            getDataCMD(shmode, cmd, cmdId, args);
            break;
            
        case 16:
            putDataCMD(shmode, cmd, cmdId, args);
            break;
            
        case 17:
            storeDataCMD(shmode, cmd, cmdId, args);
            break;
            
        case 18:
            storeKeySetCMD(shmode, cmd, cmdId, args);
            break;
            
        case 19:
            storeDAPKeyCMD(shmode, cmd, cmdId, args);
            break;
            
        case 20:
            beginRMACCMD(shmode, cmd, cmdId, args);
            break;
            
        case 21:
            endRMACCMD(shmode, cmd, cmdId, args);
            break;
            
        case 22:
            putKeyEccCMD(shmode, cmd, cmdId, args);
            break;
            
        case 23:
            getSDCertificateCMD(shmode, cmd, cmdId, args);
            break;
            
        case 24:
            createOceCertificateCMD(shmode, cmd, cmdId, args);
            break;
            
        case 25:
            performSecurityOperationCMD(shmode, cmd, cmdId, args);
            break;
            
        case 26:
            mutualAuthenticateCMD(shmode, cmd, cmdId, args);
            break;
            
        case 27:
            internalAuthenticateCMD(shmode, cmd, cmdId, args);
            break;
            
        case 28:
            storeCertificateCMD(shmode, cmd, cmdId, args);
            break;
            
        case 29:
            storeRSAPubKeyCMD(shmode, cmd, cmdId, args);
            break;    
            
        case 30:
            notificationsCMD(shmode, cmd, cmdId, args);
            break;
            
        default:
            throw new IllegalArgumentException("Internal error - unhandled command: " + cmd);
        }
    }

    /**
     * Wraps an applet that is not yet an OPApplet, so the casts in the handlers succeed. Null and
     * existing OPApplet instances pass through unchanged.
     */
    @Override
    public void setApplet(JCApplet applet) {
        
        if (applet != null && (!(applet instanceof OPApplet))) {
            applet = new OPApplet(applet);
        }
        super.setApplet(applet);
    }

    /**
     * Returns the static array itself, not a copy, so a caller that writes into it changes the
     * names for every instance.
     */
    @Override
    public String[] getCommands() {
        return commandNames;
    }

    /**
     * Ids outside the table give a placeholder name instead of an exception; for example, -1 or 31
     * both return CMD_NOT_SUPPORTED.
     */
    @Override
    public String getCommand(int cmdId) {
        return (cmdId >= 0 && cmdId < commandNames.length) ? commandNames[cmdId] : "CMD_NOT_SUPPORTED";
    }

    /**
     * Names are matched by prefix, so both session.status and session.status.anything are answered
     * by the API. Every other name goes to the inherited lookup.
     */
    @Override
    public String getSpecialVariable(String name) {
        
        // The cast runs before the name test, so it relies on setApplet having wrapped the applet
        // even when the name is later delegated.
        OPApplet applet = (OPApplet)getApplet();
        
        if (name.startsWith("session.status")) {
            return opAppletApi.getSessionState(applet);
        }
        return super.getSpecialVariable(name);
    }
    
    /**
     * Takes no arguments, so it handles modes itself instead of parsing a spec. Mode 1 goes to
     * throwModeNotSupported, modes 2 and 3 print usage (3 adds a description) and return, and any
     * other mode performs the select.
     */
    protected void selectCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (mode == 1) {
            throwModeNotSupported(mode);
        }
            
        if (mode == 3 || mode == 2) {
            JCShell.println("usage: " + cmd);
            if (mode == 3) {
                JCShell.println(
                    "Select the Issuer Security Domain (CardManager) using GlobalPlatform specific SELECT format.");
            }
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();
        opAppletApi.selectCMDApi(applet);
    }
    
    /**
     * Parses the key list, converts each element to an OPKey and hands the whole array to the API
     * in one call.
     */
    protected void setKeyCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, setKeyDefList)) {
            return;
        }

        OPApplet applet = (OPApplet)getApplet();
        
        // One slot per parsed definition; for example, three keydefs give an array of length 3.
        OPKey[] keys = new OPKey [setKeyDefList.numberOfArgs()];
        for (int k = 0, max = setKeyDefList.numberOfArgs(); k < max; k++) {
            // getNthArg copies element k into the shared setKeyDef, so getKey must be read before
            // the next iteration overwrites it.
            setKeyDefList.getNthArg(k, setKeyDef);
            keys[k] = setKeyDef.getKey();
        }
        opAppletApi.setKeyCMDApi(applet, keys);
    }

    /**
     * Forwards the key count, an array of that size and the mode string; the key elements
     * themselves are not converted here.
     */
    protected void putKeyCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, putKeySpec)) {
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();
        
        int numberOfArgs = putKeyList.numberOfArgs();
        // The array is created empty with one slot per key argument and passed to the API as it
        // stands.
        OPKey[] keys = new OPKey[numberOfArgs];
        
        opAppletApi.putKeyCMDApi(applet, numberOfArgs, keys, putKeyMode.getString());
    }

    /**
     * Parses the ECC key options, enforces the mandatory ones by hand, maps the key type to a
     * number and forwards the raw curve parameter bytes.
     */
    protected void putKeyEccCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, putEccKeySpec)) {
            return;
        }

        // This ugliness is because arg -k is optional
        if (!keysetOpt.isSet() || !keyidOpt.isSet() || !keytypeOption.isSet() || !paramPOpt.isSet() ||
            !paramAOpt.isSet() || !paramBOpt.isSet() || !paramGOpt.isSet() || !paramNOpt.isSet()) {
            // The checks run in a fixed order, so only the first missing option is reported. If
            // both keyset and param a are absent, the error names keyset.
            if (!keysetOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: keyset");
            if (!keyidOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: keyid");
            if (!keytypeOption.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: keytype");
            if (!paramPOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: param p");
            if (!paramAOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: param a");
            if (!paramBOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: param b");
            if (!paramGOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: param g");
            if (!paramNOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument :: param n");
            
        }
            
        OPApplet applet = (OPApplet) getApplet();
        
        // Both values must be plain decimal strings; a non-numeric value raises
        // NumberFormatException here, after all presence checks have passed.
        int keySet = Integer.parseInt(keysetData.getString());
        int keyId = Integer.parseInt(keyidData.getString());
        int keyType = 0;
        // The comparison ignores case, so ecc-pub also maps to 194 and ecc-priv to 193. The
        // starting value 0 never reaches the API, because the final else throws.
        if ("ECC-PUB".equalsIgnoreCase(keytypeData.getString())) {
            keyType = 194;
        }
        else if ("ECC-PRIV".equalsIgnoreCase(keytypeData.getString())) {
            keyType = 193;
        }
        else {
            throw new JCException(-3, null, "Invalid Key Type for ECC key");
        }
        // The cofactor bytes are passed together with the cofactor option's isSet flag, so the API
        // can tell whether -c was given.
        opAppletApi.putKeyEccCMDApi(applet,
                                    keySet, keyId, keyType,
                                    keyData.getData(),
                                    paramPData.getData(),
                                    paramAData.getData(),
                                    paramBData.getData(),
                                    paramGData.getData(),
                                    paramNData.getData(),
                                    paramKData.getData(), 
                                    paramKOpt.isSet());
    }
    
    
    /**
     * Forwards each option's value alongside its isSet flag and does no validation of its own, so
     * all choices about the key source are made in the API.
     */
    protected void putPubKeyCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, putPubKeySpec)) {
            return;
        }
        OPApplet applet = (OPApplet) getApplet();
        
        opAppletApi.putPubKeyCMDApi(applet, 
                                    putPubPinOpt.isSet(), 
                                    putPubKeyTokenOpt.isSet(), 
                                    putPubKeyLengthOpt.isSet(), 
                                    putPubKeyModulusOpt.isSet(), 
                                    putPubKeyExponentOpt.isSet(),
                                    putPubKeyToken.getString(), 
                                    putPubPinData.getString(), 
                                    putpubKeyLength.getInt(), 

                                    putPubKeyModulus.getData(), 
                                    putPubKeyExponent.getData(), 
        
                                    putPubKeySet.getString(), 
                                    putPubID.getString(), 
                                    putPubKeyReplaceKeysetOpt.isSet(), 
                                    putPubKeyReplaceKeyset.getString());
    }

    /**
     * Forwards the list count, an empty three-slot key array, a fixed 0, the key set string and
     * the mode string.
     */
    protected void putKeySetCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, putKeySetSpec)) {
            return;
        }
        OPApplet applet = (OPApplet)getApplet();
              
        int numberOfArgs = putKeySetList.numberOfArgs();
        // Three slots, matching the keys at index 1, 2 and 3 that the spec's help text requires in
        // a key set.
        OPKey[] keys = new OPKey[3];
        
        opAppletApi.putKeySetCMDApi(applet, numberOfArgs, keys, 0,
            putKeySetSet.getString(), putKeySetMode.getString());
    }
        
    /**
     * Both the spec and the key reference list live as statics in OPAppletPluginApi; only the
     * number of parsed references is passed on.
     */
    protected void printKeyCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, OPAppletPluginApi.prtKeySpec)) {
            return;
        }
        OPApplet applet = (OPApplet)getApplet();
        
        int numberOfArgs = OPAppletPluginApi.prtKeyRefList.numberOfArgs();
        opAppletApi.printKeyCMDApi(applet, numberOfArgs);              
    }

    /**
     * Parses against delKeySpec from OPAppletPluginApi and passes only the count of parsed key
     * references; the API reads the references from its own list.
     */
    protected void deleteKeyCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, OPAppletPluginApi.delKeySpec)) {
            return;
        }

        OPApplet applet = (OPApplet)getApplet();
        
        int numberOfArgs = OPAppletPluginApi.delKeyRefList.numberOfArgs();
        opAppletApi.deleteKeyCMDApi(applet, numberOfArgs);
    }     

    /**
     * Maps the SCP name to a number, parses the key version and starts INITIALIZE UPDATE through
     * the API.
     */
    protected void initUpdateCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, initUpdateSpec)) {
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();
        
        String scpStr = initScp.getString();
        // The starting value 0 is also the code for SCP_UNDEFINED. For example, SCP_02_15 becomes
        // 8 and SCP_03_10 becomes 12, and the names are compared case-sensitively.
        int scp = 0;
        
        // numeric secure channel protocol identifiers expected by the API
        if (scpStr.equals("SCP_01_05")) {
            scp = 1;
        } else if (scpStr.equals("SCP_01_15")) {
            scp = 2;
        } else if (scpStr.equals("SCP_02_04")) {
            scp = 3;
        } else if (scpStr.equals("SCP_02_05")) {
            scp = 4;
        } else if (scpStr.equals("SCP_02_0A")) {
            scp = 5;
        } else if (scpStr.equals("SCP_02_0B")) {
            scp = 6;
        } else if (scpStr.equals("SCP_02_14")) {
            scp = 7;
        } else if (scpStr.equals("SCP_02_15")) {
            scp = 8;
        } else if (scpStr.equals("SCP_02_1A")) {
            scp = 9;
        } else if (scpStr.equals("SCP_02_1B")) {
            scp = 10;
        } else if (scpStr.equals("SCP_03_00")) {
            scp = 11;
        } else if (scpStr.equals("SCP_03_10")) {
            scp = 12;
        } else if (scpStr.equals("SCP_03_20")) {
            scp = 13;
        } else if (scpStr.equals("SCP_03_30")) {
            scp = 14;
        } else if (scpStr.equals("SCP_03_60")) {
            scp = 15;
        } else if (scpStr.equals("SCP_03_70")) {
            scp = 16;
        } else if (scpStr.equals("SCP_UNDEFINED")) {
            scp = 0;
        } else {
            // A name outside the table, such as SCP_11_A_00, stops the command before any APDU is
            // sent.
            throw new IllegalArgumentException("unknown secure channel protocol: " + scpStr);
        }
        // The key version is parsed only after the SCP name has been accepted, so an invalid SCP
        // name is reported before an invalid number.
        opAppletApi.initUpdateCMDApi(applet, Integer.parseInt(initKeySet.getString()), scp);
    }
    
    /**
     * Parses the security level and forwards it as a string. Here the mode check comes after
     * parsing, unlike the argument-free commands.
     */
    protected void extAuthCMD(int mode, String cmd, int cmdId, String[] args) {
        
        OPApplet applet = (OPApplet)getApplet();
        
        if (!execute(mode, cmd, args, extAuthSpec)) {
            return;
        }
        // Reached only when execute reported true.
        if (mode == 1) {
            throwModeNotSupported(mode);
        }
                
        opAppletApi.extAuthCMDApi(applet, secLevel.getString());
    }
    
    /**
     * Does not use a spec; it checks the arguments itself and forwards them unparsed.
     */
    protected void authCMD(int mode, String cmd, int cmdId, String[] args) {
        
        // More than two arguments print usage instead of running; for example, auth mac FFEE00 is
        // accepted while auth mac FF EE is rejected as three arguments.
        if (mode == 3 || mode == 2 || args.length > 2) {
            JCShell.println("usage: " + cmd + " [plain|mac|enc] [keydata]");
            if (mode == 3) {
                JCShell.println(
                    "Authenticate using the given (or default) initial key (key set version 255).");
            }
            return;
        }
        
        // A key version of 0 and null key data are forwarded together with the raw argument array,
        // so the API interprets the level and key text itself.
        int keyVersion = 0;
        byte[] keyData = null;
        OPApplet applet = (OPApplet)getApplet();
        opAppletApi.authCMDApi(applet, keyVersion, args, keyData);
    }

    /**
     * Same mode handling as select: mode 1 goes to throwModeNotSupported, modes 2 and 3 print
     * usage, and any other mode asks the API for the session status.
     */
    protected void sessionInfoCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (mode == 1) {
            throwModeNotSupported(mode);
        }
        if (mode == 3 || mode == 2) {
            JCShell.println("usage: " + cmd);
            if (mode == 3) {
                JCShell.println(
                    "Print Global Platform session (secure channel) status.");
            }
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();
        opAppletApi.sessionInfoCMDApi(applet);
    }
    /**
     * Same mode handling as session-info; for any mode other than 1, 2 or 3 it asks the API to
     * drop the session.
     */
    protected void flushCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (mode == 1) {
            throwModeNotSupported(mode);
        }
        if (mode == 3 || mode == 2) {
            JCShell.println("usage: " + cmd);
            if (mode == 3) {
                JCShell.println(
                    "Flush Global Platform session info (close secure channel).");
            }
            return;
        }
        OPApplet applet = (OPApplet)getApplet();
        opAppletApi.flushCMDApi(applet);
    }
    
    /**
     * Parses the APDU and optional expected-response patterns, sends the APDU through the API and
     * checks the response when patterns were given.
     */
    private void sendCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, sendSpec)) {
            return;
        }
        
        // When tracing is off and no script is running, this attaches an autoflushing writer on
        // the shell output to the trace terminal's log before the APDU is sent.
        if (!JCShell.trace && JCShell.scriptLevel == 0) {
            JCShell.traceTerminal.setLog(new PrintWriter(JCShell.getOutputStream(), true));
        }
        
        // An APDU that is null or parses to no bytes is reported as a shell error and nothing is
        // sent.
        if (sendData.getData() == null || sendData.getData().length == 0) {
            JCShell.error("missing mandatory field :: apdu");
            return;
        }
           
        if (extLenSendOpt.isSet()) {
            JCShell.println(" Note: -e|--ext-len option is deprecated and ignored. " +
                            "Extended length command data is determined based on the APDU case. ");
        }
        
        OPApplet applet = (OPApplet)getApplet();
        // The deprecated flag is still passed on, so the API receives it even though the note says
        // it is ignored.
        byte[] rsp = opAppletApi.sendCMDApi(applet, sendData.getData(), extLenSendOpt.isSet());

        // With no patterns, the response is not checked here and the command just returns after
        // sending.
        if (expects.numberOfArgs() > 0) {
            checkExpectedResult(expects, expctArg, rsp);
        }
    }

    /**
     * Parses the required security level and hands its string to the API for the current channel.
     */
    protected void setSecCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, setSecSpec)) {
            return;
        }

        OPApplet applet = (OPApplet)getApplet();

        String securityLevel = setSecLevel.getString();
        opAppletApi.setSecCMDApi(applet, securityLevel);
    }

    /**
     * Accepts only four SCP names, mapped to the same numbers initUpdateCMD uses for them; for
     * example, SCP_02_1A becomes 9.
     */
    protected void setScpCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, setScpSpec)) {
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();
        
        String scpStr = setScp.getString();
        
        int scp;
        if (scpStr.equals("SCP_02_0A")) {
            scp = 5;
        } else if (scpStr.equals("SCP_02_0B")) {
            scp = 6;
        } else if (scpStr.equals("SCP_02_1A")) {
            scp = 9;
        } else if (scpStr.equals("SCP_02_1B")) {
            scp = 10;
        } else {
            // Any other name, including SCP_02_15, is rejected here even though init-update
            // accepts it.
            throw new IllegalArgumentException("invalid secure channel protocol: " + scpStr);
        }
        opAppletApi.setScpCMDApi(applet, scp);
    }
    
    /**
     * Sends GET DATA for the given tag and prints the API's validation of the response against
     * that tag.
     */
    protected void getDataCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, getDataSpec)) {
            return;
        }

        OPApplet applet = (OPApplet) getApplet();
        byte[] osResponse = opAppletApi.getDataCMDApi(applet, getData.getData());

        // The tag is read from getData a second time after the command, so it must not change
        // between the two calls.
        JCShell.println(opAppletApi.getDataResponseValidation(getData.getData(), osResponse));
    }
    
    /**
     * Requires both the tag and the data (two positional arguments) and forwards the two byte
     * arrays.
     */
    protected void putDataCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, putDataSpec)) {
            return;
        }

        OPApplet applet = (OPApplet)getApplet();
        opAppletApi.putDataCMDApi(applet, putDataTag.getData(), putData.getData());
    }
    
    /**
     * Forwards the data together with each option's value and isSet flag, so the API can tell an
     * explicit 00 from the default.
     */
    protected void storeDataCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, sDataSpec)) {
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();
        
        // The block number is parsed as decimal even when the option is absent, in which case it
        // uses the default "0".
        opAppletApi.storeDataCMDApi(applet,
                                    sData.getData(), sDataBlockOpt.isSet(), Integer.parseInt(sDataBlock.getString()),
                sDataOpt.isSet(),
                sDataEncryptOpt.isSet(), sDataEncrypt.getData(),
                sDataFormatOpt.isSet(), sDataFormat.getData());
    }
    
    /**
     * Requires an operation and, for remove, a sequence number, then forwards the operation string
     * and the sequence bytes.
     */
    protected void notificationsCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, notificationSpec)) {
            return;
        }
        
        String operation = null;
        // Without --seqNo a single zero byte is used; for example, list with no sequence number
        // forwards { 0x00 }.
        byte[] seqNo = seqNoOpt.isSet() ? Util.hexStringToByteArray(sequenceNo.getString()) : (new byte[] {0x00});
        
        // The operation string is not checked against list, remove or listandremove here; any
        // other text is passed to the API unchanged.
        if (operationOpt.isSet()) {
            operation = ((StringData)operationOpt.getArgSpec()).getString();
        } else {
            JCShell.error("Please provide the operation to be performed.");
            return;
        }
        
        // The check ignores case, so REMOVE without --seqNo is also rejected. listandremove needs
        // no sequence number.
        if (operation.equalsIgnoreCase("remove") && !seqNoOpt.isSet()) {
            JCShell.error("Please provide sequence number of the notification to be removed.");
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();

        opAppletApi.notificationsCMDApi(applet, operation, seqNo);
    }

    /**
     * Parses the new key set version as decimal and forwards it with an empty three-slot key array
     * and the replace key set string.
     */
    protected void storeKeySetCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, storeKeySpec)) {
            return;
        }
        OPApplet applet = (OPApplet)getApplet();

        // Three slots, for the keys at index 1, 2 and 3 that the help text says a key set holds.
        OPKey[] keys = new OPKey[3];
        
        // The version is parsed before the API call, so a non-decimal key set raises
        // NumberFormatException and nothing is sent.
        int keySetVersion = Integer.parseInt(sKeySet.getString());
        opAppletApi.storeKeySetCMDApi(applet, keys, keySetVersion, srKeySet.getString());
    }
    
    /**
     * Forwards the token spec and the PIN string; the PIN comes from putPubPinData, which is
     * shared with put-pub-key.
     */
    protected void storeDAPKeyCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, storeDAPKeySpec)) {
            return;
        }
        
        OPApplet applet = (OPApplet) getApplet();
        opAppletApi.storeDAPKeyCMDApi(applet, storePubKeyToken.getString(), putPubPinData.getString());
    }
    
    /**
     * Forwards the -c argument string, the command data and a fixed 16 to the API.
     */
    protected void beginRMACCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, brSpec)) {
            return;
        }
        
        OPApplet applet = (OPApplet)getApplet();
                
        opAppletApi.beginRMACCMDApi(applet,
                brClearOpt.getString(), brData.getData(), 
                16);
    }

    /**
     * Takes no arguments and so handles modes itself; for any mode other than 1, 2 or 3 it asks
     * the API to send END R-MAC.
     */
    protected void endRMACCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (mode == 1) {
            throwModeNotSupported(mode);
        }
        if (mode == 3 || mode == 2) {
            JCShell.println("usage: " + cmd);
            if (mode == 3) {
                JCShell.println("Global Platform END R-MAC command.\n" +
                        "This command is used to terminate a Secure Channel Session for APDU response message integrity or\n" +
                        "to retrieve the current R-MAC without ending the R-MAC session.\n" +
                        "The END R-MAC SESSION command may be issued to the card at any time during an R-MAC session.");
            }
            return;
        }

        OPApplet applet = (OPApplet)getApplet();
        opAppletApi.endRMACCMDApi(applet);        
    }
    
    /**
     * Parses the key set and key id as decimal and forwards them with the optional CA-KLCC public
     * key bytes.
     */
    protected void getSDCertificateCMD(int mode, String cmd, int cmdId, String[] args) {
       
        if (!execute(mode, cmd, args, getSdCertSpec)) {
            return;
        }

        OPApplet applet = (OPApplet) getApplet();
        opAppletApi.getSDCertificateCMDApi(applet, Integer.parseInt(getSdCertKeySet.getString()),
                Integer.parseInt(getSdCertKeyId.getString()),
                getSDCert_PK_CA_KLCC_ECDSA.getData());       
    }

    protected void verifySDCertificateCMD(int mode, String cmd, int cmdId, String[] args) {

    }
    
    /**
     * Builds an OCE certificate through the API and publishes the result three ways: as a shell
     * variable, as the terminal's last response and as the command's return value.
     */
    protected void createOceCertificateCMD(int mode, String cmd, int cmdId, String[] args) {
       
        if (!execute(mode, cmd, args, createOceCertSpec)) {
            return;
        }

        // This ugliness is because arg -d and/or -f is optional
        if (!createOceCertSerialOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -n|--cert-serial cert-serial");
        else if (!createOceCertCA_KLOC_IdOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -c|--ca-kloc-id ca-kloc-id");
        else if (!createOceCertSubjectIdOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -i|--subject-id subject-id");
        else if (!createOceCertKeyUsageOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -u|--key-usage key-usage");
        else if (!createOceCertExpirationDateOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -x|--expiration-date expiration-date");
        else if (!createOceCertPublicKeyQOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -k|--public-keyQ public-keyQ");
        else if (!createOceCertKeyParamRefCurveOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -r|--key-param-ref-curve");
        else if (!createOceCertPrivateKeyOpt.isSet()) throw new JCException(-3, null, "Missing mandatory argument: -p|--private-key");
        else if (!createOceCertSignKeyOpt.isSet() && !createOceCertSignatureOpt.isSet()) throw new JCException(-3, null, "Missing conditional argument: -s|--signature OR -o|--sk-ca-kloc-ecdsa must be present");
        
        // Reaching this point means the serial, CA-KLOC id, subject id, key usage, expiration
        // date, public key Q, curve reference and private key were all set, plus a signature or a
        // signing key; the effective date and discretionary data stay optional.
        OPApplet applet = (OPApplet) getApplet();
        byte[] cert = opAppletApi.createOceCertificateCMDApi(applet, 
                createOceCertSerial.getData(),
                createOceCertCA_KLOC_Id.getData(),
                createOceCertSubjectId.getData(),
                createOceCertKeyUsage.getData(),
                createOceCertEffectiveDate.getData(),
                createOceCertExpirationDate.getData(),
                createOceCertDiscretionaryData.getData(),
                createOceCertDiscretionaryDataBERFormat.isSet(),
                createOceCertPublicKeyQ.getData(),
                createOceCertKeyParamRefCurve.getData(),
                createOceCertSignature.getData(),
                createOceCertPrivateKey.getData(),
                createOceCertSignKey.getData());
        
        // Storing the hex in OCE.CERTIFICATE lets a later perform-security-operation run without
        // --oce-cert.
        JCShell.setVariable(0, "OCE.CERTIFICATE", Util.byteArrayToHexString(cert));
        applet.getCard().getTerminal().setLastResponse(cert, true);
        JCShell.setReturnValue(Util.byteArrayToHexString(cert));
    }
    
    /**
     * Picks the certificate and private key from options or from shell variables, then parses the
     * key set and key id and forwards everything.
     */
    protected void performSecurityOperationCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, psoSpec)) {
            return;
        }

        OPApplet applet = (OPApplet) getApplet();
                
        // Without --oce-cert, the certificate produced by an earlier create-oce-cert is read back
        // from OCE.CERTIFICATE and converted from hex.
        byte[] cert = null;
        if (!psoOceCertOpt.isSet()) {
            cert = Util.hexStringToByteArray(JCShell.getVariable("OCE.CERTIFICATE"));
        } else {
            cert = psoOceCert.getData();
        }

        // Without --private-key, the key is read from the shell variable SK.OCE.ECKA and converted
        // from hex.
        byte[] key = null;
        if (!psoOceCertPrivateKeyOpt.isSet()) {
            key = Util.hexStringToByteArray(JCShell.getVariable("SK.OCE.ECKA"));
        } else {
            key = psoOceCertPrivateKey.getData();
        }

        // The key set and key id are parsed only after both fallbacks have run, so a bad number is
        // reported last.
        opAppletApi.performSecurityOperationCMDApi(applet, Integer.parseInt(psoKeySet.getString()), 
                            Integer.parseInt(psoKeyId.getString()), cert, key);
    }
        
    /**
     * Maps the security level and the SCP11 A mode to numbers, picks host id, SIN and SDIN from
     * options or shell variables, and forwards them.
     */
    private void mutualAuthenticateCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, mutualAuthSpec)) {
            return;
        }

        // crmac maps to 17 and crmacencrenc to 51, compared case-insensitively; the starting 0
        // never reaches the API, because the else branch throws.
        int secLevel = 0;
        if ("crmac".equalsIgnoreCase(mutualAuthsecLevelSCP11.getString())) {
            secLevel = 17;
        } else if ("crmacencrenc".equalsIgnoreCase(mutualAuthsecLevelSCP11.getString())) {
            secLevel = 51;
        } else {
            throw new IllegalArgumentException("unknown security level: " + mutualAuthsecLevelSCP11.getString());
        }
        
        // SCP_11_A_00 to SCP_11_A_03 map to 17 to 20 in order; for example, the default
        // SCP_11_A_00 gives 17.
        int scpMode = 0;
        if ("SCP_11_A_00".equalsIgnoreCase(mutualAuthScpMode.getString())) {
            scpMode = 17;
        } else if ("SCP_11_A_01".equalsIgnoreCase(mutualAuthScpMode.getString())) {
            scpMode = 18;
        } else if ("SCP_11_A_02".equalsIgnoreCase(mutualAuthScpMode.getString())) {
            scpMode = 19;
        } else if ("SCP_11_A_03".equalsIgnoreCase(mutualAuthScpMode.getString())) {
            scpMode = 20;
        } else {
            throw new IllegalArgumentException("unknown Secure Channel Protocol 11 Mode for MUTUAL AUTHENTICATE command: " + mutualAuthScpMode.getString());
        }
        
        // All three variables are read and converted on every call, even when the matching option
        // replaces the value below.
        byte[] hostChallenge = Util.hexStringToByteArray(JCShell.getVariable("OCE.HOSTID"));
        byte[] sin = Util.hexStringToByteArray(JCShell.getVariable("SD.ID.NUMBER"));
        byte[] sdin = Util.hexStringToByteArray(JCShell.getVariable("SD.IMAGE.NUMBER"));

        OPApplet applet = (OPApplet) getApplet();
        // Each option, when set, takes precedence over its shell variable.
        opAppletApi.mutualAuthenticateCMDApi(applet, secLevel, scpMode,
                  mutualAuthHostIdOpt.isSet() ? mutualAuthHostId.getData() : hostChallenge,
                  mutualAuthSinOpt.isSet() ? mutualAuthSin.getData() : sin,
                  mutualAuthSdinOpt.isSet() ? mutualAuthSdin.getData() : sdin);
    }
    
    /**
     * Same flow as mutualAuthenticateCMD, but with the SCP11 B modes and the INTERNAL AUTHENTICATE
     * API call.
     */
    private void internalAuthenticateCMD(int mode, String cmd, int cmdId, String[] args) {

        if (!execute(mode, cmd, args, internalAuthSpec)) {
            return;
        }
        
        // The security level mapping matches mutualAuthenticateCMD: crmac gives 17 and
        // crmacencrenc gives 51.
        int secLevel = 0;
        if ("crmac".equalsIgnoreCase(internalAuthSecLevel.getString())) {
            secLevel = 17;
        } else if ("crmacencrenc".equalsIgnoreCase(internalAuthSecLevel.getString())) {
            secLevel = 51;
        } else {
            throw new IllegalArgumentException("unknown security level: " + internalAuthSecLevel.getString());
        }
        
        // SCP_11_B_00 to SCP_11_B_03 map to 21 to 24, continuing after the A modes' 17 to 20.
        int scpMode = 0;
        if ("SCP_11_B_00".equalsIgnoreCase(internalAuthScpMode.getString())) {
            scpMode = 21;
        } else if ("SCP_11_B_01".equalsIgnoreCase(internalAuthScpMode.getString())) {
            scpMode = 22;
        } else if ("SCP_11_B_02".equalsIgnoreCase(internalAuthScpMode.getString())) {
            scpMode = 23;
        } else if ("SCP_11_B_03".equalsIgnoreCase(internalAuthScpMode.getString())) {
            scpMode = 24;
        } else {
            throw new IllegalArgumentException("unknown Secure Channel Protocol 11 Mode for INTERNAL AUTHENTICATE Command : " + internalAuthScpMode.getString());
        }
        
        // All three variables are read on every call, as in mutualAuthenticateCMD, whether or not
        // the options override them.
        byte[] hostChallenge = Util.hexStringToByteArray(JCShell.getVariable("OCE.HOSTID"));
        byte[] sin = Util.hexStringToByteArray(JCShell.getVariable("SD.ID.NUMBER"));
        byte[] sdin = Util.hexStringToByteArray(JCShell.getVariable("SD.IMAGE.NUMBER"));
        
        OPApplet applet = (OPApplet) getApplet();
        opAppletApi.internalAuthenticateCMDApi(applet, secLevel, scpMode, 
                internalAuthHostIdOpt.isSet() ? internalAuthHostId.getData() : hostChallenge,
                internalAuthSinOpt.isSet() ? internalAuthSin.getData() :  sin,
                internalAuthSdinOpt.isSet() ? internalAuthSdin.getData() :  sdin);
    }
    
    /**
     * Forwards the more-commands flag, the block-number flag and parsed value, and the DGI and
     * certificate bytes for one STORE DATA block.
     */
    private void storeCertificateCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, storeCertCmdSpec)) {
            return;
        }

        OPApplet applet = (OPApplet) getApplet();
        opAppletApi.storeDataCertificateCmdApi(applet,
                                               storeCertMoreSDCOpt.isSet(),
                                               storeCertBlockNoOpt.isSet(),
                                               Integer.parseInt(storeCertBlockNo.getString()),
                                               storeCertDGI.getData(),
                                               storeCertData.getData());
    }

    /**
     * Forwards the more-commands flag, the block-number flag and parsed value, and the three DGI
     * contents for one STORE DATA block.
     */
    private void storeRSAPubKeyCMD(int mode, String cmd, int cmdId, String[] args) {
        
        if (!execute(mode, cmd, args, storeRSAPubKeyCmdSpec)) {
            return;
        }

        OPApplet applet = (OPApplet) getApplet();
        opAppletApi.storeDataRSAPublicKeyCMDApi(applet,
                storeRSAPubKeyMoreSDCOpt.isSet(),
                storeRSAPubKeyBlockNoOpt.isSet(),
                Integer.parseInt(storeRSAPubKeyBlockNo.getString()),
                storeRSAPubKeyDGI_00B9.getData(), 
                storeRSAPubKeyDGI_0010.getData(),
                storeRSAPubKeyDGI_0011.getData()
                );
    }

}
