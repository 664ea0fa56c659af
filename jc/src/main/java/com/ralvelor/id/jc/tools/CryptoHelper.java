/*
 * Turns names of hash, padding and MAC algorithms into small integer ids, then sends byte-array
 * hashing, padding, MAC, cipher, signature and key-agreement calls to per-instance helper objects
 * or to Bouncy Castle engines. Each public method that takes a name resolves it with
 * getHashAlgorithmId, getPaddingId or getMacId and passes the id to a ById method. padDataById and
 * unpadDataById are shared by the DES MAC, DES cipher and SM4 cipher paths. The ECC helper is
 * replaceable state: initEccCurve and resetEccCrypto swap it, so key generation, the key getters
 * and signing must run against the same instance. The Ed25519 and Curve25519 helpers are static,
 * so every CryptoHelper shares them.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.certificate.X509CertificateUtil;
import com.ralvelor.crypto.AESCrypto;
import com.ralvelor.crypto.DesCrypto;
import com.ralvelor.crypto.ECCCrypto;
import com.ralvelor.crypto.EcDHCurve25519;
import com.ralvelor.crypto.EcDSAEd25519;
import com.ralvelor.crypto.RSACrypto;
import com.ralvelor.crypto.util.ECCurveParameters;
import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.JCException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Each instance creates its own DES, RSA, ECC, AES, Sm2Signer and Sm4Mac helper objects as
 * instance fields, while the two 25519 helpers are class-wide.
 */
public class CryptoHelper extends OPAppletPluginApi {
    /**
     * Zero-length array used as the initial result by digestById and both cipher dispatchers, and
     * by computeDesMac as the last block when the CBC output is shorter than 8 bytes.
     */
    protected final byte[] emptyBytes = new byte[0];
   

    /**
     * Eight zero bytes, one DES block, used as the IV by encryptById and decryptById on the DES
     * path whenever the caller passes a null IV.
     */
    public static final byte[] ZERO_BLOCK = new byte[]{0,0,0,0,0,0,0,0};

    private DesCrypto desCrypto = new DesCrypto();
    private RSACrypto rsaCrypto = new RSACrypto();
    /**
     * Not final because initEccCurve and resetEccCrypto replace it, and every ECC method reads
     * whichever object is current.
     */
    private ECCCrypto eccCrypto = new ECCCrypto();
    private AESCrypto aesCrypto = new AESCrypto();
    /**
     * Backs the KeyObject methods setKey, getKeyPart, getKeyCheck, getKeyValue, getKeyData,
     * computeWithKey and verifyWithKey.
     */
    private Sm2Signer keyStore = new Sm2Signer();
    /**
     * Backs signWithAlgorithm and verifyWithAlgorithm.
     */
    private Sm4Mac macCrypto = new Sm4Mac();
    /**
     * Static, so one Ed25519 signer and one Curve25519 helper serve every instance.
     */
    private static EcDSAEd25519  ed25519Signer = new EcDSAEd25519();
    private static EcDHCurve25519  curve25519Ecdh = new EcDHCurve25519();

    private static final int AES_BLOCK_SIZE = 16;

    /**
     * Ids returned by getHashAlgorithmId and switched on in digestById; the values 1 to 7 only
     * need to be distinct so the switch can tell them apart.
     */
    private static final class HashAlgorithm {
        public static final int SHA1 = 1;
        public static final int SHA256 = 2;
        public static final int SHA384 = 3;
        public static final int SHA512 = 4;
        public static final int MD2 = 5;
        public static final int MD5 = 6;
        public static final int SM3 = 7;
    }

    /**
     * Ids returned by getPaddingId and mapped back by getPaddingName. padDataById and
     * unpadDataById build and remove NOPAD and M1 to M4 themselves, but have no branch of their
     * own for PKCS1, OAEP or PKCS7; those are handed to the RSA and AES helpers.
     */
    private static final class PaddingMode {
        /**
         * Under NOPAD, both padDataById and unpadDataById return the very array they were given,
         * not a copy.
         */
        public static final int NOPAD = 1;
                                // Pad with zeros
        public static final int M1 = 2;
                                // Pad with 0x80 and zeros
        public static final int M2 = 3;
                                // Length delimited padding
        public static final int M3 = 4;
                                // pkcs#1
        public static final int PKCS1 = 5;
                                // Pad with 0x80 and zeros, always adding padding
        public static final int M4 = 6;

        /**
         * On the RSA paths, getPaddingName turns this id back into the string "OAEP" that is
         * passed to rsaCrypto; the AES paths reject it.
         */
        public static final int OAEP = 7;
                                // pkcs7
        public static final int PKCS7 = 8;

    }

    /**
     * MAC ids dispatched by computeMacById: M1 to M4 are DES CBC-MAC variants built in
     * computeDesMac, M5 and M6 XOR two such MACs made under different key parts, and M7 is
     * AES-CMAC.
     */
    private static final class MacAlgorithm {
        public static final int M1 = 1;
        public static final int M2 = 2;
        public static final int M3 = 3;
        public static final int M4 = 4;
        public static final int M5 = 5;
        public static final int M6 = 6;
        public static final int M7 = 7;
    }

    /**
     * Matches case-sensitively against both hyphenated and plain spellings, so "SHA-256" and
     * "SHA256" both give 2 but "sha256" is rejected. The literal is on the left of each equals
     * call, so a null name reaches the final throw with "null" in its message.
     */
    public static int getHashAlgorithmId(String hashAlgorithm) throws NoSuchAlgorithmException {

        if ("SHA".equals(hashAlgorithm) || "SHA-1".equals(hashAlgorithm) || "SHA1".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA1;
        }

        if ("SHA-256".equals(hashAlgorithm) || "SHA256".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA256;
        }

        if ("SHA-384".equals(hashAlgorithm) || "SHA384".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA384;
        }

        if ("SHA-512".equals(hashAlgorithm) || "SHA512".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA512;
        }

        if ("MD-2".equals(hashAlgorithm) || "MD2".equals(hashAlgorithm)) {
            return HashAlgorithm.MD2;
        }

        if ("MD-5".equals(hashAlgorithm) || "MD5".equals(hashAlgorithm)) {
            return HashAlgorithm.MD5;
        }

        if ("SM-3".equals(hashAlgorithm) || "SM3".equals(hashAlgorithm)) {
            return HashAlgorithm.SM3;
        }


        throw new NoSuchAlgorithmException("Requested Hash algorithm " + hashAlgorithm
            + " not supported");
    }

    /**
     * Exact, case-sensitive match on the eight names; anything else, null included, ends in
     * NoSuchPaddingException.
     */
    public static int getPaddingId(String padding) throws NoSuchPaddingException {

        if("M1".equals(padding)){
            return PaddingMode.M1;
        }

        if("M2".equals(padding)){
            return PaddingMode.M2;
        }

        if("M3".equals(padding)){
            return PaddingMode.M3;
        }

        if("M4".equals(padding)){
            return PaddingMode.M4;
        }
        if("PKCS1".equals(padding)){
            return PaddingMode.PKCS1;
        }

        if("NOPAD".equals(padding)){
            return PaddingMode.NOPAD;
        }

        if("OAEP".equals(padding)){
            return PaddingMode.OAEP;
        }

        if("PKCS7".equals(padding)){
            return PaddingMode.PKCS7;
        }

        throw new NoSuchPaddingException("Requested padding algorithm '"+padding+"' not supported");
    }

