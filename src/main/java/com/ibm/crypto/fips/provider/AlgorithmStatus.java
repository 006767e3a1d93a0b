/*
 * Declares one query: whether an algorithm counts as FIPS approved.
 */
package com.ibm.crypto.fips.provider;

interface AlgorithmStatus {

    boolean isFipsApproved();
}
