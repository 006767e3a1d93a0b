/*
 * Produces and checks RSA signatures with PKCS #1 style block padding on byte arrays. Signing can
 * first wrap a digest in a DER DigestInfo sequence, pads it as 00 01 FF..FF 00 data, and applies
 * the private exponent. This is done either by one modular exponentiation over a (modulus,
 * exponent) pair or by the CRT values with optional random blinding. Verification applies the
 * public exponent, strips and checks the padding, and compares the recovered digest with the
 * expected one, optionally after parsing the DigestInfo and checking its algorithm. A shared
 * HASHDRBG supplies the blinding factors.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

final class Pkcs1RsaSignature {

    /**
     * Random source for blinding factors, shared by every call.
     */
    private static final HASHDRBG random;
    private static final String[] strings;

    // RSA PKCS #1 Transformation
    //
    // Verify (signing == false):
    // -------
    // sig ^ publicKey.e % publicKey.n >> PAD(0,1,(ffffffffffff),00,HASHID,DIG)
    //
    // Sign (signing == true):
    // ----
    // PAD(0,1,(ffffffffffff),00,HASHID,DIG) ^ privateKey.d % privateKey.n >> sig
    //
    private static byte[] rsaPkcs1Transform(boolean signing,
                                            byte[][] key,
                                            byte[] in,
                                            int inOfs, int inLen) {

        // key[0] is the modulus and key[1] the exponent; both are read as signed big-endian
        // two's-complement values.
        BigInteger[] keyInt = new BigInteger[key.length];
        keyInt[0] = new BigInteger(key[0]);
        keyInt[1] = new BigInteger(key[1]);

        // keyLen is the modulus size in bytes, for example 256 for 2048 bits. temp has one extra
        // byte so its leading bytes stay zero and the BigInteger built from it is non-negative.
        // The input is right-aligned, and input longer than keyLen+1 returns null.
        int keyLen = (keyInt[0].bitLength() + 7) / 8;
        byte[] temp = new byte[keyLen + 1];
        if ((temp.length - inLen) < 0) {
            return null;
        } else {
            System.arraycopy(in, inOfs, temp, (temp.length - inLen), inLen);
        }

        // For a 256-byte key and 35 bytes of input, temp is 257 bytes: temp[0] and temp[1] stay 0,
        // temp[2] is 0x01, temp[3..220] hold 218 0xff bytes, temp[221] stays 0 as the separator,
        // and the input fills temp[222..256].
        if (signing) {
            int i = keyLen - inLen - 3;
            int j = 3;
            temp[2] = 0x1;
            while (i-- > 0) {
                temp[j++] = (byte)0xff;
            }
        }

        BigInteger tmpInt = new BigInteger(temp);
        tmpInt = tmpInt.modPow(keyInt[1], keyInt[0]);
        // toByteArray drops leading zero bytes, so a correctly padded block comes back keyLen-1
        // bytes long and starting with 0x01, which is what the check below expects.
        temp = tmpInt.toByteArray();

        if (!signing) {
            if ((temp.length != keyLen - 1) || (temp[0] != 0x1)) {
                return null;
            }
            int i = 1;
            // Skip the 0xff padding up to and including the 0x0 separator
            while ((i < temp.length) && (temp[i] == (byte)0xff)) {
                i++;
            }
            // At least eight 0xff bytes must come before the 0x00 separator, and at least one data
            // byte must follow it; otherwise null is returned.
            if (((i - 1) < 8) || (i >= temp.length) || (temp[i] != 0x0)) {
                return null;
            }
            i++;
            if ((temp.length - i) == 0) {
                return null;
            } else {
                byte[] tmp = new byte[temp.length - i];
                System.arraycopy(temp, i, tmp, 0, temp.length - i);
                return tmp;
            }
        } else {
            // The signature is normalised to exactly keyLen bytes: a sign byte added by
            // toByteArray is dropped, and a shorter result is left-padded with zeros.
            if (temp.length - keyLen == 0) {
                return temp;
            } else {
                int idx1 = temp.length - keyLen;
                int idx2 = 0;
                if (idx1 < 0) {
                    idx2 = -idx1;
                    idx1 = 0;
                }
                byte[] tmp = new byte[keyLen];
                System.arraycopy(temp, idx1, tmp, idx2, keyLen - idx2);
                return tmp;
          }
        }
    }

    // Pads the input and signs it with the CRT private key, blinding the
    // message with a random factor when blind is set.
    private static byte[] rsaCrtBlind(BigInteger n, BigInteger e,
                                      BigInteger d,
                                      BigInteger p, BigInteger q,
                                      BigInteger dp, BigInteger dq,
                                      BigInteger qInv,
                                      byte[] in, int off, int len,
                                      boolean blind)
    {
        // Builds the same padded block as the signing path of rsaPkcs1Transform.
        int needLen = (n.bitLength() + 7) / 8;
        byte[] temp = new byte[needLen + 1];
        if ((temp.length - len) < 0) {
            return null;
        } else {
            System.arraycopy(in, off, temp, (temp.length - len), len);
        }

        int i = needLen - len - 3;
        int j = 3;
        temp[2] = 0x1;
        while (i-- > 0) {
            temp[j++] = (byte)0xff;
        }

        BigInteger msg = new BigInteger(temp);
        BigInteger r = null;

        if (blind) {
            // The blinding factor r takes one byte per 24 bits of modulus plus three; for example
            // 2048 bits gives 88 random bytes. The message is multiplied by r^e mod n before the
            // private operation.
            byte[] b = new byte[(n.bitLength() / 24) + 3];
            random.engineNextBytes(b);
            r = new BigInteger(1, b);
            msg = r.modPow(e, n).multiply(msg);
        }
        // CRT: exponentiate modulo p and modulo q separately, then recombine as m2 + q*((m1 -
        // m2)*qInv mod p).
        BigInteger msg1 = msg.modPow(dp, p);
        BigInteger msg2 = msg.modPow(dq, q);
        BigInteger diff = msg1.subtract(msg2);
        if (diff.signum() < 0) {
            diff = diff.add(p);
        }
        msg = diff.multiply(qInv).mod(p).multiply(q).add(msg2);
        if (blind) {
            // Multiplying by the inverse of r mod n removes the blinding, since (r^e * m)^d equals
            // r * m^d mod n.
            msg = msg.multiply(r.modInverse(n)).mod(n);
        }
        temp = msg.toByteArray();

        // As in rsaPkcs1Transform, the result is forced to exactly needLen bytes by dropping a
        // sign byte or left-padding with zeros.
        int idx1 = temp.length - needLen;
        int idx2 = 0;
        if (idx1 == 0) {
            return temp;
        } else {
            if (idx1 < 0) {
                idx2 = -idx1;
                idx1 = 0;
            }
        }

        byte[] tmp = new byte[needLen];
        System.arraycopy(temp, idx1, tmp, idx2, needLen - idx2);
        return tmp;

    }

    // Signs with the CRT private key; when an identifier is given, the
    // digest (at most 64 bytes) is first wrapped in a DigestInfo sequence.
    static byte[] rsaCrtSignDigest(BigInteger n, BigInteger e,
                                   BigInteger d,
                                   BigInteger p, BigInteger q,
                                   BigInteger dp, BigInteger dq,
                                   BigInteger qInv,
                                   byte[] in, int off, int length,
                                   byte[] identifier, boolean blind)
                                   throws SignatureException
    {
        // Digests longer than 64 bytes are cut to their first 64 bytes before encoding.
        if (identifier != null) {
            if (length > 64) {
                length = 64;
            }
            byte[] digest = new byte[length];
            DerOutputStream dos;
            try {
                dos = new DerOutputStream();
                System.arraycopy(in, off, digest, 0, length);
                DerValue digest_value[] = new DerValue[2];
                digest_value[0] = new DerValue(identifier);
                digest_value[1] = new DerValue(DerValue.tag_OctetString,
                                               digest);
                dos.putSequence(digest_value);
            } catch (Exception ex) {
                // Any failure while building the DigestInfo is reported as a SignatureException.
                throw new SignatureException(strings[3]);
            }
            return rsaCrtBlind(n, e, d, p, q, dp, dq, qInv,
                               dos.toByteArray(), 0,
                               dos.toByteArray().length, blind);
        } else {
            // Without an identifier the input is padded and signed exactly as given.
            return rsaCrtBlind(n, e, d, p, q, dp, dq, qInv,
                               in, off, length, blind);
        }
    }

    // Sign: when an identifier is given, the digest (at most 64 bytes)
    // is first wrapped in a DigestInfo sequence.
    static byte[] pkcs1SignDigest(byte[][] key,
                                  byte[] in, int off, int length,
                                  byte[] identifier)
                                  throws SignatureException
    {
        if (identifier != null) {
            // Same 64-byte cap and DigestInfo wrapping as rsaCrtSignDigest, but signing goes
            // through rsaPkcs1Transform with the (modulus, exponent) pair.
            if (length > 64) {
                length = 64;
            }
            byte[] digest = new byte[length];
            DerOutputStream dos;
            try {
                dos = new DerOutputStream();
                System.arraycopy(in, off, digest, 0, length);
                DerValue digest_value[] = new DerValue[2];
                digest_value[0] = new DerValue(identifier);
                digest_value[1] = new DerValue(DerValue.tag_OctetString,
                                               digest);
                dos.putSequence(digest_value);
            } catch (Exception ex) {
                throw new SignatureException(strings[3]);
            }
            return rsaPkcs1Transform(true, key, dos.toByteArray(), 0,
                                     dos.toByteArray().length);
        } else {
            return rsaPkcs1Transform(true, key, in, off, length);
        }
    }

    // Verify: cmp holds the signature and in the expected digest. When
    // checkParm is set, the recovered data is parsed as a DigestInfo and
    // its algorithm is compared with parm; otherwise it is compared as is.
    static boolean pkcs1VerifyDigest(byte[][] key,
                                     byte[] in, int inOfs, int inLen,
                                     byte[] cmp, int cmpOfs, int cmpLen,
                                     boolean checkParm, byte[] parm)
                                     throws SignatureException
    {
        // temp receives the expected digest; if inOfs and inLen overrun in, the copy below fails
        // and the method returns false.
        byte[] temp = new byte[inLen];

        // The modulus length in bytes, ignoring a leading zero sign byte, must equal the signature
        // length; for example a 257-byte encoding of 00 followed by 256 bytes expects a 256-byte
        // signature.
        int keyLen = key[0].length;
        if (key[0][0] == 0) {
            keyLen--; // Discard leading 0x0
        }

        if (keyLen != cmpLen) {
            return false;
        }

        // recovered is null when the padding check fails; in the non-parsing path the final
        // Arrays.equals then yields false.
        byte[] recovered = rsaPkcs1Transform(false, key, cmp, cmpOfs, keyLen);

        byte[] myDigest = null;
        if (checkParm) {
            try {
                DerInputStream dis = new DerInputStream(recovered);
                // The DigestInfo must be exactly a two-element sequence with no trailing bytes.
                DerValue[] digestSeq = dis.getSequence(2);
                if ((digestSeq.length != 2) || (dis.available() != 0)) {
                    throw new SignatureException(strings[1]);
                } else {
                    AlgorithmId algid = new AlgorithmId(digestSeq[0]);
                    // When parm is supplied it is parsed as a DER algorithm identifier, and its
                    // OID must match the one carried in the signature.
                    if (parm!=null) {
                        DerInputStream parmStream = new DerInputStream(parm);
                        DerValue parmDerValue = parmStream.getDerValue();
                        AlgorithmId parmAlgId = new AlgorithmId(parmDerValue);
                        if (!(algid.getOID()).equals(parmAlgId.getOID())) {
                            throw new SignatureException(strings[2] +
                                                         algid.getOID());
                        }
                    }

                    // Get EncodeParams and make sure there aren't any
                    if (algid.getEncodedParams() != null) {
                        throw new SignatureException(strings[0]);
                    }

                    // Finally get the Digest itself
                    myDigest = digestSeq[1].getOctetString();
                }
           } catch (Exception ex) {
                // Every exception in the parsing block, including the SignatureExceptions thrown
                // inside it, ends as false instead of propagating.
                return false;
            }
        } else {
            myDigest = recovered;
        }

        try {
            System.arraycopy(in, inOfs, temp, 0, inLen);
        } catch (Exception ex) {
            return false;
        }

        return Arrays.equals(temp, myDigest);
    }

    static {
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
        // The DRBG is created once, when the class loads.
        random = new HASHDRBG();
    }

    // Undoes the XOR masking of the string constants
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Uses the same five-position mask cycle as the other decode helpers, with its own
            // mask values.
            switch (i % 5) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 30;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
