/*
 * Declares the Hash_DRBG operations. init takes a hash algorithm name, a strength, an entropy
 * buffer and a prediction-resistance flag. instantiate, generate and reseed each accept additional
 * input bytes, and generate returns the requested number of bytes.
 */
package com.ibm.crypto.fips.provider;

import java.nio.ByteBuffer;

/**
 * The SP 800-90A Hash_DRBG operations of {@link HASHDRBG}.
 */
interface IHashDrbg {

    int init(String hashAlgorithmName, int strength, ByteBuffer entropyBuffer, boolean resistant)
            throws IllegalArgumentException;

    void instantiate(byte[] additionalData, byte[] personalization_string);

    byte[] generate(int numBytes, boolean prediction_resistance, byte[] additionalData);

    void reseed(byte[] additionalData);
}
