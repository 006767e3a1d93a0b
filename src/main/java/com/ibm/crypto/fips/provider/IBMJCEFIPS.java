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

    private static boolean initialized = false;

    public IBMJCEFIPS() {
        super("IBMJCEFIPS", "1.0", "IBMJCEFIPS");
    }

    private void register(String type, String algorithm, String className, String... aliases) {
        put(type + "." + algorithm, PACKAGE + className);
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
        initialized = true;
        CodeSource source = IBMJCEFIPS.class.getProtectionDomain().getCodeSource();
        URL url = source == null ? null : source.getLocation();
        if (url == null || url.getPath().endsWith("/"))
            return;
        List<X509Certificate> certs = new ArrayList<>();
        if (source.getCertificates() != null)
            for (Certificate cert : source.getCertificates())
                if (cert instanceof X509Certificate)
                    certs.add((X509Certificate) cert);
        try {
            new JarVerifier(url).verify(certs.toArray(new X509Certificate[0]));
        } catch (Exception e) {
            SelfTest.failure = new FIPSRuntimeException(e.getMessage());
        }
    }

    /** True when the module is not in its error state and the class comes from the provider's own code source. */
    static boolean isClassVerified(Class<?> c) {
        return SelfTest.isFipsRunnable() && Objects.equals(c.getProtectionDomain().getCodeSource(),
                IBMJCEFIPS.class.getProtectionDomain().getCodeSource());
    }
}
