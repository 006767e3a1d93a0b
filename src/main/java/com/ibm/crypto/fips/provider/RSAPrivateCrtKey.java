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
 * RSAPrivateCrtKey is a container object that maintains all the
 * private key parameters associated with the CRT mode. It also provides
 * public API methods to access key parameters.
 *
 */

final public class RSAPrivateCrtKey extends PrivateKeyInfo
    implements java.security.interfaces.RSAPrivateCrtKey, Serializable {

    // Version as defined in PKCS#1
    private BigInteger version = BigInteger.ZERO;

    // modulus
    private BigInteger modulus;

    // public exponent
    private BigInteger publicExponent;

    // private exponent
    private BigInteger privateExponent;

    // prime p
    private BigInteger primeP;

    // prime q
    private BigInteger primeQ;

    // primeP's exponent
    private BigInteger primeExponentP;

    // primeQ's exponent
    private BigInteger primeExponentQ;

    // crtCoefficient coefficient
    private BigInteger crtCoefficient;

    /**
     * Generates an RSA private key object from a set of separate private key parameters.
     * This constructor takes the private key parameter components (CRT constructor) and
     * generates an RSA private key object. Parameters equal to zero are computed
     * from the others.
     *
     * @param modulus - the private key module value.
     * @param publicExponent - the private key public exponent value.
     * @param privateExponent - the private key private exponent value.
     * @param primeP - the private key p prime value.
     * @param primeQ - the private key q prime value.
     * @param primeExponentP - the private key p crt exponent.
     * @param primeExponentQ - the private key q crt exponent.
     * @param crtCoefficient - the private key crt coefficient.
     *
     * @exception NullPointerException - if any of the input parameters are <code>null</code>.
     */

    public RSAPrivateCrtKey(BigInteger modulus, BigInteger publicExponent,
            BigInteger privateExponent, BigInteger primeP, BigInteger primeQ,
            BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException {
        super();

        algid = new AlgIdRSA();

        byte[] nBytes = (modulus.compareTo(BigInteger.ZERO) == 0) ? null : modulus.toByteArray();
        byte[] eBytes = (publicExponent.compareTo(BigInteger.ZERO) == 0) ? null : publicExponent.toByteArray();
        byte[] dBytes = (privateExponent.compareTo(BigInteger.ZERO) == 0) ? null : privateExponent.toByteArray();
        byte[] pBytes = (primeP.compareTo(BigInteger.ZERO) == 0) ? null : primeP.toByteArray();
        byte[] qBytes = (primeQ.compareTo(BigInteger.ZERO) == 0) ? null : primeQ.toByteArray();
        byte[] dpBytes = (primeExponentP.compareTo(BigInteger.ZERO) == 0) ? null : primeExponentP.toByteArray();
        byte[] dqBytes = (primeExponentQ.compareTo(BigInteger.ZERO) == 0) ? null : primeExponentQ.toByteArray();
        byte[] qInvBytes = (crtCoefficient.compareTo(BigInteger.ZERO) == 0) ? null : crtCoefficient.toByteArray();

        byte[][] tmp = new byte[][] { nBytes, dBytes, eBytes, pBytes, qBytes, dpBytes, dqBytes, qInvBytes };
        try {
            completeCrtParameters(tmp);
        } catch (Exception e) {
            throw new InvalidKeyException(messages[3] + e.getMessage());
        }

        this.modulus = new BigInteger(tmp[0]);
        this.privateExponent = new BigInteger(tmp[1]);
        this.publicExponent = new BigInteger(tmp[2]);
        this.primeP = new BigInteger(tmp[3]);
        this.primeQ = new BigInteger(tmp[4]);
        this.primeExponentP = new BigInteger(tmp[5]);
        this.primeExponentQ = new BigInteger(tmp[6]);
        this.crtCoefficient = new BigInteger(tmp[7]);

        RSAKeyFactory.checkKeyLengthAligned(
                this.modulus.bitLength(), this.publicExponent);

        try {
            // each component is encoded with the DER INTEGER tag (2)
            DerValue[] values = new DerValue[9];
            values[0] = new DerValue((byte) 2, version.toByteArray());
            values[1] = new DerValue((byte) 2, this.modulus.toByteArray());
            values[2] = new DerValue((byte) 2, this.publicExponent.toByteArray());
            values[3] = new DerValue((byte) 2, this.privateExponent.toByteArray());
            values[4] = new DerValue((byte) 2, this.primeP.toByteArray());
            values[5] = new DerValue((byte) 2, this.primeQ.toByteArray());
            values[6] = new DerValue((byte) 2, this.primeExponentP.toByteArray());
            values[7] = new DerValue((byte) 2, this.primeExponentQ.toByteArray());
            values[8] = new DerValue((byte) 2, this.crtCoefficient.toByteArray());

            DerOutputStream out = new DerOutputStream();
            out.putSequence(values);
            key = out.toByteArray();

            this.encode();

        } catch (IOException e) {
            throw new InvalidKeyException(messages[2] + e.getMessage());
        }
    }

    /**
     * Generates a private key from its binary data.
     * <p>This constructor returns a new RSAPrivateCrtKey object.
     * @param data - the key data to construct the object with.
     *
     * @exception InvalidKeyException - if the supplied data is invalid.
     */
    public RSAPrivateCrtKey(byte[] data) throws InvalidKeyException {
        super();

        try {
            this.decode(data);
            RSAKeyFactory.checkKeyLengthAligned(this.modulus.bitLength(),
                    this.publicExponent);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
    /**
     * @see  java.security.interfaces.RSAKey#getModulus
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
     * @see java.security.interfaces.RSAPrivateCrtKey#getPublicExponent
     */
    public BigInteger getPublicExponent() {
        return this.publicExponent;
    }

    /**
     * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeP
     */
    public BigInteger getPrimeP() {
        return this.primeP;
    }

    /**
     * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeQ
     */
    public BigInteger getPrimeQ() {
        return this.primeQ;
    }

    /**
     * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentP
     */
    public BigInteger getPrimeExponentP() {
        return this.primeExponentP;
    }

    /**
     * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentQ
     */
    public BigInteger getPrimeExponentQ() {
        return this.primeExponentQ;
    }

    /**
     * @see java.security.interfaces.RSAPrivateCrtKey#getCrtCoefficient
     */
    public BigInteger getCrtCoefficient() {
        return this.crtCoefficient;
    }

    /**
     * Returns an extended human-readable form of the key.
     * @return A string representation of the object.
     */
    public String toString() {

        return messages[8] + this.modulus.toString() + "\n" +
            messages[4] + this.publicExponent.toString() + "\n" +
            messages[6] + this.privateExponent.toString() + "\n" +
            messages[7] + this.primeP.toString() + "\n" +
            messages[11] + this.primeQ.toString() + "\n" +
            messages[10] + this.primeExponentP.toString() + "\n" +
            messages[9] + this.primeExponentQ.toString() + "\n" +
            messages[5] + this.crtCoefficient.toString() + "\n";
    }

    /**
     * Parses the key bits into RSA private key parameters.
     *
     * @exception IOException if an encoding exception is caught.
     */
    protected void parseKeyBits() throws IOException {

        try {
            DerValue my_key = new DerValue(key);
            this.version = my_key.getData().getInteger();
            this.modulus = my_key.getData().getInteger();
            this.publicExponent = my_key.getData().getInteger();
            this.privateExponent = my_key.getData().getInteger();
            this.primeP = my_key.getData().getInteger();
            this.primeQ = my_key.getData().getInteger();
            this.primeExponentP = my_key.getData().getInteger();
            this.primeExponentQ = my_key.getData().getInteger();
            this.crtCoefficient = my_key.getData().getInteger();

            if (my_key.getData().available() != 0) {
                throw new IOException(messages[0]);
            }
        } catch (Exception e) {
            throw new IOException(messages[1] + e.getMessage());
        }
    }

    /**
     * Fills in missing CRT parameters; each null entry is computed from the others.
     * Entries are ordered n, d, e, p, q, dP, dQ, qInv.
     */

    private static void completeCrtParameters(byte[][] key) {
        BigInteger[] val = new BigInteger[8];
        for (int i = 0; i < 8; i++) {
            if (key[i] != null) {
                val[i] = new BigInteger(1,
                    key[i]);
            }
        }

        // if p<q, then swap them everywhere for convenience of computation
        if (val[3].compareTo(val[4]) < 0) {
            BigInteger tmp = val[3];
            val[3] = val[4];
            val[4] = tmp;

            tmp = val[5];
            val[5] = val[6];
            val[6] = tmp;

            val[7] = null;
        }

        // compute val[7]: qInv = (q^-1 mod p)
        if (val[7] == null) {
            val[7] = val[4].modInverse(val[3]);

        }
        // compute val[0]: n =  p*q
        if (val[0] == null) {
            val[0] = val[3].multiply(val[4]);

        }
        // compute val[1]: d = (e^-1 mod (p-1)(q-1))
        if (val[1] == null) {
            BigInteger phi = (val[3].subtract(BigInteger.ONE)).multiply(
                val[4].subtract(BigInteger.ONE));
            val[1] = val[2].modInverse(phi);

        }
        // compute val[5]: dP = (d mod p-1)
        if (val[5] == null) {
            val[5] = val[1].mod(val[3].subtract(BigInteger.ONE));

        }
        // compute val[6]: dQ = (d mod q-1)
        if (val[6] == null) {
            val[6] = val[1].mod(val[4].subtract(BigInteger.ONE));

        }
        for (int i = 0; i < 8; i++) {
            key[i] = val[i].toByteArray();
        }

    }

    /**
     * Zeroize key.
     */
    public void zeroize() {
        this.modulus = BigInteger.ZERO;
        this.publicExponent = BigInteger.ZERO;
        this.privateExponent = BigInteger.ZERO;
        this.primeP = BigInteger.ZERO;
        this.primeQ = BigInteger.ZERO;
        this.primeExponentP = BigInteger.ZERO;
        this.primeExponentQ = BigInteger.ZERO;
        this.crtCoefficient = BigInteger.ZERO;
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
                    mask = 20;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] messages = {
        unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask("")
    };

    static final long serialVersionUID = 4979297236007557055L;
}
