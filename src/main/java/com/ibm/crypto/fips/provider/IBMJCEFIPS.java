/*
 * Builds the provider's service table: the constructor uses register to map each JCA type and
 * algorithm to a class name in this package, and to add any aliases. ensureInitialized runs the
 * jar check at most once per class load. On failure, its only lasting effect is the exception it
 * stores in SelfTest.failure. isClassVerified combines SelfTest.isFipsRunnable with a comparison
 * of code sources. Other classes can use it to ask whether a class came from the same location and
 * certificates as this one.
 */
package com.ibm.crypto.fips.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The provider class: a program adds it with {@code Security.addProvider(new IBMJCEFIPS())} and asks the
 * JCA for the services it registers.
 */
public final class IBMJCEFIPS extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String PACKAGE = "com.ibm.crypto.fips.provider.";

    /**
     * Read and written only inside the synchronized ensureInitialized, so the class lock guards
     * it.
     */
    private static boolean initialized = false;

    public IBMJCEFIPS() {
        super("IBMJCEFIPS", "1.0", "IBMJCEFIPS");
        register("Cipher", "AES", "AESCipher");
        register("Cipher", "AES/GCM/NoPadding", "AESGCMCipher");
        register("Cipher", "DESede", "DESedeCipher", "TripleDES");
        register("Cipher", "RSA", "RSA");
        // Registers four Mac entries and four KeyGenerator entries. For example, size 256 maps
        // Mac.HmacSHA256 to class HmacSHA256 and KeyGenerator.HmacSHA256 to
        // HmacSHA256KeyGenerator.
        for (String size : new String[] {"1", "256", "384", "512"}) {
            register("Mac", "HmacSHA" + size, "HmacSHA" + size);
            register("KeyGenerator", "HmacSHA" + size, "HmacSHA" + size + "KeyGenerator");
        }
        register("KeyGenerator", "TlsKeyMaterial", "TlsKeyMaterialGenerator");
        register("SecureRandom", "HASHDRBG", "HASHDRBG");
        // Service names can differ from class names: here SHA512DRBG maps to class SHA5DRBG,
        // because the class is always the third argument.
        register("SecureRandom", "SHA512DRBG", "SHA5DRBG");
        register("Signature", "SHA1withRSA", "SHA1withRSA");
        register("Signature", "SHA256withRSA", "SHA2withRSA");
        register("Signature", "SHA384withRSA", "SHA3withRSA");
        register("Signature", "SHA512withRSA", "SHA5withRSA");
        register("Signature", "NONEwithRSA", "DatawithRSA");
        register("Signature", "SHA1withDSA", "SHA1withDSA");
        register("Signature", "NONEwithDSA", "DatawithDSA", "RawDSA");
        register("Signature", "SHA1withECDSA", "SHA1withECDSA");
        register("Signature", "SHA256withECDSA", "SHA2withECDSA");
        register("Signature", "SHA384withECDSA", "SHA3withECDSA");
        register("Signature", "SHA512withECDSA", "SHA5withECDSA");
        register("Signature", "NONEwithECDSA", "DatawithECDSA");
        register("KeyFactory", "RSA", "RSAKeyFactory");
        register("KeyFactory", "DSA", "DSAKeyFactory");
        register("KeyFactory", "DH", "DHKeyFactory", "DiffieHellman");
        register("KeyFactory", "EC", "ECKeyFactory");
        register("KeyPairGenerator", "RSA", "RSAKeyPairGenerator");
        register("KeyPairGenerator", "DSA", "DSAKeyPairGenerator");
        register("KeyPairGenerator", "EC", "ECKeyPairGenerator");
        register("AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator");
        register("KeyAgreement", "DH", "DHKeyAgreement", "DiffieHellman");
        register("KeyAgreement", "ECDH", "ECDHKeyAgreement");
    }

    private void register(String type, String algorithm, String className, String... aliases) {
        // For example, register("Cipher", "DESede", "DESedeCipher", "TripleDES") maps
        // Cipher.DESede to the package's DESedeCipher class and Alg.Alias.Cipher.TripleDES to
        // DESede.
        put(type + "." + algorithm, PACKAGE + className);
        // Each alias points at the algorithm name, not at the class, so the JCA resolves it
        // through the main entry.
        for (String alias : aliases)
            put("Alg.Alias." + type + "." + alias, algorithm);
    }

    /**
     * The module's one-time start: when the provider class was loaded from a jar, verifies that jar
     * against the certificates that signed the provider class. A failure puts the module in its error state.
     */
    static synchronized void ensureInitialized() {
        if (initialized)
            return;
        // The flag is set before the check, so a later call does nothing even when verification
        // failed.
        initialized = true;
        CodeSource source = IBMJCEFIPS.class.getProtectionDomain().getCodeSource();
        URL url = source == null ? null : source.getLocation();
        // Verification is skipped entirely when there is no code source, no location, or a
        // location ending in a slash, which is a directory rather than a jar.
        if (url == null || url.getPath().endsWith("/"))
            return;
        List<X509Certificate> certs = new ArrayList<>();
        // Only X.509 signer certificates are passed on; an unsigned class yields an empty array.
        if (source.getCertificates() != null)
            for (Certificate cert : source.getCertificates())
                if (cert instanceof X509Certificate)
                    certs.add((X509Certificate) cert);
        try {
            new JarVerifier(url).verify(certs.toArray(new X509Certificate[0]));
        } catch (Exception e) {
            // Any exception from opening or verifying the jar is recorded by its message only; the
            // original exception object is not kept.
            SelfTest.failure = new FIPSRuntimeException(e.getMessage());
        }
    }

    /** True when the module is not in its error state and the class comes from the provider's own code source. */
    static boolean isClassVerified(Class<?> c) {
        // Objects.equals also covers null code sources: two nulls compare as equal.
        return SelfTest.isFipsRunnable() && Objects.equals(c.getProtectionDomain().getCodeSource(),
                IBMJCEFIPS.class.getProtectionDomain().getCodeSource());
    }
}
