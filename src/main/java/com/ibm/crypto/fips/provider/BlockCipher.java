/*
 * Defines what block ciphers and the modes wrapped around them provide: the block size, keying
 * with a key alone or with a key and parameters, and encrypting or decrypting spans of blocks,
 * with the stealing variants used for a message's last call.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher or a mode of operation over one: keyed with a key (and,
 * for the modes, an IV), it encrypts and decrypts whole blocks.
 */
abstract class BlockCipher {

    abstract int getBlockSize();

    abstract void setKey(Key key) throws InvalidKeyException;

    abstract void initWithSpec(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    // The last call of a message; modes that steal ciphertext override these.
    void encryptStealing(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // Without an override the last call is an ordinary encrypt, so a mode that steals no
        // ciphertext needs to add nothing; decryptStealing below falls back to decrypt the same
        // way.
        encrypt(in, inOff, len, out, outOff);
    }

    void decryptStealing(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        decrypt(in, inOff, len, out, outOff);
    }
}
