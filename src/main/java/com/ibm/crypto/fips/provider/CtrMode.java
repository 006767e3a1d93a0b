package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Counter mode: the keystream is the encrypted counter, which starts at the
 * IV and is incremented as one big-endian number per block.
 */
class CtrMode extends BlockCipher implements FeedbackCipher {

    private BlockCipher cipher;
    private int blockSize = -1;
    private byte[] iv = null;
    private byte[] counter;
    private byte[] keystream;

    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException();
        }
        this.cipher = cipher;
        counter = new byte[blockSize];
        keystream = new byte[blockSize];
    }

    @Override
    public String getFeedback() {
        return "CTR";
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
        System.arraycopy(iv, 0, counter, 0, blockSize);
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        for (int done = 0; done < len; done += blockSize) {
            cipher.encrypt(counter, 0, blockSize, keystream, 0);
            for (int i = blockSize - 1; i >= 0 && ++counter[i] == 0; i--) {
            }
            for (int i = 0; i < blockSize && done + i < len; i++) {
                out[outOff + done + i] = (byte) (in[inOff + done + i] ^ keystream[i]);
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        encrypt(in, inOff, len, out, outOff);
    }
}
