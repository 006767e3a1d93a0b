package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DHKeyAgreement extends KeyAgreementSpi
    implements AlgorithmStatus {

    // True if final doPhase has been called
    private boolean phaseComplete = false;

    // Prime component of interemediate DHKeys
    private BigInteger prime = null;

    // Generator component of interemediate DHKeys
    private BigInteger generator = null;

    // local private value
    private BigInteger privateValue;

    // Peer's DH public key
    private BigInteger peerPublicValue;

    /**
     * Public constructor
     */
    public DHKeyAgreement() {
        IBMJCEFIPS.ensureInitialized();
        if (!IBMJCEFIPS.isClassVerified(this.getClass()) ) {
            throw new SecurityException(strings[1]);
        }

    }

    /**
     * Returns true since this is a FIPS-Approved algorithm
     */
    public boolean isFipsApproved() {
        return true;
    }

    /**
     * Initializes the receiver with the given key. This method
     * does not accept DH parameters
     *
     * @param key The private key
     * @param random the random number source, system's random if null. Not
     * used in this implementation.
     * @exception InvalidKeyException if the given key is not a private
     * key.
     */
    protected void engineInit(Key key, java.security.SecureRandom random)
    throws InvalidKeyException {
       if ( SelfTest.isFipsRunnable() ) {
            try {
                initKey(key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                // not thrown when no parameters are given
            }
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Initializes the receiver with the given key and algorithm parameter
     * specification. Only DHParameterSpec is accepted
     *
     * @param key The private key
     * @param params algorithm parameter specification
     * @param random the random number source, system's random if null. Not
     * used in this implementation.
     * @exception InvalidKeyException if the given key is not a private
     * key.
     */
    protected void engineInit(Key key, AlgorithmParameterSpec params,
                                java.security.SecureRandom random)
                                throws InvalidKeyException,
                                InvalidAlgorithmParameterException {
        if ( SelfTest.isFipsRunnable() ) {
            initKey(key,params,random);
        } else {
            throw new FIPSRuntimeException();
        }
    }


    /**
     * Initializes the receiver with the given key and algorithm parameter
     * specification. Only DHParameterSpec is accepted.
     *
     * @param key The private key
     * @param params algorithm parameter specification
     * @param random the random number source, system's random if null. Not
     * used in this implementation.
     * @exception InvalidKeyException if the given key is not a private
     * key or incorrect parameters.
     * @exception InvalidAlgorithmParameterException if parameter specification
     * is not DHParameterSpec.
     */
    protected void initKey(Key key, AlgorithmParameterSpec params,
                                java.security.SecureRandom random)
                                throws InvalidKeyException,
                                InvalidAlgorithmParameterException {
        phaseComplete = false;
        prime = null;
        generator = null;

        if (params != null && !(params instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }

        if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
            throw new InvalidKeyException(strings[3]);
        }
        javax.crypto.interfaces.DHPrivateKey ourPrivateKey =
                (javax.crypto.interfaces.DHPrivateKey) key;

        if (params != null) {
          prime =(((DHParameterSpec)params).getP());
          generator =(((DHParameterSpec)params).getG());
        }

        BigInteger keyP = ourPrivateKey.getParams().getP();
        BigInteger keyG = ourPrivateKey.getParams().getG();

        // See if the params and the key are consistent
        if (prime != null && keyP != null && !(prime.equals(keyP))) {
            throw new InvalidKeyException(strings[4]);
        }

        if (generator != null && keyG != null && !(generator.equals(keyG))) {
            throw new InvalidKeyException(strings[4]);
        }

        if (((prime == null) && (keyP == null)) ||
            ((generator == null) && (keyG == null))) {
            throw new InvalidKeyException(strings[5]);
        }

        // The key defaults
        if (keyP != null) prime = keyP;
        if (keyG != null) generator = keyG;
        privateValue = ourPrivateKey.getX();
    }


    /**
     * Executes the next phase of a DH key agreement. This method
     * must be called between engineInit() and engineGenerateSecret().
     *
     * @param key key for the purposes of this phase
     * @param lastPhase whether this is the last phase
     * @return null if this is the last phase, otherwise a key built
     * from the intermediate secret
     * @exception InvalidKeyException if key is not a DHPublicKey
     * @exception IllegalStateException if this method is called
     * before initialization.
     */
    protected Key engineDoPhase(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException  {
        if ( SelfTest.isFipsRunnable() ) {
            return doPhaseKey(key, lastPhase);
        } else {
            throw new FIPSRuntimeException();
        }
    }


    /**
     * Executes the next phase of a DH key agreement. This method
     * must be called between engineInit() and engineGenerateSecret().
     *
     * @param key key for the purposes of this phase
     * @param lastPhase whether this is the last phase
     * @return null if this is the last phase, otherwise a key built
     * from the intermediate secret
     * @exception InvalidKeyException if key is not a DHPublicKey
     * @exception IllegalStateException if this method is called
     * before initialization.
     */
    protected Key doPhaseKey(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException  {
        if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
            throw new InvalidKeyException(strings[16]);
        }
        javax.crypto.interfaces.DHPublicKey theirPublicKey =
                (javax.crypto.interfaces.DHPublicKey) key;

        if ((prime == null) || (generator == null)) {
            throw new IllegalStateException(strings[17]);
        }

        // Verifying the params
        BigInteger keyP = theirPublicKey.getParams().getP();
        BigInteger keyG = theirPublicKey.getParams().getG();

        if (keyP != null && !(prime.equals(keyP))) {
            throw new InvalidKeyException(strings[4]);
        } else if (keyG != null && !(generator.equals(keyG))) {
            throw new InvalidKeyException(strings[4]);
        }

        BigInteger theirY = theirPublicKey.getY();
        BigInteger primeMinusOne = prime.subtract(BigInteger.ONE);
        if (theirY == null || theirY.compareTo(BigInteger.ONE) <= 0 ||
            theirY.compareTo(primeMinusOne) >= 0) {
            throw new InvalidKeyException("DH public value out of range");
        }

        peerPublicValue = theirY;
        phaseComplete = true;

        if (!lastPhase) {
            byte[] ourSecret = engineGenerateSecret();
            return new DHPublicKey(new BigInteger(1, ourSecret),
                                   prime, generator);
        } else {
          return null;
        }
    }

    /**
     * Returns the shared secret between these two parties.
     *
     * This method can
     * be called only if key agreement has been completed; that is,
     * after the last phase has been executed.
     *
     * @return the new buffer with the shared secret
     * @exception IllegalStateException if key agreement has not been
     * completed.
     */
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        if ( SelfTest.isFipsRunnable() ) {
            return generateSecretBytes();
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Returns the shared secret between these two parties.
     *
     * This method can
     * be called only if key agreement has been completed; that is,
     * after the last phase has been executed.
     *
     * @return the new buffer with the shared secret
     * @exception IllegalStateException if key agreement has not been
     * completed.
     */
    protected byte[] generateSecretBytes() throws IllegalStateException {

        if (!phaseComplete) {
            throw new IllegalStateException(strings[0]);
        }
        phaseComplete = false;

        // Calculate the secret.
        BigInteger z = peerPublicValue.modPow(privateValue, prime);
        byte[] zBytes = z.toByteArray();
        byte[] temp = new byte[(prime.bitLength() + 7) / 8];

        // BigInteger places a leading zero sign byte when the bit
        // length is a multiple of 8; drop it. Pad to the length of p.
        if (((z.bitLength() ) % 8) == 0) {
           System.arraycopy(zBytes, 1, temp, temp.length - zBytes.length + 1, zBytes.length - 1);
           return temp;
        } else {
           System.arraycopy(zBytes, 0, temp, temp.length - zBytes.length, zBytes.length);
           return temp;
        }
    }

    /**
     * Generates the shared secret and stores it into the buffer located
     * byte array
     *
     * This method can be called only if key agreement has been completed; that is.
     * after the last phase has been executed.
     * @param buf buffer to write the secrete in.
     * @param offset the offset in sharedSecret into which to place the secret
     * @return number of bytes placed into sharedSecret
     * @exception IllegalStateException if key agreement has not been
     * completed.
     * @exception ShortBufferException if the sharedSecret buffer is not large
     * enough for the secet.
     */
    protected int engineGenerateSecret(byte[] buf, int offset)
    throws IllegalStateException, ShortBufferException {
        if ( SelfTest.isFipsRunnable() ) {
            return generateSecretInto(buf, offset);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Generates the shared secret and stores it into the buffer located
     * byte array
     *
     * This method can be called only if key agreement has been completed; that is.
     * after the last phase has been executed.
     * @param buf buffer to write the secrete in.
     * @param offset the offset in sharedSecret into which to place the secret
     * @return number of bytes placed into sharedSecret
     * @exception IllegalStateException if key agreement has not been
     * completed.
     * @exception ShortBufferException if the sharedSecret buffer is not large
     * enough for the secet.
     */
    protected int generateSecretInto(byte[] buf, int offset)
    throws IllegalStateException, ShortBufferException {
        if (!phaseComplete) {
            throw new IllegalStateException(strings[0]);
        }

        if ( buf == null ) {
            throw new ShortBufferException(strings[15]);
        }

        // Calculate the secret.
        BigInteger z = peerPublicValue.modPow(privateValue, prime);
        byte[] zBytes = z.toByteArray();
        int len = (prime.bitLength() + 7) / 8; // padded to the length of p

        if (((z.bitLength() ) % 8) == 0) { // leading sign byte
            if (buf.length - offset < len) {
               throw new ShortBufferException(strings[14]);
            }
            Arrays.fill(buf, offset, offset + len - zBytes.length + 1, (byte) 0);
            System.arraycopy(zBytes, 1, buf, offset + len - zBytes.length + 1, zBytes.length - 1);
            phaseComplete = false;
            return len;
        } else {
            if (buf.length - offset < len) {
               throw new ShortBufferException(strings[13]);
            }
            Arrays.fill(buf, offset, offset + len - zBytes.length, (byte) 0);
            System.arraycopy(zBytes, 0, buf, offset + len - zBytes.length, zBytes.length);
            phaseComplete = false;
            return len;
        }
    }

    /**
     * Returns the shared secret between these parties as a key of the
     * requested algorithm type. This method
     * can be called only if key agreement has been completed.
     *
     * @param algorithm algorithm to be associated with the generated
     *     secret key.
     *
     * @return a SecretKey with the requested algorithm based on the
     * agreed secret between the parties.
     * @exception IllegalStateException if key agreement has not been
     * completed.
     * @exception InvalidKeyException if error instantiating the secret key
     * @exception NoSuchAlorithmException if algorithm is not recognized.
     */
    protected javax.crypto.SecretKey engineGenerateSecret(String algorithm)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        if ( SelfTest.isFipsRunnable() ) {
            return generateSecretKey(algorithm);
        } else {
            throw new FIPSRuntimeException();
        }
    }

    /**
     * Returns the shared secret between these parties as a key of the
     * requested algorithm type. This method
     * can be called only if key agreement has been completed.
     *
     * @param algorithm algorithm to be associated with the generated
     *     secret key.
     *
     * @return a SecretKey with the requested algorithm based on the
     * agreed secret between the parties.
     * @exception IllegalStateException if key agreement has not been
     * completed.
     * @exception InvalidKeyException if error instantiating the secret key
     * @exception NoSuchAlorithmException if algorithm is not recognized.
     */
   protected SecretKey generateSecretKey(String algorithm)
   throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        if (algorithm == null) {
           throw new NoSuchAlgorithmException(strings[9]);
        }
        byte[] sharedSecret = engineGenerateSecret();
        if (algorithm.equalsIgnoreCase(strings[6]) ||
            algorithm.equalsIgnoreCase(strings[8])) {
            return new DESedeKey(sharedSecret);
        } else if (algorithm.equalsIgnoreCase(strings[12])) {
            // Make the Key out of what may be larger shared secret
            SecretKeySpec sk = null;
            int currLength = sharedSecret.length;
            for (int i = AESKeySizeTable.AES_KEYSIZES.length -1;
                 sk == null && i >= 0; i--) {
               if (currLength >= AESKeySizeTable.AES_KEYSIZES[i]) {
                 // Found a bigger AES Key size to work with
                 currLength = AESKeySizeTable.AES_KEYSIZES[i];
                 sk  = new SecretKeySpec(sharedSecret, 0, currLength,
                                              strings[12]);
               }
            }
            // Was size too small to work with?
            if (sk == null) {
              throw new InvalidKeyException(strings[11]);
            }
            return sk;
          } else if (algorithm.equals(strings[10])) {
            int zeros = 0; // this key keeps the value without leading zero bytes
            while (zeros < sharedSecret.length - 1 && sharedSecret[zeros] == 0) zeros++;
            return new SecretKeySpec(sharedSecret, zeros, sharedSecret.length - zeros, strings[10]);
          } else {
            throw new NoSuchAlgorithmException(strings[7] + algorithm);
          }
 
   }

    private static final String[] strings;

    static {
        String[] decoded = new String[18];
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
                        mask = 11;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[index] = new String(chars).intern();
            if (state == 16) {
                break;
            }
            index = state + 2;
            encoded = "";
            state = state + 1;
        }
        strings = decoded;
    }


}
