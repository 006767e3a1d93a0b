/*
 * Checks the provider's AES against FIPS-197 vectors and against the JDK's AES. Bare "AES" must
 * behave as ECB with PKCS#5 padding for one-shot, split, wrap and unwrap use, and must refuse bad
 * padding and bad key lengths. ours gets the cipher through IBMJCEFIPS and jdk through the default
 * providers; BlockModesTest also uses bytes and concat.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AESCipherTest {

    private static final SecretKeySpec KEY = new SecretKeySpec(bytes(16, 1), "AES");

    /**
     * Deterministic filler: byte i is (seed*31 + i*7) truncated to a byte, so bytes(3, 1) is {31,
     * 38, 45}. Different seeds give different keys and messages.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (seed * 31 + i * 7);
        }
        return b;
    }

    private static Cipher ours(int opmode, Key key) throws Exception {
        Cipher c = Cipher.getInstance("AES", new IBMJCEFIPS());
        c.init(opmode, key);
        return c;
    }

    private static Cipher jdk(String transformation, int opmode, Key key) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(opmode, key);
        return c;
    }

    // FIPS-197 appendix C: one block each way, in place, for every key size
    @ParameterizedTest
    @CsvSource({
        "000102030405060708090a0b0c0d0e0f, 69c4e0d86a7b0430d8cdb78070b4c55a",
        "000102030405060708090a0b0c0d0e0f1011121314151617, dda97ca4864cdfe06eaf70a0ec0d7191",
        "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f, 8ea2b7ca516745bfeafc49904b496089" })
    void knownAnswers(String key, String cipher) throws Exception {
        HexFormat hex = HexFormat.of();
        byte[] block = hex.parseHex("00112233445566778899aabbccddeeff");
        // KeyLengthCheck is driven here as the raw block transform through setKey, encrypt and
        // decrypt, with the same array as input and output.
        KeyLengthCheck aes = new KeyLengthCheck();
        aes.setKey(new SecretKeySpec(hex.parseHex(key), "AES"));
        aes.encrypt(block, 0, 16, block, 0);
        assertEquals(cipher, hex.formatHex(block));
        aes.decrypt(block, 0, 16, block, 0);
        assertEquals("00112233445566778899aabbccddeeff", hex.formatHex(block));
    }

    // bare "AES" is ECB with PKCS#5 padding: one-shot, multi-part, padding removed
    @Test
    void matchesJdkEcbPkcs5() throws Exception {
        // 45 bytes pad to three blocks: 48 bytes of ciphertext, including three padding bytes of
        // value 3.
        byte[] plain = bytes(45, 2);
        byte[] expected = jdk("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, KEY).doFinal(plain);
        assertArrayEquals(expected, ours(Cipher.ENCRYPT_MODE, KEY).doFinal(plain));

        Cipher enc = ours(Cipher.ENCRYPT_MODE, KEY);
        // Split 7 + 20 + 18 so that blocks straddle update calls; the joined pieces must equal the
        // one-shot result.
        byte[] a = enc.update(plain, 0, 7);
        byte[] b = enc.update(plain, 7, 20);
        byte[] c = enc.doFinal(plain, 27, 18);
        assertArrayEquals(expected, concat(concat(a, b), c));

        Cipher dec = ours(Cipher.DECRYPT_MODE, KEY);
        // Decryption is split after 30 bytes, in the middle of a block, and the joined output must
        // still equal plain with the padding removed.
        byte[] d = dec.update(expected, 0, 30);
        assertArrayEquals(plain, concat(d, dec.doFinal(expected, 30, expected.length - 30)));
        assertArrayEquals(plain, ours(Cipher.DECRYPT_MODE, KEY).doFinal(expected));
    }

    @Test
    void wrapsAndUnwrapsLikeJdk() throws Exception {
        // A 32-byte key wraps to 48 bytes, because 32 is a whole number of blocks and PKCS#5 then
        // adds one full block.
        SecretKeySpec inner = new SecretKeySpec(bytes(32, 3), "AES");
        Cipher w = Cipher.getInstance("AES", new IBMJCEFIPS());
        w.init(Cipher.WRAP_MODE, KEY);
        byte[] wrapped = w.wrap(inner);
        assertArrayEquals(jdk("AES/ECB/PKCS5Padding", Cipher.WRAP_MODE, KEY).wrap(inner), wrapped);
        Cipher u = Cipher.getInstance("AES", new IBMJCEFIPS());
        u.init(Cipher.UNWRAP_MODE, KEY);
        assertArrayEquals(inner.getEncoded(), u.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
    }

    // last block ends in a count above the block size, or in unequal padding bytes
    @ParameterizedTest
    @CsvSource({ "11", "0302" })
    void badPaddingRefused(String tail) throws Exception {
        // The crafted tail goes into the last bytes of a block, which is encrypted without padding
        // and then decrypted with padding. "11" ends in 17, more than a block's 16; "0302" ends in
        // count 2 while the other padding byte is 3.
        byte[] block = bytes(16, 4);
        byte[] t = HexFormat.of().parseHex(tail);
        System.arraycopy(t, 0, block, 16 - t.length, t.length);
        byte[] enc = jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, KEY).doFinal(block);
        assertThrows(BadPaddingException.class, () -> ours(Cipher.DECRYPT_MODE, KEY).doFinal(enc));
    }

    @Test
    void wrongKeyLengthRefused() {
        // 20 bytes is none of AES's 16, 24 or 32, and the refusal must come at init.
        assertThrows(InvalidKeyException.class,
            () -> ours(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(20, 5), "AES")));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
