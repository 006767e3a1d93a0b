/*
 * Stands in for the outside class com.ibm.security.x509.AlgorithmId
 * (not part of this project): an X.509 AlgorithmIdentifier
 * SEQUENCE { OID, parameters }, built on the DER stand-ins (Bouncy Castle);
 * EC parameters go through the JDK's AlgorithmParameters.getInstance("EC").
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

/**
 * equals and hashCode are not overridden, so two instances with the same OID and parameters are
 * unequal in this stub; the library class compares them by OID and parameters.
 */
public class AlgorithmId {

    // OID, standard name, other names
    private static final String[][] NAMES = {
        {"1.2.840.113549.1.1.1", "RSA"},
        {"1.2.840.10045.2.1", "EC"},
        {"1.3.14.3.2.26", "SHA-1", "SHA1", "SHA"},
        {"2.16.840.1.101.3.4.2.4", "SHA-224", "SHA224"},
        {"2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256"},
        {"2.16.840.1.101.3.4.2.2", "SHA-384", "SHA384"},
        {"2.16.840.1.101.3.4.2.3", "SHA-512", "SHA512"},
    };

    public static final ObjectIdentifier EC_oid = oid(NAMES[1][0]);

    private final ObjectIdentifier oid;
    private byte[] encodedParams;
    private AlgorithmParameters params;

    static ObjectIdentifier oid(String dotted) {
        try {
            return new ObjectIdentifier(Arrays.stream(dotted.split("\\.", -1))
                    .mapToInt(Integer::parseInt).toArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Only the rows of NAMES and dotted OIDs resolve in this stub; other names the library class
     * knows, such as signature names like SHA256withRSA, throw NoSuchAlgorithmException here.
     */
    public static AlgorithmId getAlgorithmId(String name) throws NoSuchAlgorithmException {
        for (String[] n : NAMES) {
            for (String s : n) {
                if (s.equalsIgnoreCase(name)) {
                    return new AlgorithmId(oid(n[0]), null);
                }
            }
        }
        try {
            return new AlgorithmId(oid(name), null);
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException(name);
        }
    }

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters params) {
        this.oid = oid;
        this.params = params;
        if (params != null) {
            try {
                encodedParams = params.getEncoded();
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    public AlgorithmId(DerValue val) throws IOException {
        if (val.getTag() != DerValue.tag_Sequence) {
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        DerInputStream in = val.toDerInputStream();
        oid = in.getOID();
        if (in.available() != 0) {
            DerValue p = in.getDerValue();
            if (p.getTag() != 5) { // NULL means no parameters
                encodedParams = p.toByteArray();
            }
        }
        if (in.available() != 0) {
            throw new IOException("extra data in AlgorithmIdentifier");
        }
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(oid);
        if (encodedParams == null) {
            tmp.putDerValue(new DerValue((byte) 5, new byte[0]));
        } else {
            tmp.putDerValue(new DerValue(encodedParams));
        }
        out.write(DerValue.tag_Sequence, tmp);
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    public byte[] getEncodedParams() {
        return encodedParams == null ? null : encodedParams.clone();
    }

    public String getName() {
        for (String[] n : NAMES) {
            if (n[0].equals(oid.toString())) {
                return n[1];
            }
        }
        return oid.toString();
    }

    // parameters parsed from an encoding are handed to the JDK's
    // AlgorithmParameters of the same name (e.g. "EC") on first use
    public synchronized AlgorithmParameters getAlgParameters() throws IOException {
        if (params == null && encodedParams != null) {
            try {
                AlgorithmParameters p = AlgorithmParameters.getInstance(getName());
                p.init(encodedParams);
                params = p;
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage());
            }
        }
        return params;
    }
}