    /**
     * Inverse of getPaddingId, used to build error messages and to give rsaCrypto the name "OAEP";
     * an id outside 1 to 8 throws NoSuchPaddingException.
     */
    public static String getPaddingName(int paddingId) throws NoSuchPaddingException {

        if(PaddingMode.M1 == paddingId){
            return "M1";
        }

        if(PaddingMode.M2 == paddingId){
            return "M2";
        }

        if(PaddingMode.M3 == paddingId){
            return "M3";
        }

        if(PaddingMode.M4 == paddingId){
            return "M4";
        }
        if(PaddingMode.PKCS1 == paddingId){
            return "PKCS1";
        }

        if(PaddingMode.NOPAD == paddingId){
            return "NOPAD";
        }

        if(PaddingMode.OAEP == paddingId){
            return "OAEP";
        }

        if(PaddingMode.PKCS7 == paddingId){
            return "PKCS7";
        }

        throw new NoSuchPaddingException("Requested padding algorithm " + paddingId +" not supported");
    }

    /**
     * Unlike the other two lookups, this is an instance method; names are matched exactly, and an
     * unknown or null name throws NoSuchAlgorithmException.
     */
    public int getMacId(String mac) throws NoSuchAlgorithmException {
        if("M1".equals(mac)){
            return MacAlgorithm.M1;
        }

        if("M2".equals(mac)){
            return MacAlgorithm.M2;
        }

        if("M3".equals(mac)){
            return MacAlgorithm.M3;
        }

        if("M4".equals(mac)){
            return MacAlgorithm.M4;
        }

        if("M5".equals(mac)){
            return MacAlgorithm.M5;
        }

        if("M6".equals(mac)){
            return MacAlgorithm.M6;
        }

        if("M7".equals(mac)){
            return MacAlgorithm.M7;
        }

        throw new NoSuchAlgorithmException("Requested MAC algorithm " + mac + " not supported");
    }


    /**
     * Reports the size from whichever ECC helper is current, so the answer changes after
     * initEccCurve or resetEccCrypto.
     */
    public short getCurveSize() {
        return eccCrypto.getCurveSize();
    }

    /**
     * The name is resolved first, so an unsupported name fails before any hashing starts.
     */
    public byte[] digest(byte[] digestbyte, String digestAlgorithm) throws Exception {
        return digestById(digestbyte, getHashAlgorithmId(digestAlgorithm));
    }

    private byte[] digestById(byte[] toDigest, int digestAlgorithmId) throws Exception {
        byte[] output = emptyBytes;
        MessageDigest md = null;
        byte[] digest;
        SM3Digest sm3Digest;
        try {
            // JCA digests are only looked up inside the switch and run after the try block. SM3 is
            // instead hashed directly with the Bouncy Castle engine and returned from inside the
            // switch.
            switch (digestAlgorithmId) {
                case HashAlgorithm.SHA1:
                    md =  MessageDigest.getInstance("SHA-1");
                    break;
                case HashAlgorithm.SHA256:
                    md =  MessageDigest.getInstance("SHA-256");
                    break;
                case HashAlgorithm.SHA384:
                    md =  MessageDigest.getInstance("SHA-384");
                    break;
                case HashAlgorithm.SHA512:
                    md =  MessageDigest.getInstance("SHA-512");
                    break;
                case HashAlgorithm.MD2:
                    md =  MessageDigest.getInstance("MD2");
                    break;
                case HashAlgorithm.MD5:
                    md =  MessageDigest.getInstance("MD5");
                    break;
                case HashAlgorithm.SM3:
                    // SM3 yields 256 bits, so the 32-byte buffer is exactly what doFinal writes at
                    // offset 0.
                    digest = new byte[32];
                    sm3Digest = new SM3Digest();
                    sm3Digest.update(toDigest, 0, toDigest.length);
                    sm3Digest.doFinal(digest, 0);
                    return digest;
                default:
                    // Cannot be reached through digest, because getHashAlgorithmId only returns 1
                    // to 7 or throws.
                    throw new NoSuchAlgorithmException("Invalid hash algorithm selected: " + digestAlgorithmId);
            };

        } catch (NoSuchAlgorithmException nsaex) {
            // Every NoSuchAlgorithmException raised inside the switch, the default case's own
            // included, is rethrown with this single message, so the caller cannot tell an unknown
            // id from an algorithm the provider lacks.
            throw new NoSuchAlgorithmException("Requested Hash algorithm does not exist.");
        }

        // Each JCA case sets md before breaking, and the SM3 case has already returned. Output
        // length follows the algorithm, for example 20 bytes for SHA-1 and 64 for SHA-512.
        if (md != null) {
            digest = md.digest(toDigest);
            output = digest;
        }

        return output;
    }

    /**
     * paddingLength is the block size in bytes; this class passes 8 for DES and 16 for SM4.
     */
    public byte[] padData(byte[] toPad, String paddingAlgorithm, int paddingLength) throws Exception {
        return padDataById(toPad, getPaddingId(paddingAlgorithm), paddingLength);
    }

    /**
     * paddingLength must be positive, because M1 to M3 divide the length by it and M4 divides
     * toPad.length by it. Apart from NOPAD, the result is at least one block long and holds the
     * data at offset 0, except under M3, where it follows a length block.
     */
    private byte[] padDataById(byte[] toPad, int paddingAlgorithm, int paddingLength) {
        int resultLength = toPad.length;
        byte[] paddedData;

        if (PaddingMode.NOPAD == paddingAlgorithm) { // No padding
            return toPad;
        } else if (PaddingMode.M1 == paddingAlgorithm) {
            // Rounds up to the next multiple. With 5 bytes and blocks of 8: 5 + 7 = 12, 12 / 8 =
            // 1, 1 * 8 = 8. An aligned length such as 16 stays 16, so M1 adds nothing to full
            // blocks.
            resultLength += (paddingLength - 1);
            resultLength /= paddingLength;
            resultLength *= paddingLength;
        } else if (PaddingMode.M2 == paddingAlgorithm) {
            // The extra 1 reserves room for the 0x80 marker: 7 bytes give (7 + 1 + 7) / 8 * 8 = 8,
            // while 8 bytes need a second block and give 16.
            resultLength += 1;
            resultLength += (paddingLength - 1);
            resultLength /= paddingLength;
            resultLength *= paddingLength;
        } else if (PaddingMode.M3 == paddingAlgorithm) {
            // Adds one whole block for the length field before rounding. For example, 5 bytes with
            // blocks of 8 give (5 + 8 + 7) / 8 * 8 = 16: the first 8 bytes hold the bit count and
            // the next 8 hold the data plus zeros.
            resultLength += paddingLength;
            resultLength += (paddingLength - 1);
            resultLength /= paddingLength;
            resultLength *= paddingLength;
        }
        // Copies the data and zero-fills the rest. The max keeps at least one block, so empty
        // input under M1 with blocks of 8 gives 8 zero bytes rather than an empty array; ids with
        // no branch above are also just zero-extended here.
        paddedData = Arrays.copyOf(toPad, Math.max(resultLength, paddingLength));

        if (PaddingMode.M2 == paddingAlgorithm) {
            // Index toPad.length is inside the array because M2 reserved one extra byte in the
            // length calculation; the zeros after it come from copyOf.
            paddedData[toPad.length] = (byte) 0x80;
        } else if (PaddingMode.M3 == paddingAlgorithm) {
            // first block holds the data length in bits, the data follows it
            Arrays.fill(paddedData, (byte) 0);
            // The fill above also wiped the copied data, so the data is copied again, shifted by
            // one block to leave the first block for the length.
            int tmp = toPad.length;
            for (int i = 0; i < tmp; ++i) {
                paddedData[i + paddingLength] = toPad[i];
            }
            // The loop writes the bit count big-endian at the end of the first block: 5 data bytes
            // give 40, stored as 0x28 at index 7 with zeros before it. It stops when the value is
            // used up or the block is full.
            tmp *= 8;
            int i = paddingLength;
            for (; ((tmp > 0) && (i > 0)); tmp >>>= 8) {
                paddedData[--i] = (byte) (tmp & 0x000000ff);
            }
        } else if (PaddingMode.M4 == paddingAlgorithm) {
            // M4 sizes the array afresh as the whole blocks plus one more: 5 bytes give 8 and 8
            // bytes give 16. So at least one padding byte, the 0x80 marker, is always present.
            paddedData = new byte[((toPad.length / paddingLength) + 1) * paddingLength];
            paddedData[toPad.length] = (byte) 0x80;
            // Copying after the marker write is harmless because the data ends at index
            // toPad.length - 1, just before the marker.
            System.arraycopy(toPad, 0, paddedData, 0, toPad.length);
        }
        return paddedData;
    }

