/*
 * Converts EC key material between Java objects and byte encodings: a parameter spec into
 * AlgorithmParameters, a signed BigInteger byte array into a bare magnitude, and a point to and
 * from its uncompressed form. encodePoint and decodePoint agree on the coordinate width n, the
 * field size rounded up to whole bytes, and encodePoint fills each coordinate through putUnsigned,
 * which relies on toOctetString.
 */
package com.ibm.crypto.fips.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

/**
 * Encodings of EC key material: the curve parameters, the private value and
 * the uncompressed public point.
 */
final class ECEncodingUtils {

    private ECEncodingUtils() {
    }

    /**
     * Returns the JDK's "EC" AlgorithmParameters initialised with the spec.
     */
    static AlgorithmParameters toAlgorithmParameters(ECParameterSpec params)
            throws InvalidParameterSpecException {
        try {
            // Takes the first installed provider offering EC parameters; if none does, the failure
            // becomes InvalidParameterSpecException.
            AlgorithmParameters algParams = AlgorithmParameters.getInstance("EC");
            algParams.init(params);
            return algParams;
        } catch (NoSuchAlgorithmException nsae) {
            throw new InvalidParameterSpecException(nsae.getMessage());
        }
    }

    /**
     * Returns the unsigned magnitude of a signed big-endian integer.
     */
    static byte[] toOctetString(byte[] signedBigEndian) {
        int start = 0;
        // Strips every leading zero byte but keeps at least one: {00, ff, 01} gives {ff, 01}, and
        // {00} stays {00}.
        while (start < signedBigEndian.length - 1 && signedBigEndian[start] == 0) {
            start++;
        }
        byte[] octets = new byte[signedBigEndian.length - start];
        System.arraycopy(signedBigEndian, start, octets, 0, octets.length);
        return octets;
    }

    /**
     * Returns the uncompressed encoding 0x04 || X || Y of the point.
     */
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // The field size rounded up to whole bytes: 256 bits give 32, and 521 bits give (521 + 7)
        // >> 3 = 66.
        int n = (curve.getField().getFieldSize() + 7) >> 3;
        byte[] encoded = new byte[1 + 2 * n];
        encoded[0] = 0x04;
        putUnsigned(point.getAffineX(), encoded, 1, n);
        putUnsigned(point.getAffineY(), encoded, 1 + n, n);
        return encoded;
    }

    /**
     * Reads an uncompressed point 0x04 || X || Y.
     */
    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve)
            throws IOException {
        int n = (curve.getField().getFieldSize() + 7) >> 3;
        // The length check also rejects compressed forms and the single-byte point at infinity.
        if (encoded == null || encoded.length != 1 + 2 * n || encoded[0] != 0x04) {
            throw new IOException("Not an uncompressed EC point of this curve");
        }
        byte[] x = new byte[n];
        byte[] y = new byte[n];
        System.arraycopy(encoded, 1, x, 0, n);
        System.arraycopy(encoded, 1 + n, y, 0, n);
        return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    private static void putUnsigned(BigInteger value, byte[] out, int off, int len) {
        byte[] magnitude = toOctetString(value.toByteArray());
        // Right-aligns the magnitude, leaving the zeros of the new array as left padding; a value
        // wider than len bytes makes the offset negative and arraycopy throws.
        System.arraycopy(magnitude, 0, out, off + len - magnitude.length, magnitude.length);
    }
}
