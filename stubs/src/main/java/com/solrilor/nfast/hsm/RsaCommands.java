/* Plain in-process stand-in for the HSM: RSA Encrypt and Decrypt (PKCS#1 v1.5, OAEP, raw bignums) and BignumOp, run with BouncyCastle and BigInteger. */
package com.solrilor.nfast.hsm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.BigIntegers;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CipherText;
import com.solrilor.nfast.marshall.M_Cmd_Args_BignumOp;
import com.solrilor.nfast.marshall.M_Cmd_Args_Decrypt;
import com.solrilor.nfast.marshall.M_Cmd_Args_Encrypt;
import com.solrilor.nfast.marshall.M_Cmd_Reply_BignumOp;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Decrypt;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Encrypt;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;
import com.solrilor.nfast.marshall.M_Mech_Cipher_RSApPKCS1;
import com.solrilor.nfast.marshall.M_PlainText;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bignum;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bytes;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_StackOpVal;

class RsaCommands {
	/** Encrypt with an RSA public key: bytes (plain.type 1) padded by the mechanism, a bignum (3) raw. */
	static void encrypt(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_Encrypt a = (M_Cmd_Args_Encrypt) c.args;
		HsmObject o = hsm.get(a.key);
		if (o.type != 1L)
			throw new HsmError(2L, "Encrypt needs an RSA public key, not key type " + o.type); // InvalidParameter
		M_KeyType_Data_RSAPublic k = (M_KeyType_Data_RSAPublic) o.data.data;
		M_Mech_Cipher_RSApPKCS1 data = new M_Mech_Cipher_RSApPKCS1();
		if (a.plain.type == 3L)
			data.m = new M_Bignum(raw(((M_PlainTextType_Data_Bignum) a.plain.data).m.value, k.e.value, k.n.value));
		else
			data.m = new M_Bignum(new BigInteger(1, run(hsm, a.mech, true, new RSAKeyParameters(false, k.n.value,
				k.e.value), ((M_PlainTextType_Data_Bytes) a.plain.data).data.value)));
		M_Cmd_Reply_Encrypt rep = new M_Cmd_Reply_Encrypt();
		rep.cipher = new M_CipherText();
		rep.cipher.mech = a.mech;
		rep.cipher.data = data;
		r.reply = rep;
	}

