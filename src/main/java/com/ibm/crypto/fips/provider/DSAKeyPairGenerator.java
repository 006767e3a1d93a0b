/*
 * Generates DSA key pairs. Domain parameters come from a DSAParameterSpec passed to initialize;
 * when none is set, they come from fixed tables in DSAParameterGenerator for 512, 768, 1024 and
 * 2048 bits, or from a freshly generated set for other accepted sizes. generateKeyPair checks the
 * self-test gate, builds the pair in createKeyPair, then signs and verifies a test message with
 * SHA1withDSA. If that check fails, a FIPSRuntimeException is stored in SelfTest.failure before it
 * is thrown. The params, random and keySize fields carry state from initialize into every later
 * generateKeyPair call.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi implements AlgorithmStatus {

    /**
     * Null until set by initialize(spec) or filled by initDefaultParams; once filled it is reused,
     * so later pairs share the same domain parameters until initialize(int, ...) clears it.
     */
    private DSAParameterSpec params;
    /**
     * May stay null after initialize; createKeyPair then fetches a SecureRandom using strings[6]
     * and the provider named by strings[5].
     */
    private java.security.SecureRandom random;

    /**
     * Read only when params is null; 2048 applies if initialize(int, ...) was never called.
     */
    private int keySize = 2048;

    private final static BigInteger TWO = BigInteger.valueOf(2);

    public DSAKeyPairGenerator() {
    }

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // A null spec is allowed and clears params, so the next pair falls back to the
        // keySize-based defaults.
        if (params != null && !(params instanceof DSAParameterSpec))
            throw new InvalidAlgorithmParameterException();
        this.params = (DSAParameterSpec) params;
        this.random = random;
    }

    @Override
    public void initialize(int keyLen, java.security.SecureRandom random) {
        // Accepts multiples of 64 from 512 to 2048. For example, 1000 fails because 1000 % 64 =
        // 40, while 576 passes and later takes the generated-parameter path.
        if (keyLen < 512 || keyLen > 2048 || keyLen % 64 != 0) {
            throw new InvalidParameterException(strings[2]);
        } else {
            keySize = keyLen;
            this.random = random;
            // Clearing params drops any spec given earlier; defaults for the new size are chosen
            // on the next pair.
            params = null;
        }
    }

    /**
     * Draws 40 random bytes (320 bits), reads them as a non-negative integer and reduces it modulo
     * q, so the result lies in 0 to q - 1. params and random must already be set, which
     * createKeyPair ensures.
     */
    private BigInteger generatePrivateValue() {
        byte[] bytes = new byte[40];
        random.nextBytes(bytes);

        BigInteger x = new BigInteger(1, bytes);
        x = x.mod(params.getQ());
        return x;
    }

    private BigInteger computePublicValue(BigInteger x) {
        // y = g^x mod p, the public value matching x under the same domain parameters.
        return params.getG().modPow(x, params.getP());
    }

    @Override
    public KeyPair generateKeyPair() {
        if (!SelfTest.isFipsRunnable())
            throw new FIPSRuntimeException();

        KeyPair keyPair = createKeyPair();

        // A pair is returned only after the sign-and-verify test passes.
        if (verifyKeyPair(keyPair))
            return keyPair;
        else {
            // The failure is recorded in shared SelfTest state as well as thrown to the caller.
            SelfTest.failure = new FIPSRuntimeException(strings[0]);
            throw new FIPSRuntimeException(strings[0]);
        }
    }

    protected KeyPair createKeyPair() {

        if (params == null) {
            // Defaults are resolved before random, so the generated-parameter path receives the
            // random from initialize, which may still be null at that point.
            initDefaultParams();
        }

        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[6], strings[5]);
            } catch (Exception e) {
                throw new FIPSRuntimeException(strings[7] + e.getMessage());
            }
        }

        BigInteger x = generatePrivateValue();
        DSAPrivateKey privateKey;

        // Constructor failures, checked or not, become ProviderException, because generateKeyPair
        // declares no checked exceptions.
        try {
            privateKey = new DSAPrivateKey(x, params.getP(), params.getQ(),
                    params.getG());
        } catch (Exception runtimeException) {
            throw new ProviderException(runtimeException);
        }

        BigInteger y = computePublicValue(x);
        DSAPublicKey publicKey;

        try {
            publicKey = new DSAPublicKey(y, params.getP(), params.getQ(),
                    params.getG());
        } catch (Exception runtimeException) {
            throw new ProviderException(runtimeException);
        }

        return (new KeyPair(publicKey, privateKey));
    }

    private void initDefaultParams() {
        // Sizes with a table entry reuse those constants; any other accepted size, such as 1536,
        // falls to the default branch and generates new parameters.
        switch (keySize) {
        case 512:
            params = new DSAParameterSpec(DSAParameterGenerator.p512,
                    DSAParameterGenerator.q512,
                    DSAParameterGenerator.g512);
            return;
        case 768:
            params = new DSAParameterSpec(DSAParameterGenerator.p768,
                    DSAParameterGenerator.q768,
                    DSAParameterGenerator.g768);
            return;
        case 1024:
            params = new DSAParameterSpec(DSAParameterGenerator.p1024,
                    DSAParameterGenerator.q1024,
                    DSAParameterGenerator.g1024);
            return;
        case 2048:
            params = new DSAParameterSpec(DSAParameterGenerator.p2048,
                    DSAParameterGenerator.q2048,
                    DSAParameterGenerator.g2048);
            return;
        default:
            AlgorithmParameterGenerator engine = null;
            try {
                // The provider named by strings[5] must be installed; otherwise
                // FIPSRuntimeException is thrown before getInstance is tried.
                if (Security.getProvider(strings[5]) == null) {
                    throw new FIPSRuntimeException(strings[4]);
                }
                engine = AlgorithmParameterGenerator.getInstance(strings[3],
                        strings[5]);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(e.getMessage());
            }

            engine.init(keySize, random);
            AlgorithmParameters dsaParams = engine.generateParameters();
            try {
                // The generated parameters are converted to a DSAParameterSpec, and an
                // InvalidParameterSpecException here is turned into an Error.
                params = dsaParams.getParameterSpec(DSAParameterSpec.class);
            } catch (InvalidParameterSpecException shouldNotHappen) {
                throw new Error();
            }
        }
    }

    /**
     * Pairwise consistency check: signs the bytes of strings[1] with the private key, then
     * verifies them with the public key on the same SHA1withDSA object. It returns false instead
     * of throwing on every failure.
     */
    private boolean verifyKeyPair(KeyPair keypair) {
        byte[] ba = strings[1].getBytes();
        byte[] sig = null;
        PublicKey pub = null;
        PrivateKey priv = null;
        SHA1withDSA testSignature;

        try {
            pub = keypair.getPublic();
        } catch (Exception e) {
            return false;
        }

        try {
            priv = keypair.getPrivate();
        } catch (Exception e) {
            return false;
        }

        try {
            testSignature = new SHA1withDSA();
            testSignature.initSignKey(priv);
            testSignature.updateBytes(ba, 0, ba.length);
            sig = testSignature.sign();
            testSignature.initVerifyKey(pub);
            testSignature.updateBytes(ba, 0, ba.length);

            // When verification fails or any step throws, zeroize() is called on both keys before
            // false is returned.
            if (testSignature.verifySignature(sig))
                return true;
            else {
                ((DSAPublicKey) pub).zeroize();
                ((DSAPrivateKey) priv).zeroize();
                return false;
            }
        } catch (Exception e1) {
            ((DSAPublicKey) pub).zeroize();
            ((DSAPrivateKey) priv).zeroize();
            return false;
        }
    }

    /**
     * Same table scheme as in the key factory, but decode uses its own mask values.
     */
    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int ix = 0; ix < encoded.length; ix++) {
            strings[ix] = decode(encoded[ix]);
        }
    }

    // Each character is XOR-masked with a five-step repeating key.
    private static String decode(String encoded) {
        // The mask follows index modulo 5: for example, index 3 and index 8 both give 35.
        char[] chars = encoded.toCharArray();
        for (int ix = 0; ix < chars.length; ix++) {
            int mask;
            switch (ix % 5) {
            case 0:
                mask = 76;
                break;
            case 1:
                mask = 32;
                break;
            case 2:
                mask = 40;
                break;
            case 3:
                mask = 35;
                break;
            default:
                mask = 61;
                break;
            }
            chars[ix] = (char) (chars[ix] ^ mask);
        }
        return new String(chars).intern();
    }
}
