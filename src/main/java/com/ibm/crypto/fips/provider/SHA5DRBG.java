/*
 * Builds a digest algorithm name once in a static initializer and passes it, with a fixed 256-bit
 * strength, to the parent hash DRBG constructor on every construction.
 */
package com.ibm.crypto.fips.provider;

/**
 * Hash DRBG with a fixed digest algorithm and a strength of 256 bits.
 */

public final class SHA5DRBG extends HASHDRBG {

    private static final long serialVersionUID = 5409852467898802316L;

    protected static final String DEFAULT_DIGEST_ALG;
    protected static final int DEFAULT_STRENGTH = 256;

    static {
        char[] buf = "".toCharArray();
        // Each character is xored with a key picked by its index modulo 5, so keys repeat every
        // five characters; index 7 gives 7 % 5 = 2 and uses key 109.
        for (int i = 0; i < buf.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 9;
                    break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        DEFAULT_DIGEST_ALG = new String(buf).intern();
    }

    public SHA5DRBG() {
        // Class initialization finishes before any constructor runs, so DEFAULT_DIGEST_ALG is
        // always assigned here.
        super(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH);
    }

}
