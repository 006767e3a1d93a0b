package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA1withECDSA
        extends
        SignatureSpi implements AlgorithmStatus {

	private static final String[] strings = readStrings();
	private static final int MODE_NONE = 0;
	private static final int MODE_SIGN = 1;
	private static final int MODE_VERIFY = 2;

	private int mode = MODE_NONE;

	private MessageDigest digest = MessageDigest.getInstance(strings[5]);

	/* ECParameters from our ECPublicKey or ECPrivateKey */
	private ECParameterSpec params;
	private EllipticCurve curve;
	private ECPoint generator;
	private BigInteger order;
	private int cofactor;
	private int fieldSize; // bit size of the curve's field

	/* private values */
	private BigInteger privateS;

	/* public values */
	private ECPoint publicW;

	/**
	 * If fixedK is assigned, this is the k value which will be used to generate
	 * the next signature value instead of a random k value.
	 */
	private BigInteger fixedK;

	public SHA1withECDSA() throws NoSuchAlgorithmException,
			NoSuchProviderException {
	}

	public boolean isFipsApproved() {
		return true;
	}

	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		if (SelfTest.isFipsRunnable()) {
			return getParameterValue(param);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected Object getParameterValue(String param)
			throws InvalidParameterException {
		throw new UnsupportedOperationException();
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
		if (privateKey instanceof java.security.interfaces.ECPrivateKey) {
			// XXX valid key check (range of key values)
			mode = MODE_SIGN;
			java.security.interfaces.ECPrivateKey ecPriv = (java.security.interfaces.ECPrivateKey) privateKey;
			privateS = ecPriv.getS();

			params = ecPriv.getParams();
			if (params == null) {
				throw new InvalidKeyException(strings[1]);
			}

			curve = params.getCurve();
			generator = params.getGenerator();
			order = params.getOrder();
			cofactor = params.getCofactor();
			fieldSize = curve.getField().getFieldSize();

			digest.reset();
		} else {
			throw new InvalidKeyException(strings[0] + privateKey);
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
		if (publicKey instanceof java.security.interfaces.ECPublicKey) {
			// XXX valid key check (range of key values)
			mode = MODE_VERIFY;
			java.security.interfaces.ECPublicKey ecPub = (java.security.interfaces.ECPublicKey) publicKey;
			publicW = ecPub.getW();

			params = ecPub.getParams();
			if (params == null) {
				throw new InvalidKeyException(strings[1]);
			}

			curve = params.getCurve();
			generator = params.getGenerator();
			order = params.getOrder();
			cofactor = params.getCofactor();
			fieldSize = curve.getField().getFieldSize();

			digest.reset();
		} else {
			throw new InvalidKeyException(strings[2] + publicKey);
		}

	}

	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		if (SelfTest.isFipsRunnable()) {
			setParameterValue(param, value);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected void setParameterValue(String param, Object value)
			throws InvalidParameterException {
		if ("".equals(param) && value == null) {
			fixedK = null;
		} else {
			if ("".equals(param) && (value instanceof String)) {
				try {
					fixedK = new BigInteger((String) value);
				} catch (Exception e) {
					throw new UnsupportedOperationException(e);
				}
			} else {
				throw new UnsupportedOperationException();
			}
		}

	}

	protected byte[] engineSign() throws SignatureException {

		if (SelfTest.isFipsRunnable()) {
			return signWithDefaultRandom();
		} else {
			throw new FIPSRuntimeException();
		}

	}

	protected byte[] signWithDefaultRandom() throws SignatureException {
		return signWithRandom(new SecureRandom());
	}

	protected byte[] signWithRandom(SecureRandom random)
			throws SignatureException {

		if (SelfTest.isFipsRunnable()) {
			return generateSignature(random);
		} else {
			throw new FIPSRuntimeException();
		}

	}

	protected byte[] generateSignature(SecureRandom random)
			throws SignatureException {

		// [0] get the digest value
		byte[] dgst = digest.digest();

		BigInteger k;
		if (fixedK == null) {
			// [1] pick a random k with 1 < k < n
			do {
				k = new BigInteger(fieldSize, random);
			} while (k.compareTo(order) >= 0 || k.compareTo(BigInteger.ONE) <= 0);
		} else {
			k = fixedK;
			fixedK = null;
			if (k.signum() <= 0 || k.compareTo(order) >= 0) {
				throw new SignatureException();
			}
		}

		// [2] compute r = x(k (EC) G) mod n
		BigInteger r = ECUtils.scalarMultiply(k, generator, curve)
				.getAffineX().mod(order);

		// [3] compute s = (k^-1 (H(m) + d * r)) mod n
		int dgstLen = dgst.length;
		if (dgstLen << 3 > fieldSize && fieldSize != 128 && fieldSize != 112) {
			byte[] oldDgst = dgst;
			dgst = new byte[fieldSize >> 3];
			System.arraycopy(oldDgst, 0, dgst, 0, fieldSize >> 3);
		}
		BigInteger m = new BigInteger(1, dgst);

		BigInteger s = (modInverse(k, order)).multiply(m.add(r.multiply(
				privateS))).mod(order);

		// [4] r and s are signature on m

		BigInteger[] rs = new BigInteger[2];
		rs[0] = r;
		rs[1] = s;

		// put r and s into ASN.1 SEQUENCE {INTEGER r, INTEGER s}
		try {
			DerOutputStream derSeq = new DerOutputStream(100);
			derSeq.putInteger(rs[0]);
			derSeq.putInteger(rs[1]);
			DerValue der = new DerValue(
					DerValue.tag_Sequence, derSeq.toByteArray());

			return der.toByteArray();
		} catch (IOException e) {
			throw new SignatureException(strings[3]);
		}
	}

	protected void engineUpdate(byte b) throws SignatureException {
		if (SelfTest.isFipsRunnable()) {
			updateByte(b);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected void updateByte(byte b) throws SignatureException {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		if (SelfTest.isFipsRunnable()) {
			updateBytes(b, off, len);
		} else {
			throw new FIPSRuntimeException();
		}
	}

	protected void updateBytes(byte[] b, int off, int len)
			throws SignatureException {
		digest.update(b, off, len);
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
		BigInteger r;
		BigInteger s;

		try {
			// ASN.1 encoding of signature
			DerValue[] der = new DerInputStream(sigBytes).getSequence(2);
			r = der[0].getInteger();
			s = der[1].getInteger();
		} catch (IOException ioe) {
			throw new SignatureException(strings[4] + ioe);
		}

		if (r.compareTo(BigInteger.ZERO) <= 0) {
			return false;
		}
		if (s.compareTo(BigInteger.ZERO) <= 0) {
			return false;
		}
		if (r.compareTo(order) >= 0) {
			return false;
		}
		if (s.compareTo(order) >= 0) {
			return false;
		}

		// [0] get the digest value H(m)
		byte[] dgst = digest.digest();
		BigInteger m = new BigInteger(1, dgst);

		// (may need to tinker with dgst length)
		int dgstLen = dgst.length;
		if (dgstLen << 3 > fieldSize && fieldSize != 128 && fieldSize != 112) {
			m = m.shiftRight((dgstLen - (fieldSize >> 3)) << 3);
		}

		// [1] compute u1 = m(s^-1) % n
		BigInteger u1 = (m.multiply(modInverse(s, order))).mod(order);

		// [2] compute u2 = r(s^-1) % n
		BigInteger u2 = (r.multiply(modInverse(s, order))).mod(order);

		// (now compute R and compare r)
		BigInteger v = ECUtils.addPoints(ECUtils.scalarMultiply(u1, generator, curve),
				ECUtils.scalarMultiply(u2, publicW, curve), curve).getAffineX()
				.mod(order);

		return v.compareTo(r) == 0;
	}

	// Computes the modular inverse using the extended Euclidean Algorithm
	private BigInteger modInverse(BigInteger num, BigInteger order) {
		BigInteger remainder = order;
		BigInteger divisor = num;
		BigInteger s = BigInteger.ZERO;
		BigInteger t = BigInteger.ONE;

		do {
			BigInteger quotient = remainder.divide(divisor);

			BigInteger modSave = divisor;
			divisor = remainder.subtract(quotient.multiply(divisor));
			remainder = modSave;

			modSave = t;
			t = s.subtract(quotient.multiply(t));
			s = modSave;
		} while (divisor.compareTo(BigInteger.ZERO) > 0);

		return s.mod(order);
	}

	private static String[] readStrings() {
		String[] strings;
		String[] strings_encode;

		strings_encode = new String[] { "", "", "", "", "", "" };
		strings = new String[strings_encode.length];
		for (int strings_i = 0; strings_i < strings_encode.length; strings_i++) {
			char[] strings_b = strings_encode[strings_i].toCharArray();
			for (int strings_j = 0; strings_j < strings_b.length; strings_j++) {
				strings_b[strings_j] ^= "\u005d\u0055\u0074\u003c\u0006"
						.charAt(strings_j % 5);
			}
			strings[strings_i] = new String(strings_b).intern();
		}
		return strings;
	}
}
