/*
 * Derives session key material (client and server MAC keys, cipher keys and IVs) from a master
 * secret and the two handshake randoms, as a JCE KeyGeneratorSpi. Only the parameter-spec overload
 * of engineInit is accepted; it stores the TlsKeyMaterialParameterSpec and a packed protocol
 * version, and the other init overloads throw. engineGenerateKey then calls generateKeyMaterial.
 * That method builds one key block using the TLS 1.2 PRF, an SSL 3.0 digest chain or the TLS 1.0
 * PRF, and slices it in a fixed order. Exportable suites get an extra expansion step, and all
 * messages and names come from a table decoded once at class load.
 */
package com.ibm.crypto.fips.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance must be initialized through the parameter-spec engineInit before
 * engineGenerateKey; a later init replaces the stored spec and version.
 */
public final class TlsKeyMaterialGenerator extends KeyGeneratorSpi {
    /**
     * Holds the spec from the last parameter-spec init; engineGenerateKey refuses to run while it
     * is still null.
     */
    private TlsKeyMaterialParameterSpec paramSpec;
    /**
     * Packed as major << 8 | minor, so major 3 minor 1 gives 768 + 1 = 769; the ordered
     * comparisons below rely on this packing.
     */
    private int protocolVersion;
    private static final String unsupportedInitMessage;
    /**
     * Holds twelve decoded entries filled by the static block; entry 0 is used by the constructor,
     * the others by engineInit and generateKeyMaterial.
     */
    private static final String[] stringTable;

