/*
 * EC public key held as an X.509 key: the inherited algid carries the curve parameters and key
 * holds the encoded point. It is built either from encoded bytes through the inherited decode, or
 * from a point and parameters encoded through ECEncodingUtils. parseKeyBits reverses the encoding
 * by decoding the point against the curve read from algid.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

public final class ECPublicKey extends X509Key implements
        java.security.interfaces.ECPublicKey, ECKey, Serializable {
    static final long serialVersionUID = -6195576206652962694L;
    private ECPoint point;
    private ECParameterSpec params;

    public ECPublicKey(byte[] publicKeyBytes) throws InvalidKeyException {
        decode(publicKeyBytes);
    }

    /**
     * The point is encoded against the curve of params; a failure converting params propagates
     * unchanged.
     */
    public ECPublicKey(ECPoint point, ECParameterSpec params)
            throws InvalidKeyException, InvalidParameterSpecException {
        this.point = point;
        this.params = params;
        AlgorithmParameters algParams = ECEncodingUtils.toAlgorithmParameters(params);
        this.algid = new AlgorithmId(AlgorithmId.EC_oid, algParams);
        this.key = ECEncodingUtils.encodePoint(point, params.getCurve());
    }

    /**
     * Parameters are read before the point because decodePoint needs their curve. Both checked
     * failures become InvalidKeyException with strings[0], keeping the original as the cause.
     */
    protected void parseKeyBits() throws InvalidKeyException {
        try {
            AlgorithmParameters algParams = algid.getAlgParameters();
            this.params = algParams
                    .getParameterSpec(ECParameterSpec.class);
            this.point = ECEncodingUtils.decodePoint(key, this.params.getCurve());
        } catch (IOException ioe) {
            throw new InvalidKeyException(strings[0], ioe);
        } catch (InvalidParameterSpecException ispe) {
            throw new InvalidKeyException(strings[0], ispe);
        }
    }

    @Override
    public ECPoint getW() {
        return point;
    }

    @Override
    public ECParameterSpec getParams() {
        return params;
    }

    /**
     * Afterwards getW returns the point (0, 0) and getParams returns null.
     */
    public void zeroize() {
        point = new ECPoint(BigInteger.ZERO, BigInteger.ZERO);
        params = null;
    }

    @Override
    protected void finalize() {
        zeroize();
    }

    /**
     * Message for parseKeyBits, filled once by the static block below.
     */
    private static final String[] strings = new String[1];

    static {
        strings[0] = unmask("");
    }

    // Undoes the XOR mask applied to each string table entry.
    private static String unmask(String masked) {
        // Same position-based XOR with this class's values; index 2 uses 112, and index 5 wraps
        // back to 62.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
