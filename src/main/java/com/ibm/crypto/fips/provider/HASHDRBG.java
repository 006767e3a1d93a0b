package com.ibm.crypto.fips.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * 
 * Hash_DRBG Deterministic Random Bit Generator implemented by using the {@link SecureRandomSpi} interface.
 */
public class HASHDRBG extends SecureRandomSpi implements IHashDrbg, AlgorithmStatus  {


	private static final long serialVersionUID = 2596920209735836086L;

	// Hash_DRBG specific values
	// V and C length are 440 bits for digests up to 256 bits and 888 bits for longer digests
	public static final int MIN_STRENGTH = 112;
	public static final int MAX_STRENGTH = 256;
	public static final int SHA1_MAX_STRENGTH = 128;
	public static final int SHA224_MAX_STRENGTH = 192;
	public static final int MIN_SEED_LENGTH = 440; // in bits - is 55 bytes
	public static final int MAX_SEED_LENGTH = 888; // in bits - is 111 bytes
	public static final String DEFAULT_DIGEST_ALG = decode("");
	public static final int DEFAULT_STRENGTH = 256;
	private static final int MIN_SEED_BYTES= (MIN_SEED_LENGTH+7) >> 3;
	private static final int MAX_SEED_BYTES= (MAX_SEED_LENGTH+7) >> 3;

	// 2^48 generate calls before a reseed is forced
	private static final long MAX_UNTIL_RESEED= 281474976710656L;

	protected String hashAlgName;
	protected MessageDigest hash;
	protected int security_strength = 0; // custom security 
	protected int ss_bytes = 0; // same as security_strength, but in bytes 

	protected ByteBuffer entropy;

	//state and reseed counter
	protected byte[] V;
	protected byte[] C;
	protected long reseed_counter = 0L;    
	private int seedlen; // In bits - see MIN_SEED_LENGTH, MAX_SEED_LENGTH, seed_byte_count
	protected int seed_byte_count; // seedlen in bytes
	private int outlenbits; // Output length of digest in bits
	private boolean firstGen = true;    

	protected java.security.SecureRandom sr;

	protected boolean resistant;
	protected boolean initDone;

	private byte[] rngTestBuf;


	private static final String [] strings = _strings();

	private static String[] _strings(){
		String [] rv = new String[15];
		rv[0] = decode("");
		rv[1] = decode("");
		rv[2] = decode("");
		rv[3] = decode("");
		rv[4] = decode("");
		rv[5] = decode("");
		rv[6] = decode("");
		rv[7] = decode("");
		rv[8] = decode("");
		rv[9] = decode("");
		rv[10] = decode("");
		rv[11] = decode("");
		rv[12] = decode("");
		rv[13] = decode("");
		rv[14] = decode("");
		return rv;
	}

	// XORs each character with a repeating 5-value key
	private static String decode(String s) {
		char[] sa = s.toCharArray(); //sa = string as array
		for (int x = 0; x < sa.length; x++) {
			switch(x % 5) {
			case 0: sa[x] = (char) (sa[x] ^ 125); break;
			case 1: sa[x] = (char) (sa[x] ^ 119); break;
			case 2: sa[x] = (char) (sa[x] ^ 45); break;
			case 3: sa[x] = (char) (sa[x] ^ 74); break;
			default: sa[x] = (char) (sa[x] ^ 113); break;
			}
		}
		return new String(sa).intern();
	}


	public HASHDRBG() {
	}

	/**
	 * Constructor for HASHDRBG with the Hash algorithm and security strength that it
	 * will be expected to deliver. The security strength is measured in the supported 
	 * number of bits.
	 * @param algName Hash algorithm to be used
	 * @param strength security strength in bits
	 */
	protected HASHDRBG (String algName, int strength) {
		this.security_strength = strength;
		if (this.security_strength < MIN_STRENGTH) {
			throw new IllegalArgumentException (strings[9]);
		}
		/* 
		 * Note that even with 224/28 byte Hash algorithms, supported strength goes to 256 here.
		 */
		if (strength > MAX_STRENGTH) {
			throw new IllegalArgumentException(strings[10]);
		}
		hashAlgName = algName;

		try {
			hash = MessageDigest.getInstance(hashAlgName);
		} 
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}


	@Override
	public boolean isFipsApproved(){
		return true;
	}

