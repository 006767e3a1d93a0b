/*
 * Holds one GCM parameter spec. setSpec accepts only a GCMParameterSpec, and getSpec returns the
 * stored spec cast to the requested class. Both throw InvalidParameterSpecException on a mismatch.
 * getSpec also throws before any spec is set, since isInstance(null) is false.
 */
package com.ibm.crypto.fips.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

class GCMParameters {

    private AlgorithmParameterSpec spec;

    GCMParameters() {
    }

    void setSpec(AlgorithmParameterSpec spec)
            throws InvalidParameterSpecException {
        if (!(spec instanceof GCMParameterSpec)) {
            throw new InvalidParameterSpecException();
        }
        this.spec = spec;
    }

    <T extends AlgorithmParameterSpec> T getSpec(Class<T> specClass)
            throws InvalidParameterSpecException {
        if (!specClass.isInstance(spec)) {
            throw new InvalidParameterSpecException();
        }
        return specClass.cast(spec);
    }
}
