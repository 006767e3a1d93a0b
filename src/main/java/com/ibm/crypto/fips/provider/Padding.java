package com.ibm.crypto.fips.provider;

/**
 * A padding scheme for block ciphers.
 */
interface Padding {

    /** Number of padding bytes to add to data of the given length. */
    int padLength(int len);

    /** Writes len padding bytes into buf at off. */
    void padWithLen(byte[] buf, int off, int len);

    /** Returns the length of the data without its padding, or -1 when the padding is bad. */
    int unpad(byte[] buf, int off, int len);
}
