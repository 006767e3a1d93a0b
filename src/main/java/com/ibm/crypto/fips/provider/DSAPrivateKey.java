/*
 * Holds a DSA private value x with its domain parameters p, q and g, and always carries its PKCS#8
 * encoding: built from numbers, it encodes at once; parsed from bytes, it keeps a copy of them.
 * The algorithm identifier is written and read by DSAPublicKey.putAlgorithmId and
 * parseAlgorithmId, so public and private keys share one format and one set of checks. zeroize
 * replaces the numbers with zero and overwrites the cached encoding in place.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

/**
 * A DSA private key, encoded as PKCS#8: version 0, the algorithm identifier id-dsa with its Dss-Parms
 * (p, q, g), and an OCTET STRING holding the INTEGER x.
 */
public final class DSAPrivateKey
implements java.security.interfaces.DSAPrivateKey, Serializable
{
    static final long serialVersionUID = 4640963350318373397L;
    private BigInteger x;
    private BigInteger p;
    private BigInteger q;
    private BigInteger g;
    private byte[] encodedKey;

    /**
     * Encodes eagerly, so a failure to encode surfaces here as InvalidKeyException rather than
     * later in getEncoded.
     */
    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g)
    throws InvalidKeyException
    {
        this.x = x;
        this.p = p;
        this.q = q;
        this.g = g;
        try
        {
            DerOutputStream key = new DerOutputStream();
            key.putInteger(x);
            DerOutputStream keyInfo = new DerOutputStream();
            // Version 0 comes first, then the algorithm identifier, then the key octets, in PKCS#8
            // order.
            keyInfo.putInteger(0);
            DSAPublicKey.putAlgorithmId(keyInfo, p, q, g);
            keyInfo.putOctetString(key.toByteArray());
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, keyInfo);
            encodedKey = out.toByteArray();
        } catch(IOException e)
        {
            throw new InvalidKeyException(e.toString());
        }
    }

    public DSAPrivateKey(byte encoded[])
    throws InvalidKeyException
    {
        try
        {
            DerValue keyInfo = new DerValue(encoded);
            // The first read consumes the version; the next two reads through getData() continue
            // with the algorithm identifier and the OCTET STRING.
            if(keyInfo.getTag() != DerValue.tag_Sequence || keyInfo.getData().getInteger().signum() != 0)
                throw new InvalidKeyException("Not a PKCS#8 version 0 key");
            // Rejects a wrong OID, missing parameters or anything but exactly three INTEGERs with
            // InvalidKeyException.
            BigInteger pqg[] = DSAPublicKey.parseAlgorithmId(keyInfo.getData().getDerValue());
            p = pqg[0];
            q = pqg[1];
            g = pqg[2];
            // The OCTET STRING's content is itself DER, a single INTEGER holding x.
            x = (new DerInputStream(keyInfo.getData().getOctetString())).getInteger();
            encodedKey = encoded.clone();
        } catch(IOException e)
        {
            throw new InvalidKeyException(e.toString());
        }
    }

    @Override
    public String getFormat()
    {
        return "PKCS#8";
    }

    @Override
    public String getAlgorithm()
    {
        return "DSA";
    }

    @Override
    public byte[] getEncoded()
    {
        // After zeroize this returns an array of zero bytes of the original length.
        return encodedKey.clone();
    }

    @Override
    public BigInteger getX()
    {
        return x;
    }

    @Override
    public DSAParams getParams()
    {
        return new DSAParameterSpec(p, q, g);
    }

    public void zeroize()
    {
        x = BigInteger.ZERO;
        p = BigInteger.ZERO;
        q = BigInteger.ZERO;
        g = BigInteger.ZERO;
        Arrays.fill(encodedKey, (byte)0);
    }
}
