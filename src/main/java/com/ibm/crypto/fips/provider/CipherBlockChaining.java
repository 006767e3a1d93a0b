/*
 * Implements cipher block chaining on top of another BlockCipher given through setCipher. Each
 * plaintext block is XORed with the previous ciphertext block, or with the IV for the first block,
 * before it is encrypted, and decryption reverses this. setCipher must run first, because it fixes
 * blockSize and allocates the block and chain buffers that every later call uses. setKey or
 * initWithSpec then keys the underlying cipher and loads the IV into chain. encrypt and decrypt
 * carry chain forward from one call to the next, and reset winds it back to the stored IV.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherBlockChaining extends BlockCipher implements FeedbackCipher {


    private static final String feedbackName;


    @Override
    public String getFeedback() { return feedbackName; }
    /**
     * IV from the last setKey or initWithSpec; reset copies it back into chain, so one of those
     * must have run before reset.
     */
    private byte[] iv = null;
    /**
     * Stays -1 until setCipher succeeds; every loop in this class steps through the data by this
     * many bytes.
     */
    protected int blockSize = -1;
    protected  BlockCipher cipher;
    /**
     * Scratch buffer for one block: the XORed plaintext on encryption, the raw decrypted block on
     * decryption.
     */
    private byte[] block;
    /**
     * Last ciphertext block produced or consumed, or the IV before any data; it carries the
     * chaining state across encrypt and decrypt calls.
     */
    protected  byte[] chain;


    void setCipher(BlockCipher cipher)
        throws NoSuchAlgorithmException {

        // blockSize is assigned inside the test, so a non-null cipher with a non-positive size
        // leaves that size in the field when the exception is thrown.
        if ((cipher != null) &&
            ((this.blockSize = cipher.getBlockSize()) > 0)) {

            this.cipher = cipher;
            this.block = new byte[this.blockSize];
            this.chain = new byte[this.blockSize];
        }
        else {

            throw new NoSuchAlgorithmException(strings[4]);
        }
    }

    @Override
    int getBlockSize() {

        return blockSize;
    }

    @Override
    public byte[] getIV() {
        // Returns the stored array itself, so a caller that changes it also changes the IV that
        // reset restores.
        return iv;
    }


    @Override
    void setKey(Key key)
        throws InvalidKeyException {

        // The underlying cipher is keyed before the IV is made; if no random generator can be
        // obtained, the failure is raised as an unchecked FIPSRuntimeException and no new IV is
        // set.
        cipher.setKey(key);
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance(strings[7], strings[6]);
        }
        catch (NoSuchProviderException nspe) {
            throw new FIPSRuntimeException(strings[5]);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new FIPSRuntimeException(strings[5]);
        }

        // Each call draws a fresh random one-block IV and also copies it into chain, so the first
        // encrypted block uses it.
        iv = new byte[blockSize];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, chain, 0, blockSize);
    }

    @Override
    void initWithSpec(Key key, AlgorithmParameterSpec aps)
        throws InvalidKeyException, InvalidAlgorithmParameterException {


        if ((aps != null) &&
            (aps instanceof IvParameterSpec)) {

            // An IvParameterSpec IV must be 8 or 16 bytes and must also equal the underlying block
            // size; for example, a 16-byte IV with an 8-byte block is rejected. chain is filled
            // before the key is set.
            iv = ((IvParameterSpec) aps).getIV();
            if ((iv  == null) ||
                ((iv.length != 8) && (iv.length != 16)) ||
                (iv.length != blockSize)) {

                throw new InvalidAlgorithmParameterException(strings[3] + blockSize + strings[0]);
            }
            System.arraycopy(iv, 0, chain, 0, blockSize);
            cipher.setKey(key);
        }

        else if ((aps != null) &&
                 (aps instanceof RC5ParameterSpec)) {

            // RC5 and RC2 specs need an 8-byte IV, and the whole spec is passed to the underlying
            // cipher, which reads its own parameters from it, in place of setKey.
            iv = ((RC5ParameterSpec) aps).getIV();
            if ((iv  == null) || (iv.length != 8)) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            }
            System.arraycopy(iv, 0, chain, 0, blockSize);
            cipher.initWithSpec(key, aps);
        }

        else if ((aps != null) && (aps instanceof RC2ParameterSpec)) {

            iv = ((RC2ParameterSpec) aps).getIV();
            if ((iv  == null) || (iv.length != 8)) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            }
            System.arraycopy(iv, 0, chain, 0, blockSize);
            cipher.initWithSpec(key, aps);
        }

        else {

            // A null spec and any other spec type are rejected.
            throw new InvalidAlgorithmParameterException(strings[1]);
        }
    }

    @Override
    public void reset() {

        System.arraycopy(iv, 0, chain, 0, blockSize);
    }

    @Override
    void encrypt(byte[] in, int off, int len, byte[] out, int oOff)
        throws IllegalBlockSizeException {

        // Callers pass len as a whole number of blocks. Each pass XORs one input block with chain,
        // encrypts it straight into out, then copies that ciphertext back as the next chain value.
        for(int endOff = off + len; off < endOff;) {

            for(int i=0; i < blockSize; i++)
                block[i] = (byte) (in[i+off] ^ chain[i]);
            cipher.encrypt(block, 0, blockSize, out,oOff);
            System.arraycopy(out, oOff, chain, 0, blockSize);
            off  += blockSize;
            oOff += blockSize;
        }
    }

    @Override
    void decrypt(byte[] in, int off, int len, byte[] out, int oOff)
        throws IllegalBlockSizeException {

        // in and out may be the same buffer, so if necessary, make a
        // shallow clone of the input, so the input will remain unchanged.
        byte[] inputBuffer = null;
        int endOff         = off + len;

        // if we have to deal with a same buffer
        if (in == out) {
            // note that if the output over input offset equal to  block size
            // or greater,we do not have to clone the input buffer.
            if ( (off >= oOff) && ((off - oOff) < blockSize) ) {
                // Example: off=4, oOff=0, blockSize=16. Writing out[0..16) overwrites in[4..16),
                // which is part of the ciphertext that must become the next chain value, so the
                // code reads from a copy instead.
                inputBuffer = in.clone();
            }
        }

        while (off < endOff) {
            // The block is decrypted into the scratch buffer rather than into out, so the
            // plaintext is formed by XOR with the old chain before chain is replaced by this
            // ciphertext block.
            cipher.decrypt(in, off, blockSize, block,0);
            for (int i=0; i<blockSize; i++)
                out[i+oOff] = (byte) (block[i] ^ chain[i]);
            // if we have cloned the input buffer, get data from it.
            // otherwise the in and out are different buffers,
            // get data from input.
            if (inputBuffer == null) {
                System.arraycopy(in, off, chain, 0, blockSize);
            }
            else {
                System.arraycopy(inputBuffer, off, chain, 0, blockSize);
            }

            off  += blockSize;
            oOff += blockSize;
        }
    }

	/**
	 * Message texts and the names passed to the SecureRandom lookup, indexed by the calls above.
	 */
	private static final String[] strings;
	static {
		feedbackName = decode("");
		strings = new String[] {
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")
		};
	}

	// Strings are stored XOR-masked with a repeating five-value key.
	private static String decode(String encoded) {
		// Each character is XORed with a key value chosen by its position modulo five; because XOR
		// undoes itself, the same routine both masks and unmasks.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 31;
					break;
				case 1:
					key = 1;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 31;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one pooled String instance.
		return new String(chars).intern();
	}
}
