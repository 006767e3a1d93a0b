/*
 * Runs each feedback mode directly over KeyLengthCheck and compares it with the matching JDK
 * transformation, encrypting and decrypting in place with one shared key and IV. A final test
 * drives AESCipher in CFB8 with padding to check decryption split across calls.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlockModesTest {

    private static final SecretKeySpec KEY = new SecretKeySpec(AESCipherTest.bytes(16, 1), "AES");
    // the low bytes ff ff ff fe make the CTR counter carry across three bytes
    private static final IvParameterSpec IV = new IvParameterSpec(
        AESCipherTest.concat(AESCipherTest.bytes(12, 6), new byte[] { -1, -1, -1, -2 }));

    /**
     * Each call builds a new KeyLengthCheck and a new mode, so no state leaks between cases. The
     * default branch, used for "CTS", passes the cipher to the constructor instead of calling
     * setCipher.
     */
    private static BlockCipher mode(String name) throws Exception {
        KeyLengthCheck aes = new KeyLengthCheck();
        switch (name) {
        case "CBC": { CipherBlockChaining m = new CipherBlockChaining(); m.setCipher(aes); return m; }
        case "CFB": { CipherFeedbackMode m = new CipherFeedbackMode(16); m.setCipher(aes); return m; }
        case "CFB8": { CipherFeedbackMode m = new CipherFeedbackMode(1); m.setCipher(aes); return m; }
        case "OFB": { CfbMode m = new CfbMode(16); m.setCipher(aes); return m; }
        case "OFB8": { CfbMode m = new CfbMode(1); m.setCipher(aes); return m; }
        case "CTR": { CtrMode m = new CtrMode(); m.setCipher(aes); return m; }
        case "CipherFeedback": { CipherFeedback m = new CipherFeedback(16); m.setCipher(aes); return m; }
        default: return new CipherBlockChainingCTS(aes);
        }
    }

    private static byte[] jdk(String transformation, int opmode, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        // ECB takes no IV, so it gets null params; every other transformation shares IV.
        c.init(opmode, KEY, transformation.contains("ECB") ? null : IV);
        return c.doFinal(in);
    }

    // encrypt in place (in == out) against the JDK, then reset and decrypt in place
    @ParameterizedTest
    @CsvSource({ "CBC, AES/CBC/NoPadding, 48", "CFB, AES/CFB/NoPadding, 45", "CFB8, AES/CFB8/NoPadding, 45",
        "OFB, AES/OFB/NoPadding, 45", "OFB8, AES/OFB8/NoPadding, 45", "CTR, AES/CTR/NoPadding, 45",
        "CTS, AES/CTS/NoPadding, 45", "CipherFeedback, AES/CFB/NoPadding, 45" })
    void modeMatchesJdk(String name, String transformation, int len) throws Exception {
        // CBC gets 48 bytes, a whole number of blocks; the other modes get 45, two blocks plus 13
        // bytes, so a partial last block is exercised.
        byte[] plain = AESCipherTest.bytes(len, 2);
        byte[] expected = jdk(transformation, Cipher.ENCRYPT_MODE, plain);
        BlockCipher m = mode(name);
        m.initWithSpec(KEY, IV);
        byte[] buf = plain.clone();
        // encryptStealing and decryptStealing are called for every mode, not only for CTS.
        m.encryptStealing(buf, 0, len, buf, 0);
        assertArrayEquals(expected, buf);
        ((FeedbackCipher) m).reset();
        m.decryptStealing(buf, 0, len, buf, 0);
        assertArrayEquals(plain, buf);
    }

    // CFBn through AESCipher: multi-part decryption hands the padding a last piece
    // that is not a whole number of blocks
    @Test
    void cfb8WithPaddingMultiPart() throws Exception {
        byte[] plain = AESCipherTest.bytes(21, 3);
        byte[] enc = jdk("AES/CFB8/PKCS5Padding", Cipher.ENCRYPT_MODE, plain);
        // Built with mode "CFB8" and an empty second argument, and expected to produce the JDK's
        // CFB8/PKCS5Padding ciphertext.
        AESCipher c = new AESCipher("CFB8", "");
        c.engineInit(Cipher.ENCRYPT_MODE, KEY, IV, null);
        assertArrayEquals(enc, c.engineDoFinal(plain, 0, plain.length));
        // Re-initialising the same object for decryption must discard the encryption state.
        c.engineInit(Cipher.DECRYPT_MODE, KEY, IV, null);
        // The first 20 bytes go through engineUpdate and the rest through engineDoFinal.
        byte[] a = c.engineUpdate(enc, 0, 20);
        assertArrayEquals(plain, AESCipherTest.concat(a, c.engineDoFinal(enc, 20, enc.length - 20)));
    }
}
