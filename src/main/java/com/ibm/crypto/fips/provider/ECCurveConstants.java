/*
 * Holds the constants from which ECNamedCurve.spec builds each curve's parameter spec: for every
 * curve the prime of its field, the coefficient b, the generator point and the generator's order.
 * All are parsed once, at class initialisation, from hexadecimal strings through hex, except the
 * P-521 prime, which is computed.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * Domain parameters of the NIST prime curves P-192, P-224, P-256, P-384 and
 * P-521 (FIPS 186-4, appendix D.1.2). All of them have the coefficient
 * a = -3 (callers reduce it modulo the prime) and the cofactor 1.
 */
final class ECCurveConstants {

    private ECCurveConstants() {
    }

    /**
     * Negative here; EllipticCurve requires a coefficient inside the field, so a user reduces it
     * first, giving prime - 3.
     */
    static final BigInteger COEFFICIENT_A = BigInteger.valueOf(-3);

    /**
     * Hex digits read as an unsigned value, with no sign prefix.
     */
    static final BigInteger P192_PRIME = hex("fffffffffffffffffffffffffffffffeffffffffffffffff");
    static final BigInteger P192_B = hex("64210519e59c80e70fa7e9ab72243049feb8deecc146b9b1");
    /**
     * The generator is given by its affine x and y coordinates.
     */
    static final ECPoint P192_GENERATOR = new ECPoint(
            hex("188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012"),
            hex("07192b95ffc8da78631011ed6b24cdd573f977a11e794811"));
    /**
     * The order of the generator, which the parameter spec takes as n.
     */
    static final BigInteger P192_ORDER = hex("ffffffffffffffffffffffff99def836146bc9b1b4d22831");

    static final BigInteger P224_PRIME = hex("ffffffffffffffffffffffffffffffff000000000000000000000001");
    static final BigInteger P224_B = hex("b4050a850c04b3abf54132565044b0b7d7bfd8ba270b39432355ffb4");
    static final ECPoint P224_GENERATOR = new ECPoint(
            hex("b70e0cbd6bb4bf7f321390b94a03c1d356c21122343280d6115c1d21"),
            hex("bd376388b5f723fb4c22dfe6cd4375a05a07476444d5819985007e34"));
    static final BigInteger P224_ORDER = hex("ffffffffffffffffffffffffffff16a2e0b8f03e13dd29455c5c2a3d");

    static final BigInteger P256_PRIME = hex("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff");
    static final BigInteger P256_B = hex("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b");
    static final ECPoint P256_GENERATOR = new ECPoint(
            hex("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"),
            hex("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5"));
    static final BigInteger P256_ORDER = hex("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551");

    /**
     * Long values are split over two literals joined by +, which the compiler folds into one
     * constant string.
     */
    static final BigInteger P384_PRIME = hex("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffe"
            + "ffffffff0000000000000000ffffffff");
    static final BigInteger P384_B = hex("b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875a"
            + "c656398d8a2ed19d2a85c8edd3ec2aef");
    static final ECPoint P384_GENERATOR = new ECPoint(
            hex("aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a38"
                    + "5502f25dbf55296c3a545e3872760ab7"),
            hex("3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c0"
                    + "0a60b1ce1d7e819d7a431d7c90ea0e5f"));
    static final BigInteger P384_ORDER = hex("ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf"
            + "581a0db248b0a77aecec196accc52973");

    /**
     * Computed as 1 shifted left by 521 places minus one, that is 521 one bits.
     */
    static final BigInteger P521_PRIME = BigInteger.ONE.shiftLeft(521).subtract(BigInteger.ONE);
    static final BigInteger P521_B = hex("051953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef10"
            + "9e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00");
    /**
     * Leading zero digits do not change the value BigInteger parses.
     */
    static final ECPoint P521_GENERATOR = new ECPoint(
            hex("00c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d"
                    + "3dbaa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66"),
            hex("011839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e"
                    + "662c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650"));
    static final BigInteger P521_ORDER = hex("01ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
            + "fffa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409");

    /**
     * An invalid digit would throw NumberFormatException here and fail the class's initialisation.
     */
    private static BigInteger hex(String digits) {
        return new BigInteger(digits, 16);
    }
}
