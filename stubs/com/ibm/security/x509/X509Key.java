/*
 * Stands in for the outside class com.ibm.security.x509.X509Key
 * (not part of this project): a public key in the X.509
 * SubjectPublicKeyInfo encoding SEQUENCE { AlgorithmIdentifier, BIT STRING },
 * built on the DER stand-ins (Bouncy Castle).
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * equals and hashCode are not overridden, so keys compare by identity in this stub; the library
 * class compares keys by their encodings.
 */
public abstract class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    protected void encode() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        algid.encode(tmp);
        tmp.putBitString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        encodedKey = out.toByteArray();
    }

    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue val = new DerValue(encoded);
            if (val.getTag() != DerValue.tag_Sequence) {
                throw new InvalidKeyException("SubjectPublicKeyInfo is not a SEQUENCE");
            }
            DerInputStream in = val.getData();
            algid = new AlgorithmId(in.getDerValue());
            key = in.getBitString();
            if (in.available() != 0) {
                throw new InvalidKeyException("extra data in SubjectPublicKeyInfo");
            }
            encodedKey = encoded.clone();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        parseKeyBits();
    }

    protected abstract void parseKeyBits() throws InvalidKeyException;

    public synchronized byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (IOException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }

    public String getFormat() {
        return "X.509";
    }

    public String getAlgorithm() {
        return algid.getName();
    }
}
