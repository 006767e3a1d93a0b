/*
 * Builds this provider's EC private and public key objects from key specs. Each engine entry point
 * first checks SelfTest.isFipsRunnable and throws FIPSRuntimeException when it is false, then
 * hands off to a protected worker with the same purpose. Private keys come from
 * PKCS8EncodedKeySpec bytes or an ECPrivateKeySpec, and public keys from X509EncodedKeySpec bytes
 * or an ECPublicKeySpec. Checked exceptions from the key constructors are rethrown as
 * InvalidKeySpecException. Spec extraction and key translation end in
 * UnsupportedOperationException.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi implements
        AlgorithmStatus {

    /**
     * Returns true unconditionally; nothing in the class changes the answer.
     */
    @Override
    public boolean isFipsApproved() {
        return true;
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (!SelfTest.isFipsRunnable()) {
            throw new FIPSRuntimeException();
        }
        return makePrivateKey(keySpec);
    }

    /**
     * Picks the constructor by spec type: PKCS8 bytes go to the DER-parsing constructor, and an
     * ECPrivateKeySpec supplies S and the curve directly. Any other spec type, or a key the
     * constructor rejects, ends as InvalidKeySpecException that carries only the cause's message,
     * not the cause.
     */
    protected PrivateKey makePrivateKey(KeySpec keySpec)
            throws InvalidKeySpecException {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
                return new ECPrivateKey(encoded);
            } else if (keySpec instanceof ECPrivateKeySpec) {
                ECParameterSpec params = ((ECPrivateKeySpec) keySpec)
                        .getParams();
                BigInteger privateValue = ((ECPrivateKeySpec) keySpec).getS();
                return new ECPrivateKey(privateValue, params);
            } else {
                // strings[0] is the unsupported-spec message, shared with makePublicKey.
                throw new InvalidKeySpecException(strings[0]);
            }
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException(ike.getMessage());
        } catch (InvalidParameterSpecException ipse) {
            throw new InvalidKeySpecException(ipse.getMessage());
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (!SelfTest.isFipsRunnable()) {
            throw new FIPSRuntimeException();
        }
        return makePublicKey(keySpec);
    }

    /**
     * Mirrors makePrivateKey for public keys: X.509-encoded bytes, or the point W with its
     * parameters.
     */
    protected PublicKey makePublicKey(KeySpec keySpec)
            throws InvalidKeySpecException {
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                byte[] encoded = ((X509EncodedKeySpec) keySpec).getEncoded();
                return new ECPublicKey(encoded);
            } else if (keySpec instanceof ECPublicKeySpec) {
                ECParameterSpec params = ((ECPublicKeySpec) keySpec)
                        .getParams();
                ECPoint w = ((ECPublicKeySpec) keySpec).getW();
                return new ECPublicKey(w, params);
            } else {
                throw new InvalidKeySpecException(strings[0]);
            }
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException(ike.getMessage());
        } catch (InvalidParameterSpecException ipse) {
            throw new InvalidKeySpecException(ipse.getMessage());
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
            throws InvalidKeySpecException {
        if (!SelfTest.isFipsRunnable()) {
            throw new FIPSRuntimeException();
        }
        return convertKeySpec(key, keySpec);
    }

    /**
     * Returns no KeySpec for any key or class. UnsupportedOperationException is unchecked, so it
     * reaches the caller as is rather than as InvalidKeySpecException.
     */
    protected KeySpec convertKeySpec(Key key, Class keySpec)
            throws InvalidKeySpecException {
        throw new UnsupportedOperationException(strings[2]);
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (!SelfTest.isFipsRunnable()) {
            throw new FIPSRuntimeException();
        }
        return translateKey(key);
    }

    /**
     * Throws for every key, so engineTranslateKey never returns once the self-test gate passes.
     */
    protected Key translateKey(Key key) throws InvalidKeyException {
        throw new UnsupportedOperationException(strings[1]);
    }

    /**
     * Message table filled once by the static block below; its initializer runs first because
     * static initializers execute in textual order.
     */
    private static final String[] strings = new String[3];

    static {
        strings[0] = unmask("");
        strings[1] = unmask("");
        strings[2] = unmask("");
    }

    // Undoes the XOR mask applied to each string table entry.
    private static String unmask(String masked) {
        // XORs each character with one of five fixed values picked by position modulo 5, so the
        // pattern repeats every five characters; index 7, for example, gives 7 % 5 = 2 and is
        // XORed with 66. Interning makes equal results share one String instance.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
