/*
 * Performs AES-GCM authenticated encryption and decryption for the cipher layer. Between calls it
 * holds a keyed GCTR instance, the IV, the AAD, the tag and the tag length. An init method must
 * run first, since each one creates and keys a new GCTR. encrypt and decrypt copy the input
 * region, pass it with the IV, AAD and tag length to GCTR's gcm_ae or gcm_ad, and copy the results
 * into the caller's array. Getters hand out copies of the arrays, and setters store copies.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class AESGCMCrypt extends CipherEngineBase implements AESKeySizeTable {

    private GCMHelper gcmHelper = new GCMHelper();

    private GCTR ctrEngine;

    private byte[] iv, aad, tag;

    /**
     * Stays at -1 until initWithKeySpec or setTag sets it. initWithKey leaves it as it was.
     */
    private int tagLength = -1; // Tag length in bits

    @Override
    int getBlockSize() {
        return 16;
    }

    @Override
    void initWithKey(Key key) throws InvalidKeyException {
        ctrEngine = new GCTR();

        ctrEngine.initKey(key);
        SecureRandom instance;
        try {
            instance = SecureRandom.getInstance(strings[1]);
        } catch (NoSuchAlgorithmException nsae) {
            instance = new SecureRandom();
        }

        byte[] ivBuffer = new byte[16];
        instance.nextBytes(ivBuffer);

        iv = ivBuffer.clone();
    }

    @Override
    void initWithKeySpec(Key key, AlgorithmParameterSpec param)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        ctrEngine = new GCTR();

        ctrEngine.initKey(key);
        if (!gcmHelper.getGCMClass().isInstance(param))
            // Attention this checks for specs of type "GCMClass"-Instance
            throw new InvalidAlgorithmParameterException(strings[0]);
        else
            iv = gcmHelper.callGetIV(param).clone();

        // The tag length is in bits, exactly as the spec's accessor returns it.
        tagLength = gcmHelper.callGetTLen(param);
    }

    @Override
    void encrypt(byte[] input, int inOffset, int inLength, byte[] output,
            int outOffset) throws IllegalBlockSizeException {
        byte[] inBuffer = new byte[inLength];
        byte[] outBuffer = new byte[inLength];

        System.arraycopy(input, inOffset, inBuffer, 0, inLength);
        System.arraycopy(output, outOffset, outBuffer, 0, inLength);
        if (aad == null)
            aad = new byte[0];
        ctrEngine.setT(tagLength);
        tag = ctrEngine.gcm_ae(iv, inBuffer, aad, outBuffer).clone();
        System.arraycopy(outBuffer, 0, output, outOffset, inLength);
        System.arraycopy(tag, 0, output, outOffset + inLength, tag.length);
    }

    @Override
    void decrypt(byte[] input, int inOffset, int inLength, byte[] output,
            int outOffset) throws IllegalBlockSizeException,
            BadPaddingException {
        try {
            byte[] inBuffer = new byte[inLength - tagLength / 8];
            System.arraycopy(input, inOffset, inBuffer, 0, inLength
                    - tagLength / 8);
            if (aad == null)
                aad = new byte[0];
            ctrEngine.setT(tagLength);
            byte[] outBuffer = ctrEngine.gcm_ad(iv, inBuffer, aad, tag);
            System.arraycopy(outBuffer, 0, output, outOffset, outBuffer.length);

        } catch (InvalidAlgorithmParameterException iape) {
            throw new IllegalBlockSizeException(iape.getMessage());
        }
    }

    protected byte[] getTag() {
        return tag.clone();
    }

    /**
     * Also resets tagLength from the array size, so a 12-byte tag sets it to 96.
     */
    protected void setTag(byte[] inputTag) {
        tag = inputTag.clone();
        tagLength = inputTag.length * 8;

    }

    protected byte[] getIV() {
        return iv.clone();
    }

    protected byte[] getAAD() {
        return aad.clone();
    }

    /**
     * A null or empty argument leaves an empty array. Any other value is copied, and the earlier
     * AAD is replaced.
     */
    protected void setAAD(byte[] AAD) {
        if (AAD == null) {
            aad = new byte[0];
        } else {
            if (AAD.length == 0) {
                aad = new byte[0];
            }
            aad = AAD.clone();
        }
    }

    private static final String[] strings;

    static {
        // Decodes each entry the same way as the other classes, but with masks 40, 53, 109, 48 and
        // 52 chosen by index % 5.
        String[] encoded = { "", "" };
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
                        mask = 40;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 109;
                        break;
                    case 3:
                        mask = 48;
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
