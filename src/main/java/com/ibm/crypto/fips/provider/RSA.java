package com.ibm.crypto.fips.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
  * The "RSA" implementation of a <b>Cipher</b>.
  *
  * @see Cipher
  * @see AlgorithmStatus
  */
final public class RSA extends CipherSpi implements AlgorithmStatus
{
  private static final String[] strings;
  static private final String     storedLabel;
  static private final HASHDRBG random;
  static private final boolean    restrictedMode;

  static
  {
    storedLabel = decode("");

    strings = new String[46];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    strings[7] = decode("");
    strings[8] = decode("");
    strings[9] = decode("");
    strings[10] = decode("");
    strings[11] = decode("");
    strings[12] = decode("");
    strings[13] = decode("");
    strings[14] = decode("");
    strings[15] = decode("");
    strings[16] = decode("");
    strings[17] = decode("");
    strings[18] = decode("");
    strings[19] = decode("");
    strings[20] = decode("");
    strings[21] = decode("");
    strings[22] = decode("");
    strings[23] = decode("");
    strings[24] = decode("");
    strings[25] = decode("");
    strings[26] = decode("");
    strings[27] = decode("");
    strings[28] = decode("");
    strings[29] = decode("");
    strings[30] = decode("");
    strings[31] = decode("");
    strings[32] = decode("");
    strings[33] = decode("");
    strings[34] = decode("");
    strings[35] = decode("");
    strings[36] = decode("");
    strings[37] = decode("");
    strings[38] = decode("");
    strings[39] = decode("");
    strings[40] = decode("");
    strings[41] = decode("");
    strings[42] = decode("");
    strings[43] = decode("");
    strings[44] = decode("");
    strings[45] = decode("");

    restrictedMode=AccessController.doPrivileged(
					new PrivilegedFlagReader()).booleanValue();
    random = new HASHDRBG();
  }

  // Reverses the string obfuscation: every character is XORed with a
  // repeating five-value key.
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 65;
          break;
        case 1:
          key = 54;
          break;
        case 2:
          key = 106;
          break;
        case 3:
          key = 126;
          break;
        default:
          key = 36;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

    /**
     * This returns a 'true' or 'false' value depending on whether
     * this CipherSpi implementation is FIPS approved.
     **/
    @Override
    public boolean isFipsApproved() { return true;}

  // Version of RSA that takes a blinding flag
  protected RSA(boolean useBlinding)
  {
    IBMJCEFIPS.ensureInitialized();
    if(!IBMJCEFIPS.isClassVerified(this.getClass()))
	throw new SecurityException(strings[33]);

    blinding = useBlinding;
  }

  // Default version
  public RSA()
  {
    IBMJCEFIPS.ensureInitialized();
    if(!IBMJCEFIPS.isClassVerified(this.getClass()))
	throw new SecurityException(strings[33]);

  }

  private byte[]               buffered      = null;
  private ByteArrayOutputStream buffer;
  private Cipher               delegate      = null;
  // true in DECRYPT_MODE and UNWRAP_MODE
  private boolean		   decrypting    = false;
  private BigInteger		   modulus;
  private BigInteger		   exponent;
  private BigInteger		   publicExponent;
  private BigInteger		   privateExponent;
  private BigInteger		   primeP;
  private BigInteger		   primeQ;
  private BigInteger		   primeExponentP;
  private BigInteger		   primeExponentQ;
  private BigInteger		   crtCoefficient;
  private boolean		   usesCrt;
  private boolean                  privateKey;

  // Blinding flag
  private boolean                  blinding      = false;
  private int			   paddingMode   = 0;
  private OAEPParameterSpec	   oaepSpec = null;
  private String                   oaepDigest = null;
  private String                   paddingDigest = null;
  private MessageDigest            labelDigest;
  private MessageDigest            mgfDigest;
  java.security.SecureRandom userRandom = null;

  /**
   * Sets the mode of this Cipher.
   *
   * @param mode
   *                the mode to be set
   *
   * @exception NoSuchAlgorithmException
   *                    if we don't provide the specified algorithm.
   **/
  @Override
  protected void engineSetMode(String mode)
       throws NoSuchAlgorithmException
  {
    if (SelfTest.isFipsRunnable()) {
	setMode(mode);
    } else {
	throw new FIPSRuntimeException();
    }
  }

  // For engineSetMode() to call to do the work.
  protected void setMode(String mode)
       throws NoSuchAlgorithmException
  {
    if (mode != null) {
	String upperCase = mode.toUpperCase();
	if (mode.equals(" ")) {
           blinding = false;
	   return;
	}
	else {
	    if (upperCase.equals(strings[41])) {
               blinding = true;
	       return;
	    }
	}
	throw new NoSuchAlgorithmException(strings[42] + mode +
				      strings[1]);
    }
  }

  /**
   * Sets the padding schem of a <b>Cipher</b>.
   *
   * @param padding
   *                    the padding scheme to be set
   *
   * @exception NoSuchPaddingException
   *                    if we don't provide the specified algorithm.
   **/
  @Override
  protected void engineSetPadding(String padding)
       throws NoSuchPaddingException
  {
    if (SelfTest.isFipsRunnable()) {
      setPadding(padding);
    } else {
	throw new FIPSRuntimeException();
    }
  }

