/* Plain in-process stand-in for the HSM: key generation, key blobs (under the world key or a logical token's secret), LoadBlob, GetKeyInfo and MergeKeyIDs. */
package com.solrilor.nfast.hsm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.*;

class BlobCommands {
	private static final Provider BC = new BouncyCastleProvider();

	/** GenerateKey (170): a symmetric or HMAC key. */
	static void generateKey(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_GenerateKey a = (M_Cmd_Args_GenerateKey) c.args;
		FipsCommands.check(hsm, c);
		M_KeyData[] kd = make(hsm, a.params);
		if (kd[1] != null)
			throw new HsmError(2L, "key type " + a.params.type + " makes a key pair"); // InvalidParameter
		M_Cmd_Reply_GenerateKey rep = new M_Cmd_Reply_GenerateKey();
		rep.key = add(hsm, kd[0], perms(a.acl));
		r.reply = rep;
	}

	/** GenerateKeyPair (171): RSA, DSA, DH, ECDSA or ECDH, params.type naming the private half. */
	static void generateKeyPair(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_GenerateKeyPair a = (M_Cmd_Args_GenerateKeyPair) c.args;
		FipsCommands.check(hsm, c);
		M_KeyData[] kd = make(hsm, a.params);
		if (kd[1] == null)
			throw new HsmError(2L, "key type " + a.params.type + " is not a key pair"); // InvalidParameter
		M_Cmd_Reply_GenerateKeyPair rep = new M_Cmd_Reply_GenerateKeyPair();
		rep.keypriv = add(hsm, kd[0], perms(a.aclpriv));
		rep.keypub = add(hsm, kd[1], perms(a.aclpub));
		r.reply = rep;
	}

	/** MakeBlob (172): the key, its type and permissions sealed under the world key or the token's secret. */
	static void makeBlob(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_MakeBlob a = (M_Cmd_Args_MakeBlob) c.args;
		FipsCommands.check(hsm, c);
		HsmObject o = hsm.get(a.key);
		if (o.data == null)
			throw new HsmError(2L, "object " + a.key + " is not a key"); // InvalidParameter
		HsmObject b = new HsmObject();
		b.type = o.type;
		b.data = o.data;
		b.perms = o.perms;
		M_Cmd_Reply_MakeBlob rep = new M_Cmd_Reply_MakeBlob();
		rep.blob = new M_ByteBlock(CardCommands.seal(secret(hsm, a.flags, a.idkt), encode(b)));
		r.reply = rep;
	}

	/** LoadBlob (32): opens only with the key the blob was made under. */
	static void loadBlob(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_LoadBlob a = (M_Cmd_Args_LoadBlob) c.args;
		HsmObject o = (HsmObject) decode(CardCommands.open(secret(hsm, a.flags, a.idkb), a.blob.value));
		M_Cmd_Reply_LoadBlob rep = new M_Cmd_Reply_LoadBlob();
		rep.idka = new M_KeyID(hsm.add(o));
		r.reply = rep;
	}

	/** GetKeyInfo (13): the key's hash (a logical token's is its own). */
	static void getKeyInfo(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		// Only the key hash is filled in here. On the device, GetKeyInfo also reports the key's
		// type.
		M_Cmd_Reply_GetKeyInfo rep = new M_Cmd_Reply_GetKeyInfo();
		rep.hash = new M_KeyHash();
		rep.hash.value = hash(hsm.get(((M_Cmd_Args_GetKeyInfo) c.args).key));
		r.reply = rep;
	}

	/** MergeKeyIDs (24): one new ID for the same key loaded under several IDs. */
	static void mergeKeyIDs(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_KeyID[] keys = ((M_Cmd_Args_MergeKeyIDs) c.args).keys;
		HsmObject first = hsm.get(keys[0]);
		for (int i = 1; i < keys.length; i++)
			if (!Arrays.equals(hash(hsm.get(keys[i])), hash(first)))
				throw new HsmError(2L, "keys " + keys[0] + " and " + keys[i] + " differ"); // InvalidParameter
		HsmObject o = new HsmObject();
		o.type = first.type;
		o.data = first.data;
		o.perms = first.perms;
		M_Cmd_Reply_MergeKeyIDs rep = new M_Cmd_Reply_MergeKeyIDs();
		rep.newkey = new M_KeyID(hsm.add(o));
		r.reply = rep;
	}

	private static M_KeyID add(Hsm hsm, M_KeyData kd, long perms) {
		HsmObject o = new HsmObject();
		o.type = kd.type;
		o.data = kd;
		o.perms = perms;
		return new M_KeyID(hsm.add(o));
	}

