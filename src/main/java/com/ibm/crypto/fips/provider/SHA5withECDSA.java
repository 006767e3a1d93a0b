/*
 * Computes and checks ECDSA signatures over a message digest as a JCA SignatureSpi, and every
 * engine entry point first asks SelfTest.isFipsRunnable() and throws FIPSRuntimeException when it
 * is false. Initialising for signing or verifying copies the key's curve, generator, order,
 * cofactor and field size into fields and resets the digest. The update calls feed the digest, and
 * sign or verify then consumes it with digest(), which leaves it ready for the next message under
 * the same key. Signatures are DER SEQUENCEs of the INTEGERs r and s. A nonce set through
 * setParameter replaces the random nonce for exactly one signature.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public class SHA5withECDSA extends java.security.SignatureSpi implements AlgorithmStatus
{
  private static final int STATE_NONE   = 0;
  private static final int STATE_SIGN   = 1;
  private static final int STATE_VERIFY = 2;

  private int state = STATE_NONE;

  /**
   * Built per instance from the first entry of the static strings table, which the static
   * initializer fills before any constructor can run; getInstance may throw
   * NoSuchAlgorithmException, which is why the constructor declares it.
   */
  private java.security.MessageDigest digest = java.security.MessageDigest.getInstance(strings[0]);
  /**
   * Curve data copied from whichever key was last passed to an init method; sign and verify read
   * these fields, so they only hold usable values after an init has run.
   */
  private java.security.spec.ECParameterSpec params;
  private java.security.spec.EllipticCurve curve;
  private java.security.spec.ECPoint generator;
  private java.math.BigInteger order;
  private int cofactor;
  private int fieldSize;

  /**
   * privateS is written only by initSignKey and publicW only by initVerifyKey, so switching modes
   * leaves the other field holding its earlier value.
   */
  private java.math.BigInteger privateS;
  private java.security.spec.ECPoint publicW;

  /**
   * Nonce supplied through setParameterImpl; generateSignature uses it for a single signature and
   * then clears it.
   */
  private java.math.BigInteger explicitK;

  public SHA5withECDSA()
    throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException
  {
    super();
  }

  @Override
  public boolean isFipsApproved() { return true; }

  @Override
  protected Object engineGetParameter(String param) throws java.security.InvalidParameterException
  {
    // Every engine method here follows this gate: the real work runs only while the FIPS self-test
    // state allows it.
    if ( SelfTest.isFipsRunnable() ) {
      return(getParameterImpl(param));
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected Object getParameterImpl(String param) throws java.security.InvalidParameterException
  {
    throw new java.lang.UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(java.security.PrivateKey key) throws java.security.InvalidKeyException
  {
    if ( SelfTest.isFipsRunnable() ) {
      initSignKey(key);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  /**
   * Accepts only an ECPrivateKey whose parameters are present, because generateSignature needs the
   * generator, order and field size.
   */
  protected void initSignKey(java.security.PrivateKey key) throws java.security.InvalidKeyException
  {
    if ( !(key instanceof java.security.interfaces.ECPrivateKey) )
    {
      throw new java.security.InvalidKeyException(strings[4] + key);
    }

    state = STATE_SIGN;

    java.security.interfaces.ECPrivateKey ecdsaKey = (java.security.interfaces.ECPrivateKey) key;

    privateS = ecdsaKey.getS();

    params = ecdsaKey.getParams();
    if (params == null) {
      throw new java.security.InvalidKeyException(strings[3]);
    } else {
      curve = params.getCurve();
      generator = params.getGenerator();
      order = params.getOrder();
      cofactor = params.getCofactor();
      // fieldSize is the bit length of the underlying field; it sets both the bit count of a
      // random nonce and the limit for digest truncation.
      fieldSize = curve.getField().getFieldSize();
    }

    // Drops any bytes fed before this init, so the next signature covers only data supplied after
    // it.
    digest.reset();

  }


  @Override
  protected void engineInitVerify(java.security.PublicKey key) throws java.security.InvalidKeyException
  {
    if ( SelfTest.isFipsRunnable() ) {
      initVerifyKey(key);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void initVerifyKey(java.security.PublicKey key) throws java.security.InvalidKeyException
  {
    if ( !(key instanceof java.security.interfaces.ECPublicKey) )
    {
      throw new java.security.InvalidKeyException(strings[2] + key);
    }

    state = STATE_VERIFY;

    java.security.interfaces.ECPublicKey ecdsaKey = (java.security.interfaces.ECPublicKey) key;

    publicW = ecdsaKey.getW();
    params = ecdsaKey.getParams();
    if (params == null) {
      throw new java.security.InvalidKeyException(strings[3]);
    } else {
      curve = params.getCurve();
      generator = params.getGenerator();
      order = params.getOrder();
      cofactor = params.getCofactor();
      fieldSize = curve.getField().getFieldSize();
    }

    digest.reset();

  }


  @Override
  protected void engineSetParameter(String param, Object value) throws java.security.InvalidParameterException
  {
    if ( SelfTest.isFipsRunnable() ) {
      setParameterImpl(param, value);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void setParameterImpl(String param, Object value) throws java.security.InvalidParameterException
  {
    // For the one parameter name compared here, a null value clears the pending nonce and a String
    // value becomes the nonce for the next signature; every other name or value type throws
    // UnsupportedOperationException.
    if ("".equals(param))
    {
      if (value == null) {
        explicitK = null;
        return;
      } else if (value instanceof String){
        try {
          // BigInteger(String) parses decimal digits; a malformed string's exception is wrapped,
          // so callers see UnsupportedOperationException in every failure case.
          explicitK = new java.math.BigInteger((String)value);
          return;
        } catch (Exception e) {
          throw new java.lang.UnsupportedOperationException(e);
        }
      }
    }
    throw new java.lang.UnsupportedOperationException();

  }

  @Override
  protected byte[] engineSign() throws java.security.SignatureException
  {
    if ( SelfTest.isFipsRunnable() ) {
      return signImpl();
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected byte[] signImpl() throws java.security.SignatureException
  {
    // A fresh SecureRandom is created for each signature; it is only drawn from when no explicit
    // nonce is pending.
    return(signWithRandom(new java.security.SecureRandom()));
  }


  /**
   * Finishes signing all the data and returns the resulting signature bytes,
   * using the specified SecureRandom.
   */
  protected byte[] signWithRandom(java.security.SecureRandom sRand) throws java.security.SignatureException
  {
    if ( SelfTest.isFipsRunnable() ) {
      return(generateSignature(sRand));
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected byte[] generateSignature(java.security.SecureRandom sRand) throws java.security.SignatureException
  {
    // digest() returns the hash of all bytes fed since init or the last sign or verify, and resets
    // the digest.
    byte[] dataToSign = digest.digest();
    //run through the signature algorithm here
    java.math.BigInteger k;

    if (explicitK == null) {
      // Each draw is uniform in [0, 2^fieldSize) and is kept only when 1 < k < order; a draw at or
      // above the order is discarded rather than reduced.
      do {
        k = new java.math.BigInteger(fieldSize, sRand);
      } while (!(k.compareTo(order) < 0 && k.compareTo(java.math.BigInteger.ONE) > 0));
    } else {
      // The explicit nonce is cleared before its range check, so even a rejected value is not used
      // again; an accepted value satisfies 0 < k < order.
      k = explicitK;
      explicitK = null;
      if (k.signum() <= 0 || k.compareTo(order) >= 0) {
        throw new java.security.SignatureException();
      }
    }

    // k times the generator; the affine x coordinate of this point, reduced mod the order, is r.
    java.security.spec.ECPoint point = ECUtils.scalarMultiply(k, generator, curve);

    java.math.BigInteger r=point.getAffineX().mod(order);

    // Keeps only the leftmost fieldSize>>3 bytes when the digest has more bits than the field: a
    // 64-byte digest on a 256-bit field keeps 32 bytes, while on a 521-bit field 512 bits is not
    // larger, so the whole digest is used.
    if ((dataToSign.length << 3) > fieldSize) {
      byte[] trunc = new byte[fieldSize >> 3];
      System.arraycopy(dataToSign, 0, trunc, 0, trunc.length);
      dataToSign=trunc;
    }

    // Signum 1 reads the bytes as an unsigned big-endian integer, so a first byte of 0x80 or more
    // does not make z negative.
    java.math.BigInteger z = new java.math.BigInteger(1, dataToSign);

    // s = k^-1 * (z + r * privateS) mod order, with the inverse taken by modInverse; k lies in (0,
    // order), so for a prime order the inverse exists.
    java.math.BigInteger s=modInverse(k, order).multiply(z.add(r.multiply(privateS))).mod(order);

    java.math.BigInteger[] rs = { r, s };

    try {
      // The 100 only pre-sizes the buffer; wrapping the two INTEGERs in a SEQUENCE tag gives the
      // usual (r, s) encoding.
      DerOutputStream  outseq = new DerOutputStream(100);
      outseq.putInteger(rs[0]);
      outseq.putInteger(rs[1]);
      DerValue result = new DerValue(DerValue.tag_Sequence, outseq.toByteArray());
      return result.toByteArray();
    } catch (java.io.IOException e) {
      throw new java.security.SignatureException(strings[5]);
    }

  }


  @Override
  protected void engineUpdate(byte b) throws java.security.SignatureException
  {
    if ( SelfTest.isFipsRunnable() ) {
      updateByte(b);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void updateByte(byte b) throws java.security.SignatureException
  {

    digest.update(b);
  }


  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws java.security.SignatureException
  {
    if ( SelfTest.isFipsRunnable() ) {
      updateBytes(b, off, len);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected void updateBytes(byte[] b, int off, int len) throws java.security.SignatureException
  {
    digest.update(b, off, len);
  }



  @Override
  protected boolean engineVerify(byte[] sigBytes) throws java.security.SignatureException
  {
    if ( SelfTest.isFipsRunnable() ) {
      return verifySignature(sigBytes);
    } else {
      throw new FIPSRuntimeException();
    }
  }

  protected boolean verifySignature(byte[] sigBytes) throws java.security.SignatureException
  {

    java.math.BigInteger r, s;

    try {
      // getSequence(2) parses the outer SEQUENCE; malformed DER turns into a SignatureException,
      // whereas out-of-range values below make the method return false.
      DerValue[] result = (new DerInputStream(sigBytes)).getSequence(2);
      r = result[0].getInteger();
      s = result[1].getInteger();
    } catch (java.io.IOException e) {
      throw new java.security.SignatureException(strings[1] + e);
    }

    // r and s must each lie in [1, order-1]; this also keeps modInverse from ever receiving zero.
    if (r.compareTo(java.math.BigInteger.ZERO) <= 0) return false;
    if (s.compareTo(java.math.BigInteger.ZERO) <= 0) return false;
    if (r.compareTo(order) >= 0) return false;
    if (s.compareTo(order) >= 0) return false;

    byte[] dataToVerify = digest.digest();

    // Same truncation as in generateSignature, so a signer and a verifier with the same field size
    // derive the same z from the same digest.
    if ((dataToVerify.length << 3) > fieldSize) {
      byte[] trunc = new byte[fieldSize >> 3];
      System.arraycopy(dataToVerify, 0, trunc, 0, trunc.length);
      dataToVerify=trunc;
    }

    java.math.BigInteger z = new java.math.BigInteger(1, dataToVerify);

    java.math.BigInteger u1, u2;

    // u1 = z/s and u2 = r/s mod order; the point u1*G + u2*W is then built, and the signature
    // holds when its x coordinate mod order equals r.
    u1 = z.multiply(modInverse(s, order)).mod(order);

    u2 = r.multiply(modInverse(s, order)).mod(order);

    java.security.spec.ECPoint point = ECUtils.addPoints(ECUtils.scalarMultiply(u1, generator, curve),
        ECUtils.scalarMultiply(u2, publicW, curve), curve);

    java.math.BigInteger v = point.getAffineX().mod(order);

    return (v.compareTo(r) == 0);

  }



  /**
   * Finds the inverse of R mod K.
   */
  private java.math.BigInteger modInverse(java.math.BigInteger R, java.math.BigInteger K)
  {

    // Extended Euclid with remainders r, r1 and coefficients t, t1, keeping t*R congruent to r mod
    // K. For R=3 and K=7 the pair (r,t) goes to (3,1) and then (1,-2), r1 reaches 0, and -2 mod 7
    // = 5, where 3*5 = 15 = 1 mod 7. R must be nonzero or the first divide throws
    // ArithmeticException, and the result is an inverse only when gcd(R, K) = 1.
    java.math.BigInteger r = K;
    java.math.BigInteger r1 = R;
    java.math.BigInteger t  = java.math.BigInteger.ZERO;
    java.math.BigInteger t1 = java.math.BigInteger.ONE;

    do {
      java.math.BigInteger q = r.divide(r1);
      java.math.BigInteger tmp = r1;
      r1 = r.subtract(q.multiply(tmp));
      r = tmp;

      tmp = t1;
      t1 = t.subtract(q.multiply(tmp));
      t = tmp;
    } while (r1.compareTo(java.math.BigInteger.ZERO) > 0 );

    // mod always returns a non-negative value, so a negative coefficient such as -2 becomes 5 for
    // K = 7.
    return (t.mod(K));
  }


  /**
   * Unmasks an obfuscated string constant.
   */
  private static String decode(String input) {
    // Each character is XORed with a mask picked by its position modulo 5, so the masks repeat
    // every five characters; interning makes equal results share one String instance.
    char[] chars = input.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 5) {
        case 0:
          mask = 46;
          break;
        case 1:
          mask = 99;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 121;
          break;
        default:
          mask = 87;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ mask);
    }
    return new String(chars).intern();
  }

  private static final String[] strings;

  static {
    // Entry 0 names the digest algorithm passed to getInstance; the other entries serve as
    // exception message text in the init, verify and sign paths.
    String strings_[] = new String[6];
    strings_[0] = decode("");
    strings_[1] = decode("");
    strings_[2] = decode("");
    strings_[3] = decode("");
    strings_[4] = decode("");
    strings_[5] = decode("");
    strings = strings_;
  }
}
