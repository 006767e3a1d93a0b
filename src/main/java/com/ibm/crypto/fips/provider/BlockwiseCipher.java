package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class BlockwiseCipher extends BlockCipher {

	// Underlying block cipher and its block size
	private BlockCipher cipher = null;
	private int blockSize = -1;
		
	void setCipher(BlockCipher alg) throws NoSuchAlgorithmException {
		if (alg == null || (blockSize = alg.getBlockSize()) <= 0) {
			throw new NoSuchAlgorithmException(errorMessage);
		}
		cipher = alg;
	}

	// Return how many bytes to process at a time
	@Override
	int getBlockSize() {
		if (cipher == null) {
			return -1;
		}
		return (cipher.getBlockSize());
	}

	// Just pass setKey back through to the key maintenance of block cipher
	@Override
	void setKey(Key key) throws InvalidKeyException {
		cipher.setKey(key);
	}

	// Just re-pass the init through during block wise cipher init
	@Override
	void initWithSpec(Key key, AlgorithmParameterSpec spec)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		setKey(key);
	}

	// Pass encrypt directly to underlying cipher
	@Override
	void encrypt(byte[] inBytes, int inOffset, int inLength, byte outBytes[],
			int outOffset) throws IllegalBlockSizeException {

		// end of the input
		int end = inOffset + inLength;
		
		for (int x = inOffset; x < end; x += blockSize, outOffset += blockSize) {
			cipher.encrypt(inBytes, x, blockSize, outBytes, outOffset);
		}
	}

	// Pass decrypt directly to underlying cipher
	@Override
	void decrypt(byte[] inBytes, int inOffset, int inLength, byte outBytes[],
			int outOffset) throws IllegalBlockSizeException {

		// end of the input
		int end = inOffset + inLength;
		
		for (int x = inOffset; x < end; x += blockSize, outOffset += blockSize) {
			cipher.decrypt(inBytes, x, blockSize, outBytes, outOffset);
		}
	}
	
	private static final String errorMessage = xorToString("");
	
	// Decode a string with a repeating five character mask
	private static String xorToString(String x) {
		char[] carr = x.toCharArray();
		for (int offset = 0; offset < carr.length; offset++) {
			int toxor;
			switch (offset % 5) {
			case 0:
				toxor = 115;
				break;
			case 1:
				toxor = 57;
				break;
			case 2:
				toxor = 48;
				break;
			case 3:
				toxor = 2;
				break;
			default:
				toxor = 18;
				break;
			}
			carr[offset] ^= toxor;
		}
		return new String(carr).intern();
	}
}
