/*
 * Implements a DSA signature engine behind the JCA SignatureSpi. An init call loads the key value
 * and the domain parameters p, q and g into fields and resets the digest. Update calls then stream
 * message bytes into that digest, and sign or verify finishes the digest and runs the DSA
 * arithmetic on the result. Signatures travel as a DER SEQUENCE of the two INTEGERs r and s. Every
 * engine entry point and toString first asks SelfTest.isFipsRunnable(), throws
 * FIPSRuntimeException when it says no, and otherwise delegates to a protected worker that a
 * subclass can override.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class SHA1withDSA extends java.security.SignatureSpi implements AlgorithmStatus
{
    /**
     * Digest algorithm name used by the public constructor; it is static and filled by the static
     * initializer, which runs before any instance is built.
     */
    protected static String algorithmName;
    private static final int STATE_UNINITIALIZED = 0, STATE_SIGN = 1, STATE_VERIFY = 2;
    /**
     * Holds one of the three STATE_ constants and doubles as the index into stateNames; it stays
     * STATE_UNINITIALIZED until an init method sets STATE_SIGN or STATE_VERIFY.
     */
    private int state;
    private BigInteger publicKeyValue;
    private BigInteger privateKeyValue;
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    /**
     * Length of q rounded up to whole bytes; sign and verify cut the hash to this many bytes.
     */
    private int subprimeByteLength;
    private java.security.interfaces.DSAParams params;
    protected java.security.MessageDigest digest;
    private static final String[] stateNames;
    private static final String[] strings;
    static {
        // The decoded text is split into two arrays: strings is indexed by where each message is
        // used, and stateNames is indexed by the state constants, so its order must stay 0, 1, 2.
        String[] stringsTemp = new String[10];
        stringsTemp[0] = decodeChars(toChars(""));
        stringsTemp[1] = decodeChars(toChars(""));
        stringsTemp[2] = decodeChars(toChars(""));
        stringsTemp[3] = decodeChars(toChars(""));
        stringsTemp[4] = decodeChars(toChars(""));
        stringsTemp[5] = decodeChars(toChars(""));
        stringsTemp[6] = decodeChars(toChars(""));
        stringsTemp[7] = decodeChars(toChars(""));
        stringsTemp[8] = decodeChars(toChars(""));
        stringsTemp[9] = decodeChars(toChars(""));
        strings = stringsTemp;
        algorithmName = decodeChars(toChars(""));
        stringsTemp = new String[3];
        stringsTemp[0] = decodeChars(toChars(""));
        stringsTemp[1] = decodeChars(toChars(""));
        stringsTemp[2] = decodeChars(toChars(""));
        stateNames = stringsTemp;
    }

    @Override
    public boolean isFipsApproved()
    {
        return true;
    }
    public SHA1withDSA() throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException
    {
        // If the digest named by algorithmName is unavailable, getInstance throws
        // NoSuchAlgorithmException and no engine is built.
        digest = java.security.MessageDigest.getInstance(algorithmName);
    }

    /**
     * Lets a subclass pair the same DSA arithmetic with a different digest algorithm.
     */
    protected SHA1withDSA(String digestAlgorithm) throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException
    {
        digest = java.security.MessageDigest.getInstance(digestAlgorithm);
    }

    @Override
    protected Object engineGetParameter(String param) throws java.security.InvalidParameterException
    {
        if(SelfTest.isFipsRunnable())
        {
            return getParameterValue(param);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected Object getParameterValue(String param) throws java.security.InvalidParameterException
    {
        // Parameters are not supported, so once the self-test check passes, engineGetParameter
        // ends here with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws java.security.InvalidKeyException
    {
        if(SelfTest.isFipsRunnable())
        {
            initSignKey(key);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected void initSignKey(PrivateKey key) throws java.security.InvalidKeyException
    {
        // The type check comes before any field is assigned, so a key of the wrong type leaves the
        // engine's previous key and state untouched.
        if(!(key instanceof java.security.interfaces.DSAPrivateKey))
        {
            throw new InvalidKeyException(strings[0] + key);
        }
        state = STATE_SIGN;
        java.security.interfaces.DSAPrivateKey dsaPrivateKey = (java.security.interfaces.DSAPrivateKey)key;
        privateKeyValue = dsaPrivateKey.getX();
        params = dsaPrivateKey.getParams();
        if(params == null)
        {
            throw new InvalidKeyException(strings[1]);
        }
        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();
        // Example: a 160-bit q gives 160/8 = 20.0, so 20 bytes; a 161-bit q gives 20.125, which
        // rounds up to 21.
        subprimeByteLength = (new Double(Math.ceil((float)subprime.bitLength() / 8F))).intValue();
        // Discards any bytes fed in before this init, so the next signature covers only data
        // supplied after it.
        digest.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws java.security.InvalidKeyException
    {
        if(SelfTest.isFipsRunnable())
        {
            initVerifyKey(key);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected void initVerifyKey(PublicKey key) throws java.security.InvalidKeyException
    {
        if(!(key instanceof java.security.interfaces.DSAPublicKey))
        {
            throw new InvalidKeyException(strings[4] + key);
        }
        state = STATE_VERIFY;
        java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey)key;
        publicKeyValue = dsaPublicKey.getY();
        params = dsaPublicKey.getParams();
        if(params == null)
        {
            throw new InvalidKeyException(strings[1]);
        }
        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();
        // Same byte-length rule as for signing, so both sides truncate the hash identically.
        subprimeByteLength = (new Double(Math.ceil((float)subprime.bitLength() / 8F))).intValue();
        digest.reset();
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws java.security.InvalidParameterException
    {
        if(SelfTest.isFipsRunnable())
        {
            setParameterValue(param, value);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected void setParameterValue(String param, Object value) throws java.security.InvalidParameterException
    {
        // Always throws, so engineSetParameter can never change the engine's configuration.
        throw new UnsupportedOperationException();
    }

    // Extended Euclidean algorithm: inverse of value modulo modulus
    private BigInteger modInverse(BigInteger value, BigInteger modulus)
    {
        // Example with value 3 and modulus 7: the first pass gives quotient 2, remainder 1 and
        // coefficient -2; the second gives quotient 3, remainder 0 and coefficient 7. The loop
        // stops and returns -2 mod 7 = 5, and 3*5 = 15 ≡ 1 (mod 7). A zero value makes the first
        // divide throw ArithmeticException.
        BigInteger previousRemainder = modulus;
        BigInteger remainder = value;
        BigInteger previousCoefficient = BigInteger.ZERO;
        BigInteger coefficient = BigInteger.ONE;
        do
        {
            BigInteger quotient = previousRemainder.divide(remainder);
            BigInteger oldRemainder = remainder;
            BigInteger oldCoefficient = coefficient;
            remainder = previousRemainder.subtract(quotient.multiply(oldRemainder));
            previousRemainder = oldRemainder;
            coefficient = previousCoefficient.subtract(quotient.multiply(oldCoefficient));
            previousCoefficient = oldCoefficient;
        } while(remainder.compareTo(BigInteger.ZERO) > 0);
        // The coefficient can be negative, as in the example, so mod maps it into [0, modulus).
        return previousCoefficient.mod(modulus);
    }

    @Override
    protected byte[] engineSign() throws java.security.SignatureException
    {
        if(SelfTest.isFipsRunnable())
        {
            return sign();
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected byte[] sign() throws java.security.SignatureException
    {
        // Each call builds its own SecureRandom; signWithRandom lets a caller supply the
        // randomness source instead.
        return signWithRandom(new java.security.SecureRandom());
    }

    protected byte[] signWithRandom(java.security.SecureRandom random) throws java.security.SignatureException
    {
        if(SelfTest.isFipsRunnable())
        {
            return generateSignature(random);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected byte[] generateSignature(java.security.SecureRandom random) throws java.security.SignatureException
    {
        // digest() finishes the hash and also resets the MessageDigest, so the next signature
        // starts from an empty digest.
        byte hash[] = digest.digest();
        byte truncatedHash[];
        // Keeps only the leftmost bytes when the hash is longer than q. Example: a 32-byte hash
        // with a 20-byte q uses bytes 0 to 19, while a 20-byte hash with a 28-byte q is used
        // whole.
        if(subprimeByteLength < hash.length)
        {
            truncatedHash = new byte[subprimeByteLength];
            System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
        }
         else
        {
            truncatedHash = hash;
        }
        // Per-message secret k with 1 < k < q
        BigInteger k;
        do
        {
            // new BigInteger(bits, random) is uniform over [0, 2^bits - 1]; redrawing whenever k
            // falls outside 2..q-1 keeps k uniform over that range, and k > 1 keeps modInverse
            // away from zero.
            int bitLength = subprime.bitLength();
            k = new BigInteger(bitLength, random);
        } while(k.compareTo(subprime) >= 0 || k.compareTo(BigInteger.ONE) <= 0);
        BigInteger kInverse = modInverse(k, subprime);
        // r = (g^k mod p) mod q, the first DSA signature component.
        BigInteger r = generator.modPow(k, prime).mod(subprime);
        // s = k^-1 * (H + x*r) mod q, where H is the truncated hash read as an unsigned integer.
        BigInteger s = (new BigInteger(1, truncatedHash)).add(privateKeyValue.multiply(r)).multiply(kInverse).mod(subprime);
        BigInteger signatureValues[] = new BigInteger[2];
        signatureValues[0] = r;
        signatureValues[1] = s;
        try
        {
            // The argument is the stream's initial buffer size; the two INTEGERs are written in
            // the order r, then s, and verify reads them back in that order.
            DerOutputStream derOutputStream = new DerOutputStream(100);
            derOutputStream.putInteger(signatureValues[0]);
            derOutputStream.putInteger(signatureValues[1]);
            DerValue derValue = new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray());
            return derValue.toByteArray();
        }
        catch(java.io.IOException ioException)
        {
            // An encoding failure is reported as a SignatureException, so callers see the same
            // exception type as for other signing failures.
            throw new SignatureException(strings[3]);
        }
    }

    @Override
    protected void engineUpdate(byte input) throws java.security.SignatureException
    {
        if(SelfTest.isFipsRunnable())
        {
            updateByte(input);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected void updateByte(byte input) throws java.security.SignatureException
    {
        // Only accumulates data; nothing is signed or checked until sign or verify finishes the
        // digest.
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] data, int offset, int length) throws java.security.SignatureException
    {
        if(SelfTest.isFipsRunnable())
        {
            updateBytes(data, offset, length);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected void updateBytes(byte[] data, int offset, int length) throws java.security.SignatureException
    {
        digest.update(data, offset, length);
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws java.security.SignatureException
    {
        if(SelfTest.isFipsRunnable())
        {
            return verifySignature(signature);
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    protected boolean verifySignature(byte[] signature) throws java.security.SignatureException
    {
        BigInteger r;
        BigInteger s;
        try
        {
            DerInputStream derInputStream = new DerInputStream(signature);
            // Requires exactly two elements, so a sequence with extra or missing values is
            // rejected as malformed.
            DerValue derValues[] = derInputStream.getSequence(2);
            if(derValues.length != 2)
                throw new java.io.IOException();
            r = derValues[0].getInteger();
            s = derValues[1].getInteger();
        }
        catch(java.io.IOException ioException)
        {
            throw new SignatureException(strings[2] + ioException);
        }
        // The digest is finished before the range checks, so even an early false return leaves the
        // MessageDigest reset for the next verification.
        byte hash[] = digest.digest();
        // DSA accepts only 0 < r < q and 0 < s < q; any value outside that range fails without
        // further arithmetic, and a zero s never reaches modInverse.
        if(r.compareTo(BigInteger.ZERO) <= 0)
        {
            return false;
        }
        if(s.compareTo(BigInteger.ZERO) <= 0)
        {
            return false;
        }
        if(r.compareTo(subprime) >= 0)
        {
            return false;
        }
        if(s.compareTo(subprime) >= 0)
        {
            return false;
        }
        byte truncatedHash[];
        if(subprimeByteLength < hash.length)
        {
            truncatedHash = new byte[subprimeByteLength];
            System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
        }
         else
        {
            truncatedHash = hash;
        }
        BigInteger hashValue = new BigInteger(1, truncatedHash);
        // w = s^-1 mod q, computed with BigInteger's own modInverse rather than the private
        // helper.
        BigInteger w = s.modInverse(subprime);
        BigInteger u1 = hashValue.multiply(w).mod(subprime);
        BigInteger u2 = r.multiply(w).mod(subprime);
        // v = ((g^u1 * y^u2) mod p) mod q; for a valid signature this reproduces the r that the
        // signer computed.
        BigInteger v = generator.modPow(u1, prime).multiply(publicKeyValue.modPow(u2, prime)).mod(prime).mod(subprime);
        return v.compareTo(r) == 0;
    }

    @Override
    public String toString()
    {
        if(SelfTest.isFipsRunnable())
        {
            return internalToString();
        }
         else
        {
            throw new FIPSRuntimeException();
        }
    }

    public String internalToString()
    {
        StringBuffer stringBuffer = new StringBuffer(128);
        stringBuffer.append(strings[5]);
        // Looks up the display name by indexing stateNames with the current state.
        stringBuffer.append(stateNames[state]);
        stringBuffer.append(')');
        // Before any init, p, q and g are still null, so only the state is printed.
        if(state == STATE_UNINITIALIZED)
        {
            return stringBuffer.toString();
        }
        stringBuffer.append(strings[9]);
        stringBuffer.append(strings[8]);
        // The domain parameters are printed in hexadecimal, each preceded by a separator and a
        // label from strings.
        stringBuffer.append(prime.toString(16));
        stringBuffer.append(strings[9]);
        stringBuffer.append(strings[7]);
        stringBuffer.append(subprime.toString(16));
        stringBuffer.append(strings[9]);
        stringBuffer.append(strings[6]);
        stringBuffer.append(generator.toString(16));
        stringBuffer.append("\n");
        return stringBuffer.toString();
    }

    // Turns an encoded string into characters, flipping the first one of a single-character string
    private static char[] toChars(String text)
    {
        char[] chars = text.toCharArray();
        if(chars.length == 1)
        {
            // Applies only to a string of length one; longer strings reach decodeChars unchanged.
            chars[0] ^= 0x60;
        }
        return chars;
    }

    // XORs the characters with a repeating five-value key
    private static String decodeChars(char[] chars)
    {
        int index = 0;
        while(index < chars.length)
        {
            int key;
            switch(index % 5)
            {
            case 0:
                key = 98;
                break;
            case 1:
                key = 25;
                break;
            case 2:
                key = 67;
                break;
            case 3:
                key = 125;
                break;
            default:
                key = 96;
                break;
            }
            // Rewrites the passed array in place, so the array from toChars ends up holding the
            // decoded text.
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        // intern() returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

}
