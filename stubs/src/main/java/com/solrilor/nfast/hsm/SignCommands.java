/* Plain in-process stand-in for the HSM: Sign and Verify (RSA, DSA, ECDSA, HMAC keys), Hash and GenerateRandom, computed with the JDK's providers and BouncyCastle where the JDK lacks the algorithm. */
package com.solrilor.nfast.hsm;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateRandom;
import com.solrilor.nfast.marshall.M_Cmd_Args_Hash;
import com.solrilor.nfast.marshall.M_Cmd_Args_Sign;
import com.solrilor.nfast.marshall.M_Cmd_Args_Verify;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateRandom;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Hash;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Sign;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_DSADiscreteLogGroup;
import com.solrilor.nfast.marshall.M_ECCurve;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_Reply;

class SignCommands {
	/** Used by instance, never installed: RIPEMD160, Tiger and the "...withRSAandMGF1" (PSS) names. */
	private static final Provider BC = new BouncyCastleProvider();
	/** The JDK providers the stand-in computes with, asked by name so no other installed provider is used. */
	private static final String[] JDK = { "SUN", "SunRsaSign", "SunEC", "SunJCE" };

	/** Signs with a private key, or MACs with an HMAC key (HMAC... mechanisms). */
	static void sign(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_Sign a = (M_Cmd_Args_Sign) c.args;
		// This stub never reads the key's perms mask, so any key it holds will sign or MAC. The
		// HSM itself rejects a key whose ACL does not grant the Sign permission.
		HsmObject o = hsm.get(a.key);
		String mech = M_Mech.toString((int) a.mech);
		M_Cmd_Reply_Sign rep = new M_Cmd_Reply_Sign();
		try {
			if (mech.startsWith("HMAC")) {
				String alg = "Hmac" + mech.substring(4);
				Mac m = Mac.getInstance(alg, provider("Mac", alg));
				m.init(new SecretKeySpec(KeyCommands.keyBytes(o.data), alg));
				rep.sig = new M_ByteBlock(m.doFinal(a.plain.value));
			} else {
				Key k = key(o.data);
				if (!(k instanceof PrivateKey))
					throw new InvalidKeyException("key type " + o.type + " cannot sign");
				Signature s = signature(mech);
				s.initSign((PrivateKey) k);
				s.update(a.plain.value);
				rep.sig = new M_ByteBlock(s.sign());
			}
		} catch (GeneralSecurityException e) {
			throw new HsmError(2L, mech + ": " + e); // InvalidParameter
		}
		r.reply = rep;
	}

	/** A signature that does not verify (or is malformed) answers VerifyFailed. */
	static void verify(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_Verify a = (M_Cmd_Args_Verify) c.args;
		// Here too perms is never consulted. The HSM itself requires the Verify permission in the
		// key's ACL.
		HsmObject o = hsm.get(a.key);
		String mech = M_Mech.toString((int) a.mech);
		boolean ok;
		try {
			Key k = key(o.data);
			if (!(k instanceof PublicKey))
				throw new InvalidKeyException("key type " + o.type + " cannot verify");
			Signature s = signature(mech);
			s.initVerify((PublicKey) k);
			s.update(a.plain.value);
			try {
				ok = s.verify(a.sig.value);
			} catch (SignatureException e) {
				ok = false;
			}
		} catch (GeneralSecurityException e) {
			throw new HsmError(2L, mech + ": " + e); // InvalidParameter
		}
		if (!ok)
			throw new HsmError(8L, "signature does not verify"); // VerifyFailed
	}

	/** Mechanism <alg>Hash. */
	static void hash(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_Hash a = (M_Cmd_Args_Hash) c.args;
		String mech = M_Mech.toString((int) a.mech);
		String alg = mech.substring(0, mech.length() - 4);
		M_Cmd_Reply_Hash rep = new M_Cmd_Reply_Hash();
		rep.sig = new M_Hash();
		try {
			rep.sig.value = MessageDigest.getInstance(alg, provider("MessageDigest", alg)).digest(a.plain.value);
		} catch (GeneralSecurityException e) {
			throw new HsmError(2L, mech + ": " + e); // InvalidParameter
		}
		r.reply = rep;
	}