    /**
     * paddingKeyLength is the block size the data was padded to, 8 for DES and 16 for SM4 in this
     * class.
     */
    public byte[] unpadData(byte[] tmpBuffer, String paddingAlgorith, int paddingKeyLength) throws Exception {
        return unpadDataById(tmpBuffer, getPaddingId(paddingAlgorith), paddingKeyLength);
    }

    /**
     * Reverses padDataById for NOPAD and M1 to M4. M1 to M3 set padedboundary and realLength, and
     * the shared tail at the end copies realLength bytes starting at padedboundary; M4 returns
     * early through stripPadding.
     */
    private byte[] unpadDataById(byte[] tmpResult, int paddingAlgorithm, int paddingKeyLength) throws Exception {
        int outputResidence = tmpResult.length - 1;
        int padedboundary = 0;
        int realLength = 0;

        if (PaddingMode.NOPAD == paddingAlgorithm) { // No Padding
            return tmpResult;
        }

        // Any padded form is a whole number of blocks, so misaligned input is rejected before any
        // scan; an empty array passes this check.
        if ((tmpResult.length % paddingKeyLength) != 0) {
            throw new BadPaddingException("Unaligned input data provided");
        }

        if (PaddingMode.M1 == paddingAlgorithm) {
            // Scans back over trailing zeros. Data that itself ends in 0x00 loses those bytes too,
            // since under M1 they cannot be told apart from padding.
            while ((outputResidence >= 0) && (tmpResult[outputResidence] == 0x00)) {
                --outputResidence;
            }
            // More than one block of zeros cannot come from M1 padding. With 16 bytes whose last 9
            // are zero, outputResidence stops at 6 and 16 - 6 - 1 = 9, which exceeds 8, so the
            // input is rejected.
            if ((tmpResult.length - outputResidence - 1) > paddingKeyLength) {
                throw new BadPaddingException("To many padding bytes found");
            }
            realLength = outputResidence + 1;
        } else if (PaddingMode.M2 == paddingAlgorithm) {
            // Zeros after the marker are skipped; the first non-zero byte from the end must then
            // be the 0x80 marker.
            while ((outputResidence >= 0) && (tmpResult[outputResidence] == 0x00)) {
                --outputResidence;
            }

            if (tmpResult[outputResidence] != (byte) 0x80) {
                throw new BadPaddingException("Not sufficiant padding data for M2");
            }
            // Counts the marker plus the trailing zeros. A marker at index 10 of 16 bytes gives 16
            // - 10 = 6, within one block of 8, and realLength becomes 10.
            if ((tmpResult.length - outputResidence) > (paddingKeyLength)) {
                throw new BadPaddingException("To many padding bytes found");
            }
            realLength = outputResidence;
        } else if (PaddingMode.M3 == paddingAlgorithm) {
            // The first block is the length field, so the data starts at offset paddingKeyLength.
            padedboundary = paddingKeyLength;
            int tmpBiggest = 0;
            int cntr = 0;
            // Reads the first block as a big-endian bit count. tmpBiggest holds the largest value
            // so far; if a shift makes the value smaller, as when the int wraps past its range,
            // the next pass throws.
            while (cntr < paddingKeyLength) {
                if (realLength >= tmpBiggest) {
                    realLength = ((realLength << 8)
                            + (tmpResult[cntr] & 0xff)); // Use as int
                    tmpBiggest = Math.max(tmpBiggest, realLength);
                } else {
                    throw new BadPaddingException("Padding message to long");
                }
                ++cntr;
            }
            // A length block ending in 0x28 reads as 40 bits, which is 5 bytes.
            realLength /= 8; // bits to bytes
            // The total must equal one length block plus the data rounded up to whole blocks. For
            // 5 bytes and blocks of 8: 8 + ((5 + 7) / 8) * 8 = 16, which matches what padDataById
            // produces.
            if (tmpResult.length
                    != (paddingKeyLength
                    + (((realLength + paddingKeyLength - 1) / paddingKeyLength)
                    * paddingKeyLength))) {
                throw new BadPaddingException("Padding message to long");
            }
        } else if (PaddingMode.M4 == paddingAlgorithm) {
            // M4 returns here and skips the shared length check and copy below.
            return stripPadding(tmpResult, (byte) 0x80);
        }

        // Extract the Padded data
        /*
         * Check the padding is valid
         */
        if ((tmpResult.length - padedboundary) < realLength) {
            throw new BadPaddingException("Not sufficiant padding");
        }
        // For M1 and M2, padedboundary is 0; for M3, the returned copy starts just after the
        // length block.
        return Arrays.copyOfRange(tmpResult, padedboundary, padedboundary + realLength);
    }

    /**
     * Returns the bytes before the marker, so {0x41, 0x42, 0x80, 0, 0, 0, 0, 0} becomes {0x41,
     * 0x42}; findPaddingIndex has already checked that only zeros follow the marker.
     */
    private byte[] stripPadding(byte[] payload, byte identifier) throws BadPaddingException {
        int lastByteIndex = findPaddingIndex(payload, identifier, false);
        byte[] raw = new byte[lastByteIndex];

        System.arraycopy(payload, 0, raw, 0, raw.length);
        return raw;
    }

    /**
     * With overigeBytesNul false, walks back from the end, skipping zeros, and the first non-zero
     * byte must be the identifier. With true, it walks forward from the start under the same rule.
     * A different non-zero byte met first throws, and an array of only zeros, or an empty one,
     * gives -1.
     */
    private int findPaddingIndex(byte[] payload, byte identifier, boolean overigeBytesNul)
            throws BadPaddingException {
        int lastByteIndex = -1;
        if (!overigeBytesNul) {
            for (int i = payload.length - 1; i >= 0; i--) {
                if (payload[i] == identifier) {
                    lastByteIndex = i;
                    break;
                } else if (payload[i] != 0) {
                    throw new BadPaddingException("Invalid padding.");
                }
            }
        } else {
            for (int i = 0; i < payload.length; i++) {
                if (payload[i] == identifier) {
                    lastByteIndex = i;
                    break;
                } else if (payload[i] == 0) {
                    continue;
                } else {
                    throw new BadPaddingException("Invalid padding.");
                }
            }
        }
        return lastByteIndex;
    }

