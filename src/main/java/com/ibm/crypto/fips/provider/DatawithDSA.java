/*
 * Produces and checks DSA signatures over a value the caller supplies through update. It does not
 * hash: at most the first 20 buffered bytes are read as an unsigned integer and signed directly.
 * Each engine entry point first asks SelfTest.isFipsRunnable() and throws FIPSRuntimeException
 * when it is false; otherwise it hands off to a protected worker. An init call must come first,
 * because it stores the key, the p, q and g values and the state, and empties the buffer. Update
 * calls then append to that buffer, and sign or verify reads it and resets it to empty. Messages
 * and the algorithm name come from tables that the static initializer fills once.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

 /**
  * Holds one key and one data buffer at a time, so each init overwrites the group values and
  * throws away any data buffered so far.
  */
 public class DatawithDSA extends Signature
    implements AlgorithmStatus
 {
 
     private static final int STATE_NONE = 0;
     private static final int STATE_SIGN = 1;
     private static final int STATE_VERIFY = 2;
     /**
      * Written by the two init workers and read only by internalToString, which uses it to index
      * stateNames and to decide whether to print p, q and g.
      */
     private int state = STATE_NONE;  // signature state 
     /**
      * publicY is set only by initVerifyKey and privateX only by initSignKey, and neither init
      * clears the other's field.
      */
     private BigInteger publicY;      // DSA key values
     private BigInteger privateX; 
     private BigInteger prime;
     /**
      * Holds q. It bounds k, r and s, and it is the modulus of every scalar step in signing and
      * verifying.
      */
     private BigInteger subprimeOrder;
     private BigInteger generator;
     private DSAParams params;
     
     // data buffer
     private static final int INITIAL_BUFFER_SIZE = 256;
     /**
      * Counts the valid bytes at the start of buffer; anything past it is left over from earlier
      * use. Sign and verify reset this count rather than the array, so the array only ever grows.
      */
     private int bufferedLength = 0;           
     private byte buffer[] = new byte[INITIAL_BUFFER_SIZE];
 
 
     //
     // Construct a DSA signature handler
     //
 	public DatawithDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
 	    // The algorithm name passed to Signature is read from strings, which the static
 	    // initializer has filled before any constructor can run.
 	    super(strings[9]);
 	}                                      
 
   /**
    * Used to determine FIPS compliance of algorithm.
    *
    * @return <code>boolean</code> true if the algorithm is FIPS
    *                              approved, false otherwise
    */
    public boolean isFipsApproved() 
    {
        // Returns true no matter which key or parameters are in use.
        return true;
    }
 
 
     //
     // Parameter gets and sets are not used
     //
     protected Object engineGetParameter(String param)
         throws InvalidParameterException 
     {
         // This is the same gate used by every engine method here: the worker runs only when the
         // self-test reports the module runnable, and no field is touched otherwise.
         if (SelfTest.isFipsRunnable()) 
         {
            return fetchParameter(param);
         }
         else 
         {
            throw new FIPSRuntimeException();
         }
     }
 
     protected Object fetchParameter(String param)
                     throws InvalidParameterException
    {
        // No named parameters are supported, so every name ends in UnsupportedOperationException
        // once the gate has passed.
        throw new UnsupportedOperationException(); 
    }
 
     //
     // Initializes the signature handler for signing with the specified private key.
     //
     protected void engineInitSign(PrivateKey myKey)
         throws InvalidKeyException 
     {
         if (SelfTest.isFipsRunnable()) 
         {
            initSignKey(myKey);
         }
         else 
         {
            throw new FIPSRuntimeException();
         }
     }

     protected void initSignKey(PrivateKey myKey)
                 throws InvalidKeyException
     {
         // A key of any other type, null included, is rejected by instanceof before any field is
         // written.
         if (!(myKey instanceof DSAPrivateKey)) {
             throw new InvalidKeyException(strings[1]+ myKey);
         }
         state = STATE_SIGN;
         DSAPrivateKey privateKey = (DSAPrivateKey)myKey;
         privateX = privateKey.getX();
         params = privateKey.getParams();
         // Parameters are required because signing needs p, q and g.
         if (params == null) throw new InvalidKeyException(strings[0]);
 
         prime = params.getP();
         subprimeOrder = params.getQ();
         generator = params.getG();
         // Makes a new signature cover only the bytes supplied after this init.
         bufferedLength = 0;             // reset data
     }
 
 
     //
     // Initializes the signature handler for verification with the specified public key.
     //
     protected void engineInitVerify(PublicKey myKey)
         throws InvalidKeyException
     {
     	if (SelfTest.isFipsRunnable()) 
         {
     		initVerifyKey(myKey);
        }
        else 
        {
            throw new FIPSRuntimeException();
        }
     }

     protected void initVerifyKey(PublicKey myKey) 
                   throws InvalidKeyException 
     {
         // Same type check as signing, applied to DSA public keys.
         if (!(myKey instanceof DSAPublicKey)) {
             throw new InvalidKeyException(strings[10] + myKey);
         }
         state = STATE_VERIFY;
         DSAPublicKey publicKey = (DSAPublicKey)myKey;
         publicY = publicKey.getY();
         params = publicKey.getParams();
         if (params == null) throw new InvalidKeyException(strings[0]);
 
         prime = params.getP();
         subprimeOrder = params.getQ();
         generator = params.getG();
         // Drops any bytes buffered under an earlier key or mode.
         bufferedLength = 0;         // reset data
     }
 
      
     //
     // set parameters is not currently needed. 
     //
     protected void engineSetParameter(String param, Object value)
         throws InvalidParameterException 
     {
         if (SelfTest.isFipsRunnable()) 
         {
         	setParameterImpl(param,value);
        }
        else 
        {
           throw new FIPSRuntimeException();
        }
     }

     protected void setParameterImpl(String param,Object value)
                  throws InvalidParameterException
     {
     	 // Always throws once the gate has passed, so no parameter can be set.
     	 throw new UnsupportedOperationException();
     }
 
 
     //
     // Calculate modular inverse using extended Euclid algorithm 
     //
     private BigInteger inverseMod(BigInteger a, BigInteger m)
     {
     	// Runs extended Euclid on (m, a): lastx and lasty carry the remainders, and x and y the
     	// matching coefficients of a. The invariants are x*a ≡ lastx and y*a ≡ lasty (mod m), so
     	// when the remainder reaches zero, y*a ≡ gcd. Example with a=3, m=7: the first pass has
     	// quotient 2, giving remainder 1, x=-2 and y=1. The second pass has quotient 3, giving
     	// remainder 0 and y=-2, and -2 mod 7 = 5 (3*5=15≡1). a must be nonzero, or the first
     	// divide throws ArithmeticException, and it must be coprime to m for the result to be an
     	// inverse.
     	BigInteger quotient;
     	BigInteger remainder;
     	BigInteger swap;
     	BigInteger lastx = a;
     	BigInteger y = BigInteger.ZERO;
     	BigInteger x = BigInteger.ONE;
     	BigInteger lasty = m;
 
         do
         {
             quotient = lasty.divide(lastx);    // ..note: this is floor division
             remainder = lastx;
             lastx = lasty.subtract(quotient.multiply(remainder));
             lasty = remainder;
             remainder = x;
             swap = y;
             x = swap.subtract(quotient.multiply(remainder));
             y = remainder;
         }
         while (lastx.compareTo(BigInteger.ZERO) > 0);
         // BigInteger.mod always returns a value in 0..m-1, unlike remainder, so a negative
         // coefficient is wrapped into range.
         return y.mod(m);                   // ..note: y is usually negative here!
     }
 
 
     //
     // Generates the DSA signature on a SHA-1 message digest.
     //
     protected byte[] engineSign() 
         throws SignatureException
     {
    	 if (SelfTest.isFipsRunnable()) {
    		 return generateSignature();
         }
         else {
            throw new FIPSRuntimeException();
         }
     }
     
     /**
      * Reads at most 20 bytes: any extra buffered bytes are ignored, and a shorter buffer is used
      * as it stands. An empty buffer therefore signs the integer 0, since BigInteger(1, empty) is
      * zero.
      */
     protected byte [] generateSignature() throws SignatureException
     {
         // get the digest of this message
         int len = 20;      // SHA1 message digest length 
         byte[] messageDigest = null;
         if (bufferedLength >= len) {
             messageDigest = new byte[len];
             System.arraycopy(buffer, 0, messageDigest, 0, len);
         } else {
             messageDigest = new byte[bufferedLength];
             System.arraycopy(buffer, 0, messageDigest, 0, bufferedLength);
         }
         // The buffer is cleared before the arithmetic, so the object is ready for new data even
         // if encoding later fails.
         bufferedLength = 0;             // reset data
 
         // 3. make a random BigInteger k, 1 < k < subprimeOrder
     	BigInteger k = null;
         // A fresh HASHDRBG is made for each signature, and its only job is to supply the bytes
         // for k.
         HASHDRBG rand = new HASHDRBG();
         // Rejection sampling: draws repeat until 1 < k < q, so every accepted k lies strictly
         // inside the range.
         do {
             // Draws just enough bytes for q's bit length and shifts off the surplus high bits.
             // For a 160-bit q that is 20 bytes with no shift; for a 161-bit q it is 21 bytes (168
             // bits) shifted right by 7, leaving at most 161 bits.
             int qBits = subprimeOrder.bitLength();
             byte[] r = new byte[ (qBits + 7)/8 ];
             rand.engineNextBytes(r);
             k = new BigInteger( 1, r );
             int extraBits = r.length * 8 - qBits;
             if (extraBits > 0) {
                 k = k.shiftRight(extraBits);
             }
         } while (k.compareTo(subprimeOrder) >= 0 ||
                  k.compareTo(BigInteger.ONE) <= 0);
 
         // 4. compute kinv = k^-1 mod subprimeOrder
     	BigInteger kinv = inverseMod(k, subprimeOrder);
 
         // 5. compute r = (generator^k mod prime) mod subprimeOrder
     	BigInteger r = (generator.modPow(k, prime)).mod(subprimeOrder);
 
         // 6. compute s = (kinv*(messageDigest + privateX*r)) mod subprimeOrder
         BigInteger tmp = privateX.multiply(r);
         // The digest bytes are read as a non-negative integer and are not reduced before the sum,
         // which is safe because the final mod by q covers it.
         BigInteger tmp2 = new BigInteger(1, messageDigest);
         BigInteger tmp3 = tmp2.add(tmp);
         BigInteger tmp4 = kinv.multiply(tmp3);
     	BigInteger s = tmp4.mod(subprimeOrder);
 
         // r and s are packed in signing order so they can be written as consecutive INTEGERs.
         BigInteger[] rs = new BigInteger[2];
         rs[0] = r;
         rs[1] = s;
         try {         
             // Encodes the signature as a DER SEQUENCE of two INTEGERs, r then s, which is the
             // layout checkSignature expects.
             DerOutputStream ostream = new DerOutputStream(100);
         
             // write the signature values to an output stream
             ostream.putInteger(rs[0]);
             ostream.putInteger(rs[1]);
         
             DerValue out = new DerValue(DerValue.tag_Sequence, ostream.toByteArray());
             // create the der encoded object
             return out.toByteArray();
         } 
         catch (IOException e) {
             // Any encoding IOException is reported as a SignatureException carrying a fixed
             // message; the cause is not attached.
             throw new SignatureException(strings[2]);
         }
     }
 
 
     /**
      * Update a buffer with the given byte.
      *
      * @param  b   the byte to update with 
      * @exception  SignatureException upon detection of error
      */
     protected void engineUpdate(byte b) throws SignatureException 
     {
         if (SelfTest.isFipsRunnable()) 
         {
            bufferByte(b);
        }
        else 
        {
            throw new FIPSRuntimeException();
        }
     }

     /**
      * Appends one byte, growing the array when needed. Growth happens one slot early: with length
      * 256 and 255 bytes held, 255+1 <= 256 triggers a new array of 256+255 = 511.
      */
     protected void bufferByte(byte b)
                    throws SignatureException
     {
         //allocate maybe more buffer space if needed
         if (buffer.length <= (bufferedLength + 1)){
             byte newBuffer[] = new byte[INITIAL_BUFFER_SIZE + bufferedLength];
             System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
             buffer = newBuffer;
         }
         //add byte to buffer
         buffer[bufferedLength] = b;
         ++bufferedLength;
     }
 
 
     /**
      * Update a buffer with the given array of bytes.
      *
      * @param  b    the array of bytes to update with 
      * @param  off  the starting offset into the array
      * @param  len  the number of bytes to use, starting at offset 
      * @exception  SignatureException upon detection of error
      */
     protected void engineUpdate(byte b[], int off, int len) throws SignatureException 
     {
        if (SelfTest.isFipsRunnable()) 
        {
        	bufferBytes(b,off,len);
        }
        else 
        {
            throw new FIPSRuntimeException();
        }
     }

     /**
      * Appends len bytes from b starting at off. When they would fill or pass the array, it grows
      * to the total plus 256: for example, 200 held plus 100 new makes a new array of 556.
      */
     protected void bufferBytes(byte b[], int off, int len)
                    throws SignatureException
     {
       //allocate maybe more buffer space if needed
       if (buffer.length <= (bufferedLength + len)){
          byte newBuffer[] = new byte[bufferedLength + len + INITIAL_BUFFER_SIZE];
          System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
          buffer = newBuffer;
       }
       //add bytes to our buffer
       System.arraycopy(b, off, buffer, bufferedLength, len);
       bufferedLength += len;
     }

 
     //
     // Verifies the signature on the current SHA-1 message digest.
     //
     protected boolean engineVerify(byte[] s)
         throws SignatureException
     {
         if (SelfTest.isFipsRunnable()) 
         {
             return checkSignature(s);
         }
         else 
         {
            throw new FIPSRuntimeException();
         }
     }
     
     protected boolean checkSignature(byte[] s) throws SignatureException
     {
         // 1. parse the signature into component (r, s)
         BigInteger r = null;
         BigInteger s_bigint = null;
         try {  
             DerInputStream istream = new DerInputStream(s);    
             // Asks for a two-element sequence and also rejects any other count by raising
             // IOException, so it is reported the same way as a malformed encoding.
             DerValue sigVal[] = istream.getSequence(2);    //  r and s
             if (sigVal.length != 2) throw new IOException();
             r = sigVal[0].getInteger();           //  get r and s from der encoded values
             s_bigint = sigVal[1].getInteger();
         } 
         catch (IOException e) 
         {
             throw new SignatureException(strings[3]+e);
         }
 
         // 2. verify signature components 0 < r, s < q  
         if (r.compareTo(BigInteger.ZERO) <= 0) { bufferedLength = 0; return false; }
         // Together with the neighbouring checks, keeps r and s strictly between 0 and q. A value
         // out of range returns false instead of throwing, and each of these exits empties the
         // buffer.
         if (s_bigint.compareTo(BigInteger.ZERO) <= 0) { bufferedLength = 0; return false; }
         if (r.compareTo(subprimeOrder) >= 0) { bufferedLength = 0; return false; }
         if (s_bigint.compareTo(subprimeOrder) >= 0) { bufferedLength = 0; return false; }
 
         // 3. make u1 = H(messageDigest)*s^-1 mod subprimeOrder
         //    make u2 = r*(s)^-1 mod subprimeOrder
 
         int len = 20;   // SHA digest length 
         byte[] messageDigest = null;
         // Uses the same 20-byte cap as signing, but here an empty buffer returns false, whereas
         // signing would use 0.
         if (bufferedLength >= len) {
             messageDigest = new byte[len];
             System.arraycopy(buffer, 0, messageDigest, 0, len);
         } else if (bufferedLength != 0) {
             messageDigest = new byte[bufferedLength];
             System.arraycopy(buffer, 0, messageDigest, 0, bufferedLength);
         } else return false;
         bufferedLength = 0;             // reset data
 
         BigInteger tmp2 = new BigInteger(1, messageDigest);
         // BigInteger.modInverse throws ArithmeticException if s has no inverse mod q. The range
         // checks above already rule out s = 0.
         BigInteger sinv = s_bigint.modInverse(subprimeOrder);
         // u1 = digest*s^-1 mod q and u2 = r*s^-1 mod q, which are the exponents for g and y
         // below.
         BigInteger u1 = tmp2.multiply(sinv).mod(subprimeOrder);  // messageDigest * sinv
         BigInteger u2 = r.multiply(sinv).mod(subprimeOrder);     // r*sinv
 
         // 4. verify r = ((generator^u1*publicY^u2) mod prime) mod subprimeOrder
         tmp2 = (generator.modPow(u1, prime)).multiply(publicY.modPow(u2, prime));
         tmp2 = tmp2.mod(prime);
         tmp2 = tmp2.mod(subprimeOrder);
 
         // The signature is valid only if v equals the r recovered from the encoding.
         return (tmp2.compareTo(r) == 0);
     }
 
 
     /**
      * Returns a description of the current state of this object.
      */
     public String toString() 
     {
         // The gate applies even to toString, so printing the object throws while the module is
         // not runnable.
         if (SelfTest.isFipsRunnable()) 
         {
            return internalToString();
         }
         else 
         {
         	throw new FIPSRuntimeException();
         }
     }
     /**
      * Joins a fixed prefix, the state name in parentheses and, after init, hexadecimal p, q and
      * g, each introduced by labels from strings.
      */
     public String internalToString() 
     {
 	    StringBuffer buf = new StringBuffer(128);
         buf.append(strings[4]);
         buf.append(stateNames[state]);
         buf.append(')');
         // Returns early before any init because p, q and g are still null then, and toString(16)
         // on them would fail.
         if (state == STATE_NONE) return buf.toString();
         buf.append(strings[7]); 
         buf.append(strings[6]); 
         buf.append(prime.toString(16));       // hexadecimal representation
         buf.append(strings[7]); 
         buf.append(strings[5]); 
         buf.append(subprimeOrder.toString(16));
         buf.append(strings[7]); 
         buf.append(strings[8]); 
         buf.append(generator.toString(16));
         buf.append("\n");
 	    return buf.toString();
 	}

 	/**
 	 * strings holds 11 entries and stateNames 3; stateNames is indexed by the STATE_ constants
 	 * 0..2.
 	 */
 	private static String strings[];
 	private static String stateNames[];
 
     /**
      * Returns the characters of s. Only when s has exactly one character is that character XORed
      * with 17; any other length comes back unchanged.
      */
     private static char[] toXorChars(String s)
     {
        char[] cSrc_ = s.toCharArray();
        char[] cSrc = cSrc_;
        do {
          int n = cSrc.length;
          cSrc=cSrc_;
          if (n != 1) return cSrc;
          cSrc_=cSrc;
        } while (cSrc.length == 0);
        cSrc[0] ^= 17;
        return cSrc;
     }
 
     /**
      * XORs every character in place with a key chosen by its index modulo 5, then returns the
      * interned result. When siz is not 1, cond starts true, so the length test runs before each
      * character; a one-character input is XORed once and returned on the next pass.
      */
     private static String xorCharsToString(char[] cSrc)
     {
        int siz = cSrc.length;
        char v;
        int i=0;
        boolean cond=(siz != 1);

        while (true) {
           if (cond){
              if (siz <= i) return new String(cSrc).intern();
              cond=false;
              continue;
           }
           
           // xor the next character with the rotating key
           int i_=i;
           while (true) {
              v = cSrc[i_];
              // The key cycles 123, 65, 127, 25, 17 for indexes 0 to 4 and then repeats.
              switch(i%5) {
              case 0 : v ^= (char)123;
                       break;
              case 1 : v ^= (char)65;
                       break;
              case 2 : v ^= (char)127;
                       break;
              case 3 : v ^= (char)25;
                       break;
              default: v ^= (char)17; 
              }
              cSrc[i_] = v;
              i++;
              if (siz != 0) 
              {
                cond=true;
                break;
              }
              i_=siz;
           }
         }
    }

 	static {
 	    // Runs each text through toXorChars and then xorCharsToString and stores it. swRow steps
 	    // from -1 through 12: the first eleven results fill strings[0..10] in order, and the next
 	    // three fill a new table that becomes stateNames[0..2], after which case 12 breaks out of
 	    // the loop.
 	    String[] table = new String[11];
 	    String[] target = table;
 	    int idx = 0;
 	    String text = "";
 	    int swRow = -1;
 
 	    while (true) {
 	        text = xorCharsToString(toXorChars(text));
 
 	        switch (swRow) {
 	            case 0:
 	                target[idx] = text;
 	                target = table;
 	                idx = 2;
 	                text = "";
 	                swRow = 1;
 	            continue;
 
 	            case 1:
 	                target[idx] = text;
 	                target = table;
 	                idx = 3;
 	                text = "";
 	                swRow = 2;
 	            continue;
 
 	            case 2:
 	                target[idx] = text;
 	                target = table;
 	                idx = 4;
 	                text = "";
 	                swRow = 3;
 	            continue;
 
 	            case 3:
 	                target[idx] = text;
 	                target = table;
 	                idx = 5;
 	                text = "";
 	                swRow = 4;
 	            continue;
 
 	            case 4:
 	                target[idx] = text;
 	                target = table;
 	                idx = 6;
 	                text = "";
 	                swRow = 5;
 	            continue;
 
 	            case 5:
 	                target[idx] = text;
 	                target = table;
 	                idx = 7;
 	                text = "";
 	                swRow = 6;
 	            continue;
 
 	            case 6:
 	                target[idx] = text;
 	                target = table;
 	                idx = 8;
 	                text = "";
 	                swRow = 7;
 	            continue;
 
 	            case 7:
 	                target[idx] = text;
 	                target = table;
 	                idx = 9;
 	                text = "";
 	                swRow = 8;
 	            continue;
 
 	            case 8:
 	                target[idx] = text;
 	                target = table;
 	                idx = 10;
 	                text = "";
 	                swRow = 9;
 	            continue;
 
 	            case 9:
 	                target[idx] = text;
 	                strings = table;
 
 	                table = new String[3];
 	                target = table;
 	                idx = 0;
 	                text = "";
 	                swRow = 10;
 	            continue;
 
 	            case 10:
 	                target[idx] = text;
 	                target = table;
 	                idx = 1;
 	                text = "";
 	                swRow = 11;
 	            continue;
 
 	            case 11:
 	                target[idx] = text;
 	                target = table;
 	                idx = 2;
 	                text = "";
 	                swRow = 12;
 	            continue;
 
 	            case 12:
 	                target[idx] = text;
 	                stateNames = table;
 	            break;
 
 	            default:
 	                target[idx] = text;
 	                target = table;
 	                idx = 1;
 	                text = "";
 	                swRow = 0;
 	            continue;
 	        }
 
 	        break;
 	    }
 	}
 
 }
