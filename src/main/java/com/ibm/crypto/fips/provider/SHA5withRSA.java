/*
 * Produces and checks RSA signatures over a hash taken by a SHA5 digest instance, as a
 * java.security.Signature subclass whose engine methods each require SelfTest.isFipsRunnable() and
 * throw FIPSRuntimeException otherwise. A static initializer resolves the algorithm name, looks up
 * its AlgorithmId and keeps its DER encoding, which every sign and verify call passes to
 * Pkcs1RsaSignature. Init methods copy key components into fields and reset the digest, and the
 * update methods feed it. Sign or verify then hashes the collected data and hands the hash to the
 * CRT or plain routine, chosen by the key type.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

public final class SHA5withRSA extends java.security.Signature implements AlgorithmStatus
{

  /**
   * Key components copied from the last init; the CRT fields are filled only for an
   * RSAPrivateCrtKey and otherwise keep their earlier values.
   */
  private java.math.BigInteger modulus;
  private java.math.BigInteger publicExponent;
  private java.math.BigInteger privateExponent;
  private java.math.BigInteger primeP;
  private java.math.BigInteger primeQ;
  private java.math.BigInteger primeExponentP;
  private java.math.BigInteger primeExponentQ;
  private java.math.BigInteger crtCoefficient;

  /**
   * Picks the CRT or the plain signing path in signImpl; each signing init sets it.
   */
  private boolean useCrt;

  private int reserved;

  private SHA5 digest = new SHA5();

  /**
   * Stays an empty array if the static lookup below throws, because the catch leaves it untouched.
   */
  private static byte[] algorithmIdDer = {};
  private static String algorithmName;
  static {
    // The name is rebuilt by the two unmasking helpers, then looked up as an AlgorithmId whose DER
    // bytes go to every Pkcs1RsaSignature call.
    algorithmName = charsToString(xorStringToChars(""));
    try {
      AlgorithmId algorithmId = AlgorithmId.getAlgorithmId(algorithmName);
      DerOutputStream stream = new DerOutputStream();
      algorithmId.encode(stream);
      algorithmIdDer = stream.toByteArray();
    } catch (Exception e) {
    }
  }

  public SHA5withRSA()
    throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException
  {
    // Signature's constructor takes the algorithm name; strings is already filled, because static
    // initialization finishes before any instance is built.
    super(strings[0]);
  }

  @Override
  public boolean isFipsApproved() { return true; }

  @Override
  protected void engineSetParameter(String param, Object value)
  {
    if ( SelfTest.isFipsRunnable() ) {
      setParameterImpl(param, value);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  /**
   * Every parameter is accepted and ignored.
   */
  protected void setParameterImpl(String param, Object value)
  {
  }

  @Override
  protected Object engineGetParameter(String param)
  {
    if ( SelfTest.isFipsRunnable() ) {
      return getParameterImpl(param);
    } else {
      throw new FIPSRuntimeException();
    }
  }


  /**
   * No parameters are exposed; every name yields null.
   */
  protected Object getParameterImpl(String param)
  {
    return null;
  }


  @Override
  protected void engineInitSign(java.security.PrivateKey key)
    throws java.security.InvalidKeyException
  {
    if ( SelfTest.isFipsRunnable() ) {
      initSignKey(key);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void initSignKey(java.security.PrivateKey key)
    throws java.security.InvalidKeyException
  {
    // The CRT test must come first because RSAPrivateCrtKey extends RSAPrivateKey; with the
    // branches swapped, CRT keys would take the plain path.
    if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
      java.security.interfaces.RSAPrivateCrtKey priv = (java.security.interfaces.RSAPrivateCrtKey)key;

      useCrt = true;

      modulus = priv.getModulus();
      publicExponent = priv.getPublicExponent();
      primeP = priv.getPrimeP();
      primeQ = priv.getPrimeQ();
      primeExponentP = priv.getPrimeExponentP();
      primeExponentQ = priv.getPrimeExponentQ();
      crtCoefficient = priv.getCrtCoefficient();
      privateExponent = priv.getPrivateExponent();

      digest.reset();

      RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), publicExponent);
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      java.security.interfaces.RSAPrivateKey priv = (java.security.interfaces.RSAPrivateKey)key;

      useCrt = false;

      modulus = priv.getModulus();
      privateExponent = priv.getPrivateExponent();

      digest.reset();

      // A plain RSAPrivateKey carries no public exponent, so null is passed in its place.
      RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), null);
    } else {
      throw new java.security.InvalidKeyException(strings[2] + key);
    }
  }

  @Override
  protected void engineInitVerify(java.security.PublicKey key)
    throws java.security.InvalidKeyException
  {
    if ( SelfTest.isFipsRunnable() ) {
      initVerifyKey(key);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void initVerifyKey(java.security.PublicKey key)
    throws java.security.InvalidKeyException
  {
    // Only an RSAPublicKey is accepted; verifying needs just the modulus and the public exponent.
    if (key instanceof java.security.interfaces.RSAPublicKey) {
      java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey)key;

      modulus = pub.getModulus();
      publicExponent = pub.getPublicExponent();

      digest.reset();

      RSAKeyFactory.checkKeyLengthAligned(modulus.bitLength(), publicExponent);
    } else {
      throw new java.security.InvalidKeyException(strings[1] + key);
    }
  }

  @Override
  protected void engineUpdate(byte b)
  {
    if ( SelfTest.isFipsRunnable() ) {
      updateByte(b);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void updateByte(byte b)
  {

    digest.update(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len)
  {
   if ( SelfTest.isFipsRunnable() ) {
      updateBytes(b, off, len);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void updateBytes(byte[] b, int off, int len)
  {
    digest.update(b, off, len);
  }

  @Override
  protected byte[] engineSign()
    throws java.security.SignatureException
  {
    if ( SelfTest.isFipsRunnable() ) {
      return signImpl();
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected byte[] signImpl()
    throws java.security.SignatureException
  {

    // Hash of the bytes collected by the update methods since the key was set.
    byte[] hash = digest.digest();

    boolean blind = false;

    if( useCrt ) {
      // The CRT routine receives every key component plus the hash range and the encoded
      // AlgorithmId. The plain routine gets only the modulus and private exponent as
      // BigInteger.toByteArray() output, which is big-endian two's complement and may begin with a
      // zero byte.
      return Pkcs1RsaSignature.rsaCrtSignDigest(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient, hash, 0, hash.length, algorithmIdDer, blind);
    } else {
      return Pkcs1RsaSignature.pkcs1SignDigest(new byte[][] { modulus.toByteArray(), privateExponent.toByteArray() }, hash, 0, hash.length, algorithmIdDer);
    }

  }

  @Override
  protected boolean engineVerify(byte[] sigBytes)
    throws java.security.SignatureException
  {
    if ( SelfTest.isFipsRunnable() ) {
      return verifySignature(sigBytes);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected boolean verifySignature(byte[] sigBytes)
    throws java.security.SignatureException
  {

    // Modulus then public exponent, the same order the plain signing path uses for modulus then
    // private exponent.
    byte[][] key = new byte[][] { modulus.toByteArray(), publicExponent.toByteArray() };
    byte[] hash = digest.digest();

    return Pkcs1RsaSignature.pkcs1VerifyDigest(key, hash, 0, hash.length, sigBytes, 0, sigBytes.length, true, algorithmIdDer);
  }

  /**
   * First unmasking step of a string constant: a single character gets an extra mask.
   */
  private static char[] xorStringToChars(String input) {
    // Input of any other length comes back unchanged, as the new array from toCharArray().
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x5f;
    }
    return chars;
  }

  /**
   * Second unmasking step: every character is masked with a repeating key.
   */
  private static String charsToString(char[] chars) {
    // Masks cycle through five values by index, so positions 0 and 5 get the same mask; the array
    // is changed in place before the String is built.
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 65;
          break;
        case 1:
          mask = 98;
          break;
        case 2:
          mask = 109;
          break;
        case 3:
          mask = 5;
          break;
        default:
          mask = 95;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

	private static final String[] strings;
	static {
	  // Entry 0 is the algorithm name given to the constructor; entries 1 and 2 are prepended to
	  // the key in the wrong-key-type messages of initVerifyKey and initSignKey.
	  String[] s = new String[3];
	  s[0] = charsToString(xorStringToChars(""));
	  s[1] = charsToString(xorStringToChars(""));
	  s[2] = charsToString(xorStringToChars(""));
	  strings = s;
	}
}
