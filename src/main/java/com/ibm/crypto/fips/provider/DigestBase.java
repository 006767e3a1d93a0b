/*
 * Subclasses supply the hash state, the compression of one block and the output; this class feeds
 * input through a one-block buffer, counts the bytes, and at digest time appends the padding and
 * message length before reading the result. buffer, bufLen and count are the shared state, and
 * engineReset clears them together with the subclass state.
 */
package com.ibm.crypto.fips.provider;

import java.security.MessageDigest;

/**
 * The block buffering and length padding that SHA-1, SHA-256 and SHA-512 share (FIPS 180-4); each subclass
 * holds its own state and compression function.
 */
abstract class DigestBase extends MessageDigest implements Cloneable {

    private final int blockSize;
    private final int digestLength;
    private byte[] buffer;
    private int bufLen;
    /**
     * The message length in bytes; it is turned into bits only when the digest is taken.
     */
    private long count;

    DigestBase(String name, int blockSize, int digestLength) {
        super(name);
        this.blockSize = blockSize;
        this.digestLength = digestLength;
        buffer = new byte[blockSize];
    }

    /** Sets the initial hash value. */
    abstract void resetState();

    /** Processes one block. */
    abstract void compress(byte[] in, int off);

    /** Writes the first out.length bytes of the hash value, big-endian. */
    abstract void output(byte[] out);

    @Override
    protected int engineGetDigestLength() {
        return digestLength;
    }

    @Override
    protected void engineReset() {
        resetState();
        bufLen = 0;
        count = 0;
    }

    @Override
    protected void engineUpdate(byte input) {
        buffer[bufLen++] = input;
        count++;
        if (bufLen == blockSize) {
            compress(buffer, 0);
            bufLen = 0;
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        count += len;
        // Tops up a partly filled buffer first, returning if the input cannot fill it.
        if (bufLen > 0) {
            int n = Math.min(len, blockSize - bufLen);
            System.arraycopy(input, offset, buffer, bufLen, n);
            bufLen += n;
            offset += n;
            len -= n;
            if (bufLen < blockSize) return;
            compress(buffer, 0);
            bufLen = 0;
        }
        // Compresses whole blocks straight from the input, then keeps the remainder for the next
        // call.
        for (; len >= blockSize; offset += blockSize, len -= blockSize) compress(input, offset);
        System.arraycopy(input, offset, buffer, 0, len);
        bufLen = len;
    }

    @Override
    protected byte[] engineDigest() {
        // the message length in bits fills the last eighth of the final block: 64 bits, or 128 for SHA-512
        long high = count >>> 61, bits = count << 3;
        int lengthBytes = blockSize / 8;
        engineUpdate((byte) 0x80);
        while (bufLen != blockSize - lengthBytes) engineUpdate((byte) 0);
        // Only SHA-512's 16 length bytes reach i of 8 or more, and those take high, which is at
        // most three bits.
        for (int i = lengthBytes - 1; i >= 0; i--) engineUpdate((byte) (i < 8 ? bits >>> (8 * i) : high >>> (8 * (i - 8))));
        byte[] out = new byte[digestLength];
        output(out);
        // Resets so the object can hash a new message straight away.
        engineReset();
        return out;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DigestBase copy = (DigestBase) super.clone();
        // Object.clone copies fields shallowly, so the buffer is copied here; array state kept by
        // a subclass would still be shared unless that subclass copies it too.
        copy.buffer = buffer.clone();
        return copy;
    }
}
