package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class generates a key that can be used for the HMAC/SHA512 algorithm.
 *
 */
public final class HmacSHA512KeyGenerator
extends KeyGeneratorSpi
implements AlgorithmStatus {
	private SecureRandom random = null;
	/**
	 * The number of bytes in the key. (1024 bits)
	 */
	private int keyLength = 128;
	private static final String[] lookupStrings;
	static {
	String[] strings = new String[5];
	// encoded lookup strings, in index order
	String[] encoded = { "", "", "", "", "" };
	for (int index = 0; index < encoded.length; index++) {
	char[] chars = encoded[index].toCharArray();
	int length = chars.length;
	int pos = 0;
	// each char is XORed with a five-value repeating key
	while (pos < length) {
	chars[pos] = (char)(chars[pos] ^ (pos % 5 != 0 ? (pos % 5 != 1 ? (pos % 5 != 2 ? (pos % 5 != 3 ? 112 : 13) : 101) : 3) : 85));
	pos++;
	}
	strings[index] = new String(chars).intern();
	}
	lookupStrings = strings;
	}

	/**
	 * Creates a new HmacSHA512KeyGenerator.
	 */
	public HmacSHA512KeyGenerator() {
	super();
	IBMJCEFIPS.ensureInitialized();
}

/**
 * return isFipsApproved fips status
 *
 * @return always true
 */
@Override
public boolean isFipsApproved() {
	return true;
}

/**
 * Initializes a key generator with a source of randomness.
 *
 * @param random The source of randomness for this generator.
 * @throws FIPSRuntimeException If the self test is in a failed state.
 */
@Override
protected void engineInit(SecureRandom random) {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		this.setRandom(random);
}

/**
 * Initializes a key generator with a source of randomness.
 *
 * @param secureRandom The source of randomness for this generator.
 */
protected void setRandom(SecureRandom secureRandom) {
	this.random = secureRandom;
}

/**
 * Return nothing, throw an exception
 *
 * @param params The algorithm specific parameter.
 * @param random A parameter that defines the source of randomness for this generator.
 *
 * @throws FIPSRuntimeException, InvalidAlgorithmParameterException Upon any return of this method.
 */
@Override
protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		this.initWithParams(params, random);
}

/**
 * Return nothing, throw an exception
 *
 * @param params The algorithm specific parameter.
 * @param random A parameter that defines the source of randomness for this generator.
 *
 * @throws InvalidAlgorithmParameterException Upon any return of this method.
 */
protected void initWithParams(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(lookupStrings[4]);
}

/**
 * Initializes a key generator for a certain keysize.
 *
 * @param keysize An int that contains the size of the key in bits.
 * @param random A parameter that defines the source of randomness for this generator.
 *
 */
@Override
protected void engineInit(int keysize, SecureRandom random) {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		this.initWithSize(keysize, random);
}

/**
 * Initializes a key generator for a certain keysize.
 *
 * @param keysize An int that contains the size of the key in bits.
 * @param random A parameter that defines the source of randomness for this generator.
 */
protected void initWithSize(int keysize, SecureRandom random) {
	this.keyLength = (keysize + 7) / 8;
	this.setRandom(random);
}

/**
 * Generates an unshared key
 *
 * @return A key of the type that this class defines in a key specification.
 * @throws FIPSRuntimeException If the self test is in a failed state.
 */
@Override
protected SecretKey engineGenerateKey() {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		return this.generateSecretKey();
}

/**
 * Generates an unshared key
 *
 * @return A key of the type that this class defines in a key specification.
 */
protected SecretKey generateSecretKey() {
	if (this.random == null) {
	try {
	this.random = SecureRandom.getInstance(lookupStrings[2], lookupStrings[1]);
}
	catch (Exception ex) {
	throw new FIPSRuntimeException(lookupStrings[3] + ex.getMessage());
}
}
		byte[] keyBytes = new byte[this.keyLength];
	this.random.nextBytes(keyBytes);
	return new SecretKeySpec(keyBytes, lookupStrings[0]);
}
}
