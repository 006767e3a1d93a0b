/*
 * Implements Padding with no change to the data: padLength is always zero, padWithLen writes
 * nothing and unpad returns the length unchanged.
 */
package com.ibm.crypto.fips.provider;

/**
 * No padding: no bytes added, none removed.
 */
final class NoOpPadding implements Padding {

    NoOpPadding(int blockSize) {
    }

    @Override
    public int padLength(int len) {
        return 0;
    }

    @Override
    public void padWithLen(byte[] buf, int off, int len) {
    }

    @Override
    public int unpad(byte[] buf, int off, int len) {
        return len;
    }
}
