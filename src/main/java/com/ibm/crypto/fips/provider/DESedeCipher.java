package com.ibm.crypto.fips.provider;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements triple DES with a selectable cipher mode and padding.
 */
public final class DESedeCipher extends javax.crypto.CipherSpi implements BlockCipherApi, AlgorithmStatus {

    /** Buffer used to store residual data */
    private byte[] buffer = null;

    /**
     * Block size in bytes; smaller than 8 when a feedback size is given with the
     * mode
     */
    private int blockSize = 0;

    /** Number of bytes buffered */
    private int bufferedCount = 0;

    /**
     * Number of bytes that should stay in the buffer until doFinal (9 for mode
     * CTS)
     */
    private int lookahead = 0;

    /** Number of bytes remaining in the final block of output */
    private int pendingBytes = 8;

    /** Padding scheme, or null for none */
    private Padding padding = null;

    /** The block cipher that we are using */
    private BlockCipher engine = null;

    /**
     * Public constructor using mode 0 (ECB) and no padding.
     */
    public DESedeCipher() {
        IBMJCEFIPS.ensureInitialized();

        // check the FIPS state is valid and continue initialising
        boolean verified = IBMJCEFIPS.isClassVerified(this.getClass());
        if (!verified) {
            throw new SecurityException(strings[0]);
        }
        try {
            initState(); // create the underlying triple DES cipher
            blockSize = 8;
            buffer = new byte[blockSize << 1];
            mode = MODE_ECB;
            BlockwiseCipher ecb = new BlockwiseCipher();
            ecb.setCipher(state);
            engine = ecb;
            padding = new NullPadding();
        } catch (java.security.NoSuchAlgorithmException nsae) {
        }
    }

    /**
     * Alternative constructor to configure mode and padding of cipher
     * 
     * @exception java.security.NoSuchAlgorithmException
     *                if mode feedback size does not end in 0 (mod 8) or is
     *                greater than the block size
     * @exception javax.crypto.NoSuchPaddingException
     *                if the padding is not available
     */
    public DESedeCipher(String mode, String padding) throws java.security.NoSuchAlgorithmException,
            javax.crypto.NoSuchPaddingException {
        IBMJCEFIPS.ensureInitialized();

        // check the FIPS state is valid and continue initialising
        boolean verified = IBMJCEFIPS.isClassVerified(this.getClass());
        if (!verified) {
            throw new SecurityException(strings[0]);
        }
        initState(); // create the underlying triple DES cipher
        blockSize = 8;
        buffer = new byte[blockSize << 1];
        if (mode.equalsIgnoreCase(strings[1])) {
            this.mode = MODE_ECB;
            BlockwiseCipher ecb = new BlockwiseCipher();
            ecb.setCipher(state);
            engine = ecb;
        } else {
            engineSetMode(mode);
        }
        if (padding.equalsIgnoreCase(strings[23])) {
            this.padding = new NullPadding();
        } else {
            engineSetPadding(padding);
        }
    }

    /**
     * create the underlying triple DES cipher used by the modes
     */
    protected void initState() {
        state = new TripleDesCipher();
    }

    public boolean isFipsApproved() {
        return true;
    }

