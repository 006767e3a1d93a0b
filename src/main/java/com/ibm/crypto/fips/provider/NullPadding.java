/*
 * Implements PKCS#5/PKCS#7 padding, with a block size that defaults to 8.
 */
package com.ibm.crypto.fips.provider;

/**
 * PKCS#5/PKCS#7 padding: n bytes of value n, 1 <= n <= the block size.
 */
final class NullPadding implements Padding {

    private final int blockSize;

    NullPadding() {
        this(8);
    }

    NullPadding(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public int padLength(int len) {
        // Always adds between 1 and blockSize bytes. With a block size of 8, 13 bytes get 3 bytes
        // of padding and 16 bytes get a full 8.
        return blockSize - len % blockSize;
    }

    @Override
    public void padWithLen(byte[] buf, int off, int len) {
        java.util.Arrays.fill(buf, off, off + len, (byte) len);
    }

    // The data need not be a whole number of blocks (CFBn and OFBn pad
    // only their last piece).
    @Override
    public int unpad(byte[] buf, int off, int len) {
        // Empty data unpads to length zero rather than being reported as bad padding.
        if (len == 0) {
            return 0;
        }
        // The last byte gives the pad count n. It must lie between 1 and the block size, and each
        // of those n bytes must equal n, or the result is -1.
        int n = buf[off + len - 1] & 0xff;
        if (n < 1 || n > blockSize || n > len) {
            return -1;
        }
        for (int i = off + len - n; i < off + len; i++) {
            if ((buf[i] & 0xff) != n) {
                return -1;
            }
        }
        return len - n;
    }
}
