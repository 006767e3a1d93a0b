/*
 * Stands in for the outside class com.ibm.security.x509.AlgIdRSA
 * (not part of this project): the rsaEncryption AlgorithmIdentifier
 * (1.2.840.113549.1.1.1, NULL parameters).
 */
package com.ibm.security.x509;

public class AlgIdRSA extends AlgorithmId {

    public AlgIdRSA() {
        super(oid("1.2.840.113549.1.1.1"), null);
    }
}
