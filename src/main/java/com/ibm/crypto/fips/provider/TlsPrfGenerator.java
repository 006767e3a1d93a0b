/*
 * Derives TLS key material. doTls12PRF picks one of this package's SHA digests and runs a single
 * P_hash; doTls10PRF XORs an MD5-based and a SHA-1-based P_hash over the two halves of the secret.
 * xorPHash builds the HMAC pads from the secret once and then calls hmac repeatedly; hmac reuses
 * one MessageDigest for both inner and outer hashes and relies on digest() resetting it. Output
 * arrays start zeroed, so XORing a single stream into them gives that stream unchanged.
 */
package com.ibm.crypto.fips.provider;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The pseudo-random functions of TLS 1.0/1.1 (RFC 2246) and TLS 1.2 (RFC 5246),
 * built from HMAC over a message digest.
 */
final class TlsPrfGenerator {

    /**
     * Labels are encoded as US-ASCII, so their bytes do not depend on the platform charset.
     */
    static final byte[] LABEL_KEY_EXPANSION = "key expansion".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_CLIENT_WRITE_KEY = "client write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_SERVER_WRITE_KEY = "server write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] LABEL_IV_BLOCK = "IV block".getBytes(StandardCharsets.US_ASCII);

    /** The SSL 3.0 salts: entry i is i+1 copies of the byte 'A'+i. */
    static final byte[][] SSL3_CONST = new byte[10][];

    static {
        // Ten entries, so the salts run from 'A' up to 'J'.
        for (int i = 0; i < SSL3_CONST.length; i++) {
            SSL3_CONST[i] = new byte[i + 1];
            Arrays.fill(SSL3_CONST[i], (byte) ('A' + i));
        }
    }

    private TlsPrfGenerator() {
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] doTls12PRF(byte[] secret, byte[] label, byte[] seed, int outLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) throws NoSuchAlgorithmException, DigestException {
        MessageDigest md;
        // String.valueOf turns a null name into "null", so the switch reaches the default branch
        // instead of throwing NullPointerException.
        switch (String.valueOf(prfHashAlg)) {
            case "SHA-256": md = new SHA2(); break;
            case "SHA-384": md = new SHA3(); break;
            case "SHA-512": md = new SHA5(); break;
            default: throw new NoSuchAlgorithmException(prfHashAlg);
        }
        byte[] out = new byte[outLength];
        // prfHashLength and prfBlockSize come from the caller, not from md, so they must match the
        // chosen digest. The whole secret serves as one HMAC key.
        xorPHash(md, prfHashLength, prfBlockSize, secret, 0, secret.length, label, seed, out);
        return out;
    }

    /** RFC 2246: P_MD5 over the first half of the secret xor P_SHA-1 over the second (a null secret is empty). */
    static byte[] doTls10PRF(byte[] secret, byte[] label, byte[] seed, int outLength,
            MessageDigest md5, MessageDigest sha1) throws DigestException {
        if (secret == null) {
            secret = new byte[0];
        }
        // Rounds up, so an odd-length secret shares its middle byte: with 47 bytes, half is 24,
        // MD5 keys on bytes 0..23 and SHA-1 on bytes 23..46. An empty secret gives half = 0 and
        // two empty keys.
        int half = (secret.length + 1) >> 1;
        byte[] out = new byte[outLength];
        xorPHash(md5, 16, 64, secret, 0, half, label, seed, out);
        xorPHash(sha1, 20, 64, secret, secret.length - half, half, label, seed, out);
        return out;
    }

    /** XORs P_hash(secret[off..off+len), label + seed) into out, with HMAC over md. */
    private static void xorPHash(MessageDigest md, int hashLength, int blockSize, byte[] secret, int off, int len,
            byte[] label, byte[] seed, byte[] out) throws DigestException {
        // Clears any partial input left in md, because the key hash and every HMAC below feed md
        // from the start.
        md.reset();
        byte[] ipad = new byte[blockSize];
        // A key longer than one block is hashed first. Its digest fills the first hashLength bytes
        // of ipad and the rest stays zero, just as the tail after a short key does.
        if (len > blockSize) {
            md.update(secret, off, len);
            md.digest(ipad, 0, hashLength);
        } else {
            System.arraycopy(secret, off, ipad, 0, len);
        }
        // Cloned before the XOR loop so that both pads start from the same zero-padded key.
        byte[] opad = ipad.clone();
        for (int i = 0; i < blockSize; i++) {
            ipad[i] ^= 0x36;
            opad[i] ^= 0x5c;
        }
        // a starts as A(0) = label + seed. Each pass sets A(i) = HMAC(A(i-1)) and XORs HMAC(A(i) +
        // label + seed) into out. With 100 bytes and hashLength 16 there are seven passes, and
        // only 4 bytes of the last output are used.
        byte[] a = concat(label, seed);
        for (int pos = 0; pos < out.length; pos += hashLength) {
            a = hmac(md, ipad, opad, hashLength, a);
            byte[] h = hmac(md, ipad, opad, hashLength, a, label, seed);
            for (int i = 0; i < hashLength && pos + i < out.length; i++) {
                out[pos + i] ^= h[i];
            }
        }
    }

    private static byte[] hmac(MessageDigest md, byte[] ipad, byte[] opad, int hashLength, byte[]... data)
            throws DigestException {
        // The inner hash is written into h and then overwritten by the outer hash, so one buffer
        // serves both.
        byte[] h = new byte[hashLength];
        md.update(ipad);
        for (byte[] d : data) {
            md.update(d);
        }
        // MessageDigest.digest resets md. That lets the outer hash start here and lets the next
        // hmac call reuse md without an explicit reset.
        md.digest(h, 0, hashLength);
        md.update(opad);
        md.update(h);
        md.digest(h, 0, hashLength);
        return h;
    }
}
