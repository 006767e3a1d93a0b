/*
 * Turns unwrapped key bytes back into key objects: public keys from X.509 SubjectPublicKeyInfo and
 * private keys from PKCS#8, each through the KeyFactory of the named algorithm, and secret keys by
 * wrapping the raw bytes.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Rebuilds the keys that a cipher's unwrap has decrypted. */
final class ConstructKeys {

    private ConstructKeys() {
    }

    static PublicKey constructPublicKey(byte[] encoded, String alg)
            throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            // KeyFactory.getInstance takes the first installed provider that offers the algorithm;
            // an unknown name leaves as NoSuchAlgorithmException, while a malformed encoding is
            // rethrown as InvalidKeyException with the cause kept.
            return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    static PrivateKey constructPrivateKey(byte[] encoded, String alg)
            throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    static SecretKey constructSecretKey(byte[] encoded, String alg) {
        // SecretKeySpec rejects a null or empty array, but checks neither the key length nor the
        // algorithm name.
        return new SecretKeySpec(encoded, alg);
    }
}
