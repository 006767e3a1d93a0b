/*
 * Holds a DH private value x with its group p, g and optional length l. Built from numbers, it
 * makes its PKCS#8 encoding lazily on the first getEncoded; parsed from bytes, it keeps a copy of
 * them and serves that back. An l of zero means no length was given, both when encoding and when
 * building the parameter spec. Parsing and encoding use the same object identifier,
 * DHPublicKey.DH_data, so the two directions stay in step.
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

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key, encoded as PKCS#8: version 0, the algorithm identifier of DHPublicKey
 * (dhKeyAgreement with the parameters p, g [, l]), and an OCTET STRING holding the INTEGER x.
 */
public final class DHPrivateKey
implements javax.crypto.interfaces.DHPrivateKey, Serializable
{
    static final long serialVersionUID = 7565477590005668886L;
    private BigInteger x;
    private BigInteger p;
    private BigInteger g;
    /**
     * Zero when the encoding carried no private value length or the key was built from numbers.
     */
    private int l;
    /**
     * Null until getEncoded first succeeds for a key built from numbers; set at once for a parsed
     * key.
     */
    private byte[] encodedKey;

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g)
    {
        this.x = x;
        this.p = p;
        this.g = g;
    }

    public DHPrivateKey(byte encoded[])
    throws InvalidKeyException
    {
        try
        {
            DerValue keyInfo = new DerValue(encoded);
            // Reads the version first; successive reads through keyInfo.getData() then follow the
            // field order, algorithm identifier before the private key octets.
            if(keyInfo.getTag() != DerValue.tag_Sequence || keyInfo.getData().getInteger().signum() != 0)
                throw new InvalidKeyException("Not a PKCS#8 version 0 key");
            DerValue algorithmId = keyInfo.getData().getDerValue();
            if(algorithmId.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException("Not an AlgorithmIdentifier");
            DerInputStream algorithmIdStream = algorithmId.toDerInputStream();
            if(!(new ObjectIdentifier(DHPublicKey.DH_data)).equals(algorithmIdStream.getOID()))
                throw new InvalidKeyException("Not a DH key");
            // Parameters are required here; an identifier with the OID alone is rejected.
            if(algorithmIdStream.available() == 0)
                throw new InvalidKeyException("DH parameters missing");
            DerValue params = algorithmIdStream.getDerValue();
            if(params.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException("Invalid DH parameters");
            DerInputStream paramsStream = params.toDerInputStream();
            p = paramsStream.getInteger();
            g = paramsStream.getInteger();
            // An optional third INTEGER is l; anything after it is rejected below.
            if(paramsStream.available() != 0)
                l = paramsStream.getInteger().intValue();
            if(paramsStream.available() != 0)
                throw new InvalidKeyException("Invalid DH parameters");
            // The OCTET STRING's content is itself DER, a single INTEGER holding x.
            x = (new DerInputStream(keyInfo.getData().getOctetString())).getInteger();
            // Copied so that later changes to the caller's array cannot alter what getEncoded
            // returns.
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
        return "DH";
    }

    @Override
    public synchronized byte[] getEncoded()
    {
        // synchronized so that two threads never build the cache at the same time.
        if(encodedKey == null)
            try
            {
                DerOutputStream params = new DerOutputStream();
                params.putInteger(p);
                params.putInteger(g);
                // Leaving l out when it is zero matches the parser, which treats a missing third
                // INTEGER as zero.
                if(l != 0)
                    params.putInteger(BigInteger.valueOf(l));
                DerOutputStream algorithmId = new DerOutputStream();
                algorithmId.putOID(new ObjectIdentifier(DHPublicKey.DH_data));
                algorithmId.write(DerValue.tag_Sequence, params);
                DerOutputStream key = new DerOutputStream();
                key.putInteger(x);
                DerOutputStream keyInfo = new DerOutputStream();
                keyInfo.putInteger(0);
                keyInfo.write(DerValue.tag_Sequence, algorithmId);
                keyInfo.putOctetString(key.toByteArray());
                DerOutputStream out = new DerOutputStream();
                out.write(DerValue.tag_Sequence, keyInfo);
                encodedKey = out.toByteArray();
            }
            catch(IOException e)
            {
                // encodedKey stays null here, so a later call tries the encoding again.
                return null;
            }
        // Clones the cache so callers cannot change the stored encoding.
        return encodedKey.clone();
    }

    @Override
    public BigInteger getX()
    {
        return x;
    }

    @Override
    public DHParameterSpec getParams()
    {
        // Picks the two-argument spec when no length is known, so getL on it reports zero.
        if(l != 0)
            return new DHParameterSpec(p, g, l);
        else
            return new DHParameterSpec(p, g);
    }
}
