/*
 * Signs and verifies caller-supplied data with raw RSA through the JCA Signature API, without
 * hashing the input here. Init stores the key components and empties the buffer. Each update
 * appends to a growing byte buffer. Sign or verify passes at most the first 36 buffered bytes to
 * Pkcs1RsaSignature and empties the buffer again. Init must come before sign or verify, since both
 * read the stored modulus and exponents. Each engine hook shown with a gate runs only when
 * SelfTest.isFipsRunnable() is true and otherwise throws FIPSRuntimeException.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public final class DatawithRSA extends Signature implements AlgorithmStatus {
    /**
     * Key components copied by initSignKey or initVerifyKey. A later init overwrites only the
     * fields that its key type supplies.
     */
    private BigInteger modulus;

    private BigInteger publicExponent;

    private BigInteger privateExponent;

    private BigInteger primeP;

    private BigInteger primeQ;

    private BigInteger primeExponentP;

    private BigInteger primeExponentQ;

    private BigInteger crtCoefficient;

    /**
     * True only after init with an RSAPrivateCrtKey. It makes signBuffered use the CRT signing
     * path instead of the modulus and private exponent pair.
     */
    private boolean useCrt;

    private String hashName = null;

    /**
     * Initial buffer capacity, and the spare room added each time the buffer is reallocated.
     */
    private static final int BUFFER_BLOCK = 256;

    /**
     * Number of valid bytes at the start of buffer. It is reset to 0 by each init and by each sign
     * or verify, so a signature covers only the data since the last of these.
     */
    private int bufferedLength = 0;

    private byte[] buffer = new byte[BUFFER_BLOCK];

    /**
     * Filled once by the static block. Entry 2 is the algorithm name handed to Signature, and
     * entries 0 and 1 prefix the invalid-key messages.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        // Fills one slot per pass of the outer loop: the first pass (state -1) writes slot 0,
        // state 0 writes slot 1, and state 1 writes slot 2 and publishes the array. Within a pass,
        // each character is XORed with a key picked by its index, and the result is interned.
        String[] decoded = new String[3];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int state = -1;
        decode: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] work = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] cursor = work;
                    int at = pos;
                    while (true) {
                        char ch = cursor[at];
                        int key;
                        // The key cycles with period 5: indexes 0, 5, 10 use the first value,
                        // indexes 1, 6, 11 the second, and so on.
                        switch (pos % 5) {
                            case 0:
                                key = 14;
                                break;
                            case 1:
                                key = 34;
                                break;
                            case 2:
                                key = 71;
                                break;
                            case 3:
                                key = 93;
                                break;
                            default:
                                key = 122;
                                break;
                        }
                        cursor[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        cursor = work;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                // Once pos reaches the length, every character has been transformed. currentState
                // then decides the slot for this value and which pass follows.
                if (limit <= pos) {
                    String value = new String(work).intern();
                    switch (currentState) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    public DatawithRSA() {
        // Registers under the name held in strings[2].
        super(strings[2]);
    }

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    @Override
    protected void engineSetParameter(String param, Object value) {
        // The self-test gate: the helper runs only when SelfTest.isFipsRunnable() is true.
        if (SelfTest.isFipsRunnable()) {
            applySetting(param, value);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Ignores every parameter name and value, so engineSetParameter has no effect once the gate
     * passes.
     */
    protected void applySetting(String param, Object value) {}

    @Override
    protected Object engineGetParameter(String param) {
        if (SelfTest.isFipsRunnable()) {
            return getSetting(param);
        }
        throw new FIPSRuntimeException();
    }

    protected Object getSetting(String param) {
        // No parameters are supported, so every name yields null.
        return null;
    }

    @Override
    protected void engineInitSign(PrivateKey privKey) throws InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            initSignKey(privKey);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * The CRT test must come first because RSAPrivateCrtKey extends RSAPrivateKey; a CRT key would
     * otherwise take the plain branch and lose its CRT components. A plain key has no public
     * exponent, so the length check receives null for it. Any other key type is rejected with its
     * toString appended to strings[0].
     */
    protected void initSignKey(PrivateKey privKey) throws InvalidKeyException {
        final java.security.interfaces.RSAPrivateCrtKey crtkey;
        final java.security.interfaces.RSAPrivateKey key;
        if (privKey instanceof java.security.interfaces.RSAPrivateCrtKey) {
            crtkey = (java.security.interfaces.RSAPrivateCrtKey) privKey;
            this.useCrt = true;
            this.modulus = crtkey.getModulus();
            this.publicExponent = crtkey.getPublicExponent();
            this.primeP = crtkey.getPrimeP();
            this.primeQ = crtkey.getPrimeQ();
            this.primeExponentP = crtkey.getPrimeExponentP();
            this.primeExponentQ = crtkey.getPrimeExponentQ();
            this.crtCoefficient = crtkey.getCrtCoefficient();
            this.privateExponent = crtkey
                    .getPrivateExponent();
            RSAKeyFactory.checkKeyLengthAligned(this.modulus.bitLength(), this.publicExponent);
        }
        else if (privKey instanceof java.security.interfaces.RSAPrivateKey) {
            key = (java.security.interfaces.RSAPrivateKey) privKey;
            this.useCrt = false;
            this.modulus = key.getModulus();
            this.privateExponent = key.getPrivateExponent();
            RSAKeyFactory.checkKeyLengthAligned(this.modulus.bitLength(), null);
        } else {
            throw new InvalidKeyException(strings[0] + privKey);
        }
        // Drops data buffered before this init, so it cannot leak into the next signature.
        this.bufferedLength = 0;
    }

    @Override
    protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
        if (SelfTest.isFipsRunnable()) {
            initVerifyKey(pubKey);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Only RSAPublicKey is accepted. The buffer is emptied before the length check, so a key that
     * fails that check still discards the buffered data.
     */
    protected void initVerifyKey(PublicKey pubKey) throws InvalidKeyException {
        if (!(pubKey instanceof java.security.interfaces.RSAPublicKey)) {
            throw new InvalidKeyException(strings[1] + pubKey);
        }
        final java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) pubKey;
        this.modulus = key.getModulus();
        this.publicExponent = key.getPublicExponent();
        this.bufferedLength = 0;
        RSAKeyFactory.checkKeyLengthAligned(this.modulus.bitLength(), this.publicExponent);
    }

    @Override
    protected void engineUpdate(byte b) {
        if (SelfTest.isFipsRunnable()) {
            bufferByte(b);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    protected void bufferByte(byte b) {
        // Grows when adding one byte would leave no spare slot. For example, with capacity 256 and
        // 255 bytes held, the test 256 <= 256 is true, so a 511-byte array is allocated, the 255
        // bytes are copied, and the new byte lands at index 255.
        if (this.buffer.length <= this.bufferedLength + 1) {
            byte[] temp = new byte[this.bufferedLength + BUFFER_BLOCK];
            System.arraycopy(this.buffer, 0, temp, 0, this.bufferedLength);
            this.buffer = temp;
        }
        this.buffer[this.bufferedLength] = b;
        this.bufferedLength++;
    }

    @Override
    protected void engineUpdate(byte[] b, int offset, int len) {
        // The new capacity is the current length plus len plus one block. With 200 bytes held and
        // len 100, the test 256 <= 300 is true, giving a 556-byte array. System.arraycopy throws
        // IndexOutOfBoundsException if offset and len run past b.
        if (this.buffer.length <= this.bufferedLength + len) {
            byte[] temp = new byte[this.bufferedLength + len + BUFFER_BLOCK];
            System.arraycopy(this.buffer, 0, temp, 0, this.bufferedLength);
            this.buffer = temp;
        }
        System.arraycopy(b, offset, this.buffer, this.bufferedLength, len);
        this.bufferedLength += len;
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            return signBuffered();
        }
        throw new FIPSRuntimeException();
    }

    /**
     * Only the first 36 buffered bytes are signed; anything after them is discarded. With 50 bytes
     * buffered, clearData holds bytes 0 to 35; with 20, it holds all 20; with none, an empty array
     * is signed. nkeys holds the big-endian two's-complement encodings from toByteArray and is
     * used only on the non-CRT path.
     */
    protected byte[] signBuffered() throws SignatureException {
        byte[] clearData = null;
        final byte[][] nkeys = { this.modulus
                .toByteArray(), this.privateExponent
                .toByteArray() };
        int lengthToUse = 36;
        if (this.bufferedLength >= lengthToUse) {
            clearData = new byte[lengthToUse];
            System.arraycopy(this.buffer, 0, clearData, 0, clearData.length);
        } else {
            clearData = new byte[this.bufferedLength];
            System.arraycopy(this.buffer, 0, clearData, 0, clearData.length);
            lengthToUse = this.bufferedLength;
        }
        // Cleared before signing, so the buffered data is gone even if the signing call throws.
        this.bufferedLength = 0;
        if (this.useCrt) {
            // The CRT path needs all eight key components stored by initSignKey.
            return Pkcs1RsaSignature.rsaCrtSignDigest(this.modulus, this.publicExponent, this.privateExponent, this.primeP, this.primeQ, this.primeExponentP, this.primeExponentQ, this.crtCoefficient, clearData, 0, lengthToUse, null, true);
        }

        return Pkcs1RsaSignature.pkcs1SignDigest(nkeys, clearData, 0, lengthToUse, null);
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (SelfTest.isFipsRunnable()) {
            return verifyBuffered(signature);
        }
        throw new FIPSRuntimeException();
    }

    /**
     * Applies the same 36-byte cap as signBuffered. Unlike signing, an empty buffer makes
     * verification return false at once, without calling Pkcs1RsaSignature.
     */
    protected boolean verifyBuffered(byte[] signature) throws SignatureException {
        byte[] clearData = null;
        final byte[][] nkeys = { this.modulus
                .toByteArray(), this.publicExponent
                .toByteArray() };
        int lengthToUse = 36;
        if (this.bufferedLength >= lengthToUse) {
            clearData = new byte[lengthToUse];
            System.arraycopy(this.buffer, 0, clearData, 0, clearData.length);
        }
        else if (this.bufferedLength != 0) {
            clearData = new byte[this.bufferedLength];
            System.arraycopy(this.buffer, 0, clearData, 0, clearData.length);
            lengthToUse = this.bufferedLength;
        }
        else {
            return false;
        }
        this.bufferedLength = 0;
        return Pkcs1RsaSignature.pkcs1VerifyDigest(nkeys, clearData, 0, lengthToUse, signature, 0, signature.length, false, null);
    }
}
