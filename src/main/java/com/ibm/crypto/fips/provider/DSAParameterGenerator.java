/*
 * Generates DSA domain parameters p, q and g, or wraps caller-supplied ones, and returns them as
 * AlgorithmParameters obtained from the provider named in the strings table. Initialising by key
 * size only records the size and randomness source and clears any cached result, so the costly
 * search runs lazily on the first generate call and is then cached in params. The search hashes a
 * random seed into a prime q, builds candidate p values from hashes of the seed plus a moving
 * offset until one is prime, and then draws g. Each engine method runs only when
 * SelfTest.isFipsRunnable() holds and otherwise throws FIPSRuntimeException.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 *
 *  <p> This class is parameter generator for the DSA algorithm.<br>  It
 *  generates the parameters as described by FIPS PUB 186.
 */

public class DSAParameterGenerator
	extends AlgorithmParameterGeneratorSpi
	implements AlgorithmStatus
{

	/**  Constructs an empty DSA Parameter Generator */
    public DSAParameterGenerator() {
        try {
            // If this lookup throws, random stays null until an engineInit call supplies a source.
            random = java.security.SecureRandom.getInstance ( strings[1], strings[0] );
        }
        catch ( Exception exception ) 
        {

        }
    }


	public boolean isFipsApproved() {
		return true;
	}

	/** generates a new set of parameters 
	* @return the set of generated parameters encapsulated in an object of class 
	*			java.security.AlgorithmParameters. 
	*/
	protected AlgorithmParameters engineGenerateParameters() {
		if (SelfTest.isFipsRunnable()) return getParameters();
		else throw new FIPSRuntimeException();
	}
	protected AlgorithmParameters getParameters() {
		// The search runs at most once per initialisation; repeated calls return the same object
		// until initWithSize clears the cache.
		if (params == null)
			generateParameters();
		return params;
	}


	/** initializes the parameter generator with the specified algorithm parameter specification */
	protected void engineInit(AlgorithmParameterSpec genParamSpec, java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (SelfTest.isFipsRunnable()) initFromSpec(genParamSpec, random);
		else throw new FIPSRuntimeException();
	}
	protected void initFromSpec(AlgorithmParameterSpec genParamSpec, java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException {
		// Unlike initWithSize, this builds params immediately from the spec and leaves keySize
		// unchanged.
		this.random = random;
		createParameters(genParamSpec);
	}

	private void createParameters(AlgorithmParameterSpec genParamSpec)
			throws InvalidAlgorithmParameterException {
		AlgorithmParameters algParams;
		try {
			algParams = AlgorithmParameters.getInstance(strings[2], strings[0]);
		} catch (NoSuchAlgorithmException e) {
			// With params left null, a later getParameters call generates fresh parameters for the
			// current keySize instead.
			params = null;
			return;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
		try {
			algParams.init(genParamSpec);
		} catch (InvalidParameterSpecException e) {
			// Converted so callers see the exception type that engineInit declares.
			throw new InvalidAlgorithmParameterException();
		}
		params = algParams;
	}


	/** initializes the parameter generator with the specified keysize. <br>
	*  "random" will be used.
	* 	the keysize must be between 512 and 2048 inclusive and a multiple of 64.
	*  @throws java.security.InvalidParameterException
	*/
	protected void engineInit(int keySize, java.security.SecureRandom random) {
		if (SelfTest.isFipsRunnable()) initWithSize(keySize, random);
		else throw new FIPSRuntimeException();
	}
	protected void initWithSize(int keySize, java.security.SecureRandom random) {
		// For example, 1024 passes, while 1000 is rejected because 1000 % 64 is 40, and 2112 is
		// rejected for exceeding 2048.
		if ((keySize < 512) || (keySize > 2048) || (keySize % 64 != 0))
			throw new InvalidParameterException(strings[3]);

		this.keySize = keySize;
		this.random  = random;
		// Clearing the cache makes the next getParameters run a new search with this size.
		params       = null;
	}

	private BigInteger findGenerator(BigInteger p, BigInteger q) {
		// h is (p-1)/q, which is exact because p was built so that q divides p-1; raising any W to
		// h yields an element whose order divides q.
		BigInteger h      = p.subtract(BigInteger.ONE).divide(q);
		BigInteger pm1    = p.subtract(BigInteger.ONE);
		int        bitLen = p.bitLength();
		BigInteger g;
		BigInteger W;
		do {
			do {
				// Rejection sampling keeps W strictly between 1 and p-1, and a result of 1 is
				// retried because it cannot generate the subgroup.
				W = new BigInteger(bitLen, random);
			} while (!(W.compareTo(pm1) < 0 && W.compareTo(BigInteger.ONE) > 0));
			g = W.modPow(h, p);
		} while (g.compareTo(BigInteger.ONE) == 0);

		return g;
	}
	private void initFromValues(BigInteger p, BigInteger q, BigInteger g)
	{
        try {
            // Wraps the checked exception, since values built by the search are expected to form a
            // valid spec.
            createParameters(new DSAParameterSpec(p, q, g));
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.toString());
		}
	}


	private byte[] xorBytes ( byte[] bytes1, byte[] bytes2 )
	{
		// The result takes the length of bytes1, so bytes2 must be at least as long.
		byte[] result = new byte[bytes1.length];

		for (int i = 0; i < result.length; i++)
			result[i] = (byte) (bytes1[i] ^ bytes2[i]);

		return result;
	}

	private void generateParameters() {

		// For keySize 1024 this gives 1023/160 = 6 full blocks and rightBits = 1023 - 960 = 63.
		int         numberOfTBlocks = (keySize-1)/subprimeBits;
		int         rightBits       = (keySize-1) - numberOfTBlocks*subprimeBits;

		BigInteger  lowerPBound = two.pow(keySize-1);
		// Used as a modulus to cut the last digest down to rightBits bits; lowerPBound supplies
		// the top bit of the candidate.
		BigInteger  upperPBound = two.pow(rightBits);

		BigInteger  p;
		BigInteger  q;
		BigInteger  qSeed;
		MessageDigest md;

		byte[]      qSeedAsBytes = new byte[subprimeBits/8];

		while (true) {

			while (true) {

				// The seed is subprimeBits/8 = 20 bytes, read as an unsigned 160-bit number.
				random.nextBytes(qSeedAsBytes);
				qSeed = new BigInteger(1, qSeedAsBytes);


				try {
	                if (Security.getProvider(strings[0]) == null)
	                    throw new com.ibm.crypto.fips.provider.FIPSRuntimeException(strings[4]);
	                md = MessageDigest.getInstance(strings[5], strings[0]);
				} catch (NoSuchAlgorithmException e) {throw new RuntimeException(e.getMessage());}
				  catch (NoSuchProviderException e)  {throw new RuntimeException(e.getMessage());}

				md.update(qSeedAsBytes,0,qSeedAsBytes.length);
				byte[] md1 = md.digest();


				byte[] qSeedPlusOneAsBytes = new byte[subprimeBits/8];

				int    w = 0;
				int    k = qSeedAsBytes.length - 1;

				int    b     = 1;

				// big-endian addition of 1 to the seed, carrying through the sum
				do {
					// Example: a seed ending in 0xFF gives sum 0x100, stores 0x00 and carries 1
					// into the next byte; b is 0 after the first byte, and a carry out of byte 0
					// is dropped, so the value wraps modulo 2^160.
					int sum = w + (qSeedAsBytes[k] & 0xFF) + (b & 0xFF);
					qSeedPlusOneAsBytes[k] = (byte) sum;
					w = sum >> 8;
					b = b >>> 8;
					k--;
				} while (k>=0);

				md.reset();
				md.update(qSeedPlusOneAsBytes,0,qSeedPlusOneAsBytes.length);
				byte[] md2 = md.digest();

				byte[] xoredBytes = xorBytes ( md1, md2 );
				// Setting bit 0 makes q odd, and setting bit subprimeBits-1 forces the top bit so
				// q is not short.
				q = (new BigInteger(1, xoredBytes)).setBit(0).setBit(subprimeBits-1);


				// With certainty 80, isProbablePrime wrongly accepts a composite with probability
				// at most 2^-80; otherwise a new seed is drawn.
				if (q.isProbablePrime(primalityRounds))
	  			break;

			}


			int firstCounter = 0;
	            
			// The offset starts at 2 and grows by numberOfTBlocks+1 per failed candidate, so for
			// 1024 bits it runs 2, 9, 16 and so on, and no hash input is reused.
			BigInteger    offset = two;

			try {
	            if (Security.getProvider(strings[0]) == null)
	                    throw new com.ibm.crypto.fips.provider.FIPSRuntimeException(strings[4]);
	            md = MessageDigest.getInstance(strings[5], strings[0]);
			} catch (NoSuchAlgorithmException e) {throw new RuntimeException(e.getMessage());}
			  catch (NoSuchProviderException e)  {throw new RuntimeException(e.getMessage());}

			while (true) {

				byte[][]      digests    = new byte[numberOfTBlocks+1][20];
				byte[]        qSeedPlusIAsBytes = new byte[subprimeBits/8];

				for (int counter=0; counter <= numberOfTBlocks; counter++) {

					// Each block hashes seed + offset + counter, added big-endian with carry in
					// the same way as the +1 step above.
					int     i  = offset.intValue() + counter;

					int     w2 = 0;
					int     k2 = qSeedPlusIAsBytes.length - 1;

					do {
						int sum2 = w2 + (qSeedAsBytes[k2] & 0xFF) + (i & 0xFF);
						qSeedPlusIAsBytes[k2] = (byte) sum2;
						w2 = sum2 >> 8;

						i = i >>> 8;
						k2--;
					} while (k2 >= 0);


					md.update(qSeedPlusIAsBytes,0,qSeedPlusIAsBytes.length);
					digests[counter] = md.digest();
					md.reset();
				}

				// For 1024 bits, digests 0 to 5 land at shifts 0, 160, ... 800, and digest 6
				// reduced to 63 bits lands at shift 960, giving a value below 2^1023.
				BigInteger  upperSum = new BigInteger(1, digests[0]);
				for (int counter2=1; counter2 < numberOfTBlocks; counter2++)
					upperSum = upperSum.add ( (new BigInteger(1, digests[counter2])).shiftLeft(subprimeBits*(counter2)) );
				upperSum = upperSum.add( ((new BigInteger(1, digests[numberOfTBlocks])).mod(upperPBound)).shiftLeft(subprimeBits*(numberOfTBlocks)) );


				// Adding 2^(keySize-1) sets the top bit, so the candidate X has exactly keySize
				// bits.
				upperSum =  upperSum.add(lowerPBound);


				// With c = X mod 2q, p = X - (c - 1) makes p ≡ 1 mod 2q, so q divides p-1; for
				// example, X=100 and q=11 give c=12 and p=89.
				p = upperSum.subtract(upperSum.mod(two.multiply(q)).subtract(BigInteger.ONE));
				// The subtraction can drop p below 2^(keySize-1); such candidates are skipped so p
				// keeps exactly keySize bits.
				if (!(p.compareTo(lowerPBound) < 0)) {
					if (p.isProbablePrime(primalityRounds)) {
						BigInteger g = findGenerator(p, q);

						initFromValues(p, q, g);
						return;
					}
				}



				firstCounter++;
				offset = offset.add(BigInteger.valueOf(numberOfTBlocks)).add(BigInteger.ONE);

				// give up on this q and start over with a new seed
				if (firstCounter == 4096)
					break;


			}
		}
	} // END generateParameters



	/**
	 * These constants are assigned in the static initializer from hexadecimal entries of strings.
	 */
	static final BigInteger p512;
	static final BigInteger q512;
	static final BigInteger g512;
	static final BigInteger p768;
	static final BigInteger q768;
	static final BigInteger g768;
	static final BigInteger p1024;
	static final BigInteger q1024;
	static final BigInteger g1024;
	static final BigInteger p2048;
	static final BigInteger q2048;
	static final BigInteger g2048;

	private static final BigInteger       two  = BigInteger.valueOf (2);


	private static final int subprimeBits  = 160;
	private static final BigInteger twoToSubprimeBits = two.pow (subprimeBits);

	/**
	 * Passed as the certainty argument to BigInteger.isProbablePrime for both q and p.
	 */
	private static final int     primalityRounds = 80;

	/**
	 * This default applies when parameters are generated without a prior engineInit call.
	 */
	private        int     keySize = 1024;
	private        java.security.SecureRandom        random;
	private AlgorithmParameters        params;



    static {

		// Builds the 18-entry table by XOR-ing each character with a key that repeats every five
		// positions and interning each result.
		String[] strings2 = new String[18];
		char[] array;
		String string;

		for (int index = 0; index < strings2.length; index++) {
			array = "".toCharArray();
			for (int counter = 0; counter < array.length; counter++) {
				array[counter] ^= ( (counter % 5 == 0)? 0x35 : ( (counter % 5 == 1)? 0x0C : ( (counter % 5 == 2)? 0x61 : ( (counter % 5 == 3) ? 0x45 : 0x35 ) ) ) );
			}
			string =  new String(array).intern();
			strings2[index] = string;
		}

		strings = strings2;
		// Each constant is parsed as hexadecimal from its table entry, and an empty entry yields
		// null.
		p512 = strings2[9].isEmpty() ? null : new BigInteger (strings2[9], 16);
		q512 = strings2[12].isEmpty() ? null : new BigInteger (strings2[12], 16);
		g512 = strings2[15].isEmpty() ? null : new BigInteger (strings2[15], 16);
		p768 = strings2[7].isEmpty() ? null : new BigInteger (strings2[7], 16);
		q768 = strings2[14].isEmpty() ? null : new BigInteger (strings2[14], 16);
		g768 = strings2[17].isEmpty() ? null : new BigInteger (strings2[17], 16);
		p1024 = strings2[16].isEmpty() ? null : new BigInteger (strings2[16], 16);
		q1024 = strings2[8].isEmpty() ? null : new BigInteger (strings2[8], 16);
		g1024 = strings2[6].isEmpty() ? null : new BigInteger (strings2[6], 16);
		p2048 = strings2[11].isEmpty() ? null : new BigInteger (strings2[11], 16);
		q2048 = strings2[13].isEmpty() ? null : new BigInteger (strings2[13], 16);
		g2048 = strings2[10].isEmpty() ? null : new BigInteger (strings2[10], 16);

	}
    private static final String[] strings;

}
