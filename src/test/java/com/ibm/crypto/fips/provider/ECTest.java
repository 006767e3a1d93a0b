/*
 * Checks the provider's elliptic-curve code against the JDK's own EC implementation. Curve
 * constants, point arithmetic and point encoding are called directly through ECNamedCurve, ECUtils
 * and ECEncodingUtils. The key factory, ECDH and NONEwithECDSA go through the JCA with a fresh
 * provider instance and are checked in both directions against JDK keys. Each test builds its own
 * keys with jdkPair or ECKeyPairGenerator, so the tests share no state and can run in any order.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

class ECTest {

    /**
     * Generates a key pair on the named curve with the default JDK provider. Every
     * interoperability test uses it as the independent reference.
     */
    private static KeyPair jdkPair(String curve) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec(curve));
        return kpg.generateKeyPair();
    }

    /** The five NIST curves equal the JDK's named curves, field, a, b, G, n and h. */
    @Test
    void curveConstantsMatchJdk() throws Exception {
        // The curve name is passed as the assertion message, so a failure shows which curve
        // differs.
        for (String name : new String[] {"secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1"}) {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec(name));
            // The JDK resolves the name through AlgorithmParameters to give the reference spec.
            // Comparing the EllipticCurve objects covers the field, a and b in one assertion.
            ECParameterSpec jdk = ap.getParameterSpec(ECParameterSpec.class);
            ECParameterSpec ours = ECNamedCurve.getECParameterSpec(name);
            assertEquals(jdk.getCurve(), ours.getCurve(), name);
            assertEquals(jdk.getGenerator(), ours.getGenerator(), name);
            assertEquals(jdk.getOrder(), ours.getOrder(), name);
            assertEquals(jdk.getCofactor(), ours.getCofactor(), name);
        }
    }

    /** P + P doubles (known 2G on P-256); P + (-P) is the point at infinity. */
    @Test
    void pointAdditionSpecialCases() {
        ECParameterSpec spec = ECNamedCurve.getECParameterSpec("secp256r1");
        EllipticCurve curve = spec.getCurve();
        ECPoint g = spec.getGenerator();
        // The expected 2G on P-256 is a fixed affine point. Adding G to itself must take the
        // doubling case, because both operands are equal.
        ECPoint twoG = new ECPoint(
                new BigInteger("7cf27b188d034f7e8a52380304b51ac3c08969e277f21b35a60b48fc47669978", 16),
                new BigInteger("07775510db8ed040293d9ac69f7430dbba7dade63ce982299e04b79d227873d1", 16));
        assertEquals(twoG, ECUtils.addPoints(g, g, curve));
        BigInteger p = ECCurveConstants.P256_PRIME;
        // The negative of G keeps x and has y' = p - y. The sum hits the vertical-line case and
        // must give POINT_INFINITY.
        assertEquals(ECPoint.POINT_INFINITY, ECUtils.addPoints(g, new ECPoint(g.getAffineX(), p.subtract(g.getAffineY())), curve));
        // By the definition of the group order, n times G is the point at infinity.
        assertEquals(ECPoint.POINT_INFINITY, ECUtils.scalarMultiply(spec.getOrder(), g, curve));
    }

    /** A compressed point and a truncated encoding are refused. */
    @Test
    void decodePointRefusesMalformedEncoding() throws Exception {
        EllipticCurve curve = ECNamedCurve.getECParameterSpec("secp256r1").getCurve();
        // On P-256 an uncompressed encoding is 65 bytes: 0x04, then a 32-byte x, then a 32-byte y.
        // The round trip must return the generator.
        byte[] good = ECEncodingUtils.encodePoint(ECCurveConstants.P256_GENERATOR, curve);
        assertEquals(ECCurveConstants.P256_GENERATOR, ECEncodingUtils.decodePoint(good, curve));
        // Keeps the prefix byte and x (33 bytes) and relabels the prefix 0x02, the compressed
        // form. decodePoint must reject it with IOException.
        byte[] compressed = java.util.Arrays.copyOf(good, 33);
        compressed[0] = 0x02;
        assertThrows(IOException.class, () -> ECEncodingUtils.decodePoint(compressed, curve));
        // 64 bytes is one byte short of the full uncompressed length, so y is truncated.
        assertThrows(IOException.class, () -> ECEncodingUtils.decodePoint(java.util.Arrays.copyOf(good, 64), curve));
    }

    /** KeyFactory EC reads the JDK's encodings; the JDK reads the encodings of keys built here from specs. */
    @Test
    void keyFactoryInteroperatesWithJdk() throws Exception {
        // P-384 keys exercise a curve other than the P-256 used in the other tests.
        KeyPair kp = jdkPair("secp384r1");
        ECPublicKey pub = (ECPublicKey) kp.getPublic();
        ECPrivateKey priv = (ECPrivateKey) kp.getPrivate();
        KeyFactory ours = KeyFactory.getInstance("EC", new IBMJCEFIPS());
        KeyFactory jdk = KeyFactory.getInstance("EC");

        // Parses the JDK's X.509 and PKCS#8 encodings. The public point, curve, private scalar and
        // order must all come through unchanged.
        ECPublicKey p1 = (ECPublicKey) ours.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        ECPrivateKey s1 = (ECPrivateKey) ours.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(pub.getW(), p1.getW());
        assertEquals(pub.getParams().getCurve(), p1.getParams().getCurve());
        assertEquals(priv.getS(), s1.getS());
        assertEquals(priv.getParams().getOrder(), s1.getParams().getOrder());

        // The reverse direction: keys built here from plain specs must encode byte for byte like
        // the JDK's public key, and the JDK must read the private encoding back to the same
        // scalar.
        ECPublicKey p2 = (ECPublicKey) ours.generatePublic(new ECPublicKeySpec(pub.getW(), pub.getParams()));
        ECPrivateKey s2 = (ECPrivateKey) ours.generatePrivate(new ECPrivateKeySpec(priv.getS(), priv.getParams()));
        assertArrayEquals(pub.getEncoded(), p2.getEncoded());
        assertEquals(priv.getS(), ((ECPrivateKey) jdk.generatePrivate(new PKCS8EncodedKeySpec(s2.getEncoded()))).getS());
    }

    /** ECDH gives the JDK's shared secret. */
    @Test
    void ecdhMatchesJdk() throws Exception {
        // Two independent JDK key pairs on P-256. Each side combines its own private key with the
        // other side's public key.
        KeyPair a = jdkPair("secp256r1"), b = jdkPair("secp256r1");
        KeyAgreement ours = KeyAgreement.getInstance("ECDH", new IBMJCEFIPS());
        ours.init(a.getPrivate());
        // With two parties and lastPhase true, doPhase returns no intermediate key, so null is
        // expected.
        assertNull(ours.doPhase(b.getPublic(), true));
        KeyAgreement jdk = KeyAgreement.getInstance("ECDH");
        jdk.init(b.getPrivate());
        jdk.doPhase(a.getPublic(), true);
        // Both agreements must yield identical secret bytes.
        assertArrayEquals(jdk.generateSecret(), ours.generateSecret());
    }

    /** NONEwithECDSA signs here and verifies with the JDK, and the other way round; a changed input fails. */
    @Test
    void noneWithEcdsaInteroperatesWithJdk() throws Exception {
        KeyPair kp = jdkPair("secp256r1");
        // NONEwithECDSA signs its input as given, so the message is hashed with SHA-256 first to
        // give a 32-byte input.
        byte[] data = MessageDigest.getInstance("SHA-256").digest("message".getBytes());
        Signature ours = Signature.getInstance("NONEwithECDSA", new IBMJCEFIPS());
        Signature jdk = Signature.getInstance("NONEwithECDSA");

        ours.initSign(kp.getPrivate());
        ours.update(data);
        // ECDSA signatures are randomized, so the test can only check that the other side verifies
        // them, not compare bytes.
        byte[] sig = ours.sign();
        jdk.initVerify(kp.getPublic());
        jdk.update(data);
        assertTrue(jdk.verify(sig));

        jdk.initSign(kp.getPrivate());
        jdk.update(data);
        sig = jdk.sign();
        ours.initVerify(kp.getPublic());
        ours.update(data);
        assertTrue(ours.verify(sig));
        // Flipping the low bit of the first byte changes the input. verify must then return false
        // rather than throw.
        data[0] ^= 1;
        // The previous verify call reset the object to its post-initVerify state, so the changed
        // data has to be fed again.
        ours.update(data);
        assertFalse(ours.verify(sig));
    }

    /** The generator's key material (beneath its pairwise test) forms a pair the JDK accepts: W = d * G. */
    @Test
    void generatedKeyPairIsConsistent() throws Exception {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.initialize(521, new SecureRandom());
        // The JDK signs with d and verifies with W. This can succeed only when W equals d times
        // the generator of the chosen curve.
        KeyPair kp = gen.generateKeyPairUnchecked();
        byte[] data = new byte[64];
        Signature jdk = Signature.getInstance("NONEwithECDSA");
        jdk.initSign(kp.getPrivate());
        jdk.update(data);
        byte[] sig = jdk.sign();
        jdk.initVerify(kp.getPublic());
        jdk.update(data);
        assertTrue(jdk.verify(sig));
    }

    /** Initialized again with another key size, the generator makes keys on the new curve. */
    @Test
    void reinitializedGeneratorUsesNewKeySize() {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.initialize(256, new SecureRandom());
        // A pair is generated before re-initializing, so the second initialize must replace state
        // that a generation has already used.
        gen.generateKeyPairUnchecked();
        gen.initialize(384, new SecureRandom());
        // The public key's order must be the P-384 order, which shows that the 384 size replaced
        // the earlier 256.
        assertEquals(ECCurveConstants.P384_ORDER,
                ((ECPublicKey) gen.generateKeyPairUnchecked().getPublic()).getParams().getOrder());
    }
}
