/*
 * Holds a triple-DES key as its first 24 raw bytes: the constructor rejects null or shorter input
 * and drops any bytes past the 24th, and getEncoded hands out a fresh copy on each call.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class DESedeKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    DESedeKey(byte[] secret) throws InvalidKeyException {
        if (secret == null || secret.length < 24)
            throw new InvalidKeyException("DESede key needs 24 bytes");
        key = java.util.Arrays.copyOf(secret, 24);
    }

    public String getAlgorithm() {
        return "DESede";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
