/*
 * Implements an AES cipher for the JCE provider framework, selecting an ECB, CBC, CFB, OFB, CTR or
 * CTS block-mode object and an optional padding object. The engine methods first check the
 * provider self-test state, then hand off to matching protected helpers. Init resets the buffered
 * state, sets the key and IV on the mode object and validates the key through a KeyLengthCheck
 * shared with that mode. Update ciphers only whole units and keeps the remainder in a 32-byte
 * buffer. doFinal pads or unpads the last data and resets the state for the next operation.
 */
package com.ibm.crypto.fips.provider;

import javax.crypto.spec.IvParameterSpec;

public final class AESCipher extends javax.crypto.CipherSpi implements com.ibm.crypto.fips.provider.AESKeySizeTable,
		com.ibm.crypto.fips.provider.AlgorithmStatus {

	/**
	 * Holds input bytes carried between update calls; the first bufferedLength bytes are valid and
	 * always start at index 0.
	 */
	private byte[] buffer = null;

	/**
	 * Unit in which update ciphers data: 16, except after a CFB or OFB name carries a bit count,
	 * when it becomes that count divided by 8.
	 */
	private int blockSize = 0;

	private int bufferedLength = 0;

	/**
	 * Number of trailing bytes update leaves unprocessed; setModeByName sets it to 17 for CTS so
	 * the last block and more reach doFinal together.
	 */
	private int holdBackLength = 0;

	/**
	 * In segment modes, counts bytes left before the next 16-byte boundary, with 16 meaning
	 * aligned; init and doFinal reset it to 16.
	 */
	private int lastBlockRemaining = 16;

	/**
	 * A null value means no padding step; CTS always clears it.
	 */
	private com.ibm.crypto.fips.provider.Padding padding = null;

	private com.ibm.crypto.fips.provider.BlockCipher mode = null;

	private int modeId;

	/**
	 * Set by each init path from the opmode; decrypt and unwrap both count as decrypting.
	 */
	private boolean decrypting = false;

	/**
	 * Runs the provider initialization and class verification before any state exists, then
	 * defaults to ECB with NullPadding.
	 */
	public AESCipher() {
		super();
		com.ibm.crypto.fips.provider.IBMJCEFIPS.ensureInitialized();
		if (!com.ibm.crypto.fips.provider.IBMJCEFIPS.isClassVerified(getClass()))
			throw new SecurityException(STRINGS[4]);
		try {
			initKeyState();
			blockSize = 16;
			buffer = new byte[32];

			modeId = MODE_ECB;
			BlockwiseCipher bmode = new BlockwiseCipher();
			bmode.setCipher(keyState);
			mode = bmode;
			padding = new NullPadding(16);

		} catch (java.security.NoSuchAlgorithmException nsae) {
		}
	}

	/**
	 * A mode string equal to STRINGS[2] builds ECB directly, and a padding string equal to
	 * STRINGS[3] builds NullPadding; any other name goes through the same parsers used by
	 * engineSetMode and engineSetPadding.
	 */
	public AESCipher(String mode_str, String pad_str)
			throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException {

		super();
		com.ibm.crypto.fips.provider.IBMJCEFIPS.ensureInitialized();
		if (!com.ibm.crypto.fips.provider.IBMJCEFIPS.isClassVerified(getClass()))
			throw new SecurityException(STRINGS[4]);

		initKeyState();
		blockSize = 16;
		buffer = new byte[32];

		if (mode_str.equalsIgnoreCase(STRINGS[2])) {
			modeId = MODE_ECB;
			BlockwiseCipher bmode = new BlockwiseCipher();
			bmode.setCipher(keyState);
			mode = bmode;
		} else {
			setModeByName(mode_str);
		}
		if (pad_str.equalsIgnoreCase(STRINGS[3]))
			padding = new NullPadding(16);
		else
			setPaddingByName(pad_str);
	}

	/**
	 * Handed to each mode object at creation, and validate() is called right after each key
	 * reaches that mode.
	 */
	private KeyLengthCheck keyState;

	private void initKeyState() {
		keyState = new KeyLengthCheck();
	}

	public boolean isFipsApproved() {
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////
	// //////////////////// CipherSpi implementation //////////////////////////
	// ///////////////////////////////////////////////////////////////////////

	protected void engineSetMode(String modeName) throws java.security.NoSuchAlgorithmException {
		// Every engine method in this class uses this gate: it runs its helper only while
		// SelfTest.isFipsRunnable() holds and throws FIPSRuntimeException otherwise.
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			setModeByName(modeName);
		else
			throw new FIPSRuntimeException();
	}

	protected void setModeByName(String modeName) throws java.security.NoSuchAlgorithmException {
		if (modeName == null)
			throw new java.security.NoSuchAlgorithmException(STRINGS[31]);

		// Comparison uses an upper-cased copy with a fixed locale, so the result does not depend
		// on the default locale.
		String upper = modeName.toUpperCase(java.util.Locale.ENGLISH);

		// The ECB name returns at once, keeping the mode object that is already set, which after
		// construction is the ECB one.
		if (upper.equals(STRINGS[2])) {
			return;
		} else if (upper.equals(STRINGS[26])) {
			modeId = MODE_CBC;
			CipherBlockChaining c = new CipherBlockChaining();
			c.setCipher(keyState);
			mode = c;
		} else if (upper.startsWith(STRINGS[22])) {
			modeId = MODE_CFB;
			CipherFeedbackMode f = null;
			// Characters after the first three are parsed as a bit count that must be a multiple
			// of 8 with ival>>3 at most 16; for example 64 gives an 8-byte segment and blockSize
			// 8.
			if (modeName.length() > 3) {
				Integer i = null;
				try {
					i = Integer.valueOf(modeName.substring(3));
				} catch (NumberFormatException nfe) {
					throw new java.security.NoSuchAlgorithmException(STRINGS[28] + modeName + STRINGS[24]);
				}
				int ival;
				if (i != null && (ival = i.intValue()) % 8 == 0
						&& (blockSize = ival >> 3) <= 16)
					f = new CipherFeedbackMode(blockSize);
				else
					throw new java.security.NoSuchAlgorithmException(STRINGS[21] + modeName);
			} else {
				// With no bit count, the segment is a full 16-byte block.
				f = new CipherFeedbackMode(16);
			}

			f.setCipher(keyState);
			mode = f;
		} else if (upper.equals(STRINGS[23])) {
			modeId = MODE_CTS;
			mode = new CipherBlockChainingCTS(keyState);
			// Makes update hold back 17 bytes and drops padding, so CTS output length equals input
			// length.
			holdBackLength = 17;
			padding = null;
		} else if (upper.startsWith(STRINGS[29])) {
			modeId = MODE_OFB;
			// The OFB branch parses its bit count the same way as CFB and builds a CfbMode with
			// the resulting segment size.
			CfbMode o = null;
			if (modeName.length() > 3) {
				Integer i = null;
				try {
					i = Integer.valueOf(modeName.substring(3));
				} catch (NumberFormatException nfe) {
					throw new java.security.NoSuchAlgorithmException(STRINGS[28] + modeName + STRINGS[24]);
				}
				int ival;
				if (i != null && (ival = i.intValue()) % 8 == 0
						&& (blockSize = ival >> 3) <= 16)
					o = new CfbMode(blockSize);
				else
					throw new java.security.NoSuchAlgorithmException(STRINGS[21] + modeName);
			} else {
				o = new CfbMode(16);
			}

			o.setCipher(keyState);
			mode = o;
		} else if (upper.equals(STRINGS[30])) {
			modeId = MODE_CTR;
			CtrMode ctr = new CtrMode();
			ctr.setCipher(keyState);
			mode = ctr;
		} else {
			throw new java.security.NoSuchAlgorithmException(STRINGS[25] + modeName + STRINGS[27]);
		}
	}

	protected void engineSetPadding(String paddingScheme) throws javax.crypto.NoSuchPaddingException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			setPaddingByName(paddingScheme);
		else
			throw new FIPSRuntimeException();
	}

	/**
	 * Each matching name replaces the padding object, except the STRINGS[3] name, which keeps the
	 * current one and is rejected under CTS.
	 */
	protected void setPaddingByName(String paddingScheme) throws javax.crypto.NoSuchPaddingException {
		if (paddingScheme == null)
			throw new javax.crypto.NoSuchPaddingException(STRINGS[34]);

		if (paddingScheme.equalsIgnoreCase(STRINGS[3]))
			if (mode != null && modeId == MODE_CTS) {
				padding = null;
				throw new javax.crypto.NoSuchPaddingException((modeId == MODE_CTS ? STRINGS[23] : STRINGS[37])
						+ STRINGS[36]);
			} else {
				return;
			}
		else if (paddingScheme.equalsIgnoreCase(STRINGS[33]))
			padding = new NoOpPadding(16);
		else if (paddingScheme.equalsIgnoreCase(STRINGS[35]))
			padding = null;
		else
			throw new javax.crypto.NoSuchPaddingException(STRINGS[38] + paddingScheme + STRINGS[24]);
	}

	protected int engineGetBlockSize() {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return blockSize();
		else
			throw new FIPSRuntimeException();
	}

	/**
	 * Always 16, so engineGetBlockSize reports 16 even when a CFB or OFB segment is shorter.
	 */
	protected int blockSize() {
		return 16;
	}

	/**
	 * Returns the bytes that buffered data plus inSize can produce: unpadded or decrypting gives
	 * the plain sum, a 16-byte unit adds the padding length, and segment modes round up to the
	 * tracked 16-byte boundary.
	 */
	protected int outputSize(int inSize) {
		int totalSize = bufferedLength + inSize;

		if (padding == null)
			return totalSize;

		if (decrypting)
			return totalSize;

		if (blockSize == 16) {
			return totalSize + padding.padLength(totalSize);
		}

		// Data that does not reach the boundary still reserves the rest of the block; with
		// lastBlockRemaining 16 and 5 bytes the result is 16.
		if (totalSize < lastBlockRemaining) {
			return lastBlockRemaining;
		}

		// Example: lastBlockRemaining 16 and totalSize 20 gives 20 + 16 - 4 = 32, the end of the
		// second block.
		return totalSize + 16 - (totalSize - lastBlockRemaining) % 16;
	}

	protected int engineGetOutputSize(int inputLen) {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return outputSize(inputLen);
		else
			throw new FIPSRuntimeException();
	}

	protected byte[] engineGetIV() {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return getIvBytes();
		else
			throw new FIPSRuntimeException();
	}

	protected byte[] getIvBytes() {
		// ECB has no IV; every other mode object is cast to FeedbackCipher to read it.
		if (modeId == MODE_ECB)
			return null;
		return ((FeedbackCipher) mode).getIV();
	}

	protected java.security.AlgorithmParameters engineGetParameters() {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return getParametersImpl();
		else
			throw new FIPSRuntimeException();
	}

	/**
	 * Returns null for ECB or when the mode has no IV; otherwise it wraps the IV in an
	 * AlgorithmParameters object obtained by the names STRINGS[10] and STRINGS[11].
	 */
	protected java.security.AlgorithmParameters getParametersImpl() {
		if (modeId == MODE_ECB)
			return null;
		byte[] value = null;
		if ((value = getIvBytes()) == null)
			return null;

		IvParameterSpec iv = new IvParameterSpec(value);
		java.security.AlgorithmParameters ap = null;
		try {
			ap = java.security.AlgorithmParameters.getInstance(STRINGS[10], STRINGS[11]);
		} catch (java.security.NoSuchAlgorithmException nsae) {
			throw new RuntimeException(STRINGS[9]);
		} catch (java.security.NoSuchProviderException nspe) {
			throw new RuntimeException(STRINGS[9]);
		}
		try {
			ap.init(iv);
		} catch (java.security.spec.InvalidParameterSpecException ipse) {
			throw new RuntimeException(STRINGS[8]);
		}
		return ap;
	}

	protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
			throws java.security.InvalidKeyException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			initImpl(opmode, key, random);
		else
			throw new FIPSRuntimeException();
	}

	protected void engineInit(int opmode, java.security.Key key, java.security.AlgorithmParameters params,
			java.security.SecureRandom random) throws java.security.InvalidKeyException,
			java.security.InvalidAlgorithmParameterException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			initWithParams(opmode, key, params, random);
		else
			throw new FIPSRuntimeException();
	}

	protected void engineInit(int opmode, java.security.Key key,
			java.security.spec.AlgorithmParameterSpec aid, java.security.SecureRandom random)
			throws java.security.InvalidKeyException,
			java.security.InvalidAlgorithmParameterException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			initWithSpec(opmode, key, aid, random);
		else
			throw new FIPSRuntimeException();
	}

	protected void initImpl(int opmode, java.security.Key key, java.security.SecureRandom random)
			throws java.security.InvalidKeyException {
		// Without parameters, decrypting is allowed only in ECB, since the other modes would have
		// no IV to start from.
		if ((opmode == javax.crypto.Cipher.DECRYPT_MODE)
				|| (opmode == javax.crypto.Cipher.UNWRAP_MODE)) {
			if (modeId == MODE_ECB) {
				decrypting = true;
			} else {
				throw new java.security.InvalidKeyException(STRINGS[5]);
			}
		} else {
			decrypting = false;
		}

		if (key == null) {
			throw new java.security.InvalidKeyException(STRINGS[6]);
		}

		// Discards any data left in the buffer from a previous operation.
		bufferedLength = 0;
		lastBlockRemaining = 16;

		// For feedback modes with a SecureRandom, a fresh 16-byte IV is drawn; otherwise only the
		// key is set.
		if (modeId != MODE_ECB && random != null) {
			byte[] v = new byte[16];
			random.nextBytes(v);
			IvParameterSpec iv = new IvParameterSpec(v);
			try {
				mode.initWithSpec(key, iv);
				keyState.validate();
			} catch (java.security.InvalidAlgorithmParameterException iape) {
			}
		} else {
			mode.setKey(key);
			keyState.validate();
		}
	}

	protected void initWithParams(int opmode, java.security.Key key,
			java.security.AlgorithmParameters params, java.security.SecureRandom random)
			throws java.security.InvalidKeyException,
			java.security.InvalidAlgorithmParameterException {
		// AlgorithmParameters are turned into an IvParameterSpec and then follow the same path as
		// an explicit spec.
		java.security.spec.AlgorithmParameterSpec aid = null;
		if (params != null) {
			try {
				aid = params.getParameterSpec(IvParameterSpec.class);
			} catch (java.security.spec.InvalidParameterSpecException ipse) {
				throw new java.security.InvalidAlgorithmParameterException(STRINGS[7]);
			}
		}
		initWithSpec(opmode, key, aid, random);

	}

	protected void initWithSpec(int opmode, java.security.Key key,
			java.security.spec.AlgorithmParameterSpec aid, java.security.SecureRandom random)
			throws java.security.InvalidKeyException,
			java.security.InvalidAlgorithmParameterException {
		if ((opmode == javax.crypto.Cipher.DECRYPT_MODE)
				|| (opmode == javax.crypto.Cipher.UNWRAP_MODE)) {
			// Non-ECB decryption requires a spec because the IV cannot be generated.
			if (modeId != MODE_ECB && aid == null)
				throw new java.security.InvalidAlgorithmParameterException(STRINGS[5]);
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null) {
			throw new java.security.InvalidKeyException(STRINGS[6]);
		}

		bufferedLength = 0;
		lastBlockRemaining = 16;

		if (modeId == MODE_ECB) {
			mode.setKey(key);
			keyState.validate();
			return;
		}

		IvParameterSpec iv = null;
		// IV source in order of precedence: the caller's spec, then the key alone when no random
		// is given, then a random 16-byte IV.
		if (aid != null) {
			if (!(aid instanceof IvParameterSpec))
				throw new java.security.InvalidAlgorithmParameterException(STRINGS[7]);
			iv = (IvParameterSpec) aid;
			mode.initWithSpec(key, iv);
			keyState.validate();
		} else if (random == null) {
			mode.setKey(key);
			keyState.validate();
		} else { // random != null
			byte[] v = new byte[16];
			random.nextBytes(v);
			iv = new IvParameterSpec(v);
			mode.initWithSpec(key, iv);
			keyState.validate();
		}
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return updateImpl(input, inputOffset, inputLen);
		else
			throw new FIPSRuntimeException();
	}

	/**
	 * Allocates the full predicted output size, runs the array-based update and trims the result
	 * when fewer bytes were produced.
	 */
	protected byte[] updateImpl(byte[] input, int inputOffset, int inputLen) {
		byte[] result = null;
		try {
			byte[] buffer = new byte[engineGetOutputSize(inputLen)];
			int len = engineUpdate(input, inputOffset, inputLen, buffer, 0);
			if (len == buffer.length)
				result = buffer;
			else {
				result = new byte[len];
				System.arraycopy(buffer, 0, result, 0, len);
			}
		} catch (javax.crypto.ShortBufferException sbe) {
		}
		return result;
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws javax.crypto.ShortBufferException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return updateIntoImpl(input, inputOffset, inputLen, output, outputOffset);
		else
			throw new FIPSRuntimeException();
	}

	protected int updateIntoImpl(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws javax.crypto.ShortBufferException {
		// Works out how many bytes can be ciphered now: total available minus the CTS hold-back,
		// minus one 16-byte block when decrypting with padding so unpad can see it in doFinal,
		// rounded down to whole units.
		int totalSize = bufferedLength + inputLen;
		totalSize -= holdBackLength;
		if (padding != null && decrypting)
			totalSize -= 16;
		int len = 0;
		if (totalSize > 0)
			len = totalSize - totalSize % blockSize;
		if (output == null || output.length - outputOffset < len)
			throw new javax.crypto.ShortBufferException(STRINGS[1] + len + STRINGS[0]);
		if (len != 0) {
			byte[] plaintext = new byte[len];
			int fromBuffer = -1, copylen = -1;
			// Buffered bytes are used first; when len is smaller than what is buffered, only len
			// of them are taken and none from input.
			if ((len - bufferedLength) < 0) {
				copylen = 0;
				fromBuffer = len;
			} else {
				copylen = len - bufferedLength;
				fromBuffer = bufferedLength;
			}
			// Builds one contiguous array of buffered bytes followed by input bytes so the mode
			// sees whole units.
			if (bufferedLength != 0) {
				System.arraycopy(buffer, 0, plaintext, 0, fromBuffer);
			}
			if (copylen > 0) {
				System.arraycopy(input, inputOffset, plaintext, fromBuffer, copylen);
			}
			try {
				if (decrypting)
					mode.decrypt(plaintext, 0, len, output, outputOffset);
				else
					mode.encrypt(plaintext, 0, len, output, outputOffset);
			} catch (javax.crypto.IllegalBlockSizeException ibse) {
			}

			// Advances the 16-byte boundary counter for segment modes; with 16 remaining and len
			// 20 it becomes 16 - (4 % 16) = 12.
			if (blockSize != 16)
				if (len < lastBlockRemaining) {
					lastBlockRemaining -= len;
				} else {
					lastBlockRemaining = 16 - (len - lastBlockRemaining) % 16;
				}

			inputLen -= copylen;
			inputOffset += copylen;
			outputOffset += len;

			// Shifts the unused buffered bytes to index 0 to keep the buffer's start-at-zero rule.
			bufferedLength -= fromBuffer;
			if (bufferedLength > 0) {
				System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedLength);
			}
		}
		// The unprocessed input tail is appended after the remaining buffered bytes.
		if (inputLen > 0) {
			System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLen);
		}
		bufferedLength += inputLen;
		if (len < 0)
			len = 0;
		return len;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return doFinalImpl(input, inputOffset, inputLen);
		else
			throw new FIPSRuntimeException();
	}

	protected byte[] doFinalImpl(byte[] input, int inputOffset, int inputLen)
			throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
		byte[] result = null;
		try {
			// Sizes a scratch array by outputSize, runs the array-based doFinal and returns an
			// exact-length copy when fewer bytes were written.
			byte[] buffer = new byte[outputSize(inputLen)];
			int len = doFinalIntoImpl(input, inputOffset, inputLen, buffer, 0);
			if (len < buffer.length) {
				result = new byte[len];
				if (len != 0)
					System.arraycopy(buffer, 0, result, 0, len);
			} else {
				result = buffer;
			}
		} catch (javax.crypto.ShortBufferException sbe) {
		}
		return result;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws javax.crypto.ShortBufferException,
			javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return doFinalIntoImpl(input, inputOffset, inputLen, output, outputOffset);
		else
			throw new FIPSRuntimeException();
	}

	protected int doFinalIntoImpl(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws javax.crypto.ShortBufferException,
			javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {

		final int entirePlaintext = bufferedLength + inputLen;

		int paddingLen = 0;
		int ciphertextSize = entirePlaintext;
		// Segment modes pad up to the next 16-byte boundary, so the padding length is the updated
		// lastBlockRemaining; 16-byte modes ask the padding object.
		if (blockSize != 16) { // OFB and CFB
			if (entirePlaintext < lastBlockRemaining) {
				lastBlockRemaining -= entirePlaintext;
			} else {
				lastBlockRemaining = 16
						- (entirePlaintext - lastBlockRemaining) % 16;
			}
			// Example: lastBlockRemaining 16 and 20 bytes total give lastBlockRemaining 12, so 12
			// padding bytes and 32 bytes out.
			paddingLen = lastBlockRemaining;
		} else {
			if (padding != null)
				paddingLen = padding.padLength(entirePlaintext);
		}
		// Padded decryption in a segment mode is accepted only when the data ends exactly on a
		// 16-byte boundary, that is when the counter is back at 16.
		if (!(lastBlockRemaining <= 0 || lastBlockRemaining == 16 || padding == null) && decrypting) {
			throw new javax.crypto.IllegalBlockSizeException(STRINGS[19]);
		}
		if (!decrypting && padding != null) {
			ciphertextSize += paddingLen;
		}
		int buflen = 0;

		// The space check is skipped for padded decryption because the final length is known only
		// after unpad, and it is checked again there.
		if (output == null || 
		    ((output.length - outputOffset) < ciphertextSize
				&& !(decrypting && padding != null)))
			throw new javax.crypto.ShortBufferException(STRINGS[18] + (output.length - outputOffset)
					+ STRINGS[20] + ciphertextSize + STRINGS[17]);
		byte[] ciphertext = null, plaintext = null;

		// Padded encryption copies buffered and input bytes into one array of the padded size,
		// fills the padding and ciphers it all at once.
		if (padding != null && !decrypting) {
			plaintext = new byte[ciphertextSize];

			if (bufferedLength != 0) {
				System.arraycopy(buffer, 0, plaintext, 0, bufferedLength);
			}
			if (inputLen != 0) {
				System.arraycopy(input, inputOffset, plaintext, bufferedLength, inputLen);
			}
			padding.padWithLen(plaintext, entirePlaintext, paddingLen);
			buflen = cipherBlocks(plaintext, 0, output, outputOffset, ciphertextSize);

		} else {
			// Without padding, output is written directly at outputOffset; padded decryption
			// instead goes into a temporary array so the padding can be removed before copying.
			ciphertext = output;
			buflen = outputOffset;
			if (padding != null) {
				ciphertext = new byte[entirePlaintext];
				buflen = 0;
			}
			if (bufferedLength == 0) {
				buflen = cipherBlocks(input, inputOffset, ciphertext, buflen, inputLen);
			} else {
				plaintext = new byte[entirePlaintext];
				System.arraycopy(buffer, 0, plaintext, 0, bufferedLength);
				if (inputLen != 0) {
					System.arraycopy(input, inputOffset, plaintext, bufferedLength, inputLen);
				}
				// cipherBlocks returns the byte count and not an offset, so buflen holds the
				// number of bytes produced.
				buflen = cipherBlocks(plaintext, 0, ciphertext, buflen, entirePlaintext);
			}
		}
		if (decrypting && padding != null) {
			// A negative result from unpad means the padding did not verify.
			if ((buflen = padding.unpad(ciphertext, 0, buflen)) < 0) {
				throw new javax.crypto.BadPaddingException(STRINGS[16]);
			}
			if (output.length - outputOffset < buflen) {
				throw new javax.crypto.ShortBufferException(STRINGS[18]
						+ (output.length - outputOffset) + STRINGS[20] + buflen + STRINGS[17]);
			}
			for (int i = 0; i < buflen; i++) {
				output[outputOffset + i] = ciphertext[i];
			}
		}
		// Clears buffered data and resets the feedback mode so the cipher can be reused for
		// another operation without a new init.
		bufferedLength = 0;
		lastBlockRemaining = 16;
		if (modeId != MODE_ECB) {
			((FeedbackCipher)mode).reset();
		}
		return buflen;
	}

	/**
	 * Ciphers exactly len bytes and returns len, or 0 for a null source or zero length.
	 */
	private int cipherBlocks(byte[] plaintext, int plainOffset, byte[] ciphertext, int cipherOffset,
			int len) throws javax.crypto.IllegalBlockSizeException {

		if ((plaintext == null) || len == 0)
			return 0;

		// Stream-like and stealing modes accept any length; ECB and CBC require a multiple of
		// blockSize, and the message depends on whether padding is set.
		if ((modeId == MODE_CFB) || (modeId == MODE_OFB) || (modeId == MODE_CTS) || (modeId == MODE_CTR)) {
			// requires no checks for block size
		} else sizecheck:{
			if ((len % blockSize) == 0) {
				break sizecheck;
			} else {
				if (padding != null) {
					throw new javax.crypto.IllegalBlockSizeException(STRINGS[13] + blockSize + STRINGS[14]);
				}
				throw new javax.crypto.IllegalBlockSizeException(STRINGS[12] + blockSize + STRINGS[14]);
			}
		}

		// Every mode goes through the stealing entry points; CipherBlockChainingCTS handles the
		// stealing and the other mode objects receive the same call.
		if (decrypting)
			mode.decryptStealing(plaintext, plainOffset, len, ciphertext, cipherOffset);
		else
			mode.encryptStealing(plaintext, plainOffset, len, ciphertext, cipherOffset);

		return len;
	}

	protected byte[] engineWrap(java.security.Key keyToBeWrapped)
			throws javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return wrapImpl(keyToBeWrapped);
		else
			throw new FIPSRuntimeException();
	}

	/**
	 * Encrypts the key's encoded bytes with one doFinal call; a key with null or empty encoding is
	 * rejected.
	 */
	protected byte[] wrapImpl(java.security.Key keyToBeWrapped)
			throws javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException {
		byte[] temp;
		byte[] enc = null;

		try {
			if ((temp = keyToBeWrapped.getEncoded()) == null || temp.length == 0) {
				throw new java.security.InvalidKeyException(STRINGS[32]);
			}
			enc = doFinalImpl(temp, 0, temp.length);
		} catch (javax.crypto.BadPaddingException bpe) {
		}
		return enc;
	}

	protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws java.security.InvalidKeyException,
			java.security.NoSuchAlgorithmException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return unwrapImpl(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		else
			throw new FIPSRuntimeException();
	}

	protected java.security.Key unwrapImpl(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws java.security.InvalidKeyException,
			java.security.NoSuchAlgorithmException {
		byte[] temp = null;
		try {
			// Decrypts the wrapped bytes first; padding or length failures are reported as
			// InvalidKeyException.
			temp = doFinalImpl(wrappedKey, 0, wrappedKey.length);
		} catch (javax.crypto.BadPaddingException bpe) {
			throw new java.security.InvalidKeyException();
		} catch (javax.crypto.IllegalBlockSizeException ibse) {
			throw new java.security.InvalidKeyException();
		}

		java.security.Key key = null;
		// Rebuilds the key from the decrypted bytes by key type; an unknown type returns null.
		switch (wrappedKeyType) {
		case javax.crypto.Cipher.PUBLIC_KEY:
			key = com.ibm.crypto.fips.provider.ConstructKeys.constructPublicKey(temp, wrappedKeyAlgorithm);
			break;
		case javax.crypto.Cipher.PRIVATE_KEY:
			key = com.ibm.crypto.fips.provider.ConstructKeys.constructPrivateKey(temp, wrappedKeyAlgorithm);
			break;
		case javax.crypto.Cipher.SECRET_KEY:
			key = com.ibm.crypto.fips.provider.ConstructKeys.constructSecretKey(temp, wrappedKeyAlgorithm);
			break;
		default:
			break;
		}
		return key;
	}

	protected int engineGetKeySize(java.security.Key key) throws java.security.InvalidKeyException {
		if (com.ibm.crypto.fips.provider.SelfTest.isFipsRunnable())
			return keySizeImpl(key);
		else
			throw new FIPSRuntimeException();
	}

	/**
	 * Reports the key size in bits from its encoded length, for example 32 bytes gives 256, when
	 * KeyLengthCheck accepts that length.
	 */
	protected int keySizeImpl(java.security.Key key) throws java.security.InvalidKeyException {

		byte[] temp = key.getEncoded();
		if (KeyLengthCheck.isValidLength(temp.length))
			return temp.length * 8;
		else
			throw new java.security.InvalidKeyException(STRINGS[15] + temp.length + STRINGS[14]);
	}

	/**
	 * Mode identifiers compared through modeId when choosing IV handling, size checks and output
	 * rules.
	 */
	private static final int MODE_ECB = 0;

	private static final int MODE_CBC = 1;

	private static final int MODE_CFB = 2;

	private static final int MODE_OFB = 3;

	private static final int MODE_CTR = 4;

	private static final int MODE_CTS = 5;

	/**
	 * Message and name table used by the exceptions and name comparisons, filled once by the
	 * static block below.
	 */
	private static final String[] STRINGS;

	// decodes the XOR-obfuscated message table
	static {
		// Each pass of the outer loop turns the current string into its final form and stores it,
		// then picks the next index through current.
		String strings[] = new String[39];
		String target[] = strings;
		int index = 0;
		String s = "";
		int next = -1;
		table: do {
			int current = next;
			char chars[] = s.toCharArray();
			int length = chars.length;
			int pos = 0;
			// The inner loop alternates between a check and a step that XORs one character with
			// one of five constants chosen by pos % 5, until every character has been changed
			// once.
			boolean check = (length != 1 ? true : false);
			do {
				if (!check) {
					int at = pos;
					do {
						char c = chars[at];
						int key;
						switch (pos % 5) {
						case 0: // '\0'
							key = 34;
							break;

						case 1: // '\001'
							key = 115;
							break;

						case 2: // '\002'
							key = 50;
							break;

						case 3: // '\003'
							key = 44;
							break;

						default:
							key = 2;
							break;
						}
						chars[at] = (char) (c ^ key);
						pos++;
						if (length != 0)
							break;
						at = length;
					} while (true);
					check = true;
					continue;
				}
				if (length > pos) {
					check = false;
					continue;
				}
				// The finished value is interned before it is stored.
				String value = new String(chars).intern();
				switch (current) {
				// Trace: the first pass has current -1 and takes the default branch to store index
				// 0, case 0 then stores index 1, and so on until case 37 stores index 38, filling
				// all 39 slots.
				case 0: // '\0'
					target[index] = value;
					target = strings;
					index = 2;
					s = "";
					next = 1;
					continue table;

				case 1: // '\001'
					target[index] = value;
					target = strings;
					index = 3;
					s = "";
					next = 2;
					continue table;

				case 2: // '\002'
					target[index] = value;
					target = strings;
					index = 4;
					s = "";
					next = 3;
					continue table;

				case 3: // '\003'
					target[index] = value;
					target = strings;
					index = 5;
					s = "";
					next = 4;
					continue table;

				case 4: // '\004'
					target[index] = value;
					target = strings;
					index = 6;
					s = "";
					next = 5;
					continue table;

				case 5: // '\005'
					target[index] = value;
					target = strings;
					index = 7;
					s = "";
					next = 6;
					continue table;

				case 6: // '\006'
					target[index] = value;
					target = strings;
					index = 8;
					s = "";
					next = 7;
					continue table;

				case 7: // '\007'
					target[index] = value;
					target = strings;
					index = 9;
					s = "";
					next = 8;
					continue table;

				case 8: // '\b'
					target[index] = value;
					target = strings;
					index = 10;
					s = "";
					next = 9;
					continue table;

				case 9: // '\t'
					target[index] = value;
					target = strings;
					index = 11;
					s = "";
					next = 10;
					continue table;

				case 10: // '\n'
					target[index] = value;
					target = strings;
					index = 12;
					s = "";
					next = 11;
					continue table;

				case 11: // '\013'
					target[index] = value;
					target = strings;
					index = 13;
					s = "";
					next = 12;
					continue table;

				case 12: // '\f'
					target[index] = value;
					target = strings;
					index = 14;
					s = "";
					next = 13;
					continue table;

				case 13: // '\r'
					target[index] = value;
					target = strings;
					index = 15;
					s = "";
					next = 14;
					continue table;

				case 14: // '\016'
					target[index] = value;
					target = strings;
					index = 16;
					s = "";
					next = 15;
					continue table;

				case 15: // '\017'
					target[index] = value;
					target = strings;
					index = 17;
					s = "";
					next = 16;
					continue table;

				case 16: // '\020'
					target[index] = value;
					target = strings;
					index = 18;
					s = "";
					next = 17;
					continue table;

				case 17: // '\021'
					target[index] = value;
					target = strings;
					index = 19;
					s = "";
					next = 18;
					continue table;

				case 18: // '\022'
					target[index] = value;
					target = strings;
					index = 20;
					s = "";
					next = 19;
					continue table;

				case 19: // '\023'
					target[index] = value;
					target = strings;
					index = 21;
					s = "";
					next = 20;
					continue table;

				case 20: // '\024'
					target[index] = value;
					target = strings;
					index = 22;
					s = "";
					next = 21;
					continue table;

				case 21: // '\025'
					target[index] = value;
					target = strings;
					index = 23;
					s = "";
					next = 22;
					continue table;

				case 22: // '\026'
					target[index] = value;
					target = strings;
					index = 24;
					s = "";
					next = 23;
					continue table;

				case 23: // '\027'
					target[index] = value;
					target = strings;
					index = 25;
					s = "";
					next = 24;
					continue table;

				case 24: // '\030'
					target[index] = value;
					target = strings;
					index = 26;
					s = "";
					next = 25;
					continue table;

				case 25: // '\031'
					target[index] = value;
					target = strings;
					index = 27;
					s = "";
					next = 26;
					continue table;

				case 26: // '\032'
					target[index] = value;
					target = strings;
					index = 28;
					s = "";
					next = 27;
					continue table;

				case 27: // '\033'
					target[index] = value;
					target = strings;
					index = 29;
					s = "";
					next = 28;
					continue table;

				case 28: // '\034'
					target[index] = value;
					target = strings;
					index = 30;
					s = "";
					next = 29;
					continue table;

				case 29: // '\035'
					target[index] = value;
					target = strings;
					index = 31;
					s = "";
					next = 30;
					continue table;

				case 30: // '\036'
					target[index] = value;
					target = strings;
					index = 32;
					s = "";
					next = 31;
					continue table;

				case 31: // '\037'
					target[index] = value;
					target = strings;
					index = 33;
					s = "";
					next = 32;
					continue table;

				case 32: // ' '
					target[index] = value;
					target = strings;
					index = 34;
					s = "";
					next = 33;
					continue table;

				case 33: // '!'
					target[index] = value;
					target = strings;
					index = 35;
					s = "";
					next = 34;
					continue table;

				case 34: // '"'
					target[index] = value;
					target = strings;
					index = 36;
					s = "";
					next = 35;
					continue table;

				case 35: // '#'
					target[index] = value;
					target = strings;
					index = 37;
					s = "";
					next = 36;
					continue table;

				case 36: // '$'
					target[index] = value;
					target = strings;
					index = 38;
					s = "";
					next = 37;
					continue table;

				// Last entry; breaking out of the outer loop ends the fill.
				case 37: // '%'
					target[index] = value;
					break table;

				default:
					target[index] = value;
					target = strings;
					index = 1;
					s = "";
					next = 0;
					continue table;
				}
			} while (true);
		} while (true);
		// Published only after all 39 entries are set.
		STRINGS = strings;
	}
}
