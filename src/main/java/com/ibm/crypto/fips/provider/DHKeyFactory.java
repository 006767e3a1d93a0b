package com.ibm.crypto.fips.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class DHKeyFactory extends KeyFactorySpi
      implements AlgorithmStatus {

    /**
     * Public constructor
     */
    public DHKeyFactory() {
        IBMJCEFIPS.ensureInitialized();
        if (!IBMJCEFIPS.isClassVerified(this.getClass()) ) {
            throw new SecurityException(strings[8]);
        }
    }

    /**
     * Returns true since this is a FIPS-Approved algorithm
     */
    public boolean isFipsApproved() {
        return true;
    }

    /**
     * Generates a public key object from the provided key specification.
     * This method is used for public key subclasses only. To generate a DH
     * private key, the generatePrivate method is used.
     * @param keySpec provides the source for the key
     * @returns a public key
     * @exception InvalidKeySpecException if the provided
     * key specification cannot be used to product a DH public key.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException {
        if ( SelfTest.isFipsRunnable() ) {
            return generatePublicFromSpec(keySpec);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Generates a public key object from the provided key specification.
     * This method is used for public key subclasses only. To generate a DH
     * private key, the generatePrivate method is used.
     * @param keySpec provides the source for the key
     * @returns a public key
     * @exception InvalidKeySpecException if the provided
     * key specification cannot be used to product a DH public key.
     */
    protected PublicKey generatePublicFromSpec(KeySpec keySpec)
    throws InvalidKeySpecException {
        try {
            if ( keySpec instanceof DHPublicKeySpec ) {
                DHPublicKeySpec keySpecDH = (DHPublicKeySpec) keySpec;
                return new DHPublicKey(keySpecDH.getY(),
                                       keySpecDH.getP(),
                                       keySpecDH.getG());
            } else if ( keySpec instanceof X509EncodedKeySpec ) {
                return (new DHPublicKey(((X509EncodedKeySpec) keySpec).getEncoded()));
            } else {
                throw new InvalidKeySpecException(strings[0]);
            }
         }
         catch ( InvalidKeyException e ) {
            throw new InvalidKeySpecException(strings[0]);
         }
    }

    /**
     * Generates a private key object from the provided key specification.
     * This method is used for private key subclasses only. To generate a DH
     * public key, the generatePublic method is used.
     * @param keySpec provides the source for the key
     * @returns a private key
     * @exception InvalidKeySpecException if the provided
     * key specification cannot be used to product a DH private key.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
        if ( SelfTest.isFipsRunnable() ) {
            return generatePrivateFromSpec(keySpec);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Generates a private key object from the provided key specification.
     * This method is used for private key subclasses only. To generate a DH
     * public key, the generatePublic method is used.
     * @param keySpec provides the source for the key
     * @returns a private key
     * @exception InvalidKeySpecException if the provided
     * key specification cannot be used to product a DH private key.
     */
    protected PrivateKey generatePrivateFromSpec(KeySpec keySpec)
    throws InvalidKeySpecException {
        try {
            if ( keySpec instanceof DHPrivateKeySpec) {
                DHPrivateKeySpec keySpecDH = (DHPrivateKeySpec) keySpec;
                return new DHPrivateKey(keySpecDH.getX(),
                                        keySpecDH.getP(),
                                        keySpecDH.getG());
            } else if ( keySpec instanceof PKCS8EncodedKeySpec ) {
                return (new DHPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
            } else {
                throw new InvalidKeySpecException(strings[0]);
            }
         }
         catch ( InvalidKeyException e ) {
            throw new InvalidKeySpecException(strings[0]);
         }
    }

    /**
     * Returns a key specification of the requested class holding the
     * key information of a DH public or private key.
     *
     * @param key the input key
     * @param clazz the class of the key spec requested
     * @returns a key specification
     * @exception InvalidKeySpecException if the key or the requested
     * key specification class is not supported.
     */
    protected KeySpec engineGetKeySpec(Key key,
                                             Class clazz)
    throws InvalidKeySpecException {
        if ( SelfTest.isFipsRunnable() ) {
            return getSpecFromKey(key,clazz);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Returns a key specification of the requested class holding the
     * key information of a DH public or private key.
     *
     * @param key the input key
     * @param clazz the class of the key spec requested
     * @returns a key specification
     * @exception InvalidKeySpecException if the key or the requested
     * key specification class is not supported.
     */
    protected KeySpec getSpecFromKey(Key key, Class clazz)
    throws InvalidKeySpecException {
        try {
        if (key instanceof javax.crypto.interfaces.DHPublicKey) {
            Class classDH = Class.forName(strings[3]);
            Class classX509 = Class.forName(strings[6]);
            if (classDH.isAssignableFrom(clazz)) {
                javax.crypto.interfaces.DHPublicKey dhkey =
                (javax.crypto.interfaces.DHPublicKey) key;
                DHParameterSpec paramSpec =
                       dhkey.getParams();
                return new DHPublicKeySpec(dhkey.getY(),
                                           paramSpec.getP(),
                                           paramSpec.getG());
            } else if (classX509.isAssignableFrom(clazz)) {
                return new X509EncodedKeySpec(key.getEncoded());
            } else {
                 throw new InvalidKeySpecException(strings[0]);
            }
         } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
            Class classDH = Class.forName(strings[5]);
            Class classPKCS8 = Class.forName(strings[4]);
            if (classDH.isAssignableFrom(clazz)) {
                javax.crypto.interfaces.DHPrivateKey dhkey =
                 (javax.crypto.interfaces.DHPrivateKey) key;
                DHParameterSpec paramSpec =
                       dhkey.getParams();
                 return new DHPrivateKeySpec(dhkey.getX(),
                                             paramSpec.getP(),
                                             paramSpec.getG());
            } else if (classPKCS8.isAssignableFrom(clazz)) {
                 return new PKCS8EncodedKeySpec(key.getEncoded());
            } else {
                 throw new InvalidKeySpecException(strings[0]);
            }
         }
         else {
            throw new InvalidKeySpecException(strings[1]);
         }
        }
        catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(strings[2]
                                              + e.getMessage());
        }

    }

    /* Accepts only DH public or private keys and returns them unchanged.
     *
     * @param the key from a different provider
     * @return the key from this provider
     */
    protected Key engineTranslateKey(Key key)
    throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(strings[7]);
        } else if ((key instanceof javax.crypto.interfaces.DHPublicKey) ||
                   (key instanceof javax.crypto.interfaces.DHPrivateKey)) {
           return key;
        } else throw new InvalidKeyException(strings[7]);
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[9];
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            // Each entry is XOR-masked with a repeating five-value key
            char[] chars = encoded.toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 26;
                        break;
                    case 3:
                        mask = 55;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[index] = new String(chars).intern();
            if (state == 7) {
                break;
            }
            index = state + 2;
            encoded = "";
            state = state + 1;
        }
        strings = decoded;
    }
}
