/*
 * Generates random secret keys for HMAC through the KeyGeneratorSpi interface. Each engine method
 * first checks SelfTest.isFipsRunnable and throws FIPSRuntimeException when it returns false;
 * otherwise it hands off to a protected helper that does the work. Two fields hold the state: the
 * key length in bytes and the random source. Initializing with a bit size sets both, initializing
 * with only a random source sets the source, and initializing with a parameter spec always fails.
 * Generation creates a SecureRandom when none is held, fills an array of the current length and
 * wraps it in a SecretKeySpec.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class generates a secret key for use with the HMAC-SHA1 algorithm.
 */
public final
class HmacSHA1KeyGenerator
extends KeyGeneratorSpi
implements AlgorithmStatus {



    /**
     * The random source.
     */
    private java.security.SecureRandom random = null;



    /**
     * Default key size in bytes.
     */
    private int keySize = 64;



    /**
     * Default constructor for this {@link HmacSHA1KeyGenerator}.
     */
    public
    HmacSHA1KeyGenerator () {
        // Called once per instance. Until an engineInit call changes the fields, the generator
        // makes 64-byte keys from a random source it creates itself.
        IBMJCEFIPS.ensureInitialized ();
    }



    @Override
    public boolean
    isFipsApproved() {
        // Returns true no matter which key size or random source has been set.
        return true;
    }



    // =================================================================
    // Implementation methods:
    // =================================================================



    /**
     * Initialize this {@link KeyGeneratorSpi} algorithm.
     */
    @Override
    protected void
    engineInit (java.security.SecureRandom random) {
        // Only the source changes here, and a key size set earlier is kept. Passing null leaves
        // generateRandomKey to create its own source.
        if (SelfTest.isFipsRunnable ()) setRandom (random);
        else throw new FIPSRuntimeException ();
    }



    /**
     * Set the random source.
     */
    protected void
    setRandom (java.security.SecureRandom random) {
        this.random = random;
    }



    /**
     * Initialize this {@link KeyGeneratorSpi} algorithm.
     */
    @Override
    protected void
    engineInit (AlgorithmParameterSpec params,
                java.security.SecureRandom random)
                throws InvalidAlgorithmParameterException {
        if (SelfTest.isFipsRunnable ()) rejectParams (params, random);
        else throw new FIPSRuntimeException ();
    }



    /**
     * Reject the {@link AlgorithmParameterSpec}s.
     */
    protected void
    rejectParams (AlgorithmParameterSpec params,
                  java.security.SecureRandom random)
                  throws InvalidAlgorithmParameterException {
        // Every spec, null included, is rejected with the message at index 0, and the random
        // argument is not used.
        throw new InvalidAlgorithmParameterException (strings[0]);
    }



    /**
     * Initialize this {@link KeyGeneratorSpi} algorithm.
     */
    @Override
    protected void
    engineInit (int keysize,
                java.security.SecureRandom random) {
        if (SelfTest.isFipsRunnable ()) initKeySize (keysize, random);
        else throw new FIPSRuntimeException ();
    }



    /**
     * Initialize this {@link KeyGeneratorSpi} algorithm.
     */
    protected void
    initKeySize (int keysize,
                java.security.SecureRandom random) {
        // Rounds a bit count up to whole bytes: 512 gives 519 / 8 = 64, and 100 gives 107 / 8 =
        // 13.
        this.keySize = ((keysize + 7) / 8);
        // This also replaces the random source, so passing null here drops a source that was set
        // earlier.
        setRandom (random);
    }



    /**
     * Generate a random key.
     */
    @Override
    protected SecretKey
    engineGenerateKey () {
        if (SelfTest.isFipsRunnable ()) return generateRandomKey ();
        throw new FIPSRuntimeException ();
    }



    /**
     * Generate a random key.
     */
    protected SecretKey
    generateRandomKey () {

        // --------------------------------------------------------------
        // Get and initialize the default random source.
        // --------------------------------------------------------------
        if (random == null) {
            try {
                // Runs only while random is null, and the result is kept in the field so later
                // keys reuse it. Index 1 gives the algorithm name and index 3 the provider name.
                random = java.security.SecureRandom.getInstance (
                    strings[1], strings[3]
                );
            } catch (Exception pe) {
                // Any failure from getInstance becomes an unchecked exception whose message is the
                // prefix at index 2 followed by the cause's message. The field stays null, so the
                // next call tries again.
                throw new FIPSRuntimeException (strings[2] + pe.getMessage ());
            }
        }

        // --------------------------------------------------------------
        // Generate the secret key.
        // --------------------------------------------------------------
        byte[] keydata = new byte[keySize];
        // The array length is read from keySize at call time, so a new size affects only keys
        // generated afterwards.
        random.nextBytes (keydata);

        // The key's algorithm name is taken from index 4.
        return new SecretKeySpec (keydata, strings[4]);
    }



    // =================================================================
    // Private static strings:
    // =================================================================



    static {
        // Each character is XORed with a key chosen by its position.
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray ();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0: key = 50; break;
                    case 1: key = 31; break;
                    case 2: key = 42; break;
                    case 3: key = 68; break;
                    default: key = 43; break;
                }
                // Each character is XORed with one of five constants chosen by its position mod 5.
                // For example, position 7 gives 7 % 5 = 2 and uses 42.
                chars[pos] = (char)(chars[pos] ^ key);
                pos++;
            }
            decoded[n] = new String (chars).intern ();
        }
        strings = decoded;
    }



    /**
     * Set once by the static initializer and then only read, by index.
     */
    private static final String[] strings;
}
