/*
 * Produces and checks ECDSA signatures, taking every buffered byte, with no length cap, as the
 * unsigned integer to sign. Point multiplication and addition are handed to ECUtils. Unlike the
 * DSA class above, no method here checks the self-test status. Init stores the key and the curve
 * values and empties the buffer, update appends, and sign or verify reads the buffer. Error
 * messages come from a five-entry table built by the static initializer.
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
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

 /**
  * Extends SignatureSpi directly, so no algorithm name is passed to a superclass.
  */
 public class DatawithECDSA extends SignatureSpi
 {
      private static final int STATE_NONE = 0;
      private static final int STATE_SIGN = 1;
      private static final int STATE_VERIFY = 2;
      private int state = STATE_NONE;           
      private static final int INITIAL_BUFFER_SIZE = 256;
      private int bufferedLength = 0;           
      private byte[] buffer = new byte[INITIAL_BUFFER_SIZE];
   
   
     /**
      * The curve values are filled in by whichever init ran last.
      */
     private ECParameterSpec params;
     private EllipticCurve curve;
     private ECPoint generator;
     private BigInteger order;
     /**
      * Copied from the parameters on each init, but no signing or verifying step here reads it.
      */
     private int cofactor;
     /**
      * The field size in bits, which sets the bit length of the random draws for the nonce.
      */
     private int fieldSize;
   
     /**
      * privateS is set only by engineInitSign and publicW only by engineInitVerify.
      */
     private BigInteger privateS;
     private ECPoint publicW;   

 	public DatawithECDSA() throws NoSuchAlgorithmException, NoSuchProviderException { } 
     

     protected Object engineGetParameter(String param)
         throws InvalidParameterException
     {
         throw new UnsupportedOperationException(); 
     }

     protected void engineInitSign(PrivateKey myKey)
         throws InvalidKeyException
     {
         if (!(myKey instanceof ECPrivateKey)) {
             // Any key that is not an ECPrivateKey, null included, fails before any field is
             // written.
             throw new InvalidKeyException(strings[0] + myKey);
         }             
         state = STATE_SIGN;
         ECPrivateKey privateKey = (ECPrivateKey)myKey;
         privateS = privateKey.getS();
         params = privateKey.getParams();
         // Parameters are required because the curve, generator and order all come from them.
         if (params == null) throw new InvalidKeyException(strings[1]);
         curve = params.getCurve();
         generator = params.getGenerator();
         order = params.getOrder();
         cofactor = params.getCofactor(); 
         fieldSize = curve.getField().getFieldSize();
         // Discards data buffered before this init.
         bufferedLength = 0;             // reset data
     }
  
     protected void engineInitVerify(PublicKey myKey) 
         throws InvalidKeyException 
     {
   		    ECPublicKey publicKey;
         if (!(myKey instanceof ECPublicKey)) 
         {
             throw new InvalidKeyException(strings[4] + myKey);     
         }             
         state = STATE_VERIFY;
         publicKey = (ECPublicKey)myKey;
         publicW = publicKey.getW(); 
         params = publicKey.getParams();
         // A public key without parameters is rejected the same way as a private one.
         if (params == null) throw new InvalidKeyException(strings[1]);
         curve = params.getCurve();
         generator = params.getGenerator();
         order = params.getOrder();   
         cofactor = params.getCofactor();
       	fieldSize = curve.getField().getFieldSize();
         bufferedLength = 0;         
     }
  
     protected void engineSetParameter(String param, Object value)
         throws InvalidParameterException {
         throw new UnsupportedOperationException(); 
     }
  
 
     protected byte[] engineSign()
         throws SignatureException
     {
         // Creates a new SecureRandom for each signature; generateSignature accepts any
         // SecureRandom, so a subclass or package caller can supply its own.
         return generateSignature(new java.security.SecureRandom());
     }
  
     protected byte [] generateSignature(java.security.SecureRandom random) throws SignatureException
     {
           // Copies the whole buffer as e and clears it. An empty buffer gives e = 0.
           byte[] messageDigest = new byte[bufferedLength] ;
          System.arraycopy(buffer, 0, messageDigest, 0, bufferedLength);
          bufferedLength = 0;         // reset data
 
          BigInteger k_prime = null;
         // Draws fieldSize random bits, uniform over 0..2^fieldSize-1, and retries until 1 < k' <
         // order. If the field has more bits than the order, most draws are rejected and the loop
         // takes longer.
         do {
         	k_prime = new BigInteger(fieldSize, random);       
         	
         } while (k_prime.compareTo(order) >=0 ||
                    k_prime.compareTo(BigInteger.ONE) <=0);
 
        // r is the affine x coordinate of k'·G, reduced mod the order.
        BigInteger r = (ECUtils.scalarMultiply(k_prime, generator, curve)).getAffineX().mod(order); 
   
        // Computes s = k'^-1·(e + r·d) mod order, where d is privateS.
        BigInteger digestPlusRd = new BigInteger(1, messageDigest).add(r.multiply(privateS));  
        BigInteger k_prinv = inverseMod(k_prime, order);
        BigInteger s = (k_prinv.multiply(digestPlusRd)).mod(order);
        BigInteger[] rs = new BigInteger[2];
        rs[0] = r;
        rs[1] = s;
        try {         
            // r and s are written as a DER SEQUENCE of two INTEGERs, the layout engineVerify reads
            // back.
            DerOutputStream ostream = new DerOutputStream(100);
     
            ostream.putInteger(rs[0]);
            ostream.putInteger(rs[1]);
           
            DerValue out = new DerValue(DerValue.tag_Sequence, ostream.toByteArray());
           
            return out.toByteArray();
        } catch (IOException e) {
            throw new SignatureException(strings[3]);
        }
    }
     /**
      * Grows the array to 256 beyond the current count once it would be full, then appends one
      * byte.
      */
     protected void engineUpdate(byte b) throws SignatureException 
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
      * Grows the array to count + len + 256 when the new bytes would fill it, then copies them in.
      */
     protected void engineUpdate(byte b[], int off, int len) throws SignatureException 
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

 
     protected boolean engineVerify(byte[] sigBytes) throws SignatureException
     {
         // 1. parse the signature into component (r, s)
         BigInteger r = null;
         BigInteger s_bigint = null;
         try {  
             DerInputStream istream = new DerInputStream(sigBytes);    
             // The two elements are read as r and s in signing order.
             DerValue sigVal[] = istream.getSequence(2);   
             r = sigVal[0].getInteger();          
             s_bigint = sigVal[1].getInteger();
         } 
         catch (IOException e) 
         {
             throw new SignatureException(strings[2]+e);
         }
 
         // 2. verify signature components 0 < r, s < order  
         if (r.compareTo(BigInteger.ZERO) <= 0) return false;
         // Part of the range checks that keep r and s strictly between 0 and the order, returning
         // false instead of throwing.
         if (s_bigint.compareTo(BigInteger.ZERO) <= 0) return false;
         if (r.compareTo(order) >= 0) return false;
         if (s_bigint.compareTo(order) >= 0) return false;
   
         byte[] messageDigest = null;
        // An empty buffer cannot be verified, so the method returns false.
        if (bufferedLength != 0) 
        {
              messageDigest = new byte[bufferedLength];
              System.arraycopy(buffer, 0, messageDigest, 0, bufferedLength);
        }
         else
         {
         	  return false;
         }
         bufferedLength = 0;         // reset data
 
         // u1 = e·s^-1 and u2 = r·s^-1, both mod the order, which are the scalars for G and the
         // public point.
         BigInteger xp = (new BigInteger(1, messageDigest)).multiply(inverseMod(s_bigint,order)).mod(order);
         BigInteger yp = (r.multiply(inverseMod(s_bigint,order))).mod(order);
         ECPoint PR = ECUtils.scalarMultiply(xp, generator, curve); 
         ECPoint PQ = ECUtils.scalarMultiply(yp, publicW, curve); 
         // Adds u1·G and u2·W, and the x coordinate of the sum, reduced mod the order, must equal
         // r.
         ECPoint PM = ECUtils.addPoints(PR, PQ, curve);
   
         BigInteger v = PM.getAffineX().mod(order);
   
         return v.compareTo(r) == 0;
     }   
     /**
      * Uses the same extended Euclid steps as the DSA version: a must be nonzero and coprime to m,
      * and the result is wrapped into 0..m-1.
      */
     private BigInteger inverseMod(BigInteger a, BigInteger m)
     {
     	BigInteger quotient;
     	BigInteger remainder;
     	BigInteger swap;
     	BigInteger lastx = a;
     	BigInteger y = BigInteger.ZERO;
     	BigInteger x = BigInteger.ONE;
     	BigInteger lasty = m;
 
         do
         {
             quotient = lasty.divide(lastx);   
             remainder = lastx;
             lastx = lasty.subtract(quotient.multiply(remainder));
             lasty = remainder;
             remainder = x;
             swap = y;
             x = swap.subtract(quotient.multiply(remainder));
             y = remainder;
         }
         while (lastx.compareTo(BigInteger.ZERO) > 0);
         return y.mod(m);                   
     }

 	/**
 	 * Holds five message prefixes, used for bad key types, missing parameters, parse failures and
 	 * encoding failures.
 	 */
 	private static final String strings[];
 	static {
 		// Each text is XORed character by character with keys 76, 85, 28, 20, 116, chosen by
 		// position mod 5, and then interned. swRow steps from -1 to 3 so that the five results
 		// fill strings[0..4] in order.
 		strings = new String[5];
 		String text = "";
 		int idx = 0;
 		int swRow = -1;
 
 		label0:
 		while (true)
 		{
 			char[] chars = text.toCharArray();
 			int length = chars.length;
 			int pos = 0;
 			// When length is not 1, finished starts true, so the length test runs before each
 			// character is XORed; a one-character text is XORed once and then stored.
 			boolean finished = length != 1;
 			while (true)
 			{
 				if (!finished)
 				{
 					// xor the next character with the rotating key
 					int at = pos;
 					while (true)
 					{
 						char v = chars[at];
 						switch (pos % 5)
 						{
 							case 0: v ^= (char)76; break;
 							case 1: v ^= (char)85; break;
 							case 2: v ^= (char)28; break;
 							case 3: v ^= (char)20; break;
 							default: v ^= (char)116;
 						}
 						chars[at] = v;
 						pos++;
 						if (length != 0) break;
 						at = length;
 					}
 					finished = true;
 					continue;
 				}
 				if (length <= pos)
 				{
 					String value = new String(chars).intern();
 					switch (swRow)
 					{
 						case 0: strings[idx] = value; idx = 2; text = ""; swRow = 1; continue label0;
 						case 1: strings[idx] = value; idx = 3; text = ""; swRow = 2; continue label0;
 						case 2: strings[idx] = value; idx = 4; text = ""; swRow = 3; continue label0;
 						case 3: strings[idx] = value; break label0;
 						default: strings[idx] = value; idx = 1; text = ""; swRow = 0; continue label0;
 					}
 				}
 				finished = false;
 			}
 		}
 	}
 }
