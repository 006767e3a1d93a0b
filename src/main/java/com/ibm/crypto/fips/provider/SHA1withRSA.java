/*
 * Signs and verifies data with RSA keys, where each engine method first checks
 * SelfTest.isFipsRunnable() and throws FIPSRuntimeException when it is false, otherwise handing
 * off to a protected worker method. engineInitSign or engineInitVerify must run first: it loads
 * the key fields and resets the shared digest that the update methods then feed. Signing and
 * verifying finish that digest and pass it, together with the algorithm-identifier encoding built
 * once in the static initializer, to Pkcs1RsaSignature. Signing takes the CRT path or the plain
 * private-exponent path depending on how the key was loaded.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class SHA1withRSA extends Signature implements AlgorithmStatus {

    /**
     * Three interned messages: index 2 names the algorithm for the superclass constructor, and
     * indexes 0 and 1 prefix the public and private invalid-key messages.
     */
    private static final String[] strings = readStrings();
	private BigInteger modulus;
	private BigInteger publicExponent;
	private BigInteger privateExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger exponentP;
	private BigInteger exponentQ;
	private BigInteger crtCoefficient;
	/**
	 * Set only by loadPrivateKey; loadPublicKey leaves it and the private fields as an earlier
	 * sign init left them.
	 */
	private boolean useCrt;
	private int keyState;
	/**
	 * Accumulates every update since the last key load; sign and verify read it through digest().
	 */
	private SHA digest = new SHA();
	private static byte[] algorithmIdEncoding;
	private static String algorithmName;
	static {
		algorithmIdEncoding = new byte[] {};
		algorithmName = toInternedString(transformChars(""));
		// Any exception from the lookup or the encoding leaves algorithmIdEncoding at the value
		// assigned just before the try, and that value is then shared by all instances.
		try {
			AlgorithmId algorithmId = AlgorithmId.getAlgorithmId(algorithmName);
			DerOutputStream derOutput = new DerOutputStream();
			algorithmId.encode(derOutput);
			algorithmIdEncoding = derOutput.toByteArray();
		} catch (Exception e) {
		}
	}

	public SHA1withRSA() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super(strings[2]);
	}

	public boolean isFipsApproved() {
		return true;
	}

	protected void engineSetParameter(String param, Object value) {
		if (SelfTest.isFipsRunnable()) {
			setParameterValue(param, value);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	/**
	 * Accepts and ignores every parameter, just as getParameterValue returns null for any name.
	 */
	protected void setParameterValue(String param, Object value) {
	}

	protected Object engineGetParameter(String param) {
		if (SelfTest.isFipsRunnable()) {
			return getParameterValue(param);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected Object getParameterValue(String param) {
		return null;
	}

	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {
		if (SelfTest.isFipsRunnable()) {
			loadPrivateKey(privateKey);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected void loadPrivateKey(PrivateKey privateKey)
			throws InvalidKeyException {
		// The CRT test must come first because RSAPrivateCrtKey extends RSAPrivateKey; in the
		// reverse order the CRT components would never be loaded.
		if (privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) privateKey;
			useCrt = true;
			modulus = rsaPrivateCrtKey.getModulus();
			publicExponent = rsaPrivateCrtKey.getPublicExponent();
			primeP = rsaPrivateCrtKey.getPrimeP();
			primeQ = rsaPrivateCrtKey.getPrimeQ();
			exponentP = rsaPrivateCrtKey.getPrimeExponentP();
			exponentQ = rsaPrivateCrtKey.getPrimeExponentQ();
			crtCoefficient = rsaPrivateCrtKey.getCrtCoefficient();
			privateExponent = rsaPrivateCrtKey.getPrivateExponent();
			digest.reset();
			RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(),
					publicExponent);
		} else {
			if (privateKey instanceof RSAPrivateKey) {
				RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
				useCrt = false;
				modulus = rsaPrivateKey.getModulus();
				privateExponent = rsaPrivateKey.getPrivateExponent();
				digest.reset();
				// Null is passed because an RSAPrivateKey without CRT data exposes no public
				// exponent.
				RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), null);
			} else {
				throw new InvalidKeyException(strings[1] + privateKey);
			}
		}
	}

	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		if (SelfTest.isFipsRunnable()) {
			loadPublicKey(publicKey);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected void loadPublicKey(PublicKey publicKey) throws InvalidKeyException {
		if (publicKey instanceof RSAPublicKey) {
			RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
			modulus = rsaPublicKey.getModulus();
			publicExponent = rsaPublicKey.getPublicExponent();
			digest.reset();
			RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(),
					publicExponent);
		} else {
			throw new InvalidKeyException(strings[0] + publicKey);
		}
	}

	protected void engineUpdate(byte b) {
		if (SelfTest.isFipsRunnable()) {
			updateByte(b);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected void updateByte(byte b) {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		if (SelfTest.isFipsRunnable()) {
			updateBytes(b, off, len);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected void updateBytes(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		if (SelfTest.isFipsRunnable()) {
			return generateSignature();
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected byte[] generateSignature() throws SignatureException {
		byte[] dataDigestValue = digest.digest();
		int dataLen = dataDigestValue.length;
		// The CRT path needs every CRT component plus the public exponent, while the plain path
		// needs only the modulus and private exponent.
		if (useCrt) {
			return Pkcs1RsaSignature.rsaCrtSignDigest(modulus, publicExponent,
					privateExponent, primeP, primeQ, exponentP, exponentQ,
					crtCoefficient, dataDigestValue, 0, dataLen,
					algorithmIdEncoding, false);
		} else {
			return Pkcs1RsaSignature.pkcs1SignDigest(new byte[][] { modulus
					.toByteArray(), privateExponent.toByteArray() },
					dataDigestValue, 0, dataLen, algorithmIdEncoding);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		if (SelfTest.isFipsRunnable()) {
			return verifySignature(sigBytes);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected boolean verifySignature(byte[] sigBytes)
			throws SignatureException {
		// toByteArray gives big-endian two's-complement bytes, so a value whose top bit is set
		// gains a leading zero byte; for example, 128 becomes {0x00, 0x80}.
		byte[][] keys = new byte[][] { modulus.toByteArray(),
				publicExponent.toByteArray() };
		byte[] dataDigestValue = digest.digest();
		int dataLen = dataDigestValue.length;
		// The whole signature array is checked, from offset 0 through sigBytes.length.
		return Pkcs1RsaSignature.pkcs1VerifyDigest(keys, dataDigestValue, 0,
				dataLen, sigBytes, 0, sigBytes.length, true,
				algorithmIdEncoding);
	}

    /**
     * Only a one-character string is changed, by XOR of its character with '['; every branch
     * returns, so the loop body runs at most once.
     */
    private static char[] transformChars(String string) {
        char[] asChar = string.toCharArray();
        while (asChar.length < 2) {
            if (asChar.length == 0)
                return asChar;
            asChar[0] ^= '[';
            return asChar;
        }
        return asChar;
    }

    private static String[] readStrings() {
        String[] string_encode = { "", "", "" };
        return toInternedString(string_encode);
    }

    /**
     * Each element goes through transformChars and then through the per-character XOR in
     * toInternedString.
     */
    private static String[] toInternedString(String[] string_encode) {
        String[] strings = new String[string_encode.length];
        for (int i = 0; i < string_encode.length; i++) {
            strings[i] = toInternedString(transformChars(string_encode[i]));
        }
        return strings;
    }

    /**
     * The key string is cycled by i % 5; for example, index 7 uses key character 2. The chars are
     * changed in place before interning.
     */
    private static String toInternedString(char ac[]) {
        for (int i = 0; i < ac.length; i++) {
            ac[i] ^= ("\002\027T\020[".charAt(i % 5));
        }

        return new String(ac).intern();
    }
}
