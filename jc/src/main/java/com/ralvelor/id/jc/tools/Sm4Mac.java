package com.ralvelor.id.jc.tools;

import com.ralvelor.exception.NXPCryptoException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Create SM4MAC or verify SM4MAC of data using ISO9797 M1 and M2 method
 */
public class Sm4Mac {

    /**
     * key and iv belong to each instance. macLength and padding are static, so every instance
     * shares them, and each computeMac or verifyMac call overwrites them.
     */
    private byte[] key = null;
    private byte[] iv = null;
    /**
     * Used whenever a null IV reaches the two-argument constructor or setIv. It is 16 characters,
     * which getBytes turns into 16 bytes, one SM4 block.
     */
    private static final byte[] DEFAULT_IV = "SAMPLEDEFAULTIV0".getBytes();
    private static int macLength = 0 ;
    private static String padding = null;
    
    /**
     * Helper method to set macLength and padding based on the SM4_MAC.
     * 
     * @param SM4MACNXP is any one of the SM4_MAC constants like ALG_SM4_MAC4_NOPAD.
     */
    private static void setAlgorithm(String SM4MACNXP) {
    	// An unrecognised name leaves macLength and padding as set by the previous call, which is
    	// 0 and null before any match.
    	if((SM4MACNXP.equals("ALG_SM4_MAC4_NOPAD"))){
    		macLength = 4;
    		padding = "NOPAD";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC8_NOPAD"))){
    		macLength = 8;
    		padding = "NOPAD";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC16_NOPAD"))){
    		macLength = 16;
    		padding = "NOPAD";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC4_ISO9797_M1"))) {
    		macLength = 4;
    		padding = "M1";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC8_ISO9797_M1"))){
    		macLength = 8;
    		padding = "M1";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC16_ISO9797_M1"))){
    		macLength = 16;
    		padding = "M1";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC4_ISO9797_M2"))){
    		macLength = 4;
    		padding = "M2";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC8_ISO9797_M2"))){
    		macLength = 8;
    		padding = "M2";
    	}else if((SM4MACNXP.equals("ALG_SM4_MAC16_ISO9797_M2"))){
    		macLength = 16;
    		padding = "M2";
    	} 
    }
    
    /**
     * key and iv stay null here, so mac and macBase64 throw NullPointerException until both are
     * set.
     */
    public Sm4Mac() {
    }

    /**
     * Constructor with key
     */
    public Sm4Mac(byte[] key) {
        // iv stays null here; only the two-argument constructor and setIv fall back to DEFAULT_IV.
        this.key = key;
    }

    /**
     * Constructor with key and iv
     */
    public Sm4Mac(byte[] key, byte[] iv) {
        this.key = key;
        if (iv == null) {
        	this.iv = DEFAULT_IV;
        } else {
        	this.iv = iv;
        }
    }
    
    /**
     * Getter method for key
     * 
     * @return key
     */
    public byte[] getKey() {
        return key;
    }

    /**
     * Setter method for key
     */
    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Getter method for initialization vector
     * 
     * @return iv
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * Setter method for initialization vector
     */
    public void setIv(byte[] iv) {
        if (iv == null) {
        	this.iv = DEFAULT_IV;
        } else {
        	this.iv = iv;
        }
    }

    /**
     * API to create Base64 encrypted string for given Plain text
     * 
     * @param plainText
     * @return Returns an encrypted byte array.
     * @throws Exception 
     */
    public byte[] encryptBase64(byte[] plainText) throws Exception {
        // A fresh engine and state are built on every call, so nothing carries over between calls.
        ApduState apduState = new ApduState();
        apduState.enabled = true;
        apduState.counter = 1;
        byte[] thisKey = key;

        Sm4Core engine = new Sm4Core();
        engine.setEncryptKey(apduState, thisKey);

        // The result is Base64 text. decrypt expects raw bytes, so this output must be
        // Base64-decoded before it is passed back.
        return Base64.encode(engine.cryptBlocks(apduState, plainText));
    }
    
    /**
     * API to create plain text for given Encrypted byte array
     * 
     * @param cipherText
     * @return Returns a plain byte array.
     * @throws Exception 
     */
    public byte[] decrypt(byte[] cipherText) throws Exception {
        ApduState apduState = new ApduState();
        apduState.enabled = true;
        apduState.counter = 0;
        byte[] thisKey = key;


        Sm4Core engine = new Sm4Core();
        engine.setDecryptKey(apduState, thisKey);

        return engine.cryptBlocks(apduState, cipherText);
    }

    
    /**
     * API to create Base64 MAC for given raw data
     * 
     * @param data
     * @return Returns a Base64 encoded byte array.
     * @throws Exception 
     */
    public byte[] macBase64(byte[] data) throws Exception {
        ApduState apduState = new ApduState();
        apduState.enabled = true;
        apduState.counter = 1;
        
        // Copying the key and IV keeps this object's arrays unchanged even if the engine writes
        // into the arrays it receives.
        byte[] thisKey = new byte[key.length];
        System.arraycopy(key, 0, thisKey, 0, key.length);
        byte[] iv = new byte[this.iv.length];
        System.arraycopy(this.iv, 0, iv, 0, this.iv.length);

        Sm4Core engine = new Sm4Core();
        engine.setEncryptKey(apduState, thisKey);

        return Base64.encode(engine.cryptWithIv(apduState, iv, data));
    }

    
    
    /**
     * API to create MAC for given raw data 
     * 
     * @param data
     * @return Returns an encoded byte array.
     * @throws Exception 
     */
    public byte[] mac(byte[] data) throws Exception {
        ApduState apduState = new ApduState();
        apduState.enabled = true;
        apduState.counter = 1;
        
        byte[] thisKey = new byte[key.length];
        System.arraycopy(key, 0, thisKey, 0, key.length);
        byte[] iv = new byte[this.iv.length];
        System.arraycopy(this.iv, 0, iv, 0, this.iv.length);

        Sm4Core engine = new Sm4Core();
        engine.setEncryptKey(apduState, thisKey);

        return engine.cryptWithIv(apduState, iv, data);
    }
    
    
    /**
    * API to create MAC for given raw data
    *
    * @param data
    * @param key
    * @param SM4MAC
    * @return Returns the MAC as a byte array.
    * @throws NXPCryptoException 
    */
    public byte[] computeMac(byte[] data,byte[] key, String SM4MAC) throws NXPCryptoException{
    	Sm4Core engine = new Sm4Core();
    	// Must run before the engine call because it sets the shared static length and padding.
    	// The key argument is used, not this.key.
    	synchronized (Sm4Mac.class) {
    		setAlgorithm(SM4MAC);
    		return engine.computeMac(data, key, padding, macLength);
    	}
    }
    /**
     * API to verify MAC for given raw data
     *
     * @param data
     * @param key
     * @param SM4MAC
     * @return Returns a boolean value of true/false, true on verify and false on otherwise.
     * @throws NXPCryptoException 
     */
    public boolean verifyMac(byte[] data, byte[] key,String SM4MAC) throws NXPCryptoException {
    	Sm4Core engine = new Sm4Core();
    	// Same ordering rule as computeMac: set the algorithm first, then use the key argument
    	// rather than this.key.
    	synchronized (Sm4Mac.class) {
    		setAlgorithm(SM4MAC);
    		return engine.verifyMac(data, key, padding, macLength);
    	}
    }
}