	/** The OR of the ACL's OpPermissions actions. */
	private static long perms(M_ACL acl) {
		// All permission groups' OpPermissions bits are merged into one mask, and every other
		// action, use limit and certifier is dropped. So a key here allows any operation that any
		// group allows, with no conditions. A device ACL instead keeps each group apart, each with
		// its own requirements.
		long perms = 0;
		if (acl != null)
			for (M_PermissionGroup g : acl.groups)
				for (M_Action act : g.actions)
					if (act.type == 1L)
						perms |= ((M_Act_Details_OpPermissions) act.details).perms;
		return perms;
	}

	/** SHA-1 of the key material. */
	private static byte[] hash(HsmObject o) {
		return o.hash != null ? o.hash.value : CardCommands.sha1(encode(o.data));
	}

	/** Flags bit 1: the logical token's secret; else the world key. */
	private static byte[] secret(Hsm hsm, long flags, M_KeyID token) {
		return (flags & 1L) != 0 ? CardCommands.secret(hsm, token) : CardCommands.worldKey(hsm);
	}

	/** Writes an object of public fields (by name order), BigIntegers, byte arrays, strings and longs. */
	private static byte[] encode(Object o) {
		MarshallContext m = new MarshallContext();
		try {
			put(m, o);
		} catch (Exception e) {
			throw new HsmError(7L, "cannot encode " + o + ": " + e); // OperationFailed
		}
		return m.toByteArray();
	}

	private static Object decode(byte[] b) {
		try {
			return get(new UnmarshallContext(b));
		} catch (Exception e) {
			throw new HsmError(2L, "bad blob: " + e); // InvalidParameter
		}
	}

	private static void put(MarshallContext m, Object o) throws Exception {
		m.stuffString(o == null ? "" : o.getClass().getName());
		if (o instanceof BigInteger)
			m.stuffBytes(((BigInteger) o).toByteArray());
		else if (o instanceof byte[])
			m.stuffBytes((byte[]) o);
		else if (o instanceof String)
			m.stuffString((String) o);
		else if (o instanceof Long)
			m.stuffWord(((Long) o).longValue());
		else if (o != null)
			for (Field f : fields(o.getClass()))
				put(m, f.get(o));
	}

