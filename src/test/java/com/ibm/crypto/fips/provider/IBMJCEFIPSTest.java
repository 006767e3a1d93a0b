/*
 * Registers the provider with Security and requests every service it lists through the engine
 * class's getInstance(String, Provider), found reflectively from the service type. The services in
 * HIDDEN_DIGEST must fail with NoSuchAlgorithmException, and every other engine must report this
 * provider. The finally block removes the provider again, so later tests see an unchanged global
 * provider list.
 */
package com.ibm.crypto.fips.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IBMJCEFIPSTest {

    /** Services whose constructor asks the JCA for a digest under a hidden (empty) name. */
    private static final Set<String> HIDDEN_DIGEST = Set.of("SecureRandom.SHA512DRBG", "Signature.SHA1withDSA",
            "Signature.SHA1withECDSA", "Signature.SHA256withECDSA", "Signature.SHA384withECDSA",
            "Signature.SHA512withECDSA");

    @Test
    void servesEveryRegisteredServiceByItsJcaName() throws Exception {
        Provider provider = new IBMJCEFIPS();
        Security.addProvider(provider);
        try {
            // The service count is fixed at 37, so adding or dropping a registration requires
            // changing this number.
            assertEquals(37, provider.getServices().size());
            for (Provider.Service service : provider.getServices()) {
                Class<?> type;
                try {
                    // Engine classes such as Cipher, Mac, KeyGenerator and KeyAgreement live in
                    // javax.crypto, the others in java.security. The fallback picks the right
                    // package.
                    type = Class.forName("javax.crypto." + service.getType());
                } catch (ClassNotFoundException e) {
                    type = Class.forName("java.security." + service.getType());
                }
                Method getInstance = type.getMethod("getInstance", String.class, Provider.class);
                String name = service.getType() + "." + service.getAlgorithm();
                // Loading the implementation class catches a registration that names a class that
                // does not exist, even for services expected to fail.
                Class.forName(service.getClassName());
                if (HIDDEN_DIGEST.contains(name)) {
                    // Method.invoke wraps whatever getInstance throws, so the check is made on the
                    // cause.
                    InvocationTargetException e = assertThrows(InvocationTargetException.class,
                            () -> getInstance.invoke(null, service.getAlgorithm(), provider));
                    assertEquals(NoSuchAlgorithmException.class, e.getCause().getClass(), name);
                    continue;
                }
                Object engine = getInstance.invoke(null, service.getAlgorithm(), provider);
                assertEquals(provider, type.getMethod("getProvider").invoke(engine), name);
            }
            assertEquals(provider, Security.getProvider("IBMJCEFIPS"));
            // Service.newInstance constructs the cipher directly, bypassing Cipher.getInstance.
            // The null argument is the constructor parameter.
            Security.getProvider("IBMJCEFIPS").getService("Cipher", "TripleDES").newInstance(null);
        } finally {
            Security.removeProvider(provider.getName());
        }
    }
}