	/**
	 * Returns the given number of seed bytes, taken from this generator's output.
	 * 
	 * @param numBytes - the number of seed bytes to generate.
	 * 
	 * @return the seed bytes.
	 */
	@Override
	protected byte [] engineGenerateSeed(int numBytes)
	{
		if (!SelfTest.isFipsRunnable())
			throw new FIPSRuntimeException();

		return newRandomBytes(numBytes);
	}


	protected byte[] newRandomBytes(int numBytes) {
		byte[] bytes = new byte[numBytes];

		engineNextBytes(bytes);

		return bytes;
	}


	@Override
	protected void engineNextBytes(byte[] bytes) {
		if (!SelfTest.isFipsRunnable())
			throw new FIPSRuntimeException();

		fillRandomBytes (bytes);
	}


	protected void fillRandomBytes(byte [] bytes) {
		if (!initDone) { 
			if (hashAlgName ==null) hashAlgName = DEFAULT_DIGEST_ALG;
			if (security_strength <= 0) security_strength = DEFAULT_STRENGTH;
			engineSetSeed (null);
		}
		byte[] result = generate(bytes.length, false, null);
		if (result.length == bytes.length) {
			System.arraycopy (result, 0, bytes, 0, result.length);	
		} else {
			throw new IllegalStateException (strings[11]);
		}
	}


	@Override
	protected void engineSetSeed(byte[] seed) {
		if (!SelfTest.isFipsRunnable())
			throw new FIPSRuntimeException();

		applySeed (seed);
	}


	/**
	 * Add to the seed material for the PRNG.
	 *
	 * @param seed the seed material
	 */
	protected void applySeed(byte[] seed)  {
		byte[] personalization = new byte[0];
		// Create entropy input and/or just simply make sure it is seeded.
		if(seed == null) {
			seed = generateSystemSeed(ss_bytes);
		} 

		if (!initDone) {    
			if (hashAlgName ==null) {
				init(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH, ByteBuffer.wrap(seed),false);
			}
			else {
				init(hashAlgName, security_strength,ByteBuffer.wrap(seed),false);
			}
			if (seed.length < ss_bytes) {
				initDone = false;
				throw new IllegalArgumentException (strings[13]+ss_bytes+strings[14]);     
			}
		}
		else {
			entropy = ByteBuffer.wrap(seed,0,ss_bytes);
		}

		/*
		 * Seed bytes beyond ss_bytes are passed on as extra input on instantiation.
		 */ 
		if (reseed_counter < 1) {
			if (seed.length > ss_bytes) {
				personalization = new byte[seed.length - ss_bytes];
				System.arraycopy (seed, ss_bytes, personalization, 0, seed.length-ss_bytes);
			}
			instantiate (personalization,null);
		} else {
			reseed (null);
		}
	}


	@Override
	public int init(String hashAlgorithmName, int strength,
			ByteBuffer entropyBuffer, boolean resistant) throws IllegalArgumentException {
		if (hashAlgorithmName==null || !hashAlgorithmName.startsWith(strings[7]))
			throw new IllegalArgumentException(strings[5]); 
		if (hashAlgName!=null && !hashAlgName.equalsIgnoreCase(hashAlgorithmName)) 
			throw new IllegalStateException(strings[6]);
		try {
			hash = MessageDigest.getInstance(hashAlgorithmName);
		} 
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		byte[] tmp = hash.digest();
		seed_byte_count = MIN_SEED_BYTES;
		this.seedlen = MIN_SEED_LENGTH;
		if (tmp == null || tmp.length < 5 * 4)
			throw new IllegalArgumentException(strings[3]);
		/*
		 * outlenbits is the output length per round
		 */
		this.outlenbits= tmp.length<<3;
		this.ss_bytes=strength>>3;
		if ((ss_bytes<<3) != strength)
			throw new IllegalArgumentException (strings[4]);
		if (strength <= MIN_STRENGTH) {
			// At or below the minimum the current security_strength is kept
			strength= security_strength;
		} else if (tmp.length == 20) {// SHA1
			if (strength > SHA1_MAX_STRENGTH)
				throw new IllegalArgumentException(strings[3]);
			strength = SHA1_MAX_STRENGTH;
		} else if (tmp.length == 28) {// SHA224
			if (strength > SHA224_MAX_STRENGTH)
				throw new IllegalArgumentException(strings[3]);
			if (strength > MIN_STRENGTH && strength <= SHA1_MAX_STRENGTH)
				strength = SHA1_MAX_STRENGTH;
			else if (strength > SHA1_MAX_STRENGTH && strength <= SHA224_MAX_STRENGTH)
				strength = SHA224_MAX_STRENGTH;
		} else {// SHA256 and above
			if (tmp.length>32) {
				seed_byte_count = MAX_SEED_BYTES;
				this.seedlen = MAX_SEED_LENGTH;
			}
			if (strength > MAX_STRENGTH)
				throw new IllegalArgumentException(strings[3]);
			if (strength > MIN_STRENGTH && strength <= SHA1_MAX_STRENGTH)
				strength = SHA1_MAX_STRENGTH;
			else if (strength > SHA1_MAX_STRENGTH && strength <= SHA224_MAX_STRENGTH)
				strength = SHA224_MAX_STRENGTH;
			else if (strength > SHA224_MAX_STRENGTH && strength <= MAX_STRENGTH)
				strength = MAX_STRENGTH;
		}        
		this.security_strength = strength;
		this.entropy = entropyBuffer;
		this.resistant = resistant;
		initDone=true;

		return strength;
	}


