package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * What CTR and PCBC share: the underlying cipher, the IV (random when keyed without one) and a
 * one-block register that {@link #reset()} sets back to the IV, with a one-block scratch buffer.
 */
abstract class IvMode extends BlockCipher implements FeedbackCipher {

    BlockCipher cipher;
    int blockSize = -1;
    private byte[] iv = null;
    byte[] register;
    byte[] block;

    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException();
        }
        this.cipher = cipher;
        register = new byte[blockSize];
        block = new byte[blockSize];
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    void setKey(Key key) throws InvalidKeyException {
        cipher.setKey(key);
        iv = new byte[blockSize];
        new java.security.SecureRandom().nextBytes(iv);
        reset();
    }

    @Override
    void initWithSpec(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(spec instanceof IvParameterSpec)) {
            throw new InvalidAlgorithmParameterException();
        }
        byte[] v = ((IvParameterSpec) spec).getIV();
        if (v.length != blockSize) {
            throw new InvalidAlgorithmParameterException();
        }
        cipher.setKey(key);
        iv = v;
        reset();
    }

    @Override
    public void reset() {
        System.arraycopy(iv, 0, register, 0, blockSize);
    }
}
