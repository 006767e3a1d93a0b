/*
 * Performs elliptic-curve Diffie-Hellman over prime or binary fields. initAgreement stores the
 * private scalar and the curve, generator, order and cofactor, taken from the private key and, if
 * given, checked against a parameter spec. doPhase accepts a peer public key only when its domain
 * matches and its point satisfies the curve equation, then marks a secret as ready. generateSecret
 * multiplies the private scalar by the peer point and returns the x coordinate as a fixed-width
 * big-endian array sized to the field. The key-returning and buffer-filling variants build on it.
 * The required order is init, doPhase, then one generate call per doPhase, and every engine hook
 * is gated by SelfTest.isFipsRunnable().
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is for the implementation of the EC Diffie-Hellman Key
 * Agreement Protocol.
 */
public class ECDHKeyAgreement extends KeyAgreementSpi implements AlgorithmStatus {

    /**
     * Private scalar from ECPrivateKey.getS(), stored by initAgreement.
     */
    private BigInteger privateS;
    /**
     * Peer point accepted by the most recent doPhase.
     */
    private ECPoint publicPoint;

    /**
     * Set by doPhase and cleared by initAgreement and generateSecret, so each accepted peer key
     * allows exactly one secret.
     */
    private boolean secretReady = false;

    private ECParameterSpec params;

