package com.ibm.crypto.fips.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining over whole blocks:
 * C_i = E(P_i xor R), then R = P_i xor C_i; R starts at the IV.
 */
class PcbcMode extends IvMode {

    @Override
    public String getFeedback() {
        return "PCBC";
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
