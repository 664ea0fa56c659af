/*
 * Adds nine cryptographic commands (encrypt, decrypt, mac, pad, unpad, hash, keygen, sign and
 * gen-cert) to the commands inherited from OPAppletPlugin. Static getopt objects describe each
 * command: an ArgBlock or OptionSet groups its options, the positional data argument and the
 * expected-result patterns. execute routes a command name to a run method. That method first
 * parses args against its spec and then reads the parsed values back out of the same static
 * objects, so parsing must come before any isSet, getString or getData call. The values go to the
 * shared cryptoEngine, and results are reported through JCShell output, the return value or shell
 * variables; cryptoEngine keeps state, such as the ECC curve and generated key parts, from one
 * call to the next.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.RegExp;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.crypto.ECCCrypto;
import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.OPCrypto;

import java.io.File;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

/**
 * Command ids come from getCommands, which puts the parent's names first and this class's nine
 * after them. Any name this class does not handle is passed back to the parent's execute with its
 * flags.
 */
public class CryptoPlugin extends OPAppletPlugin
{
 /**
  * Eight bytes, the same block size that runPad and runUnpad write as a literal when --bs is
  * absent.
  */
 private static final int DEFAULT_BLOCK_SIZE = 8;
 /**
  * M2 is also the padding default written inline in runEncrypt, runDecrypt, runMac, runPad and
  * runUnpad, so changing this constant alone does not change those defaults.
  */
 public static final String DEFAULT_PAD_ALGORITHM = "M2";
 /**
  * runMac starts from the literal "M3" when --mode is absent, matching this value.
  */
 public static final String DEFAULT_MAC_ALGORITHM = "M3";
 /**
  * runHash starts from the literal "SHA1" when --mode is absent, matching this value.
  */
 public static final String DEFAULT_HASH_ALGORITHM = "SHA1";
 /**
  * One shared zero-length array, used in place of a null data argument so that hex conversion and
  * the engine receive an array; it has no elements, so sharing it cannot leak data between
  * commands.
  */
 private static final byte[] EMPTY_BYTES = new byte[0];
 /**
  * runEncrypt and runDecrypt begin with this mode and keep it only when neither --mode nor a
  * session-key mode replaces it.
  */
 public static final String DEFAULT_CIPHER = "DES/CBC";
 public static final String HASH_SHA256 = "SHA-256";
 public static final String HASH_SHA2 = "SHA2";
 public static final String HASH_SHA1 = "SHA1";
 /**
  * The mode names below are matched in two ways: runKeygen uses equalsIgnoreCase, so "rsa" works
  * there, while runSign uses a case-sensitive startsWith, so "ECDSA" or any text starting with it
  * selects the ECDSA branch but "ecdsa" selects nothing.
  */
 public static final String RSA = "RSA";
 public static final String ECC = "ECC";
 public static final String ECDSA = "ECDSA";
 public static final String EDDSA = "EDDSA";
 public static final String CURVE25519 = "CURVE25519";
 public static final String SM2 = "SM2";
 public static final String SM4 = "SM4";
 /**
  * runSign first accepts any --operation text that starts with one of these four names, then picks
  * a branch by exact equals against them.
  */
 public static final String GENSIGN = "genSign";
 public static final String VERIFYSIGN = "verifySign";
 public static final String GENMAC = "generateMac";
 public static final String VERIFYMAC = "verifyMac";
 /**
  * One helper per plugin instance; the ECC curve set by initEccCurve or resetEccCrypto and the key
  * parts from the last RSA or ECC generation stay in it until the next command replaces them.
  */
 private CryptoHelper cryptoEngine = new CryptoHelper();
 /**
  * Lazily built by getCommands and static, so every instance shares the list fixed by the first
  * call; getCommand indexes into it and expects getCommands to have filled it first.
  */
 private static String[] commandNames4;
 /**
  * Each of these nine names has its own branch in execute; their ids start right after the
  * parent's last id, e.g. with five parent commands "encrypt" gets id 5 and "gen-cert" id 13.
  */
 private static final String[] extraCommandNames = new String[] {"encrypt", "decrypt", "mac", "pad", "unpad", "hash",
   "keygen", "sign", "gen-cert" };
 
 /**
  * Help text for every data-syntax argument. In the second example the inner #{FE FF} becomes 02
  * FE FF, and the outer #( ) then counts 61 62 02 FE FF, five bytes, giving the length byte 05.
  * The trailing replaceAll turns "charaters" into "characters" in the assembled string.
  */
 static final String apduSyntax = ("Data syntax: HEX[|CHARS[|HEX...]]\nwhere HEX is a possibly empty sequence of pairs of hex\ndigits forming a byte sequence. CHARS is a possibly empty\nsequence of charaters. Their ASCII encoding forms a \nsequence of bytes. The \'|\' switches modes (HEX/CHARS).\nAdditionally, nested elements of the form \'#(...)\' are \nparsed. Instead of () you can also use the braces []," +
   " {},\n<>. The \'#(\' element is replace by the number bytes \nenclosed in the matching braces.\nExamples:\n   "
     + "\"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF").replaceAll("charaters", "characters");
 
 /**
  * The positional data argument shared by the hash, encrypt, decrypt, mac, pad and unpad specs;
  * callers read it with getData after parsing and treat a null result as no data.
  */
 static JCApduData cmdData = new JCApduData("data", apduSyntax + "\n", null);
 /**
  * Scratch holder: checkExpectedResult loads each trailing pattern into it by index, one at a
  * time, before reading it back as a string.
  */
 static StringData rspArgs = new StringData("pattern", null, null);
 /**
  * Zero up to Integer.MAX_VALUE trailing patterns; every run method that declares it only calls
  * checkExpectedResult when numberOfArgs() is above zero, so an empty list means no check at all.
  */
 static ArgList rspData = new ArgList(null,
   "Description of expected result. Each argument is\npattern describing result as sequence of hexdigits\nwith embedded wild cards (*,?,[..]). A leading ! char\nmean"
     + "s NOT. Arguments \'&\' and \'|\' are interpreted as\nthe respective logical operators. The result is ok,\nif it matches the pattern and the logical expression.", rspArgs, 0, Integer.MAX_VALUE, false);
 
 /**
  * Flag that makes runHash print both the input and the digest even when JCShell.trace is off.
  */
 static Option hashprintKeyOpt = new Option("--print", 'p', "Print the message digest", null);
 /**
  * Shared by encOpts and decOpts. Its string goes to the engine unchanged as the mode, except that
  * any value starting with "SM2" is sent to processWithKey with curve parameters, and "AES/GCM"
  * makes runEncrypt split ciphertext and tag when tracing.
  */
 static Option ciphOpt = new Option("--mode", 'm',
   "The mode of operation. The size of the provided key\ndetermines if single DES or triple DES with 2 or 3 keys\nhas to be perfo"
     + "rmed.\nThe following modes are supported:\nDES     - Equivalent with \'DES/ECB\'\nDES/ECB - Perform an encryption/decryption task in\n          ECB mode (Electronic Code Book), i.e. each\n"
     + "          input block is encrypted/decrypted on it\'s\n          own.\nDES/CBC - Perform an encryption/decryption task in\n          CBC mode (Cipher Block Chaining), i.e. the\n   "
     + "       input of any subsequent block depends on the\n          cryptographic output of the previous block.\nAES     - Equivalent with \'AES/ECB\'\nAES/ECB - Perform an encryption/decryption task in\n      "
     + "    ECB mode(Electronic Code Book), i.e. each\n          input block is encrypted/decrypted on it\'s\n          own.\nAES/CBC - Perform an encryption/decryption task in\n         "
     + " CBC mode (Cipher Block Chaining), i.e. the\n          input of any subsequent block depends on the\n          cryptographic output of the previous block.\n   "
     + "       Note: Only \'NOPAD\' and \'M4\' are valid padding modes for AES algorithm.\nAES/GCM - Perform an encryption/decryption task in \n          Galois/Counter mode. It is a block cipher m"
     + "ode of operation that uses  \n          universal hashing over a binary Galois field \n          to provide authenticated encryption. \n          Note: 1) Encrypt command Output - C"
     + "oncatenated Cipher text and authentication tag.\n                2) Input data for Decrypt command - Concatenated Cipher text and authentication tag.\nRSA     -"
   + " Perform an encryption/decryption task in RSA Mode\n          Note : Only \'NOPAD\' and \'PKCS1\' are valid padding modes for RSA algorithm.\nSM4     - Equivalent with \'SM4/ECB"
   + "\'\nSM4/ECB - A national commercial cryptogram asymmetric cryptographic algorithm.\n          Perform an encryption/decryption task in\n          ECB mode (Electronic Cod"
   + "e Book), i.e. each\n          input block is encrypted/decrypted on it\'s own.\nSM4/CBC - A national commercial cryptogram asymmetric cryptographic algorithm.\n          Perform an e"
   + "ncryption/decryption task in\n          CBC mode (Cipher Block Chaining), i.e. the\n          input of any subsequent block depends on the\n          cryptographic outp"
   + "ut of the previous block.\n", new StringData("algorithm", null, null));
 
 /**
  * The chosen string is passed unchanged to cryptoEngine.computeMac; runMac does no checking of
  * its own on it.
  */
 static Option macOpt = new Option("--mode", 'm', "The mode of operation.\nThe following modes are supported:\n  M1 - This mode uses single DES in CBC mode. The last\n       block"
   + " of the cryptographic result is the MAC.\n  M2 - This mode features 2 DES keys. The first key is\n       used to perform a single DES in CBC mode while\n       the l"
     + "ast block of the cryptographic result is\n       again encrypted single DES with the 2nd key.\n  M3 - This mode features 2 DES keys. The first key is\n       used to perform "
   + "a single DES in CBC mode while\n       the last block of the chaining mode is triple DES\n       encrypted featuring both keys.\n  M4 - This mode features 3 DES keys, de"
     + "noted as Ka, Kb\n       and Kc. The first block is two times encrypted,\n       first with Ka followed by Kc. All subsequent\n       chaining elements ar"
   + "e encrypted with Ka. The last\n       block of the cryptographic result is again encrypted\n       using Kb.\n  M5 - This mode features two instances of mode \'M1\',\n       r"
   + "esulting in two intermediate values. These values\n       are bitwise exclusive-ored to obtain the MAC.\n  M6 - This mode features two instances of mode \'M4\',\n       re"
   + "sulting in two intermediate values. These values\n       are bitwise exclusive-ored to obtain the MAC.\n  M7 - This mode features AES CMAC calculation.\n      "
   + " This uses NIST SP 800-38B specification for MAC calculation.\n", new StringData("algorithm",
   null, null));
 /**
  * The chosen string is passed unchanged to cryptoEngine.digest, which decides whether it is
  * supported.
  */
 static Option hashOpt = new Option("--mode", 'm', "The mode of operation.\nThe following modes are supported:\n  SHA      - Same as SHA-1\n  SHA-1    - The Secure Hash Algorithm, as defined "
   + "in Secure\n             Hash Standard, NIST FIPS 180-1\n  SHA-256  - Secure hash Algorithm SHA-2 as of NIST FIPS 180-3\n  SHA-384  - Secure hash Algorithm SHA-2 as of NIST "
   + "FIPS 180-3\n  SHA-512  - Secure hash Algorithm SHA-2 as of NIST FIPS 180-3\n  MD2      - The MD2 message digest algorithm as defined in\n             R"
   + "FC 1319\n  MD5      - The MD5 message digest algorithm as defined in\n             RFC 1321\n  SM3      - SM3 Hash Function as published by Chinese Co"
   + "mmercial Cryptography Administration Office\n", new StringData("algorithm", null, null));
 /**
  * One Option object shared by the encrypt, decrypt, mac, pad and unpad option sets; the string it
  * yields is passed to the engine unchanged, and absence means each run method keeps its own "M2"
  * literal.
  */
 static Option padOpt = new Option("--pad", 'p', "Defines the padding algorithm to be applied.\nIf this mode is used in encipherment operation, the\nprovided plaintext data will be pad"
   + "ded accordingly. If\nthis mode is used in decipherment operation, the\ndeciphered plaintext data will be checked if the correct\npadding has been applied.\nThe following padd"
     + "ing algorithms are available:\n\'NOPAD\' - No padding will be performed, i.e. the provided\n          data will be provided unaltered to the cipher\n         "
   + " engine and thus it must be blocksize aligned.\n\'M1\' - Right padded with as few as possible \'0\' bits\n       necessary, even none, to obtain a data string whose\n       "
   + "length (in bits) is a positive integer multiple of\n       the blocksize.\n\'M2\' - The data is right padded with a single \'1\' bit plus\n       as few as possible \'0\' bits nec"
     + "essary to obtain a\n       data string whose length is a positive integer\n       multiple of the blocksize.\n\'M3\' - The data is right-padded with as few as possible \'0\'"
   + "\n       bits, even none, necessary to obtain a data string\n       whose length in bits is a positive integer multiple\n       of the blocksize. The resultin"
     + "g string is than\n       left-padded with a single block. This block consists\n       of the binary representation of the length of the\n       unpadded data string, l"
   + "eft-padded with as few bits,\n       even none, as necessary to obtain a block of\n       blocksize length. The right most bit of this block\n       constitutes the le"
   + "ast significant bit of the binary\n       representation of the encoded length.\n\'M4\' - Append an 0x80 to the right of the data block,\n       If the resultant data block"
     + " length is a multiple\n       of BLOCK SIZE, no further padding is required.\n       Append binary zeroes to the right of the data block\n       until the data b"
   + "lock length is a multiple of BLOCK SIZE\n       NOTE : It shall be used only with AES.\n\'PKCS1\' - Padding according to PKCS#1 v1.5 std.It will be used ONLY in \n\t    case of RSA"
   + " \n\'OAEP\' - Padding according to PKCS#1v2 OAEP standard. It will be used\n       only in case of RSA\n\'PKCS7\' - Padding according to PKCS#7. It shall be used only with "
   + "AES\n       in CBC mode.\n\nThis parameter is optional, if it is not present,it defaults to M2.\n", new StringData("algorithm", null, null));
 /**
  * When absent, runEncrypt and runDecrypt take the applet's session key at index 3 and runMac the
  * one at index 0. The help reuses apduSyntax with its first heading renamed from "Data syntax" to
  * "Syntax".
  */
 static Option keyOpt = new Option("--key", 'k',
   "A sequence of symbols that controls the operation of a\ncryptographic transformation (e.g., encipherment,\ndecipherment, cryptographic check function computa"
     + "tion,\nsignature generation or signature verification)\nWhen mode is RSA, the key will contain the RSA \n key modulus and exponent. \n[len modulus][modulus][len exponent][expon"
     + "ent]\n\n" + apduSyntax.replaceFirst("Data syntax", "Syntax") + "\n",
   new JCApduData("key", null, null));
 /**
  * When absent, runEncrypt and runDecrypt pass a null IV to the engine, while runMac passes
  * CryptoHelper.ZERO_BLOCK instead.
  */
 static Option ivOpt = new Option(
   "--iv",
   'i',
   "The initialization vector to seed the initial\ntransformation function which is applied at the\nbeginning of the MAC algorithm.\n\n"
     + apduSyntax.replaceFirst("Data syntax", "Syntax") +
     "\n",
   new JCApduData("vector", null, null));
 /**
  * Read by runPad and runUnpad through getInt, which is narrowed to int with a cast before use as
  * the block size.
  */
 static Option bsOpt = new Option("--bs", 'b', "Size of a single cipher operation in number of bytes.\nIf this parameter is not present, it defaults to a\nblocksize of 8 byte.\n", new IntegerData(
   "blocksize", null, 0L, 0L, 512L, null, null));
 /**
  * Whenever this option is set, encrypt and decrypt switch to the WithAad engine calls; the choice
  * depends only on this flag, not on the mode string.
  */
 static Option aadOpt = new Option(
   "--aad",
   'a',
   "Additional authenticated data. \nIt is used to protect information that needs to be authenticated,\nbut must be left unencrypted. It indicates how plaintext has to be \nhandled,forwarded or processed. Required in AES/GCM mode. \n\n"
     + apduSyntax.replaceFirst("Data syntax", "Syntax") +
     "\n",
   new JCApduData("aad", null, null));
 
