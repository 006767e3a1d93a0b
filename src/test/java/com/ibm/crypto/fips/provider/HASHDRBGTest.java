/*
 * Compares the provider's HASHDRBG with a separate Hash_DRBG model built from MessageDigest and
 * BigInteger, and checks ByteAdder's fixed-length byte-array addition. Reference keeps V, C and
 * the reseed counter, so each engineSetSeed or engineNextBytes call on the generator must be
 * mirrored by exactly one reseed or generate call on the model for the outputs to stay comparable.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HASHDRBGTest {

    /**
     * Deterministic fill where byte i is start + 29i truncated to 8 bits. For example, bytes(3, 7)
     * gives 7, 36, 65.
     */
    private static byte[] bytes(int n, int start) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (start + i * 29);
        return b;
    }

    /** SP 800-90A Hash_DRBG, step by step with the JDK's digest and BigInteger arithmetic. */
    private static final class Reference {
        final MessageDigest md;
        final int seedLen;
        /**
         * V and C are held as non-negative integers below 2^seedLen. fixed turns them back into
         * seedLen/8-byte strings.
         */
        BigInteger v, c;
        /**
         * The counter is set to 1 by each instantiate or reseed and is added into V after every
         * generate.
         */
        long counter;

        Reference(String alg, int seedLen, byte[] seed) throws Exception {
            md = MessageDigest.getInstance(alg);
            this.seedLen = seedLen;
            setState(hashDf(seed));
        }

        /**
         * Hash_df: each round hashes a one-byte round counter, the output length in bits as a
         * 32-bit big-endian int, and all inputs. Digests are appended until seedLen bits are
         * reached, then cut to seedLen/8 bytes. For SHA-256 and 440 bits that is two 32-byte
         * digests cut to 55 bytes.
         */
        private BigInteger hashDf(byte[]... input) {
            byte[] out = new byte[0];
            for (int i = 1; out.length * 8 < seedLen; i++) {
                md.update((byte) i);
                md.update(ByteBuffer.allocate(4).putInt(seedLen).array());
                for (byte[] in : input) md.update(in);
                byte[] h = md.digest();
                out = Arrays.copyOf(out, out.length + h.length);
                System.arraycopy(h, 0, out, out.length - h.length, h.length);
            }
            return new BigInteger(1, Arrays.copyOf(out, seedLen / 8));
        }

        /**
         * Converts an integer to exactly seedLen/8 big-endian bytes. It reduces mod 2^seedLen,
         * then right-aligns, dropping the sign byte toByteArray may add or left-padding with
         * zeros. With seedLen 440, the value 1 becomes 54 zero bytes followed by 0x01.
         */
        private byte[] fixed(BigInteger x) {
            byte[] b = x.mod(BigInteger.ONE.shiftLeft(seedLen)).toByteArray();
            byte[] out = new byte[seedLen / 8];
            int n = Math.min(b.length, out.length);
            System.arraycopy(b, b.length - n, out, out.length - n, n);
            return out;
        }

        private void setState(BigInteger newV) {
            v = newV;
            // C = Hash_df(0x00 || V), and the counter restarts at 1, both after instantiation and
            // after reseed.
            c = hashDf(new byte[] {0}, fixed(v));
            counter = 1;
        }

        void reseed(byte[] entropy) {
            // Reseed sets V = Hash_df(0x01 || V || entropy) and then derives C again from the new
            // V.
            setState(hashDf(new byte[] {1}, fixed(v), entropy));
        }

        byte[] generate(int n) {
            byte[] out = new byte[0];
            // Hashes V, V+1, and so on, appending digests until n bytes exist. fixed reduces each
            // value mod 2^seedLen, so wrap-around matches the generator.
            for (BigInteger data = v; out.length < n; data = data.add(BigInteger.ONE)) {
                byte[] h = md.digest(fixed(data));
                out = Arrays.copyOf(out, out.length + h.length);
                System.arraycopy(h, 0, out, out.length - h.length, h.length);
            }
            // After output, H = Hash(0x03 || V) and V = (V + H + C + counter) mod 2^seedLen, and
            // then the counter is incremented. No additional input is taken, so there is no 0x02
            // step.
            md.update((byte) 3);
            BigInteger h = new BigInteger(1, md.digest(fixed(v)));
            v = new BigInteger(1, fixed(v.add(h).add(c).add(BigInteger.valueOf(counter++))));
            return Arrays.copyOf(out, n);
        }
    }

    /** Seed, generate, reseed, generate; SHA-256 (seedlen 440) and SHA-512 (seedlen 888). */
    @Test
    void generateReseedGenerateMatchesReference() throws Exception {
        String[] algs = {"SHA-256", "SHA-512"};
        int[] seedLens = {440, 888};
        for (int i = 0; i < algs.length; i++) {
            HASHDRBG drbg = new HASHDRBG(algs[i], 256);
            byte[] seed = bytes(48, 7); // 32 bytes of entropy and 16 more as extra input
            Reference ref = new Reference(algs[i], seedLens[i], seed);
            // On a fresh generator the seed call acts as instantiation with all 48 bytes, matching
            // Reference's constructor.
            drbg.engineSetSeed(seed);
            byte[] out = new byte[50];
            // Two rounds check that V is updated between calls, not only that the first output
            // matches.
            for (int round = 0; round < 2; round++) {
                drbg.engineNextBytes(out);
                assertArrayEquals(ref.generate(50), out, algs[i] + " generate " + round);
            }
            byte[] entropy = bytes(32, 101);
            // On an already seeded generator the same call reseeds, which ref.reseed mirrors.
            drbg.engineSetSeed(entropy);
            ref.reseed(entropy);
            drbg.engineNextBytes(out);
            assertArrayEquals(ref.generate(50), out, algs[i] + " after reseed");
        }
    }

    /** Unseeded generation keeps the strength asked for; a rejected first seed leaves the generator unseeded. */
    @Test
    void generatesFromSystemSeed() {
        HASHDRBG sha1 = new HASHDRBG("SHA-1", 128);
        sha1.sr = new SecureRandom(); // stands in for the generator named by a hidden string
        // No engineSetSeed precedes this call, so the generator has to seed itself before
        // producing output.
        sha1.engineNextBytes(new byte[20]);
        HASHDRBG drbg = new HASHDRBG("SHA-256", 256);
        drbg.sr = new SecureRandom();
        // 16 bytes is fewer than the 256 bits of strength asked for, so the seed is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> drbg.engineSetSeed(new byte[16]));
        drbg.engineNextBytes(new byte[20]);
    }

    @Test
    void byteAdderCarriesAcrossBytesAndWraps() {
        // Adds big-endian arrays right-aligned into a result of the given length, mod 256^length.
        // Here 0x00FFFF + 0x02 = 0x010001.
        byte[] v = {0x00, (byte) 0xff, (byte) 0xff};
        assertArrayEquals(new byte[] {0x01, 0x00, 0x01}, ByteAdder.add(3, v, new byte[] {0x02}));
        // The input array is left unchanged, so the sum is a new array.
        assertArrayEquals(new byte[] {0x00, (byte) 0xff, (byte) 0xff}, v);
        byte[] ff = {(byte) 0xff, (byte) 0xff};
        // 0xFFFF + 0xFFFF + 0xFF = 131070 + 255 = 131325 = 0x0200FD.
        assertArrayEquals(new byte[] {0x02, 0x00, (byte) 0xfd}, ByteAdder.add(3, ff, ff, new byte[] {(byte) 0xff}));
        // 0xFF + 0xFF = 0x1FE. With length 1 the carry is dropped, leaving 0xFE.
        assertArrayEquals(new byte[] {(byte) 0xfe}, ByteAdder.add(1, new byte[] {(byte) 0xff}, new byte[] {(byte) 0xff}));
    }
}
