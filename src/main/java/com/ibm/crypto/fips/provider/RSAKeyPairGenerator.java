/*
 * Generates RSA key pairs with public exponent F4 (65537) and tests each new pair before returning
 * it. The initialize methods set the modulus length, which must be a multiple of 8 and pass
 * RSAKeyFactory.checkKeyLengths, and the random source. generateKeyPair then calls generateKeys,
 * which builds the primes and CRT values, and verifyKeyPair, which signs and verifies a fixed
 * message with SHA1withRSA. A failed check is also stored in SelfTest.failure. Calling initialize
 * is optional: the modulus length stays 2048 and generateKeys obtains its own SecureRandom on
 * first use.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Key pair generator service that reports itself as approved and accepts only a modulus length,
 * never a parameter spec.
 */
public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi implements
        AlgorithmStatus {

    /**
     * Left null until an initialize call; generateKeys then falls back to F4, so the exponent in
     * use is F4 either way.
     */
    private BigInteger publicExponent;

    /**
     * Modulus bit length of generated keys; always a multiple of 8 after initialize, and divided
     * evenly between the two primes.
     */
    private int modulusLength = 2048;

    /**
     * Source for prime generation; may be set to a caller's generator, possibly null, by
     * initialize(int, SecureRandom).
     */
    java.security.SecureRandom random = null;

    /**
     * Every parameter spec, including RSAKeyGenParameterSpec, is rejected, so the exponent cannot
     * be chosen by the caller.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(stringTable[2]);
    }

    @Override
    public void initialize(int modulusLength, java.security.SecureRandom random) {
        // Example: 1020 fails this test even though checkKeyLengthAligned in RSAKeyFactory would
        // round it to 1024.
        if (modulusLength % 8 != 0)
            throw new InvalidParameterException(stringTable[0]);
        try {
            // The 65536 maximum is reduced to MAX_MODLEN inside checkKeyLengths, so the accepted
            // range is 512 to 16384 bits in steps of 8.
            RSAKeyFactory.checkKeyLengths(modulusLength,
                    RSAKeyGenParameterSpec.F4, RSAKeyFactory.MIN_MODLEN,
                    65536);
        } catch (InvalidKeyException e) {
            throw new InvalidParameterException(e.getMessage());
        }
        this.modulusLength = modulusLength;
        this.random = random;
        this.publicExponent = RSAKeyGenParameterSpec.F4;
    }

    /**
     * Same checks as the two-argument form, but on a length failure it reports fixed table text
     * instead of the checker's message. It also fixes the random source to the table-named
     * SecureRandom algorithm and provider, mapping lookup failure to FIPSRuntimeException.
     */
    public void initialize(int modulusLength) {
        if (modulusLength % 8 != 0)
            throw new InvalidParameterException(stringTable[0]);
        this.publicExponent = RSAKeyGenParameterSpec.F4;
        try {
            RSAKeyFactory.checkKeyLengths(modulusLength,
                    publicExponent, RSAKeyFactory.MIN_MODLEN,
                    65536);

        } catch (InvalidKeyException e) {
            throw new InvalidParameterException(
                    stringTable[5]);
        }
        this.modulusLength = modulusLength;
        try {
            this.random = java.security.SecureRandom.getInstance(stringTable[4], stringTable[6]);
        } catch (NoSuchProviderException e) {
            throw new FIPSRuntimeException(stringTable[3]);
        } catch (NoSuchAlgorithmException e) {
            throw new FIPSRuntimeException(stringTable[3]);
        }
    }

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    /**
     * Returns a pair only after the sign/verify consistency check succeeds; the self-test gate is
     * checked here and again in generateKeys.
     */
    @Override
    public KeyPair generateKeyPair() {
        if (SelfTest.isFipsRunnable()) {

            KeyPair pair = generateKeys();
            if (!verifyKeyPair(pair)) {
                // Recording the failure in the shared SelfTest state, not just throwing, leaves
                // the failure visible beyond this call.
                SelfTest.failure = new FIPSRuntimeException(stringTable[1]);
                throw new FIPSRuntimeException(stringTable[1]);
            }
            return pair;
        } else {
            throw new FIPSRuntimeException();

        }
    }

    /**
     * Draws two probable primes of half the modulus length each and retries until their product
     * has exactly modulusLength bits and e is coprime to (p-1)(q-1). It then derives d, the CRT
     * exponents and the coefficient and wraps them in this provider's key classes.
     */
    protected KeyPair generateKeys() {
        if (!SelfTest.isFipsRunnable())
            throw new FIPSRuntimeException();

        // A null random, whether never initialized or passed as null, is replaced by the
        // table-named SecureRandom and kept for later calls.
        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(stringTable[4], stringTable[6]);
            } catch (NoSuchProviderException e) {
                throw new FIPSRuntimeException(stringTable[3]);
            } catch (NoSuchAlgorithmException e) {
                throw new FIPSRuntimeException(stringTable[3]);
            }
        }
        BigInteger e;
        if (this.publicExponent != null)
            e = this.publicExponent;
        else
            e = RSAKeyGenParameterSpec.F4;
        BigInteger n, p, q, pm1, qm1, phi, d, dp, dq, qinv;
        do {
            // Certainty 10 means each value is prime with probability above 1 - 2^-10.
            p = new BigInteger(modulusLength / 2, 10, random);
            q = new BigInteger(modulusLength / 2, 10, random);
            n = p.multiply(q);
            // Two 1024-bit factors give a 2047- or 2048-bit product; for modulusLength 2048 the
            // 2047-bit case is discarded and both primes are redrawn.
            if (n.bitLength() != this.modulusLength)
                continue;
            pm1 = p.subtract(BigInteger.ONE);
            qm1 = q.subtract(BigInteger.ONE);
            phi = pm1.multiply(qm1);
            // gcd 1 guarantees that e has an inverse modulo phi, so modInverse below cannot throw.
            if (e.gcd(phi).equals(BigInteger.ONE))
                break;
        } while (true);
        // d satisfies e*d ≡ 1 (mod phi); dp and dq reduce d for the CRT computation with p and q.
        d = e.modInverse(phi);
        dp = d.mod(pm1);
        dq = d.mod(qm1);
        // qinv satisfies q*qinv ≡ 1 (mod p), the CRT coefficient order used by RSAPrivateCrtKey.
        qinv = q.modInverse(p);
        try {
            // A key constructor rejecting these values becomes an unchecked ProviderException,
            // since generateKeyPair declares no checked exceptions.
            RSAPublicKey publicKey = new RSAPublicKey(n, e);
            RSAPrivateCrtKey privateKey = new RSAPrivateCrtKey(n, e, d, p,
                    q, dp, dq, qinv);
            return new KeyPair(publicKey, privateKey);
        } catch (InvalidKeyException e1) {
            throw new ProviderException(e1.getMessage());
        }
    }

    /**
     * Pairwise consistency test: signs the table message with the private key and verifies it with
     * the public key. It returns true only if verification succeeds; otherwise, after a false
     * result or an exception during signing or verifying, it zeroizes both keys and returns false.
     */
    private boolean verifyKeyPair(KeyPair pair) {
        // Uses the platform default charset, but signing and verifying use the same bytes, so the
        // outcome does not depend on it.
        byte[] message = stringTable[7].getBytes();
        PublicKey publicKey;
        try {
            publicKey = pair.getPublic();
        } catch (Exception e) {
            return false;
        }
        PrivateKey privateKey;
        try {
            privateKey = pair.getPrivate();
        } catch (Exception e) {
            return false;
        }
        try {
            // One signer object is used for both steps; initVerify resets it after sign, so the
            // second update starts fresh.
            SHA1withRSA signer = new SHA1withRSA();
            signer.initSign(privateKey);
            signer.update(message, 0, message.length);
            byte[] sigEnc = signer.sign();
            signer.initVerify(publicKey);
            signer.update(message, 0, message.length);
            if (signer.verify(sigEnc))
                return true;
        } catch (Exception e) {
            ((RSAPublicKey) publicKey).zeroize();
            ((RSAPrivateCrtKey) privateKey).zeroize();
            return false;
        }
        ((RSAPublicKey) publicKey).zeroize();
        ((RSAPrivateCrtKey) privateKey).zeroize();
        // Reached when verify returns false; both keys are zeroized, so the rejected pair cannot
        // be used.
        return false;
    }

    /**
     * Eight message and SecureRandom lookup entries, indexed directly above and filled once at
     * class load.
     */
    private static final String[] stringTable;

    // Decodes the string table (XOR with a five-byte rotating key).
    static {
        // The slot count must match the state chain: state -1 fills slot 0, states 0 to 5 fill
        // slots 1 to 6, and state 6 fills slot 7 and exits.
        String[] table = new String[8];
        String[] strings = table;
        int curString = 0;
        String curStorage = "";
        int state = -1;
        decode: while (true) {
            int curState = state;
            char[] storageRaw = curStorage.toCharArray();
            int length = storageRaw.length;
            int index = 0;
            int storageSize = length;
            char[] buffer = storageRaw;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int position = index;
                    while (true) {
                        char rawCh = work[position];
                        int key;
                        switch (index % 5) {
                            case 0:
                                key = 44;
                                break;
                            case 1:
                                key = 107;
                                break;
                            case 2:
                                key = 84;
                                break;
                            case 3:
                                key = 67;
                                break;
                            default:
                                key = 56;
                                break;
                        }
                        work[position] = (char) (rawCh ^ key);
                        index++;
                        if (storageSize != 0) {
                            break;
                        }
                        work = buffer;
                        position = storageSize;
                    }
                    phase = 1;
                    continue;
                }
                if (storageSize <= index) {
                    String s = new String(buffer).intern();
                    switch (curState) {
                        case 0:
                            strings[curString] = s;
                            strings = table;
                            curString = 2;
                            curStorage = "";
                            state = 1;
                            continue decode;
                        case 1:
                            strings[curString] = s;
                            strings = table;
                            curString = 3;
                            curStorage = "";
                            state = 2;
                            continue decode;
                        case 2:
                            strings[curString] = s;
                            strings = table;
                            curString = 4;
                            curStorage = "";
                            state = 3;
                            continue decode;
                        case 3:
                            strings[curString] = s;
                            strings = table;
                            curString = 5;
                            curStorage = "";
                            state = 4;
                            continue decode;
                        case 4:
                            strings[curString] = s;
                            strings = table;
                            curString = 6;
                            curStorage = "";
                            state = 5;
                            continue decode;
                        case 5:
                            strings[curString] = s;
                            strings = table;
                            curString = 7;
                            curStorage = "";
                            state = 6;
                            continue decode;
                        case 6:
                            strings[curString] = s;
                            break decode;
                        // Reached only for the initial state -1, which fills slot 0 and starts the
                        // chain at state 0.
                        default:
                            strings[curString] = s;
                            strings = table;
                            curString = 1;
                            curStorage = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
        stringTable = table;
    }
}