 /**
  * Option set for hash; runHash reads both of its options only after execute has parsed args
  * against hashSpec.
  */
 static OptionSet hashOpts = new OptionSet(new Option[] {hashOpt, hashprintKeyOpt }, null);
 
 /**
  * The ArgEaters are consumed in this order: options first, then the data argument, then any
  * expected-result patterns.
  */
 static ArgBlock hashSpec = new ArgBlock(new ArgEater[] {hashOpts, cmdData, rspData },
 
   "This command computes a message digest over the provided data.\nThe \'mode\' determines the digest algorithm. It defaults to \'SHA-1\' if\nno mode is explicitely requested.\n",
   0, false);
 
 /**
  * Same five options as decOpts, listed in a different order.
  */
 static OptionSet encOpts = new OptionSet(new Option[] {ciphOpt, keyOpt, padOpt, ivOpt, aadOpt }, null);
 
 /**
  * Parsed by runEncrypt; the data argument may be empty, since runEncrypt then encrypts a
  * zero-length input.
  */
 static ArgBlock encSpec = new ArgBlock(new ArgEater[] {encOpts, cmdData, rspData },
 
   "This command performs a cryptographic encryption. The \'mode\' determines\nthe cipher algorithm to be used. If it is absent, it defaults to \'DES/CBC\'.\nIf \'CBC\' is chosen, an init"
     + "ialization vector may be provided. If no\ninitialization vector is given, it defaults to all bits set to \'0\'. If no\n\'CBC\' mode is chosen, the initialization vector is ignored at all" + ".\nThe padding algorithm is applied to the input data as long as no \'NOPAD\'\npadding algorithm has been selected. \nIf no key has been provided, the\ncurren"
       + "t session key for confidentiality (K_DEK) out of JCShell\'s\nrepository is used as default. In this case, the type of the related\nkey management key defines the mode of operation unles"
       + "s the mode option\nis provided.\n\n",
   0, false);
 
 /**
  * Same options as encOpts, so encrypt and decrypt accept identical command lines.
  */
 static OptionSet decOpts = new OptionSet(new Option[] {ciphOpt, padOpt, keyOpt, ivOpt, aadOpt }, null);
 
 /**
  * Parsed by runDecrypt, which then rejects a missing or zero-length data argument itself.
  */
 static ArgBlock decSpec = new ArgBlock(new ArgEater[] {decOpts, cmdData, rspData },
 
   "This command performs a cryptographic decryption. The \'mode\' determines\nthe cipher algorithm to be used. If it is absent, it defaults to \'DES/CBC\'.\nIf \'CBC\' is chosen, an init"
     + "ialization vector may be provided. If no\ninitialization vector is given, it defaults to all bits set to \'0\'. If no\n\'CBC\' mode is chosen, the initialization vector is ignored at all" + ".\nThe padding algorithm is applied to the input data as long as no \'NOPAD\'\npadding algorithm has been selected. \nIf no key has been provided, the\ncurren"
       + "t session key for confidentiality (K_DEK) out of JCShell\'s\nrepository is used as default. In this case, the type of the related\nkey management key defines the mode of operation unles"
       + "s the mode option\nis provided.\n\n",
   2, false);
 
 /**
  * Has no aadOpt or ciphOpt; the mode comes from macOpt, which also uses --mode.
  */
 static OptionSet macOpts = new OptionSet(new Option[] {macOpt, padOpt, keyOpt, ivOpt }, null);
 
 /**
  * Parsed by runMac; an empty data argument is allowed and gives an all-padding input.
  */
 static ArgBlock macSpec = new ArgBlock(new ArgEater[] {macOpts, cmdData, rspData },
 
   "This command calculates the MAC (message authentication code)\nacross the provided data. As long as no \'NOPAD\' option has been\nspecified for the padding algorithm to be"
     + " applied, the provided\ndata will be padded before it goes into the cryptographic\noperation. If no initialization vector is provided, a vector\nis used with all bits set to \'0\'. If no "
     + "mode of operation is\nis provided, the default will apply. If no key is provided,\nthe current session key for integrity (K_CMAC) out of JCShell\'s\nrepository is used as defau"
     + "lt. In this case, it is verified that\nthe type of the corresponding key management key indeed belongs to\nthe DES algorithm unless The provision the mode of operation is\np"
     + "rovided. The provision of data is optional. If no data is\nprovided, only padding pattern will feed the mac algorithm.\n\n",
   0, false);
 
 /**
  * Padding and block size are the only options for pad.
  */
 static OptionSet padOpts = new OptionSet(new Option[] {padOpt, bsOpt }, null);
 
 /**
  * Parsed by runPad, which accepts empty data.
  */
 static ArgBlock padSpec = new ArgBlock(new ArgEater[] {padOpts, cmdData, rspData },
 
   "This command pads the provided data according to the specified\npadding algorithm. A pattern may be provided to check the expected\nresult.\n\n", 0, false);
 
 /**
  * A separate OptionSet object built from the same two options as padOpts.
  */
 static OptionSet unpadOpts = new OptionSet(new Option[] {padOpt, bsOpt }, null);
 
 /**
  * Parsed by runUnpad, which rejects empty data before calling the engine.
  */
 static ArgBlock unpadSpec = new ArgBlock(new ArgEater[] {unpadOpts, cmdData, rspData },
 
   "This command unpads the provided data according to the specified\npadding algorithm. An error will be raised, if the data is not\ncorrectly padded. A pattern may be"
     + " provided to check the expected\nresult.\n\n",
   2, false);
 /**
  * Compared with case-sensitive equals against --eccoperation in the ECC and CURVE25519 branches;
  * any other text does neither operation.
  */
 private static final String KEYPAIR_GEN_OPERATION = "keypairgen";
 /**
  * Selects shared-secret calculation; the ECC branch needs -d, -x and -y, the CURVE25519 branch
  * needs -d and -k.
  */
 private static final String CALC_SHARED_SECRET_OPERATION = "calcShs";
 /**
  * Placed in keygenSpec as its own ArgEater and also in the reduced option set used for SM2, so
  * --mode is parsed on both keygen paths.
  */
 static Option keygenciphOpt = new Option("--mode", 'm', "The mode of operation. Currently only RSA, ECC, CURVE25519 and SM2 are supported.\n", new StringData("algorithm", null, null));
 
 /**
  * Has only the short name -p; runKeygen refuses the RSA mode without it.
  */
 static Option pubExponentRSAOpt = new Option(null, 'p', "Public exponent for RSA", new JCApduData("Public exponent", apduSyntax + "\n", null));
 
 /**
  * Has only the short name -l; when absent, runKeygen calls generateRsaKeyPairDefault and passes a
  * key length of 0 to getRsaPublicKey.
  */
 static Option keylenRSAOpt = new Option(null, 'l', "Key length for RSA", new IntegerData("key length", null, 0L, 0L, 2147483647L, null, null));
 
 /**
  * Read by both the ECC and the CURVE25519 keygen branches; SM2 and RSA ignore it.
  */
 static Option eccOperationOpt = new Option(
   "--eccoperation",
   'o',
   "The following functions are supported in ECC, CURVE25519 mode: \n This command supports 2 functions:\n1. keypairgen - EphemeralKeyPair generation, I"
     + "nput for key pair generation will be ignored\n2. calcShs - Calculation of shared secret,Input would be ECC private and public keys\n", new StringData("eccoperation", null, null));
 /**
  * Private key for both shared-secret variants: ECC pairs it with -x/-y, Curve25519 with -k.
  */
 static Option ecDHPrivatekeyOpt = new Option(null, 'd', "ECDH private key", new JCApduData("ec private key", null, null));
 
 /**
  * Curve25519 public key as one byte sequence, used only by its calcShs branch.
  */
 static Option ecDHPublickeyOpt = new Option(null, 'k', "ECDH Public key", new JCApduData("ec public key", null, null));
 /**
  * X coordinate for the ECC shared secret; runKeygen requires it together with -y and -d.
  */
 static Option ecDHPublickeyXOpt = new Option(null, 'x', "ECDH public key X component", new JCApduData("ec public key X-component", null, null));
 
 static Option ecDHPublickeyYOpt = new Option(null, 'y', "ECDH public key Y component", new JCApduData("ec public key Y-component", null, null));
 
 /**
  * Together with JCShell.debug, makes runKeygen print every variable it set, as "[name] <- value".
  */
 static Option printKeyOpt = new Option("--print", 'r', "Print the generate keys", null);
 /**
  * Every keygen option except --mode; these options are not declared for the reduced SM2 parse in
  * runKeygen.
  */
 static OptionSet keygenOpts = new OptionSet(new Option[] {keylenRSAOpt, pubExponentRSAOpt, eccOperationOpt, ecDHPrivatekeyOpt, ecDHPublickeyOpt, ecDHPublickeyXOpt, ecDHPublickeyYOpt,
     printKeyOpt }, null);
 
 /**
  * Unlike the data-taking specs, keygen has no positional data or expected-result patterns.
  */
 static ArgBlock keygenSpec = new ArgBlock(new ArgEater[] {keygenciphOpt, keygenOpts },
   
   "For RSA: \nThis command calculates the key pair for RSA and sets \nenv variables for public key and private key. \nThis also sets CRT RSA key components to environment variable"
     + "s.\nCalculated keys will be stored in KEY_RSA_PublicKey \n and KEY_RSA_PrivateKey env variables. \nBoth of these env variables will have modulus and exponent in LV format \n[[mo"
     + "dulus length][modulus][exponent length][exponent]] \nCRT components will be stored in following env variables :\nP = KEY_RSA_PrivateKey_P\nQ = KEY_RSA_PrivateKey_Q\ndP = KEY_RSA_Pr"
     + "ivateKey_dP\ndQ = KEY_RSA_PrivateKey_dQ\nPQ = KEY_RSA_PrivateKey_PQ\n\nFor ECC: \n For intializing the EC curve parameters, Initialize the following global variables"
     + " with hex strings using /set-var command, else\'P-256\' curve will be used.\n ECC_CURVEPARAM_P - The prime p \n ECC_CURVEPARAM_A - EC curve coefficient a \n ECC_CURVEPARAM_B - EC c"
     + "urve coefficient b  \n ECC_CURVEPARAM_G - The base point G(Gx,Gy) \n ECC_CURVEPARAM_N - The order of G\nThis command supports 2 functions:\n1. keypairgen - ECC KeyPair generation."
     + "\n                Input for key pair generation will be ignored\n                Key pair components will be stored in following env variables\n                Private k"
     + "ey = KEY_ECC_PrivateKey\n                Public key x value = KEY_ECC_PublicKeyX\n                Public key y value = KEY_ECC_PublicKeyY\n2. calcShs - Calculation of s"
     + "hared secret,Input would be ECC private and public keys\n                Shared secret will be stored in following env variable\n                Shared s"
     + "ecret key = ECC_SharedSecret\n\nFor SM2:\n For initializing the EC curve parameters, Initialize the following global variables with hex strings using /set-var comman"
     + "d, else default curve parameters will be used.\n SM2_CURVEPARAM_P \t- The prime p\n SM2_CURVEPARAM_A \t- EC curve coefficient a\n SM2_CURVEPARAM_B \t- EC curve coefficient b"
     + "\n SM2_CURVEPARAM_GX \t- The base point Gx\n SM2_CURVEPARAM_GY \t- The base point Gy\n SM2_CURVEPARAM_N \t- The order of G\nThis command calculates the key pair for SM2 and sets"
     + " env variables for public key and private key.\nkeypairgen - ECC KeyPair generation.\n             Input for key pair generation will be ignored\n             Key pair components w"
     + "ill be stored in following env variables\n             Private key \t\t= KEY_SM2_PrivateKey\n             Public key  \t\t= KEY_SM2_PublicKey\n             Public"
     + " key x value = KEY_SM2_PublicKeyX\n             Public key y value = KEY_SM2_PublicKeyY\n\nFor Curve25519:\nThis command calculates KEY-PAIR for Curve25519 and sets JCSh"
     + "ell env variables for private key & public key.\n1. keypairgen - ECDH keypair generation.\n                Key Pair generated will be stored in following env variables\n              "
     + "  Private Key = ECDH_Curve25519_Private_Key\n                Public Key  = ECDH_Curve25519_Public_Key\n2. calcShs - Calculation of shared secret, input would be ECD"
     + "H Curve25519 private key and public key\n             Shared secret will be stored in following env variable\n             Shared Secret = ECDH_Curve25519_Sh"
     + "aredSecret",
   2, false);
 
 
 /**
  * There is no default: if --mode is missing, runSign computes nothing and prints nothing.
  */
 static Option signciphOpt = new Option("--mode", 'm',
   "The mode of operation. Currently RSA, ECDSA, EDDSA , SM2 and SM4 are supported.\n", new StringData("algorithm", null, null));
 
 /**
  * Required by runSign, which reports an error when it is absent or does not start with one of the
  * four operation names.
  */
 static Option operationOpt = new Option(
   "--operation",
   'o',
   "This command supports 4 operations:\n1. genSign - Generate ECDSA/EDDSA/RSA/SM2 signature. Requires input message and ECC/EDDSA/RSA/SM2 private key\n2. verifySign - Veri"
     + "fication of ECDSA/EDDSA/RSA/SM2 signature. Requires input message, signature and ECC/EDDSA/RSA/SM2 public key\n3. generateMac - Generation of SM4 mac according to the given ty"
     + "pe of SM4. Requires input,variant and key\n4. verifyMac - Verification of SM4 mac. Requires input data (message+Mac), variant, and key\n ", new StringData(
     "signoperation", null, null));
 /**
  * Message for every sign mode except SM4, which takes its data from SM4Input instead.
  */
 static Option messageOpt = new Option("--input", 'i', "Input data for ECDSA.", new JCApduData("input data", apduSyntax + "\n", null));
 
 static Option privatekeyOpt = new Option("--ecprivate", 'd', "ECC private key", new JCApduData("ecc private key", null, null));
 
 /**
  * SM2 private key for genSign; it is Base64-encoded and decoded again before reaching
  * computeWithKey, which leaves the bytes unchanged.
  */
 static Option privatekeySM2Opt = new Option("--sm2priv", 'b', "SM2 private key", new JCApduData("sm2 private key", null, null));
 
 static Option publickeyXOpt = new Option("--eccpubkeyX", 'x', "ECC public key X component", new JCApduData("ecc public keyX", null, null));
 
