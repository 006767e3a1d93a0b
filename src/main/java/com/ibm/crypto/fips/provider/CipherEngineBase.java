/*
 * Declares the engine a cipher runs on: it reports its block size, is keyed with a key alone or a
 * key and parameter spec, and then encrypts or decrypts a span of input into an output array at an
 * offset. Only decrypt may throw BadPaddingException, so padding checks belong on the decrypting
 * side.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

abstract class CipherEngineBase {

    abstract int getBlockSize();

    abstract void initWithKey(Key key) throws InvalidKeyException;

    abstract void initWithKeySpec(Key key, AlgorithmParameterSpec param)
            throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] input, int inOffset, int inLength,
            byte[] output, int outOffset) throws IllegalBlockSizeException;

    abstract void decrypt(byte[] input, int inOffset, int inLength,
            byte[] output, int outOffset) throws IllegalBlockSizeException,
            BadPaddingException;
}
