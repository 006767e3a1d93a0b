/*
 * Adds any number of big-endian unsigned byte arrays into a result of fixed length, dropping any
 * carry out of the top byte.
 */
package com.ibm.crypto.fips.provider;

/**
 * Big-endian unsigned addition of byte arrays, as the Hash_DRBG needs it.
 */
final class ByteAdder {

    private ByteAdder() {
    }

    /**
     * Returns the sum of the values modulo 2^(8*length) in a new array of length bytes;
     * shorter values are aligned to the right. The values are not changed.
     */
    static byte[] add(int length, byte[]... values) {
        byte[] sum = new byte[length];
        int carry = 0;
        // Works from the rightmost byte up: add(2, {01, ff}, {01}) gives carry 0x100 at i=1, so
        // sum[1]=00 and carry 1, then 1+1 at i=2, giving {02, 00}.
        for (int i = 1; i <= length; i++) {
            for (byte[] v : values) {
                if (v.length >= i) carry += v[v.length - i] & 0xff;
            }
            sum[length - i] = (byte) carry;
            carry >>>= 8;
        }
        return sum;
    }
}
