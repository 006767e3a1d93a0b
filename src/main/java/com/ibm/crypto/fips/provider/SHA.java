package com.ibm.crypto.fips.provider;

import java.security.MessageDigest;

/**
 * SHA-1 message digest (FIPS 180-4).
 */
final class SHA extends MessageDigest implements Cloneable {

    private int[] state = new int[5];
    private byte[] buffer = new byte[64];
    private int[] w = new int[80];
    private int bufLen;
    private long count;

    public SHA() {
        super("SHA-1");
        engineReset();
    }

    @Override
    protected int engineGetDigestLength() {
        return 20;
    }

    @Override
    protected void engineReset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;
        bufLen = 0;
        count = 0;
    }

    @Override
    protected void engineUpdate(byte input) {
        buffer[bufLen++] = input;
        count++;
        if (bufLen == 64) {
            compress(buffer, 0);
            bufLen = 0;
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        count += len;
        if (bufLen > 0) {
            int n = Math.min(len, 64 - bufLen);
            System.arraycopy(input, offset, buffer, bufLen, n);
            bufLen += n;
            offset += n;
            len -= n;
            if (bufLen < 64) return;
            compress(buffer, 0);
            bufLen = 0;
        }
        for (; len >= 64; offset += 64, len -= 64) compress(input, offset);
        System.arraycopy(input, offset, buffer, 0, len);
        bufLen = len;
    }

    @Override
    protected byte[] engineDigest() {
        long bits = count << 3;
        engineUpdate((byte) 0x80);
        while (bufLen != 56) engineUpdate((byte) 0);
        for (int i = 7; i >= 0; i--) engineUpdate((byte) (bits >>> (8 * i)));
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) out[i] = (byte) (state[i >> 2] >>> (24 - 8 * (i & 3)));
        engineReset();
        return out;
    }

    private void compress(byte[] in, int off) {
        for (int t = 0; t < 16; t++, off += 4)
            w[t] = (in[off] << 24) | ((in[off + 1] & 0xff) << 16) | ((in[off + 2] & 0xff) << 8) | (in[off + 3] & 0xff);
        for (int t = 16; t < 80; t++) w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
        int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4];
        for (int t = 0; t < 80; t++) {
            int f, k;
            if (t < 20) { f = (b & c) | (~b & d); k = 0x5a827999; }
            else if (t < 40) { f = b ^ c ^ d; k = 0x6ed9eba1; }
            else if (t < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8f1bbcdc; }
            else { f = b ^ c ^ d; k = 0xca62c1d6; }
            int tmp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
            e = d; d = c; c = Integer.rotateLeft(b, 30); b = a; a = tmp;
        }
        state[0] += a; state[1] += b; state[2] += c; state[3] += d; state[4] += e;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SHA copy = (SHA) super.clone();
        copy.state = state.clone();
        copy.buffer = buffer.clone();
        copy.w = new int[80];
        return copy;
    }
}
