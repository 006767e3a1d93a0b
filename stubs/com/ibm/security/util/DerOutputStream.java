/*
 * Stands in for the outside class com.ibm.security.util.DerOutputStream
 * (not part of this project): collects DER values, each encoded by Bouncy
 * Castle's ASN.1 classes.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void putInteger(BigInteger i) throws IOException {
        writeBytes(new ASN1Integer(i).getEncoded(ASN1Encoding.DER));
    }

    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    public void putOctetString(byte[] octets) throws IOException {
        writeBytes(new DEROctetString(octets).getEncoded(ASN1Encoding.DER));
    }

    public void putBitString(byte[] bits) throws IOException {
        writeBytes(new DERBitString(bits).getEncoded(ASN1Encoding.DER));
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        writeBytes(oid.oid.getEncoded(ASN1Encoding.DER));
    }

    public void putDerValue(DerValue val) throws IOException {
        writeBytes(val.toByteArray());
    }

    public void putSequence(DerValue[] seq) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (DerValue d : seq) {
            v.add(d.obj);
        }
        writeBytes(new DERSequence(v).getEncoded(ASN1Encoding.DER));
    }

    public void write(byte tag, DerOutputStream contents) throws IOException {
        writeBytes(DerValue.tlv(tag, contents.toByteArray()));
    }
}
