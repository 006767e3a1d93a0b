/*
 * Runs any BlockCipher as a stream cipher. setCipher must come first, since it fixes blockSize and
 * allocates the register and keystream buffers; setKey or initWithSpec then keys the inner cipher
 * and loads the IV. The counter lives on between calls, so consecutive calls continue one
 * keystream, but a call whose length is not a multiple of the block size discards the unused tail
 * of its last keystream block.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Counter mode: the keystream is the encrypted counter (the register), which
 * starts at the IV (random when keyed without one) and is incremented as one
 * big-endian number per block; {@link #reset()} sets it back to the IV.
 */
class CtrMode extends BlockCipher implements FeedbackCipher {

    BlockCipher cipher;
    /**
     * Stays -1 until setCipher succeeds, so getBlockSize reports -1 for a mode with no cipher.
     */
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
        // Keyed without an IV, the mode draws a fresh random one each time, which callers must
        // read with getIV to decrypt later.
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
    public String getFeedback() {
        return "CTR";
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        for (int done = 0; done < len; done += blockSize) {
            cipher.encrypt(register, 0, blockSize, block, 0);
            // Adds one with carry from the last byte: a register ending 00 ff becomes 01 00, and
            // one of all ff bytes wraps to all zero.
            for (int i = blockSize - 1; i >= 0 && ++register[i] == 0; i--) {
            }
            for (int i = 0; i < blockSize && done + i < len; i++) {
                out[outOff + done + i] = (byte) (in[inOff + done + i] ^ block[i]);
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // XOR with the same keystream undoes itself, so decryption must start from the same IV and
        // counter position.
        encrypt(in, inOff, len, out, outOff);
    }
}