    /**
     * Both names are resolved before any work. Only M1 to M6 use the padding, and M7 ignores both
     * the padding and the iv.
     */
    public byte[] computeMac(byte[] toMac, String macAlgorithm, byte[] key, String paddingAlgorithm, byte[] iv) throws Exception {
        return computeMacById(toMac, getMacId(macAlgorithm), key, getPaddingId(paddingAlgorithm), iv);
    }

    private byte[] computeMacById(byte[] toMac, int macAlgorithm, byte[] key, int paddingMode, byte[] iv) throws Exception {
        byte[] signed = null;
        int i = 0;
        switch (macAlgorithm) {
            // M1 to M4 go straight to computeDesMac with the whole key, which itself picks out the
            // key parts it needs.
            case MacAlgorithm.M2:
            case MacAlgorithm.M1:
            case MacAlgorithm.M3:
            case MacAlgorithm.M4:
                try {
                    signed = computeDesMac(toMac, macAlgorithm, key, paddingMode, iv);
                } catch (Exception ex) {
                    throw ex;
                }
                break;
            case MacAlgorithm.M5:
                try {
                    byte[] output1;
                    // M5 needs 16 bytes: the first 8 and the next 8 each key a single-DES M1 MAC
                    // over the same data, and the two results are XORed into the second; key bytes
                    // past 16 are ignored.
                    if (key.length < 16) {
                        throw new java.lang.ArrayIndexOutOfBoundsException("Insufficiant key length provided");
            }

                    output1 = computeDesMac(toMac, MacAlgorithm.M1,
                        Arrays.copyOf(key, 8),
                        paddingMode,
                        iv);
                    signed = computeDesMac(toMac, MacAlgorithm.M1,
                            Arrays.copyOfRange(key, 8, 16),
                            paddingMode,
                            iv);
                    // The XOR runs over the shorter of the two results and leaves the combined MAC
                    // in signed.
                    for (i = 0; i < Math.min(signed.length, output1.length); i++) {
                        signed[i] ^= output1[i];
                    }
            } catch (Exception ex) {
                    throw ex;
                }
                break;
            case MacAlgorithm.M6:
                try {
                byte[] output1;
                // M6 needs 48 bytes: two 24-byte halves each drive an M4 MAC over the same data,
                // and the results are XORed together as in M5; bytes past 48 are ignored.
                if (key.length < (24 * 2)) {
                        throw new java.lang.ArrayIndexOutOfBoundsException("Insufficiant key length provided");
            }

                    output1 = computeDesMac(toMac,
                            MacAlgorithm.M4,
                            Arrays.copyOf(key, 24),
                            paddingMode,
                            iv);
                    signed = computeDesMac(toMac,
                            MacAlgorithm.M4,
                            Arrays.copyOfRange(key, 24, 24 * 2),
                            paddingMode,
                            iv);

                    for (i = 0; i < Math.min(signed.length, output1.length); i++) {
                        signed[i] ^= output1[i];
                    }
            } catch (Exception ex) {
                    throw ex;
                }
                break;
            case MacAlgorithm.M7:
                try {
                    // The key goes to Bouncy Castle AES-CMAC as given; the padding mode and the iv
                    // play no part.
                    signed = computeAesCmac(toMac, key);
                } catch (Exception ex) {
                    throw ex;
                }
                break;

            default:
                // Unreachable from computeMac, since getMacId only returns 1 to 7. A direct call
                // with another id reports through JCShell.error and, if that returns, the method
                // returns null.
                JCShell.error("Unsupported MAC algorithm requested");
        }

        return signed;
    }