	@Override
	public void instantiate(byte[] additionalData, byte[] personalization_string) {
		int addLen = 0;
		int personLen = 0;
		if (personalization_string!=null) {
			personLen= personalization_string.length;
		}
		if (additionalData!= null) {
			addLen= additionalData.length;
		}

		// Obtain entropy input - either from addl source or generates system random
		byte[] seed_material = null;
		if (entropy==null || entropy.remaining() == 0)
		{
			seed_material = generateSystemSeed(0);// default length
		}
		else {// entropy must be valid.
			seed_material = new byte[ss_bytes];

			try {
				this.entropy.get(seed_material);
			}
			catch (Exception e) {
				throw new IllegalStateException(strings[0],e);
			}

		}

		//seed_material is the concatenation of entropy+additionalData+personalization.
		byte[] concatenation=new byte[seed_material.length+addLen+personLen];
		System.arraycopy(seed_material, 0, concatenation, 0 ,seed_material.length);
		if (addLen>0) System.arraycopy(additionalData, 0, concatenation,seed_material.length,additionalData.length);
		if (personLen!=0)		
			System.arraycopy(personalization_string, 0, concatenation,seed_material.length+addLen,personLen);

		V = derivationFunction(hash, this.outlenbits, concatenation, this.seedlen);		
		byte[] buf2 = new byte[V.length + 1];
		buf2[0] = 0x00;
		System.arraycopy(V, 0, buf2, 1, V.length);        
		C = derivationFunction(hash, this.outlenbits, buf2, this.seedlen);
		reseed_counter = 1;

	}


	@Override
	public byte[] generate(int numBytes, boolean prediction_resistance, byte[] additionalData) {
		byte[] result = null;
		do {
			int requestedBits = numBytes<<3;
			if (prediction_resistance && !this.resistant) {				
				throw new IllegalArgumentException(strings[2]);
			}
			if (reseed_counter>= MAX_UNTIL_RESEED || prediction_resistance) {
				reseed(additionalData);
				additionalData = null;
			}

			if (additionalData!=null) {
				byte[] hashResult = null;
				hash.update((byte) 0x02);
				hash.update(V);
				hashResult = hash.digest(additionalData);
				V = ByteAdder.add(this.seed_byte_count,V,hashResult);
			}
			
			int m = ceilDiv(requestedBits, this.outlenbits);
			byte[] data = V.clone();
			ByteArrayOutputStream w = new ByteArrayOutputStream();
			for (int i = 1; i <= m; i++) {
				try {
					w.write(hash.digest(data));
				} catch (IOException e) {
					// This should never occur because of the in-memory ByteArrayOutputStream
					throw new RuntimeException(e);
				}
				data = ByteAdder.add(this.seed_byte_count,data,intToBytes(1));
			}
			result= w.toByteArray();
			if (result.length>numBytes) {
				byte[] tmp = new byte[numBytes];
				System.arraycopy(result, 0, tmp, 0, numBytes);
				result=tmp;
			}

			hash.update((byte)0x03);
			byte[] hashV=hash.digest(V);

			V=ByteAdder.add(this.seed_byte_count,V,hashV,C,intToBytes((int) reseed_counter));
			reseed_counter++;

			if (rngTestBuf!=null) {
				if (m > 0 && Arrays.equals(rngTestBuf, w.toByteArray())) throw new FIPSRuntimeException(strings[1]);
				rngTestBuf = w.toByteArray();
			} else {
				rngTestBuf = w.toByteArray();
			}
		} while (rngTestBuf==null);
		return result;
	}


