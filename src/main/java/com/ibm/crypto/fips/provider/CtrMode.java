package com.ibm.crypto.fips.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Counter mode: the keystream is the encrypted counter (the register), which
 * starts at the IV and is incremented as one big-endian number per block.
 */
class CtrMode extends IvMode {

    @Override
    public String getFeedback() {
        return "CTR";
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        for (int done = 0; done < len; done += blockSize) {
            cipher.encrypt(register, 0, blockSize, block, 0);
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
        encrypt(in, inOff, len, out, outOff);
    }
}
