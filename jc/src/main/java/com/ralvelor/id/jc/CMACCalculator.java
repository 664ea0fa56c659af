package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.CryptoUtils;
import com.ralvelor.id.jc.tools.Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class calculates a CMAC according SP 800-38B.
 * 
 */
public class CMACCalculator {
	
	// RB exponentation in polynomical ring 128 bits.
	private static byte[] RB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x87};
	
	// Constant zero block.
	protected static byte[] ZERO_BLOCK =
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	protected static CryptoUtils cryptoUtils;
	
	/**
	 * If the CryptoUtils constructor throws, the trace is printed and cryptoUtils stays null, but
	 * loading the class does not fail.
	 */
	static
	{
		try
		{
			cryptoUtils = new CryptoUtils();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /** Generates the subkeys K1 and K2 for CMAC.<br>
	 * <br>
	 * 1. L := CIPHK(0b).<br>
	 * 2. If r128 and L= 0, then K1:= L << 1;<br>
	 *    else K1 := (L << 1) ⊕ Rb.<br>
	 * 3. If r1128 and K1 = 0, then K2 := K1 << 1;<br>
	 *    else K2 := (K1 << 1) ⊕ Rb.<br>
	 * 4. Return K1, K2.<br>
     */
    public static void subkeyGeneration(byte[] key, TwoKeys subkeys)
    	throws InvalidKeyException, NoSuchAlgorithmException,
    	NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
    	// 1. L := CIPHK(0b).
    	byte[] L = RawAES.aesEncrypt(key, ZERO_BLOCK);
    	// 2. If r128 and L= 0, then K1:= L << 1;<br>
    	//    else K1 := (L << 1) ⊕ Rb.<br>
    	byte[] L_shift = Util.shiftLeftOneBit(L);
    	byte[] subkey1;
    	// subkey1 is L_shift unchanged when the test on L gives 0. Otherwise it is L_shift
    	// combined with RB, whose last byte 0x87 is the 128-bit Rb constant of SP 800-38B.
    	if (Util.mostSignificantBit(L) == 0)
    	{
    		subkey1 = L_shift;
    	}
    	else
    	{
    		subkey1 = Util.xor(L_shift, RB);
    	}
    	
    	// 3. If r1128 and K1 = 0, then K2 := K1 << 1;<br>
        //    else K2 := (K1 << 1) ⊕ Rb.<br>
    	byte[] K1_shift = Util.shiftLeftOneBit(subkey1);
    	byte[] subkey2;
    	// The same rule derives subkey2 from subkey1.
    	if (Util.mostSignificantBit(subkey1) == 0)
    	{
    		subkey2 = K1_shift;
    	}
    	else
    	{
    		subkey2 = Util.xor(K1_shift, RB);
    	}
    	
    	subkeys.k1 = subkey1;
    	subkeys.k2 = subkey2;
    }
 
    /** Calculates the CMAC according SP 800-38B.<br>
     * <br>
     * 1. Apply the subkey generation process in {@link CMACCalculator#subkeyGeneration(byte[], TwoKeys)} to K to produce K1 and K2.<br>
     * 2. If Mlen = 0, let n = 1; else, let n = [Mlen/128]<br>
     * 3. Divide M into n blocks M1, M2, ..., Mn-1, Mn∗, where M1, ..., Mn-1 are complete blocks.<br>
     * 4. If Mn∗ is a complete block, let Mn = K1 ⊕ Mn∗; else, let Mn = K2 ⊕ (Mn∗ || 10j ), where j = 128-
     * Mlen-(128)[Mlen/128] -1.<br>
     * 5. Let C0 = 0b. <br>
	 * 6. For i = 1 to n, let Ci = CIPHK(Ci-1 ⊕ Mi).<br>
	 * 7. Let T = MSBTlen(Cn).<br>
	 * 8. Return T.<br>
     */
    public static byte[] macGeneration(byte[] key, byte[] message, boolean mlenNotMod128Zero)
    	throws InvalidKeyException, NoSuchAlgorithmException,
    	NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
    	TwoKeys subkeys = new TwoKeys();
		// 1. Apply the subkey generation process in to K to produce K1 and K2.
        subkeyGeneration(key, subkeys);

		// 2. If Mlen = 0, let n = 1; else, let n = [Mlen/128]
        int n;
        if (message.length == 0)
        {
            n = 1;
        }
        else
        {
            // n is the block count rounded up, so 33 bytes give 3 and 32 give 2. An empty message
            // still counts as one block.
            n = (int) Math.ceil((double) message.length / 16);
        }
        
        // 3. Divide M into n blocks M1, M2, ..., Mn-1, Mn∗, where M1, ..., Mn-1
        // are complete blocks.
        
        // 5. Let C0 = 0b. <br>
        byte[] Ci = ZERO_BLOCK;
        // 6. For i = 1 to n, let Ci = CIPHK(Ci-1 ⊕ Mi).
        for (int i = 0; i < (n - 1); i++)
        {
        	// In Java implementation is one block byte array from 0 to (i-1) blocks.
        	byte[] Mi = Util.arraySlice(message, i * 16, 16);
        	// Xor with previous block.
        	Mi = Util.xor(Mi, Ci);
        	// Calculates and stores Ci.
        	Ci = RawAES.aesEncrypt(key, Mi);
        }
        // 4. If Mn∗ is a complete block, let Mn = K1 ⊕ Mn∗; else, let Mn = K2 ⊕
        // (Mn∗ || 10j ), where j = 128- Mlen-(128)[Mlen/128] -1.
        int mLast = message.length - ((n - 1) * 16);
        // The last block holds mLast bytes: 33 bytes give 1, 32 give 16, and an empty message
        // gives 0. Only the first n - 1 blocks went through the loop above.
        byte[] Mn = Util.arraySlice(message, (n - 1) * 16 , mLast);

        // 7. Let T = MSBTlen(Cn)
        byte[] T = null;
        
        // Only a full 16-byte final block is accepted, so the caller must pad the message
        // beforehand. An empty message, or any length that is not a multiple of 16, ends in the
        // exception below.
        if (mLast == 16)
        {
      		// In case of Mlen modulo 128 <> 0
      		if (mlenNotMod128Zero)
      		{
      			// The flag says the caller already padded the message, so K2 (subkeys.k2) is used,
      			// as for an incomplete block. The full cipher output is returned as T, with no
      			// truncation.
      			T = RawAES.aesEncrypt(key, 
      				Util.xor(Util.xor(Mn, Ci), subkeys.k2));
      		}
      		// In case of Mlen modulo 128 = 0
      		else
      		{
      			// A message that ends on a full block without caller padding uses K1
      			// (subkeys.k1).
      			T = RawAES.aesEncrypt(key,
      				Util.xor(Util.xor(Mn, Ci), subkeys.k1));
      		}
        }
        else
        {
      		// Error code -3 marks a final block shorter than 16 bytes.
      		throw new JCException(-3, null, "Error: invalid message length: " + mLast + " in CMAC with Padded flag");
        }

        // 8. Return T.
        return T;
    }

}