    /**
     * Set the mode to be used
     */
    protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
        if (SelfTest.isFipsRunnable()) {
            applyMode(mode);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Inner loop cipher mode setter.
     * 
     * <p>
     * Ensures CFB/OFB modes are provided with valid parameters.
     * 
     * @param mode
     *            The name of the cipher mode and an optional parameter in bits
     *            to determine the block size to use, appended to the name.
     * @throws java.security.NoSuchAlgorithmException
     *             if feedback size does not end in 0 (mod 8) or is greater than
     *             the block size
     */
    protected void applyMode(String mode) throws java.security.NoSuchAlgorithmException {
        if (mode == null) {
            throw new java.security.NoSuchAlgorithmException(strings[10]);
        }

        String modeName = mode.toUpperCase(java.util.Locale.ENGLISH);
        if (modeName.equals(strings[1])) {
            return; // remains MODE_ECB = 0, initialized in constructor
        } else if (modeName.equals(strings[7])) {
            this.mode = MODE_CBC;
            CipherBlockChaining cbc = new CipherBlockChaining();
            cbc.setCipher(state);
            engine = cbc;
        } else if (modeName.equals(strings[4])) {
            this.mode = MODE_CTS;
            engine = new CipherBlockChainingCTS(state);
            lookahead = 9;
            padding = null;
        } else if (modeName.startsWith(strings[12])) {
            this.mode = MODE_CFB;
            CipherFeedback cfb = null;
            if (mode.length() > 3) {
                Integer feedbackBitSize = null;
                try {
                    feedbackBitSize = Integer.valueOf(mode.substring(3));
                } catch (NumberFormatException nfe) {
                    throw new java.security.NoSuchAlgorithmException(strings[11] + mode + strings[9]);
                }
                int bitSize;
                if (feedbackBitSize == null || (bitSize = feedbackBitSize.intValue()) % 8 != 0
                        || (blockSize = bitSize >> 3) > 8) {
                    throw new java.security.NoSuchAlgorithmException(strings[5] + mode);
                }
                cfb = new CipherFeedback(blockSize);
            } else {
                cfb = new CipherFeedback();
            }
            cfb.setCipher(state);
            engine = cfb;
        } else if (modeName.startsWith(strings[8])) {
            this.mode = MODE_OFB;
            CfbMode ofb = null;
            if (mode.length() > 3) {
                Integer feedbackBitSize = null;
                try {
                    feedbackBitSize = Integer.valueOf(mode.substring(3));
                } catch (NumberFormatException nfe) {
                    throw new java.security.NoSuchAlgorithmException(strings[11] + mode + strings[9]);
                }
                int bitSize;
                if (feedbackBitSize == null || (bitSize = feedbackBitSize.intValue()) % 8 != 0
                        || (blockSize = bitSize >> 3) > 8) {
                    throw new java.security.NoSuchAlgorithmException(strings[5] + mode);
                }
                ofb = new CfbMode(blockSize);
            } else {
                ofb = new CfbMode();
            }
            ofb.setCipher(state);
            engine = ofb;
        } else if (modeName.equals(strings[3])) {
            this.mode = MODE_CTR;
            CtrMode ctr = new CtrMode();
            ctr.setCipher(state);
            engine = ctr;
        } else {
            throw new java.security.NoSuchAlgorithmException(strings[6] + mode + strings[2]);
        }
    }

    /**
     * Set the padding scheme to be used
     * 
     * @throws javax.crypto.NoSuchPaddingException
     *             if padding not available
     */
    protected void engineSetPadding(String padding) throws javax.crypto.NoSuchPaddingException {
        if (SelfTest.isFipsRunnable()) {
            applyPadding(padding);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Inner loop cipher padding setter.
     * 
     * <p>
     * Determines if we use an 8-byte block padding or no padding at all.
     * 
     * @param padding
     *            The name of the padding to set. A null value is rejected.
     * @throws javax.crypto.NoSuchPaddingException
     *             if padding is null or not available
     */
    protected void applyPadding(String padding) throws javax.crypto.NoSuchPaddingException {
        if (padding == null) {
            throw new javax.crypto.NoSuchPaddingException(strings[20]);
        } else if (padding.equalsIgnoreCase(strings[23])) {
            if (this.engine != null && mode == MODE_CTS) {
                this.padding = null;
                throw new javax.crypto.NoSuchPaddingException(((mode == MODE_CTS) ? strings[4] : strings[21])
                        + strings[22]);
            }
            return;
        } else if (padding.equalsIgnoreCase(strings[18])) {
            this.padding = new NoOpPadding(8);
        } else if (padding.equalsIgnoreCase(strings[19])) {
            this.padding = null;
        } else {
            throw new javax.crypto.NoSuchPaddingException(strings[24] + padding + strings[9]);
        }
    }

    /**
     * Get the block size of this cipher
     */
    protected int engineGetBlockSize() {
        if (SelfTest.isFipsRunnable()) {
            return blockSize();
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected int blockSize() {
        return 8;
    }

    /**
     * Gets the amount of space required to store the next processed buffer of user
     * data. This will take into account any residual data already stored up and
     * again may be different to the amount of space for raw output as many cipher
     * operations work on block boundaries.
     */
    protected int engineGetOutputSize(int length) {
        if (SelfTest.isFipsRunnable()) {
            return outputSizeFor(length);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected int outputSizeFor(int length) {
        int outLen = bufferedCount + length;
        if (padding == null) {
            return outLen;
        } else if (decrypting) {
            return outLen;
        } else if (blockSize != 8) {
            if (outLen < pendingBytes) {
                return pendingBytes;
            } else {
                return outLen + 8 - (outLen - pendingBytes) % 8;
            }
        } else {
            return outLen + padding.padLength(outLen);
        }
    }

    /**
     * Get the IV in use by this cipher
     */
    protected byte[] engineGetIV() {
        if (SelfTest.isFipsRunnable()) {
            return currentIv();
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected byte[] currentIv() {
        if (mode == MODE_ECB) {
            return null;
        }
        return ((FeedbackCipher) engine).getIV();
    }

    /**
     * Initialize the cipher for encrypt or decrypt. In a mode other than ECB a
     * randomly generated IV is used when a random source is supplied; decrypting
     * in such a mode is rejected because no IV is given.
     * 
     * @exception java.security.InvalidKeyException
     *                thrown if the key is null or an IV would be needed for
     *                decryption
     */
    protected void engineInit(int mode, java.security.Key key, java.security.SecureRandom random)
            throws java.security.InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            initCipher(mode, key, random);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void initCipher(int mode, java.security.Key key, java.security.SecureRandom random)
            throws java.security.InvalidKeyException {
        if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) { // Decrypt or unwrap
            if (this.mode != MODE_ECB) { // an IV is needed to decrypt in this mode
                throw new java.security.InvalidKeyException(strings[36]);
            }
            decrypting = true;
        } else { // Encrypt or wrap
            decrypting = false;
        }
        if (key == null) {
            throw new java.security.InvalidKeyException(strings[35]);
        }

        bufferedCount = 0;
        pendingBytes = 8;
        if (this.mode != MODE_ECB && random != null) {
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            try {
                engine.initWithSpec(key, ivSpec);
                state.setEncrypting(!decrypting);
            } catch (java.security.InvalidAlgorithmParameterException iape) {
            }
            return;
        }
        engine.setKey(key);
        state.setEncrypting(!decrypting);
    }

    /**
     * Initialize the cipher for encrypt or decrypt. In a mode other than ECB the
     * IV is taken from the spec, which must be an IvParameterSpec; without a spec
     * a randomly generated IV is used when a random source is supplied.
     * 
     * @exception java.security.InvalidKeyException
     *                thrown if the key is null
     * @exception java.security.InvalidAlgorithmParameterException
     *                thrown if spec is not an IV or no IV is given for decryption
     */
    protected void engineInit(int mode, java.security.Key key, java.security.spec.AlgorithmParameterSpec spec,
            java.security.SecureRandom random) throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        if (SelfTest.isFipsRunnable()) {
            initCipherWithSpec(mode, key, spec, random);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void initCipherWithSpec(int mode, java.security.Key key, java.security.spec.AlgorithmParameterSpec spec,
            java.security.SecureRandom random) throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) { // Decrypt or unwrap
            // Check for valid arguments
            if (this.mode != MODE_ECB && spec == null) { // an IV is needed to decrypt
                throw new java.security.InvalidAlgorithmParameterException(strings[36]);
            }
            decrypting = true;
        } else { // Encrypt or wrap
            decrypting = false;
        }
        if (key == null) {
            throw new java.security.InvalidKeyException(strings[35]);
        }

        bufferedCount = 0;
        pendingBytes = 8;
        if (this.mode == MODE_ECB) {
            engine.setKey(key);
            state.setEncrypting(!decrypting);
            return;
        }
        if (spec != null) {
            if (!(spec instanceof IvParameterSpec)) {
                throw new java.security.InvalidAlgorithmParameterException(strings[37]);
            }
            engine.initWithSpec(key, spec);
            if (this.mode != MODE_CFB && this.mode != MODE_OFB) {
                state.setEncrypting(!decrypting);
            } else {
                state.setEncrypting(true); // set to true for
                                           // cfb/ofb
            }
            return;
        } else if (random == null) { // no spec and no random source
            engine.setKey(key);
            if (this.mode != MODE_CFB && this.mode != MODE_OFB) {
                state.setEncrypting(!decrypting);
            } else {
                state.setEncrypting(true); // set to true for
                                           // cfb/ofb
            }
            return;
        } else { // if spec = null and random generator available, use random IV
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            engine.initWithSpec(key, ivSpec);
            if (this.mode != MODE_CFB && this.mode != MODE_OFB) {
                state.setEncrypting(!decrypting);
            } else {
                state.setEncrypting(true); // set to true for
                                           // cfb/ofb
            }
            return;
        }
    }

    /**
     * Initialize the cipher for encrypt or decrypt. The IvParameterSpec is taken
     * from the parameters, if any, and passed on to initCipherWithSpec.
     * 
     * @exception java.security.InvalidKeyException
     *                thrown if the key is null
     * @exception java.security.InvalidAlgorithmParameterException
     *                thrown if the parameters do not hold an IV
     */
    protected void engineInit(int mode, java.security.Key key, java.security.AlgorithmParameters params,
            java.security.SecureRandom random) throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        if (SelfTest.isFipsRunnable()) {
            initCipherWithParams(mode, key, params, random);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void initCipherWithParams(int mode, java.security.Key key, java.security.AlgorithmParameters params,
            java.security.SecureRandom random) throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (java.security.spec.InvalidParameterSpecException ipse) {
                throw new java.security.InvalidAlgorithmParameterException(strings[37]);
            }
        }
        initCipherWithSpec(mode, key, spec, random);
    }

    /**
     * Provide an update step for the cipher, returning the processed data in a
     * new array.
     */
    protected byte[] engineUpdate(byte[] in, int inOff, int inLen) {
        if (SelfTest.isFipsRunnable()) {
            return updateBlock(in, inOff, inLen);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected byte[] updateBlock(byte[] in, int inOff, int inLen) {
        byte[] temp = null;
        byte[] out = null;

        try {
            temp = new byte[outputSizeFor(inLen)];
            int outLen = updateInto(in, inOff, inLen, temp, 0);
            if (outLen == temp.length) {
                // Output fills the array exactly - just return it
                out = temp;
            } else {
                out = new byte[outLen];
                System.arraycopy(temp, 0, out, 0, outLen);
            }
        }

        // Space in the output array is guaranteed.
        catch (ShortBufferException sbe) {
        }

        return out;
    }

    /**
     * Provide an update method for the cipher. Whole blocks made of buffered and
     * new data are processed into the given output buffer, keeping back the
     * lookahead bytes (and a block when decrypting with padding); the rest is
     * buffered.
     * 
     * @exception ShortBufferException
     *                thrown if supplied output buffer is too short
     */

    protected int engineUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws javax.crypto.ShortBufferException {
        if (SelfTest.isFipsRunnable()) {
            return updateInto(in, inOff, inLen, out, outOff);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected int updateInto(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws javax.crypto.ShortBufferException {
        // Figure out how much data we can process now.
        int update = bufferedCount + inLen - lookahead; // subtract lookahead
                                                        // buffer
        if (padding != null && decrypting) {
            update -= 8; // keep the padded block back
        }
        int len = (update > 0) ? (update - (update % blockSize)) : 0;

        // Get enough output buffer.
        if ((out == null) || ((out.length - outOff) < len)) {
            throw new ShortBufferException(strings[13] + len + strings[14]);
        }

        if (len != 0) { // just bypass if new size is zero
            byte[] work = new byte[len]; // working array for segment that will
                                         // go into engine
            int inCount = len - bufferedCount; // number of input bytes going
                                               // into working array
            int offInc = inCount;
            int bufOff = bufferedCount;
            if (inCount < 0) {
                inCount = 0;
                offInc = 0;
                bufOff = len;
            }

            if (bufferedCount != 0) {
                System.arraycopy(buffer, 0, work, 0, bufOff);
            }
            if (inCount > 0) {
                System.arraycopy(in, inOff, work, bufOff, inCount);
            }

            try {
                if (decrypting) {
                    engine.decrypt(work, 0, len, out, outOff);
                } else {
                    engine.encrypt(work, 0, len, out, outOff);
                }
            }

            catch (IllegalBlockSizeException ibse) {
            }

            if (blockSize != 8) { // only when a feedback size below the
                                  // block size is used
                if (len < pendingBytes) {
                    pendingBytes -= len;
                } else {
                    pendingBytes = 8 - ((len - pendingBytes) % 8);
                }
            }

            // Adjust input data offset and length
            inLen -= offInc; // amount of data that needs to go into buffer (can
                             // be zero)
            inOff += offInc;
            outOff += len;

            // Save any left over data in the buffer
            bufferedCount -= bufOff;
            if (bufferedCount > 0) {
                System.arraycopy(buffer, bufOff, buffer, 0, bufferedCount);
            }
        }

        // If there's still some data that we didn't write out
        // then copy the rest of this input into the buffer.
        if (inLen > 0) {
            System.arraycopy(in, inOff, buffer, bufferedCount, inLen);
        }

        bufferedCount += inLen;
        return (len < 0) ? 0 : len;
    }

    /**
     * Provide a final step of the cipher, returning the processed data in a new
     * array.
     */
    protected byte[] engineDoFinal(byte[] in, int inOff, int inLen) throws javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException {
        if (SelfTest.isFipsRunnable()) {
            return finalBlock(in, inOff, inLen);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected byte[] finalBlock(byte[] in, int inOff, int inLen) throws javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException {
        byte[] temp = null;
        byte[] out = null;

        try {
            temp = new byte[outputSizeFor(inLen)];
            int outLen = finalInto(in, inOff, inLen, temp, 0);

            if (outLen < temp.length) {
                // Output is shorter than the array - copy into a new array
                out = new byte[outLen];
                if (outLen != 0) {
                    System.arraycopy(temp, 0, out, 0, outLen);
                }
            } else {
                out = temp;
            }
        }

        // Space in the output array is guaranteed.
        catch (ShortBufferException sbe) {
        }

        return out;
    }

    /**
     * Provide a final step of the cipher into a given output buffer. Buffered and
     * new data are padded when encrypting, processed, unpadded when decrypting,
     * and the cipher state is reset afterwards.
     * 
     * @exception javax.crypto.IllegalBlockSizeException
     *                Thrown if the data does not fill whole blocks
     * @exception ShortBufferException
     *                thrown if supplied output buffer is too short
     * @exception javax.crypto.BadPaddingException
     *                Thrown if unpadding fails
     */
    protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws javax.crypto.IllegalBlockSizeException, javax.crypto.ShortBufferException,
            javax.crypto.BadPaddingException {
        if (SelfTest.isFipsRunnable()) {
            return finalInto(in, inOff, inLen, out, outOff);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected int finalInto(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws javax.crypto.IllegalBlockSizeException, javax.crypto.ShortBufferException,
            javax.crypto.BadPaddingException {
        // Work out how much data we should process.
        int len = bufferedCount + inLen;
        int available = len;
        int padSize = 0;
        if (blockSize != 8) {
            if (len < pendingBytes) {
                pendingBytes -= len;
            } else {
                pendingBytes = 8 - ((len - pendingBytes) % 8);
            }
            padSize = pendingBytes;
        } else if (padding != null) {
            padSize = padding.padLength(len);
        }

        if (pendingBytes > 0 && pendingBytes != 8
                && padding != null && decrypting) {
            throw new javax.crypto.IllegalBlockSizeException(strings[34]);
        }
        if (!decrypting && padding != null) {
            len += padSize; // if encrypting, include pad length (for blocking)
        }

        // Get enough output buffer.
        if (out == null || ((out.length - outOff) < len && (!decrypting || padding == null))) {
            throw new ShortBufferException(strings[30] + (out.length - outOff) + strings[33] + len + strings[32]);
        }

        byte[] work = null;
        byte[] temp = null;
        int tempLen = 0;
        if (padding != null && !decrypting) { // padding while encrypting
            work = new byte[len];
            if (bufferedCount != 0) {
                System.arraycopy(buffer, 0, work, 0, bufferedCount);
            }
            if (inLen != 0) {
                System.arraycopy(in, inOff, work, bufferedCount, inLen);
            }
            padding.padWithLen(work, available, padSize);
            tempLen = processBlocks(work, 0, out, outOff, len);
        } else { // no padding to add
            byte[] target = out;
            int targetOff = outOff;
            if (padding != null) {
                temp = new byte[available];
                target = temp;
                targetOff = 0;
            }
            if (bufferedCount == 0) { // nothing buffered, process the input
                                      // directly
                tempLen = processBlocks(in, inOff, target, targetOff, inLen);
            } else {
                work = new byte[available];
                // Create a temp block to hold remaining data
                System.arraycopy(buffer, 0, work, 0, bufferedCount);
                if (inLen != 0) {
                    System.arraycopy(in, inOff, work, bufferedCount, inLen);
                }
                tempLen = processBlocks(work, 0, target, targetOff, available);
            }
            if (decrypting && padding != null) {
                tempLen = padding.unpad(temp, 0, tempLen);
                if (tempLen < 0) {
                    throw new javax.crypto.BadPaddingException(strings[31]);
                }
                if ((out.length - outOff) < tempLen) {
                    throw new ShortBufferException(strings[30] + (out.length - outOff) + strings[33] + tempLen
                            + strings[32]);
                }
                padSize = tempLen;
                // Copy just the data we need.

                for (int i = 0; i < padSize; i++) {
                    out[outOff + i] = temp[i];
                }
            }
        }
        // Finalize everything and return.
        bufferedCount = 0;
        pendingBytes = 8;
        if (mode != MODE_ECB) {
            ((FeedbackCipher) engine).reset();
        }
        return tempLen;
    }

    // Helper method processing block sized inputs
    //
    private int processBlocks(byte[] in, int inOff, byte[] out, int outOff, int len)
            throws javax.crypto.IllegalBlockSizeException {
        int result = len;
        if (in == null || len == 0) {
            return 0;
        }

        if (mode != MODE_CFB && mode != MODE_OFB && mode != MODE_CTR && mode != MODE_CTS && (len % blockSize) != 0) {
            if (padding != null) {
                throw new javax.crypto.IllegalBlockSizeException(strings[16] + blockSize + strings[17]);
            }
            throw new javax.crypto.IllegalBlockSizeException(strings[15] + blockSize + strings[17]);
        }

        if (decrypting) {
            engine.decryptStealing(in, inOff, len, out, outOff);
        } else {
            engine.encryptStealing(in, inOff, len, out, outOff);
        }
        return result;
    }

    /**
     * Get the parameters for this instance
     */
    protected java.security.AlgorithmParameters engineGetParameters() {
        if (SelfTest.isFipsRunnable()) {
            return buildParameters();
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected java.security.AlgorithmParameters buildParameters() {
        java.security.AlgorithmParameters params = null;
        if (mode == MODE_ECB) {
            return null;
        }

        byte[] iv = currentIv();
        if (iv == null) {
            return null;
        }
        IvParameterSpec spec = new IvParameterSpec(iv);
        try {
            params = java.security.AlgorithmParameters.getInstance(strings[28], strings[26]);
        } catch (java.security.NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[27]);
        } catch (java.security.NoSuchProviderException nspe) {
            throw new RuntimeException(strings[27]);
        }
        try {
            params.init(spec);
        } catch (java.security.spec.InvalidParameterSpecException ipse) {
            throw new RuntimeException(strings[29]);
        }
        return params;
    }

    /**
     * Get the size of a key if appropriate
     */
    protected int engineGetKeySize(java.security.Key key) throws java.security.InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            return keySizeOf(key);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected int keySizeOf(java.security.Key key) throws java.security.InvalidKeyException {
        int keySizeInBytes = key.getEncoded().length;
        if (keySizeInBytes != 24) {
            throw new java.security.InvalidKeyException();
        }
        return 168; // 3des is 168 bits
    }

    /**
     * Wrap a key by using it as the payload to the cipher
     * 
     * @exception java.security.InvalidKeyException
     *                if the key has no encoding
     * @exception javax.crypto.IllegalBlockSizeException
     *                thrown if the encoded key does not fit the blocks
     */
    protected byte[] engineWrap(java.security.Key key) throws javax.crypto.IllegalBlockSizeException,
            java.security.InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            return wrapKey(key);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected byte[] wrapKey(java.security.Key key) throws javax.crypto.IllegalBlockSizeException,
            java.security.InvalidKeyException {
        byte[] wrapped = null;
        try {
            byte[] raw = key.getEncoded();
            if (raw == null || raw.length == 0) {
                throw new java.security.InvalidKeyException(strings[25]);
            }
            wrapped = finalBlock(raw, 0, raw.length);
        }

        catch (javax.crypto.BadPaddingException bpe) {
        }

        return wrapped;
    }

    /**
     * Unwrap a key from a block of data using this cipher
     * 
     * @exception java.security.InvalidKeyException
     *                thrown if decrypting the wrapped data fails
     * @exception java.security.NoSuchAlgorithmException
     *                if the algorithm is unknown
     */
    protected java.security.Key engineUnwrap(byte[] key, String algo, int type)
            throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException {
        if (SelfTest.isFipsRunnable()) {
            return unwrapKey(key, algo, type);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected java.security.Key unwrapKey(byte[] key, String algo, int type)
            throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException {
        java.security.Key result = null;
        byte[] raw = null;

        // First get the encoded data
        try {
            raw = finalBlock(key, 0, key.length);
        } catch (javax.crypto.BadPaddingException bpe) {
            throw new java.security.InvalidKeyException();
        } catch (javax.crypto.IllegalBlockSizeException ibse) {
            throw new java.security.InvalidKeyException();
        }

        switch (type) {
        case Cipher.PUBLIC_KEY:
            result = com.ibm.crypto.fips.provider.ConstructKeys.constructPublicKey(raw, algo);
            break;
        case Cipher.PRIVATE_KEY:
            result = com.ibm.crypto.fips.provider.ConstructKeys.constructPrivateKey(raw, algo);
            break;
        case Cipher.SECRET_KEY:
            result = com.ibm.crypto.fips.provider.ConstructKeys.constructSecretKey(raw, algo);
            break;
        }
        return result;
    }

    private boolean decrypting = false; // true = decrypting data; false =
                                        // encrypting data

    protected int mode;

    protected static final int MODE_ECB = 0;

    protected static final int MODE_CBC = 1;

    protected static final int MODE_CFB = 2;

    protected static final int MODE_OFB = 3;

    protected static final int MODE_CTR = 4;

    private static final int MODE_CTS = 5;

    protected TripleDesCipher state;

    private static final String[] strings;

    static {
        // Decode the XOR-masked message strings
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[38];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 106;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
