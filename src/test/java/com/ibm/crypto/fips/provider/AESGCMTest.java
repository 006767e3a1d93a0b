/*
 * Compares AESGCMCrypt with the JDK's AES/GCM for two IV lengths and tag sizes. It then decrypts
 * its own output back and checks that a changed tag is refused. Every engine uses the same key and
 * AAD, and the AAD is set before any data.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AESGCMTest {

    private static final SecretKeySpec KEY = new SecretKeySpec(bytes(16, 1), "AES");
    private static final byte[] AAD = bytes(20, 2);
    private static final byte[] PLAIN = bytes(37, 3);

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (seed * 31 + i * 7);
        }
        return b;
    }

    /**
     * Builds a fresh engine on every call; the AAD is given right after init, before encrypt or
     * decrypt.
     */
    private static AESGCMCrypt engine(byte[] iv, int tagBits) throws Exception {
        AESGCMCrypt g = new AESGCMCrypt();
        g.initWithKeySpec(KEY, new GCMParameterSpec(tagBits, iv));
        g.setAAD(AAD);
        return g;
    }

    private static byte[] decrypt(byte[] iv, byte[] sealed, int tagBits) throws Exception {
        AESGCMCrypt g = engine(iv, tagBits);
        // The tag is the last tagBits/8 bytes and goes in through setTag, while decrypt still
        // receives the whole sealed buffer. For 96 bits the tag is 12 bytes, so 49 sealed bytes
        // give 37 of plaintext.
        g.setTag(Arrays.copyOfRange(sealed, sealed.length - tagBits / 8, sealed.length));
        byte[] out = new byte[sealed.length - tagBits / 8];
        g.decrypt(sealed, 0, sealed.length, out, 0);
        return out;
    }

    // 12-byte IV: J0 = IV || 1; 16-byte IV: J0 through GHASH; 96-bit tag truncated
    @ParameterizedTest
    @CsvSource({ "12, 128", "16, 96" })
    void matchesJdkAndDecryptsBack(int ivLen, int tagBits) throws Exception {
        byte[] iv = bytes(ivLen, 4);
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(tagBits, iv));
        jdk.updateAAD(AAD);
        byte[] expected = jdk.doFinal(PLAIN);

        // Room for the ciphertext followed by the tag, the same layout the JDK's doFinal returns.
        byte[] sealed = new byte[PLAIN.length + tagBits / 8];
        engine(iv, tagBits).encrypt(PLAIN, 0, PLAIN.length, sealed, 0);
        assertArrayEquals(expected, sealed);
        assertArrayEquals(PLAIN, decrypt(iv, sealed, tagBits));
    }

    @Test
    void wrongTagRefused() throws Exception {
        byte[] iv = bytes(12, 5);
        byte[] sealed = new byte[PLAIN.length + 16];
        engine(iv, 128).encrypt(PLAIN, 0, PLAIN.length, sealed, 0);
        // Flips one bit of the tag's last byte while leaving the ciphertext unchanged.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> decrypt(iv, sealed, 128));
    }
}
