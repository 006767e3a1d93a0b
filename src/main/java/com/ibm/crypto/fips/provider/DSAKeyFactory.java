/*
 * Converts between DSA keys and key specifications. Each public engine method first checks
 * SelfTest.isFipsRunnable() and throws FIPSRuntimeException when it returns false; otherwise it
 * hands off to a protected worker that does the conversion. The workers accept either the
 * component form (P, Q, G and X or Y) or the encoded form (PKCS#8 for private keys, X.509 for
 * public keys) and build this package's DSAPrivateKey or DSAPublicKey. getKeySpecFromKey works in
 * the other direction: it resolves the target spec classes by name at run time and compares them
 * with the requested class. All messages and class names come from the strings table, which the
 * static initializer fills once at class load through decode.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi implements AlgorithmStatus {

    /**
     * Reports this factory as FIPS approved without looking at any key or at self-test state.
     */
    @Override
    public boolean isFipsApproved() {
        return true;
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {

        // The gate runs before any spec is read, so no key object is built while the module cannot
        // run; the same check guards engineGeneratePublic and engineGetKeySpec.
        if (SelfTest.isFipsRunnable())
            return generatePrivateKey(keySpec);
        else
            throw new FIPSRuntimeException();
    }

    /**
     * Builds a private key from either spec form; any other KeySpec type, including null, fails
     * both instanceof tests and gets InvalidKeySpecException with strings[7].
     */
    protected PrivateKey generatePrivateKey(KeySpec keySpec)
            throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DSAPrivateKeySpec) {
                DSAPrivateKeySpec privateKeySpec = (DSAPrivateKeySpec) keySpec;

                BigInteger P = privateKeySpec.getP();
                BigInteger Q = privateKeySpec.getQ();
                BigInteger G = privateKeySpec.getG();
                BigInteger X = privateKeySpec.getX();

                // For the component form, every exception from the DSAPrivateKey constructor,
                // checked or runtime, is rewrapped, so callers see only InvalidKeySpecException on
                // this path.
                try {
                    return new DSAPrivateKey(X, P, Q, G);
                } catch (Exception runtimeException) {
                    throw new InvalidKeySpecException(strings[8] + runtimeException);
                }
            } else if (keySpec instanceof PKCS8EncodedKeySpec)
                return new DSAPrivateKey(
                        ((PKCS8EncodedKeySpec) keySpec).getEncoded());
            else
                throw new InvalidKeySpecException(strings[7]);
        } catch (InvalidKeyException iKE) {
            // Reached only from the PKCS#8 branch, because the component branch catches every
            // Exception itself; the cause is appended to the message text rather than chained.
            throw new InvalidKeySpecException(strings[8] + iKE);
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {

        if (SelfTest.isFipsRunnable())
            return generatePublicKey(keySpec);
        else
            throw new FIPSRuntimeException();
    }

    /**
     * Mirrors generatePrivateKey for public keys: DSAPublicKeySpec supplies Y with the domain
     * parameters, and X509EncodedKeySpec supplies the encoded bytes.
     */
    protected PublicKey generatePublicKey(KeySpec keySpec)
            throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DSAPublicKeySpec) {
                DSAPublicKeySpec publicKeySpec = (DSAPublicKeySpec) keySpec;

                BigInteger P = publicKeySpec.getP();
                BigInteger Q = publicKeySpec.getQ();
                BigInteger G = publicKeySpec.getG();
                BigInteger Y = publicKeySpec.getY();

                try {
                    return new DSAPublicKey(Y, P, Q, G);
                } catch (Exception runtimeException) {
                    throw new InvalidKeySpecException(strings[8] + runtimeException);
                }
            } else if (keySpec instanceof X509EncodedKeySpec)
                return new DSAPublicKey(
                        ((X509EncodedKeySpec) keySpec).getEncoded());
            else
                throw new InvalidKeySpecException(strings[7]);
        } catch (InvalidKeyException iKE) {
            // Reached only from the X.509 branch; the cause becomes part of the message text.
            throw new InvalidKeySpecException(strings[8] + iKE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected KeySpec engineGetKeySpec(Key key,
                                       @SuppressWarnings("rawtypes") Class keySpec)
            throws InvalidKeySpecException {

        if (SelfTest.isFipsRunnable())
            return getKeySpecFromKey(key, keySpec);
        else
            throw new FIPSRuntimeException();
    }

    /**
     * Class objects are looked up with Class.forName on every call, and any ClassNotFoundException
     * becomes InvalidKeySpecException with the lookup message appended.
     */
    @SuppressWarnings("unchecked")
    protected KeySpec getKeySpecFromKey(Key key, @SuppressWarnings("rawtypes") Class keySpec) throws InvalidKeySpecException {
        try {
            // Public keys are tested first. A key implementing neither DSA interface gets
            // strings[3], while a DSA key asked for an unsupported spec class gets strings[4].
            if (key instanceof java.security.interfaces.DSAPublicKey) {
                @SuppressWarnings("rawtypes")
                Class publicKeySpec = Class.forName(strings[6]);
                @SuppressWarnings("rawtypes")
                Class x509EncodedKeySpec = Class.forName(strings[0]);

                // Matches when the requested class is the named spec class or a subclass of it, so
                // the object returned is always of the base spec type.
                if (publicKeySpec.isAssignableFrom(keySpec)) {
                    java.security.interfaces.DSAPublicKey storedDSAPublicKey = (java.security.interfaces.DSAPublicKey) key;
                    // Y comes from the key and P, Q and G from its DSAParams, so any key
                    // implementing the standard interface works, not only this package's class.
                    DSAParams storedDSAParams = storedDSAPublicKey.getParams();

                    return new DSAPublicKeySpec(storedDSAPublicKey.getY(),
                            storedDSAParams.getP(), storedDSAParams.getQ(),
                            storedDSAParams.getG());

                } else if (x509EncodedKeySpec.isAssignableFrom(keySpec)) {
                    // The bytes are taken as is from key.getEncoded(), with no check here of their
                    // format.
                    return new X509EncodedKeySpec(key.getEncoded());
                } else
                    throw new InvalidKeySpecException(strings[4]);
            } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
                @SuppressWarnings("rawtypes")
                Class privateKeySpec = Class.forName(strings[5]);
                @SuppressWarnings("rawtypes")
                Class pkcs8EncodedKeySpec = Class.forName(strings[1]);

                if (privateKeySpec.isAssignableFrom(keySpec)) {
                    java.security.interfaces.DSAPrivateKey storedDSAPrivateKey = (java.security.interfaces.DSAPrivateKey) key;
                    DSAParams storedDSAParams = storedDSAPrivateKey.getParams();

                    // X comes from the key and the domain parameters from getParams(), as in the
                    // public-key branch.
                    return new DSAPrivateKeySpec(storedDSAPrivateKey.getX(),
                            storedDSAParams.getP(), storedDSAParams.getQ(),
                            storedDSAParams.getG());
                } else if (pkcs8EncodedKeySpec.isAssignableFrom(keySpec)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                } else
                    throw new InvalidKeySpecException(strings[4]);
            } else
                throw new InvalidKeySpecException(strings[3]);
        } catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(strings[2] + e.getMessage());
        }
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Accepts any key implementing either standard DSA interface and returns that same object
        // without converting it; null and all other key types get the same strings[9] message.
        if (key != null)
            if (key instanceof java.security.interfaces.DSAPublicKey
                    || key instanceof java.security.interfaces.DSAPrivateKey)
                return key;
            else
                throw new InvalidKeyException(strings[9]);
        else
            throw new InvalidKeyException(strings[9]);
    }

    /**
     * Message and class-name table shared by every method above; the indexes are fixed, so
     * reordering the initializer array changes which text each error carries.
     */
    private static final String[] strings;
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int ix = 0; ix < encoded.length; ix++) {
            // Each entry is decoded exactly once, here at class load.
            strings[ix] = decode(encoded[ix]);
        }
    }

    // Each character is XOR-masked with a five-step repeating key.
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the input is unchanged. The mask depends only on
        // position: for example, index 7 gives 7 % 5 = 2 and mask 36, and the pattern repeats
        // every five characters.
        char[] chars = encoded.toCharArray();
        for (int ix = 0; ix < chars.length; ix++) {
            int mask;
            switch (ix % 5) {
            case 0:
                mask = 107;
                break;
            case 1:
                mask = 103;
                break;
            case 2:
                mask = 36;
                break;
            case 3:
                mask = 123;
                break;
            default:
                mask = 2;
                break;
            }
            chars[ix] = (char) (chars[ix] ^ mask);
        }
        // intern() returns the pooled canonical instance, so equal decoded texts share one object.
        return new String(chars).intern();
    }
}
