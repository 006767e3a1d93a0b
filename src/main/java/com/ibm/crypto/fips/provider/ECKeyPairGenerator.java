/*
 * Generates EC key pairs on a built-in curve of 192, 224, 256, 384 or 521 bits. It can also use a
 * curve passed as an ECParameterSpec, whose field size must be one of those five, or a curve named
 * for ECNamedCurve. The initialize overloads set the shared fields keySize, random and params.
 * generateKeyPair reads these fields and fills in a random source and the built-in curve for
 * keySize when either is still null. Each pair is checked by signing and verifying a fixed message
 * before it is returned; a failure is stored in SelfTest.failure and thrown as
 * FIPSRuntimeException.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi implements
        AlgorithmStatus {

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    /**
     * Field size in bits; it is 256 until initialize changes it, and it picks the built-in curve
     * only while params is null.
     */
    private int keySize = 256;
    /**
     * Stays null until initialize sets it or generateKeyPairUnchecked first needs it; once filled,
     * it is kept for later pairs and for the consistency-check signature.
     */
    java.security.SecureRandom random = null;
    /**
     * Null means the built-in curve for keySize is used; initialize(int, ...) clears it so a curve
     * from an earlier spec-based call is not reused.
     */
    ECParameterSpec params;

    @Override
    public void initialize(int keySize, java.security.SecureRandom random) {
        // The two checks raise the same error: the range test rejects sizes such as 128 or 1024,
        // and the membership test then rejects in-range sizes such as 200 or 512.
        if (keySize < 192 || keySize > 521) {
            throw new InvalidParameterException(strings[0]);
        } else {
            if (keySize != 192 && keySize != 224 && keySize != 256
                    && keySize != 384 && keySize != 521) {
                throw new InvalidParameterException(strings[0]);
            } else {
                this.keySize = keySize;
                this.random = random;
                this.params = null;
            }
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (params instanceof ECParameterSpec) {
            // The field size is validated through the int overload, which nulls params, so the
            // spec must be assigned after that call. For example, a spec over a 256-bit prime
            // passes as 256 and then replaces the null params.
            int l = ((ECParameterSpec) params).getCurve().getField().getFieldSize();
            initialize(l, random);
            this.params = (ECParameterSpec) params;
        } else if (params instanceof ECGenParameterSpec) {
            // A name that ECNamedCurve does not resolve gives null and raises strings[5].
            // Otherwise keySize is copied from the curve's field size without the five-size check.
            this.params = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec) params).getName());
            if (this.params != null) {
                this.random = random;
                this.keySize = this.params.getCurve().getField().getFieldSize();
            } else {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
        } else {
            // Any other spec type, including null, lands here.
            throw new InvalidAlgorithmParameterException(strings[4]);
        }
    }

    @Override
    public KeyPair generateKeyPair() {
        if (!SelfTest.isFipsRunnable()) {
            throw new FIPSRuntimeException();
        }
        KeyPair kp = generateKeyPairUnchecked();
        // Pairwise consistency check: a failing pair is never returned, and the failure is
        // recorded in SelfTest.failure before the same exception type is thrown.
        if (!verifyKeyPair(kp)) {
            SelfTest.failure = new FIPSRuntimeException(strings[3]);
            throw new FIPSRuntimeException(strings[3]);
        }
        return kp;
    }

    protected KeyPair generateKeyPairUnchecked() {
        // The algorithm named by strings[2] is tried first; if the platform lacks it, the default
        // SecureRandom constructor is used.
        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[2]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }
        if (params == null) {
            initCurveParams();
        }

        BigInteger d = null;
        int l = params.getCurve().getField().getFieldSize();
        // Rejection sampling: an l-bit non-negative value is drawn and redrawn while it is at
        // least the group order, so the accepted d lies below the order. With a toy l of 3 and
        // order 5, draws of 5, 6 or 7 make compareTo return 0 or 1 and loop again, while 0 to 4
        // stop.
        do {
            d = (new BigInteger(l, random)).abs();
        } while ((d.compareTo(params.getOrder()) != -1));

        try {
            // The public point is d times the generator, and both keys share one params object.
            // Constructor failures here surface as the unchecked ProviderException.
            ECPrivateKey privateKey = new ECPrivateKey(d, params);
            ECPublicKey publicKey = new ECPublicKey(ECUtils.scalarMultiply(d,
                    params.getGenerator(), params.getCurve()), params);
            return new KeyPair(publicKey, privateKey);
        } catch (InvalidKeyException ike) {
            throw new ProviderException(ike.getMessage());
        } catch (InvalidParameterSpecException ipse) {
            throw new ProviderException(ipse.getMessage());
        }
    }

    /**
     * Builds the curve for keySize from ECCurveConstants: field prime, coefficient a reduced
     * modulo that prime, b, generator, order and cofactor 1. A size outside the five cases leaves
     * params null; the named-curve path can set such a size, but only together with a non-null
     * params, so this method is not reached then.
     */
    private void initCurveParams() {
        switch (keySize) {
            case 192:
                params = new ECParameterSpec(
                        new EllipticCurve(new ECFieldFp(ECCurveConstants.P192_PRIME),
                                ECCurveConstants.COEFFICIENT_A.mod(ECCurveConstants.P192_PRIME),
                                ECCurveConstants.P192_B),
                        ECCurveConstants.P192_GENERATOR, ECCurveConstants.P192_ORDER, 1
                );
                break;
            case 224:
                params = new ECParameterSpec(
                        new EllipticCurve(new ECFieldFp(ECCurveConstants.P224_PRIME),
                                ECCurveConstants.COEFFICIENT_A.mod(ECCurveConstants.P224_PRIME),
                                ECCurveConstants.P224_B),
                        ECCurveConstants.P224_GENERATOR, ECCurveConstants.P224_ORDER, 1
                );
                break;
            case 256:
                params = new ECParameterSpec(
                        new EllipticCurve(new ECFieldFp(ECCurveConstants.P256_PRIME),
                                ECCurveConstants.COEFFICIENT_A.mod(ECCurveConstants.P256_PRIME),
                                ECCurveConstants.P256_B),
                        ECCurveConstants.P256_GENERATOR, ECCurveConstants.P256_ORDER, 1
                );
                break;
            case 384:
                params = new ECParameterSpec(
                        new EllipticCurve(new ECFieldFp(ECCurveConstants.P384_PRIME),
                                ECCurveConstants.COEFFICIENT_A.mod(ECCurveConstants.P384_PRIME),
                                ECCurveConstants.P384_B),
                        ECCurveConstants.P384_GENERATOR, ECCurveConstants.P384_ORDER, 1
                );
                break;
            case 521:
                params = new ECParameterSpec(
                        new EllipticCurve(new ECFieldFp(ECCurveConstants.P521_PRIME),
                                ECCurveConstants.COEFFICIENT_A.mod(ECCurveConstants.P521_PRIME),
                                ECCurveConstants.P521_B),
                        ECCurveConstants.P521_GENERATOR, ECCurveConstants.P521_ORDER, 1
                );
                break;
        }
    }

    /**
     * Signs the strings[1] bytes with the private key using SHA1withECDSA and the shared random,
     * then verifies them with the public key on the same instance. If verification returns false
     * or throws, both keys are wiped through zeroize before false is returned. The casts match the
     * key types that generateKeyPairUnchecked builds.
     */
    private boolean verifyKeyPair(KeyPair kp) {
        byte[] message = strings[1].getBytes();
        PublicKey pubkey;
        PrivateKey prikey;
        try {
            pubkey = kp.getPublic();
        } catch (Exception e) {
            return false;
        }
        try {
            prikey = kp.getPrivate();
        } catch (Exception e) {
            return false;
        }
        try {
            SHA1withECDSA dsa = new SHA1withECDSA();
            dsa.loadPrivateKey(prikey);
            dsa.updateBytes(message, 0, message.length);
            byte[] signature = dsa.generateSignature(random);
            dsa.loadPublicKey(pubkey);
            dsa.updateBytes(message, 0, message.length);
            if (dsa.verifySignature(signature)) {
                return true;
            } else {
                ((ECPublicKey) pubkey).zeroize();
                ((ECPrivateKey) prikey).zeroize();
                return false;
            }
        } catch (Exception e) {
            ((ECPublicKey) pubkey).zeroize();
            ((ECPrivateKey) prikey).zeroize();
            return false;
        }
    }

    /**
     * Six messages used above, filled once by the static block below.
     */
    private static final String[] strings = new String[6];

    static {
        strings[0] = unmask("");
        strings[1] = unmask("");
        strings[2] = unmask("");
        strings[3] = unmask("");
        strings[4] = unmask("");
        strings[5] = unmask("");
    }

    // Undoes the XOR mask applied to each string table entry.
    private static String unmask(String masked) {
        // Same position-based XOR with this class's five values; index 4, for example, falls to
        // the default branch and uses 48.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 68;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
