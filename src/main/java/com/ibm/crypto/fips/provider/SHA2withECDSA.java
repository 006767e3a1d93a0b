/*
 * Produces and checks ECDSA signatures, with message bytes fed into one MessageDigest held by the
 * instance. Key init copies the key and its curve, generator, order, cofactor and field size into
 * fields that generateSignature and verifySignature later read. Key init also resets the digest,
 * so it must come before update and before sign or verify. Each engine method runs its worker only
 * while SelfTest.isFipsRunnable() is true and otherwise throws FIPSRuntimeException. Signatures
 * are a DER SEQUENCE of the two INTEGERs r and s, and a nonce set through setParameterValue
 * replaces the random k for one signature.
 */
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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA2withECDSA extends SignatureSpi implements AlgorithmStatus {
    /**
     * Built once at class load by decode; the entries serve as the digest algorithm name and as
     * exception message prefixes.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;
    private int state = STATE_UNINITIALIZED;
    /**
     * Runs in each constructor call, which is why the constructor declares
     * NoSuchAlgorithmException.
     */
    private MessageDigest digest = MessageDigest.getInstance(strings[3]);
    private ECParameterSpec params;
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    private int fieldSize;
    private BigInteger privateKey;
    private ECPoint publicPoint;
    /**
     * Set by setParameterValue; generateSignature reads it and clears it again.
     */
    private BigInteger nonce;

    // Unmasks a stored string: every char is XORed with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public boolean isFipsApproved() {
        return true;
    }

    public SHA2withECDSA() throws NoSuchAlgorithmException,
            NoSuchProviderException {
    }

    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        if (SelfTest.isFipsRunnable()) {
            return getParameterValue(param);
        }
        throw new FIPSRuntimeException();
    }

    /**
     * Every parameter query is rejected.
     */
    protected Object getParameterValue(String param)
            throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            initSignKey(key);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Only an ECPrivateKey is accepted; its scalar S becomes privateKey, and a key without domain
     * parameters fails with InvalidKeyException.
     */
    protected void initSignKey(PrivateKey key) throws InvalidKeyException {
        if (!(key instanceof ECPrivateKey)) {
            throw new InvalidKeyException(strings[1] + key);
        }

        state = STATE_SIGN;
        ECPrivateKey ecPriv = (ECPrivateKey) key;
        privateKey = ecPriv.getS();
        params = ecPriv.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[2]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        // Drops any bytes fed before this init, so the signature covers only data supplied after
        // it.
        digest.reset();
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            initVerifyKey(key);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Mirrors initSignKey, except that it stores the public point W for use in verifySignature.
     */
    protected void initVerifyKey(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof ECPublicKey)) {
            throw new InvalidKeyException(strings[5] + key);
        }

        state = STATE_VERIFY;
        ECPublicKey ecPublic = (ECPublicKey) key;
        publicPoint = ecPublic.getW();
        params = ecPublic.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[2]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }

    protected void engineSetParameter(String name, Object param)
            throws InvalidParameterException {
        if (SelfTest.isFipsRunnable()) {
            setParameterValue(name, param);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * For the one recognised name, null clears the nonce and a String is parsed as a base-10
     * BigInteger. A parse failure is rethrown as UnsupportedOperationException. Any other name or
     * value type is unsupported.
     */
    protected void setParameterValue(String name, Object param)
            throws InvalidParameterException {
        if ("".equals(name)) {
            if (param == null) {
                nonce = null;
                return;
            } else if (param instanceof String) {
                try {
                    nonce = new BigInteger((String) param);
                    return;
                } catch (Exception e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        }
        throw new UnsupportedOperationException();
    }

    protected byte[] engineSign() throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            return sign();
        }
        throw new FIPSRuntimeException();
    }

    /**
     * A new SecureRandom is created on each call.
     */
    protected byte[] sign() throws SignatureException {
        return signWithRandom(new SecureRandom());
    }

    protected byte[] signWithRandom(SecureRandom random)
            throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            return generateSignature(random);
        }
        throw new FIPSRuntimeException();
    }

    protected byte[] generateSignature(SecureRandom random)
            throws SignatureException {
        // digest() finishes the hash and resets the MessageDigest, so the next message starts from
        // an empty state.
        byte[] dig = digest.digest();
        BigInteger k;
        if (nonce == null) {
            // Rejection sampling draws fieldSize random bits until 1 < k < order.
            do {
                k = new BigInteger(fieldSize, random);
            } while (!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0));
        } else {
            k = nonce;
            // The nonce is cleared before its range check, so a rejected nonce is not kept for the
            // next call; an accepted nonce must lie in 1..order-1.
            nonce = null;
            if (k.signum() <= 0 || k.compareTo(order) >= 0) {
                throw new SignatureException();
            }
        }
        // r is the x coordinate of k·G reduced mod order.
        BigInteger r = ECUtils.scalarMultiply(k, generator, curve).getAffineX().mod(order);
        // The hash is cut to its leftmost fieldSize/8 bytes when it has more bits than the field,
        // except for a 239-bit field. For example, a 64-byte hash (512 bits) on a 256-bit field
        // keeps its first 32 bytes.
        int bitLength = dig.length << 3;
        if (bitLength > fieldSize && fieldSize != 239) {
            int byteLength = fieldSize >> 3;
            byte[] array = new byte[byteLength];
            System.arraycopy(dig, 0, array, 0, byteLength);
            dig = array;
        }
        // Signum 1 makes the hash bytes a non-negative integer.
        BigInteger e = new BigInteger(1, dig);
        // s = k⁻¹·(e + r·d) mod order, where d is the private scalar.
        BigInteger s = modInverse(k, order).multiply(
                e.add(r.multiply(privateKey))).mod(order);
        BigInteger[] rs = new BigInteger[] { r, s };
        byte[] result;
        try {
            // DER-encodes r then s as INTEGERs wrapped in a SEQUENCE; an encoding IOException
            // becomes a SignatureException.
            DerOutputStream out = new DerOutputStream(100);
            out.putInteger(rs[0]);
            out.putInteger(rs[1]);
            DerValue sequence = new DerValue(DerValue.tag_Sequence, out
                    .toByteArray());
            result = sequence.toByteArray();
        } catch (IOException e2) {
            throw new SignatureException(strings[4]);
        }

        return result;
    }

    protected void engineUpdate(byte in) throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            updateByte(in);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void updateByte(byte in) throws SignatureException {
        digest.update(in);
    }

    protected void engineUpdate(byte[] in, int off, int len)
            throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            updateBytes(in, off, len);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void updateBytes(byte[] in, int off, int len)
            throws SignatureException {
        digest.update(in, off, len);
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            return verifySignature(signature);
        }
        throw new FIPSRuntimeException();
    }

    /**
     * Malformed DER throws SignatureException. An r or s outside 1..order-1 makes the method
     * return false without reading the digest.
     */
    protected boolean verifySignature(byte[] signature)
            throws SignatureException {
        BigInteger r;
        BigInteger s;
        try {
            DerValue value[] = new DerInputStream(signature)
                    .getSequence(2);
            r = value[0].getInteger();
            s = value[1].getInteger();
        } catch (IOException e) {
            throw new SignatureException(strings[0] + e);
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
        // Uses the same hash truncation rule as generateSignature, so signer and verifier reduce e
        // identically.
        byte[] dig = digest.digest();
        int bitLength = dig.length << 3;
        if (bitLength > fieldSize && fieldSize != 239) {
            int byteLength = fieldSize >> 3;
            byte[] array = new byte[byteLength];
            System.arraycopy(dig, 0, array, 0, byteLength);
            dig = array;
        }
        BigInteger e = new BigInteger(1, dig);
        // The signature verifies when the x coordinate of u1·G + u2·Q, reduced mod order, equals
        // r.
        BigInteger u1 = e.multiply(modInverse(s, order)).mod(order);
        BigInteger u2 = r.multiply(modInverse(s, order)).mod(order);
        ECPoint rPoint = ECUtils.addPoints(ECUtils.scalarMultiply(u1, generator, curve),
                ECUtils.scalarMultiply(u2, publicPoint, curve), curve);
        BigInteger v = rPoint.getAffineX().mod(order);
        return (v.compareTo(r) == 0);
    }

    /**
     * Extended Euclid that tracks only the coefficient of number. For 3 mod 7, the first pass
     * gives number=1 and t0=1, t1=-2, and the second gives number=0 and t0=-2. The result is -2
     * mod 7 = 5, and 3·5 = 15 ≡ 1. A zero number throws ArithmeticException at the first divide.
     * The result is an inverse only when gcd(number, modulus) is 1.
     */
    private BigInteger modInverse(BigInteger number, BigInteger modulus) {
        BigInteger origModulus = modulus;
        BigInteger t0 = BigInteger.ZERO;
        BigInteger t1 = BigInteger.ONE;
        do {
            BigInteger quotient = modulus.divide(number);
            BigInteger temp = number;
            number = modulus.subtract(quotient.multiply(number));
            modulus = temp;

            temp = t1;
            t1 = t0.subtract(quotient.multiply(t1));
            t0 = temp;
        } while (number.compareTo(BigInteger.ZERO) > 0);
        return t0.mod(origModulus);
    }
}
