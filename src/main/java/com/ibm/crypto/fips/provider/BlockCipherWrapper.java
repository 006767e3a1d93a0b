/*
 * Lets a caller encrypt or decrypt a run of several blocks in one call by handing the data to
 * another block cipher one block at a time. setCipher must run first: it stores the delegate and
 * caches its block size. After that, setKey and initWithSpec forward key setup to the delegate,
 * and encrypt and decrypt step through the input in block-sized pieces. The error messages are
 * built once in the static initializer by decode.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class BlockCipherWrapper extends BlockCipher {

    /**
     * Delegate that all work is forwarded to; it stays null until setCipher succeeds, so every
     * other method except getBlockSize needs setCipher to have been called first.
     */
    private BlockCipher cipher = null;
    /**
     * Cached block size in bytes, used as the step in encrypt and decrypt; -1 until a cipher has
     * been set.
     */
    private int blockSize = -1;

    /**
     * Accepts the cipher only when it reports a positive block size; a null cipher or a size of
     * zero or less raises NoSuchAlgorithmException. blockSize is assigned before that check, so a
     * rejected cipher still overwrites it.
     */
    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        if (cipher != null) {
            blockSize = cipher.getBlockSize();
            if (blockSize > 0) {
                this.cipher = cipher;
                return;
            }
        }
        throw new NoSuchAlgorithmException(strings[0]);
    }

    @Override
    int getBlockSize() {
        if (cipher == null) {
            return -1;
        } else {
            return cipher.getBlockSize();
        }
    }

    @Override
    void setKey(Key key) throws InvalidKeyException {
        cipher.setKey(key);
    }

    @Override
    void initWithSpec(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // RC5 and RC2 specs go to the delegate together with the key, an IV spec only sets the key
        // because the wrapper keeps no IV of its own, and null or any other spec is rejected.
        if ((spec != null) && (spec instanceof RC5ParameterSpec)) {
            cipher.initWithSpec(key, spec);
        } else if ((spec != null) && (spec instanceof RC2ParameterSpec)) {
            cipher.initWithSpec(key, spec);
        } else if ((spec != null) && (spec instanceof IvParameterSpec)) {
            cipher.setKey(key);
        } else {
            throw new InvalidParameterException(strings[1]);
        }
    }

    /**
     * Encrypts the input one block at a time.
     */
    @Override
    void encrypt(byte[] in, int inOfs, int length,
                 byte[] out, int outOfs)
        throws IllegalBlockSizeException
    {
        // Each pass hands exactly blockSize bytes to the delegate; for example length 32 with an
        // 8-byte block makes four calls, at inOfs, inOfs+8, inOfs+16 and inOfs+24.
        int end = inOfs + length;
        while (inOfs < end) {
            cipher.encrypt(in, inOfs, blockSize, out, outOfs);
            inOfs  += blockSize;
            outOfs += blockSize;
        }
    }

    /**
     * Decrypts the input one block at a time.
     */
    @Override
    void decrypt(byte[] in, int inOfs, int length,
                 byte[] out, int outOfs)
        throws IllegalBlockSizeException
    {
        // Same stepping as encrypt, so length is expected to be a whole number of blocks.
        int end = inOfs + length;
        while (inOfs < end) {
            cipher.decrypt(in, inOfs, blockSize, out, outOfs);
            inOfs  += blockSize;
            outOfs += blockSize;
        }
    }

    /**
     * Error messages, index 0 used by setCipher and index 1 by initWithSpec.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }

    // Undoes the XOR masking of the string constants
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask is chosen by character position modulo 5, so positions 0, 5, 10 and so on
            // share a mask.
            switch (i % 5) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 56;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
