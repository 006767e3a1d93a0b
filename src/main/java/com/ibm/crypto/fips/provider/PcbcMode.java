package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Propagating cipher block chaining over whole blocks:
 * C_i = E(P_i xor R), then R = P_i xor C_i; R starts at the IV.
 */
class PcbcMode extends BlockCipher implements FeedbackCipher {

    private BlockCipher cipher;
    private int blockSize = -1;
    private byte[] iv = null;
    private byte[] register;
    private byte[] block;

    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException();
        }
        this.cipher = cipher;
        register = new byte[blockSize];
        block = new byte[blockSize];
    }

    @Override
    public String getFeedback() {
        return "PCBC";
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

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        for (int end = inOff + len; inOff < end; inOff += blockSize, outOff += blockSize) {
            for (int i = 0; i < blockSize; i++) {
                block[i] = (byte) (in[inOff + i] ^ register[i]);
                register[i] = in[inOff + i];
            }
            cipher.encrypt(block, 0, blockSize, out, outOff);
            for (int i = 0; i < blockSize; i++) {
                register[i] ^= out[outOff + i];
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        for (int end = inOff + len; inOff < end; inOff += blockSize, outOff += blockSize) {
            cipher.decrypt(in, inOff, blockSize, block, 0);
            for (int i = 0; i < blockSize; i++) {
                byte c = in[inOff + i];
                out[outOff + i] = (byte) (block[i] ^ register[i]);
                register[i] = (byte) (out[outOff + i] ^ c);
            }
        }
    }
}
