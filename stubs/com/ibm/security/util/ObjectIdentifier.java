/*
 * Stands in for the outside class com.ibm.security.util.ObjectIdentifier
 * (not part of this project): an ASN.1 object identifier, built on Bouncy
 * Castle's ASN1ObjectIdentifier.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {

    final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(int[] components) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c : components) {
            s.append(s.length() == 0 ? "" : ".").append(c);
        }
        try {
            oid = new ASN1ObjectIdentifier(s.toString());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    ObjectIdentifier(ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) o).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid.getId();
    }
}
