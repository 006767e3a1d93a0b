/*
 * Performs GCM authenticated encryption and decryption over a KeyLengthCheck AES instance. initKey
 * must run first: it keys the block cipher and derives the hash subkey H by encrypting a zero
 * block, keeping H as two longs. gcm_ae and gcm_ad both build the pre-counter block J0 from the IV
 * and run the counter mode gctr from inc32(J0). They compute the tag as a GHASH over the AAD, the
 * ciphertext and the lengths, masked by encrypting J0 itself. Decryption checks the tag before
 * producing any plaintext.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.IllegalBlockSizeException;

/**
 * GCM (NIST SP 800-38D): GHASH, GCTR and the authenticated encryption and
 * decryption functions over the AES block cipher.
 */
class GCTR {

    private final KeyLengthCheck cipher = new KeyLengthCheck();

    private long h0, h1; // hash subkey H, high and low 64 bits

    /**
     * Tag length in bits. tag keeps t / 8 bytes, so for example 100 bits gives a 12-byte tag.
     */
    private int t = 128; // tag length in bits

    void initKey(Key key) throws InvalidKeyException {
        cipher.setKey(key);
        byte[] h = new byte[16];
        // Encrypting in place works because encrypt reads all 16 input bytes into words before it
        // writes any output.
        encryptBlock(h, h);
        h0 = getLong(h, 0);
        h1 = getLong(h, 8);
    }

    void setT(int tagBits) {
        t = tagBits;
    }

    /** Encrypts p into cOut (p.length bytes) and returns the tag. */
    byte[] gcm_ae(byte[] iv, byte[] p, byte[] aad, byte[] cOut) {
        byte[] j0 = j0(iv);
        // Data starts at counter J0 + 1, which leaves J0 itself free to mask the tag.
        gctr(inc32(j0), p, cOut);
        return tag(j0, aad, cOut, p.length);
    }

    /** Checks the tag and returns the plaintext of c. */
    byte[] gcm_ad(byte[] iv, byte[] c, byte[] aad, byte[] tag)
            throws InvalidAlgorithmParameterException, AEADBadTagException {
        byte[] j0 = j0(iv);
        // MessageDigest.isEqual compares the whole arrays, so a supplied tag whose length differs
        // from t / 8 never matches.
        if (!MessageDigest.isEqual(tag, tag(j0, aad, c, c.length))) {
            throw new AEADBadTagException("GCM: tag mismatch");
        }
        byte[] p = new byte[c.length];
        gctr(inc32(j0), c, p);
        return p;
    }

    // T = MSB_t(GCTR(J0, GHASH(A || 0^v || C || 0^u || [len(A)]64 || [len(C)]64)))
    private byte[] tag(byte[] j0, byte[] aad, byte[] c, int cLen) {
        long[] s = new long[2];
        ghash(s, aad, aad.length);
        ghash(s, c, cLen);
        byte[] lens = new byte[16];
        // Lengths are hashed in bits: 20 bytes of AAD become 160.
        putLong(lens, 0, (long) aad.length << 3);
        putLong(lens, 8, (long) cLen << 3);
        ghash(s, lens, 16);
        byte[] full = new byte[16];
        putLong(full, 0, s[0]);
        putLong(full, 8, s[1]);
        // With a single 16-byte input, gctr uses J0 unchanged as its only counter, so the result
        // is E(K, J0) XOR S.
        gctr(j0, full, full);
        byte[] tag = new byte[t / 8];
        System.arraycopy(full, 0, tag, 0, tag.length);
        return tag;
    }

    private byte[] j0(byte[] iv) {
        byte[] j0 = new byte[16];
        // A 12-byte IV gives J0 = IV || 00000001; an IV of any other length is hashed instead.
        if (iv.length == 12) {
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[15] = 1;
        } else {
            // GHASH(IV || 0^(s+64) || [len(IV)]64)
            long[] s = new long[2];
            ghash(s, iv, iv.length);
            byte[] lens = new byte[16];
            // Only the low 64 bits carry the IV length in bits; the first half of the block stays
            // zero.
            putLong(lens, 8, (long) iv.length << 3);
            ghash(s, lens, 16);
            putLong(j0, 0, s[0]);
            putLong(j0, 8, s[1]);
        }
        return j0;
    }

    private static byte[] inc32(byte[] block) {
        byte[] out = block.clone();
        // Increments only the last four bytes as a big-endian counter and wraps to zero without
        // carrying into byte 11. For example, bytes 00 00 00 FF become 00 00 01 00.
        for (int i = 15; i >= 12; i--) {
            if (++out[i] != 0) {
                break;
            }
        }
        return out;
    }

    // GCTR_K(icb, x) into out; in == out is allowed
    private void gctr(byte[] icb, byte[] x, byte[] out) {
        byte[] cb = icb.clone();
        byte[] ks = new byte[16];
        for (int off = 0; off < x.length; off += 16) {
            encryptBlock(cb, ks);
            // The last piece may be short; only its n bytes of keystream are used, so the data
            // needs no padding.
            int n = Math.min(16, x.length - off);
            for (int i = 0; i < n; i++) {
                out[off + i] = (byte) (x[off + i] ^ ks[i]);
            }
            cb = inc32(cb);
        }
    }

    // s = GHASH_H continued over x[0..len), the last block padded with zeros
    private void ghash(long[] s, byte[] x, int len) {
        byte[] block = new byte[16];
        for (int off = 0; off < len; off += 16) {
            int n = Math.min(16, len - off);
            // Clearing the block on every pass pads a short final block with zeros, as GHASH
            // requires.
            Arrays.fill(block, (byte) 0);
            System.arraycopy(x, off, block, 0, n);
            s[0] ^= getLong(block, 0);
            s[1] ^= getLong(block, 8);
            multiplyH(s);
        }
    }

    // s = s * H in GF(2^128) (SP 800-38D, Algorithm 1)
    private void multiplyH(long[] s) {
        long z0 = 0, z1 = 0, v0 = h0, v1 = h1;
        for (int i = 0; i < 128; i++) {
            // Shifting left moves bit i of X, counted from the most significant end, into the sign
            // bit, so x < 0 tests that bit.
            long x = (i < 64) ? s[0] << i : s[1] << (i - 64);
            if (x < 0) {
                z0 ^= v0;
                z1 ^= v1;
            }
            boolean lsb = (v1 & 1) != 0;
            v1 = (v1 >>> 1) | (v0 << 63);
            v0 >>>= 1;
            // A right shift of V multiplies it by x in GCM's reflected bit order. A bit that falls
            // off the end is reduced by R, which is E1 followed by 120 zero bits.
            if (lsb) {
                v0 ^= 0xE100000000000000L;
            }
        }
        s[0] = z0;
        s[1] = z1;
    }

    private void encryptBlock(byte[] in, byte[] out) {
        try {
            cipher.encrypt(in, 0, 16, out, 0);
        } catch (IllegalBlockSizeException e) {
            // Every call here passes exactly 16 bytes, so a block-size error is rethrown as an
            // unchecked ProviderException.
            throw new ProviderException(e.getMessage());
        }
    }

    /**
     * Big-endian: b[off] becomes the top byte of the result.
     */
    private static long getLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    private static void putLong(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
