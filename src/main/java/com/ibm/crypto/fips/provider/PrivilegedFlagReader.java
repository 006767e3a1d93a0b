/*
 * As a PrivilegedAction it can be passed to AccessController.doPrivileged. Boolean.getBoolean
 * returns true only when the property's text is true, ignoring case.
 */
package com.ibm.crypto.fips.provider;

import java.security.PrivilegedAction;

// Reads RSA's restricted-mode flag (no public-key decryption, no private-key
// encryption) from a boolean system property; unset means false.
final class PrivilegedFlagReader implements PrivilegedAction<Boolean> {

    @Override
    public Boolean run() {
        return Boolean.valueOf(Boolean.getBoolean("com.ibm.crypto.fips.provider.RSA.restrictedMode"));
    }
}
