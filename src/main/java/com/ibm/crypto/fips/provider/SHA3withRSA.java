package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This class implements the signature algorithm identified by the
 * {@code algorithmName} static member field.
 * <p>
 * This class is declared {@code final}
 * It is not cloneable.
 * <p>
 * Applications should obtain instances of this class through the
 * {@code Signature} class methods (
 * {@link Signature#getInstance(java.lang.String)},
 * {@link Signature#getInstance(java.lang.String, java.lang.String)},
 * {@link Signature#getInstance(java.lang.String, java.security.Provider)}).
 *
 */
public final class SHA3withRSA extends Signature implements AlgorithmStatus {

    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;

    // Private CRT Key Parameters
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    private boolean useCrt;
    
    private int reserved;
    
    private SHA3 sha3 = new SHA3();
    
  
    /**
     * The AlgorithmId.  It has the OID and AlgorithmParameters. The DER
     * encoding of AlgorithmId is used in signature creation and verifying.
     */
    private static byte[] algorithmIdEncoding;
    private static String algorithmName;
    private static final String[] strings;
    
    static {
        String[] decoded = new String[3];
        decoded[0] = decodeString(decodeChars(""));
        decoded[1] = decodeString(decodeChars(""));
        decoded[2] = decodeString(decodeChars(""));
        strings = decoded;
        algorithmIdEncoding = new byte[]{};
        algorithmName = decodeString(decodeChars(""));
        try {
            AlgorithmId ai = AlgorithmId.getAlgorithmId(algorithmName);
            DerOutputStream out = new DerOutputStream();
            ai.encode(out);
            algorithmIdEncoding = out.toByteArray();
        } catch (Exception e) {
            // the encoding stays empty if the algorithm id is unknown
        }

    }

    /**
     * Constructs a new instance for this algorithm.
     */
    public SHA3withRSA()
        throws NoSuchAlgorithmException, NoSuchProviderException {
        super(strings[2]);
    }

    @Override
    public boolean isFipsApproved() {
        return true;
    }

    
    @Override
    protected void engineSetParameter(String param, Object value)
            
    {
       //refuse to operate unless the FIPS module is runnable
       if(SelfTest.isFipsRunnable()) {
          doSetParameter(param,value);
       } else {
          throw new FIPSRuntimeException();
       } 
    } 
      protected void doSetParameter(String param, Object value) 
          {   
         //Not supported; the value is ignored.
      }
      
      @Override
      protected Object engineGetParameter(String param
            )
          
    {
   //refuse to operate unless the FIPS module is runnable
      if(SelfTest.isFipsRunnable()) {
         return doGetParameter(param);
      } else {
         throw new FIPSRuntimeException();
      } 
    }
      protected Object doGetParameter(String param) 
          {   
         //Not supported; always null.
          return null;
      }
 


    
   @Override
   protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException     
    {
       //refuse to operate unless the FIPS module is runnable
       if(SelfTest.isFipsRunnable()) {
          doInitSign(privateKey);
       } else {
          throw new FIPSRuntimeException();
       } 
    }
    protected void doInitSign(PrivateKey privateKey) throws InvalidKeyException
        {
     
        if (!(privateKey instanceof java.security.interfaces.RSAPrivateCrtKey)) {
            if (!(privateKey instanceof java.security.interfaces.RSAPrivateKey)) {
                throw new InvalidKeyException(strings[0] + privateKey);
            } else {
                java.security.interfaces.RSAPrivateKey key=(java.security.interfaces.RSAPrivateKey) privateKey;
                useCrt=false;                
                modulus = key.getModulus();
                privateExponent = key.getPrivateExponent();
                sha3.reset();
                RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), null);
            }
        } else {
            java.security.interfaces.RSAPrivateCrtKey key = 
                (java.security.interfaces.RSAPrivateCrtKey)privateKey;
            useCrt=true;
            modulus = key.getModulus();
            publicExponent = key.getPublicExponent();
            primeP = key.getPrimeP();
            primeQ = key.getPrimeQ();
            primeExponentP = key.getPrimeExponentP();
            primeExponentQ = key.getPrimeExponentQ();
            crtCoefficient = key.getCrtCoefficient();
            privateExponent = key.getPrivateExponent();              
            sha3.reset();
            RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), publicExponent);

        }
    }

     @Override
     protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
         {
   //refuse to operate unless the FIPS module is runnable
      if(SelfTest.isFipsRunnable()) {
         doInitVerify(publicKey);
      } else {
         throw new FIPSRuntimeException();
      } 
    }
     
    protected void doInitVerify(PublicKey publicKey) throws InvalidKeyException
        {
        if (!(publicKey instanceof java.security.interfaces.RSAPublicKey)) {
            throw new InvalidKeyException(strings[1]+
                                          publicKey);
        }
        java.security.interfaces.RSAPublicKey key = 
            (java.security.interfaces.RSAPublicKey)publicKey;
        modulus = key.getModulus();
        publicExponent = key.getPublicExponent();
        sha3.reset();
        
        RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), publicExponent);
    }

    
     @Override
     protected void engineUpdate(byte b)
            
     {
   //refuse to operate unless the FIPS module is runnable
      if(SelfTest.isFipsRunnable()) {
         updateByte(b);
      } else {
         throw new FIPSRuntimeException();
      } 
    }
     protected void updateByte(byte b) 
          {   
          sha3.update(b);
      }
  

    
     @Override
     protected void engineUpdate(byte[] b, int off, int len)
                 
    {
   //refuse to operate unless the FIPS module is runnable
      if(SelfTest.isFipsRunnable()) {
         updateBytes(b, off, len);
      } else {
         throw new FIPSRuntimeException();
      } 
    } 
     protected void updateBytes(byte[] b, int off, int len) 
          {   
          sha3.update(b, off, len);
      }
  
    
    @Override
    protected byte[] engineSign()
            throws SignatureException
    {
   //refuse to operate unless the FIPS module is runnable
      if(SelfTest.isFipsRunnable()) {
         return doSign();
      } else {
         throw new FIPSRuntimeException();
      } 
    }
    protected byte[] doSign()
        throws SignatureException
    {
            byte[] hash = sha3.digest();
            if (useCrt) {
                return Pkcs1RsaSignature.rsaCrtSignDigest(modulus, 
                        publicExponent, privateExponent, primeP, primeQ, primeExponentP,
                        primeExponentQ, crtCoefficient, hash, 0, hash.length, algorithmIdEncoding, false);
            } else {
                return Pkcs1RsaSignature.pkcs1SignDigest(new byte[][]{modulus.toByteArray(),privateExponent.toByteArray()}, hash, 0, hash.length, algorithmIdEncoding);

            }
        }
    
    @Override
    protected boolean engineVerify(byte[] sigBytes)
            throws SignatureException
    {
   //refuse to operate unless the FIPS module is runnable
      if(SelfTest.isFipsRunnable()) {
        return doVerify(sigBytes);
      } else {
          throw new FIPSRuntimeException();
      } 
    }
    protected boolean doVerify(byte[] sigBytes) throws SignatureException
        {
        
            byte[][] publicKeyInfo=new byte[][]{modulus.toByteArray(),publicExponent.toByteArray()};
            byte[] hash = sha3.digest();
            return Pkcs1RsaSignature.pkcs1VerifyDigest(publicKeyInfo, hash, 0,hash.length,sigBytes,0,sigBytes.length,true, algorithmIdEncoding);
    }

    /**
     * First step of decoding an obfuscated string: a single-character
     * string has its character flipped.
     * @param s the encoded string
     * @return the characters for decodeString
     */

    private static char[] decodeChars(String s) {
        char[] buf = s.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char) (buf[0] ^ 0x38);
        }
        return buf;
    }

    // second step: xor each character with a key cycling over five values
    private static String decodeString(char[] buf) {
        for (int i = 0; i < buf.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 56;
                    break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        return new String(buf).intern();
    }

}
