/*
 * Turns a block cipher into a segment-by-segment stream transform. A register one block long is
 * encrypted to give keystream, and the first segmentSize bytes of that keystream are XORed with
 * the data. The keystream is then shifted into the register for the next segment. setCipher must
 * come first to size the buffers and clamp the segment size; setKey (with a random IV) or
 * initWithSpec (with a given IV) then loads the register, and reset restores it from the IV.
 * encrypt and decrypt share the register, so successive calls continue one stream until reset or
 * re-keying.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CfbMode extends BlockCipher implements FeedbackCipher {

    /**
     * Name returned by getFeedback, set once in the static initializer.
     */
    private static final String feedbackMode;

    private BlockCipher cipher;
    /**
     * Starting register contents, kept so that reset can rewind the stream and getIV can hand it
     * out.
     */
    private byte[] iv = null;
    /**
     * Shift register that is encrypted before each segment; its contents carry over from one
     * encrypt or decrypt call to the next.
     */
    private byte[] register = null;
    /**
     * Scratch buffer holding one block of cipher output.
     */
    private byte[] keystream;
    private int blockSize = -1;
    /**
     * Bytes consumed from each keystream block; it must be positive because encrypt and decrypt
     * divide by it, and setCipher lowers any value above the block size.
     */
    private int segmentSize = 8;  // Segment size in bytes

    public CfbMode() {}

    /**
     * The argument is in bytes, not bits; getStreamUnitSize reports it in bits.
     */
    public CfbMode(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    @Override
    public String getFeedback() {
        return feedbackMode;
    }

    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        if (cipher != null) {
            blockSize = cipher.getBlockSize();
            if (blockSize > 0) {
                this.cipher = cipher;
                // Both buffers are allocated only here, so setKey, initWithSpec, reset and the
                // transforms all depend on setCipher having succeeded.
                keystream = new byte[blockSize];
                register = new byte[blockSize];
                // Force segmentSize not to exceed blockSize
                if (segmentSize > blockSize) segmentSize = blockSize;
                return;
            }
        }
        throw new NoSuchAlgorithmException(strings[0]);
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Converts the byte segment size to bits; for example a 1-byte segment reports 8.
     */
    public int getStreamUnitSize() {
        return segmentSize * 8;
    }

    @Override
    void setKey(Key key) throws InvalidKeyException {
        cipher.setKey(key);
        // A fresh IV is drawn from a SecureRandom looked up by algorithm and provider name; if
        // either is unavailable the error is rethrown as FIPSRuntimeException, after the delegate
        // has already been keyed.
        java.security.SecureRandom sr = null;
        try {
            sr = java.security.SecureRandom.getInstance(strings[1], strings[3]);
        } catch (NoSuchProviderException nspe) {
            throw new FIPSRuntimeException(strings[2]);
        } catch (NoSuchAlgorithmException nae) {
            throw new FIPSRuntimeException(strings[2]);
        }
        // The new IV is one block long and is copied into the register so that the first segment
        // uses it; the caller must fetch it through getIV to be able to decrypt.
        iv = new byte[blockSize];
        sr.nextBytes(iv);
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void initWithSpec(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The key is set on the delegate before the spec is checked, so a rejected spec still
        // leaves the delegate keyed.
        cipher.setKey(key);
        if ((spec != null) && (spec instanceof IvParameterSpec)) {
            // The IV must be exactly one block long; a null or wrong-length IV is refused before
            // the register changes, although the iv field already holds it.
            iv = ((IvParameterSpec)spec).getIV();
            if (iv == null || iv.length != blockSize) {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
            System.arraycopy(iv, 0, register, 0, register.length);
        } else {
            throw new InvalidAlgorithmParameterException(strings[4]);
        }
    }

    @Override
    public void reset() {
        // Needs an IV from setKey or initWithSpec first, because iv is null until one of them
        // runs.
        System.arraycopy(iv, 0, register, 0, register.length);
    }

    @Override
    void encrypt(byte[] in, int inOfs,
                 int length,
                 byte[] out, int outOfs)
        throws IllegalBlockSizeException
    {
        // left is the number of register bytes kept after each shift. For example, blockSize 16
        // and segmentSize 8 give left 8; length 20 then gives numSeg 2 and numRmd 4, so two full
        // segments are processed and then 4 bytes are taken from a third keystream block.
        int left = blockSize - segmentSize;
        int numSeg = length / segmentSize;
        int numRmd = length % segmentSize;
        // When a segment spans the whole block there is nothing to shift, and the keystream simply
        // replaces the register.
        if (left == 0) {
            while (numSeg-- > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < segmentSize; i++) {
                     out[i + outOfs] = (byte)(keystream[i] ^ in[i + inOfs]);
                }
                System.arraycopy(keystream, 0, register, 0, segmentSize);
                inOfs += segmentSize;
                outOfs += segmentSize;
            }
            // A trailing partial segment uses only numRmd keystream bytes, but the register still
            // advances by a full segment, so a later call continues as if the whole segment had
            // been used.
            if (numRmd > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < numRmd; i++) {
                     out[i + outOfs] = (byte)(keystream[i] ^ in[i + inOfs]);
                }
                System.arraycopy(keystream, 0, register, 0, segmentSize);
            }
        } else {
            while (numSeg-- > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < segmentSize; i++) {
                     out[i + outOfs] = (byte)(keystream[i] ^ in[i + inOfs]);
                }
                // Left shift the register by segmentSize bytes
                System.arraycopy(register, segmentSize, register, 0, left);
                // Put keystream into the register for the next block
                System.arraycopy(keystream, 0, register, left, segmentSize);
                inOfs += segmentSize;
                outOfs += segmentSize;
            }
            if (numRmd > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < numRmd; i++) {
                     out[i + outOfs] = (byte)(keystream[i] ^ in[i + inOfs]);
                }
                System.arraycopy(register, segmentSize, register, 0, left);
                System.arraycopy(keystream, 0, register, left, segmentSize);
            }
       }
    }

    @Override
    void decrypt(byte[] in, int inOfs,
                 int length,
                 byte[] out, int outOfs)
        throws IllegalBlockSizeException
    {
        // Mirrors encrypt step for step: the register is always encrypted, never decrypted, and is
        // refilled from the keystream. The same key and IV therefore regenerate the same
        // keystream, and XOR restores the input.
        int left = blockSize - segmentSize;
        int numSeg = length / segmentSize;
        int numRmd = length % segmentSize;
        if (left == 0) {
            while (numSeg-- > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < segmentSize; i++) {
                     out[i + outOfs] = (byte)(in[i + inOfs] ^ keystream[i]);
                }
                System.arraycopy(keystream, 0, register, 0, segmentSize);
                outOfs += segmentSize;
                inOfs += segmentSize;
            }
            if (numRmd > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < numRmd; i++) {
                     out[i + outOfs] = (byte)(in[i + inOfs] ^ keystream[i]);
                }
                System.arraycopy(keystream, 0, register, 0, segmentSize);
            }
        } else {
            while (numSeg-- > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < segmentSize; i++) {
                     out[i + outOfs] = (byte)(in[i + inOfs] ^ keystream[i]);
                }
                System.arraycopy(register, segmentSize, register, 0, left);
                System.arraycopy(keystream, 0, register, left, segmentSize);
                outOfs += segmentSize;
                inOfs += segmentSize;
            }
            if (numRmd > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int i = 0; i < numRmd; i++) {
                     out[i + outOfs] = (byte)(in[i + inOfs] ^ keystream[i]);
                }
                System.arraycopy(register, segmentSize, register, 0, left);
                System.arraycopy(keystream, 0, register, left, segmentSize);
            }
        }
    }

    /**
     * Error messages and the SecureRandom algorithm and provider names, read by index in the
     * methods above.
     */
    private static final String[] strings;

    static {
        feedbackMode = decode("");
        String[] decoded = new String[6];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        strings = decoded;
    }

    // Undoes the XOR masking of the string constants
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Uses the same five-position mask cycle as the other decode helpers, with its own
            // mask values.
            switch (i % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