	@Override
	public void reseed(byte[] additionalData) {
		int addLen = 0;
		if (additionalData!=null) addLen= additionalData.length;
		byte[] seed_material = new byte[ss_bytes];
		try {
			this.entropy.get(seed_material);
		}
		catch (Exception e) {
			throw new IllegalStateException(strings[0],e);
		}

		//buf2 is the concatenation of 0x01+V+entropy+additionalData.
		byte[] buf2 = new byte[1+V.length+seed_material.length+addLen];
		buf2[0] = 0x01; // Concatenation for reseed
		int posNow = 1;
		System.arraycopy(V, 0, buf2, posNow ,V.length);
		posNow += V.length;
		System.arraycopy(seed_material, 0, buf2, posNow ,seed_material.length);
		posNow += seed_material.length;
		if (addLen!=0) 
			System.arraycopy(additionalData, 0, buf2, posNow,addLen);
		V = derivationFunction(hash, this.outlenbits, buf2, this.seedlen);		
		buf2 = new byte[V.length + 1];
		buf2[0] = 0x00;
		System.arraycopy(V, 0, buf2, 1, V.length);        
		C = derivationFunction(hash, this.outlenbits, buf2, this.seedlen);
		reseed_counter = 1L;
	}


	/**
	 * Hash derivation function: derives seedlen bits from the input data.
	 *
	 * @param hash         the digest to use
	 * @param outLenBits   digest output length in bits
	 * @param inputData    the input seed data.
	 * @param seedlen   is in bits
	 * @return derived bytes.
	 */
	private byte[] derivationFunction(MessageDigest hash, int outLenBits,
			byte[] inputData, int seedlen) {
		int m = ceilDiv (seedlen,outLenBits);
		int outLen = (seedlen + 7) >> 3;
		ByteArrayOutputStream w = new ByteArrayOutputStream(outLen);
		for (int i = 1; i <= m; i++) {
			hash.update((byte) i);
			hash.update(intToBytes(seedlen));
			try {
				w.write(hash.digest(inputData));
			} catch (IOException e) {
				// This should never occur because of the in-memory ByteArrayOutputStream
				e.printStackTrace();
			}
		}
		byte[] result = w.toByteArray();
		if (result.length > outLen) { // result is truncated to seedlength
			byte[] tmp = result;
			result = new byte[outLen];
			System.arraycopy(tmp, 0, result, 0, result.length);
		}
		return result;
	}

	private static final void writeIntBigEndian(int value, byte[] buf, int pos) {
		buf[pos] = (byte) (value >>> 24);
		buf[pos + 1] = (byte) (value >>> 16);
		buf[pos + 2] = (byte) (value >>> 8);
		buf[pos + 3] = (byte) value;
	}

	private static final byte[] intToBytes(int value) {
		byte[] b = new byte[4];
		writeIntBigEndian(value, b, 0);
		return b;
	}

	private int ceilDiv(int a, int b) {
		if (b <= 0) {
			throw new IllegalArgumentException(strings[12]);
		}
		if (a < 0)
			a = -a;
		int c = a / b;
		if (c * b != a)
			c++;
		return c;
	}


	// Seed material from a SecureRandom instance, used when no entropy is supplied.
	private byte[] generateSystemSeed(int numBytes) {
		if (numBytes<=0) numBytes=DEFAULT_STRENGTH;

		if (sr==null)
		{
			try {
				sr= java.security.SecureRandom.getInstance(strings[8]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		return sr.generateSeed(numBytes);
	}

	public void zeroize(){
		if(C != null) {
			Arrays.fill(C, (byte) 0);
			C = null;    
		}
		entropy = null;
		hash = null;
		sr = null;
		if(V != null) {
			Arrays.fill(V, (byte) 0);
			V = null;
		}
	}


	@Override
	protected void finalize(){
		zeroize();
	}

}