  // For engineSetPadding() to call to do the work.
  protected void setPadding(String padding)
       throws NoSuchPaddingException
  {
    if (padding.equalsIgnoreCase(strings[2]))
    {
      paddingMode = 0;
    }
    else if (padding.equalsIgnoreCase(strings[0]))
    {
      paddingMode = 1;
    }
    else if (padding == null)
    {
      throw new NoSuchPaddingException(strings[6]);
    }
    else
    {
      String lowerCase = padding.toLowerCase();
      if (lowerCase.startsWith(strings[4])) {
	  paddingMode = 2;
	  if (!lowerCase.endsWith(strings[7])) {
	      oaepDigest = padding.substring(11, padding.length());
	  } else {
	      oaepDigest = padding.substring(8,
				  lowerCase.indexOf(strings[5]));
	  }
	  paddingDigest = oaepDigest;
      } else {
	  throw new NoSuchPaddingException(strings[3] +
					 padding + strings[1]);
      }
    }
  }

   /**
    * Get the block size for this Cipher, which is always 0.
    *
    * @return    the block size for this Cipher
    **/
  @Override
  protected int engineGetBlockSize() {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return getBlockSize();
  }

  // For engineGetBlockSize() to call to return the block size.
  protected int getBlockSize()
  {
    return 0;
  }

