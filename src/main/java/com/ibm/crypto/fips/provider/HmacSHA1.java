package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * HMAC implementation using a SHA-1 digest object.
 *
 * @see SHA
 */
public final
class HmacSHA1
extends MacSpi
implements Cloneable, AlgorithmStatus {



    /**
     * Implementation of the SHA-1 digest.
     */
    private SHA sha;



    // =================================================================
    // Data members:
    // =================================================================



    /**
     * The inner function pad.
     */
    private byte[] ipad;



    /**
     * The outer function pad.
     */
    private byte[] opad;



    /**
     * True while the inner pad has not yet been fed to the digest.
     */
    private boolean pending = true;



    // =================================================================
    // Private static fields:
    // =================================================================



    /**
     * Length of the MAC output in bytes.
     */
    private static final int macLength = 20;



    /**
     * Block size in bytes.
     */
    private static final int blockSize = 64;



    // =================================================================
    // Constructors:
    // =================================================================



    static {
        // Each character is XORed with a key chosen by its position.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray ();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0: key = 65; break;
                    case 1: key = 6; break;
                    case 2: key = 48; break;
                    case 3: key = 15; break;
                    default: key = 10; break;
                }
                chars[pos] = (char)(chars[pos] ^ key);
                pos++;
            }
            decoded[n] = new String (chars).intern ();
        }
        strings = decoded;
    }



    /**
     * Standard constructor.
     */
    public
    HmacSHA1 () throws NoSuchAlgorithmException {
        sha = new SHA ();
        ipad = new byte[blockSize];
        opad = new byte[blockSize];

        IBMJCEFIPS.ensureInitialized ();
    }



    @Override
    public boolean
    isFipsApproved() {
        return true;
    }



    // =================================================================
    // Implementation methods:
    // =================================================================



    /**
     * Get this engine's length of MAC output.
     */
    @Override
    protected int
    engineGetMacLength () {
        if (SelfTest.isFipsRunnable ()) return getMacLength();
        throw new FIPSRuntimeException ();
    }



    /**
     * Get this engine's length of MAC output.
     */
    protected int
    getMacLength () {
        return sha.getDigestLength ();
    }



    /**
     * Initialize this engine.
     */
    @Override
    protected void
    engineInit (Key key,
                AlgorithmParameterSpec params)
                throws InvalidKeyException,
                       InvalidAlgorithmParameterException {
        if (SelfTest.isFipsRunnable ()) initKey (key, params);
        else throw new FIPSRuntimeException ();
    }



    /**
     * Initialize this engine.
     */
    protected void
    initKey (Key key,
                AlgorithmParameterSpec params)
                throws InvalidKeyException,
                       InvalidAlgorithmParameterException {
        if (key == null || (! (key instanceof SecretKey))) {
            throw new InvalidKeyException (strings[1]);
        }
        byte[] ks = key.getEncoded ();
        if (ks == null || ks.length == 0) {
            throw new InvalidKeyException (strings[0]);
        }
        resetMac ();

        // --------------------------------------------------------------
        // If the specified key exceeds 64 bytes (the size of the
        // function pad for the HmacSHA1 implementation):
        //
        //    1. hash the bytes.
        //    2. use the hashed result as the key.
        //
        // --------------------------------------------------------------
        if (ks.length > blockSize) {
            sha.update (ks, 0, ks.length);
            ks = sha.digest ();
        }

        // --------------------------------------------------------------
        // If the specified key is smaller than 64 bytes (the size of
        // the function pad for the HmacSHA1 implementation):
        //
        //    1. pad the bytes with zeros up to 64 bytes.
        //    2. use the padded bytes as the key.
        //
        // --------------------------------------------------------------
        byte[] k = null;
        if (ks.length == blockSize) k = ks;
        else {
            k = new byte[blockSize];
            System.arraycopy (ks, 0, k, 0, ks.length);
            for (int i = ks.length; i < blockSize; i++) k[i] = 0;
        }

        // --------------------------------------------------------------
        // Initialize the function pad variables.
        // --------------------------------------------------------------
        for (int i = 0; i < blockSize; i++) {
            ipad[i] = (byte)(k[i] ^ 0x36);
            opad[i] = (byte)(k[i] ^ 0x5c);
        }

        // --------------------------------------------------------------
        // Zero out the key.
        // --------------------------------------------------------------
        for (int i = 0; i < ks.length; i++) ks[i] = 0;
        if (k != ks) {
            for (int i = 0; i < k.length; i++) k[i] = 0;
        }
        ks = null;
        k = null;
    }



    /**
     * Process a single byte.
     */
    @Override
    protected void
    engineUpdate (byte input) {
        if (SelfTest.isFipsRunnable ()) updateByte (input);
        else throw new FIPSRuntimeException ();
    }



    /**
     * Process a single byte.
     */
    protected void
    updateByte (byte input) {
        if (pending) {
            sha.update (ipad, 0, ipad.length);
            pending = false;
        }
        sha.update (input);
    }



    /**
     * Update the buffer with a block of bytes.
     */
    @Override
    protected void
    engineUpdate (byte[] bytes, int offset, int nbytes) {
        if (SelfTest.isFipsRunnable ()) updateBytes (bytes, offset, nbytes);
        else throw new FIPSRuntimeException ();
    }



    /**
     * Update the buffer with a block of bytes.
     */
    protected void
    updateBytes (byte[] bytes, int offset, int nbytes) {
        if (pending) {
            sha.update (ipad, 0, ipad.length);
            pending = false;
        }
        sha.update (bytes, offset, nbytes);
    }



    /**
     * Completes the HMAC computation and returns the MAC.
     */
    @Override
    protected byte[]
    engineDoFinal () {
        if (SelfTest.isFipsRunnable ()) return finishMac ();
        throw new FIPSRuntimeException ();
    }



    /**
     * Completes the HMAC computation and returns the MAC.
     */
    protected byte[]
    finishMac () {
        byte[] output = null;

        // --------------------------------------------------------------
        // Complete the inner hash.
        // --------------------------------------------------------------
        if (pending) {
            sha.update (ipad, 0, ipad.length);
        } else pending = true;
        output = sha.digest ();

        // --------------------------------------------------------------
        // Complete the outer hash.
        // --------------------------------------------------------------
        sha.update (opad, 0, opad.length);
        sha.update (output, 0, output.length);
        output = sha.digest ();

        return output;
    }



    /**
     * Reset this {@link HmacSHA1 HmacSHA1} engine.
     */
    @Override
    protected void
    engineReset () {
        if (SelfTest.isFipsRunnable ()) resetMac ();
        else throw new FIPSRuntimeException ();
    }



    /**
     * Reset this {@link HmacSHA1 HmacSHA1} engine.
     */
    protected void
    resetMac () {
        sha.reset ();
        pending = true;
    }



    // =================================================================
    // Object method overrides:
    // =================================================================



    /**
     * Clone this {@link HmacSHA1 HmacSHA1} engine.
     */
    @Override
    public Object
    clone () {
        if (SelfTest.isFipsRunnable ()) return internalClone ();
        throw new FIPSRuntimeException ();
    }



    /**
     * Clone this {@link HmacSHA1 HmacSHA1} engine.
     */
    public Object
    internalClone () {
        HmacSHA1 clone = null;
        try {
            clone = (HmacSHA1)super.clone ();
            clone.sha = (SHA)sha.clone ();
            clone.ipad = ipad.clone ();
            clone.opad = opad.clone ();
            clone.pending = pending;
        } catch (CloneNotSupportedException cnse) {}
        return clone;
    }



    /**
     * Zeroize method.
     */
    public void
    zeroize () {
        if (ipad != null) {
            Arrays.fill (ipad, (byte)0);
            ipad = null;
        }
        if (opad != null) {
            Arrays.fill (opad, (byte)0);
            opad = null;
        }
    }



    /**
     * Finalize this object.
     */
    @Override
    protected void
    finalize () {
        zeroize ();
    }



    // =================================================================
    // Private static fields:
    // =================================================================



    private static final String[] strings;
}
