/*
 * Holds a DSA public value y with its domain parameters p, q and g, and always carries its X.509
 * encoding: built from numbers, it encodes at construction; parsed from bytes, it checks the
 * structure and keeps a copy. The two static helpers write and read the shared algorithm
 * identifier SEQUENCE { id-dsa, SEQUENCE { p, q, g } } and are also used by DSAPrivateKey. Parsing
 * rejects a wrong outer tag, a wrong OID, absent or malformed parameters and any trailing data,
 * each with InvalidKeyException.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * A DSA public key, encoded as an X.509 SubjectPublicKeyInfo: the algorithm identifier id-dsa with its
 * Dss-Parms (p, q, g), and a BIT STRING holding the INTEGER y.
 */
public final class DSAPublicKey
implements java.security.interfaces.DSAPublicKey, Serializable
{
    static final long serialVersionUID = -2994193307391104133L;
    /** id-dsa, 1.2.840.10040.4.1 */
    static final int DSA_oid[] = { 1, 2, 840, 10040, 4, 1 };
    private BigInteger y;
    private BigInteger p;
    private BigInteger q;
    private BigInteger g;
    private byte[] encodedKey;

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
    throws InvalidKeyException
    {
        this.y = y;
        this.p = p;
        this.q = q;
        this.g = g;
        try
        {
            DerOutputStream key = new DerOutputStream();
            key.putInteger(y);
            DerOutputStream keyInfo = new DerOutputStream();
            // The algorithm identifier precedes the BIT STRING, in SubjectPublicKeyInfo order.
            putAlgorithmId(keyInfo, p, q, g);
            // The BIT STRING wraps the DER INTEGER y as whole bytes.
            keyInfo.putBitString(key.toByteArray());
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, keyInfo);
            encodedKey = out.toByteArray();
        } catch(IOException e)
        {
            throw new InvalidKeyException(e.toString());
        }
    }

    public DSAPublicKey(byte encoded[])
    throws InvalidKeyException
    {
        try
        {
            DerValue keyInfo = new DerValue(encoded);
            // Only the outer SEQUENCE tag is checked here; its content is checked piece by piece
            // below.
            if(keyInfo.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException("Not a SubjectPublicKeyInfo");
            BigInteger pqg[] = parseAlgorithmId(keyInfo.getData().getDerValue());
            p = pqg[0];
            q = pqg[1];
            g = pqg[2];
            // The BIT STRING's content is itself DER, a single INTEGER holding y.
            y = (new DerInputStream(keyInfo.getData().getBitString())).getInteger();
            // Anything left in the outer SEQUENCE after the BIT STRING makes the key invalid.
            if(keyInfo.getData().available() != 0)
                throw new InvalidKeyException("Excess data in DSA public key");
            // Copied so that later changes to the caller's array cannot alter what getEncoded
            // returns.
            encodedKey = encoded.clone();
        } catch(IOException e)
        {
            throw new InvalidKeyException(e.toString());
        }
    }

    /** Writes SEQUENCE { id-dsa, SEQUENCE { p, q, g } }. */
    static void putAlgorithmId(DerOutputStream out, BigInteger p, BigInteger q, BigInteger g)
    throws IOException
    {
        // Builds the inner parameter SEQUENCE first, since each write with tag_Sequence wraps what
        // has already been assembled in its stream.
        DerOutputStream params = new DerOutputStream();
        params.putInteger(p);
        params.putInteger(q);
        params.putInteger(g);
        DerOutputStream algorithmId = new DerOutputStream();
        algorithmId.putOID(new ObjectIdentifier(DSA_oid));
        algorithmId.write(DerValue.tag_Sequence, params);
        // Appends the finished identifier to the caller's stream, leaving the rest of that
        // stream's contents to the caller.
        out.write(DerValue.tag_Sequence, algorithmId);
    }

    /** Reads SEQUENCE { id-dsa, SEQUENCE { p, q, g } } and returns p, q and g. */
    static BigInteger[] parseAlgorithmId(DerValue algorithmId)
    throws IOException, InvalidKeyException
    {
        if(algorithmId.getTag() != DerValue.tag_Sequence)
            throw new InvalidKeyException("Not an AlgorithmIdentifier");
        DerInputStream in = algorithmId.toDerInputStream();
        // The OID must come first and equal id-dsa exactly.
        if(!(new ObjectIdentifier(DSA_oid)).equals(in.getOID()))
            throw new InvalidKeyException("Not a DSA key");
        // Parameters are required; an identifier with the OID alone is rejected.
        if(in.available() == 0)
            throw new InvalidKeyException("DSA parameters missing");
        DerValue params = in.getDerValue();
        // The parameters must be a SEQUENCE and the last element of the identifier.
        if(params.getTag() != DerValue.tag_Sequence || in.available() != 0)
            throw new InvalidKeyException("Invalid DSA parameters");
        DerInputStream pqg = params.toDerInputStream();
        // Array initialisers evaluate left to right, so the three reads return p, q and g in that
        // order.
        BigInteger values[] = { pqg.getInteger(), pqg.getInteger(), pqg.getInteger() };
        // A fourth element after g is rejected.
        if(pqg.available() != 0)
            throw new InvalidKeyException("Invalid DSA parameters");
        return values;
    }

    @Override
    public String getFormat()
    {
        return "X.509";
    }

    @Override
    public String getAlgorithm()
    {
        return "DSA";
    }

    @Override
    public byte[] getEncoded()
    {
        return encodedKey.clone();
    }

    @Override
    public BigInteger getY()
    {
        return y;
    }

    @Override
    public DSAParams getParams()
    {
        // Builds a new spec on each call from the current fields.
        return new DSAParameterSpec(p, q, g);
    }

    public void zeroize()
    {
        // After this, getY and getParams report zeros.
        y = BigInteger.ZERO;
        p = BigInteger.ZERO;
        q = BigInteger.ZERO;
        g = BigInteger.ZERO;
    }
}
