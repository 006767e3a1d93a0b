/*
 * Checks the provider's DSA pieces against the JDK using one 1024-bit JDK key pair. The KeyFactory
 * must convert encodings and value specs both ways and refuse foreign or incomplete input.
 * NONEwithDSA and SHA1withDSA must accept JDK signatures and reject altered data or an
 * out-of-range r, and DSAKeyPairGenerator must produce pairs the JDK can use. Each verify is
 * preceded by a fresh update, because a Signature's verify resets it for the next message.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class DSATest {

    static final IBMJCEFIPS provider = new IBMJCEFIPS();
    static final KeyPair jdk;
    static {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
            kpg.initialize(1024); // q of 160 bits: the JDK's SHA1withDSA and NONEwithDSA refuse longer q
            jdk = kpg.generateKeyPair();
        } catch (Exception e) {
            // A failure here fails class loading, so every test reports the underlying cause.
            throw new ExceptionInInitializerError(e);
        }
    }
    /**
     * Declared after the static block; static initialisers run in text order, so jdk is already
     * set when these fields read it.
     */
    static final DSAPublicKey pub = (DSAPublicKey) jdk.getPublic();
    static final DSAPrivateKey priv = (DSAPrivateKey) jdk.getPrivate();
    static final DSAParams params = pub.getParams();

    @Test
    void keyFactoryReadsTheJdkEncodingsAndTheJdkReadsOurs() throws Exception {
        KeyFactory ours = KeyFactory.getInstance("DSA", provider);
        KeyFactory theirs = KeyFactory.getInstance("DSA");
        DSAPublicKey p1 = (DSAPublicKey) ours.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        DSAPrivateKey k1 = (DSAPrivateKey) ours.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(pub.getY(), p1.getY());
        assertEquals(params.getQ(), p1.getParams().getQ());
        assertEquals(priv.getX(), k1.getX());
        assertEquals(params.getG(), k1.getParams().getG());

        DSAPublicKey p2 = (DSAPublicKey) ours.generatePublic(
                new DSAPublicKeySpec(pub.getY(), params.getP(), params.getQ(), params.getG()));
        DSAPrivateKey k2 = (DSAPrivateKey) ours.generatePrivate(
                new DSAPrivateKeySpec(priv.getX(), params.getP(), params.getQ(), params.getG()));
        // Whole JDK key objects are compared, so the keys the JDK decodes from our encodings must
        // equal the originals.
        assertEquals(pub, theirs.generatePublic(new X509EncodedKeySpec(p2.getEncoded())));
        assertEquals(priv, theirs.generatePrivate(new PKCS8EncodedKeySpec(k2.getEncoded())));
    }

    @Test
    void keyFactoryRefusesAnotherAlgorithmsEncoding() throws Exception {
        // An RSA SubjectPublicKeyInfo, which a DSA factory must not accept.
        byte[] rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        assertThrows(InvalidKeySpecException.class,
                () -> KeyFactory.getInstance("DSA", provider).generatePublic(new X509EncodedKeySpec(rsa)));
    }

    @Test
    void keyFactoryRefusesASpecWithoutItsValue() throws Exception {
        KeyFactory ours = KeyFactory.getInstance("DSA", provider);
        // Specs with a null x and a null y; the factory must throw rather than build a key.
        assertThrows(InvalidKeySpecException.class, () -> ours.generatePrivate(
                new DSAPrivateKeySpec(null, params.getP(), params.getQ(), params.getG())));
        assertThrows(InvalidKeySpecException.class, () -> ours.generatePublic(
                new DSAPublicKeySpec(null, params.getP(), params.getQ(), params.getG())));
    }

    @Test
    void noneWithDsaVerifiesTheJdkSignatureAndRefusesAChangedOne() throws Exception {
        // 20 random bytes, the size of the 160-bit q, given as the message to NONEwithDSA, which
        // signs them as they are.
        byte[] digest = new byte[20];
        new SecureRandom().nextBytes(digest);
        Signature jdkSigner = Signature.getInstance("NONEwithDSA");
        jdkSigner.initSign(priv);
        jdkSigner.update(digest);
        byte[] sig = jdkSigner.sign();

        Signature verifier = Signature.getInstance("NONEwithDSA", provider);
        verifier.initVerify(pub);
        verifier.update(digest);
        assertTrue(verifier.verify(sig));
        // With one bit changed, the same signature must fail.
        digest[7] ^= 1;
        verifier.update(digest);
        assertFalse(verifier.verify(sig));
        verifier.update(digest);
        assertFalse(verifier.verify(new byte[] {0x30, 6, 2, 1, 0, 2, 1, 1})); // r = 0 is out of range
        // The restored input must verify again, showing that the earlier failures left no state
        // behind.
        digest[7] ^= 1;
        verifier.update(digest);
        assertTrue(verifier.verify(sig));
    }

    @Test
    void sha1WithDsaSignsAndVerifiesWithTheJdk() throws Exception {
        byte[] data = "message to sign".getBytes();
        // Used directly through initSignKey, updateBytes, sign and verifySignature, outside the
        // Signature front end.
        SHA1withDSA ours = new SHA1withDSA("SHA-1");
        ours.initSignKey(priv);
        ours.updateBytes(data, 0, data.length);
        byte[] sig = ours.sign();
        Signature jdkSig = Signature.getInstance("SHA1withDSA");
        jdkSig.initVerify(pub);
        jdkSig.update(data);
        assertTrue(jdkSig.verify(sig));

        jdkSig.initSign(priv);
        jdkSig.update(data);
        byte[] jdkSignature = jdkSig.sign();
        // Verifies a JDK signature; each verifySignature call needs the data fed in again first.
        ours.initVerifyKey(pub);
        ours.updateBytes(data, 0, data.length);
        assertTrue(ours.verifySignature(jdkSignature));
        data[0] ^= 1;
        ours.updateBytes(data, 0, data.length);
        assertFalse(ours.verifySignature(jdkSignature));
        ours.updateBytes(data, 0, data.length);
        assertFalse(ours.verifySignature(new byte[] {0x30, 6, 2, 1, 0, 2, 1, 1})); // r = 0 is out of range
        data[0] ^= 1;
        ours.updateBytes(data, 0, data.length);
        assertTrue(ours.verifySignature(jdkSignature));
    }

    @Test
    void keyPairGeneratorMakesAPairTheJdkSignsAndVerifiesWith() throws Exception {
        DSAKeyPairGenerator gen = new DSAKeyPairGenerator();
        // Generated on the JDK's own p, q and g, with a fresh SecureRandom.
        gen.initialize(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()), new SecureRandom());
        KeyPair pair = gen.createKeyPair();
        byte[] data = "pairwise".getBytes();
        Signature jdkSig = Signature.getInstance("SHA1withDSA");
        jdkSig.initSign(pair.getPrivate());
        jdkSig.update(data);
        byte[] sig = jdkSig.sign();
        // The public key is re-decoded by the JDK from our X.509 encoding, so the encoding is
        // checked as well as the key values.
        jdkSig.initVerify(KeyFactory.getInstance("DSA").generatePublic(
                new X509EncodedKeySpec(pair.getPublic().getEncoded())));
        jdkSig.update(data);
        assertTrue(jdkSig.verify(sig));
    }
}