    /**
     * Builds a DES CBC-MAC over data padded to 8-byte blocks. Bytes 0 to 7 of macKey are the main
     * key, 8 to 15 are key A for M2, M3 and M4, and 16 to 23 are key B for M4. A key too short for
     * the chosen variant throws ArrayIndexOutOfBoundsException before any cryptography runs.
     */
    private byte[] computeDesMac(byte[] input, int macAlgorithm, byte[] macKey, int paddingMode, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, NXPCryptoException {


        byte[] signed = null;
        byte[] encrypted = null;
        byte[] workOn;
        byte[] lastBlock;
        byte[] keyA = null;
        byte[] keyB = null;

        if (macKey.length < 8) {
            throw new java.lang.ArrayIndexOutOfBoundsException("Insufficiant key length provided");
        }
        byte[] keyInit = Arrays.copyOf(macKey, 8);

        switch (macAlgorithm) {
            case MacAlgorithm.M2:
            case MacAlgorithm.M3:
                if (macKey.length < 16) {
                    throw new java.lang.ArrayIndexOutOfBoundsException("Insufficiant key length provided");
                }
                keyA = Arrays.copyOfRange(macKey, 8, 16);
                break;
            case MacAlgorithm.M4:
                if (macKey.length < 24) {
                    throw new java.lang.ArrayIndexOutOfBoundsException("Insufficiant key length provided");
                }
                keyA = Arrays.copyOfRange(macKey, 8, 16);
                keyB = Arrays.copyOfRange(macKey, 16, 24);
                break;
            default:
                break;
        }

        /*
         * Pad the buffer to be signed accordingly
         */
        workOn = padDataById(input, paddingMode, 8);
        // M4 handles the first block separately: it is encrypted under the main key and then under
        // key B. That result becomes the IV for the CBC pass over the remaining blocks, replacing
        // the caller's iv.
        switch (macAlgorithm) {
            case MacAlgorithm.M4:
                encrypted = desCrypto.encrypt(keyInit, Arrays.copyOf(workOn, 8), "ECB", null);
                iv = desCrypto.encrypt(keyB, encrypted, "ECB", null);
                workOn = Arrays.copyOfRange(workOn, 8 , workOn.length);
                break;
            default:
                break;
        }

        switch (macAlgorithm) {
            case MacAlgorithm.M1:
            case MacAlgorithm.M2:
            case MacAlgorithm.M3:
            case MacAlgorithm.M4:
                // CBC under the main key chains every block, so its last 8 bytes depend on all of
                // the input and serve as the raw MAC.
                encrypted = desCrypto.encrypt(keyInit, workOn, "CBC", iv);
                break;
            default:
                encrypted = workOn;
                break;
        }
        // If the CBC output is shorter than 8 bytes, the empty array is used as the last block.
        lastBlock = (encrypted.length >= 8) ? Arrays.copyOfRange(encrypted, encrypted.length - 8, encrypted.length) : this.emptyBytes;

        switch (macAlgorithm) {
            case MacAlgorithm.M2:
            case MacAlgorithm.M4:
                // M2 and M4 finish with one more ECB encryption of the last block under key A.
                signed = desCrypto.encrypt(keyA, lastBlock, "ECB", null);
                break;

            case MacAlgorithm.M3:
                // M3 finishes by decrypting the last block under key A and encrypting it again
                // under the main key; M1 returns the CBC last block as it stands.
                byte[] tmpresult = desCrypto.decrypt(keyA, lastBlock, "ECB", null);
                signed = desCrypto.encrypt(keyInit, tmpresult, "ECB", null);
                break;

            default:
                signed = lastBlock;
                break;
        }

        return signed;
    }

    /**
     * The tag length is 128 bits, so the result is always 16 bytes. Bouncy Castle's AES engine
     * takes 16-, 24- or 32-byte keys and throws IllegalArgumentException at init for other
     * lengths.
     */
    private byte[] computeAesCmac(byte[] data, byte[] key) {
        int length = 16;
        byte[] res = new byte[length];
        KeyParameter params = new KeyParameter(key);
        BlockCipher cipher = new AESEngine();
        Mac mac = new CMac(cipher,128);
        mac.init(params);
        mac.update(data, 0, data.length);
        mac.doFinal(res, 0);
        return res;
    }

    /**
     * aad is null here; it only matters on the AES/GCM path.
     */
    public byte[] encrypt(byte[] workArray, String cipherAlgorithm, byte[] macKey, String paddingAlgorithm, byte[] iv) throws Exception {
        return encryptById(workArray, cipherAlgorithm, macKey, getPaddingId(paddingAlgorithm), iv, null);
    }

    public byte[] encryptWithAad(byte[] workArray, String cipherAlgorithm, byte[] macKey, String paddingAlgorithm, byte[] iv, byte[] aad) throws Exception {
        return encryptById(workArray, cipherAlgorithm, macKey, getPaddingId(paddingAlgorithm), iv, aad);
    }

    /**
     * Picks the cipher by the prefix of cipherAlgorithm (DES, RSA, AES or SM4 at index 0), then
     * branches on the padding id; macKey is the cipher key in every branch. It is public, so
     * callers that already hold a padding id can skip the name lookup.
     */
    public byte[] encryptById(byte[] workArray, String cipherAlgorithm, byte[] macKey, int paddingAlgorithm, byte[] iv, byte[] aad) throws Exception {
        byte[] output = emptyBytes;
        byte[] tmpresult;
        String encryptionMode;

        if (cipherAlgorithm.indexOf("DES") == 0) {
            try {
            // DES never receives a null IV: ZERO_BLOCK replaces it before the call, even in ECB
            // mode.
            if(iv == null){
                    iv = ZERO_BLOCK;
            }
                // DES needs whole 8-byte blocks, so the data is padded here before encryption,
                // whatever the mode.
                tmpresult = padDataById(workArray, paddingAlgorithm, 8);
                // Everything after the first slash is taken as the mode, so "DES/CBC" gives "CBC";
                // without a slash, ECB is used.
                if(cipherAlgorithm.contains("/")){    // e.g. DES/CBC
                    encryptionMode = cipherAlgorithm.substring(cipherAlgorithm.indexOf("/") + 1);
                }else{
                    encryptionMode = "ECB";
                }
                output = desCrypto.encrypt(macKey,  tmpresult, encryptionMode, iv);
            } catch (NXPCryptoException rsace) {
                throw rsace;
            }
        } else if (cipherAlgorithm.indexOf("RSA") == 0) {
            // RSA gets no padding from padDataById. NOPAD, PKCS1 and OAEP are passed on to
            // rsaCrypto, and any other id throws NoSuchPaddingException. Each failure is rethrown
            // with a fixed message in place of the original exception.
            if (paddingAlgorithm == PaddingMode.NOPAD) {
                try {
                    output = rsaCrypto.performRSAEncryption(workArray, 0, workArray.length, macKey, false, false);
                } catch (Exception ex) {
                    throw new Exception("Invalid Input data for RSA encryption with NOPAD");
                }
            } else if (paddingAlgorithm == PaddingMode.PKCS1) {
                try {
                output = rsaCrypto.performRSAEncryption(workArray, 0, workArray.length, macKey, false, true);
                } catch (Exception ex) {
                    throw new Exception("Invalid Input data for RSA encryption with PKCS1 PAD");
                }

            } else if (paddingAlgorithm == PaddingMode.OAEP) {
                try {
                output = rsaCrypto.performRSAEncryption(workArray, 0, workArray.length, macKey, false, true, getPaddingName(paddingAlgorithm));
                } catch (Exception ex) {
                    throw new Exception("Invalid Input data for RSA encryption with OAEP PAD");
                }
            } else {
                throw new NoSuchPaddingException("Invalid Padding algorithm selected: " + getPaddingName(paddingAlgorithm) + " for RSA");
            }
        } else if (cipherAlgorithm.indexOf("AES") == 0) {
            // AES mode names are matched whole and ignoring case: "AES" and "AES/ECB" both mean
            // ECB, "AES/CBC" and "AES/GCM" name the other two, and any other suffix throws.
            if (paddingAlgorithm == PaddingMode.NOPAD) {
                try {
                    if (cipherAlgorithm.equalsIgnoreCase("AES/ECB") || cipherAlgorithm.equalsIgnoreCase("AES")) {
                        output = aesCrypto.encryptAesECBMode(workArray, macKey);
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/CBC")){
                        if(iv != null){
                            output = aesCrypto.encryptAesCBCMode(workArray, macKey, iv);
                        }else{
                            output = aesCrypto.encryptAesCBCMode(workArray, macKey, null);
                        }
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/GCM")){
                        // GCM is offered only with NOPAD, and only this branch passes aad on.
                        output = aesCrypto.encryptAesGCMMode(workArray, macKey, iv, aad);
                    }else{
                        throw new NoSuchAlgorithmException("Invalid AES mode selected");
                    }
                } catch (Exception ex) {
                    // Rethrown as a plain Exception carrying only the message, so a caller
                    // catching NoSuchAlgorithmException will not see that type from here.
                    throw new Exception(ex.getMessage());
                }
            }else if (paddingAlgorithm == PaddingMode.M4) {
                // For M4, the AES helper's WithPadding methods apply the padding, not padDataById.
                try {
                    if (cipherAlgorithm.equalsIgnoreCase("AES/ECB") || cipherAlgorithm.equalsIgnoreCase("AES")) {
                        output = aesCrypto.encryptAesECBModeWithPadding(workArray, macKey);
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/CBC")){
                        if(iv != null){
                            output = aesCrypto.encryptAesCBCModeWithPadding(workArray, macKey, iv);
                        }else{
                            output = aesCrypto.encryptAesCBCModeWithPadding(workArray, macKey, null);
                        }
                    }else{
                        throw new NoSuchAlgorithmException("Invalid AES mode selected");
                    }
                } catch (Exception ex) {
                    throw new Exception(ex.getMessage());
                }
            } else if(paddingAlgorithm == PaddingMode.PKCS7){
                try{
                    // PKCS7 is accepted only with AES/CBC. The ECB throw is caught just below and
                    // rethrown as a plain Exception with the same message.
                    if (cipherAlgorithm.equalsIgnoreCase("AES/ECB") || cipherAlgorithm.equalsIgnoreCase("AES")) {
                        throw new Exception("PKCS7 padding is not supported for AES/ECB mode!");
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/CBC")){
                        if(iv != null){
                            output = aesCrypto.encryptAesCBCModeWithPKCS7Padding(workArray, macKey, iv);
                        }else{
                            output = aesCrypto.encryptAesCBCModeWithPKCS7Padding(workArray, macKey, null);
                        }
                    }else{
                        throw new NoSuchAlgorithmException("Invalid AES mode selected");
                    }
                }catch (Exception e){
                    throw new Exception(e.getMessage());
                }
            } else {
                throw new NoSuchPaddingException("Invalid Padding algorithm selected: " + getPaddingName(paddingAlgorithm) + " for AES");
            }
        } else if (cipherAlgorithm.indexOf("SM4") == 0) {
            try {
                // SM4 runs here as ECB with no IV: a new engine is set up for encryption, and each
                // 16-byte block is processed on its own.
                BlockCipher engine = new SM4Engine();
                engine.init(true, new KeyParameter(macKey));

                // Only whole 16-byte blocks are written to output, so the padding chosen must
                // yield a multiple of 16. Any text after "SM4" in the algorithm name is never
                // read.
                tmpresult = padDataById(workArray, paddingAlgorithm, 16);
                output = new byte[tmpresult.length];

                for (int i = 0; i < (tmpresult.length / 16); i++) {
                    engine.processBlock(tmpresult, i * 16, output, i * 16);
                }
            } catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        } else {
            throw new NoSuchAlgorithmException("Invalid cipher algorithm selected: " + cipherAlgorithm);
        }
        return output;
    }


    /**
     * aad is null here; only AES/GCM decryption uses it.
     */
    public byte[] decrypt(byte[] workArray, String cipherAlgorithm, byte[] macKey, String paddingAlgorithm, byte[] iv) throws Exception {
        return decryptById(workArray, cipherAlgorithm, macKey, getPaddingId(paddingAlgorithm), iv, null);
    }

    public byte[] decryptWithAad(byte[] workArray, String cipherAlgorithm, byte[] macKey, String paddingAlgorithm, byte[] iv, byte[] aad) throws Exception {
        return decryptById(workArray, cipherAlgorithm, macKey, getPaddingId(paddingAlgorithm), iv, aad);
    }

    /**
     * Mirrors encryptById, except that on the DES and SM4 paths the padding is removed after
     * decryption, with block sizes 8 and 16.
     */
    private byte[] decryptById(byte[] workArray, String cipherAlgorithm, byte[] macKey, int paddingAlgorithm, byte[] iv, byte[] aad) throws Exception {
        byte[] output = emptyBytes;
        String encryptionMode;

        if (cipherAlgorithm.indexOf("DES") == 0) {
            if(iv == null){
                // As in encryptById, a null IV becomes ZERO_BLOCK, so both directions agree on the
                // default.
                iv = ZERO_BLOCK;
            }
            try {
                if(cipherAlgorithm.contains("/")){    // e.g. DES/CBC
                    encryptionMode = cipherAlgorithm.substring(cipherAlgorithm.indexOf("/") + 1);
                }else{
                    encryptionMode = "ECB";
                }
                output = desCrypto.decrypt(macKey, workArray, encryptionMode, iv);
                // Padding is stripped only after decryption, with the same 8-byte block size used
                // when encrypting.
                output = unpadDataById(output, paddingAlgorithm, 8);
            } catch (NXPCryptoException rsace) {
                throw rsace;
            }
        } else if (cipherAlgorithm.indexOf("RSA") == 0) {
            // Offers the same three paddings as encryptById. Failures are rethrown with fixed
            // messages, so the original exception type and text are lost.
            if (paddingAlgorithm == PaddingMode.NOPAD) {
                try {
                    output = rsaCrypto.performRSADecryption(workArray, 0,
                                                            workArray.length, macKey,
                                                            true, false);
                } catch (Exception ex) {
                    throw new Exception("Invalid Input data for RSA decryption with no pad");
                }
            } else if (paddingAlgorithm == PaddingMode.PKCS1) {
                try {
                output = rsaCrypto.performRSADecryption(workArray, 0,
                                                        workArray.length, macKey,
                                                        true, true); // PKCS1
                } catch (Exception ex) {
                    throw new Exception("Invalid Input data for RSA decryption with PKCS1 pad");
                }

            } else if (paddingAlgorithm == PaddingMode.OAEP) {
                try {
                output = rsaCrypto.performRSADecryption(workArray, 0,
                                                        workArray.length, macKey,
                                                        true, true, getPaddingName(paddingAlgorithm)); // OAEP
                } catch (Exception ex) {
                    throw new Exception("Invalid Input data for RSA decryption with OAEP pad");
                }

            } else {
                throw new NoSuchPaddingException("Invalid Padding selected: " + getPaddingName(paddingAlgorithm));
            }
        } else if (cipherAlgorithm.indexOf("AES") == 0) {
            // AES modes are matched here exactly as in encryptById, and only GCM passes aad.
            if (paddingAlgorithm == PaddingMode.NOPAD) {
                try {
                    if (cipherAlgorithm.equalsIgnoreCase("AES/ECB") || cipherAlgorithm.equalsIgnoreCase("AES")) {
                        output = aesCrypto.decryptAesECBMode(workArray, macKey);
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/CBC")){
                        if(iv != null){
                            output = aesCrypto.decryptAesCBCMode(workArray, macKey, iv);
                        }else{
                            output = aesCrypto.decryptAesCBCMode(workArray, macKey, null);
                        }
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/GCM")){
                        output = aesCrypto.decryptAesGCMMode(workArray, macKey, iv, aad);
                    }else{
                        throw new NoSuchAlgorithmException("Invalid AES mode selected");
                    }
                } catch (Exception ex) {
                    throw new Exception(ex.getMessage());
                }
            }else if (paddingAlgorithm == PaddingMode.M4) {
                try {
                    if (cipherAlgorithm.equalsIgnoreCase("AES/ECB") || cipherAlgorithm.equalsIgnoreCase("AES")) {
                        output = aesCrypto.decryptAesECBModeWithPadding(workArray, macKey);
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/CBC")){
                        if(iv != null){
                            output = aesCrypto.decryptAesCBCModeWithPadding(workArray, macKey, iv);
                        }else{
                            output = aesCrypto.decryptAesCBCModeWithPadding(workArray, macKey, null);
                        }
                    }else{
                        throw new NoSuchAlgorithmException("Invalid AES mode selected");
                    }
                } catch (Exception ex) {
                    throw new Exception(ex.getMessage());
                }
            } else if(paddingAlgorithm == PaddingMode.PKCS7){
                try {
                    if (cipherAlgorithm.equalsIgnoreCase("AES/ECB") || cipherAlgorithm.equalsIgnoreCase("AES")) {
                        throw new NoSuchPaddingException("PKCS7 padding is not supported for AES/ECB mode!");
                    }else if(cipherAlgorithm.equalsIgnoreCase("AES/CBC")){
                        if(iv != null){
                            output = aesCrypto.decryptAesCBCModeWithPKCS7Padding(workArray, macKey, iv);
                        }else{
                            output = aesCrypto.decryptAesCBCModeWithPKCS7Padding(workArray, macKey, null);
                        }
                    }else{
                        throw new NoSuchAlgorithmException("Invalid AES mode selected");
                    }
                }catch (Exception e){
                    throw new Exception(e.getMessage());
                }
            } else {
                throw new NoSuchPaddingException("Invalid Padding algorithm selected: " + getPaddingName(paddingAlgorithm) + " for AES");
            }
        } else if (cipherAlgorithm.indexOf("SM4") == 0) {
            try {
                BlockCipher engine = new SM4Engine();
                // Set up for decryption; the loop mirrors the SM4 loop in encryptById. Afterwards,
                // unpadDataById rejects output whose length is not a multiple of 16 unless NOPAD
                // was chosen.
                engine.init(false, new KeyParameter(macKey));
                output = new byte[workArray.length];
                for (int i = 0; i < (workArray.length / 16); i++) {
                    engine.processBlock(workArray, i * 16, output, i * 16);
                }
                output = unpadDataById(output, paddingAlgorithm, 16);
            } catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        } else {
            throw new NoSuchAlgorithmException("Invalid Algorithem selected: " + cipherAlgorithm);
        }
        return output;
    }

    /**
     * Fixes the key size at 1024 bits; RSAKeyDERData is passed through unchanged.
     */
    public byte[] generateRsaKeyPairDefault(byte[] RSAKeyDERData) {
        return generateRsaKeyPair(RSAKeyDERData, 1024);
    }

    public byte[] generateRsaKeyPair(byte[] RSAKeyDERData, int keySize) {
        return rsaCrypto.generateRSAKeyPair(RSAKeyDERData, keySize);
    }

    /**
     * Hands key to the signer's reset; the getters below read their parts through the same
     * keyStore.
     */
    public void setKey(KeyObject key) {
        keyStore.reset(key);
    }

    public byte[] getKeyPart(KeyObject key) {
        return keyStore.getPublicKey(key);
    }

    /**
     * Returns the signer's X coordinate for key; getKeyValue below returns the Y coordinate.
     */
    public byte[] getKeyCheck(KeyObject key) {
        return keyStore.getCoordinateX(key);
    }

    public byte[] getKeyValue(KeyObject key) {
        return keyStore.getCoordinateY(key);
    }

    public byte[] getKeyData(KeyObject key) {
        return keyStore.getPrivateKey(key);
    }

    public byte[] getRsaPublicKey(byte[] exponent1, byte[] exponent2, int keySize)
            throws NXPCryptoException {
        return rsaCrypto.getRSAPublicKey(exponent1, exponent2, keySize);
    }

    /**
     * These getters take no key argument and return values held inside this instance's rsaCrypto.
     */
    public byte[] getRsaPrivateKeyP() throws NXPCryptoException {
        return rsaCrypto.getRSAPrivateKeyP();
    }

    public byte[] getRsaPrivateKeyQ() throws NXPCryptoException {
        return rsaCrypto.getRSAPrivateKeyQ();
    }

    public byte[] getRsaPrivateKeyDP() throws NXPCryptoException {
        return rsaCrypto.getRSAPrivateKeydP();
    }

    public byte[] getRsaPrivateKeyDQ() throws NXPCryptoException {
        return rsaCrypto.getRSAPrivateKeydQ();
    }

    public byte[] getRsaPrivateKeyPQ() throws NXPCryptoException {
        return rsaCrypto.getRSAPrivateKeyPQ();
    }

    /**
     * Replaces the ECC helper with one built from the five curve strings, so no key pair held by
     * the previous helper can be reached through this object any more.
     */
    public void initEccCurve(String curveP, String curveA, String curveB, String curveG,
            String curveN) {
        eccCrypto = new ECCCrypto(curveP, curveA, curveB, curveG, curveN);
    }

    /**
     * Goes back to an ECC helper made with its no-argument constructor.
     */
    public void resetEccCrypto() {
        eccCrypto = new ECCCrypto();
    }

    /**
     * Generates the pair inside the current eccCrypto. The three getters below read from that same
     * object, so call this first and do not swap the curve in between.
     */
    public void generateEccEphemeralKeyPair() throws NXPCryptoException {
        eccCrypto.generateEphemeralKeyPair();
    }

    public byte[] getEccPublicKeyX() throws NXPCryptoException {
        return eccCrypto.getECCPublicKeyX();
    }

    public byte[] getEccPublicKeyY() throws NXPCryptoException {
        return eccCrypto.getECCPublicKeyY();
    }

    public byte[] getEccPrivateKey() throws NXPCryptoException {
        return eccCrypto.getECCPrivateKey();
    }

    public byte[] calcEccSharedSecret(byte[] sfCurvePrivateKey, byte[] cfCurvePublicX,
            byte[] cfCurvePublicY) {
        // The private key and the peer's X and Y coordinates are passed straight through; the
        // curve is whichever one the current eccCrypto was built with.
        return eccCrypto.calcSharedsecret(sfCurvePrivateKey, cfCurvePublicX, cfCurvePublicY);
    }

    /**
     * The variant without a hash name leaves the digest choice to eccCrypto; eccSignWithHash
     * passes the name through.
     */
    public byte[] eccSign(byte[] valueToSign, byte[] curvePrivateKey) throws Exception {
        return eccCrypto.genSign(valueToSign, curvePrivateKey);
    }

    public byte[] eccSignWithHash(byte[] valueToSign, byte[] curvePrivateKey, String hash) throws Exception {
        return eccCrypto.genSign(valueToSign, curvePrivateKey, hash);
    }

    public byte[] computeWithKey(KeyObject key, byte[] innerValue, byte[] xKey) throws Exception {
        // Delegates to the shared Sm2Signer; verifyWithKey below is the matching check.
        return keyStore.sign(key, innerValue, xKey);
    }

    public boolean eccVerify(byte[] valueToVerify, byte[] curvePublicX, byte[] curvePublicY,
            byte[] curveSign, byte[] xDomain) throws NXPCryptoException {
        // Both verify variants use the current eccCrypto, so the curve must match the one the
        // signature was made on.
        return eccCrypto.verifySignature(valueToVerify, curvePublicX, curvePublicY, curveSign,
                xDomain);
    }

    public boolean eccVerifyWithHash(byte[] valueToVerify, byte[] curvePublicX, byte[] curvePublicY,
            byte[] curveSign, byte[] xDomain, String hash) throws NXPCryptoException {
        return eccCrypto.verifySignature(valueToVerify, curvePublicX, curvePublicY, curveSign,
                xDomain, hash);
    }

    public boolean verifyWithKey(KeyObject key, byte[] innerValue, byte[] xResult, byte[] xKey)
            throws Exception {
        return keyStore.verify(key, innerValue, xResult, xKey);
    }

    public byte[] getRsaSignatureCrt(byte[] data, byte[] modulus, byte[] publicExponent,
            byte[] privateExponent, byte[] p, byte[] q, byte[] dp,
            byte[] dq, byte[] qInv, String algorithm) throws NXPCryptoException {
        // All CRT parts and the algorithm name are passed through unchanged.
        return rsaCrypto.getSignatureCRT(data, modulus, publicExponent, privateExponent, p,
                q, dp, dq, qInv, algorithm);
    }

    public byte[] getRsaSignature(byte[] data, byte[] modulus, byte[] privateExponent, String algorithm)
            throws NXPCryptoException {
        return rsaCrypto.getSignature(data, modulus, privateExponent, algorithm);
    }

    /**
     * Splits modAndExp into a modulus and an exponent, then signs through getRsaSignature with
     * hash as the algorithm name.
     */
    public byte[] rsaSignLengthPrefixed(byte[] workArray, byte[] modAndExp, String hash) throws NXPCryptoException {
        /*
         * modAndExp holds the modulus and then the exponent, each preceded by its length:
         * a single byte 0x80, or else a 2-byte big-endian value
         */
        int currentIndex = 1;

        // A first byte of 0x80 is itself the modulus length, 128 bytes, and the modulus starts at
        // index 1. Any other first byte starts a 2-byte big-endian length, so 0x01 0x00 means 256
        // bytes starting at index 2.
        int totalLength = (int) modAndExp[0] & 0X000000FF;

        if (totalLength != 0x0080) {
            currentIndex = 2;
            totalLength = (((int) modAndExp[0] & 0X000000FF) << 8);
            totalLength |= (int) modAndExp[1] & 0X000000FF;
        }


        byte[] modulus = new byte[totalLength];
        System.arraycopy(modAndExp, currentIndex, modulus, 0, totalLength);
        currentIndex += totalLength;

        // The exponent length is read the same way at currentIndex. 0x80 alone means 128 bytes;
        // otherwise two bytes, such as 0x00 0x03, give 3. A one-byte length other than 0x80 is
        // read as the high byte of a 2-byte length.
        totalLength = (  (int) modAndExp[currentIndex] & 0X000000FF);

        if (totalLength != 0x0080) {
            totalLength = (((int) modAndExp[currentIndex] & 0X000000FF) << 8);
            totalLength |= (int) modAndExp[currentIndex + 1] & 0X000000FF;
            currentIndex += 2;  // now after the second byte
        } else {
            currentIndex++;  // after the single length byte, as for the modulus
        }

        byte[] exponent = new byte[totalLength];
        // The exponent is copied from currentIndex, and any bytes after it in modAndExp are
        // ignored.
        System.arraycopy(modAndExp, currentIndex, exponent, 0, exponent.length);

        return getRsaSignature(workArray, modulus, exponent, hash);
    }

    public boolean rsaVerify(byte[] signature, byte[] modulus, byte[] exponent,
            byte[] originalData, String hash) {
        return rsaCrypto.verifySign(signature, modulus, exponent, originalData, hash);
    }

    /**
     * Generates a fresh EC key pair on the curve named by signingAlgorithm. It builds an X509
     * certificate for the pair's public key and passes that certificate, with the two file names,
     * to certificateToFile.
     */
    public KeyPair generateSelfSignedCertificate(String countryName,
            String provinceName,
            String orgName,
            String orgUnitUnit,
            String commonName,
            String emailAddress,
            String localityName,
            String notBefore,
            String notAfter,
            String issuerCountryName,
            String issuerProvinceName,
            String issuerOrgName,
            String issuerOrgUnitUnit,
            String issuerCommonName,
            String issuerEmailAddress,
            byte[] issuerPrivateKey,
            byte[] issuerPublicKey,
            String signingAlgorithm,
            boolean basicConstraints,
            boolean keyUsageDigitalSignature,
            boolean keyUsageCertSign,
            String publicKeyParam,
            boolean keyIdentifier,
            boolean criticalFlag,
            String type,
            boolean validationType,
            boolean isNetscapeNeeded,
            long serial,
            boolean isEagleSelectorChosen,
            String outputType,
            String outputPath,
            String privatekeyFileName,
            String certificateFileName) {

        KeyPair keyPair;

        // Inside this block, notBefore and notAfter are parsed as day-month-year separated by
        // hyphens. SimpleDateFormat is lenient by default, so out-of-range fields roll over
        // instead of failing, while text that cannot be parsed ends in JCException.
        try {
            // signingAlgorithm serves both as the curve name for ECCurveParameters and as the
            // signing algorithm given to the certificate generator.
            ECCCrypto ec = new ECCCrypto(ECCurveParameters.getCurveByName(signingAlgorithm));
            keyPair = ec.generateECKeyPair();

            // Without issuer keys the certificate is signed with the generated key pair
            if (null == issuerPrivateKey) {
                // The issuer keys are checked separately: passing only one keeps it and fills the
                // other from the generated pair, and passing neither makes the certificate
                // self-signed.
                issuerPrivateKey = ECCCrypto.getPrivateKeyAsByteSequence(keyPair);
            }
            if (null == issuerPublicKey) {
                issuerPublicKey = ECCCrypto.getPublicKeyAsByteSequence(keyPair);
            }

            // Date format definition
            SimpleDateFormat dateIn = new SimpleDateFormat(
                    "dd-MM-yyyy");

            // generate certificate and save it in a file
            X509CertificateUtil.certificateToFile(X509CertificateUtil.generateX509Certificate(
                    countryName,
                    provinceName,
                    orgName,
                    orgUnitUnit,
                    commonName,
                    emailAddress,
                    localityName,
                    dateIn.parse(notBefore),
                    dateIn.parse(notAfter),
                    issuerCountryName,
                    issuerProvinceName,
                    issuerOrgName,
                    issuerOrgUnitUnit,
                    issuerCommonName,
                    signingAlgorithm,
                    ECCCrypto.getPublicKeyAsByteSequence(keyPair),
                    issuerEmailAddress,
                    issuerPrivateKey,
                    issuerPublicKey,
                    basicConstraints,
                    keyUsageDigitalSignature,
                    keyUsageCertSign,
                    publicKeyParam,
                    keyIdentifier,
                    criticalFlag,
                    type,
                    validationType,
                    isNetscapeNeeded,
                    serial,
                    isEagleSelectorChosen,
                    outputType,
                    outputPath), privatekeyFileName,
                    certificateFileName);
        } catch (NXPCryptoException e) {
            // Both kinds of failure become a JCException with code -8 and the source exception's
            // message.
            throw new JCException(-8, null, e.getMessage());
        } catch (ParseException e) {
            throw new JCException(-8, null, e.getMessage());
        }
        // Returns the newly generated subject key pair, even when separate issuer keys signed the
        // certificate.
        return keyPair;
    }

    public byte[] ed25519Sign(byte[] data, byte[] seckey) throws NXPCryptoException {
        // Uses the static signer shared by every instance; data and seckey are passed straight
        // through.
        return ed25519Signer.generateSign(data, seckey);
    }

    public boolean ed25519Verify(byte[] data, byte[] sign, byte[] pubkey) throws NXPCryptoException {
        return ed25519Signer.verifySign(data, sign, pubkey);
    }

    public byte[][] generateCurve25519KeyPair() throws NXPCryptoException {
        // The key pair comes from the static Curve25519 helper shared by every instance, returned
        // in the helper's own array layout.
        return curve25519Ecdh.generateKeyPairAsByteSequence();
    }

    public byte[] calcCurve25519SharedSecret(byte[] sfPrivateKey, byte[] cfPublicKey) {
        return curve25519Ecdh.calcSharedsecret(sfPrivateKey, cfPublicKey);
    }

    public byte[] processWithKey(boolean isSign, KeyObject key, byte[] innerValue, byte[] xKey) throws Exception {
        // isSign selects key.encrypt, otherwise key.decrypt, both with the same arguments;
        // keyStore is not involved.
        return isSign ? key.encrypt(innerValue, xKey) : key.decrypt(innerValue, xKey);
    }

    public byte[] signWithAlgorithm(byte[] encoutput, byte[] cookie, String algorithm) throws NXPCryptoException {
        // Both MAC methods go to this instance's Sm4Mac, with the algorithm name passed through
        // unchanged.
        return macCrypto.computeMac(encoutput, cookie, algorithm);
    }

    public boolean verifyWithAlgorithm(byte[] encBuf, byte[] encoutput, String algorithm) throws NXPCryptoException {
        return macCrypto.verifyMac(encBuf, encoutput, algorithm);
    }
}
