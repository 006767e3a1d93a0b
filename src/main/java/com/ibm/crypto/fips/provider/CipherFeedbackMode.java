package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherFeedbackMode extends BlockCipher
                         implements FeedbackCipher {
  private static final String[] messages;
    private byte[] feedbackRegister = null;    
    private BlockCipher cipher;
    private byte[] iv = null;
    private int blockSize = -1;
    private int feedbackSize = 8;
    private byte[] keyStream;
    private static final String feedbackName;

    CipherFeedbackMode() {
    }

    CipherFeedbackMode(int feedbackSize) {
        this.feedbackSize = feedbackSize;
    }

    /**
     * Gets the name of the feedback mode.
     * @return the feedback mode's name
     */
    @Override
    public String getFeedback() {
    	return feedbackName;
    }
    
    /**
     * Returns the initialization vector.
     * @return the byte array
     */
    @Override
    public byte[] getIV() {
        return iv;
    }
    
    /**
     * Set the block cipher for use in this feedback mode.
     * @param c the cipher
     * @throws NoSuchAlgorithmException if the cipher is not supported
     */    
    void setCipher(BlockCipher c) throws NoSuchAlgorithmException {
        if (c == null || (blockSize = c.getBlockSize()) <= 0 )
             throw new NoSuchAlgorithmException(messages[0]);
        cipher = c;
        keyStream = new byte[blockSize];
        feedbackRegister = new byte[blockSize];
        if (feedbackSize > blockSize)
            feedbackSize = blockSize;
    }
    
    /**
     * Returns the block size of the underlying cipher.
     * @return the blocksize for this mode
     */
    @Override
    int getBlockSize() {
        return blockSize;
    }

    /**
     * Get the number of bits used for feedback.
     * @return the number of feedback bits
     */
    int getFeedbackBits() {
        return feedbackSize * 8;
    }

    /**
     * Sets the key on the underlying cipher and initializes this mode with a
     * random initialization vector (IV).
     * @param key  the secret key
     * @throws InvalidKeyException in the event of an invalid key being set.
     */
    @Override
    void setKey(Key key) throws InvalidKeyException {
        cipher.setKey(key);
	java.security.SecureRandom r = null;
	try {
	  r = java.security.SecureRandom.getInstance(messages[6], messages[7]);
	} catch (NoSuchProviderException nspe) {
	  throw new FIPSRuntimeException(messages[5]);
	} catch (NoSuchAlgorithmException nsae) {
	  throw new FIPSRuntimeException(messages[5]);
        }
        iv = new byte[blockSize];
        r.nextBytes(iv);
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
    }

    /**
     * Initializes the cipher with a key and an initialization vector (IV)
     * passed in an AlgorithmParameterSpec object. The only AlgorithmParameterSpec objects
     * accepted are IvParameterSpec, RC5ParameterSpec and RC2ParameterSpec objects.
     *
     * @param key  the secret key
     * @param params  the algorithm parameters
     * @exception InvalidKeyException  if the given key is inappropriate for
     * initializing this cipher
     * @exception InvalidAlgorithmParameterException if the given algorithm
     * parameters are inappropriate for this cipher
     */
    // note that the IV length (from an IvParameterSpec) must match blockSize
    @Override
    void initWithSpec(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (params != null && params instanceof IvParameterSpec) {
            iv = ((IvParameterSpec)params).getIV();
	    if ( iv == null || ( iv.length != 8 && iv.length != 16 ) || ( iv.length != blockSize ) ) {
                throw new InvalidAlgorithmParameterException
		    (messages[2] + blockSize + messages[1]);
            }
	    System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
            cipher.setKey(key);
        } else if (params != null && params instanceof RC5ParameterSpec) {
            iv = ((RC5ParameterSpec)params).getIV();
            if (iv == null ||  iv.length != 8) {
                throw new InvalidAlgorithmParameterException
		    (messages[4]);
            }
	    System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
            // RC5 requires an IV, and it is setup via the RC5ParameterSpec
            cipher.initWithSpec(key, params); // RC5
        } else if (params != null && params instanceof RC2ParameterSpec) {
            iv = ((RC2ParameterSpec)params).getIV();
            if (iv == null ||  iv.length != 8) {
                throw new InvalidAlgorithmParameterException
		    (messages[4]);
            }
	    System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
            cipher.initWithSpec(key, params); // RC2
        }
        else {
            throw new InvalidAlgorithmParameterException
                    (messages[3]);
        }
    }
    
    /**
     * Resets the feedback register to the IV.
     */
    @Override
    public void reset() {
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
    }

    /**
     * Encrypts the given data in cipher feedback mode, feeding the produced
     * ciphertext back into the feedback register.
     *
     * @param in the input buffer
     * @param inOffset the offset of the data in the input buffer
     * @param length the number of bytes to encrypt
     * @param out the output buffer
     * @param outOffset the offset in the output buffer
     * @throws IllegalBlockSizeException
     */
    @Override
    void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset)
        throws IllegalBlockSizeException {

	int numShiftBytes = blockSize - feedbackSize;
	int i, fullShiftLoops = length / feedbackSize;
	int remainder = length % feedbackSize;

	if (numShiftBytes == 0) {
	    // The feedback is the entire block, just move through the stream
	    // one block at a time
	    while (fullShiftLoops > 0) {
		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
		
		// store the result and re-feed it back
		for (i = 0; i < blockSize; i++)
		    out[i+outOffset] = feedbackRegister[i] =
			(byte)(in[i+inOffset] ^ keyStream[i]);
		
		inOffset  += feedbackSize;
		outOffset += feedbackSize;
		fullShiftLoops--;
	    }
	    if ( remainder > 0 ) {  // took care of block computes, flush remainder
		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
		for (i = 0; i < remainder; i++)
		    out[i+outOffset] = feedbackRegister[i] =
			(byte)(in[i+inOffset] ^ keyStream[i]);
	    }
	} else {
	
	    // The feedback is smaller than the block, so shift it through the register
	    while (fullShiftLoops > 0) {
		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);

		// shift the feedback to left and append data on the right
		System.arraycopy(feedbackRegister,
				 feedbackSize, feedbackRegister, 0, numShiftBytes);

		// store the result and re-feed it back
		for (i = 0; i < feedbackSize; i++) {
		    out[i+outOffset] =
			(byte)(in[i+inOffset] ^ keyStream[i]);
		    feedbackRegister[i+numShiftBytes] = out[i+outOffset];
		}

		inOffset  += feedbackSize;
		outOffset += feedbackSize;
		fullShiftLoops--;
	    }

	    if (remainder != 0) {

		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);

		// shift the feedback to left and append data on the right
		System.arraycopy(feedbackRegister,
				 feedbackSize, feedbackRegister, 0, numShiftBytes);

		for (i = 0; i < remainder; i++, inOffset++, outOffset++) {
		    out[outOffset] =
			(byte)(in[inOffset] ^ keyStream[i]);

		    feedbackRegister[i+numShiftBytes] = out[outOffset];
		}
	    }
	}
    }

    /**
     * Decrypts the given data in cipher feedback mode, feeding the incoming
     * ciphertext back into the feedback register.
     *
     * @param in the input buffer
     * @param inOffset the offset of the data in the input buffer
     * @param length the number of bytes to decrypt
     * @param out the output buffer
     * @param outOffset the offset in the output buffer
     * @throws IllegalBlockSizeException
     */
    @Override
    void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset)
        throws IllegalBlockSizeException {

	int i, numShiftBytes = blockSize - feedbackSize, remainder = 0;
	int fullShiftLoops = length / feedbackSize;
	remainder = length % feedbackSize;

	if (numShiftBytes == 0) {
	    // The feedback is the entire block, just move through the stream
	    // one block at a time

	    while (fullShiftLoops > 0) {
		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
	
		for (i = 0; i < blockSize; i++) {
		    feedbackRegister[i] = in[i+inOffset];
		    out[i+outOffset] = (byte)(in[i+inOffset] ^ keyStream[i]);
		}
		outOffset += feedbackSize;
		inOffset  += feedbackSize;
		fullShiftLoops--;
	    }

	    if (remainder > 0) {
		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
		for (i = 0; i < remainder; i++) {
		    feedbackRegister[i] = in[i+inOffset];
		    out[i+outOffset] = (byte)(in[i+inOffset] ^ keyStream[i]);
		}
	    }
	} else {
	
	    // The feedback is smaller than the block, so shift it through the register

	    while (fullShiftLoops > 0) {

		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);

		// shift the feedback to left and append data on the right
		System.arraycopy(feedbackRegister,
				 feedbackSize, feedbackRegister, 0, numShiftBytes);

		// store the result and re-feed it back
		for (i = 0; i < feedbackSize; i++) {
		    feedbackRegister[i+numShiftBytes] = in[i+inOffset];
		    out[i+outOffset] = (byte)(in[i+inOffset] ^ keyStream[i]);
		}

		outOffset += feedbackSize;
		inOffset  += feedbackSize;

		fullShiftLoops--;
	    }

	    // operate on remainder bytes, if they exist
	    if (remainder != 0) {
		cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);

		// shift the feedback to left and append data on the right
		System.arraycopy(feedbackRegister,
				 feedbackSize, feedbackRegister, 0, numShiftBytes);

		for (i = 0; i < remainder; i++) {
		    feedbackRegister[i+numShiftBytes] = in[i+inOffset];
		    out[i+outOffset] = (byte)(in[i+inOffset] ^ keyStream[i]);
		}
	    }
	}
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded
    private static String unmask(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        feedbackName = unmask("");
        String stringArray[] = new String[8];
        stringArray[0] = unmask("");
        stringArray[1] = unmask("");
        stringArray[2] = unmask("");
        stringArray[3] = unmask("");
        stringArray[4] = unmask("");
        stringArray[5] = unmask("");
        stringArray[6] = unmask("");
        stringArray[7] = unmask("");
        messages = stringArray;
    }
}
