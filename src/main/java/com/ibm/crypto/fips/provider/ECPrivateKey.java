/*
 * EC private key held as a PKCS#8 PrivateKeyInfo whose key bytes are a DER SEQUENCE of version 1
 * and the private value as an OCTET STRING. One constructor parses encoded bytes through the
 * inherited decode. The other builds the inherited algid and key fields from a value and curve
 * parameters. The value and curve are kept for getS and getParams and are cleared by zeroize.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECPrivateKey extends PrivateKeyInfo implements
        java.security.interfaces.ECPrivateKey, ECKey, Serializable {
    static final long serialVersionUID = -6195576206652962695L;
    private BigInteger privateValue;
    private ECParameterSpec params;

    public ECPrivateKey(byte[] privateKeyBytes) throws InvalidKeyException {
        try {
            decode(privateKeyBytes);
        } catch (IOException ioe) {
            throw new InvalidKeyException(ioe);
        }
    }

    /**
     * Stores the fields, then derives algid from params and encodes key; both algid and key are
     * inherited from PrivateKeyInfo. An IOException while encoding becomes InvalidKeyException; a
     * parameter conversion failure propagates unchanged.
     */
    public ECPrivateKey(BigInteger privateValue, ECParameterSpec params)
            throws InvalidKeyException, InvalidParameterSpecException {
        this.privateValue = privateValue;
        this.params = params;

        AlgorithmParameters algParams = ECEncodingUtils.toAlgorithmParameters(params);
        algid = new AlgorithmId(AlgorithmId.EC_oid, algParams);

        try {
            DerOutputStream out = new DerOutputStream();
            out.putInteger(1);
            out.putOctetString(ECEncodingUtils.toOctetString(privateValue.toByteArray()));
            key = (new DerValue(DerValue.tag_Sequence, out.toByteArray())).toByteArray();
        } catch (IOException ioe) {
            throw new InvalidKeyException(ioe);
        }
    }

    /**
     * Expects a SEQUENCE, then INTEGER version 1, then the OCTET STRING. The octet string is read
     * as an unsigned magnitude, so a leading byte 0x80 gives 128 rather than a negative value. Any
     * further elements must be context-specific [0] or [1]; they are checked but not kept, because
     * the curve comes from algid.
     */
    protected void parseKeyBits() throws IOException {
        try {
            DerInputStream derStream = new DerInputStream(key);
            DerValue derValue = derStream.getDerValue();
            if (derValue.getTag() != DerValue.tag_Sequence) {
                throw new IOException(strings[2]);
            }
            DerInputStream data = derValue.getData();
            if (data.getInteger().intValue() != 1) {
                throw new IOException(strings[4]);
            }
            byte[] s = data.getOctetString();
            privateValue = new BigInteger(1, s);
            while (data.available() != 0) {
                derValue = data.getDerValue();
                if (derValue.isContextSpecific((byte) 0) == false && derValue.isContextSpecific((byte) 1) == false) {
                    throw new IOException(strings[1] + derValue);
                }
            }
            AlgorithmParameters algParams = algid.getAlgParameters();
            if (algParams == null) {
                throw new IOException(strings[0]);
            }
            this.params = algParams
                    .getParameterSpec(ECParameterSpec.class);
        } catch (IOException ioe) {
            // Every failure in the try, including the IOExceptions thrown above with other
            // messages, leaves as a new IOException with strings[3] and no cause.
            throw new IOException(strings[3]);
        } catch (InvalidParameterSpecException ispe) {
            throw new IOException(strings[3]);
        }
    }

    @Override
    public BigInteger getS() {
        return privateValue;
    }

    @Override
    public ECParameterSpec getParams() {
        return params;
    }

    /**
     * Replaces the value with zero and drops the parameters; afterwards getS returns zero and
     * getParams returns null.
     */
    public void zeroize() {
        privateValue = BigInteger.ZERO;
        params = null;
    }

    /**
     * Wipes the key fields when the garbage collector finalizes the object.
     */
    @Override
    protected void finalize() {
        zeroize();
    }

    /**
     * Messages for parseKeyBits, filled once by the static block below.
     */
    private static final String[] strings = new String[5];

    static {
        strings[0] = unmask("");
        strings[1] = unmask("");
        strings[2] = unmask("");
        strings[3] = unmask("");
        strings[4] = unmask("");
    }

    // Undoes the XOR mask applied to each string table entry.
    private static String unmask(String masked) {
        // Same position-based XOR with this class's values; indexes 3 and 8 both use 2.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
