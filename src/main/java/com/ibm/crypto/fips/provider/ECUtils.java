/*
 * Adds and scalar-multiplies affine points on elliptic curves over prime fields, using BigInteger
 * arithmetic modulo the field prime. scalarMultiply runs a left-to-right double-and-add loop and
 * calls addPoints for every doubling and every addition. addPoints first handles the point at
 * infinity, the inverse pair and the doubling case, then applies the chord formula. It reads the
 * prime through prime, which rejects any field that is not an ECFieldFp.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on elliptic curves over prime fields, in affine
 * coordinates.
 */
final class ECUtils {

    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECUtils() {
    }

    /**
     * Returns k * P; the point at infinity for k = 0 or P at infinity.
     */
    static ECPoint scalarMultiply(BigInteger k, ECPoint p, EllipticCurve curve) {
        ECPoint result = ECPoint.POINT_INFINITY;
        if (k.signum() == 0 || ECPoint.POINT_INFINITY.equals(p)) {
            return result;
        }
        // Scans k from its top bit: each step doubles the result and adds P on a set bit. For k =
        // 5 (binary 101) the result goes O then P, then 2P, then 4P and finally 5P.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = addPoints(result, result, curve);
            if (k.testBit(i)) {
                result = addPoints(result, p, curve);
            }
        }
        return result;
    }

    /**
     * Returns P + Q, doubling for P = Q and the point at infinity for P = -Q.
     */
    static ECPoint addPoints(ECPoint p, ECPoint q, EllipticCurve curve) {
        if (ECPoint.POINT_INFINITY.equals(p)) {
            return q;
        }
        if (ECPoint.POINT_INFINITY.equals(q)) {
            return p;
        }
        BigInteger prime = prime(curve);
        BigInteger x1 = p.getAffineX();
        BigInteger y1 = p.getAffineY();
        BigInteger x2 = q.getAffineX();
        BigInteger y2 = q.getAffineY();
        BigInteger lambda;
        if (x1.subtract(x2).mod(prime).signum() == 0) {
            // Equal x with y1 = -y2 mod p means Q = -P. This also covers doubling a point whose y
            // is 0, so the 2y inverse below is never taken of zero.
            if (y1.add(y2).mod(prime).signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            // doubling: (3 x^2 + a) / (2 y)
            lambda = x1.multiply(x1).multiply(THREE).add(curve.getA())
                    .multiply(y1.multiply(TWO).modInverse(prime)).mod(prime);
        } else {
            // Distinct x values mod p make x2 - x1 invertible, so modInverse succeeds.
            lambda = y2.subtract(y1)
                    .multiply(x2.subtract(x1).modInverse(prime)).mod(prime);
        }
        // x3 = lambda^2 - x1 - x2 and y3 = lambda(x1 - x3) - y1, each reduced by mod into [0, p).
        BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(prime);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(prime);
        return new ECPoint(x3, y3);
    }

    /**
     * Only ECFieldFp curves are handled; any other field throws UnsupportedOperationException
     * carrying the field's class name.
     */
    private static BigInteger prime(EllipticCurve curve) {
        ECField field = curve.getField();
        if (!(field instanceof ECFieldFp)) {
            throw new UnsupportedOperationException(field.getClass().getName());
        }
        return ((ECFieldFp) field).getP();
    }
}
