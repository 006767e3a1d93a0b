/*
 * Offers AES in GCM mode through the JCE CipherSpi interface as a one-shot cipher, and passes the
 * real encryption and authentication to an AESGCMCrypt engine. Each engine* entry point first
 * checks SelfTest.isFipsRunnable(), throws FIPSRuntimeException if that fails, and otherwise calls
 * a protected worker. An init call must come first. It records the direction, builds or accepts a
 * GCM parameter spec, stores that spec in both parameters and gcmParameters, and keys the engine.
 * All data goes through doFinal, because the update methods throw. After each encryption the
 * stored parameters are replaced to match the tag and IV that were produced.
 */
package com.ibm.crypto.fips.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class AESGCMCipher extends CipherSpi
        implements AESKeySizeTable, AlgorithmStatus {

    /**
     * All access to the GCM parameter spec class goes through this helper: its Class object, its
     * constructor, and its tag length, IV and AAD accessors.
     */
    private GCMHelper gcmHelper = new GCMHelper();

    /**
     * Created once in the constructor and re-keyed by every init. It holds the IV, AAD and tag
     * between init and doFinal.
     */
    private AESGCMCrypt engine = null;

    /**
     * Set to true by init for DECRYPT_MODE or UNWRAP_MODE and false for any other mode. It selects
     * both the output-size formula and the branch taken in doFinalInto.
     */
    private boolean decrypting = false;

    /**
     * The tag length for output sizing is read from this field. getParams returns this same object
     * to callers.
     */
    private AlgorithmParameters parameters;

    /**
     * Kept alongside parameters, and read in doFinalInto for the AAD when GCMHelper.aadSupported
     * is set.
     */
    private GCMParameters gcmParameters;

    /**
     * Construction fails with a SecurityException carrying strings[2] unless the provider reports
     * this class as verified.
     */
    public AESGCMCipher() {
        IBMJCEFIPS.ensureInitialized();

        if (!IBMJCEFIPS.isClassVerified(this.getClass()))
            throw new SecurityException(strings[2]);

        engine = new AESGCMCrypt();
    }

    public boolean isFipsApproved() {
        return true;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
            int inputLength) throws IllegalBlockSizeException,
            BadPaddingException {

        if (!SelfTest.isFipsRunnable()) {
            throw new FIPSRuntimeException();
        }

        return doFinal(input, inputOffset, inputLength);
    }

    /**
     * Allocates the result from the tag length in parameters. With a 128-bit tag and 32 input
     * bytes, encryption allocates 32 + 16 = 48 bytes and decryption allocates 32 - 16 = 16. It
     * then fills the array through the output-array engineDoFinal, which repeats the self-test
     * check.
     */
    protected byte[] doFinal(byte[] input, int inputOffset, int inputLength)
            throws IllegalBlockSizeException, BadPaddingException {

        try {
            byte[] output = null;

            if (!decrypting)
                output = new byte[inputLength
                        + gcmHelper.callGetTLen(parameters
                                .getParameterSpec(gcmHelper.getGCMClass()))
                        / 8];
            else
                output = new byte[inputLength
                        - gcmHelper.callGetTLen(parameters
                                .getParameterSpec(gcmHelper.getGCMClass()))
                        / 8];

            engineDoFinal(input, inputOffset, inputLength, output, 0);
            return output;
        } catch (InvalidParameterSpecException pse) {
            throw new IllegalBlockSizeException(pse.getMessage());
        } catch (ShortBufferException sbe) {
            throw new IllegalBlockSizeException(sbe.getMessage());
        }
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLength,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        if (SelfTest.isFipsRunnable()) {
            return doFinalInto(input, inputOffset, inputLength, output,
                    outputOffset);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Runs the whole GCM operation in one call. It returns the bytes written: inputLength plus the
     * tag length when encrypting, or inputLength minus the tag length when decrypting.
     */
    protected int doFinalInto(byte[] input, int inputOffset, int inputLength,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        // When AAD support is reported, the AAD in the stored spec is pushed into the engine
        // before each operation. Because the engine's setAAD replaces its AAD, this overrides
        // anything passed through engineUpdateAAD.
        if (GCMHelper.aadSupported) {
            try {
                AlgorithmParameterSpec algorithmParameterSpec = gcmParameters
                        .getSpec(gcmHelper.getGCMClass());
                engine.setAAD(gcmHelper.callGetAAD(algorithmParameterSpec));
            } catch (InvalidParameterSpecException ipse) {
                throw new RuntimeException(ipse.getMessage());
            }
        }

        AlgorithmParameterSpec algorithmParameterSpec = null;
        byte[] tagBuffer = null;

        if (!decrypting) {
            // The required room comes from getOutputSizeFor, so a 20-byte input with a 128-bit tag
            // needs at least 36 bytes after outputOffset.
            if ((output.length - outputOffset) < getOutputSizeFor(inputLength)) {
                throw new ShortBufferException(strings[4]);
            }
            // Both branches encrypt the same way. The new spec's tag length is the tag's byte
            // count times 8, so a 16-byte tag gives 128. Only the AAD-capable branch also copies
            // the engine's AAD into the spec.
            if (GCMHelper.aadSupported) {
                engine.encrypt(input, inputOffset, inputLength, output,
                        outputOffset);
                algorithmParameterSpec = gcmHelper.callGCMConstructorIntBA(
                        engine.getTag().length * 8, engine.getIV());
                gcmHelper.callSetAAD(algorithmParameterSpec, engine.getAAD());
            } else {
                engine.encrypt(input, inputOffset, inputLength, output,
                        outputOffset);
                algorithmParameterSpec = gcmHelper.callGCMConstructorIntBA(
                        engine.getTag().length * 8, engine.getIV());
            }

            // Keep the parameters in line with the tag and IV just used
            try {
                parameters = AlgorithmParameters.getInstance(strings[0]);
                parameters.init(algorithmParameterSpec);
                gcmParameters = new GCMParameters();
                gcmParameters.setSpec(algorithmParameterSpec);
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae.getMessage());
            } catch (InvalidParameterSpecException ipse) {
                throw new RuntimeException(ipse.getMessage());
            }
        } else {
            // The tag is taken from the end of the input
            try {
                // The tag length comes from the stored parameters. With inputOffset 0, inputLength
                // 48 and a 128-bit tag, bytes 32 to 47 become tagBuffer. setTag must run before
                // decrypt, because the engine checks against this tag and takes its tag length
                // from it.
                algorithmParameterSpec = parameters
                        .getParameterSpec(gcmHelper.getGCMClass());

                tagBuffer = new byte[gcmHelper
                        .callGetTLen(algorithmParameterSpec) / 8];
                System.arraycopy(input, inputOffset + inputLength
                        - (gcmHelper.callGetTLen(algorithmParameterSpec) / 8),
                        tagBuffer, 0, tagBuffer.length);
                engine.setTag(tagBuffer);

                engine.decrypt(input, inputOffset, inputLength, output,
                        outputOffset);

            } catch (InvalidParameterSpecException ipse) {
                throw new RuntimeException(ipse.getMessage());
            }
        }

        // tagBuffer is always non-null here when decrypting, because the decrypt branch assigns it
        // before anything that could return.
        return decrypting ? inputLength - tagBuffer.length
                : inputLength + engine.getTag().length;
    }

    protected int engineGetBlockSize() {
        if (SelfTest.isFipsRunnable()) {
            return getBlockSize();
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * The AES block size in bytes, fixed whatever the key size.
     */
    protected int getBlockSize() {
        return 16;
    }

    protected byte[] engineGetIV() {
        if (SelfTest.isFipsRunnable()) {
            return getIV();
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Returns the engine's copy of the IV. After an init without a spec or random, this is the IV
     * the engine generated itself.
     */
    protected byte[] getIV() {
        return engine.getIV();
    }

    protected int engineGetOutputSize(int inputLength) {
        if (SelfTest.isFipsRunnable()) {
            return getOutputSizeFor(inputLength);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Uses the same formula as doFinal: inputLength plus tLen/8 when encrypting, inputLength minus
     * tLen/8 when decrypting. For example, 100 bytes with a 96-bit tag gives 112 or 88. A spec
     * that cannot be read becomes a ProviderException carrying strings[7].
     */
    protected int getOutputSizeFor(int inputLength) {
        try {
            if (!decrypting) {
                return (inputLength + gcmHelper.callGetTLen(parameters
                        .getParameterSpec(gcmHelper.getGCMClass())) / 8);
            } else {
                return inputLength
                        - gcmHelper.callGetTLen(parameters
                                .getParameterSpec(gcmHelper.getGCMClass())) / 8;
            }
        } catch (InvalidParameterSpecException ipse) {
            throw new ProviderException(strings[7]);
        }
    }

    protected AlgorithmParameters engineGetParameters() {
        if (SelfTest.isFipsRunnable()) {
            return getParams();
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Returns the field itself, so after an encryption it reflects the tag and IV just produced.
     */
    protected AlgorithmParameters getParams() {
        return parameters;
    }

    protected void engineInit(int mode, Key key, SecureRandom random)
            throws InvalidKeyException {

        if (SelfTest.isFipsRunnable()) {
            initWithRandom(mode, key, random);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Generates a fresh 16-byte IV, from the caller's SecureRandom or from a new default one when
     * null, and pairs it with a 128-bit tag length. The same spec goes to parameters,
     * gcmParameters and the engine.
     */
    protected void initWithRandom(int mode, Key key, SecureRandom random)
            throws InvalidKeyException {

        if ((mode == Cipher.DECRYPT_MODE) || (mode == Cipher.UNWRAP_MODE)) {
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[1]);
        }

        try {
            byte[] ivectorBytes = new byte[16];
            SecureRandom ivecSRandom = (random == null) ? new SecureRandom()
                    : random;
            ivecSRandom.nextBytes(ivectorBytes);

            AlgorithmParameterSpec algorithmParameterSpec = gcmHelper
                    .callGCMConstructorIntBA(128, ivectorBytes);
            try {
                parameters = AlgorithmParameters.getInstance(strings[0]);
                parameters.init(algorithmParameterSpec);

                gcmParameters = new GCMParameters();
                gcmParameters.setSpec(algorithmParameterSpec);
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae.getMessage());
            } catch (InvalidParameterSpecException ipse) {
                throw new RuntimeException(ipse.getMessage());
            }
            engine.initWithKeySpec(key, algorithmParameterSpec);
        } catch (InvalidAlgorithmParameterException iape) {
            // won't happen
        }
    }

    protected void engineInit(int mode, Key key,
            AlgorithmParameterSpec paramSpec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (SelfTest.isFipsRunnable()) {
            initWithSpec(mode, key, paramSpec, random);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Handles three cases. An explicit spec must be an instance of the GCM class, or strings[8] is
     * thrown. With no spec and no random, the engine picks its own IV and both parameter fields
     * keep their earlier values. With only a random, a 16-byte IV and a 128-bit tag spec are
     * generated here.
     */
    protected void initWithSpec(int mode, Key key,
            AlgorithmParameterSpec paramSpec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        if ((mode == Cipher.DECRYPT_MODE) || (mode == Cipher.UNWRAP_MODE)) {
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[1]);
        } else if (paramSpec != null) {
            if (gcmHelper.getGCMClass().isInstance(paramSpec)) {
                try {
                    parameters = AlgorithmParameters.getInstance(strings[0]);
                    parameters.init(paramSpec);

                    gcmParameters = new GCMParameters();
                    gcmParameters.setSpec(paramSpec);
                } catch (NoSuchAlgorithmException nsae) {
                    throw new RuntimeException(nsae.getMessage());
                } catch (InvalidParameterSpecException ipse) {
                    // Unlike initWithRandom, a spec that AlgorithmParameters rejects is reported
                    // to the caller as InvalidAlgorithmParameterException.
                    throw new InvalidAlgorithmParameterException(
                            ipse.getMessage());
                }
                engine.initWithKeySpec(key, paramSpec);
            } else {
                throw new InvalidAlgorithmParameterException(strings[8]);
            }
        } else if (random == null) {
            engine.initWithKey(key);
        } else {
            byte[] ivBytes = new byte[16];
            random.nextBytes(ivBytes);

            AlgorithmParameterSpec algorithmParameterSpec = gcmHelper
                    .callGCMConstructorIntBA(128, ivBytes);
            try {
                parameters = AlgorithmParameters.getInstance(strings[0]);
                parameters.init(algorithmParameterSpec);
                gcmParameters = new GCMParameters();
                gcmParameters.setSpec(algorithmParameterSpec);
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae.getMessage());
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(ipse.getMessage());
            }
            engine.initWithKeySpec(key, algorithmParameterSpec);
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameters algParams, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (SelfTest.isFipsRunnable()) {
            initWithParams(opmode, key, algParams, random);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Pulls a GCM spec out of algParams and reuses the spec-based init. A null algParams leaves
     * paramSpec null, so the key-only or random-IV branch of initWithSpec is taken.
     */
    protected void initWithParams(int opmode, Key key,
            AlgorithmParameters algParams, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[1]);
        }

        AlgorithmParameterSpec paramSpec = null;

        if (algParams != null) {
            try {

                paramSpec = algParams.getParameterSpec(gcmHelper
                        .getGCMClass());
            } catch (InvalidParameterSpecException ipse) {
                // Any AlgorithmParameters that cannot yield the GCM spec class is rejected with
                // strings[8], the same message used for a wrong spec type.
                throw new InvalidAlgorithmParameterException(strings[8]);
            }
        }

        // Going back through engineInit repeats the self-test check and sets decrypting a second
        // time from the same opmode.
        engineInit(opmode, key, paramSpec, random);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (SelfTest.isFipsRunnable()) {
            setModeInternal(mode);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Accepts any mode name without checking it.
     */
    protected void setModeInternal(String mode) throws NoSuchAlgorithmException {
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {

        if (SelfTest.isFipsRunnable()) {
            setPaddingInternal(padding);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Accepts any padding name without checking it.
     */
    protected void setPaddingInternal(String padding)
            throws NoSuchPaddingException {
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (SelfTest.isFipsRunnable()) {
            return updateNotSupported(input, inputOffset, inputLen);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Incremental processing is not offered. Every call throws, so all data must go through
     * doFinal.
     */
    protected byte[] updateNotSupported(byte[] input, int inputOffset,
            int inputLen) {
        throw new ProviderException(strings[3]);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {

        if (SelfTest.isFipsRunnable()) {
            return updateNotSupportedInto(input, inputOffset, inputLen, output,
                    outputOffset);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected int updateNotSupportedInto(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {

        throw new ProviderException(strings[3]);
    }

    protected void engineUpdateAAD(byte[] inputBuffer, int inputOffset,
            int inputLen) {
        if (SelfTest.isFipsRunnable()) {
            updateAAD(inputBuffer, inputOffset, inputLen);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Copies only the requested slice, so the engine never holds the caller's array. Each call
     * replaces the earlier AAD rather than adding to it.
     */
    protected void updateAAD(byte[] inputBuffer, int inputOffset, int inputLen) {
        byte[] AAD = new byte[inputLen];
        System.arraycopy(inputBuffer, inputOffset, AAD, 0, inputLen);
        engine.setAAD(AAD);
    }

    protected void engineUpdateAAD(ByteBuffer src) {
        if (SelfTest.isFipsRunnable()) {
            updateAADBuffer(src);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Reads everything between position and limit, which leaves src with no bytes remaining. Like
     * the array form, it replaces any earlier AAD.
     */
    protected void updateAADBuffer(ByteBuffer src) {
        byte[] srcBuf = new byte[src.remaining()];
        src.get(srcBuf, 0, srcBuf.length);
        engine.setAAD(srcBuf);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            return keySizeOf(key);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * The length check is on the encoded key bytes, and the result is in bits. A 32-byte key
     * returns 256. A rejected length is reported as strings[6], then the length, then strings[5].
     */
    protected int keySizeOf(Key key) throws InvalidKeyException {
        byte[] encoded = key.getEncoded();

        if (!KeyLengthCheck.isValidLength(encoded.length)) {
            throw new InvalidKeyException(strings[6] + encoded.length
                    + strings[5]);
        } else {
            return encoded.length << 3;
        }
    }

    /**
     * Filled once by the static block below and read by index as exception messages and as the
     * AlgorithmParameters algorithm name.
     */
    private static final String[] strings;

    static {
        // Each entry is decoded on its own by XORing every character with masks 99, 126, 124, 36
        // and 52, chosen by index % 5. Index 6, for example, uses 126. The flag alternates each
        // decode step with the end check.
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        String[] ss = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            char[] ac = encoded[k].toCharArray();
            int i1 = ac.length;
            int j = 0;
            boolean flag = i1 == 1;
            while (true) {
                if (flag) {
                    int mask;
                    switch (j % 5) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 126;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    default:
                        mask = 52;
                        break;
                    }
                    ac[j] = (char) (ac[j] ^ mask);
                    j++;
                    flag = false;
                } else if (i1 <= j) {
                    break;
                } else {
                    flag = true;
                }
            }
            ss[k] = new String(ac).intern();
        }
        strings = ss;
    }
}
