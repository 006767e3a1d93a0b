/*
 * Encrypts and decrypts single AES blocks using lookup tables built once in the static
 * initializer. setKey expands the key into encKey, and also into decKey for the equivalent inverse
 * cipher. Both encrypt and decrypt run rounds - 1 table-driven rounds followed by a final round
 * through last. Callers must set a key first: validate reports a missing one, but encrypt and
 * decrypt do not check for it themselves.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The AES block cipher (FIPS-197) for 128, 192 and 256-bit keys: one
 * 16-byte block per call.
 */
final class KeyLengthCheck extends BlockCipher {

    /**
     * S is the forward S-box and SI its inverse; both are filled by the static block.
     */
    private static final int[] S = new int[256];
    private static final int[] SI = new int[256];
    // TE[x] = (2s, s, s, 3s) and TD[x] = (14t, 9t, 13t, 11t) as big-endian
    // words, with s = S[x] and t = SI[x]; the other columns are rotations.
    private static final int[] TE = new int[256];
    private static final int[] TD = new int[256];

    static {
        // S-box: multiplicative inverse in GF(2^8), then the affine map
        int p = 1, q = 1;
        // p runs through every nonzero byte as successive powers of 3, while q tracks the inverse
        // power, so q = p^-1 at each step. The loop ends when p returns to 1, after 255 steps.
        do {
            p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0)) & 0xff;  // p *= 3
            q ^= q << 1;                                                // q /= 3
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xff;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            // The affine map: q XORed with its rotations by one to four bits, then the constant
            // added on the next line.
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            S[p] = x ^ 0x63;
        } while (p != 1);
        // Zero has no inverse, so it is not reached by the loop and its entry is set directly.
        S[0] = 0x63;
        for (int i = 0; i < 256; i++) {
            // S is a permutation, so this loop fills every entry of SI.
            SI[S[i]] = i;
        }
        for (int i = 0; i < 256; i++) {
            int s = S[i], t = SI[i];
            TE[i] = (mul(s, 2) << 24) | (s << 16) | (s << 8) | mul(s, 3);
            TD[i] = (mul(t, 14) << 24) | (mul(t, 9) << 16) | (mul(t, 13) << 8) | mul(t, 11);
        }
    }

    private static int rotl8(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xff;
    }

    /**
     * Multiplies in GF(2^8) by shift-and-add, reducing by 0x11B whenever the doubled value
     * overflows a byte. For example, mul(0x80, 2) gives 0x100 ^ 0x11B = 0x1B.
     */
    private static int mul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
            b >>>= 1;
        }
        return r;
    }

    /**
     * rounds is 10, 12 or 14 for 16, 24 or 32-byte keys. encKey and decKey each hold 4 * (rounds +
     * 1) words.
     */
    private int rounds = 0;
    private int[] encKey = null;
    private int[] decKey = null;

    KeyLengthCheck() {
    }

    /**
     * Also used by setKey to accept only 128, 192 and 256-bit keys.
     */
    static boolean isValidLength(int bytes) {
        return bytes == 16 || bytes == 24 || bytes == 32;
    }

    void validate() throws InvalidKeyException {
        if (encKey == null) {
            throw new InvalidKeyException();
        }
    }

    @Override
    int getBlockSize() {
        return 16;
    }

    @Override
    void setKey(Key key) throws InvalidKeyException {
        // Clears the old schedule first, so a rejected key leaves the object with no key at all
        // rather than still keyed with the previous one.
        encKey = null;
        decKey = null;
        byte[] k = (key == null) ? null : key.getEncoded();
        // Rejects a null key, a null encoding, or any length other than 16, 24 or 32 bytes.
        if (k == null || !isValidLength(k.length)) {
            throw new InvalidKeyException();
        }
        int nk = k.length / 4;
        // For a 16-byte key: nk = 4, rounds = 10 and n = 44 words.
        rounds = nk + 6;
        int n = 4 * (rounds + 1);
        int[] w = new int[n];
        for (int i = 0; i < nk; i++) {
            w[i] = word(k, 4 * i);
        }
        int rcon = 1;
        for (int i = nk; i < n; i++) {
            int t = w[i - 1];
            // Every nk-th word gets RotWord, SubWord and the round constant. The constant doubles
            // in GF(2^8) each time: 1, 2, 4 and so on up to 0x80, then 0x1B and 0x36.
            if (i % nk == 0) {
                t = subWord(Integer.rotateLeft(t, 8)) ^ (rcon << 24);
                rcon = mul(rcon, 2);
            } else if (nk > 6 && i % nk == 4) {
                // Only 256-bit keys (nk = 8) take this extra SubWord, at i mod 8 = 4.
                t = subWord(t);
            }
            w[i] = w[i - nk] ^ t;
        }
        // Zeroes the encoded key bytes once the schedule is built.
        java.util.Arrays.fill(k, (byte) 0);
        // equivalent inverse cipher: round keys reversed, InvMixColumns on
        // all but the first and the last
        int[] d = new int[n];
        for (int r = 0; r <= rounds; r++) {
            for (int c = 0; c < 4; c++) {
                int v = w[4 * (rounds - r) + c];
                if (r > 0 && r < rounds) {
                    // TD[S[b]] gives InvMixColumns of the single byte b, because the S lookup
                    // undoes the SI inside TD. XORing the four rotated lookups then applies
                    // InvMixColumns to the whole word.
                    v = TD[S[v >>> 24]] ^ Integer.rotateRight(TD[S[(v >>> 16) & 0xff]], 8)
                        ^ Integer.rotateRight(TD[S[(v >>> 8) & 0xff]], 16)
                        ^ Integer.rotateRight(TD[S[v & 0xff]], 24);
                }
                d[4 * r + c] = v;
            }
        }
        // Both arrays are assigned only after the whole schedule is complete.
        encKey = w;
        decKey = d;
    }

    @Override
    void initWithSpec(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        setKey(key);
    }

    private static int word(byte[] b, int off) {
        // Big-endian. b[off] needs no mask, because the shift by 24 pushes its sign-extended bits
        // out of the int.
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void putWord(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static int subWord(int v) {
        return (S[v >>> 24] << 24) | (S[(v >>> 16) & 0xff] << 16) | (S[(v >>> 8) & 0xff] << 8) | S[v & 0xff];
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // Round 0 is the XOR with k[0..3]. Each loop pass then applies SubBytes, ShiftRows and
        // MixColumns through TE and adds the next four key words.
        int[] k = encKey;
        int s0 = word(in, inOff) ^ k[0];
        int s1 = word(in, inOff + 4) ^ k[1];
        int s2 = word(in, inOff + 8) ^ k[2];
        int s3 = word(in, inOff + 12) ^ k[3];
        int i = 4;
        for (int r = 1; r < rounds; r++, i += 4) {
            // ShiftRows is done by the choice of source words: row r of the new column c comes
            // from column c + r mod 4, read at byte r and rotated into place.
            int t0 = TE[s0 >>> 24] ^ Integer.rotateRight(TE[(s1 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TE[(s2 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TE[s3 & 0xff], 24) ^ k[i];
            int t1 = TE[s1 >>> 24] ^ Integer.rotateRight(TE[(s2 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TE[(s3 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TE[s0 & 0xff], 24) ^ k[i + 1];
            int t2 = TE[s2 >>> 24] ^ Integer.rotateRight(TE[(s3 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TE[(s0 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TE[s1 & 0xff], 24) ^ k[i + 2];
            int t3 = TE[s3 >>> 24] ^ Integer.rotateRight(TE[(s0 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TE[(s1 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TE[s2 & 0xff], 24) ^ k[i + 3];
            s0 = t0;
            s1 = t1;
            s2 = t2;
            s3 = t3;
        }
        // After the loop, i = 4 * rounds, which indexes the last round key; for 128-bit keys i is
        // 40.
        putWord(last(S, s0, s1, s2, s3) ^ k[i], out, outOff);
        putWord(last(S, s1, s2, s3, s0) ^ k[i + 1], out, outOff + 4);
        putWord(last(S, s2, s3, s0, s1) ^ k[i + 2], out, outOff + 8);
        putWord(last(S, s3, s0, s1, s2) ^ k[i + 3], out, outOff + 12);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int[] k = decKey;
        int s0 = word(in, inOff) ^ k[0];
        int s1 = word(in, inOff + 4) ^ k[1];
        int s2 = word(in, inOff + 8) ^ k[2];
        int s3 = word(in, inOff + 12) ^ k[3];
        int i = 4;
        for (int r = 1; r < rounds; r++, i += 4) {
            // The inverse shift reads column c - r mod 4, which is why t0 takes s3, s2 and s1 in
            // that order.
            int t0 = TD[s0 >>> 24] ^ Integer.rotateRight(TD[(s3 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TD[(s2 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TD[s1 & 0xff], 24) ^ k[i];
            int t1 = TD[s1 >>> 24] ^ Integer.rotateRight(TD[(s0 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TD[(s3 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TD[s2 & 0xff], 24) ^ k[i + 1];
            int t2 = TD[s2 >>> 24] ^ Integer.rotateRight(TD[(s1 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TD[(s0 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TD[s3 & 0xff], 24) ^ k[i + 2];
            int t3 = TD[s3 >>> 24] ^ Integer.rotateRight(TD[(s2 >>> 16) & 0xff], 8)
                ^ Integer.rotateRight(TD[(s1 >>> 8) & 0xff], 16) ^ Integer.rotateRight(TD[s0 & 0xff], 24) ^ k[i + 3];
            s0 = t0;
            s1 = t1;
            s2 = t2;
            s3 = t3;
        }
        // decKey ends with the original first round key, so this final XOR yields the plaintext.
        putWord(last(SI, s0, s3, s2, s1) ^ k[i], out, outOff);
        putWord(last(SI, s1, s0, s3, s2) ^ k[i + 1], out, outOff + 4);
        putWord(last(SI, s2, s1, s0, s3) ^ k[i + 2], out, outOff + 8);
        putWord(last(SI, s3, s2, s1, s0) ^ k[i + 3], out, outOff + 12);
    }

    // final round: (Inv)SubBytes and (Inv)ShiftRows, no (Inv)MixColumns
    private static int last(int[] box, int a, int b, int c, int d) {
        // Takes byte 0 of a, byte 1 of b, byte 2 of c and byte 3 of d, which performs the row
        // shift, and maps each byte through box.
        return (box[a >>> 24] << 24) | (box[(b >>> 16) & 0xff] << 16) | (box[(c >>> 8) & 0xff] << 8) | box[d & 0xff];
    }
}
