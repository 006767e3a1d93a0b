/*
 * Stands in for the outside class com.ibm.security.pkcs8.PrivateKeyInfo
 * (not part of this project): a private key in the PKCS#8 encoding
 * SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING }, built on the
 * DER stand-ins (Bouncy Castle).
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.PrivateKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

public abstract class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    protected void encode() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(0);
        algid.encode(tmp);
        tmp.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        encodedKey = out.toByteArray();
    }

    public void decode(byte[] encoded) throws IOException {
        DerValue val = new DerValue(encoded);
        if (val.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        }
        DerInputStream in = val.getData();
        if (in.getInteger().signum() != 0) {
            throw new IOException("PrivateKeyInfo version is not 0");
        }
        algid = new AlgorithmId(in.getDerValue());
        key = in.getOctetString();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    protected abstract void parseKeyBits() throws IOException;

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
        return "PKCS#8";
    }

    public String getAlgorithm() {
        return algid.getName();
    }
}
