/*
 * Produces and checks RSA signatures; update calls feed the message into a SHA2 object. Signing
 * and verifying take the hash and pass it, the key numbers and a cached DER AlgorithmId encoding
 * to Pkcs1RsaSignature. Signing init keeps either the full CRT components or only the modulus and
 * private exponent, records the choice in useCrt, and checks key length through RSAKeyFactory.
 * Every engine method first requires SelfTest.isFipsRunnable() and otherwise throws
 * FIPSRuntimeException. The AlgorithmId encoding is built once in a static initializer from an OID
 * string.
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

public final class SHA2withRSA extends Signature implements AlgorithmStatus {

    private static final String[] strings = {
            decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    private boolean useCrt;
    private int counter;
    private SHA2 digest = new SHA2();
    /**
     * Stays empty unless the static initializer succeeds.
     */
    private static byte[] algorithmIdEncoding = {};
    private static String algorithmOid = decode(toChars(""));

    public boolean isFipsApproved() {
        return true;
    }

    static {
        // Runs after algorithmOid is assigned, since static initializers execute in textual order.
        // If lookup or encoding throws, the exception is dropped and algorithmIdEncoding keeps its
        // empty value.
        try {
            AlgorithmId algorithmId = AlgorithmId.getAlgorithmId(algorithmOid);
            DerOutputStream encoding = new DerOutputStream();
            algorithmId.encode(encoding);
            algorithmIdEncoding = encoding.toByteArray();
        } catch (Exception e) {
        }
    }

    public SHA2withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        // The algorithm name passed to Signature comes from the decoded string table.
        super(strings[1]);
    }

    protected void engineSetParameter(String param, Object value) {
        if (SelfTest.isFipsRunnable()) {
            setParameterValue(param, value);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Accepts every parameter and ignores it.
     */
    protected void setParameterValue(String param, Object value) {
    }

    protected Object engineGetParameter(String param) {
        if (SelfTest.isFipsRunnable()) {
            return getParameterValue(param);
        }
        throw new FIPSRuntimeException();
    }

    /**
     * Returns null for every name.
     */
    protected Object getParameterValue(String param) {
        return null;
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            initSignKey(key);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * The CRT branch must be tested first because RSAPrivateCrtKey extends RSAPrivateKey; with the
     * order swapped, CRT keys would take the plain path.
     */
    protected void initSignKey(PrivateKey key) throws InvalidKeyException {
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
            useCrt = true;
            modulus = rsaKey.getModulus();
            publicExponent = rsaKey.getPublicExponent();
            primeP = rsaKey.getPrimeP();
            primeQ = rsaKey.getPrimeQ();
            primeExponentP = rsaKey.getPrimeExponentP();
            primeExponentQ = rsaKey.getPrimeExponentQ();
            crtCoefficient = rsaKey.getCrtCoefficient();
            privateExponent = rsaKey.getPrivateExponent();
            digest.reset();
            // Key length is checked only after the fields are assigned, so a rejected key still
            // leaves its values in the fields.
            RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(),
                    publicExponent);
        } else if (key instanceof RSAPrivateKey) {
            RSAPrivateKey rsaKey = (RSAPrivateKey) key;
            useCrt = false;
            modulus = rsaKey.getModulus();
            privateExponent = rsaKey.getPrivateExponent();
            digest.reset();
            // No public exponent is available from a plain RSAPrivateKey, so null is passed.
            RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), null);
        } else {
            throw new InvalidKeyException(strings[0] + key);
        }
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            initVerifyKey(key);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void initVerifyKey(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof RSAPublicKey)) {
            throw new InvalidKeyException(strings[2] + key);
        }
        RSAPublicKey rsaKey = (RSAPublicKey) key;
        modulus = rsaKey.getModulus();
        publicExponent = rsaKey.getPublicExponent();
        // Discards any bytes hashed before this init.
        digest.reset();
        RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(),
                publicExponent);
    }

    protected void engineUpdate(byte in) {
        if (SelfTest.isFipsRunnable()) {
            updateByte(in);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void updateByte(byte in) {
        digest.update(in);
    }

    protected void engineUpdate(byte[] in, int off, int len) {
        if (SelfTest.isFipsRunnable()) {
            updateBytes(in, off, len);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void updateBytes(byte[] in, int off, int len) {
        digest.update(in, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            return generateSignature();
        }
        throw new FIPSRuntimeException();
    }

    protected byte[] generateSignature() throws SignatureException {
        byte[] b = digest.digest();
        if (useCrt) {
            return Pkcs1RsaSignature.rsaCrtSignDigest(modulus, publicExponent,
                    privateExponent, primeP, primeQ, primeExponentP,
                    primeExponentQ, crtCoefficient, b, 0, b.length,
                    algorithmIdEncoding, false);
        } else {
            // The modulus and exponent go as two's-complement byte arrays, which may carry a
            // leading zero sign byte.
            return Pkcs1RsaSignature.pkcs1SignDigest(new byte[][] {
                    modulus.toByteArray(), privateExponent.toByteArray() }, b,
                    0, b.length, algorithmIdEncoding);
        }
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            return verifySignature(signature);
        }
        throw new FIPSRuntimeException();
    }

    protected boolean verifySignature(byte[] signature)
            throws SignatureException {
        // Verification uses only the modulus and public exponent stored by initVerifyKey.
        byte[][] publicKey = new byte[][] { modulus.toByteArray(),
                publicExponent.toByteArray() };
        byte[] b = digest.digest();
        return Pkcs1RsaSignature.pkcs1VerifyDigest(publicKey, b, 0, b.length,
                signature, 0, signature.length, true, algorithmIdEncoding);
    }

    // First unmasking step: a single-char string is XORed with 0x44.
    private static char[] toChars(String masked) {
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    // Second unmasking step: every char is XORed with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
