/*
 * Shares one constant table, the three AES key lengths in bytes.
 */
package com.ibm.crypto.fips.provider;

interface AESKeySizeTable {

    /** AES key sizes in bytes, ascending. */
    int[] AES_KEYSIZES = {16, 24, 32};
}
