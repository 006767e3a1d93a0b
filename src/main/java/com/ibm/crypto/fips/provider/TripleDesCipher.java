package com.ibm.crypto.fips.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

class TripleDesCipher extends DesCipher implements BlockCipherApi {

	// Make ourselves an initializer, check for oddities of a 3key set
	@Override
	void setKey(Key key) throws InvalidKeyException {
		byte[] rawKey;

		// Ensure a key to use
		if (key == null)
			throw new InvalidKeyException(strings[7]);

		// Ensure a keyspace that's applicable to 3Des
		if (!key.getAlgorithm().equalsIgnoreCase(strings[5])) {
			if (!key.getAlgorithm().equalsIgnoreCase(strings[6]))
					throw new InvalidKeyException(strings[0]);
		}

		// Ensure a raw format for the key to translate
		if (!key.getFormat().equalsIgnoreCase(strings[4]))
			throw new InvalidKeyException(strings[2]);

		// Ensure non-garbage content for key
		if ((rawKey = key.getEncoded()) == null)
			throw new InvalidKeyException(strings[3]);

		// Ensure that the raw key is sized to TDES machine
		if (rawKey.length != 24)
			throw new InvalidKeyException(strings[1]);

		// Valid key parts all around, so refer directly to the incoming key
		this.keyBytes = rawKey;
	}

	@Override
	void initWithSpec(Key key, AlgorithmParameterSpec spec)
			throws InvalidKeyException {
		setKey(key);

	}

	// Encoded string table
	private static final String[] strings = new String[] {
				xorToString(""),
				xorToString(""),
				xorToString(""),
				xorToString(""),
				xorToString(""),
				xorToString(""),
				xorToString(""),
				xorToString("")
										};

	// Decode a string with a repeating five character mask
	private static String xorToString(String x) {
		char[] carr = x.toCharArray();
		for (int offset = 0; offset < carr.length; offset++) {
			int toxor;
			switch (offset % 5) {
			case 0:
				toxor = 20;
				break;
			case 1:
				toxor = 87;
				break;
			case 2:
				toxor = 41;
				break;
			case 3:
				toxor = 117;
				break;
			default:
				toxor = 104;
				break;
			}
			carr[offset] ^= toxor;
		}
		return new String(carr).intern();
	}

}