 static Option publickeyYOpt = new Option("--eccpubkeyY", 'y', "ECC public key Y component", new JCApduData("ecc public keyY", null, null));
 
 static Option publickeySM2Opt = new Option("--sm2pub", 'f', "SM2 public key", new JCApduData("sm2 public key", null, null));
 
 static Option privatekeyEDDSAOpt = new Option("--eddsa-sk", 'z', "EDDSA private key", new JCApduData("EDDSA private key", null, null));
 
 /**
  * A short name of '\000' means the option has only its long form; formatOptionUsage leaves out
  * the "-x|" prefix for such options.
  */
 static Option publickeyEDDSAOpt = new Option("--eddsa-pk", '\000', "EDDSA public key", new JCApduData("EDDSA public key", null, null));
 
 static Option signEDDSAOpt = new Option("--eddsa-sign", '\000', "EDDSA sign", new JCApduData("EDDSA sign", null, null));
 /**
  * r half of an ECDSA signature to verify; runSign passes r and s to the engine as separate
  * arrays.
  */
 static Option signatureROpt = new Option("--rSign", 'r', "r part of ECDSA signature", new JCApduData("r component", null, null));
 
 static Option signatureSOpt = new Option("--sSign", 's', "s part of ECDSA signature", new JCApduData("s component", null, null));
 /**
  * RSA signature to check in verifySign; required together with message, modulus and public
  * exponent.
  */
 static Option signatureRsaOpt = new Option("--rsaSign", 'g', "RSA signature", new JCApduData("rsa signature", null, null));
 
 static Option signatureSM2Opt = new Option("--sm2sign", 'j', "SM2 signature", new JCApduData("sm2 signature", null, null));
 /**
  * Modulus for RSA signing on both the plain and the CRT path.
  */
 static Option privatekeyModRsaOpt = new Option("--rsaprivmod", 'a', "RSA private key", new JCApduData("rsa private key modulus", null, null));
 
 static Option privatekeyExpRsaOpt = new Option("--rsaprivexp", 'e', "RSA private key", new JCApduData("rsa private key exponent", null, null));
 
 /**
  * Flag that switches RSA genSign to the CRT path, which then needs nine inputs instead of three.
  */
 static Option crtOpt = new Option("--crtparams", 'c', "Provide the RSA private key parameters in CRT format", null);
 static Option rsaCrtPrimePOpt = new Option("--rsaprimep", 'p', "RSA prime factor P", new JCApduData("prime factor P", null, null));
 
 static Option rsaCrtPrimeQOpt = new Option("--rsaprimeq", 'q', "RSA prime factor Q", new JCApduData("prime factor Q", null, null));
 
 static Option rsaCrtPrimeExpPOpt = new Option("--primeexpP", 't', "RSA prime exponent dP", new JCApduData("prime exponent dP", null, null));
 static Option rsaCrtPrimeExpQOpt = new Option("--primeexpQ", 'u', "RSA prime exponent dQ", new JCApduData("prime exponent dQ", null, null));
 
 /**
  * Passed to getRsaSignatureCrt as the last key component, after dQ.
  */
 static Option rsaCrtCoeffOpt = new Option("--crtcoeff", 'v', "RSA Crt coefficient qInv or PQ", new JCApduData("Crt coefficient qInv", null, null));
 
 /**
  * Modulus for RSA verification; it shares the short name -k with no other option in signOpts.
  */
 static Option publickeyModRsaOpt = new Option("--rsapubmod", 'k', "RSA public key", new JCApduData("rsa public key modulus", null, null));
 
 /**
  * Serves as the RSA public exponent both for verification and for the CRT signing path.
  */
 static Option publickeyExpRsaOpt = new Option("--rsapubexp", 'l', "RSA public key", new JCApduData("rsa public key exponent", null, null));
 
 /**
  * When absent, RSA signing and verification receive a null algorithm, while ECDSA calls eccSign
  * or eccVerify instead of the WithHash variants.
  */
 static Option hashAlgoOpt = new Option("--hash", 'h', "Hash algorithm supported for RSA & ECDSA. SHA1, SHA-256 and SHA-512 are supported", new StringData("hash algorithm",
   null,
   null));
 
 /**
  * Together with JCShell.debug, makes runSign print every result variable it set.
  */
 static Option signprintKeyOpt = new Option("--print", 'n', "Print the signature for the input message or verify signature flag", null);
 
 /**
  * The chosen type string is passed unchanged to signWithAlgorithm or verifyWithAlgorithm.
  */
 static Option SM4Type = new Option(
   "--type",
   '\000',
   "SM4 Mac Types:\nALG_SM4_MAC4_NOPAD\nALG_SM4_MAC8_NOPAD\nALG_SM4_MAC16_NOPAD\nALG_SM4_MAC4_ISO9797_M1\nALG_SM4_MAC8_ISO9797_M1\nALG_SM4_MAC16_ISO9797_M1\nALG_SM4_MAC4_ISO9797_M2\nALG_SM4_MAC8_ISO9797_M2\nALG_SM4_MAC16_ISO9797_M2\nALG_SM4_MAC4_PKCS5\nALG_SM4_MAC8_PKCS5\nALG_SM4_MAC16_PKCS5", new StringData(
     "   Mac Type", null,
     null));
 static Option SM4Key = new Option("--SM4Key", '\000', "SM4 Key", new JCApduData(" SM4 Key", null, null));
 
 /**
  * Unlike the other sign inputs this is a plain StringData, not data syntax; runSign converts the
  * text with Util.toByteArray. For verifyMac it holds the message followed by the MAC.
  */
 static Option SM4Input = new Option("--SM4input", '\000', "SM4 Input, contains only message for mac generation and message+mac for mac verification", new StringData("SM4 Input", null,
   null));
 
 /**
  * All sign-related options in one set, so any of them may appear whatever --mode says; runSign
  * checks per mode which ones are required.
  */
 static OptionSet signOpts = new OptionSet(new Option[] {messageOpt, privatekeyOpt, publickeyXOpt, publickeyYOpt, signatureROpt, signatureSOpt, privatekeyModRsaOpt, privatekeyExpRsaOpt,
     crtOpt, rsaCrtPrimePOpt, rsaCrtPrimeQOpt, rsaCrtPrimeExpPOpt, rsaCrtPrimeExpQOpt, rsaCrtCoeffOpt, publickeyModRsaOpt, publickeyExpRsaOpt, signatureRsaOpt, hashAlgoOpt, privatekeySM2Opt,
     publickeySM2Opt, signatureSM2Opt, signprintKeyOpt, privatekeyEDDSAOpt, publickeyEDDSAOpt, signEDDSAOpt, SM4Type, SM4Key, SM4Input }, null);
 
 /**
  * signciphOpt and operationOpt are separate ArgEaters ahead of the shared option set; there is no
  * data or pattern argument.
  */
 static ArgBlock signSpec = new ArgBlock(new ArgEater[] {signciphOpt, operationOpt, signOpts },
   
   "ECDSA: \nThis command generates the ECDSA signature (r,s)for the message input using ECC private key parameters \nAnd also verifies the signature using ECC public key parameters as i"
     + "nput. \n\nFor intializing the EC curve parameters for ECDSA, Initialize the following global variables with hex strings using /set-var command, else \'P-256\' cur"
     + "ve will be used.\n ECC_CURVEPARAM_P - The prime p \n ECC_CURVEPARAM_A - EC curve coefficient a \n ECC_CURVEPARAM_B - EC curve coefficient b  \n ECC_CURVEPARAM_G - The base point G(Gx,Gy) \n"
     + " ECC_CURVEPARAM_N - The order of G \n\nGenerated signature will be stored in SIGNATURE_ECDSA_R \n and SIGNATURE_ECDSA_S env variables. \n\nRSA: \nThis command generates the RSA signat"
     + "ure for the message input using RSA private key parameters. \n\nRSA private key parameters can be given in either of the following 2 representations:  \n     1. RSA m"
     + "odulus and RSA private key exponent\n     2. RSA CRT parameters: \n\t\tRSA modulus, RSA public exponent, RSA private exponent,\n\t\tprime factor P, prime factor Q, prime Exponent d"
     + "P, prime exponent dQ, crt Coefficient qInv\n\nGenerated signature will be stored in SIGNATURE_RSA env variable. \n\nResult of the signature verification will be stored in VERIFY"
     + "_SIGN \n\nSM2:\nThis command generates the SM2 signature (r,s) for the message input using ECC private key parameters.\nAnd also verifies the signature using ECC public key"
     + " parameters as input.\n\nFor initializing the EC curve parameters for SM2, Initialize the following global variables with hex strings using /set-var command, else defa"
     + "ult curve parameters will be used.\n SM2_CURVEPARAM_P \t- The prime p\n SM2_CURVEPARAM_A \t- EC curve coefficient a\n SM2_CURVEPARAM_B \t- EC curve coefficient b\n SM2_CURVEPARAM_GX \t"
     + "- The base point Gx\n SM2_CURVEPARAM_GY \t- The base point Gy\n SM2_CURVEPARAM_N \t- The order of G\n\nGenerated signature will be stored in SIGNATURE_SM2, SIGNATURE_SM2_R and SIGNATURE_"
     + "SM2_S env variables.\n\nEDDSA:\nThis command generates the EDDSA signature for the message input using EDDSA private key parameters \nAnd also verifies the signature using EDDSA p"
     + "ublic key parameters & signature as input. \n\nGenerated signature will be stored in SIGNATURE_EDDSA\n\nSM4:\ngenerateMac : This command generates SM4 mac for the given inp"
     + "ut based on the provided input type.\nverifyMac : This command verifies the generated mac using key and message(data+mac) as input.\nGenerated mac will be stored in SM4_MAC\n"
     + "Result of the mac verification will be stored in VERIFY_SM4_MAC\n\n",
   2, false);
 
 
 /**
  * The chosen type becomes part of the shell variable names runGenCert sets afterwards, e.g. "EUM"
  * gives SK.EUM.ECDSA.
  */
 static StringData certType = new StringData("cert-type", "CI | EUM | EUICC | DPpb | DPauth | DPTls | DSauth | DSTls", null);
 
 static Option certTypeOpt = new Option("--cert-type", 'c', "Certificate Type", certType);
 
 /**
  * Read as a string; runGenCert only tries Long.parseLong on it to decide whether to print a
  * warning, and passes the string on unchanged either way.
  */
 static StringData serialNo = new StringData("positive integer", null, null);
 
 static Option serialNoOpt = new Option("--serialno", 's', "serial number assigned to each certificate", serialNo);
 
 
 /**
  * Required by runGenCert; passed through as a string.
  */
 static StringData signAlgorithm = new StringData("algo-identifier", "SHA256WITHECDSA | SHA512WITHECDSA", null);
 
 static Option signAlgorithmOpt = new Option("--sign-algo", 'a', "algorithm identifier for the algorithm used to sign the certificate ", signAlgorithm);
 static StringData issuerCN = new StringData("issuerCountryName", null, null);
 
 static Option issuerCNOpt = new Option("--icountryname", 'i', "Issuer country name", issuerCN);
 
 
 static StringData issuerON = new StringData("issuerOrganizationName", null, null);
 
 static Option issuerONOpt = new Option("--iorganizationname", 'o', "Issuer organization name", issuerON);
 
 
 static StringData issuerOUN = new StringData("issuerOrganizationalUnitName", null, null);
 
 static Option issuerOUNOpt = new Option("--iorganizationalunitname", 'u', "Issuer organizational unit name", issuerOUN);
 
 
 static StringData issuerCn = new StringData("issuerCommonName", null, null);
 
 static Option issuerCnOpt = new Option("--icommonname", 'n', "Issuer common name", issuerCn);
 
 
 /**
  * Passed to the engine as the raw string; runGenCert checks only that it was given.
  */
 static StringData startDate = new StringData("start-date", null, null);
 
 static Option startDateOpt = new Option("--start-date", 'd', "start date of certificate in dd-MM-yyyy format", startDate);
 
 static StringData endDate = new StringData("end-date", null, null);
 
 static Option endDateOpt = new Option("--end-date", 'e', "end date of certificate in dd-MM-yyyy format", endDate);
 
 /**
  * Subject country is optional, unlike the issuer country.
  */
 static StringData subjectCN = new StringData("subjectCountryName", null, null);
 
 static Option subjectCNOpt = new Option("--scn", '\000', "Subject country name", subjectCN);
 
 /**
  * The only subject name field runGenCert requires.
  */
 static StringData subjectON = new StringData("subjectOrganizationName", null, null);
 
 static Option subjectONOpt = new Option("--son", '\000', "Subject organization name", subjectON);
 static StringData subjectOUN = new StringData("subjectOrganizationalUnitName", null, null);
 
 static Option subjectOUNOpt = new Option("--soun", '\000', "Subject organizational unit name", subjectOUN);
 
 static StringData subjectCn = new StringData("subjectCommonName", null, null);
 
 static Option subjectCnOpt = new Option("--scomn", '\000', "Subject common name", subjectCn);
 
 static StringData subjectSerialNo = new StringData("subjectSerialNo", null, null);
 
 /**
  * The one subject field passed as null when unset; the other subject strings are passed as read
  * from their StringData.
  */
 static Option subjectSerialNoOpt = new Option("--sserial", '\000', "Subject common name", subjectSerialNo);
 
 /**
  * runGenCert requires the issuer private and public keys together: giving either one makes the
  * other mandatory.
  */
 static JCApduData issuerPrivateKey = new JCApduData("issuerPrivateKey", null, null);
 
 static Option issuerPrivateKeyOpt = new Option("--isk", '\000', "Issuer private key as byte sequence", issuerPrivateKey);
 
 static JCApduData issuerPublicKey = new JCApduData("issuerPublicKey", null, null);
 
 static Option issuerPublicKeyOpt = new Option("--ipk", '\000', "Issuer public key as byte sequence", issuerPublicKey);
 
 /**
  * Required; it also serves as the subject curve when --scurve is absent.
  */
 static StringData issuerCurve = new StringData("issuer curve", "NISTP256 | BPP256r1 | FRP256V1", null);
 
 static Option issuerCurveOpt = new Option("--icurve", '\000', "Issuer EC curve name", issuerCurve);
 /**
  * Optional; runGenCert and the CERT.<type>.CURVE variable fall back to the issuer curve without
  * it.
  */
 static StringData subjectCurve = new StringData("subject curve", "NISTP256 | BPP256r1 | FRP256V1", null);
 
 static Option subjectCurveOpt = new Option("--scurve", '\000', "Subject EC curve name", subjectCurve);
 static Option addExtAuthorityKeyIdOpt = new Option("--eaki", '\000', "add Extension Authority Key Identifier", null);
 static Option addExtSubjectKeyIdOpt = new Option("--eski", '\000', "add Extension Subject Key Identifier", null);
 static Option addExtKeyUsageOpt = new Option("--eku", '\000', "add Extension Key Usage", null);
 
