/*
 * Checks the provider's HMAC engines and HMAC key generators against the JDK for SHA-1 and three
 * SHA-2 sizes. The keys are shorter than, equal to, and one byte longer than the digest block, so
 * each HMAC key-handling case is covered. Clone and re-init tests check that digest state is
 * neither shared nor carried over. Each test creates its own Mac objects.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class HmacTest {

    private static final String[] NAMES = {"HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"};
    /**
     * Aligned by index with NAMES: 64-byte blocks for SHA-1 and SHA-256, 128-byte blocks for
     * SHA-384 and SHA-512.
     */
    private static final int[] BLOCKS = {64, 64, 128, 128};

    private static byte[] bytes(int n, int start) {
        byte[] b = new byte[n];
        // Byte i is start + 13i mod 256, so different starts give different keys and messages.
        for (int i = 0; i < n; i++) b[i] = (byte) (start + i * 13);
        return b;
    }

    /** Keys shorter than, equal to and longer than the block; empty and multi-block messages; reuse. */
    @Test
    void macMatchesJdk() throws Exception {
        for (int n = 0; n < NAMES.length; n++) {
            Mac ours = Mac.getInstance(NAMES[n], new IBMJCEFIPS());
            Mac jdk = Mac.getInstance(NAMES[n]);
            // Key content starts at keyLen, so each key length also has different bytes.
            for (int keyLen : new int[] {5, BLOCKS[n], BLOCKS[n] + 1}) {
                SecretKeySpec key = new SecretKeySpec(bytes(keyLen, keyLen), NAMES[n]);
                ours.init(key);
                jdk.init(key);
                for (int msgLen : new int[] {0, 1000}) {
                    byte[] msg = bytes(msgLen, 3);
                    // The first byte goes through the single-byte update and the rest through the
                    // array update, covering both paths. For the empty message only a zero-length
                    // update at offset 0 runs, since 1 % 1 is 0.
                    if (msgLen > 0) ours.update(msg[0]);
                    ours.update(msg, 1 % (msgLen + 1), Math.max(msgLen - 1, 0));
                    // The JDK gets the whole message in doFinal. doFinal resets our Mac, so the
                    // next message starts fresh under the same key.
                    assertArrayEquals(jdk.doFinal(msg), ours.doFinal(), NAMES[n] + " key " + keyLen + " msg " + msgLen);
                }
            }
            assertEquals(jdk.getMacLength(), ours.getMacLength());
        }
    }

    /** A clone taken mid-message carries on independently of the original (deep copy of the digest). */
    @Test
    void cloneKeepsOwnDigestState() throws Exception {
        for (String name : NAMES) {
            SecretKeySpec key = new SecretKeySpec(bytes(20, 1), name);
            Mac ours = Mac.getInstance(name, new IBMJCEFIPS());
            Mac jdk = Mac.getInstance(name);
            ours.init(key);
            jdk.init(key);
            ours.update(bytes(200, 5));
            // The clone is taken after 200 bytes, and each copy then gets different data. If
            // digest state were shared, one of the two results would differ from the JDK's.
            Mac copy = (Mac) ours.clone();
            ours.update(bytes(30, 9));
            copy.update(bytes(70, 11));
            byte[] a = ours.doFinal(), b = copy.doFinal();
            jdk.update(bytes(200, 5));
            // The JDK Mac is cloned at the same point to give the expected value for both
            // branches.
            Mac jdkCopy = (Mac) jdk.clone();
            assertArrayEquals(jdk.doFinal(bytes(30, 9)), a, name);
            assertArrayEquals(jdkCopy.doFinal(bytes(70, 11)), b, name);
        }
    }

    /** Re-initialising with a new (long) key mid-message starts a fresh MAC. */
    @Test
    void reinitMidMessageStartsAfresh() throws Exception {
        for (int n = 0; n < NAMES.length; n++) {
            Mac ours = Mac.getInstance(NAMES[n], new IBMJCEFIPS());
            ours.init(new SecretKeySpec(bytes(20, 1), NAMES[n]));
            // These 100 bytes are fed under the first key and must be discarded by the next init.
            ours.update(bytes(100, 5));
            // BLOCKS[n] + 1 bytes is longer than the block, so this key must be hashed before use.
            SecretKeySpec key = new SecretKeySpec(bytes(BLOCKS[n] + 1, 2), NAMES[n]);
            ours.init(key);
            Mac jdk = Mac.getInstance(NAMES[n]);
            jdk.init(key);
            assertArrayEquals(jdk.doFinal(bytes(30, 9)), ours.doFinal(bytes(30, 9)), NAMES[n]);
        }
    }

    @Test
    void keyGeneratorMakesKeyOfAskedSize() throws Exception {
        for (String name : NAMES) {
            KeyGenerator kg = KeyGenerator.getInstance(name, new IBMJCEFIPS());
            // 200 bits is 25 bytes. Two keys from the same generator must differ.
            kg.init(200);
            byte[] k1 = kg.generateKey().getEncoded();
            assertEquals(25, k1.length, name);
            assertFalse(Arrays.equals(k1, kg.generateKey().getEncoded()), name);
        }
    }
}
