/*
 * Stands in for the outside class com.ibm.security.util.DerValue
 * (not part of this project): one DER-encoded ASN.1 value, built on
 * Bouncy Castle's ASN.1 classes.
 */
package com.ibm.security.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;

public class DerValue {

    public static final byte tag_Sequence = 0x30;
    public static final byte tag_OctetString = 0x04;

    final ASN1Primitive obj;
    private final byte[] encoding;
    private DerInputStream data;

    DerValue(ASN1Primitive obj) {
        this.obj = obj;
        try {
            this.encoding = obj.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The value bytes are parsed back as an ASN.1 value, so contents that are not valid for the
     * tag throw IOException here; the library class keeps the tag and bytes as given without
     * parsing them.
     */
    public DerValue(byte tag, byte[] value) throws IOException {
        this(tlv(tag, value));
    }

    public DerValue(byte[] encoding) throws IOException {
        this(new ASN1InputStream(encoding), true);
    }

    public DerValue(InputStream in) throws IOException {
        this(new ASN1InputStream(in), false);
    }

    private DerValue(ASN1InputStream in, boolean whole) throws IOException {
        this(readOne(in, whole));
    }

    private static ASN1Primitive readOne(ASN1InputStream in, boolean whole) throws IOException {
        ASN1Primitive p;
        try {
            p = in.readObject();
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
        }
        if (p == null) {
            throw new EOFException();
        }
        if (whole && in.available() != 0) {
            throw new IOException("extra data after DER value");
        }
        return p;
    }

    // tag, DER length, value: BC writes the length, only the tag byte differs
    static byte[] tlv(byte tag, byte[] value) throws IOException {
        byte[] enc = new DEROctetString(value).getEncoded();
        enc[0] = tag;
        return enc;
    }

    public byte getTag() {
        return encoding[0];
    }

    public boolean isContextSpecific(byte n) {
        return obj instanceof ASN1TaggedObject
                && ((ASN1TaggedObject) obj).getTagClass() == BERTags.CONTEXT_SPECIFIC
                && ((ASN1TaggedObject) obj).getTagNo() == n;
    }

    // the same cursor on every call; empty unless this is a SEQUENCE
    public synchronized DerInputStream getData() {
        // The library class gives a cursor over the contents of any value here, not only of a
        // SEQUENCE.
        if (data == null) {
            data = new DerInputStream(obj instanceof ASN1Sequence
                    ? ((ASN1Sequence) obj).toArray() : new ASN1Encodable[0]);
        }
        return data;
    }

    public DerInputStream toDerInputStream() throws IOException {
        if (!(obj instanceof ASN1Sequence)) {
            throw new IOException("not a SEQUENCE");
        }
        return new DerInputStream(((ASN1Sequence) obj).toArray());
    }

    public BigInteger getInteger() throws IOException {
        if (!(obj instanceof ASN1Integer)) {
            throw new IOException("not an INTEGER");
        }
        return ((ASN1Integer) obj).getValue();
    }

    public byte[] getOctetString() throws IOException {
        if (!(obj instanceof ASN1OctetString)) {
            throw new IOException("not an OCTET STRING");
        }
        return ((ASN1OctetString) obj).getOctets();
    }

    public byte[] toByteArray() throws IOException {
        return encoding.clone();
    }

    int encodedLength() {
        return encoding.length;
    }
}
