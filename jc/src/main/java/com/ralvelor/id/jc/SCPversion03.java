/*
 * Runs the host side of a GlobalPlatform SCP03 secure channel with a card reached through applet:
 * INITIALIZE UPDATE, session key derivation, cryptogram checks and EXTERNAL AUTHENTICATE, then
 * wrapping of each later command. initializeUpdate sends the host challenge and hands the reply to
 * processInitializeUpdateResponse. That method derives encKey, cmacKey and rmacKey with an
 * AES-CMAC counter KDF over both challenges, checks the card cryptogram and stores the host
 * cryptogram. externalAuthenticate, or getExternalAuthenticationAPDU followed by
 * processExternalAuthenticationAPDUResponse, then opens the session. After that, sendAPDU and
 * sendExtendedLengthAPDU wrap the command already in the applet buffer according to currentLevel:
 * they chain each C-MAC through macChain, encrypt data with an ICV built from sequenceCounter,
 * check R-MACs and decrypt R-ENC replies. Because these methods share macChain, sequenceCounter
 * and the session keys, calls must follow that order, and flush clears them.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.CryptoUtils;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.Util;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SCP version 03 implementation (Global Platform Secure Channel Protocol 03)
 */
public class SCPversion03 extends SCP {

    public static final int SCP_03_00 = 0x0B;
    public static final int SCP_03_10 = 0x0C;
    public static final int SCP_03_20 = 0x0D;
    public static final int SCP_03_30 = 0x0E;
    public static final int SCP_03_60 = 0x0F;
    public static final int SCP_03_70 = 0x10;

    public static final byte I_MASK_PSEUDO_RANDOM_CHALLENGE = (byte) 0x10;
    public static final byte I_MASK_RMAC_SUPPORT = (byte) 0x20;
    public static final byte I_MASK_RENC_SUPPORT = (byte) 0x40;

    public static final int APDU_CMAC_RMAC_CDECRYTION_RENC = 0x33;

    /**
     * BYTE_4, BYTE_6 and BYTE_7 are the purpose bytes that deriveSessionKeys passes to deriveKey.
     */
    private static final byte BYTE_0 = 0x00;
    private static final byte BYTE_1 = 0x01;
    private static final byte BYTE_4 = 0x04;
    private static final byte BYTE_6 = 0x06;
    private static final byte BYTE_7 = 0x07;

    /**
     * Counter that forms the encryption ICV. It is set to 1 once EXTERNAL AUTHENTICATE succeeds
     * and rises after each command that carries encrypted data, so host and card stay in step only
     * if every such command goes through this object.
     */
    private long sequenceCounter;

    /**
     * Running 16-byte C-MAC chain. generateCMac puts it in front of each command and replaces it
     * with the full new MAC, and the R-MAC check puts the same value in front of the response.
     */
    protected byte[] macChain = new byte[16];

    /**
     * 32-byte block filled in processInitializeUpdateResponse, with the host challenge at 16 and
     * the card challenge at 24. flush sets it back to null.
     */
    protected byte derivationData[] = null;

    /**
     * 8 bytes read from the INITIALIZE UPDATE command data. Together with cardChallenge they form
     * the 16-byte derivation context.
     */
    private byte[] hostChallenge;

    /**
     * 8 bytes taken from offsets 13 to 20 of the INITIALIZE UPDATE response.
     */
    private byte[] cardChallenge;

    private CryptoUtils crypto;

    private static final int INT_1 = 1;

