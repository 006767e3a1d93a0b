/*
 * Cross-checks the provider's RSA key factory, signatures, PKCS#1 v1.5 cipher and key pair
 * generator against the JDK. A single 1024-bit JDK key pair and its CRT spec are created once in
 * jdkKeys and only read by the tests. Several tests call package classes such as
 * Pkcs1RsaSignature, RSA and RSAKeyPairGenerator directly instead of through the JCA, and unnamed
 * wraps JDK keys in a proxy for the RSA cipher.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSATest {

    /**
     * A single provider instance is passed to every getInstance call. It is never added to
     * Security.
     */
    private static final IBMJCEFIPS P = new IBMJCEFIPS();
    private static KeyPair jdk;
    private static RSAPrivateCrtKeySpec spec;

    @BeforeAll
    static void jdkKeys() throws Exception {
        // A 1024-bit key keeps generation quick, even if the loop below has to draw more than
        // once.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        do { // RSAPrivateCrtKey orders its primes p > q; the JDK keeps them as generated
            jdk = g.generateKeyPair();
            // getKeySpec exposes both primes. Pairs are drawn until p is at least q, about two
            // tries on average, so the CRT encodings can be compared byte for byte.
            spec = KeyFactory.getInstance("RSA").getKeySpec(jdk.getPrivate(), RSAPrivateCrtKeySpec.class);
        } while (spec.getPrimeP().compareTo(spec.getPrimeQ()) < 0);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Byte i is 7 + 31i mod 256.
        for (int i = 0; i < n; i++) b[i] = (byte) (7 + i * 31);
        return b;
    }

    /** Keys from specs encode as the JDK's; the JDK's X.509 and PKCS#8 (CRT) encodings parse to the same keys. */
    @Test
    void keyFactoryMatchesJdk() throws Exception {
        KeyFactory ours = KeyFactory.getInstance("RSA", P), theirs = KeyFactory.getInstance("RSA");
        byte[] pub = jdk.getPublic().getEncoded(), priv = jdk.getPrivate().getEncoded();
        // A public key built from modulus and exponent must encode exactly like the JDK's X.509
        // key. The key built from the CRT spec must likewise give the JDK's PKCS#8 bytes.
        assertArrayEquals(pub, ours.generatePublic(new RSAPublicKeySpec(spec.getModulus(), spec.getPublicExponent())).getEncoded());
        assertArrayEquals(priv, ours.generatePrivate(spec).getEncoded());
        // translateKey converts our key into a JDK key, so the comparison is made with the JDK's
        // own equals.
        assertEquals(jdk.getPublic(), theirs.translateKey(ours.generatePublic(new X509EncodedKeySpec(pub))));
        PrivateKey crt = ours.generatePrivate(new PKCS8EncodedKeySpec(priv));
        assertInstanceOf(RSAPrivateCrtKey.class, crt);
        assertEquals(jdk.getPrivate(), theirs.translateKey(crt));
        // The constructor taking all eight CRT values must produce the same encoding as the key
        // factory.
        assertArrayEquals(priv, new RSAPrivateCrtKey(spec.getModulus(), spec.getPublicExponent(), spec.getPrivateExponent(),
                spec.getPrimeP(), spec.getPrimeQ(), spec.getPrimeExponentP(), spec.getPrimeExponentQ(),
                spec.getCrtCoefficient()).getEncoded());
    }

    /** A non-CRT key's own encoding (two integers) fails the CRT parse and is read back as a non-CRT key. */
    @Test
    void nonCrtKeyReadBack() throws Exception {
        KeyFactory ours = KeyFactory.getInstance("RSA", P);
        // The key holds only the modulus and private exponent, so its PKCS#8 encoding contains no
        // primes.
        PrivateKey k = ours.generatePrivate(new RSAPrivateKeySpec(spec.getModulus(), spec.getPrivateExponent()));
        RSAPrivateKey back = (RSAPrivateKey) ours.generatePrivate(new PKCS8EncodedKeySpec(k.getEncoded()));
        assertEquals(spec.getModulus(), back.getModulus());
        assertEquals(spec.getPrivateExponent(), back.getPrivateExponent());
    }

    /** NONEwithRSA: signed here (non-CRT key: CRT signing blinds with HASHDRBG) and by the JDK, each verified by the other. */
    @Test
    void noneWithRsaBothWays() throws Exception {
        // NONEwithRSA pads and signs the raw 36 bytes with no DigestInfo, so the JDK's NONEwithRSA
        // must verify the same input.
        byte[] data = bytes(36);
        Signature ours = Signature.getInstance("NONEwithRSA", P), theirs = Signature.getInstance("NONEwithRSA");
        ours.initSign(KeyFactory.getInstance("RSA", P).generatePrivate(
                new RSAPrivateKeySpec(spec.getModulus(), spec.getPrivateExponent())));
        ours.update(data);
        byte[] sig = ours.sign();
        theirs.initVerify(jdk.getPublic());
        theirs.update(data);
        assertTrue(theirs.verify(sig));
        theirs.initSign(jdk.getPrivate());
        theirs.update(data);
        sig = theirs.sign();
        ours.initVerify(jdk.getPublic());
        ours.update(data);
        assertTrue(ours.verify(sig));
        // Flips one bit in byte 5 of the signature, and verify must report false.
        sig[5] ^= 1;
        // verify reset the engine, so the data is fed again.
        ours.update(data);
        assertFalse(ours.verify(sig));
    }

    /** Beneath the hidden DigestInfo name: the CRT and plain PKCS#1 signatures over a SHA-256 DigestInfo equal the JDK's. */
    @Test
    void pkcs1SignatureOverSha256DigestInfo() throws Exception {
        // hash is the 32-byte SHA-256 digest (the verify calls use length 32), the digest that the
        // JDK's SHA256withRSA signature covers.
        byte[] msg = bytes(100), hash = new SHA2().digest(msg);
        // The DER-encoded AlgorithmIds serve as DigestInfo algorithm identifiers. SHA-1's
        // identifier is used to show that a mismatched identifier fails.
        DerOutputStream id = new DerOutputStream(), sha1 = new DerOutputStream();
        AlgorithmId.getAlgorithmId("SHA-256").encode(id);
        AlgorithmId.getAlgorithmId("SHA-1").encode(sha1);
        Signature theirs = Signature.getInstance("SHA256withRSA");
        theirs.initSign(jdk.getPrivate());
        theirs.update(msg);
        // PKCS#1 v1.5 signing is deterministic, so the JDK's signature is the exact byte string
        // both paths must produce.
        byte[] expected = theirs.sign();
        BigInteger n = spec.getModulus(), e = spec.getPublicExponent(), d = spec.getPrivateExponent();
        // The CRT path receives every key component, together with the digest's offset and length
        // and the SHA-256 identifier.
        assertArrayEquals(expected, Pkcs1RsaSignature.rsaCrtSignDigest(n, e, d, spec.getPrimeP(), spec.getPrimeQ(),
                spec.getPrimeExponentP(), spec.getPrimeExponentQ(), spec.getCrtCoefficient(),
                hash, 0, hash.length, id.toByteArray(), false));
        // The plain path receives the modulus and private exponent as toByteArray output, which
        // may carry a leading zero sign byte.
        assertArrayEquals(expected, Pkcs1RsaSignature.pkcs1SignDigest(new byte[][] {n.toByteArray(), d.toByteArray()},
                hash, 0, hash.length, id.toByteArray()));
        byte[][] pub = {n.toByteArray(), e.toByteArray()};
        // Verification with the public modulus and exponent accepts under SHA-256's identifier and
        // rejects under SHA-1's, because the DigestInfo prefix then differs from the one signed.
        assertTrue(Pkcs1RsaSignature.pkcs1VerifyDigest(pub, hash, 0, 32, expected, 0, expected.length, true, id.toByteArray()));
        assertFalse(Pkcs1RsaSignature.pkcs1VerifyDigest(pub, hash, 0, 32, expected, 0, expected.length, true, sha1.toByteArray()));
    }

    // The JDK's key under an empty algorithm name, the one Cipher RSA's init compares with.
    private static <T extends Key> T unnamed(T key, Class<T> type) {
        // Dynamic proxy implementing only the given key interface. getAlgorithm is answered by the
        // proxy, and every other call, such as getModulus or getEncoded, is forwarded to the JDK
        // key.
        return type.cast(Proxy.newProxyInstance(RSATest.class.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getName().equals("getAlgorithm") ? "" : m.invoke(key, a)));
    }

    /** Beneath the hidden key-algorithm name: PKCS#1 v1.5 encryption here decrypts with the JDK, and the other way round (CRT). */
    @Test
    void pkcs1v15CipherArithmetic() throws Exception {
        byte[] msg = bytes(40);
        // RSA is driven directly, not through Cipher, using its own init and doFinal(byte[], int,
        // int).
        RSA ours = new RSA();
        ours.init(Cipher.ENCRYPT_MODE, unnamed((java.security.interfaces.RSAPublicKey) jdk.getPublic(),
                java.security.interfaces.RSAPublicKey.class), new SecureRandom());
        // Random padding makes every ciphertext different, so the only check is that the JDK
        // decrypts it back to msg.
        byte[] ct = ours.doFinal(msg, 0, msg.length);
        Cipher theirs = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        theirs.init(Cipher.DECRYPT_MODE, jdk.getPrivate());
        assertArrayEquals(msg, theirs.doFinal(ct));
        theirs.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        byte[] back = theirs.doFinal(msg);
        // The JDK CRT private key is used with a null random, since decryption needs no
        // randomness.
        ours.init(Cipher.DECRYPT_MODE, unnamed((java.security.interfaces.RSAPrivateCrtKey) jdk.getPrivate(),
                java.security.interfaces.RSAPrivateCrtKey.class), null);
        assertArrayEquals(msg, ours.doFinal(back, 0, back.length));
        // Changing the last ciphertext bit decrypts to an unrelated block whose padding fails the
        // check, so BadPaddingException is expected.
        back[back.length - 1] ^= 1;
        assertThrows(javax.crypto.BadPaddingException.class, () -> ours.doFinal(back, 0, back.length));
    }

    /** The PKCS#1 v1.5 padding comes from the caller's SecureRandom alone: two like-seeded generators give one ciphertext. */
    @Test
    void pkcs1v15PaddingFromCallersRandom() throws Exception {
        byte[][] ct = new byte[2][];
        for (int i = 0; i < 2; i++) {
            // A JDK SHA1PRNG seeded before its first output is deterministic, so both iterations
            // draw the same random bytes.
            SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
            r.setSeed(bytes(20));
            RSA ours = new RSA();
            ours.init(Cipher.ENCRYPT_MODE, unnamed((java.security.interfaces.RSAPublicKey) jdk.getPublic(),
                    java.security.interfaces.RSAPublicKey.class), r);
            ct[i] = ours.doFinal(bytes(40), 0, 40);
        }
        // Equal ciphertexts show that no other random source contributes to the padding.
        assertArrayEquals(ct[0], ct[1]);
    }

    /** Beneath the pairwise test (which signs under the hidden DigestInfo name): the generated pair signs and verifies with the JDK. */
    @Test
    void keyPairGeneratorKeys() throws Exception {
        RSAKeyPairGenerator g = new RSAKeyPairGenerator();
        g.initialize(1024, new SecureRandom());
        KeyPair kp = g.generateKeys();
        // The modulus must be exactly 1024 bits long.
        assertEquals(1024, ((RSAPublicKey) kp.getPublic()).getModulus().bitLength());
        // A JDK SHA256withRSA signature verifies only if the generated public and private
        // exponents match for the modulus.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(bytes(10));
        byte[] sig = s.sign();
        s.initVerify(kp.getPublic());
        s.update(bytes(10));
        assertTrue(s.verify(sig));
    }
}
