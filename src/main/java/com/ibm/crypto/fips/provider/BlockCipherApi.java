package com.ibm.crypto.fips.provider;

/**
 * Marks the DES family of block ciphers.
 */
interface BlockCipherApi {
}
