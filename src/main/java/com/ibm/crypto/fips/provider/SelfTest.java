/*
 * Keeps the module-wide failure record. isFipsRunnable is true only while failure is null, and
 * volatile makes a failure set on one thread visible to every other thread.
 */
package com.ibm.crypto.fips.provider;

final class SelfTest {

    /** The module's error state: set once a self test or a pairwise test has failed. */
    static volatile FIPSRuntimeException failure;

    private SelfTest() {
    }

    static boolean isFipsRunnable() {
        return failure == null;
    }
}
