package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA512
extends MacSpi
implements Cloneable,
	AlgorithmStatus {
	private SHA5 engine = null;
	private byte[] ipad = null;
	private byte[] opad = null;
	// true while the inner pad has not yet been fed to the digest
	private boolean first = true;
	private static final int BLOCK_SIZE = 128;
	private static final String[] lookupStrings;
	static {
	String[] strings = new String[2];
	// encoded lookup strings, in index order
	String[] encoded = { "", "" };
	for (int index = 0; index < encoded.length; index++) {
	char[] chars = encoded[index].toCharArray();
	int length = chars.length;
	int pos = 0;
	// each char is XORed with a five-value repeating key
	while (pos < length) {
	chars[pos] = (char)(chars[pos] ^ (pos % 5 != 0 ? (pos % 5 != 1 ? (pos % 5 != 2 ? (pos % 5 != 3 ? 75 : 112) : 96) : 1) : 96));
	pos++;
	}
	strings[index] = new String(chars).intern();
	}
	lookupStrings = strings;
	}

	/**
	 * Standard constructor, creates a new HmacSHA512 instance.
	 */
	public HmacSHA512() throws NoSuchAlgorithmException {
	super();
	this.engine = new SHA5();
	this.ipad = new byte[BLOCK_SIZE];
	this.opad = new byte[BLOCK_SIZE];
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
 * Returns the length of the message authentication code in bytes.
 *
 * @return An int that is the MAC length in bytes.
 */
@Override
protected int engineGetMacLength() {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		return (this.getDigestLength());
}

/**
 * Returns the length of the message digest in bytes.
 *
 * @return An int that is the digest length in bytes.
 */
protected int getDigestLength() {
	return (this.engine.getDigestLength());
}

/**
 * Initializes the message authentication code with the specified key and algorithm parameters.
 *
 * @param key The key for the MAC.
 * @param params The parameters for the MAC algorithm.
 */
@Override
protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		this.initHmac(key, params);
}

/**
 * Initializes the message authentication code with the specified key and algorithm parameters.
 *
 * @param key The key for the MAC.
 * @param params The parameters for the MAC algorithm.
 */
protected void initHmac(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
	byte[] paddedKey = null;
	byte[] keyBytes = null;
	if (key == null || !(key instanceof SecretKey)) {
	throw new InvalidKeyException(lookupStrings[0]);
};
		keyBytes = key.getEncoded();
	if (keyBytes == null || keyBytes.length == 0) {
	throw new InvalidKeyException(lookupStrings[1]);
};
		this.resetMac();
		if (keyBytes.length > BLOCK_SIZE) {
	this.engine.update(keyBytes, 0, keyBytes.length);
	keyBytes = this.engine.digest();
};
		if (keyBytes.length == BLOCK_SIZE) {
	paddedKey = keyBytes;
} else {
	paddedKey = new byte[BLOCK_SIZE];
	System.arraycopy(keyBytes, 0, paddedKey, 0, keyBytes.length);
	int n = keyBytes.length;
	while (n < BLOCK_SIZE) {
	paddedKey[n] = 0;
	++n;
}
}
		int n = 0;
	while (n < BLOCK_SIZE) {
	this.ipad[n] = (byte)(paddedKey[n] ^ 54);
	this.opad[n] = (byte)(paddedKey[n] ^ 92);
	++n;
}
		n = 0;
	while (n < keyBytes.length) {
	keyBytes[n] = 0;
	++n;
}
		if (paddedKey != keyBytes) {
	n = 0;
	while (n < paddedKey.length) {
	paddedKey[n] = 0;
	++n;
}
}
		paddedKey = null;
	keyBytes = null;
}

/**
 * Updates a message authentication code with the specified byte.
 *
 * @param input The input byte.
 */
@Override
protected void engineUpdate(byte input) {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		this.updateByte(input);
}

/**
 * Updates a message authentication code with the specified byte.
 *
 * @param input The input byte.
 */
protected void updateByte(byte input) {
	if (this.first) {
	this.engine.update(this.ipad, 0, this.ipad.length);
	this.first = false;
};
		this.engine.update(input);
}

/**
 * Updates a message authentication code with the specified number of bytes.
 *
 * @param input A byte that contains the input bytes.
 * @param offset An int that contains the offset into the input buffer at which the data starts.
 * @param len An int that contains the number of bytes to process.
 */
@Override
protected void engineUpdate(byte[] input, int offset, int len) {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		this.updateBytes(input, offset, len);
}

/**
 * Updates a message authentication code with the specified number of bytes.
 *
 * @param input A byte that contains the input bytes.
 * @param offset An int that contains the offset into the input buffer at which the data starts.
 * @param len An int that contains the number of bytes to process.
 */
protected void updateBytes(byte[] input, int offset, int len) {
	if (this.first) {
	this.engine.update(this.ipad, 0, this.ipad.length);
	this.first = false;
};
		this.engine.update(input, offset, len);
}

/**
 * Finishes a message authentication code operation.
 *
 * @return A byte array that represents the result of the message authentication code operation.
 */
@Override
protected byte[] engineDoFinal() {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		return this.finishMac();
}

/**
 * Finishes a message authentication code operation.
 *
 * @return A byte array that represents the result of the message authentication code operation.
 */
protected byte[] finishMac() {
	byte[] innerHash = null;
	if (this.first) {
	this.engine.update(this.ipad, 0, this.ipad.length);
} else {
	this.first = true;
};
		innerHash = this.engine.digest();
	this.engine.update(this.opad, 0, this.opad.length);
	this.engine.update(innerHash, 0, innerHash.length);
	return (this.engine.digest());
}

/**
 * Resets the state of the message authentication code to its initial state. The next operation performed on the
 * message authentication code will start from the initial state.
 *
 * @throws FIPSRuntimeException If the self test is in a failed state.
 */
@Override
protected void engineReset() {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		this.resetMac();
}

/**
 * Resets the state of the message authentication code to its initial state. The next operation performed on the
 * message authentication code will start from the initial state.
 */
protected void resetMac() {
	this.engine.reset();
	this.first = true;
}

/**
 * Creates and returns a copy of this object.
 * 
 * @return The same type as this.
 * @throws FIPSRuntimeException If the self test is in a failed state.
 */
@Override
public Object clone() {
	if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
};
		return (this.internalClone());
}

/**
 * Creates and returns a copy of this object.
 * 
 * @return The same type as this.
 */
public Object internalClone() {
	HmacSHA512 copy = null;
	try {
	copy = (HmacSHA512)super.clone();
	copy.engine = (SHA5)this.engine.clone();
	copy.ipad = this.ipad.clone();
	copy.opad = this.opad.clone();
	copy.first = this.first;
} catch (CloneNotSupportedException cloneNotSupportedException) {
	// the copy made so far, possibly null, is returned
}
		return (copy);
}

/**
 * Permits zeroisation of any keying material contained within this object.
 */
public void zeroize() {
	if (this.ipad != null) {
	Arrays.fill(this.ipad, (byte)0);
	this.ipad = null;
};
		if (this.opad != null) {
	Arrays.fill(this.opad, (byte)0);
	this.opad = null;
}
}

@Override
protected void finalize() {
	this.zeroize();
}

}
