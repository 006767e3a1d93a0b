/*
 * Converts between RSA key objects and key specifications, and holds the modulus and exponent
 * length rules that the key pair generator in this package calls. Each engine entry point first
 * asks SelfTest.isFipsRunnable() and throws FIPSRuntimeException when it reports false. Otherwise
 * it hands off to a protected worker that dispatches on the concrete spec or key type. Error text
 * and the spec class names used for reflection come from stringTable, which the static initializer
 * fills once at class load, together with the restrictExponent flag that checkKeyLengths reads.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import sun.security.action.GetPropertyAction;

/**
 * Key factory service that reports itself as approved. Every conversion is refused while the
 * self-test state says the module cannot run.
 */
public final class RSAKeyFactory extends KeyFactorySpi implements
        AlgorithmStatus {

    /**
     * Default lower bound in bits that callers pass as minModulusLen; checkKeyLengths itself
     * enforces only whatever minimum it is given.
     */
    public static final int MIN_MODLEN = 512;

    /**
     * Absolute ceiling in bits; checkKeyLengths takes the smaller of this and the caller's
     * maximum, so a caller asking for 65536 is still held to 16384.
     */
    public static final int MAX_MODLEN = 16384;

    /**
     * Moduli longer than this many bits are subject to the exponent size limit when
     * restrictExponent is set.
     */
    public static final int MAX_MODLEN_RESTRICT_EXP = 3072;

    /**
     * Largest public exponent bit length allowed above MAX_MODLEN_RESTRICT_EXP when the
     * restriction is on; F4 (65537) has bit length 17 and passes.
     */
    public static final int MAX_RESTRICTED_EXPLEN = 64;

    /**
     * Set once in the static initializer from a system property; when false, checkKeyLengths skips
     * the exponent test entirely.
     */
    private static final boolean restrictExponent;

    /**
     * Validates a modulus bit length, and optionally the public exponent, throwing
     * InvalidKeyException with table text that includes the violated limit. Example: modulusLen
     * 4096, exponent of bit length 65 and restrictExponent true fail the third test, while the
     * same exponent with a 3072-bit modulus passes.
     */
    public static void checkKeyLengths(int modulusLen, BigInteger exponent,
            int minModulusLen, int maxModulusLen) throws InvalidKeyException {
        // A non-positive minModulusLen disables the lower bound.
        if (minModulusLen > 0 && modulusLen < minModulusLen)
            throw new InvalidKeyException(stringTable[13] + minModulusLen
                    + stringTable[10]);
        // Caps the caller's maximum at MAX_MODLEN, so Integer.MAX_VALUE from checkKeyLengthAligned
        // effectively means 16384.
        int maxLen = Math.min(maxModulusLen, MAX_MODLEN);
        if (modulusLen > maxLen) {
            throw new InvalidKeyException(stringTable[9] + maxLen
                    + stringTable[12]);
        }
        // A null exponent skips the exponent test, so private-key-only checks can pass null.
        if (restrictExponent && exponent != null) {
            if (modulusLen > MAX_MODLEN_RESTRICT_EXP
                    && exponent.bitLength() > MAX_RESTRICTED_EXPLEN) {
                throw new InvalidKeyException(stringTable[11]);
            }
        }
    }

    /**
     * Rounds the modulus length up to a whole number of bytes before applying the default limits
     * of MIN_MODLEN and MAX_MODLEN.
     */
    static void checkKeyLengthAligned(int modulusLen, BigInteger exponent)
            throws InvalidKeyException {
        // Addition binds tighter than &, so this adds 7 and then clears the low three bits: 1020
        // becomes 1027 & ~7 = 1024, and 1024 stays 1024.
        int minModulusLen = modulusLen + 7 & 0xfffffff8;
        checkKeyLengths(minModulusLen, exponent, MIN_MODLEN, Integer.MAX_VALUE);
    }

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    /**
     * Gate for public key creation; the actual parsing happens in generatePublicFromSpec.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (SelfTest.isFipsRunnable()) {
            return generatePublicFromSpec(keySpec);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Builds an RSAPublicKey from either a modulus/exponent spec or an X.509 encoding. Any
     * InvalidKeyException raised by the key constructor is rethrown as InvalidKeySpecException,
     * with the cause's message appended to table text.
     */
    protected PublicKey generatePublicFromSpec(KeySpec keySpec)
            throws InvalidKeySpecException {
        try {
            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec) keySpec;
                return new RSAPublicKey(rsaPublicKeySpec.getModulus(),
                        rsaPublicKeySpec.getPublicExponent());
            } else if (keySpec instanceof X509EncodedKeySpec) {
                return new RSAPublicKey(
                        ((X509EncodedKeySpec) keySpec).getEncoded());
            } else {
                // Any other spec type, including null, is rejected here.
                throw new InvalidKeySpecException(stringTable[1]);
            }
        } catch (InvalidKeyException e) {
            // Wrapping keeps the KeyFactorySpi contract, which only allows InvalidKeySpecException
            // to escape.
            throw new InvalidKeySpecException(stringTable[0] + e.getMessage());
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (SelfTest.isFipsRunnable()) {
            return generatePrivateFromSpec(keySpec);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Builds a private key from a PKCS#8 encoding or from a CRT or plain modulus/exponent spec.
     * Key constructor failures are converted to InvalidKeySpecException.
     */
    protected PrivateKey generatePrivateFromSpec(KeySpec keySpec)
            throws InvalidKeySpecException {
        try {
            // A PKCS#8 encoding is first tried as a full CRT key. If that constructor rejects it,
            // the same bytes are retried as a modulus/private-exponent key. If the retry also
            // fails, the outer catch wraps that second exception.
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                try {
                    return new RSAPrivateCrtKey(
                            ((PKCS8EncodedKeySpec) keySpec).getEncoded());
                } catch (InvalidKeyException e) {

                    return new RSAPrivateKey(
                            ((PKCS8EncodedKeySpec) keySpec).getEncoded());
                }
            } else if (keySpec instanceof RSAPrivateCrtKeySpec) {
                // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so this test must come before
                // the plain private spec test or CRT specs would lose their prime components.
                RSAPrivateCrtKeySpec ks = (RSAPrivateCrtKeySpec) keySpec;
                return new RSAPrivateCrtKey(ks.getModulus(), ks
                        .getPublicExponent(), ks.getPrivateExponent(), ks
                        .getPrimeP(), ks.getPrimeQ(), ks.getPrimeExponentP(),
                        ks.getPrimeExponentQ(), ks.getCrtCoefficient());
            } else if (keySpec instanceof RSAPrivateKeySpec) {
                // Only the modulus and private exponent are carried over, so the result has no CRT
                // values.
                RSAPrivateKeySpec rsaPrivateKeySpec = (RSAPrivateKeySpec) keySpec;
                return new RSAPrivateKey(rsaPrivateKeySpec.getModulus(),
                        rsaPrivateKeySpec.getPrivateExponent());
            } else {
                throw new InvalidKeySpecException(stringTable[1]);
            }
        } catch (InvalidKeyException e) {
            // Same wrapping as in generatePublicFromSpec.
            throw new InvalidKeySpecException(stringTable[0] + e.getMessage());
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
            throws InvalidKeySpecException {
        if (SelfTest.isFipsRunnable()) {
            return getKeySpecFromKey(key, keySpec);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Exports a key as the requested spec class, choosing by key interface and then by whether the
     * requested class is the table-named spec class or a subclass of it. Spec classes are resolved
     * by name at call time, so a lookup failure surfaces as InvalidKeySpecException rather than an
     * unchecked error.
     */
    protected KeySpec getKeySpecFromKey(Key key, Class keySpec)
            throws InvalidKeySpecException {
        try {
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                // Entries 7 and 6 give the class names for the two public key export forms; the
                // modulus/exponent form is checked first.
                Class rsaPublicKeySpec = Class.forName(stringTable[7]);
                Class x509KeySpec = Class.forName(stringTable[6]);
                // isAssignableFrom is true when keySpec is the named class itself or a subclass of
                // it.
                if (rsaPublicKeySpec.isAssignableFrom(keySpec)) {
                    java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) key;
                    return new RSAPublicKeySpec(rsaPublicKey.getModulus(),
                            rsaPublicKey.getPublicExponent());
                } else if (x509KeySpec.isAssignableFrom(keySpec)) {
                    return new X509EncodedKeySpec(key.getEncoded());
                } else {
                    throw new InvalidKeySpecException(stringTable[1]);
                }
            } else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
                // RSAPrivateCrtKey extends RSAPrivateKey, so the CRT branch must precede the plain
                // private branch for a CRT key to be exportable with all eight components.
                Class rsaPrivateCrtKeySpec = Class.forName(stringTable[8]);
                Class pKCS8KeySpec = Class.forName(stringTable[4]);
                if (rsaPrivateCrtKeySpec.isAssignableFrom(keySpec)) {
                    java.security.interfaces.RSAPrivateCrtKey rsaPrivateKey = (java.security.interfaces.RSAPrivateCrtKey) key;
                    return new RSAPrivateCrtKeySpec(rsaPrivateKey.getModulus(),
                            rsaPrivateKey.getPublicExponent(), rsaPrivateKey
                                    .getPrivateExponent(), rsaPrivateKey
                                    .getPrimeP(), rsaPrivateKey.getPrimeQ(),
                            rsaPrivateKey.getPrimeExponentP(), rsaPrivateKey
                                    .getPrimeExponentQ(), rsaPrivateKey
                                    .getCrtCoefficient());
                } else if (pKCS8KeySpec.isAssignableFrom(keySpec)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                } else {
                    throw new InvalidKeySpecException(stringTable[1]);
                }
            } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
                // A non-CRT private key can only be exported as modulus plus private exponent or
                // as its PKCS#8 encoding.
                Class rsaPrivateKeySpec = Class.forName(stringTable[2]);
                Class pKCS8KeySpec = Class.forName(stringTable[4]);
                if (rsaPrivateKeySpec.isAssignableFrom(keySpec)) {
                    java.security.interfaces.RSAPrivateKey rsaPrivateKey = (java.security.interfaces.RSAPrivateKey) key;
                    return new RSAPrivateKeySpec(rsaPrivateKey.getModulus(),
                            rsaPrivateKey.getPrivateExponent());
                } else if (pKCS8KeySpec.isAssignableFrom(keySpec)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                } else {
                    throw new InvalidKeySpecException(stringTable[1]);
                }
            } else {
                // Keys that implement none of the three RSA interfaces are rejected with a
                // separate message.
                throw new InvalidKeySpecException(stringTable[3]);
            }
        } catch (ClassNotFoundException cnfe) {
            // A missing spec class is reported with its name appended.
            throw new InvalidKeySpecException(stringTable[5]
                    + cnfe.getMessage());
        }
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Returns any key that already implements an RSA public, CRT private or plain private
        // interface unchanged, so foreign RSA implementations are not converted into this
        // provider's classes; null and non-RSA keys throw.
        if (key == null)
            throw new InvalidKeyException(stringTable[14]);
        // Unlike the other engine methods, this one does not check SelfTest.isFipsRunnable().
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            return key;
        } else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
            return key;
        } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
            return key;
        } else {
            throw new InvalidKeyException(stringTable[14]);
        }
    }

    /**
     * Seventeen message, class-name and property entries, indexed directly by the methods above;
     * filled once in the static initializer and never changed afterwards.
     */
    private static final String[] stringTable;

    // Decodes the string table (XOR with a five-byte rotating key), then reads the exponent restriction property.
    static {
        // The slot count must match the state chain below, which writes slots 0 through 16 in
        // order.
        String[] table = new String[17];
        String[] strings = table;
        int curString = 0;
        String curStorage = "";
        // State -1 stores into slot 0. Each state k from 0 to 14 stores into slot k+1 and advances
        // to state k+1, and state 15 stores into slot 16 and leaves the loop.
        int state = -1;
        decode: while (true) {
            int curState = state;
            char[] storageRaw = curStorage.toCharArray();
            int length = storageRaw.length;
            int index = 0;
            int storageSize = length;
            char[] buffer = storageRaw;
            int phase;
            // Phase 0 processes one character at index and then returns to phase 1. Phase 1
            // finishes the entry once index has reached storageSize, and otherwise switches back
            // to phase 0.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int position = index;
                    while (true) {
                        char rawCh = work[position];
                        int key;
                        switch (index % 5) {
                            case 0:
                                key = 60;
                                break;
                            case 1:
                                key = 17;
                                break;
                            case 2:
                                key = 25;
                                break;
                            case 3:
                                key = 118;
                                break;
                            default:
                                key = 116;
                                break;
                        }
                        work[position] = (char) (rawCh ^ key);
                        index++;
                        // Stops after one character whenever the buffer is non-empty; the outer
                        // phase loop drives the remaining positions.
                        if (storageSize != 0) {
                            break;
                        }
                        work = buffer;
                        position = storageSize;
                    }
                    phase = 1;
                    continue;
                }
                // Interning lets equal entries share one String instance.
                if (storageSize <= index) {
                    String s = new String(buffer).intern();
                    switch (curState) {
                        case 0:
                            strings[curString] = s;
                            strings = table;
                            curString = 2;
                            curStorage = "";
                            state = 1;
                            continue decode;
                        case 1:
                            strings[curString] = s;
                            strings = table;
                            curString = 3;
                            curStorage = "";
                            state = 2;
                            continue decode;
                        case 2:
                            strings[curString] = s;
                            strings = table;
                            curString = 4;
                            curStorage = "";
                            state = 3;
                            continue decode;
                        case 3:
                            strings[curString] = s;
                            strings = table;
                            curString = 5;
                            curStorage = "";
                            state = 4;
                            continue decode;
                        case 4:
                            strings[curString] = s;
                            strings = table;
                            curString = 6;
                            curStorage = "";
                            state = 5;
                            continue decode;
                        case 5:
                            strings[curString] = s;
                            strings = table;
                            curString = 7;
                            curStorage = "";
                            state = 6;
                            continue decode;
                        case 6:
                            strings[curString] = s;
                            strings = table;
                            curString = 8;
                            curStorage = "";
                            state = 7;
                            continue decode;
                        case 7:
                            strings[curString] = s;
                            strings = table;
                            curString = 9;
                            curStorage = "";
                            state = 8;
                            continue decode;
                        case 8:
                            strings[curString] = s;
                            strings = table;
                            curString = 10;
                            curStorage = "";
                            state = 9;
                            continue decode;
                        case 9:
                            strings[curString] = s;
                            strings = table;
                            curString = 11;
                            curStorage = "";
                            state = 10;
                            continue decode;
                        case 10:
                            strings[curString] = s;
                            strings = table;
                            curString = 12;
                            curStorage = "";
                            state = 11;
                            continue decode;
                        case 11:
                            strings[curString] = s;
                            strings = table;
                            curString = 13;
                            curStorage = "";
                            state = 12;
                            continue decode;
                        case 12:
                            strings[curString] = s;
                            strings = table;
                            curString = 14;
                            curStorage = "";
                            state = 13;
                            continue decode;
                        case 13:
                            strings[curString] = s;
                            strings = table;
                            curString = 15;
                            curStorage = "";
                            state = 14;
                            continue decode;
                        case 14:
                            strings[curString] = s;
                            strings = table;
                            curString = 16;
                            curStorage = "";
                            state = 15;
                            continue decode;
                        case 15:
                            // Last entry written; the loop exits instead of starting another
                            // entry.
                            strings[curString] = s;
                            break decode;
                        // Reached only for the initial state -1, which fills slot 0 and starts the
                        // chain at state 0.
                        default:
                            strings[curString] = s;
                            strings = table;
                            curString = 1;
                            curStorage = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
        // Published only after every slot is filled, so the methods never see a partly built
        // table.
        stringTable = table;
        // The flag is true when the system property named by entry 16 equals entry 15, ignoring
        // case. The property default is entry 15 itself, so an unset property yields true, and if
        // entry 16 is empty, entry 15 is compared with itself, which also yields true. The lookup
        // runs under doPrivileged so that it uses this class's permissions.
        restrictExponent = RSAKeyFactory.stringTable[15]
                .equalsIgnoreCase(RSAKeyFactory.stringTable[16].isEmpty() ? RSAKeyFactory.stringTable[15]
                        : AccessController
                        .doPrivileged(new GetPropertyAction(
                                RSAKeyFactory.stringTable[16], RSAKeyFactory.stringTable[15])));
    }
}