	private static Object get(UnmarshallContext u) throws Exception {
		String name = u.pullString();
		if (name.length() == 0)
			return null;
		Class<?> c = Class.forName(name);
		if (c == BigInteger.class)
			return new BigInteger(u.pullBytes());
		if (c == byte[].class)
			return u.pullBytes();
		if (c == String.class)
			return u.pullString();
		if (c == Long.class)
			return Long.valueOf(u.pullWord());
		Object o = c.getConstructor().newInstance();
		for (Field f : fields(c))
			f.set(o, get(u));
		return o;
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> l = new ArrayList<Field>();
		for (Field f : c.getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				l.add(f);
		l.sort(new Comparator<Field>() {
			public int compare(Field a, Field b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return l;
	}

	/** New key material for the parameters: {key, null} or {private, public}. */
	private static M_KeyData[] make(Hsm hsm, M_KeyGenParams p) {
		int t = (int) p.type;
		try {
			switch (t) {
			case 2: { // RSAPrivate
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				g.initialize((int) ((M_KeyGenParams_Size) p.params).bits, hsm.random());
				RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
				M_KeyType_Data_RSAPrivate d = new M_KeyType_Data_RSAPrivate();
				d.p = new M_Bignum(k.getPrimeP());
				d.q = new M_Bignum(k.getPrimeQ());
				d.e = new M_Bignum(k.getPublicExponent());
				d.dmp1 = new M_Bignum(k.getPrimeExponentP());
				d.dmq1 = new M_Bignum(k.getPrimeExponentQ());
				d.iqmp = new M_Bignum(k.getCrtCoefficient());
				M_KeyType_Data_RSAPublic u = new M_KeyType_Data_RSAPublic();
				u.e = d.e;
				u.n = new M_Bignum(k.getModulus());
				return pair(2, d, 1, u);
			}
			case 19: { // DSAPrivate
				M_KeyGenParams_DSA a = (M_KeyGenParams_DSA) p.params;
				KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
				if (a.dlg != null)
					g.initialize(new DSAParameterSpec(a.dlg.p.value, a.dlg.q.value, a.dlg.g.value), hsm.random());
				else
					g.initialize((int) a.bits, hsm.random());
				KeyPair kp = g.generateKeyPair();
				DSAParams dp = ((DSAPrivateKey) kp.getPrivate()).getParams();
				M_KeyType_Data_DSAPrivate d = new M_KeyType_Data_DSAPrivate();
				d.dlg = new M_DSADiscreteLogGroup();
				d.dlg.p = new M_Bignum(dp.getP());
				d.dlg.q = new M_Bignum(dp.getQ());
				d.dlg.g = new M_Bignum(dp.getG());
				d.x = new M_Bignum(((DSAPrivateKey) kp.getPrivate()).getX());
				M_KeyType_Data_DSAPublic u = new M_KeyType_Data_DSAPublic();
				u.dlg = d.dlg;
				u.y = new M_Bignum(((DSAPublicKey) kp.getPublic()).getY());
				return pair(19, d, 3, u);
			}
			case 6: { // DHPrivate
				M_KeyGenParams_DH a = (M_KeyGenParams_DH) p.params;
				KeyPairGenerator g = KeyPairGenerator.getInstance("DH", "SunJCE");
				if (a.dlg != null)
					g.initialize(new DHParameterSpec(a.dlg.p.value, a.dlg.g.value), hsm.random());
				else
					g.initialize((int) a.bits, hsm.random());
				KeyPair kp = g.generateKeyPair();
				DHParameterSpec dp = ((DHPrivateKey) kp.getPrivate()).getParams();
				M_KeyType_Data_DHPrivate d = new M_KeyType_Data_DHPrivate();
				d.dlg = new M_DiscreteLogGroup(new M_Bignum(dp.getP()), new M_Bignum(dp.getG()));
				d.x = new M_Bignum(((DHPrivateKey) kp.getPrivate()).getX());
				M_KeyType_Data_DHPublic u = new M_KeyType_Data_DHPublic();
				u.dlg = d.dlg;
				u.gx = new M_Bignum(((DHPublicKey) kp.getPublic()).getY());
				return pair(6, d, 5, u);
			}
			case 47: // ECDSAPrivate
			case 48: { // ECDHPrivate
				M_ECCurve curve = ((M_KeyGenParams_EC) p.params).curve;
				KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
				g.initialize(new ECGenParameterSpec(curve.name), hsm.random());
				KeyPair kp = g.generateKeyPair();
				M_KeyType_Data_ECPrivate d = new M_KeyType_Data_ECPrivate();
				d.curve = curve;
				d.d = new M_Bignum(((ECPrivateKey) kp.getPrivate()).getS());
				M_KeyType_Data_ECPublic u = new M_KeyType_Data_ECPublic();
				u.curve = curve;
				u.Q = new M_ECPoint();
				u.Q.x = ((ECPublicKey) kp.getPublic()).getW().getAffineX();
				u.Q.y = ((ECPublicKey) kp.getPublic()).getW().getAffineY();
				return pair(t, d, t == 47 ? 46 : 49, u);
			}
			case 11: { // DES
				M_KeyType_Data_DES d = new M_KeyType_Data_DES();
				d.k = new M_DESKey();
				d.k.value = desBytes(hsm, 8);
				return pair(t, d, 0, null);
			}
			case 41: { // DES2
				M_KeyType_Data_DES2 d = new M_KeyType_Data_DES2();
				d.k = new M_DES2Key();
				d.k.value = desBytes(hsm, 16);
				return pair(t, d, 0, null);
			}
			case 12: { // DES3
				M_KeyType_Data_DES3 d = new M_KeyType_Data_DES3();
				d.k = new M_DES3Key();
				d.k.value = desBytes(hsm, 24);
				return pair(t, d, 0, null);
			}
			case 15: case 18: case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 33:
			case 34: case 35: case 36: case 37: case 50: { // ArcFour, CAST, the HMACs, AES, Serpent, Twofish, CAST256, Blowfish
				M_KeyType_Data_Random d = new M_KeyType_Data_Random();
				long bits = ((M_KeyGenParams_Size) p.params).bits;
				if (bits <= 0 || bits % 8 != 0 || (t == 30 && bits != 128 && bits != 192 && bits != 256))
					throw new HsmError(2L, "cannot generate key type " + t + " of " + bits + " bits"); // InvalidParameter
				d.k = new M_ByteBlock(new byte[(int) bits / 8]);
				hsm.random().nextBytes(d.k.value);
				return pair(t, d, 0, null);
			}
			default:
				throw new HsmError(2L, "cannot generate key type " + t); // InvalidParameter
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new HsmError(2L, "cannot generate key type " + t + ": " + e); // InvalidParameter
		}
	}

	private static M_KeyData[] pair(long type, Object d, long pubtype, Object u) {
		M_KeyData[] kd = new M_KeyData[2];
		kd[0] = new M_KeyData();
		kd[0].type = type;
		kd[0].data = d;
		if (u != null) {
			kd[1] = new M_KeyData();
			kd[1].type = pubtype;
			kd[1].data = u;
		}
		return kd;
	}

	/** Random DES key bytes with odd parity. */
	private static byte[] desBytes(Hsm hsm, int n) {
		byte[] k = new byte[n];
		hsm.random().nextBytes(k);
		for (int i = 0; i < n; i++)
			k[i] = (byte) ((k[i] & 0xfe) | (Integer.bitCount(k[i] & 0xfe) % 2 == 0 ? 1 : 0));
		return k;
	}
}
