/*
 * Supplies the SHA-1 core to DigestBase, which is constructed with a 64-byte block and a 20-byte
 * output. resetState loads the initial chaining values, compress folds one 64-byte block into
 * them, and output writes them out big-endian. state holds the five chaining words; w is the
 * 80-word message schedule, reused for every block.
 */
package com.ibm.crypto.fips.provider;

/**
 * SHA-1 message digest (FIPS 180-4).
 */
final class SHA extends DigestBase {

    private int[] state = new int[5];
    private int[] w = new int[80];

    public SHA() {
        super("SHA-1", 64, 20);
        engineReset();
    }

    void resetState() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;
    }

    void output(byte[] out) {
        // out[i] is byte i & 3 of word i >> 2, most significant byte first. For example, out[5] is
        // bits 23..16 of state[1].
        for (int i = 0; i < out.length; i++) out[i] = (byte) (state[i >> 2] >>> (24 - 8 * (i & 3)));
    }

    void compress(byte[] in, int off) {
        for (int t = 0; t < 16; t++, off += 4)
            w[t] = (in[off] << 24) | ((in[off + 1] & 0xff) << 16) | ((in[off + 2] & 0xff) << 8) | (in[off + 3] & 0xff);
        // Expands the 16 input words to 80, using SHA-1's one-bit left rotation.
        for (int t = 16; t < 80; t++) w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
        int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4];
        for (int t = 0; t < 80; t++) {
            int f, k;
            // Each group of 20 rounds uses its own function and constant: choose, parity,
            // majority, then parity again.
            if (t < 20) { f = (b & c) | (~b & d); k = 0x5a827999; }
            else if (t < 40) { f = b ^ c ^ d; k = 0x6ed9eba1; }
            else if (t < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8f1bbcdc; }
            else { f = b ^ c ^ d; k = 0xca62c1d6; }
            int tmp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
            e = d; d = c; c = Integer.rotateLeft(b, 30); b = a; a = tmp;
        }
        // Adding the working variables back, modulo 2^32 through int overflow, completes the
        // block.
        state[0] += a; state[1] += b; state[2] += c; state[3] += d; state[4] += e;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SHA copy = (SHA) super.clone();
        copy.state = state.clone();
        // The copy needs its own state array. w is scratch space rewritten by every compress call,
        // so a fresh array suffices.
        copy.w = new int[80];
        return copy;
    }
}
