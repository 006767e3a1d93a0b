package com.ibm.crypto.fips.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class DesCipher extends BlockCipher implements BlockCipherApi {

	protected int[] subKeys = null;
	byte[] keyBytes = null;

	// set whether this cipher is decrypt
	protected boolean decrypting = false;

	/*
	 * Fetch the inherent internal block size of data used by the cipher, this
	 * implementation assumes a block size of eight bytes.
	 */
	@Override
	int getBlockSize() {
		return 8;
	}

	/*
	 * Set the key to be used for the cipher, retaining its value in array form
	 * as a class variable.
	 */
	@Override
	void setKey(Key key) throws InvalidKeyException {
		byte[] rawKey;

		// Ensure a key, before continuing
		if (key == null)
			throw new InvalidKeyException(strings[6]);

		// Ensure valid algorithm family
		if (!key.getAlgorithm().equalsIgnoreCase(strings[4]))
			throw new InvalidKeyException(strings[5]);

		// Ensure valid format
		if (!key.getFormat().equalsIgnoreCase(strings[1]))
			throw new InvalidKeyException(strings[3]);

		// Ensure valid content in key
		if ((rawKey = key.getEncoded()) == null)
			throw new InvalidKeyException(strings[0]);

		// Valid lengths?
		if (rawKey.length != 8)
			throw new InvalidKeyException(strings[2]);

		// It's a valid key, so make array a private copy
		keyBytes = new byte[rawKey.length];
		System.arraycopy(rawKey, 0, keyBytes, 0, rawKey.length);
	}

	// Wrapper around singleton setkey
	@Override
	void initWithSpec(Key key, AlgorithmParameterSpec spec)
			throws InvalidKeyException {
		setKey(key);
	}

	// Implement operations over single blocks of data
	@Override
	void encrypt(byte[] in, int offset, int length, byte[] out, int start)
			throws IllegalBlockSizeException {

		// Rebuild the subkeys in encryption order if they were prepared for decryption
		if (decrypting)
			setEncrypting(true);

		if (length != 8)
			throw new IllegalBlockSizeException(strings[7] + length);

		// kick off block encryption or decryption
		cryptBlocks(!decrypting, in, offset, out, start);
	}

	@Override
	void decrypt(byte[] in, int offset, int length, byte[] out, int start)
			throws IllegalBlockSizeException {

		// Rebuild the subkeys in decryption order if they were prepared for encryption
		if (!decrypting)
			setEncrypting(false);

		if (length != 8)
			throw new IllegalBlockSizeException(strings[7] + length);

		// kick off block decryption
		cryptBlocks(!decrypting, in, offset, out, start);
	}

	/*
	 * Run one 8 byte block through the prepared subkey schedule. The
	 * direction is already fixed by the order of the subkeys.
	 */
	private void cryptBlocks(boolean encrypting, byte[] bytesIn, int offset,
			byte[] bytesOut, int outOffset) {
		int a, b, l, r, k1, k2, c1, kn, temp;

		// iterate down source data to process
		try {

			int[] spt0 = spTable0;
			int[] spt1 = spTable1;
			int[] subs = subKeys;
			int bsl = subs.length;
			int max = offset + 8;

			// For each 8 byte group of data...
			while (offset < max) {

				// a little-endian 64 bit to two ints a,b
				a = lsbf(bytesIn, offset);
				b = lsbf(bytesIn, offset + 4);
				offset += 8;

				// one full pass for each 32 subkey words
				int nk = 32;
				do {
					// initial permutation
					temp = ((b >>> 4) ^ a) & 0x0f0f0f0f;
					a ^= temp;
					b ^= temp << 4;
					temp = ((a >>> 16) ^ b) & 0xffff;
					b ^= temp;
					a ^= temp << 16;
					temp = ((b >>> 2) ^ a) & 0x33333333;
					a ^= temp;
					b ^= temp << 2;
					temp = ((a >>> 8) ^ b) & 0xff00ff;
					b ^= temp;
					a ^= temp << 8;
					temp = ((b >>> 1) ^ a) & 0x55555555;
					a ^= temp;
					b ^= temp << 1;

					r = (b << 1) | (b >>> 31);
					l = (a << 1) | (a >>> 31);
					kn = nk - 32;

					// two rounds per step, each using a pair of subkey words
					do {
						k1 = l ^ subs[kn + 1];
						c1 = (k1 >>> 4) | (k1 << 28) | 0xc040c040;
						k2 = (l ^ subs[kn]) | 0x80008000;
						r ^= spt0[c1 & 0x7f] | spt0[(c1 >>> 8) & 0xff]
								| spt1[(c1 >>> 16) & 0x7f]
								| spt1[(c1 >>> 24)]
								| spt0[k2 & 0x3f]
								| spt0[(k2 >>> 8) & 0xbf]
								| spt1[(k2 >>> 16) & 0x3f] | spt1[(k2 >>> 24) & 0xbf];

						k1 = r ^ subs[kn + 3];
						c1 = (k1 >>> 4) | (k1 << 28) | 0xc040c040;
						k2 = (r ^ subs[kn + 2]) | 0x80008000;
						l ^= spt0[c1 & 0x7f] | spt0[(c1 >>> 8) & 0xff]
								| spt1[(c1 >>> 16) & 0x7f]
								| spt1[(c1 >>> 24)]
								| spt0[k2 & 0x3f]
								| spt0[(k2 >>> 8) & 0xbf]
								| spt1[(k2 >>> 16) & 0x3f] | spt1[(k2 >>> 24) & 0xbf];
						kn += 4;
					} while (kn < nk);

					a = (r >>> 1) | (r << 31);
					b = (l >>> 1) | (l << 31);

					// unshuffle
					temp = ((b >>> 1) ^ a) & 0x55555555;
					a ^= temp;
					b ^= temp << 1;
					temp = ((a >>> 8) ^ b) & 0xff00ff;
					b ^= temp;
					a ^= temp << 8;
					temp = ((b >>> 2) ^ a) & 0x33333333;
					a ^= temp;
					b ^= temp << 2;
					temp = ((a >>> 16) ^ b) & 0xffff;
					b ^= temp;
					a ^= temp << 16;
					temp = ((b >>> 4) ^ a) & 0x0f0f0f0f;
					a ^= temp;
					b ^= temp << 4;
					nk += 32;
				} while (nk <= bsl);

				/*
				 * little-endian; write the two ints back to the bytestream
				 */
				if (bytesOut != null) {
					lsbf(a, bytesOut, outOffset, 4);
					lsbf(b, bytesOut, outOffset + 4, 4);
					outOffset += 8;
				}
			}
			return;
		} catch (Exception e) {
			throw new NullPointerException();
		}
	}

	/*
	 * Build the subkey schedule for the current key and record the direction
	 */
	protected void setEncrypting(boolean encrypting) {
		subKeys = computeSubKeys(encrypting);
		decrypting = !encrypting;
		return;
	}

	/*
	 * Derive 32 subkey words per 8 bytes of key material. For decryption the
	 * key blocks and their rounds are stored in reverse order; the round
	 * order alternates between consecutive key blocks.
	 */
	private int[] computeSubKeys(boolean encrypting) {
		int[] KnL = permTable;
		int c, d, temp;
		int keys = 0;
		int keyByteLength = keyBytes.length;
		int j, s, k1, k2, index;
		boolean roundsForward = encrypting;
		int[] newKeys = new int[4 * keyByteLength];

		// Turn the litte endian 64 bits into two 28 bit values, C and D
		do {
			c = lsbf(keyBytes, keys);
			d = lsbf(keyBytes, keys + 4);
			temp = (d >>> 4 ^ c) & 0x0f0f0f0f;
			c ^= temp;
			d ^= temp << 4;
			temp = (c << 18 ^ c) & 0xcccc0000;
			c ^= temp ^ temp >>> 18;
			temp = (d << 18 ^ d) & 0xcccc0000;
			d ^= temp ^ temp >>> 18;
			temp = (d >>> 1 ^ c) & 0x55555555;
			c ^= temp;
			d ^= temp << 1;
			temp = (c >>> 8 ^ d) & 0x00ff00ff;
			d ^= temp;
			c ^= temp << 8;
			temp = (d >>> 1 ^ c) & 0x55555555;
			c ^= temp;
			d ^= temp << 1;
			temp = (d << 16 & 0x00ff0000) | (d & 0x0000ff00)
					| (d >> 16 & 0x000000ff) | (c >> 4 & 0x0f000000);
			c = c & 0x0fffffff;
			d = temp;
			j = 0;

			// compute 16 subkeys, loop through shift/rotate/compute
			// s is the shift amount
			do {
				s = (0x7efc >> j & 1) == 1 ? 2 : 1;

				// c d shift S bits
				c = (c >>> s | c << (28 - s)) & 0x0fffffff;
				d = (d >>> s | d << (28 - s)) & 0x0fffffff;

				// set permutation of values within cd
				k1 = KnL[c & 0x3f] | KnL[0x40 | (c >> 6 & 3) | (c >> 7 & 0x3c)]
						| KnL[0x80 | (c >> 13 & 0xf) | (c >> 14 & 0x30)]
						| KnL[0xc0 | (c >> 20 & 1) | (c >> 21 & 6)
								| (c >> 22 & 0x38)];
				k2 = KnL[0x100 | (d & 0x3f)] | KnL[0x140 | (d >> 7 & 3) | (d >> 8 & 0x3c)]
						| KnL[0x180 | (d >> 15 & 0x3f)]
						| KnL[0x1c0 | (d >> 21 & 0xf) | (d >> 22 & 0x30)];

				// store set of permuted CD blocks, one pair per iteration
				index = (encrypting ? keys : keyByteLength - keys - 8) * 4
						+ (roundsForward ? j : 15 - j) * 2;
				newKeys[index] = k2 << 16 | k1 & 0xffff;
				temp = k1 >>> 16 | k2 & ~0xffff;
				newKeys[index + 1] = temp << 4 | temp >>> 28;

				// iterate down subKeys
			} while (++j < 16);

			roundsForward = !roundsForward;

			keys += 8;

			// repeat until key material is exhausted
		} while (keys < keyByteLength);

		return newKeys;
	}

	// Read up to eight bits from a string packing seven bits per character
	private static byte extractBits(String bits, int offset, int numbits) {

		// Set up variables for parse over the array of bits
		if (offset / 7 >= bits.length())
			return 0;
		byte value = (byte) bits.charAt(offset / 7);	// byte value
		int skip = offset % 7;							// 0th bit set
		value = (byte) (value & (0x7f >>> skip));		// Bitmask for value
		int bitset = numbits - (7 - skip);

		// Construct starting at the offset, shifting left
		if (bitset > 0) {
			value = (byte) ((value << bitset)
					| ((byte) bits.charAt(offset / 7 + 1) >>> (7 - bitset)));
		} else if (bitset < 0) {
			value = (byte) (value >>> (-bitset));
		}

		return value;
	}

	// Read a little-endian int from four bytes
	public static int lsbf(byte[] bytes, int i) {
		return ((bytes[i] & 0xff)) | ((bytes[i + 1] & 0xff) << 8)
				| ((bytes[i + 2] & 0xff) << 16)
				| (((bytes[i + 3] & 0xff)) << 24);
	}

	// Write the low bytes of an int in little-endian order
	public static void lsbf(int source, byte[] dest, int offset, int length) {
		int b = 0;
		do {
			dest[offset + b] = (byte) (source >>> (b * 8));
		} while (++b < length);
	}

	// Static lookup tables, built once from packed bit streams
	private static int[] spTable0, spTable1, permTable;

	// Encoded string table
	private static final String[] strings = new String[] {
				xorToString(xorToChars("")),
				xorToString(xorToChars("")),
				xorToString(xorToChars("")),
				xorToString(xorToChars("")),
				xorToString(xorToChars("")),
				xorToString(xorToChars("")),
				xorToString(xorToChars("")),
				xorToString(xorToChars(""))
										};

	static {

		// Set up a basic set of static tables
		spTable0 = new int[256];
		spTable1 = new int[256];

		// Packed source data, one stream per table
		String X = xorToString(xorToChars(""));
		String Y = xorToString(xorToChars(""));
		int[] spTable = spTable0;

		do {
			int bitOffset = 0;	// read position in the packed stream
			int bit = 63;		// bit of the current mask to test
			int repeats = 0;	// runs still to be laid over the same entries
			int value = 0;		// byte value to place
			long mask = 0L;		// entries of the current run that get the value
			int bytePos = 3;	// byte position within each table int

			do {
				int i = 0;
				do {
					if (mask == 0L) {

						// a zero byte skips a run of 64 entries
						if ((value = extractBits(X, bitOffset, 8) & 0xff) == 0) {
							bitOffset += 8;
							i += 64;
							continue;
						}
						bitOffset += 8;

						// 255 makes the following runs reuse the same entries
						if (value == 255) {
							repeats = 2;
							continue;
						}
						mask = 0L;
						for (int k = 0; k < 8; k++) {
							mask = mask << 8 | extractBits(X, bitOffset, 8) & 0xff;
							bitOffset += 8;
						}
					}
					if ((mask & 1L << bit) != 0L)
						spTable[i] |= value << bytePos * 8;
					i++;
					if (--bit < 0) {
						bit = 63;
						mask = 0L;
						if (repeats > 0) {
							repeats--;
							i -= 64;
						}
					}
				} while (i < 256);
			} while (--bytePos >= 0);
			if (spTable != spTable0)
				break;
			spTable = spTable1;
			X = Y;
		} while (true);

		// Set up static table for key permutation
		int intermediate_table[] = new int[512];
		permTable = intermediate_table;
		String X2 = xorToString(xorToChars(""));
		int bitIndex = 0;
		int base = 0;
		int entry = 0;

		// Unpack six bit positions into the permutation table
		do {
			byte position;
			if ((position = extractBits(X2, entry * 6, 6)) != 32) {
				int k = 0;
				do {
					if ((1 << bitIndex & k) != 0)
						intermediate_table[base + k] |= 1 << position;
				} while (++k < 64);
				if ((bitIndex = (bitIndex + 1) % 6) == 0)
					base += 64;
			}
		} while (++entry < 56 && base < intermediate_table.length);
	}

	// Convert a string to chars, masking a single character on its own
	private static char[] xorToChars(String x) {
		char[] carr = x.toCharArray();
		if (carr.length < 2 && carr.length != 0) {
			carr[0] ^= 110;
		}
		return carr;
	}

	// Convert an array of character values to a string
	private static String xorToString(char[] carr) {
		for (int offset = 0; offset < carr.length; offset++) {
			int toxor;
			switch (offset % 5) {
			default:
				toxor = 110;
				break;

			case 0:
				toxor = 105;
				break;

			case 1:
				toxor = 101;
				break;

			case 2:
				toxor = 126;
				break;

			case 3:
				toxor = 64;
				break;

			}
			carr[offset] ^= toxor;
		}

		return (new String(carr)).intern();
	}

}