   /**
    * Returns the buffer size needed to hold output from an engineDoFinal.
    *
    * @param inputLen
    *                 the length, in bytes, of our input to engineDoFinal
    *
    * @return    the buffer size needed to hold output from an engineDoFinal
    * @see Cipher#getOutputSize
    **/
  @Override
  protected int engineGetOutputSize(int inputLen)
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return getOutputSize(inputLen);
  }

  // For engineGetOutputSize() to call to return the buffer size.
  protected int getOutputSize(int inputLen)
  {
    return modulus.toByteArray().length;
  }

  /**
   * return the initialization vector in a byte array.
   *
   * @return    the initialization vector for this Cipher
   **/
  @Override
  protected byte[] engineGetIV()
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return null;
  }

  /**
   * We return the OAEP parameters in use, if any.
   *
   * @return      an AlgorithmParameters instance containing our parameters
   *              or null if no OAEP params are set.
   **/
  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return getParameters();
  }

  // For engineGetParameters() to call to return OAEP parameters.
  protected AlgorithmParameters getParameters()
  {
    if (oaepSpec != null) {
      AlgorithmParameters returnValue;

      try {
	returnValue = AlgorithmParameters.getInstance( strings[32],
		strings[12]);
      }
      catch (NoSuchAlgorithmException x) {
	throw new RuntimeException(strings[30]);
      }
      catch(NoSuchProviderException x) {
	throw new RuntimeException(strings[29]);
      }

      try {
	returnValue.init(oaepSpec);
      }
      catch (InvalidParameterSpecException x) {
	x.printStackTrace();
	throw new RuntimeException(strings[31]);
      }

      return returnValue;
    } else {
      return null;
    }
  }

  /**
   * Initialise with a key and a source of randomness.
   *
   * @param mode
   *                  the encryption/decryption mode
   * @param key
   *                  the encryption key
   * @exception InvalidKeyException 
   */
  @Override
  protected void engineInit(int mode,Key key,java.security.SecureRandom newRandom)
       throws InvalidKeyException
  {
    if (SelfTest.isFipsRunnable()) {
	oaepSpec = null;
	oaepDigest = paddingDigest;
	init(mode,key,newRandom);
    } else {
	throw new FIPSRuntimeException();
    }
  }

  // For engineInit() to call to do the work.
  protected void init(int mode,Key key,java.security.SecureRandom newRandom)
       throws InvalidKeyException
  {
    buffered = null;
    buffer   = new ByteArrayOutputStream();
    delegate = null;

    // Save our user input secure random
    userRandom = newRandom;

    if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) {
	decrypting = true;
    }
    else {
	decrypting = false;
    }

    if (key == null)
      throw new InvalidKeyException(strings[40]);

    String algorithm = key.getAlgorithm();

    if (!algorithm.equals(strings[37]))
      throw new InvalidKeyException(strings[36] +
				    algorithm + "");

    if (key instanceof PublicKey)
    {
      if ((paddingMode == 2) && decrypting)
	throw new InvalidKeyException( strings[35] );

      usesCrt    = false;
      privateKey = false;

      if (restrictedMode && (decrypting == true))
	throw new InvalidKeyException( strings[38] );

      try
      {
	java.security.interfaces.RSAPublicKey publicKey =
	    (java.security.interfaces.RSAPublicKey) key;
	modulus  = publicKey.getModulus();
	exponent = publicKey.getPublicExponent();
      }
      catch (Exception x)
      {
	throw new InvalidKeyException( strings[25] );
      }
    }
    else if (key instanceof PrivateKey)
    {
      if ((paddingMode == 2) && !decrypting)
	throw new InvalidKeyException( strings[34] );

      if (restrictedMode &&
	  (decrypting == false))
	throw new InvalidKeyException( strings[39] );

      privateKey = true;

      try
      {
	if ((key instanceof java.security.interfaces.RSAPrivateCrtKey) && decrypting)
	{
	  java.security.interfaces.RSAPrivateCrtKey privateCrtKey =
	      (java.security.interfaces.RSAPrivateCrtKey) key;
	  usesCrt = true;

	  modulus         = privateCrtKey.getModulus();
	  publicExponent  = privateCrtKey.getPublicExponent();

	  primeP          = privateCrtKey.getPrimeP();
	  primeQ          = privateCrtKey.getPrimeQ();
	  primeExponentP  = privateCrtKey.getPrimeExponentP();
	  primeExponentQ  = privateCrtKey.getPrimeExponentQ();
	  crtCoefficient  = privateCrtKey.getCrtCoefficient();
          privateExponent = privateCrtKey.getPrivateExponent();
	}
	else // private key without CRT, or not decrypting.
	{
	  java.security.interfaces.RSAPrivateKey privateKey =
	      (java.security.interfaces.RSAPrivateKey) key;
	  usesCrt  = false;
	  modulus  = privateKey.getModulus();
	  exponent = privateKey.getPrivateExponent();
	}
      }
      catch (Exception x)
      {
	throw new InvalidKeyException( strings[25] );
      }
    }
    else
    {
      throw new InvalidKeyException( strings[24] );
    }
  }

  /**
   * Initialise with a key and parameters.
   *
   * @param mode
   *                 the encryption/decryption mode
   * @param key
   *                 the encryption key
   * @param params
   *                 parameters for the algorithm
   *
   * @exception InvalidKeyException
   *                 If the key type is not RSA
   * @exception InvalidAlgorithmParameterException 
   *                 If the parameters are not an OAEPParameterSpec.
   */
  @Override
  protected void engineInit(int mode,Key key,
			    AlgorithmParameterSpec params,
			    java.security.SecureRandom newRandom)
       throws InvalidKeyException,
		 InvalidAlgorithmParameterException
  {
    if (SelfTest.isFipsRunnable()) {
	oaepSpec = null;
	oaepDigest = paddingDigest;
	if(params != null) {
	    if(params instanceof OAEPParameterSpec) {
		oaepSpec = (OAEPParameterSpec)params;
		paddingMode = 2;
		oaepDigest = oaepSpec.getDigestAlgorithm();
	    } else {
	             throw new InvalidAlgorithmParameterException(
			strings[45]);
	    }
	}

	init(mode,key,newRandom);
    } else {
	throw new FIPSRuntimeException();
    }
  }

  /**
   * Initialise with a key and AlgorithmParameters holding an
   * OAEPParameterSpec.
   *
   * @param mode
   *                 the encryption/decryption mode
   * @param key
   *                 the encryption key
   * @param algParams
   *                 parameters for the algorithm, or null
   */
  @Override
  protected void engineInit(int mode,Key key,
			    AlgorithmParameters algParams,
			    java.security.SecureRandom newRandom)
       throws InvalidKeyException,
		 InvalidAlgorithmParameterException
  {
    if (SelfTest.isFipsRunnable()) {
	if(algParams == null) {
	    engineInit(mode,key,newRandom);
	} else {
	    try {
		oaepSpec = algParams.getParameterSpec(OAEPParameterSpec.class);
		paddingMode = 2;
		oaepDigest = oaepSpec.getDigestAlgorithm();
		init(mode,key,newRandom);
	    }
	    catch (InvalidParameterSpecException x) {
		InvalidAlgorithmParameterException iape =
		  new InvalidAlgorithmParameterException(strings[23]);
		iape.initCause(x);
		throw iape;
	    }
      	}
    } else {
	throw new FIPSRuntimeException();
    }
  }

  @Override
  protected byte[] engineUpdate(byte[] input,int off,int len)
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return update(input, off, len);
  }

  // For engineUpdate() to call to do the work.
  protected byte[] update(byte[] input,int off,int len)
  {
    if (input != null)
    {
      buffer.write(input,off,len);
    }

    return new byte[0];
  }

  @Override
  protected int engineUpdate(byte[] input,int inputOffset,int len,
			     byte[] output,int outputOffset)
       throws ShortBufferException
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return updateInto(input, inputOffset, len, output, outputOffset);
  }

  // For engineUpdate() to call to do the work.
  protected int updateInto(byte[] input, int inputOffset, int len,
			   byte[] output, int outputOffset)
       throws ShortBufferException
  {
    if (input != null) {
	buffer.write(input, inputOffset, len);
    }
    return 0;
  }

  /**
   * Finish a multi-part cipher operation
   * or a single-part operation.
   *
   * @param input
   *                   the input buffer
   * @param offset
   *                   the offset in in of where the input starts
   * @param length
   *                   the input length
   *
   * @return    the result of the transformation
   */
  @Override
  protected byte[] engineDoFinal(byte[] input,int offset,int length)
       throws IllegalBlockSizeException,
	BadPaddingException
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return doFinal(input, offset, length);
  }

  // For engineDoFinal() to call to do the work.
  protected byte[] doFinal(byte[] input,int offset,int length)
       throws IllegalBlockSizeException,
	      BadPaddingException
  {
    if (input != null)
    {
      buffer.write(input,offset,length);
    }
    buffered = buffer.toByteArray();

    byte[] result = null;

    if (usesCrt && decrypting) {
	result = crtTransform(modulus, publicExponent, privateExponent,
		primeP, primeQ, primeExponentP, primeExponentQ,
		crtCoefficient, buffered, 0, buffered.length, paddingMode);
    }
    else {
	byte[][] mod_exp = new byte[2][];

	mod_exp[0] = modulus.toByteArray();
	mod_exp[1] = exponent.toByteArray();

	result = transform( !decrypting, mod_exp, buffered,
                                 0, buffered.length);
    }

    if (result == null)
      throw new BadPaddingException(strings[8]);

    buffered = null;
    buffer   = new ByteArrayOutputStream();
    delegate = null;

    return result;
  }

  @Override
  protected int engineDoFinal(byte[] input,int inputOffset,int inputLen,
			      byte[] output,int outputOffset)
       throws IllegalBlockSizeException,ShortBufferException,
	      BadPaddingException
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return doFinalInto(input, inputOffset, inputLen, output, outputOffset);
  }

  // For engineDoFinal() to call to do the work.
  protected int doFinalInto(byte[] input, int inputOffset, int inputLen,
			    byte[] output, int outputOffset)
       throws IllegalBlockSizeException, ShortBufferException, 
	      BadPaddingException
  {
    if (input != null) {
	buffer.write(input, inputOffset, inputLen);
    }
    buffered = buffer.toByteArray();

    byte[] result = null;

    if (usesCrt && decrypting) {
	result = crtTransform(modulus, publicExponent, privateExponent,
		primeP, primeQ, primeExponentP, primeExponentQ,
		crtCoefficient, buffered, 0, buffered.length, paddingMode);
    }
    else {
	byte[][] mod_exp = new byte[2][];

	mod_exp[0] = modulus.toByteArray();
	mod_exp[1] = exponent.toByteArray();

	result = transform( !decrypting, mod_exp, buffered,
                                 0, buffered.length);
    }

    if (result == null) {
      throw new BadPaddingException(strings[8]);
    } else if (result.length > output.length - outputOffset) {
      throw new ShortBufferException(strings[26]
				  + (output.length - outputOffset)
				  + strings[27] + result.length + strings[28]);
    } else {
      System.arraycopy(result, 0, output, outputOffset, result.length);
    }

    buffered = null;
    buffer = new ByteArrayOutputStream();
    delegate = null;

    return result.length;
  }

   /**
    * Get the size, in bits, of the key.    
    *
    * @param key - the key for which the size is required.
    * @exception InvalidKeyException - if the key is not an RSA key.
    **/
  @Override
  protected int engineGetKeySize(Key key)
       throws InvalidKeyException
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return getKeySize(key);
  }

  // For engineGetKeySize() to call to do the work.
  protected int getKeySize(Key key)
       throws InvalidKeyException
  {
    if (key instanceof PublicKey)
    {
      try {
	return ((java.security.interfaces.RSAPublicKey)key).getModulus().bitLength();
      }
      catch(Exception ex) {
	throw new InvalidKeyException(strings[25]);
      }
    }
    else if (key instanceof PrivateKey)
    {
      try {
	return ((java.security.interfaces.RSAPrivateKey)key).getModulus().bitLength();
      }
      catch(Exception ex) {
	throw new InvalidKeyException(strings[25]);
      }
    }
    else {
      throw new InvalidKeyException(strings[24]);
    }
  }

   /**
    * Unwrap a previously wrapped key.   
    * <p>
    * The wrapped key is unwrapped using this Cipher, which must be 
    * initialized to the UNWRAP_MODE. The return value is a Key object 
    * of the requested algorithm and type represented by the byte string
    * which resulted from unwrapping.
    *
    * @param wrappedKey - the key to be unwrapped.
    * @param wrappedKeyAlgorithm - algorithm associated with the wrapped key.
    * @param wrappedKeyType - type of the wrapped key. SECRET_KEY, PRIVATE_KEY, 
    *                         PUBLIC_KEY.
    *
    * @returns the unwrapped key, or null for an unknown key type.
    * @exception InvalidKeyException - if the wrapped key cannot be decrypted.
    * @exception NoSuchAlgorithmException - if no installed providers 
    *                                       could deliver a key for the 
    *                                       given algorithm.
    **/
  @Override
  protected Key engineUnwrap(byte[] wrappedKey,String wrappedKeyAlgorithm,
			     int wrappedKeyType)
       throws InvalidKeyException,NoSuchAlgorithmException
  {
    // Self-Test
    if (!SelfTest.isFipsRunnable()) {
      throw new FIPSRuntimeException();
    }
    return unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }

  // For engineUnwrap() to call to do the work.
  protected Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
		       int wrappedKeyType)
       throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] rawkey = null;

    try {
      rawkey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException bpe) {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException ibse) {
      throw new InvalidKeyException();
    }

    switch ( wrappedKeyType )
    {
      case Cipher.PUBLIC_KEY:
	key = ConstructKeys.constructPublicKey(rawkey, wrappedKeyAlgorithm);
	break;

      case Cipher.PRIVATE_KEY:
	key = ConstructKeys.constructPrivateKey(rawkey, wrappedKeyAlgorithm);
	break;

      case Cipher.SECRET_KEY:
	key = ConstructKeys.constructSecretKey(rawkey, wrappedKeyAlgorithm);
	break;

      default:
	break;
    }
    return key;
  }

  /**
   * Wrap a key.
   * <p>
   * The encoded form of the key is encrypted with this Cipher.
   *
   * @param keyToWrap - key to be wrapped.
   * @returns the wrapped key value, or null if a padding error occurred
   * @exception IllegalBlockSizeException if the encoded key does not fit.
   * @exception InvalidKeyException if the key has no encoding.
   **/
  @Override
  protected byte[] engineWrap(Key keyToWrap)
       throws IllegalBlockSizeException,InvalidKeyException
  {
    if (!SelfTest.isFipsRunnable()) {
	throw new FIPSRuntimeException();
    }
    return wrap(keyToWrap);
  }

  // For engineWrap() to call to do the work.
  protected byte[] wrap(Key keyToWrap)
       throws IllegalBlockSizeException,InvalidKeyException
  {
    byte[] rtnval = null;
    try  {
      byte[] encodedKey = keyToWrap.getEncoded();

      if ((encodedKey == null) || (encodedKey.length == 0))
	throw new InvalidKeyException(strings[9]);

      rtnval = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException bpe){}

    return rtnval;
  }

  // MGF1: XORs the mask generated from seed[start..start+stop) into
  // out[out_position..out_position+length).
  private void mgf1Xor(byte[] seed, byte[] out, int out_position,
		       int length, int start, int stop)
  {
    byte[] count = new byte[4];
    byte[] hash = new byte[mgfDigest.getDigestLength()];

    while (length > 0)
    {
      mgfDigest.update(seed, start, stop);
      mgfDigest.update(count);

      try
      {
	mgfDigest.digest(hash, 0, hash.length);
      }
      catch (DigestException de)
      {
	throw new RuntimeException(de.toString());
      }

      for (int i = 0; (i < hash.length) && (length > 0); --length)
      {
	out[out_position++] ^= hash[i++];
      }

      if (length > 0)
      {
	int j = count.length - 1;

	while (++count[j] == 0 && j > 0)
	  --j;
      }
    }
  }

  // Checks a decrypted PKCS#1 v1.5 block of k bytes (00 || BT || PS ||
  // 00 || M, with at least eight bytes of PS) without branching on its
  // contents, and returns M, or null if the block is malformed.
  private static byte[] pkcs1Unpad(byte[] decoded, int k, boolean allowType1)
  {
    byte[] em = new byte[k];
    int n = Math.min(decoded.length, k);
    System.arraycopy(decoded, decoded.length - n, em, k - n, n);

    int bad = em[0] & 0xff;
    int type = em[1] & 0xff;
    int typeOk = (((type ^ 0x02) - 1) >>> 31)
	| ((allowType1 ? 1 : 0) & (((type ^ 0x01) - 1) >>> 31));
    bad |= typeOk ^ 1;

    int sep = 0;
    int found = 0;
    for (int i = 2; i < k; i++) {
      int isZero = ((em[i] & 0xff) - 1) >>> 31;
      int first = isZero & (found ^ 1);
      sep |= -first & i;
      found |= isZero;
    }
    bad |= found ^ 1;
    bad |= (sep - 10) >>> 31;

    if (bad != 0 || sep >= k - 1)
      return null;

    byte[] out = new byte[k - sep - 1];
    System.arraycopy(em, sep + 1, out, 0, out.length);
    return out;
  }

  private byte[] transform(boolean   encrypt,
			   byte[][]  modExp,
			   byte[]    plain_cipher,
			   int       offset,
			   int       length)
	      throws IllegalBlockSizeException
  {
    BigInteger[] keys = new BigInteger[modExp.length];

    keys[0] = new BigInteger(modExp[0]);
    keys[1] = new BigInteger(modExp[1]);

    int modulus_len = (keys[0].bitLength()+7) / 8;

    byte[] transformArray = new byte[modulus_len+1];

    if (transformArray.length - length < 0)
      throw new IllegalBlockSizeException( strings[16] );

    System.arraycopy(plain_cipher, offset, transformArray,
		     transformArray.length - length,
		     length );

    if (paddingMode == 0)   // RSAES-PKCS1-V1_5 is in effect
    {
      if (encrypt)
      {
	int padding_length = modulus_len - length - 3;

	if (padding_length < 8)
	  throw new IllegalBlockSizeException( strings[16] );

	// Private key operations use 0xff padding, public key
	// operations need a random padding value that is non zero
	if (privateKey) {
	    transformArray[2] = 0x01;
	    int k = 3;
	    while(padding_length-- > 0) {
		transformArray[k++] = (byte)0xff;
	    }
	} else {
	    transformArray[2] = 0x02;

	    byte randomByte = (byte)0xff;
	    if (userRandom == null) { 
	      try
	      {
		byte[] oneByte = new byte[1];

		for (int i = 1, j = 3; padding_length-- > 0; )
		{
                  do {
                    random.engineNextBytes(oneByte);
                    randomByte = oneByte[0];
                  } while (randomByte == 0);
		  transformArray[j++] = randomByte;
		}
	      }
	      catch (Exception x)
	      {
		return null;
	      }
	    } else { // SecureRandom supplied by the user
	      int k = 3;
	      while(padding_length-- > 0) {
		do {
		  randomByte = (byte)userRandom.nextInt();
		} while (randomByte == 0);
		transformArray[k++] = randomByte;
	      }
	    }
	  }
      }

      BigInteger argument =
	new BigInteger(transformArray);
      argument = argument.modPow( keys[1], keys[0] );

      byte[] bArg = argument.toByteArray();

      int destOffset        = 0;
      int beg               = 0;
      int len               = 0;

      if (encrypt)
      {
	// Result is exactly modulus_len bytes long
	len = modulus_len;
	beg = bArg.length - modulus_len;
	if (beg == 0)
	{
	  return bArg;
	}
	if (beg < 0)
	{
	  destOffset = -beg;
	  beg = 0;
	}
      }
      else // We're DEcrypting
      {
	return pkcs1Unpad(bArg, modulus_len, true);
      }

      byte[] tmp = new byte[len];

      System.arraycopy(bArg,beg,tmp,destOffset,len-destOffset);

      return tmp;
    }
    else if (paddingMode == 1)   // null padding is in effect
    {
      if (encrypt)
      {
	int padding_len = modulus_len - length;

	if (padding_len < 0)
	  throw new IllegalBlockSizeException( strings[16] );

	for (int i = 0; padding_len-- > 0;)
	  transformArray[i++] = 0;
      }

      BigInteger argument =
	new BigInteger(transformArray);
      argument = argument.modPow(keys[1], keys[0]);

      byte[] bArg = argument.toByteArray();

      int destOffset        = 0;
      int beg               = 0;
      int len               = 0;

      if (encrypt)
      {
	len = modulus_len;
	beg = bArg.length - modulus_len;
	if (beg == 0)
	{
	  return bArg;
	}
	if (beg < 0)
	{
	  destOffset = -beg;
	  beg = 0;
	}
      }
      else
      {
	// Strip the leading zero bytes
	while ( (beg < bArg.length)
		&& (bArg[beg++] == 0))
	{
	}

	--beg;
	len = bArg.length - beg;
	if (len == 0)
	  return null; // bad padding
      }

      byte[] tmp = new byte[len];

      System.arraycopy(bArg,beg,tmp,destOffset,len-destOffset);

      return tmp;
    }
    else if (paddingMode == 2) { // using OAEP padding
      String labelAlg = strings[18];
      String mgf1Alg = strings[18];
      MGF1ParameterSpec mgf1Spec = MGF1ParameterSpec.SHA1;
      PSource pSource = PSource.PSpecified.DEFAULT;
      byte[] label = null;

      // Default digest is SHA1.
      if (oaepDigest == null) {
	  if (oaepSpec == null) {
	      oaepSpec = new OAEPParameterSpec(strings[18],
		  strings[22], mgf1Spec, pSource);
	  }
      } else if (oaepSpec == null) {
	    // No OAEPParameterSpec was given, so build one from the
	    // digest named in the padding string.
	    if (oaepDigest.equals(strings[19])) {
		mgf1Spec = MGF1ParameterSpec.SHA256;
	    } else if (oaepDigest.equals(strings[11])) {
		mgf1Spec = MGF1ParameterSpec.SHA384;
	    } else if (oaepDigest.equals(strings[13])) {
		mgf1Spec = MGF1ParameterSpec.SHA512;
	    }

	    oaepSpec = new OAEPParameterSpec(oaepDigest,
			      strings[22], mgf1Spec, pSource);
	}

      try
      {
	if (oaepSpec != null)
	{
	  labelAlg = oaepSpec.getDigestAlgorithm();
	  mgf1Alg = ((MGF1ParameterSpec)
			    oaepSpec.getMGFParameters()).getDigestAlgorithm();
	  pSource = oaepSpec.getPSource();
	  String pAlg = pSource.getAlgorithm();

	  if (!pAlg.equalsIgnoreCase( strings[10] ))
	    throw new InvalidAlgorithmParameterException(
						    strings[21] +
						    pAlg);

	  label = ((PSource.PSpecified)pSource).getValue();
	}

	labelDigest = MessageDigest.getInstance(labelAlg, strings[12]);
	mgfDigest = MessageDigest.getInstance(mgf1Alg, strings[12]);
      }
      catch (NoSuchAlgorithmException e)
      {
	throw new RuntimeException(e.getMessage());
      }
      catch (InvalidAlgorithmParameterException e)
      {
	throw new RuntimeException(e.getMessage());
      }
      catch (NoSuchProviderException e)
      {
	throw new RuntimeException(e.getMessage());
      }


      // RSA Encryption here
      if (encrypt) {
	byte[] hash = null;
	// If label is not set or we have a zero length array then
	// hash the empty string.
	if ((label == null) ||
	    (label.length == 0))
	{
	  hash = labelDigest.digest();
	}
	else // We used the set label
	{
	  hash = labelDigest.digest(label);
	}

	byte[] seed = new byte[hash.length];
	byte[] rendered = null;

	if (userRandom == null) {
	  try
	  {
	    userRandom = java.security.SecureRandom.getInstance(strings[43]);
	  }
	  catch (NoSuchAlgorithmException e)
	  {
	    userRandom = new java.security.SecureRandom();
	  }
	}
	userRandom.nextBytes(seed);

	if (modulus_len < 1 + seed.length + hash.length + 1 + length) {
	      throw new IllegalBlockSizeException( strings[16] );
	}
	rendered = new byte[modulus_len];

	rendered[0] = 0;
	rendered[rendered.length - length -1] = 1;

	System.arraycopy(seed,0,rendered,1,seed.length);
	System.arraycopy(hash,0,
		rendered,(seed.length + 1),hash.length);
	System.arraycopy(plain_cipher, offset, rendered,
			 (rendered.length-length), length);

	// Mask the data block with the seed, then the seed with the
	// masked data block
	mgf1Xor(rendered, rendered, (hash.length + 1),
		(rendered.length - (hash.length + 1)),1,hash.length);
	mgf1Xor(rendered,rendered,1,hash.length,(hash.length+1),
		(rendered.length - (hash.length+1)));


	BigInteger bi = new BigInteger(rendered);
	rendered = null;
	bi = bi.modPow(keys[1], keys[0]);

	// Finally bring the result to modulus_len bytes
	byte[] bArg = bi.toByteArray();

	int destOffset        = 0;
	int beg               = bArg.length - modulus_len;
	int len               = modulus_len;

	if (beg == 0)
	{
	  return bArg;
	}
	if (beg < 0)
	{
	  destOffset = -beg;
	  beg = 0;
	}

	rendered = new byte[len];
	System.arraycopy(bArg,beg,rendered,destOffset,len-destOffset);
	return rendered;
      } else {
	// RSA Decryption here
        byte[] maskedDBbArg = null;
	byte[] bArg = null;
	int bArgLen = 0;

	BigInteger bi = new BigInteger(transformArray);

	bi = bi.modPow(keys[1], keys[0]);
	
	bArg = bi.toByteArray();
	bArgLen = bArg.length;

	// Bring the result to modulus_len bytes
	if (bArgLen != modulus_len) {
		if (bArgLen == (modulus_len+1) && (bArg[0] == 0)) {
		    maskedDBbArg = new byte[modulus_len];
		    System.arraycopy(bArg, 1, maskedDBbArg, 0, modulus_len);
		    bArg = maskedDBbArg;
		}
		
		if (bArgLen < modulus_len) {
		    maskedDBbArg = new byte[modulus_len];
		    System.arraycopy(bArg, 0, maskedDBbArg, 
			(modulus_len - bArgLen), bArgLen);
		    bArg = maskedDBbArg;
		}
	}

	int bad = bArg[0];
	
	byte[] hash = null;
	// If label is not set or we have a zero length array then
	// hash the empty string.
	if ((label == null) ||
	    (label.length == 0))
	{
	  hash = labelDigest.digest();
	}
	else // We used the set label
	{
	  hash = labelDigest.digest(label);
	}

	// Unmask the seed with the masked data block, then the data
	// block with the seed
	mgf1Xor(bArg, bArg, 1, hash.length, hash.length+1,
		bArg.length-(hash.length+1));
	mgf1Xor(bArg, bArg, (hash.length + 1), (bArg.length -
		(hash.length + 1)), 1, hash.length);

	for (int i = 0; i < hash.length; i++) {
		bad |= hash[i] ^ bArg[hash.length+1+i];
	} 

	// Find the 0x01 separator after the zero padding, reading every byte
	int c = 0, found = 0;
	for (int i = 2*hash.length+1; i < bArg.length; i++) {
		int first = ((0 - (bArg[i] & 0xff)) >>> 31) & (found ^ 1);
		c |= -first & i;
		bad |= -first & (bArg[i] ^ 1);
		found |= first;
	}
	if ((bad | (found ^ 1)) != 0) {
			return null;
	}
	byte[] toReturn = new byte[(bArg.length-c)-1];	
	System.arraycopy(bArg, (c+1), toReturn, 0, toReturn.length);
	return toReturn;
      }
    }
    else
    {
      throw new RuntimeException( strings[20]
			     + (paddingMode) + "");
    }
  }

  // Private key operation using the Chinese Remainder Theorem, used
  // when decrypting with a CRT private key.  PKCS#1 v1.5 decryption
  // can additionally be blinded.
  private byte[] crtTransform(BigInteger n_modulus,
                              BigInteger public_exponent,
                              BigInteger private_exponent,
                              BigInteger p,
			      BigInteger q,
			      BigInteger pe,
			      BigInteger qe,
			      BigInteger qInv,
			      byte[]     data,
			      int        offset,
			      int        length,
                              int        padMode)
                               throws IllegalBlockSizeException
  {
    int NBYTES = (n_modulus.bitLength()+7) / 8;

    byte[] msg = new byte[NBYTES+1];

    if (msg.length - length < 0)  // throw exception and give up now...
	throw new IllegalBlockSizeException( strings[16] );

    System.arraycopy( data, offset, msg, (msg.length - length), length );

    byte[] result;
    int start;
    int copylen;

    if ( padMode == 0 )  // PKCS-v1.5 padding
    {
      BigInteger m = new BigInteger(msg);
      BigInteger r = null;

      // Enable blinding if the RSA "blinding" keyword parameter is specified.
      if (blinding)
      {
        byte[] rbytes = new byte[ (n_modulus.bitLength() / 24) + 3 ];
        random.engineNextBytes(rbytes);
        r = new BigInteger(1, rbytes);    
        BigInteger n_e = r.modPow(public_exponent, n_modulus);
        m = n_e.multiply(m);
      }

      BigInteger v1 = m.modPow(pe, p);
      BigInteger v2 = m.modPow(qe, q);
      BigInteger v1subv2 = v1.subtract(v2);

      if (v1subv2.signum() < 0)
        v1subv2 = v1subv2.add(p);

      BigInteger h = v1subv2.multiply(qInv).mod(p);
      BigInteger m2 = v2;
      BigInteger pq = h.multiply(q);
      m = m2.add(pq);

      if (blinding)
      {
        BigInteger rInv = r.modInverse(n_modulus);
        m = m.multiply(rInv).mod(n_modulus);
      }

      // Check the padding and extract the message
      return pkcs1Unpad(m.toByteArray(), NBYTES, false);
    }
    else if ( padMode == 1 )  // No padding, we simply strip the null padding
    {
      BigInteger m = new BigInteger(msg);

      BigInteger v1 = m.modPow(pe, p);
      BigInteger v2 = m.modPow(qe, q);
      BigInteger v1subv2 = v1.subtract(v2);

      if (v1subv2.signum() < 0)
        v1subv2 = v1subv2.add(p);

      BigInteger h = v1subv2.multiply(qInv).mod(p);
      BigInteger m2 = v2;
      BigInteger pq = h.multiply(q);
      m = m2.add(pq);

      result = m.toByteArray();

      start = 0;
      while ( ( start < result.length ) && ( result[start++] == 0x00) ) {}

      start--;
      copylen = (result.length - start);

      if (copylen == 0) // Bad padding
	return null;
    }
    else if (padMode == 2) // OAEP padding
    {
      byte[] oaep = new byte[NBYTES+1];

      if (oaep.length - length < 0)  // throw exception and give up now...
	throw new IllegalBlockSizeException( strings[16] );

      System.arraycopy( data, offset, oaep, (oaep.length - length), length );

      BigInteger m = new BigInteger(oaep);

      BigInteger v1 = m.modPow(pe, p);
      BigInteger v2 = m.modPow(qe, q);
      BigInteger v1subv2 = v1.subtract(v2);

      if (v1subv2.signum() < 0)
        v1subv2 = v1subv2.add(p);

      BigInteger h = v1subv2.multiply(qInv).mod(p);
      BigInteger m2 = v2;
      BigInteger pq = h.multiply(q);
      m = m2.add(pq);

      byte[] argument = m.toByteArray();

      int bArgLen = argument.length;

      // Bring the result to NBYTES bytes
      if (bArgLen != NBYTES) {
	    byte[] maskedDBbArg = null;

	    if (bArgLen == NBYTES+1 && (argument[0] == 0)) {
		maskedDBbArg = new byte[NBYTES];
		System.arraycopy(argument, 1,
				 maskedDBbArg, 0,
				 NBYTES);
		argument = maskedDBbArg;
	    }
	    
	    if (bArgLen < NBYTES) {
		maskedDBbArg = new byte[NBYTES];
		System.arraycopy(argument, 0,
				 maskedDBbArg,
				 (NBYTES - bArgLen),
				 bArgLen);
		argument = maskedDBbArg;
	    }
	}

      String labelAlg = strings[18];
      String mgf1Alg = strings[18];
      MGF1ParameterSpec mgf1Spec = MGF1ParameterSpec.SHA1;
      PSource pSource = PSource.PSpecified.DEFAULT;
      byte[] label = null;

      // Default digest is SHA1.
      if (oaepDigest == null) {
	  if (oaepSpec == null) {
	      oaepSpec = new OAEPParameterSpec(strings[18],
		  strings[22], mgf1Spec, pSource);
	  }
      } else if (oaepSpec == null) {
	    if (oaepDigest.equals(strings[19])) {
		mgf1Spec = MGF1ParameterSpec.SHA256;
	    } else if (oaepDigest.equals(strings[11])) {
		mgf1Spec = MGF1ParameterSpec.SHA384;
	    } else if (oaepDigest.equals(strings[13])) {
		mgf1Spec = MGF1ParameterSpec.SHA512;
	    }

	    oaepSpec = new OAEPParameterSpec(oaepDigest,
			      strings[22], mgf1Spec, pSource);
	}

      try
      {
	if (oaepSpec != null)
	{
	  labelAlg = oaepSpec.getDigestAlgorithm();
	  mgf1Alg = ((MGF1ParameterSpec)
			    oaepSpec.getMGFParameters()).getDigestAlgorithm();
	  pSource = oaepSpec.getPSource();
	  String pAlg = pSource.getAlgorithm();

	  if (!pAlg.equalsIgnoreCase( strings[10] ))
	    throw new InvalidAlgorithmParameterException(
						    strings[21] +
						    pAlg);

	  label = ((PSource.PSpecified)pSource).getValue();
	}

	labelDigest = MessageDigest.getInstance(labelAlg, strings[12]);
	mgfDigest = MessageDigest.getInstance(mgf1Alg, strings[12]);
      }
      catch (NoSuchAlgorithmException e)
      {
	throw new RuntimeException(e.getMessage());
      }
      catch (InvalidAlgorithmParameterException e)
      {
	throw new RuntimeException(e.getMessage());
      }
      catch (NoSuchProviderException e)
      {
	throw new RuntimeException(e.getMessage());
      }

      int bad = argument[0];

      byte[] hash = null;
	// If label is not set or we have a zero length array then
	// hash the empty string.
      if ((label == null) ||
	    (label.length == 0))
	{
	  hash = labelDigest.digest();
	}
	else // We used the set label
	{
	  hash = labelDigest.digest(label);
	}

      // Unmask the seed, then the data block
      mgf1Xor(argument, argument, 1, hash.length, hash.length+1,
		argument.length-(hash.length+1));
      mgf1Xor(argument, argument, (hash.length + 1), (argument.length -
		(hash.length + 1)), 1, hash.length);

      for (int i = 0; i < hash.length; i++) {
	 bad |= hash[i] ^ argument[hash.length+1+i];
      } 
	
      // Find the 0x01 separator after the zero padding, reading every byte
      int c = 0, found = 0;
      for (int i = 2*hash.length+1; i < argument.length; i++) {
	 int first = ((0 - (argument[i] & 0xff)) >>> 31) & (found ^ 1);
	 c |= -first & i;
	 bad |= -first & (argument[i] ^ 1);
	 found |= first;
      }

      if ((bad | (found ^ 1)) != 0) {
	   return null;
      }
      byte[] toReturn = new byte[(argument.length-c)-1];	
      System.arraycopy(argument, (c+1), toReturn, 0, toReturn.length);
      return toReturn;
    }
    else
    {
      throw new RuntimeException( strings[20]
			     + padMode + "");
    }

    byte[] tmp = new byte[copylen];
    System.arraycopy(result, start, tmp, 0, copylen);
    return tmp;
  }
}
