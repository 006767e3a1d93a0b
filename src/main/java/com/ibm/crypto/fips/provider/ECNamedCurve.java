/*
 * Maps a curve name, alias or dotted OID to fresh ECParameterSpec objects built from the
 * ECCurveConstants values; null or an unknown name gives null. Names are trimmed and lowercased
 * before matching, so " NIST P-256 " and "secp256r1" pick the same curve. Each call builds a new
 * spec.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The NIST prime curves by their usual names and object identifiers.
 */
final class ECNamedCurve {

    private ECNamedCurve() {
    }

    /**
     * Returns the parameters of the named curve, or null for an unknown name.
     */
    static ECParameterSpec getECParameterSpec(String name) {
        if (name == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale; under Turkish
        // rules, "PRIME192V1" would lower to a dotless form and match nothing.
        switch (name.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "secp192r1":
            case "prime192v1":
            case "nist p-192":
            case "1.2.840.10045.3.1.1":
                return spec(ECCurveConstants.P192_PRIME, ECCurveConstants.P192_B,
                        ECCurveConstants.P192_GENERATOR, ECCurveConstants.P192_ORDER);
            case "secp224r1":
            case "nist p-224":
            case "1.3.132.0.33":
                return spec(ECCurveConstants.P224_PRIME, ECCurveConstants.P224_B,
                        ECCurveConstants.P224_GENERATOR, ECCurveConstants.P224_ORDER);
            case "secp256r1":
            case "prime256v1":
            case "nist p-256":
            case "1.2.840.10045.3.1.7":
                return spec(ECCurveConstants.P256_PRIME, ECCurveConstants.P256_B,
                        ECCurveConstants.P256_GENERATOR, ECCurveConstants.P256_ORDER);
            case "secp384r1":
            case "nist p-384":
            case "1.3.132.0.34":
                return spec(ECCurveConstants.P384_PRIME, ECCurveConstants.P384_B,
                        ECCurveConstants.P384_GENERATOR, ECCurveConstants.P384_ORDER);
            case "secp521r1":
            case "nist p-521":
            case "1.3.132.0.35":
                return spec(ECCurveConstants.P521_PRIME, ECCurveConstants.P521_B,
                        ECCurveConstants.P521_GENERATOR, ECCurveConstants.P521_ORDER);
            default:
                return null;
        }
    }

    // built as ECKeyPairGenerator.initCurveParams builds them
    private static ECParameterSpec spec(BigInteger prime, BigInteger b,
            ECPoint generator, BigInteger order) {
        // The coefficient a is reduced modulo the prime because EllipticCurve rejects a value
        // outside the field; the cofactor is always 1.
        return new ECParameterSpec(
                new EllipticCurve(new ECFieldFp(prime),
                        ECCurveConstants.COEFFICIENT_A.mod(prime), b),
                generator, order, 1);
    }
}