 /**
  * Each bit position in the table names one usage; the option help shows "0|5", which by this
  * table selects digitalSignature and keyCertSign.
  */
 static StringData keyUsageValue = new StringData("KeyUsageValue", "+------------------+---+\n"
     + "| digitalSignature | 0 |\n"
     + "| nonRepudiation   | 1 |\n"
     + "| keyEncipherment  | 2 |\n"
     + "| dataEncipherment | 3 |\n"
     + "| keyAgreement     | 4 |\n"
     + "| keyCertSign      | 5 |\n"
     + "| cRLSign          | 6 |\n"
     + "| encipherOnly     | 7 |\n"
     + "| decipherOnly     | 8 |\n"
     + "+------------------+---+\n",
   null);
 
 
 /**
  * Its string is passed to the engine whether or not --eku is set, alongside the separate --eku
  * flag.
  */
 static Option keyUsageValueOpt = new Option("--value-eku", 'v', "Key Usage values\nOR operator '|' can be used for multiple KeyUsage\ne.g.\n     0|5", keyUsageValue);
 static Option addExtCertPoliciesOpt = new Option("--ecp", '\000', "add Extension Certificate Policies", null);
 static Option isExtCertPoliciesCriticalOpt = new Option("--cpc", '\000', "is Extension Certificate Policies Critical", null);
 static StringData extSubjectAltNameValueAsBinaryCode = new StringData("ext-san-bCode", null, null);
 
 static Option extSubjectAltNameBinaryCodeOpt = new Option("--esan-bc", '\000', "value of extension SubjectAlternateName in binary Code", extSubjectAltNameValueAsBinaryCode);
 
 static Option addExtBasicConstraintsOpt = new Option("--ebc", '\000', "add Extension Basic Constraints", null);
 /**
  * Its value is passed as getLong together with a separate isSet flag, so the engine can tell an
  * absent path length from an explicit one.
  */
 static IntegerData pathLenValue = new IntegerData(null, null, 0L, 0L, 15L, null, null);
 static Option pathLenValueOpt = new Option("--pl-ebc", '\000', "Path Len value for extension Basic Constraints", pathLenValue);
 static Option addExtExtendedKeyUsageOpt = new Option("--eeku", '\000', "add Extension Extended Key Usage", null);
 
 static StringData extCRLDPBinaryCode = new StringData("ext-crldp-bCode", null, null);
 static Option extCRLDPBinaryCodeOpt = new Option("--ecrldp-bc", '\000', "value of extension CRLDP in binay Code", extCRLDPBinaryCode);
 static StringData extNameConstraintsValueAsBinaryCode = new StringData("enc-bCode", null, null);
 static Option extNameConstraintsBinaryCodeOpt = new Option("--enc-bc", '\000', "value of extension Name Constraints in binary Code", extNameConstraintsValueAsBinaryCode);
 static StringData fileName = new StringData("file-name", null, null);
 
 /**
  * Joined with the path by File.separator in the success message printed after generation.
  */
 static Option fileNameOpt = new Option("--fn", 'f', "File Name of the Cert to be generated\nIf Certificate file exists, command will overwrite the file.\n", fileName);
 
 static StringData filePath = new StringData("file-path", null, null);
 /**
  * Required together with --fn; the two form the certificate location shown to the user.
  */
 static Option filePathOpt = new Option("--fp", 'p', "Location of the Cert File to be generated", filePath);
 
 /**
  * Every gen-cert option; runGenCert checks the mandatory ones itself and throws on the first that
  * is missing.
  */
 static OptionSet genCertOpts = new OptionSet(new Option[] {certTypeOpt, serialNoOpt, signAlgorithmOpt, issuerCNOpt, issuerONOpt, issuerOUNOpt, issuerCnOpt, startDateOpt, endDateOpt,
     subjectCNOpt, subjectONOpt, subjectOUNOpt, subjectCnOpt, subjectSerialNoOpt, issuerPrivateKeyOpt, issuerPublicKeyOpt, issuerCurveOpt, subjectCurveOpt, addExtAuthorityKeyIdOpt,
     addExtSubjectKeyIdOpt, addExtKeyUsageOpt, keyUsageValueOpt, addExtCertPoliciesOpt, isExtCertPoliciesCriticalOpt, extSubjectAltNameBinaryCodeOpt, addExtBasicConstraintsOpt,
     pathLenValueOpt, addExtExtendedKeyUsageOpt, extCRLDPBinaryCodeOpt, extNameConstraintsBinaryCodeOpt, fileNameOpt, filePathOpt }, null);
 /**
  * Holds only the option set, so gen-cert takes no data argument and never calls
  * checkExpectedResult.
  */
 static ArgBlock genCertSpec = new ArgBlock(new ArgEater[] {genCertOpts }, "This command generates X.509 Certificate.\n\n", 0, false);
 
 
 
 
 
 /**
  * Maps an id to its name through the cache built by getCommands, e.g. id 0 gives the parent's
  * first command. Ids outside the table give the text "CMD_NOT_SUPPORTED" instead of throwing.
  */
 public String getCommand(int commandId)
 {
   if ((commandId < 0) || (commandId >= commandNames4.length)) {
     return "CMD_NOT_SUPPORTED";
   }
   return commandNames4[commandId];
 }
 
 
 /**
  * Builds the shared table once by copying the parent's names and then extraCommandNames into a
  * new array sized for both; later calls return the same array without calling the parent again.
  */
 public String[] getCommands()
 {
   if (null == commandNames4) {
     String[] parentCmds = super.getCommands();
     commandNames4 = new String[parentCmds.length + extraCommandNames.length];
     int ii = 0;
     for(int jj=0;jj<parentCmds.length;jj++) {
         commandNames4[ii++] = parentCmds[jj];
     }
     for(int jj=0;jj<extraCommandNames.length;jj++) {
         commandNames4[ii++] = extraCommandNames[jj];
     }
 
   }
   return commandNames4;
 }
 
 
 
 
 
 /**
  * Dispatches on exact, case-sensitive command names; each handled branch drops flags, and only
  * the fallback passes it on to the parent.
  */
 public void execute(int ins, String cmdName, int flags, String[] args)
 {
   if ("encrypt".equals(cmdName)) {
     runEncrypt(ins, cmdName, args);
   }
   else if ("decrypt".equals(cmdName)) {
     runDecrypt(ins, cmdName, args);
   }
   else if ("mac".equals(cmdName)) {
     runMac(ins, cmdName, args);
   }
   else if ("pad".equals(cmdName)) {
     runPad(ins, cmdName, args);
   }
   else if ("unpad".equals(cmdName)) {
     runUnpad(ins, cmdName, args);
   }
   else if ("hash".equals(cmdName)) {
     runHash(ins, cmdName, args);
   } else if ("keygen".equals(cmdName)) {
     runKeygen(ins, cmdName, args);
   } else if ("sign".equals(cmdName)) {
     runSign(ins, cmdName, args);
   }else if ("gen-cert".equals(cmdName)) {
     runGenCert(ins, cmdName, args);
   } else {
     super.execute(ins, cmdName, flags, args);
   }
 }
 
 /**
  * Marks a line that shows the input sent to an operation.
  */
 private static final String ARROW_OUT = " -> ";
 /**
  * Marks a line that shows the result of an operation or a variable just set.
  */
 private static final String ARROW_IN = " <- ";
 
 /**
  * Digests the data argument and, in order, prints the input, computes the digest, prints it, sets
  * it as the return value and checks it against any patterns.
  */
 private void runHash(int ins, String cmdName, String[] args)
 {
   byte[] data = EMPTY_BYTES;
   String mode = "SHA1";
   // A false return means parsing failed or nothing should run, so no option is read afterwards.
   if (!execute(ins, cmdName, args, hashSpec)) {
     return;
   }
   // A missing data argument becomes EMPTY_BYTES, so the digest is taken over zero bytes rather
   // than failing.
   if (null == (data = cmdData.getData())) {
     data = EMPTY_BYTES;
   }
   String resultString = Util.byteArrayToHexString(data);
   // Guards the printed and returned text against a null hex string.
   if(resultString==null) resultString="";
   if ((JCShell.trace) || (hashprintKeyOpt.isSet())) {
     JCShell.println("[" + cmdName + "]" + ARROW_OUT + resultString);
   }
   // Overrides the "SHA1" default only when --mode was given.
   if (hashOpt.isSet()) {
     mode = ((StringData)hashOpt.getArgSpec()).getString();
   }
   
   byte[] result;
   try
   {
     // Any exception from the engine, such as an unknown mode, is reported and ends the command
     // without setting a return value.
     result = cryptoEngine.digest(data, mode);
   } catch (Exception e) {
     // Reports toString(), which includes the exception's class name, whereas the other commands
     // report only getMessage().
     JCShell.error(e.toString());
     return;
   }
   
   resultString = Util.byteArrayToHexString(result);
   if(resultString==null) resultString="";
   if ((JCShell.trace) || (hashprintKeyOpt.isSet())) {
     JCShell.println("[" + cmdName + "]" + ARROW_IN + resultString);
   }
   // The hex digest becomes the return value before the pattern check, so it is set even if the
   // check fails.
   JCShell.setReturnValue(resultString);
   if (rspData.numberOfArgs() > 0) {
     checkExpectedResult(rspData, rspArgs, result);
   }
 }
 
