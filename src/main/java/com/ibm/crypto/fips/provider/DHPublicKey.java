/*
 * Holds a Diffie-Hellman public value y with its group parameters p and g and an optional
 * private-value length l, and converts between these numbers and a DER key encoding. One
 * constructor starts from the numbers: it wraps y as a DER INTEGER in key, then calls getEncoded
 * to build and cache the full encoding. The other constructor parses an encoding, reading p, g,
 * the optional l and a bit string that decodeY turns into y. getEncoded caches its result in
 * encodedKey and hands out copies, and hashCode and equals both work through that encoding.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

public final class DHPublicKey
implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable
{
    private BigInteger y;
    /**
     * DER INTEGER encoding of y; it becomes the bit-string contents of the encoding, and decodeY
     * reads y back from it.
     */
    private byte[] key;
    /**
     * Cached full encoding; once set, getEncoded never rebuilds it, so later changes to y, p, g or
     * l do not alter it.
     */
    private byte[] encodedKey;
    private BigInteger p;
    private BigInteger g;
    /**
     * Zero means no length: it is then left out of the encoding, getParams and toString.
     */
    private int l;
    static final long serialVersionUID = 2607870640963059136L;
    /**
     * Filled once by the static block; indexes select the format, the algorithm name, error
     * messages and toString labels.
     */
    private static final String strings[];
    /**
     * Arcs of the object identifier that getEncoded writes into the algorithm identifier.
     */
    static final int DH_data[] = { 1, 2, 840, 113549, 1, 3, 1 };

    public DHPublicKey(BigInteger y, BigInteger p, BigInteger g)
    throws InvalidKeyException
    {
        this(y, p, g, 0);
    }

    public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l)
    throws InvalidKeyException
    {
        this.y = y;
        this.p = p;
        this.g = g;
        this.l = l;
        try
        {
            // Tag 2 is DER INTEGER over y's two's-complement bytes, so y = 128 gives 02 02 00 80.
            key = (new DerValue((byte)2, this.y.toByteArray())).toByteArray();
            // encodedKey is still null here, so this builds and caches the encoding; null comes
            // back only when the DER writer throws IOException.
            encodedKey = getEncoded();
            if(encodedKey == null)
                throw new InvalidKeyException(strings[10]);
        } catch(IOException e)
        {
            throw new InvalidKeyException(strings[10]);
        }
    }

    public DHPublicKey(byte encoded[])
    throws InvalidKeyException
    {
        // Expects SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g [, l] } }, BIT STRING }.
        ByteArrayInputStream in = new ByteArrayInputStream(encoded);
        try
        {
            DerValue keyInfo = new DerValue(in);
            if(keyInfo.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException(strings[3]);
            DerValue algorithmId = keyInfo.getData().getDerValue();
            if(algorithmId.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException(strings[2]);
            DerInputStream algorithmIdStream = algorithmId.toDerInputStream();
            // The OID is read only to move past it; its value is not compared.
            algorithmIdStream.getOID();
            if(algorithmIdStream.available() == 0)
                throw new InvalidKeyException(strings[7]);
            DerValue params = algorithmIdStream.getDerValue();
            // Tag 5 is DER NULL, meaning no parameters, which is rejected.
            if(params.getTag() == 5)
                throw new InvalidKeyException(strings[6]);
            if(params.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException(strings[8]);
            params.getData().reset();
            p = params.getData().getInteger();
            g = params.getData().getInteger();
            // A third integer is optional; intValue keeps only its low 32 bits.
            if(params.getData().available() != 0)
                l = params.getData().getInteger().intValue();
            if(params.getData().available() != 0)
                throw new InvalidKeyException(strings[5]);
            key = keyInfo.getData().getBitString();
            decodeY();
            if(keyInfo.getData().available() != 0)
                throw new InvalidKeyException(strings[4]);
            // Copied so later changes to the caller's array do not reach the cache.
            encodedKey = encoded.clone();
        } catch(NumberFormatException e)
        {
            throw new InvalidKeyException(strings[1]);
        } catch(IOException e)
        {
            throw new InvalidKeyException(e.toString());
        }
    }

    @Override
    public String getFormat()
    {
        return strings[0];
    }

    @Override
    public String getAlgorithm()
    {
        return strings[9];
    }

    @Override
    public synchronized byte[] getEncoded()
    {
        // Synchronized so a first call builds and stores encodedKey before another thread reads
        // it.
        if(encodedKey == null)
            try
            {
                DerOutputStream algorithmId = new DerOutputStream();
                algorithmId.putOID(new ObjectIdentifier(DH_data));
                DerOutputStream params = new DerOutputStream();
                params.putInteger(p);
                params.putInteger(g);
                // Written only when nonzero, matching the optional third integer the parsing
                // constructor accepts.
                if(l != 0)
                    params.putInteger(BigInteger.valueOf(l));
                algorithmId.putDerValue(new DerValue(DerValue.tag_Sequence, params.toByteArray()));
                DerOutputStream keyInfo = new DerOutputStream();
                // Wraps the OID and parameters in a SEQUENCE; the bit string follows, and out
                // wraps both in the outer SEQUENCE.
                keyInfo.write(DerValue.tag_Sequence, algorithmId);
                keyInfo.putBitString(key);
                DerOutputStream out = new DerOutputStream();
                out.write(DerValue.tag_Sequence, keyInfo);
                encodedKey = out.toByteArray();
            }
            catch(IOException e)
            {
                return null;
            }
        // A copy, so callers cannot change the cached bytes.
        return encodedKey.clone();
    }

    @Override
    public BigInteger getY()
    {
        return y;
    }

    @Override
    public DHParameterSpec getParams()
    {
        if(l != 0)
            return (new DHParameterSpec(p, g, l));
        else
            return (new DHParameterSpec(p, g));
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = (new StringBuffer(strings[14] + y.toString() + "\n" + strings[13] + p.toString() + "\n" + strings[12] + g.toString()));
        if(l != 0)
            buffer.append(strings[11] + l);
        return (buffer.toString());
    }

    private void decodeY()
    throws InvalidKeyException
    {
        try
        {
            y = (new DerInputStream(key)).getInteger();
        } catch(IOException e)
        {
            throw new InvalidKeyException(e.toString());
        }
    }

    @Override
    public int hashCode()
    {
        // Sums each signed byte times its index from 1, so byte 0 adds nothing: {0x30, 0x02, 0xFF}
        // gives 2*1 + (-1)*2 = 0.
        int hash = 0;
        byte encoded[] = getEncoded();
        for(int i = 1; i < encoded.length; i++)
            hash += encoded[i] * i;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        // Any PublicKey with the same encoded bytes counts as equal, whatever its class.
        if(!(obj instanceof PublicKey))
            return false;
        else
            return Arrays.equals(getEncoded(), ((PublicKey)obj).getEncoded());
    }

    public void zeroize()
    {
        // key and encodedKey are untouched, so getEncoded keeps returning the earlier encoding.
        y = BigInteger.ZERO;
        p = BigInteger.ZERO;
        g = BigInteger.ZERO;
        l = 0;
    }

    @Override
    protected void finalize()
    {
        zeroize();
    }

    // Reverses the XOR masking of an embedded string, cycling through a five-value key.
    private static String decode(String s)
    {
        char chars[] = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            // The index modulo 5 picks the mask, so index 7 uses 7 % 5 = 2 and thus 106.
            switch(i % 5)
            {
            case 0:
                mask = 5;
                break;
            case 1:
                mask = 58;
                break;
            case 2:
                mask = 106;
                break;
            case 3:
                mask = 14;
                break;
            default:
                mask = 120;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        // Interned so equal decoded strings share one instance.
        return (new String(chars)).intern();
    }

    static 
    {
        // Each of the fifteen entries is decoded into the same index of strings.
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String decoded[] = new String[15];
        for(int i = 0; i < decoded.length; i++)
            decoded[i] = decode(encoded[i]);
        strings = decoded;
    }
}
