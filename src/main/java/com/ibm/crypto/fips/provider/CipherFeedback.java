/*
 * Implements cipher feedback mode over a wrapped BlockCipher, working in segments of segmentSize
 * bytes (8 by default, capped at the block size). For each segment, the wrapped cipher encrypts
 * the feedback register to make keystream, the keystream is XORed with the data, and the
 * ciphertext segment is shifted into the register. Decryption also runs the wrapped cipher
 * forward, since only the keystream is needed. setCipher must be called first to size the buffers,
 * and then setKey or initWithSpec loads the IV into feedback. The register persists across calls
 * until reset copies the IV back.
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

class CipherFeedback extends BlockCipher implements FeedbackCipher {


    private static final String feedbackName;


    @Override
    public String getFeedback() { return feedbackName; }

    private byte[] iv = null;

    /**
     * Stays -1 until setCipher stores the wrapped cipher's block size.
     */
    private int blockSize = -1;
    /**
     * Segment length in bytes, not bits; getSegmentBits converts it.
     */
    private int segmentSize = 8;
    /**
     * Shift register whose encryption gives the next keystream; it starts as the IV.
     */
    private byte[] feedback = null;
    /**
     * Holds one block of the wrapped cipher's output; each segment uses only its first segmentSize
     * or part bytes.
     */
    private byte[] keystream;
    private BlockCipher cipher;

    CipherFeedback(){
     }

    @Override
    public byte[] getIV() {
        return iv;
    }


    /**
     * The value is taken as given here and is capped only later, by setCipher.
     */
    CipherFeedback (int segmentSize) {
        this.segmentSize = segmentSize;
    }

    void setCipher(BlockCipher cipher)
        throws NoSuchAlgorithmException {

        if ((cipher != null) &&
            ((this.blockSize = cipher.getBlockSize()) > 0)) {

            this.cipher = cipher;
            this.keystream = new byte[this.blockSize];
            this.feedback  = new byte[this.blockSize];
            // Example: segmentSize 32 with a 16-byte block becomes 16, which is full-block
            // feedback, while 8 with a 16-byte block stays 8.
            if (this.segmentSize > blockSize) {
                this.segmentSize = this.blockSize;
            }
        }
        else {

            throw new NoSuchAlgorithmException(strings[5]);
        }
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    /**
     * For example, an 8-byte segment reports 64 bits.
     */
    int getSegmentBits() { return segmentSize * 8; }

    @Override
    void setKey(Key key)
        throws InvalidKeyException {

        // If no random generator can be obtained, FIPSRuntimeException is thrown after the wrapped
        // cipher has already been keyed.
        cipher.setKey(key);
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance(strings[2], strings[1]);
        }
        catch (NoSuchProviderException nspe) {
            throw new FIPSRuntimeException(strings[0]);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new FIPSRuntimeException(strings[0]);
        }

        // Each call draws a new random one-block IV and loads it into the register.
        iv = new byte[blockSize];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, feedback, 0, blockSize );
    }

    @Override
    void initWithSpec(Key key, AlgorithmParameterSpec aps)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        // The wrapped cipher is keyed before the spec is checked, so it stays keyed even when the
        // spec is then rejected.
        cipher.setKey(key);

        if ((aps!= null) &&
            (aps instanceof IvParameterSpec)) {

            iv = ((IvParameterSpec) aps).getIV();
           // Only an IvParameterSpec whose IV is exactly one block long is accepted; a null spec
           // and other spec types fail.
           if ((iv  == null) || (iv.length != blockSize)) {
               throw new InvalidAlgorithmParameterException(strings[4]);
           }
           System.arraycopy(iv, 0, feedback, 0, blockSize );
        }

        else {

            throw new InvalidAlgorithmParameterException(strings[3]);
        }

    }

    @Override
    public void reset() {

        // Needs iv from setKey or initWithSpec; before that iv is null and arraycopy throws
        // NullPointerException.
        System.arraycopy(iv, 0, feedback, 0, blockSize );
    }

    @Override
    void encrypt(byte[] in, int off, int len, byte[] out, int oOff)
        throws IllegalBlockSizeException {


         // shift is how many register bytes survive each step, and part counts the bytes left
         // after whole segments, so len need not be a multiple of the segment. Example: blockSize
         // 16, segmentSize 8, len 20 gives shift 8, segs 2 and part 4.
         int shift  = blockSize - segmentSize;
         int segs   = len / segmentSize;
         int part   = len % segmentSize;

         // With full-block segments the ciphertext replaces the register outright, so no shifting
         // is needed.
         if (shift == 0) {
             while (segs > 0) {
                 cipher.encrypt(feedback,0,blockSize,keystream,0);
                 for(int i=0; i < blockSize; i++) {
                     // The chained assignment writes each ciphertext byte both to out and to the
                     // register.
                     feedback[i] =
                         out[i+oOff] = (byte)(keystream[i]^in[i+off]);
                 }
                 off  += segmentSize;
                 oOff += segmentSize;
                 segs--;
             }
             // Now handle left over in last slot.
             if (part > 0) {
                 // Only the first part bytes of the register are replaced; the rest keeps the
                 // earlier ciphertext, and the register is left that way for the next call.
                 cipher.encrypt(feedback,0,blockSize,keystream,0);
                 for(int i=0; i < part; i++) {
                     feedback[i] =
                         out[i+oOff] = (byte)(keystream[i]^in[i+off]);
                 }
             }
         }
         else {
             while (segs > 0) {
                 cipher.encrypt(feedback,0,blockSize,keystream,0);
                 // The register drops its oldest segmentSize bytes by moving the remaining shift
                 // bytes to the front, which frees the last slot for the new ciphertext. For
                 // example, with block 16 and segment 1, bytes 1..15 move to 0..14 and byte 15 is
                 // refilled.
                 System.arraycopy(feedback,segmentSize,feedback,0,shift);
                 for(int i=0; i < segmentSize;i++) {
                     feedback[i+shift] =
                         out[i+oOff] = (byte)(keystream[i]^in[i+off]);
                 }
                 off  += segmentSize;
                 oOff += segmentSize;
                 segs--;
             }
             // Now handle left over in last slot.
             if (part != 0) {
                 cipher.encrypt(feedback,0,blockSize,keystream,0);
                 // The leftover part bytes fill only the start of the freed slot; the rest of the
                 // slot keeps the bytes it held before the shift.
                 System.arraycopy(feedback,segmentSize,feedback,0,shift);
                 for(int i=0; i < part;i++) {
                     feedback[i+shift] =
                         out[i+oOff] = (byte)(keystream[i]^in[i+off]);
                 }
             }
         }
    }

    @Override
    void decrypt(byte[] in, int off, int len, byte[] out, int oOff)
        throws IllegalBlockSizeException {


        int shift  = blockSize - segmentSize;
        int segs   = len / segmentSize;
        int part   = len % segmentSize;

        if (shift == 0) {
            while (segs > 0) {
                // Decryption still runs the wrapped cipher forward, because this mode needs the
                // same keystream the encryptor produced.
                cipher.encrypt(feedback,0,blockSize,keystream,0);
                for(int i=0; i < blockSize; i++) {
		    // The register takes the ciphertext byte before out is written, so in-place decryption
		    // with in and out the same array at the same offset still feeds back ciphertext.
		    feedback[i] = in[i+off];
		    out[i+oOff] = (byte)(in[i+off]^keystream[i]);
                }
                off += segmentSize;
                oOff += segmentSize;
                segs--;
            }
            // Now handle left over in last slot.
            if (part > 0) {
                cipher.encrypt(feedback,0,blockSize,keystream,0);
                for(int i=0; i < part; i++) {
		    feedback[i] = in[i+off];
		    out[i+oOff] = (byte)(in[i+off]^keystream[i]);
                }
            }
        }
        else {
            while (segs > 0) {
                cipher.encrypt(feedback,0,blockSize,keystream,0);
                System.arraycopy(feedback,segmentSize,feedback,0,shift);
                for(int i=0; i < segmentSize;i++) {
		    feedback[i+shift] = in[i+off];
		    out[i+oOff] = (byte)(in[i+off]^keystream[i]);
                }
                off += segmentSize;
                oOff += segmentSize;
                segs--;
            }
            // Now handle left over in last slot.
            if (part != 0) {
                cipher.encrypt(feedback,0,blockSize,keystream,0);
                System.arraycopy(feedback,segmentSize,feedback,0,shift);
                for(int i=0; i < part;i++) {
		    feedback[i+shift] = in[i+off];
		    out[i+oOff] = (byte)(in[i+off]^keystream[i]);
                }
            }
        }
    }

	/**
	 * Exception messages and the algorithm and provider names for the SecureRandom lookup, indexed
	 * by the calls above.
	 */
	private static final String[] strings;
	static {
		feedbackName = decode("");
		strings = new String[] {
			decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("")
		};
	}

	// Strings are stored XOR-masked with a repeating five-value key.
	private static String decode(String encoded) {
		// Uses the same masking scheme as the decode methods of the other classes, but with this
		// class's own key values.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 103;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 38;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
