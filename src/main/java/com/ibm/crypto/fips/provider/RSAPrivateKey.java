package com.ibm.crypto.fips.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * RSAPrivateKey is a container object that maintains RSA parameters 
 * associated with the private key. It also provides methods to access 
 * the private parameters.
 *
 */

final public class RSAPrivateKey extends PrivateKeyInfo
    implements java.security.interfaces.RSAPrivateKey, Serializable {

    // modulus     
    private BigInteger modulus;
    // private exponent     
    private BigInteger privateExponent;

    /**
     * Generates an RSA private key object from a set of separate key parameters.
     * This constructor takes the key parameter components (non-CRT constructor)
     * and generates an RSA private key object.
     * @param modulus - the key module value.
     * @param privateExponent - the key private exponent value.      
     *
     * @exception NullPointerException - if either of the input parameters are <code>null</code>.
     */
    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException {
        super();
        
        algid = new AlgIdRSA();
        this.modulus = modulus;
        this.privateExponent = privateExponent;

        RSAKeyFactory.checkKeyLengthAligned(this.modulus.bitLength(), null);

        /*
         * Encode the key as a DER sequence of INTEGERs (tag 2).
         */
        try {

            DerValue[] values = new DerValue[2];

            values[0] = new DerValue((byte) 2, modulus.toByteArray());
            values[1] = new DerValue((byte) 2, privateExponent.toByteArray());

            DerOutputStream out = new DerOutputStream();
            out.putSequence(values);

            key = out.toByteArray();

            this.encode();

        } catch (IOException e) {
            throw new InvalidKeyException(messages[0] + e.getMessage());
        }
    }

    /**
     * Generates an RSA private key from its binary data.
     * <p>This constructor returns a new RSAPrivateKey object.
     *
     * @param data - the key data to construct the object.  
     *
     * @exception InvalidKeyException - if the supplied data is invalid.
     */
    public RSAPrivateKey(byte[] data) throws InvalidKeyException {
        super();

        try {
            this.decode(data);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
    /**
     * @see java.security.interfaces.RSAKey#getModulus
    */
    public BigInteger getModulus() {
        return this.modulus;
    }

    /**
     * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent
     */
    public BigInteger getPrivateExponent() {
        return this.privateExponent;
    }

    /**
     * Returns an extended human-readable form of the key.
     * @return A string representation of the object.
     */
    public String toString() {
        return messages[3] + this.modulus.toString() + "\n" +
            messages[2] + this.privateExponent.toString() + "\n";
    }

    /**
     * Parses the key bits into RSA private key parameters.
     *
     * @exception IOException if an encoding exception is caught. 
     */
    protected void parseKeyBits() throws IOException {

        try {
            DerValue my_key = new DerValue(key);

            this.modulus = my_key.getData().getInteger();

            this.privateExponent = my_key.getData().getInteger();

            if (my_key.getData().available() != 0) {
                throw new IOException(messages[1]);
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Zeroize key.
     */
    public void zeroize() {
        this.modulus = BigInteger.ZERO;
        this.privateExponent = BigInteger.ZERO;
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
                    mask = 23;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 5;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] messages = {
        unmask(""), unmask(""), unmask(""), unmask("")
    };

    static final long serialVersionUID = -5387735831354112582L;
}
