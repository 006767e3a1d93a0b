/*
 * Adds ciphertext stealing to the chaining mode, so any message of at least one block encrypts to
 * output of the same length. Both stealing methods run ordinary chaining through the inherited
 * encrypt and decrypt for the leading whole blocks, sharing the inherited chain state, and then
 * rework only the final two blocks. When the length is an exact multiple of the block size, the
 * last two ciphertext blocks are swapped. Otherwise the final partial block borrows the tail of
 * the encrypted full block before it.
 */
package com.ibm.crypto.fips.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

final class CipherBlockChainingCTS extends CipherBlockChaining {

    private static final String feedbackName2;

    private static final String blockSizeError;
    
    @Override
    public String getFeedback() { return feedbackName2; }


    /**
     * The wrapped cipher must be non-null with a positive block size, or NoSuchAlgorithmException
     * is thrown.
     */
    CipherBlockChainingCTS(BlockCipher cipher)
        throws NoSuchAlgorithmException {
        setCipher(cipher);
    }

    @Override
    void encryptStealing(byte[] in, int off, int len, byte[] encrypted, int oOff)
        throws IllegalBlockSizeException {

        // At least one full block is needed; exactly one block is plain chaining with nothing to
        // steal.
        if (len < blockSize) {
            throw new IllegalBlockSizeException(blockSizeError);
        }

        if (len == blockSize) {
            encrypt(in, off, len, encrypted, oOff);
            return;
        }

        // Example with blockSize 16 and len 48: lm is 0, so all three blocks are chained and then
        // the blocks at oOff+16 and oOff+32 trade places.
        int lm = len % blockSize;
        if (lm == 0) {
            // stealing is required
            encrypt(in, off, len, encrypted, oOff);
            int lastBlock = oOff + len - blockSize;
            int previousBlock = lastBlock - blockSize;
            byte [] temp = new byte [blockSize];
            System.arraycopy(encrypted, lastBlock, temp, 0, blockSize);
            System.arraycopy(encrypted, previousBlock, encrypted, lastBlock, blockSize);
            System.arraycopy(temp, 0, encrypted, previousBlock, blockSize);
            return;
        }

        // Example with blockSize 16 and len 37: lm is 5 and l1 is 16, so the first block is
        // chained normally and the remaining 21 bytes form one full block plus five bytes.
        int l1 = len - blockSize - lm;
        if (l1 > 0) {
            encrypt(in, off, l1, encrypted, oOff);
            off += l1;
            oOff += l1;
        }
        // Encrypt block with ciphertext steal.
        byte [] temp = new byte [blockSize];
        // temp1 becomes the chained encryption of the last full plaintext block. Its first lm
        // bytes become the short final ciphertext, and its remaining bytes are stolen into the
        // block written at oOff.
        for(int i=0;i<blockSize;i++)
            temp[i] = (byte)(in[off+i] ^ chain[i]);
        byte [] temp1 = new byte [blockSize];
        cipher.encrypt(temp, 0, blockSize, temp1, 0);
        // temp now starts with the lm trailing plaintext bytes. XORing only those into temp1
        // matches zero-padding the last block, and its encryption is written ahead of the short
        // block.
        System.arraycopy(in, off + blockSize, temp, 0, lm);
        System.arraycopy(temp1, 0, encrypted, oOff+blockSize, lm);
        for (int i = 0; i < lm; i++) {
            temp1[i] = (byte)(temp[i] ^ temp1[i]);
        }
        cipher.encrypt(temp1, 0, blockSize, encrypted, oOff);
    }

    @Override
    void decryptStealing(byte[] encrypted, int off, int len,
              byte[] decrypted, int oOff)
                throws IllegalBlockSizeException {

        if (len < blockSize) {
            throw new IllegalBlockSizeException(blockSizeError);
        }

        if (len == blockSize) {
            decrypt(encrypted, off, len, decrypted, oOff);
            return;
        }

        int lm = len % blockSize;
        if (lm == 0) {
            // stealing is required
            int lastBlock = off + len - blockSize;
            int previousBlock = off + len - 2*blockSize;

            // Need to decrypt the next to last block before it
            // is modified by the second block stealing.
            byte [] temp = new byte [2*blockSize];
            // Copying the last block and then the previous one into temp restores the order the
            // encryptor swapped. The leading l1 bytes are decrypted first so chain holds the right
            // value for this pair; for example, len 48 gives l1 16, and the pair decrypts into
            // oOff+16.
            System.arraycopy(encrypted, lastBlock, temp, 0, blockSize);
            System.arraycopy(encrypted, previousBlock, temp, blockSize, blockSize);
            int l1 = len - 2*blockSize;
            decrypt(encrypted, off, l1, decrypted, oOff);
            decrypt(temp, 0, 2*blockSize, decrypted, oOff + l1);
            return;
        }

        // As in encryption, the whole blocks before the final full-plus-partial pair are decrypted
        // by plain chaining first.
        int l1 = len - blockSize - lm;
        if (l1 > 0) {
            decrypt(encrypted, off, l1, decrypted, oOff);
            off += l1;
            oOff += l1;
        }
       // We need to decrypt the last full block
        // first as we will modify that block with bytes
        // from the block being stolen.
        byte [] temp = new byte [blockSize];
        cipher.decrypt(encrypted, off, blockSize, temp, 0);
        byte [] temp1 = temp.clone();
        // The decrypted full block is the last partial plaintext XORed over the stolen tail.
        // Putting the short ciphertext bytes at its front rebuilds the encryption of the previous
        // full block in temp1, and XORing the two recovers the lm trailing plaintext bytes.
        System.arraycopy(encrypted, off+blockSize, temp1, 0, lm);
        for(int i=0;i<lm;i++)
            decrypted[oOff+blockSize+i] = (byte)(temp1[i] ^ temp[i]);

        // Decrypting the rebuilt block and XORing it with chain gives the full plaintext block;
        // chain itself is not advanced here.
        cipher.decrypt(temp1, 0, blockSize, decrypted, oOff);
        for(int i=0;i<blockSize;i++)
            decrypted[oOff+i] = (byte)(decrypted[oOff+i] ^ chain[i]);
    }

	static {
		// These strings go through this class's own private decode, whose key values differ from
		// those of the parent's decode.
		blockSizeError = decode("");
		feedbackName2 = decode("");
	}

	// Strings are stored XOR-masked with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 50;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
