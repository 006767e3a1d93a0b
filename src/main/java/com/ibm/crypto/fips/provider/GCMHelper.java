/*
 * Wraps GCMParameterSpec construction and its getters in instance methods that take
 * AlgorithmParameterSpec. Each getter casts its argument, so a spec of another type throws
 * ClassCastException.
 */
package com.ibm.crypto.fips.provider;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.GCMParameterSpec;

/**
 * Access to the JDK's GCMParameterSpec, which carries no AAD.
 */
class GCMHelper {

    /**
     * Starts false, matching callGetAAD returning null and callSetAAD discarding its input.
     */
    static boolean aadSupported = false;

    Class<GCMParameterSpec> getGCMClass() {
        return GCMParameterSpec.class;
    }

    int callGetTLen(AlgorithmParameterSpec spec) {
        return ((GCMParameterSpec) spec).getTLen();
    }

    byte[] callGetIV(AlgorithmParameterSpec spec) {
        return ((GCMParameterSpec) spec).getIV();
    }

    AlgorithmParameterSpec callGCMConstructorIntBA(int tLen, byte[] iv) {
        return new GCMParameterSpec(tLen, iv);
    }

    /**
     * Returns null for every spec, because the JDK type has no AAD field to read.
     */
    byte[] callGetAAD(AlgorithmParameterSpec spec) {
        return null;
    }

    void callSetAAD(AlgorithmParameterSpec spec, byte[] aad) {
    }
}
