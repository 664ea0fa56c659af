/*
 * Holds one cipher CAP file meta-information block: an AID, its encoded bytes, a hash algorithm
 * id, an ICV and an optional second AID. Values come in through the constructors or setters and go
 * out through getters, with no checks between them. Static helpers turn an algorithm name into an
 * id and an id back into a name.
 */
package com.ralvelor.id.jc;

import java.util.Arrays;

public class CipherCapFileMetaInfBlock {
	/** Hashing algorithm */
	
	public static final int SHA_1 = 1;
	public static final int SHA_256 = 2;
	public static final int SHA_384 = 3;	
	public static final int SHA_512 = 4;
	
	/* Number of blocks allowed in this revision of Javacard OP-SD */
	public static final int NUM_OF_BLOCK_ALLOWED = 1;
	private byte[] aid;
	private byte[] encoded;
	private int hashAlgorithm;
	private byte[] icv;
	private byte[] clSdAid;	
	
	/**
	 * The argument named icv is stored as the encoded bytes. In the longer constructors, sign
	 * becomes the ICV.
	 */
	public CipherCapFileMetaInfBlock(byte[] aid, byte[] icv, int algo) {
		this.aid = aid;
		this.encoded = icv;
		this.hashAlgorithm = algo;

	}
	public CipherCapFileMetaInfBlock(byte[] aid, byte[] icv, int algo,
			byte[] sign) {
		this.aid = aid;
		this.encoded = icv;
		this.hashAlgorithm = algo;
		this.icv = sign;
	}		
	public CipherCapFileMetaInfBlock(byte[] aid, byte[] icv, int algo,
			byte[] sign,byte[] clSdAid) {
		this.aid = aid;
		this.encoded = icv;
		this.hashAlgorithm = algo;
		this.icv = sign;
		this.clSdAid = clSdAid;
	}	

	/**
	 * Copies blockLen bytes starting at offset; for example, offset 3 and length 4 copy
	 * info[3..6]. Every other field is left null or zero.
	 */
	public CipherCapFileMetaInfBlock(byte[] info, int offset, int blockLen) {
		
		this.encoded = Arrays.copyOfRange(info, offset, offset + blockLen);
	}

	public byte[] getIcv() {
		return icv;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public byte[] getAid() {
		return aid;
	}

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public int getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setIcv(byte[] signature) {
		this.icv = signature;
	}

	public void setHashAlgorithm(int hashAlgo) {
		
		this.hashAlgorithm = hashAlgo;
	}

	public void setClSdAid(byte[] clsdaid) {
		this.clSdAid = clsdaid;		
	}
	
	public byte[] getClSdAid() {
		return clSdAid;
	}


	/**
	 * At present only SHA-256 is supported as hash algorithm.
	 * 
	 * @param hashAlgo
	 *            name of the hash algorithm ("SHA2" or "SHA-256")
	 * @return SHA_256
	 */
	public static int validateHashAlgo(String hashAlgo) {
		int id = 0;

		// Matching ignores case, so "sha2" is accepted. Any other name, null included, throws a
		// JCException with code -3.
		if ("SHA2".equalsIgnoreCase(hashAlgo)
				|| "SHA-256".equalsIgnoreCase(hashAlgo)) {
			id = SHA_256;
		} else {
			throw new JCException(-3,null, " Unsupported SHA digest. ");
		}
		return id;
	}

	public static String readHashAlgo(int hashAlgo) {
		String algo = null;
		// Every id except SHA_1, including SHA_384 and SHA_512, gives "SHA-256".
		switch (hashAlgo) {
		case SHA_1:
			algo = "SHA1";
			break;
		case SHA_256:
			algo = "SHA-256";
			break;
		default:
			algo = "SHA-256";
		}
		return algo;
	}
	
	/**
	 * Returns the same array reference as getEncoded.
	 */
	public byte[] getCapInfo() {
		return getEncoded();
	}	
}