 /**
  * Encrypts the data argument. The key comes from --key or the session key, the mode from --mode,
  * else the session key's mode, else DES/CBC; SM2 modes go to processWithKey with curve
  * parameters, the others to encrypt or encryptWithAad.
  */
 private void runEncrypt(int ins, String cmdName, String[] args)
 {
   String mode = "DES/CBC";
   String padAlgo = "M2";
   byte[] iv = null;
   byte[] key = EMPTY_BYTES;
   if (!execute(ins, cmdName, args, encSpec)) {
     return;
   }
   // Without --key, session key index 3 is taken from the applet, which is cast to OPCrypto;
   // setApplet is what wraps other applets in that type.
   key = keyOpt.isSet() ? ((JCApduData)keyOpt.getArgSpec()).getData() : ((OPCrypto)getApplet()).getSessionKey(3);
   
 
   // A null key, whether from --key or from the session, ends the command before the input is
   // read.
   if (null == key) {
     JCShell.error("No valid key provided!");
     return;
   }
   byte[] input;
   // Empty input is allowed here, unlike runDecrypt, which rejects it.
   if (null == (input = cmdData.getData()))
     input = EMPTY_BYTES;
   String resultString = Util.byteArrayToHexString(input);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_OUT + resultString);
   }
   // Precedence: an explicit --mode wins; with no --mode but a --key, the mode stays DES/CBC; with
   // neither, it is the session key's mode, e.g. a session key whose mode reads "AES/CBC" makes
   // the command use AES/CBC.
   if (ciphOpt.isSet()) {
     mode = ((StringData)ciphOpt.getArgSpec()).getString();
   } else if (!keyOpt.isSet()) {
     mode = ((OPCrypto)getApplet()).getSessionKeyMode(3);
   }
   // An empty mode can only come from the session key here, so the message refers to the key's
   // algorithm.
   if ("".equals(mode)) {
     JCShell.error("Unsupported cryptographic algorithm bound to the key");return;
   }
   if (padOpt.isSet()) {
     padAlgo = ((StringData)padOpt.getArgSpec()).getString();
   }
   // Without --iv the engine receives null here, not a zero block.
   if (ivOpt.isSet()) {
     iv = ((JCApduData)ivOpt.getArgSpec()).getData();
   }
   
   byte[] result32;
   
   // Any mode text beginning "SM2" selects this branch, which ignores padAlgo, iv and aad and uses
   // curve parameters from global shell variables.
   if(mode.startsWith("SM2")){
       try
       {
         Sm2KeyParams paramsSm2 = null;
 
         String globalSm2ParamP = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_P");
         String globalSm2ParamA = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_A");
         String globalSm2ParamB = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_B");
         String globalSm2ParamN = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_N");
         String globalSm2ParamGx = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GX");
         String globalSm2ParamGy = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GY");
         String globalSm2UserId = (String) JCShell.getVariable(0, "SM2_USER_ID");
         // A single non-empty curve variable is enough to select the six-argument constructor; the
         // others are then passed as read, possibly null or empty. Only when all six are null or
         // empty is the no-argument constructor used.
         if ((globalSm2ParamP != null && !globalSm2ParamP.equalsIgnoreCase(""))
             || (globalSm2ParamA != null && !globalSm2ParamA.equalsIgnoreCase(""))
             || (globalSm2ParamB != null && !globalSm2ParamB.equalsIgnoreCase(""))
             || (globalSm2ParamN != null && !globalSm2ParamN.equalsIgnoreCase(""))
             || (globalSm2ParamGx != null && !globalSm2ParamGx.equalsIgnoreCase(""))
             || (globalSm2ParamGy != null && !globalSm2ParamGy.equalsIgnoreCase(""))) {
           paramsSm2 = new Sm2KeyParams(globalSm2ParamP, globalSm2ParamA, globalSm2ParamB, globalSm2ParamN,
               globalSm2ParamGx, globalSm2ParamGy);
         } else {
           paramsSm2 = new Sm2KeyParams();
         }
         
         // true selects encryption in processWithKey; runDecrypt makes the same call with false.
         result32 = cryptoEngine.processWithKey(true, paramsSm2, input, key);
         
       } catch (Exception e) {
         JCShell.error(e.getMessage());
         return;
       }
   }else{
   try
   {
     // Setting --aad alone selects the AAD call, whatever the mode; the help text states AAD is
     // needed for AES/GCM.
     if(aadOpt.isSet()){
       byte[] aad = ((JCApduData)aadOpt.getArgSpec()).getData();
       result32 = cryptoEngine.encryptWithAad(input, mode, key, padAlgo, iv, aad);
       }else {
       result32 = cryptoEngine.encrypt(input, mode, key, padAlgo, iv);
       }
   } catch (Exception e) {
     JCShell.error(e.getMessage());
     return;
   }
   }
   // From here both branches share the result path: print, extra GCM display, return value,
   // pattern check.
   resultString = Util.byteArrayToHexString(result32);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_IN + resultString);
     // Called with cmdData.getData() rather than input, so it sees null when no data argument was
     // given.
     displayExtraInfo(cmdData.getData(),result32, resultString, mode);
   }
   JCShell.setReturnValue(resultString);
   // Runs only when patterns followed the data; a mismatch is reported as an error but the return
   // value set above stays.
   if (rspData.numberOfArgs() > 0) {
     checkExpectedResult(rspData, rspArgs, result32);
   }
 }
 
 /**
  * For AES/GCM only, prints the ciphertext and the authentication tag separately. The first
  * input.length bytes of output are taken as ciphertext, the rest as tag; e.g. 16 input bytes and
  * 32 output bytes give 16 ciphertext bytes and a 16-byte tag.
  */
 public void displayExtraInfo(byte[] input  , byte[] output , String resultString , String mode) {
     
      // A null input becomes EMPTY_BYTES so the length below never dereferences null.
      if (null == input)
         input = EMPTY_BYTES;
      // Other modes print nothing extra; an empty result string also skips the split.
      if (mode.equals("AES/GCM") && (resultString != null && !resultString.isEmpty())) {
        // Starts by treating the whole output as the tag; this stays true when there was no data
        // argument.
        int tagPos = output.length;
        int cpos = 0;
        // Tested on the static cmdData rather than the input parameter, so the split uses the last
        // parsed data argument's presence.
        if (cmdData.getData() != null) {
          cpos = input.length;
          byte[] out1 = new byte[cpos];
          System.arraycopy(output, 0, out1, 0, cpos);
          String cipherText = Util.byteArrayToHexString(out1);
          JCShell.println("Ciphered text: " + cipherText);
          // The tag length is whatever follows the ciphertext, e.g. 20 output bytes after 4 input
          // bytes leave a 16-byte tag.
          tagPos = output.length - out1.length;
        }
        byte[] out2 = new byte[tagPos];
        System.arraycopy(output, cpos, out2, 0, tagPos);
        String authTag = Util.byteArrayToHexString(out2);
        JCShell.println("Authentication tag: " + authTag);
      }
   }
 /**
  * Decrypts the data argument with the same key, mode, padding, IV and AAD rules as runEncrypt,
  * but checks key and mode before looking at the input, and never prints the GCM split.
  */
 private void runDecrypt(int ins, String cmdName, String[] args)
 {
   String mode = "DES/CBC";
   String padAlgo = "M2";
   byte[] iv = null;
   byte[] key = EMPTY_BYTES;
   if (!execute(ins, cmdName, args, decSpec)) {
     return;
   }
   // Same key source as runEncrypt: --key, or session key index 3 from the OPCrypto applet.
   key = keyOpt.isSet() ? ((JCApduData)keyOpt.getArgSpec()).getData() : ((OPCrypto)getApplet()).getSessionKey(3);
   
 
   if (null == key) {
     JCShell.error("No valid key provided!");
     return;
   }
   // Same precedence as runEncrypt: --mode, else the session key's mode when --key is absent, else
   // DES/CBC.
   if (ciphOpt.isSet()) {
     mode = ((StringData)ciphOpt.getArgSpec()).getString();
   } else if (!keyOpt.isSet()) {
     mode = ((OPCrypto)getApplet()).getSessionKeyMode(3);
   }
   if ("".equals(mode)) {
     JCShell.error("Unsupported cryptographic algorithm bound to the key");return;
   }
   byte[] input;
   // Decryption needs at least one byte, so both a missing and an empty data argument are errors.
   if ((null == (input = cmdData.getData())) || (input.length == 0))
   {
     JCShell.error("No cipher data provided"); return;
   }
   String resultString = Util.byteArrayToHexString(input);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_OUT + resultString);
   }
   if (padOpt.isSet()) {
     padAlgo = ((StringData)padOpt.getArgSpec()).getString();
   }
   if (ivOpt.isSet()) {
     iv = ((JCApduData)ivOpt.getArgSpec()).getData();
   }
   
   byte[] result32;
   
   // Same SM2 routing and curve-variable selection as in runEncrypt.
   if(mode.startsWith("SM2")){
       try
       {
         Sm2KeyParams paramsSm2 = null;
 
         String globalSm2ParamP = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_P");
         String globalSm2ParamA = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_A");
         String globalSm2ParamB = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_B");
         String globalSm2ParamN = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_N");
         String globalSm2ParamGx = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GX");
         String globalSm2ParamGy = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GY");
         String globalSm2UserId = (String) JCShell.getVariable(0, "SM2_USER_ID");
         if ((globalSm2ParamP != null && !globalSm2ParamP.equalsIgnoreCase(""))
             || (globalSm2ParamA != null && !globalSm2ParamA.equalsIgnoreCase(""))
             || (globalSm2ParamB != null && !globalSm2ParamB.equalsIgnoreCase(""))
             || (globalSm2ParamN != null && !globalSm2ParamN.equalsIgnoreCase(""))
             || (globalSm2ParamGx != null && !globalSm2ParamGx.equalsIgnoreCase(""))
             || (globalSm2ParamGy != null && !globalSm2ParamGy.equalsIgnoreCase(""))) {
           paramsSm2 = new Sm2KeyParams(globalSm2ParamP, globalSm2ParamA, globalSm2ParamB, globalSm2ParamN,
               globalSm2ParamGx, globalSm2ParamGy);
         } else {
           paramsSm2 = new Sm2KeyParams();
         }
         
         // false selects decryption in processWithKey.
         result32 = cryptoEngine.processWithKey(false, paramsSm2, input, key);
         
       } catch (Exception e) {
         JCShell.error(e.getMessage());
         return;
       }
   }else{
       try
       {
         // As in runEncrypt, --aad alone decides between the AAD and the plain call.
         if(aadOpt.isSet()){
           byte[] aad = ((JCApduData)aadOpt.getArgSpec()).getData();
           result32 = cryptoEngine.decryptWithAad(input, mode, key, padAlgo, iv, aad);
           }else {
           result32 = cryptoEngine.decrypt(input, mode, key, padAlgo, iv);
           }
       } catch (Exception e) {
         JCShell.error(e.getMessage());
         return;
       }
       }
   resultString = Util.byteArrayToHexString(result32);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_IN + resultString);
   }
   JCShell.setReturnValue(resultString);
   if (rspData.numberOfArgs() > 0) {
     checkExpectedResult(rspData, rspArgs, result32);
   }
 }
 
 /**
  * Computes a MAC over the data argument. Defaults are mode M3, padding M2 and a zero IV; the key
  * comes from --key or session key index 0, and an empty session-key mode is rejected only when
  * neither --key nor --mode was given.
  */
 private void runMac(int ins, String cmdName, String[] args)
 {
   String mode = "M3";
   String padAlgo = "M2";
   // Starts with the helper's zero block, so omitting --iv gives an all-zero IV here, unlike
   // encrypt and decrypt.
   byte[] iv = CryptoHelper.ZERO_BLOCK;
   byte[] key = EMPTY_BYTES;
   if (!execute(ins, cmdName, args, macSpec)) {
     return;
   }
   // Session key index 0 is used here, not index 3 as in encrypt and decrypt.
   key = keyOpt.isSet() ? ((JCApduData)keyOpt.getArgSpec()).getData() : ((OPCrypto)getApplet()).getSessionKey(0);
   
 
   if (null == key) {
     JCShell.error("No valid key provided!");
     return;
   }
   // The session key's mode is only checked for being empty; it never replaces the M3 default, so
   // a usable session key still gets mode M3 unless --mode is given.
   if ((!keyOpt.isSet()) && (!macOpt.isSet()) && ("".equals(((OPCrypto)getApplet()).getSessionKeyMode(0)))) {
     JCShell.error("Unsupported cryptographic algorithm bound to the key");
     return;
   }
   byte[] input;
   // Empty data is allowed and becomes EMPTY_BYTES, so the MAC covers only what the padding adds.
   if (null == (input = cmdData.getData()))
     input = EMPTY_BYTES;
   String resultString = Util.byteArrayToHexString(input);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_OUT + resultString);
   }
   if (macOpt.isSet()) {
     mode = ((StringData)macOpt.getArgSpec()).getString();
   }
   if (padOpt.isSet()) {
     padAlgo = ((StringData)padOpt.getArgSpec()).getString();
   }
   if (ivOpt.isSet()) {
     iv = ((JCApduData)ivOpt.getArgSpec()).getData();
   }
   
   byte[] result;
   try
   {
     // Mode, padding and IV are passed unchanged; the engine decides which combinations it
     // supports.
     result = cryptoEngine.computeMac(input, mode, key, padAlgo, iv);
   } catch (Exception e) {
     // The message is prefixed so a failure is easy to tell apart from parse errors.
     JCShell.error("MAC computation failed :: " + e.getMessage());
     return;
   }
   
   resultString = Util.byteArrayToHexString(result);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_IN + resultString);
   }
   JCShell.setReturnValue(resultString);
   if (rspData.numberOfArgs() > 0) {
     checkExpectedResult(rspData, rspArgs, result);
   }
 }
 
 /**
  * Pads the data argument with the chosen algorithm and block size and returns the padded hex;
  * empty data is allowed.
  */
 private void runPad(int ins, String cmdName, String[] args)
 {
   byte[] result;
   if (!execute(ins, cmdName, args, padSpec)) {
     return;
   }
   String padAlgo = "M2";
   if (padOpt.isSet()) {
     padAlgo = ((StringData)padOpt.getArgSpec()).getString();
   }
   // The block size defaults to 8 bytes, matching DEFAULT_BLOCK_SIZE.
   int bs = 8;
   if (bsOpt.isSet()) {
     bs = (int)((IntegerData)bsOpt.getArgSpec()).getInt();
   }
   byte[] input;
   if (null == (input = cmdData.getData()))
     input = EMPTY_BYTES;
   String resultString = Util.byteArrayToHexString(input);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_OUT + resultString);
   }
   
   try
   {
     // Any padding error from the engine is reported and ends the command before a return value is
     // set.
     result = cryptoEngine.padData(input, padAlgo, bs);
   } catch (Exception e) {
     JCShell.error(e.getMessage());
     return;
   }
   
   resultString = Util.byteArrayToHexString(result);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_IN + resultString);
   }
   JCShell.setReturnValue(resultString);
   if (rspData.numberOfArgs() > 0) {
     checkExpectedResult(rspData, rspArgs, result);
   }
 }
 
 /**
  * Removes padding from the data argument. Empty input is an error, and the engine's check that
  * the padding is well formed surfaces as its exception message.
  */
 private void runUnpad(int ins, String cmdName, String[] args)
 {
   byte[] result;
   if (!execute(ins, cmdName, args, unpadSpec)) {
     return;
   }
   String padAlgo = "M2";
   if (padOpt.isSet()) {
     padAlgo = ((StringData)padOpt.getArgSpec()).getString();
   }
   int bs = 8;
   if (bsOpt.isSet()) {
     bs = (int)((IntegerData)bsOpt.getArgSpec()).getInt();
   }
   byte[] input;
   // Zero bytes cannot hold any padding, so both null and empty data are refused here.
   if ((null == (input = cmdData.getData())) || (0 == input.length))
   {
     JCShell.error("No data to unpad provided"); return;
   }
 
   if (JCShell.trace) {
     // input is known to be non-empty here, so it is printed directly without the null-string
     // guard used elsewhere.
     JCShell.println("[" + cmdName + "]" + ARROW_OUT + Util.byteArrayToHexString(input));
   }
   
   try
   {
     // An incorrectly padded input makes the engine throw, which is reported as an error.
     result = cryptoEngine.unpadData(input, padAlgo, bs);
   } catch (Exception e) {
     JCShell.error(e.getMessage());
     return;
   }
   
   String resultString = Util.byteArrayToHexString(result);
   if(resultString==null) resultString="";
   if (JCShell.trace) {
     JCShell.println("[" + cmdName + "]" + ARROW_IN + resultString);
   }
   JCShell.setReturnValue(resultString);
   if (rspData.numberOfArgs() > 0) {
     checkExpectedResult(rspData, rspArgs, result);
   }
 }
 
 /**
  * Generates keys or shared secrets for RSA, ECC, SM2 or CURVE25519, chosen by --mode with
  * equalsIgnoreCase. Each branch stores its results both in outputMap and in shell variables,
  * scope 0 at script level 0 and scope 2 otherwise, and outputMap is printed at the end when debug
  * or --print is on.
  */
 private void runKeygen(int ins , String cmdName , String[] args) {
   
   boolean isSm2operation = false;
   // Scans the raw arguments for the text "SM2" before parsing, so any argument containing it,
   // e.g. "--mode SM2" or "sm2" typed as "SM2", selects the reduced parse below.
   for(int i=0;args!=null && i<args.length;i++){
       if(args[i].contains("SM2")){
           isSm2operation=true;
           break;
       }
   }
   
   if(isSm2operation==false) {
       if(!execute(ins, cmdName, args, keygenSpec)){
         return;
       }
   }else {
       // For SM2 only --mode and --print are declared, so the parse accepts no RSA or ECC options.
       OptionSet tmpOpt = new OptionSet(new Option[]{keygenciphOpt,printKeyOpt},null);
       if (!execute(ins, cmdName, args, tmpOpt)) {
         return;
       }
   }
   
   String mode = null;
   
   
   // Without --mode the mode stays null, no equalsIgnoreCase below matches, and the
   // unsupported-mode error is reported.
   if(keygenciphOpt.isSet()){
     mode = ((StringData)keygenciphOpt.getArgSpec()).getString();    
   }
   
   // Collects name and hex value pairs only for the final printout; the shell variables are set
   // separately in each branch.
   HashMap<String , String> outputMap = new HashMap<String,String>();
   
   if(RSA.equalsIgnoreCase(mode)){
     
     byte[] pubExponent;
     int keyLength = 0;
     
     // The RSA public exponent has no default, so the branch stops here without it.
     if(!pubExponentRSAOpt.isSet()){
       JCShell.error("Please provide the public exponent"); 
       return;
     }
     
     pubExponent = ((JCApduData)pubExponentRSAOpt.getArgSpec()).getData();
     
     if(keylenRSAOpt.isSet()){
       keyLength =  (int)((IntegerData)keylenRSAOpt.getArgSpec()).getInt();
     }
     byte[] privateKey=null;
     byte[] publicKey=null;
     try {
 
       // The key length is only used when -l was given; otherwise the engine's default size
       // applies.
       if(keylenRSAOpt.isSet()){
         privateKey = cryptoEngine.generateRsaKeyPair(pubExponent, keyLength);
       }else {
         privateKey = cryptoEngine.generateRsaKeyPairDefault(pubExponent);
       }
       
       // The public key and the CRT parts are read back after generation; the P, Q, dP, dQ and PQ
       // getters take no arguments, so they return what cryptoEngine kept from the generate call
       // just made, which makes this order necessary.
       publicKey = cryptoEngine.getRsaPublicKey(privateKey, pubExponent, keyLength);
       byte[] p = cryptoEngine.getRsaPrivateKeyP();
       byte[] q = cryptoEngine.getRsaPrivateKeyQ();
       byte[] dp = cryptoEngine.getRsaPrivateKeyDP();
       byte[] dq = cryptoEngine.getRsaPrivateKeyDQ();
       byte[] pq = cryptoEngine.getRsaPrivateKeyPQ();
       
       
       outputMap.put("KEY_RSA_PublicKey", Util.byteArrayToHexString(publicKey));
       outputMap.put("KEY_RSA_PrivateKey", Util.byteArrayToHexString(privateKey));
       outputMap.put("KEY_RSA_PrivateKey_P", Util.byteArrayToHexString(p));
       outputMap.put("KEY_RSA_PrivateKey_Q", Util.byteArrayToHexString(q));
       outputMap.put("KEY_RSA_PrivateKey_dP", Util.byteArrayToHexString(dp));
       outputMap.put("KEY_RSA_PrivateKey_dQ", Util.byteArrayToHexString(dq));
       outputMap.put("KEY_RSA_PrivateKey_PQ", Util.byteArrayToHexString(pq));
       
       // Results go to scope 0 at the top level and to scope 2 while a script runs; the same rule
       // is repeated in every branch below.
       if(JCShell.scriptLevel==0){
         JCShell.setVariable(0 , "KEY_RSA_PublicKey" , Util.byteArrayToHexString(publicKey));
         JCShell.setVariable(0 , "KEY_RSA_PrivateKey" , Util.byteArrayToHexString(privateKey));
         JCShell.setVariable(0 , "KEY_RSA_PrivateKey_P" , Util.byteArrayToHexString(p));
         JCShell.setVariable(0 , "KEY_RSA_PrivateKey_Q" , Util.byteArrayToHexString(q));
         JCShell.setVariable(0 , "KEY_RSA_PrivateKey_dP" , Util.byteArrayToHexString(dp));
         JCShell.setVariable(0 , "KEY_RSA_PrivateKey_dQ" , Util.byteArrayToHexString(dq));
         JCShell.setVariable(0 , "KEY_RSA_PrivateKey_PQ" , Util.byteArrayToHexString(pq));
         
       }else {
         JCShell.setVariable(2 , "KEY_RSA_PublicKey" , Util.byteArrayToHexString(publicKey));
         JCShell.setVariable(2 , "KEY_RSA_PrivateKey" , Util.byteArrayToHexString(privateKey));
         JCShell.setVariable(2 , "KEY_RSA_PrivateKey_P" , Util.byteArrayToHexString(p));
         JCShell.setVariable(2 , "KEY_RSA_PrivateKey_Q" , Util.byteArrayToHexString(q));
         JCShell.setVariable(2 , "KEY_RSA_PrivateKey_dP" , Util.byteArrayToHexString(dp));
         JCShell.setVariable(2 , "KEY_RSA_PrivateKey_dQ" , Util.byteArrayToHexString(dq));
         JCShell.setVariable(2 , "KEY_RSA_PrivateKey_PQ" , Util.byteArrayToHexString(pq));
       }
       
     }
     catch (Exception nxpException) {
       // The error is reported but the method continues to the printout, which shows whatever
       // outputMap already holds.
       JCShell.error(nxpException.getMessage());
       } 
     
   }
   else if(ECC.equalsIgnoreCase(mode)){
     
     byte[] publicKeyX = null; 
     byte[] publicKeyY = null; 
     byte[] privateKey = null;
     // The ECC branch needs to know whether to generate a key pair or compute a shared secret
     // before it reads any keys.
     if(!eccOperationOpt.isSet()){
       JCShell.error("Please provide the ECC operation to be performed");
       return;
     }
 
     String operation = ((StringData)eccOperationOpt.getArgSpec()).getString();
     
     
     // The five global curve variables decide the curve: all five present means a custom curve,
     // any one missing means the engine's default.
     String ecc_globalParamP =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_P");
     String ecc_globalParamA =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_A");
     String ecc_globalParamB =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_B");
     String ecc_globalParamG =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_G");
     String ecc_globalParamN =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_N");
     
     // Unlike the SM2 check, this tests only for null, so a variable set to an empty string still
     // counts as present and is passed to initEccCurve.
     if (ecc_globalParamP == null || ecc_globalParamA == null || ecc_globalParamB == null
                         || ecc_globalParamG == null || ecc_globalParamN == null){
             
         /* If the global parameters are null, the crypto should be reset to default */
         cryptoEngine.resetEccCrypto();
     }else{
         
         cryptoEngine.initEccCurve(ecc_globalParamP, ecc_globalParamA, ecc_globalParamB, ecc_globalParamG,ecc_globalParamN);          
     } 
 
     
 
     // Exact, case-sensitive match against "keypairgen"; the generated X, Y and private key are
     // then read from cryptoEngine by argument-less getters.
     if(operation.equals(KEYPAIR_GEN_OPERATION)){
         try {
             cryptoEngine.generateEccEphemeralKeyPair();          
             publicKeyX = cryptoEngine.getEccPublicKeyX();
             publicKeyY = cryptoEngine.getEccPublicKeyY();
             privateKey = cryptoEngine.getEccPrivateKey();
     
             outputMap.put("KEY_ECC_PublicKeyX", Util.byteArrayToHexString(publicKeyX));
             outputMap.put("KEY_ECC_PublicKeyY", Util.byteArrayToHexString(publicKeyY));
             outputMap.put("KEY_ECC_PrivateKey", Util.byteArrayToHexString(privateKey));
             
             if(JCShell.scriptLevel==0){
               JCShell.setVariable(0, "KEY_ECC_PublicKeyX", Util.byteArrayToHexString(publicKeyX));
               JCShell.setVariable(0, "KEY_ECC_PublicKeyY", Util.byteArrayToHexString(publicKeyY));
               JCShell.setVariable(0, "KEY_ECC_PrivateKey", Util.byteArrayToHexString(privateKey));
             }else {
               JCShell.setVariable(2, "KEY_ECC_PublicKeyX", Util.byteArrayToHexString(publicKeyX));
               JCShell.setVariable(2, "KEY_ECC_PublicKeyY", Util.byteArrayToHexString(publicKeyY));
               JCShell.setVariable(2, "KEY_ECC_PrivateKey", Util.byteArrayToHexString(privateKey));
             }
               
         }
         catch (NXPCryptoException nxpException) {
             JCShell.error(nxpException.getMessage());
             return;
             } 
     }else if (operation.equals(CALC_SHARED_SECRET_OPERATION)) {
         // All three inputs must be given; otherwise the shared secret is not attempted.
         if(!ecDHPrivatekeyOpt.isSet() || (!ecDHPublickeyXOpt.isSet()) || (!ecDHPublickeyYOpt.isSet()) ){
             JCShell.error("Please provide the ECC private key and public key components to calculate the shared secret");
             return;
         }
         
         publicKeyX = ((JCApduData)ecDHPublickeyXOpt.getArgSpec()).getData();
         publicKeyY = ((JCApduData)ecDHPublickeyYOpt.getArgSpec()).getData();
         privateKey = ((JCApduData)ecDHPrivatekeyOpt.getArgSpec()).getData();
         // Uses the curve just set or reset above, so the same global variables must describe the
         // curve the keys belong to.
         byte[] sharedSecret = cryptoEngine.calcEccSharedSecret(publicKeyX, publicKeyY, privateKey);
         
         outputMap.put("ECC_SharedSecret", Util.byteArrayToHexString(sharedSecret));
         if(JCShell.scriptLevel==0){
           JCShell.setVariable(0, "ECC_SharedSecret", Util.byteArrayToHexString(sharedSecret));
         }else {
           JCShell.setVariable(2, "ECC_SharedSecret", Util.byteArrayToHexString(sharedSecret));            
         }
         
     } 
     
   }
   else if(SM2.equalsIgnoreCase(mode)){      
       
       // SM2 key generation: curve parameters come from global variables chosen by the same
       // any-one-non-empty rule as in encrypt, and setKey on cryptoEngine comes before the four
       // getters, which read the generated parts back.
       try
       {
         byte[] privateKey = null;
         byte[] publicKey = null;
         byte[] publicKeyX = null;
         byte[] publicKeyY = null;
         Sm2KeyParams paramsSm2 = null;
 
         String globalSm2ParamP = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_P");
         String globalSm2ParamA = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_A");
         String globalSm2ParamB = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_B");
         String globalSm2ParamN = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_N");
         String globalSm2ParamGx = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GX");
         String globalSm2ParamGy = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GY");
         if ((globalSm2ParamP != null && !globalSm2ParamP.equalsIgnoreCase(""))
             || (globalSm2ParamA != null && !globalSm2ParamA.equalsIgnoreCase(""))
             || (globalSm2ParamB != null && !globalSm2ParamB.equalsIgnoreCase(""))
             || (globalSm2ParamN != null && !globalSm2ParamN.equalsIgnoreCase(""))
             || (globalSm2ParamGx != null && !globalSm2ParamGx.equalsIgnoreCase(""))
             || (globalSm2ParamGy != null && !globalSm2ParamGy.equalsIgnoreCase(""))) {
           paramsSm2 = new Sm2KeyParams(globalSm2ParamP, globalSm2ParamA, globalSm2ParamB, globalSm2ParamN,
               globalSm2ParamGx, globalSm2ParamGy);
         } else {
           paramsSm2 = new Sm2KeyParams();
         }
 
         // Always true here, since both constructor branches above assign paramsSm2.
         if (paramsSm2 != null) {
           // Must run before the getters below; they read the key parts through the same paramsSm2
           // object.
           cryptoEngine.setKey(paramsSm2);
           privateKey = cryptoEngine.getKeyData(paramsSm2);
           publicKey = cryptoEngine.getKeyPart(paramsSm2);
           publicKeyX = cryptoEngine.getKeyCheck(paramsSm2);
           publicKeyY = cryptoEngine.getKeyValue(paramsSm2);
 
           outputMap.put("KEY_SM2_PrivateKey", Util.byteArrayToHexString(privateKey));
           outputMap.put("KEY_SM2_PublicKey", Util.byteArrayToHexString(publicKey));
           outputMap.put("KEY_SM2_PublicKeyX", Util.byteArrayToHexString(publicKeyX));
           outputMap.put("KEY_SM2_PublicKeyY", Util.byteArrayToHexString(publicKeyY));
 
           if (JCShell.scriptLevel == 0) {
             JCShell.setVariable(0, "KEY_SM2_PrivateKey", Util.byteArrayToHexString(privateKey));
             JCShell.setVariable(0, "KEY_SM2_PublicKey", Util.byteArrayToHexString(publicKey));
             JCShell.setVariable(0, "KEY_SM2_PublicKeyX", Util.byteArrayToHexString(publicKeyX));
             JCShell.setVariable(0, "KEY_SM2_PublicKeyY", Util.byteArrayToHexString(publicKeyY));
           } else {
             JCShell.setVariable(2, "KEY_SM2_PrivateKey", Util.byteArrayToHexString(privateKey));
             JCShell.setVariable(2, "KEY_SM2_PublicKey", Util.byteArrayToHexString(publicKey));
             JCShell.setVariable(2, "KEY_SM2_PublicKeyX", Util.byteArrayToHexString(publicKeyX));
             JCShell.setVariable(2, "KEY_SM2_PublicKeyY", Util.byteArrayToHexString(publicKeyY));
           }
         }
         
       } catch (Exception e) {
         JCShell.error(e.getMessage());
         return;
       }       
   }
   else if(CURVE25519.equalsIgnoreCase(mode)){      
       
       byte[] privateKey = null;
       byte[] publicKey = null;
       byte[] sharedSecret = null;
       // Like the ECC branch, Curve25519 requires --eccoperation before anything else.
       if(!eccOperationOpt.isSet()){
         JCShell.error("Please provide the ECC operation to be performed");
         return;
       }
 
       String operation = ((StringData)eccOperationOpt.getArgSpec()).getString();
       
     if(operation.equals(KEYPAIR_GEN_OPERATION)){
         try {
             
             // Returns private key at index 0 and public key at index 1; a null result is reported
             // as a generation failure.
             byte[][] keyPair = cryptoEngine.generateCurve25519KeyPair();
             if(null == keyPair) {
                 JCShell.error("Failed to generate key pair.");
                 return;
             }
             privateKey = keyPair[0];
             publicKey = keyPair[1];
           
             
             outputMap.put("ECDH_Curve25519_Private_Key", Util.byteArrayToHexString(privateKey));
             outputMap.put("ECDH_Curve25519_Public_Key", Util.byteArrayToHexString(publicKey));
             
             if(JCShell.scriptLevel==0) {
                 JCShell.setVariable(0, "ECDH_Curve25519_Private_Key", Util.byteArrayToHexString(privateKey));
                 JCShell.setVariable(0, "ECDH_Curve25519_Public_Key", Util.byteArrayToHexString(publicKey));
               }else {
                 JCShell.setVariable(2, "ECDH_Curve25519_Private_Key", Util.byteArrayToHexString(privateKey));
                 JCShell.setVariable(2, "ECDH_Curve25519_Public_Key", Util.byteArrayToHexString(publicKey));
               }
             
         }catch (NXPCryptoException nxpException) {
             JCShell.error(nxpException.getMessage());
             return;
             } 
       }
       else if (operation.equals(CALC_SHARED_SECRET_OPERATION)) {
         // Curve25519 takes the public key as one byte sequence via -k, not as -x and -y parts.
         if(!ecDHPrivatekeyOpt.isSet() || (!ecDHPublickeyOpt.isSet()) ){
             JCShell.error("Please provide the ECDH private key and public key to calculate the shared secret");
             return;
         }
         
         publicKey = ((JCApduData)ecDHPublickeyOpt.getArgSpec()).getData();
         privateKey = ((JCApduData)ecDHPrivatekeyOpt.getArgSpec()).getData();
         
         // Unlike key generation, this call sits outside a try block, so its exceptions leave
         // runKeygen.
         sharedSecret = cryptoEngine.calcCurve25519SharedSecret(publicKey, privateKey);
           
         outputMap.put("ECDH_Curve25519_SharedSecret", Util.byteArrayToHexString(sharedSecret));
         
         if(JCShell.scriptLevel==0) {
             JCShell.setVariable(0, "ECDH_Curve25519_SharedSecret", Util.byteArrayToHexString(sharedSecret));
             }else {
               JCShell.setVariable(2, "ECDH_Curve25519_SharedSecret", Util.byteArrayToHexString(sharedSecret));
             }
         
       }    
   }
   else{
       // Reached for a null mode as well as for any unrecognised one.
       JCShell.error("Unsupported algorithm mode for keygen command."); 
           return;
   }
   // Printing happens only if a branch produced results and either debug is on or --print was
   // given; HashMap order decides the order of the printed lines.
   if(!outputMap.isEmpty()) {
       if((JCShell.debug || printKeyOpt.isSet())) {
           for( Map.Entry<String, String> entry : outputMap.entrySet()){
               String key = entry.getKey();
               String value = entry.getValue();
               JCShell.println("[" + key + "]" + ARROW_IN + value);
           }
       }
   }
 }
 
 /**
  * Signs or verifies with ECDSA, RSA, SM2 or EDDSA, or generates and verifies SM4 MACs, picked by
  * a case-sensitive prefix of --mode and the exact --operation. Results go to shell variables,
  * scope 0 at script level 0 and scope 2 otherwise, and outputMap is printed when debug or --print
  * is on.
  */
 private void runSign(int ins , String cmdName , String[] args) {
   if(!execute(ins, cmdName, args, signSpec)){
     return;
   }
   
   String mode = null;
   String operation="";
   
   // Without --mode the mode stays null and the dispatch below is skipped entirely.
   if(signciphOpt.isSet()){
     mode = ((StringData)signciphOpt.getArgSpec()).getString();        
   }        
   
   if(operationOpt.isSet()){
     operation = ((StringData)operationOpt.getArgSpec()).getString();
 
     // startsWith lets only texts beginning with one of the four names through; the branches below
     // then compare with equals.
     if(!(operation.startsWith(GENSIGN) || operation.startsWith(VERIFYSIGN) || operation.startsWith(GENMAC) || operation.startsWith(VERIFYMAC))){
       JCShell.error("Invalid operation");
       return;
     }        
   }
   else{ 
     JCShell.error("Please provide the operation to be performed");
     return;
     }
   HashMap<String , String> outputMap = new HashMap<String,String>();
   
   // With a null mode, outputMap stays empty and the command ends silently after the checks above.
   if(mode != null){
     if(mode.startsWith(ECDSA)){
         
         // The ECDSA curve is chosen from the five global variables on every call, as in
         // runKeygen, so cryptoEngine never keeps a curve from an earlier command.
         String globalParamP =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_P");
         String globalParamA =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_A");
         String globalParamB =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_B");
         String globalParamG =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_G");
         String globalParamN =  (String) JCShell.getVariable(0, "ECC_CURVEPARAM_N");
         
         // Only null counts as absent; all five must be non-null for initEccCurve to be used.
         if (globalParamP == null || globalParamA == null || globalParamB == null
                             || globalParamG == null || globalParamN == null){
                 
             /* If the global parameters are null, the crypto should be reset to default */
             cryptoEngine.resetEccCrypto();
         }else{
             
             cryptoEngine.initEccCurve(globalParamP, globalParamA, globalParamB, globalParamG,globalParamN);          
         } 
       
       // For ECDSA, any operation other than exactly genSign falls through to the verify branch
       // below.
       if(operation.equals(GENSIGN)){
           if(!(messageOpt.isSet()) || (!privatekeyOpt.isSet())){
               JCShell.error("Please provide the required inputs: input message and private key parameters");
               return;
           }
           
           byte[] privateKeyD = ((JCApduData)privatekeyOpt.getArgSpec()).getData();
           byte[] message  = ((JCApduData)messageOpt.getArgSpec()).getData();
           byte[] signatureRS = null;
           
           try {
             String hashAlgorithm = null;
             // With --hash the message is hashed with the named algorithm via eccSignWithHash;
             // without it eccSign is used.
             if(hashAlgoOpt.isSet()) {
                 hashAlgorithm = ((StringData)hashAlgoOpt.getArgSpec()).getString();
                 signatureRS = cryptoEngine.eccSignWithHash(privateKeyD, message, hashAlgorithm);
             }else {
                 signatureRS = cryptoEngine.eccSign(privateKeyD, message);
             }
             
             // The engine returns r followed by s, each getCurveSize() bytes; e.g. a size of 32
             // gives a 64-byte array split into bytes 0 to 31 and 32 to 63.
             byte[] r = new byte[cryptoEngine.getCurveSize()];
             byte[] s = new byte[cryptoEngine.getCurveSize()];
             
             System.arraycopy(signatureRS, 0, r, 0, cryptoEngine.getCurveSize());
             System.arraycopy(signatureRS, cryptoEngine.getCurveSize(), s, 0, cryptoEngine.getCurveSize());
             
             
             if(JCShell.scriptLevel==0) {
               JCShell.setVariable(0, "SIGNATURE_ECDSA_R", Util.byteArrayToHexString(r));
               JCShell.setVariable(0, "SIGNATURE_ECDSA_S", Util.byteArrayToHexString(s));
             }else {
               JCShell.setVariable(2, "SIGNATURE_ECDSA_R", Util.byteArrayToHexString(r));
               JCShell.setVariable(2, "SIGNATURE_ECDSA_S", Util.byteArrayToHexString(s));
             }
             outputMap.put("SIGNATURE_ECDSA_R", Util.byteArrayToHexString(r));
             outputMap.put("SIGNATURE_ECDSA_S", Util.byteArrayToHexString(s));
           }
           catch (Exception nxpException) {
               JCShell.error(nxpException.getMessage());
               return;
               } 
           
       }
       else {
           
           // Verification needs all five inputs; the private key is not used here.
           if(!(messageOpt.isSet()) || (!publickeyXOpt.isSet()) || (!publickeyYOpt.isSet()) || (!signatureROpt.isSet()) || (!signatureSOpt.isSet())) {
               JCShell.error("Please provide the required inputs: input message,public key parameters and signature to be verified.");
               return;
           }        
           
           byte[] publicKeyX = ((JCApduData)publickeyXOpt.getArgSpec()).getData();
           byte[] publicKeyY = ((JCApduData)publickeyYOpt.getArgSpec()).getData();
           byte[] message  = ((JCApduData)messageOpt.getArgSpec()).getData();
           byte[] r = ((JCApduData)signatureROpt.getArgSpec()).getData();
           byte[] s  = ((JCApduData)signatureSOpt.getArgSpec()).getData();
           
           boolean isValid = false;
 
               
           // The WithHash variant is chosen by --hash in the same way as for signing.
           try {
             if(hashAlgoOpt.isSet()){
               String hashAlgorithm = ((StringData)hashAlgoOpt.getArgSpec()).getString();
               isValid = cryptoEngine.eccVerifyWithHash(publicKeyX, publicKeyY , r , s,message, hashAlgorithm);                      
             }else{
               isValid = cryptoEngine.eccVerify(publicKeyX, publicKeyY , r , s,message);
             }
           }
           catch (NXPCryptoException nxpException) {
             // The error is reported without returning, so isValid stays false and VERIFY_SIGN is
             // still set to FALSE below.
             JCShell.error(nxpException.getMessage());
           }
           
           // The result is stored as the text TRUE or FALSE, not as a boolean.
           String verifySign  = null;
           
           if(isValid)
               verifySign = "TRUE";
           else
               verifySign = "FALSE";
           
           if(JCShell.scriptLevel==0) {
             JCShell.setVariable(0, "VERIFY_SIGN" , verifySign);
           }else {
             JCShell.setVariable(2, "VERIFY_SIGN" , verifySign);
           }
           
           
           outputMap.put("VERIFY_SIGN" , verifySign);
       }
     }
     else if(mode.startsWith(RSA)){
       // For RSA, genSign signs and every other accepted operation verifies.
       if(operation.equals(GENSIGN)){
         
         byte[] publicExponent = null;
         byte[] privateExponent = null;
         byte[] modules = null;
         byte[] input = null;
         byte[] p = null;
         byte[] q = null;
         byte[] dp = null;
         byte[] dq = null; 
         byte[] coeff = null;
         byte[] signature = null;
         //RSA private key parameters can be given in either of the following 2 representations: 
         //   1.private Key d and modulus
         //   2.crt params = modulus, public Exponent, private Exponent, p , q , dp , dq , pq     
         
         if(crtOpt.isSet()){
           // The CRT path needs the message, modulus, public and private exponents, P, Q, dP, dQ
           // and the coefficient; any one missing stops the command.
           if(!(messageOpt.isSet()) || (!privatekeyModRsaOpt.isSet()) || (!publickeyExpRsaOpt.isSet()) || (!privatekeyExpRsaOpt.isSet())
               || (!rsaCrtPrimePOpt.isSet())|| (!rsaCrtPrimeQOpt.isSet()) || (!rsaCrtPrimeExpPOpt.isSet())|| (!rsaCrtPrimeExpQOpt.isSet())|| (!rsaCrtCoeffOpt.isSet())) {
             JCShell.error("Please provide the required RSA private key CRT inputs: input message, public exponent, private exponent, prime factors P and Q, prime exponents dP and dQ, CRT coefficient qInv");
             return;
           }
           
           publicExponent = ((JCApduData)publickeyExpRsaOpt.getArgSpec()).getData();
           privateExponent = ((JCApduData)privatekeyExpRsaOpt.getArgSpec()).getData();
           modules = ((JCApduData)privatekeyModRsaOpt.getArgSpec()).getData();
           p = ((JCApduData)rsaCrtPrimePOpt.getArgSpec()).getData();
           q = ((JCApduData)rsaCrtPrimeQOpt.getArgSpec()).getData();
           dp = ((JCApduData)rsaCrtPrimeExpPOpt.getArgSpec()).getData();
           dq = ((JCApduData)rsaCrtPrimeExpQOpt.getArgSpec()).getData(); 
           coeff = ((JCApduData)rsaCrtCoeffOpt.getArgSpec()).getData();
           input  = ((JCApduData)messageOpt.getArgSpec()).getData(); 
           
           String hashAlgorithm = null;
           if(hashAlgoOpt.isSet())
             hashAlgorithm = ((StringData)hashAlgoOpt.getArgSpec()).getString();
           
           try {
             // Passes all nine key parts and a possibly null hash algorithm; a library exception
             // ends the command before any variable is set.
             signature = cryptoEngine.getRsaSignatureCrt(input, modules, publicExponent, privateExponent, p, q, dp, dq, coeff, hashAlgorithm);              
           } catch (NXPCryptoException nxpException) {
             JCShell.error(nxpException.getMessage());
             return;
             }
           
           if(JCShell.scriptLevel==0) {
             JCShell.setVariable(0, "SIGNATURE_RSA", Util.byteArrayToHexString(signature));
             }else {
               JCShell.setVariable(2, "SIGNATURE_RSA", Util.byteArrayToHexString(signature));
             }
           
           outputMap.put("SIGNATURE_RSA", Util.byteArrayToHexString(signature));
         }
         else{            
           // The plain path needs only the message, modulus and private exponent.
           if(!(messageOpt.isSet()) || (!privatekeyModRsaOpt.isSet()) || (!privatekeyExpRsaOpt.isSet())) {
             JCShell.error("Please provide the required inputs: input message and RSA private key parameters, modulus and exponent");
             return;
           }
           
           modules = ((JCApduData)privatekeyModRsaOpt.getArgSpec()).getData();
           privateExponent = ((JCApduData)privatekeyExpRsaOpt.getArgSpec()).getData();
           input = ((JCApduData)messageOpt.getArgSpec()).getData();
           signature = null;            
           
           String hashAlgorithm = null;
           if(hashAlgoOpt.isSet()) 
             hashAlgorithm = ((StringData)hashAlgoOpt.getArgSpec()).getString();
           
           try {
             // Same result handling as the CRT path: SIGNATURE_RSA is set and added to outputMap.
             signature = cryptoEngine.getRsaSignature(input, modules, privateExponent, hashAlgorithm);
           
           } catch (NXPCryptoException nxpException) {
             JCShell.error(nxpException.getMessage());
             return;
             }
           
           if(JCShell.scriptLevel==0) {
             JCShell.setVariable(0, "SIGNATURE_RSA", Util.byteArrayToHexString(signature));
             }else{
               JCShell.setVariable(2, "SIGNATURE_RSA", Util.byteArrayToHexString(signature));
             }
           
           outputMap.put("SIGNATURE_RSA", Util.byteArrayToHexString(signature));
         }
           
       }else{
         // Verification takes the public modulus, public exponent, message and signature.
         if(!(messageOpt.isSet()) || (!publickeyModRsaOpt.isSet()) || (!publickeyExpRsaOpt.isSet()) || (!signatureRsaOpt.isSet())) {
           JCShell.error("Please provide the required inputs: input message,public key parameters(modulus and exponent) and signature to be verified.");
           return;
         }        
         
         byte[] modules = ((JCApduData)publickeyModRsaOpt.getArgSpec()).getData();
         byte[] exponent = ((JCApduData)publickeyExpRsaOpt.getArgSpec()).getData();
         byte[] input  = ((JCApduData)messageOpt.getArgSpec()).getData();
         byte[] signature = ((JCApduData)signatureRsaOpt.getArgSpec()).getData();
         
         boolean isValid = false;
         String hashAlgorithm = null;
         
         if(hashAlgoOpt.isSet())
           hashAlgorithm = ((StringData)hashAlgoOpt.getArgSpec()).getString();
         
         // The hash algorithm may be null here, as for signing.
         isValid = cryptoEngine.rsaVerify(input, signature, modules, exponent, hashAlgorithm);
         String verifySign  = null;
         
         if(isValid)
             verifySign = "TRUE";
         else
             verifySign = "FALSE";
       
         if(JCShell.scriptLevel==0) {
           JCShell.setVariable(0, "VERIFY_SIGN" , verifySign);
         }else{
           JCShell.setVariable(2, "VERIFY_SIGN" , verifySign);
         }
       
         outputMap.put("VERIFY_SIGN" , verifySign);
       }    
     }
     else if(mode.startsWith(SM2)) {
       // SM2 signing and verification share one curve setup; any exception in the branch is
       // reported and ends the command.
       try
       {
         Sm2KeyParams paramsSm2 = null;
 
         String globalSm2ParamP = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_P");
         String globalSm2ParamA = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_A");
         String globalSm2ParamB = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_B");
         String globalSm2ParamN = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_N");
         String globalSm2ParamGx = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GX");
         String globalSm2ParamGy = (String) JCShell.getVariable(0, "SM2_CURVEPARAM_GY");
         String globalSm2UserId = (String) JCShell.getVariable(0, "SM2_USER_ID");
         // Any one non-empty curve variable selects the six-argument constructor, as in
         // runEncrypt.
         if ((globalSm2ParamP != null && !globalSm2ParamP.equalsIgnoreCase(""))
             || (globalSm2ParamA != null && !globalSm2ParamA.equalsIgnoreCase(""))
             || (globalSm2ParamB != null && !globalSm2ParamB.equalsIgnoreCase(""))
             || (globalSm2ParamN != null && !globalSm2ParamN.equalsIgnoreCase(""))
             || (globalSm2ParamGx != null && !globalSm2ParamGx.equalsIgnoreCase(""))
             || (globalSm2ParamGy != null && !globalSm2ParamGy.equalsIgnoreCase(""))) {
           paramsSm2 = new Sm2KeyParams(globalSm2ParamP, globalSm2ParamA, globalSm2ParamB, globalSm2ParamN,
               globalSm2ParamGx, globalSm2ParamGy);
         } else {
           paramsSm2 = new Sm2KeyParams();
         }
         
         if(paramsSm2!=null) {
         
           // SM2_USER_ID, when set, is passed on as the bytes of its string in the platform's
           // default charset.
           if(globalSm2UserId!=null) {
             paramsSm2.setUserId(globalSm2UserId.getBytes());
           }
           // Only exact genSign and verifySign are handled; genMac or verifyMac with an SM2 mode
           // does nothing.
           if(operation.equals(GENSIGN)) {
             if(!(messageOpt.isSet()) || (!privatekeySM2Opt.isSet())){
               JCShell.error("Please provide the required inputs: input message and private key parameters");
               return;
             }
             
             byte[] privateKeyD = ((JCApduData)privatekeySM2Opt.getArgSpec()).getData();
             byte[] message  = ((JCApduData)messageOpt.getArgSpec()).getData();
             
             try {
               
               // Encoding to Base64 and decoding again gives back the bytes of privateKeyD, so
               // computeWithKey receives the key as given.
               String privatekeyEnc = new String(Base64.encode(privateKeyD));
               byte[] signature = cryptoEngine.computeWithKey(paramsSm2, Base64.decode(privatekeyEnc.getBytes()), message);
               
               // The SM2 signature is a DER SEQUENCE of r and s; each is shown as 32 bytes.
               ASN1Sequence rs = ASN1Sequence.getInstance(signature);
               // Each integer is written as exactly 32 unsigned bytes, so a value whose DER form
               // carries a leading 00 sign byte or is shorter than 32 bytes still yields 32 bytes,
               // left-padded with zeros when short.
               byte[] r = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue());
               byte[] s = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
               
               
               if(JCShell.scriptLevel==0) {
                 // The whole DER signature and its r and s parts are stored as three variables.
                 JCShell.setVariable(0, "SIGNATURE_SM2", Util.byteArrayToHexString(signature));
                 JCShell.setVariable(0, "SIGNATURE_SM2_R", Util.byteArrayToHexString(r));
                 JCShell.setVariable(0, "SIGNATURE_SM2_S", Util.byteArrayToHexString(s));
               }else {
                 JCShell.setVariable(2, "SIGNATURE_SM2", Util.byteArrayToHexString(signature));                
                 JCShell.setVariable(2, "SIGNATURE_SM2_R", Util.byteArrayToHexString(r));
                 JCShell.setVariable(2, "SIGNATURE_SM2_S", Util.byteArrayToHexString(s));
               }
               outputMap.put("SIGNATURE_SM2", Util.byteArrayToHexString(signature));
               outputMap.put("SIGNATURE_SM2_R", Util.byteArrayToHexString(r));
               outputMap.put("SIGNATURE_SM2_S", Util.byteArrayToHexString(s));
             }
             catch (Exception nxpException) {
               JCShell.error(nxpException.getMessage());
               return;
               } 
             
           }
           else if(operation.equals(VERIFYSIGN)) {
             // Verification needs the public key, the message and the DER signature.
             if(!(publickeySM2Opt.isSet()) || (!messageOpt.isSet()) || (!signatureSM2Opt.isSet())) {
               JCShell.error("Please provide the required inputs: input message,public key parameters and signature to be verified.");
               return;
             }
             
             byte[] publicKey = ((JCApduData)publickeySM2Opt.getArgSpec()).getData();
             String publickeyEnc = new String(Base64.encode(publicKey));
             byte[] message  = ((JCApduData)messageOpt.getArgSpec()).getData();
             byte[] signature = ((JCApduData)signatureSM2Opt.getArgSpec()).getData();
             
             boolean isValid = false;            
             
             // The public key also goes through a Base64 round trip, so verifyWithKey receives the
             // original bytes.
             isValid = cryptoEngine.verifyWithKey(paramsSm2, Base64.decode(publickeyEnc.getBytes()), message, signature);
             
             String verifySign  = null;
             if(isValid)
                 verifySign = "TRUE";
             else
                 verifySign = "FALSE";
             if(JCShell.scriptLevel==0) {
               JCShell.setVariable(0, "VERIFY_SIGN" , verifySign);
             }else {
               JCShell.setVariable(2, "VERIFY_SIGN" , verifySign);
             }
             outputMap.put("VERIFY_SIGN" , verifySign);
           }
         }
       } catch (Exception e) {
         JCShell.error(e.getMessage());
         return;
       }
     }
     else if(mode.startsWith(EDDSA)) {
     try
     {
         // The message is required for both EDDSA operations, so it is checked before the
         // operation is looked at.
         if(!messageOpt.isSet()){
           JCShell.error("Please provide the required inputs :: input message");
           return;
         }
         byte[] input  = ((JCApduData)messageOpt.getArgSpec()).getData();
         if(operation.equals(GENSIGN)) {
             if(!(privatekeyEDDSAOpt.isSet())){
               JCShell.error("Please provide the required inputs: private key seed");
               return;
             }            
             byte[] privateKey = ((JCApduData)privatekeyEDDSAOpt.getArgSpec()).getData();
             // The private key is passed as given and the result stored as SIGNATURE_EDDSA.
             byte[] signature = cryptoEngine.ed25519Sign(privateKey, input);
             
             if(JCShell.scriptLevel==0) {
               JCShell.setVariable(0, "SIGNATURE_EDDSA", Util.byteArrayToHexString(signature));
             }else {
               JCShell.setVariable(2, "SIGNATURE_EDDSA", Util.byteArrayToHexString(signature));
             }
             outputMap.put("SIGNATURE_EDDSA", Util.byteArrayToHexString(signature));
         }           
         else if(operation.equals(VERIFYSIGN)){
         
             if(!(publickeyEDDSAOpt.isSet()) || (!signEDDSAOpt.isSet())) {
               JCShell.error("Please provide the required inputs: public key parameters and sign to be verified.");
               return;
             }
         
             byte[] publicKey = ((JCApduData)publickeyEDDSAOpt.getArgSpec()).getData();
             byte[] sign = ((JCApduData)signEDDSAOpt.getArgSpec()).getData();
             
             // The result is stored as TRUE or FALSE in VERIFY_SIGN, the same variable the other
             // modes use.
             boolean isvalid = cryptoEngine.ed25519Verify(publicKey, input, sign);
             String verifySign  = null;
             if(isvalid)
                 verifySign = "TRUE";
             else
                 verifySign = "FALSE";
             if(JCShell.scriptLevel==0) {
               JCShell.setVariable(0, "VERIFY_SIGN", verifySign);
             }else {
               JCShell.setVariable(2, "VERIFY_SIGN", verifySign);
             }
             outputMap.put("VERIFY_SIGN" , verifySign);
         }
     }catch(NXPCryptoException nxpException) {
       JCShell.error(nxpException.getMessage());
       return;
     }
       
     }
     else if(mode.startsWith(SM4)){
     try
     {
         // Type, key and input are all required for both SM4 operations, so they are checked once
         // here.
         if(!(SM4Type.isSet()) || (!SM4Key.isSet()) || (!SM4Input.isSet())) {
           JCShell.error("Please provide the required inputs: Type of SM4 Mac, key and data for SM4 mac generation and verification");
           return;
         }
         if(operation.equals(GENMAC)){
             String type = ((StringData)SM4Type.getArgSpec()).getString();
             byte[] key = ((JCApduData)SM4Key.getArgSpec()).getData();
             String input = ((StringData)SM4Input.getArgSpec()).getString();
             
             // The input string is converted with Util.toByteArray and the type string selects the
             // MAC variant in the engine.
             byte[] mac = cryptoEngine.signWithAlgorithm(Util.toByteArray(input), key, type);
             
             if(JCShell.scriptLevel==0) {
               JCShell.setVariable(0, "SM4_MAC", Util.byteArrayToHexString(mac));
             }else {
               JCShell.setVariable(2, "SM4_MAC", Util.byteArrayToHexString(mac));
             }
             outputMap.put("SM4_MAC", Util.byteArrayToHexString(mac));
         }  
         else if(operation.equals(VERIFYMAC)){
             String type = ((StringData)SM4Type.getArgSpec()).getString();
             byte[] key = ((JCApduData)SM4Key.getArgSpec()).getData();
             String input = ((StringData)SM4Input.getArgSpec()).getString();
             
             // For verification the input carries message and MAC together, and the engine splits
             // them according to the type.
             boolean isvalid = cryptoEngine.verifyWithAlgorithm(Util.toByteArray(input) , key, type);
             String verifySign  = null;
             if(isvalid)
                 verifySign = "TRUE";
             else
                 verifySign = "FALSE";
             if(JCShell.scriptLevel==0) {
               JCShell.setVariable(0, "VERIFY_SM4_MAC", verifySign);
             }else {
               JCShell.setVariable(2, "VERIFY_SM4_MAC", verifySign);
             }
             outputMap.put("VERIFY_SM4_MAC" , verifySign);
         }
     }catch(NXPCryptoException nxpException) {
       JCShell.error(nxpException.getMessage());
       return;
     }
 
     }
     else{
       // Reached for any mode text starting with none of the five prefixes.
       JCShell.error("Unsupported mode for sign command"); 
           return;
     }
   }
   // Prints only when some branch stored results and debug or --print is on; HashMap order decides
   // the line order.
   if(!outputMap.isEmpty()){
     if((JCShell.debug || signprintKeyOpt.isSet())) {
         for( Map.Entry<String, String> entry : outputMap.entrySet()){
             String key = entry.getKey();
             String value = entry.getValue();
             JCShell.println("[" + key + "]" + ARROW_IN + value);      
         }
     }
   }
 }
 
 /**
  * Validates the mandatory gen-cert options, throwing a JCException with code -3 that names the
  * first missing one, then has cryptoEngine create the certificate file and stores the curve and
  * key pair it returns in shell variables keyed by the certificate type.
  */
 private void runGenCert(int ins, String cmdName, String[] args) {
   if (!execute(ins, cmdName, args, genCertSpec)) {
     return;
   }
   
   // Empty if-branches mean "present"; only the else throws, and the checks run in this order, so
   // the first missing option is the one named.
   if(certTypeOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(certTypeOpt));
   }
   
   // A serial that is not a valid long only triggers a warning; serialNo.getString() is still
   // passed unchanged to the engine.
   if(serialNoOpt.isSet()) {
     try {
       Long.parseLong(serialNo.getString());
     } catch (NumberFormatException nfe) {
       JCShell.println("Warning: Invalid serial number provided, using random generated serial.");
     }
   }
   if(signAlgorithmOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(signAlgorithmOpt));
   }
   
   if(issuerCnOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(issuerCnOpt));
   }
   
   if(issuerCNOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(issuerCNOpt));
   }
   
   if(issuerONOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(issuerONOpt));
   }
   
   if(issuerOUNOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(issuerOUNOpt));
   }
   
   if(subjectONOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(subjectONOpt));
   }
   
   if(startDateOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(startDateOpt));
   }
   
   if(endDateOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(endDateOpt));
   }
   if(issuerCurveOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(issuerCurveOpt));
   }
   
   // The issuer keys are optional as a pair, but giving either one makes both mandatory.
   if(issuerPrivateKeyOpt.isSet() || issuerPublicKeyOpt.isSet()) {
     if(issuerPrivateKeyOpt.isSet()) {
     }else {
       throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(issuerPrivateKeyOpt));
     }
     if(issuerPublicKeyOpt.isSet()) {
     }else {
       throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(issuerPublicKeyOpt));
     }
   }
   if(fileNameOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(fileNameOpt));
   }
   if(filePathOpt.isSet()) {
   }else {
     throw new JCException(-3, null, "Missing mandatory argument: " + formatOptionUsage(filePathOpt));
   }
   
   // Optional values are passed as null or as the issuer curve when their option is absent; the
   // extension flags are passed as isSet results and the extension values as read from their
   // StringData.
   KeyPair keypair = cryptoEngine.generateSelfSignedCertificate(certType.getString(),serialNo.getString(),signAlgorithm.getString(),issuerCN.getString(),issuerON.getString(),issuerOUN.getString(),issuerCn.getString(),startDate.getString(),endDate.getString(),subjectCN.getString(),subjectON.getString(),subjectOUN.getString(),subjectCn.getString(),subjectSerialNoOpt.isSet()?subjectSerialNo.getString():null,issuerCurve.getString(),issuerPrivateKeyOpt.isSet()?issuerPrivateKey.getData():null,issuerPublicKeyOpt.isSet()?issuerPublicKey.getData():null,subjectCurveOpt.isSet()?subjectCurve.getString():issuerCurve.getString(),addExtAuthorityKeyIdOpt.isSet(),addExtSubjectKeyIdOpt.isSet(),addExtKeyUsageOpt.isSet(),keyUsageValue.getString(),addExtCertPoliciesOpt.isSet(),isExtCertPoliciesCriticalOpt.isSet(),extSubjectAltNameValueAsBinaryCode.getString(),addExtBasicConstraintsOpt.isSet(),pathLenValueOpt.isSet(),pathLenValue.getLong(),addExtExtendedKeyUsageOpt.isSet(),extCRLDPBinaryCode.getString(),extNameConstraintsValueAsBinaryCode.getString(),fileName.getString(),filePath.getString());
 
   // Records the curve actually used, the subject curve if given or else the issuer curve, e.g.
   // "CERT.DPauth.CURVE"; the one-argument setVariable is used here, not the scoped form.
   JCShell.setVariable("CERT."+certType.getString()+".CURVE", subjectCurveOpt.isSet()?subjectCurve.getString():issuerCurve.getString());
   // The returned key pair's private key is stored as hex under SK.<type>.ECDSA and its public key
   // under PK.<type>.ECDSA.
   JCShell.setVariable("SK."+certType.getString()+".ECDSA", Util.byteArrayToHexString(ECCCrypto.getPrivateKeyAsByteSequence(keypair)));
   JCShell.setVariable("PK."+certType.getString()+".ECDSA", Util.byteArrayToHexString(ECCCrypto.getPublicKeyAsByteSequence(keypair)));
   // The location is the path and file name joined with the platform's separator.
   JCShell.println("Certificate genearted successfully.\ncertificate location : "+filePath.getString()+File.separator+fileName.getString());
 }
 /**
  * Builds the usage text shown in gen-cert's missing-argument errors: "-c|--cert-type " followed
  * by the argument's mnemonic for an option with short name 'c', and no "-x|" part at all for
  * options whose short name is '\000'.
  */
 private String formatOptionUsage(Option option) {
   StringBuilder sbuf = new StringBuilder();
   // A zero short name means the option has only a long form.
   if (option.getShortName() != 0) {
     sbuf.append("-");
     sbuf.append(option.getShortName());
     sbuf.append("|");
   }
   sbuf.append(option.getLongName());
   sbuf.append(" ");
   // Every option passed here by runGenCert has an argument spec, so getArgSpec() is not null on
   // these calls.
   sbuf.append(option.getArgSpec().getMnemo());
   return sbuf.toString();
 }
 
 /**
  * Checks a result's hex text against the trailing patterns, combining them left to right with no
  * precedence. E.g. patterns "9000", "|", "6A82" and result bytes 6A 82: the first sets isOk to
  * false, "|" selects OR, the third matches, so isOk becomes true. A mismatch is reported as an
  * error and false returned.
  */
 public static boolean checkExpectedResult(ArgList rspArgs, StringData pattern, byte[] actualdata)
 {
   // The actual result is converted to hex once; a null text is replaced by an empty string before
   // matching.
   String act = Util.byteArrayToHexString(actualdata);
   String patternToDisplay = "";
   // The operator starts as OR and stays in force until the next "&" or "|" argument changes it.
   char ch = '|';
   boolean isOk = false;
   int nArgs = rspArgs.numberOfArgs();
   for (int i = 0; i < nArgs; i++) {
     // Loads the i-th pattern into the shared StringData, so the pattern text is read back through
     // it.
     rspArgs.getNthArg(i, pattern);
     String regexp = pattern.getString();
     

     // Patterns and operators are appended without separators, so the example above is shown as
     // "9000|6A82".
     patternToDisplay = patternToDisplay + regexp;
     // An operator argument only switches ch and is not matched itself.
     if (regexp.equals("&")) { ch = '&'; continue; }
     if (regexp.equals("|")) {
       ch = '|';
       
       
       continue;
     }
     
     // A leading "!" inverts that one pattern's match, e.g. "!6A82" against a 9000 result counts
     // as fine.
     boolean isNegated = regexp.startsWith("!");
     if (isNegated)
       regexp = regexp.substring(1);
     try
     {
       // Patterns written in data syntax are turned into plain hex first, e.g. "90 00" becomes
       // "9000"; if parsing throws, the text after any "!" is kept unchanged.
       regexp = Util.byteArrayToHexString(JCApduData.parseData(regexp));
        if(regexp==null) regexp="";
     } catch (Exception e) {}
     RegExp re;
     try
     {
       // An invalid expression stops the check at once and returns the value combined so far.
       re = new RegExp(regexp.toUpperCase());
     } catch (RuntimeException ex) {
       JCShell.error("Bad regular expression: " + ex.getMessage());
       return isOk;
     }
     if (act == null) act = "";
     // XOR applies the negation: a match with "!" gives false, a non-match with "!" gives true.
     boolean isfine = isNegated ^ re.match(act);
     // The first argument index seeds isOk directly, so the initial false never takes part in an
     // OR or AND.
     if (i == 0) {
       isOk = isfine;
     } else {
       if (ch == '|') {
         isOk |= isfine;
       } else {
         isOk &= isfine;
       }
     }
     
   }
   
   // The error shows all patterns and operators as given next to the calculated hex.
   if (!isOk) {
     JCShell.error("Result did not match expected value!\n  expected:   " + patternToDisplay + "\n" + "  calculated: " + act);
   }
   
   return isOk;
 }
 
 /**
  * Wraps any applet that is not already an OPCrypto in a new OPCrypto before passing it to the
  * parent, so the (OPCrypto) casts on getApplet() in the encrypt, decrypt and mac methods find
  * that type when the parent keeps the applet it is given.
  */
 public void setApplet(JCApplet applet)
 {
   // An applet that already is an OPCrypto is passed on as is, without a second wrapper.
   if (!(applet instanceof OPCrypto))
   {
     applet = new OPCrypto(applet);
   }
   super.setApplet(applet);
 }
}