	/**
	 * Decrypt with an RSA private key (kept as p, q, e and the CRT values: n and d are computed here).
	 * reply_type 1 answers the unpadded bytes, 3 the raw bignum.
	 */
	static void decrypt(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_Decrypt a = (M_Cmd_Args_Decrypt) c.args;
		HsmObject o = hsm.get(a.key);
		if (o.type != 2L)
			throw new HsmError(2L, "Decrypt needs an RSA private key, not key type " + o.type); // InvalidParameter
		M_KeyType_Data_RSAPrivate k = (M_KeyType_Data_RSAPrivate) o.data.data;
		BigInteger p = k.p.value, q = k.q.value, e = k.e.value;
		BigInteger n = p.multiply(q);
		BigInteger d = e.modInverse(lcm(p.subtract(BigInteger.ONE), q.subtract(BigInteger.ONE)));
		BigInteger m = ((M_Mech_Cipher_RSApPKCS1) a.cipher.data).m.value;
		M_PlainText plain = new M_PlainText();
		plain.type = a.reply_type;
		if (a.reply_type == 3L) {
			M_PlainTextType_Data_Bignum pb = new M_PlainTextType_Data_Bignum();
			pb.m = new M_Bignum(raw(m, d, n));
			plain.data = pb;
		} else {
			M_PlainTextType_Data_Bytes pb = new M_PlainTextType_Data_Bytes();
			pb.data = new M_ByteBlock(run(hsm, a.mech, false, new RSAPrivateCrtKeyParameters(n, e, d, p, q,
				k.dmp1.value, k.dmq1.value, k.iqmp.value), BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, m)));
			plain.data = pb;
		}
		M_Cmd_Reply_Decrypt rep = new M_Cmd_Reply_Decrypt();
		rep.plain = plain;
		r.reply = rep;
	}

	private static BigInteger raw(BigInteger m, BigInteger exponent, BigInteger n) {
		if (m.compareTo(n) >= 0)
			throw new HsmError(2L, "value not below the modulus"); // InvalidParameter
		return m.modPow(exponent, n);
	}

	private static BigInteger lcm(BigInteger a, BigInteger b) {
		return a.multiply(b).divide(a.gcd(b));
	}

	/** Mechanism 2 is PKCS#1 v1.5; 61 and 195-198 are OAEP with SHA-1 and SHA-224/256/384/512, MGF1 on the same hash. */
	private static byte[] run(Hsm hsm, long mech, boolean encrypt, CipherParameters key, byte[] in) {
		AsymmetricBlockCipher cipher;
		switch ((int) mech) {
		case 2: cipher = new PKCS1Encoding(new RSABlindedEngine()); break;
		case 61: cipher = new OAEPEncoding(new RSABlindedEngine(), new SHA1Digest()); break;
		case 195: cipher = new OAEPEncoding(new RSABlindedEngine(), new SHA224Digest()); break;
		case 196: cipher = new OAEPEncoding(new RSABlindedEngine(), new SHA256Digest()); break;
		case 197: cipher = new OAEPEncoding(new RSABlindedEngine(), new SHA384Digest()); break;
		case 198: cipher = new OAEPEncoding(new RSABlindedEngine(), new SHA512Digest()); break;
		default: throw new HsmError(2L, "no RSA mechanism " + mech); // InvalidParameter
		}
		cipher.init(encrypt, new ParametersWithRandom(key, hsm.random()));
		try {
			return cipher.processBlock(in, 0, in.length);
		} catch (InvalidCipherTextException e) {
			throw new HsmError(7L, e.getMessage()); // OperationFailed
		} catch (DataLengthException e) {
			throw new HsmError(2L, e.getMessage()); // InvalidParameter
		}
	}

	/**
	 * Runs the ops on the stack of bignums (the last given is the top) and answers what is left,
	 * bottom first. 13 pushes the value val; 12 exchanges the top with the element val below it;
	 * the others take the two top elements a (below) and b (top) and push: 2 a - b, 19 the least
	 * common multiple of a and b, 9 the inverse of a modulo b.
	 */
	static void bignumOp(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_BignumOp a = (M_Cmd_Args_BignumOp) c.args;
		ArrayList<BigInteger> s = new ArrayList<BigInteger>();
		for (M_Bignum b : a.stack)
			s.add(b.value);
		try {
			for (M_StackOpVal op : a.ops) {
				int top = s.size() - 1;
				if (op.op == 13L) {
					s.add(BigInteger.valueOf(op.val));
				} else if (op.op == 12L) {
					Collections.swap(s, top, top - (int) op.val);
				} else if (op.op == 2L || op.op == 19L || op.op == 9L) {
					BigInteger y = s.remove(top), x = s.remove(top - 1);
					s.add(op.op == 2L ? x.subtract(y) : op.op == 19L ? lcm(x, y) : x.modInverse(y));
				} else
					throw new HsmError(2L, "no bignum op " + op.op); // InvalidParameter
			}
		} catch (IndexOutOfBoundsException e) {
			throw new HsmError(2L, "bignum stack too short"); // InvalidParameter
		} catch (ArithmeticException e) {
			throw new HsmError(7L, e.getMessage()); // OperationFailed
		}
		M_Cmd_Reply_BignumOp rep = new M_Cmd_Reply_BignumOp();
		rep.stackout = new M_Bignum[s.size()];
		for (int i = 0; i < s.size(); i++)
			rep.stackout[i] = new M_Bignum(s.get(i));
		r.reply = rep;
	}
}
