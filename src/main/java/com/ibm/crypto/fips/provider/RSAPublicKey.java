package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * RSAPublicKey is a container object that maintains RSA parameters 
 * associated with the public key. It also provides methods to access 
 * the public parameters.
 *
 */

final public class RSAPublicKey extends X509Key
    implements java.security.interfaces.RSAPublicKey, Serializable {

    // modulus     
    private BigInteger modulus;
    // public exponent 
    private BigInteger publicExponent;

    /**
     * Generates an RSAPublicKey object from a set of separate key parameters.
     * @param modulus - the key module value.
     * @param publicExponent - the key public exponent value.
     *
     * @exception NullPointerException - if either of the input parameters are null.
     * @exception InvalidKeyException  - if either of the input parameters are invalid.
     */
    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
        super();

        algid = new AlgIdRSA();
        this.modulus = modulus;
        this.publicExponent = publicExponent;

        RSAKeyFactory.checkKeyLengthAligned(this.modulus.bitLength(),
                this.publicExponent);

        /*
         * Encode the key as a DER sequence of INTEGERs (tag 2).
         */
        try {
            DerValue[] values = new DerValue[2];

            values[0] = new DerValue((byte) 2, modulus.toByteArray());
            values[1] = new DerValue((byte) 2, publicExponent.toByteArray());

            DerOutputStream out = new DerOutputStream();
            out.putSequence(values);

            key = out.toByteArray();

            this.encode();

        } catch (IOException e) {
            throw new InvalidKeyException(messages[3] + e.getMessage());
        }

    }

    /**
     * <p>This function creates the key from its binary data.  The key
     * is created assuming the binary data is from RSA encoded X.509
     * subjectPublicKeyInfo format.
     *
     * @param data - the key data to construct the object from.
     *
     * @exception InvalidKeyException - if the supplied data is invalid.
     */
    public RSAPublicKey(byte[] data) throws InvalidKeyException {
        super();
        this.decode(data);

        RSAKeyFactory.checkKeyLengthAligned(this.modulus.bitLength(),
                this.publicExponent);

    }
    /**
     * @see java.security.interfaces.RSAKey#getModulus
    */
    public BigInteger getModulus() {
        return this.modulus;
    }

    /**
     * @see java.security.interfaces.RSAPublicKey#getPublicExponent
     */
    public BigInteger getPublicExponent() {
        return this.publicExponent;
    }

    /**
     * Returns an extended human-readable form of the key.
     * @return A string representation of the object.
     */
    public String toString() {
        return messages[0] + this.modulus.toString() + "\n" +
            messages[1] + this.publicExponent.toString() + "\n";
    }

    /**
     * Internal function to parse the key bits into RSA parameters.
     *
     * @exception InvalidKeyException if an encoding exception is caught.
     */
    protected void parseKeyBits() throws InvalidKeyException {
        try {
            DerInputStream in = new DerInputStream(key);
            DerValue seq[] = in.getSequence(2);

            this.modulus = seq[0].getInteger();
            if (this.modulus.signum() < 0) {
                this.modulus = new BigInteger(1, this.modulus.toByteArray());
            }
            this.publicExponent = seq[1].getInteger();

        } catch (Exception e) {
            throw new InvalidKeyException(messages[2] + e.getMessage());
        }
    }

    /* 
     * Zeroize key.
     */
    public void zeroize() {
        this.modulus = BigInteger.ZERO;
        this.publicExponent = BigInteger.ZERO;
    }

    /**
     * Ensure that key is erased when freed.
     */
    protected void finalize() {
        this.zeroize();
    }

    // Message texts are stored masked with a repeating five-character XOR key.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 23;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] messages = {
        unmask(""), unmask(""), unmask(""), unmask("")
    };

    static final long serialVersionUID = -6195576206650062694L;
}
