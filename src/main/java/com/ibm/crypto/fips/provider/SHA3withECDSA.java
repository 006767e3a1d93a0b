package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA3withECDSA extends SignatureSpi implements AlgorithmStatus {

    private static final int STATE_NONE = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;

    private int state = STATE_NONE;

    /**
     * curve parameters - used for sign and verify
     */
    private MessageDigest digest;
    private ECParameterSpec params;
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    private int fieldSize;

    /**
     * used for sign only
     */
    private BigInteger privateS;

    /**
     * used for verify only
     */
    private ECPoint publicPoint;

    /**
     * fixed k value for the next signature, set through engineSetParameter;
     * null means a random one
     */
    private BigInteger nonce;

    public SHA3withECDSA()
        throws NoSuchAlgorithmException, NoSuchProviderException {
        digest = MessageDigest.getInstance(strings[2]);
    }

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {

  //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) { return getParameter(param);
            } else { throw new FIPSRuntimeException(); }
    }

    protected Object getParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException {

   //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                initSign(privateKey);
            } else {
                throw new FIPSRuntimeException();
            }

    }

    protected void initSign(PrivateKey privateKey)
        throws InvalidKeyException {

        if (!(privateKey instanceof java.security.interfaces.ECPrivateKey)) {
            throw new InvalidKeyException(strings[4] + privateKey);
        }

        java.security.interfaces.ECPrivateKey key = (java.security.interfaces.ECPrivateKey) privateKey;
        state = STATE_SIGN;
        privateS = key.getS();
        params = key.getParams();


        if (params == null) { throw new InvalidKeyException(strings[3]); }

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException {
        //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                initVerify(publicKey);
            } else {
                throw new FIPSRuntimeException();
            }
    }


    protected void initVerify(PublicKey publicKey)
        throws InvalidKeyException {

        if (!(publicKey instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException(strings[5] + publicKey);
        }
        java.security.interfaces.ECPublicKey key = (java.security.interfaces.ECPublicKey) publicKey;
        state = STATE_VERIFY;
        publicPoint = key.getW();

        params = key.getParams();
        if (params == null) { throw new InvalidKeyException(strings[3]); }

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }

    @Override
    protected void engineSetParameter(String param, Object value)
        throws InvalidParameterException {

//refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                setParameter(param, value);
            } else {
                throw new FIPSRuntimeException();
            }
    }

    protected void setParameter(String param, Object value)
        throws InvalidParameterException {
        if ("".equals(param)) {
            if (value == null) {
                nonce = null;
                return;
            } else if (value instanceof String) {
                try {
                    nonce = new BigInteger((String) value);
                    return;
                } catch (Exception e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        }
        throw new UnsupportedOperationException();
    }

   @Override
   protected byte[] engineSign()
        throws SignatureException {
            //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                return sign();
            } else {
               throw new FIPSRuntimeException();
            }

    }

    protected byte[] sign()
        throws SignatureException {
        return signWith(new java.security.SecureRandom());
    }

    /**
     * Sign the content of the digest, using the given random number
     * generator to choose the number k used in the ECDSA algorithm
     * unless a fixed one was set.
     *
     * <strong>WARNING:</strong> If the provided source of randomness suffers
     * from any deficiency, then the private key could be compromised!
     *
     * @param random source of randomness for k
     * @return bytes of the signature
     */

    protected byte[] signWith(java.security.SecureRandom random)
        throws SignatureException {
        //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                 return computeSignature(random);
            } else {
                throw new FIPSRuntimeException();
            }

    }

    protected byte[] computeSignature(java.security.SecureRandom random)
        throws SignatureException {


        byte[] input = digest.digest();

        // pick a random k with 1 < k < order unless a fixed one was set
        BigInteger k;
        if (nonce == null) {
            do {
                k = new BigInteger(fieldSize, random);
            } while (!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0));
        } else {
            k = nonce;
            nonce = null;
            if (k.signum() <= 0 || k.compareTo(order) >= 0) {
                throw new SignatureException();
            }
        }
        BigInteger r = ECUtils.scalarMultiply(k, generator, curve).getAffineX().mod(order);

        // If the number of bits in the input is larger than the field
        // size of the curve then only the leftmost bits of
        // the input buffer are used in the operation
        if (input.length << 3 > fieldSize) {
            byte[] shortened = new byte[fieldSize >> 3];
            System.arraycopy(input, 0, shortened, 0, shortened.length);
            input = shortened;
        }

        BigInteger e = new BigInteger(1, input);
        BigInteger s = modInverse(k, order).multiply(e.add(r.multiply(privateS))).mod(order);

        BigInteger[] rs = new BigInteger[2];
        rs[0] = r;
        rs[1] = s;

        try {
            DerOutputStream rs_ = new DerOutputStream(100);
            rs_.putInteger(rs[0]);
            rs_.putInteger(rs[1]);

            DerValue result = new DerValue(DerValue.tag_Sequence,
                    rs_.toByteArray());

            return result.toByteArray();
        } catch (IOException e1) {
            throw new SignatureException(strings[1]);
        }
    }


    @Override
    protected void engineUpdate(byte b)
        throws SignatureException {
        //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                updateByte(b);
            } else {
                throw new FIPSRuntimeException();
            }

    }

    protected void updateByte(byte b)
        throws SignatureException {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len)
        throws SignatureException {
        //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                updateBytes(b, off, len);
            } else {
                throw new FIPSRuntimeException();
            }

    }

    protected void updateBytes(byte[] b, int off, int len)
        throws SignatureException {
        digest.update(b, off, len);
    }


    @Override
    protected boolean engineVerify(byte[] sigBytes)
        throws SignatureException {
        //refuse to operate unless the FIPS module is runnable
            if (SelfTest.isFipsRunnable()) {
                            return verifySignature(sigBytes);
                        } else {
                            throw new FIPSRuntimeException();
                        }
    }


    protected boolean verifySignature(byte[] sigBytes)
        throws SignatureException {


        BigInteger r, s;
        // parse the signature bytes
        try {
            DerInputStream rs_ = new DerInputStream(sigBytes);


            DerValue[] rs = rs_.getSequence(2);
            r = rs[0].getInteger();
            s = rs[1].getInteger();


        } catch (IOException e) {
            throw new SignatureException(strings[0] + e);
        }

        // 1) verify that r and s are different from zero and are within[1, n - 1].
        if (r.compareTo(BigInteger.ZERO) <= 0) return false;
        if (s.compareTo(BigInteger.ZERO) <= 0) return false;
        if (r.compareTo(order) >= 0) return false;
        if (s.compareTo(order) >= 0) return false;

        // 2) Calculate e = HASH(m), where HASH is this signature's digest
        //    algorithm and m is the signed message.
        byte[] input = digest.digest();

        // 3) Let z be the leftmost bits of e, at most the field size of the curve.
        if (input.length << 3 > fieldSize) {
            byte[] shortened = new byte[(fieldSize) >> 3];
            System.arraycopy(input, 0, shortened, 0, shortened.length);
            input = shortened;
        }

        // 4) Calculate u_1 = (z * s-1) mod n and u_2 = (r * s-1) mod n.
        BigInteger u1 = new BigInteger(1, input).multiply(modInverse(s, order)).mod(order);
        BigInteger u2 = r.multiply(modInverse(s, order)).mod(order);

        // 5) Let (x_1, y_1) = u_1 * G + u_2 * Q
        ECPoint x1y1 = ECUtils.addPoints(ECUtils.scalarMultiply(u1, generator, curve), ECUtils.scalarMultiply(u2, publicPoint, curve), curve);

        return x1y1.getAffineX().mod(order).compareTo(r) == 0;
    }

    // modular inverse of A modulo M by the extended Euclidean algorithm
    private BigInteger modInverse(BigInteger A, BigInteger M) {
        BigInteger temp = M;
        BigInteger mi, quotient;
        BigInteger tMi = BigInteger.ZERO;
        BigInteger tMi0 = BigInteger.ONE;

        do {
            quotient = temp.divide(A);
            mi = A;
            A = temp.subtract(quotient.multiply(mi));
            temp = mi;
            mi = tMi0;
            tMi0 = tMi.subtract(quotient.multiply(mi));
            tMi = mi;
        } while (A.compareTo(BigInteger.ZERO) > 0);
        return tMi.mod(M);
    }

    private final static String[] strings = (new String[6]);

    static {
        String[] encoded = {"", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] buf = encoded[index].toCharArray();
            for (int i = 0; i < buf.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 34;
                        break;
                }
                buf[i] = (char) (buf[i] ^ key);
            }
            strings[index] = new String(buf).intern();
        }
    }

}
