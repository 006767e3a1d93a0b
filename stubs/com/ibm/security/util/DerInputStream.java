/*
 * Stands in for the outside class com.ibm.security.util.DerInputStream
 * (not part of this project): a cursor over a run of DER values, parsed by
 * Bouncy Castle's ASN1InputStream.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class DerInputStream {

    private final List<DerValue> values = new ArrayList<>();
    private int pos;

    /**
     * Every value is parsed when the stream is built, so malformed bytes anywhere in the input
     * throw IOException here, before any get call; the library class reads each value only when it
     * is asked for.
     */
    public DerInputStream(byte[] data) throws IOException {
        ASN1InputStream in = new ASN1InputStream(data);
        try {
            for (ASN1Primitive p; (p = in.readObject()) != null; ) {
                values.add(new DerValue(p));
            }
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
        }
    }

    DerInputStream(ASN1Encodable[] elements) {
        for (ASN1Encodable e : elements) {
            values.add(new DerValue(e.toASN1Primitive()));
        }
    }

    public DerValue getDerValue() throws IOException {
        if (pos >= values.size()) {
            throw new IOException("end of DER data");
        }
        return values.get(pos++);
    }

    public DerValue[] getSequence(int sizeHint) throws IOException {
        ASN1Primitive p = getDerValue().obj;
        if (!(p instanceof ASN1Sequence)) {
            throw new IOException("not a SEQUENCE");
        }
        DerInputStream in = new DerInputStream(((ASN1Sequence) p).toArray());
        return in.values.toArray(new DerValue[0]);
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException {
        ASN1Primitive p = getDerValue().obj;
        if (!(p instanceof ASN1BitString)) {
            throw new IOException("not a BIT STRING");
        }
        return ((ASN1BitString) p).getBytes();
    }

    public ObjectIdentifier getOID() throws IOException {
        ASN1Primitive p = getDerValue().obj;
        if (!(p instanceof ASN1ObjectIdentifier)) {
            throw new IOException("not an OBJECT IDENTIFIER");
        }
        return new ObjectIdentifier((ASN1ObjectIdentifier) p);
    }

    public int available() {
        int n = 0;
        for (int i = pos; i < values.size(); i++) {
            n += values.get(i).encodedLength();
        }
        return n;
    }

    public void reset() {
        pos = 0;
    }
}