    /**
     * Domain parameters stored by a successful initAgreement. A null curve, generator or order
     * makes doPhase throw IllegalStateException.
     */
    private java.security.spec.EllipticCurve curve = null;
    private java.security.spec.ECPoint generator = null;
    private java.math.BigInteger order = null;
    private int cofactor = 1;

    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        // Same scheme as in the RSA class, over 18 slots: the first pass (state -1) writes slot 0,
        // state k writes slot k + 1, and state 16 writes slot 17 and publishes the array.
        String[] decoded = new String[18];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int state = -1;
        decode: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] work = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] cursor = work;
                    int at = pos;
                    while (true) {
                        char ch = cursor[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 57;
                                break;
                            case 1:
                                key = 118;
                                break;
                            case 2:
                                key = 124;
                                break;
                            case 3:
                                key = 94;
                                break;
                            default:
                                key = 92;
                                break;
                        }
                        cursor[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        cursor = work;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(work).intern();
                    switch (currentState) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        case 7:
                            target[slot] = value;
                            target = decoded;
                            slot = 9;
                            encoded = "";
                            state = 8;
                            continue decode;
                        case 8:
                            target[slot] = value;
                            target = decoded;
                            slot = 10;
                            encoded = "";
                            state = 9;
                            continue decode;
                        case 9:
                            target[slot] = value;
                            target = decoded;
                            slot = 11;
                            encoded = "";
                            state = 10;
                            continue decode;
                        case 10:
                            target[slot] = value;
                            target = decoded;
                            slot = 12;
                            encoded = "";
                            state = 11;
                            continue decode;
                        case 11:
                            target[slot] = value;
                            target = decoded;
                            slot = 13;
                            encoded = "";
                            state = 12;
                            continue decode;
                        case 12:
                            target[slot] = value;
                            target = decoded;
                            slot = 14;
                            encoded = "";
                            state = 13;
                            continue decode;
                        case 13:
                            target[slot] = value;
                            target = decoded;
                            slot = 15;
                            encoded = "";
                            state = 14;
                            continue decode;
                        case 14:
                            target[slot] = value;
                            target = decoded;
                            slot = 16;
                            encoded = "";
                            state = 15;
                            continue decode;
                        case 15:
                            target[slot] = value;
                            target = decoded;
                            slot = 17;
                            encoded = "";
                            state = 16;
                            continue decode;
                        case 16:
                            target[slot] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    public ECDHKeyAgreement() {
        // The provider must be initialised and must have verified this class; otherwise
        // construction fails with SecurityException.
        IBMJCEFIPS.ensureInitialized();
        if (!IBMJCEFIPS.isClassVerified(getClass())) {
            throw new SecurityException(strings[14]);
        }
    }

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        if (SelfTest.isFipsRunnable()) {
            return doPhase(key, lastPhase);
        }
        throw new FIPSRuntimeException();
    }

    /**
     * Checks, in order: the key type, that init has run, domain equality, and that the point is on
     * the curve. Only then are publicPoint and secretReady set, so a rejected key leaves the
     * previous peer point in place.
     */
    protected Key doPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        final java.security.interfaces.ECPublicKey pubKey;
        EllipticCurve tempCurve = null;
        ECPoint tempGenerator = null;
        java.math.BigInteger tempOrder = null;
        int tempCofactor = 1;
        if (!(key instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException(strings[16]);
        }
        pubKey = (java.security.interfaces.ECPublicKey) key;
        if (this.curve == null || this.generator == null || this.order == null) {
            throw new IllegalStateException(strings[17]);
        }
        tempCurve = pubKey.getParams().getCurve();
        tempGenerator = pubKey.getParams().getGenerator();
        tempOrder = pubKey.getParams().getOrder();
        tempCofactor = pubKey.getParams().getCofactor();
        // A null peer component skips its comparison. The cofactor is an int, so it is always
        // compared.
        if ((tempCurve != null) && (!this.curve.equals(tempCurve))) {
            throw new InvalidKeyException(strings[10]);
        }
        if ((tempGenerator != null) && (!this.generator.equals(tempGenerator))) {
            throw new InvalidKeyException(strings[10]);
        }
        if ((tempOrder != null) && (!this.order.equals(tempOrder))) {
            throw new InvalidKeyException(strings[10]);
        }
        if (this.cofactor != tempCofactor) {
            throw new InvalidKeyException(strings[10]);
        }
        ECPoint peerPoint = pubKey.getW();
        if (!isOnCurve(peerPoint, this.curve)) {
            throw new InvalidKeyException("Public point is not on the curve");
        }
        this.publicPoint = peerPoint;

        this.secretReady = true;
        // For an intermediate phase, the secret is computed at once, which consumes secretReady.
        // It is read as an unsigned integer and multiplied by the generator, and the resulting
        // point is returned as a public key on the same domain.
        if (!lastPhase) {
            final byte[] secret = engineGenerateSecret();
            try {
                return new ECPublicKey(ECUtils
                        .scalarMultiply(new BigInteger(1, secret), this.generator, this.curve), new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
            }

            catch (InvalidParameterSpecException isp) {
                throw new InvalidKeyException(strings[15]);
            }
        }
        return null;
    }

    /**
     * Rejects null, the point at infinity, missing or negative coordinates, and fields that are
     * neither prime nor binary.
     */
    private static boolean isOnCurve(ECPoint point, EllipticCurve ec) {
        if (point == null || ECPoint.POINT_INFINITY.equals(point)) {
            return false;
        }
        BigInteger x = point.getAffineX();
        BigInteger y = point.getAffineY();
        if (x == null || y == null || x.signum() < 0 || y.signum() < 0) {
            return false;
        }
        ECField field = ec.getField();
        if (field instanceof ECFieldFp) {
            // Coordinates must be below p. The curve test is y^2 = x^3 + ax + b mod p, with the
            // right side computed as ((x*x + a)*x + b). Example: for p = 17, a = 2, b = 2 and the
            // point (5, 1), the left side is 1 and the right side is (27*5 + 2) mod 17 = 137 mod
            // 17 = 1, so the point is accepted.
            BigInteger p = ((ECFieldFp) field).getP();
            if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
                return false;
            }
            BigInteger lhs = y.multiply(y).mod(p);
            BigInteger rhs = x.multiply(x).add(ec.getA()).multiply(x).add(ec.getB()).mod(p);
            return lhs.equals(rhs);
        }
        if (field instanceof ECFieldF2m) {
            // The binary-field equation is y^2 + xy = x^3 + ax^2 + b, where field addition is XOR.
            // The right side is computed as x^2 * (x + a) + b, and both coordinates must fit in m
            // bits.
            int m = field.getFieldSize();
            BigInteger rp = ((ECFieldF2m) field).getReductionPolynomial();
            if (x.bitLength() > m || y.bitLength() > m) {
                return false;
            }
            BigInteger x2 = f2mMultiply(x, x, rp, m);
            BigInteger lhs = f2mMultiply(y, y, rp, m).xor(f2mMultiply(x, y, rp, m));
            BigInteger rhs = f2mMultiply(x2, x.xor(ec.getA()), rp, m).xor(ec.getB());
            return lhs.equals(rhs);
        }
        return false;
    }

    /**
     * Shift-and-add polynomial multiplication over GF(2). Bits of b are scanned from the top; r is
     * doubled each step, reduced by XOR with rp when bit m appears, and then a is XORed in for
     * each set bit. Example: m = 3, rp = 1011, a = 110, b = 010. Bit 1 gives r = 110; bit 0 shifts
     * to 1100, which reduces to 0111.
     */
    private static BigInteger f2mMultiply(BigInteger a, BigInteger b, BigInteger rp, int m) {
        BigInteger r = BigInteger.ZERO;
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (r.testBit(m)) {
                r = r.xor(rp);
            }
            if (b.testBit(i)) {
                r = r.xor(a);
            }
        }
        return r;
    }

    @Override
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        if (SelfTest.isFipsRunnable()) {
            return generateSecret();
        }
        throw new FIPSRuntimeException();
    }

    /**
     * secretReady is cleared before the multiplication, so a failure there still needs a new
     * doPhase.
     */
    protected byte[] generateSecret() throws IllegalStateException {
        if (!this.secretReady) {
            throw new IllegalStateException(strings[1]);
        }
        this.secretReady = false;

        ECPoint sharedPoint = ECUtils
                .scalarMultiply(this.privateS, this.publicPoint, this.curve);
        BigInteger sharedX = sharedPoint.getAffineX();
        byte[] secret = sharedX.toByteArray();
        // if modulus size is a factor of 8 then we may get an extra leading byte
        // of 0 that we want to strip off
        if (sharedX.bitLength() % 8 == 0) {
            byte[] secretNoLeadingZero = new byte[secret.length - 1];
            System.arraycopy(secret, 1, secretNoLeadingZero, 0, secretNoLeadingZero.length);
            secret = secretNoLeadingZero;
        }
        // Target width is ceil(fieldSize / 8). For a 256-bit field that is 32 bytes: an x of
        // bitLength 256 gives 33 bytes stripped to 32, and an x of bitLength 240 gives 31 bytes
        // stripped to 30, then left-padded with two zero bytes.
        int primeByteSize = new Double(Math
                .ceil(this.curve.getField().getFieldSize() / 8.0F)).intValue();
        if (secret.length < primeByteSize) {
            byte[] secretWithProperPrecision = new byte[primeByteSize];

            for (int base = 0; base < primeByteSize - secret.length; base++) {
                secretWithProperPrecision[base] = 0;
            }
            System.arraycopy(secret, 0, secretWithProperPrecision, primeByteSize - secret.length, secret.length);

            if (new BigInteger(secret)
                    .compareTo(new BigInteger(secretWithProperPrecision)) == 0) {
                return secretWithProperPrecision;
            }

            return secretWithProperPrecision;
        }
        return secret;
    }

    @Override
    protected javax.crypto.SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            return generateSecretKey(algorithm);
        }
        throw new FIPSRuntimeException();
    }

    /**
     * The secret is generated before the algorithm name is matched, so an unsupported name still
     * consumes it. The names in strings[7], [4] and [6] match ignoring case, but strings[3] must
     * match exactly.
     */
    protected SecretKey generateSecretKey(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(strings[8]);
        }
        byte[] secret = engineGenerateSecret();

        if (algorithm.equalsIgnoreCase(strings[7]) || algorithm.equalsIgnoreCase(strings[4]))
            return new DESedeKey(secret);
        if (algorithm.equalsIgnoreCase(strings[6])) {
            int keyLen = secret.length;
            SecretKeySpec key = null;

            // AESKeySizeTable.AES_KEYSIZES is scanned from its last entry down, and the first size
            // not larger than the secret decides how many leading bytes form the key. If the table
            // held 16, 24 and 32, a 32-byte secret would yield 32 bytes and a 20-byte secret would
            // yield 16.
            for (int i = AESKeySizeTable.AES_KEYSIZES.length - 1; key == null && i >= 0; i--) {
                if (keyLen >= AESKeySizeTable.AES_KEYSIZES[i])
                {
                    int validKeyLen = AESKeySizeTable.AES_KEYSIZES[i];
                    key = new SecretKeySpec(secret, 0, validKeyLen, strings[6]);
                }
            }

            if (key == null) {
                throw new InvalidKeyException(strings[2]);
            }
            return key;
        }
        if (algorithm.equals(strings[3])) {
            return new SecretKeySpec(secret, strings[3]);
        }
        throw new NoSuchAlgorithmException(strings[5] + algorithm);
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
        if (SelfTest.isFipsRunnable()) {
            return generateSecretInto(sharedSecret, offset);
        }
        throw new FIPSRuntimeException();
    }

    /**
     * The room check runs before the secret is generated, so a ShortBufferException leaves the
     * secret available for a retry. The required space is (fieldSize + 7) / 8 bytes from offset;
     * for a 521-bit field, that is 66. Returns the number of bytes written.
     */
    protected int generateSecretInto(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
        if (!this.secretReady) {
            throw new IllegalStateException(strings[1]);
        }
        if (sharedSecret == null || sharedSecret.length - offset < (this.curve.getField().getFieldSize() + 7) / 8) {
            throw new ShortBufferException(strings[0]);
        }
        byte[] gs = engineGenerateSecret();
        System.arraycopy(gs, 0, sharedSecret, offset, gs.length);
        return gs.length;
    }

    /**
     * With null params, initAgreement never reaches either of its
     * InvalidAlgorithmParameterException throws, so this catch sees nothing in practice.
     */
    @Override
    protected void engineInit(Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            engineInit(key, null, random);
        }
        catch (InvalidAlgorithmParameterException iape) {}
    }

    @Override
    protected void engineInit(Key key, java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (SelfTest.isFipsRunnable()) {
            initAgreement(key, params, random);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * All state is reset first, so a failed init leaves the object rejecting doPhase. Accepted
     * params are null, an ECParameterSpec, or an ECGenParameterSpec resolved by name through
     * ECNamedCurve, where an unknown name fails. Any other params type, or a key that is not an
     * ECPrivateKey, is rejected.
     */
    protected void initAgreement(Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // clean up left over state
        this.secretReady = false;
        this.curve = null;
        this.generator = null;
        this.order = null;
        this.cofactor = 1;
        if ((params == null) || ((params instanceof ECParameterSpec)) || ((params instanceof ECGenParameterSpec))) {
            ECParameterSpec paramSet = null;
            if (params instanceof ECGenParameterSpec) {
                paramSet = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec) params).getName());

                if (paramSet == null) {
                    throw new InvalidAlgorithmParameterException(strings[13]);
                }
                params = paramSet;
            }
            if (key instanceof java.security.interfaces.ECPrivateKey) {
                java.security.interfaces.ECPrivateKey ecKey = (java.security.interfaces.ECPrivateKey) key;
                if (params != null) {
                    this.curve = ((ECParameterSpec) params).getCurve();
                    this.generator = ((ECParameterSpec) params).getGenerator();
                    this.order = ((ECParameterSpec) params).getOrder();
                    this.cofactor = ((ECParameterSpec) params).getCofactor();
                }
                java.security.spec.EllipticCurve tempCurve = ecKey.getParams().getCurve();
                java.security.spec.ECPoint tempGenerator = ecKey.getParams().getGenerator();
                java.math.BigInteger tempOrder = ecKey.getParams().getOrder();
                int tempCofactor = ecKey.getParams().getCofactor();
                // Each component is compared only when both the spec and the key supply it. The
                // cofactor is compared only when a spec was given.
                if ((this.curve != null) && (tempCurve != null) && (!this.curve.equals(tempCurve)))
                    throw new InvalidKeyException(strings[10]);
                if ((this.generator != null) && (tempGenerator != null) && (!this.generator.equals(tempGenerator)))
                    throw new InvalidKeyException(strings[10]);
                if ((this.order != null) && (tempOrder != null) && (!this.order.equals(tempOrder)))
                    throw new InvalidKeyException(strings[10]);
                if ((params != null) && (this.cofactor != tempCofactor)) {
                    throw new InvalidKeyException(strings[10]);
                }
                // Fails when a required component is missing from both the spec and the key.
                if (((this.curve == null) && (tempCurve == null)) || ((this.generator == null) && (tempGenerator == null)) || ((this.order == null) && (tempOrder == null))) {
                    throw new InvalidKeyException(strings[9]);
                }

                // The key's own domain values are what is kept; where a spec was also given, the
                // checks above already required equal values.
                this.curve = tempCurve;
                this.generator = tempGenerator;
                this.order = tempOrder;
                this.cofactor = tempCofactor;
                this.privateS = ecKey.getS();
            } else {
                throw new InvalidKeyException(strings[11]);
            }
        } else {
            throw new InvalidAlgorithmParameterException(strings[12]);
        }
    }
}
