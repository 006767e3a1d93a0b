/*
 * Checks the provider's DH KeyFactory and KeyAgreement against the JDK. Keys must convert both
 * ways through X.509, PKCS#8 and value specs; agreement must give the JDK's secret byte for byte,
 * leading zeros included; and public values 1 and p-1 must be refused. Two JDK key pairs, a and b,
 * are made once at class load on one shared group, so any agreement between them is valid.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class DHTest {

    static final IBMJCEFIPS provider = new IBMJCEFIPS();
    static final KeyPair a;
    static final KeyPair b;
    static {
        try {
            // A 2048-bit group from the JDK; b is generated on a's parameters so that the two
            // pairs can agree.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
            kpg.initialize(2048);
            a = kpg.generateKeyPair();
            kpg.initialize(((DHPublicKey) a.getPublic()).getParams());
            b = kpg.generateKeyPair();
        } catch (Exception e) {
            // A failure here fails class loading, so every test reports the underlying cause.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    void keyFactoryReadsTheJdkEncodingsAndTheJdkReadsOurs() throws Exception {
        DHPublicKey pub = (DHPublicKey) a.getPublic();
        DHPrivateKey priv = (DHPrivateKey) a.getPrivate();
        DHParameterSpec params = pub.getParams();
        KeyFactory ours = KeyFactory.getInstance("DH", provider);
        KeyFactory theirs = KeyFactory.getInstance("DH");
        // JDK encodings read by our factory must keep y, x and the group.
        DHPublicKey p1 = (DHPublicKey) ours.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        DHPrivateKey k1 = (DHPrivateKey) ours.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(pub.getY(), p1.getY());
        assertEquals(params.getP(), p1.getParams().getP());
        assertEquals(priv.getX(), k1.getX());
        assertEquals(params.getG(), k1.getParams().getG());

        DHPublicKey p2 = (DHPublicKey) ours.generatePublic(
                new DHPublicKeySpec(pub.getY(), params.getP(), params.getG()));
        DHPrivateKey k2 = (DHPrivateKey) ours.generatePrivate(
                new DHPrivateKeySpec(priv.getX(), params.getP(), params.getG()));
        // Keys built from bare values by our factory are re-read by the JDK from our encodings.
        DHPublicKey p3 = (DHPublicKey) theirs.generatePublic(new X509EncodedKeySpec(p2.getEncoded()));
        DHPrivateKey k3 = (DHPrivateKey) theirs.generatePrivate(new PKCS8EncodedKeySpec(k2.getEncoded()));
        assertEquals(pub.getY(), p3.getY());
        assertEquals(params.getP(), p3.getParams().getP());
        assertEquals(priv.getX(), k3.getX());
        assertEquals(params.getG(), k3.getParams().getG());
    }

    @Test
    void keyAgreementGivesTheJdkSecret() throws Exception {
        // a's private key first goes through our factory, so the agreement is also fed a key that
        // this factory produced.
        PrivateKey priv = KeyFactory.getInstance("DH", provider)
                .generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()));
        KeyAgreement ours = KeyAgreement.getInstance("DH", provider);
        ours.init(priv);
        ours.doPhase(b.getPublic(), true);
        KeyAgreement theirs = KeyAgreement.getInstance("DH");
        theirs.init(a.getPrivate());
        theirs.doPhase(b.getPublic(), true);
        // compared as numbers; keyAgreementPadsTheSecretToTheLengthOfP compares the bytes
        assertEquals(new BigInteger(1, theirs.generateSecret()), new BigInteger(1, ours.generateSecret()));
    }

    @Test
    void keyAgreementPadsTheSecretToTheLengthOfP() throws Exception {
        DHParameterSpec params = ((DHPublicKey) a.getPublic()).getParams();
        // x starts at 10^70 and y = g^(10^60) mod p, both fixed; after this only x is stepped.
        BigInteger p = params.getP(), g = params.getG(), x = BigInteger.TEN.pow(70);
        BigInteger y = g.modPow(BigInteger.TEN.pow(60), p);
        // A bitLength of at most p.bitLength() - 8 leaves the top byte of a p-length encoding
        // zero; roughly one x in 256 passes, so the loop stays short.
        while (y.modPow(x, p).bitLength() > p.bitLength() - 8) { // until the secret has a leading zero byte
            x = x.add(BigInteger.ONE);
        }
        KeyFactory kf = KeyFactory.getInstance("DH");
        // The keys come from the JDK factory and go to both agreements, so only the agreement code
        // differs.
        PrivateKey priv = kf.generatePrivate(new DHPrivateKeySpec(x, p, g));
        PublicKey pub = kf.generatePublic(new DHPublicKeySpec(y, p, g));
        KeyAgreement theirs = KeyAgreement.getInstance("DH");
        theirs.init(priv);
        theirs.doPhase(pub, true);
        byte[] secret = theirs.generateSecret();
        KeyAgreement ours = KeyAgreement.getInstance("DH", provider);
        ours.init(priv);
        ours.doPhase(pub, true);
        assertArrayEquals(secret, ours.generateSecret());
        // Filled with 1s, so the leading zeros must actually be written rather than left over from
        // a zeroed array.
        byte[] buf = new byte[secret.length];
        Arrays.fill(buf, (byte) 1);
        // generateSecret returns the agreement to its initialised state, so doPhase is repeated
        // before the second secret.
        ours.doPhase(pub, true);
        // The count returned is the full p length, leading zeros included.
        assertEquals(secret.length, ours.generateSecret(buf, 0));
        assertArrayEquals(secret, buf);
    }

    @Test
    void keyAgreementRefusesAPublicValueOutOfRange() throws Exception {
        DHParameterSpec params = ((DHPublicKey) a.getPublic()).getParams();
        KeyAgreement ours = KeyAgreement.getInstance("DH", provider);
        ours.init(a.getPrivate());
        // Our factory accepts both values, so the refusal is expected from doPhase.
        for (BigInteger y : new BigInteger[] {BigInteger.ONE, params.getP().subtract(BigInteger.ONE)}) {
            DHPublicKey bad = (DHPublicKey) KeyFactory.getInstance("DH", provider)
                    .generatePublic(new DHPublicKeySpec(y, params.getP(), params.getG()));
            assertThrows(InvalidKeyException.class, () -> ours.doPhase(bad, true));
        }
    }
}