    // Decodes the XOR-encoded message strings into the string table.
    static {
        String[] table = new String[12];
        int index = 0;
        String encoded = "";
        // State 11 runs first and fills unsupported; the default case (state -1) then fills slot
        // 0, states 0 through 9 fill slots 1 through 10, and state 10 fills slot 11 and leaves the
        // outer loop.
        int state = 11;
        String unsupported = null;

        decode:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean checkEnd;
            if (length == 1) {
                checkEnd = false;
            } else {
                checkEnd = true;
            }

            // The checkEnd flag alternates between decoding the character at pos and testing
            // whether pos has reached the end, so each character is decoded once before the string
            // is built.
            while (true) {
                if (!checkEnd) {
                    int slot = pos;

                    while (true) {
                        char ch = chars[slot];
                        int key;
                        // The key depends on pos % 5 and so repeats every five characters:
                        // position 7 falls in case 2 and uses 83.
                        switch (pos % 5) {
                            case 0:
                                key = 78;
                                break;
                            case 1:
                                key = 96;
                                break;
                            case 2:
                                key = 83;
                                break;
                            case 3:
                                key = 68;
                                break;
                            default:
                                key = 58;
                                break;
                        }
                        chars[slot] = (char) (ch ^ key);
                        ++pos;
                        if (length != 0) {
                            break;
                        }

                        slot = length;
                    }

                    checkEnd = true;
                    continue;
                }

                if (length <= pos) {
                    String value = (new String(chars)).intern();
                    switch (current) {
                        case 0:
                            table[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            table[index] = value;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            table[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            table[index] = value;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            table[index] = value;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            table[index] = value;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        case 6:
                            table[index] = value;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        case 7:
                            table[index] = value;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue decode;
                        case 8:
                            table[index] = value;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue decode;
                        case 9:
                            table[index] = value;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue decode;
                        case 10:
                            table[index] = value;
                            break decode;
                        case 11:
                            unsupported = value;
                            encoded = "";
                            state = -1;
                            continue decode;
                        default:
                            table[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }

                checkEnd = false;
            }
        }

        unsupportedInitMessage = unsupported;
        stringTable = table;
    }

    public TlsKeyMaterialGenerator() {

        // Construction fails with a SecurityException carrying entry 0 unless IBMJCEFIPS reports
        // this class as verified, so no usable instance exists without that check passing.
        if(!IBMJCEFIPS.isClassVerified(getClass())) {
            throw new SecurityException(stringTable[0]);
        }
    }

    @Override
    protected void engineInit(SecureRandom random) {
        // A random source alone supplies no master secret, randoms or lengths, so this overload is
        // rejected.
        throw new InvalidParameterException(unsupportedInitMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {

        if (!(params instanceof TlsKeyMaterialParameterSpec)) {
            throw new InvalidAlgorithmParameterException(unsupportedInitMessage);
        } else {
            this.paramSpec = (TlsKeyMaterialParameterSpec) params;
            // The master secret's format must equal entry 11, because generateKeyMaterial feeds
            // its getEncoded bytes directly into the derivation.
            if (!stringTable[11].equals(this.paramSpec.getMasterSecret().getFormat())) {
                throw new InvalidAlgorithmParameterException(stringTable[10]);
            } else {
                this.protocolVersion = this.paramSpec.getMajorVersion() << 8 | this.paramSpec.getMinorVersion();
                // Accepts only major 3 with minor 0 through 3 (768 to 771), the range that the
                // derivation branches in generateKeyMaterial cover.
                if (this.protocolVersion >= 768 && this.protocolVersion <= 771) {
                    return;
                }

                throw new InvalidAlgorithmParameterException(stringTable[9]);
            }
        }
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        // A key size means nothing here because every length comes from the parameter spec.
        throw new InvalidParameterException(unsupportedInitMessage);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (this.paramSpec == null) {
            // Guards against generating before a successful parameter-spec init.
            throw new IllegalStateException(stringTable[8]);
        } else {
            try {
                return this.generateKeyMaterial();
            } catch (GeneralSecurityException e) {
                // The SPI method declares no checked exceptions, so failures such as an
                // unavailable digest surface as ProviderException with the cause kept.
                throw new ProviderException(e);
            }
        }
    }

    private SecretKey generateKeyMaterial() throws GeneralSecurityException {
        byte[] masterSecret = this.paramSpec.getMasterSecret().getEncoded();
        byte[] clientRandom = this.paramSpec.getClientRandom();
        byte[] serverRandom = this.paramSpec.getServerRandom();
        SecretKeySpec clientMac = null;
        SecretKeySpec serverMac = null;
        SecretKeySpec clientKey = null;
        IvParameterSpec clientIv = null;
        SecretKeySpec serverKey = null;
        IvParameterSpec serverIv = null;
        int macKeyLen = this.paramSpec.getMacKeyLength();
        int expandedKeyLen = this.paramSpec.getExpandedCipherKeyLength();
        // A nonzero expanded length marks an exportable suite: its short cipher keys are stretched
        // later, and its IVs are derived separately rather than taken from the key block.
        boolean isExportable = expandedKeyLen != 0;
        int cipherKeyLen = this.paramSpec.getCipherKeyLength();
        int ivLength = this.paramSpec.getIvLength();
        // Shift binds looser than addition, so the whole per-side sum is doubled for client and
        // server: MAC 20, key 16 and IV 16 give (20 + 16 + 16) << 1 = 104 bytes, and an exportable
        // suite drops the IV term.
        int keyBlockLen = macKeyLen + cipherKeyLen + (isExportable ? 0 : ivLength) << 1;
        byte[] keyBlock = new byte[keyBlockLen];
        MessageDigest h1 = null;
        MessageDigest h2 = null;
        String cipherAlg = this.paramSpec.getCipherName();
        int pos;
        // From 771 up, the TLS 1.2 PRF is used, with its hash, hash length and block size taken
        // from the spec; the seed is the server random followed by the client random.
        if (this.protocolVersion >= 771) {

            byte[] seed = TlsPrfGenerator.concat(serverRandom, clientRandom);
            keyBlock = TlsPrfGenerator.doTls12PRF(masterSecret, TlsPrfGenerator.LABEL_KEY_EXPANSION, seed, keyBlockLen, this.paramSpec.getPRFHashAlg(), this.paramSpec.getPRFHashLength(), this.paramSpec.getPRFBlockSize());
        } else if (this.protocolVersion < 769 && !cipherAlg.toString().equals(stringTable[2]) && !cipherAlg.toString().equals(stringTable[5])) {

            // SSL 3.0 key block derivation
            h1 = MessageDigest.getInstance(stringTable[1]);
            h2 = MessageDigest.getInstance(stringTable[3]);
            keyBlock = new byte[keyBlockLen];

            // Scratch space for each round's inner digest, written as 20 bytes by h2; the short
            // final round also reuses it for the 16-byte outer digest.
            byte[] extBytes = new byte[20];
            pos = 0;

            // Each round adds 16 bytes at offset pos * 16 and feeds SSL3_CONST[pos] to h2. For 104
            // bytes, left runs 104, 88, ..., 8, giving seven rounds, and the last round copies
            // only 8 bytes to offset 96.
            for (int left = keyBlockLen; left > 0; left -= 16) {
                h2.update(TlsPrfGenerator.SSL3_CONST[pos]);
                h2.update(masterSecret);
                h2.update(serverRandom);
                h2.update(clientRandom);
                h2.digest(extBytes, 0, 20);
                h1.update(masterSecret);
                h1.update(extBytes);
                // A full round digests straight into the block; a short final round digests into
                // scratch first so nothing is written past keyBlockLen.
                if (left >= 16) {
                    h1.digest(keyBlock, pos << 4, 16);
                } else {
                    h1.digest(extBytes, 0, 16);
                    System.arraycopy(extBytes, 0, keyBlock, pos << 4, left);
                }

                ++pos;
            }
        } else {

            // Reached for 769 and 770, and also for 768 when the cipher name equals entry 2 or 5;
            // both digests are kept for the exportable steps below.
            h1 = MessageDigest.getInstance(stringTable[1]);
            h2 = MessageDigest.getInstance(stringTable[3]);

            byte[] seed = TlsPrfGenerator.concat(serverRandom, clientRandom);
            keyBlock = TlsPrfGenerator.doTls10PRF(masterSecret, TlsPrfGenerator.LABEL_KEY_EXPANSION, seed, keyBlockLen, h1, h2);
        }

        // The block is sliced in this order: client MAC, server MAC, client key, server key,
        // client IV, server IV, with pos tracking the offset.
        pos = 0;
        // When the cipher name contains entry 7, no MAC keys are taken, both stay null, and the
        // cipher keys start at offset 0.
        if (!cipherAlg.toString().contains(stringTable[7])) {
            // One buffer serves both MAC keys, which relies on SecretKeySpec copying the bytes it
            // is given.
            byte[] tempMacKey = new byte[macKeyLen];
            System.arraycopy(keyBlock, pos, tempMacKey, 0, macKeyLen);
            pos += macKeyLen;
            clientMac = new SecretKeySpec(tempMacKey, stringTable[4]);
            System.arraycopy(keyBlock, pos, tempMacKey, 0, macKeyLen);
            pos += macKeyLen;
            serverMac = new SecretKeySpec(tempMacKey, stringTable[4]);
            // A suite with no cipher key returns MAC keys only.
            if (cipherKeyLen == 0) {
                return new TlsKeyMaterialSpec(clientMac, serverMac);
            }
        }

        String cipherAlgorithm = this.paramSpec.getCipherAlgorithm();
        byte[] clientCipherKeyBytes = new byte[cipherKeyLen];
        System.arraycopy(keyBlock, pos, clientCipherKeyBytes, 0, cipherKeyLen);
        pos += cipherKeyLen;
        byte[] serverCipherKeyBytes = new byte[cipherKeyLen];
        System.arraycopy(keyBlock, pos, serverCipherKeyBytes, 0, cipherKeyLen);
        pos += cipherKeyLen;
        // Non-exportable suites use key block bytes directly; the IVs follow the two cipher keys
        // when ivLength is nonzero, and otherwise both IV specs stay null.
        if (!isExportable) {

            clientKey = new SecretKeySpec(clientCipherKeyBytes, cipherAlgorithm);
            serverKey = new SecretKeySpec(serverCipherKeyBytes, cipherAlgorithm);
            if (ivLength != 0) {
                byte[] tempIv = new byte[ivLength];
                System.arraycopy(keyBlock, pos, tempIv, 0, ivLength);
                pos += ivLength;
                clientIv = new IvParameterSpec(tempIv);
                System.arraycopy(keyBlock, pos, tempIv, 0, ivLength);
                pos += ivLength;
                serverIv = new IvParameterSpec(tempIv);
            }
        } else {
            // Exportable suites are accepted only for 768 and 769. Those versions always pass
            // through the SSL 3.0 or TLS 1.0 branch, so h1 and h2 are non-null below.
            if (this.protocolVersion >= 770) {
                throw new RuntimeException(stringTable[6]);
            }

            if (this.protocolVersion == 769) {

                // Unlike key expansion, this seed puts the client random first.
                byte[] seed = TlsPrfGenerator.concat(clientRandom, serverRandom);
                byte[] tk1 = TlsPrfGenerator.doTls10PRF(clientCipherKeyBytes, TlsPrfGenerator.LABEL_CLIENT_WRITE_KEY, seed, expandedKeyLen, h1, h2);
                clientKey = new SecretKeySpec(tk1, cipherAlgorithm);
                byte[] tk2 = TlsPrfGenerator.doTls10PRF(serverCipherKeyBytes, TlsPrfGenerator.LABEL_SERVER_WRITE_KEY, seed, expandedKeyLen, h1, h2);
                serverKey = new SecretKeySpec(tk2, cipherAlgorithm);
                if (ivLength != 0) {
                    byte[] tempIv = new byte[ivLength];
                    // IVs come from a PRF call with a null secret over the IV-block label,
                    // producing 2 * ivLength bytes split client-first: for ivLength 8, the client
                    // gets bytes 0-7 and the server gets bytes 8-15.
                    tk1 = TlsPrfGenerator.doTls10PRF(null, TlsPrfGenerator.LABEL_IV_BLOCK, seed, ivLength << 1, h1, h2);
                    System.arraycopy(tk1, 0, tempIv, 0, ivLength);
                    clientIv = new IvParameterSpec(tempIv);
                    System.arraycopy(tk1, ivLength, tempIv, 0, ivLength);
                    serverIv = new IvParameterSpec(tempIv);
                }
            } else {

                // Each short key is hashed with both randoms and the first expandedKeyLen bytes
                // are kept, so that length must not exceed h1's digest length or arraycopy throws;
                // digest() resets h1 between steps.
                byte[] expandedKey = new byte[expandedKeyLen];
                h1.update(clientCipherKeyBytes);
                h1.update(clientRandom);
                h1.update(serverRandom);
                System.arraycopy(h1.digest(), 0, expandedKey, 0, expandedKeyLen);
                clientKey = new SecretKeySpec(expandedKey, cipherAlgorithm);
                // The server key swaps the order of the randoms relative to the client key.
                h1.update(serverCipherKeyBytes);
                h1.update(serverRandom);
                h1.update(clientRandom);
                System.arraycopy(h1.digest(), 0, expandedKey, 0, expandedKeyLen);
                serverKey = new SecretKeySpec(expandedKey, cipherAlgorithm);
                if (ivLength != 0) {
                    byte[] tempIv = new byte[ivLength];
                    // The IVs are digests of the randoms alone, client-first for the client IV and
                    // server-first for the server IV.
                    h1.update(clientRandom);
                    h1.update(serverRandom);
                    System.arraycopy(h1.digest(), 0, tempIv, 0, ivLength);
                    clientIv = new IvParameterSpec(tempIv);
                    h1.update(serverRandom);
                    h1.update(clientRandom);
                    System.arraycopy(h1.digest(), 0, tempIv, 0, ivLength);
                    serverIv = new IvParameterSpec(tempIv);
                }
            }
        }

        // Any part not derived above stays null in the returned spec.
        return new TlsKeyMaterialSpec(clientMac, serverMac, clientKey, clientIv, serverKey, serverIv);
    }
}
