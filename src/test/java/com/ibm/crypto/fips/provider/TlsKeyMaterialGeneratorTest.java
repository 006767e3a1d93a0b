/*
 * Checks the TLS PRFs and TLS key material generation against a reference P_hash written with the
 * JDK's Mac. TLS 1.2 is compared with one P_hash over SHA-256, and TLS 1.0 with the XOR of an MD5
 * and a SHA-1 P_hash over the two halves of the secret. The last test runs the full KeyGenerator
 * path through the provider and slices the expected key block by hand.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.*;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TlsKeyMaterialGeneratorTest {

    private static byte[] bytes(int n, int start) {
        byte[] b = new byte[n];
        // Byte i is start + 7i mod 256.
        for (int i = 0; i < n; i++) b[i] = (byte) (start + i * 7);
        return b;
    }

    /** RFC 2246 P_hash with the JDK's HMAC. */
    private static byte[] pHash(String mac, byte[] secret, byte[] labelSeed, int len) throws Exception {
        Mac m = Mac.getInstance(mac);
        m.init(new SecretKeySpec(secret, mac));
        byte[] out = new byte[len];
        byte[] a = labelSeed;
        // Each round yields one MAC length, and the last is cut to what remains. For 70 bytes with
        // HMAC-SHA256 that is 3 rounds supplying 32, 32 and 6 bytes.
        for (int pos = 0; pos < len; pos += m.getMacLength()) {
            // a becomes A(i) = HMAC(A(i-1)), then update plus doFinal computes HMAC(A(i) ||
            // labelSeed). Each doFinal resets the Mac under the same key.
            a = m.doFinal(a);
            m.update(a);
            byte[] h = m.doFinal(labelSeed);
            System.arraycopy(h, 0, out, pos, Math.min(h.length, len - pos));
        }
        return out;
    }

    @Test
    void tls12PrfMatchesJdkHmacWithKeyLongerThanBlock() throws Exception {
        // The 100-byte secret is longer than SHA-256's 64-byte HMAC block, so the PRF must hash
        // the key first.
        byte[] secret = bytes(100, 1), label = TlsPrfGenerator.LABEL_KEY_EXPANSION, seed = bytes(64, 3);
        assertArrayEquals(pHash("HmacSHA256", secret, TlsPrfGenerator.concat(label, seed), 70),
                TlsPrfGenerator.doTls12PRF(secret, label, seed, 70, "SHA-256", 32, 64));
        // MD5 is refused as the TLS 1.2 PRF hash with NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class,
                () -> TlsPrfGenerator.doTls12PRF(secret, label, seed, 70, "MD5", 16, 64));
    }

    @Test
    void tls10PrfXorsMd5AndSha1OverOverlappingHalves() throws Exception {
        // With an odd 47-byte secret each half takes ceil(47/2) = 24 bytes: S1 is bytes 0 to 23
        // and S2 is bytes 23 to 46, so byte 23 is shared.
        byte[] secret = bytes(47, 5), label = TlsPrfGenerator.LABEL_IV_BLOCK, seed = bytes(64, 9);
        byte[] ls = TlsPrfGenerator.concat(label, seed);
        byte[] expected = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 24), ls, 50);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 23, 47), ls, 50);
        // The TLS 1.0 PRF output is the byte-wise XOR of the MD5 and SHA-1 streams.
        for (int i = 0; i < 50; i++) expected[i] ^= sha[i];
        assertArrayEquals(expected, TlsPrfGenerator.doTls10PRF(secret, label, seed, 50,
                MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1")));
    }

    @Test
    void tls12AeadKeyBlockSplitThroughProvider() throws Exception {
        byte[] master = bytes(48, 11), client = bytes(32, 13), server = bytes(32, 17);
        // The anonymous key overrides getFormat. The plain SecretKeySpec on the next lines is
        // refused at init with InvalidAlgorithmParameterException, while this key is accepted.
        SecretKey ms = new SecretKeySpec(master, "TlsMasterSecret") {
            @Override
            public String getFormat() {
                return "";
            }
        };
        KeyGenerator kg = KeyGenerator.getInstance("TlsKeyMaterial", new IBMJCEFIPS());
        assertThrows(InvalidAlgorithmParameterException.class, () -> kg.init(spec(new SecretKeySpec(master, "TlsMasterSecret"), client, server)));
        kg.init(spec(ms, client, server));
        TlsKeyMaterialSpec km = (TlsKeyMaterialSpec) kg.generateKey();

        // Key expansion hashes the server random before the client random. 40 bytes covers two
        // 16-byte keys and two 4-byte IVs, with no MAC keys.
        byte[] block = pHash("HmacSHA256", master,
                TlsPrfGenerator.concat(TlsPrfGenerator.LABEL_KEY_EXPANSION, TlsPrfGenerator.concat(server, client)), 40);
        // The MAC key length is 0, so no client MAC key is produced.
        assertNull(km.getClientMacKey());
        assertArrayEquals(Arrays.copyOfRange(block, 0, 16), km.getClientCipherKey().getEncoded());
        assertArrayEquals(Arrays.copyOfRange(block, 16, 32), km.getServerCipherKey().getEncoded());
        // The 4-byte IVs follow the two cipher keys in the block, client first, then server.
        assertArrayEquals(Arrays.copyOfRange(block, 32, 36), km.getClientIv().getIV());
        assertArrayEquals(Arrays.copyOfRange(block, 36, 40), km.getServerIv().getIV());
        assertEquals("AES", km.getClientCipherKey().getAlgorithm());
    }

    private static TlsKeyMaterialParameterSpec spec(SecretKey ms, byte[] client, byte[] server) {
        // Master secret, version 3.3, the two randoms, the cipher names, a key length of 16, an IV
        // length of 4, zero for the two other lengths, and the SHA-256 PRF with 32-byte output and
        // a 64-byte block.
        return new TlsKeyMaterialParameterSpec(ms, 3, 3, client, server, "AES_128_GCM", "AES",
                16, 0, 4, 0, "SHA-256", 32, 64);
    }
}