    /**
     * Chain value assigned to macChain before EXTERNAL AUTHENTICATE, so the first C-MAC of a
     * session starts from sixteen zero bytes.
     */
    protected static byte[] ZERO_CHAIN = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Standard constructor.
     */
    public SCPversion03() {
        // A new instance starts at SCP_03_10, the lowest mode that setSCP accepts.
        scpOption = SCP_03_10;
        protocolId = INT_1;
        // If CryptoUtils cannot be built, the exception is only printed and crypto stays null.
        // encryptSensitiveData, encryptData and decryptData are the methods that use crypto.
        try {
            crypto = new CryptoUtils();    
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Constructor using current scp mode.
     *
     * @param scpMode - scp mode (SCP_03_10 to SCP_03_70)
     */
    public SCPversion03(int scpMode) {
        // Accepts SCP_03_10 through SCP_03_70 inclusive. SCP_03_00 lies below that range and is
        // rejected like any other value.
        if ((scpMode < SCP_03_10) || (scpMode > SCP_03_70))
            throw new JCException(-3, null, "Invalid SCP mode specified.");
        this.scpOption = scpMode;
        this.protocolId = INT_1;
        try {
            crypto = new CryptoUtils();    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets scp mode.
     *
     * @param scpMode - scp mode
     */
    public void setSCP(int scpMode) {
        // Same range as the constructor. An invalid mode throws and leaves scpOption unchanged.
        if ((scpMode >= SCP_03_10) && (scpMode <= SCP_03_70))
            scpOption = scpMode;
        else
            throw new JCException(-3, null, "Invalid SCP mode specified.");
    }

    /**
     * Sends APDU command in the secure channel.
     *
     * @param dataLength - length of data in command APDU, or -1 if case does not
     * have data (case 1 or 2)
     * @param le - expected length (Le), or -1 if case does not have Le (case 1 or 3)
     * @return two or more byte array
     */
    public byte[] sendAPDU(int dataLength, int le) {

        int offset = 0;
        byte response[] = null;
        byte[] cro = null;
        byte[] smac = null;

        // getMaxPayload bounds the plain data length before any padding or MAC is added.
        if (dataLength > getMaxPayload())
            throw new JCException(-3, null, "Maximum command data length exceeded");

        // Level 0 returns the card's reply directly, so neither setLastResponse nor the R-MAC
        // handling below runs for it.
        if (currentLevel == 0x00) { // no encryption: do not calculate C-MAC

            if (dataLength < 0) { // no command data
                // Case 1 or 2: the header is 4 bytes, and a given Le goes at index 4, making a
                // 5-byte command.
                offset = 4;
                if (le >= 0) {
                    applet.apdu[offset++] = (byte) le;
                }

                return applet.getCard().send(0, applet.apdu, 0, offset);
            } else { // set Lc
                // The caller has already placed dataLength bytes at index 5, so only Lc and the
                // optional Le are written here. Example: 3 data bytes with Le 0 give 5 + 3 + 1 = 9
                // bytes sent.
                offset = 5 + dataLength;
                applet.apdu[4] = (byte) dataLength;

                if (le >= 0) {
                    applet.apdu[offset++] = (byte) le;
                }
                return applet.getCard().send(0, applet.apdu, 0, offset);
            }
        } else if (currentLevel == 0x01 || currentLevel == 0x11) { // do not encrypt, calculate C-MAC

            // Sets CLA bit 0x04 in the buffer before the header is copied, so both the MAC input
            // and the command sent carry it.
            applet.apdu[0] |= 0x04;
            // While sessionState is 1, the caller's Lc is kept. externalAuthenticate writes 0x10 itself: 8
            // cryptogram bytes plus 8 MAC bytes.
            if (sessionState != 1) {
                // Lc counts the 8-byte C-MAC that will be appended: 10 data bytes give Lc 18.
                applet.apdu[4] = (byte) (dataLength + 8);
            }
            if (dataLength < 0) { // no command data
                // Without data, Lc is just the 8 MAC bytes, and only the 5-byte header is MACed.
                applet.apdu[4] = (byte) 0x8;
                cro = new byte[5];
            } else
                cro = new byte[5 + dataLength];

            // cro is a copy of the header and data with the final Lc, and it is exactly what the
            // C-MAC covers.
            System.arraycopy(applet.apdu, 0, cro, 0, cro.length);

            try {
                // generateCMac also advances macChain, so it must run exactly once for each
                // command sent.
                smac = generateCMac(cmacKey, cro);
            } catch (Exception exception) {
                throw new JCException(-5, null, "Could not generate C-MAC in sendAPDU()");
            }

            // The 8-byte MAC goes right after the data. Example: 10 data bytes make cro 15 bytes,
            // the MAC fills 15..22, and Le, if any, lands at 23, for 24 bytes sent.
            System.arraycopy(smac, 0, applet.apdu, cro.length, smac.length);
            if (le >= 0) {
                applet.apdu[cro.length + smac.length] = (byte) le;
                response = applet.getCard().send(0, applet.apdu, 0, (cro.length + smac.length + 1));
            } else
                response = applet.getCard().send(0, applet.apdu, 0, (cro.length + smac.length));

        } else if (currentLevel == 0x03 || currentLevel == 0x13 || currentLevel == 0x33) {
            // These levels encrypt command data. A command without data gets only the C-MAC and
            // leaves sequenceCounter unchanged.
            applet.apdu[0] |= 0x04;
            // With no data there is nothing to encrypt, so this branch mirrors the MAC-only path
            // with Lc 8.
            if (dataLength < 0) {
                applet.apdu[4] = (byte) 0x8;
                cro = new byte[5];

                System.arraycopy(applet.apdu, 0, cro, 0, cro.length);

                try {
                    smac = generateCMac(cmacKey, cro);

                } catch (Exception exception) {
                    throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
                }

                System.arraycopy(smac, 0, applet.apdu, cro.length, smac.length);
                if (le >= 0) {
                    applet.apdu[cro.length + smac.length] = (byte) le;
                    response = applet.getCard().send(0, applet.apdu, 0, (cro.length + smac.length + 1));
                } else
                    response = applet.getCard().send(0, applet.apdu, 0, (cro.length + smac.length));

            } else {
                // command data
                int snipLength = dataLength;
                byte[] toBeEncrypted = new byte[snipLength];
                System.arraycopy(applet.apdu, 5, toBeEncrypted, 0, dataLength);
                // padData always appends 0x80 and zero-fills to the next 16-byte boundary, so 10
                // bytes become 16 and 16 bytes become 32.
                toBeEncrypted = padData(toBeEncrypted);

                byte[] paddedIcv = new byte[16];
                byte[] encryptedIcv = null;
                // toByteArray gives the minimal two's-complement form: 1 becomes the single byte
                // 0x01, while 128 becomes two bytes, 0x00 0x80, because of the sign byte.
                byte[] seqCounterBytes = BigInteger.valueOf(sequenceCounter).toByteArray();

                if (seqCounterBytes.length > 16) { // unlikely, because long is only 8 bytes
                    throw new JCException(-8, applet.apdu, "Reached limit in sendAPDU()");
                }
                // The counter is written big-endian at the right end of a 16-byte block. Counter 1
                // gives 15 zero bytes and then 0x01. Encrypting that block under encKey gives the CBC
                // IV, so host and card must agree on sequenceCounter.
                offset = 16 - seqCounterBytes.length;
                for (int i = 0; i < seqCounterBytes.length; i++) {
                    paddedIcv[offset] = seqCounterBytes[i];
                    offset++;
                }

                try {
                    encryptedIcv = RawAES.aesEncrypt(encKey, paddedIcv);
                    IvParameterSpec useIV = new IvParameterSpec(encryptedIcv);
                    // NoPadding fits here because toBeEncrypted is already a multiple of 16 bytes.
                    Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                    SecretKeySpec skeySpec = new SecretKeySpec(encKey, "AES");
                    aes.init(Cipher.ENCRYPT_MODE, skeySpec, useIV);
                    toBeEncrypted = aes.doFinal(toBeEncrypted);

                    // The header is kept and the plain data is replaced by the ciphertext, which
                    // can be up to 16 bytes longer.
                    byte resCRO[] = new byte[5 + toBeEncrypted.length];
                    System.arraycopy(applet.apdu, 0, resCRO, 0, 5);
                    System.arraycopy(toBeEncrypted, 0, resCRO, 5, toBeEncrypted.length);
                    // Lc covers the encrypted data and the 8-byte C-MAC
                    resCRO[4] = (byte) (toBeEncrypted.length + 8);
                    cro = resCRO;
                } catch (Exception exception) {
                    throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
                }

                try {
                    // The C-MAC is computed after encryption, over the ciphertext and the new Lc.
                    smac = generateCMac(cmacKey, cro);
                } catch (Exception exception) {
                    throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
                }
                // cro is copied back over the buffer because its Lc, its data and the CLA byte
                // adjusted by generateCMac differ from what the caller left there.
                System.arraycopy(cro, 0, applet.apdu, 0, cro.length);
                System.arraycopy(smac, 0, applet.apdu, cro.length, smac.length);

                if (le >= 0) {
                    applet.apdu[cro.length + smac.length] = (byte) le;
                    response = applet.getCard().send(0, applet.apdu, 0, (cro.length + smac.length + 1));
                } else
                    response = applet.getCard().send(0, applet.apdu, 0, (cro.length + smac.length));

                // The counter rises only after the send, so while this response is handled,
                // sequenceCounter - 1 is the counter this command used.
                sequenceCounter++;
            }
        }

        // The raw reply, R-MAC included, is recorded first. The stripped form is recorded again
        // after the check.
        applet.getCard().getTerminal().setLastResponse(response);

        // first we need to see if response is 0x9000 and has some len
        // but also if it has to have RMAC, then we need to see if
        // got smaller len than of the RMAC
        if ((currentLevel == 0x11 || currentLevel == 0x13 || currentLevel == 0x33) && JCUtil.getStatus(response) == 0x9000
                && response.length < 10) {
            // A successful reply with an R-MAC needs at least 8 MAC bytes plus the 2 status bytes.
            // Replies with another status and fewer than 10 bytes pass this test.
            throw new JCException(-7, null,
                    "Malformed response, R-MAC expected");
        }

        // A bare status word is returned as is at every level, with no R-MAC to check.
        if (response.length == 2)
            return response;

        else if (currentLevel == 0x11 || currentLevel == 0x13 || currentLevel == 0x33) {
            byte[] rmac;

            // The MAC input is macChain, then the response data, then SW, leaving out the 8 R-MAC
            // bytes. Example: a 20-byte reply (10 data, 8 MAC, 2 SW) gives 16 + 12 = 28 bytes.
            byte[] toBeCMAC = new byte[macChain.length + response.length - 8];
            byte[] rmacToBeCompared = new byte[8];
            // The R-MAC sits just before the status word.
            System.arraycopy(response, response.length - 2 - 8, rmacToBeCompared, 0, 8);

            System.arraycopy(macChain, 0, toBeCMAC, 0, macChain.length);
            System.arraycopy(response, 0, toBeCMAC, macChain.length, response.length - 8 - 2);
            toBeCMAC[toBeCMAC.length - 2] = response[response.length - 2];
            toBeCMAC[toBeCMAC.length - 1] = response[response.length - 1];

            byte[] calculateRMAC = null;
            try {
                // macChain is read here but not changed, so it still holds the C-MAC of the
                // command that produced this reply. The check fails if another C-MAC is computed
                // in between.
                rmac = cmacOf(rmacKey, toBeCMAC);
            } catch (Exception exception) {
                throw new JCException(-5, null, "Could not generate MAC for apdu in sendAPDU()");
            }

            calculateRMAC = rmac;

            // Only the first 8 bytes of the 16-byte CMAC are compared.
            if (JCUtil.cmp(rmacToBeCompared, 0, calculateRMAC, 0, 8) != 0) {
                throw new JCException(-5, response, "R-MAC invalid");
            }

            // R-ENC: decrypt the response data
            if (currentLevel == 0x33) {
                try {
                    byte[] decrypted = null;

                    // A reply of exactly 10 bytes holds only the MAC and the status word, so there
                    // is nothing to decrypt.
                    if (response.length > 10) {
                        byte[] icvToBeEncrypted = new byte[macChain.length];
                        // The response ICV uses the counter of the command just sent, with its
                        // first byte set to 0x80. Example: if that command used counter 1, the
                        // block is 0x80, fourteen zeros, then 0x01, encrypted under encKey.
                        byte[] respCounterBytes = BigInteger.valueOf(sequenceCounter - 1).toByteArray();
                        System.arraycopy(respCounterBytes, 0, icvToBeEncrypted, icvToBeEncrypted.length - respCounterBytes.length, respCounterBytes.length);
                        icvToBeEncrypted[0] = (byte) 0x80;
                        icvToBeEncrypted = RawAES.aesEncrypt(encKey, icvToBeEncrypted);
                        IvParameterSpec useIV = new IvParameterSpec(icvToBeEncrypted);
                        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                        SecretKeySpec skeySpec = new SecretKeySpec(encKey, "AES");
                        aes.init(Cipher.DECRYPT_MODE, skeySpec, useIV);

                        // The ciphertext is everything before the R-MAC. CBC with NoPadding needs
                        // it to be a multiple of 16 bytes; otherwise doFinal throws and the catch
                        // below reports it as JCException -8.
                        toBeCMAC = new byte[response.length - 8 - 2];
                        System.arraycopy(response, 0, toBeCMAC, 0, toBeCMAC.length);
                        decrypted = aes.doFinal(toBeCMAC);

                        // Scans back from the end past zero bytes to the 0x80 marker, whose index
                        // is the plaintext length. Example: 5 data bytes, then 0x80, then ten
                        // zeros give padindex 5 and a 7-byte result once SW is appended.
                        int padindex = decrypted.length - 1;

                        // strip the 0x80 padding
                        while (padindex > 0 && decrypted[padindex] == 0x0)
                            padindex--;

                        // If the scan reaches index 0, padindex ends at 0 and only the status word
                        // is kept.
                        while (padindex > 0 && decrypted[padindex] != (byte) 0x80)
                            padindex--;

                        byte res[] = new byte[padindex + 2];
                        System.arraycopy(decrypted, 0, res, 0, padindex);
                        res[res.length - 2] = response[response.length - 2];
                        res[res.length - 1] = response[response.length - 1];

                        response = res;
                    } else {
                        // No encrypted data: only the status word is kept.
                        byte res[] = new byte[0 + 2];
                        res[res.length - 2] = response[response.length - 2];
                        res[res.length - 1] = response[response.length - 1];
                        response = res;
                    }

                } catch (Exception exception) {
                    throw new JCException(-8, null, "Could not decrypt response in sendAPDU()");
                }

            } else {
                // R-MAC only: strip the R-MAC
                byte res[] = new byte[response.length - 8];
                // Keeps the data and SW and drops the 8 R-MAC bytes between them. Example: a
                // 20-byte reply becomes 12 bytes.
                System.arraycopy(response, 0, res, 0, response.length - 2 - 8);
                System.arraycopy(response, response.length - 2, res, response.length - 2 - 8, 2);
                response = res;
            }

            // if anything was changed, set to response
            applet.getCard().getTerminal().setLastResponse(response);

        }
        return response;
    }

    /**
     * Sends extended length APDU command in the secure channel.
     *
     * @param dataLength - length of data in command APDU, or -1 if case does not
     * have data (case 1 or 2)
     * @param le - expected length (Le), or -1 if case does not have Le (case 1 or 3)
     * @return two or more byte array
     */
    public byte[] sendExtendedLengthAPDU(int dataLength, int le) {

        int offset = 0;
        byte response[] = null;
        byte[] cro = null;
        byte[] smac = null;

        // This variant works on applet.extLenApdu, whose header is CLA INS P1 P2, then 0x00 and a
        // two-byte Lc, so data starts at index 7.
        if (dataLength > getMaxPayLoadForExtendedLengthApdu())
            throw new JCException(-3, null, "Maximum command data length exceeded");

        if (currentLevel == 0x00) {
            // no encryption: do not calculate C-MAC

            offset = 4;
            // The 0x00 byte at index 4 is written even when there is no data, so Le then follows
            // as two bytes at 5 and 6.
            applet.extLenApdu[offset++] = (byte) 0x00;
            if (dataLength >= 0) {
                applet.extLenApdu[offset++] = (byte) ((dataLength >> 8) & 0xFF);
                applet.extLenApdu[offset++] = (byte) ((dataLength >> 0) & 0xFF);
                // Skips over the data that the caller already placed at index 7.
                offset += dataLength;
            }
            if (le >= 0) {
                // Le is written as two bytes, high byte first. Example: Le 0x0102 writes 0x01 and
                // then 0x02.
                applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
                applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
            }

            // As in sendAPDU at level 0, the reply is returned without being recorded or checked.
            return applet.getCard().send(0, applet.extLenApdu, 0, offset);

        } else if (currentLevel == 0x01 || currentLevel == 0x11) {
            // do not encrypt, calculate C-MAC
            applet.extLenApdu[0] |= 0x04;
            // While sessionState is 1 the caller's Lc stays, as in sendAPDU. Otherwise the
            // two-byte Lc is set to include the 8-byte MAC.
            if (sessionState != 1)
                setExtendedLc(applet.extLenApdu, dataLength + 8);

            if (dataLength < 0) { // no command data
                setExtendedLc(applet.extLenApdu, 8);
                // Without data, the part MACed is the 7 bytes up to and including the Lc.
                cro = new byte[7];
            } else
                // standard size cro + the data
                cro = new byte[7 + dataLength];

            System.arraycopy(applet.extLenApdu, 0, cro, 0, cro.length);

            try {
                smac = generateCMac(cmacKey, cro);
            } catch (Exception exception) {
                throw new JCException(-5, null, "Could not generate C-MAC in sendAPDU()");
            }

            System.arraycopy(smac, 0, applet.extLenApdu, cro.length, smac.length);
            // offset now points past the MAC, where the two-byte Le, if any, goes.
            offset = cro.length + smac.length;
            if (le >= 0) {
                applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
                applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
            }

            response = applet.getCard().send(0, applet.extLenApdu, 0, offset);

        } else if (currentLevel == 0x03 || currentLevel == 0x13 || currentLevel == 0x33) {
            applet.extLenApdu[0] |= 0x04;
            if (dataLength < 0) {
                setExtendedLc(applet.extLenApdu, 8);
                cro = new byte[7];

                System.arraycopy(applet.extLenApdu, 0, cro, 0, cro.length);

                try {
                    smac = generateCMac(cmacKey, cro);
                } catch (Exception exception) {
                    throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
                }

                System.arraycopy(smac, 0, applet.extLenApdu, cro.length, smac.length);
                offset = cro.length + smac.length;

                if (le >= 0) {
                    applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
                    applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
                }
                response = applet.getCard().send(0, applet.extLenApdu, 0, offset);
            } else {
                // command data
                int snipLength = dataLength;
                byte[] toBeEncrypted = new byte[snipLength];
                // Extended data starts at index 7, after the three-byte length field.
                System.arraycopy(applet.extLenApdu, 7, toBeEncrypted, 0, dataLength);
                toBeEncrypted = padData(toBeEncrypted);

                byte[] paddedIcv = new byte[16];
                byte[] encryptedIcv = null;
                byte[] seqCounterBytes = BigInteger.valueOf(sequenceCounter).toByteArray();

                if (seqCounterBytes.length > 16) { // unlikely, because long is only 8 bytes
                    throw new JCException(-8, applet.extLenApdu, "Reached limit in sendAPDU()");
                }
                offset = 16 - seqCounterBytes.length;
                for (int i = 0; i < seqCounterBytes.length; i++) {
                    paddedIcv[offset] = seqCounterBytes[i];
                    offset++;
                }
                try {
                    encryptedIcv = RawAES.aesEncrypt(encKey, paddedIcv);
                    IvParameterSpec useIV = new IvParameterSpec(encryptedIcv);
                    Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                    SecretKeySpec skeySpec = new SecretKeySpec(encKey, "AES");
                    aes.init(Cipher.ENCRYPT_MODE, skeySpec, useIV);
                    toBeEncrypted = aes.doFinal(toBeEncrypted);

                    byte resCRO[] = new byte[7 + toBeEncrypted.length];
                    System.arraycopy(applet.extLenApdu, 0, resCRO, 0, 7);
                    System.arraycopy(toBeEncrypted, 0, resCRO, 7, toBeEncrypted.length);
                    cro = resCRO;
                    // Lc is set on cro after encryption, so the MAC covers the ciphertext length
                    // plus 8. Example: 20 data bytes pad to 32, giving Lc 40.
                    setExtendedLc(cro, toBeEncrypted.length + 8);
                } catch (Exception exception) {
                    throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
                }

                try {
                    smac = generateCMac(cmacKey, cro);
                } catch (Exception exception) {
                    throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
                }

                System.arraycopy(cro, 0, applet.extLenApdu, 0, cro.length);
                System.arraycopy(smac, 0, applet.extLenApdu, cro.length, smac.length);

                offset = cro.length + smac.length;

                if (le >= 0) {
                    applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
                    applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
                }
                response = applet.getCard().send(0, applet.extLenApdu, 0, offset);

                // Same counter rule as in sendAPDU: it rises after the send.
                sequenceCounter++;
            }
        }

        // Only the raw reply is recorded here. Unlike sendAPDU, this method does not pass the
        // stripped reply to setLastResponse afterwards.
        applet.getCard().getTerminal().setLastResponse(response);

        // first we need to see if response is 0x9000 and has some len
        // but also if it has to have RMAC, then we need to see if
        // got smaller len than of the RMAC
        if ((currentLevel == 0x11 || currentLevel == 0x13 || currentLevel == 0x33) && JCUtil.getStatus(response) == 0x9000
                && response.length < 10) {
            throw new JCException(-7, null,
                    "Malformed response, R-MAC expected");
        }

        if (response.length == 2)
            return response;

        else if (currentLevel == 0x11 || currentLevel == 0x13 || currentLevel == 0x33) {
            byte[] rmac;

            // Same R-MAC input as in sendAPDU: macChain, then the response data and SW without the
            // 8 MAC bytes.
            byte[] toBeCMAC = new byte[macChain.length + response.length - 8];
            byte[] rmacToBeCompared = new byte[8];
            System.arraycopy(response, response.length - 2 - 8, rmacToBeCompared, 0, 8);

            System.arraycopy(macChain, 0, toBeCMAC, 0, macChain.length);
            System.arraycopy(response, 0, toBeCMAC, macChain.length, response.length - 8 - 2);
            toBeCMAC[toBeCMAC.length - 2] = response[response.length - 2];
            toBeCMAC[toBeCMAC.length - 1] = response[response.length - 1];

            byte[] calculateRMAC = null;
            try {
                rmac = cmacOf(rmacKey, toBeCMAC);
            } catch (Exception e) {
                throw new JCException(-5, null, "Could not generate MAC for apdu in sendAPDU()");
            }

            calculateRMAC = rmac;

            if (JCUtil.cmp(rmacToBeCompared, 0, calculateRMAC, 0, 8) != 0) {
                throw new JCException(-5, response, "R-MAC invalid");
            }

            // R-ENC: decrypt the response data
            if (currentLevel == 0x33) {
                try {

                    byte[] decrypted = null;

                    // Same ICV and padding-removal rules as the R-ENC branch of sendAPDU.
                    if (response.length > 10) {
                        byte[] icvToBeEncrypted = new byte[macChain.length];
                        byte[] respCounterBytes = BigInteger.valueOf(sequenceCounter - 1).toByteArray();
                        System.arraycopy(respCounterBytes, 0, icvToBeEncrypted, icvToBeEncrypted.length - respCounterBytes.length, respCounterBytes.length);
                        icvToBeEncrypted[0] = (byte) 0x80;
                        icvToBeEncrypted = RawAES.aesEncrypt(encKey, icvToBeEncrypted);
                        IvParameterSpec useIV = new IvParameterSpec(icvToBeEncrypted);
                        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                        SecretKeySpec skeySpec = new SecretKeySpec(encKey, "AES");
                        aes.init(Cipher.DECRYPT_MODE, skeySpec, useIV);

                        toBeCMAC = new byte[response.length - 8 - 2];
                        System.arraycopy(response, 0, toBeCMAC, 0, toBeCMAC.length);
                        decrypted = aes.doFinal(toBeCMAC);

                        int padindex = decrypted.length - 1;

                        // strip the 0x80 padding
                        while (padindex > 0 && decrypted[padindex] == 0x0)
                            padindex--;

                        while (padindex > 0 && decrypted[padindex] != (byte) 0x80)
                            padindex--;

                        byte res[] = new byte[padindex + 2];
                        System.arraycopy(decrypted, 0, res, 0, padindex);
                        res[res.length - 2] = response[response.length - 2];
                        res[res.length - 1] = response[response.length - 1];

                        response = res;
                    } else {
                        byte res[] = new byte[0 + 2];
                        res[res.length - 2] = response[response.length - 2];
                        res[res.length - 1] = response[response.length - 1];
                        response = res;
                    }

                } catch (Exception exception) {
                    throw new JCException(-8, null, "Could not decrypt response in sendAPDU()");
                }

            } else {
                // R-MAC only: strip the R-MAC
                byte res[] = new byte[response.length - 8];
                // Drops the R-MAC and keeps the data plus SW.
                System.arraycopy(response, 0, res, 0, response.length - 2 - 8);
                System.arraycopy(response, response.length - 2, res, response.length - 2 - 8, 2);
                response = res;
            }

        }
        return response;
    }

    /**
     * Appends 0x80 and then zeros up to a multiple of 16, so at least one byte is always added.
     */
    private byte[] padData(byte[] dataToBePadded) {
        byte[] paddedData = null;

        // padlen is the number of zeros after 0x80, and a value of 16 means that data plus 0x80
        // already fills a block. Example: 15 bytes give 16 % 16 = 0 and padlen 16, so the else
        // branch makes 16 bytes; 10 bytes give padlen 5, also 16 bytes.
        int padlen = 16 - ((dataToBePadded.length + 1) % 16);
        if (padlen != 16) {
            paddedData = new byte[dataToBePadded.length + 1 + padlen];
        } else {
            paddedData = new byte[dataToBePadded.length + 1];
        }

        System.arraycopy(dataToBePadded, 0, paddedData, 0, dataToBePadded.length);
        paddedData[dataToBePadded.length] = (byte) 0x80;

        return paddedData;
    }

    /**
     * Public access to padData, which encryptData uses.
     */
    public byte[] getPaddedCmdCRO(byte[] toBePadded) {
        return padData(toBePadded);
    }

    /**
     * Returns 0 after the SCP03 reply has been processed. If the card reports an SCP identifier
     * other than 03, it returns that byte instead and derives nothing.
     */
    public int initializeUpdate() {
        byte response[] = null;

        // prepareInitializeUpdateAPDU fills applet.apdu. The 8 bytes at 5..12 are saved as the
        // host challenge before sendAPDU can change the buffer.
        prepareInitializeUpdateAPDU();

        hostChallenge = Arrays.copyOfRange(applet.apdu, 5, 13);
        // Sent through sendAPDU with 8 data bytes and Le 0, so it is wrapped according to whatever
        // currentLevel holds.
        response = sendAPDU(8, 0);
        JCUtil.check9000(response);

        // only SCP03 responses are processed here
        if (response[11] != 03) {
            // The byte is sign-extended, so values of 0x80 and above come back negative.
            return response[11];
        } else {
            processInitializeUpdateResponse(response);
            return 0;
        }
    }

    /**
     * Reads this layout from the reply: key version at 10, SCP identifier at 11, card challenge at
     * 13..20 and card cryptogram at 21..28, with SW last.
     */
    public void processInitializeUpdateResponse(byte[] response) {
        byte[] cto;

        // Reads the host challenge from applet.apdu again, so when this method is called on its own,
        // applet.apdu must still hold the INITIALIZE UPDATE data.
        hostChallenge = Arrays.copyOfRange(applet.apdu, 5, 13);
        JCUtil.check9000(response);

        // The accepted lengths are 31 (29 bytes plus SW) and 34 (32 bytes plus SW). Any other
        // length throws before anything but hostChallenge has changed.
        if (response.length != 34 && response.length != 31) {
            throw new JCException(-4, response, "Wrong R-APDU length");
        }

        if (response[11] == (byte) 0x01)
            protocolId = INT_1;

        // A non-zero keySet must match the version the card reports. When keySet is zero, the
        // reported version is adopted as unsigned, so 0xFF becomes 255, not -1.
        if (keySet != 0) {
            if (response[10] != (byte) keySet)
                throw new JCException(-4, response, "Key set version mismatch");
        } else {
            keySet = ((int) response[10]) & 0xFF;
        }

        // Key version 0xFF selects the default-version path in getSCPKeys, including its fallback
        // to one shared key.
        if (keySet == 0xFF) {
            initKey = true;
        } else
            initKey = false;

        // keys[0], keys[1] and keys[2] come from key identifiers 1, 2 and 3 of that version.
        OPKey[] keys = getSCPKeys(keySet, initKey);

        cardChallenge = Arrays.copyOfRange(response, 13, 21);

        derivationData = new byte[32];
        for (int i = 0; i < 11; i++)
            derivationData[i] = (byte) 0x0;
        System.arraycopy(hostChallenge, 0, derivationData, 16, hostChallenge.length);
        System.arraycopy(cardChallenge, 0, derivationData, 24, cardChallenge.length);

        // Session keys must exist before either cryptogram is computed, since both are derived
        // from cmacKey with the two challenges as context.
        try {
            deriveSessionKeys(keys);
        } catch (Exception e) {
            throw new JCException(-5, null, "could not derive session keys. ");
        }

        // The card cryptogram is the 8 bytes that follow the card challenge.
        cto = Arrays.copyOfRange(response, 21, 29);

        byte[] calculatedCTO = null;

        try {
            // Purpose 0x00 gives the card cryptogram compared with offsets 21..28. Purpose 0x01
            // gives the host cryptogram kept in hostCryptogram.
            calculatedCTO = calculateCryptogram(cmacKey, ((byte) 0x0));
        } catch (Exception e) {
            throw new JCException(-5, null, "could not Calculate Card Cryptogram.");
        }

        // On a mismatch the new session keys stay set, but hostCryptogram and sessionState are not
        // updated.
        if (JCUtil.cmp(cto, 0, calculatedCTO, 0, 8) != 0)
            throw new JCException(-5, response, "Card cryptogram invalid");

        try {
            // hostCryptogram is what externalAuthenticate and getExternalAuthenticationAPDU send,
            // and both refuse to run while it is null.
            hostCryptogram = calculateCryptogram(cmacKey, ((byte) 0x1));
        } catch (Exception e) {
            throw new JCException(-5, null, "could not Calculate Host Cryptogram.");
        }

        levelMask = 22;
        // sessionState is 1 here and becomes 2 after EXTERNAL AUTHENTICATE succeeds. beginRMACSession and
        // endRMACSession require 2.
        sessionState = 1;
    }

    /**
     * Needs processInitializeUpdateResponse first, because it relies on hostCryptogram and on the
     * session keys that method derived.
     */
    public void externalAuthenticate(int securityLevel) {
        // currentLevel is 0x01 while EXTERNAL AUTHENTICATE is sent, so sendAPDU only adds a C-MAC. The
        // requested level applies to the commands that follow.
        currentLevel = 0x01;
        if (hostCryptogram == null)
            throw new JCException(-7, null, "No previous initialize update");

        // CLA 0x84 and INS 0x82, with the requested level as P1.
        applet.setHeader(0x84, 0x82, securityLevel, 0x00);
        applet.apdu[4] = (byte) 0x10; // Lc
        System.arraycopy(hostCryptogram, 0, applet.apdu, 5, hostCryptogram.length); // host cryptogram
        // Restarting the chain here makes this command's C-MAC the first link that later commands
        // build on.
        macChain = ZERO_CHAIN; // ICV
        // sendAPDU keeps Lc 0x10 because sessionState is still 1. It MACs the 13-byte header plus
        // cryptogram and appends the MAC, so 21 bytes are sent with no Le.
        JCUtil.check9000(sendAPDU(hostCryptogram.length, -1));
        sessionState = 2;
        currentLevel = securityLevel;
        // The first encrypted command after authentication uses counter 1.
        sequenceCounter = 1;
    }

    /**
     * Must run after both challenges are set, since deriveKey reads them through
     * buildDerivationContext. Each session key has the same length as its source key.
     */
    protected void deriveSessionKeys(OPKey[] keys) throws Exception {
        final int ENC_KEY_INDEX = 0;
        final int CAL_KEY_INDEX = 1;
        final int RMAC_KEY_INDEX = 2;

        // dekKey keeps keys[2] material as it is, without derivation, and encryptSensitiveData uses it.
        // cmacKey and rmacKey both come from keys[1], with purposes 6 and 7; encKey comes from keys[0], with
        // purpose 4.
        dekKey = keys[RMAC_KEY_INDEX].getMaterial();

        cmacKey = deriveKey(BYTE_6, keys[CAL_KEY_INDEX].getMaterial());
        encKey = deriveKey(BYTE_4, keys[ENC_KEY_INDEX].getMaterial());
        rmacKey = deriveKey(BYTE_7, keys[CAL_KEY_INDEX].getMaterial());
    }

    /**
     * For the default version, if any lookup throws JCException, all three slots share one key
     * built from the card info string cminitkey, or from defaultKey when that lookup fails. Every key must
     * be AES, or JCException -3 is thrown.
     */
    OPKey[] getSCPKeys(int version, boolean isDefaultVersion) {
        OPKey[] keys = new OPKey[3];

        if (isDefaultVersion) {
            try {
                // Key identifiers 1, 2 and 3 of the given version fill slots 0, 1 and 2, which
                // deriveSessionKeys uses as the encryption, MAC and data-encryption sources.
                keys[0] = applet.appletKeys.getKey(version, 1);
                keys[1] = applet.appletKeys.getKey(version, 2);
                keys[2] = applet.appletKeys.getKey(version, 3);
            } catch (JCException jce) {
                // has no personalization and the default key is not present
                byte cmkey[];
                try {
                    cmkey = JCInfo.toByteArray(applet.getCard().getInfo().findString("cminitkey"));
                } catch (Exception exception) {
                    cmkey = defaultKey;
                }
                // One key object is built and shared by all three slots, so every session key
                // comes from the same material.
                keys[0] = new OPKey(0xFF, 1, 0x88, cmkey);
                keys[1] = keys[0];
                keys[2] = keys[0];
            }
        } else {
            // Outside the default version, a JCException for a missing key reaches the caller.
            keys[0] = applet.appletKeys.getKey(version, 1);
            keys[1] = applet.appletKeys.getKey(version, 2);
            keys[2] = applet.appletKeys.getKey(version, 3);
        }

        // The check runs after both paths, so the fallback key must also report AES.
        if (!(keys[0].isAESKey() && keys[1].isAESKey() && keys[2].isAESKey())) {
            throw new JCException(-3, null, "Keys in keySet " + version + " must be AES keys !");
        }
        return keys;
    }

    /**
     * Needs an authenticated session. It sends a fixed header with no data and no Le through
     * sendAPDU, so the command is MACed and, at R-MAC levels, its reply is checked.
     */
    public void beginRMACSession(int mode, byte[] data, int dataOffset, int le) {
        if (sessionState != 2)
            throw new JCException(-7, null, "SCP secure session not established");

        applet.setHeader(0x84, 0x7A, 0x10, 0x01);
        JCUtil.check9000(sendAPDU(-1, -1));
    }

    /**
     * Needs sessionState 2, like beginRMACSession, and sends a fixed header with no data through
     * sendAPDU.
     */
    public void endRMACSession() {
        if (sessionState != 2)
            throw new JCException(-7, null, "SCP secure session not established");

        applet.setHeader(0x84, 0x78, 00, 03);
        JCUtil.check9000(sendAPDU(-1, -1));
    }

    /**
     * macChain is zeroed in place. scpOption becomes 0, which is outside the range the constructors and
     * setSCP accept.
     */
    public void flush() {
        dekKey = null;
        rmacKey = null;
        encKey = null;
        cmacKey = null;
        hostCryptogram = null;
        currentLevel = 0;
        else_ = null;
        JCUtil.arrayFill(macChain, 0, 16, (byte) 0);
        // Only the first 8 bytes of rmacIcv are cleared.
        JCUtil.arrayFill(rmacIcv, 0, 8, (byte) 0);
        sessionState = 0;
        levelMask = 0;
        scpOption = 0;
        derivationData = null;
        // A new INITIALIZE UPDATE and authentication are needed before secure messaging can
        // resume.
        sequenceCounter = 0;
    }

    /**
     * Host challenge followed by card challenge, 16 bytes in all. Both must have been set by
     * processInitializeUpdateResponse before any derivation.
     */
    private byte[] buildDerivationContext() {
        byte[] derivationContext = new byte[hostChallenge.length + cardChallenge.length];

        System.arraycopy(hostChallenge, 0, derivationContext, 0, hostChallenge.length);
        System.arraycopy(cardChallenge, 0, derivationContext, hostChallenge.length, cardChallenge.length);

        return derivationContext;
    }
    
    /**
     * The output length equals the source key length, so a 16-byte static key yields a 16-byte
     * session key.
     */
    private byte[] deriveKey(byte purpose, byte[] keyToUse) throws Exception {
        short keySize = (short) keyToUse.length;
        return deriveKey(purpose, buildDerivationContext(), keyToUse, keySize);
    }

    /**
     * The 16-byte block holds zeros in 0..10, the purpose at 11, zero at 12, the first two bytes
     * of Util.shortToByte(s) at 13..14 and the block counter at 15, followed by the context. s is keySize * 8:
     * 128 for a 16-byte key, 64 for a cryptogram.
     */
    private byte[] deriveKey(byte purpose, byte[] context, byte[] keyToUse, short keySize) throws Exception {
        // keySize is the output length in bytes; the switch below writes outputs of 8, 16, 24 and
        // 32 bytes.
        byte[] derivedKeys = new byte[keySize];
        int counter = 1;
        int kBufferSize = 16;

        short s = (short) keySize;
        s = (short) (s * 8);
        byte[] KBITS = null;
        try {
            KBITS = Util.shortToByte(s);
        } catch (Exception e1) {
           e1.printStackTrace();
        }

        byte[] derivationBuff = new byte[kBufferSize + context.length];
        
        // derivation constant; byte 12 stays as the zero separator
        derivationBuff[11] = purpose;

        derivationBuff[13] = KBITS[0];
        derivationBuff[14] = KBITS[1];

        // The block counter starts at 1. Outputs of 24 and 32 bytes need a second CMAC with
        // counter 2.
        derivationBuff[15] = (byte)counter;
        System.arraycopy(context, 0, derivationBuff, kBufferSize, context.length);

        // aesCmac takes the data first and the key second, the reverse of cmacOf.
        byte[] macResult = aesCmac(derivationBuff, keyToUse);
        switch (keySize) {
            case 16:
                System.arraycopy(macResult, 0, derivedKeys, 0, 16);
                break;
            case 32:
                // 32 bytes: two full CMAC blocks, with counters 1 and 2.
                System.arraycopy(macResult, 0, derivedKeys, 0, 16);
                derivationBuff[15] = (byte)(counter + 1);
                System.arraycopy(aesCmac(derivationBuff, keyToUse), 0, derivedKeys, 16, 16);
                break;
            case 24:
                // 24 bytes: the full first block plus the first 8 bytes of the second.
                System.arraycopy(macResult, 0, derivedKeys, 0, 16);
                derivationBuff[15] = (byte)(counter + 1);
                System.arraycopy(aesCmac(derivationBuff, keyToUse), 0, derivedKeys, 16, 8);
                break;
            case 8:
                // 8 bytes: the first half of one block, used for the 64-bit cryptograms.
                System.arraycopy(macResult, 0, derivedKeys, 0, 8);
                break;

            default:

                break;
        }

        return derivedKeys;
    }

    /**
     * A message that is already a multiple of 16 bytes goes to CMACCalculator unpadded with false;
     * any other message is first padded by padData and flagged true. Example: a 16-byte chain plus
     * a 5-byte header is 21 bytes and goes in padded to 32.
     */
    private byte[] cmacOf(byte[] key, byte[] message) throws Exception {
        byte[] mac = null;

        try {
            if (message.length % 16 == 0) {
                mac = CMACCalculator.macGeneration(key, message, false);
            } else {
                mac = CMACCalculator.macGeneration(key, padData(message), true);
            }
        } catch (Exception exception) {
            // The error is logged, and the original exception is rethrown.
            JCShell.error(exception.getMessage());
            throw exception;
        }

        return mac;

    }

    /**
     * Wraps cmacOf and turns any failure into JCException -5.
     */
    public byte[] make_cmac_cro(byte[] key, byte[] message) {
        try {
            return cmacOf(key, message);
        } catch (Exception exception) {
            throw new JCException(-5, null, "Could not calculate CMAC");
        }
    }

    /**
     * BouncyCastle CMAC over AES with a 128-bit tag, so the result is 16 bytes. The AES key size
     * follows the length of the key array.
     */
    private byte[] aesCmac(byte[] data, byte[] key) {
        byte[] res = new byte[16];

        KeyParameter keyParam = new KeyParameter(key);
        AESEngine cipher = new AESEngine();

        Mac cMac = new CMac(cipher, 128);
        cMac.init(keyParam);
        cMac.update(data, 0, data.length);
        cMac.doFinal(res, 0);

        return res;
    }

    /**
     * Produces an 8-byte cryptogram: the KDF with a 64-bit output over the same host-and-card
     * challenge context as the session keys.
     */
    private byte[] calculateCryptogram(byte[] skey, byte purpose) throws Exception {
        return deriveKey(purpose, buildDerivationContext(), skey, (short)8);
    }

    public byte[] calculateCryptogramCRO(byte[] skey, byte purpose) throws Exception {
        return calculateCryptogram(skey, purpose);
    }

    /**
     * Returns the first 8 bytes as the C-MAC, while the full 16 bytes stay in macChain for the
     * next command and for the R-MAC check.
     */
    private byte[] generateCMac(byte[] sessionKey, byte[] data) throws Exception {
        byte[] currentCmac = data;
        byte[] ret = null;

        // Forces the low nibble of the first byte to 0x4 in the array passed in, so 0x80, 0x87 and
        // 0x8C all become 0x84 before MACing. sendAPDU passes cro, a copy, and only its encrypting
        // branch copies the altered byte back into applet.apdu.
        currentCmac[0] &= 0xF0;
        currentCmac[0] |= 0x04;
        currentCmac[0] &= 0xF7; // rest all bits apart from gp bits, C-MAC, C-DECRYPTION, RMAC,
                                // RENCRYPT
        
        byte[] data8toc44 = Util.concatByteArray(macChain, currentCmac);
        // The chain comes first: a 13-byte command gives 16 + 13 = 29 bytes, which cmacOf pads to
        // 32.
        macChain = cmacOf(sessionKey, data8toc44);

        ret = Util.arraySlice(macChain, 0, 8);
        return ret;
    }

    /**
     * Public access that advances macChain exactly as sendAPDU does.
     */
    public byte[] generate_apdu_command_mac_cro(byte[] sessionKey, byte[] data) throws Exception {
        return generateCMac(sessionKey, data);
    }

    /**
     * The rows are the field arrays themselves, in the order encKey, cmacKey, dekKey, rmacKey, and after flush
     * they are null.
     */
    public byte[][] getSessionKeys() {
        // The 16-byte rows allocated here are replaced by the key fields, so a row can be null or
        // have another length.
        byte[][] result = new byte[4][16];

        result[0] = encKey;
        result[1] = cmacKey;
        result[2] = dekKey;
        result[3] = rmacKey;

        return result;
    }

    /**
     * cipherMode must be ECB or CBC in any letter case; null or any other value throws JCException
     * -3. The key is dekKey, the underived material of keys[2].
     */
    public byte[] encryptSensitiveData(byte[] data, String cipherMode) throws Exception {

        byte[] encryptedData = null;

        if (cipherMode != null && cipherMode.equalsIgnoreCase("ECB")) {
            encryptedData = crypto.aesEncryptECB(dekKey, crypto.checkData(data));
        } else if (cipherMode != null && cipherMode.equalsIgnoreCase("CBC")) {
            encryptedData = crypto.aesEncryptCBC(dekKey, crypto.checkData(data));
        } else {
            throw new JCException(-3, null, "Unsupported mode " + cipherMode + " for Sensitive data encryption in SCP02");
        }

        return encryptedData;
    }

    /**
     * Encrypts data the way sendAPDU encrypts command data and raises sequenceCounter on success,
     * but adds no MAC and sends nothing. A later sendAPDU with data then uses the next counter
     * value.
     */
    public byte[] encryptData(byte[] data) throws Exception {
        int offset = 0;
        byte[] paddedIcv = new byte[16];
        byte[] encryptedIcv = null;

        byte[] paddedData = getPaddedCmdCRO(data);

        byte[] seqCounterBytes = BigInteger.valueOf(sequenceCounter).toByteArray();
        if (seqCounterBytes.length > 16) { // unlikely, because long is only 8 bytes
            throw new JCException(-8, applet.apdu, "Reached limit in encryptData()");
        }
        offset = 16 - seqCounterBytes.length;
        for (int i = 0; i < seqCounterBytes.length; i++) {
            paddedIcv[offset] = seqCounterBytes[i];
            offset++;
        }

        try {
            // Here the ICV block is encrypted with crypto.aesEncryptECB instead of RawAES.
            encryptedIcv = crypto.aesEncryptECB(encKey, paddedIcv);
            IvParameterSpec useIV = new IvParameterSpec(encryptedIcv);
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(encKey, "AES");
            aes.init(Cipher.ENCRYPT_MODE, skeySpec, useIV);
            data = aes.doFinal(paddedData);

            sequenceCounter++;
        } catch (Exception exception) {
            throw new JCException(-8, null, "Could not encrypt cmd in encryptData()");
        }

        return data;
    }

     
    /**
     * MACs data followed by command, with data standing in for the chain. macChain is neither read
     * nor changed, and command[0] is altered in place the same way as in generateCMac.
     */
    public byte[] calculateCmac(byte[] sessionMacKey, byte[] command, byte[] data) throws Exception {
        byte[] currentCmac = command;
        currentCmac[0] &= 0xF0;
        currentCmac[0] |= 0x04;
        currentCmac[0] &= 0xF7; // rest all bits apart from gp bits, C-MAC, C-DECRYPTION, RMAC,
                                // RENCRYPT

        byte[] data8toc44 = Util.concatByteArray(data, currentCmac);
        byte[] response = make_cmac_cro(sessionMacKey, data8toc44);
        byte[] ret = Util.arraySlice(response, 0, 8);
        return ret;
    }

    public byte[] decryptData(byte[] data) throws Exception {
        int offset = 0;
        byte[] paddedIcv = new byte[16];
        byte[] encryptedIcv = null;

        byte[] seqCounterBytes = BigInteger.valueOf(sequenceCounter - 1).toByteArray(); // counter of the command just sent
        if (seqCounterBytes.length > 16) { // unlikely, because long is only 8 bytes
            throw new JCException(-8, applet.apdu, "Reached limit in encryptData()");
        }
        offset = 16 - seqCounterBytes.length;
        for (int i = 0; i < seqCounterBytes.length; i++) {
            paddedIcv[offset] = seqCounterBytes[i];
            offset++;
        }
        // Built like the response ICV in sendAPDU: first byte 0x80 and the counter of the last
        // command. Example: counter 1 gives 0x80, fourteen zeros, then 0x01.
        paddedIcv[0] = (byte) 0x80;

        try {
            encryptedIcv = crypto.aesEncryptECB(encKey, paddedIcv);
            IvParameterSpec useIV = new IvParameterSpec(encryptedIcv);
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(encKey, "AES");
            aes.init(Cipher.DECRYPT_MODE, skeySpec, useIV);

            // The plaintext keeps its 0x80 padding, since nothing is stripped here, and data must
            // be a multiple of 16 bytes.
            data = aes.doFinal(data);
        } catch (Exception exception) {
            throw new JCException(-8, null, "Could not encrypt cmd in encryptData()");
        }
        return data;
    }

    /**
     * Advances macChain through generateCMac and alters data[0] in place.
     */
    public byte[] calculateCMAC(byte[] data) {

        try {
            byte[] mac = generateCMac(cmacKey, data);
            return mac;
        } catch (Exception e) {
            throw new JCException(-8, null, "Error in calculating C-MAC. ");
        }

    }

    /**
     * Uses data as the chain prefix and leaves macChain as it is.
     */
    public byte[] calculateCMAC(byte[] header, byte[] data) {

        try {
            byte[] mac = calculateCmac(cmacKey, header, data);
            return mac;
        } catch (Exception e) {
            throw new JCException(-8, null, "Error in calculating C-MAC. ");
        }

    }
    
    /**
     * Builds the EXTERNAL AUTHENTICATE command but does not send it. The caller sends it and
     * passes the reply to processExternalAuthenticationAPDUResponse.
     */
    public byte[] getExternalAuthenticationAPDU(int securityLevel) {
        byte[] smac;
        byte[] command;
        byte[] unsignedCommand;
        // currentLevel is set to 1 while the command is built, as externalAuthenticate does.
        currentLevel = 1;
        if (hostCryptogram == null)
            throw new JCException(-7, null, "No previous initialize update");

        // 5 + 8 + 8 = 21 bytes in all, with Lc 0x10 covering the cryptogram and the MAC.
        int commandlen = 5 + hostCryptogram.length + 8; // header len + host cryptogram data + expected len of
                                             // CMAC

        command = new byte[commandlen];
        command[0] = (byte) 0x84; // CLA
        command[1] = (byte) 0x82; // INS
        command[2] = (byte) securityLevel; // P1
        command[3] = (byte) 0x00; // P2
        command[4] = (byte) 0x10; // Lc

        // pendingLevel keeps the requested level until processExternalAuthenticationAPDUResponse copies it
        // into currentLevel.
        pendingLevel = securityLevel;

        System.arraycopy(hostCryptogram, 0, command, 5, hostCryptogram.length); // host cryptogram
        // The chain restarts here, as in externalAuthenticate, so this MAC becomes the first link
        // of the session.
        macChain = ZERO_CHAIN; // ICV

        unsignedCommand = new byte[5 + hostCryptogram.length];

        System.arraycopy(command, 0, unsignedCommand, 0, unsignedCommand.length);

        try {
            // Only the 13 bytes of header and cryptogram are MACed. calculateCMAC also advances
            // macChain, which later commands chain from.
            smac = calculateCMAC(unsignedCommand);
        } catch (Exception e) {
            throw new JCException(-5, null, "Could not encrypt cmd");
        }

        System.arraycopy(smac, 0, command, unsignedCommand.length, smac.length);
        // The counter is set now, before the reply is seen, and set to 1 again by
        // processExternalAuthenticationAPDUResponse.
        sequenceCounter = 1;

        return command;
    }

    /**
     * Completes the session prepared by getExternalAuthenticationAPDU: currentLevel takes the level from pendingLevel, sessionState
     * becomes 2, and the counter goes back to 1.
     */
    public void processExternalAuthenticationAPDUResponse(byte[] response){
        JCUtil.check9000(response);
        sessionState = 2;
        currentLevel = pendingLevel;
        sequenceCounter = 1;
    }
}