	static void generateRandom(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Reply_GenerateRandom rep = new M_Cmd_Reply_GenerateRandom();
		rep.data = new M_ByteBlock(new byte[(int) ((M_Cmd_Args_GenerateRandom) c.args).lenbytes]);
		hsm.random().nextBytes(rep.data.value);
		r.reply = rep;
	}

	/**
	 * RSAhSHA256pPKCS1 is SHA256withRSA, RSAhSHA256pPSS SHA256withRSAandMGF1 (salt the digest's
	 * length, MGF1 with the same digest), DSAhSHA1 SHA1withDSA, ECDSAhSHA1 SHA1withECDSA and
	 * RSApPKCS1 NONEwithRSA (the data PKCS#1 padded as it is).
	 */
	static Signature signature(String mech) throws GeneralSecurityException {
		int h = mech.indexOf('h');
		int p = mech.indexOf('p', h + 1);
		String alg = (h < 0 ? "NONE" : mech.substring(h + 1, p < 0 ? mech.length() : p)) + "with"
			+ mech.substring(0, h < 0 ? p : h) + (mech.endsWith("PSS") ? "andMGF1" : "");
		return Signature.getInstance(alg, provider("Signature", alg));
	}

	/** The first JDK provider with the service, else BouncyCastle. */
	static Provider provider(String type, String alg) {
		for (int i = 0; i < JDK.length; i++) {
			Provider p = Security.getProvider(JDK[i]);
			if (p != null && p.getService(type, alg) != null)
				return p;
		}
		return BC;
	}

	/** The JCA key for RSA, DSA and EC key data. */
	static Key key(M_KeyData kd) throws GeneralSecurityException {
		Object d = kd.data;
		if (d instanceof M_KeyType_Data_RSAPrivate) {
			M_KeyType_Data_RSAPrivate k = (M_KeyType_Data_RSAPrivate) d;
			BigInteger p1 = k.p.value.subtract(BigInteger.ONE);
			BigInteger q1 = k.q.value.subtract(BigInteger.ONE);
			return factory("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.p.value.multiply(k.q.value),
				k.e.value, k.e.value.modInverse(p1.multiply(q1)), k.p.value, k.q.value, k.dmp1.value,
				k.dmq1.value, k.iqmp.value));
		}
		if (d instanceof M_KeyType_Data_RSAPublic) {
			M_KeyType_Data_RSAPublic k = (M_KeyType_Data_RSAPublic) d;
			return factory("RSA").generatePublic(new RSAPublicKeySpec(k.n.value, k.e.value));
		}
		if (d instanceof M_KeyType_Data_DSAPrivate) {
			M_DSADiscreteLogGroup g = ((M_KeyType_Data_DSAPrivate) d).dlg;
			return factory("DSA").generatePrivate(new DSAPrivateKeySpec(((M_KeyType_Data_DSAPrivate) d).x.value,
				g.p.value, g.q.value, g.g.value));
		}
		if (d instanceof M_KeyType_Data_DSAPublic) {
			M_DSADiscreteLogGroup g = ((M_KeyType_Data_DSAPublic) d).dlg;
			return factory("DSA").generatePublic(new DSAPublicKeySpec(((M_KeyType_Data_DSAPublic) d).y.value,
				g.p.value, g.q.value, g.g.value));
		}
		if (d instanceof M_KeyType_Data_ECPrivate) {
			M_KeyType_Data_ECPrivate k = (M_KeyType_Data_ECPrivate) d;
			return factory("EC").generatePrivate(new ECPrivateKeySpec(k.d.value, curve(k.curve)));
		}
		if (d instanceof M_KeyType_Data_ECPublic) {
			M_KeyType_Data_ECPublic k = (M_KeyType_Data_ECPublic) d;
			return factory("EC").generatePublic(new ECPublicKeySpec(new ECPoint(k.Q.x, k.Q.y), curve(k.curve)));
		}
		throw new InvalidKeyException("key type " + kd.type + " is not a signing key");
	}

	private static KeyFactory factory(String alg) throws GeneralSecurityException {
		return KeyFactory.getInstance(alg, provider("KeyFactory", alg));
	}

	private static ECParameterSpec curve(M_ECCurve curve) throws GeneralSecurityException {
		AlgorithmParameters p = AlgorithmParameters.getInstance("EC", provider("AlgorithmParameters", "EC"));
		p.init(new ECGenParameterSpec(curve.name));
		return p.getParameterSpec(ECParameterSpec.class);
	}
}
