/*
 * Supplies SHA-384 through the SHA5 core: on each reset SHA5 copies IV384 into its state, and
 * output then writes 48 bytes, which are the first six state words.
 */
package com.ibm.crypto.fips.provider;

/**
 * SHA-384 message digest (FIPS 180-4): the SHA-512 core with its own initial value, truncated to 48 bytes.
 */
final class SHA3 extends SHA5 {

    private static final long[] IV384 = {
        0xcbbb9d5dc1059ed8L, 0x629a292a367cd507L, 0x9159015a3070dd17L, 0x152fecd8f70e5939L,
        0x67332667ffc00b31L, 0x8eb44a8768581511L, 0xdb0c2e0d64f98fa7L, 0x47b5481dbefa4fa4L };

    public SHA3() {
        super("SHA-384", IV384, 48);
    }
}
